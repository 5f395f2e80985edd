/*
 * Collects image, file and web link attachments for one fundraiser and hands them to a sending
 * screen for upload. Each kind lives in its own list of AttachmentInfo, drawn as rows into a
 * matching container, and a list below its cap ends with a placeholder entry (isAddButton or a
 * null link) that draws the "add" tile. Camera, gallery, file picker, web link editor and sender
 * are started with request codes 1 to 7. onActivityResult only records flags and the returned
 * Intent, and onResume then changes the lists and redraws. The lists survive recreation as a JSON
 * string that onSaveInstanceState writes and onCreate reads back.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.FilePickerActivity;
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

/**
 * Lets the user add image, file and web link attachments to a fundraiser and upload them.
 */
public class FundraiserAttachmentsActivity extends BaseActivity {
    private static final String TAG = "AttachmentActivity";

    /**
     * Output target handed to the camera; onResume reads it after request code 1 succeeds.
     */
    private File photoFile;
    /**
     * These result flags are set in onActivityResult and cleared in onResume, which handles at
     * most one of them per call.
     */
    private boolean cameraResultReady;
    private boolean galleryResultReady;

    /**
     * A list under its cap holds real entries followed by one placeholder. Inserts use size() - 1
     * so new entries land before that placeholder.
     */
    private ArrayList<AttachmentInfo> imageAttachments;
    private ArrayList<AttachmentInfo> fileAttachments;
    private ArrayList<AttachmentInfo> webLinkAttachments;
    private LinearLayout imageContainer;
    private LinearLayout fileContainer;
    private LinearLayout webLinkContainer;

    private boolean filePickResultReady;
    private boolean imageListReturned;
    private boolean fileListReturned;
    /**
     * Data from the most recent onActivityResult, kept even when the result was cancelled; the
     * gallery and file pick branches of onResume read it.
     */
    private Intent resultIntent;
    /**
     * Null means no pending web link update. An empty string means the editor returned nothing,
     * and the list is then reset.
     */
    private String webLinkPayload;

    /**
     * teamId feeds the licence checks and fundraiserId is built into the upload URLs.
     * attachmentJson is the list state that preloadAttachments reads.
     */
    private String teamId;
    private String fundraiserId;
    private String attachmentJson;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Order matters here: the containers must be found before the prepare methods clear them, and
     * preloadAttachments must create the lists before they are drawn.
     */
    private void bindViews() {
        Logger.logLine(TAG, "bindViews()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageContainer = (LinearLayout) findViewById(R.id.LinearLayout_image_container);
        fileContainer = (LinearLayout) findViewById(R.id.LinearLayout_file_container);
        webLinkContainer = (LinearLayout) findViewById(R.id.LinearLayout_weblink_container);

        preloadAttachments();
        prepareImageAttachments();
        prepareFileAttachments();
        prepareWebLinkAttachments();
    }

    private void startCameraCapture() {
        // When the feature is not available this returns with no dialog of its own.
        if(!LicenceManager.checkFeatureAvailable(FundraiserAttachmentsActivity.this, "attachments", teamId)) return;

        // Camera permission is asked first, and storage is asked only after camera access is
        // granted. A denial at either step does nothing further.
        checkPermissionAndRun(R.string.permission_for_camera,
                R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera,
                Manifest.permission.CAMERA,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkPermissionAndRun(R.string.permission_for_storage,
                                R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                        // The file name is the app name, an underscore and the
                                        // current millisecond time, with a jpg extension. A null
                                        // file ends the flow silently.
                                        photoFile = FileSystemHelper.getImageFile(FundraiserAttachmentsActivity.this,getResources().getString(R.string.app_name) + "_"  + System.currentTimeMillis(), "jpg");
                                        if(photoFile == null) return;

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(MainApplication.appContext,"com.brirorix.instateam.provider", photoFile));
                                        }else{
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                        }
                                        // Request code 1 is matched in onActivityResult, and the
                                        // photo is added later in onResume.
                                        startActivityForResult(intent, 1);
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
     * Produces the JSON that onSaveInstanceState stores. Images come first, then files, then
     * links, with nulls and placeholders skipped. No real entries gives an empty string, which
     * preloadAttachments treats as nothing to load.
     */
    private String buildAttachmentJson() {
        ArrayList<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

        if(imageAttachments!=null){
            for(AttachmentInfo info : imageAttachments){
                if(info == null || info.isAddButton){
                    continue;
                }
                // The copy keeps only path, name and type, so request data attached by
                // submitAttachments is not saved.
                attachments.add(new AttachmentInfo(info.filePath, info.fileName,null,  info.type));
            }
        }

        if(fileAttachments!=null){
            for(AttachmentInfo info : fileAttachments){
                if(info == null || info.isAddButton){
                    continue;
                }
                attachments.add(new AttachmentInfo(info.filePath, info.fileName,null, info.type));
            }
        }

        if(webLinkAttachments!=null){
            for(AttachmentInfo info : webLinkAttachments){
                if(info == null || info.isAddButton){
                    continue;
                }
                // Links are copied with only their WebLinkInfo and type.
                attachments.add(new AttachmentInfo(info.webLink,info.type));
            }
        }

        if(attachments.isEmpty())
            return "";

        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson writes each element as an
        // AttachmentInfo.
        java.lang.reflect.Type t = new TypeToken<ArrayList<AttachmentInfo>>(){}.getType();
        return gson.toJson(attachments, t);

    }

    /**
     * The shared ImageLoader instance is fetched lazily on first use and reused afterwards.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once. The same plain colour is shown while loading, for an empty URI and on failure,
     * and results are cached in memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder customBuilder = new DisplayImageOptions.Builder();
            customBuilder.showImageOnLoading(R.color.ghost_white);
            customBuilder.showImageForEmptyUri(R.color.ghost_white);
            customBuilder.showImageOnFail(R.color.ghost_white);
            customBuilder.cacheInMemory(true);
            customBuilder.cacheOnDisk(true);
            customBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = customBuilder.build();
        }
        return displayOptions;
    }

    /**
     * Opens the Matisse image picker after the licence check and the storage permission, with
     * selection counted and capped.
     */
    private void openGalleryPicker() {
        if(!LicenceManager.checkFeatureAvailable(FundraiserAttachmentsActivity.this, "attachments", teamId))
            return;

        checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        com.zhihu.matisse.SelectionCreator matisse = com.zhihu.matisse.Matisse.from(FundraiserAttachmentsActivity.this)
                                .choose(MimeType.ofImage());

                        matisse.theme(R.style.Matisse_Dracula);
                        matisse.countable(true);
                        // 1 is for add button
                        int limit = 10 - (imageAttachments.size() - 1);
                        matisse.maxSelectable(limit);
                        matisse.imageEngine(new MatisseImageLoader());
                        // Request code 2; the chosen URIs are read with Matisse.obtainResult in
                        // onResume.
                        matisse.forResult(2);
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    /**
     * Builds one file row without attaching it to fileContainer. The placeholder hides delete and
     * opens the file picker. A real file shows a thumbnail through loadImage and opens with the
     * type code taken from its path.
     */
    private View createFilePreview(final AttachmentInfo attachment, int id) {
        Logger.logLine(TAG, "getPreviewViewForFile()");

        if (attachment == null) {
            return null;
        }

        final View row = getLayoutInflater().inflate(R.layout.row_for_preview, fileContainer, false);
        ImageView delete = (ImageView) row.findViewById(R.id.ImageView_preview_delete);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);

        if (attachment.isAddButton) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.VISIBLE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry from both the list and the container. If no placeholder is
                    // left, for example when 5 files filled the list, one is appended so the user
                    // can add again.
                    fileAttachments.remove(attachment);
                    fileContainer.removeView(row);

                    boolean addButtonPresent = false;
                    for(AttachmentInfo info : fileAttachments){
                        if(info == null)
                            continue;
                        if(info.isAddButton){
                            addButtonPresent = true;
                            break;
                        }
                    }

                    // The list has no "Add" button anymore, so create it
                    if(!addButtonPresent){
                        // With isAddButton true and no path, name or type, this is the placeholder
                        // form for images and files.
                        AttachmentInfo info = new AttachmentInfo(null,null,true,(byte) 0);
                        fileAttachments.add(info);
                        View view = createFilePreview(info, fileAttachments.size() - 1);
                        fileContainer.addView(view);
                    }
                }
            });
        }

        if(attachment.isAddButton) {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.ic_action_new_dark);
        }else{
            loadImage(this, thumbnail, getImageLoader(), null, getDisplayOptions(), attachment.filePath, false);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachment.isAddButton) {
                    openFilePicker();
                } else {
                    // The type code comes from the path at tap time, not from the stored type.
                    byte type = FileSystemHelper.getFileTypeCode(attachment.filePath);
                    FileSystemHelper.openFile(attachment.filePath,type,FundraiserAttachmentsActivity.this);
                }
            }
        });

        return row;
    }

    /**
     * Builds one image row the same way as file rows. A tap on a real image shows it full screen,
     * and a tap on the placeholder offers camera or gallery.
     */
    private View createImagePreview(final AttachmentInfo attachment, int position) {
        Logger.logLine(TAG, "getPreviewViewForImage()");
        if (attachment == null) {
            return null;
        }

        final RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_for_preview, imageContainer, false);
        ImageView delete = (ImageView) row.findViewById(R.id.ImageView_preview_delete);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);

        if (attachment.isAddButton) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.VISIBLE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-adds the placeholder after a delete from a full list of 10 images, which
                    // had none.
                    imageAttachments.remove(attachment);
                    imageContainer.removeView(row);

                    boolean addButtonPresent = false;
                    for(AttachmentInfo info : imageAttachments){
                        if(info == null)
                            continue;
                        if(info.isAddButton){
                            addButtonPresent = true;
                            break;
                        }
                    }

                    // The list has no "Add" button anymore, so create it
                    if(!addButtonPresent){
                        AttachmentInfo info = new AttachmentInfo(null,null,true,(byte) 0);
                        imageAttachments.add(info);
                        View view = createImagePreview(info, imageAttachments.size() - 1);
                        imageContainer.addView(view);
                    }
                }
            });
        }

        if(attachment.isAddButton) {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.ic_action_new_dark);
        }else{
            // The image is shown through an ImageViewAware wrapper, and ImageFailListener gets
            // that same wrapper so it can act on a failed load.
            ImageViewAware imageAware = new ImageViewAware(thumbnail, false);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            getImageLoader().displayImage(attachment.getFilePath(), imageAware,new ImageFailListener(this, imageAware));
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachment.isAddButton) {
                    showImageUploadOptions();
                } else {
                    UiUtils.showFullImageScreen(FundraiserAttachmentsActivity.this, attachment.filePath);
                }
            }
        });

        return row;
    }

    /**
     * Builds one web link row whose caption is the link title. The placeholder has no WebLinkInfo,
     * so its caption is hidden.
     */
    private View createWebLinkPreview(final AttachmentInfo attachment, int id) {
        Logger.logLine(TAG, "getPreviewViewForWebLink()");

        if (attachment == null) {
            return null;
        }

        final View row = getLayoutInflater().inflate(R.layout.row_for_preview, webLinkContainer, false);
        ImageView delete = (ImageView) row.findViewById(R.id.ImageView_preview_delete);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);
        TextView caption = (TextView) row.findViewById(R.id.TextView_caption);

        WebLinkInfo linkInfo = attachment.webLink;
        if(linkInfo!=null) {
            caption.setText(linkInfo.title);
            caption.setVisibility(View.VISIBLE);
        }else{
            caption.setText(null);
            caption.setVisibility(View.GONE);
        }

        if (attachment.isAddButton) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.VISIBLE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webLinkAttachments.remove(attachment);
                    webLinkContainer.removeView(row);

                    boolean addButtonPresent = false;
                    for(AttachmentInfo info : webLinkAttachments){
                        if(info == null)
                            continue;
                        if(info.isAddButton){
                            addButtonPresent = true;
                            break;
                        }
                    }

                    // The list has no "Add" button anymore, so create it
                    if(!addButtonPresent){
                        // The two-argument constructor with a null link is the placeholder form
                        // for web links.
                        AttachmentInfo info = new AttachmentInfo(null,(byte) 0);
                        webLinkAttachments.add(info);
                        View view = createWebLinkPreview(info, fileAttachments.size() - 1);
                        webLinkContainer.addView(view);
                    }
                }
            });
        }

        if(attachment.isAddButton) {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.ic_action_new_dark);
        }else{
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_weblink));
        }

        // Any row, placeholder included, opens the web link editor. The editor receives the whole
        // list, placeholder too, as JSON, and its answer comes back under request code 7.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(FundraiserAttachmentsActivity.this, FundraiserWebLinkActivity.class);
                    if (webLinkAttachments != null && !webLinkAttachments.isEmpty()){
                        Gson gson = new Gson();
                        java.lang.reflect.Type t = new TypeToken<ArrayList<AttachmentInfo>>(){}.getType();
                        String json =  gson.toJson(webLinkAttachments, t);

                        intent.putExtra(FundraiserWebLinkActivity.ATTACHMENTS_JSON_KEY,json);
                    }
                    startActivityForResult(intent, 7);
            }
        });

        return row;
    }

    /**
     * Gives a temporary jpg file named after the current milliseconds to copy a gallery image
     * into. When none can be made, it shows the no SD card dialog and returns null.
     */
    private File createPhotoFile() {
        File imageFile = FileSystemHelper.getTempFile(this, "" + System.currentTimeMillis(), "jpg");
        if(imageFile!=null)
            return imageFile;

        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                .setMessage(R.string.dialog_message_no_sd_card).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }));

        return null;
    }

    /**
     * After the storage permission, starts FilePickerActivity limited to the listed extensions,
     * under request code 3.
     */
    private void openFilePicker() {
        checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Start a filePickerActivity
                        Intent intent = new Intent(FundraiserAttachmentsActivity.this, FilePickerActivity.class);

                        // Set file types
                        ArrayList<String> fileTypes = new ArrayList<String>();
                        fileTypes.add("pdf");
                        fileTypes.add("doc");
                        fileTypes.add("docx");
                        fileTypes.add("txt");
                        fileTypes.add("csv");
                        fileTypes.add("zip");
                        fileTypes.add("xls");
                        fileTypes.add("xlsx");

                        intent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", fileTypes);

                        // Set starting directory
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            if (FileSystemHelper.hasStoragePermission()) {
                                File dir = new File(Environment.getExternalStorageDirectory(), "");
                                intent.putExtra("FilePickerActivity#FILE_PATH", dir.getPath());
                            }
                        }

                        startActivityForResult(intent, 3);
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }
    
    private void submitAttachments() {
        Logger.logMessage(TAG, "onSaveButtonClicked()");

        // Size 1 in every list means each holds only its placeholder, so there is nothing to send.
        if(imageAttachments.size() == 1 && fileAttachments.size() == 1 && webLinkAttachments.size() == 1){
            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                    .setMessage(R.string.please_add_attachment)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }));
            return;
        }

        ArrayList<AttachmentInfo> attachmentsToUpload = new ArrayList<AttachmentInfo>();

        // Let's push attachments to submission queue
        HashMap<String, String> valuesMap = new HashMap<String, String>();

        // Start from the list of web links
        for(AttachmentInfo item : webLinkAttachments){
            if(item.webLink!=null) {
                HashMap<String, String> linkValuesMap = new HashMap<String, String>();
                linkValuesMap.putAll(valuesMap);
                // Title and URL travel as plain values, and no file field name is set for links.
                linkValuesMap.put("title", item.webLink.title);
                linkValuesMap.put("weblink", item.webLink.url);
                item.requestMaps = linkValuesMap;

                item.requestUrl = "https://ts.example/team/document/add";

                attachmentsToUpload.add(item);
            }
        }

        // Then images
        for(AttachmentInfo item : imageAttachments){
            if(item==null || item.isAddButton) continue;
            HashMap<String, String> imgValuesMap = new HashMap<String, String>();
            imgValuesMap.putAll(valuesMap);
            item.requestMaps = imgValuesMap;
            // The field name under which the file is sent is "image" here and "attachment" for
            // documents. The target URL includes fundraiserId.
            item.fileKeyName = "image";

            item.requestUrl = "https://ts.example/team/fundraiser/" + fundraiserId + "/image";

            attachmentsToUpload.add(item);
        }

        // Attachments
        for(AttachmentInfo item : fileAttachments){
            if(item==null || item.isAddButton) continue;
            HashMap<String, String> fileValuesMap = new HashMap<String, String>();
            fileValuesMap.putAll(valuesMap);
            item.requestMaps = fileValuesMap;
            item.fileKeyName = "attachment";

            item.requestUrl = "https://ts.example/team/fundraiser/" + fundraiserId + "/document";

            attachmentsToUpload.add(item);
        }

        // Submit the attachments
        ((MainApplication) getApplication()).attachments = attachmentsToUpload;

        Intent intent = new Intent(this, SendMultipleMessageActivity.class);
        intent.putExtra("SendMultipleMessageActivity#SUCCESS_MESSAGE", getResources().getString(R.string.attachment_uploaded_successfully));
        intent.putExtra("SendMultipleMessageActivity#ERROR_MESSAGE", getResources().getString(R.string.team_docs_upload_failure));
        // Request code 6 finishes this screen whatever the sender returns, and passes RESULT_OK up
        // only on success.
        startActivityForResult(intent,6);
    }

    /**
     * Populate the list of images or attachments, or web link, one by one
     *
     */
    private void preloadAttachments() {
        Logger.logLine(TAG, "preloadAttachments()");

        // The lists are recreated on each call. If the JSON is empty they stay empty, and the
        // prepare methods then add the placeholders.
        imageAttachments = new ArrayList<AttachmentInfo>();
        fileAttachments = new ArrayList<AttachmentInfo>();
        webLinkAttachments = new ArrayList<AttachmentInfo>();

        if(TextUtils.isEmpty(attachmentJson)){
            return;
        }

        Gson gson = new Gson();
        java.lang.reflect.Type t = new TypeToken<ArrayList<AttachmentInfo>>(){}.getType();

        ArrayList<AttachmentInfo> attachments = gson.fromJson(attachmentJson, t);
        if(attachments!=null) {
            for (AttachmentInfo info: attachments) {
                if(info == null)
                    continue;

                // Images and files are kept only if isFileExist holds, and links only with a
                // WebLinkInfo; entries of any other type are dropped. Kept entries are fresh
                // copies.
                if (info.isImageType()) {
                    if(info.isFileExist()) {
                        imageAttachments.add(new AttachmentInfo(info.filePath, info.fileName, null,  info.type));
                        Logger.logLine(TAG, "preloadAttachments(): Image");
                    }
                } else if (info.isFileType()) {
                    if(info.isFileExist()) {
                        fileAttachments.add(new AttachmentInfo(info.filePath, info.fileName, null,  info.type));
                        Logger.logLine(TAG, "preloadAttachments(): File");
                    }
                } else if(info.isWebLinkType()) {
                    if(info.webLink!=null) {
                        webLinkAttachments.add(new AttachmentInfo(info.webLink, info.type));
                        Logger.logLine(TAG, "preloadAttachments(): Weblink");
                    }
                }
            }
        }


        // Caps are 10 images, 5 files and 10 links. A list restored at its cap, for example with
        // 10 images, gets no add tile.
        if (imageAttachments.size() < 10) {
            AttachmentInfo info = new AttachmentInfo(null,null,true,(byte) 0);
            imageAttachments.add(info);
        }

        if (fileAttachments.size() < 5) {
            AttachmentInfo info = new AttachmentInfo(null,null,true,(byte) 0);
            fileAttachments.add(info);
        }

        if (webLinkAttachments.size() < 10) {
            AttachmentInfo info = new AttachmentInfo(null,(byte) 0);
            webLinkAttachments.add(info);
        }
    }

    /**
     * Adds all currently available attachments
     */
    private void prepareFileAttachments() {
        Logger.logLine(TAG, "prepareFileAttachment()");
        int position = 0;
        // This guarantees at least the placeholder, so an add tile is drawn.
        if (fileAttachments == null || fileAttachments.isEmpty()) {
            fileAttachments = new ArrayList<AttachmentInfo>();
            AttachmentInfo info = new AttachmentInfo(null, null,true,(byte) 0);
            fileAttachments.add(info);
        }

        // The container is rebuilt from scratch on each call, with each row placed at the index of
        // its entry in the list.
        fileContainer.removeAllViews();
        for (AttachmentInfo info : fileAttachments) {
            View view = createFilePreview(info, position);
            if(view!=null)
                fileContainer.addView(view, position);
            position++;
        }
    }

    /**
     * Adds all currently available attachments
     */
    private void prepareImageAttachments() {
        Logger.logLine(TAG, "prepareImageAttachment()");
        int position = 0;
        if (imageAttachments == null || imageAttachments.isEmpty()) {
            imageAttachments = new ArrayList<AttachmentInfo>();
            AttachmentInfo info = new AttachmentInfo(null, null,true,(byte) 0);
            imageAttachments.add(info);
        }

        imageContainer.removeAllViews();
        for (AttachmentInfo info : imageAttachments) {
            View view = createImagePreview(info, position);
            if(view!=null)
                imageContainer.addView(view, position);
            position++;
        }
    }

    /**
     * Draws the web link rows the same way as the other two prepare methods.
     */
    private void prepareWebLinkAttachments() {
        Logger.logLine(TAG, "prepareWebLinkAttachment()");
        int position = 0;
        if (webLinkAttachments == null || webLinkAttachments.isEmpty()) {
            webLinkAttachments = new ArrayList<AttachmentInfo>();
            AttachmentInfo info = new AttachmentInfo(null,(byte) 0);
            webLinkAttachments.add(info);
        }

        webLinkContainer.removeAllViews();
        for (AttachmentInfo info : webLinkAttachments) {
            View view = createWebLinkPreview(info, position);
            if(view!=null)
                webLinkContainer.addView(view, position);
            position++;
        }
    }

    private void showImageUploadOptions() {
        Logger.logLine(TAG, "showImageUploadOptions()");
        
        // Dismiss the dialog with add option names
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        boolean hasCamera = UiUtils.hasCamera(this);

        // Without a camera the gallery opens directly, with no choice offered.
        if (!hasCamera) {
            openGalleryPicker();
        } else {
            final CharSequence[] options = new String[]{
                    getResources().getString(R.string.camera),
                    getResources().getString(R.string.gallery)
            };

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.add_picture_via);

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    // The choice is found by comparing the tapped label with the string resources,
                    // not by its index.
                    if (options[item].equals(getResources().getString(R.string.camera))) {
                        startCameraCapture();
                    } else if (options[item].equals(getResources().getString(R.string.gallery))) {
                        openGalleryPicker();
                    }
                }
            });

            // Kept in alertDialog so that onPause and the next call can dismiss it.
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");

        // The result is only recorded here. onResume runs after this callback, and there the lists
        // are changed and redrawn.
        this.resultIntent = data;

        // Nothing is recorded while the activity is finishing.
        if (!isFinishing()) {
            hideProgressIndicator();
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    // Camera has taken image into a file
                    cameraResultReady = true;
                }
            }else if (requestCode == 2) {
                if(resultCode == Activity.RESULT_OK) {
                    // Images picked from the gallery
                    galleryResultReady = true;
                }
            }else if(requestCode == 3) {
                if(resultCode == Activity.RESULT_OK){
                    filePickResultReady = true;
                }
            }else if(requestCode == 4) {
                if(resultCode == Activity.RESULT_OK){
                    imageListReturned = true;
                }
            }else if(requestCode == 5) {
                if(resultCode == Activity.RESULT_OK){
                    fileListReturned = true;
                }
            }else if(requestCode == 6) {
                if(resultCode == Activity.RESULT_OK){
                    setResult(Activity.RESULT_OK);
                }
                // Request code 6 is the sender; this screen closes even when sending fails or is
                // cancelled.
                finish();
            }else if(requestCode == 7) {
                if(resultCode == Activity.RESULT_OK && data!=null){
                    // An empty payload is stored as well, and onResume turns it into a reset link
                    // list.
                    webLinkPayload = data.getStringExtra("PAY_LOAD");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attachments);

        // Saved state wins over intent extras, so a recreated screen shows the lists as last
        // edited, not as first passed in.
        if (savedInstanceState != null) {
            fundraiserId = savedInstanceState.getString("AttachmentActivity#FUNDRAISER_ID");
            teamId = savedInstanceState.getString("AttachmentActivity#TEAM_ID");
            attachmentJson = savedInstanceState.getString("AttachmentActivity#ATTACHMENT_JSON");
        } else {
            Intent intent = getIntent();
            if(intent!=null && intent.getExtras()!=null) {
                fundraiserId = intent.getExtras().getString("AttachmentActivity#FUNDRAISER_ID");
                teamId = intent.getExtras().getString("AttachmentActivity#TEAM_ID");
                attachmentJson = intent.getExtras().getString("AttachmentActivity#ATTACHMENT_JSON");
            }
        }

        // Must run after the ids are read, because preloadAttachments parses attachmentJson.
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_save, menu);
        MenuItem menuSave = menu.findItem(R.id.menu_save);

        // The save item uses a custom action view. Its click goes through performIdentifierAction,
        // so onOptionsItemSelected still handles it.
        View viewSave = MenuItemCompat.getActionView(menuSave);
        if (viewSave != null) {
            TextView title = (TextView) viewSave.findViewById(R.id.TextView_menu_title);
            title.setText(R.string.save);
            viewSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_save, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        int itemId = item.getItemId();
        if (itemId == R.id.menu_save) {
            submitAttachments();
        } else if (itemId == android.R.id.home) {
            // Up reports RESULT_OK with no data and closes without uploading anything.
            setResult(RESULT_OK,null);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // Closes the camera or gallery chooser so it is not left over the screen when it is
        // paused.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        // Only the first pending branch runs: camera, gallery, file pick, image list, file list,
        // then web link.
        if (cameraResultReady) {
            cameraResultReady = false;

           if(photoFile!=null) {
               MediaUtils.prepareImageFile(photoFile, this);
               // Scanning registers the new jpeg with the media store so it appears in the device
               // gallery.
               MediaScannerConnection.scanFile(this, new String[]{photoFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);

               AttachmentInfo info = new AttachmentInfo(photoFile.getAbsolutePath(), photoFile.getName(),false,(byte) 1);
               // Inserted before the placeholder. When the list reaches 11, index 10 (the
               // placeholder) is dropped; for example, 9 images and the add tile plus one photo
               // leaves 10 images and no tile.
               imageAttachments.add(imageAttachments.size()-1, info);
               if (imageAttachments.size() == 11) {
                   imageAttachments.remove(10);
               }

               prepareImageAttachments();
           }else {
               showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                       .setMessage(R.string.unable_to_take_picture)
                       .setPositiveButton(R.string.ok,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       dialog.dismiss();
                                   }
                               }
                       )
               );
           }
        }else if (galleryResultReady) {
            galleryResultReady = false;
            // Stays set unless the picker returned a list of images
            boolean invalid = true;

            if (resultIntent != null) {
                List<Uri> imageUri = com.zhihu.matisse.Matisse.obtainResult(resultIntent);
                if (imageUri != null) {
                    invalid = false;
                    for (Uri uri : imageUri) {
                        if (uri != null) {
                            try {
                                File photoFile = createPhotoFile();

                                if(photoFile!=null){
                                    // The picked content is copied into a local file, so the
                                    // attachment refers to a path the app owns.
                                    FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(uri), photoFile.getPath());

                                    MediaUtils.prepareImageFile(photoFile, this);
                                    // The display name is the last segment of the URI string.
                                    File checkFile = new File("" + uri);
                                    AttachmentInfo info = new AttachmentInfo(photoFile.getAbsolutePath(), checkFile.getName(),false,(byte) 1);
                                    int position = imageAttachments.size()-1;
                                    imageAttachments.add(position, info);

                                    if (imageAttachments.size() == 11) {
                                        imageAttachments.remove(10);
                                        // Stops once 10 images are held; any further URIs are
                                        // ignored.
                                        break;
                                    }
                                }else{
                                    invalid = true;
                                }
                            }catch (FileNotFoundException e) {
                                Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: "+e.getMessage());
                                invalid = true;
                            }catch (Exception e) {
                                Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: "+e.getMessage());
                                invalid = true;
                            }
                        }else{
                            invalid = true;
                        }
                    }

                    // Runs only when Matisse returned a list, which redraws any images added
                    // before a failure.
                    prepareImageAttachments();
                }
            }

            if(invalid) {
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                        .setMessage(R.string.unable_to_take_picture)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                );
            }
        }else if (filePickResultReady) {
            filePickResultReady = false;

            // The chosen path comes from the picker's result under the same key used to pass the
            // starting directory.
            String imagePath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
            if (!TextUtils.isEmpty(imagePath)) {

                // Takes the text after the last separator. With no separator lastIndexOf gives -1,
                // so the whole path becomes the name.
                String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator)+1);
                AttachmentInfo info = new AttachmentInfo(imagePath, fileName,false,(byte) 3);
                fileAttachments.add(fileAttachments.size()-1, info);

                // At 6 entries index 5, the placeholder, is dropped, so a full list holds 5 files.
                if (fileAttachments.size() == 6) {
                    fileAttachments.remove(5);
                }

                prepareFileAttachments();
            } else {
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                        .setMessage(R.string.unable_to_take_file)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                );
            }
        }else if(imageListReturned) {
            imageListReturned = false;
            // The list is swapped for the list held on the application object.
            imageAttachments = ((MainApplication) getApplication()).attachments;
            prepareImageAttachments();
        }else if(fileListReturned) {
            fileListReturned = false;
            fileAttachments = ((MainApplication) getApplication()).attachments;
            prepareFileAttachments();
        }else if(webLinkPayload!=null) {
            // The returned JSON replaces the whole list, with the placeholder sent by the editor
            // included when it comes back.
            if(!TextUtils.isEmpty(webLinkPayload)) {
                Gson gson = new Gson();
                java.lang.reflect.Type t = new TypeToken<ArrayList<AttachmentInfo>>(){}.getType();
                webLinkAttachments = gson.fromJson(webLinkPayload,t);
            }else{
                 webLinkAttachments = new   ArrayList<AttachmentInfo>();
            }
            webLinkPayload = null;

            // At 11 entries the element at index 10 is dropped, capping the list at 10.
            if (webLinkAttachments.size() == 11) {
                webLinkAttachments.remove(10);
            }
            prepareWebLinkAttachments();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "saveValuesForNextLaunch ");
        outState.putString("AttachmentActivity#TEAM_ID", teamId);
        outState.putString("AttachmentActivity#FUNDRAISER_ID", fundraiserId);
        // Only real entries are saved; preloadAttachments adds the placeholders again when the
        // screen is recreated.
        outState.putString("AttachmentActivity#ATTACHMENT_JSON", buildAttachmentJson());

        super.onSaveInstanceState(outState);
    }
}
