/*
 * Shows the user's linked payout accounts in a pull-to-refresh list and lets them link or unlink
 * Stripe and PayPal accounts. Every request goes through the inner PaymentAccountsController. It
 * enqueues a Retrofit call and tracks it in networkCalls until a callback removes it. On a body
 * status of 200 it either posts the loaded response to PaymentAccountsHandler, or shows a toast
 * and reloads the list. The handler turns the response into AccountListItem rows plus one trailing
 * connect-buttons row, and PaymentAccountsAdapter binds those rows to three view types. Terms
 * screens and the Stripe web flow run in CustomWebViewActivity: onActivityResult records what they
 * return and onResume acts on it. The controller's activity reference is set in onCreate and
 * onResume and cleared in onPause.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayPalTeamConnectRequest;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.PaymentAccountsResponse;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * networkCalls, alertDialog, createAlertDialogBuilder, showAlertDialog and the progress and
 * message helpers are used here without being declared, so they come from BaseActivity or its
 * superclasses.
 */
public class ProfilePaymentAccountsActivity extends BaseActivity {

    private CustomRecyclerView recyclerView;
    private NpaLinearLayoutManager layoutManager;
    private PaymentAccountsAdapter adapter;
    /**
     * Created in onCreate before the first load, so loadPaymentAccounts can always post a loaded
     * response to it.
     */
    private PaymentAccountsHandler handler;
    /**
     * Shared by every request path: the list load, both connect flows and both disconnect flows
     * all go through this one instance.
     */
    private PaymentAccountsController paymentController;
    /**
     * Set only by refreshListData and cleared by every controller callback and early exit. While
     * it is true, pull-to-refresh and the menu refresh do nothing, so only one list load started
     * from those entry points runs at a time.
     */
    private boolean isLoading = false;
    /**
     * Filled lazily by getImageLoader, so the library singleton is looked up once per activity.
     */
    private ImageLoader imageLoader;
    /**
     * Set when the terms screen opened from the PayPal button returns RESULT_OK (request code 3).
     * onResume consumes it and opens the PayPal details dialog.
     */
    private boolean termsAccepted = false;
    /**
     * Holds the "PAY_LOAD" extra returned by the Stripe connect web screen (request code 1).
     * onResume sends it to connectStripeAccount and clears it, so each payload is sent once.
     */
    private String pendingPayLoad;

    /**
     * Must run after setContentView, because every view here is looked up with findViewById in the
     * inflated layout.
     */
    private void bindViews() {
        Logger.logMessage("ProfilePaymentAccountsActivity", "bindViews()");

        recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);
        GeneralSwipeRefreshLayout swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);

        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An empty list gives the RecyclerView an adapter before the first response arrives. The
        // handler later swaps in the real rows through updateItems.
        adapter = new PaymentAccountsAdapter(new ArrayList<AccountListItem>());
        recyclerView.setAdapter(adapter);

        // The swipe layout asks this callback whether the list can still scroll up. A true answer
        // makes the gesture scroll the list instead of starting a refresh.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // Example: with 3 rows and the first fully visible position at 0, the first clause
                // is false. The second clause needs count 0, so it is false too. The result then
                // depends only on the first child's top, and a top of 0 allows the refresh. If no
                // row is fully visible the position is -1, which is not 0, so the first clause
                // returns true.
                int count = adapter != null ? adapter.getItemCount() : 0;
                return count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0 ||
                        count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0 ||
                        layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("ProfilePaymentAccountsActivity", "onRefresh()");
                // The swipe spinner is cleared at once. Loading is shown by showProgressIndicator
                // inside loadPaymentAccounts instead, so only one indicator is on screen.
                swipeRefreshLayout.setRefreshing(false);
                // Goes through the isLoading guard, so a swipe during a running load only hides
                // the spinner.
                refreshListData();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        TextView topMessageText = (TextView) findViewById(R.id.TextView_top_message);
        // The message resource holds HTML markup, which UiUtils.toSpannedHtml turns into styled
        // text before display.
        topMessageText.setText(UiUtils.toSpannedHtml(getString(R.string.team_account_link_message)));
    }

    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Builds a fresh options object on each call. The person icon stands in while loading, for an
     * empty URL and on failure. Images are cached in memory and on disk and drawn as circles by
     * the library's CircleBitmapDisplayer.
     */
    private DisplayImageOptions buildDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_person);
        builder.showImageForEmptyUri(R.drawable.ic_action_person);
        builder.showImageOnFail(R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer(new CircleBitmapDisplayer(0xFFCCCCCC, 1f));

        return builder.build();
    }

    /**
     * Says which connect buttons the trailing row shows: true makes that button visible. It is
     * built by the handler from the gateways already linked.
     */
    class ConnectOptions {
        boolean showStripe;
        boolean showPayPal;

        ConnectOptions(boolean showStripe, boolean showPayPal) {
            this.showStripe = showStripe;
            this.showPayPal = showPayPal;
        }
    }

    /**
     * One list row. Which field is set picks the view type in getItemViewType: an account gives an
     * account row, connectOptions gives the connect-buttons row, and neither gives a title row
     * that shows title.
     */
    class AccountListItem {
        public String title;
        public PayeeAccount account;
        private ConnectOptions connectOptions;

        AccountListItem(PayeeAccount account) {
            this.account = account;
        }

        AccountListItem(ConnectOptions connectOptions) {
            this.connectOptions = connectOptions;
        }
    }

    /**
     * Lazy accessor, kept so callers never meet a null controller. onCreate already assigns one,
     * so it normally returns that instance.
     */
    private PaymentAccountsController getPaymentController() {
        if (paymentController == null) {
            paymentController = new PaymentAccountsController();
        }

        return paymentController;
    }

    /**
     * Turns on the up arrow. Pressing it arrives in onOptionsItemSelected as android.R.id.home,
     * which finishes the activity.
     */
    private void setupActionBar() {
        Logger.logMessage("ProfilePaymentAccountsActivity", "initActionbarItems()");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shared entry point for the first load, pull-to-refresh and the menu refresh. Reloads that
     * follow a successful connect or disconnect call loadPaymentAccounts directly, so they do not
     * pass through this guard.
     */
    private void refreshListData() {
        Logger.logMessage("ProfilePaymentAccountsActivity", "refreshListData()");

        if (isLoading) {
            return;
        }

        // Cleared again by the controller when the call ends or is abandoned. If it stayed true,
        // every later refresh would be skipped.
        isLoading = true;
        getPaymentController().loadPaymentAccounts();
    }

    /**
     * Collects first name, last name and the PayPal email twice. The dialog is closed only by
     * explicit dismiss calls, so it stays open while input fails validation.
     */
    private void showPayPalIdDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_enter_paypal_id, null);

        View titleContainer = view.findViewById(R.id.RelativeLayout_title_container_ref);
        UiUtils.setDialogTitle(R.string.enter_paypal_info, titleContainer);

        final EditText firstNameEdit = (EditText) view.findViewById(R.id.EditText_first_name);
        final EditText lastNameEdit = (EditText) view.findViewById(R.id.EditText_last_name);
        final EditText emailEdit = (EditText) view.findViewById(R.id.EditText_email);
        final EditText confirmEmailEdit = (EditText) view.findViewById(R.id.EditText_email_confirm);

        // Any touch on the dialog body hides the soft keyboard. Returning false lets the touch
        // continue to normal handling, so fields can still take focus.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardOnly(ProfilePaymentAccountsActivity.this, firstNameEdit);
                return false;
            }
        });

        // The dialog is created before the button listeners are attached, so those listeners can
        // capture the final reference and dismiss it.
        AlertDialog.Builder builder = createAlertDialogBuilder().setView(view);
        final AlertDialog dialog = builder.create();

        UiUtils.setPositiveButton(R.string.connect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = firstNameEdit.getText().toString().trim();
                String lastName = lastNameEdit.getText().toString().trim();
                String value = emailEdit.getText().toString().trim();
                String confirmValue = confirmEmailEdit.getText().toString().trim();

                // Checks run in a fixed order and stop at the first failure, showing a toast and
                // focusing the field at fault: first name, last name, email present, email format,
                // confirmation present, confirmation format, then equality.
                if (EmailUtils.isEmpty(name)) {
                    ToastUtils.showToast(R.string.enter_first_name, ProfilePaymentAccountsActivity.this, true);
                    firstNameEdit.requestFocus();
                    return;
                }

                if (EmailUtils.isEmpty(lastName)) {
                    ToastUtils.showToast(R.string.enter_last_name, ProfilePaymentAccountsActivity.this, true);
                    lastNameEdit.requestFocus();
                    return;
                }

                if (EmailUtils.isEmpty(value)) {
                    ToastUtils.showToast(R.string.please_enter_paypal_id, ProfilePaymentAccountsActivity.this, true);
                    emailEdit.requestFocus();
                    return;
                }

                if (!EmailUtils.isValidEmail(value, true)) {
                    ToastUtils.showToast(R.string.please_enter_valid_paypal_id, ProfilePaymentAccountsActivity.this, true);
                    emailEdit.requestFocus();
                    return;
                }

                if (EmailUtils.isEmpty(confirmValue)) {
                    ToastUtils.showToast(R.string.please_enter_confirm_paypal_id, ProfilePaymentAccountsActivity.this, true);
                    confirmEmailEdit.requestFocus();
                    return;
                }

                if (!EmailUtils.isValidEmail(confirmValue, true)) {
                    ToastUtils.showToast(R.string.confirmation_paypal_id_not_valid, ProfilePaymentAccountsActivity.this, true);
                    confirmEmailEdit.requestFocus();
                    return;
                }

                if (!value.equals(confirmValue)) {
                    ToastUtils.showToast(R.string.confirmation_paypal_id_mismatched, ProfilePaymentAccountsActivity.this, true);
                    confirmEmailEdit.requestFocus();
                    return;
                }

                // The dialog closes before the request is sent. Success or failure is reported
                // later through the controller's toast, message or alert.
                dialog.dismiss();

                // Logged only after all validation has passed, so abandoned or invalid entries
                // record no event.
                AnalyticsEvents.logItemClick(ProfilePaymentAccountsActivity.this, "payment", "payment_account_create", "Self :" + getString(R.string.connect_with_paypal));

                // The request carries the validated, trimmed email as the PayPal id, plus both
                // name parts.
                PayPalTeamConnectRequest request = new PayPalTeamConnectRequest();
                request.paypalId = value;
                request.paypalFirstName = name;
                request.paypalLastName = lastName;

                getPaymentController().connectPayPalAccount(request);
            }
        }, view);

        // Cancel only closes the dialog; nothing is sent and no event is logged.
        UiUtils.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, view);

        dialog.show();
    }

    /**
     * Handles three request codes used in this file: 1 comes from the Stripe connect web screen, 2
     * from the terms screen opened by the Stripe button, and 3 from the terms screen opened by the
     * PayPal button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payload is only stored here. Android delivers this callback before onResume, and
        // onResume then sends it once the controller is attached again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            pendingPayLoad = data.getStringExtra("PAY_LOAD");
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            PreferenceStore.setTeamAccountAgreed(true);
            // Logs the same event that the Stripe button logs when the terms were already
            // accepted, so both paths count alike.
            AnalyticsEvents.logItemClick(this, "payment", "payment_account_create", "Self :" + getString(R.string.connect_with_stripe));
            Intent intent = new Intent(ProfilePaymentAccountsActivity.this, CustomWebViewActivity.class);
            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeConnectUrl());
            intent.putExtra("CustomWebviewFragment#title", getString(R.string.connect_with_stripe));
            intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
            startActivityForResult(intent, 1);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // The PayPal dialog is not shown here. onResume opens it after this callback, once the
            // activity is in the foreground again.
            termsAccepted = true;
            PreferenceStore.setTeamAccountAgreed(true);
        }
        // The superclass still gets every result, including the three codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters. The layout must exist before bindViews, the handler before any response
     * arrives, and the controller's activity must be set before refreshListData. Without it,
     * loadPaymentAccounts would see a null activity and return without loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("ProfilePaymentAccountsActivity", "onCreate()");

        setContentView(R.layout.activity_profile_payment_accounts);

        handler = new PaymentAccountsHandler(this);

        // Assigned eagerly, so getPaymentController never has to create one later in this
        // lifecycle.
        paymentController = new PaymentAccountsController();

        bindViews();

        setupActionBar();

        getPaymentController().setActivity(this);

        refreshListData();
    }

    /**
     * Clearing first keeps the refresh item from appearing twice if the menu is built again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("ProfilePaymentAccountsActivity", "onCreateOptionsMenu()");
        menu.clear();
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("ProfilePaymentAccountsActivity", "onOptionsItemSelected()");

        // Home ends the screen. Refresh goes through the same isLoading guard as the swipe
        // gesture.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_refresh:
                refreshListData();
                break;
        }

        // The superclass still sees every selection, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage("ProfilePaymentAccountsActivity", "onPause()");

        // Closes any alert raised through showAlertDialog, so it is not left attached to a paused
        // screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Detaches the controller. A response that arrives while paused only hides the progress
        // indicator, clears isLoading and drops its call from networkCalls; its data is discarded.
        // New requests return early until onResume attaches again.
        getPaymentController().setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("ProfilePaymentAccountsActivity", "onResume()");

        // Reattaches before anything below starts a request, since every controller method returns
        // early on a null activity.
        getPaymentController().setActivity(this);

        // Only one deferred action runs per resume. If terms were just accepted and a Stripe
        // payload is also waiting, the dialog opens now and the payload is sent on a later resume.
        if (termsAccepted) {
            termsAccepted = false;
            showPayPalIdDialog();
        } else {
            // Payload returned by the Stripe connect web flow
            if (!TextUtils.isEmpty(pendingPayLoad)) {
                // Clearing afterwards stops the same payload from being sent again on the next
                // resume.
                getPaymentController().connectStripeAccount(pendingPayLoad);
                pendingPayLoad = null;
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so handleMessage runs there and can touch the
     * adapter and views. The activity is held through a WeakReference, and messages are skipped
     * once it is gone or finishing.
     */
    private class PaymentAccountsHandler extends Handler {

        private WeakReference<Activity> activityRef;

        PaymentAccountsHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handler's own handleMessage does nothing further; everything below is this screen's
            // handling.
            super.handleMessage(msg);

            Logger.logLine("ProfilePaymentAccountsActivity", "CustomHandler: handleMessage()");

            // A null message carries nothing to handle.
            if (msg == null) {
                return;
            }

            // Skips the update when the activity has been collected or is finishing, so views are
            // not rebuilt for a closing screen.
            if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                Logger.logLine("ProfilePaymentAccountsActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            // Code 0 is the only one handled. It is sent by loadPaymentAccounts on a status-200
            // body, with the PaymentAccountsResponse in obj.
            switch (msg.what) {
                case 0:
                    Logger.logLine("ProfilePaymentAccountsActivity", "CustomHandler: handleMessage(): UPDATE_LIST");
                    PaymentAccountsResponse response = (PaymentAccountsResponse) msg.obj;

                    // Builds one row per linked account, then one connect row offering only the
                    // gateways not yet linked.
                    ArrayList<AccountListItem> listItems = new ArrayList<>();

                    if (response.users != null && !response.users.isEmpty()) {
                        boolean hasStripe = false;
                        boolean hasPayPal = false;

                        for (PayeeAccount account : response.users) {
                            listItems.add(new AccountListItem(account));

                            // Once a flag turns true it stays true, so a single matching account
                            // is enough to hide that button. For example, two Stripe accounts give
                            // hasStripe true and hasPayPal false, which yields
                            // ConnectOptions(false, true): only the PayPal button shows.
                            if (!hasStripe) {
                                hasStripe = account.isPaymentGatewayIsStripe();
                            }

                            if (!hasPayPal) {
                                hasPayPal = account.isPaymentGatewayIsPayPal();
                            }
                        }

                        listItems.add(new AccountListItem(new ConnectOptions(!hasStripe, !hasPayPal)));
                    } else {
                        // A null or empty users list yields just the connect row, with both
                        // buttons visible.
                        listItems.add(new AccountListItem(new ConnectOptions(true, true)));
                    }

                    // The adapter normally exists from bindViews. The else branch covers a null
                    // adapter by creating one with these rows and attaching it.
                    if (adapter != null) {
                        adapter.updateItems(listItems);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new PaymentAccountsAdapter(listItems);
                        recyclerView.setAdapter(adapter);
                    }

                    // Ends the indicator that loadPaymentAccounts left showing on its status-200
                    // path.
                    hideProgressIndicator();
                    break;
            }
        }
    }

    /**
     * Each request method follows the same shape. It checks that an activity is attached, checks
     * the network, shows progress, and enqueues a call tracked in networkCalls. Its callbacks drop
     * the call, clear isLoading and report the outcome. As an inner class it works directly on the
     * activity's fields and helpers.
     */
    class PaymentAccountsController {

        /**
         * Attach point for the current activity. It is null between onPause and onResume, and both
         * requests and callbacks check it before touching the UI.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns true only when an activity is attached, the screen is not finishing and a
         * network is available. When offline it also hides progress, clears isLoading and shows an
         * explanatory alert. When detached or finishing it returns false without any message.
         */
        private boolean checkNetwork() {
            if (activity != null && !isFinishing()) {
                boolean isNetConnected = NetworkUtils.isNetworkAvailable(activity);

                if (!isNetConnected) {
                    Logger.logMessage("ProfilePaymentAccountsActivity", "isNetworkAvailable(): No N/w Available");
                    hideProgressIndicator();
                    isLoading = false;

                    AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
                            .setMessage(R.string.network_not_available_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    showAlertDialog(builder);

                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }

        void loadPaymentAccounts() {
            Logger.logLine("ProfilePaymentAccountsActivity", "loadPaymentAccounts()");

            // A detached activity abandons the load but still resets isLoading, so a later refresh
            // is not blocked.
            if (activity == null) {
                isLoading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            // Stays visible on the success path until the handler rebuilds the list and hides it.
            showProgressIndicator();

            // The payment service is obtained per call with the attached activity. Each callback
            // calls resetPaymentService first.
            Call<PaymentAccountsResponse> call = RequestManager.getInstance().getPaymentService(activity).loadPaymentAccounts();
            // Added before enqueue and removed in every callback, so the list holds only calls
            // still in flight.
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentAccountsResponse>() {
                @Override
                public void onResponse(Call<PaymentAccountsResponse> call, Response<PaymentAccountsResponse> apiResponse) {
                    RequestManager.getInstance().resetPaymentService();
                    // Covers a response that lands while the activity is detached but not
                    // finishing: the loading state and indicator are reset so the screen is usable
                    // after resume.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    // Whenever the activity is detached or finishing, the response is dropped
                    // here.
                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    Logger.logMessage("ProfilePaymentAccountsActivity", "loadPaymentAccounts(): Success Case");
                    // There are three outcomes. HTTP success with body status 200 posts to the
                    // handler. HTTP success with another body status shows the body's error
                    // message, if any, and hides progress. An HTTP error parses errorBody into a
                    // CommonResponse and shows its message, falling back to network_error.
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        PaymentAccountsResponse response = apiResponse.body();

                        if (response != null) {
                            // This is the status field inside the body, separate from the HTTP
                            // code. An HTTP 200 whose body says 400 takes the error branch below.
                            if (response.status == 200) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "accounts list loaded");
                                // Progress is not hidden here; the handler hides it after the list
                                // is rebuilt.
                                handler.sendMessage(handler.obtainMessage(0, response));
                            } else {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "loadPaymentAccounts(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);
                                    // A non-200 body without an error object shows no message;
                                    // only the indicator is hidden.
                                    showMessageText(response.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            // An HTTP success with an empty body ends quietly, with the indicator
                            // hidden and no message.
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if(apiResponse != null) {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "loadPaymentAccounts(): Un-success Case: " + apiResponse.message());

                            // The error body is parsed as the shared CommonResponse shape. If
                            // parsing yields nothing usable, the generic network_error text is
                            // shown instead.
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if(response != null && response.error != null) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);

                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "loadPaymentAccounts(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PaymentAccountsResponse> call, Throwable throwable) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    hideProgressIndicator();
                    Logger.logMessage("ProfilePaymentAccountsActivity", "loadPaymentAccounts(): ERROR Case");

                    // A cancelled call ends silently. Any other failure shows a generic network
                    // error alert.
                    if (!call.isCanceled()) {
                        AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        showAlertDialog(builder);
                    }
                }
            });
        }

        /**
         * Sends the payload string from the Stripe web flow unchanged. On a status-200 body it
         * shows a success toast and calls loadPaymentAccounts directly. That reload shows the
         * indicator again and leaves isLoading untouched, since the refreshListData guard is
         * bypassed.
         */
        void connectStripeAccount(String paramJson) {
            Logger.logLine("ProfilePaymentAccountsActivity", "connectStripeAccount()");

            // Same detached-activity exit as the list load, resetting isLoading and progress.
            if (activity == null) {
                isLoading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // Uses the same payment service as the list load. The call's response type is
            // TeamAccountConnectResponse.
            Call<TeamAccountConnectResponse> call = RequestManager.getInstance().getPaymentService(activity).connectStripe(paramJson);
            networkCalls.add(call);
            call.enqueue(new Callback<TeamAccountConnectResponse>() {
                @Override
                public void onResponse(Call<TeamAccountConnectResponse> call, Response<TeamAccountConnectResponse> apiResponse) {
                    RequestManager.getInstance().resetPaymentService();
                    // Same detached-but-not-finishing cleanup as in loadPaymentAccounts, then the
                    // response is dropped by the check below.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    Logger.logMessage("ProfilePaymentAccountsActivity", "connectStripeAccount(): Success Case");
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        // Assigning the body to a CommonResponse variable compiles only because
                        // TeamAccountConnectResponse is a CommonResponse subtype. Only the shared
                        // status and error fields are read.
                        CommonResponse response = apiResponse.body();

                        if (response != null) {
                            if (response.status == 200) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "Stripe account connected on server.");
                                ToastUtils.showToastText(getString(R.string.stripe_account_added_success), ProfilePaymentAccountsActivity.this, false);
                                // The indicator is not hidden on this path. The reload shows it
                                // again, and the handler hides it once the refreshed rows are in
                                // place.
                                loadPaymentAccounts();
                            } else {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "connectStripeAccount(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);
                                    // The server's error text is shown as is. A missing error
                                    // object leaves the user with only the indicator hidden.
                                    showMessageText(response.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if(apiResponse != null) {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "connectStripeAccount(): Un-success Case: " + apiResponse.message());

                            // Same error-body fallback as the list load: the parsed message if
                            // present, otherwise network_error.
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if(response != null && response.error != null) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);

                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "connectStripeAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<TeamAccountConnectResponse> call, Throwable throwable) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    hideProgressIndicator();
                    Logger.logMessage("ProfilePaymentAccountsActivity", "connectStripeAccount(): ERROR Case");

                    if (!call.isCanceled()) {
                        AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        showAlertDialog(builder);
                    }
                }
            });
        }

        /**
         * Posts the validated PayPal details from showPayPalIdDialog. Unlike the other methods it
         * builds the call from getPayPalService. Its success path also toasts and reloads the list
         * directly.
         */
        void connectPayPalAccount(PayPalTeamConnectRequest request) {
            Logger.logLine("ProfilePaymentAccountsActivity", "connectPayPalAccount()");

            // Same detached-activity exit as the other request methods.
            if (activity == null) {
                isLoading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // The request object goes to the PayPal service as built by the dialog; nothing here
            // changes it.
            Call<TeamAccountConnectResponse> call = RequestManager.getInstance().getPayPalService(activity).connectPayPal(request);
            networkCalls.add(call);
            call.enqueue(new Callback<TeamAccountConnectResponse>() {
                @Override
                public void onResponse(Call<TeamAccountConnectResponse> call, Response<TeamAccountConnectResponse> apiResponse) {
                    RequestManager.getInstance().resetPaymentService();
                    // Same detached-but-not-finishing cleanup as the other callbacks.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    Logger.logMessage("ProfilePaymentAccountsActivity", "connectPayPalAccount(): Success Case");
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        CommonResponse response = apiResponse.body();

                        if (response != null) {
                            if (response.status == 200) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "PayPal account connected on server.");
                                ToastUtils.showToastText(getString(R.string.paypal_account_added_success), ProfilePaymentAccountsActivity.this, false);
                                // A successful link reloads the list, so the handler recomputes
                                // the connect row and the PayPal button disappears.
                                loadPaymentAccounts();
                            } else {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "connectPayPalAccount(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);
                                    // Shows the server's error text when the body has one;
                                    // otherwise only the indicator is hidden.
                                    showMessageText(response.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if(apiResponse != null) {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "connectPayPalAccount(): Un-success Case: " + apiResponse.message());

                            // Same error-body fallback: parsed message if present, otherwise
                            // network_error.
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if(response != null && response.error != null) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);

                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "connectPayPalAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<TeamAccountConnectResponse> call, Throwable throwable) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    hideProgressIndicator();
                    Logger.logMessage("ProfilePaymentAccountsActivity", "connectPayPalAccount(): ERROR Case");

                    if (!call.isCanceled()) {
                        AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        showAlertDialog(builder);
                    }
                }
            });
        }

        /**
         * Removes a linked Stripe account by its payeeAccountId, sent from the delete dialog. On a
         * status-200 body it toasts and reloads, which brings the Stripe connect button back once
         * no Stripe account remains.
         */
        void disconnectStripeAccount(String paymentAccountId) {
            Logger.logLine("ProfilePaymentAccountsActivity", "disconnectStripeAccount()");

            // Same detached-activity exit as the other request methods.
            if (activity == null) {
                isLoading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // The account id goes to the payment service, the same service used for the list load
            // and the Stripe link.
            Call<CommonResponse> call = RequestManager.getInstance().getPaymentService(activity).disconnectStripeAccount(paymentAccountId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                    RequestManager.getInstance().resetPaymentService();
                    // Same detached-but-not-finishing cleanup as the other callbacks.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectStripeAccount(): Success Case");
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        CommonResponse response = apiResponse.body();

                        if (response != null) {
                            if (response.status == 200) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "Stripe account disconnected on server.");
                                ToastUtils.showToastText(getString(R.string.stripe_account_disconnected_msg), ProfilePaymentAccountsActivity.this, false);
                                // The reload replaces the whole list, so the removed row
                                // disappears only after the refreshed response arrives.
                                loadPaymentAccounts();
                            } else {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectStripeAccount(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);
                                    // Shows the server's error text when present; the row stays in
                                    // the list because nothing is reloaded.
                                    showMessageText(response.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if(apiResponse != null) {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectStripeAccount(): Un-success Case: " + apiResponse.message());

                            // Same error-body fallback: parsed message if present, otherwise
                            // network_error.
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if(response != null && response.error != null) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);

                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectStripeAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    hideProgressIndicator();
                    Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectStripeAccount(): ERROR Case");

                    if (!call.isCanceled()) {
                        AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        showAlertDialog(builder);
                    }
                }
            });
        }

        /**
         * Removes a linked PayPal account and also sends the trimmed feedback text from the delete
         * dialog, which may be empty. The success path toasts and reloads like the Stripe
         * disconnect.
         */
        void disconnectPayPalAccount(String paymentAccountId, String feedback) {
            Logger.logLine("ProfilePaymentAccountsActivity", "disconnectPayPalAccount()");

            // Same detached-activity exit as the other request methods.
            if (activity == null) {
                isLoading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // Unlike the Stripe disconnect, this call goes through the PayPal service and carries
            // the feedback as a second argument.
            Call<CommonResponse> call = RequestManager.getInstance().getPayPalService(activity).disconnectPayPalAccount(paymentAccountId, feedback);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                    RequestManager.getInstance().resetPaymentService();
                    // Same detached-but-not-finishing cleanup as the other callbacks.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectPayPalAccount(): Success Case");
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        CommonResponse response = apiResponse.body();

                        if (response != null) {
                            if (response.status == 200) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "PayPal account disconnected from profile.");
                                ToastUtils.showToastText(getString(R.string.paypal_account_disconnected_msg), ProfilePaymentAccountsActivity.this, false);
                                // The reload rebuilds the connect row, so the PayPal button
                                // returns once no PayPal account remains.
                                loadPaymentAccounts();
                            } else {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectPayPalAccount(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                    Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);
                                    // Shows the server's error text when present; the list is left
                                    // as it was.
                                    showMessageText(response.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if(apiResponse != null) {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectPayPalAccount(): Un-success Case: " + apiResponse.message());

                            // Same error-body fallback: parsed message if present, otherwise
                            // network_error.
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if(response != null && response.error != null) {
                                Logger.logMessage("ProfilePaymentAccountsActivity", "code = " + response.error.code);
                                Logger.logMessage("ProfilePaymentAccountsActivity", "msg = " + response.error.msg);

                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectPayPalAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    isLoading = false;
                    hideProgressIndicator();
                    Logger.logMessage("ProfilePaymentAccountsActivity", "disconnectPayPalAccount(): ERROR Case");

                    if (!call.isCanceled()) {
                        AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        showAlertDialog(builder);
                    }
                }
            });
        }
    }

    /**
     * Renders AccountListItem rows as account rows, the connect-buttons row or title rows. Click
     * handling for the delete, error, connect and help actions is attached during binding.
     */
    private class PaymentAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<AccountListItem> items;
        private LayoutInflater inflater;

        PaymentAccountsAdapter(ArrayList<AccountListItem> items) {
            this.items = items;
        }

        /**
         * Keeps the given list itself rather than a copy, then asks the RecyclerView to redraw
         * everything.
         */
        public void updateItems(ArrayList<AccountListItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the RecyclerView shows nothing instead of
            // failing.
            return this.items == null ? 0 : this.items.size();
        }

        // 1: account row, 3: connect buttons, 2: title
        @Override
        public int getItemViewType(int position) {
            // The account field is checked first, so an item with both an account and
            // connectOptions renders as an account row.
            if (items.get(position).account != null) {
                return 1;
            } else if (items.get(position).connectOptions != null) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is built once from the first parent's context and reused for every
            // later row.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            if (viewType == 1) {
                View holderView = inflater.inflate(R.layout.row_payment_account_member, parent, false);
                return new AccountHolder(holderView);
            } else if (viewType == 3) {
                View holderView = inflater.inflate(R.layout.layout_team_account_connect_buttons, parent, false);
                return new ConnectButtonsHolder(holderView);
            } else if (viewType == 2) {
                View holderView = inflater.inflate(R.layout.list_title_bold_gray_bg, parent, false);
                return new TitleHolder(holderView);
            } else {
                // Any type other than 1, 2 or 3 stops with a RuntimeException. Its message is a
                // resource string followed by the type number.
                throw new RuntimeException(parent.getContext().getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding dispatches on the holder's class rather than the view type. It skips null
            // items and items missing the field their holder needs.
            final AccountListItem item = items.get(position);

            if (item == null) {
                return;
            }

            if (holder instanceof TitleHolder) {
                TitleHolder titleHolder = (TitleHolder) holder;
                titleHolder.titleText.setText(item.title);
            } else if (holder instanceof AccountHolder) {
                if (item.account == null) {
                    return;
                }

                AccountHolder customHolder = (AccountHolder) holder;
                // The email is shown as the account identifier under the display name.
                customHolder.nameText.setText(item.account.displayName);
                customHolder.accountIdText.setText(item.account.email);
                // Each gateway icon follows its own flag, so an account reporting both gateways
                // shows both icons.
                customHolder.stripeIcon.setVisibility(item.account.isPaymentGatewayIsStripe() ? View.VISIBLE : View.GONE);
                customHolder.paypalIcon.setVisibility(item.account.isPaymentGatewayIsPayPal() ? View.VISIBLE : View.GONE);
                // Holders are recycled, so the initials view is hidden on every bind and shown
                // again only for accounts without an image.
                customHolder.initialsText.setVisibility(View.GONE);

                if (item.account.noImage) {
                    // Cancelling any pending load stops an image requested for an earlier account
                    // from landing on this recycled view after the initials drawable is set.
                    getImageLoader().cancelDisplayTask(customHolder.photoImage);
                    StringBuilder builder = new StringBuilder();
                    String name = item.account.displayName;

                    // Initials are the upper-cased first character of the name plus the first
                    // character of the second space-separated word. "x y z" gives "XY", "x" gives
                    // "X", and "x  y" gives just "X", because the double space makes the second
                    // split empty.
                    if (!TextUtils.isEmpty(name)) {
                        String initial = name.substring(0, 1).toUpperCase(Locale.getDefault());
                        builder.append(initial);

                        String[] splits = name.split(" ");
                        if (splits.length > 1 && !TextUtils.isEmpty(splits[1])) {
                            builder.append(splits[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                        }
                    }

                    customHolder.initialsText.setVisibility(View.VISIBLE);
                    customHolder.initialsText.setText(builder);

                    // Draws a 48dp square drawable filled with a colour picked from the first and
                    // last name. It takes the same two trailing arguments as the
                    // CircleBitmapDisplayer in buildDisplayImageOptions.
                    int dim = UiUtils.dpToPixels(48f);
                    int avatarColor = AvatarColors.getColorForNames(item.account.firstName, item.account.lastName);
                    InitialsDrawable drawable = new InitialsDrawable(dim, dim, avatarColor, 0xFFCCCCCC, 1f);
                    customHolder.photoImage.setImageDrawable(drawable);
                } else {
                    // The false argument tells the image library not to check the view's actual
                    // size. The thumbnail URL goes through buildDisplayImageOptions, so an empty
                    // URL shows the person icon.
                    ImageViewAware aware = new ImageViewAware(customHolder.photoImage, false);
                    getImageLoader().displayImage(item.account.thumbnail, aware, buildDisplayImageOptions());
                }

                // The listener is set on every bind so it captures this row's item, not the one a
                // recycled holder showed before.
                customHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View v = LayoutInflater.from(ProfilePaymentAccountsActivity.this).inflate(R.layout.dialog_team_account_disconnect, null);
                        UiUtils.setDialogTitle(R.string.app_name, v.findViewById(R.id.RelativeLayout_title_container_ref));

                        final EditText feedbackEdit = (EditText) v.findViewById(R.id.EditText_feedback);
                        TextView messageText = (TextView) v.findViewById(R.id.TextView_message);
                        // The feedback field appears only for PayPal accounts, because only
                        // disconnectPayPalAccount sends feedback.
                        feedbackEdit.setVisibility(item.account.isPaymentGatewayIsPayPal() ? View.VISIBLE : View.GONE);
                        messageText.setText(R.string.want_to_delete_account_msg);

                        AlertDialog.Builder builder = createAlertDialogBuilder().setView(v)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // The Stripe check comes first, so an account reporting
                                        // both gateways gets the Stripe disconnect. An account
                                        // reporting neither sends nothing.
                                        if (item.account.isPaymentGatewayIsStripe()) {
                                            getPaymentController().disconnectStripeAccount(item.account.payeeAccountId);
                                        } else if (item.account.isPaymentGatewayIsPayPal()) {
                                            // The feedback is trimmed before sending, so a field
                                            // of only spaces goes out as an empty string.
                                            getPaymentController().disconnectPayPalAccount(item.account.payeeAccountId, feedbackEdit.getText().toString().trim());
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        // showAlertDialog keeps the dialog where onPause can dismiss it.
                        showAlertDialog(builder);
                    }
                });

                // A non-empty account message shows the error icon, and tapping it opens that
                // message in an alert. Otherwise the icon is hidden and its listener cleared, so a
                // recycled row does not keep an earlier account's message.
                if (!TextUtils.isEmpty(item.account.msg)) {
                    customHolder.errorIcon.setVisibility(View.VISIBLE);
                    customHolder.errorIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
                                    .setMessage(item.account.msg)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            showAlertDialog(builder);
                        }
                    });
                } else {
                    customHolder.errorIcon.setVisibility(View.GONE);
                    customHolder.errorIcon.setOnClickListener(null);
                }
            } else if (holder instanceof ConnectButtonsHolder) {
                if (item.connectOptions == null) {
                    return;
                }

                ConnectButtonsHolder cHolder = (ConnectButtonsHolder) holder;
                // Each connect button follows its ConnectOptions flag.
                cHolder.paypalConnectButton.setVisibility(item.connectOptions.showPayPal ? View.VISIBLE : View.GONE);
                cHolder.stripeConnectButton.setVisibility(item.connectOptions.showStripe ? View.VISIBLE : View.GONE);
                // The divider shows whenever at least one button is hidden. (true, true) shows
                // both buttons and no divider; (false, true) and (false, false) both show it.
                cHolder.divider.setVisibility(!item.connectOptions.showPayPal || !item.connectOptions.showStripe ? View.VISIBLE : View.GONE);

                // If the terms were already agreed, the PayPal dialog opens directly. Otherwise
                // the terms screen opens with request code 3; its OK result sets termsAccepted,
                // and onResume then opens the dialog.
                cHolder.paypalConnectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PreferenceStore.isTeamAccountAgreed()) {
                            showPayPalIdDialog();
                        } else {
                            Intent intent = new Intent(ProfilePaymentAccountsActivity.this, CustomWebViewActivity.class);
                            intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                            // The PayPal path opens the same stripeTermsUrl page as the Stripe
                            // path; only the request code differs.
                            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeTermsUrl());
                            // Asks the web screen to show an agree button. Its RESULT_OK is the
                            // only thing treated as acceptance in onActivityResult.
                            intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
                            startActivityForResult(intent, 3);
                        }
                    }
                });

                // If the terms were already agreed, the Stripe connect web flow opens with request
                // code 1 and its payload returns through onActivityResult. Otherwise the terms
                // open with request code 2, whose OK result starts that same flow from
                // onActivityResult.
                cHolder.stripeConnectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PreferenceStore.isTeamAccountAgreed()) {
                            AnalyticsEvents.logItemClick(ProfilePaymentAccountsActivity.this, "payment", "payment_account_create", "Self :" + getString(R.string.connect_with_stripe));
                            Intent intent = new Intent(ProfilePaymentAccountsActivity.this, CustomWebViewActivity.class);
                            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeConnectUrl());
                            intent.putExtra("CustomWebviewFragment#title", getString(R.string.connect_with_stripe));
                            // The redirection flag is set only for the connect flow, whose result
                            // must carry back the "PAY_LOAD" extra.
                            intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
                            startActivityForResult(intent, 1);
                        } else {
                            Intent intent = new Intent(ProfilePaymentAccountsActivity.this, CustomWebViewActivity.class);
                            intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeTermsUrl());
                            intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
                            startActivityForResult(intent, 2);
                        }
                    }
                });

                // The help page opens with plain startActivity, since no result is expected from
                // it.
                cHolder.helpVideosText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProfilePaymentAccountsActivity.this, CustomWebViewActivity.class);
                        intent.putExtra("CustomWebviewFragment#title", getString(R.string.help_videos));
                        intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.paymentItemsHelpUrl());
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Caches the account row's views once per holder, so binding does no lookups.
     */
    static class AccountHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView nameText;
        TextView accountIdText;
        ImageView photoImage;
        ImageView deleteButton;
        TextView initialsText;
        ImageView errorIcon;
        ImageView stripeIcon;
        ImageView paypalIcon;

        public AccountHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            nameText = (TextView) itemView.findViewById(R.id.TextView_member_name);
            accountIdText = (TextView) itemView.findViewById(R.id.TextView_account_id);
            photoImage = (ImageView) itemView.findViewById(R.id.image_view_person_image);
            deleteButton = (ImageView) itemView.findViewById(R.id.ImageView_delete_account);
            // The delete control is made visible when the holder is created, since this screen
            // always offers unlinking.
            deleteButton.setVisibility(View.VISIBLE);
            initialsText = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            errorIcon = (ImageView) itemView.findViewById(R.id.ImageView_error_message);
            stripeIcon = (ImageView) itemView.findViewById(R.id.ImageView_account_type_stripe);
            paypalIcon = (ImageView) itemView.findViewById(R.id.ImageView_account_type_paypal);
        }
    }

    /**
     * Holds the single text view used by title rows.
     */
    static class TitleHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public TitleHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_view_title);
        }
    }

    /**
     * Caches the connect row's views; binding decides which buttons and the divider are visible.
     */
    static class ConnectButtonsHolder extends RecyclerView.ViewHolder {
        View divider;
        Button stripeConnectButton;
        Button paypalConnectButton;
        TextView helpVideosText;

        ConnectButtonsHolder(View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.View_line);
            stripeConnectButton = (Button) itemView.findViewById(R.id.Button_stripe_connect);
            paypalConnectButton = (Button) itemView.findViewById(R.id.Button_paypal_connect);
            helpVideosText = (TextView) itemView.findViewById(R.id.TextView_help_videos);
            // The help link is made visible when the holder is created, so it shows whatever
            // combination of buttons is visible.
            helpVideosText.setVisibility(View.VISIBLE);
        }
    }
}
