package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for a team's member list and the add-member form. The form's views are bound into this
 * activity's fields by AddPlayerViewHolder, and team data arrives through CustomHandler.
 */
public class TeamRoasterActivity extends BaseActivity   {

    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    String teamId;
    private boolean isMemberOnlyTeam;
    private String teamName;
    private String teamType;
    private String teamCode;
    private String teamIds;
    private String selectedValue;

    private int accessMode = 0;

    private TeamDetailResponse teamDetail;
    TeamRoasterActivity activity;
    private boolean requestInProgress = false;

    private ArrayList<Team> teams;
    private TextView addPlayerText;
    private TextView countryCodeText;
    private TextView detailsHeaderText;
    private TextView detailsTitleText;
    private TextView childLabelText;

    private RelativeLayout emailContainerLayout;
    private RelativeLayout parentFieldsContainer;
    private RelativeLayout addressRow;
    private RelativeLayout cityRow;
    private RelativeLayout emailContainer;

    private TextInputLayout firstNameLayout;
    private TextInputEditText lastNameField;
    private TextInputEditText playerLastNameInput;
    private TextInputEditText emailInput2;
    private TextInputEditText phoneField;
    private TextInputEditText addressField;
    private TextInputEditText cityField;
    private TextInputEditText addressInput;
    private TextInputEditText cityInput;
    private TextInputEditText emergencyNumberInput;
    private TextInputEditText parentFirstNameInput;
    private TextInputEditText parentLastNameInput;
    private TextInputEditText parentEmailInput;
    private TextInputEditText parentPhoneInput;
    private TextInputEditText parent2Phone;
    private TextInputEditText nameInput;
    private TextInputEditText allergiesInput;
    private TextInputEditText parent2EmergencyNumberInput;

    private CheckBox assignAdminBox;
    private CheckBox memberProfilePrivacy;
    private CheckBox emailNotificationBox;
    private CheckBox adminCheck;
    private CheckBox emailOptInCheckBox;
    private CheckBox emailNotifyCheck;
    private CheckBox emailCheckBox;
    private CheckBox parent2EmailNotification;

    private Button submitButton;
    private Button actionButton;
    private Button addButton;
    private Button addParent2Button;
    private Button addChildButton;

    private ImageView photoView;
    private LinearLayout customParamsContainer;
    private HashMap<String, String> customParams;

    // Which email field the contact picker result is written to
    private boolean canEdit;
    private boolean isCcEmailTarget;
    private boolean isNew;

    private boolean isAdmin;
    private RelativeLayout childInfoLayout;

    /**
     * Binds the form's views into the activity's own fields instead of keeping them in the holder.
     * Constructing a second holder therefore replaces the references the whole activity uses.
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
            emailInput2 = (TextInputEditText) view.findViewById(R.id.TextInputEditText_player_email);
            emailInput2.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String trim = editable.toString().trim();
                    // The member's admin box is usable only when the current user is an admin and
                    // the trimmed email is valid. In every other case, including a cleared field,
                    // the box is unchecked before it is disabled, so a disabled box never stays
                    // checked.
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
            view.findViewById(R.id.TextView_select_email).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The keyboard is hidden whether or not the permission is granted. On denial
                    // only a log line is written and the typed email is left as it is.
                    UiUtils.hideKeyboardOnly((Activity) TeamRoasterActivity.this.activity, emailInput2);
                    TeamRoasterActivity.this.checkPermissionAndRun(R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, "android.permission.READ_CONTACTS", new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Logger.logLine("TeamRoasterActivity", "onGranted()");
                            // After each grant exactly one of canEdit, isCcEmailTarget and isNew
                            // is true: canEdit for the member email, isCcEmailTarget for the first
                            // parent's email, isNew for the second parent's. All three are set on
                            // every grant so a flag left from an earlier pick cannot point at the
                            // wrong field.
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
            parentEmailInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String trim = editable.toString().trim();
                    // Unlike the member email, this does not depend on isAdmin. Any valid parent
                    // email enables the box, and an empty or invalid one unchecks and disables it.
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
            submitButton = (Button) view.findViewById(R.id.Button_edit_child_info);
            childInfoLayout = (RelativeLayout) view.findViewById(R.id.child_layout);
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
                            // Only isCcEmailTarget is left true, marking the first parent's email
                            // field.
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
                            // Only isNew is left true, marking the second parent's email field.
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
            // This listener reads addParent2Button, which is assigned a few lines below. That
            // works because the listener only runs on a click, after the constructor has finished.
            // The second parent's button appears only once the first parent's fields are shown, so
            // the second parent can never be shown before the first.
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
                    // The button hides itself, so the second parent's fields are revealed once and
                    // nothing here hides them again.
                    addressRow.setVisibility(View.VISIBLE);
                    addParent2Button.setVisibility(View.GONE);
                }
            });
            addButton = (Button) view.findViewById(R.id.Button_add_custom_parameter);
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // When the feature check fails for this teamId, nothing is saved and no screen
                    // opens.
                    if (LicenceManager.checkFeatureAvailable(activity, "teamCustomParams", teamId)) {
                        // Keep the values typed so far before opening the custom parameter screen
                        if (customParams != null) {
                            // The map is rebuilt from the rows on screen. Each row's label is the
                            // key and its trimmed value is the entry. When two rows share a label,
                            // only the later value is kept. If the map is null nothing is kept,
                            // and if the container is null the map is left empty.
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
                        intent.putExtra("AddCustomParamsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                        intent.putExtra("AddCustomParamsActivity#MEMBER_TYPE", "2");
                        // The result comes back to onActivityResult with request code 4.
                        startActivityForResult(intent, 4);
                    }
                }
            });
            customParamsContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_custom_param_container);
            countryCodeText = (TextView) view.findViewById(R.id.TextView_custom_param_header);
        }
    }

    /**
     * Holds the activity weakly and drops messages once it is gone. A what of 0 stops the
     * pull-down refresh spinner, and a what of 1 renders the team detail carried in obj. Any other
     * value is ignored.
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
            // A null message does nothing beyond the log line above.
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
                        // The field is overwritten before the null check, so a response without a
                        // team replaces any earlier detail, while teamId, teamName and the other
                        // team fields keep their previous values.
                        teamDetail = (TeamDetailResponse) message.obj;
                        Resources resources = this.activityRef.get().getResources();
                        // With no detail or no team, a dialog is shown and the progress dialog is
                        // dismissed. The team fields, the application's PersonWrapper and the list
                        // are left as they were.
                        if (teamDetail == null || teamDetail.team == null) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("TeamRoasterActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                            bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE", resources.getString(R.string.no_team_found));
                            showCustomDialog(1, bundle);
                            TeamRoasterActivity.this.activity.dismissProgressDialog();
                            return;
                        }
                        // The team fields and the application's PersonWrapper are updated before
                        // renderList() runs. The progress dialog is dismissed only after that, on
                        // this path and on the not-found path alike.
                        teamId = teamDetail.team.teamId;
                        teamCode = teamDetail.team.code;
                        teamName = teamDetail.team.name;
                        teamType = teamDetail.team.sport;
                        isMemberOnlyTeam = teamDetail.team.memberOnly;
                        ((MainApplication) TeamRoasterActivity.this.activity.getApplication()).setPersonWrapper(new PersonWrapper(teamDetail.team));
                        renderList();
                        TeamRoasterActivity.this.activity.dismissProgressDialog();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public class AddParentHelper {
        private Activity hostActivity;

        /**
         * In both branches it dismisses the progress dialog and clears requestInProgress on the
         * activity, so another add can start. When hostActivity is null it stops there with no
         * dialog. Otherwise it also logs the error and shows the network-failure dialog unless
         * suppressDialog is true.
         */
        private void addParentFailure(boolean suppressDialog) {
            Logger.logLine("TeamRoasterActivity", "addParentFailure()");
            if (TeamRoasterActivity.this.activity != null && this.hostActivity == null) {
                TeamRoasterActivity.this.activity.dismissProgressDialog();
                TeamRoasterActivity.this.activity.requestInProgress = false;
            }
            if (this.hostActivity == null) {
                return;
            }
            TeamRoasterActivity.this.activity.dismissProgressDialog();
            TeamRoasterActivity.this.activity.requestInProgress = false;
            Logger.logMessage("TeamRoasterActivity", "addParent(): ERROR Case");
            if (!suppressDialog) {
                Bundle bundle = new Bundle(2);
                bundle.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.getResources().getString(R.string.app_name));
                bundle.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.getResources().getString(R.string.network_error_parent_info_update_failed));
                TeamRoasterActivity.this.showCustomDialog(1, bundle);
            }
        }

    }

}
