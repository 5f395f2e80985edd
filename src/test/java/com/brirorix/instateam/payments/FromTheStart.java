package com.brirorix.instateam.payments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The coach's way from the start to the fundraiser, survey and track item screens: launched signed in, Home's tabs, rows and buttons tapped. */
abstract class FromTheStart extends CoachWithTeam {
    Activity home;

    /** Launched with the stored login: Home, on its Teams tab. */
    Activity home() {
        PreferenceStore.setHelpScreenShown(true); // the phone has shown its first-launch tips before
        host.launch();
        home = host.next();
        host.settle(home);
        return home;
    }

    /** A fundraiser of the coach's team with the given fields, made over the server's API; its id. */
    String fundraiser(String fields) {
        return postJson("/team/fundraiser", "{\"teamId\":\"" + teamId + "\"," + fields + "}").get("fundraiserId").getAsString();
    }

    /** From the start: the Teams tab offers the team's fundraisers; "view fundraisers" opens their list. */
    Activity fundraiserList() {
        home();
        tapIn(R.id.Button_view_fundraiser);
        Activity list = host.next();
        host.settle(list);
        return list;
    }

    /** The fundraiser list's row that shows title: the fundraiser's page. */
    Activity fundraiserPage(String title) {
        Activity page = open(fundraiserList(), title);
        host.settle(page);
        return page;
    }

    /** The screen from closes: to gets its result and comes back to the front. */
    void back(Activity from, Activity to) {
        for (ActivityController<? extends Activity> c : host.screens) {
            if (c.get() != to) continue;
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
            c.restart().resume();
        }
        host.settle(to);
    }

    /** From the start: the Messages tab, its Surveys button. */
    Activity surveyTab() {
        home();
        tab(2);
        Host.tap(home.findViewById(R.id.TextView_top_button2));
        host.settle(home);
        return home;
    }

    /** A finger on Home's tab i. */
    void tab(int i) {
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(i).view);
        host.settle(home);
    }

    /** Taps the row showing text (its nearest clickable part), the lists scrolled to it as a user does; the screen it opens. */
    Activity open(Activity a, String text) {
        Host.tap(row(a, text));
        return host.next();
    }

    /** The nearest clickable part of the row showing text, scrolled into view. */
    View row(Activity a, String text) {
        View v = rowOrNull(a, text);
        assertNotNull("no row shows " + text + ": " + Host.texts(a), v);
        return v;
    }

    /** The list item (a list's own row) showing text, scrolled into view. */
    View item(Activity a, String text) {
        View v = row(a, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    View rowOrNull(Activity a, String text) {
        View v = textOrNull(a, text);
        while (v != null && !v.isClickable() && !(v.getParent() instanceof RecyclerView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** The text view showing text, on the screen (or the dialog that shows) or in its lists, scrolled into view. */
    View textOrNull(Activity a, String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : a.getWindow().getDecorView(); // a dialog's, while one shows
        View v = find(root, text);
        for (RecyclerView rv : lists(root, new ArrayList<>())) {
            for (int p = 0; v == null && rv.getAdapter() != null && p < rv.getAdapter().getItemCount(); p++) {
                rv.scrollToPosition(p);
                host.await(() -> !rv.isLayoutRequested());
                v = find(rv, text);
            }
        }
        return v;
    }

    static List<RecyclerView> lists(View v, List<RecyclerView> out) {
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Whether the screen shows text, its lists scrolled through as a user does. */
    boolean shows(Activity a, String text) {
        return textOrNull(a, text) != null;
    }

    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the button that reads label in the dialog that shows. */
    void button(String label) {
        assertTrue(host.await(() -> dialog() != null));
        View b = buttonIn(dialog().getWindow().getDecorView(), label);
        assertNotNull("no button " + label + " in " + Host.texts(dialog().getWindow().getDecorView()), b);
        Host.tap(b);
    }

    /** Picks the item that reads label from the list dialog that shows. */
    void pick(String label) {
        assertTrue(host.await(() -> dialog() instanceof AlertDialog));
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) if (label.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
    }

    /** Taps the view of the dialog that shows. */
    void tapIn(int id) {
        assertTrue(host.await(() -> dialog() != null && dialog().findViewById(id) != null));
        Host.tap(dialog().findViewById(id));
    }

    static View buttonIn(View v, String label) {
        if (v instanceof Button && v.isShown() && label.equalsIgnoreCase(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = buttonIn(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /** A JSON call to the stand-in server's HTTP API as the coach, for data the test doesn't make by hand. */
    JsonObject postJson(String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(host.url + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("token", coach[0]);
            c.setRequestProperty("session", coach[1]);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(path, e);
        }
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
