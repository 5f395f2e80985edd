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
import org.robolectric.android.controller.ActivityController;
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

    /** The screen that the More tab's row (by its id) opens when tapped. */
    public static Activity more(Host host, int row) {
        HomeActivity home = home(host, 4);
        Host.tap(home.findViewById(row));
        return next(host);
    }

    /** The options of the Teams tab's team named name, opened by the overflow icon of its row. */
    public static void teamOptions(Host host, Activity home, String name) {
        View row = shown(host, home, name);
        while (row.getId() != R.id.root_view_row_search_team) row = (View) row.getParent();
        Host.tap(row.findViewById(R.id.ImageView_list_overflow));
    }

    /**
     * The top screen is done (it finished, or the user pressed back): it closes, the screen under it gets its result
     * and shows again; answers that screen.
     */
    public static Activity back(Host host) {
        ActivityController<? extends Activity> top = host.screens.remove(host.screens.size() - 1);
        Activity from = top.get();
        if (!from.isFinishing()) from.onBackPressed();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> under = host.screens.get(host.screens.size() - 1);
        while (under.get().isDestroyed()) {
            host.screens.remove(under);
            under = host.screens.get(host.screens.size() - 1);
        }
        Activity to = under.get();
        try {
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        } catch (RuntimeException startedWithoutAskingForAResult) {
            // nothing to hand back
        }
        under.restart().resume();
        host.settle(to);
        return to;
    }

    /** Taps the button (DialogInterface.BUTTON_...) of the dialog that shows, once it shows. */
    public static void press(Host host, int which) {
        View[] b = new View[1];
        assertTrue("no dialog button " + which, host.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            b[0] = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : null;
            return b[0] != null && d.isShowing() && b[0].isShown();
        }));
        Host.tap(b[0]);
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

    /** Taps the view that reads text and answers the screen that it opens, once it has settled. */
    public static Activity open(Host host, Activity a, String text) {
        tap(host, a, text);
        return next(host);
    }

    /** The next screen that the app opens, once it has settled. */
    public static Activity next(Host host) {
        Activity a = host.next();
        if (a != null) host.settle(a);
        return a;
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
