package com.brirorix.instateam.payments;

import org.junit.Before;

/** The coach's team has an event "Gala". */
abstract class CoachWithEvent extends CoachWithTeam {
    String eventId;

    @Before
    public void createEvent() {
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "title", "Gala").get("scheduleId").getAsString();
    }
}
