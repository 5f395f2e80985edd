/*
 * Lets the user pick team members, grouped into coach, player, parent and other sections, and
 * returns the picked member ids to the caller as comma-joined strings. On create it reads its
 * options from the intent or from saved state, wires the views, and asks the inner TeamLoader to
 * fetch the team details. A successful response is posted to ActivityHandler, which filters the
 * people into sectioned MemberItem rows and hands them, with preselected ids, to
 * MemberListAdapter. The adapter keeps four selection lists that the row, section-header and
 * global select-all controls and the search filter all work on, and the menu's Add action reads
 * those lists back into the result intent. The loader is attached in onCreate and onResume and
 * detached in onPause, and the shared loading flag keeps a second request from starting while one
 * is running.
 */
package com.brirorix.instateam.ui.phone;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberSelectionActivity extends BaseActivity {

    /**
     * A list row of one of two kinds. A person row has person set and leaves titleRes and
     * memberType at 0. A section header has person null, titleRes a string resource and memberType
     * the section code: 1 for coaches, 2 players, 3 parents, 4 others. The adapter tells the two
     * kinds apart only by whether person is null.
     */
    public class MemberItem {
        public Person person;
        public int titleRes;
        public int memberType;

        public MemberItem(Person person) {
            super();
            this.person = person;
        }

        public MemberItem(int titleRes, int memberType) {
            super();
            this.titleRes = titleRes;
            this.memberType = memberType;
        }
    }

    /**
     * Passed unchanged to the team-details request, together with teamCode; both must be non-empty
     * for networkConnectionUp to reload.
     */
    private String teamId;
    private String teamCode;
    /**
     * Chooses the wording of the pre-selected header in bindViews. The section headers built in
     * ActivityHandler use the category from the response instead.
     */
    private String teamCategory;
    /**
     * Optional tip text; the render shows it in TextView_screen_msg when it is non-empty.
     */
    private String screenTipsMsg;

    /**
     * Options from the caller, carried across restarts via the saved state. A hidden section's
     * people are never added to the list, and getAllSelectedIds skips that section's selections.
     */
    private boolean hideCoachSection;
    private boolean hidePlayerSection;
    private boolean hideParentSection;
    private boolean hideOtherSection;
    /**
     * hideSelf drops anyone whose isMemberIsYou() is true from all four sections.
     * hideAdminsAndParents is only checked in the player section, where it skips people with admin
     * set.
     */
    private boolean hideSelf;
    private boolean hideAdminsAndParents;

    /**
     * True between onResume and onPause; networkConnectionUp reloads only while it is set.
     */
    private boolean resumed = false;
    /**
     * Shared with TeamLoader. It is set at the start of loadTeamDetails and cleared by each early
     * exit and by each callback, so refresh and reconnect requests made during a running request
     * are ignored.
     */
    private boolean loading = false;

    private CustomRecyclerView recyclerView;
    private TextView noMembersText;
    private GeneralSwipeRefreshLayout swipeRefresh;

    /**
     * The one dialog currently tracked; showing a new one or pausing dismisses it.
     */
    private AlertDialog dialog;
    private TeamLoader teamLoader;
    /**
     * Receives what-1 messages carrying a Team and renders them on the thread it was created on.
     */
    private Handler uiHandler;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private MemberListAdapter adapter;
    /**
     * Preselected member ids from the intent or saved state. Each render checks every listed
     * person against this list to rebuild the four selection lists.
     */
    private ArrayList<String> selectedIds;

    private RelativeLayout selectAllLayout;
    private RelativeLayout filterLayout;
    private CheckBox selectAllCheckBox;

    /**
     * Looks up the views, attaches all listeners and starts the first load. onCreate calls it
     * after the loader is attached and the options are read, because loadTeamDetails returns at
     * once when no activity is attached. Example: category "SPORT" lower-cases to "sport",
     * matches, and the header reads all_admins_coaches; "School" gives all_admins_teachers;
     * anything else, or no category, keeps all_admins_organizers.
     */
    private void bindViews() {
        int titleRes = R.string.all_admins_organizers;

        Logger.logMessage("MemberSelectionActivity", "bindViews()");

        if (!TextUtils.isEmpty(teamCategory)) {
            if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
                    "Sport".toLowerCase(Locale.getDefault()))) {
                titleRes = R.string.all_admins_coaches;
            } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
                    "School".toLowerCase(Locale.getDefault()))) {
                titleRes = R.string.all_admins_teachers;
            }
        }

        ((TextView) findViewById(R.id.TextView_admin_coach_pre_selected)).setText(titleRes);
        // Copied into a final local so the anonymous click listener can capture the chosen
        // resource.
        final int finalTitleRes = titleRes;
        findViewById(R.id.TextView_admin_coach_pre_selected).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toast joins the fixed message and the header wording with a single space.
                ToastUtils.showToast(getString(R.string.member_only_event_always_have_admins) + " " + getResources().getString(finalTitleRes),
                        MemberSelectionActivity.this, true);
            }
        });

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_player_list);

        final ImageView resetButton = (ImageView) findViewById(R.id.ImageView_reset_member_filter);
        final EditText searchEdit = (EditText) findViewById(R.id.EditText_member_search);
        // The same manager is captured by canScrollUp below to read item positions.
        final NpaLinearLayoutManager manager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_player_list);
        // Tells the refresh layout whether the list can still scroll up, which blocks the
        // pull-to-refresh gesture.
        swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {

            @Override
            public boolean canScrollUp() {
                int count = (adapter != null) ? adapter.getItemCount() : 0;
                // With rows present, any first fully visible position other than 0 counts,
                // including -1 when no row is fully visible. With no rows, only a positive
                // position counts. In either case, a first child whose top sits below the list's
                // top edge also counts.
                return (count != 0 && manager.findFirstCompletelyVisibleItemPosition() != 0)
                        || (count == 0 && manager.findFirstCompletelyVisibleItemPosition() > 0)
                        || (manager.getChildAt(0) != null && manager.getChildAt(0).getTop() > 0);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Logger.logMessage("MemberSelectionActivity", "onRefresh()");
                // The layout's own spinner is cleared at once; progress during a load is shown
                // through showProgressIndicator inside the loader.
                swipeRefresh.setRefreshing(false);

                // A request is already running, so the pull is dropped rather than queued.
                if (loading) {
                    return;
                }

                // The empty-list text is hidden so it does not stay on screen during the reload.
                if (noMembersText.isShown()) {
                    noMembersText.setVisibility(View.GONE);
                }
                getTeamLoader().loadTeamDetails(teamId, teamCode);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accent_color);

        // Assigned after the refresh listener is set; the listener reads it only when a refresh
        // fires later.
        noMembersText = (TextView) findViewById(R.id.TextView_no_members_found);

        // load player list
        getTeamLoader().loadTeamDetails(teamId, teamCode);

        // select all checkbox

        selectAllLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_select_all_member);
        // Both rows are shown or hidden together by the render, depending on whether any items
        // exist.
        filterLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_member_filter);

        selectAllCheckBox = (CheckBox) findViewById(R.id.CheckBox_all_member);

        // The row receives the click, not the box, so the box still shows its old state. Checked
        // means clear every selection; unchecked means select every person, hide the reset button
        // and clear the search text. Until the first render adapter is null, and only the box
        // toggles.
        selectAllLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(false);

                    if (adapter != null) {
                        adapter.clearSelection();
                    }

                } else {
                    selectAllCheckBox.setChecked(true);

                    if (adapter != null) {
                        adapter.selectAll();
                    }

                    resetButton.setVisibility(View.GONE);
                    // Clearing the text fires afterTextChanged, which calls filterMembers with an
                    // empty string and so restores the full list again after selectAll's own
                    // reset.
                    searchEdit.setText(null);
                }
            }
        });

        // search box
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text goes straight to the filter; an empty result restores the full
                // list, because filterMembers treats blank input as no filter.
                String text = s.toString().trim();

                if (adapter != null) {
                    adapter.filterMembers(text);
                }

                // The reset button is shown only while there is search text to clear.
                if (TextUtils.isEmpty(text)) {
                    resetButton.setVisibility(View.GONE);
                } else {
                    resetButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search, done or unspecified action, a missing key event, or the Enter key
                // hides the keyboard and consumes the action; any other action falls through to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    UiUtils.hideKeyboard(MemberSelectionActivity.this, searchEdit);
                    return true;
                }
                return false;
            }
        });

        // filterMembers(null) restores the full list before the text is cleared; the clear then
        // fires afterTextChanged with empty text, which restores it once more.
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.filterMembers(null);
                }
                resetButton.setVisibility(View.GONE);
                searchEdit.setText(null);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard. Returning false leaves the event to
                // the list, so scrolling and row clicks still work.
                UiUtils.hideKeyboard(MemberSelectionActivity.this, searchEdit);
                return false;
            }

        });
    }

    /**
     * Lazily fetches the image loader singleton and keeps it in the field for later rows.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built on the first call and reused for every row. The person icon stands in while loading,
     * for an empty URI and on failure; images are cached in memory and on disk and drawn as
     * circles with a light gray border of width 1. Later calls return the stored options.
     */
    private DisplayImageOptions getDisplayOptions() {

        DisplayImageOptions result = this.displayOptions;

        if (result == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1f));

            builder.bitmapConfig(Bitmap.Config.ARGB_8888);

            result = builder.build();

            this.displayOptions = result;
        }

        return result;
    }

    /**
     * Returns the loader, creating an unattached one if the field is still null; a new loader does
     * nothing until attach is called.
     */
    private TeamLoader getTeamLoader() {
        if (teamLoader == null) {
            teamLoader = new TeamLoader();
        }
        return teamLoader;
    }

    /**
     * Enables the up arrow; its android.R.id.home click cancels the screen in
     * onOptionsItemSelected.
     */
    private void initActionBar() {
        Logger.logMessage("MemberSelectionActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows a dialog built from a bundle that holds both the title and message keys; without
     * either key it only logs. Type 1 adds an OK button, other types show no button, and a touch
     * outside also closes the dialog. Any earlier dialog is dismissed first, so the field tracks
     * only the newest one.
     */
    private void showAlertDialog(int type, final Bundle bundle) {

        if (bundle != null
                && bundle.containsKey("MemberSelectionActivity#DIALOG_TITLE")
                && bundle.containsKey("MemberSelectionActivity#DIALOG_MESSAGE")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                // The first press of the search key is consumed so it does nothing while the
                // dialog is up; repeats and other keys pass through.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // disable search button
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }

                    return false;
                }

            });
            builder.setTitle(bundle.getString("MemberSelectionActivity#DIALOG_TITLE"));
            builder.setMessage(bundle.getString("MemberSelectionActivity#DIALOG_MESSAGE"));

            if (type == 1) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MemberSelectionActivity.this.dialog.dismiss();

                        // A missing flag reads as false, so the activity stays open unless the
                        // bundle sets it.
                        boolean finish = bundle.getBoolean("MemberSelectionActivity#DIALOG_IS_DISMISS_ACTIVITY");
                        if (finish) {
                            finish();
                        }
                    }
                });
            }

            if (dialog != null) {
                dialog.dismiss();
            }
            this.dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Logger.logMessage("MemberSelectionActivity", "showDialog(): bundle is null");
        }
    }

    @Override
    public boolean shouldRegisterNetworkReceiver() {
        return true;
    }

    @Override
    protected void networkConnectionUp() {
        Logger.logMessage("MemberSelectionActivity", "networkConnectionUp()");

        // Reloads only while in the foreground and with both ids known; loadTeamDetails still
        // ignores the call if a request is already running.
        if (resumed && !TextUtils.isEmpty(teamId) && !TextUtils.isEmpty(teamCode)) {
            Logger.logMessage("MemberSelectionActivity", "networkConnectionUp(): re-load team details");
            getTeamLoader().loadTeamDetails(teamId, teamCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("MemberSelectionActivity", "onCreate()");
        setContentView(R.layout.activity_existing_member);

        // Created and attached before bindViews starts the first load, which would otherwise
        // return at once as detached.
        teamLoader = new TeamLoader();
        teamLoader.attach(this);

        // Must exist before any response arrives, because a successful callback posts its Team
        // through it.
        uiHandler = new ActivityHandler(this);

        // get intent data
        if (savedInstanceState == null) {
            Intent data = getIntent();

            // Without extras every option keeps its default: the strings and selectedIds stay null
            // and the flags false.
            if (data != null && data.getExtras() != null) {
                teamId = data.getStringExtra("MemberSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
                teamCode = data.getStringExtra("MemberSelectionActivity#STRING_EXTRA_TEAM_CODE");
                teamCategory = data.getStringExtra("MemberSelectionActivity#STRING_EXTRA_TEAM_CATEGORY");
                screenTipsMsg = data.getStringExtra("MemberSelectionActivity#SCREEN_TIPS_MSG");

                hideCoachSection = data.getBooleanExtra("MemberSelectionActivity#HIDE_COACH_SECTION", false);
                hidePlayerSection = data.getBooleanExtra("MemberSelectionActivity#HIDE_PLAYER_SECTION", false);
                hideParentSection = data.getBooleanExtra("MemberSelectionActivity#HIDE_PARENT_SECTION", false);
                hideOtherSection = data.getBooleanExtra("MemberSelectionActivity#HIDE_OTHER_SECTION", false);
                hideSelf = data.getBooleanExtra("MemberSelectionActivity#HIDE_SELF", false);
                hideAdminsAndParents = data.getBooleanExtra("MemberSelectionActivity#HIDE_ADMINS_AND_PARENTS", false);
                selectedIds = data.getStringArrayListExtra("MemberSelectionActivity#STRING_EXTRA_SELECTED_IDS");
            }
        } else {
            // Read back from the keys written in onSaveInstanceState. Here selectedIds holds the
            // adapter's selection at save time, so the next render ticks the same people again.
            teamId = savedInstanceState.getString("MemberSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
            teamCode = savedInstanceState.getString("MemberSelectionActivity#STRING_EXTRA_TEAM_CODE");
            teamCategory = savedInstanceState.getString("MemberSelectionActivity#STRING_EXTRA_TEAM_CATEGORY");
            screenTipsMsg = savedInstanceState.getString("MemberSelectionActivity#SCREEN_TIPS_MSG");

            hideCoachSection = savedInstanceState.getBoolean("MemberSelectionActivity#HIDE_COACH_SECTION", false);
            hidePlayerSection = savedInstanceState.getBoolean("MemberSelectionActivity#HIDE_PLAYER_SECTION", false);
            hideParentSection = savedInstanceState.getBoolean("MemberSelectionActivity#HIDE_PARENT_SECTION", false);
            hideOtherSection = savedInstanceState.getBoolean("MemberSelectionActivity#HIDE_OTHER_SECTION", false);
            hideSelf = savedInstanceState.getBoolean("MemberSelectionActivity#HIDE_SELF", false);
            hideAdminsAndParents = savedInstanceState.getBoolean("MemberSelectionActivity#HIDE_ADMINS_AND_PARENTS", false);
            selectedIds = savedInstanceState.getStringArrayList("MemberSelectionActivity#STRING_EXTRA_SELECTED_IDS");
        }

        bindViews();

        // setup action bar
        initActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("MemberSelectionActivity", "onCreateOptionsMenu()");
        // The menu is cleared and rebuilt on each call. The Add item appears only once the
        // pre-selected header is on screen, which ActivityHandler makes visible just before it
        // calls refreshOptionsMenu after a render.
        menu.clear();

        View coachHeader = findViewById(R.id.TextView_admin_coach_pre_selected);

        if (!isFinishing() && (coachHeader != null)
                && coachHeader.isShown()) {
            getMenuInflater().inflate(R.menu.add_existing_member, menu);

            MenuItem addPlayerMenu = menu.findItem(R.id.menu_add_player);

            // The item uses a custom action view whose title is set to the add string.
            View view = MenuItemCompat.getActionView(addPlayerMenu);

            TextView menuTitle = (TextView) view.findViewById(R.id.TextView_menu_title);
            menuTitle.setText(R.string.add);

            // The action view takes the click itself, so it is forwarded to the menu and handled
            // as menu_add_player in onOptionsItemSelected.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_add_player, 0);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable search button
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }

        // disable menu button
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("MemberSelectionActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up or home closes the screen as cancelled and returns no data.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.menu_add_player:
                // The four section strings come from the adapter without regard to the hide flags.
                // The combined PAYLOAD_SELECTED_IDS value comes from getAllSelectedIds, which does
                // honor them. Example: coach c1 and players p1, p2 give coach "c1", members
                // "p1,p2" and combined "p1,p2,c1".
                String coach = adapter.getSelectedCoachIds();
                String player = adapter.getSelectedPlayerIds();
                String parent = adapter.getSelectedParentIds();
                String other = adapter.getSelectedOtherIds();

                Intent data = new Intent();

                if (TextUtils.isEmpty(coach) && TextUtils.isEmpty(player)
                        && TextUtils.isEmpty(parent) && TextUtils.isEmpty(other)) {

                    // nothing selected: only the own member id is sent back

                    data.putExtra("MemberSelectionActivity#PAYLOAD_SELECTED_IDS_WITH_COMMA",
                            PreferenceStore.getUserMemberId());
                    // Set to true only in this empty-selection branch; the other branch does not
                    // add this extra.
                    data.putExtra("MemberSelectionActivity#ONLY_ADMINS_COACHES_SELECTED", true);

                } else {
                    if (adapter != null) {
                        data.putExtra(
                                "MemberSelectionActivity#PAYLOAD_SELECTED_COACH_IDS_WITH_COMMA",
                                coach);

                        data.putExtra(
                                "MemberSelectionActivity#PAYLOAD_SELECTED_MEMBERS_IDS_WITH_COMMA",
                                player);

                        data.putExtra(
                                "MemberSelectionActivity#PAYLOAD_SELECTED_PARENTS_IDS_WITH_COMMA",
                                parent);

                        data.putExtra(
                                "MemberSelectionActivity#PAYLOAD_SELECTED_OTHERS_IDS_WITH_COMMA",
                                other);

                        data.putExtra(
                                "MemberSelectionActivity#PAYLOAD_SELECTED_IDS_WITH_COMMA",
                                adapter.getAllSelectedIds());
                    }
                }
                // Returns RESULT_OK with the data in both branches, even when nothing was picked.
                setResult(RESULT_OK, data);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("MemberSelectionActivity", "onPause()");
        // Cleared first so a reconnect while paused does not start a reload.
        resumed = false;

        // Detaching keeps the loader's weak reference. A callback that arrives while paused
        // therefore clears loading and the progress indicator but shows no dialog and posts no
        // render.
        getTeamLoader().attach(null);

        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("MemberSelectionActivity", "onResume()");
        getTeamLoader().attach(this);
        resumed = true;

        // Rebinding on return redraws every tick from the current selection lists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("MemberSelectionActivity", "onSaveInstanceState ");

        outState.putString("MemberSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        outState.putString("MemberSelectionActivity#STRING_EXTRA_TEAM_CODE", teamCode);
        outState.putString("MemberSelectionActivity#STRING_EXTRA_TEAM_CATEGORY", teamCategory);
        outState.putString("MemberSelectionActivity#SCREEN_TIPS_MSG", screenTipsMsg);

        outState.putBoolean("MemberSelectionActivity#HIDE_COACH_SECTION", hideCoachSection);
        outState.putBoolean("MemberSelectionActivity#HIDE_PLAYER_SECTION", hidePlayerSection);
        outState.putBoolean("MemberSelectionActivity#HIDE_PARENT_SECTION", hideParentSection);
        outState.putBoolean("MemberSelectionActivity#HIDE_OTHER_SECTION", hideOtherSection);
        outState.putBoolean("MemberSelectionActivity#HIDE_SELF", hideSelf);
        outState.putBoolean("MemberSelectionActivity#HIDE_ADMINS_AND_PARENTS", hideAdminsAndParents);
        // Saves the live selection when the adapter exists, concatenated in the order players,
        // coaches, parents, others; before the first render, the ids received at start are saved
        // again. Example: sPlayer [p1] and sCoach [c1] save [p1, c1], and the next render sorts
        // each id back into its section by matching people.
        ArrayList<String> ids = selectedIds;
        if (adapter != null) {
            ids = new ArrayList<String>();
            ids.addAll(adapter.sPlayer);
            ids.addAll(adapter.sCoach);
            ids.addAll(adapter.sParent);
            ids.addAll(adapter.sOther);
        }
        outState.putStringArrayList("MemberSelectionActivity#STRING_EXTRA_SELECTED_IDS", ids);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the looper that was current when it was constructed, which is the main thread since
     * onCreate creates it, and turns a loaded Team into sectioned rows. The weak reference only
     * decides whether to run; the rendering itself reads and writes the enclosing activity's
     * fields.
     */
    private class ActivityHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            super();
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine("MemberSelectionActivity", "CustomHandler: handleMessage()");

            // Only what 1, the render request, is handled; other messages are logged and dropped.
            if (msg != null) {
                Activity activity = activityRef.get();

                if (activity == null) {
                    Logger.logLine("MemberSelectionActivity",
                            "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
                    return;
                }

                // render member list
                if (msg.what == 1) {
                    Logger.logLine("MemberSelectionActivity",
                            "CustomHandler: handleMessage(): RENDER_MEMBER_LIST");

                    // A null obj gives a null team, which skips all sections and renders an empty
                    // list.
                    Team team = msg.obj != null ? (Team) msg.obj : null;

                    int playerCount = 0;
                    int coachCount = 0;
                    int parentCount = 0;
                    int otherCount = 0;

                    // Rows are added in display order: the coach section, then players, parents
                    // and others, each as a header followed by its people.
                    ArrayList<MemberItem> items = new ArrayList<MemberItem>();

                    // Selection lists rebuilt from selectedIds; updateItems or the constructor
                    // adopts these lists in place of any current selection.
                    ArrayList<String> sPlayer = new ArrayList<String>();
                    ArrayList<String> sCoach = new ArrayList<String>();
                    ArrayList<String> sParent = new ArrayList<String>();
                    ArrayList<String> sOther = new ArrayList<String>();

                    if (team != null) {

                        // A hidden section is treated as if the team had no such list.
                        List<Person> coaches = hideCoachSection ? null : team.coaches;
                        List<Person> filteredCoach = new ArrayList<Person>();

                        if ((coaches != null)
                                && (!coaches.isEmpty())) {
                            for (Person person : coaches) {

                                if (hideSelf) {
                                    if (!person.isMemberIsYou()) {
                                        // mPersonType is written onto the shared Person object;
                                        // the adapter's click and select-all code sort ids into
                                        // lists by this value.
                                        person.mPersonType = 1;
                                        filteredCoach.add(person);
                                    }
                                } else {
                                    person.mPersonType = 1;
                                    filteredCoach.add(person);
                                }
                            }

                            // A header is added only when at least one person is left after
                            // filtering, and it is singular when exactly one is left. Example: a
                            // Sport team with two remaining coaches gets R.string.coaches; with
                            // one, R.string.coach. School gives teacher(s), anything else or no
                            // category organizer(s).
                            if (!filteredCoach.isEmpty()) {
                                if (!TextUtils.isEmpty(team.teamCategory)) {
                                    if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                        if (filteredCoach.size() == 1) {
                                            items.add(new MemberItem(R.string.coach, 1));
                                        } else {
                                            items.add(new MemberItem(R.string.coaches, 1));
                                        }
                                    } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                        if (filteredCoach.size() == 1) {
                                            items.add(new MemberItem(R.string.teacher, 1));
                                        } else {
                                            items.add(new MemberItem(R.string.teachers, 1));
                                        }
                                    } else {
                                        if (filteredCoach.size() == 1) {
                                            items.add(new MemberItem(R.string.organizer, 1));
                                        } else {
                                            items.add(new MemberItem(R.string.organizers, 1));
                                        }
                                    }
                                } else {
                                    if (filteredCoach.size() == 1) {
                                        items.add(new MemberItem(R.string.organizer, 1));
                                    } else {
                                        items.add(new MemberItem(R.string.organizers, 1));
                                    }
                                }

                                for (Person person : filteredCoach) {
                                    MemberItem item = new MemberItem(person);

                                    items.add(item);

                                    // A person starts selected when their memberId appears in
                                    // selectedIds, in whichever section order it was stored.
                                    if (selectedIds.contains(person.memberId)) {
                                        sCoach.add(person.memberId);
                                    }

                                    // Counts the person rows in the section; the adapter ticks the
                                    // section header when sCoach holds the same number of ids.
                                    coachCount++;
                                }
                            }
                        }

                        List<Person> players = hidePlayerSection ? null : team.players;
                        List<Person> filteredPlayer = new ArrayList<Person>();
                        if ((players != null)
                                && (!players.isEmpty())) {
                            for (Person person : players) {
                                if (hideSelf) {
                                    if (!person.isMemberIsYou()) {
                                        // Only this section checks admin: with
                                        // hideAdminsAndParents set, an admin player is left out.
                                        if (hideAdminsAndParents && person.admin) {
                                            // skip admins
                                        } else {
                                            person.mPersonType = 2;
                                            filteredPlayer.add(person);
                                        }
                                    }
                                } else {
                                    if (hideAdminsAndParents && person.admin) {
                                        // skip admins
                                    } else {
                                        person.mPersonType = 2;
                                        filteredPlayer.add(person);
                                    }
                                }
                            }

                            // Player wording by category: Sport gives player(s), School gives
                            // student(s), anything else or no category gives member(s); singular
                            // for exactly one.
                            if (!filteredPlayer.isEmpty()) {
                                if (!TextUtils.isEmpty(team.teamCategory)) {
                                    if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                        if (filteredPlayer.size() == 1) {
                                            items.add(new MemberItem(R.string.player, 2));
                                        } else {
                                            items.add(new MemberItem(R.string.players, 2));
                                        }
                                    } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                        if (filteredPlayer.size() == 1) {
                                            items.add(new MemberItem(R.string.student, 2));
                                        } else {
                                            items.add(new MemberItem(R.string.students, 2));
                                        }
                                    } else {
                                        if (filteredPlayer.size() == 1) {
                                            items.add(new MemberItem(R.string.member, 2));
                                        } else {
                                            items.add(new MemberItem(R.string.members, 2));
                                        }
                                    }
                                } else {
                                    if (filteredPlayer.size() == 1) {
                                        items.add(new MemberItem(R.string.member, 2));
                                    } else {
                                        items.add(new MemberItem(R.string.members, 2));
                                    }
                                }

                                for (Person person : filteredPlayer) {
                                    MemberItem item = new MemberItem(person);

                                    items.add(item);

                                    if (selectedIds.contains(person.memberId)) {
                                        sPlayer.add(person.memberId);
                                    }

                                    // Feeds the header tick: with 3 players and 2 selected the
                                    // player header stays unticked; with 3 selected it is ticked.
                                    playerCount++;
                                }
                            }
                        }

                        List<Person> parents = hideParentSection ? null : team.parents;
                        List<Person> filteredParent = new ArrayList<Person>();
                        if ((parents != null)
                                && (!parents.isEmpty())) {
                            for (Person person : parents) {
                                if (hideSelf) {
                                    if (!person.isMemberIsYou()) {
                                        person.mPersonType  = 3;
                                        filteredParent.add(person);
                                    }
                                } else {
                                    person.mPersonType  = 3;
                                    filteredParent.add(person);
                                }
                            }

                            // Parent and other headers do not depend on the category; only the
                            // singular or plural form changes.
                            if (!filteredParent.isEmpty()) {
                                if (filteredParent.size() == 1) {
                                    items.add(new MemberItem(R.string.parent, 3));
                                } else {
                                    items.add(new MemberItem(R.string.parents, 3));
                                }

                                for (Person parent : filteredParent) {

                                    MemberItem item = new MemberItem(parent);

                                    items.add(item);

                                    if (selectedIds.contains(parent.memberId)) {
                                        sParent.add(parent.memberId);
                                    }

                                    parentCount++;
                                }
                            }
                        }

                        // Others are filtered only by hideSelf, like coaches and parents.
                        List<Person> others = hideOtherSection ? null : team.others;
                        List<Person> filteredOthers = new ArrayList<Person>();
                        if ((others != null)
                                && (!others.isEmpty())) {
                            for (Person person : others) {
                                if (hideSelf) {
                                    if (!person.isMemberIsYou()) {
                                        person.mPersonType  = 4;
                                        filteredOthers.add(person);
                                    }
                                } else {
                                    person.mPersonType  = 4;
                                    filteredOthers.add(person);
                                }
                            }

                            if (!filteredOthers.isEmpty()) {
                                if (filteredOthers.size() == 1) {
                                    items.add(new MemberItem(R.string.other, 4));
                                } else {
                                    items.add(new MemberItem(R.string.others, 4));
                                }

                                for (Person person : filteredOthers) {
                                    MemberItem item = new MemberItem(person);

                                    items.add(item);

                                    if (selectedIds.contains(person.memberId)) {
                                        sOther.add(person.memberId);
                                    }

                                    otherCount++;
                                }
                            }
                        }
                    }

                    // Made visible before refreshOptionsMenu so the rebuilt menu includes the Add
                    // item.
                    findViewById(R.id.TextView_admin_coach_pre_selected).setVisibility(View.VISIBLE);
                    noMembersText.setVisibility(View.GONE);

                    TextView screenMsg = (TextView) findViewById(R.id.TextView_screen_msg);
                    if (!TextUtils.isEmpty(screenTipsMsg)) {
                        screenMsg.setText(screenTipsMsg);
                        screenMsg.setVisibility(View.VISIBLE);
                    } else {
                        screenMsg.setVisibility(View.GONE);
                    }

                    // With no rows at all, the select-all and filter rows are hidden because there
                    // is nothing to select or search.
                    if (items.isEmpty()) {
                        selectAllLayout.setVisibility(View.GONE);
                        filterLayout.setVisibility(View.GONE);
                        findViewById(R.id.TextView_screen_msg).setVisibility(View.GONE);
                    } else {
                        selectAllLayout.setVisibility(View.VISIBLE);
                        filterLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_screen_msg).setVisibility(View.VISIBLE);
                    }

                    // The first render creates and attaches the adapter; later renders replace its
                    // contents in place.
                    if (adapter != null) {
                        adapter.updateItems(items,
                                playerCount,
                                coachCount,
                                parentCount,
                                otherCount, sCoach, sPlayer, sParent, sOther);
                    } else {
                        adapter = new MemberListAdapter(items,
                                playerCount,
                                coachCount,
                                parentCount,
                                otherCount, sCoach, sPlayer, sParent, sOther);

                        recyclerView.setAdapter(adapter);
                    }

                    // The progress indicator is hidden only after the list has been updated, and
                    // the menu is rebuilt for the now visible header.
                    hideProgressIndicator();
                    refreshOptionsMenu();
                }
            }
        }
    }

    /**
     * Fetches team details and routes the results back into the activity. activity is the strong
     * attachment, set by attach in onCreate and onResume and cleared in onPause. activityRef is
     * replaced only by a non-null attach, so after a detach it still points to the last activity
     * and lets the callbacks tell a paused activity from one that is gone.
     */
    public class TeamLoader {

        private Activity activity;
        private WeakReference<Activity> activityRef;

        public void attach(Activity activity) {
            this.activity = activity;

            if (activity != null) {
                activityRef = new WeakReference<Activity>(activity);
            }
        }

        /**
         * Returns false when detached or offline. The offline path also hides progress, clears
         * loading and shows the network dialog with only an OK button, which does not close the
         * activity.
         */
        private boolean checkNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {

                Logger.logMessage("MemberSelectionActivity", "isNetworkAvailable(): No N/w Available");

                hideProgressIndicator();

                loading = false;

                Bundle bundle = new Bundle(2);
                bundle.putString("MemberSelectionActivity#DIALOG_TITLE", activity
                        .getResources()
                        .getString(R.string.network_not_available_title));
                bundle.putString("MemberSelectionActivity#DIALOG_MESSAGE", activity
                        .getResources()
                        .getString(R.string.network_not_available_msg));

                ((MemberSelectionActivity) activity).showAlertDialog(1, bundle);

                return false;
            }

            return true;
        }

        /**
         * Sets loading before any check, so overlapping calls return at once, and clears it on
         * each early exit. It needs an attached activity and a network, shows progress, and tracks
         * the call in networkCalls until a callback removes it.
         */
        public void loadTeamDetails(final String teamId, final String teamCode) {
            Logger.logLine("MemberSelectionActivity", "loadTeamDetails()");

            if (!loading) {
                loading = true;

                if (activity == null) {
                    // not attached to an activity
                    loading = false;
                    return;
                }

                if (!checkNetworkAvailable()) {
                    loading = false;
                    return;
                }

                // Captured now so the callbacks can build messages after the activity has been
                // detached.
                final Resources resources = getResources();

                showProgressIndicator();

                // The request is built from the attached activity and the two ids the caller
                // passed.
                Call<TeamDetailResponse> callTeamDetail = RequestManager.getInstance()
                        .getTeamDetailService(activity)
                        .getTeamDetails(teamId, teamCode);

                networkCalls.add(callTeamDetail);

                callTeamDetail.enqueue(new Callback<TeamDetailResponse>() {

                    @Override
                    public void onFailure(
                            Call<TeamDetailResponse> call,
                            Throwable t) {

                        // Both callbacks call this first, whatever the attachment state.
                        RequestManager.getInstance().resetTeamDetailService();

                        // Paused but still alive: the call is removed and progress and loading are
                        // cleared so a later onResume or refresh can load again, but no dialog is
                        // shown.
                        if ((activityRef != null)
                                && (activityRef.get() != null)
                                && (activity == null)) {

                            // detached while the activity is still alive
                            networkCalls.remove(call);
                            hideProgressIndicator();
                            loading = false;
                        }

                        if (activity == null) {
                            // not attached: nothing more to do
                            return;
                        }

                        networkCalls.remove(call);

                        loading = false;

                        hideProgressIndicator();

                        Logger.logMessage("MemberSelectionActivity", "loadTeamDetails(): ERROR Case");

                        // A cancelled call ends quietly; only other failures get the network-error
                        // dialog.
                        if (!call.isCanceled()) {

                            Bundle bundle = new Bundle(2);
                            bundle.putString("MemberSelectionActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                            bundle.putString("MemberSelectionActivity#DIALOG_MESSAGE", resources.getString(R.string.network_error));

                            showAlertDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<TeamDetailResponse> call,
                            Response<TeamDetailResponse> response) {

                        RequestManager.getInstance().resetTeamDetailService();

                        // Mirrors the failure path: while paused the bookkeeping is reset, and the
                        // body is then dropped by the check below.
                        if ((activityRef != null)
                                && (activityRef.get() != null)
                                && (activity == null)) {

                            // detached while the activity is still alive
                            networkCalls.remove(call);
                            hideProgressIndicator();
                            loading = false;
                        }

                        if (activity == null) {
                            // not attached: nothing more to do
                            return;
                        }

                        networkCalls.remove(call);

                        loading = false;

                        Logger.logMessage("MemberSelectionActivity", "loadTeamDetails(): Success Case");

                        // An HTTP success is judged further by the status inside the body.
                        if ((response != null) && response.isSuccessful()) {

                            TeamDetailResponse r = response.body();

                            if (r != null) {
                                // Status 200 with a team posts the render to uiHandler; the list
                                // is built on the handler's thread, not inside this callback.
                                if (r.status == 200) {
                                    Logger.logMessage("MemberSelectionActivity", "loadTeamDetails : success 200");

                                    hideProgressIndicator();

                                    // A 200 without a team cannot be rendered, so an info dialog
                                    // is shown and the list is left as it was.
                                    if (r.team == null) {
                                        Bundle bundle = new Bundle(2);
                                        bundle.putString("MemberSelectionActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                                        bundle.putString("MemberSelectionActivity#DIALOG_MESSAGE", resources
                                                .getString(R.string.no_team_info_found));

                                        showAlertDialog(1, bundle);

                                        return;
                                    }

                                    Message m = uiHandler.obtainMessage(1, r.team);
                                    uiHandler.sendMessage(m);
                                } else {
                                    Logger.logMessage("MemberSelectionActivity", "loadTeamDetails(): Success Case: error case");

                                    // Any status other than 200 shows the body's error message
                                    // when one is present; otherwise it only hides progress.
                                    if (r.error != null) {
                                        Logger.logMessage("MemberSelectionActivity", "code = " + r.error.code);
                                        Logger.logMessage("MemberSelectionActivity", "msg = " + r.error.msg);

                                        showMessageText(r.error.msg);
                                    }

                                    hideProgressIndicator();
                                }
                            } else {
                                // An empty body shows nothing beyond hiding progress.
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                            if (response != null) {
                                Logger.logMessage("MemberSelectionActivity", "loadTeamDetails(): Un-success Case: " + response.message());

                                // A non-2xx reply has its error body parsed; its message is shown
                                // when present, otherwise the generic network_error text.
                                CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());

                                if (r != null && r.error != null) {
                                    Logger.logMessage("MemberSelectionActivity", "code = " + r.error.code);
                                    Logger.logMessage("MemberSelectionActivity", "msg = " + r.error.msg);

                                    showMessageText(r.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("MemberSelectionActivity", "loadTeamDetails(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Renders header and person rows from visibleItems, while allItems keeps the whole rendered
     * list for select-all and filtering. Selection is held in four id lists, one per section, and
     * the counts record each section's number of person rows. A header is ticked when its list
     * size equals its count, the global box when the totals match. Every change calls
     * notifyDataSetChanged, so ticks are recomputed on rebind rather than tracked per view.
     */
    private class MemberListAdapter extends RecyclerView.Adapter<ViewHolder> {

        private ArrayList<MemberItem> allItems;
        private ArrayList<MemberItem> visibleItems;

        private ArrayList<String> sPlayer = new ArrayList<String>();
        private ArrayList<String> sCoach = new ArrayList<String>();
        private ArrayList<String> sParent = new ArrayList<String>();
        private ArrayList<String> sOther = new ArrayList<String>();

        private int playerCount;
        private int coachCount;
        private int parentCount;
        private int otherCount;

        public MemberListAdapter(
                ArrayList<MemberItem> allItems,
                int playerCount,
                int coachCount,
                int parentCount,
                int otherCount, ArrayList<String> sCoach,
                ArrayList<String> sPlayer,
                ArrayList<String> sParent,
                ArrayList<String> sOther) {

            // Stores the given selection lists themselves, so the lists built by ActivityHandler
            // become the adapter's live selection.
            super();
            this.playerCount = playerCount;
            this.coachCount = coachCount;
            this.otherCount = otherCount;
            this.parentCount = parentCount;
            this.allItems = allItems;
            // Copied so that filtering can clear and refill visibleItems without changing
            // allItems.
            this.visibleItems = new ArrayList<MemberItem>(allItems);
            this.sPlayer = sPlayer;
            this.sCoach = sCoach;
            this.sOther = sOther;
            this.sParent = sParent;
        }

        private class MemberViewHolder extends ViewHolder {

            private RelativeLayout rootView;
            public TextView nameView;
            public ImageView imageView;
            public ProgressBar progressBar;
            public CheckBox checkBox;
            public TextView initialsView;

            public MemberViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.TextView_player_name);
                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_member);
                rootView = (RelativeLayout) view.findViewById(R.id.root_view_add_existing_member);
                imageView = (ImageView) view.findViewById(R.id.ImageView_member_img);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * Header row; its checkbox is made visible for every section header.
         */
        private class TitleViewHolder extends ViewHolder {

            public CheckBox checkBox;
            public TextView titleView;

            public TitleViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.text_view_title);

                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_select_item);
                checkBox.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Replaces sPlayer with every player id in allItems, not just the visible rows, skipping
         * empty ids, then rebinds.
         */
        private void selectAllPlayers() {
            sPlayer.clear();

            if (allItems != null) {
                for (MemberItem item : allItems) {
                    if (item != null && item.person != null
                            && item.person.mPersonType == 2) {
                        if (!TextUtils.isEmpty(item.person.memberId)) {
                            sPlayer.add(item.person.memberId);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Same as selectAllPlayers for type 1 rows into sCoach.
         */
        private void selectAllCoaches() {
            sCoach.clear();

            if (allItems != null) {
                for (MemberItem item : allItems) {
                    if (item != null && item.person != null
                            && item.person.mPersonType == 1) {
                        if (!TextUtils.isEmpty(item.person.memberId)) {
                            sCoach.add(item.person.memberId);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Same as selectAllPlayers for type 3 rows into sParent.
         */
        private void selectAllParents() {
            sParent.clear();

            if (allItems != null) {
                for (MemberItem item : allItems) {
                    if (item != null && item.person != null
                            && item.person.mPersonType == 3) {
                        if (!TextUtils.isEmpty(item.person.memberId)) {
                            sParent.add(item.person.memberId);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Same as selectAllPlayers for type 4 rows into sOther; unlike selectAll, other unknown
         * types are not collected here.
         */
        private void selectAllOthers() {
            sOther.clear();

            if (allItems != null) {
                for (MemberItem item : allItems) {
                    if (item != null && item.person != null
                            && item.person.mPersonType == 4) {
                        if (!TextUtils.isEmpty(item.person.memberId)) {
                            sOther.add(item.person.memberId);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Zero until the visible list is set.
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for person rows and 0 for headers; onCreateViewHolder inflates by the same
            // values.
            return visibleItems.get(position).person != null ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final MemberItem item = visibleItems.get(position);
            int i = 0;

            // Recomputed on every bind: ticked only when the four selection sizes add up to the
            // four counts. Example: 2 coaches and 3 players with 2 and 3 selected gives 5 == 5 and
            // a ticked box; deselecting one player gives 5 against 4 and unticks it on the next
            // rebind.
            selectAllCheckBox
                    .setChecked((coachCount + playerCount + otherCount + parentCount) == (sPlayer.size()
                            + sCoach.size() + sOther.size() + sParent.size()));

            if (holder instanceof TitleViewHolder) {

                if (item != null) {
                    final TitleViewHolder titleHolder = (TitleViewHolder) holder;

                    titleHolder.titleView.setText(getResources().getString(item.titleRes));

                    // Example for a header: coachCount 2 with sCoach [c1] gives i 0 and an
                    // unticked box; selecting c2 makes sizes equal and ticks it.
                    if (item.memberType == 1) {
                        i = (sCoach.size() == coachCount) ? 1 : 0;
                    } else if (item.memberType == 2) {
                        i = (sPlayer.size() == playerCount) ? 1 : 0;
                    } else if (item.memberType == 4) {
                        i = (sOther.size() == otherCount) ? 1 : 0;
                    } else if (item.memberType == 3) {
                        i = sParent.size() == parentCount ? 1 : 0;
                    }

                    titleHolder.checkBox.setChecked(i == 1);

                    // No change listener is attached, so the box state is driven only by the click
                    // listener below and the bind.
                    titleHolder.checkBox.setOnCheckedChangeListener(null);
                    // Clicking the box has already toggled it, so isChecked shows the new state.
                    // The handler restores the old state and changes the selection instead: newly
                    // checked selects the whole section, newly unchecked clears it, and the rebind
                    // then sets the tick from the counts.
                    titleHolder.checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (titleHolder.checkBox.isChecked()) {
                                titleHolder.checkBox.setChecked(false);

                                if (item.memberType == 1) {
                                    selectAllCoaches();
                                } else if (item.memberType == 2) {
                                    selectAllPlayers();
                                } else if (item.memberType == 4) {
                                    selectAllOthers();
                                } else if (item.memberType == 3) {
                                    selectAllParents();
                                }
                            } else {
                                titleHolder.checkBox.setChecked(true);

                                if (item.memberType == 1) {
                                    sCoach.clear();
                                } else if (item.memberType == 2) {
                                    sPlayer.clear();
                                } else if (item.memberType == 4) {
                                    sOther.clear();
                                } else if (item.memberType == 3) {
                                    sParent.clear();
                                }

                                notifyDataSetChanged();
                            }
                        }

                    });
                }
            } else if (holder instanceof MemberViewHolder) {

                if (item != null) {
                    final MemberViewHolder memberHolder = (MemberViewHolder) holder;
                    final Person person = item.person;

                    if (person != null) {

                        memberHolder.nameView.setText(person.getFullName());

                        // Ticked when the id is in any of the four lists, whatever this row's
                        // section.
                        if (sPlayer.contains(person.memberId)
                                || sCoach.contains(person.memberId)
                                || sOther.contains(person.memberId)
                                || sParent.contains(person.memberId)) {
                            memberHolder.checkBox.setChecked(true);
                        } else {
                            memberHolder.checkBox.setChecked(false);
                        }

                        // Uses the box state from the last bind. A ticked row has its id removed
                        // from the list for its mPersonType; an unticked row adds it once, guarded
                        // against duplicates. Types other than 1, 2 and 3 use sOther. The rebind
                        // then redraws every tick, the headers and the global box included.
                        memberHolder.rootView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (memberHolder.checkBox.isChecked()) {
                                    if (person.mPersonType == 2) {
                                        sPlayer.remove(person.memberId);
                                    } else if (person.mPersonType == 1) {
                                        sCoach.remove(person.memberId);
                                    } else if (person.mPersonType == 3) {
                                        sParent.remove(person.memberId);
                                    } else {
                                        sOther.remove(person.memberId);
                                    }
                                } else {
                                    if (person.mPersonType == 2) {
                                        if (!sPlayer.contains(person.memberId)) {
                                            sPlayer.add(person.memberId);
                                        }
                                    } else if (person.mPersonType == 1) {
                                        if (!sCoach.contains(person.memberId)) {
                                            sCoach.add(person.memberId);
                                        }
                                    } else if (person.mPersonType == 3) {
                                        if (!sParent.contains(person.memberId)) {
                                            sParent.add(person.memberId);
                                        }
                                    } else {
                                        if (!sOther.contains(person.memberId)) {
                                            sOther.add(person.memberId);
                                        }
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        });

                        // Hidden by default because holders are reused; it is shown again only for
                        // people with noImage.
                        memberHolder.initialsView.setVisibility(View.GONE);

                        final ProgressBar progressBar = memberHolder.progressBar;
                        if (person.noImage) {
                            // Cancels any image load still pending for this reused ImageView so it
                            // cannot draw over the initials.
                            getImageLoader().cancelDisplayTask(memberHolder.imageView);
                            memberHolder.initialsView.setVisibility(View.VISIBLE);
                            memberHolder.initialsView.setText(person.getInitialNameLetters());

                            int size = UiUtils.dpToPixels(64f);
                            // The background colour is derived from the first and last name
                            // through AvatarColors, with a light gray border of width 1 to match
                            // the loaded photos.
                            InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName,
                                    person.lastName), Color.LTGRAY, 1f);
                            memberHolder.imageView.setImageDrawable(drawable);

                            progressBar.setVisibility(View.GONE);
                        } else {

                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware =
                                    new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(memberHolder.imageView, false);

                            // Loads the thumbnail with the shared options. The listener hides the
                            // progress bar on completion, failure or cancellation, each only while
                            // the view still has a context.
                            getImageLoader()
                                    .displayImage(person.thumbnail, aware, getDisplayOptions(),
                                            new ImageFailListener(MemberSelectionActivity.this, aware) {

                                        @Override
                                        public void onLoadingComplete(String imageUri,
                                                View view,
                                                Bitmap loadedImage) {
                                            if ((view != null)
                                                    && (view.getContext() != null)) {
                                                if (progressBar != null) {
                                                    progressBar
                                                            .setVisibility(View.GONE);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri,
                                                View view,
                                                FailReason failReason) {
                                            // The parent listener's handling runs first, then the
                                            // progress bar is hidden.
                                            super.onLoadingFailed(imageUri,
                                                    view,
                                                    failReason);
                                            if ((view != null)
                                                    && (view.getContext() != null)) {
                                                if (progressBar != null) {
                                                    progressBar
                                                            .setVisibility(View.GONE);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri,
                                                View view) {
                                            super.onLoadingCancelled(imageUri,
                                                    view);
                                            if ((view != null)
                                                    && (view.getContext() != null)) {
                                                if (progressBar != null) {
                                                    progressBar
                                                            .setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_adding_existing_player, parent, false);

                return new MemberViewHolder(view);
            } else if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);

                return new TitleViewHolder(view);
            }

            // Any view type other than 0 or 1 ends in a runtime exception carrying the type.
            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        /**
         * Empties all four lists; row, header and global ticks clear on the rebind.
         */
        public void clearSelection() {
            sPlayer.clear();
            sCoach.clear();
            sOther.clear();
            sParent.clear();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds all four lists from every person in allItems, sorted by mPersonType with
         * unknown types in sOther and empty ids skipped, then clears any search filter so the
         * whole list shows. Example: rows for coach c1 and players p1, p2 give sCoach [c1] and
         * sPlayer [p1, p2].
         */
        public void selectAll() {
            sPlayer.clear();
            sCoach.clear();
            sOther.clear();
            sParent.clear();

            if (allItems != null) {
                for (MemberItem item : allItems) {
                    if (item != null && item.person != null) {
                        if (item.person.mPersonType == 2) {
                            if (!TextUtils.isEmpty(item.person.memberId)) {
                                sPlayer.add(item.person.memberId);
                            }
                        } else if (item.person.mPersonType == 1) {
                            if (!TextUtils.isEmpty(item.person.memberId)) {
                                sCoach.add(item.person.memberId);
                            }
                        } else if (item.person.mPersonType == 3) {
                            if (!TextUtils.isEmpty(item.person.memberId)) {
                                sParent.add(item.person.memberId);
                            }
                        } else {
                            if (!TextUtils.isEmpty(item.person.memberId)) {
                                sOther.add(item.person.memberId);
                            }
                        }
                    }
                }
            }

            filterMembers(null);
            notifyDataSetChanged();
        }

        /**
         * Replaces rows, counts and all four selection lists with those from a new render. Ticks
         * shown before a reload give way to those rebuilt from selectedIds, and the visible list
         * starts unfiltered.
         */
        public void updateItems(ArrayList<MemberItem> items, int playerCount, int coachCount,
                int parentCount, int otherCount, ArrayList<String> sCoach, ArrayList<String> sPlayer,
                ArrayList<String> sParent,
                ArrayList<String> sOther) {

            this.playerCount = playerCount;
            this.coachCount = coachCount;
            this.otherCount = otherCount;
            this.parentCount = parentCount;
            this.allItems = items;
            this.visibleItems = new ArrayList<MemberItem>(items);
            this.sPlayer = sPlayer;
            this.sCoach = sCoach;
            this.sOther = sOther;
            this.sParent = sParent;
            notifyDataSetChanged();
        }

        /**
         * A non-blank query keeps only person rows whose full name, lower-cased with the default
         * locale, contains the trimmed and lower-cased query; headers drop out while filtering.
         * Example: " AN " becomes "an" and matches "Dana Lee". Null or blank restores every row.
         * Selections are untouched, so filtered-out rows stay selected.
         */
        public void filterMembers(String query) {
            if ((query != null) && !query.trim().isEmpty() && allItems != null) {
                String textToSearch = query.trim().toLowerCase(Locale.getDefault());

                ArrayList<MemberItem> filteredList = new ArrayList<MemberItem>();
                for (MemberItem memberItem : allItems) {
                    if (memberItem != null && memberItem.person != null && memberItem.person.getFullName()
                            .toLowerCase(Locale.getDefault())
                            .contains(textToSearch)) {
                        filteredList.add(memberItem);
                    }
                }

                visibleItems.clear();
                visibleItems.addAll(filteredList);
            } else {
                visibleItems.clear();
                visibleItems.addAll(allItems);
            }

            notifyDataSetChanged();
        }

        /**
         * Joins the selections in the order players, coaches, parents, others, skipping hidden
         * sections, and returns an empty string when nothing is left. Example: sPlayer [p1, p2]
         * and sCoach [c1] give "p1,p2,c1".
         */
        public String getAllSelectedIds() {
            ArrayList<String> ids = new ArrayList<String>();

            if (!hidePlayerSection && !sPlayer.isEmpty()) {
                ids.addAll(sPlayer);
            }

            if (!hideCoachSection && !sCoach.isEmpty()) {
                ids.addAll(sCoach);
            }

            if (!hideParentSection && !sParent.isEmpty()) {
                ids.addAll(sParent);
            }

            if (!hideOtherSection && !sOther.isEmpty()) {
                ids.addAll(sOther);
            }

            return (ids.size() == 0) ? "" : TextUtils.join(",", ids.toArray(new String[ids.size()]));
        }

        /**
         * Joins one section's ids with commas, without checking the hide flags; an empty list
         * gives an empty string. The three getters below work the same way for their sections.
         */
        public String getSelectedPlayerIds() {
            return (sPlayer.size() == 0) ? "" : TextUtils.join(",", sPlayer.toArray(new String[sPlayer.size()]));
        }

        public String getSelectedCoachIds() {
            return (sCoach.size() == 0) ? "" : TextUtils.join(",", sCoach.toArray(new String[sCoach.size()]));
        }

        public String getSelectedParentIds() {
            return (sParent.size() == 0) ? "" : TextUtils.join(",", sParent.toArray(new String[sParent.size()]));
        }

        public String getSelectedOtherIds() {
            return (sOther.size() == 0) ? "" : TextUtils.join(",", sOther.toArray(new String[sOther.size()]));
        }
    }
}
