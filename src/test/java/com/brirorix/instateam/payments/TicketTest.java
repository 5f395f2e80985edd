package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.BuyTicketActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.TicketPaymentActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 131: a fan buys tickets for a paid event with a saved card. */
public class TicketTest extends Phone {
    Host host;
    String eventId;

    @Before
    public void setUp() {
        host = new Host();
        String[] fan = host.account("fan@example.com", "secret12", "Finn", "Fan");
        Host.storeLogin(fan, "fan@example.com");
        String teamId = host.post("/team/create", fan, "name", "Hawks", "userType", "3").get("teamId").getAsString();
        eventId = host.post("/team/schedule/create", fan, "teamId", teamId, "title", "Gala").get("scheduleId").getAsString();
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", fan, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);
    }

    @After
    public void tearDown() {
        StubServer.setPaymentsApproved(false);
        host.stop();
    }

    /** Count, fee, pay now, pick the saved card: declined shows the gateway's error, approved the success screen. */
    @Test
    public void buyTicketsWithSavedCard() {
        Intent i = new Intent(host.app, BuyTicketActivity.class);
        i.putExtra("BuyTicketActivity#EVENT_ID", eventId);
        i.putExtra("BuyTicketActivity#DISCOUNT_PERCENT", 0.0);
        i.putExtra("BuyTicketActivity#DISCOUNTED_TICKET_COUNT", 0);
        i.putExtra("BuyTicketActivity#PAYMENT_GATEWAY", 1);
        Activity buy = host.start(i);
        buy.findViewById(R.id.TextView_ticket_count).performClick();
        host.await(() -> true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_ticket_count)).setText("2");
        ShadowDialog.getLatestDialog().findViewById(R.id.TextView_ok_action).performClick();
        assertTrue(host.await(() -> buy.findViewById(R.id.TextView_pay_now_action).isShown()));

        Activity declined = payWithSavedCard(buy);
        assertTrue(Host.texts(declined).toString(), host.await(() -> Host.texts(declined).contains("Your card was declined.")));
        DuesTest.tap(buy.getString(R.string.ok));
        declined.finish();
        DuesTest.back(host, declined, buy);

        StubServer.setPaymentsApproved(true);
        Activity approved = payWithSavedCard(buy);
        assertTrue(host.await(() -> approved.getString(R.string.success).equals(Host.title(approved))));
        approved.findViewById(R.id.Button_done).performClick();
        DuesTest.back(host, approved, buy);
        assertTrue(buy.isFinishing()); // the purchase is done
    }

    /** Pay now, pick the saved card: the ticket payment screen that buys with it. */
    Activity payWithSavedCard(Activity buy) {
        buy.findViewById(R.id.TextView_pay_now_action).performClick();
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        pick.findViewById(R.id.Button_use_this_card).performClick();
        DuesTest.back(host, pick, buy);
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof TicketPaymentActivity);
        return pay;
    }
}
