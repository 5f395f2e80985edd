package com.brirorix.instateam.messaging;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.TeamMsgDetailActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 87: a team message scheduled for later (the paid plan's feature) waits for its time. */
@Config(qualifiers = "w480dp-h3000dp") // the message screen doesn't scroll: a tall phone shows its whole form
public class ScheduledMessageTest extends Signed {

    /** Scheduled three days ahead, it is listed as scheduled for its sender and is not yet in a member's inbox. */
    @Test
    public void scheduledTeamMessageWaitsForItsTime() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        h.server.setPlanPaid(teamId);
        h.post("/message/post", me, "teamId", teamId, "heading", "Kit list", "message", "Bring water bottles");
        Activity a = teamOption("Hornets", R.string.new_team_msg);
        ((EditText) a.findViewById(R.id.EditText_msg_title)).setText("Tournament");
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("The bus leaves at 7.");
        tap(h, a, R.id.CheckBox_include_members);
        tap(h, a, R.id.scheduleMsgTimeRadioButton);
        Host.tapBar(a, R.id.menu_send_message); // no time picked yet
        see(h, a, h.app.getString(R.string.enter_time));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        tap(h, a, R.id.RelativeLayout_date_container);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        tap(h, a, R.id.RelativeLayout_time_container);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        Host.tapBar(a, R.id.menu_send_message);
        assertEquals(SendMultipleMessageActivity.class, h.next().getClass());
        assertTrue(h.await(() -> get("/message/inbox").toString().contains("The bus leaves at 7.")));

        Activity detail = inbox(R.string.inbox_tab_team_messages, "Tournament");
        assertEquals(TeamMsgDetailActivity.class, detail.getClass());
        tap(h, detail, R.id.RelativeLayout_top_button_scheduled_msg);
        see(h, detail, "Scheduled for " + new SimpleDateFormat("MMM d", Locale.getDefault()).format(day.getTime()) + " at 10:30 AM");

        Host.storeLogin(sam, sam[3]); // not yet in Sam's inbox
        HomeActivity home = home();
        Nav.tab(h, home, 2);
        tap(h, home, h.app.getString(R.string.inbox_tab_team_messages));
        see(h, home, "Kit list");
        assertTrue(Host.texts(home).toString(), Nav.seen(home, "Tournament") == null);
    }

    /** A time just after midnight, when the picker is opened again and confirmed, stays just after midnight. */
    @Test
    public void timePickedAgainStaysAfterMidnight() {
        h.server.setPlanPaid(teamId);
        Activity a = teamOption("Hornets", R.string.new_team_msg);
        tap(h, a, R.id.scheduleMsgTimeRadioButton);
        tap(h, a, R.id.RelativeLayout_time_container);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(0, 30);
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        see(h, a, "12:30 AM");
        tap(h, a, R.id.RelativeLayout_time_container); // the picker opens on the time shown
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        see(h, a, "12:30 AM");
    }
}
