/*
 * Sets up the coach as subscribed to a monthly fee through the stub server, then checks the
 * member's subscription list. It checks that cancelling from the list only shows a message about
 * the admin, and that unsubscribing from the detail screen changes the server's record. Payments
 * are approved only around the card add and subscribe calls, then declined again before the screen
 * steps.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.MemberSubscriptionDetailActivity;
import com.brirorix.instateam.ui.phone.MySubscriptionActivity;
import org.junit.Test;

/** Job 123: I see the team dues I'm subscribed to; cancelling is the admin's, so I end it from its detail. */
public class MySubscriptionTest extends FromHome {
    @Test
    public void viewAndCancelMySubscription() {
        String me = coachMemberId();
        String mine = monthlyFeeOf(me);
        StubServer.setPaymentsApproved(true); // subscribed once, with a card the gateway took
        String card = host.post("/payment/card/add", coach, "teamId", teamId, "memberId", me, "brand", "Visa", "number", "4242")
            .getAsJsonObject("card").get("id").getAsString();
        // The subscribe body goes as JSON through DuesTest.postJson and needs both the member id
        // and the card saved just above.
        DuesTest.postJson(host, "/team/member/subscription/item/" + mine + "/subscribe", coach, "{\"memberId\":\"" + me + "\",\"cardId\":\"" + card + "\"}");
        // Turned off right after, so only the setup calls ran with approval.
        StubServer.setPaymentsApproved(false);

        Activity list = more(R.id.TextView_my_subscription);
        assertTrue(String.valueOf(list), list instanceof MySubscriptionActivity);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Monthly fee"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).containsAll(java.util.List.of("Hawks", "$ 30.00")));
        Host.tap(list.findViewById(R.id.TextView_cancel_subscription)); // dues are ended by the team's admin
        // Read from resources so the check follows the app's own wording.
        String adminsJob = list.getString(R.string.member_msg_for_unsubscribe_action);
        assertTrue(Host.texts(list).toString(), host.await(() -> Host.texts(list).contains(adminsJob)));
        DuesTest.tap(list.getString(R.string.ok));

        Host.tap(list.findViewById(R.id.TextView_view_detail));
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof MemberSubscriptionDetailActivity);
        host.settle(detail);
        assertEquals("Monthly fee", Host.title(detail));
        Host.tapBar(detail, 1); // unsubscribe
        DuesTest.tap(detail.getString(R.string.yes));
        host.settle(detail);
        // A substring search over the whole list's JSON, so it does not pin which subscription
        // carries that status.
        assertTrue(host.get("/subscription/list", coach).toString().contains("\"status\":5"));
    }
}
