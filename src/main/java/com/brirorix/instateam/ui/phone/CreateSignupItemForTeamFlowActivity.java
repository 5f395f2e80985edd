/*
 * Builds a new signup item for a team from a form (name, volunteer count, optional start and end
 * times, notes, an optional attachment, assigned members and at least one event) and posts it to
 * the server. The activity keeps the form state in fields. The member and event dialogs fill
 * selectedMembers and selectedEventIds through PersonSelectAdapter and ScheduleSelectAdapter.
 * Camera, gallery, crop and file results come back through onActivityResult as flags, which
 * onResume turns into attachmentPath and attachmentType. saveSignupItem validates the form and
 * packs it into a Bundle, which may pass through a notify prompt before updateSignupItem builds
 * the request map. SignupApiHelper runs the network calls under the shared requestInProgress flag,
 * and UiHandler carries schedule results to the event dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AddSignupItemResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.HandlerHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CreateSignupItemForTeamFlowActivity extends BaseActivity
{
    /**
     * Set to this in onCreate and again in onActivityResult. SignupApiHelper callbacks read it
     * together with the helper's own activity field. When this one is set but the helper's is
     * null, the screen exists but is paused, so the callback only resets the request flag and
     * progress. UiHandler also drops its message when this field is null.
     */
    private CreateSignupItemForTeamFlowActivity activity;

    private int privilege;
    private String teamId;
    private CreateSignupItemForTeamFlowActivity.UiHandler uiHandler;
    /**
     * -1 means no attachment. renderAttachment, deleteAttachment and updateSignupItem treat 8 as
     * the cropped camera or gallery image, and any other value comes from
     * FileSystemHelper.getFileTypeCode for a picked file. It changes together with attachmentPath:
     * deleteAttachment clears both, and onResume sets both.
     */
    private byte attachmentType = -1;

    /**
     * Set by text edits, time picks, attachment changes and dialog OK or Assign presses. Back and
     * Up use it to choose between finishing at once and asking whether to save.
     */
    private boolean hasUnsavedChanges;

    /**
     * Set only when onResume takes a crop or file result, and cleared by Remove attachment.
     * updateSignupItem sends a file part only while it is true, so an attachment that is only
     * being shown is not uploaded.
     */
    private boolean hasNewAttachment;
    /**
     * True when the attachment came from the camera. On a successful save it makes the helper copy
     * the uploaded file into the gallery. Gallery and file picks set it back to false.
     */
    private boolean fromCamera;

    /**
     * Result flags written in onActivityResult and consumed once in onResume, which clears each
     * one before acting on it.
     */
    private boolean fileChosen;
    private boolean cropDone;
    /**
     * Read in the image-load callback of renderAttachment, so a load that finishes after Remove
     * attachment does not draw into the emptied view. A new crop or file clears it again.
     */
    private boolean attachmentRemoved;

    private CreateSignupItemForTeamFlowActivity.SignupApiHelper apiHelper;
    /**
     * Shared by all three SignupApiHelper requests, so only one runs at a time. A tap on Add
     * members, Add event or Save while another request is in flight is ignored. Each request
     * callback resets it, including the paused branch.
     */
    private boolean requestInProgress = false;

    private ImageLoader imageLoader;
    private DisplayImageOptions personImageOptions;
    private DisplayImageOptions attachmentImageOptions;

    /**
     * Keeps the last result Intent from onActivityResult, so onResume can read the picked file's
     * path after fileChosen has been set.
     */
    private Intent resultIntent;

    /**
     * Single slot for the dialog on screen. Each show method dismisses the previous dialog before
     * replacing it, button handlers dismiss through this field, and onPause dismisses it.
     */
    private AlertDialog activeDialog;
    private EditText itemNameInput;
    private EditText volunteerCountInput;
    private TextView startTimeView;
    private TextView endTimeView;
    private EditText notesInput;
    private Button attachButton;
    private String attachmentPath;
    private ImageView attachedImageView;
    private FrameLayout attachmentContainer;
    private ImageView clearEndTimeIcon;
    private ImageView clearStartTimeIcon;

    private Button addMembersButton;
    private PersonSelectAdapter memberAdapter;
    /**
     * Members confirmed with Assign. saveSignupItem joins their ids, and PersonSelectAdapter
     * rebuilds its check marks from this list each time the member dialog opens.
     */
    private List<Person> selectedMembers = new ArrayList<>();

    private Button addEventButton;
    /**
     * Schedule ids confirmed with OK in the event dialog. saveSignupItem refuses to save while it
     * is empty and joins it into the scheduleId parameter.
     */
    private ArrayList<String> selectedEventIds = new ArrayList();
    /**
     * Flattened schedule rows built by UiHandler from the last successful loadSchedules. The Add
     * event button reuses them unless the list is null or empty.
     */
    private ArrayList<ScheduleItem> scheduleItems;

    /**
     * Cached after a member load with status 200, so later taps on Add members reopen the dialog
     * without another request.
     */
    private NonSignupPersonResponse nonSignupResponse;
    /**
     * Belongs to the event dialog layout and is reassigned each time that dialog is inflated.
     * ScheduleSelectAdapter.getView updates it on every row bind.
     */
    private CheckBox selectAllCheckBox;

    /**
     * Marks the form dirty on any change. It is also attached to the two time TextViews, so
     * picking or clearing a time counts as an edit.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            hasUnsavedChanges = true;
        }
    };

    /**
     * Looks up the form views, wires their listeners and shows the empty attachment state.
     * onCreate calls it once, after setContentView and the action bar setup. The text watchers are
     * added only at the end.
     */
    private void bindViews()
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "bindViews()");
        itemNameInput = (EditText) findViewById(R.id.EditText_item_name);
        volunteerCountInput = (EditText) findViewById(R.id.EditText_volunteer_count);
        notesInput = (EditText) findViewById(R.id.EditText_item_notes);
        startTimeView = (TextView) findViewById(R.id.TextView_signup_item_time);
        endTimeView = (TextView) findViewById(R.id.TextView_signup_item_end_time);
        clearEndTimeIcon = (ImageView) findViewById(R.id.ImageView_reset_signup_item_end_time);
        clearStartTimeIcon = (ImageView) findViewById(R.id.ImageView_reset_signup_item_time);
        attachedImageView = (ImageView) findViewById(R.id.ImageView_attached_img);
        attachButton = (Button) findViewById(R.id.Button_attachment_file);
        addMembersButton = (Button) findViewById(R.id.Button_add_members);
        addEventButton = (Button) findViewById(R.id.Button_add_event);
        attachmentContainer = (FrameLayout) findViewById(R.id.FrameLayout_attached_img_container);

        clearStartTimeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag must be cleared as well as the text, because saveSignupItem sends the
                // tag. A null tag sends no start time.
                clearStartTimeIcon.setVisibility(View.GONE);
                startTimeView.setText(null);
                startTimeView.setTag(null);
            }
        });

        clearEndTimeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearEndTimeIcon.setVisibility(View.GONE);
                // Same reset as for the start time: text and tag both go, and the icon stays
                // hidden until a new end time is picked.
                endTimeView.setText(null);
                endTimeView.setTag(null);
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens at 18:00 unless the view already shows a time that
                // DateHelper.parseTime can read. In that case the first two entries of the
                // returned array seed hour and minute. A null result or any exception keeps the
                // default.
                int h = 18;
                int m = 0;
                try
                {
                    String timeStr = startTimeView.getText().toString();
                    if (!TextUtils.isEmpty(timeStr))
                    {
                        int[] time = DateHelper.parseTime(timeStr);
                        if (time != null)
                        {
                            h = time[0];
                            m = time[1];
                        }
                    }
                } catch (Exception e)
                {
                }
                // The view and its clear icon are passed along, so showTimePickerDialog can write
                // the chosen time back into this view only.
                showTimePickerDialog(h, m, startTimeView, clearStartTimeIcon);
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int h = 18;
                int m = 0;
                try
                {
                    String timeStr = endTimeView.getText().toString();
                    if (!TextUtils.isEmpty(timeStr))
                    {
                        int[] time = DateHelper.parseTime(timeStr);
                        if (time != null)
                        {
                            h = time[0];
                            m = time[1];
                        }
                    }
                } catch (Exception e)
                {
                }
                showTimePickerDialog(h, m, endTimeView, clearEndTimeIcon);
            }
        });

        // With no attachment yet, this sets the Add attachment label and hides the preview
        // container.
        renderAttachment();

        // Returning false lets the touch go on to scroll the form while the keyboard is hidden.
        findViewById(R.id.ScrollView_signup_item_details).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                UiUtils.hideKeyboardOnly(CreateSignupItemForTeamFlowActivity.this, itemNameInput);
                return false;
            }
        });

        UiUtils.hideKeyboardAndRestore(CreateSignupItemForTeamFlowActivity.this, itemNameInput);
        attachButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UiUtils.hideKeyboardOnly(activity, itemNameInput);
                showAttachmentDialog();
            }
        });

        attachedImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap does nothing without an attachment. A type 8 image opens full screen from
                // its path. Other files need storage permission; a path containing "http" is
                // fetched through getDocFile first, and a local path is opened directly.
                if (attachmentType != -1)
                    if (attachmentType != 8)
                    {
                        if (!TextUtils.isEmpty(attachmentPath))
                            checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new BaseActivity.PermissionCallback()
                            {
                                @Override
                                public void onGranted()
                                {
                                    byte fileType = FileSystemHelper.getFileTypeCode(attachmentPath);
                                    if (attachmentPath.contains("http"))
                                    {
                                        File attachment = FileSystemHelper.getDocFile(activity, attachmentPath, FileSystemHelper.getFileExtension(attachmentPath));
                                        if (attachment != null && !TextUtils.isEmpty(attachmentPath))
                                            FileSystemHelper.openFile(attachment.getAbsolutePath(), fileType, activity);
                                    } else
                                    {
                                        FileSystemHelper.openFile(attachmentPath, fileType, activity);
                                    }
                                }

                                @Override
                                public void onDenied()
                                {
                                }
                            });
                    } else if (attachmentPath != null)
                        UiUtils.showFullImageScreen(activity, attachmentPath);
            }
        });

        addMembersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (nonSignupResponse != null) showMemberListToAddInSignupList(nonSignupResponse);
                else getApiHelper().loadNonSignupMembers();
            }
        });

        addEventButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty list is treated like no list. A team with no selectable events
                // therefore requests schedules again on every tap. The dialog then opens from
                // UiHandler, which shows a no events toast when there is nothing to list.
                if (scheduleItems == null || scheduleItems.isEmpty())
                {
                    getApiHelper().loadSchedules();
                } else showEventListToAddInSignupList(scheduleItems);
            }
        });

        itemNameInput.addTextChangedListener(textWatcher);
        volunteerCountInput.addTextChangedListener(textWatcher);
        startTimeView.addTextChangedListener(textWatcher);
        endTimeView.addTextChangedListener(textWatcher);
        notesInput.addTextChangedListener(textWatcher);
    }

    /**
     * Asks for camera permission, then for storage permission inside its onGranted. Only when both
     * are granted does it start the capture. Denial at either step does nothing.
     */
    private void launchCamera()
    {
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, "android.permission.CAMERA", new BaseActivity.PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new BaseActivity.PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File imageFile = createAttachmentFile();
                        if (imageFile != null)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                Uri uri = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", imageFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            } else intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                            // Request code 1 is the one onActivityResult treats as a camera photo.
                            // The photo itself is written to EXTRA_OUTPUT, not returned in the
                            // Intent.
                            startActivityForResult(intent, 1);
                        }
                    }

                    @Override
                    public void onDenied()
                    {
                    }
                });
            }

            @Override
            public void onDenied()
            {
            }
        });
    }

    /**
     * Forgets the current attachment. Only a type 8 image or a path containing http has its
     * image-loader cache entries evicted, and only then is the form marked dirty. A local picked
     * file is simply dropped. No file on disk is deleted here. With render false, the caller can
     * set a new path before redrawing, or finish without touching the views.
     */
    private void deleteAttachment(boolean render)
    {
        Logger.logLine("CreateSignupItemForTeamFlowActivity", "deleteAttachment()");
        String url = attachmentPath;
        if (url != null && attachmentType != -1)
        {
            if (attachmentType == 8 || url.contains("http"))
            {
                try
                {
                    com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
                    if (diskCache != null)
                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                    com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = getImageLoader().getMemoryCache();
                    if (memoryCache != null)
                        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
                } catch (Exception e)
                {
                    Logger.recordMessage("CreateSignupItemForTeamFlowActivity", "deleteAttachment(): " + e);
                }
                this.hasUnsavedChanges = true;
            }
        }
        // Path and type are cleared even when nothing was evicted, so the next renderAttachment
        // shows the empty state.
        this.attachmentPath = null;
        this.attachmentType = -1;
        if (render) renderAttachment();
    }

    private void dismissActiveDialog()
    {
        Logger.logLine("CreateSignupItemForTeamFlowActivity", "dismissActiveDialog()");
        if (activeDialog != null) activeDialog.dismiss();
    }

    /**
     * Caches the ImageLoader singleton. Every image call in this class goes through it.
     */
    private ImageLoader getImageLoader()
    {
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        return imageLoader;
    }

    /**
     * Builds each option set once and keeps it. Person avatars use the person icon while loading,
     * for an empty URI and on failure, and are drawn round with a light gray 1f stroke.
     * Attachments use the load-image placeholder with the default displayer. Both sets cache in
     * memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions(boolean forPerson)
    {
        if (forPerson)
        {
            if (personImageOptions == null)
            {
                DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
                imageBuilder.showImageOnLoading(R.drawable.ic_action_person);
                imageBuilder.showImageForEmptyUri(R.drawable.ic_action_person);
                imageBuilder.showImageOnFail(R.drawable.ic_action_person);
                imageBuilder.cacheInMemory(true);
                imageBuilder.cacheOnDisk(true);
                imageBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
                imageBuilder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1f));
                personImageOptions = imageBuilder.build();
            }
            return personImageOptions;
        } else
        {
            if (attachmentImageOptions == null)
            {
                DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
                imageBuilder.showImageOnLoading(R.drawable.ic_load_img);
                imageBuilder.showImageForEmptyUri(R.drawable.ic_load_img);
                imageBuilder.showImageOnFail(R.drawable.ic_load_img);
                imageBuilder.cacheInMemory(true);
                imageBuilder.cacheOnDisk(true);
                imageBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
                attachmentImageOptions = imageBuilder.build();
            }
            return attachmentImageOptions;
        }
    }

    private SignupApiHelper getApiHelper()
    {
        if (apiHelper == null)
            apiHelper = new SignupApiHelper();
        return apiHelper;
    }

    /**
     * Needs storage permission. The picked content URI comes back in onActivityResult under
     * request code 2, where it is copied into the attachment file and sent to cropping.
     */
    private void pickImageFromGallery()
    {
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new BaseActivity.PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 2);
            }

            @Override
            public void onDenied()
            {
            }
        });
    }

    /**
     * Camera capture, gallery copy, crop, preview and upload each get their file from here, so
     * they all work on whatever file FileSystemHelper.getTempFile names for AttachedImage and jpg.
     * When that returns null, the user sees the no SD card message and callers must stop.
     */
    private File createAttachmentFile()
    {
        File imageFile = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
        if (imageFile != null)
        {
            return imageFile;
        }

        // Dialog code 12 gives an OK-only message, so a failed file lookup leaves the form
        // unchanged.
        Bundle bundle = new Bundle(2);
        bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
        bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
        showMessageDialog(12, bundle);
        return null;
    }

    /**
     * Shows the Up arrow. Its android.R.id.home press is handled in onOptionsItemSelected with the
     * same unsaved-changes check as Back.
     */
    private void initActionbarItems()
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Opens FilePickerActivity limited to the listed document, sheet, text and zip extensions. It
     * starts at the external storage root only when storage is mounted and permission is held.
     * Request code 4 marks the result, and onResume reads the chosen path from the kept result
     * Intent.
     */
    private void pickFile()
    {
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new BaseActivity.PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                Intent pickFileIntent = new Intent(activity, FilePickerActivity.class);
                ArrayList<String> extensions = new ArrayList();
                extensions.add("pdf");
                extensions.add("doc");
                extensions.add("docx");
                extensions.add("txt");
                extensions.add("csv");
                extensions.add("zip");
                extensions.add("xls");
                extensions.add("xlsx");
                pickFileIntent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", extensions);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && FileSystemHelper.hasStoragePermission())
                {
                    File path = new File(Environment.getExternalStorageDirectory(), "");
                    pickFileIntent.putExtra("FilePickerActivity#FILE_PATH", path.getPath());
                }
                startActivityForResult(pickFileIntent, 4);
            }

            @Override
            public void onDenied()
            {
            }
        });
    }

    /**
     * Redraws the attachment area from attachmentPath and attachmentType. A preview needs both to
     * be set; otherwise the button goes back to Add attachment and the preview is hidden and
     * cleared.
     */
    private void renderAttachment()
    {
        Logger.logLine("CreateSignupItemForTeamFlowActivity", "renderAttachment()");
        if (attachmentPath == null || attachmentType == -1)
        {
            attachButton.setText(R.string.add_attachment);
            attachmentContainer.setVisibility(View.GONE);
            attachedImageView.setImageDrawable(null);
        } else
        {
            attachButton.setText(R.string.update_attachment);
            attachmentContainer.setVisibility(View.VISIBLE);
            if (attachmentType == 8)
            {
                if (!attachmentPath.contains("http://") && !attachmentPath.contains("https://")
                    && !attachmentPath.contains("file://"))
                {
                    attachmentPath = "file://" + attachmentPath;
                }
                // A new crop can come back under the path of the previous one, so its cached
                // entries are evicted first. Without this, the preview could show the old bitmap.
                try
                {
                    com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
                    if (diskCache != null) com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                    com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = getImageLoader().getMemoryCache();
                    if (memoryCache != null) com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
                } catch (Exception e)
                {
                    Logger.recordMessage("CreateSignupItemForTeamFlowActivity", "renderAttachment(): " + e);
                }
                // ImageFailListener handles failures. The override draws a finished bitmap only if
                // the view still has a context and the attachment was not removed in the meantime.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(attachedImageView, false);
                this.getImageLoader().displayImage(attachmentPath, imageViewAware, getDisplayOptions(false), new ImageFailListener(CreateSignupItemForTeamFlowActivity.this.activity, imageViewAware)
                {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap)
                    {
                        if (view == null || view.getContext() == null) return;
                        if (bitmap == null) return;
                        if (!attachmentRemoved)
                            attachedImageView.setImageBitmap(bitmap);
                    }
                });
            } else
            {
                // Remote files have their cached entries for the URL evicted in the same way
                // before the preview is requested.
                if (attachmentPath.contains("http"))
                {
                    try
                    {
                        com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
                        if (diskCache != null)
                        {
                            com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                        }
                        com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = getImageLoader().getMemoryCache();
                        if (memoryCache != null)
                        {
                            com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
                        }
                    } catch (Exception e)
                    {
                        Logger.recordMessage("CreateSignupItemForTeamFlowActivity", "renderAttachment(): " + e);
                    }
                }
                // loadImage is the BaseActivity loader, called here without a progress bar.
                loadImage(this, attachedImageView, getImageLoader(), null, getDisplayOptions(false), attachmentPath, false);
            }
        }
    }

    /**
     * Checks name, volunteer count and event selection in that order, and stops at the first
     * missing one with an OK-only message. It then joins member ids and event ids with commas
     * (members with ids a1 and b2 give "a1,b2") and packs everything into a Bundle. With at least
     * one assigned member, the user is first asked whether to notify them. With none,
     * updateSignupItem runs at once with notify false.
     */
    private void saveSignupItem()
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "saveSignupItem()");
        UiUtils.hideKeyboardOnly(this, itemNameInput);
        boolean showNotifyConfirmDialog = true;
        // Text is trimmed before the check, so a name made only of spaces counts as missing.
        String item_name = itemNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(item_name))
        {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_signup_item_name));
            showMessageDialog(1, bundle);
            return;
        }

        // The count is only checked for being non-empty and is sent as the trimmed text. The form
        // does no numeric parsing here.
        String volunteer_count = volunteerCountInput.getText().toString().trim();
        if (TextUtils.isEmpty(volunteer_count))
        {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_volunteer_count));
            showMessageDialog(1, bundle);
            return;
        }

        if (selectedEventIds.isEmpty())
        {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.please_select_an_event));
            showMessageDialog(1, bundle);
            return;
        }

        // The flag starts false, so the first id goes in without a comma and each later one with a
        // leading comma. An empty list gives an empty string.
        StringBuilder paramBuilder = new StringBuilder();
        boolean isFirstMember = false;
        for (Person member : selectedMembers)
        {
            if (!isFirstMember)
            {
                isFirstMember = true;
            } else paramBuilder.append(",");
            paramBuilder.append(member.id);
        }

        StringBuilder eventIdsParam = new StringBuilder();
        boolean isFirstEvent = false;
        for (String id : selectedEventIds)
        {
            if (!isFirstEvent)
            {
                isFirstEvent = true;
            } else eventIdsParam.append(",");
            eventIdsParam.append(id);
        }

        if (selectedMembers == null || selectedMembers.size() <= 0)
        {
            showNotifyConfirmDialog = false;
        }

        Bundle bundle = new Bundle(8);
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_NAME", item_name);
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_COUNT", volunteer_count);
        // The tags hold minutes since midnight as strings, or null when no time was picked or it
        // was cleared. The text shown in the views is not sent.
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_TIME", (String) startTimeView.getTag());
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_END_TIME", (String) endTimeView.getTag());
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_NOTES", notesInput.getText().toString().trim());
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_MEMBER_IDS", paramBuilder.toString());
        bundle.putString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_EVENT_IDS", eventIdsParam.toString());

        // The notify prompt (code 109) carries this same bundle, so its Yes and No buttons can
        // hand the fields to updateSignupItem with notify true or false.
        if (showNotifyConfirmDialog)
        {
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.notify_signup_item_update_to_members));
            this.showMessageDialog(109, bundle);
        } else
            updateSignupItem(false, bundle);
    }

    /**
     * Camera is offered only on devices with a camera, and Remove attachment only when a path is
     * set, so the list has two to four entries. The click handler compares the chosen text with
     * the string resources rather than its index, so it works for each of these layouts.
     */
    private void showAttachmentDialog()
    {
        if (activeDialog != null) activeDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);
        Resources res = getResources();
        String[] items;
        if (!TextUtils.isEmpty(attachmentPath))
        {
            if (!UiUtils.hasCamera(this))
                items = new String[] {res.getString(R.string.gallery),
                    res.getString(R.string.file), res.getString(R.string.remove_attachment)};
            else items = new String[] {res.getString(R.string.camera),
                res.getString(R.string.gallery), res.getString(R.string.file), res.getString(R.string.remove_attachment)};
        } else
        {
            if (!UiUtils.hasCamera(this))
                items = new String[] {res.getString(R.string.gallery),
                    res.getString(R.string.file)};
            else items = new String[] {res.getString(R.string.camera),
                res.getString(R.string.gallery), res.getString(R.string.file)};
        }
        if (!UiUtils.hasCamera(this) && items.length == 1
            && items[0].equals(res.getString(R.string.gallery)))
        {
            pickImageFromGallery();
            return;
        }
        final CharSequence[] finalItems = items;
        builder.setItems(finalItems, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.dismiss();
                if (finalItems[item].equals(getResources().getString(R.string.camera)))
                {
                    launchCamera();
                } else if (finalItems[item].equals(getResources().getString(R.string.gallery)))
                {
                    pickImageFromGallery();
                } else if (finalItems[item].equals(getResources().getString(R.string.remove_attachment)))
                {
                    // hasNewAttachment is cleared so updateSignupItem sends no file.
                    // attachmentRemoved stops an image load still running from drawing into the
                    // cleared view.
                    hasNewAttachment = false;
                    attachmentRemoved = true;
                    deleteAttachment(true);
                } else if (finalItems[item].equals(getResources().getString(R.string.file)))
                {
                    pickFile();
                }
            }
        });
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * The bundle must carry title and message, or nothing is shown. Code 1 shows an OK button, or
     * Save and Discard when SAVE_CONFIRM is true. Code 12 shows only OK. Code 109 asks whether to
     * notify members and passes the same bundle, with its signup fields, to updateSignupItem.
     * Other codes get no buttons.
     */
    private void showMessageDialog(int dialogCode, final Bundle bundle)
    {
        // Without both title and message, the method logs and returns, so no dialog appears and no
        // button action can run.
        if (bundle == null || !bundle.containsKey("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE")
            || !bundle.containsKey("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE"))
        {
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Swallows the first press of the Search key over the dialog. Other keys keep their
        // default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                return false;
            }
        });
        builder.setTitle(bundle.getString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE"));
        switch (dialogCode)
        {
            case 1:
                // SAVE_CONFIRM is set only by the Back and Up prompts. Validation and error
                // messages use code 1 without it and get a plain OK.
                if (bundle.getBoolean("CreateSignupItemForTeamFlowActivity#SAVE_CONFIRM"))
                {
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Save runs the full validation again. If a field is missing, the
                            // validation message replaces this prompt and the user stays on the
                            // form.
                            activeDialog.dismiss();
                            saveSignupItem();
                        }
                    });

                    builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Discard finishes with RESULT_CANCELED and sends nothing.
                            activeDialog.dismiss();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                } else
                {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activeDialog.dismiss();
                        }
                    });
                }
                break;
            case 12:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activeDialog.dismiss();
                    }
                });
                break;
            case 109:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        CreateSignupItemForTeamFlowActivity.this.activeDialog.dismiss();
                        updateSignupItem(true, bundle);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activeDialog.dismiss();
                        updateSignupItem(false, bundle);
                    }
                });
                break;
        }
        // The old dialog is dismissed only after the new one is built. The field then points at
        // the new one, so button handlers dismiss the dialog they belong to.
        if (activeDialog != null) activeDialog.dismiss();
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Shows the schedules in a sticky-header list with one header per date group. The adapter
     * starts from selectedEventIds and only OK copies its selection back, so Cancel, Back or an
     * outside touch keeps the earlier choice.
     */
    private void showEventListToAddInSignupList(ArrayList<ScheduleItem> items)
    {
        Logger.logLine("CreateSignupItemForTeamFlowActivity", "showEventListToAddInSignupList()");
        // Reached when UiHandler built no rows, for example when every schedule was paid or no
        // group had a date.
        if (items == null || items.isEmpty())
        {
            ToastUtils.showToast(R.string.no_events_found, this, true);
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.layout_list_view, null);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_select_all);
        ((TextView) view.findViewById(R.id.custom_dialog_textView_title))
            .setText(getResources().getString(R.string.select_events));
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.StickyListHeadersListView_schedule_list);
        final ScheduleSelectAdapter adapter = new ScheduleSelectAdapter(this, items);
        listView.setAdapter(adapter);
        // Select all reacts to clicks, not to checked changes, because getView sets this box from
        // code on every bind and that must not trigger selectAll or deselectAll.
        selectAllCheckBox.setOnCheckedChangeListener(null);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (selectAllCheckBox.isChecked()) adapter.selectAll();
                else adapter.deselectAll();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activeDialog.dismiss();
                hasUnsavedChanges = true;
                // The saved list is replaced, not merged. The button shows the add_events text
                // followed by the count, for example " (3)" after three picks, and the plain text
                // when none are selected.
                selectedEventIds.clear();
                if (adapter != null)
                {
                    selectedEventIds.addAll(adapter.getSelectedIds());
                    String eventStr = getResources().getString(R.string.add_events);
                    if(selectedEventIds.size()>0)
                    {
                        eventStr +=" ("+selectedEventIds.size()+")";
                    }
                    addEventButton.setText(eventStr);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activeDialog.dismiss();
            }
        });
        if (activeDialog != null)
        {
            activeDialog.dismiss();
            activeDialog = null;
        }
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Splits the response by person type into organizers (1), members (2), parents (3) and others
     * (4), drops any other type, and lays them out as a header followed by its people, in that
     * order. Header wording follows teamCategory compared without case. Sport uses the coach and
     * player strings, School the teacher and student strings, and any other category or none the
     * organizer and member strings, singular for one person and plural otherwise.
     */
    private void showMemberListToAddInSignupList(NonSignupPersonResponse personResponse)
    {
        Logger.logLine("CreateSignupItemForTeamFlowActivity", "showMemberListToAddInSignupList()");
        // A null or empty member list ends with a toast and no dialog. The cached response is
        // still kept, so the next tap shows the same toast.
        if (personResponse.members == null || personResponse.members.isEmpty())
        {
            ToastUtils.showToast(R.string.no_members_found, this, true);
            return;
        }
        List<Person> organizers = new ArrayList();
        List<Person> members = new ArrayList();
        List<Person> parents = new ArrayList();
        List<Person> others = new ArrayList();
        for (Person nonSignupMembers : personResponse.members)
        {
            if (nonSignupMembers.type == 1)
            {
                organizers.add(nonSignupMembers);
            } else if (nonSignupMembers.type == 2)
            {
                members.add(nonSignupMembers);
            } else if (nonSignupMembers.type == 3)
            {
                parents.add(nonSignupMembers);
            } else if (nonSignupMembers.type == 4)
            {
                others.add(nonSignupMembers);
            }
        }
        // The counts equal the group sizes and drive the header check boxes. Example: a Sport team
        // with one organizer and three members gives a coach header, the organizer, a players
        // header and the three members, with organizerCount 1 and memberCount 3.
        ArrayList<PersonListItem> personListItems = new ArrayList();
        int organizerCount = 0;
        int memberCount = 0;
        int parentCount = 0;
        int otherCount = 0;
        if (!organizers.isEmpty())
        {
            if (!TextUtils.isEmpty(personResponse.teamCategory))
            {
                if (personResponse.teamCategory.toLowerCase(Locale.getDefault())
                    .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                {
                    if (organizers.size() == 1)
                        personListItems.add(new PersonListItem(R.string.coach, 1));
                    else personListItems.add(new PersonListItem(R.string.coaches, 1));
                } else if (personResponse.teamCategory.toLowerCase(Locale.getDefault())
                    .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                {
                    if (organizers.size() == 1)
                        personListItems.add(new PersonListItem(R.string.teacher, 1));
                    else personListItems.add(new PersonListItem(R.string.teachers, 1));
                } else
                {
                    if (organizers.size() == 1)
                        personListItems.add(new PersonListItem(R.string.organizer, 1));
                    else personListItems.add(new PersonListItem(R.string.organizers, 1));
                }
            } else if (organizers.size() == 1)
                personListItems.add(new PersonListItem(R.string.organizer, 1));
            else personListItems.add(new PersonListItem(R.string.organizers, 1));
            for (Person person : organizers)
            {
                personListItems.add(new PersonListItem(person));
                organizerCount += 1;
            }
        }

        if (!members.isEmpty())
        {
            if (!TextUtils.isEmpty(personResponse.teamCategory))
            {
                if (personResponse.teamCategory.toLowerCase(Locale.getDefault())
                    .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                {
                    if (members.size() == 1)
                        personListItems.add(new PersonListItem(R.string.player, 2));
                    else personListItems.add(new PersonListItem(R.string.players, 2));
                } else if (personResponse.teamCategory.toLowerCase(Locale.getDefault())
                    .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                {
                    if (members.size() == 1)
                        personListItems.add(new PersonListItem(R.string.student, 2));
                    else personListItems.add(new PersonListItem(R.string.students, 2));
                } else
                {
                    if (members.size() == 1)
                        personListItems.add(new PersonListItem(R.string.member, 2));
                    else personListItems.add(new PersonListItem(R.string.members, 2));
                }
            } else if (members.size() == 1)
                personListItems.add(new PersonListItem(R.string.member, 2));
            else personListItems.add(new PersonListItem(R.string.members, 2));

            for (Person person : members)
            {
                personListItems.add(new PersonListItem(person));
                memberCount += 1;
            }
        }

        // Parents and others have fixed header wording whatever the team category, only singular
        // or plural by group size.
        if (!parents.isEmpty())
        {
            if (parents.size() == 1)
                personListItems.add(new PersonListItem(R.string.parent, 3));
            else
                personListItems.add(new PersonListItem(R.string.parents, 3));
            for (Person person : parents)
            {
                personListItems.add(new PersonListItem(person));
                parentCount += 1;
            }
        }

        if (!others.isEmpty())
        {
            if (others.size() == 1)
                personListItems.add(new PersonListItem(R.string.other, 4));
            else
                personListItems.add(new PersonListItem(R.string.others, 4));

            for (Person person : others)
            {
                personListItems.add(new PersonListItem(person));
                otherCount += 1;
            }
        }

        // The layout's own select-all box is hidden here, because each group header in the list
        // carries its own box.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
        view.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.custom_dialog_textView_title))
            .setText(getResources().getString(R.string.select_members_to_assign));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView_email_contact_list);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));

        final PersonSelectAdapter adapter;
        if (memberAdapter == null)
        {
            adapter = new PersonSelectAdapter(personListItems, memberCount, organizerCount, otherCount, parentCount);
            memberAdapter = adapter;
        } else
        {
            adapter = memberAdapter;
            // The adapter is kept across openings of the dialog. resetItems() rebuilds its selection from
            // selectedMembers, so choices made in an earlier dialog that was cancelled are dropped
            // on the next opening.
            adapter.resetItems(personListItems, memberCount, organizerCount, otherCount, parentCount);
        }
        recyclerView.setAdapter(adapter);

        ImageView resetButton = (ImageView) view.findViewById(R.id.ImageView_reset_filter);
        EditText searchInput = (EditText) view.findViewById(R.id.EditText_search);
        // Each change refilters the adapter with the trimmed text, and the reset icon shows only
        // while there is text. A non-empty filter also hides the group headers, since only person
        // rows are matched.
        searchInput.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String filterText = s.toString().trim();
                adapter.filterMembers(filterText);
                if (TextUtils.isEmpty(filterText))
                {
                    resetButton.setVisibility(View.GONE);
                } else resetButton.setVisibility(View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The check covers keyboards that report Done, Search or no action, a null event,
                // and a hardware Enter. Each hides the keyboard and consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || event == null
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    UiUtils.hideKeyboardAndRestore(activity, searchInput);
                    return true;
                }
                return false;
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                adapter.filterMembers(null);
                resetButton.setVisibility(View.GONE);
                // Setting the text to null fires the watcher again with empty text, which
                // refilters to the full list and hides the icon once more. filterMembers(null)
                // above has already done the same.
                searchInput.setText(null);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false keeps scrolling and row taps working while the keyboard is
                // hidden.
                UiUtils.hideKeyboardAndRestore(activity, searchInput);
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(view);
        builder.setCancelable(true);
        // Assign replaces selectedMembers with the adapter's assigned persons. They come in list
        // order, not click order, and include people hidden by the current search. The button then
        // shows the assign_members text with the count, for example " (2)".
        builder.setPositiveButton(R.string.assign, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activeDialog.dismiss();
                hasUnsavedChanges = true;
                selectedMembers.clear();
                if (adapter != null)
                {
                    for (Person assignedMember : adapter.getAssignedPersons())
                    {
                        selectedMembers.add(assignedMember);
                    }
                    String memberStr = getResources().getString(R.string.assign_members);
                    if(selectedMembers.size()>0)
                    {
                        memberStr +=" ("+selectedMembers.size()+")";
                    }
                    addMembersButton.setText(memberStr);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activeDialog.dismiss();
            }
        });
        if (activeDialog != null)
        {
            activeDialog.dismiss();
            activeDialog = null;
        }
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Opens a 12-hour TimePickerDialog at the given hour and minute and writes the result into the
     * given view and clear icon, so one method serves both the start and end times.
     */
    private void showTimePickerDialog(int hours, int minutes, final TextView textView, final ImageView clearIcon)
    {
        Logger.logLine("CreateSignupItemForTeamFlowActivity", "showTimePickerDialog() : range not fixed");
        TimePickerDialog datePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
            {
                // The text is for display only. The tag is what saveSignupItem sends as "time" or
                // "endTime". Example: picking 18:30 stores the tag "1110" (18 * 60 + 30).
                String timeStr = UiUtils.formatTime12Hour(hourOfDay, minute, true);
                textView.setText(timeStr);
                clearIcon.setVisibility(View.VISIBLE);
                // the tag keeps the time as minutes since midnight
                textView.setTag("" + (hourOfDay * 60 + minute));
            }
        }, hours, minutes, false);

        // Like the message dialogs, the picker swallows the first Search key press.
        datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                return false;
            }
        });
        datePickerDialog.show();
    }

    /**
     * Reads the fields saved in the bundle by saveSignupItem and sends them with notify as "true"
     * or "false". A cleared time goes into the map as null.
     */
    private void updateSignupItem(boolean notify, final Bundle bundle)
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "updateSignupItem()");
        String name = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_NAME");
        String count = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_COUNT");
        String time = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_TIME");
        String endTime = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_END_TIME");
        String notes = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_NOTES");
        String memberIds = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_MEMBER_IDS");
        String eventIds = bundle.getString("CreateSignupItemForTeamFlowActivity#SIGNUP_ITEM_EVENT_IDS");

        // scheduleId carries the comma-joined event ids and memberIds the comma-joined member ids.
        // An empty member string is still put in the map. time and endTime may be null.
        HashMap<String, String> params = new HashMap();
        params.put("scheduleId", eventIds);
        params.put("name", name);
        params.put("count", count);
        params.put("notes", notes);
        params.put("time", time);
        params.put("endTime", endTime);
        params.put("memberIds", memberIds);
        params.put("notify", notify ? "true" : "false");
        File attachmentFile = null;

        // Only a new attachment is uploaded. A type 8 image is read from createAttachmentFile, and
        // a picked file from attachmentPath. If the file is missing, the bundle is reused for an
        // OK-only message and nothing is sent, so the form stays as it was.
        if (hasNewAttachment)
        {
            if (attachmentType != 8)
            {
                attachmentFile = new File(attachmentPath);
            } else
            {
                attachmentFile = createAttachmentFile();
            }

            if (attachmentFile == null || !attachmentFile.exists())
            {
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
                showMessageDialog(1, bundle);
                return;
            }
        }
        // attachmentFile stays null without a new attachment, which makes the helper use the call
        // without a file part.
        getApiHelper().addSignupItemToEvent(params, attachmentFile);
    }

    /**
     * Results only prepare work here. Camera and gallery results lead to a square, scaled crop
     * (aspect 1:1) under request code 3, while crop and file results just set flags for onResume.
     * A result other than RESULT_OK changes nothing for any code, so cancelling the camera,
     * gallery or crop keeps the earlier attachment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onActivityResult()");
        getApiHelper().setActivity(activity);
        this.activity = this;
        resultIntent = data;
        if (activity == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
            fromCamera = true;
            // The camera wrote into the file from createAttachmentFile through EXTRA_OUTPUT, so
            // the same call finds the photo for media scanning and cropping. The returned Intent
            // is not used for the image.
            File imageFile = createAttachmentFile();
            if (imageFile != null && imageFile.getPath() != null)
            {
                MediaUtils.scanFile(imageFile, this);
                Intent cropIntent = new Intent(this, CropImage.class);
                cropIntent.putExtra("image-path", imageFile.getPath());
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                startActivityForResult(cropIntent, 3);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");
            fromCamera = false;
            Uri uri = data.getData();
            if (uri != null)
            {
                try
                {
                    File imageFile = createAttachmentFile();
                    if (imageFile != null && imageFile.getPath() != null)
                    {
                        // The picked image is first copied into the attachment file, so cropping
                        // and upload work on a local file, as they do for camera photos. A stream
                        // that cannot be opened is logged and no crop starts.
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        FileSystemHelper.copyStreamToFile(inputStream, imageFile.getPath());
                        MediaUtils.scanFile(imageFile, this);
                        Intent cropIntent = new Intent(this, CropImage.class);
                        cropIntent.putExtra("image-path", imageFile.getPath());
                        cropIntent.putExtra("scale", true);
                        cropIntent.putExtra("aspectX", 1);
                        cropIntent.putExtra("aspectY", 1);
                        startActivityForResult(cropIntent, 3);
                    }
                } catch (FileNotFoundException e)
                {
                    Log.e("SignupItemDetail", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                } catch (Exception e)
                {
                    Log.e("SignupItemDetail", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                }
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK)
        {
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onActivityResult(): PICTURE_CROP");
            // Cropping has already overwritten the image at the path it was given, so only the
            // flag is needed here.
            cropDone = true;
        } else if (requestCode == 4 && resultCode == RESULT_OK)
        {
            fromCamera = false;
            // The path is not read here. onResume takes it from resultIntent.
            fileChosen = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the UI handler and the API helper and gives the helper this activity. Team id and
     * privilege come from the saved state when the activity is recreated, otherwise from the
     * launch Intent extras, with privilege defaulting to 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onCreate()");
        setContentView(R.layout.activity_create_signup_item_for_team_flow);
        activity = this;
        uiHandler = new CreateSignupItemForTeamFlowActivity.UiHandler(this);
        apiHelper = new CreateSignupItemForTeamFlowActivity.SignupApiHelper();
        getApiHelper().setActivity(this);

        if (savedInstanceState != null)
        {
            teamId = savedInstanceState.getString("CreateSignupItemForTeamFlowActivity#TEAM_ID");
            privilege = savedInstanceState.getInt("CreateSignupItemForTeamFlowActivity#INT_EXTRA_PRIVILEGE");
        } else
        {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null)
            {
                teamId = intent.getExtras().getString("CreateSignupItemForTeamFlowActivity#TEAM_ID");
                privilege = intent.getExtras().getInt("CreateSignupItemForTeamFlowActivity#INT_EXTRA_PRIVILEGE", 0);
            }
        }
        initActionbarItems();
        bindViews();
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    /**
     * The OK item uses a custom action view, and a click on an action view does not reach
     * onOptionsItemSelected by itself. The click is therefore forwarded with
     * performIdentifierAction, which ends in saveSignupItem. The label is set to Save and the
     * divider is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onCreateOptionsMenu()");
        menu.clear();
        getMenuInflater().inflate(R.menu.ok_menu_item, menu);
        MenuItem actualMenuItem = menu.findItem(R.id.menu_ok);
        View menuRoot = androidx.core.view.MenuItemCompat.getActionView(actualMenuItem);
        View viewLine = menuRoot.findViewById(R.id.View_line);
        viewLine.setVisibility(View.GONE);
        menuRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                menu.performIdentifierAction(R.id.menu_ok, 0);
            }
        });

        TextView textView = (TextView) menuRoot.findViewById(R.id.TextView_menu_title);
        textView.setText(getString(R.string.save));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the signup item service held by RequestManager, as the member and schedule callbacks
     * reset their own services after each use.
     */
    @Override
    public void onDestroy()
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onDestroy()");
        RequestManager.getInstance().resetSignupItemService();
        super.onDestroy();
    }

    /**
     * Search and a long Menu press are consumed and do nothing. Back, on a press that is not a
     * repeat, either asks to save or finishes with RESULT_CANCELED. Other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
        {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
        {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if (hasUnsavedChanges)
            {
                Bundle bundle = new Bundle(3);
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.do_you_want_to_save_changes));
                bundle.putBoolean("CreateSignupItemForTeamFlowActivity#SAVE_CONFIRM", true);
                showMessageDialog(1, bundle);
                // The flag is cleared as soon as the prompt is shown. A second Back press, or
                // dismissing the prompt and pressing Back again, leaves without asking. Save still
                // goes through saveSignupItem.
                hasUnsavedChanges = false;
            } else
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Up follows the same path as Back, including clearing hasUnsavedChanges once the prompt is
     * shown. menu_ok has no break but is the last case, so it reaches the super call like the
     * others.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onOptionsItemSelected()");
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (hasUnsavedChanges)
                {
                    Bundle bundle = new Bundle(3);
                    bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.do_you_want_to_save_changes));
                    bundle.putBoolean("CreateSignupItemForTeamFlowActivity#SAVE_CONFIRM", true);
                    showMessageDialog(1, bundle);
                    hasUnsavedChanges = false;
                } else
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.menu_ok:
                saveSignupItem();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With the helper's activity set to null, a network callback that arrives while paused only
     * resets the request flag and progress and shows no dialog. Any open dialog is dismissed here
     * too.
     */
    @Override
    public void onPause()
    {
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onPause()");
        getApiHelper().setActivity(null);
        dismissActiveDialog();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onResume()");
        getApiHelper().setActivity(this);

        // Crop and file-picker results only set flags in onActivityResult. The attachment work
        // happens here because onResume runs after onActivityResult, when the helper has its
        // activity back. The order matters: deleteAttachment(false) clears the old path and type
        // first, and only then is the new path set. Reversing it would wipe the new attachment.
        if (cropDone)
        {
            // Each flag is cleared before it is used, so a later onResume without a new result
            // does not take the same result again.
            cropDone = false;
            hasNewAttachment = true;
            attachmentRemoved = false;
            hasUnsavedChanges = true;
            deleteAttachment(false);
            File attachment = createAttachmentFile();
            // Type 8 tells renderAttachment to load through the image loader and tells
            // updateSignupItem to upload the file from createAttachmentFile.
            attachmentPath = attachment.getPath();
            attachmentType = 8;
            renderAttachment();
        } else if (fileChosen)
        {
            fileChosen = false;
            hasNewAttachment = true;
            attachmentRemoved = false;
            hasUnsavedChanges = true;
            deleteAttachment(false);
            // resultIntent is the Intent kept from the file picker's onActivityResult. The path
            // extra uses the same key that pickFile uses for the start folder.
            attachmentPath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
            attachmentType = FileSystemHelper.getFileTypeCode(attachmentPath);
            renderAttachment();
        }
    }

    /**
     * Only the team id and privilege go into the saved state. Selections, times and the attachment
     * are not put in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("CreateSignupItemForTeamFlowActivity#TEAM_ID", teamId);
        outState.putInt("CreateSignupItemForTeamFlowActivity#INT_EXTRA_PRIVILEGE", privilege);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the screen's three requests: adding the item, loading people through
     * getNonSignupMembers, and loading schedules. Its activity field is set in onCreate and
     * onResume and cleared in onPause. When the outer activity exists but this field is null, each
     * callback only resets requestInProgress and the progress indicator. When this field is null,
     * the rest of the callback is skipped.
     */
    public class SignupApiHelper
    {
        private Activity activity;

        /**
         * Sets requestInProgress first and clears it when it stops early, either because the
         * helper has no activity or because there is no network. Without a file it uses the plain
         * call. With one it builds a multipart part named eventSignupAttachment, and a null part
         * is reported through the failure path as a non-cancelled error.
         */
        public void addSignupItemToEvent(HashMap<String, String> params, final File attachmentFile)
        {
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "addSignupItemToEvent()");
            if (!requestInProgress)
            {
                requestInProgress = true;
                if (activity != null && CreateSignupItemForTeamFlowActivity.this.activity != null)
                {
                    if (!checkNetworkOrWarn())
                    {
                        requestInProgress = false;
                        return;
                    }
                    showProgressIndicator();
                    RequestManager.SignupItemApi signupItemService = RequestManager.getInstance().getSignupItemService(activity);
                    Call<AddSignupItemResponse> call;
                    if (attachmentFile == null)
                    {
                        call = signupItemService.addSignupItem(UiUtils.removeNullValues(params));
                        // Calls are added to the BaseActivity networkCalls list while in flight
                        // and removed in each callback.
                        networkCalls.add(call);
                        call.enqueue(new Callback<AddSignupItemResponse>()
                        {
                            @Override
                            public void onFailure(Call<AddSignupItemResponse> call, Throwable e)
                            {
                                networkCalls.remove(call);
                                onAddSignupItemToEventFailure(call.isCanceled());
                            }

                            @Override
                            public void onResponse(Call<AddSignupItemResponse> call, Response<AddSignupItemResponse> response)
                            {
                                networkCalls.remove(call);
                                onAddSignupItemToEventSuccess(response, attachmentFile);
                            }
                        });
                    } else
                    {
                        MultipartBody.Part filePart = FileSystemHelper.buildMultipartPart("eventSignupAttachment", attachmentFile);
                        FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(attachmentFile.getAbsolutePath()));
                        if (filePart != null)
                        {
                            call = signupItemService.addSignupItem(UiUtils.removeNullValues(params), filePart);
                            networkCalls.add(call);
                            call.enqueue(new Callback<AddSignupItemResponse>()
                            {
                                @Override
                                public void onFailure(Call<AddSignupItemResponse> call, Throwable throwable)
                                {
                                    networkCalls.remove(call);
                                    onAddSignupItemToEventFailure(call.isCanceled());
                                }

                                @Override
                                public void onResponse(Call<AddSignupItemResponse> call, Response<AddSignupItemResponse> response)
                                {
                                    networkCalls.remove(call);
                                    onAddSignupItemToEventSuccess(response, attachmentFile);
                                }
                            });
                        } else onAddSignupItemToEventFailure(false);
                    }
                } else requestInProgress = false;
            }
        }

        /**
         * A cancelled call produces no message. Any other failure shows the add-failed text with
         * an OK button and leaves the form open for another try.
         */
        private void onAddSignupItemToEventFailure(boolean requestCanceled)
        {
            // Paused branch: flag and progress are reset here, and the check below returns before
            // any dialog is shown.
            if (CreateSignupItemForTeamFlowActivity.this.activity != null && activity == null)
            {
                hideProgressIndicator();
                CreateSignupItemForTeamFlowActivity.this.requestInProgress = false;
            }
            if (activity == null) return;
            CreateSignupItemForTeamFlowActivity.this.requestInProgress = false;
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onAddSignupItemToEventFailure(): ERROR Case");

            hideProgressIndicator();
            if (!requestCanceled)
            {
                Bundle bundle = new Bundle(2);
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error_signup_item_add_to_event_failed));
                showMessageDialog(1, bundle);
            }
        }

        /**
         * Only an HTTP success whose body has status 200 counts as saved. A camera photo is then
         * copied to the gallery, both MainApplication flags are set, the attachment state is
         * cleared without redrawing, and the screen finishes with RESULT_OK. A body with another
         * status shows its error message if it has one. A failed response shows the parsed error
         * body's message, or the generic add-failed text.
         */
        private void onAddSignupItemToEventSuccess(Response<AddSignupItemResponse> response, File attachmentFile)
        {
            if (CreateSignupItemForTeamFlowActivity.this.activity != null && activity == null)
            {
                hideProgressIndicator();
                CreateSignupItemForTeamFlowActivity.this.requestInProgress = false;
            }
            if (activity == null) return;
            CreateSignupItemForTeamFlowActivity.this.requestInProgress = false;
            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onAddSignupItemToEventSuccess(): Success Case");
            if (response != null && response.isSuccessful())
            {
                AddSignupItemResponse signupItemResponse = response.body();
                if (signupItemResponse != null)
                {
                    if (signupItemResponse.status == 200)
                    {
                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "Signup item added.");
                        // fromCamera is cleared before the copy, so a second success on the same
                        // instance would not copy again.
                        if (fromCamera)
                        {
                            fromCamera = false;
                            if (attachmentFile != null)
                                UiUtils.saveImageToGallery(attachmentFile.getAbsolutePath(), CreateSignupItemForTeamFlowActivity.this.activity);
                        }
                        MainApplication.flagT = true;
                        MainApplication.flagU = true;
                        // render false skips touching the views, since the activity finishes right
                        // after.
                        deleteAttachment(false);
                        ToastUtils.showToast(R.string.signup_item_added_msg, CreateSignupItemForTeamFlowActivity.this, false);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else
                    {
                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onAddSignupItemToEventSuccess(): Success Case: error case");
                        if (signupItemResponse.error != null)
                        {
                            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "code = " + signupItemResponse.error.code);
                            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "msg = " + signupItemResponse.error.msg);
                            showMessageText(signupItemResponse.error.msg);
                        }

                        hideProgressIndicator();
                    }
                } else
                    hideProgressIndicator();
            } else
            {
                hideProgressIndicator();
                if (response != null)
                {
                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onAddSignupItemToEventSuccess(): Un-success Case: " + response.message());
                    CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                    if (r != null && r.error != null)
                    {
                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "code = " + r.error.code);
                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "msg = " + r.error.msg);
                        showMessageText(r.error.msg);
                    } else showMessageRes(R.string.network_error_signup_item_add_to_event_failed);
                } else
                {
                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "onAddSignupItemToEventSuccess(): Un-success Case");
                    showMessageRes(R.string.network_error_signup_item_add_to_event_failed);
                }
            }
        }

        /**
         * The request flag is set before the network check. checkNetworkOrWarn resets it when
         * there is no connection.
         */
        public void loadNonSignupMembers()
        {
            Logger.logLine("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers()");
            if (!requestInProgress)
            {
                if (activity == null) return;
                requestInProgress = true;
                // When the network check fails, checkNetworkOrWarn has already cleared the flag
                // and shown its message, so this only returns.
                if (!checkNetworkOrWarn()) return;
                showProgressIndicator();
                Call<NonSignupPersonResponse> call = RequestManager.getInstance().getSignupMemberService(activity).getNonSignupMembers(teamId);
                networkCalls.add(call);
                call.enqueue(new Callback<NonSignupPersonResponse>()
                {
                    @Override
                    public void onFailure(Call<NonSignupPersonResponse> call, Throwable e)
                    {
                        // The member service is reset on failure here and on success below, before
                        // the paused check, so it is reset even when the screen is paused.
                        RequestManager.getInstance().resetSignupMemberService();
                        if (CreateSignupItemForTeamFlowActivity.this.activity != null && activity == null)
                        {
                            requestInProgress = false;
                            hideProgressIndicator();
                            networkCalls.remove(call);
                        }
                        if (activity == null) return;
                        networkCalls.remove(call);
                        requestInProgress = false;
                        hideProgressIndicator();
                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers(): ERROR Case");
                        if (!call.isCanceled())
                        {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                            showMessageDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<NonSignupPersonResponse> call, Response<NonSignupPersonResponse> response)
                    {
                        RequestManager.getInstance().resetSignupMemberService();
                        if (CreateSignupItemForTeamFlowActivity.this.activity != null && activity == null)
                        {
                            requestInProgress = false;
                            hideProgressIndicator();
                            networkCalls.remove(call);
                        }
                        if (activity == null) return;
                        networkCalls.remove(call);
                        requestInProgress = false;
                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers(): Success Case");
                        if (response != null && response.isSuccessful())
                        {
                            NonSignupPersonResponse getNonSignupMembersResponse = response.body();
                            if (getNonSignupMembersResponse != null)
                            {
                                if (getNonSignupMembersResponse.status == 200)
                                {
                                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers(): Success Case : 200");
                                    // The response is kept before the dialog opens, so the Add
                                    // members button reuses it from now on.
                                    nonSignupResponse = getNonSignupMembersResponse;
                                    showMemberListToAddInSignupList(getNonSignupMembersResponse);
                                    hideProgressIndicator();
                                } else
                                {
                                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers(): Success Case: error case");
                                    if (getNonSignupMembersResponse.error != null)
                                    {
                                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "code = " + getNonSignupMembersResponse.error.code);
                                        Logger.logMessage("CreateSignupItemForTeamFlowActivity", "msg = " + getNonSignupMembersResponse.error.msg);
                                        showMessageText(getNonSignupMembersResponse.error.msg);
                                    }
                                    hideProgressIndicator();
                                }
                            } else hideProgressIndicator();
                        } else
                        {
                            hideProgressIndicator();
                            if (response != null)
                            {
                                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers(): Un-success Case: " + response.message());
                                CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                                if (r != null && r.error != null)
                                {
                                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "code = " + r.error.code);
                                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "msg = " + r.error.msg);
                                    showMessageText(r.error.msg);
                                } else showMessageRes(R.string.network_error);
                            } else
                            {
                                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadNonSignupMembers(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }
                    }
                });
            }
        }

        /**
         * The network is checked before requestInProgress is set, so a missing connection returns
         * without starting anything. The filter holds only this team's id with the other
         * EventFilter arguments as given, and is sent as JSON under filters. On status 200 the
         * schedules go to UiHandler as message 0, which builds the rows, caches them, opens the
         * dialog and hides the progress.
         */
        public void loadSchedules()
        {
            if (CreateSignupItemForTeamFlowActivity.this.activity == null) return;

            Logger.logLine("CreateSignupItemForTeamFlowActivity", "loadSchedules()");
            if (requestInProgress) return;
            if (activity == null)
            {
                hideProgressIndicator();
                return;
            }
            if (!checkNetworkOrWarn())
            {
                hideProgressIndicator();
                return;
            }
            requestInProgress = true;
            showProgressIndicator();
            final Resources res = getResources();
            ArrayList<String> teamIds = new ArrayList();
            teamIds.add(teamId);
            // A single-entry team id list limits the request to this team.
            EventFilter filter = new EventFilter(teamIds, null, null, null, null, (byte) 6);
            HashMap<String, String> params = new HashMap();
            params.put("filters", filter.toJson());
            Call<ScheduleListResponse> getEventListCall = RequestManager.getInstance().getScheduleListService(activity)
                .getSchedules(UiUtils.removeNullValues(params));
            networkCalls.add(getEventListCall);
            getEventListCall.enqueue(new Callback<ScheduleListResponse>()
            {
                @Override
                public void onFailure(Call<ScheduleListResponse> call, Throwable t)
                {
                    if (CreateSignupItemForTeamFlowActivity.this.activity != null && SignupApiHelper.this.activity == null)
                    {
                        hideProgressIndicator();
                        requestInProgress = false;
                        removeNetworkCall(call);
                    }
                    if (SignupApiHelper.this.activity == null)
                        return;

                    removeNetworkCall(call);
                    requestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadSchedules(): ERROR Case");

                    if (!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                        bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", res.getString(R.string.network_error));
                        showMessageDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> response)
                {
                    if (CreateSignupItemForTeamFlowActivity.this.activity == null) return;
                    if (CreateSignupItemForTeamFlowActivity.this.activity != null && SignupApiHelper.this.activity == null)
                    {
                        hideProgressIndicator();
                        requestInProgress = false;
                        removeNetworkCall(call);
                    }
                    if (SignupApiHelper.this.activity == null) return;
                    removeNetworkCall(call);
                    requestInProgress = false;
                    MainApplication.flagT = false;
                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadSchedules(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        ScheduleListResponse getEventsResponse = response.body();
                        if (getEventsResponse != null)
                        {
                            if (getEventsResponse.status == 200)
                            {
                                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadSchedules : success 200");
                                RequestManager.getInstance().resetScheduleListService();
                                // The dialog is opened through the handler rather than directly.
                                // Progress stays visible until handleMessage finishes building the
                                // rows.
                                Message m = uiHandler.obtainMessage(0, getEventsResponse.schedulesByDate);
                                uiHandler.sendMessage(m);
                            } else
                            {
                                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadSchedules(): Success Case: error case");
                                if (getEventsResponse.error != null)
                                {
                                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "code = " + getEventsResponse.error.code);
                                    Logger.logMessage("CreateSignupItemForTeamFlowActivity", "msg = " + getEventsResponse.error.msg);
                                    showMessageText(getEventsResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else
                            hideProgressIndicator();
                    } else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadSchedules(): Un-success Case: " + response.message());
                            CommonResponse r = ResponseParser.parseCommonResponse(response.errorBody());
                            if (r != null && r.error != null)
                            {
                                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "code = " + r.error.code);
                                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "msg = " + r.error.msg);
                                showMessageText(r.error.msg);
                            } else showMessageRes(R.string.network_error);
                        } else
                        {
                            Logger.logMessage("CreateSignupItemForTeamFlowActivity", "loadSchedules(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Returns false with no side effects when the helper has no activity. With no network it
         * releases uiHandler through HandlerHelper, hides progress, clears requestInProgress and
         * shows the not-available message with OK. Callers only return on false.
         */
        private boolean checkNetworkOrWarn()
        {
            if (activity == null)
                return false;
            if (!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage("CreateSignupItemForTeamFlowActivity", "isNetworkAvailable(): No N/w Available");
                HandlerHelper.releaseHandler(uiHandler);
                hideProgressIndicator();
                requestInProgress = false;
                Bundle bundle = new Bundle(2);
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("CreateSignupItemForTeamFlowActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showMessageDialog(1, bundle);
                return false;
            }
            return true;
        }

        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }
    }

    /**
     * Carries schedule results from the network callback to the event dialog. It holds the
     * activity weakly and drops a message once that reference is cleared or the outer activity
     * field is null.
     */
    private class UiHandler extends Handler
    {
        private WeakReference<Activity> activityRef;

        public UiHandler(Activity activity)
        {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Logger.logLine("CreateSignupItemForTeamFlowActivity", "CustomHandler: handleMessage()");
            if (msg == null) return;
            if (activityRef.get() == null || activity == null)
            {
                Logger.logLine("CreateSignupItemForTeamFlowActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }
            Resources res = getResources();
            switch (msg.what)
            {
                case 0:
                    Logger.logLine("CreateSignupItemForTeamFlowActivity", "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");
                    ArrayList<SchedulesByDate> schedulesByDateArrayList = (ArrayList) msg.obj;
                    if (schedulesByDateArrayList == null)
                        schedulesByDateArrayList = new ArrayList();
                    // Flattens the date groups into one row per schedule. Groups with no date or
                    // no schedule list are skipped, and paid events are left out. Day, month and
                    // year text come from each schedule's own date, while the header label and
                    // colour come from the group date's relation to today.
                    ArrayList<ScheduleItem> scheduleItems = new ArrayList();
                    int schedulePos = 0;
                    if (schedulesByDateArrayList != null && !schedulesByDateArrayList.isEmpty())
                    {
                        for (SchedulesByDate schedulesByDate : schedulesByDateArrayList)
                        {
                            if (schedulesByDate == null || TextUtils.isEmpty(schedulesByDate.date) || schedulesByDate.schedules == null)
                                continue;

                            for (Schedule schedule : schedulesByDate.schedules)
                            {
                                if (schedule.paidEvent) continue;
                                String month = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "MMM");
                                String date = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "dd");
                                String year = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "yyyy");
                                String day = null;
                                boolean isFuture = false;
                                boolean isToday = false;
                                boolean isPast = false;
                                int relation = DateHelper.getDayRelation(schedulesByDate.date, "yyyy-MM-dd", activityRef.get());
                                // DateHelper.getDayRelation results map like this here: 1 gives
                                // the yesterday string and past, 2 the weekday name and past, 0
                                // the today string, 3 the tomorrow string and future, and any
                                // other value the weekday name and future. -1 gives no label and
                                // counts as future.
                                if (relation != -1)
                                {
                                    if (relation == 1)
                                    {
                                        day = res.getString(R.string.yesterday);
                                        isPast = true;
                                    } else if (relation == 2)
                                    {
                                        day = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "EEEE");
                                        isPast = true;
                                    } else if (relation == 0)
                                    {
                                        day = res.getString(R.string.today);
                                        isToday = true;
                                    } else if (relation == 3)
                                    {
                                        day = res.getString(R.string.tomorrow);
                                        isFuture = true;
                                    } else
                                    {
                                        day = DateHelper.formatDate(schedulesByDate.date, "yyyy-MM-dd", "EEEE");
                                        isFuture = true;
                                    }
                                } else isFuture = true;

                                scheduleItems.add(new ScheduleItem(schedulePos,schedule,new ScheduleDisplay(date, month, year, day, isPast, isFuture, isToday)));
                            }
                            // schedulePos is the header id: rows of one group share it, and it
                            // advances after each group once any row exists. Example: groups with
                            // 2, 0 and 1 unpaid schedules give ids 0 and 0 for the first two rows
                            // and 2 for the last, because the empty second group still advances
                            // it.
                            if (scheduleItems.size() > 0)
                                schedulePos += 1;
                        }
                    }

                    // The list is cached even when empty. The Add event button reloads on empty,
                    // and showEventListToAddInSignupList shows the no events toast for it.
                    CreateSignupItemForTeamFlowActivity.this.scheduleItems = scheduleItems;
                    showEventListToAddInSignupList(scheduleItems);
                    hideProgressIndicator();
                default:
                    break;
            }

        }
    }

    /**
     * Header data for one schedule row: day of month, month, year and a day label, plus the flags
     * that pick the header colours.
     */
    public class ScheduleDisplay
    {
        public String day;
        public String month;
        public String year;
        public String dayName;
        public boolean isFuture;
        public boolean isToday;

        // isPast is accepted but not kept; headers that are neither future nor today are drawn as past
        public ScheduleDisplay(String day, String month, String year, String dayName, boolean isPast, boolean isFuture,
                               boolean isToday)
        {
            this.day = day;
            this.month = month;
            this.year = year;
            this.dayName = dayName;
            this.isFuture = isFuture;
            this.isToday = isToday;
        }
    }

    /**
     * position is the group number shared by rows under the same sticky header. getHeaderId
     * returns it.
     */
    class ScheduleItem
    {
        int position;
        Schedule schedule;
        ScheduleDisplay display;

        ScheduleItem(int position, Schedule schedule, ScheduleDisplay display)
        {
            this.position = position;
            this.schedule = schedule;
            this.display = display;
        }
    }

    /**
     * Backs the event dialog's sticky-header list. It keeps its own selectedIds, seeded from
     * selectedEventIds, and only the dialog's OK copies them back. Each tap calls
     * notifyDataSetChanged, so the row boxes and the outer select-all box are redrawn from
     * selectedIds rather than kept in the views.
     */
    private class ScheduleSelectAdapter extends BaseAdapter implements StickyListHeadersAdapter
    {
        private LayoutInflater inflater;
        private ArrayList<String> selectedIds = new ArrayList<>();
        private Activity activity;
        private ArrayList<ScheduleItem> items;

        private class EventRowHolder
        {
            public RelativeLayout rowContainer;
            public TextView nameText;
            public TextView timeText;
            public CheckBox selectBox;

            public EventRowHolder(View itemView)
            {
                nameText = (TextView) itemView.findViewById(R.id.text_view_schedule_list_sport_name_type);
                rowContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_row);
                timeText = (TextView) itemView.findViewById(R.id.TextView_schedule_list_time);
                selectBox = (CheckBox) itemView.findViewById(R.id.CheckBox_event);
            }
        }

        private class SectionHeaderHolder
        {
            View rootView;
            TextView titleText;
            TextView dayText;
            TextView monthText;
            TextView yearText;
            ImageView addIcon;
            RelativeLayout dateContainer;
            public SectionHeaderHolder(View itemView)
            {
                this.rootView = itemView;
                this.titleText = (TextView) itemView.findViewById(R.id.TextView_title);
                this.addIcon = (ImageView) itemView.findViewById(R.id.ImageView_plus);
                dayText = (TextView) itemView.findViewById(R.id.TextView_date_part);
                monthText = (TextView) itemView.findViewById(R.id.TextView_month_part);
                yearText = (TextView) itemView.findViewById(R.id.TextView_year_part);
                dateContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_date_container);
            }
        }

        /**
         * selectedIds starts empty and is seeded from selectedEventIds, so the dialog opens with
         * the last confirmed choice.
         */
        ScheduleSelectAdapter(Activity activity, ArrayList<ScheduleItem> items)
        {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.items = items;
            selectedIds.clear();
            restoreSelection();
        }

        /**
         * Compares the number of selected ids with the number of rows that have a schedule.
         * Example: 4 rows with schedules and 4 selected ids give true; 3 selected ids give false.
         */
        private boolean isAllSelected()
        {
            boolean allSelected = false;
            if (items != null)
            {
                int eventCount = 0;
                for (ScheduleItem item : items)
                {
                    if (item != null && item.schedule != null)
                    {
                        eventCount += 1;
                    }
                }
                if (selectedIds.size() == eventCount)
                {
                    allSelected = true;
                }
            }
            return allSelected;
        }

        /**
         * Keeps only ids from selectedEventIds that still match a row, so an event missing from
         * the new list is left out of the dialog's selection.
         */
        private void restoreSelection()
        {
            for (String id : selectedEventIds)
            {
                if (id == null)
                    continue;
                for (ScheduleItem item : items)
                {
                    if (item == null || item.schedule == null || TextUtils.isEmpty(item.schedule.scheduleId) || !item.schedule.scheduleId.equals(id))
                        continue;
                    selectedIds.add(item.schedule.scheduleId);
                }
            }
        }

        /**
         * Rows with an empty scheduleId are left out, so such rows stay unchecked after Select
         * all.
         */
        public void selectAll()
        {
            if(items!=null)
            {
                selectedIds.clear();
                for (ScheduleItem item : items)
                {
                    if (item != null && item.schedule != null && !TextUtils.isEmpty(item.schedule.scheduleId))
                    {
                        selectedIds.add(item.schedule.scheduleId);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * A recycled view is reused only if it carries a SectionHeaderHolder tag. Future headers
         * use the theme colours, today uses green, and the rest use gray. The plus icon is always
         * hidden in this dialog.
         */
        @Override
        public View getHeaderView(final int position, View convertView, ViewGroup parent)
        {
            SectionHeaderHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof SectionHeaderHolder)) {
                convertView = inflater.inflate(R.layout.list_section_header, parent, false);
                holder = new SectionHeaderHolder(convertView);
                convertView.setTag(holder);
            } else holder = (SectionHeaderHolder) convertView.getTag();
            ScheduleDisplay display = items.get(position).display;
            if(display!=null)
            {
                holder.titleText.setText(display.dayName);
                holder.dayText.setText(display.day);
                holder.monthText.setText(display.month);
                holder.yearText.setText(display.year);
            }

            holder.addIcon.setVisibility(View.GONE);
            Resources res = activity.getResources();
            if(display.isFuture)
            {
                holder.rootView.setBackgroundColor(res.getColor(R.color.theme_color));
                holder.dateContainer.setBackgroundColor(res.getColor(R.color.blue_ink));
            }
            else
            if(display.isToday)
            {
                holder.rootView.setBackgroundColor(res.getColor(R.color.green));
                holder.dateContainer.setBackgroundColor(res.getColor(R.color.green_darker));
            }
            else
            {
                holder.rootView.setBackgroundColor(res.getColor(R.color.gray_dark));
                holder.dateContainer.setBackgroundColor(res.getColor(R.color.darker_gray));
            }

            return convertView;
        }

        /**
         * Rows with the same ScheduleItem.position share one sticky header.
         */
        @Override
        public long getHeaderId(int position)
        {
            if(items==null)
            {
                return 0;
            }
            return items.get(position).position;
        }

        public ArrayList<String> getSelectedIds()
        {
            return selectedIds;
        }

        @Override
        public int getCount()
        {
            if(items==null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            if(items==null)
            {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Row views are recycled through the EventRowHolder tag. Each bind sets name, time text
         * and colour, and box state afresh, because a recycled view still carries the previous
         * row's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Resources res = activity.getResources();
            EventRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_for_selecting_multi_event, parent, false);
                holder = new EventRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (EventRowHolder) convertView.getTag();
            }
            final Schedule schedule = items.get(position).schedule;
            if (schedule != null) {
                StringBuilder nameStringBuilder = new StringBuilder();
                // A named event shows its name, with (A) or (H) when its type matches the away or
                // home game string. An unnamed one shows its type.
                if (!TextUtils.isEmpty(schedule.scheduleName)) {
                    nameStringBuilder.append(schedule.scheduleName);
                    if (schedule.type.equalsIgnoreCase(res.getString(R.string.away_game))) {
                        nameStringBuilder.append(" (A)");
                    } else if (schedule.type.equalsIgnoreCase(res.getString(R.string.home_game))) {
                        nameStringBuilder.append(" (H)");
                    }
                } else {
                    nameStringBuilder.append(schedule.type);
                }
                holder.nameText.setText(nameStringBuilder);

                // A custom start shows startType as text, in red when it reads as the cancelled
                // string. Otherwise startTime is parsed as minutes since midnight, so "1110" shows
                // as 18:30 in 12-hour form. The end is appended only when endTime is set and
                // duration is positive. startTime must be a plain integer string for parseInt.
                StringBuilder timeStringBuilder = new StringBuilder();
                if (schedule.customStart) {
                    timeStringBuilder.append(schedule.startType);
                    if (!TextUtils.isEmpty(timeStringBuilder.toString()) && timeStringBuilder.toString().trim().equalsIgnoreCase(res.getString(R.string.cancelled))) {
                        holder.timeText.setTextColor(res.getColor(R.color.red_cross_color));
                    } else {
                        holder.timeText.setTextColor(res.getColor(R.color.primary_text));
                    }
                }
                else {
                    holder.timeText.setTextColor(res.getColor(R.color.primary_text));
                    if (!TextUtils.isEmpty(schedule.startTime)) {
                        int startTime = Integer.parseInt(schedule.startTime);
                        String start = UiUtils.formatTime12Hour(startTime / 60, startTime % 60, true);
                        if (!TextUtils.isEmpty(schedule.endTime) && schedule.duration > 0) {
                            int endTime = Integer.parseInt(schedule.endTime);
                            String end = UiUtils.formatTime12Hour(endTime / 60, endTime % 60, true);
                            timeStringBuilder.append(start + " - " + end);
                        } else {
                            timeStringBuilder.append(start);
                        }
                    }
                }
                holder.timeText.setText(timeStringBuilder);
                if(selectedIds.contains(schedule.scheduleId))
                {
                    holder.selectBox.setChecked(true);
                }
                else
                {
                    holder.selectBox.setChecked(false);
                }
                // A tap reads the box's current state: a checked box removes the id, an unchecked
                // one adds it once. notifyDataSetChanged then rebinds the rows and the select-all
                // box.
                holder.rowContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(holder.selectBox.isChecked())
                        {
                            selectedIds.remove(schedule.scheduleId);
                        }
                        else
                        {
                            if(!selectedIds.contains(schedule.scheduleId))
                            {
                                selectedIds.add(schedule.scheduleId);
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
                // The outer box is updated on every row bind, so it follows single taps as well as
                // Select all and deselect.
                selectAllCheckBox.setChecked(isAllSelected());
            }
            return convertView;
        }

        /**
         * Clears the selection only inside the dialog. selectedEventIds changes only on OK.
         */
        public void deselectAll()
        {
            selectedIds.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * One row of the member dialog: either a header built from a string resource and a person
     * type, or a person row whose titleRes and type stay 0. getItemViewType tells them apart by
     * whether person is null.
     */
    public class PersonListItem
    {
        public int titleRes;
        public int type;
        public Person person;

        public PersonListItem(Person person)
        {
            this.person = person;
        }

        public PersonListItem(int titleRes, int type)
        {
            this.titleRes = titleRes;
            this.type = type;
        }
    }

    /**
     * One selected-id list per person type. Each header's box compares its list's size with the
     * count for that type. Rows added later through resetItems() start again from selectedMembers.
     */
    private class PersonSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private int organizerCount;
        private int memberCount;
        private int otherCount;
        private int parentCount;
        private ArrayList<String> memberIds = new ArrayList<>();
        private ArrayList<String> organizerIds = new ArrayList<>();
        private ArrayList<String> otherIds = new ArrayList<>();
        private ArrayList<String> parentIds = new ArrayList<>();
        private ArrayList<PersonListItem> visibleItems;
        private ArrayList<PersonListItem> allItems;

        /**
         * These flags are only ever set to true in this class, so every header shows its
         * select-all box.
         */
        private boolean organizerAll = true;
        private boolean memberAll = true;
        private boolean parentAll = true;
        private boolean otherAll = true;

        private class TitleHolder extends RecyclerView.ViewHolder
        {
            public TextView titleText;
            public CheckBox selectAllBox;

            public TitleHolder(View itemView)
            {
                super(itemView);

                titleText = (TextView) itemView.findViewById(R.id.text_view_title);
                selectAllBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_item);
                selectAllBox.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Both lists start from the same rows. visibleItems is a separate copy, so filtering never
         * changes allItems.
         */
        public PersonSelectAdapter(ArrayList<PersonListItem> items, int memberCount,
                                      int organizerCount, int otherCount, int parentCount)
        {
            this.memberCount = memberCount;
            this.organizerCount = organizerCount;
            this.otherCount = otherCount;
            this.parentCount = parentCount;
            allItems = items;
            visibleItems = new ArrayList(items);
            memberIds.clear();
            organizerIds.clear();
            otherIds.clear();
            parentIds.clear();
            restoreSelectedIds();
        }

        /**
         * Sorts the ids of selectedMembers into the per-type lists, keeping only people present in
         * the current rows. A selected person missing from them is dropped. Callers clear the
         * lists first.
         */
        private void restoreSelectedIds()
        {
            for (Person person : selectedMembers)
            {
                if (person == null)
                    continue;
                for (PersonListItem item : allItems)
                {
                    if (item == null || item.person == null || TextUtils.isEmpty(item.person.id) || !item.person.id.equals(person.id))
                        continue;
                    Person match = item.person;
                    if (match.type == 1) {
                        organizerIds.add(match.id);
                    } else if (match.type == 2) {
                        memberIds.add(match.id);
                    } else if (match.type == 4) {
                        otherIds.add(match.id);
                    } else if (match.type == 3) {
                        parentIds.add(match.id);
                    }
                }
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final PersonListItem item = visibleItems.get(position);
            if (holder instanceof TitleHolder)
            {
                if (item != null)
                {
                    final TitleHolder titleHolder = (TitleHolder) holder;
                    titleHolder.titleText.setText(getResources().getString(item.titleRes));
                    boolean isChecked;
                    boolean render;
                    // A header's box is checked when its type's list holds as many ids as the
                    // group has people. Example: with memberCount 3, selecting all three members
                    // checks the members header, and removing one unchecks it on the next bind.
                    int type = item.type;
                    render = true;
                    isChecked = false;
                    if(type==1)
                    {
                        isChecked = organizerIds.size()==organizerCount;
                        render = organizerAll;
                    }
                    else
                    if(type==2)
                    {
                        isChecked = memberIds.size()==memberCount;
                        render = memberAll;
                    }
                    else
                    if(type==4)
                    {
                        isChecked = otherIds.size()==otherCount;
                        render = otherAll;
                    }
                    else
                    if(type==3)
                    {
                        isChecked = parentIds.size()==parentCount;
                        render = parentAll;
                    }
                    if(render)
                    {
                        titleHolder.selectAllBox.setVisibility(View.VISIBLE);
                        titleHolder.selectAllBox.setChecked(isChecked);
                        titleHolder.selectAllBox.setOnCheckedChangeListener(null);
                        titleHolder.selectAllBox.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // the click has already toggled the box; the rebind after the change sets its final state
                                if(titleHolder.selectAllBox.isChecked())
                                {
                                    titleHolder.selectAllBox.setChecked(false);
                                    int type = item.type;

                                    if(type==1)
                                    {
                                        selectAllOrganizers();
                                    }
                                    else
                                    if(type==2)
                                    {
                                        selectAllMembers();
                                    }
                                    else
                                    if(type==4)
                                    {
                                        selectAllOthers();
                                    }
                                    else
                                    if(type==3)
                                    {
                                        selectAllParents();
                                    }
                                }
                                else
                                {
                                    titleHolder.selectAllBox.setChecked(true);
                                    int type = item.type;

                                    if(type==1)
                                    {
                                        organizerIds.clear();
                                    }
                                    else
                                    if(type==2)
                                    {
                                        memberIds.clear();
                                    }
                                    else
                                    if(type==4)
                                    {
                                        otherIds.clear();
                                    }
                                    else
                                    if(type==3)
                                    {
                                        parentIds.clear();
                                    }
                                    // Unchecking clears only that type's list. The select-all
                                    // branch refreshes through the select method it calls.
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    else
                    {
                        titleHolder.selectAllBox.setVisibility(View.GONE);
                    }

                }
            }
            else
            if(holder instanceof PersonHolder)
            {
                if(item!=null)
                {
                    final Person person = item.person;
                    if (person != null)
                    {
                        PersonHolder personHolder = (PersonHolder)holder;
                        personHolder.nameText.setText(person.getFullName());
                        // A person counts as selected when the id is in any of the four lists.
                        // This shows both in the box and in the highlighted background.
                        if(memberIds.contains(person.id) || organizerIds.contains(person.id) ||
                                otherIds.contains(person.id) || parentIds.contains(person.id))
                        {
                            personHolder.checkBox.setChecked(true);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                personHolder.itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                            else
                                personHolder.itemView.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                        else
                        {
                            personHolder.checkBox.setChecked(false);
                            personHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        }
                        personHolder.container.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The toggle follows the box state from the last bind. Ids are
                                // added only once, and people whose type is outside 1 to 4 are not
                                // recorded.
                                boolean isChecked = personHolder.checkBox.isChecked();
                                if(isChecked)
                                {
                                    if(person.type==2)
                                    {
                                        memberIds.remove(person.id);
                                    }
                                    else
                                    if(person.type==1)
                                    {
                                        organizerIds.remove(person.id);
                                    }
                                    else
                                    if(person.type==4)
                                    {
                                        otherIds.remove(person.id);
                                    }
                                    else
                                    if(person.type==3)
                                    {
                                        parentIds.remove(person.id);
                                    }
                                    notifyDataSetChanged();
                                }
                                else
                                {
                                    if(person.type==2)
                                    {
                                        if(!memberIds.contains(person.id))
                                        {
                                            memberIds.add(person.id);
                                        }
                                    }
                                    else
                                    if(person.type==1)
                                    {
                                        if(!organizerIds.contains(person.id))
                                        {
                                            organizerIds.add(person.id);
                                        }
                                    }
                                    else
                                    if(person.type==4)
                                    {
                                        if(!otherIds.contains(person.id))
                                        {
                                            otherIds.add(person.id);
                                        }
                                    }
                                    else
                                    if(person.type==3)
                                    {
                                        if(!parentIds.contains(person.id))
                                        {
                                            parentIds.add(person.id);
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        });

                        final ProgressBar progressBar = personHolder.progressBar;
                        final TextView initialsText = personHolder.initialsText;
                        initialsText.setVisibility(View.GONE);

                        // cancelDisplayTask stops a load still pending for this recycled avatar,
                        // so it cannot replace the initials. The initials sit on a 64 dp drawable
                        // coloured from the first and last name.
                        if (person.noImage)
                        {
                            getImageLoader().cancelDisplayTask(personHolder.avatar);
                            initialsText.setVisibility(View.VISIBLE);
                            String initials = person.getInitialNameLetters();
                            initialsText.setText(initials);
                            int size = UiUtils.dpToPixels(64.0F);
                            int color = AvatarColors.getColorForNames(person.firstName, person.lastName);
                            InitialsDrawable drawable =
                                new InitialsDrawable(size, size, color, Color.LTGRAY, 1f);

                            personHolder.avatar.setImageDrawable(drawable);
                            progressBar.setVisibility(View.GONE);
                        } else
                        {
                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(personHolder.avatar, false);
                            // The progress bar is hidden on completion, failure and cancellation,
                            // so it does not stay visible after a failed thumbnail.
                            getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(true), new ImageFailListener(activity, imageViewAware)
                            {
                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap)
                                {
                                    if (view == null || view.getContext() == null) return;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason)
                                {
                                    super.onLoadingFailed(s, view, failReason);
                                    if (view == null || view.getContext() == null) return;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view)
                                {
                                    super.onLoadingCancelled(s, view);
                                    if (view == null || view.getContext() == null) return;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * View type 1 is a person row and 0 a header, matching getItemViewType. Any other type
         * throws.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            switch (viewType)
            {
                case 1:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_adding_existing_player, parent, false);
                    return new PersonHolder(view);
                }

                case 0:
                {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                    return new TitleHolder(v);
                }
            }

            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        @Override
        public int getItemCount()
        {
            if(visibleItems==null)
            {
                return 0;
            }
            return visibleItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Rows with a person are type 1 and headers type 0.
            return visibleItems.get(position).person!=null?1:0;
        }

        /**
         * An empty or null query restores every row, headers included. Otherwise only person rows
         * are kept. A row matches when any string from UiUtils.buildSuffixes over the name's
         * space-separated words starts with the query, both upper-cased in the default locale.
         * Selections are untouched, since they live in the id lists.
         */
        public void filterMembers(String query)
        {
            ArrayList<PersonListItem> filteredMembers = new ArrayList();
            if (allItems == null)
            {
                // With no rows at all, the filter leaves an empty list.
                visibleItems = filteredMembers;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(query))
            {
                for (PersonListItem item : allItems)
                {
                    filteredMembers.add(item);
                }
            } else
            {
                for (PersonListItem item : allItems)
                {
                    if(item!=null && item.person!=null)
                    {
                        Person member = item.person;
                        String fullName = member.getFullName();
                        if (!TextUtils.isEmpty(fullName))
                        {
                            for (String suffix : UiUtils.buildSuffixes(new ArrayList<>(Arrays.asList(fullName.split(" ")))))
                            {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault())))
                                {
                                    filteredMembers.add(item);
                                    break;
                                }
                            }
                        }
                    }

                }
            }

            visibleItems = filteredMembers;
            notifyDataSetChanged();
        }

        /**
         * Walks allItems rather than visibleItems, so people hidden by the search stay assigned,
         * and the result follows list order. Rows with an empty id are skipped.
         */
        public ArrayList<Person> getAssignedPersons()
        {
            ArrayList<Person> persons = new ArrayList();
            if (allItems != null)
            {
                for (PersonListItem item : allItems)
                {
                    if(item!=null && item.person!=null)
                    {
                        if (!TextUtils.isEmpty(item.person.id)
                            && (memberIds.contains(item.person.id) || organizerIds.contains(item.person.id) ||
                            otherIds.contains(item.person.id) || parentIds.contains(item.person.id)))
                        {
                            persons.add(item.person);
                        }
                    }
                }
            }
            return persons;
        }

        /**
         * Rebuilds the type 2 list from every type 2 row that has an id, hidden rows included. The
         * other three select methods do the same for their types.
         */
        private void selectAllMembers()
        {
            memberIds.clear();
            if (allItems != null)
            {
                for (PersonListItem item : allItems)
                {
                    if (item != null && item.person != null && item.person.type == 2
                        && !TextUtils.isEmpty(item.person.id))
                    {
                        memberIds.add(item.person.id);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private void selectAllOrganizers()
        {
            organizerIds.clear();
            if (allItems != null)
            {
                for (PersonListItem item : allItems)
                {
                    if (item != null && item.person != null && item.person.type == 1
                        && !TextUtils.isEmpty(item.person.id))
                    {
                        organizerIds.add(item.person.id);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private void selectAllOthers()
        {
            otherIds.clear();
            if (allItems != null)
            {
                for (PersonListItem item : allItems)
                {
                    if (item != null && item.person != null && item.person.type == 4
                        && !TextUtils.isEmpty(item.person.id))
                    {
                        otherIds.add(item.person.id);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private void selectAllParents()
        {
            parentIds.clear();
            if (allItems != null)
            {
                for (PersonListItem item : allItems)
                {
                    if (item != null && item.person != null && item.person.type == 3
                        && !TextUtils.isEmpty(item.person.id))
                    {
                        parentIds.add(item.person.id);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private class PersonHolder extends RecyclerView.ViewHolder
        {
            public View itemView;
            public ProgressBar progressBar;
            public ImageView avatar;
            public TextView initialsText;
            public TextView nameText;
            public CheckBox checkBox;
            private RelativeLayout container;

            public PersonHolder(View view)
            {
                super(view);
                this.itemView = view;
                nameText = (TextView) view.findViewById(R.id.TextView_player_name);
                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_member);
                container = (RelativeLayout) view.findViewById(R.id.root_view_add_existing_member);
                avatar = (ImageView) view.findViewById(R.id.ImageView_member_img);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                initialsText = (TextView) view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * Same setup as the constructor, for a reused adapter: new rows and counts, id lists
         * emptied and rebuilt from selectedMembers, and visibleItems reset so no earlier search
         * filter remains.
         */
        public void resetItems(ArrayList<PersonListItem> items, int memberCount,
             int organizerCount, int otherCount, int parentCount)
        {
            this.memberCount = memberCount;
            this.organizerCount = organizerCount;
            this.otherCount = otherCount;
            this.parentCount = parentCount;
            allItems = items;
            visibleItems = new ArrayList(items);
            memberIds.clear();
            organizerIds.clear();
            otherIds.clear();
            parentIds.clear();
            organizerAll = true;
            memberAll = true;
            parentAll = true;
            otherAll = true;
            restoreSelectedIds();
            notifyDataSetChanged();
        }
    }

}
