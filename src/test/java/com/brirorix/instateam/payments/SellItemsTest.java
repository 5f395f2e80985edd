package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AssignSaleItemsActivity;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import com.brirorix.instateam.ui.phone.SalesPaymentActivity;
import com.brirorix.instateam.ui.phone.SalesPaymentReviewActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 138: at the event a manager sells a scarf for cash: pick it, review the total, record the sale. */
public class SellItemsTest extends CoachWithTeam {
    String eventId;

    @Before
    public void setUp() {
        eventId = DuesTest.postJson(host, "/team/schedule/create", coach, "{\"teamId\":\"" + teamId + "\",\"scheduleName\":\"Spring Gala\","
            + "\"paid\":true,\"paymentInfo\":{\"currencySymbol\":\"$\",\"payeeInfo\":{\"paymentGateway\":1}}}").get("scheduleId").getAsString();
        DuesTest.postJson(host, "/schedule/" + eventId + "/sale/item", coach,
            "{\"name\":\"Team scarf\",\"price\":12.5,\"quantity\":40,\"active\":true}");
    }

    @Test
    public void sellScarfForCash() {
        Intent i = new Intent(host.app, PaidEventDetailActivity.class); // as a paid event's row in the schedule opens it
        i.putExtra("PaidEventDetailActivity#EVENT_ID", eventId);
        i.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", "$");
        i.putExtra("PaidEventDetailActivity#TEAM_NAME", "Hawks");
        i.putExtra("PaidEventDetailActivity#PRIVILEGE", 0x7fffffff);
        Activity detail = host.start(i);
        host.settle(detail);
        assertTrue(detail.findViewById(R.id.TextView_option_sell).isShown());
        detail.findViewById(R.id.TextView_option_sell).performClick();
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof AssignSaleItemsActivity);
        host.settle(pick);
        assertTrue(Host.texts(pick).toString(), Host.texts(pick).contains("Team scarf"));
        pick.findViewById(R.id.CheckBox_select_item).performClick();
        host.settle(pick);
        pick.findViewById(R.id.TextView_assign_action).performClick();
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof SalesPaymentReviewActivity);
        host.settle(review);
        review.findViewById(R.id.TextView_cash).performClick();
        host.settle(review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("$12.50")); // the total to take, no fees
        review.findViewById(R.id.TextView_assign_action).performClick();
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof SalesPaymentActivity);
        assertTrue(Host.texts(pay).toString(), host.await(() -> pay.getString(R.string.success).equals(Host.title(pay))));
        pay.findViewById(R.id.Button_done).performClick();
        DuesTest.back(host, pay, review);
        assertTrue(review.isFinishing()); // the sale is recorded: back to the item list
    }
}
