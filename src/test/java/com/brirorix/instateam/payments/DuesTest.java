package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddTeamItemActivity;
import com.brirorix.instateam.ui.phone.ManageSubscriptionActivity;
import com.brirorix.instateam.ui.phone.TeamItemListActivity;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 110-128: dues, payment items and subscriptions. */
public class DuesTest extends CoachWithTeam {
    /** Job 111 then 110: an admin adds a payment item; the team's item list shows it. */
    @Test
    public void addPaymentItemThenListIt() {
        Intent i = new Intent(host.app, AddTeamItemActivity.class);
        i.putExtra("AddTeamItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        i.putExtra("AddTeamItemActivity#IS_PAYMENT_SUPPORTED", false);
        Activity add = host.start(i);
        ((EditText) add.findViewById(R.id.EditText_item_price)).setText("25");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        host.settle(add);
        assertTrue(Host.texts(add).toString(), Host.texts(add).contains(add.getString(R.string.enter_item_name)));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Season dues");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        assertTrue(host.await(add::isFinishing));

        Activity list = host.start(itemList());
        host.settle(list);
        assertTrue(Host.texts(list).toString(), shows(host, list, "Season dues"));
    }

    /** A JSON call to the stand-in server's HTTP API, as a given session (for records with nested parts). */
    static JsonObject postJson(Host host, String path, String[] session, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host.url + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("token", session[0]);
            c.setRequestProperty("session", session[1]);
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return com.google.gson.JsonParser.parseString(new String(c.getInputStream().readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(path, e);
        }
    }

    /** The screen from closes: to gets its result and comes back to the front. */
    static void back(Host host, Activity from, Activity to) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c = null;
        for (org.robolectric.android.controller.ActivityController<? extends Activity> s : host.screens) {
            if (s.get() == to) c = s;
        }
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        c.restart().resume();
        host.settle(to);
    }

    /** The view a user taps to act on a list row that shows text: the row's nearest clickable part. */
    static android.view.View view(Activity a, String text) {
        android.view.View v = textView(a.getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        if (v == null) throw new AssertionError("no row shows " + text);
        return v;
    }

    static android.view.View textView(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = textView(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the button of the showing dialog that reads label. */
    static void tap(String label) {
        android.view.View b = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (b == null) throw new AssertionError("no button " + label);
        b.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    static android.view.View button(android.view.View v, String label) {
        if (v instanceof android.widget.Button && label.equalsIgnoreCase(((android.widget.Button) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = button(((android.view.ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Job 112 then 110: an admin adds a monthly subscription item; the team's item list shows it. */
    @Test
    public void addSubscriptionThenListIt() {
        Intent i = new Intent(host.app, ManageSubscriptionActivity.class); // as the item list's add dialog opens it
        i.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        i.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", "$");
        i.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", "USD");
        i.putExtra("ManageSubscriptionActivity#IS_MULTIPLE_TEAMS_SELECTED", false);
        i.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", false);
        Activity add = host.start(i);
        host.settle(add);
        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Monthly fee");
        add.findViewById(R.id.TextView_price).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_email_id)).setText("30");
        tap(add.getString(R.string.button_ok));
        shadowOf(add).clickMenuItem(R.id.menu_save); // no frequency yet
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.select_frequency))));
        ShadowDialog.getLatestDialog().dismiss();

        add.findViewById(R.id.TextView_frequency).performClick();
        host.await(() -> true);
        android.widget.ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2); // Monthly
        add.findViewById(R.id.TextView_start_date).performClick();
        host.await(() -> true);
        tap(add.getString(R.string.ok));
        shadowOf(add).clickMenuItem(R.id.menu_save);
        assertTrue(Host.texts(add).toString(), host.await(add::isFinishing));

        Activity list = host.start(itemList());
        host.settle(list);
        assertTrue(Host.texts(list).toString(), shows(host, list, "Monthly fee"));
    }

    Intent itemList() {
        Intent l = new Intent(host.app, TeamItemListActivity.class);
        l.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        l.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_NAME", "Hawks");
        l.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", true);
        return l;
    }

    /** Whether the screen shows text, scrolling its lists through as a user would. */
    static boolean shows(Host host, Activity a, String text) {
        if (Host.texts(a).contains(text)) return true;
        java.util.List<androidx.recyclerview.widget.RecyclerView> lists = new java.util.ArrayList<>();
        find(a.getWindow().getDecorView(), lists);
        for (androidx.recyclerview.widget.RecyclerView rv : lists) {
            for (int p = 0; rv.getAdapter() != null && p < rv.getAdapter().getItemCount(); p++) {
                rv.scrollToPosition(p);
                host.await(() -> true);
                if (Host.texts(a).contains(text)) return true;
            }
        }
        return false;
    }

    static void find(android.view.View v, java.util.List<androidx.recyclerview.widget.RecyclerView> out) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) out.add((androidx.recyclerview.widget.RecyclerView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) find(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
