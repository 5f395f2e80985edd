/*
 * Shows a pull-to-refresh list of the account's recent notifications and opens a tapped one in
 * NotificationPreviewActivity. onCreate sets up the RecyclerView, adapter and swipe listener, then
 * loads once. loadNotifications asks for every notification type asynchronously and, on a success
 * status, refills the shared notifications list that NotificationAdapter reads for its count and
 * rows. Each bound row gets a click listener that passes that item's id and type to the preview
 * screen. Rows borrow the payment-reminder row layout and hide the two text views this list does
 * not fill.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.brirorix.instateam.model.RecentNotificationsResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The notifications the account received lately (GET /account/notifications); a tap opens one in
 * NotificationPreviewActivity, without its own "recent notifications" button.
 */
public class RecentNotificationsActivity extends BaseActivity {
    private static final String TAG = "RecentNotificationsActivity";
    /**
     * Compared with the status inside the response body; any other value is treated as an error
     * even when the HTTP call succeeded.
     */
    private static final int STATUS_SUCCESS = 200;
    /** The type filter sent with the request: 0 asks for every kind. */
    private static final int TYPE_ALL = 0;

    private GeneralSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Shared with NotificationAdapter. It is replaced only on a successful response, so an error
     * leaves the previous rows visible.
     */
    private final List<RecentNotificationsResponse.NotificationInfo> notifications =
            new ArrayList<RecentNotificationsResponse.NotificationInfo>();
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Borrows the payment reminder list layout for its empty text, swipe layout, recycler view
        // and ad view.
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.recent_notifications);
        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        emptyView.setText(R.string.no_recent_notifications);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);
        // A pull reloads through the same method as the first load.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications();
            }
        });
        loadBannerAd((AdView) findViewById(R.id.ad_view));
        // Started after the adapter is attached, so the callback can notify it.
        loadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadNotifications() {
        // With no connection nothing is requested; the spinner is turned off and the current rows
        // stay.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            showMessageRes(R.string.network_error);
            return;
        }
        // Needed for the first load, which is not started by a swipe.
        swipeRefresh.setRefreshing(true);
        Call<RecentNotificationsResponse> call = RequestManager.getInstance()
                .getRecentNotificationListService(this).getRecentNotifications(TYPE_ALL);
        // Tracked in the base activity's networkCalls until one of the callbacks removes it.
        networkCalls.add(call);
        call.enqueue(new Callback<RecentNotificationsResponse>() {
            @Override
            public void onResponse(Call<RecentNotificationsResponse> call, Response<RecentNotificationsResponse> response) {
                networkCalls.remove(call);
                // A finishing activity's views are not updated.
                if (isFinishing()) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                RecentNotificationsResponse body = response.body();
                // Example: status 200 with messages null empties the list and shows "no recent
                // notifications"; a body with error.msg "Session ended" shows that text; a null
                // body shows the network error.
                if (body != null && body.status == STATUS_SUCCESS) {
                    notifications.clear();
                    if (body.messages != null) {
                        notifications.addAll(body.messages);
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<RecentNotificationsResponse> call, Throwable t) {
                networkCalls.remove(call);
                if (!isFinishing()) {
                    swipeRefresh.setRefreshing(false);
                    // A canceled call arrives here too but shows no error, only clears the
                    // spinner.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }

    /**
     * Reads the activity's list directly rather than keeping a copy, so every refill must be
     * followed by notifyDataSetChanged.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        class NotificationViewHolder extends RecyclerView.ViewHolder {
            final TextView timeView;
            final TextView messageView;

            NotificationViewHolder(View itemView) {
                super(itemView);
                // The name and creator views of the borrowed row are hidden once per holder, since
                // no notification row fills them.
                itemView.findViewById(R.id.TextView_item_name).setVisibility(View.GONE);
                itemView.findViewById(R.id.TextView_creator).setVisibility(View.GONE);
                // The title view shows the send time and the message view the text.
                timeView = (TextView) itemView.findViewById(R.id.TextView_title);
                messageView = (TextView) itemView.findViewById(R.id.TextView_message);
            }
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NotificationViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_payment_reminder_list, parent, false));
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            // Final so the click listener keeps the item bound here; when a recycled holder is
            // rebound, its listener is replaced with one for the new item.
            final RecentNotificationsResponse.NotificationInfo info = notifications.get(position);
            holder.timeView.setText(info.sentAt);
            holder.messageView.setText(info.message);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RecentNotificationsActivity.this, NotificationPreviewActivity.class);
                    // These literal keys must match the extra names the preview screen reads,
                    // since no shared constant is used.
                    intent.putExtra("NotificationPreviewActivity#NOTIFICATION_ID", info.id);
                    intent.putExtra("NotificationPreviewActivity#NOTIFICATION_TYPE", info.type);
                    // true tells the preview to hide its own recent-notifications button.
                    intent.putExtra("NotificationPreviewActivity#HIDE_RECENT_NOTIFICATION_BUTTON", true);
                    startActivity(intent);
                }
            });
        }
    }
}
