/*
 * Lists the signed-in user's payee accounts, lets them connect a new Stripe or PayPal account, and
 * then either links a tapped account to teams or hands it back to the calling screen. onCreate
 * reads its options from the intent or saved state, bindViews sets up the list, and
 * refreshListData asks AccountConnector to load accounts; the Retrofit callback posts the response
 * to ActivityHandler, which turns it into account rows plus one trailing connect-buttons row for
 * PaymentAccountAdapter. A row tap stores selectedAccount and runs selectPayeeAccount, which may
 * first collect a two-factor PIN, then either returns extras or confirms and calls a link method
 * whose success finishes the activity with a JSON result. Results from the web and PIN screens
 * arrive in onActivityResult but are acted on in onResume, after the connector has been
 * re-attached. The loading flag, twoFactorPin, selectedAccount and the inherited networkCalls and
 * alertDialog are shared between the UI code and the callbacks.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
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

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayPalTeamConnectRequest;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.PaymentAccountsResponse;
import com.brirorix.instateam.model.StripeLinkResponse;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.model.post.RequestStripeLink;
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
import com.brirorix.instateam.util.SignatureUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Hosts the account list, the dialogs and the network connector; request codes 1 to 4 passed to
 * startActivityForResult tie each launched screen to its branch in onActivityResult.
 */
public class PaymentAccountSelectionActivity extends BaseActivity {

    private PaymentAccountAdapter adapter;
    private CustomRecyclerView recyclerView;
    /**
     * Set in refreshListData and cleared by every load callback path and by the early returns in
     * the connector, so at most one list load started through refreshListData is in flight.
     */
    private boolean loading = false;
    private NpaLinearLayoutManager layoutManager;
    /**
     * Receives the loaded accounts response as message 0 and builds the list rows from it.
     */
    private PaymentAccountSelectionActivity.ActivityHandler handler;
    /**
     * Comma-separated team ids from the caller; split into a list for link requests, and an empty
     * value makes the analytics label read as a self action.
     */
    private String teamIds;
    private ImageLoader imageLoader;
    /**
     * Its activity reference is cleared in onPause and restored in onResume, and callbacks use
     * that reference to decide whether to touch the UI.
     */
    private PaymentAccountSelectionActivity.AccountConnector connector;
    /**
     * When true, choosing an account returns its fields to the caller instead of linking it on the
     * server.
     */
    private boolean returnPayload = false;
    /**
     * Result of the Stripe connect web flow (request code 1), held until onResume sends it to the
     * server.
     */
    private String payloadResult;
    /**
     * Set once the terms were accepted from the PayPal button, so onResume can open the PayPal
     * details dialog.
     */
    private boolean pendingPaypalDialog = false;
    private boolean requiresTwoFactor = false;
    /**
     * PIN from the two-factor screen; it signs link requests and is cleared when a link response
     * arrives, so a later link needs a fresh PIN.
     */
    private String twoFactorPin;
    /**
     * Set when the two-factor screen returns a PIN, telling onResume to repeat the interrupted
     * selection.
     */
    private boolean twoFactorVerified = false;
    /**
     * Defaults to 1 when the caller gives none and is copied as-is into both link requests.
     */
    private int payeeAccountType;
    /**
     * Kept in a field rather than passed along so the selection can be replayed from onResume
     * after the PIN screen returns.
     */
    private PayeeAccount selectedAccount;

    /**
     * Wires the recycler view, its empty adapter and the pull-to-refresh behaviour; the list
     * contents arrive later through ActivityHandler.
     */
    private void bindViews() {
        Logger.logMessage("PaymentAccountSelectionActivity", "bindViews()");

        recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);

        final GeneralSwipeRefreshLayout refreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);

        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Starts with an empty list; ActivityHandler replaces the items once the server responds.
        adapter = new PaymentAccountSelectionActivity.PaymentAccountAdapter(new ArrayList<PaymentAccountSelectionActivity.PaymentListItem>());
        recyclerView.setAdapter(adapter);

        // Tells the refresh layout whether the list can still scroll up, so a pull-down only
        // starts a refresh when the list is at its very top.
        refreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                boolean result = false;

                int count = adapter != null ? adapter.getItemCount() : 0;

                // True if the list has rows and row 0 is not the first fully visible one (this
                // includes -1 when no row is fully visible), if an empty list still reports a
                // position above 0, or if the first child sits below the top edge; e.g. five rows
                // scrolled so row 2 is first fully visible gives true and the pull scrolls the
                // list instead of refreshing.
                if ((count != 0) && (layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                        ((count == 0) && (layoutManager.findFirstCompletelyVisibleItemPosition() > 0)) ||
                        ((layoutManager.getChildAt(0) != null && (layoutManager.getChildAt(0).getTop() > 0)))) {
                    result = true;

                }

                return result;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("PaymentAccountSelectionActivity", "onRefresh()");

                // The spinner is stopped at once because the load shows its own progress indicator
                // through showProgressIndicator.
                refreshLayout.setRefreshing(false);
                // Does nothing while a load is already running, so repeated pulls do not stack
                // requests.
                refreshListData();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.accent_color);
    }

    /**
     * Takes the image loader singleton on first use and keeps it for later binds.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds a new options object on each call: the person icon stands in while loading, for an
     * empty URL and on failure, images are cached in memory and on disk, and they are drawn as
     * circles with a light gray 1-pixel stroke.
     */
    private DisplayImageOptions getDisplayOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_person);
        builder.showImageForEmptyUri(R.drawable.ic_action_person);
        builder.showImageOnFail(R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1));
        return builder.build();
    }

    /**
     * Shows three kinds of rows chosen from PaymentListItem: payee accounts, the gateway connect
     * buttons and plain title rows.
     */
    private class PaymentAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PaymentAccountSelectionActivity.PaymentListItem> items;
        private LayoutInflater inflater;

        PaymentAccountAdapter(ArrayList<PaymentAccountSelectionActivity.PaymentListItem> list) {
            items = list;
        }

        /**
         * Keeps the given list itself rather than a copy and redraws every row.
         */
        public void updateItems(ArrayList<PaymentAccountSelectionActivity.PaymentListItem> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        /**
         * The account field is checked first, so an item with both an account and flags is drawn
         * as an account row; an item with neither falls through to type 2, the title row.
         */
        @Override
        public int getItemViewType(int position) {
            if (items.get(position).account != null) {
                return 1;
            } else if (items.get(position).flags != null) {
                return 3;
            }

            return 2;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final PaymentAccountSelectionActivity.PaymentListItem item = items.get(position);
            if (item != null) {
                if (holder instanceof PaymentAccountSelectionActivity.TitleViewHolder) {
                    ((PaymentAccountSelectionActivity.TitleViewHolder) holder).titleView.setText(item.header);
                } else if (holder instanceof PaymentAccountSelectionActivity.PayeeAccountViewHolder && item.account != null) {
                    final PaymentAccountSelectionActivity.PayeeAccountViewHolder payeeAccountViewHolder = (PaymentAccountSelectionActivity.PayeeAccountViewHolder) holder;
                    payeeAccountViewHolder.nameView.setText(item.account.displayName);
                    payeeAccountViewHolder.accountIdView.setText(item.account.email);
                    payeeAccountViewHolder.stripeIcon.setVisibility(item.account.isPaymentGatewayIsStripe() ? View.VISIBLE : View.GONE);
                    payeeAccountViewHolder.paypalIcon.setVisibility(item.account.isPaymentGatewayIsPayPal() ? View.VISIBLE : View.GONE);
                    // Holders are recycled, so the initials label is hidden first and shown again
                    // only for accounts without a picture.
                    payeeAccountViewHolder.initialsView.setVisibility(View.GONE);

                    // Any pending download for this reused image view is cancelled so a late image
                    // from an earlier row cannot replace the initials drawable.
                    if (item.account.noImage) {
                        getImageLoader().cancelDisplayTask(payeeAccountViewHolder.avatarView);
                        StringBuilder builder = new StringBuilder();

                        String nameValue = item.account.displayName;
                        if (!TextUtils.isEmpty(nameValue)) {
                            // Initials are the first letter of the name plus the first letter of
                            // its second space-separated word: "jane doe smith" gives "JD",
                            // "Madonna" gives "M", and "a  b" with two spaces gives only "A"
                            // because the second piece is empty.
                            builder.append(nameValue.substring(0, 1).toUpperCase(Locale.getDefault()));
                            String[] splits = nameValue.split(" ");
                            if ((splits.length > 1) && !TextUtils.isEmpty(splits[1])) {
                                builder.append(splits[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                            }
                        }

                        payeeAccountViewHolder.initialsView.setVisibility(View.VISIBLE);
                        payeeAccountViewHolder.initialsView.setText(builder);

                        int size = UiUtils.dpToPixels(48);
                        // A 48 dp circle whose fill colour is picked from the first and last name,
                        // with the same light gray 1-pixel stroke as loaded pictures.
                        InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(item.account.firstName, item.account.lastName), Color.LTGRAY, 1);

                        payeeAccountViewHolder.avatarView.setImageDrawable(drawable);
                    } else {
                        // The false argument tells the image loader not to measure the view's real
                        // size before decoding the thumbnail.
                        ImageViewAware imageAware = new ImageViewAware(payeeAccountViewHolder.avatarView, false);
                        getImageLoader().displayImage(item.account.thumbnail, imageAware, getDisplayOptions());
                    }

                    payeeAccountViewHolder.linkActionView.setVisibility(View.VISIBLE);

                    // Replaced on every bind, so the listener always refers to the item now shown
                    // in this recycled row.
                    payeeAccountViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedAccount = item.account;
                            selectPayeeAccount();

                        }
                    });

                    // Hides the keyboard on any touch; returning false lets the touch go on to
                    // become the click above.
                    payeeAccountViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            UiUtils.hideKeyboard(PaymentAccountSelectionActivity.this, payeeAccountViewHolder.itemView);
                            return false;
                        }
                    });

                    // An account carrying a server message shows a tappable warning icon;
                    // otherwise both the icon and its listener are cleared so a recycled row does
                    // not keep another account's message.
                    if (!TextUtils.isEmpty(item.account.msg)) {
                        payeeAccountViewHolder.errorIcon.setVisibility(View.VISIBLE);
                        payeeAccountViewHolder.errorIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(item.account.msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }));
                            }
                        });
                    } else {
                        payeeAccountViewHolder.errorIcon.setVisibility(View.GONE);
                        payeeAccountViewHolder.errorIcon.setOnClickListener(null);
                    }
                } else if (holder instanceof PaymentAccountSelectionActivity.ConnectButtonsViewHolder && item.flags != null) {
                    PaymentAccountSelectionActivity.ConnectButtonsViewHolder gatewayFlagsViewHolder = (PaymentAccountSelectionActivity.ConnectButtonsViewHolder) holder;

                    // Each connect button appears only when no listed account uses that gateway;
                    // the divider is hidden when both are missing, e.g. no accounts gives both
                    // buttons and no divider, while only Stripe accounts gives just the PayPal
                    // button with the divider.
                    gatewayFlagsViewHolder.paypalButton.setVisibility(item.flags.paypalMissing ? View.VISIBLE : View.GONE);
                    gatewayFlagsViewHolder.stripeButton.setVisibility(item.flags.stripeMissing ? View.VISIBLE : View.GONE);
                    gatewayFlagsViewHolder.divider.setVisibility((item.flags.paypalMissing && item.flags.stripeMissing) ? View.GONE : View.VISIBLE);

                    // With the team-account terms already agreed, the PayPal details dialog opens
                    // at once; otherwise the terms page opens with an agree button under request
                    // code 3, and onActivityResult plus onResume open the dialog after agreement.
                    gatewayFlagsViewHolder.paypalButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PreferenceStore.isTeamAccountAgreed()) {
                                showPaypalInfoDialog();
                            } else {
                                Intent intent = new Intent(PaymentAccountSelectionActivity.this, CustomWebViewActivity.class);
                                intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeTermsUrl());
                                intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
                                startActivityForResult(intent, 3);
                            }
                        }
                    });

                    // With terms agreed, the Stripe connect page opens under request code 1 and
                    // its payload is handled on return; otherwise the terms page opens under
                    // request code 2, whose acceptance starts the same connect page.
                    gatewayFlagsViewHolder.stripeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (PreferenceStore.isTeamAccountAgreed()) {
                                // The label reads "Self: ..." when no team ids were passed,
                                // otherwise "TeamIds: " followed by the raw comma-separated ids.
                                AnalyticsEvents.logItemClick(PaymentAccountSelectionActivity.this, "payment", "payment_account_create",
                                        "" + (TextUtils.isEmpty(teamIds) ? ("Self: " + getString(R.string.connect_with_stripe)) : ("TeamIds: " + teamIds)));

                                Intent intent = new Intent(PaymentAccountSelectionActivity.this, CustomWebViewActivity.class);
                                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeConnectUrl());
                                intent.putExtra("CustomWebviewFragment#title", getString(R.string.connect_with_stripe));
                                intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
                                startActivityForResult(intent, 1);
                            } else {
                                Intent intent = new Intent(PaymentAccountSelectionActivity.this, CustomWebViewActivity.class);
                                intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeTermsUrl());
                                intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
                                startActivityForResult(intent, 2);
                            }
                        }
                    });

                    // Opens the help page as a plain web view; no result is expected back.
                    gatewayFlagsViewHolder.helpVideosView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PaymentAccountSelectionActivity.this, CustomWebViewActivity.class);
                            intent.putExtra("CustomWebviewFragment#title", getString(R.string.help_videos));
                            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.paymentItemsHelpUrl());
                            startActivity(intent);

                        }
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            if (viewType == 1) {
                return new PaymentAccountSelectionActivity.PayeeAccountViewHolder(inflater.inflate(R.layout.row_payment_account_member, parent, false));
            } else if (viewType == 3) {
                return new PaymentAccountSelectionActivity.ConnectButtonsViewHolder(inflater.inflate(R.layout.layout_team_account_connect_buttons, parent, false));
            } else if (viewType == 2) {
                return new PaymentAccountSelectionActivity.TitleViewHolder(inflater.inflate(R.layout.list_title_bold_gray_bg, parent, false));
            } else {
                throw new RuntimeException(parent.getContext().getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }
    }

    /**
     * Creates the connector lazily; onCreate already builds one, so this path only matters if the
     * field is still null.
     */
    private PaymentAccountSelectionActivity.AccountConnector getAccountConnector() {
        if (connector == null) {
            connector = new PaymentAccountSelectionActivity.AccountConnector();
        }

        return connector;
    }

    /**
     * Shows the up arrow, which onOptionsItemSelected handles by finishing.
     */
    private void initActionBar() {
        Logger.logMessage("PaymentAccountSelectionActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Checks run in a fixed order: no selected account does nothing, a required but missing PIN
     * launches the two-factor screen, caller mode returns extras, and otherwise a confirmation
     * dialog leads to a link request.
     */
    private void selectPayeeAccount() {
        Logger.logLine("PaymentAccountSelectionActivity", "payeeAccountSelectAction()");

        if (selectedAccount == null) {
            return;
        }

        // The PIN screen's result sets twoFactorPin and twoFactorVerified, and onResume then calls
        // this method again with the same selectedAccount, which now passes this check.
        if (requiresTwoFactor && TextUtils.isEmpty(twoFactorPin)) {
            Intent intent = new Intent(PaymentAccountSelectionActivity.this, TwoFactorAuthActivity.class);
            intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_REQUEST_PIN", true);
            startActivityForResult(intent, 4);
            return;
        }

        // In caller mode no server call is made; every account field is copied into result extras
        // and the activity finishes.
        if (returnPayload) {
            Intent intent = new Intent();
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_ID", selectedAccount.payeeAccountId);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_FNAME", selectedAccount.firstName);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_LNAME", selectedAccount.lastName);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_DISPLAY_NAME", selectedAccount.displayName);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_EMAIL", selectedAccount.email);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_NO_IMAGE", selectedAccount.noImage);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_THUMNAIL", selectedAccount.thumbnail);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_ERROR_MSG", selectedAccount.msg);
            intent.putExtra("CommonConstants#PAYEE_ACCOUNT_PAYMENT_GATEWAY", selectedAccount.paymentGateway);
            // The PIN travels with the result and is null when two-factor auth was not required,
            // since only the PIN screen's result sets it.
            intent.putExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN", twoFactorPin);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentAccountSelectionActivity.this);

            // Swallows the first press of the search key while the dialog is open; every other key
            // is passed on.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        return true;
                    }
                    return false;
                }
            });

            builder.setMessage(R.string.are_you_sure_to_connect_account_with_team);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses through the activity's alertDialog field, which is assigned the
                    // dialog built below.
                    PaymentAccountSelectionActivity.this.alertDialog.dismiss();
                }
            });

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PaymentAccountSelectionActivity.this.alertDialog.dismiss();

                    // The gateway of the chosen account decides the request: PayPal accounts go to
                    // linkPayPalAccount, every other account goes to linkStripeAccount together
                    // with the account, which is echoed back in the result.
                    if (selectedAccount.isPaymentGatewayIsPayPal()) {
                        PayPalTeamConnectRequest request = new PayPalTeamConnectRequest();
                        request.payeeAccountId = selectedAccount.payeeAccountId;
                        request.payeeAccountType = payeeAccountType;
                        if (!TextUtils.isEmpty(teamIds)) {
                            // Ids are split on commas without trimming, e.g. "12,34" becomes
                            // ["12", "34"] while "12, 34" keeps the space in " 34".
                            request.teamIds = new ArrayList<>(Arrays.asList(teamIds.split(",")));
                        }

                        getAccountConnector().linkPayPalAccount(request);
                    } else {
                        RequestStripeLink request = new RequestStripeLink();
                        request.payeeAccountId = selectedAccount.payeeAccountId;
                        request.payeeAccountType = payeeAccountType;
                        if (!TextUtils.isEmpty(teamIds)) {
                            request.teamIds = new ArrayList<>(Arrays.asList(teamIds.split(",")));
                        }

                        getAccountConnector().linkStripeAccount(request, selectedAccount);
                    }
                }
            });


            // Any dialog already held in the field is dismissed before being replaced, so only one
            // confirmation is on screen and the button handlers dismiss the visible one.
            if (PaymentAccountSelectionActivity.this.alertDialog != null) {
                PaymentAccountSelectionActivity.this.alertDialog.dismiss();
            }

            PaymentAccountSelectionActivity.this.alertDialog = builder.create();
            // Tapping outside cancels the dialog with no request, the same outcome as No.
            PaymentAccountSelectionActivity.this.alertDialog.setCanceledOnTouchOutside(true);
            PaymentAccountSelectionActivity.this.alertDialog.show();
        }
    }

    /**
     * Entry point for list loads from onCreate and pull-to-refresh; the connector clears the flag
     * on every outcome, including no network or a detached activity.
     */
    private void refreshListData() {
        Logger.logMessage("PaymentAccountSelectionActivity", "refreshListData()");

        if (!loading) {
            loading = true;
            getAccountConnector().loadPaymentAccounts();
        }
    }

    /**
     * Collects a PayPal id and name in a custom dialog and sends them to connectPayPalAccount; the
     * OK handler dismisses only after every check passes, so a failed check leaves the typed
     * values in place for correction.
     */
    private void showPaypalInfoDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_enter_paypal_id, null);

        // The layout carries its own title bar, which receives the dialog title here.
        UiUtils.setDialogTitle(R.string.enter_paypal_info, view.findViewById(R.id.RelativeLayout_title_container_ref));

        final EditText firstNameEdit = (EditText) view.findViewById(R.id.EditText_first_name);
        final EditText lastNameEdit = (EditText) view.findViewById(R.id.EditText_last_name);
        final EditText emailEdit = (EditText) view.findViewById(R.id.EditText_email);
        final EditText emailConfirmEdit = (EditText) view.findViewById(R.id.EditText_email_confirm);

        // Touching the dialog's background hides the keyboard; returning false leaves the touch
        // for any other handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardOnly(PaymentAccountSelectionActivity.this, firstNameEdit);
                return false;
            }
        });

        final AlertDialog dialog = createAlertDialogBuilder().setView(view).create();

        UiUtils.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fName = firstNameEdit.getText().toString().trim();
                String lName = lastNameEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();
                String emailConfirm = emailConfirmEdit.getText().toString().trim();

                // Checks run top to bottom and stop at the first failure, which shows a toast and
                // moves focus to the field at fault.
                if (EmailUtils.isEmpty(fName)) {
                    ToastUtils.showToast(R.string.enter_first_name, PaymentAccountSelectionActivity.this, true);
                    firstNameEdit.requestFocus();
                } else if (EmailUtils.isEmpty(lName)) {
                    ToastUtils.showToast(R.string.enter_last_name, PaymentAccountSelectionActivity.this, true);
                    lastNameEdit.requestFocus();
                } else if (EmailUtils.isEmpty(email)) {
                    ToastUtils.showToast(R.string.please_enter_paypal_id, PaymentAccountSelectionActivity.this, true);
                    emailEdit.requestFocus();
                } else if (!EmailUtils.isValidEmail(email, true)) {
                    ToastUtils.showToast(R.string.please_enter_valid_paypal_id, PaymentAccountSelectionActivity.this, true);
                    emailEdit.requestFocus();
                } else if (EmailUtils.isEmpty(emailConfirm)) {
                    ToastUtils.showToast(R.string.please_enter_confirm_paypal_id, PaymentAccountSelectionActivity.this, true);
                    emailConfirmEdit.requestFocus();
                } else if (!EmailUtils.isValidEmail(emailConfirm, true)) {
                    ToastUtils.showToast(R.string.confirmation_paypal_id_not_valid, PaymentAccountSelectionActivity.this, true);
                    emailConfirmEdit.requestFocus();
                } else if (!email.equals(emailConfirm)) {
                    ToastUtils.showToast(R.string.confirmation_paypal_id_mismatched, PaymentAccountSelectionActivity.this, true);
                    emailConfirmEdit.requestFocus();
                } else {
                    dialog.dismiss();

                    // This flow is logged as a self action even when team ids were passed.
                    AnalyticsEvents.logItemClick(PaymentAccountSelectionActivity.this, "payment", "payment_account_link",
                            "Self :" + getString(R.string.connect_with_paypal));

                    // The request carries only the PayPal id and names, not team ids or account
                    // type; on success the callback reloads the list so the new account appears as
                    // a row.
                    PayPalTeamConnectRequest request = new PayPalTeamConnectRequest();
                    request.paypalId = email;
                    request.paypalFirstName = fName;
                    request.paypalLastName = lName;
                    getAccountConnector().connectPayPalAccount(request);
                }
            }
        }, view);

        // Cancel only closes the dialog; nothing is sent.
        UiUtils.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, view);

        dialog.show();
    }

    /**
     * One list row: the adapter picks its type by which of account or flags is set, checking
     * account first.
     */
    class PaymentListItem {
        public String header;
        public PayeeAccount account;
        /**
         * Set only through the flags constructor, which the handler uses for the trailing
         * connect-buttons row.
         */
        private PaymentGatewayFlags flags;

        PaymentListItem(PaymentGatewayFlags flags) {
            this.flags = flags;
        }

        PaymentListItem(PayeeAccount account) {
            this.account = account;
        }
    }

    /**
     * Each flag is true when no listed account uses that gateway, which makes the matching connect
     * button visible.
     */
    class PaymentGatewayFlags {
        boolean stripeMissing;
        boolean paypalMissing;

        PaymentGatewayFlags(boolean stripeMissing, boolean paypalMissing) {
            this.stripeMissing = stripeMissing;
            this.paypalMissing = paypalMissing;
        }
    }

    /**
     * Looks up the account row's child views once so binding only sets their contents.
     */
    static class PayeeAccountViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView accountIdView;
        ImageView avatarView;
        TextView initialsView;
        TextView linkActionView;
        ImageView errorIcon;
        ImageView stripeIcon;
        ImageView paypalIcon;
        View itemView;

        public PayeeAccountViewHolder(View itemView) {
            super(itemView);
            // Keeps its own reference to the same row view that the base class stores as itemView.
            this.itemView = itemView;

            nameView = (TextView) itemView.findViewById(R.id.TextView_member_name);
            accountIdView = (TextView) itemView.findViewById(R.id.TextView_account_id);
            avatarView = (ImageView) itemView.findViewById(R.id.image_view_person_image);
            initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            linkActionView = (TextView) itemView.findViewById(R.id.TextView_link_action);
            errorIcon = (ImageView) itemView.findViewById(R.id.ImageView_error_message);
            stripeIcon = (ImageView) itemView.findViewById(R.id.ImageView_account_type_stripe);
            paypalIcon = (ImageView) itemView.findViewById(R.id.ImageView_account_type_paypal);
        }
    }

    /**
     * Holds the single text view of a title row.
     */
    static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_view_title);
        }
    }

    /**
     * Holds the connect row's buttons, divider and help link.
     */
    static class ConnectButtonsViewHolder extends RecyclerView.ViewHolder {
        View divider;
        Button stripeButton;
        Button paypalButton;
        TextView helpVideosView;

        ConnectButtonsViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.View_line);
            stripeButton = (Button) itemView.findViewById(R.id.Button_stripe_connect);
            paypalButton = (Button) itemView.findViewById(R.id.Button_paypal_connect);
            helpVideosView = (TextView) itemView.findViewById(R.id.TextView_help_videos);
            // The help link is made visible here whatever the layout sets, and stays so for every
            // bind.
            helpVideosView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the Stripe connect page; its payload is only stored because the connector is
        // detached while this activity is paused and is re-attached in onResume, which then sends
        // it.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            payloadResult = data.getStringExtra("PAY_LOAD");
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            PreferenceStore.setTeamAccountAgreed(true);

            AnalyticsEvents.logItemClick(this, "payment", "payment_account_create",
                    "" + (TextUtils.isEmpty(teamIds) ? ("Self :" + getString(R.string.connect_with_stripe)) : ("TeamIds: " + teamIds)));

            Intent intent = new Intent(this, CustomWebViewActivity.class);
            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeConnectUrl());
            intent.putExtra("CustomWebviewFragment#title", getString(R.string.connect_with_stripe));
            intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
            startActivityForResult(intent, 1);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            PreferenceStore.setTeamAccountAgreed(true);
            pendingPaypalDialog = true;
        } else if (requestCode == 4) {
            Logger.logMessage("PaymentAccountSelectionActivity", "onActivityResult(): REQUEST_CODE_TWO_FACTOR_AUTH");
            if ((resultCode == RESULT_OK) && (data != null)) {
                twoFactorVerified = true;
                twoFactorPin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Options come from the launching intent on first creation and from the saved bundle under the
     * same keys after recreation; teamIds stays null and payeeAccountType is 1 when neither
     * supplies them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("PaymentAccountSelectionActivity", "onCreate()");
        setContentView(R.layout.activity_payment_account_selection);

        handler = new PaymentAccountSelectionActivity.ActivityHandler(this);
        // Built eagerly so the activity can be attached below before the first load.
        connector = new PaymentAccountSelectionActivity.AccountConnector();

        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if ((intent != null) && (intent.getExtras() != null)) {
                teamIds = intent.getStringExtra("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
                returnPayload = intent.getBooleanExtra("PaymentAccountSelectionActivity#RESULT_PAYLOAD_NEEDED", false);
                requiresTwoFactor = intent.getBooleanExtra("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", false);
                payeeAccountType = intent.getIntExtra("PaymentAccountSelectionActivity#INT_EXTRA_PAYEE_ACCOUNT_TYPE", 1);
            }
        } else {
            teamIds = savedInstanceState.getString("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
            returnPayload = savedInstanceState.getBoolean("PaymentAccountSelectionActivity#RESULT_PAYLOAD_NEEDED", false);
            requiresTwoFactor = savedInstanceState.getBoolean("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", false);
            payeeAccountType = savedInstanceState.getInt("PaymentAccountSelectionActivity#INT_EXTRA_PAYEE_ACCOUNT_TYPE", 1);
        }

        bindViews();
        initActionBar();
        // Must run before refreshListData, because loadPaymentAccounts returns early and clears
        // loading when no activity is attached.
        getAccountConnector().setActivity(this);
        refreshListData();

        TextView emptyTextView = (TextView) findViewById(R.id.TextView_empty_message);
        // The empty-list message is stored as HTML and shown as styled text; ActivityHandler
        // toggles whether it is visible.
        emptyTextView.setText(UiUtils.toSpannedHtml(getString(R.string.payment_account_link_message)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("PaymentAccountSelectionActivity", "onCreateOptionsMenu()");

        // Removes all option items, leaving only the up arrow.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Asks RequestManager to reset both the payment and PayPal services before the activity
        // goes away.
        RequestManager.getInstance().resetPaymentService();
        RequestManager.getInstance().resetPayPalService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("PaymentAccountSelectionActivity", "onOptionsItemSelected()");

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home item still goes on to the superclass after finishing.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage("PaymentAccountSelectionActivity", "onPause()");
        // Pending dialogs are closed, and the connector is detached so callbacks arriving while
        // paused take their no-activity path and skip UI work.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        getAccountConnector().setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("PaymentAccountSelectionActivity", "onResume()");
        // Re-attached first so any request started below can reach the network.
        getAccountConnector().setActivity(this);

        // Only one deferred action runs per resume, in order of priority: a pending Stripe
        // payload, then the PayPal dialog, then the repeated selection after the PIN screen; flags
        // not reached stay set for a later resume.
        if (!TextUtils.isEmpty(payloadResult)) {
            getAccountConnector().connectStripeAccount(payloadResult);
            // Cleared right after sending so a later resume does not submit the same payload
            // again.
            payloadResult = null;
        } else if (pendingPaypalDialog) {
            pendingPaypalDialog = false;
            showPaypalInfoDialog();
        } else if (twoFactorVerified) {
            twoFactorVerified = false;
            selectPayeeAccount();
        }
    }

    /**
     * Only delegates; the activity's own state is written by the single-argument version below.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
        outState.putBoolean("PaymentAccountSelectionActivity#RESULT_PAYLOAD_NEEDED", returnPayload);
        outState.putBoolean("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", requiresTwoFactor);
        outState.putInt("PaymentAccountSelectionActivity#INT_EXTRA_PAYEE_ACCOUNT_TYPE", payeeAccountType);
    }

    /**
     * Runs the five server calls, which all share one shape: stop if detached, check the network,
     * show progress, create the Retrofit call, register it in networkCalls and enqueue it; each
     * callback removes its call, clears loading and handles a success body with status 200, a body
     * with another status, or an unsuccessful HTTP response.
     */
    public class AccountConnector {
        /**
         * Null while the activity is paused; every method and callback reads it as the signal that
         * UI work is allowed.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false silently when detached or finishing; with no connectivity it also clears
         * loading, hides progress and shows an alert, and callers simply return, so no request is
         * sent.
         */
        private boolean hasNetwork() {
            boolean hasNetwork;
            if ((activity != null) && !isFinishing()) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Logger.logMessage("PaymentAccountSelectionActivity", "isNetworkAvailable(): No N/w Available");

                    hideProgressIndicator();
                    loading = false;

                    showAlertDialog(
                            createAlertDialogBuilder()
                                    .setTitle(R.string.network_not_available_title)
                                    .setMessage(R.string.network_not_available_msg)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                    );

                    hasNetwork = false;
                } else {
                    hasNetwork = true;
                }
            } else {
                hasNetwork = false;
            }

            return hasNetwork;
        }

        /**
         * Fetches the user's payee accounts; on success the response goes to ActivityHandler,
         * which builds the rows and hides the progress indicator.
         */
        void loadPaymentAccounts() {
            class CustomCallback implements retrofit2.Callback<PaymentAccountsResponse> {
                @Override
                public void onFailure(retrofit2.Call<PaymentAccountsResponse> call, Throwable t) {
                    // When detached but not finishing, progress and loading are reset and the call
                    // is dropped without any dialog, so a later refresh can start again.
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    loading = false;

                    hideProgressIndicator();

                    Logger.logMessage("PaymentAccountSelectionActivity", "loadPaymentAccounts(): ERROR Case");
                    // A cancelled call fails silently; any other failure shows the generic network
                    // error.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<PaymentAccountsResponse> call, retrofit2.Response<PaymentAccountsResponse> response) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    loading = false;

                    Logger.logMessage("PaymentAccountSelectionActivity", "loadPaymentAccounts(): Success Case");

                    if ((response != null) && response.isSuccessful()) {
                        PaymentAccountsResponse getItemsResponse = response.body();

                        if (getItemsResponse != null) {
                            // A status of 200 in the body means success; other values carry an
                            // error whose message is shown.
                            if (getItemsResponse.status == 200) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "accounts list loaded");

                                // Progress is left showing here; the handler hides it after the
                                // rows are set.
                                handler.sendMessage(handler.obtainMessage(0, getItemsResponse));
                            } else {
                                Logger.logMessage("PaymentAccountSelectionActivity", "loadPaymentAccounts(): Success Case: error case");
                                if (getItemsResponse.error != null) {
                                    Logger.logMessage("PaymentAccountSelectionActivity", "code = " + getItemsResponse.error.code);
                                    Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + getItemsResponse.error.msg);

                                    showMessageText(getItemsResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("PaymentAccountSelectionActivity", "loadPaymentAccounts(): Un-success Case: " + response.message());

                            // The error body is parsed for a server message; if none is found the
                            // generic network error is shown.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if ((errorResponse != null) && (errorResponse.error != null)) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + errorResponse.error.msg);

                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PaymentAccountSelectionActivity", "loadPaymentAccounts(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            }

            Logger.logLine("PaymentAccountSelectionActivity", "loadPaymentAccounts()");
            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!hasNetwork()) {
                return;
            }

            showProgressIndicator();
            retrofit2.Call<PaymentAccountsResponse> call = RequestManager.getInstance().getPaymentService(activity).loadPaymentAccounts();
            networkCalls.add(call);
            call.enqueue(new CustomCallback());
        }

        /**
         * Sends the Stripe connect page's payload to the server; on success it reloads the list,
         * whose own progress and handler take over, so the new account appears as a row.
         */
        void connectStripeAccount(final String stripeAuthResult) {
            class CustomCallback implements retrofit2.Callback<TeamAccountConnectResponse> {

                @Override
                public void onFailure(retrofit2.Call<TeamAccountConnectResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();

                    Logger.logMessage("PaymentAccountSelectionActivity", "connectStripeAccount(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<TeamAccountConnectResponse> call, retrofit2.Response<TeamAccountConnectResponse> response) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;

                    Logger.logMessage("PaymentAccountSelectionActivity", "connectStripeAccount(): Success Case");

                    if ((response != null) && response.isSuccessful()) {
                        TeamAccountConnectResponse accountCreateResponse = response.body();

                        if (accountCreateResponse != null) {
                            if (accountCreateResponse.status == 200) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "Stripe account connected on server.");

                                loadPaymentAccounts();
                            } else {
                                Logger.logMessage("PaymentAccountSelectionActivity", "connectStripeAccount(): Success Case: error case");
                                if (accountCreateResponse.error != null) {
                                    Logger.logMessage("PaymentAccountSelectionActivity", "code = " + accountCreateResponse.error.code);
                                    Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + accountCreateResponse.error.msg);
                                    showMessageText(accountCreateResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("PaymentAccountSelectionActivity", "connectStripeAccount(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if ((errorResponse != null) && (errorResponse.error != null)) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + errorResponse.error.msg);

                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PaymentAccountSelectionActivity", "connectStripeAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            }

            Logger.logLine("PaymentAccountSelectionActivity", "connectStripeAccount()");
            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!hasNetwork()) {
                return;
            }

            showProgressIndicator();

            retrofit2.Call<TeamAccountConnectResponse> call = RequestManager.getInstance().getPaymentService(activity).connectStripe(stripeAuthResult);

            networkCalls.add(call);
            call.enqueue(new CustomCallback());
        }

        /**
         * Links an existing Stripe account to the teams in the request; on success it finishes
         * with the account as JSON.
         */
        void linkStripeAccount(RequestStripeLink request, final PayeeAccount payeeAccount) {
            class CustomCallback implements retrofit2.Callback<StripeLinkResponse> {

                @Override
                public void onFailure(retrofit2.Call<StripeLinkResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();

                    Logger.logMessage("PaymentAccountSelectionActivity", "linkStripeAccount(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<StripeLinkResponse> call, retrofit2.Response<StripeLinkResponse> response) {
                    // The PIN is cleared on any response, even when detached, so the next link
                    // needs a new PIN; a failure leaves it in place.
                    twoFactorPin = null;

                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;

                    Logger.logMessage("PaymentAccountSelectionActivity", "linkStripeAccount(): Success Case");

                    if ((response != null) && response.isSuccessful()) {
                        StripeLinkResponse accountCreateResponse = response.body();

                        if (accountCreateResponse != null) {
                            if (accountCreateResponse.status == 200) {
                                Intent intent = new Intent();
                                Gson gson = new Gson();
                                PayeeAccount accountData = null;

                                // The tapped account is preferred for the result; only without one
                                // is the first user in the response used, and otherwise the value
                                // is null.
                                if (payeeAccount != null) {
                                    accountData = payeeAccount;
                                } else {
                                    if ((accountCreateResponse.users != null) && !accountCreateResponse.users.isEmpty()) {
                                        accountData = accountCreateResponse.users.get(0);
                                    }
                                }

                                intent.putExtra("PaymentAccountSelectionActivity#SELECTED_PAY_ACCOUNT", gson.toJson(accountData, PayeeAccount.class));
                                setResult(RESULT_OK, intent);
                                finish();

                            } else {
                                Logger.logMessage("PaymentAccountSelectionActivity", "linkStripeAccount(): Success Case: error case");
                                if (accountCreateResponse.error != null) {
                                    Logger.logMessage("PaymentAccountSelectionActivity", "code = " + accountCreateResponse.error.code);
                                    Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + accountCreateResponse.error.msg);
                                    showMessageText(accountCreateResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("PaymentAccountSelectionActivity", "linkStripeAccount(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if ((errorResponse != null) && (errorResponse.error != null)) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + errorResponse.error.msg);

                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PaymentAccountSelectionActivity", "linkStripeAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            }

            Logger.logLine("PaymentAccountSelectionActivity", "linkStripeAccount()");
            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!hasNetwork()) {
                return;
            }

            showProgressIndicator();

            // Without two-factor auth the request carries timestamp 0 and a null signature.
            long timestamp = 0;
            String signature = null;

            // With two-factor auth the request is signed using the entered PIN
            if (requiresTwoFactor) {
                // The current time in milliseconds is signed together with the endpoint path, the
                // POST method and the PIN.
                timestamp = System.currentTimeMillis();
                signature = SignatureUtil.buildSignature("stripe/team/link", "POST", timestamp, twoFactorPin);
            }

            retrofit2.Call<StripeLinkResponse> call = RequestManager.getInstance()
                    .getPaymentService(activity)
                    .linkStripe(timestamp, signature, request);

            networkCalls.add(call);
            call.enqueue(new CustomCallback());
        }

        /**
         * Connects a new PayPal account from the id and names typed in the dialog and reloads the
         * list on success.
         */
        void connectPayPalAccount(PayPalTeamConnectRequest request) {
            class CustomCallback implements retrofit2.Callback<TeamAccountConnectResponse> {

                @Override
                public void onFailure(retrofit2.Call<TeamAccountConnectResponse> call, Throwable t) {
                    // The payment service is reset on both failure and response before any other
                    // handling.
                    RequestManager.getInstance().resetPaymentService();

                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();

                    Logger.logMessage("PaymentAccountSelectionActivity", "connectPayPalAccount(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<TeamAccountConnectResponse> call, retrofit2.Response<TeamAccountConnectResponse> response) {
                    RequestManager.getInstance().resetPaymentService();

                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    // This callback also returns when the activity is finishing, not only when it
                    // is detached.
                    if ((activity == null) || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;

                    Logger.logMessage("PaymentAccountSelectionActivity", "connectPayPalAccount(): Success Case");

                    if ((response != null) && response.isSuccessful()) {
                        TeamAccountConnectResponse accountCreateResponse = response.body();

                        if (accountCreateResponse != null) {
                            if (accountCreateResponse.status == 200) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "PayPal account connected on server.");

                                loadPaymentAccounts();
                            } else {
                                Logger.logMessage("PaymentAccountSelectionActivity", "connectPayPalAccount(): Success Case: error case");
                                if (accountCreateResponse.error != null) {
                                    Logger.logMessage("PaymentAccountSelectionActivity", "code = " + accountCreateResponse.error.code);
                                    Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + accountCreateResponse.error.msg);

                                    showMessageText(accountCreateResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("PaymentAccountSelectionActivity", "connectPayPalAccount(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if ((errorResponse != null) && (errorResponse.error != null)) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + errorResponse.error.msg);

                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PaymentAccountSelectionActivity", "connectPayPalAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            }

            Logger.logLine("PaymentAccountSelectionActivity", "connectPayPalAccount()");
            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!hasNetwork()) {
                return;
            }

            showProgressIndicator();
            retrofit2.Call<TeamAccountConnectResponse> call = RequestManager.getInstance().getPayPalService(activity).connectPayPal(request);
            networkCalls.add(call);
            call.enqueue(new CustomCallback());
        }

        /**
         * Links an existing PayPal account to the teams in the request; on success it finishes
         * with the account from the response.
         */
        void linkPayPalAccount(PayPalTeamConnectRequest request) {
            class CustomCallback implements retrofit2.Callback<TeamAccountConnectResponse> {

                @Override
                public void onFailure(retrofit2.Call<TeamAccountConnectResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;

                    hideProgressIndicator();

                    Logger.logMessage("PaymentAccountSelectionActivity", "linkPayPalAccount(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<TeamAccountConnectResponse> call, retrofit2.Response<TeamAccountConnectResponse> response) {
                    // As in the Stripe link, the PIN is cleared on any response so a later link
                    // must collect a new one.
                    twoFactorPin = null;
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loading = false;

                    Logger.logMessage("PaymentAccountSelectionActivity", "linkPayPalAccount(): Success Case");

                    if ((response != null) && response.isSuccessful()) {
                        TeamAccountConnectResponse accountCreateResponse = response.body();

                        if (accountCreateResponse != null) {
                            if (accountCreateResponse.status == 200) {
                                Intent intent = new Intent();
                                // The result is built from the account in the response, not from
                                // the tapped account.
                                intent.putExtra("PaymentAccountSelectionActivity#SELECTED_PAY_ACCOUNT", new Gson().toJson(accountCreateResponse.user, PayeeAccount.class));
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Logger.logMessage("PaymentAccountSelectionActivity", "linkPayPalAccount(): Success Case: error case");
                                if (accountCreateResponse.error != null) {
                                    Logger.logMessage("PaymentAccountSelectionActivity", "code = " + accountCreateResponse.error.code);
                                    Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + accountCreateResponse.error.msg);

                                    showMessageText(accountCreateResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("PaymentAccountSelectionActivity", "linkPayPalAccount(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if ((errorResponse != null) && (errorResponse.error != null)) {
                                Logger.logMessage("PaymentAccountSelectionActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PaymentAccountSelectionActivity", "msg = " + errorResponse.error.msg);

                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PaymentAccountSelectionActivity", "linkPayPalAccount(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            }

            Logger.logLine("PaymentAccountSelectionActivity", "linkPayPalAccount()");
            if (activity == null) {
                loading = false;
                hideProgressIndicator();
                return;
            }

            if (!hasNetwork()) {
                return;
            }

            showProgressIndicator();

            long timestamp = 0;
            String signature = null;

            // With two-factor auth the request is signed using the entered PIN
            if (requiresTwoFactor) {
                timestamp = System.currentTimeMillis();
                // Signs the PayPal link path with the same method, timestamp and PIN scheme as the
                // Stripe link.
                signature = SignatureUtil.buildSignature("paypal/team/link", "POST", timestamp, twoFactorPin);
            }

            retrofit2.Call<TeamAccountConnectResponse> call = RequestManager.getInstance()
                    .getPayPalService(activity)
                    .linkPayPal(timestamp, signature, request);

            networkCalls.add(call);
            call.enqueue(new CustomCallback());
        }
    }

    /**
     * Builds the list rows from a loaded response; it holds the activity weakly and skips messages
     * once the activity is gone or finishing.
     */
    private class ActivityHandler extends Handler {

        private WeakReference<Activity> activityRef;

        ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine("PaymentAccountSelectionActivity", "CustomHandler: handleMessage()");
            if (msg == null) {
                return;
            }
            if ((activityRef == null) || (activityRef.get() == null) || activityRef.get().isFinishing()) {
                Logger.logLine("PaymentAccountSelectionActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }
            // Message 0 is the only one handled; it is sent by loadPaymentAccounts with the
            // response as its object.
            switch (msg.what) {
                case 0: {
                    Logger.logLine("PaymentAccountSelectionActivity", "CustomHandler: handleMessage(): UPDATE_LIST");

                    PaymentAccountsResponse response = (PaymentAccountsResponse) msg.obj;

                    ArrayList<PaymentListItem> list = new ArrayList<>();

                    // Each flag turns true at the first account of its gateway and then stays
                    // true, e.g. two Stripe accounts give flags(false, true), so only the PayPal
                    // button shows.
                    boolean stripeAccountExists = false;
                    boolean paypalAccountExists = false;

                    if ((response.users != null) && !response.users.isEmpty()) {
                        findViewById(R.id.TextView_empty_message).setVisibility(View.GONE);

                        for (PayeeAccount account : response.users) {
                            list.add(new PaymentListItem(account));

                            if (!stripeAccountExists) {
                                stripeAccountExists = account.isPaymentGatewayIsStripe();
                            }

                            if (!paypalAccountExists) {
                                paypalAccountExists = account.isPaymentGatewayIsPayPal();
                            }
                        }

                        // The connect-buttons row is appended after every account, so it is always
                        // the last row.
                        list.add(new PaymentListItem(new PaymentGatewayFlags(!stripeAccountExists, !paypalAccountExists)));
                    } else {
                        // A null or empty user list gives one row with both buttons and shows the
                        // empty message.
                        list.add(new PaymentListItem(new PaymentGatewayFlags(true, true)));
                        findViewById(R.id.TextView_empty_message).setVisibility(View.VISIBLE);
                    }

                    // The adapter is replaced only if it is missing; normally its items are
                    // swapped in place.
                    if (adapter != null) {
                        adapter.updateItems(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new PaymentAccountAdapter(list);
                        recyclerView.setAdapter(adapter);
                    }

                    // Ends the indicator shown when the load began.
                    hideProgressIndicator();
                    break;
                }
            }
        }
    }
}
