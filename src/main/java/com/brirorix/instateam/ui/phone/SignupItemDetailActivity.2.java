package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits one signup item, or creates one when signupItemIndex is -1. Items are kept in the
 * application's list while there is no scheduleId and are sent to the server once there is one.
 */
public class SignupItemDetailActivity extends BaseActivity
{
    String teamId;
    private EditText firstEditText;
    private EditText countInput;
    private EditText itemNotesInput;
    private List<Person> newVolunteers = new ArrayList<Person>();
    private ImageView clearStartTimeIcon;
    private ImageView clearEndTimeIcon;

    private String scheduleId;
    /**
     * Index into MainApplication.getSignupItems(); -1 means create mode. Any other value must be a
     * valid index into that list.
     */
    private int signupItemIndex;
    boolean deleteMode;
    private String startTime;
    private String endTime;
    private boolean isForMultipleTeam;
    /**
     * Passed on unchanged to SignupItemListActivity by returnToSignupList().
     */
    private ArrayList<String> selectedIds;
    private int privilege;

    /**
     * Holds Person.id values. renderVolunteers() highlights these rows while deleteMode is set.
     */
    ArrayList<String> selectedMembers = new ArrayList<String>();
    private Button attachmentButton;
    private ImageView attachedImageView;
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Attachment file path in phone storage if selected, or online url.
     */
    private String attachmentPath;
    private byte attachmentKind = -1;

    private FrameLayout attachedImageContainer;
    private boolean destroyed;
    private SignupItem signupItem;
    private Intent resultIntent;
    /**
     * Only joined into the request in create mode. On edit the event ids string is sent empty.
     */
    private ArrayList<String> eventIds = new ArrayList<String>();


    /**
     * Open attachment selection screen
     */
    private void pickAttachmentFile() {

        // The picker only opens after the storage permission is granted. A denial does nothing and
        // leaves the current attachment as it is.
        checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {

                        Intent filePicker = new Intent(
                                SignupItemDetailActivity.this,
                                FilePickerActivity.class);

                        // Only these extensions are passed to the picker as accepted.
                        ArrayList<String> eList = new ArrayList<String>();
                        eList.add("pdf");
                        eList.add("doc");
                        eList.add("docx");
                        eList.add("txt");
                        eList.add("csv");
                        eList.add("zip");
                        eList.add("xls");
                        eList.add("xlsx");

                        filePicker.putExtra(
                                "FilePickerActivity#ACCEPTED_FILE_EXTENSIONS",
                                eList);

                        // The start path is only sent when external storage is mounted and
                        // readable. Otherwise the extra is left out.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED) && FileSystemHelper.hasStoragePermission()) {
                            filePicker.putExtra(
                                    "FilePickerActivity#FILE_PATH",
                                    new File(Environment
                                            .getExternalStorageDirectory(),
                                            "").getPath());
                        }

                        // Request code 4 comes back with the picked file in onActivityResult.
                        startActivityForResult(filePicker,
                                4);
                    }
                    @Override
                    public void onPermissionDenied() {

                    }
                });
    }

    /**
     * If the launching intent asks for it, opens the signup item list when this activity is closed.
     */
    private void returnToSignupList() {

        Intent intent = getIntent();

        // Does nothing unless the launcher set this flag. It also does nothing when the cached
        // item list is null or empty, so no empty list screen is opened.
        if(intent!=null && intent.getBooleanExtra("SignupItemDetailActivity#OPEN_SIGNUP_LIST_ON_CLOSE", false)) {

            ArrayList<SignupItem> signupItems = ((MainApplication) getApplication())
                    .getSignupItems();

            if(signupItems == null || signupItems.size() <= 0) {

                return;
            }

            Intent signupListIntent = new Intent(this, SignupItemListActivity.class);
            signupListIntent.putExtra("SignupItemListActivity#SCHEDULE_ID", scheduleId);
            signupListIntent.putExtra("SignupItemListActivity#TEAM_ID", teamId);
            signupListIntent.putExtra("SignupItemListActivity#INT_EXTRA_PRIVILEGE", privilege);
            // start/end time date string
            signupListIntent.putExtra("SignupItemListActivity#START_TIME",  startTime);
            signupListIntent.putExtra("SignupItemListActivity#END_TIME",  endTime);
            signupListIntent.putExtra("SignupItemListActivity#IS_FOR_MULTIPLE_TEAM", isForMultipleTeam);
            signupListIntent.putExtra("SignupItemListActivity#STRING_EXTRA_SELECTED_IDS", selectedIds);
            startActivity(signupListIntent);
        }
    }

    private void renderAttachment() {
        Logger.logLine("SignupItemDetailActivity", "renderAttachment()");

        // Either a null path or kind -1 counts as no attachment. The image is cleared so a stale
        // picture does not stay visible.
        if (attachmentPath == null || attachmentKind == -1) {

            attachmentButton.setText(R.string.add_attachment);
            attachedImageContainer.setVisibility(View.GONE);
            attachedImageView.setImageDrawable(null);

        } else {

            attachmentButton.setText(R.string.update_attachment);
            attachedImageContainer.setVisibility(View.VISIBLE);
            if (attachmentKind != 8) {
                // The cached copy is only dropped for remote paths, so an attachment replaced at
                // the same URL is fetched again.
                if (attachmentPath.contains("http")) {

                    // drop any cached copy so the current attachment is loaded
                    try {
                        // A failure while clearing the cache is only logged, and the image load
                        // below still runs.
                        e.e.a.a.a.a diskCache = getImageLoader().k();
                        if (diskCache != null) {
                            e.e.a.b.a.b(attachmentPath, diskCache);
                        }
                        e.e.a.a.b.b memoryCache = getImageLoader().m();
                        if (memoryCache != null) {
                            e.e.a.b.e_2.c(attachmentPath, memoryCache);
                        }
                    } catch (Exception e) {
                        Logger.recordMessage("SignupItemDetailActivity", "renderAttachment(): " + e);
                    }
                }

                loadImage(this, attachedImageView, getImageLoader(), null,
                        getDisplayOptions(false), attachmentPath, false);

            } else {
                if (!attachmentPath.contains("http://")
                        && !attachmentPath.contains("https://")
                        && !attachmentPath.contains("file://")) {
                    attachmentPath = "file://" + attachmentPath;
                }
                // The cache entries for this path are dropped first so the file on disk is read
                // again.
                try {
                    e.e.a.a.a.a diskCache = getImageLoader().k();
                    if (diskCache != null) {
                        e.e.a.b.a.b(attachmentPath, diskCache);
                    }
                    e.e.a.a.b.b memoryCache = getImageLoader().m();
                    if (memoryCache != null) {
                        e.e.a.b.e_2.c(attachmentPath, memoryCache);
                    }

                } catch (Exception e) {
                    Logger.recordMessage("SignupItemDetailActivity", "renderAttachment(): " + e);
                }

                final com.nostra13.universalimageloader.core.k.b aware = new com.nostra13.universalimageloader.core.k.b(attachedImageView,
                        false);
                getImageLoader().h(
                        attachmentPath,
                        aware,
                        getDisplayOptions(false),
                        new ImageFailListener(this, aware)
                        {
                            @Override
                            public void b(String arg0, View arg1,
                                    Bitmap arg2)
                            {
                                // The bitmap is ignored once the activity is destroyed or the view
                                // has no context.
                                if (arg1 != null && arg1.getContext() != null
                                        && arg2 != null && !destroyed)
                                {
                                    attachedImageView
                                    .setImageBitmap(arg2);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Fills the form from the cached item at signupItemIndex. If the cache is null or empty it
     * returns early and leaves the form blank.
     */
    private void renderSignupItemDetails() {
        Logger.logMessage("SignupItemDetailActivity", "renderSignupItemDetails()");

        ArrayList<SignupItem> cachedItems = ((MainApplication) getApplication())
                .getSignupItems();

        if (cachedItems == null || (cachedItems != null && cachedItems.isEmpty())) {
            return;
        }

        Logger.logMessage("SignupItemDetailActivity", "renderSignupItemDetails(): render data");
        // The local edit path in saveSignupItem() writes into the cached entry itself, not into
        // this signupItem.
        signupItem = new SignupItem(cachedItems.get(signupItemIndex));
        // notesUrl holds the attachment location. The kind is derived from it, and
        // renderAttachment() reads both.
        attachmentPath = signupItem.notesUrl;

        attachmentKind = FileSystemHelper
                .getFileTypeCode(attachmentPath);
        renderAttachment();

        firstEditText.setText(signupItem.name);
        countInput.setText(signupItem.count);
        countInput.addTextChangedListener(textWatcher);

        try
        {
            // The stored time is a count of minutes, split into hour and minute: "570" gives 9 and
            // 30. Text that is not numeric, including null, raises NumberFormatException and is
            // shown as it is.
            int hours = Integer.parseInt(signupItem.time);
            startTimeText.setText(UiUtils.formatTime12Hour(
                    hours / 60, hours % 60, true));

        }
        catch (NumberFormatException e)
        {
            startTimeText.setText(signupItem.time);
        }

        // The tag keeps the raw stored value. saveSignupItem() sends the tag, not the formatted
        // text.
        startTimeText.setTag(signupItem.time);

        if (!TextUtils.isEmpty(signupItem.time)) {
            clearStartTimeIcon.setVisibility(View.VISIBLE);
        }

        try
        {
            // Same rule as the start time: numeric minutes are split by 60, anything else is shown
            // raw.
            int hours = Integer.parseInt(signupItem.endTime);

            endTimeText.setText(UiUtils.formatTime12Hour(
                    hours / 60, hours % 60, true));

        }
        catch (NumberFormatException e)
        {
            endTimeText.setText(signupItem.endTime);
        }

        endTimeText.setTag(signupItem.endTime);

        if (!TextUtils.isEmpty(signupItem.endTime)) {
            clearEndTimeIcon.setVisibility(View.VISIBLE);
        }

        itemNotesInput.setText(signupItem.notes);
    }

    /**
     * Rebuilds every volunteer row from scratch on each call.
     */
    @SuppressLint("NewApi")
    final void renderVolunteers()
    {
        Logger.logMessage("SignupItemDetailActivity", "renderVolunteers()");

        final LinearLayout volunteersContainer = findViewById(R.id.LinearLayout_volunteers_container);

        volunteersContainer.removeAllViews();

        //assign new members
		View viewAssignMembers = findViewById(R.id.ImageView_assign_members);
		viewAssignMembers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// assign members
                getMessageBlocker().assignMembers();
			}
		});

        List<Person> list = new ArrayList<Person>();

        // Create mode shows the volunteers picked on this screen. Edit mode shows the item's own
        // volunteers, and an empty list when those are null.
        if (signupItemIndex == -1 || signupItem == null) {
            // create mode
            list = newVolunteers;
        } else {
            if (signupItem != null && signupItem.volunteers != null) {
                list = signupItem.volunteers;
            }
        }

        int totalMembers = list.size();
        Logger.logMessage("SignupItemDetailActivity", "renderVolunteers(): render data: "
                + "totalMembers = " + totalMembers);

        String userMemberId = null;
        // The user's member id is only read when there is at least one row to compare it against.
        if (totalMembers > 0) {
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.GONE);
            userMemberId = PreferenceStore.getUserMemberId();
        } else {
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.VISIBLE);
        }

        for (int index = 0; index < totalMembers; index++) {
            final Person person = list.get(index);
            final View memberView = LayoutInflater.from(this).inflate(R.layout.row_for_signup_item_member, null);

            memberView.setTag(person);

            // Change background color of selected members to delete
            if (deleteMode) {
                // Selection is matched on person.id.
                if (selectedMembers.contains(person.id)) {
                    // setBackground exists only from JELLY_BEAN on. Older versions use
                    // setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        memberView.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.msg_in_photo_selected));
                    } else {
                        memberView.setBackground(getResources()
                                .getDrawable(R.drawable.msg_in_photo_selected));
                    }
                } else {
                    memberView.setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                }
            } else {
                memberView.setBackgroundColor(getResources().getColor(
                        android.R.color.white));
            }

            boolean isItMe = false;
            
            // A row is marked as the current user only when both ids are non-empty and equal
            // ignoring case.
            if (!TextUtils.isEmpty(person.accountId) && !TextUtils.isEmpty(userMemberId)
                    && userMemberId.equalsIgnoreCase(person.accountId)) {
                isItMe = true;
            }

            String fullName = person.getFullName();
            
            if (isItMe) {
                fullName += "  ("
                        + getResources().getString(R.string.you) + ")";
            }

            TextView nameTextView = memberView
                    .findViewById(R.id.TextView_person_name);
            nameTextView.setText(fullName);

            if (person.admin) {
                memberView.findViewById(R.id.TextView_admin)
                .setVisibility(View.VISIBLE);
            } else {

                memberView.findViewById(R.id.TextView_admin)
                .setVisibility(View.GONE);
            }

            memberView
            .findViewById(R.id.ImageView_messaging_blocked)
            .setVisibility(
                    person.blocked ? View.VISIBLE
                            : View.GONE);

            ImageView imageView = (ImageView) memberView
                    .findViewById(R.id.ImageView_person_image);

            final com.nostra13.universalimageloader.core.k.b aware = new com.nostra13.universalimageloader.core.k.b(imageView,
                    false);

            final ProgressBar progressBar = (ProgressBar) memberView
                    .findViewById(R.id.ProgressBar_member_image_load);
            
            TextView tvInitialName = (TextView) memberView
                    .findViewById(R.id.TextView_member_name_initials);
            
            tvInitialName.setVisibility(View.GONE);
            
            // People without a photo get a drawn initials avatar and never start an image load.
            // The drawable is 64dp square.
            if (person.noImage) {
                tvInitialName.setVisibility(View.VISIBLE);
                tvInitialName.setText(person.getInitialNameLetters());
                
                int size = UiUtils.dpToPixels(64.0F);
                
                imageView.setImageDrawable(new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName),
                        -3355444, 1.0F));
                
                progressBar.setVisibility(View.GONE);
                
            } else {
                getImageLoader().h(
                        person.thumbnail,
                        aware,
                        getDisplayOptions(true),
                        new ImageFailListener(this, aware) {

                            @Override
                            public void b(String arg0, View arg1,
                                    Bitmap arg2)
                            {
                                // All three callbacks hide the progress bar, so it goes away
                                // whether the load ends one way or another.
                                if (arg1 != null && arg1.getContext() != null)
                                {
                                    if (progressBar != null) {

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void c(String arg0, View arg1,
                                    FailReason arg2) {

                                super.c(arg0, arg1, arg2);

                                if (arg1 != null && arg1.getContext() != null)
                                {
                                    if (progressBar != null) {

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void d(String imageUri, View view) {

                                super.d(imageUri, view);

                                if (view != null && view.getContext() != null)
                                {
                                    if (progressBar != null) {

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
            }

            ArrayList<String> options = null;
            if (deleteMode) {
                // no overflow menu while selecting members
            } else {
                options = buildMemberMenu(person);
            }
            // The overflow icon is hidden in delete mode and whenever buildMemberMenu() yields
            // null or nothing. The click listener still receives the same options.
            if (deleteMode || options == null || options.isEmpty()) {
                memberView.findViewById(R.id.ImageView_list_overflow)
                        .setVisibility(View.GONE);
            } else {
                memberView.findViewById(R.id.ImageView_list_overflow)
                .setVisibility(View.VISIBLE);
            }

            memberView.setOnClickListener(new ItemClickListener(this, person, memberView, options));

            volunteersContainer.addView(memberView);
        }
    }

    /**
     * Validates the name, then the count, each stopping at the first dialog. It then saves locally
     * when there is no scheduleId and sends to the server otherwise.
     */
    private void saveSignupItem(boolean updateDetails) { // on click of create button
        Logger.logMessage("SignupItemDetailActivity", "saveSignupItem()");

        UiUtils.hideKeyboardOnly(this, firstEditText);

        String signupItemName = firstEditText.getText().toString().trim();
        
        // The name is trimmed first, so a name of only spaces is rejected.
        if (TextUtils.isEmpty(signupItemName)) {


            Bundle extras = new Bundle(2);
            extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                    .getString(R.string.enter_signup_item_name));

            showCustomDialog(1, extras);

            return;
        }

        String count = countInput.getText().toString().trim();

        if (TextUtils.isEmpty(count)) {


            Bundle extras = new Bundle(2);
            extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                    .getString(R.string.enter_volunteer_count));

            showCustomDialog(1, extras);
            return;
        }

        if(updateDetails) {

            // Adding a new item to an existing schedule with updateDetails set shows dialog 145
            // and returns without saving.
            if(signupItemIndex == -1 && !TextUtils.isEmpty(scheduleId)) {


                Bundle extras = new Bundle(2);
                extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                        .getString(R.string.add_item_for_other_events));

                showCustomDialog(145, extras);
                return;
            }
        }

        SignupItem signupItemToSend = new SignupItem();
        signupItemToSend.name = signupItemName;
        signupItemToSend.count = count;
        signupItemToSend.notes = itemNotesInput.getText().toString().trim();
        // The tags hold the raw stored times set in renderSignupItemDetails().
        signupItemToSend.time = (String) startTimeText.getTag();
        signupItemToSend.endTime = (String) endTimeText.getTag();

        signupItemToSend.memberIds = new ArrayList<String>();
        StringBuilder memberIdsBuilder = new StringBuilder();

        // The separator goes before every id except the first, so ids a, b, c give "a,b,c".
        // memberIds gets the same ids in the same order.
        int count1 = 0;
        if (signupItemIndex == -1) {
            for (Person volunteer : newVolunteers) {
                if (count1 > 0) {
                    memberIdsBuilder.append(",");
                } else
                    count1++;
                memberIdsBuilder.append(volunteer.id);
                signupItemToSend.memberIds.add(volunteer.id);
            }
            signupItemToSend.volunteers = newVolunteers;
        } else {
            // In edit mode with no volunteers, the id string stays empty and volunteers stays
            // unset.
            if (signupItem != null && signupItem.volunteers != null) {
                count1 = 0;
                for (Person volunteer : signupItem.volunteers) {
                    if (count1 > 0) {
                        memberIdsBuilder.append(",");
                    } else
                        count1++;

                    memberIdsBuilder.append(volunteer.id);
                    signupItemToSend.memberIds.add(volunteer.id);
                }
                signupItemToSend.volunteers = signupItem.volunteers;
            }
        }

        if (TextUtils.isEmpty(scheduleId)) {

            // no schedule yet, so the item is only kept locally

            if (signupItemIndex == -1) {
                // create mode, create item
                Logger.logMessage("SignupItemDetailActivity", "saveSignupItem(): add item locally");
                ((MainApplication) getApplication())
                .addSignupItem(signupItemToSend);
                ToastUtils.showToast(R.string.signup_item_added_msg, this, false);
                // Runs before finish() so the list screen is started while this one closes.
                returnToSignupList();
            } else {
                // edit mode, so use submit button to update details
                Logger.logMessage("SignupItemDetailActivity", "saveSignupItem(): Update item locally");

                // Updates the cached entry field by field and then stores the whole list as JSON,
                // so the change survives beyond this screen.
                ArrayList<SignupItem> cachedItems = ((MainApplication) getApplication())
                        .getSignupItems();
                cachedItems.get(signupItemIndex).count = signupItemToSend.count;
                cachedItems.get(signupItemIndex).name = signupItemToSend.name;
                cachedItems.get(signupItemIndex).notes = signupItemToSend.notes;
                cachedItems.get(signupItemIndex).time = signupItemToSend.time;
                cachedItems.get(signupItemIndex).endTime = signupItemToSend.endTime;
                cachedItems.get(signupItemIndex).memberIds = signupItemToSend.memberIds;
                cachedItems.get(signupItemIndex).volunteers = signupItemToSend.volunteers;
                PreferenceStore.setSignupItemList(new Gson()
                .toJson(cachedItems));

                ToastUtils.showToast(R.string.signup_item_updated_msg, this, false);
            }
            // Both local paths close the screen. The server path below leaves it open.
            finish();
        } else {

            Logger.logMessage("SignupItemDetailActivity", "saveSignupItem(): Add/Update item on server");

            boolean showAlertToUser = false;
            StringBuilder eventIdsBuilder = new StringBuilder();

            if (signupItemIndex == -1) {
                // for create mode
                showAlertToUser = newVolunteers != null
                        && newVolunteers.size() > 0;
                int count2 = 0;
                for (String id : eventIds) {
                    if (count2 > 0) {
                        eventIdsBuilder.append(",");
                    } else
                        count2++;

                    eventIdsBuilder.append(id);
                }

            } else {
                // for edit mode
                if (signupItem != null && signupItem.volunteers != null) {
                    showAlertToUser = signupItem.volunteers != null
                            && signupItem.volunteers.size() > 0;
                }
            }

            final String SIGNUP_ITEM_COUNT = count;

            // These extras go either with dialog 109 or straight to submitSignupItem(false, ...).
            Bundle extras = new Bundle(8);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_NAME", signupItemName);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_COUNT", SIGNUP_ITEM_COUNT);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_TIME", signupItemToSend.time);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_END_TIME", signupItemToSend.endTime);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_NOTES", signupItemToSend.notes);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_MEMBER_IDS", memberIdsBuilder.toString());
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_EVENT_IDS", eventIdsBuilder.toString());

            if (showAlertToUser) {  // dialog to notify team members

                extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));

                extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources().
                        getString(
                                R.string.notify_signup_item_update_to_members));

                showCustomDialog(109, extras);

            } else {

                submitSignupItem(false, extras);
            }
        }
    }

    /**
     * Opens the message screen with the volunteers of this item as recipients.
     */
    final void sendMessageToVolunteers(String personIds)
    {

        final Resources resources = getResources();

        ArrayList<PersonRecord> senderData = new ArrayList<PersonRecord>();

        // Sends an empty recipient list when there are no volunteers.
        if (signupItem != null && signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {

            ArrayList<String> senderIds1 = new ArrayList<String>(3);

            for (Person person : signupItem.volunteers) {

                // Skips null entries, people without an account id, and the current user. The
                // second loop uses the same filter.
                if (person == null || TextUtils.isEmpty(person.accountId) || person.isMemberIsYou()) {
                    continue;
                }

                // Unregistered people are only included when privilege has flag 4096.
                if (!person.isRegistered() && !Person.hasPrivilege(privilege, 4096)) {
                    continue;
                }
                
                senderIds1.add(person.accountId);
            }

            // One group entry holding all the accepted account ids comes first. It is only added
            // when at least one id passed the filter.
            if(senderIds1.size() > 0) {
                senderData.add(new PersonRecord(resources.getString(R.string.volunteers), senderIds1));
            }

            for (Person person : signupItem.volunteers) {

                if (person == null || TextUtils.isEmpty(person.accountId) || person.isMemberIsYou()) {
                    continue;
                }

                if (!person.isRegistered() && !Person.hasPrivilege(privilege, 4096)) {
                    continue;
                }
                
                // The record uses accountId as its id, not person.id.
                Person p = new Person();
                p.id = person.accountId;
                p.firstName = person.firstName;
                p.lastName = person.lastName;
                p.thumbnail = person.thumbnail;
                p.bigImage = person.bigImage;
                p.admin = person.admin;
                p.registered = person.registered;
                senderData.add(new PersonRecord(p));
            }
        }

        ((MainApplication)getApplication()).notificationItems = senderData;

        // The recipients are passed through notificationItems on the application, not through this
        // intent. That field is replaced on every call.
        Intent msgIntent = new Intent(this, SendMessageActivity.class);
        msgIntent.putExtra("SendMessageActivity#RECEIVER_ID ", personIds);
        msgIntent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        msgIntent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        startActivity(msgIntent);
    }
}
