/*
 * Drives a roster screen made of a strip of selected-team chips, one add-member form row and, when
 * exactly one team is selected, that team's member list in sections. onCreate reads the team ids,
 * marks the matching teams known to MainApplication and, for a single team, asks AddParentHelper
 * for its details; CustomHandler receives them on the main thread and calls renderList.
 * AddPlayerViewHolder binds the form row's views into activity fields, and the chosen member type
 * steers validation into one of four request builders. Every request AddParentHelper starts checks
 * the shared requestInProgress flag, and a successful add resets the form and reloads a single
 * team.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.EditText;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.MemberDetail;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import java.util.Locale;
import java.util.Map;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import com.brirorix.instateam.util.PersonRecord;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.util.ShareUtil;
import android.util.Log;
import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.util.MediaUtils;
import eu.janmuller.android.simplecropimage.CropImage;
import java.io.FileNotFoundException;
import java.util.Arrays;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.core.view.MenuItemCompat;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.api.RequestManager;
import android.app.Activity;
import com.facebook.share.widget.AppInviteDialog;
import com.brirorix.instateam.model.PersonWrapper;
import java.util.List;
import android.os.Handler;
import android.os.Message;
import com.brirorix.instateam.util.LicenceManager;
import java.lang.ref.WeakReference;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.google.gson.Gson;
import com.brirorix.instateam.model.CustomParamListResponse;
import okhttp3.MultipartBody;

/**
 * This activity is used to show team roaster for selected team or teams.
 * <p/>
 * It also allows to add player(s) to team.
 * Screen for adding a player with up to two parents, or another member, to one or more selected
 * teams shown as chips. It also lets the user pick a linked child.
 * Roster screen: a list made of section titles, member rows and one add-player form, with invite
 * sharing for unregistered members.
 * Screen for a team's member list and the add-member form. The form's views are bound into this
 * activity's fields by AddPlayerViewHolder, and team data arrives through CustomHandler.
 * Screen for adding members to a team roster. The add requests and their result handling live in
 * AddParentHelper.
 */

public class TeamRoasterActivity extends BaseActivity {

  /**
   * Log tag for the methods that pass MODULE. TAG and the literal used by the later methods hold
   * the same text, so every log line from this screen carries one tag.
   */
  private static final String MODULE = "TeamRoasterActivity";

  /**
   * Entry of the roster list: a person, a category title or a flag row.
   * A roster list entry of one kind, depending on the constructor used: a flag entry, a person
   * entry, or a named entry. hasName is true only for the named kind.
   * One roster row, which is a header (flag), a section title (hasName with name) or a person
   * row (person), depending on the constructor used.
   * One roster row. The Person constructor leaves both flags false, so it makes a member row.
   * The String constructor makes a title and turns a null or empty name into "".
   */
  public class RosterItem {
    // flag marks the add-player row, hasName a section title row
    public boolean flag = false;
    public boolean hasName = false;
    /**
     * Stays an empty string on flag and member rows. The String constructor turns null or empty
     * input into empty text, so a title row never binds null.
     */
    public String name = "";
    /**
     * Null on flag and title rows; RosterAdapter's member branch returns early when it finds no
     * person.
     */
    public Person person;

    public RosterItem(Person person) {
      this.person = person;
    }

    public RosterItem(boolean flag) {
      this.flag = flag;
    }

    public RosterItem(String name) {
      this.hasName = true;
      this.name = (TextUtils.isEmpty(name)) ? "" : name;
    }
  }

  /**
   * Pull-to-refresh wrapper around the roster list. A swipe reloads the team only when exactly one
   * chip is present. CustomHandler message 0 and the custom parameter callbacks in AddParentHelper
   * turn its spinner off again.
   */
  private GeneralSwipeRefreshLayout swipeRefreshLayout;
  /**
   * Same view as playerLastNameInput, assigned in AddPlayerViewHolder; it stays null until the
   * form row's holder has been created for the first time.
   */
  private TextInputEditText lastNameInput;
  /**
   * Same view as lastNameField, which is bound to the player first-name id; coachFirstNameInput
   * points at it too.
   */
  private TextInputEditText firstNameInput;
  private TextInputEditText emailInput;
  private TextInputEditText phoneInput;
  private TextInputLayout firstNameLayout;
  /**
   * Points at this instance from onCreate on and is set again in onActivityResult. Listeners,
   * adapters and AddParentHelper reach the screen, its resources and its busy flag through it.
   */
  TeamRoasterActivity activity;
  private TextInputEditText addressInput;
  /**
   * Decoded from the scratch image file in onResume after a crop. It is recycled before a new
   * decode, by resetAllFields, and when the user removes the picture.
   */
  private Bitmap photo;
  private TextInputEditText cityInput;
  /**
   * Raised in onResume after a crop and lowered by resetAllFields or by removing the picture.
   * While it is true, prepareAddPlayerRequest attaches the scratch image file and the picture
   * chooser adds a remove option.
   */
  private boolean hasPhoto;
  private TextInputEditText allergiesInput;
  private ImageView photoView;
  private String teamRole;
  private CheckBox emailNotificationBox;
  /**
   * Id of the single selected team: set in onCreate when exactly one team is selected, restored
   * from saved state, and replaced by the id in each team-details response. The custom parameter
   * load, the add-child button, the add-parameter button and the invite dialog read it.
   */
  String teamId;
  private CheckBox assignAdminBox;
  private String teamName;
  private CheckBox profilePrivacyBox;
  /**
   * Team code handed to the child picker and the invite dialog; each team-details response
   * refreshes it.
   */
  private String teamCode;
  /**
   * Coach's first name.
   */
  private TextInputEditText coachFirstNameInput;
  private String teamType;
  private TextInputEditText coachLastNameInput;
  /**
   * When empty, renderChildInfo looks for a local avatar file named by avatarFileName; when set,
   * the avatar is loaded through the image loader instead. resetAllFields clears it.
   */
  private String photoUrl;
  private TextInputEditText coachEmailInput;
  /**
   * Child avatar name returned by the child picker. renderChildInfo treats it as a local file name
   * or as an image loader URI, and updateParentInfo attaches the matching file to the add-parent
   * request when it exists.
   */
  private String avatarFileName;
  private TextInputEditText coachPhoneInput;
  private String coachPhone;
  private TextInputEditText coachEmergencyNumberInput;
  /**
   * Compared case-insensitively with Sport and School to pick labels: Sport gives coach and player
   * wording, School gives teacher and student, and any other or empty value gives organizer and
   * member.
   */
  private String teamCategory;
  private CheckBox coachProfilePrivacyBox;
  /**
   * Comma-separated ids of the teams to preselect, taken from the intent or saved state. onCreate
   * turns null into an empty string before splitting it.
   */
  private String teamIds;
  /**
   * CheckBox instance for coach email notification.
   */
  private CheckBox coachEmailNotificationBox;
  /**
   * When true, selectMemberType offers every member type whatever the privilege bits say, and a
   * strictly valid member email enables the member admin box.
   */
  private boolean isAdmin;
  /**
   * CheckBox instance for making the coach an admin.
   */
  private CheckBox coachAssignAdminBox;
  /**
   * Selected form kind: 1 member, 2 coach or organizer, 3 other, 4 parent. It picks the layout in
   * updateViewForMemberType, the validation path in addPlayerToRoasterList and the type code sent
   * by loadCustomParams.
   */
  private int memberType;
  private TextInputEditText parentFirstNameInput;
  // Which email field the contact picker result is written to
  private boolean canEdit;
  private TextInputEditText parentLastNameInput;
  /**
   * Contact picker target flag; when it is the one set, the picked address goes into the second
   * parent's email field.
   */
  private boolean isNew;
  private TextInputEditText parentEmailInput;
	/**
	 * When set, a successful add-parent response lowers it and also saves the uploaded image to
	 * the device gallery.
	 */
	private boolean hasMore;
  private TextInputEditText parentPhoneInput;
	/**
	 * Plays the role hasMore plays, but for add-player responses.
	 */
	private boolean isSearching;
  private TextInputEditText parentEmergencyNumberInput;
  /**
   * Taken from each team-details response. When true, selectMemberType leaves out the parent entry
   * and the member form hides the add-parent button.
   */
  private boolean isMemberOnlyTeam;
  private CheckBox parentEmailNotificationBox;
  /**
   * Raised by onActivityResult when the child picker returns extras; onResume lowers it and
   * redraws the child row once.
   */
  private boolean childAdded;
  private CheckBox parentAssignAdminBox;
  /**
   * Raised after a successful crop; onResume then decodes the scratch image into photo, shows it
   * and lowers the flag.
   */
  private boolean hasChanged;
  private TextView countryCodeText;
  private RelativeLayout childInfoLayout;
  private TextView detailsHeaderText;
  /**
   * Raised when the custom parameter screen returns a list; onResume merges that list into
   * customParams, redraws the rows and lowers it.
   */
  private boolean customParamsAdded;
  private TextView detailsTitleText;
	/**
	 * Guards against overlapping add requests. The helper sets it before a request starts and
	 * clears it on every early exit, response and failure, so while it is set further add calls
	 * return at once.
	 * One flag shared by every request in AddParentHelper, so at most one custom-param,
	 * team-detail, add-parent or add-player request runs at a time.
	 */
	private boolean requestInProgress;
  private RelativeLayout emailContainerLayout;
  /**
   * When true and photoUrl is set, the child row shows initials instead of loading the avatar.
   */
  private boolean isCoachMode;
  /**
   * Helper returned by getRosterPresenter. onPause detaches its activity and onResume reattaches
   * it, so its callbacks skip view work while the screen is paused. onCreate also makes a second
   * helper, loader, which is not detached in onPause.
   */
  private AddParentHelper requester;
  private RelativeLayout parentFieldsContainer;
  /**
   * ImageLoader instance to load Person / team image
   */
  private ImageLoader imageLoader;
  private RelativeLayout addressRow;
  /**
   * Person placeholder options; getImageOptions rebuilds and stores them on every call that asks
   * for a person image.
   */
  private DisplayImageOptions personImageOptions;
  private RelativeLayout cityRow;
  private DisplayImageOptions groupImageOptions;
  private RelativeLayout emergencyNumberLayout;
  /**
   * Main-thread handler: message 0 stops the refresh spinner and message 1 renders a
   * TeamDetailResponse. onCreate creates it before the first helper call, because the helper's
   * no-network and detached paths post to it.
   */
  private CustomHandler handler;
  private Button addButton;
  private Button actionButton;
  /**
   * Details of the single selected team, stored by CustomHandler. The chip methods clear it
   * whenever the team set changes, so renderList draws no sections for a team that is no longer
   * selected.
   */
  private TeamDetailResponse teamDetail;
  private Button submitButton;
  /**
   * Flat list of every person renderList drew, used by isDuplicatePlayer. renderList clears and
   * refills it, so it is empty whenever more than one team is selected.
   */
  private ArrayList<Person> people;
  private Button addParent2Button;
  /**
   * Parameter names returned by the custom parameter screen; onResume reads it once
   * customParamsAdded is raised.
   */
  private ArrayList<String> customParamsList;
  private Button addChildButton;
  /**
   * Reference of HashMap to store other user's custom params.
   */
  private HashMap<String, String> customParams;
  private LinearLayout actionButtonsLayout;
  /**
   * Teams on which the user holds any of the four privilege bits checked in onCreate;
   * adminTeamCount is their count.
   */
  private ArrayList<Team> adminTeams;
  private TextView emptyText;
  /**
   * Teams shown as chips. onCreate fills it with the preselected teams known to MainApplication,
   * and the team picker's OK button replaces it with a copy of the selection.
   */
  private ArrayList<Team> teams;
  private TextView addPlayerText;
  /**
   * Created when the team picker first opens and reused afterwards; setTeams swaps its team list
   * on later openings.
   */
  private TeamListAdapter teamListAdapter;
  private ImageView addTeamImage;
  private TextView addTeamText;
  private HorizontalScrollView addTeamScroll;
  private CheckBox selectAllCheckBox;
  private CustomRecyclerView playerList;
  /**
   * Read by the refresh gesture's canScrollUp check to tell whether the roster is scrolled to its
   * top.
   */
  private NpaLinearLayoutManager layoutManager;
  /**
   * Dialog currently on screen. Most show methods dismiss the previous one before replacing it,
   * and onPause dismisses whatever is open.
   */
  AlertDialog dialog;
  private boolean photoChanged = false;
  /**
   * Count of selected teams. A value of 1 enables the sectioned list, storing custom parameter
   * names, the add-parameter controls and hiding the team row in the parent form.
   */
  private int selectedTeamCount = 0;
  /**
   * Starts at 0; chips get a remove button unless it equals MEMBERS_LIST_ONLY.
   */
  private int accessMode = 0;
  /**
   * Selected teams, keyed by team id.
   * Keyed by team id. Its key set is the single source of the selected teams used by every
   * request built here.
   * Keys are passed to loadTeamDetails as team ids. Team details are reloaded after an add
   * only when exactly one row is present.
   */
  private HashMap<String, RelativeLayout> teamRows = new HashMap<>();

  /**
   * Handler of the add action from the menu. It hides the keyboard, demands at least one selected
   * team, then validates the form for the current member type and hands off to the matching
   * request builder. Each failed check shows a dialog and stops, leaving the typed values in place
   * unless the dialog clears them.
   */
  private void addPlayerToRoasterList() {
    Logger.logMessage(MODULE, "addPlayerToRoasterList()");
    UiUtils.hideKeyboard(this, firstNameInput);
    // teamRows is empty once the user has removed every chip, and no request can be built without
    // a team id.
    if (teamRows.isEmpty()) {
      Bundle bundle = new Bundle(2);
      bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
          getResources().getString(com.brirorix.instateam.R.string.app_name));
      bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
          getResources().getString(com.brirorix.instateam.R.string.msg_team_missing));
      showCustomDialog(1, bundle);
      return;
    }
    // The member type picks the flow: 2 ends in a coach request, 3 in an other-member request, 1
    // in a player request and 4 in a parent (with child) request. Any other value does nothing. Type 4 skips all
    // field validation and the duplicate check. Type 1 accepts a blank email and rejects only a
    // malformed one, while types 2 and 3 require an email.
    int type = memberType;
    if (type == 2) {
      // The coach inputs are the member first-name, last-name and email views under other names,
      // so a coach is typed into the member fields.
      String firstName = coachFirstNameInput.getText().toString().trim();
      String lastName = coachLastNameInput.getText().toString().trim();
      String email = coachEmailInput.getText().toString().trim();
      if (TextUtils.isEmpty(firstName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_first_name));
        showCustomDialog(1, bundle);
        return;
      }
      if (TextUtils.isEmpty(lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_last_name));
        showCustomDialog(1, bundle);
        return;
      }
      // An entered but malformed address is reported before the blank-address case, so a typo
      // shows the invalid-email message rather than the missing-email one.
      if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));
        showCustomDialog(1, bundle);
        return;
      }
      if (TextUtils.isEmpty(email)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_email));
        showCustomDialog(1, bundle);
        return;
      }
      // A first and last name already on the loaded roster does not block the add: dialog 45 asks,
      // and its Yes button calls the same builder without checking again.
      if (isDuplicatePlayer(firstName, lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.roster_duplicate_player_entry_msg));
        showCustomDialog(45, bundle);
      } else {
        prepareAddCoachRequest();
      }
    } else if (type == 3) {
      String firstName = firstNameInput.getText().toString().trim();
      // Dialog 29 clears and focuses the first-name field after OK, and dialog 30 below does the
      // same for the last name. The coach branch above uses dialog 1, which only closes.
      if (TextUtils.isEmpty(firstName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_first_name));
        showCustomDialog(29, bundle);
        return;
      }
      String lastName = lastNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_last_name));
        showCustomDialog(30, bundle);
        return;
      }
      String email = emailInput.getText().toString().trim();
      if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));
        showCustomDialog(1, bundle);
        return;
      }
      // Unlike the member branch, the other-member branch needs an email, and
      // prepareAddOtherMemberRequest always puts it into the request.
      if (TextUtils.isEmpty(email)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_email));
        showCustomDialog(1, bundle);
        return;
      }
      if (isDuplicatePlayer(firstName, lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.roster_duplicate_player_entry_msg));
        showCustomDialog(45, bundle);
      } else {
        prepareAddOtherMemberRequest();
      }
    } else if (type == 1) {
      String firstName = firstNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(firstName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_first_name));
        showCustomDialog(29, bundle);
        return;
      }
      String lastName = lastNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_last_name));
        showCustomDialog(30, bundle);
        return;
      }
      // A blank member email passes here; prepareAddPlayerRequest then requires it unless some
      // parent detail has been entered.
      String email = emailInput.getText().toString().trim();
      if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));
        showCustomDialog(1, bundle);
        return;
      }
      if (isDuplicatePlayer(firstName, lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.roster_duplicate_player_entry_msg));
        showCustomDialog(45, bundle);
      } else {
        prepareAddPlayerRequest();
      }
    } else if (type == 4) {
      // The parent form runs its own checks in updateParentInfo and has no duplicate name check.
      updateParentInfo();
    }
  }

  /**
   * Binds the screen-level views and listeners, then starts the first loads. It must run after
   * onCreate has filled teams and created handler, because it builds chips from teams and posts a
   * delayed task to handler.
   */
  private void bindViews() {
    Logger.logDebug(MODULE, "bindViews()");
    addTeamScroll = (HorizontalScrollView) findViewById(com.brirorix.instateam.R.id.HorizontalFlowLayout_add_team);
    teamSelectionContainer = (RelativeLayout) findViewById(com.brirorix.instateam.R.id.RelativeLayout_add_team_container);
    addTeamText = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_add_team_text);
    addTeamImage = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_add_team_plus);
    // The plus icon opens the team picker over teams; with no teams it only shows a toast. The
    // label next to it forwards its taps to the icon.
    addTeamImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (teams.size() > 0) {
          showTeamListDialog(teams);
        } else {
          ToastUtils.showToast(com.brirorix.instateam.R.string.toast_msg_no_team_selected, activity, true);
        }
      }
    });
    addTeamText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        addTeamImage.performClick();
      }
    });
    playerList = (CustomRecyclerView) findViewById(com.brirorix.instateam.R.id.recycler_view_player_list);
    layoutManager = new NpaLinearLayoutManager(this);
    playerList.setLayoutManager(layoutManager);
    swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(com.brirorix.instateam.R.id.swipe_refresh_layout);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // A swipe reloads only with exactly one chip; the loop leaves selectedTeamId on that
        // single key.
        if (teamRows.size() == 1) {
          Logger.logMessage(MODULE, "onRefresh()");
          String selectedTeamId = null;
          Iterator<String> iterator = teamRows.keySet().iterator();
          while (iterator.hasNext()) {
            selectedTeamId = iterator.next();
          }
          getRosterPresenter().loadTeamDetails(selectedTeamId);
        }
      }
    });
    // Returns true while the list is not at its top, so the gesture scrolls the list instead of
    // starting a refresh. Example: with 5 items and item 3 the first completely visible, it
    // returns true; with item 0 fully visible and the first child's top at 0, it returns false and
    // a pull refreshes. It also returns true when the first attached child's top lies below the
    // list's top edge.
    swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
      @Override public boolean canScrollUp() {
        int itemCount = (adapter != null) ? adapter.getItemCount() : 0;
        return (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
            || (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
            || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
      }
    });
    swipeRefreshLayout.setColorSchemeResources(com.brirorix.instateam.R.color.accent_color);
    // Custom parameters load 300 ms later through the requester helper, and only while the screen
    // is not finishing. If the team-details request started in onCreate still holds the shared
    // flag, or the requester has no activity, loadCustomParams returns without a request.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (activity != null && !activity.isFinishing()) {
          getRosterPresenter().loadCustomParams(teamId);
        }
      }
    }, 300L);
    // Builds the chips for the preselected teams. With exactly one chip this also asks for that
    // team's details, and the shared flag turns the call away while the onCreate request is still
    // running.
    prepareChipViewsForAddedTeams(teams);
    // A touch anywhere on the root hides the keyboard; returning false lets the touch go on to the
    // view that was touched.
    findViewById(com.brirorix.instateam.R.id.root_view_team_roaster).setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent event) {
        UiUtils.hideKeyboard(TeamRoasterActivity.this, firstNameInput);
        return false;
      }
    });
  }

  /**
   * Asks for the camera permission and then the storage permission, and starts the capture into
   * the scratch image file only when both are granted. A denial at either step does nothing
   * further.
   */
  private void openCamera() {
    checkPermissionAndRun(com.brirorix.instateam.R.string.permission_for_camera,
        com.brirorix.instateam.R.string.need_to_allow_access_to_camera,
        com.brirorix.instateam.R.string.permission_toast_for_camera, "android.permission.CAMERA",
        new BaseActivity.PermissionCallback() {
          @Override public void onGranted() {
            checkPermissionAndRun(com.brirorix.instateam.R.string.permission_for_storage,
                com.brirorix.instateam.R.string.need_to_allow_access_to_storage,
                com.brirorix.instateam.R.string.permission_toast_for_storage,
                "android.permission.WRITE_EXTERNAL_STORAGE", new BaseActivity.PermissionCallback() {
                  @Override public void onGranted() {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File file = createImageFile();
                    // When no file could be obtained, createImageFile has already shown the
                    // storage alert and the camera is not launched.
                    if (file != null) {
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.putExtra("output",
                            FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file));
                      } else {
                        intent.putExtra("output", Uri.fromFile(file));
                      }
                      // The result comes back to onActivityResult under TAKE_PHOTO_FROM_CAMERA,
                      // which sends the same file on to the crop screen.
                      startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA);
                    }
                  }

                  @Override public void onDenied() {
                  }
                });
          }

          @Override public void onDenied() {
          }
        });
  }

  /**
   * Returns true when a loaded roster person has the same first and last name, ignoring case.
   * Blank input or a null people list gives false, and people with a blank first or last name
   * never match. Example: Ann Lee matches a roster entry ann LEE. Only the single loaded team is
   * checked, since people is empty when more than one team is selected.
   */
  private boolean isDuplicatePlayer(String firstName, String lastName) {
    if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && people != null) {
      int size = people.size();
      for (int i = 0; i < size; i++) {
        Person person = people.get(i);
        if (person != null && !TextUtils.isEmpty(person.firstName) && !TextUtils.isEmpty(person.lastName)
            && person.firstName.equalsIgnoreCase(firstName) && person.lastName.equalsIgnoreCase(lastName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Closes the current dialog if there is one; the field keeps its reference afterwards.
   */
  private void dismissAlertDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Lazily caches the library's shared ImageLoader instance in the field.
   */
  private ImageLoader getImageLoader() {
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
    }
    return imageLoader;
  }

  /**
   * Builds circular image options: person placeholder when isPerson, group placeholder otherwise.
   */
  private DisplayImageOptions getImageOptions(boolean isPerson, boolean unused) {
    Integer strokeColor = -3355444;
    // Both option sets show the same placeholder while loading, for empty URIs and on failure,
    // cache in memory and on disk, and draw a circle with a border of width 1 in the stroke color
    // above; only the placeholder differs.
    if (isPerson) {
      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
      builder.showImageOnLoading(com.brirorix.instateam.R.drawable.ic_action_person);
      builder.showImageForEmptyUri(com.brirorix.instateam.R.drawable.ic_action_person);
      builder.showImageOnFail(com.brirorix.instateam.R.drawable.ic_action_person);
      builder.cacheInMemory(true);
      builder.cacheOnDisk(true);
      builder.displayer(new CircleBitmapDisplayer(strokeColor, 1.0F));
      builder.bitmapConfig(Bitmap.Config.ARGB_8888);
      personImageOptions = builder.build();
      return personImageOptions;
    }
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.showImageOnLoading(com.brirorix.instateam.R.drawable.ic_action_group);
    builder.showImageForEmptyUri(com.brirorix.instateam.R.drawable.ic_action_group);
    builder.showImageOnFail(com.brirorix.instateam.R.drawable.ic_action_group);
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    builder.displayer(new CircleBitmapDisplayer(strokeColor, 1.0F));
    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
    groupImageOptions = builder.build();
    return groupImageOptions;
  }

  /**
   * Lazily creates the requester helper. It is a different instance from loader, made in onCreate,
   * but both read and write the activity's single requestInProgress flag.
   */
  private AddParentHelper getRosterPresenter() {
    if (requester == null) {
      requester = new AddParentHelper();
    }
    return requester;
  }

  /**
   * Needs the storage permission; when granted it opens the system picker for any image type, and
   * the result arrives in onActivityResult under GET_PHOTO_FROM_GALLERY. A denial does nothing.
   */
  private void pickImageFromGallery() {
    checkPermissionAndRun(com.brirorix.instateam.R.string.permission_for_storage,
        com.brirorix.instateam.R.string.need_to_allow_access_to_storage,
        com.brirorix.instateam.R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE",
        new BaseActivity.PermissionCallback() {
          @Override public void onGranted() {
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            startActivityForResult(intent, GET_PHOTO_FROM_GALLERY);
          }

          @Override public void onDenied() {
          }
        });
  }

  /**
   * Returns the scratch jpg that FileSystemHelper gives for the name childImage. Every call asks
   * for the same name and extension, and the camera capture, gallery copy, crop, onResume preview
   * and add-player upload all go through this method. When no file can be had, dialog 12 reports
   * it and null is returned.
   */
  private File createImageFile() {
    File file = FileSystemHelper.getImageFile(this, "childImage", "jpg");
    if (file != null) {
      return file;
    }
    Bundle bundle = new Bundle(2);
    bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
        getResources().getString(com.brirorix.instateam.R.string.app_name));
    bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
        getResources().getString(com.brirorix.instateam.R.string.dialog_message_no_sd_card));
    showCustomDialog(12, bundle);
    return null;
  }

  /**
   * Returns the named jpg only when it already exists on disk. An empty name gives null with no
   * dialog, and a file that does not exist also gives null silently; only when FileSystemHelper
   * returns no file at all does dialog 12 appear.
   */
  private File getImageFile(String fileName) {
    if (TextUtils.isEmpty(fileName)) {
      return null;
    }
    File file = FileSystemHelper.getImageFile(this, fileName, "jpg");
    if (file != null) {
      if (file.exists()) {
        return file;
      }
      return null;
    }
    Bundle bundle = new Bundle(2);
    bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
        getResources().getString(com.brirorix.instateam.R.string.app_name));
    bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
        getResources().getString(com.brirorix.instateam.R.string.dialog_message_no_sd_card));
    showCustomDialog(12, bundle);
    return null;
  }

  /**
   * Shows the up arrow; its home id is handled in onOptionsItemSelected, which finishes the
   * screen.
   */
  private void initActionbarItems() {
    Logger.logMessage(MODULE, "initActionbarItems()");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Builds the coach request map from the member fields and sends it through the requester. Empty
   * email, phone and emergency number are left out, while emailNotification is always present as
   * true or false text.
   */
  private void prepareAddCoachRequest() {
    Logger.logDebug(MODULE, "prepareAddCoachRequest()");
    String firstName = coachFirstNameInput.getText().toString().trim();
    String lastName = coachLastNameInput.getText().toString().trim();
    String email = coachEmailInput.getText().toString().trim();
    String phone = coachPhoneInput.getText().toString().trim();
    String emergencyNumber = coachEmergencyNumberInput.getText().toString().trim();
    HashMap<String, String> map = new HashMap<>();
    Set<String> set = activity.teamRows.keySet();
    // All selected team ids travel in one value. Example: chips for t1 and t2 give teamId t1,t2 or
    // t2,t1, because the order follows HashMap iteration rather than the order of selection.
    map.put("teamId", TextUtils.join(",", set.toArray(new String[set.size()])));
    map.put("firstName", firstName);
    map.put("lastName", lastName);
    if (!TextUtils.isEmpty(email)) {
      map.put("email", email);
    }
    if (!TextUtils.isEmpty(phone)) {
      map.put("phone", phone);
    }
    if (!TextUtils.isEmpty(emergencyNumber)) {
      map.put("emergencyNumber", emergencyNumber);
    }
    map.put("emailNotification", "" + coachEmailNotificationBox.isChecked());
    // assignAdmin is added only for a checked box together with an email that passes the strict
    // check; otherwise the key is absent from the map.
    if (EmailUtils.isValidEmail(email, true) && coachAssignAdminBox.isChecked()) {
      map.put("assignAdmin", "true");
    }
    getRosterPresenter().addCoach(map);
  }

    /**
     * Bundle keys that showCustomDialog requires; several methods spell out the same text as a
     * literal instead of using these names.
     */
    private static final String DIALOG_TITLE = "TeamRoasterActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "TeamRoasterActivity#DIALOG_MESSAGE";
    private static final String TAG = "TeamRoasterActivity";
    /**
     * Dialog id 1 in showCustomDialog: an OK dialog, or a Yes/No dialog when the bundle carries
     * the add-more key.
     */
    private static final int NO_ACTION_DIALOG = 1;
    /**
     * Request code for relinking the child from the child row. It equals ADD_PLAYER_FROM_TEAM, so
     * onActivityResult handles both results in the same branch.
     */
    private static final int CHILD_INFO_LINK = 5;
    /**
     * Holds 4, the value MEMBER_TYPE_PARENT also holds, so prepareChipViewsForAddedTeams takes its
     * single-team-text branch while the parent form is active.
     */
    private static final int OTHER = 4;
    /**
     * Compared with accessMode; at this value chips are drawn without a remove button.
     */
    private static final int MEMBERS_LIST_ONLY = 1;
    /**
     * Same layout as customParamsContainer and actionButtonsLayout; it holds one key and value row
     * per custom parameter.
     */
    private LinearLayout customParamsLayout = null;
    private TextView childInfoLabel = null;
    private TextInputEditText lastNameField = null;
    private TextInputEditText jerseyNumberInput = null;
    private TextInputEditText roleInput = null;
    private TextInputEditText emergencyNumberInput = null;
    private CheckBox memberProfilePrivacy = null;
    /**
     * Roster list adapter, created by the first renderList and handed new rows after that.
     */
    private RosterAdapter adapter = null;
    private TextView customParamsTitle = null;
    private CheckBox parentPrivateProfileCheck = null;
    private CheckBox parentEmailNotificationCheck = null;
    private TextInputEditText parent2FirstNameInput = null;
    private TextInputEditText parent2LastNameInput = null;
    private TextInputEditText parent2PhoneInput = null;
    private TextInputEditText parent2EmailInput = null;
    private CheckBox parent2PrivateProfileCheck = null;
    private TextInputEditText parent2EmergencyNumberInput = null;
    private CheckBox parent2EmailNotification = null;

    /**
     * Builds the other-member request map from the member fields. Email is always put because
     * addPlayerToRoasterList required it; role, phone and emergency number go in only when typed.
     */
    private void prepareAddOtherMemberRequest() {
        Logger.logLine(TAG, "prepareAddOtherMemberRequest()");
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String email = emailInput.getText().toString().trim();
        final String role = roleInput.getText().toString().trim();
        final String phone = phoneInput.getText().toString().trim();
        final String emergencyNumber = emergencyNumberInput.getText().toString().trim();
        final HashMap<String, String> map = new HashMap<String, String>();
        final Set<String> keys = activity.teamRows.keySet();
        final String teamIdGroup = TextUtils.join(",", keys.toArray(new String[keys.size()]));
        map.put("teamId", teamIdGroup);
        map.put("firstName", firstName);
        map.put("lastName", lastName);
        map.put("email", email);
        if (!TextUtils.isEmpty(role)) {
            map.put("role", role);
        }
        if (!TextUtils.isEmpty(phone)) {
            map.put("phone", phone);
        }
        if (!TextUtils.isEmpty(emergencyNumber)) {
            map.put("emergencyNumber", emergencyNumber);
        }
        // Both flags go as true or false text, so these keys are always present in the request.
        map.put("privateProfile", "" + memberProfilePrivacy.isChecked());
        map.put("emailNotification", "" + emailNotificationBox.isChecked());
        if (EmailUtils.isValidEmail(email, true) && assignAdminBox.isChecked()) {
            map.put("assignAdmin", "true");
        }
        getRosterPresenter().addOtherMember(map);
    }

    /**
     * Validates the optional parent sections and builds a MemberDetail for an add-player request.
     * The ten parent values decide the rule: when all are blank the member email becomes required;
     * otherwise each parent section holding any value needs a first name, a last name and a valid
     * email.
     */
    private void prepareAddPlayerRequest() {
        Logger.logMessage(TAG, "prepareAddPlayerRequest()");
        final String parentEmail = emailInput.getText().toString().trim();
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String pFirstName = parentFirstNameInput.getText().toString().trim();
        final String pLastName = parentLastNameInput.getText().toString().trim();
        final String pEmail = parentEmailInput.getText().toString().trim();
        final String pPhone = parentPhoneInput.getText().toString().trim();
        final String pEmergencyNumber = parentEmergencyNumberInput.getText().toString().trim();
        final String nFirstName = parent2FirstNameInput.getText().toString().trim();
        final String nLastName = parent2LastNameInput.getText().toString().trim();
        final String nEmail = parent2EmailInput.getText().toString().trim();
        final String nPhone = parent2PhoneInput.getText().toString().trim();
        final String nEmergencyNumber = parent2EmergencyNumberInput.getText().toString().trim();
        // Example: every parent field empty and no member email shows
        // email_missing_in_roster_add_member; typing only a first-parent phone instead leads to
        // the parent first-name message below.
        if (TextUtils.isEmpty(pFirstName) && TextUtils.isEmpty(pLastName) && TextUtils.isEmpty(pEmail) && TextUtils.isEmpty(pPhone) && TextUtils.isEmpty(pEmergencyNumber) && TextUtils.isEmpty(nFirstName) && TextUtils.isEmpty(nLastName) && TextUtils.isEmpty(nEmail) && TextUtils.isEmpty(nPhone) && TextUtils.isEmpty(nEmergencyNumber)) {
            if (TextUtils.isEmpty(parentEmail)) {
                final Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_missing_in_roster_add_member));
                showCustomDialog(NO_ACTION_DIALOG, bundle);
                return;
            }
        } else {
            // First parent section: any one value makes the whole section mandatory, and an
            // invalid email is reported before a blank one.
            if (!TextUtils.isEmpty(pFirstName) || !TextUtils.isEmpty(pLastName) || !TextUtils.isEmpty(pEmail) || !TextUtils.isEmpty(pPhone) || !TextUtils.isEmpty(pEmergencyNumber)) {
                if (TextUtils.isEmpty(pFirstName)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_first_name));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
                if (TextUtils.isEmpty(pLastName)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_last_name));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
                if (!TextUtils.isEmpty(pEmail) && !EmailUtils.isValidEmail(pEmail, false)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
                if (TextUtils.isEmpty(pEmail)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_missing_in_roster_add_parent));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
            }
            // Second parent section, checked the same way and independently of the first, so
            // either section may be filled on its own.
            if (!TextUtils.isEmpty(nFirstName) || !TextUtils.isEmpty(nLastName) || !TextUtils.isEmpty(nEmail) || !TextUtils.isEmpty(nPhone) || !TextUtils.isEmpty(nEmergencyNumber)) {
                if (TextUtils.isEmpty(nFirstName)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_first_name));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
                if (TextUtils.isEmpty(nLastName)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_last_name));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
                if (!TextUtils.isEmpty(nEmail) && !EmailUtils.isValidEmail(nEmail, false)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
                if (TextUtils.isEmpty(nEmail)) {
                    final Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_missing_in_roster_add_parent));
                    showCustomDialog(NO_ACTION_DIALOG, bundle);
                    return;
                }
            }
        }
        // Validation passed. teamId carries every selected id joined by commas, in HashMap
        // iteration order.
        final MemberDetail memberDetail = new MemberDetail();
        final Set<String> keys = activity.teamRows.keySet();
        final String teamIdGroup = TextUtils.join(",", keys.toArray(new String[keys.size()]));
        memberDetail.teamId = teamIdGroup;
        memberDetail.firstName = firstName;
        memberDetail.lastName = lastName;
        if (!TextUtils.isEmpty(parentEmail)) {
            memberDetail.email = parentEmail;
        }
        // Sent as the box state; the member email watcher has already unchecked and disabled the
        // box unless the email is strictly valid and the user is an admin.
        memberDetail.assignAdmin = assignAdminBox.isChecked();
        final String role = roleInput.getText().toString().trim();
        if (!TextUtils.isEmpty(role)) {
            memberDetail.role = role;
        }
        final String jerseyNumber = jerseyNumberInput.getText().toString().trim();
        if (!TextUtils.isEmpty(jerseyNumber)) {
            memberDetail.jerseyNumber = jerseyNumber;
        }
        final String phone = phoneInput.getText().toString().trim();
        if (!TextUtils.isEmpty(phone)) {
            memberDetail.phone = phone;
        }
        final String emergencyNumber = emergencyNumberInput.getText().toString().trim();
        if (!TextUtils.isEmpty(emergencyNumber)) {
            memberDetail.emergencyNumber = emergencyNumber;
        }
        memberDetail.privateProfile = "" + memberProfilePrivacy.isChecked();
        memberDetail.emailNotification = "" + emailNotificationBox.isChecked();
        // When a cropped photo is shown, the scratch image file goes along as the upload;
        // otherwise addPlayer sends plain JSON without a file.
        File file = null;
        if (activity.hasPhoto) {
            file = activity.createImageFile();
        }
        if (!TextUtils.isEmpty(pFirstName)) {
            memberDetail.parentFirstName = pFirstName;
        }
        if (!TextUtils.isEmpty(pLastName)) {
            memberDetail.parentLastName = pLastName;
        }
        if (!TextUtils.isEmpty(pPhone)) {
            memberDetail.parentPhone = pPhone;
        }
        if (!TextUtils.isEmpty(pEmail)) {
            memberDetail.parentEmail = pEmail;
        }
        if (!TextUtils.isEmpty(pEmergencyNumber)) {
            memberDetail.parentEmergencyNumber = pEmergencyNumber;
        }
        // The first-parent and second-parent flags are sent even when those sections are empty.
        memberDetail.parentPrivateProfile = "" + parentPrivateProfileCheck.isChecked();
        memberDetail.parentEmailNotification = "" + parentEmailNotificationCheck.isChecked();
        if (!TextUtils.isEmpty(nFirstName)) {
            memberDetail.parent2FirstName = nFirstName;
        }
        if (!TextUtils.isEmpty(nLastName)) {
            memberDetail.parent2LastName = nLastName;
        }
        if (!TextUtils.isEmpty(nPhone)) {
            memberDetail.parent2Phone = nPhone;
        }
        if (!TextUtils.isEmpty(nEmail)) {
            memberDetail.parent2Email = nEmail;
        }
        if (!TextUtils.isEmpty(nEmergencyNumber)) {
            memberDetail.parent2EmergencyNumber = nEmergencyNumber;
        }
        memberDetail.parent2PrivateProfile = "" + parent2PrivateProfileCheck.isChecked();
        memberDetail.parent2EmailNotification = "" + parent2EmailNotification.isChecked();
        // The third argument becomes the analytics source after a successful add, so the event is
        // tagged with the joined team ids.
        getRosterPresenter().addPlayer(memberDetail, file, memberDetail.teamId);
    }

    /**
     * Rebuilds the team chips from the given list and decides what the roster shows. It clears
     * teamRows and teamDetail, adds one chip per team keyed by team id, then loads details for a
     * single team or draws the form-only list for several.
     */
    private void prepareChipViewsForAddedTeams(final ArrayList<Team> teams) {
        Logger.logLine(TAG, "prepareChipViewsForAddedTeams()");
        addTeamScroll.removeAllViews();
        // teamRows is rebuilt from scratch so its keys match the chips being drawn.
        teamRows.clear();
        teamDetail = null;
        final LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (Team team : teams) {
            final RelativeLayout teamRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, addTeamScroll, false);
            final TextView teamTextView = (TextView) teamRow.findViewById(R.id.TextView_refreshment_member_name);
            teamTextView.setText(team.name);
            teamRow.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
            // A repeated team id replaces the earlier map entry, so teamRows can hold fewer keys
            // than there are chips.
            teamRows.put(team.teamId, teamRow);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(5, 0, 5, 0);
            innerLayout.addView(teamRow, params);
            final ImageView cancel = (ImageView) teamRow.findViewById(R.id.imageView_refreshment_member_remove);
            cancel.setTag(team.teamId);
            // In list-only mode the remove icon is hidden and no remove listener is set.
            if (accessMode == MEMBERS_LIST_ONLY) {
                cancel.setVisibility(View.GONE);
            } else {
                teamTextView.setTag(team);
                cancel.setVisibility(View.VISIBLE);
                // Removing a chip updates the count, clears teamDetail and redraws. Going down to
                // one chip loads that team's details; going to zero hides the strip's row and
                // shows the add-team label and icon again. Example: removing t2 from t1 and t2
                // leaves one key and loads t1.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String deletedTeamId = (String) view.getTag();
                        innerLayout.removeView(teamRows.get(deletedTeamId));
                        teamRows.remove(deletedTeamId);
                        teamDetail = null;
                        selectedTeamCount = teamRows.size();
                        String selectedTeamId = null;
                        if (teamRows.isEmpty()) {
                            innerLayout.setVisibility(View.GONE);
                            addTeamText.setVisibility(View.VISIBLE);
                            addTeamImage.setVisibility(View.VISIBLE);
                        } else {
                            if (teamRows.size() == 1) {
                                final Set<String> keyedTeams = teamRows.keySet();
                                for (String key : keyedTeams) {
                                    selectedTeamId = key;
                                }
                                getRosterPresenter().loadTeamDetails(selectedTeamId);
                            }
                        }
                        // Runs before the reload answers, so the list first shows only the form
                        // row; CustomHandler redraws it when the details arrive.
                        renderList();
                    }
                });
            }
        }
        // An empty list hides the strip and shows the add-team label instead.
        if (teamRows.isEmpty()) {
            addTeamScroll.setVisibility(View.GONE);
            addTeamText.setVisibility(View.VISIBLE);
        } else {
            addTeamScroll.addView(innerLayout);
            addTeamScroll.setVisibility(View.VISIBLE);
            addTeamText.setVisibility(View.GONE);
            // With one team its details are requested, and the response reaches renderList through
            // CustomHandler message 1.
            if (teamRows.size() == 1) {
                teamDetail = null;
                String selectedTeamId = null;
                final Set<String> keyedTeams = teamRows.keySet();
                for (String key : keyedTeams) {
                    selectedTeamId = key;
                }
                getRosterPresenter().loadTeamDetails(selectedTeamId);
            } else if (teamRows.size() > 1) {
                teamDetail = null;
                renderList();
            }
        }
        // This member type shows its first team as plain text instead of removable chips
        if (memberType == OTHER) {
            addTeamScroll.setVisibility(View.GONE);
            addTeamImage.setVisibility(View.GONE);
            // Only the first team's name is shown, and its label no longer opens the picker.
            if (teams.size() > 0) {
                addTeamText.setText(teams.get(0).name);
                addTeamText.setVisibility(View.VISIBLE);
                addTeamText.setOnClickListener(null);
                addTeamText.setTextColor(activity.getResources().getColor(R.color.primary_text));
            }
        }
    }

    /**
     * Recycles the bitmap when it exists and has not been recycled yet, so a second call on the
     * same bitmap does nothing.
     */
    private void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Shows the child's initials and a colored circle built from playerFirstName and
     * playerLastName. The initials are the first letter of the joined name and the first letter of
     * its second space-separated word, upper-cased in the default locale.
     */
    private void setInitialsAvatar(final View convertView, final ImageView imageView) {
        final TextView textView = (TextView) convertView.findViewById(R.id.TextView_member_name_initials);
        final StringBuilder builder = new StringBuilder();
        final StringBuilder nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(playerFirstName)) {
            if (!TextUtils.isEmpty(playerLastName)) {
                nameBuilder.append(playerFirstName.trim());
                nameBuilder.append(" ");
                nameBuilder.append(playerLastName.trim());
            } else {
                nameBuilder.append(playerFirstName.trim());
            }
        }
        final String name = nameBuilder.toString();
        if (!TextUtils.isEmpty(name)) {
            // Example: first name Mary Ann and last name Lee join to Mary Ann Lee, which splits
            // into Mary, Ann and Lee and gives MA; Ann with an empty last name gives A. An empty
            // first name leaves the text empty even when a last name exists.
            builder.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));
            final String[] parts = name.split(" ");
            if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                builder.append(parts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(builder.toString());
        final int sizeInPixel = UiUtils.dpToPixels(48.0f);
        // The circle is sized from 48 dp through UiUtils.dpToPixels; its fill color comes from
        // AvatarColors for the two names.
        imageView.setImageDrawable(new InitialsDrawable(sizeInPixel, sizeInPixel, AvatarColors.getColorForNames(playerFirstName, playerLastName), Color.LTGRAY, 1.0f));
    }

    /**
     * Draws the linked child row when a child first name is known; otherwise it changes nothing.
     * Tapping the row or the edit button reopens the child picker so another child can be linked.
     */
    private void renderChildInfo() {
        Logger.logMessage(TAG, "renderChildInfo(): " + playerFirstName);
        if (!TextUtils.isEmpty(playerFirstName)) {
            addChildButton.setVisibility(View.GONE);
            childInfoLabel.setVisibility(View.VISIBLE);
            // The edit button simply forwards its tap to the row's click listener set below.
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childInfoLayout.performClick();
                }
            });
            childInfoLayout.setVisibility(View.VISIBLE);
            childInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(activity, UnLinkedPlayerListActivity.class);
                    final Set<String> keys = teamRows.keySet();
                    String teamIdGroup = null;
                    // The last key in HashMap iteration order is sent as the team id; with one
                    // chip that is the selected team.
                    for (final String tid : keys) {
                        teamIdGroup = tid;
                    }
                    intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", teamIdGroup);
                    intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", teamCode);
                    intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");
                    intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
                    // CHILD_INFO_LINK shares its value with ADD_PLAYER_FROM_TEAM, so the picker's
                    // result is read by that branch of onActivityResult.
                    startActivityForResult(intent, CHILD_INFO_LINK);
                }
            });
            final TextView childNameView = (TextView) childInfoLayout.findViewById(R.id.TextView_car_pool_member_name);
            childNameView.setText(playerFirstName + " " + playerLastName);
            final ImageView picture = (ImageView) childInfoLayout.findViewById(R.id.image_view_person_image);
            // Avatar choice: with no photo URL, an existing local file named avatarFileName is
            // decoded into a circle, with initials when there is no file or it cannot be decoded;
            // in coach mode initials are shown; otherwise avatarFileName is handed to the image
            // loader.
            if (TextUtils.isEmpty(photoUrl)) {
                final File imageFile = getImageFile(avatarFileName);
                if (imageFile != null && imageFile.exists()) {
                    final Bitmap bitmap = FileSystemHelper.decodeFile(imageFile, activity);
                    if (bitmap != null) {
                        picture.setImageDrawable(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(bitmap, Color.LTGRAY, 1f));
                    } else {
                        setInitialsAvatar(childInfoLayout, picture);
                    }
                } else {
                    setInitialsAvatar(childInfoLayout, picture);
                }

            } else if (isCoachMode) {
                setInitialsAvatar(childInfoLayout, picture);
            } else {
                final ImageViewAware imageAware = new ImageViewAware(picture, false);
                getImageLoader().displayImage(avatarFileName, imageAware, getImageOptions(true, false),
                        new ImageFailListener(activity, imageAware));
            }
        }
    }

    /**
     * Rebuilds the custom parameter rows from customParams. It needs the adapter, made by the
     * first renderList, and the form row's layout, bound when the form's holder is created; before
     * both exist it only logs and returns.
     */
    private void renderCustomParams() {
        Logger.logMessage(TAG, "renderCustomParams()");
        if (adapter == null || customParamsLayout == null) {
            Logger.logMessage(TAG, "renderCustomParams() adapter/view null");
            return;
        }
        customParamsLayout.removeAllViews();
        // With no parameters the title is hidden and its tag cleared; updateViewForMemberType
        // reads that tag before showing the header.
        if (customParams == null || customParams.isEmpty()) {
            Logger.logMessage(TAG, "renderCustomParams(): no custom params");
            customParamsTitle.setVisibility(View.GONE);
            customParamsTitle.setTag(null);
            return;
        }
        customParamsTitle.setVisibility(View.VISIBLE);
        // customParamsTitle is the same view as countryCodeText, so this tag tells the member form
        // to show the header.
        customParamsTitle.setTag("visible");
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final Set<Map.Entry<String, String>> set = customParams.entrySet();
        // Rows follow HashMap iteration order, not the order in which the server listed the names.
        for (Map.Entry<String, String> entry : set) {
            final View customParamView = inflater.inflate(R.layout.row_for_custom_params, null);
            ((TextView) customParamView.findViewById(R.id.TextView_key)).setText(entry.getKey());
            ((EditText) customParamView.findViewById(R.id.EditText_value)).setText(entry.getValue());
            customParamsLayout.addView(customParamView);
        }
        adapter.notifyDataSetChanged();
    }
	/**
	 * Member email field; its watcher controls the member admin box, and the contact picker fills
	 * it when canEdit is set.
	 */
	private TextInputEditText			playerEmailInput;
	/**
	 * Bound to the player role id; roleInput is the same view.
	 */
	private TextInputEditText			phoneField;
	private String						photoPath;
	/**
	 * Bound to the first parent's privacy box; parentPrivateProfileCheck and
	 * privateProfileCheckBox are the same view.
	 */
	private CheckBox					emailOptInCheckBox;
	/**
	 * First parent's email notification box, read by updateParentInfo;
	 * parentEmailNotificationCheck is the same view.
	 */
	private CheckBox					emailNotifyCheck;
	private RelativeLayout				memberInfoLayout;
	/**
	 * Rebuilds the roster rows and the people list. Row 0 is always the add-member form; section
	 * titles and member rows follow only when details for exactly one team are loaded. Sections
	 * come in the order coaches, players, parents, others, each under a title worded by the team
	 * category.
	 */
	private void renderList() {
        Logger.logMessage("TeamRoasterActivity", "renderList()");
        if (this.people == null) {
            this.people = new ArrayList();
        } else {
            this.people.clear();
        }
        ArrayList<RosterItem> rosterItems = new ArrayList();
        rosterItems.add(new RosterItem(true));
        // selectedTeamCount must also be 1, so details that arrive after the selection grew to
        // several teams draw no sections.
        if (this.teamDetail != null && this.teamDetail.team != null && this.selectedTeamCount == 1) {
            String title;
            // Inside this block the list is non-empty, so the count test picks the plural title,
            // such as Coaches for a Sport team or Organizers for an empty category.
            if (this.teamDetail.team.coaches != null && !this.teamDetail.team.coaches.isEmpty()) {
                int coachCount;
                if (!TextUtils.isEmpty(this.teamCategory)) {
                    if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        coachCount = this.teamDetail.team.coaches.size();
                        if (coachCount > 0) {
                            title = getResources().getString(R.string.coaches);
                        } else {
                            title = getResources().getString(R.string.coach);
                        }
                    } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        coachCount = this.teamDetail.team.coaches.size();
                        if (coachCount > 0) {
                            title = getResources().getString(R.string.teachers);
                        } else {
                            title = getResources().getString(R.string.teacher);
                        }
                    } else {
                        coachCount = this.teamDetail.team.coaches.size();
                        if (coachCount > 0) {
                            title = getResources().getString(R.string.organizers);
                        } else {
                            title = getResources().getString(R.string.organizer);
                        }
                    }
                } else {
                    coachCount = this.teamDetail.team.coaches.size();
                    if (coachCount > 0) {
                        title = getResources().getString(R.string.organizers);
                    } else {
                        title = getResources().getString(R.string.organizer);
                    }
                }
                rosterItems.add(new RosterItem(title));
                Iterator coachIterator = this.teamDetail.team.coaches.iterator();
                while (coachIterator.hasNext()) {
                    Person coach = (Person) coachIterator.next();
                    // Stamps the section onto the shared Person object: 1 for coaches, 2 players,
                    // 3 parents, 4 others.
                    coach.mPersonType = 1;
                    rosterItems.add(new RosterItem(coach));
                    this.people.add(coach);
                }
            }
            if (this.teamDetail.team.players != null && !this.teamDetail.team.players.isEmpty()) {
                int playerCount;
                String playerTitle;
                if (!TextUtils.isEmpty(this.teamCategory)) {
                    if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        playerCount = this.teamDetail.team.players.size();
                        if (playerCount > 0) {
                            playerTitle = getResources().getString(R.string.players);
                        } else {
                            playerTitle = getResources().getString(R.string.player);
                        }
                    } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        playerCount = this.teamDetail.team.players.size();
                        if (playerCount > 0) {
                            playerTitle = getResources().getString(R.string.students);
                        } else {
                            playerTitle = getResources().getString(R.string.student);
                        }
                    } else {
                        playerCount = this.teamDetail.team.players.size();
                        if (playerCount > 0) {
                            playerTitle = getResources().getString(R.string.members);
                        } else {
                            playerTitle = getResources().getString(R.string.member);
                        }
                    }
                } else {
                    playerCount = this.teamDetail.team.players.size();
                    if (playerCount > 0) {
                        playerTitle = getResources().getString(R.string.members);
                    } else {
                        playerTitle = getResources().getString(R.string.member);
                    }
                }
                rosterItems.add(new RosterItem(playerTitle));
                Iterator playerIterator = this.teamDetail.team.players.iterator();
                while (playerIterator.hasNext()) {
                    Person player = (Person) playerIterator.next();
                    player.mPersonType = 2;
                    rosterItems.add(new RosterItem(player));
                    this.people.add(player);
                }
            }
            if (this.teamDetail.team.parents != null && !this.teamDetail.team.parents.isEmpty()) {
                if (this.teamDetail.team.parents.size() > 0) {
                    title = getResources().getString(R.string.parents);
                } else {
                    title = getResources().getString(R.string.parent);
                }
                rosterItems.add(new RosterItem(title));
                Iterator parentIterator = this.teamDetail.team.parents.iterator();
                while (parentIterator.hasNext()) {
                    Person parent = (Person) parentIterator.next();
                    parent.mPersonType = 3;
                    rosterItems.add(new RosterItem(parent));
                    this.people.add(parent);
                }
            }
            if (this.teamDetail.team.others != null && !this.teamDetail.team.others.isEmpty()) {
                if (this.teamDetail.team.others.size() > 0) {
                    title = getResources().getString(R.string.others);
                } else {
                    title = getResources().getString(R.string.other);
                }
                rosterItems.add(new RosterItem(title));
                Iterator otherIterator = this.teamDetail.team.others.iterator();
                while (otherIterator.hasNext()) {
                    Person other = (Person) otherIterator.next();
                    other.mPersonType = 4;
                    rosterItems.add(new RosterItem(other));
                    this.people.add(other);
                }
            }
        }
        // The adapter is created once; later renders hand it the new rows and refresh the whole
        // list.
        if (this.adapter != null) {
            this.adapter.setItems(rosterItems);
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter = new RosterAdapter(this.activity, rosterItems);
            this.playerList.setAdapter(this.adapter);
        }

		// Custom parameter rows live inside the form row, so they are redrawn after every render.
		renderCustomParams();
	}
	/**
	 * Returns the form to its defaults: photo and avatar state, the member, first-parent and
	 * second-parent text fields, the custom parameter values and the child controls. The member
	 * privacy, member notification, first-parent privacy and first-parent notification boxes go
	 * back to checked.
	 */
	private void resetAllFields() {
        Logger.logLine("TeamRoasterActivity", "resetAllFields()");
        this.hasPhoto = false;
        this.coachPhone = null;
        this.photoPath = null;
        this.photoUrl = null;
        this.avatarFileName = null;
        this.lastNameInput.setText(null);
        // lastNameField is the member first-name view; lastNameInput above is the member last-name
        // view.
        this.lastNameField.setText(null);
        this.playerEmailInput.setText(null);
        // By the ids bound in AddPlayerViewHolder, phoneField is the role field, addressInput the
        // jersey number and cityInput the phone.
        this.phoneField.setText(null);
        this.addressInput.setText(null);
        this.cityInput.setText(null);
        this.emergencyNumberInput.setText(null);
        this.photoView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
        // The bitmap is recycled, while the field keeps pointing at it until the next decode
        // replaces it.
        recycleBitmap(this.photo);
        this.memberProfilePrivacy.setChecked(true);
        this.emailNotificationBox.setChecked(true);
        this.parentFirstNameInput.setText(null);
        this.parentLastNameInput.setText(null);
        this.parentEmailInput.setText(null);
        this.parentPhoneInput.setText(null);
        this.parent2FirstNameInput.setText(null);
        this.parent2LastNameInput.setText(null);
        this.parent2EmailInput.setText(null);
        this.parent2PhoneInput.setText(null);
        this.parent2EmergencyNumberInput.setText(null);
        // allergiesInput is the first parent's emergency number field.
        this.allergiesInput.setText(null);
        this.emailOptInCheckBox.setChecked(true);
        this.emailNotifyCheck.setChecked(true);
        // actionButtonsLayout is the custom parameter container; each row's value is emptied while
        // its key label stays.
        int size = this.actionButtonsLayout.getChildCount();
        for (int i = 0; i < size; i++) {
            ((EditText) this.actionButtonsLayout.getChildAt(i).findViewById(R.id.EditText_value)).setText(null);
        }
        // Restores the add-child button and hides the linked child row; emptyText and
        // childInfoLabel are one view.
        this.addChildButton.setVisibility(View.VISIBLE);
        this.childInfoLayout.setVisibility(View.GONE);
        this.emptyText.setVisibility(View.GONE);
        this.submitButton.setVisibility(View.GONE);
    }

    /**
     * Offers the member types the user may add and applies the choice. Each entry is gated by a
     * privilege bit from MainApplication.getItemCount or by isAdmin: bit 4 the member entry, bit 1
     * the organizer entry, bit 16 the parent entry (left out for member-only teams) and bit 64 the
     * other entry. With no entry allowed, no dialog opens.
     */
    private void selectMemberType() {
        Logger.logMessage("TeamRoasterActivity", "selectMemberType()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key
                if (keyCode != 84 || event.getRepeatCount() != 0) {
                    return false;
                }
                return true;
            }
        });
        Resources resources = this.activity.getResources();
        ArrayList<String> items = new ArrayList();
        MainApplication app = (MainApplication) getApplication();
        int itemCount = app.getItemCount();
        if (Person.hasPrivilege(itemCount, 4) || this.isAdmin) {
            if (TextUtils.isEmpty(this.teamCategory)) {
                items.add(resources.getString(R.string.member));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.player));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.student));
            } else {
                items.add(resources.getString(R.string.member));
            }
        }
        if (Person.hasPrivilege(itemCount, 1) || this.isAdmin) {
            if (TextUtils.isEmpty(this.teamCategory)) {
                items.add(resources.getString(R.string.organizer));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.coach));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.teacher));
            } else {
                items.add(resources.getString(R.string.organizer));
            }
        }
        if (!this.isMemberOnlyTeam) {
            if (Person.hasPrivilege(itemCount, 16) || this.isAdmin) {
                items.add(resources.getString(R.string.parent));
            }
        }
        if (Person.hasPrivilege(itemCount, 64) || this.isAdmin) {
            items.add(resources.getString(R.string.other_not_member_or_admin));
        }
        if (items.size() > 0) {
            final String[] itemNames = items.toArray(new String[items.size()]);
            final Resources res = resources;
            // The tapped label is mapped back to a type by text: member, player and student give
            // 1; coach, organizer and teacher give 2; other gives 3; parent gives 4. A label
            // matching none leaves memberType unchanged.
            builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (itemNames[which].equalsIgnoreCase(res.getString(R.string.member))) {
                        TeamRoasterActivity.this.memberType = 1;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.player))) {
                        TeamRoasterActivity.this.memberType = 1;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.student))) {
                        TeamRoasterActivity.this.memberType = 1;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.coach))) {
                        TeamRoasterActivity.this.memberType = 2;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.organizer))) {
                        TeamRoasterActivity.this.memberType = 2;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.teacher))) {
                        TeamRoasterActivity.this.memberType = 2;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.other_not_member_or_admin))) {
                        TeamRoasterActivity.this.memberType = 3;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.parent))) {
                        TeamRoasterActivity.this.memberType = 4;
                    }
                    // The form is rebuilt for the new type, which also empties the fields through
                    // resetAllFields.
                    TeamRoasterActivity.this.updateViewForMemberType();
                }
            });
            // This picker replaces any dialog that is open.
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = builder.create();
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
        }
    }

	
	/**
	 * Collects message targets from the loaded team and opens the message screen. For each
	 * non-empty section it adds one group record holding the ids of members other than the user,
	 * then one record per such member; people with an empty id are skipped. The list is handed
	 * over through MainApplication.notificationItems.
	 */
	final void sendMessageToMembers(String receiverId) {
		activity.getResources();
		ArrayList<PersonRecord> notificationItems = new ArrayList<PersonRecord>();
		if (teamDetail != null) {
			if ((teamDetail.team != null)) {
				if (teamDetail.team.coaches != null && !teamDetail.team.coaches.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person coach : teamDetail.team.coaches) {
						if (!TextUtils.isEmpty(coach.id)) {
							if (!coach.isMemberIsYou()) {
								list.add(coach.id);
							}
						}
					}	
					String groupTitle;
					if ((!TextUtils.isEmpty(teamCategory))) {
						if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.coaches.size();
							if ( size > 0) {
								groupTitle = getResources().getString(R.string.coaches);
							} else {
								groupTitle = getResources().getString(R.string.coach);
							}
						} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.coaches.size();
							if ( size > 0) {
								groupTitle = getResources().getString(R.string.teachers);
							} else {
								groupTitle = getResources().getString(R.string.teacher);
							}
						} else {
							int size = teamDetail.team.coaches.size();
							if ( size > 0) {
								groupTitle = getResources().getString(R.string.organizers);
							} else {
								groupTitle = getResources().getString(R.string.organizer);
							}
						}
					} else {
						int size = teamDetail.team.coaches.size();
						if ( size > 0) {
							groupTitle = getResources().getString(R.string.organizers);
						} else {
							groupTitle = getResources().getString(R.string.organizer);
						}
					}
					// A group record appears only if at least one member qualified, and its title
					// is the plural because the section is non-empty.
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(groupTitle, list));
					}
					for (Person coach : teamDetail.team.coaches) {
						if (!TextUtils.isEmpty(coach.id)) {
							if (!coach.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(coach));
							}
						}
					}
				}
				if (teamDetail.team.players != null && !teamDetail.team.players.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person players : teamDetail.team.players) {
						if (!TextUtils.isEmpty(players.id)) {
							if (!players.isMemberIsYou()) {
								list.add(players.id);
							}
						}
					}		

					String groupTitle;
					if ((!TextUtils.isEmpty(teamCategory))) {
						if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.players.size();
							if ( size > 0) {
								groupTitle = getResources().getString(R.string.players);
							} else {
								groupTitle = getResources().getString(R.string.player);
							}
						} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.players.size();
							if ( size > 0) {
								groupTitle = getResources().getString(R.string.students);
							} else {
								groupTitle = getResources().getString(R.string.student);
							}
						} else {
							int size = teamDetail.team.players.size();
							if ( size > 0) {
								groupTitle = getResources().getString(R.string.members);
							} else {
								groupTitle = getResources().getString(R.string.member);
							}
						}
					} else {
						int size = teamDetail.team.players.size();
						if ( size > 0) {
							groupTitle = getResources().getString(R.string.members);
						} else {
							groupTitle = getResources().getString(R.string.member);
						}
					}
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(groupTitle, list));
					}
					for (Person players : teamDetail.team.players) {
						if (!TextUtils.isEmpty(players.id)) {
							if (!players.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(players));
							}
						}
					}	
				}
				if (teamDetail.team.parents != null && !teamDetail.team.parents.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person parents : teamDetail.team.parents) {
						if (!TextUtils.isEmpty(parents.id)) {
							if (!parents.isMemberIsYou()) {
								list.add(parents.id);
							}
						}
					}		

					String groupTitle;
					if ((teamDetail.team.parents.size() > 0)) {
						groupTitle = getResources().getString(R.string.parents);
					} else {
						groupTitle = getResources().getString(R.string.parent);
					}
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(groupTitle, list));
					}
					for (Person parents : teamDetail.team.parents) {
						if (!TextUtils.isEmpty(parents.id)) {
							if (!parents.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(parents));
							}
						}
					}	
				}
				if (teamDetail.team.others != null && !teamDetail.team.others.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person others : teamDetail.team.others) {
						if (!TextUtils.isEmpty(others.id)) {
							if (!others.isMemberIsYou()) {
								list.add(others.id);
							}
						}
					}		

					String groupTitle;
					if ((teamDetail.team.others.size() > 0)) {
						groupTitle = getResources().getString(R.string.others);
					} else {
						groupTitle = getResources().getString(R.string.other);
					}
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(groupTitle, list));
					}
					for (Person others : teamDetail.team.others) {
						if (!TextUtils.isEmpty(others.id)) {
							if (!others.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(others));
							}
						}
					}	
				}
			}
		}	
		((MainApplication)activity.getApplication()).notificationItems = notificationItems;
		// receiverId and the member-message flag go to the message screen as extras.
		Intent intent = new Intent(activity, SendMessageActivity.class);
		intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
		intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
		// The last key of the team map is used as the team id
		String teamId = null;
		for (String id : teamRows.keySet()) {
			teamId = id;
		}
		intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
		activity.startActivity(intent);
		return;
	}
	private boolean isCcEmailTarget;
	private String teamLabel;	
	private CheckBox selectAll;
	private TextInputEditText cityField;
	private boolean isCityFieldTarget;

    /**
     * Holder for a section title row; binding copies the RosterItem name into its text view.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
		public TextView titleText;

		public TitleViewHolder(View itemView) {
			super(itemView);
			titleText = itemView.findViewById(R.id.text_view_title);
		}		
	}		
	
	/**
	 * Same structure as sendMessageToMembers, but for SMS: a member counts only when it is not the
	 * user and has a phone or secondary phone, and group records collect memberId values instead
	 * of id. With no team details the list handed over is empty.
	 */
	final void launchSmsToMember(String pos) {
		activity.getResources();
		ArrayList<PersonRecord> records = new ArrayList<PersonRecord>();
		PersonRecord record = null;
		
		if(teamDetail != null && teamDetail.team != null) {
			if(teamDetail.team.coaches != null && !teamDetail.team.coaches.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.coaches) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				int size = teamDetail.team.coaches.size();
				String recordName = "";
								
				if(!TextUtils.isEmpty(teamCategory)) {
					if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						recordName = size > 0? (getResources().getString(R.string.coaches)): getResources().getString(R.string.coach);
					else if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						recordName = size > 0? getResources().getString(R.string.teachers): getResources().getString(R.string.teacher);
					else
						recordName = size > 0? getResources().getString(R.string.organizers): getResources().getString(R.string.organizer);
				} else
					recordName = size > 0? getResources().getString(R.string.organizers): getResources().getString(R.string.organizer);
				
				// Example: three coaches, one of them the user and one without any phone, give one
				// group record with a single id followed by one individual record.
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.coaches) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
			
			if(teamDetail.team.players != null && !teamDetail.team.players.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.players) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				int size = teamDetail.team.players.size();
				String recordName = "";
								
				if(!TextUtils.isEmpty(teamCategory)) {
					if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						recordName = size > 0? (getResources().getString(R.string.players)): getResources().getString(R.string.player);
					else if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						recordName = size > 0? getResources().getString(R.string.students): getResources().getString(R.string.student);
					else
						recordName = size > 0? getResources().getString(R.string.members): getResources().getString(R.string.member);
				} else
					recordName = size > 0? getResources().getString(R.string.members): getResources().getString(R.string.member);
				
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.players) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
			
			if(teamDetail.team.parents != null && !teamDetail.team.parents.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.parents) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				String recordName = teamDetail.team.parents.size() > 0 ? getResources().getString(R.string.parents): getResources().getString(R.string.parent);
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.parents) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
			
			if(teamDetail.team.others != null && !teamDetail.team.others.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.others) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				String recordName = teamDetail.team.others.size() > 0 ? getResources().getString(R.string.others): getResources().getString(R.string.other);
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.others) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
		}
			
		((MainApplication)activity.getApplication()).notificationItems = records;
		// pos goes to the selection screen as the member id extra; the candidates are read from
		// MainApplication.
		Intent intent = new Intent(activity, SMSMemberSelectionActivity.class);
		intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", pos);
		startActivity(intent);
	}
	
	/**
	 * Shows the shared alert dialog. The bundle must hold both the title and the message key, or
	 * nothing is shown. The id picks the buttons: 29 and 30 clear and focus the first or last
	 * name, 45 is a Yes/No duplicate confirmation, 12 is a plain OK, and 1 is OK or, with the
	 * add-more key, a Yes/No that finishes the screen on No. Other ids give a dialog with no
	 * buttons.
	 */
	private void showCustomDialog(int id, Bundle bundle) {
		if(bundle == null || !bundle.containsKey("TeamRoasterActivity#DIALOG_TITLE") || !bundle.containsKey("TeamRoasterActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("TeamRoasterActivity", "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key while the dialog is up; every other
				// key passes through.
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(bundle.getString("TeamRoasterActivity#DIALOG_TITLE"));
		builder.setMessage(bundle.getString("TeamRoasterActivity#DIALOG_MESSAGE"));
		switch(id) {
			case 30:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
						lastNameInput.setText(null);
						lastNameInput.requestFocus();
					}						
				});
				break;
				
			case 29:
				// After OK, the first name field is cleared and focused so the user can re-enter
				// it.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
						firstNameInput.setText(null);
						firstNameInput.requestFocus();
					}						
				});
				break;
				
			// Yes re-runs the builder for the current type and skips the duplicate check. Type 4
			// has no branch because the parent form never shows this dialog.
			case 45:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
						if(memberType == 2)
							prepareAddCoachRequest();
						else if(memberType == 3)
							prepareAddOtherMemberRequest();
						else if(memberType == 1)
							prepareAddPlayerRequest();
					}						
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
					}						
				});
				break;
				
			case 12:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();						
					}						
				});
				break;
				
			// After a successful add, Yes keeps the screen open for another entry and No finishes
			// it.
			case 1:
				if(bundle.containsKey("TeamRoasterActivity#ADD_MORE_MEMBER")) {
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeamRoasterActivity.this.dialog.dismiss();
						}						
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeamRoasterActivity.this.dialog.dismiss();
							activity.finish();
						}
					});
				} else {
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeamRoasterActivity.this.dialog.dismiss();
						}
					});
				}
				break;
		}
		// Only one dialog is kept; the previous one is closed before the new one takes the field.
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Lists the device's email contacts in a dialog. Picking one writes its address into the field
	 * chosen by the canEdit, isCcEmailTarget and isNew flags, which the three picker buttons set
	 * before calling this.
	 */
	private void showEmailAddressList() {
		Logger.logMessage("TeamRoasterActivity", "showEmailAddressListDlg()");
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.layout_add_email_contacts, null);
		view.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);		
		view.findViewById(R.id.RelativeLayout_filter_container).setVisibility(View.GONE);
		TextView title = (TextView)view.findViewById(R.id.custom_dialog_textView_title);
		title.setText(activity.getResources().getString(R.string.label_select_email_add));
		
		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView_email_contact_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(TeamRoasterActivity.this));
		final ArrayList<ShareUtil.EmailContact> contacts = ShareUtil.getEmailContacts(activity);
		final ShareUtil.EmailContactAdapter adapter = new ShareUtil.EmailContactAdapter(activity, contacts);
		adapter.setMultiSelect(true);
		adapter.setShowCheckBoxes(true);
		recyclerView.setAdapter(adapter);
		adapter.setContactSelectListener(new ShareUtil.ContactSelectListener() {
			@Override
			public void onContactSelected(int itemPos) {
				// The tapped index is checked against the list size before a contact is read.
				if(!contacts.isEmpty() && contacts.size() - 1 >= itemPos) {
					// The address goes to only one field: the member email when canEdit, the
					// first parent's email when isCcEmailTarget, the second parent's email when
					// isNew. If none of the flags is set, nothing is written.
					if(canEdit)
						playerEmailInput.setText(contacts.get(itemPos).email);
					else if(isCcEmailTarget)
						parentEmailInput.setText(contacts.get(itemPos).email);
					else if(isNew)
						cityField.setText(contacts.get(itemPos).email);
				}
				// Picking closes the dialog at once and clears the field.
				if(dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}						 
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher).setView(view).setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TeamRoasterActivity.this.dialog.dismiss();
				}					
			});
		if(this.dialog != null)
			this.dialog.dismiss();
		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(true);
		this.dialog.show();
	}

	/**
	 * Offers camera, gallery and, once a photo is shown, removal; camera appears only when the
	 * device has one. Example: no photo and no camera leaves only gallery, which opens straight
	 * away without a dialog.
	 */
	private void showPictureChooser() {
		dismissAlertDialog();
		final AlertDialog.Builder builder = new AlertDialog.Builder(TeamRoasterActivity.this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);		
		final CharSequence[] options;
		final Resources resources = getResources();
		if(hasPhoto) {
			if(!UiUtils.hasCamera(TeamRoasterActivity.this)) {
				options = new CharSequence[] {
						resources.getString(R.string.gallery),
						resources.getString(R.string.remove_image)							
				};
			} else {
				options = new CharSequence[] {
						resources.getString(R.string.camera),
						resources.getString(R.string.gallery),
						resources.getString(R.string.remove_image)							
				};
			}
		} else {
			if(!UiUtils.hasCamera(TeamRoasterActivity.this)) {
				options = new CharSequence[] {
						resources.getString(R.string.gallery)							
				};
			} else {
				options = new CharSequence[] {
						resources.getString(R.string.camera),
						resources.getString(R.string.gallery)							
				};
			}
		}
		
		// Without a camera and with only the gallery option, open the gallery directly
		if(!UiUtils.hasCamera(TeamRoasterActivity.this) && options.length == 1) {
			if(options[0].equals(resources.getString(R.string.gallery))) {
				pickImageFromGallery();
				return;
			}
		}
		
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Choices are matched by label text, so these strings must equal the ones placed
				// in options.
				if(options[which].equals(getResources().getString(R.string.camera))) {
					openCamera();
				} else if(options[which].equals(getResources().getString(R.string.gallery))) {
					pickImageFromGallery();
				} else if(options[which].equals(getResources().getString(R.string.remove_image))) {
					photoView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
					recycleBitmap(photo);
					hasPhoto = false;										
				}
			}				
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);				
		dialog.show();
	}
	
	/**
	 * Lets the user pick teams for the chips from items, with search and select-all. OK replaces
	 * teams with the picked ones and rebuilds the chips; dismissing by any path clears the
	 * adapter's selection.
	 */
	private void showTeamListDialog(final ArrayList<Team> items) {
		Logger.logLine("TeamRoasterActivity", "showTeamListDialog()");
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_add_email_contacts, null);
		selectAll = (CheckBox)view.findViewById(R.id.checkBox_select_contact_all);
		
		TextView title = (TextView)view.findViewById(R.id.custom_dialog_textView_title);
		title.setText(getResources().getString(R.string.label_select_team_names));
		
		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView_email_contact_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
		// The adapter is reused across openings; setTeams swaps its list and seeds the checked ids
		// with the current chip ids again.
		if(teamListAdapter != null)
			teamListAdapter.setTeams(items);
		else			
			teamListAdapter = new TeamListAdapter(items);
		
		recyclerView.setAdapter(teamListAdapter);		
		
		final ImageView resetFilter = (ImageView)view.findViewById(R.id.ImageView_reset_filter);
		final EditText searchField = (EditText)view.findViewById(R.id.EditText_search);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//intentionally left blank
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//intentionally left blank
			}
			
			// Filters on each edit. While text is present select-all is hidden and the reset icon
			// shown, and the other way round when the field is empty.
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				teamListAdapter.filter(text);
				if(TextUtils.isEmpty(text)) {
					resetFilter.setVisibility(View.GONE);
					selectAll.setVisibility(View.VISIBLE);
				} else {
					resetFilter.setVisibility(View.VISIBLE);
					selectAll.setVisibility(View.GONE);
				}
			}			
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, done, an action with no key event or the enter key closes the keyboard
				// and consumes the action.
				if((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) ||
						(actionId== EditorInfo.IME_NULL) || 
						event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(activity, searchField);
					return true;
				}
				return false;
			}			
		});
		resetFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				teamListAdapter.filter(null);
				resetFilter.setVisibility(View.GONE);
				searchField.setText(null);
			}				
		});		
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(activity, searchField);
				return false;
			}				
		});
		selectAll.setOnCheckedChangeListener(null);
		// Select-all starts checked only when the number of offered teams equals the number of
		// chips. Example: 3 teams offered and 3 chips gives a checked box.
		if(items != null && teamRows != null && items.size() == teamRows.size())
			selectAll.setChecked(true);
		else selectAll.setChecked(false);
		
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(teamListAdapter != null) {
					// Checking select-all selects every team and clears the filter; unchecking
					// drops every selection.
					if(selectAll.isChecked()) {						
						teamListAdapter.reload();
						teamListAdapter.filter(null);
						resetFilter.setVisibility(View.GONE);
						searchField.setText(null);
					} else
						teamListAdapter.clearSelection();
				}
			}			
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TeamRoasterActivity.this.dialog.dismiss();
				// The selection is copied, so teams keeps its contents when the dismiss listener
				// clears the adapter's list afterwards.
				teams = new ArrayList<Team>(teamListAdapter.getSelectedTeams());
				selectedTeamCount = teams.size();
				prepareChipViewsForAddedTeams(teams);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TeamRoasterActivity.this.dialog.dismiss();
			}
		});		
		this.dialog = builder.create();
		// Runs after OK, cancel or an outside tap alike, so a reopened picker starts from the chip
		// ids rather than from earlier taps.
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				teamListAdapter.clearSelection();
			}				
		});
		this.dialog.show();
	}


    /**
     * Request code for the custom parameter screen; its result carries the chosen parameter names.
     */
    protected static final int ADD_CUSTOM_PARAMS                    = 4;

    /**
     * Argument keys. onCreate reads all of them from saved state and most of them from the intent;
     * onSaveInstanceState writes the same text through the _VAR names.
     */
    public static final String TEAM_ID                              = "TeamRoasterActivity#TEAM_ID";
    public static final String TEAM_IDS                             = "TeamRoasterActivity#TEAM_IDS";
    public static final String TEAM_NAME                            = "TeamRoasterActivity#TEAM_NAME";
    public static final String TEAM_TYPE                            = "TeamRoasterActivity#TEAM_TYPE";
    public static final String TEAM_CATEGORY                        = "TeamRoasterActivity#TEAM_CATEGORY";
    public static final String TEAM_CODE                            = "TeamRoasterActivity#TEAM_CODE";
    private static final String MEMBER_TYPE                         = "TeamRoasterActivity#MEMBER_TYPE";
    public static final String IS_ADMIN                             = "TeamRoasterActivity#IS_ADMIN";
    public static final String IS_MEMBER_ONLY_TEAM                  = "TeamRoasterActivity#IS_MEMBER_ONLY_TEAM";

    /**
     * Request codes for onActivityResult: camera capture, gallery pick and crop, in that order.
     */
    private static final int TAKE_PHOTO_FROM_CAMERA                 = 1;
    private static final int GET_PHOTO_FROM_GALLERY                 = 2;
    private static final int PICTURE_CROP                           = 3;
    /**
     * Same value as CHILD_INFO_LINK, so both launches of the child picker end in the same
     * onActivityResult branch.
     */
    private static final int ADD_PLAYER_FROM_TEAM                   = 5;

    /**
     * Dialog id 1 in showCustomDialog, used for the parent form's validation errors.
     */
    private static final int DIALOG_ERROR                           = 1;

    /**
     * Values of memberType; loadCustomParams maps them to server type codes.
     */
    private static final int MEMBER_TYPE_MEMBER                     = 1;
    private static final int MEMBER_TYPE_GROUP_ADMIN                = 2;
    private static final int MEMBER_TYPE_OTHER                      = 3;
    private static final int MEMBER_TYPE_PARENT                     = 4;
    private boolean playerNoImage;
    private boolean isImageFromCamera;
    private boolean isPlayerImageFromCamera;
    /**
     * Number of teams on which the user holds an admin privilege bit. updateViewForMemberType
     * hides the team row when it is above one and shows the first team as fixed text when it is
     * exactly one.
     */
    private int adminTeamCount = 0;
    /**
     * First parent's admin box. The parent email watcher enables it only for a strictly valid
     * address, the member form hides it, and updateParentInfo sends its state as assignAdmin.
     */
    private CheckBox adminCheck;
    private RelativeLayout emailContainer;
    /**
     * Name and id of the linked child from the child picker; updateParentInfo needs the id or a
     * name.
     */
    private String playerFirstName;
    private String playerLastName;
    private CheckBox privateProfileCheckBox;
    private String playerId;
    /**
     * Bound to the add-team container; updateViewForMemberType shows or hides it by member type
     * and team counts.
     */
    private RelativeLayout teamSelectionContainer;
    /**
     * Helper made in onCreate with its activity set at once. The custom parameter callbacks chain
     * to it for team details, and onPause does not detach it.
     */
    private AddParentHelper loader;

    /**
     * Validates the parent form and sends an add-parent request for every selected team. First
     * name, last name and a valid email are required, and a child must be linked by id or by name;
     * each failure focuses the field and shows dialog 1.
     */
    private void updateParentInfo() {
        Logger.logMessage("TeamRoasterActivity", "updateParentInfo()");

        UiUtils.hideKeyboardAndRestore(this, parentFirstNameInput);

        final String parentFirstName = parentFirstNameInput.getText().toString().trim();
        final String parentLastName = parentLastNameInput.getText().toString().trim();
        final String parentEmail = parentEmailInput.getText().toString().trim();
        final String parentPhone = parentPhoneInput.getText().toString().trim();
        final String emergencyNumber = parentEmergencyNumberInput.getText().toString().trim();

        if (TextUtils.isEmpty(parentFirstName)) {
            parentFirstNameInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_first_name));
            showCustomDialog(DIALOG_ERROR, args);
            return;
        }

        if (TextUtils.isEmpty(parentLastName)) {
            parentLastNameInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_last_name));
            showCustomDialog(DIALOG_ERROR, args);
            return;
        }

        if (!TextUtils.isEmpty(parentEmail) && !EmailUtils.isValidEmail(parentEmail, false)) {
            parentEmailInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
            showCustomDialog(DIALOG_ERROR, args);
            return;
        }

        if (TextUtils.isEmpty(parentEmail)) {
            parentEmailInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_missing_in_roster_add_parent));
            showCustomDialog(DIALOG_ERROR, args);
            return;
        }

        // A child counts as linked when any one of id, first name or last name is present.
        if (TextUtils.isEmpty(playerId) && TextUtils.isEmpty(playerFirstName) && TextUtils.isEmpty(playerLastName)) {
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_child_info));
            showCustomDialog(DIALOG_ERROR, args);
            return;
        }

        ParentDetail parentDetail = new ParentDetail();

        final Set<String> teamIdsSet = activity.teamRows.keySet();
        parentDetail.teamId = TextUtils.join(",", teamIdsSet.toArray(new String[teamIdsSet.size()]));
        parentDetail.parentFirstName = parentFirstName;
        parentDetail.parentLastName = parentLastName;

        if (!TextUtils.isEmpty(parentPhone)) {
            parentDetail.parentPhone = parentPhone;
        }

        if (!TextUtils.isEmpty(emergencyNumber)) {
            parentDetail.emergencyNumber = emergencyNumber;
        }

        if (!TextUtils.isEmpty(parentEmail)) {
            parentDetail.parentEmail = parentEmail;
        }

        // A child picked from the team is sent by id, otherwise by name
        if (TextUtils.isEmpty(playerId)) {
            parentDetail.playerFirstName = playerFirstName;
            parentDetail.playerLastName = playerLastName;
        } else {
            parentDetail.playerId = playerId;
        }

        parentDetail.parentPrivateProfile = String.valueOf(privateProfileCheckBox.isChecked());
        parentDetail.parentEmailNotification = String.valueOf(emailNotifyCheck.isChecked());
        parentDetail.assignAdmin = adminCheck.isChecked();

        // An avatar is attached only when a file with that name already exists; otherwise the
        // request goes as JSON.
        File avatarFile = null;
        if (!TextUtils.isEmpty(avatarFileName)) {
            avatarFile = getImageFile(avatarFileName);
        }

        // The joined team ids are also passed as the name argument, which becomes the analytics
        // source after success.
        getRosterPresenter().addParent(parentDetail, avatarFile, parentDetail.teamId);
    }

    /**
     * Reshapes the form for memberType. It first empties the fields, applies the shared defaults,
     * then shows the sections of the chosen type; the closing blocks adjust the team row and the
     * custom parameter controls for the admin team count and the selected team count.
     */
    private void updateViewForMemberType() {
        // Every call wipes what was typed, and RosterAdapter calls this on each bind of the form
        // row.
        resetAllFields();
        final Resources res = activity.getResources();
        privateProfileCheckBox.setVisibility(View.VISIBLE);

        firstNameLayout.setVisibility(View.VISIBLE);

        cityRow.setVisibility(View.VISIBLE);

        detailsHeaderText.setText(R.string.parent_details_optional);
        this.addressRow.setVisibility(View.GONE);

        this.addParent2Button.setVisibility(View.GONE);

        this.addChildButton.setVisibility(View.GONE);

        // Coach form: title and details header follow the team category; emailContainer, bound to
        // the member-type container, is hidden, the parent container is shown and the child
        // controls stay hidden.
        if (memberType == MEMBER_TYPE_GROUP_ADMIN) {

            addPlayerText.setTextColor(res.getColor(R.color.primary_color));
            if (!TextUtils.isEmpty(teamCategory)) {
                if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    addPlayerText.setText(R.string.coach);
                    detailsHeaderText.setText(res.getString(R.string.coach) + " " + res.getString(R.string.title_details));
                } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    addPlayerText.setText(R.string.teacher);
                    detailsHeaderText.setText(res.getString(R.string.teacher) + " " + res.getString(R.string.title_details));
                } else {
                    addPlayerText.setText(R.string.organizer);
                    detailsHeaderText.setText(res.getString(R.string.organizer) + " " + res.getString(R.string.title_details));
                }
            } else {
                addPlayerText.setText(R.string.organizer);
                detailsHeaderText.setText(res.getString(R.string.organizer) + " " + res.getString(R.string.title_details));
            }

            emailContainer.setVisibility(View.GONE);
            parentFieldsContainer.setVisibility(View.VISIBLE);
            privateProfileCheckBox.setVisibility(View.GONE);
            addChildButton.setVisibility(View.GONE);
            childInfoLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            addPlayerText.requestFocus();
            addTeamScroll.setVisibility(View.VISIBLE);
            addTeamImage.setVisibility(View.VISIBLE);
            addTeamText.setText(res.getString(R.string.add_teams));
            addTeamText.setVisibility(View.GONE);
            addTeamText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTeamImage.performClick();
                }
            });
            addTeamText.setTextColor(res.getColor(R.color.black));
            activity.findViewById(R.id.RelativeLayout_add_team_container).setVisibility(View.VISIBLE);

        } else if(memberType == MEMBER_TYPE_MEMBER) {
            addPlayerText.setTextColor(res.getColor(R.color.primary_color));
            if (!TextUtils.isEmpty(teamCategory)) {
                if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    addPlayerText.setText(R.string.player);
                    detailsTitleText.setText(res.getString(R.string.player) + " " + res.getString(R.string.title_details));
                } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    addPlayerText.setText(R.string.student);
                    detailsTitleText.setText(res.getString(R.string.student) + " " + res.getString(R.string.title_details));
                } else {
                    addPlayerText.setText(R.string.member);
                    detailsTitleText.setText(res.getString(R.string.member) + " " + res.getString(R.string.title_details));
                }
            } else {
                addPlayerText.setText(R.string.member);
                detailsTitleText.setText(res.getString(R.string.member) + " " + res.getString(R.string.title_details));
            }

            emailContainer.setVisibility(View.VISIBLE);

            if (isMemberOnlyTeam) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }
            addButton.setVisibility(View.VISIBLE);
            actionButtonsLayout.setVisibility(View.VISIBLE);

            // The parameter header shows only when renderCustomParams has tagged it; the closing
            // block below sets it again for a single team.
            if (countryCodeText.getTag() != null && countryCodeText.getTag().toString().equals("visible")) {
                countryCodeText.setVisibility(View.VISIBLE);
            } else {
                countryCodeText.setVisibility(View.GONE);
            }

            parentFieldsContainer.setVisibility(View.GONE);
            addPlayerText.requestFocus();
            addTeamScroll.setVisibility(View.VISIBLE);
            addTeamImage.setVisibility(View.VISIBLE);
            addTeamText.setText(res.getString(R.string.add_teams));
            addTeamText.setVisibility(View.GONE);
            addTeamText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTeamImage.performClick();
                }
            });
            addTeamText.setTextColor(res.getColor(R.color.black));
            activity.findViewById(R.id.RelativeLayout_add_team_container).setVisibility(View.VISIBLE);

            detailsHeaderText.setText(res.getString(R.string.parent1_details_optional));

            // The parent admin box is not offered in the member form.
            adminCheck.setVisibility(View.GONE);
        } else if(memberType == MEMBER_TYPE_PARENT) {
            addPlayerText.setTextColor(res.getColor(R.color.primary_color));
            addPlayerText.setText(R.string.parent);
            detailsHeaderText.setText(res.getString(R.string.parent) + " " + res.getString(R.string.title_details));
            emailContainer.setVisibility(View.GONE);
            parentFieldsContainer.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(playerFirstName)) {
                addChildButton.setVisibility(View.VISIBLE);
                addChildButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, UnLinkedPlayerListActivity.class);
                        intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", teamId);
                        intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", teamCode);
                        intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");
                        intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
                        startActivityForResult(intent, ADD_PLAYER_FROM_TEAM);
                    }
                });
                childInfoLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
            } else {
                addChildButton.setVisibility(View.GONE);

                childInfoLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        childInfoLayout.performClick();
                    }
                });

                renderChildInfo();
            }

            addPlayerText.requestFocus();

            // With exactly one team the team row is hidden, and the parent is added to that team.
            if (selectedTeamCount == 1) {
                activity.findViewById(R.id.RelativeLayout_add_team_container).setVisibility(View.GONE);
            }
        } else if(memberType == MEMBER_TYPE_OTHER) {
            addPlayerText.setTextColor(res.getColor(R.color.primary_color));
            addPlayerText.setText(R.string.other_not_member_or_admin);
            detailsTitleText.setText(res.getString(R.string.other) + " " + res.getString(R.string.member) + " " + res.getString(R.string.title_details));
            emailContainer.setVisibility(View.VISIBLE);

            actionButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            actionButtonsLayout.setVisibility(View.GONE);

            countryCodeText.setVisibility(View.GONE);
            parentFieldsContainer.setVisibility(View.GONE);
            cityRow.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            addPlayerText.requestFocus();
            addTeamScroll.setVisibility(View.VISIBLE);
            addTeamImage.setVisibility(View.VISIBLE);
            addTeamText.setText(res.getString(R.string.add_teams));
            addTeamText.setVisibility(View.GONE);
            addTeamText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTeamImage.performClick();
                }
            });
            addTeamText.setTextColor(res.getColor(R.color.black));
            activity.findViewById(R.id.RelativeLayout_add_team_container).setVisibility(View.VISIBLE);
        }

        // More than one admin team hides the team row; exactly one shows the first of teams as
        // fixed text, so teams must hold an entry at that point.
        if (adminTeamCount > 1) {
            teamSelectionContainer.setVisibility(View.GONE);
        } else if (adminTeamCount == 1) {
            addTeamScroll.setVisibility(View.GONE);
            addTeamImage.setVisibility(View.GONE);
            addTeamText.setText(teams.get(0).name);
            addTeamText.setVisibility(View.VISIBLE);
            addTeamText.setTextColor(res.getColor(R.color.primary_text));
            addTeamText.setOnClickListener(null);
            teamSelectionContainer.setVisibility(View.VISIBLE);
        }

        // For multiple teams, button visibility needs to be changed. And its same for all member type.
        if (selectedTeamCount > 1) {
            addButton.setVisibility(View.GONE);
            actionButtonsLayout.setVisibility(View.GONE);
            countryCodeText.setVisibility(View.GONE);
            teamSelectionContainer.setVisibility(View.GONE);
        } else {
            // With at most one team, only the member form keeps the parameter controls and header;
            // this replaces the tag-based header choice made above.
            if(memberType == MEMBER_TYPE_MEMBER) {
                addButton.setVisibility(View.VISIBLE);
                actionButtonsLayout.setVisibility(View.VISIBLE);
                countryCodeText.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
                actionButtonsLayout.setVisibility(View.GONE);
                countryCodeText.setVisibility(View.GONE);
            }

            // The team row is hidden only for the parent form on a single team.
            teamSelectionContainer.setVisibility(memberType == MEMBER_TYPE_PARENT && selectedTeamCount == 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Handles results from the camera, gallery, crop, custom parameter and child picker screens.
     * Image results go through the scratch file to a square crop; the crop and the two data
     * screens only raise flags, which onResume applies.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("TeamRoasterActivity", "onActivityResult()");

        // Results are delivered before onResume, so the requester is reattached here for any
        // request made while handling them.
        activity = this;
        getRosterPresenter().setActivity(activity);

        if(activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        File image = null;
        // The camera wrote into the scratch file named in the capture intent, so that same file is
        // prepared and cropped.
        if (requestCode == TAKE_PHOTO_FROM_CAMERA && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");

            isImageFromCamera = true;
            image = createImageFile();

            if(image != null && image.getPath() != null) {
                MediaUtils.prepareImageForCrop(image, activity);
                //launch crop activity
                Intent intent = new Intent(activity, CropImage.class);
                intent.putExtra("image-path", image.getPath());
                // scale plus a 1 to 1 aspect ask the crop screen for a square result at the same
                // path.
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, PICTURE_CROP);
            }
        } else if (requestCode == GET_PHOTO_FROM_GALLERY && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");

            isImageFromCamera = false;
            // The picked image is copied into the scratch file first, so the crop always works on
            // a local path. Open or copy errors are only logged.
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    image = createImageFile();
                    if(image != null && image.getPath() != null) {
                        FileSystemHelper.copyStreamToFile(activity.getContentResolver().openInputStream(imageUri), image.getPath());
                        MediaUtils.prepareImageForCrop(image, activity);

                        //launch crop activity
                        Intent intent = new Intent(activity, CropImage.class);
                        intent.putExtra("image-path", image.getPath());
                        intent.putExtra("scale", true);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        startActivityForResult(intent, PICTURE_CROP);
                    }
                } catch (FileNotFoundException e) {
                    Log.e("TeamRoasterActivity", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("TeamRoasterActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                }
            }
        } else if (requestCode == PICTURE_CROP && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): PICTURE_CROP");
            hasChanged = true;
        } else if (requestCode == ADD_CUSTOM_PARAMS && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): ADD_CUSTOM_PARAMS");
            if (data != null) {
                // Only the names are stored here; onResume merges them with values already typed.
                customParamsList = data.getStringArrayListExtra("com.brirorix.instateam.MEMBER_CUSTOM_PARAMETERS_LIST");
                customParamsAdded = true;
            }

        } else if (requestCode == ADD_PLAYER_FROM_TEAM && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): REQUEST_CODE_ADD_CHILD");
            if (data != null) {
                if(data.getExtras() != null) {
                    childAdded = true;
                    final Bundle extras = data.getExtras();
                    playerFirstName = extras.getString("CommonConstants#KEY_PLAYER_F_NAME");
                    playerLastName = extras.getString("CommonConstants#KEY_PLAYER_L_NAME");
                    playerId = extras.getString("CommonConstants#KEY_PLAYER_ID");
                    avatarFileName = extras.getString("CommonConstants#AVTAR_FILE_NAME");
                    isPlayerImageFromCamera = extras.getBoolean("CommonConstants#IS_PLAYER_IMAGE_FROM_CAMERA");
                    playerNoImage = extras.getBoolean("CommonConstants#KEY_PLAYER_NO_IMAGE");
                }
            }
        }

        // The base class still receives every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the screen: reads the arguments, builds the team list and admin counts, starts the
     * single-team details load, then binds views. Saved state wins over the intent when present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("TeamRoasterActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_roaster);

        activity = this;
        // AddParentHelper reaches the screen through roasterActivity.
        roasterActivity = this;
        // Default form type before the arguments are read.
        memberType = MEMBER_TYPE_MEMBER;

        if (savedInstanceState != null) {
            this.teamId = savedInstanceState.getString(TEAM_ID);
            this.teamIds = savedInstanceState.getString(TEAM_IDS);
            this.teamCode = savedInstanceState.getString(TEAM_CODE);
            this.teamName = savedInstanceState.getString(TEAM_NAME);
            this.teamType = savedInstanceState.getString(TEAM_TYPE);
            this.teamCategory = savedInstanceState.getString(TEAM_CATEGORY);
            // Saved state restores every argument, including teamId and isMemberOnlyTeam, which
            // the intent path does not read.
            this.memberType = savedInstanceState.getInt(MEMBER_TYPE);
            this.isAdmin = savedInstanceState.getBoolean(IS_ADMIN);
            this.isMemberOnlyTeam = savedInstanceState.getBoolean(IS_MEMBER_ONLY_TEAM);
        } else {
            Intent arguments = getIntent();
            if (arguments != null) {
                if (arguments.getExtras() != null) {
                    final Bundle args = arguments.getExtras();
                    this.teamIds = args.getString(TeamRoasterActivity.TEAM_IDS);
                    this.teamCode = args.getString(TeamRoasterActivity.TEAM_CODE);
                    this.teamName = args.getString(TeamRoasterActivity.TEAM_NAME);
                    this.teamType = args.getString(TeamRoasterActivity.TEAM_TYPE);
                    this.teamCategory = args.getString(TeamRoasterActivity.TEAM_CATEGORY);
                    // An absent extra reads as 0 for the type and false for the admin flag.
                    this.memberType = args.getInt(TeamRoasterActivity.MEMBER_TYPE);
                    this.isAdmin = args.getBoolean(TeamRoasterActivity.IS_ADMIN);
                }
            }
        }

        // Guards the split below; an empty string splits into one empty id, which matches no team
        // with a non-empty id.
        if (this.teamIds == null) {
            this.teamIds = "";
        }

        // Created before any helper call, because their no-network and detached paths post message
        // 0 to it.
        this.handler = new CustomHandler(this);

        // loader serves the first details load; its activity is set here because onResume has not
        // attached the requester yet.
        this.loader = new AddParentHelper();
        this.loader.setActivity(this);

        initActionbarItems();

        // Example: t1,t3 splits into t1 and t3, and each team from MainApplication with one of
        // these ids is marked selected and added to teams.
        ArrayList<String> selectedTeams = new ArrayList<String>(Arrays.asList(this.teamIds.split(",")));
        ArrayList<Team> allTeams = ((MainApplication)getApplication()).getTeams();

        this.teams = new ArrayList<Team>();
        this.adminTeams = new ArrayList<Team>();

        if (allTeams != null) {
            for (Team team : allTeams) {
                if (!selectedTeams.isEmpty()) {
                    if (selectedTeams.contains(team.teamId)) {
                        team.isSelected = true;
                        this.teams.add(team);
                    }
                }
                // A team counts as administered when its privilege has any of the bits 1, 4, 16 or
                // 64, the same bits that gate the member type choices.
                boolean isTeamAdmin = Person.hasPrivilege(team.privilege, 1) ||
                        Person.hasPrivilege(team.privilege, 4) ||
                        Person.hasPrivilege(team.privilege, 16) ||
                        Person.hasPrivilege(team.privilege, 64);
                if (isTeamAdmin) {
                    adminTeamCount++;
                    adminTeams.add(team);
                }
            }
        }

        selectedTeamCount = this.teams.size();

        // Only a single selected team has its id stored and details loaded; with several, the list
        // starts with just the form row.
        if (selectedTeamCount == 1) {
            this.teamId = this.teams.get(0).teamId;
            this.loader.loadTeamDetails(this.teamId);
        }

        // bindViews runs after teams and handler exist, since it builds chips from teams and posts
        // to handler.
        bindViews();
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }
    /**
     * Keys written by onSaveInstanceState; each holds the same text as the constant onCreate
     * reads.
     */
    private static final String TEAM_IDS_VAR = "TeamRoasterActivity#TEAM_IDS";

    private static final String TEAM_CODE_VAR = "TeamRoasterActivity#TEAM_CODE";

    private static final String TEAM_NAME_VAR = "TeamRoasterActivity#TEAM_NAME";

    private static final String TEAM_TYPE_VAR = "TeamRoasterActivity#TEAM_TYPE";

    private static final String TEAM_CATEGORY_VAR = "TeamRoasterActivity#TEAM_CATEGORY";

    private static final String MEMBER_TYPE_VAR = "TeamRoasterActivity#MEMBER_TYPE";

    private static final String IS_ADMIN_VAR = "TeamRoasterActivity#IS_ADMIN";
    private static final String IS_MEMBER_ONLY_TEAM_VAR = "TeamRoasterActivity#IS_MEMBER_ONLY_TEAM";
    private static final String TEAM_ID_VAR = "TeamRoasterActivity#TEAM_ID";
    private String teamSetting;
    private CheckBox emailCheckBox;

    /**
     * Shows the "add" action in the menu.
     *
     * @param menu, A standard memu.
     * @return {@link Boolean}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clear all menus first
        menu.clear();
        // rendering the add button in menu
        getMenuInflater().inflate(R.menu.ok_menu_item, menu);
        // The menu uses a custom action view, so its click is forwarded to the ok item, which
        // reaches onOptionsItemSelected and starts the add.
        MenuItem menuItem = menu.findItem(R.id.menu_ok);
        if (null != menuItem) {
            View menuCanvas = MenuItemCompat.getActionView(menuItem);
            if (null != menuCanvas) {
                TextView txt = (TextView) menuCanvas.findViewById(R.id.TextView_menu_title);
                txt.setText(R.string.add);
                View view =menuCanvas.findViewById(R.id.View_line);
                view.setVisibility(View.GONE);
                menuCanvas.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        menu.performIdentifierAction(R.id.menu_ok, 0);
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logLine(TAG, "onDestroy()");
        RequestManager.getInstance().resetTeamDetailService();
        RequestManager.getInstance().resetAddPlayerService();
        RequestManager.getInstance().resetCustomParameterService();
        RequestManager.getInstance().resetAddOtherMemberService();
        RequestManager.getInstance().resetAddCoachService();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");
        // The first press of the search key and a long press of the menu key are consumed; other
        // keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU
                && event.isLongPress()) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects the menu item.
     *
     * @param item, selected menu item.
     * @return {@link Boolean}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // The menu's add action runs the whole validation and request path.
            case R.id.menu_ok:
                addPlayerToRoasterList();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        Logger.logLine(TAG, "onPause()");
        // Detaching the requester makes its pending callbacks only clear busy state instead of
        // touching views; dismissAlertDialog then closes whatever dialog is open.
        getRosterPresenter().setActivity(null);
        dismissAlertDialog();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
        // Reattaches the requester so its callbacks update the screen again.
        getRosterPresenter().setActivity(this);
        // After a crop, the scratch file is decoded into the preview and the form is marked as
        // having a photo.
        if(hasChanged){
            hasChanged =false;
            recycleBitmap(photo);
            photo = FileSystemHelper.decodeFile(createImageFile(),activity);
            if(photoView!=null){
                photoView.setImageBitmap(photo);
            }
            hasPhoto = true;
        }

        if(customParamsAdded){
            customParamsAdded = false;
            // A non-empty list rebuilds customParams; an empty or null list only clears the
            // current map.
            if(customParamsList != null && customParamsList.size() > 0){
                Logger.logMessage(TAG,"onResume(): size = "+customParamsList.size());
                if(customParams != null){
                    // keep the values already entered for keys that are still in the list
                    HashMap<String ,String> newCustomParams = new HashMap<>();
                    String key = null;
                    String value = null;
                    boolean match = false;
                    // Keeps values for names still in the list and adds new names with empty
                    // values; names no longer listed are dropped. Example: Size=M and Shoe=9 with
                    // the list Size, Color become Size=M and Color empty.
                    Iterator<String> keyIterator = customParamsList.iterator();
                    while (keyIterator.hasNext()) {
                         key = keyIterator.next();
                        Logger.logLine(TAG,"onResume(): key = "+key);
                        Iterator iterator = customParams.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry pairs = (Map.Entry) iterator.next();
                            if (pairs.getKey().equals(key)) {
                                match = true;
                                value = (String) pairs.getValue();
                                Logger.logLine(TAG,"onResume(): key found has value = "+value);
                                break;
                            }
                        }
                        // match and value are reset after each found key, so the next key starts
                        // from a clean state.
                        if (!match) {
                            newCustomParams.put(key,"");
                        } else{
                            newCustomParams.put(key,value);
                            match = false;
                            value = null;
                        }
                    }
                    // The old map is emptied and replaced by the merged one.
                    customParams.clear();
                    customParams = newCustomParams;
                }else{
                    customParams = new HashMap<>();
                    Iterator<String> keyIterator = customParamsList.iterator();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        customParams.put(key,"");
                    }
                }

            }else{
                if(customParams != null){
                    customParams.clear();
                }
            }
            renderCustomParams();
        }
        // Redraws the child row once after the child picker returned.
        if(childAdded){
            childAdded = false;
            renderChildInfo();
        }
    }

    /**
     * Saves the arguments under the keys onCreate reads from saved state, including the current
     * teamId and isMemberOnlyTeam.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Logger.logMessage(TAG, "saveValuesForNextLaunch ");
        bundle.putString(TEAM_IDS_VAR, teamIds);
        bundle.putString(TEAM_CODE_VAR, teamCode);
        bundle.putString(TEAM_NAME_VAR, teamName);
        bundle.putString(TEAM_TYPE_VAR, teamType);
        bundle.putString(TEAM_CATEGORY_VAR, teamCategory);
        bundle.putInt(MEMBER_TYPE_VAR,memberType);
        bundle.putBoolean(IS_ADMIN_VAR,isAdmin);
        bundle.putBoolean(IS_MEMBER_ONLY_TEAM_VAR,isMemberOnlyTeam);
        bundle.putString(TEAM_ID_VAR,teamId);
        super.onSaveInstanceState(bundle);
    }


    /**
     * Adapter for the team picker. It keeps the full team list, the filtered visible list, the
     * selected Team objects and the selected ids; a row is drawn checked when its id is in
     * selectedIds.
     */
    class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.RosterViewHolder> {


        private ArrayList<Team> allTeams;


        private ArrayList<Team> visibleTeams;
        /**
         * Selected Team objects handed to the OK button. A preselected team joins this list when
         * its row is bound, since binding copies it in from selectedIds.
         */
        private ArrayList<Team> selectedTeams= new ArrayList<>();

        /**
         * Ids drawn as checked, seeded from the chip ids.
         */
        ArrayList<String> selectedIds;


        /**
         * Copies the given list, seeds the checked ids from the current chips and shows every
         * team.
         */
        TeamListAdapter(ArrayList<Team> teams) {
            allTeams = new ArrayList<>(teams);
            visibleTeams =new ArrayList<>();
            selectedIds = new ArrayList<>();
            selectedIds.addAll(teamRows.keySet());
            filter(null);

        }

        /**
         * Select-all: every team is selected by object and by id, then the filter is cleared so
         * all rows show.
         */
        void reload() {
            selectedTeams.clear();
            selectedIds.clear();
            if (allTeams != null) {
                selectedTeams.addAll(allTeams);
                for (Team team : allTeams) {
                    if(team!=null){
                        selectedIds.add(team.teamId);
                    }
                }
            }
            filter(null);
            notifyDataSetChanged();
        }
        /**
         * Drops every selection; rows rebind unchecked.
         */
        void clearSelection(){
            selectedTeams.clear();
            selectedIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {

            return visibleTeams == null ? 0 : visibleTeams.size();
        }


        /**
         * Shows every team for empty or null text. Otherwise a team is kept when any string
         * UiUtils.buildSuffixes makes from its space-separated words starts with the text,
         * compared upper-case in the default locale; null or unnamed teams are left out of a
         * filtered view.
         */
        public void filter(String text) {
            ArrayList<Team> matchingTeams = new ArrayList<>();
            if(allTeams==null){
                visibleTeams=matchingTeams;; notifyDataSetChanged(); return;
            }
            if (TextUtils.isEmpty(text)) {
                for (Team name : allTeams) {
                    matchingTeams.add(name);
                }
            } else {
                for (Team team : allTeams) {
                    if (team != null && !TextUtils.isEmpty(team.name)) {
                        ArrayList<String> lList = new ArrayList(Arrays.asList(team.name.split(" ")));
                        ArrayList<String> subList = UiUtils.buildSuffixes(lList);
                        boolean found = false;
                        for (String suffix : subList) {
                            if (suffix.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault()))) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            matchingTeams.add(team);
                        }
                    }

                }
            }
            visibleTeams=matchingTeams;
            notifyDataSetChanged();

        }

        ArrayList<Team> getSelectedTeams(){
            return selectedTeams;
        }
        /**
         * All selected when the selected list is as long as the full list.
         */
        boolean isAllSelected(){
           return (allTeams!=null && selectedTeams!=null && allTeams.size()==selectedTeams.size());
        }

        @Override
        public void onBindViewHolder(final RosterViewHolder holder, int position) {

            final Team team = visibleTeams.get(position);
            holder.nameView.setText(team.name);
            // A checked id pulls its Team into selectedTeams, so preselected teams reach the OK
            // result once their rows are shown.
            if (selectedIds != null && selectedIds.contains(team.teamId) ) {
                holder.selectBox.setChecked(true);
                if (!selectedTeams.contains(team)) {
                    selectedTeams.add(team);
                }
            } else {
                holder.selectBox.setChecked(false);
            }
            // Tapping the row toggles the team in both lists and then syncs the select-all box.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.selectBox.isChecked() ) {
                        selectedTeams.remove(team);
                        selectedIds.remove(team.teamId);
                        holder.selectBox.setChecked(false);
                    } else {
                        if (!selectedTeams.contains(team.teamId)) {
                            selectedTeams.add(team);
                            selectedIds.add(team.teamId);
                        }
                        holder.selectBox.setChecked(true);
                    }
                    if(selectAll!=null){
                        if(isAllSelected()){
                            selectAll.setChecked(true);
                        }else{
                            selectAll.setChecked(false);
                        }
                    }

                }

            });
            final ProgressBar progressBar = holder.progressBar;
            // create an ImageViewAware wrapper to allow displaying images from the UniversalImageLoader library
            ImageViewAware imageAware = new ImageViewAware(holder.avatarView, false);
             // Team thumbnails use the group placeholder; the progress bar hides once loading
             // completes, fails or is cancelled, provided the view still has a context.
             activity.getImageLoader().displayImage(team.thumbnail, imageAware, activity.getImageOptions(false, true), new ImageFailListener( activity,imageAware) {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if(view==null || view.getContext()==null){
                        return;
                    }
                    if(progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    if(view==null || view.getContext()==null){
                        return;
                    }
                    if(progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    if(view==null || view.getContext()==null){
                        return;
                    }
                    if(progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                    }

                }
            });


        }

        @Override
        public RosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_send_message_dialog, parent, false);
            return new RosterViewHolder(view);
        }

        /**
         * Takes the given list without copying it, adds the chip ids to the checked ids and shows
         * every team.
         */
        public void setTeams(ArrayList<Team> teams) {

            allTeams = teams;
            visibleTeams=new ArrayList<>();
            selectedIds.addAll(teamRows.keySet());
            filter(null);
            notifyDataSetChanged();


        }

        /**
         * Views of one team picker row, looked up once per holder.
         */
        class RosterViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            CheckBox selectBox;
            RelativeLayout rootView;
            ImageView avatarView;
            ProgressBar progressBar;

            RosterViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
                selectBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
                rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
                avatarView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                progressBar= (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
            }

        }
    }
    private TextInputEditText nameInput;
    private RelativeLayout addPlayerContainer;

    /**
     * Adapter for the roster: row 0 is the add-member form, then section titles and member rows
     * from renderList. Binding the form wires its listeners and rebuilds it for the current type;
     * member rows show name, related people, badges, invite button and avatar.
     */
    class RosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final TeamRoasterActivity owner = TeamRoasterActivity.this;
        public List<RosterItem> items;
        /**
         * Taken from the outer activity; supplies the PersonWrapper used for related names.
         */
        private MainApplication application = null;

        public void setItems(List<RosterItem> items) {
            this.items = items;
        }

        public RosterAdapter(Activity activity, List<RosterItem> items) {


            this.application = (MainApplication) TeamRoasterActivity.this.activity.getApplication();
            this.items = items;

        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        // 0: add-player form, 2: section title, 1: member row
        @Override
        public int getItemViewType(int position) {
            RosterItem  item = items.get(position);
            if (item.flag){
                return 0;
            }
            if (item.hasName){
                return 2;
            }
            return 1;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final RosterItem  item = items.get(position);

            // The holder class, chosen in onCreateViewHolder from the view type, decides how the
            // row is bound.
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).titleText.setText(item.name);
            } else if (holder instanceof AddPlayerViewHolder) {

                // Listeners go on activity fields, which AddPlayerViewHolder bound to this row's
                // views.
                addPlayerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TeamRoasterActivity.this.selectMemberType();
                    }
                });


                // Touches on these areas hide the keyboard; returning false lets the touch reach
                // the fields inside.
                emailContainerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, emailInput);
                        return false;
                    }
                });
                parentFieldsContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, parentFirstNameInput);
                        return false;
                    }
                });
                addressRow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, nameInput);
                        return false;
                    }
                });


                // Rebuilds the form for the current member type, which also empties it.
                updateViewForMemberType();


                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, emailInput);
                        showPictureChooser();
                    }
                });

            }else if (holder instanceof PlayerViewHolder) {
                PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
                // Guard for a member row that carries no person.
                if (item == null || item.person==null){
                    return;

                }
                Person person = item.person;

                // The full name carries the localized you marker when the person is the user.
                playerHolder.nameText.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
                playerHolder.childNamesText.setVisibility(View.GONE);

                // A parent shows the children PersonWrapper links to its memberId, and a player
                // shows its parents the same way. Example: two children whose full names are Ann
                // Lee and Bo Lee give (Ann Lee, Bo Lee) in the plural child label.
                if (item.person.isParent()) {
                    if (application != null) {
                        PersonWrapper personWrapper = application.getPersonWrapper();

                        if (personWrapper != null) {
                            ArrayList<Person> childs = personWrapper.getChilds(item.person.memberId);

                            if (childs != null && !childs.isEmpty()) {
                                int count = childs.size();
                                StringBuilder builder = new StringBuilder(count);
                                if (count > 0) {
                                    builder.append("(");
                                }

                                for (int i = 0; i < count; i++) {
                                    Person kid = childs.get(i);
                                    builder.append(kid.getFullName());

                                    if (i == count - 1) {
                                        builder.append(")");
                                    } else {
                                        builder.append(", ");
                                    }
                                }

                                if (!TextUtils.isEmpty(builder.toString())) {
                                    // One child uses the singular label, more than one the plural.
                                    if (count > 1){
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.childs_name_label), builder.toString()));
                                    }else {
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.child_name_label), builder.toString()));
                                    }
                                    playerHolder.childNamesText.setVisibility(View.VISIBLE);
                                } else {
                                    playerHolder.childNamesText.setVisibility(View.GONE);
                                }
                            }
                        }

                    }
                } else if (item.person.isPlayer()) {
                    playerHolder.childNamesText.setVisibility(View.GONE);
                    if (application != null) {
                        PersonWrapper personWrapper = application.getPersonWrapper();

                        if (personWrapper != null) {
                            ArrayList<Person> parents = personWrapper.getParents(item.person.memberId);

                            if (parents != null && !parents.isEmpty()) {
                                int count = parents.size();
                                StringBuilder builder = new StringBuilder(count);
                                if (count > 0) {
                                    builder.append("(");
                                }

                                for (int i = 0; i < count; i++) {
                                    Person kid = parents.get(i);
                                    builder.append(kid.getFullName());

                                    if (i == count - 1) {
                                        builder.append(")");
                                    } else {
                                        builder.append(", ");
                                    }
                                }

                                if (!TextUtils.isEmpty(builder.toString())) {
                                    playerHolder.childNamesText.setVisibility(View.VISIBLE);
                                    if (count > 1) {
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.parents_name_label), builder.toString()));
                                    } else {
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.parent_name_label), builder.toString()));

                                    }
                                    playerHolder.childNamesText.setTextColor(activity.getResources().getColor(R.color.secondary_text));
                                    playerHolder.childNamesText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    }

                }
                // Jersey number and role show only when present, with a # before the number.
                if (!TextUtils.isEmpty(item.person.jerseyNumber)) {
                    playerHolder.jerseyText.setText("#" + item.person.jerseyNumber);
                    playerHolder.jerseyText.setVisibility(View.VISIBLE);
                } else {
                    playerHolder.jerseyText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(item.person.role)) {
                    playerHolder.roleText.setText(item.person.role);
                    playerHolder.roleText.setVisibility(View.VISIBLE);
                } else {
                    playerHolder.roleText.setVisibility(View.GONE);
                }


                // Registered admins get the badge; unregistered members get the invite button,
                // plus the admin text in the disabled color when they are admins.
                if (item.person.isRegistered() && item.person.admin) {
                    playerHolder.adminBadge.setVisibility(View.VISIBLE);
                } else {
                    playerHolder.adminBadge.setVisibility(View.GONE);
                }
                if (!item.person.isRegistered()) {
                    if (item.person.admin) {
                        playerHolder.unregisteredText.setText(R.string.admin);
                        playerHolder.unregisteredText.setTextColor(activity.getResources().getColor(R.color.color_disable));
                        playerHolder.unregisteredText.setVisibility(View.VISIBLE);
                    } else {
                        playerHolder.unregisteredText.setVisibility(View.GONE);
                    }
                    playerHolder.inviteButton.setVisibility(View.VISIBLE);
                    playerHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Invites go to the primary email, or to the secondary one when the
                            // primary is empty.
                            String email = !EmailUtils.isEmpty(item.person.primaryEmail) ? item.person.primaryEmail : item.person.secondaryEmail;
                            showInviteOptionsDialog(getOuterActivity().teamName, teamCode, teamId, teamType, email);
                            
                        }
                    });
                } else {
                    playerHolder.inviteButton.setVisibility(View.GONE);
                    playerHolder.unregisteredText.setVisibility(View.GONE);

                }

                final ProgressBar progress = playerHolder.photoProgress;


                playerHolder.initialsText.setVisibility(View.GONE);

                // Any pending load for this recycled image view is cancelled first, so an older
                // load cannot replace the initials.
                if (item.person.noImage) {
                    getImageLoader().cancelDisplayTask(playerHolder.photoView);
                    playerHolder.initialsText.setVisibility(View.VISIBLE);
                    playerHolder.initialsText.setText(item.person.getInitialNameLetters());
                    int size = UiUtils.dpToPixels(64.0F);
                    InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(item.person.firstName, item.person.lastName), Color.LTGRAY, 1.0f);
                    playerHolder.photoView.setImageDrawable(drawable);
                    progress.setVisibility(View.GONE);
                } else {
                    // Otherwise the thumbnail loads with the person placeholder, and the progress
                    // bar hides however the load ends.
                    ImageViewAware imageAware = new ImageViewAware(playerHolder.photoView, false);
                    getImageLoader().displayImage(item.person.thumbnail, imageAware,
                            getImageOptions(true, false), new ImageFailListener(activity, imageAware) {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (view != null && view.getContext() != null) {

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }


                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null) {

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }


                                    }


                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view != null && view.getContext() != null) {

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }


                                    }

                                }
                            });
                }
                // The user's own row is not clickable; other rows open member actions through
                // RosterItemClickListener.
                if (item.person.isMemberIsYou()) {
                    playerHolder.rowView.setOnClickListener(null);
                } else {

                    playerHolder.rowView.setOnClickListener(new RosterItemClickListener(this, item));
                }


            }

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Types 1, 0 and 2 inflate the member row, the form and the title; any other type
            // throws with the type in the message.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_for_team_player_list, parent, false);
                return new PlayerViewHolder(view);
            }else if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.relativelayout_add_player_container, parent, false);
                return new AddPlayerViewHolder(view);
            }else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_title, parent, false);
                return new TitleViewHolder(view);
            }
            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }


        /**
         * Gives code inside this adapter a named route to the enclosing screen.
         */
        final TeamRoasterActivity getOuterActivity() {
            return TeamRoasterActivity.this;
        }


        /**
         * Builds the invite share menu. Email, SMS, print and see-all always appear; the social
         * invite entry is added when AppInviteDialog can show, and the messaging entry when the
         * probe intent below can be handled.
         */
        private void showInviteOptionsDialog(String teamName, String teamCode, String teamId,
                                              String teamType, String email) {
            Logger.logLine("TeamRoasterActivity", "showInviteOptionsDialog()");
            AlertDialog.Builder builder = new AlertDialog.Builder(TeamRoasterActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.share_via);


            // Probe whether WhatsApp can receive a plain-text share
            Intent sendIntent = new Intent();
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setAction(Intent.ACTION_SEND);
            String msg = "";
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.setType("text/plain");
            boolean hasWhatsApp = UiUtils.canHandleIntent(TeamRoasterActivity.this, sendIntent);
            Resources res = activity.getResources();
            String[] items;
            if (AppInviteDialog.canShow()) {
                if (hasWhatsApp) {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.title_facebook), res.getString(R.string.whatsapp),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                } else {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.title_facebook),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                }

            } else {
                if (hasWhatsApp) {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.whatsapp),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                } else {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                }

            }


            // This title replaces the share_via title set above.
            builder.setTitle(getResources().getString(R.string.app_name));
            // The listener receives the same items array, so it can resolve a tap by label.
            builder.setItems(items,
                    new InviteShareClickListener(this, items, res, teamType, teamName, teamCode, email,teamId));


            // Replaces any dialog that is open.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

        }

    }

    /**
     * Views of one member row, looked up once per holder.
     */
    private static class PlayerViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView nameText;
        public TextView adminBadge;
        public ImageView photoView;
        public ProgressBar photoProgress;
        public TextView jerseyText;
        public TextView roleText;
        public Button inviteButton;
        public TextView unregisteredText;
        public TextView childNamesText;
        public TextView initialsText;

        public PlayerViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameText = (TextView) rowView.findViewById(R.id.text_view_person_name);
            adminBadge = (TextView) rowView.findViewById(R.id.text_view_admin);
            photoView = (ImageView) rowView.findViewById(R.id.image_view_person_image);
            photoProgress = (ProgressBar) rowView.findViewById(R.id.progressBar_seller_requested_item_image_load);
            jerseyText = (TextView) rowView.findViewById(R.id.TextView_jersey_number);
            roleText = (TextView) rowView.findViewById(R.id.TextView_player_role);
            inviteButton = (Button) rowView.findViewById(R.id.Button_invite_member);
            unregisteredText = (TextView) rowView.findViewById(R.id.TextView_unregistered_member);
            childNamesText = (TextView) rowView.findViewById(R.id.TextView_child_name);
            initialsText = (TextView) rowView.findViewById(R.id.TextView_member_name_initials);
            
        }
    }
    private String selectedValue;
    private TextView childLabelText;
    private TextInputEditText playerLastNameInput;
    private TextInputEditText addressField;
    private TextInputEditText parent2Phone;
    private LinearLayout customParamsContainer;

    /**
     * Creating the form row's holder binds its views into activity fields and wires the form's own
     * listeners. The fields stay null until this constructor runs, and a new holder rebinds them
     * to its new views.
     */
    private class AddPlayerViewHolder extends RecyclerView.ViewHolder {
        public AddPlayerViewHolder(View view) {
            super(view);
            emailContainerLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout_member_fields_container);
            parentFieldsContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout_parent_fields_container);
            addressRow = (RelativeLayout) view.findViewById(R.id.RelativeLayout_parent2_fields_container);
            cityRow = (RelativeLayout) view.findViewById(R.id.RelativeLayout_member_picture_container);
            detailsTitleText = (TextView) view.findViewById(R.id.TextView_member_details_title);
            detailsHeaderText = (TextView) view.findViewById(R.id.TextView_parent_details_title);
            addPlayerText = (TextView) view.findViewById(R.id.TextView_member_type);
            emailContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout_member_type_container);
            photoView = (ImageView) view.findViewById(R.id.ImageView_member_picture);
            lastNameField = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_first_name);
            playerLastNameInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_last_name);
            assignAdminBox = (CheckBox) view.findViewById(R.id.CheckBox_member_admin_flag);
            playerEmailInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_email);
            // The member admin box is enabled only for an admin user with a strictly valid email;
            // any other text unchecks and disables it.
            playerEmailInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String trim = editable.toString().trim();
                    if (!EmailUtils.isEmpty(trim) && isAdmin) {
                        if (EmailUtils.isValidEmail(trim, true)) {
                            assignAdminBox.setEnabled(true);
                            assignAdminBox.setTextColor(activity.getResources().getColor(R.color.primary_text));
                            return;
                        }
                        assignAdminBox.setChecked(false);
                        assignAdminBox.setEnabled(false);
                        assignAdminBox.setTextColor(activity.getResources().getColor(R.color.gray_light));
                        return;
                    }
                    assignAdminBox.setChecked(false);
                    assignAdminBox.setEnabled(false);
                    assignAdminBox.setTextColor(activity.getResources().getColor(R.color.gray_light));
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
            // Each picker button sets exactly one of canEdit, isCcEmailTarget and isNew before
            // opening the contact list, which writes to the matching field.
            view.findViewById(R.id.TextView_select_email).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    UiUtils.hideKeyboardOnly((Activity) TeamRoasterActivity.this.activity, playerEmailInput);
                    TeamRoasterActivity.this.checkPermissionAndRun(R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, "android.permission.READ_CONTACTS", new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Logger.logLine("TeamRoasterActivity", "onGranted()");
                            canEdit = true;
                            isCcEmailTarget = false;
                            isNew = false;
                            showEmailAddressList();
                        }

                        @Override
                        public void onDenied() {
                            Logger.logLine("TeamRoasterActivity", "onDenied()");
                        }
                    });
                }
            });

            // By id, phoneField is the role field, addressInput the jersey number, firstNameLayout
            // the jersey layout and cityInput the phone field.
            phoneField = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_role);
            childLabelText = (TextView) view.findViewById(R.id.TextView_child_label);
            addressInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_jersey_number);
            firstNameLayout = (TextInputLayout) view.findViewById(R.id.TextInputLayout_player_jersey_number);
            cityInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_phone_number);
            emergencyNumberInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_emergency_phone);
            memberProfilePrivacy = (CheckBox) view.findViewById(R.id.CheckBox_member_profile_privacy);
            emailNotificationBox = (CheckBox) view.findViewById(R.id.CheckBox_member_email_notification);
            parentFirstNameInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent_fname);
            parentLastNameInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent_lname);
            adminCheck = (CheckBox) view.findViewById(R.id.CheckBox_parent_admin_flag);
            parentEmailInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent_email);
            // The parent admin box follows the parent email: enabled for a strictly valid address,
            // otherwise unchecked and disabled. Unlike the member box it does not need isAdmin.
            parentEmailInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String trim = editable.toString().trim();
                    if (EmailUtils.isEmpty(trim)) {
                        adminCheck.setChecked(false);
                        adminCheck.setEnabled(false);
                        adminCheck.setTextColor(activity.getResources().getColor(R.color.gray_light));
                    } else if (EmailUtils.isValidEmail(trim, true)) {
                        adminCheck.setEnabled(true);
                        adminCheck.setTextColor(activity.getResources().getColor(R.color.primary_text));
                    } else {
                        adminCheck.setChecked(false);
                        adminCheck.setEnabled(false);
                        adminCheck.setTextColor(activity.getResources().getColor(R.color.gray_light));
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });

            addChildButton = (Button) view.findViewById(R.id.Button_add_child_info);
            // submitButton is the edit-child button; childLabelText and emptyText are bound to the
            // same label view.
            submitButton = (Button) view.findViewById(R.id.Button_edit_child_info);
            childInfoLayout = (RelativeLayout) view.findViewById(R.id.child_layout);
            emptyText = (TextView) view.findViewById(R.id.TextView_child_label);
            // Second parent fields: nameInput is the first name, addressField the last name,
            // cityField the email and parent2Phone the phone.
            nameInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent2_fname);
            addressField = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent2_lname);
            cityField = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent2_email);
            parent2Phone = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent2_phone);
            parent2EmergencyNumberInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent2_emergency_phone);
            emailCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_parent2_profile_privacy);
            parent2EmailNotification = (CheckBox) view.findViewById(R.id.CheckBox_parent2_email_notification);
            view.findViewById(R.id.TextView_select_parent_email).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    UiUtils.hideKeyboardOnly((Activity) TeamRoasterActivity.this.activity, parentEmailInput);
                    TeamRoasterActivity.this.checkPermissionAndRun(R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, "android.permission.READ_CONTACTS", new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Logger.logLine("TeamRoasterActivity", "onGranted(): READ_CONTACTS");
                            isCcEmailTarget = true;
                            canEdit = false;
                            isNew = false;
                            showEmailAddressList();
                        }

                        @Override
                        public void onDenied() {
                            Logger.logLine("TeamRoasterActivity", "onDenied(): READ_CONTACTS");
                        }
                    });
                }
            });
            view.findViewById(R.id.TextView_select_parent2_email).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    UiUtils.hideKeyboardOnly((Activity) TeamRoasterActivity.this.activity, cityField);
                    TeamRoasterActivity.this.checkPermissionAndRun(R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, "android.permission.READ_CONTACTS", new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Logger.logLine("TeamRoasterActivity", "onGranted(): READ_CONTACTS");
                            isNew = true;
                            isCcEmailTarget = false;
                            canEdit = false;
                            showEmailAddressList();
                        }

                        @Override
                        public void onDenied() {
                            Logger.logLine("TeamRoasterActivity", "onDenied(): READ_CONTACTS");
                        }
                    });
                }
            });

            parentPhoneInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent_phone);
            allergiesInput = (TextInputEditText) view.findViewById(R.id.TextInputEditText_parent_emergency_phone);
            emailOptInCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_parent_profile_privacy);
            emailNotifyCheck = (CheckBox) view.findViewById(R.id.CheckBox_parent_email_notification);

            actionButton = (Button) view.findViewById(R.id.Button_add_parent);
            // Tapping add parent reveals the first parent section and swaps itself for the
            // add-second-parent button, which then reveals addressRow, the second parent
            // container.
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    parentFieldsContainer.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    addParent2Button.setVisibility(View.VISIBLE);
                }
            });
            addParent2Button = (Button) view.findViewById(R.id.Button_add_parent2);
            addParent2Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    addressRow.setVisibility(View.VISIBLE);
                    addParent2Button.setVisibility(View.GONE);
                }
            });
            addButton = (Button) view.findViewById(R.id.Button_add_custom_parameter);
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Only when the licence allows team custom parameters. Typed values are copied
                    // into customParams before leaving, so onResume can keep them for names that
                    // remain.
                    if (LicenceManager.checkFeatureAvailable(activity, "teamCustomParams", teamId)) {
                        // Keep the values typed so far before opening the custom parameter screen
                        if (customParams != null) {
                            customParams.clear();
                            if (customParamsContainer != null) {
                                int childCount = customParamsContainer.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    View childAt = customParamsContainer.getChildAt(i);
                                    customParams.put(((TextView) childAt.findViewById(R.id.TextView_key)).getText().toString(), ((EditText) childAt.findViewById(R.id.EditText_value)).getText().toString().trim());
                                }
                            }
                        }
                        Intent intent = new Intent(activity, AddCustomParamsActivity.class);
                        // Sends teamId under the comma-list key together with member type code 2.
                        intent.putExtra("AddCustomParamsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                        intent.putExtra("AddCustomParamsActivity#MEMBER_TYPE", "2");
                        startActivityForResult(intent, ADD_CUSTOM_PARAMS);
                    }
                }
            });
            customParamsContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_custom_param_container);
            // countryCodeText is the custom parameter header; customParamsTitle is the same view.
            countryCodeText = (TextView) view.findViewById(R.id.TextView_custom_param_header);

            // The same views under the names the form and request code read. Coaches are entered
            // in the member fields.
            firstNameInput = lastNameField;
            lastNameInput = playerLastNameInput;
            emailInput = playerEmailInput;
            phoneInput = cityInput;
            jerseyNumberInput = addressInput;
            roleInput = phoneField;
            coachFirstNameInput = lastNameField;
            coachLastNameInput = playerLastNameInput;
            coachEmailInput = playerEmailInput;
            coachPhoneInput = cityInput;
            coachEmergencyNumberInput = emergencyNumberInput;
            coachEmailNotificationBox = emailNotificationBox;
            coachAssignAdminBox = assignAdminBox;
            parentEmergencyNumberInput = allergiesInput;
            parentPrivateProfileCheck = emailOptInCheckBox;
            privateProfileCheckBox = emailOptInCheckBox;
            parentEmailNotificationCheck = emailNotifyCheck;
            parent2FirstNameInput = nameInput;
            parent2LastNameInput = addressField;
            parent2EmailInput = cityField;
            parent2PhoneInput = parent2Phone;
            parent2PrivateProfileCheck = emailCheckBox;
            childInfoLabel = childLabelText;
            actionButtonsLayout = customParamsContainer;
            customParamsLayout = customParamsContainer;
            customParamsTitle = countryCodeText;
        }
    }

    /**
     * Main-thread receiver for helper results. It holds the activity weakly and does nothing once
     * it is gone. Message 0 ends the refresh spinner; message 1 carries a TeamDetailResponse.
     */
    private class CustomHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public CustomHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.logLine("TeamRoasterActivity", "CustomHandler: handleMessage()");
            if (message != null) {
                if (this.activityRef.get() == null) {
                    Logger.logLine("TeamRoasterActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                    return;
                }
                switch (message.what) {
                    case 0:
                        Logger.logLine("TeamRoasterActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                        if (TeamRoasterActivity.this.swipeRefreshLayout != null) {
                            TeamRoasterActivity.this.swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                        return;
                    case 1:
                        Logger.logLine("TeamRoasterActivity", "CustomHandler: handleMessage(): RENDER_PLAYER_LIST");
                        // The response is stored before the null check, so an empty lookup also
                        // clears teamDetail.
                        teamDetail = (TeamDetailResponse) message.obj;
                        Resources resources = this.activityRef.get().getResources();
                        // A response without a team shows dialog 1 and hides progress without
                        // redrawing.
                        if (teamDetail == null || teamDetail.team == null) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("TeamRoasterActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                            bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE", resources.getString(R.string.no_team_found));
                            showCustomDialog(1, bundle);
                            TeamRoasterActivity.this.activity.hideProgressIndicator();
                            return;
                        }
                        // The team's id, code, name, type and member-only flag are refreshed from
                        // the server before rendering.
                        teamId = teamDetail.team.teamId;
                        teamCode = teamDetail.team.code;
                        teamName = teamDetail.team.name;
                        teamType = teamDetail.team.sport;
                        isMemberOnlyTeam = teamDetail.team.memberOnly;
                        ((MainApplication) TeamRoasterActivity.this.activity.getApplication()).setPersonWrapper(new PersonWrapper(teamDetail.team));
                        // PersonWrapper is set first, so member rows can show related names as
                        // they bind.
                        renderList();
                        TeamRoasterActivity.this.activity.hideProgressIndicator();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // Adds members to the team roster through the API and handles the results.
    // Runs the roster screen's network requests. Needs setActivity with a non-null activity first;
    // while it is null, each method clears the busy flag and returns without a request.
    public class AddParentHelper {

        /**
         * In both branches it dismisses the progress dialog and clears requestInProgress on the
         * activity, so another add can start. When activity is null it stops there with no
         * dialog. Otherwise it also logs the error and shows the network-failure dialog unless
         * suppressDialog is true.
         */
        private void addParentFailure(boolean suppressDialog) {
            Logger.logLine("TeamRoasterActivity", "addParentFailure()");
            if (TeamRoasterActivity.this.activity != null && this.activity == null) {
                TeamRoasterActivity.this.activity.hideProgressIndicator();
                TeamRoasterActivity.this.activity.requestInProgress = false;
            }
            if (this.activity == null) {
                return;
            }
            TeamRoasterActivity.this.activity.hideProgressIndicator();
            TeamRoasterActivity.this.activity.requestInProgress = false;
            Logger.logMessage("TeamRoasterActivity", "addParent(): ERROR Case");
            if (!suppressDialog) {
                Bundle bundle = new Bundle(2);
                bundle.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.getResources().getString(R.string.app_name));
                bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.getResources().getString(R.string.network_error_parent_info_update_failed));
                TeamRoasterActivity.this.showCustomDialog(1, bundle);
            }
        }

		
		/**
		 * The helper's own activity reference, separate from the outer activity field. While it is
		 * null, request methods return at once and callbacks only undo busy state.
		 */
		private Activity activity;

		/**
		 * Completes an add-parent request. Detached, it only clears busy state. On HTTP success
		 * with status 200 it resets the form, reloads a single team, logs the add and offers to
		 * add more; other statuses or failed responses show the server's message when present,
		 * else a generic one.
		 */
		private void handleAddParentSuccess(Response<CommonResponse> response, File registrationImageFile, String source) {
			Logger.logLine("TeamRoasterActivity", "addParentSuccess()");
			// Detached case: the screen still exists but this helper was cleared in onPause, so
			// only the progress indicator and busy flag are undone.
			if(TeamRoasterActivity.this.activity != null && activity == null) {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;
			}

			if(activity == null) {
				return;
			}

			// The flag is lowered before loadTeamDetails below, whose guard would otherwise return
			// at once.
			TeamRoasterActivity.this.activity.requestInProgress = false;
			Logger.logMessage("TeamRoasterActivity", "addParent(): Success Case");
			if(response != null && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if(commonResponse != null) {
					if(commonResponse.status == 200) {
						Logger.logMessage("TeamRoasterActivity", "addParent : success 200");
						if(TeamRoasterActivity.this.activity.hasMore) {
							TeamRoasterActivity.this.activity.hasMore = false;
							if(registrationImageFile != null) {
								UiUtils.saveImageToGallery(registrationImageFile.getAbsolutePath(), TeamRoasterActivity.this.activity);
							}
						}
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						resetAllFields();
						parentFirstNameInput.requestFocus();
						UiUtils.hideKeyboardAndRestore(activity, parentFirstNameInput);
						
						// Only a single selected team is reloaded; with several the list holds
						// only the form row.
						if(teamRows.size() == 1) {
							String teamId = null;
							for(String rowTeamId : teamRows.keySet()) {
								teamId = rowTeamId;
							}
							loadTeamDetails(teamId);
						}
						
						// log add member event
						AnalyticsEvents.logAddMember(activity, "from_team_roster", source);

						// Dialog 1 with the add-more key asks whether to stay for another entry.
						Bundle args = new Bundle(3);
						args.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.getResources().getString(R.string.app_name));
						args.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.getResources().getString(R.string.member_added_to_roster));
						args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
						showCustomDialog(1, args);
					} else {
						Logger.logMessage("TeamRoasterActivity", "addParent(): Success Case: error case");
						if(commonResponse.error != null) {
							Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						}
						TeamRoasterActivity.this.activity.hideProgressIndicator();
					}
				} else {
					TeamRoasterActivity.this.activity.hideProgressIndicator();
				}
			} else {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				if(response != null) {
					Logger.logMessage("TeamRoasterActivity", "addParent(): Un-success Case: " + response.message());
					// The error body is parsed for a server message; a body without one gets the
					// generic failure text.
					CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
					if(commonResponse != null && commonResponse.error != null) {
						Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
						Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
						showMessageText(commonResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_parent_info_update_failed);
					}
				} else {
					Logger.logMessage("TeamRoasterActivity", "addParent(): Un-success Case");
					showMessageRes(R.string.network_error_parent_info_update_failed);
				}
			}
		}

		/**
		 * Failure of an add-player call. A cancelled call passes true here, which suppresses the
		 * error dialog.
		 */
		private void handleAddPlayerFailure(boolean dontShowAddMoreHelp) {
			Logger.logLine("TeamRoasterActivity", "addPlayerFailure()");
			if(TeamRoasterActivity.this.activity != null && activity == null) {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;
			}
			
			if(activity == null) {
				return;
			}

			TeamRoasterActivity.this.activity.requestInProgress = false;
			TeamRoasterActivity.this.activity.hideProgressIndicator();
			Logger.logMessage("TeamRoasterActivity", "addPlayer(): ERROR Case");

			if(!dontShowAddMoreHelp) {
				Bundle errorArgs = new Bundle(2);
				errorArgs.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.activity.getResources().getString(R.string.app_name));
				errorArgs.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.activity.getResources().getString(R.string.network_error_member_add_to_team_failed));
				showCustomDialog(1, errorArgs);
			}
		}

		/**
		 * Mirror of handleAddParentSuccess for add-player: isSearching gates the gallery save, and
		 * focus returns to the member email field.
		 */
		private void handleAddPlayerSuccess(Response<CommonResponse> response, File registrationImageFile, String source) {
			Logger.logLine("TeamRoasterActivity", "addPlayerSuccess()");
			if(TeamRoasterActivity.this.activity != null && activity == null) {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;
			}

			if(activity == null) {
				return;
			}

			TeamRoasterActivity.this.activity.requestInProgress = false;
			Logger.logMessage("TeamRoasterActivity", "addPlayer(): Success Case");
			if(response != null && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if(commonResponse != null) {
					if(commonResponse.status == 200) {
						Logger.logMessage("TeamRoasterActivity", "addPlayer : success 200");
						if(TeamRoasterActivity.this.activity.isSearching) {
							TeamRoasterActivity.this.activity.isSearching = false;
							if(registrationImageFile != null) {
								UiUtils.saveImageToGallery(registrationImageFile.getAbsolutePath(), TeamRoasterActivity.this.activity);
							}
						}
						resetAllFields();
						emailInput.requestFocus();
						UiUtils.hideKeyboardAndRestore(activity, emailInput);
						
						if(teamRows.size() == 1) {
							String teamId = null;
							for(String rowTeamId : teamRows.keySet()) {
								teamId = rowTeamId;
							}
							loadTeamDetails(teamId);
						}

						// log add member event
						AnalyticsEvents.logAddMember(activity, "from_team_roster", source);

						Bundle args = new Bundle(3);
						args.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.activity.getResources().getString(R.string.app_name));
						args.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.activity.getResources().getString(R.string.member_added_to_roster));
						args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
						showCustomDialog(1, args);
					} else {
						Logger.logMessage("TeamRoasterActivity", "addPlayer(): Success Case: error case");
						if(commonResponse.error != null) {
							Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						}
						TeamRoasterActivity.this.activity.hideProgressIndicator();
					}
				} else {
					TeamRoasterActivity.this.activity.hideProgressIndicator();
				}
			} else {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				if(response != null) {
					Logger.logMessage("TeamRoasterActivity", "addPlayer(): Un-success Case: " + response.message());
					CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
					if(commonResponse != null && commonResponse.error != null) {
						Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
						Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
						showMessageText(commonResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_member_add_to_team_failed);
					}
				} else {
					Logger.logMessage("TeamRoasterActivity", "addPlayer(): Un-success Case");
					showMessageRes(R.string.network_error_member_add_to_team_failed);
				}
			}
		}

		/**
		 * False when detached or offline. Offline also lowers the busy flag, stops the spinner and
		 * shows the no-network dialog; callers still lower the flag themselves.
		 */
		private boolean checkNetworkAvailable() {
			if(activity == null) {
				return false;
			}
			if(!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("TeamRoasterActivity", "isNetworkAvailable(): No N/w Available");
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;

				// notify the user about network not available
				handler.sendEmptyMessage(0);
				Bundle args = new Bundle(2);
				args.putString("TeamRoasterActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				args.putString("TeamRoasterActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(1, args);
				return false;
			}
			return true;
		}
		
		/**
		 * Sends the coach map through the add-coach service. The busy check comes first, the flag
		 * is raised, and each early exit lowers it again. Success resets the form, reloads a
		 * single team, logs the add and offers to add more.
		 */
		public void addCoach(HashMap<String, String> coachMap) {
			
			Logger.logLine("TeamRoasterActivity", "addCoach()");

			if(TeamRoasterActivity.this.activity.requestInProgress) {
				return;
			}
			TeamRoasterActivity.this.activity.requestInProgress = true;

			if(activity == null) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}

			if(!checkNetworkAvailable()) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}
			
			TeamRoasterActivity.this.activity.showProgressIndicator();

			final Resources resource = TeamRoasterActivity.this.getResources();
			Call<CommonResponse> coachInfoCall = 
					RequestManager.getInstance().getAddCoachService(activity).addCoach(UiUtils.removeNullValues(coachMap));
			// The call is tracked in networkCalls and removed again in both callbacks.
			TeamRoasterActivity.this.activity.networkCalls.add(coachInfoCall);
			coachInfoCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					// Detached: undo busy state and tracking, then stop without touching views.
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}

					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					Logger.logMessage("TeamRoasterActivity", "addCoach(): Success Case");
					if(response != null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if(commonResponse != null) {
							if(commonResponse.status == 200) {
								Logger.logMessage("TeamRoasterActivity", "addCoach : success 200");
								resetAllFields();
								parentFirstNameInput.requestFocus();
								UiUtils.hideKeyboardAndRestore(activity, parentFirstNameInput);
								
								if(teamRows.size() == 1) {
									String teamId = null;
									for(String rowTeamId : teamRows.keySet()) {
										teamId = rowTeamId;
									}
									AddParentHelper.this.loadTeamDetails(teamId);
								}
								// log add member event
								AnalyticsEvents.logAddMember(activity, "from_team_roster", coachMap.get("teamId"));

								Bundle args = new Bundle(3);
								args.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
								args.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.member_added_to_roster));
								args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
								showCustomDialog(1, args);
							} else {
								Logger.logMessage("TeamRoasterActivity", "addCoach(): Success Case: error case");
								if(commonResponse.error != null) {
									Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
								TeamRoasterActivity.this.activity.hideProgressIndicator();
							}
						} else {
							TeamRoasterActivity.this.activity.hideProgressIndicator();
						}
					} else {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						if(response != null) {
							Logger.logMessage("TeamRoasterActivity", "addCoach(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
								Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
								showMessageText(commonResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error_member_add_to_team_failed);
							}
						} else {
							Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Un-success Case");
							showMessageRes(R.string.network_error_member_add_to_team_failed);
						}
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}
					
					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					TeamRoasterActivity.this.activity.hideProgressIndicator();
					Logger.logMessage("TeamRoasterActivity", "addCoach(): ERROR Case");

					// A cancelled call also reaches onFailure; it gets no error dialog.
					if(!call.isCanceled()) {
						Bundle errorArgs = new Bundle(2);
						errorArgs.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
						errorArgs.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.network_error_member_add_to_team_failed));
						showCustomDialog(1, errorArgs);
					}
				}
			});
		}
		
		/**
		 * Same flow as addCoach, using the other-member service and returning focus to the email
		 * input after a successful add.
		 */
		public void addOtherMember(HashMap<String, String> compMap) {
			
			Logger.logLine("TeamRoasterActivity", "addOtherMember()");

			if(TeamRoasterActivity.this.activity.requestInProgress) {
				return;
			}
			TeamRoasterActivity.this.activity.requestInProgress = true;

			if(activity == null) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}

			if(!checkNetworkAvailable()) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}
			
			TeamRoasterActivity.this.activity.showProgressIndicator();

			final Resources resource = TeamRoasterActivity.this.getResources();
			Call<CommonResponse> memberInfoCall = 
					RequestManager.getInstance().getAddOtherMemberService(activity).addOtherMember(UiUtils.removeNullValues(compMap));
			TeamRoasterActivity.this.activity.networkCalls.add(memberInfoCall);
			memberInfoCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}

					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Success Case");
					if(response != null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if(commonResponse != null) {
							if(commonResponse.status == 200) {
								Logger.logMessage("TeamRoasterActivity", "addOtherMember : success 200");
								resetAllFields();
								emailInput.requestFocus();
								UiUtils.hideKeyboardAndRestore(activity, emailInput);
								
								if(teamRows.size() == 1) {
									String teamId = null;
									for(String rowTeamId : teamRows.keySet()) {
										teamId = rowTeamId;
									}
									AddParentHelper.this.loadTeamDetails(teamId);
								}

								// log add member event
								AnalyticsEvents.logAddMember(activity, "from_team_roster", compMap.get("teamId"));

								Bundle args = new Bundle(3);
								args.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
								args.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.member_added_to_roster));
								args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
								showCustomDialog(1, args);
							} else {
								Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Success Case: error case");
								if(commonResponse.error != null) {
									Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
								TeamRoasterActivity.this.activity.hideProgressIndicator();
							}
						} else {
							TeamRoasterActivity.this.activity.hideProgressIndicator();
						}
					} else {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						if(response != null) {
							Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
								Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
								showMessageText(commonResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error_member_add_to_team_failed);
							}
						} else {
							Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Un-success Case");
							showMessageRes(R.string.network_error_member_add_to_team_failed);
						}
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}
					
					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					TeamRoasterActivity.this.activity.hideProgressIndicator();
					Logger.logMessage("TeamRoasterActivity", "addOtherMember(): ERROR Case");

					if(!call.isCanceled()) {
						Bundle errorArgs = new Bundle(2);
						errorArgs.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
						errorArgs.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.network_error_member_add_to_team_failed));
						showCustomDialog(1, errorArgs);
					}
				}
			});
		}

      /**
       * Load custom params of a team for the specified team id
       * @param teamId The team id
       */
      public void loadCustomParams(final String teamId)
      {
         Logger.logMessage(TAG, "loadCustomParams()");
         // Guarded by the same flag as every other request in this helper.
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         roasterActivity.showProgressIndicator();

         // Maps memberType to the server's type code: 2 to 1, 1 to 2, 3 to 4, 4 to 3; any other
         // value sends null. Example: the default member form asks for code 2.
         String memberTypeCode = null;
         if (roasterActivity.memberType == 2)
         {
            memberTypeCode = "1";
         }
         else if (roasterActivity.memberType == 1)
         {
            memberTypeCode = "2";
         }
         else if (roasterActivity.memberType == 3)
         {
            memberTypeCode = "4";
         }
         else if (roasterActivity.memberType == 4)
         {
            memberTypeCode = "3";
         }

         // The given teamId is sent unchanged.
         Call<CustomParamListResponse> call = RequestManager.getInstance().getCustomParameterService(activity).fetchCustomParams(teamId, memberTypeCode);
         roasterActivity.networkCalls.add(call);

         call.enqueue(new Callback<CustomParamListResponse>()
         {
            @Override
            public void onFailure(Call<CustomParamListResponse> call, Throwable throwable)
            {
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  if (roasterActivity.swipeRefreshLayout != null)
                  {
                     roasterActivity.swipeRefreshLayout.setRefreshing(false);
                  }
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               // The busy flag must be false before loadTeamDetails runs, or its guard would
               // return at once and the team details would never load.
               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               if (roasterActivity.swipeRefreshLayout != null)
               {
                  roasterActivity.swipeRefreshLayout.setRefreshing(false);
               }
               roasterActivity.hideProgressIndicator();
               Logger.logMessage(TAG, "loadCustomParams(): ERROR Case");
               // Failure still chains to the team details load through loader for the current
               // teamId.
               loader.loadTeamDetails(TeamRoasterActivity.this.teamId);
            }

            @Override
            public void onResponse(Call<CustomParamListResponse> call, Response<CustomParamListResponse> response)
            {
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  if (roasterActivity.swipeRefreshLayout != null)
                  {
                     roasterActivity.swipeRefreshLayout.setRefreshing(false);
                  }
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               if (roasterActivity.swipeRefreshLayout != null)
               {
                  roasterActivity.swipeRefreshLayout.setRefreshing(false);
               }

               Logger.logMessage(TAG, "loadCustomParams(): Success Case");
               if (response != null && response.isSuccessful())
               {
                  CustomParamListResponse playlistResponse = response.body();
                  if (playlistResponse != null)
                  {
                     if (playlistResponse.status == 200)
                     {
                        Logger.logMessage(TAG, "Custom params downloaded");
                        // A null value list counts as empty.
                        ArrayList<String> customParams = null;
                        if (playlistResponse.values != null)
                        {
                           customParams = new ArrayList<String>(playlistResponse.values);
                        }
                        else
                        {
                           customParams = new ArrayList<String>();
                        }

                        if (roasterActivity.customParams == null)
                        {
                           roasterActivity.customParams = new HashMap<String, String>();
                        }
                        else
                        {
                           roasterActivity.customParams.clear();
                        }

                        // Names are kept only for a single selected team; with several, the map
                        // stays empty and no parameter rows are drawn.
                        if (selectedTeamCount == 1)
                        {
                           for (String paramName : customParams)
                           {
                              roasterActivity.customParams.put(paramName, "");
                           }
                        }
                        roasterActivity.hideProgressIndicator();
                     }
                     else
                     {
                        Logger.logMessage(TAG, "loadCustomParams(): Success Case: error case");
                        if (playlistResponse.error != null)
                        {
                           Logger.logMessage(TAG, "code = " + playlistResponse.error.code);
                           Logger.logMessage(TAG, "msg = " + playlistResponse.error.msg);
                        }
                        roasterActivity.hideProgressIndicator();
                     }
                  }
                  else
                  {
                     roasterActivity.hideProgressIndicator();
                  }
               }
               else
               {
                  roasterActivity.hideProgressIndicator();
                  if (response != null)
                  {
                     Logger.logMessage(TAG, "loadCustomParams(): Un-success Case: " + response.message());
                     CommonResponse err = ResponseParser.parseCommonResponse(response.errorBody());
                     if (err != null)
                     {
                        if (err.error != null)
                        {
                           Logger.logMessage(TAG, "code = " + err.error.code);
                           Logger.logMessage(TAG, "msg = " + err.error.msg);
                        }
                     }
                  }
                  else
                  {
                     Logger.logMessage(TAG, "loadCustomParams(): Un-success Case");
                  }
               }

               // Whatever the outcome, the chain continues to the team details, which on success
               // end in renderList and so in renderCustomParams.
               loader.loadTeamDetails(TeamRoasterActivity.this.teamId);
            }
         });
      }

      /**
       * Load the team details for the specified team id
       * @param teamId The team id
       */
      public void loadTeamDetails(final String teamId)
      {
         Logger.logLine(TAG, "loadTeamDetails()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         // Detached: besides lowering the flag, message 0 stops any spinner a swipe started.
         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            handler.sendEmptyMessage(0);
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         // The spinner and progress indicator stay up until the response posts message 0.
         if (swipeRefreshLayout != null)
         {
            swipeRefreshLayout.setRefreshing(true);
         }
         roasterActivity.showProgressIndicator();
         final Resources resources = getResources();

         Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(activity).getTeamDetails(teamId, null);
         roasterActivity.networkCalls.add(call);

         call.enqueue(new Callback<TeamDetailResponse>()
         {
            @Override
            public void onFailure(Call<TeamDetailResponse> call, Throwable throwable)
            {
               // Same detached cleanup as in loadCustomParams, with handler message 0 in place of
               // the refresh reset.
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  handler.sendEmptyMessage(0);
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               handler.sendEmptyMessage(0);
               roasterActivity.hideProgressIndicator();
               Logger.logMessage(TAG, "loadTeamDetails(): ERROR Case");
               if (!call.isCanceled())
               {
                  Bundle bundle = new Bundle(2);
                  // TAG plus the suffix gives the same key text showCustomDialog checks for.
                  bundle.putString(TAG + "#DIALOG_TITLE", resources.getString(R.string.app_name));
                  bundle.putString(TAG + "#DIALOG_MESSAGE", resources.getString(R.string.network_error));
                  showCustomDialog(1, bundle);
               }
            }

            @Override
            public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response)
            {
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  handler.sendEmptyMessage(0);
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               handler.sendEmptyMessage(0);

               Logger.logMessage(TAG, "loadTeamDetails(): Success Case");
               if (response != null && response.isSuccessful())
               {
                  TeamDetailResponse details = response.body();
                  if (details != null)
                  {
                     if (details.status == 200)
                     {
                        Logger.logMessage(TAG, "loadTeamDetails : success 200");
                        // The service is reset after a good response, before rendering is posted.
                        RequestManager.getInstance().resetTeamDetailService();
                        // Rendering happens in CustomHandler on the main thread through message 1.
                        handler.sendMessage(handler.obtainMessage(1, details));
                     }
                     else
                     {
                        Logger.logMessage(TAG, "loadTeamDetails(): Success Case: error case");
                        if (details.error != null)
                        {
                           Logger.logMessage(TAG, "code = " + details.error.code);
                           Logger.logMessage(TAG, "msg = " + details.error.msg);
                           showMessageText(details.error.msg);
                        }
                        roasterActivity.hideProgressIndicator();
                     }
                  }
                  else
                  {
                     roasterActivity.hideProgressIndicator();
                  }
               }
               else
               {
                  roasterActivity.hideProgressIndicator();
                  if (response != null)
                  {
                     Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case: " + response.message());
                     CommonResponse err = ResponseParser.parseCommonResponse(response.errorBody());
                     if (err != null && err.error != null)
                     {
                        Logger.logMessage(TAG, "code = " + err.error.code);
                        Logger.logMessage(TAG, "msg = " + err.error.msg);
                        showMessageText(err.error.msg);
                     }
                     else
                     {
                        showMessageRes(R.string.network_error);
                     }
                  }
                  else
                  {
                     Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case");
                     showMessageRes(R.string.network_error);
                  }
               }
            }
         });
      }

      /**
       * Add parent
       * @param parent
       */
      public void addParent(final ParentDetail parent, final File selectedImage, final String imageFileName)
      {
         Logger.logLine(TAG, "addParent()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         roasterActivity.showProgressIndicator();

         // Without an image the body is JSON; with one it is a multipart request.
         RequestManager.ParentAddApi service = RequestManager.getInstance().getAddParentService(activity);
         if (selectedImage == null)
         {
            // The content type is set on the shared RequestManager before the JSON call is built.
            RequestManager.getInstance().setContentType("application/json");
            Call<CommonResponse> call = service.addParent(parent);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  addParentFailure(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddParentSuccess(response, selectedImage, imageFileName);
               }
            });
         }
         else
         {
            // The image goes as the childImage part; if no part can be built, busy state and
            // progress are undone without a message.
            MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("childImage", selectedImage);
            if (imagePart == null)
            {
               roasterActivity.requestInProgress = false;
               roasterActivity.hideProgressIndicator();
               return;
            }

            // In the multipart form the parent detail travels as one json field holding Gson
            // output.
            HashMap<String, String> props = new HashMap<String, String>();
            Gson gson = new Gson();
            String jsonString = gson.toJson(parent);
            props.put("json", jsonString);
            Call<CommonResponse> call = service.addParentWithFiles(UiUtils.removeNullValues(props), null, imagePart);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  addParentFailure(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddParentSuccess(response, selectedImage, imageFileName);
               }
            });
         }
      }

      /**
       * Add Player
       * @param detail
       */
      public void addPlayer(final MemberDetail detail, final File selectedImage, final String imageFileName)
      {
         Logger.logLine(TAG, "addPlayer()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         roasterActivity.showProgressIndicator();
         HashMap<String, String> params = new HashMap<String, String>();
         // Custom parameter values are read from the form rows only for the member type on a
         // single team; otherwise an empty map is attached.
         if ((roasterActivity.memberType == 1) && teamRows.size() == 1)
         {
            int count = actionButtonsLayout.getChildCount();
            for (int i = 0; i < count; i++)
            {
               View view = actionButtonsLayout.getChildAt(i);
               TextView keyTV = (TextView) view.findViewById(R.id.TextView_key);
               EditText valueET = (EditText) view.findViewById(R.id.EditText_value);
               params.put(keyTV.getText().toString(), valueET.getText().toString().trim());
            }
         }
         detail.customParams = params;

         RequestManager.PlayerAddApi service = RequestManager.getInstance().getAddPlayerService(activity);
         if (selectedImage == null)
         {
            RequestManager.getInstance().setContentType("application/json");
            Call<CommonResponse> call = service.addPlayer(detail);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  handleAddPlayerFailure(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddPlayerSuccess(response, selectedImage, imageFileName);
               }
            });
         }
         else
         {
            // Same multipart shape as addParent, with the image in the playerImage part.
            MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("playerImage", selectedImage);
            if (imagePart == null)
            {
               roasterActivity.requestInProgress = false;
               roasterActivity.hideProgressIndicator();
               return;
            }

            HashMap<String, String> props = new HashMap<String, String>();
            Gson gson = new Gson();
            String jsonString = gson.toJson(detail);
            props.put("json", jsonString);
            Call<CommonResponse> call = service.addPlayer(UiUtils.removeNullValues(props), imagePart);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  handleAddPlayerFailure(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddPlayerSuccess(response, selectedImage, imageFileName);
               }
            });
         }
      }

      /**
       * Must be set before any request; null detaches the helper so callbacks skip view work.
       */
      public void setActivity(Activity activity)
      {
         this.activity = activity;
      }

    }
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayImageOptions;
	private String teamKey;

   /**
    * Same instance as activity, set in onCreate; the later helper methods read state and the busy
    * flag through it.
    */
   TeamRoasterActivity roasterActivity;
   private boolean optionEnabled;
}
