/*
 * Drives a game dated today from the live coverage list into its live detail and turns its
 * notification bell on. It then enters a live score, period and minutes left, and checks them on
 * the detail and on the list row. After that it saves a final score, which hides the live fields,
 * and deletes it again, which brings the live score back. A second test types an eleven-digit
 * score and checks that set final score still opens the final score screen. Each step takes the
 * next started screen from host and returns through Nav.back, so the order of screens matters.
 */
package com.brirorix.instateam.events;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.EditLiveEventDetailActivity;
import com.brirorix.instateam.ui.phone.EditMatchScoresActivity;
import com.brirorix.instateam.ui.phone.LiveCoverageActivity;
import com.brirorix.instateam.ui.phone.LiveEventDetailActivity;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 153-156: a game on today is live; from the Social tab the coach follows it and updates its score. */
@Config(qualifiers = "w480dp-h1600dp")
public class LiveEventTest extends Coach {

    @Test
    public void followAndUpdateALiveEvent() {
        // The date comes from LocalDate.now(), so the game falls on the test's own day; the game a
        // week later is the control that must stay off the list.
        event(LocalDate.now().toString(), "scheduleName", "Cup final", "type", "Home game", "opponentTeamName", "Owls", "startTime", "600");
        event(LocalDate.now().plusDays(7).toString(), "scheduleName", "League game", "type", "Away game", "opponentTeamName", "Eagles");
        HomeActivity home = Nav.home(host);
        Nav.tab(host, home, 3);
        tap(host, home, R.id.LinearLayout_live_coverage);
        Activity list = host.next();
        assertTrue(list instanceof LiveCoverageActivity);
        see(host, list, "Owls");
        assertEquals(null, Nav.seen(list, "Eagles")); // next week's game isn't live
        tap(host, list, "Owls");
        Activity live = host.next();
        assertTrue(live instanceof LiveEventDetailActivity);
        // The detail is settled before its bar is tapped, so its menu item is in place.
        host.settle(live);

        Host.tapBar(live, R.id.menu_notification);
        // The notification item opens a dialog, and the bell is read from the latest dialog, where
        // it starts unchecked.
        ToggleButton bell = ShadowDialog.getLatestDialog().findViewById(R.id.ToggleButton_event_notification);
        assertEquals(false, bell.isChecked());
        Host.tap(bell);
        assertTrue(host.await(() -> bell.isChecked()));
        // The emptiness check comes first, so last() is only read once some record under
        // schedule/live exists; the newest record must carry enable true.
        assertTrue(host.await(() -> !records("schedule/live").isEmpty() && last("schedule/live").get("enable").getAsString().equals("true")));
        // Nav.seen prefers a showing dialog owned by the activity, so the dialog is dismissed
        // before texts on the detail are looked for.
        ShadowDialog.getLatestDialog().dismiss();

        tap(host, live, R.id.RelativeLayout_score_container);
        Activity edit = host.next();
        assertTrue(edit instanceof EditLiveEventDetailActivity);
        ((EditText) edit.findViewById(R.id.EditText_points_scored)).setText("2");
        Host.tapBar(edit, R.id.menu_done); // one score only: refused
        // The refusal text is the two strings joined by one space.
        see(host, edit, edit.getString(R.string.please_enter) + " " + edit.getString(R.string.opponent_score));
        // Pressing the dialog's positive button closes the refusal, so the fields below can be
        // filled.
        Nav.press(android.content.DialogInterface.BUTTON_POSITIVE);
        ((EditText) edit.findViewById(R.id.EditText_points_lose)).setText("1");
        ((EditText) edit.findViewById(R.id.EditText_period)).setText("2nd half");
        ((EditText) edit.findViewById(R.id.EditText_remaining_minutes)).setText("12");
        // With both scores given, Done finishes the edit screen; Nav.back waits on isFinishing
        // before resuming the detail.
        Host.tapBar(edit, R.id.menu_done);
        Nav.back(host, edit, live);
        see(host, live, "2nd half");
        see(host, live, live.getString(R.string.period)); // the word beside it
        Nav.goBack(host, live, list);
        see(host, list, "2nd half");
        // Nav.row climbs from the "Owls" text to the list's direct child, so only that row's texts
        // are searched for the two scores.
        assertTrue(Host.texts(Nav.row(host, list, "Owls")).toString(), Host.texts(Nav.row(host, list, "Owls")).containsAll(java.util.List.of("2", "1")));
        assertTrue(Host.texts(Nav.row(host, list, "Owls")).containsAll(java.util.List.of(list.getString(R.string.period), list.getString(R.string.time_remaining), list.getString(R.string.our_team), list.getString(R.string.opponent_team)))); // the words beside period, time and scores
        // The pattern takes 12:00 or 11:00 to 11:59, since the clock counts down from the 12
        // entered minutes while the test runs.
        assertTrue(Host.texts(Nav.row(host, list, "Owls")).toString(), Host.texts(Nav.row(host, list, "Owls")).stream().anyMatch(t -> t.matches("12:00|11:[0-5]\\d"))); // the 12 minutes left, running down

        // the final score, set from the live score screen: its live fields go. The list redraws each second as its clock
        // runs down, and a redraw between a finger's down and up drops the tap: the finger taps again
        assertTrue(host.await(() -> {
            Host.tap(see(host, list, "Owls"));
            // Each try taps and then peeks at the started activities; peeking leaves the entry in
            // place, so host.next() below can still take it.
            return shadowOf(host.app).peekNextStartedActivity() != null;
        }));
        Activity game = host.next();
        host.settle(game);
        tap(host, game, R.id.RelativeLayout_score_container);
        Activity scores = host.next();
        tap(host, scores, R.id.Button_set_final_score);
        Activity score = host.next();
        // From the scores screen, set final score opens EditMatchScoresActivity.
        assertTrue(score instanceof EditMatchScoresActivity);
        ((EditText) score.findViewById(R.id.EditText_points_scored)).setText("4"); // not the live 2 to 1
        ((EditText) score.findViewById(R.id.EditText_points_lose)).setText("3");
        tap(host, score, R.id.RadioButton_won);
        Host.tapBar(score, R.id.menu_save);
        Nav.back(host, score, scores);
        TextView ours = scores.findViewById(R.id.TextView_our_team_score);
        assertTrue(host.await(ours::isShown));
        // finalScore joins our and their texts with " / ", so saving 4 and 3 reads "4 / 3".
        assertEquals("4 / 3", finalScore(scores));
        // Each live field and the set final score button must be hidden once a final score exists;
        // a failure names the view's resource entry.
        for (int id : new int[] {R.id.EditText_points_scored, R.id.EditText_period, R.id.EditText_remaining_minutes, R.id.SeekBar_points_scored, R.id.Button_set_final_score}) {
            assertFalse(scores.getResources().getResourceEntryName(id), scores.findViewById(id).isShown());
        }
        Host.tapBar(scores, android.R.id.home); // reopened from the live detail: the final score, read back
        Nav.back(host, scores, game);
        tap(host, game, R.id.RelativeLayout_score_container);
        Activity again = host.next();
        host.settle(again);
        assertTrue(again.findViewById(R.id.RelativeLayout_final_score_set_msg).isShown());
        assertEquals("4 / 3", finalScore(again));

        tap(host, again, R.id.Button_update_final_score); // the final deleted: the live 2 to 1 comes back in the fields
        Activity delete = host.next();
        tap(host, delete, R.id.Button_delete_match_score);
        Nav.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Nav.back(host, delete, again);
        EditText scored = again.findViewById(R.id.EditText_points_scored), lost = again.findViewById(R.id.EditText_points_lose);
        // This waits until the points field shows again and both fields read 2 and 1, the live
        // values from earlier.
        assertTrue(host.await(() -> scored.isShown() && (scored.getText() + " / " + lost.getText()).equals("2 / 1")));
    }

    /** A score too long for a number, then set final score: the final score screen opens. */
    @Test
    public void setFinalScoreAfterAnOverlongScore() {
        event(LocalDate.now().toString(), "scheduleName", "Cup final", "type", "Home game", "opponentTeamName", "Owls", "startTime", "600");
        HomeActivity home = Nav.home(host);
        Nav.tab(host, home, 3);
        tap(host, home, R.id.LinearLayout_live_coverage);
        Activity list = host.next();
        tap(host, list, "Owls");
        Activity live = host.next();
        host.settle(live);
        tap(host, live, R.id.RelativeLayout_score_container);
        Activity edit = host.next();
        assertTrue(edit instanceof EditLiveEventDetailActivity);
        ((EditText) edit.findViewById(R.id.EditText_points_scored)).setText("12345678901");
        ((EditText) edit.findViewById(R.id.EditText_points_lose)).setText("1");
        // Eleven digits are more than an int holds (at most 2147483647), and the button is tapped
        // with that still in the field.
        tap(host, edit, R.id.Button_set_final_score);
        Activity score = host.next();
        // The message is the started screen itself, so a failure names what opened instead.
        assertTrue(String.valueOf(score), score instanceof EditMatchScoresActivity);
    }

    /** The final score the live score screen shows, ours / theirs. */
    private static String finalScore(Activity a) {
        return ((TextView) a.findViewById(R.id.TextView_our_team_score)).getText() + " / " + ((TextView) a.findViewById(R.id.TextView_opponent_team_score)).getText();
    }
}
