package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.v;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;

/**
 * Shows one team's roster and options. Its state comes from saved state, fragment arguments or the
 * activity's intent, in that order.
 */
public class TeamDetailFragment extends BaseFragment {

    public static final String SHARED_PREF_KEY_IS_ADS_FREE_SUBSCRIPTION_ON = "TeamDetailFragment#IS_ADS_FREE_SUBSCRIPTION_ON";
    private static final String SHARED_PREF_KEY_IS_SELF_ADMIN_REMOVED = "TeamDetailFragment#IS_SELF_ADMIN_REMOVED";
    private static final String SHARED_PREF_KEY_IS_ADMIN_PRIVILEGE_UPDATED = "TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED";
    private static final String SHARED_PREF_KEY_ADMIN_COUNT = "TeamDetailFragment#ADMIN_COUNT";
    private static final String SHARED_PREF_KEY_SHOW_ITEM_DUE_SCREEN_FOR_SELF = "TeamDetailFragment#SHOW_ITEM_DUE_SCREEN_FOR_SELF";
    private static final String SHARED_PREF_KEY_SHOW_PAYMENT_DUE_SCREEN_FOR_SELF = "TeamDetailFragment#SHOW_PAYMENT_DUE_SCREEN_FOR_SELF";
    private static final String SHARED_PREF_KEY_SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF = "TeamDetailFragment#SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF";

    private static final String LOG_TAG = "TeamDetailFragment";
    /**
     * The request codes must stay distinct, since onActivityResult dispatches on them. Only
     * RESULT_OK results trigger any action.
     */
    private static final int REQUEST_CODE_JOIN_TEAM = 2;
    private static final int REQUEST_CODE_LOGIN = 1;
    private static final int REQUEST_CODE_MEMBER_DETAILS = 4;
    private static final int REQUEST_CODE_DELETE_TEAM = 3;

    private v toolbar;
    private RelativeLayout dateHeaderLayout;
    private TextView infoTextView;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CheckBox selectAllCheckBox;
    private View emptyView;
    String teamId;
    String teamCode;
    String teamName;
    private String teamDescription;
    private String teamLocation;
    String teamType;
    String teamStatus;
    String teamCategory;
    private String searchQuery;
    private String teamPrivacy;
    private int deleteRequestCode;
    private int adminCount2;
    TeamDetailFragment fragment;
    boolean isAdmin;
    private MemberRemover loader;
    private boolean isMember;
    private com.nostra13.universalimageloader.core.d_2 imageLoader;
    private boolean hideDetails;
    private com.nostra13.universalimageloader.core.c_2 imageOptions;
    private boolean isTeamArchived;
    boolean canEdit;
    private UiHandler handler;
    private RosterAdapter adapter;
    private boolean headerUpdatesPaused;
    private UserProfile userProfile;
    private PersonWrapper personWrapper;
    private boolean isFollower;
    private boolean isMemberOnlyTeam;
    private boolean isEmptyState;
    private boolean isFirstLoad;
    private boolean isFilterActive;
    boolean isPaymentSupported;
    private boolean adsFreeSubscription;
    private Person selectedPerson;
    private Intent pendingIntent;
    AlertDialog dialog;
    private boolean isLoggedIn;
    private View rootView;
    private boolean isNetworkAvailable;
    private int adminTeamCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logMessage(LOG_TAG, "onActivityCreated()");
        getMenuHelper().setActivity(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(LOG_TAG, "onActivityResult()");
        fragment = this;
        // Data from every result is kept, including cancelled ones. onResume reads it only after a
        // successful member-details result.
        pendingIntent = data;
        if (requestCode == REQUEST_CODE_JOIN_TEAM && resultCode == Activity.RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): REQUEST_CODE_JOIN_TEAM");
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): REQUEST_CODE_LOGIN");
            isTeamArchived = true;
        } else if (requestCode == REQUEST_CODE_MEMBER_DETAILS && resultCode == Activity.RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): REQUEST_CODE_MEMBER_DETAILS");
            isLoggedIn = true;
        } else if (requestCode == REQUEST_CODE_DELETE_TEAM && resultCode == Activity.RESULT_OK) {
            Logger.logMessage(LOG_TAG, "onActivityResult(): REQUEST_CODE_DELETE_TEAM");
            getActivity().finish();
        }
        // super is called after local handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logLine(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        fragment = this;
        // Saved state takes priority over arguments. The keys read here must match the ones
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString(TeamDetailActivity.EXTRA_TEAM_ID);
            teamCode = savedInstanceState.getString(TeamDetailActivity.EXTRA_TEAM_CODE);
            isAdmin = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_IS_TEAM_ADMIN);
            isMember = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_IS_TEAM_MEMBER);
            hideDetails = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_JOIN_REQUEST_PENDING);
            adminCount2 = savedInstanceState.getInt(SHARED_PREF_KEY_ADMIN_COUNT);
            adminTeamCount = savedInstanceState.getInt(TeamDetailActivity.EXTRA_USER_ADMIN_TEAM_COUNT);
            isFollower = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_IS_FOLLOWER);
            isMemberOnlyTeam = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM);
            teamPrivacy = savedInstanceState.getString(TeamDetailActivity.EXTRA_TEAM_PRIVACY);
            isNetworkAvailable = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_IS_PAID_TEAM);
            isEmptyState = savedInstanceState.getBoolean(SHARED_PREF_KEY_SHOW_ITEM_DUE_SCREEN_FOR_SELF);
            isFirstLoad = savedInstanceState.getBoolean(SHARED_PREF_KEY_SHOW_PAYMENT_DUE_SCREEN_FOR_SELF);
            isFilterActive = savedInstanceState.getBoolean(SHARED_PREF_KEY_SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF);
            isPaymentSupported = savedInstanceState.getBoolean(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED, false);
            adsFreeSubscription = savedInstanceState.getBoolean(SHARED_PREF_KEY_IS_ADS_FREE_SUBSCRIPTION_ON, false);
        } else {
            // Arguments come first. A fragment created without arguments falls back to the hosting
            // activity's intent extras. If neither exists, every field keeps its default, teamId
            // stays null, and onCreateOptionsMenu shows no items.
            Bundle bundle = getArguments();
            if(bundle == null){
                Intent intent = getActivity().getIntent();
                if(intent != null && intent.getExtras() != null){
                    bundle = intent.getExtras();
                }
            }
            if (bundle != null) {
                teamId = bundle.getString(TeamDetailActivity.EXTRA_TEAM_ID);
                isAdmin = bundle.getBoolean(TeamDetailActivity.EXTRA_IS_TEAM_ADMIN);
                teamCode = bundle.getString(TeamDetailActivity.EXTRA_TEAM_CODE);
                isMember = bundle.getBoolean(TeamDetailActivity.EXTRA_IS_TEAM_MEMBER);
                hideDetails = bundle.getBoolean(TeamDetailActivity.EXTRA_JOIN_REQUEST_PENDING);
                teamType = bundle.getString(TeamDetailActivity.EXTRA_TEAM_TYPE);
                adminTeamCount = bundle.getInt(TeamDetailActivity.EXTRA_USER_ADMIN_TEAM_COUNT);
                isFollower = bundle.getBoolean(TeamDetailActivity.EXTRA_IS_FOLLOWER);
                isMemberOnlyTeam = bundle.getBoolean(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM);
                teamPrivacy = bundle.getString(TeamDetailActivity.EXTRA_TEAM_PRIVACY);
                isEmptyState = bundle.getBoolean(SHARED_PREF_KEY_SHOW_ITEM_DUE_SCREEN_FOR_SELF);
                isFirstLoad = bundle.getBoolean(SHARED_PREF_KEY_SHOW_PAYMENT_DUE_SCREEN_FOR_SELF);
                isFilterActive = bundle.getBoolean(SHARED_PREF_KEY_SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF);
                isPaymentSupported = bundle.getBoolean(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED, false);
            }
        }
        // Created after the fields are restored, and before the views are built in onCreateView.
        handler = new UiHandler(getActivity());
        loader = new MemberRemover();
        ((BaseActivity) getActivity()).initInterstitialAds();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so repeated menu invalidations do not stack duplicate items from the
        // inflate calls below.
        menu.clear();
        // Without a team id the menu stays empty.
        if(TextUtils.isEmpty(teamId)) return;
        ((BaseActivity) getActivity()).getActionBarHelper().setTitle(R.string.title_team_details);

        inflater.inflate(R.menu.refresh_menu_items, menu);
        inflater.inflate(R.menu.team_details_menu_items, menu);

        // The add-member item needs both edit rights and membership.
        if (canEdit && isMember) {
            menu.findItem(R.id.menu_add_team_member).setVisible(true);
        }

        // The view toggles appear only when a login token exists and personWrapper has been
        // loaded.
        if (PreferenceStore.getLoginToken() != null) {
            if (personWrapper != null) {
                // Only one of the two view toggles is shown. When headerUpdatesPaused is true the
                // list item appears, so the user can switch back.
                if (headerUpdatesPaused) {
                    menu.findItem(R.id.menu_list_view).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_grid_view).setVisible(true);
                }
            }
        }
        // Settings are hidden while details are hidden, and otherwise shown only to members or
        // followers.
        if (!hideDetails && (isMember || isFollower)) {
            inflater.inflate(R.menu.settings_menu_items, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage(LOG_TAG, "onCreateView()");
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_team_detail, container, false);
        initActionBarItems();
        bindViews6();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.logLine(LOG_TAG, "onDestroy()");
        // Leaving the screen resets both services and clears the person and team state held by the
        // application, so the next screen does not pick up stale values.
        RequestManager.getInstance().resetTeamDetailService2();
        RequestManager.getInstance().resetSetAdminPrivilegeService2();
        MainApplication application = (MainApplication) getActivity().getApplication();
        if (application != null) {
            application.setPrimaryPerson(null);
            application.setCurrentPerson(null);
            application.setTeamsToSend(null);
        }
        super.onDestroy();
    }

    @SuppressLint("CutPasteId")
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_grid_view:
            case R.id.menu_list_view:
                // Switching view mode hides the date header and clears the search, so the new mode
                // starts unfiltered. refreshOptionsMenu then swaps the visible toggle item.
                headerUpdatesPaused = !headerUpdatesPaused;
                dateHeaderLayout.setVisibility(View.GONE);
                EditText searchText = (EditText) rootView.findViewById(R.id.EditText_search_member);
                UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
                searchText.setText(null);
                refreshOptionsMenu();
                break;
            case R.id.menu_refresh:
                refreshTeamDetail2();
                break;
            case R.id.menu_settings:
                showTeamActions2();
                break;
            case R.id.menu_add_team_member:
                showAddMemberDialog();
                break;
            // Up steps back one level at a time. It clears an active search first, then leaves the
            // toggled view mode, and finishes the activity only when the interstitial call returns
            // false.
            case android.R.id.home:
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchText = (EditText) rootView.findViewById(R.id.EditText_search_member);
                    UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
                    searchText.setText(null);
                } else if (headerUpdatesPaused) {
                    headerUpdatesPaused = false;
                    dateHeaderLayout.setVisibility(View.GONE);
                    searchText = (EditText) rootView.findViewById(R.id.EditText_search_member);
                    UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
                    searchText.setText(null);
                    refreshOptionsMenu();
                } else if (!((BaseActivity) getActivity()).showAdmobInterstitialAdsIfLoaded2()) {
                    getActivity().finish();
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        Logger.logLine(LOG_TAG, "onPause()");
        // The dialog is dismissed on pause so its window does not outlive the visible fragment.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (toolbar != null) {
            toolbar.a();
            throw null;
        }
        getMenuHelper().setActivity(null);
        // The profile is saved on every pause once it has been loaded.
        if (userProfile != null) {
            PreferenceStore.saveUserProfile(userProfile);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(LOG_TAG, "onResume()");
        getMenuHelper().setActivity(getActivity());
        // One-shot flag that only a successful member-details result sets. It is cleared before
        // the extras are read, so later resumes do not apply the same result again. Android
        // delivers onActivityResult before onResume, which is why the flag and pendingIntent are
        // already set here.
        if (isLoggedIn) {
            isLoggedIn = false;
            if (pendingIntent != null) {
                boolean isSelfAdminRemoved = pendingIntent.getBooleanExtra(SHARED_PREF_KEY_IS_SELF_ADMIN_REMOVED, false);
                // When self-admin is removed, the user is treated as a plain member with details
                // shown.
                if (isSelfAdminRemoved) {
                    fragment.isAdmin = false;
                    fragment.hideDetails = false;
                    fragment.isMember = true;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // This local isAdmin shadows the field. It updates only the adapter row at
                // deleteRequestCode and leaves this fragment's own isAdmin unchanged.
                boolean isAdmin = pendingIntent.getBooleanExtra(SHARED_PREF_KEY_IS_ADMIN_PRIVILEGE_UPDATED, false);
                if (adapter != null) {
                    adapter.updateAdmin(deleteRequestCode, isAdmin);
                }
            }
        }
        // Team details are reloaded on every resume, the first one included.
        getMenuHelper().loadTeamDetails2(teamId, teamCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must be read back under the same name in onCreate.
        Logger.logMessage(LOG_TAG, "saveValuesForNextLaunch ");
        outState.putString(TeamDetailActivity.EXTRA_TEAM_ID, teamId);
        outState.putString(TeamDetailActivity.EXTRA_TEAM_CODE, teamCode);
        outState.putBoolean(TeamDetailActivity.EXTRA_IS_TEAM_ADMIN, isAdmin);
        outState.putBoolean(TeamDetailActivity.EXTRA_IS_TEAM_MEMBER, isMember);
        outState.putBoolean(TeamDetailActivity.EXTRA_JOIN_REQUEST_PENDING, hideDetails);
        outState.putInt(SHARED_PREF_KEY_ADMIN_COUNT, adminCount2);
        outState.putInt(TeamDetailActivity.EXTRA_USER_ADMIN_TEAM_COUNT, adminTeamCount);
        outState.putBoolean(TeamDetailActivity.EXTRA_IS_FOLLOWER, isFollower);
        outState.putBoolean(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, isMemberOnlyTeam);
        outState.putBoolean(TeamDetailActivity.EXTRA_IS_PAID_TEAM, isNetworkAvailable);
        outState.putBoolean(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED, isPaymentSupported);
        outState.putBoolean(SHARED_PREF_KEY_IS_ADS_FREE_SUBSCRIPTION_ON, adsFreeSubscription);
        outState.putString(TeamDetailActivity.EXTRA_TEAM_PRIVACY, teamPrivacy);
        super.onSaveInstanceState(outState);
    }


    /**
     * memberType 4 goes straight to the roster for this team. Any other type first lets the user
     * pick among teams where Person.hasPrivilege reports any of the flags 1, 4, 16 or 64.
     */
    void showTeamListToAddMembers2(final int memberType) {
        Logger.logLine(LOG_TAG, "showTeamListToAddMembers()");
        if (memberType == 4) {
            Intent intent = new Intent(getActivity(), TeamRoasterActivity.class);
            intent.putExtra("TeamRoasterActivity#TEAM_CODE", teamCode);
            intent.putExtra("TeamRoasterActivity#TEAM_IDS", teamId);
            intent.putExtra("TeamRoasterActivity#TEAM_NAME", teamName);
            intent.putExtra("TeamRoasterActivity#TEAM_TYPE", teamType);
            intent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", teamCategory);
            intent.putExtra("TeamRoasterActivity#MEMBER_TYPE", memberType);
            intent.putExtra("TeamRoasterActivity#IS_ADMIN", isAdmin);
            startActivity(intent);
        } else {
            MainApplication application = (MainApplication) getActivity().getApplication();
            ArrayList<Team> teamsToSend = new ArrayList<Team>();
            // count starts at -1 so that it holds the index of the team just added to teamsToSend.
            // For teams [A no rights, B, C current], B and C are added, count is 1 at C, and
            // position becomes 1. If the current team is not eligible, position stays 0 and the
            // list opens at its top.
            int position = 0;
            int count = -1;
            ArrayList<Team> teams = application.getTeams();
            if (teams != null) {
                for (Team team : teams) {
                    boolean canAdd = (Person.hasPrivilege(team.privilege, 1) || Person.hasPrivilege(team.privilege, 4) || Person.hasPrivilege(team.privilege, 16) || Person.hasPrivilege(team.privilege, 64));
                    if (canAdd) {
                        teamsToSend.add(team);
                        count++;
                        // isSelected is written onto the Team objects held by the application, so
                        // other holders of that list see the pre-selection. Only the current team
                        // starts out selected.
                        if (teamId.equals(team.teamId)) {
                            position = count;
                            team.isSelected = true;
                        } else {
                            team.isSelected = false;
                        }
                    }
                }
            }

            // With exactly one eligible team the picker is skipped. The roster opens with this
            // fragment's team extras. With zero eligible teams the dialog still shows, with an
            // empty list.
            if (teamsToSend.size() == 1) {
                Intent intent = new Intent(getActivity(), TeamRoasterActivity.class);
                intent.putExtra("TeamRoasterActivity#TEAM_CODE", teamCode);
                intent.putExtra("TeamRoasterActivity#TEAM_IDS", teamId);
                intent.putExtra("TeamRoasterActivity#TEAM_NAME", teamName);
                intent.putExtra("TeamRoasterActivity#TEAM_TYPE", teamType);
                intent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", teamCategory);
                intent.putExtra("TeamRoasterActivity#MEMBER_TYPE", memberType);
                intent.putExtra("TeamRoasterActivity#IS_ADMIN", isAdmin);
                startActivity(intent);
            } else {
                View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_email_contacts, null);
                selectAllCheckBox = (CheckBox) layout.findViewById(R.id.checkBox_select_contact_all);

                TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_textView_title);
                String title = getActivity().getResources().getString(R.string.label_select_team_names);
                titleView.setText(title);

                RecyclerView contacts = (RecyclerView) layout.findViewById(R.id.RecyclerView_email_contact_list);
                NpaLinearLayoutManager llm = new NpaLinearLayoutManager(getActivity());
                contacts.setLayoutManager(llm);
                final TeamSelectionAdapter adapter = new TeamSelectionAdapter(fragment, teamsToSend);
                adapter.setMemberType(memberType);
                contacts.setAdapter(adapter);
                // Scrolls so the current team is at the top of the list.
                llm.scrollToPositionWithOffset(position, 0);


                final ImageView clear = (ImageView) layout.findViewById(R.id.ImageView_reset_filter);
                final EditText searchEdit = (EditText) layout.findViewById(R.id.EditText_search);
                searchEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The query is trimmed, and a blank query hides the clear icon.
                        String query = s.toString().trim();
                        adapter.filterTeams(query);
                        if (TextUtils.isEmpty(query)) {
                            clear.setVisibility(View.GONE);
                        } else {
                            clear.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Consumes search, done, IME_NULL, Enter, and any action that arrives with
                        // a null event, hiding the keyboard. It returns false only for other keys
                        // on a non-null event, so those keep their default handling.
                        if (actionId != EditorInfo.IME_ACTION_SEARCH
                                && actionId != EditorInfo.IME_ACTION_DONE
                                && actionId != EditorInfo.IME_NULL
                                && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                        UiUtils.hideKeyboardAndRestore(getActivity(), searchEdit);
                        return true;
                    }
                });

                clear.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // setText(null) below fires afterTextChanged with an empty query, which
                        // filters once more with an empty string.
                        adapter.filterTeams(null);
                        clear.setVisibility(View.GONE);
                        searchEdit.setText(null);
                    }
                });

                // Drops any checked-change listener and reacts to clicks instead. Only user taps
                // run selectAll or deselectAll, not checks set from code.
                selectAllCheckBox.setOnCheckedChangeListener(null);
                selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Select-all also clears the search so every selected team is visible
                        // again.
                        if (selectAllCheckBox.isChecked()) {
                            adapter.selectAll();
                            adapter.filterTeams(null);
                            clear.setVisibility(View.GONE);
                            searchEdit.setText(null);
                        } else {
                            adapter.deselectAll();
                        }
                    }
                });

                // Returns false so the touch still reaches the list for scrolling and taps.
                contacts.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(getActivity(), searchEdit);
                        return false;
                    }
                });


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.ic_launcher)
                        .setView(layout)
                        .setCancelable(true);

                builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field holds the dialog shown below, so this dismisses it before the
                        // roster launches.
                        TeamDetailFragment.this.dialog.dismiss();
                        adapter.launchRoster();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TeamDetailFragment.this.dialog.dismiss();
                    }
                });

                // Only one picker dialog is open at a time, because any previous dialog is
                // dismissed before the field is replaced.
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }

                this.dialog = builder.create();
                this.dialog.show();
                // Called after show so the search field does not bring up the keyboard when the
                // dialog opens.
                UiUtils.hideKeyboardAndRestore(getActivity(), searchEdit);
            }
        }
    }

}
