package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;
import com.brirorix.instateam.ui.phone.UnLinkedPlayerListActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import org.junit.Test;

/** Jobs 44, 45 and 46: a parent without an account edited, given a child, and removed, as the coach does it from the roster. */
public class ParentsTest extends TeamsBase {

    /** A team whose roster shows its parents; answers {teamId, teamCode}. */
    String[] team(String name, boolean autoAccept) {
        com.google.gson.JsonObject o = h.post("/team/create", me, "name", name, "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", String.valueOf(autoAccept), "memberOnly", "false");
        return new String[] {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
    }

    String player(String teamId, String first) {
        h.post("/team/player/add", me, "teamId", teamId, "firstName", first, "lastName", "Player");
        JsonArray players = team(teamId).getAsJsonArray("players");
        return players.get(players.size() - 1).getAsJsonObject().get("memberId").getAsString();
    }

    void parent(String teamId, String childId, String first) {
        h.post("/team/parent/add", me, "teamId", teamId, "playerId", childId, "parentFirstName", first,
            "parentLastName", "Parent", "parentEmail", first.toLowerCase() + "@example.com");
    }

    /** The roster row of the member shown with that name (a star marks one without an account), not a row naming them as a relative. */
    View row(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.recycler_view_team_detail_list);
        scrollTo(a, name);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            h.await(() -> !list.isLayoutRequested());
            for (int j = 0; j < list.getChildCount(); j++) {
                if (texts(list.getChildAt(j)).contains(name)) return list.getChildAt(j);
            }
        }
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    /** From Home, the parent's row on the team's roster, tapped: the parent's details. */
    Activity parentDetails(String team, String name) {
        Host.tap(row(openTeam(team), name));
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof NonRegParentDetailsActivity);
        h.settle(p);
        return p;
    }

    // ---- 44: edit a parent without an account ----

    @Test
    public void editingAParentSavesThatParentOnce() {
        String[] t = team("Otters", true);
        parent(t[0], player(t[0], "Pia"), "Pat");
        Activity p = parentDetails("Otters", "Pat Parent*");
        type(p, R.id.EditText_parent_first_name, "");
        Host.tap(p.findViewById(R.id.Button_save_parent));
        assertEquals(p.getString(R.string.enter_parent_first_name), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        type(p, R.id.EditText_parent_first_name, "Patricia");
        type(p, R.id.EditText_parent_phone, "555-0199");
        Host.tap(p.findViewById(R.id.Button_save_parent));
        assertTrue(Host.texts(p).toString(), h.await(p::isFinishing));
        String pia = String.join("|", Host.texts(row(openTeam("Otters"), "Pia Player*"))); // the child's row names its one parent, as edited
        assertTrue(pia, pia.contains("(Patricia Parent*)"));
        Activity again = parentDetails("Otters", "Patricia Parent*");
        assertEquals("555-0199", ((EditText) again.findViewById(R.id.EditText_parent_phone)).getText().toString());
    }

    // ---- 45, 46: a parent's request for a child accepted, a child added to a parent, the parent removed ----

    @Test
    public void childrenAreLinkedBothWaysAndDroppedWithTheirParent() {
        String[] t = team("Otters", false);
        parent(t[0], player(t[0], "Pia"), "Pat");
        String max = player(t[0], "Max");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        h.post("/team/join", bob, "code", t[1], "type", "2", "check", "true", "playerId", max);
        HomeActivity home = home();
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).view);
        Activity requests = h.next(); // the Inbox opens the join requests waiting
        RecyclerView rows = requests.findViewById(R.id.RecyclerView_player_list);
        assertTrue(h.await(() -> rowWith(rows, "Bob") != null));
        h.settle(requests);
        Host.tap(rowWith(rows, "Bob").findViewById(R.id.TextView_accept_request));
        h.settle(requests);

        Activity p = parentDetails("Otters", "Pat Parent*");
        Host.tap(p.findViewById(R.id.Button_add_child));
        Activity pick = h.next();
        assertTrue(String.valueOf(pick), pick instanceof UnLinkedPlayerListActivity);
        RecyclerView players = pick.findViewById(R.id.RecyclerView_player_list);
        assertTrue(h.await(() -> rowWith(players, "Max") != null));
        h.settle(pick);
        assertEquals(1, players.getAdapter().getItemCount()); // Pia is Pat's already
        Host.tap(rowWith(players, "Max"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(pick::isFinishing));
        Activity a = openTeam("Otters");
        String pat = String.join("|", Host.texts(row(a, "Pat Parent*")));
        assertTrue(pat, pat.contains("(Pia Player*, Max Player*)"));
        Host.tap(row(a, "Max Player*"));
        Activity m = h.next(); // the child's details list its parents, each with a delete icon
        ViewGroup parents = m.findViewById(R.id.LinearLayout_reg_parent_container);
        assertTrue(h.await(() -> parents.getChildCount() == 2));
        View patRow = Host.texts(parents.getChildAt(0)).contains("Pat Parent*") ? parents.getChildAt(0) : parents.getChildAt(1);
        assertTrue(Host.texts(parents).toString(), Host.texts(parents).contains("Bob Brown") && Host.texts(patRow).contains("Pat Parent*"));
        Host.tap(patRow.findViewById(R.id.ImageView_delete_parent));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> parents.getChildCount() == 1));

        a = openTeam("Otters"); // Max stays, with Bob; Pia has no parent left
        String maxRow = String.join("|", Host.texts(row(a, "Max Player*"))), pia = String.join("|", Host.texts(row(a, "Pia Player*")));
        assertTrue(maxRow, maxRow.contains("(Bob Brown)"));
        assertTrue(pia, !pia.contains("Parent"));
    }
}
