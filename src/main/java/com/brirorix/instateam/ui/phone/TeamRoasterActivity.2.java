package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.MemberDetail;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Screen for adding a player with up to two parents, or another member, to one or more selected
 * teams shown as chips. It also lets the user pick a linked child.
 */
public class TeamRoasterActivity extends BaseActivity {
    private static final String DIALOG_TITLE = "TeamRoasterActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "TeamRoasterActivity#DIALOG_MESSAGE";
    private static final String TAG = "TeamRoasterActivity";
    private static final int NO_ACTION_DIALOG = 1;
    private static final int CHILD_INFO_LINK = 5;
    private static final int OTHER = 4;
    private static final int MEMBERS_LIST_ONLY = 1;
    private int accessMode = 0;
    TeamRoasterActivity activity;
    private HorizontalScrollView addTeamScroll = null;
    private TextView addTeamText = null;
    private ImageView addTeamImage = null;
    private LinearLayout customParamsLayout = null;
    private int selectedTeamCount = 0;
    /**
     * Keyed by team id. Its key set is the single source of the selected teams used by every
     * request built here.
     */
    private HashMap<String, RelativeLayout> teamRows = new HashMap<String, RelativeLayout>();
    private TextView childInfoLabel = null;
    private TextInputEditText lastNameField = null;
    private TextInputEditText firstNameInput = null;
    private TextInputEditText emailInput = null;
    private TextInputEditText jerseyNumberInput = null;
    private TextInputEditText roleInput = null;
    private TextInputEditText phoneInput = null;
    private TextInputEditText emergencyNumberInput = null;
    private CheckBox memberProfilePrivacy = null;
    private CheckBox emailNotificationBox = null;
    private CheckBox assignAdminBox = null;
    private Button addChildButton = null;
    private Button submitButton = null;
    private int memberType;
    private RosterAdapter adapter = null;
    private HashMap<String, String> customParams = null;
    private boolean hasPhoto = false;
    private TextView customParamsTitle = null;
    private TextInputEditText parentFirstNameInput = null;
    private TextInputEditText parentLastNameInput = null;
    private TextInputEditText parentPhoneInput = null;
    private TextInputEditText parentEmailInput = null;
    private TextInputEditText parentEmergencyNumberInput = null;
    private CheckBox parentPrivateProfileCheck = null;
    private CheckBox parentEmailNotificationCheck = null;
    private TextInputEditText parent2FirstNameInput = null;
    private TextInputEditText parent2LastNameInput = null;
    private TextInputEditText parent2PhoneInput = null;
    private TextInputEditText parent2EmailInput = null;
    private CheckBox parent2PrivateProfileCheck = null;
    private TextInputEditText parent2EmergencyNumberInput = null;
    private CheckBox parent2EmailNotification = null;
    private String photoUrl = null;
    private TeamDetailResponse teamDetail = null;
    private boolean isCoachMode = false;
    private RelativeLayout childInfoLayout = null;
    private String avatarFileName = null;
    private String childFirstName = null;
    private String childLastName = null;
    private String teamCode = null;

    /**
     * Builds the add-member request for a non-player member straight from the form without
     * validating it here. First name, last name and email are always put, even when empty. Role,
     * phone and emergency number are put only when non-empty.
     */
    private void prepareAddOtherMemberRequest() {
        Logger.logLine(TAG, "prepareAddOtherMemberRequest()");
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
        final String email = emailInput.getText().toString().trim();
        final String role = roleInput.getText().toString().trim();
        final String phone = phoneInput.getText().toString().trim();
        final String emergencyNumber = emergencyNumberInput.getText().toString().trim();
        final HashMap<String, String> map = new HashMap<String, String>();
        final Set<String> keys = activity.teamRows.keySet();
        // The teamId value is every selected team id joined by commas, taken from a HashMap key
        // set, so the order is unspecified. For example, ids 12 and 40 may go out as "12,40" or
        // "40,12". With no team selected it is an empty string.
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
        // Checkbox states are sent as the strings "true" or "false". Both flags are always
        // present, unlike the optional text fields.
        map.put("privateProfile", "" + memberProfilePrivacy.isChecked());
        map.put("emailNotification", "" + emailNotificationBox.isChecked());
        // The admin flag is sent only when the email passes isValidEmail with true and the box is
        // checked. Otherwise the key is left out entirely rather than sent as "false".
        if (EmailUtils.isValidEmail(email, true) && assignAdminBox.isChecked()) {
            map.put("assignAdmin", "true");
        }
        getRosterPresenter().addOtherMember(map);
    }

    private void prepareAddPlayerRequest() {
        Logger.logMessage(TAG, "prepareAddPlayerRequest()");
        final String parentEmail = emailInput.getText().toString().trim();
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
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
        // The player's own email is required only when both parent blocks are left completely
        // blank. Once any parent field is filled in, the player may be sent without an email.
        if (TextUtils.isEmpty(pFirstName) && TextUtils.isEmpty(pLastName) && TextUtils.isEmpty(pEmail) && TextUtils.isEmpty(pPhone) && TextUtils.isEmpty(pEmergencyNumber) && TextUtils.isEmpty(nFirstName) && TextUtils.isEmpty(nLastName) && TextUtils.isEmpty(nEmail) && TextUtils.isEmpty(nPhone) && TextUtils.isEmpty(nEmergencyNumber)) {
            if (TextUtils.isEmpty(parentEmail)) {
                final Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_missing_in_roster_add_member));
                showCustomDialog(NO_ACTION_DIALOG, bundle);
                return;
            }
        } else {
            // A parent block counts as started as soon as any one of its five fields is non-empty.
            // A started block then needs a first name, a last name and an email, checked in that
            // order. Phone and emergency number stay optional.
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
                // A malformed email is reported before a missing one, so each failure gets its own
                // message. Only the first failing check shows a dialog, and the request is
                // abandoned.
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
            // The second parent follows the same rules and shows the same messages as the first,
            // so the dialog does not say which parent is incomplete.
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
        // This point is reached only after the parent checks pass. Empty text fields are left
        // unset on MemberDetail, but the checkbox flags are always set.
        final MemberDetail memberDetail = new MemberDetail();
        final Set<String> keys = activity.teamRows.keySet();
        final String teamIdGroup = TextUtils.join(",", keys.toArray(new String[keys.size()]));
        memberDetail.teamId = teamIdGroup;
        memberDetail.firstName = firstName;
        memberDetail.lastName = lastName;
        if (!TextUtils.isEmpty(parentEmail)) {
            memberDetail.email = parentEmail;
        }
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
        File file = null;
        // A photo file is produced only when hasPhoto is set. Otherwise addPlayer receives null
        // for the file.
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
        // Parent privacy and notification flags are sent even when that parent block is empty.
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
        getRosterPresenter().addPlayer(memberDetail, file, memberDetail.teamId);
    }

    /**
     * Rebuilds all team chips from scratch. The scroll view, teamRows and teamDetail are cleared
     * first so that chips from an earlier call never mix with these teams.
     */
    private void prepareChipViewsForAddedTeams(final ArrayList<Team> teams) {
        Logger.logLine(TAG, "prepareChipViewsForAddedTeams()");
        addTeamScroll.removeAllViews();
        teamRows.clear();
        teamDetail = null;
        final LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (Team team : teams) {
            final RelativeLayout teamRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, addTeamScroll, false);
            final TextView teamTextView = (TextView) teamRow.findViewById(R.id.TextView_refreshment_member_name);
            teamTextView.setText(team.name);
            teamRow.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
            teamRows.put(team.teamId, teamRow);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(5, 0, 5, 0);
            innerLayout.addView(teamRow, params);
            final ImageView cancel = (ImageView) teamRow.findViewById(R.id.imageView_refreshment_member_remove);
            cancel.setTag(team.teamId);
            // In MEMBERS_LIST_ONLY mode chips cannot be removed, and no team object is tagged on
            // the name view.
            if (accessMode == MEMBERS_LIST_ONLY) {
                cancel.setVisibility(View.GONE);
            } else {
                teamTextView.setTag(team);
                cancel.setVisibility(View.VISIBLE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cancel icon carries its team id as a tag. That id keys both the chip
                        // lookup and its removal from teamRows.
                        final String deletedTeamId = (String) view.getTag();
                        innerLayout.removeView(teamRows.get(deletedTeamId));
                        teamRows.remove(deletedTeamId);
                        teamDetail = null;
                        // selectedTeamCount is kept equal to the number of chips still shown.
                        selectedTeamCount = teamRows.size();
                        String selectedTeamId = null;
                        if (teamRows.isEmpty()) {
                            innerLayout.setVisibility(View.GONE);
                            addTeamText.setVisibility(View.VISIBLE);
                            addTeamImage.setVisibility(View.VISIBLE);
                        } else {
                            // Team details are fetched only when exactly one team remains. The
                            // loop then yields that sole key. With several teams teamDetail stays
                            // null.
                            if (teamRows.size() == 1) {
                                final Set<String> keyedTeams = teamRows.keySet();
                                for (String key : keyedTeams) {
                                    selectedTeamId = key;
                                }
                                getRosterPresenter().loadTeamDetails(selectedTeamId);
                            }
                        }
                        renderList();
                    }
                });
            }
        }
        if (teamRows.isEmpty()) {
            addTeamScroll.setVisibility(View.GONE);
            addTeamText.setVisibility(View.VISIBLE);
        } else {
            addTeamScroll.addView(innerLayout);
            addTeamScroll.setVisibility(View.VISIBLE);
            addTeamText.setVisibility(View.GONE);
            // With one team its details are loaded, which presumably renders the list once they
            // arrive. With several teams the list is rendered directly without any team details.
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
            // The guard avoids get(0) on an empty list. With no teams the label keeps its previous
            // text.
            if (teams.size() > 0) {
                addTeamText.setText(teams.get(0).name);
                addTeamText.setVisibility(View.VISIBLE);
                addTeamText.setOnClickListener(null);
                addTeamText.setTextColor(activity.getResources().getColor(R.color.primary_text));
            }
        }
    }

    /**
     * Skips null bitmaps and ones already recycled.
     */
    private void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Initials are the first letter of the full name plus the first letter of its second
     * space-separated word. For example, "Anna" and "Lee" give "AL", while "Anna Maria" and "Lee"
     * give "AM". A first name alone gives one letter. An empty first name gives no initials even
     * if a last name exists.
     */
    private void setInitialsAvatar(final View convertView, final ImageView imageView) {
        final TextView textView = (TextView) convertView.findViewById(R.id.TextView_member_name_initials);
        final StringBuilder builder = new StringBuilder();
        final StringBuilder nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(childFirstName)) {
            if (!TextUtils.isEmpty(childLastName)) {
                nameBuilder.append(childFirstName.trim());
                nameBuilder.append(" ");
                nameBuilder.append(childLastName.trim());
            } else {
                nameBuilder.append(childFirstName.trim());
            }
        }
        final String name = nameBuilder.toString();
        if (!TextUtils.isEmpty(name)) {
            builder.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));
            final String[] parts = name.split(" ");
            if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                builder.append(parts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(builder.toString());
        // The drawable is 48 dp square, converted to pixels, and is filled with a colour derived
        // from the child's names.
        final int sizeInPixel = UiUtils.dpToPixels(48.0f);
        imageView.setImageDrawable(new InitialsDrawable(sizeInPixel, sizeInPixel, AvatarColors.getColorForNames(childFirstName, childLastName), Color.LTGRAY, 1.0f));
    }

    /**
     * Does nothing unless a child first name is known. The add-child button is then replaced by
     * the child row.
     */
    private void renderChildInfo() {
        Logger.logMessage(TAG, "renderChildInfo(): " + childFirstName);
        if (!TextUtils.isEmpty(childFirstName)) {
            addChildButton.setVisibility(View.GONE);
            childInfoLabel.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit reuses the row's click, so both open the same child selection screen.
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
                    // The loop keeps the last key of the HashMap, so with several selected teams
                    // the id passed on is not predictable. With none selected it is null.
                    for (final String tid : keys) {
                        teamIdGroup = tid;
                    }
                    intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", teamIdGroup);
                    intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", teamCode);
                    intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");
                    intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
                    startActivityForResult(intent, CHILD_INFO_LINK);
                }
            });
            final TextView childNameView = (TextView) childInfoLayout.findViewById(R.id.TextView_car_pool_member_name);
            childNameView.setText(childFirstName + " " + childLastName);
            final ImageView picture = (ImageView) childInfoLayout.findViewById(R.id.image_view_person_image);
            // With no photo URL, a local avatar file is decoded if present, and initials are the
            // fallback when the file is missing or cannot be decoded. Coach mode always shows
            // initials. Otherwise the image loader fills the view, and ImageFailListener handles a
            // failed load.
            if (TextUtils.isEmpty(photoUrl)) {
                final File imageFile = getImageFile(avatarFileName);
                if (imageFile != null && imageFile.exists()) {
                    final Bitmap bitmap = FileSystemHelper.decodeFile(imageFile, activity);
                    if (bitmap != null) {
                        picture.setImageDrawable(new com.nostra13.universalimageloader.core.j.b.a(bitmap, Color.LTGRAY, 1f));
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
                getImageLoader().displayImage(avatarFileName, imageAware, buildImageOptions(true, false),
                        new ImageFailListener(activity, imageAware));
            }
        }
    }

    /**
     * Needs both the adapter and the layout. Without either, nothing is rendered.
     */
    private void renderCustomParams() {
        Logger.logMessage(TAG, "renderCustomParams()");
        if (adapter == null || customParamsLayout == null) {
            Logger.logMessage(TAG, "renderCustomParams() adapter/view null");
            return;
        }
        // Old rows are removed first so repeated calls do not stack duplicates.
        customParamsLayout.removeAllViews();
        if (customParams == null || customParams.isEmpty()) {
            Logger.logMessage(TAG, "renderCustomParams(): no custom params");
            customParamsTitle.setVisibility(View.GONE);
            // The title's tag mirrors its visibility: "visible" when rows are shown, null when
            // none are.
            customParamsTitle.setTag(null);
            return;
        }
        customParamsTitle.setVisibility(View.VISIBLE);
        customParamsTitle.setTag("visible");
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final Set<Map.Entry<String, String>> set = customParams.entrySet();
        // Rows follow HashMap iteration order, not the order the params were received in. Values
        // are copied into editable fields, and edits are not written back to customParams here.
        for (Map.Entry<String, String> entry : set) {
            final View customParamView = inflater.inflate(R.layout.row_for_custom_params, null);
            ((TextView) customParamView.findViewById(R.id.TextView_key)).setText(entry.getKey());
            ((EditText) customParamView.findViewById(R.id.EditText_value)).setText(entry.getValue());
            customParamsLayout.addView(customParamView);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A roster list entry of one kind, depending on the constructor used: a flag entry, a person
     * entry, or a named entry. hasName is true only for the named kind.
     */
    public class RosterItem {
        public Person person = null;
        public boolean flag = false;
        public boolean hasName = false;
        public String name = "";

        public RosterItem(final boolean flag) {
            this.flag = flag;
        }

        public RosterItem(final Person person) {
            this.person = person;
        }

        public RosterItem(final String name) {
            hasName = true;
            // A null or empty name is stored as "" so display code never sees null.
            this.name = TextUtils.isEmpty(name) ? "" : name;
        }
    }
}
