/*
 * Looks up the tickets for one event by a code or e-mail taken from the intent, lists them, and
 * lets the user check tickets in or undo check-ins. loadTickets posts scheduleId and code, refills
 * the shared tickets list from either the top-level tickets or the member's tickets, and refreshes
 * the adapter and the empty view. Tapping a row offers only the actions that the row's counts
 * allow. checkIn sends the matching request, then sets RESULT_OK and reloads the list. Both
 * requests are tracked in networkCalls and pass through finishCall, which stops the spinners and
 * ignores responses that arrive after the activity starts finishing.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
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

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CheckInRequest;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Ticket;
import com.brirorix.instateam.model.TicketCheckInOut;
import com.brirorix.instateam.model.TicketDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The tickets of a paid event found by a ticket code or a member's e-mail (POST /ticket). Unless
 * TICKET_DETAIL_VIEW_ONLY_MODE, a tapped ticket is checked in (its remaining count) or its
 * check-in is cancelled.
 */
public class TicketDetailActivity extends BaseActivity {
    private static final String TAG = "TicketDetailActivity";
    public static final String TICKET_CODE_OR_EMAIL = TAG + "#TICKET_CODE_OR_EMAIL";
    public static final String EVENT_ID = TAG + "#EVENT_ID";
    public static final String PAYMENT_GATEWAY = TAG + "#PAYMENT_GATEWAY";
    /**
     * When true, rows get no tap handler, so the list is read-only.
     */
    public static final String TICKET_DETAIL_VIEW_ONLY_MODE = TAG + "#TICKET_DETAIL_VIEW_ONLY_MODE";
    /**
     * The value of the body's status field that marks success; any other value goes to showError.
     */
    private static final int STATUS_SUCCESS = 200;

    private String codeOrEmail;
    private String eventId;
    private boolean viewOnly;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Backing list for TicketAdapter. Each successful load clears and refills it in place, so the
     * adapter keeps the same reference.
     */
    private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
    private TicketAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Reuses the payment-reminder list layout; its ad view is hidden further down.
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.ticket_detail);
        // May be null if the extra is missing; the value goes into the request body unchanged.
        codeOrEmail = getIntent().getStringExtra(TICKET_CODE_OR_EMAIL);
        eventId = getIntent().getStringExtra(EVENT_ID);
        viewOnly = getIntent().getBooleanExtra(TICKET_DETAIL_VIEW_ONLY_MODE, false);

        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        emptyView.setText(R.string.no_ticket_found);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTickets();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TicketAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        // The first load runs at once; later loads come from pull-to-refresh and after each
        // successful check-in.
        loadTickets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadTickets() {
        // With no network, no request is made; the spinner is stopped because a pull gesture may
        // have started it.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            showMessageRes(R.string.network_error);
            return;
        }
        // Turned on explicitly so the spinner also shows for the first load and for reloads after
        // check-in, which do not come from a pull.
        swipeRefresh.setRefreshing(true);
        HashMap<String, String> body = new HashMap<String, String>();
        body.put("scheduleId", eventId);
        body.put("code", codeOrEmail);
        Call<TicketDetailResponse> call = RequestManager.getInstance().getTicketService(this).getTicket(body);
        // Tracked so that finishCall can remove it when it completes.
        networkCalls.add(call);
        call.enqueue(new Callback<TicketDetailResponse>() {
            @Override
            public void onResponse(Call<TicketDetailResponse> call, Response<TicketDetailResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                TicketDetailResponse result = response.body();
                // The body is used only when it parsed and its own status is 200. A null body,
                // which Retrofit returns for HTTP error codes, goes to showError and ends in the
                // generic network message.
                if (result != null && result.status == STATUS_SUCCESS) {
                    tickets.clear();
                    // Top-level tickets come first; the member's tickets are used only when the
                    // top-level list is null. With neither, the list stays empty and the empty
                    // view shows.
                    if (result.tickets != null) {
                        tickets.addAll(result.tickets);
                    } else if (result.member != null && result.member.tickets != null) {
                        tickets.addAll(result.member.tickets);
                    }
                    if (result.member != null) {
                        // The subtitle is set only when a member is returned, so a result without
                        // a member keeps the earlier subtitle.
                        getSupportActionBar().setSubtitle(result.member.getFullName());
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    showError(result);
                }
            }

            @Override
            public void onFailure(Call<TicketDetailResponse> call, Throwable t) {
                // A cancelled call ends silently; any other failure shows the network message, but
                // only while the activity is not finishing.
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    /** Checks in the ticket's remaining count, or with cancel undoes its check-ins. */
    private void checkIn(Ticket ticket, final boolean cancel) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        // The count sent is the unchecked remainder for check-in and all checked tickets for
        // cancel: with ticketCount 5 and checkedTickets 2, check-in sends 3 and cancel sends 2.
        ArrayList<TicketCheckInOut> entries = new ArrayList<TicketCheckInOut>();
        entries.add(new TicketCheckInOut(ticket.code,
                cancel ? ticket.checkedTickets : ticket.ticketCount - ticket.checkedTickets));
        CheckInRequest request = new CheckInRequest(entries);
        // Uses the blocking progress indicator rather than the refresh spinner; finishCall hides
        // both.
        showProgressIndicator();
        RequestManager.MarkService service = RequestManager.getInstance().getTicketService(this);
        // Both endpoints take the same request body; cancel only picks which service method is
        // called.
        Call<CommonResponse> call = cancel ? service.cancelCheckIn(request) : service.checkIn(request);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse result = response.body();
                if (result != null && result.status == STATUS_SUCCESS) {
                    // RESULT_OK tells the caller that check-in state changed, even if the user
                    // later leaves with back or up.
                    setResult(RESULT_OK);
                    // The list is reloaded rather than the row edited locally, so the counts come
                    // from the server.
                    loadTickets();
                } else {
                    showError(result);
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
     * The completion step shared by both request types. It always untracks the call. It returns
     * false when the activity is finishing, so callers touch no views. Otherwise it stops both the
     * spinner and the progress indicator, whichever one was used.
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

    private void showError(CommonResponse body) {
        // Shows the server's message when present and non-empty; otherwise, including for a null
        // body, it shows the generic network error.
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }

    /**
     * Binds each ticket to the platform's two-line list item. The top line shows the code, plus
     * the member's full name when there is one; the bottom line shows the sold and checked-in
     * counts.
     */
    private class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

        class TicketViewHolder extends RecyclerView.ViewHolder {
            final TextView codeView;
            final TextView countView;

            TicketViewHolder(View itemView) {
                super(itemView);
                codeView = (TextView) itemView.findViewById(android.R.id.text1);
                countView = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }

        @Override
        public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TicketViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }

        @Override
        public void onBindViewHolder(TicketViewHolder holder, int position) {
            final Ticket ticket = tickets.get(position);
            holder.codeView.setText(ticket.member != null
                    ? ticket.code + " - " + ticket.member.getFullName() : ticket.code);
            holder.countView.setText(getString(R.string.ticket_sold) + ": " + ticket.ticketCount + ", "
                    + getString(R.string.checked_in) + ": " + ticket.checkedTickets);
            // Passing null removes any listener left on a recycled row in view-only mode.
            holder.itemView.setOnClickListener(viewOnly ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> options = new ArrayList<String>();
                    // The options depend on the counts: 3 sold with 0 checked offers only
                    // check-in, 3 with 3 offers only cancel, and 3 with 1 offers both.
                    if (ticket.checkedTickets < ticket.ticketCount) {
                        options.add(getString(R.string.checkin));
                    }
                    if (ticket.checkedTickets > 0) {
                        options.add(getString(R.string.cancel_checkin));
                    }
                    final String[] items = options.toArray(new String[options.size()]);
                    showAlertDialog(createAlertDialogBuilder().setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The choice is matched by its label, not by index, because check-in
                            // may be missing and cancel then sits at index 0.
                            checkIn(ticket, items[which].equals(getString(R.string.cancel_checkin)));
                        }
                    }));
                }
            });
        }
    }
}
