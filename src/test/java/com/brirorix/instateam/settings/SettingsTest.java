package com.brirorix.instateam.settings;

import static com.brirorix.instateam.settings.ProfileTest.button;
import static com.brirorix.instateam.settings.ProfileTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.ui.phone.CarpoolAddressActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.FeedbackActivity;
import com.brirorix.instateam.ui.phone.NotificationSettingsActivity;
import com.brirorix.instateam.ui.phone.YouTubeLoginActivity;
import android.Manifest;
import android.accounts.AccountManager;
import android.provider.Settings;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import com.brirorix.instateam.ui.phone.TwoFactorAuthActivity;
import com.brirorix.instateam.ui.phone.TwoFactorAuthSettingActivity;
import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.junit.Test;

/** Jobs 12 (two-factor setting and PIN), 16, 18, 20, 21 against the stand-in server. */
@Config(shadows = SettingsTest.PlayServicesUtil.class)
public class SettingsTest extends SignedInUser {
    public SettingsTest() {
        super("bo@example.com", "Bo", "Kim");
    }

    /** Play services are installed, as asked through the older static check too. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void twoFactorSettingTurnsOnAndOff() {
        Activity a = host.start(new Intent(host.app, TwoFactorAuthSettingActivity.class));
        TextView message = a.findViewById(R.id.TextView_message);
        assertEquals(a.getString(R.string.two_factor_is_off), message.getText().toString());
        ((EditText) a.findViewById(R.id.EditText_pin)).setText("1234");
        ((EditText) a.findViewById(R.id.EditText_confirm_pin)).setText("1243");
        a.findViewById(R.id.Button_submit).performClick();
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.pin_mismatch))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, PreferenceStore.getUserProfile().tfaEnabled);

        ((EditText) a.findViewById(R.id.EditText_pin)).setText("1234");
        ((EditText) a.findViewById(R.id.EditText_confirm_pin)).setText("1234");
        a.findViewById(R.id.Button_submit).performClick();
        assertTrue(host.await(() -> PreferenceStore.getUserProfile().tfaEnabled));
        assertEquals(a.getString(R.string.two_factor_is_on), message.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.EditText_confirm_pin).getVisibility());

        ((EditText) a.findViewById(R.id.EditText_pin)).setText("1234");
        a.findViewById(R.id.Button_submit).performClick();
        assertTrue(host.await(() -> !PreferenceStore.getUserProfile().tfaEnabled));
        assertEquals(a.getString(R.string.two_factor_is_off), message.getText().toString());
    }

    @Test
    public void pinRequestHandsThePinBack() {
        Activity a = host.start(new Intent(host.app, TwoFactorAuthActivity.class)
            .putExtra(TwoFactorAuthActivity.BOOLEAN_EXTRA_REQUEST_PIN, true));
        // no PIN set up yet: the app sends the user to the setting first
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.set_up_two_factor_first))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TwoFactorAuthSettingActivity.class.getName(),
            shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        com.brirorix.instateam.model.UserProfile p = PreferenceStore.getUserProfile();
        p.tfaEnabled = true;
        PreferenceStore.saveUserProfile(p);
        Activity b = host.start(new Intent(host.app, TwoFactorAuthActivity.class)
            .putExtra(TwoFactorAuthActivity.BOOLEAN_EXTRA_REQUEST_PIN, true));
        ((EditText) b.findViewById(R.id.EditText_pin)).setText("4321");
        b.findViewById(R.id.Button_submit).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("4321", shadowOf(b).getResultIntent()
            .getStringExtra(TwoFactorAuthActivity.PAYLOAD_EXTRA_REQUESTED_PIN));
    }

    @Test
    public void sendFeedback() {
        Activity a = host.start(new Intent(host.app, FeedbackActivity.class));
        TextView type = a.findViewById(R.id.TextView_feedback_type);
        assertTrue("types loaded", host.await(() -> type.getTag() != null));
        a.findViewById(R.id.TextView_send_feedback).performClick();
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.enter_your_feedback))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.EditText_feedback)).setText("Great app");
        a.findViewById(R.id.TextView_send_feedback).performClick();
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.feedback_sent))));
    }

    @Test
    public void deviceNotificationStatus() {
        Activity a = host.start(new Intent(host.app, NotificationSettingsActivity.class));
        assertEquals(a.getString(R.string.enabled),
            ((TextView) a.findViewById(R.id.TextView_notification_status_value)).getText().toString());
        boolean sound = PreferenceStore.isNotificationSoundOn();
        a.findViewById(R.id.ToggleButton_notification_sound).performClick();
        assertEquals(!sound, PreferenceStore.isNotificationSoundOn());
        a.findViewById(R.id.TextView_notifications_setting).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        a.findViewById(R.id.TextView_notification_troubleshoot).performClick();
        Intent help = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(AppConfig.Urls.notificationHelpUrl(), help.getStringExtra("CustomWebviewFragment#web_url"));
    }

    @Test
    public void youTubeConnectAfterTermsAndDisconnect() {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Activity a = host.start(new Intent(host.app, YouTubeLoginActivity.class)
            .putExtra(YouTubeLoginActivity.ENABLE_TERMS_PERMISSION_FOR_LOGIN, true));
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        TextView login = a.findViewById(R.id.Button_youtube_login);
        assertEquals(a.getString(R.string.youTube_login), login.getText().toString());
        login.performClick();
        ShadowActivity.IntentForResult terms = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppConfig.Urls.privacyTermsUrl(), terms.intent.getStringExtra("CustomWebviewFragment#web_url"));
        c.pause();
        shadowOf(a).receiveResult(terms.intent, Activity.RESULT_OK, new Intent());
        c.resume();
        assertTrue(PreferenceStore.isMediaAgreed());
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertTrue("account picker", picker != null);
        // the picker offers the phone's Google accounts
        shadowOf(AccountManager.get(host.app)).addAccount(new android.accounts.Account("bo.kim@gmail.example", "com.google"));
        c.pause();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bo.kim@gmail.example"));
        c.resume();
        assertEquals("bo.kim@gmail.example", PreferenceStore.getYoutubeAccountName());
        assertEquals(a.getString(R.string.youTube_logout), login.getText().toString());

        login.performClick();
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.logout_permission))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, PreferenceStore.getYoutubeAccountName());
        assertEquals(a.getString(R.string.youTube_login), login.getText().toString());
    }

    @Test
    public void homeAddressNeedsAPlace() {
        Activity a = host.start(new Intent(host.app, CarpoolAddressActivity.class)
            .putExtra("CarpoolAddressActivity#UPDATE_HOME_LOCATION", true));
        shadowOf(a).clickMenuItem(R.id.menu_done);
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.enter_address))));
        button(DialogInterface.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.AutoCompleteTextView_address)).setText("12 Elm Street");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        // the place comes from the map (Google Maps SDK, not on this host)
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.select_location_on_map))));
    }
}
