package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.InvoiceInfoActivity;
import com.brirorix.instateam.ui.phone.MemberSubscriptionDetailActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.SubscriptionPaymentReviewActivity;
import org.junit.After;
import org.junit.Test;

/** Job 122: a member pays the open invoice of their team subscription by card, then sees its payment. */
public class InvoicePaymentTest extends FromHome {
    @After
    public void declineAgain() {
        StubServer.setPaymentsApproved(false);
    }

    @Test
    public void payOpenInvoiceByCard() {
        String me = coachMemberId();
        monthlyFeeOf(me);
        linkPayee(); // the team takes cards through its Stripe payee
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", coach, "teamId", teamId, "memberId", me, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);

        Activity list = more(R.id.TextView_my_subscription);
        Host.tap(list.findViewById(R.id.TextView_view_detail));
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof MemberSubscriptionDetailActivity);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.unpaid)));
        Host.tap(row(detail, detail.getString(R.string.unpaid)));
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof SubscriptionPaymentReviewActivity);
        host.settle(review);
        assertFalse(review.findViewById(R.id.ProgressBar_please_wait).isShown() || review.findViewById(R.id.RelativeLayout_card_container).isShown()); // no spinner, no card before a pick
        ViewGroup methods = review.findViewById(R.id.LinearLayout_payment_option_container);
        assertTrue(Host.texts(methods).toString(), Host.texts(methods).contains("Credit card")); // the member pays online only
        Host.tap(methods.getChildAt(0));
        host.settle(review); // its fees are worked out first
        Host.tap(review.findViewById(R.id.Button_proceed));
        Activity pick = host.next(); // a saved card exists: the card picker opens
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.Button_use_this_card));
        DuesTest.back(host, pick, review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("Pay    $31.17")); // the 30.00 invoice and the card's fee
        Host.tap(review.findViewById(R.id.CheckBox_agree_to_rules));
        Host.tap(review.findViewById(R.id.Button_make_payment));
        host.settle(review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("Your card was declined."));
        DuesTest.tap(review.getString(R.string.ok));

        StubServer.setPaymentsApproved(true);
        Host.tap(review.findViewById(R.id.Button_make_payment));
        host.settle(review);
        assertTrue(Host.texts(review).toString(), String.join("|", Host.texts(review)).contains("txn-"));
        assertFalse(review.findViewById(R.id.ProgressBar_please_wait).isShown()); // the success screen shows no spinner
        assertTrue(host.get("/subscription/list", coach).toString().contains("\"paymentStatus\":1"));

        Host.tap(review.findViewById(R.id.Button_done));
        DuesTest.back(host, review, detail); // the invoice reloads as paid; it opens its payments
        Host.tap(row(detail, detail.getString(R.string.paid)));
        Activity info = host.next();
        assertTrue(String.valueOf(info), info instanceof InvoiceInfoActivity);
        host.settle(info);
        assertTrue(Host.texts(info).toString(), String.join("|", Host.texts(info)).contains("30.00"));
        assertTrue(Host.texts(info).toString(), !Host.texts(info).contains(info.getString(R.string.no_payments)));
    }
}
