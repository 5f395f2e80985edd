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
}
