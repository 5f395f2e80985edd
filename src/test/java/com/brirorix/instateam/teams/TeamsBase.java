package com.brirorix.instateam.teams;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.HomeActivity;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The signed-in coach on the start's phone, the stand-in server, and the ways a finger reaches the team screens:
 * Home's Teams tab, a team's row and its options, roster rows, dialogs.
 */
@Config(qualifiers = "w411dp-h891dp")
public abstract class TeamsBase extends Phone {
    Host h;
    String[] me;

    @Before
    public void signIn() {
        h = new Host();
        me = h.account("coach@example.com", "pass1234", "Carla", "Coach");
        Host.storeLogin(me, "coach@example.com");
        com.brirorix.instateam.log.PreferenceStore.setHelpScreenShown(true); // the first launch's tips were seen
    }

    @After
    public void stop() {
        h.stop();
    }

    /** A GET to the stand-in server as a session, as the app sends it. */
    JsonObject get(String path, String[] s, String... kv) {
        return h.get(path, s, kv);
    }

    JsonObject team(String teamId) {
        return get("/team/view/v2", me, "teamId", teamId).getAsJsonObject("team");
    }

    /** A team made over the server's API; answers {teamId, teamCode}. */
    String[] makeTeam(String[] s, String name) {
        JsonObject o = h.post("/team/create", s, "name", name, "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "true", "lat", "1.5", "lon", "2.5");
        return new String[] {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
    }

    /** Home, as the launcher opens it for the signed-in user, on its Teams tab. */
    HomeActivity home() {
        h.launch();
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof HomeActivity);
        h.settle(a);
        return (HomeActivity) a;
    }

    /** The team's row on the Teams tab (the part that opens it), scrolled to. */
    View teamRow(HomeActivity home, String name) {
        View page = home.getFragment(0).getView();
        assertTrue(h.await(() -> firstList(page) != null && firstList(page).getAdapter() != null));
        View row = scrollTo(home, firstList(page), name);
        assertNotNull(Host.texts(home).toString(), row);
        return row.findViewById(R.id.root_view_row_search_team);
    }

    /** From Home, a tap on the team's row: the team's screen. */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** From Home, the team's roster row that shows text, tapped: the screen it opens. */
    Activity tapRosterRow(String team, String text) {
        Activity a = openTeam(team);
        Host.tap(scrollTo(a, text));
        Activity m = h.next();
        h.settle(m);
        return m;
    }

    Activity openTeam(String name) {
        Host.tap(teamRow(home(), name));
        Activity a = h.next();
        h.settle(a);
        return a;
    }

    static RecyclerView firstList(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = firstList(((ViewGroup) root).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** A finger on the showing dialog's button (BUTTON_POSITIVE, ...). */
    void press(int which) {
        Dialog d = dialog();
        Host.tap(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
            : ((androidx.appcompat.app.AlertDialog) d).getButton(which));
        h.await(() -> true);
    }

    /** The team's screen, scrolled down to the roster row that shows the text. */
    View scrollTo(Activity a, String text) {
        return scrollTo(a, a.findViewById(R.id.recycler_view_team_detail_list), text);
    }

    View scrollTo(Activity a, RecyclerView list, String text) {
        assertTrue(h.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1));
        h.settle(a);
        for (int i = 0; i < list.getAdapter().getItemCount() && rowWith(list, text) == null; i++) {
            list.scrollToPosition(i); // the user scrolls down the list
            h.await(() -> !list.isLayoutRequested());
        }
        return rowWith(list, text);
    }

    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("|", texts(list.getChildAt(i))).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Picks the labelled item of the options dialog that shows (a dialog's list item, as the platform picks it). */
    static void choose(Activity a, int label) {
        android.widget.ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (a.getString(label).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + a.getString(label) + " in " + Host.texts(a));
    }
}
