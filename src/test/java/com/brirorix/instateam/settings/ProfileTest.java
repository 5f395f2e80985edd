/*
 * Drives a signed-in user's profile screen through its dialogs and checks each result both on
 * screen and on the server the host runs. setUp opens the screen and waits for the loaded first
 * name before any test edits a field. The static helpers work on the newest showing dialog:
 * dialog() finds it, dialogText() flattens its text for contains checks, and button() taps one of
 * its buttons and then drains the main looper. Server state is read back through profile() and
 * str(), or by posting a login with the changed credentials.
 */
package com.brirorix.instateam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.brirorix.instateam.ui.phone.ProfileActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8, 11, 13, 14, 15: the profile screen (More -> profile) against the stand-in server. */
public class ProfileTest extends SignedInUser {
    public ProfileTest() {
        // The base class creates this account with password "secret1", which the password, email
        // and deletion tests log in with.
        super("ann@example.com", "Ann", "Lee");
    }

    private Activity screen;

    @Before
    public void setUp() {
        screen = Navigation.more(host, R.id.RelativeLayout_profile);
        assertEquals(ProfileActivity.class, screen.getClass());
        EditText first = screen.findViewById(R.id.EditText_first_name);
        // Polls until the first name "Ann" has reached the field, so every test starts from the
        // loaded profile.
        assertTrue("profile shown", host.await(() -> first.getText().toString().equals("Ann")));
    }

    /** The login the phone keeps, with the profile LoginActivity stores after an email sign-in. */
    static void signIn(String[] s, String email, String first, String last) {
        // Keeps the session on the phone; the stored profile takes its profileId from the third
        // element of the array that host.account returned.
        Host.storeLogin(s, email);
        UserProfile p = new UserProfile();
        p.firstName = first;
        p.lastName = last;
        p.email = email;
        p.provider = "app";
        p.profileId = s[2];
        PreferenceStore.saveUserProfile(p);
    }

    @Test
    public void editProfileSavesNamesAndPhones() {
        ((EditText) screen.findViewById(R.id.EditText_last_name)).setText("   ");
        Host.tap(screen.findViewById(R.id.Button_save_account_changes));
        assertTrue(host.await(() -> dialogText().contains(screen.getString(R.string.enter_last_name))));
        button(DialogInterface.BUTTON_POSITIVE);

        ((EditText) screen.findViewById(R.id.EditText_first_name)).setText("Anna");
        ((EditText) screen.findViewById(R.id.EditText_last_name)).setText("Lee-Smith");
        ((EditText) screen.findViewById(R.id.EditText_phone_number)).setText("5551234");
        ((EditText) screen.findViewById(R.id.EditText_emergency_phone_number)).setText("5559876");
        Host.tap(screen.findViewById(R.id.Button_save_account_changes));
        // Saving runs asynchronously, so the test polls the server profile until the new first
        // name arrives, then checks the other fields from one fresh read.
        assertTrue(host.await(() -> "Anna".equals(str(profile(), "firstName"))));
        JsonObject p = profile();
        assertEquals("Lee-Smith", str(p, "lastName"));
        assertEquals("5551234", str(p, "phone"));
        assertEquals("5559876", str(p, "emergencyNumber"));
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        changePassword("wrong1", "newpass2");
        assertTrue(host.await(() -> dialogText().contains("The old password is incorrect.")));
        button(DialogInterface.BUTTON_POSITIVE);

        changePassword("secret1", "newpass2");
        assertTrue(host.await(() -> dialogText().contains(screen.getString(R.string.password_updated))));
        // A login with the new password that returns status 200 shows the server, not only the
        // screen, took the change.
        assertEquals(200, host.post("/account/login", null, "email", "ann@example.com", "password", "newpass2")
            .get("status").getAsInt());
    }

    @Test
    public void changeEmail() {
        Host.tap(screen.findViewById(R.id.TextView_email_id));
        // Waits for the email dialog before reaching into it, since dialog() is null until one
        // shows.
        host.await(() -> dialog() != null);
        ((EditText) dialog().findViewById(R.id.EditText_email_id)).setText("ann.lee@example.com");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> dialogText().contains(screen.getString(R.string.email_updated))));
        // The unchanged password still logs in under the new email.
        assertEquals(200, host.post("/account/login", null, "email", "ann.lee@example.com", "password", "secret1")
            .get("status").getAsInt());
    }

    @Test
    public void recoverPassword() {
        Host.tap(screen.findViewById(R.id.TextView_forgot_password));
        host.await(() -> dialog() != null);
        EditText email = dialog().findViewById(R.id.EditText_email_id);
        // The recovery dialog opens prefilled with the signed-in email.
        assertEquals("ann@example.com", email.getText().toString());
        email.setText("nobody@example.com");
        button(DialogInterface.BUTTON_POSITIVE);
        // An unknown email gets the server's "No account" message.
        assertTrue(host.await(() -> dialogText().contains("No account")));
        button(DialogInterface.BUTTON_POSITIVE);

        Host.tap(screen.findViewById(R.id.TextView_forgot_password));
        host.await(() -> dialog() != null);
        // Submits the prefilled address as it stands.
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> dialogText().contains(screen.getString(R.string.recovery_email_sent))));
    }

    @Test
    public void deleteAccountLogsOut() {
        Host.tap(screen.findViewById(R.id.TextView_delete_account));
        assertTrue(host.await(() -> dialogText().contains(screen.getString(R.string.delete_user_account_msg))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> dialogText().contains(screen.getString(R.string.user_account_deleted))));
        button(DialogInterface.BUTTON_POSITIVE);
        Activity next = host.next();
        assertTrue(next instanceof LoginActivity);
        // Deletion ends on LoginActivity with the stored login token cleared, and the old
        // credentials then get status 500.
        assertEquals(null, PreferenceStore.getLoginToken());
        assertEquals(500, host.post("/account/login", null, "email", "ann@example.com", "password", "secret1")
            .get("status").getAsInt());
    }

    /**
     * Opens the change-password dialog, fills the old and new password and confirms; the caller
     * checks the dialog that follows.
     */
    private void changePassword(String old, String neu) {
        Host.tap(screen.findViewById(R.id.Button_change_password));
        host.await(() -> dialog() != null);
        ((EditText) dialog().findViewById(R.id.EditText_old_password)).setText(old);
        ((EditText) dialog().findViewById(R.id.EditText_new_password)).setText(neu);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private JsonObject profile() {
        JsonObject o = get(host, "/account/profile", me);
        // Accepts the profile either wrapped under a "profile" key or as the top-level object.
        return o.has("profile") ? o.getAsJsonObject("profile") : o;
    }

    static String str(JsonObject o, String k) {
        // A missing key and a JSON null both give null, so "Anna".equals(str(...)) inside a poll
        // is false instead of throwing.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, which lets await conditions tell one dialog step from
        // the next.
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogText() {
        Dialog d = dialog();
        // An empty string makes any contains check with a non-empty text false, so a poll keeps
        // waiting.
        if (d == null) return "";
        StringBuilder b = new StringBuilder();
        // Walks the whole decor view, so title, message, buttons and text fields all count.
        collect(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(android.view.View v, StringBuilder b) {
        // Pre-order and depth-first; each text is followed by '|', so a title "Error" and a
        // message "No account" give "Error|No account|" and never run together.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    static void button(int which) {
        Dialog d = dialog();
        assertNotNull("a dialog shows", d);
        // Handles both the platform and the AppCompat AlertDialog; any other Dialog fails the
        // cast.
        Host.tap(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
            : ((androidx.appcompat.app.AlertDialog) d).getButton(which));
        // Runs queued main-thread work so the click handler and dismissal finish before the test's
        // next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A GET on the stand-in server's HTTP API, as a given session. */
    static JsonObject get(Host host, String path, String[] session) {
        // Reads with the given session, for checking server-side state.
        return host.get(path, session);
    }
}
