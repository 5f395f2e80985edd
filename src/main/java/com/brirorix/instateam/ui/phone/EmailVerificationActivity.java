/*
 * Keeps the user on a verification screen until a profile request reports the address as valid.
 * onResume runs a silent check, while the three buttons resend the mail, change the address, or
 * run a check that reports its outcome. The checking flag lets only one profile request run at a
 * time. A valid result stores the verified state, then launchNextScreen starts the screen named in
 * the intent and finishes. Every request joins networkCalls and is dropped through finishCall.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ProfileResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.ToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks an e-mail account to confirm its address. The confirmation mail can be sent again, the
 * address corrected, and the account re-checked; once the server reports the address valid, the
 * screen the caller named is started (as LoginActivity does after a verified login).
 */
public class EmailVerificationActivity extends BaseActivity {
    private static final String TAG = "EmailVerificationActivity";
    /**
     * The three extras are read only in launchNextScreen; the payload is passed on unchanged.
     */
    public static final String IS_NEW_SCREEN_LAUNCH_NEEDED = TAG + "#IS_NEW_SCREEN_LAUNCH_NEEDED";
    public static final String NEW_SCREEN_CLASS_NAME = TAG + "#NEW_SCREEN_CLASS_NAME";
    public static final String STRING_EXTRA_NEW_SCREEN_PAYLOAD = TAG + "#STRING_EXTRA_NEW_SCREEN_PAYLOAD";
    private static final int STATUS_SUCCESS = 200;

    private TextView emailText;
    /**
     * True while a profile request is in flight; any further checkVerification call returns at
     * once, so a button tap during a silent check is ignored.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        emailText = (TextView) findViewById(R.id.TextView_email);
        emailText.setText(PreferenceStore.getUserEmailId());
        ((TextView) findViewById(R.id.TextView_message)).setText(R.string.verify_email_msg);
        ((TextView) findViewById(R.id.Button_resend)).setText(R.string.resend);
        ((TextView) findViewById(R.id.Button_change_email)).setText(R.string.change_email_id);
        ((TextView) findViewById(R.id.Button_continue)).setText(R.string.i_have_verified_email);
        findViewById(R.id.Button_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendConfirmation();
            }
        });
        findViewById(R.id.Button_change_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeEmailDialog();
            }
        });
        findViewById(R.id.Button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerification(true);
            }
        });
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so a check runs as soon as the screen first
        // opens.
        super.onResume();
        // The user usually comes back from the mail app; check quietly whether the link was opened.
        checkVerification(false);
    }

    private void resendConfirmation() {
        Logger.logMessage(TAG, "resendConfirmation()");
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getUserProfileService(this).sendConfirmation();
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse body = response.body();
                // Success needs both an HTTP success and a status of 200 in the body; anything
                // else goes to showError.
                if (response.isSuccessful() && body != null && body.status == STATUS_SUCCESS) {
                    ToastUtils.showToast(R.string.verification_email_sent, EmailVerificationActivity.this, true);
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void showChangeEmailDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.enter_new_email_id);
        // The field starts with the stored address, so small corrections need no retyping.
        input.setText(PreferenceStore.getUserEmailId());
        showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.change_email_id)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = input.getText().toString().trim();
                        // An invalid address shows a message and closes the dialog without sending
                        // a request.
                        if (!EmailUtils.isValidEmail(email, false)) {
                            showMessageRes(R.string.invalid_email_id);
                        } else {
                            updateEmail(email);
                        }
                    }
                }));
    }

    private void updateEmail(final String email) {
        Logger.logMessage(TAG, "updateEmail()");
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getChangeEmailService(this).updateEmail(email);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse body = response.body();
                if (response.isSuccessful() && body != null && body.status == STATUS_SUCCESS) {
                    // The stored address and the label change only after the server accepts the
                    // new one.
                    PreferenceStore.setUserEmailId(email);
                    emailText.setText(email);
                    ToastUtils.showToast(R.string.email_updated, EmailVerificationActivity.this, true);
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    /**
     * Reads the profile; a valid address marks the account verified and moves on. userAsked shows
     * the outcome when the address is still unconfirmed.
     */
    private void checkVerification(final boolean userAsked) {
        if (checking) {
            return;
        }
        checking = true;
        // Silent checks show no progress indicator.
        if (userAsked) {
            showProgressIndicator();
        }
        Call<ProfileResponse> call = RequestManager.getInstance().getUserProfileService(this).getProfile();
        networkCalls.add(call);
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // Cleared before finishCall so the flag resets even if the screen is finishing.
                checking = false;
                if (!finishCall(call)) {
                    return;
                }
                ProfileResponse body = response.body();
                if (response.isSuccessful() && body != null && body.status == STATUS_SUCCESS
                        && body.profile != null && body.profile.validEmail) {
                    PreferenceStore.setUserEmailVerified(true);
                    launchNextScreen();
                } else if (userAsked) {
                    // A non-200 body shows the server error; a missing body, a missing profile or
                    // an address not yet valid shows the not-verified message.
                    if (body != null && body.status != STATUS_SUCCESS) {
                        showError(body);
                    } else {
                        showMessageRes(R.string.email_not_verified_yet);
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                checking = false;
                // Failures of silent checks and cancelled calls show nothing.
                if (finishCall(call) && userAsked && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void launchNextScreen() {
        Logger.logMessage(TAG, "launchNextScreen()");
        Intent intent = getIntent();
        String className = intent.getStringExtra(NEW_SCREEN_CLASS_NAME);
        // The next screen starts only when the flag is set and a class name is given; in every
        // case the result is RESULT_OK and this screen finishes.
        if (intent.getBooleanExtra(IS_NEW_SCREEN_LAUNCH_NEEDED, false) && !TextUtils.isEmpty(className)) {
            Intent next = new Intent();
            next.setClassName(this, className);
            String payload = intent.getStringExtra(STRING_EXTRA_NEW_SCREEN_PAYLOAD);
            if (payload != null) {
                // The payload goes out under LoginActivity's key, so the next screen reads the
                // same extra as it does after a verified login.
                next.putExtra(LoginActivity.STRING_EXTRA_NEW_SCREEN_PAYLOAD, payload);
            }
            startActivity(next);
        }
        setResult(RESULT_OK);
        finish();
    }

    /** Removes a finished call; false when the screen is gone and the result is to be dropped. */
    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        hideProgressIndicator();
        return true;
    }

    private void showError(CommonResponse body) {
        // A null body or an empty error message falls back to the generic network error.
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }
}
