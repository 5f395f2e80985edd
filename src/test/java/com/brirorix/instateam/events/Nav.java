package com.brirorix.instateam.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.google.android.material.tabs.TabLayout;
import org.robolectric.shadows.ShadowDialog;

/** A user's hands for the events and messaging job tests: from the launcher to Home, then by the texts on screen. */
public final class Nav {
    private Nav() {}

    /** Home, as the launcher opens it for the user signed in (Host.storeLogin), settled on its first tab. */
    public static HomeActivity home(Host host) {
        host.launch();
        HomeActivity home = (HomeActivity) host.next();
        host.settle(home);
        shadowOf(host.app).clearNextStartedActivities(); // Home's tips page, opened over it once
        return home;
    }

    /** Home's tab i (0 teams, 1 events, 2 inbox, 3 media, 4 more), tapped. */
    public static void tab(Host host, HomeActivity home, int i) {
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(i).view);
        host.settle(home);
    }

    /** The shown text view (the showing dialog's first) whose text starts with text; lists scroll on towards it. */
    public static TextView seen(Activity a, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean mine = d != null && d.isShowing() && d.getWindow() != null && owner(d.getContext()) == a;
        View root = mine ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        TextView hit = find(root, text);
        if (hit == null) scroll(root);
        return hit;
    }

    private static Activity owner(android.content.Context c) {
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Lists scroll down, and back to the top once at the end. */
    private static void scroll(View v) {
        if (v instanceof RecyclerView && v.isShown()) {
            if (v.canScrollVertically(1)) v.scrollBy(0, 300);
            else ((RecyclerView) v).scrollToPosition(0);
        } else if (v instanceof AbsListView && v.isShown()) {
            if (v.canScrollVertically(1)) ((AbsListView) v).smoothScrollBy(300, 0);
            else ((AbsListView) v).setSelection(0);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
    }

    /** Waits until the screen (or its dialog) shows text, and fails if it never does. */
    public static TextView see(Host host, Activity a, String text) {
        TextView[] v = {null};
        assertTrue(text + " not in " + Host.texts(a), host.await(() -> (v[0] = seen(a, text)) != null));
        return v[0];
    }

    /** The list row (a list's child) that shows text, once shown. */
    public static View row(Host host, Activity a, String text) {
        View v = see(host, a, text);
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        return v;
    }

    /** A finger on the text a user sees (whatever lies under it takes the touch). */
    public static void tap(Host host, Activity a, String text) {
        Host.tap(see(host, a, text));
        host.settle(a);
    }

    /** A finger on the view with id, once the screen shows it with its click handler. */
    public static void tap(Host host, Activity a, int id) {
        assertTrue(Host.texts(a).toString(), host.await(() -> a.findViewById(id) != null && a.findViewById(id).isShown()));
        Host.tap(a.findViewById(id));
        host.settle(a);
    }

    /** A finger on a button of the showing dialog. */
    public static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
            : ((android.app.AlertDialog) d).getButton(which);
        Host.tap(b);
    }

    public static boolean dialogShows() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** Picks the item of the showing list dialog whose text is item (the platform's dialog call). */
    public static void choose(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
            : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The event's detail, opened by tapping its row on Home's Events tab. */
    public static Activity event(Host host, HomeActivity home, String name) {
        tab(host, home, 1);
        tap(host, home, name);
        Activity detail = host.next();
        host.settle(detail);
        return detail;
    }

    /** The screen from finished: the one under it comes back, with from's result if it started from for one. */
    public static void back(Host host, Activity from, Activity to) {
        assertTrue(host.await(from::isFinishing));
        host.screens.get(host.screens.size() - 1).pause().stop().destroy();
        host.screens.remove(host.screens.size() - 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        if (started != null) shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        host.screens.get(host.screens.size() - 1).restart().resume();
        host.settle(to);
    }

    /** The user goes back (the system Back key) from the top screen to the one under it. */
    public static void goBack(Host host, Activity from, Activity to) {
        from.onBackPressed();
        back(host, from, to);
    }
}
