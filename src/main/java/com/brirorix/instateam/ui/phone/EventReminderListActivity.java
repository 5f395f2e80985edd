/*
 * Lists the attendance reminders of one schedule, identified by the SCHEDULE_ID extra, and lets
 * the user add or remove them. loadReminders fetches the list; it runs on create, on pull to
 * refresh, and when a new reminder comes back with RESULT_OK. It also keeps the default message
 * that the add screen is given. Tapping a row asks for confirmation, then deleteReminder removes
 * the reminder on the server and, on success, from the shared reminders list the adapter reads.
 * Both requests are tracked in networkCalls and end through finishCall, which clears both kinds of
 * progress display.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventReminder;
import com.brirorix.instateam.model.EventReminderListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The attendance reminders sent or scheduled for one event (GET /team/schedule/attend/reminder/list):
 * a new one is written in EventReminderActivity, a tapped one can be removed. Laid out like
 * PaymentReminderListActivity.
 */
public class EventReminderListActivity extends BaseActivity {
    private static final String TAG = "EventReminderListActivity";
    /**
     * Callers pass the schedule id under this key; without it scheduleId is null, and that null
     * goes to the list request and to the add screen.
     */
    public static final String SCHEDULE_ID = TAG + "#SCHEDULE_ID";
    private static final int REQUEST_CODE_NEW_REMINDER = 1;
    /**
     * Compared with the status field inside the response body, not the HTTP code; a body with any
     * other status is treated as an error.
     */
    private static final int STATUS_SUCCESS = 200;

    private String scheduleId;
    /**
     * Default reminder text from the last successful list response; it stays null until one
     * arrives and is handed unchanged to EventReminderActivity.
     */
    private String defaultMessage;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * The adapter's backing list. It is refilled in place on each load and shrunk in place on
     * delete, so the adapter always reads this same instance.
     */
    private final List<EventReminder> reminders = new ArrayList<EventReminder>();
    private ReminderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Reuses the payment reminder list layout, which holds the swipe layout, RecyclerView,
        // empty-text view and ad view looked up below.
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.reminder);
        scheduleId = getIntent().getStringExtra(SCHEDULE_ID);

        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReminderAdapter();
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReminders();
            }
        });
        loadBannerAd((AdView) findViewById(R.id.ad_view));
        loadReminders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_item) {
            Intent intent = new Intent(this, EventReminderActivity.class);
            // These keys are written as literals rather than taken from EventReminderActivity, so
            // they must match the strings that screen reads.
            intent.putExtra("EventReminderActivity#SCHEDULE_ID", scheduleId);
            // This is null if no list response has succeeded yet.
            intent.putExtra("EventReminderActivity#DEFAULT_MESSAGE", defaultMessage);
            startActivityForResult(intent, REQUEST_CODE_NEW_REMINDER);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a reminder saved with RESULT_OK triggers a reload; a cancelled add leaves the list
        // as it is.
        if (requestCode == REQUEST_CODE_NEW_REMINDER && resultCode == Activity.RESULT_OK) {
            loadReminders();
        }
    }

    /**
     * Fetches the schedule's reminders and replaces the whole list on success. Without network it
     * stops the spinner, which a pull may already have started, and shows an error instead of
     * sending a request.
     */
    private void loadReminders() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            showMessageRes(R.string.network_error);
            return;
        }
        swipeRefresh.setRefreshing(true);
        Call<EventReminderListResponse> call = RequestManager.getInstance().getEventReminderService(this)
                .listAttendReminders(scheduleId);
        // Tracked so that finishCall can drop it when the request ends.
        networkCalls.add(call);
        call.enqueue(new Callback<EventReminderListResponse>() {
            @Override
            public void onResponse(Call<EventReminderListResponse> call, Response<EventReminderListResponse> response) {
                // Past this check the activity is not finishing, and the spinner and progress
                // indicator are already off.
                if (!finishCall(call)) {
                    return;
                }
                EventReminderListResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    defaultMessage = body.defaultMsg;
                    // Clearing first makes a reload replace the list rather than append to it; a
                    // null reminders field gives an empty list and shows the empty text.
                    reminders.clear();
                    if (body.reminders != null) {
                        reminders.addAll(body.reminders);
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // EventReminderListResponse is passed as a CommonResponse here. A null body,
                    // which Retrofit gives for a non-2xx reply, shows the generic network error.
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<EventReminderListResponse> call, Throwable t) {
                // Cancelled calls end silently; other failures show the network error, and nothing
                // is shown once the activity is finishing.
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    /**
     * Deletes one reminder by its reminderId, using the progress indicator instead of the pull
     * spinner. On success it removes that same object locally, matched by equals, rather than
     * reloading the list.
     */
    private void deleteReminder(final EventReminder reminder) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getEventReminderService(this)
                .deleteReminder(reminder.reminderId);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    reminders.remove(reminder);
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    /**
     * Common end of every request: it forgets the call, then returns false while the activity is
     * finishing so callbacks skip touching views. Otherwise it turns off both the pull spinner and
     * the progress indicator, since either request may have started one of them.
     */
    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        swipeRefresh.setRefreshing(false);
        hideProgressIndicator();
        return true;
    }

    /**
     * Prefers the server's error message; a null body, a null error or an empty msg all fall back
     * to the generic network error text.
     */
    private void showError(CommonResponse body) {
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }

    private class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

        class ReminderViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final TextView messageView;
            final TextView creatorView;

            ReminderViewHolder(View itemView) {
                super(itemView);
                // The shared row layout has an item name field that event reminders don't use, so
                // each holder hides it once.
                itemView.findViewById(R.id.TextView_item_name).setVisibility(View.GONE);
                titleView = (TextView) itemView.findViewById(R.id.TextView_title);
                messageView = (TextView) itemView.findViewById(R.id.TextView_message);
                creatorView = (TextView) itemView.findViewById(R.id.TextView_creator);
            }
        }

        @Override
        public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReminderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_payment_reminder_list, parent, false));
        }

        @Override
        public int getItemCount() {
            return reminders.size();
        }

        @Override
        public void onBindViewHolder(ReminderViewHolder holder, int position) {
            final EventReminder reminder = reminders.get(position);
            // time is read as milliseconds since the epoch and formatted in the device locale as a
            // medium date with a short time; zero or a negative value shows no date.
            String when = reminder.time > 0
                    ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(reminder.time))
                    : "";
            // With a status, the title is the date then the status in parentheses, e.g. date "X"
            // and status "sent" give "X (sent)". Without a status it is the date alone, and with
            // neither the title is blank.
            holder.titleView.setText(TextUtils.isEmpty(reminder.status) ? when : when + " (" + reminder.status + ")");
            holder.messageView.setText(reminder.message);
            // A null creator sets null text, which clears whatever a recycled holder showed for a
            // previous row.
            holder.creatorView.setText(reminder.creator != null
                    ? reminder.creator.getFullNameWithYouIndicator(getString(R.string.you)) : null);
            // The listener captures this row's reminder object, so the confirmed delete acts on
            // the reminder that was bound here.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                            .setMessage(R.string.want_to_remove_reminder)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteReminder(reminder);
                                }
                            }));
                }
            });
        }
    }
}
