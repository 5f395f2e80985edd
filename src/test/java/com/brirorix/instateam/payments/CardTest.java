package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.AddCreditCardActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import com.brirorix.instateam.ui.phone.PaymentSettingsActivity;
import com.brirorix.instateam.ui.phone.ProfilePaymentAccountsActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 125 and 128: the payment settings hub, and a new card checked on the phone before the card gateway. */
public class CardTest extends CoachWithTeam {
    /** Job 128: each row of the hub opens its screen; my payment history is a page of this server. */
    @Test
    public void paymentSettingsHubOpensItsScreens() {
        Activity hub = host.start(new Intent(host.app, PaymentSettingsActivity.class));
        hub.findViewById(R.id.RelativeLayout_stripe_account_container).performClick();
        assertTrue(host.next() instanceof ProfilePaymentAccountsActivity);
        hub.findViewById(R.id.RelativeLayout_payment_methods_container).performClick();
        Activity methods = host.next();
        assertTrue(String.valueOf(methods), methods instanceof PaymentMethodActivity);
        assertTrue(methods.getIntent().getBooleanExtra("PaymentMethodActivity#BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION", false));
        hub.findViewById(R.id.RelativeLayout_payment_history_container).performClick();
        Intent web = org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity();
        String url = web.getStringExtra("CustomWebviewFragment#web_url");
        assertTrue(url, url != null && url.startsWith(host.url));
    }

    /** Job 125: a member's new card, as the member screen opens it; terms, then each field, then a number that can't be a card. */
    @Test
    public void newCardIsCheckedOnThePhone() {
        Intent i = new Intent(host.app, AddCreditCardActivity.class);
        i.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", false);
        i.putExtra("AddCreditCardActivity#MEMBER_ID", coach[2]);
        i.putExtra("AddCreditCardActivity#TEAM_ID", teamId);
        Activity add = host.start(i);
        host.settle(add);
        add.findViewById(R.id.Button_add_card).performClick();
        says(add, add.getString(R.string.accept_terms_and_conditions));
        ((CheckBox) add.findViewById(R.id.CheckBox_agree_to_rules)).setChecked(true);
        add.findViewById(R.id.Button_add_card).performClick();
        says(add, add.getString(R.string.please_enter) + " " + add.getString(R.string.card_number));
        ((EditText) add.findViewById(R.id.EditText_card_number)).setText("4242424242424241"); // fails the card number check
        ((EditText) add.findViewById(R.id.EditText_month)).setText("12");
        add.findViewById(R.id.Button_add_card).performClick();
        says(add, add.getString(R.string.enter_card_expiry_year));
        ((EditText) add.findViewById(R.id.EditText_year)).setText("2031");
        ((EditText) add.findViewById(R.id.EditText_cvv)).setText("123");
        add.findViewById(R.id.Button_add_card).performClick();
        says(add, add.getString(R.string.invalid_card_detail_msg));
        assertTrue(!add.isFinishing());
    }

    void says(Activity a, String text) {
        assertTrue(Host.texts(a).toString(), host.await(() -> Host.texts(a).contains(text)));
        ShadowDialog.getLatestDialog().dismiss();
    }
}
