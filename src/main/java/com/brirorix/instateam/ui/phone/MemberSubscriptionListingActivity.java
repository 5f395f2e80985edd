/*
 * Shows the subscription items of one member, and of any linked members, as fetched from the
 * subscription service. From each row the user can subscribe, unsubscribe, remove the member from
 * the item or open its details. The inner presenter sends every network request. Its activity
 * reference is set in onResume and cleared in onPause, and callbacks skip UI work while it is
 * null. A single shared refreshActive flag lets only one request run at a time. Subscribing takes
 * two steps: loadPaymentCards opens a card screen with request code 1, onActivityResult stores the
 * chosen card and sets subscribeAfterCardLink, and the next onResume calls subscribeForMember
 * instead of reloading the list.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberSubscriptionListResponse;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.Subscription;
import com.brirorix.instateam.model.SubscriptionMember;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity reads its settings from intent extras on a fresh start and from the saved bundle
 * after recreation. It then reloads the list on every resume, unless a card selection has just
 * come back.
 */
public class MemberSubscriptionListingActivity extends BaseActivity {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "MemberSubscriptionListingActivity";

    /**
     * Each key below is used both as an intent extra name, read on a fresh start, and as a
     * saved-state key, so the extras must be supplied under these exact strings.
     * SELECTED_SUBSCRIPTION is only written to and read from saved state.
     */
    private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = "MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String STRING_EXTRA_MEMBER_ID = "MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID";
    private static final String STRING_EXTRA_MEMBER_NAME = "MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME";
    private static final String BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT = "MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT";
    private static final String BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD = "MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD";
    private static final String BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER = "MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER";
    private static final String BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE = "MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE";
    private static final String TEAM_NAME = "MemberSubscriptionListingActivity#TEAM_NAME";
    private static final String TEAM_CODE = "MemberSubscriptionListingActivity#TEAM_CODE";
    private static final String IS_PARENT = "MemberSubscriptionListingActivity#IS_PARENT";
    private static final String IS_GET_SELF_CARD = "MemberSubscriptionListingActivity#IS_GET_SELF_CARD";
    private static final String IS_PAYMENT_GATEWAY_IS_PAYPAL = "MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL";
    private static final String SELECTED_SUBSCRIPTION = "MemberSubscriptionListingActivity#SELECTED_SUBSCRIPTION";
    /**
     * Sent unchanged as the teamId parameter of the list request. It is also passed on to the card
     * screens and to analytics.
     */
    private String teamIdWithComma;
    private String memberId;
    private String memberName;
    private String teamName;
    private String teamCode;
    /**
     * Controls three things: whether rows show the delete button, whether an active subscription
     * can be unsubscribed from its row, and, together with isGetSelfCard being false, whether card
     * requests carry this member and team.
     */
    private boolean canManagePayment;
    private boolean canManageStripeAndCard;
    private boolean enableCardHandlingForMember;
    private boolean isPayNowVisible;
    private boolean isParent;
    /**
     * When true, card lookups and card screens get no member or team id, even if canManagePayment
     * is set.
     */
    private boolean isGetSelfCard;
    /**
     * When true, every row hides its status text and its subscribe button.
     */
    private boolean isPaymentGatewayPaypal;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CustomRecyclerView recyclerView;
    private SubscriptionAdapter adapter;
    /**
     * Set at the start of each presenter request and cleared when the request completes or is
     * refused. While it is set, every other presenter request returns at once without queueing, so
     * at most one of these requests is in flight.
     */
    private boolean refreshActive;
    /**
     * Taken from the last successful list response and put in front of every amount the adapter
     * shows. The adapter is created or refilled only after this is assigned.
     */
    private String currencySymbol;

    /**
     * Card returned by the card screen through onActivityResult. subscribeForMember sends its id
     * as cardId.
     */
    private PaymentCard selectedCard;
    /**
     * Item the user chose to subscribe to. loadPaymentCards sets it before the card screen opens,
     * and it is kept across recreation as JSON so that subscribeForMember can still read it later.
     */
    private Subscription selectedSubscription;
    /**
     * Set in onActivityResult once a card arrives and cleared by the next onResume, which
     * subscribes instead of reloading the list.
     */
    private boolean subscribeAfterCardLink;

    /**
     * Holds the activity reference that every request and callback checks before touching the UI.
     */
    private SubscriptionPresenter presenter;

    /**
     * Returns the presenter, creating it if it has not been made yet.
     */
    private SubscriptionPresenter getPresenter() {
        if (presenter == null) {
            presenter = new SubscriptionPresenter();
        }
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine(TAG, "onCreate()");

        setContentView(R.layout.activity_member_subscription_listing);

        // A null bundle means a fresh start, so values come from the launching intent. Otherwise
        // the activity is being recreated and the values written in onSaveInstanceState are used.
        if (savedInstanceState == null) {
            // read the values passed by the launching intent
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // If the intent has no extras, the fields keep their defaults: null strings and
                // false flags.
                if (bundle != null) {
                    teamIdWithComma = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                    memberId = intent.getStringExtra(STRING_EXTRA_MEMBER_ID);
                    memberName = intent.getStringExtra(STRING_EXTRA_MEMBER_NAME);
                    teamName = intent.getStringExtra(TEAM_NAME);
                    teamCode = intent.getStringExtra(TEAM_CODE);
                    canManagePayment = intent.getBooleanExtra(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT, false);
                    canManageStripeAndCard = intent.getBooleanExtra(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, false);
                    enableCardHandlingForMember = intent.getBooleanExtra(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER, false);
                    isPayNowVisible = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE, false);
                    isParent = intent.getBooleanExtra(IS_PARENT, false);
                    isGetSelfCard = intent.getBooleanExtra(IS_GET_SELF_CARD, false);
                    isPaymentGatewayPaypal = intent.getBooleanExtra(IS_PAYMENT_GATEWAY_IS_PAYPAL, false);
                }
            }
        } else {
            // restore members from saved instance
            teamIdWithComma = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            memberId = savedInstanceState.getString(STRING_EXTRA_MEMBER_ID);
            memberName = savedInstanceState.getString(STRING_EXTRA_MEMBER_NAME);
            teamName = savedInstanceState.getString(TEAM_NAME);
            teamCode = savedInstanceState.getString(TEAM_CODE);
            canManagePayment = savedInstanceState.getBoolean(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT);
            canManageStripeAndCard = savedInstanceState.getBoolean(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD);
            enableCardHandlingForMember = savedInstanceState.getBoolean(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER);
            isPayNowVisible = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE);
            isParent = savedInstanceState.getBoolean(IS_PARENT);
            isGetSelfCard = savedInstanceState.getBoolean(IS_GET_SELF_CARD);
            isPaymentGatewayPaypal = savedInstanceState.getBoolean(IS_PAYMENT_GATEWAY_IS_PAYPAL);
            // The chosen subscription is stored as Gson JSON. A missing entry leaves
            // selectedSubscription null.
            String subscriptionJson = savedInstanceState.getString(SELECTED_SUBSCRIPTION);
            if (subscriptionJson != null) {
                selectedSubscription = new Gson().fromJson(subscriptionJson, Subscription.class);
            }
        }

        // Created after the fields are restored. The presenter cannot send requests until onResume
        // gives it this activity.
        presenter = new SubscriptionPresenter();

        // The action bar subtitle uses memberName, so this must run after the fields above are
        // filled.
        initActionBar();
        bindViews();

        AdView mAdView = findViewById(R.id.ad_view);
        loadBannerAd(mAdView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState()");
        outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamIdWithComma);
        outState.putString(STRING_EXTRA_MEMBER_ID, memberId);
        outState.putString(TEAM_NAME, teamName);
        outState.putString(TEAM_CODE, teamCode);
        outState.putBoolean(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT, canManagePayment);
        outState.putBoolean(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, canManageStripeAndCard);
        outState.putBoolean(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER, enableCardHandlingForMember);
        outState.putBoolean(BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE, isPayNowVisible);
        outState.putBoolean(IS_PARENT, isParent);
        outState.putBoolean(IS_GET_SELF_CARD, isGetSelfCard);
        outState.putBoolean(IS_PAYMENT_GATEWAY_IS_PAYPAL, isPaymentGatewayPaypal);
        outState.putString(STRING_EXTRA_MEMBER_NAME, memberName);
        // Written as Gson JSON to match the restore in onCreate. Null is stored when nothing is
        // selected, and onCreate then skips parsing.
        outState.putString(SELECTED_SUBSCRIPTION, selectedSubscription == null ? null : new Gson().toJson(selectedSubscription));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        Logger.logLine(TAG, "onPause()");
        // Detaching the presenter makes callbacks that are still in flight skip UI work. It also
        // makes new requests return early until onResume attaches the presenter again.
        getPresenter().setActivity(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logLine(TAG, "onResume()");
        // Attaching must happen before the requests below, because every presenter request returns
        // early while its activity is null.
        getPresenter().setActivity(this);
        // After a card comes back from the card screen, this subscribes instead of reloading, and
        // subscribeForMember reloads the list itself on success. If the flag is set but no card
        // was parsed, nothing is loaded on this resume.
        if (subscribeAfterCardLink) {
            Logger.logLine(TAG, "onResume(): Subscribe");
            subscribeAfterCardLink = false;
            if(selectedCard != null) {
                getPresenter().subscribeForMember();
            }
        } else {
            // Runs on the first start and on every return from another screen, such as the detail
            // screen, so the list shows any changes made there.
            getPresenter().loadMemberSubscriptions();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        // Android delivers onActivityResult before onResume, so the presenter is attached here
        // already for the handling below.
        getPresenter().setActivity(MemberSubscriptionListingActivity.this);
        if (!isFinishing()) {
            hideProgressIndicator();
            if (resultCode == Activity.RESULT_OK) {
                // 1: a card was selected or added for the subscription
                if (requestCode == 1) {
                    if (data != null) {
                        // The card arrives as Gson JSON under this extra key. An empty or missing
                        // value leaves selectedCard and the flag unchanged, so no subscription
                        // follows.
                        String json = data.getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL");
                        Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_LINK_CARD : " + json);
                        if (!TextUtils.isEmpty(json)) {
                            selectedCard = new Gson().fromJson(json, PaymentCard.class);

                            //go ahead with subscription
                            subscribeAfterCardLink = true;
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        // Removes any existing items before the base class handles the menu, so this screen adds
        // no actions of its own.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            // The up arrow enabled in initActionBar simply closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");

        // Enables the up arrow that onOptionsItemSelected handles and shows the member's name as
        // the subtitle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(memberName);
    }

    private void bindViews() {
        Logger.logLine(TAG, "bindViews()");

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_item_list);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout_item_list);

        final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Tells the swipe layout whether the list can still scroll up. While this returns true, a
        // pull gesture scrolls the list instead of starting a refresh.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int count = 0;
                if (adapter != null) {
                    count = adapter.getItemCount();
                }
                // The list counts as scrolled when it has rows and row 0 is not fully visible, or
                // when the first child's top sits below the list's top edge. A result of -1, which
                // means no row is fully visible, also counts as scrolled. Example: when rows 1 to
                // 5 are fully visible, findFirstCompletelyVisibleItemPosition returns 1, so
                // canScroll is true and no refresh starts.
                boolean canScroll = ((count != 0) && (layoutManager.findFirstCompletelyVisibleItemPosition() != 0))
                        || ((count == 0) && (layoutManager.findFirstCompletelyVisibleItemPosition() > 0))
                        || ((layoutManager.getChildAt(0) != null) && (layoutManager.getChildAt(0).getTop() > 0));

                if (canScroll) {
                    return true;
                }
                return false;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage(TAG, "onRefresh()");
                // The swipe spinner stops at once, and loadMemberSubscriptions shows the screen's
                // own progress indicator instead. If a request is already running, this reload is
                // dropped.
                swipeRefreshLayout.setRefreshing(false);
                getPresenter().loadMemberSubscriptions();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
    }

    /**
     * Sends the screen's network requests, all in the same way. A request is refused if another
     * one holds refreshActive or no activity is attached. Otherwise it checks the connection,
     * shows progress and keeps the call in networkCalls. The callback then releases the flag and
     * shows either the result or an error.
     */
    private class SubscriptionPresenter {

        /**
         * Set by onResume and cleared by onPause. Callbacks test it to decide whether they may
         * touch the UI.
         */
        private Activity activity;

        void setActivity(final Activity activity) {
            this.activity = activity;
        }

        void loadMemberSubscriptions() {

            Logger.logLine(TAG, "getMemberSubscriptionList() mIsRefreshActive = " + refreshActive);

            // Another request is running, so this one is dropped rather than queued.
            if (refreshActive) {
                return;
            }
            refreshActive = true;

            // The screen is paused, so the flag just taken is released and nothing is sent.
            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            // When there is no connection, checkNetwork clears the flag and shows a message
            // itself.
            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // isParent reaches the server as the text "true" or "false" in the members parameter.
            Map<String, String> map = new HashMap<String, String>(3);
            map.put("teamId", teamIdWithComma);
            map.put("memberId", memberId);
            map.put("members", "" + isParent);

            Call<MemberSubscriptionListResponse> call = RequestManager.getInstance().getSubscriptionService(activity).getMemberSubscriptionItems(map);

            // The call stays in networkCalls until one of the callbacks below removes it.
            networkCalls.add(call);
            call.enqueue(new Callback<MemberSubscriptionListResponse>() {
                @Override
                public void onFailure(Call<MemberSubscriptionListResponse> call, Throwable t) {
                    // Detached but not finishing: only the flag and the call tracking are
                    // released, and nothing is shown. The check after this stops any further work
                    // whenever no activity is attached.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "getMemberSubscriptionList(): ERROR Case");
                    // A cancelled call also ends up in onFailure; no error message is shown for
                    // it.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }

                @Override
                public void onResponse(Call<MemberSubscriptionListResponse> call, Response<MemberSubscriptionListResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    Logger.logMessage(TAG, "getMemberSubscriptionList(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        MemberSubscriptionListResponse dataModel = response.body();
                        if (dataModel != null) {
                            // HTTP success alone is not enough. The body's own status must be 200,
                            // or else the body's error message is shown if it has one.
                            if (dataModel.status == 200) {
                                Logger.logMessage(TAG, "getMemberSubscriptionList : success 200");

                                currencySymbol = dataModel.currencySymbol;

                                // A missing item list is treated as an empty one.
                                if(dataModel.subscriptionItems == null) {
                                    dataModel.subscriptionItems = new ArrayList<>();
                                }

                                // An item id stored for opening directly is read and cleared right
                                // away, so a later reload does not open its detail screen again.
                                String memberSubscriptionIdOpenToDirect = PreferenceStore.getNotificationSubscriptionMemberId();
                                PreferenceStore.setNotificationSubscriptionMemberId(null);

                                ArrayList<ListItem> listItems = new ArrayList<>();
                                Subscription selectedItem = null;
                                // The first section holds this member's own items under a label
                                // with their count. The parent wording is used when linked members
                                // are present. Example: 3 items give the label followed by " (3)".
                                if (dataModel.subscriptionItems != null && !dataModel.subscriptionItems.isEmpty()) {
                                    if (dataModel.members != null && !dataModel.members.isEmpty()) {
                                        listItems.add(new ListItem(getString(R.string.parent_dues_items) + " (" + dataModel.subscriptionItems.size() + ")", true));
                                    } else {
                                        listItems.add(new ListItem(getString(R.string.member_dues_items) + " (" + dataModel.subscriptionItems.size() + ")", true));
                                    }
                                    for (Subscription item : dataModel.subscriptionItems) {
                                        listItems.add(new ListItem(item, memberId, memberName));
                                        // A later match overwrites an earlier one, so the last row
                                        // with the stored id is the one that opens.
                                        if(memberSubscriptionIdOpenToDirect != null && memberSubscriptionIdOpenToDirect.equals(item.memberSubscriptionItemId)) {
                                            selectedItem = item;
                                        }
                                    }
                                }
                                // Each linked member who has items adds a header followed by their
                                // rows. Members without items add nothing.
                                if (dataModel.members != null && !dataModel.members.isEmpty()) {
                                    for (SubscriptionMember member : dataModel.members) {
                                        if (member.subscriptionItems != null && !member.subscriptionItems.isEmpty()) {
                                            // The count is appended to the label before
                                            // String.format runs, so any placeholder in the label
                                            // receives the member's name with the you indicator.
                                            listItems.add(new ListItem(String.format(getString(R.string.child_name_label) + " (" + member.subscriptionItems.size() + ")", member.getFullNameWithYouIndicator(getString(R.string.you))), true));
                                            if (member.subscriptionItems != null && !member.subscriptionItems.isEmpty()) {
                                                for (Subscription item : member.subscriptionItems) {
                                                    listItems.add(new ListItem(item, member.memberId, member.getFullNameWithYouIndicator(getResources().getString(R.string.you))));
                                                    if(memberSubscriptionIdOpenToDirect != null && memberSubscriptionIdOpenToDirect.equals(item.memberSubscriptionItemId)) {
                                                        selectedItem = item;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // The existing adapter is kept and given the new list.
                                // notifyDataSetChanged then redraws every row.
                                if (adapter != null) {
                                    adapter.setItems(listItems);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new SubscriptionAdapter(listItems);
                                    recyclerView.setAdapter(adapter);
                                }

                                // The empty message shows only when no header or row was built,
                                // that is, when neither this member nor any linked member has
                                // items.
                                findViewById(R.id.TextView_list_empty_msg).setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);

                                // open the detail screen of the stored item, if it is in the list
                                if(selectedItem != null) {
                                    // Runs after the list is filled, so going back from the detail
                                    // screen lands on the filled listing.
                                    openSubscriptionDetail(selectedItem.memberSubscriptionItemId);
                                }
                            } else {
                                Logger.logMessage(TAG, "getMemberSubscriptionList(): Success Case: error case");
                                if (dataModel.error != null) {
                                    Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                    Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                    showMessageText(dataModel.error.msg);
                                }
                            }
                        }
                    } else {
                        // For a non-success HTTP status, the error body is parsed as
                        // CommonResponse to show the server's message. The generic network error
                        // is the fallback.
                        if (response != null) {
                            Logger.logMessage(TAG, "getMemberSubscriptionList(): Un-success Case: " + response.message());
                            CommonResponse dataModel = ResponseParser.parseCommonResponse(response.errorBody());
                            if (dataModel != null && dataModel.error != null) {
                                Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                showMessageText(dataModel.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "getMemberSubscriptionList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    // Progress is hidden on every attached path that reaches here, including a
                    // null body or a status other than 200.
                    hideProgressIndicator();
                }
            });
        }

        /**
         * Starts the subscribe flow for an inactive item. It fetches the cards that can be used
         * and opens a card screen, whose result comes back through onActivityResult with request
         * code 1.
         */
        void loadPaymentCards(Subscription selectedSubscription) {
            Logger.logMessage(TAG, "loadPaymentCards()");

            if (refreshActive) {
                return;
            }
            refreshActive = true;

            if (activity == null) {
                refreshActive = false;
                return;
            }

            if (!checkNetwork()) {
                refreshActive = false;
                return;
            }

            showProgressIndicator();

            // Stored on the activity so that subscribeForMember can use it after the card screen
            // returns.
            MemberSubscriptionListingActivity.this.selectedSubscription = selectedSubscription;

            // Member and team ids are sent only when the user manages payments and is not fetching
            // their own cards. Otherwise both stay null.
            String memberId = null, teamId = null;
            if(canManagePayment && !isGetSelfCard) {
                memberId = MemberSubscriptionListingActivity.this.memberId;
                teamId = teamIdWithComma;
            }

            Call<PaymentCardsResponse> call = RequestManager.getInstance().getPaymentService(activity).getPaymentCards(memberId, teamId, false);

            networkCalls.add(call);
            call.enqueue(new Callback<PaymentCardsResponse>() {
                @Override
                public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {
                    // The payment service is reset before any state check, so the reset also
                    // happens when the screen is detached.
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    // Unlike the list request, this callback also stops when the activity is
                    // finishing.
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    Logger.logMessage(TAG, "loadPaymentCards(): ERROR Case");
                    // A cancelled call gets no message. Any other failure shows the titled
                    // network-unavailable message rather than the generic network error.
                    if (!call.isCanceled()) {
                        showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {
                    RequestManager.getInstance().resetPaymentService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null || isFinishing()) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;

                    Logger.logMessage(TAG, "loadPaymentCards(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        PaymentCardsResponse dataModel = response.body();
                        if (dataModel != null) {
                            if (dataModel.status == 200) {
                                Logger.logMessage(TAG, "User Cards downloaded");
                                // Progress is hidden before the next screen starts, so it does not
                                // stay up behind the card screen.
                                hideProgressIndicator();

                                List<PaymentCard> cards = dataModel.cards;
                                // If saved cards exist, the user picks one. If there are none, the
                                // add-card screen opens with its save option hidden and auto-save
                                // on. Both screens use request code 1, the only code
                                // onActivityResult handles.
                                if (cards != null && !cards.isEmpty()) {
                                    Intent intent = new Intent(MemberSubscriptionListingActivity.this, PaymentMethodActivity.class);
                                    if(canManagePayment && !isGetSelfCard) {
                                        intent.putExtra("PaymentMethodActivity#TEAM_ID", MemberSubscriptionListingActivity.this.teamIdWithComma);
                                        intent.putExtra("PaymentMethodActivity#MEMBER_ID", MemberSubscriptionListingActivity.this.memberId);
                                    }
                                    intent.putExtra("PaymentMethodActivity#SELECT_CARD", true);
                                    intent.putExtra("PaymentMethodActivity#ONLY_CAN_SELECT_CARD", true);
                                    startActivityForResult(intent, 1);
                                } else {
                                    Intent intent = new Intent(MemberSubscriptionListingActivity.this, AddCreditCardActivity.class);
                                    if(canManagePayment && !isGetSelfCard) {
                                        intent.putExtra("AddCreditCardActivity#TEAM_ID", MemberSubscriptionListingActivity.this.teamIdWithComma);
                                        intent.putExtra("AddCreditCardActivity#MEMBER_ID", MemberSubscriptionListingActivity.this.memberId);
                                    }
                                    intent.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", false);
                                    intent.putExtra("AddCreditCardActivity#AUTO_SAVE_CARD", true);
                                    startActivityForResult(intent, 1);
                                }
                            } else {
                                Logger.logMessage(TAG, "loadPaymentCards(): Success Case: error case");
                                if (dataModel.error != null) {
                                    Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                    Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                    showMessageText(dataModel.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadPaymentCards(): Un-success Case: " + response.message());
                            CommonResponse dataModel = ResponseParser.parseCommonResponse(response.errorBody());
                            if (dataModel != null && dataModel.error != null) {
                                Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                showMessageText(dataModel.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadPaymentCards(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Subscribes the screen's member to selectedSubscription using selectedCard. onResume
         * calls this only after a non-null card has arrived.
         */
        void subscribeForMember() {
            Logger.logLine(TAG, "subscribeForMember() mIsRefreshActive = " + refreshActive);

            if (refreshActive) {
                return;
            }
            refreshActive = true;

            // Without a chosen subscription there is nothing to send, so the flag is released and
            // the method returns.
            if (activity == null || selectedSubscription == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            // When offline, checkNetwork clears refreshActive and shows the message.
            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // These are final so the callbacks can pass them to analytics once the request
            // succeeds.
            final String memberSubscriptionItemId, subscriptionId;
            memberSubscriptionItemId = selectedSubscription.memberSubscriptionItemId;
            subscriptionId = selectedSubscription.id;

            // memberId here is always the screen's own member, and cardId comes from the card
            // picked in the card screen.
            Map<String, String> requestBody = new HashMap<>(2);
            requestBody.put("memberId", memberId);
            requestBody.put("cardId", selectedCard.id);

            // The item id goes in the request path, separately from the body map.
            Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(activity).subscribeMember(memberSubscriptionItemId, requestBody);

            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "subscribeForMember(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    // The flag is released before the success branch, so the reload below passes
                    // the busy check in loadMemberSubscriptions instead of being dropped.
                    refreshActive = false;
                    Logger.logMessage(TAG, "subscribeForMember(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse dataModel = response.body();
                        if (dataModel != null) {
                            if (dataModel.status == 200) {
                                Logger.logMessage(TAG, "subscribeForMember : success 200");

                                // Logs the team, subscription and item ids to analytics under the
                                // assign event.
                                AnalyticsEvents.logEventDetails(activity, "subscription_assign_to_member", teamIdWithComma, subscriptionId, memberSubscriptionItemId);
                                ToastUtils.showToast(R.string.member_subscribed_successfully, MemberSubscriptionListingActivity.this, false);
                                loadMemberSubscriptions();
                            } else {
                                Logger.logMessage(TAG, "subscribeForMember(): Success Case: error case");
                                if (dataModel.error != null) {
                                    Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                    Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                    showMessageText(dataModel.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logMessage(TAG, "subscribeForMember(): Un-success Case: " + response.message());
                            CommonResponse dataModel = ResponseParser.parseCommonResponse(response.errorBody());
                            if (dataModel != null && dataModel.error != null) {
                                Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                showMessageText(dataModel.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "subscribeForMember(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    hideProgressIndicator();
                }
            });
        }

        /**
         * Ends an active subscription for the given row, once the user has confirmed in the row's
         * dialog. On success it shows a toast and reloads the list.
         */
        void unsubscribeMember(Subscription subscription) {
            Logger.logLine(TAG, "unsubscribeMember() mIsRefreshActive = " + refreshActive);

            if (refreshActive) {
                return;
            }
            refreshActive = true;

            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            final String memberSubscriptionItemId, subscriptionId;
            memberSubscriptionItemId = subscription.memberSubscriptionItemId;
            // The ids are read before the call, so the callback logs this row's values.
            subscriptionId = subscription.id;

            Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(activity).unsubscribeMember(memberSubscriptionItemId);

            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "unsubscribeMember(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    Logger.logMessage(TAG, "unsubscribeMember(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse dataModel = response.body();
                        if (dataModel != null) {
                            if (dataModel.status == 200) {
                                Logger.logMessage(TAG, "unsubscribeMember : success 200");

                                // Uses the same analytics event name that deleteMemberSubscription
                                // logs.
                                AnalyticsEvents.logEventDetails(activity, "subscription_removed_from_member", teamIdWithComma, subscriptionId, memberSubscriptionItemId);
                                ToastUtils.showToast(R.string.unsubscribed_successfully, MemberSubscriptionListingActivity.this, false);
                                loadMemberSubscriptions();
                            } else {
                                Logger.logMessage(TAG, "unsubscribeMember(): Success Case: error case");
                                if (dataModel.error != null) {
                                    Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                    Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                    showMessageText(dataModel.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logMessage(TAG, "unsubscribeMember(): Un-success Case: " + response.message());
                            CommonResponse dataModel = ResponseParser.parseCommonResponse(response.errorBody());
                            if (dataModel != null && dataModel.error != null) {
                                Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                showMessageText(dataModel.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "unsubscribeMember(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    hideProgressIndicator();
                }
            });
        }

        /**
         * Removes the member from an item through removeMember. It is called from the delete
         * confirmation with the item id and the subscription id, and on success it shows a toast
         * and reloads the list.
         */
        void deleteMemberSubscription(final String memberSubscriptionItemId, final String subscriptionId) {

            Logger.logLine(TAG, "deleteMemberSubscription() mIsRefreshActive = " + refreshActive);

            if (refreshActive) {
                return;
            }
            refreshActive = true;

            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(activity).removeMember(memberSubscriptionItemId);

            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "deleteMemberSubscription(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    // Released here too, before the success branch, so the reload after a
                    // successful removal is not blocked.
                    refreshActive = false;
                    Logger.logMessage(TAG, "deleteMemberSubscription(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse dataModel = response.body();
                        if (dataModel != null) {
                            if (dataModel.status == 200) {
                                Logger.logMessage(TAG, "deleteMemberSubscription : success 200");

                                AnalyticsEvents.logEventDetails(activity, "subscription_removed_from_member", teamIdWithComma, subscriptionId, memberSubscriptionItemId);
                                ToastUtils.showToast(R.string.member_removed_successfully, MemberSubscriptionListingActivity.this, false);
                                loadMemberSubscriptions();
                            } else {
                                Logger.logMessage(TAG, "deleteMemberSubscription(): Success Case: error case");
                                if (dataModel.error != null) {
                                    Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                    Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                    showMessageText(dataModel.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logMessage(TAG, "deleteMemberSubscription(): Un-success Case: " + response.message());
                            CommonResponse dataModel = ResponseParser.parseCommonResponse(response.errorBody());
                            if (dataModel != null && dataModel.error != null) {
                                Logger.logMessage(TAG, "code = " + dataModel.error.code);
                                Logger.logMessage(TAG, "msg = " + dataModel.error.msg);
                                showMessageText(dataModel.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteMemberSubscription(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    hideProgressIndicator();
                }
            });
        }

        /**
         * Reports whether a request may go ahead. With no connection it also clears the flag,
         * stops the swipe spinner and shows a titled message, so callers only need to return. With
         * no activity it returns false and leaves the flag to the caller.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                refreshActive = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
                return false;
            }
            return true;
        }
    }

    /**
     * Asks before removing the member from an item. PayPal items and inactive subscriptions get a
     * different message from active card subscriptions.
     */
    private void showDeleteConfirmation(Subscription subscription) {
        Logger.logLine(TAG, "onDeleteButtonClicked()");
        showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage((subscription.isPaymentGatewayIsPayPal() || !subscription.isSubscriptionActive() ? R.string.want_to_remove_member_from_subscription_paypal_case : R.string.want_to_remove_member_from_subscription))
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // subscription is effectively final, so this anonymous listener can pass
                        // its ids on.
                        getPresenter().deleteMemberSubscription(subscription.memberSubscriptionItemId, subscription.id);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
        );
    }

    /**
     * One entry of the flat list, either a header text or a subscription row. getItemViewType
     * checks the subscription first and then the header flag.
     */
    private class ListItem {

        boolean isHeader;
        String text;

        Subscription subscription;

        /**
         * Header entry. Every header built in this file passes true here.
         */
        ListItem(String stepName, boolean isHeader) {
            this.text = stepName;
            this.isHeader = isHeader;
        }

        /**
         * Row entry. Only the subscription is kept, which is what makes getItemViewType report
         * type 1 for it.
         */
        ListItem(Subscription subscription, String memberId, String memberName) {
            this.subscription = subscription;
        }
    }

    /**
     * Shows headers as type 2, subscription rows as type 1 and plain titles as type 0, all from
     * one flat list of ListItem.
     */
    private class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ListItem> items;

        SubscriptionAdapter(ArrayList<ListItem> items) {
            this.items = items;
        }

        /**
         * Replaces the list reference without notifying. The caller must call
         * notifyDataSetChanged, as loadMemberSubscriptions does.
         */
        void setItems(final ArrayList<ListItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries, and text entries not marked as headers, fall back to the plain title
            // layout.
            if (items.get(position) == null) {
                return 0;
            } else if (items.get(position).subscription != null) {
                return 1;
            } else if(items.get(position).isHeader) {
                return 2;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListItem item = items.get(position);
            if (item == null) {
                return;
            }
            // The holder class, chosen by view type in onCreateViewHolder, decides which fields
            // are bound.
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

                headerViewHolder.titleView.setText(item.text);
            } else if (holder instanceof TitleViewHolder) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;

                String name = item.text;
                titleViewHolder.titleText.setText(name);
            } else if (holder instanceof SubscriptionViewHolder) {
                final Subscription mItem = item.subscription;
                if (mItem != null) {
                    SubscriptionViewHolder viewHolder = (SubscriptionViewHolder) holder;

                    final Resources resources = getResources();

                    viewHolder.nameText.setText(mItem.name);
                    // Amounts are shown as the currency symbol, a space, and UiUtils.formatMoney
                    // of the value.
                    viewHolder.amountText.setText(currencySymbol + " " + UiUtils.formatMoney(mItem.amount));
                    // Equal amounts mean no discount. The discount views are hidden and the
                    // strike-through is cleared, because a recycled view may still carry it from
                    // an earlier row.
                    if(mItem.discountedAmount == mItem.amount) {
                        viewHolder.discountedAmountText.setVisibility(View.GONE);
                        viewHolder.discountText.setVisibility(View.GONE);
                        viewHolder.amountText.setPaintFlags(viewHolder.amountText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    } else {
                        viewHolder.discountedAmountText.setVisibility(View.VISIBLE);
                        viewHolder.discountText.setVisibility(View.VISIBLE);
                        viewHolder.amountText.setPaintFlags(viewHolder.amountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.discountedAmountText.setText(currencySymbol + " " + UiUtils.formatMoney(mItem.discountedAmount));
                        // A positive fixed discount is shown as money; otherwise the percentage is
                        // shown. Example: amount 50, discounted amount 40 and discount 10 show the
                        // original struck through, the discounted price, and x_discount filled
                        // with the formatted 10. With discount 0 and discountPercentage 20,
                        // x_discount is filled with "20%".
                        if (mItem.discount > 0) {
                            viewHolder.discountText.setText(String.format(resources.getString(R.string.x_discount), currencySymbol + " " + UiUtils.formatMoney(mItem.discount)));
                        } else {
                            viewHolder.discountText.setText(String.format(resources.getString(R.string.x_discount), mItem.discountPercentage + "%"));
                        }
                    }

                    // PayPal items show no status and no subscribe button.
                    if(isPaymentGatewayPaypal) {
                        viewHolder.statusText.setVisibility(View.GONE);
                        viewHolder.subscribeButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText(mItem.getSubscriptionStatus(getResources()));
                        viewHolder.statusText.setTextColor(mItem.getSubscriptionStatusColorCode(getResources()));
                        // A past subscription hides the button with INVISIBLE, so the row keeps
                        // its layout space.
                        viewHolder.subscribeButton.setVisibility((mItem.isPastSubscription() ? View.INVISIBLE : View.VISIBLE));
                    }
                    // The past label follows isPastSubscription whatever the gateway is.
                    viewHolder.pastLabel.setVisibility(mItem.isPastSubscription()?View.VISIBLE:View.GONE);
                    // Text and color are set on every bind, even when the button is hidden, so a
                    // recycled view does not keep another row's state.
                    if (mItem.isSubscriptionActive()) {
                        viewHolder.subscribeButton.setText(R.string.unsubscribe);
                        viewHolder.subscribeButton.setBackground(resources.getDrawable(R.color.red));
                    } else {
                        viewHolder.subscribeButton.setText(R.string.subscribe);
                        viewHolder.subscribeButton.setBackground(resources.getDrawable(R.color.green));
                    }
                    // On an active item, managers confirm and then unsubscribe, while other users
                    // get a message. On an inactive item, the card flow in loadPaymentCards
                    // starts, and it ends with subscribeForMember after onResume.
                    viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mItem.isSubscriptionActive()) {
                                if(canManagePayment) {
                                    showAlertDialog(createAlertDialogBuilder()
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.want_to_unsubscribe_member_from_subscription)
                                            .setPositiveButton(R.string.unsubscribe, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.dismiss();
                                                    getPresenter().unsubscribeMember(mItem);
                                                }
                                            })
                                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    );
                                } else {
                                    showMessageRes(R.string.member_msg_for_unsubscribe_action);
                                }
                            } else {
                                getPresenter().loadPaymentCards(mItem);
                            }
                        }
                    });

                    // Only payment managers see the delete button, which opens
                    // showDeleteConfirmation for this row.
                    if(canManagePayment) {
                        viewHolder.deleteButton.setVisibility(View.VISIBLE);
                        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDeleteConfirmation(mItem);
                            }
                        });
                    } else {
                        viewHolder.deleteButton.setVisibility(View.GONE);
                    }

                    // Tapping the row itself opens the detail screen for the item.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSubscriptionDetail(mItem.memberSubscriptionItemId);
                        }
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Maps each view type to its layout. An unknown type throws, with the
            // exception_no_view_type resource text and the type number as the message.
            if (viewType == 2) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_section_title_with_arrows, parent, false));
            } else if (viewType == 0) {
                return new TitleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_title, parent, false));
            } else if (viewType == 1) {
                return new SubscriptionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_subscription_list, parent, false));
            }

            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;

            public TitleViewHolder(View itemView) {
                super(itemView);

                titleText = (TextView) itemView.findViewById(R.id.text_view_title);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.TextView_header_title);
            }
        }


        /**
         * Holds the row's views. The subscribe action is a TextView whose text and background are
         * set in onBindViewHolder.
         */
        class SubscriptionViewHolder extends RecyclerView.ViewHolder {
            View itemView;

            TextView nameText, amountText, discountedAmountText, subscribeButton, discountText, statusText, pastLabel;

            ImageView deleteButton;

            SubscriptionViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameText = (TextView) itemView.findViewById(R.id.TextView_subscription_name);
                amountText = (TextView) itemView.findViewById(R.id.TextView_item_amount);
                discountedAmountText = (TextView) itemView.findViewById(R.id.TextView_discounted_amount);
                discountText = (TextView) itemView.findViewById(R.id.TextView_discount_text);
                subscribeButton = (TextView) itemView.findViewById(R.id.TextView_subscribe);
                statusText = (TextView) itemView.findViewById(R.id.TextView_subscription_status);
                deleteButton = itemView.findViewById(R.id.ImageView_action_delete);
                pastLabel = itemView.findViewById(R.id.TextView_subscription_past_label);
            }
        }
    }

    /**
     * Opens the detail screen for one item and passes the three permission flags. It is started
     * without a result, so returning triggers onResume and the list reloads.
     */
    private void openSubscriptionDetail(String memberSubscriptionId) {
        Intent intent = new Intent(MemberSubscriptionListingActivity.this, MemberSubscriptionDetailActivity.class);
        intent.putExtra("MemberSubscriptionDetailActivity#MEMBER_SUBSCRIPTION_ID", memberSubscriptionId);
        intent.putExtra("MemberSubscriptionDetailActivity#CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
        intent.putExtra("MemberSubscriptionDetailActivity#CAN_MANAGE_MANAGE_PAYMENTS", canManagePayment);
        intent.putExtra("MemberSubscriptionDetailActivity#IS_GET_SELF_CARD", isGetSelfCard);
        startActivity(intent);
    }
}
