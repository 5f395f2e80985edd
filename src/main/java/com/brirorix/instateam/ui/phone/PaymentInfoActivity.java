/*
 * Shows the payments recorded against one member payment item, followed by a summary row with the
 * discounted total and the amount due or the credit. The item id comes from the launching intent
 * or, after recreation, from saved state. Every resume and every refresh-menu press asks the inner
 * DetailsLoader to fetch the item through RequestManager's team item service. The loader holds the
 * activity only between onResume and onPause, so callbacks that arrive while it is detached skip
 * UI work. A successful response becomes a list of PaymentRow objects, which PaymentAdapter
 * renders with two view types using the shared currencySymbol field.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberPayment;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.model.TeamItemResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentInfoActivity extends BaseActivity
{
    private static final String TAG = "PaymentInfoActivity";
    /**
     * Serves as both the intent extra key and the saved-state key, so one constant covers a fresh
     * launch and a recreation.
     */
    public static final String EXTRA_MEMBER_PAYMENT_ITEM_ID = TAG+"#MEMBER_PAYMENT_ITEM_ID";

    /**
     * Stays null when neither the saved bundle nor the intent carried the id, and is then passed
     * unchanged to getItemDetails.
     */
    private String memberPaymentItemId;
    private DetailsLoader detailsLoader;
    /**
     * Blocks overlapping requests: loadItemDetails sets it before enqueuing, and the early exits
     * and the callbacks reset it.
     */
    private boolean loading;
    private PaymentAdapter paymentAdapter;
    /**
     * Replaced on every response whose body status is 200; the adapter reads it at bind time, so
     * all rows use the symbol from the latest response.
     */
    private String currencySymbol;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_payment_info);

        // Saved state takes precedence over the intent, because onSaveInstanceState stores the
        // same id under the same key.
        if(savedInstanceState != null) {
            memberPaymentItemId =  savedInstanceState.getString(EXTRA_MEMBER_PAYMENT_ITEM_ID);
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    // getStringExtra returns null if the extras do not contain this key.
                    memberPaymentItemId = intent.getStringExtra(EXTRA_MEMBER_PAYMENT_ITEM_ID);
                }
            }
        }

        initActionbarItems();
        bindViews();

        loadBannerAd((AdView)this.findViewById(R.id.ad_view));
    }



    /**
     * Creates the loader lazily and then reuses it, so setActivity calls from onResume and onPause
     * reach the same loader whose callbacks are pending.
     */
    private DetailsLoader getDetailsLoader()
    {
        if( detailsLoader == null) {
            detailsLoader = new DetailsLoader();
        }
        return detailsLoader;
    }


    private void bindViews()
    {
        Logger.logLine(TAG, "bindViews()");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Only the layout manager is set here; the adapter is attached after the first successful
        // response.
        CustomRecyclerView recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(layoutManager);
    }



    private void initActionbarItems()
    {
        Logger.logMessage(TAG, "initActionbarItems()");
        ActionBar actionbar =  getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.logLine(TAG, "onCreateOptionsMenu()");
        // Clearing the menu before inflating stops the refresh item from being added twice if the
        // menu is rebuilt.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy()
    {
        Logger.logLine(TAG, "onDestroy()");
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Logger.logLine(TAG, "onOptionsItemSelected()");
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_refresh:
                // Reattaches the activity before loading; if a request is already running,
                // loadItemDetails returns without doing anything.
                getDetailsLoader().setActivity(this);
                getDetailsLoader().loadItemDetails();

                break;
        }
        // Both handled cases still fall through to super, which decides the return value.
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consumes the first press of the search key and a long press of the menu key, so neither
        // reaches the default handling.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0) )
        {
            return true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress())
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause()
    {
        Logger.logLine(TAG, "onPause()");
        // Detaching the loader makes any pending callback take its activity == null path instead
        // of updating views while paused.
        getDetailsLoader().setActivity(null);
        // Dismisses any open dialog, including the offline or error dialogs the loader shows,
        // before the activity pauses.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
        getDetailsLoader().setActivity(this);

        // Runs on every resume, including the first one after onCreate, so the list reloads each
        // time the screen returns to the front.
        getDetailsLoader().loadItemDetails();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.logMessage(TAG, "onSaveInstanceState() ");
        // Stores the id so that onCreate can restore it from the bundle if the activity is
        // recreated.
        outState.putString(EXTRA_MEMBER_PAYMENT_ITEM_ID, memberPaymentItemId);
        super.onSaveInstanceState(outState);
    }



    /**
     * Uses its activity reference as a liveness flag: a null value means the screen is paused and
     * must not be touched. It also reads and writes the outer activity's loading, currencySymbol
     * and paymentAdapter fields.
     */
    public class DetailsLoader
    {
        private Activity activity;

        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Returns false when the loader is detached or there is no network; in the offline case it
         * also hides progress and shows an OK dialog.
         */
        private boolean checkNetwork()
        {
            if(activity == null) {
                return false;
            }
            else if( ! NetworkUtils.isNetworkAvailable(activity) ) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder();
                alertDialogBuilder.setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The OK button closes the dialog through the shared alertDialog
                                // field, not through the dialog argument.
                                alertDialog.dismiss();
                            }
                        }); // End of alertDialogBuilder

                showAlertDialog(alertDialogBuilder);
                return false;
            }
            return true;
        }


        /**
         * The steps run in this order: return if a load is in flight, set loading, return early
         * (resetting loading) if the loader is detached or offline, then show progress, enqueue
         * the call and track it in networkCalls.
         */
        void loadItemDetails()
        {
            Logger.logLine(TAG, "loadPurchasedItemDetails()");

            if (loading) {
                return;
            }
            loading = true;

            if(activity == null) {
                hideProgressIndicator();
                loading = false;
                return;
            }
            else if( ! checkNetwork() ) {
                loading = false;
                return;
            }


            showProgressIndicator();
            final Call<TeamItemResponse> call = RequestManager.getInstance().getTeamItemService(activity).getItemDetails(memberPaymentItemId);
            // The call is tracked in the inherited networkCalls collection until a callback
            // removes it.
            networkCalls.add(call);
            call.enqueue(new Callback<TeamItemResponse>()
            {
                @Override
                public void onFailure(Call<TeamItemResponse> call, Throwable t)
                {
                   // A callback that arrives while paused but not finishing still clears progress,
                   // the loading flag and the tracked call, so a later resume can start a new
                   // load.
                   if(activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    hideProgressIndicator();
                    loading = false;

                    Logger.logMessage(TAG, "loadPurchasedItemDetails(): ERROR Case");
                    // A canceled call fails silently; only genuine failures show the network-error
                    // dialog.
                    if(call.isCanceled() == false) {
                        AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder();
                        alertDialogBuilder.setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        alertDialog.dismiss();
                                    }
                                }); // End of alertDialogBuilder

                        showAlertDialog(alertDialogBuilder);
                    }

                }

                @Override
                public void onResponse(Call<TeamItemResponse> call, Response<TeamItemResponse> response)
                {
                    // Runs first, on every response, including one that arrives after the loader
                    // was detached.
                    RequestManager.getInstance().resetTeamItemService();
                    if(activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;

                    Logger.logMessage(TAG, "loadPurchasedItemDetails(): Success Case");
                    // Three branches follow: an HTTP success that is parsed further, an HTTP error
                    // whose error body may carry a message, and a null response that only shows
                    // the generic error.
                    if(response != null && response.isSuccessful()) {
                        TeamItemResponse channelResponse = response.body();
                        if(channelResponse != null) {
                            // The status field in the body is checked separately from the HTTP
                            // result; any value other than 200 is treated as an application error.
                            if( channelResponse.status == 200) {
                                currencySymbol = channelResponse.currencySymbol;

                                ArrayList<PaymentRow> paymentRows = new ArrayList<>();

                                // If the item is null, the row list stays empty, no summary is
                                // added and the empty message is shown.
                                if (channelResponse.item != null) {
                                    if (channelResponse.item.payments != null && ! channelResponse.item.payments.isEmpty()) {
                                        for (MemberPayment payment : channelResponse.item.payments) {
                                             PaymentRow paymentRow = new PaymentRow(payment);
                                             paymentRows.add(paymentRow);
                                        }
                                    }

                                    // The summary row is always appended last when an item exists.
                                    // For example, two payments give three rows, and zero payments
                                    // still give one row, which hides the empty message.
                                    PriceSummary summary = new PriceSummary();
                                    summary.discount  = channelResponse.item.discountedPrice;
                                    summary.due = channelResponse.item.dueAmount;
                                    paymentRows.add(new PaymentRow(summary));
                                }


                                // The first successful load creates the adapter and attaches it;
                                // later loads only replace its rows.
                                if(paymentAdapter != null) {
                                    paymentAdapter.setItems(paymentRows);
                                    paymentAdapter.notifyDataSetChanged();
                                }
                                else {
                                    paymentAdapter = new PaymentAdapter(paymentRows);
                                    CustomRecyclerView recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
                                    recyclerView.setAdapter(paymentAdapter);
                                }

                                if(paymentRows.size() > 0) {
                                    View emptyView = findViewById(R.id.TextView_empty_msg);
                                    emptyView.setVisibility(View.GONE);
                                }
                                else {
                                    View emptyView = findViewById(R.id.TextView_empty_msg);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                hideProgressIndicator();
                            }
                            else {
                                Logger.logMessage(TAG, "loadPurchasedItemDetails(): Success Case: error case");
                                if(channelResponse.error != null) {
                                    Logger.logMessage(TAG, "code = "+channelResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "+channelResponse.error.msg);
                                    showMessageText(channelResponse.error.msg);
                                }
                            }
                        }
                    }
                    else if(response != null) {
                        Logger.logMessage(TAG, "loadPurchasedItemDetails(): Un-success Case: "+response.message());

                        // Tries to read a server message from the error body and falls back to the
                        // generic network_error string when none can be parsed.
                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage(TAG, "code = "+errorResponse.error.code);
                            Logger.logMessage(TAG, "msg = "+errorResponse.error.msg);
                            showMessageText(errorResponse.error.msg);
                        }
                        else {
                            showMessageRes(R.string.network_error);
                        }
                    }
                    else {
                        Logger.logMessage(TAG, "loadPurchasedItemDetails(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }

                    // Reached by every path that got past the activity check, so progress is
                    // always hidden once a response has been handled.
                    hideProgressIndicator();
                }
            });
        }

    }



    /**
     * discount carries the item's discountedPrice and is shown as the total; a positive due means
     * money is owed, and a negative due means credit.
     */
    private class PriceSummary {
        double due;
        double discount;
    }

    /**
     * Only one of payment or summary is set, depending on the constructor used; the adapter picks
     * the row type by checking payment for null.
     */
    class PaymentRow {
        MemberPayment payment;
        PriceSummary summary;

        public PaymentRow(MemberPayment payment) {
            this.payment = payment;
        }


        public PaymentRow(PriceSummary summary) {
            this.summary = summary;
        }
    }

    private class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<PaymentRow> items;

        PaymentAdapter(ArrayList<PaymentRow> items)
        {
            // Copies the list, so later changes to the caller's list do not change what the
            // adapter shows.
            this.items = new ArrayList<>(items);
        }

        public void setItems(ArrayList<PaymentRow> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            if(items == null) {
                return 0;
            }
            else {
                return items.size();
            }
        }


        @Override
        public int getItemViewType(int position) {
            PaymentRow paymentRow = items.get(position);
            if(paymentRow.payment != null) {
                return 1;
            }
            else {
                return 2;
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            PaymentRow paymentRow = items.get(position);
            if(holder instanceof PaymentViewHolder) {
                PaymentViewHolder viewHolder = (PaymentViewHolder) holder;
                if(paymentRow.payment != null) {
                    viewHolder.dateView.setText(DateHelper.getDisplayDateDefault(paymentRow.payment.date));
                    // A paymentMethod of 0 shows the server's method text as given; any other code
                    // is looked up as a string resource, and a lookup result of 0 also falls back
                    // to the text.
                    if(paymentRow.payment.paymentMethod == 0) {
                        viewHolder.methodView.setText(paymentRow.payment.method);
                    }
                    else {
                        int stringResId = PaymentMethod.getPaymentMethodStringResId(paymentRow.payment.paymentMethod);
                        if (stringResId == 0) {
                            viewHolder.methodView.setText(paymentRow.payment.method);
                        } else {
                            viewHolder.methodView.setText(stringResId);
                        }
                    }

                    // A negative amount is a refund: it is shown as an absolute value with the
                    // refund label in green. For example, -25 is formatted as 25, followed by the
                    // bracketed refund text.
                    if(paymentRow.payment.amount < 0) {
                        viewHolder.priceView.setText(currencySymbol+" "+ UiUtils.formatMoney(Math.abs(paymentRow.payment.amount))+"    ["+getResources().getString(R.string.refund)+"]");
                        viewHolder.priceView.setTextColor(getResources().getColor(R.color.green_flat));
                    }
                    else {
                        viewHolder.priceView.setText(currencySymbol+" "+ UiUtils.formatMoney(paymentRow.payment.amount));
                        viewHolder.priceView.setTextColor(getResources().getColor(R.color.primary_text));
                    }
                }
            }
            else if(holder instanceof SummaryViewHolder) {
                SummaryViewHolder viewHolder = (SummaryViewHolder) holder;
                 // The total line shows the discounted price, not a sum of the payment rows.
                 viewHolder.totalView.setText(currencySymbol+" "+UiUtils.formatMoney(paymentRow.summary.discount));
                // Zero counts as due and is shown in red. A negative due flips its sign and shows
                // as credit, so -10 appears as a green credit of 10.
                if(paymentRow.summary.due >= 0) {
                    viewHolder.dueLabelView.setText(R.string.amount_due);
                    viewHolder.dueLabelView.setTextColor(getResources().getColor(R.color.red_cross_color));
                    viewHolder.dueView.setText(currencySymbol+" "+UiUtils.formatMoney(paymentRow.summary.due));
                    viewHolder.dueView.setTextColor(getResources().getColor(R.color.red_cross_color));
                } else {
                    viewHolder.dueLabelView.setText(R.string.credit);
                    viewHolder.dueLabelView.setTextColor(getResources().getColor(R.color.green_flat));
                    viewHolder.dueView.setText(currencySymbol + " " + UiUtils.formatMoney(paymentRow.summary.due * -1));
                    viewHolder.dueView.setTextColor(getResources().getColor(R.color.green_flat));
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
             if (viewType ==  1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_payment, parent, false);
                PaymentViewHolder viewHolder = new PaymentViewHolder(view);
                return  viewHolder;
            }
            else if (viewType ==  2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_payment_info, parent, false);
                SummaryViewHolder viewHolder = new SummaryViewHolder(view);
                return  viewHolder;
            }
            else {
                // Any view type other than 1 or 2 throws, with the resource message followed by
                // the bad type.
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        class PaymentViewHolder extends RecyclerView.ViewHolder
        {
            TextView dateView;
            TextView methodView;
            TextView priceView;

            PaymentViewHolder(View view)
            {
                super(view);
                dateView = (TextView) view.findViewById(R.id.TextView_payment_date);
                priceView = (TextView) view.findViewById(R.id.TextView_payment_price);
                methodView = (TextView) view.findViewById(R.id.TextView_payment_method);

                View rightArrow = view.findViewById(R.id.ImageView_right_arrow);
                // No click listener is set on these rows, and the arrow view in this row layout is
                // hidden.
                rightArrow.setVisibility(View.GONE);
            }
        }


        class SummaryViewHolder extends RecyclerView.ViewHolder
        {
            TextView totalView;
            TextView dueView;
            TextView dueLabelView;

            SummaryViewHolder(View view)
            {
                super(view);
                totalView = (TextView) view.findViewById(R.id.TextView_amount_total);
                dueView = (TextView) view.findViewById(R.id.TextView_amount_due);
                dueLabelView = (TextView) view.findViewById(R.id.TextView_amount_due_label);
            }
        }
    }

}
