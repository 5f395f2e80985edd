/*
 * Acts as a payment settings menu with three tappable rows: payment accounts, saved payment
 * methods with card editing enabled, and a payment history web page. It also fills a hint from
 * HTML and hides the soft keyboard when the screen is touched and when the activity pauses.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.UiUtils;

public class PaymentSettingsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Opens the payment accounts screen; it passes no extras.
        findViewById(R.id.RelativeLayout_stripe_account_container).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(PaymentSettingsActivity.this, ProfilePaymentAccountsActivity.class));
            }
        });

        findViewById(R.id.RelativeLayout_payment_methods_container).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PaymentSettingsActivity.this, PaymentMethodActivity.class);
                // The extra key is a literal string, so it must match the key that
                // PaymentMethodActivity reads; true turns on its card edit and delete options.
                intent.putExtra("PaymentMethodActivity#BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.RelativeLayout_payment_history_container).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PaymentSettingsActivity.this, CustomWebViewActivity.class);
                // These literal keys must match the keys the web view screen reads; together they
                // pass the payment report URL, the page title and a flag to show interstitial ads.
                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.paymentReportUrl());
                intent.putExtra("CustomWebviewFragment#title", getString(R.string.my_payments));
                intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.TextView_stripe_accounts_hint)).setText(UiUtils.toSpannedHtml(getString(R.string.receive_payments_via_stripe_or_paypal)));

        // A touch listener for root view/ whole screen and if touched we hide previously shown SoftKeyboard
        UiUtils.hideKeyboard(this, findViewById(R.id.root_view));
        // Hides the keyboard on every touch and returns false, so the touch is not consumed and
        // child views still receive it.
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                UiUtils.hideKeyboard(PaymentSettingsActivity.this, findViewById(R.id.root_view));
                return false;
            }
        });
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("PaymentSettingsActivity", "onDestroy()");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation simply finishes this screen; the call then still falls through to
            // super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.logMessage("PaymentSettingsActivity", "onSaveInstanceState ");
        super.onSaveInstanceState(outState);
    }



    @Override
    protected  void onPause()
    {
        Logger.logLine("PaymentSettingsActivity", "onPause()");
        // Dismisses any open dialog and hides the keyboard before pausing, so neither stays on
        // screen after the activity leaves the foreground.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        UiUtils.hideKeyboard(this, findViewById(R.id.root_view));
        super.onPause();
    }

}
