/*
 * Exercises ticket lookup and check-in for the event that CoachWithEvent provides, after setUp has
 * the coach record a paid member with two tickets through the schedule's paid-member endpoint. The
 * manager test first confirms the message for empty input in the scanner's manual-entry dialog,
 * then types the member's email, checks the tickets in from the ticket detail screen and confirms
 * the server's checkedTickets count. The member test signs in with that same email, so the tickets
 * the coach recorded show on the member's own view, where the row has no click listener. counts
 * builds the summary line both tests compare against, and stored reads the server's ticket by
 * email.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.ScannerActivity;
import com.brirorix.instateam.ui.phone.TicketDetailActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 133 and 132: at the door a manager types a member's email instead of scanning, sees the tickets and checks them in. */
public class TicketCheckInTest extends CoachWithEvent {
    @Before
    public void setUp() {
        // ticketCount 2 here is the sold figure that both tests assert through counts(…, 2, …).
        DuesTest.postJson(host, "/schedule/" + eventId + "/paid/member", coach,
            "{\"member\":{\"firstName\":\"Pat\",\"lastName\":\"Parker\",\"email\":\"pat@example.com\",\"ticketCount\":2},\"notify\":false}");
    }

    @Test
    public void typeEmailAtTheDoorAndCheckIn() {
        Activity detail = openEvent(); // on today: scanning is open
        assertTrue(detail.findViewById(R.id.TextView_option_scan).isShown());
        Host.tap(detail.findViewById(R.id.TextView_option_scan));
        Activity scanner = host.next();
        assertTrue(String.valueOf(scanner), scanner instanceof ScannerActivity);

        Host.tap(scanner.findViewById(R.id.TextView_enter_code_manually_action)); // the camera's reader is a stand-in
        EventsTab.tap(host, scanner, scanner.getString(R.string.proceed)); // nothing typed
        String need = scanner.getString(R.string.enter_ticket_code_or_member_email_id);
        assertTrue(Host.texts(scanner).toString(), host.await(() -> Host.texts(scanner).contains(need)));
        EventsTab.tap(host, scanner, scanner.getString(R.string.ok));

        Host.tap(scanner.findViewById(R.id.TextView_enter_code_manually_action));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_ticket_code_or_email)).setText("pat@example.com");
        EventsTab.tap(host, scanner, scanner.getString(R.string.proceed));
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        host.settle(ticket);
        // The server generates the ticket code, so the row text is built from what stored()
        // returns rather than from a fixed string.
        String code = stored().get("code").getAsString();
        String row = code + " - Pat Parker";
        assertTrue(Host.texts(ticket).toString(), Host.texts(ticket).contains(row));
        assertTrue(Host.texts(ticket).contains(counts(ticket, 2, 0)));

        EventsTab.tap(host, ticket, row);
        EventsTab.pick(ticket.getString(R.string.checkin));
        // One check-in from the row covers both tickets, so the summary moves from 2 sold, 0
        // checked to 2 sold, 2 checked.
        assertTrue(Host.texts(ticket).toString(), host.await(() -> Host.texts(ticket).contains(counts(ticket, 2, 2))));
        assertEquals(2, stored().get("checkedTickets").getAsInt()); // the server holds the check-in
    }

    /** Job 132: a member who bought tickets sees them from the event's page, to view only. */
    @Test
    public void memberViewsOwnTicket() {
        String[] pat = host.account("pat@example.com", "secret12", "Pat", "Parker");
        // Pat joins the team by its T-prefixed code before signing in, so the event can be opened
        // under Pat's own login.
        host.post("/team/join", pat, "code", "T" + teamId, "type", "1", "check", "true");
        Host.storeLogin(pat, "pat@example.com");
        Activity detail = openEvent();
        assertFalse(detail.findViewById(R.id.TextView_option_scan).isShown());
        Host.tap(detail.findViewById(R.id.TextView_my_ticket_details_label));
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        host.settle(ticket);
        String row = counts(ticket, 2, 0);
        assertTrue(Host.texts(ticket).toString(), Host.texts(ticket).contains(row));
        assertFalse(((android.view.View) DuesTest.textView(ticket.getWindow().getDecorView(), row).getParent()).hasOnClickListeners()); // no check-in
    }

    String counts(Activity a, int sold, int checked) {
        // For example, counts(a, 2, 0) gives the ticket_sold label, then ": 2, ", then the
        // checked_in label, then ": 0".
        return a.getString(R.string.ticket_sold) + ": " + sold + ", " + a.getString(R.string.checked_in) + ": " + checked;
    }

    /** Pat's ticket as the server holds it. */
    JsonObject stored() {
        // Looking up by the member's email returns that member's tickets; entry 0 is Pat's because
        // setUp added only Pat.
        return host.post("/ticket", coach, "scheduleId", eventId, "code", "pat@example.com").getAsJsonArray("tickets").get(0).getAsJsonObject();
    }
}
