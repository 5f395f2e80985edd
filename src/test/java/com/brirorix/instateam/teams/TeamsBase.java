package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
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
import com.google.gson.JsonParser;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
        try {
            StringBuilder q = new StringBuilder(path);
            for (int i = 0; i < kv.length; i += 2) {
                q.append(i == 0 ? '?' : '&').append(kv[i]).append('=')
                    .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(h.url + q).openConnection();
            c.setRequestProperty("token", s[0]);
            c.setRequestProperty("session", s[1]);
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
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
}
