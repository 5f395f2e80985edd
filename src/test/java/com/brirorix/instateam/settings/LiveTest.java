package com.brirorix.instateam.settings;

import static com.brirorix.instateam.settings.ProfileTest.button;
import static com.brirorix.instateam.settings.ProfileTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.phone.EditLiveEventDetailActivity;
import com.brirorix.instateam.ui.phone.LiveCoverageActivity;
import com.brirorix.instateam.ui.phone.LiveEventDetailActivity;
import com.brirorix.instateam.ui.phone.SendLiveMessageActivity;
import android.widget.ToggleButton;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;

/** Jobs 153 and 156: the live events list and updating a live score. */
public class LiveTest extends SignedInUser {
    public LiveTest() {
        super("fay@example.com", "Fay", "Li");
    }

    @Test
    public void liveListShowsWhenNothingIsLive() {
        Activity a = host.start(new Intent(host.app, LiveCoverageActivity.class));
        View empty = a.findViewById(R.id.TextView_no_live_coverage_event_found);
        assertTrue(host.await(() -> empty.getVisibility() == View.VISIBLE));
    }

    @Test
    public void updateLiveScore() {
        String teamId = host.post("/team/create", me, "name", "Hawks", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        String scheduleId = host.post("/team/schedule/create", me, "teamId", teamId, "scheduleName", "Cup final",
            "date", "2026-05-02", "type", "1").get("scheduleId").getAsString();
        Activity a = host.start(new Intent(host.app, EditLiveEventDetailActivity.class)
            .putExtra("EditLiveEventDetailActivity#TEAM_ID", teamId)
            .putExtra("EditLiveEventDetailActivity#SCHEDULE_ID", scheduleId)
            .putExtra("EditLiveEventDetailActivity#PRIVILEGE", Integer.MAX_VALUE)
            .putExtra("EditLiveEventDetailActivity#HOME_SCORE", -1)
            .putExtra("EditLiveEventDetailActivity#OPPONENT_SCORE", -1)
            .putExtra("EditLiveEventDetailActivity#TIME_REMAINING", 0L)
            .putExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET", false));

        ((EditText) a.findViewById(R.id.EditText_points_scored)).setText("3");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.opponent_score))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.EditText_points_lose)).setText("1");
        ((EditText) a.findViewById(R.id.EditText_remaining_hours)).setText("13");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.time_remaining_limit_msg))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.EditText_remaining_hours)).setText("");
        ((EditText) a.findViewById(R.id.EditText_remaining_minutes)).setText("12");
        ((EditText) a.findViewById(R.id.EditText_remaining_seconds)).setText("30");
        ((EditText) a.findViewById(R.id.EditText_period)).setText("2nd half");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        assertTrue(host.await(a::isFinishing));
        assertEquals(a.getString(R.string.live_event_score_updated), ShadowToast.getTextOfLatestToast());
    }

    private Intent liveEvent(String teamId, String scheduleId) {
        return new Intent(host.app, LiveEventDetailActivity.class)
            .putExtra("LiveEventDetailActivity#SCHEDULE_ID", scheduleId)
            .putExtra("LiveEventDetailActivity#TEAM_ID", teamId)
            .putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", "1")
            .putExtra("LiveEventDetailActivity#SCHEDULE_NAME", "Cup final")
            .putExtra("LiveEventDetailActivity#PRIVILAGE", Integer.MAX_VALUE);
    }

    @Test
    public void postLiveUpdateAndFollowNotifications() {
        String teamId = host.post("/team/create", me, "name", "Hawks", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        String scheduleId = host.post("/team/schedule/create", me, "teamId", teamId, "scheduleName", "Cup final",
            "date", "2026-05-02", "type", "1").get("scheduleId").getAsString();
        Activity live = host.start(liveEvent(teamId, scheduleId));
        host.settle(live);

        shadowOf(live).clickMenuItem(R.id.menu_add_item);
        ShadowActivity.IntentForResult post = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(SendLiveMessageActivity.class.getName(), post.intent.getComponent().getClassName());
        Activity send = host.start(post.intent);
        ((EditText) send.findViewById(R.id.EditText_message)).setText("Goal! 1-0 in the 12th minute");
        shadowOf(send).clickMenuItem(R.id.menu_send_message);
        assertTrue(host.await(send::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        Activity again = host.start(liveEvent(teamId, scheduleId));
        android.widget.TextView[] row = new android.widget.TextView[1];
        assertTrue("posted update listed", host.await(() -> (row[0] = again.findViewById(R.id.TextView_send_msg)) != null)); // the user's own
        assertEquals("Goal! 1-0 in the 12th minute", row[0].getText().toString());

        shadowOf(again).clickMenuItem(R.id.menu_notification);
        ToggleButton bell = ProfileTest.dialog().findViewById(R.id.ToggleButton_event_notification);
        assertEquals(false, bell.isChecked());
        bell.performClick();
        assertTrue(host.await(() -> bell.isChecked() && bell.getVisibility() == View.VISIBLE));
    }
}
