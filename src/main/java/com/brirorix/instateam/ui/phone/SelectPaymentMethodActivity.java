/*
 * Shows the payment methods available for one or more teams as a checkbox list and returns the
 * user's choice to the caller as a JSON list. onCreate reads the team ids, mode, amount, currency
 * symbol and any earlier selection from the launching intent or from saved state, then asks the
 * presenter to load the methods. The presenter posts one Retrofit request and turns the reply into
 * list items that end with a footer Done row. The adapter seeds the checked set from the passed-in
 * JSON, or else from the electronic methods, and the Done row returns that set as the activity
 * result. The presenter holds the activity only between onResume and onPause, and a reply that
 * arrives while it is detached sets reloadOnResume so the fetch runs again.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.model.PaymentMethodResponse;
import com.brirorix.instateam.model.post.RequestPaymentItemMethod;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectPaymentMethodActivity extends BaseListActivity {

    private static final String TAG = "SelectPaymentMethodActivity";

    private PaymentMethodAdapter paymentAdapter;
    private static final String STRING_EXTRA_TEAM_ID = "SelectPaymentMethodActivity#TEAM_ID";
    private static final String STRING_EXTRA_SELECTED_METHODS = "SelectPaymentMethodActivity#SELECTED_PAYMENT_METHODS";
    private static final String STRING_EXTRA_MODE = "SelectPaymentMethodActivity#MODE",
            DOUBLE_EXTRA_AMOUNT = "SelectPaymentMethodActivity#AMOUNT",
            STRING_EXTRA_CURRENCY_SYMBOL = "SelectPaymentMethodActivity#STRING_EXTRA_CURRENCY_SYMBOL",
            BOOLEAN_EXTRA_NO_STRIPE_WITH_PAYMENT_ITEM = "SelectPaymentMethodActivity#NO_STRIPE_WITH_PAYMENT_ITEM";
    private static final String DIALOG_TITLE = "SelectPaymentMethodActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "SelectPaymentMethodActivity#DIALOG_MESSAGE";
    /**
     * teamId may hold several ids joined by commas; selectedMethodsJson is a JSON array of
     * PaymentMethod used to pre-check rows.
     */
    private String teamId, selectedMethodsJson, currencySymbol;
    private ArrayList<String> teamIds;
    /**
     * A mode of 0 means no mode was given and is sent to the server as null.
     */
    private int mode;
    private double amount;
    /**
     * isLoading stops a second fetch while one is in flight; reloadOnResume is set by a reply that
     * lands while the presenter is detached, and onResume consumes it.
     */
    private boolean isLoading,noStripeWithPaymentItem, reloadOnResume;
    private PaymentMethodPresenter presenter;
    /**
     * Holds at most one dialog, which is dismissed in onPause and before another one replaces it.
     */
    private AlertDialog messageDialog;

    /**
     * Created on first use, so onCreate, reloadData and the lifecycle callbacks all share the same
     * presenter and its attached activity.
     */
    private PaymentMethodPresenter getPresenter() {
        if (presenter == null)
            presenter = new PaymentMethodPresenter();
        return presenter;
    }

    /**
     * The bundle must carry both the title and the message keys, or the call only logs and
     * returns. Only num == 1 adds an OK button; any other value gives a dialog that closes by
     * touching outside it or pressing back.
     */
    private void showCustomDialog(int num, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only the first press of the search key is consumed, so it cannot act on the
                // dialog; repeats and other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // pretend we've processed it
                } else
                    return false; // any other keys are still processed as normal
            }
        });
        alertDialogBuilder.setTitle(bundle.getString(DIALOG_TITLE));
        alertDialogBuilder.setMessage(bundle.getString(DIALOG_MESSAGE));
        if (num == 1) {
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // messageDialog is assigned before show(), so when OK is pressed it refers to
                    // this dialog.
                    messageDialog.dismiss();
                }
            });
        }
        // Closes the old dialog so a second error does not stack a second window on top of the
        // first.
        if (messageDialog != null) messageDialog.dismiss();
        messageDialog = alertDialogBuilder.create();
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
    }

    @Override
    SearchableAdapter createAdapter() {
        paymentAdapter = new PaymentMethodAdapter();
        return paymentAdapter;
    }

    @Override
    void reloadData() {
        getPresenter().fetchPaymentMethods();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
        setSearchEnabled(false);
        Logger.logLine("SelectPaymentMethodActivity", "onCreate()");
        // A fresh launch reads the intent extras. A recreated activity reads the same keys that
        // onSaveInstanceState wrote, so both paths fill the same fields.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getStringExtra(STRING_EXTRA_TEAM_ID);
                selectedMethodsJson = intent.getStringExtra(STRING_EXTRA_SELECTED_METHODS);
                currencySymbol = intent.getStringExtra(STRING_EXTRA_CURRENCY_SYMBOL);
                mode = intent.getIntExtra(STRING_EXTRA_MODE, 0);
                amount = intent.getDoubleExtra(DOUBLE_EXTRA_AMOUNT, 0);
                noStripeWithPaymentItem = intent.getBooleanExtra(BOOLEAN_EXTRA_NO_STRIPE_WITH_PAYMENT_ITEM, false);
            }
        } else {
            teamId = savedInstanceState.getString(STRING_EXTRA_TEAM_ID);
            selectedMethodsJson = savedInstanceState.getString(STRING_EXTRA_SELECTED_METHODS);
            currencySymbol = savedInstanceState.getString(STRING_EXTRA_CURRENCY_SYMBOL);
            mode = savedInstanceState.getInt(STRING_EXTRA_MODE);
            amount = savedInstanceState.getDouble(DOUBLE_EXTRA_AMOUNT, 0);
            noStripeWithPaymentItem = savedInstanceState.getBoolean(BOOLEAN_EXTRA_NO_STRIPE_WITH_PAYMENT_ITEM);
        }
        // Without a team id the activity finishes at once and no fetch is started, so teamIds
        // stays null.
        if (TextUtils.isEmpty(teamId)) {
            finish();
        }else {
            // For example "12,34" gives ["12", "34"]; the parts are not trimmed, so "12, 34" keeps
            // the space before 34.
            teamIds = new ArrayList<>(Arrays.asList(teamId.split(",")));
            getPresenter().setActivity(SelectPaymentMethodActivity.this);
            getPresenter().fetchPaymentMethods();
        }
    }

    @Override
    protected void onPause() {
        Logger.logLine("SelectPaymentMethodActivity", "onPause()");
        if (messageDialog != null) messageDialog.dismiss();
        // Detaching makes callbacks that arrive while paused see activity == null, so they take
        // the deferred-reload branch and leave the UI alone.
        getPresenter().setActivity(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("SelectPaymentMethodActivity", "onResume()");
        getPresenter().setActivity(SelectPaymentMethodActivity.this);
        // The flag is cleared before the fetch, so each deferred reply causes at most one reload
        // here.
        if (reloadOnResume) {
            reloadOnResume = false;
            getPresenter().fetchPaymentMethods();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage("SelectPaymentMethodActivity", "onSaveInstanceState()");
        savedInstanceState.putString(STRING_EXTRA_TEAM_ID, teamId);
        savedInstanceState.putString(STRING_EXTRA_SELECTED_METHODS, selectedMethodsJson);
        savedInstanceState.putString(STRING_EXTRA_CURRENCY_SYMBOL, currencySymbol);
        savedInstanceState.putInt(STRING_EXTRA_MODE, mode);
        savedInstanceState.putDouble(DOUBLE_EXTRA_AMOUNT, amount);
        savedInstanceState.putBoolean(BOOLEAN_EXTRA_NO_STRIPE_WITH_PAYMENT_ITEM, noStripeWithPaymentItem);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    int getEmptyMessageResId() {
        return R.string.no_payment_method_found;
    }

    /**
     * Runs the network fetch and maps its outcome to list items or error messages. It writes the
     * outer activity's isLoading, reloadOnResume and progress state directly.
     */
    class PaymentMethodPresenter {

        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without any message when detached or finishing. With no network it resets
         * the loading flag, progress indicator and refresh spinner that fetchPaymentMethods had
         * started, then shows an OK dialog.
         */
        private boolean checkNetworkAvailable() {
            if (activity == null || isFinishing()) return false;
            else if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                isLoading = false;
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * isLoading is set first and is cleared in each callback. The request carries the team
         * ids, the optional mode and the amount, and memberProcessingFee is always true.
         */
        void fetchPaymentMethods() {
            Logger.logLine(TAG, "getPaymentMethods()");
            if (isLoading) return;
            else isLoading = true;
            if (activity != null && checkNetworkAvailable()) {
                showProgressIndicator();
                final RequestManager.TeamPaymentMethodApi api = RequestManager.getInstance().getPaymentMethodService(activity);
                RequestPaymentItemMethod requestPaymentItemMethod = new RequestPaymentItemMethod();
                requestPaymentItemMethod.teamIds = teamIds;
                // Turns 0 into null, so a caller that passed no mode sends no mode value rather
                // than zero.
                requestPaymentItemMethod.mode = mode == 0 ? null : mode;
                requestPaymentItemMethod.amount = amount;
                requestPaymentItemMethod.memberProcessingFee = true;
                Call<PaymentMethodResponse> call = api.getPaymentMethods(requestPaymentItemMethod);
                // The call is kept in networkCalls while pending, and each callback path removes
                // it again.
                networkCalls.add(call);
                call.enqueue(new Callback<PaymentMethodResponse>() {

                    @Override
                    public void onResponse(Call<PaymentMethodResponse> call, Response<PaymentMethodResponse> response) {
                        // The service is reset on every reply, before the detached check, and the
                        // onFailure path does the same.
                        RequestManager.getInstance().resetPaymentMethodService();
                        isLoading = false;
                        // While detached (paused) and not finishing, the result is dropped after
                        // clearing the progress state. The list is not updated, and no error is
                        // shown. The fetch is repeated on resume.
                        if (activity == null && !isFinishing()) {
                            reloadOnResume = true;
                            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                            networkCalls.remove(call);
                            hideProgressIndicator();
                            return;
                        }
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                        Logger.logMessage(TAG, "getPaymentMethods(): Success Case");
                        // There are three outcomes: an HTTP success whose body status decides
                        // between the list and a server message, an HTTP error whose error body is
                        // parsed, and a null response, which shows the generic network error.
                        if (response != null && response.isSuccessful()) {
                            PaymentMethodResponse paymentMethodResponse = response.body();
                            if (paymentMethodResponse != null) {
                                if (paymentMethodResponse.status == 200) {
                                    Logger.logMessage(TAG, "getPaymentMethods(): Success Case : 200");
                                    // An empty or missing list returns without calling setItems,
                                    // so whatever rows were shown before stay on screen.
                                    if (paymentMethodResponse.methods == null || paymentMethodResponse.methods.isEmpty())
                                        return;
                                    ArrayList<PaymentMethodItem> items = new ArrayList<>();
                                    for (PaymentMethod method : paymentMethodResponse.methods) {
                                        // When noStripeWithPaymentItem is set, electronic methods
                                        // are left out entirely instead of being shown disabled.
                                        if (noStripeWithPaymentItem && method.isElectronicPaymentMethod())
                                            continue;
                                        items.add(new PaymentMethodItem(method));
                                    }
                                    // The footer is always the last item. For example, three
                                    // methods where one is electronic and the flag is set give two
                                    // method rows plus the footer, three items in all.
                                    items.add(new PaymentMethodItem(true));
                                    paymentAdapter.setItems(items);
                                } else {
                                    Logger.logMessage(TAG, "getPaymentMethods(): Success Case: error case");
                                    if (paymentMethodResponse.error != null) {
                                        Logger.logMessage(TAG, "code = " + paymentMethodResponse.error.code);
                                        Logger.logMessage(TAG, "msg = " + paymentMethodResponse.error.msg);
                                        showMessageText(paymentMethodResponse.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage(TAG, "getPaymentMethods(): Un-success Case: " + response.message());
                            // The error body is read as a CommonResponse; if it carries no error
                            // object, the generic network-error text is shown instead.
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else
                                showMessageRes(R.string.network_error);
                        } else {
                            Logger.logMessage(TAG, "getPaymentMethods(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<PaymentMethodResponse> call, Throwable t) {
                        RequestManager.getInstance().resetPaymentMethodService();
                        isLoading = false;
                        // This is the same detached handling as in onResponse: clear the progress
                        // state, mark a reload for onResume and show nothing.
                        if (activity == null && !isFinishing()) {
                            reloadOnResume = true;
                            hideProgressIndicator();
                            networkCalls.remove(call);
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        Logger.logMessage(TAG, "getPaymentMethods(): ERROR Case");
                        // A cancelled call ends here too, but it gets no dialog; only real
                        // failures show the network error.
                        if (!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error));
                            showCustomDialog(1, bundle);
                        }
                    }
                });
            } else {
                // Reached when there is no network or the presenter is detached; only the
                // pull-to-refresh spinner is stopped here.
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Renders PaymentMethodItem rows as checkboxes followed by one Done row, and keeps the checked
     * set in selectedMethods. Filtering is off.
     */
    private class PaymentMethodAdapter extends SearchableAdapter<RecyclerView.ViewHolder> {

        /**
         * Entries are matched by code, not by object identity, because the list may come from JSON
         * while the rows come from the server.
         */
        private ArrayList<PaymentMethod> selectedMethods;
        private ArrayList<PaymentMethodItem> items;

        /**
         * Scans for an entry with the same code and remembers its index. It adds the method only
         * when it is being selected and is absent, and removes it only when it is being deselected
         * and present; in every other case it does nothing. For example, selecting code 3 twice
         * adds it once.
         */
        void setMethodSelected(boolean selected, PaymentMethod method) {
            boolean found = false;
            int index = -1;
            if (selectedMethods != null) {
                for (PaymentMethod m : selectedMethods) {
                    index++;
                    if (m != null && m.code == method.code) {
                        found = true;
                        break;
                    }
                }
            }
            if (selected && !found) {
                if (selectedMethods == null) selectedMethods = new ArrayList<>();
                selectedMethods.add(method);
                notifyDataSetChanged();
            } else if (!selected && found) {
                selectedMethods.remove(index);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Type 2 marks the footer and type 1 a method row; onCreateViewHolder uses the same two
         * numbers.
         */
        @Override
        public int getItemViewType(int position) {
            PaymentMethodItem item = items == null ? null : items.get(position);
            if (item != null && item.isFooter) return 2;
            else return 1;
        }

        @Override
        boolean filter(String text) {
            // Filtering is not supported for this list
            return false;
        }

        /**
         * Each call parses selectedMethodsJson again, so a reload puts the caller's original
         * selection back and drops changes made in this session. If that JSON gives nothing, every
         * electronic method in the new items is pre-checked.
         */
        void setItems(ArrayList<PaymentMethodItem> items) {
            this.items = items;
            if (!TextUtils.isEmpty(selectedMethodsJson))
                selectedMethods = new Gson().fromJson(selectedMethodsJson, new TypeToken<ArrayList<PaymentMethod>>() {
                }.getType());
            // Both a missing JSON and "[]" reach this branch and fall back to the electronic
            // defaults.
            if(items!=null && (selectedMethods==null||selectedMethods.isEmpty())){
                selectedMethods = new ArrayList<>();
                for (PaymentMethodItem item : items) {
                    if(item!=null && item.paymentMethod!=null && item.paymentMethod.isElectronicPaymentMethod()){
                        selectedMethods.add(item.paymentMethod);
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_for_payment_method, parent, false);
                    return new PaymentMethodHolder(view);
                case 2:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_delete_button, parent, false);
                    return new DoneButtonHolder(view);
                default:
                    // Any view type other than 1 or 2 is a programming error and throws with the
                    // unknown type in the message.
                    throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) +" : "+ viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (items == null) return;
            // The Done row returns the current selectedMethods, serialized with the same list type
            // that setItems parses, under the "result" extra with RESULT_OK.
            if (viewHolder instanceof DoneButtonHolder) {
                ((DoneButtonHolder) viewHolder).doneButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("result", new Gson().toJson(selectedMethods, new TypeToken<ArrayList<PaymentMethod>>() {
                        }.getType()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else if (viewHolder instanceof PaymentMethodHolder) {
                PaymentMethodHolder holder = (PaymentMethodHolder) viewHolder;
                PaymentMethodItem item = items.get(i);
                PaymentMethod method = item == null ? null : item.paymentMethod;
                if (method != null) {
                    holder.checkBox.setText(method.name);

                    // The checked state comes from a code match against selectedMethods, not from
                    // the row's own state, so a recycled view shows the right value.
                    boolean checked = false;
                    if (selectedMethods != null) {
                        for (PaymentMethod m : selectedMethods) {
                            if (m != null && m.code == method.code) {
                                checked = true;
                                break;
                            }
                        }
                    }
                    // The old listener is removed before setChecked, or a recycled holder's
                    // listener would fire and change another method's selection.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(checked);
                    // A non-electronic method can be checked and unchecked freely.
                    if (!method.isElectronicPaymentMethod()) {
                        final PaymentMethod finalMethod = method;
                        holder.checkBox.setEnabled(true);
                        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setMethodSelected(isChecked, finalMethod);
                            }
                        });
                    } else if (noStripeWithPaymentItem || holder.checkBox.isChecked() || method.code != 1)
                        holder.checkBox.setEnabled(false);
                    else {
                        final PaymentMethod finalMethod = method;
                        holder.checkBox.setEnabled(true);
                        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setMethodSelected(isChecked, finalMethod);
                                // Disabling right after the change makes this one-way: once the
                                // method is checked it cannot be unchecked from this row.
                                holder.checkBox.setEnabled(false);
                            }
                        });
                    }
                    // The fee line is hidden when the flag is set or when the fee is null or
                    // exactly zero.
                    if (noStripeWithPaymentItem || method.convenienceFee == null || method.convenienceFee == 0.0)
                        holder.feeText.setVisibility(View.GONE);
                    else {
                        // Uses the default locale with exactly two decimals, truncated rather than
                        // rounded, and no grouping. For example, 2.519 shows as "2.51" and 1234.5
                        // as "1234.50", giving text such as "(<processing_fees> : $ 2.51)".
                        NumberFormat format = DecimalFormat.getInstance();
                        format.setMinimumFractionDigits(2);
                        format.setMaximumFractionDigits(2);
                        format.setRoundingMode(RoundingMode.DOWN);
                        format.setGroupingUsed(false);
                        holder.feeText.setVisibility(View.VISIBLE);
                        holder.feeText.setText("(" + getResources().getString(R.string.processing_fees) + " : " + currencySymbol + " " + format.format(method.convenienceFee) + ")");
                    }
                }
            }
        }

        /**
         * Holds one method row: the checkbox that shows the name and selection, and the text view
         * for the processing fee.
         */
        class PaymentMethodHolder extends RecyclerView.ViewHolder {

            private CheckBox checkBox;
            private TextView feeText;

            public PaymentMethodHolder(View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_method);
                feeText = (TextView) itemView.findViewById(R.id.TextView_processing_fee);
            }
        }

        /**
         * The footer row is inflated from layout_delete_button, and its Button_done finishes the
         * activity with the selection.
         */
        private class DoneButtonHolder extends RecyclerView.ViewHolder {

            private Button doneButton;

            DoneButtonHolder(View view) {
                super(view);
                doneButton = (Button) view.findViewById(R.id.Button_done);
            }
        }

    }

    /**
     * Wraps either a payment method or the footer marker. A footer item has a null paymentMethod,
     * which is why the adapter checks for null.
     */
    class PaymentMethodItem {

        PaymentMethod paymentMethod;
        boolean isFooter;

        PaymentMethodItem(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        PaymentMethodItem(boolean isFooter) {
            this.isFooter = isFooter;
        }

    }
}
