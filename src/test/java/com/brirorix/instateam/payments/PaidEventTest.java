package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import org.junit.Test;

/** Job 130: an event manager opens a paid event from the Events tab and deletes it. */
public class PaidEventTest extends CoachWithEvent {
    @Test
    public void openPaidEventAndDeleteIt() {
        Activity detail = openEvent();
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Spring Gala"));

        Host.tap(detail.findViewById(R.id.TextView_options));
        EventsTab.pick(detail.getString(R.string.delete_event));
        EventsTab.tap(host, detail, detail.getString(R.string.delete));
        EventsTab.pick(detail.getResources().getStringArray(R.array.delete_event)[1]); // this event, without notifying
        assertTrue(host.await(detail::isFinishing));
        assertFalse(host.get("/team/schedule/view", coach, "scheduleId", eventId).toString().contains("Spring Gala")); // gone from the server
    }
}
