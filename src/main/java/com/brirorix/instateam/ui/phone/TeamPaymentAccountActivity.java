/*
 * Shows which payee account is linked to one team for receiving payments, and lets the user link a
 * new account or unlink the current one. onCreate reads the team id, and the inner
 * PaymentAccountController fetches the team details. applyTeamState then chooses between an
 * empty-message panel and the account panel, which bindPaymentAccount fills. Unlinking starts in
 * showUnlinkDialog; when the team has two-factor auth, it first collects a PIN from another
 * screen. onActivityResult records returned results as flags and onResume acts on them. The
 * controller's activity reference, set on resume and cleared on pause, gates the UI work in every
 * network step, and shared fields carry the account id, gateway and PIN from one step to the next.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayPalTeamConnectRequest;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.model.post.RequestStripeLink;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.SignatureUtil;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects a team id extra from its caller. It sets RESULT_OK after an account is linked or
 * unlinked, so the caller can tell the team's payment account changed.
 */
public class TeamPaymentAccountActivity extends BaseActivity {

    /**
     * The team whose account is shown. It comes from the launching intent or, after recreation,
     * from saved state. It is the only team id placed in link, unlink and details requests.
     */
    private String teamId;

    /**
     * Assigned fresh in onCreate, or lazily by getController. Its activity reference decides
     * whether network callbacks may update the views.
     */
    private PaymentAccountController accountController;

    /**
     * True while a team-details request is being set up or is in flight; loadTeamPaymentAccounts
     * returns at once while it is set, so repeated triggers do not stack requests. Each exit path
     * of that method and its callbacks clears it again.
     */
    private boolean loading;

    /**
     * Set when the account selection screen returns RESULT_OK. onResume consumes it to reload the
     * team, so the reload runs after the controller is reattached.
     */
    private boolean accountSelected;
    /**
     * Request code for the account selection screen. The PIN screen uses the literal 2, so the two
     * codes must stay distinct for onActivityResult to tell the results apart.
     */
    private static int REQUEST_CODE_SELECT_ACCOUNT = 1;
    /**
     * Copied from each team-details response. It decides whether unlinking asks for a PIN and
     * signs its request, and it is passed on to the selection screen when linking.
     */
    private boolean twoFactorEnabled;
    /**
     * Raised together with twoFactorPin when the PIN screen returns OK. onResume lowers it and
     * reopens the unlink dialog.
     */
    private boolean twoFactorPinReceived;
    /**
     * PIN from the two-factor screen. While it is null or empty and two-factor auth is on,
     * showUnlinkDialog asks for it instead of confirming. Every unlink response handler clears it,
     * so an attempt after a server reply asks for a new PIN.
     */
    private String twoFactorPin;
    /**
     * Account id of the linked payee, stored by bindPaymentAccount and sent by the unlink dialog
     * in either gateway's request.
     */
    private String payeeAccountId;
    /**
     * Gateway code of the linked payee. The unlink dialog sends a PayPal request for 2, a Stripe
     * request for 1, and sends nothing for any other value.
     */
    private int paymentGateway;

    /**
     * Shows exactly one outcome for a loaded team: both panels are hidden first, then at most one
     * is revealed. A null team returns early and leaves the screen as it was.
     */
    private void applyTeamState(Team team) {
        if (team == null) {
            return;
        }
        findViewById(R.id.LinearLayout_main_ui).setVisibility(View.GONE);
        findViewById(R.id.TextView_empty_message).setVisibility(View.GONE);

        // Payment support is checked before the privilege, so a team that lacks both shows the
        // unsupported message, not the not-authorized one.
        if (!team.paymentSupported) {
            findViewById(R.id.TextView_empty_message).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_empty_message))
                    .setText(R.string.selected_team_not_support_payment_feature);
        } else if (!Person.hasPrivilege(team.privilege,
                67108864)) {
            findViewById(R.id.TextView_empty_message).setVisibility(
                    View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_empty_message))
                    .setText(R.string.not_authorized_to_link_team_account);
        } else {
            // Only a member holding the checked privilege on a payment-enabled team gets the
            // account panel, with its link, logs and unlink actions.
            findViewById(R.id.LinearLayout_main_ui).setVisibility(View.VISIBLE);
            bindPaymentAccount(team);
        }
    }


    /**
     * Confirms with the user, then unlinks the current account through the matching gateway. The
     * PIN screen opens with request code 2, and onActivityResult stores the PIN. onResume then
     * calls this method again, and that second pass gets past the check and builds the dialog.
     */
    private void showUnlinkDialog() {

        // The 2FA PIN is requested first; the dialog is shown again once it arrives
        if (twoFactorEnabled && TextUtils.isEmpty(twoFactorPin)) {
            Intent intent = new Intent(TeamPaymentAccountActivity.this, TwoFactorAuthActivity.class);
            intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_REQUEST_PIN", true);
            startActivityForResult(intent, 2);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Consumes the first press of the search key while the dialog is open; any other key
        // returns false and keeps its default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setMessage(R.string.are_you_sure_to_unlink_account_from_team);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        // The dialog is dismissed before any request is sent, so the progress indicator shown by
        // the controller is not hidden behind it.
        builder.setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

                // Each request names only this team and payee account type 1, with the id stored
                // at bind time. For example, with paymentGateway 2, a PayPalTeamConnectRequest
                // goes to unlinkPayPalAccount; with 1, a RequestStripeLink goes to
                // unlinkStripeAccount.
                if (paymentGateway == 2) {
                    PayPalTeamConnectRequest request = new PayPalTeamConnectRequest();
                    request.payeeAccountId = payeeAccountId;

                    ArrayList<String> teamIds = new ArrayList<String>();
                    teamIds.add(teamId);
                    request.teamIds = teamIds;
                    request.payeeAccountType = 1;
                    getController().unlinkPayPalAccount(request);
                } else if (paymentGateway == 1) {
                    RequestStripeLink requestStripeLink = new RequestStripeLink();
                    requestStripeLink.payeeAccountId = payeeAccountId;
                    ArrayList<String> teamIds = new ArrayList<String>();
                    teamIds.add(teamId);
                    requestStripeLink.teamIds = teamIds;
                    requestStripeLink.payeeAccountType = 1;
                    getController().unlinkStripeAccount(requestStripeLink);
                }
            }
        });
        // Any dialog still showing is dismissed before the field is reassigned, so no older dialog
        // stays on screen without a reference.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Leaves the screen blank until data arrives. applyTeamState repeats the same hiding before
     * revealing a panel, so a later reload starts from the same state.
     */
    private void bindViews() {
        Logger.logLine("TeamPaymentAccountActivity", "bindViews()");
        findViewById(R.id.LinearLayout_main_ui).setVisibility(View.GONE);
        findViewById(R.id.TextView_empty_message).setVisibility(View.GONE);
    }

    private ImageLoader imageLoader;

    /**
     * Takes the library's shared loader instance on first use and reuses it afterwards.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }


    private DisplayImageOptions imageOptions;

    /**
     * Built once and reused for every avatar load. The person icon covers loading, an empty URI
     * and failure. Bitmaps are cached in memory and on disk in ARGB_8888, and are drawn as circles
     * with a light gray stroke of width 1.
     */
    private DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY,
                    1.0f));
            imageOptions = builder.build();
        }
        return imageOptions;
    }



    /**
     * Runs the team-details load and the two unlink requests. Each method checks the activity
     * reference and the network, shows the progress indicator, and enqueues a Retrofit call
     * recorded in networkCalls. When the reference is non-null, the callbacks remove the call,
     * clear loading and hide progress before reporting. When it is null, a callback at most does
     * that bookkeeping and shows nothing.
     */
    class PaymentAccountController {
        /**
         * Set to the host in onCreate, onActivityResult and onResume, and set to null in onPause.
         * Null means callbacks must not show dialogs or render results.
         */
        private Activity activity;

        /**
         * Returns false, with no UI, when detached. With no network available, it clears progress
         * and loading, shows an alert and returns false. Callers simply stop on false.
         */
        private boolean checkNetwork() {
            Activity activity = this.activity;
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("TeamPaymentAccountActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loading = false;
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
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

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Fetches the team's details and passes the team to applyTeamState. It sends no request
         * while a load is running, when detached, while finishing, or without a network. loading
         * is set before those checks and cleared on each early exit, so a later call can still
         * proceed.
         */
        void loadTeamPaymentAccounts() {

            Logger.logMessage("TeamPaymentAccountActivity", "loadTeamPaymentAccounts()");

            if (loading) return;

            loading = true;

            if (activity == null || isFinishing()) {
                loading = false;
                return;
            }

            if (!checkNetwork()) {
                loading = false;
                return;
            }

            showProgressIndicator();
            Call<TeamDetailResponse> call = RequestManager.getInstance()
                    .getTeamDetailService(activity).getTeamDetails(teamId, null);
            // Recorded while in flight; every callback path that gets past the detach check
            // removes it again.
            networkCalls.add(call);
            call.enqueue(new Callback<TeamDetailResponse>() {

                @Override
                public void onFailure(Call<TeamDetailResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    Logger.logMessage("TeamPaymentAccountActivity",
                            "loadTeamPaymentAccounts(): ERROR Case");
                    hideProgressIndicator();
                    loading = false;
                    // A call that was cancelled is not reported as a network error, since the
                    // cancellation was deliberate.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    loading = false;
                    Logger.logMessage("TeamPaymentAccountActivity",
                            "loadTeamPaymentAccounts(): Success Case");
                    // Three outcomes follow. HTTP success with body status 200 renders the team.
                    // HTTP success with another status shows the body's error message, if it has
                    // one. HTTP failure parses the error body and shows its message, or the
                    // generic network error when none can be parsed.
                    if (response != null && response.isSuccessful()) {
                        TeamDetailResponse serviceResponse = response.body();
                        if (serviceResponse != null) {
                            if (serviceResponse.status == 200) {
                                hideProgressIndicator();
                                // Stored before rendering, so the unlink dialog and the link
                                // button both read the team's current two-factor setting.
                                twoFactorEnabled = serviceResponse.team.tfaEnabled;
                                applyTeamState(serviceResponse.team);
                            } else {
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "loadTeamPaymentAccounts(): Success Case: error case");
                                if (serviceResponse.error != null) {
                                    Logger.logMessage("TeamPaymentAccountActivity",
                                            "code = " + serviceResponse.error.code);
                                    Logger.logMessage("TeamPaymentAccountActivity",
                                            "msg = " + serviceResponse.error.msg);
                                    showMessageText(serviceResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TeamPaymentAccountActivity",
                                    "loadTeamPaymentAccounts(): Un-success Case: " + response.message());
                            CommonResponse error = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (error != null && error.error != null) {
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "code = " + error.error.code);
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "msg = " + error.error.msg);
                                showMessageText(error.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("TeamPaymentAccountActivity",
                                    "loadTeamPaymentAccounts(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Unlinks the Stripe payee account from the team through a DELETE-signed request. Unlike
         * the details load, it does not check the loading flag first, but its callbacks still
         * clear it.
         */
        void unlinkStripeAccount(RequestStripeLink request) {

            Logger.logLine("TeamPaymentAccountActivity", "unlinkStripeAccount()");

            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) return;

            showProgressIndicator();

            // With two-factor auth the request is signed using the entered PIN
            long tfaApiCallTime = 0;
            String tfaSignature = null;
            if (twoFactorEnabled) {
                // The signature is built from the endpoint path, the DELETE method, the current
                // time in milliseconds and the PIN; the same time is sent with the request.
                // Without two-factor auth, the time stays 0 and the signature stays null.
                tfaApiCallTime = System.currentTimeMillis();
                tfaSignature = SignatureUtil.buildSignature("stripe/team/link", "DELETE", tfaApiCallTime, twoFactorPin);
            }

            Call<TeamAccountConnectResponse> call = RequestManager
                    .getInstance().getPaymentService(activity)
                    .unlinkStripeTeamAccount(tfaApiCallTime, tfaSignature, request);

            networkCalls.add(call);
            call.enqueue(new Callback<TeamAccountConnectResponse>() {
                @Override
                public void onFailure(Call<TeamAccountConnectResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("TeamPaymentAccountActivity",
                            "unlinkStripeAccount(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<TeamAccountConnectResponse> call, Response<TeamAccountConnectResponse> response) {
                    // The PIN is discarded on any reply, success or error, before the detach
                    // check. Only a failure with no reply keeps it for a retry.
                    twoFactorPin = null;
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    // loading is reset before the success branch calls loadTeamPaymentAccounts(),
                    // so that reload is not stopped by its own loading guard.
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("TeamPaymentAccountActivity",
                            "unlinkStripeAccount(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        TeamAccountConnectResponse serviceResponse = response.body();
                        if (serviceResponse != null) {
                            if (serviceResponse.status == 200) {
                                Logger.logMessage("TeamPaymentAccountActivity", "Stripe account unlinked from team.");
                                // RESULT_OK tells the caller the team's account changed. The
                                // reload then redraws this screen, normally with the link button
                                // showing in place of the account.
                                setResult(Activity.RESULT_OK);
                                loadTeamPaymentAccounts();
                            } else {
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "unlinkStripeAccount(): Success Case: error case");
                                if (serviceResponse.error != null) {
                                    Logger.logMessage("TeamPaymentAccountActivity",
                                            "code = " + serviceResponse.error.code);
                                    Logger.logMessage("TeamPaymentAccountActivity",
                                            "msg = " + serviceResponse.error.msg);
                                    showMessageText(serviceResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        // Progress was already hidden above; this repeat leaves the state
                        // unchanged.
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TeamPaymentAccountActivity",
                                    "unlinkStripeAccount(): Un-success Case: " + response.message());
                            CommonResponse error = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (error != null && error.error != null) {
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "code = " + error.error.code);
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "msg = " + error.error.msg);
                                showMessageText(error.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("TeamPaymentAccountActivity",
                                    "unlinkStripeAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Follows the same flow as unlinkStripeAccount, but goes to the PayPal service, signs the
         * PayPal link path and reads a CommonResponse body.
         */
        void unlinkPayPalAccount(PayPalTeamConnectRequest request) {
            Logger.logLine("TeamPaymentAccountActivity", "unlinkPayPalAccountFromTeam()");

            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) return;

            showProgressIndicator();

            // With two-factor auth the request is signed using the entered PIN
            long tfaApiCallTime = 0;
            String tfaSignature = null;
            if (twoFactorEnabled) {
                tfaApiCallTime = System.currentTimeMillis();
                // The signature inputs are the PayPal path, DELETE, the call time and the PIN;
                // without two-factor auth, the time stays 0 and the signature null.
                tfaSignature = SignatureUtil.buildSignature("paypal/team/link", "DELETE", tfaApiCallTime, twoFactorPin);
            }

            Call<CommonResponse> call = RequestManager.getInstance().getPayPalService(activity).unlinkPayPalTeamAccount(tfaApiCallTime, tfaSignature, request);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("TeamPaymentAccountActivity",
                            "unlinkPayPalAccountFromTeam(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Just as in the Stripe handler, any reply uses up the PIN, so a retry after
                    // an error asks for it again.
                    twoFactorPin = null;

                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) return;

                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("TeamPaymentAccountActivity",
                            "unlinkPayPalAccountFromTeam(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse serviceResponse = response.body();
                        if (serviceResponse != null) {
                            if (serviceResponse.status == 200) {
                                Logger.logMessage("TeamPaymentAccountActivity", "PayPal account unlinked from team.");
                                setResult(Activity.RESULT_OK);
                                // The caller gets RESULT_OK, and the reload shows the team without
                                // the PayPal account.
                                loadTeamPaymentAccounts();
                            } else {
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "unlinkPayPalAccountFromTeam(): Success Case: error case");
                                if (serviceResponse.error != null) {
                                    Logger.logMessage("TeamPaymentAccountActivity",
                                            "code = " + serviceResponse.error.code);
                                    Logger.logMessage("TeamPaymentAccountActivity",
                                            "msg = " + serviceResponse.error.msg);
                                    showMessageText(serviceResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TeamPaymentAccountActivity",
                                    "unlinkPayPalAccountFromTeam(): Un-success Case: " + response.message());
                            CommonResponse error = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (error != null && error.error != null) {
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "code = " + error.error.code);
                                Logger.logMessage("TeamPaymentAccountActivity",
                                        "msg = " + error.error.msg);
                                showMessageText(error.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("TeamPaymentAccountActivity",
                                    "unlinkPayPalAccountFromTeam(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }


    }

    /**
     * Returns the existing controller, or creates one with no activity attached. onResume, onPause
     * and onActivityResult set or clear that reference themselves.
     */
    private PaymentAccountController getController() {
        if (accountController == null) {
            accountController = new PaymentAccountController();
        }
        return accountController;
    }

    /**
     * Fills the account panel from the team's payment info. Without payment info or a payee, only
     * the link button shows. Otherwise the link button is hidden, the account id and gateway are
     * stored for unlinking, and the name, email, gateway name, avatar, message icon, and logs and
     * unlink actions are set.
     */
    private void bindPaymentAccount(Team team) {

        // Wired on every bind, even when an account exists and the button ends up hidden. It opens
        // the selection screen for this team as payee account type 1, passing the current
        // two-factor flag; an OK result comes back through accountSelected.
        findViewById(R.id.TextView_link_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeamPaymentAccountActivity.this, PaymentAccountSelectionActivity.class);
                intent.putExtra("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                intent.putExtra("PaymentAccountSelectionActivity#INT_EXTRA_PAYEE_ACCOUNT_TYPE", 1);
                intent.putExtra("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", twoFactorEnabled);
                startActivityForResult(intent, REQUEST_CODE_SELECT_ACCOUNT);
            }
        });

        PaymentInfo paymentInfo = team.paymentInfo;

        if (paymentInfo == null) {
            findViewById(R.id.payment_account_info).setVisibility(View.GONE);
            findViewById(R.id.TextView_link_account).setVisibility(View.VISIBLE);
            return;
        }

        final PayeeAccount payeeAccount = paymentInfo.payeeInfo;
        if (payeeAccount == null) {
            findViewById(R.id.payment_account_info).setVisibility(View.GONE);
            findViewById(R.id.TextView_link_account).setVisibility(View.VISIBLE);
        } else {
            payeeAccountId = payeeAccount.accountId;
            paymentGateway = payeeAccount.paymentGateway;
            findViewById(R.id.TextView_link_account).setVisibility(View.GONE);
            findViewById(R.id.payment_account_info).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_account_name)).setText(Person.getFullName(payeeAccount.displayName, null, false, true));
            ((TextView) findViewById(R.id.TextView_account_email)).setText(payeeAccount.email);
            ((TextView) findViewById(R.id.TextView_account_type)).setText(payeeAccount.getPaymentGatewayName());

            if (payeeAccount.noImage) {
                // No picture: show the initials of the first two name parts instead
                StringBuilder initials = new StringBuilder();
                String _account_name = payeeAccount.displayName;
                // For example, "ana maria lopez" gives "AM", "ana" gives "A", and an empty name
                // gives no initials. Only the second space-separated part counts, so "ana  maria",
                // with a double space, has an empty second part and yields just "A".
                if (!TextUtils.isEmpty(_account_name)) {
                    initials.append(_account_name.substring(0, 1).toUpperCase(Locale.getDefault()));
                    String[] _names = _account_name.split(" ");
                    if (_names.length > 1) {
                        if (!TextUtils.isEmpty(_names[1])) {
                            initials.append(_names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                        }
                    }
                }

                findViewById(R.id.TextView_account_member_name_initials).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TextView_account_member_name_initials)).setText(initials);

                // A 48dp square drawable colored from the name's first character, with a light
                // gray border of width 1, matching the style of loaded photos.
                int dimension = UiUtils.dpToPixels(48.0F);
                InitialsDrawable drawable = new InitialsDrawable(
                        dimension, dimension, AvatarColors.getFirstCharColor(payeeAccount.displayName),
                        Color.LTGRAY, 1f);
                ((ImageView) findViewById(R.id.ImageView_account_person_image)).setImageDrawable(drawable);
            } else {
                // The thumbnail loads with the shared options, so a missing thumbnail or a failed
                // load shows the person icon.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) findViewById(R.id.ImageView_account_person_image), false);

                getImageLoader().displayImage(payeeAccount.thumbnail, imageViewAware, getImageOptions());
            }

            // A non-empty account message shows a tappable icon that opens it in a dialog.
            // Otherwise the icon is hidden, which also clears it when a rebind finds the message
            // gone.
            if (!TextUtils.isEmpty(payeeAccount.msg)) {
                findViewById(R.id.ImageView_payment_account_error_message).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView_payment_account_error_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(payeeAccount.msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                });
            } else {
                findViewById(R.id.ImageView_payment_account_error_message).setVisibility(View.GONE);
            }

            findViewById(R.id.TextView_account_activity_logs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TeamPaymentAccountActivity.this, CustomWebViewActivity.class);
                    // The report URL is built from the team id alone; the web screen is told to
                    // show interstitial ads.
                    intent.putExtra("CustomWebviewFragment#web_url", AppConfig.urls.stripeAccountReportUrl(teamId));
                    intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.activity_logs));
                    intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                    startActivity(intent);
                }
            });

            findViewById(R.id.TextView_unlink_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlinkDialog();
                }
            });
        }

    }

    /**
     * Only records results in flags; onResume acts on them. The controller is reattached first,
     * because onPause cleared its reference. While finishing, the result is passed straight to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("TeamPaymentAccountActivity", "onActivityResult()");
        getController().setActivity(this);
        if (isFinishing()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only an OK from the selection screen counts. A cancel leaves the screen as it is.
        if ((requestCode == REQUEST_CODE_SELECT_ACCOUNT) && (resultCode == Activity.RESULT_OK)) {
            Logger.logMessage("TeamPaymentAccountActivity", "onActivityResult(): REQUEST_CODE_SELECT_ACCOUNT");
            accountSelected = true;
        } else if (requestCode == 2) {
            Logger.logMessage("TeamPaymentAccountActivity", "onActivityResult(): REQUEST_CODE_TWO_FACTOR_AUTH");
            if (resultCode == Activity.RESULT_OK && data != null) {
                twoFactorPinReceived = true;
                twoFactorPin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the team id from the launching intent on a first start, or from the saved bundle after
     * recreation. If neither has one, teamId stays null and the load still runs with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine("TeamPaymentAccountActivity", "onCreate()");
        setContentView(R.layout.activity_team_payment_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getStringExtra("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID");
            }
        } else {
            teamId = savedInstanceState.getString("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID");
        }

        // A fresh controller is attached before the first load. bindViews hides both panels
        // until the response decides which one to show.
        accountController = new PaymentAccountController();
        accountController.setActivity(this);
        bindViews();
        accountController.loadTeamPaymentAccounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("TeamPaymentAccountActivity", "onCreateOptionsMenu()");
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("TeamPaymentAccountActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("TeamPaymentAccountActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logLine("TeamPaymentAccountActivity", "onPause()");
        if (alertDialog != null) alertDialog.dismiss();
        getController().setActivity(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("TeamPaymentAccountActivity", "onResume()");
        getController().setActivity(this);
        if (accountSelected) {
            accountSelected = false;
            setResult(Activity.RESULT_OK);
            getController().loadTeamPaymentAccounts();
        } else if (twoFactorPinReceived) {
            twoFactorPinReceived = false;
            showUnlinkDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage("TeamPaymentAccountActivity", "onSaveInstanceState()");
        savedInstanceState.putString("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID", teamId);
        super.onSaveInstanceState(savedInstanceState);
    }
}
