/*
 * Runs one YouTube job for each delivered intent on the IntentService worker thread. The job is a
 * metadata update of an existing video when a video id extra is present, and otherwise an upload
 * of the file at the given path. onHandleIntent copies the extras into fields, builds an OAuth
 * credential and a YouTube client, and hands off to a retry loop that calls YouTubeUploader once
 * per attempt. The single-attempt methods turn the uploader's signup, quota and auth exceptions
 * into result broadcasts and set the shared static finished flag, which the loops read to stop
 * retrying.
 */
package com.brirorix.instateam.youtube;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.common.collect.Lists;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.NotificationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that runs one metadata update or one upload per intent on its worker thread. Each
 * outcome goes out as a local broadcast on "com.brirorix.instateam.youtube_upload_result" with these
 * result codes: 1 progress (sent by YouTubeUploader), 2 success, 3 signup required, 4 quota
 * exceeded, 5 gave up or interrupted, 6 authorization needed.
 */
public class UploadService extends IntentService {
    private static final String TAG = "UploadService";
    /**
     * Rebuilt on every intent for the account name stored in preferences. The YouTube client built
     * right after it sends its requests through this credential.
     */
    GoogleAccountCredential credential;
    /**
     * Define a global instance of the HTTP transport.
     */
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    /**
     * Define a global instance of the JSON factory.
     */
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * Failed attempts in the current job. onHandleIntent resets it to 0, so each intent gets its
     * own retry budget, and whichever loop runs uses it.
     */
    private int attemptCount;
    /**
     * These five job inputs are overwritten from the intent extras in onHandleIntent for every
     * job, and become null when an extra is absent.
     */
    String filePath;
    String videoDescription;
    String videoPrivacy;
    String videoTitle;
    String videoId;
    /**
     * Static, so every instance shares it. onHandleIntent sets it back to false, and onDestroy sets
     * it true. The exception handlers set it true so that both retry loops stop.
     */
    private static volatile boolean finished = false;
    /**
     * Byte length read from the file descriptor on each upload attempt. It sets the request's
     * content length and is returned in the success broadcast.
     */
    long fileSize;

    public UploadService() {
        super("UploadService");
    }

    /**
     * Runs the metadata retry loop. An interruption during a retry sleep becomes result 5, so
     * receivers still get an outcome.
     */
    private void startUpdating(){
        Logger.logMessage(TAG, "startUpdating()");
        try {
            updateVideoMetadata();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 5);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        }
    }
    private void updateVideoMetadata() throws InterruptedException {
        Logger.logMessage(TAG, "startUpdatingVideoMetaData()");
        // Each pass makes one update attempt. The loop ends on success, on a give-up break, or
        // when onDestroy sets finished while the thread sleeps; that last exit sends no broadcast.
        while (!finished) {
            String uploadedVideoId;

            Log.i(TAG, "Updating YouTube metadata");
            // Returns the video id on success. It returns null on any failure, including the cases
            // where the attempt method has already broadcast a specific error and set finished.
            uploadedVideoId = updateVideoMetadataOnce(youTube);

            if (uploadedVideoId != null) {
                finished = true;
                Log.i(TAG, String.format("Updating YouTube metadata: %s", uploadedVideoId));
                Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
                intent.putExtra("VideoUploadResultReceiver#RESULT", 2);
                intent.putExtra("VideoUploadResultReceiver#VIDEO_ID", uploadedVideoId);

                // Marks this success as a metadata update. An upload success carries the file path
                // and size instead.
                intent.putExtra("UploadService#VIDEO_METADATA_UPDATED", true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                stopSelf();

            } else {
                Log.e(TAG, "Failed to update video metadata");

                // A handler in updateVideoMetadataOnce set finished, so the budget is forced to
                // its limit and the check below gives up at once. Receivers then get result 5
                // after the 3, 4 or 6 already sent.
                if (finished) {
                    attemptCount = MAX_RETRIES; // don't retry
                }

                // The post-increment compares the old count. Failures seen at counts 0, 1 and 2
                // retry, and the fourth failure sees 3 and gives up. That makes at most four
                // attempts with three 30 s sleeps between them, and the log reports 4.
                if (attemptCount++ >= MAX_RETRIES) {
                    Log.e(TAG, String.format("Giving up on trying to update after %d attempts", attemptCount));

                    Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
                    intent.putExtra("VideoUploadResultReceiver#RESULT", 5);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    stopSelf();
                    break;
                } else {
                    Log.i(TAG, String.format("Will retry to update the video metadata ([%d] out of [%d] reattempts)", attemptCount, MAX_RETRIES));
                    // Blocks the worker thread. An interrupt here propagates out and becomes
                    // result 5 in startUpdating.
                    sleepFor(SLEEP_BETWEEN_RETRIES_MS);
                }
            }
        }
    }

    /**
     * Builds a readable URI for the file and runs the upload retry loop. An empty path returns
     * with no broadcast and no stopSelf.
     */
    private void startUploading(){
        Logger.logMessage(TAG, "startUploading()");
        if (TextUtils.isEmpty(filePath)) {
            Logger.logMessage(TAG, "startUploading(): Nothing to upload, return");
            return;
        }
        Uri fileUri;
        // From API 24 the file is addressed as a content URI through the
        // "com.brirorix.instateam.provider" authority. Older versions use a file URI. Both are opened
        // through the content resolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile needs the path to lie under a location configured for this provider
            // authority. Otherwise it throws IllegalArgumentException, which this method does not
            // catch.
            fileUri = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", new File(filePath));
        } else {
            fileUri = Uri.fromFile(new File(filePath));
        }

        try {
            // uploadWithRetries reopens the URI on every attempt, so a file that appears between
            // attempts can still be sent.
            uploadWithRetries(fileUri, youTube);
        } catch (InterruptedException e) {
            e.printStackTrace();
             Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
                intent.putExtra("VideoUploadResultReceiver#RESULT", 5);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        }
    }
    /**
     * Rebuilt in onHandleIntent for each job and passed into both attempt methods.
     */
    YouTube youTube;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logMessage(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is static, so setting it also affects a retry loop that wakes from its sleep
        // after this point. That loop exits at its condition without sending a result.
        this.finished =true;
        Logger.logMessage(TAG, "onDestroy()");
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        // Called once per queued intent on the single worker thread, so jobs run one after another
        // and share the instance fields in turn.
        Logger.logMessage(TAG, "onHandleIntent()");

        // Reset first because the static flag stays true after the previous job's success, error
        // or onDestroy. If it stayed true, neither loop would make a single attempt.
        this.finished =false;
        attemptCount = 0;
        // From Android O the service runs in the foreground on a low-importance channel. The same
        // notification id 10031 is used for every job.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationHelper.createChannel("com.brirorix.instateam.upload", "Video Upload",
                    NotificationManager.IMPORTANCE_LOW, (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "com.brirorix.instateam.upload");
            notification.setOngoing(true);
            notification.setSmallIcon(R.drawable.ic_launcher_silhouette);
            notification.setPriority(NotificationCompat.PRIORITY_MIN);
            notification.setContentTitle(getResources().getString(R.string.app_name));
            notification.setContentText(getString(R.string.youtube_upload));
            notification.setAutoCancel(false);
            notification.setDefaults(0);
            notification.setVibrate(new long[]{});
            Notification n = notification.build();
            startForeground(10031, n);
        }

        // A stop request ends the job before any extras are read or any client is built.
        if(intent != null){
            if(intent.getBooleanExtra("UploadService#STOP_UPLOAD_SERVICE", false)){
                Logger.logMessage(TAG, "onHandleIntent() : Stopping upload service");
                stopSelf();
                return;
            }
        }

        String accountName = PreferenceStore.getYoutubeAccountName();
       credential =
                GoogleAccountCredential.usingOAuth(getApplicationContext(), Lists.newArrayList(YouTubeConfig.SCOPES));
        // The credential retries token fetches with growing delays. This is separate from the
        // service's fixed 30 s retries of whole attempts.
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(accountName);
        videoId = intent.getStringExtra("UploadService#YOUTUBE_VIDEO_ID");
        filePath = intent.getStringExtra("UploadService#YOUTUBE_VIDEO_FILE_PATH");
        videoTitle =intent.getStringExtra("UploadService#VIDEO_TITLE");
        videoDescription = intent.getStringExtra("UploadService#VIDEO_DESCRIPTION");
        videoPrivacy = intent.getStringExtra("UploadService#VIDEO_PRIVACY");

        // The API root comes from app configuration, with a trailing slash added for the client
        // library.
        youTube = new YouTube.Builder(httpTransport, jsonFactory, credential)
                .setRootUrl(AppConfig.baseUrl + "/").setApplicationName("instaTeam").build();

        // A non-empty video id selects a metadata update, and the file path is ignored in that
        // case. Otherwise the file is uploaded.
        if(!TextUtils.isEmpty(videoId)){
            startUpdating();
        }else{
            startUploading();
        }

    }



    /**
     * Retries allowed after the first failed attempt, so a job makes at most four attempts in all.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Pause of 30 s between attempts, spent blocking the worker thread.
     */
    private static final int SLEEP_BETWEEN_RETRIES_MS = 30000;

    /**
     * Updates video details.
     */
    private String updateVideoMetadataOnce(YouTube youtube) {
        // The uploader's unchecked exceptions are caught here. Each one sets finished, sends its
        // own result code and calls stopSelf, and the method then returns null. Other failures
        // come back from the uploader as null with finished left false, which lets the loop retry.
        String uploadedVideoId = null;

        try {
            uploadedVideoId = YouTubeUploader.updateVideo(videoId, youtube, videoTitle, videoDescription, videoPrivacy, getApplicationContext());
        } catch (YouTubeSignupRequiredException e) {
            finished = true;
            Logger.logMessage(TAG, "YouTubeSignupRequiredException " + e.getMessage());
            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 3);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        } catch (YouTubeQuotaExceedException e) {
            finished = true;
            Logger.logMessage(TAG, "YouTubeQuotaExceedException " + e.getMessage());
            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 4);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        } catch (YouTubeAuthException e) {
            finished = true;
            Logger.logMessage(TAG, "YouTubeAuthException " + e.getMessage());

            // The wrapped exception's intent is what the receiver must launch so the user can
            // grant access. It travels as an extra together with code 6.
            Intent intentAuth = e.recoverableException.getIntent();

            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 6);
            intent.putExtra("CommonConstants#YOUTUBE_AUTHORIZATION_INTENT_PARAM", intentAuth);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        }
        return uploadedVideoId;
    }

     /**
     * Uploads user selected video in the background
     *  @param fileUri URI to read the video data from
     * @param youtube YouTube object used to communicate with youTube API
     */
    private String uploadVideoFile(Uri fileUri, YouTube youtube) {
        // One upload attempt, with the same exception-to-broadcast mapping as the update attempt.
        // The input stream it opens is closed in the finally block on every path.
        String uploadedVideoId = null;
        InputStream fis = null;
        try {
            // The descriptor is opened only to read the size and is closed straight away. A second
            // open, as a stream, supplies the bytes.
            ParcelFileDescriptor videoAsset = getContentResolver().openFileDescriptor(fileUri, "r");
            fileSize = videoAsset.getStatSize();
            try {
                videoAsset.close();
            } catch (IOException e) {
            }

            fis = getContentResolver().openInputStream(fileUri);
            uploadedVideoId = YouTubeUploader.uploadVideo(youtube, fis, fileSize, filePath, videoTitle, videoDescription, videoPrivacy, getApplicationContext());
        } catch (FileNotFoundException e) {
            Log.e(getApplicationContext().toString(), e.getMessage());
        }catch (YouTubeSignupRequiredException e) {
            finished = true;
            Logger.logMessage(TAG, "YouTubeSignupRequiredException " + e.getMessage());
            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 3);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        } catch (YouTubeQuotaExceedException e) {
            finished = true;
            Logger.logMessage(TAG, "YouTubeQuotaExceedException " + e.getMessage());
            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 4);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        } catch (YouTubeAuthException e) {
            finished = true;
            Logger.logMessage(TAG, "YouTubeAuthException " + e.getMessage());

            Intent intentAuth = e.recoverableException.getIntent();

            Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
            intent.putExtra("VideoUploadResultReceiver#RESULT", 6);
            intent.putExtra("CommonConstants#YOUTUBE_AUTHORIZATION_INTENT_PARAM", intentAuth);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return uploadedVideoId;
    }

    /**
     * Follows the same counting and stop rules as updateVideoMetadata. On success the broadcast
     * also carries the file path and the byte size so receivers can match it to the file.
     */
    private void uploadWithRetries(Uri fileUri, YouTube youtube) throws InterruptedException {
        while (!finished) {
            String uploadedVideoId;

            Log.i(TAG, String.format("Uploading [%s] to YouTube", fileUri.toString()));
            uploadedVideoId = uploadVideoFile(fileUri, youtube);

            if (uploadedVideoId != null) {
                finished = true;
                Log.i(TAG, String.format("Uploaded video with ID: %s", uploadedVideoId));
                Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
                intent.putExtra("VideoUploadResultReceiver#RESULT", 2);
                intent.putExtra("VideoUploadResultReceiver#VIDEO_ID", uploadedVideoId);
                intent.putExtra("VideoUploadResultReceiver#VIDEO_FILE_PATH", filePath);
                intent.putExtra("VideoUploadResultReceiver#VIDEO_FILE_SIZE", fileSize);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                stopSelf();
            } else {
                Log.e(TAG, String.format("Failed to upload %s", fileUri.toString()));

                if (finished) {
                    attemptCount = MAX_RETRIES; // don't retry
                }

                if (attemptCount++ >= MAX_RETRIES) {
                    Log.e(TAG, String.format("Giving up on trying to upload %s after %d attempts", fileUri.toString(), attemptCount));

                    Intent intent = new Intent("com.brirorix.instateam.youtube_upload_result");
                    intent.putExtra("VideoUploadResultReceiver#RESULT", 5);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    stopSelf();
                    break;
                } else {
                    Log.i(TAG, String.format("Will retry to upload the video ([%d] out of [%d] reattempts)", attemptCount, MAX_RETRIES));
                    sleepFor(SLEEP_BETWEEN_RETRIES_MS);
                }
            }
        }
    }

    /**
     * Logs before and after the sleep, so the log shows whether a wait finished or was cut short
     * by an interrupt.
     */
    private static void sleepFor(int ms) throws InterruptedException {
        Log.d(TAG, String.format("Sleeping for [%d] ms ...", ms));
        Thread.sleep(ms);
        Log.d(TAG, String.format("Sleeping for [%d] ms ... done", ms));
    }

}
