/*
 * Checks which screen follows the launcher, with and without a stored login, using one Host per
 * test to launch, step through each started activity and settle it.
 */
package com.brirorix.instateam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.LauncherActivity;
import com.brirorix.instateam.ui.SplashActivity;
import com.brirorix.instateam.ui.phone.IntroductionScreenActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import org.junit.After;
import org.junit.Test;

/** The launch picks the first screen from the stored login. */
public class LaunchTest extends Phone {
    private final Host host = new Host();

    /**
     * Runs after each test even when an assertion fails, so the Host is stopped every time.
     */
    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void withoutLoginSplashThenIntroThenLogin() {
        assertEquals(LauncherActivity.class, host.launch().getClass());
        Activity splash = host.next();
        assertEquals(SplashActivity.class, splash.getClass());
        Activity intro = host.next();
        assertEquals(IntroductionScreenActivity.class, intro.getClass());
        // Only the intro's start button leads on to the login screen.
        Host.tap(intro.findViewById(R.id.Button_start_1));
        Activity login = host.next();
        assertEquals(LoginActivity.class, login.getClass());
        host.settle(login);
        assertTrue(!login.findViewById(R.id.ProgressBar_please_wait).isShown()); // no spinner before a sign-in call
    }

    @Test
    public void storedLoginWithVerifiedEmailOpensHome() {
        // The login is stored before launch, so the activity after the launcher is Home, with no
        // splash or intro between.
        Host.storeLogin(host.account("ann@example.com", "pw123456", "Ann", "Lee"), "ann@example.com");
        host.launch();
        Activity home = host.next();
        assertEquals(HomeActivity.class, home.getClass());
        host.settle(home);
        // The failure message lists the visible texts, showing what was drawn instead of Teams.
        assertTrue(Host.texts(home).toString(), Host.texts(home).contains("Teams"));
    }
}
