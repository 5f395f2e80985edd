package com.brirorix.instateam.events;

import static org.junit.Assert.assertFalse;

import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.stubserver.StubServer;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;

/** The events tests start signed in as a coach who made the team Hawks; the server's records are read back. */
public abstract class Coach extends Phone {
    protected Host host;
    protected String[] coach;
    protected String teamId;

    @Before
    public void signIn() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a phone's spinner: no callback for the same item
        host = new Host();
        coach = host.account("coach@example.com", "pw123456", "Cora", "Coach");
        Host.storeLogin(coach, "coach@example.com");
        teamId = host.post("/team/create", coach, "name", "Hawks", "userType", "3", "sport", "Soccer").get("teamId").getAsString();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** An event of the team on date, made on the server with the fields given; answers its id. */
    protected String event(String date, String... kv) {
        String[] all = new String[kv.length + 4];
        System.arraycopy(new String[] {"teamId", teamId, "date", date}, 0, all, 0, 4);
        System.arraycopy(kv, 0, all, 4, kv.length);
        return host.post("/team/schedule/create", coach, all).get("scheduleId").getAsString();
    }

    /** A player added to the team on the server; answers the member id. */
    protected String addPlayer(String first, String last) {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", first, "lastName", last);
        return last("member").get("id").getAsString();
    }

    /** The records of a kind the stand-in server stored from the app's requests. */
    @SuppressWarnings("unchecked")
    protected List<JsonObject> records(String kind) {
        try {
            Method all = StubServer.class.getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            synchronized (host.server) {
                return new ArrayList<>((List<JsonObject>) all.invoke(host.server, kind));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected JsonObject last(String kind) {
        List<JsonObject> r = records(kind);
        assertFalse("nothing stored as " + kind, r.isEmpty());
        return r.get(r.size() - 1);
    }
}
