/*
 * Shows the member's events in a RecyclerView backed by the schedules list, which the inner
 * ScheduleLoader fills from the server and the inner ScheduleAdapter draws. Loading runs on
 * activity creation, on pull-to-refresh, after any RESULT_OK from a screen started for result, and
 * on resume when MainApplication.flagT is set; any load reply clears that flag, while a successful
 * delete or cancel and every favourite tap set it. The static instance, getLoader,
 * showCustomDialog, launchCarpoolScreen and the schedule field let the event menu listeners drive
 * the tab. Each dialog goes through the one dialog field, so a new one dismisses the last. The
 * loader holds the activity set in onActivityCreated and onResume and cleared in onDestroy; while
 * it is null, replies are dropped.
 */
package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.phone.CarPoolListActivity;
import com.brirorix.instateam.ui.phone.CarpoolAddressActivity;
import com.brirorix.instateam.ui.phone.CreateScheduleActivity;
import com.brirorix.instateam.ui.phone.EditPaidEventActivity;
import com.brirorix.instateam.ui.phone.EventReminderListActivity;
import com.brirorix.instateam.ui.phone.FavoriteScheduleListActivity;
import com.brirorix.instateam.ui.phone.FilterEventActivity;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import com.brirorix.instateam.ui.phone.RefreshmentsActivity;
import com.brirorix.instateam.ui.phone.ScheduleSortByDateActivity;
import com.brirorix.instateam.ui.phone.ViewScheduleActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home tab 1: the member's events across all teams, with the saved event filter applied. A tap
 * opens the event (a paid event its own page), a long press offers the event menu
 * (EventLongClickListener), the row's star marks a favourite, and the tab's floating button creates
 * an event or a paid event. Its menu opens the filter, the calendar and the favourites.
 */
public class ScheduleListFragment extends BaseFragment {
    private static final String TAG = "ScheduleListFragment";
    /**
     * Keys of the args Bundle read by showCustomDialog; it shows nothing unless both title and
     * message are present.
     */
    private static final String DIALOG_TITLE = "ScheduleListFragment#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "ScheduleListFragment#DIALOG_MESSAGE";
    private static final String DIALOG_CONFIRM_EVENT_REMINDER = "ScheduleListFragment#DIALOG_CONFIRM_EVENT_REMINDER";
    /**
     * Any id other than DIALOG_ID_CANCEL_EVENT gives the information dialog, or the reminder
     * yes/no when args carry DIALOG_CONFIRM_EVENT_REMINDER.
     */
    private static final int DIALOG_ID_INFO = 1;
    private static final int DIALOG_ID_CANCEL_EVENT = 127;
    /**
     * onActivityResult does not compare request codes; any RESULT_OK reloads the list.
     */
    private static final int REQUEST_CODE_FILTER = 1;
    private static final int REQUEST_CODE_CREATE_EVENT = 2;
    /**
     * The status value in a reply body that onDone and the favourite callback treat as success.
     */
    private static final int STATUS_SUCCESS = 200;

    /** The tab's live instance; the event menu listeners reach the tab through it. */
    public static ScheduleListFragment instance;

    /**
     * The one dialog on screen; showChoice and showCustomDialog dismiss it before replacing it,
     * and onPause dismisses it.
     */
    AlertDialog dialog;
    /** The event the last menu action was for. */
    Schedule schedule;
    String selectedScheduleId;

    /**
     * Made lazily by getLoader, so every caller shares the one loader.
     */
    private ScheduleLoader loader;
    private ScheduleAdapter adapter;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyText;
    /**
     * The adapter's backing list, refilled only by showSchedules; it is final so the adapter
     * always reads the same list object.
     */
    private final ArrayList<Schedule> schedules = new ArrayList<Schedule>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Without this, onCreateOptionsMenu is not called and the filter, calendar and favourites
        // items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onCreateView()");
        // attachToRoot is false because the fragment's view is attached to the container by the
        // framework.
        View rootView = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_schedule);
        emptyText = (TextView) rootView.findViewById(R.id.TextView_no_schedule);
        // The text is fixed here; showSchedules decides whether it is shown.
        emptyText.setText(R.string.no_schedule_found);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView_schedule_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ScheduleAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Goes through ensureNetwork, which stops the spinner again when offline, so a
                // refresh never stays spinning without a request.
                getLoader().loadSchedules();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity must be set before loading: ensureNetwork returns false while it is null
        // and nothing would be sent.
        getLoader().setActivity(getActivity());
        getLoader().loadSchedules();
        if (getActivity() instanceof HomeActivity) { // the second tab: its title, as the other tabs set theirs
            final HomeActivity home = (HomeActivity) getActivity();
            // Tab index 1 is this tab; each time it becomes selected, its title and Home's
            // floating button are shown again.
            home.setTabCallback(1, new HomeActivity.TabCallback() {
                @Override
                public void onSelected(View tabLayout) {
                    showTabTitle(home);
                }

                @Override
                public void onUnselected() {
                }

                @Override
                public void onReselected() {
                }
            });
            // When the tab is already selected at this point, the title is shown at once instead
            // of waiting for onSelected.
            if (home.getSelectedTabPosition() == 1) {
                showTabTitle(home);
            }
        }
    }

    /** The tab's title, and Home's add button, which on this tab creates an event or a paid event. */
    private void showTabTitle(HomeActivity home) {
        if (home.getSupportActionBar() != null) {
            // Index 1 of tab_titles is this tab's title, the same index passed to setTabCallback.
            home.getSupportActionBar().setTitle(getResources().getStringArray(R.array.tab_titles)[1]);
        }
        home.showFab();
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        // Sets the activity again, because onDestroy of an earlier instance may have cleared it.
        getLoader().setActivity(getActivity());
        // flagT marks the list as stale, e.g. after a delete, cancel or favourite tap; without it,
        // resuming keeps the current rows.
        if (MainApplication.flagT) {
            getLoader().loadSchedules();
        }
        openPushedEvent();
    }

    /**
     * A push about an event (types 5, 6, 9) or a widget row sent Home to this tab with the event's
     * id stored as the notification id: that event opens once.
     */
    private void openPushedEvent() {
        String type = PreferenceStore.getNotificationType();
        String scheduleId = PreferenceStore.getNotificationId();
        // Only notification types 5, 6 and 9 with a stored id open an event here; other types are
        // left for other screens.
        if (MainApplication.isFromNotification && !TextUtils.isEmpty(scheduleId)
                && ("5".equals(type) || "6".equals(type) || "9".equals(type))) {
            // The flag and the stored type and id are cleared before starting the screen, so a
            // later resume does not open the same event again.
            MainApplication.isFromNotification = false;
            PreferenceStore.setNotificationType(null);
            PreferenceStore.setNotificationId(null);
            Intent intent = new Intent(getActivity(), ViewScheduleActivity.class);
            intent.putExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        // Dismissed so the dialog does not stay attached to a screen that is going away.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // After this, pending callbacks find a null activity and end without touching views or
        // dialogs.
        getLoader().setActivity(null);
        // Cleared only when it still points here, so destroying an old instance does not wipe a
        // newer one set in onCreate or onResume.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            // Started for result: when the filter screen returns RESULT_OK, the reload reads the
            // filter it saved in PreferenceStore.
            startActivityForResult(new Intent(getActivity(), FilterEventActivity.class), REQUEST_CODE_FILTER);
            return true;
        } else if (item.getItemId() == R.id.menu_calendar || item.getItemId() == R.id.menu_favourites) {
            // Calendar and favourites share one branch; the item id picks which screen starts.
            startActivity(new Intent(getActivity(), item.getItemId() == R.id.menu_calendar
                    ? ScheduleSortByDateActivity.class : FavoriteScheduleListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started for result here (filter, create event, create paid event) triggers a
        // reload on RESULT_OK; cancelled results leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            getLoader().loadSchedules();
        }
    }

    /** Home's floating button on this tab: create an event, or a paid event for a team the user manages. */
    public void onFABClicked() {
        Logger.logMessage(TAG, "onFABClicked()");
        // The order matters: choice 0 creates an event, any other choice goes on to the paid-event
        // team picker.
        String[] kinds = {getString(R.string.create_event), getString(R.string.create_paid_event)};
        showChoice(kinds, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which == 0) {
                    startActivityForResult(new Intent(getActivity(), CreateScheduleActivity.class), REQUEST_CODE_CREATE_EVENT);
                } else {
                    chooseTeamForPaidEvent();
                }
            }
        });
    }

    /** EditPaidEventActivity creates the event for the teams marked selected in the application's joined teams. */
    private void chooseTeamForPaidEvent() {
        final MainApplication app = (MainApplication) getActivity().getApplication();
        final ArrayList<Team> teams = new ArrayList<Team>();
        if (app.getTeams() != null) {
            for (Team team : app.getTeams()) {
                // Only non-null, non-pending teams for which Person.hasPrivilege with 256 holds
                // are offered.
                if (team != null && !team.pending && Person.hasPrivilege(team.privilege, 256)) {
                    teams.add(team);
                }
            }
        }
        // With no team to offer, an information dialog is shown and no screen starts.
        if (teams.isEmpty()) {
            showInfo(R.string.no_team_to_create_event);
            return;
        }
        String[] names = new String[teams.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = teams.get(i).name;
        }
        showChoice(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Team team = teams.get(which);
                // The chosen team is marked selected and becomes the application's only joined
                // team, replacing the earlier list, before EditPaidEventActivity starts with the
                // team's currency symbol.
                team.isSelected = true;
                ArrayList<Team> selected = new ArrayList<Team>();
                selected.add(team);
                app.setJoinedTeams(selected);
                Intent intent = new Intent(getActivity(), EditPaidEventActivity.class);
                intent.putExtra("EditPaidEventActivity#CURRENCY_SYMBOL", team.currencySymbol);
                startActivityForResult(intent, REQUEST_CODE_CREATE_EVENT);
            }
        });
    }

    private void showChoice(String[] items, DialogInterface.OnClickListener listener) {
        // Dismisses the dialog still open so only one is on screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(getActivity()).setItems(items, listener).create();
        dialog.show();
    }

    final ScheduleLoader getLoader() {
        if (loader == null) {
            loader = new ScheduleLoader();
        }
        return loader;
    }

    /** Opens the carpool list of {@link #schedule}, or the address screen when none is known. */
    final void launchCarpoolScreen() {
        Activity activity = getActivity();
        // Nothing happens without an activity, an event chosen from the menu, or LicenceManager
        // allowing the carpool feature for the event's team.
        if (activity == null || schedule == null
                || !LicenceManager.checkFeatureAvailable(activity, "teamEventCarpool", schedule.teamId)) {
            return;
        }
        // A locked attendance blocks carpool unless the user holds privilege 8192 or answered
        // going (attendance 1). Example: locked, attendance 2, no 8192: the blocked message shows.
        if (schedule.attendanceLocked && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            showInfo(R.string.event_locked_feature_blocked_msg);
            return;
        }
        Intent intent;
        // With the user's address known on the server, the carpool list opens; otherwise the
        // address screen comes first. The two screens use different extra keys, so each branch
        // writes its own set.
        if (PreferenceStore.isUserAddressFoundOnServer()) {
            intent = new Intent(activity, CarPoolListActivity.class);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", schedule.teamName);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
            intent.putExtra("CarPoolListActivity#PRIVILEGE", schedule.privilege);
            intent.putExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
            intent.putExtra("CarPoolListActivity#IS_GOING", (schedule.attendance == 1));
            // True for an event admin or for a user holding privilege 8192.
            intent.putExtra("CarPoolListActivity#HAS_PRIVILEGE", (schedule.admin || Person.hasPrivilege(schedule.privilege, 8192)));
        } else {
            intent = new Intent(activity, CarpoolAddressActivity.class);
            intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
            intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
            intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
            intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
            intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
            intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
            intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", (schedule.attendance == 1));
            intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE", (schedule.admin || Person.hasPrivilege(schedule.privilege, 8192)));
        }
        startActivity(intent);
    }

    private void showInfo(int messageRes) {
        // Both title and message are set, as showCustomDialog requires both keys.
        Bundle args = new Bundle(2);
        args.putString(DIALOG_TITLE, getString(R.string.app_name));
        args.putString(DIALOG_MESSAGE, getString(messageRes));
        showCustomDialog(DIALOG_ID_INFO, args);
    }

    /**
     * id 1 is information, or with DIALOG_CONFIRM_EVENT_REMINDER a yes/no that opens the event's
     * reminders; id 127 asks to cancel {@link #schedule}.
     */
    final void showCustomDialog(int id, Bundle args) {
        final Activity activity = getActivity();
        // No dialog is built while the activity is gone or finishing, or when args lack the title
        // or message.
        if (activity == null || activity.isFinishing() || args == null
                || !args.containsKey(DIALOG_TITLE) || !args.containsKey(DIALOG_MESSAGE)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(args.getString(DIALOG_TITLE));
        builder.setMessage(args.getString(DIALOG_MESSAGE));
        // The cancel id is checked first, so it wins even when the args also carry the reminder
        // flag.
        if (id == DIALOG_ID_CANCEL_EVENT) {
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The schedule field is read when Yes is tapped, not when the dialog is built.
                    getLoader().cancelSchedule(schedule.scheduleId);
                }
            });
            builder.setNegativeButton(R.string.no, null);
        } else if (args.getBoolean(DIALOG_CONFIRM_EVENT_REMINDER)) {
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    Intent intent = new Intent(activity, EventReminderListActivity.class);
                    intent.putExtra("EventReminderListActivity#SCHEDULE_ID", schedule.scheduleId);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.no, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        // A touch outside closes it; the No buttons have no listener and only close it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showSchedules(ScheduleListResponse response) {
        // The flat schedules list is used when present; otherwise the date groups are joined in
        // order, skipping null groups. Example: groups [A, B] and [C] give A, B, C. With both
        // null, the list stays empty and the empty text shows.
        schedules.clear();
        if (response.schedules != null) {
            schedules.addAll(response.schedules);
        } else if (response.schedulesByDate != null) {
            for (SchedulesByDate group : response.schedulesByDate) {
                if (group != null && group.schedules != null) {
                    schedules.addAll(group.schedules);
                }
            }
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(schedules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Linear search by id over the loaded rows; null when the event is not in the current list.
     */
    private Schedule findSchedule(String scheduleId) {
        for (Schedule item : schedules) {
            if (item != null && TextUtils.equals(item.scheduleId, scheduleId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The tab's server calls. A null activity (tab destroyed) drops every result.
     */
    final class ScheduleLoader {
        private Activity activity;

        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * With no network, the spinner stops and a network error is shown; no request is sent.
         */
        private boolean ensureNetwork() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                swipeRefreshLayout.setRefreshing(false);
                showInfo(R.string.network_error);
                return false;
            }
            return true;
        }

        /**
         * Both spinners stop; a call cancelled on purpose ends quietly, while any other failure
         * shows a network error.
         */
        private void onFailed(Call<?> call) {
            if (activity == null) {
                return;
            }
            swipeRefreshLayout.setRefreshing(false);
            stopLoading();
            if (!call.isCanceled()) {
                showInfo(R.string.network_error);
            }
        }

        /**
         * True only for a body with status 200. A body with an error message shows that message; a
         * null body, which Retrofit gives for a non-2xx reply, or one without a message, returns
         * false without a dialog.
         */
        private boolean onDone(CommonResponse body) {
            if (activity == null) {
                return false;
            }
            swipeRefreshLayout.setRefreshing(false);
            stopLoading();
            if (body != null && body.status == STATUS_SUCCESS) {
                return true;
            }
            if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                Bundle args = new Bundle(2);
                args.putString(DIALOG_TITLE, getString(R.string.app_name));
                args.putString(DIALOG_MESSAGE, body.error.msg);
                showCustomDialog(DIALOG_ID_INFO, args);
            }
            return false;
        }

        /** Loads the events with the filter saved by FilterEventActivity. */
        void loadSchedules() {
            Logger.logLine(TAG, "loadSchedules()");
            if (!ensureNetwork()) {
                return;
            }
            swipeRefreshLayout.setRefreshing(true);
            String filterJson = PreferenceStore.getScheduleFilterJson();
            // An empty saved filter means the default EventFilter; otherwise the JSON stored by
            // FilterEventActivity is parsed with Gson.
            EventFilter filter = TextUtils.isEmpty(filterJson) ? new EventFilter()
                    : new Gson().fromJson(filterJson, EventFilter.class);
            HashMap<String, String> params = new HashMap<String, String>();
            // The filter goes to the server as one JSON string under "filters", together with
            // "all" = "true".
            params.put("filters", filter.toJson());
            params.put("all", "true");
            RequestManager.getInstance().getScheduleService(activity).getSchedules(UiUtils.removeNullValues(params))
                    .enqueue(new Callback<ScheduleListResponse>() {
                        @Override
                        public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> response) {
                            // Cleared on any reply, even an error body, so the next resume does
                            // not reload.
                            MainApplication.flagT = false;
                            ScheduleListResponse body = response.body();
                            // The list is replaced only on success; after an error the previous
                            // rows stay.
                            if (onDone(body)) {
                                showSchedules(body);
                            }
                        }

                        @Override
                        public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
                            onFailed(call);
                        }
                    });
        }

        /** Sends the delete options built by DeleteEventOptionListener / DeleteSeriesOptionListener. */
        void deleteSchedule(HashMap<String, String> data) {
            Logger.logLine(TAG, "deleteSchedule()");
            if (!ensureNetwork()) {
                return;
            }
            // The loading indicator stays until onDone or onFailed stops it.
            startLoading();
            RequestManager.getInstance().getDeleteScheduleService(activity).deleteSchedule(UiUtils.removeNullValues(data))
                    .enqueue(new Callback<DeleteScheduleResponse>() {
                        @Override
                        public void onResponse(Call<DeleteScheduleResponse> call, Response<DeleteScheduleResponse> response) {
                            if (onDone(response.body())) {
                                // flagT is set and then cleared again by the reload's reply; if
                                // the reload fails instead, it stays set and the next resume
                                // retries.
                                MainApplication.flagT = true;
                                loadSchedules();
                            }
                        }

                        @Override
                        public void onFailure(Call<DeleteScheduleResponse> call, Throwable t) {
                            onFailed(call);
                        }
                    });
        }

        void cancelSchedule(String scheduleId) {
            Logger.logLine(TAG, "cancelSchedule()");
            if (!ensureNetwork()) {
                return;
            }
            startLoading();
            RequestManager.getInstance().getCancelScheduleService(activity).cancelSchedule(scheduleId)
                    .enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            if (onDone(response.body())) {
                                MainApplication.flagT = true;
                                loadSchedules();
                            }
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            onFailed(call);
                        }
                    });
        }

        /** Opens the device calendar's editor filled with the event (times are minutes of the day). */
        void addToCalendar(String scheduleId) {
            // The event is looked up in the loaded rows; an id not shown in the list does nothing.
            Schedule item = findSchedule(scheduleId);
            if (activity == null || item == null) {
                return;
            }
            Intent calEvent = new Intent(Intent.ACTION_EDIT);
            // ACTION_EDIT with this event type opens a calendar's new-event editor; the chooser
            // lets the user pick which calendar app.
            calEvent.setType("vnd.android.cursor.item/event");
            // Title is "team - event name", falling back to the event type when the name is empty.
            calEvent.putExtra(CalendarContract.Events.TITLE, item.teamName + " - "
                    + (TextUtils.isEmpty(item.scheduleName) ? item.type : item.scheduleName));
            try {
                if (!TextUtils.isEmpty(item.date)) {
                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(item.date);
                    // A fixed start time gives begin and, when present, end at those minutes of
                    // the date; a custom start or no start time gives an all-day event at the
                    // date's start.
                    if (!item.customStart && !TextUtils.isEmpty(item.startTime)) {
                        calEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, atMinute(date, item.startTime));
                        if (!TextUtils.isEmpty(item.endTime)) {
                            calEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, atMinute(date, item.endTime));
                        }
                    } else {
                        // The date was parsed in the default time zone, so this is local midnight
                        // of that day.
                        calEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
                        calEvent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                    }
                }
                if (item.venue != null && !TextUtils.isEmpty(item.venue.name)) {
                    calEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.venue.name);
                }
                if (!TextUtils.isEmpty(item.notes)) {
                    calEvent.putExtra(CalendarContract.Events.DESCRIPTION, item.notes);
                }
                startActivity(Intent.createChooser(calEvent, getString(R.string.title_calendar_event)));
            } catch (Exception e) {
                // Reached when the date or a minute value does not parse; no editor opens.
                showInfo(R.string.error_loading_calendar);
            }
        }

        private long atMinute(Date date, String minutes) {
            // Example: "570" minutes is hour 570 / 60 = 9 and minute 570 % 60 = 30, i.e. 9:30 on
            // that date; seconds stay 0 from the parsed midnight.
            int minute = Integer.parseInt(minutes);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
            calendar.set(Calendar.MINUTE, minute % 60);
            return calendar.getTimeInMillis();
        }
    }

    /** Rows of row_for_schedule_list; EventLongClickListener reads activity and the holder. */
    public final class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
        /**
         * The activity given at creation, used for resources, network checks and starting screens.
         */
        final Activity activity;

        ScheduleAdapter(Activity activity) {
            this.activity = activity;
        }

        public final class ScheduleViewHolder extends RecyclerView.ViewHolder {
            final TextView teamNameText;
            final TextView sportTypeText;
            final TextView timeText;
            final TextView venueNameText;
            final TextView goingText;
            final ImageView favoriteIcon;
            final RelativeLayout rowLayout;

            ScheduleViewHolder(View itemView) {
                super(itemView);
                teamNameText = (TextView) itemView.findViewById(R.id.TextView_team_name);
                sportTypeText = (TextView) itemView.findViewById(R.id.text_view_schedule_list_sport_name_type);
                timeText = (TextView) itemView.findViewById(R.id.TextView_schedule_list_time);
                venueNameText = (TextView) itemView.findViewById(R.id.TextView_schedule_list_venue_name);
                goingText = (TextView) itemView.findViewById(R.id.TextView_schedule_list_going);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.ImageView_favorite);
                rowLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_row_schedule_list);
            }
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ScheduleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_schedule_list, parent, false));
        }

        @Override
        public int getItemCount() {
            return schedules.size();
        }

        @Override
        public void onBindViewHolder(ScheduleViewHolder row, int position) {
            final Schedule item = schedules.get(position);
            Resources res = activity.getResources();
            // The row title is the event name, or the type when the name is empty, or empty when
            // both are missing.
            StringBuilder title = new StringBuilder(TextUtils.isEmpty(item.scheduleName)
                    ? (item.type != null ? item.type : "") : item.scheduleName);
            row.sportTypeText.setText(title);

            StringBuilder team = new StringBuilder();
            if (!TextUtils.isEmpty(item.teamName)) {
                team.append(item.teamName);
                if (!TextUtils.isEmpty(item.opponentTeamName)) {
                    // "team vs opponent" appears only when the team name itself is present.
                    team.append(" " + res.getString(R.string.vs) + " " + item.opponentTeamName);
                }
            }
            row.teamNameText.setText(team);

            StringBuilder time = new StringBuilder();
            String date = DateHelper.formatFriendlyDate(item.date, "yyyy-MM-dd", activity, false);
            if (!TextUtils.isEmpty(date)) {
                time.append(date);
            }
            // A custom start shows its start type text instead of times; the end time is added
            // only when endTime is set and duration is positive. Example: startTime "570" is
            // passed as 9 and 30 to formatTime12Hour.
            if (item.customStart) {
                if (!TextUtils.isEmpty(item.startType)) {
                    time.append(time.length() > 0 ? ", " : "").append(item.startType);
                }
            } else if (!TextUtils.isEmpty(item.startTime)) {
                int minStart = Integer.parseInt(item.startTime);
                time.append(time.length() > 0 ? ", " : "")
                        .append(UiUtils.formatTime12Hour(minStart / 60, minStart % 60, true));
                if (!TextUtils.isEmpty(item.endTime) && item.duration > 0) {
                    int minEnd = Integer.parseInt(item.endTime);
                    time.append(" - ").append(UiUtils.formatTime12Hour(minEnd / 60, minEnd % 60, true));
                }
            }
            row.timeText.setText(time);

            // Without a venue name, the venue label is followed by the to-be-determined text.
            row.venueNameText.setText(item.venue != null && !TextUtils.isEmpty(item.venue.name) ? item.venue.name
                    : res.getString(R.string.venue_with_colon) + " " + res.getString(R.string.to_be_determine));

            // The attendance label is hidden for paid and past events; attendance 1, 2 and 0 map
            // to going, not going and maybe, and any other value shows the plain attendance label.
            if (item.isPaidEvent() || item.past) {
                row.goingText.setVisibility(View.GONE);
            } else {
                row.goingText.setVisibility(View.VISIBLE);
                row.goingText.setText(item.attendance == 1 ? R.string.going
                        : item.attendance == 2 ? R.string.not_going
                        : item.attendance == 0 ? R.string.maybe : R.string.attendance);
            }

            row.favoriteIcon.setImageResource(item.favourite ? R.drawable.ic_action_fav_red : R.drawable.ic_action_fav_red_disable);
            // Past events' stars are dimmed.
            row.favoriteIcon.setAlpha(item.past ? 0.4f : 1.0f);
            row.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As the calendar's star: a past event can leave the favourites but not join them.
                    if (!NetworkUtils.isNetworkAvailable(activity) || item.past && !item.favourite) {
                        return;
                    }
                    // The star flips and redraws before the server answers; the request adds or
                    // removes by the new state, and flagT makes the next resume reload.
                    MainApplication.flagT = true;
                    item.favourite = !item.favourite;
                    // The state this request asked for, compared in revert.
                    final boolean wanted = item.favourite;
                    notifyDataSetChanged();
                    RequestManager.FavoriteService service = RequestManager.getInstance().getFavoriteService(activity);
                    (item.favourite ? service.addFavorite(item.scheduleId) : service.removeFavorite(item.scheduleId))
                            .enqueue(new Callback<CommonResponse>() {
                                @Override
                                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                                    CommonResponse body = response.body();
                                    if (body == null || body.status != STATUS_SUCCESS) {
                                        revert();
                                    }
                                }

                                @Override
                                public void onFailure(Call<CommonResponse> call, Throwable t) {
                                    revert();
                                }

                                private void revert() {
                                    // Reverts only while the item still shows the requested state,
                                    // so a later tap is not undone. Example: tap on, then off
                                    // before the reply; the first request fails, favourite is
                                    // already false, so nothing changes.
                                    if (item.favourite == wanted) {
                                        item.favourite = !wanted;
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                }
            });

            row.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainApplication) activity.getApplication()).setItemCount(item.privilege);
                    Intent intent;
                    // A paid event opens its own detail screen with payment and role extras; other
                    // events open the event view and also become the application's selected
                    // schedule.
                    if (item.isPaidEvent()) { // as the calendar opens a paid event
                        intent = new Intent(activity, PaidEventDetailActivity.class);
                        intent.putExtra("PaidEventDetailActivity#EVENT_ID", item.scheduleId);
                        intent.putExtra("PaidEventDetailActivity#EVENT_CREATE_DATE", item.date);
                        intent.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", item.paymentInfo.currencySymbol);
                        intent.putExtra("PaidEventDetailActivity#TEAM_NAME", item.teamName);
                        intent.putExtra("PaidEventDetailActivity#PRIVILEGE", item.privilege);
                        intent.putExtra("PaidEventDetailActivity#IS_ADMIN", item.admin);
                        intent.putExtra("PaidEventDetailActivity#IS_MANAGER", item.manager);
                    } else {
                        intent = new Intent(activity, ViewScheduleActivity.class);
                        intent.putExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", item.scheduleId);
                        ((MainApplication) activity.getApplication()).setSelectedSchedule(item);
                    }
                    startActivity(intent);
                }
            });
            // The long-press listener receives the adapter, the event, resources, the row and the
            // texts already built for it, so the menu can reuse them.
            row.rowLayout.setOnLongClickListener(new EventLongClickListener(this, item, res, row, team, title, time));
        }

        /** "I am bringing": the event's refreshment sign-up, unless attendance rules block it. */
        void onBringingClicked(Schedule item) {
            // The same lock rule as carpool. After it, a volunteer-only event also needs privilege
            // 8192 or going. Example: volunteer-only, attendance 0, no 8192: the sign-up message
            // shows.
            if (item.attendanceLocked && !Person.hasPrivilege(item.privilege, 8192) && item.attendance != 1) {
                showInfo(R.string.event_locked_feature_blocked_msg);
                return;
            }
            if (item.volunteerOnly && !Person.hasPrivilege(item.privilege, 8192) && item.attendance != 1) {
                showInfo(R.string.need_signup_message);
                return;
            }
            Intent intent = new Intent(activity, RefreshmentsActivity.class);
            intent.putExtra("RefreshmentsActivity#STRING_EXTRA_MEMBER_ID", item.memberId);
            intent.putExtra("RefreshmentsActivity#STRING_EXTRA_SCHEDULE_ID", item.scheduleId);
            intent.putExtra("RefreshmentsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", item.teamId);
            intent.putExtra("RefreshmentsActivity#PRIVILEGE", item.privilege);
            intent.putExtra("RefreshmentsActivity#BYTE_EXTRA_ATTENDANCE", item.attendance);
            startActivity(intent);
        }
    }
}
