/*
 * Shows the user's favourite events as a date-grouped list with sticky date headers,
 * pull-to-refresh and row actions such as attendance, check-in, carpool, sign-up items, scores and
 * removing a favourite. Server calls go through the nested ScheduleRequests, which reaches the
 * screen through the static instance field and serialises most calls with requestInProgress. It is
 * bound to the activity in onResume and unbound in onPause, so a late Retrofit callback only
 * cleans up and shows no UI. A successful favourites load is posted as message 0 to ListHandler,
 * which turns the SchedulesByDate groups into ListItem rows with SectionHeader labels, picks a
 * scroll position and feeds ScheduleListAdapter. Many row taps first store the row's id in
 * focusedScheduleId, so the reload made by the next onResume scrolls back to that event.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.ChildrenAttendance;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.ErrorResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.model.UserLocationResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lint's API-level warnings are suppressed for the whole class; the code checks
 * Build.VERSION.SDK_INT itself where it matters, for example around canScrollVertically and the
 * float versus int setAlpha calls.
 */
@SuppressLint("NewApi")
public class FavoriteScheduleListActivity extends BaseActivity {

    /**
     * Schedule that a pending row action is about. It must be set before launchCarpoolScreen,
     * checkGpsForEventCheckIn or a dialog with id 86 or 127 runs, because the later steps (dialog
     * buttons, the location result, the check-in callback) read it back rather than receiving it
     * as an argument.
     */
    Schedule selectedSchedule;
    /**
     * Set to true only when onActivityResult sees request code 9000 with RESULT_OK, and set to
     * false again by the cancel listener of the Google Play services error dialog. onResume reads
     * it once: when true it skips a single favourites reload and clears the flag.
     */
    private boolean googlePlayDialogCanceled = false;
    /*
    * Views
    */
    private GeneralSwipeRefreshLayout swipeRefresh;
    /**
     * List that shows sticky date headers; it receives the adapter built by ListHandler on the
     * first list update and is scrolled with setSelection after each rebuild.
     */
    private StickyListHeadersListView listView;
    /**
     * Static handle through which the static nested classes (ScheduleRequests, ListHandler,
     * ScheduleListAdapter) and many listeners reach the current screen. It is assigned in onCreate
     * and again in onActivityResult, so it points at the newest activity object of this class.
     */
    static FavoriteScheduleListActivity instance;
    /**
     * Single-flight flag for server calls. Every ScheduleRequests method except markFavorite
     * returns at once when it is true, sets it to true, and clears it on each exit path: early
     * returns, the network check and both Retrofit callbacks.
     */
    private boolean requestInProgress = false;
    /**
     * Observer registered with locationProvider; it is created lazily in updateLocation and reused
     * for every later registration.
     */
    private LocationObserver locationObserver;
    /**
     * Source of one-off location fixes for check-in. It is created lazily in updateLocation and
     * detached and unregistered in removeLocationUpdate and onDestroy.
     */
    private LocationHandler locationProvider;
    /**
     * The one dialog slot used by showCustomDialog and the attendance picker. Each of them
     * dismisses the previous dialog before storing a new one, button handlers dismiss through this
     * field, and onPause dismisses whatever it holds.
     */
    AlertDialog dialog;

    /**
     * Id of the event the next list rebuild should scroll to. It survives recreation through
     * onSaveInstanceState and onCreate, is cleared by pull-to-refresh and by a successful delete,
     * and is set before most row actions so the reload after returning lands on the same row.
     */
    String focusedScheduleId;
    /**
     * Allows exactly one automatic retry of a failed location request. checkGpsForEventCheckIn
     * arms it; the first String failure clears it and calls requestLocationUpdate again; a second
     * failure, a registration error or a success leaves it false.
     */
    private boolean locationRetryPending;
    /**
     * Handler for messages 0 (rebuild the list from msg.obj) and 1 (stop the pull-to-refresh
     * spinner). It is built in onCreate, so its messages run on the main thread, and it also runs
     * the LocationObserver's posted work.
     */
    private ListHandler handler;
    /**
     * Lazily fetched ImageLoader shared instance used for the team thumbnail in each row.
     */
    private ImageLoader imageLoader;
    /**
     * Options for team thumbnails, built once by getDisplayOptions and reused for every row.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Adapter created by ListHandler on the first list update and refilled with setItems
     * afterwards; the favourite toggle may replace it with a fresh one.
     */
    private ScheduleListAdapter adapter;
    /**
     * Request helper created in onCreate, or lazily by getRequests, and shared by every caller on
     * this screen.
     */
    private ScheduleRequests requests;

    /**
     * Final step of the check-in location chain, run on the main thread through handler. The
     * Location object handed to the observer is not passed along: eventCheckInFor reads the
     * location from PreferenceStore instead.
     */
    private void onLocationUpdated() {
        Logger.logLine("FavoriteScheduleListActivity", "locationUpdated()");
        locationRetryPending = false;
        // A location result can arrive after the screen is finishing, or before any row chose an
        // event; either case drops the check-in.
        if (instance == null || instance.isFinishing() || selectedSchedule == null) {
            return;
        }
        // Uses the id, team id and team name of the row that started check-in; eventCheckInFor
        // marks that same selectedSchedule as checked in on success.
        getRequests().eventCheckInFor(instance.selectedSchedule.scheduleId,
                instance.selectedSchedule.teamId, instance.selectedSchedule.teamName);
    }

    /**
     * Stops listening for location updates and hides the progress indicator
     */
    private void removeLocationUpdate() {
        // Called from LocationObserver.update as soon as a result arrives and from updateLocation
        // when registration fails, so each registration yields at most one result and the spinner
        // never stays up.
        Logger.logLine("FavoriteScheduleListActivity", "removeLocationUpdate()");
        // Goes through instance rather than this; both point at the same object while this screen
        // is the newest one.
        instance.hideProgressIndicator();
        // Detaches the observer before unregistering, which also lets updateLocation register
        // again because countObservers drops back to zero.
        if (locationProvider != null) {
            locationProvider.deleteObserver(locationObserver);
            locationProvider.unregister();
        }
    }

    /**
     * Start location update for getting GPS location
     */
    private void requestLocationUpdate() {
        // Three-stage gate before a fix is requested: BaseActivity.checkPermissionAndRun handles
        // fine-location permission with three explanatory string resources,
        // requestLocationSettings is asked with request code 100, and updateLocation runs only if
        // location is then usable.
        Logger.logLine("FavoriteScheduleListActivity", "requestLocationUpdate()");

        // The three string resources are the permission rationale, the "need to allow access"
        // message and the toast shown for this permission, in that order.
        checkPermissionAndRun(R.string.permission_for_location,
                R.string.need_to_allow_access_to_location, R.string.permission_toast_for_location,
                Manifest.permission.ACCESS_FINE_LOCATION, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        // A denial only logs; locationRetryPending keeps whatever value it had and
                        // no dialog is shown.
                        Logger.logLine("FavoriteScheduleListActivity",
                                "requestLocationUpdate() : Location denied by user.");
                    }

                    @Override
                    public void onGranted() {
                        // The grant can arrive while the activity is closing, so the settings
                        // request is skipped in that case.
                        if (instance == null || instance.isFinishing()) {
                            return;
                        }
                        requestLocationSettings(new BaseActivity.LocationCallback() {
                            @Override
                            public void onLocationResult(boolean locationEnabled) {
                                // Proceeds either when the settings step reports location as
                                // enabled or, failing that, when a GPS or network provider is
                                // already on, so a settings refusal does not block a device that
                                // already has a usable provider.
                                if (locationEnabled
                                        || isLocationProviderEnabled(FavoriteScheduleListActivity.instance)) {
                                    updateLocation();
                                }
                            }
                        }, 100);
                    }
                });

    }

    /**
     * Returns true as soon as a GPS or network provider reports itself enabled; the passive and
     * any other providers are never consulted. An empty provider list, or both providers off,
     * gives false.
     */
    private boolean isLocationProviderEnabled(Context context) {
        String provider;
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // All providers are listed, including disabled ones, so each one's enabled state is
        // checked below rather than assumed.
        List<String> providers = locationManager.getAllProviders();

        boolean isEnabled = false;

        for (int idx = 0; idx < providers.size(); idx++) {
            provider = providers.get(idx);

            // Provider names are compared case-insensitively against the two LocationManager
            // constants.
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
                    || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                // The assignment inside the condition keeps the last result; the break stops at
                // the first enabled provider, so true is never overwritten by a later disabled
                // one.
                if ((isEnabled = locationManager.isProviderEnabled(provider))) {
                    break;
                }
            }
        }
        return isEnabled;
    }

    /**
     * Can run before onResume when returning from a child screen, so the request helper and the
     * static instance are rebound first; the progress indicator is hidden whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.logMessage("FavoriteScheduleListActivity", "onActivityResult() requestCode : "
                + requestCode + " resultCode : " + resultCode);
        // Without rebinding here, a result that triggers a request before onResume would find
        // activity null in ScheduleRequests and be dropped.
        getRequests().setActivity(this);
        instance = this;
        if (this != null && handler != null) {
            hideProgressIndicator();
            // Cancelled results leave focusedScheduleId and googlePlayDialogCanceled untouched.
            if (resultCode == RESULT_OK) {
                // 1: event created, 9000: Google Play services resolution
                if (requestCode == 1 && data != null) {
                    Logger.logLine("FavoriteScheduleListActivity", "REQUEST_CODE_CREATE_EVENT : RESULT_OK");
                    // The next reload, started by onResume, then scrolls to the event that was
                    // just created.
                    instance.focusedScheduleId = data.getStringExtra("scheduleId");
                } else if (requestCode == 9000) {
                    // Makes the following onResume skip one favourites reload.
                    googlePlayDialogCanceled = true;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the layout is set before bindViews looks up views, instance and handler exist
     * before any request can post to them, and the saved focus id is restored before onResume
     * triggers the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.logLine("FavoriteScheduleListActivity", "onCreate()");

        // BaseActivity's onCreate runs before the layout is set and before any field below is
        // used.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_schedule_list);

        // Published before any request is made, because ScheduleRequests and ListHandler
        // dereference instance without checking it on most paths.
        instance = this;

        // The handler holds only a weak reference to this activity; its messages run on the main
        // thread because it is created here.
        handler = new ListHandler(this);
        requests = new ScheduleRequests();

        // On a fresh start there is no bundle and the focus id stays null, so the first rebuild
        // scrolls by date.
        if (savedInstanceState != null) {
            focusedScheduleId = savedInstanceState.getString("FavoriteScheduleListActivity#FOCUSED_SCHEDULE_ID");
        }

        // Turns on the Up arrow; its click is handled in onOptionsItemSelected.
        initActionbarItems();
        bindViews();
        // The banner view comes from the same layout and is handed to BaseActivity.loadBannerAd.
        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }

    /**
     * Opens a calendar app's edit screen prefilled from the bundle built in loadScheduleDetails.
     * Keys read are dateInString, startTime, endTime, title, description and location; any of them
     * may be absent. Start and end are given as minutes after midnight of the given date.
     */
    private void addToCalendar(Bundle bundle) {
        Logger.logLine("FavoriteScheduleListActivity", "addToCalendar()");
        String dateInString = bundle.getString("dateInString");
        String startTime = bundle.getString("startTime");
        String endTime = bundle.getString("endTime");
        String title = bundle.getString("title");
        String description = bundle.getString("description");
        String location = bundle.getString("location");
        Resources resources = getResources();
        // Any exception while parsing the date or the minute strings, or while starting the
        // chooser, drops the intent and shows dialog 1 with the calendar error text instead.
        try {
            // ACTION_EDIT with the calendar event item MIME type asks the calendar provider's apps
            // to open an editor for a new event.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            // Defaults to a timed event; it switches to all-day only further down, when a date
            // exists but neither time does.
            intent.putExtra("allDay", false);
            if (title != null) {
                intent.putExtra("title", title);
            }
            if (dateInString != null) {
                // The date parses to local midnight, so after setting hour and minute the seconds
                // and milliseconds stay zero.
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateInString);
                // times are given in minutes of the day
                if (startTime != null) {
                    // A value that is not a whole number throws NumberFormatException, which lands
                    // in the catch block.
                    int minutes = Integer.parseInt(startTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Splits minutes after midnight into hours and minutes: for example "570"
                    // gives 570 / 60 = 9 and 570 % 60 = 30, so the event begins at 09:30 on the
                    // parsed date.
                    calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    calendar.set(Calendar.MINUTE, minutes % 60);
                    intent.putExtra("beginTime", calendar.getTimeInMillis());
                }
                if (endTime != null) {
                    // Same conversion for the end: "630" becomes 10:30. loadScheduleDetails only
                    // supplies this value when the event's duration is positive.
                    int minutes = Integer.parseInt(endTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    calendar.set(Calendar.MINUTE, minutes % 60);
                    intent.putExtra("endTime", calendar.getTimeInMillis());
                }
                // Only when a date is known and neither time was supplied (for example an event
                // with a custom start) does the event become all-day.
                if (startTime == null && endTime == null) {
                    intent.putExtra("allDay", true);
                }
            }
            // Empty strings are skipped so the calendar form shows no blank description or
            // location.
            if (!TextUtils.isEmpty(description)) {
                intent.putExtra("description", description);
            }
            if (!TextUtils.isEmpty(location)) {
                intent.putExtra("eventLocation", location);
            }
            // A chooser is used so the user can pick among several installed calendar apps; its
            // title comes from title_calendar_event.
            startActivity(Intent.createChooser(intent, resources.getString(R.string.title_calendar_event)));
        } catch (Exception e) {
            // Fallback dialog uses id 1 without the reminder flag, so it gets a single OK button.
            Bundle dialogBundle = new Bundle(2);
            dialogBundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE",
                    resources.getString(R.string.app_name));
            dialogBundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE",
                    resources.getString(R.string.error_loading_calendar));
            instance.showCustomDialog(1, dialogBundle);
        }
    }

    /**
     * Assumes the support action bar exists for this theme; the Up press itself is handled in
     * onOptionsItemSelected.
     */
    private void initActionbarItems() {
        Logger.logMessage("FavoriteScheduleListActivity", "initActionbarItems()");
        this.getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);    // Show the Up button in the action bar.
    }

    /**
     * Binds the list and the pull-to-refresh layout; must run after setContentView, and before
     * onResume because loadFavoriteSchedules and ListHandler use both views.
     */
    private void bindViews() {
        Logger.logLine("FavoriteScheduleListActivity", "bindViews()");

        // The list is looked up once here and used by ListHandler through instance.listView.
        listView = (StickyListHeadersListView) findViewById(R.id.recycler_view_fav_schedule_list);

        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_fav_schedule);
        // Pulling down clears the focused event first, so the rebuilt list scrolls by date (today
        // or the next dated group) instead of to an earlier selection.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Logger.logMessage("FavoriteScheduleListActivity", "onRefresh()");
                // refresh list
                focusedScheduleId = null;
                // If another request is still running, loadFavoriteSchedules returns at its guard
                // and the spinner keeps spinning until that request's own message 1 arrives.
                getRequests().loadFavoriteSchedules();
            }
        });

        // The custom swipe layout asks this listener whether the list can still scroll up; only
        // when it cannot does a downward pull start a refresh.
        swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // On very old platforms the check is done by hand: the list can scroll up when the
                // first visible row is not position 0, or when row 0 is pushed above the top
                // padding. An empty list gives false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return listView.getChildCount() > 0
                            && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView
                            .getPaddingTop());
                } else {
                    // A negative direction means upward in canScrollVertically.
                    return ViewCompat.canScrollVertically(listView, -1);
                }
            }
        });

        // The spinner uses the app's accent colour resource.
        swipeRefresh.setColorSchemeResources(R.color.accent_color);

    }

    /**
     * Lazily fetches the Universal Image Loader shared instance; the adapter uses this activity's
     * copy for team thumbnails through instance.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused for every team thumbnail. The group icon is shown while loading, for
     * an empty URI and on failure; images are cached in memory and on disk, decoded as ARGB_8888,
     * and drawn as circles with a border colour int and width 1.0.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // The same placeholder drawable covers loading, empty URI and failure, so a row never
            // shows a blank thumbnail.
            builder.showImageOnLoading(R.drawable.ic_action_group);
            builder.showImageForEmptyUri(R.drawable.ic_action_group);
            builder.showImageOnFail(R.drawable.ic_action_group);
            // Both cache levels are on so scrolling back to a row does not reload its thumbnail
            // from the network.
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            // The circle displayer gets a border colour int and a border width of 1.0.
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(-3355444, 1.0F));

            displayOptions = builder.build();

        }
        return displayOptions;

    }

    /**
     * Returns the one ScheduleRequests for this activity, creating it if onCreate has not yet done
     * so; callers on every path go through this rather than the field.
     */
    final ScheduleRequests getRequests() {
        if (requests == null) {
            requests = new ScheduleRequests();
        }
        return requests;
    }

    /**
     * Teardown order: pending handler messages are dropped so no list rebuild runs on a destroyed
     * screen, location updates are detached, the favourite service in RequestManager is reset, and
     * only then does BaseActivity clean up.
     */
    @Override
    public void onDestroy() {

        Logger.logLine("FavoriteScheduleListActivity", "onDestroy()");
        // removeCallbacksAndMessages with null removes every queued message and Runnable,
        // including observer results posted but not yet run.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Mirrors removeLocationUpdate without touching the progress indicator.
        if (locationProvider != null) {
            locationProvider.deleteObserver(locationObserver);
            locationProvider.unregister();
        }

        // Asks RequestManager to reset the favourite service obtained in markFavorite.
        RequestManager.getInstance()
                .resetFavoriteService();

        super.onDestroy();
    }

    /**
     * The Up arrow just finishes this screen; the item still goes to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("FavoriteScheduleListActivity", "onOptionsItemSelected()");
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismiss Dialogs if showing
     */
    @Override
    public void onPause() {
        // Dismissing here keeps no dialog window attached to a paused activity. Clearing the
        // activity in the request helper makes callbacks that finish while paused take their
        // unbound branch, which resets state but shows no dialog or message.
        Logger.logMessage("FavoriteScheduleListActivity", "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        getRequests().setActivity(null);
        super.onPause();
    }

    /**
     * Rebinds the request helper after super.onResume and reloads favourites on each return to the
     * screen, so changes made in child screens show up and focusedScheduleId is honoured.
     */
    @Override
    public void onResume() {
        Logger.logMessage("FavoriteScheduleListActivity", "onResume()");
        super.onResume();
        getRequests().setActivity(this);
        // One-shot skip: the flag is consumed so the next resume reloads normally.
        if (googlePlayDialogCanceled) {
            googlePlayDialogCanceled = false;
        } else {
            getRequests().loadFavoriteSchedules();
        }
    }

    /**
     * Persists the focused event so a recreated activity scrolls back to it after its first load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("FavoriteScheduleListActivity", "onSaveInstanceState() ");
        outState.putString("FavoriteScheduleListActivity#FOCUSED_SCHEDULE_ID", focusedScheduleId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires selectedSchedule to be set. Three gates run in order: the licence feature check,
     * the attendance lock, and sign-up-only events; each may stop the flow with a dialog. After
     * that the carpool list opens directly if the address is known locally, otherwise
     * checkUserLocation asks the server.
     */
    final void launchCarpoolScreen() {
        Logger.logLine("FavoriteScheduleListActivity", "lauchCarpoolScreen()");

        // When the feature is unavailable the method returns with no message of its own here.
        if (!LicenceManager.checkFeatureAvailable(this, "teamEventCarpool", selectedSchedule.teamId)) {
            return;
        }

        // Blocked when attendance is locked, the privilege mask lacks bit 8192 and the user is not
        // going (attendance 1). For example attendanceLocked true, privilege 0, attendance 0 shows
        // the locked message; the same event with attendance 1 passes.
        if (selectedSchedule.attendanceLocked && !Person.hasPrivilege(selectedSchedule.privilege, 8192)
                && selectedSchedule.attendance != 1) {
            Bundle bundle = new Bundle(2);
            bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", getResources()
                    .getString(R.string.app_name));
            bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE",
                    getResources().getString(R.string.event_locked_feature_blocked_msg));
            instance.showCustomDialog(1, bundle);
            return;
        }
        // Same test for sign-up-only events, but it shows dialog 86, whose Sign up button opens
        // the sign-up items screen for selectedSchedule.
        if (selectedSchedule.volunteerOnly && !Person.hasPrivilege(selectedSchedule.privilege, 8192)
                && selectedSchedule.attendance != 1) {
            Bundle bundle = new Bundle(2);
            bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", getResources()
                    .getString(R.string.app_name));
            bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE",
                    getResources().getString(R.string.need_signup_message));
            instance.showCustomDialog(86, bundle);
            return;
        }

        // Only the locally stored flag is checked here; checkUserLocation sets it to true once the
        // server returns non-zero coordinates.
        if (PreferenceStore.isUserAddressFoundOnServer()) {
            Logger.logMessage("FavoriteScheduleListActivity", "Carpool Address found: Show carpool list ");
            // go to carpool list activity
            focusedScheduleId = selectedSchedule.scheduleId;

            // Focus is stored first so the reload on return scrolls to this event.
            Intent intent = new Intent(this, CarPoolListActivity.class);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", selectedSchedule.scheduleId);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", selectedSchedule.teamName);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", selectedSchedule.teamId);
            intent.putExtra("CarPoolListActivity#PRIVILEGE", selectedSchedule.privilege);
            intent.putExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", selectedSchedule.pooling);
            // The going flag and the admin-or-privilege flag are derived here rather than passed
            // raw; the privilege value itself is passed as well.
            intent.putExtra("CarPoolListActivity#IS_GOING", selectedSchedule.attendance == 1);
            intent.putExtra("CarPoolListActivity#HAS_PRIVILEGE",
                    selectedSchedule.admin || Person.hasPrivilege(selectedSchedule.privilege, 8192));

            startActivity(intent);

        } else {
            Logger.logMessage("FavoriteScheduleListActivity", "Carpool Address Not found: check user location");
            // Asynchronous; on success checkUserLocation stores the address flag and calls
            // launchCarpoolScreen again, which then takes the branch above.
            instance.getRequests().checkUserLocation(selectedSchedule);

        }

    }

    /**
     * Checks for GPS support before requesting a location for the event check-in
     */
    private void checkGpsForEventCheckIn() {
        // Entry point of row check-in: devices without GPS only get a toast; otherwise one retry
        // is armed and the permission and settings chain starts.
        Logger.logMessage("FavoriteScheduleListActivity", "checkGpsForEventCheckIn()");
        if (instance != null && !instance.isFinishing()) {
            // UiUtils.hasGps decides whether the device has GPS; nothing else is checked before
            // the toast.
            if (!UiUtils.hasGps(instance)) {
                ToastUtils.showToast(R.string.gps_feature_not_supported, instance, false);
            } else {
                // Must be armed before the request, because the observer reads it when the first
                // failure arrives.
                locationRetryPending = true;
                requestLocationUpdate();
            }
        }
    }

    /**
     * Registers for a location update and shows the progress indicator
     */
    private void updateLocation() {
        // Registers the shared observer for one fix and shows the progress indicator. A second
        // call while an observer is attached only logs, so repeated taps do not stack
        // registrations.
        Logger.logLine("FavoriteScheduleListActivity", "updateLocation()");
        // Try to get one time location update
        if (locationProvider == null) {
            // The handler and observer objects are kept for the activity's lifetime and reused by
            // later check-ins.
            locationProvider = new LocationHandler();
        }
        if (locationObserver == null) {
            locationObserver = new LocationObserver();
        }

        // Zero observers means no request is in flight; removeLocationUpdate brings the count back
        // to zero after each result.
        if (locationProvider.countObservers() == 0) {
            locationProvider.addObserver(locationObserver);
            // Registers with the application context and a priority argument of 0; a non-zero
            // return means registration failed and is treated as a Google Play services status
            // code.
            int failed = locationProvider.registerWithPriority(instance.getApplicationContext(), 0);
            // On failure the retry flag is cleared and the observer detached, so no retry loop
            // starts and a later attempt can register again.
            if (failed != 0) {
                // Show error dialog
                Logger.logMessage("FavoriteScheduleListActivity", "Location update() : Provider Disabled");
                locationRetryPending = false;
                removeLocationUpdate();
                // Recoverable codes get the Play services error dialog with request code 9000,
                // whose result arrives in onActivityResult; other codes are only logged.
                if (GooglePlayServicesUtil.isUserRecoverableError(failed)) {
                    GooglePlayServicesUtil.getErrorDialog(failed, instance,
                            9000, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Logger.logLine("FavoriteScheduleListActivity", "GooglePlay Dialog Cancel clicked");
                                    // Cancelling the dialog clears the skip flag, so the next
                                    // onResume reloads as usual.
                                    googlePlayDialogCanceled = false;
                                }
                            }).show();
                } else {
                    Logger.logLine("FavoriteScheduleListActivity", "This device is not supported for GooglePlayServices");
                }
            } else {
                // The spinner stays until removeLocationUpdate hides it when the observer gets a
                // result.
                instance.showProgressIndicator();
            }
        } else {
            // Nothing new is requested while an earlier registration is still waiting; its result
            // drives the check-in instead.
            Logger.logLine("FavoriteScheduleListActivity",
                    "requestLocationUpdate() : cannot make another request : an observer is already added");
        }
    }

    /**
     * To show the custom dialog
     *
     * @param dialogId Dialog ID
     * @param bundle   Dialog arguments
     */
    final void showCustomDialog(int dialogId, Bundle bundle) {

        // The bundle must hold both the title and the message key, or nothing is shown. The
        // buttons depend on dialogId; ids not handled in the switch get none and can only be
        // closed with Back or by touching outside. The dialog is shown only while the screen is
        // alive, after any earlier one is dismissed.
        Logger.logLine("FavoriteScheduleListActivity", "showCustomDialog id : " + dialogId);

        // A null bundle, or one missing either key, returns silently after logging.
        if (bundle == null || !bundle.containsKey("FavoriteScheduleListActivity#DIALOG_TITLE") || !bundle
                .containsKey("FavoriteScheduleListActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("FavoriteScheduleListActivity", "showCustomDialog(): bundle is null");
            return;
        }

        // Built on this activity, while the button handlers below read selectedSchedule and dialog
        // through instance and the field.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Consumes only the first press of the search key; key repeats and every other key reach
        // the dialog's normal handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                } else {
                    return false; // Any other keys are still processed as normal
                }

            }
        });

        // Title and message come straight from the bundle strings, so callers format them
        // beforehand.
        builder.setTitle(bundle.getString("FavoriteScheduleListActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("FavoriteScheduleListActivity#DIALOG_MESSAGE"));

        // Dialog 1 is the generic one: OK, or Yes and No when DIALOG_CONFIRM_EVENT_REMINDER is
        // true in the bundle.
        switch (dialogId) {
            // sign up needed
            case 86:
                // Sign up reads instance.selectedSchedule, so callers of dialog 86 set it first
                // (launchCarpoolScreen relies on its own caller, onBringingClicked sets it
                // itself).
                builder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Dismisses through the field, which holds this dialog once it has been
                        // shown below.
                        dialog.dismiss();
                        // The sign-up items feature is checked after the dialog closes; an
                        // unavailable feature ends the flow here.
                        if (!LicenceManager.checkFeatureAvailable(instance, "teamEventSignupItems", selectedSchedule.teamId)) {
                            return;
                        }

                        // Focus is set so the reload after returning scrolls to this event; the
                        // privilege value is also handed to MainApplication.setItemCount.
                        instance.focusedScheduleId = instance.selectedSchedule.scheduleId;
                        ((MainApplication) instance.getApplication()).setItemCount(instance.selectedSchedule.privilege);
                        // Opens the sign-up items screen with the event id, team id, privilege and
                        // item count of the selected schedule.
                        Intent intent = new Intent(instance, RegisterSignupItemsActivity.class);
                        // The pre-sign-up popup is requested whenever the user is not marked going
                        // (attendance other than 1).
                        intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP",
                                instance.selectedSchedule.attendance != 1);
                        intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", instance.selectedSchedule.privilege);
                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID",
                                instance.selectedSchedule.scheduleId);
                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                instance.selectedSchedule.teamId);
                        intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT",
                                instance.selectedSchedule.signupItemsCount);
                        // Passes an empty list when invitees is null, so the extra is never
                        // missing.
                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS",
                                instance.selectedSchedule.invitees != null ? instance.selectedSchedule.invitees
                                        : new ArrayList<String>());
                        // Start and end times go along only for events without a custom start
                        // label.
                        if (!instance.selectedSchedule.customStart) {
                            intent.putExtra("RegisterSignupItemsActivity#START_TIME",
                                    instance.selectedSchedule.startTime);
                            intent.putExtra("RegisterSignupItemsActivity#END_TIME", instance.selectedSchedule.endTime);
                        }
                        // Started through instance, the same activity object as this when
                        // showCustomDialog runs on the current screen.
                        instance.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            // confirm cancelling the event
            case 127:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Yes dismisses first and then cancels instance.selectedSchedule, so that
                        // field must point at the event before dialog 127 is shown.
                        dialog.dismiss();

                        // cancel event
                        getRequests().cancelSchedule(instance.selectedSchedule.scheduleId);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            // no favourite events
            case 107:
                // Dialog 107 follows an empty favourites response and only needs an OK button.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            // The case has no break; it is the last case, so nothing falls through.
            case 1:
                // With the reminder flag, Yes opens the event reminder list for selectedSchedule
                // and No just closes.
                if (bundle.getBoolean("FavoriteScheduleListActivity#DIALOG_CONFIRM_EVENT_REMINDER")) {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            // The reminder screen receives only the schedule id.
                            Intent intent = new Intent(instance, EventReminderListActivity.class);
                            intent.putExtra("EventReminderListActivity#SCHEDULE_ID",
                                    instance.selectedSchedule.scheduleId);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Without the flag a single OK closes the dialog.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                }
        }
        // A finishing activity gets no dialog, which keeps a closing screen from showing a window.
        if (instance != null && !instance.isFinishing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Replaces the field, so button handlers and later dismiss calls act on this dialog.
            dialog = builder.create();
            // Touching outside closes it; together with Back this is how dialogs without buttons
            // are closed.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /*
    * Location Observer class
    */
    private class LocationObserver implements Observer {
        /**
         * Receives LocationHandler's result: a Location on success, a String on failure, anything
         * else is ignored after cleanup. All UI work is posted through handler, so it runs on the
         * main thread whichever thread delivers the update.
         */
        @Override
        public void update(Observable observable, Object data) {
            // Detaches and unregisters before any branch, so one registration yields one result
            // and a retry can register anew.
            removeLocationUpdate();
            // Success hands over to onLocationUpdated, which sends the check-in request.
            if (data instanceof Location) { // success
                // Posted rather than run inline, so the check-in and its UI run on the main
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logMessage("FavoriteScheduleListActivity", "Location update() : Success");

                        onLocationUpdated();

                    }
                });
            } else if (data instanceof String) { // fail
                // Final copy so the posted Runnable and the logging below can both use the failure
                // text.
                final String message = (String) data;
                // The failure handling is posted like the success path and checks again that the
                // activity is still alive when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logMessage("FavoriteScheduleListActivity", "Location update() : Fails");
                        // A result that lands after the screen started finishing is dropped here.
                        if (instance != null && !instance.isFinishing()) {
                            // First failure with the retry armed: the flag is cleared and the
                            // whole permission and settings chain runs again; a second failure
                            // shows the message below.
                            if (locationRetryPending) {
                                locationRetryPending = false;
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "Location update() : Fails: retry for location");
                                // Goes back through the permission and settings steps, not
                                // straight to updateLocation.
                                requestLocationUpdate();
                            } else {
                                // Resources are read through the outer activity because this runs
                                // in the inner class's posted Runnable.
                                Resources resources = getResources();
                                instance.hideProgressIndicator();
                                // Picks the role word inserted into the "location not found" text:
                                // organizer by default, coach for the Sport category and teacher
                                // for School, compared case-insensitively. For example
                                // teamCategory "SPORT" lower-cases to "sport" and matches, giving
                                // coach.
                                int showId = R.string.organizer;
                                // A missing schedule or category keeps the organizer wording.
                                if (selectedSchedule != null && selectedSchedule.teamCategory != null) {
                                    if (selectedSchedule.teamCategory.toLowerCase(Locale.getDefault())
                                            .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                        showId = R.string.coach;
                                    } else if (selectedSchedule.teamCategory.toLowerCase(Locale.getDefault())
                                            .equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                        showId = R.string.teacher;
                                    }
                                }
                                // Shown as dialog 1 without the reminder flag, so it has a single
                                // OK button.
                                Bundle bundle = new Bundle(2);
                                bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", resources
                                        .getString(R.string.app_name));
                                // The message resource has a placeholder filled with the chosen
                                // role string.
                                bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE",
                                        String.format(resources.getString(R.string.checkin_location_not_found_msg),
                                                resources.getString(showId)));
                                instance.showCustomDialog(1, bundle);
                            }
                        }
                    }
                });
                // The failure strings "invalid" and "timeout" are only logged with their name; any
                // other string takes the same UI path without an extra log line.
                if (message.equalsIgnoreCase("invalid")) {
                    Logger.logLine("FavoriteScheduleListActivity: LocationUpdateListener",
                            "  location update(): invalid");
                } else if (message.equalsIgnoreCase("timeout")) {
                    Logger.logLine("FavoriteScheduleListActivity: LocationUpdateListener",
                            "  location update(): timeout");
                }
            }
        }
    }

    /*
    * ScheduleRequests class
    */
    public static class ScheduleRequests {

        /**
         * Bound to the activity in onResume and onActivityResult and cleared in onPause. It is
         * both the context handed to RequestManager and the marker the callbacks use to decide
         * whether to show any UI. Being a static nested class, ScheduleRequests holds no outer
         * reference and reaches screen state through instance.
         */
        private Activity activity;

        /**
         * Passing null puts every later callback into its silent cleanup branch until the next
         * onResume binds again.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /*
        * Service Requests
        */
        /**
         * Load schedule list for favourites
         */
        public void loadFavoriteSchedules() {
            // Fetches the favourites list and posts it to ListHandler as message 0. Returns at
            // once if another request is running, and when unbound it only resets the flag and the
            // spinner. Success with an empty list shows dialog 107 and still posts the empty
            // result, so the list is cleared rather than left stale.
            Logger.logLine("FavoriteScheduleListActivity", "loadFavoriteSchedules()");
            // A pull-to-refresh during another request ends here; the running request's message 1
            // later stops the spinner.
            if (instance.requestInProgress) {
                return;
            }
            // Set before the activity and network checks, so each early return below resets it.
            instance.requestInProgress = true;

            // When unbound (for example between onPause and onResume) nothing is requested; the
            // spinner is reset through message 1 on the handler.
            if (activity == null) {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
                // reset the pull-down refresh
                instance.handler.sendEmptyMessage(1);
                // Returns with the flag already cleared, so the next onResume can load.
                return;
            }

            // isNetworkAvailable resets the flag, stops the spinner and shows the no-network
            // dialog itself.
            if (!isNetworkAvailable()) {
                return;
            }
            // Both the screen's progress indicator and the swipe spinner run until the callbacks
            // or ListHandler turn them off.
            instance.showProgressIndicator();
            if (instance.swipeRefresh != null) {
                instance.swipeRefresh.setRefreshing(true);
            }

            // Resources captured now stay usable in the callback even if the activity is unbound
            // by then.
            final Resources resources = instance.getResources();

            // The service is obtained with the bound activity as context, and the success path
            // resets it in RequestManager.
            Call<ScheduleListResponse> apiCall = RequestManager.getInstance()
                    .getScheduleFavoriteListService(activity)
                    .getFavorites();

            // Tracked in instance.networkCalls while in flight; each callback path removes it
            // again.
            instance.networkCalls.add(apiCall);
            // Retrofit delivers both callbacks asynchronously; the code below assumes instance is
            // still non-null.
            apiCall.enqueue(new Callback<ScheduleListResponse>() {
                @Override
                public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
                    // Unbound path: the flag, spinner and progress are cleared and the call is
                    // forgotten, without any dialog, since the screen is not in front.
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.handler.sendEmptyMessage(1);
                        instance.networkCalls.remove(call);
                    }

                    // After the unbound cleanup, an unbound or finishing activity returns here;
                    // the bound path repeats the cleanup and then reports the error.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // Cleanup comes before the cancellation check so a cancelled call still frees
                    // the flag and stops the spinner.
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.handler.sendEmptyMessage(1);

                    instance.hideProgressIndicator();
                    Logger.logMessage("FavoriteScheduleListActivity", "loadFavoriteSchedules(): ERROR Case");
                    // A cancelled call ends silently; only genuine failures show the network error
                    // dialog.
                    if (call.isCanceled()) {
                        return;
                    }
                    // Dialog 1 with the generic network error text and an OK button.
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", resources
                            .getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", resources
                            .getString(R.string.network_error));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> response) {
                    // Same unbound cleanup as onFailure; the response is discarded in that case.
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.handler.sendEmptyMessage(1);
                        instance.networkCalls.remove(call);
                    }

                    // Responses for a paused or finishing screen stop here, so no message or
                    // dialog appears over another screen.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.handler.sendEmptyMessage(1);
                    Logger.logMessage("FavoriteScheduleListActivity", "loadFavoriteSchedules(): Success Case");

                    // Three outcomes: an HTTP success with body status 200 rebuilds the list, an
                    // HTTP success with another status shows the server's message, and an HTTP
                    // error shows the message parsed from the error body or a generic error.
                    if (response != null && response.isSuccessful()) {

                        ScheduleListResponse responseObj = response.body();

                        // A successful HTTP response with no body only hides the progress
                        // indicator.
                        if (responseObj != null) {

                            // The status field inside the body is checked separately from the HTTP
                            // code; only 200 counts as success.
                            if (responseObj.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "loadFavoriteSchedules : success 200");
                                // After a good load the favourites list service is reset in
                                // RequestManager.
                                RequestManager.getInstance().resetScheduleFavoriteListService();

                                // A null or empty list opens dialog 107, and the same value is
                                // still posted below, which ListHandler turns into an empty list.
                                if (responseObj.schedulesByDate == null || responseObj.schedulesByDate
                                        .isEmpty()) {

                                    Bundle bundle = new Bundle(2);
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", resources
                                            .getString(R.string.app_name));
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", resources
                                            .getString(R.string.no_favourite_events));
                                    // Dialog 107 has only an OK button.
                                    instance.showCustomDialog(107, bundle);
                                }

                                // update the schedule list
                                Message message = instance.handler
                                        .obtainMessage(0, responseObj.schedulesByDate);
                                // ListHandler case 0 hides the progress indicator after
                                // rebuilding, so this path does not hide it directly.
                                instance.handler.sendMessage(message);

                            } else {
                                // A non-200 status shows the error text only when the body carries
                                // an error object; the progress indicator is hidden in either
                                // case.
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "loadFavoriteSchedules(): Success Case: error case");
                                if (responseObj.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObj.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObj.error.msg);

                                    // The server's error text is shown as is through
                                    // showMessageText.
                                    instance.showMessageText(responseObj.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        // For an HTTP error the error body is parsed into a CommonResponse; its
                        // message is preferred, otherwise the generic network error resource is
                        // shown.
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity",
                                    "loadFavoriteSchedules(): Un-success Case: " + response.message());

                            // ResponseParser reads the raw error body; a null result or one
                            // without an error object leads to the generic message.
                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                instance.showMessageText(errorResponse.error.msg);
                            } else {
                                // Fallback text when the error body carried no usable error
                                // object.
                                instance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "loadFavoriteSchedules(): Un-success Case");
                            // Reached when HTTP success is false and the response itself is null.
                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Mark and unmark favourite for schedule
         *
         * @param sceduleId schedule id
         * @param mark      true to mark, false to unmark
         */
        public void markFavorite(final String sceduleId, final int index, final boolean mark) {
            // Adds or removes a favourite without the single-flight flag, a progress indicator or
            // any user-facing error. The adapter has already removed the row before calling, so a
            // server failure is only logged and the row stays gone. On status 200 an analytics
            // event records the direction.
            Logger.logLine("FavoriteScheduleListActivity", "markFavorite()");
            // Unbound or an empty id ends the call silently.
            if (activity == null || TextUtils.isEmpty(sceduleId)) {
                return;
            }

            // Checks the network directly, not through isNetworkAvailable, so no dialog appears
            // and no flag is touched.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                return;
            }

            // The same service object handles both directions; onDestroy resets it in
            // RequestManager.
            RequestManager.FavoriteService service = RequestManager.getInstance().getFavoriteService(activity);
            // One callback serves both addFavorite and removeFavorite.
            Callback<CommonResponse> apiCallback = new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Failures are only logged after the call is forgotten; the list is not
                    // reloaded.
                    if (instance != null) {
                        instance.networkCalls.remove(call);
                    }
                    // Failure case.
                    Logger.logMessage("FavoriteScheduleListActivity", "markFavorite(): ERROR Case");
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (instance != null) {
                        instance.networkCalls.remove(call);
                    }
                    // When unbound the response is ignored after the call is forgotten.
                    if (activity == null) {
                        return;
                    }
                    Logger.logMessage("FavoriteScheduleListActivity", "markFavorite(): Success Case");

                    // Any body status other than 200, and any HTTP error, is only logged.
                    if (response != null && response.isSuccessful()) {

                        CommonResponse responseObject = response.body();

                        if (responseObject != null) {

                            // Only a body status of 200 triggers the analytics event.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity", "markFavorite(): Success Case : 200");
                                // Logs whether the event was marked or unmarked, with its id.
                                AnalyticsEvents.logFavoriteClick(activity, mark, sceduleId);
                            } else {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "markFavorite(): Success Case: error case");
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logLine("FavoriteScheduleListActivity", "markFavorite() : retrofit error: " + response.message());
                        } else {
                            Logger.logLine("FavoriteScheduleListActivity", "markFavorite() : retrofit error");
                        }
                    }
                }
            };

            // true calls addFavorite, false calls removeFavorite; both are tracked in networkCalls
            // before being enqueued.
            if (mark) {
                Call<CommonResponse> apiCall = service
                        .addFavorite(sceduleId);

                instance.networkCalls.add(apiCall);
                apiCall.enqueue(apiCallback);

            } else {
                // In this screen the toggle mostly runs in this direction, since the list holds
                // favourites.
                Call<CommonResponse> apiCall = service
                        .removeFavorite(sceduleId);

                instance.networkCalls.add(apiCall);
                apiCall.enqueue(apiCallback);
            }
        }

        /**
         * Mark user going or not going or maybe to an event
         *
         * @param scheduleId Schedule Id
         * @param attend     1 for going, 0 for maybe, 2 for not going
         * @param teamName
         */
        public void markAttend(final String scheduleId, final String memberId, final int attend,
                               final String teamName) {
            // Sends the user's attendance choice; attend is 1 for going, 0 for maybe and 2 for not
            // going, and memberId is sent only when non-empty. On status 200 the favourites list
            // is reloaded with focus on this event and an analytics event is logged; errors show
            // the server's text or an attendance-specific error.
            Logger.logLine("FavoriteScheduleListActivity", "markAttend()");
            // Returns at once while another request runs; the tap is dropped rather than queued.
            if (instance.requestInProgress) {
                return;
            }
            instance.requestInProgress = true;
            // An empty schedule id or an unbound helper clears the flag and returns without UI.
            if (activity == null || TextUtils.isEmpty(scheduleId)) {
                instance.requestInProgress = false;
                return;
            }
            // On no network isNetworkAvailable has already shown its dialog.
            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }

            // The progress indicator is hidden again by each callback path, or by the reload
            // started on success.
            instance.showProgressIndicator();
            // The attendance service is reset in RequestManager at the start of every callback,
            // before the unbound check.
            RequestManager.AttendApi service = RequestManager.getInstance().getMarkScheduleAttendanceService(activity);
            // Parameters are built as strings; UiUtils.removeNullValues is applied before sending.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("scheduleId", scheduleId);
            // The int is turned into text, so 2 becomes "2".
            map.put("attend", "" + attend);
            // memberId is left out when null or empty; the going picker passes null, so it is
            // never sent from this screen.
            if (!TextUtils.isEmpty(memberId)) {
                map.put("memberId", memberId);
            }

            // Sent through the attend endpoint of the attendance service.
            Call<CommonResponse> apiCall = service
                    .attend(UiUtils.removeNullValues(map));

            // Tracked while in flight and removed in each callback path.
            instance.networkCalls.add(apiCall);
            apiCall.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Reset before anything else, so it happens even when the screen is unbound.
                    RequestManager.getInstance().resetMarkScheduleAttendanceService();

                    // Unbound cleanup only: flag, progress and tracked call, no dialog.
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    // A paused or finishing screen gets no error dialog.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    // Show error message
                    Logger.logMessage("FavoriteScheduleListActivity", "markAttend(): ERROR Case");
                    // A cancelled call ends silently after cleanup.
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", instance.getResources()
                            .getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", instance.getResources()
                            .getString(R.string.network_error_going_update_failed));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The response path resets the service the same way as the failure path.
                    RequestManager.getInstance().resetMarkScheduleAttendanceService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    Logger.logMessage("FavoriteScheduleListActivity", "markAttend(): Success Case");
                    // Same three-way outcome as the other requests, with
                    // network_error_going_update_failed as the fallback text.
                    if (response != null && response.isSuccessful()) {

                        CommonResponse responseObject = response.body();

                        if (responseObject != null) {

                            // Only a body status of 200 counts as success.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity", "markAttend(): Success Case : 200");
                                // Sets the MainApplication.flagT static, as the cancel, delete and
                                // favourite paths also do.
                                MainApplication.flagT = true;
                                // Focus goes to the changed event so the rebuilt list scrolls to
                                // it.
                                instance.focusedScheduleId = scheduleId;
                                // The flag was cleared earlier in this callback; without that,
                                // loadFavoriteSchedules would return at its own guard and the list
                                // would not refresh.
                                instance.getRequests().loadFavoriteSchedules();
                                instance.hideProgressIndicator();
                                // Analytics gets the attend code and the team name passed in by
                                // the caller.
                                AnalyticsEvents.logGoingClick(activity, attend, teamName);
                            } else {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "markAttend(): Success Case: error case");
                                instance.hideProgressIndicator();
                                // Without an error object only the progress indicator is hidden.
                                if (responseObject.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObject.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObject.error.msg);

                                    instance.showMessageText(responseObject.error.msg);
                                }
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        // HTTP errors hide progress first, then show the parsed or fallback
                        // message.
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity", "markAttend(): Un-success Case: " + response
                                    .message());

                            // The error body is parsed with the same helper as the other requests.
                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                instance.showMessageText(errorResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error_going_update_failed);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "markAttend(): Un-success Case");
                            instance.showMessageRes(R.string.network_error_going_update_failed);
                        }
                    }
                }
            });
        }

        /**
         * Send a check-in with the user's location
         *
         * @param sceduleId
         */
        public void eventCheckInFor(String sceduleId, final String teamId, final String teamName) {
            // Sends a check-in for the event using the location stored in PreferenceStore. On
            // status 200 the selected schedule is marked checked in and the adapter redraws, which
            // switches the row label. A body error shows a dialog rather than a plain message.
            Logger.logLine("FavoriteScheduleListActivity", "eventCheckInFor()");
            // Dropped while another request runs; locationRetryPending has already been cleared by
            // onLocationUpdated, so nothing retries.
            if (instance.requestInProgress) {
                return;
            }
            instance.requestInProgress = true;
            // An empty schedule id or unbound helper clears the flag and returns silently.
            if (activity == null || TextUtils.isEmpty(sceduleId)) {
                instance.requestInProgress = false;
                return;
            }
            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }
            // Shown after the location chain's own spinner has been hidden by
            // removeLocationUpdate.
            instance.showProgressIndicator();

            // Parameters are sent as text; UiUtils.removeNullValues is applied before the call.
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("scheduleId", sceduleId);
            // The check-in uses whatever location PreferenceStore returns here rather than the
            // Location delivered to the observer.
            Location location = PreferenceStore.getGpsLocation();
            // Doubles are turned into decimal text, so a latitude of 51.5 is sent as "51.5".
            map.put("lat", "" + location.getLatitude());
            map.put("lon", "" + location.getLongitude());

            // Sent through the checkIn endpoint of the schedule list service.
            Call<CommonResponse> apiCall = RequestManager.getInstance().getScheduleListService(activity)
                    .checkIn(UiUtils.removeNullValues(map));

            // Tracked while in flight and removed in each callback path.
            instance.networkCalls.add(apiCall);
            apiCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Unbound cleanup only, with no dialog.
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    instance.hideProgressIndicator();
                    // show message
                    Logger.logMessage("FavoriteScheduleListActivity", "eventCheckInFor(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", instance.getResources()
                            .getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", instance.getResources()
                            .getString(R.string.network_error_event_checkin_failed));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    // This callback does not reset any service in RequestManager, unlike most
                    // others.
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    Logger.logMessage("FavoriteScheduleListActivity", "eventCheckInFor(): Success Case");

                    // A non-200 body with an error object shows a dialog, an HTTP error shows a
                    // message, and a missing body only hides progress.
                    if (response != null && response.isSuccessful()) {

                        CommonResponse responseObject = response.body();
                        if (responseObject != null) {

                            // Only a body status of 200 counts as success.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity", "eventCheckInFor(): Success Case : 200");
                                // Changes instance.selectedSchedule, the same object the row
                                // holds, so the redraw below shows the checked-in label and its
                                // click then opens the "already done" dialog.
                                instance.selectedSchedule.checkedIn = "true";
                                // The adapter may not exist yet if no list update has arrived; the
                                // flag is still changed.
                                if (instance.adapter != null) {
                                    instance.adapter.notifyDataSetChanged();
                                }
                                instance.hideProgressIndicator();
                                // Analytics records the team id and name that were passed in from
                                // the selected schedule.
                                AnalyticsEvents.logItemClick(activity, "event",
                                        "event_check_in", "TeamId: "
                                                + teamId + ", TeamName: " + teamName);

                            } else {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "eventCheckInFor(): Success Case: error case");
                                // show message
                                instance.hideProgressIndicator();
                                // Without an error object no message is shown, only the progress
                                // indicator is hidden.
                                if (responseObject.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObject.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObject.error.msg);

                                    // The server's text appears as dialog 1 with the app name as
                                    // title.
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", instance.getResources()
                                            .getString(R.string.app_name));
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", responseObject.error.msg);
                                    instance.showCustomDialog(1, bundle);
                                }
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        instance.hideProgressIndicator();
                        // HTTP errors fall back to network_error_event_checkin_failed when no
                        // parsed message exists.
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity", "eventCheckInFor(): Un-success Case: " + response
                                    .message());

                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                instance.showMessageText(errorResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error_event_checkin_failed);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "eventCheckInFor(): Un-success Case");
                            instance.showMessageRes(R.string.network_error_event_checkin_failed);
                        }
                    }
                }
            });
        }

        /**
         * Check user address
         *
         * @param schedule Schedule object
         */
        public void checkUserLocation(final Schedule schedule) {
            // Asks the server for the user's stored address before carpool. Non-zero latitude and
            // longitude mark the address as found and re-enter launchCarpoolScreen; a missing
            // location, or error code 2005, opens the address screen; other errors show the
            // server's text.
            Logger.logLine("FavoriteScheduleListActivity", "checkUserLocation()");
            // Returns at once while another request runs; the carpool tap is dropped.
            if (instance.requestInProgress) {
                return;
            }
            instance.requestInProgress = true;
            // Unbound: the flag is cleared and nothing is sent.
            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }
            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }

            // The progress indicator is hidden on each path below before any screen is started.
            instance.showProgressIndicator();

            // The user location service is reset in RequestManager at the start of each callback.
            Call<UserLocationResponse> apiCall = RequestManager.getInstance().getUserLocationService(activity)
                    .getLocation();

            instance.networkCalls.add(apiCall);
            apiCall.enqueue(new Callback<UserLocationResponse>() {
                @Override
                public void onFailure(Call<UserLocationResponse> call, Throwable t) {
                    // Reset before the unbound check, so it happens in every case.
                    RequestManager.getInstance().resetUserLocationService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    Logger.logMessage("FavoriteScheduleListActivity", "checkUserLocation(): ERROR Case");
                    // send error message
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", instance.getResources()
                            .getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", instance.getResources()
                            .getString(R.string.network_error));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<UserLocationResponse> call, Response<UserLocationResponse> response) {
                    // The response path resets the service in the same way.
                    RequestManager.getInstance().resetUserLocationService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    Logger.logMessage("FavoriteScheduleListActivity", "checkUserLocation()(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        UserLocationResponse responseObject = response.body();

                        if (responseObject != null) {

                            // Only a body status of 200 is examined for a location; other statuses
                            // go to handleServerError when an error object is present.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity", "User location check done");
                                // Fully qualified because android.location.Location is also
                                // imported.
                                com.brirorix.instateam.model.Location responseLocation = responseObject.location;
                                // Both coordinates must be non-zero; for example lat 48.1 with lon
                                // 0.0 is treated as no address and leads to the address screen.
                                if (responseLocation != null && responseLocation.lat != 0.0 && responseLocation.lon != 0.0) {
                                    // Sets the MainApplication.flagT and flagU statics before
                                    // continuing.
                                    MainApplication.flagT = true;
                                    MainApplication.flagU = true;
                                    instance.hideProgressIndicator();
                                    Logger.logMessage("FavoriteScheduleListActivity", "User location Found");
                                    // Must be stored before the call below; otherwise
                                    // launchCarpoolScreen would see no address and call
                                    // checkUserLocation again.
                                    PreferenceStore.setUserAddressFoundOnServer(true);
                                    // Restores the schedule captured when this request started,
                                    // since selectedSchedule may have changed while the call was
                                    // in flight.
                                    instance.selectedSchedule = schedule;
                                    // Runs all of launchCarpoolScreen's gates again before opening
                                    // the carpool list.
                                    instance.launchCarpoolScreen();
                                } else {
                                    // No usable location: the user is sent to enter an address
                                    // with the same extras that handleServerError uses.
                                    Logger.logMessage("FavoriteScheduleListActivity", "User location Not exist");
                                    // redirect user to address screen
                                    instance.hideProgressIndicator();
                                    // Focus is set so the reload after returning scrolls to this
                                    // event.
                                    instance.focusedScheduleId = schedule.scheduleId;
                                    // The address screen gets the event id, date, team name, team
                                    // id, privilege, pooling flag and two derived flags.
                                    Intent intent = new Intent(activity, CarpoolAddressActivity.class);
                                    intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                                    intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                                    intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                                    intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                            schedule.teamId);
                                    intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                                    intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                                    intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING",
                                            schedule.attendance == 1);
                                    // True when the user is admin or holds privilege bit 8192.
                                    intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",
                                            schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
                                    instance.startActivity(intent);
                                }
                            } else {
                                // A non-200 status with an error object is routed through
                                // handleServerError, so code 2005 also opens the address screen.
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "checkUserLocation(): Success Case: error case");
                                // send error response message
                                instance.hideProgressIndicator();
                                if (responseObject.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObject.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObject.error.msg);

                                    // Only code and message are passed on; the rest of the error
                                    // object is not used.
                                    ErrorResponse error = responseObject.error;
                                    // The same routing is used for error bodies of HTTP errors
                                    // below.
                                    handleServerError(error.code, error.msg);
                                }
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity", "checkUserLocation(): Un-success Case: " + response
                                    .message());

                            // Parsed with the shared ResponseParser; a null result or a missing
                            // error object leads to the generic network error.
                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                // Error-body errors get the same 2005 handling as body errors.
                                ErrorResponse error = errorResponse.error;
                                handleServerError(error.code, error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "checkUserLocation(): Un-success Case");
                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }

                // Uses the schedule captured by checkUserLocation; code 2005 opens the address
                // screen with the same extras as the no-location branch, any other code shows the
                // message text.
                private void handleServerError(int code, String message) {

                    // 2005: no address stored for the user
                    if (code == 2005) {
                        // Focus and extras mirror the no-location branch of onResponse.
                        Logger.logMessage("FavoriteScheduleListActivity", "User locatiom Not exist");
                        instance.focusedScheduleId = schedule.scheduleId;
                        Intent intent = new Intent(activity, CarpoolAddressActivity.class);
                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                        intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                        intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                schedule.teamId);
                        intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                        intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                        intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING",
                                schedule.attendance == 1);
                        intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",
                                schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
                        // Started on instance; the progress indicator was already hidden by the
                        // caller.
                        instance.startActivity(intent);

                    } else {
                        // show error message
                        instance.showMessageText(message);
                    }
                }
            });

        }

        /**
         * Load details from server
         *
         * @param scheduleId schedule id
         * @param type       Event type
         */
        public void loadScheduleDetails(final String scheduleId, final String type) {
            // Fetches one event's details and turns them into the bundle that addToCalendar
            // expects: date, optional start and end in minutes, title, location and description.
            // Errors show the server's text or the generic network error.
            Logger.logLine("FavoriteScheduleListActivity", "loadScheduleDetails()");
            if (instance.requestInProgress) {
                return;
            }
            instance.requestInProgress = true;
            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }
            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            // Sent through the view-schedule service, which is reset in RequestManager at the
            // start of each callback.
            Call<ScheduleDetailsResponse> apiCall = RequestManager.getInstance().getViewScheduleService(activity)
                    .getScheduleDetails(scheduleId);

            instance.networkCalls.add(apiCall);
            apiCall.enqueue(new Callback<ScheduleDetailsResponse>() {
                @Override
                public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t) {
                    // Reset before the unbound check, so it happens in every case.
                    RequestManager.getInstance().resetViewScheduleService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    Logger.logMessage("FavoriteScheduleListActivity", "loadScheduleDetails(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", instance.getResources()
                            .getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", instance.getResources()
                            .getString(R.string.network_error));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<ScheduleDetailsResponse> call,
                                       Response<ScheduleDetailsResponse> response) {
                    // The response path resets the service the same way.
                    RequestManager.getInstance().resetViewScheduleService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    Logger.logMessage("FavoriteScheduleListActivity", "loadScheduleDetails(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        ScheduleDetailsResponse responseObject = response.body();

                        if (responseObject != null) {

                            // Only a body status of 200 builds the calendar bundle; a null
                            // schedule inside it only hides progress.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "loadScheduleDetails(): Success Case : 200");
                                // Without schedule data no calendar screen opens.
                                if (responseObject.schedule != null) {
                                    // Keys must match those read in addToCalendar.
                                    Bundle bundle = new Bundle();
                                    // The date string is passed on unparsed; addToCalendar parses
                                    // it as yyyy-MM-dd.
                                    bundle.putString("dateInString",
                                            responseObject.schedule.date);
                                    // Events with a custom start get no times at all, which makes
                                    // addToCalendar create an all-day event.
                                    if (!responseObject.schedule.customStart) {
                                        bundle.putString("startTime",
                                                responseObject.schedule.startTime);
                                        // The end time is added only for a positive duration, so a
                                        // zero-length event gets a start but no end.
                                        if (responseObject.schedule.duration > 0) {
                                            bundle.putString("endTime",
                                                    responseObject.schedule.endTime);
                                        }
                                    }
                                    // Title rules: team name, then ": " and the schedule name,
                                    // falling back to the type; without a team name, the schedule
                                    // name alone or else the type. For example team "Lions", empty
                                    // name and type "Practice" give "Lions: Practice".
                                    StringBuilder builder = new StringBuilder();
                                    // TextUtils.isEmpty treats null and "" alike, so missing
                                    // fields are simply skipped.
                                    if (!TextUtils.isEmpty(responseObject.schedule.teamName)) {
                                        builder.append(responseObject.schedule.teamName);
                                        if (!TextUtils.isEmpty(responseObject.schedule.scheduleName)) {
                                            builder.append(": " + responseObject.schedule.scheduleName);
                                        } else if (!TextUtils.isEmpty(responseObject.schedule.type)) {
                                            builder.append(": " + responseObject.schedule.type);
                                        }
                                    } else if (!TextUtils.isEmpty(responseObject.schedule.scheduleName)) {
                                        builder.append(responseObject.schedule.scheduleName);
                                    } else if (!TextUtils.isEmpty(responseObject.schedule.type)) {
                                        builder.append(responseObject.schedule.type);
                                    }
                                    // With no team name, schedule name or type the title is "",
                                    // which addToCalendar still sets because it only checks for
                                    // null.
                                    bundle.putString("title", builder.toString());
                                    // The venue's address becomes the calendar location; a null
                                    // venue leaves it out.
                                    if (responseObject.schedule.venue != null) {
                                        bundle.putString("location",
                                                responseObject.schedule.venue.address);
                                    }
                                    // Description is the notes followed by a newline, then "#" and
                                    // the attachment URL. For example notes "Bring water" and a
                                    // URL give "Bring water\n#" followed by the URL.
                                    builder = new StringBuilder();
                                    // Empty notes add nothing, not even the newline.
                                    if (!TextUtils.isEmpty(responseObject.schedule.notes)) {
                                        builder.append(responseObject.schedule.notes + "\n");
                                    }
                                    // The attachment URL is prefixed with "#" whether or not notes
                                    // came first.
                                    if (!TextUtils.isEmpty(responseObject.schedule.notesAttachmentUrl)) {
                                        builder.append("#" + responseObject.schedule.notesAttachmentUrl);
                                    }
                                    // An empty description is skipped by addToCalendar's isEmpty
                                    // check.
                                    bundle.putString("description", builder.toString());

                                    // Called on instance directly, since addToCalendar is private
                                    // to the outer class.
                                    instance.addToCalendar(bundle);
                                }
                                // Progress is hidden after the chooser has been started.
                                instance.hideProgressIndicator();
                            } else {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "loadScheduleDetails(): Success Case: error case");
                                if (responseObject.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObject.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObject.error.msg);

                                    instance.showMessageText(responseObject.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity", "loadScheduleDetails(): Un-success Case: " + response
                                    .message());

                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                instance.showMessageText(errorResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "loadScheduleDetails(): Un-success Case");
                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /*
        * Common methods
        */

        private boolean isNetworkAvailable() {
            // Unbound returns false with no side effects; callers have already checked activity,
            // so this case only guards direct use.
            if (activity == null) {
                return false;
            }

            // NetworkUtils decides; on no network the method resets shared state itself, so
            // callers only need to return.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("FavoriteScheduleListActivity", "isNetworkAvailable(): No N/w Available");
                // Progress, the single-flight flag and the refresh spinner are all reset before
                // the dialog appears.
                instance.hideProgressIndicator();
                // Callers clear the flag too after a false result; both writes set the same value.
                instance.requestInProgress = false;
                // reset the pull-down refresh
                instance.handler.sendEmptyMessage(1);
                // Dialog 1 with the network-not-available title and message and an OK button.
                Bundle bundle = new Bundle(2);
                bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.network_not_available_title));
                bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.network_not_available_msg));
                // Goes through instance so the dialog slot and isFinishing check of the current
                // screen are used.
                instance.showCustomDialog(1, bundle);
                // false tells the caller to stop before enqueuing anything.
                return false;
            }
            return true;
        }

        /**
         * Cancel schedule
         *
         * @param scheduleId Schedule Id
         */
        public void cancelSchedule(String scheduleId) {
            // Cancels one event on the server; on status 200 the list reloads focused on that
            // event and an analytics event is logged. Errors show the server's text or the
            // cancel-specific error.
            Logger.logLine("FavoriteScheduleListActivity", "cancelSchedule()");
            if (instance.requestInProgress) {
                return;
            }
            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }
            instance.showProgressIndicator();

            // Resources captured now for the failure dialog, which may run after the activity is
            // unbound.
            final Resources resources = instance.getResources();

            // Final copy of the id for use inside the anonymous callback.
            final String scheduleIdInner = scheduleId;

            // Sent through the cancel-schedule service, which is reset at the start of each
            // callback.
            Call<CommonResponse> cancelResponse = RequestManager.getInstance()
                    .getCancelScheduleService(activity)
                    .cancelSchedule(scheduleId);

            // Tracked while in flight and removed in each callback path.
            instance.networkCalls.add(cancelResponse);
            cancelResponse.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Reset before the unbound check, so it happens in every case.
                    RequestManager.getInstance().resetCancelScheduleService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    Logger.logMessage("FavoriteScheduleListActivity", "cancelSchedule(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", resources
                            .getString(R.string.network_error_event_cancel_failed));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The response path resets the service in the same way.
                    RequestManager.getInstance().resetCancelScheduleService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    // Set for every response that reaches the bound path, including non-200
                    // statuses and HTTP errors, because it comes before the status check.
                    MainApplication.flagT = true;
                    instance.requestInProgress = false;
                    Logger.logMessage("FavoriteScheduleListActivity", "cancelSchedule(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        CommonResponse responseObject = response.body();

                        if (responseObject != null) {

                            // On status 200 the progress indicator is not hidden here; the reload
                            // shows it again and ListHandler hides it after rebuilding.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity", "cancelSchedule : success 200");
                                // Focus stays on the cancelled event, which is still listed after
                                // the reload.
                                instance.focusedScheduleId = scheduleIdInner;
                                // The flag was cleared above; otherwise the reload would return at
                                // its guard.
                                instance.getRequests().loadFavoriteSchedules();
                                // Analytics records the cancellation with the event id and no team
                                // or type.
                                AnalyticsEvents.logScheduleEvent(activity, "event_cancelled", null,
                                        scheduleIdInner, null);
                            } else {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "cancelSchedule(): Success Case: error case");
                                instance.hideProgressIndicator();
                                if (responseObject.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObject.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObject.error.msg);

                                    instance.showMessageText(responseObject.error.msg);
                                }
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity", "cancelSchedule(): Un-success Case: " + response
                                    .message());

                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                instance.showMessageText(errorResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error_event_cancel_failed);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "cancelSchedule(): Un-success Case");
                            instance.showMessageRes(R.string.network_error_event_cancel_failed);
                        }
                    }
                }
            });
        }

        /**
         * Delete the selected schedules
         *
         * @param selectedScheduleIds request parameters for the schedules to delete
         */
        public void deleteSchedules(final HashMap<String, String> selectedScheduleIds) {
            // Deletes events described by the given parameter map, which goes through
            // UiUtils.removeNullValues before sending. On status 200 the focus is cleared, the
            // list reloads and analytics records the "scheduleId" entry of the map.
            Logger.logLine("FavoriteScheduleListActivity", "deleteSchedules()");
            if (instance.requestInProgress) {
                return;
            }
            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }
            instance.showProgressIndicator();

            final Resources resources = instance.getResources();

            // Sent through the delete-schedule service, which is reset at the start of each
            // callback.
            Call<DeleteScheduleResponse> deleteResponse = RequestManager.getInstance()
                    .getDeleteScheduleService(activity)
                    .deleteSchedule(UiUtils.removeNullValues(selectedScheduleIds));

            instance.networkCalls.add(deleteResponse);
            deleteResponse.enqueue(new Callback<DeleteScheduleResponse>() {
                @Override
                public void onFailure(Call<DeleteScheduleResponse> call, Throwable t) {
                    // Reset before the unbound check, so it happens in every case.
                    RequestManager.getInstance().resetDeleteScheduleService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    Logger.logMessage("FavoriteScheduleListActivity", "deleteSchedules(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", resources
                            .getString(R.string.network_error_event_delete_failed));
                    instance.showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<DeleteScheduleResponse> call,
                                       Response<DeleteScheduleResponse> response) {

                    // The response path resets the service in the same way.
                    RequestManager.getInstance().resetDeleteScheduleService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    Logger.logMessage("FavoriteScheduleListActivity", "deleteSchedules(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        DeleteScheduleResponse responseObject = response.body();

                        if (responseObject != null) {

                            // Only a body status of 200 triggers the reload.
                            if (responseObject.status == 200) {
                                Logger.logMessage("FavoriteScheduleListActivity", "deleteSchedules : success 200");
                                // Sets the MainApplication.flagT static only for a successful
                                // delete.
                                MainApplication.flagT = true;
                                // Focus is cleared because the deleted event will not be in the
                                // reloaded list; the rebuild then scrolls by date.
                                instance.focusedScheduleId = null;
                                // The flag was cleared above; otherwise the reload would return at
                                // its guard.
                                instance.getRequests().loadFavoriteSchedules();
                                // The event id comes from the request map; a map without that key
                                // logs null.
                                AnalyticsEvents.logScheduleEvent(activity, "event_delete", null,
                                        selectedScheduleIds.get("scheduleId"), null);

                            } else {
                                Logger.logMessage("FavoriteScheduleListActivity",
                                        "deleteSchedules(): Success Case: error case");
                                instance.hideProgressIndicator();
                                if (responseObject.error != null) {
                                    Logger.logMessage("FavoriteScheduleListActivity", "code = " + responseObject.error.code);
                                    Logger.logMessage("FavoriteScheduleListActivity", "msg = " + responseObject.error.msg);

                                    instance.showMessageText(responseObject.error.msg);
                                }
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }

                    } else {
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("FavoriteScheduleListActivity", "deleteSchedules(): Un-success Case: " + response
                                    .message());

                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("FavoriteScheduleListActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("FavoriteScheduleListActivity", "msg = " + errorResponse.error.msg);

                                instance.showMessageText(errorResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error_event_delete_failed);
                            }
                        } else {
                            Logger.logMessage("FavoriteScheduleListActivity", "deleteSchedules(): Un-success Case");
                            instance.showMessageRes(R.string.network_error_event_delete_failed);
                        }
                    }
                }
            });

        }
    }

    /*
     * List Handler
     */
    private static class ListHandler extends Handler {

        /**
         * Weak reference to the activity that created the handler, so queued messages do not keep
         * it reachable; the actual work goes through the static instance.
         */
        private WeakReference<Activity> activityRef;

        /**
         * Called from onCreate with that activity; the reference is checked on every message.
         */
        public ListHandler(Activity activity) {

            activityRef = new WeakReference<Activity>(activity);
        }

        /**
         * Handles two message kinds: 1 stops the swipe spinner, and 0 rebuilds the rows from
         * msg.obj, picks a scroll position, updates or creates the adapter and hides the progress
         * indicator. Other what values only log.
         */
        @Override
        public void handleMessage(Message msg) {
            // The base Handler.handleMessage is called first; the message is then checked for
            // null.
            super.handleMessage(msg);
            Logger.logLine("FavoriteScheduleListActivity", "CustomHandler: handleMessage()");
            if (msg == null) {
                return;
            }
            // Once the weak reference is cleared or instance is null the message is dropped after
            // logging.
            if (activityRef.get() == null || instance == null) {
                Logger.logLine("FavoriteScheduleListActivity",
                        "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            // Used for the yesterday, today and tomorrow labels below.
            Resources resources = instance.getResources();

            switch (msg.what) {
                // reset the pull-down refresh
                case 1:
                    // remove rotator
                    Logger.logLine("FavoriteScheduleListActivity",
                            "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                    // The swipe layout may be absent if views were never bound; then nothing
                    // happens.
                    if (instance.swipeRefresh != null) {
                        instance.swipeRefresh.setRefreshing(false);
                    }
                    break;

                // update the schedule list
                case 0:
                    // Rebuild steps: walk the date groups in server order, note where to scroll,
                    // create one ListItem per schedule with its section header, then hand the list
                    // to the adapter.
                    Logger.logLine("FavoriteScheduleListActivity", "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");

                    // Unchecked cast; the only sender posts responseObj.schedulesByDate, which may
                    // be null.
                    ArrayList<SchedulesByDate> scheduleGroupList = (ArrayList<SchedulesByDate>) msg.obj;

                    // Null becomes an empty list, so an empty response clears the rows instead of
                    // failing.
                    if (scheduleGroupList == null) {
                        scheduleGroupList = new ArrayList<SchedulesByDate>();
                    }

                    // Header id shared by all rows of one date group; the sticky list shows one
                    // header per distinct id.
                    int headerId = 0;
                    // found marks a date match, focusedEventFound a focused-event match; once
                    // either is true the date test stops running.
                    boolean found = false , focusedEventFound = false;

                    // Defaults to 0 and is overwritten below; the fallback is the last row.
                    int scrollPosition = 0;

                    // Rows are built into a new list, never into the adapter's current one.
                    ArrayList<ListItem> listItems = new ArrayList<ListItem>();
                    // With no groups the fallback below leaves scrollPosition at -1.
                    if (!scheduleGroupList.isEmpty()) {
                        // populate the list
                        for (SchedulesByDate schedulesByDate : scheduleGroupList) {
                            // while populating the list focus to the current date item
                            if (schedulesByDate == null || TextUtils.isEmpty(schedulesByDate.date)) {
                                // Groups without a date are skipped before the header id advances,
                                // so they do not consume an id.
                                continue;
                            }
                            // The date test runs only until either the date target or the focused
                            // event has been found.
                            if (!found && !focusedEventFound) {
                                // get todays date
                                Calendar now = Calendar.getInstance();
                                // Midnight today; only the date parts are used in the string
                                // below.
                                now.set(Calendar.HOUR_OF_DAY, 0);
                                now.set(Calendar.MINUTE, 0);
                                now.set(Calendar.SECOND, 0);
                                now.set(Calendar.MILLISECOND, 0);

                                // formaat todays date
                                String today = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1)
                                        + "-" + now.get(Calendar.DAY_OF_MONTH);

                                // Holds DateHelper.compareDates's result for the group's date
                                // against today.
                                byte relation;

                                // A parse error is printed and the group treated as relation -1,
                                // which never sets the scroll target.
                                try {
                                    // Today's string has no zero padding: for the third month and
                                    // fifth day it holds "-3-5", and it is parsed with the
                                    // yyyy-MM-dd pattern along with the group date.
                                    relation = DateHelper.compareDates(schedulesByDate.date, today, "yyyy-MM-dd",
                                            activityRef.get());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // -1 never matches the 0 or 1 test below.
                                    relation = -1;
                                }

                                // The first group for which compareDates returns 0 or 1 becomes
                                // the scroll target; later groups no longer change it.
                                if (relation == 0 || relation == 1) {
                                    // Stops further date tests; a focused event found later still
                                    // wins.
                                    found = true;
                                    // The size before adding this group's rows is the index of the
                                    // group's first row.
                                    scrollPosition = listItems.size();
                                }
                            }

                            // A group with a null schedule list adds no rows but still advances
                            // the header id.
                            ArrayList<Schedule> schedules = schedulesByDate.schedules;
                            // Each schedule becomes exactly one ListItem.
                            if (schedules != null) {
                                for (Schedule schedule : schedules) {
                                    // The focused id is compared for each schedule until the first
                                    // match; that row becomes the scroll target and stops the date
                                    // test too.
                                    if (!focusedEventFound && instance.focusedScheduleId != null && instance.focusedScheduleId.equals(schedule
                                            .scheduleId)) {
                                        // Later schedules with the same id are ignored.
                                        focusedEventFound = true;
                                        // Index the matching row will have once it is added below.
                                        scrollPosition = listItems.size();
                                    }
                                    // find out sectiobn head label
                                    boolean past = false, future =  false, today = false;
                                    // Null label is used for relation -1, so such headers show no
                                    // title text.
                                    String sectionLabel = null;
                                    // Day, month and year come from the schedule's own date, while
                                    // the label below comes from the group's date.
                                    String month = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "MMM");
                                    String day = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "dd");
                                    String year = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "yyyy");
                                    // DateHelper.getDayRelation maps the group date to a code: -1,
                                    // 0 today, 1 yesterday, 2, 3 tomorrow, or something else.
                                    int relation = DateHelper.getDayRelation(schedulesByDate.date, "yyyy-MM-dd", activityRef.get());
                                    // Past, today and future drive the header colours in
                                    // getHeaderView; the label comes from resources or the weekday
                                    // name.
                                    switch (relation) {
                                        // Code -1 counts as future with no label text.
                                        case -1:
                                            future = true;
                                            sectionLabel = null;
                                            break;
                                        // yesterday
                                        case 1:
                                            past = true;
                                            sectionLabel = resources.getString(R.string.yesterday);
                                            break;
                                        // Code 2 is past and labelled with the full weekday name,
                                        // for example "Monday" in the default locale.
                                        case 2:
                                            past = true;
                                            sectionLabel = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "EEEE");
                                            break;
                                        // today
                                        case 0:
                                            today = true;
                                            sectionLabel = resources.getString(R.string.today);
                                            break;
                                        // tomorrow
                                        case 3:
                                            future = true;
                                            sectionLabel = resources.getString(R.string.tomorrow);
                                            break;
                                        // Any other code counts as future and is also labelled
                                        // with the weekday name.
                                        default:
                                            future = true;
                                            sectionLabel = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "EEEE");
                                            break;
                                    }

                                    // ListItem and SectionHeader are inner classes of the
                                    // activity, so they are created through instance.
                                    ListItem item = instance.new ListItem(headerId, schedule,
                                            instance.new SectionHeader(day, month, year, sectionLabel,
                                                    past, future, today));

                                    // Rows are appended in server order; the list view shows them
                                    // in that order.
                                    listItems.add(item);
                                }
                            }
                            // Advanced once per dated group, so rows of the next group get a new
                            // header.
                            headerId++;
                        }
                    }

                    // With no date match and no focused event the list scrolls to its last row.
                    if (!found && !focusedEventFound) {
                        // For 12 rows this gives 11; for an empty list it gives -1.
                        scrollPosition = listItems.size() - 1;
                    }

                    // An existing adapter gets the new list and is notified, keeping the list
                    // view's adapter in place.
                    if (instance.adapter != null) {
                        // setItems only swaps the list; the notify on the next line makes the view
                        // redraw.
                        instance.adapter.setItems(listItems);
                        instance.adapter.notifyDataSetChanged();
                    } else {
                        // Created with the weakly held activity, which is the activity's own
                        // object while it lives.
                        instance.adapter = new ScheduleListAdapter(activityRef.get(), listItems);
                        instance.listView.setAdapter(instance.adapter);
                    }

                    // Applied after the adapter has the new rows so the index matches them.
                    instance.listView.setSelection(scrollPosition);
                    // Hides the progress indicator shown by loadFavoriteSchedules; the swipe
                    // spinner is stopped by the separate message 1.
                    instance.hideProgressIndicator();
                    break;
            }
        }
    }

    /**
     * One list row: a schedule plus its section header. The position field holds the index of the
     * date group, not the row index, and getHeaderId returns it.
     */
    class ListItem {

        /**
         * Date-group index from ListHandler's headerId; equal values share one sticky header.
         */
        int position;
        Schedule schedule;
        SectionHeader section;

        /**
         * Built only in ListHandler and in the favourite toggle's single-row rebuild.
         */
        ListItem(int position, Schedule schedule, SectionHeader section) {

            this.position = position;
            this.schedule = schedule;
            this.section = section;
        }
    }

    /**
     * Text and colour flags for one date header. getHeaderView checks future first, then today,
     * and uses the past colours otherwise.
     */
    class SectionHeader {

        /**
         * Only future and today are stored; any header with neither gets the past colours.
         */
        boolean future, today;
        String day, month, year, label;

        /**
         * Each row gets its own SectionHeader, but only the one of the row the list asks for is
         * drawn for each header id.
         */
        public SectionHeader(String day, String month, String year, String label,
                             boolean past, boolean future, boolean today) {
            this.day = day;
            this.month = month;
            this.year = year;
            this.label = label;
            this.future = future;
            this.today = today;
        }
    }

    /*
    * Event list Adapter
    */
    static class ScheduleListAdapter extends BaseAdapter
            implements StickyListHeadersAdapter {
        /**
         * Universal Image Loader instance for the children's avatars, fetched lazily.
         */
        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;

        /**
         * Context for inflating, resources and starting screens from row listeners.
         */
        Activity activity;
        /**
         * Replaced wholesale by setItems and shrunk by removeItem; getView and the header methods
         * index it directly.
         */
        private ArrayList<ListItem> items = new ArrayList<ListItem>();
        /**
         * Created from the activity once and reused for every row and header.
         */
        private LayoutInflater inflater;
        /**
         * Shared by every live row, so all live labels fade in step.
         */
        private AlphaAnimation fadeAnimation;

        /**
         * Stores the list it is given, not a copy, so later removeItem calls change that list.
         */
        public ScheduleListAdapter(Activity activity, ArrayList<ListItem> items) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.items = items;

            // Fades from full to half opacity over 1200 ms, then reverses, forever; with reverse
            // mode one full cycle takes 2400 ms.
            fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
            fadeAnimation.setDuration(1200);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            // INFINITE keeps the fade running for as long as a live row shows it.
            fadeAnimation.setRepeatCount(Animation.INFINITE);
            // REVERSE plays back to full opacity instead of jumping.
            fadeAnimation.setRepeatMode(Animation.REVERSE);
        }

        /**
         * Removes by row index and redraws; used by the favourite toggle, which passes the index
         * captured when its row was bound.
         */
        public void removeItem(int position) {
            items.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Does not notify; ListHandler calls notifyDataSetChanged right after.
         */
        public void setItems(ArrayList<ListItem> items) {
            this.items = items;
        }

        /**
         * Caches the header's views so recycled headers skip findViewById.
         */
        private class SectionHeaderHolder {

            View rootView;

            TextView titleView;
            ImageView plusView;

            TextView dateView;
            TextView monthView;
            TextView yearView;

            RelativeLayout dateContainer;

            /**
             * The ids must exist in list_section_header; the holder keeps the root view for
             * background colours.
             */
            public SectionHeaderHolder(View view) {
                this.rootView = view;

                titleView = (TextView) view.findViewById(R.id.TextView_title);
                plusView = (ImageView) view.findViewById(R.id.ImageView_plus);
                dateView = (TextView) view.findViewById(R.id.TextView_date_part);
                monthView = (TextView) view.findViewById(R.id.TextView_month_part);
                yearView = (TextView) view.findViewById(R.id.TextView_year_part);
                dateContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout_date_container);
            }
        }

        /**
         * Caches every view of a schedule row. Because rows are recycled, getView sets visibility,
         * colours and click listeners on each bind rather than only when they differ from the
         * layout.
         */
        class ScheduleRowHolder {

            /**
             * Team and score views are private to the holder but reached from getView, which is in
             * the same outer class.
             */
            private TextView teamNameView, scoresView;
            public TextView sportTypeView, goingView;
            public ImageView overflowView;
            public RelativeLayout rowLayout;
            public TextView timeView;
            private TextView venueView;
            private ImageView thumbnailView;
            private ProgressBar progressBar;
            private TextView carpoolView;
            public ImageView volunteerView, favoriteView, signupView;
            private TextView liveText;
            private LinearLayout liveLayout;
            private TextView checkinView;
            private TextView infoView;
            private ImageView refreshmentView;
            private TextView paidEventView;
            private TextView ticketsSoldView, checkedInView, myTicketsView, managerLabel;
            private RelativeLayout childrenContainer;
            private LinearLayout childrenLayout;
            private View separatorView;
            /**
             * The info view's original colours, kept so a recycled row can restore them after
             * being dimmed for a past event.
             */
            private ColorStateList infoColors;

            /**
             * The view ids must exist in row_for_schedule_list.
             */
            ScheduleRowHolder(View view) {

                teamNameView = (TextView) view.findViewById(R.id.TextView_team_name);
                scoresView = (TextView) view.findViewById(R.id.TextView_event_scores);
                sportTypeView = (TextView) view.findViewById(R.id.text_view_schedule_list_sport_name_type);
                goingView = (TextView) view.findViewById(R.id.TextView_schedule_list_going);
                overflowView = (ImageView) view.findViewById(R.id.image_view_schedule_list_overflow);
                rowLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout_row_schedule_list);
                timeView = (TextView) view.findViewById(R.id.TextView_schedule_list_time);
                venueView = (TextView) view.findViewById(R.id.TextView_schedule_list_venue_name);
                thumbnailView = (ImageView) view.findViewById(R.id.image_view_team_thumnail);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                carpoolView = (TextView) view.findViewById(R.id.TextView_carpool);
                volunteerView = (ImageView) view.findViewById(R.id.ImageView_volunteer);
                favoriteView = (ImageView) view.findViewById(R.id.ImageView_favorite);
                signupView = (ImageView) view.findViewById(R.id.ImageView_signup_event);
                liveText = (TextView) view.findViewById(R.id.TextView_live_coverage);
                liveLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_live_coverage);
                checkinView = (TextView) view.findViewById(R.id.TextView_checkin);
                infoView = (TextView) view.findViewById(R.id.TextView_schedule_info);
                refreshmentView = (ImageView) view.findViewById(R.id.ImageView_refreshment);
                paidEventView = (TextView) view.findViewById(R.id.TextView_paid_event);
                ticketsSoldView = (TextView) view.findViewById(R.id.TextView_ticket_sold);
                checkedInView = (TextView) view.findViewById(R.id.TextView_total_checked_in);
                myTicketsView = (TextView) view.findViewById(R.id.TextView_my_tickets);
                managerLabel = (TextView) view.findViewById(R.id.TextView_manager_label);
                childrenContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout_child_attendance_container);
                childrenLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_child_attendance_container);
                separatorView = view.findViewById(R.id.view_separator);
                // Captured once at construction, before any bind has changed the colour.
                infoColors = infoView.getTextColors();
            }
        }

        /**
         * Lazily fetches the Universal Image Loader shared instance for child avatars.
         */
        private ImageLoader getImageLoader() {
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();

            }
            return imageLoader;
        }

        /**
         * Built once; the person icon covers loading, empty URI and failure, with memory and disk
         * caching, ARGB_8888 decoding and the same circle border settings as the activity's
         * options.
         */
        private DisplayImageOptions getDisplayOptions() {
            if (displayOptions == null) {

                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                // A different placeholder from the team thumbnails: a person icon rather than a
                // group icon.
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(-3355444, 1.0F));

                displayOptions = builder.build();

            }
            return displayOptions;

        }

        /**
         * A null list counts as empty.
         */
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * A null list returns null; out-of-range positions are not checked.
         */
        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        /**
         * The row index doubles as its id, so ids change when rows are removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns 1 for rows with a schedule and 0 otherwise, including positions past the end;
         * getView throws for anything but 1.
         */
        @Override
        public int getItemViewType(int position) {
            // Protects against a position left over from before a removal.
            if (position >= items.size()) {
                return 0;
            }
            // 1: schedule row
            if (items.get(position).schedule != null) {
                // ListHandler always attaches a schedule, so rows built there are type 1.
                return 1;
            }
            return 0;
        }

        /**
         * Reuses a header view only if its tag is a SectionHeaderHolder, fills in label and date
         * parts, colours it as future, today or past, and hides the plus icon.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            SectionHeaderHolder holder;
            // A recycled view of another kind is replaced rather than cast.
            if (convertView == null || !(convertView.getTag() instanceof SectionHeaderHolder)) {

                convertView = inflater.inflate(R.layout.list_section_header, parent, false);

                holder = new SectionHeaderHolder(convertView);

                convertView.setTag(holder);

            } else {
                holder = (SectionHeaderHolder) convertView.getTag();
            }

            // The header is taken from the row at this position; all rows of a group carry equal
            // header values.
            SectionHeader section = items.get(position).section;

            // Without a section the recycled texts and colours stay as they were.
            if (section != null) {

                holder.titleView.setText(section.label);
                holder.dateView.setText(section.day);
                holder.monthView.setText(section.month);
                holder.yearView.setText(section.year);

                Resources resources = activity.getResources();
                // Future headers are blue, today's green, and all others grey.
                if (section.future) {
                    holder.rootView.setBackgroundColor(resources.getColor(R.color.light_blue));
                    holder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_flat));
                } else if (section.today) {
                    holder.rootView.setBackgroundColor(resources.getColor(R.color.green));
                    holder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
                } else {
                    holder.rootView.setBackgroundColor(resources.getColor(R.color.gray_dark));
                    holder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
                }
            }

            // The plus icon is never shown on this screen.
            holder.plusView.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Returns the date-group index stored in ListItem.position; a null list maps everything to
         * 0.
         */
        @Override
        public long getHeaderId(int position) {
            return items == null ? 0 : items.get(position).position;
        }

        /**
         * Rebuilds the children strip for one row. Paid events, null schedules and rows without
         * children hide the container. Each child gets a status label (present or absent for past
         * events, going, maybe, not going or not set otherwise) and an initials drawable or a
         * thumbnail. Tapping the strip acts like tapping the row's going label.
         */
        private void bindChildAttendance(final ScheduleRowHolder holder, final Schedule schedule) {
            // Checked before removeAllViews, so a hidden container may still hold old children; it
            // stays hidden.
            if (schedule == null || schedule.paidEvent || schedule.childrenAttendance == null || schedule.childrenAttendance.isEmpty()) {
                holder.childrenContainer.setVisibility(View.GONE);
                return;
            }

            // The row is recycled, so previous children are cleared before new ones are added.
            holder.childrenLayout.removeAllViews();

            // Reused across loop iterations; each child sets its own values.
            String imageUrl = null;
            ImageView imageView = null;
            TextView nameView = null;
            TextView statusView = null;

            // One inflated view per child attendance entry.
            for (ChildrenAttendance childrenAttendance : schedule.childrenAttendance) {

                // Inflated through instance with a null parent; its layout parameters come from
                // addView below.
                View child = LayoutInflater.from(instance)
                        .inflate(R.layout.layout_child_attendance, null);
                statusView = (TextView) child.findViewById(R.id.TextView_child_going_status);
                Resources resources = instance.getResources();
                // Past events show recorded presence; other events show the planned attendance.
                if (schedule.past) {
                    // 1: present, 2: absent
                    if (childrenAttendance.attendanceStatus == 1) {
                        statusView.setText(R.string.present_caps);
                        statusView.setTextColor(resources.getColor(R.color.primary_color));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_tick_sel, 0);
                    } else if (childrenAttendance.attendanceStatus == 2) {
                        statusView.setText(R.string.absent_caps);
                        statusView.setTextColor(resources.getColor(R.color.red_cross_color));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_cross_sel, 0);
                    } else {
                        // Children with no recorded presence on a past event get a hidden label
                        // and are skipped below.
                        statusView.setVisibility(View.GONE);
                    }
                } else {
                    // 1: going, 0: maybe, 2: not going
                    if (childrenAttendance.attendance == 1) {
                        statusView.setText(R.string.going);
                        statusView.setTextColor(resources.getColor(R.color.primary_color));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_tick_sel, 0);
                    } else if (childrenAttendance.attendance == 0) {
                        statusView.setText(R.string.maybe);
                        statusView.setTextColor(resources.getColor(R.color.primary_color));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_q, 0);
                    } else if (childrenAttendance.attendance == 2) {
                        statusView.setText(R.string.not_going);
                        statusView.setTextColor(resources.getColor(R.color.red_cross_color));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_cross_sel, 0);
                    } else {
                        // Any attendance value other than 0, 1 or 2 shows "not set" with the
                        // orange none icon.
                        statusView.setText(R.string.not_set);
                        statusView.setTextColor(resources.getColor(R.color.primary_text));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_none_orange, 0);
                    }
                }

                // A hidden status means the child is skipped entirely and never added to the
                // strip.
                if (statusView.getVisibility() != View.VISIBLE) {
                    continue;
                }

                // Avatar and initials views are looked up only for children that will be added.
                imageView = (ImageView) child.findViewById(R.id.ImageView_child_image);
                nameView = (TextView) child.findViewById(R.id.TextView_child_name_initials);
                nameView.setVisibility(View.GONE);

                // Children without a picture get initials text over a coloured circle instead of a
                // thumbnail load.
                if (childrenAttendance.noImage) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(childrenAttendance.getInitialNameLetters());
                    // A 32 dp square converted to pixels for the initials drawable.
                    int dimen = UiUtils.dpToPixels(32.0f);
                    // The colour comes from AvatarColors for the child's first and last name, with
                    // a border colour int and width 1.0.
                    imageView.setImageDrawable(new InitialsDrawable(dimen, dimen,
                            AvatarColors.getColorForNames(childrenAttendance.firstName, childrenAttendance.lastName),
                            -3355444, 1.0f));
                } else {
                    // The thumbnail URL is handed to the image loader as is, with this adapter's
                    // person placeholder options.
                    imageUrl = childrenAttendance.thumbnail;
                    // ImageViewAware is created with false as its second argument.
                    getImageLoader().displayImage(imageUrl, new ImageViewAware(imageView, false), getDisplayOptions());
                }

                // Only children with a visible status reach this point.
                holder.childrenLayout.addView(child);
            }

            // INVISIBLE rather than GONE when no child was added, so the container keeps its
            // space.
            holder.childrenContainer.setVisibility(holder.childrenLayout.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            // Forwards to the going label's click listener set earlier in getView;
            // bindChildAttendance runs after that listener is attached.
            holder.childrenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.goingView.performClick();
                }
            });
        }

        /**
         * Binds one schedule row: title, team, venue and check-in, time, attendance label,
         * carpool, sign-up, info line, volunteer and refreshment icons, scores, favourite, live
         * badge, dimming for past events, children strip, thumbnail and click handlers. Because
         * rows are recycled, most views get their visibility and listener on every bind.
         * Non-schedule rows throw.
         */
        @Override
        public View getView(final int position, View row, ViewGroup parent) {

            // Only type 1 rows are supported.
            int type = getItemViewType(position);
            ScheduleRowHolder holder;

            final Resources resources = activity.getResources();

            // The exception message is a resource string followed by the unexpected type.
            if (type != 1) {
                throw new RuntimeException(instance.getResources()
                        .getString(R.string.exception_no_view_type) + " : " + type);
            }

            // A recycled view whose tag is not a row holder is replaced by a fresh inflation.
            if (row == null || !(row.getTag() instanceof ScheduleRowHolder)) {

                row = inflater.inflate(R.layout.row_for_schedule_list, parent, false);
                holder = new ScheduleRowHolder(row);

                // associate the holder with the view for later reuse
                row.setTag(holder);

            } else {

                holder = (ScheduleRowHolder) row.getTag();

            }

            // The schedule object is the one held by the list; listeners below change its fields
            // in place.
            final Schedule item = items.get(position).schedule;

            // Final copy of the holder for the anonymous listeners.
            final ScheduleRowHolder rowHolder = holder;

            // Most of the binding only runs for a non-null schedule.
            if (item != null) {

                // Title: the schedule name with " (A)" or " (H)" when the type equals the away or
                // home game string, otherwise the type alone. For example name "Final" with the
                // away type gives "Final (A)".
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(item.scheduleName)) {
                    builder.append(item.scheduleName);
                    // The type is compared case-insensitively with a localized resource string, so
                    // the marker depends on the server sending that same text.
                    if (item.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
                        builder.append(" (A)");
                    } else if (item.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
                        builder.append(" (H)");
                    }
                } else {
                    // Without a schedule name only the type is shown, with no marker.
                    builder.append(item.type);
                }
                // The builder itself is passed on and reused later by the long-click listener.
                rowHolder.sportTypeView.setText(builder);

                // Team line: "team vs opponent" using the localized vs string, the team alone, or
                // empty when there is no team name.
                StringBuilder teamBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(item.teamName)) {
                    teamBuilder.append(item.teamName);
                    // The opponent is ignored when the team name is empty.
                    if (!TextUtils.isEmpty(item.opponentTeamName)) {
                        teamBuilder.append(" " + resources.getString(R.string.vs) + " " + item.opponentTeamName);
                    }
                }
                rowHolder.teamNameView.setText(teamBuilder);
                // Check-in is offered only when a venue name exists, the event is not paid and
                // checkedIn holds "true" or "false".
                if (item.venue != null && !TextUtils.isEmpty(item.venue.name)) {
                    rowHolder.venueView.setText(item.venue.name);
                    // checkedIn is a string flag; it is lower-cased and compared with "true" and
                    // "false".
                    if (!TextUtils.isEmpty(item.checkedIn) && !item.isPaidEvent()) {
                        // "true" shows the checked-in label and icon, "false" the check-in prompt.
                        if (item.checkedIn.toLowerCase(Locale.getDefault())
                                .equals("true")) {
                            rowHolder.checkinView.setText(R.string.checkedin);
                            rowHolder.checkinView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    resources.getDrawable(R.drawable.checkedin), null);
                            rowHolder.checkinView.setVisibility(View.VISIBLE);
                        } else if (item.checkedIn.toLowerCase(Locale.getDefault())
                                .equals("false")) {
                            rowHolder.checkinView.setText(R.string.checkin);
                            rowHolder.checkinView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    resources.getDrawable(R.drawable.checkin), null);
                            rowHolder.checkinView.setVisibility(View.VISIBLE);
                        }
                        // Reads item.checkedIn at click time, so a successful check-in changes the
                        // click behaviour once the row is redrawn.
                        rowHolder.checkinView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a checked-in event only shows a dialog saying it is
                                // already done.
                                if (item.checkedIn.toLowerCase(Locale.getDefault())
                                        .equals("true")) {
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", instance.getResources()
                                            .getString(R.string.app_name));
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", instance
                                            .getResources()
                                            .getString(R.string.checkin_already_done));
                                    instance.showCustomDialog(1, bundle);
                                } else if (item.checkedIn.toLowerCase(Locale.getDefault())
                                        .equals("false")) {
                                    // The row's schedule is stored before the location chain
                                    // starts, since onLocationUpdated and eventCheckInFor read it
                                    // later.
                                    instance.selectedSchedule = item;
                                    instance.checkGpsForEventCheckIn();
                                }
                            }
                        });
                    } else {
                        // A non-empty venue name with an empty checkedIn, or a paid event, hides
                        // the check-in view.
                        rowHolder.checkinView.setVisibility(View.GONE);
                    }
                } else {
                    // With no venue name the venue line shows the venue label followed by the "to
                    // be determined" text, and check-in is hidden.
                    rowHolder.venueView
                            .setText(resources.getString(R.string.venue_with_colon) + " " + resources
                                    .getString(R.string.to_be_determine));
                    rowHolder.checkinView.setVisibility(View.GONE);
                }
                // Time text: the custom start label when customStart is set, otherwise start time
                // or start-end range from minutes after midnight.
                StringBuilder timeBuilder = new StringBuilder();
                // Custom-start events show startType verbatim, for example a cancelled label.
                if (item.customStart) {
                    timeBuilder.append(item.startType);
                    // A cancelled label is coloured red, faded for past events; other labels use
                    // the normal or disabled colour.
                    if (item.past) {
                        // Compared after trimming and case-insensitively against the localized
                        // cancelled string.
                        if (!TextUtils.isEmpty(timeBuilder.toString()) && timeBuilder.toString()
                                .trim()
                                .equalsIgnoreCase(resources.getString(R.string.cancelled))) {
                            rowHolder.timeView
                                    .setTextColor(resources.getColor(R.color.red_cross_color_40_per_transparent));
                        } else {
                            rowHolder.timeView.setTextColor(resources.getColor(R.color.color_disable));
                        }
                    } else {
                        if (!TextUtils.isEmpty(timeBuilder.toString()) && timeBuilder.toString()
                                .trim()
                                .equalsIgnoreCase(resources.getString(R.string.cancelled))) {
                            rowHolder.timeView.setTextColor(resources.getColor(R.color.red_cross_color));
                        } else {
                            rowHolder.timeView.setTextColor(resources.getColor(R.color.primary_text));
                        }
                    }

                } else {
                    // Non-custom times are grey for past events and normal otherwise.
                    if (item.past) {
                        rowHolder.timeView.setTextColor(resources.getColor(R.color.color_disable));
                    } else {
                        rowHolder.timeView.setTextColor(resources.getColor(R.color.primary_text));
                    }

                    // An empty start time leaves the time text empty.
                    if (!TextUtils.isEmpty(item.startTime)) {
                        // times are given in minutes of the day
                        int time = Integer.parseInt(item.startTime);
                        // Minutes after midnight are split into hours and minutes: "1110" gives 18
                        // and 30, which formatTime12Hour turns into a 12-hour time.
                        String startTime = UiUtils.formatTime12Hour(time / 60, time % 60, true);
                        // The range form is used only when an end time exists and the duration is
                        // positive.
                        if (!TextUtils.isEmpty(item.endTime) && item.duration > 0) {
                            // For example start "540" and end "600" become 9:00 and 10:00 joined
                            // with " - ".
                            int endTime = Integer.parseInt(item.endTime);
                            timeBuilder.append(startTime + " - " + UiUtils
                                    .formatTime12Hour(endTime / 60, endTime % 60, true));
                        } else {
                            timeBuilder.append(startTime);
                        }
                    }
                }
                // The builder is also passed to the long-click listener later.
                rowHolder.timeView.setText(timeBuilder);

                // Reset to visible because a recycled row may have hidden it.
                rowHolder.goingView.setVisibility(View.VISIBLE);
                // Paid events show no attendance at all, and their going label gets no new click
                // listener.
                if (item.isPaidEvent()) {
                    rowHolder.goingView.setVisibility(View.GONE);
                } else if (item.past) {
                    // 1: present, 2: absent
                    if (item.attendanceStatus == 1) {
                        rowHolder.goingView.setText(R.string.present_caps);
                        rowHolder.goingView.setTextColor(resources.getColor(R.color.primary_color));
                        rowHolder.goingView
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_tick_sel, 0);
                    } else if (item.attendanceStatus == 2) {
                        rowHolder.goingView.setText(R.string.absent_caps);
                        rowHolder.goingView.setTextColor(resources.getColor(R.color.red_cross_color));
                        rowHolder.goingView
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_cross_sel, 0);
                    } else {
                        rowHolder.goingView.setVisibility(View.GONE);
                    }

                    // For past events a non-follower tap opens the attendance screen; followers
                    // get nothing.
                    rowHolder.goingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The schedule is stored in MainApplication for the next screen, which
                            // receives no extras.
                            if (!item.follower) {
                                // In this branch item.past is true, so the past-event attendance
                                // screen is chosen.
                                Intent intent = new Intent(activity,
                                        item.past ? SetAttendanceByMemberForPastEventActivity.class
                                                : SetAttendanceByMemberForFutureEventActivity.class);

                                ((MainApplication) activity.getApplication()).setSelectedSchedule(item);
                                instance.startActivity(intent);
                            }
                        }
                    });
                } else {
                    // 1: going, 0: maybe, 2: not going
                    if (item.attendance == 1) {
                        rowHolder.goingView.setText(R.string.going);
                        rowHolder.goingView.setTextColor(resources.getColor(R.color.primary_color));
                        rowHolder.goingView
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_tick_sel, 0);
                    } else if (item.attendance == 0) {
                        rowHolder.goingView.setText(R.string.maybe);
                        rowHolder.goingView.setTextColor(resources.getColor(R.color.primary_color));
                        rowHolder.goingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_q, 0);
                    } else if (item.attendance == 2) {
                        rowHolder.goingView.setText(R.string.not_going);
                        rowHolder.goingView.setTextColor(resources.getColor(R.color.red_cross_color));
                        rowHolder.goingView
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_cross_sel, 0);
                    } else {
                        rowHolder.goingView.setText(R.string.attendance);
                        rowHolder.goingView.setTextColor(resources.getColor(R.color.primary_text));
                        rowHolder.goingView
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        R.drawable.ic_action_none_orange,
                                        0);
                    }

                    // Non-followers open the attendance screen; followers get a picker with Going,
                    // optional Maybe and Not going.
                    rowHolder.goingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same navigation as the past branch, choosing the future screen
                            // because item.past is false here.
                            if (!item.follower) {
                                Intent intent = new Intent(activity, item.past ? SetAttendanceByMemberForPastEventActivity.class : SetAttendanceByMemberForFutureEventActivity.class);
                                ((MainApplication) instance.getApplication()).setSelectedSchedule(item);
                                instance.startActivity(intent);
                            } else {
                                // The picker is built on the adapter's activity and stored in the
                                // activity's single dialog slot.
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                dialogBuilder.setTitle(
                                        resources.getString(R.string.i_am_going) + "?");

                                // Options are matched by their text later, not by index.
                                ArrayList<String> stringArrayList = new ArrayList<String>();
                                stringArrayList.add(resources.getString(R.string.going));

                                // Sign-up-only events offer no Maybe.
                                if (!item.volunteerOnly) {
                                    stringArrayList.add(resources.getString(R.string.maybe));
                                }
                                stringArrayList.add(resources.getString(R.string.not_going));

                                // For a sign-up-only event the array is Going and Not going, so
                                // index 1 means Not going; the text comparison below maps it
                                // correctly.
                                final String[] arrContent = stringArrayList
                                        .toArray(new String[stringArrayList.size()]);
                                // Choosing an option sends markAttend with 1, 0 or 2 for this
                                // row's event and team.
                                dialogBuilder.setItems(arrContent, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Picking the label already shown just dismisses the
                                        // picker without a request.
                                        if (rowHolder.goingView.getText()
                                                .toString().equalsIgnoreCase(arrContent[which])) {
                                            instance.dialog.dismiss();
                                            return;
                                        }

                                        // Matched against the localized strings,
                                        // case-insensitively.
                                        if (arrContent[which].equalsIgnoreCase(resources.getString(R.string.going))) {

                                            instance.getRequests()
                                                    .markAttend(item.scheduleId, null,
                                                            1, item.teamName);
                                        } else if (arrContent[which].equalsIgnoreCase(resources.getString(R.string.maybe))) {

                                            instance.getRequests()
                                                    .markAttend(item.scheduleId, null,
                                                            0, item.teamName);

                                        } else {
                                            instance.getRequests()
                                                    .markAttend(item.scheduleId, null,
                                                            2, item.teamName);
                                        }
                                    }
                                });
                                // Any earlier dialog is dismissed before this one replaces it in
                                // the slot.
                                if (instance.dialog != null) {
                                    instance.dialog.dismiss();
                                }
                                // Stored in instance.dialog so onPause and the same-choice branch
                                // can dismiss it.
                                instance.dialog = dialogBuilder.create();
                                // Consumes only the first press of the search key, as in
                                // showCustomDialog.
                                instance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface,
                                                         int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_SEARCH
                                                && event.getRepeatCount() == 0) {
                                            return true; // Pretend we processed it
                                        } else {
                                            return false; // Any other keys are still processed as normal
                                        }
                                    }
                                });
                                // Touching outside closes the picker without a request.
                                instance.dialog.setCanceledOnTouchOutside(true);
                                instance.dialog.show();
                            }
                        }
                    });
                }

                // Carpool is offered only for upcoming, non-follower, unpaid events; the icon is
                // filled when pooling is set.
                if (item.past || item.follower || item.isPaidEvent()) {
                    rowHolder.carpoolView.setVisibility(View.GONE);
                } else {
                    rowHolder.carpoolView.setVisibility(View.VISIBLE);
                    // pooling only changes the icon; the click path is the same.
                    if (item.pooling) {
                        rowHolder.carpoolView
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.carpool_filled, 0, 0, 0);
                    } else {
                        rowHolder.carpoolView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carpool, 0, 0, 0);
                    }

                    // The row's schedule becomes selectedSchedule before the carpool gates run.
                    rowHolder.carpoolView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            instance.selectedSchedule = item;
                            instance.launchCarpoolScreen();
                        }
                    });
                }

                // The sign-up badge shows for sign-up-only events that are not paid.
                if (item.volunteerOnly && !item.isPaidEvent()) {
                    rowHolder.signupView.setVisibility(View.VISIBLE);
                } else {
                    rowHolder.signupView.setVisibility(View.GONE);
                }

                // Past rows dim the info line; others restore the colours captured in the holder.
                if (item.past) {
                    rowHolder.infoView.setTextColor(resources.getColor(R.color.color_disable));
                } else {
                    // Restores the layout's original colour state after a recycled past row
                    // changed it.
                    rowHolder.infoView.setTextColor(rowHolder.infoColors);
                }

                // Info line joins the public, sign-up and selected-participants labels with " | ";
                // for example a public sign-up event shows the public label, " | ", then the
                // sign-up label.
                StringBuilder infoBuilder = new StringBuilder();

                if (item.publicEvent) {
                    infoBuilder.append(resources.getString(R.string.public_event));
                }

                // The separator is added only when something precedes it.
                if (item.volunteerOnly) {
                    if (!infoBuilder.toString().isEmpty()) {
                        infoBuilder.append(" | ");
                    }
                    infoBuilder.append(resources.getString(R.string.signup_event));
                }

                if (item.memberOnly) {
                    if (!infoBuilder.toString().isEmpty()) {
                        infoBuilder.append(" | ");
                    }
                    infoBuilder.append(resources.getString(R.string.selected_participants));
                }

                // An empty info line is hidden so it takes no space.
                if (!infoBuilder.toString().isEmpty()) {
                    rowHolder.infoView.setText(infoBuilder);
                    rowHolder.infoView.setVisibility(View.VISIBLE);
                } else {
                    rowHolder.infoView.setVisibility(View.GONE);
                }

                // The volunteer icon is hidden for followers, paid events and events with nothing
                // to sign up: zero volunteered, no items to sign up and a count of 0.
                if (item.follower || item.isPaidEvent() || (item.signupItemsVolunteered == 0 && !item.hasItemsToSignup
                        && item.signupItemsCount == 0)) {
                    rowHolder.volunteerView.setVisibility(View.GONE);
                } else {
                    // Normal icon when the user volunteered something, sign-up is open or the
                    // count is not positive; otherwise (none volunteered, sign-up closed, count
                    // above 0) the red icon below. For example volunteered 0, closed true and
                    // count 3 gives the red icon.
                    if (item.signupItemsVolunteered != 0 || !item.signupClosed || item.signupItemsCount <= 0) {
                        rowHolder.volunteerView.setVisibility(View.VISIBLE);
                        // With nothing volunteered yet the faded icon is used.
                        if (item.signupItemsVolunteered == 0) {
                            rowHolder.volunteerView
                                    .setImageResource(R.drawable.ic_action_volunteers_fade);
                        } else {
                            rowHolder.volunteerView.setImageResource(R.drawable.ic_action_volunteers);
                        }

                        // Past events dim the icon to 40 percent.
                        if (item.past) {
                            // Newer platforms take a float alpha; older ones take an int from 0 to
                            // 255, where 102 / 255 = 0.4 matches the float.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                rowHolder.volunteerView.setAlpha(0.4f);
                            } else {
                                // 255 is full opacity on the int scale.
                                rowHolder.volunteerView.setAlpha(102);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                rowHolder.volunteerView.setAlpha(1.0f);
                            } else {
                                rowHolder.volunteerView.setAlpha(255);
                            }
                        }

                        // Licence check, then the attendance-lock gate, then the sign-up items
                        // screen with the same extras as dialog 86.
                        rowHolder.volunteerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The sign-up items feature is checked first; an unavailable
                                // feature ends the tap.
                                if (!LicenceManager.checkFeatureAvailable(instance, "teamEventSignupItems", item.teamId)) {
                                    return;
                                }

                                // Blocked when attendance is locked, privilege bit 8192 is missing
                                // and the user is not going.
                                if (item.attendanceLocked && !Person.hasPrivilege(item.privilege, 8192) && item.attendance != 1) {
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", activity.getResources()
                                            .getString(R.string.app_name));
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", activity.getResources()
                                            .getString(R.string.event_locked_feature_blocked_msg));
                                    instance.showCustomDialog(1, bundle);
                                    return;
                                }

                                // Focus is set so the reload on return scrolls to this event.
                                instance.focusedScheduleId = item.scheduleId;
                                ((MainApplication) activity.getApplication()).setItemCount(item.privilege);
                                Intent intent = new Intent(activity, RegisterSignupItemsActivity.class);
                                // The popup before sign-up is requested whenever the user is not
                                // going.
                                intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP",
                                        item.attendance != 1);
                                intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE",
                                        item.privilege);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", item.scheduleId);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                        item.teamId);
                                intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", item.signupItemsCount);
                                // An empty list replaces null invitees so the extra is always a
                                // list.
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS",
                                        item.invitees != null ? item.invitees : new ArrayList<String>());
                                // Times go along only when the event has no custom start.
                                if (!item.customStart) {
                                    intent.putExtra("RegisterSignupItemsActivity#START_TIME", item.startTime);
                                    intent.putExtra("RegisterSignupItemsActivity#END_TIME", item.endTime);
                                }
                                instance.startActivity(intent);
                            }
                        });
                    } else {
                        // Red icon for a closed sign-up with items and nothing volunteered;
                        // tapping still opens the same screen.
                        rowHolder.volunteerView.setVisibility(View.VISIBLE);
                        // Only the image differs from the branch above; dimming and the click are
                        // the same.
                        rowHolder.volunteerView.setImageResource(R.drawable.ic_action_volunteers_red);
                        if (item.past) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                rowHolder.volunteerView.setAlpha(0.4f);
                            } else {
                                rowHolder.volunteerView.setAlpha(102);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                rowHolder.volunteerView.setAlpha(1.0f);
                            } else {
                                rowHolder.volunteerView.setAlpha(255);
                            }
                        }

                        // Same listener as in the normal-icon branch.
                        rowHolder.volunteerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!LicenceManager.checkFeatureAvailable(instance, "teamEventSignupItems", item.teamId)) {
                                    return;
                                }

                                if (item.attendanceLocked && !Person.hasPrivilege(item.privilege, 8192) && item.attendance != 1) {
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", activity.getResources()
                                            .getString(R.string.app_name));
                                    bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", activity.getResources()
                                            .getString(R.string.event_locked_feature_blocked_msg));
                                    instance.showCustomDialog(1, bundle);
                                    return;
                                }

                                instance.focusedScheduleId = item.scheduleId;
                                ((MainApplication) activity.getApplication()).setItemCount(item.privilege);
                                Intent intent = new Intent(activity, RegisterSignupItemsActivity.class);
                                intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP",
                                        item.attendance != 1);
                                intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE",
                                        item.privilege);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", item.scheduleId);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                        item.teamId);
                                intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", item.signupItemsCount);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS",
                                        item.invitees != null ? item.invitees : new ArrayList<String>());
                                if (!item.customStart) {
                                    intent.putExtra("RegisterSignupItemsActivity#START_TIME", item.startTime);
                                    intent.putExtra("RegisterSignupItemsActivity#END_TIME", item.endTime);
                                }
                                instance.startActivity(intent);
                            }
                        });
                    }
                }

                // Refreshments are hidden for followers and paid events and dimmed for past
                // events.
                if (item.follower || item.isPaidEvent()) {
                    rowHolder.refreshmentView.setVisibility(View.GONE);
                } else {
                    rowHolder.refreshmentView.setVisibility(View.VISIBLE);
                    // Past rows use 40 percent opacity, as for the volunteer icon.
                    if (item.past) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            rowHolder.refreshmentView.setAlpha(0.4f);
                        } else {
                            rowHolder.refreshmentView.setAlpha(102);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            rowHolder.refreshmentView.setAlpha(1.0f);
                        } else {
                            rowHolder.refreshmentView.setAlpha(255);
                        }
                    }
                    // refreshmentVolunteer is a Boolean; null counts as not volunteering.
                    if (item.refreshmentVolunteer != null && item.refreshmentVolunteer) {
                        rowHolder.refreshmentView.setImageResource(R.drawable.ic_bringing_item_selected);
                    } else {
                        rowHolder.refreshmentView.setImageResource(R.drawable.ic_bringing_item);
                    }
                    // Clicks go through onBringingClicked, which applies the lock and sign-up
                    // gates first.
                    rowHolder.refreshmentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBringingClicked(item);
                        }
                    });
                }

                // Scores
                rowHolder.scoresView.setOnClickListener(null);

                // Java's precedence makes this (!past && !current) || !addScore: scores are hidden
                // unless the event is past or current and addScore is set. For example current
                // true with addScore false stays hidden.
                if (!item.past && !item.current || !item.addScore) {
                    rowHolder.scoresView.setVisibility(View.GONE);
                } else {
                    rowHolder.scoresView.setVisibility(View.VISIBLE);
                    // Only a privilege mask containing bit 2097152 makes the score line clickable;
                    // the listener was cleared earlier for the other rows.
                    if (Person.hasPrivilege(item.privilege, 2097152)) {
                        rowHolder.scoresView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Focus is set so the reload on return scrolls to this event.
                                instance.focusedScheduleId = item.scheduleId;
                                Intent intent = new Intent(activity, EditMatchScoresActivity.class);
                                // Existing score details are passed only when a score exists;
                                // team, date, opponent, id, type and privilege are always passed.
                                if (item.score != null) {
                                    intent.putExtra("EditMatchScoresActivity#MATCH_NOTES", item.score.notes);
                                    intent.putExtra("EditMatchScoresActivity#POINTS_LOST", item.score.pointsLost);
                                    intent.putExtra("EditMatchScoresActivity#POINTS_SCORED", item.score.pointsScored);
                                    intent.putExtra("EditMatchScoresActivity#GAME_RESULT", item.score.gameResult);
                                    intent.putExtra("EditMatchScoresActivity#SCORE_ID", item.score.scoreId);
                                    // Only the first attachment URL is passed.
                                    if (item.score.attachments != null && !item.score.attachments.isEmpty()) {
                                        intent.putExtra("EditMatchScoresActivity#ATTACHED_IMAGE_URL", item.score.attachments.get(0));
                                    }
                                    intent.putExtra("EditMatchScoresActivity#OVERTIME", item.score.overtime);
                                }
                                intent.putExtra("EditMatchScoresActivity#HOME_TEAM_NAME", item.teamName);
                                intent.putExtra("EditMatchScoresActivity#MATCH_DATE", item.date);
                                intent.putExtra("EditMatchScoresActivity#OPPONENT_TEAM_NAME", item.opponentTeamName);
                                intent.putExtra("EditMatchScoresActivity#SCHEDULE_ID", item.scheduleId);
                                intent.putExtra("EditMatchScoresActivity#TEAM_ID", item.teamId);
                                intent.putExtra("EditMatchScoresActivity#SCHEDULE_TYPE", item.type);
                                intent.putExtra("EditMatchScoresActivity#PRIVILEGE", item.privilege);
                                instance.startActivity(intent);
                            }
                        });
                    }

                    // Assigned on every branch below before it is shown.
                    String statusText;

                    // Scores of -1 on either side mean no numbers, so the "with attachment"
                    // wording is used. Otherwise the pattern gets scored and lost as strings; for
                    // example a win 3 to 1 formats match_win_status with "3" and "1".
                    if (item.score != null) {
                        // 0: awaiting, 1: won, 3: draw, otherwise lost
                        if (item.score.gameResult == 0) {
                            // Awaiting results use the normal text colour.
                            rowHolder.scoresView
                                    .setTextColor(resources.getColor(R.color.primary_text));
                            // Both sides must be set for the numeric form.
                            if (item.score.pointsScored != -1
                                    && item.score.pointsLost != -1) {
                                // Numbers are passed as strings to match the resource's
                                // placeholders.
                                statusText = String
                                        .format(resources
                                                .getString(R.string.match_await_status),
                                                "" + item.score.pointsScored,
                                                "" + item.score.pointsLost);
                            } else {
                                statusText = resources
                                        .getString(R.string.match_await_status_with_attachment);
                            }
                        } else if (item.score.gameResult == 1) {
                            rowHolder.scoresView
                                    .setTextColor(resources.getColor(R.color.primary_color));
                            if (item.score.pointsScored != -1
                                    && item.score.pointsLost != -1) {
                                statusText = String
                                        .format(resources.getString(R.string.match_win_status),
                                                "" + item.score.pointsScored,
                                                "" + item.score.pointsLost);
                            } else {
                                statusText = resources
                                        .getString(R.string.match_win_status_with_attachment);
                            }
                        } else if (item.score.gameResult == 3) {
                            rowHolder.scoresView
                                    .setTextColor(resources.getColor(R.color.primary_text));
                            if (item.score.pointsScored != -1
                                    && item.score.pointsLost != -1) {
                                statusText = String
                                        .format(resources.getString(R.string.match_draw_status),
                                                "" + item.score.pointsScored,
                                                "" + item.score.pointsLost);
                            } else {
                                statusText = resources
                                        .getString(R.string.match_draw_status_with_attachment);
                            }
                        } else {
                            rowHolder.scoresView
                                    .setTextColor(resources.getColor(R.color.red_cross_color));
                            if (item.score.pointsScored != -1
                                    && item.score.pointsLost != -1) {
                                statusText = String
                                        .format(resources
                                                .getString(R.string.match_lose_status),
                                                "" + item.score.pointsScored,
                                                "" + item.score.pointsLost);
                            } else {
                                statusText = resources
                                        .getString(R.string.match_lose_status_with_attachment);
                            }
                        }

                        // Overtime appends two spaces and 'OT' in quotes to whichever text was
                        // chosen.
                        if (item.score.overtime) {
                            statusText = statusText + "  'OT'";
                        }

                        // A non-empty attachment list adds the attachment icon on the right.
                        if (item.score.attachments != null
                                && !item.score.attachments.isEmpty()) {
                            rowHolder.scoresView
                                    .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            R.drawable.ic_attachment_horizontal,
                                            0);
                            // The icon padding is 32 pixels, not dp.
                            rowHolder.scoresView.setCompoundDrawablePadding(32);
                        } else {
                            rowHolder.scoresView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        // Without a score the line reads score_awaiting with the normal colour and
                        // no icon.
                        rowHolder.scoresView
                                .setTextColor(resources.getColor(R.color.primary_text));
                        rowHolder.scoresView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        statusText = resources.getString(R.string.score_awaiting);
                    }
                    rowHolder.scoresView.setText(statusText);
                }

                // The tag stores the current favourite state as a Boolean, which the click reads
                // back.
                if (item.favourite) {
                    rowHolder.favoriteView
                            .setImageResource(R.drawable.ic_action_fav_red);
                    // Boolean.TRUE and FALSE are stored, so the cast in the listener never sees
                    // another type.
                    rowHolder.favoriteView.setTag(Boolean.TRUE);
                } else {
                    rowHolder.favoriteView.setImageResource(R.drawable.ic_action_fav_red_disable);
                    rowHolder.favoriteView.setTag(Boolean.FALSE);
                }

                // dim the fav view also
                if (item.past) {
                    // Past rows dim the favourite icon to 40 percent, the same scale as the other
                    // icons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rowHolder.favoriteView.setAlpha(0.4f);
                    } else {
                        rowHolder.favoriteView.setAlpha(102);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rowHolder.favoriteView.setAlpha(1.0f);
                    } else {
                        rowHolder.favoriteView.setAlpha(255);
                    }
                }
                // Toggles the favourite: checks the network, refuses to favourite a past event,
                // flips the flag, removes the row at once, sends markFavorite and, when exactly
                // one row remains, rebuilds the adapter with a copy of it.
                rowHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network the tap does nothing and shows no message.
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            return;
                        }

                        // The tag holds the state at bind time, which matches item.favourite until
                        // this click changes it.
                        Boolean isFavFrag = (Boolean) v.getTag();

                        // A past event that is not a favourite cannot be added; removing a past
                        // favourite is allowed.
                        if (item.past && !isFavFrag) {
                            return;
                        }

                        // Updated on the shared schedule object before the request is sent.
                        item.favourite = !isFavFrag;

                        // The row is removed in either direction, by the index captured at bind
                        // time.
                        removeItem(position);
                        // Sets the MainApplication.flagT static before the request.
                        MainApplication.flagT = true;
                        // Fire-and-forget; a server failure does not bring the row back.
                        instance.getRequests()
                                .markFavorite(item.scheduleId, position, !isFavFrag);

                        // change the adapter
                        if (items != null && items.size() == 1) {
                            // With one row left, a copy of it goes into a new single-item list and
                            // a new adapter.
                            ListItem remainingItem = instance.new ListItem(items.get(0).position,
                                    items.get(0).schedule,
                                    items.get(0).section);

                            ArrayList<ListItem> listitems = new ArrayList<ListItem>();
                            listitems.add(remainingItem);

                            // The new adapter replaces the field, so later ListHandler updates
                            // refill this one.
                            instance.adapter = new ScheduleListAdapter(instance, listitems);
                            instance.listView.setAdapter(instance.adapter);
                        }
                    }
                });
                // Live events show the pulsing label and open the live detail screen on tap; other
                // rows clear the animation and listener.
                if (item.live) {
                    rowHolder.liveLayout.setVisibility(View.VISIBLE);
                    // Uses the adapter's shared fade animation.
                    rowHolder.liveText.setAnimation(fadeAnimation);
                    rowHolder.liveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The live screen gets id, type, follower flag, privilege,
                            // live-updates flag and a display name.
                            Intent intent = new Intent(instance, LiveEventDetailActivity.class);
                            intent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", item.scheduleId);
                            intent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", item.type);
                            intent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", item.follower);
                            intent.putExtra("LiveEventDetailActivity#PRIVILAGE", item.privilege);
                            intent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", item.liveUpdates);

                            // Display name: schedule name, then " (type)" when a type exists; for
                            // example "Final" with type "Tournament" gives "Final (Tournament)".
                            StringBuilder nameBuilder = new StringBuilder();
                            if (!TextUtils.isEmpty(item.scheduleName)) {
                                nameBuilder.append(item.scheduleName);
                            }

                            if (!TextUtils.isEmpty(item.type)) {
                                nameBuilder.append(" (" + item.type + ")");
                            }
                            intent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", nameBuilder.toString());
                            instance.startActivity(intent);
                        }
                    });

                } else {
                    // The animation and click are cleared so a recycled row does not keep pulsing.
                    rowHolder.liveLayout.setVisibility(View.GONE);
                    rowHolder.liveText.setAnimation(null);
                    rowHolder.liveLayout.setOnClickListener(null);
                }

                // Past rows grey the team and carpool text, dim the overflow and thumbnail to 40
                // percent, and use 40-percent-transparent type colours.
                if (item.past) {
                    rowHolder.teamNameView
                            .setTextColor(resources.getColor(R.color.color_disable));
                    rowHolder.carpoolView
                            .setTextColor(resources.getColor(R.color.color_disable));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rowHolder.overflowView.setAlpha(0.4f);
                        rowHolder.thumbnailView.setAlpha(0.4f);
                    } else {
                        rowHolder.overflowView.setAlpha(102);
                        rowHolder.thumbnailView.setAlpha(102);
                    }

                    // Meeting, away, home and tournament types are bold with their own colours;
                    // any other type is regular weight.
                    if (item.type.equalsIgnoreCase(resources.getString(R.string.meeting))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.green_40_per_transparent));
                    } else if (item.type
                            .equalsIgnoreCase(resources.getString(R.string.away_game))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.red_cross_color_40_per_transparent));
                    } else if (item.type
                            .equalsIgnoreCase(resources.getString(R.string.home_game))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.primary_color_40_per_transparent));
                    } else if (item.type
                            .equalsIgnoreCase(resources.getString(R.string.tournament))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.primary_text_40_per_transparent));
                    } else {
                        // Unmatched types fall back to the normal typeface and the disabled
                        // colour.
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT);
                        rowHolder.sportTypeView.setTextColor(resources.getColor(R.color.color_disable));
                    }
                } else {
                    // Upcoming rows use full colours and opacity for the same views.
                    rowHolder.teamNameView
                            .setTextColor(resources.getColor(R.color.secondary_text));
                    rowHolder.carpoolView
                            .setTextColor(resources.getColor(R.color.secondary_text));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rowHolder.overflowView.setAlpha(1.0f);
                        rowHolder.thumbnailView.setAlpha(1.0f);
                    } else {
                        rowHolder.overflowView.setAlpha(255);
                        rowHolder.thumbnailView.setAlpha(255);
                    }

                    if (item.type.equalsIgnoreCase(resources.getString(R.string.meeting))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.green));
                    } else if (item.type
                            .equalsIgnoreCase(resources.getString(R.string.away_game))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.red_cross_color));
                    } else if (item.type
                            .equalsIgnoreCase(resources.getString(R.string.home_game))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.primary_color));
                    } else if (item.type
                            .equalsIgnoreCase(resources.getString(R.string.tournament))) {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.primary_text));
                    } else {
                        rowHolder.sportTypeView.setTypeface(Typeface.DEFAULT);
                        rowHolder.sportTypeView
                                .setTextColor(resources.getColor(R.color.primary_text));
                    }
                }

                // Runs after the going label's listener is set, since the children strip forwards
                // clicks to it.
                bindChildAttendance(rowHolder, item);

                // The overflow icon triggers the row's long click, so both open the same
                // ScheduleLongClickListener.
                rowHolder.overflowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rowHolder.rowLayout.performLongClick();
                    }
                });

                // The progress bar is hidden when the thumbnail load completes, fails or is
                // cancelled.
                final ProgressBar progressBar = rowHolder.progressBar;
                // A fresh ImageViewAware per bind wraps the recycled thumbnail view.
                final ImageViewAware aware = new ImageViewAware(rowHolder.thumbnailView, false);
                // Team thumbnails use the activity's group-icon options, not the adapter's person
                // options.
                instance.getImageLoader().displayImage(item.thumbnail, aware,
                        instance.getDisplayOptions(),
                        new ImageFailListener(instance, aware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Guards against a view that has lost its context before hiding
                                // the bar.
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // Failure and cancellation call ImageFailListener's own handling
                                // before hiding the bar.
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

                // Tapping a row logs a view event, stores focus and privilege, then opens the paid
                // event screen or the regular event screen.
                rowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Analytics gets the team id and type, with no event id.
                        AnalyticsEvents.logScheduleEvent(activity, "event_view", item.teamId, null, item.type);
                        // Set before navigation so the reload on return scrolls here.
                        instance.focusedScheduleId = item.scheduleId;
                        ((MainApplication) instance.getApplication()).setItemCount(item.privilege);
                        // Paid events open a screen fed by extras; regular events pass the
                        // schedule through MainApplication.
                        if (item.isPaidEvent()) {
                            // Reads the currency symbol from paymentInfo without a null check.
                            Intent intent = new Intent(activity, PaidEventDetailActivity.class);
                            intent.putExtra("PaidEventDetailActivity#EVENT_ID", item.scheduleId);
                            intent.putExtra("PaidEventDetailActivity#EVENT_CREATE_DATE", item.date);
                            intent.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", item.paymentInfo.currencySymbol);
                            intent.putExtra("PaidEventDetailActivity#TEAM_NAME", item.teamName);
                            intent.putExtra("PaidEventDetailActivity#PRIVILEGE", item.privilege);
                            intent.putExtra("PaidEventDetailActivity#IS_ADMIN", item.admin);
                            intent.putExtra("PaidEventDetailActivity#IS_MANAGER", item.manager);
                            instance.startActivity(intent);

                        } else {
                            // Only the id is sent as an extra; the full schedule is stored with
                            // setSelectedSchedule.
                            Intent intent = new Intent(activity, ViewScheduleActivity.class);
                            intent.putExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", item.scheduleId);
                            ((MainApplication) activity.getApplication()).setSelectedSchedule(item);
                            instance.startActivity(intent);
                        }
                    }
                });

                // The three builders are the title, team and time text bound above, handed over
                // for the long-click handling.
                rowHolder.rowLayout.setOnLongClickListener(new ScheduleLongClickListener(this, item, resources, rowHolder,
                        teamBuilder, builder, timeBuilder));
            }

            // Paid events drop the overflow icon and show the paid label instead.
            rowHolder.overflowView.setVisibility(item.isPaidEvent() ? View.GONE : View.VISIBLE);
            rowHolder.paidEventView.setVisibility(item.isPaidEvent() ? View.VISIBLE : View.GONE);

            // Paid events show tickets sold and checked-in counts, the My tickets link when the
            // user has paid, and an admin or manager label.
            if (item.isPaidEvent()) {
                rowHolder.ticketsSoldView.setVisibility(View.VISIBLE);
                rowHolder.checkedInView.setVisibility(View.VISIBLE);
                // My tickets appears only when item.paid is true.
                rowHolder.myTicketsView.setVisibility(item.paid ? View.VISIBLE : View.GONE);

                rowHolder.ticketsSoldView.setText(resources.getString(R.string.ticket_sold) + ": " + item.paymentInfo.ticketsSold);
                rowHolder.checkedInView.setText(resources.getString(R.string.checked_in) + ": " + item.paymentInfo.membersCheckedIn);

                // Opens ticket details for the user's email on this event, passing the payment
                // gateway when known.
                rowHolder.myTicketsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainApplication) instance.getApplication()).setItemCount(item.privilege);
                        // Role code: admin gives 1; manager, or a privilege mask with bit 8192,
                        // 67108864 or 16777216, gives 2; anything else 0. For example a non-admin
                        // with bit 16777216 gets 2. The code is also stored in
                        // MainApplication.pageNumber.
                        Intent intent = new Intent(instance, TicketDetailActivity.class);
                        intent.putExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL",
                                PreferenceStore.getUserEmailId());
                        intent.putExtra("TicketDetailActivity#EVENT_ID", item.scheduleId);
                        if (item.paymentInfo != null && item.paymentInfo.payeeInfo != null) {
                            intent.putExtra("TicketDetailActivity#PAYMENT_GATEWAY",
                                    item.paymentInfo.payeeInfo.paymentGateway);
                        }
                        // 1: admin, 2: manager, 0: member
                        int userRole = item.admin
                                ? 1
                                : item.manager || Person.hasPrivilege(item.privilege, 8192)
                                || Person.hasPrivilege(item.privilege, 67108864)
                                || Person.hasPrivilege(item.privilege, 16777216)
                                ? 2
                                : 0;
                        ((MainApplication) instance.getApplication()).pageNumber = userRole;
                        // View-only mode is on unless Schedule.isManager or Schedule.isAdmin
                        // accepts the role code.
                        intent.putExtra("TicketDetailActivity#TICKET_DETAIL_VIEW_ONLY_MODE",
                                !Schedule.isManager(userRole) && !Schedule.isAdmin(userRole));
                        instance.startActivity(intent);
                    }
                });

                // Admin wins over manager when both are set.
                if (item.admin) {
                    rowHolder.managerLabel.setText(R.string.admin);
                } else if (item.manager) {
                    rowHolder.managerLabel.setText(R.string.manager);
                }
                // Hidden when the user is neither admin nor manager.
                rowHolder.managerLabel.setVisibility(item.admin || item.manager ? View.VISIBLE : View.GONE);
            } else {
                // Regular events hide all paid-event views, which a recycled paid row may have
                // shown.
                rowHolder.ticketsSoldView.setVisibility(View.GONE);
                rowHolder.checkedInView.setVisibility(View.GONE);
                rowHolder.myTicketsView.setVisibility(View.GONE);
                rowHolder.managerLabel.setVisibility(View.GONE);
            }

            // The separator shows when at least one action icon in the row is visible; otherwise
            // it is hidden.
            if (rowHolder.favoriteView.getVisibility() == View.VISIBLE
                    || rowHolder.goingView.getVisibility() == View.VISIBLE
                    || rowHolder.myTicketsView.getVisibility() == View.VISIBLE
                    || rowHolder.carpoolView.getVisibility() == View.VISIBLE
                    || rowHolder.refreshmentView.getVisibility() == View.VISIBLE
                    || rowHolder.volunteerView.getVisibility() == View.VISIBLE) {
                rowHolder.separatorView.setVisibility(View.VISIBLE);
            } else {
                rowHolder.separatorView.setVisibility(View.GONE);
            }

            return row;
        }

        final void onBringingClicked(final Schedule item) {
            // Applies the same two gates as launchCarpoolScreen, then opens the refreshments
            // screen with member id, event id, team id, privilege and attendance.
            Logger.logLine("FavoriteScheduleListActivity", "onImBringingIconClicked()");

            // Check privileges
            if (item.attendanceLocked && !Person.hasPrivilege(item.privilege, 8192) && item.attendance != 1) {
                // Locked attendance without privilege bit 8192 and not going shows the locked
                // message and stops.
                Bundle bundle = new Bundle(2);
                bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.app_name));
                bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.event_locked_feature_blocked_msg));
                instance.showCustomDialog(1, bundle);
                return;
            }

            // Sign-up-only events without that privilege, for a user not going, get dialog 86
            // offering sign-up.
            if (item.volunteerOnly && !Person.hasPrivilege(item.privilege, 8192) && item.attendance != 1) {
                Bundle bundle = new Bundle(2);
                bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.app_name));
                bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.need_signup_message));
                // Must be set before showing dialog 86, whose Sign up button reads
                // instance.selectedSchedule.
                instance.selectedSchedule = item;
                instance.showCustomDialog(86, bundle);
                return;
            }

            // Reached only after both gates pass.
            Intent intent = new Intent(instance, RefreshmentsActivity.class);
            intent.putExtra("RefreshmentsActivity#STRING_EXTRA_MEMBER_ID", item.memberId);
            intent.putExtra("RefreshmentsActivity#STRING_EXTRA_SCHEDULE_ID", item.scheduleId);
            intent.putExtra("RefreshmentsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", item.teamId);
            intent.putExtra("RefreshmentsActivity#PRIVILEGE", item.privilege);
            // The attendance code is passed as is, under a key that names it a byte extra.
            intent.putExtra("RefreshmentsActivity#BYTE_EXTRA_ATTENDANCE", item.attendance);
            instance.startActivity(intent);

        }
    }
}
