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

/**
 * This activity is used to show team roaster for selected team or teams.
 * <p/>
 * It also allows to add player(s) to team.
 */

public class TeamRoasterActivity extends BaseActivity {

  private static final String MODULE = "TeamRoasterActivity";

  /**
   * Entry of the roster list: a person, a category title or a flag row.
   */
  public class RosterItem {
    public boolean flag = false;
    public boolean hasName = false;
    public String name = "";
    /**
     * Null for name and flag rows.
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
      // A null or empty title is stored as "", so name is never null.
      this.name = (TextUtils.isEmpty(name)) ? "" : name;
    }
  }

  private GeneralSwipeRefreshLayout swipeRefreshLayout;
  private TextInputEditText lastNameInput;
  private TextInputEditText firstNameInput;
  private TextInputEditText emailInput;
  private TextInputEditText phoneInput;
  private TextInputLayout firstNameLayout;
  TeamRoasterActivity activity;
  private TextInputEditText addressInput;
  private Bitmap photo;
  private TextInputEditText cityInput;
  private boolean hasPhoto;
  private TextInputEditText allergiesInput;
  private ImageView photoView;
  private String teamRole;
  private CheckBox emailNotificationBox;
  String teamId;
  private CheckBox assignAdminBox;
  private String teamName;
  private CheckBox profilePrivacyBox;
  private String teamCode;
  /**
   * Coach's first name.
   */
  private TextInputEditText coachFirstNameInput;
  private String teamType;
  private TextInputEditText coachLastNameInput;
  private String photoUrl;
  private TextInputEditText coachEmailInput;
  private String avatarFileName;
  private TextInputEditText coachPhoneInput;
  private String coachPhone;
  private TextInputEditText coachEmergencyNumberInput;
  private String teamCategory;
  private CheckBox coachProfilePrivacyBox;
  private String teamIds;
  /**
   * CheckBox instance for coach email notification.
   */
  private CheckBox coachEmailNotificationBox;
  private boolean isAdmin;
  /**
   * CheckBox instance for making the coach an admin.
   */
  private CheckBox coachAssignAdminBox;
  private int memberType;
  private TextInputEditText parentFirstNameInput;
  private boolean canEdit;
  private TextInputEditText parentLastNameInput;
  private boolean isNew;
  private TextInputEditText parentEmailInput;
  private boolean hasMore;
  private TextInputEditText parentPhoneInput;
  private boolean isSearching;
  private TextInputEditText parentEmergencyNumberInput;
  private boolean isMemberOnlyTeam;
  private CheckBox parentEmailNotificationBox;
  private boolean childAdded;
  private CheckBox parentAssignAdminBox;
  private boolean hasChanged;
  private TextView countryCodeText;
  private RelativeLayout childInfoLayout;
  private TextView detailsHeaderText;
  private boolean customParamsAdded;
  private TextView detailsTitleText;
  private boolean requestInProgress;
  private RelativeLayout emailContainerLayout;
  private boolean isCoachMode;
  private RosterRequester requester;
  private RelativeLayout parentFieldsContainer;
  /**
   * ImageLoader instance to load Person / team image
   */
  private ImageLoader imageLoader;
  private RelativeLayout addressRow;
  private DisplayImageOptions personImageOptions;
  private RelativeLayout cityRow;
  private DisplayImageOptions groupImageOptions;
  private RelativeLayout emergencyNumberLayout;
  private CustomHandler handler;
  private Button addButton;
  private RosterAdapter rosterAdapter;
  private Button actionButton;
  private TeamDetailResponse teamDetail;
  private Button submitButton;
  private ArrayList<Person> people;
  private Button addParent2Button;
  private ArrayList<String> customParamsList;
  private Button addChildButton;
  /**
   * Reference of HashMap to store other user's custom params.
   */
  private HashMap<String, String> customParams;
  private LinearLayout actionButtonsLayout;
  private ArrayList<Team> adminTeams;
  private TextView emptyText;
  private ArrayList<Team> teams;
  private TextView addPlayerText;
  private TeamListAdapter teamListAdapter;
  private ImageView addTeamImage;
  private TextView addTeamText;
  private HorizontalScrollView addTeamScroll;
  private CheckBox selectAllCheckBox;
  private CustomRecyclerView playerList;
  private NpaLinearLayoutManager layoutManager;
  AlertDialog dialog;
  private boolean photoChanged = false;
  private int selectedTeamCount = 0;
  private int accessMode = 0;
  /**
   * Selected teams, keyed by team id.
   */
  private HashMap<String, RelativeLayout> teamRows = new HashMap<>();

  private void addPlayerToRoasterList() {
    Logger.logMessage(MODULE, "addPlayerToRoasterList()");
    UiUtils.hideKeyboard(this, firstNameInput);
    // This check runs before any field validation for every member type, since a member cannot be
    // added without a selected team.
    if (teamRows.isEmpty()) {
      Bundle bundle = new Bundle(2);
      bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
          getResources().getString(com.brirorix.instateam.R.string.app_name));
      bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
          getResources().getString(com.brirorix.instateam.R.string.msg_team_missing));
      showAlert(1, bundle);
      return;
    }
    // The member type picks the flow: 2 ends in a coach request, 3 in a parent request, 1 in a
    // player request and 4 in a child request. Any other value does nothing. Type 4 skips all
    // field validation and the duplicate check. Type 1 accepts a blank email and rejects only a
    // malformed one, while types 2 and 3 require an email.
    int type = memberType;
    if (type == 2) {
      // Coach fields come from the coach inputs, while the other member types read the shared name
      // and email inputs.
      String firstName = coachFirstNameInput.getText().toString().trim();
      String lastName = coachLastNameInput.getText().toString().trim();
      String email = coachEmailInput.getText().toString().trim();
      if (TextUtils.isEmpty(firstName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_first_name));
        showAlert(1, bundle);
        return;
      }
      if (TextUtils.isEmpty(lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_last_name));
        showAlert(1, bundle);
        return;
      }
      // A malformed email is rejected before the blank check, so an empty field gets the "enter
      // email" message and not the "invalid" one.
      if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));
        showAlert(1, bundle);
        return;
      }
      if (TextUtils.isEmpty(email)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_email));
        showAlert(1, bundle);
        return;
      }
      // Names are compared after trimming and without regard to case. On a match the duplicate
      // alert is shown and no request is sent.
      if (isDuplicatePlayer(firstName, lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.roster_duplicate_player_entry_msg));
        showAlert(45, bundle);
      } else {
        // Reached only after both names and a well-formed email are present and no roster entry
        // has the same names.
        prepareAddCoachRequest();
      }
    } else if (type == 3) {
      String firstName = firstNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(firstName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_first_name));
        showAlert(29, bundle);
        return;
      }
      String lastName = lastNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_last_name));
        showAlert(30, bundle);
        return;
      }
      String email = emailInput.getText().toString().trim();
      if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));
        showAlert(1, bundle);
        return;
      }
      if (TextUtils.isEmpty(email)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_email));
        showAlert(1, bundle);
        return;
      }
      if (isDuplicatePlayer(firstName, lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.roster_duplicate_player_entry_msg));
        showAlert(45, bundle);
      } else {
        // Reached only after both names and a well-formed email are present and no roster entry
        // has the same names.
        prepareAddParentRequest();
      }
    } else if (type == 1) {
      String firstName = firstNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(firstName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_first_name));
        showAlert(29, bundle);
        return;
      }
      String lastName = lastNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.enter_member_last_name));
        showAlert(30, bundle);
        return;
      }
      String email = emailInput.getText().toString().trim();
      if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));
        showAlert(1, bundle);
        return;
      }
      if (isDuplicatePlayer(firstName, lastName)) {
        Bundle bundle = new Bundle(2);
        bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
            getResources().getString(com.brirorix.instateam.R.string.app_name));
        bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
            getResources().getString(com.brirorix.instateam.R.string.roster_duplicate_player_entry_msg));
        showAlert(45, bundle);
      } else {
        // Reached only after both names are present, any email given is well-formed, and no roster
        // entry has the same names.
        prepareAddPlayerRequest();
      }
    } else if (type == 4) {
      prepareAddChildRequest();
    }
  }

  private void bindViews() {
    Logger.logDebug(MODULE, "bindViews()");
    addTeamScroll = (HorizontalScrollView) findViewById(com.brirorix.instateam.R.id.HorizontalFlowLayout_add_team);
    addTeamText = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_add_team_text);
    addTeamImage = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_add_team_plus);
    addTeamImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The selection dialog opens only when the team list is non-empty; otherwise a toast is
        // shown.
        if (teams.size() > 0) {
          showTeamSelectionDialog(teams);
        } else {
          ToastUtils.showToast(com.brirorix.instateam.R.string.toast_msg_no_team_selected, activity, true);
        }
      }
    });
    addTeamText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The text forwards to the plus image so both share one click handler.
        addTeamImage.performClick();
      }
    });
    playerList = (CustomRecyclerView) findViewById(com.brirorix.instateam.R.id.recycler_view_player_list);
    layoutManager = new NpaLinearLayoutManager(this);
    playerList.setLayoutManager(layoutManager);
    swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(com.brirorix.instateam.R.id.swipe_refresh_layout);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // A refresh fetches only when exactly one team is selected. With zero or several teams the
        // gesture does nothing. The loop then leaves selectedTeamId holding that single key.
        if (teamRows.size() == 1) {
          Logger.logMessage(MODULE, "onRefresh()");
          String selectedTeamId = null;
          Iterator<String> iterator = teamRows.keySet().iterator();
          while (iterator.hasNext()) {
            selectedTeamId = iterator.next();
          }
          getRequester().fetchRoster(selectedTeamId);
        }
      }
    });
    swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
      @Override public boolean canChildScrollUp() {
        int itemCount = (rosterAdapter != null) ? rosterAdapter.getItemCount() : 0;
        // Returning true means the list can still scroll up, which blocks the pull-to-refresh
        // gesture. It returns true when a non-empty list's first row is not fully visible, when an
        // empty list reports a later position as first, or when the first child sits below the top
        // edge.
        return (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
            || (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
            || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
      }
    });
    swipeRefreshLayout.setColorSchemeResources(com.brirorix.instateam.R.color.accent_color);
    // The roster request is delayed 300 ms and skipped if the activity is finishing or the
    // activity field is still null by then, so no request starts for a closing screen.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (activity != null && !activity.isFinishing()) {
          initRosterRequest();
        }
      }
    }, 300L);
    showTeams(adminTeams);
    findViewById(com.brirorix.instateam.R.id.root_view_team_roaster).setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent event) {
        UiUtils.hideKeyboard(TeamRoasterActivity.this, firstNameInput);
        // Returning false lets the touch continue to child views after the keyboard is hidden.
        return false;
      }
    });
  }

  /**
   * The camera permission is requested first, and the storage permission only after the camera is
   * granted. Denying either one ends the flow without a message.
   */
  private void openCamera() {
    checkAndRequestPermission(com.brirorix.instateam.R.string.permission_for_camera,
        com.brirorix.instateam.R.string.need_to_allow_access_to_camera,
        com.brirorix.instateam.R.string.permission_toast_for_camera, "android.permission.CAMERA",
        new BaseActivity.PermissionCallback() {
          @Override public void onGranted() {
            checkAndRequestPermission(com.brirorix.instateam.R.string.permission_for_storage,
                com.brirorix.instateam.R.string.need_to_allow_access_to_storage,
                com.brirorix.instateam.R.string.permission_toast_for_storage,
                "android.permission.WRITE_EXTERNAL_STORAGE", new BaseActivity.PermissionCallback() {
                  @Override public void onGranted() {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File file = createChildImageFile();
                    // When no file could be obtained, createChildImageFile has already shown the
                    // storage alert and the camera is not launched.
                    if (file != null) {
                      if (Build.VERSION.SDK_INT >= 24) {
                        intent.putExtra("output",
                            FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file));
                      } else {
                        intent.putExtra("output", Uri.fromFile(file));
                      }
                      // Request code 1 here and 2 for the gallery pick are what tell the two image
                      // results apart.
                      startActivityForResult(intent, 1);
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
   * Returns true only when both names match an existing person, ignoring case. Blank input names,
   * a null people list, null entries and people missing either name never match.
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

  private void dismissAlertDialog() {
    // Does nothing when no dialog has been created.
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Created on first use and reused afterwards.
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
    // One stroke colour and width are shared by the person and group options.
    Integer strokeColor = -3355444;
    if (isPerson) {
      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
      builder.C(com.brirorix.instateam.R.drawable.ic_action_person);
      builder.B(com.brirorix.instateam.R.drawable.ic_action_person);
      builder.A(com.brirorix.instateam.R.drawable.ic_action_person);
      builder.v(true);
      builder.w(true);
      builder.displayer(new CircleBitmapDisplayer(strokeColor, 1.0F));
      builder.bitmapConfig(Bitmap.Config.ARGB_8888);
      // Each call builds new options and replaces the stored person options.
      personImageOptions = builder.build();
      return personImageOptions;
    }
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.C(com.brirorix.instateam.R.drawable.ic_action_group);
    builder.B(com.brirorix.instateam.R.drawable.ic_action_group);
    builder.A(com.brirorix.instateam.R.drawable.ic_action_group);
    builder.v(true);
    builder.w(true);
    builder.displayer(new CircleBitmapDisplayer(strokeColor, 1.0F));
    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
    // Each call builds new options and replaces the stored group options.
    groupImageOptions = builder.build();
    return groupImageOptions;
  }

  /**
   * Created on first use, so every roster call goes through one requester instance.
   */
  private RosterRequester getRequester() {
    if (requester == null) {
      requester = new RosterRequester();
    }
    return requester;
  }

  private void pickImageFromGallery() {
    checkAndRequestPermission(com.brirorix.instateam.R.string.permission_for_storage,
        com.brirorix.instateam.R.string.need_to_allow_access_to_storage,
        com.brirorix.instateam.R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE",
        new BaseActivity.PermissionCallback() {
          @Override public void onGranted() {
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            startActivityForResult(intent, 2);
          }

          @Override public void onDenied() {
          }
        });
  }

  /**
   * Returns the app file named childImage with a jpg extension. When none can be obtained, it
   * shows the no-storage alert (id 12) and returns null.
   */
  private File createChildImageFile() {
    File file = FileSystemHelper.getAppFile(this, "childImage", "jpg");
    if (file != null) {
      return file;
    }
    Bundle bundle = new Bundle(2);
    bundle.putString("TeamRoasterActivity#DIALOG_TITLE",
        getResources().getString(com.brirorix.instateam.R.string.app_name));
    bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE",
        getResources().getString(com.brirorix.instateam.R.string.dialog_message_no_sd_card));
    showAlert(12, bundle);
    return null;
  }

  /**
   * Returns null without an alert for a blank name or a file that does not exist yet. The
   * no-storage alert is shown only when no app file could be obtained at all.
   */
  private File getImageFile(String fileName) {
    if (TextUtils.isEmpty(fileName)) {
      return null;
    }
    File file = FileSystemHelper.getAppFile(this, fileName, "jpg");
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
    showAlert(12, bundle);
    return null;
  }

  private void initActionbarItems() {
    Logger.logMessage(MODULE, "initActionbarItems()");
    n().u(true);
  }

  private void prepareAddCoachRequest() {
    Logger.logDebug(MODULE, "prepareAddCoachRequest()");
    String firstName = coachFirstNameInput.getText().toString().trim();
    String lastName = coachLastNameInput.getText().toString().trim();
    String email = coachEmailInput.getText().toString().trim();
    String phone = coachPhoneInput.getText().toString().trim();
    String emergencyNumber = coachEmergencyNumberInput.getText().toString().trim();
    HashMap<String, String> map = new HashMap<>();
    // The team ids are read through the activity field, which must already be set when this runs.
    Set<String> set = activity.teamRows.keySet();
    // Team ids are joined with commas in HashMap iteration order, which is not fixed. For example,
    // the keys "7" and "12" may give either "7,12" or "12,7".
    map.put("teamId", TextUtils.join(",", set.toArray(new String[set.size()])));
    map.put("firstName", firstName);
    map.put("lastName", lastName);
    // Blank optional fields are left out of the map, so they are never sent as empty strings.
    if (!TextUtils.isEmpty(email)) {
      map.put("email", email);
    }
    if (!TextUtils.isEmpty(phone)) {
      map.put("phone", phone);
    }
    if (!TextUtils.isEmpty(emergencyNumber)) {
      map.put("emergencyNumber", emergencyNumber);
    }
    // emailNotification is always sent, as the string "true" or "false".
    map.put("emailNotification", "" + coachEmailNotificationBox.isChecked());
    // assignAdmin is sent only when the email passes this check and the box is ticked. Otherwise
    // the key is left out rather than sent as "false".
    if (EmailUtils.isValidEmail(email, true) && coachAssignAdminBox.isChecked()) {
      map.put("assignAdmin", "true");
    }
    getRequester().addTeamMember(map);
  }
}
