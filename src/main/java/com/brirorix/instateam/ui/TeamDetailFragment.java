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
import androidx.appcompat.widget.Toolbar;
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
import android.graphics.Bitmap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.brirorix.instateam.ui.phone.EditTeamDetailsActivity;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.ToastUtils;
import java.util.HashMap;
import java.util.Iterator;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.ui.phone.CoachDetailActivity;
import com.brirorix.instateam.ui.phone.MemberDetailsActivity;
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.OtherMemberDetailsActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;
import com.brirorix.instateam.ui.phone.NotificationPreferencesActivity;
import java.util.Arrays;
import java.util.Objects;
import android.util.SparseArray;
import com.brirorix.instateam.util.AppFlavor;
import android.graphics.Typeface;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.ui.phone.MemberSubscriptionListingActivity;
import com.brirorix.instateam.ui.phone.MemberTrackItemsActivity;
import com.brirorix.instateam.ui.phone.MemberVolunteerHoursActivity;
import com.brirorix.instateam.ui.phone.ViewPurchasedItemActivity;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.MyGroupListActivity;
import com.brirorix.instateam.ui.phone.TeamDocTabActivity;
import com.brirorix.instateam.ui.phone.TeamItemListActivity;
import com.brirorix.instateam.ui.phone.TeamPaymentAccountActivity;
import com.brirorix.instateam.ui.phone.TeamSignupItemListActivity;
import com.brirorix.instateam.ui.phone.TeamTrackingItemListActivity;
import android.view.LayoutInflater;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.brirorix.instateam.ui.phone.ParentInformationActivity;
import com.brirorix.instateam.util.PersonRecord;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.model.DeleteMemberFromTeam;
import java.util.Map;
import java.util.Set;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import java.util.Comparator;
import android.os.Handler;
import android.widget.LinearLayout;
import java.lang.ref.WeakReference;
import android.os.Message;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ResponseParser;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.brirorix.instateam.model.DeleteMemberFromTeamResponse;
import com.brirorix.instateam.model.DeleteMember;
import com.brirorix.instateam.model.DeleteMemberList;

/**
 * Shows a team's members as a sectioned grid, with a sticky header that names the section
 * currently at the top of the list.
 *
 * Team screen that lists the team's members and starts messaging, SMS and team actions through
 * confirmation dialogs.
 *
 * Fragment showing a team's details. It opens per-member and per-parent option dialogs and
 * launches the dues, payment, track-item and volunteer-hour screens. It holds at most one of its
 * dialogs in the dialog field at a time.
 *
 * Shows one team's roster and options. Its state comes from saved state, fragment arguments or the
 * activity's intent, in that order.
 *
 * Shows a team's details and members. Team data arrives through UiHandler message 0, which also
 * stores privileges, the payment gateway and groups on MainApplication. It may also open a member
 * screen for a pending notification or request.
 *
 * This is the team detail screen. MemberRemover sends its delete, messaging block and player
 * activation requests.
 *
 * Fragment that shows a team's details and lets members be removed from it. Loading state is kept
 * in flags that each request path sets and clears.
 *
 * Fragment that shows a team's details. It removes members through the network and lists a
 * member's teams so several can be picked for removal.
 */
public class TeamDetailFragment extends BaseFragment {

    String teamId;
    String teamCategory;
    String teamCode;
    /**
     * This is a bit mask tested with Person.hasPrivilege against single-bit values such as 4096 (1
     * << 12) and 8192 (1 << 13).
     */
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
    private MemberListAdapter deleteMembersAdapter;
    private UiHandler handler;

    private String searchQuery;
    private View emptyView;
    private Button actionButton;
    private UserProfile userProfile;

    private MemberAdapter memberAdapter;

    private PersonWrapper personWrapper;

    private TextView filterLabel;
    private Toolbar toolbar;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    private ArrayList<Integer> selectedFilters;

    private TeamDetailResponse teamDetail;

    private boolean isFilterActive;
    /**
     * This is set while an activation request is running, so that a second one is not sent.
     *
     * isLoadingTeam is the single in-flight guard for loadTeamListOfMember and removeCoach,
     * which return without sending anything while it is set. Every exit path must clear it, early
     * returns included, or every later removal request is silently ignored.
     *
     * Single-flight guard shared by both requests in MemberRemover. It is true while one of them
     * is in flight, and a second call made meanwhile is silently ignored. Every exit path,
     * including the early returns, must set it back to false, or no later removal can start.
     */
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

    private MemberRemover menuHelper;
    AlertDialog dialog;
    private boolean adsFreeSubscription;
    private boolean isDetailsLoading;
    private boolean isLoggedIn;
    private boolean isNetworkAvailable;
    private boolean hasParents;
    private Intent pendingIntent;
    boolean isPaymentUsed;

    private DisplayImageOptions avatarOptions;
    private Person currentPerson;
    private String bigImageUrl;
    private String teamImageUrl;
    /**
     * Holds the last requestCode passed to an open method. The activity request code itself is
     * always 4.
     */
    private int deleteRequestCode;
    private DisplayImageOptions teamImageOptions;

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarImageOptions;
    private String notificationSetting;

    String currencySymbol;
    private CheckBox selectAllCheckBox;
    private int adminCount;
    private int activeMembers;
    private int inactiveMembers;
    private int followerCount;
    private boolean isFirstLoad;
    private int adminTeamCount = 0;
    private int memberCount;


    /**
     * Several methods use this in place of this, so it must be assigned before they are called.
     *
     * Used by callbacks for isAdded() checks, resources and role flags. It must be set before rows
     * are bound or updateAdmin runs.
     *
     * The callbacks use this fragment to stop the spinner and to show messages and dialogs.
     */
    TeamDetailFragment fragment;
    private int savedAdminCount;



    private MemberRemover loader;
    String teamSport;
    String sport;
    private int noOfAdmins;
    private MemberRemover memberRemover;
    boolean canEdit;
    String teamLabel;
	private ImageView imageView;
	String sportName;
	private String teamInfoUrl;
        String teamType;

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
    private TextView infoTextView;
    String teamDescription;
    private String teamLocation;
    String teamStatus;
    private String teamPrivacy;
	private DisplayImageOptions imageOptions;

    String title;

    private RosterAdapter rosterAdapter;

	private static final String TAG = "TeamDetailFragment";

	/**
	 * Bundle keys for the title and message passed to showCustomDialog.
	 */
	private static final String DIALOG_TITLE = "TeamDetailFragment#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "TeamDetailFragment#DIALOG_MESSAGE";
	private String extraText;
	private DisplayImageOptions thumbnailOptions;
	private TeamDetailResponse teamDetailResponse;
	private MemberListAdapter memberListAdapter;

    String teamSearch;
    String selectedTeamId;

    private TextView textView;
    String infoText;
    String labelText;
    private String stateText;
    private int selectedIndex;
    private boolean isLoaded;
    private MemberAdapter membersAdapter;
    private boolean isUpdated;

    /**
     * Message codes for UiHandler. MSG_STOP_LOADING carries the loaded TeamDetailResponse as obj.
     */
    private static final int MSG_STOP_LOADING = 0;
    private static final int MSG_LOAD_FAILED = 1;

    /**
     * Dialog id shared by every network-failure dialog raised from MemberRemover.
     */
    private static final int DIALOG_ID_LOADING_FAILED = 1;

    /**
     * Keys are prefixed with TAG so they stay distinct from other keys placed in the same Bundle.
     */
    private static final String KEY_DIALOG_TITLE = TAG + "#DIALOG_TITLE";
    private static final String KEY_DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
    String teamInfo;
    private boolean isTeamLoaded;
    private boolean isEditMode;
    private DisplayImageOptions memberImageOptions;

    private UiHandler uiHandler;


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
                getMenuHelper().activateInactivePlayer( person.memberId );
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

                        showTeamListToAddMembers( memberType );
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
                            showCustomDialog( 1, args );
                            return;
                        }

                        Intent intent = new Intent( getActivity(), AdminTeamActivity.class );
                        intent.putExtra( "AdminTeamActivity#STRING_EXTRA_TO_TEAM_ID", teamId );
                        startActivity( intent );
                    }else if( items[which].equalsIgnoreCase( resources.getString( R.string.add_member_from_address_book  )  ) == true ){
                        ( (BaseActivity)getActivity() ).checkPermissionAndRun( R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, Manifest.permission.READ_CONTACTS, new BaseActivity.PermissionCallback() {

                            @Override
                            public void onGranted() {
                                Logger.logLine("TeamDetailFragment", "onGranted()");

                                Intent intent = new Intent( getActivity(), ContactListActivity.class );
                                intent.putExtra( "ContactListActivity#TEAM_ID", teamId );
                                startActivity( intent );
                            }

                            @Override
                            public void onDenied() {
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
    private void bindViews(){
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
                refreshTeamDetail();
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
                        getMenuHelper().blockMemberMessaging( true, memberId, userId );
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


    /**
     * Null yields false. The self-check runs before the admin check, so even an admin cannot
     * delete themselves. An admin then passes every remaining check, and a non-admin can never
     * delete an admin. The role checks form an else-if chain, so a person with several roles is
     * judged only by the first role that matches. A person matching no role is allowed.
     */
    private boolean canDeleteMember(Person selectedPerson) {
        if(selectedPerson != null) {
            if(selectedPerson.isMemberIsYou()) {
                ToastUtils.showToast(R.string.you_cannot_delete_yourself, getActivity(), false);
                return false;
            }

            if(isAdmin)
                return true;
            if(selectedPerson.admin) {
                ToastUtils.showToast(R.string.not_authorizes_to_delete_admin, getActivity(), false);
                return false;
            } else if(selectedPerson.isCoach() && !Person.hasPrivilege(privileges, 2)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            }
            else if(selectedPerson.isPlayer() && !Person.hasPrivilege(privileges, 8)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            } else if(selectedPerson.isParent() && !Person.hasPrivilege(privileges, 32)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            } else if(selectedPerson.isOtherMember() && !Person.hasPrivilege(privileges, 128)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            }
            else return true;
        }
        return false;
    }

    /**
     * Builds and shows the single-member delete confirmation. The message depends on whether the
     * member has dues and on the family members who would be left without anyone else. Any dialog
     * held in this.dialog is dismissed and replaced.
     */
    final void showDeleteDialog(final Person selectedPerson) {
        Logger.logMessage("TeamDetailFragment", "Delete icon clicked");
        StringBuilder parentsName = new StringBuilder();
        StringBuilder childName = new StringBuilder();
        String msg;

        // The no-dues branch is taken only when nodues is set and subscriptionDue is clear.
        // Anything else falls to the shorter due messages below, which list no family names.
        if (selectedPerson.nodues && !selectedPerson.subscriptionDue) {
            msg = getResources().getString(R.string.want_to_remove);
            if (selectedPerson.isPlayer()) {

                if (selectedPerson.hasAnyParent()) {
                    PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();
                    if (personWrapper != null) {
                        ArrayList<Person> familyMembers = personWrapper.getParents(selectedPerson.memberId);
                        if (familyMembers.size() > 0) {
                            int count = 1;
                            for (Person p : familyMembers) {
                                // Only parents whose playerIds holds exactly one entry are named.
                                // msg is rebuilt on every qualifying parent, so only the last
                                // qualifying parent decides whether the due prefix is added.
                                if(p != null && p.playerIds != null && p.playerIds.size() == 1) {

                                    parentsName.append(p.getFullName());
                                    if (count != familyMembers.size()) {
                                        parentsName.append(", ");
                                    }

                                    msg = getResources().getString(R.string.delete_player_with_parents);

                                    if(!p.nodues || p.subscriptionDue){
                                        msg = getResources().getString(R.string.delete_single_member_with_parent_due_msg)
                                                +"\n\n"+msg;
                                    }
                                }
                                count++;
                            }
                        }
                    }
                }
            } else if ((selectedPerson.isParent() || selectedPerson.isCoach())) {

                if (selectedPerson.hasAnyChild()) {

                    PersonWrapper wrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();
                    if (wrapper != null) {
                        ArrayList<Person> childList = wrapper.getChilds(selectedPerson.memberId);
                        if (childList.size() > 0) {
                            int count = 1;
                            for (Person child : childList) {
                                // Same rule as for parents: only children with exactly one parent
                                // are named, and the last qualifying child decides the due prefix.
                                if(child != null && child.parentIds != null && child.parentIds.size() == 1) {
                                    childName.append(child.getFullName());
                                    if (count != childList.size()) {
                                        childName.append(", ");
                                    }

                                    msg = getResources().getString(R.string.delete_parent_with_children);

                                    if(!child.nodues || child.subscriptionDue) {
                                        msg = getResources().getString(R.string.delete_single_parent_with_child_due_msg) + "\n\n" + msg;
                                    }
                                }

                                count++;
                            }
                        }
                    }

                }

            }
        } else if (selectedPerson.isPlayer() && selectedPerson.hasAnyParent()) {
            msg = getResources()
                    .getString(R.string.delete_single_member_with_due_msg_with_parent);
        } else if (selectedPerson.isParent() && selectedPerson.hasAnyChild() || selectedPerson.isCoach() && selectedPerson.hasAnyChild()) {
            msg = getResources()
                    .getString(R.string.delete_single_parent_with_due_msg_with_child);
        } else {
            msg = getResources()
                    .getString(R.string.delete_single_member_with_due_msg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Consumes the first SEARCH key press so it does not act on the dialog.
                        // Repeats are not consumed.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH
                                && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });

        builder.setTitle(getResources().getString(R.string.app_name));
        // parentsName is filled only in the player branch and childName only in the parent/coach
        // branch, so at most one of these labels is added.
        if (parentsName.length() > 0) {
            builder.setMessage(msg + "\n\n" + getResources().getString(R.string.parents) + ": " + parentsName.toString());
        } else if (childName.length() > 0) {
            builder.setMessage(
                    msg + "\n\n" + String.format(getResources().getString(R.string.childs_name_label),
                            childName.toString()));
        } else {
            builder.setMessage(msg);
        }


        builder.setPositiveButton(R.string.yes,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TeamDetailFragment.this.dialog.dismiss();
                        // A coach who also has children is removed directly, without the
                        // account/email check the other branches make. Keep this branch ahead of
                        // the plain coach branch.
                        if(selectedPerson.isCoach()
                                && selectedPerson.hasAnyChild()) {
                            Logger.logMessage("TeamDetailFragment", "delete coach clicked. Person is coach as well as parent");

                            getMenuHelper().removeCoach(teamId, selectedPerson.memberId);
                        } else if(selectedPerson.isCoach()) {
                            Logger.logMessage("TeamDetailFragment", "delete coach clicked. Person is a coach but not parent.");

                            // A member with no accountId and an empty secondaryEmail is removed at
                            // once. Otherwise loadTeamListOfMember is called with the whole
                            // person instead of removing here.
                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                getMenuHelper().removeCoach(teamId, selectedPerson.memberId);
                            } else {
                                getMenuHelper().loadTeamListOfMember(teamId, selectedPerson);
                            }
                        } else if(selectedPerson.isOtherMember()) {
                            Logger.logMessage("TeamDetailFragment", "delete other member clicked.");

                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                getMenuHelper().removeOtherMember(teamId, selectedPerson.memberId);
                            } else {
                                getMenuHelper().loadTeamListOfMember(teamId, selectedPerson);
                            }
                        } else if (selectedPerson.isInactive()){
                            Logger.logMessage("TeamDetailFragment", "delete inactive member clicked.");
                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                // Inactive members are sent the same teamId/playerId payload as
                                // the default branch below.
                                HashMap<String, String> postData = new HashMap<String, String>();
                                postData.put("teamId", teamId);
                                postData.put("playerId", selectedPerson.memberId);
                                getMenuHelper().removePlayer(postData);
                            } else {
                                getMenuHelper().loadTeamListOfMember(teamId, selectedPerson);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "delete member clicked.");

                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                HashMap<String, String> postData = new HashMap<String, String>();
                                postData.put("teamId", teamId);
                                postData.put("playerId", selectedPerson.memberId);
                                getMenuHelper().removePlayer(postData);
                            } else {
                                getMenuHelper().loadTeamListOfMember(teamId, selectedPerson);
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.no,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TeamDetailFragment.this.dialog.dismiss();
                    }
                });

        // Dismissing the previous dialog first means only one delete dialog is showing and held in
        // this.dialog at a time.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    /**
     * memberIds is passed to removeMembers as one string, unchanged. isMultiple only chooses the
     * message text.
     */
    private void showConfirmDeleteDialog(final String teamId, final String memberIds, boolean isMultiple) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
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

        builder.setTitle(getResources().getString(R.string.app_name));

        builder.setMessage(isMultiple ? R.string.delete_multiple_member_with_due_msg : R.string.delete_players_msg);
        builder.setPositiveButton(R.string.yes,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // These buttons dismiss through the callback's own dialog argument, not
                        // through this.dialog.
                        dialog.dismiss();
                        getMenuHelper().removeMembers(teamId, memberIds);
                    }
                });
        builder.setNegativeButton(R.string.no,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }


    /**
     * Asks for confirmation before removing parent p. The default message is
     * remove_last_parent_msg, replaced by the with-children text as soon as any child has exactly
     * one parent.
     */
    private void requestParentDeleteDialog(Person p, int requestCode) {
        Logger.logMessage("TeamDetailFragment", "deleteParent()");
        StringBuilder childName = new StringBuilder();

        String msg = getResources().getString(R.string.remove_last_parent_msg);

        if (p.hasAnyChild()) {
            PersonWrapper wrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();
            if (wrapper != null) {
                ArrayList<Person> childList = wrapper.getChilds(p.memberId);
                if (childList.size() > 0) {
                    int count = 1;
                    for (Person child : childList) {
                        if(child != null && child.parentIds != null && child.parentIds.size() == 1) {
                            childName.append(child.getFullName());
                            if (count != childList.size()) {
                                childName.append(", ");
                            }

                            msg =getResources().getString(R.string.delete_parent_with_children);

                            if(!child.nodues || child.subscriptionDue) {
                                msg = getResources().getString(R.string.delete_single_parent_with_child_due_msg)
                                        + "\n\n" + msg;
                            }
                        }

                        count++;
                    }
                }
            }
        }

        // The person and request code are stored before the dialog is shown, so they are already
        // set when the dialog reports back.
        selectedPerson = new Person(p);
        this.deleteRequestCode = requestCode;

        // The capacity of 2 matches the two entries put below.
        final Bundle args = new Bundle(2);

        args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
        args.putString("TeamDetailFragment#DIALOG_MESSAGE", msg);

        fragment.showCustomDialog(94, args);
    }


    /**
     * Does nothing when teamId is empty. The admin check comes before the follower check, so an
     * admin who also follows gets the admin messages.
     */
    final void leaveTeam() {
        if (!TextUtils.isEmpty(teamId)) {
            Logger.logMessage("TeamDetailFragment", "Leave team clicked");
            final Bundle args = new Bundle(2);
            args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            if (isAdmin) {
                // Only a sole admin gets dialog 40 and the single-admin message. Other admins,
                // followers and plain members all go through dialog 43.
                if (savedAdminCount > 1) {
                    Logger.logMessage("TeamDetailFragment", "Multiple admins found");
                    args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.leave_team_msg));
                    fragment.showCustomDialog(43, args);
                } else {
                    Logger.logMessage("TeamDetailFragment", "Single admin found");
                    args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.team_delete_single_admin_msg));
                    fragment.showCustomDialog(40, args);

                }
            } else if (isFollower) {
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.unfollow_team_msg));
                fragment.showCustomDialog(43, args);

            } else {
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.leave_team_msg));
                fragment.showCustomDialog(43, args);
            }
        }
    }

    private void editTeamDetails() {
        // Requires a team id, and either admin status or the 8192 value passed to
        // Person.hasPrivilege. Otherwise nothing happens.
        if (!TextUtils.isEmpty(teamId)
                && (isAdmin || Person.hasPrivilege(privileges, 8192))) {
            Intent intent = new Intent(getActivity(), EditTeamDetailsActivity.class);
            intent.putExtra("EditTeamDetailsActivity#TEAM_ID", teamId);
            intent.putExtra("EditTeamDetailsActivity#TEAM_CODE", teamCode);
            intent.putExtra("EditTeamDetailsActivity#TEAM_WITH_PARENTS_FLAG", isMemberOnlyTeam);
            // Request code 3 identifies this edit in the activity result.
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Caches the ImageLoader singleton on first use.
     */
    private ImageLoader getImageLoader() {
        if(imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Returns one of three option sets, each built once per fragment and then reused. The isAdmin
     * parameter shadows the field of the same name. admin with !member gives the circle
     * placeholder, admin with member gives the person icon, and non-admin gives the group icon
     * whatever member is.
     */
    private DisplayImageOptions getDisplayOptions(boolean isAdmin, boolean member) {
        // light grey circle border
        Integer borderColor = -3355444;
        if(isAdmin) {
            if (!member) {
                if (teamImageOptions == null) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.showImageOnLoading(R.drawable.layer_list_button_circle_no_fill);
                    builder.showImageOnFail(R.drawable.layer_list_button_circle_no_fill);
                    builder.showImageForEmptyUri(R.drawable.layer_list_button_circle_no_fill);
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    // ARGB_8888 keeps per-pixel alpha, which the circular crop needs outside the
                    // circle.
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    // A border width of 1.0F in the given colour, identical in all three sets.
                    builder.displayer(new CircleBitmapDisplayer(borderColor, 1.0F));

                    teamImageOptions = builder.build();
                }

                return teamImageOptions;
            } else {

                if (avatarImageOptions == null) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.showImageOnLoading(R.drawable.ic_action_person);
                    builder.showImageOnFail(R.drawable.ic_action_person);
                    builder.showImageForEmptyUri(R.drawable.ic_action_person);
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    builder.displayer(new CircleBitmapDisplayer(borderColor, 1.0F));
                    avatarImageOptions = builder.build();
                }

                return avatarImageOptions;
            }
        } else {
            if (avatarOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_group);
                builder.showImageOnFail(R.drawable.ic_action_group);
                builder.showImageForEmptyUri(R.drawable.ic_action_group);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(borderColor, 1.0F));


                avatarOptions = builder.build();
            }
            return avatarOptions;
        }
    }

    /**
     * Builds the option labels for one member's action menu. The branches are tried in order and
     * only the first that matches adds anything. So an admin viewing a past member gets the
     * past-member list and never the delete or leave entries. If no branch matches, the list comes
     * back empty.
     */
    private ArrayList<String> getMemberOptions(Person person, boolean isYou, int playerId) {

        Logger.logMessage("TeamDetailFragment", "getMemberOptions(): Person Type = " + person.mPersonType + ", name = " + person.firstName);

        // A detached fragment or a finishing activity yields an empty list instead of reading
        // resources. The log call above already dereferences person, so person must not be null.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return new ArrayList<>();
        }

        // Resources, and below that the application, are read through the fragment field rather
        // than this instance, so that field must be set before this method runs.
        Resources res = fragment.getResources();
        ArrayList<String> options = new ArrayList<>();

        if (isAdmin && person.isPastMember()) {
            // I am Admin and this user is past member
            Logger.logMessage("TeamDetailFragment", "I am Admin: Past member");
            // A past member with no id never gets messaging entries. With an id, either
            // registration or bit 4096 enables them.
            if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(privileges, 4096))) {
                // Blocked and unblocked states are exclusive. A blocked person offers only
                // unblock; otherwise both send and block are listed.
                if (person.blocked) {
                    options.add(res.getString(R.string.unblock_messaging));
                } else {
                    options.add(res.getString(R.string.send_msg));
                    options.add(res.getString(R.string.block_messaging));
                }
            }
            // SMS is nested under the phone check, so it only appears alongside call_member, and
            // only with bit 8192.
            if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                options.add(res.getString(R.string.call_member));
                if (Person.hasPrivilege(privileges, 8192)) {
                    options.add(res.getString(R.string.send_sms));
                }
            }
            if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                options.add(res.getString(R.string.call_guardian));
            }

            // Adding to contacts needs at least one phone number or email and is never offered for
            // the viewer's own entry.
            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }

        } else if (person.isInactive() && Person.hasPrivilege(privileges, 8192)) {
            // I have manage team privilege
            Logger.logMessage("TeamDetailFragment", "I have manage team privilege: Inactive member");
            // This branch is reached by any viewer holding bit 8192 (1 << 13), not only admins, as
            // long as the admin past-member case did not match first. An inactive member then
            // offers only activate and delete.
            options.add(res.getString(R.string.activate_member));
            options.add(res.getString(R.string.delete_member));

        } else if (isAdmin) {
            // I am Admin
            Logger.logMessage("TeamDetailFragment", "I am Admin");

            // The activity's application is cast to MainApplication. A null wrapper only disables
            // the child check.
            PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();

            // whether the signed-in user is a registered parent of this person
            boolean isMyChild = false;
            // isMyChild becomes true when any listed parent id resolves to a registered parent
            // whose id matches the stored member id, ignoring case. Example: parentIds ["a", "b"],
            // with getParent("b") registered as "M7" and stored id "m7", gives true. On a
            // member-only team it stays false in this branch, while the member branches compute it
            // regardless. A null wrapper or an empty parent list also leaves it false.
            if (!isMemberOnlyTeam && personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                String myMemberId = PreferenceStore.getUserMemberId();
                Person parent;
                for (String parentId : person.parentIds) {
                    parent = personWrapper.getParent(parentId);
                    // A null stored member id makes equalsIgnoreCase return false, so no parent
                    // matches.
                    if (parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(myMemberId)) {
                        isMyChild = true;
                        break;
                    }
                }
            }

            if (person.isRegistered()) {
                // Registered user
                Logger.logMessage("TeamDetailFragment", "I am Admin: User is registered");
                if (!isYou) {
                    // Its not me
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                    if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                        options.add(res.getString(R.string.call_member));
                        if (Person.hasPrivilege(privileges, 8192)) {
                            options.add(res.getString(R.string.send_sms));
                        }
                    }
                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(res.getString(R.string.call_guardian));
                    }
                } else {
                    // Its me
                    Logger.logMessage("TeamDetailFragment", "I am Admin: Its ME :)");
                    // add_child is offered only on the viewer's own entry, when that entry has no
                    // parent and the team is not member-only.
                    if (!isMemberOnlyTeam && !person.hasAnyParent()) {
                        options.add(res.getString(R.string.add_child));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Admin: User is Un registered");
                if (!TextUtils.isEmpty(person.id) && Person.hasPrivilege(privileges, 4096)) {
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                }
                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                    options.add(res.getString(R.string.call_member));
                    if (Person.hasPrivilege(privileges, 8192)) {
                        options.add(res.getString(R.string.send_sms));
                    }
                }
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(res.getString(R.string.call_guardian));
                }
            }

            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }
            // Admins always see members_details and volunteer_hours, whoever the target is.
            options.add(res.getString(R.string.members_details));

            if (person.hasAnyParent() && !isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Admin: Parent found");
                options.add(res.getString(R.string.view_parent_info));
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Admin: No Parent found");
            }
            if (!isMemberOnlyTeam && !isYou && isMyChild) {
                options.add(res.getString(R.string.add_parent));
            }

            // Dues appear only in the admin branch. The viewer must be a member and not a
            // follower. The target must be the viewer or the viewer's child, or the viewer must
            // hold bit 16777216 (1 << 24). An admin who is not also a member never sees this
            // entry.
            if (!person.isInactive() && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 16777216))) {
                options.add(res.getString(R.string.view_dues_and_payments));
            }
            // Track items needs an active player with itemsPending set. The viewer must be a
            // member who is that player or a parent, or who holds bit 8192. The same test is
            // repeated in both member branches, so any change has to be made in all three places.
            if (person.isPlayer() && !person.isInactive() && person.itemsPending && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
                options.add(res.getString(R.string.team_track_items));
            }
            options.add(res.getString(R.string.volunteer_hours));

            // An admin cannot delete their own entry from here; leave_team takes the place of the
            // delete entries.
            if (!isYou) {
                if (!person.noImage) {
                    options.add(res.getString(R.string.view_image));
                }
                options.add(res.getString(R.string.delete_member));
                options.add(res.getString(R.string.delete_multiple_member));
            } else {
                options.add(res.getString(R.string.leave_team));
            }

        } else if (isMember && isLoading) {
            // I am member with privileges
            Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges");

            PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();

            boolean isMyChild = false;
            if (personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                String myMemberId = PreferenceStore.getUserMemberId();
                Person parent;
                for (String parentId : person.parentIds) {
                    parent = personWrapper.getParent(parentId);
                    if (parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(myMemberId)) {
                        isMyChild = true;
                        break;
                    }
                }
            }

            if (person.isRegistered()) {
                // Registered user
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : User is registered");
                if (!isYou) {
                    // Its not me
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                    if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                        options.add(res.getString(R.string.call_member));
                        if (Person.hasPrivilege(privileges, 8192)) {
                            options.add(res.getString(R.string.send_sms));
                        }
                    }
                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(res.getString(R.string.call_guardian));
                    }
                } else {
                    // Its me
                    Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : Its ME :)");
                    if (!isMemberOnlyTeam && !person.hasAnyParent()) {
                        options.add(res.getString(R.string.add_child));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : User is Un registered");
                if (!TextUtils.isEmpty(person.id) && Person.hasPrivilege(privileges, 4096)) {
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                }
                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                    options.add(res.getString(R.string.call_member));
                    if (Person.hasPrivilege(privileges, 8192)) {
                        options.add(res.getString(R.string.send_sms));
                    }
                }
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(res.getString(R.string.call_guardian));
                }
            }

            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }

            // This chain adds at most one members_details entry. Targets flagged admin never
            // qualify through a privilege bit. A coach needs bit 1, a player bit 4 and an other
            // member bit 64. A registered parent viewing their own player child gets it through
            // the last arm.
            if (!person.admin && person.isCoach() && Person.hasPrivilege(privileges, 1)) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to add coach");
                options.add(res.getString(R.string.members_details));
            } else if (!person.admin && person.isPlayer() && Person.hasPrivilege(privileges, 4)) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to add player");
                options.add(res.getString(R.string.members_details));
            } else if (!person.admin && person.isOtherMember() && Person.hasPrivilege(privileges, 64)) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to add other");
                options.add(res.getString(R.string.members_details));
            } else if (!isYou && person.isPlayer() && person.hasAnyParent() && isMyChild) {
                options.add(res.getString(R.string.members_details));
            }

            if (person.hasAnyParent() && !isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : Parent found");
                options.add(res.getString(R.string.view_parent_info));
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : NO Parent found");
            }
            if (!isMemberOnlyTeam && !isYou && isMyChild) {
                options.add(res.getString(R.string.add_parent));
            }

            if (person.isPlayer() && !person.isInactive() && person.itemsPending && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
                options.add(res.getString(R.string.team_track_items));
            }
            // Outside the admin branch, volunteer hours need bit 8192, the viewer's own entry, or
            // the viewer's child.
            if (Person.hasPrivilege(privileges, 8192) || isYou || isMyChild) {
                options.add(res.getString(R.string.volunteer_hours));
            }
            if (!isYou) {
                if (!person.noImage) {
                    options.add(res.getString(R.string.view_image));
                }
                // Removal mirrors the chain above with bits 2, 8 and 128. Admin targets can never
                // be removed from this branch, and the viewer's own entry gets leave_team instead.
                if (!person.admin) {
                    if (person.isCoach() && Person.hasPrivilege(privileges, 2)) {
                        Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to remove coach");
                        options.add(res.getString(R.string.delete_member));
                        options.add(res.getString(R.string.delete_multiple_member));
                    } else if (person.isPlayer() && Person.hasPrivilege(privileges, 8)) {
                        Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to remove player");
                        options.add(res.getString(R.string.delete_member));
                        options.add(res.getString(R.string.delete_multiple_member));
                    } else if (person.isOtherMember() && Person.hasPrivilege(privileges, 128)) {
                        Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to remove other");
                        options.add(res.getString(R.string.delete_member));
                        options.add(res.getString(R.string.delete_multiple_member));
                    }
                }
            } else {
                options.add(res.getString(R.string.leave_team));
            }

        } else if (isMember) {
            // I am member without privileges
            PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();

            // This branch adds no delete entries. members_details is offered only for the viewer's
            // own child when that child is a player.
            boolean isMyChild = false;
            if (personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                String myMemberId = PreferenceStore.getUserMemberId();
                Person parent;
                for (String parentId : person.parentIds) {
                    parent = personWrapper.getParent(parentId);
                    if (parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(myMemberId)) {
                        isMyChild = true;
                        break;
                    }
                }
            }

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Member: User is registered");
                if (!isYou) {
                    // Its not me
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                    if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                        options.add(res.getString(R.string.call_member));
                        if (Person.hasPrivilege(privileges, 8192)) {
                            options.add(res.getString(R.string.send_sms));
                        }
                    }
                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(res.getString(R.string.call_guardian));
                    }
                } else {
                    // Its me
                    Logger.logMessage("TeamDetailFragment", "I am Member: Its ME :)");
                    if (!isMemberOnlyTeam && !person.hasAnyParent()) {
                        options.add(res.getString(R.string.add_child));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: User is Un registered");
                if (!TextUtils.isEmpty(person.id) && Person.hasPrivilege(privileges, 4096)) {
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                }
                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                    options.add(res.getString(R.string.call_member));
                    if (Person.hasPrivilege(privileges, 8192)) {
                        options.add(res.getString(R.string.send_sms));
                    }
                }
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(res.getString(R.string.call_guardian));
                }
            }

            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }

            if (!isYou && person.isPlayer() && person.hasAnyParent() && isMyChild) {
                options.add(res.getString(R.string.members_details));
            }

            if (person.hasAnyParent() && !isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Member: Parent found");
                options.add(res.getString(R.string.view_parent_info));
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: NO Parent found");
            }
            if (!isMemberOnlyTeam && !isYou && isMyChild) {
                options.add(res.getString(R.string.add_parent));
            }

            if (person.isPlayer() && !person.isInactive() && person.itemsPending && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
                options.add(res.getString(R.string.team_track_items));
            }
            if (Person.hasPrivilege(privileges, 8192) || isYou || isMyChild) {
                options.add(res.getString(R.string.volunteer_hours));
            }
            if (!isYou && !person.noImage) {
                options.add(res.getString(R.string.view_image));
            }
            if (isYou) {
                options.add(res.getString(R.string.leave_team));
            }
        }
        return options;
    }

    /**
     * Creates one MemberRemover on first use and returns the same instance afterwards.
     */
    private MemberRemover getMenuHelper() {
        if (this.loader == null) {
            this.loader = new MemberRemover();
        }
        return this.loader;
    }

    /**
     * firstPosition is this section's own adapter position. previousPosition and nextPosition stay
     * -1 until they are linked to neighbouring sections.
     *
     * A section of the member grid. firstPosition is the index of its first person in the flat
     * list. previousPosition and nextPosition stay -1 until a neighbouring section is known.
     *
     * A header in the wrapped list. firstPosition is the inner item it precedes, and
     * adjustedPosition is its own outer position. previousPosition and nextPosition hold the
     * neighbouring headers' adjusted positions, with -1 where there is none.
     */
    private class SectionHeader{
        CharSequence title;

        int previousPosition;
        int nextPosition;
        int firstPosition;

        int adjustedPosition = 0;
        int sectionIndex;

        /**
         * Neighbour positions start at -1, meaning no previous or next section, until
         * renderTeamMembers links the headers.
         */
        SectionHeader(int firstPosition, CharSequence title){

            this.firstPosition = firstPosition;
            this.title = title;

            this.previousPosition = -1;
            this.nextPosition = -1;
        }

    }

    /**
     * Builds the action labels for a parent row, in display order, based on the viewer's role:
     * admin, member with isLoading set, or plain member. A viewer who is none of these gets an
     * empty list. The "position" argument does not affect the result.
     */
    private ArrayList<String> getParentOptions(Person person, boolean isUserSelf, int position) {

        Logger.logMessage("TeamDetailFragment", "getParentOptions()");

        // Resources come from the "fragment" field, not from this, so that field must be set
        // before this method runs.
        Resources resources = fragment.getResources();

        ArrayList<String> options = new ArrayList<String>();

        if (isAdmin) {
            Logger.logMessage("TeamDetailFragment", "I am Admin");

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Admin: Parent is registered");

                if (!isUserSelf) {

                    // Unblock and the send/block pair never appear together: a blocked person is
                    // only offered unblock.
                    if (person.blocked) {

                        options.add(resources
                                .getString(R.string.unblock_messaging));

                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources
                                .getString(R.string.block_messaging));
                    }

                    // The call option needs at least one phone number. SMS sits inside that check,
                    // so it is never offered without call.
                    if (!TextUtils.isEmpty(person.phone)
                            || !TextUtils.isEmpty(person.secondaryPhone)) {

                        options.add(resources.getString(R.string.call_member));

                        /* Is SMS Supported */
                        if (Person.hasPrivilege(privileges, 8192)) {

                            options.add(resources.getString(R.string.send_sms));
                        }
                    }

                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                            || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(resources
                                .getString(R.string.call_guardian));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Admin: Parent is Un registered");

                // An unregistered parent can be messaged only when they have an id and the
                // viewer's privileges include flag 4096.
                if (!TextUtils.isEmpty(person.id)
                        && Person.hasPrivilege(privileges, 4096)) {

                    if (person.blocked) {
                        options.add(resources.getString(R.string.unblock_messaging));
                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources.getString(R.string.block_messaging));
                    }
                }

                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {

                    options.add(resources.getString(R.string.call_member));

                    /* Is SMS Supported */
                    if (Person.hasPrivilege(privileges, 8192)) {

                        options.add(resources.getString(R.string.send_sms));
                    }
                }

                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                        || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(resources.getString(R.string.call_guardian));
                }
            }

            if (!isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Admin: I can add child to parent");
                options.add(resources.getString(R.string.add_child));
            }

            // Add to contact needs at least one phone or email and is never offered on the
            // viewer's own row.
            if (!isUserSelf
                    && (!TextUtils.isEmpty(person.phone)
                    || !TextUtils.isEmpty(person.secondaryPhone)
                    || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {

                options.add(resources.getString(R.string.add_to_contact));
            }

            // Dues need an active person, a viewer who is a member but not a follower, and either
            // the viewer's own row or flag 16777216 (1 << 24).
            if (!person.isInactive() && !isFollower && isMember && (person.isMemberIsYou() || Person.hasPrivilege(privileges, 16777216))) {
                options.add(resources.getString(R.string.view_dues_and_payments));
            }

            // Inside the admin branch this holds, so admins always get the volunteer-hours entry.
            if (isAdmin) {
                options.add(resources.getString(R.string.volunteer_hours));
            }

            if (!isUserSelf && !person.noImage) {
                options.add(resources.getString(R.string.view_image));
            }

            options.add(resources.getString(R.string.parent_details));

            // Delete entries appear only for other people, and leave team only for the viewer's
            // own row, so the two never appear together.
            if(!isUserSelf) {

                options.add(resources.getString(R.string.delete_parent));
                options.add(resources.getString(R.string.delete_multiple_member));
            }

            if (isUserSelf) {
                options.add(resources.getString(R.string.leave_team));
            }
        } else if (isMember && isLoading) {

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Privileged Member: Parent is registered");

                if (!isUserSelf) {

                    if (person.blocked) {

                        options.add(resources
                                .getString(R.string.unblock_messaging));

                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources
                                .getString(R.string.block_messaging));
                    }

                    if (!TextUtils.isEmpty(person.phone)
                            || !TextUtils.isEmpty(person.secondaryPhone)) {

                        options.add(resources.getString(R.string.call_member));

                        /* Is SMS Supported */
                        if (Person.hasPrivilege(privileges, 8192)) {

                            options.add(resources.getString(R.string.send_sms));
                        }
                    }

                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                            || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(resources
                                .getString(R.string.call_guardian));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Privileged Member: Parent is Un registered");

                if (!TextUtils.isEmpty(person.id)
                        && Person.hasPrivilege(privileges, 4096)) {

                    if (person.blocked) {
                        options.add(resources.getString(R.string.unblock_messaging));
                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources.getString(R.string.block_messaging));
                    }
                }

                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {

                    options.add(resources.getString(R.string.call_member));

                    /* Is SMS Supported */
                    if (Person.hasPrivilege(privileges, 8192)) {

                        options.add(resources.getString(R.string.send_sms));
                    }
                }

                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                        || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(resources.getString(R.string.call_guardian));
                }
            }

            if (!isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Privileged Member: I can add child to parent");
                options.add(resources.getString(R.string.add_child));
            }

            if (Person.hasPrivilege(privileges, 8192)
                    || isUserSelf) {
                options.add(resources.getString(R.string.volunteer_hours));
            }

            if (!isUserSelf
                    && (!TextUtils.isEmpty(person.phone)
                    || !TextUtils.isEmpty(person.secondaryPhone)
                    || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {

                options.add(resources.getString(R.string.add_to_contact));
            }

            if (!person.admin
                    && Person.hasPrivilege(privileges, 16)) {
                options.add(resources.getString(R.string.parent_details));
            }

            if (!isUserSelf && !person.noImage) {
                options.add(resources.getString(R.string.view_image));
            }

            if (!isUserSelf
                    && !person.admin
                    && Person.hasPrivilege(privileges, 32)) {
                options.add(resources.getString(R.string.delete_parent));
                options.add(resources.getString(R.string.delete_multiple_member));
            }

            if (isUserSelf) {
                options.add(resources.getString(R.string.leave_team));
            }
        } else if (isMember) {

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Member: Parent is registered");

                if (!isUserSelf) {

                    if (person.blocked) {

                        options.add(resources
                                .getString(R.string.unblock_messaging));

                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources
                                .getString(R.string.block_messaging));
                    }

                    if (!TextUtils.isEmpty(person.phone)
                            || !TextUtils.isEmpty(person.secondaryPhone)) {

                        options.add(resources.getString(R.string.call_member));

                        /* Is SMS Supported */
                        if (Person.hasPrivilege(privileges, 8192)) {

                            options.add(resources.getString(R.string.send_sms));
                        }
                    }

                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                            || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(resources
                                .getString(R.string.call_guardian));
                    }
                } else if (!isMemberOnlyTeam) {
                    Logger.logMessage("TeamDetailFragment", "I am Member: Its ME :)");
                    options.add(resources.getString(R.string.add_child));
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: Parent is Un registered");

                if (!TextUtils.isEmpty(person.id)
                        && Person.hasPrivilege(privileges, 4096)) {

                    if (person.blocked) {
                        options.add(resources.getString(R.string.unblock_messaging));
                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources.getString(R.string.block_messaging));
                    }
                }

                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {

                    options.add(resources.getString(R.string.call_member));

                    /* Is SMS Supported */
                    if (Person.hasPrivilege(privileges, 8192)) {

                        options.add(resources.getString(R.string.send_sms));
                    }
                }

                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                        || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(resources.getString(R.string.call_guardian));
                }
            }

            if (Person.hasPrivilege(privileges, 8192)
                    || isUserSelf) {
                options.add(resources.getString(R.string.volunteer_hours));
            }

            if (!isUserSelf
                    && (!TextUtils.isEmpty(person.phone)
                        || !TextUtils.isEmpty(person.secondaryPhone)
                        || !EmailUtils.isEmpty(person.primaryEmail)
                        || !EmailUtils.isEmpty(person.secondaryEmail))) {

                options.add(resources.getString(R.string.add_to_contact));
            }

            if (!isUserSelf && !person.noImage) {
                options.add(resources.getString(R.string.view_image));
            }

            if (isUserSelf) {
                options.add(resources.getString(R.string.leave_team));
            }
        }
        return options;
    }

    /**
     * Does nothing unless headerUpdatesPaused is true and both the layout manager and
     * memberAdapter exist.
     */
    private void updateStickyHeader() {

        if(headerUpdatesPaused && gridLayoutManager != null && memberAdapter != null) {

            int firstVisibleItemPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // the header is then left unchanged.
            if(firstVisibleItemPosition >= 0) {

                // On a section row, shows its title and wires the arrow buttons. On an item row,
                // the adapter position is mapped through toInnerPosition before sectionAdapter is
                // asked for the title.
                if (memberAdapter.isSection(firstVisibleItemPosition)) {

                    // First Visible Item is a Header
                    dateHeaderText.setText(memberAdapter.getSectionTitle(firstVisibleItemPosition));

                    // Previous header exists?
                    if(memberAdapter.sections.get(firstVisibleItemPosition).previousPosition != -1){

                        fragment.previousHeaderButton.setVisibility(View.VISIBLE);
                        fragment.previousHeaderButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The listener reads the section at the position captured when it
                                // was bound. The header is recomputed 300 ms later from the new
                                // first visible row.
                                gridLayoutManager.scrollToPositionWithOffset(memberAdapter.sections.get(firstVisibleItemPosition).previousPosition, 0);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStickyHeader();
                                    }
                                }, 300);
                            }
                        });
                    }
                    else{
                        // INVISIBLE keeps the button's space in the layout. Clearing the listener
                        // stops an old jump target from firing.
                        fragment.previousHeaderButton.setVisibility(View.INVISIBLE);
                        fragment.previousHeaderButton.setOnClickListener(null);
                    }

                    // Next header exists?
                    if(memberAdapter.sections.get(firstVisibleItemPosition).nextPosition != -1){

                        fragment.downArrow.setVisibility(View.VISIBLE);
                        fragment.downArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                gridLayoutManager.scrollToPositionWithOffset(memberAdapter.sections.get(firstVisibleItemPosition).nextPosition, 0);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStickyHeader();
                                    }
                                }, 300);
                            }
                        });
                    }
                    else{
                        fragment.downArrow.setVisibility(View.INVISIBLE);
                        fragment.downArrow.setOnClickListener(null);
                    }
                }
                else{
                    dateHeaderText.setText(sectionAdapter.getItemTitle(memberAdapter.toInnerPosition(firstVisibleItemPosition)));
                }

                // The header layout is shown only when its text is non-empty. This method never
                // hides it again.
                if (!TextUtils.isEmpty(dateHeaderText.getText().toString())) {
                    dateHeaderLayout.setVisibility(View.VISIBLE);
                    // bringToFront keeps the header drawn above the list.
                    dateHeaderLayout.bringToFront();
                }
            }
        }
    }

    private void initActionBarItems() {

        Logger.logMessage("TeamDetailFragment", "initActionbarItems()");

        // The action bar call is made only when the host is an AppCompatActivity; for other hosts
        // it is skipped.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns true for a null child. For a registered parent, returns true when the list holds a
     * registered entry with the same id, ignoring case. A null or empty list, or any other child,
     * gives false. A registered entry with a null id throws.
     */
    private boolean containsRegisteredParent(Person child, List<Person> list) {

        if (child == null) {
            return true;
        }

        if (child.isParent() && child.isRegistered()) {

            if (list != null && !list.isEmpty()) {

                for (Person person : list) {

                    if (person.isRegistered() && person.id.equalsIgnoreCase(child.id)) {
                        return true;
                    }
                }

            } else {
                return false;
            }

        }

        return false;
    }

    /**
     * The owner person and application.person are set to the same instance that was passed in. The
     * member screens pass new Person objects instead.
     */
    final void openCoachDetail(Person person, int requestCode) {

        this.deleteRequestCode = requestCode;

        // Requires the fragment to be attached; getActivity() is null otherwise.
        final MainApplication application = (MainApplication) fragment.getActivity().getApplication();

        application.setOwnerPerson( person );
        application.person = person;

        final Intent intent = new Intent(fragment.getActivity(), CoachDetailActivity.class);

        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("CoachDetailActivity#TEAM_NAME", teamName);
        intent.putExtra("CoachDetailActivity#TEAM_CODE", teamCode);
        intent.putExtra("CoachDetailActivity#PAYMENT_RECIPIENT", paymentRecipient);
        intent.putExtra("CoachDetailActivity#CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("CoachDetailActivity#TEAM_CATEGORY", teamCategory);
        intent.putExtra("CoachDetailActivity#IS_ADMIN", isAdmin);
        intent.putExtra("CoachDetailActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

        // The team JSON extra is added only when the wrapper and its team exist, so the receiver
        // must cope with it being absent.
        if(personWrapper != null && personWrapper.mTeam != null) {

            final Gson gson = new Gson();
            intent.putExtra("CoachDetailActivity#TEAM_INFO_JSON", gson.toJson(personWrapper.mTeam));
        }

        // All three detail screens use request code 4, whatever requestCode was passed in.
        startActivityForResult(intent, 4);
    }

    /**
     * Does nothing when the application has no wrapper or team. Only the current team is offered
     * as a message target.
     */
    private void sendMessageToMembers(){

        final ArrayList<TeamToSendMsg> teams = new ArrayList<>();

        final MainApplication application = (MainApplication) fragment.getActivity().getApplication();

        final PersonWrapper wrapper = application.getPersonWrapper();

        if (wrapper != null && wrapper.mTeam != null) {

            final Team currentTeam = wrapper.mTeam;
            teams.add(new TeamToSendMsg(currentTeam));

            application.setTeamsToSendAlt(teams);

            ArrayList<Person> remoevdYou = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(wrapper.getAllMembers()));

            // A null result from removeYou is treated as an empty list, so the size check below
            // cannot throw.
            if (remoevdYou == null) {
                remoevdYou = new ArrayList<>(1);
            }

            final List<Group> groups = wrapper.mTeam.groups;

            if (groups != null && !groups.isEmpty()) {

                // Groups are copied into a new list before being handed to the application.
                final ArrayList<Group> someGroups = new ArrayList<>();

                for (Group someGroup : wrapper.mTeam.groups) {
                    someGroups.add(someGroup);
                }

                application.setGroups(someGroups);
            }

            // && binds tighter than ||, so the member list opens when there are people or at least
            // one group. Otherwise an explanatory dialog is shown.
            if (remoevdYou.size() > 0 || application.getGroups() != null && application.getGroups().size() > 0) {

                SendMessageActivity.clearSavedPreferences();

                application.setPeople(remoevdYou);

                final Intent intent = new Intent( fragment.getActivity(), MemberListToSendMsgActivity.class);

                intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", teamId);
                intent.putExtra("MemberListToSendMsgActivity#PRIVILEGE", privileges);
                // The cast stores a byte extra, so the receiver must read it as a byte; an int
                // read would return its default.
                intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 0);

                startActivity(intent);

            } else {

                // The capacity matches the two strings put below.
                final Bundle bundle = new Bundle(2);
                bundle.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(
                        R.string.app_name));
                bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(
                        R.string.no_registered_user_to_send_msg));

                showCustomDialog(1, bundle);
            }
        }
    }

    /**
     * The primary person and application.person each receive their own new Person built from the
     * row, not the row object itself.
     */
    final void openMemberDetails(Person person, int requestCode) {

        this.deleteRequestCode = requestCode;

        MainApplication application = (MainApplication) getActivity().getApplication();

        application.setPrimaryPerson( new Person(person) );
        application.person = new Person(person);

        Intent intent = new Intent(getActivity(), MemberDetailsActivity.class);

        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("MemberDetailsActivity#TEAM_NAME", teamName);
        intent.putExtra("MemberDetailsActivity#TEAM_CODE", teamCode);
        intent.putExtra("MemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
        intent.putExtra("MemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("MemberDetailsActivity#BOOLEAN_EXTRA_IS_PARENT", person.isParent());

        intent.putExtra("MemberDetailsActivity#IS_ADMIN", isAdmin);
        intent.putExtra("MemberDetailsActivity#TEAM_CATEGORY", teamCategory);

        intent.putExtra("MemberDetailsActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

        // The parent check runs only when the viewer lacks flag 4, the row is not the viewer, and
        // the row is a player with a parent.
        if (!Person.hasPrivilege(privileges, 4) && !person.isMemberIsYou() && person.isPlayer() && person.hasAnyParent() ) {

            boolean isParentOfThisMember = false;

            PersonWrapper wrapper = application.getPersonWrapper();

            if( wrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {

                String userMemberId = PreferenceStore.getUserMemberId();

                Person parent;

                for (String parentId : person.parentIds) {

                    parent = wrapper.getParent(parentId);

                    // Parent ids are matched against the stored user member id, ignoring case.
                    // Unregistered or unknown parents never match.
                    if( parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(userMemberId)){

                        isParentOfThisMember = true;
                        break;
                    }
                }
            }

            // The extra is put only when true, so its absence must mean false to the receiver.
            if( isParentOfThisMember ) {
                intent.putExtra("MemberDetailsActivity#IS_PARENT_OF_THIS_MEMBER", true);
            }
        }

        startActivityForResult(intent, 4);
    }

    /**
     * Same setup as openMemberDetails, but without the parent check. The team category key comes
     * from the activity's constant rather than a literal.
     */
    final void openOtherMemberDetails(Person person, int requestCode) {

        this.deleteRequestCode = requestCode;

        MainApplication application = (MainApplication) getActivity()
                .getApplication();

        application.setPrimaryPerson( new Person(person) );
        application.person = new Person(person);

        Intent intent = new Intent(getActivity(), OtherMemberDetailsActivity.class);

        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("OtherMemberDetailsActivity#TEAM_NAME", teamName);
        intent.putExtra("OtherMemberDetailsActivity#TEAM_CODE", teamCode);
        intent.putExtra("OtherMemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
        intent.putExtra("OtherMemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);

        intent.putExtra("OtherMemberDetailsActivity#IS_ADMIN", isAdmin);
        intent.putExtra(OtherMemberDetailsActivity.TEAM_CATEGORY_KEY, teamCategory);

        intent.putExtra("OtherMemberDetailsActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

        startActivityForResult(intent, 4);
    }

    /**
     * Caches the row views of one member entry so they are looked up once per holder instead of on
     * every bind.
     *
     * Holder for a compact member row with name, avatar and initials views.
     *
     * Holds a member row's name, avatar and initials views so they are looked up once per row.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides ViewHolder's own itemView field; both refer to the same view.
         */
        View itemView;
        TextView nameView;
        ImageView avatarView;
        TextView initialsView;
        View rootView;

        MemberViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            rootView = itemView;
            nameView = itemView.findViewById(R.id.TextView_name);
            avatarView = itemView.findViewById(R.id.ImageView_small);
            initialsView = itemView.findViewById(R.id.TextView_member_name_initials);
        }
    }

    /**
     * A copy of a person that carries the title of the section it was listed under, such as the
     * players title followed by " (5)".
     *
     * A Person built from an existing one, with an extra label.
     */
    private class LabeledPerson extends Person {
        String label;

        /**
         * Copies the person through Person's copy constructor and adds the label that getItemTitle
         * returns.
         */
        LabeledPerson(Person person, String s) {
            super(person);
            label = s;
        }
    }

    /**
     * One roster row. The first constructor makes a person row, the second a header row
     * (displayName repeats the header), the third a team row. A groupIndex or childIndex of -1
     * means there is nothing to jump to in that direction.
     *
     * A row of the member list. It is either the team row, a section header carrying its title,
     * hasRoster flag and section code, or a person tagged with the title of its section.
     *
     * One roster entry: the team card, a person with a display name, or a section header with a
     * count. groupIndex and childIndex start at -1.
     *
     * One row of the detail list. Each constructor fills a different subset of fields: a person
     * row, a section header, or the team itself. Fields a constructor leaves unset keep their Java
     * defaults.
     */
    class DetailItem {

        /**
         * These are set by renderTeamMembers. groupIndex holds the previous section's header
         * position and childIndex the next one's, with -1 when there is none.
         *
         * -1 means no position has been assigned yet. Any real index is 0 or more.
         */
        int groupIndex = -1;
        int childIndex = -1;

        boolean hasRoster;
        int count;

        String displayName;
        String header;
        Person person;
        Team team;

        DetailItem(Person person, String displayName) {
            this.displayName = displayName;
            this.person = person;
        }

        /**
         * displayName is set to the header so getTitle works for headers as well.
         */
        DetailItem(String header, boolean hasChildren, int count) {
            this.header = header;
            this.hasRoster = hasChildren;
            this.count = count;
            this.displayName = header;
        }

        /**
         * A team item leaves displayName null.
         */
        DetailItem(Team team) {
            this.team = team;
        }
    }

    private void openNotificationPreferences() {
        Intent intent = new Intent(getActivity(), NotificationPreferencesActivity.class);
        intent.putExtra("NotificationPreferencesActivity#TEAM_ID", teamId);
        // The admin flag is derived from privilege bit 8192. The same bit decides whether inactive
        // members are listed in the grid.
        intent.putExtra("NotificationPreferencesActivity#IS_ADMIN", Person.hasPrivilege(privileges, 8192));
        intent.putExtra("NotificationPreferencesActivity#IS_FOLLOWER", isFollower);
        getActivity().startActivity(intent);
    }

    private void openSendMessage() {
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        intent.putExtra("SendMessageActivity#IS_TEAM_MSG", true);
        intent.putExtra("SendMessageActivity#SCREEN_TITLE", getString(R.string.send_team_msg));
        getActivity().startActivity(intent);
    }

    private void updateRosterStickyHeader() {
        // A null adapter turns this off entirely; renderTeamMembersGrid clears the adapter after
        // building the grid.
        if (!headerUpdatesPaused && layoutManager != null && adapter != null) {
            // This is the first visible item, which may be only partly shown. It is -1 when the
            // list is empty, in which case nothing changes.
            int firstFullyVisibleItem = layoutManager.findFirstVisibleItemPosition();

            DetailItem detailItem = null;

            if (firstFullyVisibleItem >= 0) {
                detailItem = adapter.getItem(firstFullyVisibleItem);
            }
            // Position 0 never sets a header title, so the header is only filled once the list has
            // scrolled past the first row.
            if (firstFullyVisibleItem >= 1) {
                final int index = firstFullyVisibleItem;
                dateHeaderText.setText(adapter.getTitle(index));

                // An item with an empty title leaves the header in whatever visibility it already
                // had.
                if (!TextUtils.isEmpty(dateHeaderText.getText().toString())) {
                    dateHeaderLayout.setVisibility(View.VISIBLE);
                    dateHeaderLayout.bringToFront();
                }

                if (detailItem.groupIndex != -1) {
                    final DetailItem detail = detailItem;
                    fragment.previousHeaderButton.setVisibility( View.VISIBLE );
                    fragment.previousHeaderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The negative offset, 22 scaled by density, lets the target row start
                            // slightly above the top of the list.
                            layoutManager.scrollToPositionWithOffset(detail.groupIndex, -UiUtils.scaleByDensity(22) );
                            // Runs again after 300 ms so the header and arrows reflect the row
                            // that the jump lands on.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateRosterStickyHeader();
                                }
                            }, 300);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the header's layout steady. The listener is
                    // cleared so a stale index can't be used.
                    fragment.previousHeaderButton.setVisibility( View.INVISIBLE );
                    fragment.previousHeaderButton.setOnClickListener( null );
                }

                if (detailItem.childIndex != -1) {
                    final DetailItem detail = detailItem;
                    fragment.downArrow.setVisibility( View.VISIBLE );
                    fragment.downArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layoutManager.scrollToPositionWithOffset(detail.childIndex, -UiUtils.scaleByDensity(22) );
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateRosterStickyHeader();
                                }
                            }, 300);
                        }
                    });
                } else {
                    fragment.downArrow.setVisibility( View.INVISIBLE );
                    fragment.downArrow.setOnClickListener( null );
                }

            } else {
                // At the top of the list, the header is hidden only when the first row is the team
                // row.
                if ((detailItem != null) && (detailItem.team != null)) {
                    dateHeaderLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    final void openNonRegParentDetails(Person parent) {

        MainApplication app = (MainApplication) fragment.getActivity().getApplication();

        PersonWrapper data = app.getPersonWrapper();
        // The current and linked persons change only when the wrapper exists and the person has at
        // least one parent id. Otherwise the screen opens with whatever was already set.
        if ((data != null) && (parent.parentIds != null) && !parent.parentIds.isEmpty()) {
            String userMemberId = PreferenceStore.getUserMemberId();
            // Takes the first parent that is registered and whose id matches the signed-in member,
            // ignoring case. Later matches are never used.
            for (String parentId : parent.parentIds) {
                Person targetParent = data.getParent(parentId);
                if ((targetParent != null) && targetParent.isRegistered() && targetParent.id.equalsIgnoreCase(userMemberId)) {
                    app.setCurrentPerson(new Person(targetParent));
                    app.person = new Person(targetParent);
                    break;
                }
            }

            app.setLinkedPerson(new Person(parent));
        }

        Intent intent = new Intent(getActivity(), NonRegParentDetailsActivity.class);
        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", teamName);
        intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", teamCode);
        intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", true);
        // A person with no parent list reports 0 parents.
        intent.putExtra("NonRegParentDetailsActivity#PARENT_COUNT", parent.parentIds != null ? parent.parentIds.size() : 0);
        intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
        startActivity(intent);
    }

    private void openEventListScreen() {
        Logger.logLine("TeamDetailFragment", "openEventListScreen()");

        ArrayList<String> teamIds = new ArrayList<>();
        teamIds.add(teamId);
        // The schedule filter is saved before launch so the home screen's schedule tab shows only
        // this team.
        PreferenceStore.setScheduleFilterJson(new EventFilter(teamIds, null, null, null, null, (byte) 0).toJson());

        MainApplication.flagT = true;
        MainApplication.flagU = true;

        Intent intent = new Intent(fragment.getActivity(), HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 1);
        // SINGLE_TOP reuses a HomeActivity already on top instead of stacking a new one. The host
        // activity is then finished, so Back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        fragment.getActivity().finish();
    }

    private void refreshTeamDetail() {
        Logger.logMessage("TeamDetailFragment", "refreshTeamDetail()");

        // While a load is in flight, further refreshes are ignored. This method never resets the
        // flag.
        if (!fragment.isLoadingTeam) {

            fragment.isLoadingTeam = true;

            // Makes the next grid render build fresh adapters instead of reusing the old ones.
            isDetailsLoading = true;

            if (selectedFilters != null) {
                selectedFilters.clear();
            }
            getMenuHelper().loadTeamDetails(teamId, teamCode);
        }
    }

    /**
     * Builds the flat person list and its section headers in a fixed order: coaches, players,
     * parents, others, inactive members. With filtering on and a non-empty query, each section
     * keeps only the people whose name matches the query. Header counts are those filtered sizes.
     */
    private void renderTeamMembersGrid(Team team, boolean filtering) {
        Logger.logMessage("TeamDetailFragment", "renderTeamMembersGrid()");

        Resources resources = fragment.getResources();
        // Counts the people added so far, so each header's firstPosition is where its section
        // begins. For example, 2 coaches and 3 players put the parents header at 5.
        int titleInsert = 0;
        List<SectionHeader> headers = new ArrayList<>();
        List people = new ArrayList<>();

        // Each list is filtered by matching the search query against the suffixes of the name parts
        List<Person> coaches = new ArrayList<>();
        if (filtering && !TextUtils.isEmpty(searchQuery)) {
            if ((team.coaches != null) && !team.coaches.isEmpty()) {
                for (Person p : team.coaches) {
                    if (p != null) {
                        String name = p.getFullName();
                        if (!TextUtils.isEmpty(name)) {
                            ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                            for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                    // The break adds each person at most once, however many parts
                                    // of the name match.
                                    coaches.add(p);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without filtering, the team's own list is used, so the type set below is written
            // onto the team's Person objects.
            coaches = team.coaches;
        }
        if ((coaches != null) && !coaches.isEmpty()) {
            int titleId;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                // The category is compared ignoring case. "Sport" and "School" get their own
                // titles; any other category, or none, falls back to organizer and member titles.
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    // The singular title is used only when exactly one person is in the section.
                    titleId = (coaches.size() == 1) ? R.string.coach : R.string.coaches;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    titleId = (coaches.size() == 1) ? R.string.teacher : R.string.teachers;
                } else {
                    titleId = (coaches.size() == 1) ? R.string.organizer : R.string.organizers;
                }
            } else {
                titleId = (coaches.size() == 1) ? R.string.organizer : R.string.organizers;
            }

            final int seq = coaches.size();
            headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

            for (Person coach : coaches) {
                // The type is set on the original Person before the labelled copy is made.
                coach.mPersonType = 1;
                people.add(new LabeledPerson(coach, resources.getString(titleId) + " (" + seq + ")"));
                titleInsert++;
            }
        }

        List<Person> players = new ArrayList<>();
        if (filtering && !TextUtils.isEmpty(searchQuery)) {
            if ((team.players != null) && !team.players.isEmpty()) {
                nextPlayer:
                for (Person p : team.players) {
                    String name = p.getFullName();
                    if (!TextUtils.isEmpty(name)) {
                        ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                        for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                            if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                players.add(p);
                                // Moves straight on to the next player after the first match, so a
                                // player is added at most once.
                                continue nextPlayer;
                            }
                        }
                    }
                }
            }
        } else {
            players = team.players;
        }
        if ((players != null) && !players.isEmpty()) {
            int titleId;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    titleId = (players.size() == 1) ? R.string.player : R.string.players;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    titleId = (players.size() == 1) ? R.string.student : R.string.students;
                } else {
                    titleId = (players.size() == 1) ? R.string.member : R.string.members;
                }
            } else {
                titleId = (players.size() == 1) ? R.string.member : R.string.members;
            }

            final int seq = players.size();
            headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

            for (Person player : players) {
                player.mPersonType = 2;
                people.add(new LabeledPerson(player, resources.getString(titleId) + " (" + seq + ")"));
                titleInsert++;
            }
        }

        // Member-only teams never show a parents section, even when parents exist.
        if (!isMemberOnlyTeam) {
            List<Person> parents = new ArrayList<>();
            if (filtering && !TextUtils.isEmpty(searchQuery)) {
                if ((team.parents != null) && !team.parents.isEmpty()) {
                    for (Person p : team.parents) {
                        if (p != null) {
                            String name = p.getFullName();
                            if (!TextUtils.isEmpty(name)) {
                                ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                                for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                                    if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                        parents.add(p);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                parents = team.parents;
            }
            if ((parents != null) && !parents.isEmpty()) {
                int titleId = (parents.size() == 1) ? R.string.parent : R.string.parents;

                final int seq = parents.size();
                headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

                for (Person parent : parents) {
                    parent.mPersonType = 3;
                    people.add(new LabeledPerson(parent, resources.getString(titleId) + " (" + seq + ")"));
                    titleInsert++;
                }
            }
        }

        List<Person> others = new ArrayList<>();
        if (filtering && !TextUtils.isEmpty(searchQuery)) {
            if ((team.others != null) && !team.others.isEmpty()) {
                for (Person p : team.others) {
                    String name = p.getFullName();
                    if (!TextUtils.isEmpty(name)) {
                        ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                        for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                            if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                others.add(p);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            others = team.others;
        }
        if ((others != null) && !others.isEmpty()) {
            int titleId = (others.size() == 1) ? R.string.other : R.string.others;
            final int seq = others.size();
            headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

            for (Person other : others) {
                other.mPersonType = 4;
                people.add(new LabeledPerson(other, resources.getString(titleId) + " (" + seq + ")"));
                titleInsert++;
            }
        }

        // Inactive members are listed only for users holding privilege bit 8192.
        if (Person.hasPrivilege(privileges, 8192)) {
            List<Person> inactiveMembers = new ArrayList<>();
            if (filtering && !TextUtils.isEmpty(searchQuery)) {
                if ((team.inactiveMembers != null) && !team.inactiveMembers.isEmpty()) {
                    for (Person p : team.inactiveMembers) {
                        String name = p.getFullName();
                        if (!TextUtils.isEmpty(name)) {
                            ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                            for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                    inactiveMembers.add(p);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                inactiveMembers = team.inactiveMembers;
            }
            if ((inactiveMembers != null) && !inactiveMembers.isEmpty()) {
                int titleId = (inactiveMembers.size() == 1) ? R.string.inactive_member : R.string.inactive_members;

                final int seq = inactiveMembers.size();
                headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

                for (Person inactive : inactiveMembers) {
                    inactive.mPersonType = 7;
                    people.add(new LabeledPerson(inactive, resources.getString(titleId) + " (" + seq + ")"));
                }
            }
        }

        // With nobody to show, the sticky header is hidden.
        if (people.isEmpty()) {
            dateHeaderLayout.setVisibility(View.GONE);
        }

        // The grid layout manager is created once, with its column count taken from resources, and
        // reused on later renders.
        if (gridLayoutManager == null) {
            gridLayoutManager = new NpaGridLayoutManager(fragment.getActivity(), getResources().getInteger(R.integer.grid_column_count));
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateStickyHeader();
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Adapters are reused only when they exist and no details load has just finished. After a
        // refresh, new ones are built.
        if ((fragment.sectionAdapter != null) && !fragment.isDetailsLoading) {
            fragment.sectionAdapter.setPeople(people);
        } else {
            fragment.sectionAdapter = fragment.new MemberGridAdapter(fragment.getActivity(), people);
        }
        if ((fragment.memberAdapter != null) && !fragment.isDetailsLoading) {
            fragment.memberAdapter.setSections(headers.toArray(new SectionHeader[headers.size()]));
            // The reused outer adapter already sits on the RecyclerView, so it only needs the new
            // sections and inner adapter.
            fragment.memberAdapter.bindInnerAdapter(fragment.sectionAdapter);
        } else {
            fragment.memberAdapter = Objects.requireNonNull(fragment).new MemberAdapter( fragment.getActivity(), R.layout.list_title, R.id.text_view_title, fragment.sectionAdapter);
            fragment.memberAdapter.setSections(headers.toArray(new SectionHeader[headers.size()]));
            // Only a newly built outer adapter has to be attached to the RecyclerView.
            fragment.recyclerView.setAdapter(fragment.memberAdapter);
        }
        // Clearing the roster adapter stops updateRosterStickyHeader from working against this grid.
        adapter = null;

        fragment.isDetailsLoading = false;
    }

    /**
     * Rebuilds the whole row list from the team. Row order is the team row, then coaches, players,
     * parents (skipped for member-only teams), others, and inactive members. adminCount,
     * activeMembers and inactiveMembers are reset here and count only the people that survive
     * search and filters.
     */
    private void renderTeamMembers(Team team, boolean isSearching) {
        Logger.d("TeamDetailFragment", "renderTeamMembersList()");
        String currentUserMemberId = PreferenceStore.getUserMemberId();
        List<SectionHeader> sectionHeaders = new ArrayList<>();
        ArrayList<DetailItem> detailItems = new ArrayList<>();

        // The team row is left out only while a non-empty search query is active, so section
        // positions start at 0 instead of 1 in that case.
        if (!isSearching || TextUtils.isEmpty(searchQuery)) {
            detailItems.add(new DetailItem(team)); // Team details row at the top
        }

        boolean filterAdmin = false, filterRegistered = false, filterUnregistered = false, filterParent = false, filterDuesPending = false;
        adminCount = 0;
        activeMembers = 0;
        inactiveMembers = 0;
        followerCount = team.noOfFollowers;
        // Filter codes are 0 admin, 1 registered, 2 unregistered, 3 parent and 4 dues pending.
        // Member-only teams offer no parent option, so there 3 is dues pending. Duplicate codes
        // only set the same flag again.
        if (selectedFilters != null && selectedFilters.size() > 0) {
            for (int i = 0; i < selectedFilters.size(); i++) {
                if (selectedFilters.get(i) == 0) filterAdmin = true;
                if (selectedFilters.get(i) == 1) filterRegistered = true;
                else if (selectedFilters.get(i) == 2) filterUnregistered = true;
                else if (selectedFilters.get(i) == 3 && !isMemberOnlyTeam) filterParent = true;
                else if (selectedFilters.get(i) == 3 || selectedFilters.get(i) == 4) filterDuesPending = true;
            }
        }
        List<Person> coaches = new ArrayList<>();
        if (isSearching && !TextUtils.isEmpty(searchQuery)) {
            if (team.coaches != null && !team.coaches.isEmpty()) {
                for (Person p : team.coaches) {
                    if (p == null) continue;
                    String name = p.getFullName();
                    if (TextUtils.isEmpty(name)) continue;
                    ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                    for (String item : UiUtils.buildSuffixes(items)) {
                        // A person matches when any string UiUtils.buildSuffixes returns for the
                        // space-split name starts with the query. The comparison ignores case,
                        // using the default locale.
                        if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                            coaches.add(p);
                            break;
                        }
                    }
                }
            }
        } else coaches = team.coaches;
        // Filters are OR'ed: a person is kept if any selected filter matches, and the else-if
        // chain adds each person at most once. The parent filter is not checked for coaches,
        // parents or others, so a parent-only filter empties those sections.
        if (coaches != null && !coaches.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
            List<Person> matching = new ArrayList<>();
            for (Person p : coaches) {
                if (filterAdmin && p.admin) matching.add(p);
                else if (filterRegistered && p.isRegistered()) matching.add(p);
                else if (filterUnregistered && !p.isRegistered()) matching.add(p);
                else if (filterDuesPending && !p.nodues) matching.add(p);
            }
            coaches = matching;
        }
        if (coaches != null && !coaches.isEmpty()) {
            int title = R.string.organizers;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                // This is a case-insensitive match on "Sport" or "School". Any other or empty
                // category falls back to the generic organizer titles.
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    title = coaches.size() == 1 ? R.string.coach : R.string.coaches;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    title = coaches.size() == 1 ? R.string.teacher : R.string.teachers;
                } else {
                    title = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                }
            } else {
                title = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
            }
            // firstPosition is taken before the header row is added, so it is the header's own
            // index. With the team row present, the first header sits at 1.
            sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + coaches.size() + ")"));
            // The trailing int identifies the section kind: 2 coaches, 1 players, 4 parents, 3
            // others. Inactive members also use 1, and their hasRoster flag is always false.
            detailItems.add(new DetailItem(getResources().getString(title) + " (" + coaches.size() + ")", (canEdit && isMember) ? true : false, 2));
            for (Person p : coaches) {
                // mPersonType is written onto the Person objects held by the team, not onto copies
                // made here. The values are 1 coach, 2 player, 3 parent, 4 other and 7 inactive.
                p.mPersonType = 1;
                if (p.admin) ++adminCount;
                if (p.isRegistered()) ++activeMembers;
                else ++inactiveMembers;
                detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + coaches.size() + ")")); // For coaches
                applyCurrentUserRole(p, currentUserMemberId);
            }
        }

        List<Person> players = new ArrayList<>();
        if (isSearching && !TextUtils.isEmpty(searchQuery)) {
            if (team.players != null && !team.players.isEmpty()) {
                for (Person p : team.players) {
                    String name = p.getFullName();
                    if (TextUtils.isEmpty(name)) continue;
                    ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                    for (String item : UiUtils.buildSuffixes(items)) {
                        if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                            players.add(p);
                            break;
                        }
                    }
                }
            }
        } else players = team.players;
        if (players != null && !players.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
            List<Person> matching = new ArrayList<>();
            for (Person p : players) {
                if (filterAdmin && p.admin) matching.add(p);
                else if (filterRegistered && p.isRegistered()) matching.add(p);
                else if (filterUnregistered && !p.isRegistered()) matching.add(p);
                else if (filterParent && !p.isRegistered() && p.parentIds != null && p.parentIds.size() > 0)
                    matching.add(p);
                else if (filterDuesPending && !p.nodues) matching.add(p);
            }
            players = matching;
        }
        if (players != null && !players.isEmpty()) {
            int title = R.string.members;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    title = players.size() == 1 ? R.string.player : R.string.players;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    title = players.size() == 1 ? R.string.student : R.string.students;
                } else {
                    title = players.size() == 1 ? R.string.member : R.string.members;
                }
            } else {
                title = players.size() == 1 ? R.string.member : R.string.members;
            }
            sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + players.size() + ")"));
            detailItems.add(new DetailItem(getResources().getString(title) + " (" + players.size() + ")", (canEdit && isMember) ? true : false, 1));
            for (Person p : players) {
                p.mPersonType = 2;
                detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + players.size() + ")")); // For players
                // For players, applyCurrentUserRole runs before counting. Its result makes the
                // current user count as active even when not registered.
                boolean isCurrentUser = applyCurrentUserRole(p, currentUserMemberId);
                if (p.admin) ++adminCount;
                if (p.isRegistered() || isCurrentUser) ++activeMembers;
                else ++inactiveMembers;
            }
        }

        if (!isMemberOnlyTeam) {
            List<Person> parents = new ArrayList<>();
            if (isSearching && !TextUtils.isEmpty(searchQuery)) {
                if (team.parents != null && !team.parents.isEmpty()) {
                    for (Person p : team.parents) {
                        if (p == null) continue;
                        String name = p.getFullName();
                        if (TextUtils.isEmpty(name)) continue;
                        ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                        for (String item : UiUtils.buildSuffixes(items)) {
                            if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                parents.add(p);
                                break;
                            }
                        }
                    }
                }
            } else parents = team.parents;
            if (parents != null && !parents.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
                List<Person> matching = new ArrayList<>();
                for (Person p : parents) {
                    if (filterAdmin && p.admin) matching.add(p);
                    else if (filterRegistered && p.isRegistered()) matching.add(p);
                    else if (filterUnregistered && !p.isRegistered()) matching.add(p);
                    else if (filterDuesPending && !p.nodues) matching.add(p);
                }
                parents = matching;
            }
            if (parents != null && !parents.isEmpty()) {
                int title = parents.size() == 1 ? R.string.parent : R.string.parents;
                sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + parents.size() + ")"));
                detailItems.add(new DetailItem(getResources().getString(title) + " (" + parents.size() + ")", (canEdit && isMember) ? true : false, 4));
                for (Person p : parents) {
                    p.mPersonType = 3;
                    detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + parents.size() + ")")); // For parents
                    applyCurrentUserRole(p, currentUserMemberId);

                    // The parent still gets a row but is left out of the counts when
                    // containsRegisteredParent reports it against team.coaches. That is the full
                    // coach list, not the searched or filtered one.
                    if (containsRegisteredParent(p, team.coaches)) continue;
                    if (p.admin) ++adminCount;
                    if (p.isRegistered()) ++activeMembers;
                    else ++inactiveMembers;
                }
            }
        }

        List<Person> others = new ArrayList<>();
        if (isSearching && !TextUtils.isEmpty(searchQuery)) {
            if (team.others != null && !team.others.isEmpty()) {
                for (Person p : team.others) {
                    String name = p.getFullName();
                    if (TextUtils.isEmpty(name)) continue;
                    ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                    for (String item : UiUtils.buildSuffixes(items)) {
                        if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                            others.add(p);
                            break;
                        }
                    }
                }
            }
        } else others = team.others;
        if (others != null && !others.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
            List<Person> matching = new ArrayList<>();
            for (Person p : others) {
                if (filterAdmin && p.admin) matching.add(p);
                else if (filterRegistered && p.isRegistered()) matching.add(p);
                else if (filterUnregistered && !p.isRegistered()) matching.add(p);
                else if (filterDuesPending && !p.nodues) matching.add(p);
            }
            others = matching;
        }
        if (others != null && !others.isEmpty()) {
            int title = others.size() == 1 ? R.string.other : R.string.others;
            sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + others.size() + ")"));
            detailItems.add(new DetailItem(getResources().getString(title) + " (" + others.size() + ")", (canEdit && isMember) ? true : false, 3));
            for (Person p : others) {
                p.mPersonType = 4;
                detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + others.size() + ")")); // For member
                applyCurrentUserRole(p, currentUserMemberId);
                if (p.admin) ++adminCount;
                if (p.isRegistered()) ++activeMembers;
                else ++inactiveMembers;
            }
        }

        // Inactive members are listed only with this privilege
        if (Person.hasPrivilege(privileges, 8192)) {
            List<Person> iInactiveMembers = new ArrayList<>();
            if (isSearching && !TextUtils.isEmpty(searchQuery)) {
                if (team.inactiveMembers != null && !team.inactiveMembers.isEmpty()) {
                    for (Person p : team.inactiveMembers) {
                        String name = p.getFullName();
                        if (TextUtils.isEmpty(name)) continue;
                        ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                        for (String item : UiUtils.buildSuffixes(items)) {
                            if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                iInactiveMembers.add(p);
                                break;
                            }
                        }
                    }
                }
            } else iInactiveMembers = team.inactiveMembers;
            if (iInactiveMembers != null && !iInactiveMembers.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
                List<Person> matching = new ArrayList<>();
                for (Person p : iInactiveMembers) {
                    if (filterAdmin && p.admin) matching.add(p);
                    else if (filterRegistered && p.isRegistered()) matching.add(p);
                    else if (filterUnregistered && !p.isRegistered()) matching.add(p);
                    else if (filterParent && !p.isRegistered() && p.parentIds != null && p.parentIds.size() > 0)
                        matching.add(p);
                    else if (filterDuesPending && !p.nodues) matching.add(p);
                }
                iInactiveMembers = matching;
            }
            if (iInactiveMembers != null && !iInactiveMembers.isEmpty()) {
                int title = iInactiveMembers.size() == 1 ? R.string.inactive_member : R.string.inactive_members;
                sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + iInactiveMembers.size() + ")"));
                detailItems.add(new DetailItem(getResources().getString(title) + " (" + iInactiveMembers.size() + ")", false, 1));
                // Inactive members get rows but are never added to adminCount, activeMembers or
                // inactiveMembers.
                for (Person p : iInactiveMembers) {
                    p.mPersonType = 7;
                    detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + iInactiveMembers.size() + ")")); // For member
                    applyCurrentUserRole(p, currentUserMemberId);
                }
            }
        }

        // Each header is linked to the first positions of its neighbouring headers, with -1 at
        // either end. Example: headers at 1, 5 and 9 give (prev -1, next 5), (prev 1, next 9) and
        // (prev 5, next -1).
        SectionHeader[] array = sectionHeaders.toArray(new SectionHeader[sectionHeaders.size()]);
        int length = array.length;
        if (length > 0) {
            SparseArray<SectionHeader> sections = new SparseArray<>();
            int i = 0;
            for (SectionHeader section : array) {
                if (length == 1) {
                    array[i].previousPosition = -1;
                    array[i].nextPosition = -1;
                } else if (length > 1 && (length - 1) != i) {
                    if (i == 0) {
                        array[i].previousPosition = -1;
                        array[i].nextPosition = array[i + 1].firstPosition;
                    } else {
                        array[i].previousPosition = array[i - 1].firstPosition;
                        array[i].nextPosition = array[i + 1].firstPosition;
                    }
                } else if ((length - 1) == i) {
                    array[i].previousPosition = array[i - 1].firstPosition;
                    array[i].nextPosition = -1;
                }
                sections.append(section.firstPosition, section);
                ++i;
                Logger.d("TeamDetailFragment", "RenderList(): firstPosition = " + section.firstPosition + ", nextPosition = " + section.nextPosition + ", previousPosition = " + section.previousPosition);
            }
            // Give every row the neighbouring section positions of the section it belongs to
            int j = 0;
            int k = detailItems.size();
            // Rows take childIndex from the next header and groupIndex from the previous header of
            // the section they fall in. At a section boundary, j advances and i1 is decremented so
            // the same row is checked again. Rows before the first header, such as the team row,
            // take the first section's values. With headers 1, 5, 9 and 12 rows, rows 0–4 get
            // (group -1, child 5), rows 5–8 get (1, 9) and rows 9–11 get (5, -1). The loop stops
            // because the last header always has nextPosition -1.
            for (int i1 = 0; i1 < k; ++i1) {
                if (array[j].nextPosition == -1) {
                    detailItems.get(i1).childIndex = -1;
                    detailItems.get(i1).groupIndex = array[j].previousPosition;
                } else if (i1 < array[j].nextPosition) {
                    detailItems.get(i1).childIndex = array[j].nextPosition;
                    detailItems.get(i1).groupIndex = array[j].previousPosition;
                } else {
                    ++j;
                    --i1;
                }
            }
        } else if (filterAdmin || filterDuesPending || filterParent || filterRegistered || filterUnregistered) {
            Bundle args = new Bundle(2);
            args.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
            args.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(R.string.no_member_for_applied_filter));
            fragment.showCustomDialog(124, args);
        }

        // These fields are refreshed only after the sections are built. The checks above on
        // isMember and isMemberOnlyTeam therefore read the values from the previous render.
        teamId = team.teamId;
        teamName = team.name;
        currencySymbol = team.currencySymbol;
        isAdmin = team.admin;
        isMember = team.joined;
        teamCategory = team.teamCategory;
        teamCode = team.code;
        noOfAdmins = team.noOfAdmins;
        savedAdminCount = noOfAdmins;
        sport = team.sport;
        isFollower = team.follower;
        isMemberOnlyTeam = team.memberOnly;
        hideDetails = team.pending;
        isNetworkAvailable = team.paid;
        int maxSlots = team.totalSlots;
        int openedSlots = team.openSlots;
        double registrationAmount = team.registrationAmount;
        isPaymentSupported = team.paymentSupported;
        adsFreeSubscription = team.hasActiveSubscriptions;
        isPersonLinked = team.memberOnly;
        hasParents = team.hasParents;

        // The list can be empty only during a search with a query, because otherwise the team row
        // is always added.
        if (detailItems.isEmpty()) {
            dateHeaderLayout.setVisibility(View.GONE);
        }

        // The join button is offered only to a user who is not a member, admin or follower, on a
        // team with an id whose details are not pending. The restricted and limited flavors leave
        // its visibility unchanged.
        if (!isMember && !isAdmin && !TextUtils.isEmpty(teamId) && !hideDetails && !isFollower) {
            if (!AppFlavor.isRestrictedFlavor() && !AppFlavor.isLimitedFlavor()) {
                actionButton.setVisibility(View.VISIBLE);
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
        fragment.refreshOptionsMenu();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateRosterStickyHeader();
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // A fresh adapter is created on the first render or while details are loading. Otherwise
        // the existing adapter only swaps its items, which keeps the scroll position.
        if(adapter == null || fragment.isDetailsLoading) {
            adapter = new RosterAdapter(detailItems);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(detailItems);
        }
        // The loading flag is cleared after the list is attached, so the next render reuses the
        // adapter. The grid and member adapters are dropped because this list replaces them.
        fragment.isDetailsLoading = false;
        fragment.sectionAdapter = null;
        fragment.memberAdapter = null;
    }

    /**
     * The query is stored before the early returns, so a later render still applies it. An empty
     * query renders the full list, including the team row.
     */
    private void searchTeamMembers(String query) {
        Logger.d("TeamDetailFragment", "searchTeamMember(): searchTerm = " + query);
        searchQuery = query;
        if (handler == null) return;
        if (personWrapper == null) return;
        if (!TextUtils.isEmpty(query)) dateHeaderLayout.setVisibility(View.GONE);
        // While header updates are paused, the grid renderer is used instead of this list.
        if (fragment.headerUpdatesPaused)
            renderTeamMembersGrid(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
        else
            renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
    }

    /**
     * Builds the recipient list for a member message and opens SendMessageActivity. The list
     * holds, in order, coaches, players, parents and others. Each group is a header item with the
     * group's ids, followed by one item per person. The current user is removed from every group,
     * and the fragment field must be set before this is called.
     */
    final void sendMemberMessage(Person m) {
        com.brirorix.instateam.log.Logger.trace("TeamDetailFragment", "sendMemberMessage()");

        Resources res = fragment.getResources();
        ArrayList<PersonRecord> recipients = new ArrayList<>();

        //Coaches
        List<Person> coaches = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getCoaches()));
        // Coaches and players are skipped entirely when mTeam is null, because their labels depend
        // on the team category. Parents and others have no such check.
        if (coaches != null && !coaches.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> coachIds = new ArrayList<>(3);
            for (Person person: coaches) {
                // The label's singular or plural form comes from the size of the whole coach list,
                // not this filtered id list. For example, two coaches with one unregistered and no
                // 4096 privilege get the plural label and one id. If no coach passes, the header
                // item is still added with an empty id list.
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    coachIds.add(person.id);
                }
            }
            String category = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(category)) {
                // Both sides are lowercased and then compared ignoring case, so "sport", "Sport"
                // and "SPORT" all match. A null or empty category, or any category other than
                // Sport or School, falls back to the organizer labels.
                if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.coach), coachIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.coaches), coachIds));
                    }
                } else if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.teacher), coachIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.teachers), coachIds));
                    }
                } else {
                    if (coaches.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.organizer), coachIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.organizers), coachIds));
                    }
                }
            } else {
                if (coaches.size() == 1) {
                    recipients.add(new PersonRecord(res.getString(R.string.organizer), coachIds));
                } else {
                    recipients.add(new PersonRecord(res.getString(R.string.organizers), coachIds));
                }
            }
            for (Person coach: coaches) {
                if (coach.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new PersonRecord(coach));
                }
            }
        }

        //Players
        List<Person> players = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getPlayers()));
        if (players != null && !players.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> playerIds = new ArrayList<>(3);
            for (Person person: players) {
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    playerIds.add(person.id);
                }
            }
            String category = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(category)) {
                if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.player), playerIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.players), playerIds));
                    }
                } else if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.student), playerIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.students), playerIds));
                    }
                } else if (players.size() == 1) {
                    recipients.add(new PersonRecord(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new PersonRecord(res.getString(R.string.members), playerIds));
                }
            } else {
                if (players.size() == 1) {
                    recipients.add(new PersonRecord(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new PersonRecord(res.getString(R.string.members), playerIds));
                }
            }
            for (Person coach: players) {
                if (coach.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new PersonRecord(coach));
                }
            }
        }

        //Parents
        List<Person> parents = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getParents()));
        if (parents != null && !parents.isEmpty()) {
            // The capacity of 3 is only the starting size; the list grows for larger groups.
            ArrayList<String> parentIds = new ArrayList<>(3);
            for (Person person: parents) {
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    parentIds.add(person.id);
                }
            }
            if (parents.size() == 1) {
                recipients.add(new PersonRecord(res.getString(R.string.parent), parentIds));
            } else {
                recipients.add(new PersonRecord(res.getString(R.string.parents), parentIds));
            }
            for (Person parent: parents) {
                if (parent.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new PersonRecord(parent));
                }
            }
        }

        //Others
        List<Person> others = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getOtherMembers()));
        if (others != null && !others.isEmpty()) {
            ArrayList<String> memberIds = new ArrayList<>(3);
            for (Person person: others) {
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    memberIds.add(person.id);
                }
            }
            if (others.size() == 1) {
                recipients.add(new PersonRecord(res.getString(R.string.other), memberIds));
            } else {
                recipients.add(new PersonRecord(res.getString(R.string.others), memberIds));
            }
            for (Person parent: others) {
                if (parent.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new PersonRecord(parent));
                }
            }
        }

        //Hand the recipient list over to the application
        ((MainApplication) getActivity().getApplication()).notificationItems = recipients;

        //Then start with a Person selected
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", m.id);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        getActivity().startActivity(intent);
    }

    /**
     * Builds the same grouped recipient list as sendMemberMessage, but from members that have a
     * phone, keyed by memberId instead of id, and opens the SMS selection screen with mId
     * preselected.
     */
    final void sendMemberSMS(String mId) {
        com.brirorix.instateam.log.Logger.trace("TeamDetailFragment", "sendMemberSMS()");

        Resources res = fragment.getResources();
        ArrayList<PersonRecord> recipients = new ArrayList<>();

        //Coaches
        List<Person> coaches = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getCoaches()));
        if (coaches != null && !coaches.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> coachIds = new ArrayList<>(3);
            for (Person person: coaches) {
                // Every coach with a phone is added here without the registration check. The
                // individual coach items below still apply that check, so the header can hold ids
                // that have no item of their own.
                coachIds.add(person.memberId);
            }
            String category = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(category)) {
                if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.coach), coachIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.coaches), coachIds));
                    }
                } else if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.teacher), coachIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.teachers), coachIds));
                    }
                } else {
                    if (coaches.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.organizer), coachIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.organizers), coachIds));
                    }
                }
            } else {
                if (coaches.size() == 1) {
                    recipients.add(new PersonRecord(res.getString(R.string.organizer), coachIds));
                } else {
                    recipients.add(new PersonRecord(res.getString(R.string.organizers), coachIds));
                }
            }
            for (Person coach: coaches) {
                if (coach.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new PersonRecord(coach));
                }
            }
        }

        //Players
        List<Person> players = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getPlayers()));
        if (players != null && !players.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> playerIds = new ArrayList<>(3);
            for (Person person: players) {
                // Players, parents and others in this method add every member with a phone, both
                // to the header ids and as individual items. The registration and privilege check
                // is used only for coaches.
                playerIds.add(person.memberId);
            }
            String category = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(category)) {
                if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.player), playerIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.players), playerIds));
                    }
                } else if (category.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new PersonRecord(res.getString(R.string.student), playerIds));
                    } else {
                        recipients.add(new PersonRecord(res.getString(R.string.students), playerIds));
                    }
                } else if (players.size() == 1) {
                    recipients.add(new PersonRecord(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new PersonRecord(res.getString(R.string.members), playerIds));
                }
            } else {
                if (players.size() == 1) {
                    recipients.add(new PersonRecord(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new PersonRecord(res.getString(R.string.members), playerIds));
                }
            }
            for (Person coach: players) {
                recipients.add(new PersonRecord(coach));
            }
        }

        //Parents
        List<Person> parents = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getParents()));
        if (parents != null && !parents.isEmpty()) {
            ArrayList<String> parentIds = new ArrayList<>(3);
            for (Person person: parents) {
                parentIds.add(person.memberId);
            }
            if (parents.size() == 1) {
                recipients.add(new PersonRecord(res.getString(R.string.parent), parentIds));
            } else {
                recipients.add(new PersonRecord(res.getString(R.string.parents), parentIds));
            }
            for (Person parent: parents) {
                recipients.add(new PersonRecord(parent));
            }
        }

        //Others
        List<Person> others = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getOtherMembers()));
        if (others != null && !others.isEmpty()) {
            ArrayList<String> memberIds = new ArrayList<>(3);
            for (Person person: others) {
                memberIds.add(person.memberId);
            }
            if (others.size() == 1) {
                recipients.add(new PersonRecord(res.getString(R.string.other), memberIds));
            } else {
                recipients.add(new PersonRecord(res.getString(R.string.others), memberIds));
            }
            for (Person parent: others) {
                recipients.add(new PersonRecord(parent));
            }
        }

        //Hand the recipient list over to the application
        ((MainApplication) getActivity().getApplication()).notificationItems = recipients;

        //Then start with a Person selected
        Intent intent = new Intent(getActivity(), SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", mId);
        getActivity().startActivity(intent);
    }

    /**
     * Shows a dialog whose buttons depend on flag2. args must hold both a title and a message;
     * otherwise nothing is shown and only a log line is written. A flag2 value without a case gets
     * a dialog with no buttons, which can still be closed by touching outside it.
     */
    private void showCustomDialog(int flag2, final Bundle args) {
        if (args != null && args.containsKey("TeamDetailFragment#DIALOG_TITLE")
                && args.containsKey("TeamDetailFragment#DIALOG_MESSAGE")) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the first press of the search key is consumed. Repeats, and every other
                    // key, return false and keep their normal handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true; // Swallow the search key
                    } else {
                        return false;
                    }
                }
            });
            builder.setTitle(args.getString("TeamDetailFragment#DIALOG_TITLE"));
            builder.setMessage(args.getString("TeamDetailFragment#DIALOG_MESSAGE"));
            switch (flag2) {
                case 1:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            // The screen closes only when the bundle explicitly asks for it. A
                            // missing key means the dialog just goes away.
                            if (args.getBoolean("TeamDetailFragment#CLOSE_SCREEN", false)) {
                                getActivity().finish();
                            }
                        }
                    });
                    break;
                // Flags 49 and 50 behave identically: they return to the first tab of HomeActivity
                // and finish this screen.
                case 49:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 0);
                            // NEW_TASK together with SINGLE_TOP lets an existing HomeActivity at
                            // the top receive the tab extra instead of a second copy being
                            // created.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    break;
                case 50:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    break;
                case 40:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            // Flags 40 and 43 differ only in the two booleans passed to
                            // deleteTeam.
                            getMenuHelper().deleteTeam(true, false);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 43:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            getMenuHelper().deleteTeam(false, true);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 94:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            com.brirorix.instateam.log.Logger.d("TeamDetailFragment", "delete parent clicked.");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("teamId", teamId);
                            // selectedPerson must be set before this dialog is shown, because its
                            // memberId is read when the button is pressed.
                            params.put("parentId", selectedPerson.memberId);
                            getMenuHelper().removeParent(params, deleteRequestCode);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 57:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            // Reloads the team with no extra options once the user acknowledges
                            // the message.
                            getMenuHelper().loadTeamDetails(teamId, null);
                        }
                    });
                    break;
                case 124:
                    builder.setPositiveButton(R.string.reset_filter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();

                            if (filterLabel != null) {
                                filterLabel.setText(R.string.filter_off);
                                filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
                                filterLabel.setTypeface(Typeface.DEFAULT);
                                filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);
                            }
                            // The filter list is cleared in place, so anything holding the same
                            // list sees it empty.
                            if (selectedFilters != null) {
                                selectedFilters.clear();
                            }

                            // The member list is redrawn only when both the handler and the person
                            // wrapper exist. Otherwise only the label and the filter selection are
                            // reset. The boolean argument tells the renderer whether a search
                            // query is active.
                            if (handler != null) {
                                if (personWrapper != null) {
                                    // The paused flag is read through the fragment field and picks
                                    // the grid renderer over the list renderer.
                                    if (fragment.headerUpdatesPaused) {
                                        renderTeamMembersGrid(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
                                    } else {
                                        renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
                                    }
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 125:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            openEventListScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
            }
            // Only one dialog is tracked at a time. The previous one is dismissed before the field
            // is reassigned, so the button handlers, which dismiss through the field, always close
            // the dialog that is currently showing.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            // Touching outside closes the dialog without running any button handler, so no action
            // is taken.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            com.brirorix.instateam.log.Logger.d("TeamDetailFragment", "showCustomDialog(): bundle is null");
        }
    }

    /**
     * Opens the purchased-items screen for a member. This happens only when the feature is
     * licensed for the team and the caller is that member, is a parent of that member, or holds
     * the payment privilege. Otherwise it returns without any feedback.
     */
    private void openPurchasedItems(Person memberAt) {
        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamPaymentItems", teamId))
            return;
        boolean mIsInnedOfMember = false;
        // True when any of the member's parents, looked up in personWrapper, is the current user.
        // If personWrapper is null or there are no parentIds, this stays false.
        if (null != memberAt.parentIds && memberAt.parentIds.size() > 0) {
            if (null != personWrapper) {
                outer:
                for (String parentId : memberAt.parentIds) {
                    Person parentPerson = personWrapper.getParent(parentId);
                    if (null != parentPerson && parentPerson.isMemberIsYou()) {
                        mIsInnedOfMember = true;
                        break outer;
                    }
                }
            }
        }

        // The same privilege constant is used in openSubscriptionListing, so both screens must
        // stay in step.
        boolean canManagePayment = Person.hasPrivilege(privileges, 16777216);

        if (memberAt.isMemberIsYou() || mIsInnedOfMember || canManagePayment) {
            ((MainApplication) getActivity().getApplication()).setPrimaryPerson(new Person(memberAt));
            Intent intent = new Intent(fragment.getActivity(), ViewPurchasedItemActivity.class);
            intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
            intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME", teamName);
            intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
            intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", memberAt.memberId);
            intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME", memberAt.getFullNameWithYouIndicator(fragment.getResources().getString(R.string.you)));
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
            boolean isGetSelfCard = Person.hasPrivilege(privileges, 67108864);
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", isGetSelfCard);
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", memberAt.isMemberIsYou() || memberAt.isAnyParentIsYou(fragment.getActivity()));
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", memberAt.isMemberIsYou() || memberAt.isAnyParentIsYou(fragment.getActivity()));

            List<String> playerIds = memberAt.playerIds;
            // This is true only when playerIds is non-null and has at least one entry.
            intent.putExtra("ViewPurchasedItemActivity#IS_PARENT", null != playerIds && !playerIds.isEmpty());
            intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", memberAt.isMemberIsYou());
            startActivity(intent);
        }
    }

    /**
     * Opens a member's track items under the same kind of gate: the feature must be licensed, and
     * the caller must be the member, one of the member's parents, or hold privilege 8192.
     * Otherwise nothing happens.
     */
    final void showTrackItems(Person memberAt) {
        Logger.logLine("TeamDetailFragment", "showItemDueForMember()");
        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamTrackItems", teamId))
            return;
        boolean canEdit = Person.hasPrivilege(privileges, 8192);
        if (memberAt.isMemberIsYou() || memberAt.isAnyParentIsYou(getActivity()) || canEdit) {
            Intent intent = new Intent(fragment.getActivity(), MemberTrackItemsActivity.class);
            intent.putExtra("MemberTrackItemsActivity#TEAM_ID", teamId);
            intent.putExtra("MemberTrackItemsActivity#TEAM_NAME", teamName);
            intent.putExtra("MemberTrackItemsActivity#TEAM_CATEGORY", teamCategory);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_ID", memberAt.memberId);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_NAME", memberAt.getFullNameWithYouIndicator(fragment.getResources().getString(R.string.you)));
            intent.putExtra("MemberTrackItemsActivity#MEMBER_IMAGE_URL", memberAt.thumbnail);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_FIRST_NAME", memberAt.firstName);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_LAST_NAME", memberAt.lastName);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_HAS_NO_IMAGE", memberAt.noImage);
            intent.putExtra("MemberTrackItemsActivity#HAS_PRIVILEGE_TO_EDIT", Person.hasPrivilege(privileges, 8192));
            startActivity(intent);
        }
    }

    private void showMemberOptions(ArrayList<String> options, final Person memberAt, final int position) {
        Logger.logLine("TeamDetailFragment", "showMemberOptions()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // This consumes the first press of the search key while the dialog is open.
                // Repeated key events and all other keys fall through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        final Resources resources = fragment.getResources();
        // With an empty option list, no dialog is built, and any dialog already showing is left as
        // it is.
        if (options.size() > 0) {
            final String[] labels = options.toArray(new String[options.size()]);
            builder.setItems(labels, new MemberOptionsListener(this, labels, resources, memberAt, position));
            // Only one dialog reference is kept, so the one already on screen is dismissed before
            // the field is overwritten. Otherwise it would stay shown with no handle left to close
            // it.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    final void showDuesAndPayments(final Person memberAt) {
        boolean subscriptionDue = memberAt.subscriptionDue;
        boolean paymentDue;
        if (memberAt.isParent()) {
            // Parent will have due payments under its own information and/or their children's information.
            double sum;
            // Any nonzero amount, positive or negative, counts as a payment due. The children's
            // sum is fetched only when the parent's own amount is not above zero. Java's
            // short-circuit order guarantees sum is assigned before it is read. Example: dueAmount
            // 0 with a children's sum of -5.0 gives paymentDue true.
            paymentDue = memberAt.dueAmount > 0 || (sum = memberAt.anyChildHasPaymentDues(getActivity())) > 0 || sum < 0 || memberAt.dueAmount < 0;
            if (!subscriptionDue) {
                subscriptionDue = memberAt.anyChildHasSubscriptionDues(getActivity());
            }
        } else {
            // A nonzero dueAmount in either direction counts as due. Zero, or NaN, gives false.
            paymentDue = memberAt.dueAmount > 0 || memberAt.dueAmount < 0;
        }

        // Both due shows a chooser. Only a subscription due opens the subscription listing. Every
        // other case opens purchased items, including when nothing is due at all.
        if (subscriptionDue && paymentDue) {
            // Let user select for which dues he wants to pay.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setTitle(R.string.both_subscription_and_payment_item_due);
            final Resources res = fragment.getResources();
            final ArrayList<String> options = new ArrayList<>(2);

            options.add(res.getString(R.string.goto_subscription_due));
            options.add(res.getString(R.string.goto_payment_item_due));

            final String[] labels = options.toArray(new String[options.size()]);

            builder.setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    dialog.dismiss();
                    // The choice is matched by label rather than by index, so the order of the two
                    // options can change without changing where each leads.
                    if (labels[position].equals(res.getString(R.string.goto_subscription_due))) {
                        openSubscriptionListing(memberAt);
                    } else if (labels[position].equals(res.getString(R.string.goto_payment_item_due))) {
                        openPurchasedItems(memberAt);
                    }
                }
            });

            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (subscriptionDue) {
            openSubscriptionListing(memberAt);
        } else {
            openPurchasedItems(memberAt);
        }
    }

    /**
     * Builds the option dialog for a parent. Each label dispatches to its own action.
     */
    private void showParentOptions(ArrayList<String> options, final Person parent, final int parentPosition) {
        Logger.logLine("TeamDetailFragment", "showParentOptions()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        final Resources resources = fragment.getResources();

        if (options.size() > 0) {
            final String[] labels = options.toArray(new String[options.size()]);
            // Each choice is matched by its label text, case-insensitively, against the same
            // resource strings used to build the options. Reordering the options is therefore
            // harmless. If two of these strings are equal ignoring case, the earlier branch always
            // wins.
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    dialog.dismiss();
                    if (labels[position].equalsIgnoreCase(resources.getString(R.string.delete_parent))) {
                        requestParentDeleteDialog(parent, parentPosition);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.delete_multiple_member))) {
                        Logger.logMessage("TeamDetailFragment", "Delete parent clicked");
                        showMemberListForDeletion(parent.memberId);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.block_messaging))) {
                        showBlockMemberDialog(parent.accountId, parent.getFullName());
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {
                        refreshTeamData(parent.accountId, parent.getFullName());
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
                        sendMemberMessage(parent);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.call_member))) {
                        // The primary phone is preferred over the secondary one. If both are
                        // empty, no call is requested.
                        if (!TextUtils.isEmpty(parent.phone)) {
                            CallHelper.requestCall(parent.phone, getActivity());
                        } else if (!TextUtils.isEmpty(parent.secondaryPhone)) {
                            CallHelper.requestCall(parent.secondaryPhone, getActivity());
                        }
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
                        // The primary emergency number is preferred. If both emergency numbers are
                        // empty, no call is requested.
                        if (!TextUtils.isEmpty(parent.primaryEmgncyNmbr)) {
                            CallHelper.requestCall(parent.primaryEmgncyNmbr, getActivity());
                        } else if (!TextUtils.isEmpty(parent.emergencyNumber)) {
                            CallHelper.requestCall(parent.emergencyNumber, getActivity());
                        }

                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.parent_details))) {

                        // Unregistered parents get their own details screen, fed through
                        // application state. All other parents go to the regular member details.
                        if (parent.isParent() && !parent.isRegistered()) {
                            MainApplication application = ((MainApplication) fragment.getActivity().getApplication());
                            application.setCurrentPerson(new Person(parent));
                            PersonWrapper pWrapper = application.getPersonWrapper();
                            // This assumes playerIds is non-null. The first child becomes the
                            // linked person. Without a wrapper or children, the link is cleared so
                            // a person from an earlier screen does not carry over.
                            if (null != pWrapper && parent.playerIds.size() > 0) {
                                application.setLinkedPerson(pWrapper.getChild(parent.playerIds.get(0)));
                            } else {
                                application.setLinkedPerson(null);
                            }
                            application.person = parent;
                            Intent intent = new Intent(fragment.getActivity(), NonRegParentDetailsActivity.class);
                            // Extra keys must match those read by the receiving activity. Two of
                            // them carry the PersonActivity prefix.
                            intent.putExtra("PersonActivity#TEAM_ID", teamId);
                            intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", teamName);
                            intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", teamCode);
                            intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
                            intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", false);
                            intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
                            intent.putExtra("NonRegParentDetailsActivity#TEAM_CATEGORY", teamCategory);
                            intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

                            startActivity(intent);
                        } else {
                            fragment.openMemberDetails(parent, parentPosition);
                        }
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.add_to_contact))) {
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", parent.phone);
                        bundle.putString("secondaryPhone", parent.secondaryPhone);
                        bundle.putString("primaryEmail", parent.primaryEmail);
                        bundle.putString("secondaryEmail", parent.secondaryEmail);
                        UiUtils.insertContact(bundle, getActivity());
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.invite_member))) {
                        Logger.logMessage("TeamDetailFragment", "invite parent icon clicked");
                        // The primary email is preferred. If it is empty, the secondary email is
                        // used as it is, even when that is empty too.
                        String eMail = !TextUtils.isEmpty(parent.primaryEmail) ? parent.primaryEmail : parent.secondaryEmail;
                        // Inside this listener, dialog names the callback parameter, so the
                        // fragment's field must be reached through TeamDetailFragment.this.
                        if (TeamDetailFragment.this.dialog != null) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                        TeamDetailFragment.this.dialog = ShareUtil.createInviteDialog(getActivity(), teamName, teamCode, teamId, teamLabel, eMail);
                        // When createInviteDialog returns null, nothing is shown and the field
                        // stays null.
                        if (null != TeamDetailFragment.this.dialog) {
                            TeamDetailFragment.this.dialog.setCanceledOnTouchOutside(true);
                            TeamDetailFragment.this.dialog.show();
                        }
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.view_image))) {
                        UiUtils.showFullImageScreen(getActivity(), parent.bigImage);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.add_child))) {
                        openUnLinkedPlayerList(parent);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.view_dues_and_payments))) {
                        showDuesAndPayments(parent);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.leave_team))) {
                        leaveTeam();
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
                        // The return only ends this click's handling, because the dialog has
                        // already been dismissed.
                        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamSendSms", fragment.teamId))
                            return;
                        sendMemberSMS(parent.memberId);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.volunteer_hours))) {
                        Logger.logMessage("TeamDetailFragment", "volunteer hours clicked");
                        Intent intent = new Intent(getActivity(), MemberVolunteerHoursActivity.class);
                        intent.putExtra("MemberVolunteerHoursActivity#TEAM_ID", teamId);
                        intent.putExtra("MemberVolunteerHoursActivity#MEMBER_ID", parent.memberId);
                        intent.putExtra("MemberVolunteerHoursActivity#CAN_EDIT", Person.hasPrivilege(privileges, 8192));
                        startActivity(intent);
                    }
                }
            });

            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Opens the subscription listing under the same member, parent or payment-privilege gate as
     * openPurchasedItems. Unlike that method, it has no licence check and does not set a primary
     * person.
     */
    private void openSubscriptionListing(Person memberAt) {

        boolean mIsInnedOfMember = false;
        if (null != memberAt.parentIds && memberAt.parentIds.size() > 0) {
            if (null != personWrapper) {
                outer:
                for (String parentId : memberAt.parentIds) {
                    Person parentPerson = personWrapper.getParent(parentId);
                    if (null != parentPerson && parentPerson.isMemberIsYou()) {
                        mIsInnedOfMember = true;
                        break outer;
                    }
                }
            }
        }
        boolean memberIsYou = memberAt.isMemberIsYou();
        boolean canManagePayment = Person.hasPrivilege(privileges, 16777216);
        if (memberIsYou || mIsInnedOfMember || canManagePayment) {
            Intent intent = new Intent(getActivity(), MemberSubscriptionListingActivity.class);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", memberAt.memberId);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME", memberAt.getFullNameWithYouIndicator(fragment.getResources().getString(R.string.you)));
            intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", teamName);
            intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE", teamCode);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
            boolean isGetSelfCard = Person.hasPrivilege(privileges, 67108864);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", isGetSelfCard);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", memberIsYou || memberAt.isAnyParentIsYou(fragment.getActivity()));
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", memberIsYou || memberAt.isAnyParentIsYou(fragment.getActivity()));

            List<String> playerIds = memberAt.playerIds;
            intent.putExtra("MemberSubscriptionListingActivity#IS_PARENT", null != playerIds && !playerIds.isEmpty());
            // The flag is true only when the application's selectedIndex equals 2.
            boolean isPaymentGatewayIsPaypal = ((MainApplication) getActivity().getApplication()).selectedIndex == 2;
            intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL", isPaymentGatewayIsPaypal);
            intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", memberIsYou);

            startActivity(intent);
        }
    }



	private void showTeamActions() {
		Logger.logMessage("TeamDetailFragment",
				"showTeamActions()");

		((MainApplication) getActivity().getApplication())
		.setItemCount(privileges);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getActivity());

		// Swallow the search key so it does not act on the dialog
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Only the first press of the search key is consumed; repeats and all other keys
				// fall through to the dialog.
				return keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0;
			}
		});

		// The fragment field must be set before this runs, or this line throws.
		final Resources res =  fragment.getResources();
		ArrayList<String> variables = new ArrayList<String>();

		// Admins get every entry with no privilege checks. The order added here is the order
		// shown.
		if(this.isAdmin) {
			variables.add(res.getString(R.string.add_members));
			variables.add(res.getString(R.string.invite_members));
			variables.add(res.getString(R.string.new_team_msg));
			variables.add(res.getString(R.string.create_group_msg));
			variables.add(res.getString(R.string.my_groups));
			variables.add(res.getString(R.string.set_notifications));
			variables.add(res.getString(R.string.signup_items));
			variables.add(res.getString(R.string.dues_and_payment_items));
			variables.add(res.getString(R.string.payment_accounts));
			variables.add(res.getString(R.string.team_track_items));
			variables.add(res.getString(R.string.team_documents));
			variables.add(res.getString(R.string.edit_team_details));
			variables.add(res.getString(R.string.view_team_info_url));
			variables.add(res.getString(R.string.leave_team));
			variables.add(res.getString(R.string.blocked_members));

		} else if (isMember) {
			variables.add(res.getString(R.string.invite_members));
			// Non-members see privilege-gated entries only when the bit is set. Privilege 8192
			// gates both tracking items and editing team details.
			if(Person.hasPrivilege(privileges, 4096)){
				variables.add(res.getString(R.string.new_team_msg));
			}

			variables.add(res.getString(R.string.create_group_msg));
			variables.add(res.getString(R.string.my_groups));
			// Both labels lead to the same handler (see the set_notifications branch below). Only
			// the wording depends on whether a setting exists.
			if(TextUtils.isEmpty(this.notificationSetting)) {
				variables.add(res.getString(R.string.set_notifications));
			} else {
				variables.add(res.getString(R.string.privacy_and_notifications));
			}

			variables.add(res.getString(R.string.signup_items));
			if(Person.hasPrivilege(privileges, 16777216)){
				variables.add(res.getString(R.string.dues_and_payment_items));
				variables.add(res.getString(R.string.payment_accounts));
			}

			if(Person.hasPrivilege(privileges, 8192)) {
				variables.add(res.getString(R.string.team_track_items));
			}
			variables.add(res.getString(R.string.team_documents));
			if( Person.hasPrivilege(privileges, 8192)) {
				variables.add(res.getString(R.string.edit_team_details));
			}
			variables.add(res.getString(R.string.view_team_info_url));
			variables.add(res.getString(R.string.leave_team));
			variables.add(res.getString(R.string.blocked_members));

		} else if (isFollower) {
			variables.add(res.getString(R.string.invite_members));
			variables.add(res.getString(R.string.set_notifications));
			variables.add(res.getString(R.string.view_team_info_url));
			variables.add(res.getString(R.string.unfollow_team));
		}
		else if(hideDetails)
		{
			variables.add(res.getString(R.string.leave_team));
		}

// If the user fits no role, no items are added and no new menu is built or shown.
if(variables.size() > 0 ) {
		final String[] itemLabels = variables
				.toArray(new String[variables.size()]);
		builder.setItems(itemLabels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();

				// Items are matched by label text, not by position, because the list differs by
				// role. Two entries sharing a label would run the same branch. Most branches
				// ignore case, but those using equals need an exact match.
				if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.new_team_msg))) {
					openSendMessage();
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.create_group_msg))) {
					sendMessageToMembers();
				}else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.set_notifications))
						|| itemLabels[which].equalsIgnoreCase(res.getString(R.string.privacy_and_notifications))){
					openNotificationPreferences();
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.edit_team_details))) {
					editTeamDetails();
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.signup_items))) {
					// If the feature is unavailable, the screen is not opened. The menu has
					// already been dismissed.
					if (!LicenceManager.checkFeatureAvailable(
							getActivity(), "teamEventSignupItems",teamId)) {
						return;
					}
					
					Intent i = new Intent(getActivity(),TeamSignupItemListActivity.class);
					i.putExtra("TeamSignupItemListActivity#TEAM_ID",teamId);
					i.putExtra("TeamSignupItemListActivity#INT_EXTRA_PRIVILEGE", privileges);
					startActivity(i);
					
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.dues_and_payment_items))) {
					
					if (!LicenceManager.checkFeatureAvailable(
							getActivity(), "teamPaymentItems",teamId)) {
						return;
					}
					
					Intent i = new Intent(getActivity(),TeamItemListActivity.class);
					i.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",teamId);
					i.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_NAME",teamName);
					i.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_CATEGORY", teamCategory);
					i.putExtra("TeamItemListActivity#IS_PAYMENT_SUPPORTED",isPaymentSupported);
					// Both capability flags are read from the privilege bits at the time of the
					// tap.
					i.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT",Person.hasPrivilege(privileges, 16777216));
					i.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",Person.hasPrivilege(privileges, 67108864));
					i.putExtra("TeamItemListActivity#IS_ADS_FREE_SUBSCRIPTION_ON", adsFreeSubscription);
					i.putExtra("TeamItemListActivity#IS_MEMBER_ONLY_TEAM", isPersonLinked);
					i.putExtra("TeamItemListActivity#IS_PARENT_SUPPORTED_TEAM", hasParents);
					startActivity(i);

				} else if (itemLabels[which].equals(res
						.getString(R.string.team_documents))) {
					
					Intent i = new Intent(getActivity(),TeamDocTabActivity.class);
					i.putExtra("TeamDocTabActivity#TEAM_ID", teamId);
					i.putExtra("TeamDocTabActivity#TEAM_CATEGORY", teamCategory);
					// True for admins or holders of privilege 8192. For example, a non-admin
					// without 8192 gets false here, so the screen is opened with IS_MEMBER_ONLY
					// true and no create/edit/delete rights.
					boolean canManageDocuments = !(!isAdmin && !Person.hasPrivilege(privileges, 8192));
					
					i.putExtra("TeamDocTabActivity#IS_MEMBER_ONLY",!canManageDocuments);
					i.putExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", canManageDocuments);
					startActivity(i);

				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.view_team_info_url))) {
					if (!TextUtils.isEmpty(teamInfoUrl)) {
						// Adds the tracking parameter with the right separator. For example,
						// "x.com/t" becomes "x.com/t?utm_source=instaTeam" and "x.com/t?a=1"
						// becomes "x.com/t?a=1&utm_source=instaTeam". The field itself is updated.
						if (teamInfoUrl.contains("?")) {
							teamInfoUrl += "&utm_source=instaTeam";
						} else {
							teamInfoUrl += "?utm_source=instaTeam";
						}
						Intent i = new Intent(getActivity(),
								CustomWebViewActivity.class);
						i.putExtra("CustomWebviewFragment#web_url",
								teamInfoUrl);
						i.putExtra("CustomWebviewFragment#title",getResources().getString(
						R.string.team_info));
						i.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS",true);
						startActivity(i);

						
					} else {
						Bundle b = new Bundle(2);
						b.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(
								R.string.app_name));
						b.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources()
								.getString(R.string.team_info_url_missing));
						showCustomDialog(1, b);
					}
					
				} else if (itemLabels[which]
						.equalsIgnoreCase(res.getString(R.string.invite_members))) {
					// The click arrives after the menu was shown, so the fragment may have been
					// detached in between. Without this check, the invite dialog could be built on
					// a dead activity.
					if (!isAdded() || getActivity() == null
							|| getActivity().isFinishing()) {
						return;
					}

					if (dialog != null) {
						dialog.dismiss();
					}

					dialog = ShareUtil.createInviteDialog(getActivity(),
							teamName, teamCode, teamId, sportName,null);
					// A null result from createInviteDialog shows nothing.
					if (dialog != null){
						dialog.show();
					}

				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.leave_team))
						|| itemLabels[which].equalsIgnoreCase(res
								.getString(R.string.unfollow_team))) {
					leaveTeam();

				} else if (itemLabels[which].equals(res.getString(R.string.my_groups))) {
					Intent i = new Intent(getActivity(),MyGroupListActivity.class);
					i.putExtra("MyGroupListActivity#TEAM_ID", teamId);
					startActivity(i);

				}else if (itemLabels[which].equalsIgnoreCase(res.getString(R.string.blocked_members))) {
					startActivity(new Intent(getActivity(), BlockedMembersListActivity.class));

				}else if (itemLabels[which].equalsIgnoreCase(res.getString(R.string.add_members))) {
					showAddMemberDialog();
				}
				else if (itemLabels[which].equals(res.getString(R.string.team_track_items))) {
					
					if (!LicenceManager.checkFeatureAvailable(
							getActivity(), "teamTrackItems",teamId)) {
						return;
					}
					
					Intent i = new Intent(getActivity(),TeamTrackingItemListActivity.class);
					i.putExtra("TeamTrackingItemListActivity#TEAM_ID",teamId);
					i.putExtra("TeamTrackingItemListActivity#TEAM_NAME",teamName);
					i.putExtra("TeamTrackingItemListActivity#TEAM_CATEGORY", teamCategory);
					i.putExtra("TeamTrackingItemListActivity#TEAM_PRIVILEGE", privileges);
					startActivity(i);
				}
				else if (itemLabels[which].equals(res.getString(R.string.payment_accounts))) {
					Intent i = new Intent(getActivity(),TeamPaymentAccountActivity.class);
					i.putExtra("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID", teamId);
					startActivity(i);
				}
			}
		});

		// The same dialog field holds both this menu and the invite dialog. Dismiss the old one
		// before replacing the reference so it is not left on screen with nothing pointing to it.
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		// This check comes after create(), so if the activity is gone or finishing, the dialog is
		// built but never shown.
		if(getActivity() == null || getActivity().isFinishing()){
			return;
		}
		dialog.show();
	}
	}

	final void refreshTeamData(String teamId, String teamName) {
		getMenuHelper().blockMemberMessaging(false, teamId, teamName);

	}

	/**
	 * Returns true only when userId matches a registered person's id (ignoring case) and that
	 * person is an admin. Flags are written through the fragment field, not this. An empty userId
	 * returns false and changes nothing.
	 */
	private boolean applyCurrentUserRole(Person person, String userId) {
		if (!TextUtils.isEmpty(userId) && person.isRegistered()
				&& userId.equalsIgnoreCase(person.id)) {
			Logger.logMessage("TeamDetailFragment","Current user is admin, set some flags.");
			fragment.isAdmin = person.admin;
			if (fragment.isAdmin) {
				fragment.hideDetails = false;
				fragment.isMember = true;
				return true;
			} else {
				handleNonAdminUser();
			}
		}

		return false;
	}

	/**
	 * The current user is on the roster without admin rights: a member whose details show, the
	 * same flags updateAdmin sets for the current user.
	 */
	private void handleNonAdminUser() {
		fragment.hideDetails = false;
		fragment.isMember = true;
	}
	
	/**
	 * A row in the deletion list: either one person, or a group header holding a string resource
	 * id in index and the group type in personType.
	 *
	 * A row is either a person, built with ListItem(Person), or a section entry, built with
	 * ListItem(index, type). In a section entry, person stays null.
	 *
	 * One entry of the selectable list. A section title uses index as a string resource id and
	 * personType as the group it heads. A row holds a person.
	 */
	private class ListItem
	{
		Person person;
		int index;
		int personType;
		
		ListItem(final Person person)
		{
			this.person = person;
		}
		
		ListItem(final int index, final int personType)
		{
			this.index = index;
			this.personType = personType;
		}
	}
	
	/**
	 * Builds the grouped contact list shown for a person with parents and opens
	 * ParentInformationActivity. Groups come in the order coaches, players, parents, others; each
	 * non-empty group adds one header record with the label and the ids of all its members, then
	 * one record per member.
	 */
	final void viewParentInformation(final Person filteredPerson)
	{
		Logger.logMessage("TeamDetailFragment", "viewParentInformation()");
		
		if (filteredPerson.parentIds != null && !filteredPerson.parentIds.isEmpty())
		{
			final Resources resources = fragment.getResources();
			final ArrayList<PersonRecord> personList = new ArrayList<PersonRecord>();
			List<Person> persons;
			ArrayList<String> ids;
			
			// Privilege 4096 lists all account members, otherwise only registered ones
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getCoaches()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getCoaches()));
			}
			
			// Coach and player groups also need mTeam, since their labels depend on the team
			// category; the parent and other groups do not.
			if (persons != null && !persons.isEmpty() && personWrapper.mTeam != null)
			{
				// The capacity is only an initial size; the list grows for larger groups.
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person filteredPersonTmp: persons)
	        		{
	        			ids.add(filteredPersonTmp.id);
	        		}
	        		
	        		// Category matching ignores case: "Sport" gives coach labels, "School" gives
	        		// teacher labels, anything else, empty or null gives organizer labels.
	        		if (!TextUtils.isEmpty(personWrapper.mTeam.teamCategory))
	        		{
		        		if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
			        		// A single member takes the singular label, two or more the plural.
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.coach), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.coaches), ids));
			        		}
		        		}
		        		else if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.teacher), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.teachers), ids));
			        		}
		        		}
		        		else
		        		{
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.organizer), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.organizers), ids));
			        		}
		        		}
	        		}
	        		else
	        		{
		        		if (persons.size() == 1)
		        		{
		        			personList.add(new PersonRecord(resources.getString(R.string.organizer), ids));
		        		}
		        		else
		        		{
		        			personList.add(new PersonRecord(resources.getString(R.string.organizers), ids));
		        		}
	        		}
	        		
	        		for (final Person coachTmp: persons)
		    	{
					personList.add(new PersonRecord(coachTmp));
		    	}
			}
			
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getPlayers()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getPlayers()));
			}
			
			if (persons != null && !persons.isEmpty() && personWrapper.mTeam != null)
			{
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person filteredPersonTmp: persons)
	        		{
	        			ids.add(filteredPersonTmp.id);
	        		}
	        		
	        		if (!TextUtils.isEmpty(personWrapper.mTeam.teamCategory))
	        		{
		        		if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
		        			if (persons.size() == 1)
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.player), ids));
		        			}
		        			else
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.players), ids));
		        			}
		        		}
		        		else if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
		        			if (persons.size() == 1)
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.student), ids));
		        			}
		        			else
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.students), ids));
		        			}
		        		}
		        		else
		        		{
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.member), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.members), ids));
			        		}
		        		}
	        		}
	        		else
	        		{
	        			if (persons.size() == 1)
	        			{
	        				personList.add(new PersonRecord(resources.getString(R.string.member), ids));
	        			}
	        			else
	        			{
	        				personList.add(new PersonRecord(resources.getString(R.string.members), ids));
	        			}
	        		}
	        		
	        		for (final Person playerTmp: persons)
				{
					personList.add(new PersonRecord(playerTmp));
				}
			}
			
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getParents()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getParents()));
			}
			
			if (persons != null && !persons.isEmpty())
			{
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person parentTmp: persons)
	        		{
	        			ids.add(parentTmp.id);
	        		}
	        		
	        		if (persons.size() == 1)
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.parent), ids));
	        		}
	        		else
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.parents), ids));
	        		}
	        		
	        		for (final Person parentTmp: persons)
	        		{
					personList.add(new PersonRecord(parentTmp));
	        		}
			}
			
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getOtherMembers()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getOtherMembers()));
			}
			
			if (persons != null && !persons.isEmpty())
			{
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person otherTmp: persons)
	        		{
	        			ids.add(otherTmp.id);
	        		}
	        		
	        		if (persons.size() == 1)
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.other), ids));
	        		}
	        		else
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.others), ids));
	        		}
	        		
	        		for (final Person otherTmp: persons)
	        		{
	        			personList.add(new PersonRecord(otherTmp));
	        		}
			}
			
			// The list goes through the application object instead of the intent, so
			// ParentInformationActivity must read it from there. The linked person is passed as a
			// new Person built from filteredPerson.
			final MainApplication application = (MainApplication) getActivity().getApplication();
			application.notificationItems = personList;
			application.setLinkedPerson(new Person(filteredPerson));
			
			final Intent intent = new Intent(getActivity(), ParentInformationActivity.class);
			intent.putExtra("ParentInformationActivity#TEAM_ID", teamId);
			intent.putExtra("ParentInformationActivity#IS_ADMIN", isAdmin);
			intent.putExtra("ParentInformationActivity#IS_TEAM_MEMBER", isMember);
			intent.putExtra("ParentInformationActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);
                        intent.putExtra("ParentInformationActivity#CURRENCY_SYMBOL", currencySymbol);
                        intent.putExtra("ParentInformationActivity#TEAM_NAME", teamName);
                        intent.putExtra("ParentInformationActivity#TEAM_CODE", teamCode);
                        intent.putExtra("ParentInformationActivity#PAYMENT_RECIPIENT", paymentRecipient);
                        intent.putExtra("ParentInformationActivity#TEAM_TYPE", teamType);
                        intent.putExtra("ParentInformationActivity#TEAM_CATEGORY", teamCategory);
                        
			startActivity(intent);
		}
		else
        {
        	final Resources resources = getResources();
        	// No parentIds: show an information dialog instead of opening the activity.
        	final Bundle dialogParams = new Bundle(2);
        	dialogParams.putString("TeamDetailFragment#DIALOG_TITLE", resources.getString(R.string.app_name));
            dialogParams.putString("TeamDetailFragment#DIALOG_MESSAGE", resources.getString(R.string.no_parent_info_found));
        	showCustomDialog(1, dialogParams);
        }
	}
	
	// Handles the BACK key; returns true when it was consumed
	public boolean handleBackPress()
	{
		// Checked in order: a non-empty search is cleared first; then paused header mode is left;
		// only then may an interstitial ad take the press. Returning false leaves the BACK key to
		// the caller.
		boolean isHandled = false;
		
		if (!TextUtils.isEmpty(searchQuery))
		{
			final EditText editTextSearch = (EditText) rootView.findViewById(R.id.EditText_search_member);
	    	editTextSearch.setText(null);
			
			isHandled = true;
		}
		else if (headerUpdatesPaused)
		{
			// Resets the flag before hiding the header and refreshing the menu, so the menu is
			// rebuilt for the normal state.
			headerUpdatesPaused = false;
			dateHeaderLayout.setVisibility(View.GONE);
			final EditText editTextSearch = (EditText) rootView.findViewById(R.id.EditText_search_member);
	    	UiUtils.hideKeyboardAndRestore(getActivity(), editTextSearch);
	    	editTextSearch.setText(null);
			refreshOptionsMenu();
			isHandled = true;
		}
		else if (((BaseActivity) getActivity()).showAdmobInterstitialAdsIfLoaded())
		{
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public void onNetworkConnectionUp()
	{
		Logger.logMessage("TeamDetailFragment", "networkConnectionUp()");
		
		// Reloads only while the fragment has an activity that is not finishing.
		if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing())
		{
			Logger.logMessage("TeamDetailFragment", "networkConnectionUp(): Re-load team details");
			// The helper is pointed at the current activity before loading, so the reload works
			// against it.
			getMenuHelper().setActivity(fragment.getActivity());
			getMenuHelper().loadTeamDetails(teamId, teamCode);
		}
	}
	
	/**
	 * Builds the member picker for deletion and shows it in a dialog. Does nothing when no team
	 * detail or team is loaded. Rows are grouped as coaches, players, parents, others, then
	 * inactive members; each non-empty group gets one header row followed by its members. The
	 * current user is left out of every group.
	 */
	void showMemberListForDeletion(final String highlightedMemberId)
	{
		Logger.logLine("TeamDetailFragment", "showMemberListForDeletion()");
		
		if (teamDetail != null && teamDetail.team != null)
		{
			final ArrayList<ListItem> list = new ArrayList<ListItem>();
	   	 	List<Person> coaches = teamDetail.team.coaches;
	   	 	List<Person> removableCoaches = new ArrayList<Person>();
	   	 	int minIndex = 0;
	   	 	Person selectedPerson = null;
			int coachCount = 0, playerCount = 0, parentCount = 0, otherCount = 0, inactiveCount = 0;
			
			if (coaches != null && !coaches.isEmpty())
	    		{
	    			for (final Person coach: coaches)
	    			{
	    				if (!coach.isMemberIsYou())
	    				{
	    					// Sets the type on the shared Person from the team data itself, not on
	    					// a copy, so it stays set after the dialog closes.
	    					coach.mPersonType = 1;
	    					removableCoaches.add(coach);
	    				}
	    			}
	    		}
	    		
	    		if (!removableCoaches.isEmpty())
	    		{
	    			if (!TextUtils.isEmpty(teamDetail.team.teamCategory))
	        		{
		        		if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
		    				if (coaches.size() == 1)
			    			{
		    					// Header rows carry the label's string resource id in index, plus
		    					// the group type: 1 coach, 2 player, 3 parent, 4 other, 7
		    					// inactive.
		    					list.add(fragment.new ListItem(R.string.coach, 1));
			    			}
			    			else
			    			{
			    				list.add(fragment.new ListItem(R.string.coaches, 1));
			    			}
		        		}
		        		else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
		    				if (coaches.size() == 1)
			    			{
		    					list.add(fragment.new ListItem(R.string.teacher, 1));
			    			}
			    			else
			    			{
			    				list.add(fragment.new ListItem(R.string.teachers, 1));
			    			}
		        		}
		        		else
		        		{
		    				if (coaches.size() == 1)
			    			{
		    					list.add(fragment.new ListItem(R.string.organizer, 1));
			    			}
			    			else
			    			{
			    				list.add(fragment.new ListItem(R.string.organizers, 1));
			    			}
		        		}
	        		}
	        		else
	        		{
	    				if (coaches.size() == 1)
		    			{
	    					list.add(fragment.new ListItem(R.string.organizer, 1));
		    			}
		    			else
		    			{
		    				list.add(fragment.new ListItem(R.string.organizers, 1));
		    			}
	        		}
    				
	    			for (final Person coachMemberTmp: removableCoaches)
	    			{
	    				list.add(fragment.new ListItem(coachMemberTmp));
	    				
	    				// Later matches overwrite earlier ones, so the last row whose memberId
	    				// equals highlightedMemberId wins. If nothing matches, minIndex stays 0
	    				// (scroll to top) and selectedPerson stays null. Example: header at 0, two
	    				// coaches at 1 and 2, players header at 3; a match on the first player
	    				// gives minIndex 4.
	    				if (coachMemberTmp != null && coachMemberTmp.memberId != null &&
	    						coachMemberTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = coachMemberTmp;
	    				}
	    				
	    				// The counts include only member rows, not headers or the current user.
	    				coachCount++;
	    			}
	    		}
	    		
	    		List<Person> players = teamDetail.team.players;
	    		List<Person> removablePlayers = new ArrayList<Person>();
	    		
	    		if (players != null && !players.isEmpty())
	        	{
	    			for (final Person player: players)
	    			{
	    				if (!player.isMemberIsYou())
	    				{
	    					player.mPersonType = 2;
	    					removablePlayers.add(player);
	    				}
	    			}
	        	}
	    		
	    		if (!removablePlayers.isEmpty())
	    		{
	    			if (!TextUtils.isEmpty(teamDetail.team.teamCategory))
	        		{
		        		if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
		        			if (players.size() == 1)
		        			{
		        				list.add(fragment.new ListItem(R.string.player, 2));
		        			}
		        			else
		        			{
		        				list.add(fragment.new ListItem(R.string.players, 2));
		        			}
		        		}
		        		else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
		        			if (players.size() == 1)
		        			{
		        				list.add(fragment.new ListItem(R.string.student, 2));
		        			}
		        			else
		        			{
		        				list.add(fragment.new ListItem(R.string.students, 2));
		        			}
		        		}
		        		else
		        		{
			        		if (players.size() == 1)
			        		{
			        			list.add(fragment.new ListItem(R.string.member, 2));
			        		}
			        		else
			        		{
			        			list.add(fragment.new ListItem(R.string.members, 2));
			        		}
		        		}
	        		}
	        		else
	        		{
	        			if (players.size() == 1)
	        			{
	        				list.add(fragment.new ListItem(R.string.member, 2));
	        			}
	        			else
	        			{
	        				list.add(fragment.new ListItem(R.string.members, 2));
	        			}
	        		}
	        		
	    			for (final Person playerMemberTmp: removablePlayers)
	    			{
	    				list.add(fragment.new ListItem(playerMemberTmp));
	    				
	    				if (playerMemberTmp != null && playerMemberTmp.memberId != null &&
	    						playerMemberTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = playerMemberTmp;
	    				}
	    				
	    				playerCount++;
	    			}
	    		}
	    		
	    		List<Person> parents = teamDetail.team.parents;
	    		List<Person> removableParents = new ArrayList<Person>();
	    		
	    		if (parents != null && !parents.isEmpty())
	        	{
	    			for (final Person parent: parents)
	    			{
	    				// Parents for which isCoachAndParent returns true are also left out of
	    				// this group.
	    				if (!parent.isMemberIsYou() && !parent.isCoachAndParent(getActivity()))
	    				{
	    					parent.mPersonType = 3;
	    					removableParents.add(parent);
	    				}
	    			}
	        	}
	    		
	    		if (!removableParents.isEmpty())
	    		{
	    			if (parents.size() == 1)
	    			{
	    				list.add(fragment.new ListItem(R.string.parent, 3));
	    			}
	    			else
	    			{
	    				list.add(fragment.new ListItem(R.string.parents, 3));
	    			}
	    			
	    			for (final Person parentTmp: removableParents)
	    			{
	    				list.add(fragment.new ListItem(parentTmp));
	    				
	    				if (parentTmp != null && parentTmp.memberId != null &&
	    						parentTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = parentTmp;
	    				}
	    				
	    				parentCount++;
	    			}
	    		}
	    		
	    		List<Person> others = teamDetail.team.others;
	    		List<Person> removableOthers = new ArrayList<Person>();
	    		
	    		if (others != null && !others.isEmpty())
	        	{
	    			for (final Person other: others)
	    			{
	    				if (!other.isMemberIsYou())
	    				{
	    					other.mPersonType = 4;
	    					removableOthers.add(other);
	    				}
	    			}
	        	}
	    		
	    		if (!removableOthers.isEmpty())
	    		{
	    			if (others.size() == 1)
	    			{
	    				list.add(fragment.new ListItem(R.string.other, 4));
	    			}
	    			else
	    			{
	    				list.add(fragment.new ListItem(R.string.others, 4));
	    			}
	    			
	    			for (final Person otherTmp: removableOthers)
	    			{
	    				list.add(fragment.new ListItem(otherTmp));
	    				
	    				if (otherTmp != null && otherTmp.memberId != null &&
	    						otherTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = otherTmp;
	    				}
	    				
	    				otherCount++;
	    			}
	    		}
	    		
	    		List<Person> inactiveMembers = teamDetail.team.inactiveMembers;
	    		List<Person> removableInactiveMembers = new ArrayList<Person>();
	    		
	    		if (inactiveMembers != null && !inactiveMembers.isEmpty())
	        	{
	    			for (final Person inactiveMember: inactiveMembers)
	    			{
	    				if (!inactiveMember.isMemberIsYou())
	    				{
	    					inactiveMember.mPersonType = 7;
	    					removableInactiveMembers.add(inactiveMember);
	    				}
	    			}
	        	}
	    		
	    		if (!removableInactiveMembers.isEmpty())
	    		{
	    			if (inactiveMembers.size() == 1)
	    			{
	    				list.add(fragment.new ListItem(R.string.inactive_member, 7));
	    			}
	    			else
	    			{
	    				list.add(fragment.new ListItem(R.string.inactive_members, 7));
	    			}
	    			
	    			for (final Person inactiveMember: removableInactiveMembers)
	    			{
	    				list.add(fragment.new ListItem(inactiveMember));
	    				
	    				if (inactiveMember != null && inactiveMember.memberId != null &&
	    						inactiveMember.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = inactiveMember;
	    				}
	    				
	    				inactiveCount++;
	    			}
	    		}
	   		
	    		// The contact-picker layout is reused here; its select-all box is hidden because
	    		// this dialog selects members one at a time.
	    		final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_email_contacts, null);
	    		layout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
	    		
	    		final TextView textViewDialogTitle = (TextView) layout.findViewById(R.id.custom_dialog_textView_title);
	    		textViewDialogTitle.setText(getActivity().getResources().getString(R.string.select_members_to_delete));
	    		
	    		final RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.RecyclerView_email_contact_list);
	    		final LinearLayoutManager layoutManager = new NpaLinearLayoutManager(getActivity());
	    		recyclerView.setLayoutManager(layoutManager);
	    		
	    		// The adapter is kept across calls: later calls only replace its data and counts.
	    		if (deleteMembersAdapter != null)
	    		{
	    			deleteMembersAdapter.updateData(list, playerCount, coachCount, otherCount,
					parentCount, inactiveCount);
	    		}
	    		else
	    		{
	    			deleteMembersAdapter = new MemberListAdapter(list, playerCount, coachCount, otherCount,
					parentCount, inactiveCount);
	    			recyclerView.setAdapter(deleteMembersAdapter);
	    		}
	    		
	    		deleteMembersAdapter.selectPerson(selectedPerson);
	    		recyclerView.setAdapter(deleteMembersAdapter);
	    		// Scrolls the highlighted row, or the top when nothing matched, to the top of the
	    		// list.
	    		layoutManager.scrollToPositionWithOffset(minIndex, 0);
	    		
	    		final EditText searchField = (EditText) layout.findViewById(R.id.EditText_search);
	    		final ImageView resetFilter = (ImageView) layout.findViewById(R.id.ImageView_reset_filter);
	    		
	    		searchField.addTextChangedListener(new TextWatcher()
	    		{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						
					}
	
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
												
					}
	
					@Override
					public void afterTextChanged(Editable s)
					{
						// The query is trimmed, so whitespace alone counts as empty and hides the
						// reset icon.
						final String query = s.toString().trim();
	        			deleteMembersAdapter.filter(query);
	        			
	        			if (TextUtils.isEmpty(query))
	        			{
	        				resetFilter.setVisibility(View.GONE);
	        			}
	        			else
	        			{
	        				resetFilter.setVisibility(View.VISIBLE);
	        			}
					}
	    		});
	    		
	    		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    		{
	    	        @Override
	    	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    	        {
	    	            // A null event is treated as a submit too; in every handled case the
	    	            // keyboard is hidden and the action is consumed.
	    	            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	    	                    actionId == EditorInfo.IME_ACTION_DONE ||
	    	                    actionId == EditorInfo.IME_NULL ||
	    	                    event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
	    	            {
	    	            	UiUtils.hideKeyboardAndRestore(getActivity(), searchField);
	    	                return true;
	    	            }
	    	            
	    	            return false;
	    	        }
	    	    });
	    		
	    		resetFilter.setOnClickListener(new View.OnClickListener()
	    		{
					@Override
					public void onClick(View view)
					{
						// setText(null) below also fires afterTextChanged, which filters again
						// with an empty query and hides the icon.
						deleteMembersAdapter.filter(null);
	        			resetFilter.setVisibility(View.GONE);
	        			searchField.setText(null);
					}
	    		});
	    		
	    		recyclerView.setOnTouchListener(new View.OnTouchListener()
	    		{
	    			@Override
				public boolean onTouch(View v, MotionEvent event)
								{
					// Returns false so the touch still reaches the list and scrolling and
					// selection keep working.
					UiUtils.hideKeyboardAndRestore(getActivity(), searchField);
		                        return false;
	    			}
	    		});
	    		
	    		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setIcon(R.drawable.ic_launcher)
				.setView(layout)
				.setCancelable(true);
	     
	    		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(final DialogInterface dialog, final int id)
				{
					// With nothing selected only a toast is shown; otherwise this dialog is closed
					// before the confirmation dialog opens.
					if (deleteMembersAdapter.getSelectedIds().isEmpty())
					{
						ToastUtils.showToast(R.string.select_any_member_to_delete, getActivity(), false);
					}
					else
					{
						// Dismisses through the field, which holds the dialog created below.
						TeamDetailFragment.this.dialog.dismiss();
						showConfirmDeleteDialog(teamId, deleteMembersAdapter.getSelectedIds(), deleteMembersAdapter.hasSelection());
					}
	    			}
	    		});
	     
	    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int id)
				{
	    				TeamDetailFragment.this.dialog.dismiss();
	    			}
	    		});
	     
	    		// Any dialog still open from an earlier call is closed first, so only one picker
	    		// shows at a time and the field points to the new one.
	    		if (dialog != null)
	    		{
	    			dialog.dismiss();
	    		}
	    		
	    		dialog = builder.create();
	    		dialog.show();
	    		
	    		// Called after show() so the keyboard does not stay up over the new dialog.
	    		UiUtils.hideKeyboardAndRestore(getActivity(), searchField);
		}
	}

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
            savedAdminCount = savedInstanceState.getInt(SHARED_PREF_KEY_ADMIN_COUNT);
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
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_team_details);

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
        bindViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.logLine(LOG_TAG, "onDestroy()");
        // Leaving the screen resets both services and clears the person and team state held by the
        // application, so the next screen does not pick up stale values.
        RequestManager.getInstance().resetTeamDetailService();
        RequestManager.getInstance().resetSetAdminPrivilegeService();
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
                refreshTeamDetail();
                break;
            case R.id.menu_settings:
                showTeamActions();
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
                } else if (!((BaseActivity) getActivity()).showAdmobInterstitialAdsIfLoaded()) {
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
            toolbar.dismissPopupMenus();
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
        getMenuHelper().loadTeamDetails(teamId, teamCode);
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
        outState.putInt(SHARED_PREF_KEY_ADMIN_COUNT, savedAdminCount);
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
    void showTeamListToAddMembers(final int memberType) {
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

	/**
	 * Selectable list of people grouped under titled sections. Each group is keyed by person type:
	 * 1 organizers, 2 members, 3 parents, 4 others, 7 inactive. A selected id sits in the list for
	 * its type, and row clicks keep the matching ById map in step. People of any other type are
	 * never selected.
	 */
	private class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ArrayList<ListItem> visibleItems;
		private ArrayList<ListItem> allItems;
		private ArrayList<String> memberIds = new ArrayList<>();
		private ArrayList<String> organizerIds = new ArrayList<>();
		private ArrayList<String> otherIds = new ArrayList<>();
		private ArrayList<String> parentIds = new ArrayList<>();
		private ArrayList<String> inactiveIds = new ArrayList<>();
		private HashMap<String, Person> membersById = new HashMap<>();
		private HashMap<String, Person> organizersById = new HashMap<>();
		private HashMap<String, Person> othersById = new HashMap<>();
		private HashMap<String, Person> parentsById = new HashMap<>();
		private HashMap<String, Person> inactiveById = new HashMap<>();

        private static final int SECTION_TYPE = 0;
        private static final int ROW_TYPE = 1;

        /**
         * Total size of each group. A section shows checked when its selection reaches this
         * number.
         */
        private int memberCount;
        private int organizerCount;
        private int otherCount;
        private int parentCount;
        private int inactiveCount;

		MemberListAdapter(ArrayList<ListItem> list, int memberCount, int organizerCount, int otherCount, int parentCount, int inactiveCount) {
			this.memberCount = memberCount;
			this.organizerCount = organizerCount;
			this.otherCount = otherCount;
			this.parentCount = parentCount;
			this.inactiveCount = inactiveCount;
			allItems = list;
			// visibleItems is a separate copy, while allItems keeps the caller's list. The select
			// methods read allItems, so they still see rows that visibleItems does not.
			visibleItems = new ArrayList<>(list);
			memberIds.clear();
			organizerIds.clear();
			otherIds.clear();
			parentIds.clear();
			inactiveIds.clear();
			membersById.clear();
			organizersById.clear();
			othersById.clear();
			parentsById.clear();
			inactiveById.clear();
		}

		/**
		 * The id lists are cleared and the group counts replaced, then the whole list is redrawn
		 * with notifyDataSetChanged.
		 */
		void updateData(ArrayList<ListItem> list, int memberCount, int organizerCount, int otherCount, int parentCount, int inactiveCount) {
			this.memberCount = memberCount;
			this.organizerCount = organizerCount;
			this.otherCount = otherCount;
			this.parentCount = parentCount;
			this.inactiveCount = inactiveCount;
			allItems = list;
			visibleItems = new ArrayList<>(list);
			memberIds.clear();
			organizerIds.clear();
			otherIds.clear();
			parentIds.clear();
			inactiveIds.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return visibleItems == null ? 0 : visibleItems.size();
		}

        @Override
        public int getItemViewType(int position) {
            ListItem item = visibleItems.get(position);
            // Items holding a person are rows. Header items carry only a string resource and a
            // type.
            if (item.person != null) {
                return ROW_TYPE;
            } else {
                return SECTION_TYPE;
            }
        }

		/**
		 * Selection of a role group is gated on the privilege bit for that role: 2 for type 1, 8
		 * for type 2, 32 for type 3, 128 for type 4 and 8192 for type 7. Without the bit, only a
		 * toast naming the role is shown and the current selection is left unchanged.
		 */
		private void selectInactiveMembers() {
			if (!Person.hasPrivilege(privileges, 8192)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(7))), getActivity(), false);
				return;
			}
			inactiveIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 7) {
						// Rows for yourself, rows with an empty memberId, and admins (when you are
						// not an admin) are never selected. The id list is rebuilt from scratch,
						// so calling this twice adds no duplicates.
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							inactiveIds.add(item.person.memberId);
							inactiveById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectOtherMembers() {
			if (!Person.hasPrivilege(privileges, 128)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(4))), getActivity(), false);
				return;
			}
			otherIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 4) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							otherIds.add(item.person.memberId);
							othersById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectParents() {
			if (!Person.hasPrivilege(privileges, 32)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(3))), getActivity(), false);
				return;
			}
			parentIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 3) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							parentIds.add(item.person.memberId);
							parentsById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectMembers() {
			if (!Person.hasPrivilege(privileges, 8)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(2))), getActivity(), false);
				return;
			}
			memberIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 2) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							memberIds.add(item.person.memberId);
							membersById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		// Role title depends on the team category (sport, school or other)
		private int roleTitleRes(int personType) {
			if (teamDetail == null || teamDetail.team == null)
				return R.string.member;
			else if (personType == 1) {
				// An empty or unmatched category gives the generic organizer title for type 1 and
				// the member title for type 2.
				if (!TextUtils.isEmpty(teamDetail.team.teamCategory)) {
					if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						return R.string.coach;
					else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						return R.string.teacher;
				}
				return R.string.organizer;
			} else if (personType == 2) {
				if (!TextUtils.isEmpty(teamDetail.team.teamCategory)) {
					if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						return R.string.player;
					else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						return R.string.student;
				}
				return R.string.member;
			} else if (personType == 3)
				return R.string.parent;
			else if (personType == 4)
				return R.string.other;
			else if (personType == 7)
				return R.string.inactive_member;

			return R.string.member;
		}

		// True if any person has a subscription due or is not marked as free of dues
		private boolean hasDuePerson(Set<Map.Entry<String, Person>> entrySet) {
			for (Map.Entry<String, Person> entry : entrySet) {
				if (entry.getValue().subscriptionDue || !entry.getValue().nodues) {
					return true;
				}
			}
			return false;
		}

		private void selectOrganizers() {
			if (!Person.hasPrivilege(privileges, 2)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(1))), getActivity(), false);
				return;
			}
			organizerIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 1) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							organizerIds.add(item.person.memberId);
							organizersById.put(item.person.memberId, item.person);
						}
					}
				}
			}

			notifyDataSetChanged();
		}

        // Title
        private class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            CheckBox checkBox;

            TitleViewHolder(View rowView) {
                super(rowView);
                titleView = (TextView) rowView
                        .findViewById(R.id.text_view_title);

                checkBox = (CheckBox) rowView
                        .findViewById(R.id.CheckBox_select_item);
                checkBox.setVisibility(View.VISIBLE);

            }
        }

        // Player
        private class PlayerViewHolder extends RecyclerView.ViewHolder {
            View row;
            TextView nameView;
            CheckBox checkBox;
            RelativeLayout container;
            ImageView photo;
            ProgressBar progress;

            PlayerViewHolder(View view) {
                super(view);
                row = view;
                nameView = (TextView) row
                        .findViewById(R.id.TextView_player_name);
                checkBox = (CheckBox) row
                        .findViewById(R.id.CheckBox_member);

                container = (RelativeLayout) row
                        .findViewById(R.id.root_view_add_existing_member);
                photo = (ImageView) row
                        .findViewById(R.id.ImageView_member_img);
                progress = (ProgressBar) row
                        .findViewById(R.id.ProgressBar_image_load);
            }

        }

        /**
         * Rebuilds visibleItems from allItems. With no data the list becomes empty. An empty query
         * shows a copy of every item, headers included. Any other query keeps only person rows, so
         * section headers drop out.
         */
        void filter(String s) {
            if (allItems == null) {
                visibleItems = new ArrayList<TeamDetailFragment.ListItem>();
                notifyDataSetChanged();
                return;
            }
            ArrayList<ListItem> filterItems = new ArrayList<TeamDetailFragment.ListItem>();
            if (TextUtils.isEmpty(s)) {
                for (ListItem item : allItems) {
                    filterItems.add(item);
                }
                visibleItems = filterItems;
                notifyDataSetChanged();
                return;
            }

            for (ListItem item : allItems) {
                if (item != null && item.person != null) {

                    String name = item.person.getFullName();
                    if (!TextUtils.isEmpty(name)) {

                        // The full name is split on single spaces, and each entry built by
                        // UiUtils.buildSuffixes is upper-cased in the default locale. A person
                        // matches when an entry starts with the upper-cased query. The loop stops
                        // at the first match, so each person is added once.
                        ArrayList<String> parts = new ArrayList<String>(
                                Arrays.asList(name.split(" ")));
                        ArrayList<String> suggestions = UiUtils
                                .buildSuffixes(parts);

                        for (String suggestion : suggestions) {
                            suggestion = suggestion.toUpperCase(Locale
                                    .getDefault());
                            String text = s.toUpperCase(Locale.getDefault());
                            if (suggestion.startsWith(text)) {
                                filterItems.add(item);
                                break;
                            }
                        }
                    }
                }
            }

            visibleItems = filterItems;
            notifyDataSetChanged();
        }

        /**
         * Joins the selected ids with commas in a fixed group order: members, organizers, others,
         * parents, inactive. Two members and one parent give, for example, "m1,m2,p1". No
         * selection gives an empty string.
         */
        String getSelectedIds() {
            ArrayList<String> memberIdsList = new ArrayList<String>();
            memberIdsList.addAll(memberIds);
            memberIdsList.addAll(organizerIds);
            memberIdsList.addAll(otherIds);
            memberIdsList.addAll(parentIds);
            memberIdsList.addAll(inactiveIds);
            return TextUtils.join(",",
                    memberIdsList.toArray(new String[memberIdsList.size()]));
        }

        /**
         * Checks the ById maps, not the id lists. Row clicks fill the maps, while selectPerson
         * fills only the lists. Returns true as soon as hasDuePerson accepts any group.
         */
        boolean hasSelection() {
            if (hasDuePerson(membersById.entrySet())) {
                return true;
            }
            if (hasDuePerson(organizersById.entrySet())) {
                return true;
            }
            if (hasDuePerson(parentsById.entrySet())) {
                return true;
            }
            if (hasDuePerson(othersById.entrySet())) {
                return true;
            }
            if (hasDuePerson(inactiveById.entrySet())) {
                return true;
            }
            return false;
        }

        /**
         * Adds the person's id to the list for its type, but only if canDeleteMember allows it.
         * Repeated calls do not duplicate ids. The ById maps are left unchanged. An unknown type
         * adds nothing but still refreshes the list.
         */
        void selectPerson(Person person) {
            if (person == null) {
                return;
            }

            if (!canDeleteMember(person)) {
                return;
            }

            if (person.mPersonType == 2) {
                if (!memberIds.contains(person.memberId)) {
                    memberIds.add(person.memberId);
                }
            } else if (person.mPersonType == 1) {
                if (!organizerIds.contains(person.memberId)) {
                    organizerIds.add(person.memberId);
                }
            } else if (person.mPersonType == 4) {
                if (!otherIds.contains(person.memberId)) {
                    otherIds.add(person.memberId);
                }
            } else if (person.mPersonType == 3) {
                if (!parentIds.contains(person.memberId)) {
                    parentIds.add(person.memberId);
                }
            } else if (person.mPersonType == 7) {
                if (!inactiveIds.contains(person.memberId)) {
                    inactiveIds.add(person.memberId);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     final int position) {

            final ListItem item = visibleItems.get(position);
            if (holder instanceof TitleViewHolder) {
                if (item != null) {
                    final TitleViewHolder titleHolder = (TitleViewHolder) holder;
                    titleHolder.titleView.setText(fragment.getResources()
                            .getString(item.index));
                    // A section shows checked when the group's selected count equals the group's
                    // total. A group with zero of both therefore also shows checked.
                    boolean checked = false;
                    if (item.personType == 1) {
                        checked = organizerIds.size() == organizerCount;
                    } else if (item.personType == 2) {
                        checked = memberIds.size() == memberCount;
                    } else if (item.personType == 4) {
                        checked = otherIds.size() == otherCount;
                    } else if (item.personType == 3) {
                        checked = parentIds.size() == parentCount;
                    } else if (item.personType == 7) {
                        checked = inactiveIds.size() == inactiveCount;
                    }
                    titleHolder.checkBox.setChecked(checked);

                    // Drops any change listener left over from a recycled holder; clicks are
                    // handled by the click listener below instead.
                    titleHolder.checkBox.setOnCheckedChangeListener(null);
                    titleHolder.checkBox
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A CheckBox toggles itself before its click listener runs, so
                                    // isChecked() here is the new state. The box is put back at
                                    // once. Checking selects the whole group through its select
                                    // method. Unchecking clears both the id list and the map for
                                    // that group and then rebinds.
                                    if (titleHolder.checkBox.isChecked()) {
                                        titleHolder.checkBox.setChecked(false);
                                        if (item.personType == 1) {
                                            selectOrganizers();
                                        } else if (item.personType == 2) {
                                            selectMembers();
                                        } else if (item.personType == 4) {
                                            selectOtherMembers();
                                        } else if (item.personType == 3) {
                                            selectParents();
                                        } else if (item.personType == 7) {
                                            selectInactiveMembers();
                                        }
                                    } else {
                                        titleHolder.checkBox.setChecked(true);
                                        if (item.personType == 1) {
                                            organizerIds.clear();
                                            organizersById.clear();
                                        } else if (item.personType == 2) {
                                            memberIds.clear();
                                            membersById.clear();
                                        } else if (item.personType == 4) {
                                            otherIds.clear();
                                            othersById.clear();
                                        } else if (item.personType == 3) {
                                            parentIds.clear();
                                            parentsById.clear();
                                        } else if (item.personType == 7) {
                                            inactiveIds.clear();
                                            inactiveById.clear();
                                        }
                                        notifyDataSetChanged();
                                    }
                                }
                            });

                }
            } else if (holder instanceof PlayerViewHolder) {
                if (item != null) {
                    final Person person = item.person;
                    if (person != null) {
                        final PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
                        playerHolder.nameView.setText(person.getFullName());

                        // A row shows as selected if its id is in any group's list, whatever the
                        // person's own type.
                        if (memberIds.contains(person.memberId)
                                || organizerIds.contains(person.memberId)
                                || otherIds.contains(person.memberId)
                                || parentIds.contains(person.memberId)
                                || inactiveIds.contains(person.memberId)) {
                            playerHolder.checkBox.setChecked(true);
                            // View.setBackground exists only from API 16; older versions need
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                playerHolder.row
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.msg_in_photo_selected));
                            } else {
                                playerHolder.row
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.msg_in_photo_selected));
                            }
                        } else {
                            playerHolder.checkBox.setChecked(false);
                            playerHolder.row
                                    .setBackgroundColor(getResources()
                                            .getColor(
                                                    android.R.color.white));
                        }

                        playerHolder.container
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Deselecting removes the id from the list and the map for
                                        // the person's type. Selecting first has to pass
                                        // canDeleteMember, then adds to both only when the id is
                                        // not there yet. Both paths rebind so the checkbox and
                                        // background follow.
                                        if (playerHolder.checkBox.isChecked()) {
                                            if (person.mPersonType == 2) {
                                                memberIds
                                                        .remove(person.memberId);
                                                membersById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 1) {
                                                organizerIds
                                                        .remove(person.memberId);
                                                organizersById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 4) {
                                                otherIds
                                                        .remove(person.memberId);
                                                othersById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 3) {
                                                parentIds
                                                        .remove(person.memberId);
                                                parentsById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 7) {
                                                inactiveIds
                                                        .remove(person.memberId);
                                                inactiveById
                                                        .remove(person.memberId);
                                            }
                                            notifyDataSetChanged();
                                        } else {

                                            if (!canDeleteMember(person)) {
                                                return;
                                            }
                                            if (person.mPersonType == 2) {
                                                if (!memberIds
                                                        .contains(person.memberId)) {
                                                    memberIds
                                                            .add(person.memberId);
                                                    membersById.put(
                                                            person.memberId,
                                                            person);
                                                }
                                            } else if (person.mPersonType == 1) {
                                                if (!organizerIds
                                                        .contains(person.memberId)) {
                                                    organizerIds
                                                            .add(person.memberId);
                                                    organizersById
                                                            .put(person.memberId,
                                                                    person);
                                                }
                                            } else if (person.mPersonType == 4) {
                                                if (!otherIds
                                                        .contains(person.memberId)) {
                                                    otherIds
                                                            .add(person.memberId);
                                                    othersById.put(person.memberId,
                                                            person);
                                                }
                                            } else if (person.mPersonType == 3) {
                                                if (!parentIds
                                                        .contains(person.memberId)) {
                                                    parentIds
                                                            .add(person.memberId);
                                                    parentsById.put(person.memberId,
                                                            person);
                                                }
                                            } else if (person.mPersonType == 7) {
                                                if (!inactiveIds
                                                        .contains(person.memberId)) {
                                                    inactiveIds
                                                            .add(person.memberId);
                                                    inactiveById.put(person.memberId,
                                                            person);
                                                }
                                            }
                                            notifyDataSetChanged();
                                        }
                                    }
                                });

                        // Captured so the listener hides this holder's spinner when loading ends.
                        final ProgressBar progress = playerHolder.progress;
                        ImageViewAware imageAware = new ImageViewAware(
                                playerHolder.photo, false);

                        // Completion, failure and cancellation all hide the spinner. Only the
                        // failure and cancellation paths call the base listener first.
                        fragment.getImageLoader().displayImage(
                                person.thumbnail,
                                imageAware,
                                fragment.getDisplayOptions(true, true),
                                new ImageFailListener(getActivity(), imageAware) {
                                    @Override
                                    public void onLoadingComplete(String imageUri,
                                                               View view, Bitmap loadedImage) {
                                        // The spinner is hidden only while the view still has a
                                        // context.
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) {
                                                progress.setVisibility(View.GONE);
                                            }
                                        }

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                             FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);

                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) {
                                                progress.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri,
                                                                View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) {
                                                progress.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                });
                    }
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            if (viewType == ROW_TYPE) {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_for_adding_existing_player, parent, false);
                PlayerViewHolder rowViewHolder = new PlayerViewHolder(rowView);
                return rowViewHolder;

            } else if (viewType == SECTION_TYPE) {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_title, parent, false);
                TitleViewHolder titleViewHolder = new TitleViewHolder(rowView);
                return titleViewHolder;
            } else {
                // Only header and row types exist; any other type throws, with the type appended
                // to the message.
                throw new RuntimeException(getResources().getString(
                        R.string.exception_no_view_type)
                        + " : " + viewType);
            }
        }
	}

	public void showTeamListToRemoveMembers(ArrayList<DeleteMemberFromTeam> result) {
		Logger.logLine("TeamDetailFragment", "showTeamListToRemoveMembers()");

		// Preselect the current team and remember its position
		int position = 0;
		// position stays 0 when result is null or no team matches teamId, so the list opens at the
		// top. teamId must be non-null here, because equals is called on it.
		if (result != null) {
			int index = -1;
			for (DeleteMemberFromTeam wrapper : result) {
				index++;
				if (position == 0 && teamId.equals(wrapper.teamId)) {
					position = index;
					wrapper.isSelected = true;
				} else
					wrapper.isSelected = false;
			}
		}

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		int parentViewResource = R.layout.layout_add_email_contacts;
		View view = inflater.inflate(parentViewResource, null);
		selectAllCheckBox = (CheckBox) view.findViewById(R.id.checkBox_select_contact_all);

		TextView titleTextView = (TextView) view.findViewById(R.id.custom_dialog_textView_title);
		titleTextView.setText(getActivity().getResources().getString(R.string.label_select_team_names));
		final RecyclerView contactsListView = (RecyclerView) view.findViewById(R.id.RecyclerView_email_contact_list);

		final NpaLinearLayoutManager npaLinearLayoutManager = new NpaLinearLayoutManager(getActivity());
		contactsListView.setLayoutManager(npaLinearLayoutManager);
		final MemberTeamSelectionAdapter memberTeamSelectionAdapter = new MemberTeamSelectionAdapter(fragment, result);
		contactsListView.setAdapter(memberTeamSelectionAdapter);
		// The preselected team is scrolled to the top of the visible list.
		npaLinearLayoutManager.scrollToPositionWithOffset(position, 0);
		final ImageView resetFilter = (ImageView) view.findViewById(R.id.ImageView_reset_filter);
		final EditText searchText = (EditText) view.findViewById(R.id.EditText_search);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is trimmed, so a whitespace-only entry counts as empty: it clears the
				// filter and hides the reset button.
				String query = s.toString().trim();
				memberTeamSelectionAdapter.filter(query);

				if (TextUtils.isEmpty(query)) {
					resetFilter.setVisibility(View.GONE);
				} else
					resetFilter.setVisibility(View.VISIBLE);

			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// event == null must be tested before event.getKeyCode(). Short-circuit evaluation
				// is what keeps a null event from being dereferenced.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL || event == null
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
					return true;
				}
				return false;
			}
		});
		resetFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				memberTeamSelectionAdapter.filter(null);
				resetFilter.setVisibility(View.GONE);
				searchText.setText(null);
			}
		});
		// Any checked-change listener is removed so that programmatic setChecked calls do nothing.
		// Select-all reacts only to user clicks, through the click listener below.
		selectAllCheckBox.setOnCheckedChangeListener(null);
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectAllCheckBox.isChecked()) {
					memberTeamSelectionAdapter.selectAll();
					// After selecting all, the filter is cleared so every selected team is
					// visible, not just the ones matching the last query.
					memberTeamSelectionAdapter.filter(null);
					resetFilter.setVisibility(View.GONE);
					searchText.setText(null);
				} else {
					memberTeamSelectionAdapter.deselectAll();
				}

			}
		});
		contactsListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
				// Returns false so the RecyclerView still receives the touch and scrolls. The
				// listener only hides the keyboard.
				return false;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher).setView(view).setCancelable(true);

		builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The dialog is closed before deleteSelected runs, so the deletion proceeds
				// without the selection dialog still showing.
				dialog.dismiss();
				memberTeamSelectionAdapter.deleteSelected();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss();
			}
		});

		// The handlers below dismiss whatever the dialog field holds at click time. Dismissing the
		// previous dialog before replacing the field keeps only one selection dialog on screen.
		if (dialog != null)
			dialog.dismiss();
		dialog = builder.create();
		dialog.show();
		UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
	}

    private class MemberGridAdapter extends
            RecyclerView.Adapter<MemberViewHolder> {
        private final Context context;
        private List<LabeledPerson> people;
        private String youLabel;

        MemberGridAdapter(Context context, List<LabeledPerson> people) {
            this.context = context;
            // The given list is copied, so later changes to it do not reach the grid. Null gives
            // an empty grid.
            if (people != null) {
                this.people = new ArrayList<TeamDetailFragment.LabeledPerson>(
                        people);
            } else {
                this.people = new ArrayList<TeamDetailFragment.LabeledPerson>();
            }
            this.youLabel = this.context.getString(R.string.you);
        }

        CharSequence getItemTitle(int position) {
            return people.get(position).label;
        }

        @Override
        public void onBindViewHolder(final MemberViewHolder holder, final int position) {

            final LabeledPerson person = people.get(position);
            if (person == null) {
                return;
            }
            holder.nameView.setText(person.getFullNameWithYouIndicator(youLabel));
            // Click handling is attached only for members. A tap opens parent options for parents
            // and member options for everyone else. A long press performs the same tap and
            // consumes the event.
            if (isMember) {

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (person.isParent()) {
                            showParentOptions(getParentOptions(person,
                                    person.isMemberIsYou(), position), person, position);
                        } else {
                            showMemberOptions(getMemberOptions(person,
                                    person.isMemberIsYou(), position), person, position);
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        holder.itemView.performClick();
                        return true;
                    }
                });
            }
            // A recycled holder may still show initials, so they are hidden first and shown again
            // only for people without an image.
            holder.initialsView.setVisibility(View.GONE);
            if (person.noImage) {
                getImageLoader().cancelDisplayTask(holder.avatarView);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(person.getInitialNameLetters());
                final int minSize = UiUtils
                        .dpToPixels(holder.avatarView.getWidth());
                // The drawable is square, with its side derived from the avatar view's current
                // width, and its fill colour comes from the person's first and last names.
                InitialsDrawable drawable = new InitialsDrawable(minSize,
                        minSize, AvatarColors.getColorForNames(person.firstName,
                        person.lastName), Color.LTGRAY, 1.0f);
                holder.avatarView.setImageDrawable(drawable);
            } else {
                ImageViewAware imageAware = new ImageViewAware(
                        holder.avatarView, false);
                getImageLoader().displayImage(
                        person.thumbnail,
                        imageAware,
                        getDisplayOptions(true, false),
                        new ImageFailListener(getActivity(), imageAware));
            }

        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.row_for_member_grid, parent, false);
            MemberViewHolder holder = new MemberViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return people.size();
        }

        /**
         * Stores the given list itself, without the copy the constructor makes, and sends no
         * change notification.
         */
        void setPeople(List<LabeledPerson> people) {
            this.people = people;
        }

    }

    /**
     * Wraps another adapter and places section headers between its items. sections is keyed by
     * outer position, and every other position maps to the inner adapter by subtracting the
     * headers before it.
     */
    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int SECTION_TYPE = 0;

        private SparseArray<SectionHeader> sections = new SparseArray<SectionHeader>();
        private RecyclerView.Adapter innerAdapter;
        private final Context context;

        private int headerTextRes;

        private int headerLayoutRes;

        private boolean innerReady = true;

        MemberAdapter(Context context, final int headerLayoutRes,
                      final int headerTextRes, RecyclerView.Adapter adapter) {
            this.headerLayoutRes = headerLayoutRes;
            this.headerTextRes = headerTextRes;
            this.innerAdapter = adapter;
            this.context = context;
            bindInnerAdapter(adapter);
            // The recycler view must already use a GridLayoutManager, because this cast fails for
            // any other layout manager.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            // section headers span the full grid width
            layoutManager
                    .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return isSection(position) ? layoutManager
                                    .getSpanCount() : 1;
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // While the inner adapter is empty, the whole list reports no items, headers included.
            // innerReady starts true and is recomputed only by the observer below.
            return innerReady ? innerAdapter.getItemCount() + sections.size()
                    : 0;
        }

        @Override
        public long getItemId(int position) {
            // Header ids count down from Integer.MAX_VALUE by their index in sections: the first
            // header gets 2147483647, the second 2147483646. Rows take the inner adapter's id for
            // their inner position.
            return isSection(position) ? Integer.MAX_VALUE
                    - sections.indexOfKey(position) : innerAdapter
                    .getItemId(toInnerPosition(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is reserved for headers, so every inner type is shifted up by one, and an
            // inner type 0 becomes 1. onCreateViewHolder removes the shift again.
            return isSection(position) ? SECTION_TYPE : innerAdapter
                    .getItemViewType(toInnerPosition(position)) + 1;
        }

        CharSequence getSectionTitle(int position) {
            return sections.get(position).title;
        }

        boolean isSection(int position) {
            return sections.get(position) != null;
        }

        // position in the wrapped adapter, not counting the headers placed before it
        int toInnerPosition(int position) {
            if (isSection(position)) {
                return -1;
            }
            // Counts the headers at or before this position. This relies on SparseArray walking
            // its keys in ascending order, so the loop stops at the first later header. With
            // headers at 0 and 4, position 5 passes two headers and maps to inner 3, and position
            // 2 maps to inner 1.
            int offset = 0;
            for (int i = 0; i < sections.size()
                    && sections.valueAt(i).adjustedPosition <= position; i++) {
                offset--;
            }
            return position + offset;
        }

        void bindInnerAdapter(RecyclerView.Adapter adapter) {
            innerAdapter = adapter;
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Every inner change recomputes innerReady, so headers disappear once the
                    // inner list empties and return when it fills again.
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            });
        }

        public void setSections(SectionHeader[] headers) {
            sections.clear();
            // Sorting by first position lets the running offset count only earlier headers and
            // keeps the keys ascending for append. The caller's array is reordered in place.
            Arrays.sort(headers, new Comparator<SectionHeader>() {
                @Override
                public int compare(SectionHeader o1, SectionHeader o2) {
                    return o1.firstPosition == o2.firstPosition ? 0
                            : ((o1.firstPosition < o2.firstPosition) ? -1 : 1);
                }
            });
            int offset = 0; // offset caused by additional sections
            int count = headers.length;
            for (SectionHeader header : headers) {
                // A header's adjusted position is its first inner position plus the number of
                // headers placed before it. Headers at inner positions 0 and 3 land at 0 and 4.
                // Inner items 0-2 then sit at 1-3, and inner item 3 sits at 5.
                int index = header.adjustedPosition = header.firstPosition
                        + offset;
                sections.append(index, header);
                ++offset;
            }

            // link each header to the positions of its neighbours
            for (int i = 0; i < count; i++) {
                // A lone header has no neighbours. Otherwise the first header gets no previous,
                // the last gets no next, and -1 means none. An empty array skips the loop.
                if (count == 1) {
                    headers[i].previousPosition = -1;
                    headers[i].nextPosition = -1;
                } else if (count > 1 && ((count - 1) != i)) {
                    if (i == 0) {
                        headers[i].previousPosition = -1;
                        headers[i].nextPosition = headers[i + 1].adjustedPosition;
                    } else {
                        headers[i].previousPosition = headers[i - 1].adjustedPosition;
                        headers[i].nextPosition = headers[i + 1].adjustedPosition;
                    }
                } else if ((count - 1) == i) {
                    headers[i].previousPosition = headers[i - 1].adjustedPosition;
                    headers[i].nextPosition = -1;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isSection(position)) {
                SectionHeaderViewHolder sectionHolder = (SectionHeaderViewHolder) holder;
                sectionHolder.title.setText(sections.get(position).title);
                // Only the header at the very top hides its separator; every later header shows
                // one.
                if (position == 0) {
                    sectionHolder.separator.setVisibility(View.GONE);
                } else {
                    sectionHolder.separator.setVisibility(View.VISIBLE);
                }
            } else {
                innerAdapter.onBindViewHolder(holder, toInnerPosition(position));
            }
            // Every bind, header or row, refreshes the sticky header.
            updateStickyHeader();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            if (viewType == SECTION_TYPE) {
                View rowView = LayoutInflater.from(context).inflate(headerLayoutRes,
                        parent, false);
                SectionHeaderViewHolder holder = new SectionHeaderViewHolder(
                        rowView, headerTextRes);
                return holder;
            } else {
                // Removes the +1 shift added in getItemViewType before the inner adapter sees the
                // type.
                return innerAdapter.onCreateViewHolder(parent, viewType - 1);
            }
        }

        private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            View separator;

            SectionHeaderViewHolder(View view, int textId) {
                super(view);
                title = (TextView) view.findViewById(textId);
                separator = view.findViewById(R.id.view_separator1);
            }

        }

    }

	/**
	 * Single adapter for the team card, section headers and person rows, driven by one list of
	 * DetailItem.
	 *
	 * This is a non-static inner class, so the adapter and its holders keep a reference to the
	 * fragment and can reach its fields and resources.
	 */
	class RosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		// The owning fragment, for the row listeners outside this class (MemberClickListener).
		final TeamDetailFragment detailFragment = TeamDetailFragment.this;

		private class HeaderViewHolder extends RecyclerView.ViewHolder {
			TextView titleText;
			ImageView plusIcon;
			View topBlank;

			HeaderViewHolder(View view) {
				super(view);
				titleText = (TextView) view.findViewById(R.id.text_view_title);
				plusIcon = (ImageView) view.findViewById(R.id.ImageView_plus);
				topBlank = view.findViewById(R.id.View_top_blank);
			}
		}

		private ArrayList<DetailItem> items;

		RosterAdapter(ArrayList<DetailItem> items) {
			this.items = items;
		}

		/**
		 * Guards a null list or a null element but not the index. An out-of-range pos still
		 * throws.
		 */
		DetailItem getItem(int pos) {
			return items != null && items.get(pos) != null ? items.get(pos) : null;
		}

		/**
		 * Returns "" rather than null when the list or element is missing. A header item's
		 * displayName equals its header text.
		 */
		String getTitle(int pos) {
			return items != null && items.get(pos) != null ? items.get(pos).displayName : "";
		}

		void setItems(ArrayList<DetailItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public int getItemViewType(int position) {
			// View types are 0 for a team item, 2 for a non-empty header and 1 for everything
			// else, which are person rows. The team check comes first, so an item with both team
			// and header set is type 0. onBindViewHolder picks its branch by holder class, which
			// must match the type given here for the same position.
			DetailItem item = items.get(position);
			if(item.team != null) {
				return 0;
			} else if (! TextUtils.isEmpty(item.header)) {
				return 2;
			} else {
				return 1;
			}
		}

		/**
		 * Positions past the end of the list are ignored. When the changed person is the current
		 * user, the fragment's own flags are updated as well. The full rebind then lets the team
		 * card redraw its admin icon, options and dues with the new role.
		 */
		void updateAdmin(int pos, boolean admin) {
			if(this.items == null || this.items.size()-1 < pos) {
				return;
			}

			Person person = this.items.get(pos).person;
			if(person != null) {
				person.admin = admin;
				if(person.isMemberIsYou()) {
					Logger.logMessage(TAG, "Person is current user, Update Ui");
					fragment.isAdmin = admin;
					fragment.hideDetails = false;
					fragment.isMember = true;
				}
			}

			// A full refresh rather than a single-item change, because the team card and every
			// person row read isAdmin, isMember and hideDetails.
			notifyDataSetChanged();
		}

		@Override
		@SuppressLint("NewApi")
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			final DetailItem item = items.get(position);
			// Runs for every bound row, before the holder is filled.
			updateRosterStickyHeader();

			if(holder instanceof TeamInfoViewHolder) {
				final Team team = item.team;
				final TeamInfoViewHolder v = (TeamInfoViewHolder) holder;

				v.teamName.setText(team.name);

				if(TextUtils.isEmpty(team.clubName)) {
					v.sportName.setText(team.sport);
				}else {
					v.sportName.setText(team.sport + "  ("+team.clubName+")");
				}
				v.teamCode.setText(team.code);

				// Admins and holders of privilege 8192 get the admin icon. The SMS icon appears
				// only when the team has SMS details.
				if (isAdmin || Person.hasPrivilege(privileges, 8192)) {

					v.adminIcon.setVisibility(View.VISIBLE);
					v.adminIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String email;
							// Non-admins reach this only through privilege 8192. The category is
							// matched without regard to case against "Sport" and "School". Any
							// other or empty category uses the organizer wording.
							if (!isAdmin && !TextUtils.isEmpty(team.teamCategory)) {
								// YOu are Coach of ----- team
								if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
									email = getResources().getString(R.string.coach);
								} else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
									email = getResources().getString(R.string.teacher);
								} else {
									email = getResources().getString(R.string.an_organizer);
								}
							} else {
								email = getResources().getString(R.string.an_organizer);
							}

							Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							// Admins get a fixed message. Everyone else gets you_are_x_of_team
							// with the role word from above filled into its format argument.
							bundle.putString(DIALOG_MESSAGE, isAdmin ? getResources().getString(R.string.you_are_admin) : String.format(getResources().getString(R.string.you_are_x_of_team), email));
							showCustomDialog(1, bundle);
						}
					});


					if(team.smsDetails != null) {
						v.smsIcon.setVisibility(View.VISIBLE);
						v.smsIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String message = String.format(getString(R.string.x_sms_remaining), team.smsDetails.remaining);
								Bundle bundle = new Bundle(2);
								bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
								bundle.putString(DIALOG_MESSAGE, message);
								showCustomDialog(1, bundle);
							}
						});
					}else {
						v.smsIcon.setVisibility(View.GONE);
					}
				}else {
					v.adminIcon.setVisibility(View.GONE);
					v.smsIcon.setVisibility(View.GONE);
				}

				if(isMember) {
					v.countContainer.setVisibility(View.VISIBLE);
					v.memberCountContainer.setVisibility(View.VISIBLE);
					v.unregisteredCountContainer.setVisibility(View.VISIBLE);
					v.adminCountContainer.setVisibility(View.VISIBLE);
					v.adminCountText.setText(UiUtils.formatCompactCount(adminCount));
					v.memberCountText.setText(UiUtils.formatCompactCount(activeMembers));
					v.unregisteredCountText.setText(UiUtils.formatCompactCount(inactiveMembers));

					v.followersCountContainer.setVisibility(followerCount > 0 ? View.VISIBLE : View.GONE);
					v.followersCountText.setText(UiUtils.formatCompactCount(followerCount));

					//Events for only this team filter
					v.teamEventsOptionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Gson returns null for a null string. No stored filter therefore
							// opens the event list directly, the same as an empty filter does.
							// Dialog 125 is shown only when other filters are on besides the team
							// filter.
							String jsonString = PreferenceStore.getScheduleFilterJson();
							EventFilter eventFilter = ((new Gson()).fromJson(jsonString, EventFilter.class));
							if(eventFilter != null && ! eventFilter.isEmpty()) {
								if (eventFilter.isOnlyTeamFilterSelected()) {
									openEventListScreen();
								} else {
									Bundle bundle = new Bundle(2);
									bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
									bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.filter_is_ON_want_to_reset_filter));
									showCustomDialog(125, bundle);
								}
							}else {
								openEventListScreen();
							}
						}
					});
					v.teamEventsOptionText.setVisibility(View.VISIBLE);

				}else {
					v.teamEventsOptionText.setVisibility(View.GONE);
					// Without membership, the count area shows only followers, and only when there
					// are any.
					if(followerCount > 0) {
						v.countContainer.setVisibility(View.GONE);
						v.memberCountContainer.setVisibility(View.GONE);
						v.unregisteredCountContainer.setVisibility(View.GONE);
						v.adminCountContainer.setVisibility(View.VISIBLE);
						v.followersCountText.setText(UiUtils.formatCompactCount(followerCount));
						v.followersCountContainer.setVisibility(View.VISIBLE);
					}else {
						v.adminCountContainer.setVisibility(View.GONE);
					}
				}

				final ProgressBar progressBar = v.imageLoadProgress;
				ImageViewAware viewAware = new ImageViewAware(v.teamImage, false);
				getImageLoader().displayImage(team.imageUrl, viewAware, getDisplayOptions(false, false),
						new ImageFailListener(getActivity(), viewAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Image callbacks can arrive after the fragment is detached or the
								// view has lost its context. In that case the progress bar is left
								// alone. All three callbacks end with the same guard.
								if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
									//ignore, not safe to call
								}else if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);

								if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
									//ignore, not safe to call
								}else if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								super.onLoadingCancelled(imageUri, view);

								if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
									//ignore, not safe to call
								}else if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}
						});

				if(isMember) {
					v.optionsText.setVisibility(View.VISIBLE);
					v.optionsText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showTeamActions();
						}
					});

					// emptyView and filterLabel belong to the fragment, not to this holder.
					// Binding the team card is what sets their visibility and the filter label's
					// state.
					emptyView.setVisibility(View.VISIBLE);
					filterLabel.setVisibility(View.VISIBLE);

					// The same off/on styling is repeated in the apply and reset handlers below.
					// Keep the three copies in step.
					if(selectedFilters == null || selectedFilters.isEmpty()) {
						filterLabel.setText(R.string.filter_off);
						filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
						filterLabel.setTypeface(Typeface.DEFAULT);
						filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);

					}else {
						filterLabel.setText(R.string.filter_on);
						filterLabel.setTextColor(fragment.getResources().getColor(R.color.theme_color));
						filterLabel.setTypeface(Typeface.DEFAULT_BOLD);
						filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter, 0, 0);

					}

					filterLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.logLine(TAG, "Show member list filter options");

							Resources res = getResources();

							// selectedFilters stores positions in this array, not labels.
							// Member-only teams have no parent_registered entry, so
							// dues_and_payments is index 3 here and index 4 in the longer list.
							// Keep both arrays in the same order, or saved filters will point at
							// the wrong option.
							String[] filterOptions;
							if(isMemberOnlyTeam) {
								filterOptions = new String[]{res.getString(R.string.admin),
										res.getString(R.string.registered), res.getString(R.string.unregistered),
										res.getString(R.string.dues_and_payments)};
							}else {
								filterOptions = new String[]{res.getString(R.string.admin),
										res.getString(R.string.registered), res.getString(R.string.unregistered),
										res.getString(R.string.parent_registered), res.getString(R.string.dues_and_payments)};
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.filter_members_by);

							final ArrayList<Integer> checkedItems = new ArrayList<>();
							// A null array shows every option unticked. selectedFilters is created
							// here when it was null, so the apply and reset handlers can always
							// call clear() on it.
							boolean[] checkedPositions = null;
							if(selectedFilters != null) {
								checkedPositions = new boolean[filterOptions.length];

								if(selectedFilters.size() > 0) {

									// Only indexes below filterOptions.length are restored. A
									// saved index 4 against the four-option list is neither ticked
									// nor copied into checkedItems, so pressing apply drops it.
									for (int i = 0; i < filterOptions.length; i++) {
										if(selectedFilters.contains(i)) {
											checkedPositions[i] = true;
											checkedItems.add(i);
										}
									}
								}
							}else {
								selectedFilters = new ArrayList<>();
							}

							builder.setMultiChoiceItems(filterOptions, checkedPositions,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int item,
															boolean which) {
											// checkedItems tracks the ticks only while the dialog
											// is open. selectedFilters changes only when apply or
											// reset is pressed, so dismissing the dialog keeps the
											// old filter.
											if (which) {
												checkedItems.add(item);
											} else if (checkedItems.contains(item)) {
												// Removes by value. remove(int) would instead drop
												// whatever sits at that index in checkedItems, so
												// unticking option 2 from [0, 2] must pass
												// Integer.valueOf(2), not 2.
												checkedItems.remove(Integer.valueOf(item));
											}
										}
									}).setPositiveButton(res.getString(R.string.apply_filter), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int item) {
									dialog.dismiss();
									// selectedFilters is rebuilt from checkedItems in tick order,
									// not index order. Ticking 3 then 0 stores [3, 0].
									selectedFilters.clear();

									for (int i = 0; i < checkedItems.size(); i++) {
										selectedFilters.add(checkedItems.get(i));
									}

									if(selectedFilters.isEmpty()) {
										filterLabel.setText(R.string.filter_off);
										filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
										filterLabel.setTypeface(Typeface.DEFAULT);
										filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);

									}else {
										filterLabel.setText(R.string.filter_on);
										filterLabel.setTextColor(fragment.getResources().getColor(R.color.theme_color));
										filterLabel.setTypeface(Typeface.DEFAULT_BOLD);
										filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter, 0, 0);
									}

									// The member list is redrawn only once both handler and
									// personWrapper exist. headerUpdatesPaused chooses the grid
									// renderer, and the second argument is true whenever a search
									// query is active.
									if(handler != null && personWrapper != null) {
										if(fragment.headerUpdatesPaused) {
											renderTeamMembersGrid(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));

										}else
											renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
									}
								}
							}).setNegativeButton(res.getString(R.string.reset_filter), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int item) {
									dialog.dismiss();
									selectedFilters.clear();
									filterLabel.setText(R.string.filter_off);
									filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
									filterLabel.setTypeface(Typeface.DEFAULT);
									filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);
									if(handler != null && personWrapper != null) {
										if(fragment.headerUpdatesPaused) {
											renderTeamMembersGrid(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));

										}else
											renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
									}
								}
							});

							// The previous dialog is dismissed before the field is overwritten.
							// The field then always refers to the dialog the button handlers
							// dismiss.
							if(dialog != null) {
								dialog.dismiss();
							}

							dialog = builder.create();
							dialog.setCanceledOnTouchOutside(true);

							dialog.show(); // show the Dialog
						}
					});

				}else if(isFollower) {
					emptyView.setVisibility(View.VISIBLE);

					filterLabel.setVisibility(View.GONE);

					v.optionsText.setVisibility(View.VISIBLE);
					v.optionsText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showTeamActions();
						}
					});

					//Events for only this team filter
					v.teamEventsOptionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// An empty stored string opens the list directly. Unlike the member
							// branch, a stored filter that parses but reports isEmpty() leads to
							// the dialog, because only isOnlyTeamFilterSelected() is tested.
							if(TextUtils.isEmpty(PreferenceStore.getScheduleFilterJson())) {
								openEventListScreen();
							}else {
								String jsonString = PreferenceStore.getScheduleFilterJson();
								EventFilter eventFilter = ((new Gson()).fromJson(jsonString, EventFilter.class));
								if(eventFilter != null && eventFilter.isOnlyTeamFilterSelected()) {
									openEventListScreen();
								}else {
									Bundle bundle = new Bundle(2);
									bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
									bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.filter_is_ON_want_to_reset_filter));
									showCustomDialog(125, bundle);
								}
							}
						}
					});

					v.teamEventsOptionText.setVisibility(View.VISIBLE);
				}else {
					emptyView.setVisibility(View.GONE);
					v.optionsText.setVisibility(View.GONE);
					v.teamEventsOptionText.setVisibility(View.GONE);

					filterLabel.setVisibility(View.GONE);
				}

				// The card opens the team editor only for admins or holders of privilege 8192. No
				// listener is removed otherwise.
				if (isAdmin || Person.hasPrivilege(privileges, 8192)) {
					v.rootView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editTeamDetails();
						}
					});
				}

				// Kept on the fragment at bind time. The image tap reads bigImageUrl when clicked,
				// so it opens the most recently bound team's image.
				paymentRecipient = team.paypalId;
				bigImageUrl = team.bigImageUrl;
				teamInfoUrl = team.url;

				v.teamImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UiUtils.showFullImageScreen(getActivity(), bigImageUrl);
					}
				});

				// An active subscription takes precedence over a trial pack when both are set.
				if(team.hasActiveSubscriptions) {
					v.subscriptionStatusText.setText(R.string.subscription_gold);
					v.subscriptionStatusText.setVisibility(View.VISIBLE);
				}else if(team.hasActiveTrialPack) {
					v.subscriptionStatusText.setText(R.string.subscription_gold_trial);
					v.subscriptionStatusText.setVisibility(View.VISIBLE);
				}else {
					v.subscriptionStatusText.setVisibility(View.GONE);
				}

				//Due And payments ...

				if (currentPerson != null && !currentPerson.isInactive() && !isFollower && isMember
						&& currentPerson.isMemberIsYou()) {
					// Render payment and dues

					if(currentPerson.isParent()) {

						if (currentPerson.dueAmount > 0 || currentPerson.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.my_payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

							v.paymentDuesText.setVisibility(View.VISIBLE);
						} else {
							// Only the sign of the child amount matters. With dueAmount 0 and
							// childCredit -15 the badge shows credit. With dueAmount -5 and
							// childCredit 10 it shows due, because any child due is tested before
							// any credit. Both at 0 with no subscription due hides the badge.
							double childCredit = currentPerson.anyChildHasPaymentDues(getActivity());
							if (childCredit > 0 || currentPerson.subscriptionDue) {
								//Team fees due
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
								v.paymentDuesText.setText(R.string.my_payment_due);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

								v.paymentDuesText.setVisibility(View.VISIBLE);

							} else if (childCredit < 0 || currentPerson.dueAmount < 0) {
								//Team fees credit
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
								v.paymentDuesText.setText(R.string.credit);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

								v.paymentDuesText.setVisibility(View.VISIBLE);
							} else {
								v.paymentDuesText.setVisibility(View.GONE);
							}
						}

					}else {
						if (currentPerson.dueAmount > 0 || currentPerson.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.my_payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

							v.paymentDuesText.setVisibility(View.VISIBLE);

						} else if (currentPerson.dueAmount < 0) {
							//Team fees credit
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
							v.paymentDuesText.setText(R.string.credit);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

							v.paymentDuesText.setVisibility(View.VISIBLE);
						} else {
							v.paymentDuesText.setVisibility(View.GONE);
						}
					}

					v.paymentDuesText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showDuesAndPayments(currentPerson);
						}
					});

					if (currentPerson.itemsPending) {
						v.itemDueText.setVisibility(View.VISIBLE);

						v.itemDueText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showTrackItems(currentPerson);
							}
						});
					} else {
						v.itemDueText.setVisibility(View.GONE);
					}

					// The separator shows only when at least one of the two badges above is
					// visible.
					if(v.itemDueText.getVisibility() == View.VISIBLE || v.paymentDuesText.getVisibility() == View.VISIBLE) {
						v.separatorLine7.setVisibility(View.VISIBLE);
					}else {
						v.separatorLine7.setVisibility(View.GONE);
					}
				}else {
					// Only logged. The header's dues views are not changed on this path.
					Logger.logLine(TAG, "onBindView() : person dues info missing");
				}

			}else if(holder instanceof HeaderViewHolder) {
				final HeaderViewHolder v = (HeaderViewHolder) holder;
				v.titleText.setText(item.header);
				v.topBlank.setVisibility(View.VISIBLE);

				if(item.hasRoster) {
					v.plusIcon.setVisibility(View.VISIBLE);
					v.plusIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent detailIntent = new Intent(getActivity(), TeamRoasterActivity.class);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_CODE", teamCode);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_IDS", teamId);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_NAME", teamName);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_TYPE", teamType);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", teamCategory);

							// The header's count is sent as the member type for the roster screen.
							detailIntent.putExtra("TeamRoasterActivity#MEMBER_TYPE", item.count);
							detailIntent.putExtra("TeamRoasterActivity#IS_ADMIN", isAdmin);

							startActivity(detailIntent);
						}
					});

				}else {
					v.plusIcon.setVisibility(View.GONE);
				}
			}else if(holder instanceof PersonViewHolder) {
				final PersonViewHolder v = (PersonViewHolder) holder;
				final Person person = item.person;
				final boolean isYou = person.isMemberIsYou();
				// Copies the row's name and image fields into the profile object from
				// PreferenceStore. This method does not store the object back.
				if(isYou) {
					userProfile = ((PreferenceStore.getUserProfile()));

					userProfile.firstName = person.firstName;
					userProfile.lastName = person.lastName;
					userProfile.profileBigUrl = person.bigImage;
					userProfile.profileThumbnailUrl = person.thumbnail;
					userProfile.noImage = person.noImage;
				}

				v.personName.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
				// Reset on each bind because holders are recycled. The no-image branch turns it
				// back on.
				v.initialsText.setVisibility(View.GONE);
				if (person.blocked) {
					v.messagingBlockedIcon.setVisibility(View.VISIBLE);
				} else {
					v.messagingBlockedIcon.setVisibility(View.GONE);
				}

				v.rootView.setOnClickListener(new MemberClickListener(this, person, position));

				final ProgressBar progressBar = v.imageLoadProgress;

				if(person.noImage) {
					getImageLoader().cancelDisplayTask(v.personImage);
					v.initialsText.setVisibility(View.VISIBLE);
					v.initialsText.setText(person.getInitialNameLetters());

					// A 64 dp square drawable, coloured from the first and last names.
					int px = UiUtils.dpToPixels(64.0F);
					InitialsDrawable drawable = new InitialsDrawable(px,
							px,
							AvatarColors.getColorForNames(person.firstName, person.lastName),
							Color.LTGRAY, 1.0F);

					v.personImage.setImageDrawable(drawable);
					// Cleared so a recycled holder does not keep a listener that opens an earlier
					// person's full image.
					v.personImage.setOnClickListener(null);

					progressBar.setVisibility(View.GONE);
				}else {
					ImageViewAware viewAware = new ImageViewAware(v.personImage, false);
					getImageLoader().displayImage(person.thumbnail, viewAware, getDisplayOptions(true,
							true),
							new ImageFailListener(getActivity(), viewAware) {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
										//ignore, not safe to call
									}else if(progressBar != null)
										progressBar.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);

									if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
										//ignore, not safe to call
									}else if(progressBar != null)
										progressBar.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									super.onLoadingCancelled(imageUri, view);

									if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
										//ignore, not safe to call
									}else if(progressBar != null)
										progressBar.setVisibility(View.GONE);
								}
							});

					v.personImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Non-members can tap the avatar, but nothing opens for them.
							if(isMember) {
								UiUtils.showFullImageScreen(getActivity(), person.bigImage);
							}
						}
					});
				}

				// Hidden for every person row up front, since holders are recycled. The branches
				// below only need to show it.
				v.relativeNamesText.setVisibility(View.GONE);

				// The dues badge is shown to a member who is not a follower and whose details are
				// not hidden. The row must be the user's own, a child of the user, or the user
				// must hold privilege 8192. The badge is made visible first, and only the
				// zero-balance branches hide it again.
				if(! isFollower && (isMember && ! hideDetails) && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
					v.paymentDuesText.setVisibility(View.VISIBLE);

					if(person.isParent()) {

						if (person.dueAmount > 0 || person.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

						} else {
							double childDue = person.anyChildHasPaymentDues(getActivity());
							if (childDue > 0 || person.subscriptionDue) {
								//Team fees due
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
								v.paymentDuesText.setText(R.string.payment_due);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

							} else if (childDue < 0 || person.dueAmount < 0) {
								//Team fees credit
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
								v.paymentDuesText.setText(R.string.credit);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

							} else {
								v.paymentDuesText.setVisibility(View.GONE);
							}
						}
					}else {
						if (person.dueAmount > 0 || person.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

						} else if (person.dueAmount < 0) {
							//Team fees credit
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
							v.paymentDuesText.setText(R.string.credit);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

						} else {
							v.paymentDuesText.setVisibility(View.GONE);
						}
					}

					v.paymentDuesText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showDuesAndPayments(person);
						}
					});

				}else
					v.paymentDuesText.setVisibility(View.GONE);

				// The items badge uses the same audience as the dues badge, but skips inactive
				// people and does not check hideDetails.
				if ((!person.isInactive() && person.itemsPending) && ! isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
					v.itemDueText.setVisibility(View.VISIBLE);

					v.itemDueText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showTrackItems(person);
						}
					});
				}else
					v.itemDueText.setVisibility(View.GONE);

				// Options are computed once at bind time for the overflow icon. The long-press
				// handlers compute them again when pressed.
				final ArrayList<String> options;
				if(person.isParent()) {
					options = getParentOptions(person, isYou, position);
				}else {
					options = getMemberOptions(person, isYou, position);
				}

				if(options != null && ! options.isEmpty()) {
					v.overflowIcon.setVisibility(View.VISIBLE);

					v.overflowIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(person.isParent()) {
								showParentOptions(options, person, position);
							}else {
								showMemberOptions(options, person, position);
							}
						}
					});
				}else {
					// INVISIBLE rather than GONE keeps the icon's space, so row layouts line up
					// whether or not options exist.
					v.overflowIcon.setVisibility(View.INVISIBLE);
				}

				if(TextUtils.isEmpty(person.role) || hideDetails) {
					v.playerRoleText.setVisibility(View.GONE);
				}else {
					v.playerRoleText.setText(person.role);
					v.playerRoleText.setVisibility(View.VISIBLE);
				}

				if(person.isParent()) {
					// View.setAlpha(float) exists only from Honeycomb on. Older devices use
					// ImageView.setAlpha(int) on a 0 to 255 scale, so 1.0f pairs with 255 and 0.4f
					// pairs with 102 (102 / 255 = 0.4).
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						v.personImage.setAlpha(1.0f);
					}else {
						v.personImage.setAlpha(255);
					}
					v.personName.setTextColor(fragment.getResources().getColor(android.R.color.black));
					v.adminLabel.setTextColor(fragment.getResources().getColor(R.color.color_disable));

					v.relativeNamesText.setText(null);
					v.relativeNamesText.setVisibility(View.GONE);

					if(personWrapper != null && isMember && ! hideDetails && ! isFollower) {
						ArrayList<Person> childs = personWrapper.getChilds(person.memberId);
						if (childs != null && ! childs.isEmpty()) {

							int len = childs.size();
							// Builds "(A, B)" for two children and "(A)" for one. The builder
							// argument is only an initial capacity. The plural label is chosen
							// when len > 1.
							StringBuilder childsName = new StringBuilder(len);

							if(len > 0)
								childsName.append("(");

							for (int i = 0; i < len; ++i) {
								childsName.append(childs.get(i).getFullName());

								if (i == len - 1) {
									childsName.append(")");
								} else
									childsName.append(", ");
							}

							if (!TextUtils.isEmpty(childsName.toString())) {
								v.relativeNamesText.setVisibility(View.VISIBLE);
								if (len > 1)
									v.relativeNamesText.setText(String.format(getResources().getString(R.string.childs_name_label), childsName.toString()));
								else
									v.relativeNamesText.setText(String.format(getResources().getString(R.string.child_name_label), childsName.toString()));
							} else {
								v.relativeNamesText.setText(null);
								v.relativeNamesText.setVisibility(View.GONE);
							}
						}
					}

					// Parent rows never show a jersey number. For them notRegisteredText is reused
					// to show the admin badge when the parent is unregistered.
					v.notRegisteredText.setVisibility(View.GONE);
					v.jerseyNumberText.setVisibility(View.GONE);
					if(isAdmin) {
						Logger.logMessage(TAG, "I am Admin");
						if(person.isRegistered()) {
							Logger.logMessage(TAG, "I am Admin: Parent is registered "+person.firstName);
							if(person.admin) {
								Logger.logMessage(TAG, "I am Admin: Parent is registered: Is admin "+person.firstName);
								v.adminLabel.setVisibility(View.VISIBLE);
								v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
								v.adminLabel.setCompoundDrawablePadding(8);
							}else {
								Logger.logMessage(TAG, "I am Admin: Parent is registered: Is member "+person.firstName);
								v.adminLabel.setVisibility(View.GONE);
								v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								v.adminLabel.setCompoundDrawablePadding(0);
							}
						}else {
							Logger.logMessage(TAG, "I am Admin: Parent is Un registered "+person.firstName);
							if(person.admin) {
								Logger.logMessage(TAG, "I am Admin: Parent is Un registered: Is admin");
								v.notRegisteredText.setText(R.string.admin);
								v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
								v.notRegisteredText.setVisibility(View.VISIBLE);
								v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
								v.notRegisteredText.setCompoundDrawablePadding(8);
							}else {
								Logger.logMessage(TAG, "I am Admin: Parent is Un registered");
								v.notRegisteredText.setVisibility(View.GONE);
								v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								v.notRegisteredText.setCompoundDrawablePadding(0);
							}
							v.adminLabel.setVisibility(View.GONE);
						}
					}else {
						if(isMember) {
							if(person.isRegistered()) {
								Logger.logMessage(TAG, "I am Member: Parent is registered");
								if(person.admin) {
									Logger.logMessage(TAG, "I am Member: Parent is registered: Is admin");
									v.adminLabel.setVisibility(View.VISIBLE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "I am Member: Parent is registered: Is member");
									v.adminLabel.setVisibility(View.GONE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(0);
								}
							}else {
								Logger.logMessage(TAG, "I am Member: Parent is Un registered");
								if(person.admin) {
									Logger.logMessage(TAG, "I am Member: Parent is Un registered: Is admin");
									v.notRegisteredText.setText(R.string.admin);
									v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
									v.notRegisteredText.setVisibility(View.VISIBLE);
									v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.notRegisteredText.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "I am Member: Parent is Un registered");
									v.notRegisteredText.setVisibility(View.GONE);
									v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.notRegisteredText.setCompoundDrawablePadding(0);
								}
								v.adminLabel.setVisibility(View.GONE);
							}
						}else {
							v.notRegisteredText.setVisibility(View.GONE);
							v.adminLabel.setVisibility(View.GONE);
						}
					}

					if(isMember) {

						v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								showParentOptions(getParentOptions(person, isYou, position), person, position);
								return true;
							}
						});
					}

				}else {
					// Past members are checked before inactive ones. Both get the disabled name
					// colour and a 0.4 alpha avatar, and both hide jersey, role and admin badge.
					if(person.isPastMember()) {
						v.personName.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setText(R.string.deleted);
						v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setVisibility(View.VISIBLE);
						v.jerseyNumberText.setVisibility(View.GONE);
						v.playerRoleText.setVisibility(View.GONE);

						v.adminLabel.setVisibility(View.GONE);

						v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								showMemberOptions(getMemberOptions(person, isYou, position), person, position);
								return true;
							}
						});

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							v.personImage.setAlpha(0.4f);
						}else {
							v.personImage.setAlpha(102);
						}
					}else if(person.isInactive()) {
						v.personName.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setText(R.string.inactive);
						v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setVisibility(View.VISIBLE);
						v.jerseyNumberText.setVisibility(View.GONE);
						v.playerRoleText.setVisibility(View.GONE);
						v.adminLabel.setVisibility(View.GONE);

						v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								showMemberOptions(getMemberOptions(person, isYou, position), person, position);
								return true;
							}
						});

						// Inactive people with children list the children, and only for members.
						// Otherwise they list their parents, and that branch does not check
						// isMember.
						if(person.hasAnyChild()) {
							v.relativeNamesText.setText(null);
							v.relativeNamesText.setVisibility(View.GONE);
							if(personWrapper != null && isMember && ! hideDetails && ! isFollower) {
								ArrayList<Person> childs = personWrapper.getChilds(person.memberId);
								if (childs != null && ! childs.isEmpty()) {

									int len = childs.size();
									StringBuilder childsName = new StringBuilder(len);

									if(len > 0)
										childsName.append("(");

									for (int i = 0; i < len; i++) {
										childsName.append(childs.get(i).getFullName());

										if (i == len - 1) {
											childsName.append(")");
										} else
											childsName.append(", ");
									}

									if (!TextUtils.isEmpty(childsName.toString())) {
										v.relativeNamesText.setVisibility(View.VISIBLE);

										if (len > 1)
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.childs_name_label), childsName.toString()));
										else
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.child_name_label), childsName.toString()));

									} else {
										v.relativeNamesText.setText(null);
										v.relativeNamesText.setVisibility(View.GONE);
									}
								}
							}

						}else if(person.hasAnyParent()) {
							Logger.logMessage(TAG, "Show parent info for inactive member");
							v.relativeNamesText.setText(null);
							v.relativeNamesText.setVisibility(View.GONE);
							if(personWrapper != null && ! hideDetails && ! isFollower) {
								ArrayList<Person> parents =  personWrapper.getParents(person.memberId);

								if(parents != null && ! parents.isEmpty()) {
									int len = parents.size();
									StringBuilder parentsName = new StringBuilder(len);

									if(len > 0)
										parentsName.append("(");

									for (int i = 0; i < len; ++i) {

										parentsName.append(parents.get(i).getFullName());

										if (i == len - 1) {
											parentsName.append(")");
										} else
											parentsName.append(", ");
									}

									if (!TextUtils.isEmpty(parentsName.toString())) {
										v.relativeNamesText.setVisibility(View.VISIBLE);
										if (len > 1)
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.parents_name_label), parentsName.toString()));
										else
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.parent_name_label), parentsName.toString()));

										v.relativeNamesText.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
									} else {
										v.relativeNamesText.setText(null);
										v.relativeNamesText.setVisibility(View.GONE);
									}
								}
							}
						}
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							v.personImage.setAlpha(0.4f);
						}else {
							v.personImage.setAlpha(102);
						}
					}else {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							v.personImage.setAlpha(1.0f);
						}else {
							v.personImage.setAlpha(255);
						}
						v.personName.setTextColor(fragment.getResources().getColor(android.R.color.black));

						v.notRegisteredText.setVisibility(View.GONE);

						// Coaches never show a jersey number. Others show it with a "#" prefix,
						// for example "#7", unless it is empty or details are hidden.
						if(person.isCoach() || TextUtils.isEmpty(person.jerseyNumber) || hideDetails) {
							v.jerseyNumberText.setVisibility(View.GONE);
						}else {
							v.jerseyNumberText.setText("#"+person.jerseyNumber);
							v.jerseyNumberText.setVisibility(View.VISIBLE);

						}
						if(isAdmin || isMember) {
							if(isAdmin) {
								Logger.logMessage(TAG, "I am Admin");
							}else if(isMember) {
								Logger.logMessage(TAG, "I am Member");
							}

							// notRegisteredText ends hidden for active non-parent rows whether or
							// not the person is registered.
							if(person.isRegistered()) {
								Logger.logMessage(TAG, "User is registered");
								v.notRegisteredText.setVisibility(View.GONE);
							}else {
								Logger.logMessage(TAG, "User is Un registered: Is member");
								v.notRegisteredText.setVisibility(View.GONE);
							}

							if(person.isCoach()) {
								Logger.logMessage(TAG, "User is coach");

								if(person.admin) {
									Logger.logMessage(TAG, "User is coach: Is admin");
									v.adminLabel.setVisibility(View.VISIBLE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "User is coach: Not admin");
									v.adminLabel.setVisibility(View.GONE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(0);
								}
							}else {
								if(person.admin) {
									Logger.logMessage(TAG, "User is admin");
									v.adminLabel.setVisibility(View.VISIBLE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "User is member");
									v.adminLabel.setVisibility(View.GONE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(0);
								}


								if(person.hasAnyParent()) {
									Logger.logMessage(TAG, "Show parent info");

									if(personWrapper != null && ! hideDetails && ! isFollower) {
										ArrayList<Person> parents =  personWrapper.getParents(person.memberId);

										if(parents != null && ! parents.isEmpty()) {
											int len = parents.size();
											StringBuilder parentsName = new StringBuilder(len);

											if(len > 0)
												parentsName.append("(");

											for (int i = 0; i < len; ++i) {

												parentsName.append(parents.get(i).getFullName());

												if (i == len - 1) {
													parentsName.append(")");
												} else
													parentsName.append(", ");
											}

											if (!TextUtils.isEmpty(parentsName.toString())) {
												v.relativeNamesText.setVisibility(View.VISIBLE);
												if (len > 1)
													v.relativeNamesText.setText(String.format(getResources().getString(R.string.parents_name_label), parentsName.toString()));
												else
													v.relativeNamesText.setText(String.format(getResources().getString(R.string.parent_name_label), parentsName.toString()));

												v.relativeNamesText.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
											} else {
												v.relativeNamesText.setText(null);
												v.relativeNamesText.setVisibility(View.GONE);
											}
										}
									}

								}
							}
						}else {
							v.notRegisteredText.setVisibility(View.GONE);
							v.adminLabel.setVisibility(View.GONE);
						}

						if(isMember) {
							v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									showMemberOptions(getMemberOptions(person, isYou, position), person, position);
									return true;
								}
							});
						}
					}
				}

			}
		}

        private class PersonViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView personName;
            TextView notRegisteredText;
            TextView itemDueText;
            TextView paymentDuesText;
            ImageView personImage;
            ProgressBar imageLoadProgress;
            TextView adminLabel;
            ImageView overflowIcon;
            ImageView messagingBlockedIcon;
            TextView relativeNamesText;
            TextView jerseyNumberText;
            TextView playerRoleText;
            TextView initialsText;

            PersonViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                personName = (TextView) this.rootView.findViewById(R.id.text_view_person_name);
                notRegisteredText = (TextView) this.rootView.findViewById(R.id.TextView_not_registered);
                personImage = (ImageView) this.rootView.findViewById(R.id.image_view_person_image);
                imageLoadProgress = (ProgressBar) this.rootView.findViewById(R.id.progressBar_seller_requested_item_image_load);
                adminLabel = (TextView) this.rootView.findViewById(R.id.TextView_admin_label);
                overflowIcon = (ImageView) this.rootView.findViewById(R.id.ImageView_list_overflow);
                messagingBlockedIcon = (ImageView) this.rootView.findViewById(R.id.ImageView_messaging_blocked);
                this.jerseyNumberText = (TextView) this.rootView.findViewById(R.id.TextView_jersey_number);
                this.playerRoleText = (TextView) this.rootView.findViewById(R.id.TextView_player_role);
                this.relativeNamesText= (TextView) this.rootView.findViewById(R.id.TextView_relative_names);
                this.paymentDuesText= (TextView) this.rootView.findViewById(R.id.text_payment_dues);
                this.itemDueText= (TextView) this.rootView.findViewById(R.id.text_item_due);
                this.initialsText = (TextView) this.rootView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * This holder is for the team header row, view type 0.
         */
        private class TeamInfoViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView teamName, sportName, teamCode;
            TextView adminCountText, memberCountText, unregisteredCountText, followersCountText;
            ImageView teamImage, adminIcon, smsIcon;
            ProgressBar imageLoadProgress;
            TextView optionsText, teamEventsOptionText;
            LinearLayout countContainer, adminCountContainer, memberCountContainer,
                    unregisteredCountContainer, followersCountContainer;
            View separatorLine7;
            TextView subscriptionStatusText;
            TextView paymentDuesText;
            TextView itemDueText;


            TeamInfoViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                teamName = (TextView) this.rootView.findViewById(R.id.text_view_team_name);
                sportName = (TextView) this.rootView.findViewById(R.id.TextView_sport_name);
                teamImage = (ImageView) this.rootView.findViewById(R.id.image_view_team_detail_image);
                adminIcon = (ImageView) this.rootView.findViewById(R.id.imageView_admin);
                smsIcon = (ImageView) this.rootView.findViewById(R.id.imageView_sms);
                teamCode = (TextView) this.rootView.findViewById(R.id.TextView_team_code);
                adminCountText = (TextView) this.rootView.findViewById(R.id.TextView_admin_count);
                memberCountText = (TextView) this.rootView.findViewById(R.id.TextView_member_count);
                unregisteredCountText = (TextView) this.rootView.findViewById(R.id.TextView_unregistered_count);
                followersCountText = (TextView) this.rootView.findViewById(R.id.TextView_followers_count);
                imageLoadProgress = (ProgressBar) this.rootView.findViewById(R.id.ProgressBar_image_load);
                this.optionsText = (TextView) this.rootView.findViewById(R.id.TextView_options);
                this.teamEventsOptionText = (TextView) this.rootView.findViewById(R.id.TextView_option_team_events);
                // These two assignments write the fragment's own fields, not holder fields. Every
                // new header holder overwrites them, so filterLabel and emptyView always point at
                // the views of the most recently created header.
                filterLabel = (TextView) this.rootView.findViewById(R.id.TextView_option_filter);
                this.countContainer = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout_count_container);
                this.adminCountContainer = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout_admin_count_container);
                this.memberCountContainer = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout_member_count_container);
                this.unregisteredCountContainer = (LinearLayout)
                        this.rootView.findViewById(R.id.LinearLayout_unregistered_count_container);
                this.followersCountContainer = (LinearLayout)
                        this.rootView.findViewById(R.id.LinearLayout_followers_count_container);
                // emptyView is bound to the sixth line separator of the header layout, not to a
                // separate empty-list view.
                emptyView = this.rootView.findViewById(R.id.View_line_separator6);
                separatorLine7 = this.rootView.findViewById(R.id.View_line_separator7);
                this.subscriptionStatusText = (TextView) this.rootView.findViewById(R.id.TextView_team_subscription_status);
                this.itemDueText = (TextView) this.rootView.findViewById(R.id.TextView_my_item_due);
                this.paymentDuesText = (TextView) this.rootView.findViewById(R.id.TextView_my_payment_dues);
            }
        }

        // View types: 0 = team header, 1 = person row, 2 = section title
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 1) {
                // attachToRoot is false because RecyclerView attaches the item view itself.
                // Passing parent still lets the layout params from the row's XML apply.
                return new PersonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_team_detail, parent, false));
            }
            else if(viewType == 2) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_title_bold_gray_bg, parent, false));
            }
            else if(viewType == 0) {
                return new TeamInfoViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.team_detail_list_header_view, parent, false));
            }
            // Only view types 0, 1 and 2 are supported. Any other value fails fast here instead of
            // returning a null holder, which RecyclerView would reject. The message comes from the
            // fragment's resources, so this needs the fragment to be attached.
            throw new RuntimeException(
                    getResources().getString(R.string.exception_no_view_type)
                            + " : " + viewType);
        }
	}

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so this must
     * be constructed on a thread that has one.
     */
    private class UiHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding a destroyed Activity in memory.
         * get() can return null once the Activity is collected.
         *
         * The activity is held weakly so that queued messages do not keep it reachable.
         */
        private WeakReference<Activity> activityRef;

        public UiHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine("TeamDetailFragment", "CustomHandler: handleMessage()");
            Resources r;
            if (msg != null) {
                // Messages that arrive after the fragment is detached, or after the activity is
                // gone, are logged and dropped. The cases below touch views, resources and the
                // activity.
                if ((activityRef != null) && (fragment != null) && fragment.isAdded() && (activityRef.get() != null)) {
                    switch (msg.what) {
                        case 0: {
                            Logger.logLine("TeamDetailFragment", "CustomHandler: handleMessage(): UPDATE_TEAM_DETAIL_LIST");
                            // Message 0 expects a non-null TeamDetailResponse in obj.
                            final TeamDetailResponse teamDetails = (TeamDetailResponse) msg.obj;
                            final Activity activity = activityRef.get();
                            r = activity.getResources();
                            if (teamDetails.team == null) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.no_team_info_found));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog(1, args);
                                // An empty Team stands in for the missing one so the rest of this
                                // case can read teamDetails.team without null checks. The dialog
                                // carries CLOSE_SCREEN.
                                teamDetails.team = new Team();
                                isTeamArchived = false;
                            } else if (isTeamArchived && teamDetails.team.joined) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.you_already_team_member_msg));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog(49, args);
                                isTeamArchived = false;
                            } else if (isTeamArchived && teamDetails.team.pending) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.team_join_request_pending_msg));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog(50, args);
                                isTeamArchived = false;
                            } else if (isTeamArchived && teamDetails.team.follower) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.team_follow_request_for_following_team_msg));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog(50, args);
                                isTeamArchived = false;
                            }

                            privileges = teamDetails.team.privilege;
                            // canEdit is true when hasPrivilege reports any of 1, 4, 16 or 64. The
                            // || short-circuits, so the remaining checks are skipped once one of
                            // them succeeds.
                            canEdit = Person.hasPrivilege(privileges, 1);
                            canEdit = canEdit || Person.hasPrivilege(privileges, 4);
                            canEdit = canEdit || Person.hasPrivilege(privileges, 16);
                            canEdit = canEdit || Person.hasPrivilege(privileges, 64);

                            // isLoading is true whenever canEdit is, and also when only 2, 8, 32
                            // or 128 is reported. For example, if hasPrivilege reports flag 8
                            // alone, canEdit stays false while isLoading becomes true. If it
                            // reports none of the eight flags, both are false.
                            isLoading = canEdit
                                    || Person.hasPrivilege(privileges, 2)
                                    || Person.hasPrivilege(privileges, 8)
                                    || Person.hasPrivilege(privileges, 32)
                                    || Person.hasPrivilege(privileges, 128);

                            personWrapper = new PersonWrapper(teamDetails.team);

                            {
                                // This cast requires the application object to be a
                                // MainApplication.
                                MainApplication mainApp = (MainApplication) fragment.getActivity().getApplication();
                                mainApp.setPersonWrapper(personWrapper);
                                mainApp.setItemCount(privileges);
                                // selectedIndex (payment gateway) falls back to -1 when either paymentInfo or its
                                // payeeInfo is missing.
                                mainApp.selectedIndex = teamDetails.team.paymentInfo == null
                                        ? -1 : (teamDetails.team.paymentInfo.payeeInfo == null
                                        ? -1 : teamDetails.team.paymentInfo.payeeInfo.paymentGateway);
                                // Groups are reset first so a previous team's groups never remain.
                                // A null or empty group list leaves them null, not as an empty
                                // list.
                                mainApp.setGroups(null);
                                if (teamDetails.team.groups != null && !teamDetails.team.groups.isEmpty()) {
                                    // The application gets a list separate from the response's
                                    // collection, although it holds the same Group objects.
                                    ArrayList<Group> groups = new ArrayList<>();
                                    for (Group grp : teamDetails.team.groups) {
                                        groups.add(grp);
                                    }
                                    mainApp.setGroups(groups);
                                }
                            }

                            // The second argument is true only while a search query is entered.
                            if (fragment.headerUpdatesPaused) {
                                renderTeamMembersGrid(personWrapper.mTeam,
                                        !TextUtils.isEmpty(searchQuery));
                            } else {
                                renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
                            }

                            // Once the members are rendered, loading stops, the menu is refreshed
                            // for the new privileges, the keyboard is hidden from the member
                            // search field, and the date header is hidden.
                            fragment.stopLoading();
                            refreshOptionsMenu();
                            EditText search = (EditText) rootView.findViewById(R.id.EditText_search_member);
                            UiUtils.hideKeyboardAndRestore(getActivity(), search);
                            fragment.dateHeaderLayout.setVisibility(TextView.GONE);

                            // A pending push notification opens the screen of the member it names
                            String notifType = PreferenceStore.getNotificationType();
                            if (teamDetails.team != null) {
                                if (!TextUtils.isEmpty(notifType)
                                        && notifType.equals("12")) {
                                    String notifMemId = PreferenceStore.getNotificationMemberId();
                                    // The type and member id are cleared before the search. A
                                    // notification is therefore acted on only once, even when the
                                    // id is empty or no member matches it.
                                    PreferenceStore.setNotificationType(null);
                                    PreferenceStore.setNotificationMemberId(null);
                                    if (!TextUtils.isEmpty(notifMemId)) {
                                        boolean found = false;
                                        Person person;
                                        if (teamDetails.team.players != null) {
                                            for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                                person = it.next();
                                                // Members are matched on memberId. The lists are
                                                // searched in the order players, coaches, parents,
                                                // others, and the first match wins, so at most one
                                                // screen opens.
                                                if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                    found = true;
                                                    Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                    showTrackItems(person);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.coaches != null) {
                                                for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                        showTrackItems(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.parents != null) {
                                                for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                        showTrackItems(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.others != null) {
                                                for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                        showTrackItems(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (!TextUtils.isEmpty(notifType)
                                        && notifType.equals("13")) {
                                    String notifMemId = PreferenceStore.getNotificationMemberId();
                                    PreferenceStore.setNotificationType(null);
                                    PreferenceStore.setNotificationMemberId(null);
                                    if (!TextUtils.isEmpty(notifMemId)) {
                                        boolean found = false;
                                        Person person;
                                        if (teamDetails.team.players != null) {
                                            for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                                person = it.next();
                                                if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                    found = true;
                                                    Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                    showDuesAndPayments(person);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.coaches != null) {
                                                for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                        showDuesAndPayments(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.parents != null) {
                                                for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                        showDuesAndPayments(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.others != null) {
                                                for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                        showDuesAndPayments(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // A pending request opens the matching screen for the signed-in user's own entry
                            if ((isEmptyState || isFirstLoad || isFilterActive)) {
                                boolean found = false;
                                String userId = PreferenceStore.getUserMemberId();
                                Person person;
                                if (teamDetails.team.coaches != null) {
                                    for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        // The user is matched by accountId against the stored user
                                        // member id. The order here is coaches, players, parents,
                                        // others, which differs from the notification lookup
                                        // above.
                                        if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                            found = true;
                                            // When several flags are set, isEmptyState takes
                                            // precedence over isFirstLoad, which takes precedence
                                            // over isFilterActive. Only one screen opens.
                                            if (isEmptyState) {
                                                showTrackItems(person);
                                            } else if (isFirstLoad) {
                                                openPurchasedItems(person);
                                            } else if (isFilterActive) {
                                                openSubscriptionListing(person);
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    if (teamDetails.team.players != null) {
                                        for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                            person = it.next();
                                            if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                                found = true;
                                                if (isEmptyState) {
                                                    showTrackItems(person);
                                                } else if (isFirstLoad) {
                                                    openPurchasedItems(person);
                                                } else if (isFilterActive) {
                                                    openSubscriptionListing(person);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    if (teamDetails.team.parents != null) {
                                        for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                            person = it.next();
                                            if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                                found = true;
                                                if (isEmptyState) {
                                                    showTrackItems(person);
                                                } else if (isFirstLoad) {
                                                    openPurchasedItems(person);
                                                } else if (isFilterActive) {
                                                    openSubscriptionListing(person);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    if (teamDetails.team.others != null) {
                                        for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                            person = it.next();
                                            if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                                if (isEmptyState) {
                                                    showTrackItems(person);
                                                } else if (isFirstLoad) {
                                                    openPurchasedItems(person);
                                                } else if (isFilterActive) {
                                                    openSubscriptionListing(person);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // All three request flags are cleared whether or not the user's
                                // entry was found. Each request is therefore tried on this load
                                // only.
                                isEmptyState = false;
                                isFirstLoad = false;
                                isFilterActive = false;
                            }

                            // currentPerson is recomputed on every update. It stays null when no
                            // list holds an entry whose isMemberIsYou is true. The lists are
                            // searched in the order players, parents, others, coaches.
                            currentPerson = null;
                            Person person;
                            if (teamDetails.team.players != null) {
                                for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                    person = it.next();
                                    if (person.isMemberIsYou()) {
                                        // A new Person built from the entry is stored, not the
                                        // list entry itself.
                                        currentPerson = new Person(person);
                                        break;
                                    }
                                }
                            }
                            if (currentPerson == null) {
                                if (teamDetails.team.parents != null) {
                                    for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        if (person.isMemberIsYou()) {
                                            currentPerson = new Person(person);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (currentPerson == null) {
                                if (teamDetails.team.others != null) {
                                    for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        if (person.isMemberIsYou()) {
                                            currentPerson = new Person(person);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (currentPerson == null) {
                                if (teamDetails.team.coaches != null) {
                                    for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        if (person.isMemberIsYou()) {
                                            currentPerson = new Person(person);
                                            break;
                                        }
                                    }
                                }
                            }

                            break;
                        }
                        case 1: {
                            // Message 1 only ends the pull-to-refresh spinner. checkNetwork sends
                            // it when the network is unavailable.
                            if (fragment.swipeRefreshLayout != null)
                                fragment.swipeRefreshLayout.setRefreshing(false);
                            break;
                        }
                    }
                } else {
                    Logger.logLine("TeamDetailFragment", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                }
            }
        }
    }

    // Runs the team and member requests; a cleared activity means the screen is gone
    /**
     * Sends the member-removal requests for the outer fragment. setActivity must be called with a
     * non-null activity first; otherwise each request method clears the guard and returns without
     * sending anything.
     */
    private class MemberRemover {
        /**
         * When this is null, every request method returns at once, and every callback returns
         * after clearing the spinner and the tracked call.
         *
         * Passed to the RequestManager service getters. Every request method and callback stops
         * early while this is null.
         *
         * Every request method and callback checks this field. When it is null, nothing is sent,
         * and a pending callback only clears the loading state and returns.
         */
        private Activity activity;

        // Returns false when there is no activity or no network; when offline, stops the refresh and shows a dialog.
        private boolean checkNetwork() {
            // Without an activity there are no resources for the dialog, so false is returned
            // without any further action.
            if (activity == null) {
                return false;
            }
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(activity);
            if (!isNetworkAvailable) {
                Logger.logMessage("TeamDetailFragment", "isNetworkAvailable(): No N/w Available");
                // Clearing isLoadingTeam and isDetailsLoading leaves no load marked as in progress
                // after the network check fails.
                fragment.stopLoading();
                handler.sendEmptyMessage(1);
                fragment.isLoadingTeam = false;
                fragment.isDetailsLoading = false;
                Bundle args = new Bundle(2);
                args.putString("TeamDetailFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, args);
                return false;
            }
            return true;
        }

        /**
         * Deletes the team, sending confirmDelete with the request. deleteForMe only picks the
         * toast text. With no activity, an empty teamId or no network, it returns before any
         * spinner starts.
         */
        void deleteTeam(boolean confirmDelete, boolean deleteForMe) {

            Logger.logLine("TeamDetailFragment", "deleteTeam()");
            if (activity == null || TextUtils.isEmpty(teamId))
                return;

            if(!checkNetwork()) {
                return;
            }

            // Loading starts only after all guards have passed, so an early return never leaves a
            // spinner running.
            fragment.startLoading();
            // The call is registered with the host activity before it is enqueued. Every callback
            // that gets past the activity check takes it out again.
            final Call<CommonResponse> call = RequestManager.getInstance().getDeleteTeamService(activity).deleteTeam(teamId, confirmDelete);
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The service is reset before any other check, so it is reset on every
                    // outcome, even after the screen is gone.
                    RequestManager.getInstance().resetDeleteTeamService();
                    // Once the activity is cleared, the spinner is still stopped and the call is
                    // still taken out through whatever activity the fragment holds. The early
                    // return below then skips all messages.
                    if(fragment != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("TeamDetailFragment", "deleteTeam()(): Success Case");
                    // Only a body with status 200 counts as done. Any other status shows the
                    // server message if there is one. A null body just stops the spinner.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse result = response.body();
                        if (result != null) {
                            if (result.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Team deleted, goto team list");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                // Remove the deleted team from the saved schedule filter
                                Gson gson = new Gson();
                                // Gson gives null when no filter JSON is stored, so the cleanup
                                // below is skipped in that case.
                                EventFilter scheduleFilter = gson.fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
                                if (scheduleFilter != null) {
                                    // The filter is written back only when it actually held this
                                    // team, so an unrelated filter is never rewritten.
                                    if (scheduleFilter.teams != null && !scheduleFilter.teams.isEmpty()
                                            && scheduleFilter.teams.contains(teamId)) {
                                        scheduleFilter.teams.remove(teamId);
                                        PreferenceStore.setScheduleFilterJson(scheduleFilter.toJson());
                                    }
                                }
                                // A follower leaving takes precedence over deleteForMe and gets no
                                // toast, only the analytics event.
                                if (isFollower) {
                                    AnalyticsEvents.logItemClick(activity, "follow_team", "team_un_followed", "TeamId: " + teamId + ", TeamName: " + teamName);
                                } else if (deleteForMe) {
                                    ToastUtils.showRes(R.string.removed_from_team_msg, activity, false);
                                    AnalyticsEvents.logTeamDelete(activity, teamName, teamCode);
                                } else {
                                    ToastUtils.showRes(R.string.team_delete, activity, false);
                                    AnalyticsEvents.logTeamDelete(activity, teamName, teamCode);
                                }
                                // This finishes the activity held by MemberRemover, so the filter
                                // cleanup and flags must happen before it.
                                MemberRemover.this.activity.finish();
                            } else {
                                Logger.logMessage("TeamDetailFragment", "deleteTeam(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + result.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) (fragment.getActivity())).showMessageText(result.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "deleteTeam(): Un-success Case: " + response.message());
                            // On a failed response, the error body is parsed so the server's own
                            // message can be shown. If there is no usable error, the fixed
                            // delete-failed text is used.
                            CommonResponse parseResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (parseResponse != null && parseResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + parseResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + parseResponse.error.msg);
                                ((BaseActivity) (fragment.getActivity())).showMessageText(parseResponse.error.msg);
                            } else {
                                ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_team_delete_failed);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "deleteTeam(): Un-success Case");
                            ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_team_delete_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetDeleteTeamService();
                    if (fragment != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    fragment.stopLoading();
                    Logger.logMessage("TeamDetailFragment", "deleteTeam(): ERROR Case");
                    if (!call.isCanceled()) {
                        // The bundle is sized for the two dialog keys that are set below.
                        Bundle args = new Bundle(2);
                        args.putString("TeamDetailFragment#DIALOG_TITLE",fragment.getResources().getString(R.string.app_name));
                        args.putString("TeamDetailFragment#DIALOG_MESSAGE",fragment.getResources().getString(R.string.network_error_team_delete_failed));
                        fragment.showCustomDialog(1, args);
                    }
                }
            });
        }

        /**
         * Blocks or unblocks messaging for one member. personName is only used in the result
         * toast. An empty teamId makes the call do nothing, with no spinner and no message.
         */
        void blockMemberMessaging(boolean block, String userAccountId, final String personName) {

            Logger.logLine("TeamDetailFragment", "blockMemberMessaging()");

            if(activity == null) {
                return;
            }

            if (!TextUtils.isEmpty(teamId)) {

                if(!checkNetwork()) {
                    return;
                }

                fragment.startLoading();

                MessagingBlockRequest request = new MessagingBlockRequest();
                // The request always carries exactly one account id.
                request.accountIds = new ArrayList<>();
                request.accountIds.add(userAccountId);

                RequestManager.MessageBlockService service = RequestManager.getInstance().getMemberMessagingBlockService(activity);
                final Call<CommonResponse> call;
                // The block and unblock calls both send the same request body; only the service
                // method differs.
                if (block) {
                    call = service.blockMember(request);
                } else {
                    call = service.unblockMember(request);
                }

                ((BaseActivity)getActivity()).networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetMemberMessagingBlockService();
                        if (fragment != null) {
                            if (activity == null) {
                                fragment.stopLoading();
                                if(fragment.getActivity() != null) {
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                                }
                            }
                        }
                        if(activity == null) {
                            return;
                        }
                        ((BaseActivity)getActivity()).removeNetworkCall(call);
                        Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            CommonResponse result = response.body();
                            if (result != null) {
                                if (result.status == 200) {
                                    Logger.logMessage("TeamDetailFragment", block ? "Member messaging blocked" : "Member messaging unblocked");
                                    // personName is formatted into the localized string that
                                    // matches the direction of the change.
                                    ToastUtils.showText(String.format(getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x), personName), activity, false);
                                    // The spinner is stopped before the team details are reloaded
                                    // after a successful change.
                                    fragment.stopLoading();
                                    loadTeamDetails(getOwner().teamId, null);
                                } else {
                                    Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Success Case: error case");
                                    if (result.error != null) {
                                        Logger.logMessage("TeamDetailFragment", "code = " + result.error.code);
                                        Logger.logMessage("TeamDetailFragment", "msg = " + result.error.msg);
                                        ((BaseActivity) (fragment.getActivity())).showMessageText(result.error.msg);
                                    }
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                            if (response != null) {
                                Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Un-success Case: " + response.message());
                                CommonResponse parseResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (parseResponse != null && parseResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + parseResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + parseResponse.error.msg);
                                    ((BaseActivity) (fragment.getActivity())).showMessageText(parseResponse.error.msg);
                                } else {
                                    ((BaseActivity) (fragment.getActivity())).showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                                }
                            } else {
                                Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Un-success Case");
                                ((BaseActivity) (fragment.getActivity())).showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        RequestManager.getInstance().resetMemberMessagingBlockService();
                        if (fragment != null) {
                            if (activity == null) {
                                fragment.stopLoading();
                                if(fragment.getActivity() != null) {
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                                }
                            }
                        }
                        if(activity == null) {
                            return;
                        }
                        ((BaseActivity)getActivity()).removeNetworkCall(call);
                        fragment.stopLoading();
                        Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): ERROR Case");
                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
                            args.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed));
                            fragment.showCustomDialog(1, args);
                        }
                    }
                });
            }
        }

        /**
         * Activates an inactive player on this team. It is ignored while an earlier activation is
         * still running.
         */
        void activateInactivePlayer(String userAccountId) {
            Logger.logLine("TeamDetailFragment", "activateInactivePlayer()");
            // This flag stops repeated requests while one is in flight. It is read through
            // fragment before any null check, so fragment must already be set.
            if(fragment.isLoadingTeam) {
                return;
            }
            // The flag is raised before the remaining guards, so every early return below has to
            // lower it again. Otherwise later activations would be ignored.
            fragment.isLoadingTeam = true;
            if(activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }
            if(!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            final Call<CommonResponse> call = RequestManager.getInstance().getUpdatePlayerDetailService(activity).activatePlayer(userAccountId, teamId);
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetRemovePlayerService();
                    if (fragment != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            fragment.isLoadingTeam = false;
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // The flag is lowered on every path that gets past the activity check, whether
                    // or not the request succeeded.
                    fragment.isLoadingTeam = false;
                    Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse result = response.body();
                        if (result != null) {
                            if (result.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Inactive Player activated");
                                ToastUtils.showRes(R.string.member_activation_success_msg, activity, false);
                                // A successful activation reloads the team details for the owner's
                                // team.
                                loadTeamDetails(getOwner().teamId, null);
                            } else {
                                Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + result.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) (fragment.getActivity())).showMessageText(result.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Un-success Case: " + response.message());
                            CommonResponse parseResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (parseResponse != null && parseResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + parseResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + parseResponse.error.msg);
                                ((BaseActivity) (fragment.getActivity())).showMessageText(parseResponse.error.msg);
                            } else {
                                ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_member_activate_request_failed);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Un-success Case");
                            ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_member_activate_request_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetRemovePlayerService();
                    if (getActivity() != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            fragment.isLoadingTeam = false;
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // On a transport failure, the flag and the spinner are both cleared before the
                    // dialog is shown.
                    fragment.isLoadingTeam = false;
                    fragment.stopLoading();
                    Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): ERROR Case");
                    if (!call.isCanceled()) {
                        Bundle args = new Bundle(2);
                        args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_member_activate_request_failed));
                        fragment.showCustomDialog(1, args);
                    }
                }
            });
        }

        /**
         * Loads team details for the given ids. On status 200 it stores the result in teamDetail
         * and posts MSG_STOP_LOADING with it. Any failure stops loading and shows a dialog or
         * message, except for cancelled calls.
         */
        public void loadTeamDetails(String userId, String playerId) {
            Logger.logLine(TAG, "loadTeamDetails()");

            // This exit clears both loading flags without sending a request.
            if (getActivity() != null && activity == null) {
                fragment.isLoadingTeam = false;
                fragment.isDetailsLoading = false;
                return;
            }
            // Without a network connection nothing is sent and no flag is changed.
            if (!checkNetwork()) {
                return;
            }

            fragment.startLoading();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            // The call is tracked by the hosting activity, and every callback path removes it
            // again through removeNetworkCall.
            final Call<TeamDetailResponse> request = RequestManager.getInstance().getTeamDetailService(activity)
                    .getTeamDetails(userId, playerId);
            ((BaseActivity)getActivity()).networkCalls.add(request);
            request .enqueue(new Callback<TeamDetailResponse>() {

                        @Override
                        public void onFailure(Call<TeamDetailResponse> call,
                                Throwable e) {
                            // The reset runs first, so it happens even when the callback returns
                            // early below.
                            RequestManager.getInstance().resetTeamDetailService();

                            // When no activity is set, only the loading state and call tracking
                            // are cleaned up, and the return below skips dialogs and UI updates.
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity)getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            fragment.stopLoading();
                            handler.sendEmptyMessage(MSG_LOAD_FAILED);
                            Logger.logMessage(TAG, "loadTeamDetails(): ERROR Case");
                            // Don't show any warning if the request was cancelled.
                            if(!call.isCanceled())
                            {
                                // Capacity 2 holds exactly the title and message keys read by
                                // showCustomDialog.
                                Bundle msg = new Bundle(2);
                                msg.putString(KEY_DIALOG_TITLE,
                                        fragment.getResources().getString(R.string.app_name));
                                msg.putString(
                                        KEY_DIALOG_MESSAGE,
                                        fragment.getResources().getString(R.string.network_error));
                                showCustomDialog(DIALOG_ID_LOADING_FAILED, msg);
                            }
                        }

                        @Override
                        public void onResponse(Call<TeamDetailResponse> call,
                                Response<TeamDetailResponse> response) {
                            RequestManager.getInstance().resetTeamDetailService();

                            // Same cleanup as in onFailure: stop loading, clear both flags and
                            // untrack the call, then return below when no activity is set.
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                fragment.isDetailsLoading = false;
                                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity)getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            handler.sendEmptyMessage(MSG_LOAD_FAILED);
                            Logger.logMessage(TAG, "loadTeamDetails(): Success Case");

                            // A null or non-2xx response goes to the else branch, which stops
                            // loading and reports the error.
                            if (response != null && response.isSuccessful()) {
                                // success case
                                final TeamDetailResponse res = response
                                        .body();
                                if (res != null) {

                                    // A 2xx HTTP response can still carry an error. Only a body
                                    // status of 200 counts as success.
                                    if (res.status == 200) {
                                        // Success
                                        Logger.logMessage(TAG, "loadTeamDetails : success 200");
                                        Message message = handler.obtainMessage(MSG_STOP_LOADING, res);
                                        // The result is stored in teamDetail before the message is
                                        // sent, and the message also carries it as obj.
                                        teamDetail = res;
                                        handler.sendMessage(message);
                                    } else {
                                        Logger.logMessage(TAG, "loadTeamDetails(): Success Case: error case");

                                        if (res.error != null) {
                                            Logger.logMessage(TAG, "code = " + res.error.code);
                                            Logger.logMessage(TAG, "msg = " + res.error.msg);
                                            // The code is copied into a local so the click
                                            // listener below can read it after this callback
                                            // returns.
                                            int errorCode = res.error.code;

                                            // In case of error, show error dialog and stop loading
                                            ((BaseActivity) fragment.getActivity()).showAlertDialog(((BaseActivity) fragment.getActivity()).createAlertDialogBuilder().setTitle(R.string.app_name)
                                                    .setMessage(res.error.msg)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // Only error code 3001 closes the hosting activity
                                                            // after the dialog. Every other code just dismisses
                                                            // it.
                                                            if (errorCode == 3001)
                                                                fragment.getActivity().finish();
                                                        }
                                                    }));

                                        }

                                        // Any non-200 status hides the action button, whether or
                                        // not an error object came with it.
                                        actionButton.setVisibility(View.GONE);
                                        fragment.stopLoading();
                                    }
                                } else {
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case: " + response.message());


                                    // The error body is parsed separately from body(). A null
                                    // result or a missing error falls back to the generic network
                                    // error message.
                                    CommonResponse res = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (res != null && res.error != null) {
                                        Logger.logMessage(TAG, "code = " + res.error.code);
                                        Logger.logMessage(TAG, "msg = " + res.error.msg);
                                        int errorCode = res.error.code;
                                        // Show the error dialog
                                        ((BaseActivity) fragment.getActivity()).showAlertDialog(((BaseActivity) fragment.getActivity()).createAlertDialogBuilder().setTitle(R.string.app_name)
                                                .setMessage(res.error.msg)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The same 3001 rule as the body-error case applies
                                                        // to errors parsed from the error body.
                                                        if (errorCode == 3001)
                                                            fragment.getActivity().finish();
                                                    }
                                                }));


                                    } else {
                                        // Unknown error
                                        ((BaseActivity) fragment.getActivity()).showMessageRes(
                                                R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case");
                                    // Unknown error
                                    ((BaseActivity) fragment.getActivity()).showMessageRes(
                                            R.string.network_error);
                                }

                            }
                        }
                    });
        }

        /**
         * Fetches the teams the selected person belongs to, then either offers a team list to
         * choose from or deletes directly based on the person type.
         */
        void loadTeamListOfMember(String userId, Person selectedPerson) {
            Logger.logLine(TAG, "loadTeamListOfMember()");

            // Only one team-list or removal request may be in flight, so this returns and leaves
            // the flag as it is.
            if (fragment.isLoadingTeam) {
                return;
            }
            fragment.isLoadingTeam = true;

            // Every early return after the flag is set must clear it again.
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }
            // The flag is cleared here too, or a missing connection would block all later
            // requests.
            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }

            fragment.startLoading();
            // The call is only tracked while an activity is attached, and the callbacks untrack it
            // under the same check.
            final Call<DeleteMemberFromTeamResponse> request = RequestManager.getInstance().getTeamListService(activity)
                    .getTeamsOfMember(userId, selectedPerson.memberId);
            if (fragment.getActivity() != null)
                ((BaseActivity) getActivity()).networkCalls.add(request);
            request .enqueue(new Callback<DeleteMemberFromTeamResponse>() {

                        @Override
                        public void onFailure(Call<DeleteMemberFromTeamResponse> call,
                                Throwable e) {
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            if (fragment.getActivity() != null)
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            fragment.stopLoading();
                            Logger.logMessage(TAG, "loadTeamListOfMember(): onFailure()");

                            // Don't show any warning if the request was cancelled.
                            if(!call.isCanceled()) {
                                // Capacity 2 holds exactly the title and message keys.
                                Bundle msg = new Bundle(2);
                                msg.putString(KEY_DIALOG_TITLE,
                                        fragment.getResources().getString(R.string.app_name));
                                msg.putString(
                                        KEY_DIALOG_MESSAGE,
                                        fragment.getResources().getString(R.string.network_error));
                                fragment.showCustomDialog(DIALOG_ID_LOADING_FAILED, msg);
                            }
                        }

                        @Override
                        public void onResponse(Call<DeleteMemberFromTeamResponse> call,
                                Response<DeleteMemberFromTeamResponse> response) {
                            // The reset runs before the activity checks, so it happens even when
                            // the callback returns early.
                            RequestManager.getInstance().resetTeamListService();

                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            // Also returns when fragment is null, because the code after this
                            // dereferences fragment without checking.
                            if (activity == null || fragment==null) {
                                return;
                            }
                            if (fragment.getActivity() != null)
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);

                            // Cleared before the success branch starts any follow-up removal,
                            // because removeCoach turns a call away while this flag is still set.
                            fragment.isLoadingTeam = false;
                            Logger.logMessage(TAG, "loadTeamListOfMember()(): Success Case");

                            // A null or non-2xx response goes to the else branch, which stops
                            // loading and shows an error message.
                            if (response != null && response.isSuccessful()) {
                                // success case
                                final DeleteMemberFromTeamResponse res = response
                                        .body();
                                if (res != null) {

                                    if (res.status == 200) {
                                        // Success
                                        Logger.logMessage(TAG, "Team list loaded for given member");
                                        // Two or more teams means the user has to pick which team
                                        // to remove the member from. Zero or one team goes
                                        // straight to a delete call.
                                        if (res.teams != null && res.teams.size() >= 2){
                                            Logger.logMessage(TAG, "show team list to remove member from, teams = "+ res.teams.size());
                                            showTeamListToRemoveMembers(res.teams);
                                        }
                                        else{
                                            Logger.logMessage(TAG, "No or 1 team only, go for normal delete apis based on person type");
                                            // Default target is this fragment's team. It is
                                            // replaced only when the member belongs to exactly one
                                            // team, for example teams = [A] gives A's teamId. A
                                            // null or empty list keeps the default.
                                            String teamID = teamId;
                                            if (res.teams != null && res.teams.size()==1){
                                                teamID = res.teams.get(0).teamId;
                                            }

                                            // The delete call depends on the person type: coaches
                                            // and other members use their own calls. Inactive and
                                            // regular players both go through removePlayer with
                                            // the same teamId and playerId map.
                                            if (selectedPerson.isCoach()) {
                                                Logger.logMessage(TAG, "delete the coach.");
                                                getMenuHelper().removeCoach(teamID, selectedPerson.memberId);
                                            } else if (selectedPerson.isOtherMember()) {
                                                Logger.logMessage(TAG, "delete other member.");
                                                getMenuHelper().removeOtherMember(teamID, selectedPerson.memberId);
                                            } else if (selectedPerson.isInactive()) {
                                                Logger.logMessage(TAG, "delete inactive member clicked.");
                                                HashMap<String, String> postData = new HashMap<String, String>();
                                                postData.put("teamId", teamID);
                                                postData.put("playerId", selectedPerson.memberId);
                                                getMenuHelper().removePlayer(postData);
                                            } else {
                                                Logger.logMessage(TAG, "delete member.");
                                                HashMap<String, String> postData = new HashMap<String, String>();
                                                postData.put("teamId", teamID);
                                                postData.put("playerId", selectedPerson.memberId);
                                                getMenuHelper().removePlayer(postData);

                                            }
                                        }


                                    } else {
                                        Logger.logMessage(TAG, "loadTeamListOfMember(): Success Case: error case");

                                        // Without an error object no message is shown, but loading
                                        // still stops.
                                        if (res.error != null) {
                                            Logger.logMessage(TAG, "code = " + res.error.code);
                                            Logger.logMessage(TAG, "msg = " + res.error.msg);
                                            ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                        }

                                        fragment.stopLoading();
                                    }
                                } else {
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG, "loadTeamListOfMember(): Un-success Case: " + response.message());

                                    // Falls back to the generic network error when the error body
                                    // can't be parsed or has no error object.
                                    CommonResponse res = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (res != null && res.error != null) {
                                        Logger.logMessage(TAG, "code = " + res.error.code);
                                        Logger.logMessage(TAG, "msg = " + res.error.msg);
                                        ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                    } else {
                                        // Unknown error
                                        ((BaseActivity) fragment.getActivity()).showMessageRes(
                                                R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "loadTeamListOfMember(): Un-success Case");
                                    // Unknown error
                                    ((BaseActivity) fragment.getActivity()).showMessageRes(
                                            R.string.network_error);
                                }

                            }
                        }
                    });
        }

        /**
         * Removes a coach from a team. On success it shows a toast and reloads this fragment's
         * team. On failure it shows a delete-failed message built from the member string.
         */
        void removeCoach(String teamId, final String coachId) {

            Logger.logLine(TAG, "removeCoach()");
            // Returns while another team-list or removal request holds the flag.
            if (fragment.isLoadingTeam) {
                return;
            }
            fragment.isLoadingTeam = true;

            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }
            // The flag is cleared on every early return so later removals are not blocked.
            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            final Call<CommonResponse> request = RequestManager.getInstance().getRemoveCoachService(activity).removeCoach(teamId, coachId);
            ((BaseActivity)getActivity()).networkCalls.add(request);
            request.enqueue(new Callback<CommonResponse>() {

                        @Override
                        public void onFailure(Call<CommonResponse> call,
                                Throwable e) {
                            // The reset runs before any early return, so every failure releases
                            // the service.
                            RequestManager.getInstance().resetRemoveCoachService();

                            if (getActivity() != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);

                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity)getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            fragment.stopLoading();
                            Logger.logMessage(TAG, "removeCoach(): ERROR Case");

                            // Don't show any warning if the request was cancelled.
                            if(!call.isCanceled())
                            {
                                // Capacity 2 holds exactly the title and message keys.
                                Bundle msg = new Bundle(2);
                                msg.putString(KEY_DIALOG_TITLE,
                                        getResources().getString(R.string.app_name));
                                // The delete-failed format string gets the localized "member"
                                // string as its single argument.
                                msg.putString(
                                        KEY_DIALOG_MESSAGE,
                                        String.format(
                                                getResources()
                                                        .getString(
                                                                R.string.network_error_members_delete_request_failed),
                                                getResources().getString(R.string.member)));
                                fragment.showCustomDialog(DIALOG_ID_LOADING_FAILED, msg);
                            }
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call,
                                Response<CommonResponse> response) {
                            RequestManager.getInstance().resetRemoveCoachService();
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity) getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            Logger.logMessage(TAG, "removeCoach(): Success Case");

                            // A null or non-2xx response goes to the else branch, which stops
                            // loading and shows an error message.
                            if (response != null && response.isSuccessful()) {
                                // success case
                                CommonResponse res = response.body();
                                if (res != null) {

                                    // Only a body status of 200 counts as removed. Any other
                                    // status shows the server's message if one is present.
                                    if (res.status == 200) {
                                        // Success
                                        Logger.logMessage(TAG, "Coach removed from team");
                                        // The reload below qualifies teamId with
                                        // TeamDetailFragment.this because this method's teamId
                                        // parameter shadows the field.
                                        ToastUtils
                                                .showToast(String
                                                                .format(getResources()
                                                                                .getString(
                                                                                        R.string.members_removed_from_team),
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.member)),
                                                activity, false);

                                        // Reload the team
                                        loadTeamDetails(TeamDetailFragment.this.teamId, null);

                                    } else {
                                        Logger.logMessage(TAG, "removeCoach(): Success Case: error case");

                                        if (res.error != null) {
                                            Logger.logMessage(TAG, "code = " + res.error.code);
                                            Logger.logMessage(TAG, "msg = " + res.error.msg);
                                            ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                        }
                                        fragment.stopLoading();
                                    }
                                } else {
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG,
                                            "removeCoach(): Un-success Case: "
                                                    + response.message());

                                    // Falls back to the formatted delete-failed message when the
                                    // error body has no usable error object.
                                    CommonResponse res = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (res != null && res.error != null) {
                                        Logger.logMessage(TAG, "code = " + res.error.code);
                                        Logger.logMessage(TAG, "msg = " + res.error.msg);
                                        ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                    } else {
                                        // Unknown error
                                        ((BaseActivity) fragment.getActivity()).showMessageText(
                                                String.format(
                                                        getResources()
                                                                .getString(
                                                                        R.string.network_error_members_delete_request_failed),
                                                        getResources().getString(
                                                                R.string.member)));
                                    }
                                } else {
                                    Logger.logMessage(TAG, "removeCoach(): Un-success Case");
                                    // Unknown error
                                    ((BaseActivity) fragment.getActivity()).showMessageText(
                                            String.format(
                                                    getResources()
                                                            .getString(
                                                                    R.string.network_error_members_delete_request_failed),
                                                    getResources().getString(
                                                            R.string.member)));
                                }

                            }
                        }
                    });
        }

        /**
         * Removes the given members from the team in one request. memberIds may hold one id or a
         * comma-separated list, which also picks the singular or plural wording of the messages.
         * Does nothing while another remove is running, when the activity is null or when the
         * network check fails.
         */
        void removeMembers(final String teamId, String memberIds) {
            Logger.logLine("TeamDetailFragment", "removeMembers()");
            // The busy flag is set before the activity and network checks, and each early exit
            // below clears it again. Without that, one failed check would leave it true and
            // silently block every later removal.
            if (fragment.isLoadingTeam)
                return;
            fragment.isLoadingTeam = true;
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }

            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            // The call is registered with the hosting activity so it can track it. The callbacks
            // remove it again through removeNetworkCall.
            Call<CommonResponse> call = RequestManager.getInstance().getRemoveMemberService(activity).removeMembers(teamId, memberIds);
            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                 @Override
                 public void onFailure(Call<CommonResponse> call, Throwable e) {
                     // The service is reset on every outcome, before the activity checks, so the
                     // reset still runs when the callback returns early.
                     RequestManager.getInstance().resetRemoveMemberService();
                     if(getActivity()!=null) {
                         // With no activity the callback only stops loading and clears the busy
                         // flag, then returns at the next check. Skipping that reset would keep
                         // further remove requests blocked.
                         if (activity == null) {
                             fragment.stopLoading();
                             fragment.isLoadingTeam = false;
                         }
                     }
                     if(activity==null){
                         return;
                     }
                     fragment.isLoadingTeam = false;
                     fragment.stopLoading();

                     Logger.logMessage("TeamDetailFragment", "removeMembers(): ERROR Case");
                     // A cancelled call gets no error dialog. Only real failures reach the user.
                     if (!call.isCanceled()) {
                         Bundle bundle = new Bundle(2);
                         bundle.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                         bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                 memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)));
                         fragment.showCustomDialog(1, bundle);
                     }
                 }

                 @Override
                 public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                     RequestManager.getInstance().resetRemoveMemberService();
                     // This handles the activity being gone by the time the reply arrives. The
                     // call is unregistered through the fragment's activity only if one is still
                     // attached.
                     if (fragment != null && activity == null) {
                         fragment.stopLoading();
                         fragment.isLoadingTeam = false;
                         if(fragment.getActivity()!=null)
                             ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                     }
                     if(activity==null){
                         return;
                     }
                     ((BaseActivity)getActivity()).removeNetworkCall(call);
                     // The busy flag is cleared before the body is inspected, so a server-side
                     // rejection still allows a new request.
                     fragment.isLoadingTeam = false;
                     Logger.logMessage("TeamDetailFragment", "removeMembers(): Success Case");
                     if (response != null && response.isSuccessful()) {
                         CommonResponse commonResponse = response.body();
                         if (commonResponse != null) {
                             // This is the status inside the body, checked separately from the
                             // HTTP result, so a 2xx reply with another status is treated as a
                             // failure.
                             if (commonResponse.status == 200) {
                                 Logger.logMessage("TeamDetailFragment", "Members removed from team");
                                 ToastUtils.showToast(String.format(getResources().getString(R.string.members_removed_from_team),
                                         memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)),
                                         activity, false);
                                 // This reloads using the fragment's own teamId field, not the
                                 // teamId argument. The success branch does not call stopLoading,
                                 // while every other branch below does.
                                 loadTeamDetails(TeamDetailFragment.this.teamId, null);
                             } else {
                                 Logger.logMessage("TeamDetailFragment", "removeMembers(): Success Case: error case");
                                 // When the body has no error object, nothing is shown; the
                                 // loading indicator is only stopped.
                                 if (commonResponse.error != null) {
                                     Logger.logMessage("TeamDetailFragment", "code = " + commonResponse.error.code);
                                     Logger.logMessage("TeamDetailFragment", "msg = " + commonResponse.error.msg);
                                     ((BaseActivity)fragment.getActivity()).showMessageText(commonResponse.error.msg);
                                 }
                                 fragment.stopLoading();
                             }
                         } else {
                             fragment.stopLoading();
                         }
                     } else {
                         fragment.stopLoading();
                         if (response != null) {
                             Logger.logMessage("TeamDetailFragment", "removeMembers(): Un-success Case: " + response.message());
                             // The error body is parsed to surface the server's message. If that
                             // fails, the generic delete-failed text is used instead.
                             CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                             if (errorResponse != null && errorResponse.error != null) {
                                 Logger.logMessage("TeamDetailFragment", "code = " + errorResponse.error.code);
                                 Logger.logMessage("TeamDetailFragment", "msg = " + errorResponse.error.msg);
                                 ((BaseActivity)fragment.getActivity()).showMessageText(errorResponse.error.msg);
                             } else {
                                 ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                         memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)));
                             }
                         } else {
                             Logger.logMessage("TeamDetailFragment", "removeMembers(): Un-success Case");
                             ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                     memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)));
                         }
                     }
                 }
             }
            );
        }

        /**
         * Removes a single other member, given by otherId, from the team. Messages always use the
         * singular "member". Uses the same busy guard and early exits as removeMembers.
         */
        void removeOtherMember(String teamId, final String otherId) {
            Logger.logLine("TeamDetailFragment", "removeOtherMember()");
            if (fragment.isLoadingTeam)
                return;
            fragment.isLoadingTeam = true;
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }

            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            // The service takes otherId first and teamId second.
            Call<CommonResponse> call = RequestManager.getInstance().getRemoveOtherMemberService(activity).removeOtherMember(otherId, teamId);
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable e) {
                    // The service is reset first so it happens on every path, including the early
                    // return when the activity is null.
                    RequestManager.getInstance().resetRemoveOtherMemberService();
                    if(getActivity()!=null) {
                        // When the activity is gone, this clears the loading state and unregisters
                        // the call, then returns at the next check.
                        if (activity == null) {
                            fragment.stopLoading();
                            fragment.isLoadingTeam = false;
                            if(fragment.getActivity()!=null)
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    fragment.isLoadingTeam = false;
                    fragment.stopLoading();

                    Logger.logMessage("TeamDetailFragment", "removeOtherMember(): ERROR Case");
                    // A cancelled call shows no dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                getResources().getString(R.string.member)));
                        fragment.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetRemoveOtherMemberService();
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isLoadingTeam = false;
                        if(fragment.getActivity()!=null)
                            ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                    }
                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // The busy flag is cleared before the reply is examined, whatever its outcome.
                    fragment.isLoadingTeam = false;
                    Logger.logMessage("TeamDetailFragment", "removeOtherMember()(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // The body status must be 200. Any other value goes to the error
                            // branch even though the HTTP call succeeded.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Player removed from team");
                                ToastUtils.showToast(String.format(getResources().getString(R.string.members_removed_from_team),
                                        getResources().getString(R.string.member)),
                                        activity, false);
                                // This reloads the team from the fragment's teamId field.
                                // stopLoading is not called on this path, unlike the branches
                                // below.
                                loadTeamDetails(TeamDetailFragment.this.teamId, null);
                            } else {
                                Logger.logMessage("TeamDetailFragment", "removeOtherMember(): Success Case: error case");
                                // Without an error object no message is shown; the loading
                                // indicator is just stopped.
                                if (commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + commonResponse.error.msg);
                                    ((BaseActivity)fragment.getActivity()).showMessageText(commonResponse.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "removeOtherMember(): Un-success Case: " + response.message());
                            // The server message from the error body is preferred. The singular
                            // delete-failed text is the fallback.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + errorResponse.error.msg);
                                ((BaseActivity)fragment.getActivity()).showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                        getResources().getString(R.string.member)));
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "removeOtherMember(): Un-success Case");
                            ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                    getResources().getString(R.string.member)));
                        }
                    }
                }
            }
            );
        }

        /**
         * Removes a parent described by the given map. Uses the same busy guard and early exits as
         * the other removals, with parent-specific messages.
         */
        void removeParent(HashMap<String,String> parentInfo, final int position) {
            Logger.logLine("TeamDetailFragment", "removeParent()");
            if (fragment.isLoadingTeam)
                return;
            fragment.isLoadingTeam = true;
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }

            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }

            // Null values are removed from the map before it is sent.
            Call<CommonResponse> call = RequestManager.getInstance().getRemoveParentService(activity).removeParent(UiUtils.removeNullValues(parentInfo));
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable e) {
                    // When the activity is null, this stops loading, clears the busy flag and
                    // unregisters the call before returning.
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isLoadingTeam = false;
                        if(fragment.getActivity()!=null)
                            ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                    }
                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    fragment.isLoadingTeam = false;
                    fragment.stopLoading();
                    Logger.logMessage("TeamDetailFragment", "removeParent(): ERROR Case");
                    // Cancelled calls end without a dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_parent_delete_request_failed));
                        fragment.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The parent service is reset on every response, before the activity checks.
                    RequestManager.getInstance().resetRemoveParentService();
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isLoadingTeam = false;
                        if(fragment.getActivity()!=null)
                            ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                    }
                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // The busy flag is cleared before the reply is examined.
                    fragment.isLoadingTeam = false;
                    Logger.logMessage("TeamDetailFragment", "removeParent(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // Only a body status of 200 counts as removed. Then the team is
                            // reloaded from the fragment's teamId field.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Parent removed from team");
                                ToastUtils.showToastRes(R.string.parent_removed_from_team, activity, false);
                                loadTeamDetails(TeamDetailFragment.this.teamId, null);
                            } else {
                                Logger.logMessage("TeamDetailFragment", "removeParent(): Success Case: error case");
                                // Without an error object only the loading indicator is stopped.
                                if (commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + commonResponse.error.msg);
                                    ((BaseActivity)fragment.getActivity()).showMessageText(commonResponse.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "removeParent(): Un-success Case: " + response.message());
                            // The server's error message is shown when it can be parsed. Otherwise
                            // the fixed parent delete-failed text is shown.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + errorResponse.error.msg);
                                ((BaseActivity)fragment.getActivity()).showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity)fragment.getActivity()).showMessageRes(R.string.network_error_parent_delete_request_failed);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "removeParent(): Un-success Case");
                            ((BaseActivity)fragment.getActivity()).showMessageRes(R.string.network_error_parent_delete_request_failed);
                        }
                    }
                }
            }
            );
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        void removePlayer(HashMap<String, String> options) {
            Logger.logLine("TeamDetailFragment", "removePlayer()");

            if (fragment.isLoadingTeam == false) {
                // The guard is claimed before the activity and network checks, so each of those
                // early returns has to release it again.
                fragment.isLoadingTeam=true;
                if (activity == null) {
                    fragment.isLoadingTeam=false;
                    return;
                }

                if (checkNetwork() == false) {
                    fragment.isLoadingTeam=false;
                    return;
                }

                // The call is registered with the host activity before it is enqueued. Each
                // callback removes it again once the reply is handled.
                fragment.startLoading();
                //Make call-->
                Call<CommonResponse> call =
                        RequestManager.getInstance().getRemovePlayerService(activity).removePlayer(UiUtils.removeNullValues(options));
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(
                            Call<CommonResponse> call, Throwable t) {
                        // The service is reset before any of the activity checks, so it happens
                        // even on the paths that return early.
                        RequestManager.getInstance().resetRemovePlayerService();
                        // If the remover has lost its activity by the time the reply arrives, the
                        // indicator and the guard are still reset here. The handler then returns
                        // at the next check, so a later request is not blocked.
                        if(getActivity()!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;
                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        fragment.isLoadingTeam=false;
                        fragment.stopLoading();
                        Logger.logMessage("TeamDetailFragment",
                                "removePlayer(): ERROR Case");
                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().
                                    getString(R.string.app_name));
                            // The failure text is a format resource, and the "member" string is
                            // substituted into it.
                            args.putString("TeamDetailFragment#DIALOG_MESSAGE", String.format(
                                            getResources().
                                                    getString(R.string.network_error_members_delete_request_failed),
                                    getResources().getString(R.string.member)
                            ));
                            fragment.showCustomDialog(1, args);
                        }
                    }

                    @Override
                    public void onResponse(
                            Call<CommonResponse> call,
                                   Response<CommonResponse> response) {
                        RequestManager.getInstance().resetRemovePlayerService();
                        // Same early clean-up as in onFailure, for a reply that arrives after the
                        // remover's activity was cleared.
                        if(fragment!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;
                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        // The guard is released before the team details are reloaded below. On the
                        // success branch the loading indicator is not stopped here.
                        fragment.isLoadingTeam=false;
                        Logger.logMessage("TeamDetailFragment", "removePlayer(): Success Case");

                        if (response!=null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                // The body carries its own status, separate from the transport
                                // outcome. Only 200 counts as a successful removal; anything else
                                // shows the server's error message when one is present.
                                if ((commonResponse.status
                                        == 200)) {
                                    Logger.logMessage(
                                            "TeamDetailFragment",
                                            "Player removed from team");
                                    ToastUtils.showToast(String.format(
                                            getResources()
                                                    .getString(R.string.members_removed_from_team),
                                            getResources().getString(R.string.member)), activity, false);
                                    loadTeamDetails(getOwner().teamId, null);
                                } else {
                                    Logger.logMessage("TeamDetailFragment",
                                            "removePlayer(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "code = "
                                                        + commonResponse.error.code);
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "msg = "
                                                        + commonResponse.error.msg);
                                        ((BaseActivity) fragment.getActivity())
                                                .showMessageText(commonResponse.error.msg);
                                    }
                                    fragment.stopLoading();
                                }
                            } else {
                                //Neither success response nor error case
                                fragment.stopLoading();
                            }
                        } else {
                            // The indicator is stopped before any message is shown, whichever
                            // branch follows.
                            fragment.stopLoading();
                            if(response!=null) {
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePlayer(): Un-success Case: " + response.message());
                                // The error body is parsed separately. If it yields no error
                                // object, the generic failure text is shown instead.
                                CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment",
                                            "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment",
                                            "msg = " + commonResponse.error.msg);
                                    ((BaseActivity) fragment.getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                } else {
                                    ((BaseActivity) fragment.getActivity()).showMessageText(String.format(
                                            getResources()
                                                    .getString(R.string.network_error_members_delete_request_failed),
                                            getResources().getString(R.string.member)));
                                }
                            }
                            else{
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePlayer(): Un-success Case");
                                ((BaseActivity) fragment.getActivity()).showMessageText(String.format(
                                        getResources()
                                                .getString(R.string.network_error_members_delete_request_failed),
                                        getResources().getString(R.string.member)));
                            }
                        }
                    }
                });
            }
        }

        /**
         * Removes one member from several teams in a single request, using the list built by
         * MemberTeamSelectionAdapter.deleteSelected. It follows the same guard, registration and reset
         * rules as removePlayer.
         */
        void removeMemberFromTeams(DeleteMemberList options) {
            Logger.logLine("TeamDetailFragment", "removePersonFromMultipleTeam()");

            if (fragment.isLoadingTeam == false) {
                fragment.isLoadingTeam=true;
                if (activity == null) {
                    fragment.isLoadingTeam=false;
                    return;
                }

                if (checkNetwork() == false) {
                    fragment.isLoadingTeam = false;
                    return;
                }

                fragment.startLoading();
                //Make call-->
                Call<CommonResponse> call =
                        RequestManager.getInstance().getRemoveMemberService(activity).removeMembers(options);
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        RequestManager.getInstance().resetRemoveMemberService();

                        if(getActivity()!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;

                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        fragment.isLoadingTeam=false;

                        fragment.stopLoading();
                        Logger.logMessage("TeamDetailFragment", "removePersonFromMultipleTeam(): onFailure()");

                        // Unlike removePlayer, this failure dialog uses the plain network error
                        // text with nothing formatted into it.
                        if (!call.isCanceled()) {
                            Bundle args = new Bundle(2);
                            args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().
                                    getString( R.string.app_name));
                            args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().
                                    getString(R.string.network_error));
                            fragment.showCustomDialog(1, args);
                        }
                    }

                    @Override
                    public void onResponse(
                            Call<CommonResponse> call, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetRemoveMemberService();
                        if(fragment!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;

                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        fragment.isLoadingTeam=false;
                        Logger.logMessage("TeamDetailFragment", "removePersonFromMultipleTeam(): Success Case");

                        if (response!=null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                if (commonResponse
                                        .status == 200) {
                                    Logger.logMessage(
                                            "TeamDetailFragment",
                                            "Person removed from team(s)");
                                    ToastUtils.showToast(getResources()
                                            .getString(R.string.member_removed_successfully), activity, false);
                                    // After a successful removal the current team's details are
                                    // reloaded through the outer fragment.
                                    loadTeamDetails(getOwner().teamId, null);
                                } else {
                                    Logger.logMessage("TeamDetailFragment",
                                            "removePersonFromMultipleTeam(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "code = "
                                                        + commonResponse.error.code);
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "msg = "
                                                        + commonResponse.error.msg);
                                        ((BaseActivity) fragment.getActivity())
                                                .showMessageText(commonResponse.error.msg);
                                    }
                                    fragment.stopLoading();
                                }
                            } else {
                                //Neither success response nor error case
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                            if(response!=null) {
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePersonFromMultipleTeam(): Un-success Case: " + response.message());
                                CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment",
                                            "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment",
                                            "msg = " + commonResponse.error.msg);
                                    ((BaseActivity) fragment.getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                } else {
                                    ((BaseActivity) fragment.getActivity()).showMessageText(String.format(
                                            getResources()
                                                    .getString(R.string.network_error_members_delete_request_failed),
                                            getResources().getString(R.string.member)));
                                }
                            }
                            else{
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePersonFromMultipleTeam(): Un-success Case");
                                ((BaseActivity) fragment.getActivity())
                                        .showMessageText(String.format(
                                                getResources()
                                                        .getString(R.string.network_error_members_delete_request_failed),
                                                getResources().getString(R.string.member)));
                            }
                        }
                    }
                });
            }
        }

        /**
         * Gives the callbacks the enclosing fragment, whose teamId is used for the reload after a
         * successful removal.
         */
        final TeamDetailFragment getOwner(){
            return TeamDetailFragment.this;
        }

    }

    /**
     * Lists the teams a member belongs to, each with a checkbox, and keeps the fragment's
     * select-all checkbox in step with the selections. It supports a text filter over team names.
     */
    private static class MemberTeamSelectionAdapter extends
            RecyclerView.Adapter<MemberTeamSelectionAdapter.TeamViewHolder> {
        public static class TeamViewHolder extends RecyclerView.ViewHolder{
            public TextView nameView;
            public ImageView thumbnailView;
            public RelativeLayout rowLayout;
            public ProgressBar progressBar;
            public CheckBox checkBox;

            public TeamViewHolder(View v){
                super(v);
                nameView = v.findViewById(R.id.TextView_admin_team_name);
                thumbnailView = v.findViewById(R.id.imageView_team_thumnail);
                progressBar = v.findViewById(R.id.ProgressBar_image_load);
                checkBox = v.findViewById(R.id.CheckBox_select_admin_team);
                rowLayout = v.findViewById(R.id.RelativeLayout_admin_team_name);
            }
        }

        public ArrayList<DeleteMemberFromTeam> items;
        private ArrayList<DeleteMemberFromTeam> filteredItems;
        private TeamDetailFragment fragment;

        /**
         * The list is copied, so later changes to the caller's list do not show here. The elements
         * are shared, though, so isSelected changes are visible to the caller. A null list fails
         * in the copy. fragment.selectAllCheckBox must already exist, because it is updated during
         * construction.
         */
        public MemberTeamSelectionAdapter(TeamDetailFragment fragment, ArrayList<DeleteMemberFromTeam> items){
            super();
            this.items = new ArrayList<>(items);
            filteredItems = new ArrayList<>();
            // Must be assigned before updateSelectAllCheckBox, which reads this field.
            this.fragment = fragment;
            updateSelectAllCheckBox();
            filter(null);
        }

        /**
         * Checks select-all only when every entry is selected. An empty list leaves it unchecked,
         * and a null entry counts toward the total but never as selected. For example, 3 of 3
         * selected checks it, while 2 of 3 or 0 of 0 unchecks it.
         */
        private void updateSelectAllCheckBox(){
            int selectedCount = 0;
            int totalCount = items.size();
            for (Team team : items) {
                if(team != null && team.isSelected){
                    selectedCount++;
                }
            }
            if(selectedCount != 0 && selectedCount == totalCount){
                fragment.selectAllCheckBox.setChecked(true);
            } else {
                fragment.selectAllCheckBox.setChecked(false);
            }
        }

        /**
         * The select-all checkbox and the current filter are not touched here.
         */
        public void deselectAll(){
            if(items != null){
                for (Team team : items) {
                    if(team != null){
                        team.isSelected = false;
                    }
                }
                notifyDataSetChanged();
            }
        }

        public void selectAll(){
            if(items != null){
                for (Team team : items) {
                    if(team != null){
                        team.isSelected = true;
                    }
                }
                // Clearing the filter makes every row visible again, now that all of them are
                // selected.
                filter(null);
                notifyDataSetChanged();
            }
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.row_for_team_list_selection,
                            parent, false);
            return new TeamViewHolder(view);
        }

        @Override
        public int getItemCount() {
            if(filteredItems == null){
                return 0;
            }
            return filteredItems.size();
        }

        /**
         * A null or empty query shows every item. Otherwise matching ignores case under the
         * default locale, and entries with a null or empty name never match.
         */
        public void filter(String text){
            // The old results are cleared first, so every branch below starts from an empty list.
            filteredItems.clear();
            if(items == null){
                filteredItems = new ArrayList<>();
                notifyDataSetChanged();
                return;
            }
            if(TextUtils.isEmpty(text)){
                filteredItems.addAll(items);
                notifyDataSetChanged();
                return;
            }
            ArrayList<DeleteMemberFromTeam> list = new ArrayList<>();
            for (DeleteMemberFromTeam s : items)
            {
                if (s == null || TextUtils.isEmpty(s.name)){
                    continue;
                }
                // a team matches when any word-based suffix of its name starts with the query
                for (String name : UiUtils.buildSuffixes(
                        new ArrayList<>(Arrays.asList(s.name.split(" "))))) {
                    if (name.toUpperCase(Locale.getDefault()).startsWith(
                            text.toUpperCase(Locale.getDefault()))){
                        list.add(s);
                        break;
                    }
                }
            }
            // A new list replaces the old one rather than being filled in place.
            filteredItems = list;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            // Positions refer to the filtered list, not to items.
            final Team team = filteredItems.get(position);
            if(team != null){
                holder.nameView.setText(team.name);
                // Views are recycled, so the checkbox is set explicitly on every bind to match
                // this team.
                if(team.isSelected){
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                // The listener is replaced on every bind so it refers to the team now shown in
                // this row. Toggling is driven by the checkbox's current state and written back to
                // the team before select-all is recomputed.
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!holder.checkBox.isChecked()){
                            team.isSelected = true;
                            holder.checkBox.setChecked(true);
                        } else {
                            team.isSelected = false;
                            holder.checkBox.setChecked(false);
                        }
                        updateSelectAllCheckBox();
                    }
                });
                final ProgressBar progress = holder.progressBar;
                ImageViewAware viewAware = new ImageViewAware(
                        holder.thumbnailView, false);
                // Image loading finishes asynchronously. Each callback therefore hides the
                // progress bar only if the fragment is still added, since the row may have been
                // recycled or the fragment detached by then.
                fragment.getImageLoader().displayImage(
                        team.thumbnail, viewAware,
                        fragment.getDisplayOptions(false, false), new ImageFailListener(fragment.getActivity(), viewAware){
                            @Override
                            public void onLoadingComplete(
                                    String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null &&
                                        fragment != null && fragment.isAdded() &&
                                        progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingFailed(
                                    String imageUri, View view, FailReason failReason) {
                                // The parent's failure handling runs before the progress bar is
                                // hidden.
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null &&
                                        fragment != null && fragment.isAdded() &&
                                        progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                if (view != null && view.getContext() != null &&
                                        fragment != null && fragment.isAdded() &&
                                        progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        }

        /**
         * Walks all items, not just the filtered ones, so selections hidden by the current filter
         * are still removed. With nothing selected, a dialog is shown and no request is sent.
         */
        void deleteSelected(){
            ArrayList<DeleteMember> names = new ArrayList<>();
            for (DeleteMemberFromTeam team : items) {
                if(team.isSelected){
                    names.add(new DeleteMember(
                            team.memberId, team.teamId));
                }
            }
            if(names.isEmpty()){
                Bundle args = new Bundle(2);
                args.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().
                        getString(R.string.app_name));
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().
                        getString(R.string.no_team_found));
                fragment.showCustomDialog(1, args);
            } else {
                // All selected teams go out together as one DeleteMemberList request.
                fragment.getMenuHelper().removeMemberFromTeams(new DeleteMemberList(names));
            }
        }
    }
		
		/**
		 * Selectable team list for the fragment; row taps and the select-all box share the
		 * isSelected flag on each Team.
		 */
		private static class TeamSelectionAdapter extends RecyclerView.Adapter<TeamSelectionAdapter.TeamViewHolder> {
			
			public static class TeamViewHolder extends RecyclerView.ViewHolder {
				
				public TextView teamNameText;
				public ImageView thumbnailView;
				public ProgressBar loadingProgress;
				public CheckBox selectCheckBox;
				public RelativeLayout rowLayout;
				
				public TeamViewHolder(View view) {
					super(view);
					this.teamNameText = (TextView)view.findViewById(R.id.TextView_admin_team_name);
					this.thumbnailView = (ImageView)view.findViewById(R.id.imageView_team_thumnail);
					this.loadingProgress = (ProgressBar)view.findViewById(R.id.ProgressBar_image_load);
					this.selectCheckBox = (CheckBox)view.findViewById(R.id.CheckBox_select_admin_team);
					this.rowLayout = (RelativeLayout)view.findViewById(R.id.RelativeLayout_admin_team_name);
				}
			}
			
			private ArrayList<Team> filteredTeams;
			public ArrayList<Team> teams;
			private TeamDetailFragment fragment;
			private int memberType;
			
			public TeamSelectionAdapter(TeamDetailFragment fragment, ArrayList<Team> teams) {
				// Copies the list but not the Team objects, so selection flags set here are seen
				// by anyone else holding the same teams.
				this.teams = new ArrayList<Team>(teams);
				this.filteredTeams = new ArrayList<Team>();
				this.fragment = fragment;
				// Reads fragment.selectAllCheckBox, so the fragment field must be assigned first
				// and the checkbox must exist before this adapter is built.
				updateSelectAllCheckBox();
				filterTeams(null);
			}
			
			private void updateSelectAllCheckBox() {
				int totalTeams = teams.size();
				int countSelected = 0;
				for (Team team : teams) {
					if (team == null) {
						continue;
					}
					if (team.isSelected) {
						countSelected++;
					}
				}
				
				// An empty list leaves the box unchecked even though 0 equals 0; null entries
				// count toward the total but never as selected, so any null keeps it unchecked.
				if (countSelected == 0 || countSelected != totalTeams) {
					fragment.selectAllCheckBox.setChecked(false);
				} else {
					fragment.selectAllCheckBox.setChecked(true);
				}
			}
			
			public void selectAll() {
				if (teams == null) {
					return;
				}
				for (Team team : teams) {
					if (team != null) {
						team.isSelected = true;
					}
				}
				// Also drops any active query, so every team is shown after select-all.
				filterTeams(null);
				notifyDataSetChanged();
			}
			
			public void deselectAll() {
				if (teams == null) {
					return;
				}
				for (Team team : teams) {
					if (team != null) {
						team.isSelected = false;
					}
				}
				notifyDataSetChanged();
			}

			@Override
			public int getItemCount() {
				return (filteredTeams == null ? 0 : filteredTeams.size());
			}
			
			/* Keeps the teams whose name has a word suffix starting with the query,
			 * ignoring case. An empty query shows all teams.
			 */
			public void filterTeams(String query) {
				filteredTeams.clear();
				if (teams == null) {
					filteredTeams = new ArrayList<Team>();
					notifyDataSetChanged();
					return;
				}
				// An empty query keeps null entries and unnamed teams; a non-empty query skips
				// them.
				if (TextUtils.isEmpty(query)) {
					filteredTeams.addAll(teams);
					notifyDataSetChanged();
					return;
				}
				ArrayList<Team> filtered = new ArrayList<Team>();
				for (Team team : teams) {
					if (team == null || TextUtils.isEmpty(team.name)) {
						continue;
					}
					// The name is split on single spaces; each string from buildSuffixes is
					// upper-cased in the default locale and compared with the upper-cased query.
					for (String suffix : UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(team.name.split(" "))))) {
						suffix = suffix.toUpperCase(Locale.getDefault());
						if (suffix.startsWith(query.toUpperCase(Locale.getDefault()))) {
							filtered.add(team);
							// Stop at the first match so a team is added only once.
							break;
						}
					}
				}
				filteredTeams = filtered;
				notifyDataSetChanged();
			}
			
			void launchRoster() {
				Logger.logLine("TeamDetailFragment", "launchRosterScreen()");
				ArrayList<String> selectedTeams = new ArrayList<String>();
				// Walks all teams, not only the filtered ones, so selections hidden by a query are
				// still sent.
				for (Team team : teams) {
					if (team.isSelected) {
						selectedTeams.add(team.teamId);
					}
				}
				// With nothing selected, dialog 1 is shown and no activity starts.
				if (selectedTeams.isEmpty()) {
					Bundle arguments = new Bundle(2);
					arguments.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
					arguments.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(R.string.no_team_found));
					fragment.showCustomDialog(1, arguments);
					return;
				}
				// Ids are sent as one comma-joined string, for example "12,40".
				String tids = TextUtils.join(",", selectedTeams.toArray(new String[selectedTeams.size()]));
				
				Intent intent = new Intent(fragment.getActivity(), TeamRoasterActivity.class);
				intent.putExtra("TeamRoasterActivity#TEAM_CODE", fragment.teamCode);
				intent.putExtra("TeamRoasterActivity#TEAM_IDS", tids);
				intent.putExtra("TeamRoasterActivity#TEAM_NAME", fragment.teamName);
				intent.putExtra("TeamRoasterActivity#TEAM_TYPE", fragment.teamType);
				intent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", fragment.teamCategory);
				// Stays 0 unless setMemberType was called before launch.
				intent.putExtra("TeamRoasterActivity#MEMBER_TYPE", memberType);
				intent.putExtra("TeamRoasterActivity#IS_ADMIN", fragment.isAdmin);
				fragment.startActivity(intent);
			}

			@Override
			public void onBindViewHolder(TeamViewHolder holder, int position) {
				
				final Team team = filteredTeams.get(position);
				
				if (team != null) {
					final TeamViewHolder holder2 = holder;
					holder2.teamNameText.setText(team.name);
					
					// Set both ways because recycled holders keep the previous row's check state.
					if (team.isSelected) {
						holder2.selectCheckBox.setChecked(true);
					} else {
						holder2.selectCheckBox.setChecked(false);
					}	
					
					// Replaced on every bind so the captured team matches the row now shown.
					holder2.rowLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Toggles from the checkbox's state, which the bind above synced with
							// team.isSelected.
							if(!holder2.selectCheckBox.isChecked())
							{
								team.isSelected = true;
								holder2.selectCheckBox.setChecked(true);
							}
							else
							{
								team.isSelected = false;
								holder2.selectCheckBox.setChecked(false);
							}
							updateSelectAllCheckBox();
						}
					});
				
					
					final ProgressBar progress = holder.loadingProgress;
					
					final ImageViewAware imageViewAware = new ImageViewAware(holder.thumbnailView, false);
					fragment.getImageLoader().displayImage(team.thumbnail, imageViewAware, 
							fragment.getDisplayOptions(false, false), 
									new ImageFailListener(fragment.getActivity(), imageViewAware) {
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Image callbacks can arrive after the fragment is detached, so the UI
							// is only touched while it is added.
							if (view == null || view.getContext() == null || fragment == null || !fragment.isAdded()) {
								return;
							}
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// The parent handler runs first, even if the fragment is gone.
							super.onLoadingFailed(imageUri, view, failReason);
							if (view == null || view.getContext() == null || fragment == null || !fragment.isAdded()) {
								return;
							}
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							super.onLoadingCancelled(imageUri, view);
							if (view == null || view.getContext() == null || fragment == null || !fragment.isAdded()) {
								return;
							}
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
					});
				}
			}

			@Override
			public TeamViewHolder onCreateViewHolder(ViewGroup parent,
					int viewType) {
				Context context = parent.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.row_for_team_list_selection,parent,false);
				TeamViewHolder holder = new TeamViewHolder(view);
				return holder;
			}
			
			public void setMemberType(int memberType) {
				this.memberType = memberType;
			}
		}

}
