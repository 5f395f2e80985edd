/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. Each incoming message
 * is logged, and its notification body is pulled out. The message is then turned into an Intent,
 * which NotificationHelper uses to show a notification. A refreshed token is saved in
 * PreferenceStore and then sent to the backend by ServerUtilities.registerDevice on a separate
 * thread.
 */
package com.brirorix.instateam;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.util.NotificationHelper;

/**
 * Extends FirebaseMessagingService to run MyFirebaseMessagingService as a
 * Service
 **/
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {

    }

    /**
     * Runs registerDevice on a new thread, so its HTTP post and retry sleeps never block the
     * caller, which here is the onNewToken callback.
     */
    private void registerTokenInBackground(final String token) {
        new Thread() {
            public void run() {
                ServerUtilities.registerDevice(getApplicationContext(), token);
            }
        }.start();

    }

    /**
     * Called when message is received.
     *
     * @param message
     *            push message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.logMessage(TAG, "onMessageReceived(): Push msg received");

        if (message == null) {
            Logger.logLine(TAG, "Notification empty");
            return;
        }

        /*
         * Check if message contains a notification payload.
         */
        String msgBody;
        RemoteMessage.Notification notification = message.getNotification();

        /*
         * Check if message contains a data payload.
         */
        if (message.getData().size() > 0) {
            Logger.logLine(TAG, "Message data payload: " + message.getData());
        }

        // A data-only message has no notification part, so the body falls back to an empty string
        // instead of null before it reaches NotificationHelper.
        if (notification != null) {
            msgBody = notification.getBody();
        } else {
            msgBody = "";
        }

        Logger.logLine(TAG, "Message Notification Body: " + msgBody);

        Intent intent = message.toIntent();
        Context context = getApplicationContext();
        NotificationHelper.generateNotification(intent, context, msgBody);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Logger.logLine(TAG, "Refreshed token: " + refreshedToken);
        // The token is stored before the upload starts, so it is kept locally even if registration
        // is skipped or fails.
        PreferenceStore.setFcmToken(refreshedToken);
        registerTokenInBackground(refreshedToken);
    }

}
