/*
 * Adds a manager to a paid event and checks the result both against bad input and in the list
 * afterwards. The base class supplies the event and its coach. openEvent and option lead to the
 * managers list, whose add item opens the entry form. An email with no domain must be refused with
 * the invalid email message before a full address is accepted. After the success message the test
 * answers no and goes back to find the address in the list.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.ManagerListActivity;
import org.junit.Test;

/** Job 136: a paid event's managers: an admin adds one; the list shows it. */
public class ManagerTest extends CoachWithEvent {
    @Test
    public void addManagerThenListIt() {
        Activity list = option(openEvent(), R.string.managers);
        assertTrue(String.valueOf(list), list instanceof ManagerListActivity);
        Host.tapBar(list, R.id.menu_add);
        Activity add = host.next();
        ((EditText) add.findViewById(R.id.TextInputEditText_first_name)).setText("Mia");
        ((EditText) add.findViewById(R.id.TextInputEditText_last_name)).setText("Manager");
        ((EditText) add.findViewById(R.id.TextInputEditText_email_id)).setText("mia@");
        // "mia@" has nothing after the at sign, so the form shows the invalid email message and
        // stays open.
        Host.tap(add.findViewById(R.id.TextView_add_action)); // a bad email stops here
        host.settle(add);
        assertTrue(Host.texts(add).toString(), Host.texts(add).contains(add.getString(R.string.invalid_email_id)));

        ((EditText) add.findViewById(R.id.TextInputEditText_email_id)).setText("mia@example.com");
        Host.tap(add.findViewById(R.id.TextView_add_action));
        String done = add.getString(R.string.manager_added_successfully);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(done)));
        // After the success message the test answers no, then goes back to the manager list, which
        // must now show the new address.
        EventsTab.tap(host, add, add.getString(R.string.no));
        EventsTab.back(host, add, list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "mia@example.com"));
    }
}
