/*
 * Seeds two teams from an owner account, stores a fan's login and a manual search location at the
 * teams' coordinates, then drives the app from Home through team search, team detail and the join
 * screen. joinScreen brings a test to the join screen of the one team its name matches. okTo
 * clears the last dialog and returns Home on its Teams tab, whose texts each test checks. The two
 * tests differ in the role picked, fan or coach, in the dialogs that follow and in the heading and
 * pending marker the list shows.
 */
package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.JoinTeamActivity;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A fan follows a team and a coach asks to join a closed one, found from the Teams tab; the list shows each (a tall screen shows it whole). */
@Config(qualifiers = "w480dp-h3000dp")
public class FollowTest extends Phone {
    private final Host h = new Host();

    @Before
    public void teams() {
        // The owner's account array is passed as the caller of each create post.
        String[] owner = h.account("olga@example.com", "pass1234", "Olga", "Owner");
        // Both teams share sport and coordinates, so only the name sets them apart in the search
        // below.
        for (String name : new String[] {"Falcons Blue", "Harbor Hawks"}) {
            h.post("/team/create", owner, "name", name, "sport", "Soccer", "userType", "3", "privete", "false",
                "autoAccept", "false", "lat", "1.5", "lon", "2.5");
        }
        // The stored login belongs to a second account, so neither team is the signed-in user's
        // own.
        Host.storeLogin(h.account("finn@example.com", "pass1234", "Finn", "Fan"), "finn@example.com");
        Location at = new Location("manual"); // the place the user chose earlier for team searches
        at.setLatitude(1.5);
        at.setLongitude(2.5);
        // Same point as the teams' lat 1.5 and lon 2.5, so a nearby search can find both.
        PreferenceStore.setManualLocation(at);
        PreferenceStore.setCurrentDownloadMode(2);
    }

    @After
    public void stop() {
        h.stop();
    }

    /** From the empty Teams tab: add teams, search by name, open the one found, tap join. */
    private Activity joinScreen(String name) {
        h.launch();
        Activity home = h.next();
        h.settle(home);
        Host.tap(home.findViewById(R.id.Button_add_teams));
        Activity first = h.next();
        ((EditText) first.findViewById(R.id.EditText_team_name)).setText(name);
        Host.tap(first.findViewById(R.id.Button_search_team));
        Activity search = h.next();
        RecyclerView list = search.findViewById(R.id.grid_view_search_team);
        // Rows appear only once the search answer arrives, so this waits for them before settling.
        assertTrue(h.await(() -> list.getChildCount() > 0));
        h.settle(search);
        // "Falcons" or "Hawks" each match one of the two seeded names, giving exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        Host.tap(list.getChildAt(0).findViewById(R.id.root_view_row_search_team));
        Activity detail = h.next();
        h.settle(detail);
        Host.tap(detail.findViewById(R.id.Button_join_team));
        Activity join = h.next();
        assertEquals(JoinTeamActivity.class, join.getClass());
        h.settle(join);
        return join;
    }

    /** Taps OK on the dialog that says the message, then the Teams tab of the Home screen it opens. */
    private Activity okTo(Activity a, int message) {
        // Waits until the dialog's message is among the screen's texts, then presses its positive
        // button.
        assertTrue(h.await(() -> Host.texts(a).contains(a.getString(message))));
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Activity home = h.next();
        assertEquals(HomeActivity.class, home.getClass());
        h.settle(home);
        // Tab 0 is the Teams tab whose texts the tests check.
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).view);
        h.settle(home);
        return home;
    }

    @Test
    public void aFollowIsListedUnderFollowedTeams() {
        Activity join = joinScreen("Falcons");
        Host.tap(join.findViewById(R.id.RadioButton_i_am_team_fan));
        Host.tap(join.findViewById(R.id.Button_request_join_team));
        assertTrue(h.await(() -> Host.texts(join).contains(join.getString(R.string.team_follow_msg))));
        // Following asks for confirmation first; the success dialog that okTo waits for comes only
        // after this OK.
        Host.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        List<String> seen = Host.texts(okTo(join, R.string.team_follow_request_success));
        assertTrue(seen.toString(), seen.contains("Teams followed (1)"));
        assertTrue(seen.toString(), seen.contains("Falcons Blue"));
        // The other team stays unlisted and no pending marker appears, since a follow needs no
        // approval here.
        assertTrue(seen.toString(), !seen.contains("Harbor Hawks") && !seen.contains("Request pending"));
    }

    @Test
    public void aJoinRequestIsListedAsPending() {
        Activity join = joinScreen("Hawks");
        Host.tap(join.findViewById(R.id.RadioButton_i_am_coach));
        Host.tap(join.findViewById(R.id.Button_request_join_team));
        // A coach request has no confirmation step, so okTo goes straight to the sent message.
        List<String> seen = Host.texts(okTo(join, R.string.join_request_sent_msg));
        assertTrue(seen.toString(), seen.contains("Teams joined (1)"));
        assertTrue(seen.toString(), seen.contains("Harbor Hawks"));
        assertTrue(seen.toString(), seen.contains("Request pending"));
        // The whole text list is checked as one string, so no followed heading appears at all,
        // with or without a count.
        assertTrue(seen.toString(), !seen.toString().contains("Teams followed"));
    }
}
