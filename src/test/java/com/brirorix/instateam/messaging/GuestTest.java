package com.brirorix.instateam.messaging;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.GuestListActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 66: guests added to an event from its detail (bringing them marks the member going, as the app's question says) and one taken off; the roster counts the one left. The member's list holds only their own guests. */
@Config(qualifiers = "w480dp-h1600dp")
public class GuestTest extends Signed {

    @Test
    public void addingGuestsMarksTheMemberGoingAndOneIsTakenOff() {
        String event = createEvent("Spring practice");
        String[] sam = member("sam@example.com", "Sam", "Player");
        for (String first : new String[] {"Olga", "Otto"}) h.post("/team/schedule/guest/add", sam, "scheduleId", event, "firstName", first, "lastName", "Other"); // another member's two guests
        Activity detail = Nav.event(h, home(), "Spring practice");
        see(h, detail, h.app.getString(R.string.not_set));
        tap(h, detail, R.id.Button_action_add_guest);
        see(h, detail, h.app.getString(R.string.add_guest_going_status_change_confirm_msg));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        Activity guests = h.next();
        assertEquals(GuestListActivity.class, guests.getClass());
        h.settle(guests);
        tap(h, guests, R.id.Button_add_guest);
        see(h, guests, h.app.getString(R.string.enter_first_name));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        for (String first : new String[] {"Gale", "Gus"}) {
            ((EditText) guests.findViewById(R.id.EditText_first_name)).setText(first);
            ((EditText) guests.findViewById(R.id.EditText_last_name)).setText("Guest");
            tap(h, guests, R.id.Button_add_guest);
            assertTrue(h.await(() -> ((EditText) guests.findViewById(R.id.EditText_first_name)).length() == 0)); // taken: the form is cleared
            Nav.row(h, guests, first + " Guest");
        }
        Host.tap(Nav.row(h, guests, "Gus Guest").findViewById(R.id.ImageView_remove));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(() -> !Host.texts(guests).contains("Gus Guest"))); // the list, read again from the server
        Nav.row(h, guests, "Gale Guest");
        assertTrue(Host.texts(guests).toString(), !Host.texts(guests).toString().contains("Other"));
        Host.tapBar(guests, R.id.menu_ok);
        Nav.back(h, guests, detail);
        see(h, detail, h.app.getString(R.string.going));
        see(h, detail, h.app.getString(R.string.guest_count, "1")); // the member's one guest left, on their roster row
    }
}
