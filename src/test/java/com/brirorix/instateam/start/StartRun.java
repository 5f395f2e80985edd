package com.brirorix.instateam.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.IntroductionScreenActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app as a phone would, with the stand-in server on 127.0.0.1. Opens the
 * launcher activity of the manifest and follows the screens the app opens, playing the user where
 * the app waits for one: "get started", then signing in with a demo account the server holds. Each
 * screen's title and visible texts are printed and its PNG written to target/screens/.
 * Not part of the default test run: mvn -B test -Dtest=StartRun
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartRun extends Phone {
    private int n;

    @Test
    public void start() {
        Host host = new Host();
        System.out.println("stand-in server at " + host.url);
        host.account("demo@example.com", "demo1234", "Demo", "User");
        Activity a = host.launch();
        while (a != null) {
            show(host, a, a.getClass().getSimpleName());
            if (a instanceof IntroductionScreenActivity) {
                Host.tap(a.findViewById(R.id.Button_start_1));
            } else if (a instanceof LoginActivity) {
                Host.tap(a.findViewById(R.id.Button_account_sign_in));
                host.settle(a); // the email form slides in
                ((EditText) a.findViewById(R.id.EditText_email)).setText("demo@example.com");
                ((EditText) a.findViewById(R.id.EditText_password)).setText("demo1234");
                show(host, a, "LoginActivity-filled");
                Host.tap(a.findViewById(R.id.Button_login));
            } else if (a instanceof HomeActivity) {
                TabLayout tabs = a.findViewById(R.id.tabs);
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    Host.tap(tabs.getTabAt(i).view);
                    show(host, a, "HomeActivity-tab" + i);
                }
                break;
            }
            a = host.next();
        }
        System.out.println("== launch again, with the stored login");
        shadowOf(host.app).clearNextStartedActivities();
        show(host, host.launch(), "LauncherActivity-again");
        Activity home = host.next();
        if (home != null) show(host, home, home.getClass().getSimpleName() + "-again");
        host.stop();
    }

    private void show(Host host, Activity a, String name) {
        host.settle(a);
        String file = String.format("%02d-%s", ++n, name);
        System.out.println("== screen " + a.getClass().getName() + " | title: " + Host.title(a));
        for (String t : Host.texts(a)) System.out.println("   " + t.replace('\n', ' '));
        System.out.println("   [" + Host.png(a, file) + "]");
    }
}
