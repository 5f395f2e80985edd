/*
 * Seeds two paid members on the event over the API, then uses the member search screen three ways:
 * an empty term is refused, a miss shows the no-members text, and a partial match shows a single
 * row. It then switches to send mode, picks the row, e-mails the member and returns, and finally
 * opens the found member's ticket. The search text, mode and checkbox state all live on the one
 * search screen, so the steps must run in this order.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SearchMemberActivity;
import com.brirorix.instateam.ui.phone.SendMessageViaEmailActivity;
import com.brirorix.instateam.ui.phone.TicketDetailActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 135 (and the way into 132): search a paid event's two members, find one, e-mail them picked by their row, and open their ticket. */
public class SearchMemberTest extends CoachWithEvent {
    @Before
    public void setUp() {
        // Two members are posted so that the search for Pat can show it leaves the other out; the
        // e-mail given here is what the ticket screen is opened with at the end.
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
        // An empty term raises a prompt dialog instead of a search, and OK clears it before a term
        // is typed.
        Host.tap(search.findViewById(R.id.TextView_search_action)); // nothing typed
        assertTrue(Host.texts(search).toString(), host.await(() -> Host.texts(search).contains(search.getString(R.string.enter_search_term))));
        EventsTab.tap(host, search, search.getString(R.string.ok));

        ((EditText) search.findViewById(R.id.EditText_search_term)).setText("Zed");
        Host.tap(search.findViewById(R.id.TextView_search_action));
        // A term that matches no one shows the no-members text that was absent before any search.
        assertTrue(Host.texts(search).toString(), host.await(() -> Host.texts(search).contains(none)));
        ((EditText) search.findViewById(R.id.EditText_search_term)).setText("Pat");
        Host.tap(search.findViewById(R.id.TextView_search_action));
        assertTrue(Host.texts(search).toString(), host.await(() -> DuesTest.shows(host, search, "Pat Parker")));
        assertFalse(Host.texts(search).toString(), DuesTest.shows(host, search, "Sky Stone")); // the other member doesn't match

        Host.tapBar(search, R.id.menu_icon); // send mode: the send bar replaces the search, each row shows its box
        Host.tap((View) EventsTab.view(search, "Pat Parker").getParent()); // a finger on the row's centre picks Pat
        // Waits until the row tap has checked the box; the lookup finds the first CheckBox_member,
        // which is Pat's since only one row is listed.
        assertTrue(host.await(((CheckBox) search.findViewById(R.id.CheckBox_member))::isChecked));
        Host.tap(search.findViewById(R.id.TextView_send_message));
        Activity mail = host.next();
        assertTrue(String.valueOf(mail), mail instanceof SendMessageViaEmailActivity);
        ((EditText) mail.findViewById(R.id.EditText_subject)).setText("Gala");
        ((EditText) mail.findViewById(R.id.EditText_message)).setText("Doors open at 11.");
        Host.tapBar(mail, R.id.menu_icon);
        assertTrue(host.await(() -> EventsTab.view(mail, search.getString(R.string.msg_sent_success)) != null));
        EventsTab.tap(host, mail, search.getString(R.string.ok));
        // Coming back from the sent message leaves send mode, so the checks below see the search
        // field again and no send controls.
        EventsTab.back(host, mail, search);
        assertTrue(search.findViewById(R.id.EditText_search_term).isShown()); // out of send mode
        assertFalse(search.findViewById(R.id.TextView_send_message).isShown() || search.findViewById(R.id.CheckBox_member).isShown());
        EventsTab.tap(host, search, "Pat Parker");
        Activity ticket = host.next();
        assertTrue(String.valueOf(ticket), ticket instanceof TicketDetailActivity);
        // The ticket screen is keyed by the member's e-mail, so the extra must equal the address
        // posted in setUp.
        assertEquals("pat@example.com", ticket.getIntent().getStringExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL"));
    }
}
