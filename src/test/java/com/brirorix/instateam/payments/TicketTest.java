package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.BuyTicketActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.TicketPaymentActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 131: a fan of the team buys tickets for its paid event with a saved card or through PayPal. */
public class TicketTest extends CoachWithEvent {
    @Before
    public void setUp() {
        String[] fan = host.account("fan@example.com", "secret12", "Finn", "Fan");
        host.post("/team/join", fan, "code", "T" + teamId, "type", "1", "check", "true");
        Host.storeLogin(fan, "fan@example.com");
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", fan, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);
    }

    @After
    public void tearDown() {
        StubServer.setPaymentsApproved(false);
    }

    /** Count (0 refused; 3 quoted at the ticket price with the card fee beside Pay now), pay now, pick the saved card: declined shows the gateway's error, approved the success screen. */
    @Test
    public void buyTicketsWithSavedCard() {
        byCard();
        Activity buy = openBuy();
        assertTrue(String.valueOf(buy), buy instanceof BuyTicketActivity);
        count(buy, "0"); // no tickets: refused
        assertTrue(Host.texts(buy).toString(), host.await(() -> Host.texts(buy).contains(buy.getString(R.string.enter_ticket_count))));
        EventsTab.tap(host, buy, buy.getString(R.string.ok));
        count(buy, "3");
        assertTrue(host.await(() -> buy.findViewById(R.id.TextView_pay_now_action).isShown()));
        assertTrue(Host.texts(buy).toString(), Host.texts(buy).containsAll(java.util.List.of("$45.00", "$1.61", "$46.61", "Pay now"))); // 3 x $15, the card fee on top
        assertFalse(Host.texts(buy).toString(), Host.texts(buy).contains("Done") || Host.texts(buy).contains(buy.getString(R.string.copy_reference_number))); // not bought yet

        Activity declined = payWithSavedCard(buy);
        assertTrue(Host.texts(declined).toString(), host.await(() -> Host.texts(declined).contains("Your card was declined.")));
        EventsTab.tap(host, declined, buy.getString(R.string.ok));
        declined.finish();
        EventsTab.back(host, declined, buy);

        StubServer.setPaymentsApproved(true);
        Activity approved = payWithSavedCard(buy);
        assertTrue(host.await(() -> approved.getString(R.string.success).equals(Host.title(approved))));
        String reference = approved.getString(R.string.reference_number_x, "txn-"); // the payment's transaction id
        assertTrue(Host.texts(approved).toString(), Host.texts(approved).stream().anyMatch(t -> t.matches(java.util.regex.Pattern.quote(reference) + "\\d+")));
        Host.tap(approved.findViewById(R.id.Button_done));
        EventsTab.back(host, approved, buy);
        assertTrue(buy.isFinishing()); // the purchase is done
    }

    /** With 10% off on 3 tickets or more: 5 of the 4 a member may buy refused; 3 quoted with the discount off and bought; then 2 more refused. */
    @Test
    public void ticketLimitAndDiscount() {
        byCard();
        changePaymentInfo(info -> {
            info.addProperty("discountPercentage", 10.0);
            info.addProperty("discountTicketCount", 3);
        });
        Activity detail = openEvent();
        Host.tap(detail.findViewById(R.id.TextView_buy_ticket_action));
        Activity buy = host.next();
        host.settle(buy);
        count(buy, "5");
        assertTrue(Host.texts(buy).toString(), host.await(() -> Host.texts(buy).contains("A member can buy up to 4 tickets for this event.")));
        EventsTab.tap(host, buy, buy.getString(R.string.ok));
        count(buy, "3");
        assertTrue(host.await(() -> buy.findViewById(R.id.TextView_pay_now_action).isShown()));
        assertTrue(Host.texts(buy).toString(), Host.texts(buy).containsAll(java.util.List.of("$45.00", "$4.50", "$40.50", "$1.47", "$41.97"))); // 10% off 3 x $15, the card fee on the rest

        StubServer.setPaymentsApproved(true);
        Activity approved = payWithSavedCard(buy);
        assertTrue(host.await(() -> approved.getString(R.string.success).equals(Host.title(approved))));
        Host.tap(approved.findViewById(R.id.Button_done));
        EventsTab.back(host, approved, buy);
        EventsTab.back(host, buy, detail);
        Host.tap(detail.findViewById(R.id.TextView_buy_ticket_action));
        Activity again = host.next();
        host.settle(again);
        count(again, "2");
        assertTrue(Host.texts(again).toString(), host.await(() -> Host.texts(again).contains("A member can buy up to 4 tickets for this event; you already hold 3.")));
    }

    /** Paid to the coach's PayPal: the bar offers Refresh and no Grid view or List view; pay now hands off to PayPal's page; back from it approved, the screen shows the purchase and no more of the form. */
    @Test
    public void buyTicketsThroughPayPal() throws java.io.IOException {
        Activity buy = openBuy();
        assertTrue(Host.texts(buy).toString(), Host.texts(buy).contains("Refresh") && !Host.texts(buy).contains("Grid view") && !Host.texts(buy).contains("List view")); // the bar offers only what the screen handles
        count(buy, "2");
        assertTrue(host.await(() -> buy.findViewById(R.id.TextView_pay_now_action).isShown()));
        assertTrue(Host.texts(buy).toString(), Host.texts(buy).contains("$31.17")); // 2 x $15, PayPal's fee on top

        StubServer.setPaymentsApproved(true);
        Host.tap(buy.findViewById(R.id.TextView_pay_now_action));
        Activity web = host.next();
        approveOnPayPal(web);
        EventsTab.back(host, web, buy);
        assertTrue(host.await(() -> buy.getString(R.string.success).equals(Host.title(buy))));
        assertTrue(Host.texts(buy).toString(), Host.texts(buy).contains(buy.getString(R.string.copy_reference_number)));
        assertFalse(Host.texts(buy).toString(), buy.findViewById(R.id.TextView_pay_now_action).isShown() || Host.texts(buy).contains("$31.17"));
        Host.tap(buy.findViewById(R.id.Button_done));
        assertTrue(buy.isFinishing());
    }

    /** PayPal's page that the web view opened, read as a browser does, and its one link tapped: the web view's client takes it back to the app. */
    static void approveOnPayPal(Activity web) throws java.io.IOException {
        WebView view = web.findViewById(R.id.WebView);
        String page = new String(new java.net.URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1).replace("&amp;", "&"));
    }

    /** The coach connects a Stripe account and names it the event's payee: paid by card. */
    void byCard() {
        host.post("/stripe/connect", coach, "authorizationCode", "ac_1");
        String stripe = host.get("/payment/profile", coach).getAsJsonArray("users").get(1).getAsJsonObject().get("payeeAccountId").getAsString();
        changePaymentInfo(info -> info.getAsJsonObject("payeeInfo").addProperty("payeeAccountId", stripe));
    }

    /** The coach changes the event's payment info, sent back whole as the event's edit screen does. */
    void changePaymentInfo(java.util.function.Consumer<com.google.gson.JsonObject> change) {
        com.google.gson.JsonObject info = host.get("/team/schedule/detail", coach, "scheduleId", eventId).getAsJsonObject("schedule").getAsJsonObject("paymentInfo");
        change.accept(info);
        DuesTest.postJson(host, "/team/schedule/update", coach, "{\"scheduleId\":\"" + eventId + "\",\"dontNotify\":true,\"paymentInfo\":" + info + "}");
    }

    /** The event's detail opened and its buy ticket action tapped. */
    Activity openBuy() {
        Activity detail = openEvent();
        Host.tap(detail.findViewById(R.id.TextView_buy_ticket_action));
        Activity buy = host.next();
        host.settle(buy);
        return buy;
    }

    /** The ticket count tapped, the number typed in its dialog, OK. */
    void count(Activity buy, String n) {
        Host.tap(buy.findViewById(R.id.TextView_ticket_count));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_ticket_count)).setText(n);
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.TextView_ok_action));
    }

    /** Pay now, pick the saved card: the ticket payment screen that buys with it. */
    Activity payWithSavedCard(Activity buy) {
        host.settle(buy);
        Host.tap(buy.findViewById(R.id.TextView_pay_now_action));
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.Button_use_this_card));
        EventsTab.back(host, pick, buy);
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof TicketPaymentActivity);
        return pay;
    }
}
