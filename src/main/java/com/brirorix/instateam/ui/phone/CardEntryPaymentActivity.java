/*
 * Abstract base for screens that pay through a card form. If needsCardEntry() is false,
 * onPostCreate hides the form and calls sendPurchase at once without a token. Otherwise the pay
 * button runs payWithCard, which checks the terms box, builds and validates a Stripe Card, asks
 * Stripe for a token, and passes the token id to sendPurchase. sendPurchase enqueues the
 * subclass's buy() call; on status 200 it replaces the form with the success panel and
 * referenceNumber(), and on failure it shows the form again for a retry. The paying flag covers
 * each stage, tokenizing and then sending, so repeated taps start no second request.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The card form of DonationCardPaymentActivity's layout shared by the ticket and sale payment
 * screens: the card is turned into a payment token, then the subclass sends its purchase; the
 * reference number is shown on success. A subclass that needs no card entry pays at once.
 */
abstract class CardEntryPaymentActivity extends BaseActivity {
    private static final int STATUS_SUCCESS = 200;
    /**
     * True while the Stripe token request or the purchase call is running; both payWithCard and
     * sendPurchase return early while it is set.
     */
    private boolean paying;

    /** True when the purchase needs the card form (no saved card or other method chosen). */
    abstract boolean needsCardEntry();

    /** Sends the purchase with the token (null without card entry) and the save-card choice. */
    abstract Call<? extends CommonResponse> buy(String paymentToken, boolean saveCard);

    /** The reference number of a successful purchase, if the response has one. */
    abstract String referenceNumber(CommonResponse response);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout has a success panel and a card-scan link; both are hidden until
        // needed, and the scan link is never shown here.
        setContentView(R.layout.activity_donation_card_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.ScrollView_payment_success_container).setVisibility(View.GONE);
        findViewById(R.id.TextView_scan_credit_card).setVisibility(View.GONE);
        TextView terms = (TextView) findViewById(R.id.TextView_agree_to_rules);
        // The terms text comes from an HTML string resource; tapping it opens the card terms page
        // in the web view activity.
        terms.setText(UiUtils.toSpannedHtml(getString(R.string.accept_terms_and_conditions_to_proceed)));
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardEntryPaymentActivity.this, CustomWebViewActivity.class);
                // The extra keys are literals that must match the keys the web view screen reads.
                intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.cardTermsUrl());
                startActivity(intent);
            }
        });
        findViewById(R.id.TextView_pay_now_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithCard();
            }
        });
        findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && !needsCardEntry()) {
            findViewById(R.id.ScrollView).setVisibility(View.GONE);
            findViewById(R.id.TextView_pay_now_action).setVisibility(View.GONE);
            sendPurchase(null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assumes the id names an EditText; the result is trimmed, so "  12 " reads as "12".
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void payWithCard() {
        if (paying) {
            return;
        }
        if (!((CheckBox) findViewById(R.id.CheckBox_agree_to_rules)).isChecked()) {
            showMessageRes(R.string.accept_terms_and_conditions_to_proceed);
            return;
        }
        Card card;
        try {
            // Integer.valueOf throws for an empty or non-numeric month or year, for example "" or
            // "ab"; that case is mapped to a null card and reported the same way as a card Stripe
            // rejects.
            card = new Card(text(R.id.EditText_card_number), Integer.valueOf(text(R.id.EditText_month)),
                    Integer.valueOf(text(R.id.EditText_year)), text(R.id.EditText_cvv));
        } catch (NumberFormatException e) {
            card = null;
        }
        // validateCard is Stripe's own check of the card data before any network use.
        if (card == null || !card.validateCard()) {
            showMessageRes(R.string.invalid_card_detail_msg);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        paying = true;
        showProgressIndicator();
        // The stored user profile's test flag selects the debug key; otherwise the normal
        // publishable key is used.
        String publishableKey = getString(PreferenceStore.getUserProfile().test
                ? R.string.stripe_debug_key : R.string.com_stripe_publishable_key);
        // Read now, before the asynchronous token request, so the choice is fixed at the moment
        // Pay is tapped.
        final boolean saveCard = ((CheckBox) findViewById(R.id.CheckBox_save_card_for_future)).isChecked();
        new Stripe(this, publishableKey).createToken(card, new TokenCallback() {
            @Override
            public void onSuccess(Token token) {
                // Must be cleared before sendPurchase, which returns at once while paying is true.
                paying = false;
                hideProgressIndicator();
                sendPurchase(token.getId(), saveCard);
            }

            @Override
            public void onError(Exception error) {
                paying = false;
                hideProgressIndicator();
                // Shows Stripe's message when it has one, otherwise a generic retry message.
                if (error != null && !TextUtils.isEmpty(error.getLocalizedMessage())) {
                    showMessageText(error.getLocalizedMessage());
                } else {
                    showMessageRes(R.string.retry_adding_payment_card);
                }
            }
        });
    }

    /**
     * buy() may return a call for any CommonResponse subtype; it is cast so one Callback typed on
     * the base class can handle it, since only base-class fields are read here.
     */
    @SuppressWarnings("unchecked")
    private void sendPurchase(String paymentToken, boolean saveCard) {
        if (paying) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        paying = true;
        showProgressIndicator();
        Call<CommonResponse> call = (Call<CommonResponse>) buy(paymentToken, saveCard);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                paying = false;
                networkCalls.remove(call);
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                CommonResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    // The subclass pulls the reference number from the body; a null or empty value
                    // hides the reference line.
                    showSuccess(referenceNumber(body));
                } else {
                    // Restoring the form matters most on the no-card path, where onPostCreate hid
                    // it before sending.
                    findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_pay_now_action).setVisibility(View.VISIBLE);
                    if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                        showMessageText(body.error.msg);
                    } else {
                        showMessageRes(R.string.network_error);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                paying = false;
                networkCalls.remove(call);
                if (!isFinishing()) {
                    hideProgressIndicator();
                    // As with an error response, the form and pay button come back so the user can
                    // try again.
                    findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_pay_now_action).setVisibility(View.VISIBLE);
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }

    private void showSuccess(String reference) {
        // The result is set before the user taps Done, so the caller still sees RESULT_OK if the
        // screen is closed another way; Up is disabled so the success panel is the last state.
        setResult(RESULT_OK);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.success);
        findViewById(R.id.ScrollView).setVisibility(View.GONE);
        findViewById(R.id.TextView_pay_now_action).setVisibility(View.GONE);
        findViewById(R.id.ScrollView_payment_success_container).setVisibility(View.VISIBLE);
        TextView referenceText = (TextView) findViewById(R.id.TextView_reference_number);
        findViewById(R.id.TextView_copy_reference_number).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(reference)) {
            referenceText.setVisibility(View.VISIBLE);
            // The reference_number_x string is filled with the reference by String.format and
            // rendered as HTML.
            referenceText.setText(UiUtils.toSpannedHtml(String.format(getString(R.string.reference_number_x), reference)));
        } else {
            referenceText.setVisibility(View.GONE);
        }
    }
}
