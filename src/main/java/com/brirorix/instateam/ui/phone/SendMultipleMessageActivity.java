/*
 * Uploads a list of attachments prepared elsewhere and shows one row per attachment with its
 * progress and outcome. The list is the one held by the application object, and every row's
 * fileUploadStatus drives both the screen and the exit logic. In that field, 0 means a request is
 * running, 1 means it succeeded and 2 means it failed or was cancelled. Ordinary files go straight
 * to the server through Retrofit calls stored on each row. A video first goes to YouTube through
 * UploadService, which reports back by local broadcast; the returned video id and a thumbnail are
 * then posted to the server. onCreate reads the list and flags, onPostCreate starts the uploads
 * and binds the adapter, and onResume registers the broadcast receiver and resumes the login and
 * authorization flows.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EditYouTubeVideoMetaData;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.model.TeamMessageModel;
import com.brirorix.instateam.api.ProgressFileBody;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.youtube.UploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every asynchronous callback below checks the activity field and isFinishing before touching rows
 * or dialogs, because responses can arrive after the screen has gone.
 */
public class SendMultipleMessageActivity extends BaseActivity {

    /**
     * These four keys serve both as launch extras and as keys in the saved instance state, so
     * onCreate reads the same names from either source.
     */
    public static final String BOOLEAN_EXTRA_IS_ADD_MSG_IN_MEMBER_DB = "SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_ADD_MSG_IN_MEMBER_DB";
    public static final String BOOLEAN_EXTRA_IS_MEMBER_OR_TEAM_MSG = "SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_MEMBER_OR_TEAM_MSG";
    public static final String BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO = "SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO";
    public static final String BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT = "SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT";
    /**
     * Bundle keys read by showCustomDialog, which refuses to show anything unless both of them are
     * present.
     */
    private static final String DIALOG_TITLE = "SendMultipleMessageActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "SendMultipleMessageActivity#DIALOG_MESSAGE";
    /**
     * Optional launch texts; when they are empty, showCompleteDialog builds its default success or
     * failure text from resources instead.
     */
    public static final String SUCCESS_MESSAGE = "SendMultipleMessageActivity#SUCCESS_MESSAGE";
    public static final String ERROR_MESSAGE = "SendMultipleMessageActivity#ERROR_MESSAGE";
    /**
     * Selectors for the button set that showCustomDialog attaches; values outside these four get
     * title and message with no buttons.
     */
    private static final int DIALOG_FILE_UPLOAD = 1;
    private static final int DIALOG_CONFIRM_CANCEL_UPLOADING = 80;
    private static final int DIALOG_COMPLETE = 143;
    private static final int DIALOG_CONFIRM_CLOSE_THIS_SCREEN = 144;
    /**
     * Request codes matched in onActivityResult to set the flags that onResume later consumes.
     */
    private static final int REQUEST_CODE_FOR_YOUTUBE_LOGIN = 1;
    private static final int REQUEST_CODE_FOR_YOUTUBE_CHANNEL_CREATION = 2;
    private static final int REQUEST_CODE_FOR_YOUTUBE_AUTHORIZATION = 3;
    private boolean isAddMsgInMemberDb;
    private boolean isMemberOrTeamMsg;
    private boolean isMediaTypeVideo;
    private boolean isYoutubeVideoEdit;
    /**
     * Either may be null when the launching intent had no such extra.
     */
    private String successMessage;
    private String errorMessage;
    /**
     * Set true whenever a YouTube metadata update or a video-id post is started, and set false
     * when the video row turns out to be cancelled. While true, the success dialog appends a note
     * that the upload becomes available later.
     */
    private boolean uploadPending;
    /**
     * True between onPause and onResume; showCustomDialog drops any dialog requested in that
     * window, and the request is only logged.
     */
    private boolean isPaused;
    /**
     * The same list object as MainApplication.attachments, not a copy. onCreate reverses it in
     * place, and rows are mutated directly by callbacks, the adapter and the receiver.
     */
    private ArrayList<AttachmentInfo> attachments;
    /**
     * At most one dialog from showCustomDialog is live; a new one dismisses the previous one
     * first, and button handlers dismiss this field rather than the callback's dialog argument.
     */
    private AlertDialog alertDialog;
    private ImageLoader imageLoader;
    private AttachmentAdapter adapter;
    /**
     * Non-null only while the activity is resumed; onPause unregisters it and clears the field,
     * and onResume creates and registers a fresh one.
     */
    private VideoUploadResultReceiver videoUploadResultReceiver;
    /**
     * Assigned in onCreate only after the attachment list is known to exist; callbacks treat null
     * as "screen gone".
     */
    private SendMultipleMessageActivity activity;
    /**
     * These three flags are set in onActivityResult and cleared in onResume, which then calls
     * uploadVideos again so the video upload continues after login, channel creation or
     * authorization.
     */
    private boolean youtubeLoginDone;
    private boolean youtubeChannelCreated;
    private boolean authorizationRequested;
    /**
     * Maps a video file path to its YouTube id. A null value is stored when the user cancels
     * before any id is known. A real id is stored when YouTube finished but the row was cancelled,
     * so a retry can post the id without uploading the video again.
     */
    private HashMap<String, String> videoIdsByPath = new HashMap<>();

    /**
     * Counts rows at status 2, which includes user cancellations because cancelling also sets 2;
     * null rows are skipped. For statuses 1, 2, 0 and 2 the result is 2.
     */
    private int getFileUploadFailedCount() {
        Logger.logLine("SendMultipleMessageActivity", "getFileUploadFailedCount()");
        int fileUploadFailedCount = 0;

        for (AttachmentInfo attachmentInfo : attachments) {
            if (attachmentInfo != null && attachmentInfo.fileUploadStatus == 2) {
                fileUploadFailedCount++;
            }
        }

        return fileUploadFailedCount;
    }

    /**
     * Used in YouTube edit mode after the service reports success and the post metadata must be
     * updated on the server. It resets the row to in progress, stores the call on the row so
     * cancel and onDestroy can abort it, and maps the response onto status 1 or 2. It never calls
     * showCompleteDialog; success shows its own dialog instead.
     */
    void updatePostOfTeam(final AttachmentInfo attachmentInfo, final EditYouTubeVideoMetaData editYouTubeVideoMetaData) {
        Logger.logMessage("SendMultipleMessageActivity", "updatePostOfTeam()");
        uploadPending = true;
        attachmentInfo.fileUploadStatus = 0;
        attachmentInfo.isUploadCancelled = false;
        attachmentInfo.uploadCompletedInPercentage = 0;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        attachmentInfo.call = RequestManager.getInstance().getSocialApiService(this).updatePost(editYouTubeVideoMetaData.postId, editYouTubeVideoMetaData.updatePostOfTeam);
        attachmentInfo.call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                // Failure from the network layer marks the row failed without a message, so the
                // row shows "failed" with no tappable detail.
                if (activity != null && !activity.isFinishing()) {
                    attachmentInfo.fileUploadStatus = 2;
                    if (adapter!= null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                if (activity != null && !activity.isFinishing()) {
                    if (apiResponse!=null && apiResponse.isSuccessful()) {
                        CommonResponse commonResponse = apiResponse.body();

                        if (commonResponse!=null) {
                            if (commonResponse.status == 200) {
                                // The dialog's OK finishes the screen with RESULT_OK, and the
                                // setResult call just after it records the same result at once, so
                                // any other way of leaving still reports success.
                                showAlertDialog(createAlertDialogBuilder()
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.post_updated_successfully)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.setResult(Activity.RESULT_OK);
                                                activity.finish();
                                            }
                                        }));

                                setResult(Activity.RESULT_OK);
                                attachmentInfo.fileUploadStatus = 1;
                            } else {
                                // A parsed body with a status other than 200 counts as failure;
                                // the server's error text, if any, becomes the message shown when
                                // the status label is tapped.
                                attachmentInfo.fileUploadStatus = 2;

                                if (commonResponse.error!=null) {
                                    attachmentInfo.uploadErrorMessage = commonResponse.error.msg;
                                }
                            }
                        } else {
                            attachmentInfo.fileUploadStatus = 2;
                        }
                    } else {
                        attachmentInfo.fileUploadStatus = 2;
                    }

                    if (adapter!= null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Runs before onResume when returning from a started activity, which is why it only raises
     * flags and leaves the retry to onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("SendMultipleMessageActivity", "onActivityResult()");
        // A finishing screen ignores the results so no retry is triggered.
        if (isFinishing()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Login and channel creation count only with RESULT_OK, while authorization triggers a
        // retry whatever the result code is.
        if (requestCode == REQUEST_CODE_FOR_YOUTUBE_LOGIN && resultCode == Activity.RESULT_OK) {
            Logger.logMessage("SendMultipleMessageActivity", "onActivityResult(): REQUEST_CODE_FOR_YOUTUBE_LOGIN");
            youtubeLoginDone = true;
        } else if (requestCode == REQUEST_CODE_FOR_YOUTUBE_CHANNEL_CREATION && resultCode == Activity.RESULT_OK) {
            Logger.logMessage("SendMultipleMessageActivity", "onActivityResult(): REQUEST_CODE_FOR_YOUTUBE_CHANNEL_CREATION");
            youtubeChannelCreated = true;
        } else if (requestCode == REQUEST_CODE_FOR_YOUTUBE_AUTHORIZATION) {
            authorizationRequested = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same flow as updatePostOfTeam, but through the team list service with null values removed
     * from the media map, and with a media-specific success message.
     */
    void updateMediaOfTeam(final AttachmentInfo attachmentInfo,final EditYouTubeVideoMetaData editYouTubeVideoMetaData) {
        Logger.logMessage("SendMultipleMessageActivity", "updateMediaOfTeam()");
        uploadPending = true;
        attachmentInfo.fileUploadStatus = 0;
        attachmentInfo.isUploadCancelled = false;
        attachmentInfo.uploadCompletedInPercentage = 0;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The call is kept on the row so the cross icon, the cancel dialog and onDestroy can
        // cancel it.
        attachmentInfo.call = RequestManager.getInstance().getTeamListService(this).updateMedia(UiUtils.removeNullValues(editYouTubeVideoMetaData.updateMediaOfTeam));
        attachmentInfo.call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                if (activity != null && !activity.isFinishing()) {
                    attachmentInfo.fileUploadStatus = 2;
                    if (adapter!= null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                if (activity != null && !activity.isFinishing()) {
                    if (apiResponse!=null && apiResponse.isSuccessful()) {
                        CommonResponse commonResponse = apiResponse.body();

                        if (commonResponse!=null) {
                            if (commonResponse.status == 200) {
                                showAlertDialog(createAlertDialogBuilder()
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.media_event_updated_successfully)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.setResult(Activity.RESULT_OK);
                                                activity.finish();
                                            }
                                        }));

                                setResult(Activity.RESULT_OK);
                                attachmentInfo.fileUploadStatus = 1;
                            } else {
                                attachmentInfo.fileUploadStatus = 2;

                                if (commonResponse.error!=null) {
                                    attachmentInfo.uploadErrorMessage = commonResponse.error.msg;
                                }
                            }
                        } else {
                            attachmentInfo.fileUploadStatus = 2;
                        }
                    } else {
                        attachmentInfo.fileUploadStatus = 2;
                    }

                    if (adapter!= null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Sends one non-video attachment. Null rows, add-button rows and rows of type 2 are left
     * untouched, so their status is not changed here. With a local file the request is multipart
     * plus a "json" field; without one, the request kind is picked from whichever payload object
     * the row carries. Both branches end in handleUploadResponse or in the failure path, and both
     * call showCompleteDialog.
     */
    private void uploadFile(final AttachmentInfo attachmentInfo) {
        Logger.logLine("SendMultipleMessageActivity", "uploadFile()");
        if (attachmentInfo == null || attachmentInfo.isAddButton || attachmentInfo.type == 2) {
            return;
        }

        RequestManager.ConversationMessageApi conversationMessageApi = RequestManager.getInstance().getUploadFileService(this);
        // The reset happens before the request exists, so isAnyFileUploading already sees this row
        // as running and the completion dialog cannot appear early.
        attachmentInfo.fileUploadStatus = 0;
        attachmentInfo.isUploadCancelled = false;
        attachmentInfo.uploadCompletedInPercentage = 0;

        if (!TextUtils.isEmpty(attachmentInfo.filePath)) {
            final HashMap<String, String> map = new HashMap<>(1);
            String json;
            // The JSON text comes from requestMaps with nulls removed when no team message model
            // is attached, otherwise from the model itself; either way it travels as the single
            // "json" form field.
            if (attachmentInfo.teamMessageModel == null) {
                json = new Gson().toJson(UiUtils.removeNullValues(attachmentInfo.requestMaps), new TypeToken<HashMap<String, String>>() {

                }.getType());
            } else {
                json = new Gson().toJson(attachmentInfo.teamMessageModel, new TypeToken<TeamMessageModel>() {

                }.getType());
            }
            map.put("json", json);
            Logger.logMessage("SendMultipleMessageActivity", "json = " + json);
            // The file part uses the row's field name and file name, and a MIME type looked up
            // from the path's file type code. ProgressFileBody reports a percentage while the body
            // is written.
            attachmentInfo.call = conversationMessageApi.sendConversationMessage(attachmentInfo.requestUrl, map,
                    MultipartBody.Part.createFormData(attachmentInfo.fileKeyName, attachmentInfo.fileName,
                            new ProgressFileBody(FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(attachmentInfo.filePath)), new File(attachmentInfo.filePath), new ProgressFileBody.ProgressListener() {
                                @Override
                                public void onProgress(int progressPercentage) {
                                    // Progress values are written straight into the row and the
                                    // whole list is redrawn on each report.
                                    if (activity != null && !activity.isFinishing()) {
                                        attachmentInfo.uploadCompletedInPercentage = progressPercentage;

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            })));
            attachmentInfo.call.enqueue(new Callback<SendMessageInConversationResponse>() {
                @Override
                public void onFailure(Call<SendMessageInConversationResponse> call, Throwable throwable) {
                    Logger.logMessage("SendMultipleMessageActivity", "onFailure()");
                    // The failure is printed, then handled like any other failure: status 2, then
                    // a completion check.
                    throwable.printStackTrace();
                    if (activity != null && !activity.isFinishing()) {
                        attachmentInfo.fileUploadStatus = 2;
                        // showCompleteDialog does nothing while another row is still at 0, so with
                        // several parallel uploads only the last one to finish actually shows the
                        // dialog.
                        showCompleteDialog();

                        if (adapter!= null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onResponse(Call<SendMessageInConversationResponse> call, Response<SendMessageInConversationResponse> apiResponse) {
                    handleUploadResponse(attachmentInfo, apiResponse);
                }
            });
        } else {
            // Checked in a fixed order: fundraiser web links, then fundraiser images, then
            // fundraiser docs, then a team message that has weblinks, and finally a plain form
            // built from requestMaps with nulls removed. Only the first match is sent.
            if (attachmentInfo.fundraiserWebLinksRequest!=null) {
                attachmentInfo.call = conversationMessageApi.sendFundraiserLinks(attachmentInfo.requestUrl, attachmentInfo.fundraiserWebLinksRequest);
            } else if (attachmentInfo.fundraiserImagesRequest!=null) {
                attachmentInfo.call = conversationMessageApi.deleteFundraiserImages(attachmentInfo.requestUrl, attachmentInfo.fundraiserImagesRequest);
            } else if (attachmentInfo.fundraiserDocsRequest!=null) {
                attachmentInfo.call = conversationMessageApi.deleteFundraiserDocs(attachmentInfo.requestUrl, attachmentInfo.fundraiserDocsRequest);
            } else {
                if (attachmentInfo.teamMessageModel!=null && attachmentInfo.teamMessageModel.weblinks!=null) {
                    attachmentInfo.call = conversationMessageApi.sendTeamMessage(attachmentInfo.requestUrl, attachmentInfo.teamMessageModel);
                } else {
                    attachmentInfo.call = conversationMessageApi.sendConversationForm(attachmentInfo.requestUrl, UiUtils.removeNullValues(attachmentInfo.requestMaps));
                }
            }

            attachmentInfo.call.enqueue(new Callback<SendMessageInConversationResponse>() {
                @Override
                public void onFailure(Call<SendMessageInConversationResponse> call, Throwable throwable) {
                    if (activity != null && !activity.isFinishing()) {
                        attachmentInfo.fileUploadStatus = 2;
                        showCompleteDialog();

                        if (adapter!= null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onResponse(Call<SendMessageInConversationResponse> call, Response<SendMessageInConversationResponse> apiResponse) {
                    handleUploadResponse(attachmentInfo, apiResponse);
                }
            });
        }
    }

    /**
     * Shared by both uploadFile branches and sendVideoIdToServer. Any successful HTTP response
     * whose body is present and has status 200 marks the row 1; every other outcome marks it 2.
     * showCompleteDialog is then run in every branch.
     */
    private void handleUploadResponse(final AttachmentInfo attachmentInfo, Response<SendMessageInConversationResponse> apiResponse) {
        Logger.logLine("SendMultipleMessageActivity", "uploadFileSuccess()");
        if (activity != null && !activity.isFinishing()) {
            // For member or team messages, the cached drafts and attachments are cleared as soon
            // as any response arrives, whether it succeeded or not.
            if (isMemberOrTeamMsg) {
                PreferenceStore.setTeamMsgAttachmentCache(null);
                PreferenceStore.setMemberMsgAttachmentCache(null);
                PreferenceStore.setTeamMsgTypedCache(null);
                PreferenceStore.setMemberMsgTypedCache(null);
            }

            if (apiResponse!=null && apiResponse.isSuccessful()) {
                // The typed body is read as a CommonResponse, which is all this method needs: the
                // status code and an optional error message.
                CommonResponse commonResponse = apiResponse.body();

                if (commonResponse!=null) {
                    if (commonResponse.status == 200) {
                        // RESULT_OK is recorded on the first successful row, so the caller sees
                        // success even if other rows failed.
                        setResult(Activity.RESULT_OK);
                        attachmentInfo.fileUploadStatus = 1;
                        // The row is set to 1 before this call so that isAnyFileUploading and the
                        // failure count already include it.
                        showCompleteDialog();
                    } else {
                        attachmentInfo.fileUploadStatus = 2;
                        showCompleteDialog();

                        if (commonResponse.error!=null) {
                            attachmentInfo.uploadErrorMessage = commonResponse.error.msg;
                        }
                    }
                } else {
                    attachmentInfo.fileUploadStatus = 2;
                    showCompleteDialog();
                }
            } else {
                attachmentInfo.fileUploadStatus = 2;
                showCompleteDialog();
            }

            // The list is redrawn last, after the status and any error message are set, so the row
            // shows the final state.
            if (adapter!= null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles only the first row of the reversed list as the video. First it checks for a
     * cancelled row, then for a YouTube id already known for the file. Next it checks that a
     * YouTube account is set, then starts the service either with an existing YouTube video id or
     * with the file path. The login and permission paths finish asynchronously, and onResume calls
     * this method again after the started activities return.
     */
    private void uploadVideos() {
        Logger.logMessage("SendMultipleMessageActivity", "uploadVideos()");
        // The retry click clears isUploadCancelled before it calls here, so this branch catches
        // re-entries from onResume or the receiver after a cancel. It marks the row failed and
        // stops without contacting YouTube.
        if (attachments.size() > 0 && attachments.get(0).isUploadCancelled) {
            uploadPending = false;
            attachments.get(0).fileUploadStatus = 2;

            if (adapter!= null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // A video already uploaded to YouTube only needs its id sent again
        if (attachments.size() > 0 && !TextUtils.isEmpty(attachments.get(0).filePath)
                && videoIdsByPath.containsKey(attachments.get(0).filePath)) {
            // A null value, stored when the user cancelled before any id arrived, skips the
            // shortcut below and falls through to a full upload.
            String videoId = videoIdsByPath.get(attachments.get(0).filePath);

            if (videoId != null) {
                Logger.logMessage("SendMultipleMessageActivity", "uploadVideos(): videoId already there, upload it.");
                // From Android 7 the file is addressed through the app's FileProvider authority as
                // a content Uri; older versions use a plain file Uri. The Uri is only used to read
                // the file size.
                Uri videoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(
                        MainApplication.appContext,
                        "com.brirorix.instateam.provider",
                        new File(attachments.get(0).filePath))
                        : Uri.fromFile(new File(attachments.get(0).filePath));
                // If the file cannot be opened or its size read, the exception is printed and the
                // code falls through to the normal YouTube path, so the video is uploaded again.
                try {
                    ParcelFileDescriptor videoFileDescriptor = getContentResolver().openFileDescriptor(videoUri, "r");
                    long videoFileSize = videoFileDescriptor.getStatSize();
                    videoFileDescriptor.close();
                    sendVideoIdToServer(attachments.get(0), videoId, videoFileSize);
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        // No stored YouTube account means the login screen comes first; its RESULT_OK sets
        // youtubeLoginDone, and onResume then calls this method again.
        if (PreferenceStore.getYoutubeAccountName() == null) {
            Intent intent = new Intent(this, YouTubeLoginActivity.class);
            intent.putExtra("YouTubeLoginActivity#BOOLEAN_EXTRA_IS_FOR_VIDEO_UPLOAD", true);
            startActivityForResult(intent, REQUEST_CODE_FOR_YOUTUBE_LOGIN);
        } else {
            // A row that already carries a YouTube video id is sent to the service by id with
            // title, description and privacy, rather than by file path.
            if (attachments.size() > 0 && !TextUtils.isEmpty(attachments.get(0).youtubeVideoId)) {
                attachments.get(0).fileUploadStatus = 0;
                attachments.get(0).isUploadCancelled = false;
                attachments.get(0).uploadCompletedInPercentage = 0;

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                Intent uploadServiceIntent = new Intent(this, UploadService.class);
                uploadServiceIntent.putExtra("UploadService#YOUTUBE_VIDEO_ID", attachments.get(0).youtubeVideoId);
                uploadServiceIntent.putExtra("UploadService#VIDEO_TITLE", attachments.get(0).caption);
                uploadServiceIntent.putExtra("UploadService#VIDEO_DESCRIPTION", attachments.get(0).description);
                uploadServiceIntent.putExtra("UploadService#VIDEO_PRIVACY", attachments.get(0).youtubePrivacy);

                // Android 8 and later start the service with startForegroundService, earlier
                // versions with startService; the same split is used for every service start in
                // this class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(uploadServiceIntent);
                } else {
                    startService(uploadServiceIntent);
                }
            } else {
                // Contacts permission is requested through the inherited checkPermissionAndRun.
                // Only onGranted starts the upload; denial just logs, and no service start
                // happens.
                checkPermissionAndRun(R.string.permission_for_contacts_youtube,
                        R.string.need_to_allow_access_to_contacts,
                        R.string.permission_toast_for_contacts,
                        Manifest.permission.READ_CONTACTS, new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                Logger.logLine("SendMultipleMessageActivity", "onGranted()");
                                // The list may be empty by the time the permission callback runs,
                                // so the size is checked again before row 0 is used.
                                if (attachments.size() > 0) {
                                    attachments.get(0).fileUploadStatus = 0;
                                    attachments.get(0).isUploadCancelled = false;
                                    attachments.get(0).uploadCompletedInPercentage = 0;

                                    if (adapter!= null) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    Intent uploadServiceIntent = new Intent(SendMultipleMessageActivity.this, UploadService.class);
                                    uploadServiceIntent.putExtra("UploadService#YOUTUBE_VIDEO_FILE_PATH", attachments.get(0).filePath);
                                    uploadServiceIntent.putExtra("UploadService#VIDEO_TITLE", attachments.get(0).caption);
                                    uploadServiceIntent.putExtra("UploadService#VIDEO_DESCRIPTION", attachments.get(0).description);
                                    uploadServiceIntent.putExtra("UploadService#VIDEO_PRIVACY", attachments.get(0).youtubePrivacy);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(uploadServiceIntent);
                                    } else {
                                        startService(uploadServiceIntent);
                                    }
                                } else {
                                    Logger.logMessage("SendMultipleMessageActivity", "uploadVideos(): videoFileUri NULL");
                                }
                            }

                            @Override
                            public void onDenied() {
                                Logger.logLine("SendMultipleMessageActivity", "onDenied()");
                            }
                        });
            }
        }
    }

    /**
     * Reached from the back key and the action bar home button. Edit mode leaves at once, after
     * asking the service to stop. Otherwise a running row asks whether to cancel, a failed or
     * cancelled row asks whether to close, and when every row succeeded the screen stops the
     * service and finishes.
     */
    private void confirmExit() {
        if (isYoutubeVideoEdit) {
            stopUploadService();
            finish();
        } else if (isAnyFileUploading()) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.want_to_cancel_uploading));
            showCustomDialog(DIALOG_CONFIRM_CANCEL_UPLOADING, bundle);
        } else if (getFileUploadFailedCount() != 0) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.want_to_close_this_screen));
            showCustomDialog(DIALOG_CONFIRM_CLOSE_THIS_SCREEN, bundle);
        } else {
            stopUploadService();
            finish();
        }
    }

    /**
     * The stop request is sent as an extra on a start intent, so shutting down is left to the
     * service's own handling of that extra.
     */
    private void stopUploadService() {
        Intent intent = new Intent(this, UploadService.class);
        intent.putExtra("UploadService#STOP_UPLOAD_SERVICE", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Posts a YouTube id to the server once the video is on YouTube, either from the receiver's
     * success case or from the shortcut in uploadVideos. The id and the byte size go into
     * requestMaps, and the thumbnail file is the multipart body. The response goes through
     * handleUploadResponse like any other upload.
     */
    private void sendVideoIdToServer(final AttachmentInfo attachmentInfo, String videoId, long videoFileSize) {
        Logger.logMessage("SendMultipleMessageActivity", "sendVideoIdToOurServer()");

        uploadPending = true;
        attachmentInfo.fileUploadStatus = 0;
        attachmentInfo.isUploadCancelled = false;
        attachmentInfo.uploadCompletedInPercentage = 0;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        RequestManager.ConversationMessageApi conversationMessageApi = RequestManager.getInstance().getUploadFileService(this);

        // requestMaps may be absent for a video row, so it is created here; put overwrites any id
        // and size left from an earlier attempt.
        if (attachmentInfo.requestMaps == null) {
            attachmentInfo.requestMaps = new HashMap<>();
        }
        attachmentInfo.requestMaps.put("videoId", videoId);
        // The size is sent as decimal text, for example 1048576 for a 1 MiB file.
        attachmentInfo.requestMaps.put("videoSize", videoFileSize+"");

        // With no thumbnail path, a null File is handed to ProgressFileBody.
        File thumbnail = null;
        if (attachmentInfo.thumbnailPath != null) {
            thumbnail = new File(attachmentInfo.thumbnailPath);
        }
        attachmentInfo.call = conversationMessageApi.sendConversationMessage(attachmentInfo.requestUrl, UiUtils.removeNullValues(attachmentInfo.requestMaps),
                MultipartBody.Part.createFormData(attachmentInfo.fileKeyName, attachmentInfo.fileName,
                        new ProgressFileBody("image/*", thumbnail, new ProgressFileBody.ProgressListener() {
                            @Override
                            public void onProgress(int progressPercentage) {
                                if (activity != null && !activity.isFinishing()) {
                                    // The video upload fills the first 95%, this thumbnail upload the rest
                                    attachmentInfo.uploadCompletedInPercentage = progressPercentage * 5/100 + 95;
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }))
        );
        attachmentInfo.call.enqueue(new Callback<SendMessageInConversationResponse>() {
            @Override
            public void onFailure(Call<SendMessageInConversationResponse> call, Throwable throwable) {
                if (activity != null && !activity.isFinishing()) {
                    attachmentInfo.fileUploadStatus = 2;
                    showCompleteDialog();

                    if (adapter!= null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onResponse(Call<SendMessageInConversationResponse> call, Response<SendMessageInConversationResponse> apiResponse)  {
                handleUploadResponse(attachmentInfo, apiResponse);
            }
        });
    }

    /**
     * Created lazily on first bind, holding the library's shared singleton.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    private void initActionBar() {
        Logger.logMessage("SendMultipleMessageActivity", "initActionbarItems()");
        // The title is blanked and the up arrow enabled; the up arrow is routed to confirmExit in
        // onOptionsItemSelected.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds and shows one of the four dialogs. Without both bundle keys, or while paused, the
     * request is logged and dropped, so a completion that arrives while the screen is in the
     * background is not shown later.
     */
    private void showCustomDialog(int whichDialogInt, Bundle extras) {
        if (extras!=null && extras.containsKey(DIALOG_TITLE) && extras.containsKey(DIALOG_MESSAGE) && !isPaused) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key so it cannot act on the dialog;
                    // all other keys, including back, keep their normal handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            builder.setTitle(extras.getString(DIALOG_TITLE));
            builder.setMessage(extras.getString(DIALOG_MESSAGE));

            switch (whichDialogInt) {
                case DIALOG_FILE_UPLOAD:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    break;
                // Confirming cancellation cancels every row's stored call, dismisses the dialog,
                // asks the service to stop and finishes. Rows are not marked cancelled, because
                // the screen is closing.
                case DIALOG_CONFIRM_CANCEL_UPLOADING:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (AttachmentInfo attachmentInfo : attachments) {
                                if (attachmentInfo.call != null) {
                                    attachmentInfo.call.cancel();
                                }
                            }

                            alertDialog.dismiss();
                            stopUploadService();
                            finish();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    break;
                // The completion dialog has a single OK that stops the service and closes the
                // screen, for both success and failure texts routed here.
                case DIALOG_COMPLETE:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopUploadService();
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                    break;
                case DIALOG_CONFIRM_CLOSE_THIS_SCREEN:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopUploadService();
                            alertDialog.dismiss();
                            finish();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
            // The previous dialog is dismissed before the field is reassigned, so a replaced
            // dialog never stays on screen.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            Logger.logMessage("SendMultipleMessageActivity", "showCustomDialog(): bundle is null or activity is in pause state");
        }
    }

    /**
     * Shows a result only when no row is still at status 0, so every finishing request may call it
     * and only the last one produces a dialog. With no failures it shows the success text plus the
     * pending note. Otherwise it reports the count: 1 failure reads as one "file", 3 failures as
     * three "files", inserted into the not_able_to_upload format. The live-coverage draft is then
     * cleared, and in video mode the service is asked to stop.
     */
    private void showCompleteDialog() {
        Logger.logLine("SendMultipleMessageActivity", "showCompleteDialog()");

        if (!isAnyFileUploading()) {
            int errorFileCount = getFileUploadFailedCount();

            if (errorFileCount == 0) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));

                if (TextUtils.isEmpty(successMessage)) {
                    // When uploadPending is false an empty string is appended, leaving only a
                    // trailing space after the message.
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.uploading_completed) + " " + (uploadPending ? getResources().getString(R.string.upload_available_few_minutes_later) : ""));
                } else {
                    bundle.putString(DIALOG_MESSAGE, successMessage + " " + (uploadPending ? getResources().getString(R.string.upload_available_few_minutes_later) : ""));
                }
                // The success text goes to DIALOG_COMPLETE, whose OK closes the screen; a failure
                // text goes to DIALOG_FILE_UPLOAD, whose OK only dismisses so the user can retry
                // rows.
                showCustomDialog(DIALOG_COMPLETE, bundle);
            } else {
                String message;

                if (TextUtils.isEmpty(errorMessage)) {
                    String error = errorFileCount == 1 ? activity.getResources().getString(R.string.file_small_caps) : activity.getResources().getString(R.string.files_small_caps);
                    message = String.format(activity.getResources().getString(R.string.not_able_to_upload), errorFileCount + " " + error);
                } else {
                    // A launch-supplied error text replaces the counted message entirely, whatever
                    // the number of failures.
                    message = errorMessage;
                }

                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, message);
                showCustomDialog(DIALOG_FILE_UPLOAD, bundle);
            }

            PreferenceStore.setLiveCoverageMsgTypedCache(null);

            if (isMediaTypeVideo) {
                stopUploadService();
            }
        }
    }

    /**
     * True as soon as one non-null row is at status 0; an empty list returns false.
     */
    private boolean isAnyFileUploading() {
        Logger.logLine("SendMultipleMessageActivity", "isAnyFileUploading()");

        for (AttachmentInfo attachmentInfo : attachments) {
            if (attachmentInfo != null && attachmentInfo.fileUploadStatus == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The attachment list comes from the application object; without it the screen finishes at
     * once. On a fresh start the flags come from the launching intent; after recreation they come
     * from the saved state, under the same keys.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SendMultipleMessageActivity", "onCreate()");

        setContentView(R.layout.activity_send_multiple_message);

        // The rows are never part of the saved state here; after recreation the application still
        // holds the same list with its statuses.
        attachments = ((MainApplication) getApplication()).attachments;

        if (attachments == null) {
            // Returning here leaves activity null, which the network callbacks treat as "do
            // nothing".
            finish();
            return;
        }

        activity = this;

        // Reverses the list owned by the application in place, on the first launch only. Every
        // position used below, including get(0) and the adapter rows, refers to this reversed
        // order.
        if (savedInstanceState == null) {
            Collections.reverse(attachments);
        }

        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // An intent without extras leaves every flag false and both texts null.
            if (intent != null && intent.getExtras()!=null) {
                isAddMsgInMemberDb = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_ADD_MSG_IN_MEMBER_DB, false);
                isMemberOrTeamMsg = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_MEMBER_OR_TEAM_MSG, false);
                isMediaTypeVideo = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO, false);
                isYoutubeVideoEdit = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT, false);
                successMessage = intent.getStringExtra(SUCCESS_MESSAGE);
                errorMessage = intent.getStringExtra(ERROR_MESSAGE);
            }
        } else {
            isAddMsgInMemberDb = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_ADD_MSG_IN_MEMBER_DB);
            isMemberOrTeamMsg = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_MEMBER_OR_TEAM_MSG);
            isMediaTypeVideo = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO);
            isYoutubeVideoEdit = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT);
            successMessage = savedInstanceState.getString(SUCCESS_MESSAGE);
            errorMessage = savedInstanceState.getString(ERROR_MESSAGE);
        }

        initActionBar();
    }

    /**
     * Starts the uploads after onCreate has prepared the list and flags. After recreation, rows
     * already at status 1 are skipped and the rest are sent again. The adapter is bound only after
     * the uploads start; the callbacks check for a null adapter before redrawing.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        boolean isRecreated = savedInstanceState != null;
        if (isMediaTypeVideo) {
            // The video, row 0, is resent unless this is a recreation and that row already
            // succeeded; an empty list still calls uploadVideos, which then reaches no row.
            if (!isRecreated || attachments.isEmpty() || attachments.get(0).fileUploadStatus != 1) {
                uploadVideos();
            }

            for (AttachmentInfo attachmentInfo : attachments) {
                // In video mode, non-video rows go through uploadFile at the same time as the
                // video. Recreation skips the ones that already succeeded.
                if (!attachmentInfo.isVideoType() && (!isRecreated || attachmentInfo.fileUploadStatus != 1)) {
                    uploadFile(attachmentInfo);
                }
            }
        } else {
            for (AttachmentInfo attachmentInfo : attachments) {
                // Null rows are passed on and ignored by uploadFile's own guard.
                if (!isRecreated || attachmentInfo == null || attachmentInfo.fileUploadStatus != 1) {
                    uploadFile(attachmentInfo);
                }
            }
        }

        bindViews();
    }

    /**
     * Reads the activity's attachments list directly, so any status change elsewhere appears on
     * the next notifyDataSetChanged; positions match the reversed order.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        @Override
        public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.row_for_send_multiple_files, parent, false);
            return new AttachmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AttachmentAdapter.AttachmentViewHolder holder, int position) {
            final AttachmentInfo attachmentInfo = attachments.get(position);

            if (attachmentInfo != null) {
                    // A row with neither thumbnail nor file path gets the generic document icon.
                    if (TextUtils.isEmpty(attachmentInfo.thumbnailPath) && TextUtils.isEmpty(attachmentInfo.filePath)) {
                        holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_document));
                    } else {

                        // The ImageViewAware is created with its second argument false, and the
                        // same object is passed to ImageFailListener, which presumably handles a
                        // load failure.
                        final ImageViewAware imageAware = new ImageViewAware(holder.thumbnail, false);

                        // Type 1 loads from the file path, type 3 through the inherited loadImage
                        // helper with the raw file path, and every other type from the thumbnail
                        // path.
                        if (attachmentInfo.type == 1) {
                            getImageLoader().displayImage(attachmentInfo.getFilePath(), imageAware, new ImageFailListener(activity, imageAware));
                        } else if (attachmentInfo.type == 3) {
                            loadImage(activity, holder.thumbnail, getImageLoader(), null, null, attachmentInfo.filePath, false);
                        } else {
                            getImageLoader().displayImage(attachmentInfo.getThumbnailPath(), imageAware, new ImageFailListener(activity, imageAware));
                        }
                    }

                    if (!TextUtils.isEmpty(attachmentInfo.fileName)) {
                        holder.titleText.setText(attachmentInfo.fileName);
                        holder.titleText.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleText.setVisibility(View.GONE);
                    }

                    // The horizontal bar appears only while the row is at 0, filled to the stored
                    // percentage, for example 97 during a thumbnail post.
                    if (attachmentInfo.fileUploadStatus == 0) {
                        holder.fileProgressBar.setVisibility(View.VISIBLE);
                        holder.fileProgressBar.setProgress(attachmentInfo.uploadCompletedInPercentage);
                    } else {
                        holder.fileProgressBar.setVisibility(View.GONE);
                    }

                    // A status of 2 reads "cancelled" when the user stopped the row and "failed"
                    // otherwise. When the server sent an error text, an icon appears and tapping
                    // the label opens that text in a dialog.
                    if (attachmentInfo.fileUploadStatus == 2) {
                        holder.spinner.setVisibility(View.GONE);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(attachmentInfo.isUploadCancelled ? R.string.cancelled : R.string.failed);
                        holder.statusText.setTextColor(getResources().getColor(R.color.red_cross_color));

                        if (!TextUtils.isEmpty(attachmentInfo.uploadErrorMessage)) {
                            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_none_orange, 0);

                            holder.statusText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle extras = new Bundle(2);
                                    extras.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                    extras.putString(DIALOG_MESSAGE, attachmentInfo.uploadErrorMessage);

                                    showCustomDialog(DIALOG_FILE_UPLOAD, extras);
                                }
                            });
                        } else {
                            // Views are recycled between rows, so the click listener and icon are
                            // cleared explicitly; otherwise another row's error handler could stay
                            // attached.
                            holder.statusText.setOnClickListener(null);
                            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else if (attachmentInfo.fileUploadStatus == 1) {
                        holder.spinner.setVisibility(View.GONE);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(R.string.success);
                        holder.statusText.setTextColor(getResources().getColor(R.color.primary_color));

                        holder.statusText.setOnClickListener(null);
                        holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        holder.statusText.setVisibility(View.GONE);
                        holder.spinner.setVisibility(View.VISIBLE);
                    }

                    // The right-hand icon reflects the same status: a cross while running, a tick
                    // on success, and a retry mark otherwise. The click handler below acts on the
                    // first and last of these and does nothing on success.
                    if (attachmentInfo.fileUploadStatus == 0) {
                        holder.statusIcon.setImageResource(R.drawable.cross);
                    } else if (attachmentInfo.fileUploadStatus == 1) {
                        holder.statusIcon.setImageResource(R.drawable.tick);
                    } else {
                        holder.statusIcon.setImageResource(R.drawable.ic_action_retry_png);
                    }
                    holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Cancelling marks the row cancelled and failed, aborts its network
                            // call, and interrupts a compression thread that is still alive. In
                            // video mode it records the path with a null id, then asks the service
                            // to stop.
                            if (attachmentInfo.fileUploadStatus == 0) {
                                attachmentInfo.isUploadCancelled = true;
                                attachmentInfo.fileUploadStatus = 2;

                                if (attachmentInfo.call!=null) {
                                    attachmentInfo.call.cancel();
                                }

                                if (attachmentInfo.compressVideoThread!=null && attachmentInfo.compressVideoThread.isAlive() && !attachmentInfo.compressVideoThread.isInterrupted()) {
                                    attachmentInfo.compressVideoThread.interrupt();
                                }

                                // The path is only added when absent, so an id already stored from
                                // an earlier cancelled success is not replaced with null.
                                if (isMediaTypeVideo && !videoIdsByPath.containsKey(attachmentInfo.filePath)) {
                                    videoIdsByPath.put(attachmentInfo.filePath, null);
                                }

                                stopUploadService();
                            } else if (attachmentInfo.fileUploadStatus == 2) {
                                attachmentInfo.isUploadCancelled = false;
                                attachmentInfo.uploadCompletedInPercentage = 0;

                                if (isMediaTypeVideo) {
                                    uploadVideos();
                                } else {
                                    uploadFile(attachmentInfo);
                                }
                            }

                            // A full redraw, since a cancel or retry can change several status
                            // views at once.
                            notifyDataSetChanged();
                        }
                    });
            }
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        class AttachmentViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, statusIcon;
            ProgressBar fileProgressBar, spinner;
            TextView statusText, titleText;

            AttachmentViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.ImageView_file);
                statusIcon = (ImageView) itemView.findViewById(R.id.ImageView_file_status);
                fileProgressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_file);
                spinner = (ProgressBar) itemView.findViewById(R.id.ProgressBar_circle);
                statusText = (TextView) itemView.findViewById(R.id.TextView_status);
                titleText = (TextView) itemView.findViewById(R.id.TextView_file_title);
            }
        }
    }

    /**
     * Called once from onPostCreate; assigning adapter here makes the callbacks' redraws take
     * effect from then on.
     */
    private void bindViews() {
        Logger.logMessage("SendMultipleMessageActivity", "bindViews()");
        CustomRecyclerView recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerViewSendMessageList);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new AttachmentAdapter());
    }

    /**
     * Cancels every stored call so no request outlives the screen, and resets the upload service
     * client in RequestManager. Callbacks that still fire find isFinishing true and do nothing.
     */
    @Override
    public void onDestroy() {
        Logger.logLine("SendMultipleMessageActivity", "onDestroy()");

        if (attachments != null) {
            for (AttachmentInfo attachmentInfo : attachments) {
                if (attachmentInfo.call!=null) {
                    attachmentInfo.call.cancel();
                }
            }
        }

        RequestManager.getInstance().resetUploadFileService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("SendMultipleMessageActivity", "onKeyDown()");
        // Only the first press of back is handled, routed through confirmExit and consumed so the
        // default finish does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SendMultipleMessageActivity", "onOptionsItemSelected()");
        int id = item.getItemId();

        switch (id) {
            // The up arrow goes through the same exit checks as back.
            case android.R.id.home:
                confirmExit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the current dialog, unregisters the receiver and sets isPaused. Broadcasts sent
     * while paused are therefore never delivered here, and dialogs requested while paused are
     * dropped.
     */
    @Override
    public void onPause() {
        Logger.logMessage("SendMultipleMessageActivity", "onPause()");

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if (videoUploadResultReceiver!=null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(videoUploadResultReceiver);
            videoUploadResultReceiver = null;
        }

        isPaused = true;
        super.onPause();
    }

    /**
     * Registers the receiver first, then consumes the flags from onActivityResult, so any
     * broadcast triggered by the repeated uploadVideos call can reach it. A created channel also
     * shows a toast before the retry.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("SendMultipleMessageActivity", "onResume()");

        isPaused = false;

        if (videoUploadResultReceiver==null) {
            videoUploadResultReceiver = new VideoUploadResultReceiver();
        }

        // The action string has to match the one the upload service broadcasts with; other actions
        // never reach the receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(videoUploadResultReceiver, new IntentFilter("com.brirorix.instateam.youtube_upload_result"));

        if (youtubeLoginDone || youtubeChannelCreated) {
            if (youtubeChannelCreated) {
                ToastUtils.showToast(R.string.youtube_channel_created, this, false);
            }
            youtubeLoginDone = false;
            youtubeChannelCreated = false;
            uploadVideos();
        } else if (authorizationRequested) {
            authorizationRequested = false;
            uploadVideos();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("SendMultipleMessageActivity", "onSaveInstanceState()");
        outState.putBoolean(BOOLEAN_EXTRA_IS_ADD_MSG_IN_MEMBER_DB, isAddMsgInMemberDb);
        outState.putBoolean(BOOLEAN_EXTRA_IS_MEMBER_OR_TEAM_MSG, isMemberOrTeamMsg);
        outState.putBoolean(BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO, isMediaTypeVideo);
        outState.putBoolean(BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT, isYoutubeVideoEdit);
        outState.putString(SUCCESS_MESSAGE, successMessage);
        outState.putString(ERROR_MESSAGE, errorMessage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the service's result broadcasts by the integer code in the RESULT extra, with the
     * cases named by their log lines. Every case except the early return in the progress case ends
     * with a list redraw.
     */
    public class VideoUploadResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !isFinishing()) {
                Logger.logMessage("SendMultipleMessageActivity", "onReceive()");
                switch (intent.getIntExtra("VideoUploadResultReceiver#RESULT", 0)) {
                    case 1:
                        int videoUploadProgressInt = intent.getIntExtra("VideoUploadResultReceiver#VIDEO_UPLOAD_PROGRESS_INT", 0);
                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.PROGRESS     " + videoUploadProgressInt);
                        // In edit mode the row's progress is set to 100 whatever value arrived.
                        if (isYoutubeVideoEdit) {
                            if (attachments != null) {
                                attachments.get(0).uploadCompletedInPercentage = 100;
                            }
                            break;
                        }
                        String videoFilePath = intent.getStringExtra("VideoUploadResultReceiver#VIDEO_FILE_PATH");
                        // The video upload fills the first 95%, the thumbnail upload the rest
                        int videoUploadProgress = videoUploadProgressInt * 95 / 100;

                        if (attachments != null) {
                            for (AttachmentInfo attachmentInfo : attachments) {
                                if (attachmentInfo.isVideoType() && attachmentInfo.filePath.equals(videoFilePath)) {
                                    // Progress never moves backwards: with a stored 97 from the
                                    // thumbnail stage and an incoming 100 mapped to 95, the method
                                    // returns here and skips the redraw.
                                    if (attachmentInfo.uploadCompletedInPercentage >= videoUploadProgress) {
                                        return;
                                    }

                                    attachmentInfo.uploadCompletedInPercentage = videoUploadProgress;
                                }
                            }
                        }
                        break;
                    case 2:
                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.SUCCESS");
                        if (isYoutubeVideoEdit) {
                            // In edit mode the success triggers a post update or a media update,
                            // depending on which request the metadata carries; a cancelled row is
                            // marked failed instead, and uploadPending is cleared.
                            if (attachments != null && attachments.get(0).editYouTubeVideoMetaData != null) {
                                if (attachments.get(0).editYouTubeVideoMetaData.updatePostOfTeam != null) {
                                    if (attachments.get(0).isUploadCancelled) {
                                        uploadPending = false;
                                        attachments.get(0).fileUploadStatus = 2;
                                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.SUCCESS: Video update cancelled");
                                    } else {
                                        updatePostOfTeam(attachments.get(0), attachments.get(0).editYouTubeVideoMetaData);
                                    }
                                } else if (attachments.get(0).editYouTubeVideoMetaData.updateMediaOfTeam != null) {
                                    if (attachments.get(0).isUploadCancelled) {
                                        uploadPending = false;
                                        attachments.get(0).fileUploadStatus = 2;
                                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.SUCCESS: Video update cancelled");
                                    } else {
                                        updateMediaOfTeam(attachments.get(0), attachments.get(0).editYouTubeVideoMetaData);
                                    }
                                }
                            }

                            break;
                        }
                        // The id, path and size come from the broadcast; a missing size defaults
                        // to 0.
                        String videoId = intent.getStringExtra("VideoUploadResultReceiver#VIDEO_ID");
                        String uploadedVideoPath = intent.getStringExtra("VideoUploadResultReceiver#VIDEO_FILE_PATH");
                        long videoFileSize = intent.getLongExtra("VideoUploadResultReceiver#VIDEO_FILE_SIZE", 0);

                        if (attachments != null) {

                            for (AttachmentInfo attachmentInfo : attachments) {
                                if (attachmentInfo.isVideoType() && attachmentInfo.filePath.equals(uploadedVideoPath)) {
                                    // A cancelled row keeps the returned id in videoIdsByPath so a
                                    // later retry can post it through the shortcut in uploadVideos
                                    // without uploading again.
                                    if (attachmentInfo.isUploadCancelled) {
                                        uploadPending = false;
                                        videoIdsByPath.put(attachmentInfo.filePath, videoId);
                                        attachmentInfo.fileUploadStatus = 2;

                                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.SUCCESS: Upload cancelled");
                                    } else {
                                        sendVideoIdToServer(attachmentInfo, videoId, videoFileSize);
                                    }
                                    // Stops at the first row whose path matches, so one broadcast
                                    // posts at most one id.
                                    break;
                                }
                            }
                        }
                        break;
                    // Channel required: every row is marked failed and a dialog offers to open a
                    // web view on the channel creation page. A RESULT_OK from it sets
                    // youtubeChannelCreated, which makes onResume retry.
                    case 3:
                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.SIGNUP_REQUIRED");
                        if (attachments != null) {
                            for (AttachmentInfo attachmentInfo : attachments) {
                                attachmentInfo.fileUploadStatus = 2;
                            }
                        }

                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.youtube_channel_required)
                                .setMessage(R.string.youtube_channel_create_msg)
                                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(SendMultipleMessageActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#title", getString(R.string.create_youtube_channel));
                                        intent.putExtra("CustomWebviewFragment#web_url", "https://www.youtube.com/create_channel");
                                        intent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
                                        startActivityForResult(intent, REQUEST_CODE_FOR_YOUTUBE_CHANNEL_CREATION);
                                    }
                                }));
                        break;
                    // The service supplies an authorization intent that the user must complete.
                    // Whatever its result, onActivityResult sets authorizationRequested and
                    // onResume calls uploadVideos again.
                    case 6:
                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.USER_RECOVERABLE_AUTH_EXCEPTION");
                        if (attachments != null) {
                            for (AttachmentInfo attachmentInfo : attachments) {
                                attachmentInfo.fileUploadStatus = 2;
                            }
                        }

                        Intent authorizationIntent = intent.getParcelableExtra("CommonConstants#YOUTUBE_AUTHORIZATION_INTENT_PARAM");
                        startActivityForResult(authorizationIntent, REQUEST_CODE_FOR_YOUTUBE_AUTHORIZATION);
                        break;
                    // Quota exceeded: a toast is shown and every row is marked failed, so retry
                    // icons appear on all of them.
                    case 4:
                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.QUOTA_EXCEEDED");
                        ToastUtils.showToast("YouTube daily upload quota exceeded", SendMultipleMessageActivity.this, false);

                        if (attachments != null) {
                            for (AttachmentInfo attachmentInfo : attachments) {
                                attachmentInfo.fileUploadStatus = 2;
                            }
                        }
                        break;
                    // A generic failure marks every row failed, including rows that had already
                    // succeeded.
                    case 5:
                        Logger.logMessage("SendMultipleMessageActivity", "VideoUploadResult.FAILED");

                        if (attachments != null) {
                            for (AttachmentInfo attachmentInfo : attachments) {
                                attachmentInfo.fileUploadStatus = 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Redraws the list so the statuses and progress set in the case above become
                // visible.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
