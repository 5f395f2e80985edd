package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.MemberDetailsActivity;
import com.brirorix.instateam.ui.phone.AdminTeamActivity;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;
import com.brirorix.instateam.ui.phone.AddExistingMemberActivity;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.ParentInformationActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import org.junit.Test;

/** Jobs 40-50 (roster and members): add, view, edit, link, make admin and remove members. */
public class MembersTest extends TeamsBase {

    /** The roster screen as TeamCreateSuccessActivity opens it for a new team of mine. */
    Activity roster(String[] t, String name, int memberType) {
        Team team = new Team();
        team.teamId = t[0];
        team.code = t[1];
        team.name = name;
        team.privilege = 32767999;
        ArrayList<Team> teams = new ArrayList<>();
        teams.add(team);
        ((MainApplication) h.app).setTeams(teams);
        Activity a = h.start(new Intent(h.app, TeamRoasterActivity.class)
            .putExtra("TeamRoasterActivity#TEAM_CODE", t[1])
            .putExtra("TeamRoasterActivity#TEAM_IDS", t[0])
            .putExtra("TeamRoasterActivity#TEAM_NAME", name)
            .putExtra("TeamRoasterActivity#TEAM_TYPE", "Soccer")
            .putExtra("TeamRoasterActivity#TEAM_CATEGORY", "Soccer")
            .putExtra("TeamRoasterActivity#MEMBER_TYPE", memberType)
            .putExtra("TeamRoasterActivity#IS_ADMIN", true));
        h.settle(a);
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // ---- 40: add a player ----

    @Test
    public void rosterAddsAPlayerToTheTeam() {
        String[] t = makeTeam(me, "Otters");
        Activity a = roster(t, "Otters", 1);
        type(a, R.id.TextInputEditText_player_first_name, "Pia");
        type(a, R.id.TextInputEditText_player_last_name, "Player");
        type(a, R.id.TextInputEditText_player_email, "pia@example.com");
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        JsonObject p = team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Pia", p.get("firstName").getAsString());
        assertEquals("Player", p.get("lastName").getAsString());
        assertEquals("pia@example.com", p.get("email").getAsString());
        h.await(() -> dialog() != null);
        assertEquals(a.getString(R.string.member_added_to_roster), message(dialog()));
    }

    @Test
    public void rosterRefusesAPlayerWithoutEmailOrParent() {
        String[] t = makeTeam(me, "Otters");
        Activity a = roster(t, "Otters", 1);
        type(a, R.id.TextInputEditText_player_first_name, "Pia");
        type(a, R.id.TextInputEditText_player_last_name, "Player");
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertEquals(a.getString(R.string.email_missing_in_roster_add_member), message(dialog()));
        dialog().dismiss();
        type(a, R.id.TextInputEditText_player_email, "not-an-email");
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertEquals(a.getString(R.string.invalid_email_id), message(dialog()));
        h.settle(a);
        JsonArray players = team(t[0]).getAsJsonArray("players");
        assertEquals(0, players.size());
    }

    // ---- 43: open a player from the team's roster and edit them ----

    /** A player added over the server's API; answers the member id. */
    String addPlayer(String teamId, String first, String last) {
        h.post("/team/player/add", me, "teamId", teamId, "firstName", first, "lastName", last,
            "email", first.toLowerCase() + "@example.com");
        JsonArray players = team(teamId).getAsJsonArray("players");
        return players.get(players.size() - 1).getAsJsonObject().get("id").getAsString();
    }

    /** Taps the roster row that shows the text in the team's detail screen. */
    Activity tapRosterRow(String[] t, String text) {
        Activity a = h.start(new Intent(h.app, TeamDetailActivity.class)
            .putExtra(TeamDetailActivity.EXTRA_TEAM_ID, t[0])
            .putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, t[1])
            .putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, true));
        scrollTo(a, text).performClick();
        return h.next();
    }

    @Test
    public void rosterRowOpensThePlayerAndSavesAnEdit() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        Activity a = tapRosterRow(t, "Pia");
        assertTrue(String.valueOf(a), a instanceof MemberDetailsActivity);
        h.settle(a);
        EditText last = a.findViewById(R.id.EditText_player_lastName);
        assertEquals("Player", last.getText().toString());
        last.setText("Parker");
        type(a, R.id.EditText_player_jersey_number, "17");
        a.findViewById(R.id.Button_save_member).performClick();
        assertTrue(Host.texts(a).toString(), h.await(() -> "Parker".equals(player(t[0], id).get("lastName").getAsString())));
        assertEquals("17", player(t[0], id).get("jerseyNumber").getAsString());
        assertEquals("Pia", player(t[0], id).get("firstName").getAsString());
    }

    JsonObject player(String teamId, String id) {
        for (com.google.gson.JsonElement e : team(teamId).getAsJsonArray("players")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("no player " + id);
    }

    // ---- 47: make a member a team admin ----

    @Test
    public void memberDetailMakesThePlayerAnAdminAfterYes() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        Activity a = tapRosterRow(t, "Pia");
        h.settle(a);
        a.findViewById(R.id.RelativeLayout_admin_onoff_container).performClick();
        assertEquals(a.getString(R.string.msg_before_admin_on), message(dialog()));
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> player(t[0], id).has("admin") && player(t[0], id).get("admin").getAsBoolean()));
        assertEquals(2, team(t[0]).get("noOfAdmins").getAsInt());
    }

    // ---- 48: remove a member from the roster ----

    @Test
    public void rosterOptionsDeleteAPlayerAfterYes() {
        String[] t = makeTeam(me, "Otters");
        h.post("/team/player/add", me, "teamId", t[0], "firstName", "Pia", "lastName", "Player");
        addPlayer(t[0], "Max", "Keeper");
        Activity a = h.start(new Intent(h.app, TeamDetailActivity.class)
            .putExtra(TeamDetailActivity.EXTRA_TEAM_ID, t[0])
            .putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, t[1])
            .putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, true));
        View row = scrollTo(a, "Pia");
        row.findViewById(R.id.ImageView_list_overflow).performClick();
        android.app.AlertDialog options = (android.app.AlertDialog) dialog();
        android.widget.ListView items = options.getListView();
        int at = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (a.getString(R.string.delete_member).equals(String.valueOf(items.getItemAtPosition(i)))) at = i;
        }
        assertTrue("no delete item", at >= 0);
        items.performItemClick(null, at, at);
        h.await(() -> dialog() != null && dialog() != options);
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        assertEquals("Max", team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
    }

    // ---- 50: block a member's messaging, see and undo it in the blocked list ----

    @Test
    public void blockFromRosterThenUnblockFromBlockedList() {
        String[] t = makeTeam(me, "Otters");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        h.post("/team/join", bob, "code", t[1], "type", "1", "check", "true");
        Activity a = h.start(new Intent(h.app, TeamDetailActivity.class)
            .putExtra(TeamDetailActivity.EXTRA_TEAM_ID, t[0])
            .putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, t[1])
            .putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, true));
        scrollTo(a, "Bob").findViewById(R.id.ImageView_list_overflow).performClick();
        choose(a, R.string.block_messaging);
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> get("/account/message/block", me).getAsJsonArray("accounts").size() == 1));
        assertEquals(bob[2], get("/account/message/block", me).getAsJsonArray("accounts").get(0).getAsJsonObject()
            .get("id").getAsString());

        Activity list = h.start(new Intent(h.app, BlockedMembersListActivity.class));
        RecyclerView rows = list.findViewById(R.id.RecyclerView_list);
        assertTrue(h.await(() -> rows.getChildCount() == 1));
        assertEquals("Bob Brown", ((TextView) rows.getChildAt(0).findViewById(R.id.TextView_member_name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.TextView_action_unblock).performClick();
        assertTrue(h.await(() -> get("/account/message/block", me).getAsJsonArray("accounts").size() == 0));
    }

    // ---- 42: add members from another of my teams ----

    @Test
    public void addFromOtherTeamCopiesTheChosenPlayer() {
        String[] to = makeTeam(me, "Otters");
        String[] from = makeTeam(me, "Eagles");
        addPlayer(from[0], "Max", "Keeper");
        addPlayer(from[0], "Nia", "Wing");
        Activity a = h.start(new Intent(h.app, AdminTeamActivity.class)
            .putExtra("AdminTeamActivity#STRING_EXTRA_TO_TEAM_ID", to[0]));
        RecyclerView teams = a.findViewById(R.id.RecyclerView);
        assertTrue(h.await(() -> teams.getChildCount() > 0));
        h.settle(a);
        assertEquals(1, teams.getChildCount()); // my other team only, not the one members go to
        assertEquals("Eagles", ((TextView) teams.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        teams.getChildAt(0).performClick();
        Activity pick = h.next();
        assertTrue(String.valueOf(pick), pick instanceof AddExistingMemberActivity);
        RecyclerView rows = pick.findViewById(R.id.RecyclerView_player_list);
        scrollTo(pick, rows, "Max").findViewById(R.id.root_view_add_existing_member).performClick();
        shadowOf(pick).clickMenuItem(R.id.menu_add_player);
        assertTrue(h.await(() -> team(to[0]).getAsJsonArray("players").size() == 1));
        assertEquals("Max", team(to[0]).getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
        assertEquals(2, team(from[0]).getAsJsonArray("players").size());
    }

    // ---- 44: add a parent to a player ----

    @Test
    public void playerDetailAddsAParentLinkedToThePlayer() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        Activity a = tapRosterRow(t, "Pia");
        h.settle(a);
        a.findViewById(R.id.Button_add_parent).performClick();
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof NonRegParentDetailsActivity);
        h.settle(p);
        type(p, R.id.EditText_parent_first_name, "Paula");
        type(p, R.id.EditText_parent_last_name, "Player");
        type(p, R.id.EditText_parent_email, "paula@example.com");
        p.findViewById(R.id.Button_save_parent).performClick();
        assertTrue(Host.texts(p).toString(), h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 1));
        JsonObject parent = team(t[0]).getAsJsonArray("parents").get(0).getAsJsonObject();
        assertEquals("Paula", parent.get("firstName").getAsString());
        assertEquals("paula@example.com", parent.get("secondaryEmail").getAsString());
        assertEquals(id, parent.getAsJsonArray("playerIds").get(0).getAsString());
    }

    // ---- 48: re-activate an inactive member ----

    @Test
    public void inactiveMemberIsReactivatedFromTheRoster() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        h.post("/team/member/inactivate", me, "memberId", id, "teamId", t[0]);
        assertEquals(0, team(t[0]).getAsJsonArray("players").size());
        Activity a = h.start(new Intent(h.app, TeamDetailActivity.class)
            .putExtra(TeamDetailActivity.EXTRA_TEAM_ID, t[0])
            .putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, t[1])
            .putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, true));
        scrollTo(a, "Pia").performClick();
        choose(a, R.string.activate_member);
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        assertEquals(0, team(t[0]).getAsJsonArray("inactiveMembers").size());
    }

    // ---- 45: view a player's parent and remove them ----

    @Test
    public void parentInfoFromTheRosterRemovesTheParentAfterYes() {
        JsonObject o = h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "false", "lat", "1.5", "lon", "2.5");
        String[] t = {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
        String id = addPlayer(t[0], "Pia", "Player");
        h.post("/team/parent/add", me, "teamId", t[0], "playerId", id, "parentFirstName", "Paula",
            "parentLastName", "Parent", "parentEmail", "paula@example.com");
        Activity a = h.start(new Intent(h.app, TeamDetailActivity.class)
            .putExtra(TeamDetailActivity.EXTRA_TEAM_ID, t[0])
            .putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, t[1])
            .putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, false));
        scrollTo(a, "Pia").performLongClick();
        choose(a, R.string.view_parent_info);
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof ParentInformationActivity);
        View row = scrollTo(p, p.findViewById(R.id.RecyclerView_parent_list), "Paula");
        assertTrue(Host.texts(p).toString(), row != null);
        row.findViewById(R.id.ImageView_list_overflow).performClick();
        choose(p, R.string.delete_parent);
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 0));
    }

    // ---- 49: a member's photos: open one and delete it ----

    @Test
    public void memberPhotoIsDeletedFromItsPreviewAfterYes() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        com.brirorix.instateam.model.MemberMediaPreview photo = new com.brirorix.instateam.model.MemberMediaPreview();
        photo.id = "photo-1";
        photo.type = 1;
        photo.thumb = photo.big = photo.url = h.url + "/files/photo-1.png";
        ArrayList<com.brirorix.instateam.model.MemberMediaPreview> photos = new ArrayList<>();
        photos.add(photo);
        // as PersonActivity's "see all" hands the lists over
        ((MainApplication) h.app).pendingMediaPreviews = new ArrayList<>();
        ((MainApplication) h.app).memberMediaPreviews = photos;
        Activity a = h.start(new Intent(h.app, com.brirorix.instateam.ui.phone.MemberMediaTabActivity.class)
            .putExtra("MemberMediaTabActivity#TEAM_ID", t[0])
            .putExtra("MemberMediaTabActivity#MEMBER_ID", id));
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        assertTrue(h.await(() -> grid.getChildCount() == 1));
        grid.getChildAt(0).findViewById(R.id.ImageView_thumnail).performClick();
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof com.brirorix.instateam.ui.phone.MemberMediaPreviewActivity);
        h.settle(p);
        shadowOf(p).clickMenuItem(R.id.menu_delete);
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> dialog() != null && message(dialog()).equals(p.getString(R.string.media_deleted_successfully))));
    }
}
