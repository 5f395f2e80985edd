/*
 * Tests the fundraiser owner's donor screens. setUp records one approved $20 donation from a
 * second account. The test then follows the fundraiser page's donor count to the donor list and on
 * to the email screen, checking the extras that screen is started with.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.DonorsActivity;
import com.brirorix.instateam.ui.phone.SendMessageViaEmailActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 143: a fundraiser's owner sees who gave and writes to them. */
public class DonorsTest extends FromTheStart {
    String fundraiserId;

    @Before
    public void setUp() {
        String[] fan = host.account("fan@example.com", "secret12", "Finn", "Fan");
        // The fundraiser's goal is 500, and the test finds it only by its title.
        fundraiserId = fundraiser("\"title\":\"New kit\",\"contactInfo\":{\"name\":\"Cora Coach\",\"email\":\"coach@example.com\"},\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\",\"beneficiaryName\":\"Hawks\"}");
        // The switch is on only for this one payment so the donation is taken as approved, and it
        // is turned off right after.
        StubServer.setPaymentsApproved(true);
        // The names and email given here are what the list later shows as Finn Fan and what the
        // email screen gets among its recipients.
        host.post("/fundraiser/" + fundraiserId + "/pay", fan, "amount", "20", "paymentMethod", "1", "firstName", "Finn",
            "lastName", "Fan", "email", "fan@example.com");
        StubServer.setPaymentsApproved(false);
    }

    @Test
    public void listSupportersAndEmailThem() {
        Activity page = fundraiserPage("New kit");
        // One approved donation gives a donor count of 1.
        assertEquals("1", ((TextView) page.findViewById(R.id.TextView_total_donors)).getText().toString());
        Host.tap(page.findViewById(R.id.LinearLayout_donors_container));
        Activity list = host.next();
        assertTrue(String.valueOf(list), list instanceof DonorsActivity);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), shows(list, "Finn Fan"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("$20.00"));

        Host.tapBar(list, R.id.menu_icon); // message mode picks those not yet messaged
        // Settling lets the list redraw in message mode before its send button is tapped.
        host.settle(list);
        Host.tap(list.findViewById(R.id.TextView_send_message));
        Activity mail = host.next();
        assertTrue(String.valueOf(mail), mail instanceof SendMessageViaEmailActivity);
        // The email screen is tied to this fundraiser by its id.
        assertEquals(fundraiserId, mail.getIntent().getStringExtra("SendMessageViaEmailActivity#ENTITY_ID"));
        assertTrue(mail.getIntent().getStringExtra("SendMessageViaEmailActivity#MEMBER_LIST").contains("fan@example.com"));
    }
}
