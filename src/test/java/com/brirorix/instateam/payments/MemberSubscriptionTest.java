/*
 * Takes a member's team subscription through subscribe, unsubscribe and removal, checking each
 * step both on the screen and in the member's subscription items on the server. The stub server's
 * switch decides whether card payments pass, so one saved card serves a declined attempt and then
 * an approved one. The @After method turns approval off again, so later tests start with payments
 * declined. mine() reads the server's items as text, and the test looks for status values 3, 1 and
 * 5 in it.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.MemberSubscriptionListingActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import org.junit.After;
import org.junit.Test;

/** Job 121: an admin subscribes a member to a team subscription with the member's saved card, unsubscribes and removes them. */
public class MemberSubscriptionTest extends FromHome {
    /**
     * Set at the start of the test and read by mine().
     */
    String memberId;

    @After
    public void declineAgain() {
        StubServer.setPaymentsApproved(false);
    }

    @Test
    public void subscribeUnsubscribeRemove() {
        memberId = addSam();
        // A subscription item of 30 for this team with the member already listed, so the member's
        // subscriptions screen has one row.
        DuesTest.postJson(host, "/team/subscription/item", coach, "{\"teamIds\":[\"" + teamId + "\"],\"itemName\":\"Monthly fee\","
            + "\"amount\":30,\"frequency\":3,\"startDate\":\"2026-12-01\",\"members\":[{\"id\":\"" + memberId + "\"}]}");
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", coach, "teamId", teamId, "memberId", memberId, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);

        Activity list = dues("Sam Player*"); // the first month's invoice unpaid: his subscriptions open
        assertTrue(String.valueOf(list), list instanceof MemberSubscriptionListingActivity);
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Monthly fee"));
        // Before any payment the row reads inactive.
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.inactive)));

        subscribeWithSavedCard(list); // declined: the gateway's answer shows, nothing changes
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Your card was declined."));
        assertTrue(mine(), mine().contains("\"status\":3"));
        DuesTest.tap(list.getString(R.string.ok));

        StubServer.setPaymentsApproved(true);
        subscribeWithSavedCard(list);
        // The approved attempt changes the stored status and the row reads active.
        assertTrue(mine(), mine().contains("\"status\":1"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.active)));

        Host.tap(list.findViewById(R.id.TextView_subscribe)); // now reads "Unsubscribe"
        DuesTest.tap(list.getString(R.string.unsubscribe));
        host.settle(list);
        assertTrue(mine(), mine().contains("\"status\":5"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.unsubscribed)));

        // Removal comes after the unsubscribe; the row then leaves both the server's list and the
        // screen.
        Host.tap(list.findViewById(R.id.ImageView_action_delete));
        DuesTest.tap(list.getString(R.string.remove));
        host.settle(list);
        assertTrue(mine(), !mine().contains("Monthly fee"));
        assertTrue(Host.texts(list).toString(), !Host.texts(list).contains("Monthly fee"));
    }

    /**
     * Used for the declined attempt and for the approved one: subscribe opens the card picker, its
     * saved card is chosen, and back returns to the list, where the payment's answer shows.
     */
    void subscribeWithSavedCard(Activity list) {
        Host.tap(list.findViewById(R.id.TextView_subscribe));
        Activity pick = host.next(); // a saved card exists: the card picker opens
        assertTrue(String.valueOf(pick.getIntent().getExtras()), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.Button_use_this_card));
        // The picker closes itself once the card is used.
        assertTrue(pick.isFinishing());
        DuesTest.back(host, pick, list);
    }

    /**
     * Asks the server again on every call, so a check made after a step sees the new status.
     */
    String mine() {
        return host.get("/team/member/subscription/items", coach, "teamId", teamId, "memberId", memberId).toString();
    }
}
