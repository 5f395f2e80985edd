package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.DonorsActivity;
import com.brirorix.instateam.ui.phone.SendMessageViaEmailActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 143: a fundraiser's owner sees who gave and writes to them. */
public class DonorsTest extends Phone {
    Host host;
    String fundraiserId;

    @Before
    public void setUp() {
        host = new Host();
        String[] coach = host.account("coach@example.com", "secret12", "Cora", "Coach");
        String[] fan = host.account("fan@example.com", "secret12", "Finn", "Fan");
        Host.storeLogin(coach, "coach@example.com");
        String teamId = host.post("/team/create", coach, "name", "Hawks", "userType", "3").get("teamId").getAsString();
        fundraiserId = DuesTest.postJson(host, "/team/fundraiser", coach, "{\"teamId\":\"" + teamId + "\",\"title\":\"New kit\","
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\",\"beneficiaryName\":\"Hawks\"}}").get("fundraiserId").getAsString();
        StubServer.setPaymentsApproved(true);
        DuesTest.postJson(host, "/fundraiser/" + fundraiserId + "/pay", fan,
            "{\"amount\":20.0,\"paymentMethod\":\"1\",\"firstName\":\"Finn\",\"lastName\":\"Fan\",\"email\":\"fan@example.com\"}");
        StubServer.setPaymentsApproved(false);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listSupportersAndEmailThem() {
        Intent i = new Intent(host.app, DonorsActivity.class); // as the fundraiser's page opens it
        i.putExtra("DonorsActivity#FUNDRAISER_ID", fundraiserId);
        i.putExtra("DonorsActivity#CURRENCY_SYMBOL", "$");
        i.putExtra("DonorsActivity#PRIVILEGE", 0x7fffffff);
        Activity list = host.start(i);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Finn Fan"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("$20.00"));

        shadowOf(list).clickMenuItem(R.id.menu_icon); // message mode picks those not yet messaged
        host.settle(list);
        list.findViewById(R.id.TextView_send_message).performClick();
        Activity mail = host.next();
        assertTrue(String.valueOf(mail), mail instanceof SendMessageViaEmailActivity);
        assertEquals(fundraiserId, mail.getIntent().getStringExtra("SendMessageViaEmailActivity#ENTITY_ID"));
        assertTrue(mail.getIntent().getStringExtra("SendMessageViaEmailActivity#MEMBER_LIST").contains("fan@example.com"));
    }
}
