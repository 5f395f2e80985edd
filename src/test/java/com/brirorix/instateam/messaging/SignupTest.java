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
        scheduleId = h.post("/team/schedule/create", me, "teamId", teamId, "name", "Home game", "date", "2030-05-01")
            .get("scheduleId").getAsString();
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
}
