package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.PaymentReviewActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 119 (with 124): a member pays dues by card, picking a saved card. */
public class PayDuesTest extends Phone {
    Host host;
    String[] member;
    String teamId;

    @Before
    public void setUp() {
        host = new Host();
        member = host.account("parent@example.com", "secret12", "Pat", "Parent");
        Host.storeLogin(member, "parent@example.com");
        teamId = host.post("/team/create", member, "name", "Hawks", "userType", "2").get("teamId").getAsString();
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", member, "teamId", teamId, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);
    }

    @After
    public void tearDown() {
        StubServer.setPaymentsApproved(false);
        host.stop();
    }

    /** Review, proceed by card, pick the saved card, pay: declined shows the gateway's error, approved the reference. */
    @Test
    public void payDuesWithSavedCard() {
        Activity review = review();
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("Pay    $40.00"));
        review.findViewById(R.id.Button_make_payment).performClick(); // terms not accepted yet
        host.settle(review);
        assertTrue(Host.texts(review).contains(review.getString(R.string.accept_terms_and_conditions)));
        ShadowDialog.getLatestDialog().dismiss();

        ((CheckBox) review.findViewById(R.id.CheckBox_agree_to_rules)).setChecked(true);
        review.findViewById(R.id.Button_make_payment).performClick();
        host.settle(review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("Your card was declined."));
        ShadowDialog.getLatestDialog().dismiss();

        StubServer.setPaymentsApproved(true);
        review.findViewById(R.id.Button_make_payment).performClick();
        host.settle(review);
        assertEquals(review.getString(R.string.success), Host.title(review));
    }

    Activity review() {
        Intent i = new Intent(host.app, PaymentReviewActivity.class);
        i.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL",
            "{\"teamId\":\"" + teamId + "\",\"memberId\":\"" + member[2] + "\",\"amount\":40.0,\"currencySymbol\":\"$\"}");
        i.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL",
            "{\"items\":[{\"itemId\":\"1\",\"itemName\":\"Season dues\",\"quantity\":\"1\",\"price\":\"$40.00\"}]}");
        i.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", "[{\"name\":\"Card\",\"code\":1,\"electronic\":true}]");
        i.putExtra("PaymentReviewActivity#PAYMENT_ENTITY", "paymentitem");
        i.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", true);
        Activity review = host.start(i);
        host.settle(review);
        ViewGroup methods = review.findViewById(R.id.LinearLayout_payment_option_container);
        ((CheckBox) methods.getChildAt(0).findViewById(R.id.CheckBox_method)).setChecked(true);
        review.findViewById(R.id.Button_proceed).performClick();
        Activity pick = host.next(); // a saved card exists: the card picker opens
        assertTrue(pick instanceof PaymentMethodActivity);
        host.settle(pick);
        pick.findViewById(R.id.Button_use_this_card).performClick();
        assertTrue(pick.isFinishing());
        DuesTest.back(host, pick, review);
        return review;
    }
}
