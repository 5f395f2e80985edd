package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.DonationCardPaymentActivity;
import com.brirorix.instateam.ui.phone.FundraiserDetailActivity;
import com.brirorix.instateam.ui.phone.FundraiserDonateActivity;
import com.brirorix.instateam.ui.phone.FundraiserListActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import org.robolectric.shadows.ShadowDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 141-142: a supporter opens a fundraiser and donates to it by card. */
public class DonationTest extends Phone {
    Host host;
    String fundraiserId;

    @Before
    public void setUp() {
        host = new Host();
        String[] fan = host.account("fan@example.com", "secret12", "Finn", "Fan");
        Host.storeLogin(fan, "fan@example.com");
        String teamId = host.post("/team/create", fan, "name", "Hawks", "userType", "3").get("teamId").getAsString();
        fundraiserId = DuesTest.postJson(host, "/team/fundraiser", fan, "{\"teamId\":\"" + teamId + "\",\"title\":\"New kit\","
            + "\"description\":\"Kit for the season\",\"contactInfo\":{\"name\":\"Cora Coach\",\"email\":\"coach@example.com\"},"
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\",\"beneficiaryName\":\"Hawks\"}}").get("fundraiserId").getAsString();
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", fan, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);
    }

    @After
    public void tearDown() {
        StubServer.setPaymentsApproved(false);
        host.stop();
    }

    /** Job 139 then 141: the fundraiser list shows the team's fundraiser; its row opens the fundraiser's page. */
    @Test
    public void listFundraisersAndOpenOne() {
        Activity list = host.start(new Intent(host.app, FundraiserListActivity.class)); // as the promo dialog opens it
        host.settle(list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "New kit"));
        DuesTest.view(list, "New kit").performClick();
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof FundraiserDetailActivity);
        assertEquals(fundraiserId, detail.getIntent().getStringExtra("FundraiserDetailActivity#FUNDRAISER_ID"));
    }

    /**
     * From the fundraiser's page: donate, enter the amount, see the fee, pay now and pick the saved card;
     * declined shows the gateway's error, approved the success screen.
     */
    @Test
    public void donateFromFundraiserPageWithSavedCard() {
        Intent d = new Intent(host.app, FundraiserDetailActivity.class);
        d.putExtra("FundraiserDetailActivity#FUNDRAISER_ID", fundraiserId);
        Activity detail = host.start(d);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("New kit"));
        detail.findViewById(R.id.TextView_donate_action).performClick();
        Activity donate = host.next();
        assertTrue(String.valueOf(donate), donate instanceof FundraiserDonateActivity);

        donate.findViewById(R.id.TextView_fund_raiser_amount).performClick();
        host.await(() -> true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_amount)).setText("20");
        ShadowDialog.getLatestDialog().findViewById(R.id.TextView_ok_action).performClick();
        android.widget.TextView payable = donate.findViewById(R.id.TextView_amount_payable);
        assertTrue(host.await(() -> payable.isShown() && payable.getText().toString().endsWith("20.00")));
        ((CheckBox) donate.findViewById(R.id.CheckBox_agree_to_rules)).setChecked(true);

        Activity declined = payWithSavedCard(donate);
        assertTrue(Host.texts(declined).toString(), host.await(() -> Host.texts(declined).contains("Your card was declined.")));
        declined.finish();
        DuesTest.back(host, declined, donate);

        StubServer.setPaymentsApproved(true);
        Activity approved = payWithSavedCard(donate);
        assertTrue(host.await(() -> approved.getString(R.string.success).equals(Host.title(approved))));
    }

    /** Pay now, pick the saved card: the card payment screen that donates with it. */
    Activity payWithSavedCard(Activity donate) {
        donate.findViewById(R.id.TextView_pay_now_action).performClick();
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        pick.findViewById(R.id.Button_use_this_card).performClick();
        DuesTest.back(host, pick, donate);
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof DonationCardPaymentActivity);
        return pay;
    }

    /** A new card is checked on the phone before the card gateway is asked for a token. */
    @Test
    public void newCardIsCheckedBeforeTheGateway() {
        Activity pay = donate(false);
        pay.findViewById(R.id.TextView_pay_now_action).performClick();
        assertTrue(host.await(() -> Host.texts(pay).contains(pay.getString(R.string.accept_terms_and_conditions))));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        ((CheckBox) pay.findViewById(R.id.CheckBox_agree_to_rules)).setChecked(true);
        ((EditText) pay.findViewById(R.id.EditText_card_number)).setText("4242424242424242");
        pay.findViewById(R.id.TextView_pay_now_action).performClick(); // no expiry month yet
        assertTrue(host.await(() -> Host.texts(pay).contains(pay.getString(R.string.enter_card_expiry_month))));
    }

    /** The card payment screen as the donate screen opens it when the user has no saved card. */
    Activity donate(boolean cardChosen) {
        Intent i = new Intent(host.app, DonationCardPaymentActivity.class);
        i.putExtra("DonationCardPaymentActivity#FUNDRAISER_ID", fundraiserId);
        i.putExtra("DonationCardPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL",
            "{\"amount\":20.0,\"paymentMethod\":\"1\",\"firstName\":\"Finn\",\"lastName\":\"Fan\",\"email\":\"fan@example.com\",\"mCurrencySymbol\":\"$\"}");
        return host.start(i);
    }
}
