/*
 * Asks the server how many pending requests exist and, when the count is positive, shows a banner
 * and plays a sound on the current activity. The activity sits in a static weak reference shared
 * by every instance. getInstance keeps the first object it creates, so setActivity must be called
 * to point it at a newer activity. fetchPendingRequestCount checks the activity and the network
 * first, then enqueues an asynchronous call whose callback checks the reference again, since the
 * activity may be gone by then.
 */
package com.brirorix.instateam.util;

import android.app.Activity;

import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.PendingRequestCountResponse;
import com.brirorix.instateam.ui.BaseActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;

public class ForegroundHelper {
    /**
     * It is static, so the constructor and setActivity replace it for all instances, and weak, so
     * a finished activity can still be garbage-collected.
     */
    private static WeakReference<Activity> activityRef;
    private static ForegroundHelper instance;

    /**
     * Constructor
     * 
     * @param activity
     */
    public ForegroundHelper(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Only the first call's activity is stored; later arguments are ignored, so callers switch
     * activities through setActivity.
     */
    public static ForegroundHelper getInstance(Activity activity){
        if(instance==null){
            instance = new ForegroundHelper(activity);
        }
        return instance;
    }


    private boolean isNetworkAvailable() {
        // Returns false when no activity was set or it has been collected; otherwise it asks
        // NetworkUtils about the activity's connectivity.
        if (activityRef != null && (activityRef == null || activityRef.get() != null)) {
            if (!NetworkUtils.isNetworkAvailable(activityRef.get())) {
                Logger.logMessage("ForegroundHelper", "isNetworkAvailable(): No N/w Available");
                return false;
            }
        } else {
            Logger.logMessage("ForegroundHelper", "isNetworkAvailable(): mActivity is null");
            return false;
        }
        return true;
    }

    public void fetchPendingRequestCount() {
        Logger.logMessage("ForegroundHelper", "getPendingRequestCount()");
        if (!isNetworkAvailable()) {
            return;
        }
        // The request runs asynchronously, so onResponse cannot assume the activity captured here
        // is still alive.
        RequestManager.getInstance()
                .getGetPendingRequestCountService(activityRef.get())
                .getPendingRequestCount().enqueue(new Callback<PendingRequestCountResponse>() {
                    @Override
                    public void onResponse(Call<PendingRequestCountResponse> call, Response<PendingRequestCountResponse> response) {
                        if (activityRef != null && activityRef.get() != null) {
                            Logger.logMessage("ForegroundHelper", "getPendingRequestCount(): Success Case");
                            // The cached service is reset on every response that arrives while the
                            // activity is alive, before the body is checked.
                            RequestManager.getInstance().resetPendingRequestCountService();
                            if (response != null && response.isSuccessful()) {
                                PendingRequestCountResponse jsonResponse = response.body();
                                if (jsonResponse != null) {
                                    // A successful HTTP response can still carry an
                                    // application-level error, and only status 200 is treated as a
                                    // valid count.
                                    if (jsonResponse.status == 200) {
                                        Logger.logMessage("ForegroundHelper", "getPendingRequestCount(): Pending request Count " + jsonResponse.count);
                                        if (jsonResponse.count > 0) {
                                            // The cast requires the activity to be a BaseActivity,
                                            // and an activity that is finishing gets no banner or
                                            // sound.
                                            if (!activityRef.get().isFinishing()) {
                                                ((BaseActivity) activityRef.get()).showPendingRequestBanner();
                                                ((BaseActivity) activityRef.get()).playNotificationSound();
                                            }
                                        }
                                    } else {
                                        Logger.logMessage("ForegroundHelper", "getPendingRequestCount(): Success Case: error case");
                                        if (jsonResponse.error != null) {
                                            Logger.logMessage("ForegroundHelper", "code = " + jsonResponse.error.code);
                                            Logger.logMessage("ForegroundHelper", "msg = " + jsonResponse.error.msg);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PendingRequestCountResponse> call, Throwable throwable) {

                    }
                });
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

}
