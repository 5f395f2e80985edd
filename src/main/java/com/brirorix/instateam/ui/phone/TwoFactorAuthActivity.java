/*
 * Reads its mode from intent extras in onCreate and sends users whose stored profile has no
 * two-factor PIN to TwoFactorAuthSettingActivity. submit trims the PIN and then either returns it
 * straight to the caller or builds a signed enable or disable request for the listed ids. The
 * signature covers the method, URI, a timestamp and the PIN, and the same timestamp is sent with
 * the call. On a 200 status the activity finishes with RESULT_OK and the requested state; errors
 * keep the screen open so the PIN can be entered again.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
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
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.SignatureUtil;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks for the user's two-factor PIN. With BOOLEAN_EXTRA_REQUEST_PIN the PIN is handed back to the
 * caller (PAYLOAD_EXTRA_REQUESTED_PIN), which signs its own protected request with it. Otherwise
 * the screen turns two-factor protection on or off for the given entities (REQUEST_URI, e.g.
 * "tfa/event/enable", signed with the PIN) and returns the new state
 * (PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG).
 */
public class TwoFactorAuthActivity extends BaseActivity {
    private static final String TAG = "TwoFactorAuthActivity";
    public static final String BOOLEAN_EXTRA_REQUEST_PIN = TAG + "#BOOLEAN_EXTRA_REQUEST_PIN";
    public static final String STRING_EXTRA_ENTITY_NAME = TAG + "#STRING_EXTRA_ENTITY_NAME";
    public static final String STRING_EXTRA_ENTITY_IDS = TAG + "#STRING_EXTRA_ENTITY_IDS";
    public static final String REQUEST_URI = TAG + "#REQUEST_URI";
    public static final String REQUEST_METHOD = TAG + "#REQUEST_METHOD";
    /**
     * True asks to enable protection and false to disable it; the flag also picks the prompt text.
     * A missing extra means disable.
     */
    public static final String BOOLEAN_EXTRA_2FA_REQUEST_FLAG = TAG + "#BOOLEAN_EXTRA_2FA_REQUEST_FLAG";
    public static final String PAYLOAD_EXTRA_REQUESTED_PIN = TAG + "#PAYLOAD_EXTRA_REQUESTED_PIN";
    public static final String PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG = TAG + "#PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG";
    private static final int STATUS_SUCCESS = 200;

    private EditText pinText;
    /**
     * In PIN-only mode this screen makes no network call of its own.
     */
    private boolean pinOnly;
    private boolean enable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor_auth);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pinOnly = getIntent().getBooleanExtra(BOOLEAN_EXTRA_REQUEST_PIN, false);
        enable = getIntent().getBooleanExtra(BOOLEAN_EXTRA_2FA_REQUEST_FLAG, false);

        pinText = (EditText) findViewById(R.id.EditText_pin);
        pinText.setHint(R.string.enter_two_factor_pin);
        // The confirm field in the shared layout is only needed when setting a new PIN, not when
        // entering one.
        findViewById(R.id.EditText_confirm_pin).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.TextView_message)).setText(pinOnly ? R.string.enter_two_factor_pin
                : enable ? R.string.enter_pin_to_enable_two_factor : R.string.enter_pin_to_disable_two_factor);
        TextView submit = (TextView) findViewById(R.id.Button_submit);
        submit.setText(R.string.ok);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Protection of an entity rests on the account's PIN, so that has to be set up first.
        if (!PreferenceStore.getUserProfile().tfaEnabled) {
            // The button opens the settings screen and closes this one without setting a result,
            // so the caller gets RESULT_CANCELED.
            showMessageResWithListener(R.string.set_up_two_factor_first, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(TwoFactorAuthActivity.this, TwoFactorAuthSettingActivity.class));
                    finish();
                }
            });
        }
    }

    private void submit() {
        String pin = pinText.getText().toString().trim();
        // Only emptiness is checked here; there is no length check on this screen.
        if (TextUtils.isEmpty(pin)) {
            showMessageRes(R.string.enter_two_factor_pin);
            return;
        }
        if (pinOnly) {
            Intent result = new Intent();
            // The PIN goes back in the result intent, and the caller builds its own signature from
            // it.
            result.putExtra(PAYLOAD_EXTRA_REQUESTED_PIN, pin);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        String entityName = getIntent().getStringExtra(STRING_EXTRA_ENTITY_NAME);
        String uri = getIntent().getStringExtra(REQUEST_URI);
        String method = getIntent().getStringExtra(REQUEST_METHOD);
        ArrayList<String> ids = getIntent().getStringArrayListExtra(STRING_EXTRA_ENTITY_IDS);
        HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
        // A missing ids extra sends an empty list rather than null, so the body always has an ids
        // key.
        body.put("ids", ids != null ? ids : new ArrayList<String>());
        // One timestamp feeds both the signature and the request, so the two always carry the same
        // value.
        long timestamp = System.currentTimeMillis();
        // The method defaults to PUT when the extra is missing or empty, and the URI extra goes in
        // unchanged, e.g. "tfa/event/enable".
        String signature = SignatureUtil.buildSignature(TextUtils.isEmpty(method) ? "PUT" : method, uri, timestamp, pin);

        RequestManager.TfaService service = RequestManager.getInstance().getTwoFactorAuthService(this);
        Call<CommonResponse> call = enable ? service.enableTfa(timestamp, signature, entityName, body)
                : service.disableTfa(timestamp, signature, entityName, body);
        showProgressIndicator();
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                networkCalls.remove(call);
                // Once the activity is finishing, no view is touched.
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                CommonResponse result = response.body();
                if (result != null && result.status == STATUS_SUCCESS) {
                    Intent data = new Intent();
                    // Returns the flag taken from the intent, not a value read from the response.
                    data.putExtra(PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG, enable);
                    setResult(Activity.RESULT_OK, data);
                    finish();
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
                    // A cancelled call ends silently; other failures show the network message.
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
