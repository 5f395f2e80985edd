/*
 * Lets a user write a text message, optionally with one image from the camera or gallery, and
 * either post it to a team wall or add it as a comment to a chat, chosen by the isPostInWall flag.
 * The activity owns the screen state: the team and chat ids, the attachment path and whether a
 * send has succeeded. It hands the upload to the static nested WallMessageSender, which reaches
 * that state through the static activeInstance handle. The sender's activity field works as an
 * attach flag. onResume and onActivityResult set it, onPause clears it, and the response handlers
 * show dialogs only while it is set. Image results are only recorded in onActivityResult and are
 * processed in the following onResume.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendWallMessageActivity extends BaseActivity {

    private static final String TAG = "SendWallMessageActivity";

    /**
     * Static handle through which the static WallMessageSender reads and writes this screen's
     * fields and shows its dialogs. It points at whichever instance last ran onCreate or
     * onActivityResult, and is cleared when that instance is destroyed.
     */
    private static SendWallMessageActivity activeInstance;
    /**
     * Created in onCreate and recreated on demand by getSender(), so lifecycle callbacks never see
     * it null.
     */
    private WallMessageSender sender;

    /**
     * These three keys name the Intent extras and are reused as saved-state keys, so onCreate
     * reads a fresh launch and a restore the same way.
     */
    private static final String STRING_EXTRA_CHAT_ID                     = "SendWallMessageActivity#STRING_EXTRA_CHAT_ID";
    private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA          = "SendWallMessageActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String BOOELAN_EXTRA_IS_POST_IN_WALL            = "SendWallMessageActivity#BOOELAN_EXTRA_IS_POST_IN_WALL";
    /**
     * State-only keys, written in onSaveInstanceState and read back in onCreate when
     * savedInstanceState is non-null.
     */
    private static final String STRING_STATE_IMAGE_PATH                  = "SendWallMessageActivity#STRING_STATE_IMAGE_PATH";
    private static final String BOOLEAN_STATE_MESSAGE_SENT               = "SendWallMessageActivity#BOOLEAN_STATE_MESSAGE_SENT";
    private static final String BOOLEAN_STATE_IMAGE_FROM_CAMERA          = "SendWallMessageActivity#BOOLEAN_STATE_IMAGE_FROM_CAMERA";

    /**
     * Bundle keys that showMessageDialog requires; a bundle missing either one is logged and no
     * dialog is shown.
     */
    private static final String DIALOG_TITLE = "SendWallMessageActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "SendWallMessageActivity#DIALOG_MESSAGE";

    /**
     * Dialog ids passed to showMessageDialog; each selects which buttons the dialog gets and what
     * they do.
     */
    private static final int DIALOG_BASIC_OK = 1;
    private static final int DIALOG_DELETE_IMAGE = 11;
    private static final int DIALOG_NO_SD_CARD = 12;
    private static final int DIALOG_MESSAGE_SEND_SUCCESS = 59;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult together with
     * RESULT_OK.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;

    /**
     * The one dialog this screen shows at a time; showMessageDialog and showImageOptions dismiss
     * it before building a new one, and onPause dismisses it.
     */
    private AlertDialog dialog;

    private String chatId;
    private String teamIds;
    private boolean isPostInWall;
    private String imagePath;

    /**
     * Set in onActivityResult and cleared in onResume, which does the actual import once the
     * activity is back in front.
     */
    private boolean galleryResultPending;
    private boolean cameraResultPending;
    /**
     * True when the current attachment came from the camera; after a send with status 200 the
     * handler copies the file to the gallery and clears this flag.
     */
    private boolean imageFromCamera;
    /**
     * Makes Back and Up return RESULT_OK to the caller; a response that arrives while the sender
     * is detached can also set it.
     */
    private boolean messageSent;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * The last Intent from onActivityResult; onResume reads the picked image Uri from it.
     */
    private Intent resultIntent;

    private EmojiconEditText messageEditText;
    private Button attachmentButton;
    private ImageView attachedImageView;
    private FrameLayout attachedImageContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        activeInstance = this;
        sender = new WallMessageSender();
        setContentView(R.layout.activity_send_wall_message);

        // A fresh launch reads the Intent extras; a restore reads the saved bundle instead, which
        // also brings back the attachment path and the sent and camera flags.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamIds = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                chatId = intent.getStringExtra(STRING_EXTRA_CHAT_ID);
                isPostInWall = intent.getBooleanExtra(BOOELAN_EXTRA_IS_POST_IN_WALL, false);
            }
        } else {
            teamIds = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            chatId = savedInstanceState.getString(STRING_EXTRA_CHAT_ID);
            isPostInWall = savedInstanceState.getBoolean(BOOELAN_EXTRA_IS_POST_IN_WALL, false);
            imagePath = savedInstanceState.getString(STRING_STATE_IMAGE_PATH);
            messageSent = savedInstanceState.getBoolean(BOOLEAN_STATE_MESSAGE_SENT, false);
            imageFromCamera = savedInstanceState.getBoolean(BOOLEAN_STATE_IMAGE_FROM_CAMERA, false);
        }

        // Views must be bound before updateAttachmentUI, which writes to the attachment button and
        // container.
        bindViews();
        if (imagePath != null) {
            updateAttachmentUI();
        }

        setupActionBar();
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // Detaching the sender marks the screen as not in front. Any response arriving before
        // onResume then only hides the progress indicator (and a success sets messageSent) and
        // returns, so no dialog is shown on a paused window.
        getSender().setActivity(null);
        // Closing the dialog here keeps a dialog from outliving the window that owns it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logLine(TAG, "onCreateOptionsMenu()");
        // Clearing first keeps items from piling up if the menu is built more than once.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_for_send_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search presses and long presses of Menu are consumed and do nothing.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            UiUtils.hideKeyboardAndRestore(this, messageEditText);
            if (messageSent) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logLine(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_send_message:
                Logger.logLine(TAG, "Inside send message");
                // TextUtils.isEmpty checks only for null or zero length, so text of three spaces
                // ("   ", length 3) counts as a message and is sent.
                if (TextUtils.isEmpty(messageEditText.getText().toString()) && TextUtils.isEmpty(imagePath)) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.message_missing_title));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.message_missing_text));
                    showMessageDialog(DIALOG_BASIC_OK, bundle);
                    // The "missing message" dialog is shown and nothing is sent.
                    return super.onOptionsItemSelected(item);
                }

                // isPostInWall picks the endpoint: a wall post uses teamIds and a comment uses
                // chatId.
                if (isPostInWall) {
                    getSender().sendWallMessage();
                } else {
                    getSender().postComment();
                }
                UiUtils.hideKeyboardAndRestore(activeInstance, messageEditText);
                break;
            // Up behaves like Back: RESULT_OK only if a send already succeeded.
            case android.R.id.home:
                UiUtils.hideKeyboardAndRestore(this, messageEditText);
                if (messageSent) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        // An activity recreated while the camera or gallery was open can get its result here
        // before onResume, so the static handle and the sender are pointed at this instance first.
        activeInstance = this;
        resultIntent = data;
        getSender().setActivity(this);
        if (activeInstance != null) {
            activeInstance.hideProgressIndicator();
            // A cancelled or failed pick only hides the progress indicator; no flag is set, so
            // onResume leaves the attachment unchanged.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                cameraResultPending = true;
            } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK) {
                galleryResultPending = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        getSender().setActivity(this);
        // After a capture the path comes from createImageFile() again rather than from the result
        // Intent, because launchCamera told the camera to write to the file that createImageFile()
        // returned.
        if (cameraResultPending) {
            cameraResultPending = false;
            imageFromCamera = true;
            File capturedImageFile = createImageFile();
            if (capturedImageFile != null) {
                // The new file is registered with the media scanner before it becomes the
                // attachment.
                MediaUtils.scanFile(capturedImageFile, activeInstance);
                imagePath = capturedImageFile.getPath();
            } else {
                // When no file can be created, createImageFile has already shown the no-SD-card
                // dialog; clearing the path hides the attachment preview.
                imagePath = null; //set imagePath to null
            }
            updateAttachmentUI();
        } else if (galleryResultPending) {
            galleryResultPending = false;
            imageFromCamera = false;
            // The picked content is copied through the ContentResolver into an app-owned temp
            // file, so later uploads read a plain File rather than the picker's Uri.
            Uri imagePickUri = resultIntent.getData();
            if (imagePickUri != null) {
                try {
                    File selectedImageFile = createImageFile();
                    if (selectedImageFile != null) {
                        InputStream i = getContentResolver().openInputStream(imagePickUri);
                        FileSystemHelper.copyStreamToFile(i, selectedImageFile.getPath());
                        MediaUtils.scanFile(selectedImageFile, activeInstance);
                        imagePath = selectedImageFile.getPath();
                    } else {
                        imagePath = null; //set imagePath to null
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                    ToastUtils.showToast(R.string.attachment_failed, activeInstance, true);
                    imagePath = null; //set imagePath to null
                } catch (Exception e) {
                    Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                    ToastUtils.showToast(R.string.attachment_failed, activeInstance, true);
                    imagePath = null; //set imagePath to null
                }
            } else {
                imagePath = null; //set imagePath to null
            }
            updateAttachmentUI();
        }
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        // The handle is cleared only if it still points at this instance; a newer instance that
        // has already claimed it keeps it.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "saveValuesForNextLaunch ");
        // The target keys match the Intent extra names, so onCreate reads either source with the
        // same key.
        outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamIds);
        outState.putString(STRING_STATE_IMAGE_PATH, imagePath);
        outState.putBoolean(BOOLEAN_STATE_MESSAGE_SENT, messageSent);
        outState.putBoolean(BOOLEAN_STATE_IMAGE_FROM_CAMERA, imageFromCamera);
        outState.putBoolean(BOOELAN_EXTRA_IS_POST_IN_WALL, isPostInWall);
        outState.putString(STRING_EXTRA_CHAT_ID, chatId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finds the views, wires the attachment, preview and emoji controls, and hides the keyboard
     * whenever the scroll area is touched.
     */
    private void bindViews() {
        Logger.logLine(TAG, "bindViews()");
        messageEditText = (EmojiconEditText) findViewById(R.id.EmojiconEditText_message);

        attachmentButton = (Button) findViewById(R.id.Button_attachment);
        attachedImageContainer = (FrameLayout) findViewById(R.id.FrameLayout_attached_img_container);
        attachedImageView = (ImageView) findViewById(R.id.ImageView_attached_img);
        ImageView emoticonButton = (ImageView) findViewById(R.id.ImageView_smiley);
        UiUtils.hideKeyboardAndRestore(activeInstance, messageEditText);

        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOptions();
            }
        });
        attachedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview opens the full-screen view only when an image is attached.
                if (imagePath != null) {
                    UiUtils.showFullImageScreen(activeInstance, imagePath);
                }
            }
        });

        // Connects the emoji keyboard to the message field, using the smiley icon as its toggle.
        EmojIconActions smiley = new EmojIconActions(this, findViewById(R.id.activity_send_wall_message_scroll_view), messageEditText, emoticonButton);
        smiley.ShowEmojIcon();

        findViewById(R.id.activity_send_wall_message_scroll_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardOnly(activeInstance, messageEditText);
                // Returning false lets the scroll view still handle the touch after the keyboard
                // is hidden.
                return false;
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setupActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        // Only the comment mode sets its own title; the wall mode keeps the default one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (!isPostInWall) {
            setTitle(R.string.comment);
        }
    }

    /**
     * Builds and shows a dialog from the DIALOG_TITLE and DIALOG_MESSAGE entries, adding the
     * buttons that id selects, and replaces any dialog already showing.
     */
    private void showMessageDialog(int id, Bundle bundle) {
        if (bundle != null && bundle.containsKey(DIALOG_TITLE) && bundle.containsKey(DIALOG_MESSAGE)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Search key presses are swallowed while the dialog is up; every other key
                    // gets the default handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            builder.setCancelable(true);
            builder.setTitle(bundle.getString(DIALOG_TITLE));
            builder.setMessage(bundle.getString(DIALOG_MESSAGE));

            switch (id) {

                case DIALOG_BASIC_OK: {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SendWallMessageActivity.this.dialog.dismiss();
                        }
                    });
                }
                break;

                // The success dialog's OK closes the screen with RESULT_OK; this is the normal way
                // out after a send.
                case DIALOG_MESSAGE_SEND_SUCCESS: {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SendWallMessageActivity.this.dialog.dismiss();
                            UiUtils.hideKeyboardAndRestore(activeInstance, messageEditText);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
                break;

                // Yes clears the attachment and hides the preview; No only closes the dialog.
                case DIALOG_DELETE_IMAGE: {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SendWallMessageActivity.this.dialog.dismiss();
                            imagePath = null;
                            updateAttachmentUI();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SendWallMessageActivity.this.dialog.dismiss();
                        }
                    });
                }
                break;

                case DIALOG_NO_SD_CARD: {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SendWallMessageActivity.this.dialog.dismiss();
                        }
                    });
                }
                break;
            }

            // An id that matches no case still shows a dialog, with a title and message but no
            // buttons.
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Logger.logMessage(TAG, "showDialog(): bundle is null");
        }
    }

    /**
     * Shows the preview and "update" label when imagePath is set, otherwise slides the container
     * away and shows the "attach" label.
     */
    private void updateAttachmentUI() {
        Logger.logLine(TAG, "updateAttachmentUI()");
        if (imagePath != null) {
            attachmentButton.setText(R.string.update_image);
            attachedImageContainer.setVisibility(View.VISIBLE);
            if (!imagePath.contains("http://") && !imagePath.contains("https://") && !imagePath.contains("file://")) {
                imagePath = "file://" + imagePath;
            }
            // Evicts this URI from the disk and memory caches so a path that is reused for a new
            // image shows the new content instead of a cached bitmap; a failure here is only
            // logged.
            try {
                DiskCache discC = activeInstance.getImageLoader().getDiskCache();
                if (discC != null) {
                    DiskCacheUtils.removeFromCache(imagePath, discC);
                }
                MemoryCache memC = getImageLoader().getMemoryCache();
                if (memC != null) {
                    MemoryCacheUtils.removeFromCache(imagePath, memC);
                }
            } catch (Exception e) {
                Logger.recordMessage(TAG, "updateAttachmentUI(): " + e);
            }
            // The second argument false is the checkActualViewSize flag of ImageViewAware.
            ImageViewAware imageViewAware = new ImageViewAware(attachedImageView, false);
            getImageLoader().displayImage(imagePath, imageViewAware, getDisplayOptions(), new ImageFailListener(activeInstance, imageViewAware));
        } else {
            attachmentButton.setText(R.string.attach_image);
            UiUtils.toggleSlideTop(activeInstance, attachedImageContainer, false);
        }
    }

    /**
     * Offers camera, gallery, view and remove according to whether an image is attached and
     * whether the device has a camera.
     */
    private void showImageOptions() {
        Logger.logLine(TAG, "showImageUploadOptions()");
        if (dialog != null) {
            dialog.dismiss();
        }
        String[] items;
        final CharSequence[] choices;

        Resources resources = getResources();
        // With an image: 3 items without a camera and 4 with one; without an image: 1 item or 2.
        if (imagePath != null) {
            if (!UiUtils.hasCamera(this)) {
                String galleryItem = resources.getString(R.string.gallery);
                String viewImageItem = resources.getString(R.string.view_image);
                String removeImageItem = resources.getString(R.string.remove_image);
                items = new String[]{galleryItem, viewImageItem, removeImageItem};
                choices = items;
            } else {
                String cameraItem = resources.getString(R.string.camera);
                String galleryItem = resources.getString(R.string.gallery);
                String viewImageItem = resources.getString(R.string.view_image);
                String removeImageItem = resources.getString(R.string.remove_image);
                items = new String[]{cameraItem, galleryItem, viewImageItem, removeImageItem};
                choices = items;
            }
        } else {
            if (!UiUtils.hasCamera(this)) {
                String galleryItem = resources.getString(R.string.gallery);
                items = new String[]{galleryItem};
                choices = items;
            } else {
                String cameraItem = resources.getString(R.string.camera);
                String galleryItem = resources.getString(R.string.gallery);
                items = new String[]{cameraItem, galleryItem};
                choices = items;
            }
        }

        // Gallery is the only option, so open it directly
        if (!UiUtils.hasCamera(this) && items.length == 1 && items[0].equals(resources.getString(R.string.gallery))) {
            pickImageFromGallery();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                // The chosen row is matched by comparing its label with the string resources, so
                // the labels must stay distinct.
                if (choices[position].equals(getResources().getString(R.string.camera))) {
                    launchCamera();
                } else if (choices[position].equals(getResources().getString(R.string.gallery))) {
                    pickImageFromGallery();
                } else if (choices[position].equals(getResources().getString(R.string.remove_image))) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_image));
                    activeInstance.showMessageDialog(DIALOG_DELETE_IMAGE, bundle);
                } else if (choices[position].equals(getResources().getString(R.string.view_image))) {
                    UiUtils.showFullImageScreen(activeInstance, imagePath);
                }
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void launchCamera() {
        // Stops before asking for any permission when the attachments feature is not available for
        // these teams.
        if (!LicenceManager.checkFeatureAvailable(activeInstance, "attachments", teamIds)) {
            return;
        }
        // Camera permission is requested first; the storage permission and the capture start only
        // inside its granted callback. Denial in either step does nothing.
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
            @Override
            public void onGranted() {
                checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent cameraIntentToCaptureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File capturedImageFile = createImageFile();
                        if (capturedImageFile != null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                cameraIntentToCaptureImage.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", capturedImageFile));
                            } else {
                                cameraIntentToCaptureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedImageFile));
                            }
                            // Nothing starts when createImageFile returns null; the no-SD-card
                            // dialog is the only feedback.
                            startActivityForResult(cameraIntentToCaptureImage, REQUEST_IMAGE_CAPTURE);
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
     * Same licence gate as the camera, then opens a picker for any image type once storage
     * permission is granted.
     */
    private void pickImageFromGallery() {
        if (!LicenceManager.checkFeatureAvailable(activeInstance, "attachments", teamIds)) {
            return;
        }
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void onGranted() {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, REQUEST_IMAGE_PICK);
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Caches the shared ImageLoader singleton on first use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once: loading, empty-URI and failure all show the ghost_white colour, results are
     * cached in memory and on disk, and bitmaps are decoded as ARGB_8888.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.color.ghost_white);
            builder.showImageForEmptyUri(R.color.ghost_white);
            builder.showImageOnFail(R.color.ghost_white);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    private WallMessageSender getSender() {
        if (sender == null) {
            sender = new WallMessageSender();
        }
        return sender;
    }

    /**
     * Returns the file for the attached image, or shows a dialog and returns null when it can't be created.
     *
     * @return File
     */
    private File createImageFile() {
        // The temp file is requested under the name AttachedImage with the extension jpg.
        File attachedImage = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
        if (attachedImage != null) {
            return attachedImage;
        }

        Bundle dialogBundle = new Bundle(2);
        dialogBundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
        dialogBundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
        showMessageDialog(DIALOG_NO_SD_CARD, dialogBundle);
        return null;
    }

    /**
     * Static so that it holds no hidden reference to an activity; it reads and writes screen state
     * only through activeInstance and uses its own activity field as the attach flag.
     */
    public static class WallMessageSender {

        private Activity activity;

        /**
         * Passing null detaches the sender; every handler below checks for that before touching
         * the UI.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * A detached sender reports no network without a dialog; an attached one hides progress
         * and shows the no-network dialog before returning false.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                activeInstance.hideProgressIndicator();

                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                activeInstance.showMessageDialog(DIALOG_BASIC_OK, bundle);
                return false;
            }
            return true;
        }

        /**
         * Turns a Retrofit response to a comment into UI: success dialog on status 200, the
         * server's error message otherwise, and silence on HTTP errors.
         */
        private void handlePostCommentSuccess(Response<CommonResponse> apiResponse, File capturedImageFile) {

            // While detached, progress is hidden and a success sets messageSent. The response is
            // otherwise dropped, so no dialog appears.
            if (activeInstance != null && activity == null) {
                activeInstance.hideProgressIndicator();
                if (apiResponse != null && apiResponse.isSuccessful() && apiResponse.body() != null
                        && apiResponse.body().status == 200) activeInstance.messageSent = true;
            }
            if (activity == null) return;

            Logger.logMessage(TAG, "onPostCommentSuccess(): Success Case");
            // isSuccessful() covers HTTP 2xx; the app-level result is the status field in the
            // body.
            if (apiResponse != null && apiResponse.isSuccessful()) {
                CommonResponse commonResponseObj = apiResponse.body();
                if (commonResponseObj != null) {
                    switch (commonResponseObj.status) {
                        case 200: {
                            // Only a camera image is copied to the gallery, once, and the flag is
                            // cleared so a later send does not copy it again.
                            if (activeInstance.imageFromCamera) {
                                activeInstance.imageFromCamera = false;
                                if (capturedImageFile != null) {
                                    UiUtils.saveImageToGallery(capturedImageFile.getAbsolutePath(), activeInstance);
                                }
                            }
                            activeInstance.messageSent = true;
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, activeInstance.getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, activeInstance.getResources().getString(R.string.message_sent_successfully));
                            activeInstance.showMessageDialog(DIALOG_MESSAGE_SEND_SUCCESS, bundle);
                            // resetSendWallMessageService is called on every attached outcome of
                            // this handler, success or error.
                            RequestManager.getInstance().resetSendWallMessageService();
                            AnalyticsEvents.logMemberMsgSent(activeInstance, activeInstance.teamIds);
                            break;
                        }
                        default: {
                            Logger.logMessage(TAG, "onPostCommentSuccess(): Success Case: error case");

                            activeInstance.hideProgressIndicator();
                            RequestManager.getInstance().resetSendWallMessageService();
                            // A non-200 status without an error object hides progress and shows no
                            // dialog.
                            if (commonResponseObj.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponseObj.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponseObj.error.msg);

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, activeInstance.getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, commonResponseObj.error.msg);
                                activeInstance.showMessageDialog(DIALOG_BASIC_OK, bundle);
                            }
                        }
                        break;
                    }
                } else {
                    activeInstance.hideProgressIndicator();
                    RequestManager.getInstance().resetSendWallMessageService();
                }
            } else {
                if (apiResponse != null) {
                    Logger.logLine(TAG, "onPostCommentSuccess() : retrofit error: " + apiResponse.message());
                } else {
                    Logger.logLine(TAG, "onPostCommentSuccess() : retrofit error");
                }
                activeInstance.hideProgressIndicator();
                RequestManager.getInstance().resetSendWallMessageService();
            }
        }

        /**
         * Same as the comment handler, except that error messages go through showMessageText and
         * an HTTP failure is also parsed from the error body.
         */
        private void handleSendWallMessageSuccess(Response<CommonResponse> apiResponse, File capturedImageFile) {

            // Same detach rule as the comment handler: while the screen is not in front, progress
            // is hidden and a success sets messageSent.
            if (activeInstance != null && activity == null) {
                activeInstance.hideProgressIndicator();
                if (apiResponse != null && apiResponse.isSuccessful() && apiResponse.body() != null
                        && apiResponse.body().status == 200) activeInstance.messageSent = true;
            }
            if (activity == null) return;

            Logger.logMessage(TAG, "onSendWallMessageSuccess(): Success Case");
            if (apiResponse != null && apiResponse.isSuccessful()) {

                CommonResponse commonResponseObj = apiResponse.body();
                if (commonResponseObj != null) {
                    switch (commonResponseObj.status) {
                        case 200: {
                            if (activeInstance.imageFromCamera) {
                                activeInstance.imageFromCamera = false;
                                if (capturedImageFile != null) {
                                    UiUtils.saveImageToGallery(capturedImageFile.getAbsolutePath(), activeInstance);
                                }
                            }
                            activeInstance.messageSent = true;
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, activeInstance.getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, activeInstance.getResources().getString(R.string.message_sent_successfully));
                            activeInstance.showMessageDialog(DIALOG_MESSAGE_SEND_SUCCESS, bundle);
                            RequestManager.getInstance().resetSendWallMessageService();
                            AnalyticsEvents.logMemberMsgSent(activeInstance, activeInstance.teamIds);
                            break;
                        }
                        default: {
                            Logger.logMessage(TAG, "onSendWallMessageSuccess(): Success Case: error case");

                            activeInstance.hideProgressIndicator();
                            RequestManager.getInstance().resetSendWallMessageService();
                            if (commonResponseObj.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponseObj.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponseObj.error.msg);

                                activeInstance.showMessageText(commonResponseObj.error.msg);
                            }
                            break;
                        }
                    }
                } else {
                    activeInstance.hideProgressIndicator();
                    RequestManager.getInstance().resetSendWallMessageService();
                }
            } else {
                // On an HTTP error the server's message is taken from the parsed error body when
                // it has one; otherwise the generic send-failed text is shown.
                activeInstance.hideProgressIndicator();
                RequestManager.getInstance().resetSendWallMessageService();
                if (apiResponse != null) {
                    Logger.logMessage(TAG, "onSendWallMessageSuccess(): Un-success Case: " + apiResponse.message());
                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                    if (commonResponse != null && commonResponse.error != null) {
                        Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                        Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                        activeInstance.showMessageText(commonResponse.error.msg);
                    } else {
                        activeInstance.showMessageRes(R.string.network_error_msg_send_failed);
                    }
                } else {
                    Logger.logMessage(TAG, "onSendWallMessageSuccess(): Un-success Case");
                    activeInstance.showMessageRes(R.string.network_error_msg_send_failed);
                }
            }
        }

        /**
         * cancel comes from call.isCanceled(); a cancelled call just hides progress, and any other
         * failure shows the send-failed dialog.
         */
        private void handleSendWallMessageFailure(boolean cancel) {

            if (activeInstance != null && activity == null) activeInstance.hideProgressIndicator();
            if (activity == null) return;

            Logger.logMessage(TAG, "onSendWallMessageFailure(): ERROR Case");

            activeInstance.hideProgressIndicator();
            if (!cancel) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activeInstance.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, activeInstance.getResources().getString(R.string.network_error_msg_send_failed));
                activeInstance.showMessageDialog(DIALOG_BASIC_OK, bundle);
            }
        }

        /**
         * Sends to the wall for activeInstance.teamIds, as a plain call or as a multipart call
         * when an image is attached.
         */
        public void sendWallMessage() {
            Logger.logMessage(TAG, "sendWallMessage()");
            if (!isNetworkAvailable()) return;

            activeInstance.showProgressIndicator();

            File attachedFile = null;
            //if there is already an attached image, create new File
            if (activeInstance.imagePath != null) {
                attachedFile = activeInstance.createImageFile();
                if (attachedFile == null) { // image creation failed
                    // On failure the attachment is dropped and progress hidden, and the no-SD-card
                    // dialog from createImageFile is joined by a toast.
                    ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
                    activeInstance.imagePath = null; // need to reset imagePath as image creation failed
                    activeInstance.hideProgressIndicator();
                    return;
                }
            }

            // Both branches enqueue on the same service; each callback removes its call from the
            // inherited networkCalls list before it dispatches.
            RequestManager.ChatMessageApi chatMessageApi = RequestManager.getInstance().sendWallMessageService(activity);
            if (attachedFile == null) {
                Call<CommonResponse> apiCall = chatMessageApi.sendWallMessage(activeInstance.teamIds, activeInstance.messageEditText.getText().toString());
                activeInstance.networkCalls.add(apiCall);
                // In this branch the copied value is always null, so a success never copies
                // anything to the gallery.
                final File finalAttachedFile = attachedFile;
                apiCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (activeInstance != null) {
                            activeInstance.networkCalls.remove(call);
                        }
                        handleSendWallMessageFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                        if (activeInstance != null) {
                            activeInstance.networkCalls.remove(call);
                        }
                        handleSendWallMessageSuccess(apiResponse, finalAttachedFile);
                    }
                });
            } else {
                // The image part is named chatImage; when no part can be built, progress is hidden
                // and nothing is sent, with no message.
                MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("chatImage", attachedFile);
                if (imagePart != null) {
                    Call<CommonResponse> apiCall = chatMessageApi.sendWallMessageWithImage(activeInstance.teamIds, activeInstance.messageEditText.getText().toString(), imagePart);
                    activeInstance.networkCalls.add(apiCall);
                    final File finalAttachedFile = attachedFile;
                    apiCall.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            if (activeInstance != null) {
                                activeInstance.networkCalls.remove(call);
                            }
                            handleSendWallMessageFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                            if (activeInstance != null) {
                                activeInstance.networkCalls.remove(call);
                            }
                            handleSendWallMessageSuccess(apiResponse, finalAttachedFile);
                        }
                    });
                } else {
                    activeInstance.hideProgressIndicator();
                }
            }

        }

        /**
         * Mirror of sendWallMessage that posts to activeInstance.chatId and routes results to the
         * comment handlers.
         */
        public void postComment() {
            Logger.logMessage(TAG, "postComment()");
            if (!isNetworkAvailable()) return;

            activeInstance.showProgressIndicator();

            File attachedFile = null;
            //if there is already an attached image, create new File
            if (activeInstance.imagePath != null) {
                attachedFile = activeInstance.createImageFile();
                if (attachedFile == null) { // image creation failed
                    ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
                    activeInstance.imagePath = null; // need to reset imagePath as image creation failed
                    activeInstance.hideProgressIndicator();
                    return;
                }
            }

            RequestManager.ChatMessageApi chatMessageApi = RequestManager.getInstance().sendWallMessageService(activity);
            if (attachedFile == null) {
                Call<CommonResponse> apiCall = chatMessageApi.postComment(activeInstance.chatId ,activeInstance.messageEditText.getText().toString());
                activeInstance.networkCalls.add(apiCall);
                final File finalAttachedFile = attachedFile;
                apiCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (activeInstance != null) {
                            activeInstance.networkCalls.remove(call);
                        }
                        handlePostCommentFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                        if (activeInstance != null) {
                            activeInstance.networkCalls.remove(call);
                        }
                        handlePostCommentSuccess(apiResponse, finalAttachedFile);
                    }
                });
            } else {
                MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("chatImage", attachedFile);
                if (imagePart != null) {
                    Call<CommonResponse> apiCall = chatMessageApi.postCommentWithImage(activeInstance.chatId ,activeInstance.messageEditText.getText().toString(), imagePart);
                    activeInstance.networkCalls.add(apiCall);
                    final File finalAttachedFile = attachedFile;
                    apiCall.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            if (activeInstance != null) {
                                activeInstance.networkCalls.remove(call);
                            }
                            handlePostCommentFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                            if (activeInstance != null) {
                                activeInstance.networkCalls.remove(call);
                            }
                            handlePostCommentSuccess(apiResponse, finalAttachedFile);
                        }
                    });
                } else {
                    activeInstance.hideProgressIndicator();
                }
            }

        }

        /**
         * Same rule as handleSendWallMessageFailure: detached or cancelled hides progress
         * silently, and any other failure shows the send-failed dialog.
         */
        private void handlePostCommentFailure(boolean cancel) {
            if (activeInstance != null && activity == null) activeInstance.hideProgressIndicator();
            if (activity == null) return;

            Logger.logMessage(TAG, "onPostCommentFailure(): ERROR Case");
            activeInstance.hideProgressIndicator();
            if (!cancel) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activeInstance.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, activeInstance.getResources().getString(R.string.network_error_msg_send_failed));
                activeInstance.showMessageDialog(DIALOG_BASIC_OK, bundle);
            }
        }

    }
}
