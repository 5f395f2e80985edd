/*
 * Opens today's away game from Home's Events tab, checks that its detail awaits a score, and opens
 * the score screen from the detail's manage score action. A first Save with our points only is
 * refused; once their points are filled in, Save closes the screen and the detail shows the lost
 * status with both scores.
 */
package com.brirorix.instateam.events;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditMatchScoresActivity;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 68: the coach enters today's game's final score from its detail and saves it with the bar's Save. */
@Config(qualifiers = "w411dp-h891dp")
public class MatchScoreTest extends Coach {

    @Test
    public void enterTheFinalScoreWithTheBarsSave() {
        event(LocalDate.now().toString(), "scheduleName", "Derby", "type", "Away game", "opponentTeamName", "Owls", "startTime", "600");
        Activity detail = Nav.event(host, Nav.home(host), "Derby");
        // The awaiting text shows that the game has no score before the manage action is tapped.
        see(host, detail, detail.getString(R.string.score_awaiting));
        tap(host, detail, R.id.TextView_action_manage_score);
        Activity score = host.next();
        assertTrue(score instanceof EditMatchScoresActivity);
        assertFalse(Host.texts(score).contains("Delete")); // no score yet: nothing to delete
        ((EditText) score.findViewById(R.id.EditText_points_scored)).setText("2");
        // Lost is picked to match our 2 against their 5 entered below.
        tap(host, score, R.id.RadioButton_lost);
        Host.tapBar(score, R.id.menu_save); // the other team's points missing: refused
        see(host, score, score.getString(R.string.enter_points_lose));
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) score.findViewById(R.id.EditText_points_lose)).setText("5");
        Host.tapBar(score, R.id.menu_save);
        // Save finishes the score screen; Nav.back hands its result to the detail and resumes it.
        Nav.back(host, score, detail);
        // The status string is formatted with our points first, then theirs.
        see(host, detail, detail.getString(R.string.match_lose_status, "2", "5"));
    }
}
