package com.brirorix.instateam.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.google.android.material.tabs.TabLayout;
import org.robolectric.shadows.ShadowDialog;

/** The way to the Events tab from the start, and the taps on its screens, for the event job tests. */
public final class EventsTab {
    private EventsTab() {
    }

    /** From the launcher, with the login stored, to Home; then a tap on the Events tab, which shows its add button. */
    public static HomeActivity open(Host host) {
        com.brirorix.instateam.log.PreferenceStore.setHelpScreenShown(true); // a returning user: the first launch's tips were seen
        host.launch();
        HomeActivity home = (HomeActivity) host.next();
        host.settle(home);
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).view);
        View root = home.getWindow().getDecorView();
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
            android.graphics.Bitmap.Config.ARGB_8888));
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue(host.await(() -> { // frames drawn until the page has slid in; the tab's add button shows for a few seconds
            root.draw(frame);
            return home.findViewById(R.id.fab_add).isShown() && home.getFragment(1).getView().getGlobalVisibleRect(seen) && seen.left == 0;
        }));
        return home;
    }

    /** Taps the event's row on the Events tab (or another event list) and answers the screen it opens. */
    public static Activity openEvent(Host host, Activity list, String name) {
        assertTrue(Host.texts(list).toString(), host.await(() -> view(list, name) != null));
        Host.tap(view(list, name));
        return host.next();
    }

    /** The shown text view that reads text (on screen or in a dialog), or null. */
    public static View view(Activity a, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View hit = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        return hit != null ? hit : find(a.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The list row (a child of a list) that shows text. */
    public static View row(Activity a, String text) {
        View v = view(a, text);
        while (v != null && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView || v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A tap on what reads label on the screen or its showing dialog (a button, a link, a cell). */
    public static void tap(Host host, Activity a, String label) {
        assertTrue(label + " in " + Host.texts(a), host.await(() -> view(a, label) != null));
        Host.tap(view(a, label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen from has finished: to gets its result and comes back to the front. */
    public static void back(Host host, Activity from, Activity to) {
        assertTrue(String.valueOf(from), host.await(from::isFinishing));
        for (int i = host.screens.size() - 1; i >= 0; i--) {
            if (host.screens.get(i).get() == from) host.screens.remove(i).pause().stop().destroy();
        }
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.screens) {
            if (c.get() == to) c.restart().resume();
        }
        host.settle(to);
    }

    /** Picks the entry that reads label in the showing list dialog. */
    public static void pick(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
            : ((android.app.AlertDialog) d).getListView();
        for (int p = 0; p < l.getAdapter().getCount(); p++) {
            if (label.equals(String.valueOf(l.getAdapter().getItem(p)))) {
                l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }
}
