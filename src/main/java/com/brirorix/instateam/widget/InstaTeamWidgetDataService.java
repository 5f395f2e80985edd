/*
 * Supplies the home-screen widget's list rows by giving each bound list a
 * ScheduleWidgetListFactory, and refreshes the data those rows come from. loadSchedules is the
 * entry point. With no login token it clears the static scheduleResponse and the SCHEDULE_ITEMS
 * table, then redraws. With no network it changes nothing. Otherwise it requests the member's
 * events asynchronously with the saved filter. Only a body whose status field equals 200 replaces
 * scheduleResponse and the table, and then every placed widget is told its list data changed. Both
 * the logout path and the success path call storeSchedules before notifyWidgets, so factories
 * re-read rows that are already written.
 */
package com.brirorix.instateam.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves the home-screen widget's event rows (ScheduleWidgetListFactory) and fetches them: the
 * member's events with the saved event filter, kept in scheduleResponse and in the SCHEDULE_ITEMS
 * table the factory reads on every refresh.
 */
public class InstaTeamWidgetDataService extends RemoteViewsService {
    private static final String TAG = "InstaTeamWidgetDataService";
    /**
     * applyBatch sends the whole batch to the provider registered under this authority, so it must
     * be the provider that serves ScheduleItems.CONTENT_URI.
     */
    private static final String AUTHORITY = "com.brirorix.instateam.DataProvider";
    /**
     * Compared with the status field inside the response body, not with the HTTP code.
     */
    private static final int STATUS_SUCCESS = 200;

    /** The last schedule list fetched for the widget; null until one arrived. */
    public static ScheduleListResponse scheduleResponse;

    /**
     * The factory receives the application context and the widget's intent, whose extra carries
     * that widget's id.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ScheduleWidgetListFactory(getApplicationContext(), intent);
    }

    /**
     * Loads the events for the widget and then has every placed widget redraw its list. After a
     * logout the rows are dropped; without a network the stored rows stay as they are.
     */
    static void loadSchedules(final Context context) {
        Logger.logLine(TAG, "loadSchedules()");
        // The application context is kept because the Retrofit callback uses it later, after the
        // caller may be gone.
        final Context appContext = context.getApplicationContext();
        // An empty or missing token is treated as logged out.
        if (TextUtils.isEmpty(PreferenceStore.getLoginToken())) {
            scheduleResponse = null;
            // storeSchedules always queues its delete first, so storing a freshly built response
            // removes the previous member's rows.
            storeSchedules(appContext, new ScheduleListResponse());
            // Widgets redraw right away, so the emptied list shows without waiting for the next
            // onUpdate.
            notifyWidgets(appContext);
            return;
        }
        // Offline: it returns before touching anything, so the stored rows, scheduleResponse and
        // the widgets stay as they were.
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            return;
        }
        String filterJson = PreferenceStore.getScheduleFilterJson();
        // With no saved filter, a default EventFilter is used; otherwise Gson rebuilds the saved
        // one from its JSON.
        EventFilter filter = TextUtils.isEmpty(filterJson) ? new EventFilter()
                : new Gson().fromJson(filterJson, EventFilter.class);
        HashMap<String, String> params = new HashMap<String, String>();
        // The filter travels as a JSON string in the filters parameter, next to all=true.
        params.put("filters", filter.toJson());
        params.put("all", "true");
        // enqueue returns at once, so loadSchedules ends before any data arrives; the callbacks
        // below do the storing and notifying later.
        RequestManager.getInstance().getScheduleService(appContext).getSchedules(UiUtils.removeNullValues(params))
                .enqueue(new Callback<ScheduleListResponse>() {
                    @Override
                    public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> response) {
                        ScheduleListResponse body = response.body();
                        // Retrofit's body() is null for a non-2xx reply. A null body, or any
                        // status other than 200, leaves the old rows and scheduleResponse in
                        // place.
                        if (body != null && body.status == STATUS_SUCCESS) {
                            // Assigned before the table write and the notify, so anything the
                            // redraw triggers already sees the new response.
                            scheduleResponse = body;
                            storeSchedules(appContext, body);
                            notifyWidgets(appContext);
                        }
                    }

                    @Override
                    public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
                        // A failed call is only logged; the stored rows and scheduleResponse keep
                        // their previous values.
                        Logger.logMessage(TAG, "loadSchedules(): ERROR Case");
                    }
                });
    }

    private static void notifyWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Collects the ids of every placed instance of InstaTeamWidget; when none are placed, the
        // array is empty.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, InstaTeamWidget.class));
        // Marks each widget's list as changed, so its factory reloads its rows from the table.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.ListView_widget_schedule);
    }

    /** Replaces the SCHEDULE_ITEMS rows with the fetched events. */
    private static void storeSchedules(Context context, ScheduleListResponse body) {
        // The batch starts with a delete of all ScheduleItems rows, so the inserts that follow
        // replace the table instead of adding to it.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newDelete(DataContract.ScheduleItems.CONTENT_URI).build());
        ArrayList<Schedule> schedules = new ArrayList<Schedule>();
        // Grouped lists win. The flat schedules list is read only when schedulesByDate is null, so
        // a body carrying both stores only the grouped events.
        if (body.schedulesByDate != null) {
            for (SchedulesByDate group : body.schedulesByDate) {
                // Null groups and groups without a list are skipped.
                if (group != null && group.schedules != null) {
                    schedules.addAll(group.schedules);
                }
            }
        } else if (body.schedules != null) {
            schedules.addAll(body.schedules);
        }
        // Inserts follow the order of the groups and their events; null entries are left out.
        for (Schedule schedule : schedules) {
            if (schedule != null) {
                DataContract.ScheduleItems.addInsertOperation(DataContract.ScheduleItems.CONTENT_URI, operations, schedule);
            }
        }
        // Any exception from applyBatch is caught and its message recorded. The caller still
        // notifies the widgets afterwards.
        try {
            context.getContentResolver().applyBatch(AUTHORITY, operations);
        } catch (Exception e) {
            Logger.recordMessage(TAG, e.getMessage());
        }
    }
}
