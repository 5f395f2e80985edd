package com.brirorix.instateam.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.v;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.phone.AdminTeamActivity;
import com.brirorix.instateam.ui.phone.ContactListActivity;
import com.brirorix.instateam.ui.phone.JoinTeamActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.brirorix.instateam.ui.phone.UnLinkedPlayerListActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaGridLayoutManager;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeamDetailFragment extends BaseFragment {

    String teamId;
    String teamCategory;
    String teamCode;
    int privileges;
    boolean isAdmin;
    boolean isPaymentSupported;
    String paymentRecipient;
    String teamSubCategory;
    String teamName;
    private boolean isMemberOnlyTeam;
    private boolean hideDetails;
    private boolean isFollower;
    private boolean isMember;
    private boolean isTeamArchived;

    private View rootView;
    private RelativeLayout dateHeaderLayout;
    private TextView dateHeaderText;
    private ImageView downArrow;
    private ImageView previousHeaderButton;
    private CustomRecyclerView recyclerView;
    private NpaLinearLayoutManager layoutManager;
    private NpaGridLayoutManager gridLayoutManager;
    private RosterAdapter adapter;
    private boolean isLoading;
    private boolean headerUpdatesPaused;
    private ImageView headerImage;

    private Person selectedPerson;
    private MemberListAdapter adapter2;
    private UiHandler handler;

    private String searchQuery;
    private View emptyView;
    private Button actionButton;
    private UserProfile userProfile;

    private MemberAdapter memberAdapter;

    private PersonWrapper personWrapper;

    private TextView filterLabel;
    private v toolbar;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    private ArrayList<Integer> selectedFilters;

    private TeamDetailResponse teamDetail;

    private boolean isFilterActive;
    private boolean isLoadingTeam = false;
    private boolean isEmptyState;
    private MemberGridAdapter sectionAdapter;
    private boolean isPersonLinked;



    final void openUnLinkedPlayerList( Person person){
        Intent intent = new Intent( fragment.getActivity(), UnLinkedPlayerListActivity.class );
        intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", fragment.teamId );
        intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", fragment.teamCode );
        intent.putExtra( "UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", person.memberId );
        intent.putExtra( "UnLinkedPlayerListActivity#SELECTED_MEMBER_FIRST_NAME", person.firstName );
        intent.putExtra( "UnLinkedPlayerListActivity#SELECTED_MEMBER_LAST_NAME", person.lastName );
        // The email falls back from primary to secondary and then to the literal "*" when both are
        // empty or null, so the extra is always non-null.
        intent.putExtra( "UnLinkedPlayerListActivity#SELECTED_MEMBER_EMAIL", ( !TextUtils.isEmpty( person.primaryEmail) ?person.primaryEmail:( !TextUtils.isEmpty( person.secondaryEmail )?person.secondaryEmail: "*" ) ) );
        intent.putExtra( "UnLinkedPlayerListActivity#USER_TYPE", "2" );

        boolean memberIsYou = person.isMemberIsYou();
        intent.putExtra( "UnLinkedPlayerListActivity#CHILD_TO_ME",  memberIsYou);
        // This is true only for a parent who is not the current user, so it and CHILD_TO_ME are
        // never both true.
        intent.putExtra( "UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME",  (!memberIsYou && person.isParent() ) );

        // This extra is left out entirely when there are no player ids; otherwise the ids are
        // joined with commas, e.g. ["a","b"] becomes "a,b".
        if( person.playerIds != null && !person.playerIds.isEmpty() ){
            List<String> ids = person.playerIds;
            intent.putExtra( "UnLinkedPlayerListActivity#PARENT_CHILD_IDS",  TextUtils.join(",", ids.toArray( new String[ids.size()] ) ) );
        }
        fragment.startActivity( intent );
    }

    private MenuHelper menuHelper;
    AlertDialog dialog;
    private boolean adsFreeSubscription;
    private boolean isDetailsLoading;
    private boolean isLoggedIn;
    private boolean isNetworkAvailable;
    private boolean hasParents;
    private Intent pendingIntent;
    boolean isPaymentUsed;
    private com.nostra13.universalimageloader.core.c_2 avatarOptions;
    private Person currentPerson;
    private String bigImageUrl;
    private String teamImageUrl;
    private int deleteRequestCode;
    private com.nostra13.universalimageloader.core.c_2 teamImageOptions;
    private com.nostra13.universalimageloader.core.d_2 imageLoader;
    private com.nostra13.universalimageloader.core.c_2 avatarImageOptions;
    private String notificationSetting;

    private String currencySymbol;
    private CheckBox selectAllCheckBox;
    private int adminCount;
    private int activeMembers;
    private int inactiveMembers;
    private int followerCount;
    private boolean isFirstLoad;
    private int adminTeamCount = 0;
    private int memberCount;


    TeamDetailFragment fragment;


    final void showActivateMemberDialog( final Person person){
        Logger.logMessage("TeamDetailFragment", "activateInactiveMember()");

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the first press of the search key stops it from acting while the
                // dialog is up. Repeats of that key and all other keys pass through.
                return ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 );
            }
        } );
        builder.setTitle( getResources().getString( R.string.app_name  ) ) ;
        // The member's full name is substituted into the localized confirmation text.
        builder.setMessage( String.format( getResources().getString( R.string.want_to_activate_member_msg ), person.getFullName(  ) ) );
        builder.setPositiveButton( R.string.yes,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TeamDetailFragment.this.dialog.dismiss();
                // The member is activated only after the user confirms; choosing No or tapping
                // outside leaves the member unchanged.
                getMenuHelper().activateInactivePlayer2( person.memberId );
            }
        } ) ;
        builder.setNegativeButton( R.string.no,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TeamDetailFragment.this.dialog.dismiss();
            }
        } ) ;

        // Only one dialog is kept in the field. The previous one is dismissed before the field is
        // replaced, so the button handlers above always dismiss the dialog that is currently
        // shown.
        if( dialog != null ){
            dialog.dismiss();
        }

        dialog = builder.create(  );
        dialog.setCanceledOnTouchOutside( true );
        dialog.show();
    }



    /**
     * On the first use this shows a one-time hint, and its OK button re-enters this method to show
     * the real menu. Every later call skips straight to the menu.
     */
    private void showAddMemberDialog() {
        Logger.logMessage("TeamDetailFragment", "addMemberButtonClicked()");

        final AlertDialog.Builder builder;
        final Resources resources;
        boolean hintShown = PreferenceStore.isAddMembersHintShown();

        if( hintShown == false ){
            builder = new AlertDialog.Builder( getActivity() );
            builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 );
                }
            } );
            builder.setTitle( getResources().getString( R.string.app_name  ) ) ;
            builder.setMessage( getResources().getString( R.string.add_member_hint_msg ) );
            builder.setPositiveButton( android.R.string.ok,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TeamDetailFragment.this.dialog.dismiss();
                    // Set the flag before calling again; otherwise the recursive call would show
                    // this hint again instead of the add-member menu.
                    PreferenceStore.setAddMembersHintShown( true );
                    showAddMemberDialog();
                }
            } ) ;
            if( TeamDetailFragment.this.dialog != null ){
                TeamDetailFragment.this.dialog.dismiss();
            }

            TeamDetailFragment.this.dialog = builder.create(  );
            TeamDetailFragment.this.dialog.show();
            return;
        }

        builder = new AlertDialog.Builder( getActivity() );
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 );
            }
        } );
        resources = fragment.getResources();
        final ArrayList<String> entries = new ArrayList<>();
        // The entry order is fixed: the member-type entry, then the organizer-type entry, parent,
        // other member, then the two import options. Bit 0x04 adds the player, student or member
        // label, and 0x01 adds the coach, teacher or organizer label.
        if( Person.hasPrivilege( privileges, 0x00000004 ) ){
            if( !TextUtils.isEmpty( teamCategory ) ){
                // The category is matched case-insensitively. A null, empty or unrecognised
                // category falls back to the generic member or organizer labels.
                if( teamCategory.toLowerCase( Locale.getDefault() ).equalsIgnoreCase( "Sport".toLowerCase( Locale.getDefault() ) ) ){
                    entries.add( resources.getString( R.string.add_new_player  ) );
                }else if( teamCategory.toLowerCase( Locale.getDefault() ).equalsIgnoreCase( "School".toLowerCase( Locale.getDefault() ) ) ){
                    entries.add( resources.getString( R.string.add_new_student  ) );
                }else {
                    entries.add( resources.getString( R.string.add_new_member  ) );
                }
            }else{
                entries.add( resources.getString( R.string.add_new_member  ) );
            }
        }

        if( Person.hasPrivilege( privileges, 0x00000001 ) ){
            if( !TextUtils.isEmpty( teamCategory ) ){
                if( teamCategory.toLowerCase( Locale.getDefault() ).equalsIgnoreCase( "Sport".toLowerCase( Locale.getDefault() ) ) ){
                    entries.add( resources.getString( R.string.add_new_coach  ) );
                }else if( teamCategory.toLowerCase( Locale.getDefault() ).equalsIgnoreCase( "School".toLowerCase( Locale.getDefault() ) ) ){
                    entries.add( resources.getString( R.string.add_new_teacher  ) );
                }else {
                    entries.add( resources.getString( R.string.add_new_organizer  ) );
                }
            }else{
                entries.add( resources.getString( R.string.add_new_organizer  ) );
            }
        }

        // The parent entry is never offered on a member-only team, even with bit 0x10 set.
        if( isMemberOnlyTeam == false ){
            if( Person.hasPrivilege(privileges, 0x00000010 ) ){
                entries.add( resources.getString( R.string.add_new_parent  ) );
            }
        }

        if( Person.hasPrivilege( privileges, 0x00000040 ) ){
            entries.add( resources.getString( R.string.add_other_member  ) );
        }
        // These two entries are added regardless of privileges, so the list always has at least
        // two items.
        entries.add( resources.getString( R.string.add_member_from_other_team  ) );
        entries.add( resources.getString( R.string.add_member_from_address_book  ) );

        if( entries.size() > 0 ){
            final String[] items = entries.toArray( new String[entries.size()] );
            builder.setItems( items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The choice is matched by label text, not by index, because which entries
                    // exist and their positions depend on privileges and team category. If two of
                    // these resource strings had the same text, the earlier branch would win.
                    if(    items[which].equalsIgnoreCase( resources.getString( R.string.add_new_member  )  ) == true
                            || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_player  )  ) == true  || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_student  )  ) == true
                            || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_coach  )  ) == true || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_organizer  )  ) == true
                            || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_teacher  )  ) == true
                            || items[which].equalsIgnoreCase( resources.getString( R.string.add_other_member  )  ) == true
                            || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_parent  )     ) == true
                            ){
                        // Every player, student and member label maps to type 1, every coach,
                        // organizer and teacher label to 2, other member to 3, and parent to 4.
                        int memberType;
                        if( items[which].equalsIgnoreCase( resources.getString( R.string.add_new_member  )  ) == true
                                || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_player  )  ) == true  || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_student  )  ) == true
                                ){
                            memberType = 1;
                        }else if( items[which].equalsIgnoreCase( resources.getString( R.string.add_new_coach  )  ) == true || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_organizer  )  ) == true
                                || items[which].equalsIgnoreCase( resources.getString( R.string.add_new_teacher  )  ) == true
                                ){
                            memberType = 2;

                        } else if( items[which].equalsIgnoreCase( resources.getString( R.string.add_other_member  )  ) == true ){
                            memberType = 3;
                        }else if( items[which].equalsIgnoreCase( resources.getString( R.string.add_new_parent  )     ) == true ){
                            memberType = 4;
                        }else {
                            memberType = 1;
                        }

                        showTeamListToAddMembers2( memberType );
                    }else if( items[which].equalsIgnoreCase( resources.getString( R.string.add_member_from_other_team  )  ) == true ){

                        // Being admin of this team counts toward adminTeamCount, so an admin needs
                        // at least 2 admin teams and a non-admin at least 1 before there is
                        // another team to copy from. For example, isAdmin true with adminTeamCount
                        // 1 shows the message instead of opening AdminTeamActivity.
                        if( ( ( isAdmin == true && adminTeamCount <= 1 )
                                ||
                                ( isAdmin == false && adminTeamCount <= 0 ) )
                                ){
                            // The capacity of 2 matches the title and message put into the bundle.
                            Bundle args = new Bundle( 2 );
                            args.putString( "TeamDetailFragment#DIALOG_TITLE", resources.getString( R.string.app_name  ) );
                            args.putString( "TeamDetailFragment#DIALOG_MESSAGE", resources.getString( R.string.msg_user_is_admin_of_one_team  ) );
                            showCustomDialog3( 1, args );
                            return;
                        }

                        Intent intent = new Intent( getActivity(), AdminTeamActivity.class );
                        intent.putExtra( "AdminTeamActivity#STRING_EXTRA_TO_TEAM_ID", teamId );
                        startActivity( intent );
                    }else if( items[which].equalsIgnoreCase( resources.getString( R.string.add_member_from_address_book  )  ) == true ){
                        ( (BaseActivity)getActivity() ).checkPermissionAndRun( R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, Manifest.permission.READ_CONTACTS, new BaseActivity.PermissionCallback() {

                            @Override
                            public void onGranted2() {
                                Logger.logLine("TeamDetailFragment", "onGranted()");

                                Intent intent = new Intent( getActivity(), ContactListActivity.class );
                                intent.putExtra( "ContactListActivity#TEAM_ID", teamId );
                                startActivity( intent );
                            }

                            @Override
                            public void onDenied2() {
                                Logger.logLine("TeamDetailFragment", "onDenied()");
                            }
                        } );
                    }
                }
            } );

            if( dialog != null ){
                dialog.dismiss();
            }

            dialog = builder.create(  );
            dialog.setCanceledOnTouchOutside( true );
            dialog.show();
        }

    }




    /**
     * The touch listener on the list never calls performClick, which is what this lint suppression
     * covers.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews6(){
        Logger.logLine("TeamDetailFragment", "bindViews()");
        dateHeaderLayout = (RelativeLayout)rootView.findViewById(R.id.RelativeLayout_date_header);
        dateHeaderText = (TextView)rootView.findViewById(R.id.TextView_date_header);

        downArrow = (ImageView)rootView.findViewById(R.id.ImageView_down_arrow);

        previousHeaderButton = (ImageView)rootView.findViewById(R.id.ImageView_up_arrow);

        recyclerView = (CustomRecyclerView)rootView.findViewById(R.id.recycler_view_team_detail_list);

        layoutManager = new NpaLinearLayoutManager( getActivity() );
        recyclerView.setLayoutManager( layoutManager );

        actionButton = (Button)rootView.findViewById(R.id.Button_join_team);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loginToken = PreferenceStore.getLoginToken();

                // Only a null token counts as logged out and sends the user to login with request
                // code 1. The join flow uses request code 2, so the two results can be told apart
                // in onActivityResult.
                if(loginToken != null) {
                    Intent joinTeamIntent = new Intent(getActivity(), JoinTeamActivity.class);
                    joinTeamIntent.putExtra("JoinTeamActivity#TEAM_ID", teamId);
                    joinTeamIntent.putExtra("JoinTeamActivity#TEAM_CODE", teamCode);
                    joinTeamIntent.putExtra("JoinTeamActivity#TEAM_NAME", teamName);
                    joinTeamIntent.putExtra( "JoinTeamActivity#TEAM_CATEGORY", teamCategory );
                    joinTeamIntent.putExtra( "JoinTeamActivity#MEMBER_ONLY_TEAM", isMemberOnlyTeam );
                    // The fan-join option is offered only to someone who is not a member, admin or
                    // follower, when details are not hidden and teamId is non-empty.
                    boolean showTeamFanOption = !( isMember || isAdmin || TextUtils.isEmpty( teamId ) || hideDetails || isFollower );
                    joinTeamIntent.putExtra( "JoinTeamActivity#SHOW_TEAM_FAN_JOIN_OPTION", showTeamFanOption );
                    startActivityForResult( joinTeamIntent, 2 );

                }else{
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult( intent, 1 );
                }
            }
        });

        headerImage = (ImageView) rootView.findViewById( R.id.ImageView_floating_add_member  );
        // The floating add-member image starts hidden whatever the layout declares.
        headerImage.setVisibility( View.GONE );

        final ImageView resetFilterButton = (ImageView)rootView.findViewById( R.id.ImageView_reset_filter  );

        final EditText text = (EditText)rootView.findViewById(R.id.EditText_search_member);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed, so whitespace-only input behaves like empty input: the
                // reset button hides and the search runs with "".
                String charSequence = s.toString().trim();

                if(TextUtils.isEmpty(charSequence) == true){
                    resetFilterButton.setVisibility( View.GONE );
                }else {
                    resetFilterButton.setVisibility( View.VISIBLE );
                }

                searchTeamMembers(charSequence );
            }
        });

        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The action is left unhandled only when it is none of search, done or IME_NULL
                // and a key event exists that is not Enter. A null event with any other action id
                // still hides the keyboard and counts as handled.
                if(actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER){
                    return false;
                }

                UiUtils.hideKeyboardAndRestore(getActivity(), text);
                return true;
            }
        });

        resetFilterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through afterTextChanged, which hides the reset button
                // and reruns the search with an empty query.
                text.setText( null );
            }
        } );


        swipeRefreshLayout = (GeneralSwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout_list);

            swipeRefreshLayout.setOnChildScrollUpListener( new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
                @Override
                public boolean canScrollUp() {
                    // The check must use the manager that matches the list on screen: the grid
                    // manager with memberAdapter while header updates are paused, otherwise the
                    // linear manager with adapter.
                    if( headerUpdatesPaused == true ){
                        final int dataSize = (memberAdapter != null)?memberAdapter.getItemCount() : 0;

                        // With data, refresh is allowed only when item 0 is fully visible. With no
                        // data, a position of 0 or below (no item found) is accepted. The first
                        // child's top may sit up to 1 px below the edge and still count as the
                        // top.
                        if( ( dataSize == 0 || gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 ) &&
                                ( dataSize != 0 || gridLayoutManager.findFirstCompletelyVisibleItemPosition() <= 0 ) &&
                                ( gridLayoutManager.getChildAt(0) == null || gridLayoutManager.getChildAt(0).getTop() <= 1 ) ){
                            return false;
                        }
                    }else{
                        final int dataSize = (adapter != null)?adapter.getItemCount() : 0;

                        if( ( dataSize == 0 || layoutManager.findFirstCompletelyVisibleItemPosition() == 0 ) &&
                                ( dataSize != 0 || layoutManager.findFirstCompletelyVisibleItemPosition() <= 0 ) &&
                                ( layoutManager.getChildAt(0) == null || layoutManager.getChildAt(0).getTop() <= 1 ) ){
                            return false;
                        }
                    }
                    return true;
                }
            } );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTeamDetail2();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(getActivity(), text);
                // Returning false lets the touch continue to scrolling and item clicks; this only
                // closes the keyboard.
                return false;
            }
        });

        // The keyboard is closed once at bind time, so the search field does not open it when the
        // screen first appears.
        UiUtils.hideKeyboardAndRestore(getActivity(), text);
    }

    final void showBlockMemberDialog( final String memberId, final String userId ){
        ( (BaseActivity)getActivity() ).showAlertDialog( ( (BaseActivity)getActivity() )
                .createAlertDialogBuilder()
                .setTitle( R.string.block_messaging  )
                .setMessage( R.string.block_member_messaging_text  )
                .setPositiveButton( R.string.block,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passing true requests blocking. Both the member id and the user id are
                        // handed through unchanged.
                        getMenuHelper().blockMemberMessaging3( true, memberId, userId );
                    }
                } )
                .setNegativeButton( R.string.cancel,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } )
        );
    }

}
