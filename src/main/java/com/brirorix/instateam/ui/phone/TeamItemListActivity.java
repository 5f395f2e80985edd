/*
 * Lists one team's payment items and subscriptions in a single sectioned list, and lets payment
 * managers create new ones for one or several teams. Loading runs through the inner
 * ItemDataController: team items are fetched first, a successful reply then triggers the
 * subscription fetch, and updateItemList draws the merged rows once both loaded flags are set.
 * Creating starts in showAddItemDialog, which sets itemType and opens a team picker backed by
 * TeamSelectionAdapter; Next either launches the add-item or subscription screen or, when payee
 * accounts are missing, opens showPaymentAccountDialog. An account chosen in
 * PaymentAccountSelectionActivity comes back through onActivityResult, which only sets pending
 * flags; onResume then offers two-factor setup and finishes the launch in
 * launchAfterAccountSelected. The controller's activity reference is cleared in onPause and
 * restored in onResume and onActivityResult, and the shared refreshActive flag keeps controller
 * requests from overlapping.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Attachment;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Subscription;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamItem;
import com.brirorix.instateam.model.TeamItemListResponse;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.TeamSubscriptionListResponse;
import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends BaseActivity and uses members it does not declare itself, among them alertDialog,
 * networkCalls, showProgressIndicator, hideProgressIndicator, the showMessage helpers,
 * createAlertDialogBuilder, showAlertDialog and loadBannerAd. alertDialog is the one dialog this
 * class tracks, and each path here that builds a dialog locally dismisses the previous one before
 * assigning the new one.
 */
public class TeamItemListActivity extends BaseActivity {
    private final static String TAG = "TeamItemListActivity";
    /**
     * The same keys serve as extra names when the screen is launched and as Bundle keys in
     * onSaveInstanceState. onCreate therefore reads a restored state with exactly the keys it
     * reads from the launching intent, and renaming one side alone would drop that value after
     * recreation.
     */
    private static final String INTENT_EXTRA_TEAM_ID = "TeamItemListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String INTENT_EXTRA_TEAM_NAME = "TeamItemListActivity#STRING_EXTRA_TEAM_NAME";
    private static final String INTENT_EXTRA_TEAM_CATEGORY = "TeamItemListActivity#STRING_EXTRA_TEAM_CATEGORY";
    private static final String INTENT_EXTRA_CAN_MANAGE_PAYMENT = "TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT";
    private static final String INTENT_EXTRA_CAN_MANAGE_STRIPE_AND_CARD = "TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD";
    private static final String INTENT_EXTRA_IS_PAYMENT_SUPPORTED = "TeamItemListActivity#IS_PAYMENT_SUPPORTED";
    private static final String INTENT_EXTRA_IS_ADS_FREE_SUBSCRIPTION_ON = "TeamItemListActivity#IS_ADS_FREE_SUBSCRIPTION_ON";
    private static final String INTENT_EXTRA_IS_MEMBER_ONLY_TEAM = "TeamItemListActivity#IS_MEMBER_ONLY_TEAM";
    private static final String INTENT_EXTRA_IS_PARENT_SUPPORTED_TEAM = "TeamItemListActivity#IS_PARENT_SUPPORTED_TEAM";
    /**
     * Bundle keys for showCustomDialog. Title and message must both be present or no dialog is
     * shown. SHOW_TEAM_LIST, when true, makes the OK button reopen the team picker.
     */
    private static final String DIALOG_TITLE = "TeamItemListActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "TeamItemListActivity#DIALOG_MESSAGE";
    private static final String SHOW_TEAM_LIST = "TeamItemListActivity#SHOW_TEAM_LIST";
    /**
     * Alert codes choose the button set in showCustomDialog. They are separate from the request
     * codes below, so ALERT_CODE_FOR_MESSAGE and REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM sharing
     * the value 1 does not clash.
     */
    private static final int ALERT_CODE_FOR_MESSAGE = 1;
    private static final int ALERT_CODE_ADD_TEAM_ITEM = 121;
    /**
     * Busy flag shared by every ItemDataController request. A request method returns at once while
     * it is true. The attached-path callbacks clear it before starting any follow-up request,
     * which is what lets loadTeamItems chain into loadSubscriptionItems and a delete chain into a
     * reload.
     */
    private boolean refreshActive;
    /**
     * True between onPause and onResume; FileLoaderTask checks it when a download completes.
     */
    private boolean paused;
    private String teamId;
    private String teamName;
    private String teamCategory;
    /**
     * Overwritten by each successful team-item reply and then by the subscription reply that
     * follows. Row text and the copy-subscription extras therefore use the values from the most
     * recent reply.
     */
    private String currencySymbol;
    private String currencyCode;
    /**
     * Gate for updateItemList, which draws nothing until both are true. A successful team-item
     * load sets teamItemsLoaded and clears subscriptionsLoaded, so the list keeps its previous
     * rows until the chained subscription load also succeeds. A failed subscription load leaves
     * the old rows on screen.
     */
    private boolean teamItemsLoaded;
    private boolean subscriptionsLoaded;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The first covers the
     * add, edit and subscription screens opened for a result, the second the payee account picker,
     * and the third the two-factor setup screen.
     */
    private static final int REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM = 1;
    private static final int REQUEST_CODE_SELECT_ACCOUNT = 2;
    private static final int REQUEST_CODE_2FA_ENABLED_FOR_TEAMS = 3;
    /**
     * itemType holds one of these after the user picks in showAddItemDialog. Its initial value 0
     * matches neither, so isPaymentItemMode and isSubscriptionMode both return false until a
     * choice is made.
     */
    private static final byte ITEM_TYPE_PAYMENT_ITEM = 1;
    private static final byte ITEM_TYPE_SUBSCRIPTION = 2;
    private byte itemType;
    /**
     * Launch parameters read in onCreate. canManagePayment also decides whether the add menu is
     * inflated, whether rows open editors, and whether the reminder button can appear. The rest
     * are forwarded to the screens opened from a row.
     */
    private boolean canManagePayment;
    private boolean canManageStripeAndCard;
    private boolean paymentSupported;
    private boolean adsFreeSubscriptionOn;
    private boolean memberOnlyTeam;
    private boolean parentSupportedTeam;
    /**
     * Bound once in bindViews; swipeRefreshLayout is null-checked in the controller before each
     * use.
     */
    private CustomRecyclerView recyclerView;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Cached display options built on first use by getDisplayImageOptions: one set for team
     * avatars, one for item thumbnails.
     */
    private DisplayImageOptions itemImageOptions;
    private DisplayImageOptions groupImageOptions;
    private ImageLoader imageLoader;
    /**
     * Created in onCreate and also lazily in getItemController, so callers go through the getter.
     */
    private ItemDataController itemController;
    /**
     * Latest lists from the server. teamItems and subscriptions feed updateItemList. teams holds
     * only the teams this user may add items to, as filtered in loadTeamList; it is set to null
     * after an account link or two-factor result, so the next picker opening fetches fresh payment
     * data.
     */
    private ArrayList<TeamItem> teamItems;
    private ArrayList<Subscription> subscriptions;
    private ArrayList<Team> teams;
    /**
     * Created on first use; teamSelectionAdapter is kept across picker openings and refilled
     * through setTeams.
     */
    private TeamItemAdapter itemAdapter;
    private TeamSelectionAdapter teamSelectionAdapter;
    /**
     * IDs of the selected teams that do not have two-factor auth enabled, joined with commas, and
     * their names, joined with comma and space. Both are computed in showPaymentAccountDialog and
     * read by onResume when the account picker returns. They are null when every selected team
     * already has two-factor auth.
     */
    private String selectedTeamIds;
    private String selectedTeamNames;
    /**
     * One-shot flags set in onActivityResult and cleared by onResume as it acts on them. The
     * account flag is checked before the two-factor flag.
     */
    private boolean paymentAccountSelectionPending;
    private boolean twoFactorPending;
    /**
     * Result intent of the latest return from the account picker, kept for
     * launchAfterAccountSelected. It is replaced on each return from that picker, whatever the
     * result code.
     */
    private Intent pendingResultIntent;

    /**
     * Finishes the create flow after a payee account was picked. It builds one PaymentInfo with
     * memberProcessingFee on and the chosen account as payee, and attaches it to the selected
     * teams that still lack a payee. It then opens the add-item screen in payment-item mode, or
     * the subscription screen otherwise. A missing adapter or intent, empty account JSON, or an
     * unparsable account ends the flow silently.
     */
    private void launchAfterAccountSelected() {
        if (teamSelectionAdapter == null || pendingResultIntent == null) {
            return;
        }
        // The chosen account arrives as JSON under this key; when it is absent or empty the method
        // stops at the next check.
        String payeeAccountJson = pendingResultIntent.getStringExtra("PaymentAccountSelectionActivity#SELECTED_PAY_ACCOUNT");
        if (TextUtils.isEmpty(payeeAccountJson)) {
            return;
        }
        // fromJson is called on a throwaway instance and its return value, not that instance, is
        // used; a null return stops the flow.
        PayeeAccount payeeAccount = new PayeeAccount().fromJson(payeeAccountJson);
        if (payeeAccount == null) {
            return;
        }
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.memberProcessingFee = true;
        paymentInfo.payeeInfo = payeeAccount;
        // getSelectedTeams returns the adapter's own Team objects. Setting paymentInfo below
        // therefore changes the teams the adapter holds, and the serializations further down
        // already include it.
        ArrayList<Team> selectedTeams = teamSelectionAdapter.getSelectedTeams();
        if (selectedTeams != null) {
            for (Team team : selectedTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                // Teams that already carry a payee keep theirs; only the others share this new
                // PaymentInfo object. Example: with A (has an account) and B (has none) selected,
                // only B gets the new account, and A's JSON keeps its own.
                if (team.paymentInfo == null || team.paymentInfo.payeeInfo == null) {
                    team.paymentInfo = paymentInfo;
                }
            }
        }
        if (isPaymentItemMode()) {
            Intent intent = new Intent(this, AddTeamItemActivity.class);
            intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamSelectionAdapter.getSelectedTeamIds());
            intent.putExtra("AddTeamItemActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
            // Serialized after the loop, so each selected team in the JSON carries a payee
            // account.
            intent.putExtra("AddTeamItemActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
            }.getType()));
            intent.putExtra("AddTeamItemActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(paymentInfo, new TypeToken<PaymentInfo>() {
            }.getType()));
            intent.putExtra("AddTeamItemActivity#IS_MULTIPLE_TEAMS_SELECTED", teamSelectionAdapter.getSelectedCount() > 1);
            // After the loop above, every selected team carries payeeInfo, so this evaluates to
            // true here.
            intent.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", teamSelectionAdapter.allSelectedHavePayeeAccount());
            // Per-team flags are sent only for a single selection, where get(0) is that team. For
            // several teams the ads-free, member-only and parent flags are left out.
            if (teamSelectionAdapter.getSelectedCount() == 1) {
                intent.putExtra("AddTeamItemActivity#IS_ADS_FREE_SUBSCRIPTION_ON", teamSelectionAdapter.hasActiveSubscriptions());
                intent.putExtra("AddTeamItemActivity#IS_MEMBER_ONLY_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).memberOnly);
                intent.putExtra("AddTeamItemActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
            }
            startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
        } else {
            // Taken whenever itemType is not the payment-item value. The subscription screen gets
            // the currency code as well as the symbol.
            Intent intent = new Intent(this, ManageSubscriptionActivity.class);
            intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamSelectionAdapter.getSelectedTeamIds());
            intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
            intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", teamSelectionAdapter.getCurrencyCode());
            intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
            }.getType()));
            intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(paymentInfo, new TypeToken<PaymentInfo>() {
            }.getType()));
            // One team sends its own member-only and parent flags. Several teams send the multiple
            // flag with member-only forced to false and no parent flag.
            if (teamSelectionAdapter.getSelectedCount() == 1) {
                intent.putExtra("ManageSubscriptionActivity#IS_MULTIPLE_TEAMS_SELECTED", false);
                intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).memberOnly);
                intent.putExtra("ManageSubscriptionActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
            } else {
                intent.putExtra("ManageSubscriptionActivity#IS_MULTIPLE_TEAMS_SELECTED", true);
                intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", false);
            }
            startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
        }
    }

    /**
     * Clears first so a repeated call does not stack entries; only users who can manage payments
     * see the add entry.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        menu.clear();
        if (canManagePayment) {
            getMenuInflater().inflate(R.menu.team_list_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The add entry starts the create flow with the type chooser, and home closes the screen; both
     * then fall through to the base handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_add_item:
                showAddItemDialog();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the launch parameters from the intent on first start, or from the saved bundle
     * after recreation. It then binds views, attaches the controller and starts the first load.
     * Missing extras leave the strings null and the flags false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine(TAG, "onCreate()");
        itemController = new ItemDataController();
        setContentView(R.layout.activity_team_item_list);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    teamId = intent.getStringExtra(INTENT_EXTRA_TEAM_ID);
                    teamName = intent.getStringExtra(INTENT_EXTRA_TEAM_NAME);
                    canManagePayment = intent.getBooleanExtra(INTENT_EXTRA_CAN_MANAGE_PAYMENT, false);
                    canManageStripeAndCard = intent.getBooleanExtra(INTENT_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, false);
                    teamCategory = intent.getStringExtra(INTENT_EXTRA_TEAM_CATEGORY);
                    paymentSupported = intent.getBooleanExtra(INTENT_EXTRA_IS_PAYMENT_SUPPORTED, false);
                    adsFreeSubscriptionOn = intent.getBooleanExtra(INTENT_EXTRA_IS_ADS_FREE_SUBSCRIPTION_ON, false);
                    memberOnlyTeam = intent.getBooleanExtra(INTENT_EXTRA_IS_MEMBER_ONLY_TEAM, false);
                    parentSupportedTeam = intent.getBooleanExtra(INTENT_EXTRA_IS_PARENT_SUPPORTED_TEAM, false);
                }
            }
        } else {
            teamId = savedInstanceState.getString(INTENT_EXTRA_TEAM_ID);
            teamName = savedInstanceState.getString(INTENT_EXTRA_TEAM_NAME);
            canManagePayment = savedInstanceState.getBoolean(INTENT_EXTRA_CAN_MANAGE_PAYMENT);
            canManageStripeAndCard = savedInstanceState.getBoolean(INTENT_EXTRA_CAN_MANAGE_STRIPE_AND_CARD);
            teamCategory = savedInstanceState.getString(INTENT_EXTRA_TEAM_CATEGORY);
            paymentSupported = savedInstanceState.getBoolean(INTENT_EXTRA_IS_PAYMENT_SUPPORTED);
            adsFreeSubscriptionOn = savedInstanceState.getBoolean(INTENT_EXTRA_IS_ADS_FREE_SUBSCRIPTION_ON);
            memberOnlyTeam = savedInstanceState.getBoolean(INTENT_EXTRA_IS_MEMBER_ONLY_TEAM);
            parentSupportedTeam = savedInstanceState.getBoolean(INTENT_EXTRA_IS_PARENT_SUPPORTED_TEAM);
        }
        // Views are bound before loading so updateItemList can attach its adapter to recyclerView
        // when the replies arrive.
        bindViews();
        initActionBar();
        // The controller needs its activity before loading, because loadTeamItems returns early
        // when it is null.
        getItemController().setActivity(this);
        // onResume runs right after and calls loadTeamItems again. While this first request is
        // still in flight refreshActive is true, so that second call returns without a new
        // request.
        getItemController().loadTeamItems();
        AdView adView = findViewById(R.id.ad_view);
        loadBannerAd(adView);
        AnalyticsEvents.logTeamItemDetails(this, "team_item_viewed", teamId, null, null);
    }

    /**
     * Dismisses the tracked dialog and detaches the controller. Network replies that arrive while
     * paused take the activity == null branches, which reset the busy state without touching the
     * list or showing messages.
     */
    @Override
    protected void onPause() {
        Logger.logLine(TAG, "onPause()");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        getItemController().setActivity(null);
        paused = true;
        super.onPause();
    }

    /**
     * Reattaches the controller, then does one of three things: continues the account-link flow,
     * continues after two-factor setup, or reloads the list. The two continue paths skip the
     * reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
        getItemController().setActivity(this);
        paused = false;
        if (paymentAccountSelectionPending) {
            paymentAccountSelectionPending = false;
            // A non-empty selectedTeamIds means some selected teams lack two-factor auth, so the
            // user is asked first. Enable opens TwoFactorAuthActivity for those teams; No goes
            // straight on to the launch.
            if (!TextUtils.isEmpty(selectedTeamIds)) {
                AlertDialog.Builder dialogBuilder = createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(String.format(getResources().getString(R.string.payment_account_linked_msg), selectedTeamNames))
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Turns the comma list back into a list extra; for example "t1,t2"
                                // becomes ["t1", "t2"].
                                ArrayList<String> teamIds = new ArrayList<>(Arrays.asList(selectedTeamIds.split(",")));
                                Intent intent = new Intent(TeamItemListActivity.this, TwoFactorAuthActivity.class);
                                intent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_NAME", "team");
                                intent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_IDS", teamIds);
                                intent.putExtra("TwoFactorAuthActivity#REQUEST_URI", "tfa/team/enable");
                                intent.putExtra("TwoFactorAuthActivity#REQUEST_METHOD", "PUT");
                                intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_2FA_REQUEST_FLAG", true);
                                // A RESULT_OK from this screen sets twoFactorPending, so the next
                                // onResume continues with launchAfterAccountSelected.
                                startActivityForResult(intent, REQUEST_CODE_2FA_ENABLED_FOR_TEAMS);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                launchAfterAccountSelected();
                            }
                        });
                showAlertDialog(dialogBuilder);
            } else {
                // Every selected team already has two-factor auth, so the launch proceeds without
                // asking.
                launchAfterAccountSelected();
            }
        } else if (twoFactorPending) {
            twoFactorPending = false;
            launchAfterAccountSelected();
        } else {
            // The normal path. It is also taken on the first resume after onCreate and after
            // returning from an add or edit screen.
            getItemController().loadTeamItems();
        }
    }

    /**
     * Writes only the launch parameters. Lists, selection and pending flags are not saved; the
     * lists are fetched again by the load in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState()");
        outState.putString(INTENT_EXTRA_TEAM_ID, teamId);
        outState.putString(INTENT_EXTRA_TEAM_NAME, teamName);
        outState.putString(INTENT_EXTRA_TEAM_CATEGORY, teamCategory);
        outState.putBoolean(INTENT_EXTRA_CAN_MANAGE_PAYMENT, canManagePayment);
        outState.putBoolean(INTENT_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, canManageStripeAndCard);
        outState.putBoolean(INTENT_EXTRA_IS_PAYMENT_SUPPORTED, paymentSupported);
        outState.putBoolean(INTENT_EXTRA_IS_ADS_FREE_SUBSCRIPTION_ON, adsFreeSubscriptionOn);
        outState.putBoolean(INTENT_EXTRA_IS_MEMBER_ONLY_TEAM, memberOnlyTeam);
        outState.putBoolean(INTENT_EXTRA_IS_PARENT_SUPPORTED_TEAM, parentSupportedTeam);
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        Logger.logLine(TAG, "bindViews()");

        // These IDs come from the layout set in onCreate, which must run first.
        recyclerView = findViewById(R.id.RecyclerView_team_item_list);
        swipeRefreshLayout = findViewById(R.id.SwipeRefreshLayout_team_item_list);
        final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Decides whether a downward drag scrolls the list instead of starting a refresh.
        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no row
        // is fully visible, so with rows present a tall, partly visible first row also counts as
        // scrollable. Example: 10 rows with row 3 the first fully visible gives true; row 0 fully
        // visible falls through to the top-offset check on the first child.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                boolean canScroll = false;
                int itemCount = 0;
                if (itemAdapter != null) {
                    itemCount = itemAdapter.getItemCount();
                }
                if (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                    canScroll = true;
                } else if (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                    canScroll = true;
                } else if (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0) {
                    canScroll = true;
                }
                return canScroll;
            }
        });
        // A pull reloads team items, and a successful reply chains the subscription load.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage(TAG, "onRefresh()");
                getItemController().loadTeamItems();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        // Shown only when team items exist and the user can manage payments, as set in
        // updateItemList. The click clears the application-wide notificationItems before opening
        // the reminder list for this team.
        findViewById(R.id.Button_send_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainApplication) getApplication()).notificationItems = null;
                Intent intent = new Intent(TeamItemListActivity.this, PaymentReminderListActivity.class);
                intent.putExtra("PaymentReminderListActivity#TEAM_NAME", teamName);
                intent.putExtra("PaymentReminderListActivity#TEAM_ID", teamId);
                startActivity(intent);
            }
        });
    }

    /**
     * Lists each selected team in a dialog: with its linked payee account, or in red with a
     * no-account note. The positive button opens the payee account picker for
     * teamIdsWithoutAccounts. The method also stores the selected teams without two-factor auth in
     * selectedTeamIds and selectedTeamNames for onResume's follow-up prompt. message is a string
     * resource ID used as the title.
     */
    private void showPaymentAccountDialog(int message, String teamIdsWithoutAccounts, boolean invokeAddItem) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptsView = layoutInflater.inflate(R.layout.layout_connect_payment_account_with_teams, null);
        LinearLayout selectAccountMessageWithList = promptsView.findViewById(R.id.LinearLayout_payment_account_container);
        selectAccountMessageWithList.removeAllViews();
        Resources res = getResources();
        StringBuilder allTeamIdsBuilder = new StringBuilder();
        StringBuilder allTeamNamesBuilder = new StringBuilder();
        // Walks allTeams rather than the filtered rows, so selected teams hidden by the search box
        // are listed too.
        if (teamSelectionAdapter.allTeams != null) {
            for (Team team : teamSelectionAdapter.allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                View teamAccountView = LayoutInflater.from(this)
                        .inflate(R.layout.row_pre_connect_payment_account_list, null);
                ((TextView) teamAccountView.findViewById(R.id.TextView_team_name)).setText(team.name);
                ((TextView) teamAccountView.findViewById(R.id.TextView_team_code)).setText(getResources().getString(R.string.team_code) + ": " + team.code);
                // Teams with a payee show the account name and the gateway/email line in normal
                // colors. The others show the no-info text, hide the email line and color all
                // their texts red.
                if (team.paymentInfo != null && team.paymentInfo.payeeInfo != null) {
                    teamAccountView.findViewById(R.id.TextView_account_name).setVisibility(View.VISIBLE);
                    teamAccountView.findViewById(R.id.TextView_account_email).setVisibility(View.VISIBLE);
                    ((TextView) teamAccountView.findViewById(R.id.TextView_account_name)).setText(team.paymentInfo.payeeInfo.displayName);
                    ((TextView) teamAccountView.findViewById(R.id.TextView_account_email)).setText(team.paymentInfo.payeeInfo.getPaymentGatewayName() + "/" + team.paymentInfo.payeeInfo.email);
                    ((TextView) teamAccountView.findViewById(R.id.TextView_team_name)).setTextColor(res.getColor(R.color.blue_grey_700));
                    ((TextView) teamAccountView.findViewById(R.id.TextView_team_code)).setTextColor(res.getColor(R.color.secondary_text));
                    ((TextView) teamAccountView.findViewById(R.id.TextView_account_name)).setTextColor(res.getColor(R.color.black));
                } else {
                    ((TextView) teamAccountView.findViewById(R.id.TextView_account_name)).setText(R.string.no_payment_info_available);
                    teamAccountView.findViewById(R.id.TextView_account_name).setVisibility(View.VISIBLE);
                    teamAccountView.findViewById(R.id.TextView_account_email).setVisibility(View.GONE);
                    int colorRed = res.getColor(R.color.red);
                    ((TextView) teamAccountView.findViewById(R.id.TextView_team_name)).setTextColor(colorRed);
                    ((TextView) teamAccountView.findViewById(R.id.TextView_team_code)).setTextColor(colorRed);
                    ((TextView) teamAccountView.findViewById(R.id.TextView_account_name)).setTextColor(colorRed);
                }
                selectAccountMessageWithList.addView(teamAccountView);
                // Example: A has two-factor on, B and C do not, and all three are selected. The
                // IDs become B's ID and C's ID joined by a comma, and the names become "B, C". The
                // separator is added only once the builder already holds something, so there is no
                // leading comma.
                if (!team.tfaEnabled) {
                    if (allTeamIdsBuilder.length() > 0) {
                        allTeamIdsBuilder.append(",");
                        allTeamNamesBuilder.append(", ");
                    }
                    allTeamIdsBuilder.append(team.teamId);
                    allTeamNamesBuilder.append(team.name);
                }
            }
        }
        // An empty builder becomes null rather than "", so onResume's isEmpty check skips the
        // two-factor prompt.
        selectedTeamIds = allTeamIdsBuilder.length() > 0 ? allTeamIdsBuilder.toString() : null;
        selectedTeamNames = allTeamNamesBuilder.length() > 0 ? allTeamNamesBuilder.toString() : null;
        AlertDialog.Builder dialogBuilder = createAlertDialogBuilder()
                .setTitle(message)
                .setIcon(R.drawable.ic_launcher)
                .setView(promptsView)
                .setPositiveButton(R.string.link_stripe_or_paypal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(TeamItemListActivity.this, PaymentAccountSelectionActivity.class);
                        // Only the teams lacking a payee are passed, not the whole selection.
                        intent.putExtra("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithoutAccounts);
                        // In subscription mode the account-type extra is added with the value 2;
                        // in payment-item mode it is left out.
                        if (isSubscriptionMode()) {
                            intent.putExtra("PaymentAccountSelectionActivity#INT_EXTRA_PAYEE_ACCOUNT_TYPE", 2);
                        }
                        // True when at least one selected team already has two-factor auth
                        // enabled.
                        intent.putExtra("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", teamSelectionAdapter.hasTfaEnabled());
                        startActivityForResult(intent, REQUEST_CODE_SELECT_ACCOUNT);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Skip is offered only when the caller passed invokeAddItem, as the payment-item branches
        // do, and a selected team has active subscriptions. It opens the add-item screen without
        // linking an account.
        if (invokeAddItem && teamSelectionAdapter.hasActiveSubscriptions()) {
            dialogBuilder.setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(TeamItemListActivity.this, AddTeamItemActivity.class);
                    // The team-ID extra here is teamIdsWithoutAccounts, the selected teams that
                    // have no payee account, while the teams JSON holds the full selection.
                    intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithoutAccounts);
                    intent.putExtra("AddTeamItemActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
                    intent.putExtra("AddTeamItemActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
                    }.getType()));
                    intent.putExtra("AddTeamItemActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(teamSelectionAdapter.getPaymentInfo(), new TypeToken<PaymentInfo>() {
                    }.getType()));
                    intent.putExtra("AddTeamItemActivity#IS_MULTIPLE_TEAMS_SELECTED", teamSelectionAdapter.getSelectedCount() > 1);
                    // This dialog is reached only when some selected team lacks a payee, so this
                    // evaluates to false.
                    intent.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", teamSelectionAdapter.allSelectedHavePayeeAccount());
                    intent.putExtra("AddTeamItemActivity#IS_ADS_FREE_SUBSCRIPTION_ON", teamSelectionAdapter.hasActiveSubscriptions());
                    if (teamSelectionAdapter.isSingleTeamSelected()) {
                        intent.putExtra("AddTeamItemActivity#IS_MEMBER_ONLY_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).memberOnly);
                        intent.putExtra("AddTeamItemActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
                    }
                    startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                }
            });
        }
        showAlertDialog(dialogBuilder);
    }

    /**
     * Lazily caches the shared ImageLoader singleton.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds each option set once per activity. Team avatars use the group icon for the loading,
     * empty and failed states, plus a circle displayer. Item thumbnails use the load icon. Both
     * cache in memory and on disk with ARGB_8888 bitmaps.
     */
    private DisplayImageOptions getDisplayImageOptions(boolean forTeam) {
        if (forTeam) {
            if (groupImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_group);
                builder.showImageForEmptyUri(R.drawable.ic_action_group);
                builder.showImageOnFail(R.drawable.ic_action_group);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(-3355444, 1.0F));
                groupImageOptions = builder.build();
            }
            return groupImageOptions;
        } else {
            if (itemImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_load_img);
                builder.showImageForEmptyUri(R.drawable.ic_load_img);
                builder.showImageOnFail(R.drawable.ic_load_img);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                itemImageOptions = builder.build();
            }
            return itemImageOptions;
        }
    }

    /**
     * Lazy getter: returns the instance created in onCreate, or a new one when the field is null.
     */
    private ItemDataController getItemController() {
        if (itemController == null) {
            itemController = new ItemDataController();
        }
        return itemController;
    }

    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Offers subscription first and payment item second. The tap handler compares the tapped row's
     * title with the localized strings to set itemType, then opens the team picker and asks it to
     * fetch teams if none are cached.
     */
    private void showAddItemDialog() {
        Logger.logLine(TAG, "onAddButtonClicked()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes only the first, non-repeated press of the search key;
                // every other key gets default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setTitle(R.string.create);
        final List<Map<String, String>> items = new ArrayList<>();
        Map<String, String> itemSubscription = new HashMap<>();
        itemSubscription.put("title", getResources().getString(R.string.subscription));
        items.add(itemSubscription);
        Map<String, String> itemTeamItem = new HashMap<>();
        itemTeamItem.put("title", getResources().getString(R.string.payment_item));
        items.add(itemTeamItem);
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_1,
                new String[]{"title"}, new int[]{android.R.id.text1});
        builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // alertDialog is this chooser at this point, since it is assigned below before
                // being shown.
                alertDialog.dismiss();
                // The choice is made by title text, not by position; an unmatched title leaves
                // itemType unchanged.
                if (items.get(which).get("title").equals(getResources().getString(R.string.payment_item))) {
                    itemType = ITEM_TYPE_PAYMENT_ITEM;
                } else if (items.get(which).get("title").equals(getResources().getString(R.string.subscription))) {
                    itemType = ITEM_TYPE_SUBSCRIPTION;
                }
                showTeamListToAddItem(true);
            }
        });
        // Replaces whatever dialog was tracked before this chooser takes its place.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Rebuilds the list from teamItems and subscriptions. It hides the reminder button first and
     * returns until both loads have finished. Rows come in a fixed order: active subscriptions,
     * payment items, past subscriptions, each section led by a title that shows its row count.
     * Example: 3 subscriptions (1 past) and 2 items give an active title with 2, two rows, an
     * items title with 2, two rows, a past title with 1 and one row, 8 rows in all.
     */
    private void updateItemList() {
        Resources res = getResources();
        findViewById(R.id.Button_send_reminder).setVisibility(View.GONE);
        // The reminder button stays hidden while waiting, which happens between the team-item
        // reply and the subscription reply.
        if (!subscriptionsLoaded || !teamItemsLoaded) {
            return;
        }
        // The empty message shows only when both lists are empty. For a payment manager a dialog
        // also offers to create the first item, and it appears on every load that ends with both
        // lists empty.
        if (subscriptions == null || subscriptions.isEmpty()) {
            if (teamItems == null || teamItems.isEmpty()) {
                findViewById(R.id.TextView_team_item_empty_msg).setVisibility(View.VISIBLE);
                if (canManagePayment) {
                    Bundle dialogData = new Bundle(2);
                    dialogData.putString(DIALOG_TITLE, res.getString(R.string.app_name));
                    dialogData.putString(DIALOG_MESSAGE, res.getString(R.string.no_items_found_for_admin));
                    // ALERT_CODE_ADD_TEAM_ITEM gives Create, which opens the type chooser, and No.
                    showCustomDialog(ALERT_CODE_ADD_TEAM_ITEM, dialogData);
                    ((TextView) findViewById(R.id.TextView_team_item_empty_msg)).setText(R.string.no_team_items_found);
                } else {
                    ((TextView) findViewById(R.id.TextView_team_item_empty_msg)).setText(R.string.sorry_no_items_found);
                }
            } else {
                findViewById(R.id.TextView_team_item_empty_msg).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.TextView_team_item_empty_msg).setVisibility(View.GONE);
        }
        // Subscriptions are split by isPastSubscription, so active ones lead the list and past
        // ones come after the items.
        ArrayList<ListRow> mergedItems = new ArrayList<>();
        ArrayList<ListRow> activeSubscriptions = new ArrayList<>();
        ArrayList<ListRow> pastSubscriptions = new ArrayList<>();
        if (subscriptions != null && !subscriptions.isEmpty()) {
            for (Subscription subscription : subscriptions) {
                if (subscription.isPastSubscription()) {
                    pastSubscriptions.add(new ListRow(subscription));
                } else {
                    activeSubscriptions.add(new ListRow(subscription));
                }
            }
            if (!activeSubscriptions.isEmpty()) {
                mergedItems.add(new ListRow(res.getString(R.string.active_subscriptions) + " (" + activeSubscriptions.size() + ")"));
                mergedItems.addAll(activeSubscriptions);
            }
        }
        if (teamItems != null && !teamItems.isEmpty()) {
            // The button shows only when items exist and the user manages payments.
            findViewById(R.id.Button_send_reminder).setVisibility((canManagePayment ? View.VISIBLE : View.GONE));
            mergedItems.add(new ListRow(res.getString(R.string.payment_items) + " (" + teamItems.size() + ")"));
            for (TeamItem teamItem : teamItems) {
                mergedItems.add(new ListRow(teamItem));
            }
        }
        if (!pastSubscriptions.isEmpty()) {
            mergedItems.add(new ListRow(res.getString(R.string.past_subscriptions) + " (" + pastSubscriptions.size() + ")"));
            mergedItems.addAll(pastSubscriptions);
        }
        // Reuses the existing adapter with a full refresh; the first render creates the adapter
        // and attaches it to recyclerView.
        if (itemAdapter != null) {
            itemAdapter.setRows(mergedItems);
            itemAdapter.notifyDataSetChanged();
        } else {
            itemAdapter = new TeamItemAdapter(mergedItems);
            recyclerView.setAdapter(itemAdapter);
        }
    }

    /**
     * Shows a titled dialog whose buttons depend on alertCode. ALERT_CODE_FOR_MESSAGE gives an OK
     * that may reopen the team picker, ALERT_CODE_ADD_TEAM_ITEM gives Create and No, and any other
     * code gives a dialog with no buttons. Nothing is shown when the bundle lacks a title or
     * message.
     */
    private void showCustomDialog(final int alertCode, final Bundle dialogData) {
        if (dialogData == null || !dialogData.containsKey(DIALOG_TITLE) || !dialogData.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setTitle(dialogData.getString(TeamItemListActivity.DIALOG_TITLE));
        builder.setMessage(dialogData.getString(TeamItemListActivity.DIALOG_MESSAGE));
        switch (alertCode) {
            case ALERT_CODE_FOR_MESSAGE:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // The picker is reopened with false, so it reuses the cached teams without
                        // a fetch; the selection is rebuilt there around the current team.
                        if (dialogData.getBoolean(SHOW_TEAM_LIST, false)) {
                            showTeamListToAddItem(false);
                        }
                    }
                });
                break;
            case ALERT_CODE_ADD_TEAM_ITEM:
                builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        showAddItemDialog();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                break;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Opens the dialog for picking the teams a new item or subscription goes to. With getTeamList
     * true and no cached teams, it only starts loadTeamList, whose success calls back here with
     * false. Eligible teams are non-pending ones the user administers or holds the item privilege
     * for; subscription mode also keeps only payment-supported teams. Each kept team's selection
     * is reset, so only the current team starts selected, and only when a payment account is
     * available for it.
     */
    private void showTeamListToAddItem(boolean getTeamList) {
        Logger.logLine(TAG, "showTeamListToAddTeamItem()");
        // Cached teams are reused even when getTeamList is true; teams is set to null after an
        // account link or two-factor result to force a fresh fetch.
        if (getTeamList && (teams == null || teams.isEmpty())) {
            getItemController().loadTeamList();
            return;
        }
        // index counts the teams kept so far; checkedPos becomes the current team's position in
        // manageItemTeams for the scroll below.
        int index = 0;
        int checkedPos = 0;
        ArrayList<Team> manageItemTeams = new ArrayList<>();
        if (teams != null) {
            // Skips pending teams and teams the user neither administers nor holds the item
            // privilege for.
            for (Team team : teams) {
                // 16777216: privilege to manage items
                if (team.pending || !(team.admin || Person.hasPrivilege(team.privilege, 16777216))) {
                    continue;
                }
                // Subscription mode drops teams without payment support entirely.
                if (isSubscriptionMode()) {
                    if (team.paymentSupported) {
                        index++;
                        manageItemTeams.add(team);
                        // 67108864: privilege to manage payments
                        boolean isPaymentAccountAvailable = Person.hasPrivilege(team.privilege, 67108864) || (team.paymentInfo != null && team.paymentInfo.payeeInfo != null);
                        // Example: kept teams X, Y and Z, with Y the current team and an account
                        // available. index is 2 after adding Y, so Y is selected and checkedPos is
                        // 1, while X and Z are deselected.
                        if (!TextUtils.isEmpty(team.teamId) && team.teamId.equals(teamId)) {
                            if (isPaymentAccountAvailable) {
                                team.isSelected = true;
                                checkedPos = index - 1;
                            } else {
                                team.isSelected = false;
                            }
                        } else {
                            team.isSelected = false;
                        }
                    }
                } else {
                    index++;
                    manageItemTeams.add(team);
                    // Unlike subscription mode, a payee account counts here only when the team
                    // supports payment; the privilege alone still counts.
                    boolean isPaymentAccountAvailable = Person.hasPrivilege(team.privilege, 67108864) || (team.paymentSupported && (team.paymentInfo != null && team.paymentInfo.payeeInfo != null));
                    if (!TextUtils.isEmpty(team.teamId) && team.teamId.equals(teamId)) {
                        if (isPaymentAccountAvailable) {
                            team.isSelected = true;
                            checkedPos = index - 1;
                        } else {
                            team.isSelected = false;
                        }
                    } else {
                        team.isSelected = false;
                    }
                }
            }
        }
        // With no eligible team the user gets a message and no picker.
        if (manageItemTeams.isEmpty()) {
            showMessageRes(isSubscriptionMode() ? R.string.no_team_found_to_add_subscription_item : R.string.no_team_found_to_add_team_item);
            return;
        }
        // The layout's select-all checkbox is hidden, so teams are chosen one at a time.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
        promptsView.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
        ((TextView) promptsView.findViewById(R.id.custom_dialog_textView_title)).setText(getResources().getString(isSubscriptionMode() ? R.string.select_teams_to_add_subscription_item : R.string.select_teams_to_add_payment_item));
        LinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        RecyclerView contactsRecyclerView = promptsView.findViewById(R.id.RecyclerView_email_contact_list);
        contactsRecyclerView.setLayoutManager(layoutManager);
        // A reused adapter gets a copy of the new list and a cleared filter through setTeams.
        if (teamSelectionAdapter != null) {
            teamSelectionAdapter.setTeams(manageItemTeams);
        } else {
            teamSelectionAdapter = new TeamSelectionAdapter(manageItemTeams);
        }
        contactsRecyclerView.setAdapter(teamSelectionAdapter);
        // Scrolls the current team to the top; checkedPos stays 0 when that team is not in the
        // list.
        layoutManager.scrollToPositionWithOffset(checkedPos, 0);
        final ImageView resetFilterImage = promptsView.findViewById(R.id.ImageView_reset_filter);
        final EditText searchTextBox = promptsView.findViewById(R.id.EditText_search);
        // Refilters after every edit on the trimmed text; the reset icon shows only while there is
        // text.
        searchTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String textS = s.toString().trim();
                teamSelectionAdapter.filter(textS);
                if (TextUtils.isEmpty(textS)) {
                    resetFilterImage.setVisibility(View.GONE);
                } else {
                    resetFilterImage.setVisibility(View.VISIBLE);
                }
            }
        });
        // Hides the keyboard on search, done, a bare enter, or a null event. The null check comes
        // before getKeyCode, so a null event never reaches that call.
        searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL
                        || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    UiUtils.hideKeyboardAndRestore(TeamItemListActivity.this, searchTextBox);
                    return true;
                }
                return false;
            }
        });
        // Clears the filter before the text. setText(null) then fires afterTextChanged with empty
        // text, which filters again with no query and hides the icon.
        resetFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamSelectionAdapter.filter(null);
                resetFilterImage.setVisibility(View.GONE);
                searchTextBox.setText(null);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(promptsView);
        builder.setCancelable(true);
        // Next validates the selection, then routes by mode, payment support, team count and
        // whether every selected team has a payee account. An invalid selection shows a message
        // whose OK reopens this picker.
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses first so each route below can open its own dialog or screen.
                alertDialog.dismiss();
                if (teamSelectionAdapter == null) {
                    return;
                }
                // An empty string means nothing is selected.
                final String teamIds = teamSelectionAdapter.getSelectedTeamIds();
                if (TextUtils.isEmpty(teamIds)) {
                    Bundle dialogData = new Bundle(2);
                    dialogData.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    dialogData.putString(DIALOG_MESSAGE, getResources().getString(R.string.please_select_at_least_1_team));
                    dialogData.putBoolean(SHOW_TEAM_LIST, true);
                    showCustomDialog(ALERT_CODE_FOR_MESSAGE, dialogData);
                    return;
                } else if (!teamSelectionAdapter.hasConsistentSelection()) {
                    Bundle dialogData = new Bundle(2);
                    dialogData.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    dialogData.putString(DIALOG_MESSAGE, getResources().getString(R.string.error_adding_team_with_diff_currency_code));
                    dialogData.putBoolean(SHOW_TEAM_LIST, true);
                    showCustomDialog(ALERT_CODE_FOR_MESSAGE, dialogData);
                    return;
                }
                // Subscription mode needs every selected team to support payment; otherwise only a
                // message is shown. In either mode, when all selected teams have a payee account
                // the target screen opens directly. When some lack one, the payment account dialog
                // opens for those teams, and only payment-item mode passes invokeAddItem true so
                // its dialog can offer Skip.
                if (isSubscriptionMode()) {
                    if (teamSelectionAdapter.allSelectedSupportPayment()) {
                        if (teamSelectionAdapter.isSingleTeamSelected()) {
                            if (teamSelectionAdapter.allSelectedHavePayeeAccount()) {
                                Intent intent = new Intent(TeamItemListActivity.this, ManageSubscriptionActivity.class);
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", teamSelectionAdapter.getCurrencyCode());
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
                                }.getType()));
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(teamSelectionAdapter.getPaymentInfo(), new TypeToken<PaymentInfo>() {
                                }.getType()));
                                // Evaluates to false here, since exactly one team is selected.
                                intent.putExtra("ManageSubscriptionActivity#IS_MULTIPLE_TEAMS_SELECTED", teamSelectionAdapter.getSelectedCount() > 1);
                                intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).memberOnly);
                                intent.putExtra("ManageSubscriptionActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
                                startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                            } else {
                                showPaymentAccountDialog(R.string.this_team_do_not_have_payment_account_linked, teamSelectionAdapter.getSelectedTeamIdsWithoutAccount(), false);
                            }
                        } else {
                            if (teamSelectionAdapter.allSelectedHavePayeeAccount()) {
                                Intent intent = new Intent(TeamItemListActivity.this, ManageSubscriptionActivity.class);
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", teamSelectionAdapter.getCurrencyCode());
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
                                }.getType()));
                                intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(teamSelectionAdapter.getPaymentInfo(), new TypeToken<PaymentInfo>() {
                                }.getType()));
                                // Several teams: the multiple flag is true, member-only is false
                                // and no parent flag is sent.
                                intent.putExtra("ManageSubscriptionActivity#IS_MULTIPLE_TEAMS_SELECTED", true);
                                intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", false);
                                startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                            } else {
                                showPaymentAccountDialog(R.string.one_or_more_teams_do_not_have_any_payment_account, teamSelectionAdapter.getSelectedTeamIdsWithoutAccount(), false);
                            }
                        }
                    } else {
                        showMessageRes(R.string.selected_teams_should_support_payment);
                    }
                } else {
                    // Payment-item mode splits the same way, with an extra route below for teams
                    // without payment support.
                    if (teamSelectionAdapter.allSelectedSupportPayment()) {
                        if (teamSelectionAdapter.isSingleTeamSelected()) {
                            if (teamSelectionAdapter.allSelectedHavePayeeAccount()) {
                                Intent intent = new Intent(TeamItemListActivity.this, AddTeamItemActivity.class);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
                                }.getType()));
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(teamSelectionAdapter.getPaymentInfo(), new TypeToken<PaymentInfo>() {
                                }.getType()));
                                // False in this branch, as one team is selected.
                                intent.putExtra("AddTeamItemActivity#IS_MULTIPLE_TEAMS_SELECTED", teamSelectionAdapter.getSelectedCount() > 1);
                                intent.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", teamSelectionAdapter.allSelectedHavePayeeAccount());
                                intent.putExtra("AddTeamItemActivity#IS_ADS_FREE_SUBSCRIPTION_ON", teamSelectionAdapter.hasActiveSubscriptions());
                                intent.putExtra("AddTeamItemActivity#IS_MEMBER_ONLY_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).memberOnly);
                                intent.putExtra("AddTeamItemActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
                                startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                            } else {
                                showPaymentAccountDialog(R.string.this_team_do_not_have_payment_account_linked, teamSelectionAdapter.getSelectedTeamIdsWithoutAccount(), true);
                            }
                        } else {
                            if (teamSelectionAdapter.allSelectedHavePayeeAccount()) {
                                Intent intent = new Intent(TeamItemListActivity.this, AddTeamItemActivity.class);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teamSelectionAdapter.getSelectedTeams(), new TypeToken<ArrayList<Team>>() {
                                }.getType()));
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(teamSelectionAdapter.getPaymentInfo(), new TypeToken<PaymentInfo>() {
                                }.getType()));
                                intent.putExtra("AddTeamItemActivity#IS_MULTIPLE_TEAMS_SELECTED", teamSelectionAdapter.getSelectedCount() > 1);
                                intent.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", teamSelectionAdapter.allSelectedHavePayeeAccount());
                                // Member-only is sent as false for several teams.
                                intent.putExtra("AddTeamItemActivity#IS_MEMBER_ONLY_TEAM", false);
                                if (teamSelectionAdapter.isSingleTeamSelected()) {
                                    intent.putExtra("AddTeamItemActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
                                }
                                startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                            } else {
                                showPaymentAccountDialog(R.string.one_or_more_teams_do_not_have_any_payment_account, teamSelectionAdapter.getSelectedTeamIdsWithoutAccount(), true);
                            }
                        }
                    } else {
                        // Reached when a selected team lacks payment support; since
                        // hasConsistentSelection passed, none of them support it. The screen opens
                        // without teams or payment JSON and with the payment flag false.
                        Intent intent = new Intent(TeamItemListActivity.this, AddTeamItemActivity.class);
                        intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
                        intent.putExtra("AddTeamItemActivity#STRING_EXTRA_CURRENCY_SYMBOL", teamSelectionAdapter.getCurrencySymbol());
                        intent.putExtra("AddTeamItemActivity#IS_MULTIPLE_TEAMS_SELECTED", teamSelectionAdapter.getSelectedCount() > 1);
                        intent.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", false);
                        intent.putExtra("AddTeamItemActivity#IS_MEMBER_ONLY_TEAM", false);
                        if (teamSelectionAdapter.isSingleTeamSelected()) {
                            intent.putExtra("AddTeamItemActivity#IS_PARENT_SUPPORTED_TEAM", teamSelectionAdapter.getSelectedTeams().get(0).hasParents);
                        }
                        startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // Dismisses and drops the previous tracked dialog before this picker takes its place.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // With a single eligible team the picker chooses by itself. The dialog is shown first
        // because its buttons exist only after show. Next is then clicked programmatically when
        // selectFirstTeam succeeds, or Cancel when that team supports payment but has no account
        // the user can use.
        if (teamSelectionAdapter != null
                && manageItemTeams.size() == 1) {
            if (teamSelectionAdapter.selectFirstTeam()) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
    }

    /**
     * Runs before onResume, so the controller is reattached here. It only records state: the
     * account-picker intent is stored for any result code, and RESULT_OK sets the pending flags
     * that onResume acts on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        getItemController().setActivity(this);
        if (!isFinishing()) {
            // Holds the data of the most recent account selection result.
            // launchAfterAccountSelected reads the payee account JSON from it. data may be null
            // here.
            if (requestCode == REQUEST_CODE_SELECT_ACCOUNT) {
                pendingResultIntent = data;
            }
            // Hides any progress still showing from before the child screen opened.
            hideProgressIndicator();
            if (resultCode == RESULT_OK) {
                if (requestCode == REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM) {
                    if (data != null) {
                        // An add or edit screen that returns this boolean extra as true closes
                        // this screen too.
                        if (data.getBooleanExtra("isNewStripeLinked", false)) {
                            finish();
                        }
                    }
                } else if (requestCode == REQUEST_CODE_SELECT_ACCOUNT) {
                    Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_SELECT_ACCOUNT");
                    // onResume picks this up to continue the create flow; clearing teams makes the
                    // next picker fetch accounts again.
                    paymentAccountSelectionPending = true;
                    teams = null;
                } else if (requestCode == REQUEST_CODE_2FA_ENABLED_FOR_TEAMS) {
                    Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_2FA_ENABLED_FOR_TEAMS");
                    // Same for the two-factor screen; onResume then continues directly with
                    // launchAfterAccountSelected.
                    twoFactorPending = true;
                    teams = null;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the type picked in showAddItemDialog.
     */
    boolean isPaymentItemMode() {
        return itemType == ITEM_TYPE_PAYMENT_ITEM;
    }

    boolean isSubscriptionMode() {
        return itemType == ITEM_TYPE_SUBSCRIPTION;
    }

    /**
     * One list row. Exactly one field is set, by whichever constructor was used; getItemViewType
     * tests teamItem, then subscription, and treats anything else as a title.
     */
    class ListRow {
        Subscription subscription;
        TeamItem teamItem;
        String title;

        ListRow(TeamItem teamItem) {
            this.teamItem = teamItem;
        }

        ListRow(Subscription subscription) {
            this.subscription = subscription;
        }

        ListRow(String title) {
            this.title = title;
        }
    }

    /**
     * Renders the merged rows: titles, payment items with their amounts and dates, and
     * subscriptions. Listeners are set on every bind because holders are recycled between rows.
     */
    class TeamItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final TeamItemListActivity activity = TeamItemListActivity.this;
        private final static byte ROW_TYPE_TITLE = 1;
        private final static byte ROW_TYPE_TEAM_ITEM = 2;
        private final static byte ROW_TYPE_SUBSCRIPTION = 3;
        /**
         * The merged list from updateItemList, replaced as a whole by setRows.
         */
        private ArrayList<ListRow> rows;

        TeamItemAdapter(ArrayList<ListRow> rows) {
            this.rows = rows;
        }

        /**
         * Maps DateHelper.getDayRelation for a "yyyy-MM-dd" value to display text: 0 gives today,
         * 1 yesterday, 3 tomorrow, and 2 or any other code a full "MMM dd, yyyy (EEE)" date. -1
         * returns null, which the caller passes to setText, leaving the view empty.
         */
        private String formatDate(String dateTime) {
            int dayRelation = DateHelper.getDayRelation(dateTime, "yyyy-MM-dd", TeamItemListActivity.this);
            if (dayRelation != -1) {
                if (dayRelation == 2) {
                    return DateHelper.parseDate(dateTime, "yyyy-MM-dd", "MMM dd, yyyy (EEE)", TeamItemListActivity.this);
                } else if (dayRelation == 1) {
                    return getResources().getString(R.string.yesterday);
                } else if (dayRelation == 0) {
                    return getResources().getString(R.string.today);
                } else if (dayRelation == 3) {
                    return getResources().getString(R.string.tomorrow);
                } else {
                    return DateHelper.parseDate(dateTime, "yyyy-MM-dd", "MMM dd, yyyy (EEE)", TeamItemListActivity.this);
                }
            } else {
                return null;
            }
        }

        /**
         * Only swaps the list; the caller must call notifyDataSetChanged afterwards, as
         * updateItemList does.
         */
        void setRows(ArrayList<ListRow> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (rows == null) {
                return 0;
            }
            return rows.size();
        }

        /**
         * Relies on ListRow having at most one field set; a row with neither item nor subscription
         * is a title.
         */
        @Override
        public int getItemViewType(int position) {
            if (rows.get(position).teamItem != null) {
                return ROW_TYPE_TEAM_ITEM;
            } else if (rows.get(position).subscription != null) {
                return ROW_TYPE_SUBSCRIPTION;
            }
            return ROW_TYPE_TITLE;
        }

        /**
         * Inflates the layout for each row type. The throw covers any other type, which
         * getItemViewType as written does not return.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ROW_TYPE_TEAM_ITEM) {
                return new TeamItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_team_item, parent, false));
            } else if (viewType == ROW_TYPE_SUBSCRIPTION) {
                return new SubscriptionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_subscription_item, parent, false));
            } else if (viewType == ROW_TYPE_TITLE) {
                return new TitleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_title, parent, false));
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Dispatches on the holder's class, which getItemViewType and onCreateViewHolder tie
            // to the row's set field.
            final ListRow row = rows.get(position);
            if (viewHolder instanceof TitleViewHolder) {
                ((TitleViewHolder) viewHolder).titleView.setText(row.title);
            } else if (viewHolder instanceof TeamItemViewHolder) {
                final TeamItemViewHolder holder = (TeamItemViewHolder) viewHolder;
                if (row.teamItem != null) {
                    double dueAmount;
                    Resources res = getResources();
                    holder.nameView.setText(row.teamItem.name);
                    // currencySymbol comes from the most recent load, so all rows use one symbol.
                    holder.priceView.setText(currencySymbol + " " + UiUtils.formatMoney(row.teamItem.price));
                    holder.totalReceivedView.setText(currencySymbol + " " + UiUtils.formatMoney(row.teamItem.totalReceived));
                    // Rounds to two places with HALF_UP before comparing. Example: a remaining
                    // 0.004 rounds to 0.00 and shows "0.00"; a negative remainder also shows
                    // "0.00".
                    dueAmount = new BigDecimal(row.teamItem.totalRemaining).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    if (dueAmount > 0) {
                        holder.totalDuesView.setText(currencySymbol + " " + UiUtils.formatMoney(dueAmount));
                    } else {
                        holder.totalDuesView.setText(currencySymbol + " 0.00");
                    }
                    // The credit shows as a magnitude: -5.5 and 5.5 both format 5.5, always in
                    // green.
                    dueAmount = new BigDecimal(row.teamItem.totalCredit).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    if (dueAmount < 0) {
                        holder.totalCreditView.setText(currencySymbol + " " + UiUtils.formatMoney(Math.abs(dueAmount)));
                    } else {
                        holder.totalCreditView.setText(currencySymbol + " " + UiUtils.formatMoney(dueAmount));
                    }
                    holder.totalCreditView.setTextColor(res.getColor(R.color.green));
                    // The date and its label hide together when there is no due date; the reminder
                    // date below follows the same rule.
                    if (TextUtils.isEmpty(row.teamItem.dueDate)) {
                        holder.dueDateView.setVisibility(View.GONE);
                        holder.dueDateLabelView.setVisibility(View.GONE);
                    } else {
                        holder.dueDateView.setVisibility(View.VISIBLE);
                        holder.dueDateLabelView.setVisibility(View.VISIBLE);
                        holder.dueDateView.setText(DateHelper.getDisplayDateDefault(row.teamItem.dueDate));
                    }

                    if (TextUtils.isEmpty(row.teamItem.reminderStartDate)) {
                        holder.reminderDateView.setVisibility(View.GONE);
                        holder.reminderDateLabelView.setVisibility(View.GONE);
                    } else {
                        holder.reminderDateView.setVisibility(View.VISIBLE);
                        holder.reminderDateLabelView.setVisibility(View.VISIBLE);
                        holder.reminderDateView.setText(DateHelper.getDisplayDateDefault(row.teamItem.reminderStartDate));
                    }

                    // The icon appears only for an attachment with a URL. The task gets the URL
                    // first and the name second; it uses its first argument as the download ID and
                    // its second as the target passed to copyStreamToFile.
                    if (row.teamItem.attachment != null && !TextUtils.isEmpty(row.teamItem.attachment.url)) {
                        holder.attachmentView.setVisibility(View.VISIBLE);
                        holder.attachmentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Downloads the attachment and opens it once stored
                                Attachment attachment = row.teamItem.attachment;
                                new FileLoaderTask(attachment.type).execute(attachment.url, attachment.name);
                            }
                        });
                    } else {
                        holder.attachmentView.setVisibility(View.GONE);
                    }

                    // Only payment managers can open a row; the editor gets this screen's team
                    // fields plus the item ID.
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (canManagePayment) {
                                Intent intent = new Intent(TeamItemListActivity.this, AddTeamItemActivity.class);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_NAME", teamName);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_CATEGORY", teamCategory);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                                intent.putExtra("AddTeamItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
                                intent.putExtra("AddTeamItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                                intent.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", paymentSupported);
                                intent.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ITEM_ID", row.teamItem.paymentItemId);
                                intent.putExtra("AddTeamItemActivity#IS_ADS_FREE_SUBSCRIPTION_ON", adsFreeSubscriptionOn);
                                intent.putExtra("AddTeamItemActivity#IS_MEMBER_ONLY_TEAM", memberOnlyTeam);
                                intent.putExtra("AddTeamItemActivity#IS_PARENT_SUPPORTED_TEAM", parentSupportedTeam);
                                startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                            }
                        }
                    });

                    // A long press offers a delete entry that leads to a confirmation dialog; the
                    // delete goes through the controller and reloads on success.
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TeamItemListActivity.this);
                            final String[] options = {res.getString(R.string.delete_item)};
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The choice is identified by its label text.
                                    if (res.getString(R.string.delete_item).equals(options[which])) {
                                        showAlertDialog(createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.delete_item_remove_from_all_member_profile)
                                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The delete is dropped if another controller
                                                        // request is running, because deleteTeamItemDetails
                                                        // returns early while refreshActive is true.
                                                        getItemController().deleteTeamItemDetails(row.teamItem.paymentItemId);
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }));
                                    }
                                }
                            });
                            // Replaces the tracked dialog with this options list; its key listener
                            // swallows the first search key press, as in showAddItemDialog.
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            alertDialog = builder.create();
                            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                                }
                            });
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                            return true;
                        }
                    });

                    // Opens the large image, or passes null when the item has none.
                    holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiUtils.showFullImageScreen(TeamItemListActivity.this, row.teamItem.bigImage != null ? row.teamItem.bigImage.url : null);
                        }
                    });

                    final ProgressBar progressBar = holder.progressBar;
                    final ImageViewAware imageViewAware = new ImageViewAware(holder.thumbnailView, false);
                    // A null thumbnail URL shows the empty-URI placeholder from the item options.
                    getImageLoader().displayImage(row.teamItem.thumbnail != null ? row.teamItem.thumbnail.url : null, imageViewAware,
                            getDisplayImageOptions(false), new ImageFailListener(TeamItemListActivity.this, imageViewAware) {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Skips work for a view that has lost its context.
                                    if (view == null || view.getContext() == null) {
                                        return;
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (loadedImage != null) {
                                        holder.thumbnailView.setImageBitmap(loadedImage);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    super.onLoadingFailed(s, view, failReason);
                                    if (view == null || view.getContext() == null) {
                                        return;
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    super.onLoadingCancelled(s, view);
                                    if (view == null || view.getContext() == null) {
                                        return;
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                            });
                }
            } else if (viewHolder instanceof SubscriptionViewHolder) {
                // Binds a subscription row; its amount uses the same shared currencySymbol.
                final SubscriptionViewHolder holder = (SubscriptionViewHolder) viewHolder;
                if (row.subscription != null) {
                    Resources res = getResources();
                    holder.nameView.setText(row.subscription.name);
                    holder.amountView.setText(currencySymbol + " " + UiUtils.formatMoney(row.subscription.amount));
                    // The frequency name is followed by three spaces and the category in
                    // parentheses.
                    holder.frequencyView.setText(row.subscription.getFrequencyName() + "   (" + row.subscription.getCategory() + ")");
                    // The due line and its label show only for a positive due amount.
                    if (row.subscription.dueAmount > 0) {
                        holder.totalDueLabelView.setVisibility(View.VISIBLE);
                        holder.totalDuesView.setVisibility(View.VISIBLE);
                        holder.totalDuesView.setText(currencySymbol + " " + UiUtils.formatMoney(row.subscription.dueAmount));
                    } else {
                        holder.totalDueLabelView.setVisibility(View.GONE);
                        holder.totalDuesView.setVisibility(View.GONE);
                    }
                    // formatDate may return null, which leaves the date empty.
                    holder.startDateView.setText(formatDate(row.subscription.startDate));
                    holder.endDateView.setText(formatDate(row.subscription.endDate));

                    // Only payment managers open the detail screen.
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (canManagePayment) {
                                Intent intent = new Intent(TeamItemListActivity.this, SubscriptionDetailActivity.class);
                                intent.putExtra("SubscriptionDetailActivity#SUBSCRIPTION_ID", row.subscription.id);
                                intent.putExtra("SubscriptionDetailActivity#TEAM_CATEGORY", teamCategory);
                                intent.putExtra("SubscriptionDetailActivity#CAN_MANAGE_PAYMENT", canManagePayment);
                                intent.putExtra("SubscriptionDetailActivity#CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                                intent.putExtra("SubscriptionDetailActivity#IS_MEMBER_ONLY_TEAM", memberOnlyTeam);
                                intent.putExtra("SubscriptionDetailActivity#IS_PARENT_SUPPORTED_TEAM", parentSupportedTeam);
                                startActivityForResult(intent, REQUEST_CODE_TEAM_LIST_FOR_PAYMENT_ITEM);
                            }
                        }
                    });

                    // Past subscriptions offer copy and delete; active ones offer delete only.
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TeamItemListActivity.this);
                            final String[] options;
                            if (row.subscription.isPastSubscription()) {
                                options = new String[]{res.getString(R.string.copy_subscription), res.getString(R.string.delete_item)};
                            } else {
                                options = new String[]{res.getString(R.string.delete_item)};
                            }
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (res.getString(R.string.delete_item).equals(options[which])) {
                                        showAlertDialog(createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.delete_item_remove_from_all_member_profile)
                                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // On success only subscriptions are reloaded, and
                                                        // the list redraws with the team items already held.
                                                        getItemController().deleteSubscription(row.subscription.id);
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }));
                                    } else if (res.getString(R.string.copy_subscription).equals(options[which])) {
                                        // The copy builds one Team from this screen's fields with
                                        // the subscription's payment info, so it targets this
                                        // team. The subscription screen is started without a
                                        // result callback; the reload in onResume refreshes the
                                        // list on return.
                                        Team team = new Team();
                                        team.name = teamName;
                                        team.teamId = teamId;
                                        team.teamCategory = teamCategory;
                                        team.paymentInfo = row.subscription.paymentInfo;
                                        ArrayList<Team> teams = new ArrayList<>();
                                        teams.add(team);
                                        Intent intent = new Intent(TeamItemListActivity.this, ManageSubscriptionActivity.class);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ITEM_ID", row.subscription.id);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", currencyCode);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(teams, new TypeToken<ArrayList<Team>>() {
                                        }.getType()));
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(row.subscription.paymentInfo, new TypeToken<PaymentInfo>() {
                                        }.getType()));
                                        intent.putExtra("ManageSubscriptionActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
                                        intent.putExtra("ManageSubscriptionActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                                        intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", memberOnlyTeam);
                                        intent.putExtra("ManageSubscriptionActivity#IS_PARENT_SUPPORTED_TEAM", parentSupportedTeam);
                                        intent.putExtra("ManageSubscriptionActivity#COPY_SUBSCRIPTION", true);
                                        startActivity(intent);
                                    }
                                }
                            });
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            alertDialog = builder.create();
                            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                                }
                            });
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                            return true;
                        }
                    });
                }
            }
        }

        /**
         * Holder for section titles.
         */
        private class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            TitleViewHolder(View rootView) {
                super(rootView);
                titleView = (TextView) rootView.findViewById(R.id.text_view_title);
            }
        }

        /**
         * Caches the views of a payment-item row once per inflated layout.
         */
        private class TeamItemViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView nameView;
            TextView priceView;
            TextView dueDateView;
            TextView dueDateLabelView;
            TextView reminderDateLabelView;
            TextView reminderDateView;
            TextView totalDuesView;
            TextView totalReceivedView;
            TextView totalCreditView;
            ImageView thumbnailView;
            ImageView attachmentView;
            ProgressBar progressBar;

            TeamItemViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                this.nameView = (TextView) rootView.findViewById(R.id.TextView_team_item_name);
                this.priceView = (TextView) rootView.findViewById(R.id.TextView_team_item_price);
                this.dueDateView = (TextView) rootView.findViewById(R.id.TextView_team_item_due_date);
                this.dueDateLabelView = (TextView) rootView.findViewById(R.id.TextView_team_item_due_date_label);
                this.reminderDateView = (TextView) rootView.findViewById(R.id.TextView_team_item_reminder_start_date);
                this.reminderDateLabelView = (TextView) rootView.findViewById(R.id.TextView_team_item_reminder_start_date_label);
                this.totalDuesView = (TextView) rootView.findViewById(R.id.TextView_team_item_total_dues);
                this.totalReceivedView = (TextView) rootView.findViewById(R.id.TextView_team_item_total_received);
                this.totalCreditView = (TextView) rootView.findViewById(R.id.TextView_team_item_total_credit);
                this.thumbnailView = (ImageView) rootView.findViewById(R.id.ImageView_item_thumnail);
                this.attachmentView = (ImageView) rootView.findViewById(R.id.ImageView_payment_item_attachment);
                this.progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar_image_load);
            }
        }

        /**
         * Caches the views of a subscription row once per inflated layout.
         */
        private class SubscriptionViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView nameView;
            TextView amountView;
            TextView frequencyView;
            TextView startDateView;
            TextView endDateView;
            TextView totalDueLabelView;
            TextView totalDuesView;

            SubscriptionViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                this.nameView = (TextView) rootView.findViewById(R.id.TextView_subscription_name);
                this.amountView = (TextView) rootView.findViewById(R.id.TextView_subscription_amount);
                this.frequencyView = (TextView) rootView.findViewById(R.id.TextView_frequency_and_category);
                this.startDateView = (TextView) rootView.findViewById(R.id.TextView_start_date);
                this.endDateView = (TextView) rootView.findViewById(R.id.TextView_end_date);
                this.totalDueLabelView = (TextView) rootView.findViewById(R.id.TextView_total_due_label);
                this.totalDuesView = (TextView) rootView.findViewById(R.id.TextView_total_dues);
            }
        }
    }

    /**
     * Backs the team picker. allTeams is a copy of the list it was given but holds the same Team
     * objects. Selection is kept in Team.isSelected, so the queries below read allTeams and ignore
     * the search filter. visibleTeams is the filtered subset actually shown.
     */
    private class TeamSelectionAdapter extends RecyclerView.Adapter<TeamSelectionAdapter.TeamViewHolder> {
        private ArrayList<Team> visibleTeams;
        private ArrayList<Team> allTeams;

        /**
         * filter(null) fills visibleTeams with every team.
         */
        TeamSelectionAdapter(ArrayList<Team> teams) {
            this.allTeams = new ArrayList<>(teams);
            this.visibleTeams = new ArrayList<>();
            filter(null);
        }

        /**
         * Checks selected teams only; with nothing selected it returns true.
         */
        private boolean allSelectedSupportPayment() {
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                if (!team.paymentSupported) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same shape as above for payee accounts; true when nothing is selected.
         */
        private boolean allSelectedHavePayeeAccount() {
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                if (team.paymentInfo == null || team.paymentInfo.payeeInfo == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Takes the first selected team as the base and requires every selected team to match its
         * payment support and currency code, treating null and empty codes as equal. Example: a
         * base with an empty code and another team with "X" gives false; both empty gives true. No
         * selection returns false.
         */
        private boolean hasConsistentSelection() {
            Team base = null;
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                } else {
                    base = team;
                    break;
                }
            }
            if (base == null) {
                return false;
            }
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                if (team.paymentSupported != base.paymentSupported) {
                    return false;
                }
                if (TextUtils.isEmpty(base.currencyCode)) {
                    if (!TextUtils.isEmpty(team.currencyCode)) {
                        return false;
                    }
                } else {
                    if (!base.currencyCode.equals(team.currencyCode)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Checks a candidate against the first selected team only and returns on that comparison;
         * with nothing selected, any team may be chosen. Example: selected team has code "X" and
         * payment support; a candidate with "X" and support is allowed, but one with an empty code
         * or without support is refused.
         */
        private boolean canSelectTeam(String teamCurrencyCode, boolean paymentSupported) {
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                if (paymentSupported != team.paymentSupported) {
                    return false;
                }
                if (TextUtils.isEmpty(team.currencyCode) && TextUtils.isEmpty(teamCurrencyCode)) {
                    return true;
                }
                if (!TextUtils.isEmpty(teamCurrencyCode) && teamCurrencyCode.equals(team.currencyCode)) {
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * Picks the first team in allTeams; the caller uses it only when there is exactly one
         * team. A payment-supported team with no payee account and no manage-payments privilege is
         * deselected with a toast, and false is returned.
         */
        boolean selectFirstTeam() {
            Logger.logLine(TAG, "selectFirstTeam()");
            Team team = allTeams.get(0);
            boolean isPaymentAccountAvailable = Person.hasPrivilege(team.privilege, 67108864) || team.paymentInfo != null && team.paymentInfo.payeeInfo != null;
            if (!isPaymentAccountAvailable && team.paymentSupported) {
                ToastUtils.showToast(R.string.not_authorized_to_link_team_account, TeamItemListActivity.this, false);
                team.isSelected = false;
                notifyDataSetChanged();
                return false;
            } else {
                team.isSelected = true;
                notifyDataSetChanged();
                return true;
            }
        }

        /**
         * Copies the list, clears any filter and refreshes; filter already calls
         * notifyDataSetChanged, so the call here repeats it.
         */
        void setTeams(ArrayList<Team> teams) {
            allTeams = new ArrayList<>(teams);
            visibleTeams = new ArrayList<>();
            filter(null);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (visibleTeams == null) {
                return 0;
            } else {
                return visibleTeams.size();
            }
        }

        /**
         * Null or empty text shows all teams. Otherwise a team is kept when any string from
         * UiUtils.buildSuffixes over its space-separated words starts with the text, compared in
         * upper case with the default locale. Teams with no name are dropped, and the break adds
         * each team at most once.
         */
        public void filter(String text) {

            ArrayList<Team> tempFilterArrayList = new ArrayList<>();
            if (allTeams == null) {
                visibleTeams = tempFilterArrayList;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(text)) {
                tempFilterArrayList.addAll(allTeams);
            } else {
                for (Team team : allTeams) {
                    if (team == null || TextUtils.isEmpty(team.name)) {
                        continue;
                    }
                    ArrayList<String> splittedStringList = new ArrayList<>(Arrays.asList(team.name.split(" ")));
                    ArrayList<String> suffixList = UiUtils.buildSuffixes(splittedStringList);
                    for (String str : suffixList) {
                        if (str.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault()))) {
                            tempFilterArrayList.add(team);
                            break;
                        }
                    }
                }
            }
            visibleTeams = tempFilterArrayList;
            notifyDataSetChanged();


        }

        /**
         * Returns the first selected team's code; on the Next path, hasConsistentSelection has
         * already required all selected teams to share it.
         */
        String getCurrencyCode() {
            if (allTeams != null) {
                for (Team team : allTeams) {
                    if (team.isSelected) {
                        return team.currencyCode;
                    }
                }
            }
            return null;
        }

        /**
         * Same for the symbol; null when nothing is selected.
         */
        String getCurrencySymbol() {
            if (allTeams != null) {
                for (Team team : allTeams) {
                    if (team.isSelected) {
                        return team.currencySymbol;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the payment info of the first selected, payment-supported team that has one, or
         * null.
         */
        PaymentInfo getPaymentInfo() {
            for (Team team : getSelectedTeams()) {
                if (team == null || !team.isSelected || !team.paymentSupported) {
                    continue;
                }
                if (team.paymentInfo != null) {
                    return team.paymentInfo;
                }
            }
            return null;
        }

        int getSelectedCount() {
            int count = 0;
            if (allTeams != null) {
                for (Team team : allTeams) {
                    if (team != null && team.isSelected) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Example: selected IDs "a" and "b" build "a,b,", and the substring drops the last comma,
         * giving "a,b"; no selection gives "".
         */
        String getSelectedTeamIds() {
            String ids = "";
            if (allTeams != null) {
                StringBuilder builder = new StringBuilder();
                boolean hasAtLeastOneSelection = false;
                for (Team team : allTeams) {
                    if (team.isSelected) {
                        hasAtLeastOneSelection = true;
                        builder.append(team.teamId);
                        builder.append(",");
                    }
                }
                if (hasAtLeastOneSelection) {
                    ids = builder.substring(0, builder.length() - 1);
                }
            }
            return ids;
        }

        /**
         * Same joining, limited to selected teams without a payee account.
         */
        String getSelectedTeamIdsWithoutAccount() {
            String ids = "";
            if (allTeams != null) {
                StringBuilder builder = new StringBuilder();
                boolean hasAtLeastOneSelection = false;
                for (Team team : allTeams) {
                    if (team.isSelected) {
                        if (team.paymentInfo == null || team.paymentInfo.payeeInfo == null) {
                            hasAtLeastOneSelection = true;
                            builder.append(team.teamId);
                            builder.append(",");
                        }
                    }
                }
                if (hasAtLeastOneSelection) {
                    ids = builder.substring(0, builder.length() - 1);
                }
            }
            return ids;
        }

        /**
         * A new list holding the adapter's own Team objects, in allTeams order.
         */
        ArrayList<Team> getSelectedTeams() {
            ArrayList<Team> teams = new ArrayList<>();
            if (allTeams != null) {
                for (Team team : allTeams) {
                    if (team.isSelected) {
                        teams.add(team);
                    }
                }
            }
            return teams;
        }

        /**
         * True when any selected team has active subscriptions.
         */
        boolean hasActiveSubscriptions() {
            if (allTeams == null) {
                return false;
            }
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                if (team.hasActiveSubscriptions) {
                    return true;
                }
            }
            return false;
        }

        boolean hasTfaEnabled() {
            if (allTeams != null) {
                for (Team team : allTeams) {
                    if (team.isSelected) {
                        if (team.tfaEnabled) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Stops counting at the second selected team.
         */
        boolean isSingleTeamSelected() {
            int selectedCount = 0;
            for (Team team : allTeams) {
                if (team == null || !team.isSelected) {
                    continue;
                }
                selectedCount++;
                if (selectedCount > 1) {
                    return false;
                }
            }
            return selectedCount == 1;
        }

        /**
         * Binds one picker row. A payment-supported team with no payee account and no
         * manage-payments privilege cannot be chosen: its checkbox is hidden, an error is shown, a
         * tap only shows a toast, and binding deselects it. Other rows toggle on tap, and
         * canSelectTeam refuses a team that would mix payment support or currency.
         */
        @Override
        public void onBindViewHolder(final TeamViewHolder holder, int position) {
            final Team team = visibleTeams.get(position);
            if (team != null) {
                holder.nameView.setText(team.name);

                boolean isPaymentAccountAvailable = Person.hasPrivilege(team.privilege, 67108864) || team.paymentInfo != null && team.paymentInfo.payeeInfo != null;
                if (!isPaymentAccountAvailable && team.paymentSupported) {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.errorMessageView.setVisibility(View.VISIBLE);
                    holder.errorIconView.setVisibility(View.VISIBLE);
                    holder.containerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showToast(R.string.not_authorized_to_link_team_account, TeamItemListActivity.this, false);
                        }
                    });
                    // Deselects on each bind, so such a team loses any selection when it is shown.
                    team.isSelected = false;
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.errorMessageView.setVisibility(View.GONE);
                    holder.errorIconView.setVisibility(View.GONE);
                    if (team.isSelected) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.containerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checkbox state drives the toggle, and both branches keep it
                            // equal to team.isSelected.
                            if (!holder.checkBox.isChecked()) {
                                if (canSelectTeam(team.currencyCode, team.paymentSupported)) {
                                    team.isSelected = true;
                                    holder.checkBox.setChecked(true);
                                } else {
                                    team.isSelected = false;
                                    holder.checkBox.setChecked(false);
                                    ToastUtils.showToast(R.string.error_adding_team_diff_currency_code, TeamItemListActivity.this, false);
                                }
                            } else {
                                team.isSelected = false;
                                holder.checkBox.setChecked(false);
                            }
                        }
                    });
                }

                final ProgressBar progressBar = holder.progressBar;
                final ImageViewAware imageViewAware = new ImageViewAware(holder.thumbnailView, false);
                // team.thumbnail is a URL string, shown with the circular group options.
                getImageLoader().displayImage(team.thumbnail,
                        imageViewAware, getDisplayImageOptions(true), new ImageFailListener(TeamItemListActivity.this, imageViewAware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (view == null || view.getContext() == null) {
                                    return;
                                }
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                super.onLoadingFailed(s, view, failReason);
                                if (view == null || view.getContext() == null) {
                                    return;
                                }
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                super.onLoadingCancelled(s, view);
                                if (view == null || view.getContext() == null) {
                                    return;
                                }
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

            }
        }


        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_team_list_for_create_payment_item, parent, false);
            return new TeamSelectionAdapter.TeamViewHolder(itemView);
        }

        /**
         * Row holder for the picker; the layout's account name and email views are hidden on this
         * screen.
         */
        class TeamViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView thumbnailView;
            ImageView errorIconView;
            TextView errorMessageView;
            ProgressBar progressBar;
            CheckBox checkBox;
            RelativeLayout containerView;

            TeamViewHolder(View view) {
                super(view);

                nameView = (TextView) view.findViewById(R.id.TextView_admin_team_name);
                thumbnailView = (ImageView) view.findViewById(R.id.imageView_team_thumnail);
                errorIconView = (ImageView) view.findViewById(R.id.ImageView_error_message);
                errorMessageView = (TextView) view.findViewById(R.id.TextView_error_msg);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_select_admin_team);
                containerView = (RelativeLayout) view.findViewById(R.id.RelativeLayout_admin_team_name);
                view.findViewById(R.id.TextView_admin_acc_name).setVisibility(View.GONE);
                view.findViewById(R.id.TextView_admin_acc_email).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads an attachment through the file service, writes it with FileSystemHelper and opens
     * it once the download finishes. Each tap creates a new task instance.
     */
    class FileLoaderTask extends AsyncTask<String, Void, Boolean> {
        private Byte fileType = (byte) -1;
        private String fileUrl;
        /**
         * Set in onPreExecute and cleared in onPostExecute; a repeated onPreExecute on the same
         * instance returns early without showing progress.
         */
        private boolean isRunning;

        FileLoaderTask(byte fileType) {
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            if (isRunning) {
                Logger.logLine(TAG, "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
                return;
            }
            isRunning = true;
            showProgressIndicator();
            super.onPreExecute();
        }

        /**
         * Returns false for an empty argument, an unsuccessful response, a missing body or an
         * IOException; otherwise it returns the result of copyStreamToFile.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            String fileId = params[0];
            // fileUrl is kept for onPostExecute, which passes it to openDownloadedFile.
            fileUrl = params[1];
            if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(fileId)) {
                return false;
            }
            try {
                Response<ResponseBody> response = RequestManager.
                        getInstance().getFileService(TeamItemListActivity.this).downloadFile(fileId).execute();
                if (response.isSuccessful()) {
                    // A successful reply with no body falls through to false.
                    if (response.body() != null) {
                        return FileSystemHelper.copyStreamToFile(response.body().byteStream(), fileUrl);
                    }
                } else {
                    Logger.recordMessage(TAG, "FileLoaderAsyncTask : RetrofitError");
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            isRunning = false;
            // When the activity is paused by the time the download ends, the file is not opened.
            hideProgressIndicator();
            if (paused) {
                return;
            }
            // Receives the download result, the target path and the attachment type.
            FileSystemHelper.openDownloadedFile(downloaded, fileUrl, fileType, TeamItemListActivity.this);
        }
    }

    /**
     * Runs the screen's network requests. activity is the attached screen and is null between
     * onPause and onResume; then new requests return early and replies only reset the busy state.
     * Each call is added to networkCalls when enqueued and removed in its callback.
     */
    private class ItemDataController {
        private Activity activity;

        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without side effects when detached. When offline it clears the busy flag
         * and the refresh spinner and shows a message, so callers can return right away.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            } else if (!NetworkUtils.isNetworkAvailable(activity)) {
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

        /**
         * Fetches the team items for teamId. On a 200 reply it stores the currency and items,
         * marks items loaded and subscriptions not loaded, and chains loadSubscriptionItems, which
         * finishes the redraw. Error replies show the server message or a generic network error
         * and leave the list unchanged.
         */
        void loadTeamItems() {
            Logger.logLine(TAG, "loadTeamItemList() mIsRefreshActive = " + refreshActive);
            // A request already in flight wins, and this call is dropped.
            if (refreshActive) {
                return;
            }
            // The spinner is turned on before the busy flag is set, and each early exit below
            // turns it off again.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            refreshActive = true;
            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            if (!checkNetwork()) {
                return;
            }
            showProgressIndicator();
            getResources();


            Call<TeamItemListResponse> call = RequestManager.
                    getInstance().getTeamItemService(activity).getTeamItems(teamId);
            // Added to networkCalls here and removed again by the callbacks.
            networkCalls.add(call);
            call.enqueue(new Callback<TeamItemListResponse>() {
                @Override
                public void onResponse(Call<TeamItemListResponse> call, Response<TeamItemListResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    // Detached and not finishing: only the spinner, busy flag and call list are
                    // reset; the reply body is not used.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        refreshActive = false;
                        networkCalls.remove(call);
                        return;
                    }
                    if (activity != null && !isFinishing()) {
                        networkCalls.remove(call);
                        // Cleared before the chained subscription load below, which would
                        // otherwise return early.
                        refreshActive = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Logger.logMessage(TAG, "loadTeamItemList(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            TeamItemListResponse teamListResponse = response.body();
                            hideProgressIndicator();
                            if (teamListResponse != null) {
                                if (teamListResponse.status == 200) {
                                    Logger.logMessage(TAG, "loadTeamItemList : success 200");
                                    teamItemsLoaded = true;
                                    // Keeps updateItemList from drawing new items with the
                                    // previous subscriptions.
                                    subscriptionsLoaded = false;
                                    currencySymbol = teamListResponse.currencySymbol;
                                    currencyCode = teamListResponse.currencyCode;
                                    // An absent list becomes empty, so updateItemList treats it as
                                    // no items.
                                    if (teamListResponse.items == null) {
                                        teamListResponse.items = new ArrayList<>();
                                    }
                                    teamItems = teamListResponse.items;
                                    getItemController().loadSubscriptionItems();
                                } else {
                                    // A reply whose body carries a non-200 status shows its error
                                    // message, if any; the loaded flags are left as they were.
                                    Logger.logMessage(TAG, "loadTeamItemList(): Success Case: error case");
                                    if (teamListResponse.error != null) {
                                        Logger.logMessage(TAG, "code = " + teamListResponse.error.code);
                                        Logger.logMessage(TAG, "msg = " + teamListResponse.error.msg);
                                        showMessageText(teamListResponse.error.msg);
                                    }
                                }
                            }
                        } else {
                            hideProgressIndicator();
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (response != null) {
                                Logger.logMessage(TAG, "loadTeamItemList(): Un-success Case: " + response.message());
                                // An unsuccessful reply's error body is parsed for a server
                                // message; without one, the generic network error is shown.
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                    showMessageText(errorResponse.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage(TAG, "loadTeamItemList(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<TeamItemListResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "loadTeamItemList(): ERROR Case");
                    // A cancelled call fails quietly.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Fetches all the user's teams for the picker. On a 200 reply it keeps the non-pending
         * teams the user administers or holds the item privilege for, and preselects the current
         * team by case-insensitive ID. It also saves per-team and user feature maps to
         * PreferenceStore and reopens the picker. It does not touch the refresh spinner.
         */
        void loadTeamList() {
            Logger.logLine(TAG, "loadTeamList()");
            // Dropped while another request runs. Unlike the other loads, each early exit here
            // clears the busy flag itself.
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
            Call<TeamListResponse> call = RequestManager.
                    getInstance().getTeamListService(activity).getTeamList();
            networkCalls.add(call);
            call.enqueue(new Callback<TeamListResponse>() {
                @Override
                public void onResponse(Call<TeamListResponse> call, Response<TeamListResponse> response) {
                    RequestManager.getInstance().resetTeamListService();
                    if (activity == null) {
                        refreshActive = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    Logger.logMessage(TAG, "loadTeamList()(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        TeamListResponse teamListResponse = response.body();
                        if (teamListResponse != null) {
                            if (teamListResponse.status == 200) {
                                Logger.logMessage(TAG, "Team list loaded");
                                // The old list is emptied first. If the reply has no teams, teams
                                // stays empty or null, and the picker then reports that no team
                                // was found.
                                if (teams != null) {
                                    teams.clear();
                                }
                                if (teamListResponse.teams != null && teamListResponse.teams.size() > 0) {
                                    teams = new ArrayList<>();
                                    for (Team team : teamListResponse.teams) {
                                        if (!team.pending && (team.admin || Person.hasPrivilege(team.privilege, 16777216))) {
                                            // This preselection is replaced when
                                            // showTeamListToAddItem resets each team's isSelected.
                                            team.isSelected = team.teamId.equalsIgnoreCase(teamId);
                                            teams.add(team);
                                        }
                                    }
                                }
                                // Features are saved for every team in the reply, including teams
                                // left out of the picker.
                                ArrayList<TeamFeatures> teamFeaturesList = new ArrayList<>();
                                if (teamListResponse.teams != null) {
                                    for (Team team : teamListResponse.teams) {
                                        TeamFeatures teamFeatures = new TeamFeatures();
                                        teamFeatures.teamId = team.teamId;
                                        teamFeatures.features = new HashMap<>(team.features);
                                        teamFeaturesList.add(teamFeatures);
                                    }
                                }
                                String teamFeaturesJson = new Gson().toJson(teamFeaturesList, new TypeToken<ArrayList<TeamFeatures>>(){
                                }.getType());
                                PreferenceStore.setTeamFeatures(teamFeaturesJson);
                                // User features are written only when the reply has them;
                                // otherwise the stored value is left as it was.
                                if (teamListResponse.userFeatures != null) {
                                    String userFeaturesJson = new Gson().toJson(teamListResponse.userFeatures, new TypeToken<HashMap<String, Boolean>>(){
                                    }.getType());
                                    PreferenceStore.setUserFeatures(userFeaturesJson);
                                }
                                hideProgressIndicator();
                                // Passes false so the picker uses the list just built instead of
                                // fetching again.
                                showTeamListToAddItem(false);
                            } else {
                                Logger.logMessage(TAG, "loadTeamList(): Success Case: error case");
                                if (teamListResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + teamListResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + teamListResponse.error.msg);
                                    showMessageText(teamListResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadTeamList(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadTeamList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<TeamListResponse> call, Throwable t) {
                    if (activity == null) {
                        refreshActive = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "loadTeamList(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Fetches subscriptions for teamId. On a 200 reply it stores the currency and
         * subscriptions, marks them loaded and calls updateItemList, which draws once team items
         * are loaded as well. It runs after a team-item load, or alone after a subscription
         * delete, when the team items from the last load are reused.
         */
        void loadSubscriptionItems() {
            Logger.logLine(TAG, "loadSubscriptionItemList() mIsRefreshActive = " + refreshActive);
            if (refreshActive) {
                return;
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            refreshActive = true;
            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            if (!checkNetwork()) {
                return;
            }
            showProgressIndicator();
            Call<TeamSubscriptionListResponse> call = RequestManager.
                    getInstance().getSubscriptionService(activity).getSubscriptions(teamId);
            networkCalls.add(call);
            call.enqueue(new Callback<TeamSubscriptionListResponse>() {
                @Override
                public void onResponse(Call<TeamSubscriptionListResponse> call, Response<TeamSubscriptionListResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    // Detached and not finishing: cleanup only, with the reply left unused.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        refreshActive = false;
                        networkCalls.remove(call);
                        return;
                    }
                    if (activity != null && !isFinishing()) {
                        networkCalls.remove(call);
                        refreshActive = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Logger.logMessage(TAG, "loadSubscriptionItemList(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            TeamSubscriptionListResponse itemListResponse = response.body();
                            hideProgressIndicator();
                            if (itemListResponse != null) {
                                if (itemListResponse.status == 200) {
                                    Logger.logMessage(TAG, "loadSubscriptionItemList : success 200");
                                    subscriptionsLoaded = true;
                                    // Replaces the currency values taken from the team-item reply.
                                    currencySymbol = itemListResponse.currencySymbol;
                                    currencyCode = itemListResponse.currencyCode;
                                    // An absent list becomes empty, so only team items, if any,
                                    // are drawn.
                                    if (itemListResponse.subscriptionItems == null) {
                                        itemListResponse.subscriptionItems = new ArrayList<>();
                                    }
                                    subscriptions = itemListResponse.subscriptionItems;
                                    // Draws only if teamItemsLoaded is also true.
                                    updateItemList();
                                } else {
                                    Logger.logMessage(TAG, "loadSubscriptionItemList(): Success Case: error case");
                                    if (itemListResponse.error != null) {
                                        Logger.logMessage(TAG, "code = " + itemListResponse.error.code);
                                        Logger.logMessage(TAG, "msg = " + itemListResponse.error.msg);
                                        showMessageText(itemListResponse.error.msg);
                                    }
                                }
                            }
                        } else {
                            hideProgressIndicator();
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (response != null) {
                                Logger.logMessage(TAG, "loadSubscriptionItemList(): Un-success Case: " + response.message());
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                    showMessageText(errorResponse.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage(TAG, "loadSubscriptionItemList(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<TeamSubscriptionListResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    refreshActive = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "loadSubscriptionItemList(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Deletes one payment item; a 200 reply logs analytics and reloads the whole list through
         * loadTeamItems. Error replies show the server message or a delete-failed message.
         */
        void deleteTeamItemDetails(String teamItemId) {
            Logger.logLine(TAG, "deleteTeamItemDetails() mIsRefreshActive = " + refreshActive);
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
            Call<CommonResponse> call = RequestManager.
                    getInstance().getTeamItemService(activity).deleteTeamItem(teamItemId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    // Both callbacks stop the spinner first, whatever the outcome.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    // Cleared before the reload below so that reload is not dropped.
                    refreshActive = false;
                    Logger.logMessage(TAG, "deleteTeamItemDetails(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse itemResponse = response.body();
                        if (itemResponse != null) {
                            if (itemResponse.status == 200) {
                                // activity is non-null on this path, so analytics receives the
                                // attached screen.
                                AnalyticsEvents.logTeamItemDetails(activity, "team_item_delete", teamId, teamItemId, null);
                                Logger.logMessage(TAG, "deleteTeamItemDetails : success 200");
                                getItemController().loadTeamItems();
                            } else {
                                Logger.logMessage(TAG, "deleteTeamItemDetails(): Success Case: error case");
                                if (itemResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + itemResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + itemResponse.error.msg);
                                    showMessageText(itemResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "deleteTeamItemDetails(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_item_delete_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteTeamItemDetails(): Un-success Case");
                            showMessageRes(R.string.network_error_item_delete_failed);
                        }
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    refreshActive = false;
                    Logger.logMessage(TAG, "deleteTeamItemDetails(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error_item_delete_failed);
                    }
                }
            });
        }

        /**
         * Deletes one subscription; a 200 reply reloads only subscriptions, and the list redraws
         * with the team items already held. Failures use the delete-failed message.
         */
        void deleteSubscription(String subscriptionId) {
            Logger.logLine(TAG, "deleteSubscription() mIsRefreshActive = " + refreshActive);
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
            Call<CommonResponse> call = RequestManager.
                    getInstance().getSubscriptionService(activity).deleteSubscription(subscriptionId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    refreshActive = false;
                    Logger.logMessage(TAG, "deleteSubscription(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse itemResponse = response.body();
                        if (itemResponse != null) {
                            if (itemResponse.status == 200) {
                                AnalyticsEvents.logTeamItemDetails(activity, "subscription_delete", teamId, subscriptionId, null);
                                Logger.logMessage(TAG, "deleteSubscription : success 200");
                                getItemController().loadSubscriptionItems();
                            } else {
                                Logger.logMessage(TAG, "deleteSubscription(): Success Case: error case");
                                if (itemResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + itemResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + itemResponse.error.msg);
                                    showMessageText(itemResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "deleteSubscription(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_item_delete_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteSubscription(): Un-success Case");
                            showMessageRes(R.string.network_error_item_delete_failed);
                        }
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    refreshActive = false;
                    Logger.logMessage(TAG, "deleteSubscription(): ERROR Case");
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error_item_delete_failed);
                    }
                }
            });
        }
    }
}
