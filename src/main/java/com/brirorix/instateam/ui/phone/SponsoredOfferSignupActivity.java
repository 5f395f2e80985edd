/*
 * Lets the user accept a sponsor offer's rules and sign up for it. onCreate shows the business
 * name, shows the rules link only when a URL was passed, and disables the sign-up button and
 * checkbox when the caller says the user is already registered. signUp requires the checkbox and a
 * connection, sends the offer id from the intent, and on a success status shows a toast and
 * finishes with RESULT_OK. requestPending keeps a second tap from sending a duplicate request.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.OfferSignupSuccessResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the user up for a sponsor's reward offer (POST /spns/signup) once they accepted the
 * offer's rules, which open in the web view.
 */
public class SponsoredOfferSignupActivity extends BaseActivity {
    private static final String TAG = "SponsoredOfferSignupActivity";
    public static final String STRING_EXTRA_RULES_URL = TAG + "#STRING_EXTRA_RULES_URL";
    public static final String STRING_EXTRA_OFFER_ID = TAG + "#STRING_EXTRA_OFFER_ID";
    public static final String STRING_EXTRA_BUSINESS_NAME = TAG + "#STRING_EXTRA_BUSINESS_NAME";
    /**
     * When true, the screen opens read-only: sign-up and the checkbox are disabled.
     */
    public static final String REGISTERED_FOR_OFFER = TAG + "#REGISTERED_FOR_OFFER";
    private static final int STATUS_SUCCESS = 200;

    private CheckBox agreeCheckBox;
    /**
     * Set before the request is enqueued and cleared in both callbacks.
     */
    private boolean requestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsored_offer_signup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sign_up);
        ((TextView) findViewById(R.id.TextView_business_name)).setText(getIntent().getStringExtra(STRING_EXTRA_BUSINESS_NAME));
        agreeCheckBox = (CheckBox) findViewById(R.id.CheckBox_agree);
        agreeCheckBox.setText(R.string.agree_to_offer_rules);
        final String rulesUrl = getIntent().getStringExtra(STRING_EXTRA_RULES_URL);
        TextView rulesText = (TextView) findViewById(R.id.TextView_rules);
        rulesText.setText(R.string.terms_and_conditions);
        // Hidden when no URL was passed, so the listener below cannot be reached with a null URL.
        rulesText.setVisibility(TextUtils.isEmpty(rulesUrl) ? View.GONE : View.VISIBLE);
        rulesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SponsoredOfferSignupActivity.this, CustomWebViewActivity.class);
                // These literal keys must match the extra names the web view screen reads.
                intent.putExtra("CustomWebviewFragment#web_url", rulesUrl);
                intent.putExtra("CustomWebviewFragment#title", getString(R.string.terms_and_conditions));
                startActivity(intent);
            }
        });
        TextView signUpButton = (TextView) findViewById(R.id.Button_sign_up);
        signUpButton.setText(R.string.sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        // Disabling the button also keeps signUp from running for an offer the user already
        // joined.
        if (getIntent().getBooleanExtra(REGISTERED_FOR_OFFER, false)) {
            signUpButton.setEnabled(false);
            agreeCheckBox.setEnabled(false);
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

    private void signUp() {
        // Ignores taps while a signup request is still running.
        if (requestPending) {
            return;
        }
        // The checkbox is required; the prompt reuses its label text.
        if (!agreeCheckBox.isChecked()) {
            showMessageRes(R.string.agree_to_offer_rules);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        requestPending = true;
        showProgressIndicator();
        Call<OfferSignupSuccessResponse> call = RequestManager.getInstance().getSignedUpOffersService(this)
                .signUpOffer(getIntent().getStringExtra(STRING_EXTRA_OFFER_ID));
        networkCalls.add(call);
        call.enqueue(new Callback<OfferSignupSuccessResponse>() {
            @Override
            public void onResponse(Call<OfferSignupSuccessResponse> call, Response<OfferSignupSuccessResponse> response) {
                requestPending = false;
                networkCalls.remove(call);
                // After finishing, views and the progress indicator are left alone.
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                OfferSignupSuccessResponse body = response.body();
                // Example: status 200 shows the success toast and closes the screen; status 400
                // with error.msg "Offer closed" shows that text and leaves the form open for
                // another try.
                if (body != null && body.status == STATUS_SUCCESS) {
                    ToastUtils.showToast(R.string.offer_signup_success, SponsoredOfferSignupActivity.this, true);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<OfferSignupSuccessResponse> call, Throwable t) {
                requestPending = false;
                networkCalls.remove(call);
                if (!isFinishing()) {
                    hideProgressIndicator();
                    // A canceled call only hides the progress indicator and shows no error.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }
}
