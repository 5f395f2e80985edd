/*
 * Runs the purchase of tickets for one event in three steps. The user enters a ticket count, the
 * server returns a fee quote, and tapping pay either sends the order straight to PayPal for
 * approval or goes through saved-card selection or card entry in other screens. The inner
 * TicketPurchaser issues every network request. It shares the activity's requestInProgress flag,
 * so only one request runs at a time, and its activity reference is set in onResume and cleared in
 * onPause to tell callbacks whether the screen is still attached. onActivityResult only records
 * what child screens return, and onResume acts on it. buyRequest holds the order built from the
 * latest quote and survives recreation as JSON.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayPalExecuteRequest;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.TicketBuyFeeResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.model.post.BuyTicketRequestModel;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * alertDialog, networkCalls and the dialog, progress and message helpers used throughout are
 * inherited, not declared in this class.
 */
public class BuyTicketActivity extends BaseActivity {
    private static final String LOG_TAG = "BuyTicketActivity";
    
    /**
     * Public key for the event id extra; the same string is reused as the key in saved instance
     * state.
     */
    public static final String EVENT_ID = "BuyTicketActivity#EVENT_ID";
    /**
     * Public key for the gateway extra; a missing extra reads as 0, which takes the card path
     * everywhere below.
     */
    public static final String PAYMENT_GATEWAY = "BuyTicketActivity#PAYMENT_GATEWAY";
    
    /**
     * Read from the launch intent in onCreate and written to saved state, but only used to build
     * the discount hint and label texts.
     */
    private static final String DISCOUNT_PERCENT = "BuyTicketActivity#DISCOUNT_PERCENT";
    private static final String DISCOUNTED_TICKET_COUNT = "BuyTicketActivity#DISCOUNTED_TICKET_COUNT";
    /**
     * Only used as a saved-state key, holding buyRequest serialized with Gson.
     */
    private static final String BUY_REQUEST = "BuyTicketActivity#BUY_REQUEST";
    /**
     * Request codes that onActivityResult uses to tell apart results from the card payment screen,
     * the card picker and the PayPal web view.
     */
    private static final int RC_BUY_TICKET = 1;
    private static final int RC_SELECT_PAYMENT_METHOD = 2;
    private static final int REQUEST_CODE_PAYPAL_PAY_EXECUTE = 3;
    
    /**
     * Set when the card picker returns a card, and cleared by onResume when it starts the card
     * payment, so that screen opens once per selection.
     */
    private boolean cardSelected;
    private String eventId;
    private double discountPercent;
    private int discountedTicketCount;
    /**
     * Created in onCreate and also lazily by getTicketPurchaser; its own activity field stays null
     * until onResume attaches it.
     */
    private TicketPurchaser ticketPurchaser;
    
    /**
     * Null until the first pay tap or a restore from saved state; rebuilt on every pay tap, and
     * given a card id when the card picker returns one.
     */
    private BuyTicketRequestModel buyRequest;
    // 2 selects the PayPal flow
    private int paymentGateway;
    /**
     * Taken from the purchase response in the PayPal flow and sent back unchanged in the execute
     * request built in onResume.
     */
    private String transactionId;
    /**
     * Set with paypalResultIntent when the web view returns OK; onResume clears it and builds the
     * execute request from the stored intent.
     */
    private boolean paypalResultPending;
    
    private Intent paypalResultIntent;
    /**
     * Single-request guard: each TicketPurchaser request method returns at once while it is true,
     * and every early return or handled callback sets it back to false.
     */
    private boolean requestInProgress = false;
    
    /**
     * Validates the ticket count text before asking for a quote; the refresh menu item uses it.
     * Empty text or a count of zero or less shows the same prompt and stops.
     */
    private void submitTicketCount(String ticketCountStr) {
        if (TextUtils.isEmpty(ticketCountStr)) {
            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                    .setMessage(R.string.enter_ticket_count)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            return;
        }
        
        // A failed parse leaves count at 0, so text such as "abc" or a number too large for int,
        // like "99999999999", is rejected by the check below just like "0" or "-3".
        int count = 0;
        try {
            count = Integer.parseInt(ticketCountStr);
        } catch (Exception e) {
        }
        if (count <= 0) {
            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                    .setMessage(R.string.enter_ticket_count)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            return;
        }
        
        // Closes the dialog held in alertDialog before the quote request starts.
        alertDialog.dismiss();
        getTicketPurchaser().calculateFee(count);
    }
    
    /**
     * Lazy accessor; a purchaser created here has a null activity, so its requests return early
     * until onResume calls setActivity.
     */
    private TicketPurchaser getTicketPurchaser() {
        if (ticketPurchaser == null) {
            ticketPurchaser = new TicketPurchaser();
        }
        return ticketPurchaser;
    }
    
    /**
     * Hides the full-screen wait image and spinner, which only the PayPal execution request shows.
     */
    private void hideLoading() {
        findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
        findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
    }
    
    /**
     * Hides the whole fee breakdown together with the pay button and bottom hint, so no stale
     * quote can be paid. With resetText true it also blanks every amount and sets the discount
     * label back to the plain text, replacing any percentage label set in onCreate.
     */
    private void resetFeeViews(boolean resetText) {
        findViewById(R.id.View_line).setVisibility(View.GONE);
        
        findViewById(R.id.TextView_total_amount_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_total_amount).setVisibility(View.GONE);
        
        findViewById(R.id.TextView_you_saved_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_you_saved).setVisibility(View.GONE);
        
        findViewById(R.id.TextView_net_amount_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_net_amount).setVisibility(View.GONE);
        
        findViewById(R.id.View_line1).setVisibility(View.GONE);
        
        findViewById(R.id.TextView_application_fee_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_application_fee).setVisibility(View.GONE);
        
        findViewById(R.id.TextView_gateway_fee_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_gateway_fee).setVisibility(View.GONE);

        findViewById(R.id.TextView_amount_payable_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_amount_payable).setVisibility(View.GONE);
        
        findViewById(R.id.TextView_pay_now_action).setVisibility(View.GONE);
        findViewById(R.id.TextView_bottom_hint_label).setVisibility(View.GONE);
        // onCreate passes false because the views start empty and it sets the discount label
        // itself right after.
        if (resetText) {
            ((TextView) findViewById(R.id.TextView_total_amount)).setText(null);
            ((TextView) findViewById(R.id.TextView_you_saved_label)).setText(R.string.discount);
            ((TextView) findViewById(R.id.TextView_you_saved)).setText(null);
            ((TextView) findViewById(R.id.TextView_net_amount)).setText(null);
            ((TextView) findViewById(R.id.TextView_application_fee)).setText(null);
            ((TextView) findViewById(R.id.TextView_gateway_fee)).setText(null);
            ((TextView) findViewById(R.id.TextView_amount_payable)).setText(null);
        }
    }
    
    /**
     * Shows the wait overlay; executePayPalPayment pairs it with the progress indicator and hides
     * both on every handled outcome.
     */
    private void showLoading() {
        findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
        findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
    }
    
    /**
     * Builds the dialog for entering a ticket count, prefilled with the count currently on screen.
     * OK writes the trimmed entry back to the on-screen count before validating it, so even an
     * invalid entry is displayed. A valid count closes the dialog, clears the old breakdown and
     * requests a new quote.
     */
    private void showTicketCountDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BuyTicketActivity.this);
        // Consumes the first press of the Search key so it has no effect while the dialog is open;
        // repeats and other keys pass through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        final View dialogView = LayoutInflater.from(BuyTicketActivity.this).inflate(
                R.layout.dialog_set_ticket_count, null);
        UiUtils.setDialogTitle(R.string.enter_ticket_count,
                dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
        final EditText edtTickerCount = (EditText) dialogView
                .findViewById(R.id.EditText_ticket_count);
        // Prefill comes from the count view, so reopening the dialog shows the last entry, valid
        // or not.
        edtTickerCount.setText(((TextView) findViewById(R.id.TextView_ticket_count)).getText());
        dialogView.findViewById(R.id.TextView_ok_action).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String ticketCountStr = edtTickerCount.getText().toString().trim();
                ((TextView) findViewById(R.id.TextView_ticket_count)).setText(ticketCountStr);

                // Same validation as submitTicketCount, but each rejection also clears the fee
                // views, because the on-screen count was already changed and the old quote no
                // longer matches it.
                if (TextUtils.isEmpty(ticketCountStr)) {
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                            .setMessage(R.string.enter_ticket_count)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                    resetFeeViews(true);
                    return;
                }

                int count = 0;
                try {
                    count = Integer.parseInt(ticketCountStr);
                } catch (Exception e) {
                }

                if (count <= 0) {
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                            .setMessage(R.string.enter_ticket_count)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                    resetFeeViews(true);
                    return;
                }

                // alertDialog holds this count dialog (assigned below), so it is closed before the
                // breakdown is cleared and the quote for the new count is requested.
                alertDialog.dismiss();
                resetFeeViews(true);
                getTicketPurchaser().calculateFee(count);
            }
        });

        builder.setView(dialogView);

        // Any earlier dialog is dismissed before its reference is overwritten, so it is not left
        // on screen with no handle to close it.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = builder.create();
        // Tapping outside the dialog closes it without any request; the on-screen count is left as
        // it was.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
    
    /**
     * Replaces the purchase panel with the success panel. Up navigation is turned off and the
     * title is changed, so Done, Back or the system back key all simply finish. RESULT_OK is set
     * here, so the caller sees a completed purchase whichever way the user leaves.
     */
    private void showPaymentSuccess(String transactionId, String ticketCode) {
        Logger.logMessage(LOG_TAG, "Payment Done");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.success);
        // Both static flags on MainApplication are set to true on every successful purchase, in
        // the card and PayPal flows alike.
        MainApplication.flagT = true;
        MainApplication.flagU = true;
        setResult(RESULT_OK);
        findViewById(R.id.RelativeLayout_buy_container).setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.VISIBLE);
        // The ticket code row appears only when the response carried a code; null or empty hides
        // it.
        if (!TextUtils.isEmpty(ticketCode)) {
            ((TextView) findViewById(R.id.TextView_ticket_code))
            .setText(getString(R.string.ticket_code) + ": " + ticketCode);
            findViewById(R.id.TextView_ticket_code).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.TextView_ticket_code).setVisibility(View.GONE);
        }
        final TextView tvRefNumberLabel = ((TextView) findViewById(R.id.TextView_reference_number));
        final TextView tvRefNumberCopyLabel = ((TextView) findViewById(R.id.TextView_copy_reference_number));
        // The reference number text and its copy action are shown only when a transaction id
        // exists; the id is put into the formatted string as HTML-capable text.
        if (!TextUtils.isEmpty(transactionId)) {
            tvRefNumberLabel.setVisibility(View.VISIBLE);
            tvRefNumberCopyLabel.setVisibility(View.VISIBLE);
            tvRefNumberLabel.setText(UiUtils.toSpannedHtml(String.format(getResources().getString(
                    R.string.reference_number_x), transactionId)));

            // Copies the transaction id captured by this call, not the field of the same name, as
            // a plain-text clip labelled with the copied_text string, and then confirms with a
            // toast.
            tvRefNumberCopyLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.copied_text),
                            transactionId);
                    clipboard.setPrimaryClip(clip);
                    ToastUtils.showToast(R.string.reference_number_copied, BuyTicketActivity.this,
                            false);
                }
            });
        } else {
            tvRefNumberLabel.setVisibility(View.GONE);
            tvRefNumberCopyLabel.setVisibility(View.GONE);
        }
        // Done only finishes, because the OK result was already set above.
        findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
    
    /**
     * Inner, non-static class, so it reads and writes the activity's eventId, buyRequest,
     * paymentGateway and requestInProgress directly. Its own activity field is the Context for the
     * Retrofit services and the marker for whether the screen is attached. All four request
     * methods follow one pattern: check the guard, check the network, show progress, record the
     * call in networkCalls, enqueue it; then each callback removes the call, clears the guard and
     * hides progress.
     */
    class TicketPurchaser {
        private Activity activity;
        
        /**
         * Returns false when detached. When offline, it also hides progress, clears the guard and
         * shows the no-network dialog, so callers only need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(LOG_TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                requestInProgress = false;
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }));
                return false;
            }
            
            return true;
        }
        
        /**
         * Posts buyRequest for eventId. On body status 200, PayPal sends the user to the approval
         * web page and keeps the transaction id, while any other gateway shows success directly.
         * An error body shows its message, and error code 5005 closes the screen with RESULT_OK
         * once the user taps OK.
         */
        void buyTicket() {
            Logger.logMessage(LOG_TAG, "buyTicket()");
            
            if (requestInProgress) {
                return;
            }
            // The guard is raised before the attach and network checks, so every early return
            // below has to lower it again, or all later requests would be ignored.
            requestInProgress = true;
            
            if (activity == null) {
                requestInProgress = false;
                return;
            }
            
            if (!isNetworkAvailable()) {
                requestInProgress = false;
                return;
            }
            
            showProgressIndicator();
            Call<PaymentSuccessResponse> call = RequestManager.getInstance().getPaidEventService(activity)
                    .buyTicket(eventId, buyRequest);
            // The call stays in networkCalls while in flight; each callback removes it once the
            // result is handled.
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentSuccessResponse>() {
                @Override
                public void onFailure(Call<PaymentSuccessResponse> call,
                        Throwable t) {
                    // If the screen is paused (activity null) but not finishing, the progress,
                    // guard and call entry are still cleared; the next check then drops the result
                    // without any dialog. When the activity is finishing, the callback returns at
                    // once and changes nothing.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "buyTicket(): ERROR Case");
                    // A cancelled call ends without a dialog; only real failures tell the user.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentSuccessResponse> call,
                        Response<PaymentSuccessResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "buyTicket(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        PaymentSuccessResponse paymentResponse = response.body();
                        if (paymentResponse != null) {
                            // Success is decided by the status field in the body, not only by the
                            // HTTP code checked above.
                            if (paymentResponse.status == 200) {
                                hideProgressIndicator();
                                // PayPal flow: transactionId is kept for the later execute
                                // request, and the web view loads the server's redirect URL with
                                // redirection enabled; its result comes back under
                                // REQUEST_CODE_PAYPAL_PAY_EXECUTE.
                                if (paymentGateway == 2) {
                                    Logger.logMessage(LOG_TAG, "Get pay approval from user");
                                    transactionId = paymentResponse.transactionId;
                                    Intent intent = new Intent(BuyTicketActivity.this,
                                            CustomWebViewActivity.class);
                                    intent.putExtra("CustomWebviewFragment#web_url", paymentResponse.redirectUrl);
                                    intent.putExtra("CustomWebviewFragment#title",
                                            getString(R.string.paypal_login));
                                    intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
                                    startActivityForResult(intent, REQUEST_CODE_PAYPAL_PAY_EXECUTE);
                                } else {
                                    // paymentDetails may be missing, in which case a null ticket
                                    // code is passed and the ticket code row stays hidden.
                                    showPaymentSuccess(paymentResponse.transactionId,
                                            paymentResponse.paymentDetails != null ? paymentResponse.paymentDetails.ticketCode
                                                    : null);
                                }

                            } else {
                                Logger.logMessage(LOG_TAG, "buyTicket(): Success Case: error case");
                                // A non-200 body with no error object only hides progress and
                                // shows nothing.
                                if (paymentResponse.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + paymentResponse.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + paymentResponse.error.msg);
                                    final int code = paymentResponse.error.code;
                                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                                            .setMessage(paymentResponse.error.msg)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Only for code 5005 does closing the message also
                                                    // end the screen with RESULT_OK; any other code
                                                    // leaves the user on the quote.
                                                    if(code  == 5005) {
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                }
                                            }));
                                }
                                
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        // HTTP failure: ResponseParser reads the error body; if it yields no error
                        // object, the generic purchase-failed message is shown instead.
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(LOG_TAG, "buyTicket(): Un-success Case: " + response.message());
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(LOG_TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(LOG_TAG, "msg = " + errorResponse.error.msg);
                                final int code = errorResponse.error.code;
                                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                                        .setMessage(errorResponse.error.msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if(code  == 5005) {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            }
                                        }));
                            } else {
                                showMessageRes(R.string.network_error_purchase_ticket_failed);
                            }
                        } else {
                            Logger.logMessage(LOG_TAG, "buyTicket(): Un-success Case");
                            showMessageRes(R.string.network_error_purchase_ticket_failed);
                        }
                    }
                    
                }
            });
        }
        
        /**
         * Loads the user's saved cards to decide the next screen. With no cards it opens the card
         * payment screen with the event id and buyRequest as JSON; with cards it opens the card
         * picker, whose choice comes back through onActivityResult and onResume.
         */
        void loadPaymentCards() {
            Logger.logMessage(LOG_TAG, "loadPaymentCards()");
            
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            
            if (activity == null) {
                requestInProgress = false;
                return;
            }
            
            if (!isNetworkAvailable()) {
                requestInProgress = false;
                return;
            }
            
            showProgressIndicator();
            Call<PaymentCardsResponse> call = RequestManager.getInstance().getPaymentService(activity)
                    .getPaymentCards(null, null, false);
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentCardsResponse>() {
                @Override
                public void onFailure(Call<PaymentCardsResponse> call,
                        Throwable t) {
                    // The payment service is reset first in both callbacks, before the attach
                    // checks, so the reset happens even when the result is dropped.
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "loadPaymentCards(): ERROR Case");
                    if (!call.isCanceled()) {
                        // Unlike the other requests, a failure here shows the no-network dialog
                        // rather than the generic network error.
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.network_not_available_title)
                                .setMessage(R.string.network_not_available_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentCardsResponse> call,
                        Response<PaymentCardsResponse> response) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "loadPaymentCards(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        PaymentCardsResponse cardsResponse = response.body();
                        if (cardsResponse != null) {
                            if (cardsResponse.status == 200) {
                                Logger.logMessage(LOG_TAG, "User Cards downloaded");
                                hideProgressIndicator();
                                final List<PaymentCard> cards = cardsResponse.cards;
                                // A null or empty list skips the picker and goes straight to the
                                // card payment screen, whose OK result closes this screen through
                                // RC_BUY_TICKET.
                                if (cards == null || cards.isEmpty()) {
                                    Intent intent = new Intent(BuyTicketActivity.this,
                                            TicketPaymentActivity.class);
                                    intent.putExtra("TicketPaymentActivity#EVENT_ID", eventId);
                                    intent.putExtra("TicketPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL",
                                            new Gson().toJson(buyRequest, BuyTicketRequestModel.class));
                                    startActivityForResult(intent, RC_BUY_TICKET);

                                } else {
                                    // Show card selector
                                    Intent intent = new Intent(BuyTicketActivity.this,
                                            PaymentMethodActivity.class);
                                    // The picker is opened with four boolean extras all set to
                                    // true; only the returned card JSON is read back.
                                    intent.putExtra("PaymentMethodActivity#SELECT_CARD", true);
                                    intent.putExtra("PaymentMethodActivity#SHOW_SAVE_CARD_OPTION", true);
                                    intent.putExtra("PaymentMethodActivity#ENABLE_CHANGE_CARD_OPTION", true);
                                    intent.putExtra("PaymentMethodActivity#IS_GET_SELF_CARD", true);
                                    startActivityForResult(intent, RC_SELECT_PAYMENT_METHOD);
                                }
                            } else {
                                Logger.logMessage(LOG_TAG, "loadPaymentCards(): Success Case: error case");
                                if (cardsResponse.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + cardsResponse.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + cardsResponse.error.msg);
                                    showMessageText(cardsResponse.error.msg);
                                }
                                
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(LOG_TAG, "loadPaymentCards(): Un-success Case: " + response.message());
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(LOG_TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(LOG_TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(LOG_TAG, "loadPaymentCards(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    
                }
            });
        }
        
        /**
         * Requests the fee quote for ticketCount tickets of eventId, with the payment method
         * chosen by gateway. Status 200 together with paymentDetails reveals the breakdown, fills
         * each amount and binds the pay button to the values of this quote. Any other outcome
         * shows the server message or a generic error.
         */
        void calculateFee(final int ticketCount) {
            Logger.logMessage(LOG_TAG, "calculateFee()");
            
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            
            if (activity == null) {
                requestInProgress = false;
                return;
            }
            
            if (!isNetworkAvailable()) {
                requestInProgress = false;
                return;
            }
            
            showProgressIndicator();
            final HashMap<String, String> params = new HashMap<String, String>();
            // "6" is PayPal, "1" is card payment
            if(paymentGateway == 2) {
                params.put("paymentMethod", "6");
            } else {
                params.put("paymentMethod", "1");
            }
            params.put("scheduleId", eventId);
            // The count is sent as its decimal string, for example 3 becomes "3".
            params.put("ticketCount", "" + ticketCount);
            Call<TicketBuyFeeResponse> call = RequestManager.getInstance().getPaidEventService(activity)
                    .calculateFee(params);
            networkCalls.add(call);
            call.enqueue(new Callback<TicketBuyFeeResponse>() {
                @Override
                public void onFailure(Call<TicketBuyFeeResponse> call,
                        Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    // Unlike the other requests, only the attach state is checked here, so an
                    // attached activity that is finishing still handles the quote.
                    if (activity == null) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "calculateFee(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<TicketBuyFeeResponse> call,
                        Response<TicketBuyFeeResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "calculateFee(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        TicketBuyFeeResponse feeResponse = response.body();
                        if (feeResponse != null) {
                            // A 200 status with no paymentDetails goes to the error branch, which
                            // shows a message only when the body carries an error object.
                            if (feeResponse.status == 200 && feeResponse.paymentDetails != null) {
                                Logger.logMessage(LOG_TAG, "calculateFee() : success : 200");
                                hideProgressIndicator();
                                findViewById(R.id.View_line).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.TextView_total_amount_label).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.TextView_total_amount).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.TextView_you_saved_label).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.TextView_you_saved).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.TextView_net_amount_label).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.TextView_net_amount).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.View_line1).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.TextView_application_fee_label).setVisibility(View.VISIBLE);
                                findViewById(R.id.TextView_application_fee).setVisibility(
                                        View.VISIBLE);
                                
                                findViewById(R.id.TextView_gateway_fee_label).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.TextView_gateway_fee).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.TextView_amount_payable_label).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.TextView_amount_payable).setVisibility(View.VISIBLE);
                                
                                findViewById(R.id.TextView_pay_now_action).setVisibility(View.VISIBLE);
                                // The bottom hint is shown only for the PayPal gateway.
                                findViewById(R.id.TextView_bottom_hint_label).setVisibility(
                                        paymentGateway == 2 ? View.VISIBLE : View.GONE);
                                
                                
                                // Each amount is shown as the currency symbol followed by
                                // UiUtils.formatMoney of the value, so the six rows share one
                                // symbol from the quote.
                                final String currencySymbol = feeResponse.paymentDetails.currencySymbol;
                                ((TextView) findViewById(R.id.TextView_total_amount)).setText(
                                        currencySymbol + UiUtils.formatMoney(feeResponse.paymentDetails.baseFee));
                                ((TextView) findViewById(R.id.TextView_you_saved)).setText(
                                        currencySymbol + UiUtils.formatMoney(feeResponse.paymentDetails.discount));
                                ((TextView) findViewById(R.id.TextView_net_amount)).setText(
                                        currencySymbol + UiUtils.formatMoney(feeResponse.paymentDetails.netFee));
                                ((TextView) findViewById(R.id.TextView_application_fee)).setText(
                                        currencySymbol + UiUtils.formatMoney(feeResponse.paymentDetails.applicationFee));
                                ((TextView) findViewById(R.id.TextView_gateway_fee)).setText(
                                        currencySymbol + UiUtils.formatMoney(feeResponse.paymentDetails.gatewayFee));
                                ((TextView) findViewById(R.id.TextView_amount_payable)).setText(
                                        currencySymbol + UiUtils.formatMoney(feeResponse.paymentDetails.totalFee));
                                
                                // The total and ticketCount are captured by the listener below;
                                // every new quote binds a new listener, so a tap always pays the
                                // latest quoted total.
                                final double amount = feeResponse.paymentDetails.totalFee;
                                findViewById(R.id.TextView_pay_now_action).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A fresh model is built on every tap and replaces
                                                // buyRequest, discarding any card id from an earlier
                                                // selection.
                                                final BuyTicketRequestModel model = new BuyTicketRequestModel();
                                                model.mCurrencySymbol = currencySymbol;
                                                model.amount = amount;
                                                if(paymentGateway == 2) {
                                                    model.paymentMethod = "6";
                                                } else {
                                                    model.paymentMethod = "1";
                                                }
                                                model.ticketCount = ticketCount;
                                                
                                                // Name and email come from the stored user profile
                                                // at tap time, not from this screen.
                                                final UserProfile userProfile = PreferenceStore.getUserProfile();
                                                model.email = userProfile.email;
                                                model.firstName = userProfile.firstName;
                                                model.lastName = userProfile.lastName;
                                                buyRequest = model;
                                                
                                                // PayPal posts the purchase right away, while the
                                                // card path first loads saved cards to choose the
                                                // next screen.
                                                if(paymentGateway == 2) {
                                                    getTicketPurchaser().buyTicket();
                                                    
                                                } else {
                                                    getTicketPurchaser().loadPaymentCards();
                                                }
                                                
                                            }
                                        });
                                
                            } else {
                                Logger.logMessage(LOG_TAG, "calculateFee(): Success Case: error case");
                                if (feeResponse.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + feeResponse.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + feeResponse.error.msg);
                                    showMessageText(feeResponse.error.msg);
                                }
                                
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(LOG_TAG, "calculateFee(): Un-success Case: " + response.message());
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(LOG_TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(LOG_TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(LOG_TAG, "calculateFee(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    
                }
            });
        }
        
        /**
         * Completes a PayPal purchase after approval, posting the transaction id, payer id and
         * token from onResume. It shows the full-screen overlay besides the progress indicator and
         * hides both on every handled outcome. Status 200 switches to the success panel; errors
         * only show a message, leaving the quote screen as it was.
         */
        void executePayPalPayment(PayPalExecuteRequest request) {
            Logger.logMessage(LOG_TAG, "executePayPalPayment()");
            
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            
            if (activity == null) {
                requestInProgress = false;
                return;
            }
            
            if (!isNetworkAvailable()) {
                requestInProgress = false;
                return;
            }
            
            showProgressIndicator();
            // The overlay covers the purchase panel while the payment completes, so the pay button
            // cannot be tapped meanwhile.
            showLoading();
            Call<PaymentSuccessResponse> call = RequestManager.getInstance().getPayPalService(activity)
                    .executePayPal("event", request);
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentSuccessResponse>() {
                @Override
                public void onFailure(Call<PaymentSuccessResponse> call,
                        Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        hideLoading();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "executePayPalPayment(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }));
                    }
                    hideProgressIndicator();
                    hideLoading();
                }

                @Override
                public void onResponse(Call<PaymentSuccessResponse> call,
                        Response<PaymentSuccessResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        hideLoading();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(LOG_TAG, "executePayPalPayment(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        PaymentSuccessResponse paymentResponse = response.body();
                        if (paymentResponse != null) {
                            if (paymentResponse.status == 200) {
                                Logger.logMessage(LOG_TAG, "Payment success");
                                
                                hideProgressIndicator();
                                hideLoading();
                                
                                // Same success handling as the card flow: a ticket code is passed
                                // only when paymentDetails is present.
                                showPaymentSuccess(paymentResponse.transactionId, 
                                        paymentResponse.paymentDetails != null ? paymentResponse.paymentDetails.ticketCode : null);
                                
                                
                            } else {
                                Logger.logMessage(LOG_TAG, "executePayPalPayment(): Success Case: error case");
                                if (paymentResponse.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + paymentResponse.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + paymentResponse.error.msg);
                                    showMessageText(paymentResponse.error.msg);
                                }
                                
                                hideProgressIndicator();
                                hideLoading();
                            }
                        } else {
                            hideProgressIndicator();
                            hideLoading();
                        }
                    } else {
                        hideProgressIndicator();
                        hideLoading();
                        if (response != null) {
                            Logger.logMessage(LOG_TAG, "executePayPalPayment(): Un-success Case: " + response.message());
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(LOG_TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(LOG_TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(LOG_TAG, "executePayPalPayment(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    
                }
            });
        }
        
        /**
         * onPause passes null and onResume passes the activity. While it is null, every request
         * method returns early and the callbacks drop their results.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
    
    /**
     * Only records results; the actions run in onResume, which Android calls after
     * onActivityResult when this screen returns to the front, once TicketPurchaser has been
     * attached again. Results that are not OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SELECT_PAYMENT_METHOD && resultCode == RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): RC_SELECT_PAYMENT_METHOD");
            if (data != null) {
                final String paymentCardStr = data
                        .getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL");
                if (!TextUtils.isEmpty(paymentCardStr)) {
                    // The chosen card comes back as Gson JSON; only its id is copied into
                    // buyRequest, which the earlier pay tap created.
                    final PaymentCard paymentCard = new Gson().fromJson(paymentCardStr,
                            PaymentCard.class);
                    buyRequest.cardId = paymentCard.id;
                    cardSelected = true;
                }
            }
        } else if (requestCode == RC_BUY_TICKET && resultCode == RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): RC_BUY_TICKET - Done, close");
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_CODE_PAYPAL_PAY_EXECUTE && resultCode == RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): REQUEST_CODE_PAYPAL_PAY_EXECUTE");
            // The whole result intent is kept, because payer id and token are read from it in
            // onResume.
            if (data != null) {
                paypalResultIntent = data;
                paypalResultPending = true;
            }
        }

    }
    
    /**
     * A first launch reads the event, discount and gateway from the intent extras; recreation
     * reads the same keys from saved state and also restores buyRequest. Missing values default to
     * 0, so gateway 0 takes the card path. The discount hint, discount label and ticket count
     * click handler are then set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(LOG_TAG, "onCreate()");
        
        setContentView(R.layout.activity_buy_ticket);
        
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                eventId = intent.getStringExtra(EVENT_ID);
                discountPercent = intent.getDoubleExtra(DISCOUNT_PERCENT, 0.0);
                discountedTicketCount = intent.getIntExtra(DISCOUNTED_TICKET_COUNT, 0);
                paymentGateway = intent.getIntExtra(BuyTicketActivity.PAYMENT_GATEWAY, 0);
            }
        } else {
            eventId = savedInstanceState.getString(EVENT_ID);
            discountPercent = savedInstanceState.getDouble(DISCOUNT_PERCENT, 0.0);
            discountedTicketCount = savedInstanceState.getInt(DISCOUNTED_TICKET_COUNT, 0);
            paymentGateway = savedInstanceState.getInt(BuyTicketActivity.PAYMENT_GATEWAY, 0);
            final String buyRequestStr = savedInstanceState.getString(BUY_REQUEST);
            if (buyRequestStr != null) {
                buyRequest = new Gson().fromJson(buyRequestStr, BuyTicketRequestModel.class);
            }
        }
        
        // Always a fresh purchaser with no activity attached; onResume attaches it.
        ticketPurchaser = new TicketPurchaser();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Hides the breakdown without clearing texts, because the label is set just below.
        resetFeeViews(false);
        // For example, 12.5 percent on 5 tickets fills the template with NumberFormat's locale
        // form of 12.5 plus "%", and "5".
        if (discountedTicketCount > 0) {
            ((TextView) findViewById(R.id.TextView_discount_hint)).setText(String.format(
                    getResources().getString(R.string.discount_x_on_y_tickets),
                    NumberFormat.getInstance().format(discountPercent) + "%", "" + discountedTicketCount));
            findViewById(R.id.TextView_discount_hint).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.TextView_discount_hint).setVisibility(View.GONE);
        }
        
        // The label shows the percentage only when it is above zero; a later resetFeeViews(true)
        // sets it back to the plain text.
        if (discountPercent > 0) {
            ((TextView) findViewById(R.id.TextView_you_saved_label))
                    .setText(String.format(getResources().getString(R.string.discount_applied_x),
                            NumberFormat.getInstance().format(discountPercent) + "%"));
        } else {
            ((TextView) findViewById(R.id.TextView_you_saved_label))
                    .setText(R.string.discount);
        }
        
        findViewById(R.id.TextView_ticket_count).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTicketCountDialog();
            }
        });
    }
    
    /**
     * The menu is cleared before inflating, so it only ever holds the refresh items once.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        // Resets the paid event service that this screen's quote and purchase calls used.
        RequestManager.getInstance().resetPaidEventService();
        super.onDestroy();
    }
    
    /**
     * The first Search press and a long Menu press are consumed. Back finishes at once without
     * setting a result, so only an earlier successful purchase reports OK.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Home finishes; refresh clears the breakdown and re-validates the on-screen count, asking for
     * a new quote if it is valid.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_refresh) {
            resetFeeViews(true);
            final String ticketCount = ((TextView) findViewById(R.id.TextView_ticket_count)).getText().toString().trim();
            submitTicketCount(ticketCount);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage(LOG_TAG, "onPause()");
        // The open dialog is closed so none stays attached to a paused window; detaching the
        // purchaser makes late callbacks drop their results.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        getTicketPurchaser().setActivity(null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(LOG_TAG, "onResume()");
        // Reattaching comes before the pending actions below; otherwise their requests would
        // return early with a null activity.
        getTicketPurchaser().setActivity(this);
        // cardSelected is cleared before the card payment screen opens, so a later resume does not
        // open it again; the extra flag tells that screen a card was already chosen.
        if (cardSelected && buyRequest != null) {
            cardSelected = false;
            // Go and buy
            Intent intent = new Intent(BuyTicketActivity.this, TicketPaymentActivity.class);
            intent.putExtra("TicketPaymentActivity#EVENT_ID", eventId);
            intent.putExtra("TicketPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL",
                    new Gson().toJson(buyRequest, BuyTicketRequestModel.class));
            intent.putExtra("TicketPaymentActivity#CARD_SELECTED_GO_AND_BUY", true);
            startActivityForResult(intent, RC_BUY_TICKET);
        } else if (paypalResultPending) {
            paypalResultPending = false;
            PayPalExecuteRequest request = new PayPalExecuteRequest();
            // 6 is the PayPal payment method code, the same value calculateFee and the pay button
            // use when gateway 2 is selected.
            request.paymentMethod = 6;
            request.transactionId = transactionId;
            request.payerId = paypalResultIntent
                    .getStringExtra("CommonConstants#PAYPAL_PAYER_ID");
            request.paymentToken = paypalResultIntent
                    .getStringExtra("CommonConstants#PAYPAL_TOKEN");
            getTicketPurchaser().executePayPalPayment(request);
        }
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(LOG_TAG, "onSaveInstanceState()");
        // Saves the same keys onCreate reads back on recreation; buyRequest is stored as JSON only
        // when a pay tap has built it.
        outState.putString(EVENT_ID, eventId);
        outState.putDouble(DISCOUNT_PERCENT, discountPercent);
        outState.putInt(DISCOUNTED_TICKET_COUNT, discountedTicketCount);
        outState.putInt(BuyTicketActivity.PAYMENT_GATEWAY, paymentGateway);
        if (buyRequest != null) {
            outState.putString(BUY_REQUEST, new Gson().toJson(buyRequest, BuyTicketRequestModel.class));
        }
        super.onSaveInstanceState(outState);
    }
}
