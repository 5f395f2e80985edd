package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
public class InvoicePaymentTest extends CoachWithTeam {
    @After
    public void declineAgain() {
        StubServer.setPaymentsApproved(false);
    }

    @Test
    public void payOpenInvoiceByCard() {
        String me = host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("coaches").get(0)
            .getAsJsonObject().get("memberId").getAsString();
        DuesTest.postJson(host, "/team/subscription/item", coach, "{\"teamIds\":[\"" + teamId + "\"],\"itemName\":\"Monthly fee\","
            + "\"amount\":30,\"frequency\":3,\"startDate\":\"2026-12-01\",\"members\":[{\"id\":\"" + me + "\"}]}");
        String mine = host.get("/team/member/subscription/items", coach, "teamId", teamId, "memberId", me)
            .getAsJsonArray("subscriptionItems").get(0).getAsJsonObject().get("memberSubscriptionItemId").getAsString();
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", coach, "teamId", teamId, "memberId", me, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);

        Intent i = new Intent(host.app, MemberSubscriptionDetailActivity.class); // as my subscriptions' "view detail" opens it
        i.putExtra("MemberSubscriptionDetailActivity#MEMBER_SUBSCRIPTION_ID", mine);
        i.putExtra("MemberSubscriptionDetailActivity#IS_GET_SELF_CARD", true);
        Activity detail = host.start(i);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.unpaid)));
        DuesTest.view(detail, detail.getString(R.string.unpaid)).performClick();
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof SubscriptionPaymentReviewActivity);
        host.settle(review);
        ViewGroup methods = review.findViewById(R.id.LinearLayout_payment_option_container);
        ((CheckBox) methods.getChildAt(0).findViewById(R.id.CheckBox_method)).setChecked(true);
        review.findViewById(R.id.Button_proceed).performClick();
        Activity pick = host.next(); // a saved card exists: the card picker opens
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        pick.findViewById(R.id.Button_use_this_card).performClick();
        DuesTest.back(host, pick, review);
        ((CheckBox) review.findViewById(R.id.CheckBox_agree_to_rules)).setChecked(true);
        review.findViewById(R.id.Button_make_payment).performClick();
        host.settle(review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("Your card was declined."));
        DuesTest.tap(review.getString(R.string.ok));

        StubServer.setPaymentsApproved(true);
        review.findViewById(R.id.Button_make_payment).performClick();
        host.settle(review);
        assertTrue(Host.texts(review).toString(), String.join("|", Host.texts(review)).contains("txn-"));
        assertTrue(host.get("/subscription/list", coach).toString().contains("\"paymentStatus\":1"));

        review.findViewById(R.id.Button_done).performClick();
        DuesTest.back(host, review, detail); // the invoice reloads as paid; it opens its payments
        DuesTest.view(detail, detail.getString(R.string.paid)).performClick();
        Activity info = host.next();
        assertTrue(String.valueOf(info), info instanceof InvoiceInfoActivity);
        host.settle(info);
        assertTrue(Host.texts(info).toString(), String.join("|", Host.texts(info)).contains("30.00"));
        assertTrue(Host.texts(info).toString(), !Host.texts(info).contains(info.getString(R.string.no_payments)));
    }
}
