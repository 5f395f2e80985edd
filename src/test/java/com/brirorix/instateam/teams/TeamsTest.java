/*
 * Exercises creating, finding, viewing, joining, editing, deleting and leaving a team, and
 * approving a join request, by tapping through the app's activities under Robolectric from Home.
 * Tests seed accounts and teams over the server's API through h. Local helpers chain screens:
 * createTeamScreen feeds createTeam, search feeds searchAndOpen, and editTeam opens the form used
 * by the edit, deactivate, delete and organisation tests. Results are read back from the server
 * with get or team, or from the intent a screen started. Manual location and download mode are
 * written to PreferenceStore before the screens that read them open.
 */
package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.ChildInfoEntryActivity;
import com.brirorix.instateam.ui.phone.CreateTeamActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.EditTeamDetailsActivity;
import com.brirorix.instateam.ui.phone.InitialActionActivity;
import com.brirorix.instateam.ui.phone.JoinTeamActivity;
import com.brirorix.instateam.ui.phone.OrganizationInfoActivity;
import com.brirorix.instateam.ui.phone.PendingTeamJoinRequestActivity;
import com.brirorix.instateam.ui.phone.SearchTeamActivity;
import com.brirorix.instateam.ui.phone.TeamCreateSuccessActivity;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.ui.phone.SetManualLocationActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Jobs 26-39 (teams): create, find, view, join, edit and leave a team, tapped from Home as the user does them. */
public class TeamsTest extends TeamsBase {

    // ---- 26, 27: choose "create a team", then create it ----

    /** From Home's add button: "create a team" with the typed name. */
    Activity createTeamScreen(String name) {
        // Home's add button opens InitialActionActivity, where the team name is typed; both
        // creating and searching start from this screen.
        Host.tap(home().findViewById(R.id.fab_add));
        Activity first = h.next();
        assertTrue(String.valueOf(first), first instanceof InitialActionActivity);
        ((EditText) first.findViewById(R.id.EditText_team_name)).setText(name);
        Host.tap(first.findViewById(R.id.Button_create_team));
        Activity create = h.next();
        assertTrue(String.valueOf(create), create instanceof CreateTeamActivity);
        h.settle(create);
        // The typed name must carry over into the create form's own name field.
        assertEquals(name, ((EditText) create.findViewById(R.id.EditText_team_name)).getText().toString());
        return create;
    }

    /** A team created by hand: sport, the coach's role, a manual location and the age box; its success screen. */
    Activity createTeam(String name) {
        Activity create = createTeamScreen(name);
        // The manual location is stored before the manual-location radio is tapped; its latitude
        // 40.5 is what the server must hold after creation.
        Location at = new Location("manual");
        at.setLatitude(40.5);
        at.setLongitude(-73.25);
        PreferenceStore.setManualLocation(at);
        ((EditText) create.findViewById(R.id.AutoCompleteTextView_sports_name)).setText("Soccer");
        Host.tap(create.findViewById(R.id.RadioButton_i_am_coach));
        Host.tap(create.findViewById(R.id.RadioButton_manual_location));
        assertTrue(h.next() instanceof SetManualLocationActivity); // the map picker (the phone's maps host)
        h.back(); // the location kept on the phone stays
        // The age box must be ticked, or the create button stops with the under-age message, as
        // createTeamStopsAtTheFirstMissingField shows.
        Host.tap(create.findViewById(R.id.CheckBox_13_yr_older));
        Host.tap(create.findViewById(R.id.Button_create_team));
        Activity done = h.next();
        assertTrue(String.valueOf(done), done instanceof TeamCreateSuccessActivity);
        h.settle(done);
        return done;
    }

    @Test
    public void createTeamFromHomeOpensSuccessWithTheServersCode() {
        Activity done = createTeam("Falcons U12");
        // Exactly one team exists for the coach afterwards, and its server code must be the one
        // shown on the success screen.
        JsonArray teams = get("/app/team/list", me).getAsJsonArray("teams");
        assertEquals(1, teams.size());
        JsonObject t = teams.get(0).getAsJsonObject();
        assertEquals("Falcons U12", t.get("name").getAsString());
        assertEquals("Soccer", t.get("sport").getAsString());
        assertEquals(40.5, t.get("lat").getAsDouble(), 1e-9);
        assertEquals(t.get("code").getAsString(),
            ((TextView) done.findViewById(R.id.TextView_team_code)).getText().toString());
    }

    @Test
    public void createTeamStopsAtTheFirstMissingField() {
        // The form is checked field by field and stops at the first failure: first the missing
        // sport, then the unticked age box, then an invalid info URL. Each stop shows its own
        // dialog.
        Activity create = createTeamScreen("Hawks");
        Host.tap(create.findViewById(R.id.Button_create_team));
        assertEquals(create.getString(R.string.enter_sports_name), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        ((EditText) create.findViewById(R.id.AutoCompleteTextView_sports_name)).setText("Soccer");
        Host.tap(create.findViewById(R.id.Button_create_team));
        assertEquals(create.getString(R.string.under_age_to_create_team), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        Host.tap(create.findViewById(R.id.CheckBox_13_yr_older));
        ((EditText) create.findViewById(R.id.EditText_team_info_url)).setText("not a url");
        Host.tap(create.findViewById(R.id.Button_create_team));
        assertEquals(create.getString(R.string.please_enter_valid_team_info_url), message(dialog()));
        // After three refused attempts the server still has no team for the coach.
        assertEquals(0, get("/app/team/list", me).getAsJsonArray("teams").size());
    }

    // ---- 28, 40: share the code and add the first player ----

    @Test
    public void createSuccessOpensTheRosterToAddAPlayer() {
        // The add-members hint flag is set before the roster opens.
        PreferenceStore.setAddMembersHintShown(true);
        Activity done = createTeam("Otters");
        // The roster button shows an options dialog; "add new member" opens TeamRoasterActivity.
        Host.tap(done.findViewById(R.id.Button_create_team_roaster));
        choose(done, R.string.add_new_member);
        Activity roster = h.next();
        assertTrue(String.valueOf(roster), roster instanceof TeamRoasterActivity);
    }

    @Test
    public void shareTeamCodeBySmsHandsTheCodeToTheSmsApp() {
        Activity done = createTeam("Otters");
        String code = ((TextView) done.findViewById(R.id.TextView_team_code)).getText().toString();
        Host.tap(done.findViewById(R.id.Button_share_team_code));
        choose(done, R.string.sms);
        // The SMS share starts ACTION_SENDTO with an smsto URI, and the code on the success screen
        // must appear in the sms_body extra.
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(code));
    }

    // ---- 29, 31, 32: search for a team, view it, join it ----

    /** From Home's add button: "search team" for the typed name; the results. */
    Activity search(String name) {
        // The search location is 1.5, 2.5, the same coordinates makeTeam gives its teams.
        Location at = new Location("manual");
        at.setLatitude(1.5);
        at.setLongitude(2.5);
        PreferenceStore.setManualLocation(at);
        PreferenceStore.setCurrentDownloadMode(2);
        Host.tap(home().findViewById(R.id.fab_add));
        Activity first = h.next();
        ((EditText) first.findViewById(R.id.EditText_team_name)).setText(name);
        Host.tap(first.findViewById(R.id.Button_search_team));
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof SearchTeamActivity);
        RecyclerView list = a.findViewById(R.id.grid_view_search_team);
        // Waits for at least one result row, then checks that the bar's loading item is gone.
        assertTrue(h.await(() -> list.getChildCount() > 0));
        h.settle(a);
        assertTrue(!Host.loading(a)); // the bar's loading item goes once the results are in
        return a;
    }

    /** Another user's team, found by name: a tap on its row opens the team's screen. */
    Activity searchAndOpen(String name) {
        Activity a = search(name);
        // Taps the clickable part of the first visible row whose texts contain the name.
        Host.tap(rowWith(a.findViewById(R.id.grid_view_search_team), name).findViewById(R.id.root_view_row_search_team));
        Activity detail = h.next();
        assertTrue(String.valueOf(detail), detail instanceof TeamDetailActivity);
        h.settle(detail);
        return detail;
    }

    @Test
    public void searchFindsAnotherUsersTeamAndOpensIt() {
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        // Two teams exist, but a search for "Falcons" must return only the one whose name matches.
        String[] t = makeTeam(owner, "Falcons Blue");
        makeTeam(owner, "Hawks Red");
        Activity a = search("Falcons");
        RecyclerView list = a.findViewById(R.id.grid_view_search_team);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Falcons Blue", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_team_name)).getText().toString());
        // The no-result text must not be shown alongside a result.
        assertFalse(Host.texts(a).toString(), Host.texts(a).contains(a.getString(R.string.no_result_found))); // not beside its results
        Host.tap(list.getChildAt(0).findViewById(R.id.root_view_row_search_team));
        Activity detail = h.next();
        assertTrue(String.valueOf(detail), detail instanceof TeamDetailActivity);
        assertEquals(t[0], detail.getIntent().getStringExtra(TeamDetailActivity.EXTRA_TEAM_ID));
    }

    @Test
    public void teamDetailShowsTheTeamAndJoinsAsCoach() {
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        String[] t = makeTeam(owner, "Falcons Blue");
        Activity a = searchAndOpen("Falcons Blue");
        String seen = String.join("|", Host.texts(a));
        assertTrue(seen, seen.contains("Falcons Blue"));
        assertTrue(seen, seen.contains(t[1]));
        // The cross starts hidden and appears once text is typed into the member search box.
        View cross = a.findViewById(R.id.ImageView_reset_filter); // the roster search's clear cross shows only for typed text
        assertTrue(!cross.isShown());
        ((EditText) a.findViewById(R.id.EditText_search_member)).setText("Ol");
        assertTrue(cross.isShown());
        Host.tapBar(a, R.id.menu_grid_view); // the bar's view toggle: after Grid view it offers List view alone
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains("List view") && !Host.texts(a).contains("Grid view")));
        // Joining as a coach is accepted at once, since makeTeam sets autoAccept to "true"; the
        // coaches array then has the owner first and the signed-in coach second, at index 1.
        Host.tap(a.findViewById(R.id.Button_join_team));
        Activity join = h.next();
        assertTrue(String.valueOf(join), join instanceof JoinTeamActivity);
        h.settle(join);
        Host.tap(join.findViewById(R.id.RadioButton_i_am_coach));
        Host.tap(join.findViewById(R.id.Button_request_join_team));
        assertTrue(h.await(() -> dialog() != null));
        assertEquals(join.getString(R.string.team_join_accepted_from_server), message(dialog()));
        JsonArray coaches = team(t[0]).getAsJsonArray("coaches");
        assertEquals(2, coaches.size());
        assertEquals("Carla", coaches.get(1).getAsJsonObject().get("firstName").getAsString());

        // a second request for the same team: the server's refusal is shown
        dialog().dismiss();
        Host.tap(join.findViewById(R.id.Button_request_join_team));
        assertTrue(h.await(() -> dialog() != null));
        // The refusal text is compared as a literal string rather than a string resource.
        assertEquals("You are already a member of this team.", message(dialog()));
    }

    // ---- 32, 46: join as a parent, naming the child ----

    @Test
    public void joinAsParentAsksForTheChildAndAddsBoth() {
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        // Created over the API with memberOnly "false" instead of through makeTeam.
        JsonObject o = h.post("/team/create", owner, "name", "Falcons Blue", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "false", "lat", "1.5", "lon", "2.5"); // parents may join
        String[] t = {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
        Activity a = searchAndOpen("Falcons Blue");
        Host.tap(a.findViewById(R.id.Button_join_team));
        Activity join = h.next();
        h.settle(join);
        // Choosing the parent role makes the request button open ChildInfoEntryActivity to name
        // the child, instead of sending the request at once.
        Host.tap(join.findViewById(R.id.RadioButton_i_am_parent));
        Host.tap(join.findViewById(R.id.Button_request_join_team));
        Activity child = h.next();
        assertTrue(String.valueOf(child), child instanceof ChildInfoEntryActivity);
        ((EditText) child.findViewById(R.id.EditText_child_first_name)).setText("Kim");
        ((EditText) child.findViewById(R.id.EditText_child_last_name)).setText("Coach");
        Host.tap(child.findViewById(R.id.Button_join_team));
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 1));
        // Read as the owner: the signed-in coach is listed as the team's parent, and the named
        // child as its only player.
        JsonObject joined = get("/team/view/v2", owner, "teamId", t[0]).getAsJsonObject("team");
        assertEquals("Carla", joined.getAsJsonArray("parents").get(0).getAsJsonObject().get("firstName").getAsString());
        assertEquals("Kim", joined.getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
    }

    // ---- 34, 35, 36, 37: a team's options: edit, organisation info, deactivate, delete ----

    /** The team's options on Home by a long press on its row (or a tap on its overflow icon): "edit team details". */
    Activity editTeam(String name, boolean byOverflow) {
        HomeActivity home = home();
        View row = teamRow(home, name);
        // The overflow icon and the long press both open the same options dialog on Home.
        if (byOverflow) Host.tap(row.findViewById(R.id.ImageView_list_overflow));
        else Host.longPress(row);
        choose(home, R.string.edit_team_details);
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof EditTeamDetailsActivity);
        EditText teamName = a.findViewById(R.id.EditText_team_name);
        // Waits until the form's name field is filled with the saved name before typing over it.
        assertTrue(h.await(() -> teamName.getText().toString().equals(name)));
        h.settle(a);
        return a;
    }

    @Test
    public void editTeamFromTheRowsLongPressSavesTheNewName() {
        String[] t = makeTeam(me, "Otters");
        Activity a = editTeam("Otters", false);
        ((EditText) a.findViewById(R.id.EditText_team_name)).setText("  ");
        Host.tap(a.findViewById(R.id.Button_update_team));
        assertEquals(a.getString(R.string.enter_team_name), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Otters", team(t[0]).get("name").getAsString());

        ((EditText) a.findViewById(R.id.EditText_team_name)).setText("Otters Gold");
        Host.tap(a.findViewById(R.id.Button_update_team));
        assertTrue(h.await(() -> dialog() != null));
        assertEquals(a.getString(R.string.team_info_updated), message(dialog()));
        // Only the name changes; the sport saved before stays "Soccer".
        assertEquals("Otters Gold", team(t[0]).get("name").getAsString());
        assertEquals("Soccer", team(t[0]).get("sport").getAsString());
    }

    @Test
    public void deactivateTeamFromTheOverflowIconTakesItOffMyTeams() {
        makeTeam(me, "Otters");
        Activity a = editTeam("Otters", true);
        // Deactivating asks for confirmation, then the edit screen finishes and the team leaves
        // the coach's team list.
        Host.tap(a.findViewById(R.id.TextView_deactivate_team));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(a::isFinishing));
        assertEquals(0, get("/app/team/list", me).getAsJsonArray("teams").size());
    }

    @Test
    public void deleteTeamAfterConfirmRemovesIt() {
        String[] t = makeTeam(me, "Otters");
        Activity a = editTeam("Otters", false);
        Host.tap(a.findViewById(R.id.TextView_delete_team));
        // As the only admin, the coach sees the single-admin delete message; once confirmed, the
        // server returns no team for the id.
        assertEquals(a.getString(R.string.team_delete_single_admin_msg), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> get("/team/view/v2", me, "teamId", t[0]).get("team") == null));
        assertEquals(0, get("/app/team/list", me).getAsJsonArray("teams").size());
    }

    @Test
    public void organizationInfoFromEditTeamIsSavedForTheTeam() {
        String[] t = makeTeam(me, "Otters");
        Activity edit = editTeam("Otters", false);
        // Tapping the organisation name field opens OrganizationInfoActivity rather than letting
        // the field be typed in place.
        Host.tap(edit.findViewById(R.id.EditText_organization_name));
        Activity org = h.next();
        assertTrue(String.valueOf(org), org instanceof OrganizationInfoActivity);
        h.settle(org);
        ((EditText) org.findViewById(R.id.AutoCompleteTextView_org_name)).setText("Valley FC");
        Host.tap(org.findViewById(R.id.Button_save));
        // Saving with only a name is refused with a message that names the organisation phone
        // field.
        assertTrue(message(dialog()), message(dialog()).contains(org.getString(R.string.organization_phone)));
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) org.findViewById(R.id.EditText_org_phone)).setText("555-0100");
        ((EditText) org.findViewById(R.id.EditText_org_address)).setText("1 Field Rd");
        Host.tap(org.findViewById(R.id.Button_save));
        assertTrue(h.await(org::isFinishing));
        // The saved name is sent back to the edit screen in the result intent, while all three
        // fields are stored on the server for the team.
        assertEquals("Valley FC", shadowOf(org).getResultIntent().getStringExtra("OrganizationInfoActivity#ORG_NAME"));
        JsonObject info = get("/team/orginfo", me, "teamId", t[0]);
        assertEquals("Valley FC", info.get("orgName").getAsString());
        assertEquals("555-0100", info.get("orgPhone").getAsString());
        assertEquals("1 Field Rd", info.get("orgAddress").getAsString());
    }

    // ---- 39: leave a team that another admin keeps ----

    @Test
    public void leaveTeamWithAnotherAdminKeepsTheTeamForThem() {
        String[] t = makeTeam(me, "Otters");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        h.post("/team/join", bob, "code", t[1], "type", "1", "check", "true");
        // Makes the only player, the member who just joined, a second admin, so the team still has
        // an admin once the coach leaves.
        h.post("/team/assign/admin", me, "teamId", t[0], "assign", "true",
            "memberId", team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject().get("memberId").getAsString());
        assertEquals(2, team(t[0]).get("noOfAdmins").getAsInt());
        Activity a = openTeam("Otters");
        // Leaving here goes through the team screen's settings menu rather than a roster row.
        Host.tapBar(a, R.id.menu_settings);
        choose(a, R.string.leave_team);
        assertEquals(a.getString(R.string.leave_team_msg), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> get("/app/team/list", me).getAsJsonArray("teams").size() == 0));
        // The team is gone from the coach's list but still readable by the other admin.
        assertEquals("Otters", get("/team/view/v2", bob, "teamId", t[0]).getAsJsonObject("team").get("name").getAsString());
    }

    // ---- 33: approve a join request ----

    @Test
    public void pendingRequestAcceptedAddsTheRequesterToTheTeam() {
        // With autoAccept "false" the join stays pending: the response says so, and the team has
        // no players until the request is accepted.
        JsonObject o = h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "false", "memberOnly", "true");
        String teamId = o.get("teamId").getAsString();
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        assertEquals(false, h.post("/team/join", bob, "code", o.get("teamCode").getAsString(), "type", "1",
            "check", "true").get("autoAccept").getAsBoolean());
        assertEquals(0, team(teamId).getAsJsonArray("players").size());

        HomeActivity home = home();
        // The tab at index 2 opens the list of pending join requests.
        Host.tap(((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).view);
        Activity a = h.next(); // the Inbox opens the join requests waiting
        assertTrue(String.valueOf(a), a instanceof PendingTeamJoinRequestActivity);
        RecyclerView rows = a.findViewById(R.id.RecyclerView_player_list);
        assertTrue(h.await(() -> rows.getChildCount() > 0));
        h.settle(a);
        String seen = String.join("|", Host.texts(a));
        assertTrue(seen, seen.contains("Bob"));
        Host.tap(rowWith(rows, "Bob").findViewById(R.id.TextView_accept_request));
        assertTrue(h.await(() -> team(teamId).getAsJsonArray("players").size() == 1));
        assertEquals("Bob", team(teamId).getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
        // Accepting adds the requester as a player and empties the coach's request list.
        assertEquals(0, get("/team/join/list", me).getAsJsonArray("requests").size());
    }

    // ---- 25, 38: my teams list; open the team's info page ----

    @Test
    public void myTeamsRowOptionsOpenTheTeamInfoPage() {
        // The info page is a path on the server that h runs.
        String page = h.url + "/help/otters";
        h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3", "url", page);
        HomeActivity home = home();
        View row = teamRow(home, "Otters");
        Host.tap(row.findViewById(R.id.ImageView_list_overflow));
        choose(home, R.string.view_team_info_url);
        Intent web = shadowOf(h.app).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The app appends "?utm_source=instaTeam" to the team's saved URL before handing it to the
        // web view screen.
        assertEquals(page + "?utm_source=instaTeam", web.getStringExtra("CustomWebviewFragment#web_url"));
    }
}
