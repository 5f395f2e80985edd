/*
 * Drives one screen that creates or edits a signup item. Launch extras, or saved state, fill the
 * fields in onCreate. bindViews then renders either the launch times or the cached item at
 * signupItemIndex, and text edits, member changes and attachment picks set the dirty flag that
 * back and home navigation check. saveSignupItem either writes MainApplication's list and
 * PreferenceStore directly, or packs the form into a Bundle that submitSignupItem turns into a
 * parameter map for the RequestHandler held in attachTask. Camera, gallery, crop and file-picker
 * results only set flags in onActivityResult, and onResume turns those flags into attachmentPath
 * and attachmentKind. RequestHandler callbacks and ScheduleListHandler read and write activity
 * fields directly, and onPause clears the handler's activity so that responses arriving later stop
 * early.
 */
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
import android.annotation.SuppressLint;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.PersonRecord;
import android.view.KeyEvent;
import com.brirorix.instateam.model.Schedule;
import java.util.Arrays;
import java.util.HashMap;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import android.app.TimePickerDialog;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.TimePicker;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.MediaUtils;
import eu.janmuller.android.simplecropimage.CropImage;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Locale;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import androidx.core.view.MenuItemCompat;
import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.api.RequestManager;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.model.SchedulesByDate;
import java.io.IOException;
import java.lang.ref.WeakReference;
import okhttp3.ResponseBody;
import retrofit2.Response;
import com.brirorix.instateam.model.AddSignupItemResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.util.HandlerHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.ScheduleListResponse;

/**
 * Edits one signup item, or creates one when signupItemIndex is -1. Items are kept in the
 * application's list while there is no scheduleId and are sent to the server once there is one.
 * Detail screen for one signup item. It keeps at most one dialog open at a time, in the dialog
 * field, and persists local signup item changes as JSON through PreferenceStore.
 * Lists people for selection, downloads and opens files through FileLoaderTask, and builds
 * schedule rows for a selection dialog from handler messages.
 * Activity for a signup item: it adds new items, updates existing ones and blocks or unblocks
 * messaging for volunteers.
 * This activity displays the detail about selected signup item.
 */
public class SignupItemDetailActivity extends BaseActivity
{
    /**
     * Filled on first use by getImageLoader with the library's shared ImageLoader instance. Read
     * it through that method rather than directly, because it stays null until the first call.
     */
    private ImageLoader imageLoader;
    /**
     * Built on the first getDisplayOptions(true) call and reused for every avatar after that, in
     * both the volunteer rows and the member-assign list.
     */
    private DisplayImageOptions avatarOptions;
    /**
     * Built on the first getDisplayOptions(false) call and used only for the attachment preview in
     * renderAttachment.
     */
    private DisplayImageOptions imageOptions;
    private int count;
    /**
     * Launch start time as a string of minutes since midnight. bindViews parses it with
     * Integer.parseInt, so "600" is shown through formatTime12Hour(10, 0, true).
     * returnToSignupList forwards the raw string to the list screen unchanged.
     */
    private String startTime;
    /**
     * Launch end time in the same minutes-since-midnight form as startTime. In create mode
     * bindViews shows it only when it is non-empty and differs from startTime.
     */
    private String endTime;
    /**
     * Empty or null puts the screen in local-only mode: the attachment controls are hidden and
     * saves go to MainApplication's list and PreferenceStore. A non-empty value sends saves,
     * deletes and event selection through RequestHandler.
     */
    private String scheduleId;
    /**
     * Set only by renderSignupItemDetails, from the cached entry at signupItemIndex. Member
     * assignment, member removal and messaging-block results change its volunteers list, and
     * submitSignupItem reads its signupItemId for updates.
     */
    private SignupItem signupItem;
    /**
     * -1 means create mode. Any other value is used with get and remove on
     * MainApplication.getSignupItems() in several places, so it must stay a valid index into that
     * list for as long as the screen is open.
     */
    private int signupItemIndex;
    private Intent intent;

    private EditText itemNotesInput;
    /**
     * Holds the item name. It is also the view handed to the keyboard helpers whenever the screen
     * hides the soft keyboard.
     */
    private EditText firstEditText;
    /**
     * Holds the volunteer count as typed. saveSignupItem only checks that it is non-empty after
     * trimming, and it is sent on as a string.
     */
    private EditText countInput;

    /**
     * The visible text is the formatted time, while the tag holds the minutes-since-midnight
     * string. saveSignupItem sends the tag, not the text.
     */
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView clearStartTimeIcon;
    private ImageView clearEndTimeIcon;
    /**
     * Select-all box of the event picker. It is reassigned on each showScheduleSelectionDialog
     * call before the adapter is attached, because ScheduleAdapter.getView writes to it while
     * binding rows.
     */
    private CheckBox checkBox;

    /**
     * Attachment file path in phone storage if selected, or online url.
     */
    private String attachmentPath = null;
    /**
     * Preview of the current attachment. Tapping it opens the image full screen or opens the
     * document, depending on attachmentKind.
     */
    private ImageView attachedImageView;
    private FrameLayout attachedImageContainer;
    /**
     * Its label switches between add and update in renderAttachment. It is hidden when there is no
     * scheduleId, because only server saves carry a file.
     */
    private Button attachmentButton;
    /**
     * Created on the first showAddMemberDialog call and refilled through setItems afterwards.
     * setItems resets its selections each time.
     */
    private PersonSelectAdapter memberAdapter;

    /** Used when adding new signup item and list of members is updated */
    private List<Person> newVolunteers = new ArrayList<>();
    /**
     * Privilege value from the launch intent. It is tested only through Person.hasPrivilege, with
     * the values 1024, 2048, 4096 and 8192 in this screen.
     */
    private int privilege;
    // Set when the existing attachment is to be removed on save
    private boolean destroyed;
    /**
     * Set by the text watcher, attachment changes, member assignment and removal, and the event
     * picker. Back and home check it to decide between the save prompt and finishing at once, and
     * they clear it once the prompt is shown.
     */
    private boolean dirty;
    /**
     * The screen's single RequestHandler. onCreate creates it and gives it this activity, and
     * getMessageBlocker creates one only if it is still null.
     */
    private RequestHandler attachTask;
    /**
     * Set true only by a camera result. The add and update success handlers then save the uploaded
     * file to the gallery and clear the flag, while gallery and file picks set it false.
     */
    private boolean isSubmitting;
    /**
     * Set by a successful file-picker result. onResume consumes it to read the picked path from
     * resultIntent.
     */
    private boolean awaitingFilePick;
    /**
     * True between onPause and onResume. FileLoaderTask.onPostExecute skips hiding progress and
     * opening the file while it is set.
     */
    private boolean isCancelled;

    /**
     * When true, bindViews hides the whole volunteer section instead of calling renderVolunteers.
     */
    private boolean RefreshHandler;
    /**
     * Schedule ids a new item is sent for. bindViews seeds it with scheduleId in create mode, and
     * the event picker's OK replaces it. saveSignupItem joins it with commas into the event-ids
     * bundle entry.
     */
    private ArrayList<String> attachmentNames = new ArrayList<>();
    private boolean FileDownloadTask;
	/**
	 * Working selection of the event picker. ScheduleListHandler pre-ticks the current scheduleId,
	 * the adapter toggles entries, and OK copies the list into attachmentNames.
	 */
	private ArrayList<String> pendingScheduleIds = new ArrayList<>();
    /**
     * True once a new camera, gallery or document attachment has been applied in onResume.
     * submitSignupItem builds an upload file only when it is set and destroyed is false.
     */
    private boolean fileSelected;
    /**
     * Receives the schedule list from loadSchedules on the main thread and builds the event picker
     * from it.
     */
    private ScheduleListHandler handler;

    /**
     * Bar of delete and cancel actions for member selection. Every path that leaves delete mode
     * hides it.
     */
    LinearLayout memberDeleteButtons;
    // UI Variables
    TextView titleView;
	/**
	 * File-type code from FileSystemHelper.getFileTypeCode, or 8, which onResume assigns after a
	 * crop result. -1 means no attachment, and both renderAttachment and the preview click branch
	 * on this value.
	 */
	private byte attachmentKind = -1;

    /**
     * Ids of volunteers marked while deleteMode is on. renderVolunteers highlights these rows, and
     * the delete action joins them into removedMemberIds.
     */
    ArrayList<String> selectedMembers = new ArrayList<>();

    /**
     * Comma-joined copy of selectedMembers, kept for the 136 confirmation dialog, which splits it
     * back into ids. It is reset to null once the removal is done.
     */
    String removedMemberIds;
    String teamId;
    /**
     * The one dialog this screen tracks. Each show method dismisses the previous dialog before
     * storing the new one, and onPause dismisses whatever is stored.
     */
    AlertDialog dialog;
    /**
     * Member ids that limit the assign list. An empty list accepts every member, and onCreate
     * replaces null with an empty list so showAddMemberDialog can call isEmpty on it.
     */
    private ArrayList<String> selectedIds;
    /**
     * While true, volunteer rows show selection highlights, have no overflow menu, and the action
     * bar shows the selected count.
     */
    boolean deleteMode;
    /**
     * In-flight guard for RequestHandler. Add, update, member loading and schedule loading return
     * at once while it is set, and every callback or early exit of those requests clears it.
     */
    private boolean hasChanges = false;

    /**
     * Shared watcher for the form fields. Any edit, including clearing or picking a time, only
     * sets dirty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            dirty = true;
        }
    };

    //  Binds views to listeners
    private void bindViews()
    {
        // Must run after onCreate has read signupItemIndex, startTime, endTime, scheduleId and
        // RefreshHandler, because every branch below depends on them.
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

        // Clearing wipes both the shown text and the tag. The tag is what saveSignupItem reads, so
        // a cleared time reaches the saved item as null.
        clearStartTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Opens the picker at the time currently shown, or at 18:00 when the text is empty or
        // cannot be parsed. The inner try keeps the parsed hour when the returned array has no
        // minute entry.
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String initTimeStr = startTimeText.getText().toString();
                int hourOfDay = 18, minute = 0;
                if (!TextUtils.isEmpty(initTimeStr)) {
                    try {
                        int[] time = DateHelper.parseTime(initTimeStr);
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
                // The view and its clear icon are passed together, so onTimeSet updates the
                // matching text, tag and icon.
                showTimePickerDialog(hourOfDay, minute, startTimeText, clearStartTimeIcon);
            }
        });

        // Same fallback as the start picker: 18:00 unless the shown end time parses.
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hourOfDay = 18, minute = 0;
                String endTimeStr = endTimeText.getText().toString();
                if (!TextUtils.isEmpty(endTimeStr)) {
                    try {
                        int[] time = DateHelper.parseTime(endTimeStr);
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
                showTimePickerDialog(hourOfDay, minute, endTimeText, clearEndTimeIcon);
            }
        });

        // Create mode: the launch times are shown as initial values. For example, startTime "1110"
        // gives 1110/60 = 18 and 1110%60 = 30, so formatTime12Hour(18, 30, true) is shown and the
        // tag keeps "1110".
        if(signupItemIndex == -1) {
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    // A non-numeric launch time is only logged, and the field stays empty with no
                    // tag.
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

            // An end time equal to the start time is left out, so start "600" and end "600" show
            // only a start time.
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
            // attachmentPath is still null in create mode, so this draws the add-attachment label
            // and hides the preview container.
            renderAttachment();
        }
        else
            renderSignupItemDetails();

        if(!RefreshHandler)
            renderVolunteers();
        else
        {
            // Hides the title, the assign button, the empty message and any rows, so no volunteer
            // UI remains.
            findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.GONE);
            findViewById(R.id.ImageView_assign_members).setVisibility(View.GONE);
            findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.LinearLayout_volunteers_container)).removeAllViews();
        }

        // Confirms removal of the marked members. For example, ids "a" and "b" become
        // removedMemberIds "a,b", which dialog 136 splits back.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedMembers.isEmpty()) {
                    removedMemberIds = TextUtils.join(",", selectedMembers.toArray());
                    Bundle data = new Bundle(2);
                    data.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    // The plural message is used when more than one member is marked.
                    data.putString("SignupItemDetailActivity#DIALOG_MESSAGE", selectedMembers.size() > 1 ? getResources().getString(R.string.delete_players_msg): getResources().getString(R.string.delete_player_msg));
                    showCustomDialog(136, data);
                } else {
                    ToastUtils.showToast(R.string.select_any_member_to_delete, SignupItemDetailActivity.this, false);
                }
            }
        });

        // Leaves delete mode without removing anyone, restores the hidden header views, redraws
        // the rows without highlights and rebuilds the menu so the normal title returns.
        findViewById(R.id.TextView_member_delete_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMode = false;
                selectedMembers.clear();

                memberDeleteButtons.setVisibility(View.GONE);
                findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.VISIBLE);
                findViewById(R.id.RelativeLayout_top_container).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);
                renderVolunteers();
                refreshOptionsMenu();
            }
        });

        // Touching the scroll area hides the keyboard. Returning false lets the scroll view still
        // handle the touch.
        findViewById(R.id.ScrollView_signup_item_details).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardOnly(SignupItemDetailActivity.this, firstEditText);
                return false;
            }
        });
        UiUtils.hideKeyboardAndRestore(this, firstEditText);

        // Hides the keyboard before showing the source list, so it does not cover the dialog.
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboardOnly(SignupItemDetailActivity.this, firstEditText);
                showAttachmentOptions();
            }
        });

        // Kind 8 opens the image full screen. Every other kind, including the listed codes, is
        // opened as a document once storage permission is granted.
        attachedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentKind != -1) {
                    switch (attachmentKind) {
                        case 8: {
                            if (attachmentPath != null)
                                UiUtils.showFullImageScreen(SignupItemDetailActivity.this, attachmentPath);
                        }
                        break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        default: {
                            // An empty path does nothing, because the permission request is only
                            // made when the path has text.
                            if(!TextUtils.isEmpty(attachmentPath))
                            checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    // The type code is recomputed from the path here and passed to
                                    // openFile or FileLoaderTask, so the document opener does not
                                    // depend on attachmentKind.
                                    byte fileType = FileSystemHelper.getFileTypeCode(attachmentPath);

                                    // Any path containing "http" is treated as remote. A local
                                    // copy from getDocFile that exists and is non-empty is opened
                                    // directly, and otherwise it is downloaded first.
                                    if(attachmentPath.contains("http"))
                                    {
                                        File docFile = FileSystemHelper.getDocFile(SignupItemDetailActivity.this, attachmentPath, FileSystemHelper.getFileExtension(attachmentPath));
                                        if(docFile != null && !TextUtils.isEmpty(attachmentPath))
                                        {
                                            if(docFile.exists() && docFile.length() > 0) {
                                                FileSystemHelper.openFile(docFile.getAbsolutePath(), fileType, SignupItemDetailActivity.this);
                                            }
                                            else {
                                                // Argument order matters: FileLoaderTask reads the
                                                // url as params[0] and the target file path as
                                                // params[1].
                                                new FileLoaderTask(fileType).execute(attachmentPath, docFile.getAbsolutePath());
                                            }
                                        }
                                    }
                                    else
                                    FileSystemHelper.openFile(attachmentPath, fileType, SignupItemDetailActivity.this);

                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                        }
                        break;
                    }
                }
            }
        });

        // With no schedule, saves stay local and submitSignupItem is never reached, so the
        // attachment controls are hidden.
        if (TextUtils.isEmpty(scheduleId)) {
            attachmentButton.setVisibility(View.GONE);
            attachedImageContainer.setVisibility(View.GONE);

            if(signupItemIndex == -1)
            findViewById(R.id.TextView_create_item_title).setVisibility(View.VISIBLE);
        }
        else if(signupItemIndex == -1)
        {
            // A new item on an existing schedule starts selected for that schedule only. The event
            // picker can later replace this list.
            attachmentNames.add(scheduleId);
            findViewById(R.id.TextView_create_item_title).setVisibility(View.VISIBLE);
        }

        // Watchers are attached only after all initial values are written, so just user edits made
        // after this point set dirty.
        firstEditText.addTextChangedListener(textWatcher);
        countInput.addTextChangedListener(textWatcher);
        startTimeText.addTextChangedListener(textWatcher);
        endTimeText.addTextChangedListener(textWatcher);
        itemNotesInput.addTextChangedListener(textWatcher);
    }

    /**
     * Asks before blocking. Confirming calls blockMemberMessaging with block true, key as the
     * account id and memberName for the success toast.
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
                        // getMessageBlocker returns attachTask, the RequestHandler, which checks
                        // the network and sends the block request.
                        getMessageBlocker().blockMemberMessaging(true, key, memberName);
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
        // Camera permission is checked first, and storage only inside its grant, so the capture
        // starts only when both are granted. A denial at either step does nothing.
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
            @Override
            public void onGranted() {
                checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Create the File where the photo should go
                        File photoFile = createImageFile();
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", photoFile));
                            } else {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            }
                            // Request code 1 comes back in onActivityResult, which rescans the
                            // file and starts CropImage on it.
                            startActivityForResult(takePictureIntent, 1);
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Clears the current attachment fields. For kind 8 or a remote path it also evicts the path
     * from the image loader's disk and memory caches and sets dirty; a local document path only
     * has its fields reset. Callers that store a new path immediately afterwards pass render
     * false.
     */
    private void deleteAttachment(boolean render) {
        Logger.logLine("SignupItemDetailActivity", "deleteAttachment()");
        if (attachmentPath != null && attachmentKind != -1 && (attachmentKind == 8 || attachmentPath.contains("http"))) {
            try {
                com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
                if (diskCache != null) {
                    com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                }
                com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = getImageLoader().getMemoryCache();
                if (memoryCache != null) {
                    com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
                }
            } catch (Exception ex) {
                Logger.recordMessage("SignupItemDetailActivity", "deleteAttachment(): " + ex);
            }
            dirty = true;
        }
        attachmentPath = null;
        attachmentKind = -1;
        // Drawing with null fields shows the add-attachment label and hides the preview.
        if (render) {
            renderAttachment();
        }
    }

    private void dismissActiveDialog() {
        Logger.logLine("SignupItemDetailActivity", "dismissActiveDialog()");
        // onPause calls this, so any tracked dialog is closed when the screen leaves the
        // foreground. The field keeps its reference.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private ImageLoader getImageLoader()
    {
        // The shared instance is looked up once and then reused from the field.
        if(imageLoader == null)
        imageLoader = ImageLoader.getInstance();

        return imageLoader;
    }

    /**
     * Each option set is built once and cached. The avatar set, held in avatarOptions, uses the
     * person icon and one extra builder step. The other set, held in imageOptions, uses the
     * loading image.
     */
    private DisplayImageOptions getDisplayOptions(boolean avatar)
    {
        if(avatar)
        {
            if(avatarOptions == null)
            {
                // Avatars use the person icon for loading, empty and failed states, and a circle
                // displayer with a light gray border of width 1.0 draws them round.
                avatarOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_action_person)
                        .showImageForEmptyUri(R.drawable.ic_action_person)
                        .showImageOnFail(R.drawable.ic_action_person)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F))
                        .build();
            }

            return avatarOptions;
        }
        else
        {
            if(imageOptions == null)
            {
                // The attachment preview uses the loading image for every placeholder state. Both
                // option sets cache in memory and on disk.
                imageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_load_img)
                        .showImageForEmptyUri(R.drawable.ic_load_img)
                        .showImageOnFail(R.drawable.ic_load_img)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .build();
            }

            return imageOptions;
        }
    }

    /**
     * Returns the single RequestHandler in attachTask, creating it if absent. A newly created one
     * has no activity until setActivity runs, so its requests return early until then.
     */
    private RequestHandler getMessageBlocker()
    {
        if(attachTask == null)
        attachTask = new RequestHandler();

        return attachTask;
    }

    /**
     * Picks an image from the image gallery
     */
    private void pickImage()
    {
        // Storage permission is required before the gallery is opened. The result comes back as
        // request code 2.
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void onGranted() {
                Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                pickPhotoIntent.setType("image/*");
                // Only image types are offered. onActivityResult copies the picked content into
                // the capture file before cropping it.
                startActivityForResult(pickPhotoIntent, 2);
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Creates the file for a captured image, or shows the no-SD-card dialog and returns null
     */
    private File createImageFile()
    {
        // getTempFile gets the same name and extension on every call. takePhoto, onActivityResult,
        // onResume and submitSignupItem all reach the capture file through this method.
        File tempFile = FileSystemHelper.getTempFile(SignupItemDetailActivity.this, "AttachedImage", "jpg");
        if(tempFile != null)
            return  tempFile;

        Bundle data = new Bundle(2);
        data.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
        data.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
        // Dialog 12 has a single OK button. Each null result from getTempFile shows it again.
        showCustomDialog(12, data);
        return null;
    }

    /**
     * Builds the options for an item in the volunteers list
     *
     * @param person
     */
    private ArrayList<String> buildMemberMenu(Person person)
    {
        // A null person yields no menu, which renderVolunteers treats like an empty one and hides
        // the overflow icon for.
        if(person == null)
        return null;

        String userId = PreferenceStore.getUserMemberId();
        // The row is the signed-in user's when its accountId matches the stored member id,
        // compared ignoring case; both must be non-empty.
        boolean self = !TextUtils.isEmpty(person.accountId) && !TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(person.accountId);

        ArrayList<String> options = new ArrayList<>();

        Resources res = getResources();

        // The user's own row with privilege 1024 offers only the two removal entries. Without that
        // privilege, the own row falls through to the full list below.
        if(self && Person.hasPrivilege(privilege, 1024))
        {
            options.add(res.getString(R.string.remove_member));
            options.add(res.getString(R.string.remove_multiple_members));
        }
        else
        {
            // Messaging entries need an account id and either a registered person or privilege
            // 4096. A blocked person gets only the unblock entry, and others get send and block.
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

            // Either phone number enables the call entry. SMS is added only with privilege 8192.
            if(!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))
            {
                options.add(res.getString(R.string.call_member));
                if(Person.hasPrivilege(privilege, 8192))
                options.add(res.getString(R.string.send_sms));
            }

            // Either guardian number enables the guardian call entry.
            if(!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber))
            {
                options.add(res.getString(R.string.call_guardian));
            }

            // Every row outside the own-row-with-privilege case offers the image view entry.
            options.add(res.getString(R.string.view_image));

            // Removal entries come last, and only with privilege 1024.
            if(Person.hasPrivilege(privilege, 1024))
            {
                options.add(res.getString(R.string.remove_member));
                options.add(res.getString(R.string.remove_multiple_members));
            }
        }

        return options;
    }

    private void initActionbarItems()
    {
        Logger.logMessage("SignupItemDetailActivity", "initActionbarItems()");
        // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    /**
     * Read from the launch extras or saved state and forwarded unchanged by returnToSignupList.
     */
    private boolean isForMultipleTeam;
    /**
     * Last Intent given to onActivityResult. onResume reads the picked file path from it after a
     * file-picker result.
     */
    private Intent resultIntent;
    private ArrayList<String> eventIds = new ArrayList<String>();


    /**
     * Open attachment selection screen
     */
    private void pickAttachmentFile() {

        // Storage permission is required before the picker opens. The result returns as request
        // code 4, and onResume reads the path extra from resultIntent.
        checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {

                        Intent filePicker = new Intent(
                                SignupItemDetailActivity.this,
                                FilePickerActivity.class);

                        // The picker accepts only these document extensions, so the image types
                        // come only from the camera and gallery paths.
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

                        // A starting folder is passed only when external storage is mounted and
                        // FileSystemHelper reports permission. Otherwise the picker uses its own
                        // default.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED) && FileSystemHelper.hasStoragePermission()) {
                            filePicker.putExtra(
                                    "FilePickerActivity#FILE_PATH",
                                    new File(Environment
                                            .getExternalStorageDirectory(),
                                            "").getPath());
                        }

                        // Request code 4 only sets flags in onActivityResult; the attachment
                        // fields change in onResume.
                        startActivityForResult(filePicker,
                                4);
                    }
                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * If the launching intent asks for it, opens the signup item list when this activity is closed.
     */
    private void returnToSignupList() {

        Intent intent = getIntent();

        // Only a launch that set this extra gets the list screen reopened. Every call site
        // finishes this activity afterwards.
        if(intent!=null && intent.getBooleanExtra("SignupItemDetailActivity#OPEN_SIGNUP_LIST_ON_CLOSE", false)) {

            ArrayList<SignupItem> signupItems = ((MainApplication) getApplication())
                    .getSignupItems();

            // With no cached items nothing is opened, and the caller just finishes.
            if(signupItems == null || signupItems.size() <= 0) {

                return;
            }

            // The list screen gets the same schedule, team, privilege, time, team-mode and
            // selection values this screen was launched with.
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

    /**
     * Draws the attachment area from attachmentPath and attachmentKind. Kinds other than 8 go
     * through the base class's loadImage with the plain options, and kind 8 is treated as a local
     * image.
     */
    private void renderAttachment() {
        Logger.logLine("SignupItemDetailActivity", "renderAttachment()");

        // Either a null path or kind -1 counts as no attachment.
        if (attachmentPath == null || attachmentKind == -1) {

            attachmentButton.setText(R.string.add_attachment);
            attachedImageContainer.setVisibility(View.GONE);
            attachedImageView.setImageDrawable(null);

        } else {

            attachmentButton.setText(R.string.update_attachment);
            attachedImageContainer.setVisibility(View.VISIBLE);
            // Non-image documents still go through the image loader with the loading placeholder
            // options.
            if (attachmentKind != 8) {
                // Remote paths are evicted first, so the preview is fetched again instead of
                // coming from a cached copy.
                if (attachmentPath.contains("http")) {

                    // drop any cached copy so the current attachment is loaded
                    try {
                        com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
                        if (diskCache != null) {
                            com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                        }
                        com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = getImageLoader().getMemoryCache();
                        if (memoryCache != null) {
                            com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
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
                // Eviction makes the loader decode the file again rather than reuse a bitmap
                // cached under the same URI.
                try {
                    com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
                    if (diskCache != null) {
                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                    }
                    com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = getImageLoader().getMemoryCache();
                    if (memoryCache != null) {
                        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
                    }

                } catch (Exception e) {
                    Logger.recordMessage("SignupItemDetailActivity", "renderAttachment(): " + e);
                }

                // With false as the second argument, the loader does not use the view's measured
                // size when decoding.
                final com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(attachedImageView,
                        false);
                getImageLoader().displayImage(
                        attachmentPath,
                        aware,
                        getDisplayOptions(false),
                        new ImageFailListener(this, aware)
                        {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage)
                            {
                                // The destroyed check stops a load that finishes after the user
                                // removed the attachment from putting the image back.
                                if (view != null && view.getContext() != null
                                        && loadedImage != null && !destroyed)
                                {
                                    attachedImageView
                                    .setImageBitmap(loadedImage);
                                }
                            }
                        });
            }
        }
    }

    private void renderSignupItemDetails() {
        Logger.logMessage("SignupItemDetailActivity", "renderSignupItemDetails()");

        ArrayList<SignupItem> cachedItems = ((MainApplication) getApplication())
                .getSignupItems();

        // Without a cached list the form stays empty and signupItem stays null, which also keeps
        // the delete menu item hidden.
        if (cachedItems == null || (cachedItems != null && cachedItems.isEmpty())) {
            return;
        }

        Logger.logMessage("SignupItemDetailActivity", "renderSignupItemDetails(): render data");
        // The index must be within the cached list. The new item is what member edits and the
        // update request work on.
        signupItem = new SignupItem(cachedItems.get(signupItemIndex));
        // The item's notesUrl becomes the current attachment, and its kind is worked out from the
        // path's file type.
        attachmentPath = signupItem.notesUrl;

        attachmentKind = FileSystemHelper
                .getFileTypeCode(attachmentPath);
        renderAttachment();

        firstEditText.setText(signupItem.name);
        // count is a string on SignupItem, so it is written as is.
        countInput.setText(signupItem.count);
        // This watcher is added after setText, so loading does not set dirty. bindViews adds
        // another to countInput later, and both only set dirty.
        countInput.addTextChangedListener(textWatcher);

        // A numeric time string is shown in 12-hour form, so "540" gives formatTime12Hour(9, 0,
        // true). Anything else, including null because parseInt throws NumberFormatException for
        // it, is shown as is.
        try
        {
            int hours = Integer.parseInt(signupItem.time);
            startTimeText.setText(UiUtils.formatTime12Hour(
                    hours / 60, hours % 60, true));

        }
        catch (NumberFormatException e)
        {
            startTimeText.setText(signupItem.time);
        }

        // The tag always keeps the raw stored value, so an unchanged time is saved exactly as it
        // was loaded.
        startTimeText.setTag(signupItem.time);

        // The clear icon is shown only when there is a time to clear.
        if (!TextUtils.isEmpty(signupItem.time)) {
            clearStartTimeIcon.setVisibility(View.VISIBLE);
        }

        // Same parse-or-show-raw rule as the start time.
        try
        {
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
     * Rebuilds every volunteer row on each call. Other code calls it after any change to
     * newVolunteers, signupItem.volunteers, deleteMode, selectedMembers or a blocked flag.
     */
    @SuppressLint("NewApi")
    final void renderVolunteers()
    {
        Logger.logMessage("SignupItemDetailActivity", "renderVolunteers()");

        final LinearLayout volunteersContainer = findViewById(R.id.LinearLayout_volunteers_container);

        // Rows are always rebuilt from scratch, so old rows and listeners do not pile up.
        volunteersContainer.removeAllViews();

        //assign new members
		View viewAssignMembers = findViewById(R.id.ImageView_assign_members);
		// The assign button loads the members who have not signed up. A successful response opens
		// showAddMemberDialog.
		viewAssignMembers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// assign members
                getMessageBlocker().loadNonSignupMembers();
			}
		});

        // Create mode, or an edit whose cached item was not found, lists newVolunteers. Otherwise
        // the item's own volunteers are listed, or nothing when that list is null.
        List<Person> list = new ArrayList<Person>();

        if (signupItemIndex == -1 || signupItem == null) {
            // create mode
            list = newVolunteers;
        } else {
            if (signupItem != null && signupItem.volunteers != null) {
                list = signupItem.volunteers;
            }
        }

        // Zero members shows the empty message and leaves userMemberId null, so no row is marked
        // as the user's.
        int totalMembers = list.size();
        Logger.logMessage("SignupItemDetailActivity", "renderVolunteers(): render data: "
                + "totalMembers = " + totalMembers);

        String userMemberId = null;
        if (totalMembers > 0) {
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.GONE);
            userMemberId = PreferenceStore.getUserMemberId();
        } else {
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.VISIBLE);
        }

        for (int index = 0; index < totalMembers; index++) {
            final Person person = list.get(index);
            // Each row carries its Person as the view tag.
            final View memberView = LayoutInflater.from(this).inflate(R.layout.row_for_signup_item_member, null);

            memberView.setTag(person);

            // Change background color of selected members to delete
            if (deleteMode) {
                // Marked members get the selection drawable, and every other row resets to white,
                // since rows are freshly inflated on each render.
                if (selectedMembers.contains(person.id)) {
                    // setBackground exists only from API 16. Older devices use the deprecated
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
            
            // The user's own row is matched by account id, compared ignoring case, as in
            // buildMemberMenu.
            if (!TextUtils.isEmpty(person.accountId) && !TextUtils.isEmpty(userMemberId)
                    && userMemberId.equalsIgnoreCase(person.accountId)) {
                isItMe = true;
            }

            String fullName = person.getFullName();
            
            // The localized "you" string is appended in parentheses after the user's own name.
            if (isItMe) {
                fullName += "  ("
                        + getResources().getString(R.string.you) + ")";
            }

            TextView nameTextView = memberView
                    .findViewById(R.id.TextView_person_name);
            nameTextView.setText(fullName);

            // The admin label shows only for admin members.
            if (person.admin) {
                memberView.findViewById(R.id.TextView_admin)
                .setVisibility(View.VISIBLE);
            } else {

                memberView.findViewById(R.id.TextView_admin)
                .setVisibility(View.GONE);
            }

            // The blocked icon follows person.blocked, which blockMemberMessaging's success path
            // updates before redrawing.
            memberView
            .findViewById(R.id.ImageView_messaging_blocked)
            .setVisibility(
                    person.blocked ? View.VISIBLE
                            : View.GONE);

            ImageView imageView = (ImageView) memberView
                    .findViewById(R.id.ImageView_person_image);

            final com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView,
                    false);

            final ProgressBar progressBar = (ProgressBar) memberView
                    .findViewById(R.id.ProgressBar_member_image_load);
            
            TextView tvInitialName = (TextView) memberView
                    .findViewById(R.id.TextView_member_name_initials);
            
            tvInitialName.setVisibility(View.GONE);
            
            // People flagged noImage get an InitialsDrawable 64 dp square with a name-derived
            // color, and the spinner is hidden because nothing loads.
            if (person.noImage) {
                tvInitialName.setVisibility(View.VISIBLE);
                tvInitialName.setText(person.getInitialNameLetters());
                
                int size = UiUtils.dpToPixels(64.0F);
                
                imageView.setImageDrawable(new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName),
                        -3355444, 1.0F));
                
                progressBar.setVisibility(View.GONE);
                
            } else {
                // The thumbnail loads with the avatar options, and the spinner is hidden on
                // completion, failure or cancellation.
                getImageLoader().displayImage(
                        person.thumbnail,
                        aware,
                        getDisplayOptions(true),
                        new ImageFailListener(this, aware) {

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage)
                            {
                                if (view != null && view.getContext() != null)
                                {
                                    if (progressBar != null) {

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {

                                super.onLoadingFailed(imageUri, view, failReason);

                                if (view != null && view.getContext() != null)
                                {
                                    if (progressBar != null) {

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                                super.onLoadingCancelled(imageUri, view);

                                if (view != null && view.getContext() != null)
                                {
                                    if (progressBar != null) {

                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
            }

            // Delete mode has no overflow menu, so options stays null there.
            ArrayList<String> options = null;
            if (deleteMode) {
                // no overflow menu while selecting members
            } else {
                options = buildMemberMenu(person);
            }
            // The overflow icon shows only when there is at least one option to offer.
            if (deleteMode || options == null || options.isEmpty()) {
                memberView.findViewById(R.id.ImageView_list_overflow)
                        .setVisibility(View.GONE);
            } else {
                memberView.findViewById(R.id.ImageView_list_overflow)
                .setVisibility(View.VISIBLE);
            }

            // The click listener gets the row, its person and the options, which are null in
            // delete mode.
            memberView.setOnClickListener(new ItemClickListener(this, person, memberView, options));

            volunteersContainer.addView(memberView);
        }
    }

    /**
     * updateDetails true comes from the Save menu item and the save prompt. False comes from
     * dialog 145's No and the event picker's OK, which skips the multi-event question. Checks run
     * in order: name, count, then the 145 question.
     */
    private void saveSignupItem(boolean updateDetails) { // on click of create button
        Logger.logMessage("SignupItemDetailActivity", "saveSignupItem()");

        UiUtils.hideKeyboardOnly(this, firstEditText);

        // The name is trimmed, so a name of only spaces counts as empty.
        String signupItemName = firstEditText.getText().toString().trim();
        
        // Dialog type 1 without SAVE_CONFIRM shows just an OK button.
        if (TextUtils.isEmpty(signupItemName)) {


            Bundle extras = new Bundle(2);
            extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                    .getString(R.string.enter_signup_item_name));

            showCustomDialog(1, extras);

            return;
        }

        String count = countInput.getText().toString().trim();

        // Only emptiness is checked, so "0" or non-numeric text passes through to the save.
        if (TextUtils.isEmpty(count)) {


            Bundle extras = new Bundle(2);
            extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                    .getString(R.string.enter_volunteer_count));

            showCustomDialog(1, extras);
            return;
        }

        if(updateDetails) {

            // A new item on a schedule first asks whether to add it to other events. Both answers
            // re-enter this method with updateDetails false.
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
        // Tags hold the minutes-since-midnight strings, or null after a clear or when no time was
        // set.
        signupItemToSend.time = (String) startTimeText.getTag();
        signupItemToSend.endTime = (String) endTimeText.getTag();

        signupItemToSend.memberIds = new ArrayList<String>();
        StringBuilder memberIdsBuilder = new StringBuilder();

        // Joins ids with commas. For ids "a", "b", "c", the first pass only increments appendedIds
        // and appends "a", and the next passes append ",b" and ",c", giving "a,b,c".
        int appendedIds = 0;
        if (signupItemIndex == -1) {
            for (Person volunteer : newVolunteers) {
                if (appendedIds > 0) {
                    memberIdsBuilder.append(",");
                } else
                    appendedIds++;
                memberIdsBuilder.append(volunteer.id);
                signupItemToSend.memberIds.add(volunteer.id);
            }
            // The saved item holds the same list object as newVolunteers.
            signupItemToSend.volunteers = newVolunteers;
        } else {
            if (signupItem != null && signupItem.volunteers != null) {
                appendedIds = 0;
                for (Person volunteer : signupItem.volunteers) {
                    if (appendedIds > 0) {
                        memberIdsBuilder.append(",");
                    } else
                        appendedIds++;

                    memberIdsBuilder.append(volunteer.id);
                    signupItemToSend.memberIds.add(volunteer.id);
                }
                // The saved item shares the volunteer list object with signupItem.
                signupItemToSend.volunteers = signupItem.volunteers;
            }
        }

        // Without a schedule, nothing goes to the server and any attachment is ignored.
        if (TextUtils.isEmpty(scheduleId)) {

            // no schedule yet, so the item is only kept locally

            if (signupItemIndex == -1) {
                // create mode, create item
                Logger.logMessage("SignupItemDetailActivity", "saveSignupItem(): add item locally");
                ((MainApplication) getApplication())
                .addSignupItem(signupItemToSend);
                // The add toast is shown, and if the launch asked for it the list screen is
                // reopened before this screen finishes.
                ToastUtils.showToast(R.string.signup_item_added_msg, this, false);
                returnToSignupList();
            } else {
                // edit mode, so use submit button to update details
                Logger.logMessage("SignupItemDetailActivity", "saveSignupItem(): Update item locally");

                // Editing locally copies each field into the cached entry at signupItemIndex and
                // then stores the whole list as JSON.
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
            // Both local branches close the screen after saving.
            finish();
        } else {

            Logger.logMessage("SignupItemDetailActivity", "saveSignupItem(): Add/Update item on server");

            boolean showAlertToUser = false;
            StringBuilder eventIdsBuilder = new StringBuilder();

            if (signupItemIndex == -1) {
                // for create mode
                showAlertToUser = newVolunteers != null
                        && newVolunteers.size() > 0;
                // The chosen event ids are joined with the same comma pattern as the member ids.
                int appendedEventIds = 0;
                for (String id : attachmentNames) {
                    if (appendedEventIds > 0) {
                        eventIdsBuilder.append(",");
                    } else
                        appendedEventIds++;

                    eventIdsBuilder.append(id);
                }

            } else {
                // for edit mode
                if (signupItem != null && signupItem.volunteers != null) {
                    // Notification is offered only when the item has volunteers.
                    showAlertToUser = signupItem.volunteers != null
                            && signupItem.volunteers.size() > 0;
                }
            }

            final String SIGNUP_ITEM_COUNT = count;

            // The bundle carries the form into submitSignupItem. Dialog 109's buttons capture this
            // bundle, so the values are fixed at this point.
            Bundle extras = new Bundle(8);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_NAME", signupItemName);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_COUNT", SIGNUP_ITEM_COUNT);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_TIME", signupItemToSend.time);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_END_TIME", signupItemToSend.endTime);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_NOTES", signupItemToSend.notes);
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_MEMBER_IDS", memberIdsBuilder.toString());
            extras.putString("SignupItemDetailActivity#SIGNUP_ITEM_EVENT_IDS", eventIdsBuilder.toString());

            // With volunteers, the user chooses whether they are notified, and both answers
            // submit.
            if (showAlertToUser) {  // dialog to notify team members

                extras.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));

                extras.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources().
                        getString(
                                R.string.notify_signup_item_update_to_members));

                showCustomDialog(109, extras);

            } else {

                // Without volunteers the item is submitted with notify false and no question.
                submitSignupItem(false, extras);
            }
        }
    }

    /**
     * Opens the message screen with the volunteers of this item as recipients.
     */
    final void sendMessageToVolunteers(String personIds)
    {

        // Builds the recipient list and hands it to SendMessageActivity through
        // MainApplication.notificationItems, not through the Intent.
        final Resources resources = getResources();

        // The list starts with one group entry holding every eligible account id, when there are
        // any, followed by one entry per eligible volunteer.
        ArrayList<PersonRecord> senderData = new ArrayList<PersonRecord>();

        if (signupItem != null && signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {

            ArrayList<String> volunteerAccountIds = new ArrayList<String>(3);

            for (Person person : signupItem.volunteers) {

                // Null people, people without an account id, and the user's own entry are skipped.
                if (person == null || TextUtils.isEmpty(person.accountId) || person.isMemberIsYou()) {
                    continue;
                }

                // Unregistered people are included only with privilege 4096.
                if (!person.isRegistered() && !Person.hasPrivilege(privilege, 4096)) {
                    continue;
                }
                
                volunteerAccountIds.add(person.accountId);
            }

            if(volunteerAccountIds.size() > 0) {
                senderData.add(new PersonRecord(resources.getString(R.string.volunteers), volunteerAccountIds));
            }

            // The second pass uses the same filters, so the single entries match the members of
            // the group entry.
            for (Person person : signupItem.volunteers) {

                if (person == null || TextUtils.isEmpty(person.accountId) || person.isMemberIsYou()) {
                    continue;
                }

                if (!person.isRegistered() && !Person.hasPrivilege(privilege, 4096)) {
                    continue;
                }
                
                // Each single entry is a new Person whose id is the volunteer's account id.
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

        // The receiver id string and the team id travel as Intent extras, and the recipients list
        // travels in MainApplication.
        Intent msgIntent = new Intent(this, SendMessageActivity.class);
        msgIntent.putExtra("SendMessageActivity#RECEIVER_ID ", personIds);
        msgIntent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        msgIntent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        startActivity(msgIntent);
    }

    private Intent pendingIntent;

    /**
     * One row for the schedule selection list, holding a schedule with its index and date labels.
     * index is the date section number assigned by ScheduleListHandler.
     */
    private class ScheduleRow {
        int index;
        Schedule schedule;
		DateLabels dateLabels;
		
		ScheduleRow(int index, Schedule schedule, DateLabels dateLabels) {
			this.index = index;
			this.schedule = schedule;
			this.dateLabels = dateLabels;
		}
    }

    /**
     * Builds the SMS recipient list like sendMessageToVolunteers, but filters on having a phone or
     * secondary phone. The group entry holds member ids, and each single entry keeps the account
     * id as id along with memberId and both numbers.
     */
    final void openSmsToMember(String memberId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();
        if (this.signupItem != null) {
            if (signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {
                String volunteers = resources.getString(R.string.volunteers);
                // Starts with a capacity of 3 and grows as volunteers are added.
                ArrayList<String> volunteerIds = new ArrayList<>(3);

                // The group entry includes every volunteer who is not the user and has either
                // phone number.
                for (Person volunteer : signupItem.volunteers) {
                    if (volunteer != null && !volunteer.isMemberIsYou() &&
                            (!TextUtils.isEmpty(volunteer.phone) ||
                                    !TextUtils.isEmpty(volunteer.secondaryPhone))) {
                        volunteerIds.add(volunteer.memberId);
                    }
                }

                if (volunteerIds.size() > 0) {
                    notificationItems.add(new PersonRecord(volunteers, volunteerIds));
                }

                Person recipient = null;
                // The second pass uses the same filter, so each person in the group also gets a
                // single entry.
                for (Person volunteer : signupItem.volunteers) {
                    if (volunteer != null && !volunteer.isMemberIsYou() &&
                            (!TextUtils.isEmpty(volunteer.phone) ||
                                    !TextUtils.isEmpty(volunteer.secondaryPhone))) {
                        recipient = new Person();
                        recipient.id = volunteer.accountId;
                        recipient.memberId = volunteer.memberId;
                        recipient.firstName = volunteer.firstName;
                        recipient.lastName = volunteer.lastName;
                        recipient.thumbnail = volunteer.thumbnail;
                        recipient.bigImage = volunteer.bigImage;
                        recipient.admin = volunteer.admin;
                        recipient.registered = volunteer.registered;
                        recipient.phone = volunteer.phone;
                        recipient.secondaryPhone = volunteer.secondaryPhone;
                        notificationItems.add(new PersonRecord(recipient));
                    }
                }

            }
        }

        ((MainApplication) getApplication()).notificationItems = notificationItems;
        // The member id is passed as an extra, and the recipient list is read from
        // MainApplication.notificationItems.
        Intent intent = new Intent(this, SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
        startActivity(intent);
    }

    /**
     * Builds the source list from two facts: whether an attachment exists and whether the device
     * has a camera. The remove entry appears only when attachmentPath has text.
     */
    private void showAttachmentOptions() {
        // The tracked dialog is closed before being replaced by this one.
        if (dialog != null){
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);

        CharSequence[] items = null;
        Resources resources = getResources();

        if (!TextUtils.isEmpty(attachmentPath)) {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery),
                        resources.getString(R.string.file),
                        resources.getString(R.string.remove_attachment)};
            } else {
                items = new String[]{resources.getString(R.string.camera),
                        resources.getString(R.string.gallery),
                        resources.getString(R.string.file),
                        resources.getString(R.string.remove_attachment)};
            }
        }else {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery),
                        resources.getString(R.string.file)};
            } else {
                items = new String[]{resources.getString(R.string.camera),
                        resources.getString(R.string.gallery),
                        resources.getString(R.string.file)};
            }
        }

        if (!UiUtils.hasCamera(this) && items.length == 1 &&
                items[0].equals(resources.getString(R.string.gallery))) {
            pickImage();
            return;
        }

        // A final copy of the array, so the click listener can read the shown labels.
        final CharSequence[] choices = items;

        // Choices are matched by label text, because positions shift when the camera entry is
        // absent.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                if (choices[index].equals(getResources().getString(R.string.camera))){
                    takePhoto();
                } else if (choices[index].equals(getResources().getString(R.string.gallery))){
                    pickImage();
                } else if (choices[index].equals(getResources().getString(
                        R.string.remove_attachment))){
                    // Removal clears fileSelected so nothing is uploaded, and sets destroyed so
                    // the next server save sends removeAttachment. deleteAttachment(true) redraws
                    // the empty area.
                    fileSelected = false;
                    destroyed = true;
                    deleteAttachment(true);
                } else if (choices[index].equals(getResources().getString(
                        R.string.file))){
                    pickAttachmentFile();
                }
            }
        });
        // Stored in the dialog field, so onPause and the next dialog can dismiss it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows a dialog with the title and message from the bundle; the buttons and
     * their actions depend on the dialog type.
     */
    final void showCustomDialog(int dialogType, final Bundle bundle) {
        // Both the title and message keys are required. Without them nothing is shown and the call
        // is only logged.
        if (bundle == null || !bundle.containsKey("SignupItemDetailActivity#DIALOG_TITLE") ||
                !bundle.containsKey("SignupItemDetailActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("SignupItemDetailActivity", "showCustomDialog(): bundle is null");
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The first press of the search key is consumed, and every other key passes on.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Consume the first search key press
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(bundle.getString("SignupItemDetailActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("SignupItemDetailActivity#DIALOG_MESSAGE"));

        //Set the dialog buttons
        switch (dialogType) {
            // Dialog 12 has only OK. Its listener dismisses the activity's dialog field, which
            // holds this dialog once it is shown below.
            case 12:
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                            }
                        });
                break;

            // Type 1 with SAVE_CONFIRM offers Save, which runs saveSignupItem(true), or Discard,
            // which finishes. Without the flag it is a plain OK used for validation and error
            // messages.
            case DIALOG_YES_NO_CANCEL:
                if (bundle.getBoolean("SignupItemDetailActivity#SAVE_CONFIRM")) {
                    builder.setPositiveButton(R.string.save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SignupItemDetailActivity.this.dialog.dismiss();
                                    saveSignupItem(true);
                                }
                            });
                    builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignupItemDetailActivity.this.dialog.dismiss();
                            finish();
                        }
                    });
                } else {
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SignupItemDetailActivity.this.dialog.dismiss();
                                }
                            });
                }
                break;

            // Confirms deletion. With a schedule, it goes on to the 139 notify question. Without
            // one, it removes the entry locally, stores the remaining list or null, and finishes.
            case DIALOG_DELETE_POST_CONFIRM:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();

                        if (!TextUtils.isEmpty(scheduleId)) {
                            Bundle b = new Bundle(2);
                            b.putString("SignupItemDetailActivity#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            b.putString("SignupItemDetailActivity#DIALOG_MESSAGE",
                                    getResources().getString(R.string.notify_signup_item_update_to_members));
                            showCustomDialog(139, b);
                        } else {
                            ArrayList<SignupItem> items = ((MainApplication) getApplication()).getSignupItems();
                            if (items != null && !items.isEmpty()) {
                                // remove is called with the int index, so the entry at that
                                // position is dropped.
                                items.remove(signupItemIndex);
                                if (!items.isEmpty()) {
                                    PreferenceStore.setSignupItemList(new Gson().toJson(items));
                                } else {
                                    // An empty list is stored as null rather than as an empty JSON
                                    // array.
                                    PreferenceStore.setSignupItemList(null);
                                }
                                ToastUtils.show(R.string.signup_item_deleted_msg,
                                        SignupItemDetailActivity.this, false);
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                            }
                        });
                break;

            // Removes the ids in removedMemberIds. Create mode filters newVolunteers in memory
            // only, while edit mode also writes the filtered list into the cached entry and stores
            // it at once.
            case 136:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();

                        // Nothing happens when no ids were collected.
                        if (!TextUtils.isEmpty(removedMemberIds)) {
                            Logger.logMessage("SignupItemDetailActivity", "Remove members locally");

                            dirty = true;

                            ArrayList<SignupItem> list = ((MainApplication) getApplication()).getSignupItems();

                            // "a,b" splits back into the ids "a" and "b".
                            ArrayList<String> ids = new ArrayList<String>(Arrays.asList(
                                    removedMemberIds.split(",")));
                            ArrayList<Person> volunteers = new ArrayList<Person>();
                            ArrayList<String> memberIds = new ArrayList<String>();

                            // Create mode keeps only volunteers with an id that is not in the
                            // removal list. The filtered list replaces newVolunteers.
                            if (signupItemIndex == -1 || signupItem == null) {
                                Logger.logMessage("SignupItemDetailActivity", "ADD new case");
                                for (Person volunteer : newVolunteers) {
                                    if (!TextUtils.isEmpty(volunteer.id) &&
                                            !ids.contains(volunteer.id)) {
                                        volunteers.add(volunteer);
                                        memberIds.add(volunteer.id);
                                    }
                                }

                                newVolunteers = volunteers;

                            } else if (signupItem != null && signupItem.volunteers != null) {
                                Logger.logMessage("SignupItemDetailActivity", "New but edit case");
                                // Edit mode uses the same filter on the item's volunteers.
                                for (Person volunteer : signupItem.volunteers) {
                                    if (!TextUtils.isEmpty(volunteer.id) &&
                                            !ids.contains(volunteer.id)) {
                                        volunteers.add(volunteer);
                                        memberIds.add(volunteer.id);
                                    }
                                }

                                signupItem.volunteers = volunteers;
                                // The cached entry's member ids and volunteers are replaced
                                // together, so they keep matching before the list is stored.
                                list.get(signupItemIndex).memberIds = memberIds;
                                list.get(signupItemIndex).volunteers = volunteers;

                                //Save changes
                                PreferenceStore.setSignupItemList(new Gson().toJson(list));
                            }

                            // Leaves delete mode, restores the header views, redraws the rows and
                            // rebuilds the menu title.
                            deleteMode = false;
                            selectedMembers.clear();
                            removedMemberIds = null;
                            memberDeleteButtons.setVisibility(View.GONE);
                            findViewById(R.id.TextView_volunteers_list_title).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.RelativeLayout_top_container).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);

                            renderVolunteers();
                            refreshOptionsMenu();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                            }
                        });
                break;

            // Both buttons delete the item on the server. Yes sends notify "true" and No sends
            // "false".
            case 139:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();

                        if (!TextUtils.isEmpty(scheduleId)) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("scheduleId", scheduleId);
                            // Uses the id of the item loaded by renderSignupItemDetails.
                            params.put("signupItemId", signupItem.signupItemId);
                            params.put("notify", "true");

                            getMessageBlocker().deleteSignupItem(params);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();

                                if (!TextUtils.isEmpty(scheduleId)) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("scheduleId", scheduleId);
                                    params.put("signupItemId", signupItem.signupItemId);
                                    params.put("notify", "false");

                                    getMessageBlocker().deleteSignupItem(params);
                                }
                            }
                        });
                break;

            // Yes loads the team's schedules so other events can be chosen. No saves for the
            // current schedule only, by calling saveSignupItem(false).
            case 145:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();
                        getMessageBlocker().loadSchedules();
                    }
                });

                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                                saveSignupItem(false);
                            }
                        });
                break;

            // Both answers submit the same bundle. Only the notify flag differs, true for Yes and
            // false for No.
            case 109:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();
                        submitSignupItem(true, bundle);
                    }
                });

                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                                submitSignupItem(false, bundle);
                            }
                        });
                break;

        }

        // The previous dialog is dismissed just before the new one is stored and shown, so only
        // one is tracked at a time.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows the event picker built by ScheduleListHandler. OK copies pendingScheduleIds into
     * attachmentNames and calls saveSignupItem(false). Cancel leaves attachmentNames unchanged,
     * while pendingScheduleIds keeps its ticks.
     */
    private void showScheduleSelectionDialog(final ArrayList<ScheduleRow> reminders) {
        Logger.logLine("SignupItemDetailActivity", "showEventListToAddInSignupList()");

        // An empty row list only shows a toast, and no dialog opens.
        if (reminders == null || reminders.isEmpty()) {
            ToastUtils.show(R.string.no_events_found, this, true);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.layout_list_view, null);

        // The field must be set before the adapter is attached, because binding rows writes to it.
        checkBox = ((CheckBox) view.findViewById(R.id.CheckBox_select_all));
        TextView title = ((TextView) view.findViewById(R.id.custom_dialog_textView_title));

        title.setText(getResources().getString(R.string.select_events));

        StickyListHeadersListView stickyList = (StickyListHeadersListView) view.findViewById(
                R.id.StickyListHeadersListView_schedule_list);

        final ScheduleAdapter adapter = new ScheduleAdapter(this, reminders);
        stickyList.setAdapter(adapter);

        // Only a click listener drives selection, so the setChecked calls from getView do not
        // change pendingScheduleIds.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when onClick runs: checked selects every row's id,
                // unchecked clears the selection.
                if (checkBox.isChecked()) {
                    adapter.rebuildSelectedIds();
                } else {
                    adapter.clearSelection();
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
                SignupItemDetailActivity.this.dialog.dismiss();

                dirty = true;
                // OK replaces the event list with the picker's selection.
                attachmentNames.clear();
                attachmentNames.addAll(pendingScheduleIds);

                // An empty selection gives empty event ids, and submitSignupItem then falls back
                // to scheduleId.
                saveSignupItem(false);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SignupItemDetailActivity.this.dialog.dismiss();
            }
        });
        // The previous dialog is dismissed and cleared before this one replaces it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Either a group header, with titleResId and groupType 1 to 4, or a person row.
     * PersonSelectAdapter tells them apart by whether person is null.
     */
    private class AdapterItem {
		public int titleResId;
		public int groupType;
		public Person person;
		
		AdapterItem(Person person) {
			this.person = person;
		}
		
		AdapterItem(int titleResId, int groupType) {
			this.titleResId = titleResId;
			this.groupType = groupType;
		}
	}

	/**
	 * Filters the fetched members, groups them by type under headers, and shows them in a
	 * selectable list. Assign appends the ticked people to newVolunteers in create mode or to
	 * signupItem.volunteers in edit mode, and redraws.
	 */
	private void showAddMemberDialog(NonSignupPersonResponse itemsResult) {
		Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList()");
		// A null or empty member list only shows the no-more-members toast.
		if (itemsResult.members != null && !itemsResult.members.isEmpty()) {
			// Per-group totals. Type 3 is counted in volunteers and type 4 in favouriteContacts;
			// they are passed to the adapter in the order its parameters expect.
			int coach = 0;
			int players = 0;
			int favouriteContacts = 0;
			int volunteers = 0;
			ArrayList<String> excludeList = new ArrayList<String>(); 
			// People already on the item are excluded by their id.
			if (signupItemIndex == -1) {
				Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): get preselected ids to exclude: Add item case");
				// Adding new item: exclude the members already picked locally
				Iterator<Person> it = newVolunteers.iterator();
				// Create mode excludes everyone already in newVolunteers.
				while (it.hasNext()) {
					Person person = it.next();
					excludeList.add(person.id);
				}
			} else {
				if (signupItem != null && signupItem.volunteers != null) {
					Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): get preselected ids to exclude: Edit item case");
					// Editing existing item: get preselected ids from the volunteer list of the signup item
					Iterator<Person> it = signupItem.volunteers.iterator();
					while (it.hasNext()) {
						Person person = it.next();
						excludeList.add(person.id);
					}
				}
			}
			List<Person> coaches = new ArrayList<Person>();
			List<Person> theplayers = new ArrayList<Person>();
			List<Person> theparents = new ArrayList<Person>();
			List<Person> favouriteContactsTmp = new ArrayList<Person>();
			// An empty selectedIds accepts every member. Otherwise only members whose memberId is
			// listed are shown, while the exclusion above matches on id.
			boolean acceptAll = selectedIds.isEmpty();
			for (Person person : itemsResult.members) {
				if (!excludeList.contains(person.id)) {
					if (!acceptAll && !selectedIds.contains(person.memberId)) {
						Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): Hide : "+person.getFullName());
						continue;
					}
					Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): Show : "+person.getFullName());

					// Members are bucketed by type 1 to 4. Any other type is left out of the list.
					if (person.type == 1) {
						coaches.add(person);
					} else if (person.type == 2) {
						theplayers.add(person);
					} else if (person.type == 3) {
						theparents.add(person);
					} else if (person.type == 4) {
						favouriteContactsTmp.add(person);
					}
				} else {
					Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): Exclude : "+person.getFullName());
				}
			}
			
			
			ArrayList<AdapterItem> data = new ArrayList<AdapterItem>();
			// The header for type 1 depends on teamCategory, compared ignoring case: Sport gives
			// coach wording, School teacher wording, and anything else or empty organizer wording.
			// One member picks the singular string, so one type-1 member in a School team gets
			// R.string.teacher.
			if (!coaches.isEmpty()) {
				if (!TextUtils.isEmpty(itemsResult.teamCategory)) {
					if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"Sport".toLowerCase(Locale.getDefault()))) {
						if (coaches.size() == 1) {
							data.add(new AdapterItem(R.string.coach, 1));
						} else {
							data.add(new AdapterItem(R.string.coaches, 1));
						}
					} else if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"School".toLowerCase(Locale.getDefault()))) {
						if (coaches.size() == 1) {
							data.add(new AdapterItem(R.string.teacher, 1));
						} else {
							data.add(new AdapterItem(R.string.teachers, 1));
						}
					} else {
						if (coaches.size() == 1) {
							data.add(new AdapterItem(R.string.organizer, 1));
						} else {
							data.add(new AdapterItem(R.string.organizers, 1));
						}
					}
				} else {
					if (coaches.size() == 1) {
						data.add(new AdapterItem(R.string.organizer, 1));
					} else {
						data.add(new AdapterItem(R.string.organizers, 1));
					}
				}
				for (Person person : coaches) {
					data.add(new AdapterItem(person));
					coach++;
				}
			}
			// Type 2 headers follow the same pattern: player for Sport, student for School, member
			// otherwise.
			if (!theplayers.isEmpty()) {
				if (!TextUtils.isEmpty(itemsResult.teamCategory)) {
					if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"Sport".toLowerCase(Locale.getDefault()))) {
						if (theplayers.size() == 1) {
							data.add(new AdapterItem(R.string.player, 2));
						} else {
							data.add(new AdapterItem(R.string.players, 2));
						}
					} else if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"School".toLowerCase(Locale.getDefault()))) {
						if (theplayers.size() == 1) {
							data.add(new AdapterItem(R.string.student, 2));
						} else {
							data.add(new AdapterItem(R.string.students, 2));
						}
					} else {
						if (theplayers.size() == 1) {
							data.add(new AdapterItem(R.string.member, 2));
						} else {
							data.add(new AdapterItem(R.string.members, 2));
						}
					}
				} else {
					if (theplayers.size() == 1) {
						data.add(new AdapterItem(R.string.member, 2));
					} else {
						data.add(new AdapterItem(R.string.members, 2));
					}
				}
				for (Person person : theplayers) {
					data.add(new AdapterItem(person));
					players++;
				}
			}
			// Type 3 uses parent wording whatever the category, singular for one member.
			if (!theparents.isEmpty()) {
				if (theparents.size() == 1) {
					data.add(new AdapterItem(R.string.parent, 3));
				} else {
					data.add(new AdapterItem(R.string.parents, 3));
				}
				for (Person person : theparents) {
					data.add(new AdapterItem(person));
					volunteers++;
				}
			}
			// Type 4 uses other wording, singular for one member.
			if (!favouriteContactsTmp.isEmpty()) {
				if (favouriteContactsTmp.size() == 1) {
					data.add(new AdapterItem(R.string.other, 4));
				} else {
					data.add(new AdapterItem(R.string.others, 4));
				}
				for (Person person : favouriteContactsTmp) {
					data.add(new AdapterItem(person));
					favouriteContacts++;
				}
			}
			
			View layout = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
			// The layout's select-all box is hidden, and each group header carries its own
			// checkbox.
			layout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
			TextView title = (TextView) layout.findViewById(R.id.custom_dialog_textView_title);
			title.setText(getResources().getString(R.string.select_members_to_assign));

			RecyclerView listview = (RecyclerView)layout.findViewById(R.id.RecyclerView_email_contact_list);
			// The list uses NpaLinearLayoutManager as its layout manager.
			listview.setLayoutManager( new NpaLinearLayoutManager(this));
			
			// The adapter is reused across calls. setItems replaces the data and clears earlier
			// selections.
			if (memberAdapter == null) {
				memberAdapter = new PersonSelectAdapter(data, players, coach, favouriteContacts, volunteers);
			} else {
				memberAdapter.setItems(data, players, coach, favouriteContacts, volunteers);
			}
			final PersonSelectAdapter adapter = memberAdapter;
			
			listview.setAdapter(adapter);
			
			final ImageView resetFilterView = (ImageView) layout.findViewById(R.id.ImageView_reset_filter);
			final EditText search = (EditText)layout.findViewById(R.id.EditText_search);
			
			
			// Filters on every change. The reset icon is visible only while the trimmed query is
			// non-empty.
			search.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String r = s.toString().trim();
					adapter.filterByName(r);
					if (TextUtils.isEmpty(r)) {
						resetFilterView.setVisibility(View.GONE);
					} else {
						resetFilterView.setVisibility(View.VISIBLE);
					}
				}
			});
			
			
			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Search, done, unspecified, enter or a null event hides the keyboard and
					// consumes the action.
					if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
					    (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							UiUtils.hideKeyboardAndRestore(SignupItemDetailActivity.this, search);
							return true;
						}
					return false;
				}
			});
			
			
			// Reset restores the full list, hides the icon and clears the text. Clearing the text
			// fires the watcher, which filters with an empty query again.
			resetFilterView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					adapter.filterByName(null);
					resetFilterView.setVisibility(View.GONE);
					search.setText(null);
				}
			});
			
			// Touching the list hides the keyboard. Returning false leaves scrolling to the list.
			listview.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					UiUtils.hideKeyboardAndRestore(SignupItemDetailActivity.this, search);
					return false;
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setView(layout);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.assign, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dlgInterface, int which) {

					// Dismisses the activity's dialog field, which holds this dialog. The
					// listener's own parameter is named dlgInterface.
					dialog.dismiss();
					dirty = true;
					if (adapter != null) {
						// getSelectedPersons walks allItems, so ticked people hidden by the
						// current search are still assigned.
						ArrayList<Person> newList = adapter.getSelectedPersons();
						// Create mode appends to the in-memory newVolunteers, which saveSignupItem
						// later sends.
						if (signupItemIndex == -1) {
							Logger.logMessage("SignupItemDetailActivity", "assign: NEW: Add members in local cache");
							Iterator<Person> it = newList.iterator();
							while (it.hasNext()) {
								Person person = it.next();
								newVolunteers.add(person);
							}
						} else {
							Logger.logMessage("SignupItemDetailActivity", "assign: Existing: Update item");
							if (signupItem != null) {
								Logger.logMessage("SignupItemDetailActivity", "assign: Add members");
								// An edit whose volunteer list is null gets an empty list first.
								if(signupItem.volunteers == null) {
									signupItem.volunteers = new ArrayList<Person>();
								}
								Iterator<Person> it = newList.iterator();
								while (it.hasNext()) {
									Person person = it.next();
									signupItem.volunteers.add(person);
								}
							}
						}
						renderVolunteers();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SignupItemDetailActivity.this.dialog.dismiss();
				}
			});
			if (this.dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
			}
			this.dialog =builder.create();
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.show();
		} else {
			ToastUtils.showToast(R.string.no_more_member_for_signup, this, true);
		}
	
	}
	
	/**
	 * Opens a 12-hour picker, since false means no 24-hour view, at hour and min. On set it writes
	 * the formatted text, shows the clear icon and tags the minutes, so 7:45 PM gives 19*60+45 =
	 * 1185.
	 */
	private void showTimePickerDialog(int hour, int min, final TextView textView, final ImageView clearView) {
		Logger.logLine("SignupItemDetailActivity", "showTimePickerDialog() : range not fixed");
		TimePickerDialog datePickerDialog =
				new TimePickerDialog(SignupItemDetailActivity.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								String date = UiUtils.formatTime12Hour(hourOfDay, minute, true);
								textView.setText(date);
								clearView.setVisibility(View.VISIBLE);
								// Tag holds the picked time as minutes since midnight
								textView.setTag(""+ ((hourOfDay*60) + minute));
							}
						}, hour, min, false);
		// The first search key press is consumed, so the picker is not interrupted.
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
			}
		});
		datePickerDialog.show();
	}
	

	/**
	 * Sends an unblock request, with title used as the account id and msg as the name in the
	 * success toast.
	 */
	final void notifyUpdate(String title, String msg) {
		getMessageBlocker().blockMemberMessaging(false, title, msg);
	}
	
	
	/**
	 * Rebuilds the item from the bundle written by saveSignupItem, adds the attachment handling,
	 * and passes the map, optional file and item to the add or the update request depending on
	 * signupItemIndex.
	 */
	private void submitSignupItem(boolean notifyUpdate, Bundle savedInstanceState) {
		Logger.logMessage("SignupItemDetailActivity", "updateSignupItem()");
		
		
		String signupItemName = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_NAME");
		String signupItemCount = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_COUNT");
		String signupItemTime = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_TIME");
		String signupItemEndTime = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_END_TIME");
		String signupItemNotes = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_NOTES");
		String signupEmailContactIds = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_MEMBER_IDS");
		String signupItemEventIds = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_EVENT_IDS");

	
		// This object goes to the success handlers, which put its values into the cached list.
		final SignupItem signupItemToSend = new SignupItem();
		signupItemToSend.name = signupItemName;
		signupItemToSend.count = signupItemCount;
		signupItemToSend.notes = signupItemNotes;
		signupItemToSend.time = signupItemTime;
		signupItemToSend.endTime = signupItemEndTime;
		signupItemToSend.memberIds = new ArrayList<String>();
		
		// Create mode copies only the member ids, so the object has no volunteers list. Edit mode
		// also shares the item's volunteers.
		if (signupItemIndex == -1) {
			Iterator<Person> it = newVolunteers.iterator();
			while (it.hasNext()) {
				Person p = it.next();
				signupItemToSend.memberIds.add(p.id);
			}
		} else {
			if (signupItem != null && signupItem.volunteers != null) {
				Iterator<Person> it = signupItem.volunteers.iterator();
				while (it.hasNext()) {
					Person p = it.next();
					signupItemToSend.memberIds.add(p.id);
				}
				signupItemToSend.volunteers = signupItem.volunteers;
			}
		}
		
		HashMap<String, String> foreignKeyValuesmap = new HashMap<String, String>();
		// Joined event ids replace the single schedule id. For example, attachmentNames "s1" and
		// "s2" send "s1,s2", and an empty list sends scheduleId.
		foreignKeyValuesmap.put("scheduleId", TextUtils.isEmpty(signupItemEventIds) ? scheduleId : signupItemEventIds);
		foreignKeyValuesmap.put("name", signupItemName);
		foreignKeyValuesmap.put("count", signupItemCount);
		foreignKeyValuesmap.put("notes", signupItemNotes);
		foreignKeyValuesmap.put("time", signupItemTime);
		foreignKeyValuesmap.put("endTime", signupItemEndTime);
		foreignKeyValuesmap.put("memberIds", signupEmailContactIds);
		// The notify flag is sent as the string "true" or "false".
		foreignKeyValuesmap.put("notify", notifyUpdate ? "true" : "false");
		
		File newFile = null;
        // A removal takes precedence, and no file is uploaded when destroyed is set.
        if (destroyed) {
        	foreignKeyValuesmap.put("removeAttachment", "true");
        } else if (fileSelected){
    		// Document kinds upload the picked path. Kind 8 uploads the capture file through
    		// createImageFile.
    		if (attachmentKind != 8) {
    			newFile = new File(attachmentPath);
    		} else {
    			newFile = createImageFile();
    		}
    		// A missing file shows the no-SD-card message, reusing this bundle with dialog type 1,
    		// and nothing is sent.
    		if (newFile == null || !newFile.exists()) {
    			savedInstanceState.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
    			savedInstanceState.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
    			showCustomDialog(1, savedInstanceState);
    			return;
    		}
    	}
        
		// Updates carry the loaded item's server id, both in the map and on the item object.
		if (signupItemIndex != -1) {
			Logger.logMessage("SignupItemDetailActivity", "updateSignupItem(): Update item on server");
			signupItemToSend.signupItemId = signupItem.signupItemId;
			foreignKeyValuesmap.put("signupItemId", signupItem.signupItemId);
			getMessageBlocker().updateSignupItemOfEvent(foreignKeyValuesmap, newFile, signupItemToSend);
		} else {
			Logger.logMessage("SignupItemDetailActivity", "updateSignupItem(): create item on server");

			// New items are added for every id in the scheduleId parameter.
			getMessageBlocker().addSignupItemToEvent(foreignKeyValuesmap, newFile, signupItemToSend);
		}
	}

	/**
	 * Text for one sticky date header: day, month and date hold the day of month, short month and
	 * year strings, and dayName holds the relative or weekday label. The two flags choose the
	 * header colors in getHeaderView.
	 */
	private class DateLabels {
		String day;
		String month;
		String date;
		String dayName;
		boolean allDay;
		boolean accented;
		
		// The past flag is accepted but not stored.
		// The fifth flag is accepted but not stored.
		DateLabels(String day, String month, String date, String dayName, boolean isDue, boolean allDay, boolean accented) {
			this.day = day;
			this.month = month;
			this.date = date;
			this.dayName = dayName;
			this.allDay = allDay;
			this.accented = accented;
		}
	}
	
	
	/**
	 * Only records what came back. onResume runs afterwards and applies the crop and file results.
	 * The request codes are those used by takePhoto (1), pickImage (2), the crop launches (3) and
	 * pickAttachmentFile (4).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("SignupItemDetailActivity", "onActivityResult()");
		// onPause detached the RequestHandler, and this result arrives before onResume, so it is
		// attached again here.
		getMessageBlocker().setActivity(SignupItemDetailActivity.this);
		// Kept for onResume, which reads the picked file path from it.
		resultIntent = data;
		// A finishing screen only passes the result to the base class.
		if (isFinishing()) {
			super.onActivityResult(requestCode, resultCode, data);
            return;
        }
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			Logger.logMessage("SignupItemDetailActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			// Marks the attachment as a camera shot, so a successful upload saves it to the
			// gallery.
			isSubmitting = true;
            // Finds the capture file the camera wrote to, has the media scanner index it, and
            // passes it to CropImage by path with a 1:1 aspect and scaling.
            File imageFile = createImageFile();
		   if (imageFile != null && imageFile.getPath() != null ) {
			   
			   MediaUtils.scanFile(imageFile, SignupItemDetailActivity.this);
			   Intent intent = new Intent(this, CropImage.class);
			   intent.putExtra("image-path", imageFile.getPath());
		       // Set scale to true as default
		       intent.putExtra("scale", true);
		       // Equal aspect values request a square crop.
		       intent.putExtra("aspectX", 1);
		       intent.putExtra("aspectY", 1);
			   startActivityForResult(intent, 3);
		   }
		}
		else if (requestCode == 2
				&& resultCode == RESULT_OK) {
			Logger.logMessage("SignupItemDetailActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");
			// Gallery images are not saved to the gallery again after upload.
			isSubmitting = false;
			Uri uri = data.getData();
			if ( uri != null ) {
				try {
		            File imageFile = createImageFile();
				   if (imageFile != null && imageFile.getPath() != null ) {
					   
					   // The picked content is copied into the capture file, so crop and upload
					   // use the same file as a camera shot.
					   FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(uri), imageFile.getPath());
					   MediaUtils.scanFile(imageFile, SignupItemDetailActivity.this);
					   Intent intent = new Intent(this, CropImage.class);
					   intent.putExtra("image-path", imageFile.getPath());
				       // Set scale to true as default
				       intent.putExtra("scale", true);
				       intent.putExtra("aspectX", 1);
				       intent.putExtra("aspectY", 1);
					   startActivityForResult(intent, 3);
				   }
				} catch (FileNotFoundException fnfe) {
					// A failed open or copy is only logged, and no crop starts.
					Log.e("SignupItemDetail", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + fnfe.getMessage());
				} catch (Exception e) {
					Log.e("SignupItemDetail", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
					
				}
			}
		}
		
		else if (requestCode == 3
				&& resultCode == RESULT_OK) {
			Logger.logMessage("SignupItemDetailActivity", "onActivityResult(): PICTURE_CROP");
			// A crop result, from either camera or gallery, is applied in onResume as a kind-8
			// image.
			awaitingCameraCapture = true;
		}

		else if (requestCode == 4
				&& resultCode == RESULT_OK) {
			isSubmitting = false;
			// onResume applies the picked document path.
			awaitingFilePick = true;
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}


	private static final String TAG = "SignupItemDetailActivity";

	private static final String SCHEDULE_ID = "SignupItemDetailActivity#SCHEDULE_ID";
	private static final String TEAM_ID = "SignupItemDetailActivity#TEAM_ID";
	private static final String START_TIME = "SignupItemDetailActivity#START_TIME";
	private static final String END_TIME = "SignupItemDetailActivity#END_TIME";
	private static final String STRING_EXTRA_SELECTED_IDS = "SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS";
	private static final String SIGNUP_ITEM_INDEX = "SignupItemDetailActivity#SIGNUP_ITEM_INDEX";
	private static final String INT_EXTRA_PRIVILEGE = "SignupItemDetailActivity#INT_EXTRA_PRIVILEGE";
	private static final String IS_FOR_MULTIPLE_TEAM = "SignupItemDetailActivity#IS_FOR_MULTIPLE_TEAM";

	private static final String DIALOG_TITLE = "SignupItemDetailActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "SignupItemDetailActivity#DIALOG_MESSAGE";
	private static final String SAVE_CONFIRM = "SignupItemDetailActivity#SAVE_CONFIRM";
	private static final String SIGNUP_ITEM_COUNT = "SignupItemDetailActivity#SIGNUP_ITEM_COUNT";

	/**
	 * The literal 1 used as a dialog type elsewhere is this case: it is a Save/Discard prompt with
	 * SAVE_CONFIRM and a plain OK without it.
	 */
	private static final int DIALOG_YES_NO_CANCEL = 1;
	/**
	 * Type for the delete confirmation in showCustomDialog.
	 */
	private static final int DIALOG_DELETE_POST_CONFIRM = 108;
	AlertDialog alertDialog;
	private EditText editText;
	private boolean isUpdating;
	/**
	 * Set by a crop result and consumed by onResume, which then attaches the capture file.
	 */
	private boolean awaitingCameraCapture;
	/**
	 * Read from the launch or saved state and saved again in onSaveInstanceState.
	 */
	private int signupItemCount;

	/**
	 * Order matters: the handler and RequestHandler exist, and all launch values are read, before
	 * bindViews renders from them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");
		setContentView(R.layout.activity_signup_item_detail);
		handler = new ScheduleListHandler(this);
		// Created here with this activity, so requests made before onResume already have an
		// activity to work with.
		attachTask = new RequestHandler();
		attachTask.setActivity(this);
		// A restored screen reads the values onSaveInstanceState wrote rather than the launch
		// Intent.
		if (savedInstanceState != null) {
			scheduleId = savedInstanceState.getString(SCHEDULE_ID);
			teamId = savedInstanceState.getString(TEAM_ID);
			startTime = savedInstanceState.getString(START_TIME);
			endTime = savedInstanceState.getString(END_TIME);
            selectedIds = savedInstanceState.getStringArrayList(STRING_EXTRA_SELECTED_IDS);
			signupItemIndex = savedInstanceState.getInt(SIGNUP_ITEM_INDEX);
			privilege = savedInstanceState.getInt(INT_EXTRA_PRIVILEGE);
			isForMultipleTeam = savedInstanceState.getBoolean(IS_FOR_MULTIPLE_TEAM);
			signupItemCount = savedInstanceState.getInt(SIGNUP_ITEM_COUNT, 0);
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				scheduleId = intent.getExtras().getString(SCHEDULE_ID);
				teamId = intent.getExtras().getString(TEAM_ID);

				startTime = intent.getExtras().getString(START_TIME);
				endTime = intent.getExtras().getString(END_TIME);

                selectedIds = intent.getStringArrayListExtra(STRING_EXTRA_SELECTED_IDS);
				// A missing index gives -1, which means create mode.
				signupItemIndex = intent.getExtras().getInt(SIGNUP_ITEM_INDEX, -1);
				privilege = intent.getExtras().getInt(INT_EXTRA_PRIVILEGE, 0);
				isForMultipleTeam = intent.getExtras().getBoolean(IS_FOR_MULTIPLE_TEAM);
				signupItemCount = intent.getIntExtra(SIGNUP_ITEM_COUNT, 0);
			}
		}
		// A null selection becomes an empty list, which showAddMemberDialog reads as accepting
		// every member.
		if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
		initActionbarItems();
		bindViews();
		// Loads a banner ad into the layout's ad view.
		loadBannerAd((AdView)findViewById(R.id.ad_view));
	}

	/**
	 * Rebuilt through refreshOptionsMenu whenever deleteMode changes. Delete mode shows only a
	 * title with the selected count; otherwise there is a Save action and a delete item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		// inflate appends to the menu, so it is cleared first to avoid duplicate items on rebuild.
		menu.clear();
		if (deleteMode) {
			// The selected count is formatted into the localized title string.
			getSupportActionBar().setTitle(String.format(getResources().getString(R.string.number_of_members_selected), selectedMembers.size() + ""));
		} else {
			getSupportActionBar().setTitle(R.string.signup_item);
			getMenuInflater().inflate(R.menu.delete_menu_item, menu);
			menu.findItem(R.id.menu_delete).setVisible(false);
			menu.findItem(R.id.menu_delete).setTitle(R.string.delete_item);
			getMenuInflater().inflate(R.menu.ok_menu_item, menu);
			// The Save entry has a custom action view. Its click is forwarded with
			// performIdentifierAction so it reaches onOptionsItemSelected as menu_ok.
			View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_ok));
			view.findViewById(R.id.View_line).setVisibility(View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menu.performIdentifierAction(R.id.menu_ok, 0);
				}
			});
			((TextView)view.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));
			// Delete is shown only for a loaded existing item with privilege 2048.
			if (signupItemIndex != -1 && signupItem != null) {
				if (Person.hasPrivilege(privilege, 2048)) {
					menu.findItem(R.id.menu_delete).setVisible(true);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		// Resets the signup item service held by RequestManager when the screen is destroyed.
		RequestManager.getInstance().resetSignupItemService();
		super.onDestroy();
	}

	/**
	 * Back leaves delete mode first. Otherwise, with unsaved edits, it shows the Save/Discard
	 * prompt and clears dirty, so a later back press finishes without asking.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first search key press and a long press of the menu key are consumed.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (deleteMode) {
				deleteMode = false;
				selectedMembers.clear();
				findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.VISIBLE);
				findViewById(R.id.RelativeLayout_top_container).setVisibility(View.VISIBLE);
				findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);
				memberDeleteButtons.setVisibility(View.GONE);
				renderVolunteers();
				refreshOptionsMenu();
			} else {
				if (dirty) {
					Bundle data = new Bundle(3);
					data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					data.putString(DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
					data.putBoolean(SAVE_CONFIRM, true);
					showCustomDialog(DIALOG_YES_NO_CANCEL, data);
					dirty = false;
				} else {
					finish();
				}
			}
			// Every back press with no repeat is consumed here, so the base class never handles
			// it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Home behaves like back. menu_ok saves with the multi-event question, and menu_delete asks
	 * for confirmation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				if (deleteMode) {
					deleteMode = false;
					selectedMembers.clear();
					memberDeleteButtons.setVisibility(View.GONE);
					findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.VISIBLE);
					findViewById(R.id.RelativeLayout_top_container).setVisibility(View.VISIBLE);
					findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);
					renderVolunteers();
					refreshOptionsMenu();
				} else {
					if (dirty) {
						Bundle data = new Bundle(3);
						data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						data.putString(DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
						data.putBoolean(SAVE_CONFIRM, true);
						showCustomDialog(DIALOG_YES_NO_CANCEL, data);
						dirty = false;
					} else {
						finish();
					}
				}
			}
				break;

			case R.id.menu_ok:
				saveSignupItem(true);
				break;
			case R.id.menu_delete:
			{
				// Delete needs a loaded item. The message differs between local items and items on
				// a schedule.
				if (signupItem != null) {
					Bundle b = new Bundle(2);
					b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					b.putString(DIALOG_MESSAGE, (TextUtils.isEmpty(scheduleId)) ? getResources().getString(R.string.want_to_delete_signup_item) : getResources().getString(R.string.delete_item_remove_from_all_member_profile));
					showCustomDialog(DIALOG_DELETE_POST_CONFIRM, b);
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapter for the event picker. It reads and writes the activity's pendingScheduleIds
	 * directly, and rows with the same ScheduleRow.index share a sticky header.
	 */
	private class ScheduleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private ArrayList<ScheduleRow> items;

		ScheduleAdapter(Activity activity, ArrayList<ScheduleRow> items) {
			this.activity = activity;
            inflater = LayoutInflater.from(activity);
			this.items = items;
		}

		/**
		 * Compares only sizes: with three rows that have a schedule, three pending ids count as
		 * all selected.
		 */
		private boolean allSchedulesSelected() {
			boolean value = false;
			if (items != null) {
				int count = 0;
				for (ScheduleRow item: items) {
					if (item != null && item.schedule != null) {
						count++;
					}
				}
				if (pendingScheduleIds.size() == count) {
					value = true;
				}
			}
			return value;
		}

		/**
		 * Selects the id of every row that has a schedule with a non-empty id, replacing the
		 * earlier selection.
		 */
		void rebuildSelectedIds() {
			if (items != null) {
				pendingScheduleIds.clear();
				for (ScheduleRow row: items) {
					if (row != null && row.schedule != null && !TextUtils.isEmpty(row.schedule.scheduleId)) {
						pendingScheduleIds.add(row.schedule.scheduleId);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getHeaderView(int i, View contentView, ViewGroup viewgroup) {
			HeaderHolder holder;
			// A recycled view is reused only if its tag is a HeaderHolder; otherwise a new header
			// is inflated.
			if (contentView != null && contentView.getTag() instanceof HeaderHolder) {
				holder = (HeaderHolder)contentView.getTag();
			} else {
				contentView = inflater.inflate(R.layout.list_section_header, viewgroup, false);
				holder = new HeaderHolder(contentView);
				contentView.setTag(holder);
			}
			DateLabels dateLabels = items.get(i).dateLabels;
			if (dateLabels != null) {
				holder.titleView.setText(dateLabels.dayName);
				holder.dateView.setText(dateLabels.day);
				holder.monthView.setText(dateLabels.month);
				holder.yearView.setText(dateLabels.date);
			}
			// The plus icon is always hidden in this picker.
			holder.plusIcon.setVisibility(View.GONE);
			Resources resources = activity.getResources();
			// allDay receives the upcoming flag and accented the today flag. Upcoming dates get
			// theme colors, today green, and past dates gray.
			if (dateLabels != null && dateLabels.allDay) {
				holder.root.setBackgroundColor(resources.getColor(R.color.theme_color));
				holder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_ink));
			} else if (dateLabels != null && dateLabels.accented) {
				holder.root.setBackgroundColor(resources.getColor(R.color.green));
				holder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
			} else {
				holder.root.setBackgroundColor(resources.getColor(R.color.gray_dark));
				holder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
			}
			return contentView;
		}

		@Override
		public long getHeaderId(int i) {
			// getHeaderId returns the row's section index, so rows from one date share a header.
			if (items == null) {
				return 0;
			}
			return items.get(i).index;
		}

		/**
		 * Clears the selection and redraws the rows.
		 */
		void clearSelection() {
			pendingScheduleIds.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Resources resources = activity.getResources();
			final RowHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_for_selecting_multi_event, parent, false);
				holder = new RowHolder(convertView);
				convertView.setTag(holder);
			} else {
                holder = (RowHolder) convertView.getTag();
            }
			// A row without a schedule is returned without being bound.
			final Schedule schedule = items.get(position).schedule;
			if (schedule != null) {
				StringBuilder sb = new StringBuilder();
				// Named schedules get an (A) or (H) suffix when their type matches the localized
				// away or home string. Unnamed ones show the type.
				if (!TextUtils.isEmpty(schedule.scheduleName)) {
					sb.append(schedule.scheduleName);
					if (schedule.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
						sb.append(" (A)");
					} else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
						sb.append(" (H)");
					}
				} else {
					sb.append(schedule.type);
				}
				holder.typeText.setText(sb);
				sb = new StringBuilder();
				// A custom start shows its text, in red when it equals the localized cancelled
				// string.
				if (schedule.customStart) {
					sb.append(schedule.startType);
					if (!TextUtils.isEmpty(sb.toString()) && sb.toString().trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) {
						holder.timeText.setTextColor(resources.getColor(R.color.red_cross_color));
					} else {
						holder.timeText.setTextColor(resources.getColor(R.color.primary_text));
					}
				} else {
					holder.timeText.setTextColor(resources.getColor(R.color.primary_text));
					// Minutes are turned into clock times: start "540" and end "630" with a
					// positive duration show formatTime12Hour(9, 0, true) - formatTime12Hour(10,
					// 30, true). With no end or a duration of 0, only the start is shown.
					if (!TextUtils.isEmpty(schedule.startTime)) {
						int start = Integer.parseInt(schedule.startTime);
						String startTimeString = UiUtils.formatTime12Hour((start)/60 , (start)%60, true);
						if (!TextUtils.isEmpty(schedule.endTime) && schedule.duration > 0) {
							int end = Integer.parseInt(schedule.endTime);
							String endTimeString = UiUtils.formatTime12Hour((end)/60 , (end)%60, true);
							sb.append(startTimeString + " - " + endTimeString);
						} else {
							sb.append(startTimeString);
						}
					}
				}
				holder.timeText.setText(sb);
				// Each row's box shows whether its schedule id is pending.
				if(pendingScheduleIds.contains(schedule.scheduleId)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				// The row click toggles by the box's current state, adding an id only once.
				// notifyDataSetChanged then rebinds every row.
				holder.rowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (holder.checkBox.isChecked()) {
							pendingScheduleIds.remove(schedule.scheduleId);
						} else if (!pendingScheduleIds.contains(schedule.scheduleId)) {
							pendingScheduleIds.add(schedule.scheduleId);
						}
						notifyDataSetChanged();
					}
				});
				// Every bound row refreshes the select-all box, keeping it in step after each
				// toggle.
				checkBox.setChecked(allSchedulesSelected());
			}
			return convertView;
		}


		private class HeaderHolder {

			View root;
			TextView titleView;
			ImageView plusIcon;
			TextView dateView;
			TextView monthView;
			TextView yearView;
			RelativeLayout dateContainer;

			public HeaderHolder(View root) {
				this.root = root;
				titleView = (TextView)root.findViewById(R.id.TextView_title);
				plusIcon = (ImageView)root.findViewById(R.id.ImageView_plus);
				dateView = (TextView)root.findViewById(R.id.TextView_date_part);
				monthView = (TextView)root.findViewById(R.id.TextView_month_part);
				yearView = (TextView)root.findViewById(R.id.TextView_year_part);
				dateContainer = (RelativeLayout)root.findViewById(R.id.RelativeLayout_date_container);
			}
		}

		private class RowHolder {

			RelativeLayout rowLayout;
			TextView typeText;
			TextView timeText;
			CheckBox checkBox;

			RowHolder(View view) {
				typeText = (TextView)view.findViewById(R.id.text_view_schedule_list_sport_name_type);
				rowLayout = (RelativeLayout)view.findViewById(R.id.RelativeLayout_row);
				timeText = (TextView)view.findViewById(R.id.TextView_schedule_list_time);
				checkBox = (CheckBox)view.findViewById(R.id.CheckBox_event);
			}
		}
	}
	/**
	 * Detaches the RequestHandler so callbacks arriving while paused stop early, sets isCancelled
	 * for FileLoaderTask, and dismisses the tracked dialog. onResume undoes the first two.
	 */
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		getMessageBlocker().setActivity(null);
		isCancelled = true;
		dismissActiveDialog();
		super.onPause();
	}

	/**
	 * Reattaches the RequestHandler and applies any pending crop or file-picker result.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		getMessageBlocker().setActivity(this);
		isCancelled = false;
		// A crop result replaces the attachment with the capture file as kind 8. fileSelected set
		// and destroyed cleared make the next server save upload it.
		if (awaitingCameraCapture) {
			// back from the camera: attach the captured image
			awaitingCameraCapture = false;
			fileSelected = true;
			destroyed = false;
			dirty = true;
			deleteAttachment(false);
			attachmentPath = createImageFile().getPath();
			attachmentKind = 8;
			renderAttachment();
		} else {
			// A picked document replaces the attachment in the same way, with its kind taken from
			// its file type.
			if (awaitingFilePick) {
				// back from the file picker: attach the chosen file
				awaitingFilePick = false;
				fileSelected = true;
				destroyed = false;
				dirty = true;
				deleteAttachment(false);
				// resultIntent must already hold the picker result whenever awaitingFilePick is
				// true, or this line throws a NullPointerException.
				attachmentPath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
				// The file type code of the picked path decides how the preview and the click
				// handler treat it.
				attachmentKind = FileSystemHelper.getFileTypeCode(attachmentPath);
				renderAttachment();
			}
		}
	}


	/**
	 * Saves only the launch values. newVolunteers, the attachment fields, deleteMode and the other
	 * flags are not written here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SCHEDULE_ID, scheduleId);
		outState.putString(TEAM_ID, teamId);
		outState.putString(START_TIME, startTime);
		outState.putString(END_TIME, endTime);
        outState.putStringArrayList(STRING_EXTRA_SELECTED_IDS, selectedIds);
		outState.putInt(SIGNUP_ITEM_INDEX, signupItemIndex);
		outState.putInt(INT_EXTRA_PRIVILEGE, privilege);
		outState.putBoolean(IS_FOR_MULTIPLE_TEAM, isForMultipleTeam);
		outState.putInt(SIGNUP_ITEM_COUNT, signupItemCount);
		super.onSaveInstanceState(outState);
	}

    /**
     * Holds the member-assign list. allItems is the full list of headers and people, visibleItems
     * the current name-filtered view, and there is one selected-id list per person type 1 to 4;
     * each group's total decides whether its header checkbox shows all selected.
     */
    private class PersonSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<AdapterItem> visibleItems;
        private ArrayList<AdapterItem> allItems;
        private ArrayList<String> selectedType2Ids = new ArrayList();
        private ArrayList<String> selectedType1Ids = new ArrayList();
        private ArrayList<String> selectedType4Ids = new ArrayList();
        private ArrayList<String> selectedType3Ids = new ArrayList();
        /**
         * A group's header checkbox is shown only while its flag is true. setItems sets all four
         * flags back to true.
         */
        private boolean type1Enabled = true;
        private boolean type2Enabled = true;
        private boolean type3Enabled = true;
        private boolean type4Enabled = true;
        private int type2Total;
        private int type1Total;
        private int type4Total;
        private int type3Total;

        /**
         * Parameter order is type 2, type 1, type 4, type 3 counts, matching how
         * showAddMemberDialog passes players, coach, favouriteContacts and volunteers.
         */
        public PersonSelectAdapter(ArrayList<AdapterItem> items, int type2Count, int type1Count, int type4Count, int type3Count) {
            this.type2Total = type2Count;
            this.type1Total = type1Count;
            this.type4Total = type4Count;
            this.type3Total = type3Count;
            this.allItems = items;
            // visibleItems is a separate list, so filtering never changes allItems.
            this.visibleItems = new ArrayList(items);
            this.selectedType2Ids.clear();
            this.selectedType1Ids.clear();
            this.selectedType4Ids.clear();
            this.selectedType3Ids.clear();
        }

        /**
         * Selects every type-1 person with an id from allItems, whether or not the current filter
         * shows them.
         */
        private void collectType1Ids() {
            this.selectedType1Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 1 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType1Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Same as collectType1Ids, for type 4.
         */
        private void collectType4Ids() {
            this.selectedType4Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 4 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType4Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Same as collectType1Ids, for type 3.
         */
        private void collectType3Ids() {
            this.selectedType3Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 3 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType3Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Same as collectType1Ids, for type 2.
         */
        private void collectType2Ids() {
            this.selectedType2Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 2 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType2Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.visibleItems == null ? 0 : this.visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is a person row and 0 a header, matching onCreateViewHolder.
            return this.visibleItems.get(position).person != null ? 1 : 0;
        }

        /**
         * An empty query restores every item. Otherwise only person rows are kept, each checked by
         * upper-casing the strings buildSuffixes returns for its space-split name and testing
         * startsWith against the upper-cased query. The first match keeps the row, and headers are
         * dropped while filtering.
         */
        public void filterByName(String query) {
            ArrayList<AdapterItem> filtered = new ArrayList();
            if (this.allItems == null) {
                this.visibleItems = filtered;
                this.notifyDataSetChanged();
            } else {
                Iterator<AdapterItem> iterator;
                if (TextUtils.isEmpty(query)) {
                    iterator = this.allItems.iterator();

                    while (iterator.hasNext()) {
                        AdapterItem item = iterator.next();
                        filtered.add(item);
                    }
                } else {
                    iterator = this.allItems.iterator();

                    while (iterator.hasNext()) {
                        AdapterItem item = iterator.next();
                        if (item == null || item.person == null) {
                            continue;
                        }

                        String fullName = item.person.getFullName();
                        if (!TextUtils.isEmpty(fullName)) {
                            ArrayList<String> nameParts = new ArrayList(Arrays.asList(fullName.split(" ")));
                            Iterator<String> suffixIterator = UiUtils.buildSuffixes(nameParts).iterator();

                            while (suffixIterator.hasNext()) {
                                String suffix = suffixIterator.next();
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault()))) {
                                    filtered.add(item);
                                    break;
                                }
                            }
                        }
                    }
                }

                this.visibleItems = filtered;
                this.notifyDataSetChanged();
            }
        }

        /**
         * Returns every person in allItems whose id is in any of the four selected lists.
         */
        public ArrayList<Person> getSelectedPersons() {
            ArrayList<Person> selected = new ArrayList();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && !TextUtils.isEmpty(item.person.id) && (this.selectedType2Ids.contains(item.person.id) || this.selectedType1Ids.contains(item.person.id) || this.selectedType4Ids.contains(item.person.id) || this.selectedType3Ids.contains(item.person.id))) {
                        selected.add(item.person);
                    }
                }
            }
            return selected;
        }

        @Override
        @SuppressLint({"NewApi"})
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Headers show a group checkbox, and person rows show a checkbox, name and avatar.
            AdapterItem item = this.visibleItems.get(position);
            if (holder instanceof TitleViewHolder) {
                if (item != null) {
                    final TitleViewHolder titleHolder = (TitleViewHolder) holder;
                    titleHolder.titleView.setText(SignupItemDetailActivity.this.getResources().getString(item.titleResId));
                    boolean selectable = true;
                    boolean allSelected = false;
                    final int groupType = item.groupType;
                    if (groupType == 1) {
                        // A group reads as all selected when its selected-id count equals its
                        // total. For example, 3 parents with 3 ticked ids shows the header
                        // checked.
                        allSelected = this.selectedType1Ids.size() == this.type1Total;
                        selectable = this.type1Enabled;
                    } else if (groupType == 2) {
                        allSelected = this.selectedType2Ids.size() == this.type2Total;
                        selectable = this.type2Enabled;
                    } else if (groupType == 4) {
                        allSelected = this.selectedType4Ids.size() == this.type4Total;
                        selectable = this.type4Enabled;
                    } else if (groupType == 3) {
                        allSelected = this.selectedType3Ids.size() == this.type3Total;
                        selectable = this.type3Enabled;
                    }

                    if (selectable) {
                        titleHolder.checkBox.setVisibility(View.VISIBLE);
                        titleHolder.checkBox.setChecked(allSelected);
                        // Only a click listener drives the group selection, so the setChecked
                        // calls during binding do not change the selected lists.
                        titleHolder.checkBox.setOnCheckedChangeListener(null);
                        // The header checkbox selects or clears every member of its group.
                        titleHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The box has already toggled when onClick runs: checked selects
                                // the whole group, unchecked clears it. The setChecked calls here
                                // are replaced when the rebind sets the box from the selection
                                // sizes.
                                if (titleHolder.checkBox.isChecked()) {
                                    titleHolder.checkBox.setChecked(false);
                                    if (groupType == 1) {
                                        PersonSelectAdapter.this.collectType1Ids();
                                    } else if (groupType == 2) {
                                        PersonSelectAdapter.this.collectType2Ids();
                                    } else if (groupType == 4) {
                                        PersonSelectAdapter.this.collectType4Ids();
                                    } else if (groupType == 3) {
                                        PersonSelectAdapter.this.collectType3Ids();
                                    }
                                } else {
                                    titleHolder.checkBox.setChecked(true);
                                    if (groupType == 1) {
                                        PersonSelectAdapter.this.selectedType1Ids.clear();
                                    } else if (groupType == 2) {
                                        PersonSelectAdapter.this.selectedType2Ids.clear();
                                    } else if (groupType == 4) {
                                        PersonSelectAdapter.this.selectedType4Ids.clear();
                                    } else if (groupType == 3) {
                                        PersonSelectAdapter.this.selectedType3Ids.clear();
                                    }

                                    PersonSelectAdapter.this.notifyDataSetChanged();
                                }

                            }
                        });
                    } else {
                        titleHolder.checkBox.setVisibility(View.GONE);
                    }
                }
            } else {
                // Person rows are checked when their id is in any selected list, and then use the
                // selection background.
                if (holder instanceof PersonViewHolder && item != null && item.person != null) {
                    final Person person = item.person;
                    final com.brirorix.instateam.ui.phone.SignupItemDetailActivity.PersonSelectAdapter.PersonViewHolder personHolder = (com.brirorix.instateam.ui.phone.SignupItemDetailActivity.PersonSelectAdapter.PersonViewHolder) holder;
                    personHolder.nameView.setText(person.getFullName());
                    if (!this.selectedType2Ids.contains(person.id) && !this.selectedType1Ids.contains(person.id) && !this.selectedType4Ids.contains(person.id) && !this.selectedType3Ids.contains(person.id)) {
                        personHolder.selectCheckBox.setChecked(false);
                        personHolder.rootView.setBackgroundColor(SignupItemDetailActivity.this.getResources().getColor(android.R.color.white));
                    } else {
                        personHolder.selectCheckBox.setChecked(true);
                        // setBackground exists only from API 16. Older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            personHolder.rootView.setBackgroundDrawable(SignupItemDetailActivity.this.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        } else {
                            personHolder.rootView.setBackground(SignupItemDetailActivity.this.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                    }

                    // A click removes the id from its type's list when checked, and otherwise adds
                    // it once. The list then rebinds.
                    personHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (personHolder.selectCheckBox.isChecked()) {
                                byte type = person.type;
                                if (type == 2) {
                                    PersonSelectAdapter.this.selectedType2Ids.remove(person.id);
                                } else if (type == 1) {
                                    PersonSelectAdapter.this.selectedType1Ids.remove(person.id);
                                } else if (type == 4) {
                                    PersonSelectAdapter.this.selectedType4Ids.remove(person.id);
                                } else if (type == 3) {
                                    PersonSelectAdapter.this.selectedType3Ids.remove(person.id);
                                }

                                PersonSelectAdapter.this.notifyDataSetChanged();
                            } else {
                                byte type = person.type;
                                if (type == 2) {
                                    if (!PersonSelectAdapter.this.selectedType2Ids.contains(person.id)) {
                                        PersonSelectAdapter.this.selectedType2Ids.add(person.id);
                                    }
                                } else if (type == 1) {
                                    if (!PersonSelectAdapter.this.selectedType1Ids.contains(person.id)) {
                                        PersonSelectAdapter.this.selectedType1Ids.add(person.id);
                                    }
                                } else if (type == 4) {
                                    if (!PersonSelectAdapter.this.selectedType4Ids.contains(person.id)) {
                                        PersonSelectAdapter.this.selectedType4Ids.add(person.id);
                                    }
                                } else if (type == 3 && !PersonSelectAdapter.this.selectedType3Ids.contains(person.id)) {
                                    PersonSelectAdapter.this.selectedType3Ids.add(person.id);
                                }

                                PersonSelectAdapter.this.notifyDataSetChanged();
                            }

                        }
                    });
                    final ProgressBar progressBar = personHolder.progressBar;
                    personHolder.initialsView.setVisibility(View.GONE);
                    // Cancels any load still attached to a recycled image view, so it cannot
                    // overwrite the initials drawn here.
                    if (person.noImage) {
                        SignupItemDetailActivity.this.getImageLoader().cancelDisplayTask(personHolder.photoView);
                        personHolder.initialsView.setVisibility(View.VISIBLE);
                        personHolder.initialsView.setText(person.getInitialNameLetters());
                        int size = UiUtils.dpToPixels(64.0F);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0F);
                        personHolder.photoView.setImageDrawable(initialsDrawable);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // Loads the thumbnail with the avatar options, hiding the spinner on
                        // completion, failure or cancellation.
                        ImageViewAware imageAware = new ImageViewAware(personHolder.photoView, false);
                        SignupItemDetailActivity.this.getImageLoader().displayImage(person
                                .thumbnail, imageAware, SignupItemDetailActivity.this
                                .getDisplayOptions(true), new ImageFailListener(SignupItemDetailActivity
                                .this, imageAware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                            }
                        });
                    }
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 0 or 1 throws with a localized message.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_adding_existing_player, parent, false);
                return new PersonViewHolder(view);
            } else if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                return new TitleViewHolder(view);
            } else {
                throw new RuntimeException(SignupItemDetailActivity.this.getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        /**
         * Replaces the data, clears all selections and re-enables every group before redrawing.
         */
        public void setItems(ArrayList<AdapterItem> items, int type2Count, int type1Count, int type4Count, int type3Count) {
            this.type2Total = type2Count;
            this.type1Total = type1Count;
            this.type4Total = type4Count;
            this.type3Total = type3Count;
            this.allItems = items;
            this.visibleItems = new ArrayList(items);
            this.selectedType2Ids.clear();
            this.selectedType1Ids.clear();
            this.selectedType4Ids.clear();
            this.selectedType3Ids.clear();
            this.type3Enabled = this.type4Enabled = this.type2Enabled = this.type1Enabled = true;
            this.notifyDataSetChanged();
        }

        private class PersonViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public View rootView;
            public ProgressBar progressBar;
            public CheckBox selectCheckBox;
            public ImageView photoView;
            public TextView initialsView;
            private RelativeLayout rootLayout;

            public PersonViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                nameView = (TextView) itemView.findViewById(R.id.TextView_player_name);
                selectCheckBox = (CheckBox) itemView.findViewById(R.id.CheckBox_member);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_view_add_existing_member);
                photoView = (ImageView) itemView.findViewById(R.id.ImageView_member_img);
                progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        private class TitleViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public CheckBox checkBox;

            public TitleViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_item);
                // The header checkbox starts visible. onBindViewHolder hides it for a disabled
                // group.
                this.checkBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads a remote attachment to a local path off the main thread, then passes the outcome
     * to FileSystemHelper.openDownloadedFile.
     */
    private class FileLoaderTask extends AsyncTask<String, Void, Boolean> {

        private boolean isRunning;
        private String fileName;
        private Byte fileType = -1;

        FileLoaderTask(byte type) {
            // The type code chosen by the click handler is kept for opening the file afterwards.
            this.fileType = type;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A finishing screen gets false without any download.
            if (SignupItemDetailActivity.this.isFinishing()) {
                Logger.logLine("SignupItemDetailActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            } else {
                // params[0] is the url and params[1] the target path, as passed by the click
                // handler.
                String url = params[0];
                this.fileName = params[1];
                if (!TextUtils.isEmpty(this.fileName) && !TextUtils.isEmpty(url)) {
                    try {
                        // The call runs synchronously on this background thread. A non-success
                        // status, an empty body or an IOException all give false.
                        Response<ResponseBody> response = RequestManager.getInstance().getFileService(SignupItemDetailActivity.this).downloadFile(url).execute();
                        if (!response.isSuccessful()) {
                            Logger.recordMessage("SignupItemDetailActivity", "FileLoaderAsyncTask : RetrofitError");
                            return false;
                        } else if (response.body() != null) {
                            // The task result is whatever copyStreamToFile reports.
                            return FileSystemHelper.copyStreamToFile(response.body().byteStream(), this.fileName);
                        } else {
                            return false;
                        }
                    } catch (IOException e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        /**
         * While paused, the result is not opened and the progress indicator is left as is.
         * Otherwise the outcome, including false, is passed to openDownloadedFile.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            this.isRunning = false;
            if (!SignupItemDetailActivity.this.isCancelled) {
                SignupItemDetailActivity.this.hideProgressIndicator();
                FileSystemHelper.openDownloadedFile(result, this.fileName, this.fileType, SignupItemDetailActivity.this);
            }
        }

        /**
         * Progress is shown only when the screen is not finishing and this task instance is not
         * already marked running.
         */
        @Override
        protected void onPreExecute() {
            if (!SignupItemDetailActivity.this.isFinishing() && !this.isRunning) {
                this.isRunning = true;
                SignupItemDetailActivity.this.showProgressIndicator();
                super.onPreExecute();
            } else {
                Logger.logLine("SignupItemDetailActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
            }
        }
    }

    /**
     * Receives the schedule list from loadSchedules as SCHEDULE_LISTED and turns it into
     * ScheduleRows for the picker. The weak reference and the isFinishing check stop work for a
     * closed screen.
     */
    private class ScheduleListHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public ScheduleListHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.logLine("SignupItemDetailActivity", "CustomHandler: handleMessage()");
            if (message != null) {
                // Stops when the activity reference is gone or the screen is finishing.
                if (this.activityRef.get() == null || SignupItemDetailActivity.this.isFinishing()) {
                    Logger.logLine("SignupItemDetailActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                    return;
                }

                Resources resources = SignupItemDetailActivity.this.getResources();
                if (message.what == SCHEDULE_LISTED) {
                    Logger.logLine("SignupItemDetailActivity", "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");
                    // message.obj is cast to a raw list. Null is treated as empty, which ends in
                    // the no-events toast.
                    ArrayList schedulesByDates = (ArrayList) message.obj;
                    if (schedulesByDates == null) {
                        schedulesByDates = new ArrayList();
                    }

                    ArrayList<ScheduleRow> rows = new ArrayList();
                    if (!schedulesByDates.isEmpty()) {
                        int sectionIndex = 0;
                        Iterator dateIterator = schedulesByDates.iterator();

                        while (dateIterator.hasNext()) {
                            SchedulesByDate byDate = (SchedulesByDate) dateIterator.next();
                            // Date groups with no date string or a null schedule list are skipped.
                            if (byDate != null && !TextUtils.isEmpty(byDate.date)) {
                                if (byDate.schedules != null) {
                                    Iterator<Schedule> scheduleIterator = byDate.schedules.iterator();

                                    while (scheduleIterator.hasNext()) {
                                        Schedule schedule = scheduleIterator.next();
                                        // Paid events are left out of the picker.
                                        if (!schedule.paidEvent) {
                                            // Month, day of month and year are each formatted from
                                            // the yyyy-MM-dd date string.
                                            String month = DateHelper.formatDate(schedule
                                                    .date, "yyyy-MM-dd", "MMM");
                                            String dayOfMonth = DateHelper.formatDate(schedule
                                                    .date, "yyyy-MM-dd", "dd");
                                            String year = DateHelper.formatDate(schedule
                                                    .date, "yyyy-MM-dd", "yyyy");
                                            String dayLabel = null;
                                            boolean past = false;
                                            boolean upcoming = false;
                                            boolean today = false;
                                            // Relation 2 gives the weekday and past, 1 yesterday
                                            // and past, 0 today, 3 tomorrow and upcoming, any
                                            // other value the weekday and upcoming. -1 counts as
                                            // upcoming with no label.
                                            int relation = DateHelper.getDayRelation(byDate.date, "yyyy-MM-dd", this.activityRef.get());
                                            if (relation != -1) {
                                                if (relation == 2) {
                                                    past = true;
                                                    upcoming = false;
                                                    today = false;
                                                    dayLabel = DateHelper.formatDate(byDate.date, "yyyy-MM-dd", "EEEE");
                                                } else if (relation == 1) {
                                                    past = true;
                                                    upcoming = false;
                                                    today = false;
                                                    dayLabel = resources.getString(R.string.yesterday);
                                                } else if (relation == 0) {
                                                    past = false;
                                                    upcoming = false;
                                                    today = true;
                                                    dayLabel = resources.getString(R.string.today);
                                                } else if (relation == 3) {
                                                    past = false;
                                                    upcoming = true;
                                                    today = false;
                                                    dayLabel = resources.getString(R.string.tomorrow);
                                                } else {
                                                    past = false;
                                                    upcoming = true;
                                                    today = false;
                                                    dayLabel = DateHelper.formatDate(byDate.date, "yyyy-MM-dd", "EEEE");
                                                }
                                            } else {
                                                past = false;
                                                upcoming = true;
                                                today = false;
                                            }

                                            SignupItemDetailActivity activity = SignupItemDetailActivity.this;

                                            // past goes into DateLabels' unstored fifth slot,
                                            // upcoming becomes allDay and today becomes accented.
                                            rows.add(activity.new ScheduleRow(sectionIndex, schedule, activity.new DateLabels(dayOfMonth, month, year, dayLabel, past, upcoming, today)));
                                            String selectedId = SignupItemDetailActivity.this.scheduleId;
                                            // Only a schedule whose id equals the activity's
                                            // scheduleId is queued, and only when it is not
                                            // already pending, so a second message does not
                                            // queue the same id again.
                                            if (!TextUtils.isEmpty(selectedId) && selectedId.equals(schedule.scheduleId)
                                                    && !SignupItemDetailActivity.this.pendingScheduleIds.contains(schedule.scheduleId)) {
                                                // Pre-ticks the current schedule, so it starts
                                                // selected in the picker.
                                                SignupItemDetailActivity.this.pendingScheduleIds.add(schedule.scheduleId);
                                            }
                                        }
                                    }

                                    // The section index advances after each date group once any
                                    // row exists, so the header ids keep increasing across dates.
                                    if (rows.size() > 0) {
                                        ++sectionIndex;
                                    }
                                }
                            }
                        }
                    }

                    // The picker opens first and the progress indicator is hidden after it.
                    SignupItemDetailActivity.this.showScheduleSelectionDialog(rows);
                    SignupItemDetailActivity.this.hideProgressIndicator();
                }

            }
        }
    }

	/**
	 * Runs this screen's network requests. Every callback checks activity first, because it may be
	 * gone by the time a response arrives.
	 * Issues the server requests for this screen. Every method returns without sending anything
	 * until setActivity has been given a non-null activity, and the callbacks stop early once that
	 * reference is null.
	 */
	private class RequestHandler {
		/**
		 * Null while the screen is paused. Every request and callback checks it before touching
		 * the UI.
		 */
		private Activity activity;

		/**
		 * Returns false without a message when there is no activity. With no network it releases
		 * the handler, hides progress, clears hasChanges and shows a type-1 network message.
		 */
		private boolean checkNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				HandlerHelper.releaseHandler(handler);
				hideProgressIndicator();
				hasChanges = false;
				Bundle args = new Bundle(2);
				args.putString("SignupItemDetailActivity#DIALOG_TITLE",
						activity.getResources().getString(
								R.string.network_not_available_title));
				args.putString("SignupItemDetailActivity#DIALOG_MESSAGE",
						activity.getResources().getString(
								R.string.network_not_available_msg));
				showCustomDialog(1, args);
				return false;
			}
			return true;
		}

		/**
		 * Handles every response of the add call, successful or not.
		 */
		private void handleAddSuccess(Response<AddSignupItemResponse> response, File attachmentFile, SignupItem signupItemClone) {
			// Paused but not finishing: progress is hidden and the guard cleared, and the rest is
			// skipped below.
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				hideProgressIndicator();
				hasChanges = false;
			}
			if (activity == null || isFinishing()) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(TAG,
					"onAddSignupItemToEventSuccess(): Success Case");

			// An HTTP error shows the server's error message from the error body, or the default
			// add-failed text.
			if (response == null || !response.isSuccessful()) {
				hideProgressIndicator();
				if (response != null) {
					Logger.logMessage(TAG, "onAddSignupItemToEventSuccess(): Un-success Case: " + response.message());
					CommonResponse errorResponse = ResponseParser
							.parseCommonResponse(response.errorBody());
					if (errorResponse != null && errorResponse.error != null) {
						Logger.logMessage(TAG, "code = "
								+ errorResponse.error.code);
						Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
						showMessageText(errorResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_signup_item_add_to_event_failed);
					}
				} else {
					Logger.logMessage(TAG, "onAddSignupItemToEventSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_signup_item_add_to_event_failed);
				}
				return;
			}

			AddSignupItemResponse returnedSignupItem = response.body();
			if (returnedSignupItem == null) {
				hideProgressIndicator();
				return;
			}

			// The body's own status must be 200 before the item counts as added.
			if (returnedSignupItem.status == 200) {
				Logger.logMessage(TAG, "Signup item added.");

				// Only camera shots, marked by isSubmitting, are saved to the gallery after
				// upload.
				if (isSubmitting) {
					isSubmitting = false;

					if (null != attachmentFile) {
						UiUtils.saveImageToGallery(attachmentFile.getAbsolutePath(),
								SignupItemDetailActivity.this);
					}
				}

				// The server id is stored on the clone, which is appended to MainApplication's
				// list; a missing list is created first.
				signupItemClone.signupItemId = returnedSignupItem.params.signupItemId;
				ArrayList<SignupItem> mCachedList = ((MainApplication) SignupItemDetailActivity.this
						.getApplication()).getSignupItems();
				if (mCachedList == null) {
					mCachedList = new ArrayList<SignupItem>();
				}
				mCachedList.add(signupItemClone);
				Logger.logMessage(TAG, "add item to cache.");
				((MainApplication) SignupItemDetailActivity.this
						.getApplication()).setSignupItems(mCachedList);
				ToastUtils.showToast(
						R.string.signup_item_added_msg,
						SignupItemDetailActivity.this, false);
				// Both MainApplication flags are set true, as in the update and delete success
				// paths.
				MainApplication.flagT = true;
				MainApplication.flagU = true;
				// Evicts the uploaded attachment from the image caches and clears the fields
				// before leaving.
				deleteAttachment(false);
				// If the launch asked for it, the list screen is reopened, and then this screen
				// finishes.
				returnToSignupList();
				SignupItemDetailActivity.this.finish();
			} else {
				Logger.logMessage(TAG,
						"onAddSignupItemToEventSuccess(): Success Case: error case");
				if (returnedSignupItem.error != null) {
					Logger.logMessage(TAG, "code = "
							+ returnedSignupItem.error.code);
					Logger.logMessage(TAG, "msg = "
							+ returnedSignupItem.error.msg);
					showMessageText(returnedSignupItem.error.msg);
				}
				hideProgressIndicator();
			}
		}

		/**
		 * Clears hasChanges and hides progress. A cancelled call ends silently, and any other
		 * failure shows the add-failed message.
		 */
		private void handleAddFailure(boolean canceled) {
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				hideProgressIndicator();
				hasChanges = false;
			}
			if (activity == null || isFinishing()) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(TAG,
					"onAddSignupItemToEventFailure(): ERROR Case");
			hideProgressIndicator();
			// No dialog is shown when the flag from call.isCanceled() is true; the progress dialog is
			// dismissed either way.
			if (!canceled) {
				// An uncancelled failure shows a type-1 message, which has only OK.
				Bundle args = new Bundle(2);
				args.putString(
						"SignupItemDetailActivity#DIALOG_TITLE",
						getResources().getString(
								R.string.app_name));
				args.putString(
						"SignupItemDetailActivity#DIALOG_MESSAGE",
						getResources()
								.getString(
										R.string.network_error_signup_item_add_to_event_failed));
				showCustomDialog(1, args);
			}
		}

		/**
		 * Unlike the add handler, this returns early only when the activity is null, not when the
		 * screen is finishing.
		 */
		private void handleUpdateSuccess(Response<CommonResponse> response, File attachmentFile, SignupItem signupItemClone) {
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				hideProgressIndicator();
				hasChanges = false;
			}
			if (activity == null) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(TAG,
					"onUpdateSignupItemOfEventSuccess(): Success Case");

			if (response == null || !response.isSuccessful()) {
				hideProgressIndicator();
				if (response != null) {
					Logger.logMessage(TAG, "onUpdateSignupItemOfEventSuccess(): Un-success Case: " + response.message());
					CommonResponse errorResponse = ResponseParser
							.parseCommonResponse(response.errorBody());
					if (errorResponse != null && errorResponse.error != null) {
						Logger.logMessage(TAG, "code = "
								+ errorResponse.error.code);
						Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
						showMessageText(errorResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_signup_item_update_of_event_failed);
					}
				} else {
					Logger.logMessage(TAG, "onUpdateSignupItemOfEventSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_signup_item_update_of_event_failed);
				}
				return;
			}

			// A successful HTTP response with an empty body only hides progress.
			CommonResponse updatedSignupItem = response.body();
			if (updatedSignupItem == null) {
				hideProgressIndicator();
				return;
			}

			// A body status of 200 means the update was accepted.
			if (updatedSignupItem.status == 200) {
				Logger.logMessage(TAG, "Signup item updated.");

				if (isSubmitting) {
					isSubmitting = false;

					if (attachmentFile != null) {
						UiUtils.saveImageToGallery(attachmentFile.getAbsolutePath(),
								SignupItemDetailActivity.this);
					}
				}

				ArrayList<SignupItem> mCachedList = ((MainApplication) SignupItemDetailActivity.this
						.getApplication()).getSignupItems();
				if (mCachedList != null && !mCachedList.isEmpty()) {
					// Copies the sent values into the cached entry at signupItemIndex. Its
					// signupItemId is not changed.
					mCachedList.get(signupItemIndex).name = signupItemClone.name;
					mCachedList.get(signupItemIndex).time = signupItemClone.time;
					mCachedList.get(signupItemIndex).endTime = signupItemClone.endTime;
					mCachedList.get(signupItemIndex).count = signupItemClone.count;
					mCachedList.get(signupItemIndex).notes = signupItemClone.notes;
					mCachedList.get(signupItemIndex).memberIds = signupItemClone.memberIds;
					mCachedList.get(signupItemIndex).volunteers = signupItemClone.volunteers;
				}
				// The whole list is stored as JSON, or null when MainApplication has no list.
				if (mCachedList != null) {
					String signupItemList = (new Gson()).toJson(mCachedList);
					PreferenceStore.setSignupItemList(signupItemList);
				} else {
					PreferenceStore.setSignupItemList(null);
				}
				ToastUtils.showToast(
						R.string.signup_item_updated_msg,
						SignupItemDetailActivity.this, false);
				MainApplication.flagT = true;
				MainApplication.flagU = true;
				deleteAttachment(false);
				SignupItemDetailActivity.this.finish();
			} else {
				Logger.logMessage(TAG,
						"onUpdateSignupItemOfEventSuccess(): Success Case: error case");
				if (updatedSignupItem.error != null) {
					Logger.logMessage(TAG, "code = "
							+ updatedSignupItem.error.code);
					Logger.logMessage(TAG, "msg = "
							+ updatedSignupItem.error.msg);
					showMessageText(updatedSignupItem.error.msg);
				}
				hideProgressIndicator();
			}
		}

		/**
		 * Same flow as handleAddFailure, with the update-failed message.
		 */
		private void handleUpdateFailure(boolean canceled) {
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				hideProgressIndicator();
				hasChanges = false;
			}
			if (activity == null) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(
					TAG,
					"onUpdateSignupItemOfEventFailure(): ERROR Case");

			hideProgressIndicator();
			if (!canceled) {
				Bundle args = new Bundle(2);
				args.putString(
						"SignupItemDetailActivity#DIALOG_TITLE",
						getResources().getString(
								R.string.app_name));
				args.putString(
						"SignupItemDetailActivity#DIALOG_MESSAGE",
						getResources()
								.getString(
										R.string.network_error_signup_item_update_of_event_failed));
				showCustomDialog(1, args);
			}
		}

		/**
		 * Returns while another guarded request is in flight, so repeated saves send once.
		 * hasChanges is set before the remaining checks, and each early exit clears it.
		 */
		void addSignupItemToEvent(HashMap<String, String> params, final File attachmentFile, final SignupItem signupItemClone) {
			Logger.logMessage("SignupItemDetailActivity",
					"addSignupItemToEvent()");

			if (hasChanges || SignupItemDetailActivity.this.isFinishing()) {
				return;
			}
			hasChanges = true;

			if (activity == null || SignupItemDetailActivity.this.isFinishing()) {
				hasChanges = false;
				return;
			}
			if (!checkNetworkAvailable()) {
				hasChanges = false;
				return;
			}

			showProgressIndicator();
			// The service is fetched with this activity, which the checks above have confirmed is
			// non-null.
			RequestManager.SignupItemApi signupService = RequestManager.getInstance().getSignupItemService(activity);
			if (attachmentFile == null) {
				// Null values, such as cleared times, are removed from the map before it is sent.
				Call<AddSignupItemResponse> call = signupService.addSignupItem(UiUtils.removeNullValues(params));
				// Each call is tracked in networkCalls while it runs, and both callbacks remove
				// it.
				networkCalls.add(call);
				call.enqueue(new Callback<AddSignupItemResponse>() {
					@Override
					public void onResponse(Call<AddSignupItemResponse> call, Response<AddSignupItemResponse> response) {
						networkCalls.remove(call);
						handleAddSuccess(response, attachmentFile, signupItemClone);
					}

					@Override
					public void onFailure(Call<AddSignupItemResponse> call, Throwable t) {
						networkCalls.remove(call);
						handleAddFailure(call.isCanceled());
					}
				});
			} else {
				// The file is sent as the part "eventSignupAttachment". When no part can be built,
				// the failure handler runs with canceled false, so the error is shown.
				MultipartBody.Part body = FileSystemHelper
						.buildMultipartPart("eventSignupAttachment", attachmentFile);
				if (body != null) {
					Call<AddSignupItemResponse> call = signupService.addSignupItem(UiUtils.removeNullValues(params), body);
					networkCalls.add(call);
					call.enqueue(new Callback<AddSignupItemResponse>() {
						@Override
						public void onResponse(Call<AddSignupItemResponse> call, Response<AddSignupItemResponse> response) {
							networkCalls.remove(call);
							handleAddSuccess(response, attachmentFile, signupItemClone);
						}

						@Override
						public void onFailure(Call<AddSignupItemResponse> call, Throwable t) {
							networkCalls.remove(call);
							handleAddFailure(call.isCanceled());
						}
					});
				} else handleAddFailure(false);
			}
		}

		/**
		 * Not covered by the hasChanges guard, so it can run beside another request.
		 */
		void blockMemberMessaging(final boolean block, final String accountId, final String name) {

			Logger.logLine(TAG, "blockMemberMessaging()");

			if (activity == null) {
				return;
			}
			if (!checkNetworkAvailable()) {
				return;
			}

			showProgressIndicator();
			MessagingBlockRequest request = new MessagingBlockRequest();
			request.accountIds = new ArrayList<String>();
			request.accountIds.add(accountId);

			RequestManager.MessageBlockService memBlockService = RequestManager
					.getInstance().getMemberMessagingBlockService(activity);

			// block chooses the block or the unblock endpoint. Both take the same one-account
			// request.
			Call<CommonResponse> call = block ? memBlockService.blockMember(request) : memBlockService.unblockMember(request);
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					// The messaging block service is reset on every response and failure.
					RequestManager.getInstance().resetMemberMessagingBlockService();
					if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
						hideProgressIndicator();
						removeNetworkCall(call);
					}
					if (activity == null) {
						return;
					}
					removeNetworkCall(call);

					Logger.logMessage(TAG, "blockMemberMessaging(): Success Case");

					if (response == null || !response.isSuccessful()) {
						hideProgressIndicator();
						int errorMessage = block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed;
						if (response != null) {
							Logger.logMessage(TAG, "blockMemberMessaging(): Un-success Case: " + response.message());
							CommonResponse blockResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (blockResponse != null && blockResponse.error != null) {
								Logger.logMessage(TAG, "code = " + blockResponse.error.code);
								Logger.logMessage(TAG, "msg = " + blockResponse.error.msg);
								showMessageText(blockResponse.error.msg);
							} else {
								showMessageRes(errorMessage);
							}
						} else {
							Logger.logMessage(TAG, "blockMemberMessaging(): Un-success Case");
							showMessageRes(errorMessage);
						}
						return;
					}

					CommonResponse blockResponse = response.body();
					if (blockResponse == null) {
						hideProgressIndicator();
						return;
					}

					if (blockResponse.status == 200) {
						Logger.logMessage(TAG, block ? "Member messaging blocked" : "Member messaging unblocked");
						// The toast names the person whose messaging changed.
						ToastUtils.showToastText(String.format(getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x), name), activity, false);

						// Updates the first listed member with the matching account id in the list
						// currently shown, then redraws the rows.
						List<Person> members = new ArrayList<Person>();
						if(signupItemIndex != -1 && signupItem!=null){
							if(signupItem.volunteers != null){
								members = signupItem.volunteers;
							}
						}else{
							members = newVolunteers;
						}

						for(Person m : members){
							if(!TextUtils.isEmpty(m.accountId)) {
								if (m.accountId.equals(accountId)) {
									m.blocked = block;
									break;
								}
							}
						}
						renderVolunteers();
						hideProgressIndicator();
						return;
					} else {
						Logger.logMessage(TAG, "blockMemberMessaging(): Success Case: error case");
						if (blockResponse.error != null) {
							Logger.logMessage(TAG, "code = " + blockResponse.error.code);
							Logger.logMessage(TAG, "msg = " + blockResponse.error.msg);
							showMessageText(blockResponse.error.msg);
						}
					}
					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					RequestManager.getInstance().resetMemberMessagingBlockService();
					if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
						hideProgressIndicator();
						removeNetworkCall(call);
					}
					if (activity == null) {
						return;
					}
					removeNetworkCall(call);
					hideProgressIndicator();
					Logger.logMessage(TAG, "blockMemberMessaging(): ERROR Case");
					// The alert appears only when call.isCanceled() is false.
					if (!call.isCanceled()) {
						// The failure alert is shown only when the call was not cancelled.
						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}));
					}
				}
			});
		}

        /**
         * Called with this activity in onCreate, onActivityResult and onResume, and with null in
         * onPause.
         */
        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Requests the deletion of the signup item on the server.
         */
        void deleteSignupItem(final HashMap<String, String> queryMap) {
            Logger.logMessage(TAG, "deleteSignupItem()");

            // Not covered by the hasChanges guard. It needs an attached, non-finishing screen.
            if ((activity == null) || isFinishing()) {
                return;
            }

            if (!checkNetworkAvailable()) {
                return;
            }
            showProgressIndicator();

            RequestManager.SignupItemApi service = RequestManager.getInstance().getSignupItemService(activity);
            // Null values are removed from the query before the delete is sent.
            Call<CommonResponse> deleteSignupItemCall =service.deleteSignupItem(UiUtils.removeNullValues(queryMap));

            networkCalls.add(deleteSignupItemCall);

            deleteSignupItemCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }


                    if ((activity == null) || isFinishing()) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(TAG, "deleteSignupItem(): Success Case");
                    // Only a successful HTTP response whose body status is 200 removes the item
                    // locally.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage(TAG, "Signup item deleted");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                // Drops the entry at signupItemIndex, stores the remaining list or
                                // null, shows a toast and finishes.
                                ArrayList<SignupItem> signupItems = ((MainApplication) getApplication()).getSignupItems();
                                if (signupItems != null && !signupItems.isEmpty()) {
                                    signupItems.remove(signupItemIndex);
                                }

                                if (signupItems != null && !signupItems.isEmpty()) {

                                    PreferenceStore.setSignupItemList(new Gson().toJson(signupItems));

                                } else {
                                    PreferenceStore.setSignupItemList(null);
                                }
                                hideProgressIndicator();

                                ToastUtils.showToast(R.string.signup_item_deleted_msg,
                                        SignupItemDetailActivity.this,
                                        false);

                                finish();


                            } else {
                                Logger.logMessage(TAG, "deleteSignupItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "deleteSignupItem(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_signup_item_deletion_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteSignupItem(): Un-success Case");
                            showMessageRes(R.string.network_error_signup_item_deletion_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    if ((activity == null) || isFinishing()) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(TAG, "deleteSignupItem(): ERROR Case");
                    hideProgressIndicator();

                    // A cancelled call ends silently, and other failures show the deletion-failed
                    // message.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error_signup_item_deletion_failed));
                        showCustomDialog(1, bundle);
                    }
                }
            });

        }

        /**
         * Update selected signup item info into the server.
         * @param queryMap contains parameters. key - value map.
         */
        void updateSignupItemOfEvent(final HashMap<String, String> queryMap,
                                      final File attachment,
                                      final SignupItem signupItem) {
            Logger.logMessage(TAG, "updateSignupItemOfEvent()");

            // Returns while another guarded request is in flight.
            if (hasChanges) {
                return;
            }


            // The guard is set before the checks, and each early exit clears it again.
            hasChanges = true;
            if ((activity == null) || isFinishing()) {
                hasChanges = false;
                return;
            }

            if (!checkNetworkAvailable()) {
                hasChanges = false;
                return;
            }
            showProgressIndicator();
            RequestManager.SignupItemApi service = RequestManager.getInstance().getSignupItemService(activity);

            //service call
            if (attachment == null) {
                Call<CommonResponse> updateCall = service.updateSignupItem(UiUtils.removeNullValues(queryMap));

                networkCalls.add(updateCall);

                updateCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        networkCalls.remove(call);
                        handleUpdateFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        networkCalls.remove(call);
                        // Without a file, no attachment reaches the success handler, so nothing is
                        // saved to the gallery.
                        handleUpdateSuccess(response, null, signupItem);
                    }
                });
            } else {
                //call with file
                MultipartBody.Part filePart = FileSystemHelper.buildMultipartPart("eventSignupAttachment", attachment);
                // A file that cannot be turned into a part runs the failure handler with canceled
                // false.
                if (filePart != null) {
                    Call<CommonResponse> updateCall = service.updateSignupItem(UiUtils.removeNullValues(queryMap), filePart);

                    networkCalls.add(updateCall);

                    updateCall.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            networkCalls.remove(call);
                            handleUpdateFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            networkCalls.remove(call);
                            handleUpdateSuccess(response, attachment, signupItem);
                        }
                    });

                } else handleUpdateFailure(false);
            }
        }

        /**
         * Request to load the members who have not signed up yet.
         */
        void loadNonSignupMembers() {

            Logger.logLine(TAG, "loadNonSignupMembers()");

            // Needs an attached screen and no guarded request in flight.
            if (hasChanges || (activity == null)) {
                return;
            }

            hasChanges = true;

            if (!checkNetworkAvailable()) {
                hasChanges = false;
                return;
            }
            showProgressIndicator();

            // Asks for the members of teamId who have not signed up for this item.
            Call<NonSignupPersonResponse> nonSignupCall = RequestManager.getInstance().getSignupMemberService(activity)
                    .getNonSignupMembers(teamId);

            networkCalls.add(nonSignupCall);

            nonSignupCall.enqueue(new Callback<NonSignupPersonResponse>() {
                @Override
                public void onResponse(Call<NonSignupPersonResponse> call,
                                       Response<NonSignupPersonResponse> response) {
                    // The signup member service is reset on every response and failure.
                    RequestManager.getInstance().resetSignupMemberService();
                    if ((activity == null) && !isFinishing()) {
                        hasChanges = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    hasChanges = false;

                    Logger.logMessage(TAG, "loadNonSignupMembers(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        NonSignupPersonResponse getResponse = response.body();
                        if (getResponse != null) {
                            if (getResponse.status == 200) {
                                Logger.logMessage(TAG, "loadNonSignupMembers(): Success Case : 200");
                                // A status of 200 opens the assign dialog, and progress is hidden
                                // after it.
                                showAddMemberDialog(getResponse);
                                hideProgressIndicator();
                            } else {
                                Logger.logMessage(TAG, "loadNonSignupMembers(): Success Case: error case");
                                if (getResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                    showMessageText(getResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadNonSignupMembers(): Un-success Case: " + response.message());
                            CommonResponse getResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (getResponse != null && getResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                showMessageText(getResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadNonSignupMembers(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<NonSignupPersonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetSignupMemberService();
                    if ((activity == null) && !isFinishing()) {
                        hasChanges = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    hasChanges = false;
                    hideProgressIndicator();

                    Logger.logMessage(TAG, "loadNonSignupMembers(): ERROR Case");

                    // A cancelled call ends silently, and other failures show the generic network
                    // message.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Request to load the schedule list of the given team from the server.
         */
        void loadSchedules() {
            // A finishing screen sends nothing.
            if (isFinishing()) {
                return;
            }

            Logger.logLine(TAG, "loadSchedules()");

            // Returns while another guarded request is in flight.
            if (hasChanges) {
                return;
            }

            // Progress is hidden in case the 145 path showed it, and nothing is sent.
            if (activity == null) {
                hideProgressIndicator();
                return;
            }

            if (!checkNetworkAvailable()) {
                hideProgressIndicator();
                return;
            }

            // The guard is set only after the checks pass, so no early exit leaves it set.
            hasChanges = true;

            showProgressIndicator();

            final Resources resources = getResources();

            ArrayList<String> teams = new ArrayList<String>();
            teams.add(teamId);
            // The filter names only this team, and it is sent as JSON under the "filters" key.
            EventFilter filter = new EventFilter(teams, null, null, null,
                    null, (byte) 6);
            String filterJson = filter.toJson();
            HashMap<String, String> filtersMap =
                    new HashMap<String, String>();
            filtersMap.put("filters", filterJson);

            Call<ScheduleListResponse> scheduleCall = RequestManager.getInstance().getScheduleListService(activity)
                    .getSchedules(UiUtils.removeNullValues(filtersMap));

            networkCalls.add(scheduleCall);

            scheduleCall.enqueue(new Callback<ScheduleListResponse>() {
                @Override
                public void onResponse(Call<ScheduleListResponse> call,
                                       Response<ScheduleListResponse> response) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        hasChanges = false;
                        removeNetworkCall(call);
                    }

                    if ((activity == null) || isFinishing()) {
                        return;
                    }

                    removeNetworkCall(call);

                    hasChanges = false;
                    // The flagT value is cleared once the schedule list has been answered.
                    MainApplication.flagT = false;
                    Logger.logMessage(TAG, "loadSchedules(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        ScheduleListResponse getResponse = response.body();
                        if (getResponse != null) {
                            if (getResponse.status == 200) {
                                Logger.logMessage(TAG, "loadSchedules : success 200");

                                // The schedule list service is reset only on this success path.
                                RequestManager.getInstance().resetScheduleListService();
                                // Hand the schedules by date over to the handler.
                                Message msg = handler.obtainMessage(SCHEDULE_LISTED,
                                        getResponse.schedulesByDate);
                                // The handler opens the picker and hides progress, so the progress
                                // indicator stays visible until then.
                                handler.sendMessage(msg);
                            } else {
                                Logger.logMessage(TAG, "loadSchedules(): Success Case: error case");
                                if (getResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                    showMessageText(getResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadSchedules(): Un-success Case: " + response.message());
                            CommonResponse getResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (getResponse != null && getResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                showMessageText(getResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadSchedules(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        hasChanges = false;
                        removeNetworkCall(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    removeNetworkCall(call);

                    hasChanges = false;
                    hideProgressIndicator();


                    Logger.logMessage(TAG, "loadSchedules(): ERROR Case");

                    // A cancelled call ends silently, and other failures show the generic network
                    // message.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemDetailActivity#DIALOG_TITLE",
                                resources.getString(R.string.app_name));
                        bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE",
                                resources.getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });

        }
	}
    /**
     * The only message code ScheduleListHandler acts on. loadSchedules sends it with the schedules
     * grouped by date.
     */
    private static final int SCHEDULE_LISTED = 0;
}
