/*
 * Lists one month's events for a single chosen day under a collapsible Caldroid calendar, and lets
 * each row open attendance, check-in, carpool, sign-up, refreshment, score, live-coverage and
 * ticket flows. When the calendar reports a month, its listener stores that month and calls
 * ScheduleActions.loadSchedules; the response builds or updates ScheduleListAdapter, whose
 * initScheduleList rebuilds the marked dates, picks a day and redraws the calendar. Much state is
 * shared through the static activeInstance, including selectedDate, scheduleDates,
 * selectedSchedule, the single dialog slot and the requestInProgress guard. ScheduleActions does
 * UI work only while its activity is set, which onCreate and onResume do and onPause undoes.
 * Check-in runs permission, location settings, a LocationHandler observer and then eventCheckIn,
 * in that order.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.ChildrenAttendance;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.model.UserLocationResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.ScheduleCalendarFragment;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hirondelle.date4j.DateTime;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The progress indicator, permission and location-settings helpers, message helpers and
 * networkCalls list used throughout are inherited from BaseActivity. activeInstance is reassigned
 * in onCreate and onActivityResult, and the static adapter and the network callbacks reach the
 * activity through it rather than through a captured reference, so they act on whichever instance
 * last ran those methods.
 */
public class ScheduleSortByDateActivity extends BaseActivity {
    /**
     * A static reference to last active instance of {@link ScheduleSortByDateActivity}
     */
    static ScheduleSortByDateActivity activeInstance;

    /**
     * Holds the last options built by createDisplayOptions; that method overwrites it on every
     * call instead of reusing it.
     */
    private DisplayImageOptions imageOptions;
    private CustomRecyclerView scheduleList;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private ScheduleActions scheduleActions;
    /**
     * Dates in "yyyy-MM-dd" form that have at least one event in the loaded month. The adapter's
     * initScheduleList replaces this list on every load, and resetCalendar hands it to the
     * calendar fragment to mark those days.
     */
    private ArrayList<String> scheduleDates;
    private ImageView calendarToggle;
    private RelativeLayout calendarContainer;
    private TextView noEventsText;
    private TextView dateText;
    /**
     * Set when the Play Services error dialog (request code 9000) comes back with RESULT_OK, so
     * that the very next onResume skips its reload; onResume clears it again.
     */
    private boolean playServicesResolving = false;
    private ScheduleListAdapter scheduleAdapter;
    private ImageLoader imageLoader;
    private ScheduleCalendarFragment calendarFragment;
    /**
     * Runs on the thread that created it in onCreate, which is the UI thread. Message 0 stops the
     * swipe spinner, and the location observer posts its Runnables here so UI work leaves the
     * observer's thread.
     */
    private ActivityHandler activityHandler;
    /**
     * One-shot flag read by the calendar's onChangeMonth: when true, that month change keeps the
     * date just chosen by the today menu item instead of picking today or the first of the month.
     * onChangeMonth clears it after each run.
     */
    private boolean keepSelectedDate;
    /**
     * The day whose events are listed, as "yyyy-MM-dd". It is written by the calendar listener,
     * the today menu item and state restore, and read by the adapter when it picks which day to
     * show after a load.
     */
    private String selectedDate;
    private LocationHandler locationUpdater;
    /**
     * True while a check-in is waiting for a first location fix. The observer uses it to allow
     * exactly one retry after a failure; a second failure, with the flag already cleared, shows
     * the not-found dialog instead.
     */
    private boolean awaitingLocation;
    private LocationUpdateObserver locationObserver;
    /**
     * The row the user last acted on. It must be set before check-in, carpool or the sign-up
     * dialog (id 86), because those flows read it later from callbacks and dialog buttons rather
     * than taking the schedule as an argument.
     */
    Schedule selectedSchedule;
    /**
     * The single tracked dialog. showCustomDialog and the follower attendance picker both dismiss
     * whatever is here before storing their own, so at most one of these dialogs is tracked at a
     * time, and onPause dismisses it.
     */
    AlertDialog dialog;
    /**
     * Guards cancel, user-location, check-in, detail and attendance requests so that only one of
     * them runs at a time. Each guarded method sets it before its own early-return checks and must
     * clear it on every exit path, including in both network callbacks.
     */
    private boolean requestInProgress = false;
    /**
     * Month and year labels as reported by the calendar. loadSchedules sends them as the filter's
     * dateRange and refuses to run while either is empty.
     */
    private String calendarMonthText;
    private String calendarYearText;
    /**
     * Numeric month (1 to 12) and year of the month the calendar last reported.
     * refreshScheduleList reloads this month, and loadSchedules drops any response whose month and
     * year no longer match these fields.
     */
    private int calendarMonth;
    private int calendarYear;


    //***********************************************************************************************
    // Bind Views
    //***********************************************************************************************
    private void bindViews() {

        // Must run after setContentView, because every findViewById below would return null
        // otherwise, and before initCalendar and any load, because later code dereferences these
        // views directly.
        Logger.logLine("ScheduleSortByDateActivity", "bindViews()");

        scheduleList = (CustomRecyclerView) findViewById(R.id.recycler_view_schedule_list);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        calendarToggle = (ImageView) findViewById(R.id.ImageView_select_date);
        calendarContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_calendar);
        noEventsText = (TextView) findViewById(R.id.TextView_no_events);
        dateText = (TextView) findViewById(R.id.TextView_date);

        // Kept as a local and captured by the canScrollUp listener below, so that listener reads
        // positions from the same manager the list uses.
        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        scheduleList.setLayoutManager(layoutManager);

        // Collapses an open calendar once a scroll settles, swapping the toggle back to the down
        // arrow and pulsing it the same way toggleCalendar does when closing.
        scheduleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (calendarContainer.getVisibility() == View.VISIBLE) {
                        calendarContainer.setVisibility(View.GONE);
                        // activeInstance serves as the Context here; it is the current activity
                        // because onCreate assigns it before bindViews runs.
                        calendarToggle.startAnimation(AnimationUtils.loadAnimation(activeInstance,
                                (R.anim.pulse)));
                        calendarToggle.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_action_arrow_down));
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        //Configure the swipe refresher
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("ScheduleSortByDateActivity", "onRefresh()");
                refreshScheduleList();
            }
        });

        // The refresh layout treats true as "the list can still scroll up" and starts a
        // pull-to-refresh only on false. With an empty list,
        // findFirstCompletelyVisibleItemPosition returns -1, which is not greater than 0, so
        // refresh is allowed. With items, any value other than 0 blocks refresh, including -1 when
        // the first row is taller than the screen, and so does a first child whose top sits below
        // the list's top edge.
        swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.
                OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int count = 0;
                // The adapter stays null until the first successful load, so the count is 0 before
                // then and the empty-list rule applies.
                if(scheduleAdapter != null){
                    count = scheduleAdapter.getItemCount();
                }
                if (count == 0) {
                    return layoutManager.findFirstCompletelyVisibleItemPosition() > 0 || (layoutManager.getChildAt(0) != null
                            && layoutManager.getChildAt(0).getTop() > 0);
                } else {
                    return layoutManager.findFirstCompletelyVisibleItemPosition() != 0 || (layoutManager.getChildAt(0) != null
                            && layoutManager.getChildAt(0).getTop() > 0);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accent_color);
        // The current visibility is passed as "is open", so a visible calendar is closed and a
        // hidden one opened.
        calendarToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCalendar(calendarContainer.getVisibility() == View.VISIBLE);
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the date label behaves exactly like tapping the toggle, including its
                // open or close decision and the pulse.
                calendarToggle.performClick();
            }
        });
    }

    /**
     * Entry point of the check-in flow; the row's click handler sets selectedSchedule first. On a
     * device without GPS only a toast is shown. Otherwise awaitingLocation is raised so that one
     * failed fix is retried before the user sees an error.
     */
    private void checkGpsForCheckIn() {
        Logger.logMessage("ScheduleSortByDateActivity", "checkGpsForEventCheckIn()");
        // The request is dropped if the activity is gone or finishing, since the permission and
        // settings prompts below need a live activity.
        if (activeInstance == null || activeInstance.isFinishing()) {
            return;
        }

        if (!UiUtils.hasGps(activeInstance)) {
            ToastUtils.showToast(R.string.gps_feature_not_supported, activeInstance, false);
        } else {
            awaitingLocation = true;
            requestLocationUpdate();
        }
    }

    /**
     * Dismisses previous dialogs if any
     */
    private void dismissDialog() {
        // Dismisses but keeps the reference. showCustomDialog and the attendance picker overwrite
        // the field when they create the next dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * @return image loading instance
     */
    private ImageLoader getImageLoader() {
        // Lazily fetches the library's shared ImageLoader; the adapter calls this through
        // activeInstance for team thumbnails.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Creates display options for team thumbnails
     */
    private DisplayImageOptions createDisplayOptions() {
        // Called once per row bind from onBindViewHolder, and every call builds a fresh options
        // object. Loading, empty-URI and failure states all show the group icon, bitmaps are
        // cached in memory and on disk, and CircleBitmapDisplayer draws each thumbnail as a circle
        // with a stroke of the given colour and width.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_group);
        builder.showImageForEmptyUri(R.drawable.ic_action_group);
        builder.showImageOnFail(R.drawable.ic_action_group);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer(new CircleBitmapDisplayer(
                0xFFCCCCCC, 1.0F));
        imageOptions = builder.build();
        return imageOptions;
    }

    /**
     * Creates instance of {@link ScheduleActions}
     */
    final ScheduleActions getScheduleActions() {
        // A lazily created instance has no activity until setActivity is called, so its request
        // methods return early until then. onCreate creates and attaches one directly, so this
        // lazy path matters only if something calls it before onCreate.
        if (scheduleActions == null)
            scheduleActions = new ScheduleActions();
        return scheduleActions;
    }

    /**
     * Inits action bar with various configurations
     */
    private void initActionBar() {
        Logger.logMessage("ScheduleSortByDateActivity", "initActionbarItems()");
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Initializes the calendar view
     */
    private void initCalendar() {
        Logger.logMessage("ScheduleSortByDateActivity", "initCalendar()");
        //set calendar parameters
        Bundle args = new Bundle();
        // Calendar.MONTH is zero-based while Caldroid expects 1 to 12, hence the +1: a
        // Calendar.MONTH of 2 is passed as month 3. The fragment therefore opens on the current
        // month, with swiping enabled and without forcing a six-week grid.
        Calendar cal = Calendar.getInstance();
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);

        // Arguments must be set before the transaction below attaches the fragment, because
        // Caldroid reads them when it creates its view.
        calendarFragment.setArguments(args);
        calendarFragment.setDateClicked(cal.getTime());

        // Listener that ties the calendar to loading: month changes trigger a load for that month,
        // and day taps only reselect from data already loaded.
        CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onChangeMonth(String monthText, String yearText, int month, int year) {
                // These four fields are what loadSchedules and refreshScheduleList read. Until
                // this callback has run once, calendarMonthText is empty and loadSchedules returns
                // without doing anything.
                calendarMonthText = monthText;
                calendarYearText = yearText;
                calendarMonth = month;
                calendarYear = year;
                // Unless the today menu item asked to keep its date, a month change picks today
                // when the new month is the current one, and the first of the month otherwise.
                if (keepSelectedDate == false) {
                    Calendar cal = Calendar.getInstance();
                    boolean isCurrentMonth = (cal.get(Calendar.MONTH) + 1 == month) && (cal.get(Calendar.YEAR) == year) ? true : false;
                    int date = cal.get(Calendar.DAY_OF_MONTH);
                    // Builds "yyyy-MM-dd" by hand with zero padding. Month 3 of the current month
                    // with today the 7th gives "Y-03-07". Month 11 of another month gives
                    // "Y-11-01". A day of 15 gets no padding.
                    selectedDate = year + "-" + (month < 10 ? "0" : "") + month + "-" + (isCurrentMonth ? (date >= 10 ? "" : "0") + cal.get(Calendar.DAY_OF_MONTH) : "01");
                    if (scheduleAdapter != null) {
                        // The adapter still holds the previous month's groups, so this date
                        // usually matches none of them, and the list is emptied with "no events"
                        // shown until the new month's response arrives.
                        scheduleAdapter.selectDate(selectedDate);
                    }
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        // Moves the calendar highlight to the new date while the marks are still
                        // the previous month's scheduleDates. initScheduleList redraws with the
                        // new marks once the load succeeds.
                        resetCalendar(simpleDateFormat.parse(selectedDate), scheduleDates, false);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The load is issued on every month change, whether or not the date was kept. The
                // flag is cleared afterwards, so only this single month change honours it.
                getScheduleActions().loadSchedules(R.string.please_wait, month, year);
                keepSelectedDate = false;
            }

            @Override
            public void onSelectDate(Date date, View view) {
                Logger.logLine("ScheduleSortByDateActivity", "onSelectDate()");
                if (scheduleAdapter != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // Formatting the tapped Date with the same pattern the adapter uses keeps
                    // selectedDate comparable to the groups' date strings.
                    selectedDate = format.format(date);
                    // Reads activeInstance.selectedDate, which is the field just written whenever
                    // activeInstance is this activity.
                    scheduleAdapter.selectDate(activeInstance.selectedDate);
                    resetCalendar(date, scheduleDates, false);
                }
            }

        };
        // Setup Caldroid
        calendarFragment.setCaldroidListener(listener);

        // replace() rather than add() means re-running initCalendar swaps in the new fragment
        // instead of stacking a second calendar. commit() is asynchronous, so the fragment is not
        // attached when this method returns.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.RelativeLayout_calendar_fragment, calendarFragment);
        t.commit();
    }

    /**
     * @return boolean, true if location provider is enable otherwise false
     */
    private boolean isLocationEnabled(Context context) {
        // Returns true as soon as either the GPS or the network provider is enabled; other
        // providers, such as passive, are skipped. For providers [passive, gps off, network on],
        // passive is skipped, gps sets false, network sets true and the loop breaks, giving true.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = false;
        for (String provider : locationManager.getAllProviders()) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                isEnabled = locationManager.isProviderEnabled(provider);
            }
            if (isEnabled) {
                break;
            }
        }

        return isEnabled;
    }

    /**
     * Launch carpool-list or address activity indictly
     */
    final void launchCarpoolScreen() {

        // Reads selectedSchedule, so callers set it first. When LicenceManager reports the carpool
        // feature unavailable, nothing further happens here.
        Logger.logLine("ScheduleSortByDateActivity", "lauchCarpoolScreen() ");

        // The locked and sign-up-only gates let through anyone with attendance 1 or with the 8192
        // privilege bit. A locked event shows an info dialog (id 1, OK only); a sign-up-only event
        // shows the sign-up dialog (id 86).
        if (LicenceManager.checkFeatureAvailable(activeInstance, "teamEventCarpool", selectedSchedule.teamId)) {
            //if isAttendanceLocked and current user is not admin/manager stop here
            if (selectedSchedule.attendanceLocked && !Person.hasPrivilege(selectedSchedule.privilege, 8192)
                    && selectedSchedule.attendance != 1) {
                Bundle args = new Bundle(2);
                args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", getResources().getString(R.string.event_locked_feature_blocked_msg));
                activeInstance.showCustomDialog(1, args);
            } else if (selectedSchedule.volunteerOnly && !Person.hasPrivilege(selectedSchedule.privilege, 8192)
                        && selectedSchedule.attendance != 1) {
                Bundle args = new Bundle(2);
                args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", getResources().getString(R.string.need_signup_message));
                activeInstance.showCustomDialog(86,
                        args);
            } else {
                // Whether an address is already known comes from a stored preference, not from a
                // request. If none is known, checkUserLocation asks the server, stores the
                // preference on success and calls this method again, which then takes this branch.
                if (PreferenceStore.isUserAddressFoundOnServer()) {
                    Logger.logMessage("ScheduleSortByDateActivity", "Carpool Address found: Show carpool list");
                    Intent intent = new Intent(activeInstance, CarPoolListActivity.class);
                    intent.putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", selectedSchedule.scheduleId);
                    intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", selectedSchedule.teamName);
                    intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", selectedSchedule.teamId);
                    intent.putExtra("CarPoolListActivity#PRIVILEGE", selectedSchedule.privilege);
                    intent.putExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", selectedSchedule.pooling);
                    intent.putExtra("CarPoolListActivity#IS_GOING", (selectedSchedule.attendance == 1));
                    // The carpool list gets a "has privilege" flag that is true for admins or for
                    // holders of the 8192 privilege bit.
                    intent.putExtra("CarPoolListActivity#HAS_PRIVILEGE", (selectedSchedule.admin || Person.hasPrivilege(selectedSchedule.privilege, 8192)));
                    startActivity(intent);
                } else {
                    Logger.logMessage("ScheduleSortByDateActivity", "Carpool Address Not found: check user location");
                    activeInstance.getScheduleActions().checkUserLocation(selectedSchedule);
                }
            }
        }
    }

    /**
     * Call on location update
     */
    private void onLocationUpdated() {

        // Runs on the UI thread, posted from LocationUpdateObserver. Clearing awaitingLocation
        // first means a later failure report shows the error dialog instead of retrying.
        Logger.logLine("ScheduleSortByDateActivity", "locationUpdated()");
        awaitingLocation = false;
        if (activeInstance == null || activeInstance.isFinishing() || selectedSchedule == null) {
            return;
        }

        ScheduleActions actions = getScheduleActions();
        // The Location from the observer is not passed along; eventCheckIn reads the coordinates
        // from PreferenceStore.getGpsLocation.
        actions.eventCheckIn(activeInstance.selectedSchedule.scheduleId, activeInstance.selectedSchedule.teamId, activeInstance.selectedSchedule.teamName);
    }

    /**
     * Reloads schedules of the displayed month from the server
     */
    private void refreshScheduleList() {
        // Reloads calendarMonth and calendarYear, the month last reported by the calendar. Called
        // by swipe-to-refresh and after successful cancel, delete and attendance requests.
        Logger.logMessage("ScheduleSortByDateActivity", "refreshScheduleItemsList()");
        getScheduleActions().loadSchedules(R.string.updating_content, this.calendarMonth,this.calendarYear);
    }

    /**
     * Remove/unregister previous active location listeners
     */
    private void removeLocationUpdate() {
        // Hides the indicator that startLocationUpdate showed. The observer is removed before
        // unregistering so that countObservers drops to 0, which is the condition
        // startLocationUpdate checks before it registers again.
        Logger.logLine("ScheduleSortByDateActivity", "removeLocationUpdate()");
        activeInstance.hideProgressIndicator();
        if (locationUpdater != null) {
            locationUpdater.deleteObserver(locationObserver);
            locationUpdater.unregister();
        }
    }

    /**
     * Request location update if it is not already requested
     */
    private void requestLocationUpdate() {
        // Runs the location permission request first. Once it is granted, the location settings
        // are requested, and updates start only if that resolution succeeded or a GPS or network
        // provider is already enabled.
        Logger.logLine("ScheduleSortByDateActivity", "requestLocationUpdate()");

        checkPermissionAndRun(R.string.permission_for_location, R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location, Manifest.permission.ACCESS_FINE_LOCATION, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The permission result can arrive after the activity has started
                        // finishing, so the flow stops there instead of prompting for settings.
                        if (activeInstance == null || activeInstance.isFinishing()) {
                            return;
                        }

                        requestLocationSettings(new BaseActivity.LocationCallback() {
                            @Override
                            public void onLocationResult(boolean resolutionSuccess) {
                                if (resolutionSuccess || isLocationEnabled(activeInstance)) {
                                    startLocationUpdate();
                                }
                            }
                        }, 100);
                    }

                    @Override
                    public void onDenied() {
                        // A denial only logs; no dialog and no retry follow.
                        Logger.logLine("ScheduleSortByDateActivity", "requestLocationUpdate() : Location denied by user.");
                    }
                });
    }

    /**
     * Prepares calendar with schedule data
     */
    private void resetCalendar(Date dateClicked, ArrayList<String> scheduleDates, boolean isMovetoCurrent) {
        // Clears disabled and marked dates before setting the new marks so that marks from a
        // previously loaded month do not linger; refreshView then redraws with the new highlight.
        // The calendar jumps to a month only when isMovetoCurrent is true, which only the today
        // menu item passes, and a null date falls back to now.
        Logger.logMessage("ScheduleSortByDateActivity", "resetCalendar()");
        calendarFragment.clearDisableDates();
        calendarFragment.clearScheduledDates();
        calendarFragment.setScheduledDates(scheduleDates);
        calendarFragment.clearBackground();
        calendarFragment.setDateClicked(dateClicked);
        calendarFragment.refreshView();
        if (isMovetoCurrent) {
            if(dateClicked != null) {
                activeInstance.calendarFragment.moveToDate(dateClicked);
            }else{
                activeInstance.calendarFragment.moveToDate(Calendar.getInstance().getTime());
            }
        }
    }

    /**
     * Open or close the calendar
     *
     * @param isOpen boolean Weather the calendar is currently open
     */
    private void toggleCalendar(boolean isOpen) {

        // isOpen true closes the calendar and shows the down arrow; false opens it and shows the
        // close icon. The pulse plays either way.
        Logger.logLine("ScheduleSortByDateActivity", "openOrCloseCalendar()");

        if (isOpen) {
            calendarContainer.setVisibility(View.GONE);
            calendarToggle.setImageDrawable(getResources().getDrawable(R.drawable
                    .ic_action_arrow_down));
        } else {
            calendarContainer.setVisibility(View.VISIBLE);
            calendarToggle.setImageDrawable(getResources().getDrawable(R.drawable
                    .ic_action_remove_dark));
        }
        calendarToggle.startAnimation(AnimationUtils.loadAnimation(activeInstance, (R.anim.pulse)));
    }

    /**
     * Used to show custom dialogs for various purposes.
     *
     * @param id   Is to distinguish cases.
     * @param args A bundle specifying values to be set for the Dialog being shown.
     */
    final void showCustomDialog(final int id, Bundle args) {
        // Shows nothing once the activity is finishing, and nothing unless the bundle carries both
        // the title and the message keys. Id 127 asks yes or no to cancel selectedSchedule, id 86
        // offers sign-up for selectedSchedule, and id 1 shows either a yes or no reminder question
        // or a plain OK. Any other id gets a titled dialog with no buttons.
        if (activeInstance != null && !activeInstance.isFinishing()) {
            if (args == null || !args.containsKey("ScheduleSortByDateActivity#DIALOG_TITLE") || !args.containsKey
                    ("ScheduleSortByDateActivity#DIALOG_MESSAGE")) {
                Logger.logMessage("ScheduleSortByDateActivity", "showCustomDialog(): bundle is " +
                        "null");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A first press of the search key is consumed so it cannot act behind the dialog;
            // repeats and all other keys pass through.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            builder.setTitle(args.getString("ScheduleSortByDateActivity#DIALOG_TITLE"));
            builder.setMessage(args.getString("ScheduleSortByDateActivity#DIALOG_MESSAGE"));
            switch (id) {

                case 127:

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Buttons dismiss through the stored field, which is this same dialog
                            // because the field is assigned just before show(). The cancel request
                            // then targets selectedSchedule, which must still be the row that
                            // opened this dialog.
                            ScheduleSortByDateActivity.this.dialog.dismiss();
                            getScheduleActions().cancelSchedule(activeInstance.selectedSchedule.scheduleId);

                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScheduleSortByDateActivity.this.dialog.dismiss();
                        }
                    });
                    break;

                case 86:

                    builder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScheduleSortByDateActivity.this.dialog.dismiss();
                            // The sign-up screen opens only when the sign-up-items feature is
                            // licensed for the team. The privilege is stored in MainApplication
                            // through setItemCount before the launch.
                            if (LicenceManager.checkFeatureAvailable(activeInstance, "teamEventSignupItems", selectedSchedule.teamId)) {
                                ((MainApplication) getApplication()).setItemCount(activeInstance.selectedSchedule.privilege);
                                Intent intent = new Intent(ScheduleSortByDateActivity.this, RegisterSignupItemsActivity.class);
                                // The sign-up screen is told to show its pre-sign-up popup when
                                // the user's attendance is not 1.
                                intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP", (activeInstance.selectedSchedule.attendance != 1));
                                intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", activeInstance.selectedSchedule.privilege);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", activeInstance.selectedSchedule.scheduleId);
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", activeInstance.selectedSchedule.teamId);
                                intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", activeInstance.selectedSchedule.signupItemsCount);
                                // A null invitees list is replaced by an empty list so the extra
                                // is always present.
                                intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS", (activeInstance.selectedSchedule.invitees != null ? activeInstance.selectedSchedule.invitees : new ArrayList()));
                                // Events with a custom start carry a start label instead of clock
                                // times, so no times are passed for them.
                                if (!activeInstance.selectedSchedule.customStart) {
                                    intent.putExtra("RegisterSignupItemsActivity#START_TIME", activeInstance.selectedSchedule.startTime);
                                    intent.putExtra("RegisterSignupItemsActivity#END_TIME", activeInstance.selectedSchedule.endTime);
                                }
                                // Started for a result with request code 1; onActivityResult has
                                // no branch for 1, so the result only re-attaches the activity and
                                // hides progress.
                                activeInstance.startActivityForResult(intent, 1);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScheduleSortByDateActivity.this.dialog.dismiss();
                        }
                    });
                    break;

                case 1:
                    // A missing key reads as false, so a plain info bundle gets the single OK
                    // button.
                    boolean isReminderSet = args.getBoolean("ScheduleSortByDateActivity#DIALOG_CONFIRM_EVENT_REMINDER");
                    if (isReminderSet) {
                        // set positive button: open the event reminders
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ScheduleSortByDateActivity.this.dialog.dismiss();
                                Intent intent = new Intent(activeInstance, EventReminderListActivity.class);
                                intent.putExtra("EventReminderListActivity#SCHEDULE_ID", activeInstance.selectedSchedule.scheduleId);
                                startActivity(intent);
                            }
                        });

                        // set negative button: No message
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel the dialog box
                                ScheduleSortByDateActivity.this.dialog.dismiss();
                            }
                        });
                    } else {
                        // set an ok button
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel the dialog box
                                ScheduleSortByDateActivity.this.dialog.dismiss();
                            }
                        });
                    }


                    break;
            }
            // dismiss any existing dialog
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            // Touching outside closes the dialog without pressing either button, so nothing is
            // sent in that case.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Register the request location update/monitoring
     */
    private void startLocationUpdate() {

        // Creates the handler and observer once and reuses them. countObservers() being 0 is the
        // test for "no update running", which is why removeLocationUpdate deletes the observer
        // before anything else.
        if (locationUpdater == null)
            locationUpdater = new LocationHandler();

        if (locationObserver == null)
            locationObserver = new LocationUpdateObserver();

        if (locationUpdater.countObservers() == 0) {
            locationUpdater.addObserver(locationObserver);

            // Registers with priority 0 and compares the result with ConnectionResult.SUCCESS. Any
            // other code counts as a failure of the whole attempt.
            int resp_code = locationUpdater.registerWithPriority(activeInstance.getApplicationContext(), 0);
            if (resp_code != ConnectionResult.SUCCESS) {
                Logger.logMessage("ScheduleSortByDateActivity", "Location update() : Provider " +
                        "Disabled");
                // awaitingLocation is cleared so a late failure report cannot trigger another
                // retry, and the observer is removed so a later check-in can register again.
                awaitingLocation = false;
                // remove location update
                removeLocationUpdate();

                // check if the fail is for google play services
                if (GooglePlayServicesUtil.isUserRecoverableError(resp_code)) {

                    GooglePlayServicesUtil.getErrorDialog(resp_code, activeInstance, 9000,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Logger.logLine("ScheduleSortByDateActivity", "GooglePlay " +
                                            "Dialog Cancel clicked");
                                    playServicesResolving = false;
                                }
                            }).show();

                } else {
                    Logger.logLine("ScheduleSortByDateActivity", "This device is not supported " +
                            "for GooglePlayServices");
                }
            } else {
                // The indicator stays up until the observer's first report calls
                // removeLocationUpdate.
                activeInstance.showProgressIndicator();
            }
        } else {
            Logger.logLine("ScheduleSortByDateActivity", "requestLocationUpdate() : cannot make " +
                    "another request : an observer is already added");
        }
    }

    /**
     * Allows user to add given event entity to system calendar
     */
    private void addToCalendar(Bundle args) {

        // Expects "dateInString" as "yyyy-MM-dd" and "startTime" or "endTime" as minutes since
        // midnight. For example, "570" becomes 570 / 60 = 9 hours and 570 % 60 = 30 minutes, that
        // is 09:30 on the given date.
        Logger.logLine("ScheduleSortByDateActivity", "addToCalendar()");

        String dateInString = args.getString("dateInString");
        String startTime = args.getString("startTime");
        String endTime = args.getString("endTime");
        String title = args.getString("title");
        String description = args.getString("description");
        String loc = args.getString("location");

        Resources res = getResources();

        try {

            Intent calEvent = new Intent(Intent.ACTION_EDIT);
            calEvent.setType("vnd.android.cursor.item/event");
            // Sets "allDay" false up front. When neither time is present, EXTRA_EVENT_ALL_DAY is
            // set true as well, and the two are different keys.
            calEvent.putExtra("allDay", false);
            if (title != null)
                calEvent.putExtra(CalendarContract.Events.TITLE, title);

            // Without a date string no begin, end or all-day extra is added, and only the title,
            // description and location reach the editor.
            Date date = null;
            if (dateInString != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                date = sdf.parse(dateInString);

                if (startTime != null) {
                    int minStart = Integer.parseInt(startTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, minStart / 60);
                    calendar.set(Calendar.MINUTE, minStart % 60);

                    // Begin and end are built from separate Calendar instances on the same parsed
                    // date. An end time earlier than the start therefore stays on the same day.
                    calEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar
                            .getTimeInMillis());
                }
                if (endTime != null) {
                    int minEnd = Integer.parseInt(endTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, minEnd / 60);
                    calendar.set(Calendar.MINUTE, minEnd % 60);

                    calEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendar
                            .getTimeInMillis());
                }

                if (startTime == null && endTime == null)
                    calEvent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

            }

            if (!TextUtils.isEmpty(description)) {
                calEvent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            }

            if (!TextUtils.isEmpty(loc))
                calEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, loc);

            // Wrapped in a chooser titled from the string resource, so the user picks which
            // calendar app opens the event.
            startActivity(Intent.createChooser(calEvent, res.getString(R.string.title_calendar_event)));

        } catch (Exception e) {
            // Any exception in this method, such as a date that does not parse or a time that is
            // not an integer, is turned into the error_loading_calendar info dialog.
            Bundle added = new Bundle(2);
            added.putString("ScheduleSortByDateActivity#DIALOG_TITLE", res.getString(R.string.app_name));
            added.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", res.getString(R.string.error_loading_calendar));
            activeInstance.showCustomDialog(1, added);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this before onResume, so activeInstance and the ScheduleActions
        // activity are restored here first. That way any callback that fires in between still
        // finds an attached activity.
        Logger.logMessage("ScheduleSortByDateActivity", "onActivityResult() requestCode : " + requestCode + " resultCode : " + resultCode);
        activeInstance = ScheduleSortByDateActivity.this;
        getScheduleActions().setActivity(activeInstance);
        if (activeInstance != null && activityHandler != null) {
            activeInstance.hideProgressIndicator();
            switch (requestCode) {
                case 9000:
                    // Only a successful Play Services resolution (code 9000) sets the flag, making
                    // the following onResume skip its reload once.
                    if (resultCode == android.app.Activity.RESULT_OK) {
                        playServicesResolving = true;
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters here. calendarFragment must exist before initCalendar, activeInstance must
        // be set before bindViews (whose listeners use it), and the views must be bound before any
        // load can reach the adapter.
        Logger.logLine("ScheduleSortByDateActivity", "onCreate()");

        super.onCreate(savedInstanceState);

        calendarFragment = new ScheduleCalendarFragment();
        setContentView(R.layout.activity_schedule_sort_by_date);
        activeInstance = ScheduleSortByDateActivity.this;
        // Restores the chosen day after recreation. Note that onChangeMonth replaces selectedDate
        // whenever keepSelectedDate is false.
        if(savedInstanceState !=  null){
            selectedDate =  savedInstanceState.getString("ScheduleSortByDateActivity#SAVE_STATE_SELECTED_DATE");
        }

        activityHandler = new ActivityHandler(activeInstance);
        // Created and attached directly, so requests work from the first month callback without
        // waiting for onResume.
        scheduleActions = new ScheduleActions();
        scheduleActions.setActivity(activeInstance);
        initActionBar();
        bindViews();
        initCalendar();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Clearing first prevents duplicate items when the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.schedule_sort_by_date_menu, menu);
        // The today item uses a custom action view showing today's day of month as "dd"; for the
        // 7th it shows "07".
        View currentDate = MenuItemCompat.getActionView(menu.findItem(R.id.menu_current_date));
        ((TextView) currentDate.findViewById(R.id.TextView_curent_date)).setText(new SimpleDateFormat
                ("dd", Locale.getDefault()).format(Calendar.getInstance().getTime()));
        // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so this
        // forwards them through performIdentifierAction.
        currentDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(R.id.menu_current_date, 0);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Resets the shared RequestManager services this screen used so they are created fresh
        // next time.
        Logger.logLine("ScheduleSortByDateActivity", "onDestroy()");
        RequestManager.getInstance().resetScheduleListService();
        RequestManager.getInstance().resetFavoriteService();
        RequestManager.getInstance().resetScheduleListService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.logLine("ScheduleSortByDateActivity", "onKeyDown()");

        // Swallows a first search-key press and a long menu press; every other key goes to the
        // default handling.
        if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
            return true;

        } else if (KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("ScheduleSortByDateActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            // Jumps to today. keepSelectedDate is raised so that a month change caused by
            // moveToDate keeps today instead of picking the first of the month. Without an adapter
            // only the calendar is opened.
            case R.id.menu_current_date:
                if(scheduleAdapter != null) {
                    keepSelectedDate = true;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    activeInstance.selectedDate = format.format(Calendar.getInstance().getTime());
                    scheduleAdapter.selectDate(activeInstance.selectedDate);
                    // Passing true makes resetCalendar move the calendar to today's month, which
                    // is what can fire onChangeMonth and so a reload.
                    resetCalendar(Calendar.getInstance().getTime(), scheduleDates, true);
                }
                // false means "currently closed", so this always opens the calendar, even if it
                // was already open.
                toggleCalendar(false);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logLine("ScheduleSortByDateActivity", "onPause()");
        // Detaching makes in-flight callbacks take their "activity is null" path, which only
        // clears progress and bookkeeping. Dismissing the dialog keeps it from outliving the
        // paused window.
        getScheduleActions().setActivity(null);
        dismissDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("ScheduleSortByDateActivity", "onResume()");
        // Re-attaches before deciding on a reload, so a reload started here can reach the UI.
        getScheduleActions().setActivity(this);
        // The flag is used up here: one resume is skipped after a Play Services resolution. Later
        // resumes reload the shown month whenever MainApplication.flagT is set.
        if (playServicesResolving) {
            playServicesResolving = false;
        } else if (MainApplication.flagT) {
            getScheduleActions().loadSchedules(R.string.please_wait, this.calendarMonth,this.calendarYear);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the chosen day is saved. The month comes back from the calendar's own callback
        // after recreation.
        outState.putString("ScheduleSortByDateActivity#SAVE_STATE_SELECTED_DATE", selectedDate);

        super.onSaveInstanceState(outState);
    }

    //***********************************************************************************************
    // Observer class : To check location updates locally and handle the callbacks accordingly
    //***********************************************************************************************
    private class LocationUpdateObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {

            // Runs directly on the notifying thread, before the posted work, and also hides the
            // progress indicator.
            removeLocationUpdate();
            if (data instanceof Location) {
                activityHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.logMessage("ScheduleSortByDateActivity", "Location update() : " +
                                "Success");
                        // call the method for the new location update
                        onLocationUpdated();
                    }

                });

            } else if (data instanceof String) {
                // Failure path. While awaitingLocation is still true, the first failure clears it
                // and requests again; otherwise the not-found dialog names the role to contact.
                activityHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.logMessage("ScheduleSortByDateActivity", "Location update() : " +
                                "Fails");

                        if (activeInstance == null || activeInstance.isFinishing()) {
                            return;
                        }

                        if (awaitingLocation) {
                            awaitingLocation = false;
                            Logger.logMessage("ScheduleSortByDateActivity", "Location update() : " +
                                    "Fails: retry for location");
                            requestLocationUpdate();
                        } else {
                            Resources res = activeInstance.getResources();
                            activeInstance.hideProgressIndicator();
                            int nameId = R.string.organizer;
                            // teamCategory is compared case-insensitively: "SPORT" or "sport"
                            // picks the coach string, "School" the teacher string, and anything
                            // else, or a null, keeps the organizer string. That string fills the
                            // message's placeholder.
                            if (selectedSchedule != null && selectedSchedule.teamCategory != null) {
                                if (selectedSchedule.teamCategory.toLowerCase(Locale.getDefault())
                                        .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                    nameId = R.string.coach;
                                } else if (selectedSchedule.teamCategory.toLowerCase(Locale.getDefault())
                                        .equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                    nameId = R.string.teacher;
                                }
                            }

                            Bundle added = new Bundle(2);
                            added.putString("ScheduleSortByDateActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                            added.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", String.format(res.getString(R.string
                                    .checkin_location_not_found_msg), res.getString(nameId)));
                            activeInstance.showCustomDialog(1, added);
                        }

                    }

                });
                // Logged immediately, before the posted Runnable runs. Only "invalid" and
                // "timeout" get their own log lines.
                String status = (String) data;
                if (status.equalsIgnoreCase("invalid")) {
                    Logger.logLine("ScheduleSortByDateActivity: LocationUpdateListener", "  " +
                            "location update(): invalid");
                } else if (status.equalsIgnoreCase("timeout")) {
                    Logger.logLine("ScheduleSortByDateActivity: LocationUpdateListener", "  " +
                            "location update(): timeout");
                }

            }

        }
    }

    /**
     * Static, yet it reads and writes the activity's views, selectedDate, scheduleDates,
     * selectedSchedule and dialog through activeInstance. It keeps every day's groups for the
     * month and shows the flat list of one day's schedules; getItemCount is 0 while that list is
     * null.
     */
    @SuppressLint("NewApi")
    static class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ScheduleViewHolder> {

        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;
        private ArrayList<Schedule> schedules;
        private ArrayList<SchedulesByDate> scheduleGroups;
        /**
         * One animation instance is shared by every live row, so all live labels blink in step.
         */
        private AlphaAnimation blinkAnimation;
        Activity activity;


        /**
         * initScheduleList runs inside the constructor and touches activeInstance's views and
         * calendar, so construction needs a bound activity. The blink fades alpha from 1.0 to 0.5
         * over 1200 ms and reverses forever.
         */
        ScheduleListAdapter(Activity activity, ArrayList<SchedulesByDate> scheduleGroups, int month,int year) {
            this.scheduleGroups = scheduleGroups;
            this.activity = activity;
            blinkAnimation = new AlphaAnimation(1.0f, 0.5f);
            blinkAnimation.setDuration(1200);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);

            initScheduleList(month, year);
        }

        /**
         * Looks up every row view once per inflated row. onBindViewHolder then only sets values,
         * and so it must reset anything that a recycled row could carry over.
         */
        public class ScheduleViewHolder extends RecyclerView.ViewHolder {

            private TextView teamNameText;
            private TextView eventScoresText;
            public TextView sportTypeText;
            public TextView goingText;
            public ImageView overflowIcon;
            public RelativeLayout rowLayout;
            public TextView timeText;
            private TextView venueNameText;
            private ImageView thumbnailImage;
            private ProgressBar thumbnailProgress;
            private TextView carpoolText;
            public ImageView volunteerIcon;
            public ImageView favoriteIcon;
            public ImageView signupEventIcon;
            private TextView liveCoverageText;
            private LinearLayout liveCoverageLayout;
            private TextView checkInText;
            private TextView scheduleInfoText;
            private ImageView refreshmentIcon;
            private TextView paidEventText;
            private TextView ticketsSoldText;
            private TextView checkedInText;
            private TextView myTicketsText;
            private TextView managerLabelText;
            private RelativeLayout childAttendanceContainer;
            private LinearLayout childAttendanceLayout;
            private View separatorView;

            ScheduleViewHolder(View itemView) {
                super(itemView);
                teamNameText = (TextView) itemView.findViewById(R.id.TextView_team_name);
                eventScoresText = (TextView) itemView.findViewById(R.id.TextView_event_scores);
                sportTypeText = (TextView) itemView.findViewById(R.id
                        .text_view_schedule_list_sport_name_type);
                goingText = (TextView) itemView.findViewById(R.id.TextView_schedule_list_going);
                overflowIcon = (ImageView) itemView.findViewById(R.id
                        .image_view_schedule_list_overflow);
                rowLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_row_schedule_list);
                timeText = (TextView) itemView.findViewById(R.id.TextView_schedule_list_time);
                venueNameText = (TextView) itemView.findViewById(R.id
                        .TextView_schedule_list_venue_name);
                thumbnailImage = (ImageView) itemView.findViewById(R.id.image_view_team_thumnail);
                thumbnailProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                carpoolText = (TextView) itemView.findViewById(R.id.TextView_carpool);
                volunteerIcon = (ImageView) itemView.findViewById(R.id.ImageView_volunteer);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.ImageView_favorite);
                signupEventIcon = (ImageView) itemView.findViewById(R.id.ImageView_signup_event);
                liveCoverageText = (TextView) itemView.findViewById(R.id.TextView_live_coverage);
                liveCoverageLayout = (LinearLayout) itemView.findViewById(R.id.LinearLayout_live_coverage);
                checkInText = (TextView) itemView.findViewById(R.id.TextView_checkin);
                scheduleInfoText = (TextView) itemView.findViewById(R.id.TextView_schedule_info);
                refreshmentIcon = (ImageView) itemView.findViewById(R.id.ImageView_refreshment);
                paidEventText = (TextView) itemView.findViewById(R.id.TextView_paid_event);
                ticketsSoldText = (TextView) itemView.findViewById(R.id.TextView_ticket_sold);
                checkedInText = (TextView) itemView.findViewById(R.id.TextView_total_checked_in);
                myTicketsText = (TextView) itemView.findViewById(R.id.TextView_my_tickets);
                managerLabelText = (TextView) itemView.findViewById(R.id.TextView_manager_label);
                childAttendanceContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_child_attendance_container);
                childAttendanceLayout = (LinearLayout) itemView.findViewById(R.id.LinearLayout_child_attendance_container);
                separatorView = itemView.findViewById(R.id.view_separator);
            }

        }

        /**
         * The adapter's own lazy ImageLoader accessor, used for child avatars; team thumbnails go
         * through the activity's accessor instead.
         */
        private ImageLoader getImageLoader() {
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }
            return imageLoader;
        }

        /**
         * Built once and reused for every child avatar, with the person icon as placeholder, error
         * and empty image, drawn as a circle with the given stroke colour and width.
         */
        private DisplayImageOptions getDisplayOptions() {

            if (displayOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(
                        0xFFCCCCCC, 1.0F));

                displayOptions = builder.build();
            }

            return displayOptions;
        }

        /**
         * Picks which day to show after a load. A group equal to selectedDate wins; otherwise
         * today's group when month and year are the current ones, or else the first-of-month
         * group. For groups [Y-03-01, Y-03-12] with selectedDate "Y-03-12" in a non-current March,
         * 03-01 matches the first-of-month rule, then 03-12 replaces it as the selected date. With
         * no match, the date shown is selectedDate or "Y-MM-01" and the list is empty.
         */
        private void initScheduleList(int month,int year) {

            Logger.logLine("ScheduleSortByDateActivity", "initScheduleList()");

            // Replaced rather than cleared, so the list previously handed to the calendar is left
            // untouched.
            activeInstance.scheduleDates = new ArrayList<>();
            if (schedules == null) {
                schedules = new ArrayList<>();
            }

            String currDate = null;
            boolean isMathchDateForTeacher = false;
            boolean isMathchDateForSelectedDate = false;

            if (scheduleGroups != null && !scheduleGroups.isEmpty()) {
                Calendar cal = Calendar.getInstance();
                boolean isCurrentMonth = (cal.get(Calendar.MONTH) + 1 == month)
                        && (cal.get(Calendar.YEAR) == year) ? true : false;
                for (SchedulesByDate scheduleDayItem : scheduleGroups) {
                    activeInstance.scheduleDates.add(scheduleDayItem.date);
                    // Once a selected-date match is found, later groups cannot replace it, but it
                    // can replace an earlier today or first-of-month match.
                    if (!isMathchDateForSelectedDate && activeInstance.selectedDate != null && activeInstance.selectedDate.equals(scheduleDayItem.date)) {
                        isMathchDateForSelectedDate = true;
                        currDate = scheduleDayItem.date;
                        schedules.clear();
                        schedules.addAll(scheduleDayItem.schedules);
                    }

                    if (!isMathchDateForTeacher && !isMathchDateForSelectedDate) {
                        // date4j parses "yyyy-MM-dd" and its getMonth is 1 to 12, the same scale
                        // as the month argument.
                        DateTime dateTime = new DateTime(scheduleDayItem.date);
                        int scheduleMOnth = dateTime.getMonth();
                        int scheduleYear = dateTime.getYear();
                        if ((scheduleMOnth == month) && (scheduleYear == year)) {
                            // today in the current month, otherwise the first of the month
                            if (isCurrentMonth) {
                                if ((dateTime.getDay() == cal.get(Calendar.DAY_OF_MONTH))) {
                                    isMathchDateForTeacher = true;
                                    currDate = scheduleDayItem.date;
                                    schedules.clear();
                                    schedules.addAll(scheduleDayItem.schedules);
                                }
                            } else {
                                if  (dateTime.getDay() == 1) {
                                    isMathchDateForTeacher = true;
                                    currDate = scheduleDayItem.date;
                                    schedules.clear();
                                    schedules.addAll(scheduleDayItem.schedules);
                                }
                            }
                        }
                    }
                }
            }

            // With no match at all, for example month 4 with selectedDate empty, the shown date
            // becomes "Y-04-01" and the list is cleared.
            if (!isMathchDateForTeacher && !isMathchDateForSelectedDate){
                if(!TextUtils.isEmpty(activeInstance.selectedDate)){
                    currDate= activeInstance.selectedDate;
                }else{
                    currDate = year + "-" + (month < 10 ? "0" : "") + month + "-01";
                }
                schedules.clear();
            }
            // No notifyDataSetChanged here. The constructor path relies on setAdapter and the
            // update path on loadSchedules calling it afterwards.
            if(schedules.isEmpty()){
                activeInstance.noEventsText.setVisibility(View.VISIBLE);
            }else{
                activeInstance.noEventsText.setVisibility(View.GONE);
            }

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // If currDate does not parse, the calendar is left as it was, but the date label
                // is still set below.
                activeInstance.resetCalendar(simpleDateFormat.parse(currDate), activeInstance.scheduleDates, false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            activeInstance.dateText.setText(DateHelper.formatFriendlyDate(currDate, "yyyy-MM-dd", activeInstance, false));

        }

        /**
         * Invoked when user clicks "I'll be bringing" refreshment item.
         *
         * @param schedule
         */
        final void onImBringingClicked(Schedule schedule) {

            // Uses the same gates as the carpool screen: locked, or sign-up-only, for someone
            // without attendance 1 and without the 8192 privilege bit. Only the sign-up branch
            // sets selectedSchedule, because dialog 86 reads it when its button is pressed.
            Logger.logLine("ScheduleSortByDateActivity", "onImBringingIconClicked()");

            boolean isLocked = schedule.attendanceLocked;

            //if isAttendanceLocked and current user is not admin/manager stop here
            if (isLocked && !Person.hasPrivilege(schedule.privilege, 8192)
                    && schedule.attendance != 1) {
                Bundle args = new Bundle(2);
                args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string
                        .event_locked_feature_blocked_msg));
                activeInstance.showCustomDialog(1, args);
            } else if (schedule.volunteerOnly && !Person.hasPrivilege(schedule.privilege, 8192)
                    && schedule.attendance != 1) {
                Bundle args = new Bundle(2);
                args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.need_signup_message));
                activeInstance.selectedSchedule = schedule;
                activeInstance.showCustomDialog(86, args);
            } else {
                Intent intent = new Intent(activeInstance, RefreshmentsActivity.class);
                intent.putExtra("RefreshmentsActivity#STRING_EXTRA_MEMBER_ID", schedule.memberId);
                intent.putExtra("RefreshmentsActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                intent.putExtra("RefreshmentsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                intent.putExtra("RefreshmentsActivity#PRIVILEGE", schedule.privilege);
                intent.putExtra("RefreshmentsActivity#BYTE_EXTRA_ATTENDANCE", schedule.attendance);
                activeInstance.startActivity(intent);
            }
        }

        /**
         * Attaches child attendance data if applicable
         *
         * @param row
         * @param schedule
         */
        private void bindChildAttendance(ScheduleViewHolder row, final Schedule schedule) {

            // Hidden for a null schedule, a paid event, or no children. Otherwise the child views
            // are rebuilt from scratch, with removeAllViews first because a recycled row would
            // still hold another event's children.
            if ((schedule == null) || (schedule.paidEvent == true)
                    || (schedule.childrenAttendance == null)
                    || (schedule.childrenAttendance.isEmpty())) {
                row.childAttendanceContainer.setVisibility(View.GONE);
            } else {

                row.childAttendanceLayout.removeAllViews();
                for (ChildrenAttendance child : schedule.childrenAttendance) {
                    // Inflated with a null parent and added by addView below, so the row's
                    // LinearLayout supplies the layout parameters.
                    View v = LayoutInflater.from(activeInstance).inflate(R.layout
                            .layout_child_attendance, null);
                    TextView statusText = (TextView) v.findViewById(R.id
                            .TextView_child_going_status);
                    Resources res = activeInstance.getResources();
                    // Past events show attendanceStatus 1 (present) or 2 (absent), and hide the
                    // status for any other value. Future events show attendance 1, 0 or 2, and
                    // anything else as not set.
                    if (schedule.past == true) {
                        if (child.attendanceStatus == 1) {
                            statusText.setText(R.string.present_caps);
                            statusText.setTextColor(res.getColor(R.color.primary_color));
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                    .ic_action_tick_sel, 0);
                        } else if (child.attendanceStatus == 2) {
                            statusText.setText(R.string.absent_caps);
                            statusText.setTextColor(res.getColor(R.color.red_cross_color));
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                    .ic_action_cross_sel, 0);
                        } else {
                            statusText.setVisibility(View.GONE);
                        }

                    } else {
                        if (child.attendance == 1) {
                            statusText.setText(R.string.going);
                            statusText.setTextColor(res.getColor(R.color.primary_color));
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                    .ic_action_tick_sel, 0);

                        } else if (child.attendance == 0) {
                            statusText.setText(R.string.maybe);
                            statusText.setTextColor(res.getColor(R.color.primary_color));
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                    .ic_action_q, 0);
                        } else if (child.attendance == 2) {
                            statusText.setText(R.string.not_going);
                            statusText.setTextColor(res.getColor(R.color.red_cross_color));
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                    .ic_action_cross_sel, 0);
                        } else {
                            statusText.setText(R.string.not_set);
                            statusText.setTextColor(res.getColor(R.color.primary_text));
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                    .ic_action_none_orange, 0);
                        }
                    }
                    // A child whose status was hidden is skipped entirely, so a past event lists
                    // only children with a recorded status.
                    if (statusText.getVisibility() == View.VISIBLE) {
                        ImageView imageChild = (ImageView) v.findViewById(R.id
                                .ImageView_child_image);
                        TextView initialNames = (TextView) v.findViewById(R.id
                                .TextView_child_name_initials);
                        initialNames.setVisibility(View.GONE);

                        // Children without a photo get an initials drawable 32 dp square, coloured
                        // from their first and last names; others load their thumbnail with the
                        // person-icon options.
                        if (child.noImage) {
                            initialNames.setVisibility(View.VISIBLE);
                            initialNames.setText(child.getInitialNameLetters());
                            int size = UiUtils.dpToPixels(32.0F);
                            imageChild.setImageDrawable(new InitialsDrawable(size, size,
                                    AvatarColors.getColorForNames(child.firstName, child.lastName
                                    ), 0xFFCCCCCC, 1.0F));
                        } else {
                            getImageLoader().displayImage(child.thumbnail, new ImageViewAware
                                    (imageChild, false), getDisplayOptions());
                        }
                        row.childAttendanceLayout.addView(v);
                    }

                }

                // INVISIBLE rather than GONE keeps the container's space when every child was
                // skipped.
                row.childAttendanceContainer.setVisibility((row.childAttendanceLayout.getChildCount
                        () > 0) ? View.VISIBLE : View.INVISIBLE);

                // Tapping the children area acts like tapping the row's attendance label, whatever
                // listener that label has at that moment.
                row.childAttendanceLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        row.goingText.performClick();
                    }
                });

            }

        }

        /**
         * Reselects from the groups already loaded, without a request. The first group whose date
         * equals selectedDate, ignoring case, and whose schedules are non-null is copied in. With
         * no match, schedules becomes null, so getItemCount returns 0, and "no events" is shown.
         */
        void selectDate(String selectedDate) {
            if (schedules == null) {
                schedules = new ArrayList<>();
            }
            schedules.clear();
            boolean isMathchDate = false;
            if (scheduleGroups != null && selectedDate != null) {

                for (SchedulesByDate scheduleDayItem : scheduleGroups) {

                    if (selectedDate.equalsIgnoreCase(scheduleDayItem.date) && scheduleDayItem.schedules != null) {
                        schedules.addAll(scheduleDayItem.schedules);
                        isMathchDate = true;
                        break;
                    }
                }

            }

            if (!isMathchDate) {
                schedules = null;
                activeInstance.noEventsText.setVisibility(View.VISIBLE);
            } else {
                activeInstance.noEventsText.setVisibility(View.GONE);
            }
            // Notifies unconditionally and updates the date label even when nothing matched, so
            // the header always shows the tapped day.
            notifyDataSetChanged();
            activeInstance.dateText.setText(DateHelper.formatFriendlyDate(selectedDate, "yyyy-MM-dd", activeInstance, false));
        }

        @Override
        public int getItemCount() {
            // A null list is how selectDate marks "no events for this day".
            return schedules == null ? 0 : schedules.size();
        }

        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder(final ScheduleViewHolder row, final int position) {

            // Every visibility, colour and listener is set on each bind because rows are recycled.
            // A value set in only some branches can carry over from the event that last used the
            // row.
            final Schedule schedule = schedules.get(position);
            Resources res = activity.getResources();
            if (schedule != null) {
                StringBuilder scheduleTitle = new StringBuilder();
                if (!TextUtils.isEmpty(schedule.scheduleName)) {
                    scheduleTitle.append(schedule.scheduleName);
                    // A named event of the away or home type gets " (A)" or " (H)" after its name;
                    // an event without a name shows its type alone.
                    if (schedule.type.equalsIgnoreCase(res.getString(R.string.away_game))) {
                        scheduleTitle.append(" (A)");
                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.home_game))) {
                        scheduleTitle.append(" (H)");
                    }
                } else {
                    scheduleTitle.append(schedule.type);
                }

                row.sportTypeText.setText(scheduleTitle);

                //********************************************************************
                //					Set Team Name and vs Opponent Team Name
                //********************************************************************

                StringBuilder team = new StringBuilder();
                // Produces "Team vs Opponent" when both names exist, just the team name when there
                // is no opponent, and empty text when the team name is empty.
                if (!TextUtils.isEmpty(schedule.teamName)) {
                    team.append(schedule.teamName);
                    if (!TextUtils.isEmpty(schedule.opponentTeamName)) {
                        team.append(" " + res.getString(R.string.vs) + " " + schedule
                                .opponentTeamName);
                    }
                }

                row.teamNameText.setText(team);

                // Check-in appears only for an event with a named venue, a non-empty checkedIn
                // value and no payment. Only "true" and "false", ignoring case, set the label and
                // icon.
                if (schedule.venue != null && !TextUtils.isEmpty(schedule.venue.name)) {
                    row.venueNameText.setText(schedule.venue.name);

                    //***************************************************************************
                    //					Set Check-In with image view if we have data
                    //***************************************************************************
                    if (!TextUtils.isEmpty(schedule.checkedIn) && !schedule.isPaidEvent()) {
                        if (schedule.checkedIn.toLowerCase(Locale.getDefault()).equals("true")) {
                            row.checkInText.setText(R.string.checkedin);
                            row.checkInText.setCompoundDrawablesWithIntrinsicBounds(null, null, res.getDrawable(R.drawable.checkedin), null);
                            row.checkInText.setVisibility(View.VISIBLE);

                        } else if (schedule.checkedIn.toLowerCase(Locale.getDefault()).equals("false")) {
                            row.checkInText.setText(R.string.checkin);
                            row.checkInText.setCompoundDrawablesWithIntrinsicBounds(null, null, res.getDrawable(R.drawable.checkin), null);
                            row.checkInText.setVisibility(View.VISIBLE);
                        }

                        row.checkInText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // checkedIn is read at click time, so after eventCheckIn sets it
                                // to "true" the same listener shows the already-checked-in dialog
                                // instead of starting again.
                                if (schedule.checkedIn.toLowerCase(Locale.getDefault()).equals("true")) {
                                    Bundle args = new Bundle(2);
                                    args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
                                    args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string.checkin_already_done));
                                    activeInstance.showCustomDialog(1, args);
                                } else if (schedule.checkedIn.toLowerCase(Locale.getDefault()).equals("false")) {

                                    // selectedSchedule must be set before the GPS flow, because
                                    // onLocationUpdated and the successful check-in response both
                                    // read it later.
                                    activeInstance.selectedSchedule = schedule;
                                    activeInstance.checkGpsForCheckIn();
                                }

                            }
                        });

                    } else {
                        row.checkInText.setVisibility(View.GONE);
                    }

                } else {
                    // With no venue name, a placeholder label is built from two strings and
                    // check-in stays hidden.
                    row.venueNameText.setText(res.getString(R.string.venue_with_colon) + " " +
                            res.getString(R.string.to_be_determine));
                    row.checkInText.setVisibility(View.GONE);
                }

                //***************************************************************************
                //					Set Time
                //***************************************************************************

                StringBuilder timeSpent = new StringBuilder();

                // A custom start shows its startType text instead of clock times. It turns red
                // when it equals the cancelled string after trimming, and uses faded colours for
                // past events.
                if (schedule.customStart) {
                    //work with custom start
                    timeSpent.append(schedule.startType);
                    if (schedule.past == true) {
                        if (!TextUtils.isEmpty(timeSpent.toString()) && timeSpent.toString()
                                .trim().equalsIgnoreCase(res.getString(R.string.cancelled))) {
                            row.timeText.setTextColor(res.getColor(R.color
                                    .red_cross_color_40_per_transparent));
                        } else {
                            row.timeText.setTextColor(res.getColor(R.color.color_disable));
                        }
                    } else {
                        if (!TextUtils.isEmpty(timeSpent.toString()) && timeSpent.toString()
                                .trim().equalsIgnoreCase(res.getString(R.string.cancelled))) {
                            row.timeText.setTextColor(res.getColor(R.color.red_cross_color));
                        } else {
                            row.timeText.setTextColor(res.getColor(R.color.primary_text));
                        }
                    }

                } else {

                    if (schedule.past == true) {
                        row.timeText.setTextColor(res.getColor(R.color.color_disable));
                    } else {
                        row.timeText.setTextColor(res.getColor(R.color.primary_text));
                    }

                    // startTime and endTime are minutes since midnight. "1110" gives
                    // formatTime12Hour(18, 30, true); with endTime "1200" and a duration above 0
                    // the range ends at formatTime12Hour(20, 0, true). Without a positive duration
                    // only the start is shown.
                    if (!TextUtils.isEmpty(schedule.startTime)) {

                        int minStart = Integer.parseInt(schedule.startTime);
                        String startStr = UiUtils.formatTime12Hour(minStart / 60, minStart % 60, true);
                        if (!TextUtils.isEmpty(schedule.endTime) && schedule.duration > 0) {

                            int minEnd = Integer.parseInt(schedule.endTime);
                            timeSpent.append(startStr + " - " + UiUtils.formatTime12Hour(minEnd / 60,
                                    minEnd % 60, true));
                        } else {
                            timeSpent.append(startStr);
                        }
                    }
                }
                row.timeText.setText(timeSpent);

                // Reset to visible first, because a recycled row may have hidden it for a paid
                // event or an unrecorded past status.
                row.goingText.setVisibility(View.VISIBLE);

                if (schedule.isPaidEvent()) {
                    row.goingText.setVisibility(View.GONE);
                } else if (schedule.past == true) {
                    if (schedule.attendanceStatus == 1) {
                        row.goingText.setText(R.string.present_caps);
                        row.goingText.setTextColor(res.getColor(R.color.primary_color));
                        row.goingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                .ic_action_tick_sel, 0);

                    } else if (schedule.attendanceStatus == 2) {
                        row.goingText.setText(R.string.absent_caps);
                        row.goingText.setTextColor(res.getColor(R.color.red_cross_color));
                        row.goingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                .ic_action_cross_sel, 0);
                    } else {
                        row.goingText.setVisibility(View.GONE);
                    }

                    // Past rows open the past-event attendance screen for non-followers and do
                    // nothing for followers. The schedule travels through
                    // MainApplication.setSelectedSchedule rather than as an intent extra.
                    row.goingText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (schedule.follower == false) {
                                Intent intent = new Intent(activity, schedule.past ?
                                        SetAttendanceByMemberForPastEventActivity.class :
                                        SetAttendanceByMemberForFutureEventActivity.class);
                                ((MainApplication) activeInstance.getApplication()).setSelectedSchedule(schedule);
                                activeInstance.startActivity(intent);
                            }
                        }
                    });
                } else {
                    if (schedule.attendance == 1) {
                        row.goingText.setText(R.string.going);
                        row.goingText.setTextColor(res.getColor(R.color.primary_color));
                        row.goingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                .ic_action_tick_sel, 0);

                    } else if (schedule.attendance == 0) {
                        row.goingText.setText(R.string.maybe);
                        row.goingText.setTextColor(res.getColor(R.color.primary_color));
                        row.goingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                .ic_action_q, 0);
                    } else if (schedule.attendance == 2) {
                        row.goingText.setText(R.string.not_going);
                        row.goingText.setTextColor(res.getColor(R.color.red_cross_color));
                        row.goingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                .ic_action_cross_sel, 0);
                    } else {
                        row.goingText.setText(R.string.attendance);
                        row.goingText.setTextColor(res.getColor(R.color.primary_text));
                        row.goingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                                .ic_action_none_orange, 0);
                    }

                    // Non-followers open the attendance screen. Followers get a quick picker that
                    // marks their own attendance directly; sign-up-only events omit "maybe",
                    // giving [going, not going].
                    row.goingText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (schedule.follower == false) {
                                Intent intent = new Intent(activity, schedule.past ?
                                        SetAttendanceByMemberForPastEventActivity.class :
                                        SetAttendanceByMemberForFutureEventActivity.class);
                                ((MainApplication) activeInstance.getApplication()).setSelectedSchedule(schedule);
                                activeInstance.startActivity(intent);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(res.getString(R.string.i_am_going) + "?");
                                ArrayList<String> options = new ArrayList<>();
                                options.add(res.getString(R.string.going));
                                if (schedule.volunteerOnly == false) {
                                    options.add(res.getString(R.string.maybe));
                                }
                                options.add(res.getString(R.string.not_going));

                                final CharSequence[] items = options.toArray(new String[options
                                        .size()]);
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Choosing the label already shown only closes the picker,
                                        // so no request is sent. An unset attendance shows the
                                        // attendance string, so any choice then sends.
                                        if (row.goingText.getText().toString().equalsIgnoreCase
                                                (items[item].toString())) {
                                            activeInstance.dialog.dismiss();
                                            return;
                                        }
                                        // The chosen label maps to a value: going to 1, maybe to
                                        // 0, anything else to 2. The null memberId makes
                                        // markAttend leave out the memberId parameter.
                                        if (items[item].toString().equalsIgnoreCase(res.getString
                                                (R.string.going))) {
                                            activeInstance.getScheduleActions().markAttend
                                                    (schedule.scheduleId, null, 1,
                                                            schedule.teamName);
                                        } else if (items[item].toString().equalsIgnoreCase(res
                                                .getString(R.string.maybe))) {
                                            activeInstance.getScheduleActions().markAttend
                                                    (schedule.scheduleId, null, 0, schedule.teamName);

                                        } else {
                                            activeInstance.getScheduleActions().markAttend
                                                    (schedule.scheduleId, null, 2,
                                                            schedule.teamName);
                                        }
                                    }
                                });
                                // The picker takes the shared dialog slot, so it replaces any
                                // dialog from showCustomDialog and is itself dismissed by onPause.
                                if (activeInstance.dialog != null) {
                                    activeInstance.dialog.dismiss();
                                }
                                activeInstance.dialog = builder.create();

                                // Swallows a first search-key press, like the other dialogs on
                                // this screen.
                                activeInstance.dialog.setOnKeyListener(new DialogInterface
                                        .OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                         KeyEvent event) {
                                        if (KeyEvent.KEYCODE_SEARCH == keyCode && event
                                                .getRepeatCount() == 0) {
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                activeInstance.dialog.setCanceledOnTouchOutside(true);
                                activeInstance.dialog.show();
                            }
                        }

                    });
                }


                //***********************************************************************
                // Set Carpool, Volunteer, Favorite and Live coverage
                //***********************************************************************

                //carpool
                if (schedule.past == false && schedule.follower == false && !schedule.isPaidEvent()) {
                    // Carpool appears only for future events, for non-followers and for unpaid
                    // events; the filled icon shows that pooling is on.
                    row.carpoolText.setVisibility(View.VISIBLE);

                    if (schedule.pooling) {
                        row.carpoolText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carpool_filled, 0, 0, 0);
                    } else {
                        row.carpoolText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.carpool, 0, 0, 0);
                    }

                    row.carpoolText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedSchedule is set first, because launchCarpoolScreen and its
                            // server round trip read the schedule from there.
                            activeInstance.selectedSchedule = schedule;
                            activeInstance.launchCarpoolScreen();

                        }
                    });
                } else {
                    row.carpoolText.setVisibility(View.GONE);
                }


                // The sign-up icon appears for sign-up-only events that are not paid.
                if (schedule.volunteerOnly && !schedule.isPaidEvent()) {
                    row.signupEventIcon.setVisibility(View.VISIBLE);
                } else {
                    row.signupEventIcon.setVisibility(View.GONE);
                }

                if (schedule.past == true) {
                    row.scheduleInfoText.setTextColor(res.getColor(R.color.color_disable));
                }

                // Joins the applicable labels with " | ": a public, member-only event gives the
                // public_event string, " | ", then the selected_participants string. The view is
                // hidden when no label applies.
                StringBuilder scheduleInfo = new StringBuilder();
                if (schedule.publicEvent) {
                    scheduleInfo.append(res.getString(R.string.public_event));
                }

                if (schedule.volunteerOnly) {
                    if (!scheduleInfo.toString().isEmpty()) {
                        scheduleInfo.append(" | ");
                    }
                    scheduleInfo.append(res.getString(R.string.signup_event));
                }

                if (schedule.memberOnly) {
                    if (!scheduleInfo.toString().isEmpty()) {
                        scheduleInfo.append(" | ");
                    }
                    scheduleInfo.append(res.getString(R.string.selected_participants));
                }

                if (!scheduleInfo.toString().isEmpty()) {
                    row.scheduleInfoText.setText(scheduleInfo);
                    row.scheduleInfoText.setVisibility(View.VISIBLE);
                } else {
                    row.scheduleInfoText.setVisibility(View.GONE);
                }

                //***********************************************************************
                //								Volunteer
                //***********************************************************************
                if (schedule.follower == false && !schedule.isPaidEvent() && (schedule.signupItemsVolunteered != 0
                        || schedule.hasItemsToSignup
                        || schedule.signupItemsCount != 0)) {
                    // The red icon is used when nobody has volunteered, sign-up is closed and
                    // items exist. Otherwise the faded icon is used when nothing was volunteered,
                    // and the plain icon when something was.
                    if (schedule.signupItemsVolunteered == 0 && schedule.signupClosed && schedule.signupItemsCount > 0) {
                        row.volunteerIcon.setVisibility(View.VISIBLE);
                        row.volunteerIcon
                                .setImageResource(R.drawable.ic_action_volunteers_red);
                        if (schedule.past == true) {
                            // Both alpha paths give the same 40% for past events: 0.4f on newer
                            // APIs, and 102 of 255 through the older integer setter.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                row.volunteerIcon.setAlpha(0.4f);
                            } else {
                                row.volunteerIcon.setAlpha(102);
                            }
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                row.volunteerIcon.setAlpha(1.0f);
                            } else {
                                row.volunteerIcon.setAlpha(255);
                            }
                        }
                        row.volunteerIcon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // The click handlers in both volunteer branches behave
                                // identically. If licensed, a locked event blocks users who lack
                                // the 8192 privilege bit and have not answered 1; anyone else
                                // opens the sign-up screen with a plain startActivity, not for a
                                // result.
                                if (LicenceManager.checkFeatureAvailable(activeInstance, "teamEventSignupItems", schedule.teamId)) {
                                    boolean isLocked = schedule.attendanceLocked;

                                    //if isAttendanceLocked and current user is not admin/manager stop here
                                    if (isLocked && !Person.hasPrivilege(schedule.privilege, 8192)
                                            && schedule.attendance != 1) {
                                        Bundle args = new Bundle(2);
                                        args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                                        args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string
                                                .event_locked_feature_blocked_msg));
                                        activeInstance.showCustomDialog(1, args);
                                    } else {
                                        ((MainApplication) activeInstance.getApplication()).setItemCount(schedule.privilege);
                                        Intent intent = new Intent(activity, RegisterSignupItemsActivity.class);
                                        intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP", (schedule.attendance != 1));
                                        intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", schedule.privilege);
                                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                        intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", schedule.signupItemsCount);
                                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS", (schedule.invitees != null ? schedule.invitees : new ArrayList()));
                                        if (!schedule.customStart) {
                                            intent.putExtra("RegisterSignupItemsActivity#START_TIME", schedule.startTime);
                                            intent.putExtra("RegisterSignupItemsActivity#END_TIME", schedule.endTime);
                                        }
                                        activeInstance.startActivity(intent);
                                    }
                                }
                            }
                        });

                    } else {
                        row.volunteerIcon.setVisibility(View.VISIBLE);

                        if (schedule.signupItemsVolunteered == 0) {
                            row.volunteerIcon.setImageResource(R.drawable.ic_action_volunteers_fade);
                        } else {
                            row.volunteerIcon
                                    .setImageResource(R.drawable.ic_action_volunteers);
                        }
                        if (schedule.past == true) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                row.volunteerIcon.setAlpha(0.4f);
                            } else {
                                row.volunteerIcon.setAlpha(102);
                            }
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                row.volunteerIcon.setAlpha(1.0f);
                            } else {
                                row.volunteerIcon.setAlpha(255);
                            }
                        }
                        row.volunteerIcon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                if (LicenceManager.checkFeatureAvailable(activeInstance, "teamEventSignupItems", schedule.teamId)) {
                                    boolean isLocked = schedule.attendanceLocked;

                                    //if isAttendanceLocked and current user is not admin/manager stop here
                                    if (isLocked && !Person.hasPrivilege(schedule.privilege, 8192)
                                            && schedule.attendance != 1) {
                                        Bundle args = new Bundle(2);
                                        args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                                        args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string
                                                .event_locked_feature_blocked_msg));
                                        activeInstance.showCustomDialog(1, args);
                                    } else {
                                        ((MainApplication) activeInstance.getApplication()).setItemCount(schedule.privilege);
                                        Intent intent = new Intent(activity, RegisterSignupItemsActivity.class);
                                        intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP", (schedule.attendance != 1));
                                        intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", schedule.privilege);
                                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                        intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", schedule.signupItemsCount);
                                        intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS", (schedule.invitees != null ? schedule.invitees : new ArrayList()));
                                        if (!schedule.customStart) {
                                            intent.putExtra("RegisterSignupItemsActivity#START_TIME", schedule.startTime);
                                            intent.putExtra("RegisterSignupItemsActivity#END_TIME", schedule.endTime);
                                        }
                                        activeInstance.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    row.volunteerIcon.setVisibility(View.GONE);
                }

                //***********************************************************************
                //								Refreshment Item
                //***********************************************************************
                if (schedule.follower == false && !schedule.isPaidEvent()) {
                    // Refreshment icon
                    row.refreshmentIcon.setVisibility(View.VISIBLE);
                    if (schedule.past == true) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            row.refreshmentIcon.setAlpha(0.4f);
                        } else {
                            row.refreshmentIcon.setAlpha(102);
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            row.refreshmentIcon.setAlpha(1.0f);
                        } else {
                            row.refreshmentIcon.setAlpha(255);
                        }
                    }
                    if (schedule.refreshmentVolunteer != null && schedule.refreshmentVolunteer == true) {
                        row.refreshmentIcon.setImageResource(R.drawable.ic_bringing_item_selected);
                    } else {
                        row.refreshmentIcon.setImageResource(R.drawable.ic_bringing_item);
                    }

                    row.refreshmentIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onImBringingClicked(schedule);
                        }
                    });
                } else {
                    row.refreshmentIcon.setVisibility(View.GONE);
                }

                //***********************************************************************
                //
                //						Event scores
                //
                //***********************************************************************

                row.eventScoresText.setOnClickListener(null);

                // Scores appear only for past or current events that allow scores. The listener
                // was cleared just before this, so a recycled row does not keep an edit action;
                // only holders of privilege bit 2097152 get one.
                if ((schedule.past == false && schedule.current == false) || schedule.addScore == false) {
                    row.eventScoresText.setVisibility(View.GONE);

                } else {
                    row.eventScoresText.setVisibility(View.VISIBLE);

                    if (Person.hasPrivilege(schedule.privilege, 2097152)) {
                        row.eventScoresText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, EditMatchScoresActivity.class);

                                // Without a score the editor opens with just the team, date,
                                // opponent and ids. With one, only the first attachment URL is
                                // passed.
                                if (schedule.score != null) {
                                    intent.putExtra("EditMatchScoresActivity#MATCH_NOTES", schedule.score.notes);
                                    intent.putExtra("EditMatchScoresActivity#POINTS_LOST", schedule.score.pointsLost);
                                    intent.putExtra("EditMatchScoresActivity#POINTS_SCORED", schedule.score.pointsScored);
                                    intent.putExtra("EditMatchScoresActivity#GAME_RESULT", schedule.score.gameResult);
                                    intent.putExtra("EditMatchScoresActivity#SCORE_ID", schedule.score.scoreId);
                                    if (schedule.score.attachments != null && !schedule.score.attachments
                                            .isEmpty()) {
                                        intent.putExtra("EditMatchScoresActivity#ATTACHED_IMAGE_URL", schedule.score.attachments
                                                .get(0));
                                    }
                                    intent.putExtra("EditMatchScoresActivity#OVERTIME", schedule.score.overtime);
                                }

                                intent.putExtra("EditMatchScoresActivity#HOME_TEAM_NAME", schedule.teamName);
                                intent.putExtra("EditMatchScoresActivity#MATCH_DATE", schedule.date);
                                intent.putExtra("EditMatchScoresActivity#OPPONENT_TEAM_NAME", schedule.opponentTeamName);
                                intent.putExtra("EditMatchScoresActivity#SCHEDULE_ID", schedule.scheduleId);
                                intent.putExtra("EditMatchScoresActivity#TEAM_ID", schedule.teamId);
                                intent.putExtra("EditMatchScoresActivity#SCHEDULE_TYPE", schedule.type);
                                intent.putExtra("EditMatchScoresActivity#PRIVILEGE", schedule.privilege);
                                activeInstance.startActivity(intent);
                            }
                        });
                    }

                    String score;

                    row.eventScoresText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (schedule.score != null) {

                        // gameResult 0 uses the awaiting text, 1 the win text, 3 the draw text,
                        // and any other value the loss text. With both points present, for example
                        // 3 scored and 1 lost on result 1, match_win_status is formatted with "3"
                        // and "1". A -1 on either side picks the "_with_attachment" variant, which
                        // has no numbers.
                        if (schedule.score.gameResult == 0) {

                            row.eventScoresText.setTextColor(res.getColor(R.color.primary_text));
                            if (schedule.score.pointsScored != -1 && schedule.score
                                    .pointsLost != -1) {
                                score = String.format(res.getString(R.string
                                        .match_await_status), "" + schedule.score.pointsScored,
                                        "" + schedule.score.pointsLost);
                            } else {
                                score = res.getString(R.string
                                        .match_await_status_with_attachment);
                            }

                        } else if (schedule.score.gameResult == 1) {
                            row.eventScoresText.setTextColor(res.getColor(R.color.primary_color));
                            if (schedule.score.pointsScored != -1 && schedule.score
                                    .pointsLost != -1) {
                                score = String.format(res.getString(R.string
                                        .match_win_status), "" + schedule.score.pointsScored,
                                        "" + schedule.score.pointsLost);
                            } else {
                                score = res.getString(R.string
                                        .match_win_status_with_attachment);

                            }

                        } else if (schedule.score.gameResult == 3) {
                            row.eventScoresText.setTextColor(res.getColor(R.color.primary_text));
                            if (schedule.score.pointsScored != -1 && schedule.score
                                    .pointsLost != -1) {
                                score = String.format(res.getString(R.string
                                        .match_draw_status), "" + schedule.score.pointsScored,
                                        "" + schedule.score.pointsLost);

                            } else {
                                score = res.getString(R.string
                                        .match_draw_status_with_attachment);
                            }

                        } else {
                            row.eventScoresText.setTextColor(res.getColor(R.color.red_cross_color));
                            if (schedule.score.pointsScored != -1 && schedule.score
                                    .pointsLost != -1) {
                                score = String.format(res.getString(R.string
                                        .match_lose_status), "" + schedule.score.pointsScored,
                                        "" + schedule.score.pointsLost);
                            } else {
                                score = res.getString(R.string
                                        .match_lose_status_with_attachment);
                            }

                        }

                        // Overtime appends "  'OT'" to whichever text was chosen.
                        if (schedule.score.overtime) {
                            score = score + "  'OT'";
                        }
                        if (schedule.score.attachments != null && !schedule.score.attachments
                                .isEmpty()) {

                            // The attachment icon sits at the end with padding 32. The compound
                            // drawables were cleared earlier in this block, so rows without
                            // attachments show none.
                            row.eventScoresText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                                    .drawable.ic_attachment_horizontal, 0);
                            row.eventScoresText.setCompoundDrawablePadding(32);
                        }
                    } else {
                        // No score object yet means the plain awaiting-score text.
                        row.eventScoresText.setTextColor(res.getColor(R.color.primary_text));
                        score = res.getString(R.string.score_awaiting);
                    }
                    row.eventScoresText.setText(score);

                }

                // The tag records the state as drawn, and the click handler reads it to decide
                // between add and remove.
                if (schedule.favourite) {
                    row.favoriteIcon.setImageResource(R.drawable.ic_action_fav_red);
                    row.favoriteIcon.setTag(true);
                } else {
                    row.favoriteIcon.setImageResource(R.drawable.ic_action_fav_red_disable);
                    row.favoriteIcon.setTag(false);
                }

                if (schedule.past == true) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        row.favoriteIcon.setAlpha(0.4f);
                    } else {
                        row.favoriteIcon.setAlpha(102);
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        row.favoriteIcon.setAlpha(1.0f);
                    } else {
                        row.favoriteIcon.setAlpha(255);
                    }
                }

                row.favoriteIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network the tap is ignored, and the icon does not change.
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            return;
                        }
                        Boolean markFavorite = (Boolean) v.getTag();
                        // On past events a favourite can only be removed: a tag of false, meaning
                        // not yet a favourite, returns without doing anything.
                        if (schedule.past == true && markFavorite == false) {
                            return;
                        }

                        MainApplication.flagT = true;
                        // The row flips at once, before the server answers. markFavorite's
                        // callback only logs, so the flipped state stays on screen whatever the
                        // response says. MainApplication.flagT is raised before the
                        // request is even sent.
                        schedule.favourite = !markFavorite;
                        notifyDataSetChanged();
                        // Sends the opposite of the drawn state, true to add and false to remove.
                        activeInstance.getScheduleActions().markFavorite(schedule.scheduleId, position, !markFavorite);

                    }
                });
                //***********************************************************************
                //								Live coverage
                //***********************************************************************

                if (schedule.live) {
                    // Live rows blink and open the live detail screen titled "name (type)", or
                    // whichever part exists.
                    row.liveCoverageLayout.setVisibility(View.VISIBLE);
                    row.liveCoverageText.setAnimation(blinkAnimation);

                    row.liveCoverageLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(activeInstance, LiveEventDetailActivity.class);
                            intent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", schedule.scheduleId);
                            intent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", schedule.type);
                            intent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", schedule.follower);
                            intent.putExtra("LiveEventDetailActivity#PRIVILAGE", schedule.privilege);
                            intent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", schedule.liveUpdates);
                            StringBuilder livetitle = new StringBuilder();
                            if (!TextUtils.isEmpty(schedule.scheduleName)) {
                                livetitle.append(schedule.scheduleName);
                            }
                            if (!TextUtils.isEmpty(schedule.type)) {
                                livetitle.append(" (" + schedule.type + ")");
                            }
                            intent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", livetitle.toString());

                            activeInstance.startActivity(intent);
                        }
                    });
                } else {
                    row.liveCoverageLayout.setVisibility(View.GONE);
                    // Clearing the animation and listener stops a recycled row from blinking or
                    // opening live coverage for an event that is not live.
                    row.liveCoverageText.setAnimation(null);
                    row.liveCoverageLayout.setOnClickListener(null);
                }

                // Past rows fade text and icons. Meeting, away, home and tournament types are bold
                // with their colours at 40%, and any other type is regular weight.
                if (schedule.past == true) {
                    row.teamNameText.setTextColor(res.getColor(R.color.color_disable));
                    row.carpoolText.setTextColor(res.getColor(R.color.color_disable));

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        row.overflowIcon.setAlpha(0.4f);
                        row.thumbnailImage.setAlpha(0.4f);
                    } else {
                        row.overflowIcon.setAlpha(102);
                        row.thumbnailImage.setAlpha(102);
                    }

                    // type is matched against localized strings, so these colours depend on the
                    // server sending the same words as the app's resources.
                    if (schedule.type.equalsIgnoreCase(res.getString(R.string.meeting))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color
                                .green_40_per_transparent));
                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.away_game))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color
                                .red_cross_color_40_per_transparent));

                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.home_game))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color
                                .primary_color_40_per_transparent));

                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.tournament))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color
                                .primary_text_40_per_transparent));

                    } else {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT);
                        row.sportTypeText.setTextColor(res.getColor(R.color.color_disable));
                    }
                } else {
                    row.teamNameText.setTextColor(res.getColor(R.color.secondary_text));
                    row.carpoolText.setTextColor(res.getColor(R.color.secondary_text));

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        row.overflowIcon.setAlpha(1.0f);
                        row.thumbnailImage.setAlpha(1.0f);
                    } else {
                        row.overflowIcon.setAlpha(255);
                        row.thumbnailImage.setAlpha(255);
                    }
                    if (schedule.type.equalsIgnoreCase(res.getString(R.string.meeting))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color.green));
                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.away_game))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color.red_cross_color));

                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.home_game))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color.primary_color));

                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.tournament))) {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT_BOLD);
                        row.sportTypeText.setTextColor(res.getColor(R.color.primary_text));

                    } else {
                        row.sportTypeText.setTypeface(Typeface.DEFAULT);
                        row.sportTypeText.setTextColor(res.getColor(R.color.primary_text));
                    }
                }

                // The overflow icon simply triggers the row's long click, so both open the
                // EventLongClickListener menu.
                row.overflowIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        row.rowLayout.performLongClick();
                    }
                });

                // The progress bar is hidden when loading completes, fails or is cancelled. The
                // null view and context check skips views that have already been detached.
                final ProgressBar thumbnailProgress = row.thumbnailProgress;
                ImageViewAware imageViewAware = new ImageViewAware(row.thumbnailImage, false);

                // Goes through the activity's loader with fresh options from createDisplayOptions.
                // ImageFailListener's own failure and cancel handling runs first, through the
                // super calls.
                activeInstance.getImageLoader().displayImage(schedule.thumbnail, imageViewAware, activeInstance.createDisplayOptions(), new ImageFailListener(activeInstance, imageViewAware) {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (view == null || view.getContext() == null) {
                            return;
                        }
                        if (thumbnailProgress != null) {
                            thumbnailProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        super.onLoadingFailed(s, view, failReason);
                        if (view == null || view.getContext() == null) {
                            return;
                        }
                        if (thumbnailProgress != null) {
                            thumbnailProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        super.onLoadingCancelled(s, view);
                        if (view == null || view.getContext() == null) {
                            return;
                        }
                        if (thumbnailProgress != null) {
                            thumbnailProgress.setVisibility(View.GONE);
                        }
                    }

                });

                // Logs the view event and stores the privilege in MainApplication. Paid events
                // then open the paid-event detail screen, which reads paymentInfo; all other
                // events open the regular view screen, with the schedule handed over through
                // setSelectedSchedule.
                row.rowLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.logScheduleEvent(activity, "event_view", schedule.teamId, null, schedule.type);
                        ((MainApplication) activity.getApplication()).setItemCount(schedule.privilege);

                        if (schedule.isPaidEvent()) {
                            Intent intent = new Intent(activity, PaidEventDetailActivity.class);
                            intent.putExtra("PaidEventDetailActivity#EVENT_ID", schedule.scheduleId);
                            intent.putExtra("PaidEventDetailActivity#EVENT_CREATE_DATE", schedule.date);
                            intent.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", schedule.paymentInfo.currencySymbol);
                            intent.putExtra("PaidEventDetailActivity#TEAM_NAME", schedule.teamName);
                            intent.putExtra("PaidEventDetailActivity#PRIVILEGE", schedule.privilege);
                            intent.putExtra("PaidEventDetailActivity#IS_ADMIN", schedule.admin);
                            intent.putExtra("PaidEventDetailActivity#IS_MANAGER", schedule.manager);
                            activeInstance.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, ViewScheduleActivity.class);
                            intent.putExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                            ((MainApplication) activity.getApplication()).setSelectedSchedule(schedule);
                            activeInstance.startActivity(intent);
                        }
                    }
                });

                // The long-click handler receives the adapter and the already-built title, team
                // and time text, so its menu can reuse them.
                row.rowLayout.setOnLongClickListener(new EventLongClickListener(this, schedule, res, row, team, scheduleTitle, timeSpent));
                bindChildAttendance(row, schedule);

                // Paid events get no overflow menu icon.
                row.overflowIcon.setVisibility(schedule.isPaidEvent() ? View.GONE : View.VISIBLE);

                row.paidEventText.setVisibility(schedule.isPaidEvent() ? View.VISIBLE : View.GONE);
                // Paid rows show ticket-sold and checked-in counts from paymentInfo. The
                // my-tickets link appears only when the user has paid.
                if (schedule.isPaidEvent()) {
                    row.ticketsSoldText.setVisibility(View.VISIBLE);
                    row.checkedInText.setVisibility(View.VISIBLE);
                    row.myTicketsText.setVisibility(schedule.paid ? View.VISIBLE : View.GONE);
                    row.ticketsSoldText.setText(res.getString(R.string.ticket_sold) + ": " + schedule.paymentInfo.ticketsSold);
                    row.checkedInText.setText(res.getString(R.string.checked_in) + ": " + schedule.paymentInfo.membersCheckedIn);
                    row.myTicketsText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainApplication) activeInstance.getApplication()).setItemCount(schedule.privilege);

                            Intent intent = new Intent(activeInstance, TicketDetailActivity.class);
                            // The ticket screen is keyed by the stored user email and the event
                            // id. The payment gateway is added only when payee info exists.
                            intent.putExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL", PreferenceStore.getUserEmailId());
                            intent.putExtra("TicketDetailActivity#EVENT_ID", schedule.scheduleId);
                            if (schedule.paymentInfo != null && schedule.paymentInfo.payeeInfo != null) {
                                intent.putExtra("TicketDetailActivity#PAYMENT_GATEWAY", schedule.paymentInfo.payeeInfo.paymentGateway);
                            }
                            // 1: admin, 2: manager, 0: buyer
                            int persimmission = schedule.admin ? 1 : (schedule.manager || Person.hasPrivilege(schedule.privilege, 8192) || Person.hasPrivilege(schedule.privilege, 67108864) || Person.hasPrivilege(schedule.privilege, 16777216)) ? 2 : 0;
                            ((MainApplication) activeInstance.getApplication()).pageNumber = persimmission;
                            // Anyone who is neither admin nor manager under that mapping, that is
                            // value 0, opens the ticket screen in view-only mode. The value is
                            // also stored in MainApplication.pageNumber.
                            intent.putExtra("TicketDetailActivity#TICKET_DETAIL_VIEW_ONLY_MODE", !(Schedule.isManager(persimmission) || Schedule.isAdmin(persimmission)));
                            activeInstance.startActivity(intent);

                        }
                    });

                    // Admin takes precedence over manager for the label, and the label is hidden
                    // when the user is neither.
                    if (schedule.admin) {
                        row.managerLabelText.setText(R.string.admin);
                    } else if (schedule.manager) {
                        row.managerLabelText.setText(R.string.manager);
                    }

                    row.managerLabelText.setVisibility((schedule.admin || schedule.manager) ? View.VISIBLE : View.GONE);
                } else {
                    row.ticketsSoldText.setVisibility(View.GONE);
                    row.checkedInText.setVisibility(View.GONE);
                    row.myTicketsText.setVisibility(View.GONE);
                    row.managerLabelText.setVisibility(View.GONE);
                }

                // The separator shows when any of the favourite, going, tickets, carpool,
                // refreshment or volunteer views is visible after this bind.
                row.separatorView.setVisibility((row.favoriteIcon.getVisibility() == View.VISIBLE ||
                        row.goingText.getVisibility() == View.VISIBLE ||
                        row.myTicketsText.getVisibility() == View.VISIBLE ||
                        row.carpoolText.getVisibility() == View.VISIBLE ||
                        row.refreshmentIcon.getVisibility() == View.VISIBLE ||
                        row.volunteerIcon.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, so the RecyclerView adds the row itself.
            return new ScheduleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_schedule_list, parent, false));
        }


        /**
         * Replaces the groups and re-picks the day, which also rebuilds scheduleDates and redraws
         * the calendar. The caller must call notifyDataSetChanged afterwards, as loadSchedules
         * does.
         */
        public void updateSchedules(ArrayList<SchedulesByDate> scheduleGroups, int month,int year) {
            this.scheduleGroups = scheduleGroups;
            this.initScheduleList(month,year);
        }
    }

    //***********************************************************************************************
    // Handler class : Resets the pull-down refresh indicator and runs posted UI work
    //***********************************************************************************************
    private class ActivityHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine("ScheduleSortByDateActivity", "CustomHandler: handleMessage()");

            if (msg == null) {
                return;
            }

            // check if Activity is not null
            if (activityRef.get() == null) {
                Logger.logLine("ScheduleSortByDateActivity", "CustomHandler: handleMessage(): " +
                        "Activity/Fragment is NULL, stop handler exec");
                return; // no-op
            }

            // 0: reset pull-down refresh
            if (msg.what == 0) {
                Logger.logLine("ScheduleSortByDateActivity", "CustomHandler: handleMessage(): " +
                        "RESET_PULLDOWN_REFRESH");
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
        }

    }

    //***********************************************************************************************
    // ScheduleActions Class : To implement network requests/responses needed by this activity.
    //***********************************************************************************************
    public class ScheduleActions {

        /**
         * Null while paused. Callbacks test it to decide between UI work and cleanup alone.
         */
        private Activity activity;

        /**
         * Check and display network error, if the network is not available.
         *
         * @return whether network is available.
         */
        private boolean ensureNetwork() {
            // A failed check also hides progress, clears requestInProgress, stops the spinner and
            // shows the network dialog, so callers only need to return. A null activity returns
            // false without showing anything.
            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("ScheduleSortByDateActivity", "isNetworkAvailable(): No N/w " +
                        "Available");

                activeInstance.hideProgressIndicator();
                activeInstance.requestInProgress = false;
                activityHandler.sendEmptyMessage(0);

                Bundle args = new Bundle(2);
                args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activity.getResources().getString(R.string
                        .network_not_available_title));
                args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string
                        .network_not_available_msg));
                showCustomDialog(1, args);
                return false;
            }

            return true;
        }

        /**
         * Cancels the given schedule
         */
        public void cancelSchedule(final String scheduleId) {

            // The guard is taken before the activity and network checks, so each early return must
            // release it, as both do here. Only one guarded request can run at a time, and any
            // other call made meanwhile is silently ignored.
            Logger.logLine("ScheduleSortByDateActivity", "cancelSchedule()");

            if (!activeInstance.requestInProgress) {

                activeInstance.requestInProgress = true;

                if (activity == null) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                if (!ensureNetwork()) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                activeInstance.showProgressIndicator();

                final Resources res = activeInstance.getResources();

                Call<CommonResponse> cancelScheduleCall = RequestManager.getInstance()
                        .getCancelScheduleService(activity).cancelSchedule(scheduleId);
                activeInstance.networkCalls.add(cancelScheduleCall);
                cancelScheduleCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        RequestManager.getInstance().resetCancelScheduleService();
                        // While paused, the callback releases the guard and the progress indicator
                        // and removes the call, then returns without touching the UI.
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null)
                            return;
                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        activeInstance.hideProgressIndicator();
                        Logger.logMessage("ScheduleSortByDateActivity", "cancelSchedule(): ERROR "
                                + "Case");

                        // A call cancelled through Call.cancel produces no error dialog; only real
                        // failures do.
                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                            args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", res.getString(R.string
                                    .network_error_event_cancel_failed));
                            activeInstance.showCustomDialog(1, args);

                        }

                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetCancelScheduleService();
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null)
                            return;

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        Logger.logMessage("ScheduleSortByDateActivity", "cancelSchedule(): Success " +
                                "Case");

                        if (response != null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                // On 200 the list reloads for the current month. Progress is not
                                // hidden here, because the reload shows and hides its own
                                // indicator.
                                if (commonResponse.status == 200) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "cancelSchedule " +
                                            ": " +
                                            "success 200");

                                    MainApplication.flagT = true;

                                    refreshScheduleList();

                                    AnalyticsEvents.logScheduleEvent(activity, "event_cancelled", null, scheduleId, null);

                                } else {
                                    Logger.logMessage("ScheduleSortByDateActivity", "cancelSchedule" +
                                            "(): Success Case: error case");
                                    activeInstance.hideProgressIndicator();

                                    if (commonResponse.error != null) {
                                        Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                                commonResponse.error.code);
                                        Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                                commonResponse.error.msg);
                                        showMessageText(commonResponse.error.msg);
                                    }
                                }
                            } else {
                                activeInstance.hideProgressIndicator();
                            }

                        } else {

                            activeInstance.hideProgressIndicator();
                            if (response != null) {

                                Logger.logMessage("ScheduleSortByDateActivity", "cancelSchedule" +
                                        "(): Un-success Case: " + response.message());
                                // A non-2xx body is parsed as a CommonResponse so the server's
                                // message can be shown. When that fails, the cancel-failed string
                                // is shown instead.
                                CommonResponse commonResponse = ResponseParser
                                        .parseCommonResponse(response.errorBody());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            commonResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            commonResponse.error.msg);
                                    showMessageText(commonResponse.error
                                            .msg);
                                } else {
                                    showMessageRes(R.string
                                            .network_error_event_cancel_failed);
                                }
                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity", "cancelSchedule" +
                                        "(): Un-success Case");
                                showMessageRes(R.string
                                        .network_error_event_cancel_failed);
                            }
                        }

                    }

                });
            }
        }

        /**
         * Check if user location is added
         */
        public void checkUserLocation(final Schedule schedule) {

            // Asks the server for the user's saved location. Non-zero coordinates mean an address
            // exists: the preference is stored and launchCarpoolScreen runs again, now going to
            // the carpool list. Otherwise the address screen opens for this schedule.
            Logger.logLine("ScheduleSortByDateActivity", "checkUserLocation()");

            if (!activeInstance.requestInProgress) {

                activeInstance.requestInProgress = true;

                if (activity == null) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                if (!ensureNetwork()) {
                    activeInstance.requestInProgress = false;
                    return;
                }
                activeInstance.showProgressIndicator();
                Call<UserLocationResponse> userLocationResponseCall = RequestManager
                        .getInstance().getUserLocationService(activity).getLocation();
                activeInstance.networkCalls.add(userLocationResponseCall);
                userLocationResponseCall.enqueue(new Callback<UserLocationResponse>() {

                    // Shared by the 200-with-error path and the error-body path, so both route the
                    // same error code to the address screen and show any other message as text.
                    private void handleLocationError(final int errorCode, final String errorMessage) {
                        // 2005: the user has no saved location
                        if (errorCode == 2005) {
                            Logger.logMessage("ScheduleSortByDateActivity", "User location Not exist");
                            Intent intent = new Intent(activity, CarpoolAddressActivity.class);
                            intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                            intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                            intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                            intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                            intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                            intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                            intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", (schedule.attendance == 1));
                            intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE", (schedule.admin || Person.hasPrivilege(schedule.privilege, 8192)));
                            activeInstance.startActivity(intent);
                        } else {
                            activeInstance.showMessageText(errorMessage);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserLocationResponse> call, Throwable t) {
                        RequestManager.getInstance().resetUserLocationService();

                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        activeInstance.hideProgressIndicator();
                        Logger.logMessage("ScheduleSortByDateActivity",
                                "checkUserLocation(): ERROR Case");

                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string
                                    .app_name));
                            args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string
                                    .network_error));
                            activeInstance.showCustomDialog(1, args);
                        }

                    }

                    @Override
                    public void onResponse(Call<UserLocationResponse> call, Response<UserLocationResponse> response) {

                        RequestManager.getInstance().resetUserLocationService();

                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }

                        if (activity == null)
                            return;

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;

                        Logger.logMessage("ScheduleSortByDateActivity", "checkUserLocation(): " +
                                "Success Case");

                        if (response != null && response.isSuccessful()) {
                            UserLocationResponse userLocationResponse = response.body();

                            if (userLocationResponse != null) {
                                if (userLocationResponse.status == 200) {

                                    Logger.logMessage("ScheduleSortByDateActivity", "User location" +
                                            " check done");

                                    // This is the app's model Location, not
                                    // android.location.Location.
                                    com.brirorix.instateam.model.Location location = userLocationResponse.location;
                                    // A latitude or longitude of exactly 0.0 counts as no saved
                                    // location. For example lat 0.0 with lon 12.3 opens the
                                    // address screen.
                                    if (location != null && location.lat != 0.0 && location.lon != 0.0) {
                                        MainApplication.flagT = true;

                                        activeInstance.hideProgressIndicator();

                                        Logger.logMessage("ScheduleSortByDateActivity", "User " +
                                                "location Found");

                                        // Storing the preference before relaunching makes
                                        // launchCarpoolScreen skip this request and open the list,
                                        // so the two methods do not call each other again.
                                        PreferenceStore.setUserAddressFoundOnServer(true);
                                        activeInstance.selectedSchedule = schedule;
                                        activeInstance.launchCarpoolScreen();
                                    } else {
                                        Logger.logMessage("ScheduleSortByDateActivity", "User " +
                                                "location Not exist");
                                        activeInstance.hideProgressIndicator();
                                        Intent intent = new Intent(activity, CarpoolAddressActivity.class);
                                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                                        intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                                        intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                        intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                                        intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                                        intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", (schedule.attendance == 1));
                                        intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE", (schedule.admin || Person.hasPrivilege(schedule.privilege, 8192)));
                                        activeInstance.startActivity(intent);

                                    }

                                } else {
                                    Logger.logMessage("ScheduleSortByDateActivity", "checkUserLocation(): " +
                                            "Success Case: error case");
                                    activeInstance.hideProgressIndicator();

                                    if (userLocationResponse.error != null) {
                                        Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                                userLocationResponse.error.code);
                                        Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                                userLocationResponse.error.msg);
                                        handleLocationError(userLocationResponse.error.code, userLocationResponse.error.msg);
                                    }
                                }
                            } else {
                                activeInstance.hideProgressIndicator();
                            }

                        } else {

                            activeInstance.hideProgressIndicator();
                            if (response != null) {
                                Logger.logMessage("ScheduleSortByDateActivity", "checkUserLocation" +
                                        "(): " +
                                        "Un-success Case: " + response.message());
                                CommonResponse commonResponse = ResponseParser
                                        .parseCommonResponse(response.errorBody());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            commonResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            commonResponse.error.msg);
                                    handleLocationError(commonResponse.error.code, commonResponse.error.msg);
                                } else {
                                    activeInstance.showMessageRes(R.string
                                            .network_error);
                                }
                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity",
                                        "checkUserLocation(): Un-success Case");
                                activeInstance.showMessageRes(R.string
                                        .network_error);
                            }
                        }

                    }
                });
            }
        }

        /**
         * Deletes the given schedules
         */
        public void deleteSchedules(final HashMap<String, String> params) {

            // Unlike the guarded requests, this does not use requestInProgress, so it can run
            // alongside them. Null values are stripped from params before sending, and params'
            // "scheduleId" is read afterwards for analytics.
            Logger.logLine("ScheduleSortByDateActivity", "deleteSchedules()");

            if (activity == null) {
                return;
            }

            if (!ensureNetwork()) {
                return;
            }

            activeInstance.showProgressIndicator();

            final Resources res = activeInstance.getResources();

            Call<DeleteScheduleResponse> deleteScheduleResponseCall = RequestManager.getInstance()
                    .getDeleteScheduleService(activity).deleteSchedule(UiUtils.removeNullValues(params));
            activeInstance.networkCalls.add(deleteScheduleResponseCall);
            deleteScheduleResponseCall.enqueue(new Callback<DeleteScheduleResponse>() {
                @Override
                public void onFailure(Call<DeleteScheduleResponse> call, Throwable t) {
                    RequestManager.getInstance().resetDeleteScheduleService();

                    if (activeInstance != null && activity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.networkCalls.remove(call);
                    }
                    if (activity == null)
                        return;
                    activeInstance.networkCalls.remove(call);
                    activeInstance.hideProgressIndicator();
                    Logger.logMessage("ScheduleSortByDateActivity", "deleteSchedules(): ERROR "
                            + "Case");

                    if (!call.isCanceled()) {
                        Bundle args = new Bundle(2);
                        args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                        args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", res.getString(R.string
                                .network_error_event_delete_failed));
                        activeInstance.showCustomDialog(1, args);

                    }
                }

                @Override
                public void onResponse(Call<DeleteScheduleResponse> call, Response<DeleteScheduleResponse> response) {
                    RequestManager.getInstance().resetDeleteScheduleService();
                    if (activeInstance != null && activity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.networkCalls.remove(call);
                    }
                    if (activity == null)
                        return;

                    activeInstance.networkCalls.remove(call);
                    Logger.logMessage("ScheduleSortByDateActivity", "deleteSchedules(): Success " +
                            "Case");

                    if (response != null && response.isSuccessful()) {
                        DeleteScheduleResponse deleteScheduleResponse = response.body();
                        if (deleteScheduleResponse != null) {
                            if (deleteScheduleResponse.status == 200) {
                                Logger.logMessage("ScheduleSortByDateActivity", "deleteSchedules " +
                                        ": " +
                                        "success 200");

                                MainApplication.flagT = true;

                                refreshScheduleList();

                                AnalyticsEvents.logScheduleEvent(activity, "event_delete", null, params.get("scheduleId"), null);

                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity", "deleteSchedules" +
                                        "(): Success Case: error case");
                                activeInstance.hideProgressIndicator();

                                if (deleteScheduleResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            deleteScheduleResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            deleteScheduleResponse.error.msg);
                                    showMessageText(deleteScheduleResponse.error.msg);
                                }
                            }
                        } else {
                            activeInstance.hideProgressIndicator();
                        }

                    } else {

                        activeInstance.hideProgressIndicator();
                        if (response != null) {

                            Logger.logMessage("ScheduleSortByDateActivity", "deleteSchedules" +
                                    "(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                        commonResponse.error.code);
                                Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                        commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string
                                        .network_error_event_delete_failed);
                            }
                        } else {
                            Logger.logMessage("ScheduleSortByDateActivity", "deleteSchedules" +
                                    "(): Un-success Case");
                            showMessageRes(R.string
                                    .network_error_event_delete_failed);
                        }
                    }

                }
            });
        }

        /**
         * Mark check in for event
         *
         * @param eventScheduleId schedule id of event
         * @param teamId          schedule team Id
         * @param teamName        schedule team name
         */
        public void eventCheckIn(final String eventScheduleId, final String teamId, final String teamName) {

            // The guard is released on every early return. An empty schedule id stops the request
            // before any network check.
            Logger.logLine("ScheduleSortByDateActivity", "eventCheckInFor()");

            if (!activeInstance.requestInProgress) {

                activeInstance.requestInProgress = true;

                if (activity == null || TextUtils.isEmpty(eventScheduleId)) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                if (!ensureNetwork()) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                activeInstance.showProgressIndicator();

                HashMap<String, String> params = new HashMap<>();
                params.put("scheduleId", eventScheduleId);

                // The coordinates come from the position stored in PreferenceStore and are sent as
                // strings: a latitude of 51.5 is sent as "51.5".
                Location gps = PreferenceStore.getGpsLocation();
                params.put("lat", "" + gps.getLatitude());
                params.put("lon", "" + gps.getLongitude());

                Call<CommonResponse> commonResponseCall = RequestManager.getInstance()
                        .getScheduleService(activity).checkIn(UiUtils.removeNullValues(params));
                activeInstance.networkCalls.add(commonResponseCall);
                commonResponseCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null)
                            return;

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        activeInstance.hideProgressIndicator();
                        Logger.logMessage("ScheduleSortByDateActivity",
                                "eventCheckInFor(): ERROR Case");

                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string
                                    .app_name));
                            args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string
                                    .network_error_event_checkin_failed));
                            activeInstance.showCustomDialog(1, args);

                        }

                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null) {
                            return;
                        }

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        Logger.logMessage("ScheduleSortByDateActivity", "eventCheckInFor(): " +
                                "Success Case");

                        if (response != null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                if (commonResponse.status == 200) {
                                    Logger.logMessage("ScheduleSortByDateActivity",
                                            "eventCheckInFor(): Success Case : 200");
                                    // Success changes the row locally and redraws, without a
                                    // reload. It relies on selectedSchedule still being the row
                                    // that started the check-in.
                                    activeInstance.selectedSchedule.checkedIn = "true";
                                    if (activeInstance.scheduleAdapter != null) {
                                        activeInstance.scheduleAdapter.notifyDataSetChanged();
                                    }
                                    activeInstance.hideProgressIndicator();

                                    AnalyticsEvents.logItemClick(
                                            activity, "event", "event_check_in",
                                            "TeamId: " + teamId + ", " + "TeamName: " +
                                                    teamName);

                                } else {
                                    Logger.logMessage("ScheduleSortByDateActivity", "eventCheckInFor" +
                                            "()" +
                                            ": " +
                                            "Success Case: error case");
                                    activeInstance.hideProgressIndicator();

                                    if (commonResponse.error != null) {
                                        Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                                commonResponse.error.code);
                                        Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                                commonResponse.error.msg);
                                        showMessageText(commonResponse.error
                                                .msg);
                                    }
                                }
                            } else {
                                activeInstance.hideProgressIndicator();
                            }
                        } else {
                            activeInstance.hideProgressIndicator();
                            if (response != null) {

                                Logger.logMessage("ScheduleSortByDateActivity", "eventCheckInFor" +
                                        "(): " +
                                        "Un-success Case: " + response.message());
                                CommonResponse commonResponse = ResponseParser
                                        .parseCommonResponse(response.errorBody());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            commonResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            commonResponse.error.msg);
                                    showMessageText(commonResponse.error
                                            .msg);
                                } else {
                                    showMessageRes(R.string
                                            .network_error_event_checkin_failed);
                                }
                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity",
                                        "eventCheckInFor(): Un-success Case");
                                showMessageRes(R.string
                                        .network_error_event_checkin_failed);
                            }
                        }


                    }
                });
            }
        }

        /**
         * Loads details of schedule using its Id and offers to add it to the system calendar
         *
         * @param scheduleId schedule id of schedule
         * @param teamId     schedule team id
         */
        public void loadScheduleDetails(String scheduleId, String teamId) {

            // Fetches one event's details only to build the bundle for addToCalendar. Progress is
            // hidden after the calendar intent starts.
            Logger.logLine("ScheduleSortByDateActivity", "loadScheduleDetails()");

            if (!activeInstance.requestInProgress) {

                activeInstance.requestInProgress = true;

                if (activity == null) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                if (!ensureNetwork()) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                activeInstance.showProgressIndicator();

                Call<ScheduleDetailsResponse> scheduleDetailsResponseCall = RequestManager.getInstance()
                        .getViewScheduleService(activity).getScheduleDetails(scheduleId);
                activeInstance.networkCalls.add(scheduleDetailsResponseCall);
                scheduleDetailsResponseCall.enqueue(new Callback<ScheduleDetailsResponse>() {
                    @Override
                    public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t) {
                        RequestManager.getInstance().resetViewScheduleService();
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null)
                            return;
                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        activeInstance.hideProgressIndicator();
                        Logger.logMessage("ScheduleSortByDateActivity", "loadScheduleDetails(): " +
                                "ERROR " +
                                "Case");

                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string
                                    .app_name));
                            args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string
                                    .network_error));
                            activeInstance.showCustomDialog(1, args);

                        }

                    }

                    @Override
                    public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> response) {

                        RequestManager.getInstance().resetViewScheduleService();
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null)
                            return;

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;

                        Logger.logMessage("ScheduleSortByDateActivity", "loadScheduleDetails(): " +
                                "Success Case");

                        if (response != null && response.isSuccessful()) {
                            ScheduleDetailsResponse scheduleDetailsResponse = response.body();

                            if (scheduleDetailsResponse != null) {
                                if (scheduleDetailsResponse.status == 200) {

                                    Logger.logMessage("ScheduleSortByDateActivity",
                                            "loadScheduleDetails(): Success Case : 200");

                                    if (scheduleDetailsResponse.schedule != null) {

                                        Bundle args = new Bundle();

                                        args.putString("dateInString", scheduleDetailsResponse.schedule.date);

                                        // Custom-start events send no times, so addToCalendar
                                        // marks them all-day. An end time is sent only when the
                                        // duration is positive.
                                        if (scheduleDetailsResponse.schedule.customStart == false) {
                                            args.putString("startTime", scheduleDetailsResponse.schedule.startTime);
                                            if (scheduleDetailsResponse.schedule.duration > 0) {
                                                args.putString("endTime", scheduleDetailsResponse.schedule.endTime);
                                            }
                                        }

                                        // The title is "team: name", or "team: type" without a
                                        // name, or the name or type alone without a team. For
                                        // example team "Lions" with an empty name and type
                                        // "Practice" gives "Lions: Practice".
                                        StringBuilder titleLine = new StringBuilder();
                                        if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.teamName)) {
                                            titleLine.append(scheduleDetailsResponse.schedule.teamName);
                                            if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.scheduleName)) {
                                                titleLine.append(": " + scheduleDetailsResponse.schedule.scheduleName);
                                            } else if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.type)) {
                                                titleLine.append(": " + scheduleDetailsResponse.schedule.type);
                                            }
                                        } else if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.scheduleName)) {
                                            titleLine.append(scheduleDetailsResponse.schedule.scheduleName);
                                        } else if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.type)) {
                                            titleLine.append(scheduleDetailsResponse.schedule.type);
                                        }
                                        args.putString("title", titleLine.toString());

                                        if (scheduleDetailsResponse.schedule.venue != null) {
                                            args.putString("location", scheduleDetailsResponse.schedule.venue.address);
                                        }

                                        // The description is the notes followed by a newline, then
                                        // "#" and the attachment URL when there is one.
                                        StringBuilder desc = new StringBuilder();
                                        if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.notes)) {
                                            desc.append(scheduleDetailsResponse.schedule.notes + "\n");
                                        }
                                        if (!TextUtils.isEmpty(scheduleDetailsResponse.schedule.notesAttachmentUrl)) {
                                            desc.append("#" + scheduleDetailsResponse.schedule.notesAttachmentUrl);
                                        }
                                        args.putString("description", desc.toString());

                                        activeInstance.addToCalendar(args);
                                    }

                                    activeInstance.hideProgressIndicator();

                                } else {
                                    Logger.logMessage("ScheduleSortByDateActivity", "loadSchedule" +
                                            "Details(): Success Case: error case");

                                    if (scheduleDetailsResponse.error != null) {
                                        Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                                scheduleDetailsResponse.error.code);
                                        Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                                scheduleDetailsResponse.error.msg);
                                        showMessageText(scheduleDetailsResponse.error
                                                .msg);
                                    }
                                    activeInstance.hideProgressIndicator();
                                }
                            } else {
                                activeInstance.hideProgressIndicator();
                            }

                        } else {
                            activeInstance.hideProgressIndicator();
                            if (response != null) {

                                Logger.logMessage("ScheduleSortByDateActivity", "loadSchedule" +
                                        "Details" +
                                        "(): Un-success Case: " + response.message());

                                CommonResponse commonResponse = ResponseParser
                                        .parseCommonResponse(response.errorBody());

                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            commonResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            commonResponse.error.msg);
                                    showMessageText(commonResponse.error
                                            .msg);
                                } else {
                                    showMessageRes(R.string
                                            .network_error);
                                }
                            } else {

                                Logger.logMessage("ScheduleSortByDateActivity",
                                        "loadScheduleDetails(): Un-success Case");
                                showMessageRes(R.string
                                        .network_error);

                            }
                        }


                    }
                });
            }
        }

        /**
         * Loads and display shedules after fetching from server
         */
        public void loadSchedules(final int dialogMsgResId, final int month, final int year) {

            // Not guarded by requestInProgress. Nothing happens until the calendar has reported a
            // month, so a refresh before that returns without stopping the spinner. When paused,
            // the indicator and spinner are cleared and no request is made.
            Logger.logLine("ScheduleSortByDateActivity", "loadSchedules() : month " + month);

            if (TextUtils.isEmpty(calendarMonthText) || TextUtils.isEmpty(calendarYearText))
                return;


            if (activity == null) {
                activeInstance.hideProgressIndicator();
                activeInstance.activityHandler.sendEmptyMessage(0);
                return;
            }

            if (!ensureNetwork()) {
                return;
            }

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            activeInstance.showProgressIndicator();
            final Resources res = activeInstance.getResources();
            // Starts from the saved filter JSON, read with Gson, or from a new EventFilter when
            // none is saved. The date range is then overwritten with the calendar's month and year
            // labels and paidEvents with 0, so those two filter fields always follow this screen.
            String previousJson = PreferenceStore.getScheduleFilterJson();
            EventFilter previousFilter = null;
            if(!TextUtils.isEmpty(previousJson)){
                Gson gson = new Gson();
                previousFilter = gson.fromJson(previousJson, EventFilter.class);
            }else{
                previousFilter = new EventFilter();
            }
            ArrayList<String> dateRange = new ArrayList<>();
            dateRange.add(calendarMonthText);
            dateRange.add(calendarYearText);
            previousFilter.dateRange = dateRange;
            previousFilter.paidEvents = 0;

            HashMap<String, String> params = new HashMap<>();
            params.put("filters", previousFilter.toJson());
            // "filters" carries the filter JSON and "all" is sent as "true".
            params.put("all", "true");

            Call<ScheduleListResponse> scheduleListResponseCall = RequestManager.getInstance()
                    .getScheduleService(activity).getSchedules(UiUtils.removeNullValues(params));
            activeInstance.networkCalls.add(scheduleListResponseCall);
            scheduleListResponseCall.enqueue(new Callback<ScheduleListResponse>() {
                @Override
                public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
                    if (activeInstance != null && activity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.activityHandler.sendEmptyMessage(0);
                        activeInstance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    activeInstance.networkCalls.remove(call);
                    activeInstance.activityHandler.sendEmptyMessage(0);
                    activeInstance.hideProgressIndicator();
                    Logger.logMessage("ScheduleSortByDateActivity", "loadSchedules(): ERROR Case");

                    if (!call.isCanceled()) {
                        Bundle args = new Bundle(2);
                        args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                        args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", res.getString(R.string.network_error));
                        activeInstance.showCustomDialog(1, args);
                    }

                }

                @Override
                public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> response) {
                    // Cleared on every response, even while paused or for a month no longer shown,
                    // so onResume's reload trigger is used up by any response.
                    MainApplication.flagT = false;
                    if (activeInstance != null && activity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.activityHandler.sendEmptyMessage(0);
                        activeInstance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }
                    // otherwise, remove from the global list of currently running network calls
                    activeInstance.networkCalls.remove(call);

                    // ignore responses for a month that is no longer displayed
                    if (month != calendarMonth || year != calendarYear) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.activityHandler.sendEmptyMessage(0);
                        return;
                    }

                    activeInstance.activityHandler.sendEmptyMessage(0);
                    Logger.logMessage("ScheduleSortByDateActivity", "loadSchedules(): Success " +
                            "Case");
                    if (response != null && response.isSuccessful()) {
                        ScheduleListResponse scheduleListResponse = response.body();
                        if (scheduleListResponse != null) {
                            if (scheduleListResponse.status == 200) {
                                Logger.logMessage("ScheduleSortByDateActivity", "loadSchedules : " +
                                        "success 200");

                                RequestManager.getInstance().onScheduleListLoaded();
                                if (activeInstance.scheduleAdapter != null) {
                                    // The first successful load creates the adapter and attaches
                                    // it; later loads swap its groups and notify. Either way
                                    // initScheduleList re-picks the day and redraws the calendar.
                                    activeInstance.scheduleAdapter.updateSchedules(scheduleListResponse.schedulesByDate, month,year);
                                    activeInstance.scheduleAdapter.notifyDataSetChanged();
                                } else {
                                    activeInstance.scheduleAdapter = new ScheduleListAdapter(activeInstance, scheduleListResponse.schedulesByDate, month,year);
                                    activeInstance.scheduleList.setAdapter(activeInstance.scheduleAdapter);
                                }
                                activeInstance.hideProgressIndicator();


                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity", "loadSchedules" +
                                        "(): " +
                                        "Success Case: error case");

                                if (scheduleListResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            scheduleListResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            scheduleListResponse.error.msg);
                                    showMessageText(scheduleListResponse.error
                                            .msg);
                                }

                                activeInstance.hideProgressIndicator();
                            }
                        } else {
                            activeInstance.hideProgressIndicator();
                        }


                    } else {
                        activeInstance.hideProgressIndicator();
                        if (response != null) {

                            Logger.logMessage("ScheduleSortByDateActivity", "loadSchedules" +
                                    "(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                        commonResponse.error.code);
                                Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                        commonResponse.error.msg);
                                showMessageText(commonResponse.error
                                        .msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("ScheduleSortByDateActivity", "loadSchedules" +
                                    "(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }


                }
            });
        }

        /**
         * Mark attendance using server request
         *
         * @param scheduleId schedule id of schedule
         * @param memberId   member to mark, or empty for the current user
         * @param attendance attendance of current user (Server Value)
         * @param teamName   schedule team name
         */
        public void markAttend(final String scheduleId, final String memberId, int attendance, String teamName) {

            // Uses the guard like the other single requests. attendance is sent as a string, so 1
            // becomes "1", and memberId is sent only when non-empty.
            Logger.logLine("ScheduleSortByDateActivity", "markAttend()");

            if (!activeInstance.requestInProgress) {

                activeInstance.requestInProgress = true;

                if (activity == null || TextUtils.isEmpty(scheduleId)) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                if (!ensureNetwork()) {
                    activeInstance.requestInProgress = false;
                    return;
                }

                activeInstance.showProgressIndicator();

                final int attend = attendance;
                final String attendTeamName = teamName;

                RequestManager.AttendApi attendApi = RequestManager.getInstance()
                        .getAttendanceService(activity);

                HashMap<String, String> params = new HashMap<>();
                params.put("scheduleId", scheduleId);
                params.put("attend", ("" + attendance));

                if (!TextUtils.isEmpty(memberId)) {
                    params.put("memberId", memberId);
                }

                Call<CommonResponse> markAttendanceCall = attendApi.attend(UiUtils.removeNullValues(params));
                activeInstance.networkCalls.add(markAttendanceCall);
                markAttendanceCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        RequestManager.getInstance().resetAttendanceService();
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null)
                            return;
                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        activeInstance.hideProgressIndicator();
                        Logger.logMessage("ScheduleSortByDateActivity", "markAttend(): ERROR Case");

                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("ScheduleSortByDateActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string
                                    .app_name));
                            args.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string
                                    .network_error_going_update_failed));
                            activeInstance.showCustomDialog(1, args);

                        }

                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetAttendanceService();
                        if (activeInstance != null && activity == null) {
                            activeInstance.hideProgressIndicator();
                            activeInstance.requestInProgress = false;
                            activeInstance.networkCalls.remove(call);
                        }
                        if (activity == null) {
                            return;
                        }

                        activeInstance.networkCalls.remove(call);
                        activeInstance.requestInProgress = false;
                        Logger.logMessage("ScheduleSortByDateActivity", "markAttend(): Success Case");

                        if (response != null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                if (commonResponse.status == 200) {

                                    Logger.logMessage("ScheduleSortByDateActivity", "Team list " +
                                            "loaded");

                                    // On 200 the reload flag is raised and the month is reloaded,
                                    // so the row shows the server's new state instead of a local
                                    // edit.
                                    MainApplication.flagT = true;

                                    activeInstance.refreshScheduleList();

                                    activeInstance.hideProgressIndicator();


                                    AnalyticsEvents.logGoingClick(
                                            activity, attend, attendTeamName);

                                } else {
                                    Logger.logMessage("ScheduleSortByDateActivity", "markAttend" +
                                            "()" +
                                            ": " +
                                            "Success Case: error case");
                                    activeInstance.hideProgressIndicator();

                                    if (commonResponse.error != null) {
                                        Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                                commonResponse.error.code);
                                        Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                                commonResponse.error.msg);
                                        showMessageText(commonResponse.error
                                                .msg);
                                    }
                                }
                            } else {
                                activeInstance.hideProgressIndicator();
                            }

                        } else {
                            activeInstance.hideProgressIndicator();
                            if (response != null) {

                                Logger.logMessage("ScheduleSortByDateActivity", "markAttend" +
                                        "(): " +
                                        "Un-success Case: " + response.message());
                                CommonResponse commonResponse = ResponseParser
                                        .parseCommonResponse(response.errorBody());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("ScheduleSortByDateActivity", "code = " +
                                            commonResponse.error.code);
                                    Logger.logMessage("ScheduleSortByDateActivity", "msg = " +
                                            commonResponse.error.msg);
                                    showMessageText(commonResponse.error
                                            .msg);
                                } else {
                                    showMessageRes(R.string
                                            .network_error_going_update_failed);
                                }
                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity",
                                        "markAttend(): Un-success Case");
                                showMessageRes(R.string
                                        .network_error_going_update_failed);
                            }
                        }


                    }
                });
            }
        }

        /**
         * Add/Remove schedule to Favorite
         *
         * @param scheduleId schedule id of schedule
         * @param position   position of schedule at list
         * @param flagAdd    weather add or remove schedule from favorite
         */
        public void markFavorite(String scheduleId, final int position, final boolean flagAdd) {

            // Fire and forget: no guard, no progress and no dialogs. The caller has already
            // flipped the row, and without a network or an id this simply returns, leaving that
            // flip in place.
            Logger.logLine("ScheduleSortByDateActivity", "markFavorite()");

            if (activity == null || TextUtils.isEmpty(scheduleId)) {
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                return;
            }

            Call<CommonResponse> markFavoriteCall = null;
            RequestManager.FavoriteService favoriteService = RequestManager.getInstance().getFavoriteService(activity);
            Callback<CommonResponse> markFavoriteCallback = new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Removes the call from ScheduleSortByDateActivity.this.networkCalls, while
                    // the call was added through activeInstance; these are the same list while
                    // activeInstance is this activity.
                    ScheduleSortByDateActivity.this.networkCalls.remove(call);
                    Logger.logMessage("ScheduleSortByDateActivity", "markFavorite(): ERROR Case");
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    ScheduleSortByDateActivity.this.networkCalls.remove(call);
                    if (activity == null) {
                        return;
                    }
                    Logger.logMessage("ScheduleSortByDateActivity", "markFavorite(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage("ScheduleSortByDateActivity",
                                        "markFavorite(): Success Case : 200");
                                AnalyticsEvents.logFavoriteClick(activity,
                                        flagAdd, scheduleId);
                            } else {
                                Logger.logMessage("ScheduleSortByDateActivity",
                                        "markFavorite(): Success Case: error case");
                            }

                        }
                    } else {
                        if (response != null) {
                            Logger.logLine("ScheduleSortByDateActivity",
                                    "markFavorite() : retrofit error: " + response.message());
                        } else {
                            Logger.logLine("ScheduleSortByDateActivity",
                                    "markFavorite() : retrofit error");
                        }
                    }
                }
            };
            // flagAdd picks the add or the remove endpoint; both share the same callback.
            if (flagAdd) {
                markFavoriteCall = favoriteService.addFavorite(scheduleId);
            } else {
                markFavoriteCall = favoriteService.removeFavorite(scheduleId);
            }
            activeInstance.networkCalls.add(markFavoriteCall);
            markFavoriteCall.enqueue(markFavoriteCallback);
        }

        /**
         * Sets the activity.
         *
         * @param activity the new activity
         */
        public void setActivity(Activity activity) {
            // onCreate, onResume and onActivityResult pass the activity and onPause passes null.
            // Callbacks check this field at the moment they run, not when the request started.
            this.activity = activity;
        }
    }
}
