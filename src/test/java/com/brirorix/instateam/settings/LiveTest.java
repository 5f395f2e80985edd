/*
 * Drives the live coverage screens as the signed-in user that the constructor sets up. liveList
 * opens the list from home, and liveGame first creates a team and a home game dated today through
 * the server so the list has an entry to open. The score test walks the edit form through its two
 * validation dialogs, a missing opponent score and an hours value over the limit, before a valid
 * save. The last test posts a live message and turns on the event's notifications.
 */
package com.brirorix.instateam.settings;

import static com.brirorix.instateam.settings.ProfileTest.button;
import static com.brirorix.instateam.settings.ProfileTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditLiveEventDetailActivity;
import com.brirorix.instateam.ui.phone.LiveCoverageActivity;
import com.brirorix.instateam.ui.phone.LiveEventDetailActivity;
import com.brirorix.instateam.ui.phone.SendLiveMessageActivity;
import android.widget.ToggleButton;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;

/** Jobs 153 and 156: the live events list and updating a live score. */
public class LiveTest extends SignedInUser {
    public LiveTest() {
        super("fay@example.com", "Fay", "Li");
    }

    /** The live events list, opened by the live coverage header of Home's Social tab. */
    private Activity liveList() {
        // Tab index 3 is the one whose layout holds the live coverage header tapped below.
        Activity home = Navigation.home(host, 3);
        Host.tap(home.findViewById(R.id.LinearLayout_live_coverage));
        Activity a = Navigation.next(host);
        assertEquals(LiveCoverageActivity.class, a.getClass());
        return a;
    }

    @Test
    public void liveListShowsWhenNothingIsLive() {
        Activity a = liveList();
        View empty = a.findViewById(R.id.TextView_no_live_coverage_event_found);
        assertTrue(host.await(() -> empty.getVisibility() == View.VISIBLE));
    }

    /** Today's home game of the user's team, opened from the live events list. */
    private Activity liveGame() {
        // The returned teamId is needed to attach the schedule to this team.
        String teamId = host.post("/team/create", me, "name", "Hawks", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        host.post("/team/schedule/create", me, "teamId", teamId, "scheduleName", "Cup final",
            "date", java.time.LocalDate.now().toString(), "type", "Home game");
        Activity list = liveList();
        Host.tap(Navigation.shown(host, list, "Cup final (H)"));
        Activity live = Navigation.next(host);
        assertEquals(LiveEventDetailActivity.class, live.getClass());
        return live;
    }

    @Test
    public void updateLiveScore() {
        Activity live = liveGame();
        Navigation.tap(host, live, live.getString(R.string.add_live_event_score_msg));
        Activity a = Navigation.next(host);
        assertEquals(EditLiveEventDetailActivity.class, a.getClass());

        ((EditText) a.findViewById(R.id.EditText_points_scored)).setText("3");
        Host.tapBar(a, R.id.menu_done);
        // Only points scored are filled in, so saving stops at the opponent score dialog; its
        // positive button dismisses it and leaves the form open for the next step.
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.opponent_score))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.EditText_points_lose)).setText("1");
        ((EditText) a.findViewById(R.id.EditText_remaining_hours)).setText("13");
        Host.tapBar(a, R.id.menu_done);
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.time_remaining_limit_msg))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.EditText_remaining_hours)).setText("");
        ((EditText) a.findViewById(R.id.EditText_remaining_minutes)).setText("12");
        ((EditText) a.findViewById(R.id.EditText_remaining_seconds)).setText("30");
        ((EditText) a.findViewById(R.id.EditText_period)).setText("2nd half");
        Host.tapBar(a, R.id.menu_done);
        assertTrue(host.await(a::isFinishing));
        assertEquals(a.getString(R.string.live_event_score_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postLiveUpdateAndFollowNotifications() {
        Activity live = liveGame();
        Host.tapBar(live, R.id.menu_add_item);
        Activity send = Navigation.next(host);
        assertEquals(SendLiveMessageActivity.class, send.getClass());
        ((EditText) send.findViewById(R.id.EditText_message)).setText("Goal! 1-0 in the 12th minute");
        Host.tapBar(send, R.id.menu_send_message);
        assertTrue(host.await(send::isFinishing));
        // The send screen hands RESULT_OK back to the live detail screen, which Navigation.back
        // then resumes.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        Activity again = Navigation.back(host);
        // A one-slot array lets the await lambda keep the view it finds, because a lambda can only
        // capture effectively final locals.
        android.widget.TextView[] row = new android.widget.TextView[1];
        assertTrue("posted update listed", host.await(() -> (row[0] = again.findViewById(R.id.TextView_send_msg)) != null)); // the user's own
        assertEquals("Goal! 1-0 in the 12th minute", row[0].getText().toString());

        Host.tapBar(again, R.id.menu_notification);
        ToggleButton bell = ProfileTest.dialog().findViewById(R.id.ToggleButton_event_notification);
        // Event notifications start off; one tap on the toggle in the dialog turns them on, and
        // the toggle stays visible.
        assertEquals(false, bell.isChecked());
        Host.tap(bell);
        assertTrue(host.await(() -> bell.isChecked() && bell.getVisibility() == View.VISIBLE));
    }
}
