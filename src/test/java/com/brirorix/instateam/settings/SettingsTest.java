/*
 * Exercises More-tab screens of a signed-in user: two-factor setup and the PIN request, feedback,
 * notification settings, YouTube account linking and the carpool home address. Each test opens its
 * screen through the Navigation helpers, acts by taps, and checks results in dialogs read with
 * ProfileTest's dialogText and button, in PreferenceStore, or in intents Robolectric records.
 * Results coming back from other screens are delivered by pausing the screen's controller, handing
 * it the result and resuming it. The Play services shadow applies only to the address test,
 * through that test's Config.
 */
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
import com.brirorix.instateam.start.Host;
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
public class SettingsTest extends SignedInUser {
    public SettingsTest() {
        super("bo@example.com", "Bo", "Kim");
    }

    /**
     * Play services are installed, as the address screen asks through the older static check. Home's push
     * registration asks the same check (with the application) and then needs a Firebase project, which this host
     * lacks: there it answers missing.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // An Activity context gets SUCCESS and any other context, such as the application,
            // gets SERVICE_MISSING, so one shadow answers its two callers differently.
            return context instanceof Activity ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }

    /** The screen that the More tab's row reading word opens. */
    private Activity more(int word) {
        // Opens home, then the row whose text equals the string resource, so tests pick rows by
        // their visible wording.
        Activity home = Navigation.home(host, 4);
        return Navigation.open(host, home, home.getString(word));
    }

    @Test
    public void twoFactorSettingTurnsOnAndOff() {
        Activity a = more(R.string.two_factor_authentication);
        assertEquals(TwoFactorAuthSettingActivity.class, a.getClass());
        TextView message = a.findViewById(R.id.TextView_message);
        // A new account starts with two-factor off.
        assertEquals(a.getString(R.string.two_factor_is_off), message.getText().toString());
        ((EditText) a.findViewById(R.id.EditText_pin)).setText("1234");
        ((EditText) a.findViewById(R.id.EditText_confirm_pin)).setText("1243");
        // PIN 1234 against confirmation 1243 must raise pin_mismatch and leave tfaEnabled false.
        Host.tap(a.findViewById(R.id.Button_submit));
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.pin_mismatch))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, PreferenceStore.getUserProfile().tfaEnabled);

        ((EditText) a.findViewById(R.id.EditText_pin)).setText("1234");
        ((EditText) a.findViewById(R.id.EditText_confirm_pin)).setText("1234");
        Host.tap(a.findViewById(R.id.Button_submit));
        // Polls the stored profile because enabling finishes asynchronously; once it is on, the
        // confirmation field is hidden.
        assertTrue(host.await(() -> PreferenceStore.getUserProfile().tfaEnabled));
        assertEquals(a.getString(R.string.two_factor_is_on), message.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.EditText_confirm_pin).getVisibility());

        ((EditText) a.findViewById(R.id.EditText_pin)).setText("1234");
        // With two-factor on only the PIN is asked, and submitting it turns the setting off again.
        Host.tap(a.findViewById(R.id.Button_submit));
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
        // Confirming the dialog starts the setting screen, taken from the application's queue of
        // started activities.
        assertEquals(TwoFactorAuthSettingActivity.class.getName(),
            shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        com.brirorix.instateam.model.UserProfile p = PreferenceStore.getUserProfile();
        // Turns two-factor on directly in the stored profile, so the second launch goes straight
        // to PIN entry.
        p.tfaEnabled = true;
        PreferenceStore.saveUserProfile(p);
        Activity b = host.start(new Intent(host.app, TwoFactorAuthActivity.class)
            .putExtra(TwoFactorAuthActivity.BOOLEAN_EXTRA_REQUEST_PIN, true));
        ((EditText) b.findViewById(R.id.EditText_pin)).setText("4321");
        Host.tap(b.findViewById(R.id.Button_submit));
        // Checked without waiting: in request mode, submitting finishes the screen at once and
        // returns the typed PIN, here 4321, under PAYLOAD_EXTRA_REQUESTED_PIN.
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("4321", shadowOf(b).getResultIntent()
            .getStringExtra(TwoFactorAuthActivity.PAYLOAD_EXTRA_REQUESTED_PIN));
    }

    @Test
    public void sendFeedback() {
        Activity a = more(R.string.send_feedback);
        assertEquals(FeedbackActivity.class, a.getClass());
        TextView type = a.findViewById(R.id.TextView_feedback_type);
        // The test treats a non-null tag on the type field as the sign that feedback types have
        // loaded.
        assertTrue("types loaded", host.await(() -> type.getTag() != null));
        // Sending with no text must raise enter_your_feedback.
        Host.tap(a.findViewById(R.id.TextView_send_feedback));
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.enter_your_feedback))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.EditText_feedback)).setText("Great app");
        Host.tap(a.findViewById(R.id.TextView_send_feedback));
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.feedback_sent))));
    }

    @Test
    public void deviceNotificationStatus() {
        Activity a = more(R.string.notifications_setting);
        assertEquals(NotificationSettingsActivity.class, a.getClass());
        assertEquals(a.getString(R.string.enabled),
            ((TextView) a.findViewById(R.id.TextView_notification_status_value)).getText().toString());
        // Reads the sound setting first so the check holds whichever way it starts: one tap must
        // flip it.
        boolean sound = PreferenceStore.isNotificationSoundOn();
        Host.tap(a.findViewById(R.id.ToggleButton_notification_sound));
        assertEquals(!sound, PreferenceStore.isNotificationSoundOn());
        Host.tap(a.findViewById(R.id.TextView_notifications_setting));
        // getNextStartedActivity removes the recorded intent from the queue, so each call sees the
        // intent from the tap just before it.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        Host.tap(a.findViewById(R.id.TextView_notification_troubleshoot));
        Intent help = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), help.getComponent().getClassName());
        // The help page URL travels in the extra named "CustomWebviewFragment#web_url".
        assertEquals(AppConfig.Urls.notificationHelpUrl(), help.getStringExtra("CustomWebviewFragment#web_url"));
    }

    @Test
    public void youTubeConnectAfterTermsAndDisconnect() {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Activity a = more(R.string.youtube_settings);
        assertEquals(YouTubeLoginActivity.class, a.getClass());
        // The last controller in host.screens belongs to the screen just opened; it drives the
        // pause and resume around each delivered result.
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        TextView login = a.findViewById(R.id.Button_youtube_login);
        assertEquals(a.getString(R.string.youTube_login), login.getText().toString());
        Host.tap(login);
        // The first login tap opens the privacy terms for a result, as media use is not yet
        // agreed.
        ShadowActivity.IntentForResult terms = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppConfig.Urls.privacyTermsUrl(), terms.intent.getStringExtra("CustomWebviewFragment#web_url"));
        c.pause();
        // Pausing, delivering RESULT_OK and resuming acts as a return from the terms screen; the
        // agreement is then stored and the account picker is started.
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
        // The chosen name is stored and the button switches to the logout label.
        assertEquals("bo.kim@gmail.example", PreferenceStore.getYoutubeAccountName());
        assertEquals(a.getString(R.string.youTube_logout), login.getText().toString());

        Host.tap(login);
        // Logging out asks for confirmation first; OK clears the stored account and restores the
        // login label.
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.logout_permission))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, PreferenceStore.getYoutubeAccountName());
        assertEquals(a.getString(R.string.youTube_login), login.getText().toString());
    }

    @Test
    @Config(shadows = SettingsTest.PlayServicesUtil.class)
    public void homeAddressNeedsAPlace() {
        Activity profile = Navigation.more(host, R.id.RelativeLayout_profile);
        EditText home = profile.findViewById(R.id.EditText_home_address);
        // Waits until the profile's home address field is shown before tapping it.
        assertTrue("profile shown", host.await(home::isShown));
        Host.tap(home);
        Activity a = host.next();
        assertEquals(CarpoolAddressActivity.class, a.getClass());
        Host.tapBar(a, R.id.menu_done);
        // Done with no address raises enter_address.
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.enter_address))));
        button(DialogInterface.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.AutoCompleteTextView_address)).setText("12 Elm Street");
        // Typed text alone is not enough; done then asks for a location picked on the map.
        Host.tapBar(a, R.id.menu_done);
        // the place comes from the map (Google Maps SDK, not on this host)
        assertTrue(host.await(() -> dialogText().contains(a.getString(R.string.select_location_on_map))));
    }
}
