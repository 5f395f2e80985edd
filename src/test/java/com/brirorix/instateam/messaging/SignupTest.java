package com.brirorix.instateam.messaging;

import static com.brirorix.instateam.events.Nav.press;
import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CreateSignupItemForTeamFlowActivity;
import com.brirorix.instateam.ui.phone.EditSignupItemForTeamFlowActivity;
import com.brirorix.instateam.ui.phone.RegisterSignupItemsActivity;
import com.brirorix.instateam.ui.phone.SignupItemDetailActivity;
import com.brirorix.instateam.ui.phone.SignupItemListActivity;
import com.brirorix.instateam.ui.phone.SignupItemReminderActivity;
import com.brirorix.instateam.ui.phone.TeamSignupItemListActivity;
import com.google.gson.JsonObject;
import eu.janmuller.android.simplecropimage.CropImage;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 76-81 (signup items), as the user does them from Home; the team's plan is paid, so sign-up items are on. */
@Config(qualifiers = "w480dp-h3000dp")
public class SignupTest extends Signed {
    String scheduleId;

    @Before
    public void makeEvent() {
        scheduleId = createEvent("Home game");
        h.server.setPlanPaid(teamId);
    }

    /** The team's signup items, opened by the team's option on Home's Teams tab; settled once loaded. */
    Activity teamItems() {
        Activity a = teamOption("Hornets", R.string.signup_items);
        assertEquals(TeamSignupItemListActivity.class, a.getClass());
        h.settle(a);
        return a;
    }

    /** Job 79: a member opens the event, is offered no Select box on an item filled to its count, signs up for another (asked first, not going yet) and sees it counted; neither sign-up screen offers a member Add item (76). */
    @Test
    public void memberSignsUpFromTheEvent() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        h.post("/team/join", sam, "teamId", teamId, "type", "1");
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Oranges", "count", "2");
        JsonObject cups = h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Cups", "count", "1");
        h.post("/team/schedule/signup/volunteer", me, "signupItemId", cups.getAsJsonObject("params").get("signupItemId").getAsString()); // the coach fills Cups
        Host.storeLogin(sam, "sam@example.com");
        Activity detail = Nav.event(h, home(), "Home game");
        see(h, detail, h.app.getString(R.string.not_signed_up_for_items));
        tap(h, detail, R.id.RelativeLayout_signup_item_container);
        Activity a = h.next();
        assertEquals(RegisterSignupItemsActivity.class, a.getClass());
        assertEquals(android.view.View.GONE, Nav.row(h, a, "Cups").findViewById(R.id.CheckBox_select_admin_team).getVisibility()); // filled: no Select box
        Host.tap(Nav.row(h, a, "Oranges").findViewById(R.id.CheckBox_select_admin_team));
        assertTrue(Host.texts(a).toString(), !Host.texts(a).contains("Add item") && !Host.texts(a).contains("Refresh")); // a member adds none
        tap(h, a, R.id.Button_save);
        see(h, a, h.app.getString(R.string.continue_sign_up_item));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String items = h.get("/team/schedule/signup/list", sam, "scheduleId", scheduleId).toString();
        assertTrue(items, items.contains("\"volunteer\":true"));
        Nav.back(h, a, detail);
        see(h, detail, h.app.getString(R.string.signed_up_for_items, "1", h.app.getString(R.string.item)));
        Activity list = teamItems(); // job 76: the team's list offers a member no Add item either
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Refresh") && !Host.texts(list).contains("Add item"));
    }

    /** Job 81: a reminder from the team's list needs a message and a group of members; then it is sent and the screen closes. */
    @Test
    public void sendSignupReminder() {
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Water", "count", "1");
        Activity list = teamItems();
        tap(h, list, R.id.ImageView_remainder);
        press(AlertDialog.BUTTON_POSITIVE);
        Activity a = h.next();
        assertEquals(SignupItemReminderActivity.class, a.getClass());
        ((EditText) a.findViewById(R.id.EditText_reminder_message)).setText("");
        tap(h, a, R.id.Button_send_reminder);
        see(h, a, h.app.getString(R.string.enter_reminder_message));
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EditText_reminder_message)).setText("Please sign up for oranges.");
        tap(h, a, R.id.Button_send_reminder);
        see(h, a, h.app.getString(R.string.please_select_signup_or_non_signup_members));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!a.isFinishing());
        tap(h, a, R.id.CheckBox_non_signup_member);
        assertTrue(((CheckBox) a.findViewById(R.id.CheckBox_non_signup_member)).isChecked());
        tap(h, a, R.id.Button_send_reminder);
        assertTrue(h.await(a::isFinishing));
        assertEquals(h.app.getString(R.string.signup_team_reminder_sent), ShadowToast.getTextOfLatestToast());
    }

    /** Job 80: from an event without items, a new one needs a name, then is added for this event only and listed. */
    @Test
    public void addSignupItemForEvent() {
        Activity detail = Nav.event(h, home(), "Home game");
        see(h, detail, h.app.getString(R.string.add_signup_item_here));
        tap(h, detail, R.id.RelativeLayout_signup_item_container);
        Activity d = h.next();
        assertEquals(SignupItemDetailActivity.class, d.getClass());
        Host.tapBar(d, R.id.menu_ok);
        see(h, d, h.app.getString(R.string.enter_signup_item_name));
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) d.findViewById(R.id.EditText_item_name)).setText("Snacks");
        ((EditText) d.findViewById(R.id.EditText_volunteer_count)).setText("2");
        Host.tapBar(d, R.id.menu_ok);
        see(h, d, h.app.getString(R.string.add_item_for_other_events));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(h.await(() -> get("/team/schedule/signup/list", "scheduleId", scheduleId).toString().contains("Snacks")));
        JsonObject item = get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").get(0).getAsJsonObject();
        assertEquals("2", item.get("count").getAsString());
        assertTrue(item.toString(), item.has("signupItemId"));
        assertTrue(h.await(d::isFinishing));
        Activity list = h.next(); // the event's list opens on close
        assertEquals(SignupItemListActivity.class, list.getClass());
        see(h, list, "Snacks (2)");
    }

    /** Job 80: a new item added from one event for other events too is added to each event picked in the list. */
    @Test
    public void addSignupItemForOtherEvents() {
        String second = createEvent("Away game");
        Activity detail = Nav.event(h, home(), "Home game");
        tap(h, detail, R.id.RelativeLayout_signup_item_container);
        Activity d = h.next();
        ((EditText) d.findViewById(R.id.EditText_item_name)).setText("Snacks");
        ((EditText) d.findViewById(R.id.EditText_volunteer_count)).setText("2");
        Host.tapBar(d, R.id.menu_ok);
        see(h, d, h.app.getString(R.string.add_item_for_other_events));
        press(AlertDialog.BUTTON_POSITIVE);
        see(h, d, h.app.getString(R.string.select_events));
        AlertDialog events = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(events.findViewById(R.id.CheckBox_select_all));
        Host.tap(events.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(h.await(d::isFinishing));
        for (String event : new String[] {scheduleId, second}) {
            String items = get("/team/schedule/signup/list", "scheduleId", event).toString();
            assertTrue(items, items.contains("\"name\":\"Snacks\""));
        }
    }

    /** Job 80: a photo picked from the gallery for a new item, once cropped, shows as the item's attachment. */
    @Test
    public void attachPhotoToNewItem() throws Exception {
        shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity detail = Nav.event(h, home(), "Home game");
        tap(h, detail, R.id.RelativeLayout_signup_item_container);
        Activity d = h.next();
        tap(h, d, R.id.Button_attachment_file);
        Nav.choose(h.app.getString(R.string.gallery));
        Intent gallery = shadowOf(h.app).getNextStartedActivity(); // the system's picker
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo("snacks.jpg")));
        assertEquals(CropImage.class, h.next().getClass());
        h.back(); // the crop screen closes with the cropped photo
        see(h, d, h.app.getString(R.string.update_attachment));
        assertTrue(d.findViewById(R.id.FrameLayout_attached_img_container).isShown());
    }

    /** Job 76: the team's signup items are listed over its events; deleting one asks twice and drops it on the server. */
    @Test
    public void manageTeamSignupItems() {
        h.post("/team/schedule/signup/add", me, "scheduleId", scheduleId, "teamId", teamId, "name", "Water", "count", "1");
        Activity a = teamItems();
        see(h, a, "Water");
        tap(h, a, R.id.ImageView_delete_signup_item);
        see(h, a, h.app.getString(R.string.want_to_delete_signup_item));
        press(AlertDialog.BUTTON_POSITIVE);
        see(h, a, h.app.getString(R.string.notify_signup_item_update_to_members));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(h.await(() -> get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").size() == 0));
        h.settle(a);
        assertTrue(!Host.texts(a.getWindow().getDecorView()).contains("Water"));
    }

    /** Job 77: a new item needs an event; picked for all the team's events, it is added to each, and the team's list shows it. */
    @Test
    public void createSignupItemForSeveralEvents() {
        String second = createEvent("Away game");
        Activity list = teamItems();
        Host.tapBar(list, R.id.menu_add_item);
        Activity c = h.next();
        assertEquals(CreateSignupItemForTeamFlowActivity.class, c.getClass());
        ((EditText) c.findViewById(R.id.EditText_item_name)).setText("Snacks");
        ((EditText) c.findViewById(R.id.EditText_volunteer_count)).setText("2");
        Host.tapBar(c, R.id.menu_ok);
        see(h, c, h.app.getString(R.string.please_select_an_event));
        press(AlertDialog.BUTTON_POSITIVE);
        tap(h, c, R.id.Button_add_event);
        see(h, c, h.app.getString(R.string.select_events));
        AlertDialog events = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(events.findViewById(R.id.CheckBox_select_all));
        Host.tap(events.getButton(AlertDialog.BUTTON_POSITIVE));
        h.await(() -> !events.isShowing());
        Host.tapBar(c, R.id.menu_ok);
        assertTrue(h.await(c::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        for (String event : new String[] {scheduleId, second}) {
            String items = get("/team/schedule/signup/list", "scheduleId", event).toString();
            assertTrue(items, items.contains("\"name\":\"Snacks\"") && items.contains("\"count\":\"2\""));
        }
        Nav.back(h, c, list);
        assertTrue(h.await(() -> java.util.Collections.frequency(Host.texts(list.getWindow().getDecorView()), "Snacks") == 2));
        assertTrue(Host.texts(list).toString(), Nav.seen(list, h.app.getString(R.string.network_error)) == null);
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
        tap(h, e, R.id.ImageView_assign_members);
        assertTrue(h.await(() -> ShadowDialog.getLatestDialog() != null && shownRow(ShadowDialog.getLatestDialog(), "Pat Player") != null));
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(shownRow(pick, "Pat Player").findViewById(R.id.root_view_add_existing_member));
        Host.tap(pick.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(h.await(() -> !pick.isShowing() && Host.texts(e.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Pat Player"))));
        Host.tapBar(e, R.id.menu_ok);
        see(h, e, h.app.getString(R.string.notify_signup_item_update_to_members));
        press(AlertDialog.BUTTON_NEGATIVE);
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
        Host.tapBar(e, R.id.menu_delete);
        see(h, e, h.app.getString(R.string.delete_item_remove_from_all_member_profile));
        press(AlertDialog.BUTTON_POSITIVE);
        see(h, e, h.app.getString(R.string.notify_signup_item_update_to_members));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(h.await(e::isFinishing));
        assertEquals(0, get("/team/schedule/signup/list", "scheduleId", scheduleId).getAsJsonArray("signupItems").size());
    }

    /** The item's edit screen, opened by tapping its row in the team's list. */
    Activity openItem() {
        Activity list = teamItems();
        tap(h, list, "Water");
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
