/*
 * Lets a user view and change one team's email and mobile notification switches, a privacy switch
 * and a daily alert time, which a server stores per member or per follower. onResume hands the
 * activity to PreferencesController, which fetches the settings with Retrofit, while
 * PreferencesHandler switches the screen between progress bars (message 1) and filled-in toggles
 * (message 0). Saving sends every toggle as a "true" or "false" string, plus the alert time in
 * minutes after midnight and the device time zone, then finishes the activity on a status-200
 * reply. The handler and the callbacks reach the screen through the static instance field, and the
 * controller's activity reference tells callbacks whether the screen is in the foreground;
 * onResume sets it and onPause clears it. Two "turn off all" check boxes confirm through a dialog
 * and use isAllNotificationResetNeeded to skip their own listener when code, not the user, changes
 * them.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamLevelSettings;
import com.brirorix.instateam.model.TeamLevelSettingsResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds every widget as a field so the static handler and the controller's callbacks, which reach
 * them through instance, can update them after asynchronous replies. teamSettings, the last loaded
 * server state, is the baseline that hasUnsavedChanges compares the widgets against.
 */
public class NotificationPreferencesActivity extends BaseActivity {

    /**
     * Points at the live screen for the static handler and for callbacks that outlive a pause.
     * onCreate sets it, and onDestroy clears it only if it still refers to this activity, so a
     * newer instance created before an old one is destroyed keeps its reference.
     */
    private static NotificationPreferencesActivity instance;
    /**
     * Guards setPreferences against a second save while one is in flight. It is set before any
     * check and cleared on each early exit, on every save callback path that reaches the screen,
     * and again in onResume.
     */
    private boolean isSaving = false;

    /**
     * Last settings loaded with status 200; stays null until then. While it is null, message 0
     * clears every toggle and hasUnsavedChanges reports no changes. Only loadCallback assigns it,
     * and a successful save finishes the activity instead of refreshing it.
     */
    private TeamLevelSettings teamSettings;

    // UI
    private AlertDialog activeDialog;
    /**
     * Each email toggle pairs with a push toggle below and with one field of TeamLevelSettings.
     * Message 0 copies those fields in, setPreferences sends them out under matching keys, and
     * hasUnsavedChanges compares them, so a new setting needs an entry in all three places.
     */
    private ToggleButton privacyToggle;
    private ToggleButton emailReminderToggle;
    private ToggleButton emailScheduleToggle;
    private ToggleButton emailCarpoolToggle;
    private ToggleButton emailTeamToggle;
    private ToggleButton emailMembersToggle;
    private ToggleButton emailGameRemindersToggle;
    private ToggleButton emailGameChangesToggle;
    private ToggleButton emailGameScoresToggle;
    private ToggleButton emailLiveCoverageToggle;
    private ToggleButton emailTeamChatToggle;
    private ToggleButton emailSurveyToggle;
    private ToggleButton emailMediaToggle;
    private ToggleButton pushReminderToggle;
    private ToggleButton pushScheduleToggle;
    private ToggleButton pushCarpoolToggle;
    private ToggleButton pushTeamMessageToggle;
    private ToggleButton pushMemberMessageToggle;
    private ToggleButton pushGameRemindersToggle;
    private ToggleButton pushGameChangesToggle;
    private ToggleButton pushGameScoresToggle;
    private ToggleButton pushLiveCoverageToggle;
    private ToggleButton pushTeamChatToggle;
    private ToggleButton pushSurveyToggle;
    private ToggleButton pushMediaToggle;

    /**
     * One spinner per settings row. Message 1 shows them while the toggles are hidden, and message
     * 0 hides them again; a row's email and push toggles share one spinner.
     */
    private ProgressBar privacyProgress;
    private ProgressBar reminderProgress;
    private ProgressBar scheduleProgress;
    private ProgressBar carpoolProgress;
    private ProgressBar teamMessageProgress;
    private ProgressBar memberMessageProgress;
    private ProgressBar gameRemindersProgress;
    private ProgressBar gameChangesProgress;
    private ProgressBar gameScoresProgress;
    private ProgressBar liveCoverageProgress;
    private ProgressBar teamChatProgress;
    private ProgressBar surveyProgress;
    private ProgressBar mediaProgress;

    /**
     * Master switches meaning all push (mobile) or all email alerts are off. Checking one asks for
     * confirmation before clearing its toggles, and unchecking it turns every toggle of its kind
     * back on.
     */
    private CheckBox mobileOffCheckBox;
    private CheckBox emailOffCheckBox;
    /**
     * One-shot flag telling the next check box listener call to return at once. Code sets it just
     * before changing a check box itself, so a programmatic change neither opens the confirmation
     * dialog nor re-enables all toggles. The listener clears it when it consumes it.
     */
    private boolean isAllNotificationResetNeeded = false;


    /**
     * Shows the alert time as text. Its tag holds the same time as a string of minutes after
     * midnight, and that tag is what setPreferences sends and hasUnsavedChanges compares.
     */
    private TextView alertTimeView;

    // data
    private String teamId;
    /**
     * Admins get no privacy row (see bindViews) and a shorter action bar title. After a save,
     * isAdmin and isFollower together choose the toast text.
     */
    private boolean isAdmin;
    /**
     * Followers load and save through the follower endpoints and never see the privacy, carpool or
     * member-message rows.
     */
    private boolean isFollower;

    /**
     * Both are created in onCreate. getController rebuilds the controller if it is ever null, but
     * only onCreate and onResume give it an activity.
     */
    private PreferencesHandler handler;
    private PreferencesController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("NotificationPreferencesActivity", "onCreate()");
        setContentView(R.layout.activity_notification_preferences);

        // Set before anything that might post to the handler or start a request, because both read
        // the activity through this static field.
        instance = this;
        handler = new PreferencesHandler(this);
        controller = new PreferencesController();
        controller.setActivity(this);

        // A recreated activity restores the team and role from its saved state and ignores the
        // intent. A fresh one reads the same keys from the intent extras, with both flags
        // defaulting to false; without extras teamId stays null.
        if (savedInstanceState != null) {
            teamId = savedInstanceState
                    .getString("NotificationPreferencesActivity#TEAM_ID");
            isAdmin = savedInstanceState
                    .getBoolean("NotificationPreferencesActivity#IS_ADMIN");
            isFollower = savedInstanceState
                    .getBoolean("NotificationPreferencesActivity#IS_FOLLOWER");
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamId = intent
                        .getStringExtra("NotificationPreferencesActivity#TEAM_ID");
                isAdmin = intent
                        .getBooleanExtra("NotificationPreferencesActivity#IS_ADMIN",
                                false);
                isFollower = intent
                        .getBooleanExtra(
                                "NotificationPreferencesActivity#IS_FOLLOWER", false);
            }
        }

        // Must run after the role flags are known, since bindViews hides rows for admins and
        // followers. It must also run before the handler's first message, which dereferences the
        // widgets it binds.
        bindViews();
        initActionbarItems();

        // Banner ad from the layout, separate from the native ad that bindViews may add to the ad
        // container.
        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same three keys that onCreate reads back, so teamId and the role survive
        // recreation. The loaded settings are not saved; onResume fetches them again.
        outState.putString("NotificationPreferencesActivity#TEAM_ID",
                teamId);
        outState.putBoolean("NotificationPreferencesActivity#IS_ADMIN",
                isAdmin);
        outState.putBoolean(
                "NotificationPreferencesActivity#IS_FOLLOWER",
                isFollower);
        super.onSaveInstanceState(outState);
    }

    /**
     * Main-thread handler that switches the screen between the loading state (what = 1) and the
     * loaded state (what = 0). It is static and holds a weak reference so a queued message does
     * not keep the activity alive. Its cases still work through the static instance rather than
     * through the referenced activity.
     */
    private static class PreferencesHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public PreferencesHandler(Activity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Logger.logLine("NotificationPreferencesActivity",
                    "CustomHandler: handleMessage()");

            if (msg == null) return;
            // Drops the message when the activity has been collected or destroyed, since every
            // case below touches widgets through instance.
            if (activityRef.get() == null || instance == null) {
                Logger.logLine("NotificationPreferencesActivity",
                        "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            switch (msg.what) {

                // update the toggle buttons from the loaded settings
                case 0: {
                    Logger.logLine("NotificationPreferencesActivity",
                            "CustomHandler: handleMessage(): UPDATE_PREFERENCES_TOGGLE_BUTTON");
                    // Loaded state: copies every server flag into its toggle. Setting a toggle in
                    // code does not fire its click listener, so this cannot uncheck the master
                    // check boxes.
                    if (instance.teamSettings != null) {
                        instance.privacyToggle
                                .setChecked(instance.teamSettings.privacy);
                        instance.emailReminderToggle
                                .setChecked(instance.teamSettings.emailReminders);
                        instance.emailScheduleToggle
                                .setChecked(instance.teamSettings.emailSchedules);
                        instance.emailCarpoolToggle
                                .setChecked(instance.teamSettings.emailCarpool);
                        instance.emailTeamToggle.setChecked(instance.teamSettings.emailTeam);
                        instance.emailMembersToggle
                                .setChecked(instance.teamSettings.emailMembers);
                        instance.emailGameRemindersToggle
                                .setChecked(instance.teamSettings.emailMatchReminders);
                        instance.emailGameChangesToggle
                                .setChecked(instance.teamSettings.emailMatchSchedules);
                        instance.emailGameScoresToggle
                                .setChecked(instance.teamSettings.emailMatchScores);
                        instance.emailLiveCoverageToggle
                                .setChecked(instance.teamSettings.emailLiveCoverage);
                        instance.emailTeamChatToggle
                                .setChecked(instance.teamSettings.emailTeamChat);
                        instance.emailSurveyToggle
                                .setChecked(instance.teamSettings.emailSurvey);
                        instance.emailMediaToggle
                                .setChecked(instance.teamSettings.emailMedia);
                        instance.pushReminderToggle
                                .setChecked(instance.teamSettings.reminders);
                        instance.pushScheduleToggle
                                .setChecked(instance.teamSettings.schedules);
                        instance.pushCarpoolToggle.setChecked(instance.teamSettings.carpool);
                        instance.pushTeamMessageToggle.setChecked(instance.teamSettings.team);
                        instance.pushMemberMessageToggle
                                .setChecked(instance.teamSettings.members);
                        instance.pushGameRemindersToggle
                                .setChecked(instance.teamSettings.matchReminders);
                        instance.pushGameChangesToggle
                                .setChecked(instance.teamSettings.matchSchedules);
                        instance.pushGameScoresToggle
                                .setChecked(instance.teamSettings.matchScores);
                        instance.pushLiveCoverageToggle
                                .setChecked(instance.teamSettings.liveCoverage);
                        instance.pushTeamChatToggle
                                .setChecked(instance.teamSettings.teamChat);
                        instance.pushSurveyToggle
                                .setChecked(instance.teamSettings.survey);
                        instance.pushMediaToggle
                                .setChecked(instance.teamSettings.media);

                        // Sets the flag only when the mobile box is about to change.
                        // CompoundButton calls its listener synchronously inside setChecked, and
                        // only on a real change, so the listener consumes the flag before the
                        // email box is handled below. Example: the box is unchecked and the server
                        // says all off, so the flag becomes true, and setChecked(true) fires the
                        // listener, which returns without a dialog.
                        boolean isAllMobileAlertOFF = instance.teamSettings
                                .isAllMobileAlertsOFF();
                        instance.isAllNotificationResetNeeded =
                                instance.mobileOffCheckBox.isChecked() != isAllMobileAlertOFF;
                        instance.mobileOffCheckBox.setChecked(isAllMobileAlertOFF);

                        boolean isAllEmailAlertOFF = instance.teamSettings
                                .isAllEmailAlertsOFF();
                        // Same rule for the email box. Assigning the flag again here works because
                        // the mobile change above has already consumed it, or never needed it.
                        instance.isAllNotificationResetNeeded =
                                instance.emailOffCheckBox.isChecked() != isAllEmailAlertOFF;
                        instance.emailOffCheckBox.setChecked(isAllEmailAlertOFF);

                        // set alert pref time
                        final Calendar cal = Calendar.getInstance();
                        // Builds today's midnight in the default zone, because alertPrefTime
                        // counts minutes after midnight.
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        final Date date = cal.getTime();
                        // Adds the minutes as milliseconds. Example: alertPrefTime 1080 gives 1080
                        // × 60 × 1000 = 64,800,000 ms, which is 18:00 and is shown below as 06:00
                        // PM.
                        date.setTime(date.getTime() + instance.teamSettings.alertPrefTime * 60 * 1000);
                        cal.setTime(date);
                        // The US locale keeps the AM/PM marker in English whatever the device
                        // language.
                        final SimpleDateFormat alertPrefFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
                        instance.alertTimeView.setText(alertPrefFormatter.format(cal.getTime()));
                        // The tag carries the raw minutes, as showTimePickerDialog also does, so
                        // hasUnsavedChanges sees no change until the user picks a different time.
                        instance.alertTimeView.setTag("" + instance.teamSettings.alertPrefTime);

                    } else {
                        // No settings were loaded (an error or an empty body), so every toggle is
                        // shown off. The check boxes and the alert time keep their current state.
                        instance.privacyToggle.setChecked(false);
                        instance.emailReminderToggle.setChecked(false);
                        instance.emailScheduleToggle.setChecked(false);
                        instance.emailCarpoolToggle.setChecked(false);
                        instance.emailTeamToggle.setChecked(false);
                        instance.emailMembersToggle.setChecked(false);
                        instance.emailGameRemindersToggle.setChecked(false);
                        instance.emailGameChangesToggle.setChecked(false);
                        instance.emailGameScoresToggle.setChecked(false);
                        instance.emailLiveCoverageToggle.setChecked(false);
                        instance.emailTeamChatToggle.setChecked(false);
                        instance.emailSurveyToggle.setChecked(false);
                        instance.emailMediaToggle.setChecked(false);
                        instance.pushReminderToggle.setChecked(false);
                        instance.pushScheduleToggle.setChecked(false);
                        instance.pushCarpoolToggle.setChecked(false);
                        instance.pushTeamMessageToggle.setChecked(false);
                        instance.pushMemberMessageToggle.setChecked(false);
                        instance.pushGameRemindersToggle.setChecked(false);
                        instance.pushGameChangesToggle.setChecked(false);
                        instance.pushGameScoresToggle.setChecked(false);
                        instance.pushLiveCoverageToggle.setChecked(false);
                        instance.pushTeamChatToggle.setChecked(false);
                        instance.pushSurveyToggle.setChecked(false);
                        instance.pushMediaToggle.setChecked(false);
                    }

                    // Shows the rows shared by members and followers, all of which message 1 hid.
                    instance.emailOffCheckBox.setVisibility(View.VISIBLE);
                    instance.mobileOffCheckBox.setVisibility(View.VISIBLE);

                    instance.emailReminderToggle.setVisibility(View.VISIBLE);
                    instance.emailScheduleToggle.setVisibility(View.VISIBLE);
                    instance.emailGameRemindersToggle.setVisibility(View.VISIBLE);
                    instance.emailGameChangesToggle.setVisibility(View.VISIBLE);
                    instance.emailGameScoresToggle.setVisibility(View.VISIBLE);
                    instance.emailLiveCoverageToggle.setVisibility(View.VISIBLE);
                    instance.emailTeamChatToggle.setVisibility(View.VISIBLE);
                    instance.emailSurveyToggle.setVisibility(View.VISIBLE);
                    instance.emailMediaToggle.setVisibility(View.VISIBLE);

                    instance.pushReminderToggle.setVisibility(View.VISIBLE);
                    instance.pushScheduleToggle.setVisibility(View.VISIBLE);
                    instance.pushGameRemindersToggle.setVisibility(View.VISIBLE);
                    instance.pushGameChangesToggle.setVisibility(View.VISIBLE);
                    instance.pushGameScoresToggle.setVisibility(View.VISIBLE);
                    instance.pushLiveCoverageToggle.setVisibility(View.VISIBLE);
                    instance.pushTeamChatToggle.setVisibility(View.VISIBLE);
                    instance.pushSurveyToggle.setVisibility(View.VISIBLE);
                    instance.pushMediaToggle.setVisibility(View.VISIBLE);

                    // Followers keep the carpool and member-message rows hidden. Their privacy
                    // toggle is not touched, so it stays hidden from message 1, while the
                    // team-message row is shown for both roles.
                    if (instance.isFollower) {

                        instance.emailCarpoolToggle.setVisibility(View.GONE);
                        instance.pushCarpoolToggle.setVisibility(View.GONE);
                        instance.carpoolProgress.setVisibility(View.GONE);

                        instance.emailTeamToggle.setVisibility(View.VISIBLE);
                        instance.pushTeamMessageToggle.setVisibility(View.VISIBLE);
                        instance.teamMessageProgress.setVisibility(View.GONE);

                        instance.emailMembersToggle.setVisibility(View.GONE);
                        instance.pushMemberMessageToggle.setVisibility(View.GONE);
                        instance.memberMessageProgress.setVisibility(View.GONE);
                    } else {
                        instance.privacyToggle.setVisibility(View.VISIBLE);
                        instance.privacyProgress.setVisibility(View.GONE);

                        instance.emailCarpoolToggle.setVisibility(View.VISIBLE);
                        instance.pushCarpoolToggle.setVisibility(View.VISIBLE);
                        instance.carpoolProgress.setVisibility(View.GONE);

                        instance.emailTeamToggle.setVisibility(View.VISIBLE);
                        instance.pushTeamMessageToggle.setVisibility(View.VISIBLE);
                        instance.teamMessageProgress.setVisibility(View.GONE);

                        instance.emailMembersToggle.setVisibility(View.VISIBLE);
                        instance.pushMemberMessageToggle.setVisibility(View.VISIBLE);
                        instance.memberMessageProgress.setVisibility(View.GONE);
                    }
                    // Spinners of rows that both roles have are hidden in either case.
                    instance.reminderProgress.setVisibility(View.GONE);
                    instance.scheduleProgress.setVisibility(View.GONE);
                    instance.gameRemindersProgress.setVisibility(View.GONE);
                    instance.gameChangesProgress.setVisibility(View.GONE);
                    instance.gameScoresProgress.setVisibility(View.GONE);
                    instance.liveCoverageProgress.setVisibility(View.GONE);
                    instance.teamChatProgress.setVisibility(View.GONE);
                    instance.surveyProgress.setVisibility(View.GONE);
                    instance.mediaProgress.setVisibility(View.GONE);

                }
                break;
                // hide the toggle buttons and show the progress bars
                case 1:
                    Logger.logLine("NotificationPreferencesActivity",
                            "CustomHandler: handleMessage(): SHOW_PREFERENCES_PROGRESS_BAR");

                    // Loading state, sent before each load request. It hides both master boxes and
                    // every toggle, so the user cannot edit values that the reply is about to
                    // overwrite.
                    instance.emailOffCheckBox.setVisibility(View.GONE);
                    instance.mobileOffCheckBox.setVisibility(View.GONE);

                    instance.privacyToggle.setVisibility(View.GONE);
                    instance.emailReminderToggle.setVisibility(View.GONE);
                    instance.emailScheduleToggle.setVisibility(View.GONE);
                    instance.emailGameRemindersToggle.setVisibility(View.GONE);
                    instance.emailGameChangesToggle.setVisibility(View.GONE);
                    instance.emailCarpoolToggle.setVisibility(View.GONE);
                    instance.emailTeamToggle.setVisibility(View.GONE);
                    instance.emailMembersToggle.setVisibility(View.GONE);
                    instance.emailGameScoresToggle.setVisibility(View.GONE);
                    instance.emailLiveCoverageToggle.setVisibility(View.GONE);
                    instance.emailTeamChatToggle.setVisibility(View.GONE);
                    instance.emailSurveyToggle.setVisibility(View.GONE);
                    instance.emailMediaToggle.setVisibility(View.GONE);

                    instance.pushReminderToggle.setVisibility(View.GONE);
                    instance.pushScheduleToggle.setVisibility(View.GONE);
                    instance.pushCarpoolToggle.setVisibility(View.GONE);
                    instance.pushTeamMessageToggle.setVisibility(View.GONE);
                    instance.pushMemberMessageToggle.setVisibility(View.GONE);
                    instance.pushGameRemindersToggle.setVisibility(View.GONE);
                    instance.pushGameChangesToggle.setVisibility(View.GONE);
                    instance.pushGameScoresToggle.setVisibility(View.GONE);
                    instance.pushLiveCoverageToggle.setVisibility(View.GONE);
                    instance.pushTeamChatToggle.setVisibility(View.GONE);
                    instance.pushSurveyToggle.setVisibility(View.GONE);
                    instance.pushMediaToggle.setVisibility(View.GONE);

                    // Followers get spinners only for rows they can see; the privacy, carpool and
                    // member-message spinners stay hidden.
                    if (instance.isFollower) {
                        instance.privacyProgress.setVisibility(View.GONE);
                        instance.reminderProgress.setVisibility(View.VISIBLE);
                        instance.scheduleProgress.setVisibility(View.VISIBLE);
                        instance.carpoolProgress.setVisibility(View.GONE);
                        instance.teamMessageProgress.setVisibility(View.VISIBLE);
                        instance.memberMessageProgress.setVisibility(View.GONE);
                        instance.gameRemindersProgress.setVisibility(View.VISIBLE);
                        instance.gameChangesProgress.setVisibility(View.VISIBLE);
                        instance.gameScoresProgress.setVisibility(View.VISIBLE);
                        instance.liveCoverageProgress.setVisibility(View.VISIBLE);
                        instance.surveyProgress.setVisibility(View.VISIBLE);
                        instance.mediaProgress.setVisibility(View.VISIBLE);
                    } else {
                        instance.privacyProgress.setVisibility(View.VISIBLE);
                        instance.reminderProgress.setVisibility(View.VISIBLE);
                        instance.scheduleProgress.setVisibility(View.VISIBLE);
                        instance.carpoolProgress.setVisibility(View.VISIBLE);
                        instance.teamMessageProgress.setVisibility(View.VISIBLE);
                        instance.memberMessageProgress.setVisibility(View.VISIBLE);
                        instance.gameRemindersProgress.setVisibility(View.VISIBLE);
                        instance.gameChangesProgress.setVisibility(View.VISIBLE);
                        instance.gameScoresProgress.setVisibility(View.VISIBLE);
                        instance.liveCoverageProgress.setVisibility(View.VISIBLE);
                        instance.surveyProgress.setVisibility(View.VISIBLE);
                        instance.mediaProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Inner class that runs the load and save requests. Its activity field doubles as a foreground
     * flag: callbacks arriving while it is null only restore the loaded state and drop the call,
     * skipping dialogs, toasts and finishing.
     */
    public class PreferencesController {
        private Activity activity;

        public PreferencesController() {
        }

        /**
         * Called with this from onCreate and onResume, and with null from onPause.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Fetches this team's settings unless the screen is paused or offline. The reply arrives
         * in loadCallback, which stores teamSettings and posts message 0.
         */
        public void loadPreferences() {
            // LOAD
            Logger.logMessage("NotificationPreferencesActivity", "loadPreferences()");

            if (activity == null) return;

            // An offline load returns without any message, so the toggles keep whatever they
            // already show.
            if (!NetworkUtils.isNetworkConnected(activity)) return;

            // Message 1 is queued before the request so the spinners are up while it runs;
            // loadCallback later posts message 0 to bring the toggles back.
            instance.handler.sendEmptyMessage(1);


            final RequestManager.SettingsViewApi api = RequestManager.getInstance().getTeamLevelSettingsService(activity);
            // Followers and members read different endpoints but share one callback. Each call is
            // registered in networkCalls, and the callback removes it again.
            if (isFollower) {
                Call<TeamLevelSettingsResponse> apiCall = api.getFollowerSettings(instance.teamId);
                instance.networkCalls.add(apiCall);
                apiCall.enqueue(loadCallback);
            } else {
                Call<TeamLevelSettingsResponse> apiCall = api.getMemberSettings(instance.teamId);
                instance.networkCalls.add(apiCall);
                apiCall.enqueue(loadCallback);
            }
        }

        /**
         * Shared by both load endpoints. Whenever instance is set, each path removes the call from
         * networkCalls and sends message 0, even while the screen is paused.
         */
        private Callback<TeamLevelSettingsResponse> loadCallback = new Callback<TeamLevelSettingsResponse>() {
            @Override
            public void onFailure(Call<TeamLevelSettingsResponse> call, Throwable e) {
                // Paused but not destroyed: restores the loaded state and drops the call, then the
                // next check returns before any dialog.
                if (instance != null && activity == null) {
                    instance.handler.sendEmptyMessage(0);
                    instance.networkCalls.remove(call);
                }

                if (activity == null) return;

                instance.networkCalls.remove(call);

                instance.handler.sendEmptyMessage(0);
                Logger.logMessage("NotificationPreferencesActivity",
                        "loadPreferences(): failure Case");

                // A cancelled call is not reported to the user; any other failure shows the
                // generic load error in a message dialog.
                if (!call.isCanceled()) {
                    Bundle dialogParams = new Bundle(2);
                    dialogParams
                            .putString(
                                    "NotificationPreferencesActivity#DIALOG_TITLE",
                                    instance.getResources().getString(
                                            R.string.app_name));
                    dialogParams
                            .putString(
                                    "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                    instance.getResources().getString(
                                            R.string.network_error_team_lvl_preferences_request_failed));

                    instance.showCustomDialog(1, dialogParams);
                }
            }

            @Override
            public void onResponse(Call<TeamLevelSettingsResponse> call, Response<TeamLevelSettingsResponse> response) {
                // As in onFailure, a paused screen only gets its state restored, and the reply is
                // otherwise discarded.
                if (instance != null && activity == null) {
                    instance.handler.sendEmptyMessage(0);
                    instance.networkCalls.remove(call);
                }

                if (activity == null) return;

                instance.networkCalls.remove(call);

                Logger.logMessage("NotificationPreferencesActivity",
                        "loadPreferences(): Success Case");

                // Non-2xx or missing response: prefers the server's own error message, parsed from
                // the error body, and otherwise shows the generic load error. teamSettings is left
                // as it was.
                if (response == null || !response.isSuccessful()) {
                    if (response != null) {
                        Logger.logMessage("NotificationPreferencesActivity",
                                "loadPreferences(): Un-success Case: " + response.message());

                        CommonResponse errorResponse = ResponseParser
                                .parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "code = " + errorResponse.error.code);
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "msg = " + errorResponse.error.msg);

                            showMessageText(errorResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_team_lvl_preferences_request_failed);
                        }
                    } else {
                        Logger.logMessage("NotificationPreferencesActivity",
                                "loadPreferences(): Un-success Case");

                        showMessageRes(R.string.network_error_team_lvl_preferences_request_failed);
                    }
                } else {
                    // A 2xx body still carries its own status. Only 200 replaces teamSettings; any
                    // other value shows a dialog with the server message or the generic error. A
                    // null body leads only to the final message 0.
                    TeamLevelSettingsResponse resp = response.body();
                    if (resp != null) {
                        if (resp.status == 200) {
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "loadPreferences(): Success Case : 200");
                            // If resp.settings is null, message 0 takes its else branch and clears
                            // the toggles.
                            teamSettings = resp.settings;
                        } else {
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "loadPreferences(): Success Case: error case");
                            Bundle dialogParams = new Bundle(2);
                            dialogParams.putString("NotificationPreferencesActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                            if (resp.error != null) {
                                if (!TextUtils.isEmpty(resp.error.msg)) {
                                    dialogParams.putString("NotificationPreferencesActivity#DIALOG_MESSAGE", resp.error.msg);
                                } else {
                                    dialogParams.putString("NotificationPreferencesActivity#DIALOG_MESSAGE",
                                            instance.getResources().getString(R.string.network_error_team_lvl_preferences_request_failed));
                                }
                            } else {
                                dialogParams.putString("NotificationPreferencesActivity#DIALOG_MESSAGE",
                                        instance.getResources().getString(R.string.network_error_team_lvl_preferences_request_failed));
                            }
                            instance.showCustomDialog(1, dialogParams);
                        }
                    }
                }
                // Sent on every path that reaches this line, so the spinners give way to the
                // toggles, which are filled from teamSettings or cleared when it is null.
                instance.handler.sendEmptyMessage(0);
            }
        };

        /**
         * Returns false when the screen is paused or offline. When offline it also hides the
         * progress indicator and shows a no-network message dialog, so callers only need to reset
         * their own state.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) return false;

            // check n/w
            if (!NetworkUtils.isNetworkConnected(activity)) {
                // if not connected, let the user know show a dialog prompt
                Logger.logMessage("NotificationPreferencesActivity",
                        "isNetworkAvailable(): No N/w Available");
                instance.hideProgressIndicator();

                Bundle dialogParams = new Bundle(2);
                dialogParams
                        .putString(
                                "NotificationPreferencesActivity#DIALOG_TITLE",
                                activity.getResources().getString(
                                        R.string.network_not_available_title));
                dialogParams
                        .putString(
                                "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                activity.getResources().getString(
                                        R.string.network_not_available_msg));

                // Type 1 without a marker key: a plain message with an OK button.
                instance.showCustomDialog(1, dialogParams);
                return false;
            }
            return true;
        }

        /**
         * Saves the current toggles and alert time for this team and, on a 200 reply, shows a
         * toast and finishes. It runs from the save menu item and from the Save button of the
         * unsaved-changes dialog.
         */
        public void setPreferences() {
            // SAVE
            Logger.logMessage("NotificationPreferencesActivity", "setPreferences()");
            // Repeated taps while a save is in flight are ignored. The flag is set first, so any
            // save abandoned below must clear it again.
            if (instance.isSaving) return;

            instance.isSaving = true;

            if (activity == null) {
                instance.isSaving = false;
                return;
            }

            //check network
            if (!isNetworkAvailable()) {
                // Offline: message 0 copies teamSettings back into the toggles, and the flag is
                // released so the user can try again.
                instance.handler.sendEmptyMessage(0);
                instance.isSaving = false;
                return;
            }

            // The base class progress indicator stays up until a save callback hides it.
            instance.showProgressIndicator();

            // Each boolean becomes "true" or "false" through string concatenation. The keys mirror
            // the TeamLevelSettings field names, and the email and push toggles of one row are
            // sent side by side.
            HashMap<String, String> params = new HashMap<>();
            params.put("teamId", teamId);
            params.put("privacy", "" + instance.privacyToggle.isChecked());
            params.put("emailReminders", "" + instance.emailReminderToggle.isChecked());
            params.put("reminders", "" + instance.pushReminderToggle.isChecked());
            params.put("emailSchedules", "" + instance.emailScheduleToggle.isChecked());
            params.put("schedules", "" + instance.pushScheduleToggle.isChecked());
            params.put("emailCarpool", "" + instance.emailCarpoolToggle.isChecked());
            params.put("carpool", "" + instance.pushCarpoolToggle.isChecked());
            params.put("emailTeam", "" + instance.emailTeamToggle.isChecked());
            params.put("team", "" + instance.pushTeamMessageToggle.isChecked());
            params.put("emailMembers", "" + instance.emailMembersToggle.isChecked());
            params.put("members", "" + instance.pushMemberMessageToggle.isChecked());
            params.put("emailMatchReminders", "" + instance.emailGameRemindersToggle.isChecked());
            params.put("matchReminders", "" + instance.pushGameRemindersToggle.isChecked());
            params.put("emailMatchSchedules", "" + instance.emailGameChangesToggle.isChecked());
            params.put("matchSchedules", "" + instance.pushGameChangesToggle.isChecked());
            params.put("emailMatchScores", "" + instance.emailGameScoresToggle.isChecked());
            params.put("matchScores", "" + instance.pushGameScoresToggle.isChecked());
            params.put("emailLiveCoverage", "" + instance.emailLiveCoverageToggle.isChecked());
            params.put("liveCoverage", "" + instance.pushLiveCoverageToggle.isChecked());
            params.put("emailTeamChat", "" + instance.emailTeamChatToggle.isChecked());
            params.put("teamChat", "" + instance.pushTeamChatToggle.isChecked());
            params.put("emailSurvey", "" + instance.emailSurveyToggle.isChecked());
            params.put("survey", "" + instance.pushSurveyToggle.isChecked());
            params.put("emailMedia", "" + instance.emailMediaToggle.isChecked());
            params.put("media", "" + instance.pushMediaToggle.isChecked());
            // Minutes after midnight as a string, taken from the tag: "1080" by default, the
            // loaded value after message 0, or a picked time. Example: 7:30 AM is sent as "450".
            params.put("alertPrefTime", (String) alertTimeView.getTag());
            // The device time zone ID goes with the minutes, because the minutes are wall-clock
            // time on this device.
            params.put("alertPrefTz", TimeZone.getDefault().getID());

            final RequestManager.SettingsUpdateApi api = RequestManager.getInstance().getPostTeamLevelSettingsService(activity);
            // Followers and members post the same map to different endpoints, after it passes
            // through UiUtils.removeNullValues. teamId is null when the activity started without
            // extras.
            if (isFollower) {
                // FOLLOWER
                Call<CommonResponse> apiCall = api.updateFollowerSettings(UiUtils.removeNullValues(params));
                instance.networkCalls.add(apiCall);
                apiCall.enqueue(saveCallback);
            } else {
                // MEMBER
                Call<CommonResponse> apiCall = api.updateMemberSettings(UiUtils.removeNullValues(params));
                instance.networkCalls.add(apiCall);
                apiCall.enqueue(saveCallback);
            }
        }

        /**
         * Shared by both save endpoints. Every path that reaches the screen clears isSaving and
         * hides the progress indicator, so the user can save again.
         */
        private Callback<CommonResponse> saveCallback = new Callback<CommonResponse>() {
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable e) {
                // Paused: undoes the saving state and restores the toggles from teamSettings, then
                // returns without a dialog.
                if (instance != null && activity == null) {
                    instance.hideProgressIndicator();
                    instance.handler.sendEmptyMessage(0);
                    instance.isSaving = false;
                    instance.networkCalls.remove(call);
                }

                if (activity == null) return;
                instance.networkCalls.remove(call);
                instance.hideProgressIndicator();
                instance.isSaving = false;
                instance.handler.sendEmptyMessage(0);
                Logger.logMessage("NotificationPreferencesActivity",
                        "setPreferences(): ERROR Case");

                // Cancelled calls stay silent; any other failure shows the generic error dialog.
                if (!call.isCanceled()) {
                    Bundle dialogParams = new Bundle(2);
                    dialogParams
                            .putString(
                                    "NotificationPreferencesActivity#DIALOG_TITLE",
                                    instance.getResources().getString(
                                            R.string.app_name));
                    dialogParams
                            .putString(
                                    "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                    instance.getResources().getString(
                                            R.string.network_error_team_lvl_preferences_request_failed));

                    instance.showCustomDialog(1, dialogParams);
                }
            }

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Paused when the reply arrives: resets the saving state and restores the toggles.
                // The activity is not finished, even if the save succeeded.
                if (instance != null && activity == null) {
                    instance.hideProgressIndicator();
                    instance.isSaving = false;
                    instance.handler.sendEmptyMessage(0);
                    instance.networkCalls.remove(call);
                }

                if (activity == null) return;

                instance.networkCalls.remove(call);
                // Cleared before the outcome is known, so every result below leaves the screen
                // ready for another save.
                instance.isSaving = false;

                Logger.logMessage("NotificationPreferencesActivity",
                        "setPreferences(): Success Case");

                // HTTP failure: the message is chosen as for a failed load, with the server error
                // message first and the generic error otherwise. No message 0 is sent, so the
                // toggles keep the user's edits.
                if (response == null || !response.isSuccessful()) {
                    instance.hideProgressIndicator();

                    if (response != null) {
                        Logger.logMessage("NotificationPreferencesActivity",
                                "setPreferences(): Un-success Case: " + response.message());

                        CommonResponse errorResponse = ResponseParser
                                .parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "code = " + errorResponse.error.code);
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "msg = " + errorResponse.error.msg);

                            showMessageText(errorResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_team_lvl_preferences_request_failed);
                        }
                    } else {
                        Logger.logMessage("NotificationPreferencesActivity",
                                "setPreferences(): Un-success Case");

                        showMessageRes(R.string.network_error_team_lvl_preferences_request_failed);
                    }
                } else {
                    // A 2xx body with status 200 means the save succeeded. Any other status shows
                    // the server message or the generic error, and a null body only hides the
                    // progress indicator.
                    CommonResponse resp = response.body();
                    if (resp != null) {
                        if (resp.status == 200) {
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "setPreferences(): Success Case : 200");
                            // Only a plain member, neither admin nor follower, gets the text that
                            // mentions privacy, matching the privacy row that only that role sees.
                            if (!isAdmin) {
                                if (!isFollower) {
                                    ToastUtils.showToast(R.string.privacy_notification_settings_updated,
                                            instance, false);
                                } else {
                                    ToastUtils.showToast(R.string.notification_settings_updated,
                                            instance, false);
                                }
                            } else {
                                ToastUtils.showToast(R.string.notification_settings_updated,
                                        instance, false);
                            }
                            instance.hideProgressIndicator();
                            // Finishing here means teamSettings never needs refreshing after a
                            // save.
                            instance.finish();
                        } else {
                            Logger.logMessage("NotificationPreferencesActivity",
                                    "setPreferences(): Success Case : error case");

                            Bundle dialogParams = new Bundle(2);
                            dialogParams
                                    .putString(
                                            "NotificationPreferencesActivity#DIALOG_TITLE",
                                            instance.getResources().getString(
                                                    R.string.app_name));
                            if (resp.error != null) {
                                if (!TextUtils.isEmpty(resp.error.msg)) {
                                    dialogParams
                                            .putString(
                                                    "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                                    resp.error.msg);
                                } else {
                                    dialogParams
                                            .putString(
                                                    "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                                    instance.getResources().getString(
                                                            R.string.network_error_team_lvl_preferences_request_failed));
                                }
                            } else {
                                dialogParams
                                        .putString(
                                                "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                                instance.getResources().getString(
                                                        R.string.network_error_team_lvl_preferences_request_failed));
                            }
                            instance.showCustomDialog(1, dialogParams);
                            instance.hideProgressIndicator();
                        }
                    } else {
                        // A 2xx reply with no body gives no feedback beyond hiding the indicator.
                        instance.hideProgressIndicator();
                    }
                }
            }
        };
    }

    /**
     * Returns the controller, building one if the field is null. A rebuilt controller has no
     * activity until setActivity is called, so loads and saves through it return early until
     * onResume.
     */
    private PreferencesController getController() {
        if (controller == null) {
            controller = new PreferencesController();
        }
        return controller;
    }

    /**
     * Binds every widget, wires listeners and role-based visibility, sets up the alert time picker
     * and, when enabled, queues a native ad. It runs once, from onCreate, after the role flags are
     * read.
     */
    private void bindViews() {
        Logger.logMessage("NotificationPreferencesActivity", "bindViews()");

        // Admins lose the privacy label and row, and followers lose them further below, so only
        // members see privacy.
        if (isAdmin) {
            findViewById(R.id.TextView_privacy_label).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_privacy).setVisibility(View.GONE);
        }

        // The privacy toggle has no click listener and is independent of both master check boxes.
        privacyToggle = (ToggleButton) findViewById(R.id.ToggleButton_privacy);

        // Every email toggle shares emailClickListener, which unchecks the all-email-off box when
        // the user flips any one of them by hand.
        emailReminderToggle = (ToggleButton) findViewById(R.id.toggle_button_remainder);
        emailReminderToggle.setOnClickListener(emailClickListener);
        emailScheduleToggle = (ToggleButton) findViewById(R.id.toggle_button_schedule);
        emailScheduleToggle.setOnClickListener(emailClickListener);
        emailCarpoolToggle = (ToggleButton) findViewById(R.id.toggle_button_car_pool);
        emailCarpoolToggle.setOnClickListener(emailClickListener);
        emailTeamToggle = (ToggleButton) findViewById(R.id.toggle_button_team_messsage);
        emailTeamToggle.setOnClickListener(emailClickListener);
        emailMembersToggle = (ToggleButton) findViewById(R.id.toggle_button_member_messsage);
        emailMembersToggle.setOnClickListener(emailClickListener);
        emailGameRemindersToggle = (ToggleButton) findViewById(R.id.toggle_button_game_reminders);
        emailGameRemindersToggle.setOnClickListener(emailClickListener);
        emailGameChangesToggle = (ToggleButton) findViewById(R.id.toggle_button_game_changes);
        emailGameChangesToggle.setOnClickListener(emailClickListener);
        emailGameScoresToggle = (ToggleButton) findViewById(R.id.toggle_button_game_score_changes);
        emailGameScoresToggle.setOnClickListener(emailClickListener);
        emailLiveCoverageToggle = (ToggleButton) findViewById(R.id.toggle_button_live_coverage);
        emailLiveCoverageToggle.setOnClickListener(emailClickListener);
        emailTeamChatToggle = (ToggleButton) findViewById(R.id.toggle_button_team_chat);
        emailTeamChatToggle.setOnClickListener(emailClickListener);
        emailSurveyToggle = (ToggleButton) findViewById(R.id.toggle_button_team_survey);
        emailSurveyToggle.setOnClickListener(emailClickListener);
        emailMediaToggle = (ToggleButton) findViewById(R.id.toggle_button_photo_video);
        emailMediaToggle.setOnClickListener(emailClickListener);

        // Push toggles share mobileClickListener, which does the same for the all-mobile-off box.
        pushReminderToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_remainder);
        pushReminderToggle.setOnClickListener(mobileClickListener);
        pushScheduleToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_schedule);
        pushScheduleToggle.setOnClickListener(mobileClickListener);
        pushCarpoolToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_carpool);
        pushCarpoolToggle.setOnClickListener(mobileClickListener);
        pushTeamMessageToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_team_messsage);
        pushTeamMessageToggle.setOnClickListener(mobileClickListener);
        pushMemberMessageToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_member_messsage);
        pushMemberMessageToggle.setOnClickListener(mobileClickListener);
        pushGameRemindersToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_game_reminders);
        pushGameRemindersToggle.setOnClickListener(mobileClickListener);
        pushGameChangesToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_game_changes);
        pushGameChangesToggle.setOnClickListener(mobileClickListener);
        pushGameScoresToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_game_score_changes);
        pushGameScoresToggle.setOnClickListener(mobileClickListener);
        pushLiveCoverageToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_live_coverage);
        pushLiveCoverageToggle.setOnClickListener(mobileClickListener);
        pushTeamChatToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_team_chat);
        pushTeamChatToggle.setOnClickListener(mobileClickListener);
        pushSurveyToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_team_survey);
        pushSurveyToggle.setOnClickListener(mobileClickListener);
        pushMediaToggle = (ToggleButton) findViewById(R.id.toggle_button_notification_photo_video);
        pushMediaToggle.setOnClickListener(mobileClickListener);

        // Each spinner is looked up under the same row name as its toggles.
        privacyProgress = (ProgressBar) findViewById(R.id.ProgressBar_privacy);
        reminderProgress = (ProgressBar) findViewById(R.id.progress_bar_remainder);
        scheduleProgress = (ProgressBar) findViewById(R.id.progress_bar_schedule);
        carpoolProgress = (ProgressBar) findViewById(R.id.progress_bar_car_pool);
        teamMessageProgress = (ProgressBar) findViewById(R.id.progress_bar_team_messsage);
        memberMessageProgress = (ProgressBar) findViewById(R.id.progress_bar_member_messsage);
        gameRemindersProgress = (ProgressBar) findViewById(R.id.progress_bar_game_reminders);
        gameChangesProgress = (ProgressBar) findViewById(R.id.progress_bar_game_changes);
        gameScoresProgress = (ProgressBar) findViewById(R.id.progress_bar_game_score_changes);
        liveCoverageProgress = (ProgressBar) findViewById(R.id.progress_bar_live_coverage);
        teamChatProgress = (ProgressBar) findViewById(R.id.progress_bar_team_chat);
        surveyProgress = (ProgressBar) findViewById(R.id.progress_bar_team_survey);
        mediaProgress = (ProgressBar) findViewById(R.id.progress_bar_photo_video);

        // Followers have no privacy, carpool or member-message rows. Hiding the row labels here
        // matters because the handler only hides toggles and spinners.
        if (isFollower) { //Follower flow
            findViewById(R.id.TextView_privacy_label).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_privacy).setVisibility(View.GONE);
            findViewById(R.id.text_view_car_pool).setVisibility(View.GONE);
            emailCarpoolToggle.setVisibility(View.GONE);
            pushCarpoolToggle.setVisibility(View.GONE);
            carpoolProgress.setVisibility(View.GONE);

            findViewById(R.id.text_view_member_messsage).setVisibility(View.GONE);
            emailMembersToggle.setVisibility(View.GONE);
            pushMemberMessageToggle.setVisibility(View.GONE);
            memberMessageProgress.setVisibility(View.GONE);

        }

        // global turn off notification(mobile)
        mobileOffCheckBox = (CheckBox) findViewById(R.id.CheckBox_turn_off_mobile_notifications);

        // Listener for the all-mobile-off box. A check by the user opens a confirmation dialog,
        // and an uncheck turns every push toggle back on; a change made by code with the flag set
        // is skipped.
        mobileOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                Logger.logMessage("NotificationPreferencesActivity",
                        "onCheckedChanged(): mobile: isChecked = " + isChecked + ", mIsAllNotificationResetNeeded = " + isAllNotificationResetNeeded);
                // Consumes the one-shot flag, so a state change made by code is not treated as a
                // user choice.
                if (isAllNotificationResetNeeded) {
                    isAllNotificationResetNeeded = false;
                    return;
                }

                // The toggles are left alone until the user confirms; a No answer unchecks the box
                // again with the flag set.
                if (isChecked) {
                    // show dialog to alert user before turning off
                    Bundle dialogParams = new Bundle(3);
                    dialogParams.putString("NotificationPreferencesActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    dialogParams.putString("NotificationPreferencesActivity#DIALOG_MESSAGE", getResources().getString(R.string.turn_off_push_notification_msg));
                    dialogParams.putBoolean("NotificationPreferencesActivity#OFF_PUSH_NOTI", true);

                    NotificationPreferencesActivity.instance
                            .showCustomDialog(1, dialogParams);
                } else {
                    // Unchecking switches all twelve push toggles on, including rows hidden for
                    // followers, and setPreferences sends those values too.
                    pushReminderToggle.setChecked(true);
                    pushScheduleToggle.setChecked(true);
                    pushCarpoolToggle.setChecked(true);
                    pushTeamMessageToggle.setChecked(true);
                    pushMemberMessageToggle.setChecked(true);
                    pushGameRemindersToggle.setChecked(true);
                    pushGameChangesToggle.setChecked(true);
                    pushGameScoresToggle.setChecked(true);
                    pushLiveCoverageToggle.setChecked(true);
                    pushTeamChatToggle.setChecked(true);
                    pushSurveyToggle.setChecked(true);
                    pushMediaToggle.setChecked(true);
                }

            }
        });

        // turn off email notification
        emailOffCheckBox = (CheckBox) findViewById(R.id.CheckBox_turn_off_email_notifications);

        // Mirror of the mobile listener for the all-email-off box and the twelve email toggles.
        emailOffCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        Logger.logMessage("NotificationPreferencesActivity",
                                "onCheckedChanged(): email: isChecked = " + isChecked + ", mIsAllNotificationResetNeeded = " + isAllNotificationResetNeeded);

                        if (isAllNotificationResetNeeded) {
                            isAllNotificationResetNeeded = false;
                            return;
                        }

                        if (isChecked) {
                            // show dialog to alert user before turning off
                            Bundle dialogParams = new Bundle(3);
                            dialogParams.putString("NotificationPreferencesActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            dialogParams.putString("NotificationPreferencesActivity#DIALOG_MESSAGE", getResources().getString(R.string.turn_off_email_notification_msg));
                            dialogParams.putBoolean("NotificationPreferencesActivity#OFF_EMAIL_NOTI", true);

                            NotificationPreferencesActivity.instance
                                    .showCustomDialog(1, dialogParams);

                        } else {
                            emailReminderToggle.setChecked(true);
                            emailScheduleToggle.setChecked(true);
                            emailCarpoolToggle.setChecked(true);
                            emailTeamToggle.setChecked(true);
                            emailMembersToggle.setChecked(true);
                            emailGameRemindersToggle.setChecked(true);
                            emailGameChangesToggle.setChecked(true);
                            emailGameScoresToggle.setChecked(true);
                            emailLiveCoverageToggle.setChecked(true);
                            emailTeamChatToggle.setChecked(true);
                            emailSurveyToggle.setChecked(true);
                            emailMediaToggle.setChecked(true);
                        }
                    }
                });

        // set alert time feature
        alertTimeView = (TextView) findViewById(R.id.TextView_notification_time_value);
        // Default alert time is 18:00 as minutes after midnight (18 × 60 = 1080). It is used until
        // message 0 applies the loaded value, and the picker below also falls back to 18:00.
        alertTimeView.setTag("1080");

        final TextView alertTimeLabel = (TextView) findViewById(R.id.TextView_notification_time);
        // The label, not the value text, opens the picker. The picker starts from the displayed
        // text and falls back to 18:00 when that text is empty or cannot be parsed.
        alertTimeLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String alertTime = alertTimeView.getText().toString();
                int[] time = null;
                int hr = 18;
                int min = 0;
                // The first two entries of the parsed array are taken as hour and minute; an
                // exception or a null result keeps 18:00.
                if (!TextUtils.isEmpty(alertTime)) {
                    try {
                        time = DateHelper.parseTime(alertTime);
                        if (time != null) {
                            hr = time[0];
                            min = time[1];
                        }
                    } catch (Exception ignored) {
                    }
                }

                // The picked time is written back into alertTimeView, so the next click starts the
                // picker from it.
                showTimePickerDialog(hr, min, alertTimeView);
            }
        });

        // setup native ad
        boolean adFlag = false;
        // Native ads need both the stored banner-ad switch and the app property set to YES, in any
        // letter case; otherwise the container is hidden.
        if (PreferenceStore.isBannerAdsDisplayOn()) {

            String canShowNativeAds = MainApplication
                    .getAppProperty("ANDROID_NATIVE_AD_DISPLAY_FLAG");
            Logger.logLine("NotificationPreferencesActivity",
                    "bindViews(): canShowNativeAds = "
                            + canShowNativeAds);
            if (!TextUtils.isEmpty(canShowNativeAds)
                    && canShowNativeAds.equalsIgnoreCase("YES")) {
                adFlag = true;
            }
        }

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.LinearLayout_ad_container);
        if (adFlag) {
            // Adds an ad only to an empty container, so the container holds at most one ad view.
            if (adContainer.getChildCount() == 0) {
                // Load the ad after a short delay so the main container has been laid out
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The ad width is the container's inner width converted from pixels to
                            // density-independent units. Example: 1080 px wide with 32 px padding
                            // on each side at density 2.75 gives (1080 − 64) / 2.75 ≈ 369.45,
                            // truncated to 369, with a fixed height of 250.
                            float des = getResources().getDisplayMetrics().density;
                            RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_main_container);
                            int width = mainContainer.getWidth() - mainContainer.getPaddingLeft() - mainContainer.getPaddingRight();

                            // Create a new NativeExpressAdView
                            final NativeExpressAdView adView = new NativeExpressAdView(NotificationPreferencesActivity.this);
                            adView.setAdSize(new AdSize((int) (width / des), 250));
                            adView.setAdUnitId(getString(R.string.native_ad_id_large));
                            // Kept hidden until onAdLoaded, so an ad that never loads takes no
                            // space.
                            adView.setVisibility(View.GONE);
                            // Set its video options.
                            VideoOptions videoOptions = new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build();

                            adView.setVideoOptions(videoOptions);

                            // Set an AdListener for the AdView, so the Activity can take action when an ad has finished loading.
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    // An ad that finishes loading after the activity began
                                    // finishing is not shown.
                                    if (adView != null && !isFinishing()) {
                                        adView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            // Add the NativeExpressAdView to the LinearLayout.
                            adContainer.addView(adView);


                            // Create an ad request.
                            AdRequest.Builder builder = new AdRequest.Builder();

                            // Gender 1 in the stored profile maps to male; any other value, or no
                            // profile, maps to female.
                            UserProfile userProfile = PreferenceStore.getUserProfile();
                            int gender = AdRequest.GENDER_FEMALE;
                            if (userProfile != null && userProfile.gender == 1) {
                                gender = AdRequest.GENDER_MALE;
                            }
                            builder.setGender(gender);

                            // Age comes from the first non-empty of age, ageRange_min and
                            // ageRange_max. A non-numeric value throws and is caught below, so the
                            // view stays in the container but no ad request is sent.
                            int age = 0;

                            if (userProfile != null) {

                                if (!TextUtils.isEmpty(userProfile.age)) {
                                    age = Integer.parseInt(userProfile.age);
                                } else if (!TextUtils.isEmpty(userProfile.ageRange_min)) {
                                    age = Integer.parseInt(userProfile.ageRange_min);
                                } else if (!TextUtils.isEmpty(userProfile.ageRange_max)) {
                                    age = Integer.parseInt(userProfile.ageRange_max);
                                }

                                // A positive age becomes a birthday that many years before now, on
                                // the same day and time. Example: age 30 gives today's date 30
                                // years back.
                                if (age > 0) {
                                    Calendar prevCal = Calendar.getInstance();
                                    prevCal.set(Calendar.YEAR, prevCal.get(Calendar.YEAR) - age);

                                    Date date = new Date();
                                    date.setTime(prevCal.getTimeInMillis());

                                    builder.setBirthday(date);
                                }
                            }

                            // A GPS fix with zero latitude or longitude counts as no fix and falls
                            // back to the manual location, which is sent only if it passes the
                            // same test.
                            Location loc = PreferenceStore.getGpsLocation();
                            if (loc == null || loc.getLatitude() == 0 || loc.getLongitude() == 0) {
                                loc = PreferenceStore.getManualLocation();
                            }
                            if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                                builder.setLocation(loc);
                            }

                            // Start loading the ad in the background.
                            adView.loadAd(builder.build());
                        } catch (Exception e) {
                            // Any failure while building or requesting the ad is printed, and the
                            // settings screen carries on without the ad.
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }

        } else {
            // hide the ad container
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a 12-hour time picker starting at hr and min. The chosen time is written to view both
     * as display text and as a minutes-after-midnight tag.
     */
    private void showTimePickerDialog(int hr, int min, final TextView view) {
        Logger.logLine("NotificationPreferencesActivity",
                "showTimePickerDialog()");

        // The final false asks for a 12-hour picker; onTimeSet still receives hourOfDay in the
        // range 0 to 23.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                String time = UiUtils.formatTime12Hour(hourOfDay, minute, true);
                view.setText(time);
                // The tag keeps the chosen time as minutes after midnight, in the same form as
                // alertPrefTime. For example, 7:30 PM gives hourOfDay 19 and minute 30, so 19 × 60 + 30 =
                // 1170. setPreferences sends this tag, not the displayed text.
                view.setTag("" + ((hourOfDay * 60) + minute));
            }
        }, hr, min, false);

        // Swallows the first press of the search key while the picker is open; repeats and all
        // other keys pass through.
        timePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        timePickerDialog.show();
    }

    /**
     * Called from onPause. Closing an open off confirmation this way leaves its master box checked
     * and the toggles unchanged.
     */
    private void dismissActiveDialog() {
        Logger.logLine("NotificationPreferencesActivity",
                "dismissActiveDialog()");

        if (activeDialog != null) {
            activeDialog.dismiss();
        }
    }

    /**
     * Builds and shows the single active dialog. Type 1 is a message with OK, or a Yes/No
     * confirmation when params carry the push or email off marker; type 113 offers Save or Cancel
     * for unsaved changes. Nothing is shown when params is null or the activity is finishing or
     * destroyed.
     */
    private void showCustomDialog(int type, Bundle params) {

        if (params == null) {
            Logger.logMessage("NotificationPreferencesActivity",
                    "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }

        });

        dialogBuilder.setTitle(params
                .getString("NotificationPreferencesActivity#DIALOG_TITLE"));
        dialogBuilder.setMessage(params
                .getString("NotificationPreferencesActivity#DIALOG_MESSAGE"));

        switch (type) {

            // message dialog, or confirmation for turning off all notifications
            case 1:

                // Confirmation for the all-mobile-off box. The push marker is checked first, so a
                // bundle with both markers is treated as push.
                if (params
                        .containsKey("NotificationPreferencesActivity#OFF_PUSH_NOTI")) {
                    // Yes turns every push toggle off and leaves the box checked.
                    dialogBuilder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    activeDialog.dismiss();

                                    pushReminderToggle
                                            .setChecked(false);
                                    pushScheduleToggle
                                            .setChecked(false);
                                    pushCarpoolToggle
                                            .setChecked(false);
                                    pushTeamMessageToggle
                                            .setChecked(false);
                                    pushMemberMessageToggle
                                            .setChecked(false);
                                    pushGameRemindersToggle
                                            .setChecked(false);
                                    pushGameChangesToggle
                                            .setChecked(false);
                                    pushGameScoresToggle
                                            .setChecked(false);
                                    pushTeamChatToggle
                                            .setChecked(false);
                                    pushLiveCoverageToggle
                                            .setChecked(false);
                                    pushSurveyToggle
                                            .setChecked(false);
                                    pushMediaToggle
                                            .setChecked(false);
                                }
                            });

                    // No reverts the box. The flag makes the box's listener return at once, so the
                    // push toggles are not all switched back on.
                    dialogBuilder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    activeDialog.dismiss();
                                    isAllNotificationResetNeeded = true;
                                    mobileOffCheckBox.setChecked(false);

                                }
                            });
                } else if (params
                        .containsKey("NotificationPreferencesActivity#OFF_EMAIL_NOTI")) {
                    // Yes clears every email toggle and leaves the email box checked.
                    dialogBuilder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    activeDialog.dismiss();

                                    emailReminderToggle.setChecked(false);
                                    emailScheduleToggle
                                            .setChecked(false);
                                    emailCarpoolToggle.setChecked(false);
                                    emailTeamToggle.setChecked(false);
                                    emailMembersToggle.setChecked(false);
                                    emailGameRemindersToggle
                                            .setChecked(false);
                                    emailGameChangesToggle
                                            .setChecked(false);
                                    emailGameScoresToggle
                                            .setChecked(false);
                                    emailTeamChatToggle
                                            .setChecked(false);
                                    emailLiveCoverageToggle
                                            .setChecked(false);
                                    emailSurveyToggle
                                            .setChecked(false);
                                    emailMediaToggle.setChecked(false);
                                }
                            });

                    // No reverts the email box under the flag, just as for the mobile box.
                    dialogBuilder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    activeDialog.dismiss();
                                    isAllNotificationResetNeeded = true;
                                    emailOffCheckBox.setChecked(false);

                                }
                            });
                } else {
                    // Plain message: a single OK button that only closes the dialog.
                    dialogBuilder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    activeDialog.dismiss();

                                }
                            });
                }

                break;
            // ask whether to save unsaved changes
            case 113:
                // Save runs the normal save path, which finishes the activity only after a 200
                // reply.
                dialogBuilder.setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                activeDialog.dismiss();
                                getController().setPreferences();
                            }
                        });

                // Cancel discards the edits by finishing without saving.
                dialogBuilder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                activeDialog.dismiss();
                                instance.finish();
                            }
                        });
                break;
            default:
                break;
        }
        // Only one dialog is kept, so an earlier one is closed before this one is created.
        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
        }

        // A late network callback can reach this after the activity began finishing or was
        // destroyed; the dialog is then dropped.
        if (instance == null || instance.isFinishing()) return;

        this.activeDialog = dialogBuilder.create();
        // Touching outside dismisses the dialog. For the off confirmations this leaves the master
        // box checked without changing any toggle.
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Shows the up arrow and a title. Admins and followers get the plain notifications title, and
     * members get the one that also names privacy.
     */
    private void initActionbarItems() {
        Logger.logMessage("NotificationPreferencesActivity",
                "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (isAdmin || isFollower) {
            getSupportActionBar().setTitle(R.string.label_notifications);
        } else {
            getSupportActionBar().setTitle(R.string.privacy_and_notifications);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("NotificationPreferencesActivity",
                "onCreateOptionsMenu()");

        // The menu is rebuilt from scratch with a single save item whose custom action view
        // carries the label.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu_item, menu);

        // Get the menu item.
        MenuItem menuItem = menu.findItem(R.id.menu_ok);
        // Get the menu item action view.
        View menuItemActionView = MenuItemCompat.getActionView(menuItem);
        // set the action view's title
        TextView title = (TextView) menuItemActionView
                .findViewById(R.id.TextView_menu_title);
        title.setText(R.string.save);

        // A custom action view receives taps itself, so this forwards them as a menu_ok selection,
        // which reaches onOptionsItemSelected.
        menuItemActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(R.id.menu_ok, 0);
            }
        });

        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // First back press: with unsaved edits, asks whether to save and consumes the key.
        // Otherwise it finishes and still lets the base class handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (hasUnsavedChanges()) {
                // notify the user
                Bundle dialogParams = new Bundle(2);
                dialogParams
                        .putString(
                                "NotificationPreferencesActivity#DIALOG_TITLE",
                                getResources().getString(R.string.app_name));
                dialogParams
                        .putString(
                                "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                getResources()
                                        .getString(
                                                R.string.save_notification_settings_updates));

                instance.showCustomDialog(113, dialogParams);

                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("NotificationPreferencesActivity",
                "onOptionsItemSelected()");

        switch (item.getItemId()) {

            // Save tap: the same path as the Save button in the unsaved-changes dialog.
            case R.id.menu_ok:

                getController().setPreferences();
                break;

            // The up arrow goes through the same unsaved-changes check as the back key.
            case android.R.id.home:
                if (hasUnsavedChanges()) {
                    // notify the user
                    Bundle dialogParams = new Bundle(2);
                    dialogParams
                            .putString(
                                    "NotificationPreferencesActivity#DIALOG_TITLE",
                                    getResources().getString(
                                            R.string.app_name));
                    dialogParams
                            .putString(
                                    "NotificationPreferencesActivity#DIALOG_MESSAGE",
                                    getResources()
                                            .getString(
                                                    R.string.save_notification_settings_updates));

                    instance.showCustomDialog(113, dialogParams);
                } else {
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("NotificationPreferencesActivity", "onResume()");

        // Clears any save flag left from before the pause, then reattaches the controller and
        // reloads. When online, the reply overwrites any unsaved edits on screen.
        isSaving = false;
        getController().setActivity(this);
        getController().loadPreferences();
    }

    @Override
    public void onPause() {
        Logger.logMessage("NotificationPreferencesActivity", "onPause()");

        // Detaching the controller tells in-flight callbacks the screen is paused, so they skip
        // dialogs, toasts and finishing.
        getController().setActivity(null);
        dismissActiveDialog();
        super.onPause();
    }

    /**
     * Resets the two request services that the controller obtained from RequestManager, then
     * clears instance only if it still points here. A newer activity's reference therefore
     * survives an older one's destruction.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage("NotificationPreferencesActivity", "onDestroy()");

        // These pair with getTeamLevelSettingsService and getPostTeamLevelSettingsService used
        // by the controller.
        RequestManager.getInstance().resetGetTeamLevelSettingsService();
        RequestManager.getInstance().resetPostTeamLevelSettingsService();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A user tap on any push toggle while all-mobile-off is checked unchecks the box. The flag
     * stops the box's listener from turning every push toggle back on.
     */
    private View.OnClickListener mobileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.logMessage("NotificationPreferencesActivity", "onClick(): mobile");

            if (mobileOffCheckBox.isChecked()) {
                isAllNotificationResetNeeded = true;
                mobileOffCheckBox.setChecked(false);
            }
        }
    };

    /**
     * The same rule for email toggles and the all-email-off box.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.logMessage("NotificationPreferencesActivity", "onClick(): email");

            if (emailOffCheckBox.isChecked()) {
                isAllNotificationResetNeeded = true;
                emailOffCheckBox.setChecked(false);
            }
        }
    };

    /**
     * Compares every toggle and the alert time tag with the loaded settings, and any difference
     * counts as unsaved. With nothing loaded it reports no changes, so back and up simply finish.
     */
    private boolean hasUnsavedChanges() {
        if (teamSettings != null) {
            // The tag is compared as text. A loaded alertPrefTime of 1080 and a tag of "1080"
            // match, while a picked 19:00 sets "1140" and counts as a change.
            if (privacyToggle.isChecked() == teamSettings.privacy
                    && emailReminderToggle.isChecked() == teamSettings.emailReminders
                    && emailScheduleToggle.isChecked() == teamSettings.emailSchedules
                    && emailCarpoolToggle.isChecked() == teamSettings.emailCarpool
                    && emailTeamToggle.isChecked() == teamSettings.emailTeam
                    && emailMembersToggle.isChecked() == teamSettings.emailMembers
                    && emailGameRemindersToggle.isChecked() == teamSettings.emailMatchReminders
                    && emailGameChangesToggle.isChecked() == teamSettings.emailMatchSchedules
                    && emailGameScoresToggle.isChecked() == teamSettings.emailMatchScores
                    && emailLiveCoverageToggle.isChecked() == teamSettings.emailLiveCoverage
                    && emailTeamChatToggle.isChecked() == teamSettings.emailTeamChat
                    && emailSurveyToggle.isChecked() == teamSettings.emailSurvey
                    && emailMediaToggle.isChecked() == teamSettings.emailMedia
                    && pushReminderToggle.isChecked() == teamSettings.reminders
                    && pushScheduleToggle.isChecked() == teamSettings.schedules
                    && pushCarpoolToggle.isChecked() == teamSettings.carpool
                    && pushTeamMessageToggle.isChecked() == teamSettings.team
                    && pushMemberMessageToggle.isChecked() == teamSettings.members
                    && pushGameRemindersToggle.isChecked() == teamSettings.matchReminders
                    && pushGameChangesToggle.isChecked() == teamSettings.matchSchedules
                    && pushGameScoresToggle.isChecked() == teamSettings.matchScores
                    && pushLiveCoverageToggle.isChecked() == teamSettings.liveCoverage
                    && pushTeamChatToggle.isChecked() == teamSettings.teamChat
                    && pushSurveyToggle.isChecked() == teamSettings.survey
                    && pushMediaToggle.isChecked() == teamSettings.media
                    && ("" + teamSettings.alertPrefTime).equals(alertTimeView.getTag())) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
