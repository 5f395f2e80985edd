package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.app.AlertDialog;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.CreateTeamActivity;
import com.brirorix.instateam.ui.phone.InitialActionActivity;
import com.brirorix.instateam.ui.phone.TeamCreateSuccessActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.ui.phone.SearchTeamActivity;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.JoinTeamActivity;
import com.brirorix.instateam.ui.phone.ChildInfoEntryActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import android.view.View;
import android.view.ViewGroup;
import com.brirorix.instateam.ui.phone.OrganizationInfoActivity;
import com.brirorix.instateam.ui.phone.PendingTeamJoinRequestActivity;
import com.brirorix.instateam.ui.phone.EditTeamDetailsActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 26-39 (teams): create, find, view, join, edit and leave a team, as the user does them. */
public class TeamsTest extends TeamsBase {

    // ---- 26, 27: choose "create a team", then create it ----

    @Test
    public void createTeamFromInitialActionOpensSuccessWithTheServersCode() {
        Activity first = h.start(new Intent(h.app, InitialActionActivity.class));
        ((EditText) first.findViewById(R.id.EditText_team_name)).setText("Falcons U12");
        first.findViewById(R.id.Button_create_team).performClick();
        Activity create = h.next();
        assertTrue(create instanceof CreateTeamActivity);
        EditText name = create.findViewById(R.id.EditText_team_name);
        assertEquals("Falcons U12", name.getText().toString());

        Location at = new Location("manual");
        at.setLatitude(40.5);
        at.setLongitude(-73.25);
        PreferenceStore.setManualLocation(at);
        ((EditText) create.findViewById(R.id.AutoCompleteTextView_sports_name)).setText("Soccer");
        ((RadioButton) create.findViewById(R.id.RadioButton_i_am_coach)).setChecked(true);
        ((RadioButton) create.findViewById(R.id.RadioButton_manual_location)).setChecked(true);
        create.findViewById(R.id.CheckBox_13_yr_older).performClick();
        create.findViewById(R.id.Button_create_team).performClick();

        Activity done = h.next();
        assertTrue(String.valueOf(done), done instanceof TeamCreateSuccessActivity);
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
        Activity create = h.start(new Intent(h.app, CreateTeamActivity.class)
            .putExtra("CreateTeamActivity#TEAM_NAME", "Hawks"));
        create.findViewById(R.id.Button_create_team).performClick();
        assertEquals(create.getString(R.string.enter_sports_name), message(dialog()));
        dialog().dismiss();

        ((EditText) create.findViewById(R.id.AutoCompleteTextView_sports_name)).setText("Soccer");
        create.findViewById(R.id.Button_create_team).performClick();
        assertEquals(create.getString(R.string.under_age_to_create_team), message(dialog()));
        dialog().dismiss();

        create.findViewById(R.id.CheckBox_13_yr_older).performClick();
        ((EditText) create.findViewById(R.id.EditText_team_info_url)).setText("not a url");
        create.findViewById(R.id.Button_create_team).performClick();
        assertEquals(create.getString(R.string.please_enter_valid_team_info_url), message(dialog()));
        assertEquals(0, get("/app/team/list", me).getAsJsonArray("teams").size());
    }

    // ---- 28, 40: share the code and add the first player ----

    @Test
    public void createSuccessOpensTheRosterToAddAPlayer() {
        String[] t = makeTeam(me, "Otters");
        PreferenceStore.setAddMembersHintShown(true);
        Activity done = h.start(new Intent(h.app, TeamCreateSuccessActivity.class)
            .putExtra("TeamCreateSuccessActivity#TEAM_NAME", "Otters")
            .putExtra("TeamCreateSuccessActivity#TEAM_CODE", t[1])
            .putExtra("TeamCreateSuccessActivity#SPORTS_NAME", "Soccer")
            .putExtra("TeamCreateSuccessActivity#TEAM_ID", t[0])
            .putExtra("TeamCreateSuccessActivity#TEAM_CATEGORY", "Soccer")
            .putExtra("TeamCreateSuccessActivity#IS_MEMBER_ONLY_TEAM", true));
        assertEquals(t[1], ((TextView) done.findViewById(R.id.TextView_team_code)).getText().toString());
        done.findViewById(R.id.Button_create_team_roaster).performClick();
        AlertDialog choose = (AlertDialog) dialog();
        assertNotNull(choose);
        android.widget.ListView list = choose.getListView();
        int at = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (done.getString(R.string.add_new_member).equals(String.valueOf(list.getItemAtPosition(i)))) at = i;
        }
        assertTrue("no add-player item", at >= 0);
        list.performItemClick(list.getChildAt(at), at, at);
        Activity roster = h.next();
        assertTrue(String.valueOf(roster), roster instanceof TeamRoasterActivity);
    }

    // ---- 29: search for a team ----

    /** Another user's team, found by name: the row opens the team's detail screen. */
    @Test
    public void searchFindsAnotherUsersTeamAndOpensIt() {
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        String[] t = makeTeam(owner, "Falcons Blue");
        makeTeam(owner, "Hawks Red");
        Location at = new Location("manual");
        at.setLatitude(1.5);
        at.setLongitude(2.5);
        PreferenceStore.setManualLocation(at);
        PreferenceStore.setCurrentDownloadMode(2);
        Activity a = h.start(new Intent(h.app, SearchTeamActivity.class)
            .putExtra("SearchTeamActivity#TEAM_NAME", "Falcons"));
        RecyclerView list = a.findViewById(R.id.grid_view_search_team);
        assertTrue(h.await(() -> list.getChildCount() > 0));
        h.settle(a);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.text_view_team_name);
        assertEquals("Falcons Blue", name.getText().toString());
        list.getChildAt(0).findViewById(R.id.root_view_row_search_team).performClick();
        Activity detail = h.next();
        assertTrue(String.valueOf(detail), detail instanceof TeamDetailActivity);
        assertEquals(t[0], detail.getIntent().getStringExtra(TeamDetailActivity.EXTRA_TEAM_ID));
    }

    // ---- 31, 32: view a team, join it ----

    Activity teamDetail(String[] t) {
        Activity a = h.start(new Intent(h.app, TeamDetailActivity.class)
            .putExtra(TeamDetailActivity.EXTRA_TEAM_ID, t[0])
            .putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, t[1])
            .putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, true)
            .putExtra(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED, false));
        h.settle(a);
        return a;
    }

    @Test
    public void teamDetailShowsTheTeamAndJoinsAsCoach() {
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        String[] t = makeTeam(owner, "Falcons Blue");
        Activity a = teamDetail(t);
        String seen = String.join("|", Host.texts(a));
        assertTrue(seen, seen.contains("Falcons Blue"));
        assertTrue(seen, seen.contains(t[1]));
        a.findViewById(R.id.Button_join_team).performClick();
        Activity join = h.next();
        assertTrue(String.valueOf(join), join instanceof JoinTeamActivity);
        ((RadioButton) join.findViewById(R.id.RadioButton_i_am_coach)).setChecked(true);
        join.findViewById(R.id.Button_request_join_team).performClick();
        assertTrue(h.await(() -> dialog() != null));
        assertEquals(join.getString(R.string.team_join_accepted_from_server), message(dialog()));
        JsonArray coaches = team(t[0]).getAsJsonArray("coaches");
        assertEquals(2, coaches.size());
        assertEquals("Carla", coaches.get(1).getAsJsonObject().get("firstName").getAsString());

        // a second request for the same team: the server's refusal is shown
        dialog().dismiss();
        join.findViewById(R.id.Button_request_join_team).performClick();
        assertTrue(h.await(() -> dialog() != null));
        assertEquals("You are already a member of this team.", message(dialog()));
    }

    // ---- 34, 36, 37: edit, deactivate, delete a team ----

    Activity editTeam(String[] t) {
        Activity a = h.start(new Intent(h.app, EditTeamDetailsActivity.class)
            .putExtra("EditTeamDetailsActivity#TEAM_ID", t[0])
            .putExtra("EditTeamDetailsActivity#TEAM_CODE", t[1])
            .putExtra("EditTeamDetailsActivity#TEAM_WITH_PARENTS_FLAG", true));
        EditText name = a.findViewById(R.id.EditText_team_name);
        assertTrue(h.await(() -> name.getText().toString().equals("Otters")));
        h.settle(a);
        return a;
    }

    @Test
    public void editTeamSavesTheNewNameOnTheServer() {
        String[] t = makeTeam(me, "Otters");
        Activity a = editTeam(t);
        ((EditText) a.findViewById(R.id.EditText_team_name)).setText("Otters Gold");
        a.findViewById(R.id.Button_update_team).performClick();
        assertTrue(h.await(() -> dialog() != null));
        assertEquals(a.getString(R.string.team_info_updated), message(dialog()));
        assertEquals("Otters Gold", team(t[0]).get("name").getAsString());
        assertEquals("Soccer", team(t[0]).get("sport").getAsString());

        dialog().dismiss();
        ((EditText) a.findViewById(R.id.EditText_team_name)).setText("  ");
        a.findViewById(R.id.Button_update_team).performClick();
        assertEquals(a.getString(R.string.enter_team_name), message(dialog()));
        assertEquals("Otters Gold", team(t[0]).get("name").getAsString());
    }

    @Test
    public void deactivateTeamAfterYesTakesItOffMyTeams() {
        String[] t = makeTeam(me, "Otters");
        Activity a = editTeam(t);
        a.findViewById(R.id.TextView_deactivate_team).performClick();
        ((AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(a::isFinishing));
        assertEquals(0, get("/app/team/list", me).getAsJsonArray("teams").size());
    }

    @Test
    public void deleteTeamAfterConfirmRemovesIt() {
        String[] t = makeTeam(me, "Otters");
        Activity a = editTeam(t);
        a.findViewById(R.id.TextView_delete_team).performClick();
        assertEquals(a.getString(R.string.team_delete_single_admin_msg), message(dialog()));
        ((AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> get("/team/view/v2", me, "teamId", t[0]).get("team") == null));
        assertEquals(0, get("/app/team/list", me).getAsJsonArray("teams").size());
    }

    // ---- 28, 39: share the new team's code (the SMS app is the host's) ----

    @Test
    public void shareTeamCodeBySmsHandsTheCodeToTheSmsApp() {
        String[] t = makeTeam(me, "Otters");
        Activity done = h.start(new Intent(h.app, TeamCreateSuccessActivity.class)
            .putExtra("TeamCreateSuccessActivity#TEAM_NAME", "Otters")
            .putExtra("TeamCreateSuccessActivity#TEAM_CODE", t[1])
            .putExtra("TeamCreateSuccessActivity#SPORTS_NAME", "Soccer")
            .putExtra("TeamCreateSuccessActivity#TEAM_ID", t[0])
            .putExtra("TeamCreateSuccessActivity#TEAM_CATEGORY", "Soccer"));
        done.findViewById(R.id.Button_share_team_code).performClick();
        android.widget.ListView list = ((AlertDialog) dialog()).getListView();
        int at = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (done.getString(R.string.sms).equals(String.valueOf(list.getItemAtPosition(i)))) at = i;
        }
        assertTrue("no sms item", at >= 0);
        list.performItemClick(null, at, at);
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(t[1]));
    }

    // ---- 33: approve a join request ----

    @Test
    public void pendingRequestAcceptedAddsTheRequesterToTheTeam() {
        JsonObject o = h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "false", "memberOnly", "true");
        String teamId = o.get("teamId").getAsString();
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        assertEquals(false, h.post("/team/join", bob, "code", o.get("teamCode").getAsString(), "type", "1",
            "check", "true").get("autoAccept").getAsBoolean());
        assertEquals(0, team(teamId).getAsJsonArray("players").size());

        Activity a = h.start(new Intent(h.app, PendingTeamJoinRequestActivity.class));
        RecyclerView rows = a.findViewById(R.id.RecyclerView_player_list);
        assertTrue(h.await(() -> rows.getChildCount() > 0));
        h.settle(a);
        String seen = String.join("|", Host.texts(a));
        assertTrue(seen, seen.contains("Bob"));
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.TextView_accept_request).performClick();
        assertTrue(h.await(() -> team(teamId).getAsJsonArray("players").size() == 1));
        assertEquals("Bob", team(teamId).getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
        assertEquals(0, get("/team/join/list", me).getAsJsonArray("requests").size());
    }

    // ---- 35: set the team's organisation info ----

    @Test
    public void organizationInfoFromEditTeamIsSavedForTheTeam() {
        String[] t = makeTeam(me, "Otters");
        Activity edit = editTeam(t);
        edit.findViewById(R.id.EditText_organization_name).performClick();
        Activity org = h.next();
        assertTrue(String.valueOf(org), org instanceof OrganizationInfoActivity);
        h.settle(org);
        ((EditText) org.findViewById(R.id.AutoCompleteTextView_org_name)).setText("Valley FC");
        org.findViewById(R.id.Button_save).performClick();
        assertTrue(message(dialog()), message(dialog()).contains(org.getString(R.string.organization_phone)));
        dialog().dismiss();
        ((EditText) org.findViewById(R.id.EditText_org_phone)).setText("555-0100");
        ((EditText) org.findViewById(R.id.EditText_org_address)).setText("1 Field Rd");
        org.findViewById(R.id.Button_save).performClick();
        assertTrue(h.await(org::isFinishing));
        assertEquals("Valley FC", shadowOf(org).getResultIntent().getStringExtra("OrganizationInfoActivity#ORG_NAME"));
        JsonObject info = get("/team/orginfo", me, "teamId", t[0]);
        assertEquals("Valley FC", info.get("orgName").getAsString());
        assertEquals("555-0100", info.get("orgPhone").getAsString());
        assertEquals("1 Field Rd", info.get("orgAddress").getAsString());
    }

    // ---- 25, 38: my teams list; open the team's info page ----

    static RecyclerView firstList(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = firstList(((ViewGroup) root).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static View rowOf(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View v = root;
            while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v.getParent() instanceof RecyclerView ? v : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View r = rowOf(((ViewGroup) root).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void myTeamsRowOptionsOpenTheTeamInfoPage() {
        String page = h.url + "/help/otters";
        h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3", "url", page);
        h.launch();
        HomeActivity home = (HomeActivity) h.next();
        h.settle(home);
        View list = home.getFragment2(0).getView();
        RecyclerView teams = firstList(list);
        for (int i = 0; i < teams.getAdapter().getItemCount() && rowOf(list, "Otters") == null; i++) {
            teams.scrollToPosition(i); // the user scrolls down the list
            h.await(() -> !teams.isLayoutRequested());
        }
        View row = rowOf(list, "Otters");
        assertNotNull(Host.texts(home).toString(), row);
        row.findViewById(R.id.ImageView_list_overflow).performClick();
        android.widget.ListView items = ((AlertDialog) dialog()).getListView();
        int at = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (home.getString(R.string.view_team_info_url).equals(String.valueOf(items.getItemAtPosition(i)))) at = i;
        }
        assertTrue("no team info item", at >= 0);
        items.performItemClick(null, at, at);
        Intent web = shadowOf(h.app).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page + "?utm_source=instaTeam", web.getStringExtra("CustomWebviewFragment#web_url"));
    }

    // ---- 32, 46: join as a parent, naming the child ----

    @Test
    public void joinAsParentAsksForTheChildAndAddsBoth() {
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        String[] t = makeTeam(owner, "Falcons Blue");
        Activity a = teamDetail(t);
        a.findViewById(R.id.Button_join_team).performClick();
        Activity join = h.next();
        ((RadioButton) join.findViewById(R.id.RadioButton_i_am_parent)).setChecked(true);
        join.findViewById(R.id.Button_request_join_team).performClick();
        Activity child = h.next();
        assertTrue(String.valueOf(child), child instanceof ChildInfoEntryActivity);
        ((EditText) child.findViewById(R.id.EditText_child_first_name)).setText("Kim");
        ((EditText) child.findViewById(R.id.EditText_child_last_name)).setText("Coach");
        child.findViewById(R.id.Button_join_team).performClick();
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("parents").size() == 1));
        JsonObject joined = get("/team/view/v2", owner, "teamId", t[0]).getAsJsonObject("team");
        assertEquals("Carla", joined.getAsJsonArray("parents").get(0).getAsJsonObject().get("firstName").getAsString());
        assertEquals("Kim", joined.getAsJsonArray("players").get(0).getAsJsonObject().get("firstName").getAsString());
    }
}
