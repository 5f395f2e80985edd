/*
 * Registers the device's push token with the backend account service over HTTP. registerDevice
 * checks that a device id and login token are stored, then claims the shared registering flag so
 * only one registration runs at a time. It URL-encodes the token into a form body and calls
 * postRegistration up to MAX_ATTEMPTS times, with a jittered, doubling backoff. postRegistration
 * sends a form-encoded POST with headers from buildRequestParams and, on HTTP 200, hands the body
 * to parseResponse. parseResponse maps the JSON status to a Bundle whose result is only logged.
 */
package com.brirorix.instateam;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ServerUtilities {

    // BUNDLE EXTRA
    private static final String BUNDLE_EXTRA_RESPONSE_STATUS = "BUNDLE_EXTRA_RESPONSE_STATUS";

    private static final String BUNDLE_EXTRA_ERROR_MSG = "BUNDLE_EXTRA_ERROR_MSG";

    private static final String BUNDLE_EXTRA_ERROR_CODE = "BUNDLE_EXTRA_ERROR_CODE";


    /**
     * Shared across threads. registerDevice sets it under the class lock to claim the single
     * running registration, and it is reset to false when the attempt loop succeeds, runs out or
     * is interrupted, so a later token can be registered.
     */
    public static volatile boolean registering = false;
    /**
     * Supplies the 0 to 999 ms jitter added to the first backoff delay.
     */
    private static final Random random = new Random();

    // Parse wsResponse into a Bundle
    private static Bundle parseResponse(String wsResponse)
            throws JSONException {
        // Only the status field decides the outcome. "200" gives Success, and "500" gives Failure
        // plus any error msg and code. Any other or missing status leaves the status key unset,
        // which postRegistration logs as a failure. Malformed JSON throws JSONException up to
        // registerDevice's retry loop.
        Logger.logMessage("ServerUtilities", "parseFcmResult(): wsResponse = " + wsResponse);
        Bundle bundle = new Bundle();

        JSONObject json = new JSONObject(new JSONTokener(wsResponse));

        if (json.has("status")) {
            String status = json.getString("status");

            // Capture error in case status is equal to 500
            if (status.equals("500")) {
                if (json.has("error")) {
                    JSONObject errorObjects = json.getJSONObject("error");
                    if (errorObjects.has("msg")) {
                        String errorMsg = errorObjects.getString("msg");
                        bundle.putString(BUNDLE_EXTRA_ERROR_MSG, errorMsg);
                        Log.e("ServerUtilities", "parseFcmResult Error Msg: " + errorMsg);
                    }
                    if (errorObjects.has("code")) {
                        int errorCode = errorObjects.getInt("code");
                        bundle.putInt(BUNDLE_EXTRA_ERROR_CODE, errorCode);
                        Log.e("ServerUtilities", "parseFcmResult Error Msg: " + errorCode);
                    }
                }
                bundle.putString(BUNDLE_EXTRA_RESPONSE_STATUS, "Failure");
            } else if (status.equals("200")) {
                bundle.putString(BUNDLE_EXTRA_RESPONSE_STATUS, "Success");
            }
        }

        return bundle;
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint
     *            POST address.
     * @param params
     *            request parameters.
     * @throws IOException
     *             propagated from POST.
     */
    private static void postRegistration(String endpoint,
            Map<String, String> params, Context context) throws Exception {
        // Precondition: the endpoint must be a valid URL. A malformed one is rethrown as
        // IllegalArgumentException, which registerDevice catches and retries like any other
        // failure.
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            // Joins entries as key=value pairs separated by '&' without encoding them, so callers
            // must encode values first, as registerDevice does for the token. For example,
            // {deviceToken=abc} gives "deviceToken=abc".
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The byte length, not the character count, is declared, because fixed-length
            // streaming requires exactly that many bytes to be written.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // Identity and app headers from buildRequestParams are added on top of the base
            // request properties.
            HashMap<String, String> headerParams = buildRequestParams(context);
            if ((headerParams != null) && (!headerParams.isEmpty())) {
                Set<Map.Entry<String, String>> entrys = headerParams
                        .entrySet();
                for (Map.Entry<String, String> entry : entrys) {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200 throws, which sends control back to registerDevice's retry
            // loop. A 200 whose body says Failure is only logged and counts as done.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            } else {
                BufferedReader reader;
                StringBuilder readerBufffer = new StringBuilder();
                String readerLine;
                reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()), 4096);

                while ((readerLine = reader.readLine()) != null) {
                    readerBufffer.append(readerLine);
                }

                Logger.logLine(
                        "ServerUtilities",
                        "Response is " + readerBufffer);

                Bundle fcmResult;

                fcmResult = parseResponse(readerBufffer.toString());

                String responseStatus = fcmResult
                        .getString(BUNDLE_EXTRA_RESPONSE_STATUS);

                if ((responseStatus != null)
                        && (responseStatus.equalsIgnoreCase("Success"))) {
                    Logger.logLine("ServerUtilities",
                            "Regid Successfully send to server");
                } else {
                    Logger.logLine("ServerUtilities",
                            "Regid sending fail to server");
                }
            }
        } finally {
            if (conn != null) {
                // disconnect runs in finally, so the connection is released whether the post
                // succeeds or throws.
                conn.disconnect();
            }
        }
        // Reached only when no exception was thrown, so a successful post frees the registration
        // flag before registerDevice returns.
        registering = false;
    }

    /**
     * Session and identity headers are included only when their stored values are present.
     * Platform, version numbers, charset, content type, utc-offset and locale are always set.
     * app-id is added only for the two flavors checked at the end.
     */
    private static HashMap<String, String> buildRequestParams(Context context) {
        HashMap<String, String> headerParams = new HashMap<String, String>();
        /*
         * Set login token Params
         */
        String token = PreferenceStore.getLoginToken();
        if (!TextUtils.isEmpty(token)) {
            headerParams.put("token", token);
        }
        /*
         * Set login session Params
         */
        String session = PreferenceStore.getUserSession();
        if (!TextUtils.isEmpty(session)) {
            headerParams.put("session", session);
        }
        /*
         * Set device Params
         */
        String adId = PreferenceStore.getGoogleAdvertisementId();
        String deviceId = PreferenceStore.getUserDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            // For example, device id "d1" and advertising id "a9" give device "d1:a9". A null
            // advertising id gives just "d1", while an empty one still appends the colon.
            String device = deviceId
                    + ((adId != null) ? ":" + adId
                            : "");
            headerParams.put("device", device);
            headerParams.put("unique-id", deviceId);
        }

        /*
         * Set android-id Params
         */
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            headerParams.put("android-id", androidId);
        }

        /*
         * Set platform Params for Android
         */
        String platform = "5.6.2" + " " + "516" + " "
                + Build.VERSION.RELEASE
                + " "
                + (((UiUtils.isLargeScreen(context) || (!UiUtils
                .isHoneycombOrNewer() && UiUtils.isTablet(context)))) ? "Android Tablet"
                : "Android Phone");
        // For example, OS release 13 on a phone gives "5.6.2 516 13 Android Phone". The tablet
        // label is chosen for large screens, or for tablets older than Honeycomb.
        headerParams.put("platform", platform);
        /*
         * Set app-version Params
         */
        headerParams.put("app-version", "5.6.2");
        /*
         * Set build version Params
         */
        headerParams.put("build-version", "516");

        /*
         * Set version Params
         */
        headerParams.put("version", "1.3");

        /*
         * Set Accept-Charset here it's useful only for post calls
         */
        headerParams.put("Accept-Charset", "UTF-8");

        headerParams.put("Content-Type",
                "application/x-www-form-urlencoded;charset=UTF-8");

        /*
         * Set utc-offset here
         */
        headerParams.put("utc-offset",
                "" + UiUtils.getTimeZoneOffsetHours());

        /*
         * Set locale here
         */
        headerParams.put("locale", MainApplication.locale);
        /*
         * Set app-id here
         */
        if (AppFlavor.isRewardsForFans()) {
            headerParams.put("app-id", "REWARDS-FOR-FANS");
        } else if (AppFlavor.isSanMarcos()) {
            headerParams.put("app-id", "SAN_MARCOS");
        }
        return headerParams;
    }

    /**
     * Register this account with the server.
     */
    public static void registerDevice(Context context, String regId) {
        // Does nothing unless both a device id and a login token are stored, so a call made before
        // login is dropped rather than queued.
        if ((PreferenceStore.getUserDeviceId() != null)
                && (PreferenceStore.getLoginToken() != null)) {
            boolean start;
            // Test-and-set under the class lock. The first caller sets registering and goes on,
            // while any concurrent caller finds it already set and returns without posting.
            synchronized (ServerUtilities.class) {
                start = !registering;
                registering = true;
            }
            if (start) {
                String serverUrl = AppConfig.baseUrl + "/account/msgtoken";
                Logger.logLine(
                        "ServerUtilities",
                        "registering device [ token = " + regId
                                + " ]");

                Map<String, String> params = new HashMap<String, String>();
                try {
                    // The token is URL-encoded here because postRegistration puts values into the
                    // body exactly as given.
                    params.put("deviceToken", URLEncoder.encode(regId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    params.put("deviceToken", regId);
                }
                // The first delay is 2000 ms plus 0 to 999 ms of jitter, and it doubles after each
                // failed attempt. With MAX_ATTEMPTS of 2, a 2437 ms start gives attempt 1, a 2437
                // ms sleep, then attempt 2, with no further sleep.
                long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

                // retry with exponential backoff
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Logger.logLine(
                            "ServerUtilities", "Attempt #" + i
                                    + " to register");
                    try {
                        postRegistration(serverUrl, params, context);
                        return;
                    } catch (Exception e) {
                        Log.e("ServerUtilities", "Failed to register on attempt " + i, e);

                        // No sleep follows the last attempt; the loop exits and the flag is
                        // cleared after it.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Log
                                    .d("ServerUtilities", "Sleeping for " + backoff
                                            + " ms before retry");
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            Log.d("ServerUtilities",
                                    "Thread interrupted: abort remaining retries!");
                            // Restores the thread's interrupt status and frees the flag itself,
                            // because this return skips the reset after the loop.
                            Thread.currentThread().interrupt();
                            registering = false;
                            return;
                        }
                        backoff *= 2;
                    }
                }
                registering = false;
            }
        }
    }

    /**
     * Total tries per registerDevice call, counting the first.
     */
    private static final int MAX_ATTEMPTS = 2;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

}
