package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import com.brirorix.instateam.ui.phone.ScannerActivity;
import com.brirorix.instateam.ui.phone.TicketDetailActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 133 and 132: at the door a manager types a member's email instead of scanning, sees the tickets and checks them in. */
public class TicketCheckInTest extends CoachWithTeam {
    String eventId;

    @Before
    public void setUp() {
        eventId = DuesTest.postJson(host, "/team/schedule/create", coach, "{\"teamId\":\"" + teamId + "\",\"scheduleName\":\"Spring Gala\",\"date\":\"" + java.time.LocalDate.now() + "\","
            + "\"paid\":true,\"today\":true,\"paymentInfo\":{\"currencySymbol\":\"$\"}}").get("scheduleId").getAsString(); // on today: scanning is open
        DuesTest.postJson(host, "/schedule/" + eventId + "/paid/member", coach,
            "{\"member\":{\"firstName\":\"Pat\",\"lastName\":\"Parker\",\"email\":\"pat@example.com\",\"ticketCount\":2},\"notify\":false}");
    }

    @Test
    public void typeEmailAtTheDoorAndCheckIn() {
        Intent i = new Intent(host.app, PaidEventDetailActivity.class); // as a paid event's row in the schedule opens it
        i.putExtra("PaidEventDetailActivity#EVENT_ID", eventId);
        i.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", "$");
        i.putExtra("PaidEventDetailActivity#TEAM_NAME", "Hawks");
        i.putExtra("PaidEventDetailActivity#PRIVILEGE", 0x7fffffff);
        Activity detail = host.start(i);
        host.settle(detail);
        assertTrue(detail.findViewById(R.id.TextView_option_scan).isShown());
        detail.findViewById(R.id.TextView_option_scan).performClick();
        Activity scanner = host.next();
        assertTrue(String.valueOf(scanner), scanner instanceof ScannerActivity);

        scanner.findViewById(R.id.TextView_enter_code_manually_action).performClick(); // the camera's reader is a stand-in
        host.await(() -> true);
        DuesTest.tap(scanner.getString(R.string.proceed)); // nothing typed
        String need = scanner.getString(R.string.enter_ticket_code_or_member_email_id);
        assertTrue(Host.texts(scanner).toString(), host.await(() -> Host.texts(scanner).contains(need)));
        DuesTest.tap(scanner.getString(R.string.ok));

        scanner.findViewById(R.id.TextView_enter_code_manually_action).performClick();
        host.await(() -> true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_ticket_code_or_email)).setText("pat@example.com");
        DuesTest.tap(scanner.getString(R.string.proceed));
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        host.settle(ticket);
        String code = stored().get("code").getAsString();
        String row = code + " - Pat Parker";
        assertTrue(Host.texts(ticket).toString(), Host.texts(ticket).contains(row));
        assertTrue(Host.texts(ticket).contains(counts(ticket, 2, 0)));

        DuesTest.view(ticket, row).performClick();
        host.await(() -> true);
        PaidEventTest.pick(ticket.getString(R.string.checkin));
        assertTrue(Host.texts(ticket).toString(), host.await(() -> Host.texts(ticket).contains(counts(ticket, 2, 2))));
        assertEquals(2, stored().get("checkedTickets").getAsInt()); // the server holds the check-in
    }

    /** Job 132: a member who bought tickets sees them from the event's page, to view only. */
    @Test
    public void memberViewsOwnTicket() {
        String[] pat = host.account("pat@example.com", "secret12", "Pat", "Parker");
        host.post("/team/join", pat, "code", "T" + teamId, "type", "1", "check", "true");
        Host.storeLogin(pat, "pat@example.com");
        Intent i = new Intent(host.app, PaidEventDetailActivity.class); // as the event's row in the schedule opens it
        i.putExtra("PaidEventDetailActivity#EVENT_ID", eventId);
        i.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", "$");
        i.putExtra("PaidEventDetailActivity#TEAM_NAME", "Hawks");
        i.putExtra("PaidEventDetailActivity#PRIVILEGE", 0);
        Activity detail = host.start(i);
        host.settle(detail);
        assertFalse(detail.findViewById(R.id.TextView_option_scan).isShown());
        detail.findViewById(R.id.TextView_my_ticket_details_label).performClick();
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        host.settle(ticket);
        String row = counts(ticket, 2, 0);
        assertTrue(Host.texts(ticket).toString(), Host.texts(ticket).contains(row));
        assertFalse(((android.view.View) DuesTest.textView(ticket.getWindow().getDecorView(), row).getParent()).hasOnClickListeners()); // no check-in
    }

    String counts(Activity a, int sold, int checked) {
        return a.getString(R.string.ticket_sold) + ": " + sold + ", " + a.getString(R.string.checked_in) + ": " + checked;
    }

    /** Pat's ticket as the server holds it. */
    JsonObject stored() {
        return host.post("/ticket", coach, "scheduleId", eventId, "code", "pat@example.com").getAsJsonArray("tickets").get(0).getAsJsonObject();
    }
}
