package com.brirorix.instateam.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.google.android.material.tabs.TabLayout;
import org.robolectric.shadows.ShadowDialog;

/** A user's way from the start: Home opened by the launcher, its tabs, then rows and dialogs, each reached by a finger. */
public final class Navigation {
    private Navigation() {
    }

    /** Home, opened by the launcher for the stored login, with Home's tab i tapped. */
    public static HomeActivity home(Host host, int tab) {
        host.launch();
        Activity a = host.next();
        assertTrue(String.valueOf(a), a instanceof HomeActivity);
        HomeActivity home = (HomeActivity) a;
        host.settle(home);
        shadowOf(host.app).clearNextStartedActivities(); // the first launch's tips page, skipped
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(tab).view);
        host.settle(home);
        return home;
    }

    /** The view on the screen, or in the dialog over it, that reads text (waited for). */
    public static View shown(Host host, Activity a, String text) {
        View[] found = new View[1];
        assertTrue(text + " not among " + Host.texts(a), host.await(() -> (found[0] = find(a, text)) != null));
        return found[0];
    }

    /** Taps the view that reads text, on the screen or in its dialog. */
    public static void tap(Host host, Activity a, String text) {
        Host.tap(shown(host, a, text));
    }

    /** Taps the view that reads text and answers the screen that it opens. */
    public static Activity open(Host host, Activity a, String text) {
        tap(host, a, text);
        return host.next();
    }

    private static View find(Activity a, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View in = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        return in != null ? in : find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
