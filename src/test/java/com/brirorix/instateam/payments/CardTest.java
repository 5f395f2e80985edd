package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.AddCreditCardActivity;
import com.brirorix.instateam.ui.phone.CardUsageInfoActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.ProfilePaymentAccountsActivity;
import org.junit.Test;

/** Jobs 124, 125 and 128: the payment settings hub from More, a saved card's usage, and a new card checked on the phone. */
public class CardTest extends FromHome {
    /** Job 128: each row of the hub opens its screen; my payment history is a page of this server. */
    @Test
    public void paymentSettingsHubOpensItsScreens() {
        Activity hub = more(R.id.TextView_payment_settings);
        Host.tap(hub.findViewById(R.id.RelativeLayout_stripe_account_container));
        Activity accounts = host.next();
        assertTrue(String.valueOf(accounts), accounts instanceof ProfilePaymentAccountsActivity);
        accounts.onBackPressed();
        DuesTest.back(host, accounts, hub);
        Host.tap(hub.findViewById(R.id.RelativeLayout_payment_methods_container));
        Activity methods = host.next();
        assertTrue(String.valueOf(methods), methods instanceof PaymentMethodActivity);
        assertTrue(methods.getIntent().getBooleanExtra("PaymentMethodActivity#BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION", false));
        methods.onBackPressed();
        DuesTest.back(host, methods, hub);
        Host.tap(hub.findViewById(R.id.RelativeLayout_payment_history_container));
        Intent web = org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity();
        String url = web.getStringExtra("CustomWebviewFragment#web_url");
        assertTrue(url, url != null && url.startsWith(host.url));
    }

    /** Job 124: my saved card shows what it pays for: the team's monthly fee it was subscribed with. */
    @Test
    public void savedCardShowsItsUsage() {
        String me = coachMemberId();
        String mine = monthlyFeeOf(me);
        StubServer.setPaymentsApproved(true); // the card saved and the fee subscribed, both taken by the gateway once
        String card = host.post("/payment/card/add", coach, "teamId", teamId, "brand", "Visa", "number", "4242", "month", "12", "year", "30")
            .getAsJsonObject("card").get("id").getAsString();
        DuesTest.postJson(host, "/team/member/subscription/item/" + mine + "/subscribe", coach, "{\"memberId\":\"" + me + "\",\"cardId\":\"" + card + "\"}");
        StubServer.setPaymentsApproved(false);

        Activity hub = more(R.id.TextView_payment_settings);
        Activity methods = open(hub, hub.getString(R.string.payment_methods));
        View cardRow = row(methods, "Card ending in 4242");
        while (DuesTest.textView(cardRow, methods.getString(R.string.view_card_usage)) == null) cardRow = (View) cardRow.getParent();
        Host.tap(DuesTest.textView(cardRow, methods.getString(R.string.view_card_usage)));
        Activity usage = host.next();
        assertTrue(String.valueOf(usage), usage instanceof CardUsageInfoActivity);
        host.settle(usage);
        assertTrue(Host.texts(usage).toString(), Host.texts(usage).contains("T" + teamId + " - Hawks"));
        assertTrue(Host.texts(usage).toString(), Host.texts(usage).contains(usage.getString(R.string.usage) + ":  Monthly fee"));
    }

    /** Job 124: one of my two saved cards removed with its bin on its row, after a yes; the other stays. */
    @Test
    public void removeOneOfTwoCards() {
        StubServer.setPaymentsApproved(true); // the cards were saved once, by approved payments
        host.post("/payment/card/add", coach, "teamId", teamId, "brand", "Visa", "number", "4242", "month", "12", "year", "30");
        host.post("/payment/card/add", coach, "teamId", teamId, "brand", "Visa", "number", "1881", "month", "11", "year", "31");
        StubServer.setPaymentsApproved(false);

        Activity hub = more(R.id.TextView_payment_settings);
        Activity methods = open(hub, hub.getString(R.string.payment_methods));
        View cardRow = row(methods, "Card ending in 4242");
        while (cardRow.findViewById(R.id.ImageView_delete_card) == null) cardRow = (View) cardRow.getParent();
        Host.tap(cardRow.findViewById(R.id.ImageView_delete_card));
        DuesTest.tap(methods.getString(R.string.yes));
        host.settle(methods);
        assertFalse(Host.texts(methods).toString(), DuesTest.shows(host, methods, "Card ending in 4242"));
        assertTrue(Host.texts(methods).toString(), DuesTest.shows(host, methods, "Card ending in 1881"));
    }

    /** Job 125: a new card from my payment methods; the card terms first, then each field, then a number that can't be a card. */
    @Test
    public void newCardIsCheckedOnThePhone() {
        Activity hub = more(R.id.TextView_payment_settings);
        Activity methods = open(hub, hub.getString(R.string.payment_methods));
        Host.tap(methods.findViewById(R.id.TextView_add_new_card)); // no card yet
        Activity terms = host.next();
        assertTrue(String.valueOf(terms), terms instanceof CustomWebViewActivity);
        Host.tap(terms.findViewById(R.id.Button_I_agree));
        DuesTest.back(host, terms, methods);
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof AddCreditCardActivity);
        host.settle(add);
        Host.tap(add.findViewById(R.id.Button_add_card));
        says(add, add.getString(R.string.accept_terms_and_conditions));
        Host.tap(add.findViewById(R.id.CheckBox_agree_to_rules));
        Host.tap(add.findViewById(R.id.Button_add_card));
        says(add, add.getString(R.string.please_enter) + " " + add.getString(R.string.card_number));
        ((EditText) add.findViewById(R.id.EditText_card_number)).setText("4242424242424241"); // fails the card number check
        ((EditText) add.findViewById(R.id.EditText_month)).setText("12");
        Host.tap(add.findViewById(R.id.Button_add_card));
        says(add, add.getString(R.string.enter_card_expiry_year));
        ((EditText) add.findViewById(R.id.EditText_year)).setText("2031");
        ((EditText) add.findViewById(R.id.EditText_cvv)).setText("123");
        Host.tap(add.findViewById(R.id.Button_add_card));
        says(add, add.getString(R.string.invalid_card_detail_msg));
        assertTrue(!add.isFinishing());
    }

    void says(Activity a, String text) {
        assertTrue(Host.texts(a).toString(), host.await(() -> Host.texts(a).contains(text)));
        DuesTest.tap(a.getString(R.string.ok));
    }
}
