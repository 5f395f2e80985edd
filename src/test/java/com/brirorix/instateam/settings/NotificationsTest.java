/*
 * Checks the push and deep-link paths. push builds a RemoteMessage from key-value pairs and hands
 * it to a newly created MyFirebaseMessagingService. It answers the notification posted, or null
 * when the count did not grow, and opens reads the intent that a notification's content
 * PendingIntent would start. The tests assert which screen and extras each push or link leads to,
 * that a repeated live push is dropped and that a signed-out user gets none, and for deep links
 * which Home tab and stored notification type and id result.
 */
package com.brirorix.instateam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.brirorix.instateam.MyFirebaseMessagingService;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.LauncherActivity;
import com.brirorix.instateam.ui.phone.DeepLinkActivity;
import com.brirorix.instateam.ui.phone.NotificationPreviewActivity;
import com.brirorix.instateam.ui.phone.RecentNotificationsActivity;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 158-161: a push becomes a notification that opens the right screen; deep links. */
public class NotificationsTest extends SignedInUser {
    public NotificationsTest() {
        super("di@example.com", "Di", "Ho");
    }

    /**
     * kv holds key and value in turn; an odd length throws on kv[i + 1].
     */
    private Notification push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.example");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        // A new service goes through create on each call, so every message reaches
        // onMessageReceived on a started service.
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(nm).getAllNotifications().size();
        s.onMessageReceived(b.build());
        // Comparing the count before and after decides whether anything was posted; when it grew,
        // index 0 is answered, and each test relies on that being the one just posted.
        return shadowOf(nm).getAllNotifications().size() > before ? shadowOf(nm).getAllNotifications().get(0) : null;
    }

    private static Intent opens(Notification n) {
        // The PendingIntent's shadow keeps the intent it was built from, so the target can be
        // checked without starting it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void changedEventPushOpensThePreview() {
        // A second account creates the team and moves the game, and this user joins it, so the
        // change lands in this user's notifications, whose first entry's id becomes nfid.
        String[] tia = host.account("tia@example.com", "secret1", "Tia", "Gray"); // a coach moves a game of Di's team: Di is told
        String team = host.post("/team/create", tia, "name", "Tigers", "userType", "3", "sport", "Soccer").get("teamId").getAsString();
        host.post("/team/join", me, "teamId", team, "type", "1");
        String game = host.post("/team/schedule/create", tia, "teamId", team, "date", "2030-05-04", "type", "Home game").get("scheduleId").getAsString();
        host.post("/team/schedule/update", tia, "scheduleId", game, "startTime", "1080");
        String nfid = host.get("/account/notifications", me, "type", "0").getAsJsonArray("messages").get(0).getAsJsonObject().get("id").getAsString();
        // The push carries that nfid, a title and an alert, and the notification must show them as
        // title and text and open NotificationPreviewActivity with the nfid in its extra.
        Notification n = push("type", "10", "nfid", nfid, "title", "Tigers", "alert", "Game moved to 6 pm");
        assertNotNull("notification posted", n);
        assertEquals("Tigers", shadowOf(n).getContentTitle().toString());
        assertEquals("Game moved to 6 pm", shadowOf(n).getContentText().toString());
        Intent open = opens(n);
        assertEquals(NotificationPreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(nfid, open.getStringExtra("NotificationPreviewActivity#NOTIFICATION_ID"));

        // Starting the saved intent plays the tap. The recent-notifications button only becomes
        // visible once the detail has loaded, and tapping it finishes the preview.
        Activity preview = host.start(open); // the user taps the notification
        View recent = preview.findViewById(R.id.Button_recent_notifications);
        assertTrue("detail loaded", host.await(() -> recent.getVisibility() == View.VISIBLE));
        Host.tap(recent);
        assertTrue(preview.isFinishing());
        Activity recents = Navigation.next(host);
        assertEquals(RecentNotificationsActivity.class, recents.getClass());
        // The recent list must hold a line beginning with the team name and a colon, read from the
        // server.
        assertTrue("server's list shown", host.await(() -> com.brirorix.instateam.start.Host.texts(recents).stream().anyMatch(t -> t.startsWith("Tigers: "))));
    }

    @Test
    public void livePushOpensTheLiveTabAndBurstsAreThrottled() {
        // A type 11 push with a scheduleId must open Home with EXTRA_SET_CURRENT_TAB 3 and
        // EXTRA_CHANGE_TAB set, and store the type and id in the preferences.
        Notification n = push("type", "11", "scheduleId", "S9", "alert", "Score 2-1");
        assertNotNull(n);
        Intent open = opens(n);
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, -1));
        assertTrue(open.getBooleanExtra(HomeActivity.EXTRA_CHANGE_TAB, false));
        assertEquals("11", PreferenceStore.getNotificationType());
        assertEquals("S9", PreferenceStore.getNotificationId());
        // a second push within the throttle interval is dropped
        assertEquals(null, push("type", "11", "scheduleId", "S9", "alert", "Score 3-1"));

        // signed out: no notification at all
        PreferenceStore.setNotificationGenerateTimestamp(0);
        // Resetting the generate timestamp to 0 takes the throttle out of the way, so the null
        // that follows comes from the cleared login token alone.
        PreferenceStore.setLoginToken(null);
        assertEquals(null, push("type", "11", "scheduleId", "S9", "alert", "Score 4-1"));
    }

    @Test
    public void deepLinksOpenTheRightTab() {
        // The link is first resolved through the package manager, so the manifest's intent filter
        // must itself route the instateam scheme with BROWSABLE to DeepLinkActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("instateam://app/schedule/T7/2026-05-01"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.setPackage(host.app.getPackageName());
        assertEquals(DeepLinkActivity.class.getName(),
            host.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The class is then set explicitly and started; the screen finishes at once and hands off
        // to Home.
        link.setClassName(host.app, DeepLinkActivity.class.getName());
        Activity a = host.start(link);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // A schedule link must open tab 1 and store type 5, with the path's segment after schedule
        // as the id.
        assertEquals(1, next.getIntExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, -1));
        assertEquals("5", PreferenceStore.getNotificationType());
        assertEquals("T7", PreferenceStore.getNotificationId());

        // A member-message link must open tab 2 and store the fixed id member_msg_tab.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("instateam://app/message/member/M1"))
            .setClassName(host.app, DeepLinkActivity.class.getName()));
        next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(2, next.getIntExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, -1));
        assertEquals("member_msg_tab", PreferenceStore.getNotificationId());

        // With the login token cleared, the same schedule link must lead to LauncherActivity
        // instead of Home.
        PreferenceStore.setLoginToken(null);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("instateam://app/schedule/T7/2026-05-01"))
            .setClassName(host.app, DeepLinkActivity.class.getName()));
        assertEquals(LauncherActivity.class.getName(),
            shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
