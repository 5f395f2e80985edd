/*
 * Takes a donation amount for one fundraiser, fetches its fee breakdown from the server, and then
 * hands off to either a card payment flow or a web-view approval flow that the code's own comments
 * call PayPal. The launch extras supply the fundraiser id, the currency symbol and the gateway
 * flag, and the inner controller makes every network call, acting only while the activity sits
 * between onResume and onPause. Control runs from the amount dialog or the refresh item to
 * calculateFee, then to the pay-now listener, which builds the donation request, then to
 * loadPaymentCards or payForDonation. The child screens those steps open report back through
 * onActivityResult, and their results are acted on in onResume. One shared in-flight flag keeps
 * the four calls from overlapping, and showPaymentSuccess ends the flow by replacing the form with
 * a reference-number view.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DonateRequestModel;
import com.brirorix.instateam.model.DonationFeeResponse;
import com.brirorix.instateam.model.DonationPaySuccessResponse;
import com.brirorix.instateam.model.PayPalExecuteRequest;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.DecimalInputFilter;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen state lives in the fields below and is shared with the inner controller, which reads
 * and writes them directly as outer-instance fields rather than receiving them as parameters.
 */
public class FundraiserDonateActivity extends BaseActivity {

    // Private Fields
    private DonationController controller;
    /**
     * Read from the launch intent or the saved bundle. It is sent as the fundraiserId query value
     * for the fee call, as the first argument of the donate call, and as an extra to the card
     * payment screen.
     */
    private String fundraiserId;
    private String currencySymbol;
    /**
     * Defaults to 0 when the extra is missing. The value 2 selects paymentMethod "6" and the
     * payForDonation route. Any other value selects paymentMethod "1" and the saved-card route.
     */
    private int paymentGateway;
    /**
     * Null until the user taps pay now after a fee has been shown. It is restored from JSON after
     * recreation, and its cardId is filled in when a card comes back from the selection screen.
     */
    private DonateRequestModel donateRequest;
    /**
     * Set in onActivityResult for request code 2 and cleared in onResume, which then opens the
     * card payment screen. It is not saved in the bundle, so a recreation between those two steps
     * drops the pending selection.
     */
    private boolean cardSelected;
    /**
     * Holds the id returned by the donate call on the gateway-2 route, so that the later execute
     * request can quote it after the web view returns.
     */
    private String transactionId;
    /**
     * This flag and the intent below carry the web view's result from onActivityResult to
     * onResume. The execute call cannot run earlier because the controller's activity is still
     * null at that point.
     */
    private boolean payPalReturned;
    private Intent payPalIntent;
    /**
     * One flag covers calculateFee, executePayPalPayment, loadPaymentCards and payForDonation
     * together. For example, while a fee request is pending, a pay-now tap that reaches
     * loadPaymentCards returns without doing anything.
     */
    private boolean requestInFlight = false;

    /**
     * Lazily creates the controller for callers that might run before onCreate assigns it.
     * onCreate always replaces the field with a fresh instance.
     */
    private DonationController getController() {
        if (this.controller == null) {
            this.controller = new DonationController();
        }
        return this.controller;
    }

    /**
     * This hides the same two views that showLoading makes visible. The PayPal execute path uses
     * this pair together with the progress indicator.
     */
    private void hideLoading() {
        findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
        findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
    }

    /**
     * Collapses the fee section and the success container. Every amount change runs this first, so
     * an outdated fee and its pay-now listener are never visible while a new fee is pending.
     */
    private void hideFeeInfo() {
        Logger.logMessage("FundraiserDonateActivity", "initUiForCalculateFee()");
        findViewById(R.id.view_separator0).setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout_fee_info_container).setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.GONE);
    }

    /**
     * Reached from the refresh menu item. It revalidates the amount already shown in the form and
     * requests the fee again, alerting instead when the text is empty or not positive.
     */
    private void submitAmount() {
        // Validate Amount
        String _amount = ((TextView) findViewById(R.id.TextView_fund_raiser_amount)).getText().toString().trim();
        if (TextUtils.isEmpty(_amount)) {
            showAlertDialog(this.createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.enter_donation_amount)
                    .setNegativeButton(R.string.ok, new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            hideFeeInfo();
        } else {
            // Any parse failure is mapped to 0, so input such as "." or "abc" falls into the
            // not-positive branch below rather than throwing.
            double amount = 0;
            if (!TextUtils.isEmpty(_amount)) {
                try {
                    amount = Double.parseDouble(_amount);
                } catch (final Exception e) {
                    amount = 0;
                }
            }

            // This branch catches zero, negative values and unparseable text. For example, "0.00"
            // parses to 0.0 and shows the valid-amount alert, while "12.50" parses to 12.5 and
            // moves on to the fee request.
            if (amount <= 0) {
                showAlertDialog(this.createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.enter_valid_donation_amount)
                        .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
                hideFeeInfo();
            } else {
                // The fee section is hidden before the call. calculateFee may return early, for
                // instance because of the in-flight flag or a missing network, and in that case
                // the section stays hidden.
                hideFeeInfo();
                getController().calculateFee(amount);
            }
        }
    }

    private void showLoading() {
        findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
        findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
    }


    // Private Interface
    private void showAmountDialog() {
        // Builds a fresh dialog on each tap of the amount field. It is stored in the inherited
        // alertDialog field so that the OK handler can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Swallows the first press of the search key so that it cannot pull focus away from the
        // dialog. Repeated presses and all other keys pass through.
        builder.setOnKeyListener(new Dialog.OnKeyListener() {

            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Consume the event
                } else {
                    return false; // Operation has to proceed normally
                }
            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_enter_donation_amount, null);

        UiUtils.setDialogTitle(R.string.enter_donation_amount, v.findViewById(R.id.RelativeLayout_title_container_ref));

        // The input is constrained by a DecimalInputFilter built with the arguments 5 and 2. The
        // field is then seeded with the amount currently shown on the form, so reopening the
        // dialog edits the previous value.
        final EditText amountField = (EditText) v.findViewById(R.id.EditText_amount);
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new DecimalInputFilter(5, 2);
        amountField.setFilters(filters);
        amountField.setText(((TextView) findViewById(R.id.TextView_fund_raiser_amount)).getText());
        ((TextView) v.findViewById(R.id.TextView_currency_symbol)).setText(this.currencySymbol);

        // The typed text is copied to the form before validation, so even rejected input stays
        // visible there. Only a positive amount closes the dialog; otherwise a toast appears and
        // the dialog stays open.
        v.findViewById(R.id.TextView_ok_action).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validate Amount
                String _amount = amountField.getText().toString().trim();
                ((TextView) findViewById(R.id.TextView_fund_raiser_amount)).setText(_amount);
                if (TextUtils.isEmpty(_amount)) {
                    ToastUtils.showToast(R.string.enter_donation_amount, FundraiserDonateActivity.this, true);
                    hideFeeInfo();
                } else {
                    // The validation here matches submitAmount: blank, unparseable or not-positive
                    // text never reaches calculateFee.
                    double amount = 0;
                    if (!TextUtils.isEmpty(_amount)) {
                        try {
                            amount = Double.parseDouble(_amount);
                        } catch (final Exception e) {
                            amount = 0;
                        }
                    }

                    if (amount <= 0) {
                        ToastUtils.showToast(R.string.enter_valid_donation_amount, FundraiserDonateActivity.this, true);
                        hideFeeInfo();
                    } else {
                        // The dialog is dismissed before the fee request, so the progress
                        // indicator and any error alert from calculateFee are not hidden behind
                        // it.
                        alertDialog.dismiss();
                        hideFeeInfo();
                        getController().calculateFee(amount);
                    }
                }
            }
        });

        builder.setView(v);
        // alertDialog is a single shared field that the network-error alerts also dismiss through.
        // Closing whatever it holds first prevents two dialogs from stacking when this one
        // replaces it.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        // Touching outside the dialog cancels it without touching the form amount or starting a
        // fee request.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Terminal screen for a completed donation. It removes the up arrow, sets RESULT_OK for the
     * caller, and hides the donate form in favor of the success container.
     */
    private void showPaymentSuccess(final String transactionId) {
        Logger.logMessage("FundraiserDonateActivity", "Payment Done");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.success);
        setResult(Activity.RESULT_OK);

        findViewById(R.id.RelativeLayout_donate_container).setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.VISIBLE);

        final TextView referenceNumber = (TextView) findViewById(R.id.TextView_reference_number);
        final TextView copyReference = (TextView) findViewById(R.id.TextView_copy_reference_number);

        // An empty or null id hides both the reference row and its copy action, so the success
        // view still shows with only the done button.
        if (!TextUtils.isEmpty(transactionId)) {
            referenceNumber.setVisibility(View.VISIBLE);
            copyReference.setVisibility(View.VISIBLE);

            referenceNumber.setText(UiUtils.toSpannedHtml(String.format(
                    getResources().getString(R.string.reference_number_x), transactionId)));

            copyReference.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Puts the plain-text transaction id on the system clipboard, with the
                    // copied_text string as the clip label, and confirms with a short toast.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(FundraiserDonateActivity.this.getString(R.string.copied_text), transactionId));
                    ToastUtils.showToast(R.string.reference_number_copied, FundraiserDonateActivity.this, false);
                }
            });
        } else {
            referenceNumber.setVisibility(View.GONE);
            copyReference.setVisibility(View.GONE);
        }

        // Done only finishes the activity. The result was already set to RESULT_OK above.
        findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Rebuilding the menu makes onCreateOptionsMenu see the now-visible success container and
        // leave out the refresh item, so the fee cannot be recalculated after payment.
        refreshOptionsMenu();
    }

    // Overriding BaseActivity Members
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 is the card selection screen opened by loadPaymentCards. Its result only
        // records the card; the payment screen is opened later, in onResume.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Logger.logMessage("FundraiserDonateActivity", "onActivityResult(): RC_SELECT_PAYMENT_METHOD");
            if (intent != null) {
                String paymentCard = intent.getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL");
                if (!TextUtils.isEmpty(paymentCard)) {
                    // The extra is a JSON-encoded PaymentCard, and only its id is used.
                    // donateRequest is expected to be non-null here because this screen is reached
                    // only after pay now has built it.
                    PaymentCard selectedCard = new Gson().fromJson(paymentCard, PaymentCard.class);
                    //Set card id to payment method
                    donateRequest.cardId = selectedCard.id;
                    cardSelected = true;
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 is the card payment screen. When it succeeds, this activity passes
            // RESULT_OK up the chain and closes at once, without showing its own success view.
            Logger.logMessage("FundraiserDonateActivity", "onActivityResult(): RC_DONATE - Done, close");
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Request code 3 is the web view opened by payForDonation on the gateway-2 route. A
            // null intent leaves payPalReturned false, so no execute call follows.
            Logger.logMessage("FundraiserDonateActivity", "onActivityResult(): REQUEST_CODE_PAYPAL_PAY_EXECUTE");
            if (intent != null) {
                // The intent is kept because onResume reads the payer id and token extras from it
                // when it builds the execute request.
                payPalIntent = intent;
                payPalReturned = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before any findViewById call below.
        super.onCreate(savedInstanceState);
        Logger.logMessage("FundraiserDonateActivity", "onCreate()");
        setContentView(R.layout.activity_fundraiser_donate);

        // Extract Fields
        if (savedInstanceState == null) {
            // On the first launch the values come from the intent extras. If there are no extras,
            // the fields stay null and 0, which sends the screen down the non-2 gateway route.
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                fundraiserId = intent.getStringExtra("FundraiserDonateActivity#EVENT_ID");
                currencySymbol = intent.getStringExtra("FundraiserDonateActivity#CURRENCY_SYMBOL");
                paymentGateway = intent.getIntExtra("FundraiserDonateActivity#PAYMENT_GATEWAY", 0);
            }
        } else {
            // After recreation the values come from the bundle written by onSaveInstanceState.
            // donateRequest is restored only if it had been built before the activity was
            // destroyed.
            fundraiserId = savedInstanceState.getString("FundraiserDonateActivity#EVENT_ID");
            currencySymbol = savedInstanceState.getString("FundraiserDonateActivity#CURRENCY_SYMBOL");
            paymentGateway = savedInstanceState.getInt("FundraiserDonateActivity#PAYMENT_GATEWAY", 0);
            String donateRequestJson = savedInstanceState.getString("FundraiserDonateActivity#DONATE_REQUEST");
            if (donateRequestJson != null) {
                donateRequest = new Gson().fromJson(donateRequestJson, DonateRequestModel.class);
            }
        }

        // Init Controllers
        this.controller = new DonationController();

        // The up arrow here is handled in onOptionsItemSelected by finishing the activity.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Listeners
        ((TextView) findViewById(R.id.TextView_currency_symbol)).setText(this.currencySymbol);
        // Tapping the amount opens the entry dialog; the amount is changed there rather than typed
        // into the form directly.
        findViewById(R.id.TextView_fund_raiser_amount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAmountDialog();
            }
        });

        ((TextView) findViewById(R.id.TextView_agree_to_rules)).setText(UiUtils.toSpannedHtml(getString(R.string.accept_terms_and_conditions_to_proceed)));
        // The terms text opens the card terms page in the in-app web view. The checkbox that pay
        // now checks is a separate view.
        findViewById(R.id.TextView_agree_to_rules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(FundraiserDonateActivity.this, CustomWebViewActivity.class);
                i.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                i.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.cardTermsUrl());
                startActivity(i);
            }
        });

        // Init UI
        hideFeeInfo();

        // Closes the keyboard on any touch in the form. Returning false lets the touch continue to
        // the view's normal handling.
        findViewById(R.id.RelativeLayout_donate_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboard(FundraiserDonateActivity.this, findViewById(R.id.RelativeLayout_donate_container));
                return false;
            }
        });
    }

    /**
     * Clears and rebuilds the menu on each call. The refresh item is offered only while the
     * success container is hidden, so it disappears after showPaymentSuccess calls
     * refreshOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        if (findViewById(R.id.RelativeLayout_payment_success_container).getVisibility() != View.VISIBLE) {
            getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the fundraiser service held by RequestManager before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        RequestManager.getInstance().resetFundraiserService();
        super.onDestroy();
    }

    /**
     * Search is consumed on its first press and a long press of menu is consumed. Back finishes
     * the activity on its first press, without setting a result.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                if (event.getRepeatCount() == 0) { // Ignore repeats
                    return true; // Consume the event
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (event.isLongPress()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // A repeated back press skips this branch, falls through to default, and goes on
                // to the superclass handling.
                if (event.getRepeatCount() == 0) {
                    finish();
                    return true; // Consume the event
                }

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The up arrow and the refresh item are handled here; in both cases the event still goes on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_refresh:
                // Refresh reruns the fee request from the amount shown on the form, subject to the
                // same validation as the dialog.
                submitAmount();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the controller's activity makes every controller entry point return early, and
     * makes callbacks that arrive later skip UI work until onResume sets the activity again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage("FundraiserDonateActivity", "onPause()");
        this.getController().setActivity(null);
    }

    /**
     * Deferred child results are acted on here, after the controller has its activity back. A
     * pending card selection takes priority over a PayPal return; the other stays pending until a
     * later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("FundraiserDonateActivity", "onResume()");
        this.getController().setActivity(this);
        // This branch requires donateRequest. If it is null, the cardSelected flag stays set and
        // the PayPal branch is skipped on this resume.
        if (this.cardSelected && donateRequest != null) {
            this.cardSelected = false;
            //Go to card payment screen
            final Intent intent = new Intent(this, DonationCardPaymentActivity.class);
            intent.putExtra("DonationCardPaymentActivity#FUNDRAISER_ID", fundraiserId);
            intent.putExtra("DonationCardPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(donateRequest, DonateRequestModel.class));
            // This extra tells the card payment screen that a saved card is already chosen. The
            // request JSON carries that card's id in cardId.
            intent.putExtra("DonationCardPaymentActivity#CARD_SELECTED_GO_AND_DONATE", true);
            // The result comes back as request code 1, which finishes this activity when it
            // succeeds.
            startActivityForResult(intent, 1);
        } else if (this.payPalReturned) {
            this.payPalReturned = false;
            // paymentMethod 6 matches the value used in the fee query and donate request for
            // gateway 2. The transaction id comes from the earlier donate response, and the payer
            // id and token come from the web view's result extras.
            PayPalExecuteRequest payPalExecuteRequest = new PayPalExecuteRequest();
            payPalExecuteRequest.paymentMethod = 6;
            payPalExecuteRequest.transactionId = this.transactionId;
            payPalExecuteRequest.payerId = this.payPalIntent.getStringExtra("CommonConstants#PAYPAL_PAYER_ID");
            payPalExecuteRequest.paymentToken = this.payPalIntent.getStringExtra("CommonConstants#PAYPAL_TOKEN");

            this.getController().executePayPalPayment(payPalExecuteRequest);
        }
    }

    /**
     * This is written on every save. onCreate reads back the same four keys when the bundle is
     * non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("FundraiserDonateActivity", "onSaveInstanceState()");
        // The three launch values and the built request survive recreation. The fee, the
        // pending card selection and the PayPal transaction id are not saved.
        outState.putString("FundraiserDonateActivity#EVENT_ID", fundraiserId);
        outState.putString("FundraiserDonateActivity#CURRENCY_SYMBOL", this.currencySymbol);
        outState.putInt("FundraiserDonateActivity#PAYMENT_GATEWAY", this.paymentGateway);
        if (donateRequest != null) {
            outState.putString("FundraiserDonateActivity#DONATE_REQUEST", new Gson().toJson(donateRequest, DonateRequestModel.class));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Network layer for the screen. Each entry point follows the same pattern: claim the in-flight
     * flag, check for an attached activity and a network, show progress, enqueue a Retrofit call
     * and track it in networkCalls. Each callback untracks the call and releases the flag before
     * handling the result.
     */
    class DonationController {

        /**
         * Set by onResume and cleared by onPause. A null value means the screen is not in the
         * foreground, and the entry points and callbacks check it before touching the UI.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false when no activity is attached or when there is no network. Only the
         * no-network case hides progress, releases the in-flight flag and shows an alert; the
         * callers release the flag again anyway.
         */
        private boolean checkNetwork() {
            if (this.activity == null) {
                return false;
            } else {
                if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                    Logger.logMessage("FundraiserDonateActivity", "isNetworkAvailable(): No N/w Available");
                    // N/w Not available
                    hideProgressIndicator();
                    requestInFlight = false;
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
                            .setMessage(R.string.network_not_available_msg)
                            .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            })
                    );
                    return false;
                } else {
                    return true;
                }
            }
        }

        /**
         * Requests the fee breakdown for the given amount and, when the server answers with status
         * 200, fills in the fee rows and wires the pay-now button that builds donateRequest.
         */
        void calculateFee(final double amount) {
            Logger.logMessage("FundraiserDonateActivity", "calculateFee()");
            // The flag is claimed before the other checks, so every early return below must
            // release it, or later calls would be blocked for the life of the activity.
            if (FundraiserDonateActivity.this.requestInFlight) return;
            FundraiserDonateActivity.this.requestInFlight = true;
            if (this.activity == null) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;
            }
            if (!this.checkNetwork()) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;

            }

            FundraiserDonateActivity.this.showProgressIndicator();

            Map<String, String> queryMap = new HashMap<>();
            // The fee query uses the same gateway mapping as the pay-now request: paymentMethod 6
            // for gateway 2, and 1 otherwise.
            if (paymentGateway == 2) {
                queryMap.put("paymentMethod", "6");
            } else {
                queryMap.put("paymentMethod", "1");
            }
            queryMap.put("fundraiserId", fundraiserId);
            // Concatenating a double with an empty string produces Java's default double text. For
            // example, 12.5 becomes "12.5" and 20 becomes "20.0".
            queryMap.put("amount", amount + "");

            Call<DonationFeeResponse> call = RequestManager.getInstance().getFundraiserService(this.activity).getDonationFee(queryMap);
            // The call is tracked so that it can be removed again in either callback. Each
            // callback below removes it on every path.
            networkCalls.add(call);
            call.enqueue(new Callback<DonationFeeResponse>() {
                @Override
                public void onFailure(Call<DonationFeeResponse> call, Throwable t) {
                    // If the callback arrives while paused (no activity) and the activity is not
                    // finishing, progress is hidden and the flag released, but nothing is shown.
                    // When the activity is finishing and detached, the next line returns without
                    // releasing anything.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "calculateFee(): ERROR Case");
                    // A call that was cancelled skips the error alert, though progress is still
                    // hidden below.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<DonationFeeResponse> call, Response<DonationFeeResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "calculateFee(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        final DonationFeeResponse donationFeeResponse = response.body();
                        if (donationFeeResponse != null) {
                            // A 2xx HTTP response is not enough on its own. The body must also
                            // report status 200 and include paymentDetails before any fee is
                            // shown.
                            if (donationFeeResponse.status == 200 && donationFeeResponse.paymentDetails != null) {
                                Logger.logMessage("FundraiserDonateActivity", "calculateFee() : success : 200");

                                hideProgressIndicator();

                                // Show Fee
                                final String symbol = donationFeeResponse.paymentDetails.currencySymbol;

                                // The fee section appears only on this path, and the bottom hint
                                // inside it is shown only for gateway 2.
                                findViewById(R.id.view_separator0).setVisibility(View.VISIBLE);
                                findViewById(R.id.RelativeLayout_fee_info_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.TextView_bottom_hint_label).setVisibility(paymentGateway == 2 ? View.VISIBLE : View.GONE);

                                ((TextView) findViewById(R.id.TextView_total_amount)).setText(symbol + UiUtils.formatMoney(donationFeeResponse.paymentDetails.baseFee));
                                ((TextView) findViewById(R.id.TextView_application_fee)).setText(symbol + UiUtils.formatMoney(donationFeeResponse.paymentDetails.applicationFee));
                                ((TextView) findViewById(R.id.TextView_gateway_fee)).setText(symbol + UiUtils.formatMoney(donationFeeResponse.paymentDetails.gatewayFee));
                                ((TextView) findViewById(R.id.TextView_amount_payable)).setText(symbol + UiUtils.formatMoney(donationFeeResponse.paymentDetails.totalFee));

                                // The amount donated is the base fee returned by the server rather
                                // than the typed amount. It is captured here for the pay-now
                                // listener.
                                final double baseFeeValue = donationFeeResponse.paymentDetails.baseFee;

                                // Each successful fee response replaces the previous listener, so
                                // pay now always uses the latest fee and currency symbol.
                                findViewById(R.id.TextView_pay_now_action).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Nothing is built or sent until the terms checkbox is
                                        // ticked. Otherwise an alert is shown and the click ends
                                        // here.
                                        if (!((CheckBox) findViewById(R.id.CheckBox_agree_to_rules)).isChecked()) {
                                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                                                    .setMessage(R.string.accept_terms_and_conditions)
                                                    .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            alertDialog.dismiss();
                                                        }
                                                    }));
                                            return;
                                        }

                                        // A new request object is built on every tap, so an
                                        // earlier card selection is not carried over. Its fields
                                        // come from the fee response, the stored user profile and
                                        // the two form inputs.
                                        DonateRequestModel p = new DonateRequestModel();
                                        p.mCurrencySymbol = symbol;
                                        p.amount = baseFeeValue;

                                        if (paymentGateway == 2) {
                                            p.paymentMethod = "6";
                                        } else {
                                            p.paymentMethod = "1";
                                        }

                                        UserProfile profile = PreferenceStore.getUserProfile();
                                        p.email = profile.email;
                                        p.firstName = profile.firstName;
                                        p.lastName = profile.lastName;
                                        // The anonymous flag and the trimmed comment are read at
                                        // tap time, so edits made after the fee loads are
                                        // included.
                                        p.anonymous = ((CheckBox) findViewById(R.id.CheckBox_make_donation_unknown)).isChecked();
                                        p.comment = ((TextInputEditText) findViewById(R.id.TextInputEditText_comments)).getText().toString().trim();

                                        // Stored on the activity because later steps read it from
                                        // there: payForDonation sends it, the card screens receive
                                        // it as JSON, and onSaveInstanceState saves it.
                                        donateRequest = p;

                                        // The next step runs through getController(), so it has to
                                        // claim the in-flight flag. This call's flag was already
                                        // released in its own callback.
                                        if (paymentGateway == 2) {
                                            // Pay using PayPal
                                            getController().payForDonation();
                                        } else {
                                            //Load Payment Cards
                                            getController().loadPaymentCards();
                                        }
                                    }
                                });

                            } else {
                                // A body with a non-200 status, or without paymentDetails, leaves
                                // the fee section hidden. The server's message is shown only when
                                // an error object is present.
                                Logger.logMessage("FundraiserDonateActivity", "calculateFee(): Success Case: error case");
                                if (donationFeeResponse.error != null) {
                                    Logger.logMessage("FundraiserDonateActivity", "code = " + donationFeeResponse.error.code);
                                    Logger.logMessage("FundraiserDonateActivity", "msg = " + donationFeeResponse.error.msg);
                                    showMessageText(donationFeeResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        // For a non-2xx response, the error body is parsed into a CommonResponse.
                        // If it carries no error object, the generic network error message is
                        // shown instead.
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("FundraiserDonateActivity", "calculateFee(): Un-success Case: " + response.message());
                            CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                            if (r != null && r.error != null) {
                                Logger.logMessage("FundraiserDonateActivity", "code = " + r.error.code);
                                Logger.logMessage("FundraiserDonateActivity", "msg = " + r.error.msg);
                                showMessageText(r.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("FundraiserDonateActivity", "calculateFee(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Completes a web-view-approved payment and, when the server reports status 200, shows the
         * success view with the transaction id from the execute response.
         */
        void executePayPalPayment(PayPalExecuteRequest payPalExecuteRequest) {
            Logger.logMessage("FundraiserDonateActivity", "executePayPalPayment()");
            if (FundraiserDonateActivity.this.requestInFlight) return;
            FundraiserDonateActivity.this.requestInFlight = true;
            if (this.activity == null) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;
            }
            if (!this.checkNetwork()) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;

            }

            // This call shows the extra loading pair as well as the progress indicator, so every
            // exit path below hides both.
            FundraiserDonateActivity.this.showProgressIndicator();
            FundraiserDonateActivity.this.showLoading();

            // The execute request goes to the PayPal service with the fixed first argument
            // "fundraiser".
            Call<PaymentSuccessResponse> call = RequestManager.getInstance().getPayPalService(this.activity).executePayment("fundraiser", payPalExecuteRequest);
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentSuccessResponse>() {
                @Override
                public void onFailure(Call<PaymentSuccessResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        hideLoading();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    // Unlike the fee callback, this one also stops when the activity is finishing,
                    // so the flag is released only in the paused, non-finishing case above.
                    if (activity == null || isFinishing()) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "executePayPalPayment(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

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
                public void onResponse(Call<PaymentSuccessResponse> call, Response<PaymentSuccessResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        hideLoading();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null || isFinishing()) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "executePayPalPayment(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        final PaymentSuccessResponse paypalResponse = response.body();
                        if (paypalResponse != null) {
                            // Only a body status of 200 counts as paid. Any other status shows the
                            // server message, when there is one, and leaves the user on the form.
                            if (paypalResponse.status == 200) {
                                Logger.logMessage("FundraiserDonateActivity", "Payment success");
                                hideProgressIndicator();
                                hideLoading();

                                showPaymentSuccess(paypalResponse.transactionId);
                            } else {
                                Logger.logMessage("FundraiserDonateActivity", "executePayPalPayment(): Success Case: error case");
                                if (paypalResponse.error != null) {
                                    Logger.logMessage("FundraiserDonateActivity", "code = " + paypalResponse.error.code);
                                    Logger.logMessage("FundraiserDonateActivity", "msg = " + paypalResponse.error.msg);
                                    showMessageText(paypalResponse.error.msg);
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
                            Logger.logMessage("FundraiserDonateActivity", "executePayPalPayment(): Un-success Case: " + response.message());
                            CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                            if (r != null && r.error != null) {
                                Logger.logMessage("FundraiserDonateActivity", "code = " + r.error.code);
                                Logger.logMessage("FundraiserDonateActivity", "msg = " + r.error.msg);
                                showMessageText(r.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("FundraiserDonateActivity", "executePayPalPayment(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Fetches the user's saved cards to decide which card screen to open. The result of that
         * screen returns through onActivityResult as request code 1 or 2.
         */
        void loadPaymentCards() {
            Logger.logMessage("FundraiserDonateActivity", "loadPaymentCards()");
            if (FundraiserDonateActivity.this.requestInFlight) return;
            FundraiserDonateActivity.this.requestInFlight = true;
            if (this.activity == null) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;
            }
            if (!this.checkNetwork()) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;
            }

            FundraiserDonateActivity.this.showProgressIndicator();

            Call<PaymentCardsResponse> call = RequestManager.getInstance().getPaymentService(this.activity).getPaymentCards(null, null, false);
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentCardsResponse>() {
                @Override
                public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {
                    // The payment service is reset at the start of both callbacks, before the
                    // activity checks, so it is reset even when the result is then ignored.
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null || isFinishing()) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "loadPaymentCards(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
                                .setMessage(R.string.network_not_available_msg)
                                .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null || isFinishing()) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "loadPaymentCards(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        final PaymentCardsResponse paymentResponse = response.body();
                        if (paymentResponse != null) {
                            if (paymentResponse.status == 200) {
                                Logger.logMessage("FundraiserDonateActivity", "User Cards downloaded");
                                hideProgressIndicator();

                                // With no saved cards, the card payment screen opens directly as
                                // request code 1, carrying the fundraiser id and the request JSON.
                                // With saved cards, the selection screen opens as request code 2.
                                if (paymentResponse.cards == null || paymentResponse.cards.isEmpty()) {
                                    //Pay with card, User has no cards, go and show card payment activity directly
                                    final Intent intent = new Intent(FundraiserDonateActivity.this, DonationCardPaymentActivity.class);
                                    intent.putExtra("DonationCardPaymentActivity#FUNDRAISER_ID", fundraiserId);
                                    intent.putExtra("DonationCardPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(donateRequest, DonateRequestModel.class));
                                    startActivityForResult(intent, 1);

                                } else {
                                    //Pay with card, User has card, take card id after selection
                                    final Intent intent = new Intent(FundraiserDonateActivity.this, PaymentMethodActivity.class);
                                    // These four flags configure the selection screen. Its chosen
                                    // card comes back in the selected-card extra that
                                    // onActivityResult parses.
                                    intent.putExtra("PaymentMethodActivity#SELECT_CARD", true);
                                    intent.putExtra("PaymentMethodActivity#SHOW_SAVE_CARD_OPTION", true);
                                    intent.putExtra("PaymentMethodActivity#ENABLE_CHANGE_CARD_OPTION", true);
                                    intent.putExtra("PaymentMethodActivity#IS_GET_SELF_CARD", true);
                                    startActivityForResult(intent, 2);
                                }

                            } else {
                                Logger.logMessage("FundraiserDonateActivity", "loadPaymentCards(): Success Case: error case");
                                if (paymentResponse.error != null) {
                                    Logger.logMessage("FundraiserDonateActivity", "code = " + paymentResponse.error.code);
                                    Logger.logMessage("FundraiserDonateActivity", "msg = " + paymentResponse.error.msg);
                                    showMessageText(paymentResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("FundraiserDonateActivity", "loadPaymentCards(): Un-success Case: " + response.message());
                            CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                            if (r != null && r.error != null) {
                                Logger.logMessage("FundraiserDonateActivity", "code = " + r.error.code);
                                Logger.logMessage("FundraiserDonateActivity", "msg = " + r.error.msg);
                                showMessageText(r.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("FundraiserDonateActivity", "loadPaymentCards(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Posts donateRequest for this fundraiser. In the shown code it is reached from pay now
         * only when the gateway is 2.
         */
        void payForDonation() {
            Logger.logMessage("FundraiserDonateActivity", "payForDonation()");
            if (FundraiserDonateActivity.this.requestInFlight) return;
            FundraiserDonateActivity.this.requestInFlight = true;
            if (this.activity == null) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;
            }
            if (!this.checkNetwork()) {
                FundraiserDonateActivity.this.requestInFlight = false;
                return;

            }

            FundraiserDonateActivity.this.showProgressIndicator();

            Call<DonationPaySuccessResponse> call = RequestManager.getInstance().getFundraiserService(this.activity).donate(fundraiserId, donateRequest);
            networkCalls.add(call);
            call.enqueue(new Callback<DonationPaySuccessResponse>() {
                // Shows the server message in an alert. For error code 5005, closing the alert
                // also sets RESULT_OK and finishes this screen; any other code only dismisses it.
                private void showError(final int code, final String msg) {
                    FundraiserDonateActivity.this.showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    //for error code 5005, close activity
                                    if (code == 5005) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }
                            }));

                }

                @Override
                public void onFailure(Call<DonationPaySuccessResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null || isFinishing()) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "payForDonation(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<DonationPaySuccessResponse> call, Response<DonationPaySuccessResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null || isFinishing()) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("FundraiserDonateActivity", "payForDonation(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        final DonationPaySuccessResponse paymentResponse = response.body();
                        if (paymentResponse != null) {
                            if (paymentResponse.status == 200) {
                                hideProgressIndicator();
                                // With gateway 2, a successful donate call starts the approval
                                // step instead of finishing the payment. The transaction id is
                                // kept here for the execute request that onResume builds.
                                if (paymentGateway == 2) {
                                    Logger.logMessage("FundraiserDonateActivity", "Get pay approval from user");
                                    transactionId = paymentResponse.transactionId;

                                    final Intent intent = new Intent(FundraiserDonateActivity.this, CustomWebViewActivity.class);
                                    intent.putExtra("CustomWebviewFragment#web_url", paymentResponse.redirectUrl);
                                    intent.putExtra("CustomWebviewFragment#title", getString(R.string.paypal_login));
                                    intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
                                    // The web view is opened with redirection enabled. Its result
                                    // returns as request code 3 and is turned into an execute call
                                    // on the next resume.
                                    startActivityForResult(intent, 3);
                                } else {
                                    //Card payment done
                                    showPaymentSuccess(paymentResponse.transactionId);
                                }
                            } else {
                                Logger.logMessage("FundraiserDonateActivity", "payForDonation(): Success Case: error case");
                                // Only body errors that carry an error object reach showError. A
                                // non-200 status without one just hides progress, with no message.
                                if (paymentResponse.error != null) {
                                    Logger.logMessage("FundraiserDonateActivity", "code = " + paymentResponse.error.code);
                                    Logger.logMessage("FundraiserDonateActivity", "msg = " + paymentResponse.error.msg);
                                    showError(paymentResponse.error.code, paymentResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("FundraiserDonateActivity", "payForDonation(): Un-success Case: " + response.message());
                            CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                            if (r != null && r.error != null) {
                                Logger.logMessage("FundraiserDonateActivity", "code = " + r.error.code);
                                Logger.logMessage("FundraiserDonateActivity", "msg = " + r.error.msg);
                                // Parsed error bodies go through the same showError path, so a
                                // 5005 code from a non-2xx response also closes the screen.
                                showError(r.error.code, r.error.msg);
                            } else {
                                // When no error object can be parsed, the purchase-failed message
                                // is shown here rather than the generic network error used by the
                                // other three calls.
                                showMessageRes(R.string.network_error_purchase_ticket_failed);
                            }
                        } else {
                            Logger.logMessage("FundraiserDonateActivity", "payForDonation(): Un-success Case");
                            showMessageRes(R.string.network_error_purchase_ticket_failed);
                        }
                    }
                }
            });
        }
    }
}
