/*
 * Drives a fresh install from the launcher to the login screen through Host and checks email
 * sign-up, log-in, the wait at email verification until the mailed link is opened, and a wrong
 * password, against the server Host runs. Each test gets its own Host, which clears the
 * preferences and starts a server. The After method closes the screens and stops that server. The
 * screens are tapped and typed into as a user would, and preferences and server calls confirm what
 * was stored.
 */
package com.brirorix.instateam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.EmailVerificationActivity;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up with email and log in, on the login screen the first start reaches. */
public class AccountTest extends Phone {
    /**
     * JUnit makes a new instance for each test, so each test gets fresh preferences and its own
     * server.
     */
    private final Host host = new Host();

    @After
    public void stop() {
        // Closes the open screens and runs their pending work now, so it cannot spill into the
        // next test.
        host.stop();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fails with a null pointer if no alert dialog has been shown.
     */
    private static void tapOk() {
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void signUpWithEmail() {
        Activity login = host.toLogin();
        Host.tap(login.findViewById(R.id.Button_account_sign_up));
        // Waits for the sign-up form to replace the choice buttons before typing.
        host.settle(login);
        type(login, R.id.EditText_signup_first_name, "bea");
        type(login, R.id.EditText_signup_last_name, "stone");
        type(login, R.id.EditText_signup_email, "bea@example.com");
        type(login, R.id.EditText_signup_password, "secret99");
        type(login, R.id.EditText_confirm_password, "secret99");
        Host.tap(login.findViewById(R.id.Button_create_account));
        host.settle(login);
        // The confirmation dialog quotes the address in single quotes; the full text list is the
        // failure message.
        assertTrue(Host.texts(login).toString(), Host.texts(login).toString().contains("'bea@example.com'"));
        tapOk();
        assertEquals(EmailVerificationActivity.class, host.next().getClass());
        assertFalse(PreferenceStore.getLoginToken().isEmpty());
        // The first name was typed in lower case, yet the stored profile holds it capitalised.
        assertEquals("Bea", PreferenceStore.getUserProfile().firstName);
        assertFalse(PreferenceStore.isUserEmailVerified()); // the server holds the address unconfirmed
        // the server holds the account: its password logs in
        assertEquals(200, host.post("/account/login", null, "email", "bea@example.com", "password", "secret99")
            .get("status").getAsInt());
    }

    /**
     * Returns right after the tap; callers wait through next() or await for the outcome.
     */
    private Activity logIn(String password) {
        Activity login = host.toLogin();
        Host.tap(login.findViewById(R.id.Button_account_sign_in));
        host.settle(login);
        type(login, R.id.EditText_email, "cy@example.com");
        type(login, R.id.EditText_password, password);
        Host.tap(login.findViewById(R.id.Button_login));
        return login;
    }

    @Test
    public void logInOpensHome() {
        // Host.account opens the mailed link, so the address is confirmed and log-in goes straight
        // to Home.
        host.account("cy@example.com", "right-pw", "Cy", "Park");
        logIn("right-pw");
        assertEquals(HomeActivity.class, host.next().getClass());
        assertFalse(PreferenceStore.getLoginToken().isEmpty());
        assertTrue(PreferenceStore.isUserEmailVerified());
    }

    @Test
    public void unconfirmedLogInWaitsAtEmailVerificationUntilTheMailedLinkIsOpened() throws Exception {
        // Created without opening the mailed link, so the address stays unconfirmed.
        host.post("/account/create", null, "email", "cy@example.com", "password", "right-pw",
            "firstName", "Cy", "lastName", "Park", "provider", "app");
        logIn("right-pw");
        Activity verify = host.next();
        assertEquals(EmailVerificationActivity.class, verify.getClass());
        host.settle(verify);
        assertTrue(Host.texts(verify).contains("cy@example.com"));
        Host.tap(verify.findViewById(R.id.Button_continue));
        // Continue before the link is opened must bring up the not-verified message, which comes
        // after the server replies.
        String notYet = verify.getString(R.string.email_not_verified_yet);
        assertTrue(host.await(() -> Host.texts(verify).contains(notYet)));
        tapOk();

        String mail = host.server.mailTo("cy@example.com"); // the user opens the link in the mail
        // Takes everything from the first "http" to the end of the mail as the link, so the mail
        // must end with it.
        new URL(mail.substring(mail.indexOf("http"))).openStream().readAllBytes();
        Host.tap(verify.findViewById(R.id.Button_continue));
        Activity home = host.next();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(PreferenceStore.isUserEmailVerified());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        host.account("cy@example.com", "right-pw", "Cy", "Park");
        Activity login = logIn("wrong-pw");
        // The wait's result is ignored; the assert below fails and prints the texts if the message
        // never came.
        host.await(() -> Host.texts(login).toString().contains("password is incorrect"));
        assertTrue(Host.texts(login).toString(), Host.texts(login).toString().contains("The password is incorrect"));
        // Null means no new screen started within the 20 s wait.
        assertNull(host.next());
        assertTrue(PreferenceStore.getLoginToken() == null || PreferenceStore.getLoginToken().isEmpty());
    }
}
