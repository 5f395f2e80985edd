/*
 * Shows one member's volunteer hours for a team as a list grouped under sticky date headers,
 * optionally narrowed to a date range, and lets a user with edit rights change the hours for each
 * schedule. onCreate reads the team id, member id and edit flag from the intent or from saved
 * state, binds the list, and asks the inner loader to fetch data. The loader sends a Retrofit
 * request, turns the response into rows that carry a date-group index, and hands them to the
 * adapter, which uses that index to draw the headers. The loader keeps its own activity reference,
 * which is cleared in onPause and restored in onResume; its callbacks stop early while it is null.
 * A single dialog field is shared by the error, filter and edit dialogs. Saving hours posts the
 * new value and, on status 200, reloads the list.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberVolunteerHoursResponse;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Most state lives in activity fields that the inner loader, adapter and dialog listeners read and
 * write directly, because they are non-static inner classes. Examples are the ids, the date range,
 * the loading flag and the dialog.
 */
public class MemberVolunteerHoursActivity extends BaseActivity {

    /**
     * Assigned in bindViews, which must run before any load, because the success callback toggles
     * this view's visibility and sets its adapter.
     */
    private StickyListHeadersListView listView;
    /**
     * Stays null until the first successful load creates it. Later loads reuse it through setItems
     * and notifyDataSetChanged.
     */
    private VolunteerHoursAdapter adapter;
    /**
     * Holds the one dialog currently tracked, whether it is an error, filter or edit dialog.
     * onPause dismisses whatever it points to, and the error and filter builders dismiss it before
     * replacing it.
     */
    AlertDialog dialog;
    /**
     * Sent as "teamId" with every load. It comes from intent extras on a fresh start and from the
     * saved bundle on recreation; it stays null if the intent has no extras.
     */
    private String teamId;
    /**
     * Sent as "memberId" with both the load and the update request.
     */
    private String memberId;
    /**
     * Start of the filter range. It is null when no filter is active, and onCreateOptionsMenu uses
     * that to choose the filter icon. It is set only together with endDate, from the filter
     * dialog's OK button, and is cleared by reset.
     */
    private String startDate;
    /**
     * Set just before a load is enqueued and cleared on every callback path and on a failed
     * network check. While it is true, further load requests return at once.
     */
    private boolean loading;
    /**
     * End of the filter range. It is always set or cleared at the same time as startDate.
     */
    private String endDate;
    /**
     * When false, rows hide the edit icon and the row click listener returns without opening the
     * edit dialog. The value is saved across recreation.
     */
    boolean canEdit;

    private VolunteerHoursLoader volunteerLoader;

    /**
     * Creates the loader lazily if needed. onCreate already assigns one, so in normal use this
     * returns that same instance.
     */
    final VolunteerHoursLoader getVolunteerLoader() {
        if (volunteerLoader == null) {
            volunteerLoader = new VolunteerHoursLoader();
        }
        return volunteerLoader;
    }

    /**
     * This method binds variables with the views
     */
    private void bindViews() {
        Logger.logMessage("MemberVolunteerHoursActivity", "bindViews()");
        initActionBar();
        // Must run after setContentView in onCreate, otherwise findViewById finds nothing.
        listView = (StickyListHeadersListView) findViewById(R.id.StickyListHeadersListView_list);

    }

    /**
     * Startup order matters here: the layout is set, the ids are read, the views are bound, and
     * only then is the first load started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("MemberVolunteerHoursActivity", "onCreate()");
        setContentView(R.layout.activity_member_volunteer_hours);

        // Both the direct setActivity here and the later getVolunteerLoader().setActivity(this)
        // attach the same loader to this activity.
        volunteerLoader = new VolunteerHoursLoader();
        volunteerLoader.setActivity(this);

        // A null bundle means a fresh launch, so the values come from the intent. Otherwise the
        // values saved in onSaveInstanceState are used. A missing boolean extra leaves canEdit
        // false.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();

            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getExtras().getString("MemberVolunteerHoursActivity#TEAM_ID");
                memberId = intent.getExtras().getString("MemberVolunteerHoursActivity#MEMBER_ID");
                canEdit = intent.getExtras().getBoolean("MemberVolunteerHoursActivity#CAN_EDIT");
            }
        } else {
            teamId = savedInstanceState.getString("MemberVolunteerHoursActivity#TEAM_ID");
            memberId = savedInstanceState.getString("MemberVolunteerHoursActivity#MEMBER_ID");
            canEdit = savedInstanceState.getBoolean("MemberVolunteerHoursActivity#CAN_EDIT");
        }

        // bindViews comes before the load because the response callback writes to listView.
        bindViews();
        getVolunteerLoader().setActivity(this);
        getVolunteerLoader().loadVolunteerHours();
        loadBannerAd((AdView) findViewById(R.id.ad_view));

    }

    /**
     * menu.clear prevents items from piling up when the menu is rebuilt through refreshOptionsMenu
     * after the filter changes. The filled icon marks an active date filter, which is detected
     * only by a non-null startDate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("MemberVolunteerHoursActivity", "onCreateOptionsMenu()");
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        MenuItem filterItem = menu.findItem(R.id.menu_filter);
        if (startDate == null) {
            filterItem.setIcon(R.drawable.ic_action_filter_white);
        } else {
            filterItem.setIcon(R.drawable.ic_action_filter_fill);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the volunteer hours service held by the RequestManager singleton when the screen goes
     * away.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage("MemberVolunteerHoursActivity", "onDestroy()");
        RequestManager.getInstance().resetVolunteerHoursService();
        super.onDestroy();
    }

    /**
     * Home closes the screen. Refresh reloads, which does nothing while a load is running. Filter
     * opens the date range dialog. Every case still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("MemberVolunteerHoursActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_refresh:
                getVolunteerLoader().loadVolunteerHours();
                break;
            case R.id.menu_filter:
                showDateFilter();
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Detaches the loader so callbacks that arrive while paused only hide progress, clear state
     * and return, without touching views or showing dialogs. It also dismisses the shared dialog.
     */
    @Override
    public void onPause() {
        Logger.logMessage("MemberVolunteerHoursActivity", "onPause()");
        getVolunteerLoader().setActivity(null);
        if (dialog != null) dialog.dismiss();
        super.onPause();
    }

    /**
     * Reattaches the loader. A response that arrived while paused was dropped, so the list keeps
     * its old rows until the next load.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("MemberVolunteerHoursActivity", "onResume()");
        getVolunteerLoader().setActivity(this);
    }

    /**
     * Saves the team id, member id and edit flag so the activity can be recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the ids and the edit flag are saved. startDate and endDate are not, so a recreated
        // activity starts with no filter and the plain filter icon.
        outState.putString("MemberVolunteerHoursActivity#TEAM_ID", teamId);
        outState.putString("MemberVolunteerHoursActivity#MEMBER_ID", memberId);
        outState.putBoolean("MemberVolunteerHoursActivity#CAN_EDIT", canEdit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the network work for this screen. Its activity field works as an attached flag: each
     * entry point and callback checks it before updating the UI.
     */
    public class VolunteerHoursLoader {

        private Activity activity;

        /**
         * Returns false when detached. It also returns false when no network is available, in
         * which case it hides progress, clears loading and shows the offline dialog. It returns
         * true only when the loader is attached and online.
         */
        private boolean checkNetwork() {

            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("MemberVolunteerHoursActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loading = false;
                Bundle args = new Bundle(2);
                args.putString("MemberVolunteerHoursActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                args.putString("MemberVolunteerHoursActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, args);
                return false;
            }

            return true;
        }

        /**
         * Loads the member's volunteer hours for the selected date range
         */
        public void loadVolunteerHours() {
            Logger.logLine("MemberVolunteerHoursActivity", "loadVolunteerHours()");
            // While an earlier load is running, this call is dropped rather than queued, so a
            // refresh pressed at that time is lost.
            if (loading)
                return;
            if (activity == null) {
                return;
            }
            if (!checkNetwork())
                return;

            loading = true;
            showProgressIndicator();
            // With no filter, startDate and endDate are null here, and the map goes through
            // UiUtils.removeNullValues before it becomes the request's query map.
            final HashMap<String, String> params = new HashMap<>();
            params.put("memberId", memberId);
            params.put("teamId", teamId);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            retrofit2.Call<MemberVolunteerHoursResponse> call = RequestManager.getInstance().getVolunteerHoursService(activity).getMemberVolunteerHours(UiUtils.removeNullValues(params));

            // The call is tracked in networkCalls until one of its callbacks removes it.
            networkCalls.add(call);

            call.enqueue(new Callback<MemberVolunteerHoursResponse>() {

                @Override
                public void onFailure(final retrofit2.Call<MemberVolunteerHoursResponse> call, final Throwable t) {

                    // Even when detached, progress is hidden, loading is cleared and the call is
                    // untracked, so a load after onResume is not blocked by a stale loading flag.
                    if (activity == null) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                        return;
                    }

                    hideProgressIndicator();
                    loading = false;
                    networkCalls.remove(call);
                    Logger.logMessage("MemberVolunteerHoursActivity", "loadVolunteerHours(): ERROR Case");
                    // A cancelled call also arrives in onFailure, and it gets no dialog.
                    if (!call.isCanceled()) {
                        Bundle args = new Bundle(2);
                        args.putString("MemberVolunteerHoursActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        args.putString("MemberVolunteerHoursActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                        showCustomDialog(1, args);
                    }

                }

                @Override
                public void onResponse(final retrofit2.Call<MemberVolunteerHoursResponse> call, final Response<MemberVolunteerHoursResponse> qListResponse) {
                    if (activity == null) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                        return;
                    }

                    hideProgressIndicator();
                    networkCalls.remove(call);
                    loading = false;
                    Logger.logMessage("MemberVolunteerHoursActivity", "loadVolunteerHours(): Success Case");
                    // A null or non-2xx HTTP response shows the server's error message if the
                    // error body parses into a CommonResponse with an error. Otherwise it shows
                    // the generic network_error string. The list stays unchanged.
                    if (qListResponse == null || !qListResponse.isSuccessful()) {
                        hideProgressIndicator();
                        if (qListResponse != null) {
                            Logger.logMessage("MemberVolunteerHoursActivity", "loadVolunteerHours(): Un-success Case: " + qListResponse.message());
                            CommonResponse cResponse = ResponseParser.parseCommonResponse(qListResponse.errorBody());
                            if (cResponse != null && cResponse.error != null) {
                                Logger.logMessage("MemberVolunteerHoursActivity", "code = " + cResponse.error.code);
                                Logger.logMessage("MemberVolunteerHoursActivity", "msg = " + cResponse.error.msg);
                                showMessageText(cResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("MemberVolunteerHoursActivity", "loadVolunteerHours(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }

                    // An empty body returns quietly. Progress and loading were already handled
                    // above.
                    final MemberVolunteerHoursResponse response = qListResponse.body();
                    if (response == null) {
                        return;
                    }

                    // The status field in the body is checked separately from the HTTP code. Only
                    // 200 rebuilds the list.
                    if (response.status == 200) {
                        Logger.logMessage("MemberVolunteerHoursActivity", "Signup item list loaded");
                        ArrayList<VolunteerHoursItem> volunteerHoursItems = new ArrayList<>();
                        // The total line is hidden first and shown again only when there are date
                        // groups and the reported total is above zero.
                        findViewById(R.id.TextView_total_volunteer_hours).setVisibility(View.GONE);
                        // With no groups, the empty message is shown and the adapter still
                        // receives an empty list, so old rows are cleared.
                        if (response.schedulesByDate == null || response.schedulesByDate.isEmpty()) {
                            findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            if (response.volunteerHours > 0) {
                                findViewById(R.id.TextView_total_volunteer_hours).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.TextView_total_volunteer_hours)).setText(getResources().getString(R.string.total_volunteer_hours) + " : " + response.volunteerHours);
                            }

                            // Counts date groups, not rows, and becomes each row's header id. It
                            // advances for every non-null group, even one with null schedules. For
                            // example, groups with 2, null and 1 schedules give rows with ids 0, 0
                            // and 2.
                            int position = 0;
                            for (final SchedulesByDate schedulesByDate : response.schedulesByDate) {
                                if (schedulesByDate == null) continue;

                                Resources resources = getResources();
                                // Each group date is parsed as yyyy-MM-dd and split into a short
                                // month name, a two-digit day and a four-digit year for the header
                                // box.
                                String month = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "MMM");
                                String day = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "dd");
                                String year = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "yyyy");

                                String title = null;
                                // The switch maps the returned code to flags and a title. Code 2
                                // gives past with the weekday name, 1 gives yesterday, 0 gives
                                // today, 3 gives tomorrow, any other value gives upcoming with the
                                // weekday name, and -1 gives upcoming with a null title.
                                int val = DateHelper.getDayRelation(schedulesByDate.date, "yyyy-MM-dd", MemberVolunteerHoursActivity.this);
                                boolean isPast = false;
                                boolean today = false;
                                boolean isUpcoming = false;

                                if (val != -1) {
                                    switch (val) {
                                        case 2:
                                            isPast = true;
                                            title = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "EEEE");
                                            break;
                                        case 1:
                                            isPast = true;
                                            title = resources.getString(R.string.yesterday);
                                            break;
                                        case 0:
                                            today = true;
                                            title = resources.getString(R.string.today);
                                            break;
                                        case 3:
                                            isUpcoming = true;
                                            title = resources.getString(R.string.tomorrow);
                                            break;
                                        default:
                                            isUpcoming = true;
                                            title = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "EEEE");
                                    }
                                } else {
                                    isUpcoming = true;
                                }
                                if (schedulesByDate.schedules != null) {
                                    for (Schedule schedule : schedulesByDate.schedules) {
                                        if (schedule == null) continue;
                                        // Each schedule gets its own SectionInfo with the same
                                        // values. The adapter reads the header from whichever row
                                        // is at the header's position.
                                        volunteerHoursItems.add(new VolunteerHoursItem(position, schedule, new SectionInfo(day, month, year, title, isPast, isUpcoming, today)));
                                    }
                                }
                                position++;
                            }
                        }
                        // load schedules in adapter....
                        if (adapter != null) {
                            adapter.setItems(volunteerHoursItems);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new VolunteerHoursAdapter(MemberVolunteerHoursActivity.this, volunteerHoursItems);
                            listView.setAdapter(adapter);

                        }

                    } else {
                        // A body status other than 200 leaves the list as it was. A message is
                        // shown only when the body carries an error object.
                        Logger.logMessage("MemberVolunteerHoursActivity", "loadVolunteerHours(): Success Case: error case");
                        if (response.error != null) {
                            Logger.logMessage("MemberVolunteerHoursActivity", "code = " + response.error.code);
                            Logger.logMessage("MemberVolunteerHoursActivity", "msg = " + response.error.msg);
                            showMessageText(response.error.msg);
                        }
                    }

                }
            });

        }

        /**
         * @param activity the activity to set
         */
        public void setActivity(Activity activity) {
            // Called with null from onPause and with the activity from onCreate and onResume.
            // Callbacks read this field when they run, not when they were enqueued.
            this.activity = activity;
        }

        /**
         * Sends the new hours for one schedule as a decimal string and reloads the list on
         * success. Unlike loadVolunteerHours, it does not use the loading flag.
         */
        public void updateVolunteerHours(final String scheduleId, final int hours) {
            Logger.logLine("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin()");
            if (activity == null) {
                return;
            }
            if (!checkNetwork())
                return;

            showProgressIndicator();

            final HashMap<String, String> params = new HashMap<>();

            params.put("scheduleId", scheduleId);
            params.put("memberId", memberId);
            // The count goes out as a decimal string, so 7 is sent as "7".
            params.put("volunteerHours", "" + hours);
            // This request goes through the schedule attendance service. That service is reset at
            // the start of both callbacks, before the detached check.
            retrofit2.Call<CommonResponse> call = RequestManager.getInstance()
                    .getMarkScheduleAttendanceStatusService(activity)
                    .setVolunteerHoursByAdmin(UiUtils.removeNullValues(params));

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(final retrofit2.Call<CommonResponse> call, final Throwable t) {
                    RequestManager.getInstance().resetMarkScheduleAttendanceStatusService();

                    // When detached, the call only hides progress and stops tracking. No error is
                    // shown and no reload happens.
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();
                    Logger.logMessage("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin(): ERROR Case");
                    // As in the load path, a cancelled call shows no dialog.
                    if (!call.isCanceled()) {
                        Bundle args = new Bundle(2);
                        args.putString("MemberVolunteerHoursActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        args.putString("MemberVolunteerHoursActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error_attendance_update_failed));
                        showCustomDialog(1, args);
                    }

                }

                @Override
                public void onResponse(final retrofit2.Call<CommonResponse> call, final Response<CommonResponse> qListResponse) {
                    RequestManager.getInstance().resetMarkScheduleAttendanceStatusService();

                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);

                    Logger.logMessage("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin(): Success Case");
                    // A failed HTTP response shows the server error message when one can be
                    // parsed. Otherwise it shows the attendance-update-failed string, and no
                    // reload follows.
                    if (qListResponse == null || !qListResponse.isSuccessful()) {

                        hideProgressIndicator();
                        if (qListResponse != null) {
                            Logger.logMessage("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin(): Un-success Case: " + qListResponse.message());
                            CommonResponse cResponse = ResponseParser.parseCommonResponse(qListResponse.errorBody());
                            if (cResponse != null && cResponse.error != null) {
                                Logger.logMessage("MemberVolunteerHoursActivity", "code = " + cResponse.error.code);
                                Logger.logMessage("MemberVolunteerHoursActivity", "msg = " + cResponse.error.msg);
                                showMessageText(cResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_attendance_update_failed);
                            }
                        } else {
                            Logger.logMessage("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin(): Un-success Case");
                            showMessageRes(R.string.network_error_attendance_update_failed);
                        }

                        return;
                    }

                    final CommonResponse response = qListResponse.body();
                    // A null body hides progress and shows nothing.
                    if (response == null) {
                        hideProgressIndicator();
                        return;
                    }

                    if (response.status == 200) {
                        // On a 200 status the flag and reload below follow directly.
                        Logger.logMessage("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin(): Success Case : 200");

                        // refresh....

                        MainApplication.flagT = true;

                        // Progress is not hidden on this branch. loadVolunteerHours shows it
                        // again and its own callbacks hide it. MainApplication.flagT is set
                        // just before the reload.
                        loadVolunteerHours();

                    } else {
                        // A body status other than 200 hides progress and shows the server message
                        // if one is present. The list is not reloaded.
                        Logger.logMessage("MemberVolunteerHoursActivity", "setVolunteerHoursByAdmin(): Success Case: error case");
                        hideProgressIndicator();

                        if (response.error != null) {
                            Logger.logMessage("MemberVolunteerHoursActivity", "code = " + response.error.code);
                            Logger.logMessage("MemberVolunteerHoursActivity", "msg = " + response.error.msg);
                            showMessageText(response.error.msg);
                        }
                    }

                }
            });

        }

    }


    /**
     * One list row. position is the date-group index that the adapter returns as the header id.
     * header is the display data for that group.
     */
    class VolunteerHoursItem {
        int position;
        Schedule schedule;
        SectionInfo header;

        VolunteerHoursItem(int position, Schedule schedule, SectionInfo sectionInfo) {
            this.position = position;
            this.schedule = schedule;
            this.header = sectionInfo;
        }
    }

    /**
     * Display data for a date header. title is null when the day relation code is -1. Only
     * isUpcoming and isToday pick the header colours; other headers get the grey ones.
     */
    public class SectionInfo {

        public String month, day, year, title;
        public boolean isUpcoming, isToday;

        // isPast is accepted but not stored
        public SectionInfo(String day, String month, String year, String category, boolean isPast, boolean isUpcoming, boolean isToday) {
            this.day = day;
            this.month = month;
            this.year = year;
            this.title = category;
            this.isUpcoming = isUpcoming;
            this.isToday = isToday;
        }

    }


    /**
     * Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home and
     * finishes the activity.
     */
    private void initActionBar() {
        Logger.logMessage("MemberVolunteerHoursActivity", "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds and shows a dialog only when the bundle has both the title key and the message key;
     * otherwise it just logs. Type 1, the only type passed in this file, adds an OK button that
     * dismisses through the shared dialog field.
     */
    private void showCustomDialog(final int type, Bundle args) {

        if (args != null && args.containsKey("MemberVolunteerHoursActivity#DIALOG_TITLE") && args.containsKey("MemberVolunteerHoursActivity#DIALOG_MESSAGE")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // Consumes the first press of the search key so it cannot act while the dialog
                    // is up. All other keys, and repeats, pass through.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                        return true;

                    } else {

                        return false;

                    }

                }
            });
            builder.setTitle(args.getString("MemberVolunteerHoursActivity#DIALOG_TITLE"));
            builder.setMessage(args.getString("MemberVolunteerHoursActivity#DIALOG_MESSAGE"));

            if (type == 1) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MemberVolunteerHoursActivity.this.dialog.dismiss();

                    }
                });
            }
            // The previous tracked dialog is dismissed before the field is replaced, so only one
            // tracked dialog is on screen from this path.
            if (dialog != null) dialog.dismiss();
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();


        } else {
            Logger.logMessage("MemberVolunteerHoursActivity", "showCustomDialog(): bundle is null");
        }

    }


    /**
     * The from or to label that receives date picker changes. It is reset to the from label each
     * time the filter dialog opens.
     */
    private TextView activeDateView;

    /**
     * Each label stores its raw date string in its tag and a formatted form in its text. OK copies
     * both tags into startDate and endDate and reloads. Reset clears both and reloads. Cancel only
     * closes the dialog.
     */
    private void showDateFilter() {
        Logger.logLine("MemberVolunteerHoursActivity", "showDateFilter()");


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                    return true;

                } else {

                    return false;

                }

            }
        });
        View v = getLayoutInflater().inflate(R.layout.dialog_from_to_date_selector, null);
        builder.setView(v);

        final DatePicker datePicker = v.findViewById(R.id.DatePicker_volunteer_hours);
        final TextView toDateView = v.findViewById(R.id.TextView_to_date);
        final TextView fromDateView = v.findViewById(R.id.TextView_from_date);
        activeDateView = fromDateView;

        toDateView.setPadding(10, 10, 10, 10);
        fromDateView.setPadding(10, 10, 10, 10);

        // The labels are filled from the current range only when both ends are set. Otherwise both
        // tags stay unset until the picker changes.
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
            try {
                toDateView.setTag(endDate);
                toDateView.setText(DateHelper.parseDate(endDate, "yyyy-MM-dd", "MM-dd-yy (EEE)", this));
            } catch (Exception ignored) {
            }

            try {
                fromDateView.setTag(startDate);
                fromDateView.setText(DateHelper.parseDate(startDate, "yyyy-MM-dd", "MM-dd-yy (EEE)", this));
            } catch (Exception ignored) {
            }
        }
        // Makes the to label active. It gets the blue border and primary colour, the from label
        // goes back to the plain style, and the picker moves to the to label's stored date.
        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeDateView = toDateView;

                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable. Both branches use the same drawable and colour.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    toDateView.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_blue));
                    toDateView.setTextColor(getResources().getColor(R.color.primary_color));
                } else {
                    toDateView.setBackground(getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_blue));
                    toDateView.setTextColor(getResources().getColor(R.color.primary_color));
                }
                // Setting a background drawable can replace a view's padding, so the 10-pixel
                // padding is set again after each change.
                toDateView.setPadding(10, 10, 10, 10);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    fromDateView.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_list_round_rect_borders));
                    fromDateView.setTextColor(getResources().getColor(R.color.primary_text));
                } else {
                    fromDateView.setBackground(getResources().getDrawable(R.drawable.layer_list_round_rect_borders));
                    fromDateView.setTextColor(getResources().getColor(R.color.primary_text));
                }
                fromDateView.setPadding(10, 10, 10, 10);


                Calendar cal = Calendar.getInstance();
                try {
                    // With no tag, or a tag that does not parse, the exception is swallowed and
                    // the calendar stays at now, so the picker jumps to today.
                    cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse((String) toDateView.getTag()));
                } catch (Exception e) {
                    //ignored
                }
                datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        });

        // Mirrors the to label handler with the roles swapped: the from label is highlighted and
        // the picker moves to its stored date.
        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeDateView = fromDateView;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    fromDateView.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_blue));
                    fromDateView.setTextColor(getResources().getColor(R.color.primary_color));
                } else {
                    fromDateView.setBackground(getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_blue));
                    fromDateView.setTextColor(getResources().getColor(R.color.primary_color));
                }
                fromDateView.setPadding(10, 10, 10, 10);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    toDateView.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_list_round_rect_borders));
                    toDateView.setTextColor(getResources().getColor(R.color.primary_text));
                } else {
                    toDateView.setBackground(getResources().getDrawable(R.drawable.layer_list_round_rect_borders));
                    toDateView.setTextColor(getResources().getColor(R.color.primary_text));
                }
                toDateView.setPadding(10, 10, 10, 10);


                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse((String) fromDateView.getTag()));
                } catch (Exception e) {
                    //ignored
                }
                datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        });

        Calendar cal = Calendar.getInstance();
        // The picker starts at today. init does not fire the listener, so no label gets a date
        // until the user changes the picker.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The string is built without zero padding. A picker month index of 0 and day 5
                // give month part 1 and day part 5. That unpadded text becomes the tag and, after
                // OK, the value sent as the range date.
                String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                activeDateView.setTag(date);
                String formattedDate = DateHelper.parseDate(date, "yyyy-MM-dd", "MM-dd-yy (EEE)", MemberVolunteerHoursActivity.this);
                activeDateView.setText(formattedDate);
            }
        });

        // Reset clears both ends, closes the dialog, switches the menu back to the plain filter
        // icon and reloads the whole history.
        v.findViewById(R.id.TextView_reset_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDate = null;
                endDate = null;
                dialog.dismiss();
                refreshOptionsMenu();
                getVolunteerLoader().loadVolunteerHours();
            }
        });

        v.findViewById(R.id.TextView_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // OK needs both tags to be non-empty; otherwise a toast appears and the dialog stays open.
        // The two dates are taken as they are, in from and to order.
        v.findViewById(R.id.TextView_OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fromDateTag = (String) fromDateView.getTag();
                String toDateTag = (String) toDateView.getTag();
                if (TextUtils.isEmpty(fromDateTag) || TextUtils.isEmpty(toDateTag)) {
                    ToastUtils.showToast(R.string.please_select_any_date, MemberVolunteerHoursActivity.this, false);
                } else {
                    startDate = fromDateTag;
                    endDate = toDateTag;
                    dialog.dismiss();
                    refreshOptionsMenu();
                    getVolunteerLoader().loadVolunteerHours();
                }
            }
        });

        // Any tracked dialog is dismissed before the filter dialog takes the shared field.
        if (dialog != null) dialog.dismiss();
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Feeds the sticky list. Each row is a schedule, and getHeaderId returns the row's group
     * index, so neighbouring rows with the same index share one header view.
     */
    class VolunteerHoursAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private ArrayList<VolunteerHoursItem> items = new ArrayList<>();
        private LayoutInflater inflater;

        VolunteerHoursAdapter(Activity activity, ArrayList<VolunteerHoursItem> volunteerHoursItems) {
            inflater = LayoutInflater.from(activity);
            this.items = volunteerHoursItems;
        }

        public void setItems(ArrayList<VolunteerHoursItem> volunteerHoursItems) {
            this.items = volunteerHoursItems;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than the row object. It is null only when the list
            // is null.
            return items == null ? null : position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views through the holder kept in the view tag. Every field is
         * rewritten each time, so a reused row shows no leftover text or colour.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ScheduleViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_for_schedule_volunteer_hour, parent, false);
                holder = new ScheduleViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleViewHolder) convertView.getTag();
            }

            final Schedule schedule = items.get(position).schedule;
            if (schedule != null) {
                Resources resources = getResources();
                {
                    // date, game status... type..etc..
                    StringBuilder tempBuilder = new StringBuilder();
                    // A named schedule shows its name, plus " (A)" or " (H)" when its type matches
                    // the away or home game string, ignoring case. An unnamed schedule shows its
                    // type instead.
                    if (!TextUtils.isEmpty(schedule.scheduleName)) {
                        tempBuilder.append(schedule.scheduleName);
                        if (schedule.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
                            tempBuilder.append(" (A)");
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
                            tempBuilder.append(" (H)");
                        }
                    } else {
                        tempBuilder.append(schedule.type);
                    }
                    holder.sportNameType.setText(tempBuilder);

                    // The colour depends on the type. Past schedules use the faded colour
                    // resources, and past schedules of other types use the disabled colour in the
                    // regular face.
                    if (schedule.past) {
                        if (schedule.type.equalsIgnoreCase(resources.getString(R.string.meeting))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.green_40_per_transparent));
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.red_cross_color_40_per_transparent));
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.primary_color_40_per_transparent));
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.tournament))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.primary_text_40_per_transparent));
                        } else {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.color_disable));
                        }

                    } else {
                        if (schedule.type.equalsIgnoreCase(resources.getString(R.string.meeting))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.green));
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.red_cross_color));
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.primary_color));
                        } else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.tournament))) {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT_BOLD);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.primary_text));
                        } else {
                            holder.sportNameType.setTypeface(Typeface.DEFAULT);
                            holder.sportNameType.setTextColor(resources.getColor(R.color.primary_text));
                        }
                    }
                }

                {
                    // time, cancelled...

                    StringBuilder tempBuilder = new StringBuilder();
                    // A custom start shows only startType. It is coloured red, faded red if past,
                    // when its trimmed text equals the cancelled string, ignoring case.
                    if (schedule.customStart) {
                        tempBuilder.append(schedule.startType);

                        if (schedule.past) {
                            if (!TextUtils.isEmpty(tempBuilder.toString()) && tempBuilder.toString().trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) {
                                holder.timeText.setTextColor(resources.getColor(R.color.red_cross_color_40_per_transparent));
                            } else {
                                holder.timeText.setTextColor(resources.getColor(R.color.color_disable));
                            }

                        } else if (!TextUtils.isEmpty(tempBuilder.toString()) && tempBuilder.toString().trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) {
                            holder.timeText.setTextColor(resources.getColor(R.color.red_cross_color));
                        } else {
                            holder.timeText.setTextColor(resources.getColor(R.color.primary_text));
                        }

                    } else {

                        if (schedule.past) {
                            holder.timeText.setTextColor(resources.getColor(R.color.color_disable));
                        } else {
                            holder.timeText.setTextColor(resources.getColor(R.color.primary_text));
                        }

                        // Times are minute counts split into hours and minutes. For example, 570
                        // gives 570 / 60 = 9 and 570 % 60 = 30, which is formatted as a 12-hour
                        // time. A range is shown only when endTime is set and duration is above
                        // zero.
                        if (!TextUtils.isEmpty(schedule.startTime)) {


                            int sTime = Integer.parseInt(schedule.startTime);

                            String sTimeHHmm = UiUtils.formatTime12Hour(sTime / 60, sTime % 60, true);

                            if (!TextUtils.isEmpty(schedule.endTime)) {
                                if (schedule.duration > 0) {

                                    int eTime = Integer.parseInt(schedule.endTime);

                                    String eTimeHHmm = UiUtils.formatTime12Hour(eTime / 60, eTime % 60, true);
                                    tempBuilder.append(sTimeHHmm + " - " + eTimeHHmm);

                                } else {

                                    tempBuilder.append(sTimeHHmm);
                                }
                            } else {

                                tempBuilder.append(sTimeHHmm);
                            }

                        }

                    }
                    holder.timeText.setText(tempBuilder);
                }

                // The hours line appears only for a positive count. Setting null text clears a
                // recycled row.
                if (schedule.volunteerHours > 0) {
                    holder.volunteerHoursText.setText(resources.getString(R.string.volunteer_hours) + " : " + schedule.volunteerHours);
                } else {
                    holder.volunteerHoursText.setText(null);
                }

                // The click listener is set on every bind. It also checks canEdit itself, so
                // hiding the icon is not the only guard.
                holder.editIcon.setVisibility(canEdit ? View.VISIBLE : View.GONE);
                holder.row.setOnClickListener(new EditHoursClickListener(schedule));
            }

            return convertView;
        }

        /**
         * Rows with the same group index share a header. With a null list, 0 is returned.
         */
        @Override
        public long getHeaderId(int position) {
            if (items == null) return 0;
            return items.get(position).position;
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup viewGroup) {
            final SectionHeaderViewHolder holder;
            // A recycled header view is reused only if its tag holds this holder type; otherwise a
            // new header is inflated.
            if (view == null || !(view.getTag() instanceof SectionHeaderViewHolder)) {
                view = inflater.inflate(R.layout.list_section_header, viewGroup, false);
                holder = new SectionHeaderViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SectionHeaderViewHolder) view.getTag();
            }

            SectionInfo info = items.get(position).header;
            if (info != null) {
                holder.titleText.setText(info.title);
                holder.dayText.setText(info.day);
                holder.monthText.setText(info.month);
                holder.yearText.setText(info.year);
            }

            // The plus icon in the shared header layout is always hidden on this screen.
            holder.plusIcon.setVisibility(View.GONE);

            Resources resources = getResources();
            // isUpcoming is tested first and gives blue. Today gives green. Anything else,
            // including past days, gives grey.
            if (info.isUpcoming) {
                holder.row.setBackgroundColor(resources.getColor(R.color.theme_color));
                holder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_ink));
            } else if (info.isToday) {
                holder.row.setBackgroundColor(resources.getColor(R.color.green));
                holder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
            } else {
                holder.row.setBackgroundColor(resources.getColor(R.color.gray_dark));
                holder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
            }

            return view;
        }

        /**
         * Used only as a plain holder kept in the row view's tag.
         */
        public class ScheduleViewHolder extends RecyclerView.ViewHolder {

            public TextView timeText;
            public TextView sportNameType;
            public View row;
            public TextView volunteerHoursText;
            public ImageView editIcon;

            public ScheduleViewHolder(View view) {
                super(view);

                this.row = view;
                this.volunteerHoursText = view.findViewById(R.id.TextView_volunteer_hours);
                this.sportNameType = view.findViewById(R.id.TextView_schedule_list_sport_name_type);
                this.timeText = view.findViewById(R.id.TextView_schedule_list_time);
                this.editIcon = view.findViewById(R.id.ImageView_edit_hours);
            }
        }

        /**
         * Caches the header's title, date parts, plus icon and date container so recycled headers
         * skip the lookups.
         */
        private class SectionHeaderViewHolder {
            View row;
            TextView titleText;
            ImageView plusIcon;
            TextView dayText;
            TextView monthText;
            TextView yearText;
            RelativeLayout dateContainer;

            public SectionHeaderViewHolder(View view) {
                this.row = view;
                this.titleText = view.findViewById(R.id.TextView_title);
                this.plusIcon = view.findViewById(R.id.ImageView_plus);
                this.dayText = view.findViewById(R.id.TextView_date_part);
                this.monthText = view.findViewById(R.id.TextView_month_part);
                this.yearText = view.findViewById(R.id.TextView_year_part);
                this.dateContainer = view.findViewById(R.id.RelativeLayout_date_container);
            }
        }


        /**
         * Each bound row gets a new listener holding its own schedule, so the edit dialog and the
         * update always target that row's scheduleId.
         */
        class EditHoursClickListener implements View.OnClickListener {

            final Schedule schedule;

            EditHoursClickListener(Schedule schedule) {
                this.schedule = schedule;
            }

            @Override
            public void onClick(View v) {

                // Rechecks the edit flag, so a row cannot open the dialog even if it is clicked
                // while the icon is hidden.
                if (!canEdit) return;


                AlertDialog.Builder builder = new AlertDialog.Builder(MemberVolunteerHoursActivity.this);
                LayoutInflater inflater = LayoutInflater.from(MemberVolunteerHoursActivity.this);
                final View dialogView = inflater.inflate(R.layout.dialog_volunteer_hours, null);
                UiUtils.setDialogTitle(R.string.add_volunteer_hours, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
                builder.setView(dialogView);


                final EditText text = (EditText) dialogView.findViewById(R.id.EditText_volunteer_hours);
                // The field starts with the current count as decimal text, for example 3 as "3".
                text.setText("" + schedule.volunteerHours);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posting the selection lets it run after the EditText has handled the
                        // click, so the cursor ends up after the trimmed text.
                        text.post(new Runnable() {
                            @Override
                            public void run() {
                                text.setSelection(text.getText().toString().trim().length());
                            }
                        });
                    }
                });
                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {

                            text.post(new Runnable() {
                                @Override
                                public void run() {
                                    text.setSelection(text.getText().toString().trim().length());
                                }
                            });

                        } else {
                            // When focus leaves the field, its text goes through
                            // UiUtils.zeroPadSingleDigit and is written back. The OK handler later
                            // parses whatever text is there.
                            String hours = text.getText().toString();
                            hours = UiUtils.zeroPadSingleDigit(hours);
                            text.setText(hours);
                        }
                    }
                });

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        UiUtils.hideKeyboard(MemberVolunteerHoursActivity.this, dialogView);

                        // Checks the input in order. Empty text gives a toast. Text that is not a
                        // number becomes -1 and gives a toast. Any value outside 0 to 99 also
                        // gives a toast, so "100" is rejected while "07" parses to 7.
                        String hoursString = text.getText().toString();
                        if (TextUtils.isEmpty(hoursString)) {
                            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, MemberVolunteerHoursActivity.this, false);
                            return;
                        }

                        int hours;
                        try {
                            hours = Integer.parseInt(hoursString);
                        } catch (NumberFormatException e) {
                            hours = -1;
                        }
                        if (hours < 0 || hours > 99) {
                            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, MemberVolunteerHoursActivity.this, false);
                            return;
                        }

                        // Parses the same text again, giving the value already checked above, and
                        // sends it for this row's schedule before closing this dialog.
                        getVolunteerLoader().updateVolunteerHours(schedule.scheduleId, Integer.parseInt(hoursString));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses through the shared field, which normally still points to this
                        // edit dialog, and then hides the keyboard.
                        MemberVolunteerHoursActivity.this.dialog.dismiss();
                        UiUtils.hideKeyboard(MemberVolunteerHoursActivity.this, dialogView);
                    }
                });
                // dialog is one field shared with the error and filter dialogs. OK dismisses this
                // dialog itself, as the update may already have put an error dialog in the field;
                // Cancel dismisses whatever the field points to, and onPause dismisses it too.
                dialog = builder.create();
                // The search key is blocked the same way as in the other dialogs. This listener is
                // set on the built dialog rather than on the builder.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                            return true;

                        } else {

                            return false;

                        }

                    }
                });
                // Touching outside the dialog closes it without saving, the same as Cancel but
                // without the explicit keyboard hide.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

            }
        }
    }

}
