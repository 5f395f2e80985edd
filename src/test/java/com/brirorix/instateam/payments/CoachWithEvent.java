package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import org.junit.Before;
import org.robolectric.annotation.Config;

/**
 * The coach's team has a paid event "Spring Gala" today at the Town Hall, $15 a ticket, paid to the coach's
 * PayPal account; the tests reach it from the start through the Events tab (a tall screen shows whole lists).
 */
@Config(qualifiers = "w480dp-h3000dp")
abstract class CoachWithEvent extends CoachWithTeam {
    String eventId;

    @Before
    public void createEvent() {
        host.post("/paypal/connect", coach, "paypalId", "coach@example.com", "paypalFirstName", "Cora", "paypalLastName", "Coach");
        String payee = host.get("/payment/profile", coach).getAsJsonArray("users").get(0).getAsJsonObject().get("payeeAccountId").getAsString();
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        eventId = DuesTest.postJson(host, "/team/schedule/create", coach, "{\"teamId\":\"" + teamId + "\",\"scheduleName\":\"Spring Gala\","
            + "\"paidEvent\":true,\"date\":\"" + today + "\",\"startTime\":\"1110\",\"venue\":{\"venueId\":\"v1\",\"name\":\"Town Hall\"},"
            + "\"paymentInfo\":{\"ticketCount\":100,\"ticketPerMember\":4,\"ticketPrice\":15.0,"
            + "\"payeeInfo\":{\"payeeAccountId\":\"" + payee + "\",\"paymentGateway\":1,\"displayName\":\"Cora Coach\",\"email\":\"coach@example.com\"}}}")
            .get("scheduleId").getAsString();
    }

    /** From the start (the stored login), the Events tab, a tap on the event's row: its page. */
    Activity openEvent() {
        Activity detail = EventsTab.openEvent(host, EventsTab.open(host), "Spring Gala");
        assertTrue(String.valueOf(detail), detail instanceof PaidEventDetailActivity);
        host.settle(detail);
        return detail;
    }

    /** The event page's options: a tap on the entry that reads label; answers the screen it opens. */
    Activity option(Activity detail, int label) {
        Host.tap(detail.findViewById(R.id.TextView_options));
        EventsTab.pick(detail.getString(label));
        Activity next = host.next();
        host.settle(next);
        return next;
    }
}
