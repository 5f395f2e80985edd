/*
 * Lets the user review an amount owed or due back, pick a payment method, see the fees and then
 * pay or refund, all on one screen. onCreate reads a PayNowModel and a set of flags from saved
 * state or the launch intent, draws the selected-item rows, and builds the method rows either from
 * the server (getPaymentMethods) or from a method list passed in the intent. Choosing a method row
 * calls calculateFees, which fills the fee labels. The Proceed button then either computes fees
 * first or opens a card picker with request code 1. The Make Payment button calls payForEntity; a
 * method code of 6 opens a web view with request code 2, and onResume later calls
 * executePayPalPayment. Every PaymentHelper request shares the requestInProgress guard and the
 * networkCalls list, and activity results are stored in onActivityResult and applied in onResume.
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
import android.os.PersistableBundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ItemPriceDetailResponse;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PayPalExecuteRequest;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.model.PaymentMethodResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.post.RequestPaymentItemMethod;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentReviewActivity extends BaseActivity {

    /**
     * Log tag passed to every Logger call in this activity and its inner helper.
     */
    private static final String TAG = "PaymentReviewActivity";

    /**
     * Created lazily by getPayHelper. Its activity reference is cleared in onPause and set again
     * in onResume and onCreate, so network callbacks can tell whether the screen is in the
     * background.
     */
    private PaymentHelper payHelper;

    /**
     * Body sent to the fee, payment and refund calls. It changes over time: paymentMethod is set
     * when a method is chosen, amount is overwritten from the payable-amount tag in payForEntity,
     * and the whole object is replaced by the card screen's result in onResume. If it is null,
     * onCreate finishes the activity.
     */
    private PayNowModel payNowModel;

    /**
     * Set from the card-selection result and from saved state. showCardDetails and the row click
     * handlers treat a card as chosen only when both this and cardBrand are non-empty.
     */
    private String cardLastFourDigits = null;

    private String cardBrand = null;

    /**
     * Sent with the fee, payment and PayPal-execute calls and forwarded to the card screens. The
     * card screen's result can replace it in onResume.
     */
    private String paymentEntityType;

    /**
     * Single-flight guard shared by all four PaymentHelper requests and by the Make Payment
     * button. It is set before the activity and network checks so that re-entry is blocked, and it
     * is cleared in the callbacks. While it is true, a second call returns without doing anything;
     * for example, a row click made during a pending payment does not recalculate fees.
     */
    private boolean requestInProgress;

    /**
     * When true, the method rows come from the method list passed in the intent and no server call
     * is made. onCreate finishes the activity if this is set and that list is null or empty.
     */
    private boolean renderMethodsFromItemCache;

    /**
     * Controls whether the payable-amount row is shown and can be edited. When the flow is not a
     * refund and isGetSelfCard is false, it also sets the model's landingPage to 2.
     */
    private boolean canManagePayment;

    /**
     * When true, the member id is sent as null both to the card-list call and to
     * PaymentMethodActivity.
     */
    private boolean isGetSelfCard;

    /**
     * Data from the most recent RESULT_OK for request code 1 or 2. onResume reads it, depending on
     * which of the two pending flags is set.
     */
    private Intent resultIntent;

    /**
     * Set in onActivityResult for request code 1. onResume clears it and applies the card result,
     * so the result is applied once, after the activity is back in the foreground.
     */
    private boolean hasPendingResult;

    /**
     * Reset to false at the start of each calculateFees call and whenever the amount is edited. It
     * becomes true only when a 200 response carries paymentDetails. Proceed uses it to decide
     * between calculating fees (with auto-proceed) and moving on to card selection or payment.
     */
    private boolean feesCalculated;

    /**
     * Switches labels to refund wording and makes the model amount non-negative in onCreate. It
     * also drops electronic methods from the server list and sends makeRefund instead of
     * makePayment.
     */
    private boolean isRefund;

    /**
     * Used only in refund mode, to choose the label of the total-amount-due row.
     */
    private boolean isCreditAmount;

    /**
     * Set in onActivityResult for request code 2. onResume clears it and sends the execute
     * request.
     */
    private boolean hasPayPalResult;

    /**
     * Transaction id returned by payForEntity when the method code is 6. onResume sends it back in
     * the execute request after the web view returns.
     */
    private String paypalTransactionId;

    /**
     * Deserialized from JSON. Its items drive the summary rows, and amount editing is allowed only
     * when it holds exactly one item.
     */
    private SelectedItems selectedItems;

    /**
     * Comes from the intent or saved state, or is replaced by the server list in
     * getPaymentMethods. It is written back as JSON in saveReviewState.
     */
    private ArrayList<PaymentMethod> paymentMethods;

    /**
     * Read from the intent as a byte extra defaulting to 0, and from saved state as an int. It is
     * saved again in saveReviewState.
     */
    private int paymentMethodId;

    /**
     * Single slot for the dialog currently shown. showCustomDialog and the amount editor dismiss
     * the previous dialog before replacing it, and onDestroy dismisses whatever is left.
     */
    private AlertDialog dialog;

    /**
     * One selected item as shown in the summary list. Name, quantity and price are displayed as
     * given, and itemId is passed to PaymentInfoActivity when the row is tapped.
     */
    static class ItemSummary {

        String itemId;

        String itemName;

        String quantity;

        String price;

        ItemSummary(String itemId, String itemName, String quantity, String price) {
            this.itemId = itemId;
            this.itemName = itemName;
            this.quantity = quantity;
            this.price = price;
        }
    }

    /**
     * JSON wrapper for the selected items. Every reader checks both the wrapper and items for null
     * before use.
     */
    static class SelectedItems {

        public List<ItemSummary> items;
    }

    /**
     * Non-static inner class, so its callbacks read and write the activity's fields and views
     * directly. Each request method follows the same order: return if a request is in progress,
     * mark one in progress, check the activity and the network, show progress, enqueue, and
     * register the call in networkCalls.
     */
    class PaymentHelper {

        /**
         * Null while the activity is paused; the callbacks treat null as being in the background.
         */
        private Activity activity;

        void setActivity(Activity a) {
            activity = a;
        }

        /**
         * Returns false without any UI when the activity is paused or finishing. When there is no
         * connection, it hides progress, clears requestInProgress and shows a network dialog
         * before returning false. Callers still clear the flag themselves.
         */
        private boolean isNetworkAvailable() {
            if (activity == null || PaymentReviewActivity.this.isFinishing()) {
                return false;
            }

            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                requestInProgress = false;
                Bundle dialogBundle = new Bundle(2);
                dialogBundle.putString("DIALOG_TITLE",
                        activity.getResources().getString(R.string.network_not_available_title));
                dialogBundle.putString("DIALOG_MESSAGE",
                        activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, dialogBundle);
                return false;
            }
            return true;
        }

        /**
         * Fetches the saved cards and opens a chooser. If at least one card exists,
         * PaymentMethodActivity is opened in select mode; otherwise AddCreditCardActivity is
         * opened. Both use request code 1, so the chosen card comes back through onActivityResult
         * and is applied in onResume.
         */
        void loadPaymentCards() {
            Logger.logMessage(TAG, "loadPaymentCards()");

            if (requestInProgress) {

                return;
            }

            // Set before the null and network checks so a second tap cannot start a parallel
            // request; each early return below resets it.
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

            RequestManager.PaymentApi paymentService = RequestManager.getInstance()
                    .getPaymentService(activity);

            // The member id is left out for self-card lookups; the team id is always sent.
            Call<PaymentCardsResponse> getCards = paymentService
                    .listPaymentCards(isGetSelfCard ? null : payNowModel.memberId, payNowModel.teamId,
                            false);

            // Registered while pending; the callback branches that handle the result remove it.
            networkCalls.add(getCards);

            getCards.enqueue(new Callback<PaymentCardsResponse>() {

                @Override
                public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {

                    // Called first in both callbacks, before any state checks.
                    RequestManager.getInstance().resetPaymentService();

                    // Paused but not finishing: hide progress and release the guard without
                    // showing any UI, since the screen is not visible.
                    if (activity == null && !isFinishing()) {

                        hideProgressIndicator();

                        requestInProgress = false;

                        networkCalls.remove(call);

                        return;
                    }

                    // Reached when the activity is paused (and finishing) or finishing; nothing is
                    // touched.
                    if (activity == null || isFinishing()) {

                        return;
                    }

                    networkCalls.remove(call);

                    requestInProgress = false;

                    Logger.logMessage(TAG, "loadPaymentCards(): ERROR Case");

                    // A canceled call shows no dialog; progress is still hidden below.
                    if (!call.isCanceled()) {

                        Bundle dialogBundle = new Bundle(2);
                        dialogBundle.putString("DIALOG_TITLE",
                                activity.getResources().getString(R.string.network_not_available_title));
                        dialogBundle.putString("DIALOG_MESSAGE",
                                activity.getResources().getString(R.string.network_not_available_msg));
                        showCustomDialog(1, dialogBundle);
                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> apiResponse) {

                    RequestManager.getInstance().resetPaymentService();

                    if (activity == null && !isFinishing()) {

                        hideProgressIndicator();

                        requestInProgress = false;

                        networkCalls.remove(call);

                        return;
                    }

                    if (activity == null || isFinishing()) {

                        return;
                    }

                    networkCalls.remove(call);

                    requestInProgress = false;

                    Logger.logMessage(TAG, "loadPaymentCards(): Success Case");

                    // Non-2xx or missing response: shows the server's error message from the error
                    // body when one can be parsed, otherwise a generic network error.
                    if (apiResponse == null || !apiResponse.isSuccessful()) {

                        hideProgressIndicator();

                        if (apiResponse != null) {

                            Logger.logMessage(TAG, "loadPaymentCards(): Un-success Case: " + apiResponse.message());

                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());

                            if (response != null && response.error != null) {

                                Logger.logMessage(TAG, "code = " + response.error.code);

                                Logger.logMessage(TAG, "msg = " + response.error.msg);

                                showMessageText(response.error.msg);

                            } else {

                                showMessageRes(R.string.network_error);
                            }

                        } else {

                            Logger.logMessage(TAG, "loadPaymentCards(): Un-success Case");

                            showMessageRes(R.string.network_error);
                        }

                        return;
                    }

                    // A 2xx response with an empty body only hides progress; no message is shown.
                    PaymentCardsResponse response = apiResponse.body();

                    if (response == null) {

                        hideProgressIndicator();

                        return;
                    }

                    // The body's own status field decides success, separately from the HTTP code
                    // checked above.
                    if (response.status == 200) {

                        Logger.logMessage(TAG, "User Cards downloaded");

                        hideProgressIndicator();

                        List<PaymentCard> cards = response.cards;

                        // An empty or null list leads to the add-card screen instead of the
                        // chooser.
                        if (cards != null && !cards.isEmpty()) {

                            Intent paymentMethodIntent = new Intent(PaymentReviewActivity.this,
                                    PaymentMethodActivity.class);

                            // The current model travels as JSON so the chooser can return an
                            // updated copy, which onResume reads back.
                            paymentMethodIntent.putExtra("PaymentMethodActivity#JSON_EXTRA_PAY_NOW_MODEL",
                                    new Gson().toJson(payNowModel));

                            paymentMethodIntent.putExtra("PaymentMethodActivity#SELECT_CARD", true);

                            paymentMethodIntent.putExtra("PaymentMethodActivity#ADD_CARD_AND_GO_TO_PAY",
                                    true);

                            paymentMethodIntent.putExtra("PaymentMethodActivity#SHOW_SAVE_CARD_OPTION",
                                    false);

                            paymentMethodIntent
                                    .putExtra("PaymentMethodActivity#ENABLE_CHANGE_CARD_OPTION", true);

                            paymentMethodIntent.putExtra("PaymentMethodActivity#IS_GET_SELF_CARD", isGetSelfCard);

                            paymentMethodIntent.putExtra("PaymentMethodActivity#PAYMENT_ENTITY_TYPE", paymentEntityType);

                            paymentMethodIntent.putExtra("PaymentMethodActivity#TEAM_ID", payNowModel.teamId);

                            paymentMethodIntent.putExtra("PaymentMethodActivity#MEMBER_ID",
                                    isGetSelfCard ? null
                                            : payNowModel.memberId);

                            startActivityForResult(paymentMethodIntent, 1);

                        } else {

                            Intent addCardIntent = new Intent(PaymentReviewActivity.this,
                                    AddCreditCardActivity.class);

                            addCardIntent.putExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL",
                                    new Gson().toJson(payNowModel));

                            addCardIntent.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", true);

                            addCardIntent.putExtra("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", true);

                            addCardIntent.putExtra("AddCreditCardActivity#AUTO_SAVE_CARD", false);

                            addCardIntent.putExtra("AddCreditCardActivity#PAYMENT_ENTITY", paymentEntityType);

                            // Passes a string resource id, not text, for the add screen's button
                            // label.
                            addCardIntent.putExtra("AddCreditCardActivity#ADD_CARD_BUTTON_TEXT",
                                    R.string.next);

                            startActivityForResult(addCardIntent, 1);
                        }

                    } else {

                        Logger.logMessage(TAG, "loadPaymentCards(): Success Case: error case");

                        if (response.error != null) {

                            Logger.logMessage(TAG, "code = " + response.error.code);

                            Logger.logMessage(TAG, "msg = " + response.error.msg);

                            showMessageText(response.error.msg);
                        }

                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Sends the model with the chosen method code to get a fee breakdown. On success it fills
         * the application fee, gateway fee and total labels and relabels the Make Payment button.
         * With autoProceed it clicks Proceed again: for example, Proceed with fees not yet
         * computed calls calculateFees(code, true), and the success path clicks Proceed, which now
         * sees feesCalculated true and goes on to loadPaymentCards or payForEntity.
         */
        void calculateFees(final int paymentMethod, final boolean autoProceed) {

            Logger.logLine(TAG, "calculatePaymentAmountForEntity()");

            // Cleared before the guard check, so even a call that is skipped leaves fees marked as
            // not calculated.
            feesCalculated = false;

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

            // The method is stored on the model before sending, so later payment calls use the
            // same code.
            payNowModel.paymentMethod = paymentMethod;

            RequestManager.PaymentApi paymentService = RequestManager.getInstance().getPaymentService(activity);

            Call<ItemPriceDetailResponse> calculateFeesDetails = paymentService
                    .calculatePaymentAmount(paymentEntityType, payNowModel);

            networkCalls.add(calculateFeesDetails);

            calculateFeesDetails
                    .enqueue(new Callback<ItemPriceDetailResponse>() {

                        @Override
                        public void onFailure(Call<ItemPriceDetailResponse> call,
                                              Throwable t) {

                            if (activity == null && !isFinishing()) {

                                hideProgressIndicator();

                                requestInProgress = false;

                                networkCalls.remove(call);

                                return;
                            }

                            if (activity == null || isFinishing()) {

                                return;
                            }

                            requestInProgress = false;

                            networkCalls.remove(call);

                            hideProgressIndicator();

                            Logger.logMessage(TAG, "calculatePaymentAmountForEntity(): ERROR Case");

                            // A canceled call shows no dialog; progress was already hidden above.
                            if (!call.isCanceled()) {

                                Bundle dialogBundle = new Bundle(2);
                                dialogBundle.putString("DIALOG_TITLE",
                                        getResources().getString(R.string.app_name));
                                dialogBundle.putString("DIALOG_MESSAGE",
                                        getResources().getString(R.string.network_error));
                                showCustomDialog(1, dialogBundle);
                            }
                        }

                        @Override
                        public void onResponse(Call<ItemPriceDetailResponse> call,
                                               Response<ItemPriceDetailResponse> apiResponse) {

                            if (activity == null && !isFinishing()) {

                                hideProgressIndicator();

                                requestInProgress = false;

                                networkCalls.remove(call);
                                return;
                            }

                            if (activity == null || isFinishing()) {

                                return;
                            }

                            requestInProgress = false;

                            networkCalls.remove(call);

                            hideProgressIndicator();

                            Logger.logMessage(TAG, "calculatePaymentAmountForEntity(): Success Case");

                            if (apiResponse == null || !apiResponse.isSuccessful()) {

                                hideProgressIndicator();

                                if (apiResponse != null) {

                                    Logger.logMessage(TAG,
                                            "calculatePaymentAmountForEntity(): Un-success Case: " + apiResponse.message());

                                    CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());

                                    if (response != null && response.error != null) {

                                        Logger.logMessage(TAG, "code = " + response.error.code);

                                        Logger.logMessage(TAG, "msg = " + response.error.msg);

                                        showMessageText(response.error.msg);

                                        // For this error code every method checkbox is unchecked,
                                        // so Proceed reports that no method is selected until the
                                        // user picks one again.
                                        if (response.error.code == 3062) {

                                            LinearLayout paymentContainer = findViewById(R.id.LinearLayout_payment_option_container);

                                            for (int ii = 0; ii < paymentContainer.getChildCount(); ii++) {

                                                CheckBox checkBox = paymentContainer.getChildAt(ii)
                                                        .findViewById(R.id.CheckBox_method);

                                                checkBox.setChecked(false);
                                            }
                                        }

                                    } else {

                                        showMessageRes(R.string.network_error);
                                    }

                                } else {

                                    Logger.logMessage(TAG, "calculatePaymentAmountForEntity(): Un-success Case");

                                    showMessageRes(R.string.network_error);
                                }

                                return;
                            }

                            ItemPriceDetailResponse response = apiResponse
                                    .body();

                            // Progress was already hidden above, so an empty body just ends here
                            // with no message.
                            if (response == null) {

                                return;
                            }

                            if (response.status == 200) {

                                Logger.logMessage(TAG, "calculatePaymentAmountForEntity(): Success Case : 200");

                                if (response.paymentDetails != null) {

                                    // Marks the fees as valid for the current amount and method;
                                    // Proceed and auto-proceed rely on it.
                                    feesCalculated = true;

                                    //application fee
                                    ((TextView) findViewById(R.id.TextView_application_fee))
                                            .setText(response.paymentDetails.currencySymbol + UiUtils.formatMoney
                                                    (response.paymentDetails.applicationFee));

                                    //gateway fee
                                    ((TextView) findViewById(R.id.TextView_gateway_fee))
                                            .setText(response.paymentDetails.currencySymbol + UiUtils.formatMoney
                                                    (response.paymentDetails.gatewayFee));

                                    //total amount
                                    ((TextView) findViewById(R.id.TextView_total_payable_amount))
                                            .setText(response.paymentDetails.currencySymbol + UiUtils.formatMoney
                                                    (Math.abs(response.paymentDetails.totalFee)));

                                    ((Button) findViewById(R.id.Button_make_payment))
                                            .setText((isRefund ? getResources().getString(R.string.refund) :
                                                    getResources().getString(R.string.pay)) +
                                                    "    " + response.paymentDetails.currencySymbol + UiUtils.formatMoney
                                                    (Math.abs(response.paymentDetails.totalFee)));

                                    // Only the Proceed path passes true; row clicks and initial
                                    // loads pass false, so they refresh the figures without moving
                                    // on.
                                    if (autoProceed) {

                                        findViewById(R.id.Button_proceed).performClick();
                                    }

                                } else {

                                    // A 200 response without paymentDetails logs any error and
                                    // shows a fees-error dialog; feesCalculated stays false.
                                    if (response.error != null) {

                                        Logger.logMessage(TAG, "code = " + response.error.code);

                                        Logger.logMessage(TAG, "msg = " + response.error.msg);
                                    }

                                    Bundle dialogBundle = new Bundle(2);
                                    dialogBundle.putString("DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    dialogBundle.putString("DIALOG_MESSAGE",
                                            getResources().getString(R.string.error_in_getting_fees_details));
                                    showCustomDialog(1, dialogBundle);
                                }

                            } else {

                                Logger.logMessage(TAG, "calculatePaymentAmountForEntity(): Success Case: error case");

                                if (response.error != null) {

                                    Logger.logMessage(TAG, "code = " + response.error.code);

                                    Logger.logMessage(TAG, "msg = " + response.error.msg);

                                    showMessageText(response.error.msg);

                                    // Same rule as for non-2xx responses: this error code clears
                                    // every method checkbox.
                                    if (response.error.code == 3062) {

                                        LinearLayout paymentContainer = findViewById(R.id.LinearLayout_payment_option_container);

                                        for (int ii = 0; ii < paymentContainer.getChildCount(); ii++) {

                                            CheckBox checkBox = paymentContainer.getChildAt(ii)
                                                    .findViewById(R.id.CheckBox_method);

                                            checkBox.setChecked(false);
                                        }
                                    }
                                }
                            }
                        }
                    });
        }

        /**
         * Posts the team id, the model amount, mode 2 and memberProcessingFee true to get the
         * available methods, then rebuilds the method rows from the reply. In refund mode only
         * non-electronic methods are kept. A single credit-card method is pre-checked, and its
         * fees are requested at once.
         */
        void getPaymentMethods() {
            Logger.logLine(TAG, "getPaymentMethods()");
            if (requestInProgress)
                return;

            requestInProgress = true;
            // When offline, isNetworkAvailable clears requestInProgress itself before this return.
            if (activity == null || !isNetworkAvailable())
                return;
            showProgressIndicator();
            RequestManager.TeamPaymentMethodApi api = RequestManager.getInstance()
                    .getPaymentMethodService(activity);

            RequestPaymentItemMethod body = new RequestPaymentItemMethod();
            ArrayList<String> teamIds = new ArrayList<>();
            teamIds.add(payNowModel.teamId);
            body.teamIds = teamIds;
            body.mode = 2;
            body.amount = payNowModel.amount;
            body.memberProcessingFee = true;

            Call<PaymentMethodResponse> methods = api.getPaymentMethods(body);
            networkCalls.add(methods);

            methods.enqueue(new Callback<PaymentMethodResponse>() {
                @Override
                public void onFailure(Call<PaymentMethodResponse> call, Throwable t) {
                    // Unlike the other requests, the guard is released first in both callbacks,
                    // before any state checks.
                    RequestManager.getInstance().resetPaymentMethodService();
                    requestInProgress = false;
                    // Paused and not finishing: only clean up and hide progress.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "getPaymentMethods(): ERROR Case");
                    // A canceled call shows no dialog.
                    if (!call.isCanceled()) {
                        Bundle dialogBundle = new Bundle(2);
                        dialogBundle.putString("DIALOG_TITLE",
                                getResources().getString(R.string.app_name));
                        dialogBundle.putString("DIALOG_MESSAGE",
                                getResources().getString(R.string.network_error));
                        showCustomDialog(1, dialogBundle);
                    }
                }

                @Override
                public void onResponse(Call<PaymentMethodResponse> call, Response<PaymentMethodResponse> response) {
                    RequestManager.getInstance().resetPaymentMethodService();
                    requestInProgress = false;
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        return;
                    }
                    Logger.logMessage(TAG, "getPaymentMethods(): Success Case");
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    if (response == null || !response.isSuccessful()) {
                        if (response != null) {
                            Logger.logMessage(TAG, "getPaymentMethods(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }

                        } else {
                            Logger.logMessage(TAG, "getPaymentMethods(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }
                    PaymentMethodResponse paymentMethodResponse = response.body();
                    if (paymentMethodResponse == null)
                        return;
                    if (paymentMethodResponse.status == 200) {
                        Logger.logMessage(TAG, "getPaymentMethods(): Success Case : 200");
                        // The server list replaces any method list from the intent. A null or
                        // empty list returns here and leaves the existing rows untouched.
                        paymentMethods = paymentMethodResponse.methods;
                        if (paymentMethods == null || paymentMethods.isEmpty())
                            return;

                        // For refunds, only methods whose isElectronicPaymentMethod() is false are
                        // kept; for example, a list of a card method and a manual method becomes
                        // just the manual method.
                        if (isRefund) {
                            ArrayList<PaymentMethod> elligiblePaymentMethods = new ArrayList<>();
                            for (PaymentMethod method : paymentMethods) {
                                if (!method.isElectronicPaymentMethod()) {
                                    elligiblePaymentMethods.add(method);
                                }
                            }
                            paymentMethods = elligiblePaymentMethods;
                        }
                        boolean singleCreditCard = false;

                        //a single credit card method is preselected and its fees are calculated
                        if (paymentMethods.size() == 1 && paymentMethods.get(0).isCreditCard()) {
                            // requestInProgress was cleared at the top of this callback, so this
                            // nested fee request is not blocked by the guard.
                            getPayHelper().calculateFees(paymentMethods.get(0).code, false);
                            singleCreditCard = true;
                            findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
                            findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
                            findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
                        }

                        LinearLayout paymentMethodContainer = findViewById(R.id.LinearLayout_payment_option_container);
                        // Cleared first so that a repeated load does not add duplicate rows.
                        paymentMethodContainer.removeAllViews();
                        for (PaymentMethod method : paymentMethods) {

                            View checkBoxRow = getLayoutInflater()
                                    .inflate(R.layout.row_for_payment_method, null, false);

                            // The row's tag holds its PaymentMethod; the click handlers and the
                            // Proceed button read it back from the tag.
                            checkBoxRow.setTag(method);

                            ((CheckBox) checkBoxRow.findViewById(R.id.CheckBox_method))
                                    .setText(method.name);

                            //checkbox will be checked if there is only one credit card
                            ((CheckBox) checkBoxRow.findViewById(R.id.CheckBox_method))
                                    .setChecked(singleCreditCard);

                            // The checkbox neither takes clicks nor focus, so taps reach the row
                            // listener, which keeps at most one box checked.
                            checkBoxRow.findViewById(R.id.CheckBox_method)
                                    .setClickable(false);

                            checkBoxRow.findViewById(R.id.CheckBox_method)
                                    .setFocusable(false);

                            checkBoxRow.findViewById(R.id.TextView_processing_fee).setVisibility(View.GONE);

                            // Checks only the tapped method (matching by code) and stores it in
                            // the model. Credit cards trigger a fee request and show the card
                            // section and the terms. Other methods show zero fees and a total
                            // equal to the payable amount, and hide the card section and the
                            // terms.
                            checkBoxRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PaymentMethod paymentMethod = (PaymentMethod) v.getTag();

                                    LinearLayout paymentContainer = findViewById(R.id.LinearLayout_payment_option_container);

                                    for (int ii = 0; ii < paymentContainer.getChildCount(); ii++) {

                                        PaymentMethod data = (PaymentMethod) paymentContainer.getChildAt(ii)
                                                .getTag();

                                        CheckBox checkBox = paymentContainer.getChildAt(ii)
                                                .findViewById(R.id.CheckBox_method);

                                        checkBox.setChecked(paymentMethod.code == data.code);
                                    }

                                    payNowModel.paymentMethod = paymentMethod.code;

                                    if (paymentMethod.isCreditCard()) {
                                        getPayHelper().calculateFees(paymentMethod.code, false);
                                        findViewById(R.id.View_line2).setVisibility(View.VISIBLE);
                                        findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
                                        findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);

                                        findViewById(R.id.View_line3).setVisibility(View.VISIBLE);
                                        findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
                                        findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
                                        findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
                                    } else {
                                        //update the total and payable amount
                                        ((TextView) findViewById(R.id.TextView_total_amount_due))
                                                .setText(payNowModel.currencySymbol + UiUtils.formatMoney(payNowModel.amount));

                                        // The payable amount is held as a Double in the view's
                                        // tag; the cast fails if anything other than a Double is
                                        // stored there.
                                        double amount = (double) findViewById(R.id.TextView_payable_amount).getTag();

                                        ((TextView) findViewById(R.id.TextView_payable_amount))
                                                .setText(payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                        findViewById(R.id.TextView_payable_amount).setTag(amount);

                                        //application fee
                                        ((TextView) findViewById(R.id.TextView_application_fee))
                                                .setText(payNowModel.currencySymbol + "0.00");

                                        //gateway fee
                                        ((TextView) findViewById(R.id.TextView_gateway_fee))
                                                .setText(payNowModel.currencySymbol + "0.00");

                                        //total amount
                                        ((TextView) findViewById(R.id.TextView_total_payable_amount))
                                                .setText(payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                        ((Button) findViewById(R.id.Button_make_payment))
                                                .setText((isRefund ? getResources().getString(R.string.refund) :
                                                        getResources().getString(R.string.pay)) + "    " +
                                                        payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                        findViewById(R.id.TextView_agree_to_rules).setVisibility(View.GONE);
                                        findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.GONE);
                                        findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.GONE);

                                        findViewById(R.id.View_line2).setVisibility(View.GONE);
                                        findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
                                        findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                                        findViewById(R.id.View_line3).setVisibility(View.GONE);
                                    }

                                    // When Proceed is hidden, the user is already past the method
                                    // step. Code 1 with a known card shows the card; code 1
                                    // without a card brings Proceed back; any other code shows the
                                    // summary with the method name. When Proceed is visible and
                                    // the code is not 1, Proceed is clicked at once.
                                    if (findViewById(R.id.Button_proceed).getVisibility() != View.VISIBLE) {

                                        if (paymentMethod.code == 1) {

                                            if (!TextUtils.isEmpty(cardLastFourDigits) && !TextUtils.isEmpty(cardBrand)) {

                                                findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
                                                findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);

                                            } else {
                                                findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.GONE);
                                                findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
                                                findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                                                findViewById(R.id.Button_proceed).setVisibility(View.VISIBLE);
                                            }

                                        } else {

                                            findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);
                                            findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.TextView_pay_via_manual_method))
                                                    .setText(paymentMethod.name);
                                            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                                            findViewById(R.id.Button_proceed).setVisibility(View.GONE);
                                        }

                                    } else if (paymentMethod.code != 1) {

                                        findViewById(R.id.Button_proceed).performClick();
                                    }
                                }
                            });

                            paymentMethodContainer.addView(checkBoxRow);
                        }

                    } else {
                        Logger.logMessage(TAG, "getPaymentMethods(): Success Case: error case");
                        if (paymentMethodResponse.error != null) {
                            Logger.logMessage(TAG, "code = " + paymentMethodResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + paymentMethodResponse.error.msg);
                            showMessageText(paymentMethodResponse.error.msg);
                        }
                    }
                }
            });
        }

        /**
         * Completes a redirect payment by sending the payer id, token and transaction id gathered
         * in onResume. It shows both the progress indicator and the full-screen loading overlay,
         * and it hides both on every outcome that reaches the UI. On a 200 reply it shows the
         * success screen with the returned transaction id.
         */
        void executePayPalPayment(PayPalExecuteRequest payPalRequest) {

            Logger.logMessage(TAG, "executePayPalPayment()");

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

            showLoading();

            Call<PaymentSuccessResponse> execute = RequestManager.getInstance()
                    .getPayPalService(activity)
                    .executePayment(paymentEntityType, payPalRequest);

            networkCalls.add(execute);

            execute.enqueue(new Callback<PaymentSuccessResponse>() {

                @Override
                public void onFailure(Call<PaymentSuccessResponse> call,
                                      Throwable t) {

                    // There is no return in this branch; the next check returns because activity
                    // is null.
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

                    Logger.logMessage(TAG, "executePayPalPayment(): ERROR Case");

                    if (!call.isCanceled()) {

                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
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
                                       Response<PaymentSuccessResponse> apiResponse) {

                    // After this cleanup only finishing stops processing, so a response that
                    // arrives while the screen is paused is still applied to the UI.
                    if (activity == null && !isFinishing()) {

                        hideProgressIndicator();

                        hideLoading();

                        requestInProgress = false;

                        networkCalls.remove(call);
                    }

                    if (isFinishing()) {

                        return;
                    }

                    networkCalls.remove(call);

                    requestInProgress = false;

                    Logger.logMessage(TAG, "executePayPalPayment(): Success Case");

                    if (apiResponse == null || !apiResponse.isSuccessful()) {

                        hideProgressIndicator();

                        hideLoading();

                        if (apiResponse != null) {

                            Logger.logMessage(TAG, "executePayPalPayment(): Un-success Case: "
                                    + apiResponse.message());

                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());

                            if (response != null && response.error != null) {

                                Logger.logMessage(TAG, "code = " + response.error.code);

                                Logger.logMessage(TAG, "msg = " + response.error.msg);

                                showMessageText(response.error.msg);

                            } else {

                                showMessageRes(R.string.network_error);
                            }

                        } else {

                            Logger.logMessage(TAG, "executePayPalPayment(): Un-success Case");

                            showMessageRes(R.string.network_error);
                        }

                        return;
                    }

                    PaymentSuccessResponse response = apiResponse.body();

                    if (response == null) {

                        hideProgressIndicator();

                        hideLoading();

                        return;
                    }

                    if (response.status == 200) {

                        Logger.logMessage(TAG, "Payment success");

                        hideProgressIndicator();

                        hideLoading();

                        showPaymentSuccess(response.transactionId);

                    } else {

                        Logger.logMessage(TAG, "executePayPalPayment(): Success Case: error case");

                        if (response.error != null) {

                            Logger.logMessage(TAG, "code = " + response.error.code);

                            Logger.logMessage(TAG, "msg = " + response.error.msg);

                            showMessageText(response.error.msg);
                        }

                        hideProgressIndicator();

                        hideLoading();
                    }
                }
            });
        }

        /**
         * Sends the payment, or the refund when isRefund is set, using the payable amount from the
         * view tag. For refunds the entity type is not sent. When the model's method code is 6, a
         * 200 reply opens the returned redirect URL in a web view with request code 2, and the
         * flow continues in onResume; any other code goes straight to the success screen.
         */
        void payForEntity() {

            Logger.logMessage(TAG, "payForEntity() : refund = " + isRefund);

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

            // Overwrites the model amount with the current payable amount; for example, after the
            // user edits the amount to 25, the tag holds 25.0 and 25.0 is sent.
            payNowModel.amount = (double) findViewById(R.id.TextView_payable_amount).getTag();

            RequestManager.PaymentApi paymentService = RequestManager.getInstance().getPaymentService(activity);

            Call<PaymentSuccessResponse> pay;

            if (isRefund) {
                pay = paymentService.makeRefund(payNowModel);
            } else {
                pay = paymentService.makePayment(paymentEntityType, payNowModel);
            }

            networkCalls.add(pay);

            pay.enqueue(new Callback<PaymentSuccessResponse>() {

                @Override
                public void onFailure(Call<PaymentSuccessResponse> call,
                                      Throwable t) {

                    // As with the PayPal call, there is no return here; the following check
                    // returns because activity is null.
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

                    Logger.logMessage(TAG, "payForEntity(): ERROR Case");

                    if (!call.isCanceled()) {

                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentSuccessResponse> call,
                                       Response<PaymentSuccessResponse> apiResponse) {

                    if (activity == null && !isFinishing()) {

                        hideProgressIndicator();

                        requestInProgress = false;

                        networkCalls.remove(call);
                    }

                    // Only finishing stops processing, so a paused screen still receives the
                    // result.
                    if (isFinishing()) {

                        return;
                    }

                    networkCalls.remove(call);

                    requestInProgress = false;

                    Logger.logMessage(TAG, "payForEntity(): Success Case");

                    if (apiResponse == null || !apiResponse.isSuccessful()) {

                        hideProgressIndicator();

                        if (apiResponse != null) {

                            Logger.logMessage(TAG, "payForEntity(): Un-success Case: "
                                    + apiResponse.message());

                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());

                            if (response != null && response.error != null) {

                                Logger.logMessage(TAG, "code = " + response.error.code);

                                Logger.logMessage(TAG, "msg = " + response.error.msg);

                                showMessageText(response.error.msg);

                            } else {

                                showMessageRes(R.string.network_error);
                            }

                        } else {

                            Logger.logMessage(TAG, "payForEntity(): Un-success Case");

                            showMessageRes(R.string.network_error);
                        }

                        return;
                    }

                    PaymentSuccessResponse response = apiResponse.body();

                    if (response == null) {

                        hideProgressIndicator();

                        return;
                    }

                    if (response.status == 200) {

                        Logger.logMessage(TAG, isRefund ? "Refund success" : "Payment success");

                        hideProgressIndicator();

                        if (payNowModel.paymentMethod == 6) {

                            // Kept so that onResume can send it back in the execute request once
                            // the web view returns.
                            paypalTransactionId = response.transactionId;

                            Intent webIntent = new Intent(PaymentReviewActivity.this, CustomWebViewActivity.class);
                            webIntent.putExtra("CustomWebviewFragment#web_url", response.redirectUrl);
                            webIntent.putExtra("CustomWebviewFragment#title", getString(R.string.paypal_login));
                            webIntent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
                            startActivityForResult(webIntent, 2);

                        } else {

                            showPaymentSuccess(response.transactionId);
                        }

                    } else {

                        Logger.logMessage(TAG, "payForEntity(): Success Case: error case");

                        if (response.error != null) {

                            Logger.logMessage(TAG, "code = " + response.error.code);

                            Logger.logMessage(TAG, "msg = " + response.error.msg);

                            showMessageText(response.error.msg);
                        }

                        hideProgressIndicator();
                    }
                }

            });
        }


    }

    /**
     * Installs the layout's toolbar as the action bar with Up enabled; Up is handled in
     * onOptionsItemSelected. getSupportActionBar relies on setSupportActionBar having been called
     * just before it.
     */
    private void initActionBar() {

        Logger.logMessage(TAG, "initActionbarItems()");

        // use activity toolbar as action bar

        Toolbar actionToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(actionToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the card row only when both the brand and the last four digits are non-empty. The
     * brand is matched as an exact, case-sensitive string to pick an icon, and any other brand
     * gets the generic card icon. The masked number text is built from a format string with the
     * last four digits.
     */
    private void showCardDetails() {

        boolean showCardDetails = !TextUtils.isEmpty(cardLastFourDigits) &&
                !TextUtils.isEmpty(cardBrand);

        if (showCardDetails) {

            findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(cardBrand)) {

                if (cardBrand.equals("Visa")) {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_visa));

                } else if (cardBrand.equals("American Express")) {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_american_express));

                } else if (cardBrand.equals("Diners Club")) {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_diners_club));

                } else if (cardBrand.equals("Discover")) {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_discover));

                } else if (cardBrand.equals("JCB")) {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_jcb));

                } else if (cardBrand.equals("MasterCard")) {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_mastercard));

                } else {

                    ((ImageView) findViewById(R.id.ImageView_card_brand))
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_card_white));
                }

            } else {

                ((ImageView) findViewById(R.id.ImageView_card_brand))
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_card_white));
            }

            ((TextView) findViewById(R.id.TextView_card_number))
                    .setText(String.format(getResources()
                            .getString(R.string.credit_card_short_number_x), cardLastFourDigits));
        }
    }

    /**
     * Creates the helper on first use and returns the same instance afterwards.
     */
    private PaymentHelper getPayHelper() {

        if (payHelper == null) {

            payHelper = new PaymentHelper();
        }

        return payHelper;
    }

    /**
     * Full-screen wait overlay, used only around the PayPal execute call.
     */
    private void showLoading() {

        findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
        findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {

        findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
        findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
    }

    /**
     * Shows a single title-and-message dialog built from a Bundle. The Bundle must contain both
     * keys; otherwise the call only logs and returns. Operation type 1 adds an OK button, which
     * dismisses the dialog held in the field; any other type shows no buttons. Any earlier dialog
     * is dismissed before the new one replaces it.
     */
    private void showCustomDialog(int operationType, Bundle dialogBundle) {

        if (dialogBundle == null ||
                !dialogBundle.containsKey("DIALOG_TITLE") ||
                !dialogBundle.containsKey("DIALOG_MESSAGE")) {

            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");

            return;
        }

        String title = dialogBundle.getString("DIALOG_TITLE");

        String message = dialogBundle.getString("DIALOG_MESSAGE");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                // Consumes the first press of the search key; repeated and other keys are left to
                // the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {

                    return true;
                }

                return false;
            }

        });

        builder.setTitle(title);

        builder.setMessage(message);

        if (operationType == 1) {

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    dialog.dismiss();
                }
            });
        }

        // dismiss old dialog

        if (dialog != null) {

            dialog.dismiss();
        }

        // The field now holds the new dialog, which is the one the OK button above dismisses.
        dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Marks the result as OK and swaps the payment UI for the success panel. The reference number
     * and its copy button are shown only for a non-empty transaction id, and tapping copy puts the
     * id on the clipboard as plain text.
     */
    private void showPaymentSuccess(final String transactionId) {

        setResult(RESULT_OK);

        getSupportActionBar().setTitle(R.string.success);

        findViewById(R.id.RelativeLayout_payment_ui_container).setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.VISIBLE);

        TextView reference = (TextView) findViewById(R.id.TextView_reference_number);
        TextView copyTransactionId = (TextView) findViewById(R.id.TextView_copy_reference_number);

        if (!TextUtils.isEmpty(transactionId)) {

            reference.setVisibility(View.VISIBLE);
            reference.setText(String.format(getResources()
                    .getString(R.string.reference_number_x), transactionId));

            copyTransactionId.setVisibility(View.VISIBLE);
            copyTransactionId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), transactionId);
                    clipboard.setPrimaryClip(clip);
                    ToastUtils.showToast(R.string.reference_number_copied, PaymentReviewActivity.this, false);
                }
            });

        } else {

            reference.setVisibility(View.GONE);
            copyTransactionId.setVisibility(View.GONE);
        }
    }

    /**
     * Records only RESULT_OK replies that carry data: request code 1 comes from the card screens
     * and request code 2 from the web view. The data is applied later in onResume; canceled
     * results and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_MAKE_PAYMENT");

            if (data == null) return;

            resultIntent = data;
            hasPendingResult = true;

        } else if (requestCode == 2 &&
                resultCode == Activity.RESULT_OK) {

            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_PAYPAL_PAY_EXECUTE");

            if (data == null) return;

            resultIntent = data;
            hasPayPalResult = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.logLine(TAG, "onCreate()");

        setContentView(R.layout.activity_payment_review);

        initActionBar();

        // Saved state takes priority over the intent, and both use the same keys. Only the restore
        // path calls showCardDetails, because a fresh launch has no card yet.
        if (savedInstanceState != null) {

            String payNowJson = savedInstanceState.getString("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL");
            if (!TextUtils.isEmpty(payNowJson)) {
                payNowModel = new Gson().fromJson(payNowJson, PayNowModel.class);
            }

            cardLastFourDigits = savedInstanceState.getString("PaymentReviewActivity#CARD_NUMBER_LAST_4_DIGIT");
            cardBrand = savedInstanceState.getString("PaymentReviewActivity#CARD_BRAND");
            paymentEntityType = savedInstanceState.getString("PaymentReviewActivity#PAYMENT_ENTITY");
            renderMethodsFromItemCache = savedInstanceState.getBoolean("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE");
            canManagePayment = savedInstanceState.getBoolean("PaymentReviewActivity#CAN_MANAGE_PAYMENT");
            isGetSelfCard = savedInstanceState.getBoolean("PaymentReviewActivity#IS_GET_SELF_CARD");
            isRefund = savedInstanceState.getBoolean("PaymentReviewActivity#IS_REFUND");
            isCreditAmount = savedInstanceState.getBoolean("PaymentReviewActivity#IS_CREDIT_AMOUNT");
            String paymentMethodsJson = savedInstanceState.getString("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON");
            if (!TextUtils.isEmpty(paymentMethodsJson)) {
                paymentMethods = new Gson().fromJson(paymentMethodsJson, new TypeToken<ArrayList<PaymentMethod>>() {
                }.getType());
            }
            // Read with getInt here, because saveReviewState writes an int; the intent path below
            // reads a byte extra.
            paymentMethodId = savedInstanceState.getInt("PaymentReviewActivity#PAYMENT_METHOD");
            String selectedItemJson = savedInstanceState.getString("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL");
            if (!TextUtils.isEmpty(selectedItemJson)) {
                selectedItems = new Gson().fromJson(selectedItemJson, SelectedItems.class);
            }

            showCardDetails();

        } else {

            Intent intent = getIntent();

            if (intent != null) {

                String payNowJson = intent.getStringExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL");

                if (!TextUtils.isEmpty(payNowJson)) {
                    payNowModel = new Gson().fromJson(payNowJson, PayNowModel.class);
                }

                paymentEntityType = intent.getStringExtra("PaymentReviewActivity#PAYMENT_ENTITY");
                renderMethodsFromItemCache = intent.getBooleanExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", false);
                canManagePayment = intent.getBooleanExtra("PaymentReviewActivity#CAN_MANAGE_PAYMENT", false);
                isGetSelfCard = intent.getBooleanExtra("PaymentReviewActivity#IS_GET_SELF_CARD", false);
                isRefund = intent.getBooleanExtra("PaymentReviewActivity#IS_REFUND", false);
                isCreditAmount = intent.getBooleanExtra("PaymentReviewActivity#IS_CREDIT_AMOUNT", false);
                String paymentMethodsJson = intent.getStringExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON");
                if (!TextUtils.isEmpty(paymentMethodsJson)) {
                    paymentMethods = new Gson().fromJson(paymentMethodsJson, new TypeToken<ArrayList<PaymentMethod>>() {
                    }.getType());
                }
                paymentMethodId = intent.getByteExtra("PaymentReviewActivity#PAYMENT_METHOD", (byte) 0);
                String selectedItemJson = intent.getStringExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL");
                if (!TextUtils.isEmpty(selectedItemJson)) {
                    selectedItems = new Gson().fromJson(selectedItemJson, SelectedItems.class);
                }
            }
        }

        // Cache mode is meaningless without methods, so the screen closes right away.
        if (renderMethodsFromItemCache && (paymentMethods == null || paymentMethods.size() == 0)) {

            Logger.logMessage(TAG, "onCreate(): Payment method not set.");

            finish();

            return;
        }

        if (payNowModel == null) {

            Logger.logMessage(TAG, "onCreate(): Payment model not set.");

            finish();

            return;
        }

        // Refund mode relabels the amount rows and the screen title.
        if (isRefund) {
            setTitle(R.string.refund);
            ((TextView) findViewById(R.id.TextView_payable_amount_label))
                    .setText(R.string.refund_amount);
            ((TextView) findViewById(R.id.TextView_total_payable_amount_label))
                    .setText(R.string.total_refund);
            ((TextView) findViewById(R.id.TextView_total_amount_due_label))
                    .setText(isCreditAmount ? R.string.credit_amount : R.string.amount_due);
            // Makes the amount non-negative so that the labels, the tag and the button show a
            // positive figure; for example, -40 becomes 40.
            payNowModel.amount = Math.abs(payNowModel.amount);
        } else if (!isGetSelfCard && canManagePayment) {
            // Applies only to payments (not refunds), when managing payments for someone else's
            // card.
            payNowModel.landingPage = 2;
        }

        getPayHelper().setActivity(this);

        LinearLayout itemSummaryContainer = findViewById(R.id.LinearLayout_selected_items_container);

        // One row per selected item; tapping a row opens PaymentInfoActivity for that item's id.
        if (selectedItems != null && selectedItems.items != null && !selectedItems.items.isEmpty()) {

            findViewById(R.id.LinearLayout_selected_item_list_heading).setVisibility(View.VISIBLE);
            findViewById(R.id.View_separator1).setVisibility(View.VISIBLE);

            for (final ItemSummary item : selectedItems.items) {

                final View rowContainer = getLayoutInflater().inflate(R.layout
                        .layout_item_summary, null, false);

                ((TextView) rowContainer.findViewById(R.id.TextView_item_name_value))
                        .setText(item.itemName);

                ((TextView) rowContainer.findViewById(R.id.TextView_quantity_value))
                        .setText(item.quantity);

                ((TextView) rowContainer.findViewById(R.id.TextView_item_price_value))
                        .setText(item.price);

                itemSummaryContainer.addView(rowContainer);

                rowContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(PaymentReviewActivity.this, PaymentInfoActivity.class);
                        intent.putExtra("PaymentInfoActivity#MEMBER_PAYMENT_ITEM_ID", item.itemId);

                        startActivity(intent);
                    }
                });
            }
        }

        // Terms link; the agree-to-rules text forwards its clicks here.
        final TextView readTermsAndConditionsButton = (TextView) findViewById(R.id.TextView_terms_and_conditions);
        readTermsAndConditionsButton.setText(UiUtils
                .toSpannedHtml(getString(R.string.read_terms_and_conditions)));
        readTermsAndConditionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent webIntent = new Intent(PaymentReviewActivity.this, CustomWebViewActivity.class);
                webIntent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                webIntent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.cardTermsUrl());
                startActivity(webIntent);
            }
        });

        // The hint icon shows a payee note. It is hidden when methods come from the server and
        // shown in cache mode.
        findViewById(R.id.ImageView_payment_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle dialogBundle = new Bundle(2);
                dialogBundle.putString("DIALOG_TITLE",
                        getResources().getString(R.string.app_name));
                dialogBundle.putString("DIALOG_MESSAGE",
                        getResources().getString(R.string.payment_note_for_payee));
                showCustomDialog(1, dialogBundle);
            }
        });

        findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.GONE);

        findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.GONE);


        // Starts visible. Its handler acts on the first checked method: for a card it calculates
        // fees or picks a card; for PayPal it calculates fees or checks the amount and pays; for
        // any other method it shows the manual-method summary. If no box is checked it shows a
        // dialog.
        findViewById(R.id.Button_proceed).setVisibility(View.VISIBLE);
        findViewById(R.id.Button_proceed).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LinearLayout paymentContainer = findViewById(R.id.LinearLayout_payment_option_container);

                boolean paymentSelected = false;

                for (int ii = 0; ii < paymentContainer.getChildCount(); ii++) {

                    CheckBox checkBox = paymentContainer.getChildAt(ii)
                            .findViewById(R.id.CheckBox_method);

                    if (!checkBox.isChecked()) {
                        continue;
                    }

                    paymentSelected = true;

                    PaymentMethod paymentMethod = (PaymentMethod)
                            paymentContainer.getChildAt(ii).getTag();

                    // Fees come first. With autoProceed set to true, a successful fee reply clicks
                    // this button again, and that second click then loads cards.
                    if (paymentMethod.isCreditCard()) {

                        //first check if the fees have been calculated
                        if (!feesCalculated) {

                            getPayHelper().calculateFees(paymentMethod.code, true);

                        } else {

                            //pick or add a card
                            getPayHelper().loadPaymentCards();
                        }

                    } else if (paymentMethod.isPayPal()) {

                        if (!feesCalculated) {

                            getPayHelper().calculateFees(paymentMethod.code, true);

                        } else {

                            double payableAmount = (double) findViewById(R.id.TextView_payable_amount)
                                    .getTag();

                            // Blocks a zero or negative amount before any request; the dialog text
                            // depends on refund mode.
                            if (payableAmount <= 0) {

                                Bundle dialogBundle = new Bundle(2);
                                dialogBundle.putString("DIALOG_TITLE",
                                        getResources().getString(R.string.app_name));
                                dialogBundle.putString("DIALOG_MESSAGE",
                                        getResources().getString(isRefund ? R.string.please_enter_refund_amt :
                                                R.string.please_enter_payment_amt));
                                showCustomDialog(1, dialogBundle);

                                return;
                            }

                            getPayHelper().setActivity(PaymentReviewActivity.this);
                            getPayHelper().payForEntity();
                        }

                    } else {

                        findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                        findViewById(R.id.Button_proceed).setVisibility(View.GONE);
                        findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.TextView_pay_via_manual_method))
                                .setText(paymentMethod.name);
                        findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);
                    }

                    // Only the first checked row is handled, even if the loop could find more.
                    break;
                }

                if (!paymentSelected) {

                    Bundle dialogBundle = new Bundle(2);
                    dialogBundle.putString("DIALOG_TITLE",
                            getResources().getString(R.string.app_name));
                    dialogBundle.putString("DIALOG_MESSAGE",
                            getResources().getString(R.string.please_select_any_payment_method));
                    showCustomDialog(1, dialogBundle);
                }
            }
        });

        findViewById(R.id.RelativeLayout_card_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getPayHelper().loadPaymentCards();
            }
        });

        ((TextView) findViewById(R.id.TextView_total_amount_due))
                .setText(payNowModel.currencySymbol + UiUtils.formatMoney(payNowModel.amount));

        ((TextView) findViewById(R.id.TextView_payable_amount))
                .setText(payNowModel.currencySymbol + UiUtils.formatMoney(payNowModel.amount));

        // The tag holds the raw amount as a Double. Other handlers cast it back with (double), so
        // anything stored here must stay a Double.
        findViewById(R.id.TextView_payable_amount).setTag(payNowModel.amount);

        ((TextView) findViewById(R.id.TextView_application_fee))
                .setText("-");

        ((TextView) findViewById(R.id.TextView_gateway_fee))
                .setText("-");

        //total amount
        ((TextView) findViewById(R.id.TextView_total_payable_amount))
                .setText("-");

        findViewById(R.id.TextView_payable_amount).setVisibility(canManagePayment ? View.VISIBLE : View.GONE);
        findViewById(R.id.TextView_payable_amount_label).setVisibility(canManagePayment ? View.VISIBLE : View.GONE);
        // The amount can be edited only when payments can be managed and at least one item is
        // selected. Inside the click handler, exactly one item is required; otherwise an
        // explanatory alert is shown.
        if (!canManagePayment || selectedItems == null || selectedItems.items == null || selectedItems.items.isEmpty()) {
            findViewById(R.id.TextView_payable_amount).setOnClickListener(null);
        } else {
            findViewById(R.id.TextView_payable_amount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedItems != null && selectedItems.items != null && !selectedItems.items.isEmpty() && selectedItems.items.size() == 1) {
                        AlertDialog.Builder editAmountDialog = new AlertDialog.Builder(PaymentReviewActivity.this);
                        // Reuses an existing dialog layout that contains a single EditText for the
                        // amount.
                        final View layout = LayoutInflater.from(PaymentReviewActivity.this).inflate(R.layout
                                .dialog_password_recovery, null);
                        UiUtils.setDialogTitle(R.string.enter_payable_amount, layout
                                .findViewById(R.id.RelativeLayout_title_container_ref));
                        editAmountDialog.setView(layout);
                        final EditText amountInput = layout
                                .findViewById(R.id.EditText_email_id);

                        amountInput.setHint(String.format(getResources().getString(R.string.minimum_amount_hint_x),
                                payNowModel.currencySymbol));

                        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        editAmountDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                UiUtils.hideKeyboard(PaymentReviewActivity.this, layout);
                                feesCalculated = false;
                                // Input that cannot be parsed leaves the amount at 0, and a value
                                // of 0 or less changes nothing; for example, "abc" leaves the
                                // current amount, while "15.5" sets it to 15.5.
                                String userProposedAmt = amountInput.getText().toString().trim();
                                double amount = 0d;
                                try {
                                    amount = UiUtils.parseDoubleSafe(userProposedAmt);
                                } catch (NumberFormatException ignored) {

                                }
                                if (amount > 0.0d) {
                                    // Requires the model to have at least one member with at least
                                    // one entity; the new amount is written into the first entity
                                    // of the first member.
                                    payNowModel.members.get(0).entities.get(0).amount = amount;
                                    ((TextView) findViewById(R.id.TextView_payable_amount))
                                            .setText(payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                    findViewById(R.id.TextView_payable_amount).setTag(amount);

                                    //re-select the checked method to refresh the fees
                                    LinearLayout paymentMethodContainer = findViewById(R.id.LinearLayout_payment_option_container);
                                    for (int ii = 0; ii < paymentMethodContainer.getChildCount(); ii++) {
                                        if (((CheckBox) paymentMethodContainer.getChildAt(ii)
                                                .findViewById(R.id.CheckBox_method)).isChecked()) {
                                            // Clicking the checked row again recalculates the fees
                                            // (for a card) or the zero-fee totals for the new
                                            // amount.
                                            paymentMethodContainer.getChildAt(ii).performClick();
                                            break;
                                        }
                                    }
                                }
                                PaymentReviewActivity.this.dialog.dismiss();
                            }
                        });
                        editAmountDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                UiUtils.hideKeyboard(PaymentReviewActivity.this, layout);
                                PaymentReviewActivity.this.dialog.dismiss();
                            }
                        });
                        if (PaymentReviewActivity.this.dialog != null) {
                            PaymentReviewActivity.this.dialog.dismiss();
                        }
                        PaymentReviewActivity.this.dialog = editAmountDialog.create();
                        PaymentReviewActivity.this.dialog.setCanceledOnTouchOutside(true);
                        PaymentReviewActivity.this.dialog.show();
                    } else {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.payable_amt_edit_msg_while_pay)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }
            });
        }
        // Set when a method other than PayPal or credit card is seen in cache mode; it controls
        // the bottom message.
        boolean manualMethods = false;
        if (!renderMethodsFromItemCache) {
            findViewById(R.id.ImageView_payment_hint).setVisibility(View.GONE);
            getPayHelper().getPaymentMethods();
        } else {
            findViewById(R.id.ImageView_payment_hint).setVisibility(View.VISIBLE);
            LinearLayout paymentMethodContainer = findViewById(R.id.LinearLayout_payment_option_container);
            paymentMethodContainer.removeAllViews();

            //select credit card payment by default and calculate the fees
            for (final PaymentMethod method : paymentMethods) {
                if (method.isPayPal()) {
                    paymentMethodContainer.setVisibility(View.GONE);
                    findViewById(R.id.TextView_pay_via_label).setVisibility(View.GONE);
                    findViewById(R.id.Button_proceed).setVisibility(View.GONE);
                    findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);

                    findViewById(R.id.View_line2).setVisibility(View.GONE);
                    findViewById(R.id.TextView_pay_via_label2).setVisibility(View.GONE);
                    findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
                    findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);

                    findViewById(R.id.View_line3).setVisibility(View.VISIBLE);
                    findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
                    findViewById(R.id.Button_make_payment).setVisibility(View.VISIBLE);
                    getPayHelper().calculateFees(method.code, false);
                    break;
                } else if (method.isCreditCard()) {
                    getPayHelper().calculateFees(method.code, false);
                    findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
                    findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
                } else {
                    manualMethods = true;
                    continue;
                }

                View checkBoxRow = getLayoutInflater()
                        .inflate(R.layout.row_for_payment_method, null, false);

                checkBoxRow.setTag(method);

                ((CheckBox) checkBoxRow.findViewById(R.id.CheckBox_method))
                        .setText(method.name);

                ((CheckBox) checkBoxRow.findViewById(R.id.CheckBox_method))
                        .setChecked(method.isCreditCard());

                checkBoxRow.findViewById(R.id.CheckBox_method)
                        .setClickable(false);

                checkBoxRow.findViewById(R.id.CheckBox_method)
                        .setFocusable(false);

                checkBoxRow.findViewById(R.id.TextView_processing_fee).setVisibility(View.GONE);

                // Row handler for cache mode; it differs from the server-mode one in the extra
                // second label and in keeping the terms visible for PayPal.
                checkBoxRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PaymentMethod paymentMethod = (PaymentMethod) v.getTag();

                        LinearLayout paymentContainer = findViewById(R.id.LinearLayout_payment_option_container);

                        for (int ii = 0; ii < paymentContainer.getChildCount(); ii++) {

                            PaymentMethod data = (PaymentMethod) paymentContainer.getChildAt(ii)
                                    .getTag();

                            CheckBox checkBox = paymentContainer.getChildAt(ii)
                                    .findViewById(R.id.CheckBox_method);

                            checkBox.setChecked(paymentMethod.code == data.code);
                        }

                        payNowModel.paymentMethod = paymentMethod.code;

                        if (paymentMethod.isCreditCard()) {
                            getPayHelper().calculateFees(paymentMethod.code, false);
                            findViewById(R.id.View_line2).setVisibility(View.VISIBLE);
                            findViewById(R.id.TextView_pay_via_label2).setVisibility(View.VISIBLE);
                            findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
                            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);

                            findViewById(R.id.View_line3).setVisibility(View.VISIBLE);
                            findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
                            findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
                            findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
                        } else {
                            if (paymentMethod.isPayPal()) {
                                findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
                                findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
                                findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
                            } else {
                                //update the total and payable amount
                                ((TextView) findViewById(R.id.TextView_total_amount_due))
                                        .setText(payNowModel.currencySymbol + UiUtils.formatMoney(payNowModel.amount));

                                double amount = (double) findViewById(R.id.TextView_payable_amount).getTag();

                                ((TextView) findViewById(R.id.TextView_payable_amount))
                                        .setText(payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                findViewById(R.id.TextView_payable_amount).setTag(amount);

                                //application fee
                                ((TextView) findViewById(R.id.TextView_application_fee))
                                        .setText(payNowModel.currencySymbol + "0.00");

                                //gateway fee
                                ((TextView) findViewById(R.id.TextView_gateway_fee))
                                        .setText(payNowModel.currencySymbol + "0.00");

                                //total amount
                                ((TextView) findViewById(R.id.TextView_total_payable_amount))
                                        .setText(payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                ((Button) findViewById(R.id.Button_make_payment))
                                        .setText((isRefund ? getResources().getString(R.string.refund) :
                                                getResources().getString(R.string.pay)) + "    " +
                                                payNowModel.currencySymbol + UiUtils.formatMoney(amount));

                                findViewById(R.id.TextView_agree_to_rules).setVisibility(View.GONE);
                                findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.GONE);
                                findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.GONE);
                            }

                            findViewById(R.id.View_line2).setVisibility(View.GONE);
                            findViewById(R.id.TextView_pay_via_label2).setVisibility(View.GONE);
                            findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
                            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                            findViewById(R.id.View_line3).setVisibility(View.GONE);
                        }

                        // When Proceed is hidden: a card shows its card row if one is known and
                        // otherwise brings back Proceed; other methods show the summary with the
                        // method name. Unlike server mode, nothing is clicked automatically here.
                        if (findViewById(R.id.Button_proceed).getVisibility() != View.VISIBLE) {

                            if (paymentMethod.isCreditCard()) {

                                findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);

                                if (!TextUtils.isEmpty(cardLastFourDigits) && !TextUtils.isEmpty(cardBrand)) {

                                    findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);

                                } else {
                                    findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.GONE);
                                    findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                                    findViewById(R.id.Button_proceed).setVisibility(View.VISIBLE);
                                }

                            } else {

                                findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.TextView_pay_via_manual_method))
                                        .setText(paymentMethod.name);
                                findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
                                findViewById(R.id.Button_proceed).setVisibility(View.GONE);
                            }
                        }
                    }
                });

                paymentMethodContainer.addView(checkBoxRow);
            }
        }

        findViewById(R.id.TextView_bottom_msg).setVisibility(manualMethods ? View.VISIBLE : View.GONE);
        // Shown only when the application's selectedIndex is 2 and payments cannot be managed.
        findViewById(R.id.TextView_bottom_hint_label).setVisibility(((MainApplication) getApplication())
                .selectedIndex == 2 && !canManagePayment ? View.VISIBLE : View.GONE);

        TextView tv_agree_to_rules = (TextView) findViewById(R.id.TextView_agree_to_rules);
        tv_agree_to_rules.setText(UiUtils
                .toSpannedHtml(getString(R.string.accept_terms_and_conditions_to_proceed)));
        // Tapping the agree text opens the same terms page as the terms link.
        tv_agree_to_rules.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                readTermsAndConditionsButton.performClick();
            }
        });

        Button makePaymentButton = (Button) findViewById(R.id.Button_make_payment);

        // Initial label built from the model amount, before any fees are known; a successful
        // calculateFees replaces it with the total.
        makePaymentButton.setText((isRefund ? getResources().getString(R.string.refund) :
                getResources().getString(R.string.pay)) + "    " +
                payNowModel.currencySymbol + UiUtils.formatMoney(payNowModel.amount));

        // Ignored while any request is pending. When the agree checkbox is visible, it must be
        // checked if the method code is 1, or if the application's selectedIndex is 2. The payable
        // amount must then be above 0 before payForEntity is called.
        makePaymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (requestInProgress) return;

                if (findViewById(R.id.CheckBox_agree_to_rules).getVisibility() == View.VISIBLE) {
                    if (payNowModel.paymentMethod == 1 &&
                            !((CheckBox) findViewById(R.id.CheckBox_agree_to_rules)).isChecked()) {

                        Bundle dialogBundle = new Bundle(2);
                        dialogBundle.putString("DIALOG_TITLE",
                                getResources().getString(R.string.app_name));
                        dialogBundle.putString("DIALOG_MESSAGE",
                                getResources().getString(R.string.accept_terms_and_conditions));
                        showCustomDialog(1, dialogBundle);

                        return;
                    } else if (((MainApplication) getApplication()).selectedIndex == 2 &&
                            !((CheckBox) findViewById(R.id.CheckBox_agree_to_rules)).isChecked()) {

                        Bundle dialogBundle = new Bundle(2);
                        dialogBundle.putString("DIALOG_TITLE",
                                getResources().getString(R.string.app_name));
                        dialogBundle.putString("DIALOG_MESSAGE",
                                getResources().getString(R.string.accept_terms_and_conditions));
                        showCustomDialog(1, dialogBundle);

                        return;
                    }
                }

                double payableAmount = (double) findViewById(R.id.TextView_payable_amount)
                        .getTag();

                if (payableAmount <= 0) {

                    Bundle dialogBundle = new Bundle(2);
                    dialogBundle.putString("DIALOG_TITLE",
                            getResources().getString(R.string.app_name));
                    dialogBundle.putString("DIALOG_MESSAGE",
                            getResources().getString(isRefund ? R.string.please_enter_refund_amt :
                                    R.string.please_enter_payment_amt));
                    showCustomDialog(1, dialogBundle);

                    return;
                }

                // Sets the activity again before paying so that the helper's null checks pass.
                getPayHelper().setActivity(PaymentReviewActivity.this);
                getPayHelper().payForEntity();
            }
        });


        // Done button on the success panel; it closes the screen with RESULT_OK.
        findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.logMessage(TAG, "onCreateOptionsMenu()");

        // Clears any items so this screen shows no options menu.
        menu.clear();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismisses the last tracked dialog so it does not outlive the activity.
        if (dialog != null) {

            dialog.dismiss();
        }

        Logger.logLine(TAG, "onDestroy()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.logMessage(TAG, "onOptionsItemSelected()");

        int itemId = item.getItemId();

        // Up closes the screen; the event is still passed on to the superclass.
        if (itemId == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        Logger.logLine(TAG, "onPause()");

        // With a null activity, pending callbacks take their background branch instead of updating
        // the UI.
        getPayHelper().setActivity(null);
    }

    @Override
    public void onResume() {

        super.onResume();

        Logger.logLine(TAG, "onResume()");

        // Restored before the pending results are applied, because executePayPalPayment returns at
        // once if activity is null.
        getPayHelper().setActivity(this);

        // The card result replaces the entity type, the card details and the whole model (the copy
        // returned by the card screen). It then shows the card row and summary and hides Proceed,
        // so the next step is Make Payment.
        if (hasPendingResult) {

            hasPendingResult = false;
            paymentEntityType = resultIntent.getStringExtra("CommonConstants#PAYMENT_ENTITY_TYPE");
            cardLastFourDigits = resultIntent.getStringExtra("CommonConstants#CARD_NUMBER_LAST_4_DIGIT");
            cardBrand = resultIntent.getStringExtra("CommonConstants#PAYMENT_CARD_BRAND");
            payNowModel = new Gson().fromJson(resultIntent.getStringExtra("CommonConstants#PAYMENT_PAY_NOW_MODEL"),
                    PayNowModel.class);
            showCardDetails();
            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
            findViewById(R.id.Button_proceed).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);

        } else if (hasPayPalResult) {

            hasPayPalResult = false;
            PayPalExecuteRequest payPalRequest = new PayPalExecuteRequest();
            // Method code 6 and the transaction id saved in payForEntity are sent together with
            // the payer id and token returned by the web view.
            payPalRequest.paymentMethod = 6;
            payPalRequest.transactionId = paypalTransactionId;
            payPalRequest.payerId = resultIntent.getStringExtra("CommonConstants#PAYPAL_PAYER_ID");
            payPalRequest.paymentToken = resultIntent.getStringExtra("CommonConstants#PAYPAL_TOKEN");
            getPayHelper().executePayPalPayment(payPalRequest);
        }
    }

    /**
     * Only delegates; the screen's own state is written by the single-argument overload below.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        saveReviewState(outState);
    }

    /**
     * Writes the same keys that onCreate reads back on restore. The method list and the selected
     * items are written only when non-null, and onCreate reads them only when the stored JSON is
     * non-empty.
     */
    private void saveReviewState(Bundle outState) {

        outState.putString("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel, PayNowModel.class));
        outState.putString("PaymentReviewActivity#PAYMENT_ENTITY", paymentEntityType);
        outState.putString("PaymentReviewActivity#CARD_BRAND", cardBrand);
        outState.putString("PaymentReviewActivity#CARD_NUMBER_LAST_4_DIGIT", cardLastFourDigits);
        outState.putBoolean("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", renderMethodsFromItemCache);
        outState.putBoolean("PaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
        outState.putBoolean("PaymentReviewActivity#IS_GET_SELF_CARD", isGetSelfCard);
        outState.putBoolean("PaymentReviewActivity#IS_REFUND", isRefund);
        outState.putBoolean("PaymentReviewActivity#IS_CREDIT_AMOUNT", isCreditAmount);
        if (paymentMethods != null) {
            outState.putString("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(paymentMethods, new TypeToken<ArrayList<PaymentMethod>>() {
            }.getType()));
        }
        outState.putInt("PaymentReviewActivity#PAYMENT_METHOD", paymentMethodId);
        if (selectedItems != null) {
            outState.putString("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems, SelectedItems.class));
        }
    }
}
