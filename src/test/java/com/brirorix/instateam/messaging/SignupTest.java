package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.RegisterSignupItemsActivity;
import com.brirorix.instateam.ui.phone.SignupItemDetailActivity;
import com.brirorix.instateam.ui.phone.SignupItemListActivity;
import com.brirorix.instateam.ui.phone.TeamSignupItemListActivity;
import com.brirorix.instateam.ui.phone.CreateSignupItemForTeamFlowActivity;
import com.brirorix.instateam.ui.phone.EditSignupItemForTeamFlowActivity;
import android.app.AlertDialog;
import com.google.gson.JsonObject;
import org.robolectric.shadows.ShadowDialog;
import com.brirorix.instateam.ui.phone.SignupItemReminderActivity;
import android.widget.EditText;
import org.robolectric.shadows.ShadowToast;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Jobs 76-85 (signup items, carpool and transport), as the user does them. */
public class SignupTest extends Signed {
    String scheduleId;

    @Before
    public void makeEvent() {
        scheduleId = createEvent("Home game");
    }

    /** Job 79: the event's signup items are listed; ticking one and saving volunteers for it. */
    @Test
    public void volunteerForSignupItem() {
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "signupItemId", "s1",
            "name", "Oranges", "count", "2");
        Activity a = h.start(new Intent(h.app, RegisterSignupItemsActivity.class)
            .putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId)
            .putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId)
            .putExtra("RegisterSignupItemsActivity#PRIVILEGE", 0x7fffffff));
        h.settle(a);
        List<String> seen = Host.texts(a.getWindow().getDecorView());
        assertTrue(seen.toString(), seen.contains("Oranges"));
        RecyclerView list = a.findViewById(R.id.recycler_view_sign_up_list);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.CheckBox_select_admin_team)).performClick();
        a.findViewById(R.id.Button_save).performClick();
        assertTrue(h.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String items = get("/team/schedule/signup/list", "scheduleId", scheduleId).toString();
        assertTrue(items, items.contains("\"volunteer\":true"));
    }

    /** Job 81: a reminder needs a message and a group of members; then it is sent and the screen closes. */
    @Test
    public void sendSignupReminder() {
        Activity a = h.start(new Intent(h.app, SignupItemReminderActivity.class)
            .putExtra("SignupItemReminderActivity#SCHEDULE_ID", scheduleId)
            .putExtra("SignupItemReminderActivity#DEFAULT_MESSAGE", ""));
        a.findViewById(R.id.Button_send_reminder).performClick();
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.enter_reminder_message))));
        ((EditText) a.findViewById(R.id.EditText_reminder_message)).setText("Please sign up for oranges.");
        a.findViewById(R.id.Button_send_reminder).performClick();
        assertTrue(Host.texts(a).toString(),
            h.await(() -> Host.texts(a).contains(h.app.getString(R.string.please_select_signup_or_non_signup_members))));
        assertTrue(!a.isFinishing());
        ((CheckBox) a.findViewById(R.id.CheckBox_non_signup_member)).setChecked(true);
        a.findViewById(R.id.Button_send_reminder).performClick();
        assertTrue(h.await(a::isFinishing));
        assertEquals(h.app.getString(R.string.signup_team_reminder_sent), ShadowToast.getTextOfLatestToast());
    }

    /** Job 80: from an event's signup list a new item needs a name, then is added for this event only and listed. */
    @Test
    public void addSignupItemForEvent() {
        Activity list = h.start(new Intent(h.app, SignupItemListActivity.class)
            .putExtra(SignupItemListActivity.SCHEDULE_ID, scheduleId)
            .putExtra(SignupItemListActivity.TEAM_ID, teamId)
            .putExtra(SignupItemListActivity.ADD_SIGNUP_ITEM, true)
            .putExtra(SignupItemListActivity.INT_EXTRA_PRIVILEGE, 0x7fffffff));
        Activity d = h.next();
        assertEquals(SignupItemDetailActivity.class, d.getClass());
        shadowOf(d).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(() -> Host.texts(d).contains(h.app.getString(R.string.enter_signup_item_name))));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) d.findViewById(R.id.EditText_item_name)).setText("Snacks");
        ((EditText) d.findViewById(R.id.EditText_volunteer_count)).setText("2");
        shadowOf(d).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(() -> Host.texts(d).contains(h.app.getString(R.string.add_item_for_other_events))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(h.await(() -> get("/team/schedule/signup/list", "scheduleId", scheduleId).toString().contains("Snacks")));
        JsonObject item = get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").get(0).getAsJsonObject();
        assertEquals("2", item.get("count").getAsString());
        assertTrue(item.toString(), item.has("signupItemId"));
        assertTrue(h.await(d::isFinishing));
        h.screens.stream().filter(c -> c.get() == list).findFirst().get().restart().resume();
        h.settle(list);
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Snacks (2)"));
    }

    /** Job 76: the team's signup items are listed over its events; deleting one asks twice and drops it on the server. */
    @Test
    public void manageTeamSignupItems() {
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Water", "count", "1");
        Activity a = h.start(new Intent(h.app, TeamSignupItemListActivity.class)
            .putExtra("TeamSignupItemListActivity#TEAM_ID", teamId)
            .putExtra("TeamSignupItemListActivity#INT_EXTRA_PRIVILEGE", 0x7fffffff));
        h.settle(a);
        List<String> shown = Host.texts(a.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Water"));
        a.findViewById(R.id.ImageView_delete_signup_item).performClick();
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.want_to_delete_signup_item))));
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.notify_signup_item_update_to_members))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(h.await(() -> get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").size() == 0));
        h.settle(a);
        assertTrue(!Host.texts(a.getWindow().getDecorView()).contains("Water"));
    }

    /** The team's signup items, as the team screen opens them for a manager; settled once loaded. */
    Activity teamItems() {
        Activity a = h.start(new Intent(h.app, TeamSignupItemListActivity.class)
            .putExtra("TeamSignupItemListActivity#TEAM_ID", teamId)
            .putExtra("TeamSignupItemListActivity#INT_EXTRA_PRIVILEGE", 0x7fffffff));
        h.settle(a);
        return a;
    }

    /** Job 77: a new item needs an event; picked for all the team's events, it is added to each. */
    @Test
    public void createSignupItemForSeveralEvents() {
        String second = createEvent("Away game");
        Activity list = teamItems();
        shadowOf(list).clickMenuItem(R.id.menu_add_item);
        Activity c = h.next();
        assertEquals(CreateSignupItemForTeamFlowActivity.class, c.getClass());
        ((EditText) c.findViewById(R.id.EditText_item_name)).setText("Snacks");
        ((EditText) c.findViewById(R.id.EditText_volunteer_count)).setText("2");
        shadowOf(c).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(() -> Host.texts(c).contains(h.app.getString(R.string.please_select_an_event))));
        ShadowDialog.getLatestDialog().dismiss();
        c.findViewById(R.id.Button_add_event).performClick();
        assertTrue(h.await(() -> Host.texts(c).contains(h.app.getString(R.string.select_events))));
        AlertDialog events = (AlertDialog) ShadowDialog.getLatestDialog();
        events.findViewById(R.id.CheckBox_select_all).performClick();
        events.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.await(() -> !events.isShowing());
        shadowOf(c).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(c::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        for (String event : new String[] {scheduleId, second}) {
            String items = get("/team/schedule/signup/list", "scheduleId", event).toString();
            assertTrue(items, items.contains("\"name\":\"Snacks\"") && items.contains("\"count\":\"2\""));
        }
    }

    /** Job 78: a manager opens an item from the team's list, renames it, gives it a volunteer and saves it. */
    @Test
    public void editSignupItemAndItsVolunteers() {
        h.post("/team/player/add", me, "teamId", teamId, "firstName", "Pat", "lastName", "Player");
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Water", "count", "1");
        Activity e = openItem();
        assertEquals("Water", ((EditText) e.findViewById(R.id.EditText_item_name)).getText().toString());
        ((EditText) e.findViewById(R.id.EditText_item_name)).setText("Cold water");
        ((EditText) e.findViewById(R.id.EditText_volunteer_count)).setText("3");
        e.findViewById(R.id.ImageView_assign_members).performClick();
        assertTrue(h.await(() -> ShadowDialog.getLatestDialog() != null && shownRow(ShadowDialog.getLatestDialog(), "Pat Player") != null));
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        shownRow(pick, "Pat Player").findViewById(R.id.root_view_add_existing_member).performClick();
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> !pick.isShowing() && Host.texts(e.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Pat Player"))));
        shadowOf(e).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(() -> Host.texts(e).contains(h.app.getString(R.string.notify_signup_item_update_to_members))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(h.await(e::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        JsonObject item = get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").get(0).getAsJsonObject();
        assertEquals("Cold water", item.get("name").getAsString());
        assertEquals("3", item.get("count").getAsString());
        String pat = get("/team/view/v2", "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(pat, item.get("memberIds").getAsString()); // the volunteer given
    }

    /** Job 78: deleting from the item's own screen asks twice and drops it from the event. */
    @Test
    public void deleteSignupItemFromItsScreen() {
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Water", "count", "1");
        Activity e = openItem();
        shadowOf(e).clickMenuItem(R.id.menu_delete);
        assertTrue(h.await(() -> Host.texts(e).contains(h.app.getString(R.string.delete_item_remove_from_all_member_profile))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> Host.texts(e).contains(h.app.getString(R.string.notify_signup_item_update_to_members))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(h.await(e::isFinishing));
        assertEquals(0, get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").size());
    }

    /** The item's edit screen, opened by tapping its row in the team's list. */
    Activity openItem() {
        Activity list = teamItems();
        list.findViewById(R.id.row_register_signup_item).performClick();
        Activity e = h.next();
        assertEquals(EditSignupItemForTeamFlowActivity.class, e.getClass());
        return e;
    }

    /** The row of the dialog's list showing name; the list is scrolled on towards it while it is not shown. */
    static android.view.View shownRow(android.app.Dialog d, String name) {
        android.view.View row = CarpoolTest.row(d.getWindow().getDecorView(), name);
        if (row == null) ((RecyclerView) d.findViewById(R.id.RecyclerView_email_contact_list)).scrollBy(0, 300);
        return row;
    }
}
