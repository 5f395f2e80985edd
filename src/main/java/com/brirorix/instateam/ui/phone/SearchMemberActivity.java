/*
 * Runs a member search for one paid event and lists the results, with a send mode for choosing
 * recipients of an email message. The search button or the keyboard search action passes the
 * trimmed term to SearchRequester, whose Retrofit callback stores the response and calls
 * renderSearchResult to fill SearchResultAdapter. The inSendMode flag is shared by the adapter
 * rows, the options menu and renderSendMessageUI. It decides whether a row tap toggles selection
 * or opens ticket details. Selected members are sent as JSON to the email screen, and a RESULT_OK
 * return clears the selection and leaves send mode on the next onResume.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaidEventMember;
import com.brirorix.instateam.model.SearchMember;
import com.brirorix.instateam.model.SearchMemberResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchMemberActivity extends BaseActivity {
    /*
    * PRIVATE MEMBERS
    */
    private static final String TAG = "SearchMemberActivity";
    /**
     * These keys name both the launch intent extras and the saved-state bundle entries, so
     * onCreate reads the same names from either source.
     */
    private static final String KEY_EVENT_ID = "SearchMemberActivity#EVENT_ID";
    private static final String KEY_PAYMENT_GATEWAY = "SearchMemberActivity#PAYMENT_GATEWAY";
    /**
     * Request code for the email screen; onActivityResult acts only when it comes back together
     * with RESULT_OK.
     */
    private static final int RC_SEND_MESSAGE = 1;

    /**
     * Passed to the search service call and forwarded to TicketDetailActivity when a row is tapped
     * outside send mode.
     */
    private String eventId;
    /**
     * Holds -1 when the launch intent has extras but no gateway value.
     */
    private int paymentGateway;

    /*
    * Variables for Send message flow
    */
    private boolean messageSent;

    /**
     * Captured in onCreateOptionsMenu so later code can change item icons and visibility; it stays
     * null until the menu has been created, which is why each use checks it.
     */
    private Menu optionsMenu;
    /**
     * Last response body from a successful HTTP reply; renderSearchResult reads its member list
     * from here.
     */
    private SearchMemberResponse searchResponse;
    /**
     * Assigned in onCreate before any search can start, so renderSearchResult can set an adapter
     * on it.
     */
    private CustomRecyclerView recyclerView;
    private SearchResultAdapter adapter;
    /**
     * True while members are being picked for a message; read by onBindViewHolder, the row click
     * handler and onCreateOptionsMenu.
     */
    private boolean inSendMode;

    private TextView sendMessageView;

    /*
    * NETWORK CALLS
    * =============
    */
    private SearchRequester searchRequester;
    /**
     * Issues the search request and handles its reply. A null activity reference marks the screen
     * as paused: onPause clears it and onResume or the search button sets it again, and callbacks
     * that arrive while it is null render nothing.
     */
    class SearchRequester {
        /**
         * Compared against null in both callbacks to decide whether results may still be drawn.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Validates activity reference, network availability.
         * If activity reference is null returns false; If network is not available shows alert-dialog
         */
        private boolean checkNetworkAvailable() {
            // Validate context and network availability
            if(this.activity == null) {
                return false;
            }
            // With no network, the progress indicator and the in-progress flag are reset here, so
            // a later tap can search again once the user dismisses the alert.
            if(!NetworkUtils.isNetworkAvailable(this.activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                searchInProgress = false;
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                }));
                return false;
            }

            return true;
        }

        /**
         * Runs at most one search at a time. The searchInProgress flag is raised first and then
         * cleared on each early return and in both callbacks, so a failed check never leaves the
         * search button blocked.
         */
        void searchMembers(String searchTerm) {
            Logger.logMessage(TAG, "searchMembers()");

            // Prevent duplicate call if search is already in progress
            if(searchInProgress) {
                return;
            }
            // Set before the activity and network checks, so each of those exits below must clear
            // it again.
            searchInProgress = true;

            // Validate context and network availability
            if(this.activity == null) {
                searchInProgress = false;
                return;
            }
            if(!checkNetworkAvailable()) {
                searchInProgress = false;
                return;
            }
            // Shown only after both checks pass; every callback path below hides it again.
            showProgressIndicator();

            // Invoke REST API using Retrofit
            HashMap<String, String> paramsMap = new HashMap<>();
            // The trimmed term goes into the params map under the key "searchTerm" and is sent
            // together with the eventId of this screen.
            paramsMap.put("searchTerm", searchTerm);
            Call<SearchMemberResponse> call = RequestManager.getInstance().getPaidEventService(this.activity).searchMembers(eventId, paramsMap);
            // Tracked in networkCalls while pending; both callbacks remove it again on every path.
            networkCalls.add(call);
            call.enqueue(new Callback<SearchMemberResponse>() {
                @Override
                public void onResponse(Call<SearchMemberResponse> call, Response<SearchMemberResponse> response) {
                    // Validate context
                    if(SearchRequester.this.activity == null) {
                        // A reply can arrive while paused. If the activity is not finishing, the
                        // progress indicator, in-progress flag and pending list are still reset,
                        // so a search can start again after resuming.
                        if(!isFinishing()) {
                            hideProgressIndicator();
                            searchInProgress = false;
                            networkCalls.remove(call);
                        }
                    }
                    // While paused the result is dropped rather than drawn; searchResponse is not
                    // updated on this path.
                    if(SearchRequester.this.activity == null) {
                        return;
                    }

                    // Remove call from pending list and set in-progress flag to false
                    networkCalls.remove(call);
                    searchInProgress = false;

                    Logger.logMessage(TAG, "searchMembers(): Success Case");
                    // Success needs two checks: the HTTP reply must be successful and the body's
                    // own status field must be 200. Any other body status shows the body's error
                    // message instead.
                    if(response != null && response.isSuccessful()) {
                        // Get data from response object
                        searchResponse = response.body();
                        if (searchResponse != null) {
                            // For example, an HTTP 200 reply whose body has status 404 takes the
                            // else branch and shows error.msg instead of rendering results.
                            if (searchResponse.status == 200) {
                                Logger.logMessage(TAG, "searchMembers() : success : 200");

                                // Display search result
                                renderSearchResult();

                                // Stop progress-bar
                                hideProgressIndicator();
                            }
                            else {
                                Logger.logMessage(TAG, "searchMembers(): Success Case: error case");

                                // When the body carries no error object, nothing is shown; only
                                // the progress indicator is hidden.
                                if(searchResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + searchResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + searchResponse.error.msg);
                                    showMessageText(searchResponse.error.msg);
                                }

                                // Stop progress-bar
                                hideProgressIndicator();
                            }
                        }
                        else {
                            // Stop progress-bar
                            hideProgressIndicator();
                        }
                    }
                    else {
                        // Stop progress-bar
                        hideProgressIndicator();

                        // For a failed HTTP reply the server's error body is parsed for a message,
                        // and the generic network error text is shown when that yields nothing.
                        if(response != null) {
                            Logger.logMessage(TAG, "searchMembers(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if(errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else {
                            Logger.logMessage(TAG, "searchMembers(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                // Reached on transport failures or cancellation. It does the same paused-state
                // cleanup as onResponse before deciding whether to alert.
                @Override
                public void onFailure(Call<SearchMemberResponse> call, Throwable t) {
                    // Validate context
                    if(SearchRequester.this.activity == null) {
                        if(!isFinishing()) {
                            hideProgressIndicator();
                            searchInProgress = false;
                            networkCalls.remove(call);
                        }
                    }
                    if(SearchRequester.this.activity == null) {
                        return;
                    }

                    // Remove call from pending list and set in-progress flag to false
                    networkCalls.remove(call);
                    searchInProgress = false;

                    Logger.logMessage(TAG, "searchMembers(): ERROR Case");
                    // A canceled call also ends up here, but without an alert.
                    if(!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }));
                    }

                    // Stop progress-bar
                    hideProgressIndicator();
                }
            });
        }
    }
    /**
     * onCreate already assigns searchRequester, so this normally returns that instance and creates
     * one only if the field is still null.
     */
    private SearchRequester getSearchRequester() {
        if(searchRequester == null) {
            searchRequester = new SearchRequester();
        }
        return searchRequester;
    }
    /**
     * Shared between searchMembers and its callbacks; while true, further search taps return at
     * once.
     */
    private boolean searchInProgress = false;

    /*
    * RECYCLER-VIEW
    * =============
    */
    /**
     * Container
     */
    class MemberItem {
        /**
         * Wraps one search hit; the adapter reads and writes the member's isSelected flag through
         * it.
         */
        SearchMember member;
        MemberItem(SearchMember member) {
            this.member = member;
        }
    }

    /**
     * Adapter for search result list
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.MemberViewHolder> {
        /**
         * members is the list that the selection methods and the send button read;
         * displayedMembers is the list bound to rows.
         */
        private ArrayList<MemberItem> members;
        /**
         * Rebuilt from members in the constructor and in updateMembers, so both lists always hold
         * the same elements.
         */
        private ArrayList<MemberItem> displayedMembers;

        SearchResultAdapter(ArrayList<MemberItem> members) {
            super();

            this.members = members;
            // The ArrayList copy constructor copies references, so both lists share the same
            // MemberItem objects and a selection change is visible in the bound rows.
            this.displayedMembers = new ArrayList<>(members);
        }

        /**
         * Replaces both lists and rebinds every row. renderSearchResult calls it after each
         * successful search.
         */
        void updateMembers(ArrayList<MemberItem> members) {
            this.members = members;
            this.displayedMembers = new ArrayList<>(members);

            notifyDataSetChanged();
        }

        public ArrayList<MemberItem> getMembers() {
            return members;
        }

        /**
         * Null items and items without a member are skipped. The whole list is redrawn so that
         * every visible checkbox updates.
         */
        void selectAllMembers() {
            Logger.logLine(TAG, "selectAllMembers()");
            if(members != null) {
                for(MemberItem member : members) {
                    if(member != null && member.member != null) {
                        member.member.isSelected = true;
                    }
                }
                notifyDataSetChanged();
            }

        }

        void deselectAllMembers() {
            Logger.logLine(TAG, "deselectAllMembers()");
            if(members != null) {
                for(MemberItem member : members) {
                    if(member != null && member.member != null) {
                        member.member.isSelected = false;
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * An empty or null list counts as not all selected, so select-all shows its unchecked
         * icon. Null entries are skipped, so a list of three members with one null entry and two
         * selected returns true.
         */
        boolean isAllMemberSelected() {
            Logger.logLine(TAG, "isAllMemberSelected()");
            if(this.members != null && this.members.size() > 0) {
                for(MemberItem member : this.members) {
                    if(member != null && member.member != null) {
                        if(!member.member.isSelected) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Stops at the first selected member; the send button uses it to decide whether to warn
         * that no recipient was picked.
         */
        boolean isAnyMemberSelected() {
            Logger.logLine(TAG, "isAnyMemberSelected()");
            if(this.members != null) {
                for(MemberItem member : this.members) {
                    if(member != null && member.member != null && member.member.isSelected) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Attached with attachToRoot false; RecyclerView adds the row to the list itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_search_member, parent, false);
            return new MemberViewHolder(v);
        }

        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder(final MemberViewHolder holder, int position) {
            // Rows bind from displayedMembers, the same list that getItemCount counts.
            final MemberItem item = displayedMembers.get(position);

            if(item == null) {
                return;
            }
            if(item.member == null) {
                return;
            }

            holder.nameView.setText(item.member.getFullName());
            holder.emailView.setText(item.member.email);
            // The email line is collapsed for members with a null or empty email.
            holder.emailView.setVisibility(TextUtils.isEmpty(item.member.email) ? View.GONE : View.VISIBLE);
            // Checkboxes appear only in send mode; outside it a row tap opens ticket details
            // instead.
            holder.memberCheckBox.setVisibility(inSendMode ? View.VISIBLE : View.GONE);

            // Both branches are set because holders are recycled, so a reused row must not keep
            // the checked state of an earlier member.
            if(item.member.isSelected) {
                holder.memberCheckBox.setChecked(true);
            }
            else {
                holder.memberCheckBox.setChecked(false);
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(inSendMode) {
                        // The new state is the opposite of what the checkbox shows. If the box is
                        // checked, isSelected becomes false and the list redraw unchecks it.
                        item.member.isSelected = !holder.memberCheckBox.isChecked();
                        notifyDataSetChanged();

                        // Called after each toggle because the select-all state can change with
                        // any single row.
                        refreshOptionsMenu();
                    }
                    else {
                        // Outside send mode the member's email is passed as the ticket
                        // code-or-email key, along with the event id and gateway.
                        Intent intent = new Intent(SearchMemberActivity.this, TicketDetailActivity.class);
                        intent.putExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL", item.member.email);
                        intent.putExtra("TicketDetailActivity#EVENT_ID", eventId);
                        intent.putExtra("TicketDetailActivity#PAYMENT_GATEWAY", paymentGateway);
                        startActivity(intent);
                    }
                }
            });

            // Hide call button
            holder.callButton.setVisibility(View.GONE);

            // Initial names
            holder.initialsView.setVisibility(View.VISIBLE);
            holder.initialsView.setText(item.member.getInitialNameLetters());
            // mutate() gives this row its own drawable state, so setting the circle color does not
            // tint avatars in other rows that share the same background resource.
            LayerDrawable layerDrawable = (LayerDrawable) holder.avatarView.getBackground().mutate();
            GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.item_circle);
            // The color comes from the first and last name, so the same member gets the same
            // avatar color each time the row is bound.
            int color = AvatarColors.getColorForNames(item.member.firstName, item.member.lastName);
            shape.setColor(color);

            holder.teamNameView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Null-safe count; onCreateOptionsMenu and the menu handlers rely on this value to
            // decide whether send actions apply.
            return displayedMembers == null ? 0 : displayedMembers.size();
        }

        /**
         * View holder for row layout
         */
        class MemberViewHolder extends RecyclerView.ViewHolder {
            View rowView;
            TextView nameView;
            TextView emailView;
            ImageView avatarView;
            CheckBox memberCheckBox;
            ImageView callButton;
            TextView initialsView;
            TextView teamNameView;

            MemberViewHolder(View view) {
                super(view);
                this.rowView = view;
                this.nameView = (TextView) view.findViewById(R.id.TextView_player_name);
                this.emailView = (TextView) view.findViewById(R.id.TextView_member_email);
                this.memberCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_member);
                this.avatarView = (ImageView) view.findViewById(R.id.ImageView_member_img);
                this.callButton = (ImageView) view.findViewById(R.id.ImageView_call);
                this.initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
                this.teamNameView = (TextView) view.findViewById(R.id.TextView_team_name);

                // The right arrow is hidden in every row of this list, once when the holder is
                // made.
                view.findViewById(R.id.ImageView_right_arrow).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the search result in list
     */
    private void renderSearchResult() {
        // Runs before the null check, so the keyboard is handled even when there is nothing to
        // render.
        UiUtils.hideKeyboardAndRestore(this, (EditText) findViewById(R.id.EditText_search_term));

        if(this.searchResponse == null) {
            return;
        }
        Logger.logMessage(TAG, "renderSearchResult()");

        // The empty message shows for a null or empty member list, for example when a search
        // returns zero hits.
        if(this.searchResponse != null && this.searchResponse.members != null && !this.searchResponse.members.isEmpty()) {
            findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.TextView_empty_list_msg).setVisibility(View.VISIBLE);
        }

        // A null member list is treated as empty, so the adapter is cleared rather than keeping
        // older results.
        ArrayList<SearchMember> searchedList = searchResponse.members == null ? new ArrayList<SearchMember>() : searchResponse.members;
        ArrayList<MemberItem> listItems = new ArrayList<>();
        for(SearchMember member : searchedList) {
            MemberItem item = new MemberItem(member);
            listItems.add(item);
        }
        // onCreate always installs an adapter, so normally the existing one is updated; the else
        // branch covers the case where none was set.
        if(adapter != null) {
            adapter.updateMembers(listItems);
        }
        else {
            adapter = new SearchResultAdapter(listItems);
            recyclerView.setAdapter(adapter);
        }

        // Called after the list changes because the send icon in onCreateOptionsMenu depends on
        // the item count.
        refreshOptionsMenu();
    }


    /*
    * ACTIVITY LIFECYCLES
    * ===================
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_search_member);

        /*
        * Fetch data to show list of members.
        */
        if(savedInstanceState == null) {
            // Fetch data from intent
            Intent intent = getIntent();
            // On first launch the values come from the intent; after recreation they come from
            // onSaveInstanceState instead.
            if (intent != null && intent.getExtras() != null) {
                eventId = intent.getStringExtra(KEY_EVENT_ID);
                paymentGateway = intent.getIntExtra(KEY_PAYMENT_GATEWAY, -1);
            }
        }
        else {
            // Restore data from bundle
            eventId = savedInstanceState.getString(KEY_EVENT_ID);
            // The value restored here was written by onSaveInstanceState, including -1 when it was
            // never supplied.
            paymentGateway = savedInstanceState.getInt(KEY_PAYMENT_GATEWAY);
        }
        // Created here, but it has no activity reference until onResume or the search button sets
        // one.
        this.searchRequester = new SearchRequester();


        /*
        * INITIALIZE LAYOUT VIEWS
        */
        // Show back-button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.RecyclerView);
        sendMessageView = findViewById(R.id.TextView_send_message);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // An empty adapter at start gives a count of zero, so onCreateOptionsMenu shows no send
        // icon before the first search.
        adapter = new SearchResultAdapter(new ArrayList<MemberItem>());
        recyclerView.setAdapter(adapter);

        // Hide keyboard when list touched
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Returning false lets the list keep handling the touch for scrolling and row clicks.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboard(SearchMemberActivity.this, recyclerView);
                return false;
            }
        });

        // Send message
        sendMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no results the send button does nothing at all.
                if(adapter.getMembers() == null || adapter.getMembers().isEmpty()) {
                    return;
                }

                if(!adapter.isAnyMemberSelected()) {
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.select_any_recipient).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }));
                }
                else {
                    ArrayList<MemberItem> items = adapter.getMembers();
                    ArrayList<PaidEventMember> list = new ArrayList<>();
                    // Only selected members are copied into PaidEventMember objects, each marked
                    // selected, for the email screen.
                    for(MemberItem item : items) {
                        if(item.member != null && item.member.isSelected) {
                            PaidEventMember m = new PaidEventMember();
                            m.id = item.member.id;
                            m.firstName = item.member.firstName;
                            m.lastName = item.member.lastName;
                            m.email = item.member.email;
                            m.isSelected = true;

                            list.add(m);
                        }
                    }

                    Intent intent = new Intent(SearchMemberActivity.this, SendMessageViaEmailActivity.class);
                    // The TypeToken keeps the generic list type, so Gson writes the list as a JSON
                    // array of PaidEventMember objects.
                    intent.putExtra("SendMessageViaEmailActivity#MEMBER_LIST", new Gson().toJson(list, new TypeToken<ArrayList<PaidEventMember>>() {}.getType()));
                    // The result arrives in onActivityResult, and RESULT_OK there starts the reset
                    // done in onResume.
                    startActivityForResult(intent, RC_SEND_MESSAGE);
                }
            }
        });

        // Search action button
        findViewById(R.id.TextView_search_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The term is trimmed first, so input made only of spaces gets the
                // enter-search-term alert instead of a request.
                String searchTerm = ((EditText) findViewById(R.id.EditText_search_term)).getText().toString().trim();
                if(TextUtils.isEmpty(searchTerm)) {
                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_search_term).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }));
                }
                else {
                    // Search members for the entered search term
                    getSearchRequester().setActivity(SearchMemberActivity.this);
                    // setActivity runs before each search so that callbacks can render even if the
                    // reference was cleared earlier.
                    getSearchRequester().searchMembers(searchTerm);
                }
            }
        });

        // Handle on search key press
        ((EditText) findViewById(R.id.EditText_search_term)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reuses the search button's click logic, so the
                // empty-term check and the request stay in one place.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findViewById(R.id.TextView_search_action).performClick();

                    // Hide the soft keyboard
                    UiUtils.hideKeyboardAndRestore(SearchMemberActivity.this, (EditText) findViewById(R.id.EditText_search_term));
                    return true;
                }
                return false;
            }
        });

        // Keyboard handling at the end of setup, after all listeners are attached.
        UiUtils.hideKeyboardAndRestore(this, (EditText) findViewById(R.id.EditText_search_term));
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.logMessage(TAG, "onPause()");

        // Dismiss alert dialog
        if(alertDialog != null) {
            // Dismissing here keeps an alert from staying open while the activity is paused.
            alertDialog.dismiss();
        }

        // Clearing the reference makes pending search callbacks skip rendering until onResume sets
        // it again.
        this.getSearchRequester().setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logMessage(TAG, "onResume()");

        // Restores the reference cleared in onPause, so later search callbacks may draw results.
        this.getSearchRequester().setActivity(this);

        // Reset selection and leave send mode after a message was sent
        if(messageSent) {
            // onActivityResult runs before onResume when the email screen returns, so this sees
            // the flag set there and clears it right away.
            messageSent = false;

            if(this.adapter != null) {
                this.adapter.deselectAllMembers();
            }
            // Leaves send mode the same way the back key does; it has no effect if send mode is
            // already off.
            handleBackKeyPress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState()");
        // Saved so that recreation restores both values without reading the intent again.
        outState.putString(KEY_EVENT_ID, this.eventId);
        outState.putInt(KEY_PAYMENT_GATEWAY, this.paymentGateway);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Called before super.onDestroy on every destroy of this screen.
        RequestManager.getInstance().resetPaidEventService();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search key presses are consumed, as are long presses of the menu key below.
        if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        // The first back press in send mode only leaves send mode; a back press outside it falls
        // through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(handleBackKeyPress()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when it left send mode, which tells callers the back action was used up and the
     * screen must not close.
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage(TAG, "handleBackKeyPress()");

        if(this.inSendMode) {
            renderSendMessageUI(false);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed send sets the flag; a canceled email screen leaves the selection as it
        // was.
        if((requestCode == RC_SEND_MESSAGE) && (resultCode == RESULT_OK)) {
            Logger.logMessage(TAG, "onActivityResult(): RC_SEND_MESSAGE");

            this.messageSent = true;
        }
    }


    /*
    * OPTIONS MENU-ITEM CLICKS
    * ========================
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch, so items inflated earlier do not pile up each time
        // this runs.
        menu.clear();

        // Show send icon
        if(adapter != null && adapter.getItemCount() > 0 && !inSendMode) {
            // The send icon is inflated only when there are results and send mode is off; for
            // example, with zero items only the select-all menu is present.
            getMenuInflater().inflate(R.menu.icon_menu, menu);

            // Initialize icon
            MenuItem sendItem = menu.findItem(R.id.menu_icon);
            if(sendItem != null) {
                sendItem.setIcon(R.drawable.ic_send);
                sendItem.setTitle(R.string.send_message);
            }
        }

        // Show select all menu item as default icon
        getMenuInflater().inflate(R.menu.select_item_menu, menu);
        // Stored so the menu handlers and renderSendMessageUI can update items later.
        this.optionsMenu = menu;


        // Update UI
        this.renderSendMessageUI(this.inSendMode);


        // Called after renderSendMessageUI so item visibility already matches the current mode.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_icon:
                // Entering send mode needs at least one result.
                if(adapter != null && adapter.getItemCount() > 0) {
                    renderSendMessageUI(true);
                }
                break;

            case R.id.menu_item_select:
                // Select-all acts only in send mode and only with results; otherwise the tap is
                // ignored.
                if(adapter == null || adapter.getItemCount() <= 0 || !inSendMode) {
                    break;
                }
                UiUtils.hideKeyboardAndRestore(SearchMemberActivity.this, (EditText) findViewById(R.id.EditText_search_term));

                // Toggles select-all: if every member is already selected, all are cleared and the
                // icon goes back to unchecked; otherwise all are selected and it shows checked.
                if(adapter.isAllMemberSelected()) {
                    adapter.deselectAllMembers();
                    if(optionsMenu != null) {
                        optionsMenu.findItem(R.id.menu_item_select).setIcon(getResources().getDrawable(R.drawable.ic_wrapper_select_all));
                    }
                }
                else {
                    adapter.selectAllMembers();
                    if(optionsMenu != null) {
                        optionsMenu.findItem(R.id.menu_item_select).setIcon(getResources().getDrawable(R.drawable.ic_radio_checked));
                    }
                }
                break;

            case android.R.id.home:
                // Home works like back: it first leaves send mode and finishes the activity only
                // when send mode was already off.
                if(!handleBackKeyPress()) {
                    finish();
                }
                break;
            default:
                break;
        }
        // Every branch falls through to the superclass, which receives every item, including those
        // handled above.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Switches between search mode and send mode. It swaps the search input for the send button,
     * clears the selection when leaving send mode, and syncs the menu items.
     */
    private void renderSendMessageUI(boolean showMessageUI) {
        Logger.logLine(TAG, "renderSendMessageUI()");

        // Set first, because the notifyDataSetChanged below rebinds rows that read this flag to
        // show or hide checkboxes.
        inSendMode = showMessageUI;
        findViewById(R.id.TextView_search_action).setVisibility(showMessageUI ? View.GONE : View.VISIBLE);
        findViewById(R.id.EditText_search_term).setVisibility(showMessageUI ? View.GONE : View.VISIBLE);
        sendMessageView.setVisibility(showMessageUI ? View.VISIBLE : View.GONE);

        // Leaving send mode clears every selection, so the next entry starts with no recipients.
        if(!showMessageUI) {
            // Uncheck all
            adapter.deselectAllMembers();
        }
        // Runs in both directions so that rows redraw with the new checkbox visibility.
        adapter.notifyDataSetChanged();

        if(optionsMenu != null) {
            MenuItem sendItem = optionsMenu.findItem(R.id.menu_icon);
            if(sendItem != null) {
                sendItem.setVisible(!showMessageUI);
            }

            MenuItem selectAll = optionsMenu.findItem(R.id.menu_item_select);
            if(selectAll != null) {
                // Select-all is visible only in send mode with results, and the send icon is
                // hidden during send mode.
                selectAll.setVisible(showMessageUI && adapter.getItemCount() > 0);
                // The icon follows the current selection, so entering send mode with nothing
                // selected shows the unchecked icon.
                if(adapter.isAllMemberSelected()) {
                    selectAll.setIcon(getResources().getDrawable(R.drawable.ic_radio_checked));
                }
                else {
                    selectAll.setIcon(getResources().getDrawable(R.drawable.ic_wrapper_select_all));
                }
            }
        }

        // Called after the mode and items change, so the menu matches the new state.
        refreshOptionsMenu();
    }
}
