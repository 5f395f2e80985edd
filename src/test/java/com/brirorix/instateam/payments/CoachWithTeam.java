package com.brirorix.instateam.payments;

import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import org.junit.After;
import org.junit.Before;

/** A coach signed in with a team "Hawks" on the stand-in server; the host is started before each test and stopped after. */
abstract class CoachWithTeam extends Phone {
    Host host;
    String[] coach;
    String teamId;

    @Before
    public void startHostWithCoachAndTeam() {
        host = new Host();
        coach = host.account("coach@example.com", "secret12", "Cora", "Coach");
        Host.storeLogin(coach, "coach@example.com");
        teamId = host.post("/team/create", coach, "name", "Hawks", "userType", "3").get("teamId").getAsString();
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
