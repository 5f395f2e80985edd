package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SearchMemberActivity;
import com.brirorix.instateam.ui.phone.TicketDetailActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 135 (and the way into 132): search a paid event's two members, find one and open their ticket. */
public class SearchMemberTest extends CoachWithEvent {
    @Before
    public void setUp() {
        DuesTest.postJson(host, "/schedule/" + eventId + "/paid/member", coach,
            "{\"member\":{\"firstName\":\"Pat\",\"lastName\":\"Parker\",\"email\":\"pat@example.com\",\"ticketCount\":2},\"notify\":false}");
        DuesTest.postJson(host, "/schedule/" + eventId + "/paid/member", coach,
            "{\"member\":{\"firstName\":\"Sky\",\"lastName\":\"Stone\",\"email\":\"sky@example.com\",\"ticketCount\":1},\"notify\":false}");
    }

    @Test
    public void searchMemberAndOpenTicket() {
        Activity search = option(openEvent(), R.string.send_message_via_email);
        assertTrue(String.valueOf(search), search instanceof SearchMemberActivity);
        String none = search.getString(R.string.no_members_found);
        assertFalse(Host.texts(search).toString(), Host.texts(search).contains(none)); // nothing searched yet
        Host.tap(search.findViewById(R.id.TextView_search_action)); // nothing typed
        assertTrue(Host.texts(search).toString(), host.await(() -> Host.texts(search).contains(search.getString(R.string.enter_search_term))));
        EventsTab.tap(host, search, search.getString(R.string.ok));

        ((EditText) search.findViewById(R.id.EditText_search_term)).setText("Zed");
        Host.tap(search.findViewById(R.id.TextView_search_action));
        assertTrue(Host.texts(search).toString(), host.await(() -> Host.texts(search).contains(none)));
        ((EditText) search.findViewById(R.id.EditText_search_term)).setText("Pat");
        Host.tap(search.findViewById(R.id.TextView_search_action));
        assertTrue(Host.texts(search).toString(), host.await(() -> DuesTest.shows(host, search, "Pat Parker")));
        assertFalse(Host.texts(search).toString(), DuesTest.shows(host, search, "Sky Stone")); // the other member doesn't match
        EventsTab.tap(host, search, "Pat Parker");
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        assertEquals("pat@example.com", ticket.getIntent().getStringExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL"));
    }
}
