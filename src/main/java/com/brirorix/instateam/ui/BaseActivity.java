/*
 * Shared base for the app's screens: it keeps the most recently created or resumed screen in a
 * static field, and a process-wide foreground listener uses it to refresh pending-request counts,
 * clear image caches and reopen HomeActivity after a long stay in the background. Each instance
 * tracks its Retrofit calls, broadcast receivers and banner overlay, and releases them in onPause.
 * It also runs the permission flow, the Play services location-settings check, banner and
 * interstitial ad loading and display, server-driven notification badges, and one reusable alert
 * dialog. Subclasses call the helpers and override the hooks networkConnectionUp and
 * shouldRegisterNetworkReceiver.
 */
package com.brirorix.instateam.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ServerUtilities;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Notifications;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.receiver.NetworkChangeReceiver;
import com.brirorix.instateam.ui.phone.EmailVerificationActivity;
import com.brirorix.instateam.ui.phone.IntroductionScreenActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.PendingTeamJoinRequestActivity;
import com.brirorix.instateam.ui.phone.PostDetailActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.ViewScheduleActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.BannerUtils;
import com.brirorix.instateam.util.CustomImageLoader;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ForegroundHelper;
import com.brirorix.instateam.util.ForegroundObserver;
import com.brirorix.instateam.util.InterstitialAdsHelper;
import com.brirorix.instateam.util.NotificationHelper;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the GoogleApiClient callbacks itself, so requestLocationSettings can pass this as
 * both the connection and the failure listener and receive the results in onConnected,
 * onConnectionSuspended and onConnectionFailed.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created and registered in onResume only when shouldRegisterNetworkReceiver returns true, and
     * unregistered in onPause, so it listens only while the screen is in front.
     */
    private NetworkConnectedReceiver networkConnectedReceiver;
    /**
     * Registered in onResume on API 24 and above for connectivity and Wi-Fi state broadcasts, and
     * unregistered in onPause.
     */
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Read by onCreateOptionsMenu to add or toggle the progress action item; changed only through
     * showProgressIndicator and hideProgressIndicator.
     */
    private boolean progressVisible;
    /**
     * Broadcast action that NetworkConnectedReceiver is registered for; it is a mutable public
     * static, so reassigning it changes the filter used on later resumes.
     */
    public static String networkUpAction = "com.brirorix.instateam.NETWORK_UP";
    public static final String EXTRA_SCHEDULE_UPDATED = "BaseActivity#SCHEDULE_UPDATED";
    /**
     * Written in onCreate and onResume, so it holds the screen created or resumed last. The static
     * foreground listener, the ad code and NetworkConnectedReceiver reach the UI through it, and
     * most of them check it for null and isFinishing first.
     */
    public static BaseActivity currentActivity;
    /**
     * Consumed by showAdmobInterstitialAdsIfLoaded, which blocks one interstitial while it is true
     * and then resets it to false.
     */
    protected boolean comingFromNotification;
    /**
     * The single dialog slot used by showAlertDialog, which dismisses whatever is here before
     * storing the new dialog; onDestroy dismisses the last one.
     */
    public AlertDialog alertDialog;
    /**
     * Set by loadBannerAd; paused in onPause, resumed in onResume, and destroyed and hidden when
     * the stored banner-ads preference is off.
     */
    protected AdView bannerAdView;
    /**
     * Subclasses add their Retrofit calls here and remove finished ones with removeNetworkCall;
     * onPause cancels and clears the list.
     */
    public ArrayList<retrofit2.Call> networkCalls = new ArrayList<>(1);
    /**
     * True while the pending-request overlay from showPendingRequestBanner sits in the window
     * manager, so onPause knows to remove it.
     */
    private boolean pendingBannerShown = false;
    /**
     * Set in onPause and cleared in onResume; showPendingRequestBanner does nothing while it is
     * true, so no overlay is added for a screen that is not in front.
     */
    private boolean paused = false;
    /**
     * The overlay view added to the window manager on pre-Lollipop devices; null means no overlay
     * is attached, which lets showPendingRequestBanner build it only once.
     */
    private View bannerView;

    /**
     * Shared helper that fetches the pending-request count; created in onCreate together with the
     * foreground listener registration, given the resumed screen in onResume, and detached when
     * the app goes to the background.
     */
    private static ForegroundHelper pendingRequestCounter;
    /**
     * The fields from here down to permissionDenied describe the one permission request in
     * progress; checkPermissionAndRun fills them so onResume can repeat the same request after a
     * trip to the app settings page.
     */
    private PermissionCallback permissionCallback;
    private String pendingPermission;
    private Dialog permissionDialog;
    private int permissionLabelRes;
    private int permissionMessageRes;
    /**
     * Despite the name, this value goes to ToastUtils.showToast as the message shown when the
     * settings page is opened, so it has to be a valid string resource.
     */
    private int permissionSourceCode;
    /**
     * Records that a denial was already reported or that the dialog was dismissed as a denial; the
     * cancel and dismiss listeners read it to decide whether to call onDenied.
     */
    private boolean permissionDenied;
    /**
     * Rebuilt on each requestLocationSettings call and used by onConnected to run the location
     * settings check.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Receives the outcome of the location settings flow from onConnected, the connection failure
     * callbacks and onActivityResult.
     */
    private LocationCallback locationCallback;
    /**
     * Priority passed in by requestLocationSettings and applied to the LocationRequest in
     * onConnected.
     */
    private int locationPriority;
    /**
     * The interstitial re-init listener added by initInterstitialAds; the previous one is removed
     * before a new one is added, and onDestroy removes the last one.
     */
    private ForegroundObserver.ForegroundListener admobForegroundListener;
    /**
     * Copy of the bundle given to onCreate, kept public so subclasses and helpers can read it
     * after creation.
     */
    public Bundle savedInstanceState;
    /**
     * Static gate read by the foreground listener before it fetches pending requests; every
     * onCreate sets it back to true.
     */
    public static boolean canFetchPendingRequests = true;
    /**
     * Set when requestPermission sends the user to the app settings page; onResume clears it and
     * re-checks the stored permission.
     */
    private boolean awaitingSettingsReturn;
    /**
     * Static so screens share it; registerDeviceWithFcm sets it before issuing the token request
     * and resets it when the call returns.
     */
    private static boolean fcmRegistrationInProgress;

    /**
     * Static listener registered once from onCreate. On foreground it resets the REST adapter and
     * WebView timers; for a logged-in, email-verified user it may show an interstitial, fetch the
     * pending-request count and, after a long background stay, clear image caches and reopen
     * HomeActivity. On background it records the timestamps those checks compare against.
     */
    private static ForegroundObserver.ForegroundListener foregroundListener = new ForegroundObserver.ForegroundListener() {
        @Override
        public void onBecameForeground() {
            Logger.logLine("BaseActivity", "Become ForeGround");
            RequestManager.getInstance().resetRestAdapter();

            if (currentActivity != null) {
                // WebView.resumeTimers acts on every WebView in the process, so a throwaway
                // WebView built on the current screen is enough to restart timers paused in
                // onBecameBackground.
                new WebView(currentActivity).resumeTimers();
            }
            // The rest of the foreground work needs all four conditions: a stored login token, no
            // skip flag in MainApplication, a current screen and a verified email address.
            if (!TextUtils.isEmpty(PreferenceStore.getLoginToken())
                    && !MainApplication.skipForegroundHandling
                    && currentActivity != null
                    && PreferenceStore.isUserEmailVerified()) {
                int tabResetVal = 0;
                MainApplication.appInBackground = false;
                showInterstitialAds();
                // Written by onBecameBackground; 0 means no background time was recorded, so
                // neither the pending-request fetch nor the timed cache clear runs, while -1
                // forces the cache clear below.
                long timeStamp = PreferenceStore.getBackgroundTimestamp();
                String intervalValStr = MainApplication.getAppProperty("ANDROID_GET_PENDING_REQUEST_INTERVAL");
                if (!TextUtils.isEmpty(intervalValStr)) {
                    try {
                        // The property is in minutes: "30" becomes 30 * 1000 * 60 = 1,800,000 ms.
                        // The product is int arithmetic, so values above 35791 minutes overflow; a
                        // parse failure keeps the previous interval.
                        AppConfig.pendingRequestIntervalMillis = Integer.parseInt(intervalValStr) * 1000 * 60;
                    } catch (Exception e) {
                        Logger.logLine("BaseActivity", "getPendingRequestIntervalVal(): Exception: " + e);
                    }
                }
                // Example: with a 30-minute interval, a screen that went to the background 31
                // minutes ago passes this test, while one back after 10 minutes does not.
                if (timeStamp != 0 && (System.currentTimeMillis() - timeStamp > AppConfig.pendingRequestIntervalMillis)) {
                    if (canFetchPendingRequests) {
                        Logger.logLine("BaseActivity", "getPendingRequestCount");
                        // The helper is given the screen first so the fetch has an activity to
                        // report to.
                        pendingRequestCounter.setActivity(currentActivity);
                        pendingRequestCounter.fetchPendingRequestCount();
                    }
                }

                // clear image loader caches after a long stay in background
                if (timeStamp == -1 || (timeStamp != 0 && (System.currentTimeMillis() - timeStamp) > AppConfig.backgroundResetMillis)) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    if (imageLoader != null) {
                        try {
                            imageLoader.clearMemoryCache();
                            imageLoader.clearDiskCache();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    imageLoader = CustomImageLoader.getSharedInstance();
                    if (imageLoader != null) {
                        try {
                            imageLoader.clearMemoryCache();
                            imageLoader.clearDiskCache();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    // A conversation screen is left in place; other screens are replaced by
                    // HomeActivity on the chosen tab.
                    if (!(currentActivity instanceof MessageConversationActivity)) {
                        // The tab stays where the user left it on HomeActivity, or 0 when no
                        // HomeActivity exists, but the events-tab preference overrides it with tab
                        // 1.
                        HomeActivity home = HomeActivity.getInstance();
                        if (home != null) {
                            tabResetVal = home.getSelectedTabPosition();
                        }
                        if (PreferenceStore.isShowEventsTab())
                            tabResetVal = 1;
                        Logger.logLine("BaseActivity", "more than 20 minutes in background, switch to tab : " + tabResetVal);
                        Intent restartIntent = new Intent(currentActivity, HomeActivity.class);
                        restartIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, tabResetVal);
                        restartIntent.putExtra(HomeActivity.EXTRA_TAB_RESET_AFTER_20_MINUTES, true);
                        // SINGLE_TOP reuses an existing HomeActivity at the top of the task, which
                        // then gets the extras through onNewIntent instead of being recreated.
                        restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (tabResetVal == 1) {
                            // Tab 1 also sets the MainApplication flag so HomeActivity can tell
                            // the reset targeted the events tab.
                            MainApplication.resetToEventsTab = true;
                        }
                        currentActivity.startActivity(restartIntent);
                    }
                    // The relaunch event is logged only in this long-background branch, including
                    // when the conversation screen suppresses the restart.
                    AnalyticsEvents.logAppLaunch(currentActivity, "launch_from_background", null);
                }
            }
        }

        @Override
        public void onBecameBackground() {
            Logger.logLine("BaseActivity", "Become background");
            // flag for interstitial ads
            MainApplication.appInBackground = true;
            // Detaches the screen so the pending-request helper holds no activity while the app is
            // in the background.
            pendingRequestCounter.setActivity(null);
            if (currentActivity != null) {
                // Pauses timers for all WebViews in the process; onBecameForeground resumes them.
                new WebView(currentActivity).pauseTimers();
            }
            // Both timestamps are written on each background transition; the first is what
            // onBecameForeground reads for the interval and cache checks.
            PreferenceStore.setBackgroundTimestamp(System.currentTimeMillis());
            PreferenceStore.setBackgroundAppLaunchTimestamp(System.currentTimeMillis());
        }
    };

    /**
     * Called from every onResume. With a device id, a login token, Play services and a device that
     * passes the UiUtils check, it requests the Firebase instance id asynchronously. A new token
     * is stored and, only from HomeActivity, sent to the server on a worker thread; an empty token
     * triggers deletion of the instance id. On failure the previously stored token is resent from
     * HomeActivity.
     */
    private void registerDeviceWithFcm() {
        if (!UiUtils.isAmazonDevice() && PreferenceStore.getUserDeviceId() != null && !TextUtils.isEmpty(PreferenceStore.getLoginToken())) {
            Logger.logLine("BaseActivity", "checkDeviceRegistrationWithFCM()");
            if (!fcmRegistrationInProgress && !UiUtils.isAmazonDevice()) {
                fcmRegistrationInProgress = true;
                Logger.logLine("BaseActivity", "checkDeviceRegistrationWithFCM(): start");
                boolean isPlayServicesAvailable = isPlayServicesAvailable();
                if (isPlayServicesAvailable) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    // Task listeners added without an executor run on the main
                                    // thread, so the server calls below are moved to new threads.
                                    if (!task.isSuccessful()) {
                                        Logger.recordThrowable("BaseActivity", "FirebaseInstanceId getInstanceId failed", task.getException());
                                        // Falls back to the last token saved by a successful run,
                                        // so a failed refresh still registers the device with the
                                        // known token.
                                        final String pushToken = PreferenceStore.getFcmToken();
                                        if (!TextUtils.isEmpty(pushToken) && BaseActivity.this instanceof HomeActivity) {
                                            Logger.logMessage("BaseActivity", "checkDeviceRegistrationWithFCM(): send fcm token to our server");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    ServerUtilities.registerDevice(MainApplication.appContext, pushToken);
                                                }
                                            }.start();
                                        }
                                        return;
                                    }

                                    // Get new Instance ID token
                                    String pushToken = task.getResult().getToken();
                                    Logger.logMessage("BaseActivity", "FirebaseInstanceId push token received");
                                    // Saved before the emptiness check, so an empty token
                                    // overwrites the stored one and the failure path later has
                                    // nothing to resend.
                                    PreferenceStore.setFcmToken(pushToken);
                                    if (TextUtils.isEmpty(pushToken)) {
                                        Logger.logMessage("BaseActivity", "checkDeviceRegistrationWithFCM(): go for Fresh push reg");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // deleteInstanceId blocks and may throw IOException,
                                                    // which is why it runs on its own thread and the
                                                    // error is only printed.
                                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                    } else if (BaseActivity.this instanceof HomeActivity) {
                                        final String tempPushToken = pushToken;
                                        Logger.logMessage("BaseActivity", "checkDeviceRegistrationWithFCM(): send fcm token to our server");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                ServerUtilities.registerDevice(MainApplication.appContext, tempPushToken);
                                            }
                                        }.start();
                                    } else {
                                        Logger.logLine("BaseActivity", "checkDeviceRegistrationWithFCM(): Skipped, Push only sends from home screen");
                                    }
                                }
                            });
                } else {
                    Logger.logLine("BaseActivity", "checkDeviceRegistrationWithFCM(): No valid Google Play Services APK found.");
                }
            }
            fcmRegistrationInProgress = false;
        }
    }

    /**
     * Reports Play services as usable only when the check returns SUCCESS; any other code, or an
     * exception from the check, yields false.
     */
    private boolean isPlayServicesAvailable() {
        Logger.logLine("BaseActivity", "checkPlayServices()");
        boolean result = false;
        try {
            int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainApplication.appContext);
            result = returnCode == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            // ignored, treated as unavailable
        }
        return result;
    }

    /**
     * Maps the permission string to a small code and the code to a drawable; coarse and fine
     * location share one icon. Null, empty or unlisted permissions, READ_PHONE_STATE among them,
     * get the intro_2 drawable.
     */
    private int getPermissionIconRes(String permission) {
        int code = -1;
        if (!TextUtils.isEmpty(permission)) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    code = 0;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    code = 1;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    code = 2;
                    break;
                case Manifest.permission.READ_CONTACTS:
                    code = 3;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    code = 4;
                    break;
                case Manifest.permission.CALL_PHONE:
                    code = 5;
                    break;
            }
        }
        switch (code) {
            case 0:
                return R.drawable.camera_permission;
            case 1:
            case 2:
                return R.drawable.location_permission;
            case 3:
                return R.drawable.contact_permission;
            case 4:
                return R.drawable.storage_permission;
            case 5:
                return R.drawable.call_permission;
        }
        return R.drawable.intro_2;
    }

    /**
     * Picks the dialog heading for the permission, starting from the generic permission_grant
     * string, which null, empty and unlisted permissions keep.
     */
    private int getPermissionTextRes(String permission) {
        int res = R.string.permission_grant;
        if (!TextUtils.isEmpty(permission)) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    res = R.string.permission_grant_camera;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    res = R.string.permission_grant_location;
                    break;
                case Manifest.permission.READ_CONTACTS:
                    res = R.string.permission_grant_contacts;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    res = R.string.permission_grant_storage;
                    break;
                case Manifest.permission.CALL_PHONE:
                    res = R.string.permission_grant_phone_calls;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    res = R.string.permission_grant_phone;
                    break;
            }
        }
        return res;
    }

    /**
     * Decides which permissions get the explanatory dialog in checkPermissionAndRun; besides the
     * telephony ones it also counts both location permissions. The argument must not be null,
     * since equals is called on it.
     */
    private boolean isPhonePermission(String mPermission) {
        return mPermission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                mPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                mPermission.equals(Manifest.permission.READ_PHONE_STATE) ||
                mPermission.equals(Manifest.permission.ADD_VOICEMAIL) ||
                mPermission.equals(Manifest.permission.CALL_PHONE) ||
                mPermission.equals(Manifest.permission.USE_SIP) ||
                mPermission.equals(Manifest.permission.READ_CALL_LOG) ||
                mPermission.equals(Manifest.permission.PROCESS_OUTGOING_CALLS) ||
                mPermission.equals(Manifest.permission.WRITE_CALL_LOG);
    }

    /**
     * Uses the stored asked flag to separate the cases that shouldShowRequestPermissionRationale
     * cannot: it returns false both before the first request and after the user chose not to be
     * asked again. First time: record and ask. Asked before, no rationale: open the app settings
     * page. Otherwise ask again.
     */
    private void requestPermission(int code, int messageSource) {
        if (!PreferenceStore.isPermissionAsked(pendingPermission)) {
            Logger.logMessage("BaseActivity", "requestForPermission(): Not asked before");
            PreferenceStore.addAskedPermission(pendingPermission);
            ActivityCompat.requestPermissions(this, new String[]{pendingPermission}, code);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission)) {
            Logger.logMessage("BaseActivity", "requestForPermission(): Never ask again case");
            // open the app settings screen so the user can grant it manually
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", "com.brirorix.instateam", null);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and
            // the recents list, so leaving it comes back to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            // Lets onResume re-check the permission when the user returns from the settings page.
            awaitingSettingsReturn = true;
            // messageSource is the value checkPermissionAndRun stored as permissionSourceCode,
            // shown as a long centered toast over the settings page.
            ToastUtils.showToast(messageSource, MainApplication.appContext, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
        } else {
            Logger.logMessage("BaseActivity", "requestForPermission(): ask system permission");
            ActivityCompat.requestPermissions(this, new String[]{pendingPermission}, code);
        }
    }

    /**
     * Result of checkPermissionAndRun: onGranted when the permission is already held or the system
     * grants request 100; onDenied from the dialog's deny button, its cancellation, or a system
     * denial.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Result of requestLocationSettings: true when the settings already satisfy the request or the
     * user accepts the resolution dialog, false on failure, cancellation or when the change is
     * unavailable.
     */
    public interface LocationCallback {
        void onLocationResult(boolean isGranted);
    }

    /**
     * Forwards the network-up broadcast to currentActivity rather than the instance that
     * registered it, so the resumed screen gets networkConnectionUp.
     */
    public class NetworkConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentActivity != null)
                currentActivity.networkConnectionUp();
        }
    }

    /**
     * Shows the loaded interstitial when the screen is alive, full-screen ads are enabled and the
     * ad interval has passed, then records the display time. A custom-view toast appears over the
     * ad at the top: the interstitial notice for about 7 seconds when that notice is due,
     * otherwise the sponsor message for about 2 seconds. Returns true only when the ad was shown.
     */
    private boolean showInterstitialAd() {
        if (currentActivity == null || currentActivity.isFinishing()
                || MainApplication.interstitialAd == null)
            return false;
        if (!PreferenceStore.isFullScreenAdsDisplayOn())
            return false;
        Logger.logMessage("BaseActivity", "showInterstitialAd()");
        // admins use a different interval
        boolean isAdmin = false;
        List<Team> teams = ((MainApplication) getApplication()).getTeams();
        if (teams != null) {
            for (Team team : teams) {
                // One team where the user is admin or holds privilege 8192 is enough to switch to
                // the admin interval.
                if (team.admin || Person.hasPrivilege(team.privilege, 8192)) {
                    isAdmin = true;
                    break;
                }
            }
        }
        if (!PreferenceStore.isAdsIntervalPassed(isAdmin)) {
            Logger.logMessage("BaseActivity", "showInterstitialAd(): Timestamp not expired, not showing interstitial ads.");
            return false;
        }
        MainApplication.interstitialAd.show();
        // Stamped right after show, so the next interval is measured from this display.
        PreferenceStore.setAdmobInterstitialTimestamp(System.currentTimeMillis());
        if (PreferenceStore.isToastOverInterstitialAdsDue()) {
            PreferenceStore.setToastOverInterstitialAdsTimestamp(System.currentTimeMillis());
            View view = BannerUtils.inflateBanner(currentActivity);
            BannerUtils.setBannerMessage(getResources().getString(R.string.interstitial_ads_popup_msg), view);
            // Toasts take no touches, so the banner's close and view buttons are hidden.
            view.findViewById(R.id.TextView_banner_close).setVisibility(View.GONE);
            view.findViewById(R.id.TextView_banner_view).setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            final Toast toast = new Toast(currentActivity);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setView(view);
            // onTick calls show again about once a second to keep the toast up for the whole
            // countdown, and onFinish cancels it; with 7000 ms the message stays about 7 seconds
            // instead of one LENGTH_LONG period.
            CountDownTimer countDownTimer = new CountDownTimer(7000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (currentActivity != null && !currentActivity.isFinishing())
                        toast.show();
                }

                @Override
                public void onFinish() {
                    if (currentActivity != null && !currentActivity.isFinishing())
                        toast.cancel();
                }
            };
            toast.show();
            countDownTimer.start();
        } else {
            View view = BannerUtils.inflateBanner(currentActivity);
            BannerUtils.setBannerLogoVisible(true, view);
            BannerUtils.setBannerMessage(getString(R.string.app_sponsor_msg), view);
            view.findViewById(R.id.TextView_banner_close).setVisibility(View.GONE);
            view.findViewById(R.id.TextView_banner_view).setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            final Toast toast = new Toast(currentActivity);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setView(view);
            CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (currentActivity != null && !currentActivity.isFinishing())
                        toast.show();
                }

                @Override
                public void onFinish() {
                    if (currentActivity != null && !currentActivity.isFinishing())
                        toast.cancel();
                }
            };
            toast.show();
            countDownTimer.start();
        }
        return true;
    }

    /**
     * Static because the foreground listener calls it. Skips sign-in, intro and some detail
     * screens. When the remote property is YES, a display timestamp exists and the ads are due, it
     * loads ads through InterstitialAdsHelper with optional coordinates; in all other cases it
     * stamps the current time.
     */
    private static void showInterstitialAds() {
        Logger.logLine("BaseActivity", "showInterstitialAds()");
        if (currentActivity == null
                || currentActivity.isFinishing()
                || (currentActivity instanceof LauncherActivity)
                || (currentActivity instanceof EmailVerificationActivity)
                || (currentActivity instanceof SplashActivity)
                || (currentActivity instanceof LoginActivity)
                || (currentActivity instanceof IntroductionScreenActivity)
                || (currentActivity instanceof ViewScheduleActivity)
                || (currentActivity instanceof TeamDetailActivity)
                || (currentActivity instanceof SendMessageActivity)
                || (currentActivity instanceof PostDetailActivity))
            return;
        String canShowInterstitialAdsStr = MainApplication.getAppProperty("ANDROID_DISPLAY_INTERSTITIAL_ADS_NEW");
        Logger.logLine("BaseActivity", "showInterstitialAds(): showInterstitialAds = " + canShowInterstitialAdsStr);
        // A stored timestamp of 0 fails this test, so the first eligible return only starts the
        // clock through the else branch, and ads can load on a later return once they are due.
        if (!TextUtils.isEmpty(canShowInterstitialAdsStr)
                && canShowInterstitialAdsStr.equalsIgnoreCase("YES")
                && PreferenceStore.getInterstitialDisplayTimestamp() != 0
                && PreferenceStore.isInterstitialAdsDue()) {
            // use current location to show ads, check GPS first
            HashMap<String, String> values = new HashMap<>();
            Location location = PreferenceStore.getGpsLocation();
            // A GPS fix with either coordinate exactly 0 counts as missing, e.g. (0, 12.5) falls
            // back to the manual location, and lat/lon are sent only when both are non-zero.
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
                location = PreferenceStore.getManualLocation();
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                // String concatenation uses Double.toString, so a latitude of 40.7 goes out as
                // "40.7".
                values.put("lat", "" + location.getLatitude());
                values.put("lon", "" + location.getLongitude());
            }
            InterstitialAdsHelper interstitialAdsHelper = new InterstitialAdsHelper(currentActivity);
            interstitialAdsHelper.loadInterstitialAds(values);
        } else {
            PreferenceStore.setInterstitialDisplayTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Shows the full-screen explanatory dialog for one permission, dismissing an earlier one
     * first. Allow dismisses it and hands off to requestPermission with reqCode; deny, back or
     * touch-outside report onDenied through permissionCallback.
     */
    private void showPermissionDialog(String permissionTypeStr, int actionTextRes, int sourceCode, final int reqCode) {
        Logger.logMessage("BaseActivity", "showPermissionIntermediateDialog()");
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_for_permission_detail, null);
        ((TextView) contentView.findViewById(R.id.TextView_heading)).setText(getPermissionTextRes(permissionTypeStr));
        ((TextView) contentView.findViewById(R.id.TextView_permission_text)).setText(actionTextRes);
        ((ImageView) contentView.findViewById(R.id.ImageView_logo)).setImageResource(getPermissionIconRes(permissionTypeStr));
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
        permissionDialog = new Dialog(this, R.style.AppTheme);
        // Swallows the first press of the search key so it cannot act on the dialog; other keys
        // pass through.
        permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) &&
                        (event.getRepeatCount() == 0)) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        contentView.findViewById(R.id.TextView_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionDialog != null)
                    permissionDialog.dismiss();
                // inform about not allowed permission
                permissionDenied = true;
                if (permissionCallback != null) {
                    permissionCallback.onDenied();
                }
                permissionCallback = null;
            }
        });
        contentView.findViewById(R.id.TextView_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionDialog != null)
                    permissionDialog.dismiss();
                // Allow leaves permissionDenied false, so the dismiss listener stays silent and
                // the outcome arrives later in onRequestPermissionsResult.
                requestPermission(reqCode, sourceCode);
            }
        });
        permissionDialog.setContentView(contentView);
        permissionDialog.setCancelable(true);
        // Back or touch-outside cancels, which also dismisses; setting permissionDenied and
        // clearing the callback here keeps the dismiss listener from reporting again.
        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // inform about not allowed permission
                if (permissionCallback != null && !permissionDenied) {
                    permissionDenied = true;
                    permissionCallback.onDenied();
                    permissionCallback = null;
                }
            }
        });

        // Reports a denial only when one was already recorded and the callback still exists.
        permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // inform about not allowed permission
                if (permissionCallback != null && permissionDenied) {
                    permissionDenied = true;
                    permissionCallback.onDenied();
                    permissionCallback = null;
                }
            }
        });

        // The slide animation style is set on the window attributes before show so it applies to
        // the opening and closing transitions.
        if (permissionDialog.getWindow().getAttributes() != null) {
            permissionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTranslationTheme;
        }
        permissionDialog.show();
    }

    /**
     * Shown from onResume when the stored notification type is "15" and a subscription title
     * exists; skipped on sign-in and intro screens. It displays the stored title with an OK
     * button.
     */
    private void showSubscriptionStatusDialog() {
        Logger.logMessage("BaseActivity", "showSubscriptionStatusDialog()");
        if (currentActivity == null
                || currentActivity.isFinishing()
                || (currentActivity instanceof LauncherActivity)
                || (currentActivity instanceof EmailVerificationActivity)
                || (currentActivity instanceof SplashActivity)
                || (currentActivity instanceof LoginActivity)
                || (currentActivity instanceof IntroductionScreenActivity))
            return;
        View view = LayoutInflater.from(currentActivity).inflate(R.layout.layout_for_subscription_dlg, null);
        ((TextView) view.findViewById(R.id.TextView_summary_text)).setText(PreferenceStore.getNotificationSubscriptionTitle());
        final Dialog dialog = new Dialog(currentActivity);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) &&
                        (event.getRepeatCount() == 0)) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        (view.findViewById(R.id.TextView_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(R.string.app_name);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        if (dialog.getWindow().getAttributes() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTranslationTheme;
        }
        dialog.show();
        // reset title and actions
        PreferenceStore.setNotificationSubscriptionTitle(null);
        PreferenceStore.setNotificationType(null);
    }

    /**
     * Cancels calls that were executed and not yet cancelled, skips null entries, then empties the
     * list, so calls that never started are dropped without cancel.
     */
    protected void cancelNetworkCalls() {
        Logger.logLine("BaseActivity", "cancelNetworkCall()");
        for (retrofit2.Call call : networkCalls)
            if (call != null && !call.isCanceled() && call.isExecuted())
                call.cancel();
        networkCalls.clear();
    }

    /**
     * Hook for subclasses; reached through NetworkConnectedReceiver when
     * shouldRegisterNetworkReceiver returns true. The base only logs.
     */
    protected void networkConnectionUp() {
        Logger.logMessage(getClass().getSimpleName(), "networkConnectionUp()");
    }

    /**
     * On Lollipop and newer the alert goes out as a system notification of type "3". Older devices
     * get a window-manager overlay at the top with a button that opens
     * PendingTeamJoinRequestActivity and a close button; both remove the overlay. Nothing happens
     * while paused, and the overlay is built only when none exists.
     */
    public void showPendingRequestBanner() {
        if (paused)
            return;
        // Marked before showing so updateNotificationBadges does not repeat the alert until join
        // requests clear.
        MainApplication.pendingRequestAlertShown = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.putExtra("alert", getResources().getString(R.string.banner_pending_request));
            intent.putExtra("type", "3");
            NotificationHelper.generateNotification(intent, this, null);
        } else {
            pendingBannerShown = true;
            if (bannerView == null) {
                bannerView = BannerUtils.inflateBanner(this);
                BannerUtils.setBannerMessage(getResources()
                        .getString(R.string.banner_pending_request), bannerView);
                final TextView closeView = (TextView) bannerView.findViewById(R.id.TextView_banner_close);
                TextView viewNow = ((TextView) bannerView.findViewById(R.id.TextView_banner_view));
                viewNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logLine("BaseActivity", "Inside displayAlertMessage");
                        Intent requestIntent = new Intent(BaseActivity.this, PendingTeamJoinRequestActivity.class);
                        startActivity(requestIntent);
                        if (bannerView != null) {
                            ((WindowManager) MainApplication.appContext.getSystemService(WINDOW_SERVICE)).removeView(bannerView);
                        }
                        bannerView = null;
                        pendingBannerShown = false;
                    }
                });
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logLine("BaseActivity", "Inside displayAlertMessage");
                        if (bannerView != null) {
                            ((WindowManager) MainApplication.appContext.getSystemService(WINDOW_SERVICE)).removeView(bannerView);
                        }
                        bannerView = null;
                        pendingBannerShown = false;
                    }
                });
                // Full width and wrapped height; FLAG_NOT_FOCUSABLE keeps key input with the
                // screen below and lets touches outside the banner pass to it.
                final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                layoutParams.x = 0;
                layoutParams.y = 0;
                Logger.logLine("BaseActivity", "displayAlertMessage()");
                ((WindowManager) MainApplication.appContext.getSystemService(WINDOW_SERVICE)).addView(bannerView, layoutParams);
                UiUtils.toggleSlideBottom(currentActivity, bannerView, true, false);
            }
        }
    }

    /**
     * Depends on the ringer mode read from currentActivity, which must be set: normal plays the
     * default notification sound if the preference allows it, vibrate vibrates for 300 ms, silent
     * does nothing.
     */
    public void playNotificationSound() {
        Logger.logLine("BaseActivity", "playNotificationSound()");
        Uri notification;
        Ringtone r;
        AudioManager manager = (AudioManager) currentActivity.getSystemService(AUDIO_SERVICE);
        int streamType = manager.getRingerMode();
        switch (streamType) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (PreferenceStore.isNotificationSoundOn()) {
                    try {
                        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        r = RingtoneManager.getRingtone(MainApplication.appContext, notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(300);
                break;
        }
    }

    /**
     * Every dialog built here swallows the first search-key press, the same as the permission and
     * subscription dialogs.
     */
    public AlertDialog.Builder createAlertDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) &&
                        (event.getRepeatCount() == 0)) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        return builder;
    }

    /**
     * Keeps one alert on screen: the previous one is dismissed, and the new one does not close on
     * an outside touch.
     */
    public void showAlertDialog(AlertDialog.Builder builder) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Reads the notification flags stored by applyServerSettings. Any of join requests, messages
     * or surveys sets the red-star badge at position 2, otherwise it is hidden. Join requests and
     * messages each alert once and re-arm when their flag turns false: e.g. hasMessages true,
     * true, false, true plays the sound on the first and fourth call.
     */
    public void updateNotificationBadges() {
        Notifications notifications = MainApplication.getNotifications();
        if (notifications != null) {
            if (notifications.hasJoinRequests || notifications.hasMessages || notifications.hasSurveys) {
                HomeActivity.updateBadgeStatus(true, 2, getResources().getDrawable(R.drawable.ic_redstar));
            } else
                HomeActivity.hideBadge(false, 2);
            if (notifications.hasJoinRequests) {
                if (!MainApplication.pendingRequestAlertShown) {
                    showPendingRequestBanner();
                    playNotificationSound();
                }
            } else {
                MainApplication.pendingRequestAlertShown = false;
            }

            if (notifications.hasMessages) {
                if (!MainApplication.messageAlertPlayed) {
                    playNotificationSound();
                    MainApplication.messageAlertPlayed = true;
                }
            } else {
                MainApplication.messageAlertPlayed = false;
            }
        }
    }

    /**
     * This and the helpers below route through showAlertDialog, so each one replaces any alert
     * already showing.
     */
    public void showMessageRes(int res) {
        showTitledMessageRes(R.string.app_name, res);
    }

    public void showTitledMessageRes(int titleRes, int messageRes) {
        showTitledDialog(getResources().getString(titleRes), getResources().getString(messageRes));
    }

    public void showMessageResWithListener(int messageRes, DialogInterface.OnClickListener okClickListener) {
        showOkDialog(getResources().getString(messageRes), okClickListener);
    }

    public void showMessageText(String message) {
        showTitledDialog(getResources().getString(R.string.app_name), message);
    }

    public void showOkDialog(String message, DialogInterface.OnClickListener okClickListener) {
        AlertDialog.Builder builder = createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okClickListener);
        showAlertDialog(builder);
    }

    /**
     * Called after showAlertDialog so the cancellable argument overrides the false set there.
     */
    public void showCancellableOkDialog(String message, DialogInterface.OnClickListener okClickListener, boolean cancellable) {
        AlertDialog.Builder builder = createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okClickListener);
        showAlertDialog(builder);
        alertDialog.setCanceledOnTouchOutside(cancellable);
    }

    public void showTitledDialog(String title, String details) {
        AlertDialog.Builder builder = createAlertDialogBuilder()
                .setTitle(title)
                .setMessage(details)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        showAlertDialog(builder);
    }

    /**
     * Progress is shown as a menu action item, so changing the flag only takes effect through a
     * menu rebuild.
     */
    protected void hideProgressIndicator() {
        progressVisible = false;
        refreshOptionsMenu();
    }

    protected void showProgressIndicator() {
        progressVisible = true;
        refreshOptionsMenu();
    }

    /**
     * Invalidating the menu makes the framework call onCreateOptionsMenu again, where
     * progressVisible is applied.
     */
    public void refreshOptionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityCompat.invalidateOptionsMenu(this);
        } else {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Null calls are ignored; subclasses call this when a request finishes so onPause does not
     * cancel it.
     */
    public void removeNetworkCall(retrofit2.Call call) {
        if (call != null) {
            if (networkCalls != null) {
                networkCalls.remove(call);
            }
        }
    }

    /**
     * Subclasses return true to have networkConnectionUp called on the networkUpAction broadcast.
     */
    public boolean shouldRegisterNetworkReceiver() {
        return false;
    }

    /**
     * Wrapping the base context lets ViewPump interceptors act on every view inflated by
     * subclasses.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * File type code 8 is loaded through the given ImageLoader with center crop; other types show
     * the static icon from FileSystemHelper with center inside and hide the progress bar at once.
     * The listener is attached only with a progress bar, and its callbacks hide the bar unless the
     * view is gone.
     */
    public void loadImage(Context context, final ImageView imageView, ImageLoader imageLoader,
                          final ProgressBar progressBar, DisplayImageOptions options,
                          String imagePath, boolean digitDrawable) {
        int fileType = FileSystemHelper.getFileTypeCode(imagePath);
        if (fileType == 8) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // false tells the loader not to measure the view's actual size when choosing the
            // decode size.
            ImageViewAware imageViewAware = new ImageViewAware(imageView, false);
            imageLoader.displayImage(imagePath, imageViewAware, options,
                    progressBar == null ? null : new ImageFailListener(context, imageViewAware) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // A null view or one without a context means the screen is gone, so
                            // the progress bar is left alone.
                            if (view == null || view.getContext() == null)
                                return;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // The superclass handles the failure first, then the progress bar is
                            // hidden.
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view == null || view.getContext() == null)
                                return;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {
                            super.onLoadingCancelled(uri, view);
                            if (view == null || view.getContext() == null)
                                return;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(FileSystemHelper.getFileImageResource(fileType, digitDrawable, context.getResources()));
        }
    }

    /**
     * The request is stored so onResume can replay it after a trip to the app settings page. If
     * already granted, onGranted runs at once. Otherwise location and phone permissions get the
     * explanatory dialog first, and the rest go straight to the system.
     */
    public void checkPermissionAndRun(int messageRes, int labelRes, int sourceCode, String permission, PermissionCallback callback) {
        // Saved before any branch so onResume can replay this exact request after the settings
        // page.
        permissionLabelRes = labelRes;
        permissionMessageRes = messageRes;
        permissionSourceCode = sourceCode;
        permissionCallback = callback;
        pendingPermission = permission;
        // Cleared for each new request so the dialog listeners do not act on the previous
        // request's state.
        permissionDenied = false;
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (isPhonePermission(permission)) {
                // Request code 100 is the one onRequestPermissionsResult matches to call
                // permissionCallback.
                showPermissionDialog(permission, permissionMessageRes, permissionSourceCode, 100);
            } else {
                requestPermission(100, permissionSourceCode);
            }
        } else {
            permissionDenied = true;
            // Already held: the callback runs synchronously and no dialog or system prompt
            // appears.
            callback.onGranted();
        }
    }

    /**
     * Reads the "notifications" and "adSettings" objects from a server response. Notifications is
     * rebuilt on each call, so absent flags keep the model's defaults, and the result is applied
     * to the badges at once. Ad switches are written only for keys present, a JSON null meaning
     * off; if banners end up off, the current banner is destroyed.
     */
    public void applyServerSettings(JsonObject data) {
        if (data != null) {
            if (data.has("notifications") && data.get("notifications").isJsonObject()) {
                JsonObject notificationData = data.get("notifications").getAsJsonObject();
                Logger.logMessage("BaseActivity", "Notifications : " + notificationData.toString());
                Notifications notifications = new Notifications();
                if (notificationData.has("hasMessages") && notificationData.get("hasMessages") != null)
                    notifications.hasMessages = notificationData.get("hasMessages").getAsBoolean();
                if (notificationData.has("hasAppMessage") && notificationData.get("hasAppMessage") != null)
                    notifications.hasAppMessage = notificationData.get("hasAppMessage").getAsBoolean();
                if (notificationData.has("hasJoinRequests") && notificationData.get("hasJoinRequests") != null)
                    notifications.hasJoinRequests = notificationData.get("hasJoinRequests").getAsBoolean();
                if (notificationData.has("hasSurveys") && notificationData.get("hasSurveys") != null)
                    notifications.hasSurveys = notificationData.get("hasSurveys").getAsBoolean();
                // Once a payload sets socialBadgePending, later payloads do not change hasPosts or
                // the flag here.
                if (!MainApplication.socialBadgePending) {
                    if (notificationData.has("hasPosts")) {
                        if (notificationData.get("hasPosts") != null)
                            notifications.hasPosts = notificationData.get("hasPosts").getAsBoolean();
                        MainApplication.socialBadgePending = notifications.hasPosts;
                    }
                }
                MainApplication.setNotifications(notifications);
                updateNotificationBadges();
            }
            if (data.has("adSettings") && data.get("adSettings").isJsonObject()) {
                JsonObject adSettingsData = data.get("adSettings").getAsJsonObject();
                Logger.logMessage("BaseActivity", "adSettings : " + adSettingsData.toString());
                if (adSettingsData.has("banner")) {
                    // A JSON null banner value stores false instead of calling getAsBoolean on it.
                    PreferenceStore.setBannerAdsDisplayOn(!adSettingsData.get("banner").isJsonNull() && adSettingsData.get("banner").getAsBoolean());
                }
                if (adSettingsData.has("interstitial")) {
                    if (!adSettingsData.get("interstitial").isJsonNull())
                        PreferenceStore.setFullScreenAdsDisplayOn(adSettingsData.get("interstitial").getAsBoolean());
                    else
                        PreferenceStore.setFullScreenAdsDisplayOn(false);
                }
                if (adSettingsData.has("sponsor")) {
                    if (!adSettingsData.get("sponsor").isJsonNull())
                        PreferenceStore.setSponsorListingsDisplayOn(adSettingsData.get("sponsor").getAsBoolean());
                    else
                        PreferenceStore.setSponsorListingsDisplayOn(false);
                }
                if (adSettingsData.has("email")) {
                    if (!adSettingsData.get("email").isJsonNull())
                        PreferenceStore.setEmailAdsDisplayOn(adSettingsData.get("email").getAsBoolean());
                    else
                        PreferenceStore.setEmailAdsDisplayOn(false);
                }
                // Applies a remote switch-off at once instead of waiting for the next onResume.
                if (!PreferenceStore.isBannerAdsDisplayOn() && bannerAdView != null) {
                    bannerAdView.destroy();
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean showAdmobInterstitialAdsIfLoaded() {
        // Order matters: showInterstitialAd comes last, so it runs only when every earlier check
        // passes. comingFromNotification blocks one display and is cleared on every call.
        boolean shown = !isFinishing()
                && MainApplication.interstitialAd != null
                && MainApplication.interstitialAd.isLoaded()
                && !comingFromNotification
                && showInterstitialAd();
        Logger.logMessage("BaseActivity", "showAdmobInterstitialAdsIfLoaded() : " + shown + ", mIsComingFromNotification = " + comingFromNotification);
        comingFromNotification = false;
        return shown;
    }

    /**
     * Prepares the shared interstitial: it exits when full-screen ads are off, clearing the ad. It
     * re-adds the foreground listener, starts the first-display clock, checks the admin or regular
     * interval and the remote YES property, then creates and loads the ad or reloads an idle one.
     */
    public void initInterstitialAds() {
        if (currentActivity == null || currentActivity.isFinishing())
            return;
        if (!PreferenceStore.isFullScreenAdsDisplayOn()) {
            MainApplication.interstitialAd = null;
            return;
        }
        Logger.logLine("BaseActivity", "initializeAdmobInterstitialAds()");
        // Removing the old listener before adding a new one keeps one re-init listener for this
        // instance.
        if (admobForegroundListener != null) {
            ForegroundObserver.getInstance(MainApplication.appContext).removeListener(admobForegroundListener);
        }
        admobForegroundListener = new ForegroundObserver.ForegroundListener() {
            @Override
            public void onBecameForeground() {
                Logger.logMessage("BaseActivity", "onBecameForeground()");
                // Re-initializes after a return to the foreground when HomeActivity shows a tab
                // other than 0.
                if (HomeActivity.getInstance() != null && HomeActivity.getInstance().getSelectedTabPosition() != 0) {
                    initInterstitialAds();
                }
            }

            @Override
            public void onBecameBackground() {
                Logger.logMessage("BaseActivity", "onBecameBackground()");
            }
        };
        ForegroundObserver.getInstance(MainApplication.appContext).addListener(admobForegroundListener);
        // Example: the first call sees 0, stores the current time and returns without loading;
        // later calls load only after isAdmobStartDisplayDue reports the start delay passed.
        final long lastDisplayTimestamp = PreferenceStore.getAdmobInterstitialStartTimestamp();
        if (lastDisplayTimestamp == 0 || PreferenceStore.isAdmobStartDisplayDue()) {
            // if first time show, save current timeStamp
            if (lastDisplayTimestamp == 0) {
                PreferenceStore.setAdmobInterstitialStartTimestamp(System.currentTimeMillis());
                return;
            }
        } else {
            Logger.logMessage("BaseActivity", "initializeAdmobInterstitialAds(): First time show Timestamp not expired, not loading interstitial ads.");
            return;
        }
        // admins use a different interval
        boolean isAdmin = false;
        List<Team> teams = ((MainApplication) getApplication()).getTeams();
        if (teams != null) {
            for (Team team : teams) {
                if (team.admin || Person.hasPrivilege(team.privilege, 8192)) {
                    isAdmin = true;
                    break;
                }
            }
        }
        if (!PreferenceStore.isAdsIntervalPassed(isAdmin)) {
            Logger.logMessage("BaseActivity", "initializeAdmobInterstitialAds(): Timestamp not expired, not loading interstitial ads.");
            return;
        }
        String canShowAdmobInterstitialAdsStr = MainApplication.getAppProperty("ANDROID_DISPLAY_ADMOB_INTERSTITIAL_ADS");
        Logger.logLine("BaseActivity", "initializeAdmobInterstitialAds(): canShowAdmobInterstitialAds = " + canShowAdmobInterstitialAdsStr);
        if (TextUtils.isEmpty(canShowAdmobInterstitialAdsStr) || !canShowAdmobInterstitialAdsStr.equalsIgnoreCase("YES"))
            return;
        // The ad lives in MainApplication, so it is created once and shared by all screens.
        if (MainApplication.interstitialAd == null) {
            Logger.logLine("BaseActivity", "initializeAdmobInterstitialAds(): Create new ad instance, load ad");
            MainApplication.interstitialAd = new InterstitialAd(MainApplication.appContext);
            MainApplication.interstitialAd.setAdUnitId(getString(R.string.admob_interstitials_ad_unit_id));
            MainApplication.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // After the ad closes, a screen other than HomeActivity is finished, while
                    // HomeActivity on a tab other than 0 starts loading the next ad.
                    if (currentActivity == null || currentActivity.isFinishing())
                        return;
                    if (!(currentActivity instanceof HomeActivity)) {
                        currentActivity.finish();
                    } else if (HomeActivity.getInstance() != null && HomeActivity.getInstance().getSelectedTabPosition() != 0) {
                        initInterstitialAds();
                    }
                }
            });
            UserProfile userProfile = PreferenceStore.getUserProfile();
            AdRequest.Builder builder = new AdRequest.Builder();
            // Gender 1 maps to male; any other value and a missing profile map to female.
            builder.setGender(userProfile != null && userProfile.gender == 1 ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
            if (userProfile != null) {
                // Age is read from the exact age, then the range minimum, then the maximum; the
                // birthday is the current date moved back that many years, e.g. age 30 gives the
                // same day 30 years earlier. Non-numeric text throws NumberFormatException.
                int age = 0;
                if (!TextUtils.isEmpty(userProfile.age))
                    age = Integer.parseInt(userProfile.age);
                else if (!TextUtils.isEmpty(userProfile.ageRange_min))
                    age = Integer.parseInt(userProfile.ageRange_min);
                else if (!TextUtils.isEmpty(userProfile.ageRange_max))
                    age = Integer.parseInt(userProfile.ageRange_max);
                if (age > 0) {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    calendar.set(Calendar.YEAR, year - age);
                    Date date = new Date();
                    date.setTime(calendar.getTimeInMillis());
                    builder.setBirthday(date);
                }
            }
            // use current location, check GPS location, if none then saved location
            Location location = PreferenceStore.getGpsLocation();
            // Same fallback as elsewhere: a GPS fix with a zero coordinate is replaced by the
            // manual location, which is sent only with both coordinates non-zero.
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
                location = PreferenceStore.getManualLocation();
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
                builder.setLocation(location);

            MainApplication.interstitialAd.loadAd(builder.build());
        } else if (!MainApplication.interstitialAd.isLoading() && !MainApplication.interstitialAd.isLoaded()) {
            Logger.logLine("BaseActivity", "initializeAdmobInterstitialAds(): Using old instance, load ad");
            UserProfile userProfile = PreferenceStore.getUserProfile();
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.setGender(userProfile != null && userProfile.gender == 1 ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
            if (userProfile != null) {
                int age = 0;
                if (!TextUtils.isEmpty(userProfile.age))
                    age = Integer.parseInt(userProfile.age);
                else if (!TextUtils.isEmpty(userProfile.ageRange_min))
                    age = Integer.parseInt(userProfile.ageRange_min);
                else if (!TextUtils.isEmpty(userProfile.ageRange_max))
                    age = Integer.parseInt(userProfile.ageRange_max);
                if (age > 0) {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    calendar.set(Calendar.YEAR, year - age);
                    Date date = new Date();
                    date.setTime(calendar.getTimeInMillis());
                    builder.setBirthday(date);
                }
            }
            // use current location, check GPS location, if none then saved location
            Location location = PreferenceStore.getGpsLocation();
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
                location = PreferenceStore.getManualLocation();
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
                builder.setLocation(location);
            MainApplication.interstitialAd.loadAd(builder.build());
        } else {
            Logger.logLine("BaseActivity", "initializeAdmobInterstitialAds(): Do nothing, ad already loaded");
        }
    }

    /**
     * Banners off: destroys and hides any existing banner and returns. Banners on: keeps the given
     * view and loads it with the same gender, birthday and location targeting as the interstitial;
     * the view becomes visible only after onAdLoaded.
     */
    public void loadBannerAd(AdView adView) {
        if (!PreferenceStore.isBannerAdsDisplayOn()) {
            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView.setVisibility(View.GONE);
            }
            return;
        }
        bannerAdView = adView;
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        UserProfile userProfile = PreferenceStore.getUserProfile();
        adRequestBuilder.setGender(userProfile != null && userProfile.gender == 1 ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
        if (userProfile != null) {
            int age = 0;
            if (!TextUtils.isEmpty(userProfile.age))
                age = Integer.parseInt(userProfile.age);
            else if (!TextUtils.isEmpty(userProfile.ageRange_min))
                age = Integer.parseInt(userProfile.ageRange_min);
            else if (!TextUtils.isEmpty(userProfile.ageRange_max))
                age = Integer.parseInt(userProfile.ageRange_max);
            if (age > 0) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                calendar.set(Calendar.YEAR, year - age);
                Date date = new Date();
                date.setTime(calendar.getTimeInMillis());
                adRequestBuilder.setBirthday(date);
            }
        }
        // use current location, check GPS location, if none then saved location
        Location location = PreferenceStore.getGpsLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
            location = PreferenceStore.getManualLocation();
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
            adRequestBuilder.setLocation(location);
        bannerAdView.loadAd(adRequestBuilder.build());
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shown only after a load succeeds and while the screen is alive.
                if (bannerAdView != null && currentActivity != null && !currentActivity.isFinishing())
                    bannerAdView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Reloads the banner kept by loadBannerAd with freshly read targeting; does nothing if no
     * banner was set.
     */
    public void reloadBannerAd() {
        if (bannerAdView != null) {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            UserProfile userProfile = PreferenceStore.getUserProfile();
            adRequestBuilder.setGender(userProfile != null && userProfile.gender == 1 ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
            if (userProfile != null) {
                int age = 0;
                if (!TextUtils.isEmpty(userProfile.age))
                    age = Integer.parseInt(userProfile.age);
                else if (!TextUtils.isEmpty(userProfile.ageRange_min))
                    age = Integer.parseInt(userProfile.ageRange_min);
                else if (!TextUtils.isEmpty(userProfile.ageRange_max))
                    age = Integer.parseInt(userProfile.ageRange_max);
                if (age > 0) {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    calendar.set(Calendar.YEAR, year - age);
                    Date date = new Date();
                    date.setTime(calendar.getTimeInMillis());
                    adRequestBuilder.setBirthday(date);
                }
            }
            // use current location, check GPS location, if none then saved location
            Location location = PreferenceStore.getGpsLocation();
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
                location = PreferenceStore.getManualLocation();
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
                adRequestBuilder.setLocation(location);
            bannerAdView.loadAd(adRequestBuilder.build());
        }
    }

    /**
     * Exceptions from the launch, such as no activity found for the intent, are swallowed, so the
     * caller then gets no onActivityResult for that request.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    /**
     * Saves the callback and priority, then builds and connects a new GoogleApiClient; onConnected
     * continues the flow, and connection problems report false.
     */
    protected void requestLocationSettings(LocationCallback locationCallback, int locationPriority) {
        this.locationPriority = locationPriority;
        this.locationCallback = locationCallback;
        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The request asks for updates every 30 s and at most every 5 s at the caller's priority,
        // which is what the settings check is measured against.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(locationPriority);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // setAlwaysShow(true) makes the resolution dialog appear without the option to never ask
        // again.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // SUCCESS reports true; RESOLUTION_REQUIRED shows the system dialog under request
                // 199, answered in onActivityResult; SETTINGS_CHANGE_UNAVAILABLE reports false.
                // Other status codes leave the callback uncalled.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if (locationCallback != null)
                            locationCallback.onLocationResult(true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(BaseActivity.this, 199);
                        } catch (IntentSender.SendIntentException e) {
                            // If the resolution dialog cannot be launched, the flow ends as a
                            // failure.
                            if (locationCallback != null)
                                locationCallback.onLocationResult(false);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        if (locationCallback != null)
                            locationCallback.onLocationResult(false);
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (locationCallback != null)
            locationCallback.onLocationResult(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (locationCallback != null)
            locationCallback.onLocationResult(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 199 is the request code used for the location resolution dialog; OK reports true and
        // cancel false, and super still runs for all codes.
        if (requestCode == 199) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (locationCallback != null)
                        locationCallback.onLocationResult(true);
                    break;
                case RESULT_CANCELED:
                    if (locationCallback != null)
                        locationCallback.onLocationResult(false);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the static foreground listener and creates the pending-request helper only
        // while ForegroundObserver reports no registration, so repeated screen creation does not
        // add duplicate listeners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ForegroundObserver.getInstance(MainApplication.appContext).isRegistered()) {
            ForegroundObserver.getInstance(MainApplication.appContext).addListener(foregroundListener);
            pendingRequestCounter = ForegroundHelper.getInstance(this);
            pendingRequestCounter.setActivity(this);
        }
        canFetchPendingRequests = true;
        this.savedInstanceState = savedInstanceState;
        // Set last so the static code sees this screen once creation is done.
        currentActivity = this;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is reserved for the progress spinner: it is added only when progress is
        // visible and no such item exists, and later rebuilds just toggle its visibility.
        MenuItem progressItem = menu.findItem(0);
        if (progressItem == null && progressVisible) {
            progressItem = menu.add(Menu.NONE, 0, 0, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                progressItem.setActionView(R.layout.action_view_progress);
                progressItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                androidx.core.view.MenuItemCompat.setActionView(progressItem, R.layout.action_view_progress);
                androidx.core.view.MenuItemCompat.setShowAsAction(progressItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else if (progressItem != null) {
            if (progressVisible) {
                progressItem.setVisible(true);
            } else {
                progressItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 100 is handled here; others go to the superclass.
        switch (requestCode) {
            case 100: {
                if (permissionCallback != null) {
                    // An interrupted request delivers empty arrays, which counts as a denial.
                    if (permissions == null || permissions.length == 0) {
                        permissionCallback.onDenied();
                    } else if (permissions[0].equals(pendingPermission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionCallback.onGranted();
                    } else {
                        permissionCallback.onDenied();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Releases the banner, the shared alert dialog and the re-init listener, which would otherwise
     * keep a reference to this screen.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null)
            bannerAdView.destroy();
        if (alertDialog != null)
            alertDialog.dismiss();
        if (admobForegroundListener != null)
            ForegroundObserver.getInstance(MainApplication.appContext).removeListener(admobForegroundListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        // Removes the pre-Lollipop overlay so it does not stay on top of other apps while this
        // screen is not in front.
        if (bannerView != null && pendingBannerShown) {
            ((WindowManager) MainApplication.appContext.getSystemService(WINDOW_SERVICE)).removeView(bannerView);
            bannerView = null;
            pendingBannerShown = false;
        }
        if (networkConnectedReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                unregisterReceiver(networkConnectedReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        if (networkChangeReceiver != null) {
            try {
                unregisterReceiver(networkChangeReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        // cancel ongoing network calls
        cancelNetworkCalls();
        if (bannerAdView != null)
            bannerAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs super first, then claims currentActivity and clears paused before any alert or
        // receiver work.
        super.onResume();
        currentActivity = this;
        paused = false;
        // check subscription status change
        String notificationType = PreferenceStore.getNotificationType();
        // Type "15" with a stored title triggers the subscription dialog, which clears both values
        // so it appears once.
        if (!TextUtils.isEmpty(notificationType) && notificationType.equals("15")
                && !TextUtils.isEmpty(PreferenceStore.getNotificationSubscriptionTitle()))
            showSubscriptionStatusDialog();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Hands the resumed screen to the shared helper, which onBecameBackground detaches.
            pendingRequestCounter.setActivity(this);
        }
        // Registering BroadcastReceiver
        if (shouldRegisterNetworkReceiver()) {
            networkConnectedReceiver = new NetworkConnectedReceiver();
            IntentFilter filter = new IntentFilter(networkUpAction);
            registerReceiver(networkConnectedReceiver, filter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(networkChangeReceiver, filter);
        }
        registerDeviceWithFcm();
        // After the settings page, the request is replayed when the permission is now granted,
        // which ends in onGranted, or when the system would show a rationale again. If the user
        // left it permanently denied, nothing runs and the callback is not called.
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false;
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, pendingPermission)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission)) {
                checkPermissionAndRun(permissionMessageRes, permissionLabelRes, permissionSourceCode, pendingPermission, permissionCallback);
            }
        }
        // Picks up a remote switch-off received while the screen was paused; otherwise the banner
        // resumes.
        if (!PreferenceStore.isBannerAdsDisplayOn() && bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView.setVisibility(View.GONE);
        }
        if (bannerAdView != null)
            bannerAdView.resume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics is initialized on each start of every subclass screen.
        AnalyticsEvents.initAnalytics(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
