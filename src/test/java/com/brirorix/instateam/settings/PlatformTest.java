/*
 * Covers app-wide behaviour through the test host: push token registration, the inbox tab's badge,
 * and the pending-request notification after a return to the app. It also covers the one-time
 * subscription dialog, in-house banner and interstitial ads, and the feature gate on member
 * attachments. Several tests pause and resume the top ActivityController around a server change to
 * replay leaving and coming back. Helpers create teams and join requests by HTTP, reach screens by
 * taps through Navigation and MemberMediaTest.member, and read notifications or WebView HTML from
 * Robolectric shadows.
 */
package com.brirorix.instateam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.brirorix.instateam.MyFirebaseMessagingService;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ads.InHouseCustomAds;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.AddMediaForMemberActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.NotificationSettingsActivity;
import com.brirorix.instateam.util.ForegroundObserver;
import com.brirorix.instateam.util.InterstitialAdsHelper;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import java.lang.reflect.Field;
import java.util.HashMap;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 157 (push registration), 162 (tab badge, pending-request banner, subscription dialog), 167 (in-house
 * ads) and 168 (feature gating).
 */
public class PlatformTest extends SignedInUser {
    public PlatformTest() {
        super("ed@example.com", "Ed", "Moss");
    }

    private HomeActivity launchHome() {
        host.launch(); // the launcher stores the device id and opens Home for the stored login
        Activity home = host.next();
        assertEquals(HomeActivity.class, home.getClass());
        return (HomeActivity) home;
    }

    /** A team of the user's whose join requests wait for an admin's answer. */
    private String teamWithJoinRequest() {
        // With autoAccept false, a later join waits for an admin's answer instead of being
        // accepted, so it counts as a pending request.
        return host.post("/team/create", me, "name", "Kites", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "false", "memberOnly", "true", "lat", "1.5", "lon", "2.5")
            .get("teamId").getAsString();
    }

    /**
     * A separate account sends the join request, leaving this test's user as the admin with a
     * request to answer.
     */
    private void askToJoin(String teamId) {
        String[] fan = host.account("fay@example.com", "secret1", "Fay", "Lin");
        host.post("/team/join", fan, "teamId", teamId, "type", "1");
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The whole content text must match; String.valueOf makes a notification without text compare
     * as the string null instead of throwing.
     */
    private boolean notified(String text) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return true;
        }
        return false;
    }

    @Test
    public void newPushTokenIsRegisteredForTheAccount() {
        launchHome();
        // setupService creates the service, and the token is delivered through the refresh
        // callback. The account's deviceTokens list is then polled until it holds exactly that one
        // token, unchanged character for character.
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onNewToken("dQw4:APA91b+x/y=z"); // as FCM hands over a refreshed token
        assertTrue(host.await(() -> host.get("/account/msgtoken", me).getAsJsonArray("deviceTokens").toString()
            .equals("[\"dQw4:APA91b+x/y=z\"]")));
    }

    @Test
    public void pendingJoinRequestBadgesTheInboxTab() {
        String teamId = teamWithJoinRequest();
        HomeActivity home = launchHome();
        // Tab 2's custom view carries the red icon, which must be GONE while no request waits.
        View badge = ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).getCustomView()
            .findViewById(R.id.ImageView_red_icon);
        host.settle(home);
        assertEquals(View.GONE, badge.getVisibility());
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        // Home is paused and stopped before the request is sent, so the change happens while the
        // user is away.
        c.pause().stop();
        askToJoin(teamId);
        c.restart().start().resume(); // back on Home: the team list is read again
        // Only after the restart reads the teams again must the badge become visible.
        assertTrue(host.await(() -> badge.getVisibility() == View.VISIBLE));
    }

    @Test
    public void pendingRequestIsCountedWhenTheAppComesBack() throws Exception {
        // ForegroundObserver's static instance is cleared by reflection, so the next screen start
        // builds a new observer.
        Field observer = ForegroundObserver.class.getDeclaredField("instance");
        observer.setAccessible(true);
        observer.set(null, null); // a new process: the app's observer starts empty
        String teamId = teamWithJoinRequest();
        Activity a = notificationSettings();
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        c.pause().stop(); // the user leaves the app
        // The background time is put more than half an hour back, and the request is sent while
        // the screen is stopped. On restart, the app must post a notification whose text is
        // banner_pending_request.
        PreferenceStore.setBackgroundTimestamp(System.currentTimeMillis() - 31 * 60_000L); // 31 minutes ago
        askToJoin(teamId);
        c.restart().start().resume();
        String banner = a.getString(R.string.banner_pending_request);
        assertTrue(host.await(() -> notified(banner)));
    }

    @Test
    public void subscriptionChangePushShowsItsDialogOnce() {
        launchHome();
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A type 15 push carries the alert; the dialog must show on the next resume rather than on
        // arrival, hence the pause and resume.
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").addData("type", "15")
            .addData("alert", "Kites now has the Pro plan").build());
        c.pause().resume();
        assertTrue(ProfileTest.dialogText(), ProfileTest.dialogText().contains("Kites now has the Pro plan"));
        Host.tap(ProfileTest.dialog().findViewById(R.id.TextView_ok));
        // After its OK is tapped, a second resume must show no dialog, which dialogText answers as
        // an empty string.
        c.pause().resume();
        assertEquals("", ProfileTest.dialogText());
    }

    /** What AdMob's mediation hears from the in-house banner it asked for. */
    static class Mediation implements CustomEventBannerListener {
        View ad;
        /**
         * -1 tells "no callback yet" apart from a failure with code 0.
         */
        int failed = -1;

        public void onAdLoaded(View v) {
            ad = v;
        }

        public void onAdFailedToLoad(int code) {
            failed = code;
        }

        /**
         * Callbacks the tests do not check are left empty.
         */
        public void onAdOpened() {}

        public void onAdClicked() {}

        public void onAdClosed() {}

        public void onAdLeftApplication() {}
    }

    private static String html(WebView web) {
        // Answers the HTML last given to loadDataWithBaseURL, or null when there is no WebView or
        // nothing was loaded that way, so an await keeps retrying.
        ShadowWebView.LoadDataWithBaseURL d = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
        return d == null ? null : d.data;
    }

    @Test
    public void inHouseBannerShowsTheServersAdOrFailsOverWithoutOne() {
        Activity a = notificationSettings();
        Mediation none = new Mediation();
        // With no banner placed on the server, the request must fail through the listener with
        // code 0.
        new InHouseCustomAds().requestBannerAd(a, none, null, AdSize.BANNER, null, null); // as AdMob's mediation asks
        assertTrue(host.await(() -> none.failed == 0));
        // POST /banner with null credentials places the ad. A second request must then load a view
        // whose WebView received exactly that payload.
        host.post("/banner", null, "payload", "<b>Summer camp</b>"); // an in-house ad is placed
        Mediation one = new Mediation();
        new InHouseCustomAds().requestBannerAd(a, one, null, AdSize.BANNER, null, null);
        assertTrue(host.await(() -> one.ad != null));
        assertEquals("<b>Summer camp</b>", html(MoreTest.findWebView(one.ad)));
    }

    @Test
    public void inHouseInterstitialOpensTheServersAdFullScreen() {
        // The interstitial is placed before the screen opens; loadInterstitialAds with an empty
        // map must start CustomWebViewActivity, whose WebView receives the payload.
        host.post("/intad", null, "title", "Camp", "payload", "<h1>Camp week</h1>");
        Activity a = notificationSettings();
        new InterstitialAdsHelper(a).loadInterstitialAds(new HashMap<>()); // as BaseActivity asks on a return to the app
        Activity ad = host.next();
        assertEquals(CustomWebViewActivity.class, ad.getClass());
        WebView web = MoreTest.findWebView(ad.getWindow().getDecorView());
        assertTrue(host.await(() -> "<h1>Camp week</h1>".equals(html(web))));
    }

    /** A screen of the app: the device notification settings, opened from the More tab. */
    private Activity notificationSettings() {
        Activity a = Navigation.more(host, R.id.TextView_notification_settings);
        assertEquals(NotificationSettingsActivity.class, a.getClass());
        return a;
    }

    /** A team of the user's with one player; answers its id. */
    private String team(String name) {
        // The team is created and then one player is added by HTTP, so member lookups by the
        // player's row text find a row.
        String teamId = host.post("/team/create", me, "name", name, "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        host.post("/team/player/add", me, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        return teamId;
    }

    /** Whether the system's picker was asked for a photo (among the screens started for a result). */
    private static boolean pickerOpened(Activity a) {
        boolean asked = false;
        // Drains every intent started for a result and reports whether any was GET_CONTENT; after
        // a call, a second one only sees later starts.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            asked |= Intent.ACTION_GET_CONTENT.equals(i.intent.getAction());
        }
        return asked;
    }

    /** The team's player's media screen, reached from the Teams tab, its add-a-photo row tapped. */
    private Activity tapAddPhoto(String team) {
        Activity a = Navigation.open(host, MemberMediaTest.member(host, team, "Pia Player*"), host.app.getString(R.string.add_attachment));
        assertEquals(AddMediaForMemberActivity.class, a.getClass());
        // The container's first child is the add slot, the same one tapped in MemberMediaTest.
        Host.tap(((LinearLayout) a.findViewById(R.id.LinearLayout_image_container)).getChildAt(0));
        return a;
    }

    @Test
    public void attachmentsOfATeamWithoutTheFeatureShowTheUpgradePrompt() {
        // Two teams with the same player are created and only the second is paid, so the two
        // differ in plan alone.
        String free = team("Otters"), other = team("Herons");
        host.server.setPlanPaid(other); // the Otters' plan is unpaid, as the stand-in answers unless a test pays it
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The Otters' add tap must find the team's id in the features stored on the phone, show
        // app_upgrade_msg and start no picker.
        Activity a = tapAddPhoto("Otters"); // the team list has brought each team's features to the phone
        assertTrue(String.valueOf(PreferenceStore.getTeamFeatures()).contains(free));
        assertTrue(ProfileTest.dialogText(), ProfileTest.dialogText().contains(a.getString(R.string.app_upgrade_msg)));
        assertFalse(pickerOpened(a));
        // Started intents are cleared so the negative button's intent is the next one, which must
        // open CustomWebViewActivity at the plans URL.
        shadowOf(host.app).clearNextStartedActivities();
        ProfileTest.button(DialogInterface.BUTTON_NEGATIVE); // "view details"
        Intent plans = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(AppConfig.Urls.viewPlansUrl(), plans.getStringExtra("CustomWebviewFragment#web_url"));

        // The same tap on the paid team must open the picker.
        Activity b = tapAddPhoto("Herons");
        assertTrue(pickerOpened(b));
    }
}
