/*
 * Collects a team document's image, file and web-link attachments plus an access choice, then
 * passes them to an upload screen. Each attachment kind lives in a list whose last entry is an
 * add-button placeholder, mirrored by a container of preview rows that the prepare methods rebuild
 * from scratch. Picking, capturing or previewing starts another activity with a numeric request
 * code; onActivityResult only stores the returned Intent and raises a waiting flag, and onResume
 * then does the work for one flag. Lists travel to and from PreviewActivity through the
 * application object's shared attachments field, which save also uses to hand the final list to
 * SendMultipleMessageActivity.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MatisseImageLoader;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.UiUtils;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Request codes used by this screen: 1 camera, 2 gallery, 3 file picker, 4 image preview, 5 file
 * preview, 6 upload, 7 web-link edit.
 */
public class CreateTeamDocActivity extends BaseActivity
{

    /**
     * Holds the Intent from the latest onActivityResult so onResume, which does the deferred work,
     * can still read the returned extras.
     */
    private Intent resultIntent;
    /**
     * Restored from saved state or launch extras; sent to the licence check, to PreviewActivity
     * and as the teamId request field on save.
     */
    private String teamId;
    /**
     * Only picks the labels of the two access radio buttons in bindViews.
     */
    private String teamCategory;

    /**
     * Each flag is set by onActivityResult for one successful request code; onResume handles and
     * clears at most one per call, checked in the order the fields are declared.
     */
    private boolean waitingForCamera;
    private boolean waitingForGallery;
    private boolean waitingForFilePicker;
    private boolean waitingForImagePreview;
    private boolean waitingForFilePreview;
    private boolean waitingForWebLinkEdit;

    /**
     * Output file handed to the camera app; onResume reads it after the capture returns, so it
     * must stay set across the camera round trip.
     */
    private File cameraFile;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    /**
     * Each list ends with an add-button entry while below ten real entries; reaching ten drops
     * that entry, and deleting one restores it at the end.
     */
    private ArrayList<AttachmentInfo> imageAttachments;
    private ArrayList<AttachmentInfo> fileAttachments;
    private ArrayList<AttachmentInfo> webLinkAttachments;

    /**
     * Save refuses to run until one button here is checked; only the all-members button sends
     * includeMembers as true.
     */
    private RadioGroup accessibilityGroup;
    private LinearLayout imageContainer;
    private LinearLayout fileContainer;
    private LinearLayout webLinkContainer;

    /**
     * Single slot shared by the message dialogs and the image source chooser, so opening one
     * dismisses whatever was shown before.
     */
    private AlertDialog dialog;

    /**
     * Must run after setContentView and after teamId and teamCategory are loaded, since it looks
     * up views and labels them by category.
     */
    private void bindViews()
    {
        Logger.logLine("CreateTeamDocActivity", "bindViews()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accessibilityGroup = (RadioGroup) findViewById(R.id.RadioGroup_accessibility);

        imageContainer = (LinearLayout) findViewById(R.id.LinearLayout_image_container);
        fileContainer = (LinearLayout) findViewById(R.id.LinearLayout_file_container);
        webLinkContainer = (LinearLayout) findViewById(R.id.LinearLayout_weblink_container);

        // Both sides are lowercased and then compared ignoring case, so "SPORT" or "sport" match
        // alike; a null or empty category falls through to the organizer labels.
        if (!TextUtils.isEmpty(teamCategory))
        {
            if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
            {
                RadioButton admin = (RadioButton) findViewById(R.id.RadioButton_admin);
                admin.setText(R.string.coaches_only);

                RadioButton allMembers = (RadioButton) findViewById(R.id.RadioButton_all_members);
                allMembers.setText(R.string.all_players);
            }
            else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
            {
                RadioButton admin = (RadioButton) findViewById(R.id.RadioButton_admin);
                admin.setText(R.string.teachers_only);

                RadioButton allMembers = (RadioButton) findViewById(R.id.RadioButton_all_members);
                allMembers.setText(R.string.all_students);
            }
            else
            {
                RadioButton admin = (RadioButton) findViewById(R.id.RadioButton_admin);
                admin.setText(R.string.organizers_only);

                RadioButton allMembers = (RadioButton) findViewById(R.id.RadioButton_all_members);
                allMembers.setText(R.string.all_members);
            }
        }
        else
        {
            RadioButton admin = (RadioButton) findViewById(R.id.RadioButton_admin);
            admin.setText(R.string.organizers_only);

            RadioButton allMembers = (RadioButton) findViewById(R.id.RadioButton_all_members);
            allMembers.setText(R.string.all_members);
        }

        // The lists are still null on first creation, so each prepare call seeds its list with a
        // lone add-button entry before building rows.
        prepareImageAttachments();
        prepareFileAttachments();
        prepareWebLinkAttachments();
    }

    /**
     * Takes a full-size photo into a new file; the licence check runs first and a failed check
     * returns without asking for anything.
     */
    private void launchCamera()
    {
        if (!LicenceManager.checkFeatureAvailable(this, "attachments", teamId))
        {
            return;
        }

        // The storage request is nested inside the camera grant, so the capture only starts once
        // both permissions are granted; a denial at either step does nothing.
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
                                {
                                    @Override
                                    public void onGranted()
                                    {
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Name is the app name, an underscore and the current
                                        // millisecond time, giving a new jpg per capture; a null
                                        // file means no capture is started.
                                        cameraFile = FileSystemHelper.getImageFile(CreateTeamDocActivity.this, getResources().getString(R.string.app_name) + "_" +
                                                System.currentTimeMillis(), "jpg");
                                        if (cameraFile != null)
                                        {
                                            // From Android N, passing a file URI to another app is
                                            // rejected, so a FileProvider content URI is sent
                                            // instead; older versions take the plain file URI.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            {
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                        FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", cameraFile));
                                            }
                                            else
                                            {
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                                            }
                                            // Result code 1 only sets waitingForCamera; the image
                                            // is added later in onResume.
                                            startActivityForResult(cameraIntent, 1);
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
     * Caches the library's shared singleton on first use.
     */
    private ImageLoader getImageLoader()
    {
        if (imageLoader == null)
        {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused for every file thumbnail; loading, empty and failed states all show
     * the same plain colour, and decoded images are cached in memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions()
    {
        if (displayOptions == null)
        {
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

    /**
     * Opens a multi-select image picker sized to the room left in the image list; the licence
     * check comes first, then storage permission.
     */
    private void pickImagesFromGallery()
    {
        if (!LicenceManager.checkFeatureAvailable(this, "attachments", teamId))
        {
            return;
        }

        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        com.zhihu.matisse.SelectionCreator matisse = com.zhihu.matisse.Matisse.from(CreateTeamDocActivity.this)
                                .choose(MimeType.ofImage());
                        matisse.theme(R.style.Matisse_Dracula);
                        matisse.countable(true);
                        // at most 10 images; the list always holds one add button
                        matisse.maxSelectable(10 - (imageAttachments.size() - 1));
                        matisse.imageEngine(new MatisseImageLoader());
                        // Request code 2; onResume reads the chosen URIs from the stored result
                        // Intent.
                        matisse.forResult(2);
                    }

                    @Override
                    public void onDenied()
                    {
                    }
                });

    }

    /**
     * Builds one thumbnail row for the image list; a null entry yields null and the prepare loop
     * skips it.
     */
    private View createImagePreview(final AttachmentInfo attachment, final int position)
    {
        Logger.logLine("CreateTeamDocActivity", "getPreviewViewForImage()");
        if (attachment == null)
        {
            return null;
        }

        final RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_for_preview, imageContainer, false);
        final ImageView deleteButton = (ImageView) row.findViewById(R.id.ImageView_preview_delete);
        final ImageView previewImage = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);

        // The add-button row gets no delete control, so it can only leave the list when the
        // ten-image limit drops it.
        if (attachment.isAddButton)
        {
            deleteButton.setVisibility(View.GONE);
        }
        else
        {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes by object identity, so the right entry goes even if earlier rows
                    // were deleted and indexes have shifted.
                    imageAttachments.remove(attachment);
                    imageContainer.removeView(row);
                    boolean addButtonFound = false;
                    for (AttachmentInfo info : imageAttachments)
                    {
                        if (info != null && info.isAddButton)
                        {
                            addButtonFound = true;
                            break;
                        }
                    }
                    // No add button left means the list was full at ten images; after this delete
                    // there is room again, so a fresh add-button entry and row are appended at the
                    // end.
                    if (!addButtonFound)
                    {
                        AttachmentInfo addButtonAttachment = new AttachmentInfo(null, null, true, (byte) 0);
                        imageAttachments.add(addButtonAttachment);
                        View addButton = createImagePreview(addButtonAttachment, imageAttachments.size() - 1);
                        imageContainer.addView(addButton);
                    }
                }
            });
        }

        if (attachment.isAddButton)
        {
            previewImage.setScaleType(ImageView.ScaleType.CENTER);
            previewImage.setImageResource(R.drawable.ic_action_new_dark);
        }
        else
        {
            // The false flag tells the library not to check the view's actual size; the file path
            // gets a file scheme so the loader reads it from local storage, and failures go to
            // ImageFailListener.
            com.nostra13.universalimageloader.core.imageaware.ImageViewAware viewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(previewImage, false);
            previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            getImageLoader().displayImage("file://" + attachment.filePath, viewAware, new ImageFailListener(this, viewAware));
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The add button opens the camera-or-gallery chooser; a real image opens the
                // preview for editing.
                if (attachment.isAddButton)
                {
                    showImageUploadOptions();
                }
                else
                {
                    ((MainApplication) getApplication()).attachments = new ArrayList<>(imageAttachments);
                    Intent intent = new Intent(CreateTeamDocActivity.this, PreviewActivity.class);
                    // Uses the entry's current index rather than the row's creation position,
                    // which may be stale after deletions.
                    intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", imageAttachments.indexOf(attachment));
                    intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                    intent.putExtra("PreviewActivity#TYPE", (byte) 1);
                    intent.putExtra("PreviewActivity#IS_CAPTION_MANDATORY", true);
                    startActivityForResult(intent, 4);
                }
            }
        });

        return row;
    }

    /**
     * File counterpart of createImagePreview: same add-button and delete rules, but the add row
     * opens the file picker and previews use type 3 and request code 5.
     */
    private View createFilePreview(final AttachmentInfo attachment, final int position)
    {
        Logger.logLine("CreateTeamDocActivity", "getPreviewViewForFile()");
        if (attachment == null)
        {
            return null;
        }

        final View row = getLayoutInflater().inflate(R.layout.row_for_preview, fileContainer, false);
        final ImageView deleteButton = (ImageView) row.findViewById(R.id.ImageView_preview_delete);
        final ImageView previewImage = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);

        if (attachment.isAddButton)
        {
            deleteButton.setVisibility(View.GONE);
        }
        else
        {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // As with images, removing the file entry and its row together keeps list and
                    // container the same length; a missing add button means the list had been
                    // full.
                    fileAttachments.remove(attachment);
                    fileContainer.removeView(row);
                    boolean addButtonFound = false;
                    for (AttachmentInfo info : fileAttachments)
                    {
                        if (info != null && info.isAddButton)
                        {
                            addButtonFound = true;
                            break;
                        }
                    }
                    if (!addButtonFound)
                    {
                        AttachmentInfo addButtonAttachment = new AttachmentInfo(null, null, true, (byte) 0);
                        fileAttachments.add(addButtonAttachment);
                        View addButton = createFilePreview(addButtonAttachment, fileAttachments.size() - 1);
                        fileContainer.addView(addButton);
                    }
                }
            });
        }

        if (attachment.isAddButton)
        {
            previewImage.setScaleType(ImageView.ScaleType.CENTER);
            previewImage.setImageResource(R.drawable.ic_action_new_dark);
        }
        else
        {
            // Thumbnail comes from loadImage with the shared display options, so the placeholder
            // colour shows while loading or on failure.
            loadImage(this, previewImage, getImageLoader(), null, getDisplayOptions(), attachment.filePath, false);
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (attachment.isAddButton)
                {
                    pickFile();
                }
                else
                {
                    ((MainApplication) getApplication()).attachments = new ArrayList<>(fileAttachments);
                    Intent intent = new Intent(CreateTeamDocActivity.this, PreviewActivity.class);
                    intent.putExtra("PreviewActivity#TYPE", (byte) 3);
                    // The current index is looked up at click time, so the preview opens on this
                    // file even after earlier rows were removed.
                    intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", fileAttachments.indexOf(attachment));
                    intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                    intent.putExtra("PreviewActivity#IS_CAPTION_MANDATORY", true);
                    startActivityForResult(intent, 5);
                }
            }
        });

        return row;
    }

    /**
     * Builds a row for one web link or for the add button; the link's title, when present, is
     * shown as the row caption.
     */
    private View createWebLinkPreview(final AttachmentInfo attachment, final int position)
    {
        Logger.logLine("CreateTeamDocActivity", "getPreviewViewForWebLink()");
        if (attachment == null)
        {
            return null;
        }

        final View row = getLayoutInflater().inflate(R.layout.row_for_preview, webLinkContainer, false);
        final ImageView deleteButton = (ImageView) row.findViewById(R.id.ImageView_preview_delete);
        final ImageView previewImage = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);
        final TextView caption = (TextView) row.findViewById(R.id.TextView_caption);

        // The add-button entry carries no WebLinkInfo, so its caption is hidden; save also skips
        // it for the same reason.
        if (attachment.webLink != null)
        {
            caption.setText(attachment.webLink.title);
            caption.setVisibility(View.VISIBLE);
        }
        else
        {
            caption.setText(null);
            caption.setVisibility(View.GONE);
        }

        if (attachment.isAddButton)
        {
            deleteButton.setVisibility(View.GONE);
        }
        else
        {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webLinkAttachments.remove(attachment);
                    webLinkContainer.removeView(row);
                    boolean addButtonFound = false;
                    for (AttachmentInfo info : webLinkAttachments)
                    {
                        if (info != null && info.isAddButton)
                        {
                            addButtonFound = true;
                            break;
                        }
                    }
                    if (!addButtonFound)
                    {
                        // The web-link add button uses the two-argument constructor with no link,
                        // matching how prepareWebLinkAttachments seeds the list.
                        AttachmentInfo addButtonAttachment = new AttachmentInfo(null, (byte) 0);
                        webLinkAttachments.add(addButtonAttachment);
                        View addButton = createWebLinkPreview(addButtonAttachment, webLinkAttachments.size() - 1);
                        webLinkContainer.addView(addButton);
                    }
                    // Rows capture their position when built, and deleting shifts later links down
                    // by one, so all rows are rebuilt to keep each captured position equal to its
                    // index.
                    prepareWebLinkAttachments();
                }
            });
        }

        if (attachment.isAddButton)
        {
            previewImage.setScaleType(ImageView.ScaleType.CENTER);
            previewImage.setImageResource(R.drawable.ic_action_new_dark);
        }
        else
        {
            previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            previewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_weblink));
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same screen adds or edits: an existing link sends its title, URL and
                // captured position, the add button sends none, and onResume reads a missing
                // position as -1, meaning a new link.
                Intent intent = new Intent(CreateTeamDocActivity.this, WebLinkActivity.class);
                if (!attachment.isAddButton)
                {
                    if (attachment.webLink != null)
                    {
                        intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK_TITLE, attachment.webLink.title);
                        intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK, attachment.webLink.url);
                        intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK_POSITION, position);
                    }
                }
                startActivityForResult(intent, 7);
            }
        });

        return row;
    }

    /**
     * Makes a temp jpg named by the current millisecond time, used as the local copy of a gallery
     * image.
     */
    private File createImageFile()
    {
        File imageFile = FileSystemHelper.getTempFile(this, System.currentTimeMillis() + "", "jpg");
        if (imageFile != null)
        {
            return imageFile;
        }
        else
        {
            // Without a file the no-SD-card message is shown under id 12, which gets no OK button,
            // and null is returned so the gallery loop counts that image as failed.
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateTeamDocActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateTeamDocActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
            showCustomDialog(12, bundle);
            return null;
        }
    }

    /**
     * Opens the in-app file picker after storage permission, limited to the document, text,
     * spreadsheet and zip extensions listed below.
     */
    private void pickFile()
    {
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        Intent intent = new Intent(CreateTeamDocActivity.this, FilePickerActivity.class);
                        ArrayList<String> acceptedExtensions = new ArrayList<>();
                        acceptedExtensions.add("pdf");
                        acceptedExtensions.add("doc");
                        acceptedExtensions.add("docx");
                        acceptedExtensions.add("txt");
                        acceptedExtensions.add("csv");
                        acceptedExtensions.add("zip");
                        acceptedExtensions.add("xls");
                        acceptedExtensions.add("xlsx");
                        intent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", acceptedExtensions);
                        // The start folder is the external storage root only when storage is
                        // mounted and readable; otherwise the picker uses its own default.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && FileSystemHelper.hasStoragePermission())
                        {
                            intent.putExtra("FilePickerActivity#FILE_PATH", new File(Environment.getExternalStorageDirectory(), "").getPath());
                        }
                        // Request code 3; onResume reads the chosen path from the result extras.
                        startActivityForResult(intent, 3);
                    }

                    @Override
                    public void onDenied()
                    {
                    }
                });

    }

    /**
     * Checks the form, builds one upload request per attachment and opens the upload screen with
     * request code 6.
     */
    private void submitDocuments()
    {
        Logger.logMessage("CreateTeamDocActivity", "onSaveButtonClicked()");
        Bundle bundle = new Bundle(2);
        Resources res = getResources();
        // -1 means no radio button is checked; the dialog uses id 1 so it gets an OK button.
        if (accessibilityGroup.getCheckedRadioButtonId() == -1)
        {
            bundle.putString("CreateTeamDocActivity#DIALOG_TITLE", res.getString(R.string.app_name));
            bundle.putString("CreateTeamDocActivity#DIALOG_MESSAGE", res.getString(R.string.select_any_accessibility));
            showCustomDialog(1, bundle);
            return;
        }
        // A size of 1 in every list means each holds only its add-button entry, so there is
        // nothing to upload.
        if (imageAttachments.size() == 1 && fileAttachments.size() == 1 && webLinkAttachments.size() == 1)
        {
            bundle.putString("CreateTeamDocActivity#DIALOG_TITLE", res.getString(R.string.app_name));
            bundle.putString("CreateTeamDocActivity#DIALOG_MESSAGE", res.getString(R.string.please_add_attachment));
            showCustomDialog(1, bundle);
            return;
        }

        ArrayList<AttachmentInfo> docAttachments = new ArrayList<>();

        // Shared fields copied into every request; each attachment then gets its own map, so
        // titles never leak between entries.
        HashMap<String, String> basicRequestMaps = new HashMap<>();
        basicRequestMaps.put("teamId", teamId);

        boolean includeAllMembers = accessibilityGroup.getCheckedRadioButtonId() == R.id.RadioButton_all_members;
        basicRequestMaps.put("includeMembers", includeAllMembers ? "true" : "false");

        // Web links go first, then images, then files; this order sets the order of entries handed
        // to the upload screen.
        for (AttachmentInfo attachment : webLinkAttachments)
        {
            // Entries without a WebLinkInfo, such as the add button, are skipped.
            if (attachment.webLink != null)
            {
                HashMap<String, String> requestMap = new HashMap<>();
                requestMap.putAll(basicRequestMaps);
                requestMap.put("title", attachment.webLink.title);
                requestMap.put("weblink", attachment.webLink.url);
                // The request details are written onto the same AttachmentInfo objects still held
                // in the lists, not onto copies.
                attachment.requestMaps = requestMap;
                attachment.requestUrl = "https://api.example/team/document/add";
                docAttachments.add(attachment);
            }
        }
        for (AttachmentInfo attachment : imageAttachments)
        {
            if (attachment != null && !attachment.isAddButton)
            {
                HashMap<String, String> requestMap = new HashMap<>();
                requestMap.putAll(basicRequestMaps);
                // The caption entered in PreviewActivity becomes the document title; images are
                // sent under the "image" file key.
                requestMap.put("title", attachment.caption);
                attachment.requestMaps = requestMap;
                attachment.fileKeyName = "image";
                attachment.requestUrl = "https://api.example/team/document/add";
                docAttachments.add(attachment);
            }
        }
        for (AttachmentInfo attachment : fileAttachments)
        {
            if (attachment != null && !attachment.isAddButton)
            {
                HashMap<String, String> requestMap = new HashMap<>();
                requestMap.putAll(basicRequestMaps);
                requestMap.put("title", attachment.caption);
                attachment.requestMaps = requestMap;
                // Files differ from images only in being sent under the "attachment" file key.
                attachment.fileKeyName = "attachment";
                attachment.requestUrl = "https://api.example/team/document/add";
                docAttachments.add(attachment);
            }
        }

        ((MainApplication) getApplication()).attachments = docAttachments;
        Intent intent = new Intent(this, SendMultipleMessageActivity.class);
        intent.putExtra("SendMultipleMessageActivity#SUCCESS_MESSAGE", getResources().getString(R.string.team_docs_save_successfully));
        intent.putExtra("SendMultipleMessageActivity#ERROR_MESSAGE", getResources().getString(R.string.team_docs_upload_failure));
        // Code 6 returns to onActivityResult, which finishes this screen whether or not the upload
        // succeeded.
        startActivityForResult(intent, 6);
    }

    /**
     * Rebuilds every file row from fileAttachments, seeding the add-button entry when the list is
     * null or came back empty from the preview.
     */
    private void prepareFileAttachments()
    {
        Logger.logLine("CreateTeamDocActivity", "prepareFileAttachment()");
        if (fileAttachments == null || fileAttachments.isEmpty())
        {
            fileAttachments = new ArrayList<>();
            AttachmentInfo addButtonAttachment = new AttachmentInfo(null, null, true, (byte) 0);
            fileAttachments.add(addButtonAttachment);
        }
        // The index advances even for a null entry that produces no view. This keeps each row's
        // position equal to its index in the list; the preview opens on the row's current index.
        int addIndex = 0;
        // Clearing first stops rows doubling up when this runs again after a preview returns.
        fileContainer.removeAllViews();
        for (AttachmentInfo attachment : fileAttachments)
        {
            View previewView = createFilePreview(attachment, addIndex);
            if (previewView != null)
            {
                fileContainer.addView(previewView, addIndex);
            }
            addIndex++;
        }
    }

    /**
     * Rebuilds every image row; an empty list, for example one emptied inside the preview, is
     * reset to just the add button.
     */
    private void prepareImageAttachments()
    {
        Logger.logLine("CreateTeamDocActivity", "prepareImageAttachment()");
        if (imageAttachments == null || imageAttachments.isEmpty())
        {
            imageAttachments = new ArrayList<>();
            AttachmentInfo flyButtonImage = new AttachmentInfo(null, null, true, (byte) 0);
            imageAttachments.add(flyButtonImage);
        }

        int addIndex = 0;
        // All rows are removed and recreated, so each row's click and delete handlers hold the
        // current entry objects.
        imageContainer.removeAllViews();
        for (AttachmentInfo attachment : imageAttachments)
        {
            View previewView = createImagePreview(attachment, addIndex);
            if (previewView != null)
            {
                imageContainer.addView(previewView, addIndex);
            }
            addIndex++;
        }
    }

    /**
     * Rebuilds every web-link row; each row captures its index here, which is the position sent to
     * WebLinkActivity when editing.
     */
    private void prepareWebLinkAttachments()
    {
        Logger.logLine("CreateTeamDocActivity", "prepareWebLinkAttachment()");
        if (webLinkAttachments == null || webLinkAttachments.isEmpty())
        {
            webLinkAttachments = new ArrayList<>();
            AttachmentInfo flyButtonImage = new AttachmentInfo(null, (byte) 0);
            webLinkAttachments.add(flyButtonImage);
        }

        int addIndex = 0;
        // Called after each add, edit or delete, so captured positions always match the list's
        // current indexes.
        webLinkContainer.removeAllViews();
        for (AttachmentInfo attachment : webLinkAttachments)
        {
            View previewView = createWebLinkPreview(attachment, addIndex);
            if (previewView != null)
            {
                webLinkContainer.addView(previewView, addIndex);
            }
            addIndex++;
        }
    }

    /**
     * Shows a title-and-message dialog from the bundle; a bundle lacking either key is logged and
     * ignored.
     */
    private void showCustomDialog(int id, Bundle bundle)
    {
        if (bundle == null || !bundle.containsKey("CreateTeamDocActivity#DIALOG_TITLE") ||
                !bundle.containsKey("CreateTeamDocActivity#DIALOG_MESSAGE"))
        {
            Logger.logMessage("CreateTeamDocActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {
                // Consumes the first press of the search key so it does not leave the dialog;
                // other keys, including back, keep their normal handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH &&
                        event.getRepeatCount() == 0;
            }
        });
        builder.setTitle(bundle.getString("CreateTeamDocActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("CreateTeamDocActivity#DIALOG_MESSAGE"));
        // Only id 1 gets an OK button; other ids such as 12 can still be closed by back or an
        // outside touch.
        if (id == 1)
        {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // Refers to the field, which by the time OK is tapped holds the dialog built
                    // below.
                    dialog.dismiss();
                }
            });
        }
        // Any dialog still showing, such as the image source chooser, is closed before this one
        // replaces it in the field.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lets the user pick camera or gallery for a new image; devices without a camera go straight
     * to the gallery.
     */
    private void showImageUploadOptions()
    {
        Logger.logLine("CreateTeamDocActivity", "showImageUploadOptions()");

        if (dialog != null)
        {
            dialog.dismiss();
        }

        if (!UiUtils.hasCamera(this))
        {
            pickImagesFromGallery();
            return;
        }

        Resources resources = getResources();
        final CharSequence[] items = new String[]{resources.getString(R.string.camera), resources.getString(R.string.gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // The choice is found by comparing the item text with the same string resources
                // rather than by index.
                if (items[which].equals(getResources().getString(R.string.camera)))
                {
                    launchCamera();
                }
                else if (items[which].equals(getResources().getString(R.string.gallery)))
                {
                    pickImagesFromGallery();
                }
            }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Only records what came back; the real handling waits for onResume, which runs after this
     * when the activity returns to the front.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage("CreateTeamDocActivity", "onActivityResult()");

        // Stored even for cancelled results, but only successful codes raise a flag, so a
        // cancelled pick is simply dropped.
        resultIntent = data;
        hideProgressIndicator();

        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            waitingForCamera = true;
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            waitingForGallery = true;
        }
        else if (requestCode == 3 && resultCode == RESULT_OK)
        {
            waitingForFilePicker = true;
        }
        else if (requestCode == 4 && resultCode == RESULT_OK)
        {
            waitingForImagePreview = true;
        }
        else if (requestCode == 5 && resultCode == RESULT_OK)
        {
            waitingForFilePreview = true;
        }
        else if (requestCode == 6)
        {
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK);
            }
            finish();
        }
        else if (requestCode == 7 && resultCode == RESULT_OK)
        {
            waitingForWebLinkEdit = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saved state takes priority over the launch Intent, so a recreated screen keeps its team even
     * if the Intent changed.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_team_doc);

        if (savedInstanceState != null)
        {
            teamId = savedInstanceState.getString("CreateTeamDocActivity#TEAM_ID");
            teamCategory = savedInstanceState.getString("CreateTeamDocActivity#TEAM_CATEGORY");
        }
        else
        {
            Intent launchIntent = getIntent();
            if (launchIntent != null && launchIntent.getExtras() != null)
            {
                final Bundle bundle = launchIntent.getExtras();
                teamId = bundle.getString("CreateTeamDocActivity#TEAM_ID");
                teamCategory = bundle.getString("CreateTeamDocActivity#TEAM_CATEGORY");
            }
        }
        // Only the team fields are restored, so after recreation the attachment lists start again
        // with just their add buttons.
        bindViews();
    }

    /**
     * The save item uses a custom action view with its own title text.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_save, menu);

        MenuItem item = menu.findItem(R.id.menu_save);
        View actionView = MenuItemCompat.getActionView(item);
        if (actionView != null)
        {
            TextView menuTitle = (TextView) actionView.findViewById(R.id.TextView_menu_title);
            menuTitle.setText(R.string.save);
            // A custom action view takes its own clicks instead of reaching onOptionsItemSelected,
            // so the click is routed back through performIdentifierAction to the same save path.
            actionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    menu.performIdentifierAction(R.id.menu_save, 0);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        Logger.logMessage("CreateTeamDocActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Logger.logMessage("CreateTeamDocActivity", "onOptionsItemSelected()");

        int id = item.getItemId();

        switch (id)
        {
            // Going up returns RESULT_OK without uploading anything.
            case android.R.id.home:
                setResult(RESULT_OK, null);
                finish();
                break;
            case R.id.menu_save:
                submitDocuments();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses any shown dialog so it is not left attached to a window that is going away.
     */
    @Override
    public void onPause()
    {
        Logger.logMessage("CreateTeamDocActivity", "onPause()");

        if (dialog != null)
        {
            dialog.dismiss();
        }

        super.onPause();
    }

    /**
     * Handles one pending result per call, as chosen by the waiting flags; each branch clears its
     * flag first so the work is not repeated on a later resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("CreateTeamDocActivity", "onResume()");

        if (waitingForCamera)
        {
            waitingForCamera = false;
            // A null file means the capture had no target, so an error dialog is shown instead.
            if (cameraFile != null)
            {
                // The captured file is processed in place and then registered with the media
                // scanner as a JPEG so it shows in the device gallery.
                MediaUtils.processImageFile(cameraFile, this);
                MediaScannerConnection.scanFile(this, new String[]{cameraFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);

                String absolutePath = cameraFile.getAbsolutePath();
                String lastPathSegment = cameraFile.getName();
                AttachmentInfo attachment = new AttachmentInfo(absolutePath, lastPathSegment, false, (byte) 1);
                // The new image goes just before the trailing add button in a copy; for example
                // [img, img, add] gives index 2, the copy becomes [img, img, new, add] and the
                // preview opens on page 2.
                int addIndex = imageAttachments.size() - 1;
                ((MainApplication) getApplication()).attachments = new ArrayList<>(imageAttachments);
                ((MainApplication) getApplication()).attachments.add(addIndex, attachment);

                Intent intent = new Intent(this, PreviewActivity.class);
                intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", addIndex);
                intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                intent.putExtra("PreviewActivity#TYPE", (byte) 1);
                intent.putExtra("PreviewActivity#IS_CAPTION_MANDATORY", true);
                // imageAttachments itself only gains the photo if the preview returns OK on code
                // 4; otherwise the capture is left out of the list.
                startActivityForResult(intent, 4);
            }
            else
            {
                Bundle bundle = new Bundle(2);
                bundle.putString("CreateTeamDocActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CreateTeamDocActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_picture));
                showCustomDialog(1, bundle);
            }
        }
        else if (waitingForGallery)
        {
            waitingForGallery = false;

            // Starts true so that a missing result list shows the error dialog; a list of URIs
            // resets it to false before the loop.
            boolean result = true;
            List<Uri> photoUriList = null;
            if (resultIntent != null)
            {
                photoUriList = com.zhihu.matisse.Matisse.obtainResult(resultIntent);
            }

            if (photoUriList != null)
            {
                // Work happens on a copy, so imageAttachments is only replaced if the preview
                // later returns OK.
                ArrayList<AttachmentInfo> tempList = new ArrayList<>(imageAttachments);
                int addIndex = 0;
                result = false;
                for (Uri photoUri : photoUriList)
                {
                    if (photoUri != null)
                    {
                        try
                        {
                            File imageFile = createImageFile();

                            if (imageFile != null)
                            {
                                // Each picked URI is streamed into a local temp file, and the
                                // attachment points at that copy rather than at the URI.
                                FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(photoUri), imageFile.getPath());

                                MediaUtils.processImageFile(imageFile, this);
                                // Only the display name is taken from the URI's last path segment;
                                // the stored path is the temp copy's.
                                File file = new File(photoUri + "");
                                String absolutePath = imageFile.getAbsolutePath();
                                String lastPathSegment = file.getName();
                                AttachmentInfo attachment = new AttachmentInfo(absolutePath, lastPathSegment, false, (byte) 1);
                                // Always inserts just before the last entry, the add button, and
                                // remembers that index so the preview opens on the most recently
                                // added image.
                                addIndex = tempList.size() - 1;
                                tempList.add(addIndex, attachment);

                                // limit reached: drop the trailing add button
                                if (tempList.size() == 11)
                                {
                                    tempList.remove(10);
                                    break;
                                }
                                // A successful copy skips the line below; a null URI, a null temp
                                // file or any exception falls through to it.
                                continue;
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            Log.e("CreateTeamDocActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                        }
                        catch (Exception e)
                        {
                            Log.e("CreateTeamDocActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                        }
                    }
                    // One failed URI is enough to skip the preview and show the error dialog, even
                    // if other images were copied.
                    result = true;
                }
                if (!result)
                {
                    ((MainApplication) getApplication()).attachments = tempList;
                    Intent intent = new Intent(CreateTeamDocActivity.this, PreviewActivity.class);
                    intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", addIndex);
                    intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                    intent.putExtra("PreviewActivity#TYPE", (byte) 1);
                    intent.putExtra("PreviewActivity#IS_CAPTION_MANDATORY", true);
                    startActivityForResult(intent, 4);
                }
            }

            if (result)
            {
                Bundle bundle = new Bundle(2);
                bundle.putString("CreateTeamDocActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CreateTeamDocActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_picture));
                showCustomDialog(1, bundle);
            }
        }
        else if (waitingForFilePicker)
        {
            waitingForFilePicker = false;
            // The picker returns the chosen file's full path under the same key used to pass its
            // start folder.
            String targetPath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
            if (!TextUtils.isEmpty(targetPath))
            {
                // Takes the text after the last separator as the name, so
                // "/storage/docs/report.pdf" yields "report.pdf".
                String lastPathSegment = targetPath.substring(targetPath.lastIndexOf(File.separator) + 1);
                AttachmentInfo attachment = new AttachmentInfo(targetPath, lastPathSegment, false, (byte) 3);
                // As with the camera, the file is inserted before the add button in a copy and
                // only kept if the preview returns OK on code 5.
                int addIndex = fileAttachments.size() - 1;
                ((MainApplication) getApplication()).attachments = new ArrayList<>(fileAttachments);
                ((MainApplication) getApplication()).attachments.add(addIndex, attachment);

                Intent i = new Intent(this, PreviewActivity.class);
                i.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", addIndex);
                i.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                i.putExtra("PreviewActivity#TYPE", (byte) 3);
                i.putExtra("PreviewActivity#IS_CAPTION_MANDATORY", true);
                startActivityForResult(i, 5);
            }
            else
            {
                Bundle bundle = new Bundle(2);
                bundle.putString("CreateTeamDocActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CreateTeamDocActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_file));
                showCustomDialog(1, bundle);
            }
        }
        else if (waitingForImagePreview)
        {
            waitingForImagePreview = false;
            // The preview's edited list, with captions and removals, replaces the current one;
            // prepare reseeds it if it came back empty.
            imageAttachments = ((MainApplication) getApplication()).attachments;
            prepareImageAttachments();
        }
        else if (waitingForFilePreview)
        {
            waitingForFilePreview = false;
            fileAttachments = ((MainApplication) getApplication()).attachments;
            prepareFileAttachments();
        }
        else if (waitingForWebLinkEdit)
        {
            waitingForWebLinkEdit = false;

            // The web-link screen returns the link, its title and, when editing, the position sent
            // from the row.
            if (resultIntent != null && resultIntent.getExtras() != null)
            {
                String webLink = resultIntent.getStringExtra("CommonConstants#KEY_WEB_LINK");
                String title = resultIntent.getStringExtra("CommonConstants#KEY_WEB_LINK_TITLE");
                int addIndex = resultIntent.getIntExtra("CommonConstants#KEY_WEB_LINK_EDIT_POSITION", -1);
                // -1 means a new link: it goes before the last entry, the add button, so the
                // button stays last.
                if (addIndex == -1)
                {
                    addIndex = webLinkAttachments.size() - 1;
                    WebLinkInfo info = new WebLinkInfo(webLink, title);
                    webLinkAttachments.add(addIndex, new AttachmentInfo(info, (byte) 4));

                    // limit reached: drop the trailing add button
                    if (webLinkAttachments.size() == 11)
                    {
                        webLinkAttachments.remove(10);
                    }
                }
                else
                {
                    // An edit updates the existing WebLinkInfo in place; an entry without one is
                    // left unchanged.
                    AttachmentInfo info = webLinkAttachments.get(addIndex);
                    if (info != null && info.webLink != null)
                    {
                        info.webLink.url = webLink;
                        info.webLink.title = title;
                    }
                }

                // Rebuilds the rows so captions show the new or edited titles and positions stay
                // aligned.
                prepareWebLinkAttachments();
            }
        }
    }

    /**
     * Saves only the team id and category; onCreate reads them back ahead of the launch extras.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.logMessage("CreateTeamDocActivity", "saveValuesForNextLaunch ");
        outState.putString("CreateTeamDocActivity#TEAM_ID", teamId);
        outState.putString("CreateTeamDocActivity#TEAM_CATEGORY", teamCategory);

        super.onSaveInstanceState(outState);
    }

}
