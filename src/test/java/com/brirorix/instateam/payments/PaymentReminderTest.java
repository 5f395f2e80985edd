/*
 * Walks the coach's reminder screens, starting from the team's dues and payment items. While the
 * list is empty it opens the new-reminder form by itself. The form's prompts for a missing option
 * and a missing date are checked. One reminder is then scheduled two days ahead at the time
 * picker's default, and another is sent now. Reopening the list shows both with their dates in the
 * US locale, and the scheduled one is deleted.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaymentReminderActivity;
import com.brirorix.instateam.ui.phone.PaymentReminderListActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 120: a coach schedules a payment reminder for the team and sends another now, sees both in the team's reminders with their dates and deletes one. */
public class PaymentReminderTest extends FromHome {
    @Test
    public void scheduleListAndDeleteReminder() {
        host.server.setPlanPaid(teamId);
        // Created before home() so the team screen opens with the item already there.
        teamItem("Season dues", 40);
        home();
        Activity items = teamOption(R.string.dues_and_payment_items);
        Host.tap(items.findViewById(R.id.Button_send_reminder)); // the team has payment items
        Activity list = host.next();
        assertTrue(String.valueOf(list), list instanceof PaymentReminderListActivity);
        // A second host.next() takes the form that the empty list started on its own.
        Activity add = host.next(); // no reminders yet: the list opens the new reminder screen itself
        assertTrue(String.valueOf(add), add instanceof PaymentReminderActivity);
        host.settle(add);
        Host.tap(add.findViewById(R.id.Button_send_reminder)); // neither now nor later chosen
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.select_reminder_option))));
        DuesTest.tap(add.getString(R.string.ok));
        Host.tap(add.findViewById(R.id.RadioButton_send_on_date_time));
        Host.tap(add.findViewById(R.id.Button_send_reminder)); // later, but no date
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.enter_reminder_date))));
        DuesTest.tap(add.getString(R.string.ok));

        Host.tap(add.findViewById(R.id.TextView_select_date));
        // The result is ignored and the condition holds at once; the date dialog is then fetched
        // as the latest one.
        host.await(() -> true);
        Calendar c = Calendar.getInstance();
        // Two days ahead keeps the date in the future at any time of day, and the same Calendar
        // builds the expected text later.
        c.add(Calendar.DAY_OF_MONTH, 2);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        DuesTest.tap(add.getString(android.R.string.ok));
        Host.tap(add.findViewById(R.id.TextView_select_time));
        host.await(() -> true);
        DuesTest.tap(add.getString(android.R.string.ok)); // 6:00 PM
        ((EditText) add.findViewById(R.id.EditText_reminder_message)).setText("Dues are due on Friday");
        Host.tap(add.findViewById(R.id.Button_send_reminder));
        assertTrue(host.await(add::isFinishing));
        DuesTest.back(host, add, list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Dues are due on Friday"));

        // The list's add action opens a second form for a reminder sent now.
        Host.tapBar(list, R.id.menu_add_item); // a second one, sent now
        Activity now = host.next();
        host.settle(now);
        Host.tap(now.findViewById(R.id.RadioButton_send_now));
        ((EditText) now.findViewById(R.id.EditText_reminder_message)).setText("Last call for dues");
        Host.tap(now.findViewById(R.id.Button_send_reminder));
        assertTrue(host.await(now::isFinishing));
        DuesTest.back(host, now, list); // sent: the list closes
        assertTrue(list.isFinishing());
        // After the list closes, going back lands on the items screen, and its button reopens the
        // reminders.
        DuesTest.back(host, list, items);
        Host.tap(items.findViewById(R.id.Button_send_reminder)); // the team's reminders, opened again
        list = host.next();
        host.settle(list);
        String shown = String.join("|", Host.texts(list));
        // The pattern gives the abbreviated month, a two-digit day, the year and the full weekday,
        // in the US locale used for the expected text.
        SimpleDateFormat day = new SimpleDateFormat("MMM dd, yyyy, EEEE", Locale.US);
        // The reminder sent now must carry today's date, with no time in the expected text.
        assertTrue(shown, shown.contains("Last call for dues") && shown.contains(list.getString(R.string.scheduled_x, day.format(new Date()))));
        // The scheduled one must carry the date two days ahead plus the picker's 6:00 PM.
        assertTrue(shown, shown.contains(list.getString(R.string.scheduled_x, day.format(c.getTime()) + ", 6:00 PM")));

        Host.tap(row(list, "Dues are due on Friday"));
        // The row tap offers a choice, and delete is picked from it by its string.
        pick(list.getString(R.string.delete));
        host.await(() -> true);
        DuesTest.tap(list.getString(R.string.yes));
        host.settle(list);
        // After the confirmation and a settle, the deleted reminder's message is gone from the
        // list.
        assertFalse(Host.texts(list).toString(), DuesTest.shows(host, list, "Dues are due on Friday"));
    }
}
