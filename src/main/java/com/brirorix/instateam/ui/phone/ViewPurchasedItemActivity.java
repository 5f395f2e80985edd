/*
 * Shows the payment items charged to one member, and to each member listed in the server response,
 * with running totals, and lets the user pay, refund or remove items. onCreate and onResume call
 * PurchasedItemLoader.loadItems. Its Retrofit callback turns the response into a flat list of
 * PurchasedItemRow entries (section headers, title rows and item rows), which PurchasedItemAdapter
 * displays and setTotalDueAmount summarizes. The payment and refund pickers are full-screen
 * dialogs backed by PayableItemAdapter and RefundItemAdapter. A choice there builds a PayNowModel
 * and starts PaymentReviewActivity with request code 1, and an OK result closes this screen. The
 * shared isRefreshing flag stops a load or remove request from starting while another one runs.
 * The loader's activity reference is cleared on pause, so network callbacks that arrive then skip
 * their UI work.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayNowEntity;
import com.brirorix.instateam.model.PayNowMember;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.model.TeamItem;
import com.brirorix.instateam.model.TeamItemListResponse;
import com.brirorix.instateam.model.TeamItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.phone.PaymentReviewActivity.ItemSummary;
import com.brirorix.instateam.ui.phone.PaymentReviewActivity.SelectedItems;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.AnalyticsEvents;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds all per-screen state; the inner adapters, listeners and loader read and write these fields
 * directly instead of receiving them as arguments, so changing a field's meaning affects every
 * inner class.
 */
public class ViewPurchasedItemActivity extends BaseActivity{
    private TextView payNowView, makePaymentView, totalDuesView, currencySymbolView, totalCreditView;
    private CustomRecyclerView recyclerView;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * isPaused is set by onPause and onResume and read only by FileDownloadTask. isRefreshing is
     * the single-request guard checked by both loadItems and removeItem. isPayNowVisible and
     * isGetSelfCard come from extras and are forwarded to the screens started here.
     */
    private boolean isPaused, isRefreshing, isPayNowVisible, isGetSelfCard;
    private PurchasedItemLoader itemLoader;
    private PurchasedItemAdapter itemAdapter;
    /**
     * All of these except two come from intent extras or saved state. currencySymbol is replaced
     * by every successful list response and stays null until the first one.
     * pendingMemberPaymentItemId is read once in onCreate and cleared by the first successful load
     * that has own items and a manager.
     */
    private String teamId, memberId, memberName, currencySymbol, teamName, teamCode, pendingMemberPaymentItemId;
    /**
     * canManagePayment decides whether the menu, the admin buttons, the delete icons and
     * long-press removal exist. The other flags are only forwarded to other screens.
     */
    private boolean canManagePayment, canManageStripeAndCard, enableCardHandlingForMember, isParent;
    /**
     * Both option sets are built lazily by getDisplayOptions and reused for every row.
     */
    private DisplayImageOptions defaultImageOptions, avatarImageOptions;
    private ImageLoader imageLoader;
    /**
     * Set by the delete icon or a long press just before confirmDeleteItem, then read by the yes
     * handler of dialog 116 to know which item to remove.
     */
    TeamItem selectedItem;
    int selectedItemPosition;
    /**
     * Copied from the list response, then rounded to two decimals in place by setTotalDueAmount;
     * the displayed total comes from these server values, not from summing the rows.
     */
    private double totalRemaining, totalCredit;
    /**
     * The single AlertDialog built by showCustomDialog; each new one dismisses the previous one,
     * and onPause dismisses it. The picker dialogs are local Dialog objects and are not stored
     * here.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine("ViewPurchasedItemActivity", "onCreate()");
        // The loader is created before the views are bound because later steps call getItemLoader
        // and the refresh listener reaches it from bindViews.
        itemLoader = new PurchasedItemLoader();
        setContentView(R.layout.activity_view_purchased_items);
        // A fresh start reads the intent extras; a recreation restores the same keys written by
        // onSaveInstanceState. currencySymbol, the totals and the list are not restored: the load
        // at the end of this method fills them again.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            // Without extras every string stays null and every flag false, so the screen loads
            // with null ids and shows no manager controls.
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getStringExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
                memberId = intent.getStringExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID");
                memberName = intent.getStringExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME");
                teamName = intent.getStringExtra("ViewPurchasedItemActivity#TEAM_NAME");
                teamCode = intent.getStringExtra("ViewPurchasedItemActivity#TEAM_CODE");
                canManagePayment = intent.getBooleanExtra(
                        "ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", false);
                canManageStripeAndCard = intent.getBooleanExtra(
                        "ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", false);
                enableCardHandlingForMember = intent.getBooleanExtra(
                        "ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", false);
                isPayNowVisible = intent.getBooleanExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", false);
                isParent = intent.getBooleanExtra("ViewPurchasedItemActivity#IS_PARENT", false);
                isGetSelfCard = intent.getBooleanExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", false);
            }
        } else {
            teamId = savedInstanceState.getString("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
            memberId = savedInstanceState.getString("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID");
            memberName = savedInstanceState.getString("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME");
            teamName = savedInstanceState.getString("ViewPurchasedItemActivity#TEAM_NAME");
            teamCode = savedInstanceState.getString("ViewPurchasedItemActivity#TEAM_CODE");
            canManagePayment = savedInstanceState.getBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT");
            canManageStripeAndCard = savedInstanceState.getBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD");
            enableCardHandlingForMember = savedInstanceState.getBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER");
            isPayNowVisible = savedInstanceState.getBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE");
            isParent = savedInstanceState.getBoolean("ViewPurchasedItemActivity#IS_PARENT");
            isGetSelfCard = savedInstanceState.getBoolean("ViewPurchasedItemActivity#IS_GET_SELF_CARD");
        }
        // Must run after the flags are read, because bindViews wires the send-reminder,
        // add-payment and refund buttons only when canManagePayment is already true.
        bindViews();
        initActionBarItems();
        // The pending item id is kept in a field before the four notification values are reset to
        // null in the preferences; the first successful load uses it to open the item's detail
        // screen.
        pendingMemberPaymentItemId = PreferenceStore.getPendingMemberPaymentItemId();
        PreferenceStore.setNotificationType(null);
        PreferenceStore.setNotificationMemberId(null);
        PreferenceStore.setNotificationId(null);
        PreferenceStore.setNotificationPaymentItemId(null);
        // The loader must be attached first: loadItems returns without a request when its activity
        // is null.
        getItemLoader().setActivity(this);
        // onResume calls loadItems right after this. That second call returns at once while
        // isRefreshing is still true from this one. When there is no network, checkNetwork resets
        // the flag, so onResume tries again and replaces the first offline dialog with a second
        // one.
        getItemLoader().loadItems();

        // The banner view from the layout is handed to loadBannerAd.
        AdView mAdView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(mAdView);
    }

    /**
     * Enables the up arrow, which onOptionsItemSelected handles with finish, and shows the
     * member's name under the title.
     */
    private void initActionBarItems() {
        Logger.logMessage("ViewPurchasedItemActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(memberName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("ViewPurchasedItemActivity", "onActivityResult(): requestCode = " + requestCode);
        getItemLoader().setActivity(this);
        hideProgressIndicator();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Logger.logMessage("ViewPurchasedItemActivity", "onActivityResult(): close screen, payment done.");
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("ViewPurchasedItemActivity", "onCreateOptionsMenu()");
        menu.clear();
        if (canManagePayment) {
            getMenuInflater().inflate(R.menu.view_purchased_item_menu, menu);
            // The item uses a custom action view, and taps on it do not reach
            // onOptionsItemSelected on their own; the click listener forwards them through
            // performIdentifierAction so both paths share one handler.
            final View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_add_item));
            TextView titleTextView = (TextView) actionView.findViewById(R.id.TextView_menu_title);
            titleTextView.setText(R.string.assign_item);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.performIdentifierAction(R.id.menu_add_item, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("ViewPurchasedItemActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_add_item:
                Intent addItemIntent = new Intent(ViewPurchasedItemActivity.this, AddItemsInMemberAccount.class);
                addItemIntent.putExtra("AddItemsInMemberAccount#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                addItemIntent.putExtra("AddItemsInMemberAccount#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                addItemIntent.putExtra("AddItemsInMemberAccount#STRING_EXTRA_MEMBER_ID", memberId);
                addItemIntent.putExtra("AddItemsInMemberAccount#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                startActivity(addItemIntent);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logLine("ViewPurchasedItemActivity", "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        isPaused = true;
        getItemLoader().setActivity(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("ViewPurchasedItemActivity", "onResume()");
        isPaused = false;
        getItemLoader().setActivity(this);
        getItemLoader().loadItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("ViewPurchasedItemActivity", "onSaveInstanceState()");

        outState.putString("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        outState.putString("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", memberId);
        outState.putString("ViewPurchasedItemActivity#TEAM_NAME", teamName);
        outState.putString("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
        outState.putBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
        outState.putBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
        outState.putBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", enableCardHandlingForMember);
        outState.putBoolean("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", isPayNowVisible);
        outState.putBoolean("ViewPurchasedItemActivity#IS_PARENT", isParent);
        outState.putBoolean("ViewPurchasedItemActivity#IS_GET_SELF_CARD", isGetSelfCard);
        outState.putString("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME", memberName);


        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the summary views and sets up the list. The manager-only buttons get listeners only
     * when canManagePayment is true; setTotalDueAmount later sets their visibility after each
     * load.
     */
    private void bindViews() {
        Logger.logLine("ViewPurchasedItemActivity", "bindViews()");

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_team_item_list);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout_team_item_list);
        totalCreditView = (TextView) findViewById(R.id.TextView_total_credit_value);
        totalDuesView = (TextView) findViewById(R.id.TextView_total_dues_value);
        currencySymbolView = (TextView) findViewById(R.id.TextView_total_dues_currency_symbol);
        payNowView = (TextView) findViewById(R.id.TextView_pay_now);
        makePaymentView = (TextView) findViewById(R.id.Button_member_item_list_make_payment);

        if (canManagePayment) {
            // Before opening the reminder list, the shared notificationItems on MainApplication is
            // set to null.
            View sendReminderTextView = findViewById(R.id.TextView_send_reminder);
            sendReminderTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainApplication) getApplication()).notificationItems = null;
                    Intent refundIntent = new Intent(ViewPurchasedItemActivity.this, PaymentReminderListActivity.class);
                    refundIntent.putExtra("PaymentReminderListActivity#TEAM_NAME", teamName);
                    refundIntent.putExtra("PaymentReminderListActivity#TEAM_ID", teamId);
                    refundIntent.putExtra("PaymentReminderListActivity#MEMBER_NAME", memberName);
                    refundIntent.putExtra("PaymentReminderListActivity#MEMBER_ID", memberId);
                    startActivity(refundIntent);
                }
            });


            // Manager flow for recording a payment for the member. Only item rows with a positive
            // due appear in the picker, and several members' items may be combined into one
            // payment.
            View addMoneyView = findViewById(R.id.TextView_add_payment);
            addMoneyView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final ArrayList<PurchasedItemRow> items = itemAdapter.getItems();
                    // Relies on itemAdapter already existing; it is created by the first
                    // successful load.
                    if (items == null || items.isEmpty()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.no_items_to_pay_for));
                        showCustomDialog(1, bundle);
                    } else {
                        // Keeps rows with hasDue and a positive dueAmount. For example, a header,
                        // a title, an item due 10 and an item due 0 give a one-item picker.
                        final ArrayList<PurchasedItemRow> selectionItems = new ArrayList<>();
                        for (PurchasedItemRow purchasedItem : items) {
                            if (purchasedItem.hasDue) {
                                if (purchasedItem.item != null && purchasedItem.item.dueAmount > 0) {
                                    selectionItems.add(purchasedItem);
                                }
                            }
                        }
                        // Items exist, but none has anything due, so a message is shown instead of
                        // the picker.
                        if (selectionItems.isEmpty()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getString(R.string.payment_already_done_for_all_items));
                            showCustomDialog(1, bundle);
                        } else {
                            final LayoutInflater inflater = LayoutInflater.from(ViewPurchasedItemActivity.this);
                            View layout = inflater.inflate(R.layout.layout_select_payment_items, null);

                            // The picker subtitle is hidden for this manager picker.
                            if (canManagePayment){
                                View subTitleView = layout.findViewById(R.id.custom_dialog_textView_sub_title);
                                subTitleView.setVisibility(View.GONE);
                            }

                            final Button proceedButton = (Button) layout.findViewById(R.id.Button_proceed_payment);

                            // The adapter gets the proceed button so each tap can update its label
                            // and dimming through updatePayableTotal.
                            final PayableItemAdapter selectableItemAdapter = new PayableItemAdapter(selectionItems, proceedButton);
                            RecyclerView list = (RecyclerView) layout.findViewById(R.id.RecyclerView_list);
                            list.setLayoutManager(new NpaLinearLayoutManager(ViewPurchasedItemActivity.this));
                            list.setAdapter(selectableItemAdapter);
                            // Uses the AppTheme style, so the picker fills the screen as its own
                            // window.
                            final Dialog dialog = new Dialog(ViewPurchasedItemActivity.this, R.style.AppTheme);
                            dialog.setContentView(layout);
                            // Any open AlertDialog is dismissed so it does not stay behind the
                            // picker.
                            if (ViewPurchasedItemActivity.this.dialog != null) {
                                ViewPurchasedItemActivity.this.dialog.dismiss();
                            }
                            proceedButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Walks the adapter's full list, not selectionItems. Both
                                    // lists hold the same TeamItem objects, so isSelected flags
                                    // set in the picker are visible here.
                                    final ArrayList<PurchasedItemRow> items = itemAdapter.getItems();
                                    PayNowModel payNowModel = new PayNowModel();
                                    payNowModel.teamId = teamId;
                                    if (canManagePayment) {
                                        payNowModel.memberId = memberId;
                                    }
                                    // Groups consecutive selected rows with the same memberId into
                                    // one PayNowMember. loadItems adds each member's rows
                                    // together, so selecting A1, A2 and B1 gives two members with
                                    // entities [A1, A2] and [B1]. Rows of one member separated by
                                    // another member's rows would give a second PayNowMember with
                                    // the same id.
                                    String prevMemberId = null;
                                    PayNowMember payNowMember = null;
                                    ArrayList<PayNowMember> payNowMembers = new ArrayList<PayNowMember>();
                                    payNowModel.amount = 0;
                                    SelectedItems selectedItems = new SelectedItems();
                                    selectedItems.items = new ArrayList<ItemSummary>();
                                    int maxMethodCount = 0;

                                    ArrayList<PaymentMethod> paymentMethods = null;
                                    for (PurchasedItemRow row : items) {
                                        if (row.hasDue && row.item != null && row.item.isSelected) {
                                            if (prevMemberId != null && prevMemberId.equals(row.memberId)) {
                                                payNowMember.entities.add(new PayNowEntity(row.item.paymentItemId, row.item.dueAmount));
                                            } else {
                                                prevMemberId = row.memberId;
                                                payNowMember = new PayNowMember();
                                                payNowMember.id = prevMemberId;
                                                payNowMember.entities = new ArrayList<PayNowEntity>();
                                                payNowMember.entities.add(new PayNowEntity(row.item.paymentItemId, row.item.dueAmount));
                                                payNowMembers.add(payNowMember);

                                                // Payment methods for the review screen come from
                                                // the first selected row of each member group,
                                                // keeping the list with the most methods. For
                                                // example, member A's first row with 2 methods and
                                                // member B's with 3 give B's list; later rows in a
                                                // group are never compared.
                                                if (maxMethodCount < row.paymentMethodCount
                                                        && row.item.paymentInfo != null) {
                                                    maxMethodCount = row.paymentMethodCount;
                                                    paymentMethods = row.item.paymentInfo.paymentMethods;
                                                }
                                            }
                                            // The total is a plain double sum of the unrounded
                                            // dues; each summary line formats its own amount with
                                            // the currency symbol prefixed.
                                            payNowModel.amount += row.item.dueAmount;
                                            selectedItems.items.add(new ItemSummary(row.item.memberPaymentItemId,
                                                    row.item.name, row.item.quantity + "", currencySymbol + UiUtils.formatMoney(row.item.dueAmount)));
                                        }
                                    }
                                    // With nothing selected the tap does nothing and the picker
                                    // stays open; the dimmed button is not disabled.
                                    if (payNowMembers.isEmpty()) {
                                        return;
                                    } else {
                                        dialog.dismiss();
                                    }
                                    payNowModel.members = payNowMembers;
                                    payNowModel.currencySymbol = currencySymbol;

                                    // start payment review activity for approval.
                                    Intent paymentReviewIntent = new Intent(ViewPurchasedItemActivity.this, PaymentReviewActivity.class);
                                    // Both models go to the review screen as Gson JSON strings.
                                    paymentReviewIntent.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
                                    paymentReviewIntent.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems));
                                    if (paymentMethods != null) {
                                        paymentReviewIntent.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(paymentMethods));
                                    }
                                    // Same extras as the member flow in showPaymentItemsDialog,
                                    // except that the item-cache flag is false here and the method
                                    // list is not filtered to electronic methods.
                                    paymentReviewIntent.putExtra("PaymentReviewActivity#PAYMENT_ENTITY", "paymentitem");
                                    paymentReviewIntent.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", false);
                                    paymentReviewIntent.putExtra("PaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
                                    paymentReviewIntent.putExtra("PaymentReviewActivity#IS_GET_SELF_CARD", isGetSelfCard);
                                    // Request code 1 makes onActivityResult finish this screen
                                    // when the review returns OK.
                                    startActivityForResult(paymentReviewIntent, 1);
                                }
                            });
                            View closeView = layout.findViewById(R.id.ImageView_close_dialog);
                            closeView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // Every way the picker closes (proceed, the close icon, back) clears
                            // isSelected on all items, so the next picker opens with nothing
                            // checked.
                            dialog.setOnDismissListener(new OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    for (PurchasedItemRow item : itemAdapter.getItems()) {
                                        if (item.item != null) {
                                            item.item.isSelected = false;
                                        }
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });

            // Refund item
            View refundView = findViewById(R.id.TextView_refund);
            // Manager refund flow: lists every item row whatever its amount, positive, zero or
            // negative. One tap in RefundItemAdapter closes the picker and starts the review.
            refundView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final ArrayList<PurchasedItemRow> items = itemAdapter.getItems();
                    if (items == null || items.isEmpty()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.no_items_to_refund_for));
                        showCustomDialog(1, bundle);
                    } else {
                        final ArrayList<PurchasedItemRow> selectionItems = new ArrayList<>();
                        // Header and title rows are dropped; only rows with an item remain.
                        for (PurchasedItemRow item : items) {
                            if (item.item != null) {
                                selectionItems.add(item);
                            }
                        }
                        if (selectionItems.isEmpty()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getString(R.string.no_items_to_refund_for));
                            showCustomDialog(1, bundle);
                        } else {
                            final LayoutInflater inflater = LayoutInflater.from(ViewPurchasedItemActivity.this);
                            View layout = inflater.inflate(R.layout.layout_select_payment_items, null);
                            // The subtitle and proceed button are hidden and the title replaced,
                            // because choosing a refund is a single tap, not a multi-select.
                            layout.findViewById(R.id.custom_dialog_textView_sub_title).setVisibility(View.GONE);
                            TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_textView_title);
                            titleView.setText(R.string.select_item_to_refund_for);
                            layout.findViewById(R.id.Button_proceed_payment).setVisibility(View.GONE);

                            RecyclerView list = (RecyclerView) layout.findViewById(R.id.RecyclerView_list);
                            list.setLayoutManager(new NpaLinearLayoutManager(ViewPurchasedItemActivity.this));
                            final Dialog dialog = new Dialog(ViewPurchasedItemActivity.this, R.style.AppTheme);
                            dialog.setContentView(layout);
                            list.setAdapter(new RefundItemAdapter(selectionItems, dialog));
                            if (ViewPurchasedItemActivity.this.dialog != null) {
                                ViewPurchasedItemActivity.this.dialog.dismiss();
                            }
                            View closeView = layout.findViewById(R.id.ImageView_close_dialog);
                            closeView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });


        }

        // The same layout manager instance is captured by the scroll-up check below.
        final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(ViewPurchasedItemActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        // SwipeRefreshLayout starts a refresh only when this returns false, so it must report
        // whether the list is away from its top.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int itemCount = 0;
                if (itemAdapter != null) {
                    itemCount = itemAdapter.getItemCount();
                }
                // With items, any first fully visible position other than 0 (including -1 when no
                // row is fully visible) counts as scrolled. With no items, only a positive
                // position counts. The last clause also returns true when the first attached
                // child's top edge lies below the top of the list.
                return (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
                        || (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
                        || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });
        // A pull calls loadItems, which does nothing while another load or remove request is
        // running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Logger.logMessage("ViewPurchasedItemActivity", "onRefresh()");
                getItemLoader().loadItems();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
    }

    /**
     * Adapter for the main list. setItems swaps in the list built by each load, and getItems
     * returns that same list to the pickers and the proceed handlers.
     */
    class PurchasedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PurchasedItemRow> items;

        PurchasedItemAdapter(ArrayList<PurchasedItemRow> items) {
            this.items = items;
        }

        public ArrayList<PurchasedItemRow> getItems() {
            return items;
        }

        public void setItems(ArrayList<PurchasedItemRow> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            final PurchasedItemRow row = items.get(position);
            if (row == null) {
                return 0;
            } else if (row.item != null) {
                return 1;
            } else if (row.isSectionHeader) {
                return 2;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new SectionHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_title_with_arrows, parent, false));
            } else if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                return new TitleHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_purchased_item, parent, false);
                return new PurchasedItemHolder(view);
            } else {
                // Only reached for a view type other than 0, 1 or 2, which getItemViewType never
                // returns.
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PurchasedItemRow row = items.get(position);

            // Null entries keep a blank holder.
            if (row == null) return;

            if (holder instanceof SectionHeaderHolder) {
                ((SectionHeaderHolder) holder).titleView.setText(row.title);
            } else if (holder instanceof TitleHolder) {
                ((TitleHolder) holder).titleView.setText(row.title);
            } else if (holder instanceof PurchasedItemHolder) {
                final TeamItem item = row.item;
                if (item != null) {
                    final PurchasedItemHolder purchasedHolder = (PurchasedItemHolder) holder;

                    final Resources resources = getResources();

                    purchasedHolder.nameView.setText(item.name);

                    // An empty due text hides the line, so a recycled holder does not show the
                    // previous row's text.
                    if (TextUtils.isEmpty(item.dueText)) {
                        purchasedHolder.dueDateView.setVisibility(View.GONE);
                    } else {
                        purchasedHolder.dueDateView.setVisibility(View.VISIBLE);
                        purchasedHolder.dueDateView.setText(item.dueText);
                    }

                    // The attachment icon appears only when the item has an attachment with a
                    // non-empty url.
                    if (item.attachment != null && !TextUtils.isEmpty(item.attachment.url)) {
                        purchasedHolder.attachmentIcon.setVisibility(View.VISIBLE);
                        purchasedHolder.attachmentIcon.setOnClickListener(new AttachmentClickListener(this, item));
                    } else {
                        purchasedHolder.attachmentIcon.setVisibility(View.GONE);
                    }

                    // With two methods named Cash and Card the label reads "[ ", the pay_via text,
                    // ": Cash,  Card ]"; the prefix is inserted after the loop so the separator
                    // logic only handles names.
                    if (item.paymentInfo == null || item.paymentInfo.paymentMethods == null || item.paymentInfo.paymentMethods.isEmpty()) {
                        purchasedHolder.paymentMethodsView.setVisibility(View.GONE);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < item.paymentInfo.paymentMethods.size(); i++) {
                            if (i != 0) {
                                builder.append(",  ");
                            }
                            builder.append(item.paymentInfo.paymentMethods.get(i).name);
                        }
                        builder.insert(0, "[ " + getString(R.string.pay_via) + ": ");
                        builder.append(" ]");
                        purchasedHolder.paymentMethodsView.setText(builder.toString());
                        purchasedHolder.paymentMethodsView.setVisibility(View.VISIBLE);
                    }

                    // The due is rounded to two decimals with HALF_UP before its sign is tested,
                    // so 0.004 shows as paid and -1.236 shows as 1.24 followed by the credit
                    // label. The positive branch formats the unrounded dueAmount, the others the
                    // rounded value.
                    double unformattedAmount = new BigDecimal(item.dueAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    if (unformattedAmount > 0) {
                        purchasedHolder.priceView.setText(UiUtils.formatMoney(item.dueAmount));
                        purchasedHolder.priceView.setTextColor(resources.getColor(R.color.red_cross_color));
                        purchasedHolder.currencyView.setTextColor(resources.getColor(R.color.red_cross_color));
                        purchasedHolder.paidView.setVisibility(View.GONE);
                    } else {
                        if (unformattedAmount < 0) {
                            purchasedHolder.priceView.setText(UiUtils.formatMoney(Math.abs(unformattedAmount)) + " (" + resources.getString(R.string.credit) + ")");
                        } else {
                            purchasedHolder.priceView.setText(UiUtils.formatMoney(unformattedAmount));
                        }
                        purchasedHolder.priceView.setTextColor(resources.getColor(R.color.green));
                        purchasedHolder.currencyView.setTextColor(resources.getColor(R.color.green));
                        purchasedHolder.paidView.setVisibility(View.VISIBLE);
                    }
                    purchasedHolder.currencyView.setText(currencySymbol);

                    // A long press offers removal only for managers; other users' rows get no
                    // long-press listener.
                    if (canManagePayment) {
                        purchasedHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, resources, item, position));
                    }

                    // setBackground exists from API 16; older devices use the older
                    // setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        purchasedHolder.thumbnailView.setBackgroundDrawable(resources.getDrawable(R.drawable.layer_list_empty_round_rect_borders));
                    } else {
                        purchasedHolder.thumbnailView.setBackground(resources.getDrawable(R.drawable.layer_list_empty_round_rect_borders));
                    }
                    // Opens the large image, or passes null when the item has none.
                    purchasedHolder.thumbnailView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            UiUtils.showFullImageScreen(ViewPurchasedItemActivity.this, item.bigImage != null ? item.bigImage.url : null);
                        }
                    });

                    final ProgressBar progressBar = purchasedHolder.progressBar;
                    // The false argument stops Universal Image Loader from measuring the view's
                    // actual size for decoding.
                    ImageViewAware imageAware = new ImageViewAware(purchasedHolder.thumbnailView, false);
                    // Uses the non-avatar options (load placeholder, memory and disk cache). Each
                    // callback hides this row's progress bar. The failure and cancel handlers run
                    // ImageFailListener's handling first.
                    getImageLoader().displayImage((item.thumbnail != null ? item.thumbnail.url : null), imageAware, getDisplayOptions(false), new ImageFailListener(ViewPurchasedItemActivity.this, imageAware) {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The view and its context are checked before the progress bar or
                            // image is touched.
                            if (view != null && view.getContext() != null) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                if (loadedImage != null) {
                                    purchasedHolder.thumbnailView.setImageBitmap(loadedImage);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null && progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view != null && view.getContext() != null && progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The detail screen gets the row's own memberId and memberName, which differ
                    // from the activity's for rows of members listed in the response.
                    purchasedHolder.detailsView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ViewPurchasedItemActivity.this, PurchasedItemDetailActivity.class);
                            intent.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
                            intent.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                            intent.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", enableCardHandlingForMember);
                            intent.putExtra("PurchasedItemDetailActivity#IS_GET_SELF_CARD", isGetSelfCard);
                            intent.putExtra("PurchasedItemDetailActivity#IS_PAYNOW_VISIBLE", isPayNowVisible);

                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID", item.memberPaymentItemId);
                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_PAYMENT_ITEM_ID", item.paymentItemId);
                            intent.putExtra("PurchasedItemDetailActivity#IMAGE_URL_BIG", item.bigImage != null ? item.bigImage.url : null);
                            intent.putExtra("PurchasedItemDetailActivity#IMAGE_URL_THUMB", item.thumbnail != null ? item.thumbnail.url : null);
                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_NAME", row.memberName);
                            intent.putExtra("PurchasedItemDetailActivity#MEMBER_ID", row.memberId);
                            intent.putExtra("PurchasedItemDetailActivity#TEAM_NAME", teamName);
                            intent.putExtra("PurchasedItemDetailActivity#TEAM_ID", teamId);

                            startActivity(intent);
                        }
                    });

                    // The delete icon follows the same path as the long press: it records the item
                    // and position, then asks for confirmation.
                    if (canManagePayment) {
                        purchasedHolder.deleteIcon.setVisibility(View.VISIBLE);
                        purchasedHolder.deleteIcon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                selectedItem = item;
                                selectedItemPosition = position;
                                ViewPurchasedItemActivity.this.confirmDeleteItem();
                            }
                        });

                    } else {
                        purchasedHolder.deleteIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Opens the attachment of a purchased item.
        class AttachmentClickListener implements OnClickListener {
            private final TeamItem item;

            AttachmentClickListener(PurchasedItemAdapter adapter, TeamItem item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // Only attached when the attachment url is non-empty, so the url passed here is
                // never empty.
                UiUtils.showFullImageScreen(ViewPurchasedItemActivity.this, item.attachment.url);
            }
        }

        // Asks for confirmation to remove the long-pressed item.
        class ItemLongClickListener implements View.OnLongClickListener {
            private final TeamItem item;
            private final int position;

            ItemLongClickListener(PurchasedItemAdapter adapter, Resources resources, TeamItem item, int position) {
                this.item = item;
                this.position = position;
            }

            /**
             * Returning true consumes the long press, so no click follows it.
             */
            @Override
            public boolean onLongClick(View v) {
                // Stored on the activity because the confirmation dialog's yes handler reads these
                // fields, not the listener.
                selectedItem = item;
                selectedItemPosition = position;
                ViewPurchasedItemActivity.this.confirmDeleteItem();
                return true;
            }
        }

        /**
         * Holder for type 0 rows, such as the "Items (n)" line.
         */
        class TitleHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public TitleHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            }
        }

        /**
         * Holder for type 2 rows, the member or parent section headers.
         */
        class SectionHeaderHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            SectionHeaderHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.TextView_header_title);
            }
        }

        /**
         * Holder for item rows in the main list. The checkbox is hidden and the arrow made
         * invisible because this list is not selectable.
         */
        public class PurchasedItemHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameView, priceView, dueDateView, currencyView, initialsView, detailsView, paymentMethodsView, paidView;
            ImageView thumbnailView, attachmentIcon, deleteIcon;
            ProgressBar progressBar;

            public PurchasedItemHolder(View view) {
                super(view);
                itemView = view;

                nameView = (TextView) view.findViewById(R.id.TextView_purchased_item_name);
                priceView = (TextView) view.findViewById(R.id.TextView_purchased_item_price);
                dueDateView = (TextView) view.findViewById(R.id.TextView_purchased_item_due_date);
                currencyView = (TextView) view.findViewById(R.id.TextView_purchased_item_currency_symbol);
                thumbnailView = (ImageView) view.findViewById(R.id.ImageView_item_thumnail);
                attachmentIcon = (ImageView) view.findViewById(R.id.ImageView_payment_item_attachment);
                deleteIcon = (ImageView) view.findViewById(R.id.ImageView_action_delete);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
                View checkBoxView = view.findViewById(R.id.CheckBox_select_item);
                checkBoxView.setVisibility(View.GONE);

                View rightArow = view.findViewById(R.id.ImageView_right_arrow);
                rightArow.setVisibility(View.INVISIBLE);

                detailsView = (TextView) view.findViewById(R.id.TextView_view_item_details);
                paymentMethodsView = (TextView) view.findViewById(R.id.TextView_supported_payment_methods);
                paidView = (TextView) view.findViewById(R.id.TextView_paid);
            }
        }
    }

    /**
     * Adapter for the payment pickers. It keeps taps consistent with the payable methods:
     * non-managers may only combine items that canPayTogether accepts against an anchor item, and
     * every tap updates the proceed button total.
     */
    class PayableItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PurchasedItemRow> items;
        /**
         * anchorItem is the row the first selection was made on. Its selectionLocked flag is true
         * when nothing is selected, which lets the next tap choose a new anchor.
         */
        private PurchasedItemRow anchorItem;

        private Button proceedButton;

        PayableItemAdapter(ArrayList<PurchasedItemRow> items, Button proceedButton) {
            this.items = items;
            this.proceedButton = proceedButton;
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            final PurchasedItemRow row = items.get(position);
            if (row == null) {
                return 0;
            } else if (row.item != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_title_with_arrows, parent, false);
                return new HeaderHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_purchased_item, parent, false);
                return new SelectableItemHolder(view);
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PurchasedItemRow row = items.get(position);

            if (row == null) return;

            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).titleView.setText(row.title);
            } else if (holder instanceof SelectableItemHolder) {
                final TeamItem item = row.item;
                if (item != null) {
                    final SelectableItemHolder itemHolder = (SelectableItemHolder) holder;

                    final Resources resources = getResources();

                    itemHolder.nameView.setText(item.name);

                    if (TextUtils.isEmpty(item.dueText)) {
                        itemHolder.dueDateView.setVisibility(View.GONE);
                    } else {
                        itemHolder.dueDateView.setVisibility(View.VISIBLE);
                        itemHolder.dueDateView.setText(item.dueText);
                    }

                    // Same method list as the main list, without the pay_via prefix.
                    if (item.paymentInfo == null || item.paymentInfo.paymentMethods == null || item.paymentInfo.paymentMethods.isEmpty()) {
                        itemHolder.paymentMethodsView.setVisibility(View.GONE);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < item.paymentInfo.paymentMethods.size(); i++) {
                            if (i != 0) {
                                builder.append(",  ");
                            }
                            builder.append(item.paymentInfo.paymentMethods.get(i).name);
                        }

                        builder.insert(0, "[ ");
                        builder.append(" ]");
                        itemHolder.paymentMethodsView.setText(builder.toString());
                        itemHolder.paymentMethodsView.setVisibility(View.VISIBLE);
                    }

                    double unformattedAmount = new BigDecimal(item.dueAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    if (unformattedAmount > 0) {
                        itemHolder.priceView.setText(UiUtils.formatMoney(item.dueAmount));
                        itemHolder.priceView.setTextColor(resources.getColor(R.color.red_cross_color));
                        itemHolder.currencyView.setTextColor(resources.getColor(R.color.red_cross_color));

                        // A positive due shows the checkbox when the user can pay electronically
                        // for this row or is a manager and the row has a due. For example, a
                        // member with pay-now visible and a card-only item sees it; with a
                        // cash-only item they do not.
                        itemHolder.checkBox.setVisibility((isPayNowVisible && row.hasElectronicMethod)
                                || (canManagePayment && row.hasDue) ? View.VISIBLE : View.GONE);
                    } else {
                        if (unformattedAmount < 0) {
                            itemHolder.priceView.setText(UiUtils.formatMoney(Math.abs(unformattedAmount)) + " (" + resources.getString(R.string.credit) + ")");
                        } else {
                            itemHolder.priceView.setText(UiUtils.formatMoney(unformattedAmount));
                        }
                        itemHolder.priceView.setTextColor(resources.getColor(R.color.green));
                        itemHolder.currencyView.setTextColor(resources.getColor(R.color.green));
                        itemHolder.checkBox.setVisibility(View.GONE);
                    }
                    itemHolder.currencyView.setText(currencySymbol);

                    // Restores the checkbox from the item's flag, so a recycled holder shows this
                    // row's state.
                    itemHolder.checkBox.setChecked(item.isSelected);

                    itemHolder.itemView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The same eligibility as the checkbox. An eligible row whose checkbox
                            // is hidden has a rounded due of zero and only gets a toast.
                            if ((isPayNowVisible && row.hasElectronicMethod) || (canManagePayment && row.hasDue)) {
                                if (itemHolder.checkBox.getVisibility() == View.VISIBLE) {
                                    if (!itemHolder.checkBox.isChecked()) {
                                        // The first pick, or the first pick after everything was
                                        // unchecked, becomes the anchor and is selected without
                                        // any compatibility check.
                                        if (anchorItem == null || anchorItem.selectionLocked) {
                                            anchorItem = row;
                                            item.isSelected = true;
                                            itemHolder.checkBox.setChecked(true);

                                        } else {
                                            // Later picks: managers can add any row; others only
                                            // rows compatible with the anchor. Otherwise the
                                            // checkbox stays unchecked and isSelected false.
                                            boolean isSelected = canManagePayment || canPayTogether(row);
                                            item.isSelected = isSelected;
                                            itemHolder.checkBox.setChecked(isSelected);
                                        }
                                    } else {
                                        item.isSelected = false;
                                        itemHolder.checkBox.setChecked(false);
                                    }

                                    // Lock payment method selection based on selected payment items.
                                    boolean atLeastOneItemSelected = false;
                                    // Recomputes whether anything is selected. When the last item
                                    // is unchecked the anchor is locked, so the next pick replaces
                                    // it.
                                    if (items != null && !items.isEmpty()) {
                                        for (PurchasedItemRow b : items) {
                                            if (b != null && b.item != null) {
                                                if (b.item.isSelected) {
                                                    atLeastOneItemSelected = true;
                                                    break;
                                                }
                                            }
                                        }
                                        anchorItem.selectionLocked = !atLeastOneItemSelected;
                                    }
                                    // Refreshes the proceed button from the new selection.
                                    updatePayableTotal();
                                } else {
                                    if (unformattedAmount == 0) {
                                        ToastUtils.showToast(getString(R.string.no_dues_for_this_item), ViewPurchasedItemActivity.this, false);
                                    }
                                }
                            } else {
                                // Explains an ineligible tap: managers see that nothing is due.
                                // Members with pay-now see a named ask-admin message when the item
                                // has a due, else a nothing-due message.
                                if (canManagePayment && !row.hasDue) {
                                    ToastUtils.showToast(getString(R.string.no_dues_for_this_item), ViewPurchasedItemActivity.this, false);
                                } else if (isPayNowVisible) {
                                    if (unformattedAmount > 0) {
                                        ToastUtils.showToast(String.format(getString(R.string.ask_admin_to_pay), item.name), ViewPurchasedItemActivity.this, false);
                                    } else {
                                        ToastUtils.showToast(getString(R.string.no_dues_for_this_item), ViewPurchasedItemActivity.this, false);
                                    }
                                }
                            }
                        }
                    });

                    // Same API-level split for the thumbnail border as in the main list.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        itemHolder.thumbnailView.setBackgroundDrawable(resources.getDrawable(R.drawable.layer_list_empty_round_rect_borders));
                    } else {
                        itemHolder.thumbnailView.setBackground(resources.getDrawable(R.drawable.layer_list_empty_round_rect_borders));
                    }

                    ImageViewAware imageAware = new ImageViewAware(itemHolder.thumbnailView, false);
                    // The thumbnail loads without a progress bar; the holder hid it when it was
                    // created.
                    getImageLoader().displayImage((item.thumbnail != null ? item.thumbnail.url : null), imageAware, getDisplayOptions(false), new ImageFailListener(ViewPurchasedItemActivity.this, imageAware) {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view != null && view.getContext() != null && loadedImage != null) {
                                itemHolder.thumbnailView.setImageBitmap(loadedImage);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Two items combine when both have exactly two electronic methods, or both have exactly
         * one and some electronic method of each shares a code. Any other pairing, such as one
         * versus two or none, returns false. For example, an anchor with one electronic method
         * coded 3 and a row whose single electronic method has code 3 returns true.
         */
        private boolean canPayTogether(PurchasedItemRow row) {
            if (anchorItem.electronicMethodCount == 2 && row.electronicMethodCount == 2) {
                return true;

            } else if (anchorItem.electronicMethodCount == 1 && row.electronicMethodCount == 1) {
                if (anchorItem.paymentMethods != null && row.paymentMethods != null) {
                    boolean electronicMethodMatched = false;
                    for (PaymentMethod method : anchorItem.paymentMethods) {
                        for (PaymentMethod paymentMethod : row.paymentMethods) {
                            // The break leaves only the inner loop, but once the match flag is
                            // true it stays true for the rest of the outer loop.
                            if (method.electronic && paymentMethod.electronic && method.code == paymentMethod.code) {
                                electronicMethodMatched = true;
                                break;
                            }
                        }
                    }
                    return electronicMethodMatched;
                }
            }
            return false;
        }

        /**
         * Header holder for type 0 rows in the picker.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public HeaderHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.TextView_header_title);
            }
        }

        /**
         * Picker row holder: the same row layout as the main list, with the attachment, delete,
         * progress, arrow and details views hidden and the checkbox kept.
         */
        class SelectableItemHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameView, priceView, dueDateView, currencyView, initialsView, paymentMethodsView;
            CheckBox checkBox;
            ImageView thumbnailView;

            public SelectableItemHolder(View view) {
                super(view);
                itemView = view;

                nameView = (TextView) view.findViewById(R.id.TextView_purchased_item_name);
                priceView = (TextView) view.findViewById(R.id.TextView_purchased_item_price);
                dueDateView = (TextView) view.findViewById(R.id.TextView_purchased_item_due_date);
                currencyView = (TextView) view.findViewById(R.id.TextView_purchased_item_currency_symbol);
                thumbnailView = (ImageView) view.findViewById(R.id.ImageView_item_thumnail);
                View attachmentIcon = view.findViewById(R.id.ImageView_payment_item_attachment);
                attachmentIcon.setVisibility(View.GONE);
                View deleteIcon = view.findViewById(R.id.ImageView_action_delete);
                deleteIcon.setVisibility(View.GONE);
                View progressBar = view.findViewById(R.id.ProgressBar_image_load);
                progressBar.setVisibility(View.GONE);

                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_select_item);

                View rightArow = view.findViewById(R.id.ImageView_right_arrow);
                rightArow.setVisibility(View.INVISIBLE);

                TextView detailsView = (TextView) view.findViewById(R.id.TextView_view_item_details);
                detailsView.setVisibility(View.GONE);
                paymentMethodsView = (TextView) view.findViewById(R.id.TextView_supported_payment_methods);
            }
        }

        /**
         * Sums the unrounded dues of selected items in this picker. With nothing selected the
         * button shows the plain proceed text at 0.3 alpha. Otherwise it shows that text, two
         * spaces, the symbol and the total rounded HALF_UP, so 12.5 plus 7.25 shows 19.75 at full
         * alpha.
         */
        private void updatePayableTotal() {
            Logger.logLine("ViewPurchasedItemActivity", "setTotalPayableAmount()");
            final Resources resources = getResources();
            double totalPayableAmount = 0;
            if (items != null && !items.isEmpty()) {
                for (PurchasedItemRow item : items) {
                    if (item != null && item.item != null) {
                        if (item.item.isSelected) {
                            totalPayableAmount += item.item.dueAmount;
                        }
                    }
                }
            }
            if (totalPayableAmount == 0) {
                proceedButton.setText(resources.getString(R.string.proceed));
                proceedButton.setAlpha(0.3f);
            } else {
                double unformattedAmount = new BigDecimal(totalPayableAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                proceedButton.setText(resources.getString(R.string.proceed) + "  " + currencySymbol + UiUtils.formatMoney(unformattedAmount));
                proceedButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * Updates the summary area and the action buttons after each successful load. It also sets
     * RESULT_OK with a totalDues extra holding the sum of every item row's unrounded due, which
     * can differ from the server's totalRemaining shown on screen.
     */
    private void setTotalDueAmount(ArrayList<PurchasedItemRow> items) {
        Logger.logLine("ViewPurchasedItemActivity", "setTotalDueAmount()");
        final Resources resources = getResources();
        double totalDueAmount = 0;
        if (items != null && !items.isEmpty()) {
            for (PurchasedItemRow item : items) {
                if (item != null && item.item != null) {
                    totalDueAmount += item.item.dueAmount;
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("totalDues", totalDueAmount);
        setResult(Activity.RESULT_OK, intent);

        // totalRemaining is rounded to two decimals and stored back, so the visibility checks
        // below use the rounded value. A positive total shows in red; zero or negative shows in
        // green, negative as its absolute value followed by the credit label, for example -12.5 as
        // 12.50 with the label.
        double unformattedAmount = new BigDecimal(totalRemaining).setScale(2, RoundingMode.HALF_UP).doubleValue();
        totalRemaining = unformattedAmount;
        if (unformattedAmount > 0) {
            totalDuesView.setText(UiUtils.formatMoney(unformattedAmount));
            totalDuesView.setTextColor(resources.getColor(R.color.red_cross_color));
            currencySymbolView.setTextColor(resources.getColor(R.color.red_cross_color));
        } else {
            if (unformattedAmount < 0) {
                totalDuesView.setText(UiUtils.formatMoney(Math.abs(totalRemaining)) + " (" + resources.getString(R.string.credit) + ")");
            } else {
                totalDuesView.setText(UiUtils.formatMoney(unformattedAmount));
            }
            totalDuesView.setTextColor(resources.getColor(R.color.green));
            currencySymbolView.setTextColor(resources.getColor(R.color.green));
        }
        // Credit is also rounded and stored back, then always shown as an absolute value after the
        // amt_credit text and the symbol, in green.
        double unformattedCreditAmount = new BigDecimal(totalCredit).setScale(2, RoundingMode.HALF_UP).doubleValue();
        totalCredit = unformattedCreditAmount;
        if (unformattedCreditAmount < 0) {
            totalCreditView.setText(resources.getString(R.string.amt_credit) + " " + currencySymbol + " " + UiUtils.formatMoney(Math.abs(unformattedCreditAmount)));
        } else {
            totalCreditView.setText(resources.getString(R.string.amt_credit) + " " + currencySymbol + " " + UiUtils.formatMoney(unformattedCreditAmount));
        }
        totalCreditView.setTextColor(resources.getColor(R.color.green));

        View addMoneyView = findViewById(R.id.TextView_add_payment);
        // The add-payment action appears only for managers when something remains due.
        addMoneyView.setVisibility((canManagePayment && totalRemaining > 0) ? View.VISIBLE : View.GONE);

        View sendNotificationView = findViewById(R.id.TextView_send_reminder);
        // The send-reminder action needs a manager, something remaining due, and pay-now hidden.
        sendNotificationView.setVisibility((!isPayNowVisible && canManagePayment && totalRemaining > 0) ? View.VISIBLE : View.GONE);

        View refundView = findViewById(R.id.TextView_refund);
        // Refund is offered to every manager, whatever the totals.
        refundView.setVisibility(canManagePayment ? View.VISIBLE : View.GONE);

        // When something is due and pay-now is visible, managers get payNowView and others get
        // makePaymentView; both open showPaymentItemsDialog. Otherwise both are hidden.
        if (totalRemaining > 0 && isPayNowVisible) {
            if (canManagePayment) {
                makePaymentView.setVisibility(View.GONE);
            } else {
                makePaymentView.setVisibility(View.VISIBLE);
            }
            makePaymentView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPaymentItemsDialog();
                }
            });

            payNowView.setVisibility(canManagePayment ? View.VISIBLE : View.GONE);
            payNowView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPaymentItemsDialog();
                }
            });
        } else {
            payNowView.setVisibility(View.GONE);
            makePaymentView.setVisibility(View.GONE);
        }
    }

    /**
     * Pay-now picker, mainly for members paying electronically. Unlike the manager add-payment
     * flow, it requires an electronic method, includes only selected rows that have one, and
     * passes only electronic methods to the review screen.
     */
    private void showPaymentItemsDialog() {
        final ArrayList<PurchasedItemRow> items = itemAdapter.getItems();
        if (items == null || items.isEmpty()) {
            Bundle bundle = new Bundle(2);
            bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.no_items_to_pay_for));
            showCustomDialog(1, bundle);
        } else {
            final ArrayList<PurchasedItemRow> selectionItems = new ArrayList<>();
            for (PurchasedItemRow item : items) {
                // Rows are kept on a positive unrounded due alone; hasDue is not consulted here.
                if (item.item != null && item.item.dueAmount > 0) {
                    selectionItems.add(item);
                }
            }
            if (selectionItems.isEmpty()) {
                Bundle bundle = new Bundle(2);
                bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getString(R.string.payment_already_done_for_all_items));
                showCustomDialog(1, bundle);
            } else {
                boolean electronicMethodFound = false;
                // Scans the full list, so an electronic method on an item with nothing due also
                // passes this check.
                for (PurchasedItemRow item : items) {
                    if (item.hasElectronicMethod) {
                        electronicMethodFound = true;
                        break;
                    }
                }
                if (!electronicMethodFound) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.ask_admin_to_pay_msg));
                    showCustomDialog(1, bundle);
                    return;
                }

                final LayoutInflater inflater = LayoutInflater.from(ViewPurchasedItemActivity.this);
                View layout = inflater.inflate(R.layout.layout_select_payment_items, null);
                final Button proceedButton = (Button) layout.findViewById(R.id.Button_proceed_payment);
                RecyclerView list = (RecyclerView) layout.findViewById(R.id.RecyclerView_list);
                list.setLayoutManager(new NpaLinearLayoutManager(ViewPurchasedItemActivity.this));
                final Dialog dialog = new Dialog(ViewPurchasedItemActivity.this, R.style.AppTheme);
                dialog.setContentView(layout);
                // The adapter's item rules decide which rows can be checked together; the proceed
                // handler below only reads the resulting flags.
                list.setAdapter(new PayableItemAdapter(selectionItems, proceedButton));
                if (ViewPurchasedItemActivity.this.dialog != null) {
                    ViewPurchasedItemActivity.this.dialog.dismiss();
                }
                proceedButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ArrayList<PurchasedItemRow> items = itemAdapter.getItems();
                        PayNowModel payNowModel = new PayNowModel();
                        payNowModel.teamId = teamId;
                        if (canManagePayment) {
                            payNowModel.memberId = memberId;
                        }
                        String prevMemberId = null;
                        PayNowMember payNowMember = null;
                        ArrayList<PayNowMember> payNowMembers = new ArrayList<PayNowMember>();
                        payNowModel.amount = 0;
                        SelectedItems selectedItems = new SelectedItems();
                        selectedItems.items = new ArrayList<ItemSummary>();
                        int maxMethodCount = 0;
                        ArrayList<PaymentMethod> paymentMethods = null;
                        for (PurchasedItemRow row : items) {
                            // Selected rows without an electronic method are left out of the
                            // payment even if checked.
                            if (row.hasElectronicMethod) {
                                if (row.item != null && row.item.isSelected) {
                                    if (prevMemberId != null && prevMemberId.equals(row.memberId)) {
                                        payNowMember.entities.add(new PayNowEntity(row.item.paymentItemId, row.item.dueAmount));
                                    } else {
                                        prevMemberId = row.memberId;
                                        payNowMember = new PayNowMember();
                                        payNowMember.id = prevMemberId;
                                        payNowMember.entities = new ArrayList<PayNowEntity>();
                                        payNowMember.entities.add(new PayNowEntity(row.item.paymentItemId, row.item.dueAmount));
                                        payNowMembers.add(payNowMember);

                                        if (maxMethodCount < row.paymentMethodCount
                                                && row.item.paymentInfo != null) {
                                            maxMethodCount = row.paymentMethodCount;
                                            paymentMethods = row.item.paymentInfo.paymentMethods;
                                        }
                                    }
                                    payNowModel.amount += row.item.dueAmount;
                                    selectedItems.items.add(new ItemSummary(row.item.memberPaymentItemId,
                                            row.item.name, row.item.quantity + "", currencySymbol + UiUtils.formatMoney(row.item.dueAmount)));
                                }
                            }
                        }
                        if (payNowMembers.isEmpty()) {
                            return;
                        } else {
                            // The picker closes before the method check below, so when that check
                            // fails the user sees only the message dialog.
                            dialog.dismiss();
                        }
                        payNowModel.members = payNowMembers;
                        payNowModel.currencySymbol = currencySymbol;

                        // start payment review activity for approval.
                        Intent paymentReviewIntent = new Intent(ViewPurchasedItemActivity.this, PaymentReviewActivity.class);
                        paymentReviewIntent.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
                        paymentReviewIntent.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems));
                        if (paymentMethods != null) {
                            // Keeps only electronic methods from the chosen list. If none remain,
                            // an ask-admin dialog is shown and the review screen is not started.
                            final ArrayList<PaymentMethod> list = new ArrayList<PaymentMethod>();
                            for (PaymentMethod method : paymentMethods) {
                                if (method.isElectronicPaymentMethod()) {
                                    list.add(method);
                                }
                            }
                            if (list.isEmpty()) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                                bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.ask_admin_to_pay_msg));
                                showCustomDialog(1, bundle);
                                return;
                            }
                            paymentReviewIntent.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(list));
                        }
                        paymentReviewIntent.putExtra("PaymentReviewActivity#PAYMENT_ENTITY", "paymentitem");
                        // The item-cache flag is true here, unlike the manager add-payment and
                        // refund launches.
                        paymentReviewIntent.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", true);
                        paymentReviewIntent.putExtra("PaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
                        paymentReviewIntent.putExtra("PaymentReviewActivity#IS_GET_SELF_CARD", isGetSelfCard);
                        startActivityForResult(paymentReviewIntent, 1);
                    }
                });
                View closeView = layout.findViewById(R.id.ImageView_close_dialog);
                closeView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        for (PurchasedItemRow item : itemAdapter.getItems()) {
                            if (item.item != null) {
                                item.item.isSelected = false;
                            }
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Refund picker adapter: a tap on any item row closes the picker and starts
     * PaymentReviewActivity in refund mode for that single item.
     */
    class RefundItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PurchasedItemRow> items;
        private Dialog dialog;

        RefundItemAdapter(ArrayList<PurchasedItemRow> items, Dialog dialog) {
            this.items = items;
            this.dialog = dialog;
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            final PurchasedItemRow row = items.get(position);
            if (row == null) {
                return 0;
            } else if (row.item != null) {
                return 1;
            }
            // Non-item rows get type 0; the refund list only holds item rows.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_title_with_arrows, parent, false);
                return new HeaderHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_purchased_item, parent, false);
                return new ItemHolder(view);
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PurchasedItemRow row = items.get(position);

            if (row == null) return;

            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).titleView.setText(row.title);
            } else if (holder instanceof ItemHolder) {
                final TeamItem item = row.item;
                if (item != null) {
                    final ItemHolder itemHolder = (ItemHolder) holder;

                    final Resources resources = getResources();

                    itemHolder.nameView.setText(item.name);

                    if (TextUtils.isEmpty(item.dueText)) {
                        itemHolder.dueDateView.setVisibility(View.GONE);
                    } else {
                        itemHolder.dueDateView.setVisibility(View.VISIBLE);
                        itemHolder.dueDateView.setText(item.dueText);
                    }

                    // Method list built like the pay picker's, without the pay_via prefix.
                    if (item.paymentInfo == null || item.paymentInfo.paymentMethods == null || item.paymentInfo.paymentMethods.isEmpty()) {
                        itemHolder.paymentMethodsView.setVisibility(View.GONE);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < item.paymentInfo.paymentMethods.size(); i++) {
                            if (i != 0) {
                                builder.append(",  ");
                            }
                            builder.append(item.paymentInfo.paymentMethods.get(i).name);
                        }

                        builder.insert(0, "[ ");
                        builder.append(" ]");
                        itemHolder.paymentMethodsView.setText(builder.toString());
                        itemHolder.paymentMethodsView.setVisibility(View.VISIBLE);
                    }

                    // Same rounding and colouring as the other lists, but no checkbox: every row
                    // is tappable whatever its amount.
                    double unformattedAmount = new BigDecimal(item.dueAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    if (unformattedAmount > 0) {
                        itemHolder.priceView.setText(UiUtils.formatMoney(item.dueAmount));
                        itemHolder.priceView.setTextColor(resources.getColor(R.color.red_cross_color));
                        itemHolder.currencyView.setTextColor(resources.getColor(R.color.red_cross_color));
                    } else {
                        if (unformattedAmount < 0) {
                            itemHolder.priceView.setText(UiUtils.formatMoney(Math.abs(unformattedAmount)) + " (" + resources.getString(R.string.credit) + ")");
                        } else {
                            itemHolder.priceView.setText(UiUtils.formatMoney(unformattedAmount));
                        }
                        itemHolder.priceView.setTextColor(resources.getColor(R.color.green));
                        itemHolder.currencyView.setTextColor(resources.getColor(R.color.green));
                    }
                    itemHolder.currencyView.setText(currencySymbol);

                    itemHolder.itemView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A negative due is sent with the credit flag; the amount is always
                            // the absolute value. For example, a due of -20 sends amount 20 with
                            // IS_CREDIT_AMOUNT true, and a due of 15 sends 15 with false.
                            final boolean isNegative = item.dueAmount < 0;
                            PayNowModel payNowModel = new PayNowModel();
                            payNowModel.teamId = teamId;
                            // Uses the activity's memberId for the model and its single member,
                            // not the row's memberId, even for rows from members listed in the
                            // response.
                            payNowModel.memberId = memberId;
                            payNowModel.amount = 0;
                            payNowModel.currencySymbol = currencySymbol;
                            payNowModel.amount = Math.abs(item.dueAmount);
                            ArrayList<PayNowMember> payNowMembers = new ArrayList<PayNowMember>();
                            PayNowMember payNowMember = new PayNowMember();
                            payNowMember.id = memberId;
                            payNowMember.entities = new ArrayList<PayNowEntity>();
                            payNowMember.entities.add(new PayNowEntity(item.paymentItemId, Math.abs(item.dueAmount)));
                            payNowMembers.add(payNowMember);
                            payNowModel.members = payNowMembers;

                            SelectedItems selectedItems = new SelectedItems();
                            selectedItems.items = new ArrayList<ItemSummary>();
                            selectedItems.items.add(new ItemSummary(item.memberPaymentItemId,
                                    item.name, item.quantity + "", currencySymbol + UiUtils.formatMoney(Math.abs(item.dueAmount))));

                            ArrayList<PaymentMethod> paymentMethods = null;
                            // The refund picker has no dismiss listener, so no selection flags are
                            // touched here.
                            dialog.dismiss();
                            // Passes the item's full method list, electronic or not.
                            if (item.paymentInfo != null) {
                                paymentMethods = item.paymentInfo.paymentMethods;
                            }

                            // start payment review activity for approval.
                            Intent paymentReviewIntent = new Intent(ViewPurchasedItemActivity.this, PaymentReviewActivity.class);
                            paymentReviewIntent.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
                            paymentReviewIntent.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems));
                            if (paymentMethods != null) {
                                paymentReviewIntent.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(paymentMethods));
                            }
                            paymentReviewIntent.putExtra("PaymentReviewActivity#PAYMENT_ENTITY", "paymentitem");
                            paymentReviewIntent.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", false);
                            paymentReviewIntent.putExtra("PaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
                            paymentReviewIntent.putExtra("PaymentReviewActivity#IS_GET_SELF_CARD", isGetSelfCard);
                            // Refund mode plus request code 1 means a successful refund also
                            // closes this screen through onActivityResult.
                            paymentReviewIntent.putExtra("PaymentReviewActivity#IS_REFUND", true);
                            paymentReviewIntent.putExtra("PaymentReviewActivity#IS_CREDIT_AMOUNT", isNegative);
                            startActivityForResult(paymentReviewIntent, 1);
                        }
                    });

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        itemHolder.thumbnailView.setBackgroundDrawable(resources.getDrawable(R.drawable.layer_list_empty_round_rect_borders));
                    } else {
                        itemHolder.thumbnailView.setBackground(resources.getDrawable(R.drawable.layer_list_empty_round_rect_borders));
                    }

                    ImageViewAware imageAware = new ImageViewAware(itemHolder.thumbnailView, false);
                    getImageLoader().displayImage((item.thumbnail != null ? item.thumbnail.url : null), imageAware, getDisplayOptions(false), new ImageFailListener(ViewPurchasedItemActivity.this, imageAware) {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view != null && view.getContext() != null && loadedImage != null) {
                                itemHolder.thumbnailView.setImageBitmap(loadedImage);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Header holder for type 0 rows in the refund picker.
         */
        private class HeaderHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public HeaderHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.TextView_header_title);
            }
        }

        /**
         * Refund row holder: the checkbox, details, attachment, delete and progress views are
         * hidden and the arrow made invisible, leaving a plain tappable row.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameView, priceView, dueDateView, currencyView, initialsView, paymentMethodsView;
            ImageView thumbnailView;

            public ItemHolder(View view) {
                super(view);
                itemView = view;

                nameView = (TextView) view.findViewById(R.id.TextView_purchased_item_name);
                priceView = (TextView) view.findViewById(R.id.TextView_purchased_item_price);
                dueDateView = (TextView) view.findViewById(R.id.TextView_purchased_item_due_date);
                currencyView = (TextView) view.findViewById(R.id.TextView_purchased_item_currency_symbol);
                thumbnailView = (ImageView) view.findViewById(R.id.ImageView_item_thumnail);
                View attachmentIcon = view.findViewById(R.id.ImageView_payment_item_attachment);
                attachmentIcon.setVisibility(View.GONE);
                View deleteIcon = view.findViewById(R.id.ImageView_action_delete);
                deleteIcon.setVisibility(View.GONE);
                View progressBar = view.findViewById(R.id.ProgressBar_image_load);
                progressBar.setVisibility(View.GONE);

                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);

                View checkBoxView = view.findViewById(R.id.CheckBox_select_item);
                checkBoxView.setVisibility(View.GONE);

                View rightArow = view.findViewById(R.id.ImageView_right_arrow);
                rightArow.setVisibility(View.INVISIBLE);

                TextView detailsView = (TextView) view.findViewById(R.id.TextView_view_item_details);
                detailsView.setVisibility(View.GONE);
                paymentMethodsView = (TextView) view.findViewById(R.id.TextView_supported_payment_methods);
            }
        }
    }

    /**
     * Asks for confirmation through dialog 116; its yes handler removes selectedItem, which the
     * caller must set first.
     */
    final void confirmDeleteItem() {
        Logger.logLine("ViewPurchasedItemActivity", "onDeleteButtonClicked()");
        final Resources resources = getResources();
        Bundle bundle = new Bundle(2);
        bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
        bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", resources.getString(R.string.want_to_remove_item));
        showCustomDialog(116, bundle);
    }

    /**
     * Shows a one-at-a-time AlertDialog and stores it in the dialog field. Id 116 gives yes/no for
     * removal, id 1 a single OK button, and any other id no buttons. A bundle missing either key
     * only logs.
     */
    private void showCustomDialog(int id, Bundle bundle) {
        if (bundle == null || !bundle.containsKey("ViewPurchasedItemActivity#DIALOG_TITLE") || !bundle.containsKey("ViewPurchasedItemActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("ViewPurchasedItemActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Consumes the first press of the search key, without repeats, while the dialog is
        // showing.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        // Setting Dialog Title
        builder.setTitle(bundle.getString("ViewPurchasedItemActivity#DIALOG_TITLE"));
        // Setting Dialog Message
        builder.setMessage(bundle.getString("ViewPurchasedItemActivity#DIALOG_MESSAGE"));
        switch (id) {
            case 116:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The buttons dismiss through the field, which already holds this dialog
                        // because it is assigned before show. Removal then runs with the stored
                        // item's memberPaymentItemId.
                        ViewPurchasedItemActivity.this.dialog.dismiss();
                        getItemLoader().removeItem(selectedItem.memberPaymentItemId, selectedItemPosition);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ViewPurchasedItemActivity.this.dialog.dismiss();
                    }
                });
                break;
            case 1:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ViewPurchasedItemActivity.this.dialog.dismiss();
                    }
                });
                break;
        }
        // The previous AlertDialog is dismissed before the field is replaced, so it can still be
        // dismissed and only the newest stays tracked for onPause.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        // A tap outside the dialog also closes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Background download of a file into local storage, then opening it with the given type when
     * the screen is not paused. Progress is shown before the download and hidden after it.
     */
    class FileDownloadTask extends AsyncTask<String, Void, Boolean> {
        private String fileName;
        private boolean isLoading;
        /**
         * Boxed Byte whose -1 default is replaced by the constructor argument, then passed to
         * openDownloadedFile.
         */
        private Byte fileType = (byte) -1;

        FileDownloadTask(byte fileType) {
            this.fileType = fileType;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final Activity activity = ViewPurchasedItemActivity.this;
            if (!activity.isFinishing()) {
                final String url = params[0];
                fileName = params[1];
                if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(url)) {
                    return false;
                }

                Response<ResponseBody> response;
                try {
                    Call<ResponseBody> call = RequestManager.getInstance().getFileService(activity).downloadFile(url);
                    // The blocking execute is used because doInBackground already runs off the
                    // main thread.
                    response = call.execute();
                } catch (IOException e) {
                    return false;
                }

                if (!response.isSuccessful()) {
                    Logger.recordMessage("ViewPurchasedItemActivity", "FileLoaderAsyncTask : RetrofitError");
                    return false;
                } else {
                    if (response.body() != null) {
                        boolean result = FileSystemHelper.copyStreamToFile(response.body().byteStream(), fileName);
                        return result ? true : false;
                    } else {
                        return false;
                    }
                }
            } else {
                Logger.logLine("ViewPurchasedItemActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The indicator is hidden even when the screen is paused; the early return below only
            // skips opening the file.
            isLoading = false;
            hideProgressIndicator();
            // While paused, the file is not opened.
            if (ViewPurchasedItemActivity.this.isPaused) return;
            // A false result is passed on too, so openDownloadedFile receives failures as well.
            FileSystemHelper.openDownloadedFile(result, fileName, fileType, ViewPurchasedItemActivity.this);
        }

        @Override
        protected void onPreExecute() {
            final Activity activity = ViewPurchasedItemActivity.this;
            if (!activity.isFinishing() && !isLoading) {
                isLoading = true;
                showProgressIndicator();
                super.onPreExecute();
            } else {
                Logger.logLine("ViewPurchasedItemActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
            }
        }
    }

    /**
     * One list entry. A title-only constructor makes a title row, the boolean one a section
     * header, and the item constructor derives the method counts and the due flag that the pickers
     * test.
     */
    private class PurchasedItemRow {
        TeamItem item;
        String memberId, memberName, title;
        boolean isSectionHeader, hasElectronicMethod, hasDue, selectionLocked;
        int paymentMethodCount, electronicMethodCount;
        ArrayList<PaymentMethod> paymentMethods;

        PurchasedItemRow(String title) {
            this.title = title;
        }

        PurchasedItemRow(String title, boolean isSectionHeader) {
            this.title = title;
            this.isSectionHeader = isSectionHeader;
        }

        PurchasedItemRow(TeamItem item, String memberId, String memberName) {
            this.item = item;
            this.memberId = memberId;
            this.memberName = memberName;
            // For methods [cash, card, online] with the last two electronic, paymentMethodCount is
            // 3, electronicMethodCount 2 and hasElectronicMethod true. paymentMethods refers to
            // the item's own list. Without payment info all stay zero, null or false.
            electronicMethodCount = 0;
            if (item.paymentInfo != null && item.paymentInfo.paymentMethods != null) {
                paymentMethodCount = item.paymentInfo.paymentMethods.size();
                paymentMethods = item.paymentInfo.paymentMethods;
                for (PaymentMethod method : paymentMethods) {
                    if (method.isElectronicPaymentMethod()) {
                        hasElectronicMethod = true;
                        electronicMethodCount++;
                    }
                }
            }

            // hasDue tests the unrounded due, so 0.004 sets it even though the lists round that to
            // zero and show the item as paid.
            if (item.dueAmount > 0) {
                hasDue = true;
            }
        }
    }

    /**
     * Caches Universal Image Loader's shared instance on first use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Two lazily built, cached option sets: avatar uses a person icon and the other a load
     * placeholder, for loading, empty and failed images alike. Both cache in memory and on disk
     * and decode as ARGB_8888.
     */
    private DisplayImageOptions getDisplayOptions(boolean avatar) {
        if (avatar) {
            if (avatarImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                avatarImageOptions = builder.build();
            }
            return avatarImageOptions;
        } else {
            if (defaultImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_load_img);
                builder.showImageForEmptyUri(R.drawable.ic_load_img);
                builder.showImageOnFail(R.drawable.ic_load_img);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                defaultImageOptions = builder.build();
            }
            return defaultImageOptions;
        }
    }

    /**
     * Recreates the loader if the field is null, so callers never get null.
     */
    private PurchasedItemLoader getItemLoader() {
        if (itemLoader == null) {
            itemLoader = new PurchasedItemLoader();
        }
        return itemLoader;
    }

    /**
     * Runs the list and remove requests. Its activity field works as an attached flag: null after
     * onPause, this screen after create, resume or an activity result.
     */
    private class PurchasedItemLoader {
        private Activity activity;

        /**
         * Starts one list request at a time. The flag and spinner are set first and then undone
         * when detached or offline, and each attached callback clears them again.
         */
        void loadItems() {
            Logger.logLine("ViewPurchasedItemActivity", "loadPurchasedItemList() mIsRefreshActive = " + ViewPurchasedItemActivity.this.isRefreshing);
            if (ViewPurchasedItemActivity.this.isRefreshing) {
                return;
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            ViewPurchasedItemActivity.this.isRefreshing = true;
            // Detached: the refresh state is undone and no request is sent.
            if (activity == null) {
                hideProgressIndicator();
                ViewPurchasedItemActivity.this.isRefreshing = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            // checkNetwork already reset the flag, progress and spinner and showed a dialog when
            // offline.
            if (!checkNetwork()) {
                return;
            }
            showProgressIndicator();
            final Resources resources = getResources();
            // The fourth argument passed to fetchTeamItems is always null.
            Call<TeamItemListResponse> call = RequestManager.getInstance().getTeamItemService(activity).
                    fetchTeamItems(teamId, memberId, isParent, null);
            // The call is kept in networkCalls until a callback removes it.
            networkCalls.add(call);
            call.enqueue(new Callback<TeamItemListResponse>() {
                @Override
                public void onFailure(Call<TeamItemListResponse> call, Throwable e) {
                    // When detached but not finishing, the flag, spinner and progress are reset so
                    // the next loadItems is not blocked. When detached and finishing, none of this
                    // is reset and the callback simply returns.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        ViewPurchasedItemActivity.this.isRefreshing = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    ViewPurchasedItemActivity.this.isRefreshing = false;
                    hideProgressIndicator();
                    Logger.logMessage("ViewPurchasedItemActivity", "loadPurchasedItemList(): ERROR Case");

                    // A canceled call fails quietly; other failures show a network-error dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", resources.getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TeamItemListResponse> call, Response<TeamItemListResponse> response) {
                    // resetTeamItemService runs first on every response, attached or not.
                    RequestManager.getInstance().resetTeamItemService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        ViewPurchasedItemActivity.this.isRefreshing = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    // The flag is cleared before any UI work, so code reached from here can start
                    // a new request.
                    ViewPurchasedItemActivity.this.isRefreshing = false;
                    Logger.logMessage("ViewPurchasedItemActivity", "loadPurchasedItemList(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        final TeamItemListResponse itemsResponse = response.body();
                        if (itemsResponse != null) {
                            // Success needs both an HTTP success and a body status of 200; another
                            // status only shows the body's error message when one exists.
                            if (itemsResponse.status == 200) {
                                Logger.logMessage("ViewPurchasedItemActivity", "loadPurchasedItemList : success 200");

                                currencySymbol = itemsResponse.currencySymbol;

                                // A missing item list becomes empty, so the later isEmpty checks
                                // never see null.
                                if (itemsResponse.items == null) {
                                    itemsResponse.items = new ArrayList<TeamItem>();
                                }
                                View duesView = findViewById(R.id.RelativeLayout_total_dues);
                                duesView.setVisibility(View.VISIBLE);
                                currencySymbolView.setText(itemsResponse.currencySymbol);
                                ArrayList<PurchasedItemRow> items = new ArrayList<PurchasedItemRow>();
                                // With 2 own items and one listed member with 1 item, the rows are
                                // a parent-dues header (2), an Items (2) title, 2 item rows with
                                // the activity's member, a member header (1), an Items (1) title,
                                // and 1 item row with that member's id and name. Without listed
                                // members the first header uses the member-dues text instead, and
                                // with no own items that whole block is left out.
                                if (itemsResponse.items != null && !itemsResponse.items.isEmpty()) {
                                    if(itemsResponse.members != null && !itemsResponse.members.isEmpty()) {
                                        items.add(new PurchasedItemRow(getString(R.string.parent_dues_items) + " (" + itemsResponse.items.size() + ")", true));
                                    } else {
                                        items.add(new PurchasedItemRow(getString(R.string.member_dues_items) + " (" + itemsResponse.items.size() + ")", true));
                                    }
                                    items.add(new PurchasedItemRow(activity.getResources().getString(R.string.items) + " (" + itemsResponse.items.size() + ")"));
                                    for (TeamItem item : itemsResponse.items) {
                                        items.add(new PurchasedItemRow(item, memberId, memberName));
                                    }
                                }

                                if (itemsResponse.members != null && !itemsResponse.members.isEmpty()) {

                                    for (TeamItemMember member : itemsResponse.members) {
                                        // Listed members without items add no rows at all.
                                        if (member.items != null && !member.items.isEmpty()) {

                                        // The count is appended to the label string first; the
                                        // result is then formatted with the member's name from
                                        // getFullNameWithYouIndicator.
                                        items.add(new PurchasedItemRow(String.format(
                                                getString(R.string.child_name_label) + " (" + member.items.size() + ")", member.getFullNameWithYouIndicator(getString(R.string.you))), true));
                                        if (member.items != null && !member.items.isEmpty()) {
                                            items.add(new PurchasedItemRow(activity.getResources().getString(R.string.items) + " (" + member.items.size() + ")"));
                                            for (TeamItem item : member.items) {
                                                items.add(new PurchasedItemRow(item, member.memberId, member.getFullNameWithYouIndicator(resources.getString(R.string.you))));
                                            }
                                        }
                                    }
                                }
                                }
                                // The totals come from the server response, not from the rows;
                                // setTotalDueAmount runs before the adapter update.
                                totalRemaining = itemsResponse.totalRemaining;
                                totalCredit = itemsResponse.totalCredit;
                                setTotalDueAmount(items);
                                // Reusing the adapter keeps the same object, so later getItems
                                // calls in the pickers see the new list.
                                if (itemAdapter != null) {
                                    itemAdapter.setItems(items);
                                    itemAdapter.notifyDataSetChanged();
                                } else {
                                    itemAdapter = new PurchasedItemAdapter(items);
                                    recyclerView.setAdapter(itemAdapter);
                                }

                                // The pending item opens only for managers and only when it
                                // matches one of the member's own items. The id is cleared once
                                // any own items exist, so at most one detail screen opens per
                                // stored id.
                                if (canManagePayment) {
                                    if (!itemsResponse.items.isEmpty()) {
                                        TeamItem teamItem = null;
                                        for (TeamItem item : itemsResponse.items) {
                                            if (!TextUtils.isEmpty(pendingMemberPaymentItemId) && item.memberPaymentItemId.equals(pendingMemberPaymentItemId)) {
                                                teamItem = item;
                                                break;
                                            }
                                        }
                                        pendingMemberPaymentItemId = null;
                                        if (teamItem != null) {
                                            Logger.logMessage("ViewPurchasedItemActivity", "Show member payment item status screen");
                                            Intent intent = new Intent(ViewPurchasedItemActivity.this, PurchasedItemDetailActivity.class);
                                            intent.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
                                            intent.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                                            intent.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", enableCardHandlingForMember);
                                            intent.putExtra("PurchasedItemDetailActivity#IS_GET_SELF_CARD", isGetSelfCard);
                                            intent.putExtra("PurchasedItemDetailActivity#IS_PAYNOW_VISIBLE", isPayNowVisible);
                                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID", teamItem.memberPaymentItemId);
                                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_PAYMENT_ITEM_ID", teamItem.paymentItemId);
                                            intent.putExtra("PurchasedItemDetailActivity#IMAGE_URL_BIG", teamItem.bigImage != null ? teamItem.bigImage.url : null);
                                            intent.putExtra("PurchasedItemDetailActivity#IMAGE_URL_THUMB", teamItem.thumbnail != null ? teamItem.thumbnail.url : null);
                                            intent.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_NAME", memberName);
                                            intent.putExtra("PurchasedItemDetailActivity#MEMBER_ID", memberId);
                                            intent.putExtra("PurchasedItemDetailActivity#TEAM_NAME", teamName);
                                            intent.putExtra("PurchasedItemDetailActivity#TEAM_ID", teamId);

                                            startActivity(intent);
                                        }
                                    }
                                }
                            } else {
                                Logger.logMessage("ViewPurchasedItemActivity", "loadPurchasedItemList(): Success Case: error case");
                                if (itemsResponse.error != null) {
                                    Logger.logMessage("ViewPurchasedItemActivity", "code = " + itemsResponse.error.code);
                                    Logger.logMessage("ViewPurchasedItemActivity", "msg = " + itemsResponse.error.msg);
                                    showMessageText(itemsResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("ViewPurchasedItemActivity", "loadPurchasedItemList(): Un-success Case: " + response.message());
                        // A failed HTTP response shows the parsed error message when there is one,
                        // otherwise the generic network error.
                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage("ViewPurchasedItemActivity", "code = " + errorResponse.error.code);
                            Logger.logMessage("ViewPurchasedItemActivity", "msg = " + errorResponse.error.msg);
                            showMessageText(errorResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage("ViewPurchasedItemActivity", "loadPurchasedItemList(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                    // Every attached response path ends with the progress hidden and the pull
                    // spinner stopped.
                    hideProgressIndicator();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }

        /**
         * Removes one assigned item on the server and reloads the list on success. It uses the
         * same isRefreshing guard as loadItems but does not touch the pull spinner.
         */
        void removeItem(String memberPaymentItemId, final int position) {
            Logger.logLine("ViewPurchasedItemActivity", "removeItem() mIsRefreshActive = " + ViewPurchasedItemActivity.this.isRefreshing);
            if (ViewPurchasedItemActivity.this.isRefreshing) {
                return;
            }
            ViewPurchasedItemActivity.this.isRefreshing = true;
            // Detached: the flag is undone and no request is sent.
            if (activity == null) {
                hideProgressIndicator();
                ViewPurchasedItemActivity.this.isRefreshing = false;
                return;
            }
            if (!checkNetwork()) {
                return;
            }
            showProgressIndicator();
            final Resources resources = getResources();
            Call<CommonResponse> call = RequestManager.getInstance().getTeamItemService(activity).
                    removeTeamItem(memberPaymentItemId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    // When detached but not finishing, the flag and progress are reset; the
                    // callback then returns without a message.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        ViewPurchasedItemActivity.this.isRefreshing = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    // The flag is cleared before the success branch, so the reload below is not
                    // blocked by this request.
                    ViewPurchasedItemActivity.this.isRefreshing = false;
                    Logger.logMessage("ViewPurchasedItemActivity", "removeItem(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        final CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage("ViewPurchasedItemActivity", "removeItem : success 200");
                                // Logs an analytics event named team_item_removed_from_member with
                                // the removed item's id before reloading.
                                AnalyticsEvents.logTeamItemDetails(activity, "team_item_removed_from_member", null, null, memberPaymentItemId);

                                getItemLoader().loadItems();
                            } else {
                                Logger.logMessage("ViewPurchasedItemActivity", "removeItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("ViewPurchasedItemActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("ViewPurchasedItemActivity", "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        // Failures show the server's message when one can be parsed, otherwise the
                        // item-delete-failed text.
                        Logger.logMessage("ViewPurchasedItemActivity", "removeItem(): Un-success Case: " + response.message());
                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage("ViewPurchasedItemActivity", "code = " + errorResponse.error.code);
                            Logger.logMessage("ViewPurchasedItemActivity", "msg = " + errorResponse.error.msg);
                            showMessageText(errorResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_item_delete_failed);
                        }
                    } else {
                        Logger.logMessage("ViewPurchasedItemActivity", "removeItem(): Un-success Case");
                        showMessageRes(R.string.network_error_item_delete_failed);
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable e) {
                    // Same detached handling as the list request; a canceled call shows no dialog.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        ViewPurchasedItemActivity.this.isRefreshing = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    ViewPurchasedItemActivity.this.isRefreshing = false;
                    hideProgressIndicator();
                    Logger.logMessage("ViewPurchasedItemActivity", "removeItem(): ERROR Case");
                    if (!call.isCanceled()) {
                        final Bundle bundle = new Bundle(2);
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                        bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", resources.getString(R.string.network_error_item_delete_failed));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Returns false without a dialog when detached. When offline it resets the flag, progress
         * and spinner, shows the network dialog through showCustomDialog, and returns false.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            }
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(activity);
            if (!isNetworkAvailable) {
                Logger.logMessage("ViewPurchasedItemActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                ViewPurchasedItemActivity.this.isRefreshing = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                final Bundle bundle = new Bundle(2);
                bundle.putString("ViewPurchasedItemActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("ViewPurchasedItemActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
            }
            return isNetworkAvailable;
        }

        /**
         * Called with null from onPause and with the activity from onCreate, onResume and
         * onActivityResult; every callback checks it before touching the UI.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

}
