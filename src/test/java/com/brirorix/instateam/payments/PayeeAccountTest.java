/*
 * Drives the payee-account screen opened from payment settings. Connecting starts with accepting
 * terms in a web view, then filling the PayPal dialog, then Stripe's connect page. The test calls
 * the web view client's shouldOverrideUrlLoading directly to stand for that page redirecting back
 * to host.url with a code or an error. The first test ends with one payee left on the server after
 * the PayPal row is deleted. The second checks that a denied redirect closes the page, shows the
 * error description as a toast and adds no account.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.ProfilePaymentAccountsActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 126: a coach connects a PayPal and a Stripe payee account, then disconnects the PayPal one. */
public class PayeeAccountTest extends FromHome {
    @Test
    public void connectPayPalAndStripeThenDisconnectPayPal() {
        Activity settings = more(R.id.TextView_payment_settings);
        Host.tap(settings.findViewById(R.id.RelativeLayout_stripe_account_container));
        Activity accounts = host.next();
        assertTrue(String.valueOf(accounts), accounts instanceof ProfilePaymentAccountsActivity);
        host.settle(accounts);
        // PayPal connect first shows the terms in a web view; agreeing returns to the accounts
        // screen with the PayPal details dialog open.
        Host.tap(accounts.findViewById(R.id.Button_paypal_connect));
        Activity terms = host.next();
        assertTrue(String.valueOf(terms), terms instanceof CustomWebViewActivity);
        Host.tap(terms.findViewById(R.id.Button_I_agree));
        DuesTest.back(host, terms, accounts);
        android.app.Dialog d = ShadowDialog.getLatestDialog(); // the PayPal id dialog
        ((EditText) d.findViewById(R.id.EditText_first_name)).setText("Pat");
        ((EditText) d.findViewById(R.id.EditText_last_name)).setText("Payee");
        ((EditText) d.findViewById(R.id.EditText_email)).setText("pay@example.com");
        ((EditText) d.findViewById(R.id.EditText_email_confirm)).setText("pay@example.com");
        DuesTest.tap(accounts.getString(R.string.connect));
        // Awaited because the account is listed only after the server answers.
        assertTrue(Host.texts(accounts).toString(), host.await(() -> Host.texts(accounts).contains("pay@example.com")));

        Host.tap(accounts.findViewById(R.id.Button_stripe_connect)); // terms agreed already: Stripe's connect page
        Activity web = host.next();
        // The connect page is checked through the intent's URL extra, which must point at the stub
        // server's path, rather than through page content.
        assertEquals(host.url + "/stripe/connect", web.getIntent().getStringExtra("CustomWebviewFragment#web_url"));
        WebView view = web.findViewById(R.id.WebView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, host.url + "/?code=ac_123"); // Stripe's host redirects back (a host boundary)
        // A redirect carrying a code finishes the page, and the new account then appears under the
        // coach's own address.
        assertTrue(web.isFinishing());
        DuesTest.back(host, web, accounts);
        assertTrue(Host.texts(accounts).toString(), host.await(() -> Host.texts(accounts).contains("coach@example.com")));

        // The delete icon is looked up in the row holding the PayPal address, which leaves the
        // Stripe row alone.
        android.view.View row = (android.view.View) DuesTest.textView(accounts.getWindow().getDecorView(), "pay@example.com").getParent(); // the PayPal row
        Host.tap(row.findViewById(R.id.ImageView_delete_account));
        // The result is ignored and the condition holds at once; the call comes before tapping
        // delete in the confirmation.
        host.await(() -> true);
        DuesTest.tap(accounts.getString(R.string.delete));
        assertTrue(host.await(() -> !Host.texts(accounts).contains("pay@example.com")));
        // Exactly one payee remains, and the next line checks it is not the PayPal one.
        assertEquals(1, host.get("/payment/profile", coach).getAsJsonArray("users").size()); // Stripe's is left
        assertFalse(host.get("/payment/profile", coach).toString().contains("pay@example.com"));
    }

    @Test
    public void stripeConnectDeniedClosesTheConnectPage() {
        Activity settings = more(R.id.TextView_payment_settings);
        Host.tap(settings.findViewById(R.id.RelativeLayout_stripe_account_container));
        Activity accounts = host.next();
        host.settle(accounts);
        Host.tap(accounts.findViewById(R.id.Button_paypal_connect));
        Activity terms = host.next();
        Host.tap(terms.findViewById(R.id.Button_I_agree));
        DuesTest.back(host, terms, accounts);
        // Dismissing the PayPal dialog skips that account, but the terms stay agreed, so Stripe
        // connect opens its page directly.
        ShadowDialog.getLatestDialog().dismiss(); // no PayPal account this time
        Host.tap(accounts.findViewById(R.id.Button_stripe_connect));
        Activity web = host.next();
        WebView view = web.findViewById(R.id.WebView);
        // Stripe's host redirects back after the user denies: an error code, no authorization code
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                host.url + "/?error_code=access_denied&error_description=Denied");
        assertTrue(web.isFinishing());
        // The toast shows the error_description value from the redirect.
        assertEquals("Denied", ShadowToast.getTextOfLatestToast());
        DuesTest.back(host, web, accounts);
        // No account is added after the denial, so the coach's address never shows.
        assertFalse(Host.texts(accounts).toString(), Host.texts(accounts).contains("coach@example.com"));
    }
}
