/*
 * Keeps app state in one private SharedPreferences file behind static getters and setters: tokens,
 * consent and display flags, cached drafts and JSON, push notification fields, saved locations, a
 * user profile and an indexed app property table. Every accessor goes through getPrefs, which
 * opens the file once per process and shares it after that. The is...Due methods subtract a stored
 * millisecond timestamp from System.currentTimeMillis and compare the gap with an interval;
 * MainApplication.getAppProperty can replace some of those intervals. Setters commit one key each,
 * while the location and profile savers group their keys into one commit.
 */
package com.brirorix.instateam.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.MainApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * All members are static, so the class is used without an instance. Each getter and setter pair
 * names its key as its own string literal, and the two literals must stay identical; otherwise the
 * getter reads its default while the setter writes under another key.
 */
public class PreferenceStore {

    /**
     * Cached after the first getPrefs call and reused by every accessor. Methods reach it only
     * through getPrefs, so the file is opened before first use.
     */
    private static SharedPreferences prefs;
    /**
     * Computed as 60 * 1000 * 10_080 = 604,800,000 ms. The int product 60,000 is widened to long
     * by the 10_080L operand. isAdmobStartDisplayDue uses this value only when its app property is
     * null or empty.
     */
    public static final long ADMOB_INTERSTITIAL_START_DISPLAY_DUE_TIMESTAMP = 60 * 1000 * 10_080L; //7 days
    /**
     * Fallback for isSponsorsRefreshDue when ANDROID_SPONSORS_REFRESH_INTERVAL is null or empty.
     * That property, when present, is read in minutes.
     */
    public static final long SPONSORS_REFRESH_DUE_DEFAULT_TIMESTAMP = 180_000L; //3 Minutes
    /**
     * Fixed threshold for isAppPropertyDownloadDue; no app property overrides it.
     */
    public static final long APP_PROPERTY_DOWNLOAD_DUE_TIMESTAMP = 28_800_000L; //8 Hours
    /**
     * Fallback for isInterstitialAdsDue. Its override property is given in seconds, so 3600 there
     * equals this default.
     */
    public static final long INTERSTITIAL_ADS_DUE_DEFAULT_TIMESTAMP = 3_600_000L; //1 Hour
    /**
     * Fixed threshold for isEventFilterResetDue: 2 × 86,400,000 ms.
     */
    public static final long EVENT_FILTER_RESET_DUE_TIMESTAMP = 172_800_000l; //2 Days
    public static final long SOCIAL_POST_FILTER_RESET_DUE_TIMESTAMP = 1_200_000L; //20 Mins
    /**
     * Same value as the AdMob start constant, but only isToastOverInterstitialAdsDue uses it, so
     * the two can change independently.
     */
    public static final long TOAST_OVER_INTERSTITIAL_ADS_DUE_TIMESTAMP = 604_800_000L; //7 days
    public static final long PROMO_MESSAGE_DOWNLOAD_DUE_TIMESTAMP = 86_400_000L; //24 Hours
    public static final long APP_UPDATE_DUE_TIMESTAMP = 86_400_000L; //24 hours
    public static final long TEAM_TYPE_NAME_DOWNLOAD_DUE_TIMESTAMP = 604_800_000L; //7 days
    /**
     * Fallback for isBackgroundGpsDue. Its override is in hours, so 120 there gives the same
     * 432,000,000 ms.
     */
    public static final long BACKGROUND_GPS_DUE_TIMESTAMP = 432_000_000L; //5 days
    /**
     * isAdsIntervalPassed(true) uses this value, and the member value below is chosen for false.
     * Both are compared with the same stored AdMob display timestamp.
     */
    public static final long ADMOB_INTERSTITIAL_ADS_DUE_TIMESTAMP = 60_000L; //1 Minute
    public static final long MEMBER_ADMOB_INTERSTITIAL_ADS_DUE_TIMESTAMP = 20_000L; //20 Seconds
    /**
     * Threshold for isNotificationGenerateDue: a new notification is due once more than one second
     * has passed since the stored generate timestamp.
     */
    public static final long NOTIFICATION_GENERATE_INTERVAL_TIMESTAMP = 1_000L;// milliseconds

    /**
     * Opens the preferences file on first use. MainApplication.appContext must already be set, or
     * this throws a NullPointerException. The null check is not synchronized. A race only repeats
     * the lookup, because getSharedPreferences returns the same instance for the same name within
     * a process.
     */
    public static SharedPreferences getPrefs() {
        if(prefs == null) {
            Context context = MainApplication.appContext;
            // The file name comes from a string resource, so all accessors share this one file.
            // MODE_PRIVATE limits access to this app's user id.
            prefs = context.getSharedPreferences(context.getResources().getString(R.string.preference_name), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static long getSocialPostFilterTimestamp() {
        // Returns 0 when nothing is stored. That makes isSocialPostFilterDue true on first use,
        // since the current time is far above the 20-minute threshold.
        return getPrefs().getLong("TIMESTAMP_SOCIAL_POST_FILTER", 0L);
    }

    public static long getInboxMsgEtag() {
        // The inbox ETag is kept as a long; 0 is returned when none has been stored.
        return getPrefs().getLong("ETAG_VAL_INBOX_MSG", 0L);
    }

    public static void setInboxMsgEtag(long etag) {
        // commit() writes to storage on the calling thread before it returns. Its boolean success
        // result is dropped here and in every other setter of this class.
        getPrefs().edit().putLong("ETAG_VAL_INBOX_MSG", etag).commit();
    }

    public static long getEventTabUnselectedTime() {
        // Getter and setter use the same key literal. Changing its spelling in only one place
        // leaves earlier saved values unread.
        return getPrefs().getLong("EVENT_TAB_UNSECLECTED_TIME", 0L);
    }

    public static void setEventTabUnselectedTime(long timestamp) {
        getPrefs().edit().putLong("EVENT_TAB_UNSECLECTED_TIME", timestamp).commit();
    }

    public static int getPreviousDbVersion() {
        // Defaults to 0 when no previous version was saved.
        return getPrefs().getInt("PREVIOUS_DB_VERSION", 0);
    }

    public static int getCurrentDownloadMode() {
        // Unlike the other int getters, the default here is -1, so callers can tell a never-set
        // mode from a stored 0.
        return getPrefs().getInt("current_download_mode", -1);
    }

    public static long getAppUpdateScreenShownTimestamp() {
        return getPrefs().getLong("TIMESTAMP_APP_UPDATE_SCREEN_SHOWN", 0L);
    }

    /**
     * The scheduled date and time are five separate int keys, each defaulting to 0. Each setter
     * commits alone, so storing a full date takes five commits with nothing grouping them.
     */
    public static int getScheduledDay() {
        return getPrefs().getInt("SCHEDULED_DAY_TO_STORE", 0);
    }

    public static int getScheduledHour() {
        return getPrefs().getInt("SCHEDULED_HOUR_TO_STORE", 0);
    }

    public static int getScheduledMinute() {
        return getPrefs().getInt("SCHEDULED_MINUTE_TO_STORE", 0);
    }

    public static int getScheduledMonth() {
        return getPrefs().getInt("SCHEDULED_MONTH_TO_STORE", 0);
    }

    public static int getScheduledYear() {
        return getPrefs().getInt("SCHEDULED_YEAR_TO_STORE", 0);
    }

    public static boolean isAppPropertyDownloadDue() {
        // Example: with a stored timestamp nine hours old, the gap is 32,400,000 ms, which exceeds
        // 28,800,000, so a download is due. With no timestamp stored the base is 0, and a download
        // is due at once.
        return (System.currentTimeMillis() - getAppPropertyDownloadTimestamp()) > APP_PROPERTY_DOWNLOAD_DUE_TIMESTAMP;
    }

    public static boolean isSponsorsRefreshDue() {
        long dueTimestamp = SPONSORS_REFRESH_DUE_DEFAULT_TIMESTAMP;
        // The interval may come from a downloaded app property; null or an empty string keeps the
        // 3-minute default.
        String msg = MainApplication.getAppProperty("ANDROID_SPONSORS_REFRESH_INTERVAL");
        if(!TextUtils.isEmpty(msg)) {
            // Integer.parseInt accepts only an optional sign followed by digits. Any other text,
            // including surrounding spaces, throws NumberFormatException out of this method.
            int newDueTimestamp = Integer.parseInt(msg);
            // The property is in minutes: "5" gives 5 × 60 × 1000 = 300,000 ms. The 60L operand
            // makes the product a long before it could overflow int. A value of 0 or a negative
            // number makes the refresh due as soon as any time has passed.
            dueTimestamp = newDueTimestamp * 60L * 1000;
        }
        // The comparison is strict. A stored timestamp later than the current clock gives a
        // negative gap, so the refresh is not due until the clock passes it by more than the
        // interval.
        return (System.currentTimeMillis() - getSponsorOffersTimestamp()) > dueTimestamp;
    }

    public static boolean isTeamTypeNameListDue() {
        // Fixed 7-day threshold; no app property overrides it.
        return (System.currentTimeMillis() - getTeamTypeNameListDownloadTimestamp()) > TEAM_TYPE_NAME_DOWNLOAD_DUE_TIMESTAMP;
    }

    public static String getSelectedCountryName() {
        // Returns null when no country name has been stored.
        return getPrefs().getString("SELECTED_COUNTRY_NAME", null);
    }

    public static String getManualAddress() {
        return getPrefs().getString("MANUAL_ADDRESS", null);
    }

    public static String getSignupItemList() {
        return getPrefs().getString("SIGNUP_ITEM_LIST", null);
    }

    public static String getAppUpdateNewVersion() {
        // Returns an empty string rather than null when nothing is stored, so callers can compare
        // or display it without a null check.
        return getPrefs().getString("APP_UPDATE_NEW_VERSION", "");
    }

    public static void setAppUpdateNewVersion(String version) {
        getPrefs().edit().putString("APP_UPDATE_NEW_VERSION", version).commit();
    }

    public static String getMessageToStore() {
        // Reads the value written by setMessageToStore; null if none.
        return getPrefs().getString("MESSAGE_TO_STORE", null);
    }

    public static boolean isMessageSending() {
        // The flag is stored, not held in memory, so it keeps its last value across process
        // restarts until setMessageSending changes it.
        return getPrefs().getBoolean("MESSAGE_SENDING_STATUS", false);
    }

    public static boolean isTeamAccountAgreed() {
        return getPrefs().getBoolean("TEAM_ACCOUNT_I_AGREED", false);
    }

    public static String getGoogleAdvertisementId() {
        // Null until setGoogleAdvertisementId stores an id.
        return getPrefs().getString("GOOGLE_ADVERTISEMENT_ID", null);
    }

    public static boolean isMediaAgreed() {
        return getPrefs().getBoolean("MEDIA_I_AGREED", false);
    }

    public static String getNotificationType() {
        // Same key as getPushNotificationType and setPushNotificationType in the block below.
        return getPrefs().getString("NOTIFICATION_TYPE", null);
    }

    public static String getNotificationPaymentItemId() {
        // Same key that getPushPaymentItemId and getPendingMemberPaymentItemId read.
        return getPrefs().getString("NOTIFICATION_PAYMENT_ITEM_ID", null);
    }

    public static void setNotificationSoundOn(boolean value) {
        // isNotificationSoundOn reads this key with a default of true, so sound counts as on until
        // this is called with false.
        getPrefs().edit().putBoolean("IS_NOTIFICATION_SOUND_ON", value).commit();
    }

    public static void setIsSponsorListingsDisplayOn(boolean value) {
        // setSponsorListingsDisplayOn and setSponsorAdsEnabled below both write through this
        // method.
        getPrefs().edit().putBoolean("IS_SPONSOR_LISTINGS_DISPLAY_ON", value).commit();
    }

    public static void setPaymentItemAgreed(boolean value) {
        getPrefs().edit().putBoolean("PAYMENT_ITEM_I_AGREED", value).commit();
    }

    public static void setLoginToken(String token) {
        // The current and previous login tokens use separate keys, and nothing in this class
        // copies one to the other. Callers that need the old token save it with setPrevLoginToken
        // before overwriting this one.
        getPrefs().edit().putString("LOGIN_TOKEN", token).commit();
    }

    public static void setPromoMessageDownloadTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_PROMO_MESSAGE_DOWNLOAD", value).commit();
    }

    public static void setPrevLoginToken(String token) {
        getPrefs().edit().putString("PREV_LOGIN_TOKEN", token).commit();
    }

    public static String getMemberMsgTypedCache() {
        return getPrefs().getString("MEMBER_MSG_TYPED_CACHE", null);
    }

    public static void setMemberMsgTypedCache(String value) {
        getPrefs().edit().putString("MEMBER_MSG_TYPED_CACHE", value).commit();
    }

    public static boolean isInterstitialAdsDue() {
        long dueTimestamp = INTERSTITIAL_ADS_DUE_DEFAULT_TIMESTAMP;
        // The override is in seconds, unlike the sponsor interval, which is in minutes.
        String msg = MainApplication.getAppProperty("ANDROID_INTERVAL_INTERSTITIAL_ADS_NEW");
        if(!TextUtils.isEmpty(msg)) {
            int newDueTimestamp = Integer.parseInt(msg);
            // Example: "1800" gives 1800 × 1000 = 1,800,000 ms, half an hour.
            dueTimestamp = newDueTimestamp * 1_000L;
        }
        // Measured against TIMESTAMP_INTERSTITIAL_DISPLAY, which is separate from the AdMob
        // timestamps that isAdsIntervalPassed uses.
        return (System.currentTimeMillis() - getInterstitialDisplayTimestamp()) > dueTimestamp;
    }

    public static void setMessageSending(boolean isSending) {
        getPrefs().edit().putBoolean("MESSAGE_SENDING_STATUS", isSending).commit();
    }

    public static boolean isRateUsNagRejected() {
        // setRateUsDone in the block below writes this same key.
        return getPrefs().getBoolean("IS_NAG_RATE_US_REJECTED", false);
    }

    public static void setRateUsNagRejected(boolean value) {
        getPrefs().edit().putBoolean("IS_NAG_RATE_US_REJECTED", value).commit();
    }

    public static void setRateUsNagShown(boolean value) {
        getPrefs().edit().putBoolean("IS_NAG_RATE_US_SHOWN", value).commit();
    }

    public static long getEventFilterResetTimestamp() {
        return getPrefs().getLong("TIMESTAMP_RESET_EVENT_FILTER", 0L);
    }

    public static boolean isEventFilterResetDue() {
        // True once more than 2 days have passed since setEventFilterResetTimestamp last stored a
        // time, or at once if it never did.
        return (System.currentTimeMillis() - getEventFilterResetTimestamp()) > EVENT_FILTER_RESET_DUE_TIMESTAMP;
    }

    public static void setMessageToStore(String notification) {
        getPrefs().edit().putString("MESSAGE_TO_STORE", notification).commit();
    }

    public static void setShowStoragePermissionDialog(boolean showDialog) {
        getPrefs().edit().putBoolean("SHOW_STORAGE_PERMISSION_DIALOG", showDialog).commit();
    }

    public static void setFabricLoggerEnabled(boolean value) {
        getPrefs().edit().putBoolean("FABRIC_LOGGER_ENABLE", value).commit();
    }

    public static void setGoogleAdvertisementId(String adId) {
        getPrefs().edit().putString("GOOGLE_ADVERTISEMENT_ID", adId).commit();
    }

    public static void setInterstitialDisplayTimestamp(long value) {
        // Read back by getInterstitialDisplayTimestamp, which is the base for
        // isInterstitialAdsDue.
        getPrefs().edit().putLong("TIMESTAMP_INTERSTITIAL_DISPLAY", value).commit();
    }

    public static void setAppRunning(boolean appRunning) {
        // Stored like every value here, so after the process ends the key keeps whatever was last
        // written, and isAppRunning reports that value.
        getPrefs().edit().putBoolean("APP_IS_RUNNING", appRunning).commit();
    }

    public static boolean isAppRunning() {
        return getPrefs().getBoolean("APP_IS_RUNNING", false);
    }

    public static void setUserSession(String userSession) {
        getPrefs().edit().putString("USER_SESSION", userSession).commit();
    }

    public static String getLoginToken() {
        return getPrefs().getString("LOGIN_TOKEN", null);
    }

    public static String getPrevLoginToken(){
        return getPrefs().getString("PREV_LOGIN_TOKEN", null);
    }

    public static String getUserSession() {
        return getPrefs().getString("USER_SESSION", null);
    }

    public static boolean isShowEventsTab() {
        // Defaults to true: the events tab is shown until it is turned off.
        return getPrefs().getBoolean("IS_SHOW_EVENTS_TAB", true);
    }

    public static void setShowEventsTab(boolean showEventsTab) {
        getPrefs().edit().putBoolean("IS_SHOW_EVENTS_TAB", showEventsTab).commit();
    }

    public static String getMemberMsgAttachmentCache() {
        // Member, team and live coverage drafts each have a typed-text key and an attachment key.
        // Each getter returns null when that draft is absent.
        return getPrefs().getString("MEMBER_MSG_ATTACHMENT_CACHE", null);
    }

    public static void setMemberMsgAttachmentCache(String value) {
        getPrefs().edit().putString("MEMBER_MSG_ATTACHMENT_CACHE", value).commit();
    }

    public static String getTeamMsgTypedCache() {
        return getPrefs().getString("TEAM_MSG_TYPED_CACHE", null);
    }

    public static void setTeamMsgTypedCache(String value) {
        getPrefs().edit().putString("TEAM_MSG_TYPED_CACHE", value).commit();
    }

    public static String getLiveCoverageMsgTypedCache() {
        return getPrefs().getString("LIVE_COVERAGE_MSG_TYPED_CACHE", null);
    }

    public static void setLiveCoverageMsgTypedCache(String value) {
        getPrefs().edit().putString("LIVE_COVERAGE_MSG_TYPED_CACHE", value).commit();
    }

    public static String getTeamMsgAttachmentCache() {
        return getPrefs().getString("TEAM_MSG_ATTACHMENT_CACHE", null);
    }

    public static void setTeamMsgAttachmentCache(String value) {
        getPrefs().edit().putString("TEAM_MSG_ATTACHMENT_CACHE", value).commit();
    }

    public static String getLiveCoverageAttachmentCache() {
        return getPrefs().getString("LIVE_COVERAGE_ATTACHMENT_CACHE", null);
    }

    public static void setLiveCoverageAttachmentCache(String value) {
        getPrefs().edit().putString("LIVE_COVERAGE_ATTACHMENT_CACHE", value).commit();
    }

    public static void setAppUpdateAvailable(boolean value) {
        getPrefs().edit().putBoolean("APP_UPDATE_AVAILABLE", value).commit();
    }

    public static void setEventFilterResetTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_RESET_EVENT_FILTER", value).commit();
    }

    public static void setSocialPostFilterTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_SOCIAL_POST_FILTER", value).commit();
    }

    public static String getSearchAdQueryList() {
        // Also written through setAdKeywords below.
        return getPrefs().getString("SEARCH_AD_QUERY_LIST", null);
    }

    public static void setSearchAdQueryList(String value) {
        getPrefs().edit().putString("SEARCH_AD_QUERY_LIST", value).commit();
    }

    public static int getAppVersionCode() {
        // Returns 0 when no version code has been stored.
        return getPrefs().getInt("APP_VERSION_CODE", 0);
    }

    public static void setAppVersionCode(int value) {
        getPrefs().edit().putInt("APP_VERSION_CODE", value).commit();
    }

    public static void setAppPropertyDownloadTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_APP_PROPERTY_DOWNLOAD", value).commit();
    }

    public static void setPreviousDbVersion(int value) {
        getPrefs().edit().putInt("PREVIOUS_DB_VERSION", value).commit();
    }

    public static void setToastOverInterstitialAdsTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_TOAST_OVER_INTERSTITIAL_ADS_DISPLAY", value).commit();
    }

    public static long getAppPropertyDownloadTimestamp() {
        return getPrefs().getLong("TIMESTAMP_APP_PROPERTY_DOWNLOAD", 0L);
    }

    public static long getToastOverInterstitialAdsTimestamp() {
        return getPrefs().getLong("TIMESTAMP_TOAST_OVER_INTERSTITIAL_ADS_DISPLAY", 0L);
    }

    public static boolean isToastOverInterstitialAdsDue() {
        // True after 7 days since the toast timestamp was stored, or at once when none was.
        return (System.currentTimeMillis() - getToastOverInterstitialAdsTimestamp()) > TOAST_OVER_INTERSTITIAL_ADS_DUE_TIMESTAMP;
    }

    public static int getAppPropertyCount() {
        // Number of name/value pairs in the app property table. This class does not tie the count
        // to the indexed keys, so writers must keep them in step.
        return getPrefs().getInt("APP_PROPERTY_COUNT", 0);
    }

    public static String getAppPropertyName(int index) {
        // Keys are built by appending the index to a prefix: index 3 reads APP_PROPERTY_NAME3.
        // Returns null for an index that was never written or has been removed.
        return getPrefs().getString("APP_PROPERTY_NAME" + index, null);
    }

    public static String getAppPropertyValue(int index) {
        // Value keys use the same index as their names, so entry i is the pair APP_PROPERTY_NAMEi
        // and APP_PROPERTY_VALUEi.
        return getPrefs().getString("APP_PROPERTY_VALUE" + index, null);
    }

    public static void setAppPropertyCount(int value) {
        getPrefs().edit().putInt("APP_PROPERTY_COUNT", value).commit();
    }

    public static void setAppPropertyName(int index, String value) {
        // Each name, value and count write is its own commit, so rewriting the table is not
        // applied as a single change.
        getPrefs().edit().putString("APP_PROPERTY_NAME" + index, value).commit();
    }

    public static void setAppPropertyValue(int index, String value) {
        getPrefs().edit().putString("APP_PROPERTY_VALUE" + index, value).commit();
    }

    public static void removeAppPropertyName(int index) {
        // Removes only the name key for this index. removeAppPropertyValue removes the value
        // separately, and the count is not lowered here.
        getPrefs().edit().remove("APP_PROPERTY_NAME" + index).commit();
    }

    public static void removeAppPropertyValue(int index) {
        getPrefs().edit().remove("APP_PROPERTY_VALUE" + index).commit();
    }

    public static void setBannerAdsDisplayOn(boolean value) {
        getPrefs().edit().putBoolean("IS_BANNER_ADS_DISPLAY_ON", value).commit();
    }

    public static boolean isBannerAdsDisplayOn() {
        // Defaults to true, so banner ads display until they are turned off.
        return getPrefs().getBoolean("IS_BANNER_ADS_DISPLAY_ON", true);
    }

    public static boolean isEmailAdsDisplayOn() {
        // Defaults to true, like the banner and full-screen flags.
        return getPrefs().getBoolean("IS_EMAIL_ADS_DISPLAY_ON", true);
    }

    public static void setEmailAdsDisplayOn(boolean value) {
        getPrefs().edit().putBoolean("IS_EMAIL_ADS_DISPLAY_ON", value).commit();
    }

    public static void setAdmobInterstitialTimestamp(long value) {
        // Last AdMob interstitial display time; isAdsIntervalPassed measures from it.
        getPrefs().edit().putLong("TIMESTAMP_ADMOB_INTERSTITIAL_DISPLAY", value).commit();
    }

    public static void setAdmobInterstitialStartTimestamp(long value) {
        // Start-of-display time; isAdmobStartDisplayDue measures from it.
        getPrefs().edit().putLong("TIMESTAMP_ADMOB_INTERSTITIAL_START_DISPLAY", value).commit();
    }

    public static long getAdmobInterstitialTimestamp() {
        return getPrefs().getLong("TIMESTAMP_ADMOB_INTERSTITIAL_DISPLAY", 0L);
    }

    public static long getAdmobInterstitialStartTimestamp() {
        return getPrefs().getLong("TIMESTAMP_ADMOB_INTERSTITIAL_START_DISPLAY", 0L);
    }

    public static long getInterstitialDisplayTimestamp() {
        return getPrefs().getLong("TIMESTAMP_INTERSTITIAL_DISPLAY", 0L);
    }

    public static boolean isAdmobStartDisplayDue() {
        long dueTimestamp = ADMOB_INTERSTITIAL_START_DISPLAY_DUE_TIMESTAMP;
        // The override is in minutes; null or empty keeps the 7-day default.
        String msg = MainApplication.getAppProperty("ANDROID_ADMOB_INTERSTITIAL_START_DISPLAY_TIMESTAMP");
        if(!TextUtils.isEmpty(msg)) {
            int configDuetimestamp = Integer.parseInt(msg);
            // Example: "10080" gives 10,080 × 1000 × 60 = 604,800,000 ms, the same as the default.
            // A non-numeric value throws NumberFormatException.
            dueTimestamp = configDuetimestamp * 1000L * 60L;
        }
        return (System.currentTimeMillis() - getAdmobInterstitialStartTimestamp()) > dueTimestamp;
    }

    public static boolean isAdsIntervalPassed(boolean interstitial) {
        // The flag picks the threshold: true takes 60 seconds, false takes the 20-second member
        // value.
        long dueTimestamp = interstitial ? ADMOB_INTERSTITIAL_ADS_DUE_TIMESTAMP :
                MEMBER_ADMOB_INTERSTITIAL_ADS_DUE_TIMESTAMP;
        // Each kind has its own override property, and both are in seconds.
        String msg = interstitial ? MainApplication.getAppProperty("ANDROID_INTERVAL_ADMOB_INTERSTITIAL_ADS") :
                MainApplication.getAppProperty("ANDROID_INTERVAL_MEMBER_ADMOB_INTERSTITIAL_ADS");
        // Null or empty keeps the default picked above.
        if(!TextUtils.isEmpty(msg)) {
            int configDuetimestamp = Integer.parseInt(msg);
            // Example: "45" gives 45,000 ms.
            dueTimestamp = configDuetimestamp * 1_000L;
        }
        // Both kinds are measured against the same stored timestamp, so writing that timestamp
        // restarts the wait for both kinds.
        return (System.currentTimeMillis() - getAdmobInterstitialTimestamp()) > dueTimestamp;
    }

    public static boolean isRateUsNagDue() {
        // Fixed 4-day threshold (4 × 86,400,000 ms), measured from the time set by
        // setRateUsNagTimestamp or setLastNagTime. No property overrides it.
        return (System.currentTimeMillis() - getRateUsNagTimestamp()) > 345_600_000L; //4 Days
    }

    public static void setRateUsNagTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_RATE_US_NAG_TIMESTAMP", value).commit();
    }

    public static long getRateUsNagTimestamp() {
        return getPrefs().getLong("TIMESTAMP_RATE_US_NAG_TIMESTAMP", 0L);
    }

    public static void setFullScreenAdsDisplayOn(boolean value) {
        getPrefs().edit().putBoolean("IS_FULL_SCREEN_ADS_DISPLAY_ON", value).commit();
    }

    public static boolean isFullScreenAdsDisplayOn() {
        // Defaults to true; setInterstitialAdsEnabled below writes this same key.
        return getPrefs().getBoolean("IS_FULL_SCREEN_ADS_DISPLAY_ON", true);
    }

    public static void setUserEmailId(String value) {
        getPrefs().edit().putString("USER_EMAIL_ID", value).commit();
    }

    public static String getUserEmailId() {
        return getPrefs().getString("USER_EMAIL_ID", null);
    }

    public static void setManualAddress(String manualAddress) {
        getPrefs().edit().putString("MANUAL_ADDRESS", manualAddress).commit();
    }

    public static void setSignupItemList(String value) {
        getPrefs().edit().putString("SIGNUP_ITEM_LIST", value).commit();
    }

    public static void setIntroScreenShown(boolean value) {
        getPrefs().edit().putBoolean("IS_INTRO_SCREEN_SHOWN", value).commit();
    }

    public static boolean isIntroScreenShown() {
        return getPrefs().getBoolean("IS_INTRO_SCREEN_SHOWN", false);
    }

    public static void setScheduleFilterJson(String jsonString) {
        getPrefs().edit().putString("SCHEDULE_FILTER_JSON_STRING", jsonString).commit();
    }

    public static String getScheduleFilterJson() {
        return getPrefs().getString("SCHEDULE_FILTER_JSON_STRING", null);
    }

    public static void setScheduledDay(int day) {
        getPrefs().edit().putInt("SCHEDULED_DAY_TO_STORE", day).commit();
    }

    public static void setScheduledHour(int hour) {
        getPrefs().edit().putInt("SCHEDULED_HOUR_TO_STORE", hour).commit();
    }

    public static void setScheduledMinute(int minute) {
        getPrefs().edit().putInt("SCHEDULED_MINUTE_TO_STORE", minute).commit();
    }

    public static void setScheduledMonth(int month) {
        getPrefs().edit().putInt("SCHEDULED_MONTH_TO_STORE", month).commit();
    }

    public static void setScheduledYear(int year) {
        getPrefs().edit().putInt("SCHEDULED_YEAR_TO_STORE", year).commit();
    }

    public static void setUserEmailVerified(boolean verified) {
        getPrefs().edit().putBoolean("IS_USER_EMAIL_VERIFIED", verified).commit();
    }

    public static void setUserAddressFoundOnServer(boolean addressFound) {
        getPrefs().edit().putBoolean("USER_ADDRESS_FOUND_ON_SERVER", addressFound).commit();
    }

    public static boolean isUserAddressFoundOnServer() {
        return getPrefs().getBoolean("USER_ADDRESS_FOUND_ON_SERVER", false);
    }

    public static boolean isUserEmailVerified() {
        // Defaults to true, unlike most flags here, so the email counts as verified until false is
        // stored.
        return getPrefs().getBoolean("IS_USER_EMAIL_VERIFIED", true);
    }

    public static boolean isFabricLoggerEnabled() {
        return getPrefs().getBoolean("FABRIC_LOGGER_ENABLE", false);
    }

    public static void setUserFeatures(String userFeatures) {
        getPrefs().edit().putString("USER_FEATURES", userFeatures).commit();
    }

    public static String getUserFeatures() {
        return getPrefs().getString("USER_FEATURES", null);
    }

    public static void setTeamFeatures(String teamFeatures) {
        // The key literal here and in getTeamFeatures must stay spelled the same for the pair to
        // share a value.
        getPrefs().edit().putString("TAEM_FEATURES", teamFeatures).commit();
    }

    public static String getTeamFeatures() {
        return getPrefs().getString("TAEM_FEATURES", null);
    }

    public static boolean isAddMembersHintShown() {
        return getPrefs().getBoolean("IS_ADD_MEMBERS_HINT_DIALOG_SHOWN", false);
    }

    public static boolean isDontKeepActivityDialogShown() {
        return getPrefs().getBoolean("IS_DISPLAYED_DONT_KEEP_ACTIVITY_DIALOG", false);
    }

    public static void setDontKeepActivityDialogShown(boolean value) {
        getPrefs().edit().putBoolean("IS_DISPLAYED_DONT_KEEP_ACTIVITY_DIALOG", value).commit();
    }

    public static boolean isHelpOverlayShown() {
        return getPrefs().getBoolean("IS_HELP_OVERLAY_SHOWN", false);
    }

    public static void setHelpOverlayShown(boolean value) {
        getPrefs().edit().putBoolean("IS_HELP_OVERLAY_SHOWN", value).commit();
    }

    public static void setAddMembersHintShown(boolean value) {
        getPrefs().edit().putBoolean("IS_ADD_MEMBERS_HINT_DIALOG_SHOWN", value).commit();
    }

    public static void setMediaAgreed(boolean value) {
        getPrefs().edit().putBoolean("MEDIA_I_AGREED", value).commit();
    }

    public static void setTeamAccountAgreed(boolean value) {
        getPrefs().edit().putBoolean("TEAM_ACCOUNT_I_AGREED", value).commit();
    }

    public static void setAppUpdateForced(boolean value) {
        getPrefs().edit().putBoolean("APP_UPDATE_TYPE_FORCE", value).commit();
    }

    public static boolean isAppUpdateForced() {
        return getPrefs().getBoolean("APP_UPDATE_TYPE_FORCE", false);
    }

    public static void setAppUpdateScreenShownTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_APP_UPDATE_SCREEN_SHOWN", value).commit();
    }

    public static void setTeamTypeNameList(String value) {
        getPrefs().edit().putString("TEAM_TYPE_NAME_LIST", value).commit();
    }

    public static String getTeamTypeNameList() {
        return getPrefs().getString("TEAM_TYPE_NAME_LIST", null);
    }

    public static void setTeamTypeNameListDownloadTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_TEAM_TYPE_NAME_LIST_DOWNLOAD", value).commit();
    }

    public static long getTeamTypeNameListDownloadTimestamp() {
        return getPrefs().getLong("TIMESTAMP_TEAM_TYPE_NAME_LIST_DOWNLOAD", 0L);
    }

    public static boolean isPaymentMethodAgreed() {
        return getPrefs().getBoolean("PAYMENT_METHOD_I_AGREED", false);
    }

    public static void setPaymentMethodAgreed(boolean isAgreed) {
        getPrefs().edit().putBoolean("PAYMENT_METHOD_I_AGREED", isAgreed).commit();
    }

    public static boolean isSocialPostFilterDue() {
        // True after 20 minutes since the social post filter timestamp, or at once when none is
        // stored.
        return (System.currentTimeMillis() - getSocialPostFilterTimestamp()) > SOCIAL_POST_FILTER_RESET_DUE_TIMESTAMP;
    }

    public static long getBackgroundGpsTimestamp() {
        return getPrefs().getLong("TIMESTAMP_BACKGROUND_GPS", 0L);
    }

    public static void setBackgroundGpsTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_BACKGROUND_GPS", value).commit();
    }

    public static String getUserEnteredZipCode() {
        // Returns an empty string when nothing is stored. The key is in lower camel case, unlike
        // most keys here.
        return getPrefs().getString("userEnteredZipCode", "");
    }

    public static long getPromoMessageDownloadTimestamp() {
        return getPrefs().getLong("TIMESTAMP_PROMO_MESSAGE_DOWNLOAD", 0L);
    }

    public static boolean isPromoMessageDownloadDue() {
        // True after 24 hours since the promo download time was stored; the default of 0 makes it
        // due at once.
        return (System.currentTimeMillis() - getPromoMessageDownloadTimestamp()) > PROMO_MESSAGE_DOWNLOAD_DUE_TIMESTAMP;
    }

    public static boolean getAppUpdateScreenShownDue() {
        // True after 24 hours since the update screen time was stored, or at once if none was.
        // isAppUpdateScreenDue calls this method.
        return (System.currentTimeMillis() - getAppUpdateScreenShownTimestamp()) > APP_UPDATE_DUE_TIMESTAMP;
    }

    public static boolean isBackgroundGpsDue() {
        long dueTimestamp = BACKGROUND_GPS_DUE_TIMESTAMP;
        // Override property in hours; null or empty keeps the 5-day default.
        String msg = MainApplication.getAppProperty("ANDROID_INTERVAL_BACKGROUND_GPS");
        if(!TextUtils.isEmpty(msg)) {
            int configDuetimestamp = Integer.parseInt(msg);
            // Example: "6" gives 6 × 3,600,000 = 21,600,000 ms.
            dueTimestamp = configDuetimestamp * 3600000L; //Hours to milliseconds
        }
        return (System.currentTimeMillis() - getBackgroundGpsTimestamp()) > dueTimestamp;
    }

    public static void setUserAuthenticatedViaFacebook(boolean value) {
        getPrefs().edit().putBoolean("IS_USER_AUTHENTICATED_VIA_FACEBOOK", value).commit();
    }

    public static boolean isUserAuthenticatedViaFacebook() {
        return getPrefs().getBoolean("IS_USER_AUTHENTICATED_VIA_FACEBOOK", false);
    }

    public static void setFacebookLoginFromShare(boolean value) {
        getPrefs().edit().putBoolean("IS_FACEBOOK_LOGIN_FROM_SHARE", value).commit();
    }

    public static void setYoutubeAccountName(String value) {
        getPrefs().edit().putString("YOUTUBE_ACCOUNT_NAME_VALUE", value).commit();
    }

    public static String getYoutubeAccountName() {
        return getPrefs().getString("YOUTUBE_ACCOUNT_NAME_VALUE", null);
    }

    public static void setSponsorOffersTimestamp(long timestamp) {
        getPrefs().edit().putLong("TIMESTAMP_SPONSOR_OFFERS", timestamp).commit();
    }

    public static long getSponsorOffersTimestamp() {
        // The base for isSponsorsRefreshDue; setSponsorsLoadTime below also writes it.
        return getPrefs().getLong("TIMESTAMP_SPONSOR_OFFERS", 0L);
    }

    public static boolean isSponsorListingsDisplayOn() {
        return getPrefs().getBoolean("IS_SPONSOR_LISTINGS_DISPLAY_ON", true);
    }

    public static void setCurrentDownloadMode(int mode) {
        // Lower-case key, shared with getLocationMode and setLocationMode below.
        getPrefs().edit().putInt("current_download_mode", mode).commit();
    }

    public static void setNotificationId(String notificationId) {
        // NOTIFICATION_ID is also written under the push team id, subscription team id and pending
        // team link names below. The last write wins, whichever name it came through.
        getPrefs().edit().putString("NOTIFICATION_ID", notificationId).commit();
    }

    public static String getNotificationId() {
        return getPrefs().getString("NOTIFICATION_ID", null);
    }

    public static void setVideoTabVideosCache(String jsonArray) {
        getPrefs().edit().putString("VIDEO_TAB_VIDEOS_CACHE", jsonArray).commit();
    }

    public static String getVideoTabVideosCache() {
        return getPrefs().getString("VIDEO_TAB_VIDEOS_CACHE", null);
    }

    public static String getPhotoTabPhotosCache() {
        return getPrefs().getString("PHOTO_TAB_PHOTOS_CACHE", null);
    }

    public static void setPhotoTabPhotosCache(String jsonArray) {
        getPrefs().edit().putString("PHOTO_TAB_PHOTOS_CACHE", jsonArray).commit();
    }

    public static void setNotificationGenerateTimestamp(long value) {
        getPrefs().edit().putLong("TIMESTAMP_NOTIFICATION_GENERATE", value).commit();
    }

    public static long getNotificationGenerateTimestamp() {
        return getPrefs().getLong("TIMESTAMP_NOTIFICATION_GENERATE", 0L);
    }

    public static boolean isNotificationGenerateDue() {
        // Example: a stored timestamp 1,500 ms ago gives 1,500 > 1,000, so generation is due; one
        // exactly 1,000 ms ago is not.
        return (System.currentTimeMillis() - getNotificationGenerateTimestamp()) > NOTIFICATION_GENERATE_INTERVAL_TIMESTAMP;
    }

    public static void setFacebookDeepLinkRequestId(String id) {
        getPrefs().edit().putString("FACEBOOK_DEEP_LINK_REQUEST_ID", id).commit();
    }

    public static void setUserDeviceId(String deviceId) {
        getPrefs().edit().putString("USER_DEVICE_ID", deviceId).commit();
    }

    public static String getUserDeviceId() {
        return getPrefs().getString("USER_DEVICE_ID", null);
    }

    public static void setFcmToken(String tokenStr) {
        getPrefs().edit().putString("FCM_TOKEN", tokenStr).commit();
    }

    public static String getFcmToken() {
        return getPrefs().getString("FCM_TOKEN", null);
    }


    public static void setNotificationType(String typeStr) {
        getPrefs().edit().putString("NOTIFICATION_TYPE", typeStr).commit();
    }

    public static void setNotificationMemberId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_MEMBER_ID", idStr).commit();
    }

    public static void setNotificationMessageId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_MESSAGE_ID", idStr).commit();
    }

    public static void setNotificationMessageType(String typeStr) {
        getPrefs().edit().putString("NOTIFICATION_MESSAGE_TYPE", typeStr).commit();
    }

    public static void setNotificationMediaId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_MEDIA_ID", idStr).commit();
    }

    public static void setNotificationPostId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_POST_ID", idStr).commit();
    }

    public static void setNotificationSponsorId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_SPONSOR_ID", idStr).commit();
    }

    public static void setNotificationSurveyId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_SURVEY_ID", idStr).commit();
    }

    public static void setNotificationSubscriptionId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_SUBSCRIPTION_ID", idStr).commit();
    }

    public static void setNotificationSubscriptionMemberId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_SUBSCRIPTION_MEMBER_ID", idStr).commit();
    }

    public static void setNotificationSubscriptionInvoiceId(String idStr) {
        getPrefs().edit().putString("NOTIFICATION_SUBSCRIPTION_INVOICE_ID", idStr).commit();
    }

    public static void setNotificationSubscriptionTitle(String value) {
        getPrefs().edit().putString("NOTIFICATION_SUBSCRIPTION_TITLE", value).commit();
    }

    public static void setNotificationTeamName(String value) {
        getPrefs().edit().putString("NOTIFICATION_TEAM_NAME", value).commit();
    }

    public static void setNotificationTrackItemId(String value) {
        getPrefs().edit().putString("NOTIFICATION_TRACK_ITEM_ID", value).commit();
    }

    public static void setNotificationPaymentItemId(String value) {
        getPrefs().edit().putString("NOTIFICATION_PAYMENT_ITEM_ID", value).commit();
    }

    public static void setNotificationOfferId(String value) {
        getPrefs().edit().putString("NOTIFICATION_OFFER_ID", value).commit();
    }

    public static void setNotificationFundraiserId(String value) {
        getPrefs().edit().putString("NOTIFICATION_FUNDRAISER_ID", value).commit();
    }

    public static String getNotificationMemberId() {
        return getPrefs().getString("NOTIFICATION_MEMBER_ID", null);
    }

    public static String getNotificationMessageId() {
        return getPrefs().getString("NOTIFICATION_MESSAGE_ID", null);
    }

    public static String getNotificationMessageType() {
        return getPrefs().getString("NOTIFICATION_MESSAGE_TYPE", null);
    }

    public static String getNotificationMediaId() {
        return getPrefs().getString("NOTIFICATION_MEDIA_ID", null);
    }

    public static String getNotificationPostId() {
        return getPrefs().getString("NOTIFICATION_POST_ID", null);
    }

    public static String getNotificationSurveyId() {
        return getPrefs().getString("NOTIFICATION_SURVEY_ID", null);
    }

    public static String getNotificationSubscriptionId(){
        return getPrefs().getString("NOTIFICATION_SUBSCRIPTION_ID", null);
    }

    public static String getNotificationSubscriptionMemberId() {
        return getPrefs().getString("NOTIFICATION_SUBSCRIPTION_MEMBER_ID", null);
    }

    public static String getNotificationSubscriptionInvoiceId() {
        return getPrefs().getString("NOTIFICATION_SUBSCRIPTION_INVOICE_ID", null);
    }

    public static String getNotificationSubscriptionTitle(){
        return getPrefs().getString("NOTIFICATION_SUBSCRIPTION_TITLE", null);
    }

    public static String getNotificationTrackItemId() {
        return getPrefs().getString("NOTIFICATION_TRACK_ITEM_ID", null);
    }

    public static String getNotificationFundraiserId() {
        return getPrefs().getString("NOTIFICATION_FUNDRAISER_ID", null);
    }

    public static String getNotificationOfferId() {
        return getPrefs().getString("NOTIFICATION_OFFER_ID", null);
    }

    public static boolean isNotificationSoundOn() {
        // Defaults to true until setNotificationSoundOn stores false.
        return getPrefs().getBoolean("IS_NOTIFICATION_SOUND_ON", true);
    }

    public static void setUserInfoSentToServer(boolean isUserInfoSendToServer) {
        getPrefs().edit().putBoolean("IS_USER_INFO_SENT_TO_SERVER", isUserInfoSendToServer).commit();
    }

    public static void setAppComesToForeground(boolean flag) {
        getPrefs().edit().putBoolean("IS_APP_COMES_TO_FOREGROUND", flag).commit();
    }

    public static void setBackgroundGpsAccessRequested(boolean value) {
        getPrefs().edit().putBoolean("IS_BACKGROUND_GPS_ACCESS_REQUESTED", value).commit();
    }

    public static boolean isBackgroundGpsAccessRequested() {
        return getPrefs().getBoolean("IS_BACKGROUND_GPS_ACCESS_REQUESTED", false);
    }

    public static void setIsUserAllowedCarpooling(boolean value) {
        getPrefs().edit().putBoolean("IS_USER_ALLOWED_CARPOOLING", value).commit();
    }

    public static void setBackgroundTimestamp(long value) {
        getPrefs().edit().putLong("background_time_stamp", value).commit();
    }

    public static long getBackgroundTimestamp() {
        // Returns 0 when never stored. This pair uses the lower-case key background_time_stamp.
        return getPrefs().getLong("background_time_stamp", 0);
    }

    public static void setGpsTimeStamp(long value) {
        getPrefs().edit().putLong("gps_time_stamp", value).commit();
    }

    public static long getGpsTimeStamp() {
        // Also returned by getLastLocationTime and getLastLocationUpdateTime below.
        return getPrefs().getLong("gps_time_stamp", 0l);
    }

    public static void setBackgroundAppLaunchTimestamp(long value) {
        getPrefs().edit().putLong("BACKGROUND_TIMESTAMP_APP_LAUNCH_COUNT", value).commit();
    }

    public static Set<String> getAskedPermissions() {
        // Returns null, not an empty set, when no permission has been recorded.
        return getPrefs().getStringSet("APP_PERMISSION_ASKED_LIST", null);
    }

    public static void addPermissionAsked(String permission) {
        // The set is read before the null check; for a null permission the method still returns
        // without writing.
        Set<String> askedPermissions = getAskedPermissions();
        if(permission == null) {
            return;
        }
        if(askedPermissions == null) {
            askedPermissions = new HashSet<>();
        }
        else {
            // the set returned by getStringSet must not be modified in place
            askedPermissions = new HashSet<>(askedPermissions);
        }
        // Adding a permission that is already present leaves the set unchanged, but the set is
        // still written back.
        askedPermissions.add(permission);
        // putStringSet replaces the whole stored set with this copy in one commit.
        getPrefs().edit().putStringSet("APP_PERMISSION_ASKED_LIST", askedPermissions).commit();
    }

    public static boolean isPermissionAsked(String permission) {
        // Logs the query and, below, every stored entry it compares, through the package's Logger.
        Logger.d("Prefs", "isPermissionAsked(): " + permission);
        Set<String> askedPermissions = getAskedPermissions();
        boolean asked = false;
        // False for a null permission or when no set has been stored.
        if(permission != null && askedPermissions != null) {
            // A linear scan with equals, so matching is exact and case-sensitive. It gives the
            // same answer as askedPermissions.contains(permission).
            for(String askedPermission : askedPermissions) {
                Logger.d("Prefs", "isPermissionAsked(): asked = " + askedPermission);
                if(permission.equals(askedPermission)) {
                    asked = true;
                    Logger.d("Prefs", "isPermissionAsked(): asked true");
                    break;
                }
            }
        }
        return asked;
    }

    public static void saveGpsLocation(Location location) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Doubles are stored as strings by concatenation. Double.parseDouble reads Double.toString
        // output back to the same value.
        editor.putString("GPS_LATTITUDE", location.getLatitude() + "");
        editor.putString("GPS_LONGITUDE", location.getLongitude() + "");
        // Latitude and longitude go into one commit, so they are stored together.
        editor.commit();
    }

    public static Location getGpsLocation() {
        SharedPreferences prefs = getPrefs();
        // A Location requires a provider name; the app name resource fills it for every location
        // built here.
        Location location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
        // Without a saved location both coordinates default to "0", giving 0.0, 0.0 rather than
        // null. A stored non-numeric string would make parseDouble throw NumberFormatException.
        location.setLatitude(Double.parseDouble(prefs.getString("GPS_LATTITUDE", "0")));
        location.setLongitude(Double.parseDouble(prefs.getString("GPS_LONGITUDE", "0")));
        return location;
    }

    public static void saveHomeLocation(Location location) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Home coordinates use their own keys, so saving one kind of location does not overwrite
        // the others.
        editor.putString("GPS_LATITUDE_HOME", location.getLatitude() + "");
        editor.putString("GPS_LONGITUDE_HOME", location.getLongitude() + "");
        editor.commit();
    }

    public static Location getHomeLocation() {
        SharedPreferences prefs = getPrefs();
        Location location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
        location.setLatitude(Double.parseDouble(prefs.getString("GPS_LATITUDE_HOME", "0")));
        location.setLongitude(Double.parseDouble(prefs.getString("GPS_LONGITUDE_HOME", "0")));
        return location;
    }

    public static void saveManualLocation(Location location) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Manual coordinates; setManualLocation below also writes these keys.
        editor.putString("GPS_LATTITUDE_MANUAL", location.getLatitude() + "");
        editor.putString("GPS_LONGITUDE_MANUAL", location.getLongitude() + "");
        editor.commit();
    }

    public static Location getManualLocation() {
        SharedPreferences prefs = getPrefs();
        Location location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
        location.setLatitude(Double.parseDouble(prefs.getString("GPS_LATTITUDE_MANUAL", "0")));
        location.setLongitude(Double.parseDouble(prefs.getString("GPS_LONGITUDE_MANUAL", "0")));
        return location;
    }

    /**
     * Stages every profile key in one editor and one commit; a null profile clears them all.
     */
    public static void saveUserProfile(UserProfile fbProfile) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if(fbProfile != null) {
            // Null or empty strings are stored as "", so after any save getUserProfile returns ""
            // instead of null for that field.
            editor.putString("USER_PROFILE_FIRST_NAME", TextUtils.isEmpty(fbProfile.firstName) ? "" : fbProfile.firstName);
            editor.putString("USER_PROFILE_LAST_NAME", TextUtils.isEmpty(fbProfile.lastName) ? "" : fbProfile.lastName);
            editor.putString("USER_PROFILE_AGE", TextUtils.isEmpty(fbProfile.age) ? "" : fbProfile.age);
            editor.putString("USER_PROFILE_EMAIL_ID", TextUtils.isEmpty(fbProfile.email) ? "" : fbProfile.email);
            editor.putString("USER_PROFILE_PROVIDER", TextUtils.isEmpty(fbProfile.provider) ? "" : fbProfile.provider);
            editor.putString("USER_PROFILE_TOKEN", TextUtils.isEmpty(fbProfile.profileToken) ? "" : fbProfile.profileToken);
            editor.putString("USER_PROFILE_ID", TextUtils.isEmpty(fbProfile.profileId) ? "" : fbProfile.profileId);
            editor.putString("USER_PROFILE_THUMBNAIL_IMAGE", TextUtils.isEmpty(fbProfile.profileThumbnailUrl) ? "" : fbProfile.profileThumbnailUrl);
            editor.putString("USER_PROFILE_BIG_IMAGE_URL", TextUtils.isEmpty(fbProfile.profileBigUrl) ? "" : fbProfile.profileBigUrl);
            editor.putString("USER_PROFILE_MIN_AGE", TextUtils.isEmpty(fbProfile.ageRange_min) ? "" : fbProfile.ageRange_min);
            editor.putString("USER_PROFILE_MAX_AGE", TextUtils.isEmpty(fbProfile.ageRange_max) ? "" : fbProfile.ageRange_max);
            editor.putString("USER_PROFILE_IMAGE_URL", TextUtils.isEmpty(fbProfile.profileImageUrl) ? "" : fbProfile.profileImageUrl);

            // Flags are copied as they are; with no profile they are reset to false below.
            editor.putBoolean("USER_PROFILE_NO_IMAGE_FLAG", fbProfile.noImage);
            editor.putBoolean("USER_PROFILE_TEST_ACCOUNT_FLAG", fbProfile.test);
            editor.putBoolean("USER_PROFILE_TWO_FACTOR_AUTH_FLAG", fbProfile.tfaEnabled);

            // Gender is kept as an int key; getUserProfile narrows it back with a byte cast.
            editor.putInt("USER_PROFILE_GENDER", fbProfile.gender);
        }
        else {
            // With a null profile every field is overwritten with an empty value rather than
            // removed, so the keys exist but hold blanks.
            editor.putString("USER_PROFILE_FIRST_NAME", "");
            editor.putString("USER_PROFILE_LAST_NAME", "");
            editor.putString("USER_PROFILE_AGE", "");
            editor.putString("USER_PROFILE_EMAIL_ID", "");
            editor.putString("USER_PROFILE_PROVIDER", "");
            editor.putString("USER_PROFILE_TOKEN", "");
            editor.putString("USER_PROFILE_ID", "");
            editor.putString("USER_PROFILE_THUMBNAIL_IMAGE", "");
            editor.putString("USER_PROFILE_BIG_IMAGE_URL", "");
            editor.putString("USER_PROFILE_MIN_AGE", "");
            editor.putString("USER_PROFILE_MAX_AGE", "");
            editor.putString("USER_PROFILE_IMAGE_URL", "");

            editor.putBoolean("USER_PROFILE_NO_IMAGE_FLAG", false);
            editor.putBoolean("USER_PROFILE_TEST_ACCOUNT_FLAG", false);
            editor.putBoolean("USER_PROFILE_TWO_FACTOR_AUTH_FLAG", false);

            // -1 matches the default getUserProfile uses when the key is missing.
            editor.putInt("USER_PROFILE_GENDER", -1);
        }

        // All keys staged above are applied together by this one commit.
        editor.commit();
    }

    public static UserProfile getUserProfile() {
        // Returns a new object every time, never null, even when no profile was ever saved.
        UserProfile profile = new UserProfile();
        SharedPreferences prefs = getPrefs();
        // These fields are null only if saveUserProfile has never run. After any save they read as
        // strings, possibly empty.
        profile.firstName = prefs.getString("USER_PROFILE_FIRST_NAME", null);
        profile.lastName = prefs.getString("USER_PROFILE_LAST_NAME", null);
        profile.age = prefs.getString("USER_PROFILE_AGE", null);
        profile.email = prefs.getString("USER_PROFILE_EMAIL_ID", null);
        profile.provider = prefs.getString("USER_PROFILE_PROVIDER", null);
        profile.profileToken = prefs.getString("USER_PROFILE_TOKEN", null);
        profile.profileId = prefs.getString("USER_PROFILE_ID", null);
        profile.profileThumbnailUrl = prefs.getString("USER_PROFILE_THUMBNAIL_IMAGE", null);
        profile.profileBigUrl = prefs.getString("USER_PROFILE_BIG_IMAGE_URL", null);
        profile.ageRange_min = prefs.getString("USER_PROFILE_MIN_AGE", null);
        profile.ageRange_max = prefs.getString("USER_PROFILE_MAX_AGE", null);
        profile.profileImageUrl = prefs.getString("USER_PROFILE_IMAGE_URL", null);
        profile.noImage = prefs.getBoolean("USER_PROFILE_NO_IMAGE_FLAG", false);
        profile.test = prefs.getBoolean("USER_PROFILE_TEST_ACCOUNT_FLAG", false);
        profile.tfaEnabled = prefs.getBoolean("USER_PROFILE_TWO_FACTOR_AUTH_FLAG", false);

        // The stored int is narrowed to byte. -1, which is both the missing-key default and the
        // cleared value, stays -1.
        profile.gender = (byte) prefs.getInt("USER_PROFILE_GENDER", -1);
        return profile;
    }

    public static String getUserFullName() {
        StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = getPrefs();
        String firstName = prefs.getString("USER_PROFILE_FIRST_NAME", null);
        String lastName = prefs.getString("USER_PROFILE_LAST_NAME", null);
        // Example: "Ann" and "Lee" give "Ann Lee"; "Ann" and an empty last name give "Ann". An
        // empty first name gives an empty string even when a last name is stored.
        if(!TextUtils.isEmpty(firstName)) {
            if(!TextUtils.isEmpty(lastName)) {
                sb.append(firstName).append(" ").append(lastName);
            }
            else {
                sb.append(firstName);
            }
        }

        return sb.toString();
    }

    public static String getUserMemberId() {
        // Null when unset; getAccountId below returns this same key.
        return getPrefs().getString("USER_MEMBER_ID", null);
    }

    public static void setUserMemberId(String memberId) {
        getPrefs().edit().putString("USER_MEMBER_ID", memberId).commit();
    }

    public static void setCurrentMessageConversationId(String uniqueId) {
        getPrefs().edit().putString("CURRENT_MESSAGE_CONVERSATION_ID", uniqueId).commit();
    }

    public static String getCurrentMessageConversationId() {
        // Null when no conversation id is stored.
        return getPrefs().getString("CURRENT_MESSAGE_CONVERSATION_ID", null);
    }

    /*
     * The members below are names callers use for values that are stored above under another
     * name. Each reads or writes the same key as the member it calls.
     */

    public static String getAccountId() {
        // Returns the value stored under USER_MEMBER_ID.
        return getUserMemberId();
    }

    public static void addAskedPermission(String permission) {
        // Delegates, so a null permission is ignored the same way.
        addPermissionAsked(permission);
    }

    public static boolean isDontKeepActivitiesDialogShown() {
        return isDontKeepActivityDialogShown();
    }

    public static void setDontKeepActivitiesDialogShown(boolean value) {
        setDontKeepActivityDialogShown(value);
    }

    public static boolean isHelpScreenShown() {
        return isHelpOverlayShown();
    }

    public static void setHelpScreenShown(boolean value) {
        setHelpOverlayShown(value);
    }

    /** Rated or declined: the rate-us nag is not shown again. */
    public static void setRateUsDone(boolean value) {
        // Writes IS_NAG_RATE_US_REJECTED, the key isRateUsNagRejected reads.
        setRateUsNagRejected(value);
    }

    public static void setNagShown(boolean value) {
        setRateUsNagShown(value);
    }

    public static void setLastNagTime(long value) {
        // Feeds the 4-day check in isRateUsNagDue.
        setRateUsNagTimestamp(value);
    }

    public static boolean isPromoMessageDue() {
        // The 24-hour check based on TIMESTAMP_PROMO_MESSAGE_DOWNLOAD.
        return isPromoMessageDownloadDue();
    }

    public static void setPromoMessageTime(long value) {
        setPromoMessageDownloadTimestamp(value);
    }

    public static boolean isAppPropertiesExpired() {
        // The 8-hour check; no property overrides it.
        return isAppPropertyDownloadDue();
    }

    public static void setAppPropertiesTime(long value) {
        setAppPropertyDownloadTimestamp(value);
    }

    public static boolean isAppUpdateScreenDue() {
        return getAppUpdateScreenShownDue();
    }

    public static void setTeamTypeNameListTime(long value) {
        setTeamTypeNameListDownloadTimestamp(value);
    }

    public static void setSponsorsLoadTime(long value) {
        setSponsorOffersTimestamp(value);
    }

    public static boolean isSponsorCacheExpired() {
        // isSponsorCacheExpired and isSponsoredCacheExpired both run the same minute-based sponsor
        // check.
        return isSponsorsRefreshDue();
    }

    public static boolean isSponsoredCacheExpired() {
        return isSponsorsRefreshDue();
    }

    public static void setSponsorListingsDisplayOn(boolean value) {
        setIsSponsorListingsDisplayOn(value);
    }

    public static boolean isSponsorAdsEnabled() {
        // Returns true when the flag was never set.
        return isSponsorListingsDisplayOn();
    }

    public static void setSponsorAdsEnabled(boolean value) {
        setIsSponsorListingsDisplayOn(value);
    }

    public static void setBannerAdsEnabled(boolean value) {
        setBannerAdsDisplayOn(value);
    }

    public static void setEmailAdsEnabled(boolean value) {
        setEmailAdsDisplayOn(value);
    }

    public static void setInterstitialAdsEnabled(boolean value) {
        // Writes IS_FULL_SCREEN_ADS_DISPLAY_ON, the key isFullScreenAdsDisplayOn reads.
        setFullScreenAdsDisplayOn(value);
    }

    /** The keywords, comma separated, that the search ads query with. */
    public static void setAdKeywords(String value) {
        setSearchAdQueryList(value);
    }

    public static void setUserAllowedCarpooling(boolean value) {
        // Writes IS_USER_ALLOWED_CARPOOLING.
        setIsUserAllowedCarpooling(value);
    }

    public static void setUserLocationSaved(boolean value) {
        // Writes USER_ADDRESS_FOUND_ON_SERVER, which isUserAddressFoundOnServer reads.
        setUserAddressFoundOnServer(value);
    }

    /** The event filter (EventFilter JSON). */
    public static String getEventFilter() {
        // Reads SCHEDULE_FILTER_JSON_STRING; null when no filter is stored.
        return getScheduleFilterJson();
    }

    public static void setEventFilter(String jsonString) {
        setScheduleFilterJson(jsonString);
    }

    /** -1 when none is stored, 0 for the device location (GPS), 1 for an entered zip code. */
    public static int getLocationMode() {
        // Reads current_download_mode through getCurrentDownloadMode.
        return getCurrentDownloadMode();
    }

    public static void setLocationMode(int mode) {
        setCurrentDownloadMode(mode);
    }

    public static Location getLastLocation() {
        // Returns the last saved GPS location, or 0.0, 0.0 when none was saved.
        return getGpsLocation();
    }

    public static long getLastLocationTime() {
        // getLastLocationTime and getLastLocationUpdateTime both read gps_time_stamp, which
        // setGpsTimeStamp writes.
        return getGpsTimeStamp();
    }

    public static long getLastLocationUpdateTime() {
        return getGpsTimeStamp();
    }

    public static void setManualLocation(Location location) {
        // Uses the same keys as saveManualLocation.
        saveManualLocation(location);
    }

    public static boolean isBackgroundGpsFetchEnabled() {
        // Returns the interval check of isBackgroundGpsDue, not a stored switch: true when the
        // background GPS interval has passed.
        return isBackgroundGpsDue();
    }

    public static long getBackgroundGpsFetchTime() {
        return getBackgroundGpsTimestamp();
    }

    public static void setBackgroundGpsFetchTime(long value) {
        setBackgroundGpsTimestamp(value);
    }

    public static boolean isBackgroundGpsFetchDone() {
        // Reads IS_BACKGROUND_GPS_ACCESS_REQUESTED, which defaults to false.
        return isBackgroundGpsAccessRequested();
    }

    public static void setBackgroundGpsFetchDone(boolean value) {
        setBackgroundGpsAccessRequested(value);
    }

    /*
     * A push notification or deep link stores its type and ids under the NOTIFICATION_ keys
     * (NotificationHelper, DeepLinkActivity). Its id is the team id for team notifications and the
     * inbox tab for a member message link.
     */

    public static String getPushNotificationType() {
        // Reads NOTIFICATION_TYPE.
        return getNotificationType();
    }

    public static void setPushNotificationType(String value) {
        setNotificationType(value);
    }

    public static String getPushTeamId() {
        // getPushTeamId, getNotificationTeamId and getDeepLinkTab all read NOTIFICATION_ID, so
        // they return whatever any setter in this block stored last.
        return getNotificationId();
    }

    public static void setPushTeamId(String value) {
        // setPushTeamId, setPushSubscriptionTeamId and setPendingTeamLink overwrite one another,
        // because they write one key.
        setNotificationId(value);
    }

    public static String getNotificationTeamId() {
        return getNotificationId();
    }

    public static void setPushSubscriptionTeamId(String value) {
        setNotificationId(value);
    }

    public static void setPendingTeamLink(String value) {
        setNotificationId(value);
    }

    public static String getDeepLinkTab() {
        return getNotificationId();
    }

    public static String getPushMemberId() {
        // Reads NOTIFICATION_MEMBER_ID.
        return getNotificationMemberId();
    }

    public static void setPushMemberId(String value) {
        setNotificationMemberId(value);
    }

    public static String getPushPaymentItemId() {
        return getNotificationPaymentItemId();
    }

    public static void setPushPaymentItemId(String value) {
        setNotificationPaymentItemId(value);
    }

    public static String getPendingMemberPaymentItemId() {
        // Returns the same NOTIFICATION_PAYMENT_ITEM_ID value as getPushPaymentItemId.
        return getNotificationPaymentItemId();
    }

    public static String getPushTrackItemId() {
        return getNotificationTrackItemId();
    }

    public static void setPushTrackItemId(String value) {
        setNotificationTrackItemId(value);
    }

    public static String getPendingTrackItemId() {
        // Returns the same NOTIFICATION_TRACK_ITEM_ID value as getPushTrackItemId.
        return getNotificationTrackItemId();
    }

    public static String getPushSubscriptionId() {
        return getNotificationSubscriptionId();
    }

    public static void setPushSubscriptionId(String value) {
        // Writes NOTIFICATION_SUBSCRIPTION_ID, which getNotificationSubscriptionId and
        // getPushSubscriptionId read.
        setNotificationSubscriptionId(value);
    }
}
