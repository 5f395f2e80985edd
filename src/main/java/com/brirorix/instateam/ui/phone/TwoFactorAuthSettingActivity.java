/*
 * Shows whether the account PIN is on, as stored in the cached user profile, and lets the user
 * switch it. showState redraws the message, button and confirm field from that flag and clears
 * both inputs. submit checks the PIN and sends it to the account enable or disable endpoint. On a
 * 200 status it writes the new flag back to the profile and calls showState again, so the screen
 * stays open and shows the new state.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The account's two-factor setting (More tab): turning it on sets the PIN that later signs
 * protected team, event and fundraiser changes (TwoFactorAuthActivity); turning it off needs the
 * PIN. The PIN goes to the server in the Authorization header of the TfaService code call.
 */
public class TwoFactorAuthSettingActivity extends BaseActivity {
    private static final String TAG = "TwoFactorAuthSettingActivity";
    private static final int STATUS_SUCCESS = 200;
    /**
     * After trimming, shorter PINs are rejected before any request: "1234" passes, while " 123 "
     * trims to three characters and fails.
     */
    private static final int MIN_PIN_LENGTH = 4;

    private EditText pinText;
    private EditText confirmPinText;
    private TextView messageText;
    private TextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor_auth);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pinText = (EditText) findViewById(R.id.EditText_pin);
        confirmPinText = (EditText) findViewById(R.id.EditText_confirm_pin);
        messageText = (TextView) findViewById(R.id.TextView_message);
        submitButton = (TextView) findViewById(R.id.Button_submit);
        pinText.setHint(R.string.enter_two_factor_pin);
        confirmPinText.setHint(R.string.confirm_pin);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        showState();
    }

    /**
     * Read from the stored profile on each call, so it reflects the last save made in the success
     * callback.
     */
    private boolean isEnabled() {
        return PreferenceStore.getUserProfile().tfaEnabled;
    }

    private void showState() {
        boolean enabled = isEnabled();
        messageText.setText(enabled ? R.string.two_factor_is_on : R.string.two_factor_is_off);
        submitButton.setText(enabled ? R.string.disable : R.string.enable);
        // Confirmation is asked for only when setting a new PIN.
        confirmPinText.setVisibility(enabled ? View.GONE : View.VISIBLE);
        pinText.setText(null);
        confirmPinText.setText(null);
    }

    private void submit() {
        // The action is the opposite of the current state: if two-factor is on, this submit turns
        // it off.
        final boolean enable = !isEnabled();
        String pin = pinText.getText().toString().trim();
        if (pin.length() < MIN_PIN_LENGTH) {
            showMessageRes(R.string.enter_two_factor_pin);
            return;
        }
        // A mismatch only matters when enabling; when disabling, the confirm field is hidden and
        // ignored.
        if (enable && !pin.equals(confirmPinText.getText().toString().trim())) {
            showMessageRes(R.string.pin_mismatch);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getTwoFactorAuthService(this)
                .submitTwoFactorAuthCode(pin, AppConfig.baseUrl + "/tfa/account/" + (enable ? "enable" : "disable"));
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                networkCalls.remove(call);
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                CommonResponse result = response.body();
                if (result != null && result.status == STATUS_SUCCESS) {
                    UserProfile profile = PreferenceStore.getUserProfile();
                    // The stored flag changes only after the server accepts, so a failed call
                    // leaves both the profile and the screen as they were.
                    profile.tfaEnabled = enable;
                    PreferenceStore.saveUserProfile(profile);
                    ToastUtils.showToast(enable ? R.string.two_factor_is_on : R.string.two_factor_is_off,
                            TwoFactorAuthSettingActivity.this, false);
                    // RESULT_OK tells the caller that the setting changed, even though this screen
                    // stays open.
                    setResult(RESULT_OK);
                    showState();
                } else if (result != null && result.error != null && !TextUtils.isEmpty(result.error.msg)) {
                    showMessageText(result.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                networkCalls.remove(call);
                if (!isFinishing()) {
                    hideProgressIndicator();
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
