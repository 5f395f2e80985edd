package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddPaidMemberActivity;
import com.brirorix.instateam.ui.phone.PaidMembersActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 134: a paid event's registered members: add one at the door, see it listed, delete it. */
public class PaidMembersTest extends CoachWithEvent {
    @Test
    public void addListAndDeleteRegisteredMember() {
        Activity list = option(openEvent(), R.string.registered_members);
        assertTrue(String.valueOf(list), list instanceof PaidMembersActivity);
        Host.tapBar(list, R.id.menu_add);
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof AddPaidMemberActivity);
        ((EditText) add.findViewById(R.id.EditText_first_name)).setText("Pat");
        ((EditText) add.findViewById(R.id.EditText_last_name)).setText("Parker");
        ((EditText) add.findViewById(R.id.EditText_email)).setText("pat@example.com");
        Host.tapBar(add, R.id.menu_save); // no ticket count
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.enter_ticket_count))));
        EventsTab.tap(host, add, add.getString(R.string.ok));
        ((EditText) add.findViewById(R.id.EditText_ticket_count)).setText("2");
        Host.tapBar(add, R.id.menu_save);
        EventsTab.back(host, add, list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Pat Parker"));

        Host.tap(list.findViewById(R.id.ImageView_list_overflow));
        android.widget.ListView actions = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getChildAt(2), 2, 2); // Delete member
        EventsTab.tap(host, list, list.getString(R.string.delete));
        host.settle(list);
        assertFalse(Host.texts(list).toString(), DuesTest.shows(host, list, "Pat Parker"));
    }
}
