package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaymentReminderActivity;
import com.brirorix.instateam.ui.phone.PaymentReminderListActivity;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 120: a coach schedules a payment reminder for the team, sees it in the team's reminders and deletes it. */
public class PaymentReminderTest extends CoachWithTeam {
    @Test
    public void scheduleListAndDeleteReminder() {
        Intent i = new Intent(host.app, PaymentReminderListActivity.class); // as the team item list opens it
        i.putExtra("PaymentReminderListActivity#TEAM_NAME", "Hawks");
        i.putExtra("PaymentReminderListActivity#TEAM_ID", teamId);
        Activity list = host.start(i);
        Activity add = host.next(); // no reminders yet: the list opens the new reminder screen itself
        assertTrue(String.valueOf(add), add instanceof PaymentReminderActivity);
        host.settle(add);
        add.findViewById(R.id.Button_send_reminder).performClick(); // neither now nor later chosen
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.select_reminder_option))));
        ShadowDialog.getLatestDialog().dismiss();
        ((RadioButton) add.findViewById(R.id.RadioButton_send_on_date_time)).setChecked(true);
        add.findViewById(R.id.Button_send_reminder).performClick(); // later, but no date
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.enter_reminder_date))));
        ShadowDialog.getLatestDialog().dismiss();

        add.findViewById(R.id.TextView_select_date).performClick();
        host.await(() -> true);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        DuesTest.tap(add.getString(android.R.string.ok));
        add.findViewById(R.id.TextView_select_time).performClick();
        host.await(() -> true);
        DuesTest.tap(add.getString(android.R.string.ok)); // 6:00 PM
        ((EditText) add.findViewById(R.id.EditText_reminder_message)).setText("Dues are due on Friday");
        add.findViewById(R.id.Button_send_reminder).performClick();
        assertTrue(host.await(add::isFinishing));
        DuesTest.back(host, add, list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Dues are due on Friday"));

        DuesTest.view(list, "Dues are due on Friday").performClick();
        android.widget.ListView actions = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getChildAt(1), 1, 1); // Delete
        host.await(() -> true);
        DuesTest.tap(list.getString(R.string.yes));
        host.settle(list);
        assertFalse(Host.texts(list).toString(), DuesTest.shows(host, list, "Dues are due on Friday"));
    }
}
