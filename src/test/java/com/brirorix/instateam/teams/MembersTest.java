/*
 * Drives the roster and member screens by touch and checks each result on the server's copy of the
 * team, read back with team(...) or get(...). Each test seeds teams, players and parents with
 * makeTeam, addPlayer or direct posts, opens the team's screen, walks menus and dialogs with
 * tapBar, choose and press, then polls with await until the server data shows the change, since a
 * request finishes some time after the tap that sends it. roster, addPlayer and player are shared
 * helpers.
 */
package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.AddExistingMemberActivity;
import com.brirorix.instateam.ui.phone.AddMediaForMemberActivity;
import com.brirorix.instateam.ui.phone.AdminTeamActivity;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.MemberDetailsActivity;
import com.brirorix.instateam.ui.phone.MemberMediaPreviewActivity;
import com.brirorix.instateam.ui.phone.MemberMediaTabActivity;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;
import com.brirorix.instateam.ui.phone.ParentInformationActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Jobs 40-50 (roster and members): add, view, edit, link, make admin and remove members, from Home by touch. */
public class MembersTest extends TeamsBase {

    /** The team's screen, its "add member" menu: the first kind of member (a new player). */
    Activity roster(String name) {
        // Set before openTeam, as in every test here that taps the add-member menu.
        PreferenceStore.setAddMembersHintShown(true);
        Activity a = openTeam(name);
        // The menu opens a list dialog; performItemClick at position 0 picks its first entry
        // without needing it drawn.
        Host.tapBar(a, R.id.menu_add_team_member);
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        Activity r = h.next();
        // String.valueOf puts the activity's name, or "null", in the failure message.
        assertTrue(String.valueOf(r), r instanceof TeamRoasterActivity);
        h.settle(r);
        return r;
    }

    // ---- 40: add a player ----

    @Test
    public void rosterAddsAPlayerToTheTeam() {
        // Slot 0 of the array makeTeam returns is the team id used in every server lookup below.
        String[] t = makeTeam(me, "Otters");
        Activity a = roster("Otters");
        type(a, R.id.TextInputEditText_player_first_name, "Pia");
        type(a, R.id.TextInputEditText_player_last_name, "Player");
        type(a, R.id.TextInputEditText_player_email, "pia@example.com");
        Host.tapBar(a, R.id.menu_ok);
        // The save is sent after menu_ok; await polls until exactly one player exists instead of
        // asserting at once.
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        JsonObject p = team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Pia", p.get("firstName").getAsString());
        assertEquals("Player", p.get("lastName").getAsString());
        assertEquals("pia@example.com", p.get("email").getAsString());
        // The await result is ignored, but the next line still fails if no dialog appeared.
        h.await(() -> dialog() != null);
        assertEquals(a.getString(R.string.member_added_to_roster), message(dialog()));
    }

    /** A coach of two teams adds a player from one team's roster: the player joins that team only. */
    @Test
    public void rosterAddsAPlayerOnlyToTheTeamItWasOpenedFrom() {
        String[] t = makeTeam(me, "Otters");
        // Two teams under the same creator, so the add flow has a second team it could add Pia to.
        String[] other = makeTeam(me, "Eagles");
        PreferenceStore.setAddMembersHintShown(true);
        Activity team = openTeam("Otters");
        Host.tapBar(team, R.id.menu_add_team_member);
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        // With two teams a further dialog comes up after the member kind is picked, which roster()
        // does not handle.
        press(DialogInterface.BUTTON_POSITIVE); // the teams to add to: Otters, as picked
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof TeamRoasterActivity);
        h.settle(a);
        type(a, R.id.TextInputEditText_player_first_name, "Pia");
        type(a, R.id.TextInputEditText_player_last_name, "Player");
        type(a, R.id.TextInputEditText_player_email, "pia@example.com");
        Host.tapBar(a, R.id.menu_ok);
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        // Settling first lets any later request finish, so a stray add to Eagles would still be
        // counted.
        h.settle(a);
        assertEquals(0, team(other[0]).getAsJsonArray("players").size());
    }

    @Test
    public void rosterRefusesAPlayerWithoutEmailOrParent() {
        String[] t = makeTeam(me, "Otters");
        Activity a = roster("Otters");
        type(a, R.id.TextInputEditText_player_first_name, "Pia");
        type(a, R.id.TextInputEditText_player_last_name, "Player");
        Host.tapBar(a, R.id.menu_ok);
        // With neither email nor parent given, the form stops at a dialog instead of sending.
        assertEquals(a.getString(R.string.email_missing_in_roster_add_member), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        type(a, R.id.TextInputEditText_player_email, "not-an-email");
        Host.tapBar(a, R.id.menu_ok);
        // A malformed address meets a different dialog than a missing one.
        assertEquals(a.getString(R.string.invalid_email_id), message(dialog()));
        h.settle(a);
        JsonArray players = team(t[0]).getAsJsonArray("players");
        // After settling, the team still has no players, so neither attempt reached the server.
        assertEquals(0, players.size());
    }

    // ---- 43: open a player from the team's roster and edit them ----

    /** A player added over the server's API; answers the member id. */
    String addPlayer(String teamId, String first, String last) {
        h.post("/team/player/add", me, "teamId", teamId, "firstName", first, "lastName", last,
            "email", first.toLowerCase() + "@example.com");
        JsonArray players = team(teamId).getAsJsonArray("players");
        // The new id is read from the last entry of the players array, which assumes the server
        // appends new players.
        return players.get(players.size() - 1).getAsJsonObject().get("id").getAsString();
    }

    /** From Home: the team's screen, then a tap on the roster row that shows the text. */
    JsonObject player(String teamId, String id) {
        // Scans the team's players for the matching id and fails with an AssertionError naming the
        // id when none matches.
        for (com.google.gson.JsonElement e : team(teamId).getAsJsonArray("players")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("no player " + id);
    }

    @Test
    public void rosterRowOpensThePlayerAndSavesAnEdit() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        // tapRosterRow opens the team and taps the row with "Pia", giving the member detail
        // screen.
        Activity a = tapRosterRow("Otters", "Pia");
        assertTrue(String.valueOf(a), a instanceof MemberDetailsActivity);
        EditText last = a.findViewById(R.id.EditText_player_lastName);
        assertEquals("Player", last.getText().toString());
        last.setText("Parker");
        type(a, R.id.EditText_player_jersey_number, "17");
        Host.tap(a.findViewById(R.id.Button_save_member));
        // Waits for the saved last name; on failure the message lists the screen's texts.
        assertTrue(Host.texts(a).toString(), h.await(() -> "Parker".equals(player(t[0], id).get("lastName").getAsString())));
        assertEquals("17", player(t[0], id).get("jerseyNumber").getAsString());
        // The first name was not touched, so it must come back unchanged next to the new jersey
        // number.
        assertEquals("Pia", player(t[0], id).get("firstName").getAsString());
    }

    // ---- 47: make a member a team admin ----

    @Test
    public void memberDetailMakesThePlayerAnAdminAfterYes() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        Activity a = tapRosterRow("Otters", "Pia");
        // Tapping the admin switch's container asks for confirmation before anything is sent.
        Host.tap(a.findViewById(R.id.RelativeLayout_admin_onoff_container));
        assertEquals(a.getString(R.string.msg_before_admin_on), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // has("admin") is checked first because Gson's get returns null for a missing key, and
        // getAsBoolean on it would throw.
        assertTrue(h.await(() -> player(t[0], id).has("admin") && player(t[0], id).get("admin").getAsBoolean()));
        // One admin existed before, so promoting Pia makes two.
        assertEquals(2, team(t[0]).get("noOfAdmins").getAsInt());
    }

    // ---- 49: add an attachment to a member, see it and delete it ----

    @Test
    public void memberDetailAddAttachmentOpensTheMembersMediaScreen() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        Activity a = tapRosterRow("Otters", "Pia");
        Host.tap(a.findViewById(R.id.TextView_add_attachment));
        Activity add = h.next();
        assertTrue(String.valueOf(add), add instanceof AddMediaForMemberActivity);
        // Only the intent is checked: the extras carry the team and member ids under these keys.
        assertEquals(t[0], add.getIntent().getStringExtra("AddMediaForMemberActivity#TEAM_ID"));
        assertEquals(id, add.getIntent().getStringExtra("AddMediaForMemberActivity#MEMBER_ID"));
    }

    @Test
    public void memberPhotoIsDeletedFromItsPreviewAfterYes() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        // The attachment is posted directly, with an image URL under the Host's url.
        h.post("/team/member/attachment", me, "teamId", t[0], "memberId", id, "image", h.url + "/files/photo-1.png");
        Activity a = tapRosterRow("Otters", "Pia");
        View seeAll = a.findViewById(R.id.TextView_see_all);
        // The see-all link shows only after the member's media has loaded.
        assertTrue(h.await(seeAll::isShown));
        Host.tap(seeAll);
        Activity tab = h.next();
        assertTrue(String.valueOf(tab), tab instanceof MemberMediaTabActivity);
        RecyclerView grid = tab.findViewById(R.id.recycler_view);
        // Exactly one thumbnail, the photo posted above.
        assertTrue(h.await(() -> grid.getChildCount() == 1));
        h.settle(tab);
        Host.tap(grid.getChildAt(0).findViewById(R.id.ImageView_thumnail));
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof MemberMediaPreviewActivity);
        h.settle(p);
        Host.tapBar(p, R.id.menu_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Polls until a dialog with the deleted message is the current one.
        assertTrue(h.await(() -> dialog() != null && message(dialog()).equals(p.getString(R.string.media_deleted_successfully))));
    }

    // ---- 48: remove a member from the roster; re-activate an inactive one ----

    @Test
    public void rosterOptionsDeleteAPlayerAfterYes() {
        String[] t = makeTeam(me, "Otters");
        // Pia is added without an email, Max with one through addPlayer.
        h.post("/team/player/add", me, "teamId", t[0], "firstName", "Pia", "lastName", "Player");
        addPlayer(t[0], "Max", "Keeper");
        Activity a = openTeam("Otters");
        Host.tap(scrollTo(a, "Pia").findViewById(R.id.ImageView_list_overflow));
        // The options dialog is kept so the wait below can tell the confirmation dialog apart from
        // it.
        android.app.Dialog options = dialog();
        choose(a, R.string.delete_member);
        // Waits for a dialog that is not the options one: the yes/no confirmation.
        h.await(() -> dialog() != null && dialog() != options);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        // Only Max remains, so the deleted player was the one whose row was tapped.
        assertEquals("Max", team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
    }

    @Test
    public void deletePickersGroupBoxPicksAndClearsTheGroup() {
        String[] t = makeTeam(me, "Otters");
        addPlayer(t[0], "Pia", "Player");
        addPlayer(t[0], "Max", "Keeper");
        addPlayer(t[0], "Nia", "Wing");
        Activity a = openTeam("Otters");
        Host.tap(scrollTo(a, "Pia").findViewById(R.id.ImageView_list_overflow));
        choose(a, R.string.delete_multiple_member);
        // The multi-delete picker is a dialog holding this list.
        RecyclerView rows = dialog().findViewById(R.id.RecyclerView_email_contact_list);
        assertTrue(h.await(() -> rows.getChildCount() == 4)); // the players' title, then Pia (picked), Max and Nia
        Host.tap(rows.getChildAt(0).findViewById(R.id.CheckBox_select_item)); // every player picked
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.CheckBox_select_item)).isChecked());
        Host.tap(rows.getChildAt(0).findViewById(R.id.CheckBox_select_item)); // none picked
        assertTrue(!((CheckBox) rows.getChildAt(0).findViewById(R.id.CheckBox_select_item)).isChecked());
        // With none picked after the group box, tapping Max's row picks him alone.
        Host.tap(rowWith(rows, "Max").findViewById(R.id.root_view_add_existing_member));
        // Confirms the picker; a yes/no dialog follows.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE); // yes, delete
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 2));
        // Three players become two, and Max's last name is gone from the whole team object.
        assertTrue(!team(t[0]).toString().contains("Keeper"));
    }

    // ---- 41: filter the roster ----

    @Test
    public void duesFilterOnAMemberOnlyTeamShowsWhoOwes() {
        String[] t = makeTeam(me, "Otters");
        String pia = addPlayer(t[0], "Pia", "Player");
        addPlayer(t[0], "Max", "Keeper");
        // A dues item of 40 is added for Pia only, so Max owes nothing.
        h.post("/team/member/payment/item/add", me, "teamId", t[0], "memberId", pia, "name", "Season dues", "price", "40");
        Activity a = openTeam("Otters");
        // The filter control is found by scrolling to the row showing the filter-off text.
        Host.tap(scrollTo(a, a.getString(R.string.filter_off)).findViewById(R.id.TextView_option_filter));
        android.widget.ListView options = ((android.app.AlertDialog) dialog()).getListView();
        Host.tap(options.getChildAt(3)); // dues and payments, 4th of a member-only team's options
        // Waits until the fourth option is checked before confirming.
        assertTrue(h.await(() -> options.isItemChecked(3)));
        press(DialogInterface.BUTTON_POSITIVE);
        h.settle(a);
        // The "(1)" count means only Pia, the player with dues, is left under the filter.
        assertTrue(Host.texts(a).toString(), Host.texts(a).contains("Player (1)") && scrollTo(a, "Pia") != null);
    }

    @Test
    public void inactiveMemberIsReactivatedFromTheRoster() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        h.post("/team/member/inactivate", me, "memberId", id, "teamId", t[0]);
        // An inactive member leaves the players array; this is verified before the screen opens.
        assertEquals(0, team(t[0]).getAsJsonArray("players").size());
        Activity a = openTeam("Otters");
        // Tapping the row itself, not its overflow icon, gives the options with activate.
        Host.tap(scrollTo(a, "Pia"));
        choose(a, R.string.activate_member);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        // Pia moves back, so the inactive list is empty again.
        assertEquals(0, team(t[0]).getAsJsonArray("inactiveMembers").size());
    }

    // ---- 50: block a member's messaging, see and undo it in the blocked list ----

    @Test
    public void blockFromRosterThenUnblockFromBlockedList() {
        String[] t = makeTeam(me, "Otters");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        // Bob joins over the API with the team's code from slot 1 of makeTeam's array.
        h.post("/team/join", bob, "code", t[1], "type", "1", "check", "true");
        Activity a = openTeam("Otters");
        Host.tap(scrollTo(a, "Bob").findViewById(R.id.ImageView_list_overflow));
        choose(a, R.string.block_messaging);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> get("/account/message/block", me).getAsJsonArray("accounts").size() == 1));
        // Slot 2 of the account array is the id the block list reports.
        assertEquals(bob[2], get("/account/message/block", me).getAsJsonArray("accounts").get(0).getAsJsonObject()
            .get("id").getAsString());

        HomeActivity home = home(); // the team's options on Home: the blocked members
        // A long press on the team's row in Home opens that team's options.
        Host.longPress(teamRow(home, "Otters"));
        choose(home, R.string.blocked_members);
        Activity list = h.next();
        assertTrue(String.valueOf(list), list instanceof BlockedMembersListActivity);
        RecyclerView rows = list.findViewById(R.id.RecyclerView_list);
        // Waits for Bob, the one blocked member, to load as a single row.
        assertTrue(h.await(() -> rows.getChildCount() == 1));
        h.settle(list);
        assertEquals("Bob Brown", ((TextView) rows.getChildAt(0).findViewById(R.id.TextView_member_name)).getText().toString());
        Host.tap(rows.getChildAt(0).findViewById(R.id.TextView_action_unblock));
        // Unblocking from the list empties the server's block list.
        assertTrue(h.await(() -> get("/account/message/block", me).getAsJsonArray("accounts").size() == 0));
    }

    // ---- 42: add members from another of my teams ----

    @Test
    public void addFromOtherTeamCopiesTheChosenPlayer() {
        String[] to = makeTeam(me, "Otters");
        String[] from = makeTeam(me, "Eagles");
        addPlayer(from[0], "Max", "Keeper");
        addPlayer(from[0], "Nia", "Wing");
        PreferenceStore.setAddMembersHintShown(true);
        Activity team = openTeam("Otters");
        Host.tapBar(team, R.id.menu_add_team_member);
        // choose picks the menu entry with this string's text.
        choose(team, R.string.add_member_from_other_team);
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof AdminTeamActivity);
        RecyclerView teams = a.findViewById(R.id.RecyclerView);
        // Waits for the team list to fill before settling and counting its rows.
        assertTrue(h.await(() -> teams.getChildCount() > 0));
        h.settle(a);
        assertEquals(1, teams.getChildCount()); // my other team only, not the one members go to
        assertEquals("Eagles", ((TextView) teams.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        Host.tap(teams.getChildAt(0));
        Activity pick = h.next();
        assertTrue(String.valueOf(pick), pick instanceof AddExistingMemberActivity);
        RecyclerView rows = pick.findViewById(R.id.RecyclerView_player_list);
        // This scrollTo overload takes the picker's own list, so it searches that list for "Max".
        Host.tap(scrollTo(pick, rows, "Max").findViewById(R.id.root_view_add_existing_member));
        Host.tapBar(pick, R.id.menu_add_player);
        assertTrue(h.await(() -> team(to[0]).getAsJsonArray("players").size() == 1));
        assertEquals("Max", team(to[0]).getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
        // Eagles still has both players, so the add copies Max instead of moving him.
        assertEquals(2, team(from[0]).getAsJsonArray("players").size());
        // The team members go to is passed to the team picker in this intent extra.
        assertEquals(to[0], a.getIntent().getStringExtra("AdminTeamActivity#STRING_EXTRA_TO_TEAM_ID"));
    }

    // ---- 44: add a parent to a player ----

    @Test
    public void playerDetailAddsAParentLinkedToThePlayer() {
        String[] t = makeTeam(me, "Otters");
        String id = addPlayer(t[0], "Pia", "Player");
        Activity a = tapRosterRow("Otters", "Pia");
        // The add-parent button opens a form for a parent without an account.
        Host.tap(a.findViewById(R.id.Button_add_parent));
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof NonRegParentDetailsActivity);
        h.settle(p);
        type(p, R.id.EditText_parent_first_name, "Paula");
        type(p, R.id.EditText_parent_last_name, "Player");
        type(p, R.id.EditText_parent_email, "paula@example.com");
        Host.tap(p.findViewById(R.id.Button_save_parent));
        // Waits for one parent on the team; on failure the message lists the form's texts.
        assertTrue(Host.texts(p).toString(), h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 1));
        JsonObject parent = team(t[0]).getAsJsonArray("parents").get(0).getAsJsonObject();
        assertEquals("Paula", parent.get("firstName").getAsString());
        // The email typed in the form is stored as the parent's secondaryEmail.
        assertEquals("paula@example.com", parent.get("secondaryEmail").getAsString());
        // The parent is linked to Pia through the first entry of playerIds.
        assertEquals(id, parent.getAsJsonArray("playerIds").get(0).getAsString());
    }

    // ---- 45: view a player's parent and remove them ----

    @Test
    public void parentInfoFromTheRosterRemovesTheParentAfterYes() {
        // Created with a direct post, sending autoAccept "true" and memberOnly "false".
        JsonObject o = h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "false", "lat", "1.5", "lon", "2.5");
        // The same two-slot shape makeTeam returns: team id, then team code.
        String[] t = {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
        String id = addPlayer(t[0], "Pia", "Player");
        h.post("/team/parent/add", me, "teamId", t[0], "playerId", id, "parentFirstName", "Paula",
            "parentLastName", "Parent", "parentEmail", "paula@example.com");
        Activity a = openTeam("Otters");
        // A long press on Pia's row, not a tap, brings the options with view parent info.
        Host.longPress(scrollTo(a, "Pia"));
        choose(a, R.string.view_parent_info);
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof ParentInformationActivity);
        // The parent list is searched for the row showing "Paula"; null would fail the next check.
        View row = scrollTo(p, p.findViewById(R.id.RecyclerView_parent_list), "Paula");
        assertTrue(Host.texts(p).toString(), row != null);
        Host.tap(row.findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.delete_parent);
        press(DialogInterface.BUTTON_POSITIVE);
        // Polls until the team's parents array is empty.
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 0));
    }

    @Test
    public void removingTheFirstOfTwoParentsKeepsTheOtherShown() {
        JsonObject o = h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "false", "lat", "1.5", "lon", "2.5");
        String[] t = {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
        String id = addPlayer(t[0], "Pia", "Player");
        h.post("/team/parent/add", me, "teamId", t[0], "playerId", id, "parentFirstName", "Paula",
            "parentLastName", "Parent", "parentEmail", "paula@example.com");
        h.post("/team/parent/add", me, "teamId", t[0], "playerId", id, "parentFirstName", "Pete",
            "parentLastName", "Parent", "parentEmail", "pete@example.com");
        Activity a = openTeam("Otters");
        Host.longPress(scrollTo(a, "Pia"));
        choose(a, R.string.view_parent_info);
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof ParentInformationActivity);
        RecyclerView list = p.findViewById(R.id.RecyclerView_parent_list);
        // Both parents are shown before the removal.
        assertTrue(Host.texts(p).toString(), scrollTo(p, list, "Paula") != null && scrollTo(p, list, "Pete") != null);
        View first = list.getChildAt(1); // the first parent, under the title
        // The list order is not assumed: if the first row shows "Paula" she is removed and Pete
        // kept, otherwise the reverse.
        String gone = String.join("|", Host.texts(first)).contains("Paula") ? "Paula" : "Pete", kept = gone.equals("Paula") ? "Pete" : "Paula";
        Host.tap(first.findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.delete_parent);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 1));
        // Settling lets the screen redraw its list after the deletion.
        h.settle(p);
        assertTrue(!p.isFinishing()); // one parent remains: the screen stays, showing them
        // The kept parent is still found and no row shows the removed one.
        assertTrue(Host.texts(p).toString(), scrollTo(p, list, kept) != null && rowWith(list, gone) == null);
    }
}
