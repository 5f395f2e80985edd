/*
 * Builds the create, edit or copy form for a recurring subscription item as a RecyclerView: row 0
 * is the item's editable header, and every later row is one of its members. onCreate reads the
 * intent extras and binds a blank item first. The Presenter then fetches frequencies and, when an
 * id is given, the item detail, which replaces subscriptionRow wholesale. Header widgets and
 * dialogs write straight into subscriptionRow.item, and save() validates it and sends a create or
 * update call. Members picked from the team roster are flagged isLocallyAdded and only go to the
 * server on save. Saved members are changed by direct server calls followed by a reload, and
 * keepEdits keeps the unsaved form values across that reload.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ItemCategory;
import com.brirorix.instateam.model.ItemCategoryResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Subscription;
import com.brirorix.instateam.model.SubscriptionCreate;
import com.brirorix.instateam.model.SubscriptionCreateMember;
import com.brirorix.instateam.model.SubscriptionDetailResponse;
import com.brirorix.instateam.model.SubscriptionFrequency;
import com.brirorix.instateam.model.SubscriptionFrequencyListResponse;
import com.brirorix.instateam.model.SubscriptionMember;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.model.post.RequestPaymentCategory;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a subscription item (recurring dues) for the selected teams, or edits or copies
 * STRING_EXTRA_TEAM_ITEM_ID: name, amount, frequency, category, start and end date (a copy starts
 * without an end date), description and the members it is assigned to. Existing members can be subscribed with their
 * saved card, unsubscribed or removed.
 * The list is one SubscriptionRow (the item) followed by the members.
 */
public class ManageSubscriptionActivity extends BaseActivity {
    /**
     * Each extra key declared below is prefixed with this tag, so the keys stay distinct from
     * other screens' extras.
     */
    private static final String TAG = "ManageSubscriptionActivity";
    /**
     * Comma-separated team ids. They are split on "," for the category request and for save.
     * Member assignment only works when this holds a single id with no comma.
     */
    public static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    public static final String STRING_EXTRA_CURRENCY_SYMBOL = TAG + "#STRING_EXTRA_CURRENCY_SYMBOL";
    public static final String STRING_EXTRA_CURRENCY_CODE = TAG + "#STRING_EXTRA_CURRENCY_CODE";
    public static final String STRING_EXTRA_SELECTED_TEAMS_JSON = TAG + "#STRING_EXTRA_SELECTED_TEAMS_JSON";
    public static final String STRING_EXTRA_PAYMENT_INFO_JSON = TAG + "#STRING_EXTRA_PAYMENT_INFO_JSON";
    public static final String STRING_EXTRA_TEAM_ITEM_ID = TAG + "#STRING_EXTRA_TEAM_ITEM_ID";
    /**
     * Read only by teamIdsHaveSeveral(), where it hides the add-members link even if teamIds holds
     * a single id.
     */
    public static final String IS_MULTIPLE_TEAMS_SELECTED = TAG + "#IS_MULTIPLE_TEAMS_SELECTED";
    /**
     * Only matters when an existing item is opened for editing (id present, not a copy). New items
     * and copies are always editable.
     */
    public static final String BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT = TAG + "#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT";
    /**
     * A copy loads the source item but saves it as a new item, drops its members and clears its
     * end date.
     */
    public static final String COPY_SUBSCRIPTION = TAG + "#COPY_SUBSCRIPTION";
    /**
     * Opens the roster picker at start. For a new item this happens straight from onCreate; for an
     * existing item it waits until the first load, so members already on the item are left out of
     * the roster.
     */
    public static final String INITIATE_ASSIGN_MEMBER = TAG + "#INITIATE_ASSIGN_MEMBER";
    /**
     * Compared with the status field inside each response body, not with the HTTP status of the
     * response.
     */
    private static final int STATUS_SUCCESS = 200;

    AlertDialog dialog;
    /** The amount last typed in the price dialog. */
    double priceAmount;
    /** True once the form holds edits not yet saved. */
    boolean changed;
    /**
     * Refreshed from the payment gateway of each successfully loaded item.
     */
    boolean isPaypal;
    /**
     * Computed once in onCreate. It hides the save menu, disables every header input, and hides
     * the actions button of members that are already saved.
     */
    boolean isReadOnly;

    /**
     * If the intent gives no team ids, this is filled from the loaded item's teamId, which makes a
     * later save and category request target that team.
     */
    private String teamIds;
    /**
     * Starts from the intent and is replaced by the server's symbol when a loaded detail carries a
     * non-empty one; a null value is shown as no symbol.
     */
    private String currencySymbol;
    /**
     * Empty means a brand-new item. With copy set, it is only the source item to load from.
     */
    private String subscriptionId;
    private boolean copy;
    /**
     * An empty list when no JSON was passed. With exactly one team, chooseMembers uses that team's
     * id and code instead of teamIds.
     */
    private ArrayList<Team> selectedTeams;
    /**
     * Replaced by a new row on each load, so handlers read subscriptionRow.item at the moment they
     * run rather than keeping an older item.
     */
    private SubscriptionRow subscriptionRow;
    private MemberAdapter adapter;
    /**
     * Null until the first successful frequency fetch; chooseFrequency fetches again when it is
     * still null or empty.
     */
    private ArrayList<SubscriptionFrequency> frequencies;
    /**
     * Created on first use by getPresenter().
     */
    private Presenter presenter;
    /** True once the item has been loaded from the server. */
    private boolean loaded;

    /** The item being edited; its amount and payment info are shown in the first row. */
    static final class SubscriptionRow {
        final Subscription item;

        SubscriptionRow(Subscription item) {
            this.item = item;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        teamIds = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
        currencySymbol = intent.getStringExtra(STRING_EXTRA_CURRENCY_SYMBOL);
        subscriptionId = intent.getStringExtra(STRING_EXTRA_TEAM_ITEM_ID);
        copy = intent.getBooleanExtra(COPY_SUBSCRIPTION, false);
        String teamsJson = intent.getStringExtra(STRING_EXTRA_SELECTED_TEAMS_JSON);
        // A TypeToken is needed because generic type arguments are erased at runtime, and Gson
        // cannot otherwise tell that it should build a list of Team.
        selectedTeams = TextUtils.isEmpty(teamsJson) ? new ArrayList<Team>()
                : new Gson().<ArrayList<Team>>fromJson(teamsJson, new TypeToken<ArrayList<Team>>() {
        }.getType());
        // Read-only only when an id is given, copy is off and the manage-payment extra is false.
        // Example: id present, copy false, extra missing gives read-only; the same id with copy
        // true gives an editable form.
        isReadOnly = !TextUtils.isEmpty(subscriptionId) && !copy
                && !intent.getBooleanExtra(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT, false);

        // A blank item with an empty member list, so the header row can bind and the list count is
        // 1 before any load finishes.
        Subscription item = new Subscription();
        item.members = new ArrayList<SubscriptionMember>();
        String paymentInfoJson = intent.getStringExtra(STRING_EXTRA_PAYMENT_INFO_JSON);
        item.paymentInfo = TextUtils.isEmpty(paymentInfoJson) ? new PaymentInfo()
                : new Gson().fromJson(paymentInfoJson, PaymentInfo.class);
        // Gson returns null for a JSON null literal, so this guarantees a non-null payment info
        // that a load can fall back on.
        if (item.paymentInfo == null) {
            item.paymentInfo = new PaymentInfo();
        }
        subscriptionRow = new SubscriptionRow(item);
        // Copies and new items share the "add" title; only a true edit gets the "edit" title.
        setTitle(TextUtils.isEmpty(subscriptionId) || copy ? R.string.add_subscription : R.string.edit_subscription);

        // The layout's refresh gesture, empty-list text and ad view are turned off, because the
        // list always holds at least the header row.
        findViewById(R.id.SwipeRefreshLayout).setEnabled(false);
        findViewById(R.id.TextView_empty_list).setVisibility(View.GONE);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberAdapter(this);
        recyclerView.setAdapter(adapter);

        // Frequencies are fetched quietly in the background. When an id is present, the member
        // picker is deferred to the detail load instead of starting here.
        getPresenter().loadFrequencies();
        if (!TextUtils.isEmpty(subscriptionId)) {
            getPresenter().loadSubscription();
        } else if (intent.getBooleanExtra(INITIATE_ASSIGN_MEMBER, false)) {
            getPresenter().chooseMembers();
        }
    }

    Presenter getPresenter() {
        if (presenter == null) {
            presenter = new Presenter();
        }
        return presenter;
    }

    /**
     * With read-only set there is no save action, so save() cannot be reached from the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isReadOnly) {
            getMenuInflater().inflate(R.menu.menu_save, menu);
            UiUtils.forwardActionView(menu, R.id.menu_save, R.string.save);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            getPresenter().save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen directly; the changed flag is not consulted here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefers the server's own error message and falls back to the generic network error when the
     * body, its error or its message is missing.
     */
    private void showError(CommonResponse body) {
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }

    /**
     * Every callback that showed the progress indicator calls this first. It untracks the call,
     * and returns false while the activity is finishing so the callback stops before touching the
     * UI. Otherwise it hides the progress and returns true.
     */
    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        hideProgressIndicator();
        return true;
    }

    /** Runs the screen's server calls. */
    final class Presenter {

        /**
         * Unlike loadFrequencies, which gives up silently, this tells the user when there is no
         * network.
         */
        private boolean ensureNetwork() {
            if (!NetworkUtils.isNetworkAvailable(ManageSubscriptionActivity.this)) {
                showMessageRes(R.string.network_error);
                return false;
            }
            return true;
        }

        /**
         * No progress indicator and no error message, so this does not go through finishCall.
         * After a failure, frequencies keeps whatever it held before.
         */
        void loadFrequencies() {
            if (!NetworkUtils.isNetworkAvailable(ManageSubscriptionActivity.this)) {
                return;
            }
            Call<SubscriptionFrequencyListResponse> call = RequestManager.getInstance()
                    .getSubscriptionService(ManageSubscriptionActivity.this).getFrequencies();
            networkCalls.add(call);
            call.enqueue(new Callback<SubscriptionFrequencyListResponse>() {
                @Override
                public void onResponse(Call<SubscriptionFrequencyListResponse> call, Response<SubscriptionFrequencyListResponse> response) {
                    networkCalls.remove(call);
                    SubscriptionFrequencyListResponse body = response.body();
                    if (body != null && body.status == STATUS_SUCCESS) {
                        frequencies = body.frequencies;
                    }
                }

                @Override
                public void onFailure(Call<SubscriptionFrequencyListResponse> call, Throwable t) {
                    networkCalls.remove(call);
                }
            });
        }

        /**
         * Runs at startup and again after each successful subscribe or unsubscribe, so the member
         * statuses reflect the server.
         */
        void loadSubscription() {
            if (!ensureNetwork()) {
                return;
            }
            showProgressIndicator();
            Call<SubscriptionDetailResponse> call = RequestManager.getInstance()
                    .getSubscriptionService(ManageSubscriptionActivity.this).getSubscriptionDetail(subscriptionId);
            networkCalls.add(call);
            call.enqueue(new Callback<SubscriptionDetailResponse>() {
                @Override
                public void onResponse(Call<SubscriptionDetailResponse> call, Response<SubscriptionDetailResponse> response) {
                    if (!finishCall(call)) {
                        return;
                    }
                    SubscriptionDetailResponse body = response.body();
                    if (body != null && body.status == STATUS_SUCCESS && body.subscriptionItem != null) {
                        Subscription item = body.subscriptionItem;
                        if (!TextUtils.isEmpty(body.currencySymbol)) {
                            currencySymbol = body.currencySymbol;
                        }
                        // On the first load this falls back to the intent's payment info; on later
                        // loads it falls back to the previous item's.
                        if (item.paymentInfo == null) {
                            item.paymentInfo = subscriptionRow.item.paymentInfo;
                        }
                        // A null member list becomes empty so the adapter count and hasMember keep
                        // working.
                        if (item.members == null || copy) {
                            // A copy starts without members: they are assigned anew.
                            item.members = new ArrayList<SubscriptionMember>();
                        }
                        if (copy) {
                            item.endDate = null;
                        }
                        // A reload that happens after the first load must not discard what the
                        // user typed, so the current form values are carried onto the fresh item
                        // before it replaces the row.
                        if (loaded) {
                            keepEdits(subscriptionRow.item, item);
                        }
                        isPaypal = item.isPaymentGatewayIsPayPal();
                        // Only fills teamIds when the caller gave none.
                        if (TextUtils.isEmpty(teamIds)) {
                            teamIds = item.teamId;
                        }
                        subscriptionRow = new SubscriptionRow(item);
                        // Keeps the last-typed amount in step with the loaded item.
                        priceAmount = item.amount;
                        adapter.notifyDataSetChanged();
                        // Only runs on the first load, so later reloads triggered by member
                        // changes never reopen the picker.
                        if (!loaded && getIntent().getBooleanExtra(INITIATE_ASSIGN_MEMBER, false)) {
                            chooseMembers();
                        }
                        loaded = true;
                    } else {
                        showError(body);
                    }
                }

                @Override
                public void onFailure(Call<SubscriptionDetailResponse> call, Throwable t) {
                    if (finishCall(call) && !call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /** Carries the form's unsaved values and locally added members over to the reloaded item. */
        private void keepEdits(Subscription edited, Subscription item) {
            item.name = edited.name;
            item.amount = edited.amount;
            item.dueAmount = edited.dueAmount;
            item.frequency = edited.frequency;
            item.category = edited.category;
            item.customCategory = edited.customCategory;
            item.startDate = edited.startDate;
            item.endDate = edited.endDate;
            item.description = edited.description;
            item.paymentInfo = edited.paymentInfo;
            item.inactivePeriod = edited.inactivePeriod;
            for (SubscriptionMember member : edited.members) {
                if (member.isLocallyAdded) {
                    item.members.add(member);
                }
            }
        }

        /** Offers the categories the server keeps for the teams (their custom ones too), and a new one. */
        void chooseCategory() {
            if (!ensureNetwork()) {
                return;
            }
            RequestPaymentCategory request = new RequestPaymentCategory();
            request.teamIds = new ArrayList<String>();
            if (!TextUtils.isEmpty(teamIds)) {
                Collections.addAll(request.teamIds, teamIds.split(","));
            }
            showProgressIndicator();
            Call<ItemCategoryResponse> call = RequestManager.getInstance()
                    .getSubscriptionService(ManageSubscriptionActivity.this).createItemCategories(request);
            networkCalls.add(call);
            call.enqueue(new Callback<ItemCategoryResponse>() {
                @Override
                public void onResponse(Call<ItemCategoryResponse> call, Response<ItemCategoryResponse> response) {
                    if (!finishCall(call)) {
                        return;
                    }
                    ItemCategoryResponse body = response.body();
                    if (body != null && body.status == STATUS_SUCCESS) {
                        adapter.chooseCategory(body.categories != null ? body.categories : new ArrayList<ItemCategory>());
                    } else {
                        showError(body);
                    }
                }

                @Override
                public void onFailure(Call<ItemCategoryResponse> call, Throwable t) {
                    if (finishCall(call) && !call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /** Offers the team's roster (single team only) for assigning members. */
        void chooseMembers() {
            // With exactly one selected team, that team's id and code are used; otherwise teamIds
            // stands in and must be a single id. Example: teamIds "t1,t2" with two selected teams
            // makes this return without any message.
            Team team = selectedTeams.size() == 1 ? selectedTeams.get(0) : null;
            String teamId = team != null ? team.teamId : teamIds;
            if (TextUtils.isEmpty(teamId) || teamId.contains(",") || !ensureNetwork()) {
                return;
            }
            showProgressIndicator();
            Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(ManageSubscriptionActivity.this)
                    .getTeamDetails(teamId, team != null ? team.code : null);
            networkCalls.add(call);
            call.enqueue(new Callback<TeamDetailResponse>() {
                @Override
                public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response) {
                    if (!finishCall(call)) {
                        return;
                    }
                    TeamDetailResponse body = response.body();
                    if (body == null || body.status != STATUS_SUCCESS || body.team == null) {
                        showError(body);
                        return;
                    }
                    // The roster is built in the order players, coaches, parents, others. When
                    // every person is filtered out, nothing is shown.
                    final ArrayList<Person> roster = new ArrayList<Person>();
                    addAll(roster, body.team.players);
                    addAll(roster, body.team.coaches);
                    addAll(roster, body.team.parents);
                    addAll(roster, body.team.others);
                    if (roster.isEmpty()) {
                        return;
                    }
                    String[] names = new String[roster.size()];
                    // The dialog's clicks write into this array. OK then adds each checked person
                    // in roster order, and Cancel adds nobody.
                    final boolean[] checked = new boolean[roster.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = roster.get(i).getFullName();
                    }
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.select_members)
                            .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which, boolean isChecked) {
                                    checked[which] = isChecked;
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    for (int i = 0; i < checked.length; i++) {
                                        if (checked[i]) {
                                            adapter.addLocally(roster.get(i));
                                        }
                                    }
                                }
                            }));
                }

                @Override
                public void onFailure(Call<TeamDetailResponse> call, Throwable t) {
                    if (finishCall(call) && !call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Skips a null group, null entries, inactive people and anyone whose memberId is already
         * among the item's members.
         */
        private void addAll(ArrayList<Person> roster, List<Person> people) {
            if (people == null) {
                return;
            }
            for (Person person : people) {
                if (person != null && !person.inactive && !adapter.hasMember(person.memberId)) {
                    roster.add(person);
                }
            }
        }

        /**
         * Checks run in a fixed order and only the first failure is reported: name, positive
         * amount, a valid frequency, a category, then a start date. The end date is optional.
         * Example: an amount of 0 reports the price even when the frequency is also missing.
         */
        void save() {
            Subscription item = subscriptionRow.item;
            if (TextUtils.isEmpty(item.name)) {
                showMessageRes(R.string.enter_item_name);
                return;
            }
            if (item.amount <= 0) {
                showMessageRes(R.string.enter_price);
                return;
            }
            if (item.frequency == null || item.frequency.code == SubscriptionFrequency.Frequency.INVALID) {
                showMessageRes(R.string.select_frequency);
                return;
            }
            if (TextUtils.isEmpty(item.getCategory())) {
                showMessageRes(R.string.select_category);
                return;
            }
            if (TextUtils.isEmpty(item.startDate)) {
                showMessageRes(R.string.please_select_any_date);
                return;
            }
            if (!ensureNetwork()) {
                return;
            }
            SubscriptionCreate request = new SubscriptionCreate();
            request.itemName = item.name;
            request.amount = item.amount;
            request.frequency = item.frequency.code;
            request.startDate = item.startDate;
            request.endDate = item.endDate;
            request.description = item.description;
            request.category = item.category;
            request.customCategory = item.customCategory;
            request.paymentInfo = item.paymentInfo;
            request.inactivePeriod = item.inactivePeriod;
            // Example: "t1,t2" gives two ids; empty teamIds gives an empty array.
            request.teamIds = TextUtils.isEmpty(teamIds) ? new String[0] : teamIds.split(",");
            // Only members flagged isLocallyAdded are sent, each as its memberId alone; members
            // already saved are not repeated.
            request.members = new ArrayList<SubscriptionCreateMember>();
            for (SubscriptionMember member : item.members) {
                if (member.isLocallyAdded) {
                    SubscriptionCreateMember entry = new SubscriptionCreateMember();
                    entry.id = member.memberId;
                    request.members.add(entry);
                }
            }
            showProgressIndicator();
            // A copy always creates a new item, even though it was loaded from an existing id.
            boolean update = !TextUtils.isEmpty(subscriptionId) && !copy;
            Call<CommonResponse> call = update
                    ? RequestManager.getInstance().getSubscriptionService(ManageSubscriptionActivity.this).updateSubscriptionItem(subscriptionId, request)
                    : RequestManager.getInstance().getSubscriptionService(ManageSubscriptionActivity.this).createSubscriptionItem(request);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (!finishCall(call)) {
                        return;
                    }
                    CommonResponse body = response.body();
                    if (body != null && body.status == STATUS_SUCCESS) {
                        // Clears the unsaved flag, then reports success to the caller before
                        // closing.
                        changed = false;
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        showError(body);
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (finishCall(call) && !call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /** Removes a saved member from the subscription (RemoveConfirmListener). */
        void removeMember(String memberSubscriptionItemId, final int position) {
            if (!ensureNetwork()) {
                return;
            }
            showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(ManageSubscriptionActivity.this)
                    .removeMember(memberSubscriptionItemId);
            networkCalls.add(call);
            call.enqueue(new MemberChangeCallback() {
                @Override
                void onChanged() {
                    adapter.removeLocally(position);
                }
            });
        }

        /**
         * The member can only be subscribed with a saved card, whose id goes into the request body
         * together with the member id.
         */
        void subscribe(SubscriptionMember member) {
            if (member.card == null || TextUtils.isEmpty(member.card.id)) {
                showMessageRes(R.string.no_saved_card_for_member);
                return;
            }
            if (!ensureNetwork()) {
                return;
            }
            HashMap<String, String> body = new HashMap<String, String>(2);
            body.put("memberId", member.memberId);
            body.put("cardId", member.card.id);
            showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(ManageSubscriptionActivity.this)
                    .subscribeMember(member.memberSubscriptionItemId, body);
            networkCalls.add(call);
            call.enqueue(new MemberChangeCallback() {
                @Override
                void onChanged() {
                    // Reloads to show the new status; because loaded is true by then, the form
                    // edits and unsaved members survive the reload.
                    loadSubscription();
                }
            });
        }

        void unsubscribe(SubscriptionMember member) {
            if (!ensureNetwork()) {
                return;
            }
            showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(ManageSubscriptionActivity.this)
                    .unsubscribeMember(member.memberSubscriptionItemId);
            networkCalls.add(call);
            call.enqueue(new MemberChangeCallback() {
                @Override
                void onChanged() {
                    loadSubscription();
                }
            });
        }
    }

    /**
     * Shared handling for member changes: on a successful status it sets RESULT_OK before
     * onChanged, so the caller is told about the change even if the form itself is never saved.
     */
    private abstract class MemberChangeCallback implements Callback<CommonResponse> {
        abstract void onChanged();

        @Override
        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
            if (!finishCall(call)) {
                return;
            }
            CommonResponse body = response.body();
            if (body != null && body.status == STATUS_SUCCESS) {
                setResult(Activity.RESULT_OK);
                onChanged();
            } else {
                showError(body);
            }
        }

        @Override
        public void onFailure(Call<CommonResponse> call, Throwable t) {
            if (finishCall(call) && !call.isCanceled()) {
                showMessageRes(R.string.network_error);
            }
        }
    }

    /** Row 0 is the item's form (SubscriptionRow); the rest are its members. */
    final class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_MEMBER = 1;
        final ManageSubscriptionActivity activity;

        MemberAdapter(ManageSubscriptionActivity activity) {
            this.activity = activity;
        }

        /**
         * The watchers look up subscriptionRow each time the text changes, so typing keeps writing
         * into the current item after a reload has replaced the row.
         */
        final class HeaderViewHolder extends RecyclerView.ViewHolder {
            final EditText nameText;
            final TextView priceText;
            final TextView frequencyText;
            final TextView categoryText;
            final TextView startDateText;
            final TextView endDateText;
            final EditText descriptionText;
            final TextView addMembersText;

            HeaderViewHolder(View view) {
                super(view);
                nameText = (EditText) view.findViewById(R.id.EditText_item_name);
                priceText = (TextView) view.findViewById(R.id.TextView_price);
                frequencyText = (TextView) view.findViewById(R.id.TextView_frequency);
                categoryText = (TextView) view.findViewById(R.id.TextView_category);
                startDateText = (TextView) view.findViewById(R.id.TextView_start_date);
                endDateText = (TextView) view.findViewById(R.id.TextView_end_date);
                descriptionText = (EditText) view.findViewById(R.id.EditText_description);
                addMembersText = (TextView) view.findViewById(R.id.TextView_add_members);
                nameText.setHint(R.string.item_name);
                descriptionText.setHint(R.string.description);
                addMembersText.setText(R.string.add_members);
                nameText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stored trimmed; bindItem compares trimmed text for the same reason, so
                        // trailing spaces never count as a difference.
                        subscriptionRow.item.name = s.toString().trim();
                    }
                });
                descriptionText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        subscriptionRow.item.description = s.toString().trim();
                    }
                });
            }
        }

        final class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView statusText;
            final View actionsButton;
            final View historyButton;

            ItemViewHolder(View view) {
                super(view);
                nameText = (TextView) view.findViewById(R.id.TextView_member_name);
                statusText = (TextView) view.findViewById(R.id.TextView_member_status);
                actionsButton = view.findViewById(R.id.ImageView_member_actions);
                historyButton = view.findViewById(R.id.TextView_payment_history);
                ((TextView) historyButton).setText(R.string.view_payment_history);
            }
        }

        /**
         * A linear scan by memberId. TextUtils.equals treats two nulls as equal and a null and a
         * non-null as different.
         */
        boolean hasMember(String memberId) {
            for (SubscriptionMember member : subscriptionRow.item.members) {
                if (TextUtils.equals(member.memberId, memberId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The new member has no server link yet. It shows "not saved yet" until save sends it, and
         * it marks the form as changed.
         */
        void addLocally(Person person) {
            SubscriptionMember member = new SubscriptionMember(person);
            member.isLocallyAdded = true;
            subscriptionRow.item.members.add(member);
            activity.changed = true;
            notifyDataSetChanged();
        }

        /** Drops the member at this adapter position from the list. */
        void removeLocally(int position) {
            int index = position - 1;
            if (index >= 0 && index < subscriptionRow.item.members.size()) {
                subscriptionRow.item.members.remove(index);
                notifyDataSetChanged();
            }
        }

        /**
         * The member's current subscription state decides the call: an active subscription is
         * ended, any other state starts one.
         */
        void toggleSubscription(SubscriptionMember member) {
            if (member.isSubscriptionActive()) {
                activity.getPresenter().unsubscribe(member);
            } else {
                activity.getPresenter().subscribe(member);
            }
        }

        /** Shows the amount with the processing fee when the members pay it. */
        void applyFee(boolean memberProcessingFee) {
            Subscription item = subscriptionRow.item;
            item.dueAmount = memberProcessingFee && item.paymentInfo != null
                    ? item.amount + item.paymentInfo.getMaxProcessingFees() : item.amount;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_ITEM : TYPE_MEMBER;
        }

        @Override
        public int getItemCount() {
            // One header row plus one row per member, so an item with no members still shows the
            // form.
            return 1 + subscriptionRow.item.members.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return viewType == TYPE_ITEM
                    ? new HeaderViewHolder(inflater.inflate(R.layout.row_for_manage_subscription_header, parent, false))
                    : new ItemViewHolder(inflater.inflate(R.layout.row_for_subscription_member, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                bindItem((HeaderViewHolder) holder);
            } else {
                bindMember((ItemViewHolder) holder, position);
            }
        }

        /**
         * Text is only set when it differs from what the field already holds, because setText
         * replaces the text and moves the cursor. Rebinding row 0 after a dialog choice would
         * otherwise disturb a field the user is editing.
         */
        private void bindItem(HeaderViewHolder holder) {
            final Subscription item = subscriptionRow.item;
            if (!TextUtils.equals(holder.nameText.getText().toString().trim(), item.name == null ? "" : item.name)) {
                holder.nameText.setText(item.name);
            }
            if (!TextUtils.equals(holder.descriptionText.getText().toString().trim(), item.description == null ? "" : item.description)) {
                holder.descriptionText.setText(item.description);
            }
            String symbol = currencySymbol != null ? currencySymbol : "";
            // An amount of 0 shows the prompt. Otherwise the larger of dueAmount and amount is
            // shown. Example: amount 20 and dueAmount 21.5 shows the symbol followed by 21.5
            // formatted.
            holder.priceText.setText(item.amount == 0.0d ? getString(R.string.enter_price)
                    : symbol + UiUtils.formatMoney(item.dueAmount > item.amount ? item.dueAmount : item.amount));
            holder.frequencyText.setText(item.frequency != null ? item.frequency.getPrettyName() : getString(R.string.select_frequency));
            holder.categoryText.setText(TextUtils.isEmpty(item.getCategory()) ? getString(R.string.select_category) : item.getCategory());
            // Dates are stored as yyyy-MM-dd and shown as month-day-two-digit-year with the short
            // weekday in brackets. An empty end date reads as no end date.
            holder.startDateText.setText(TextUtils.isEmpty(item.startDate) ? getString(R.string.please_select_any_date)
                    : DateHelper.parseDate(item.startDate, "yyyy-MM-dd", "MM-dd-yy (EEE)", activity));
            holder.endDateText.setText(TextUtils.isEmpty(item.endDate) ? getString(R.string.no_end_date)
                    : DateHelper.parseDate(item.endDate, "yyyy-MM-dd", "MM-dd-yy (EEE)", activity));
            boolean editable = !isReadOnly;
            holder.nameText.setEnabled(editable);
            holder.descriptionText.setEnabled(editable);
            // In read-only mode every header listener is null, so taps on the fields do nothing.
            holder.priceText.setOnClickListener(editable ? new PriceEditClickListener(this, subscriptionRow) : null);
            holder.frequencyText.setOnClickListener(!editable ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseFrequency();
                }
            });
            holder.categoryText.setOnClickListener(!editable ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getPresenter().chooseCategory();
                }
            });
            holder.startDateText.setOnClickListener(!editable ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDate(false);
                }
            });
            holder.endDateText.setOnClickListener(!editable ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDate(true);
                }
            });
            // Hidden in read-only mode and whenever several teams are involved, because
            // chooseMembers needs a single team id.
            holder.addMembersText.setVisibility(editable && !teamIdsHaveSeveral() ? View.VISIBLE : View.GONE);
            holder.addMembersText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getPresenter().chooseMembers();
                }
            });
        }

        /**
         * True when the caller flagged several teams or when teamIds holds a comma.
         */
        private boolean teamIdsHaveSeveral() {
            return getIntent().getBooleanExtra(IS_MULTIPLE_TEAMS_SELECTED, false)
                    || (teamIds != null && teamIds.contains(","));
        }

        private void bindMember(ItemViewHolder holder, int position) {
            // position - 1 skips the header row.
            final SubscriptionMember member = subscriptionRow.item.members.get(position - 1);
            holder.nameText.setText(member.getFullName());
            holder.statusText.setText(member.isLocallyAdded ? getString(R.string.not_saved_yet)
                    : member.getSubscriptionStatus(getResources()));
            // Members not yet saved always keep their actions, even in read-only mode; saved
            // members lose them in read-only mode.
            holder.actionsButton.setVisibility(isReadOnly && !member.isLocallyAdded ? View.GONE : View.VISIBLE);
            holder.actionsButton.setOnClickListener(new MemberActionsClickListener(this, member, position, holder));
            // Payment history exists only for members with a server link, so members that are only
            // local never show it.
            holder.historyButton.setVisibility(TextUtils.isEmpty(member.memberSubscriptionItemId) ? View.GONE : View.VISIBLE);
            holder.historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MemberSubscriptionDetailActivity.class);
                    intent.putExtra("MemberSubscriptionDetailActivity#MEMBER_SUBSCRIPTION_ID", member.memberSubscriptionItemId);
                    intent.putExtra("MemberSubscriptionDetailActivity#CAN_MANAGE_MANAGE_PAYMENTS", !isReadOnly);
                    startActivity(intent);
                }
            });
        }

        /**
         * When the list is not available yet, this starts another fetch and tells the user to try
         * again, rather than showing an empty dialog.
         */
        private void chooseFrequency() {
            if (frequencies == null || frequencies.isEmpty()) {
                activity.getPresenter().loadFrequencies();
                showMessageRes(R.string.network_error);
                return;
            }
            String[] names = new String[frequencies.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = frequencies.get(i).getPrettyName();
            }
            showAlertDialog(createAlertDialogBuilder().setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Stores the chosen frequency object itself; save later sends its code.
                    subscriptionRow.item.frequency = frequencies.get(which);
                    changed = true;
                    notifyItemChanged(0);
                }
            }));
        }

        /** The server's categories (see Presenter.chooseCategory) offered, then a new one to type. */
        void chooseCategory(final ArrayList<ItemCategory> categories) {
            String[] names = new String[categories.size() + 1];
            for (int i = 0; i < categories.size(); i++) {
                names[i] = categories.get(i).name;
            }
            names[categories.size()] = getString(R.string.new_category);
            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.select_category).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which < categories.size()) {
                        setCategory(categories.get(which).name, categories.get(which).custom);
                    } else {
                        enterCategory();
                    }
                }
            }));
        }

        /** A category of the admin's own, sent as the item's custom category. */
        private void enterCategory() {
            final EditText categoryText = new EditText(activity);
            categoryText.setHint(R.string.category_name);
            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.new_category).setView(categoryText)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            String name = categoryText.getText().toString().trim();
                            if (TextUtils.isEmpty(name)) {
                                showMessageRes(R.string.enter_category_name);
                            } else {
                                setCategory(name, true);
                            }
                        }
                    }));
        }

        /**
         * Exactly one of the two fields is set and the other is cleared, so a custom name never
         * travels together with a standard category.
         */
        private void setCategory(String name, boolean custom) {
            subscriptionRow.item.category = custom ? null : name;
            subscriptionRow.item.customCategory = custom ? name : null;
            changed = true;
            notifyItemChanged(0);
        }

        /** Sets the start date, or the end date when endDate is true. */
        private void chooseDate(final boolean endDate) {
            Calendar now = Calendar.getInstance();
            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The picker's month starts at zero, hence month + 1. Locale.US keeps the
                    // digits ASCII, so the stored string matches the yyyy-MM-dd pattern bindItem
                    // parses.
                    String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    if (endDate) {
                        subscriptionRow.item.endDate = date;
                    } else {
                        subscriptionRow.item.startDate = date;
                    }
                    changed = true;
                    notifyItemChanged(0);
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        }
    }
}
