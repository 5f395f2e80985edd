package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddTeamItemActivity;
import com.brirorix.instateam.ui.phone.ManageSubscriptionActivity;
import com.brirorix.instateam.ui.phone.SubscriptionDetailActivity;
import com.brirorix.instateam.ui.phone.TeamItemListActivity;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 110-112: from the team's options, the coach's dues and payment items list; a payment item and a subscription made from it. */
public class DuesTest extends FromHome {
    /** The team's dues and payment items, from its options on the Teams tab (the plan paid, a payee account linked). */
    Activity itemList() {
        host.server.setPlanPaid(teamId);
        linkPayee();
        home();
        Activity list = teamOption(R.string.dues_and_payment_items);
        assertTrue(String.valueOf(list), list instanceof TeamItemListActivity);
        return list;
    }

    /** Job 111 then 110: an admin adds a payment item (a name is asked for first); the team's item list shows it. */
    @Test
    public void addPaymentItemThenListIt() {
        Activity list = itemList();
        tap(list.getString(R.string.create)); // nothing yet: the list offers to create one
        pick(list.getString(R.string.payment_item)); // the one team the coach manages is taken at once
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof AddTeamItemActivity);
        host.settle(add);
        ((EditText) add.findViewById(R.id.EditText_item_price)).setText("25");
        Host.tapBar(add, R.id.menu_save);
        host.settle(add);
        assertTrue(Host.texts(add).toString(), Host.texts(add).contains(add.getString(R.string.enter_item_name)));
        tap(add.getString(R.string.ok));

        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Season dues");
        Host.tapBar(add, R.id.menu_save);
        assertTrue(host.await(add::isFinishing));
        back(host, add, list);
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

    /** Taps the button of the showing dialog that reads label, as a finger does. */
    static void tap(String label) {
        android.view.View b = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (b == null) throw new AssertionError("no button " + label);
        Host.tap(b);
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

    /**
     * Job 112 then 110: an admin adds a monthly subscription (a frequency, then a name for their own category, is asked for
     * first) with an end date; the list shows its category and end date, one that has ended under past ones; then 113: its
     * detail shows the processing fee on its amount.
     */
    @Test
    public void addSubscriptionThenListIt() {
        postJson(host, "/team/subscription/item", coach, "{\"teamIds\":[\"" + teamId + "\"],\"itemName\":\"Spring camp\","
            + "\"amount\":50,\"frequency\":3,\"startDate\":\"2026-03-01\",\"endDate\":\"2026-06-30\"}"); // ended before today
        Activity list = itemList();
        Host.tapBar(list, R.id.menu_add_item);
        pick(list.getString(R.string.subscription));
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof ManageSubscriptionActivity);
        host.settle(add);
        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Monthly fee");
        Host.tap(add.findViewById(R.id.TextView_price));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_email_id)).setText("30");
        tap(add.getString(R.string.button_ok));
        Host.tapBar(add, R.id.menu_save); // no frequency yet
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.select_frequency))));
        tap(add.getString(R.string.ok));

        Host.tap(add.findViewById(R.id.TextView_frequency));
        pick("Monthly");
        Host.tap(add.findViewById(R.id.TextView_category));
        host.settle(add); // the server's categories are offered
        pick(add.getString(R.string.new_category));
        tap(add.getString(R.string.ok)); // no name yet
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.enter_category_name))));
        tap(add.getString(R.string.ok));
        Host.tap(add.findViewById(R.id.TextView_category));
        host.settle(add);
        pick(add.getString(R.string.new_category));
        SubscriptionTest.field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Tournament fees");
        tap(add.getString(R.string.ok));
        Host.tap(add.findViewById(R.id.TextView_start_date));
        tap(add.getString(R.string.ok)); // today
        pickDate(add, R.id.TextView_end_date, 2030, 5, 30);
        Host.tapBar(add, R.id.menu_save);
        assertTrue(Host.texts(add).toString(), host.await(add::isFinishing));
        back(host, add, list);
        assertTrue(Host.texts(list).toString(), shows(host, list, "Monthly fee"));
        assertTrue(Host.texts(list).toString(), shows(host, list, "Monthly   (Tournament fees)"));
        assertTrue(Host.texts(list).toString(), shows(host, list, "Jun 30, 2030 (Sun)"));
        assertTrue(Host.texts(list).toString(), shows(host, list, list.getString(R.string.active_subscriptions) + " (1)"));
        assertTrue(Host.texts(list).toString(), shows(host, list, list.getString(R.string.past_subscriptions) + " (1)"));
        Activity detail = open(list, "Monthly fee"); // its processing fee: 2.9% of 30 + 0.30
        assertTrue(String.valueOf(detail), detail instanceof SubscriptionDetailActivity);
        String fee = ((TextView) detail.findViewById(R.id.TextView_processing_fee)).getText().toString();
        assertTrue(fee, fee.startsWith(detail.getString(R.string.processing_fees) + ": $ 1.17"));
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
