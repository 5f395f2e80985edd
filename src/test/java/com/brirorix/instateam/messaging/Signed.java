package com.brirorix.instateam.messaging;

import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;

/** The area's tests start signed in as a coach who made one team; get reads the server back. */
public abstract class Signed extends Phone {
    Host h;
    String[] me;
    String teamId;

    @Before
    public void signIn() {
        h = new Host();
        me = h.account("coach@example.com", "pass1234", "Carla", "Coach");
        Host.storeLogin(me, "coach@example.com");
        teamId = h.post("/team/create", me, "name", "Hornets", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
    }

    @After
    public void stop() {
        h.stop();
    }

    /** A GET to the stand-in server as the signed-in user. */
    JsonObject get(String path, String... kv) {
        try {
            StringBuilder q = new StringBuilder(path);
            for (int i = 0; i < kv.length; i += 2) {
                q.append(i == 0 ? '?' : '&').append(kv[i]).append('=')
                    .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(h.url + q).openConnection();
            c.setRequestProperty("token", me[0]);
            c.setRequestProperty("session", me[1]);
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }
}
