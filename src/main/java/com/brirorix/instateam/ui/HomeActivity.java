/*
 * Runs the app's main screen: a five-page ViewPager tied to a TabLayout, plus a toolbar, a banner
 * ad and a floating action button whose clicks go to the fragment on the current page. Intents
 * from push notifications, widgets or deep links are turned by handleLaunchIntent into a starting
 * tab and an optional extras bundle before the pager is positioned; onNewIntent does the same for
 * an instance that is already running. A static weak reference to the live instance lets static
 * helpers such as updateBadgeStatus draw badges on the tab views. Tab selection is passed on to
 * TabCallback slots that fragments register by page index. The inner AppDataLoader makes the
 * Retrofit calls for the update check and the team list; it is bound in onResume and unbound in
 * onPause, and its callbacks use that binding to decide whether to touch the UI.
 */
package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.Notifications;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.ui.phone.AppUpdateActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.CustomImageLoader;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ShareUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;

public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Intent extra keys read by handleLaunchIntent and onNewIntent. After handling, the deep-link,
     * notification, change-tab and set-current-tab flags are removed from the intent, so handling
     * the same intent again does not replay them.
     */
    public static String EXTRA_LAUNCH_VIA_DEEP_LINK = "HomeActivity#LAUNCH_VIA_DEEP_LINK";

    /**
     * Read only when EXTRA_WIDGET_CLICKED is true; it is then stored as the notification id.
     */
    public static String EXTRA_SCHEDULED_ID = "HomeActivity#SCHEDULED_ID";

    public static String EXTRA_CHANGE_TAB = "HomeActivity#CHANGE_TAB";

    public static String EXTRA_WIDGET_CLICKED = "HomeActivity#WIDGET_CLICKED";

    /**
     * Carries the bundle built in handleLaunchIntent for the target fragment. Its keys are
     * prefixed with the fragment class name, for example SocialFragment#ACTION_INDEX.
     */
    public static String EXTRA_BUNDLE = "HomeActivity#BUNDLE";

    public static String EXTRA_NOTIFICATION_CLICKED = "HomeActivity#NOTIFICATION_CLICKED";

    /**
     * Checked in onNewIntent. When it is true, the team list is reloaded and the extra is removed.
     */
    public static String EXTRA_TAB_RESET_AFTER_20_MINUTES = "HomeActivity#TAB_RESET_AFTER_20_MINUTES";

    public static String EXTRA_SET_CURRENT_TAB = "HomeActivity#SET_CURRENT_TAB";

    public static String EXTRA_CLEAR_TASK = "HomeActivity#CLEAR_TASK";

    /**
     * Set in onCreate and onNewIntent and cleared in onDestroy. The static helpers reach the
     * activity only through this field. Because it is a WeakReference, the static field alone does
     * not stop a destroyed activity from being garbage-collected.
     */
    public static WeakReference<HomeActivity> activityRef;

    public HomePagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    /**
     * Page to show. It comes from saved state or the launch intent, changes whenever a tab is
     * selected, and is written out in onSaveInstanceState.
     */
    private int tabPosition;

    /**
     * The one dialog on screen, if any. It is replaced in showCustomDialog and dismissed on pause
     * and on destroy.
     */
    private AlertDialog dialog;

    private AppDataLoader dataLoader;

    /**
     * One slot per pager page, sized to 5 in onCreate to match HomePagerAdapter.getCount. It is
     * null until onCreate runs, so setTabCallback does nothing before then.
     */
    private TabCallback[] tabCallbacks;

    private FloatingActionButton fab;

    /**
     * Last visibility asked for through showFab or hideFab. The hide animation's callback reads
     * it, so a showFab that arrives during the hide animation shows the button again.
     */
    private boolean fabShown;

    /**
     * Turns launch extras into tabPosition and an optional EXTRA_BUNDLE. The steps are: record the
     * notification flag; take the requested tab; apply the widget override; return early for
     * non-notification launches; then pick the tab either from the change-tab flag or from the
     * stored notification type; finally log analytics and strip the flags. It does nothing when
     * the intent or its extras are null.
     */
    private void handleLaunchIntent(Intent intent) {
        Logger.logLine(TAG, "checkIfLaunchFromNotificationOrDeepLinkAndSetFlags()");
        if (intent != null && intent.getExtras() != null) {
            boolean isFromNotificationVal = intent.getExtras().getBoolean(EXTRA_NOTIFICATION_CLICKED);
            MainApplication.isFromNotification = isFromNotificationVal;
            Logger.logLine(TAG, "checkIfLaunchFromNotificationOrDeepLinkAndSetFlags(): isFromNotificationVal = " + isFromNotificationVal);
            // The requested tab defaults to 0, and the events-tab preference overrides any
            // request. For example, SET_CURRENT_TAB = 2 with that preference on ends at tab 1.
            tabPosition = intent.getIntExtra(EXTRA_SET_CURRENT_TAB, 0);
            if (PreferenceStore.isShowEventsTab()) {
                tabPosition = 1;
            }
            // A widget click writes the scheduled id and type "5" into preferences. The type is
            // only acted on below when the notification flag is also set, because of the early
            // return that follows.
            if (intent.getBooleanExtra(EXTRA_WIDGET_CLICKED, false)) {
                PreferenceStore.setNotificationId(intent.getStringExtra(EXTRA_SCHEDULED_ID));
                PreferenceStore.setNotificationType("5");
            }
            // Launches that are not from a notification keep the tab chosen above, get no extras
            // bundle and send no launch analytics.
            if (!MainApplication.isFromNotification) return;
            String notificationType = PreferenceStore.getNotificationType();
            // With CHANGE_TAB the requested tab is kept as it is. Only for tab 3 is a social
            // bundle attached, using action index 0 and the stored team id.
            if (intent.getExtras().getBoolean(EXTRA_CHANGE_TAB)) {
                Logger.logLine(TAG, "checkIfLaunchFromNotificationOrDeepLinkAndSetFlags(): CHANGE_TAB: position" + tabPosition);
                if (tabPosition == 3) {
                    Bundle bundle = new Bundle();
                    bundle.putByte("SocialFragment#ACTION_INDEX", (byte) 0);
                    bundle.putString("SocialFragment#LIVE_EVENT_ID", PreferenceStore.getNotificationTeamId());
                    intent.putExtra(EXTRA_BUNDLE, bundle);
                }
            } else {
                Logger.logLine(TAG, "checkIfLaunchFromNotificationOrDeepLinkAndSetFlags(): notificationType = " + notificationType);
                // Mapping of the stored type: "4" goes to tab 0; "5", "9", "6" and "28" go to tab
                // 1; "11", "17" and "18" go to tab 3 with a social bundle; "16" and "1" go to tab
                // 2 with an inbox bundle. An empty or unlisted type leaves the tab chosen earlier.
                // For example, type "16" gives tab 2 with SUB_TAB_INDEX 1 and the stored survey
                // and team ids.
                if (!TextUtils.isEmpty(notificationType)) {
                    if (notificationType.equals("4")) {
                        tabPosition = 0;
                    } else if (notificationType.equals("5")
                            || notificationType.equals("9")
                            || notificationType.equals("6")
                            || notificationType.equals("28")) {
                        tabPosition = 1;
                    } else if (notificationType.equals("11")) {
                        Bundle bundle = new Bundle();
                        bundle.putByte("SocialFragment#ACTION_INDEX", (byte) 0);
                        bundle.putString("SocialFragment#LIVE_EVENT_ID", PreferenceStore.getNotificationTeamId());
                        intent.putExtra(EXTRA_BUNDLE, bundle);
                        tabPosition = 3;
                    } else if (notificationType.equals("17") ||
                            notificationType.equals("18")) {
                        Bundle bundle = new Bundle();
                        bundle.putByte("SocialFragment#ACTION_INDEX", (byte) 1);
                        bundle.putString("SocialFragment#TEAM_ID_FROM_PUSH", PreferenceStore.getNotificationTeamId());
                        bundle.putString("SocialFragment#MEDIA_ID_FROM_PUSH", PreferenceStore.getNotificationMediaId());
                        bundle.putString("SocialFragment#POST_ID_FROM_PUSH", PreferenceStore.getNotificationPostId());
                        intent.putExtra(EXTRA_BUNDLE, bundle);
                        // The ids are copied into the bundle first and then cleared in
                        // preferences, so a later read of these preferences finds null instead of
                        // the same item.
                        PreferenceStore.setNotificationId(null);
                        PreferenceStore.setNotificationMediaId(null);
                        PreferenceStore.setNotificationPostId(null);
                        tabPosition = 3;
                    } else if (notificationType.equals("16")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("InboxFragment#SURVEY_ID", PreferenceStore.getNotificationSurveyId());
                        bundle.putString("InboxFragment#TEAM_ID", PreferenceStore.getNotificationTeamId());
                        bundle.putByte("InboxFragment#SUB_TAB_INDEX", (byte) 1);
                        intent.putExtra(EXTRA_BUNDLE, bundle);
                        PreferenceStore.setNotificationId(null);
                        PreferenceStore.setNotificationSurveyId(null);
                        tabPosition = 2;
                    } else if (notificationType.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("InboxFragment#MESSAGE_ID", PreferenceStore.getNotificationMessageId());
                        bundle.putString("InboxFragment#MESSAGE_TYPE", PreferenceStore.getNotificationMessageType());
                        intent.putExtra(EXTRA_BUNDLE, bundle);
                        // The message id and type are used up in the same way: copied into the
                        // bundle, then set to null.
                        PreferenceStore.setNotificationMessageId(null);
                        PreferenceStore.setNotificationMessageType(null);
                        tabPosition = 2;
                    }
                }
            }
            // The analytics event name depends on the deep-link flag. The notification type passed
            // along may be empty or null.
            if(intent.getExtras().getBoolean(EXTRA_LAUNCH_VIA_DEEP_LINK)) {
                AnalyticsEvents.logAppLaunch(this, "launch_via_deep_link", notificationType);
            }
            else {
                AnalyticsEvents.logAppLaunch(this, "launch_via_push", notificationType);
            }
            // Removing these flags makes a second pass over the same intent read the notification
            // flag as false. That pass sets MainApplication.isFromNotification to false, resets
            // the tab to 0 (or 1), and returns before logging analytics. EXTRA_BUNDLE and
            // EXTRA_WIDGET_CLICKED stay in the intent.
            intent.removeExtra(EXTRA_LAUNCH_VIA_DEEP_LINK);
            intent.removeExtra(EXTRA_NOTIFICATION_CLICKED);
            intent.removeExtra(EXTRA_CHANGE_TAB);
            intent.removeExtra(EXTRA_SET_CURRENT_TAB);
        }
    }

    /**
     * Safe to call when no dialog is open. It clears the field, so a later showCustomDialog has no
     * previous dialog to dismiss.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Returns null before the first onCreate, after onDestroy clears the reference, or once the
     * instance has been collected.
     */
    public static HomeActivity getInstance() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Lazily fetches the Universal Image Loader singleton and caches it in a field.
     */
    private com.nostra13.universalimageloader.core.ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Created once per activity instance, on first use. Its bound activity is set in onResume and
     * onNewIntent and cleared in onPause.
     */
    private AppDataLoader getDataLoader() {
        if (dataLoader == null) {
            dataLoader = new AppDataLoader();
        }
        return dataLoader;
    }

    /**
     * Shows nothing and only logs when the bundle is missing or lacks the title or message key.
     * Only dialogType 4, the exit prompt sent by onKeyDown, sets a title, a message and the three
     * buttons.
     */
    private void showCustomDialog(int dialogType, Bundle bundleI) {
        if (bundleI == null || !bundleI.containsKey("HomeActivity#DIALOG_TITLE") || !bundleI.containsKey("HomeActivity#DIALOG_MESSAGE")) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Consume the search key so it does not act on the dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes only the first press of the search key. Repeats and
                // every other key, including back, get the default dialog handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        if (dialogType == 4) {
            builder.setTitle(bundleI.getString("HomeActivity#DIALOG_TITLE"));
            builder.setMessage(bundleI.getString("HomeActivity#DIALOG_MESSAGE"));
            // "Yes" resets two preference flags, closes the dialog and finishes the activity.
            builder.setPositiveButton(com.brirorix.instateam.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreferenceStore.setDontKeepActivityDialogShown(false);
                    PreferenceStore.setShowStoragePermissionDialog(false);
                    dialogInterface.dismiss();
                    dismissDialog();
                    finish();
                }
            });
            builder.setNegativeButton(com.brirorix.instateam.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    dismissDialog();
                }
            });
            // "Share" formats the app download URL into the share text and opens a chooser for a
            // plain-text ACTION_SEND intent.
            builder.setNeutralButton(com.brirorix.instateam.R.string.label_share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsEvents.logShareApp(HomeActivity.this);
                    String text = String.format(getResources().getString(com.brirorix.instateam.R.string.app_share_tw_body_text), AppConfig.Urls.appDownloadUrl());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getResources().getText(com.brirorix.instateam.R.string.menu_share_app)));
                }
            });
        }
        // The old dialog is dismissed before the field is replaced, so only one dialog is on
        // screen and the old one is not left showing without a reference.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The message TextView is looked up after show(), because the dialog builds its views when
        // it is shown. LinkMovementMethod makes links in the exit message clickable.
        if (dialogType == 4) {
            TextView txtView = dialog.findViewById(android.R.id.message);
            if (txtView != null) {
                txtView.setMovementMethod(LinkMovementMethod.getInstance());
                txtView.setLinkTextColor(Color.BLUE);
            }
        }
    }

    /**
     * Passes a null icon through to updateBadgeStatus. All shown callers pass display = false,
     * which hides the badge.
     */
    public static void hideBadge(boolean display, int tabPosition) {
        HomeActivity.updateBadgeStatus(display, tabPosition, null);
    }

    /**
     * Static so that fragments and AppDataLoader can call it without holding the activity. It does
     * nothing unless a live instance is registered. It works on the custom tab views set up in
     * onCreate: with display true it shows the given icon in ImageView_red_icon; otherwise it
     * hides that view.
     */
    public static void updateBadgeStatus(boolean display, int tabPosition, Drawable icon) {
        Logger.logMessage(TAG, "updateBadgeStatus()");
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        Logger.logMessage(TAG, "updateBadgeStatus() : display = " + display + ", tabPosition = " + tabPosition);
        TabLayout.Tab tab = activityRef.get().tabLayout.getTabAt(tabPosition);
        if (display) {
            // The null check covers tabs whose custom view has not been set yet.
            View v = tab.getCustomView();
            if (v != null) {
                ImageView imageView = v.findViewById(com.brirorix.instateam.R.id.ImageView_red_icon);
                imageView.setImageDrawable(icon);
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            ImageView imageView = tab.getCustomView().findViewById(com.brirorix.instateam.R.id.ImageView_red_icon);
            imageView.setVisibility(View.GONE);
            Logger.logMessage(TAG, "updateBadgeStatus() : HIDE, index " + tabPosition);
        }
    }

    /**
     * Returns 0 until onCreate has assigned tabLayout.
     */
    public int getSelectedTabPosition() {
        if(tabLayout != null){
            return tabLayout.getSelectedTabPosition();
        }
        return 0;
    }

    /**
     * Finds a pager page by the tag FragmentPagerAdapter gives the fragments it adds. It returns
     * null when the tag cannot be built or the page has not been created yet.
     */
    public Fragment getFragment(int index) {
        Logger.logLine(TAG, "getFragment()");
        String tag = getFragmentTag(index);
        Fragment fragment = null;
        if (!TextUtils.isEmpty(tag)) {
            fragment = getSupportFragmentManager().findFragmentByTag(tag);
        }
        return fragment;
    }

    /**
     * The tag follows the FragmentPagerAdapter pattern: for a pager with id N, page 2 has the tag
     * android:switcher:N:2. It reads the pager through the static instance rather than this, so it
     * returns null once onDestroy has cleared activityRef.
     */
    public String getFragmentTag(int index) {
        HomeActivity activity = getInstance();
        if (activity != null && activity.viewPager != null) {
            return "android:switcher:" + activity.viewPager.getId() + ":" + index;
        }
        return null;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * fabShown is cleared before the hide animation starts. If showFab runs before onHidden fires,
     * the callback sees true and shows the button again.
     */
    public void hideFab() {
        fabShown = false;
        if (activityRef != null && activityRef.get() != null) {
            fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton hiddenFab) {
                    super.onHidden(hiddenFab);
                    if(fabShown){
                        showFab();
                    }
                }
            });
        }
    }

    /**
     * The index must be 0 to 4, the size of the array made in onCreate; any other index throws
     * ArrayIndexOutOfBoundsException. Calls made before onCreate are ignored.
     */
    public void setTabCallback(int index, TabCallback tabCallback) {
        if (tabCallbacks != null) {
            tabCallbacks[index] = tabCallback;
        }
    }

    /**
     * Non-null only while the auto-hide countdown is running, so at most one countdown exists at a
     * time.
     */
    private CountDownTimer fabTimer;

    /**
     * Shows the button and, if no countdown is running, starts one that hides it after 6 seconds.
     * The 1-second ticks do nothing. A showFab call during a running countdown does not restart
     * it, so the button hides 6 seconds after the first call, not the last.
     */
    public void showFab() {
        Logger.logLine(TAG, "showFAB()");
        fabShown = true;
        if (activityRef != null && activityRef.get() != null) {
            fab.show();
            if(fabTimer==null) {
                fabTimer = new CountDownTimer(6_000, 1_000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Clearing the field when the countdown finishes lets the next showFab
                        // start a new countdown.
                        if (activityRef != null) {
                            fab.hide();
                            //Disable the Timer
                            fabTimer.cancel();
                            fabTimer = null;
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Does nothing until onCreate has assigned viewPager. The byte index is widened to int for
     * setCurrentItem.
     */
    public void switchToTab(byte tabIndex) {
        Logger.logLine(TAG, "switchToTab");
        if (viewPager != null) {
            viewPager.setCurrentItem(tabIndex);
        }

    }

    /**
     * Passes the network-up event only to the fragment on the current page, looked up by its pager
     * tag.
     */
    @Override
    protected void networkConnectionUp() {
        Logger.logMessage(TAG, "networkConnectionUp()");
        HomeActivity activity = getInstance();
        if (activity != null && activity.viewPager != null) {
            String tag = activity.getFragmentTag(activity.viewPager.getCurrentItem());
            if (!TextUtils.isEmpty(tag)) {
                BaseFragment fragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof BaseFragment)
                    fragment.onNetworkConnectionUp();
            }
        }
    }

    /**
     * The pager, adapter and tab layout are wired up before the starting tab is chosen. The tab
     * listener is added only after setCurrentItem, and the custom tab views are applied at the
     * end, once setupWithViewPager has created the tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()" + savedInstanceState);
        setContentView(com.brirorix.instateam.R.layout.activity_home);
        Toolbar toolbar = findViewById(com.brirorix.instateam.R.id.toolbar_ref);
        setSupportActionBar(toolbar);
        setIntent(getIntent());
        loadBannerAd((AdView) findViewById(com.brirorix.instateam.R.id.ad_view));
        // Registered before the pager and tabs are wired. The static helpers such as
        // getFragmentTag, updateBadgeStatus and getInstance read the activity through this
        // reference.
        activityRef = new WeakReference<>(this);
        viewPager = findViewById(com.brirorix.instateam.R.id.pager);
        tabLayout = findViewById(com.brirorix.instateam.R.id.tabs);
        fab = (FloatingActionButton) findViewById(com.brirorix.instateam.R.id.fab_add);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        tabCallbacks = new TabCallback[5];
        // Converts 4 dp to pixels for the page margin. For example, at density 2.75 this gives 4 ×
        // 2.75 = 11.0, then 11 px; the cast truncates any fraction.
        int dpValue = 4;
        float d = getResources().getDisplayMetrics().density;
        int margin = (int) (dpValue * d);
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // A recreated activity keeps its saved tab and skips the launch intent, so a notification
        // tap is not handled a second time after recreation.
        if (savedInstanceState != null) {
            this.tabPosition = savedInstanceState.getInt("HomeActivity#tabPosition");
            Logger.logLine(TAG, "savedInstanceState : tab position = " + tabPosition);
        } else {
            this.tabPosition = 0;
            handleLaunchIntent(getIntent());
        }
        // This positioning happens before the tab listener below is registered, so the first
        // selection does not fire tab callbacks or ad logic.
        viewPager.setCurrentItem(tabPosition);
        final AppBarLayout appBarLayout = findViewById(com.brirorix.instateam.R.id.app_bar_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // tabPosition follows every selection, so onSaveInstanceState and onNewIntent use
                // the page the user last chose. Callbacks, the banner reload, interstitial
                // handling and the social badge run only when a callback is registered for that
                // page.
                int index = tab.getPosition();
                tabPosition = index;
                if (tabCallbacks != null && tabCallbacks[index] != null) {
                    tabCallbacks[index].onSelected(tabLayout);
                    reloadBannerAd();
                    // Any tab other than 0 with no loaded interstitial starts loading one. A
                    // loaded interstitial is shown on any tab, including 0. Tab 0 with no loaded
                    // ad does neither.
                    if (tabPosition != 0
                            && (MainApplication.interstitialAd == null
                            || !MainApplication.interstitialAd.isLoaded())) {

                        Logger.logMessage(TAG, "onPageSelected() : mInterstitialAd = null or ad not loaded");
                        initInterstitialAds();

                    } else if (MainApplication.interstitialAd != null && MainApplication.interstitialAd.isLoaded()) {
                        Logger.logMessage(TAG, "onPageSelected() : mInterstitialAd loaded");
                        showAdmobInterstitialAdsIfLoaded();
                    }
                    if (MainApplication.socialBadgePending) {
                        updateBadgeStatus(true, 3, getResources().getDrawable(
                                com.brirorix.instateam.R.drawable.ic_redstar));
                    }
                }
                // The app bar is expanded on every selection, whether or not a callback is
                // registered.
                appBarLayout.setExpanded(true, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null && tabCallbacks != null && tabCallbacks[tab.getPosition()] != null) {
                    tabCallbacks[tab.getPosition()].onUnselected();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab != null && tabCallbacks != null && tabCallbacks[tab.getPosition()] != null) {
                    tabCallbacks[tab.getPosition()].onReselected();
                }
            }
        });
        // The button's action depends on the page: page 0 goes to TeamListFragment, page 1 to
        // ScheduleListFragment, and any other page just hides the button.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == 0) {
                    Fragment fragment = getFragment(0);
                    if (fragment != null && fragment instanceof TeamListFragment) {
                        ((TeamListFragment) fragment).onFabClicked();
                    }
                } else if (viewPager.getCurrentItem() == 1) {
                    Fragment fragment = getFragment(1);
                    if (fragment != null && fragment instanceof ScheduleListFragment) {
                        ((ScheduleListFragment) fragment).onFABClicked();
                    }
                } else {
                    fab.hide();
                }
            }
        });
        // The running flag is cleared again in onDestroy.
        PreferenceStore.setAppRunning(true);
        canFetchPendingRequests = true;
        // On a first launch (count 0), the rate-us timestamp is seeded once, only if it has never
        // been set.
        int count = ShareUtil.getAppLaunchCount();
        if (count == 0) {
            Logger.logMessage(TAG, "onCreate(): set App Launch Count");
            if (PreferenceStore.getRateUsNagTimestamp() == 0) {
                PreferenceStore.setRateUsNagTimestamp(System.currentTimeMillis());
            }
        }
        // Detects an upgrade by comparing the installed versionCode with the stored one. On any
        // change it stores the new code and clears the saved schedule filter. It also resets the
        // inbox message etag to 0, unless the stored previous database version is 19.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.brirorix.instateam", 0);
            int currentV = PreferenceStore.getAppVersionCode();
            if (info.versionCode != currentV) {
                PreferenceStore.setAppVersionCode(info.versionCode);
                PreferenceStore.setScheduleFilterJson(null);
                if(PreferenceStore.getPreviousDbVersion() != 19) {
                    PreferenceStore.setInboxMsgEtag(0L);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Builds a custom view for each tab from the title array, with an icon selector chosen by
        // index. The array must not be longer than the pager's five pages, since getTabAt returns
        // null past the last tab.
        String[] tabs = getResources().getStringArray(com.brirorix.instateam.R.array.tab_titles);
        for (int i = 0; i < tabs.length; i++) {
            RelativeLayout customTab = (RelativeLayout) LayoutInflater.from(this).inflate(com.brirorix.instateam.R.layout.custom_tab, null);
            ((TextView) customTab.findViewById(com.brirorix.instateam.R.id.tab)).setText(tabs[i]);
            switch (i) {
                case 0:
                    ((TextView) customTab.findViewById(com.brirorix.instateam.R.id.tab)).setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(
                                    com.brirorix.instateam.R.drawable.selector_team_tab), null, null);
                    break;

                case 1:
                    ((TextView) customTab.findViewById(com.brirorix.instateam.R.id.tab)).setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(
                                    com.brirorix.instateam.R.drawable.selector_schedule_tab), null, null);
                    break;
                case 2:
                    ((TextView) customTab.findViewById(com.brirorix.instateam.R.id.tab)).setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(
                                    com.brirorix.instateam.R.drawable.selector_inbox_tab), null, null);
                    break;
                case 3:
                    ((TextView) customTab.findViewById(com.brirorix.instateam.R.id.tab)).setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(
                                    com.brirorix.instateam.R.drawable.selector_media_tab), null, null);
                    break;

                case 4:
                    ((TextView) customTab.findViewById(com.brirorix.instateam.R.id.tab)).setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(
                                    com.brirorix.instateam.R.drawable.selector_more_tab), null, null);
                    break;
            }
            tabLayout.getTabAt(i).setCustomView(customTab);
        }
        // Deletes two cache directories on external storage, only when it is mounted. The
        // recursive deletes run on a separate thread so they do not block the UI thread during
        // startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String[] pathz = {"Android", "data", "com.brirorix.instateam", "cacheTwo"};
                    File fileDir = com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(MainApplication.appContext, TextUtils.join(File.separator, pathz));
                    if (fileDir != null) {
                        if (fileDir.exists()) {
                            FileSystemHelper.deleteRecursively(fileDir);
                        }
                    }
                    fileDir = new File(Environment.getExternalStorageDirectory(), ".com.brirorix.instateam");
                    if (fileDir.exists()) {
                        FileSystemHelper.deleteRecursively(fileDir);
                    }
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Clears activityRef first, so static helpers such as updateBadgeStatus and getFragmentTag
     * stop reaching this instance. It then resets the stored run-state flags and timestamps and
     * empties the memory and disk caches of both image loaders.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        activityRef = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        //Reset on app exit
        PreferenceStore.setAppComesToForeground(false);
        PreferenceStore.setAppRunning(false);
        PreferenceStore.setAppPropertyDownloadTimestamp(0L);
        PreferenceStore.setBackgroundTimestamp(0L);
        // Fetches the singleton again, even if the field is null, so the shared loader's caches
        // are still cleared. Any exception during clearing is ignored.
        imageLoader = getImageLoader();
        if (imageLoader != null) {
            try {
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
            } catch (Exception e) {
            }
            imageLoader = null;
        }
        com.nostra13.universalimageloader.core.ImageLoader customImageLoader = CustomImageLoader.getSharedInstance();
        if (customImageLoader != null) {
            try {
                customImageLoader.clearMemoryCache();
                customImageLoader.clearDiskCache();
            } catch (Exception e) {
            }
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Only the first back press is handled here; repeats and other keys go to the default
     * handling. On page 2 or 0, the fragment on that page first gets the chance to handle the
     * press. If it does not, the press goes to tab 0 from any other tab, or opens the exit prompt
     * when already on tab 0. Returning true stops the default back action from finishing the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean process;
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        Logger.logLine(TAG, "onKeyDown() tab position : " + selectedTabPosition);
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            process = false;
            if (viewPager.getCurrentItem() == 2) {
                Fragment fragment2 = getFragment(2);
                if (fragment2 != null && fragment2 instanceof InboxFragment) {
                    if (((InboxFragment) fragment2).handleBackKeyPress()) {
                        process = true;
                    }
                }
            } else if (viewPager.getCurrentItem() == 0) {
                Fragment fragment2 = getFragment(0);
                if (fragment2 != null && fragment2 instanceof TeamListFragment) {
                    if (((TeamListFragment) fragment2).handleBackKeyPress()) {
                        process = true;
                    }
                }
            }
            if (!process) {
                if (selectedTabPosition != 0) {
                    viewPager.setCurrentItem(0);
                } else {
                    Resources res = getResources();
                    Bundle bundle = new Bundle(2);
                    bundle.putString("HomeActivity#DIALOG_TITLE", res.getString(com.brirorix.instateam.R.string.app_name));
                    bundle.putString("HomeActivity#DIALOG_MESSAGE", res.getString(com.brirorix.instateam.R.string.dialog_exit_message));
                    showCustomDialog(4, bundle);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-registers this instance and replaces the stored intent, so getIntent returns the new one.
     * Launch extras are handled only when present and once the application context is set.
     * switchToTab then moves to tabPosition, which is the current tab if nothing changed it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logMessage(TAG, "onNewIntent()");
        activityRef = new WeakReference<>(this);
        Logger.tag = "5.6.2";// app version tag
        setIntent(intent);
        if (intent != null && intent.getExtras() != null && MainApplication.appContext != null) {
            handleLaunchIntent(intent);
        }
        switchToTab((byte) tabPosition);
        // Reload the team list when the tabs were reset
        if (intent != null && intent.getBooleanExtra(EXTRA_TAB_RESET_AFTER_20_MINUTES, false)) {
            // The flag is removed so the same intent does not trigger a second reload. The loader
            // is attached first because loadTeamList returns early while detached.
            intent.removeExtra(EXTRA_TAB_RESET_AFTER_20_MINUTES);
            // The loader is bound first because loadTeamList returns straight away when it is
            // unbound.
            getDataLoader().setActivity(this);
            getDataLoader().loadTeamList();
        }
    }

    /**
     * Unbinds the loader, so callbacks that arrive while paused skip UI work, and closes any open
     * dialog.
     */
    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        getDataLoader().setActivity(null);
        dismissDialog();
        super.onPause();
    }

    /**
     * The loader is bound before checkAppUpdate, which returns early while unbound. The tab 2
     * badge is shown if there are messages, surveys or join requests and hidden otherwise. It is
     * left unchanged when no Notifications object is available.
     */
    @Override
    public void onResume() {
        Logger.logMessage(TAG, "onResume()");
        super.onResume();
        getDataLoader().setActivity(this);
        getDataLoader().checkAppUpdate();
        Notifications items = MainApplication.getNotifications();
        if (items != null) {
            if (items.hasMessages || items.hasSurveys || items.hasJoinRequests) {
                updateBadgeStatus(true, 2, getResources().getDrawable(
                        com.brirorix.instateam.R.drawable.ic_redstar));
            } else {
                hideBadge(false, 2);
            }
        }
        if (MainApplication.socialBadgePending) {
            updateBadgeStatus(true, 3, getResources().getDrawable(
                    com.brirorix.instateam.R.drawable.ic_redstar));
        }
    }

    /**
     * Saved under the key that onCreate reads when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logLine(TAG, "onSaveInstanceState()");
        outState.putInt("HomeActivity#tabPosition", tabPosition);
    }

    @Override
    public boolean shouldRegisterNetworkReceiver() {
        return true;
    }

    /**
     * Registered per page through setTabCallback and called from the tab listener in onCreate.
     * onSelected receives the TabLayout.
     */
    interface TabCallback {

        void onSelected(View tabLayout);

        void onUnselected();

        void onReselected();
    }

    /**
     * The page order sets the indices used throughout this class: 0 team list, 1 schedule, 2
     * inbox, 3 social, 4 more. getCount returns 5, so getItem is only asked for positions 0 to 4
     * and never reaches the null return.
     */
    static class HomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        HomePagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TeamListFragment();
                case 1:
                    return new ScheduleListFragment();
                case 2:
                    return new InboxFragment();
                case 3:
                    return new SocialTabFragment();
                case 4:
                    return new MoreFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * An inner class, so its callbacks can use the activity's networkCalls, getApplication,
     * resources and startActivity. The activity field acts as the binding: while it is null, UI
     * work is skipped.
     */
    public class AppDataLoader {

        private Activity activity;

        /**
         * Skips the request when unbound or offline. The call is tracked in networkCalls and
         * removed in both callbacks, and the update-check service is reset in both.
         */
        void checkAppUpdate() {
            Logger.logMessage(TAG, "checkAppUpdate()");
            if (activity == null) return;
            if (!NetworkUtils.isNetworkAvailable(activity)) return;
            retrofit2.Call<AppVersionCheckResponse> call =
                    RequestManager.getInstance().getAppUpdateCheckService(activity).checkAppVersion();
            networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<AppVersionCheckResponse>() {
                @Override
                public void onFailure(retrofit2.Call<AppVersionCheckResponse> call, Throwable t) {
                    networkCalls.remove(call);
                    RequestManager.getInstance().resetAppUpdateCheckService();
                    if (activity == null) {
                        return;
                    }
                    Logger.logMessage(TAG, "checkAppUpdate(): failure Case");
                }

                @Override
                public void onResponse(retrofit2.Call<AppVersionCheckResponse> call, Response<AppVersionCheckResponse> response) {
                    RequestManager.getInstance().resetAppUpdateCheckService();
                    networkCalls.remove(call);
                    if (activity == null) {
                        return;
                    }
                    Logger.logMessage(TAG, "checkAppUpdate()(): Success Case");
                    // The body carries its own status; 200 there is needed on top of HTTP success.
                    // The new version and the forced flag are always stored. If a new app is
                    // available, a forced update opens the update screen and cancels all
                    // notifications. Otherwise the screen opens only when it is due, and the shown
                    // time is recorded first.
                    if (response != null && response.isSuccessful()) {
                        AppVersionCheckResponse companySettingsResponse = response.body();
                        if (companySettingsResponse != null) {
                            if (companySettingsResponse.status == 200) {
                                Logger.logMessage(TAG, "App Update checked: force = " + companySettingsResponse.forceUpdate);
                                PreferenceStore.setAppUpdateNewVersion(companySettingsResponse.version);
                                PreferenceStore.setAppUpdateForced(companySettingsResponse.forceUpdate);
                                if (companySettingsResponse.newAppAvailable) {
                                    if (companySettingsResponse.forceUpdate) {
                                        Intent intent = new Intent(activityRef.get(), AppUpdateActivity.class);
                                        // NEW_TASK together with SINGLE_TOP starts the update
                                        // screen from this callback, using the registered instance
                                        // as context.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancelAll();
                                    } else if (PreferenceStore.isAppUpdateScreenDue()) {
                                        PreferenceStore.setAppUpdateScreenShownTimestamp(System.currentTimeMillis());
                                        Intent intent = new Intent(activityRef.get(), AppUpdateActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                Logger.logMessage(TAG, "checkAppUpdate(): Success Case: error case");
                                if (companySettingsResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + companySettingsResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + companySettingsResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logLine(TAG, "checkAppUpdate() : retrofit error: " + response.message());
                    } else {
                        Logger.logLine(TAG, "checkAppUpdate() : retrofit error");
                    }
                }
            });
        }

        /**
         * Same guards as checkAppUpdate. In the shown code it is called from onNewIntent after a
         * tab reset.
         */
        void loadTeamList() {
            Logger.logLine(TAG, "loadTeamList()");
            if (activity == null) return;
            if (!NetworkUtils.isNetworkAvailable(activity)) return;
            retrofit2.Call<TeamListResponse> call =
                    RequestManager.getInstance().getTeamListService(activity).getTeamList();
            networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<TeamListResponse>() {
                @Override
                public void onFailure(retrofit2.Call<TeamListResponse> call, Throwable t) {
                    networkCalls.remove(call);
                    Logger.logMessage(TAG, "loadTeamList(): onFailure()");
                }

                @Override
                public void onResponse(retrofit2.Call<TeamListResponse> call,
                                       Response<TeamListResponse> response) {
                    // Paused path: the activity is still registered but the loader is unbound.
                    // Teams and features are saved, but badges are not touched. A non-successful
                    // response has no body, so nothing is saved. Control then reaches the return
                    // below, because activity is null.
                    if (activityRef != null && activity == null) {
                        Logger.logMessage(TAG, "loadTeamList()(): Success Case: screen paused.");
                        TeamListResponse login = response.body();
                        if (login != null) {
                            if (login.status == 200) {
                                Logger.logMessage(TAG, "screen paused: Team list loaded");
                                ((MainApplication) getApplication())
                                        .setTeams(login.teams);
                                // Each team's feature map is copied into a TeamFeatures entry. The
                                // TypeToken keeps the generic list type for Gson serialisation.
                                ArrayList<TeamFeatures> teams = new ArrayList<TeamFeatures>();
                                if (login.teams != null) {
                                    for (Team team : login.teams) {
                                        TeamFeatures data = new TeamFeatures();
                                        data.teamId = team.teamId;
                                        data.features = new HashMap<>(team.features);
                                        teams.add(data);
                                    }
                                }
                                PreferenceStore
                                        .setTeamFeatures(
                                                new Gson()
                                                        .toJson(
                                                                teams,
                                                                new TypeToken<ArrayList<TeamFeatures>>() {
                                                                }.getType()));
                                if (login.userFeatures != null) {
                                    PreferenceStore
                                            .setUserFeatures(
                                                    new Gson()
                                                            .toJson(
                                                                    login.userFeatures,
                                                                    new TypeToken<HashMap<String, Boolean>>() {
                                                                    }
                                                                            .getType()));
                                }
                            }
                        }
                    }
                    // Bound path: saves the same data as the paused path, then updates the badges.
                    if (activity == null) return;
                    Logger.logMessage(TAG, "loadTeamList(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        TeamListResponse login = response.body();
                        if (login != null) {
                            if (login.status == 200) {
                                Logger.logMessage(TAG, "Team list loaded");
                                ((MainApplication) getApplication())
                                        .setTeams(login.teams);
                                ArrayList<TeamFeatures> teams = new ArrayList<TeamFeatures>();
                                boolean hasDuePayments = false;
                                boolean hasPendingItems = false;

                                // The flags are ORed across teams that are not pending; a pending
                                // team never raises a badge. For example, team A with dues due and
                                // team B with items pending sets both flags.
                                if (login.teams != null) {
                                    for (Team team : login.teams) {
                                        TeamFeatures data = new TeamFeatures();
                                        data.teamId = team.teamId;
                                        data.features = new HashMap<>(team.features);
                                        teams.add(data);
                                        if (!team.pending) {
                                            if (!hasDuePayments && team.duesPending) {
                                                hasDuePayments = true;
                                            }
                                            if (!hasPendingItems && team.itemsPending) {
                                                hasPendingItems = true;
                                            }
                                        }
                                    }
                                }
                                PreferenceStore
                                        .setTeamFeatures(
                                                new Gson()
                                                        .toJson(
                                                                teams,
                                                                new TypeToken<ArrayList<TeamFeatures>>() {
                                                                }.getType()));
                                if (login.userFeatures != null) {
                                    PreferenceStore
                                            .setUserFeatures(
                                                    new Gson()
                                                            .toJson(
                                                                    login.userFeatures,
                                                                    new TypeToken<HashMap<String, Boolean>>() {
                                                                    }
                                                                            .getType()));
                                }
                                // Badge priority for tab 0: both flags give the dollar bubble,
                                // items alone give the hash bubble, dues alone give the dollar
                                // bubble, and neither hides the badge.
                                if (hasPendingItems && hasDuePayments) {
                                    HomeActivity.updateBadgeStatus(true, 0,
                                            HomeActivity.this.getResources().getDrawable(
                                                    com.brirorix.instateam.R.drawable.ic_red_doller_bubble));
                                } else if (hasPendingItems) {
                                    HomeActivity.updateBadgeStatus(true, 0,
                                            HomeActivity.this.getResources().getDrawable(
                                                    com.brirorix.instateam.R.drawable.ic_orange_hash_bubble));
                                } else if (hasDuePayments) {
                                    HomeActivity.updateBadgeStatus(true, 0,
                                            HomeActivity.this.getResources().getDrawable(
                                                    com.brirorix.instateam.R.drawable.ic_red_doller_bubble));
                                } else {
                                    HomeActivity.hideBadge(false, 0);
                                }
                                // The social badge on tab 3 is shown again after the team list is
                                // refreshed.
                                if (MainApplication.socialBadgePending) {
                                    HomeActivity.updateBadgeStatus(true, 3, HomeActivity.this.getResources().getDrawable(
                                            com.brirorix.instateam.R.drawable.ic_redstar));
                                }
                            } else {
                                Logger.logMessage(TAG, "loadTeamList(): Success Case: error case");
                                if (login.error != null) {
                                    Logger.logMessage(TAG, "code = " + login.error.code);
                                    Logger.logMessage(TAG, "msg = " + login.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logLine(TAG, "loadTeamList() : retrofit error: " + response.message());
                    } else {
                        Logger.logLine(TAG, "loadTeamList() : retrofit error");
                    }
                }
            });
        }

        /**
         * Passing null unbinds the loader, which makes later callbacks skip UI work.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
