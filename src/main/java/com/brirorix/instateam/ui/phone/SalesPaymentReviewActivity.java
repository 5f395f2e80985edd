/*
 * Shows the sale items a buyer picked, lets the user edit quantities, remove items and choose a
 * payment method, then hands the model on to SalesPaymentActivity. The SaleItemModel arrives as
 * Gson JSON in the launch intent or the saved state. renderSaleItems draws it, and the row dialogs
 * and method buttons change it in place. Totals come from two paths that both write totalAmount
 * and the summary labels: the inner FeeCalculator posts item ids and quantities to the server when
 * the model reports a card or PayPal method, and showNonCardPaymentSummary sums price times
 * quantity locally. FeeCalculator is attached in onCreate and onResume and detached in onPause,
 * and while it is detached its callbacks drop their results. Back and up return the edited model
 * to the caller as JSON.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CalculateFeeSaleItem;
import com.brirorix.instateam.model.CalculateFeeSaleItemRequest;
import com.brirorix.instateam.model.CalculateFeeSaleItemResponse;
import com.brirorix.instateam.model.SaleItem;
import com.brirorix.instateam.model.SaleItemModel;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SalesPaymentReviewActivity extends BaseActivity {

    private static final String TAG = "SalesPaymentReviewActivity";
    /**
     * Parsed from the extra or saved-state JSON. This screen changes its items list and
     * paymentMethod, and its JSON form is what goes to SalesPaymentActivity and back to the
     * caller.
     */
    private SaleItemModel saleItemModel;
    /**
     * Copied into saleItemModel.amount by showPaymentScreen. It is set to the server's totalFee
     * after a successful fee call, or to the local price-times-quantity sum by
     * showNonCardPaymentSummary.
     */
    private double totalAmount;
    /**
     * When true, onResume clears the fee labels, redraws the item list once and then resets it.
     */
    private boolean refreshOnResume;
    /**
     * Set while a fee request is running. As long as it stays true, further calls to
     * calculateProcessingFee return at once without sending a request.
     */
    private boolean feeRequestInProgress;
    /**
     * Sent as scheduleId in the fee request and passed on to SalesPaymentActivity as its event id
     * extra.
     */
    private String eventId;
    /**
     * Read from the launch intent, with -1 as the value for a missing extra. -1 ends the screen in
     * onCreate. 2 selects paymentMethod 6 and hides the credit card option. Any other value
     * selects paymentMethod 1.
     */
    private int paymentGateway;
    /**
     * True only after a fee response with status 200 while a card or PayPal method is set. Each
     * calculateProcessingFee call resets it to false, so for a card method the pay button requests
     * fees again unless the latest call succeeded.
     */
    private boolean feeCalculated;
    /**
     * Created lazily by getFeeCalculator, so one instance serves the whole activity lifetime and
     * keeps its attach state across pause and resume.
     */
    private FeeCalculator feeCalculator;

    /**
     * Runs the server fee calculation for the current items and writes the result into the outer
     * activity's fields and views. Its activity reference works as an attach switch: it is null
     * while paused, so responses that arrive then are dropped instead of touching the UI.
     */
    class FeeCalculator {

        /**
         * Set through attachActivity, where null means detached. It is both the context for the
         * network service and the flag checked before and after each request.
         */
        private Activity activity;

        /**
         * With proceed true, the payment screen opens once fees arrive; otherwise a non-null
         * focusView gets focus back. Either action needs a body status of 200 and a card or PayPal
         * method on the model at the time the response comes.
         */
        void calculateProcessingFee(final boolean proceed, final View focusView) {
            Logger.logMessage(TAG, "getProcessingFeeDetail()");
            // Cleared before the in-progress check, so a call made while another request runs
            // still marks the fees as not calculated. The running request sets it again if it
            // succeeds.
            feeCalculated = false;
            if (!feeRequestInProgress) {
                // Marked before the checks below, so each early return has to undo it, as the next
                // lines do.
                feeRequestInProgress = true;
                if (activity == null) {
                    feeRequestInProgress = false;
                    return;
                }
                if (!checkNetworkAvailable()) {
                    feeRequestInProgress = false;
                    return;
                }
                showProgressIndicator();
                CalculateFeeSaleItemRequest calculateFeeSaleItemRequest = new CalculateFeeSaleItemRequest();
                calculateFeeSaleItemRequest.scheduleId = eventId;
                // The request's method comes from paymentGateway alone, not from the method
                // currently picked on saleItemModel. Gateway 2 sends paymentMethod 6; any other
                // value sends 1.
                if (paymentGateway == 2) {
                    calculateFeeSaleItemRequest.paymentMethod = 6;
                } else {
                    calculateFeeSaleItemRequest.paymentMethod = 1;
                }
                // Only the id and quantity of each item go to the server. With a null items list,
                // the request's items field is left unset.
                if (saleItemModel.items != null) {
                    calculateFeeSaleItemRequest.items = new ArrayList<>();
                    for (SaleItem item : saleItemModel.items) {
                        CalculateFeeSaleItem saleItem = new CalculateFeeSaleItem(item.id, item.quantity);
                        calculateFeeSaleItemRequest.items.add(saleItem);
                    }
                }
                // The call is kept in the inherited networkCalls list until a callback removes it.
                Call<CalculateFeeSaleItemResponse> calculateFeeSaleItemResponseCall = RequestManager.getInstance().getSalesPaymentService(activity).calculateFee(calculateFeeSaleItemRequest);
                networkCalls.add(calculateFeeSaleItemResponseCall);
                calculateFeeSaleItemResponseCall.enqueue(new Callback<CalculateFeeSaleItemResponse>() {
                    @Override
                    public void onResponse(Call<CalculateFeeSaleItemResponse> call, Response<CalculateFeeSaleItemResponse> response) {
                        RequestManager.getInstance().resetSalesPaymentService();
                        // A result that arrives while detached and not finishing resets the
                        // progress indicator and the in-progress flag, so a later attach can
                        // request again. The next check then drops the response.
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            feeRequestInProgress = false;
                            networkCalls.remove(call);
                        }
                        if (activity == null) {
                            return;
                        }
                        // From here on the calculator is attached. The call leaves the tracked
                        // list and the flag is cleared before the result is examined.
                        networkCalls.remove(call);
                        feeRequestInProgress = false;
                        Logger.logMessage(TAG, "getProcessingFeeDetail(): Success Case");
                        // A null or non-2xx HTTP response shows the generic network error dialog,
                        // and the body is not read.
                        if (response == null || !response.isSuccessful()) {
                            if (response != null) {
                                Logger.logLine(TAG, "getProcessingFeeDetail() : retrofit error: " + response.message());
                            } else {
                                Logger.logLine(TAG, "getProcessingFeeDetail() : retrofit error");
                            }
                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            }));
                            hideProgressIndicator();
                        } else {
                            CalculateFeeSaleItemResponse calculateFeeSaleItemResponse = response.body();
                            if (calculateFeeSaleItemResponse != null) {
                                // The body's own status field, not the HTTP code, decides success.
                                // Any other status shows the server message when an error object
                                // is present, and otherwise only hides the indicator.
                                if (calculateFeeSaleItemResponse.status == 200) {
                                    Logger.logMessage(TAG, "Fees detail downloaded");
                                    hideProgressIndicator();
                                    // If the model's method is neither card nor PayPal when the
                                    // response arrives, nothing is shown and feeCalculated stays
                                    // false, although the indicator is already hidden.
                                    if (saleItemModel.isCreditCardAsPayMethod() || saleItemModel.isPayPalAsPayMethod()) {
                                        feeCalculated = true;
                                        // showPaymentScreen later copies totalFee, not netFee,
                                        // into the model amount; netFee only fills the total
                                        // amount label.
                                        totalAmount = calculateFeeSaleItemResponse.paymentDetails.totalFee;
                                        findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.VISIBLE);
                                        findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.TextView_total_amount)).setText(calculateFeeSaleItemResponse.paymentDetails.currencySymbol + UiUtils.formatMoney(calculateFeeSaleItemResponse.paymentDetails.netFee));
                                        ((TextView) findViewById(R.id.TextView_application_fee)).setText(calculateFeeSaleItemResponse.paymentDetails.currencySymbol + UiUtils.formatMoney(calculateFeeSaleItemResponse.paymentDetails.applicationFee));
                                        ((TextView) findViewById(R.id.TextView_gateway_fee)).setText(calculateFeeSaleItemResponse.paymentDetails.currencySymbol + UiUtils.formatMoney(calculateFeeSaleItemResponse.paymentDetails.gatewayFee));
                                        ((TextView) findViewById(R.id.TextView_total_payable_amount)).setText(calculateFeeSaleItemResponse.paymentDetails.currencySymbol + UiUtils.formatMoney(calculateFeeSaleItemResponse.paymentDetails.totalFee));
                                        ((TextView) findViewById(R.id.TextView_payable_amount)).setText(calculateFeeSaleItemResponse.paymentDetails.currencySymbol + UiUtils.formatMoney(calculateFeeSaleItemResponse.paymentDetails.totalFee));
                                        findViewById(R.id.TextView_payable_amount).setVisibility(View.VISIBLE);
                                        findViewById(R.id.TextView_assign_action).setVisibility(View.VISIBLE);
                                        // proceed takes precedence, so focusView is ignored when
                                        // the payment screen is opened.
                                        if (proceed) {
                                            showPaymentScreen();
                                        } else if (focusView != null) {
                                            focusView.requestFocus();
                                        }
                                    }
                                } else {
                                    Logger.logMessage(TAG, "getProcessingFeeDetail(): Success Case: error case");
                                    if (calculateFeeSaleItemResponse.error != null) {
                                        Logger.logMessage(TAG, "code = " + calculateFeeSaleItemResponse.error.code);
                                        Logger.logMessage(TAG, "msg = " + calculateFeeSaleItemResponse.error.msg);
                                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(calculateFeeSaleItemResponse.error.msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        }));
                                    }
                                    hideProgressIndicator();
                                }
                            } else {
                                // A successful HTTP response with an empty body only hides the
                                // indicator; no dialog appears.
                                hideProgressIndicator();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CalculateFeeSaleItemResponse> call, Throwable t) {
                        RequestManager.getInstance().resetSalesPaymentService();
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            feeRequestInProgress = false;
                            networkCalls.remove(call);
                        }
                        if (activity == null) {
                            return;
                        }
                        networkCalls.remove(call);
                        feeRequestInProgress = false;
                        Logger.logMessage(TAG, "getProcessingFeeDetail(): ERROR Case");
                        // A call cancelled elsewhere also ends here. The error dialog appears only
                        // when the call was not cancelled, but the indicator is hidden either way.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            }));
                        }
                        hideProgressIndicator();
                    }
                });
            }

        }

        /**
         * Returns false without a dialog when detached. With no network it also hides the
         * indicator, clears the in-progress flag and shows the not-available dialog, so callers
         * only need to return.
         */
        boolean checkNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                feeRequestInProgress = false;
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                }));
                return false;
            } else {
                return true;
            }
        }

        /**
         * Called with this in onCreate and onResume and with null in onPause. Passing null makes
         * pending callbacks drop their results.
         */
        void attachActivity(Activity activity) {
            this.activity = activity;
        }
    }

    private FeeCalculator getFeeCalculator() {
        if (feeCalculator == null) {
            feeCalculator = new FeeCalculator();
        }
        return feeCalculator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_sale_items);
        // Show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fresh launch reads the model, event id and gateway from the intent. A recreation reads
        // the same keys from the bundle written by onSaveInstanceState, so quantity edits and
        // removals made before recreation survive.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    String jsonInString = intent.getStringExtra("SalesPaymentReviewActivity#SALE_ITEM_MODEL");
                    if (!TextUtils.isEmpty(jsonInString)) {
                        saleItemModel = new Gson().fromJson(jsonInString, SaleItemModel.class);
                    }
                    eventId = intent.getStringExtra("SalesPaymentReviewActivity#EVENT_ID");
                    // -1 marks an absent extra and is tested below. If the intent has no extras at
                    // all, paymentGateway keeps the int default 0, which counts as a gateway other
                    // than 2.
                    paymentGateway = intent.getIntExtra("SalesPaymentReviewActivity#PAYMENT_GATEWAY", -1);
                }
            }
        } else {
            String jsonInString = savedInstanceState.getString("SalesPaymentReviewActivity#SALE_ITEM_MODEL");
            if (!TextUtils.isEmpty(jsonInString)) {
                saleItemModel = new Gson().fromJson(jsonInString, SaleItemModel.class);
            }
            eventId = savedInstanceState.getString("SalesPaymentReviewActivity#EVENT_ID");
            // onSaveInstanceState always writes this key, so the restored value is the one that
            // was saved.
            paymentGateway = savedInstanceState.getInt("SalesPaymentReviewActivity#PAYMENT_GATEWAY");
        }
        if (saleItemModel != null) {
            // Without a gateway, the user must acknowledge a non-cancelable dialog whose OK button
            // finishes the screen. Returning here leaves the views and listeners below unset.
            if (paymentGateway == -1) {
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.team_account_not_added).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setCancelable(false)
                );
                return;
            } else {
                if (paymentGateway == 2) {
                    saleItemModel.paymentMethod = 6;
                } else {
                    saleItemModel.paymentMethod = 1;
                }
            }
        }
        // With no model or no items there is nothing to review, so the screen closes at once
        // without setting a result.
        if (saleItemModel == null || saleItemModel.items == null || saleItemModel.items.isEmpty()) {
            finish();
        } else {
            // Attached here as well as in onResume, because renderSaleItems below ends in
            // updateTotals, and a fee request started during onCreate needs a non-null activity.
            getFeeCalculator().attachActivity(this);
            findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
            findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_selected_items_container).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.GONE);
            final TextView creditCard = (TextView) findViewById(R.id.TextView_credit_card);
                // Gateway 2 offers no credit card option, so only cash and others can be tapped.
                creditCard.setVisibility(paymentGateway == 2 ? View.GONE : View.VISIBLE);
            // Each option carries a Boolean tag for its selected state. All three start false
            // because the pay button unboxes the cash and others tags, and a null tag would throw.
            creditCard.setTag(false);
            final TextView cash = (TextView) findViewById(R.id.TextView_cash);
            cash.setTag(false);
            final TextView others = (TextView) findViewById(R.id.TextView_others);
            others.setTag(false);
            creditCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The options act as a radio group: the tapped option's tag and icon are set
                    // and the other two are cleared. Card sets paymentMethod 1 and asks the server
                    // for fees without proceeding.
                    creditCard.setTag(true);
                    cash.setTag(false);
                    others.setTag(false);
                    creditCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_checked, 0, 0, 0);
                    cash.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_uncheck, 0, 0, 0);
                    others.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_uncheck, 0, 0, 0);
                    saleItemModel.paymentMethod = 1;
                    getFeeCalculator().calculateProcessingFee(false, null);
                }
            });
            cash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    creditCard.setTag(false);
                    cash.setTag(true);
                    others.setTag(false);
                    cash.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_checked, 0, 0, 0);
                    others.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_uncheck, 0, 0, 0);
                    creditCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_uncheck, 0, 0, 0);
                    // Cash sets paymentMethod 3 and fills the summary locally with zero fees; no
                    // request is made.
                    saleItemModel.paymentMethod = 3;
                    showNonCardPaymentSummary();
                }
            });
            others.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    creditCard.setTag(false);
                    cash.setTag(false);
                    others.setTag(true);
                    others.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_checked, 0, 0, 0);
                    cash.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_uncheck, 0, 0, 0);
                    creditCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrapper_radio_uncheck, 0, 0, 0);
                    // Works like cash but sets paymentMethod 5.
                    saleItemModel.paymentMethod = 5;
                    showNonCardPaymentSummary();
                }
            });
            // Draws the rows and starts the first fee request or local total for the method chosen
            // above from the gateway.
            renderSaleItems();
            ((TextView) findViewById(R.id.TextView_assign_action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked before anything else, so even the path that opens the payment screen
                    // with a local total needs a network.
                    if (!NetworkUtils.isNetworkAvailable(SalesPaymentReviewActivity.this)) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }));
                        return;
                    }
                    // Despite its name, this local holds the application fee label text, which is
                    // "--" or empty until fees are shown. It shadows the totalAmount field.
                    String totalAmount = ((TextView) findViewById(R.id.TextView_application_fee)).getText().toString().trim();
                    // There are three outcomes. Card without a fresh fee result recalculates with
                    // proceed true, and the payment screen opens from the response. PayPal with
                    // neither cash nor others tagged asks the user to pick a method. Anything else
                    // opens the payment screen with the current totalAmount.
                    if (saleItemModel.isCreditCardAsPayMethod() && (!feeCalculated || TextUtils.isEmpty(totalAmount) || totalAmount.equals("--"))) {
                        getFeeCalculator().calculateProcessingFee(true, null);
                    } else if (saleItemModel.isPayPalAsPayMethod() && !(Boolean) cash.getTag() && !(Boolean) others.getTag()) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.please_select_any_payment_method).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        );
                    } else {
                        showPaymentScreen();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Empties the menu before the base class handles it, so nothing added earlier is shown.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the item list from saleItemModel: removes old rows, adds a header and one row per
     * item, and wires each row to an edit dialog. The payable label first shows the plain
     * subtotal, then updateTotals replaces it with server fees or the local summary.
     */
    private void renderSaleItems() {
        Logger.logMessage(TAG, "renderSaleItems()");
        if (saleItemModel != null) {
            final LinearLayout llSelectedItemsContainer = (LinearLayout) findViewById(R.id.LinearLayout_selected_items_container);
            // Cleared first so that repeated calls, such as the one from onResume, do not stack
            // duplicate rows.
            llSelectedItemsContainer.removeAllViews();
            if (saleItemModel.items != null && !saleItemModel.items.isEmpty()) {
                View headerView = getLayoutInflater().inflate(R.layout.layout_sale_item_header, null, false);
                llSelectedItemsContainer.addView(headerView);
                findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
                findViewById(R.id.TextView_sale_items_action).setVisibility(View.GONE);
                llSelectedItemsContainer.setVisibility(View.VISIBLE);
                double labelAmount = 0;
                for (final SaleItem saleItem : saleItemModel.items) {
                    final View itemView = getLayoutInflater().inflate(R.layout.layout_sale_item, null, false);
                    ((TextView) itemView.findViewById(R.id.TextView_item_name_value)).setText(saleItem.name);
                    ((TextView) itemView.findViewById(R.id.TextView_quantity_value)).setText("" + saleItem.quantity);
                    ((TextView) itemView.findViewById(R.id.TextView_item_price_value)).setText(saleItemModel.mCurrencySymbol + " " + UiUtils.formatMoney(saleItem.price));
                    // Subtotal as a double. Two items at 5.00 and one at 3.50 give 2 × 5.0 + 1 ×
                    // 3.5 = 13.5, shown after the currency symbol and a space.
                    labelAmount = labelAmount + (saleItem.quantity * saleItem.price);
                    // The listener keeps final references to this row's SaleItem and view, so edit
                    // and remove change that same object and row.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SalesPaymentReviewActivity.this);
                            LayoutInflater inflater = LayoutInflater.from(SalesPaymentReviewActivity.this);
                            final View view = inflater.inflate(R.layout.dialog_update_sale_item, null);
                            UiUtils.setDialogTitle(R.string.edit, view.findViewById(R.id.RelativeLayout_title_container_ref));
                            alertDialogBuilder.setView(view);
                            ((TextView) view.findViewById(R.id.TextView_item_name)).setText(saleItem.name);
                            ((TextView) view.findViewById(R.id.TextView_item_price)).setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(saleItem.price));
                            final EditText quantity = (EditText) view.findViewById(R.id.EditText_quantity);
                            quantity.setText("" + saleItem.quantity);

                            view.findViewById(R.id.TextView_remove_item).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Remove Item
                                    AlertDialog.Builder remove_dialog = new AlertDialog.Builder(SalesPaymentReviewActivity.this);
                                    remove_dialog.setMessage(R.string.remove_item_confirm_msg);
                                    // Swallows the first press of the search key while the
                                    // confirmation is open; other keys pass through.
                                    remove_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                            if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                    remove_dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // alertDialog refers to this confirmation, set below
                                            // when it is shown, so this dismisses it. The edit
                                            // dialog was dismissed before the confirmation
                                            // appeared.
                                            if (SalesPaymentReviewActivity.this.alertDialog != null) {
                                                SalesPaymentReviewActivity.this.alertDialog.dismiss();
                                            }
                                            // Without a network, the item stays in both the list
                                            // and the view.
                                            if (!NetworkUtils.isNetworkAvailable(SalesPaymentReviewActivity.this)) {
                                                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        alertDialog.dismiss();
                                                    }
                                                }));
                                                return;
                                            }
                                            //Remove item from view
                                            ((LinearLayout)findViewById(R.id.LinearLayout_selected_items_container)).removeView(itemView);
                                            //Remove this item from list.
                                            saleItemModel.items.remove(saleItem);
                                            //Recalculate the amount while items remain
                                            if (saleItemModel.items.isEmpty()) {
                                                findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                                                findViewById(R.id.TextView_sale_items_action).setVisibility(View.VISIBLE);
                                                findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
                                                findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
                                                findViewById(R.id.LinearLayout_selected_items_container).setVisibility(View.GONE);
                                                findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.GONE);
                                                findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.GONE);
                                                ((TextView)findViewById(R.id.TextView_total_amount)).setText("--");
                                                ((TextView)findViewById(R.id.TextView_application_fee)).setText("--");
                                                ((TextView)findViewById(R.id.TextView_gateway_fee)).setText("--");
                                                ((TextView)findViewById(R.id.TextView_total_payable_amount)).setText("--");
                                                ((TextView)findViewById(R.id.TextView_payable_amount)).setText(saleItemModel.mCurrencySymbol+" "+"0.00");
                                            } else {
                                                updateTotals(null);
                                            }
                                        }
                                    });
                                    remove_dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (SalesPaymentReviewActivity.this.alertDialog != null) {
                                                SalesPaymentReviewActivity.this.alertDialog.dismiss();
                                            }
                                        }
                                    });
                                    // alertDialog tracks one dialog at a time: the open edit
                                    // dialog is dismissed and replaced by the confirmation.
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }
                                    alertDialog = remove_dialog.create();
                                    alertDialog.setCanceledOnTouchOutside(true);
                                    alertDialog.show();
                                }
                            });

                            //Touching the dialog hides the keyboard
                            view.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    UiUtils.hideKeyboardOnly(SalesPaymentReviewActivity.this, quantity);
                                    // Returning false leaves the touch unconsumed, so fields and
                                    // buttons in the dialog still react to it after the keyboard
                                    // is hidden.
                                    return false;
                                }
                            });
                            alertDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (SalesPaymentReviewActivity.this.alertDialog != null) {
                                        SalesPaymentReviewActivity.this.alertDialog.dismiss();
                                    }
                                    if (!NetworkUtils.isNetworkAvailable(SalesPaymentReviewActivity.this)) {
                                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        }));
                                        return;
                                    }
                                    // An empty field only shows a toast and leaves the item and
                                    // the totals unchanged.
                                    String strQuantity = quantity.getText().toString().trim();
                                    if (TextUtils.isEmpty(strQuantity)) {
                                        ToastUtils.makeToast(R.string.enter_item_quantity, SalesPaymentReviewActivity.this, true);
                                    } else {
                                        // If parseInt fails (non-digits, or beyond the int range),
                                        // the old quantity is kept, but the totals below are
                                        // still recalculated.
                                        try {
                                            saleItem.quantity = Integer.parseInt(strQuantity);
                                            ((TextView) itemView.findViewById(R.id.TextView_quantity_value)).setText("" + saleItem.quantity);
                                        } catch (Exception ignored) {

                                        }
                                        // Passing the row view lets the fee callback return focus
                                        // to it once new totals arrive. For local methods the
                                        // summary is redrawn at once.
                                        updateTotals(itemView);
                                    }
                                }
                            });
                            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (SalesPaymentReviewActivity.this.alertDialog != null) {
                                        SalesPaymentReviewActivity.this.alertDialog.dismiss();
                                    }
                                    UiUtils.hideKeyboard(SalesPaymentReviewActivity.this, view);
                                }
                            });
                            // Dismisses the dialog currently tracked before replacing the
                            // reference with the new edit dialog.
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            alertDialog = alertDialogBuilder.create();
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                        }
                    });
                    llSelectedItemsContainer.addView(itemView);
                }
                // These become visible as soon as there is at least one item, before any fee
                // numbers arrive.
                findViewById(R.id.TextView_payable_amount).setVisibility(View.VISIBLE);
                findViewById(R.id.TextView_assign_action).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TextView_payable_amount)).setText(saleItemModel.mCurrencySymbol + " " + UiUtils.formatMoney(labelAmount));

                // Runs the fee request or local summary for the current method, so with a card
                // method every render sends a request.
                updateTotals(null);
            } else {
                findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                findViewById(R.id.TextView_sale_items_action).setVisibility(View.VISIBLE);
                findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
                findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
                findViewById(R.id.LinearLayout_selected_items_container).setVisibility(View.GONE);
                findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.GONE);
                findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_sale_items_action).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
            findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_selected_items_container).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.GONE);
        }
        // Returns RESULT_OK with no data, unlike back and up, which send the model. It is wired
        // even when items exist, though its view is hidden then.
        findViewById(R.id.TextView_sale_items_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }


    /**
     * Card and PayPal totals come from the server; every other method uses the local summary.
     * focusView, if given, gets focus back after the fees refresh.
     */
    private void updateTotals(View focusView) {
        if (saleItemModel.isCreditCardAsPayMethod() || saleItemModel.isPayPalAsPayMethod()) {
            getFeeCalculator().calculateProcessingFee(false, focusView);
        } else {
            showNonCardPaymentSummary();
        }
    }

    /**
     * Used for cash, others and any method that is neither card nor PayPal. Total and payable
     * equal the plain subtotal, and both fee labels read 0.00. With 2 × 5.00 and 1 × 3.50, the
     * three amount labels show the symbol followed directly by formatMoney(13.5), with no space.
     */
    private void showNonCardPaymentSummary() {
        Logger.logMessage(TAG, "nonCardMethodSelected()");
        double labelAmount = 0;
        // items is read without a null check; onCreate only sets up the screen when the list is
        // non-null and non-empty, and removal leaves it empty rather than null.
        for (SaleItem saleItem : saleItemModel.items) {
            labelAmount = labelAmount + (saleItem.quantity * saleItem.price);
        }
        totalAmount = labelAmount;
        findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.VISIBLE);
        findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TextView_total_amount)).setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(labelAmount));
        ((TextView) findViewById(R.id.TextView_application_fee)).setText(saleItemModel.mCurrencySymbol + "0.00");
        ((TextView) findViewById(R.id.TextView_gateway_fee)).setText(saleItemModel.mCurrencySymbol + "0.00");
        ((TextView) findViewById(R.id.TextView_total_payable_amount)).setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(labelAmount));
        ((TextView) findViewById(R.id.TextView_payable_amount)).setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(labelAmount));
        findViewById(R.id.TextView_payable_amount).setVisibility(View.VISIBLE);
        findViewById(R.id.TextView_assign_action).setVisibility(View.VISIBLE);
    }

    private void showPaymentScreen() {
        Logger.logMessage(TAG, "showPaymentScreen()");
        // The amount handed on is whatever the last fee result or local summary stored; it is not
        // recomputed here.
        saleItemModel.amount = totalAmount;
        Intent intent = new Intent(this, SalesPaymentActivity.class);
        intent.putExtra("SalesPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(saleItemModel, SaleItemModel.class));
        intent.putExtra("SalesPaymentActivity#EVENT_ID", eventId);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logMessage(TAG, "onActivityResult()");
        // Only a RESULT_OK from the payment screen closes this one, passing RESULT_OK up without
        // data. Any other result leaves the review open for changes.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_PROCEED_TO_PAY");
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first search press and a long menu press are consumed. A first back press returns
        // the model to the caller before the base class also handles the key.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back: the model is returned and the screen closes, then the base
            // class still sees the item.
            case android.R.id.home:
                finishWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The result is always RESULT_OK. The model JSON is attached only when items remain, so the
     * caller gets null data after every item was removed. The extra key differs from the one this
     * screen reads on launch.
     */
    private void finishWithResult() {
        Intent data = null;
        if (saleItemModel != null && saleItemModel.items != null && !saleItemModel.items.isEmpty()) {
            data = new Intent();
            data.putExtra("CommonConstants#SALE_ITEM_MODEL", new Gson().toJson(saleItemModel, SaleItemModel.class));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        // Resets the payment service on the shared RequestManager; the fee callbacks reset the
        // sales payment service separately.
        RequestManager.getInstance().resetPaymentService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage(TAG, "onPause()");
        // Detaching here makes fee responses that arrive while paused drop their results.
        getFeeCalculator().attachActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        // Re-attaching lets new fee requests run; a response dropped while paused is not requested
        // again here unless the refresh below runs.
        getFeeCalculator().attachActivity(this);
        if (refreshOnResume) {
            // Reset before rerendering so the refresh happens once per setting. renderSaleItems
            // then restores the visible parts and starts a new total calculation.
            refreshOnResume = false;
            ((TextView) findViewById(R.id.TextView_application_fee)).setText("--");
            ((TextView) findViewById(R.id.TextView_gateway_fee)).setText("--");
            findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
            findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_selected_items_container).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_amount_info_container).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_payment_method_container).setVisibility(View.GONE);
            renderSaleItems();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The model is saved only when present. Event id and gateway are always written, so a
        // restore reads back the saved values rather than defaults.
        if (saleItemModel != null) {
            savedInstanceState.putString("SalesPaymentReviewActivity#SALE_ITEM_MODEL", new Gson().toJson(saleItemModel, SaleItemModel.class));
        }
        savedInstanceState.putString("SalesPaymentReviewActivity#EVENT_ID", eventId);
        savedInstanceState.putInt("SalesPaymentReviewActivity#PAYMENT_GATEWAY", paymentGateway);
    }
}
