/*
 * Fetches an interstitial ad from the server and shows it full screen in CustomWebViewActivity on
 * top of a host activity. loadInterstitialAds first checks that the activity is still alive and
 * the network is available, then queues a Retrofit call. When the response has status 200, the
 * callback posts the body to CustomHandler, which opens the web view with either inline HTML or a
 * URL and records display timestamps in PreferenceStore. The helper and the handler each hold the
 * activity only through a WeakReference, and each step stops early once the activity is gone.
 * Every completed call resets the interstitial ad service in RequestManager exactly once, whether
 * it succeeded or failed.
 */
package com.brirorix.instateam.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.InterstitialAdsResponse;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class InterstitialAdsHelper {

    /**
     * Weak so that a pending network call does not keep a finished activity alive. Its target is
     * checked for null before each use.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Receives the server result and starts the ad activity on the thread the handler is bound to.
     */
    private CustomHandler handler;

    /**
     * Constructor of this class
     * @param context activity's context for which ads to be loaded
     */
    public InterstitialAdsHelper(Activity context) {
        // CustomHandler uses the no-argument Handler constructor, which binds to the calling
        // thread's Looper. The helper must therefore be built on a thread that has one, such as
        // the UI thread.
        activityRef = new WeakReference<>(context);
        handler = new CustomHandler(context);
    }

    /**
     * Load Interstitial ads
     */
    public void loadInterstitialAds(HashMap<String, String> map){
        // Returns without doing anything if the activity has already been collected.
        if(activityRef == null || activityRef.get() == null)
            return;
        // check if we'll load Ad at current stage
        if (!canLoadAds()) {
            return;
        }
        // call API interface method for load interstitial ads
        RequestManager.InterstitialAdsApi service = RequestManager.getInstance().getInterstitialAdService(activityRef.get());
        Logger.logMessage("InterstitialAdsHelper","loadInterstitialAdsFromServer()");
        Call<InterstitialAdsResponse> call = service.interstitialAds(UiUtils.removeNullValues(map));
        // enqueue runs the call asynchronously, so the callbacks may arrive after the activity has
        // finished; that is why each callback checks the weak reference again.
        call.enqueue(new Callback<InterstitialAdsResponse>() {
            @Override
            public void onFailure(Call<InterstitialAdsResponse> call, Throwable t) {
                // If the activity is gone, the service is reset here before the early return
                // below. If it is still alive, the reset further down runs instead. Either way a
                // failure resets exactly once.
                if(activityRef != null && activityRef.get() == null) {
                    // reset loading interstitial ad service
                    RequestManager.getInstance().resetInterstitialAdService();
                }
                if(activityRef==null || activityRef.get() == null) {
                    return;
                }

                // reset loading interstitial ad service
                RequestManager.getInstance().resetInterstitialAdService();

                final String FAILURETAG = "InterstitialAdsHelper";
                Logger.logMessage(FAILURETAG, "loadInterstitialAdsFromServer(): " +
                        "onFailure() : ERROR Case: error "+t.getMessage());
            }

            @Override
            public void onResponse(Call<InterstitialAdsResponse> call, Response<InterstitialAdsResponse> response) {
                // Uses the same pattern as onFailure: exactly one reset per response, whether or
                // not the activity survived.
                if(activityRef != null && activityRef.get() == null) {
                    // reset loading interstitial ad service
                    RequestManager.getInstance().resetInterstitialAdService();
                }
                if(activityRef==null || activityRef.get() == null) {
                    return;
                }

                // BEGIN loading interstitial ads response handling
                final String TAG = "InterstitialAdsHelper";
                Logger.logMessage(TAG, "loadInterstitialAdsFromServer(): Success Case");

                // reset loading interstitial ad service
                RequestManager.getInstance().resetInterstitialAdService();

                // An unsuccessful HTTP result or a null response is only logged and shows no ad.
                if (response != null && response.isSuccessful()) {
                    CommonResponse states = response.body();

                    if (states != null) {
                        // Only an application-level status of 200 leads to an ad. Other statuses
                        // just log the error code and message when an error object is present.
                        if (states.status == 200) {

                            Logger.logMessage(TAG,"got interstitial ad response");
                            // Hands the body to the handler instead of starting the activity here.
                            // The handler checks its own weak reference again when it processes
                            // the message.
                            Message msg = handler.obtainMessage(CustomHandler.TAKE_ADS_ACTION, states);
                            handler.sendMessage(msg);
                        } else {
                            Logger.logMessage(TAG, "loadInterstitialAdsFromServer(): " +
                                    "Success Case: error case");
                            if (states.error != null) {
                                Logger.logMessage(TAG, "code = " + states.error.code);
                                Logger.logMessage(TAG, "msg = " + states.error.msg);
                            }
                        }
                    }
                } else {
                    if (response != null) {
                        Logger.logLine(TAG, "loadInterstitialAdsFromServer() " +
                                ":onResponse(): retrofit error: " + response.message());
                    } else {
                        Logger.logLine(TAG, "loadInterstitialAdsFromServer() " +
                                ":onResponse(): retrofit error");
                    }
                }
                // END loading interstitial ads response handling
            }
        });
    }

    /**
     * function to check whether Interstitial ads can be loaded now.
     * It checks that the activity is still alive and the network is available.
     * @return true if ads can be loaded
     */
    private boolean canLoadAds() {
        if(activityRef==null || activityRef.get() == null)
            return false;
        if(!NetworkUtils.isNetworkAvailable(activityRef.get())) {
            Logger.logMessage("InterstitialAdsHelper", "isNetworkAvailable(): No N/w Available");
            return false;
        }
        return true;
    }

    /**
     * Static, so it holds no hidden reference to the helper. It keeps its own weak reference to
     * the activity.
     */
    private static class CustomHandler extends Handler {
        public static final int TAKE_ADS_ACTION = 1;
        private WeakReference<Activity> activityRef;

        public CustomHandler(Activity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // BEGIN handling Interstitial ads
            Logger.logLine("InterstitialAdsHelper", "CustomHandler: handleMessage()");
            // Only TAKE_ADS_ACTION is handled. Any other message code is ignored.
            if(msg != null) {
                if (activityRef != null && activityRef.get() != null) {
                    switch (msg.what) {
                        case TAKE_ADS_ACTION:
                            Logger.logLine("InterstitialAdsHelper",
                                    "CustomHandler: handleMessage(): TAKE_ADS_ACTION");
                            if (msg.obj != null) {
                                // payload takes precedence over payload_url. When both are empty,
                                // no ad is shown and neither timestamp changes.
                                InterstitialAdsResponse states = (InterstitialAdsResponse) msg.obj;
                                // if "payload" HTML is received
                                if (!TextUtils.isEmpty(states.payload)) {
                                    Logger.logLine("InterstitialAdsHelper",
                                            "CustomHandler: handleMessage(): Show HTML ad");
                                    String htmlData = states.payload;

                                    // Both display timestamps are set to the current time just
                                    // before the ad activity starts.
                                    PreferenceStore.setInterstitialDisplayTimestamp(System.currentTimeMillis());
                                    // update admob interstitial timestamp
                                    PreferenceStore.setAdmobInterstitialTimestamp(System.currentTimeMillis());
                                    // start web-view activity to show interstitial ad
                                    Intent intent = new Intent(activityRef.get(), CustomWebViewActivity.class);
                                    intent.putExtra("CustomWebviewFragment#title", states.title);
                                    // The HTML is passed inline under html_data, whereas the URL
                                    // branch uses web_url. The title and the two ad flags are the
                                    // same in both branches.
                                    intent.putExtra("CustomWebviewFragment#html_data", htmlData);
                                    intent.putExtra("CustomWebViewActivity#HIDE_ADS", true);
                                    intent.putExtra("CustomWebviewFragment#IS_INTERSTITIAL_ADS", true);
                                    activityRef.get().startActivity(intent);
                                }
                                // show ad from URL
                                // if "payload_url" is received
                                else if (!TextUtils.isEmpty(states.payload_url)) {
                                    Logger.logLine("InterstitialAdsHelper", "CustomHandler: handleMessage(): Show LINK ad");
                                    PreferenceStore.setInterstitialDisplayTimestamp(System.currentTimeMillis());
                                    // update admob interstitial timestamp
                                    PreferenceStore.setAdmobInterstitialTimestamp(System.currentTimeMillis());
                                    // start web-view activity to show interstitial ad
                                    Intent intent = new Intent(activityRef.get(), CustomWebViewActivity.class);
                                    intent.putExtra("CustomWebviewFragment#title", states.title);
                                    intent.putExtra("CustomWebviewFragment#web_url", states.payload_url);
                                    intent.putExtra("CustomWebViewActivity#HIDE_ADS", true);
                                    intent.putExtra("CustomWebviewFragment#IS_INTERSTITIAL_ADS", true);
                                    activityRef.get().startActivity(intent);
                                }
                            }
                            break;
                    }
                } else {
                    // Logged when the activity was collected between posting the message and
                    // handling it.
                    Logger.logLine("InterstitialAdsHelper", "CustomHandler: handleMessage(): " +
                            "Activity is NULL, stop handler exec");
                }
            }
            // END handling Interstitial ads
        }
    }
}
