/*
 * Collects a child's first and last name and an optional square-cropped photo. Depending on start
 * flags, it either hands them back to the caller, adds the child to a selected parent through the
 * update-player API, or sends a team join request. Joining also covers adding a child for the
 * current user, with the type forced to "2". A photo goes from the picker dialog to the camera
 * (request 1) or the gallery (request 2), then to the crop screen (request 3). All three write one
 * shared temp file, which onResume decodes into the picture view. The inner TeamRequestHandler
 * sends the Retrofit calls, guarded by requestInProgress. Its callbacks act on the screen only
 * while hostActivity is attached, which is from onResume or onActivityResult until onPause.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamJoinResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only the team strings, selected-member strings and the three mode flags survive recreation
 * through onSaveInstanceState; the photo fields start over as false or null in a recreated
 * instance.
 */
public class ChildInfoEntryActivity extends BaseActivity
{
    /**
     * Filled from start extras or saved state. teamCode and userType feed the join request,
     * teamId, selectedParentId and the selectedMember values feed the add-child-to-parent request,
     * and teamName with teamCode go to analytics on success.
     */
    private String teamId, teamName, teamCode, userType, selectedParentId, selectedMemberFirstName, selectedMemberLastName, selectedMemberEmail;

    // True when a child is added to the selected parent.
    private boolean addChildToParentNotMe;

    // True when the current user adds a child for himself.
    private boolean addChildToMe;

    // True when the entered child info is only returned to the caller.
    private boolean getChildInfo;

    /**
     * Reference through which the inner handler and its callbacks reach the screen's fields and
     * dialogs; assigned in onCreate and again in onActivityResult.
     */
    private ChildInfoEntryActivity selfActivity;
    /**
     * Created in onCreate; getRequestHandler recreates it lazily if it is still null when a
     * lifecycle callback needs it.
     */
    private TeamRequestHandler requestHandler;
    /**
     * The one dialog currently on screen. showMessageDialog and showImagePickerDialog replace it,
     * onPause dismisses it, and each dialog's OK handler dismisses through this field because it
     * is assigned right after the dialog is built.
     */
    private AlertDialog activeDialog;

    /**
     * Set true when a request is about to go out and cleared on every completion path and on a
     * failed network check; while it is true, further taps on the button send nothing.
     */
    private boolean requestInProgress = false;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private ImageView pictureView;
    /**
     * Decoded cropped picture shown in pictureView; it is recycled before a new crop replaces it
     * and when the user removes the image.
     */
    private Bitmap photoBitmap;
    /**
     * True once a crop result has been loaded. It decides whether the temp file is attached to a
     * request and whether the picker offers a remove entry.
     */
    private boolean hasPhoto;
    /**
     * Records whether the last picked image came from the camera; after the server accepts the
     * request, that image is copied into the device gallery and the flag is cleared.
     */
    private boolean isImageFromCamera;
    /**
     * Set when the crop screen returns RESULT_OK and consumed in onResume, so the bitmap is
     * decoded after the activity is resumed instead of inside onActivityResult.
     */
    private boolean isCropPending;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("ChildInfoEntryActivity", "onCreate()");

        setContentView(R.layout.activity_child_info_entry);

        // A null bundle means a fresh start, so the values come from the launching intent; after
        // recreation they come from the bundle written by onSaveInstanceState. Both paths use the
        // same keys, including the two with the UnLinkedPlayerListActivity prefix.
        if (savedInstanceState == null)
        {
            final Intent startIntent = getIntent();
            // With no extras every string stays null and all three flags stay false, so the button
            // later takes the plain join path.
            if (startIntent != null && startIntent.getExtras() != null)
            {
                teamCode = startIntent.getExtras().getString("ChildInfoEntryActivity#TEAM_CODE");
                teamId = startIntent.getExtras().getString("ChildInfoEntryActivity#TEAM_ID");
                teamName = startIntent.getExtras().getString("ChildInfoEntryActivity#TEAM_NAME");
                userType = startIntent.getExtras().getString("ChildInfoEntryActivity#USER_TYPE");
                addChildToParentNotMe = startIntent.getBooleanExtra("UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME", false);
                addChildToMe = startIntent.getBooleanExtra("UnLinkedPlayerListActivity#CHILD_TO_ME", false);
                getChildInfo = startIntent.getBooleanExtra("ChildInfoEntryActivity#GET_CHILD_INFO", false);

                selectedParentId = startIntent.getStringExtra("ChildInfoEntryActivity#SELECTED_PARENT_ID");
                selectedMemberFirstName = startIntent.getStringExtra("ChildInfoEntryActivity#SELECTED_MEMBER_FIRST_NAME");
                selectedMemberLastName = startIntent.getStringExtra("ChildInfoEntryActivity#SELECTED_MEMBER_LAST_NAME");
                selectedMemberEmail = startIntent.getStringExtra("ChildInfoEntryActivity#SELECTED_MEMBER_EMAIL");
            }
        }
        else
        {
            teamCode = savedInstanceState.getString("ChildInfoEntryActivity#TEAM_CODE");
            teamId = savedInstanceState.getString("ChildInfoEntryActivity#TEAM_ID");
            teamName = savedInstanceState.getString("ChildInfoEntryActivity#TEAM_NAME");
            userType = savedInstanceState.getString("ChildInfoEntryActivity#USER_TYPE");
            addChildToParentNotMe = savedInstanceState.getBoolean("UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME", false);
            addChildToMe = savedInstanceState.getBoolean("UnLinkedPlayerListActivity#CHILD_TO_ME", false);
            getChildInfo = savedInstanceState.getBoolean("ChildInfoEntryActivity#GET_CHILD_INFO", false);

            selectedParentId = savedInstanceState.getString("ChildInfoEntryActivity#SELECTED_PARENT_ID");
            selectedMemberFirstName = savedInstanceState.getString("ChildInfoEntryActivity#SELECTED_MEMBER_FIRST_NAME");
            selectedMemberLastName = savedInstanceState.getString("ChildInfoEntryActivity#SELECTED_MEMBER_LAST_NAME");
            selectedMemberEmail = savedInstanceState.getString("ChildInfoEntryActivity#SELECTED_MEMBER_EMAIL");
        }

        // Assigned before the temp-file lookup below, because that call passes selfActivity as its
        // context.
        selfActivity = this;
        requestHandler = new TeamRequestHandler();

        // Delete temp image if it exist
        final File tempFile = FileSystemHelper.getTempFile(selfActivity, "childImage", "jpg");
        // Each visit starts with no leftover file at the shared "childImage"/"jpg" temp path, so
        // an earlier picture is not picked up. This is skipped on recreation, so a shot still on
        // its way back from the camera is kept; hasPhoto is not restored and starts empty.
        if (savedInstanceState == null && tempFile != null && tempFile.exists())
            tempFile.delete();

        // Must run after setContentView, since it looks up the views of the layout set above.
        bindViews();
        initActionBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Swallows the first Search key press and a long Menu press so neither reaches the default
        // key handling; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
            return true;
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
            return true;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes the activity when home is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logMessage("ChildInfoEntryActivity", "onOptionsItemSelected()");

        // The Up arrow enabled in initActionBar arrives as android.R.id.home and closes the
        // screen; the item is still passed to the superclass, whose result is returned.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.logMessage("ChildInfoEntryActivity", "onCreateOptionsMenu()");
        // Clearing before delegating leaves the action bar with no items of its own, so only the
        // Up arrow shows.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage("ChildInfoEntryActivity", "onActivityResult()");

        // Results are delivered before onResume, and onPause detached the handler, so it is
        // reattached here before anything below can start a request or show a dialog.
        selfActivity = this;
        getRequestHandler().setActivity(selfActivity);

        if (selfActivity == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request 1 is the camera capture started in openCamera. The camera app already wrote the
        // shot to the temp file through EXTRA_OUTPUT, so only prepareImageFile runs before the 1:1
        // crop (request 3) starts on that path.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Logger.logMessage("ChildInfoEntryActivity",
                    "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");

            isImageFromCamera = true;
            File photoFile = getTempImageFile();

            // A null file means getTempImageFile has already shown the no-storage dialog (id 12),
            // and no crop starts.
            if(photoFile != null && photoFile.getPath()!= null) {
                MediaUtils.prepareImageFile(photoFile, selfActivity);

                final Intent cropImageIntent = new Intent(selfActivity, CropImage.class);
                cropImageIntent.putExtra("image-path", photoFile.getPath());
                cropImageIntent.putExtra("scale", true);
                cropImageIntent.putExtra("aspectX", 1);
                cropImageIntent.putExtra("aspectY", 1);
                startActivityForResult(cropImageIntent, 3);
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            // Request 2 is the gallery pick from openGallery. The picked content is copied into
            // the same temp file, so the crop and a later upload work from one file path whatever
            // the source.
            Logger.logMessage("ChildInfoEntryActivity",
                    "onActivityResult(): GET_PHOTO_FROM_GALLERY");

            isImageFromCamera = false;
            Uri imageUri = data.getData();

            // A pick with no Uri ends here silently, leaving the current photo and hasPhoto
            // unchanged.
            if(imageUri != null) {
                try {
                    File photoFile = getTempImageFile();
                    if(photoFile != null && photoFile.getPath()!= null) {
                        FileSystemHelper.copyStreamToFile(selfActivity.getContentResolver().openInputStream(imageUri), photoFile.getPath());

                        MediaUtils.prepareImageFile(photoFile, selfActivity);

                        final Intent cropImageIntent = new Intent(selfActivity, CropImage.class);
                        cropImageIntent.putExtra("image-path", photoFile.getPath());
                        cropImageIntent.putExtra("scale", true);
                        cropImageIntent.putExtra("aspectX", 1);
                        cropImageIntent.putExtra("aspectY", 1);
                        startActivityForResult(cropImageIntent, 3);
                    }
                }
                catch (FileNotFoundException e)
                {
                    // Open or copy errors are only logged; no crop starts and the previous photo
                    // stays in place.
                    Log.e("ChildInfoEntryActivity", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: " + "Error: " + e.getMessage());
                }
                catch (Exception e)
                {
                    Log.e("ChildInfoEntryActivity", "Exception in GET_PHOTO_FROM_GALLERY: " + "Error: " + e.getMessage());
                }

            }
        }
        else if(requestCode == 3 && resultCode == RESULT_OK){

            // Request 3 is the crop screen. onResume decodes from the same temp path it was given
            // as image-path. A cancelled crop leaves isCropPending false, so the earlier picture
            // stays.
            Logger.logMessage("ChildInfoEntryActivity",
                    "onActivityResult(): PICTURE_CROP");

            // The cropped picture is loaded in onResume()
            isCropPending = true;
        }

        // Every request code and result, including cancellations, is still passed to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("ChildInfoEntryActivity", "onResume()");

        // Reattaches the handler detached in onPause, so a response arriving from now on can
        // update the screen again.
        getRequestHandler().setActivity(this);

        if(isCropPending){
            isCropPending = false;
            // The old bitmap is recycled before the field is overwritten. hasPhoto is set to true
            // after a finished crop regardless of what the decode returned, and the temp file is
            // what a request later uploads.
            recycleBitmap(photoBitmap);
            final Bitmap bitmap = photoBitmap = FileSystemHelper.decodeFile(getTempImageFile(), selfActivity);
            pictureView.setImageBitmap(bitmap);
            hasPhoto = true;
        }
    }

    @Override
    public void onPause()
    {
        Logger.logMessage("ChildInfoEntryActivity", "onPause()");

        // With the handler detached, callbacks that arrive while paused only hide the progress
        // indicator and clear requestInProgress. They show no dialogs and do not finish the
        // screen.
        getRequestHandler().setActivity(null);
        // Dismisses whichever dialog is open so it is not left attached to a window that is going
        // away.
        dismissActiveDialog();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Logger.logMessage("ChildInfoEntryActivity", "onDestroy()");

        // Asks RequestManager to reset its join-team service, as onJoinTeamSuccess does after each
        // response.
        RequestManager.getInstance().resetJoinTeamRequestService();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // These keys must match those read in onCreate's restore branch.
        bundle.putString("ChildInfoEntryActivity#TEAM_CODE", teamCode);
        bundle.putString("ChildInfoEntryActivity#TEAM_ID", teamId);
        bundle.putString("ChildInfoEntryActivity#TEAM_NAME", teamName);
        bundle.putString("ChildInfoEntryActivity#USER_TYPE", userType);
        bundle.putString("ChildInfoEntryActivity#SELECTED_PARENT_ID", selectedParentId);
        bundle.putBoolean("UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME", addChildToParentNotMe);
        bundle.putBoolean("UnLinkedPlayerListActivity#CHILD_TO_ME", addChildToMe);
        bundle.putBoolean("ChildInfoEntryActivity#GET_CHILD_INFO", getChildInfo);
        bundle.putString("ChildInfoEntryActivity#SELECTED_MEMBER_FIRST_NAME", selectedMemberFirstName);
        bundle.putString("ChildInfoEntryActivity#SELECTED_MEMBER_LAST_NAME", selectedMemberLastName);
        bundle.putString("ChildInfoEntryActivity#SELECTED_MEMBER_EMAIL", selectedMemberEmail);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Wires the two name inputs, the picture tap and the button. The button dispatches on the mode
     * flags in a fixed order: getChildInfo, then addChildToParentNotMe, then addChildToMe, then a
     * plain join. Only the first flag that is set takes effect.
     */
    private void bindViews()
    {
        Logger.logMessage("ChildInfoEntryActivity", "bindViews()");

        firstNameInput = (EditText) findViewById(R.id.EditText_child_first_name);
        lastNameInput = (EditText) findViewById(R.id.EditText_child_last_name);

        pictureView = (ImageView) findViewById(R.id.ImageView_child_picture);
        pictureView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden before the picker dialog appears over the form.
                UiUtils.hideKeyboardAndRestore(ChildInfoEntryActivity.this, firstNameInput);

                showImagePickerDialog();
            }
        });

        final Button joinTeamButton = (Button) findViewById(R.id.Button_join_team);
        joinTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UiUtils.hideKeyboardAndRestore(ChildInfoEntryActivity.this, firstNameInput);

                // Return the entered child info to the caller
                if (getChildInfo) {
                    // Names are trimmed first, so a field holding only spaces counts as empty.
                    // Dialog 29 clears the first name and dialog 30 clears the last name, and each
                    // focuses its field.
                    final String firstName = firstNameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(firstName)) {
                        final Bundle bundle = new Bundle(2);
                        bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_child_fisrt_name));
                        showMessageDialog(29, bundle);
                        return;
                    }

                    final String lastName = lastNameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(lastName)) {
                        // Set up the dialog message string with bundle args
                        Bundle bundle = new Bundle(2);
                        bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_child_last_name));
                        showMessageDialog(30, bundle);
                        return;
                    }

                    // The caller gets the temp file's base name only when a cropped photo exists;
                    // without one the name is left blank, and the camera flag tells the caller
                    // where the photo came from.
                    String fileName="";
                    if(hasPhoto){
                        fileName = "childImage";
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("CommonConstants#KEY_PLAYER_F_NAME", firstName);
                    bundle.putString("CommonConstants#KEY_PLAYER_L_NAME", lastName);
                    bundle.putString("CommonConstants#AVTAR_FILE_NAME", fileName);
                    bundle.putBoolean("CommonConstants#IS_PLAYER_IMAGE_FROM_CAMERA", isImageFromCamera);
                    bundle.putBoolean("CommonConstants#KEY_PLAYER_NO_IMAGE", true);
                    // In this mode nothing is sent to a server; the result intent carries only the
                    // extras above before the screen closes.
                    setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));

                    finish();

                    return;
                }

                // Add a child to the selected parent
                if (addChildToParentNotMe) {
                    final String firstName = firstNameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(firstName)) {
                        // Set up the dialog message string with bundle args
                        Bundle bundle = new Bundle(2);
                        bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_child_fisrt_name));
                        showMessageDialog(29, bundle);
                        return;
                    }

                    final String lastName = lastNameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(lastName)) {
                        // Set up the dialog message string with bundle args
                        Bundle bundle = new Bundle(2);
                        bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_child_last_name));
                        showMessageDialog(30, bundle);
                        return;
                    }

                    // The parent's identity comes from the start extras, and only the child's
                    // names come from the inputs. The type value is fixed at "3" for this request.
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("teamId", teamId);
                    params.put("playerId", selectedParentId);
                    params.put("firstName", selectedMemberFirstName);
                    params.put("lastName", selectedMemberLastName);
                    params.put("email", selectedMemberEmail);
                    params.put("childFirstName", firstName);
                    params.put("childLastName", lastName);
                    params.put("type", "3");

                    // Send a request to server now.
                    // Check if it has a picture attached to it.
                    File file = null;
                    // If a photo was chosen but the temp file is gone, the tap ends with nothing
                    // sent. A missing storage location also shows dialog 12 from getTempImageFile.
                    if (selfActivity.hasPhoto) {
                        file = selfActivity.getTempImageFile();
                        if (file == null || !file.exists())
                            return;
                    }

                    // This uses the update-player API; its outcome arrives in
                    // onUpdatePlayerDetailsSuccess or onUpdatePlayerDetailsFailure.
                    getRequestHandler().addChildToParent(params, file);
                    return;
                }

                if(addChildToMe){
                    // This mode always joins with type "2", whatever type came in the extras. The
                    // name checks then run inside joinTeam.
                    userType = "2";

                    joinTeam();
                    return;
                }

                // A plain join sends whatever userType arrived in the extras or saved state.
                joinTeam();
            }
        });

        // Each of the three non-plain modes relabels the button as "proceed"; a plain join keeps
        // the layout's label.
        if(getChildInfo || addChildToParentNotMe || addChildToMe){
            joinTeamButton.setText(R.string.proceed);
        }

        UiUtils.hideKeyboardAndRestore(ChildInfoEntryActivity.this, firstNameInput);

        final View rootView = findViewById(R.id.root_view_child_info_entry);
        // Touching the form background hides the keyboard. Returning false leaves the touch
        // unconsumed for normal handling.
        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                UiUtils.hideKeyboardAndRestore(ChildInfoEntryActivity.this, firstNameInput);

                return false;
            }
        });
    }

    /**
     * Validates both names exactly as the other modes do, then builds the join parameters from
     * teamCode, userType and the trimmed names, and attaches the cropped photo when one exists.
     * The request goes out through the handler, which replies in onJoinTeamSuccess or
     * onJoinTeamFailure.
     */
    private void joinTeam()
    {
        Logger.logMessage("ChildInfoEntryActivity", "joinTeam()");

        final String firstName = firstNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(firstName))
        {
            // Set up the dialog message string with bundle args
            Bundle bundle = new Bundle(2);
            bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_child_fisrt_name));
            showMessageDialog(29, bundle);
            return;
        }

        final String lastName = lastNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(lastName))
        {
            // Set up the dialog message string with bundle args
            Bundle bundle = new Bundle(2);
            bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.enter_child_last_name));
            showMessageDialog(30, bundle);
            return;
        }

        // Example: code from the start extras, type "2" after the add-child-to-me button, and the
        // two typed names, plus the check entry added just before sending.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", teamCode);
        params.put("type", userType);

        params.put("playerFirstName", firstName);
        params.put("playerLastName", lastName);

        // Send a request to server now.
        // Check if it has a picture attached to it.
        File file = null;
        // Same rule as the add-child path: with hasPhoto set but no file on disk, nothing is sent.
        if (selfActivity.hasPhoto)
        {
            file = selfActivity.getTempImageFile();
            if (file == null || !file.exists())
                return;
        }

        // The check entry is fixed at "false" for every join sent from this screen.
        params.put("check", "false");
        getRequestHandler().requestToJoinTeam(params, file);
    }

    /**
     * Guards callers such as onActivityResult and onResume against a handler that was never
     * created.
     */
    private TeamRequestHandler getRequestHandler()
    {
        if (requestHandler == null)
            requestHandler = new TeamRequestHandler();

        return requestHandler;
    }

    private void initActionBar()
    {
        Logger.logMessage("ChildInfoEntryActivity", "initActionbarItems()");

        // Shows the Up arrow that onOptionsItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void dismissActiveDialog()
    {
        Logger.logLine("ChildInfoEntryActivity", "dismissActiveDialog()");

        // The reference is kept after dismissing, so showMessageDialog can later dismiss or
        // replace it again without harm.
        if (activeDialog != null)
            activeDialog.dismiss();
    }

    /**
     * Shows an OK dialog whose button behaviour is chosen by dialogId. Ids 1 and 12 only dismiss,
     * 29 and 30 clear and refocus the first or last name, and 51 ends the flow after a successful
     * request. An id with no case gets no button at all.
     */
    private void showMessageDialog(final int dialogId, final Bundle bundle)
    {
        // Both the title and message keys must be present; otherwise nothing is shown and only a
        // log line is written.
        if (bundle == null || !bundle.containsKey("ChildInfoEntryActivity#DIALOG_TITLE")
                || !bundle.containsKey("ChildInfoEntryActivity#DIALOG_MESSAGE"))
        {
            Logger.logMessage("ChildInfoEntryActivity", "showCustomDialog(): bundle is null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // The Search key is swallowed inside the dialog as it is on the screen; every
                // other key keeps its default behaviour.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                else
                    return false;
            }
        });

        // Set up the dialog title string
        builder.setTitle(bundle.getString("ChildInfoEntryActivity#DIALOG_TITLE"));

        // Set up the dialog message string with bundle args
        builder.setMessage(bundle.getString("ChildInfoEntryActivity#DIALOG_MESSAGE"));

        switch (dialogId)
        {
            case 1:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        activeDialog.dismiss();
                    }
                });
                break;

            case 51:
                // Dialog 51 reports a successful request. RESULT_OK is set first, so the caller
                // receives it whichever way the screen closes.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        activeDialog.dismiss();

                        setResult(Activity.RESULT_OK);
                        // The add-child modes simply return to the previous screen; a plain join
                        // instead opens HomeActivity.
                        if (addChildToParentNotMe || addChildToMe)
                        {
                            // Go back to select child screen
                            finish();
                        }
                        else
                        {
                            final Intent intent = new Intent(ChildInfoEntryActivity.this, HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 0);
                            // Opens HomeActivity on tab 0. FLAG_ACTIVITY_SINGLE_TOP reuses an
                            // instance already at the top of the task instead of stacking a new
                            // one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(intent);
                            finish();
                        }
                    }
                });
                break;

            case 29:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        activeDialog.dismiss();

                        // Setting null empties the field, so the next attempt starts from a blank
                        // first name.
                        firstNameInput.setText(null);
                        firstNameInput.requestFocus();
                    }
                });
                break;

            case 30:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        activeDialog.dismiss();

                        lastNameInput.setText(null);
                        lastNameInput.requestFocus();
                    }
                });
                break;

            case 12:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        activeDialog.dismiss();
                    }
                });
                break;
        }

        // The previous dialog is dismissed before its reference is replaced; otherwise it would
        // stay on screen with no way to close it from code.
        if (activeDialog != null)
            activeDialog.dismiss();

        activeDialog = builder.create();
        // A tap outside cancels the dialog without running any button handler.
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    private void showImagePickerDialog()
    {
        // Any open dialog is closed first, since activeDialog is about to point to the picker.
        dismissActiveDialog();

        AlertDialog.Builder imagePickerDialogBuilder = new AlertDialog.Builder(this);
        imagePickerDialogBuilder.setIcon(R.drawable.ic_launcher);
        imagePickerDialogBuilder.setTitle(R.string.add_picture_via);

        final Resources resources = getResources();

        // The entries depend on hasPhoto and on camera availability. With a photo and a camera the
        // list is camera, gallery, remove; with no photo and no camera it is gallery alone.
        final CharSequence[] items;
        if (hasPhoto)
        {
            if (!UiUtils.hasCamera(this))
            {
                items = new CharSequence[2];
                items[0] = resources.getString(R.string.gallery);
                items[1] = resources.getString(R.string.remove_image);
            }
            else
            {
                items = new CharSequence[3];
                items[0] = resources.getString(R.string.camera);
                items[1] = resources.getString(R.string.gallery);
                items[2] = resources.getString(R.string.remove_image);
            }
        }
        else
        {
            if (!UiUtils.hasCamera(this))
            {
                items = new CharSequence[1];
                items[0] = resources.getString(R.string.gallery);
            }
            else
            {
                items = new CharSequence[2];
                items[0] = resources.getString(R.string.camera);
                items[1] = resources.getString(R.string.gallery);
            }
        }

        // The gallery-only case skips the dialog and opens the gallery straight away, because
        // there would be nothing to choose.
        if (!UiUtils.hasCamera(this) && items.length == 1 && items[0].equals(resources.getString(R.string.gallery)))
        {
            openGallery();
            return;
        }

        imagePickerDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int item)
            {
                dialog.dismiss();

                // The choice is matched by label text, not by index, because the same position
                // means different actions in different list variants.
                if (items[item].equals(getResources().getString(R.string.camera)))
                {
                    openCamera();
                }
                else if (items[item].equals(getResources().getString(R.string.gallery)))
                {
                    openGallery();
                }
                else if (items[item].equals(getResources().getString(R.string.remove_image)))
                {
                    // Removing resets the placeholder, recycles the bitmap and clears hasPhoto.
                    // The temp file stays on disk but is no longer attached to any request.
                    pictureView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
                    recycleBitmap(photoBitmap);
                    hasPhoto = false;
                }
            }
        });
        activeDialog = imagePickerDialogBuilder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * The picker intent is started only from the granted callback, with request code 2, so a
     * denial leaves the screen unchanged.
     */
    private void openGallery()
    {
        // Check for permission
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        final Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 2);
                    }

                    @Override
                    public void onDenied() {
                        // Do nothing
                    }
                });
    }

    /**
     * Camera permission is requested first and storage permission second, and the capture starts
     * only when both are granted. It then writes into the shared temp file and returns as request
     * code 1.
     */
    private void openCamera()
    {
        // Check for permission
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera, "android.permission.CAMERA", new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        // Without a storage location the capture is not started,
                                        // and dialog 12 explains why.
                                        final File photoFile = FileSystemHelper.getTempFile(ChildInfoEntryActivity.this, "childImage", "jpg");
                                        if (photoFile == null)
                                        {
                                            final Bundle bundle = new Bundle(2);
                                            bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                                            bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
                                            showMessageDialog(12, bundle);
                                            return;
                                        }

                                        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", photoFile));
                                        }
                                        else {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                        }
                                        startActivityForResult(intent, 1);
                                    }

                                    @Override
                                    public void onDenied() {
                                        // Do nothing
                                    }
                                });
                    }

                    @Override
                    public void onDenied() {
                        // Do nothing
                    }
                });

    }

    /**
     * A null or already recycled bitmap is ignored, so the removal path and onResume can both call
     * this on the same reference.
     */
    private void recycleBitmap(final Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    /**
     * Every caller shares this one path, built from "childImage" and "jpg", with onCreate and
     * openCamera. That path is where the camera writes, the gallery copy lands, the crop reads and
     * writes, and the request uploads.
     */
    private File getTempImageFile()
    {
        final File photoFile = FileSystemHelper.getTempFile(this, "childImage", "jpg");
        // The no-storage dialog (id 12) is shown here, so callers only need to stop on null.
        if (photoFile == null)
        {
            final Bundle bundle = new Bundle(2);
            bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
            showMessageDialog(12, bundle);
            return null;
        }

        return photoFile;
    }

    /**
     * Sends the two network requests and handles their replies. As an inner class it reads the
     * outer fields directly and also through selfActivity, and both refer to the same instance.
     * Its callbacks consult hostActivity to tell whether the screen is currently attached.
     */
    public class TeamRequestHandler
    {
        /**
         * Non-null only while the activity is attached. It is the context passed to the services,
         * the network check, analytics and toasts.
         */
        private Activity hostActivity;

        public void setActivity(final Activity activity)
        {
            hostActivity = activity;
        }

        /**
         * Sends the add-child-to-parent request. With a photo whose mime type is known it goes out
         * as multipart, with the parameters as JSON under one form field; otherwise it goes out as
         * plain JSON parameters.
         */
        public void addChildToParent(final HashMap<String, String> params, final File imageFile)
        {
            Logger.logLine("ChildInfoEntryActivity", "addChildToParent()");

            // A detached screen sends nothing and leaves requestInProgress unchanged.
            if (hostActivity == null || selfActivity == null)
                return;

            // A request already in flight absorbs repeated taps. The flag is set before the
            // network check so that nothing else starts meanwhile.
            if (selfActivity.requestInProgress)
            {
                return;
            }
            selfActivity.requestInProgress = true;

            // When offline, checkNetworkOrWarn has already shown the network dialog, and the
            // request ends before the progress indicator appears.
            if (!checkNetworkOrWarn())
            {
                selfActivity.requestInProgress = false;
                return;
            }

            selfActivity.showProgressIndicator();

            final RequestManager.MemberStatusApi memberStatusApi = RequestManager.getInstance().getUpdatePlayerDetailService(hostActivity);
            MultipartBody.Part bodyfile = null;
            String mimeType = null;

            // The mime type is derived from the file's path. When none is found, no part is built
            // and the request falls back to JSON without the photo.
            if (imageFile != null)
            {
                mimeType = FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(imageFile.getAbsolutePath()));
            }

            if (mimeType != null)
                bodyfile = FileSystemHelper.buildMultipartPart("childImage", imageFile);

            Gson gson = new Gson();
            // In the multipart branch the whole parameter map travels as one JSON string under the
            // json field, next to the image part named childImage.
            String json = gson.toJson(params);

            if (bodyfile != null)
            {
                final HashMap<String, String> jsonStringMap = new HashMap<String, String>();
                jsonStringMap.put("json", json);

                final Call<CommonResponse> addChildToParentApiCall = memberStatusApi.updatePlayer(jsonStringMap, null, bodyfile);

                // Each call is tracked in networkCalls while it runs and removed in both callbacks
                // before they do anything else.
                selfActivity.networkCalls.add(addChildToParentApiCall);
                addChildToParentApiCall.enqueue(new Callback<CommonResponse>()
                {
                    @Override
                    public void onFailure(Call<CommonResponse> call, final Throwable t)
                    {
                        selfActivity.networkCalls.remove(call);
                        // A cancelled call still clears the request state, but the flag passed
                        // here stops the error dialog.
                        onUpdatePlayerDetailsFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
                    {
                        selfActivity.networkCalls.remove(call);
                        onUpdatePlayerDetailsSuccess(response, imageFile);
                    }
                });
            }
            else
            {
                // The content type is set on the shared RequestManager before the JSON call is
                // created.
                RequestManager.getInstance().setContentType("application/json");

                final Call<CommonResponse> addChildToParentApiCall = memberStatusApi.updatePlayer(params);

                selfActivity.networkCalls.add(addChildToParentApiCall);
                addChildToParentApiCall.enqueue(new Callback<CommonResponse>()
                {
                    @Override
                    public void onFailure(Call<CommonResponse> call, final Throwable t)
                    {
                        selfActivity.networkCalls.remove(call);
                        onUpdatePlayerDetailsFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
                    {
                        selfActivity.networkCalls.remove(call);
                        onUpdatePlayerDetailsSuccess(response, null);
                    }
                });
            }
        }

        /**
         * Handles any HTTP reply to the add-child call. In order, it resets the service, handles a
         * detached screen, handles a non-2xx reply, a null body, a body with status 200, and any
         * other status.
         */
        private void onUpdatePlayerDetailsSuccess(final Response<CommonResponse> response, final File imageFile)
        {
            Logger.logLine("ChildInfoEntryActivity", "updatePlayerDetailsSuccess()");

            // Reset the request service for future requests
            RequestManager.getInstance().resetUpdatePlayerDetailService();

            // When the reply arrives while paused, only the progress indicator and the in-progress
            // flag are cleared, and the check below then returns before any message is shown.
            if (selfActivity != null && hostActivity == null)
            {
                selfActivity.hideProgressIndicator();
                selfActivity.requestInProgress = false;
            }

            if (hostActivity == null || selfActivity == null)
                return;

            selfActivity.requestInProgress = false;
            Logger.logMessage("ChildInfoEntryActivity", "updatePlayerDetails(): Success Case");

            // Check for response from http call
            if (response == null || !response.isSuccessful())
            {
                // On a non-2xx reply, the server's error message from the error body is shown when
                // it parses; otherwise the generic add-child failure text is shown.
                hideProgressIndicator();

                if (response != null)
                {
                    Logger.logMessage("ChildInfoEntryActivity", "updatePlayerDetails(): Un-success Case: " + response.message());

                    // Parse response body
                    final CommonResponse responseObject = ResponseParser.parseCommonResponse(response.errorBody());
                    if (responseObject != null && responseObject.error != null)
                    {
                        Logger.logMessage("ChildInfoEntryActivity", "code = " + responseObject.error.code);
                        Logger.logMessage("ChildInfoEntryActivity", "msg = " + responseObject.error.msg);

                        showMessageText(responseObject.error.msg);
                    }
                    else
                    {
                        showMessageRes(R.string.network_error_add_child_request_failed);
                    }
                }
                else
                {
                    Logger.logMessage("ChildInfoEntryActivity", "updatePlayerDetails(): Un-success Case");
                    showMessageRes(R.string.network_error_add_child_request_failed);
                }

                return;
            }

            // A successful HTTP reply with no body only hides the progress indicator and shows
            // nothing.
            final CommonResponse responseObject = response.body();

            // parse the response and see, if we have any business level error
            if (responseObject == null)
            {
                selfActivity.hideProgressIndicator();
                return;
            }

            // Success needs both a 2xx HTTP reply and a body status of 200. Example: HTTP 200 with
            // a body status of 400 and an error object falls to the else branch and shows
            // error.msg.
            if (responseObject.status == HttpURLConnection.HTTP_OK)
            {
                Logger.logMessage("ChildInfoEntryActivity", "updatePlayerDetails : success 200");

                // A camera photo is copied into the gallery only after the server accepted it. The
                // flag is cleared first, so the copy happens once.
                if (selfActivity.isImageFromCamera) {
                    selfActivity.isImageFromCamera = false;
                    if(imageFile!=null)
                        UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), selfActivity);
                }

                // Request sent
                selfActivity.hideProgressIndicator();

                AnalyticsEvents.logTeamItem(hostActivity, selfActivity.teamName, selfActivity.teamCode);
                ToastUtils.showToast(R.string.child_added_msg, hostActivity, false);

                // The caller receives RESULT_OK and the screen closes, with no confirmation dialog
                // in this flow.
                setResult(Activity.RESULT_OK);

                // Go back to select child screen
                finish();
            }
            else
            {
                Logger.logMessage("ChildInfoEntryActivity",
                        "updatePlayerDetails(): Success Case: error case");

                // A failed status with no error object shows nothing and only hides the progress
                // indicator.
                if (responseObject.error != null)
                {
                    Logger.logMessage("ChildInfoEntryActivity", "code = " + responseObject.error.code);
                    Logger.logMessage("ChildInfoEntryActivity", "msg = " + responseObject.error.msg);

                    showMessageText(responseObject.error.msg);
                }

                selfActivity.hideProgressIndicator();
            }
        }

        /**
         * Handles transport-level failure of the add-child call. It resets the service and clears
         * the request state, then shows dialog 1 with the generic add-child failure, unless the
         * call was cancelled.
         */
        private void onUpdatePlayerDetailsFailure(final boolean suppressDialog)
        {
            Logger.logLine("ChildInfoEntryActivity", "updatePlayerDetailsFailure()");

            // Reset the request service for future requests
            RequestManager.getInstance().resetUpdatePlayerDetailService();

            // As with a reply, a failure that arrives while paused only clears the progress state
            // and shows no dialog.
            if (selfActivity != null && hostActivity == null)
            {
                selfActivity.hideProgressIndicator();
                selfActivity.requestInProgress = false;
            }

            if (hostActivity == null || selfActivity == null)
                return;

            selfActivity.hideProgressIndicator();
            selfActivity.requestInProgress = false;

            Logger.logMessage("ChildInfoEntryActivity", "updatePlayerDetails(): ERROR Case");
            if (suppressDialog)
                return;

            // Set up the dialog message string with bundle args
            final Bundle bundle = new Bundle(2);
            bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", selfActivity.getResources().getString(R.string.app_name));

            bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", selfActivity.getResources().getString(R.string.network_error_add_child_request_failed));
            selfActivity.showMessageDialog(1, bundle);
        }

        /**
         * Sends the join request, form-encoded without a photo or as multipart with it. The outer
         * fields are used directly here, and they are the same ones the add-child path reaches
         * through selfActivity.
         */
        public void requestToJoinTeam(final HashMap<String, String> params, final File imageFile)
        {
            Logger.logMessage("ChildInfoEntryActivity", "requestToJoinTeam()");

            // A detached screen sends nothing and clears requestInProgress.
            if (hostActivity == null || selfActivity == null)
            {
                requestInProgress = false;
                return;
            }

            if (requestInProgress)
            {
                return;
            }
            requestInProgress = true;

            if (!checkNetworkOrWarn())
            {
                requestInProgress = false;
                return;
            }

            // The progress indicator goes up only after the network check passed; every later path
            // hides it again.
            showProgressIndicator();

            final RequestManager.DocumentService requestService = RequestManager.getInstance().getJoinTeamRequestService(hostActivity);
            // Without a file, joinTeam is called. With a file, the photo goes under the part name
            // playerImage, unlike childImage in the add-child multipart call.
            if (imageFile == null)
            {
                final Call<TeamJoinResponse> requestToJoinTeam2Call = requestService.joinTeam(UiUtils.removeNullValues(params));

                networkCalls.add(requestToJoinTeam2Call);

                requestToJoinTeam2Call.enqueue(new Callback<TeamJoinResponse>()
                {
                    @Override
                    public void onFailure(Call<TeamJoinResponse> call, final Throwable t)
                    {
                        networkCalls.remove(call);
                        onJoinTeamFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<TeamJoinResponse> call, Response<TeamJoinResponse> response)
                    {
                        networkCalls.remove(call);
                        onJoinTeamSuccess(response, params, null);
                    }
                });
            }
            else
            {
                final MultipartBody.Part bodyfile = FileSystemHelper.buildMultipartPart("playerImage", imageFile);
                if (bodyfile != null)
                {
                    final Call<TeamJoinResponse> requestTojoinTeam2Call = requestService.joinTeamMultipart(UiUtils.removeNullValues(params), bodyfile);

                    networkCalls.add(requestTojoinTeam2Call);
                    requestTojoinTeam2Call.enqueue(new Callback<TeamJoinResponse>()
                    {
                        @Override
                        public void onFailure(Call<TeamJoinResponse> call, final Throwable t)
                        {
                            networkCalls.remove(call);
                            onJoinTeamFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<TeamJoinResponse> call, Response<TeamJoinResponse> response)
                        {
                            networkCalls.remove(call);
                            onJoinTeamSuccess(response, params, imageFile);
                        }
                    });
                }
                else
                {
                    // If the image part cannot be built, nothing is sent, and only the progress
                    // indicator and flag are cleared, with no message.
                    hideProgressIndicator();
                    requestInProgress = false;
                }
            }
        }

        /**
         * Handles any HTTP reply to the join call, with the same step order as the add-child reply
         * handler. The failure text depends on the mode flags, and on success the flow either
         * closes the screen or shows dialog 51.
         */
        private void onJoinTeamSuccess(final Response<TeamJoinResponse> response, final HashMap<String, String> params, final File cachedImageFile)
        {
            // Reset the request service for future requests
            RequestManager.getInstance().resetJoinTeamRequestService();

            // As in the other callbacks, a paused screen only gets its progress state cleared
            // before the return below.
            if (selfActivity != null && hostActivity == null)
            {
                selfActivity.hideProgressIndicator();
                selfActivity.requestInProgress = false;
            }

            if (hostActivity == null || selfActivity == null)
                return;

            selfActivity.requestInProgress = false;
            Logger.logMessage("ChildInfoEntryActivity", "onJoinTeamSuccess(): Success Case");

            if (response == null || !response.isSuccessful())
            {

                ChildInfoEntryActivity.this.hideProgressIndicator();

                if (response != null)
                {

                    Logger.logMessage("ChildInfoEntryActivity", "onJoinTeamSuccess(): Un-success Case: " + response.message());

                    // Parse response body
                    final CommonResponse responseObject = ResponseParser.parseCommonResponse(response.errorBody());
                    if (responseObject != null && responseObject.error != null)
                    {
                        Logger.logMessage("ChildInfoEntryActivity", "code = " + responseObject.error.code);

                        Logger.logMessage("ChildInfoEntryActivity", "msg = " + responseObject.error.msg);

                        showMessageText(responseObject.error.msg);
                    }
                    else
                    {
                        // With no parsable server message, the add-child modes show the add-child
                        // failure text and a plain join shows the join failure text.
                        if (addChildToParentNotMe || addChildToMe) {
                            showMessageRes(R.string.network_error_add_child_request_failed);
                        }else {
                            showMessageRes(R.string.network_error_team_join_request_failed);
                        }
                    }
                }
                else
                {
                    Logger.logMessage("ChildInfoEntryActivity", "onJoinTeamSuccess(): Un-success Case");

                    if (addChildToParentNotMe || addChildToMe) {
                        showMessageRes(R.string.network_error_add_child_request_failed);
                    }else {
                        showMessageRes(R.string.network_error_team_join_request_failed);
                    }
                }

                return;
            }


            // A successful HTTP reply with no body only hides the progress indicator.
            final TeamJoinResponse responseObject = response.body();


            // parse the response and see, if we have any business level error
            if (responseObject == null)
            {
                selfActivity.hideProgressIndicator();
                return;
            }

            // Here too success needs both a 2xx HTTP reply and a body status of 200. The camera
            // photo is then copied to the gallery once, as in the add-child flow.
            if (responseObject.status == HttpURLConnection.HTTP_OK)
            {
                Logger.logMessage("ChildInfoEntryActivity", "Team join request sent.");

                if (selfActivity.isImageFromCamera)
                {

                    selfActivity.isImageFromCamera = false;
                    if (cachedImageFile != null)
                    {
                        final String cachedFilePath = cachedImageFile.getAbsolutePath();
                        UiUtils.saveImageToGallery(cachedFilePath, selfActivity);
                    }
                }

                // Mark team data as changed
                MainApplication.flagT = true;
                MainApplication.flagU = true;

                selfActivity.hideProgressIndicator();

                // Build and show confirmation dialog
                final Bundle bundle = new Bundle(2);
                bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", hostActivity.getResources().getString(R.string.app_name));

                // The add-child modes log an add-child event, show a toast and close with
                // RESULT_OK. A plain join logs a join event with the sent type and shows dialog
                // 51, which ends the flow when tapped.
                if (addChildToParentNotMe || addChildToMe) {
                    // Log an add child event
                    AnalyticsEvents.logTeamItem(hostActivity, selfActivity.teamName, selfActivity.teamCode);
                    ToastUtils.showToast(R.string.child_added_msg, hostActivity, false);

                    selfActivity.setResult(Activity.RESULT_OK);

                    // Go back to select child screen
                    selfActivity.finish();

                } else {

                    // Log a join team request event
                    AnalyticsEvents.logTeamJoinRequest(hostActivity, params.get("type"), selfActivity.teamName, selfActivity.teamCode);

                    // The server's autoAccept flag chooses between the accepted message and the
                    // request-sent message.
                    if (responseObject.autoAccept)
                    {
                        bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", hostActivity.getResources().getString(R.string.team_join_accepted_from_server));
                    }
                    else
                    {
                        bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", hostActivity.getResources().getString(R.string.join_request_sent_msg));
                    }

                    selfActivity.showMessageDialog(51, bundle);
                }
            }
            else
            {
                Logger.logMessage("ChildInfoEntryActivity", "onJoinTeamSuccess(): Success Case: error case");

                // A business error is shown through dialog 1; a failed status with no error object
                // only hides the progress indicator.
                if (responseObject.error != null)
                {
                    Logger.logMessage("ChildInfoEntryActivity", "code = " + responseObject.error.code);

                    Logger.logMessage("ChildInfoEntryActivity", "msg = " + responseObject.error.msg);

                    final Bundle bundle = new Bundle(2);
                    bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", selfActivity.getResources().getString(R.string.app_name));

                    bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", responseObject.error.msg);
                    selfActivity.showMessageDialog(1, bundle);
                }

                selfActivity.hideProgressIndicator();
            }
        }

        /**
         * Handles transport failure of the join call. It clears the request state whether or not
         * the screen is attached, and shows dialog 1 only when attached and the call was not
         * cancelled.
         */
        private void onJoinTeamFailure(final boolean suppressDialog)
        {

            if (selfActivity != null && hostActivity == null)
            {
                selfActivity.hideProgressIndicator();
                selfActivity.requestInProgress = false;
            }

            if (hostActivity == null || selfActivity == null)
                return;

            selfActivity.requestInProgress = false;
            Logger.logMessage("ChildInfoEntryActivity", "onJoinTeamFailure(): ERROR Case");


            selfActivity.hideProgressIndicator();
            if (suppressDialog)
                return;

            // Set up the dialog message string with bundle args
            final Bundle bundle = new Bundle(2);

            bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", selfActivity.getResources().getString(R.string.app_name));

            // The message matches the mode: add-child failure text for the add-child modes, join
            // failure text for a plain join.
            if (addChildToParentNotMe || addChildToMe) {
                bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", selfActivity.getResources().getString(R.string.network_error_add_child_request_failed));
            }else {
                bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", selfActivity.getResources().getString(R.string.network_error_team_join_request_failed));
            }

            selfActivity.showMessageDialog(1, bundle);
        }

        /**
         * Returns false without a dialog when the screen is detached. When offline, it hides the
         * progress indicator, clears requestInProgress and shows dialog 1 with the
         * network-unavailable title and message before returning false.
         */
        private boolean checkNetworkOrWarn()
        {
            // activity should be available at this point
            if (hostActivity == null)
                return false;

            // The connectivity check uses the attached activity as its context, which is why a
            // detached screen returns false above.
            if (!NetworkUtils.isConnected(hostActivity))
            {
                Logger.logMessage("ChildInfoEntryActivity", "isNetworkAvailable(): No N/w Available");

                selfActivity.hideProgressIndicator();
                selfActivity.requestInProgress = false;

                final Bundle bundle = new Bundle(2);
                bundle.putString("ChildInfoEntryActivity#DIALOG_TITLE", hostActivity.getResources().getString(R.string.network_not_available_title));

                bundle.putString("ChildInfoEntryActivity#DIALOG_MESSAGE", hostActivity.getResources().getString(R.string.network_not_available_msg));
                selfActivity.showMessageDialog(1, bundle);
                return false;
            }

            return true;
        }

    }
}
