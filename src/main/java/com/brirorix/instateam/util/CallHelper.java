/*
 * Places phone calls from a BaseActivity. requestCall stores the application context on a lazily
 * created shared instance and asks the activity for CALL_PHONE. Once that is granted, it checks
 * for telephony and a non-empty number before running placeCall. placeCall registers a
 * CallStateListener first and only then starts an ACTION_CALL intent, so the listener is in place
 * before the call begins. The listener unregisters itself once a call has gone off-hook and back
 * to idle. placeCall reads instance.context and instance.phoneNumber, so both must be set before
 * it runs.
 */
package com.brirorix.instateam.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;

/**
 * One shared instance holds the application context and number of the latest request. Each
 * request replaces them, and the static field keeps that application context after the call.
 */
public class CallHelper {
    /**
     * Created on the first requestCall and never cleared.
     */
    private static CallHelper instance;
    Context context;
    PhoneStateListener phoneListener;
    TelephonyManager telephonyManager;
    private String phoneNumber;

    private static void placeCall(Runnable onFinishCall) {
        // Unregisters the previous request's listener, so repeated calls leave only one listener
        // registered.
        if (instance.phoneListener != null && instance.telephonyManager != null) {
            instance.telephonyManager.listen(instance.phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        instance.phoneListener = instance.new CallStateListener(instance.context, onFinishCall);
        instance.telephonyManager = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
        instance.telephonyManager.listen(instance.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + instance.phoneNumber));
        // Needed because the call is started from the application context, not from an activity.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.context.startActivity(callIntent);
    }

    class CallStateListener extends PhoneStateListener {
        /**
         * Set on OFFHOOK, so an IDLE report that arrives before the call starts does not
         * unregister the listener.
         */
        boolean inCall = false;

        public CallStateListener(Context context, Runnable onFinishCall) {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) inCall = true;

            if (inCall && state == TelephonyManager.CALL_STATE_IDLE) {
                inCall = false;

                // This is the enclosing instance's telephonyManager, the one this listener was
                // registered on in placeCall.
                telephonyManager.listen(this, LISTEN_NONE);
            }
        }
    }

    public static void requestCall(final String phoneNumber, final Context context) {

        if (instance == null) instance = new CallHelper();

        // Stored even when the request is dropped on the next line.
        instance.context = context == null ? null : context.getApplicationContext();

        // Only a BaseActivity can run the permission flow; any other context returns with no
        // feedback.
        if (context == null || !(context instanceof BaseActivity)) return;

        ((BaseActivity)context).checkPermissionAndRun(R.string.permission_for_phone_calls, R.string.need_to_allow_access_to_call, R.string.permission_toast_for_phone_calls, Manifest.permission.CALL_PHONE, new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {

                Logger.logLine("CallHelper", "requestForCall()");

                if (!UiUtils.hasTelephony(context)) {
                    ToastUtils.showToast(R.string.toast_call_feature_not_supported, context, true);

                } else if (!TextUtils.isEmpty(phoneNumber) && context != null) {

                    // Saved on the shared instance because placeCall reads the number from there.
                    instance.phoneNumber = phoneNumber;
                    placeCall(null);

                } else {
                    ToastUtils.showToast(R.string.phone_number_not_available, context, true);
                }
            }

            @Override
            public void onDenied() {
                Logger.logLine("CallHelper", "requestForCall() : denied by user");
            }
        });

    }

}
