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
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up with email and log in, on the login screen the first start reaches. */
public class AccountTest extends Phone {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void signUpWithEmail() {
        Activity login = host.toLogin();
        login.findViewById(R.id.Button_account_sign_up).performClick();
        host.settle(login);
        type(login, R.id.EditText_signup_first_name, "bea");
        type(login, R.id.EditText_signup_last_name, "stone");
        type(login, R.id.EditText_signup_email, "bea@example.com");
        type(login, R.id.EditText_signup_password, "secret99");
        type(login, R.id.EditText_confirm_password, "secret99");
        login.findViewById(R.id.Button_create_account).performClick();
        host.settle(login);
        assertTrue(Host.texts(login).toString(), Host.texts(login).toString().contains("'bea@example.com'"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(EmailVerificationActivity.class, host.next().getClass());
        assertFalse(PreferenceStore.getLoginToken().isEmpty());
        assertEquals("Bea", PreferenceStore.getUserProfile().firstName);
        // the server holds the account: its password logs in
        assertEquals(200, host.post("/account/login", null, "email", "bea@example.com", "password", "secret99")
            .get("status").getAsInt());
    }

    private Activity logIn(String password) {
        host.account("cy@example.com", "right-pw", "Cy", "Park");
        Activity login = host.toLogin();
        login.findViewById(R.id.Button_account_sign_in).performClick();
        type(login, R.id.EditText_email, "cy@example.com");
        type(login, R.id.EditText_password, password);
        login.findViewById(R.id.Button_login).performClick();
        return login;
    }

    @Test
    public void logInOpensHome() {
        logIn("right-pw");
        assertEquals(HomeActivity.class, host.next().getClass());
        assertFalse(PreferenceStore.getLoginToken().isEmpty());
        assertTrue(PreferenceStore.isUserEmailVerified());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        Activity login = logIn("wrong-pw");
        host.await(() -> Host.texts(login).toString().contains("password is incorrect"));
        assertTrue(Host.texts(login).toString(), Host.texts(login).toString().contains("The password is incorrect"));
        assertNull(host.next());
        assertTrue(PreferenceStore.getLoginToken() == null || PreferenceStore.getLoginToken().isEmpty());
    }
}
