/*
 * Shows who answered or viewed one team message, grouped by role under section headers with jump
 * arrows, and lets the user search by name and act on a member. onCreate reads messageId, mcId and
 * teamId; onResume gives the loader the activity and starts a load, and onPause clears it so late
 * callbacks are dropped. The loader posts a successful response to ResultHandler, which builds the
 * list items, stores a PersonWrapper on MainApplication and fills MessageListAdapter. Row menus
 * call openSendMessage or openSmsSelection, which hand grouped PersonRecord lists to the next
 * screen through MainApplication.notificationItems.
 */
package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamMsgFlagListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.TeamMsgFlagActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamMsgFlagFragment extends BaseFragment {
    /**
     * Bundle keys read by showDialog. A bundle missing either key makes showDialog log and return
     * without showing anything.
     */
    private static final String DIALOG_TITLE = "TeamMsgFlagFragment#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "TeamMsgFlagFragment#DIALOG_MESSAGE";
    /**
     * The only dialog type used. It adds an OK button, and is also used for the empty-list notice,
     * not just network errors.
     */
    private static final int DIALOG_TYPE_NETWORK_ERR = 1;
    /**
     * Values of Message.what handled by ResultHandler. They overlap numerically with the dialog
     * type but are never compared with it.
     */
    private static final int RESET_PULLDOWN_REFRESH = 1;
    private static final int RENDER_TEAM_MSG_FLAG_ITEM_LIST = 2;

    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private ViewGroup rootView;
    private NpaLinearLayoutManager layoutManager;
    private String messageId;
    private String mcId;
    /**
     * Package-visible because ActionItemClickListener passes it to the licence check and
     * openSendMessage puts it in the intent.
     */
    String teamId;

    private TeamMsgFlagLoader loader;
    private CustomRecyclerView recyclerView;
    private MessageListAdapter adapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private ResultHandler handler;

    /**
     * Set when a request starts and cleared on every exit path, so a refresh or resume during a
     * request does not start a second one.
     */
    private boolean isLoading = false;
    private EditText searchEditText;
    private ImageView filterButton;
    /**
     * Set to this in onCreate. The inner classes and the menu listeners reach resources, the
     * activity and the dialog through it, and ResultHandler stops working when it is null.
     */
    TeamMsgFlagFragment currentFragment;
    /**
     * Shared by showDialog and ActionMenuClickListener. Each dismisses the previous dialog before
     * storing a new one, and onPause dismisses whatever is stored.
     */
    AlertDialog dialog;

    /**
     * Called from onCreateView right after rootView is inflated. It wires the list,
     * pull-to-refresh and search box. The host activity must be an AppCompatActivity with a
     * support action bar, because the up arrow is enabled through it.
     */
    private void bindViews() {
        Logger.logMessage("TeamMsgFlagFragment", "bindViews()");

        recyclerView = rootView.findViewById(R.id.RecyclerView_message_response);
        searchEditText = rootView.findViewById(R.id.EditText_member_flag_search);
        filterButton = rootView.findViewById(R.id.ImageView_member_flag_filter);

        // NpaLinearLayoutManager drives both the list and the section arrows, which scroll through
        // scrollToPositionWithOffset.
        layoutManager = new NpaLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (rootView == null) {
            return;
        }
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout_message_response);
        // The swipe layout starts a refresh only when canScrollUp returns false.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // Example: with 10 items, the refresh is blocked unless item 0 is completely
                // visible. With no items, findFirstCompletelyVisibleItemPosition gives -1, so only
                // the last clause can block it, when the first laid-out child's top is below zero
                // offset.
                int adapterItemCount = (adapter != null) ? adapter.getItemCount() : 0;

                return (adapterItemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
                        ||
                        (adapterItemCount == 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() > 0))
                        ||
                        (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("TeamMsgFlagFragment", "onRefresh()");
                // The spinner is turned off here, and loadTeamMsgFlagList turns it back on only if
                // a request really starts. When a load is already running, or there is no activity
                // or network, the gesture leaves no spinning indicator.
                swipeRefreshLayout.setRefreshing(false);
                getLoader().loadTeamMsgFlagList();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // filter the list by the entered text and show the clear button while text is present.
                String query = editable.toString().trim();
                // The query is trimmed, so text made only of spaces counts as empty. An empty
                // query restores the full list including section headers, and the clear button is
                // hidden.
                if (adapter != null) {
                    adapter.filterItems(query);
                }
                if (TextUtils.isEmpty(query)) {
                    filterButton.setVisibility(View.GONE);
                } else {
                    filterButton.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Search, done, unspecified actions, a null event (an IME action) or Enter all
                // close the keyboard and consume the event. Filtering already happened as the text
                // changed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || keyEvent == null
                        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    UiUtils.hideKeyboardAndRestore(getActivity(), searchEditText);
                    return true;
                }
                return false;
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    // Restores the full list directly. setText(null) then fires afterTextChanged
                    // with an empty query, which restores it again and hides the button.
                    adapter.filterItems(null);
                }
                filterButton.setVisibility(View.GONE);
                searchEditText.setText(null);
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardAndRestore(getActivity(), searchEditText);
                // Returns false so the touch still scrolls the list and reaches row click
                // listeners after the keyboard is hidden.
                return false;
            }
        });
    }

    /**
     * One per section. firstPosition is the adapter index of the section's header item, and
     * previousPosition and nextPosition are the header indices of the neighbouring sections, or -1
     * when there is none. Filled in by ResultHandler before the arrows are copied into the list
     * items.
     */
    public class SectionMarker {
        int firstPosition;
        int previousPosition;
        int nextPosition;

        public SectionMarker(int firstPosition) {
            this.firstPosition = firstPosition;
            previousPosition = -1;
            nextPosition = -1;
        }
    }

    /**
     * Runs the single request for this screen. Its activity field is the on/off switch: onResume
     * sets it and onPause clears it, and every callback checks it before touching the UI.
     */
    public class TeamMsgFlagLoader {
        private Activity activity;

        /**
         * On no network this also resets the loading state, stops the refresh spinner through the
         * handler and shows the not-available dialog. The caller only has to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null)
                return false;
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("TeamMsgFlagFragment", "isNetworkAvailable(): No N/w Available");
                currentFragment.stopLoading();
                isLoading = false;
                handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                showDialog(DIALOG_TYPE_NETWORK_ERR, bundle);

                return false;
            }
            return true;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Skipped entirely while a request is in flight. Each early return puts isLoading back to
         * false, so a later call can try again.
         */
        public void loadTeamMsgFlagList() {
            Logger.logLine("TeamMsgFlagFragment", "loadTeamMsgFlagList()");
            if (!isLoading) {
                isLoading = true;
                if (activity == null) {
                    isLoading = false;
                    return;
                }
                if (!isNetworkAvailable()) {
                    isLoading = false;
                    return;
                }
                currentFragment.startLoading();
                // The spinner is on only while a request is running. RESET_PULLDOWN_REFRESH
                // messages from the callbacks switch it off.
                swipeRefreshLayout.setRefreshing(true);

                // messageId and mcId are the only query values. They come from onCreate and may be
                // null if the launching intent lacked them.
                HashMap<String, String> params = new HashMap<>();
                params.put("messageId", messageId);
                params.put("mcId", mcId);

                final Call<TeamMsgFlagListResponse> call = RequestManager.getInstance()
                        .getTeamMsgFlagListService(activity).getTeamMsgFlagList(UiUtils.removeNullValues(params));
                // keep track of the call in the activity.
                ((BaseActivity) getActivity()).networkCalls.add(call);
                // Retrofit on Android runs these callbacks on the main thread. UI changes still go
                // through the handler, which first checks that the activity is alive.
                call.enqueue(new Callback<TeamMsgFlagListResponse>() {
                    @Override
                    public void onFailure(Call<TeamMsgFlagListResponse> call, Throwable t) {
                        // A null loader activity means the fragment paused before the reply
                        // arrived. Loading state and spinner are reset and the call is
                        // unregistered so a later resume can load again, then the result is
                        // dropped.
                        if (currentFragment != null && activity == null) {
                            currentFragment.stopLoading();
                            isLoading = false;
                            handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);

                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).removeNetworkCall(call);
                            }
                        }
                        if (activity == null) return;

                        ((BaseActivity) getActivity()).removeNetworkCall(call);

                        isLoading = false;
                        handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                        currentFragment.stopLoading();
                        Logger.logMessage("TeamMsgFlagFragment", "loadTeamList(): ERROR Case");
                        // A call cancelled on purpose ends quietly. Only other failures show the
                        // network error dialog.
                        if (!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, currentFragment.getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, currentFragment.getResources().getString(R.string.network_error));
                            showDialog(DIALOG_TYPE_NETWORK_ERR, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<TeamMsgFlagListResponse> call, Response<TeamMsgFlagListResponse> response) {
                        // Same paused-fragment handling as onFailure: reset state, unregister the
                        // call and drop the response.
                        if (currentFragment != null && activity == null) {
                            currentFragment.stopLoading();
                            isLoading = false;
                            handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);

                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).removeNetworkCall(call);
                            }
                        }
                        if (activity == null) return;

                        ((BaseActivity) getActivity()).removeNetworkCall(call);

                        isLoading = false;
                        handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                        Logger.logMessage("TeamMsgFlagFragment", "loadTeamMsgFlagList(): Success Case");
                        // On the success path stopLoading is left to the RENDER handler, after the
                        // list is built. Every other branch stops loading here.
                        if (response != null && response.isSuccessful()) {
                            TeamMsgFlagListResponse teamMsgFlagListResponse = response.body();
                            if (teamMsgFlagListResponse != null) {
                                // HTTP success is not enough: the body's own status must also be
                                // 200. Any other status shows the server's error.msg when one is
                                // present.
                                if (teamMsgFlagListResponse.status == 200) {
                                    Logger.logMessage("TeamMsgFlagFragment", "message team message flag list loaded");

                                    Message message = handler.obtainMessage(RENDER_TEAM_MSG_FLAG_ITEM_LIST, teamMsgFlagListResponse);
                                    handler.sendMessage(message);
                                } else {
                                    Logger.logMessage("TeamMsgFlagFragment", "loadTeamList(): Success Case: error case");
                                    handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);

                                    if (teamMsgFlagListResponse.error != null) {
                                        Logger.logMessage("TeamMsgFlagFragment", "code = " + teamMsgFlagListResponse.error.code);
                                        Logger.logMessage("TeamMsgFlagFragment", "msg = " + teamMsgFlagListResponse.error.msg);
                                        ((BaseActivity) getActivity()).showMessageText(teamMsgFlagListResponse.error.msg);
                                    }
                                    currentFragment.stopLoading();
                                }
                            } else {
                                currentFragment.stopLoading();
                            }
                        } else {
                            // A non-2xx reply goes through ResponseParser to read a CommonResponse
                            // error from the body. Its msg is shown if present, otherwise the
                            // generic network_error string.
                            currentFragment.stopLoading();
                            if (response != null) {
                                Logger.logMessage("TeamMsgFlagFragment", "loadTeamList(): Un-success Case: " + response.message());

                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage("TeamMsgFlagFragment", "code = " + errorResponse.error.code);
                                    Logger.logMessage("TeamMsgFlagFragment", "msg = " + errorResponse.error.msg);
                                    ((BaseActivity) getActivity()).showMessageText(errorResponse.error.msg);
                                } else {
                                    ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("TeamMsgFlagFragment", "loadTeamList(): Un-success Case");
                                ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * One row of the list: a section header when title is set, a member when person is set.
     * getItemViewType checks title first.
     */
    private class ListItem {
        Person person;
        String title;
        // mark the item with index of item where to scroll next or previous.
        int upArrowPosition;
        /**
         * Both stay -1 unless ResultHandler assigns a neighbouring section. Only header rows show
         * arrows, though every item receives the values.
         */
        int downArrowPosition;

        ListItem(Person person) {
            upArrowPosition = -1;
            downArrowPosition = -1;
            this.person = person;
        }

        /**
         * Resolves the title immediately through getResources, so header items can only be built
         * while the fragment is attached.
         */
        ListItem(int titleId) {
            upArrowPosition = -1;
            downArrowPosition = -1;
            this.title = getResources().getString(titleId);
        }
    }

    /**
     * Keeps two lists: allItems is everything from the last render, and visibleItems is what the
     * RecyclerView shows after the search filter. Positions given to the RecyclerView always index
     * visibleItems.
     */
    class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ListItem> allItems;
        private ArrayList<ListItem> visibleItems;

        MessageListAdapter(ArrayList<ListItem> items) {
            allItems = items;
            visibleItems = new ArrayList<>(allItems);
        }

        /**
         * Filter item by [fullname text entered] and show in listview
         */
        void filterItems(String text) {
            // A null or empty query copies allItems, section headers included. Any other query
            // keeps only member items whose name matches, so headers and their arrows disappear
            // while searching.
            ArrayList<ListItem> personList = new ArrayList<>();
            if (TextUtils.isEmpty(text)) {
                for (ListItem listItem : allItems) {
                    personList.add(listItem);
                }
                visibleItems = personList;
            } else {
                // The query is lower-cased here and upper-cased at comparison time, so matching
                // ignores case.
                String originalstring = text.trim().toLowerCase(Locale.getDefault());
                for (ListItem listItem : allItems) {
                    if (listItem != null && listItem.person != null) {
                        String fulname = listItem.person.getFullName();
                        if (!TextUtils.isEmpty(fulname)) {
                            // The full name is split on single spaces, and UiUtils.buildSuffixes
                            // turns the words into the candidate list that is tested.
                            ArrayList<String> namesList = new ArrayList<>(Arrays.asList(fulname.split(" ")));
                            namesList = UiUtils.buildSuffixes(namesList);

                            for (String name : namesList) {
                                name = name.toUpperCase(Locale.getDefault());

                                // A prefix test: query "ann" matches a candidate "ANN" or "ANNA"
                                // but not "JOANN". The first match adds the item and stops, so an
                                // item is never added twice.
                                if ((name.startsWith(originalstring.toUpperCase(Locale.getDefault())))) {
                                    personList.add(listItem);
                                    break;
                                }
                            }
                        }
                    }
                }
                visibleItems = personList;
            }
            // Always a full refresh, because the filtered list can differ anywhere.
            notifyDataSetChanged();
        }

        /**
         * Replaces both lists and drops any active filter, but does not notify. The caller calls
         * notifyDataSetChanged right after.
         */
        void setItems(ArrayList<ListItem> allItems) {
            this.allItems = allItems;
            this.visibleItems = new ArrayList<>(allItems);
        }

        @Override
        public int getItemCount() {
            // The null check covers calls before any data has been set.
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 is a header, 1 a member. An item with neither gives -1, and onCreateViewHolder
            // throws for it.
            ListItem item = visibleItems.get(position);
            if (!TextUtils.isEmpty(item.title))
                return 0;
            else if (item.person != null)
                return 1;
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListItem item = visibleItems.get(position);

            if (holder instanceof SectionHeaderHolder) {
                final SectionHeaderHolder sectionVH = (SectionHeaderHolder) holder;
                sectionVH.titleView.setText(item.title);

                // up arrow
                if (item.upArrowPosition != -1) {
                    // The arrow scrolls so the target section's header sits at the top. The click
                    // listener captures this item's position, so it is set again on every bind.
                    sectionVH.upArrow.setVisibility(View.VISIBLE);
                    sectionVH.upArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (layoutManager != null) {
                                layoutManager.scrollToPositionWithOffset(item.upArrowPosition, 0);
                            }
                        }
                    });
                } else {
                    // INVISIBLE keeps the header layout the same width, and the listener is
                    // cleared because recycled holders would otherwise keep an old section's
                    // target.
                    sectionVH.upArrow.setVisibility(View.INVISIBLE);
                    sectionVH.upArrow.setOnClickListener(null);
                }
                // down arrow
                if (item.downArrowPosition != -1) {
                    sectionVH.downArrow.setVisibility(View.VISIBLE);
                    sectionVH.downArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (layoutManager != null) {
                                layoutManager.scrollToPositionWithOffset(item.downArrowPosition, 0);
                            }
                        }
                    });
                } else {
                    sectionVH.downArrow.setVisibility(View.INVISIBLE);
                    sectionVH.downArrow.setOnClickListener(null);
                }

            } else if (holder instanceof ResponseRowHolder) {
                final ResponseRowHolder contentVH = (ResponseRowHolder) holder;
                final Person person = item.person;

                // The "you" string is passed in so the Person model can mark the current user's
                // own row.
                contentVH.senderName.setText(person.getFullNameWithYouIndicator(currentFragment.getResources().getString(R.string.you)));
                // childName is hidden first, so a recycled holder never shows a previous row's
                // text. It is shown again only when names are found.
                if (person.isParent()) {
                    contentVH.childName.setVisibility(View.GONE);

                    MainApplication mainApplication = (MainApplication) currentFragment.getActivity().getApplication();
                    if (mainApplication != null) {
                        PersonWrapper personWrapper = mainApplication.getPersonWrapper();
                        if (personWrapper != null) {
                            ArrayList<Person> childs = personWrapper.getChilds(person.memberId);
                            if (childs != null && !childs.isEmpty()) {

                                int size = childs.size();

                                // Example: children Ann Lee and Bo Lee give "(Ann Lee, Bo Lee)",
                                // which goes into the plural childs_name_label format. A single
                                // child gives "(Ann Lee)" with child_name_label.
                                StringBuilder childNameStrBuilder = new StringBuilder(size);
                                if (size > 0) {
                                    childNameStrBuilder.append("(");
                                }
                                for (int i = 0; i < size; i++) {
                                    childNameStrBuilder.append(childs.get(i).getFullName());
                                    if (i == size - 1) {
                                        childNameStrBuilder.append(")");
                                    } else {
                                        childNameStrBuilder.append(", ");
                                    }
                                }
                                if (!TextUtils.isEmpty(childNameStrBuilder.toString())) {
                                    if (size > 1) {
                                        contentVH.childName.setText(String.format(getResources().getString(R.string.childs_name_label), childNameStrBuilder.toString()));
                                    } else {
                                        contentVH.childName.setText(String.format(getResources().getString(R.string.child_name_label), childNameStrBuilder.toString()));
                                    }
                                    contentVH.childName.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else if (person.isPlayer()) {
                    // The same build for a player, listing the player's parents. It also sets the
                    // secondary text colour on childName.
                    contentVH.childName.setVisibility(View.GONE);
                    MainApplication mainApplication = (MainApplication) currentFragment.getActivity().getApplication();
                    PersonWrapper personWrapper = mainApplication.getPersonWrapper();

                    if (personWrapper != null) {
                        ArrayList<Person> parents = personWrapper.getParents(person.memberId);
                        if (parents != null && !parents.isEmpty()) {
                            int size = parents.size();
                            StringBuilder parentsNameStrBuilder = new StringBuilder(size);
                            if (size > 0) {
                                parentsNameStrBuilder.append("(");
                            }
                            for (int i = 0; i < size; i++) {
                                parentsNameStrBuilder.append(parents.get(i).getFullName());
                                if (i == size - 1) {
                                    parentsNameStrBuilder.append(")");
                                } else {
                                    parentsNameStrBuilder.append(", ");
                                }
                            }
                            if (!TextUtils.isEmpty(parentsNameStrBuilder.toString())) {
                                contentVH.childName.setVisibility(View.VISIBLE);
                                if (size > 1) {
                                    contentVH.childName.setText(String.format(getResources().getString(R.string.parents_name_label), parentsNameStrBuilder.toString()));
                                } else {
                                    contentVH.childName.setText(String.format(getResources().getString(R.string.parent_name_label), parentsNameStrBuilder.toString()));
                                }
                                contentVH.childName.setTextColor(currentFragment.getResources().getColor(R.color.secondary_text));
                                contentVH.childName.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Neither parent nor player: no relationship line.
                    contentVH.childName.setVisibility(View.GONE);
                }

                // A non-empty flag shows its answer icon and label for "yes", "no" or "doubtful",
                // compared ignoring case. The flag takes priority over the delivered state.
                if (!TextUtils.isEmpty(person.flag)) {
                    contentVH.flagText.setVisibility(View.VISIBLE);
                    contentVH.flagLabel.setVisibility(View.VISIBLE);
                    contentVH.flagText.setText("");

                    if (person.flag.equalsIgnoreCase("yes")) {
                        contentVH.flagText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_tick_sel), null, null, null);
                        contentVH.flagLabel.setText(R.string.yes);

                    } else if (person.flag.equalsIgnoreCase("no")) {
                        contentVH.flagText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_cross_sel), null, null, null);
                        contentVH.flagLabel.setText(R.string.no);

                    } else if (person.flag.equalsIgnoreCase("doubtful")) {
                        contentVH.flagText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_question_sel), null, null, null);
                        contentVH.flagLabel.setText(R.string.maybe);
                    }
                } else if (person.delivered) {
                    // No answer but delivered: shown as viewed with a delivered icon and a green
                    // label.
                    contentVH.flagText.setVisibility(View.VISIBLE);
                    contentVH.flagLabel.setVisibility(View.VISIBLE);
                    contentVH.flagText.setText("");

                    contentVH.flagText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_delivered_sel), null, null, null);
                    contentVH.flagLabel.setText(R.string.viewed);
                    contentVH.flagLabel.setTextColor(getResources().getColor(R.color.green_flat));

                } else {
                    // Neither answered nor delivered: the drawable is removed and "not viewed" is
                    // shown in red in flagText, with the label hidden.
                    contentVH.flagText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    contentVH.flagText.setText(R.string.not_viewed);
                    contentVH.flagText.setTextColor(getResources().getColor(R.color.red_cross_color));

                    contentVH.flagLabel.setVisibility(View.GONE);
                }

                // load avatar
                final ProgressBar progressBar = contentVH.progressBar;
                // The initials view is hidden by default and shown only in the no-image branch, so
                // recycled rows do not keep stale initials.
                contentVH.initialsView.setVisibility(View.GONE);
                if (person.noImage) {
                    // Cancels any image load still targeting this recycled ImageView, so a late
                    // bitmap from an earlier row cannot replace the initials.
                    currentFragment.getImageLoader().cancelDisplayTask(contentVH.avatar);
                    contentVH.initialsView.setVisibility(View.VISIBLE);
                    contentVH.initialsView.setText(person.getInitialNameLetters());
                    // Draws a 64dp initials circle whose colour AvatarColors picks from first and
                    // last name, with a light gray 1px outline matching the circle displayer used
                    // for photos.
                    int dimensionPixelSize = UiUtils.dpToPixels(64f);
                    InitialsDrawable initialsDrawable = new InitialsDrawable(dimensionPixelSize, dimensionPixelSize,
                            AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1f);
                    contentVH.avatar.setImageDrawable(initialsDrawable);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Wraps the avatar for ImageLoader. The false argument makes it skip measuring
                    // the view's actual size.
                    com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
                            new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(contentVH.avatar, false);
                    // Loads the thumbnail with the shared loader and options. The listener hides
                    // the progress bar once loading is cancelled, completes or fails.
                    currentFragment.getImageLoader().displayImage(person.thumbnail, imageAware, currentFragment.getDisplayOptions(),
                            new ImageFailListener(getActivity(), imageAware) {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    // The progress bar is touched only while the fragment is still
                                    // added and the view has a context, since the callback may
                                    // arrive after the screen is gone.
                                    if (view != null && view.getContext() != null && currentFragment != null && currentFragment.isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                    if (view != null && view.getContext() != null && currentFragment != null && currentFragment.isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null && currentFragment != null && currentFragment.isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                    );
                }

                // The current user's own row and rows with no options get no click listener. Other
                // rows open the member's action menu.
                if (person.isMemberIsYou()) {
                    contentVH.rowView.setOnClickListener(null);
                } else {
                    ArrayList<String> menuItems = currentFragment.getContactOptions(person);
                    if (menuItems == null || menuItems.isEmpty()) {
                        contentVH.rowView.setOnClickListener(null);
                    } else {
                        contentVH.rowView.setOnClickListener(new ActionMenuClickListener(TeamMsgFlagFragment.this, menuItems, person));
                    }
                }
            }
        }

        /**
         * The view types match getItemViewType: 0 inflates the header with arrows, 1 a response
         * row. Any other value throws, with the type in the message.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View sectionHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_title_with_arrows, parent, false);
                return new SectionHeaderHolder(sectionHeader);
            } else if (viewType == 1) {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_msg_response, parent, false);
                return new ResponseRowHolder(rowView);
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        //holder for section header
        private class SectionHeaderHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView upArrow;
            ImageView downArrow;

            SectionHeaderHolder(View sectionHeader) {
                super(sectionHeader);
                titleView = (TextView) sectionHeader.findViewById(R.id.TextView_header_title);
                upArrow = (ImageView) sectionHeader.findViewById(R.id.ImageView_up_arrow);
                downArrow = (ImageView) sectionHeader.findViewById(R.id.ImageView_down_arrow);
            }
        }

        private class ResponseRowHolder extends RecyclerView.ViewHolder {
            View rowView;
            ImageView avatar;
            TextView flagText;
            TextView flagLabel;
            TextView senderName;
            TextView childName;
            TextView initialsView;
            ProgressBar progressBar;

            ResponseRowHolder(View rowView) {
                super(rowView);
                this.rowView = rowView;
                senderName = rowView.findViewById(R.id.textView_sender_name);
                childName = rowView.findViewById(R.id.textView_child_name);
                flagText = rowView.findViewById(R.id.textview_user_flag);
                flagLabel = rowView.findViewById(R.id.textview_user_flag_label);
                avatar = rowView.findViewById(R.id.ImageView_sender_img);
                progressBar = rowView.findViewById(R.id.ProgressBar_image_load);
                initialsView = rowView.findViewById(R.id.TextView_sender_name_initials);
            }
        }
    }

    /**
     * Picks people by response. A non-empty flag keeps those whose flag equals it, ignoring case.
     * Otherwise checkDelivered true keeps unflagged delivered people, and false keeps unflagged
     * undelivered ones. Null entries are skipped.
     */
    private ArrayList<Person> filterPersons(List<Person> persons, String flag, boolean checkDelivered) {
        Logger.logLine("TeamMsgFlagFragment", "getFilteredOersonList()");
        // Null or empty input returns null, not an empty list, so every caller checks for null.
        if (persons == null || persons.isEmpty()) return null;
        ArrayList<Person> personList = new ArrayList<>();
        if (!TextUtils.isEmpty(flag)) {
            for (Person person : persons) {
                if (person == null) continue;
                if (!TextUtils.isEmpty(person.flag) && person.flag.equalsIgnoreCase(flag)) {
                    personList.add(person);
                }
            }
        } else if (checkDelivered) {
            for (Person person : persons) {
                if (person == null) continue;
                if (TextUtils.isEmpty(person.flag) && person.delivered) {
                    personList.add(person);
                }
            }
        } else {
            for (Person person : persons) {
                if (person == null) continue;
                if (TextUtils.isEmpty(person.flag) && !person.delivered) {
                    personList.add(person);
                }
            }
        }
        return personList;
    }

    /**
     * The shared ImageLoader instance is fetched once and cached in the field.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built on first use and reused for every row. The person icon is shown while loading, on
     * failure and for an empty URI. Images are cached in memory and on disk and drawn as circles
     * with a light gray 1px border.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1f));
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * Normally created in onCreate; this lazy path covers callers such as onRefresh, onPause and
     * onResume if that has not happened yet.
     */
    private TeamMsgFlagLoader getLoader() {
        if (loader == null) {
            loader = new TeamMsgFlagLoader();
        }
        return loader;
    }

    /**
     * Keeps people who are not the current user and have a phone or secondaryPhone. Null or empty
     * input returns null, and openSmsSelection passes that on.
     */
    private ArrayList<Person> filterPersonsWithPhone(List<Person> persons) {
        Logger.logLine("TeamMsgFlagFragment", "getPersonsWithPhone()");
        if (persons == null || persons.isEmpty()) return null;
        ArrayList<Person> personList = new ArrayList<>();

        for (Person person : persons) {
            if (person.isMemberIsYou()) continue;
            if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))
                personList.add(person);
        }
        return personList;
    }

    /**
     * Labels are added in a fixed order: send message, call member and SMS, call guardian, then
     * view image. ActionItemClickListener matches on these exact strings, so both sides must use
     * the same resources. Registered members always get send message; others get it only with a
     * non-empty id.
     */
    private ArrayList<String> getContactOptions(Person member) {
        if (member == null) return null;
        ArrayList<String> menuItems = new ArrayList<>();

        Resources resources = getResources();
        if (member.isRegistered()) {
            menuItems.add(resources.getString(R.string.send_msg));
        } else {
            if (!TextUtils.isEmpty(member.id)) {
                menuItems.add(resources.getString(R.string.send_msg));
            }
        }
        // Calling and SMS are offered together whenever either number is present.
        if (!TextUtils.isEmpty(member.phone) || !TextUtils.isEmpty(member.secondaryPhone)) {
            menuItems.add(resources.getString(R.string.call_member));
            menuItems.add(resources.getString(R.string.send_sms));
        }
        if (!TextUtils.isEmpty(member.primaryEmgncyNmbr) || !TextUtils.isEmpty(member.emergencyNumber)) {
            menuItems.add(resources.getString(R.string.call_guardian));
        }
        // Viewing the image is offered unless the person is marked noImage.
        if (!member.noImage) {
            menuItems.add(resources.getString(R.string.view_image));
        }

        return menuItems;
    }

    /**
     * Builds the recipient list for the message screen from the cached team in MainApplication.
     * The order is yes, no, doubtful, viewed, pending. Each group has a header record holding all
     * its ids, followed by one record per person. Without a team, an empty list is stored and the
     * screen still opens.
     */
    final void openSendMessage(String memberId) {
        Resources resources = currentFragment.getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();
        MainApplication mainApplication = (MainApplication) currentFragment.getActivity().getApplication();
        PersonWrapper personWrapper = mainApplication.getPersonWrapper();
        if (personWrapper != null && personWrapper.mTeam != null) {

            Team team = personWrapper.mTeam;
            List<Person> coaches = team.coaches;
            List<Person> players = team.players;
            List<Person> parents = team.parents;
            List<Person> others = team.others;

            if ((coaches != null && !coaches.isEmpty()) ||
                    (players != null && !players.isEmpty()) ||
                    (others != null && !others.isEmpty()) ||
                    (parents != null && !parents.isEmpty())) {

                // Copies of each person are tagged with a role code (1 coaches, 2 players, 3
                // parents, 4 others), so the cached team's own objects are left unchanged.
                ArrayList<Person> persons = new ArrayList<>();
                if (coaches != null) {
                    for (Person p : coaches) {
                        Person copy = new Person(p);
                        copy.mPersonType = 1;
                        persons.add(copy);
                    }
                }
                if (players != null) {
                    for (Person p : players) {
                        Person copy = new Person(p);
                        copy.mPersonType = 2;
                        persons.add(copy);
                    }
                }
                if (parents != null) {
                    for (Person p : parents) {
                        Person copy = new Person(p);
                        copy.mPersonType = 3;
                        persons.add(copy);
                    }
                }
                if (others != null) {
                    for (Person p : others) {
                        Person copy = new Person(p);
                        copy.mPersonType = 4;
                        persons.add(copy);
                    }
                }

                // Only the "yes" group is traced here; the no, doubtful, viewed and pending groups
                // below repeat it with a different filter and label.
                List<Person> yesCategory = currentFragment.filterPersons(persons, "yes", false);
                if (yesCategory != null && !yesCategory.isEmpty()) {
                    ArrayList<String> userids = new ArrayList<>();
                    for (Person p : yesCategory) {
                        // People without an id, and the current user, are left out of both the
                        // group's id list and the individual records.
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        userids.add(p.id);
                    }
                    if (userids.size() > 0) {
                        // The group header is added only when at least one id survived. Example:
                        // three "yes" people, one of them the current user, give one header with
                        // two ids and then two person records.
                        notificationItems.add(new PersonRecord(resources.getString(R.string.yes), userids));
                    }
                    for (Person p : yesCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                List<Person> noCategory = currentFragment.filterPersons(persons, "no", false);
                if (noCategory != null && !noCategory.isEmpty()) {
                    ArrayList<String> userids = new ArrayList<>();
                    for (Person p : noCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        userids.add(p.id);
                    }
                    if (userids.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.no), userids));
                    }
                    for (Person p : noCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                List<Person> maybeCategory = currentFragment.filterPersons(persons, "doubtful", false);
                if (maybeCategory != null && !maybeCategory.isEmpty()) {
                    ArrayList<String> userids = new ArrayList<>();
                    for (Person p : maybeCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        userids.add(p.id);
                    }
                    if (userids.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.maybe), userids));
                    }
                    for (Person p : maybeCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                // Viewed means no flag and delivered, so no one in the yes, no or doubtful groups
                // appears here again.
                List<Person> viewedCategory = currentFragment.filterPersons(persons, null, true);
                if (viewedCategory != null && !viewedCategory.isEmpty()) {
                    ArrayList<String> userids = new ArrayList<>();
                    for (Person p : viewedCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        userids.add(p.id);
                    }
                    if (userids.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.viewed), userids));
                    }
                    for (Person p : viewedCategory) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                // Pending is the last group: no flag and not delivered, shown under label_pending.
                List<Person> other = currentFragment.filterPersons(persons, null, false);
                if (other != null && !other.isEmpty()) {
                    ArrayList<String> userids = new ArrayList<>();
                    for (Person p : other) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        userids.add(p.id);
                    }

                    if (userids.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.label_pending), userids));
                    }
                    for (Person p : other) {
                        if (TextUtils.isEmpty(p.id) || p.isMemberIsYou()) {
                            continue;
                        }
                        notificationItems.add(new PersonRecord(p));
                    }
                }
            }
        }
        // The list is handed over through the application object, not the intent. It replaces
        // whatever was stored before.
        mainApplication.notificationItems = notificationItems;
        // The receiver id, a member-message marker and the team id go in as extras.
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", memberId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", currentFragment.teamId);
        getActivity().startActivity(intent);
    }

    /**
     * Same grouping as openSendMessage, but for SMS: each group is narrowed to people with a phone
     * and passed through PersonWrapper.removeYou, and records are keyed by memberId instead of id.
     */
    final void openSmsSelection(String memberId) {
        Resources resources = currentFragment.getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();
        MainApplication mainApplication = (MainApplication) currentFragment.getActivity().getApplication();
        PersonWrapper personWrapper = mainApplication.getPersonWrapper();
        if (personWrapper != null && personWrapper.mTeam != null) {

            Team team = personWrapper.mTeam;
            List<Person> coaches = team.coaches;
            List<Person> players = team.players;
            List<Person> parents = team.parents;
            List<Person> others = team.others;

            if ((coaches != null && !coaches.isEmpty()) ||
                    (players != null && !players.isEmpty()) ||
                    (others != null && !others.isEmpty()) ||
                    (parents != null && !parents.isEmpty())) {

                ArrayList<Person> persons = new ArrayList<>();
                if (coaches != null) {
                    for (Person p : coaches) {
                        Person copy = new Person(p);
                        copy.mPersonType = 1;
                        persons.add(copy);
                    }
                }
                if (players != null) {
                    for (Person p : players) {
                        Person copy = new Person(p);
                        copy.mPersonType = 2;
                        persons.add(copy);
                    }
                }
                if (parents != null) {
                    for (Person p : parents) {
                        Person copy = new Person(p);
                        copy.mPersonType = 3;
                        persons.add(copy);
                    }
                }
                if (others != null) {
                    for (Person p : others) {
                        Person copy = new Person(p);
                        copy.mPersonType = 4;
                        persons.add(copy);
                    }
                }

                // Chained filters: by response, then to people with a phone, then through
                // removeYou. The null returned for an empty input passes through to the null check
                // below.
                List<Person> yesCategory = PersonWrapper.removeYou(filterPersonsWithPhone(filterPersons(persons, "yes", false)));
                if (yesCategory != null && !yesCategory.isEmpty()) {
                    ArrayList<String> memberIds = new ArrayList<>();
                    for (Person p : yesCategory) {
                        // Unlike openSendMessage, no one is skipped here for an empty id; memberId
                        // is collected as is.
                        memberIds.add(p.memberId);
                    }
                    if (memberIds.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.yes), memberIds));
                    }
                    for (Person p : yesCategory) {
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                List<Person> noCategory = PersonWrapper.removeYou(filterPersonsWithPhone(filterPersons(persons, "no", false)));
                if (noCategory != null && !noCategory.isEmpty()) {
                    ArrayList<String> memberIds = new ArrayList<>();
                    for (Person p : noCategory) {
                        memberIds.add(p.memberId);
                    }
                    if (memberIds.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.no), memberIds));
                    }
                    for (Person p : noCategory) {
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                List<Person> maybeCategory = PersonWrapper.removeYou(filterPersonsWithPhone(filterPersons(persons, "doubtful", false)));
                if (maybeCategory != null && !maybeCategory.isEmpty()) {
                    ArrayList<String> memberIds = new ArrayList<>();
                    for (Person p : maybeCategory) {
                        memberIds.add(p.memberId);
                    }
                    if (memberIds.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.maybe), memberIds));
                    }
                    for (Person p : maybeCategory) {
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                List<Person> viewedCategory = PersonWrapper.removeYou(filterPersonsWithPhone(currentFragment.filterPersons(persons, null, true)));
                if (viewedCategory != null && !viewedCategory.isEmpty()) {
                    ArrayList<String> memberIds = new ArrayList<>();
                    for (Person p : viewedCategory) {
                        memberIds.add(p.memberId);
                    }
                    if (memberIds.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.viewed), memberIds));
                    }
                    for (Person p : viewedCategory) {
                        notificationItems.add(new PersonRecord(p));
                    }
                }

                List<Person> other = PersonWrapper.removeYou(filterPersonsWithPhone(currentFragment.filterPersons(persons, null, false)));
                if (other != null && !other.isEmpty()) {
                    ArrayList<String> memberIds = new ArrayList<>();
                    for (Person p : other) {
                        memberIds.add(p.memberId);
                    }

                    if (memberIds.size() > 0) {
                        notificationItems.add(new PersonRecord(resources.getString(R.string.label_pending), memberIds));
                    }
                    for (Person p : other) {
                        notificationItems.add(new PersonRecord(p));
                    }
                }
            }
        }
        // Stored for SMSMemberSelectionActivity to read, with the tapped member's memberId sent in
        // the intent.
        mainApplication.notificationItems = notificationItems;
        Intent intent = new Intent(getActivity(), SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
        getActivity().startActivity(intent);
    }

    /**
     * Both bundle keys must be present, or the call only logs. Any dialog already stored in the
     * shared field is dismissed and replaced, so at most one dialog is tracked.
     */
    private void showDialog(int dialogType, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage("TeamMsgFlagFragment", "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface diaInterface, int keyCode, KeyEvent event) {
                // The first search key press is absorbed, the same as in the member menu dialog.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        builder.setTitle(bundle.getString(DIALOG_TITLE));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE));
        if (dialogType == DIALOG_TYPE_NETWORK_ERR) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses through the field, which at this point holds the dialog this
                    // button belongs to.
                    TeamMsgFlagFragment.this.dialog.dismiss();
                }
            });
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when a search was active: the query is cleared, which also restores the list,
     * and the screen stays. With no query the activity is finished and false is returned.
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage("TeamMsgFlagFragment", "handleBackKeyPress()");
        String query = searchEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(query)) {
            UiUtils.hideKeyboardAndRestore(getActivity(), searchEditText);
            searchEditText.setText(null);
            return true;
        } else {
            // finish activity
            getActivity().finish();
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logMessage("TeamMsgFlagFragment", "onActivityCreated()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("TeamMsgFlagFragment", "onCreate()");

        // Set before anything else, because the handler and loader created below rely on it.
        currentFragment = this;
        // Saved state wins over the arguments. With no arguments, the activity's intent extras are
        // used, and each value is read only if its key is present.
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getString(TeamMsgFlagActivity.EXTRA_FLAG_MESSAGE_ID);
            mcId = savedInstanceState.getString(TeamMsgFlagActivity.EXTRA_MC_ID);
            teamId = savedInstanceState.getString(TeamMsgFlagActivity.EXTRA_FLAG_TEAM_ID);
        } else {
            // if getArguments() has no values, look them up in the activity's intent extras.
            Bundle bundle = getArguments();
            if (bundle == null) {
                Intent intent = getActivity().getIntent();
                if (intent != null && intent.getExtras() != null) {
                    bundle = intent.getExtras();
                }
            }
            if (bundle != null) {
                if (bundle.containsKey(TeamMsgFlagActivity.EXTRA_FLAG_MESSAGE_ID)) {
                    messageId = bundle.getString(TeamMsgFlagActivity.EXTRA_FLAG_MESSAGE_ID);
                }
                if (bundle.containsKey(TeamMsgFlagActivity.EXTRA_MC_ID)) {
                    mcId = bundle.getString(TeamMsgFlagActivity.EXTRA_MC_ID);
                }
                if (bundle.containsKey(TeamMsgFlagActivity.EXTRA_FLAG_TEAM_ID)) {
                    teamId = bundle.getString(TeamMsgFlagActivity.EXTRA_FLAG_TEAM_ID);
                }
            }
        }
        // The handler binds to the looper of the thread running onCreate, the main thread, so its
        // messages run on the UI thread.
        handler = new ResultHandler(getActivity());
        loader = new TeamMsgFlagLoader();
        loader.setActivity(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items added elsewhere, so this screen keeps only the up arrow
        // enabled in bindViews.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage("TeamMsgFlagFragment", "onCreateView()");
        // Needed for onOptionsItemSelected to receive the up arrow press.
        setHasOptionsMenu(true);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_message_response, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bindViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("TeamMsgFlagFragment", "onDestroy()");
        // RequestManager drops its team message flag service when the fragment is destroyed.
        RequestManager.getInstance().resetTeamMsgFlagListService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up behaves like back: it first clears an active search and only finishes the activity
        // when the box is empty.
        if (id == android.R.id.home) {
            String query = searchEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(query)) {
                UiUtils.hideKeyboardAndRestore(getActivity(), searchEditText);
                searchEditText.setText(null);
            } else {
                getActivity().finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("TeamMsgFlagFragment", "onPause() ");
        // Clearing the activity makes any pending callback drop its result. The open dialog is
        // closed so it does not outlive the paused screen.
        getLoader().setActivity(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("TeamMsgFlagFragment", "onResume()");
        // A load runs on every resume, so the list is refreshed each time the screen returns to
        // the front.
        getLoader().setActivity(getActivity());
        getLoader().loadTeamMsgFlagList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("TeamMsgFlagFragment", "saveValuesForNextLaunch ");
        // The three ids are saved so onCreate can restore them before falling back to the
        // arguments.
        outState.putString(TeamMsgFlagActivity.EXTRA_FLAG_MESSAGE_ID, messageId);
        outState.putString(TeamMsgFlagActivity.EXTRA_MC_ID, mcId);
        outState.putString(TeamMsgFlagActivity.EXTRA_FLAG_TEAM_ID, teamId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds only a weak reference to the activity, so queued messages do not keep a closed
     * activity alive.
     */
    private class ResultHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public ResultHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.logLine("TeamMsgFlagFragment", "CustomHandler: handleMessage()");

            if (message == null) {
                return;
            }
            // Messages that arrive after the activity is gone, finishing, or detached from the
            // fragment are dropped.
            if (activityRef.get() == null || currentFragment == null || currentFragment.getActivity() == null || currentFragment.getActivity().isFinishing()) {
                Logger.logLine("TeamMsgFlagFragment", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            switch (message.what) {
                case RESET_PULLDOWN_REFRESH:
                    Logger.logLine("TeamMsgFlagFragment", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                    if (currentFragment.swipeRefreshLayout != null) {
                        currentFragment.swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case RENDER_TEAM_MSG_FLAG_ITEM_LIST:
                    Logger.logLine("TeamMsgFlagFragment", "CustomHandler: handleMessage(): RENDER_TEAM_MSG_FLAG_ITEM_LIST");
                    // The RENDER message always carries the response body as obj, set in
                    // onResponse.
                    TeamMsgFlagListResponse responsedata = (TeamMsgFlagListResponse) message.obj;

                    // Each role list keeps only non-null people with a non-null id. These filtered
                    // lists decide the sections and rows.
                    ArrayList<Person> coaches = new ArrayList<>();
                    if (responsedata.coaches != null && !responsedata.coaches.isEmpty()) {
                        for (Person p : responsedata.coaches) {
                            if (p != null && p.id != null) {
                                coaches.add(p);
                            }
                        }
                    }
                    ArrayList<Person> players = new ArrayList<>();
                    if (responsedata.players != null && !responsedata.players.isEmpty()) {
                        for (Person p : responsedata.players) {
                            if (p != null && p.id != null) {
                                players.add(p);
                            }
                        }
                    }
                    ArrayList<Person> parents = new ArrayList<>();
                    if (responsedata.parents != null && !responsedata.parents.isEmpty()) {
                        for (Person p : responsedata.parents) {
                            if (p != null && p.id != null) {
                                parents.add(p);
                            }
                        }
                    }
                    ArrayList<Person> others = new ArrayList<>();
                    if (responsedata.others != null && !responsedata.others.isEmpty()) {
                        for (Person p : responsedata.others) {
                            if (p != null && p.id != null) {
                                others.add(p);
                            }
                        }
                    }

                    // The team saved on MainApplication takes the role lists straight from the
                    // response. openSendMessage, openSmsSelection and the parent and child lookups
                    // in the adapter read it.
                    Team team = new Team();
                    team.coaches = responsedata.coaches;
                    team.players = responsedata.players;
                    team.parents = responsedata.parents;
                    team.others = responsedata.others;

                    PersonWrapper wrapper = new PersonWrapper(team);

                    MainApplication mainApplication = (MainApplication) currentFragment.getActivity().getApplication();
                    mainApplication.setPersonWrapper(wrapper);

                    final List<SectionMarker> positionForAdapter = new ArrayList<>();

                    // When all four filtered lists are empty, a notice is shown and the adapter is
                    // left as it was.
                    if (coaches.isEmpty() && players.isEmpty() && others.isEmpty() && parents.isEmpty()) {
                        Resources resources = currentFragment.getResources();
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.empty_screen_message_response));
                        currentFragment.showDialog(DIALOG_TYPE_NETWORK_ERR, bundle);
                    } else {
                        final ArrayList<ListItem> adapteritems = new ArrayList<>();
                        // adding items to adapter list.
                        if (!coaches.isEmpty()) {
                            // The marker records the header's index before the header is added.
                            // Example: coaches first gives firstPosition 0.
                            positionForAdapter.add(currentFragment.new SectionMarker(adapteritems.size()));
                            if (!TextUtils.isEmpty(responsedata.teamCategory)) {
                                // teamCategory "Sport" gives coach and player titles, "School"
                                // gives teacher and student, and anything else, or an empty value,
                                // gives organizer and member. Matching ignores case, and singular
                                // or plural follows the count in the section.
                                if (responsedata.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                    if (coaches.size() == 1)
                                        adapteritems.add(new ListItem(R.string.coach));
                                    else
                                        adapteritems.add(new ListItem(R.string.coaches));
                                } else if (responsedata.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                    if (coaches.size() == 1)
                                        adapteritems.add(new ListItem(R.string.teacher));
                                    else
                                        adapteritems.add(new ListItem(R.string.teachers));
                                } else {
                                    if (coaches.size() == 1)
                                        adapteritems.add(new ListItem(R.string.organizer));
                                    else
                                        adapteritems.add(new ListItem(R.string.organizers));
                                }
                            } else {
                                if (coaches.size() == 1)
                                    adapteritems.add(new ListItem(R.string.organizer));
                                else
                                    adapteritems.add(new ListItem(R.string.organizers));
                            }

                            for (Person p : coaches) {
                                Person copy = new Person(p);
                                copy.mPersonType = 1;
                                adapteritems.add(new ListItem(copy));
                            }
                        }
                        if (!players.isEmpty()) {
                            positionForAdapter.add(currentFragment.new SectionMarker(adapteritems.size()));
                            if (!TextUtils.isEmpty(responsedata.teamCategory)) {
                                if (responsedata.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                    if (players.size() == 1)
                                        adapteritems.add(new ListItem(R.string.player));
                                    else
                                        adapteritems.add(new ListItem(R.string.players));
                                } else if (responsedata.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                    if (players.size() == 1)
                                        adapteritems.add(new ListItem(R.string.student));
                                    else
                                        adapteritems.add(new ListItem(R.string.students));
                                } else {
                                    if (players.size() == 1)
                                        adapteritems.add(new ListItem(R.string.member));
                                    else
                                        adapteritems.add(new ListItem(R.string.members));
                                }
                            } else {
                                if (players.size() == 1)
                                    adapteritems.add(new ListItem(R.string.member));
                                else
                                    adapteritems.add(new ListItem(R.string.members));
                            }

                            for (Person p : players) {
                                Person copy = new Person(p);
                                copy.mPersonType = 2;
                                adapteritems.add(new ListItem(copy));
                            }
                        }
                        if (!parents.isEmpty()) {
                            positionForAdapter.add(currentFragment.new SectionMarker(adapteritems.size()));
                            // Parents and others always use the same titles whatever the team
                            // category.
                            if (parents.size() == 1)
                                adapteritems.add(new ListItem(R.string.parent));
                            else
                                adapteritems.add(new ListItem(R.string.parents));
                            for (Person p : parents) {
                                p.mPersonType = 3;
                                adapteritems.add(new ListItem(p));
                            }
                        }
                        if (others.size() > 0) {
                            positionForAdapter.add(currentFragment.new SectionMarker(adapteritems.size()));
                            if (others.size() == 1)
                                adapteritems.add(new ListItem(R.string.other));
                            else
                                adapteritems.add(new ListItem(R.string.others));
                            for (Person p : others) {
                                Person copy = new Person(p);
                                copy.mPersonType = 4;
                                adapteritems.add(new ListItem(copy));
                            }
                        }

                        // updating up/down arrows nextPosition/previousPosition
                        SectionMarker[] positionsArray = positionForAdapter.toArray(new SectionMarker[positionForAdapter.size()]);
                        // Each marker is linked to its neighbours: the first has no previous, the
                        // last has no next, and a single section has neither.
                        int positionsCount = positionsArray.length;
                        if (positionsCount > 0) {
                            int positionIndex = 0;
                            // marker with its previous and next position.
                            SparseArray<SectionMarker> markerSpaseArray = new SparseArray<>();
                            // Example: headers at 0, 3 and 7 give (prev -1, next 3), (prev 0, next
                            // 7) and (prev 3, next -1).
                            for (SectionMarker marker : positionsArray) {
                                if (positionsCount == 1) {
                                    positionsArray[positionIndex].previousPosition = -1;
                                    positionsArray[positionIndex].nextPosition = -1;
                                } else if (positionsCount > 1 && (positionsCount - 1) != positionIndex) {
                                    if (positionIndex == 0) {
                                        positionsArray[positionIndex].previousPosition = -1;
                                        positionsArray[positionIndex].nextPosition = positionsArray[positionIndex + 1].firstPosition;
                                    } else {
                                        positionsArray[positionIndex].previousPosition = positionsArray[positionIndex - 1].firstPosition;
                                        positionsArray[positionIndex].nextPosition = positionsArray[positionIndex + 1].firstPosition;
                                    }
                                } else if (positionsCount - 1 == positionIndex) {
                                    positionsArray[positionIndex].previousPosition = positionsArray[positionIndex - 1].firstPosition;
                                    positionsArray[positionIndex].nextPosition = -1; // last item has no next position.
                                }
                                markerSpaseArray.append(marker.firstPosition, marker);
                                Logger.logMessage("TeamMsgFlagFragment", "RenderList(): firstPosition = " + marker.firstPosition + ", nextPosition = " + marker.nextPosition + ", previousPosition = " + marker.previousPosition);
                                positionIndex++;
                            }

                            // save current marker info to listItems.
                            int adapterItemCount = adapteritems.size();
                            // j walks the markers while i walks the items. With headers at 0, 3
                            // and 7: items 0 to 2 get up -1 and down 3, items 3 to 6 get up 0 and
                            // down 7, and items from 7 on get up 3 and down -1.
                            for (int i = 0, j = 0; i < adapterItemCount; i++) {
                                if (positionsArray[j].nextPosition == -1) {
                                    adapteritems.get(i).upArrowPosition = positionsArray[j].previousPosition; // up position
                                    adapteritems.get(i).downArrowPosition = -1;
                                } else if (i >= positionsArray[j].nextPosition) {
                                    // On reaching the next section's header, j moves to that
                                    // marker and i is held back one step, so the same item is
                                    // handled again with the new marker.
                                    j++;
                                    i--;
                                } else {
                                    adapteritems.get(i).upArrowPosition = positionsArray[j].previousPosition; // up position
                                    adapteritems.get(i).downArrowPosition = positionsArray[j].nextPosition;
                                }
                            }
                        }

                        // The first render creates the adapter and attaches it. Later renders
                        // replace its items and any active filter, then refresh the whole list.
                        if (adapter != null) {
                            adapter.setItems(adapteritems);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new MessageListAdapter(adapteritems);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                    // Loading indicator stops for both the filled and the empty result, since
                    // onResponse left stopLoading to this handler on success.
                    currentFragment.stopLoading();
                    break;
            }
        }
    }
}
