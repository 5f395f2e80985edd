package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ManageTrackItemActivity extends BaseActivity
{

    static ManageTrackItemActivity instance;

    private TeamTrackItem trackItem;
    private String itemId;
    private String teamId;
    private String teamName;
    private String teamCategory;
    private boolean editMode;
    private boolean refreshActive;

    ArrayList<TeamTrackItemMember> members = new ArrayList<>();

    private EditText nameInput;
    private EditText notesInput;
    private EditText searchEditText;
    private TextView categoryText;
    private TextView reminderDateView;
    private TextView dueDateText;
    private TextView addTeamText;


    private RelativeLayout add_team_text_container;
    private TextView membersListTitle;
    private HorizontalScrollView addTeamScrollView;
    private HashMap<String, RelativeLayout> memberViews;
    private ImageView assignMembersImage;
    private ImageView addTeamPlusImage;


    private TextView headerTitle;

    private ImageView attachedImage;
    private ImageView attachedFileImage;

    private Button addImageButton;
    private Button attachButton;

    private FrameLayout attachedImageContainer;
    private FrameLayout attachedFileContainer;

    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    private boolean editing;

    private String attachmentPath;
    private String attachmentUrl;

    public static class TeamMembersLoader {

        private Activity activity;

        /**
         * Ends a failed request: clears the progress UI and the refresh flag. When silent is true,
         * the network-error dialog is skipped.
         */
        private void handleError(boolean silent){
            // With no activity attached, only the refresh state of the current screen is reset and
            // nothing is shown.
            if (instance != null && activity == null){
                instance.hideProgress();
                instance.refreshActive = false;
                if (instance.swipeRefreshLayout != null){
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            // The logging and the dialog below run only when an activity is set.
            if (activity == null){
                return;
            }
            instance.refreshActive = false;
            if (instance.swipeRefreshLayout != null){
                instance.swipeRefreshLayout.setRefreshing(false);
            }
            instance.hideProgress();
            Logger.logMessage("ManageTrackItemActivity","addTrackingItem(): ERROR Case");
            if (!silent) {
                Bundle messageBundle = new Bundle(2);
                messageBundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                messageBundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
                instance.showCustomDialog28(1, messageBundle);
            }
        }

    }

    class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        ArrayList<MemberItem> items;

        private class MemberViewHolder extends RecyclerView.ViewHolder {

            public ImageView personImage;
            public TextView nameText;
            public TextView initialsText;

            public RelativeLayout statusContainer;
            public ImageView offImage;
            public ImageView onImage;

            public ImageView overflowImage;
            private ImageView tickImage;
            private ImageView notesImage;

            public View itemView;

            public MemberViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.personImage = itemView.findViewById(R.id.ImageView_person);
                this.nameText = itemView.findViewById(R.id.TextView_person_name);
                this.statusContainer = itemView.findViewById(R.id.RelativeLayout_status_OnOff_container);
                this.offImage = itemView.findViewById(R.id.ImageView_off);
                this.onImage = itemView.findViewById(R.id.ImageView_on);
                this.overflowImage = itemView.findViewById(R.id.ImageView_list_overflow);
                this.tickImage = itemView.findViewById(R.id.ImageView_tick);
                this.notesImage = itemView.findViewById(R.id.ImageView_track_item_notes);

                // Visibility is fixed when the holder is created. A holder made before editMode
                // changes keeps the old layout until it is rebuilt. In edit mode the status row
                // starts in the "off" state.
                if (editMode){
                    this.statusContainer.setVisibility(View.VISIBLE);
                    this.offImage.setVisibility(View.VISIBLE);
                    this.onImage.setVisibility(View.GONE);
                    this.notesImage.setVisibility(View.VISIBLE);
                } else {
                    this.statusContainer.setVisibility(View.GONE);
                    this.offImage.setVisibility(View.GONE);
                    this.onImage.setVisibility(View.GONE);
                    this.notesImage.setVisibility(View.GONE);
                }

                this.initialsText = itemView.findViewById(R.id.TextView_member_name_initials);

            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);

                 // The header holder fills the activity's own fields, so those fields point at the
                 // latest header view. memberViews is replaced with an empty map each time a
                 // header is created.
                 add_team_text_container = itemView.findViewById(R.id.RelativeLayout_add_team_text_container);
                 membersListTitle = itemView.findViewById(R.id.TextView_members_list_title);
                 assignMembersImage = itemView.findViewById(R.id.ImageView_assign_members);
                 addTeamScrollView = itemView.findViewById(R.id.HorizontalFlowLayout_add_team);
                 memberViews = new HashMap<>();
                 addTeamText = itemView.findViewById(R.id.TextView_add_team_text);
                 addTeamText.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         showTeamListDialog2();
                     }
                 });
                 addTeamPlusImage = itemView.findViewById(R.id.ImageView_add_team_plus);
                 addTeamPlusImage.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         showTeamListDialog2();
                     }
                 });

                Button sendReminderButton = itemView.findViewById(R.id.Button_send_reminder);
                if (editMode){
                    // In edit mode the team picker row and its divider are hidden and the reminder
                    // button is shown. Otherwise the button is hidden.
                    itemView.findViewById(R.id.lbl_teams).setVisibility(View.GONE);
                    add_team_text_container.setVisibility(View.GONE);
                    itemView.findViewById(R.id.View_team_name_divider).setVisibility(View.GONE);
                    sendReminderButton.setVisibility(View.VISIBLE);
                    sendReminderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds the list handed to the reminder screen: one group record
                            // holding every pending member id, followed by one record per pending
                            // member. Nothing is sent from here.
                            Resources res = instance.getResources();
                            ArrayList<PersonRecord> allPersons = new ArrayList<>();
                            List<TeamTrackItemMember> allMembers = null;

                            if (instance.trackItem != null){
                                if (instance.trackItem.members != null){
                                    allMembers = instance.trackItem.members;
                                }
                            }

                            if (allMembers != null && !allMembers.isEmpty()) {
                                ArrayList<String> membersWithPendingItems = new ArrayList<>(3);
                                for (TeamTrackItemMember member : allMembers) {
                                    // A missing status counts as pending, and "2" is written back
                                    // into the shared member object, so the defaulting outlives
                                    // this click.
                                    if (TextUtils.isEmpty(member.status)) {
                                        member.status = "2";
                                    }
                                    if (member.status.equals("2")) {
                                        // this is assigned and pending
                                        membersWithPendingItems.add(member.memberId);
                                    }
                                }

                                // The group label is chosen from the team category, and singular
                                // or plural depends on the total member count, not the pending
                                // count. For example, a "Sport" team with 3 members and 1 pending
                                // gets R.string.players with a single id.
                                if (membersWithPendingItems.size() > 0) {
                                    if (!TextUtils.isEmpty( teamCategory)) {
                                        // Both sides are lowercased in the default locale before a
                                        // case-insensitive compare. Any other non-empty category
                                        // falls through to the generic member wording.
                                        if ( teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                            if (allMembers.size() == 1) {
                                                allPersons.add(new PersonRecord(res.getString(R.string.player), membersWithPendingItems));
                                            } else {
                                                allPersons.add(new PersonRecord(res.getString(R.string.players), membersWithPendingItems));
                                            }
                                        } else if ( teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                            if (allMembers.size() == 1) {
                                                allPersons.add(new PersonRecord(res.getString(R.string.student), membersWithPendingItems));
                                            } else {
                                                allPersons.add(new PersonRecord(res.getString(R.string.students), membersWithPendingItems));
                                            }
                                        } else {
                                            if (allMembers.size() == 1) {
                                                allPersons.add(new PersonRecord(res.getString(R.string.member), membersWithPendingItems));
                                            } else {
                                                allPersons.add(new PersonRecord(res.getString(R.string.members), membersWithPendingItems));
                                            }
                                        }
                                    } else {
                                        if (allMembers.size() == 1) {
                                            allPersons.add(new PersonRecord(res.getString(R.string.member), membersWithPendingItems));
                                        } else {
                                            allPersons.add(new PersonRecord(res.getString(R.string.members), membersWithPendingItems));
                                        }
                                    }
                                }

                                // Second pass in the same order, so the per-member records follow
                                // the group record. Every status was already defaulted above, so
                                // this check matches the same members as the first loop.
                                for (TeamTrackItemMember member : allMembers) {
                                    if (TextUtils.isEmpty(member.status)) {
                                        member.status = "2";
                                    }
                                    if (member.status.equals("2")) {
                                        allPersons.add(new PersonRecord(member.toPerson()));
                                    }
                                }
                            }
                            // allPersons stays empty only when there are no members or none is
                            // pending. A single pending member yields two records: the group and
                            // the person.
                            if (allPersons.size() == 0){
                                Bundle messageBundle = new Bundle(2);
                                messageBundle.putString("ManageTrackItemActivity#DIALOG_TITLE", ManageTrackItemActivity.this.getResources().getString(R.string.app_name));
                                messageBundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", ManageTrackItemActivity.this.getResources().getString(R.string.no_members_with_pending_items));
                                instance.showCustomDialog28(1, messageBundle);
                            } else {
                                // The records go to the reminder screen through the application
                                // object rather than the Intent. They must be set before
                                // startActivity, or the next screen reads a stale list.
                                MainApplication app = (MainApplication) instance.getApplication();
                                app.notificationItems = allPersons;
                                Intent intent = new Intent(instance, TrackItemReminderActivity.class);
                                intent.putExtra("TrackItemReminderActivity#TRACK_ITEM_ID",trackItem.id);
                                intent.putExtra("TrackItemReminderActivity#TEAM_ID",teamId);
                                intent.putExtra("TrackItemReminderActivity#TEAM_NAME",teamName);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    sendReminderButton.setVisibility(View.GONE);
                }

                nameInput = itemView.findViewById(R.id.EditText_item_name);
                notesInput = itemView.findViewById(R.id.EditText_detail);
                // Links are added once for any text already present and again on each edit in the
                // watcher below.
                Linkify.addLinks(notesInput, Linkify.ALL);

                nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit is copied straight into trackItem, trimmed, so trackItem must
                        // be set before the user or code changes this text.
                        trackItem.name = s.toString().trim();
                    }
                });

                notesInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        trackItem.notes = s.toString().trim();
                        // Runs after the edit so the new text is rescanned and its link spans
                        // follow what was typed.
                        Linkify.addLinks(s,Linkify.ALL);
                    }
                });

                dueDateText = itemView.findViewById(R.id.TextView_due_date);
                // The stored date lives in the tag, not the shown text. Starting with "" keeps
                // getTag().toString() from failing before a date is picked. Whoever sets the date
                // must update the tag before the text, because the watcher reads the tag.
                dueDateText.setTag("");
                dueDateText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Copies the tag, not the formatted label, into trackItem.dueDate.
                        trackItem.dueDate = dueDateText.getTag().toString();
                    }
                });

                dueDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                        showDatePickerDialog8();
                    }
                });

                reminderDateView = itemView.findViewById(R.id.TextView_reminder_start_date);
                // Same scheme as the due date: the tag holds the stored value and must be set
                // before the text changes.
                reminderDateView.setTag("");
                reminderDateView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        trackItem.reminderStartDate = reminderDateView.getTag().toString();
                    }
                });
                reminderDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                        showReminderStartDatePickerDialog();
                    }
                });
                categoryText = itemView.findViewById(R.id.TextView_category);
                categoryText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The category shown here is the value saved on the item. It is filled in
                        // from the category screen's result (request code 6).
                        trackItem.category = s.toString().trim();
                    }
                });

                headerTitle = itemView.findViewById(R.id.lbl_teams);
                attachedImage = itemView.findViewById(R.id.ImageView_attached_img);
                attachedImageContainer = itemView.findViewById(R.id.FrameLayout_attached_img_container);

                addImageButton = itemView.findViewById(R.id.Button_attachment);
                attachButton = itemView.findViewById(R.id.Button_attachment_file);
                attachedFileImage = itemView.findViewById(R.id.ImageView_attached_file);
                attachedFileContainer = itemView.findViewById(R.id.FrameLayout_attached_file_container);

                attachedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full-screen viewer only when a local image path is known.
                        if (attachmentPath != null) {
                            UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                            UiUtils.showFullImageScreen2(instance, attachmentPath);
                        }
                    }
                });

                categoryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,searchEditText);
                        final Intent intent = new Intent(instance, TrackItemCategoryListActivity.class);
                        // Request code 6 identifies the category picker result in
                        // onActivityResult.
                        startActivityForResult(intent, 6);
                    }
                });

                addImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,searchEditText);
                        showAddPictureOptions();
                    }
                });
                attachButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,searchEditText);
                        showFileUploadOptions2();
                    }
                });
                attachedFileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                        // open the file
                        if (!TextUtils.isEmpty(attachmentUrl)) {
                            // Opening or downloading an attachment needs storage access. If it is
                            // denied, nothing happens.
                            checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE",
                                    new BaseActivity.PermissionCallback() {
                                        @Override
                                        public void onGranted2() {
                                            byte attachmentType = FileSystemHelper.getFileTypeCode(attachmentUrl);
                                            // A URL containing "http" is treated as remote.
                                            // Anything else is opened directly as a local path.
                                            if (attachmentUrl.contains("http")) {
                                                File file = FileSystemHelper.getDocFile2(instance, attachmentUrl, FileSystemHelper.getFileExtension(attachmentUrl));
                                                if (file != null && !TextUtils.isEmpty(attachmentUrl)) {
                                                    // A cached copy is reused only if it exists and is
                                                    // not empty. An empty file is treated as a failed
                                                    // earlier download and is fetched again to the same
                                                    // path.
                                                    if (file.exists() && file.length() > 0) {
                                                        FileSystemHelper.openFile2(file.getAbsolutePath(), attachmentType, instance);
                                                    } else {
                                                        // The download task gets the URL and the target path
                                                        // in that order, and it keeps the type code for
                                                        // opening the file afterwards.
                                                        new FileDownloadTask(attachmentType).execute(new String[]{attachmentUrl, file.getAbsolutePath()});
                                                    }
                                                }
                                            } else {
                                                FileSystemHelper.openFile2(attachmentUrl,attachmentType,instance);
                                            }
                                        }

                                        @Override
                                        public void onDenied2() {

                                        }
                                    });
                        }
                    }
                });

            }

        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder {

            public EmptyViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;

            public SectionViewHolder(View itemView) {
                super(itemView);
                this.titleText = itemView.findViewById(R.id.TextView_header_title);

                // Section rows share a layout with selectable rows, so the checkbox is hidden
                // here.
                itemView.findViewById(R.id.CheckBox_select_item).setVisibility(View.GONE);
            }
        }

    }

    /**
     * One adapter row: either a member, or a header or label row with no member.
     */
    class MemberItem {
        public String label;
        public boolean checked;
        public TeamTrackItemMember member;

        MemberItem(){

        }

        /**
         * The header flag is stored in checked. No separate field marks a header row.
         */
        MemberItem(boolean isHeader){
            this.checked = isHeader;
        }

        MemberItem(TeamTrackItemMember member){
            this.member = member;
        }
    }

}
