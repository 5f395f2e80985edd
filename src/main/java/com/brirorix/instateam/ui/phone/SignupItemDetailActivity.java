package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SignupItemDetailActivity extends BaseActivity
{
    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageLoader2;
    private int count;
    private String startTime;
    private String endTime;
    private String scheduleId;
    private SignupItem signupItem;
    private int signupItemIndex;
    private Intent intent;

    private EditText itemNotesInput;
    private EditText firstEditText;
    private EditText countInput;

    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView clearStartTimeIcon;
    private ImageView clearEndTimeIcon;
    private CheckBox checkBox;

    private String attachmentPath = null;
    private ImageView attachedImageView;
    private FrameLayout attachedImageContainer;
    private Button attachmentButton;
    private PersonSelectAdapter memberAdapter;
    private List<Person> newVolunteers = new ArrayList<>();
    private int privilege;
    private boolean destroyed;
    private boolean dirty;
    private RequestHandler attachTask;
    private boolean isSubmitting;
    private boolean awaitingFilePick;
    private boolean isCancelled;

    private boolean RefreshHandler;
    private ArrayList<String> attachmentNames = new ArrayList<>();
    private boolean FileDownloadTask;
    private ArrayList<String> pendingScheduleIds = new ArrayList<>();
    private boolean fileSelected;
    private ScheduleListHandler handler;

    LinearLayout memberDeleteButtons;
    TextView titleView;
    private byte attachmentKind = -1;
    ArrayList<String> selectedMembers = new ArrayList<>();
    String removedMemberIds;
    String teamId;
    AlertDialog dialog;
    private ArrayList<String> selectedIds;
    boolean deleteMode;
    private boolean hasChanges = false;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            dirty = true;
        }
    };

    //  Binds views to listeners
    private void bindViews()
    {
        Logger.logMessage("SignupItemDetailActivity", "bindViews(): mSignupItemIndex = " + signupItemIndex);

        memberDeleteButtons = findViewById(R.id.LinearLayout_member_delete_buttons);
        titleView = findViewById(R.id.TextView_member_delete);

        firstEditText = findViewById(R.id.EditText_item_name);
        countInput = findViewById(R.id.EditText_volunteer_count);
        itemNotesInput = findViewById(R.id.EditText_item_notes);

        startTimeText = findViewById(R.id.TextView_signup_item_time);
        endTimeText = findViewById(R.id.TextView_signup_item_end_time);
        clearEndTimeIcon = findViewById(R.id.ImageView_reset_signup_item_end_time);
        clearStartTimeIcon = findViewById(R.id.ImageView_reset_signup_item_time);

        attachedImageView = findViewById(R.id.ImageView_attached_img);
        attachmentButton = findViewById(R.id.Button_attachment_file);
        attachedImageContainer = findViewById(R.id.FrameLayout_attached_img_container);

        clearStartTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets the text and the tag together, so the raw stored value and the
                // shown value stay in step. The text change also sets dirty.
                clearStartTimeIcon.setVisibility(View.GONE);
                startTimeText.setText(null);
                startTimeText.setTag(null);
            }
        });

        clearEndTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearEndTimeIcon.setVisibility(View.GONE);
                endTimeText.setText(null);
                endTimeText.setTag(null);
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String initTimeStr = startTimeText.getText().toString();
                // The picker opens at 18:00 when the field is empty or can't be parsed.
                int hourOfDay = 18, minute = 0;
                if (!TextUtils.isEmpty(initTimeStr)) {
                    try {
                        int[] time = DateHelper.parseTime2(initTimeStr);
                        if (time != null) {
                            hourOfDay = time[0];
                            // If the parsed array holds only an hour, the inner catch keeps minute
                            // at 0 and the hour is still used.
                            try {
                                minute = time[1];
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                showTimePickerDialog9(hourOfDay, minute, startTimeText, clearStartTimeIcon);
            }
        });

        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hourOfDay = 18, minute = 0;
                String endTimeStr = endTimeText.getText().toString();
                if (!TextUtils.isEmpty(endTimeStr)) {
                    try {
                        int[] time = DateHelper.parseTime2(endTimeStr);
                        if (time != null) {
                            hourOfDay = time[0];
                            try {
                                minute = time[1];
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                showTimePickerDialog9(hourOfDay, minute, endTimeText, clearEndTimeIcon);
            }
        });

        // An index of -1 means a new item: the fields come from the start and end times passed in.
        // Any other index renders the stored item instead.
        if(signupItemIndex == -1) {
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    // startTime holds minutes since midnight as text. For example, "1110" gives
                    // 1110/60 = 18 and 1110%60 = 30, shown as a 12-hour time. The tag keeps the
                    // raw minute string for later reads.
                    int time = Integer.parseInt(startTime);
                    startTimeText.setText(UiUtils.formatTime12Hour(time/60, time%60, true));
                    startTimeText.setTag(startTime);
                    if (!TextUtils.isEmpty(startTime)) {
                        clearStartTimeIcon.setVisibility(View.VISIBLE);
                    }
                } catch (NumberFormatException e){
                    Logger.recordMessage("SignupItemDetailActivity", e.getMessage());
                }
            }

            // The end time is pre-filled only when it differs from the start time. Equal values
            // leave the end field blank.
            if (!TextUtils.isEmpty(endTime) && !endTime.equals(startTime)) {
                try {
                    int time = Integer.parseInt(endTime);
                    endTimeText.setText(UiUtils.formatTime12Hour(time/60, time%60, true));
                    endTimeText.setTag(endTime);
                    if (!TextUtils.isEmpty(endTime)) {
                        clearEndTimeIcon.setVisibility(View.VISIBLE);
                    }
                } catch (NumberFormatException e){
                    Logger.recordMessage("SignupItemDetailActivity", e.getMessage());
                }
            }
            renderAttachment7();
        }
        else
            renderSignupItemDetails3();

        // When RefreshHandler is set, the volunteer section is hidden and emptied instead of
        // rendered.
        if(!RefreshHandler)
            renderVolunteers3();
        else
        {
            findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.GONE);
            findViewById(R.id.ImageView_assign_members).setVisibility(View.GONE);
            findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.LinearLayout_volunteers_container)).removeAllViews();
        }

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedMembers.isEmpty()) {
                    // The selected ids are joined into one comma-separated string before the
                    // confirmation dialog opens, so the dialog result can act on that snapshot.
                    // With nothing selected, only a toast is shown.
                    removedMemberIds = TextUtils.join(",", selectedMembers.toArray());
                    Bundle data = new Bundle(2);
                    data.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    // Uses the plural message for more than one selected member, otherwise the
                    // singular one.
                    data.putString("SignupItemDetailActivity#DIALOG_MESSAGE", selectedMembers.size() > 1 ? getResources().getString(R.string.delete_players_msg): getResources().getString(R.string.delete_player_msg));
                    showCustomDialog47(136, data);
                } else {
                    ToastUtils.showToast(R.string.select_any_member_to_delete, SignupItemDetailActivity.this, false);
                }
            }
        });

        findViewById(R.id.TextView_member_delete_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving delete mode drops the selection, restores the hidden headers, and
                // rebuilds the list and the options menu so no checked state carries over.
                deleteMode = false;
                selectedMembers.clear();

                memberDeleteButtons.setVisibility(View.GONE);
                findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.VISIBLE);
                findViewById(R.id.RelativeLayout_top_container).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);
                renderVolunteers3();
                refreshOptionsMenu();
            }
        });

        findViewById(R.id.ScrollView_signup_item_details).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardOnly(SignupItemDetailActivity.this, firstEditText);
                // Returns false so the touch still reaches the scroll view; this only hides the
                // keyboard.
                return false;
            }
        });
        UiUtils.hideKeyboardAndRestore(this, firstEditText);

        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboardOnly(SignupItemDetailActivity.this, firstEditText);
                showAttachmentOptions();
            }
        });

        attachedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // attachmentKind -1 means no attachment, and a tap does nothing. Kind 8 opens the
                // image full screen. Every other kind is opened as a file after storage access is
                // granted.
                if (attachmentKind != -1) {
                    switch (attachmentKind) {
                        case 8: {
                            if (attachmentPath != null)
                                UiUtils.showFullImageScreen2(SignupItemDetailActivity.this, attachmentPath);
                        }
                        break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        default: {
                            if(!TextUtils.isEmpty(attachmentPath))
                            checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                                @Override
                                public void onGranted2() {
                                    byte fileType = FileSystemHelper.getFileTypeCode(attachmentPath);

                                    // Any path containing "http" is treated as remote. A non-empty
                                    // local copy is opened directly; otherwise it is downloaded to
                                    // docFile first. If docFile is null, nothing opens.
                                    if(attachmentPath.contains("http"))
                                    {
                                        File docFile = FileSystemHelper.getDocFile2(SignupItemDetailActivity.this, attachmentPath, FileSystemHelper.getFileExtension(attachmentPath));
                                        if(docFile != null && !TextUtils.isEmpty(attachmentPath))
                                        {
                                            if(docFile.exists() && docFile.length() > 0) {
                                                FileSystemHelper.openFile2(docFile.getAbsolutePath(), fileType, SignupItemDetailActivity.this);
                                            }
                                            else {
                                                new FileLoaderTask(fileType).execute(attachmentPath, docFile.getAbsolutePath());
                                            }
                                        }
                                    }
                                    else
                                    FileSystemHelper.openFile2(attachmentPath, fileType, SignupItemDetailActivity.this);

                                }

                                @Override
                                public void onDenied2() {

                                }
                            });
                        }
                        break;
                    }
                }
            }
        });

        // With no scheduleId, the attachment controls stay hidden. A new item with a scheduleId
        // records that id in attachmentNames.
        if (TextUtils.isEmpty(scheduleId)) {
            attachmentButton.setVisibility(View.GONE);
            attachedImageContainer.setVisibility(View.GONE);

            if(signupItemIndex == -1)
            findViewById(R.id.TextView_create_item_title).setVisibility(View.VISIBLE);
        }
        else if(signupItemIndex == -1)
        {
            attachmentNames.add(scheduleId);
            findViewById(R.id.TextView_create_item_title).setVisibility(View.VISIBLE);
        }

        // Watchers are attached only after the fields are filled in above, so loading an item
        // never sets dirty; only later user edits, or the clear icons, do.
        firstEditText.addTextChangedListener(textWatcher);
        countInput.addTextChangedListener(textWatcher);
        startTimeText.addTextChangedListener(textWatcher);
        endTimeText.addTextChangedListener(textWatcher);
        itemNotesInput.addTextChangedListener(textWatcher);
    }

    /**
     * Messaging is blocked only from the positive button. Cancel just closes the dialog.
     */
    final void confirmBlockMessaging(final String key, final String memberName)
    {
        AlertDialog.Builder builder = createAlertDialogBuilder()
                .setTitle(R.string.block_messaging)
                .setMessage(R.string.block_member_messaging_text)
                .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getMessageBlocker().blockMemberMessaging5(true, key, memberName);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        showAlertDialog(builder);
    }


    /**
     * Takes a photo with the camera once camera and storage access are granted
     */
    private void takePhoto()
    {
        // Camera access is asked first, and storage access only after it is granted. A denial at
        // either step ends the flow silently.
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
            @Override
            public void onGranted2() {
                checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void onGranted2() {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Create the File where the photo should go
                        File photoFile = createImageFile();
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", photoFile));
                            } else {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            }
                            // Request code 1 marks a camera capture; pickImage uses 2 for the
                            // gallery.
                            startActivityForResult(takePictureIntent, 1);
                        }
                    }

                    @Override
                    public void onDenied2() {

                    }
                });
            }

            @Override
            public void onDenied2() {

            }
        });
    }

    /**
     * Cache entries are evicted only for kind 8 or remote paths, and only then is dirty set. Path
     * and kind are always reset, so a later tap sees no attachment. A failed eviction is logged
     * and does not stop the reset.
     */
    private void deleteAttachment5(boolean render) {
        Logger.logLine("SignupItemDetailActivity", "deleteAttachment()");
        // Eviction needs a non-null path and a kind other than -1; otherwise only the reset below
        // runs.
        if (attachmentPath != null && attachmentKind != -1 && (attachmentKind == 8 || attachmentPath.contains("http"))) {
            try {
                e.e.a.a.a.a diskCache = getImageLoader().k();
                if (diskCache != null) {
                    e.e.a.b.a.b(attachmentPath, diskCache);
                }
                e.e.a.a.b.b memoryCache = getImageLoader().m();
                if (memoryCache != null) {
                    e.e.a.b.e_2.c(attachmentPath, memoryCache);
                }
            } catch (Exception ex) {
                Logger.recordMessage("SignupItemDetailActivity", "deleteAttachment(): " + ex);
            }
            dirty = true;
        }
        attachmentPath = null;
        attachmentKind = -1;
        if (render) {
            renderAttachment7();
        }
    }

    private void dismissActiveDialog18() {
        Logger.logLine("SignupItemDetailActivity", "dismissActiveDialog()");
        // Safe to call when no dialog has been shown.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private ImageLoader getImageLoader()
    {
        // Created lazily and reused for the life of the activity.
        if(imageLoader == null)
        imageLoader = ImageLoader.getInstance();

        return imageLoader;
    }

    /**
     * Each option set is built once and cached. The avatar set, held in avatarOptions, uses the
     * person icon and one extra builder step. The other set, held in imageLoader2, uses the
     * loading image.
     */
    private DisplayImageOptions getDisplayOptions(boolean avatar)
    {
        if(avatar)
        {
            if(avatarOptions == null)
            {
                avatarOptions = new DisplayImageOptions.Builder()
                        .C(R.drawable.ic_action_person)
                        .B(R.drawable.ic_action_person)
                        .A(R.drawable.ic_action_person)
                        .v(true)
                        .w(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .y(new com.nostra13.universalimageloader.core.j.b(Color.LTGRAY, 1.0F))
                        .u();
            }

            return avatarOptions;
        }
        else
        {
            if(imageLoader2 == null)
            {
                imageLoader2 = new DisplayImageOptions.Builder()
                        .C(R.drawable.ic_load_img)
                        .B(R.drawable.ic_load_img)
                        .A(R.drawable.ic_load_img)
                        .v(true)
                        .w(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .u();
            }

            return imageLoader2;
        }
    }

    private RequestHandler getMessageBlocker()
    {
        // One RequestHandler is created lazily and reused for all later block calls.
        if(attachTask == null)
        attachTask = new RequestHandler();

        return attachTask;
    }

    /**
     * Picks an image from the image gallery
     */
    private void pickImage()
    {
        // The gallery pick needs only storage access. Its result arrives with request code 2.
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void onGranted2() {
                Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                pickPhotoIntent.setType("image/*");
                startActivityForResult(pickPhotoIntent, 2);
            }

            @Override
            public void onDenied2() {

            }
        });
    }

    /**
     * Creates the file for a captured image, or shows the no-SD-card dialog and returns null
     */
    private File createImageFile()
    {
        // Returns the temp file when one can be made. Otherwise it shows dialog 12 with the
        // no-SD-card message and returns null, so the caller skips the capture.
        File tempFile = FileSystemHelper.getTempFile2(SignupItemDetailActivity.this, "AttachedImage", "jpg");
        if(tempFile != null)
            return  tempFile;

        Bundle data = new Bundle(2);
        data.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
        data.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
        showCustomDialog47(12, data);
        return null;
    }

    /**
     * Builds the options for an item in the volunteers list
     *
     * @param person
     */
    private ArrayList<String> buildMemberMenu(Person person)
    {
        // A null person yields null rather than an empty list, so callers must check for it.
        if(person == null)
        return null;

        String userId = PreferenceStore.getUserMemberId();
        // Both ids must be non-empty, and they are compared without regard to case.
        boolean self = !TextUtils.isEmpty(person.accountId) && !TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(person.accountId);

        ArrayList<String> options = new ArrayList<>();

        Resources res = getResources();

        // For the current user, the 1024 bit offers only the two removal options. Without that
        // bit, the current user gets the same options as anyone else.
        if(self && Person.hasPrivilege(privilege, 1024))
        {
            options.add(res.getString(R.string.remove_member));
            options.add(res.getString(R.string.remove_multiple_members));
        }
        else
        {
            // Messaging options need an account id, and either a registered person or the 4096
            // bit. A blocked person gets only the unblock option.
            if(!TextUtils.isEmpty(person.accountId) && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
            {
                if(person.blocked)
                {
                    options.add(res.getString(R.string.unblock_messaging));
                }
                else
                {
                    options.add(res.getString(R.string.send_msg));
                    options.add(res.getString(R.string.block_messaging));
                }
            }

            // Either phone number enables calling. SMS also needs the 8192 bit.
            if(!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))
            {
                options.add(res.getString(R.string.call_member));
                if(Person.hasPrivilege(privilege, 8192))
                options.add(res.getString(R.string.send_sms));
            }

            if(!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber))
            {
                options.add(res.getString(R.string.call_guardian));
            }

            // View image is always offered for a non-null person in this branch.
            options.add(res.getString(R.string.view_image));

            if(Person.hasPrivilege(privilege, 1024))
            {
                options.add(res.getString(R.string.remove_member));
                options.add(res.getString(R.string.remove_multiple_members));
            }
        }

        return options;
    }

    private void initActionbarItems18()
    {
        Logger.logMessage("SignupItemDetailActivity", "initActionbarItems()");
        n().u(true);
    }
}
