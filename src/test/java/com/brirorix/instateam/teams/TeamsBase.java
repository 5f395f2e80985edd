package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.app.AlertDialog;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.CreateTeamActivity;
import com.brirorix.instateam.ui.phone.InitialActionActivity;
import com.brirorix.instateam.ui.phone.TeamCreateSuccessActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in coach, the stand-in server and the few calls the team and member tests share. */
public abstract class TeamsBase extends Phone {
    Host h;
    String[] me;

    @Before
    public void signIn() {
        h = new Host();
        me = h.account("coach@example.com", "pass1234", "Carla", "Coach");
        Host.storeLogin(me, "coach@example.com");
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

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** The team's detail screen, scrolled down to the roster row that shows the text. */
    View scrollTo(Activity a, String text) {
        return scrollTo(a, a.findViewById(R.id.recycler_view_team_detail_list), text);
    }

    View scrollTo(Activity a, RecyclerView list, String text) {
        assertTrue(h.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1));
        h.settle(a);
        for (int i = 0; i < list.getAdapter().getItemCount() && rowWith(list, text) == null; i++) {
            list.scrollToPosition(i); // the user scrolls down the roster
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

    static java.util.List<String> texts(View v) {
        java.util.List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Picks the labelled item of the options dialog that shows. */
    static void choose(Activity a, int label) {
        android.widget.ListView items = ((android.app.AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (a.getString(label).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + a.getString(label));
    }
}
