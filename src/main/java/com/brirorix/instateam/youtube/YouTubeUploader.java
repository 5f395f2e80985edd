/*
 * Makes single YouTube Data API calls for the service. It either updates the snippet and status of
 * an existing video, or inserts a new video from a stream with a resumable upload that broadcasts
 * progress. Both methods build the same Video metadata and map errors the same way. A
 * user-recoverable auth failure, and IOExceptions whose message names youtubeSignupRequired or
 * quotaExceeded, become unchecked exceptions for the caller to catch. Any other I/O failure is
 * logged and returns null, which the caller treats as retryable.
 */
package com.brirorix.instateam.youtube;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.brirorix.instateam.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class YouTubeUploader {
    /**
     * Generic video type used as the content type of every upload, whatever the file's container.
     */
    private static String mimeType = "video/*";

    /**
     * Sends videos.update with the snippet and status parts. On success it returns the id it was
     * given, not one read from the response. A null return means a failure that was only logged.
     */
    public static String updateVideo(String videoId, YouTube youtube, String title, String description, String privacy, Context context) {
        String uploadedVideoId = null;
        try {

            Video videoObjectDefiningMetadata = new Video();

            // The id selects which existing video the update writes to.
            videoObjectDefiningMetadata.setId(videoId);

            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus(privacy);
            videoObjectDefiningMetadata.setStatus(status);

            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(title);
            snippet.setDescription(description);
            snippet.setCategoryId("17");  // YouTube video category
            videoObjectDefiningMetadata.setSnippet(snippet);

            // Listing both parts makes the request write the privacy, title, description and
            // category set above.
            YouTube.Videos.Update videoInsert = youtube.videos().update(Arrays.asList("snippet", "status"), videoObjectDefiningMetadata);

            Video returnedVideo = videoInsert.execute();
            Log.d("ResumableUpload", "Video update completed");
            uploadedVideoId = videoId;
        } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            Log.e("ResumableUpload", "GooglePlayServicesAvailabilityIOException", availabilityException);
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            Log.i("ResumableUpload",
                    String.format("UserRecoverableAuthIOException: %s", userRecoverableException.getMessage()));
            // Wrapped as unchecked so it passes through to the service without a throws clause and
            // keeps the recovery intent.
            throw new YouTubeAuthException("UserRecoverableAuthIOException", userRecoverableException);
        } catch (IOException e) {
            Log.e("ResumableUpload", "IOException", e);
            // Error kinds are recognised by substring in the message, and youtubeSignupRequired is
            // checked first. A null message or any other text falls through to a null return.
            if (e.getMessage() != null && e.getMessage().contains("youtubeSignupRequired")) {
                throw new YouTubeSignupRequiredException("youtubeSignupRequired");
            } else if (e.getMessage() != null && e.getMessage().contains("quotaExceeded")) {
                throw new YouTubeQuotaExceedException("quotaExceeded");
            }
        }
        return uploadedVideoId;
    }

    /**
     * Uploads videos
     *
     * @param youtube
     *         YouTube object used to communicate with youTube API
     * @param videoFileSize
     *         video file size
     * @param context
     *         Context used to broadcast the upload progress
     * @return Uploaded YouTube video id
     */
    public static String uploadVideo(final YouTube youtube, InputStream fis, long videoFileSize, String videofilePath, String title, String description, String privacy, final Context context) {
        // Progress and completion go out as result code 1 broadcasts from the upload thread while
        // execute blocks. The id returned comes from the server's response.
        String uploadedVideoId = null;
        try {
            Video videoObjectDefiningMetadata = new Video();
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus(privacy);
            videoObjectDefiningMetadata.setStatus(status);

            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(title);
            snippet.setDescription(description);
            snippet.setCategoryId("17");  // YouTube video category
            videoObjectDefiningMetadata.setSnippet(snippet);


            // Buffering wraps the caller's stream. The caller still owns and closes the underlying
            // stream.
            InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(fis));
            // Declaring the length lets the uploader compute fractional progress for the listener
            // below.
            mediaContent.setLength(videoFileSize);

            YouTube.Videos.Insert videoInsert = youtube.videos().insert(Arrays.asList("snippet", "status"), videoObjectDefiningMetadata, mediaContent);

            final MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Disabling direct upload makes the client use the resumable protocol, sending the
            // media in chunks and calling the listener as the upload advances.
            uploader.setDirectUploadEnabled(false);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    // The initiation states and NOT_STARTED send nothing, so receivers see only
                    // media progress and completion.
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            break;
                        case INITIATION_COMPLETE:
                            break;
                        case MEDIA_IN_PROGRESS:
                            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
                            intent.putExtra("VideoUploadResultReceiver#RESULT", 1);
                            // Progress is a fraction from 0 to 1, scaled and truncated: 0.456
                            // becomes 45.
                            intent.putExtra("VideoUploadResultReceiver#VIDEO_UPLOAD_PROGRESS_INT", (int) (uploader.getProgress() * 100));
                            intent.putExtra("VideoUploadResultReceiver#VIDEO_FILE_PATH", videofilePath);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        case MEDIA_COMPLETE:
                            Intent intentC = new Intent("com.brirorix.instateam.youtube_upload_result");
                            intentC.putExtra("VideoUploadResultReceiver#RESULT", 1);
                            // Completion always reports exactly 100, whatever the last in-progress
                            // value was.
                            intentC.putExtra("VideoUploadResultReceiver#VIDEO_UPLOAD_PROGRESS_INT", 100);
                            intentC.putExtra("VideoUploadResultReceiver#VIDEO_FILE_PATH", videofilePath);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentC);
                            break;
                        case NOT_STARTED:
                            Log.d("UploadProgressTag", context.getString(R.string.upload_not_started));
                            break;
                    }
                }
            });

            // Blocks until every chunk is sent and the server returns the created video.
            Video returnedVideo = videoInsert.execute();
            Log.d("ResumableUpload", "Video upload completed");
            uploadedVideoId = returnedVideo.getId();
            Log.d("ResumableUpload", String.format("videoId = [%s]", uploadedVideoId));
        } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            Log.e("ResumableUpload", "GooglePlayServicesAvailabilityIOException", availabilityException);
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            Log.i("ResumableUpload",
                    String.format("UserRecoverableAuthIOException: %s", userRecoverableException.getMessage()));
            throw new YouTubeAuthException("UserRecoverableAuthIOException", userRecoverableException);
        } catch (IOException e) {
            Log.e("ResumableUpload", "IOException", e);
            if (e.getMessage() != null && e.getMessage().contains("youtubeSignupRequired")) {
                throw new YouTubeSignupRequiredException("youtubeSignupRequired");
            } else if (e.getMessage() != null && e.getMessage().contains("quotaExceeded")) {
                throw new YouTubeQuotaExceedException("quotaExceeded");
            }
        }
        return uploadedVideoId;
    }
}
