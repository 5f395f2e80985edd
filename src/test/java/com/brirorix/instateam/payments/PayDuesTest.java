package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.PaymentInfoActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.PaymentReviewActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 119 (with 124): a member pays their dues from their own dues, by card picking a saved card, or through PayPal. */
public class PayDuesTest extends FromHome {
    @After
    public void declineAgain() {
        StubServer.setPaymentsApproved(false);
    }

    /** Pay now, the item ticked, by card with the saved card: the card's fee on top; declined shows the gateway's error, approved the dues paid. */
    @Test
    public void payDuesWithSavedCard() {
        host.server.setPlanPaid(teamId);
        linkPayee(); // the team takes cards through its Stripe payee
        seasonDues(1); // paid by card
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", coach, "teamId", teamId, "brand", "Visa", "number", "4242", "month", "12", "year", "30");
        StubServer.setPaymentsApproved(false);

        Activity list = dues("Cora Coach  (You)");
        Activity review = review(list);
        host.settle(review); // before a pick: no spinner, no card block
        assertFalse(review.findViewById(R.id.ProgressBar_please_wait).isShown() || review.findViewById(R.id.RelativeLayout_card_container).isShown());
        Host.tap(((ViewGroup) review.findViewById(R.id.LinearLayout_selected_items_container)).getChildAt(0));
        Activity info = host.next(); // the item's own screen: its amount due, not $0.00
        host.settle(info);
        assertTrue(Host.texts(info).toString(), info instanceof PaymentInfoActivity && DuesTest.shows(host, info, "$ 40.00"));
        host.back();
        ViewGroup methods = review.findViewById(R.id.LinearLayout_payment_option_container);
        Host.tap(methods.getChildAt(0)); // Credit card
        host.settle(review); // its fees are worked out first
        Host.tap(review.findViewById(R.id.Button_proceed));
        Activity card = host.next(); // a saved card exists: the card picker opens
        assertTrue(String.valueOf(card), card instanceof PaymentMethodActivity);
        host.settle(card);
        Host.tap(card.findViewById(R.id.Button_use_this_card));
        assertTrue(card.isFinishing());
        DuesTest.back(host, card, review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).containsAll(java.util.Arrays.asList("Pay    $41.46", "Card ending in 4242"))); // 40.00 and the card's fee

        Host.tap(review.findViewById(R.id.Button_make_payment)); // terms not accepted yet
        host.settle(review);
        assertTrue(Host.texts(review).contains(review.getString(R.string.accept_terms_and_conditions)));
        DuesTest.tap(review.getString(R.string.ok));
        Host.tap(review.findViewById(R.id.CheckBox_agree_to_rules));
        Host.tap(review.findViewById(R.id.Button_make_payment));
        host.settle(review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("Your card was declined."));
        DuesTest.tap(review.getString(R.string.ok));

        StubServer.setPaymentsApproved(true);
        Host.tap(review.findViewById(R.id.Button_make_payment));
        host.settle(review);
        assertEquals(review.getString(R.string.success), Host.title(review));
        Host.tap(review.findViewById(R.id.Button_done));
        DuesTest.back(host, review, list); // the dues reload: nothing owed
        assertTrue(Host.texts(list).toString(), String.join("|", Host.texts(list)).contains("Season dues|0.00"));
    }

    /** By PayPal, the team's PayPal payee linked: Pay opens PayPal's page in the web view; its link brings the payer back, the payment executes and the dues are paid. */
    @Test
    public void payDuesWithPayPal() throws java.io.IOException {
        host.server.setPlanPaid(teamId);
        linkPayee("paypal", "paypalId", "coach@example.com", "paypalFirstName", "Cora", "paypalLastName", "Coach");
        seasonDues(6);
        Activity list = dues("Cora Coach  (You)");
        Activity review = review(list);
        host.settle(review);
        StubServer.setPaymentsApproved(true);
        Host.tap(review.findViewById(R.id.CheckBox_agree_to_rules));
        Host.tap(review.findViewById(R.id.Button_make_payment));
        Activity web = host.next();
        TicketTest.approveOnPayPal(web);
        DuesTest.back(host, web, review);
        host.settle(review);
        assertEquals(review.getString(R.string.success), Host.title(review));
        Host.tap(review.findViewById(R.id.Button_done));
        DuesTest.back(host, review, list);
        assertTrue(Host.texts(list).toString(), String.join("|", Host.texts(list)).contains("Season dues|0.00"));
    }

    /** The team's item "Season dues" of $40, paid by the method given, assigned to the coach. */
    void seasonDues(int method) {
        DuesTest.postJson(host, "/team/payment/item/add", coach, "{\"teamId\":\"" + teamId
            + "\",\"name\":\"Season dues\",\"price\":40,\"paymentInfo\":{\"paymentMethods\":[" + method + "]}}");
        String item = host.get("/team/payment/items", coach, "teamId", teamId).getAsJsonArray("items").get(0).getAsJsonObject()
            .get("paymentItemId").getAsString();
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", coachMemberId(), "paymentItemId", item);
    }

    /** Pay now on the dues, the item ticked, proceed: the payment review. */
    Activity review(Activity list) {
        Host.tap(list.findViewById(R.id.TextView_pay_now));
        Dialog pick = ShadowDialog.getLatestDialog();
        Host.tap(DuesTest.textView(pick.getWindow().getDecorView(), "Season dues"));
        Host.tap(pick.findViewById(R.id.Button_proceed_payment));
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof PaymentReviewActivity);
        return review;
    }
}
