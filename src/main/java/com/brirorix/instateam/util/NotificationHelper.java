/*
 * Turns an incoming push intent into a posted system notification. generateNotification drops the
 * push when no login token is stored, an app update is forced, the extras are missing, or the
 * throttle timestamp in PreferenceStore shows another push came too recently. Otherwise it saves
 * the ids the push carries for its type into PreferenceStore, chooses which activity a tap opens,
 * and may download an image with downloadBitmap. It then posts through NotificationManager on a
 * fixed channel. The saved preference values and the copied extras are what the opened activity
 * can read afterwards.
 */
package com.brirorix.instateam.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.LauncherActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.phone.NotificationPreviewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHelper {

	/**
	 * Holds the bitmap from the most recent download. It is reassigned only on the verified-user
	 * path, so other paths keep whatever an earlier call stored.
	 */
	private static Bitmap largeIcon;
	/**
	 * Every notification is posted under this one id, so each new push replaces the one already
	 * shown.
	 */
	private static int notificationId = 20145;
	private static String logTag = "NotificationHelper";

	public  NotificationHelper() {
	}


	public static void generateNotification(Intent intent, Context context, String message) {

		if (TextUtils.isEmpty(PreferenceStore.getLoginToken()) || PreferenceStore.isAppUpdateForced()) {
			return;
		}
		if (context == null || intent == null) {
			return;
		}
		if (intent.getExtras() == null) {
			return;
		}
		Logger.logLine(logTag, "generateNotification()" );
		Logger.dumpIntent(logTag,intent);
		boolean canShowPush;
		// A stored timestamp of 0 means no push has been handled yet. The timestamp is written
		// before the result is acted on, so skipped pushes move it forward too.
		if (PreferenceStore.getNotificationGenerateTimestamp() == 0 || PreferenceStore.isNotificationGenerateDue()) {
			canShowPush = true;
		} else {
			canShowPush = false;
		}
		PreferenceStore.setNotificationGenerateTimestamp(System.currentTimeMillis());

		if (!canShowPush) {
			Logger.logLine(logTag, "generateNotification(): Skipping too many push coming subsequently" );
			return;
		}

		long eventWhen = System.currentTimeMillis();
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Resources res = context.getResources();
		String alertText = intent.getExtras().getString("alert");
		// A missing or empty alert or title falls back to the app name, so alertText and title are
		// never empty after this.
		if (TextUtils.isEmpty(alertText)){
			alertText = context.getString(R.string.app_name);
		}
		String title = intent.getExtras().getString("title");
		if (TextUtils.isEmpty(title)){
			title = context.getString(R.string.app_name);
		}
		Logger.logLine(logTag, "generateNotification(): title = " + title + ", message = " + alertText );
		Intent notificationIntent = null;
		// Users without a verified email are sent to LauncherActivity. No image is downloaded and
		// none of the type-specific data is saved.
		if (! PreferenceStore.isUserEmailVerified()) {
			notificationIntent = new Intent(context, LauncherActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
		}
		else if (intent.getExtras()!=null){
			// downloadBitmap runs on the calling thread and blocks it until the image arrives or
			// fails; a failure leaves largeIcon null.
			largeIcon = downloadBitmap(intent.getExtras().getString("img"));
			String notificationType = intent.getExtras().getString("type");
			if (notificationType!=null){
				PreferenceStore.setNotificationType(notificationType);
				// This String shadows the static int field within this block and only feeds
				// PreferenceStore. It stays null for types 1, 14, 15 and 28, which save their own
				// keys instead. Example: type "12" with teamId "7" stores "7", plus the itemId and
				// memberId.
				String notificationId = null;
				if(notificationType.equals("6") || notificationType.equals("5") || notificationType.equals("9") || notificationType.equals("11")){
					notificationId = intent.getExtras().getString("scheduleId");
				}
				else if(notificationType.equals("1")){
					PreferenceStore.setNotificationMessageType(intent.getExtras().getString("mtype"));
					PreferenceStore.setNotificationMessageId(intent.getExtras().getString("messageId"));
				}
				else if(notificationType.equals("12")){
					notificationId = intent.getExtras().getString("teamId");
					PreferenceStore.setNotificationTrackItemId(intent.getExtras().getString("itemId"));
					PreferenceStore.setNotificationMemberId(intent.getExtras().getString("memberId"));
				}
				else if(notificationType.equals("13")){
					notificationId = intent.getExtras().getString("teamId");
					PreferenceStore.setNotificationPaymentItemId(intent.getExtras().getString("itemId"));
					PreferenceStore.setNotificationMemberId(intent.getExtras().getString("memberId"));
				}
				else if(notificationType.equals("14")){
					PreferenceStore.setNotificationSponsorId(intent.getExtras().getString("sponsorId"));
					PreferenceStore.setNotificationOfferId(intent.getExtras().getString("offerId"));
				}
				else if(notificationType.equals("15")){
					PreferenceStore.setBackgroundTimestamp(-1L);
					PreferenceStore.setNotificationSubscriptionTitle(alertText);
				}
				else if(notificationType.equals("16")){
					notificationId = intent.getExtras().getString("teamId");
					PreferenceStore.setNotificationSurveyId(intent.getExtras().getString("surveyId"));
				}
				else if(notificationType.equals("17") || notificationType.equals("18")){
					notificationId = intent.getExtras().getString("teamId");
					PreferenceStore.setNotificationMediaId(intent.getExtras().getString("mediaId"));
					PreferenceStore.setNotificationPostId(intent.getExtras().getString("postId"));
				}
				else if(notificationType.equals("28")){
					PreferenceStore.setNotificationFundraiserId(intent.getExtras().getString("fundraiserId"));
				}
				else if(notificationType.equals("29") || notificationType.equals("30")){
					notificationId = intent.getExtras().getString("teamId");
					PreferenceStore.setNotificationSubscriptionId(intent.getExtras().getString("subscriptionItemId"));
					PreferenceStore.setNotificationSubscriptionMemberId(intent.getExtras().getString("memberSubscriptionItemId"));
					PreferenceStore.setNotificationSubscriptionInvoiceId(intent.getExtras().getString("invoiceId"));
				}
				else {
					notificationId = intent.getExtras().getString("id");
				}
				PreferenceStore.setNotificationId(notificationId);
				PreferenceStore.setNotificationTeamName(intent.getExtras().getString("teamName"));
				Logger.logLine(logTag,
						"generateNotification(): id = " + notificationId +
								", notificationType = " + notificationType +
								", isAppInBackground = " + MainApplication.appInBackground);
				// The return below comes after the throttle timestamp and the preference values
				// were already written, so a suppressed message push still updates them.
				if(notificationType.equals("1") && !MainApplication.appInBackground) {
					String conversationId = PreferenceStore.getCurrentMessageConversationId();
					String serverConversationId = intent.getExtras().getString("messageId");
					Logger.logLine(logTag, "generateNotification(): currentMessageId = " + conversationId +
							", Noti_messageId = " + serverConversationId);
					// the conversation is already open in the foreground
					if (!TextUtils.isEmpty(conversationId) &&
						!TextUtils.isEmpty(serverConversationId) &&
						serverConversationId.equals(conversationId)) {
					Logger.logMessage(logTag, "generateNotification(): Notification disable for same conversation");
						return;
					}
				}
				// open the notification preview when an id is given
				if(notificationType.equals("10")){
					String nfid = intent.getExtras().getString("nfid");
					if (!TextUtils.isEmpty(nfid)) {
						notificationIntent = new Intent(context, NotificationPreviewActivity.class);
						notificationIntent.putExtra("NotificationPreviewActivity#NOTIFICATION_ID", nfid);
					}
					else {
						notificationIntent = new Intent(context, HomeActivity.class);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
					}
				}
				else if (notificationType.equals("7") || notificationType.equals("2") || notificationType.equals("3")
						|| notificationType.equals("11") || notificationType.equals("28") || notificationType.equals("8")) {
					// Types 7, 2, 3, 11, 28 and 8 ask HomeActivity to switch tabs. Type 3 selects
					// tab 2; types 2, 28 and 8 select tab 1; type 11 selects tab 3. Type 7 sets
					// EXTRA_CHANGE_TAB with no tab index.
					notificationIntent = new Intent(context, HomeActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
					notificationIntent.putExtra(HomeActivity.EXTRA_CHANGE_TAB, true);
					if (notificationType.equals("3")) {
						notificationIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 2);
					}
					else if (notificationType.equals("2") || notificationType.equals("28") || notificationType.equals("8")) {
						notificationIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 1);
					}
					else if (notificationType.equals("11")) {
						notificationIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 3);
					}
				}
				else {
					notificationIntent = new Intent(context, HomeActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
				}
			}
			else {
				notificationIntent = new Intent(context, HomeActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
			}
		}
		else {
			notificationIntent = new Intent(context, HomeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
		}
		// Copies every extra of the push into the target intent, so the opened activity sees the
		// raw payload next to the flags set above.
		notificationIntent.putExtras(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent, and each call replaces its extras with those of the newest push.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.bigText(alertText);
		// The large icon is always the launcher image; a downloaded picture is used only inside
		// the big-picture style below. From Lollipop on, the small icon switches to the silhouette
		// drawable.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentIntent(contentIntent)
				.setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher) )
				.setStyle(bigText)
				.setWhen(eventWhen)
				.setAutoCancel(true)
				.setLights(res.getColor(R.color.green), 500, 500)
				.setContentTitle(title)
				.setContentText(alertText)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setColor(res.getColor(R.color.theme_color));

		// With an image, BigPictureStyle replaces the big-text style. alertText is never empty
		// here, so the summary is always set.
		if (largeIcon != null) {
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.bigPicture(largeIcon);
			if (!TextUtils.isEmpty(alertText)) {
				style.setSummaryText(alertText);
			}
			builder.setStyle(style);
		}
		// Reads the static field, not the String of the same name declared inside the type block.
		final int notificationID = notificationId;
		boolean soundState=PreferenceStore.isNotificationSoundOn();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			// On Android O and later the channel is created on every call. With sound turned off
			// in preferences, it is created with no sound and with lights off.
			NotificationChannel mChannel = new NotificationChannel("com.brirorix.instateam.general", "instaTeam",NotificationManager.IMPORTANCE_HIGH);
			if(!soundState){
				mChannel.setSound(null, null);
				mChannel.enableLights(false);
			}
			mChannel.setShowBadge(true);
			mNotificationManager.createNotificationChannel(mChannel);
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			builder.setChannelId("com.brirorix.instateam.general");
		}

		// Before Android O these builder settings decide sound and vibration. Defaults of 0 and an
		// empty vibration pattern silence the notification; otherwise the default notification
		// ringtone plays.
		if(!soundState) {
			Logger.logMessage(logTag, "generateNotification(): SOUND OFF");
			builder.setDefaults(0);
			builder.setVibrate(new long[0]);
		} else {
			Logger.logMessage(logTag, "generateNotification(): SOUND ON");
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		Notification n = builder.build();
		// Only a RuntimeException from notify is caught; it is logged and the notification is not
		// shown.
		try {
			mNotificationManager.notify(notificationID, n);
		} catch (RuntimeException rte) {
			Logger.logMessage(logTag, "generateNotification(): error : " + rte);
		}
	}


	/**
	 * Fetches the image at url and decodes it. It returns null for an empty url, for any exception
	 * while connecting or reading, and when BitmapFactory cannot decode the data. The finally
	 * blocks close the stream and disconnect the connection whatever the outcome.
	 */
	private static Bitmap downloadBitmap(String url) {
		if (TextUtils.isEmpty(url)){
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				return bitmap;
			} finally {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Creates or updates a channel with the given id, name and importance. At IMPORTANCE_LOW it
	 * also turns off sound, lights and vibration, while other importances keep the platform
	 * defaults. NotificationChannel needs Android O, so callers must check the version first.
	 */
	public static void createChannel(String channelId,String channelName,int importance,NotificationManager mNotificationManager) {
			NotificationChannel mChannel = new NotificationChannel(channelId,channelName,importance);
			if(importance==NotificationManager.IMPORTANCE_LOW) {
				mChannel.setSound(null, null);
				mChannel.enableLights(false);
				mChannel.enableVibration(false);
			}
			mNotificationManager.createNotificationChannel(mChannel);
	}
}
