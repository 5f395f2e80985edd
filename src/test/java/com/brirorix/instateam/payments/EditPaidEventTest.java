/*
 * Drives a paid event's edit screen, opened from the event's page, through three cases. An empty
 * name blocks saving, while a new name and price reach the server. Leaving the screen mid-load
 * still shows the event on return. A 150 % discount is refused. Each test starts from the event
 * that CoachWithEvent provides, named Spring Gala, and checks either the screen's texts or the
 * server's schedule detail.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditPaidEventActivity;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 129: an event manager edits a paid event from its page: a name is needed; the new name and price are saved. */
public class EditPaidEventTest extends CoachWithEvent {
    @Test
    public void editNameAndPrice() {
        Activity edit = option(openEvent(), R.string.edit_event);
        assertTrue(String.valueOf(edit), edit instanceof EditPaidEventActivity);
        EditText name = edit.findViewById(R.id.TextInputEditText_event_name);
        assertEquals("Spring Gala", name.getText().toString());

        // An empty name makes save show the enter-name message instead of finishing; OK dismisses
        // it so the same form can be filled again.
        name.setText("");
        Host.tap(edit.findViewById(R.id.TextView_save_action));
        assertTrue(Host.texts(edit).toString(), host.await(() -> Host.texts(edit).contains(edit.getString(R.string.enter_event_name))));
        EventsTab.tap(host, edit, edit.getString(R.string.ok));

        name.setText("Summer Gala");
        ((EditText) edit.findViewById(R.id.EditText_ticket_normal_price)).setText("20");
        Host.tap(edit.findViewById(R.id.TextView_save_action));
        EventsTab.pick(edit.getResources().getStringArray(R.array.save_schedule)[1]); // save without notifying
        // Finishing the activity is the sign that the save went through, so the server is read
        // only after it.
        assertTrue(Host.texts(edit).toString(), host.await(edit::isFinishing));
        // The saved event is read back from the server as the coach, not from the form.
        JsonObject saved = host.get("/team/schedule/detail", coach, "scheduleId", eventId).getAsJsonObject("schedule");
        assertEquals("Summer Gala", saved.get("scheduleName").getAsString());
        // The price typed as "20" comes back as a number, compared within 0.001.
        assertEquals(20.0, saved.getAsJsonObject("paymentInfo").get("ticketPrice").getAsDouble(), 0.001);
    }

    /** The user leaves the edit screen while its details load (the stand-in answers only then): back, the form shows the event. */
    @Test
    public void detailsShownWhenBackAfterLeavingDuringLoad() {
        Activity detail = openEvent();
        Host.tap(detail.findViewById(R.id.TextView_options));
        EventsTab.pick(detail.getString(R.string.edit_event));
        Activity edit;
        ActivityController<? extends Activity> screen;
        // Pause and stop run while the server's lock is held, so the screen is already stopped
        // before its details load.
        synchronized (host.server) {
            edit = host.next();
            // The newest controller belongs to the edit screen just started, so it is the one
            // paused and later restarted.
            screen = host.screens.get(host.screens.size() - 1);
            screen.pause().stop();
        }
        // Settling after the lock is released lets the details answer arrive while the screen is
        // stopped.
        host.settle(edit);
        screen.restart().resume();
        EditText name = edit.findViewById(R.id.TextInputEditText_event_name);
        // Both the name and the payment account label must show, so the test proves the loaded
        // details reached the form after the restart.
        assertTrue(Host.texts(edit).toString(), host.await(() -> "Spring Gala".equals(name.getText().toString())
            && edit.findViewById(R.id.TextView_payment_account_label).isShown()));
    }

    /** A discount above the full price (150 %) is refused like one of 100 %. */
    @Test
    public void discountAboveHundredPercentIsRefused() {
        Activity edit = option(openEvent(), R.string.edit_event);
        ((EditText) edit.findViewById(R.id.EditText_discount_percentage)).setText("150");
        ((EditText) edit.findViewById(R.id.EditText_discount_for_tickets)).setText("2");
        // Saving with the 150 % discount must bring up the discount-percentage message.
        Host.tap(edit.findViewById(R.id.TextView_save_action));
        assertTrue(Host.texts(edit).toString(),
            host.await(() -> Host.texts(edit).contains(edit.getString(R.string.enter_valid_ticket_discount_percentage))));
    }
}
