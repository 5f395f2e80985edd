/*
 * Shows one inbox tab (team messages, member messages or team surveys, chosen by the subclass
 * through getTabType) as a RecyclerView list inside the home screen pager. Message data goes from
 * the network into the local content provider and back out again. InboxDataLoader fetches the team
 * list, then surveys and inbox items; InboxHandler stores messages with addInboxMessagesToDb and
 * restarts a CursorLoader, whose onLoadFinished rebuilds InboxItems for InboxAdapter. Surveys skip
 * the database and go straight to the adapter. The loader's activity field, set in onResume and
 * cleared in onPause, decides whether network callbacks still touch the UI, and member rows
 * support a long-press selection mode whose ids drive deletion on the server and then locally.
 */
package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteMessagesRequest;
import com.brirorix.instateam.model.InboxItems;
import com.brirorix.instateam.model.InboxMessageResponse;
import com.brirorix.instateam.model.Notifications;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.TeamSurveyResponse;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.ui.phone.CreateTeamSurveyActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.PendingTeamJoinRequestActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.SurveyDetailActivity;
import com.brirorix.instateam.ui.phone.TeamListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.TeamMsgDetailActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply only getTabType; which loader runs, how rows bind, what search matches and
 * what a tap opens all branch on that value.
 */
public abstract class BaseInboxFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "BaseInboxFragment";
    /**
     * Bundle keys read by showActionDialog; a dialog other than the message options list is only
     * built when DIALOG_MESSAGE is present, and the title falls back to null when absent.
     */
    private static final String DIALOG_TITLE = "BaseInboxFragment#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "BaseInboxFragment#DIALOG_MESSAGE";
    /**
     * Result extra read in onActivityResult for request code 1; a non-empty value becomes
     * selectedMessageId so the member cursor opens that conversation.
     */
    private static final String EXTRA_GROUP_ID = "BaseInboxFragment#GROUP_ID";

    /**
     * Loader ids; they pick the query in onCreateLoader and the column layout read in
     * onLoadFinished. Each query method destroys the other id first, so only one of the two
     * loaders is alive at a time.
     */
    private static final int QUERY_TYPE_FETCH_TEAM_MESSAGE = 0;
    private static final int QUERY_TYPE_FETCH_MEMBER_MESSAGE = 1;

    /**
     * Selection clauses for the inbox table; the chooser is bound as the text of
     * CHOOSER_TEAM_MESSAGE or CHOOSER_MEMBER_MESSAGE, that is "0" or "1".
     */
    private static final String INBOX_MESSAGE_CHOOSER_CLAUSE = "INBOX_MESSAGE_CHOOSER=?";
    private static final String INBOX_MESSAGE_CHOOSER_MESSAGE_ID_CLAUSE =
            "INBOX_MESSAGE_CHOOSER=? AND INBOX_MESSAGE_MESSAGE_ID=?";

    /**
     * Dialog types for showActionDialog; its switch handles exactly these three, and any other
     * type still builds a dialog with no buttons if the message key is present.
     */
    private static final int DIALOG_TYPE_DELETE_MULTIPLE_CONFERSATIONS = 62;
    private static final int DIALOG_TYPE_AUTHORIZATION_FAILURE = 63;
    private static final int DIALOG_TYPE_OPEN_MESSAGE_OPTIONS = 102;

    /**
     * What codes for InboxHandler: RENDER carries the inbox response in msg.obj, RESET carries
     * nothing and only stops the pull indicator.
     */
    private static final int HANDLER_RESET_PULLDOWN_REFRESH = 1;
    private static final int HANDLER_RENDER_INBOX_ITEM_LIST = 2;

    /**
     * Values getTabType is compared with; the same numbers are passed to
     * InboxFragment.setTabIndex, so the literal (byte) 2 used elsewhere selects the member message
     * tab and (byte) 0 the team tab.
     */
    private static final byte TAB_TYPE_TEAM_MESSAGES_TAB = 0;
    private static final byte TAB_TYPE_SURVEY_TAB = 1;
    private static final byte TAB_TYPE_MEMBER_MESSAGES_TAB = 2;

    /**
     * Chooser values stored with each inbox row; addInboxMessagesToDb replaces all team rows on
     * each sync but merges member rows by message id.
     */
    private static final byte CHOOSER_TEAM_MESSAGE = 0;
    private static final byte CHOOSER_MEMBER_MESSAGE = 1;

    /**
     * Follow-up actions for loadTeamList, run once the team list arrives; SIMPLE_SYNC, also passed
     * as the literal (byte) 4 in onResume, refreshInbox and onNetworkConnectionUp, chains into
     * loadSurveys and loadInboxItems.
     */
    private static final byte SEND_COMMUNIQUE_OPTION_TEAM_CHANNEL = 0;
    private static final byte SEND_MESSAGE_TO_SELECTED_TEAMS_MEMBER_OPTION = 1;
    private static final byte SEND_MEMBER_MESSAGE = 2;
    private static final byte SIMPLE_SYNC = 4;

    /**
     * STATUS_SUCCESS is compared with the status field in response bodies, not the HTTP code;
     * error code 2002 opens the authorization dialog with a re-login button.
     */
    private static final int STATUS_SUCCESS = 200;
    private static final int ERROR_CODE_AUTH_FAILURE = 2002;

    private ViewGroup rootView;
    private CustomRecyclerView recyclerView;
    private TextView emptyTextView;

    /**
     * Only ever assigned this, in onCreate and onActivityResult; it stays null before onCreate,
     * and many methods return early or skip work while it is null or not added.
     */
    private BaseInboxFragment activeFragment;
    /**
     * Rows of the current message tab; onLoadFinished and InboxHandler both clear and refill this
     * one list, and updateItems copies its non-null entries into the adapter.
     */
    private ArrayList<InboxItems> teamInboxItems;
    private InboxAdapter adapter;

    /**
     * Unread totals recomputed from each inbox or survey response and pushed to InboxFragment for
     * its tab counters; InboxHandler also uses them to pick which tab to select.
     */
    private int unreadTeamMessageCount = 0;
    private int unreadMemberMessageCount = 0;
    private String actionBarTitle;
    private InboxHandler messageHandler;
    /**
     * Message id to open automatically once it appears in the member or team cursor; cleared after
     * opening, or when an inbox request ends without usable data.
     */
    private String selectedMessageId;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while member rows are being picked for deletion; set only by
     * InboxAdapter.startSelectionMode and reset by clearSelection.
     */
    private boolean selectionMode;
    private TextView deleteButton;
    /**
     * When true, onLoadFinished scrolls to the first row once and resets it to false.
     */
    private boolean scrollToTopPending;
    private InboxDataLoader dataLoader;
    private LinearLayout deleteButtonsLayout;
    /**
     * Set by openConversation so that the next onResume re-queries the database, picking up read
     * state changed in the conversation screen.
     */
    private boolean conversationOpened;
    private LinearLayoutManager layoutManager;
    private AlertDialog alertDialog;
    /**
     * Set when the survey detail screen returns RESULT_OK for request code 2; onResume then
     * reloads the team list and, through it, surveys and inbox.
     */
    private boolean refreshOnResume;
    /**
     * Unfiltered rows used as the search source; updateItems points it at the same list the
     * adapter shows, and filterItems reads it without changing it.
     */
    private ArrayList<InboxItems> allInboxItems;
    private SearchView searchView;
    /**
     * Once true, InboxHandler no longer opens the pending join request screen automatically for
     * this fragment instance.
     */
    private boolean joinRequestScreenOpened = false;
    /**
     * isTeamAdmin and activeTeamCount are recomputed after every successful team list; they decide
     * which menu items and compose options appear.
     */
    private boolean isTeamAdmin;
    private int activeTeamCount;
    private ImageLoader imageLoader;
    private DisplayImageOptions personImageOptions;
    private DisplayImageOptions groupImageOptions;
    /**
     * True from the start of a team list request until its callback; while true, an empty cursor
     * leaves the empty-state text's visibility unchanged.
     */
    private boolean isLoadingTeams;
    /**
     * Shared by loadTeamList and deleteMessagesOnServer; while either request is pending, a new
     * call to either returns without doing anything.
     */
    private boolean isRequestInProgress = false;
    /**
     * Survey rows from the last successful survey response; they never go to the database and are
     * shown directly by loadSurveys.
     */
    private ArrayList<InboxItems> surveyItems;
    /**
     * Teams allowed to create surveys, rebuilt on each successful team list; handed to
     * MainApplication before survey screens open and used to offer the create-survey option.
     */
    private ArrayList<Team> surveyEligibleTeams = new ArrayList<Team>();
    private int unreadSurveyCount = 0;

    public BaseInboxFragment() {

    }

    protected abstract int getTabType();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logMessage(TAG, "onActivityCreated()");

        // Counts start at zero for each new activity and are refilled by the next inbox and survey
        // responses.
        unreadTeamMessageCount = 0;
        unreadMemberMessageCount = 0;
        unreadSurveyCount = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activeFragment = this;

        // Request code 1 comes from openTeamListToSendMsg; result 2005 with a group id selects the
        // member tab and stores the id, so onLoadFinished opens that conversation once the member
        // cursor contains it. An empty id changes nothing.
        if (requestCode == 1 && resultCode == 2005) {
            if (data != null) {
                String groupId = data.getExtras().getString(EXTRA_GROUP_ID);
                if (!TextUtils.isEmpty(groupId)) {
                    InboxFragment inboxFragment = getInboxTabFragment();
                    if (inboxFragment != null && inboxFragment.isAdded()) {
                        inboxFragment.setTabIndex((byte) 2);
                        selectedMessageId = groupId;
                    }
                }
            }
        } else if (requestCode == 2) {
            // Re-load inbox on resume, after returning from survey detail
            if (resultCode == Activity.RESULT_OK) {
                refreshOnResume = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        // The handler and data loader below read activeFragment from their callbacks, so it is set
        // before they are created.
        activeFragment = this;

        // Initialize CustomHandler object
        messageHandler = new InboxHandler(getActivity());
        // The loader starts bound to the current activity; onPause and onResume later clear and
        // restore that binding.
        dataLoader = new InboxDataLoader();
        dataLoader.setActivity(getActivity());
        teamInboxItems = new ArrayList<InboxItems>();
        surveyItems = new ArrayList<InboxItems>();

        // Index 2 of the tab title array becomes this fragment's action bar title, applied by
        // updateActionBarTitle.
        actionBarTitle = getResources().getStringArray(R.array.tab_titles)[2];
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.logLine(TAG, "onCreateLoader()");
        // Member rows (chooser "1") come newest first by receive time; team rows (chooser "0")
        // pass no sort order and use the provider's default. A null projection returns every
        // column, which onLoadFinished reads by position.
        if (id == QUERY_TYPE_FETCH_MEMBER_MESSAGE) {
            return new CursorLoader(getActivity(),
                    DataContract.InboxMessages.CONTENT_URI, null,
                    INBOX_MESSAGE_CHOOSER_CLAUSE, new String[]{"1"},
                    "INBOX_MESSAGE_RECEIVE_TIME DESC");
        } else if (id == QUERY_TYPE_FETCH_TEAM_MESSAGE) {
            return new CursorLoader(
                    getActivity(),
                    DataContract.InboxMessages.CONTENT_URI,
                    null,
                    INBOX_MESSAGE_CHOOSER_CLAUSE,
                    new String[]{"0"},
                    null);
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The menu is rebuilt from scratch on each call, so its items depend only on the current
        // field values.
        menu.clear();

        // Before onCreate or once detached, only the base class menu is added.
        if (activeFragment != null && activeFragment.isAdded()) {
        } else {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        // In selection mode the search and action items are left out and the title shows the
        // selected count instead, e.g. 3 selected rows fill the format string with "3".
        if (!selectionMode) {

            updateActionBarTitle();

            inflater.inflate(R.menu.search_menu, menu);

            // Admins get the pending requests item; its action view reflects whether notifications
            // report join requests, and tapping that view routes to the same menu id that
            // onOptionsItemSelected handles.
            if (isTeamAdmin) {
                inflater.inflate(R.menu.pending_request_menu, menu);
                Notifications notifications = MainApplication.getNotifications();
                boolean hasJoinRequests = notifications != null ? notifications.hasJoinRequests : false;
                View pendingRequestsItem;
                pendingRequestsItem = MenuItemCompat.getActionView(menu.findItem(R.id.menu_pending_requests));
                setMenuItem(hasJoinRequests, pendingRequestsItem, getResources().getDrawable(R.drawable.ic_action_pending_join_request), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.performIdentifierAction(R.id.menu_pending_requests, 0);
                    }
                });
            }

            // The compose entry only appears once a team list has reported at least one
            // non-pending team.
            if (activeTeamCount > 0) {
                inflater.inflate(R.menu.menu_to_open_msg_screen, menu);
            }

            // Either item may be null when its menu was not inflated above, which is why both
            // listeners check for null.
            final MenuItem openMsgItem = menu.findItem(R.id.menu_open_msg_screen);
            final MenuItem pendingRequestsItem = menu.findItem(R.id.menu_pending_requests);

            // The search view's icons and text color are swapped for the app's own resources when
            // the view exists.
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            if (searchView != null) {
                ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.ic_wrapper_search);
                ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_action_remove_dark);
                UiUtils.setWhiteText(searchView);
            }

            if (searchView != null) {
                // Expanding search hides the tab bar and the other action items; closing it brings
                // them back.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InboxFragment inboxFragment = getInboxTabFragment();
                        if (inboxFragment != null && inboxFragment.isAdded()) {
                            inboxFragment.setTopButtonBarVisibility(View.GONE);
                        }
                        if (openMsgItem != null) {
                            openMsgItem.setVisible(false);
                        }
                        if (pendingRequestsItem != null) {
                            pendingRequestsItem.setVisible(false);
                        }
                    }
                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        InboxFragment inboxFragment = getInboxTabFragment();
                        if (inboxFragment != null && inboxFragment.isAdded()) {
                            inboxFragment.setTopButtonBarVisibility(View.VISIBLE);
                        }
                        if (openMsgItem != null) {
                            openMsgItem.setVisible(true);
                        }
                        if (pendingRequestsItem != null) {
                            pendingRequestsItem.setVisible(true);
                        }
                        // Returning false lets SearchView carry out its default close handling
                        // after the items are restored.
                        return false;
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Each keystroke refilters the rows already in the adapter; no query
                        // reaches the database or the network.
                        adapter.filterItems(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });
            }
        } else {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(String.format(
                    getResources().getString(R.string.number_of_messgae_selected),
                    adapter.getSelectedCount() + ""));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onCreateView()");
        // Registers menu participation, so onCreateOptionsMenu runs whenever the host rebuilds its
        // menu.
        setHasOptionsMenu(true);

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_base_inbox_fragment, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Views must be bound first, because the adapter constructor calls clearSelection, which
        // hides deleteButtonsLayout.
        bindViews();

        // An adapter that survives view recreation is reused together with its rows and selection.
        if (adapter == null) {
            adapter = new InboxAdapter(new ArrayList<InboxItems>());
        }
        recyclerView.setAdapter(adapter);

        // Touching the list drops focus from search and hides the keyboard; returning false leaves
        // scrolling and clicks to the list.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView != null) {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(getActivity(), rootView);
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");

        // Resets the inbox list service held by RequestManager when this fragment goes away.
        RequestManager.getInstance().resetInboxItemListService();

        // Remove all posted callbacks from message handler
        if (messageHandler != null) {
            // A null token removes every pending message and callback, so no render or reset
            // message reaches a destroyed fragment.
            messageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.logLine(TAG, "onLoaderReset()");
        // Only refreshes the views; the adapter keeps its own list of rows built from the cursor.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an attached fragment only the base handling runs.
        if (activeFragment != null
                && activeFragment.isAdded()) {
        } else {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {

            case R.id.menu_open_msg_screen:
                // Opens the list of compose options built in showActionDialog.
                activeFragment.showActionDialog(DIALOG_TYPE_OPEN_MESSAGE_OPTIONS, null);
                break;

            case R.id.menu_pending_requests:
                openPendingJoinRequests();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // With the loader's activity cleared, any callback arriving while paused only stops the
        // spinner and frees flags, then returns without touching the UI.
        getDataLoader().setActivity(null);
        // The dialog is dismissed so it does not stay over another screen; the field keeps the
        // reference until replaced.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (searchView != null) {
            searchView.clearFocus();
            // Search is collapsed, so after resuming the list and menu start unfiltered.
            searchView.setIconified(true);
        }
        UiUtils.hideKeyboard(getActivity(), rootView);
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logMessage(TAG, "onResume()");

        super.onResume();

        // A pending deep link is consumed once: the flag is cleared first, and a stored tab name
        // of "member_msg_tab" switches to the member tab.
        if (MainApplication.deepLinkPending) {
            MainApplication.deepLinkPending = false;
            String deepLinkTab = PreferenceStore.getDeepLinkTab();

            InboxFragment inboxFragment = getInboxTabFragment();
            if (inboxFragment != null && inboxFragment.isAdded()) {
                if (!TextUtils.isEmpty(deepLinkTab)) {
                    if (deepLinkTab
                            .equalsIgnoreCase("member_msg_tab")) {
                        // Member Message tab
                        Logger.logLine(TAG,
                                "onResume(): via deep link: Show member msg tab.");
                        inboxFragment.setTabIndex((byte) 2);
                    }
                }
            }
        }

        // Returning from a conversation re-runs the database query so read state changed there
        // shows up in the list.
        if (conversationOpened) {
            conversationOpened = false;
            queryLastTabFromDb();
        }

        // Rebinds the loader before the requests below, since loadTeamList returns early while its
        // activity is null.
        getDataLoader().setActivity(getActivity());

        // refreshInbox starts loadTeamList with SIMPLE_SYNC; if that request went out, the next
        // call returns at the isRequestInProgress check, so each resume syncs at most once.
        if (refreshOnResume) {
            refreshOnResume = false;
            refreshInbox();
        }

        // Get Team list
        getDataLoader().loadTeamList((byte) 4);
    }

    /**
     * @return true when the back key press was consumed
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage(TAG, "handleBackKeyPress()");
        // Back first leaves selection mode, then collapses an open search; only when neither
        // applies is the key left to the activity.
        if (selectionMode) {
            adapter.clearSelection();
            return true;
        }

        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return true;
        }
        return false;
    }

    /**
     * Reloads only when the home screen shows tab position 2 and is not finishing; the loader is
     * rebound to that activity first, since onPause may have cleared it.
     */
    public void onNetworkConnectionUp() {
        Logger.logMessage(TAG, "networkConnectionUp()");
        HomeActivity activity = HomeActivity.getInstance();
        if (activity != null && activity.getSelectedTabPosition() == 2
                && activeFragment != null && !activity.isFinishing()) {
            Logger.logMessage(TAG, "networkConnectionUp(): Re-load inbox data");
            getDataLoader().setActivity(activity);
            getDataLoader().loadTeamList((byte) 4);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.logLine(TAG, "onLoadFinished()");
        // A result delivered after detachment is ignored, including the spinner and scroll
        // handling below.
        if (getActivity() == null) {
            return;
        }

        if (cursor != null) {
            // Rewinds so the loops below, which start with moveToNext, visit the first row even
            // when the cursor was reused.
            cursor.moveToPosition(-1);
            int loaderId = loader.getId();

            InboxItems teamInboxItem;
            InboxItems memberInboxItem;
            InboxItems itemToOpen = null;

            switch (loaderId) {

                case QUERY_TYPE_FETCH_MEMBER_MESSAGE:
                    Logger.logLine(TAG,
                            "onLoadFinished(): QUERY_TYPE_FETCH_MEMBER_MESSAGE");
                    // The shared list is emptied first, so an empty cursor leaves the adapter with
                    // no rows.
                    teamInboxItems.clear();

                    if (cursor.getCount() == 0) {
                        Logger.logLine(TAG, "MEMBER_MESSAGE Cursor count 0");
                        emptyTextView.setText(R.string.empty_screen_message_conversation);
                        adapter.updateItems(teamInboxItems);
                        adapter.notifyDataSetChanged();

                        // While a team list request is running, the empty text keeps whatever
                        // visibility it already had.
                        if (!isLoadingTeams) {
                            activeFragment.emptyTextView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        while (cursor.moveToNext()) {
                            // Columns are read by position: 1 message id, 2 sender, 3 text, 4 date
                            // string, 5 team id, 6 and 14 small and big image URLs, 7 receive
                            // time, 8 to 11 posted flag, unread count, unread flag and no-reply
                            // flag, 13 admin flag, 15 privilege, 16 team name, 18 no-content flag,
                            // 19 no-image flag. Integer flags equal to 1 become true.
                            String messageId = cursor.getString(1);
                            String sender = cursor.getString(2);
                            String message = cursor.getString(3);
                            String receivedDate = cursor.getString(4);
                            String teamId = cursor.getString(5);
                            String senderImageUrl = cursor.getString(6);
                            long receivedTime = cursor.getLong(7);
                            int postedMessageFlag = cursor.getInt(8);
                            int unreadCount = cursor.getInt(9);
                            int hasUnreadFlag = cursor.getInt(10);
                            int noreplyFlag = cursor.getInt(11);
                            int adminFlag = cursor.getInt(13);
                            String senderBigImageUrl = cursor.getString(14);
                            int senderPrivilege = cursor.getInt(15);
                            boolean isNoContentNoMedia = cursor.getInt(18) == 1;
                            String teamName = cursor.getString(16);

                            memberInboxItem = new InboxItems();
                            memberInboxItem.messageId = messageId;
                            memberInboxItem.sender = sender;
                            memberInboxItem.content = message;
                            memberInboxItem.isNoContentNoMedia = isNoContentNoMedia;
                            memberInboxItem.receivedDate = receivedDate;
                            memberInboxItem.teamId = teamId;
                            memberInboxItem.senderImageUrl = senderImageUrl;
                            memberInboxItem.receivedTime = receivedTime;
                            memberInboxItem.postedMessage = postedMessageFlag == 1;
                            memberInboxItem.unreadCount = unreadCount;
                            memberInboxItem.hasUnread = hasUnreadFlag == 1;
                            memberInboxItem.noreply = noreplyFlag == 1;
                            memberInboxItem.admin = adminFlag == 1;
                            memberInboxItem.senderBigImageUrl = senderBigImageUrl;
                            memberInboxItem.type = senderPrivilege;
                            memberInboxItem.teamName = teamName;
                            memberInboxItem.senderNoImage = cursor.getInt(19) == 1;

                            teamInboxItems.add(memberInboxItem);

                            // Ids are compared as strings; if several rows match, the last one
                            // wins.
                            if (selectedMessageId != null) {
                                if (messageId.equals(selectedMessageId)) {
                                    itemToOpen = memberInboxItem;
                                }
                            }
                        }

                        adapter.updateItems(teamInboxItems);
                        adapter.notifyDataSetChanged();
                        activeFragment.emptyTextView.setVisibility(View.GONE);

                        // The pending id is cleared before opening, so a later reload of this
                        // cursor does not open the same conversation again.
                        if (itemToOpen != null) {
                            clearSelectedMessageId();
                            openConversation(itemToOpen);
                        }
                    }
                    break;

                case QUERY_TYPE_FETCH_TEAM_MESSAGE:
                    Logger.logLine(TAG,
                            "onLoadFinished(): QUERY_TYPE_FETCH_TEAM_MESSAGE");
                    teamInboxItems.clear();

                    if (cursor.getCount() == 0) {
                        Logger.logLine(TAG, "TEAM_MESSAGE Cursor count 0");
                        emptyTextView.setText(R.string.label_no_inbox_msg);
                        adapter.updateItems(teamInboxItems);
                        adapter.notifyDataSetChanged();

                        if (!isLoadingTeams) {
                            activeFragment.emptyTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        while (cursor.moveToNext()) {
                            // Same positions as the member branch, except that the privilege comes
                            // from column 17 instead of 15, a heading comes from column 20 and a
                            // follower flag from column 21; column 18 is not read.
                            String messageId = cursor.getString(1);
                            String sender = cursor.getString(2);
                            String message = cursor.getString(3);
                            String receivedDate = cursor.getString(4);
                            String teamId = cursor.getString(5);
                            String senderImageUrl = cursor.getString(6);
                            long receivedTime = cursor.getLong(7);
                            int postedMessageFlag = cursor.getInt(8);
                            int unreadCount = cursor.getInt(9);
                            int hasUnreadFlag = cursor.getInt(10);
                            int noreplyFlag = cursor.getInt(11);
                            int adminFlag = cursor.getInt(13);
                            String senderBigImageUrl = cursor.getString(14);
                            String teamName = cursor.getString(16);
                            int senderPrivilege = cursor.getInt(17);
                            String teamHeading = cursor.getString(20);

                            teamInboxItem = new InboxItems();
                            teamInboxItem.messageId = messageId;
                            teamInboxItem.sender = sender;
                            teamInboxItem.heading = teamHeading;
                            teamInboxItem.content = message;
                            teamInboxItem.receivedDate = receivedDate;
                            teamInboxItem.teamId = teamId;
                            teamInboxItem.senderImageUrl = senderImageUrl;
                            teamInboxItem.receivedTime = receivedTime;
                            teamInboxItem.postedMessage = postedMessageFlag == 1;
                            teamInboxItem.unreadCount = unreadCount;
                            teamInboxItem.hasUnread = hasUnreadFlag == 1;
                            teamInboxItem.noreply = noreplyFlag == 1;
                            teamInboxItem.admin = adminFlag == 1;
                            teamInboxItem.senderBigImageUrl = senderBigImageUrl;
                            teamInboxItem.teamName = teamName;
                            teamInboxItem.privilege = senderPrivilege;
                            teamInboxItem.senderNoImage = cursor.getInt(19) == 1;
                            teamInboxItem.follower = cursor.getInt(21) == 1;

                            teamInboxItems.add(teamInboxItem);

                            if (selectedMessageId != null) {
                                if (messageId.equals(selectedMessageId)) {
                                    itemToOpen = teamInboxItem;
                                }
                            }
                        }

                        adapter.updateItems(teamInboxItems);
                        adapter.notifyDataSetChanged();
                        activeFragment.emptyTextView.setVisibility(View.GONE);

                        // A matching team row opens the team message detail rather than a
                        // conversation.
                        if (itemToOpen != null) {
                            clearSelectedMessageId();
                            openTeamMsgDetail(itemToOpen);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Stop Progress bar and Refresh Option Menu
        HomeActivity activity = HomeActivity.getInstance();
        // The spinner and menu are only touched when the home screen is on tab position 2.
        if (activity != null && activity.getSelectedTabPosition() == 2) {// Message Tab
            activeFragment.stopLoading();
            refreshOptionsMenu();
        }

        // Resets the flag before scrolling so the jump to the top happens once per request.
        if (scrollToTopPending) {
            scrollToTopPending = false;
            activeFragment.layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Builds and shows one of three dialogs. Because && binds tighter than ||, the message options
     * dialog is built even with null args, while the other types need args containing
     * DIALOG_MESSAGE; otherwise only a log line is written.
     */
    private void showActionDialog(int type, Bundle args) {
        if (args != null && args.containsKey(DIALOG_MESSAGE)
                || type == DIALOG_TYPE_OPEN_MESSAGE_OPTIONS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (type != DIALOG_TYPE_OPEN_MESSAGE_OPTIONS) {
                builder.setTitle(args.getString(DIALOG_TITLE));
                builder.setMessage(args.getString(DIALOG_MESSAGE));
            }

            // The search key with no repeat is consumed so it does nothing while the dialog is
            // open; other keys pass through.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0) {
                        return true;
                    }

                    return false;
                }
            });

            switch (type) {

                // OK just closes; re-login closes and starts LoginActivity on top of the current
                // screen.
                case DIALOG_TYPE_AUTHORIZATION_FAILURE:
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(R.string.re_login,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                    // Start Login screen
                                    Intent loginIntent = new Intent(
                                            getActivity(), LoginActivity.class);
                                    startActivity(loginIntent);
                                }
                            });
                    break;

                case DIALOG_TYPE_DELETE_MULTIPLE_CONFERSATIONS:
                    // Yes sends the adapter's current selection to the server; local rows are
                    // removed only after the server reports status 200.
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                    getDataLoader().deleteMessagesOnServer(adapter.selectedMessageIds);
                                }
                            });

                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    break;

                case DIALOG_TYPE_OPEN_MESSAGE_OPTIONS:
                    // Options are assembled at runtime, so a position can map to different actions
                    // and the click handler matches on item text. Example: an admin without survey
                    // teams sees new team message, member or group message, cancel; tapping index
                    // 1 runs loadTeamList with SEND_MESSAGE_TO_SELECTED_TEAMS_MEMBER_OPTION.
                    final Resources resources = activeFragment.getResources();

                    ArrayList<String> itemArr = new ArrayList<>();
                    // The new team message option is offered to admins and also when no active
                    // team is known.
                    if (isTeamAdmin || activeTeamCount <= 0) {
                        itemArr.add(resources.getString(R.string.new_team_msg));
                    }

                    if (surveyEligibleTeams != null && surveyEligibleTeams.size() > 0) {
                        itemArr.add(resources.getString(R.string.create_team_survey));
                    }
                    itemArr.add(resources.getString(R.string.send_member_or_group_msg));
                    // Cancel matches none of the branches in the click handler, so tapping it only
                    // dismisses.
                    itemArr.add(resources.getString(R.string.cancel));

                    final String[] items = itemArr.toArray(new String[itemArr.size()]);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rebinds the loader, because both message options fetch a fresh team
                            // list before any compose screen opens.
                            getDataLoader().setActivity(getActivity());
                            dialog.dismiss();

                            if (items[which].equals(resources.getString(R.string.new_team_msg))) {
                                getDataLoader().loadTeamList(
                                        SEND_COMMUNIQUE_OPTION_TEAM_CHANNEL);
                            } else if (items[which].equals(resources.getString(R.string.send_member_or_group_msg))) {
                                getDataLoader().loadTeamList(SEND_MESSAGE_TO_SELECTED_TEAMS_MEMBER_OPTION);

                            } else if (items[which].equals(resources.getString(R.string.create_team_survey))) {
                                ((MainApplication) getActivity().getApplication()).setTeams(surveyEligibleTeams);

                                // Survey creation needs no request; the eligible teams were handed
                                // to MainApplication just above.
                                Intent intent = new Intent(getActivity(), CreateTeamSurveyActivity.class);
                                getActivity().startActivity(intent);
                            }
                        }
                    });
                    break;
            }

            // Any open dialog is closed first, since the field holds only one and the button
            // handlers dismiss through that field.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            if (type == DIALOG_TYPE_OPEN_MESSAGE_OPTIONS) {
                // Only the options list closes on an outside tap; the other dialogs keep the
                // platform default.
                alertDialog.setCanceledOnTouchOutside(true);
            }
            alertDialog.show();
        } else {
            Logger.logMessage(TAG, "showDialog(): bundle is null");
        }
    }

    /**
     * Updates Action bar title.
     */
    private void updateActionBarTitle() {
        Logger.logMessage(TAG, "updateActionbarTitle()");

        // Updating the action bar title
        HomeActivity activity = HomeActivity.getInstance();
        // Skipped while the home activity is absent or finishing, or when this fragment is hosted
        // by another activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!(getActivity() instanceof HomeActivity)) {
            return;
        }

        ActionBar bar = activity.getSupportActionBar();
        if (bar != null && activeFragment != null) {
            // Shows the home affordance and title, then applies the title chosen in onCreate.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            bar.setTitle(actionBarTitle);
        }
    }

    /**
     * Writes one chooser's messages in a single batch. Team rows are replaced: one delete of every
     * row with that chooser, then an insert per item. Member rows are merged: per item a delete by
     * chooser and id, then its insert, walking from the end. Example: team items A,B give delete
     * all, insert A, insert B; member items A,B give delete B, insert B, delete A, insert A.
     */
    private void addInboxMessagesToDb(List<InboxItems> items, byte chooser) {
        Logger.logLine(TAG, "addInboxMessageInDB()");
        ArrayList<ContentProviderOperation> operations = new ArrayList();

        // The chooser is bound as text, so CHOOSER_TEAM_MESSAGE becomes "0".
        if (chooser != CHOOSER_MEMBER_MESSAGE) {
            // Delete all stored messages of this chooser
            operations
                    .add(ContentProviderOperation
                            .newDelete(DataContract.InboxMessages.CONTENT_URI)
                            .withSelection(
                                    INBOX_MESSAGE_CHOOSER_CLAUSE,
                                    new String[]{chooser + ""}).build());
        }

        // With null items a team batch still deletes every team row, while a member batch stays
        // empty.
        if (items != null) {
            if (chooser != CHOOSER_MEMBER_MESSAGE) {

                for (final InboxItems item : items) {
                    DataContract.InboxMessages.addInsertOperation(
                            DataContract.InboxMessages.CONTENT_URI, operations,
                            item, chooser);
                }
            } else {
                InboxItems item;

                for (int i = items.size() - 1; i >= 0; i--) {
                    item = items.get(i);
                    operations.add(ContentProviderOperation
                            .newDelete(DataContract.InboxMessages.CONTENT_URI)
                            .withSelection(INBOX_MESSAGE_CHOOSER_MESSAGE_ID_CLAUSE,
                                    new String[]{chooser + "", item.messageId}).build());

                    DataContract.InboxMessages.addInsertOperation(
                            DataContract.InboxMessages.CONTENT_URI, operations,
                            item, chooser);
                }
            }
        }

        // Without an activity there is no content resolver and the batch is dropped; a failing
        // batch is logged and not retried.
        if (getActivity() != null) {
            try {
                getActivity()
                        .getContentResolver()
                        .applyBatch("com.brirorix.instateam.DataProvider", operations);
            } catch (RemoteException e) {
                Logger.recordMessage(TAG, e.getMessage());
            } catch (OperationApplicationException e) {
                Logger.recordMessage(TAG, e.getMessage());
            }
        }
    }

    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");
        // Every view lookup needs the inflated layout, so nothing is bound before onCreateView
        // sets rootView.
        if (rootView == null) {
            return;
        }

        recyclerView = (CustomRecyclerView) rootView
                .findViewById(R.id.RecyclerView_inbox);

        // Kept in a field because the pull-to-refresh check and the scroll in onLoadFinished both
        // use it.
        layoutManager = new NpaLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh_layout_inbox);
        deleteButtonsLayout = (LinearLayout) rootView
                .findViewById(R.id.LinearLayout_member_message_delete_buttons);

        // Tells the refresh layout whether the list can still scroll up, in which case a pull
        // scrolls instead of refreshing. With rows, anything but row 0 fully visible counts; with
        // no rows, only a positive index; and a first child whose top is below zero offset also
        // counts. Example: five rows, row 0 fully visible at top 0, gives false, so pulling
        // refreshes.
        swipeRefreshLayout
                .setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
                    @Override
                    public boolean canScrollUp() {
                        int itemCount = adapter != null ? adapter.getItemCount() : 0;
                        return (itemCount != 0 && layoutManager
                                .findFirstCompletelyVisibleItemPosition() != 0)
                                || (itemCount == 0 && layoutManager
                                .findFirstCompletelyVisibleItemPosition() > 0)
                                || layoutManager.getChildAt(0) != null
                                && layoutManager.getChildAt(0).getTop() > 0;
                    }
                });

        // A pull runs refreshInbox, which syncs team list, surveys and inbox through SIMPLE_SYNC.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshInbox();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        emptyTextView = (TextView) rootView.findViewById(R.id.TextView_no_inbox_item);

        // Cached rows for this tab are shown right away, before any network result arrives.
        queryLastTabFromDb();

        // Prepare delete button
        deleteButton = (TextView) rootView
                .findViewById(R.id.TextView_member_message_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plural wording is used for more than one selected conversation, and an unread
                // warning is prepended when any selected visible row is unread; with nothing
                // selected a toast appears instead.
                if (!adapter.selectedMessageIds.isEmpty()) {
                    // Only a message is put in the bundle, so the confirm dialog is shown without
                    // a title.
                    Bundle args = new Bundle(2);
                    String confirmMessageFormat;

                    if (adapter.selectedMessageIds.size() > 1) {
                        confirmMessageFormat = String
                                .format(getResources()
                                                .getString(
                                                        R.string.want_to_remove_these_conversation),
                                        getResources().getString(
                                                R.string.conversations));
                    } else {
                        confirmMessageFormat = String
                                .format(getResources()
                                                .getString(
                                                        R.string.want_to_remove_this_conversation),
                                        getResources().getString(
                                                R.string.conversation));
                    }

                    if (adapter.hasUnreadSelected()) {
                        args.putString(DIALOG_MESSAGE, getActivity()
                                .getResources().getString(
                                        R.string.some_unread_message)
                                + "\n" + confirmMessageFormat);
                    } else {
                        args.putString(DIALOG_MESSAGE, confirmMessageFormat);
                    }

                    showActionDialog(DIALOG_TYPE_DELETE_MULTIPLE_CONFERSATIONS,
                            args);
                } else {
                    ToastUtils.showToast(
                            R.string.select_any_conversation_to_delete, getActivity(), false);
                }
            }
        });

        // Prepare cancel button
        rootView.findViewById(R.id.TextView_member_message_cancel)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel leaves selection mode and restores the tab bar without deleting
                        // anything.
                        adapter.clearSelection();
                    }
                });
    }

    /**
     * The image loader singleton is looked up on first use and kept in a field.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * @return Image Options, which should be used for team or person avatar.
     */
    private DisplayImageOptions getImageOptions(boolean forPerson) {
        // Person and group avatars get separate option sets, each built once and cached: one
        // placeholder for loading, failure and empty URL, memory and disk caching, ARGB_8888
        // bitmaps and a circular display with a light gray border of width 1.
        int borderColor = Color.LTGRAY;
        DisplayImageOptions options = null;

        if (forPerson) {
            if (personImageOptions == null) {
                DisplayImageOptions.Builder
                        builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(
                        R.drawable.ic_action_person)
                        .showImageOnFail(
                                R.drawable.ic_action_person)
                        .showImageForEmptyUri(R.drawable.ic_action_person)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new CircleBitmapDisplayer(borderColor, 1.0f));
                personImageOptions = builder.build();
            }
            options = personImageOptions;
        } else {
            if (groupImageOptions == null) {
                DisplayImageOptions.Builder
                        builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(
                        R.drawable.ic_action_group)
                        .showImageOnFail(
                                R.drawable.ic_action_group)
                        .showImageForEmptyUri(R.drawable.ic_action_group)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new CircleBitmapDisplayer(borderColor, 1.0f));
                groupImageOptions = builder.build();
            }
            options = groupImageOptions;
        }

        return options;
    }

    /**
     * Returns the pager's current page when it is an InboxFragment, found by the tag HomeActivity
     * reports for the current position; otherwise null, so callers check both null and isAdded.
     */
    private InboxFragment getInboxTabFragment() {
        Logger.logLine(TAG, "getInboxFragment()");
        HomeActivity activity = HomeActivity.getInstance();
        if (activity != null && activity.getViewPager() != null) {
            String tag = activity.getFragmentTag(
                    activity.getViewPager().getCurrentItem());
            if (!TextUtils.isEmpty(tag)) {
                Fragment inboxFragment = activity.getSupportFragmentManager()
                        .findFragmentByTag(tag);
                if (inboxFragment != null && inboxFragment instanceof InboxFragment) {
                    return (InboxFragment) inboxFragment;
                }
            }
        }
        return null;
    }

    /**
     * Creates the loader on demand if onCreate has not run; such a loader has no activity until
     * setActivity is called, so its requests return early.
     */
    private InboxDataLoader getDataLoader() {
        if (dataLoader == null) {
            dataLoader = new InboxDataLoader();
        }
        return dataLoader;
    }

    /**
     * Marks an unread member row as read in the database, sets conversationOpened so the next
     * onResume re-queries, then starts the conversation screen with the row's id, heading, sender,
     * team and avatar data. The update targets chooser "1" rows with the row's id.
     */
    private void openConversation(final InboxItems item) {
        if (item.hasUnread) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation
                    .newUpdate(DataContract.InboxMessages.CONTENT_URI)
                    .withSelection(
                            INBOX_MESSAGE_CHOOSER_MESSAGE_ID_CLAUSE,
                            new String[]{"1", item.messageId})
                    .withValue(
                            "INBOX_MESSAGE_HAS_UNREAD",
                            String.valueOf(false)).build());

            // The read flag is only written while attached; batch errors are logged and do not
            // stop the screen from opening.
            if (getActivity() != null) {
                try {
                    getActivity()
                            .getContentResolver()
                            .applyBatch("com.brirorix.instateam.DataProvider",
                                    operations);
                } catch (RemoteException e) {
                    Logger.recordMessage(TAG, e.getMessage());
                } catch (OperationApplicationException e) {
                    Logger.recordMessage(TAG, e.getMessage());
                }
            }
        }

        conversationOpened = true;

        Intent conversationActivityIntent = new Intent(getActivity(),
                MessageConversationActivity.class);
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_MESSAGE_ID, item.messageId);

        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_SUBJECT, item.heading);

        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_SENDER_AVATAR_IMAGE_URL,
                item.senderImageUrl);
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_SENDER_AVATAR_BIG_IMAGE_URL,
                item.senderBigImageUrl);
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_SENDER_NAME, item.sender);
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_TEAM_NAME, item.teamName);
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_TEAM_ID, item.teamId);
        // EXTRA_TYPE carries the privilege that onLoadFinished read from column 15 into the type
        // field.
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_TYPE, item.type);
        conversationActivityIntent.putExtra(
                MessageConversationActivity.EXTRA_SENDER_NO_IMAGE_FLAG,
                item.senderNoImage);

        getActivity().startActivity(conversationActivityIntent);
    }

    /**
     * Recording the opening stops InboxHandler from opening this screen again on later syncs.
     */
    private void openPendingJoinRequests() {
        joinRequestScreenOpened = true;
        Intent intent = new Intent(getActivity(),
                PendingTeamJoinRequestActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Launches the TeamListToSendMsg screen.
     */
    private void openTeamListToSendMsg(byte option) {
        // Saved compose state is cleared before a new send flow starts.
        SendMessageActivity.clearSavedPreferences();

        Intent intent = new Intent(getActivity(),
                TeamListToSendMsgActivity.class);
        intent.putExtra("SendMessageActivity#OPTION_SELECTED", option);
        // Request code 1 lets onActivityResult react to result 2005 with a group id.
        startActivityForResult(intent, 1);
    }

    /**
     * Passes the team name as both subject and team name, plus the privilege and follower flag
     * read from the team cursor's columns 17 and 21.
     */
    private void openTeamMsgDetail(InboxItems item) {
        Logger.logLine(TAG, "launchTeamMsgDetailScreen()");

        Intent thisIntent = new Intent(getActivity(),
                TeamMsgDetailActivity.class);

        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_MESSAGE_ID,
                item.messageId);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_SUBJECT, item.teamName);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_TEAM_ID, item.teamId);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_TEAM_NAME, item.teamName);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_TEAM_PRIVILEGE,
                item.privilege);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_IMAGE_URL,
                item.senderImageUrl);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_BIG_IMAGE_URL,
                item.senderBigImageUrl);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_SENDER_NO_IMAGE_FLAG,
                item.senderNoImage);
        thisIntent.putExtra(TeamMsgDetailActivity.EXTRA_IS_FOLLOWER,
                item.follower);

        getActivity().startActivity(thisIntent);
    }

    /*
     * Reloads the inbox data, e.g. on pull down refresh
     */
    private void refreshInbox() {
        // Hides the pull indicator at once and then starts a full sync through the team list.
        Logger.logMessage(TAG, "onRefreshInbox()");
        // Reset pull down refresh
        swipeRefreshLayout.setRefreshing(false);
        getDataLoader().loadTeamList((byte) 4);
    }

    /**
     * Queries the local database for the messages of the current tab.
     */
    private void queryLastTabFromDb() {
        Logger.logLine(TAG, "queryDatabaseForLastTabSelected()");
        // The survey tab has no database query; its rows come only from loadSurveys.
        if (getTabType() == TAB_TYPE_TEAM_MESSAGES_TAB) {
            queryTeamMessageFromDb();
        } else if (getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB) {
            loadMemberMessages();
        }
    }

    private void loadMemberMessages() {
        // Needs an attached fragment with an activity, because the loader manager is used below.
        if (activeFragment != null
                && activeFragment.getActivity() != null
                && activeFragment.isAdded()) {
        } else {
            return;
        }

        Logger.logLine(TAG, "queryMemberMessageFromDb()");

        // Destroy any old instance of loader and re-create a new one
        getLoaderManager().destroyLoader(QUERY_TYPE_FETCH_TEAM_MESSAGE);
        // The first call creates the member loader; later calls restart it so the query runs again
        // and sees rows just written. The team loader is destroyed just before, so its results
        // cannot replace this tab's rows.
        if (getLoaderManager().getLoader(QUERY_TYPE_FETCH_MEMBER_MESSAGE) == null) {
            getLoaderManager().initLoader(QUERY_TYPE_FETCH_MEMBER_MESSAGE,
                    null, this);
        } else {
            getLoaderManager().restartLoader(QUERY_TYPE_FETCH_MEMBER_MESSAGE,
                    null, this);
        }
    }

    private void queryTeamMessageFromDb() {
        if (activeFragment != null
                && activeFragment.getActivity() != null
                && activeFragment.isAdded()) {
        } else {
            return;
        }

        Logger.logLine(TAG, "queryTeamMessageFromDb()");

        // Destroy any old instance of loader and re-create a new one
        getLoaderManager().destroyLoader(QUERY_TYPE_FETCH_MEMBER_MESSAGE);
        // Same steps as loadMemberMessages with the two loader ids swapped.
        if (getLoaderManager().getLoader(QUERY_TYPE_FETCH_TEAM_MESSAGE) == null) {
            getLoaderManager().initLoader(QUERY_TYPE_FETCH_TEAM_MESSAGE, null,
                    this);
        } else {
            getLoaderManager().restartLoader(QUERY_TYPE_FETCH_TEAM_MESSAGE,
                    null, this);
        }
    }

    /**
     * Removes messages and their conversations from db.
     */
    private void deleteMessagesFromDb(ArrayList<String> messageIds) {
        // Null or empty input does nothing, not even a re-query.
        if (messageIds != null && !messageIds.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // Message ids are bound as selection arguments
            String placeholders = TextUtils.join(",", Collections.nCopies(messageIds.size(), "?"));
            // One placeholder per id, with the ids bound as arguments. Example: three ids give
            // "?,?,?", idArgs of length 3 and conversationArgs of length 4.
            String[] idArgs = new String[messageIds.size()];
            for (int i = 0; i < idArgs.length; i++) {
                idArgs[i] = String.valueOf(messageIds.get(i));
            }
            // The extra last argument fills the placeholder in CONVERSATION_SENDER<>?, so
            // conversation rows whose sender equals that fixed string are kept while the others
            // for these messages are removed.
            String[] conversationArgs = Arrays.copyOf(idArgs, idArgs.length + 1);
            conversationArgs[idArgs.length] = "dummyabcdxyz";

            // Both deletes run in one batch: inbox rows with these ids first, then their
            // conversation rows.
            operations
                    .add(ContentProviderOperation
                            .newDelete(DataContract.InboxMessages.CONTENT_URI)
                            .withSelection(
                                    "INBOX_MESSAGE_MESSAGE_ID IN ("
                                            + placeholders
                                            + ")", idArgs).build());

            operations
                    .add(ContentProviderOperation
                            .newDelete(DataContract.Conversations.CONTENT_URI)
                            .withSelection(
                                    "CONVERSATION_MESSAGE_ID IN ("
                                            + placeholders
                                            + ")"
                                            + " AND "
                                            + "CONVERSATION_SENDER"
                                            + "<>?",
                                    conversationArgs)
                            .build());

            if (getActivity() != null) {
                try {
                    getActivity()
                            .getContentResolver()
                            .applyBatch("com.brirorix.instateam.DataProvider",
                                    operations);
                } catch (RemoteException e) {
                    Logger.recordMessage(TAG, e.getMessage());
                } catch (OperationApplicationException e) {
                    Logger.recordMessage(TAG, e.getMessage());
                }
            }

            // Re-queries so the list drops the deleted rows.
            queryLastTabFromDb();
        }
    }

    private void clearSelectedMessageId() {
        selectedMessageId = null;
    }

    /**
     * Looks up the row views of row_inbox_item once per holder so binding does not search the
     * layout again.
     */
    private class InboxViewHolder extends RecyclerView.ViewHolder {

        private TextView senderName;
        private TextView teamName;

        private TextView content;
        private TextView date;
        private TextView postedDate;
        private TextView respondDate;

        private ImageView senderImage;
        private TextView senderInitials;
        private TextView unreadCount;
        private View rowView;
        private ProgressBar imageProgress;

        InboxViewHolder(View itemView) {
            super(itemView);

            rowView = itemView;

            senderName = (TextView) itemView
                    .findViewById(R.id.textView_sender_name);

            content = (TextView) itemView.findViewById(R.id.textView_content);

            date = (TextView) itemView.findViewById(R.id.textView_date);

            postedDate = (TextView) itemView
                    .findViewById(R.id.TextView_posted_date);

            respondDate = (TextView) itemView
                    .findViewById(R.id.TextView_respond_date);

            senderImage = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);

            unreadCount = (TextView) itemView
                    .findViewById(R.id.textview_unread_count);

            imageProgress = (ProgressBar) itemView
                    .findViewById(R.id.ProgressBar_image_load);

            teamName = (TextView) itemView
                    .findViewById(R.id.textView_team_name);

            senderInitials = (TextView) itemView
                    .findViewById(R.id.TextView_sender_name_initials);
        }
    }

    /**
     * Shows items, which is either the full list or a search result, while allInboxItems keeps the
     * full list. On the member tab it also holds the selection as message ids, which the delete
     * dialog and deleteMessagesOnServer read directly.
     */
    private class InboxAdapter extends RecyclerView.Adapter<InboxViewHolder> {

        private ArrayList<InboxItems> items;
        /**
         * Ids rather than positions, so a selection survives filtering and list refreshes that
         * keep the same ids.
         */
        private ArrayList<String> selectedMessageIds = new ArrayList<String>();

        InboxAdapter(ArrayList<InboxItems> items) {
            this.items = items;
            // Starts outside selection mode; this relies on deleteButtonsLayout already being
            // bound by bindViews.
            clearSelection();
        }

        /**
         * Clears the list item selection.
         */
        void clearSelection() {
            Logger.logMessage(TAG, "clearAllSelectedItems()");
            // Every reload through updateItems also ends here, so new data always leaves selection
            // mode and refreshes the menu.
            selectionMode = false;
            selectedMessageIds.clear();
            deleteButtonsLayout.setVisibility(View.GONE);

            InboxFragment inboxFragment = getInboxTabFragment();
            if (inboxFragment != null && inboxFragment.isAdded()) {
                inboxFragment.setTopButtonBarVisibility(View.VISIBLE);
            }

            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        /**
         * Replaces items with a new list built from allInboxItems and returns whether it has rows;
         * returns false with no change when nothing has been loaded yet.
         */
        public boolean filterItems(String query) {
            if (allInboxItems == null) {
                return false;
            }

            // A blank or whitespace-only query shows a copy of every row.
            if (query == null || query.trim().isEmpty()) {

                ArrayList<InboxItems> filteredItems = new ArrayList<>();
                for (InboxItems item : allInboxItems) {
                    filteredItems.add(item);
                }
                items = filteredItems;

            } else {
                // Team and survey rows match on team name, member rows on sender. The name is
                // split on spaces, passed through UiUtils.buildSuffixes, and a row matches when
                // any returned string starts with the query in upper case. Example: query " li "
                // is trimmed and matches when one of those strings is "Lions".
                query = query.trim().toLowerCase(Locale.getDefault());

                ArrayList<InboxItems> filteredItems = new ArrayList<>();
                for (InboxItems item : allInboxItems) {
                    if (getTabType() == TAB_TYPE_TEAM_MESSAGES_TAB || getTabType() == TAB_TYPE_SURVEY_TAB) {
                        if (item != null && !TextUtils.isEmpty(item.teamName)) {
                            //Split the team name into a list
                            ArrayList<String> keywords = new ArrayList<>(Arrays.asList(item.teamName.split(" ")));
                            ArrayList<String> list = UiUtils.buildSuffixes(keywords);

                            //Search in the list to find a particular word
                            if (list != null) {
                                for (String keyword : list) {
                                    if (keyword.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault()))) {
                                        filteredItems.add(item);
                                        // One match is enough; the break keeps a row from being
                                        // added twice.
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB) {
                        if (item != null && !TextUtils.isEmpty(item.sender)) {
                            //Split the sender name into a list
                            ArrayList<String> keywords = new ArrayList<>(Arrays.asList(item.sender.split(" ")));
                            ArrayList<String> list = UiUtils.buildSuffixes(keywords);

                            //Search in the list to find a particular word
                            if (list != null) {
                                for (String keyword : list) {
                                    if (keyword.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault()))) {
                                        filteredItems.add(item);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                items = filteredItems;
            }

            boolean foundResult = !items.isEmpty();
            notifyDataSetChanged();
            return foundResult;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        InboxItems getItem(int index) {
            // Null when the list is missing or empty or the index is past the end.
            return items == null || items.isEmpty() || index >= adapter.getItemCount()
                    ? null : items.get(index);
        }

        int getSelectedCount() {
            return selectedMessageIds.size();
        }

        /**
         * Starts the selection mode for deleting items, with the given message selected.
         */
        void startSelectionMode(String messageId) {
            Logger.logMessage(TAG,"initListSelectionForDeleteItem()");

            // Any earlier selection is reset first, so exactly one id is selected afterwards; the
            // button then reads, for example, "Delete (1)".
            clearSelection();
            selectionMode = true;
            deleteButtonsLayout.setVisibility(View.VISIBLE);

            InboxFragment inboxFragment = getInboxTabFragment();
            if (inboxFragment != null && inboxFragment.isAdded()) {
                inboxFragment.setTopButtonBarVisibility(View.GONE);
            }

            selectedMessageIds.add(messageId);
            deleteButton.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");

            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        boolean hasUnreadSelected() {
            // Only rows in the current, possibly filtered, list are checked, so a selected row
            // hidden by search does not count.
            if (items == null || selectedMessageIds.isEmpty()) {
                return false;
            }

            for (InboxItems item : items) {
                if (item != null && selectedMessageIds.contains(item.messageId)) {
                    if (item.hasUnread) {
                        return true;
                    }
                }
            }

            return false;
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(final InboxViewHolder holder, final int position) {
            // Message tabs show a relative time from receivedTime; the survey tab hides it and
            // shows posted and respond-by dates parsed as yyyy-MM-dd, each hidden when its string
            // is empty.
            final InboxItems item = items.get(position);
            // Tab Message
            if (getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB || getTabType() == TAB_TYPE_TEAM_MESSAGES_TAB) {
                holder.postedDate.setVisibility(View.GONE);
                holder.respondDate.setVisibility(View.GONE);
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(DateHelper.getTimeAgo(((Fragment) activeFragment).getActivity(),
                        item.receivedTime));

            } else {
                holder.date.setVisibility(View.GONE);

                // Set Posted date
                if (TextUtils.isEmpty(item.date)) {
                    holder.postedDate.setVisibility(View.GONE);
                } else {
                    holder.postedDate.setVisibility(View.VISIBLE);
                    holder.postedDate.setText(getResources().getString(
                            R.string.posted_on) + ": "
                            + DateHelper.formatFriendlyDate(
                            item.date, "yyyy-MM-dd", activeFragment.getActivity(), false));
                }

                // Set Respond date
                if (TextUtils.isEmpty(item.respondDate)) {
                    holder.respondDate.setVisibility(View.GONE);
                } else {
                    holder.respondDate.setVisibility(View.VISIBLE);
                    holder.respondDate.setText(getResources().getString(
                            R.string.respond_by_date) + " "
                            + DateHelper.formatFriendlyDate(item.respondDate,
                            "yyyy-MM-dd", activeFragment.getActivity(), false));
                }
            }

            // Made visible first because a recycled member row may have hidden it.
            holder.content.setVisibility(View.VISIBLE);
            // Member rows: no content and no media hides the line; otherwise the text, else a
            // media-received label for unread incoming rows, else a generic media label.
            if (getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB) {
                if (item.isNoContentNoMedia) {
                    //No content and no media, so the content view is hidden
                    holder.content.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(item.content)) {
                    holder.content.setText(item.content);
                } else if (!item.postedMessage && item.hasUnread) {
                    //will show this case when file message is received but not sent.
                    holder.content.setText(R.string.media_file_received);
                } else {
                    holder.content.setText(R.string.label_media);
                }
            } else if (getTabType() == TAB_TYPE_TEAM_MESSAGES_TAB) {
                // Team rows show only a new-message notice while unread; read rows prefer the
                // heading over the content. Example: an unread row with a heading still shows the
                // new-message string.
                if (TextUtils.isEmpty(item.content) && TextUtils.isEmpty(item.heading)) {
                    if (!item.postedMessage && item.hasUnread) {
                        //will show this case when file message is received but not sent.
                        holder.content.setText(R.string.media_file_received);
                    } else {
                        holder.content.setText(R.string.label_media);
                    }
                } else if (item.hasUnread) {
                    holder.content.setText(R.string.new_message_received);
                } else {
                    if (!TextUtils.isEmpty(item.heading)) {
                        holder.content.setText(item.heading);
                    } else {
                        holder.content.setText(item.content);
                    }
                }
            } else {
                // Survey rows show a new-survey notice until read, then the question.
                if (item.hasUnread) {
                    holder.content.setText(R.string.new_survey);
                } else {
                    holder.content.setText(item.question);
                }
            }

            // The unread marker is shown or hidden only; its text is not set here.
            if (item.hasUnread) {
                holder.unreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCount.setVisibility(View.GONE);
            }

            final ProgressBar progressBar = holder.imageProgress;

            // Display Sent Message Data
            final ImageViewAware imageAware = new ImageViewAware(holder.senderImage, false);

            DisplayImageOptions imageOptions;

            // Member rows show the sender as main name and the team in parentheses with a person
            // avatar; team and survey rows show team name first and sender second with a group
            // avatar. Backgrounds are set on every bind because views are recycled.
            if (getTabType() != TAB_TYPE_TEAM_MESSAGES_TAB &&
                    getTabType() != TAB_TYPE_SURVEY_TAB) {
                //Set the border for member message
                if (selectionMode) {
                    // Selected rows get the selected drawable; setBackgroundDrawable is used below
                    // API 16 because setBackground does not exist there.
                    if (selectedMessageIds.contains(item.messageId)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            holder.rowView.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        } else {
                            holder.rowView.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                    } else {
                        holder.rowView.setBackgroundColor(getResources().getColor(android.R.color.white));
                    }
                } else {
                    holder.rowView.setBackgroundColor(getResources().getColor(android.R.color.white));
                }
                imageOptions = activeFragment.getImageOptions(true);
                if (TextUtils.isEmpty(item.sender)) {
                    holder.senderName.setVisibility(View.GONE);
                } else {
                    holder.senderName.setText(item.sender);
                    holder.senderName.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(item.teamName)) {
                    holder.teamName.setVisibility(View.GONE);
                } else {

                    String text = item.teamName;
                    text = "(" + text + ")";
                    holder.teamName.setText(text);
                    holder.teamName.setVisibility(View.VISIBLE);
                }

            } else {

                imageOptions = activeFragment.getImageOptions(false);
                if (TextUtils.isEmpty(item.teamName)) {
                    holder.senderName.setVisibility(View.GONE);
                } else {
                    holder.senderName.setText(item.teamName);
                    holder.senderName.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(item.sender)) {
                    holder.teamName.setVisibility(View.GONE);
                } else {
                    holder.teamName.setText(item.sender);
                    holder.teamName.setVisibility(View.VISIBLE);
                }
                holder.rowView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            // Initials are hidden by default and only shown for member rows whose sender has no
            // image.
            holder.senderInitials.setVisibility(View.GONE);

            String imageUrl = "";
            if (getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB) {
                // A pending image task for this view is cancelled so a late download does not
                // cover the initials. Initials are the first letter of the name and of its second
                // space-separated word, upper-cased: "alpha beta" gives "AB", "alpha" gives "A".
                if (item.senderNoImage) {
                    activeFragment.getImageLoader().cancelDisplayTask(holder.senderImage);
                    StringBuilder senderInitialsText = new StringBuilder();
                    String senderName = item.sender;
                    if (!TextUtils.isEmpty(senderName)) {
                        senderInitialsText.append(senderName.substring(0, 1)
                                .toUpperCase(Locale.getDefault()));
                        String[] names = senderName.split(" ");
                        if (names.length > 1 && !TextUtils.isEmpty(names[1])) {
                            senderInitialsText
                                    .append(names[1]
                                            .substring(0, 1)
                                            .toUpperCase(Locale
                                                    .getDefault()));
                        }
                    }
                    holder.senderInitials.setVisibility(View.VISIBLE);
                    holder.senderInitials.setText(senderInitialsText);
                    // A 48 dp drawable colored from the sender's first character sits behind the
                    // initials text.
                    int mSize = UiUtils.dpToPixels(48.0f);
                    InitialsDrawable drawable = new InitialsDrawable(
                            mSize,
                            mSize,
                            AvatarColors
                                    .getFirstCharColor(item.sender),
                            Color.LTGRAY, 1.0f);
                    holder.senderImage.setImageDrawable(drawable);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Every load outcome hides the row's progress bar, unless the view has no
                    // context or the fragment is gone by then.
                    activeFragment.getImageLoader().displayImage(item.senderImageUrl, imageAware,
                            imageOptions, new ImageFailListener(getActivity(), imageAware) {
                                @Override
                                public void onLoadingComplete(String uri, View view,
                                                            Bitmap loadedImage) {
                                    if (view == null
                                            || view.getContext() == null
                                            || activeFragment == null
                                            || !activeFragment.isAdded()) {
                                        return;
                                    }

                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    // The superclass handles the failure first; the checks below
                                    // only guard the progress bar update.
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view == null
                                            || view.getContext() == null
                                            || activeFragment == null
                                            || !activeFragment.isAdded()) {
                                        return;
                                    }

                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view == null
                                            || view.getContext() == null
                                            || activeFragment == null
                                            || !activeFragment.isAdded()) {
                                        return;
                                    }

                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            } else {
                // Team rows load the sender avatar, survey rows the survey thumbnail.
                if (getTabType() == TAB_TYPE_TEAM_MESSAGES_TAB) {
                    imageUrl = item.senderImageUrl;
                } else {
                    imageUrl = item.thumbnail;
                }

                activeFragment.getImageLoader().displayImage(imageUrl, imageAware, imageOptions, new ImageFailListener(getActivity(), imageAware) {
                    @Override
                    public void onLoadingComplete(String uri, View view,
                                                Bitmap loadedImage) {
                        if (view == null
                                || view.getContext() == null
                                || activeFragment == null
                                || !activeFragment.isAdded()) {
                            return;
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (view == null
                                || view.getContext() == null
                                || activeFragment == null
                                || !activeFragment.isAdded()) {
                            return;
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        if (view == null
                                || view.getContext() == null
                                || activeFragment == null
                                || !activeFragment.isAdded()) {
                            return;
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // position is captured at bind time; the click re-reads the row through getItem and
            // returns when that position is no longer in range.
            holder.rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Logger.logMessage(TAG, "onItemClick(): position = "
                            + position);

                    if (adapter == null || adapter.getItemCount() <= position) {
                        return;
                    }

                    InboxItems item = adapter.getItem(position);
                    if (item == null || selectedMessageIds == null) {
                        return;
                    }

                    // On the member tab a tap toggles the row while selecting, otherwise opens the
                    // conversation; deselecting the last row keeps selection mode on.
                    if (getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB) {
                        if (selectionMode) {
                            if (selectedMessageIds.contains(item.messageId)) {
                                selectedMessageIds.remove(item.messageId);
                            } else {
                                selectedMessageIds.add(item.messageId);
                            }

                            deleteButton.setText(getString(R.string.delete)
                                    + " (" + getSelectedCount() + ")");
                            notifyDataSetChanged();
                            refreshOptionsMenu();

                        } else {
                            openConversation(item);
                        }
                    } else {
                        if (getTabType() == TAB_TYPE_TEAM_MESSAGES_TAB) {
                            openTeamMsgDetail(item);
                        } else {
                            // Launch survey detail for result, so the list is re-loaded on return.
                            ((MainApplication) getActivity().getApplication()).setTeams(surveyEligibleTeams);

                            // Started for result with code 2, so onActivityResult can schedule a
                            // reload when the survey screen returns RESULT_OK.
                            Intent surveyDetailIntent = new Intent(getActivity(), SurveyDetailActivity.class);
                            surveyDetailIntent.putExtra("SurveyDetailActivity#BOOLEAN_EXTRA_FOLLOWER", item.follower);
                            surveyDetailIntent.putExtra("SurveyDetailActivity#BOOLEAN_SHOW_CREATE_TEAM_OPTION", surveyEligibleTeams != null && surveyEligibleTeams.size() > 0);
                            surveyDetailIntent.putExtra("SurveyDetailActivity#STRING_EXTRA_PRIVILEGE", item.privilege);
                            surveyDetailIntent.putExtra("SurveyDetailActivity#STRING_EXTRA_TEAM_NAME", item.teamName);
                            surveyDetailIntent.putExtra("SurveyDetailActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", item.teamId);
                            startActivityForResult(surveyDetailIntent, 2);
                        }
                    }
                }
            });

            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    Logger.logMessage(TAG, "onLongClick(): position = "
                            + position);

                    // Only a member row outside selection mode starts selection; returning true
                    // consumes the long press in every case, so no click follows it.
                    if (adapter != null && getTabType() == TAB_TYPE_MEMBER_MESSAGES_TAB && !selectionMode) {
                        adapter.startSelectionMode(item.messageId);
                    }

                    return true;
                }
            });
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InboxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_inbox_item, parent, false));
        }

        /**
         * Removes the selected messages from the db and clears the selection.
         */
        void removeSelectedMessagesFromDb() {
            Logger.logMessage(TAG, "removeSelectedMemberFromDB()");

            if (items == null || selectedMessageIds.isEmpty()) {
                return;
            }

            // The count is taken before clearSelection empties selectedMessageIds, the same list
            // handed to deleteMessagesFromDb. Example: two ids pick the plural wording in the
            // toast.
            int deletedCount = selectedMessageIds.size();
            deleteMessagesFromDb(selectedMessageIds);
            // Ends selection mode only after the rows are gone from the database.
            clearSelection();

            ToastUtils.showToast(
                    String.format(
                            getActivity().getResources()
                                    .getString(R.string.x_has_been_delete_successfully),
                            deletedCount > 1
                                    ? getActivity().getResources().getString(R.string.messages)
                                    : getActivity().getResources().getString(R.string.label_message_first_caps)), getActivity(), false);
        }

        /**
         * Null entries are dropped into a new list that becomes both the shown and the unfiltered
         * rows, so a reload discards any active search filter.
         */
        void updateItems(ArrayList<InboxItems> items) {
            ArrayList<InboxItems> safeItems = new ArrayList<>();
            for (InboxItems item : items) {
                if (item != null) {
                    safeItems.add(item);
                }
            }

            this.items = safeItems;
            allInboxItems = safeItems;
            clearSelection();
        }
    }

    /**
     * Created in onCreate, so it runs on that thread's looper; the weak reference only tells
     * whether the activity passed in still exists.
     */
    private class InboxHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public InboxHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine(TAG, "CustomHandler: handleMessage()");

            if (msg == null) {
                return;
            }

            // Messages arriving after the activity is collected or the fragment detaches are
            // dropped.
            if (activityRef.get() == null || activeFragment == null || activeFragment.isDetached() || !activeFragment.isAdded()) {
                Logger.logLine(TAG,
                        "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            switch (msg.what) {
                case HANDLER_RENDER_INBOX_ITEM_LIST:
                    Logger.logLine(TAG,
                            "CustomHandler: handleMessage(): RENDER_INBOX_ITEM_LIST");

                    // Counts start from zero for each response.
                    unreadTeamMessageCount = 0;
                    unreadMemberMessageCount = 0;
                    ArrayList<InboxItems> memItems = new ArrayList<>(), teamItems = new ArrayList<>();
                    Object obj = msg.obj;
                    // A null payload skips everything except the database query at the end.
                    if (obj != null) {
                        InboxMessageResponse response = (InboxMessageResponse) obj;
                        if (response.memberMessages != null) {
                            memItems = response.memberMessages;
                        } else {
                            memItems.clear();
                        }

                        // clearing team item list for empty case
                        teamInboxItems.clear();
                        // teamInboxItems is refilled from the response here; the next team cursor
                        // load clears and rebuilds it.
                        if (response.teamMessages != null) {
                            teamInboxItems.addAll(response.teamMessages);
                            teamItems = response.teamMessages;
                        }
                        //open join request screen once, if there are join requests
                        if (response.joinRequestsCount > 0 && !joinRequestScreenOpened) {
                            //discard any selected message id
                            clearSelectedMessageId();
                            //open pending join request screen
                            openPendingJoinRequests();
                            // Returning here skips storing the messages, the tab counters and the
                            // database query for this response.
                            return;
                        }

                        // The etag is only stored when at least one list has rows, so an empty
                        // response keeps the earlier etag.
                        if (memItems.isEmpty()
                                && (teamInboxItems == null || teamInboxItems.isEmpty())) {
                            Logger.logLine(TAG,
                                    "CustomHandler: handleMessage(): No results found");
                        } else {
                            // Store Server sent etag in shared preference
                            PreferenceStore.setInboxMsgEtag(response.etag);
                        }

                        // Unread totals for the tab counters, one per item with hasUnread set.
                        for (InboxItems item : teamItems) {
                            if (item != null && item.hasUnread) {
                                unreadTeamMessageCount++;
                            }
                        }

                        for (InboxItems item : memItems) {
                            if (item.hasUnread) {
                                unreadMemberMessageCount += 1;
                            }
                        }

                        // The response is written to the database before tabs change, so the query
                        // at the end of this case reads the new rows.
                        InboxFragment inboxFragment = getInboxTabFragment();

                        // Add message to database, for both member and team
                        addInboxMessagesToDb(teamItems, CHOOSER_TEAM_MESSAGE);
                        addInboxMessagesToDb(memItems, CHOOSER_MEMBER_MESSAGE);

                        if (inboxFragment != null && inboxFragment.isAdded()) {
                            inboxFragment.setTeamMessageCount(unreadTeamMessageCount);
                            inboxFragment.setMemberMessageCount(unreadMemberMessageCount);
                            String notificationtypeString = inboxFragment.getMessageType();

                            // A notification type on InboxFragment forces the tab: "1" and "4"
                            // open the member conversation with the stored message id and select
                            // tab 2, "2" opens the team message detail and selects tab 0. If the
                            // id is not in the response, only the tab changes.
                            if (!TextUtils.isEmpty(notificationtypeString)) {
                                inboxFragment.getTabSelectPending();
                                inboxFragment.setTopButtonClicked(true);

                                String messageId = inboxFragment.getMessageId();

                                if (!TextUtils.isEmpty(notificationtypeString)
                                        && notificationtypeString
                                        .equals("1")) {

                                    for (InboxItems item : memItems) {
                                        if (item == null) {
                                            continue;
                                        }

                                        if (item.messageId != null && item.messageId.equals(messageId)) {
                                            openConversation(item);
                                            break;
                                        }
                                    }

                                    inboxFragment.setTabIndex((byte) 2);

                                } else if (!TextUtils.isEmpty(notificationtypeString) && notificationtypeString.equals("2")) {

                                    for (InboxItems item : teamItems) {
                                        if (item == null) {
                                            continue;
                                        }

                                        if (item.messageId != null && item.messageId.equals(messageId)) {
                                            openTeamMsgDetail(item);
                                            break;
                                        }
                                    }

                                    inboxFragment.setTabIndex((byte) 0);
                                } else if (!TextUtils.isEmpty(notificationtypeString) && notificationtypeString.equals("4")) {

                                    for (InboxItems item : memItems) {
                                        if (item == null) {
                                            continue;
                                        }

                                        if (item.messageId != null && item.messageId.equals(messageId)) {
                                            openConversation(item);
                                            break;
                                        }
                                    }

                                    inboxFragment.setTabIndex((byte) 2);
                                }
                            } else {
                                // Without a notification type, the tab is picked when a selection
                                // is pending or no top button was pressed, in this order: unread
                                // team, unread survey, unread member, then any team message,
                                // survey or member message. Example: zero unread team messages and
                                // two unread surveys select the survey tab. Survey values come
                                // from the last handled survey response.
                                if (inboxFragment.getTabSelectPending() || !inboxFragment.getTopButtonClicked()) {
                                    if (unreadTeamMessageCount > 0) {
                                        inboxFragment.setTabIndex(TAB_TYPE_TEAM_MESSAGES_TAB);
                                    } else if (unreadSurveyCount > 0) {
                                        inboxFragment.setTabIndex(TAB_TYPE_SURVEY_TAB);
                                    } else if (unreadMemberMessageCount > 0) {
                                        inboxFragment.setTabIndex(TAB_TYPE_MEMBER_MESSAGES_TAB);
                                    } else if (teamInboxItems != null && teamInboxItems.size() > 0) {
                                        inboxFragment.setTabIndex(TAB_TYPE_TEAM_MESSAGES_TAB);
                                    } else if (surveyItems != null && surveyItems.size() > 0) {
                                        inboxFragment.setTabIndex(TAB_TYPE_SURVEY_TAB);
                                    } else if (memItems.size() > 0) {
                                        inboxFragment.setTabIndex(TAB_TYPE_MEMBER_MESSAGES_TAB);
                                    }
                                }
                            }
                        }
                    }

                    // The list is always rendered from the database after a response, never
                    // straight from it.
                    queryLastTabFromDb();
                    break;

                case HANDLER_RESET_PULLDOWN_REFRESH:
                    Logger.logLine(TAG,
                            "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");

                    // Stops the pull indicator once a request finishes or fails.
                    if (activeFragment.swipeRefreshLayout != null) {
                        activeFragment.swipeRefreshLayout
                                .setRefreshing(false);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs the team list, inbox, survey and delete requests. Its activity field gates each step:
     * set in onResume, cleared in onPause, so callbacks that return while paused only tidy up
     * flags and the spinner and skip everything else.
     */
    class InboxDataLoader {

        private Activity activity;

        /**
         * Passing null marks the fragment as paused for every pending callback.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Loads the team list, then continues with the given option.
         */
        public void loadTeamList(final byte type) {
            Logger.logLine(TAG, "loadTeamList()");

            // The flag is set before the activity and network checks and reset on each early
            // return, so it stays true only while a team list request is actually queued.
            if (activeFragment.isRequestInProgress) {
                return;
            }

            activeFragment.isRequestInProgress = true;
            if (activity == null) {
                activeFragment.isRequestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                activeFragment.isRequestInProgress = false;
                return;
            }

            // isLoadingTeams keeps the empty-state text from appearing until the team list
            // answers.
            activeFragment.startLoading();
            isLoadingTeams = true;

            // The call is registered with the host activity, and each callback removes it once
            // handled.
            Call<TeamListResponse> call = RequestManager.getInstance()
                    .getTeamListService(activity).getTeamList();
            ((BaseActivity) getActivity()).networkCalls.add(call);

            call.enqueue(new Callback<TeamListResponse>() {
                @Override
                public void onFailure(Call<TeamListResponse> call,
                                            Throwable t) {
                    // Paused case: stop the spinner, free the flag and reset the pull indicator;
                    // the check below then returns.
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.isRequestInProgress = false;
                        activeFragment.messageHandler
                                .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    isLoadingTeams = false;
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.isRequestInProgress = false;
                    activeFragment.stopLoading();
                    Logger.logMessage(TAG, "loadTeamList(): ERROR Case");

                    // A failed sync still fetches inbox items, so the inbox refreshes without a
                    // team list; other types show an error unless the call was cancelled.
                    if (type == SIMPLE_SYNC) {
                        // If Sync InboxItem request, then call it here(on load Team List)
                        loadInboxItems();
                    } else {
                        if (!call.isCanceled()) {
                            ToastUtils.showToast(
                                    R.string.network_error, activity, false);
                        }
                    }
                }

                @Override
                public void onResponse(Call<TeamListResponse> call,
                                                Response<TeamListResponse> response) {
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.isRequestInProgress = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    isLoadingTeams = false;
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.isRequestInProgress = false;
                    activeFragment.messageHandler
                            .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);
                    Logger.logMessage(TAG, "loadTeamList()(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        TeamListResponse teamListResponse = response.body();

                        // Successful case
                        if (teamListResponse != null) {

                            // Status 200 in the body, not just HTTP success, is required before
                            // the team list is used.
                            if (teamListResponse.status == STATUS_SUCCESS) {
                                Logger.logMessage(TAG, "Team list loaded");
                                ArrayList<TeamToSendMsg> adminTeams = new ArrayList<>();
                                surveyEligibleTeams.clear();
                                ArrayList<TeamFeatures> teamFeaturesList = new ArrayList<>();
                                ArrayList<TeamToSendMsg> activeTeams = new ArrayList<>();
                                boolean hasItemsPending = false;
                                boolean hasDuesPending = false;

                                if (teamListResponse.teams != null) {
                                    // One pass over the teams: non-pending teams passing
                                    // hasPrivilege with 4096 join adminTeams, with 8192
                                    // surveyEligibleTeams; every non-pending team joins
                                    // activeTeams; each team's feature map is copied; any pending
                                    // items or dues are noted.
                                    for (Team team : teamListResponse.teams) {
                                        if (team != null) {
                                            // Filter admin teams
                                            if (!team.pending
                                                    && Person.hasPrivilege(team.privilege, 4096)) {
                                                adminTeams.add(new TeamToSendMsg(team));
                                            }

                                            if (!team.pending
                                                    && Person.hasPrivilege(team.privilege, 8192)) {
                                                surveyEligibleTeams.add(team);
                                            }

                                            TeamFeatures teamFeatures = new TeamFeatures();
                                            teamFeatures.teamId = team.teamId;
                                            teamFeatures.features = new HashMap<>(team.features);
                                            teamFeaturesList.add(teamFeatures);

                                            if (!team.pending) {
                                                activeTeams.add(new TeamToSendMsg(team));
                                            }

                                            if (!hasItemsPending && team.itemsPending) {
                                                hasItemsPending = true;
                                            }

                                            if (!hasDuesPending && team.duesPending) {
                                                hasDuesPending = true;
                                            }
                                        }
                                    }
                                }

                                // Display badge for pending items or dues
                                if (hasItemsPending && hasDuesPending) {
                                    // Dues take precedence: dues alone or together with items use
                                    // the same bubble, items alone use the other; with neither the
                                    // badge is hidden.
                                    HomeActivity.updateBadgeStatus(true, 0,
                                            getResources().getDrawable(
                                                    R.drawable.ic_red_doller_bubble));
                                } else if (hasItemsPending) {
                                    HomeActivity.updateBadgeStatus(
                                            true,
                                            0,
                                            getResources().getDrawable(
                                                    R.drawable.ic_orange_hash_bubble));
                                } else if (hasDuesPending) {
                                    HomeActivity.updateBadgeStatus(true, 0,
                                            getResources().getDrawable(
                                                    R.drawable.ic_red_doller_bubble));
                                } else {
                                    HomeActivity.hideBadge(false,
                                            0);
                                }

                                // Feature maps of all teams are saved as one JSON list; user
                                // features are saved only when the response contains them.
                                String featuresJson = new Gson().toJson(
                                        teamFeaturesList,
                                        new TypeToken<ArrayList<TeamFeatures>>() {
                                        }.getType());
                                PreferenceStore.setTeamFeatures(featuresJson);

                                if (teamListResponse.userFeatures != null) {
                                    //Store features for 'User' specifically
                                    featuresJson = new Gson().toJson(teamListResponse.userFeatures,
                                            new TypeToken<HashMap<String, Boolean>>() {
                                            }.getType());
                                    PreferenceStore.setUserFeatures(featuresJson);
                                }

                                // Admin teams are stored on the application for the send screens,
                                // whatever the follow-up type.
                                MainApplication application = (MainApplication) getActivity().getApplication();
                                //Save filter teams in application global variable.
                                application.setTeamsToSend(adminTeams);

                                // The follow-up runs now: compose paths need at least one
                                // qualifying team or show a toast, while SIMPLE_SYNC starts the
                                // survey and inbox requests.
                                if (type == SEND_MEMBER_MESSAGE) {
                                    // Launch team list screen to send message
                                    if (activeTeams.size() > 0) {
                                        application.setTeamsToSendAlt(activeTeams);
                                        openTeamListToSendMsg(type);
                                    } else {
                                        ToastUtils.showToast(R.string.not_admin_of_any_team, activity, false);
                                    }
                                    activeFragment.stopLoading();
                                } else if (type == SEND_COMMUNIQUE_OPTION_TEAM_CHANNEL) {
                                    // Launch send team message screen (compose message)
                                    if (adminTeams.size() > 0) {
                                        // Team message compose opens SendMessageActivity directly,
                                        // flagged as a team message started from the inbox.
                                        Intent intent = new Intent(
                                                getActivity(),
                                                SendMessageActivity.class);
                                        intent.putExtra("SendMessageActivity#IS_TEAM_MSG",
                                                true);
                                        intent.putExtra(
                                                "SendMessageActivity#IS_FROM_INBOX_TO_SEND_MSG_SCREEN",
                                                true);
                                        intent.putExtra(
                                                "SendMessageActivity#SCREEN_TITLE",
                                                getString(R.string.send_team_msg));

                                        getActivity().startActivity(intent);
                                    } else {
                                        ToastUtils.showToast(R.string.not_admin_of_any_team, activity, false);
                                    }
                                    activeFragment.stopLoading();
                                } else if (type == SEND_MESSAGE_TO_SELECTED_TEAMS_MEMBER_OPTION) {
                                    // Launch team list screen to send message
                                    if (activeTeams.size() > 0) {
                                        application.setTeamsToSendAlt(activeTeams);
                                        openTeamListToSendMsg(type);
                                    } else {
                                        ToastUtils.showToast(R.string.no_team_found, activity, false);
                                    }
                                    activeFragment.stopLoading();
                                } else if (type == SIMPLE_SYNC) {
                                    // If Sync InboxItem request, then call it here(on load Team List)
                                    loadSurveys();
                                    loadInboxItems();
                                }


                                // Update admin flag and active team count
                                isTeamAdmin = false;
                                // Recomputed over every team: the count includes only non-pending
                                // teams, while the admin flag may come from any team, pending or
                                // not.
                                activeTeamCount = 0;
                                if (teamListResponse.teams != null) {
                                    for (Team team : teamListResponse.teams) {

                                        if (!team.pending) {
                                            activeTeamCount++;
                                        }

                                        if (team.admin || Person.hasPrivilege(team.privilege, 4096)) {
                                            isTeamAdmin = true;
                                        }
                                    }
                                }

                                // The menu is refreshed so the compose and pending request items
                                // follow the new values.
                                refreshOptionsMenu();
                            } else {
                                Logger.logMessage(TAG,
                                        "loadTeamList(): Success Case: error case");

                                // On an error status a sync still goes on to the inbox request;
                                // otherwise an auth failure opens the re-login dialog and other
                                // errors show the server message.
                                if (type == SIMPLE_SYNC) {
                                    // If Sync InboxItem request, then call it here(on load Team List)
                                    loadInboxItems();
                                } else if (teamListResponse.error != null) {
                                    Logger.logMessage(TAG,
                                            "code = "
                                                    + teamListResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + teamListResponse.error.msg);

                                    if (teamListResponse.error.code == ERROR_CODE_AUTH_FAILURE) {
                                        Bundle bundle = new Bundle(2);
                                        bundle.putString(
                                                DIALOG_TITLE,
                                                activeFragment
                                                        .getResources()
                                                        .getString(
                                                                R.string.app_name));
                                        bundle.putString(DIALOG_MESSAGE,
                                                teamListResponse.error.msg);

                                        activeFragment.showActionDialog(
                                                DIALOG_TYPE_AUTHORIZATION_FAILURE,
                                                bundle);
                                    } else {
                                        ((BaseActivity) getActivity())
                                                .showMessageText(teamListResponse.error.msg);
                                    }
                                }
                            }
                        }
                    } else {
                        // HTTP-level failure: a sync falls through to the inbox; otherwise the
                        // error body is parsed for the same auth check, with a generic network
                        // error when it cannot be read.
                        if (type == SIMPLE_SYNC) {
                            Logger.logMessage(TAG,
                                    "loadTeamList(): Un-success Case");

                            // If Sync InboxItem request, then call it here(on load Team List)
                            loadInboxItems();
                        } else if (response != null) {
                            Logger.logMessage(TAG,
                                    "loadTeamList(): Un-success Case: "
                                            + response.message());
                            // Parsing error case
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null
                                    && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = "
                                        + commonResponse.error.msg);

                                if (commonResponse.error.code == ERROR_CODE_AUTH_FAILURE) {
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(
                                            DIALOG_TITLE,
                                            activeFragment
                                                    .getResources()
                                                    .getString(
                                                            R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE,
                                            commonResponse.error.msg);

                                    activeFragment.showActionDialog(
                                            DIALOG_TYPE_AUTHORIZATION_FAILURE,
                                            bundle);
                                } else {
                                    ((BaseActivity) getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                }
                            } else {
                                ((BaseActivity) getActivity())
                                        .showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG,
                                    "loadTeamList(): Un-success Case");

                            ((BaseActivity) getActivity())
                                    .showMessageRes(R.string.network_error);
                        }
                    }

                    // Reached on every path that passed the activity check, so the spinner stops
                    // here after any response.
                    activeFragment.stopLoading();
                }
            });
        }

        /**
         * Fetches the inbox items list.
         */
        void loadInboxItems() {
            Logger.logLine(TAG, "loadInboxItemsList()");
            // Needs a bound activity; offline, the cached rows for this tab are shown instead.
            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                queryLastTabFromDb();
                return;
            }

            // Make service call
            activeFragment.startLoading();

            // Only the first page is requested: start 0, limit 20, plus the stored etag; the map
            // goes through UiUtils.removeNullValues before the call.
            HashMap<String, String> params = new HashMap<>();
            params.put("start", "" + 0);
            params.put("limit", "20");
            params.put("etag", PreferenceStore.getInboxMsgEtag() + "");

            Call<InboxMessageResponse> call = RequestManager.getInstance()
                    .getInboxItemListService(activity).fetchInboxItems(UiUtils.removeNullValues(params));
            ((BaseActivity) getActivity()).networkCalls.add(call);

            call.enqueue(new Callback<InboxMessageResponse>() {
                @Override
                public void onFailure(Call<InboxMessageResponse> call,
                                            Throwable t) {
                    // Paused case: stop the spinner and reset the pull indicator; the check below
                    // then returns.
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.messageHandler
                                .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    activeFragment.stopLoading();
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.messageHandler
                            .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                    Logger.logMessage(TAG, "loadInboxItemsList(): ERROR Case");

                    // A failure shows an error unless cancelled, then forgets any message id
                    // waiting to be opened and falls back to the cached rows.
                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, activity, false);
                    }

                    clearSelectedMessageId();
                    queryLastTabFromDb();
                }

                @Override
                public void onResponse(Call<InboxMessageResponse> call,
                                                Response<InboxMessageResponse> response) {
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.messageHandler
                                .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    activeFragment.stopLoading();
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.messageHandler
                            .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                    Logger.logMessage(TAG, "loadInboxItemsList(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        // The body is held as CommonResponse, which compiles because
                        // InboxMessageResponse is a subtype; InboxHandler casts it back.
                        CommonResponse commonResponse = response.body();

                        // Successful case
                        if (commonResponse != null) {

                            refreshOptionsMenu();

                            if (commonResponse.status == STATUS_SUCCESS) {
                                Logger.logMessage(TAG,
                                        "inbox items list loaded");

                                // Rendering is handed to InboxHandler, so storing rows and
                                // choosing the tab happen in handleMessage.
                                Message message = activeFragment.messageHandler
                                        .obtainMessage(
                                                HANDLER_RENDER_INBOX_ITEM_LIST,
                                                commonResponse);
                                activeFragment.messageHandler.sendMessage(message);
                            } else {
                                Logger.logMessage(TAG,
                                        "loadInboxItemsList(): Success Case: error case");
                                // Every non-success outcome below ends the same way: forget the
                                // pending message id and show the cached rows.
                                clearSelectedMessageId();
                                activeFragment.messageHandler
                                        .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG,
                                            "code = "
                                                    + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + commonResponse.error.msg);

                                    ((BaseActivity) getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                }

                                queryLastTabFromDb();
                            }
                        } else {
                            clearSelectedMessageId();
                            queryLastTabFromDb();
                        }
                    } else if (response != null) {
                        Logger.logMessage(TAG,
                                "loadInboxItemsList(): Un-success Case: "
                                        + response.message());
                        // Parsing error case
                        CommonResponse commonResponse = ResponseParser
                                .parseCommonResponse(response.errorBody());
                        if (commonResponse != null
                                && commonResponse.error != null) {
                            Logger.logMessage(TAG,
                                    "code = " + commonResponse.error.code);
                            Logger.logMessage(TAG,
                                    "msg = " + commonResponse.error.msg);

                            ((BaseActivity) getActivity())
                                    .showMessageText(commonResponse.error.msg);
                        } else {
                            ((BaseActivity) getActivity())
                                    .showMessageRes(R.string.network_error);
                        }
                        clearSelectedMessageId();
                        queryLastTabFromDb();
                    } else {
                        Logger.logMessage(TAG,
                                "loadInboxItemsList(): Un-success Case");

                        ((BaseActivity) getActivity())
                                .showMessageRes(R.string.network_error);
                        clearSelectedMessageId();
                        queryLastTabFromDb();
                    }
                }
            });
        }

        /**
         * Fetches team surveys and shows them directly, since surveys are not stored in the
         * database. In this class it is called from the team list callback for SIMPLE_SYNC, and it
         * does not touch isRequestInProgress.
         */
        public void loadSurveys() {
            Logger.logLine(TAG, "loadSurveyList()");
            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            // Make service call
            activeFragment.startLoading();

            Call<TeamSurveyResponse> call = RequestManager.getInstance()
                    .getSurveyService(activity).fetchSurveys();

            call.enqueue(new Callback<TeamSurveyResponse>() {
                @Override
                public void onFailure(Call<TeamSurveyResponse> call,
                                            Throwable t) {
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.messageHandler
                                .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    activeFragment.stopLoading();
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.messageHandler
                            .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                    Logger.logMessage(TAG, "loadSurveyList(): ERROR Case");

                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, activity, false);
                    }
                }

                @Override
                public void onResponse(Call<TeamSurveyResponse> call,
                                                Response<TeamSurveyResponse> response) {
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.messageHandler
                                .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    // Unlike the other callbacks, this one also returns when the fragment is no
                    // longer added.
                    if (activity == null || activeFragment == null
                            || !activeFragment.isAdded()) {
                        return;
                    }

                    activeFragment.stopLoading();
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.messageHandler
                            .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                    Logger.logMessage(TAG, "loadSurveyList(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        TeamSurveyResponse embedResponse = response.body();

                        // Successful case
                        if (embedResponse != null) {
                            refreshOptionsMenu();

                            if (embedResponse.status == STATUS_SUCCESS) {
                                Logger.logMessage(TAG,
                                        "inbox info items list loaded");
                                // The survey list and unread count are rebuilt from scratch; null
                                // entries are kept in the list but not counted.
                                surveyItems.clear();
                                unreadSurveyCount = 0;

                                ArrayList<InboxItems> teamSurveyItems = embedResponse.teamSurveys != null ? embedResponse.teamSurveys : new ArrayList<InboxItems>();
                                if (!teamSurveyItems.isEmpty()) {
                                    for (InboxItems item : teamSurveyItems) {
                                        surveyItems.add(item);
                                        if (item != null && item.hasUnread) {
                                            unreadSurveyCount += 1;
                                        }
                                    }
                                }

                                InboxFragment inboxFragment = getInboxTabFragment();

                                if (inboxFragment != null && inboxFragment.isAdded()) {
                                    inboxFragment.setSurveyCount(unreadSurveyCount);

                                    String shareTeamId = inboxFragment.getTeamId();
                                    // When InboxFragment carries both a survey id and a team id,
                                    // the first survey of that team opens for result code 2 and
                                    // the survey tab is selected; the survey id is only checked
                                    // for being non-empty.
                                    if (!TextUtils.isEmpty(inboxFragment.getSurveyId()) && !TextUtils.isEmpty(shareTeamId)) {
                                        if (inboxFragment.isAdded()) {
                                            for (InboxItems item : surveyItems) {
                                                if (item == null) {
                                                    continue;
                                                }

                                                if (shareTeamId.equals(item.teamId)) {
                                                    inboxFragment.getTabSelectPending();
                                                    inboxFragment.setTopButtonClicked(true);

                                                    ((MainApplication) activity.getApplication()).setTeams(surveyEligibleTeams);

                                                    Intent surveyDetailIntent = new Intent(activity, SurveyDetailActivity.class);
                                                    surveyDetailIntent.putExtra("SurveyDetailActivity#BOOLEAN_EXTRA_FOLLOWER", item.follower);
                                                    surveyDetailIntent.putExtra("SurveyDetailActivity#BOOLEAN_SHOW_CREATE_TEAM_OPTION", surveyEligibleTeams != null && surveyEligibleTeams.size() > 0);
                                                    surveyDetailIntent.putExtra("SurveyDetailActivity#STRING_EXTRA_PRIVILEGE", item.privilege);
                                                    surveyDetailIntent.putExtra("SurveyDetailActivity#STRING_EXTRA_TEAM_NAME", item.teamName);
                                                    surveyDetailIntent.putExtra("SurveyDetailActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", item.teamId);
                                                    startActivityForResult(surveyDetailIntent, 2);
                                                    break;
                                                }
                                            }
                                            inboxFragment.setTabIndex(TAB_TYPE_SURVEY_TAB);
                                            if (getTabType() == TAB_TYPE_SURVEY_TAB) {
                                                adapter.updateItems(surveyItems);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }

                                // Only the survey tab shows these rows, with an empty-state text
                                // when there are none.
                                if (getTabType() == TAB_TYPE_SURVEY_TAB) {
                                    if (surveyItems.isEmpty()) {
                                        emptyTextView.setText(R.string.label_no_survey);
                                        activeFragment.emptyTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        activeFragment.emptyTextView.setVisibility(View.GONE);
                                    }
                                    adapter.updateItems(surveyItems);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Logger.logMessage(TAG, "loadSurveyList(): Success Case: error case");
                                activeFragment.messageHandler
                                        .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);

                                if (embedResponse.error != null) {
                                    Logger.logMessage(TAG,
                                            "code = " + embedResponse.error.code);
                                    Logger.logMessage(TAG,
                                            "msg = " + embedResponse.error.msg);

                                    ((BaseActivity) getActivity())
                                            .showMessageText(embedResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage(TAG,
                                "loadSurveyList(): Un-success Case: " + response.message());
                        // Parsing error case
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (commonResponse != null && commonResponse.error != null) {
                            Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                            ((BaseActivity) getActivity()).showMessageText(commonResponse.error.msg);
                        } else {
                            ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage(TAG, "loadSurveyList(): Un-success Case");
                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Checks for Internet connectivity.
         *
         * @return true when connection available otherwise false
         */
        private boolean isNetworkAvailable() {
            // Returns false without side effects while unbound.
            if (activity == null || activeFragment == null) {
                return false;
            }

            // Check for Internet connectivity
            if (!NetworkUtils.isNetworkConnected(activity)) {
                // Offline: stop the spinner, free isRequestInProgress, reset the pull indicator
                // and show a toast.
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");

                activeFragment.stopLoading();
                activeFragment.isRequestInProgress = false;
                activeFragment.messageHandler
                        .sendEmptyMessage(HANDLER_RESET_PULLDOWN_REFRESH);
                ToastUtils.showToast(R.string.network_not_available_msg, activity, false);
                return false;
            } else {
                return true;
            }
        }

        /**
         * Deletes the selected messages on the server.
         */
        private void deleteMessagesOnServer(ArrayList<String> messageIds) {
            Logger.logLine(TAG, "deleteSelectedMessages()");
            // Empty input frees the shared flag and returns; a request already in flight makes
            // this return without sending.
            if (messageIds == null || messageIds.isEmpty()) {
                activeFragment.isRequestInProgress = false;
                return;
            }

            if (activeFragment.isRequestInProgress) {
                return;
            }

            activeFragment.isRequestInProgress = true;
            if (activity == null) {
                activeFragment.isRequestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                activeFragment.isRequestInProgress = false;
                return;
            }

            activeFragment.startLoading();

            // The request body holds the list passed in, which is the adapter's
            // selectedMessageIds.
            DeleteMessagesRequest request = new DeleteMessagesRequest();
            request.messageIds = messageIds;

            Call<CommonResponse> call = RequestManager.getInstance()
                    .getMessageDeleteService(activity).deleteMessages(request);

            ((BaseActivity) getActivity()).networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // The delete service in RequestManager is reset after every outcome, success
                    // or failure.
                    RequestManager.getInstance().resetMessageDeleteService();
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.isRequestInProgress = false;

                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.isRequestInProgress = false;
                    activeFragment.stopLoading();
                    Logger.logMessage(TAG,
                            "deleteSelectedMessages(): ERROR Case");

                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error_msg_delete_failed, activity, false);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetMessageDeleteService();
                    if (activeFragment != null && activity == null) {
                        activeFragment.stopLoading();
                        activeFragment.isRequestInProgress = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null || activeFragment == null) {
                        return;
                    }

                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    activeFragment.isRequestInProgress = false;
                    Logger.logMessage(TAG,
                            "deleteSelectedMessages(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        CommonResponse commonResponse = response.body();

                        // Successful case
                        if (commonResponse != null) {

                            if (commonResponse.status == STATUS_SUCCESS) {
                                Logger.logMessage(TAG,
                                        "Message deleted, reload Message list");

                                // Server success removes the rows locally, re-queries, ends
                                // selection mode and shows a toast.
                                adapter.removeSelectedMessagesFromDb();
                            } else {
                                Logger.logMessage(TAG,
                                        "deleteSelectedMessages(): Success Case: error case");

                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG,
                                            "code = "
                                                    + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + commonResponse.error.msg);
                                    ((BaseActivity) getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                }
                                activeFragment.stopLoading();
                            }
                        } else {
                            activeFragment.stopLoading();
                        }
                    } else {

                        // HTTP failures stop the spinner and show the parsed server message, or a
                        // delete-failed message when none can be read.
                        activeFragment.stopLoading();

                        if (response != null) {
                            Logger.logMessage(TAG,
                                    "deleteSelectedMessages(): Un-success Case: "
                                            + response.message());
                            // Parsing error case
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null
                                    && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = "
                                        + commonResponse.error.msg);
                                ((BaseActivity) getActivity())
                                        .showMessageText(commonResponse.error.msg);
                            } else {
                                ((BaseActivity) getActivity())
                                        .showMessageRes(R.string.network_error_msg_delete_failed);
                            }
                        } else {
                            Logger.logMessage(TAG,
                                    "deleteSelectedMessages(): Un-success Case");

                            ((BaseActivity) getActivity())
                                    .showMessageRes(R.string.network_error_msg_delete_failed);
                        }
                    }
                }
            });
        }
    }
}
