/*
 * Lets the user write event or admin notes for one schedule entry and attach either nothing, an
 * image, a document or a web link, then sends everything to the server. onCreate reads the
 * starting values from the intent or the saved state, and bindViews fills the views and picks the
 * first attachment type from them. Camera, gallery and file-picker results are only flagged in
 * onActivityResult and are processed in onResume, which updates the paths that updateAttachmentUI
 * previews. Saving runs validateAllFields, which builds a field map and an optional File and hands
 * them to the inner NoteUpdateHelper. The helper issues one request at a time and reports back
 * through dialogs only while an activity is attached to it.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ResponseParser;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddNotesAndAttachment extends BaseActivity {

    /**
     * Besides tagging log lines, TAG prefixes every extra, state and dialog key below. The same
     * keys are read from the launching intent and written to and read from the saved instance
     * state.
     */
    private static final String TAG = "AddNotesAndAttachment";
    /**
     * Request codes for startActivityForResult. onActivityResult compares against them to decide
     * which pending-result flag to raise for onResume.
     */
    private static final int GET_PHOTO_FROM_CAMERA = 1;
    private static final int GET_PHOTO_FROM_GALLERY = 2;
    private static final int SELECT_FILE = 3;
    /**
     * Keys shared by the launching intent and the saved state bundle, so onCreate reads both
     * sources the same way. The two weblink keys further down follow the same pattern.
     */
    private static final String STRING_EXTRA_NOTES = TAG + "#STRING_EXTRA_NOTES";
    private static final String STRING_EXTRA_ATTACHMENTS = TAG + "#STRING_EXTRA_ATTACHMENTS";
    private static final String STRING_EXTRA_SCHEDULE_ID = TAG + "#STRING_EXTRA_SCHEDULE_ID";
    private static final String BOOLEAN_EXTRA_IS_EDIT_MODE = TAG + "#BOOLEAN_EXTRA_IS_EDIT_MODE";
    private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String IS_ADMIN_NOTES = TAG + "#IS_ADMIN_NOTES";
    /**
     * Bundle keys read by showCustomDialog. Title and message must both be present or no dialog is
     * shown; the cancelable flag is optional and reads as false when absent.
     */
    private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
    private static final String IS_NOT_DIALOG_CANCELABLE = TAG + "#IS_NOT_DIALOG_CANCELABLE";
    /**
     * Dialog ids for showCustomDialog. They are a separate set from the request codes, so the value 1
     * appearing in both does not clash.
     */
    private static final int DIALOG_ID_NETWORK_ERROR = 1;
    /**
     * Dialog id for the save-success dialog, whose OK button sets RESULT_OK and finishes the
     * activity.
     */
    private static final int NOTES_SAVED_SUCCESSFULLY_DIALOG = 132;
    /**
     * Dialog id used by createImageFile when no temp file can be created. Its button only
     * dismisses the dialog.
     */
    private static final int WORK_FLOW_ERROR_DIALOG = 12;
    private static final String WEBLINK_TITLE = TAG + "#WEBLINK_TITLE";
    private static final String WEBLINK_URL = TAG + "#WEBLINK_URL";

    /**
     * Notes text taken from the intent or saved state and put into the note field once, in
     * bindViews. onSaveInstanceState writes this starting value back, not whatever the field holds
     * at that moment.
     */
    private String initialNotes;
    /**
     * Raw attachment string exactly as received, possibly null. It is saved so a recreated
     * activity splits it again into localImagePath or attachmentUrl. After a new file uploads
     * successfully, its cache entries are evicted.
     */
    private String initialAttachments;
    /**
     * Its only effect here is in validateAllFields, where edit mode allows saving with no
     * attachment and empty notes.
     */
    private boolean isEditMode;
    private EditText noteEditText;
    private ImageView attachmentImageView;
    private String attachmentUrl;
    /**
     * Sent to the server under "scheduleId" with every save.
     */
    private String scheduleId;
    /**
     * Passed unchanged to the licence checks done before the camera or gallery is opened.
     */
    private String teamIdsWithComma;

    /**
     * Starting weblink values from the intent or saved state. They are copied into the fields each
     * time Weblink is selected and are never updated from what the user types.
     */
    private String weblinkTitle;
    private String weblinkUrl;

    /**
     * Always this same activity. It is set in onCreate and again in onActivityResult, and the
     * inner helper and the anonymous callbacks reach the activity's fields and methods through it.
     */
    private AddNotesAndAttachment self;
    /**
     * Guard that turns a second save tap into a no-op while a request is pending. Every path in
     * NoteUpdateHelper that ends an attempt, whether by an early return, a missing part, a
     * response or a failure, clears it again.
     */
    private boolean isRequestInProgress = false;
    private boolean isAdminNotes;
    private NoteUpdateHelper noteUpdateHelper;


    private String localImagePath;

    /**
     * Binds the various interactive view elements of this activity
     */
    private void bindViews() {
        // Must run after setContentView and after onCreate has filled the fields, because
        // everything shown here comes from initialNotes, the weblink values and the two attachment
        // paths.
        Logger.logLine(TAG, "bindViews()");

        final Spinner attachmentTypeSelector;

        // Get the views
        noteEditText = findViewById(R.id.EditText_note_text);
        attachmentImageView = findViewById(R.id.ImageView_image);
        attachmentTypeSelector = findViewById(R.id.Spinner_attachment_type);

        self.noteEditText.setText(initialNotes);

        // Set listeners
        attachmentImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Spinner position 1 (Image) offers camera or gallery. Every other position opens
                // the document file picker.
                int position = attachmentTypeSelector.getSelectedItemPosition();
                if (position == 1) {
                    showImageUploadOptions();
                } else {
                    pickFileAttachment();
                }

            }
        });

        // Populate Spinner
        ArrayList<String> contents = new ArrayList<String>();
        // The order of these four entries defines the type codes used everywhere else: 0 None, 1
        // Image, 2 Document, 3 Weblink. currentAttachmentType, updateAttachmentUI and
        // validateAllFields all compare against these same numbers.
        contents.add(getString(R.string.none));
        contents.add(getString(R.string.image));
        contents.add(getString(R.string.document));
        contents.add(getString(R.string.web_link));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                contents);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        attachmentTypeSelector.setAdapter(adapter);

        // Create listener
        attachmentTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                UiUtils.hideKeyboardAndRestore(AddNotesAndAttachment.this, noteEditText);

                // Set spinner
                attachmentTypeSelector.setSelection(position);

                // Reselecting the current type returns early, so the weblink fields are not
                // cleared and refilled and the preview is not reloaded. Because
                // currentAttachmentType starts at 0, an initial selection of None also stops here.
                if (position == currentAttachmentType) {
                    currentAttachmentType = position;
                    return;
                }

                // The type is stored before branching because updateAttachmentUI, called in the
                // Image or Document branch, decides what to show from this field.
                currentAttachmentType = position;

                if (position == 0) {
                    // NONE
                    showWeblinkContainerUi(false);
                    showFileAttachmentContainerUi(false);
                } else if (position == 3) {
                    // WEBLINK
                    showFileAttachmentContainerUi(false);
                    // showWeblinkContainerUi(true) empties both fields, so the stored starting
                    // values are put back right after it. Anything typed before switching to
                    // another type and back is replaced by those values.
                    showWeblinkContainerUi(true);

                    ((EditText) findViewById(R.id.EditText_link_title)).setText(weblinkTitle);
                    ((EditText) findViewById(R.id.EditText_weblink)).setText(weblinkUrl);
                } else {
                    // Image or Document
                    showWeblinkContainerUi(false);
                    showFileAttachmentContainerUi(true);
                    // Redraws the preview for the new type: localImagePath for Image (1),
                    // attachmentUrl for Document (2).
                    updateAttachmentUI();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        final EditText linkTitleEditText = (EditText) findViewById(R.id.EditText_link_title);
        final EditText weblinkEditText = (EditText) findViewById(R.id.EditText_weblink);
        final TextView testWebLinkView = (TextView) findViewById(R.id.TextView_test_web_link);

        // The starting type is chosen in priority order. A non-empty weblink URL means Weblink.
        // Otherwise, no image path and no document path means None, an image path means Image, and
        // anything else means Document. For example, an intent carrying both an attachment and a
        // weblink URL opens on Weblink.
        if (!TextUtils.isEmpty(weblinkUrl)) {
            // WEBLINK
            attachmentTypeSelector.setSelection(3);
            showFileAttachmentContainerUi(false);
            // This call clears both link fields, which is why they are set again on the next two
            // lines.
            showWeblinkContainerUi(true);

            linkTitleEditText.setText(weblinkTitle);
            weblinkEditText.setText(weblinkUrl);
        } else {

            showWeblinkContainerUi(false);

            if (TextUtils.isEmpty(localImagePath) && TextUtils.isEmpty(attachmentUrl)) {
                // NONE
                attachmentTypeSelector.setSelection(0);
                showFileAttachmentContainerUi(false);
            } else {
                showFileAttachmentContainerUi(true);
                if (!TextUtils.isEmpty(localImagePath)) {
                    // Image
                    attachmentTypeSelector.setSelection(1);
                } else {
                    // Document
                    attachmentTypeSelector.setSelection(2);
                }
            }
        }

        // The watcher is added only after the fields were filled above, so it does not fire for
        // the prefilled link. The visibility check just after it covers that case.
        weblinkEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The link is trimmed before the test, so a field holding only spaces still hides
                // the test-link control.
                String link = s.toString().trim();
                if (!TextUtils.isEmpty(link)) {
                    testWebLinkView.setVisibility(View.VISIBLE);
                } else {
                    testWebLinkView.setVisibility(View.GONE);
                }
            }
        });

        // showWeblinkContainerUi hides the test-link view unconditionally, and the watcher missed
        // the prefilled text, so the view is revealed here when a link was already present.
        if (!TextUtils.isEmpty(weblinkEditText.getText().toString().trim())) {
            testWebLinkView.setVisibility(View.VISIBLE);
        }

        testWebLinkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String link = weblinkEditText.getText().toString().trim();
                if (TextUtils.isEmpty(link)) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getString(R.string.please_enter) + " "
                            + getString(R.string.web_link));
                    showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
                    weblinkEditText.requestFocus();
                    return;
                }

                // matches() requires the whole trimmed string to fit Patterns.WEB_URL, not just
                // some part of it. validateAllFields repeats the same check before saving.
                Matcher urlMatcher = Patterns.WEB_URL.matcher(link);
                boolean isValidUrl = urlMatcher.matches();
                if (!isValidUrl) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getString(R.string.please_enter_valid_url));
                    showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
                    weblinkEditText.requestFocus();
                    return;
                }

                Intent intent = new Intent(AddNotesAndAttachment.this, CustomWebViewActivity.class);
                // The link is lowercased with the default locale before it is opened, the same
                // transform validateAllFields applies to the URL it saves. The extra keys are the
                // ones CustomWebViewActivity reads.
                intent.putExtra("CustomWebviewFragment#web_url", link.toLowerCase(Locale.getDefault()));
                intent.putExtra("CustomWebviewFragment#title", getString(R.string.web_link));
                intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.ImageView_web_link_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getString(R.string.weblink_hint_dlg_msg));

                showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
            }
        });

        // To hide keyboard on touch
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(AddNotesAndAttachment.this, noteEditText);
                return false;
            }
        });

        // Draws the preview for whatever currentAttachmentType holds when bindViews finishes.
        updateAttachmentUI();
        UiUtils.hideKeyboardAndRestore(AddNotesAndAttachment.this, noteEditText);
    }


    /**
     * Only toggles the visibility of the preview frame. localImagePath and attachmentUrl are left
     * untouched.
     */
    void showFileAttachmentContainerUi(boolean show) {
        Logger.logLine(TAG, "showFileAttachmentContainerUi()");

        findViewById(R.id.frame_layout_image).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the weblink labels, fields and info icon together. The test-link view is
     * hidden in both cases and reappears only through the text watcher or the check in bindViews.
     * Showing also clears both fields, so callers must set values after calling this, not before.
     */
    void showWeblinkContainerUi(boolean show) {
        final EditText linkTitleEditText = (EditText) findViewById(R.id.EditText_link_title);
        final EditText weblinkEditText = (EditText) findViewById(R.id.EditText_weblink);

        findViewById(R.id.TextView_link_title).setVisibility(show ? View.VISIBLE : View.GONE);
        linkTitleEditText.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.TextView_weblink).setVisibility(show ? View.VISIBLE : View.GONE);
        weblinkEditText.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.TextView_test_web_link).setVisibility(View.GONE);
        findViewById(R.id.ImageView_web_link_info).setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            weblinkEditText.setText(null);
            linkTitleEditText.setText(null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");

        this.self = this;
        this.activityResultIntent = data;

        // Re-points self and the helper's host at this instance before any pending result is
        // handled.
        getNoteUpdateHelper().setHostActivity(this);

        if (self != null) {
            self.hideProgressIndicator();

            if (requestCode == GET_PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
                hasPendingCameraResult = true;
            } else if (requestCode == GET_PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
                hasPendingGalleryResult = true;
            } else if (requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK) {
                hasPendingFilePickerResult = true;
            }
        }

        // super is called after the flags are set.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine(TAG, "onCreate()");

        setContentView(R.layout.activity_add_notes_and_attachment);
        this.self = this;
        // Created eagerly here; getNoteUpdateHelper would also create it on demand.
        this.noteUpdateHelper = new NoteUpdateHelper();

        String attachment = null;
        // A fresh start reads the intent, while a recreation reads the bundle written by
        // onSaveInstanceState under the same keys. An intent with no extras leaves every field
        // null or false, so the screen opens empty on None.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                initialNotes = intent.getStringExtra(STRING_EXTRA_NOTES);
                attachment = intent.getStringExtra(STRING_EXTRA_ATTACHMENTS);
                scheduleId = intent.getStringExtra(STRING_EXTRA_SCHEDULE_ID);
                isEditMode = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_EDIT_MODE, false);
                teamIdsWithComma = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                isAdminNotes = intent.getBooleanExtra(IS_ADMIN_NOTES, false);
                weblinkTitle = intent.getStringExtra(WEBLINK_TITLE);
                weblinkUrl = intent.getStringExtra(WEBLINK_URL);
            }
        } else {
            initialNotes = savedInstanceState.getString(STRING_EXTRA_NOTES);
            attachment = savedInstanceState.getString(STRING_EXTRA_ATTACHMENTS);
            scheduleId = savedInstanceState.getString(STRING_EXTRA_SCHEDULE_ID);
            isEditMode = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_EDIT_MODE);
            teamIdsWithComma = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            isAdminNotes = savedInstanceState.getBoolean(IS_ADMIN_NOTES);
            weblinkUrl = savedInstanceState.getString(WEBLINK_URL);
            weblinkTitle = savedInstanceState.getString(WEBLINK_TITLE);

        }

        // A null or empty attachment leaves both paths null. Otherwise the type code sends the
        // string to exactly one of localImagePath or attachmentUrl, which later decides between
        // Image and Document in bindViews.
        if (!TextUtils.isEmpty(attachment)) {
            // Type code 8 marks an image; anything else is treated as a document
            int type = FileSystemHelper.getFileTypeCode(attachment);
            if (type == 8) {
                localImagePath = attachment;
            } else {
                attachmentUrl = attachment;
            }
        }
        // The raw value is kept even when null, so onSaveInstanceState can round-trip it and the
        // success handlers can evict its cached copy.
        initialAttachments = attachment;


        // Needs every field read above, and must come before the title and label are set, since it
        // is what populates the views.
        this.bindViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // isAdminNotes also decides, in validateAllFields, which field names are sent and which
        // helper method is called.
        if (isAdminNotes) {
            getSupportActionBar().setTitle(R.string.admin_notes_and_attachment);
            ((TextView) findViewById(R.id.TextView_note_label)).setText(R.string.admin_notes);
        } else {
            getSupportActionBar().setTitle(R.string.event_detail_and_attachment);
            ((TextView) findViewById(R.id.TextView_note_label)).setText(R.string.event_notes);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        // Clearing first stops the items from being added twice if the menu is built again.
        menu.clear();
        getMenuInflater().inflate(R.menu.add_note_and_attachment_menu, menu);

        // The save item uses a custom action view, so taps on that view do not reach
        // onOptionsItemSelected by themselves. The listener forwards them with
        // performIdentifierAction, which ends in onOptionsItemSelected with the save id and from
        // there in validateAllFields.
        View saveNoteView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_save_note_and_attachment));

        ((TextView) saveNoteView.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));

        saveNoteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                menu.performIdentifierAction(R.id.menu_save_note_and_attachment, 0);

            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");

        // The first Search press and a long Menu press are swallowed. The first Back press sets
        // RESULT_OK only after a successful save, finishes, and still passes the key on to super.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // notesSaved becomes true only when the server answers with status 200, so leaving
            // without a successful save leaves the result unset.
            if (notesSaved) {
                self.setResult(Activity.RESULT_OK);
            }
            this.finish();

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");

        switch (menuItem.getItemId()) {

            case android.R.id.home:

                // The up button behaves like Back: RESULT_OK only after a successful save, then
                // finish.
                if (notesSaved) {
                    self.setResult(Activity.RESULT_OK);
                }

                this.finish();
                break;

            case R.id.menu_save_note_and_attachment:
                validateAllFields();
                break;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        Logger.logLine(TAG, "onPause()");

        // The tracked dialog is dismissed so none stays on screen while the activity is paused.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // With no host attached, any response that arrives while paused only clears the progress
        // indicator and the in-progress flag, and shows no dialog. onResume attaches the activity
        // again.
        getNoteUpdateHelper().setHostActivity(null);

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        Logger.logLine(TAG, "onResume()");

        // The host is attached again before pending results are processed, so dialogs raised from
        // here can appear.
        getNoteUpdateHelper().setHostActivity(this);

        // Each flag is cleared before its work starts, so a second onResume does not repeat the
        // work. At most one branch runs per resume.
        if (hasPendingCameraResult) {
            hasPendingCameraResult = false;

            // The photo is looked up by asking createImageFile again, so this relies on
            // getTempFile returning the same path that was handed to the camera in
            // takePhotoWithCamera. A null file leaves no image.
            File file = createImageFile();
            if (file != null) {
                MediaUtils.processImageFile(file, self);
                // The JPEG is processed first and then handed to the media scanner, so the scanner
                // indexes the final file.
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);

                localImagePath = file.getPath();
            } else {
                localImagePath = null;
            }

            // Set even when the path ended up null; validateAllFields then reports a missing
            // attachment instead of uploading.
            hasNewLocalFile = true;
            updateAttachmentUI();
        } else if (hasPendingGalleryResult) {
            hasPendingGalleryResult = false;

            File tempFile = null;
            Uri data = activityResultIntent.getData();
            if (data != null) {
                try {
                    tempFile = createImageFile();
                    if (tempFile != null) {
                        // Copy image to temp file
                        InputStream imageStream = self.getContentResolver().openInputStream(data);
                        // The picked image is copied out of the content provider into the app's
                        // temp file, so later processing and the upload work on a plain File path.
                        FileSystemHelper.copyStreamToFile(imageStream, tempFile.getPath());

                        MediaUtils.processImageFile(tempFile, self);

                        localImagePath = tempFile.getPath();
                    } else {
                        localImagePath = null;
                    }

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                    localImagePath = null;
                } catch (Exception e) {
                    Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                    localImagePath = null;
                }
            } else {
                localImagePath = null;
            }

            hasNewLocalFile = true;
            updateAttachmentUI();
        } else if (hasPendingFilePickerResult) {
            hasPendingFilePickerResult = false;

            // The picker returns the chosen path under the same extra key that pickFileAttachment
            // uses to pass the starting directory.
            attachmentUrl = activityResultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
            // Marks the document as newly picked, so validateAllFields will upload it as a file.
            hasNewFilePath = true;
            updateAttachmentUI();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onSaveInstanceState ");

        // Only the starting values are saved. Paths picked during this session and the current
        // text of the fields are not written here.
        savedInstanceState.putString(STRING_EXTRA_NOTES, initialNotes);
        savedInstanceState.putString(STRING_EXTRA_ATTACHMENTS, initialAttachments);
        savedInstanceState.putString(STRING_EXTRA_SCHEDULE_ID, scheduleId);
        savedInstanceState.putBoolean(BOOLEAN_EXTRA_IS_EDIT_MODE, isEditMode);
        savedInstanceState.putBoolean(IS_ADMIN_NOTES, isAdminNotes);
        savedInstanceState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamIdsWithComma);
        savedInstanceState.putString(WEBLINK_TITLE, weblinkTitle);
        savedInstanceState.putString(WEBLINK_URL, weblinkUrl);

        super.onSaveInstanceState(savedInstanceState);
    }


    private void takePhotoWithCamera() {

        // The licence check runs before any permission prompt; if it fails, the method returns
        // with no further action here.
        if (!LicenceManager.checkFeatureAvailable(self, "attachments", teamIdsWithComma)) {
            return;
        }

        // Permission for camera
        checkPermissionAndRun(
                R.string.permission_for_camera,
                R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera,
                Manifest.permission.CAMERA,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {

                        // Permission for storage
                        checkPermissionAndRun(
                                R.string.permission_for_storage,
                                R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The output file must exist before launching, because the
                                        // camera app writes the photo into it. If it is null,
                                        // createImageFile has already shown its error and the
                                        // camera is not launched.
                                        File file = createImageFile();

                                        if (file != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                Uri fileUri = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                            } else {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                            }
                                            startActivityForResult(intent, GET_PHOTO_FROM_CAMERA);
                                        }
                                    }

                                    @Override
                                    public void onDenied() {

                                    }
                                }
                        );
                    }

                    @Override
                    public void onDenied() {

                    }
                }
        );

    }


    /**
     * These two flags gate uploading in validateAllFields. Only a path picked in this session is
     * sent as a File; otherwise an existing attachment is left as it is and no file goes to the
     * server.
     */
    private boolean hasNewLocalFile;
    private boolean hasNewFilePath;
    /**
     * Set after a status 200 response. Back and up read it to decide whether to return RESULT_OK.
     */
    private boolean notesSaved;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    /**
     * The shared ImageLoader singleton is fetched lazily and then cached in the field.
     */
    private ImageLoader getImageLoader() {

        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused. A single placeholder covers loading, empty URI and failure; results
     * are cached in memory and on disk and decoded as ARGB_8888.
     */
    private DisplayImageOptions getDisplayImageOptions() {

        if (displayImageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_picture);
            builder.showImageForEmptyUri(R.drawable.ic_action_picture);
            builder.showImageOnFail(R.drawable.ic_action_picture);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayImageOptions = builder.build();
        }

        return displayImageOptions;
    }

    /**
     * Returns the helper that sends note and attachment updates, creating it if needed.
     */
    private NoteUpdateHelper getNoteUpdateHelper() {
        if (noteUpdateHelper == null) {
            noteUpdateHelper = new NoteUpdateHelper();
        }
        return noteUpdateHelper;
    }

    private void pickImageFromGallery() {

        if (!LicenceManager.checkFeatureAvailable(self, "attachments", teamIdsWithComma)) {
            return;
        }

        // Permission for Storage
        checkPermissionAndRun(
                R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, GET_PHOTO_FROM_GALLERY);
                    }

                    @Override
                    public void onDenied() {

                    }
                }
        );

    }

    private File createImageFile() {

        // A null temp file shows the no-SD-card dialog and returns null. Every caller checks for
        // null before using the result.
        File file = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
        if(file != null){
            return file;
        }

        Bundle bundle = new Bundle(2);
        bundle.putString(DIALOG_TITLE, self.getResources().getString(R.string.app_name));
        bundle.putString(DIALOG_MESSAGE, self.getResources().getString(R.string.dialog_message_no_sd_card));
        showCustomDialog(WORK_FLOW_ERROR_DIALOG, bundle);

        return null;
    }

    /**
     * Extensions offered to FilePickerActivity; the picker receives them as a list under its
     * ACCEPTED_FILE_EXTENSIONS extra.
     */
    private static final String PDF_EXTENSION = "pdf";
    private static final String DOC_EXTENSION = "doc";
    private static final String DOCX_EXTENSION = "docx";
    private static final String TXT_EXTENSION = "txt";
    private static final String CSV_EXTENSION = "csv";
    private static final String ZIP_EXTENSION = "zip";
    private static final String XLS_EXTENSION = "xls";
    private static final String XLSX_EXTENSION = "xlsx";

    private void pickFileAttachment() {

        // Permission for Storage
        checkPermissionAndRun(
                R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {

                        Intent intent = new Intent(AddNotesAndAttachment.this, FilePickerActivity.class);
                        ArrayList<String> acceptedFileExtensions = new ArrayList<>();
                        acceptedFileExtensions.add(PDF_EXTENSION);
                        acceptedFileExtensions.add(DOC_EXTENSION);
                        acceptedFileExtensions.add(DOCX_EXTENSION);
                        acceptedFileExtensions.add(TXT_EXTENSION);
                        acceptedFileExtensions.add(CSV_EXTENSION);
                        acceptedFileExtensions.add(ZIP_EXTENSION);
                        acceptedFileExtensions.add(XLS_EXTENSION);
                        acceptedFileExtensions.add(XLSX_EXTENSION);
                        intent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", acceptedFileExtensions);

                        // A starting directory is passed only when external storage is mounted and
                        // the helper reports storage permission; otherwise no starting path is
                        // sent at all.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                                && FileSystemHelper.hasStoragePermission()) {
                            final File root = new File(Environment.getExternalStorageDirectory(), ""); // External storage
                            intent.putExtra("FilePickerActivity#FILE_PATH", root.getPath());
                        }

                        startActivityForResult(intent, SELECT_FILE);
                    }

                    @Override
                    public void onDenied() {

                    }
                }
        );

        return;
    }

    /**
     * Shows one alert built from the bundle's title and message. The id picks the button:
     * DIALOG_ID_NETWORK_ERROR and WORK_FLOW_ERROR_DIALOG get an OK that only dismisses,
     * NOTES_SAVED_SUCCESSFULLY_DIALOG gets an OK that also sets RESULT_OK and finishes, and any
     * other id gets no button. A null bundle or a missing title or message key shows nothing.
     */
    private void showCustomDialog(int id, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // When IS_NOT_DIALOG_CANCELABLE is absent it reads as false, which leaves the builder
        // cancelable.
        alertDialogBuilder.setCancelable(!bundle.getBoolean(IS_NOT_DIALOG_CANCELABLE));
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Search presses are consumed while a dialog is up; every other key falls through
                // to default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        alertDialogBuilder.setTitle(bundle.getString(DIALOG_TITLE));
        alertDialogBuilder.setMessage(bundle.getString(DIALOG_MESSAGE));

        switch (id) {

            case DIALOG_ID_NETWORK_ERROR:
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.dismiss();
                    }
                });
                break;

            case WORK_FLOW_ERROR_DIALOG:
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        alertDialog.dismiss();
                    }
                });
                break;

            case NOTES_SAVED_SUCCESSFULLY_DIALOG:

                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        alertDialog.dismiss();
                        self.setResult(Activity.RESULT_OK);
                        self.finish();

                    }
                });
                break;

            default:
                break;

        }

        // The previous dialog is dismissed first, so alertDialog always refers to the one on
        // screen, the same one the button handlers above dismiss.
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }


    private void showImageUploadOptions() {
        Logger.logLine(TAG, "showImageUploadOptions()");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        Resources resources = this.getResources();
        final CharSequence[] items;
        // Without a camera the only item is Gallery. The check below then skips the chooser and
        // opens the gallery directly; with a camera, the chooser lists Camera and Gallery.
        if (!UiUtils.hasCamera(self)) {
            items = new String[]{resources.getString(R.string.gallery)};
        } else {
            items = new String[]{resources.getString(R.string.camera), resources.getString(R.string.gallery)};
        }

        if (!UiUtils.hasCamera(self)
                && items.length == 1
                && items[0].equals(resources.getString(R.string.gallery))) {
            pickImageFromGallery();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(self);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.add_picture_via);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();

                    // The tapped item is identified by comparing its label with the string
                    // resources, not by its index.
                    if (items[item].equals(getResources().getString(R.string.camera))) {
                        takePhotoWithCamera();
                    } else if (items[item].equals(getResources().getString(R.string.gallery))) {
                        pickImageFromGallery();
                    }
                }
            });

            this.alertDialog = builder.create();
            this.alertDialog.setCanceledOnTouchOutside(true);
            this.alertDialog.show();
        }
    }


    /**
     * Draws the preview for currentAttachmentType. Document (2) loads attachmentUrl through
     * loadImage, and Image (1) loads localImagePath with a progress bar. None (0) and Weblink (3)
     * leave the view alone, and an empty path shows the "add" drawable instead.
     */
    private void updateAttachmentUI() {

        Logger.logLine(TAG, "updateAttachmentUI()");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_image_load);
        progressBar.setVisibility(View.GONE);


        if (currentAttachmentType == 2) {
            if (!TextUtils.isEmpty(attachmentUrl)) {

                if (!attachmentUrl.contains("http://")
                        && !attachmentUrl.contains("https://")
                        && !attachmentUrl.contains("file://")) {

                    attachmentUrl = "file://" + attachmentUrl;
                }

                // Drop any cached copy of this image before loading it again
                try {
                    com.nostra13.universalimageloader.cache.disc.DiskCache cache = getImageLoader().getDiskCache();
                    if (cache != null) {
                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentUrl, cache);
                    }

                    com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
                    if (memcache != null) {
                        MemoryCacheUtils.removeFromCache(attachmentUrl, memcache);
                    }
                } catch (Exception e) {
                    Logger.recordMessage(TAG, "updateAttachmentUI(): " + e);
                }


                loadImage(this, attachmentImageView, getImageLoader(), null, getDisplayImageOptions(), attachmentUrl, false);

            } else {
                attachmentImageView.setImageResource(R.drawable.ic_action_new_dark);
            }
        } else {
            if (currentAttachmentType == 1) {
                if (!TextUtils.isEmpty(localImagePath)) {

                    // Same scheme rule as the document branch, applied to the image path.
                    if (!localImagePath.contains("http://")
                            && !localImagePath.contains("https://")
                            && !localImagePath.contains("file://")) {

                        localImagePath = "file://" + localImagePath;
                    }

                    // Drop any cached copy of this image before loading it again
                    try {
                        com.nostra13.universalimageloader.cache.disc.DiskCache cache = getImageLoader().getDiskCache();
                        if (cache != null) {
                            com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(localImagePath, cache);
                        }

                        com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
                        if (memcache != null) {
                            MemoryCacheUtils.removeFromCache(localImagePath, memcache);
                        }
                    } catch (Exception e) {
                        Logger.recordMessage(TAG, "updateAttachmentUI(): " + e);
                    }


                    // The progress bar is shown for the load and hidden in every end state:
                    // complete, failed or cancelled. Each callback first returns early if the view
                    // or its context is gone.
                    progressBar.setVisibility(View.VISIBLE);
                    ImageViewAware imageViewAware = new ImageViewAware(attachmentImageView, false);
                    getImageLoader().displayImage(localImagePath, imageViewAware, getDisplayImageOptions(),
                            new ImageFailListener(this, imageViewAware) {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (view == null || view.getContext() == null) {
                                        return;
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                }


                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // The parent handlers of ImageFailListener run first, so its
                                    // own failure and cancel handling is kept.
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view == null || view.getContext() == null) {
                                        return;
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view == null || view.getContext() == null) {
                                        return;
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                } else {
                    attachmentImageView.setImageResource(R.drawable.ic_action_new_dark);
                }
            }
        }

    }

    /**
     * Checks the fields for the current type, builds the request map and picks the optional file
     * to upload, then passes both to the helper. Every failed check shows a dialog and returns
     * before anything is sent.
     */
    private void validateAllFields() {
        Logger.logLine(TAG, "validateAllFields()");

        Resources resources;
        String notesText = noteEditText.getText().toString().trim();
        EditText linkTitleEditText = (EditText) findViewById(R.id.EditText_link_title);
        EditText weblinkEditText = (EditText) findViewById(R.id.EditText_weblink);

        Bundle bundle;
        File notesAttachment = null;

        HashMap<String, String> hashMap = new HashMap<String, String>();

        // With None, a new note needs some text. In edit mode, empty notes are allowed, which lets
        // a saved note be cleared.
        if (currentAttachmentType == 0) {
            if (!isEditMode && TextUtils.isEmpty(notesText)) {

                bundle = new Bundle(2);
                resources = getResources();
                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.please_select_notes_or_attachment_or_weblink));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
                return;
            }
        } else if (currentAttachmentType == 3) {
            //Check Web Link Title
            if (TextUtils.isEmpty(linkTitleEditText.getText().toString().trim())) {
                bundle = new Bundle(2);
                resources = getResources();
                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.please_enter_web_link_title));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
                linkTitleEditText.requestFocus();
                return;
            }

            //Check Web Link
            String link = weblinkEditText.getText().toString().trim();
            if (TextUtils.isEmpty(link)) {
                bundle = new Bundle(2);
                resources = getResources();
                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.please_enter_web_link));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
                weblinkEditText.requestFocus();
                return;
            }

            Matcher urlMatcher = Patterns.WEB_URL.matcher(link);
            boolean isValidUrl = urlMatcher.matches();
            if (!isValidUrl) {
                Bundle dialogArgs = new Bundle(2);
                dialogArgs.putString(DIALOG_TITLE, getString(R.string.app_name));
                dialogArgs.putString(DIALOG_MESSAGE, getString(R.string.please_enter_valid_url));
                showCustomDialog(DIALOG_ID_NETWORK_ERROR, dialogArgs);
                weblinkEditText.requestFocus();
                return;
            }
        } else if (currentAttachmentType == 2) {
            // Only null counts as missing here; it is checked before anything is uploaded.
            if (attachmentUrl == null) {
                Bundle dialogArgs = new Bundle(2);
                Resources res = getResources();
                dialogArgs.putString(DIALOG_TITLE, res.getString(R.string.app_name));
                dialogArgs.putString(DIALOG_MESSAGE, res.getString(R.string.please_select_attachment));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, dialogArgs);
                return;
            }

            if (hasNewFilePath) {
                String file = attachmentUrl;
                if (file.contains("file://")) {
                    file = attachmentUrl.substring(7, attachmentUrl.length());
                }
                notesAttachment = new File(file);
            }
        } else {
            // This branch is type 1 (Image): a missing path stops the save, and a path from this
            // session becomes the upload file, stripped the same way as a document path.
            if (localImagePath == null) {
                Bundle dialogArgs = new Bundle(2);
                Resources res = getResources();
                dialogArgs.putString(DIALOG_TITLE, res.getString(R.string.app_name));
                dialogArgs.putString(DIALOG_MESSAGE, res.getString(R.string.please_select_attachment));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, dialogArgs);
                return;
            }

            if (hasNewLocalFile) {
                String file = localImagePath;
                if (file.contains("file://")) {
                    file = localImagePath.substring(7, localImagePath.length());
                }
                notesAttachment = new File(file);
            }
        }

        // scheduleId goes into the map for both note kinds.
        hashMap.put("scheduleId", scheduleId);

        // Admin notes use their own field names. Weblink sends a title, a lowercased URL and
        // removeAttachment "true". None sends blank link fields and removeAttachment "true". Image
        // and Document send blank link fields without removeAttachment, so the server attachment
        // is only replaced when a file is uploaded.
        if (isAdminNotes) {
            hashMap.put("adminNotes", notesText);

            if (currentAttachmentType == 3) {
                hashMap.put("adminNotesWeblinkTitle", linkTitleEditText.getText().toString().trim());
                hashMap.put("adminNotesWeblinkUrl", weblinkEditText.getText().toString().trim().toLowerCase(Locale.getDefault()));

                hashMap.put("removeAttachment", "true");
            } else {
                if (currentAttachmentType == 0) {
                    hashMap.put("adminNotesWeblinkTitle", "");
                    hashMap.put("adminNotesWeblinkUrl", "");
                    hashMap.put("removeAttachment", "true");
                } else if (currentAttachmentType == 2 || currentAttachmentType == 1) {
                    hashMap.put("adminNotesWeblinkTitle", "");
                    hashMap.put("adminNotesWeblinkUrl", "");
                }
            }

            // The helper's in-progress guard ignores this call if an earlier save has not
            // finished.
            getNoteUpdateHelper().updateAdminNoteAndAttachment(hashMap, notesAttachment);
        } else {
            // Regular notes follow the same rules per type as the admin branch above, under the
            // notes field names.
            hashMap.put("notes", notesText);

            if (currentAttachmentType == 3) {
                hashMap.put("notesWeblinkTitle", linkTitleEditText.getText().toString().trim());
                hashMap.put("notesWeblinkUrl", weblinkEditText.getText().toString().trim().toLowerCase(Locale.getDefault()));

                hashMap.put("removeAttachment", "true");
            } else {
                if (currentAttachmentType == 0) {
                    hashMap.put("notesWeblinkTitle", "");
                    hashMap.put("notesWeblinkUrl", "");
                    hashMap.put("removeAttachment", "true");
                } else if (currentAttachmentType == 2 || currentAttachmentType == 1) {
                    hashMap.put("notesWeblinkTitle", "");
                    hashMap.put("notesWeblinkUrl", "");
                }
            }

            getNoteUpdateHelper().updateNoteAndAttachment(hashMap, notesAttachment);
        }
    }


    private Intent activityResultIntent;
    private boolean hasPendingFilePickerResult;
    private boolean hasPendingCameraResult;
    private boolean hasPendingGalleryResult;
    /**
     * Type code of the current spinner selection: 0 None, 1 Image, 2 Document, 3 Weblink. It
     * starts at 0 and is changed only in the spinner listener.
     */
    private int currentAttachmentType; // Weblink = 3
    /**
     * The current alert dialog.
     */
    private AlertDialog alertDialog;


    /**
     * Sends note updates for the activity and handles their responses. As an inner class it
     * changes the activity's state through self, and it shows dialogs only while hostActivity is
     * set, which onResume and onActivityResult do and onPause undoes. A response that arrives with
     * no host only resets the in-progress flag and the progress indicator.
     */
    public class NoteUpdateHelper {

        private Activity hostActivity;

        public NoteUpdateHelper() {
        }

        /**
         * False when no host is attached. When the host is offline, it also clears the progress
         * indicator and the in-progress flag and shows the network dialog before returning false,
         * so callers only need to return.
         */
        private boolean isNetworkAvailable() {

            if (hostActivity == null) {
                return false;
            }

            boolean networkAvailable = NetworkUtils.isNetworkAvailable(hostActivity);

            if (!networkAvailable) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                self.hideProgressIndicator();
                self.isRequestInProgress = false;

                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE,
                        hostActivity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE,
                        hostActivity.getResources().getString(R.string.network_not_available_msg));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);

                return false;
            } else {
                return true;
            }
        }

        public void setHostActivity(Activity hostActivity) {
            this.hostActivity = hostActivity;
        }

        /**
         * Runs the guard, host and network checks, shows progress, then sends either a multipart
         * request with the file or a plain one. The result goes to onUpdateAdminNoteSuccess or
         * onUpdateAdminNoteFailure.
         */
        public void updateAdminNoteAndAttachment(HashMap<String, String> bodyMap, final File adminNoteAttachment) {
            Logger.logLine(TAG, "updateAdminNoteAndAttachment()");

            // Check-and-set of the shared flag; a call made while another is pending returns
            // without touching it.
            if (!self.isRequestInProgress) {
                self.isRequestInProgress = true;
            } else {
                return;
            }

            if (hostActivity == null) {
                self.isRequestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                self.isRequestInProgress = false;
                return;
            }

            self.showProgressIndicator();

            // The service comes from RequestManager, and each handler calls
            // resetUpdateNotesAndAttachmentService once the response or failure arrives.
            RequestManager.ScheduleNotesApi notesService = RequestManager.getInstance().getUpdateNotesAndAttachmentService(hostActivity);
            Call<CommonResponse> call = null;
            final File finalAdminNoteAttachment = adminNoteAttachment;

            if (adminNoteAttachment != null) {
                // The file is sent under the "adminNotesAttachment" field. If no part can be
                // built, the attempt ends here with progress hidden and the flag cleared, and no
                // message is shown.
                MultipartBody.Part body = FileSystemHelper.buildMultipartPart("adminNotesAttachment", adminNoteAttachment);
                if (body != null) {
                    call = notesService.updateAdminNotesWithAttachment(UiUtils.removeNullValues(bodyMap), body);
                    // Each call is added to the activity's networkCalls list before it is enqueued
                    // and removed again in both callbacks, so the list holds only pending calls.
                    self.networkCalls.add(call);
                    call.enqueue(new Callback<CommonResponse>() {

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            if (self != null) {
                                self.networkCalls.remove(call);
                            }
                            onUpdateAdminNoteSuccess(response, finalAdminNoteAttachment);
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                            if (self != null) {
                                self.networkCalls.remove(call);
                            }
                            // isCanceled lets the failure handler stay silent for a call that was
                            // cancelled rather than one that failed.
                            AddNotesAndAttachment.NoteUpdateHelper.this.onUpdateAdminNoteFailure(call.isCanceled());
                        }
                    });
                } else {
                    self.hideProgressIndicator();
                    self.isRequestInProgress = false;
                }

            } else {
                // With no file to upload, the text-only endpoint is used. The same map decides
                // what happens to a weblink or an existing attachment.
                call = notesService.updateAdminNotes(UiUtils.removeNullValues(bodyMap));
                self.networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (self != null) {
                            self.networkCalls.remove(call);
                        }
                        onUpdateAdminNoteSuccess(response, null);
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if (self != null) {
                            self.networkCalls.remove(call);
                        }
                        AddNotesAndAttachment.NoteUpdateHelper.this.onUpdateAdminNoteFailure(call.isCanceled());
                    }
                });
            }
        }

        /**
         * Same flow as updateAdminNoteAndAttachment, with the regular notes endpoints and the file
         * sent under "notesAttachment".
         */
        public void updateNoteAndAttachment(HashMap<String, String> bodyMap, final File notesAttachment) {
            Logger.logLine(TAG, "updateNoteAndAttachment()");

            if (!self.isRequestInProgress) {
                self.isRequestInProgress = true;
            } else {
                return;
            }

            if (hostActivity == null) {
                self.isRequestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                self.isRequestInProgress = false;
                return;
            }

            self.showProgressIndicator();

            RequestManager.ScheduleNotesApi notesService = RequestManager.getInstance().getUpdateNotesAndAttachmentService(hostActivity);
            Call<CommonResponse> call = null;
            final File finalNotesAttachment = notesAttachment;

            if (notesAttachment != null) {
                MultipartBody.Part body = FileSystemHelper.buildMultipartPart("notesAttachment", notesAttachment);
                if (body != null) {
                    call = notesService.updateNotesWithAttachment(UiUtils.removeNullValues(bodyMap), body);
                    self.networkCalls.add(call);
                    call.enqueue(new Callback<CommonResponse>() {

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            if (self != null) {
                                self.networkCalls.remove(call);
                            }
                            onUpdateNoteSuccess(response, finalNotesAttachment);
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                            if (self != null) {
                                self.networkCalls.remove(call);
                            }
                            AddNotesAndAttachment.NoteUpdateHelper.this.onUpdateNoteFailure(call.isCanceled());
                        }
                    });
                } else {
                    self.hideProgressIndicator();
                    self.isRequestInProgress = false;
                }

            } else {
                call = notesService.updateNotes(UiUtils.removeNullValues(bodyMap));
                self.networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (self != null) {
                            self.networkCalls.remove(call);
                        }
                        onUpdateNoteSuccess(response, null);
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if (self != null) {
                            self.networkCalls.remove(call);
                        }
                        AddNotesAndAttachment.NoteUpdateHelper.this.onUpdateNoteFailure(call.isCanceled());
                    }
                });
            }
        }

        /**
         * Handles any HTTP response, error statuses included. The service reset and the cleared
         * schedule filter happen first, before the host check. Three outcomes follow: a 2xx
         * response checks the status in its body, a non-2xx response shows the parsed error or a
         * network error, and a null response shows a network error.
         */
        private void onUpdateNoteSuccess(Response<CommonResponse> responseObject, File notesAttachment) {
            RequestManager.getInstance().resetUpdateNotesAndAttachmentService();
            PreferenceStore.setScheduleFilterJson(null);

            // With no host attached, only the progress indicator and the flag are reset, and the
            // early return below skips every dialog.
            if (self != null && hostActivity == null) {
                self.hideProgressIndicator();
                self.isRequestInProgress = false;
            }

            if (hostActivity == null) {
                return;
            }

            Logger.logMessage(TAG, "updateNoteAndAttachmentSuccess(): Success Case");
            self.hideProgressIndicator();
            self.isRequestInProgress = false;

            Bundle bundle;

            if (responseObject != null && responseObject.isSuccessful()) {

                // if response is success
                CommonResponse responseBody = responseObject.body();
                if (responseBody != null) {

                    // Success is decided by the status code in the body
                    if (responseBody.status == 200) {
                        Logger.logMessage(TAG, "updateNoteAndAttachmentSuccess : success 200");

                        notesSaved = true;

                        // Both application-wide flags are raised after every successful save.
                        MainApplication.flagT = true;
                        MainApplication.flagU = true;

                        // Drop the cached copy of the previous attachment
                        if (notesAttachment != null && initialAttachments != null) {
                            try {
                                com.nostra13.universalimageloader.cache.disc.DiskCache cache = getImageLoader().getDiskCache();
                                if (cache != null) {
                                    com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(initialAttachments, cache);
                                }

                                com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
                                if (memcache != null) {
                                    MemoryCacheUtils.removeFromCache(initialAttachments, memcache);
                                }
                            } catch (Exception e) {
                                Logger.recordMessage(TAG, "updateNoteAndAttachmentSuccess(): " + e);
                            }
                        }

                        // Show notes update success dialog
                        bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, self.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE,
                                self.getResources().getString(R.string.notes_attachment_updated_successfully));
                        // Marks the success dialog as not cancelable, so the builder is told to
                        // ignore Back and its OK button is the intended exit.
                        bundle.putBoolean(IS_NOT_DIALOG_CANCELABLE, true);
                        self.showCustomDialog(NOTES_SAVED_SUCCESSFULLY_DIALOG, bundle);

                    } else {
                        Logger.logMessage(TAG, "updateNoteAndAttachmentSuccess(): Success Case: error case");
                        // A 2xx response whose body status is not 200 shows the server's message
                        // only when an error object is present; otherwise nothing is shown.
                        if (responseBody.error != null) {
                            Logger.logMessage(TAG, "code = " + responseBody.error.code);
                            Logger.logMessage(TAG, "msg = " + responseBody.error.msg);

                            showMessageText(responseBody.error.msg);
                        }
                    }
                }

            } else if (responseObject != null) {
                Logger.logMessage(TAG, "updateNoteAndAttachmentSuccess(): Un-success Case: " + responseObject.message());

                // The error body is parsed into the same response type. If that yields no error
                // object, the generic network error is shown instead.
                CommonResponse errorResponse = ResponseParser.parseCommonResponse(responseObject.errorBody());
                if (errorResponse != null && errorResponse.error != null) {
                    Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                    Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);

                    showMessageText(errorResponse.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }

            } else {
                Logger.logMessage(TAG, "updateNoteAndAttachmentSuccess(): Un-success Case");
                showMessageRes(R.string.network_error);
            }
        }

        /**
         * Called for transport failures and cancelled calls. It resets the service and the guard
         * flag, then shows the network error dialog only when a host is attached and the call was
         * not cancelled.
         */
        private void onUpdateNoteFailure(boolean isCanceled) {
            RequestManager.getInstance().resetUpdateNotesAndAttachmentService();

            if (self != null && hostActivity == null) {
                self.isRequestInProgress = false;
                self.hideProgressIndicator();
            }

            if (hostActivity == null) {
                return;
            }

            self.isRequestInProgress = false;
            self.hideProgressIndicator();
            Logger.logMessage(TAG, "updateNoteAndAttachmentFailure(): ERROR Case");

            if (!isCanceled) {
                Bundle bundle = new Bundle(2);
                // Display the network error dialog
                bundle.putString(DIALOG_TITLE, self.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, self.getResources().getString(R.string.network_error));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
            }
        }

        /**
         * Mirrors onUpdateNoteSuccess for admin notes, with the same service reset, filter
         * clearing, host check, eviction of the previous attachment and dialogs.
         */
        private void onUpdateAdminNoteSuccess(Response<CommonResponse> responseObject, File finalAdminNoteAttachment) {
            RequestManager.getInstance().resetUpdateNotesAndAttachmentService();
            PreferenceStore.setScheduleFilterJson(null);

            if (self != null && hostActivity == null) {
                self.hideProgressIndicator();
                self.isRequestInProgress = false;
            }

            if (hostActivity == null) {
                return;
            }

            Logger.logMessage(TAG, "updateAdminNoteAndAttachmentSuccess(): Success Case");
            self.hideProgressIndicator();
            self.isRequestInProgress = false;

            Bundle bundle;

            if (responseObject != null && responseObject.isSuccessful()) {
                CommonResponse responseBody = responseObject.body();
                if (responseBody != null) {

                    // Success is decided by the status code in the body
                    if (responseBody.status == 200) {
                        Logger.logMessage(TAG, "updateAdminNoteAndAttachmentSuccess : success 200");

                        notesSaved = true;

                        MainApplication.flagT = true;
                        MainApplication.flagU = true;

                        // Drop the cached copy of the previous attachment
                        if (finalAdminNoteAttachment != null && initialAttachments != null) {
                            try {
                                com.nostra13.universalimageloader.cache.disc.DiskCache cache = getImageLoader().getDiskCache();
                                if (cache != null) {
                                    com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(initialAttachments, cache);
                                }

                                com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
                                if (memcache != null) {
                                    MemoryCacheUtils.removeFromCache(initialAttachments, memcache);
                                }
                            } catch (Exception e) {
                                Logger.recordMessage(TAG, "updateAdminNoteAndAttachmentSuccess(): " + e);
                            }
                        }

                        // Show notes update success dialog
                        bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, self.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE,
                                self.getResources().getString(R.string.notes_attachment_updated_successfully));
                        bundle.putBoolean(IS_NOT_DIALOG_CANCELABLE, true);
                        self.showCustomDialog(NOTES_SAVED_SUCCESSFULLY_DIALOG, bundle);

                    } else {
                        Logger.logMessage(TAG, "updateAdminNoteAndAttachmentSuccess(): Success Case: error case");
                        if (responseBody.error != null) {
                            Logger.logMessage(TAG, "code = " + responseBody.error.code);
                            Logger.logMessage(TAG, "msg = " + responseBody.error.msg);

                            showMessageText(responseBody.error.msg);
                        }
                    }
                }

            } else if (responseObject != null) {
                Logger.logMessage(TAG, "updateAdminNoteAndAttachmentSuccess(): Un-success Case: " + responseObject.message());

                CommonResponse errorResponse = ResponseParser.parseCommonResponse(responseObject.errorBody());
                if (errorResponse != null && errorResponse.error != null) {
                    Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                    Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);

                    showMessageText(errorResponse.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }

            } else {
                Logger.logMessage(TAG, "updateAdminNoteAndAttachmentSuccess(): Un-success Case");
                showMessageRes(R.string.network_error);
            }
        }

        /**
         * Mirrors onUpdateNoteFailure: the flag and progress are always reset, and the error
         * dialog appears only with a host attached and a call that was not cancelled.
         */
        private void onUpdateAdminNoteFailure(boolean isCanceled) {
            RequestManager.getInstance().resetUpdateNotesAndAttachmentService();

            if (self != null && hostActivity == null) {
                self.isRequestInProgress = false;
                self.hideProgressIndicator();
            }

            if (hostActivity == null) {
                return;
            }

            self.isRequestInProgress = false;
            self.hideProgressIndicator();
            Logger.logMessage(TAG, "updateAdminNoteAndAttachmentFailure(): ERROR Case");

            if (!isCanceled) {
                Bundle bundle = new Bundle(2);
                // Display the network error dialog
                bundle.putString(DIALOG_TITLE, self.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, self.getResources().getString(R.string.network_error));
                self.showCustomDialog(DIALOG_ID_NETWORK_ERROR, bundle);
            }
        }

    }

}
