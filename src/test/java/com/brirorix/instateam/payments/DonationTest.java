package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.DonationCardPaymentActivity;
import com.brirorix.instateam.ui.phone.FundraiserDetailActivity;
import com.brirorix.instateam.ui.phone.FundraiserDonateActivity;
import com.brirorix.instateam.ui.phone.FundraiserListActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 139, 141-142: a supporter opens a fundraiser from the Teams tab and donates to it by card. */
public class DonationTest extends FromTheStart {
    String fundraiserId;

    @Before
    public void setUp() {
        fundraiserId = fundraiser("\"title\":\"New kit\",\"description\":\"Kit for the season\",\"endDate\":\"2030-06-30\","
            + "\"contactInfo\":{\"name\":\"Cora Coach\",\"email\":\"coach@example.com\"},"
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\",\"beneficiaryName\":\"Hawks\"}");
    }

    @After
    public void tearDown() {
        StubServer.setPaymentsApproved(false);
    }

    /** Job 139 then 141: the Teams tab's promo opens the list; its row shows what was given so far and opens the fundraiser's page. */
    @Test
    public void listFundraisersAndOpenOne() {
        String[] fan = host.account("fan@example.com", "secret12", "Finn", "Fan");
        StubServer.setPaymentsApproved(true);
        host.post("/fundraiser/" + fundraiserId + "/pay", fan, "amount", "20", "paymentMethod", "1", "email", "fan@example.com");
        host.post("/fundraiser/" + fundraiserId + "/pay", fan, "amount", "35.5", "paymentMethod", "1", "email", "fan@example.com");
        StubServer.setPaymentsApproved(false);
        host.post("/fundraiser/" + fundraiserId + "/pay", fan, "amount", "99", "paymentMethod", "1"); // declined: not counted

        Activity list = fundraiserList();
        assertTrue(String.valueOf(list), list instanceof FundraiserListActivity);
        assertTrue(Host.texts(list).toString(), shows(list, "New kit"));
        String row = String.join("|", Host.texts(row(list, "New kit")));
        assertTrue(row, row.contains("55.50") && java.util.Arrays.asList(row.split("\\|")).contains("2"));
        assertEquals(11, ((ProgressBar) row(list, "New kit").findViewById(R.id.ProgressBar)).getProgress()); // its goal bar: 11%
        Activity detail = open(list, "New kit");
        assertTrue(String.valueOf(detail), detail instanceof FundraiserDetailActivity);
        assertEquals(fundraiserId, detail.getIntent().getStringExtra("FundraiserDetailActivity#FUNDRAISER_ID"));
        ProgressBar goal = detail.findViewById(R.id.ProgressBar);
        assertTrue(host.await(() -> goal.isShown() && !goal.isIndeterminate() && goal.getProgress() == 11)); // a bar at 55.50 of 500
    }

    /** The fundraiser's page, donate, the amount typed and the rules agreed to: the donate screen. */
    Activity donateScreen() {
        Activity detail = fundraiserPage("New kit");
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("New kit"));
        Host.tap(detail.findViewById(R.id.TextView_donate_action));
        Activity donate = host.next();
        assertTrue(String.valueOf(donate), donate instanceof FundraiserDonateActivity);
        host.settle(donate);
        Host.tap(donate.findViewById(R.id.TextView_fund_raiser_amount));
        assertTrue(host.await(() -> dialog() != null));
        ((EditText) dialog().findViewById(R.id.EditText_amount)).setText("20");
        tapIn(R.id.TextView_ok_action);
        TextView payable = donate.findViewById(R.id.TextView_amount_payable);
        assertTrue(host.await(() -> payable.isShown() && payable.getText().toString().equals("$20.88"))); // 20.00 and the card fee
        Host.tap(donate.findViewById(R.id.CheckBox_agree_to_rules));
        return donate;
    }

    /**
     * From the fundraiser's page: donate, enter the amount, see the fee, pay now and pick the saved card;
     * declined shows the gateway's error, approved the success screen.
     */
    @Test
    public void donateFromFundraiserPageWithSavedCard() {
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", coach, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);
        Activity donate = donateScreen();

        Activity declined = payWithSavedCard(donate);
        assertTrue(Host.texts(declined).toString(), host.await(() -> Host.texts(declined).contains("Your card was declined.")));
        declined.finish();
        back(declined, donate);

        StubServer.setPaymentsApproved(true);
        Activity approved = payWithSavedCard(donate);
        assertTrue(host.await(() -> approved.getString(R.string.success).equals(Host.title(approved))));
    }

    /** Pay now, pick the saved card: the card payment screen that donates with it. */
    Activity payWithSavedCard(Activity donate) {
        Host.tap(donate.findViewById(R.id.TextView_pay_now_action));
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.Button_use_this_card));
        back(pick, donate);
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof DonationCardPaymentActivity);
        return pay;
    }

    /** With no saved card, pay now opens the card form; a new card is checked on the phone before the card gateway is asked for a token. */
    @Test
    public void newCardIsCheckedBeforeTheGateway() {
        Activity donate = donateScreen();
        Host.tap(donate.findViewById(R.id.TextView_pay_now_action));
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof DonationCardPaymentActivity);
        host.settle(pay);
        assertFalse(pay.findViewById(R.id.progressBar).isShown()); // no spinner on the idle card form
        Host.tap(pay.findViewById(R.id.TextView_pay_now_action));
        assertTrue(host.await(() -> Host.texts(pay).contains(pay.getString(R.string.accept_terms_and_conditions))));
        dialog().dismiss();

        Host.tap(pay.findViewById(R.id.CheckBox_agree_to_rules));
        ((EditText) pay.findViewById(R.id.EditText_card_number)).setText("4242424242424242");
        Host.tap(pay.findViewById(R.id.TextView_pay_now_action)); // no expiry month yet
        assertTrue(host.await(() -> Host.texts(pay).contains(pay.getString(R.string.enter_card_expiry_month))));
    }

    /** The card form turned on its side: the screen comes back with the same amount to pay. */
    @Test
    public void cardFormSurvivesARotation() {
        Activity donate = donateScreen();
        Host.tap(donate.findViewById(R.id.TextView_pay_now_action));
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof DonationCardPaymentActivity);
        host.settle(pay);
        Activity turned = host.screens.get(host.screens.size() - 1).recreate().get();
        host.settle(turned);
        assertTrue(Host.texts(turned).toString(), Host.texts(turned).contains(turned.getString(R.string.pay_now_x, "$20.00")));
    }
}
