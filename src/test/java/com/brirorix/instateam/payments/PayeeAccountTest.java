package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.ProfilePaymentAccountsActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 126: a coach connects a PayPal and a Stripe payee account, then disconnects the PayPal one. */
public class PayeeAccountTest extends CoachWithTeam {
    @Test
    public void connectPayPalAndStripeThenDisconnectPayPal() {
        Activity accounts = host.start(new Intent(host.app, ProfilePaymentAccountsActivity.class)); // as payment settings opens it
        host.settle(accounts);
        accounts.findViewById(R.id.Button_paypal_connect).performClick();
        Activity terms = host.next();
        assertTrue(String.valueOf(terms), terms instanceof CustomWebViewActivity);
        terms.findViewById(R.id.Button_I_agree).performClick();
        DuesTest.back(host, terms, accounts);
        android.app.Dialog d = ShadowDialog.getLatestDialog(); // the PayPal id dialog
        ((EditText) d.findViewById(R.id.EditText_first_name)).setText("Pat");
        ((EditText) d.findViewById(R.id.EditText_last_name)).setText("Payee");
        ((EditText) d.findViewById(R.id.EditText_email)).setText("pay@example.com");
        ((EditText) d.findViewById(R.id.EditText_email_confirm)).setText("pay@example.com");
        DuesTest.tap(accounts.getString(R.string.connect));
        assertTrue(Host.texts(accounts).toString(), host.await(() -> Host.texts(accounts).contains("pay@example.com")));

        accounts.findViewById(R.id.Button_stripe_connect).performClick(); // terms agreed already: Stripe's connect page
        Activity web = host.next();
        assertEquals(host.url + "/stripe/connect", web.getIntent().getStringExtra("CustomWebviewFragment#web_url"));
        WebView view = web.findViewById(R.id.WebView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, host.url + "/?code=ac_123"); // Stripe's host redirects back (a host boundary)
        assertTrue(web.isFinishing());
        DuesTest.back(host, web, accounts);
        assertTrue(Host.texts(accounts).toString(), host.await(() -> Host.texts(accounts).contains("coach@example.com")));

        android.view.View row = (android.view.View) DuesTest.textView(accounts.getWindow().getDecorView(), "pay@example.com").getParent(); // the PayPal row
        row.findViewById(R.id.ImageView_delete_account).performClick();
        host.await(() -> true);
        DuesTest.tap(accounts.getString(R.string.delete));
        assertTrue(host.await(() -> !Host.texts(accounts).contains("pay@example.com")));
        assertEquals(1, host.get("/payment/profile", coach).getAsJsonArray("users").size()); // Stripe's is left
        assertFalse(host.get("/payment/profile", coach).toString().contains("pay@example.com"));
    }
}
