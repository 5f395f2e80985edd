/*
 * Shows a pull-to-refresh list of past sponsor prize draws. onCreate wires the RecyclerView, its
 * adapter and the swipe listener, then starts the first load. loadWinners fetches the list
 * asynchronously and, on a success status, refills the shared winners list before notifying
 * WinnerAdapter, which reads that same list for its count and rows. The spinner is switched on
 * before each request and off again in every callback that runs while the activity is not
 * finishing. The screen borrows the payment-reminder layouts, so each row maps winner fields onto
 * views whose ids name other things.
 */
package com.brirorix.instateam.ui.phone;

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
import com.brirorix.instateam.model.PastWinOffer;
import com.brirorix.instateam.model.PastWinnersListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The sponsors' past prize draws (GET /spns/winners): prize, sponsor, winner and draw date.
 */
public class PastWinnersListActivity extends BaseActivity {
    private static final String TAG = "PastWinnersListActivity";
    /**
     * Compared with the status field inside the response body, so an HTTP success whose body
     * carries any other status is still handled as an error.
     */
    private static final int STATUS_SUCCESS = 200;

    private GeneralSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Shared with WinnerAdapter. It is cleared and refilled only on a successful response, so a
     * failed refresh keeps the rows already shown.
     */
    private final List<PastWinOffer> winners = new ArrayList<PastWinOffer>();
    private WinnerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Borrows the payment reminder list layout, which supplies the empty text, swipe layout,
        // recycler view and ad view looked up below.
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.past_winners);
        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        // Only the text is set here; whether it shows is decided after each successful load.
        emptyView.setText(R.string.no_past_winners);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WinnerAdapter();
        recyclerView.setAdapter(adapter);
        // A pull runs the same loader as the first load, so both paths share the network check and
        // spinner handling.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWinners();
            }
        });
        loadBannerAd((AdView) findViewById(R.id.ad_view));
        // Runs after the adapter and listener exist, so the response always has an adapter to
        // notify.
        loadWinners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just closes this screen instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadWinners() {
        // With no connection no request is made; the spinner is cleared in case a pull started it,
        // and the current rows stay.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            showMessageRes(R.string.network_error);
            return;
        }
        // Set here as well because the first load from onCreate does not come from a swipe.
        swipeRefresh.setRefreshing(true);
        Call<PastWinnersListResponse> call = RequestManager.getInstance()
                .getSignedUpOffersService(this).listWinners();
        // Kept in the base activity's networkCalls while in flight; both callbacks remove it
        // again.
        networkCalls.add(call);
        call.enqueue(new Callback<PastWinnersListResponse>() {
            @Override
            public void onResponse(Call<PastWinnersListResponse> call, Response<PastWinnersListResponse> response) {
                networkCalls.remove(call);
                // Once the activity is finishing, its views are left alone.
                if (isFinishing()) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                PastWinnersListResponse body = response.body();
                // Example: status 200 with spWinners null leaves an empty list and shows the empty
                // text; status 500 with error.msg "Expired" shows that text and keeps the old
                // rows; a null body shows the network error.
                if (body != null && body.status == STATUS_SUCCESS) {
                    winners.clear();
                    if (body.spWinners != null) {
                        winners.addAll(body.spWinners);
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(winners.isEmpty() ? View.VISIBLE : View.GONE);
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<PastWinnersListResponse> call, Throwable t) {
                networkCalls.remove(call);
                if (!isFinishing()) {
                    swipeRefresh.setRefreshing(false);
                    // A canceled call also reaches onFailure; it only clears the spinner and shows
                    // no error.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }

    /**
     * Holds no copy of the data and reads the activity's winners list directly, so
     * notifyDataSetChanged after each refill keeps it in step.
     */
    private class WinnerAdapter extends RecyclerView.Adapter<WinnerAdapter.WinnerViewHolder> {

        class WinnerViewHolder extends RecyclerView.ViewHolder {
            final TextView prizeView;
            final TextView sponsorView;
            final TextView winnerView;
            final TextView drawDateView;

            WinnerViewHolder(View itemView) {
                super(itemView);
                // Slots of the borrowed row: the name view holds the prize, the title view the
                // sponsor, the message view the winner, and the creator view the draw date.
                prizeView = (TextView) itemView.findViewById(R.id.TextView_item_name);
                sponsorView = (TextView) itemView.findViewById(R.id.TextView_title);
                winnerView = (TextView) itemView.findViewById(R.id.TextView_message);
                drawDateView = (TextView) itemView.findViewById(R.id.TextView_creator);
            }
        }

        @Override
        public WinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WinnerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_payment_reminder_list, parent, false));
        }

        @Override
        public int getItemCount() {
            return winners.size();
        }

        @Override
        public void onBindViewHolder(WinnerViewHolder holder, int position) {
            PastWinOffer winner = winners.get(position);
            holder.prizeView.setText(winner.title);
            holder.sponsorView.setText(winner.name);
            holder.winnerView.setText(winner.getWinnerFullName());
            // drawOn is shown exactly as received, with no date formatting here.
            holder.drawDateView.setText(winner.drawOn);
        }
    }
}
