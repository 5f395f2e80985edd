package com.brirorix.instateam.ui.phone;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class TeamRoasterActivity extends BaseActivity {

    /**
     * Request codes 1 to 5 must stay distinct, because onActivityResult dispatches on them.
     */
    protected static final int ADD_CUSTOM_PARAMS                    = 4;

    /**
     * Extra keys carry the class name as a prefix. The same keys are used for intent extras and
     * saved instance state.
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
    private static final String DIALOG_MESSAGE                      = "TeamRoasterActivity#DIALOG_MESSAGE";
    private static final String DIALOG_TITLE                        = "TeamRoasterActivity#DIALOG_TITLE";

    private static final int TAKE_PHOTO_FROM_CAMERA                 = 1;
    private static final int GET_PHOTO_FROM_GALLERY                 = 2;
    private static final int PICTURE_CROP                           = 3;
    private static final int ADD_PLAYER_FROM_TEAM                   = 5;

    /**
     * Dialog ids are separate from request codes, so reusing the value 1 does not clash.
     */
    private static final int DIALOG_ERROR                           = 1;

    /**
     * These values select the branches of updateViewForMemberType. Any other value leaves only the
     * common baseline and the team-count rules.
     */
    private static final int MEMBER_TYPE_MEMBER                     = 1;
    private static final int MEMBER_TYPE_GROUP_ADMIN                = 2;
    private static final int MEMBER_TYPE_OTHER                      = 3;
    private static final int MEMBER_TYPE_PARENT                     = 4;

    TeamRoasterActivity activity;

    private Button submitButton;
    private TextInputEditText parentFirstNameInput;
    private TextInputEditText parentLastNameInput;
    private TextInputEditText parentEmailInput;
    private TextInputEditText parentPhoneInput;
    private TextInputEditText emergencyNumberInput;

    private Button addChildButton;
    private CustomHandler handler;
    private boolean playerNoImage;
    private RelativeLayout childInfoLayout;
    private RelativeLayout parentFieldsContainer;
    private TextInputLayout firstNameLayout;
    private RelativeLayout addressRow;
    private RelativeLayout cityRow;
    private TextView emptyText;
    private boolean isImageFromCamera;
    private String avatarFileName;
    private boolean isPlayerImageFromCamera;
    private TeamDetailResponse teamDetail;
    String teamId;
    private String teamIds;
    private String teamName;
    private String teamType;
    private String teamCategory;
    private int memberType;
    private int adminTeamCount = 0;
    private Button addButton;

    private boolean isMemberOnlyTeam;

    private LinearLayout actionButtonsLayout;
    private Button actionButton;
    private boolean customParamsAdded;
    private ArrayList<String> customParamsList;
    private CheckBox adminCheck;
    private ImageView addTeamImage;

    private HorizontalScrollView addTeamScroll;
    private RelativeLayout emailContainer;
    private TextView addPlayerText;
    private TextView detailsHeaderText;
    private boolean childAdded;
    private String playerFirstName;
    private String playerLastName;
    private CheckBox privateProfileCheckBox;
    private CheckBox emailNotifyCheck;
    private String playerId;
    private TextView detailsTitleText;
    private Button addParent2Button;
    private TextView countryCodeText;
    private String teamCode;
    private boolean hasChanged;
    private RelativeLayout teamSelectionContainer;
    private ArrayList<Team> teams;
    private ArrayList<Team> adminTeams;
    private int selectedTeamCount = 0;
    private boolean isAdmin;
    private TextView addTeamText;
    private RosterRequester loader;

    /**
     * Validates the parent form in order and stops at the first failure with an error dialog. When
     * all checks pass, it sends the parent, the child and the selected teams to the presenter.
     */
    private void updateParentInfo() {
        Logger.logMessage("TeamRoasterActivity", "updateParentInfo()");

        // The keyboard is hidden before validation moves focus to a failing field.
        UiUtils.hideKeyboardAndRestore(this, parentFirstNameInput);

        final String parentFirstName = parentFirstNameInput.getText().toString().trim();
        final String parentLastName = parentLastNameInput.getText().toString().trim();
        final String parentEmail = parentEmailInput.getText().toString().trim();
        final String parentPhone = parentPhoneInput.getText().toString().trim();
        final String emergencyNumber = emergencyNumberInput.getText().toString().trim();

        if (TextUtils.isEmpty(parentFirstName)) {
            parentFirstNameInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_first_name));
            showCustomDialog54(DIALOG_ERROR, args);
            return;
        }

        if (TextUtils.isEmpty(parentLastName)) {
            parentLastNameInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_last_name));
            showCustomDialog54(DIALOG_ERROR, args);
            return;
        }

        // A malformed address is reported before a missing one. Together with the next check this
        // makes the email required, even though it is trimmed and tested for emptiness like the
        // optional fields.
        if (!TextUtils.isEmpty(parentEmail) && !EmailUtils.isValidEmail(parentEmail, false)) {
            parentEmailInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
            showCustomDialog54(DIALOG_ERROR, args);
            return;
        }

        if (TextUtils.isEmpty(parentEmail)) {
            parentEmailInput.requestFocus();
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_missing_in_roster_add_parent));
            showCustomDialog54(DIALOG_ERROR, args);
            return;
        }

        // A child counts as given if any one of id, first name or last name is present. Only when
        // all three are empty is the parent refused.
        if (TextUtils.isEmpty(playerId) && TextUtils.isEmpty(playerFirstName) && TextUtils.isEmpty(playerLastName)) {
            Bundle args = new Bundle(2);
            args.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            args.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_child_info));
            showCustomDialog54(DIALOG_ERROR, args);
            return;
        }

        ParentDetail parentDetail = new ParentDetail();

        final Set<String> teamIdsSet = activity.teamRows.keySet();
        // Team ids are joined in the key set's iteration order, e.g. keys "12" and "34" give
        // "12,34". An empty key set gives an empty string.
        parentDetail.teamId = TextUtils.join(",", teamIdsSet.toArray(new String[teamIdsSet.size()]));
        parentDetail.parentFirstName = parentFirstName;
        parentDetail.parentLastName = parentLastName;

        // Optional fields are assigned only when non-empty, so blank input leaves the model's own
        // default in place.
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

        // The two flags are sent as the strings "true" or "false", while assignAdmin stays a
        // boolean.
        parentDetail.parentPrivateProfile = String.valueOf(privateProfileCheckBox.isChecked());
        parentDetail.parentEmailNotification = String.valueOf(emailNotifyCheck.isChecked());
        parentDetail.assignAdmin = adminCheck.isChecked();

        // A null file is passed when no child avatar name came back from the child picker.
        File avatarFile = null;
        if (!TextUtils.isEmpty(avatarFileName)) {
            avatarFile = getImageFile(avatarFileName);
        }

        // The joined team id string is passed both inside the detail and as its own argument.
        getRosterPresenter().addParent(parentDetail, avatarFile, parentDetail.teamId);
    }

    private void updateViewForMemberType() {
        // Fields are reset and a common baseline is applied first. Each member type branch then
        // only changes what differs from it.
        resetAllFields2();
        final Resources res = activity.getResources();
        privateProfileCheckBox.setVisibility(View.VISIBLE);

        firstNameLayout.setVisibility(View.VISIBLE);

        cityRow.setVisibility(View.VISIBLE);

        detailsHeaderText.setText(R.string.parent_details_optional);
        this.addressRow.setVisibility(View.GONE);

        this.addParent2Button.setVisibility(View.GONE);

        this.addChildButton.setVisibility(View.GONE);

        if (memberType == MEMBER_TYPE_GROUP_ADMIN) {

            addPlayerText.setTextColor(res.getColor(R.color.primary_color));
            if (!TextUtils.isEmpty(teamCategory)) {
                // Both sides are lowercased and also compared ignoring case, so any casing of
                // "Sport" or "School" matches. Any other category, or none, falls back to
                // organizer.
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
            // Tapping the label forwards to the image's click handler. The listener is set again
            // on each call because the single-admin-team case below clears it.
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

            // The country code shows only if its tag is the string "visible". A null tag hides it.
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

            adminCheck.setVisibility(View.GONE);
        } else if(memberType == MEMBER_TYPE_PARENT) {
            addPlayerText.setTextColor(res.getColor(R.color.primary_color));
            addPlayerText.setText(R.string.parent);
            detailsHeaderText.setText(res.getString(R.string.parent) + " " + res.getString(R.string.title_details));
            emailContainer.setVisibility(View.GONE);
            parentFieldsContainer.setVisibility(View.VISIBLE);

            // A parent needs a child before submitting. With no child name yet, only the picker
            // button is shown, and its result comes back under ADD_PLAYER_FROM_TEAM.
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
                // Submit delegates to the child info layout's own click handler, so both paths run
                // the same action.
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        childInfoLayout.performClick();
                    }
                });

                renderChildInfo5();
            }

            addPlayerText.requestFocus();

            // With exactly one selected team there is nothing to choose, so the team container is
            // hidden for parents.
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

        // With exactly one administered team, the name is shown as plain text and the team picker
        // and its click action are removed.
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
            // With at most one selected team, only ordinary members get the add and action buttons
            // and the country code.
            if(memberType == MEMBER_TYPE_MEMBER) {
                addButton.setVisibility(View.VISIBLE);
                actionButtonsLayout.setVisibility(View.VISIBLE);
                countryCodeText.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
                actionButtonsLayout.setVisibility(View.GONE);
                countryCodeText.setVisibility(View.GONE);
            }

            teamSelectionContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("TeamRoasterActivity", "onActivityResult()");

        // The presenter is bound to this instance before any result is handled.
        activity = this;
        getRosterPresenter().setActivity(activity);

        if(activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        File image = null;
        if (requestCode == TAKE_PHOTO_FROM_CAMERA && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");

            isImageFromCamera = true;
            image = createImageFile();

            // If no image file could be created, the crop step is skipped and the camera result is
            // dropped.
            if(image != null && image.getPath() != null) {
                MediaUtils.prepareImageForCrop(image, activity);
                //launch crop activity
                Intent intent = new Intent(activity, CropImage.class);
                intent.putExtra("image-path", image.getPath());
                intent.putExtra("scale", true);
                // Aspect 1:1 asks the crop screen for a square image.
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, PICTURE_CROP);
            }
        } else if (requestCode == GET_PHOTO_FROM_GALLERY && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");

            isImageFromCamera = false;
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    image = createImageFile();
                    if(image != null && image.getPath() != null) {
                        // The gallery content is copied into a local file first, because the crop
                        // screen is given a file path rather than the content Uri.
                        FileSystemHelper.copyStreamToFile2(activity.getContentResolver().openInputStream(imageUri), image.getPath());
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
            // Only the change flag is set here; no file is read.
            hasChanged = true;
        } else if (requestCode == ADD_CUSTOM_PARAMS && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): ADD_CUSTOM_PARAMS");
            if (data != null) {
                // The list may be null if the extra is absent, yet the flag is still set.
                customParamsList = data.getStringArrayListExtra("com.brirorix.instateam.MEMBER_CUSTOM_PARAMETERS_LIST");
                customParamsAdded = true;
            }

        } else if (requestCode == ADD_PLAYER_FROM_TEAM && resultCode == RESULT_OK) {
            Logger.logMessage("TeamRoasterActivity", "onActivityResult(): REQUEST_CODE_ADD_CHILD");
            if (data != null) {
                if(data.getExtras() != null) {
                    // Keys missing from the extras leave the names and id null and the booleans
                    // false.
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

        // The superclass sees every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("TeamRoasterActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_roaster);

        activity = this;
        // This default survives only when there is neither saved state nor intent extras. Both
        // restore paths overwrite it with getInt.
        memberType = MEMBER_TYPE_MEMBER;

        if (savedInstanceState != null) {
            // Only saved state restores teamId and the member-only flag. On a fresh start, teamId
            // comes from the team matching below.
            this.teamId = savedInstanceState.getString(TEAM_ID);
            this.teamIds = savedInstanceState.getString(TEAM_IDS);
            this.teamCode = savedInstanceState.getString(TEAM_CODE);
            this.teamName = savedInstanceState.getString(TEAM_NAME);
            this.teamType = savedInstanceState.getString(TEAM_TYPE);
            this.teamCategory = savedInstanceState.getString(TEAM_CATEGORY);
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
                    this.memberType = args.getInt(TeamRoasterActivity.MEMBER_TYPE);
                    this.isAdmin = args.getBoolean(TeamRoasterActivity.IS_ADMIN);
                }
            }
        }

        // Turned into "" so the split below cannot fail on a missing extra.
        if (this.teamIds == null) {
            this.teamIds = "";
        }

        this.handler = new CustomHandler(this);

        this.loader = new RosterRequester();
        this.loader.setActivity(this);

        initActionBarItems();

        // A comma list such as "12,34" gives ["12", "34"]. The "" default gives a single empty
        // entry, so the list is never empty and the isEmpty check below never skips the loop body.
        ArrayList<String> selectedTeams = new ArrayList<String>(Arrays.asList(this.teamIds.split(",")));
        ArrayList<Team> allTeams = ((MainApplication)getApplication()).getTeams();

        this.teams = new ArrayList<Team>();
        this.adminTeams = new ArrayList<Team>();

        if (allTeams != null) {
            for (Team team : allTeams) {
                if (!selectedTeams.isEmpty()) {
                    // Selected teams are marked on the objects returned by the application and
                    // collected in the order of that list.
                    if (selectedTeams.contains(team.teamId)) {
                        team.isSelected = true;
                        this.teams.add(team);
                    }
                }
                // A team counts as administered if any one of these privilege flags is set. This
                // is counted over all of the application's teams, not only the selected ones.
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

        // Only with exactly one selected team are teamId set and the team detail requested. With
        // none or several, teamId keeps whatever saved state gave it, or stays null.
        selectedTeamCount = this.teams.size();

        if (selectedTeamCount == 1) {
            this.teamId = this.teams.get(0).teamId;
            this.loader.loadTeamDetail(this.teamId);
        }

        bindViews111();
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

}
