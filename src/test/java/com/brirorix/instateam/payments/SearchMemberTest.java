package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SearchMemberActivity;
import com.brirorix.instateam.ui.phone.TicketDetailActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 135 (and the way into 132): search a paid event's members and open one's ticket. */
public class SearchMemberTest extends CoachWithEvent {
    @Before
    public void setUp() {
        DuesTest.postJson(host, "/schedule/" + eventId + "/paid/member", coach,
            "{\"member\":{\"firstName\":\"Pat\",\"lastName\":\"Parker\",\"email\":\"pat@example.com\",\"ticketCount\":2},\"notify\":false}");
    }

    @Test
    public void searchMemberAndOpenTicket() {
        Intent i = new Intent(host.app, SearchMemberActivity.class); // as the paid event's options open it
        i.putExtra("SearchMemberActivity#EVENT_ID", eventId);
        i.putExtra("SearchMemberActivity#PAYMENT_GATEWAY", 1);
        Activity search = host.start(i);
        host.settle(search);
        search.findViewById(R.id.TextView_search_action).performClick(); // nothing typed
        assertTrue(Host.texts(search).toString(), host.await(() -> Host.texts(search).contains(search.getString(R.string.enter_search_term))));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) search.findViewById(R.id.EditText_search_term)).setText("Pat");
        search.findViewById(R.id.TextView_search_action).performClick();
        assertTrue(Host.texts(search).toString(), host.await(() -> DuesTest.shows(host, search, "Pat Parker")));
        DuesTest.view(search, "Pat Parker").performClick();
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        assertEquals("pat@example.com", ticket.getIntent().getStringExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL"));
    }
}
