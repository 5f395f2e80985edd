package com.brirorix.instateam.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.EditPaidEventActivity;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 129-130: a paid event created from the Events tab and opened on its own page (a tall screen shows whole forms). */
@Config(qualifiers = "w480dp-h3000dp")
public class PaidEventsTest extends Coach {
    @Before
    public void setUp() {
        host.post("/team/create", coach, "name", "Owls", "userType", "3", "sport", "Soccer");
        host.post("/paypal/connect", coach, "paypalId", "pay@example.com", "paypalFirstName", "Cora", "paypalLastName", "Coach");
        host.post("/venue/create", coach, "teamId", teamId, "name", "Town Hall", "lat", "40.1", "lon", "-75.2"); // as the app makes a venue: a point on the map
    }

    /** The add button offers a paid event; the form needs a name; the saved public event opens on its own page. */
    @Test
    public void createPaidEventThenOpenIt() {
        HomeActivity home = EventsTab.open(host);
        Activity edit = fillForm(home);
        Host.tap(edit.findViewById(R.id.TextView_save_action)); // no name yet
        assertTrue(Host.texts(edit).toString(), host.await(() -> Host.texts(edit).contains(edit.getString(R.string.enter_event_name))));
        EventsTab.tap(host, edit, edit.getString(R.string.ok));

        ((EditText) edit.findViewById(R.id.TextInputEditText_event_name)).setText("Spring Gala");
        Host.tap(edit.findViewById(R.id.CheckBox_public_event));
        Host.tap(edit.findViewById(R.id.TextView_save_action));
        EventsTab.pick(edit.getResources().getStringArray(R.array.save_schedule)[1]); // without notifying
        EventsTab.back(host, edit, home);
        Activity detail = EventsTab.openEvent(host, home, "Spring Gala");
        assertTrue(String.valueOf(detail), detail instanceof PaidEventDetailActivity);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).containsAll(java.util.List.of("Spring Gala", "Town Hall", "$15.00",
            detail.getString(R.string.view_event_location), detail.getString(R.string.share_event)))); // the venue's map link; public: its buy link to share
    }

    /** The user leaves the form while its create call runs (the stand-in answers only then): back, the made event is told and the form closes. */
    @Test
    public void createAnsweredWhileAwayClosesTheForm() {
        Activity edit = fillForm(EventsTab.open(host));
        ((EditText) edit.findViewById(R.id.TextInputEditText_event_name)).setText("Spring Gala");
        Host.tap(edit.findViewById(R.id.TextView_save_action));
        ActivityController<? extends Activity> screen = host.screens.get(host.screens.size() - 1);
        synchronized (host.server) {
            EventsTab.pick(edit.getResources().getStringArray(R.array.save_schedule)[1]);
            screen.pause().stop();
        }
        host.settle(edit);
        screen.restart().resume();
        assertTrue(Host.texts(edit).toString(), host.await(edit::isFinishing));
        assertEquals(edit.getString(R.string.event_created_successfully), ShadowToast.getTextOfLatestToast());
    }

    /** From the add button on the Events tab: the paid event form for Hawks, filled but for its name. */
    private Activity fillForm(HomeActivity home) {
        Host.tap(home.findViewById(R.id.fab_add));
        EventsTab.pick(home.getString(R.string.create_paid_event));
        EventsTab.pick("Hawks");
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof EditPaidEventActivity);
        host.settle(edit);

        Host.tap(edit.findViewById(R.id.TextView_add_payment_account));
        Activity accounts = host.next();
        host.settle(accounts);
        Host.tap(EventsTab.row(accounts, "pay@example.com"));
        EventsTab.back(host, accounts, edit);

        Host.tap(edit.findViewById(R.id.TextInputEditText_venue));
        Activity venues = host.next();
        ((EditText) venues.findViewById(R.id.EditText_venue_search)).setText("Town");
        assertTrue(Host.texts(venues).toString(), host.await(() -> EventsTab.row(venues, "Town Hall") != null));
        Host.tap(EventsTab.row(venues, "Town Hall"));
        EventsTab.back(host, venues, edit);

        Host.tap(edit.findViewById(R.id.TextView_event_date));
        host.settle(edit);
        EventsTab.tap(host, edit, "20"); // picking the day closes the calendar
        Host.tap(edit.findViewById(R.id.TextView_start_time));
        host.settle(edit);
        EventsTab.tap(host, edit, edit.getString(R.string.ok));
        ((EditText) edit.findViewById(R.id.EditText_max_ticket_allowed_per_event)).setText("100");
        ((EditText) edit.findViewById(R.id.EditText_ticket_normal_price)).setText("15");
        return edit;
    }

    /** A member who manages no team is told so when asking for a paid event. */
    @Test
    public void memberManagingNoTeamCannotCreatePaidEvent() {
        String[] pat = host.account("pat@example.com", "pw123456", "Pat", "Parker");
        host.post("/team/join", pat, "code", "T" + teamId, "type", "1", "check", "true");
        Host.storeLogin(pat, "pat@example.com");
        HomeActivity home = EventsTab.open(host);
        Host.tap(home.findViewById(R.id.fab_add));
        EventsTab.pick(home.getString(R.string.create_paid_event));
        assertTrue(Host.texts(home).toString(), host.await(() -> Host.texts(home).contains(home.getString(R.string.no_team_to_create_event))));
    }
}
