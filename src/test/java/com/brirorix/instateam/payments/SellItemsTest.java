/*
 * Sells the scarf posted in setUp through the event's sell option: pick it on the item screen,
 * switch the review to cash, then either record the sale or change its quantity. The first test
 * follows the flow to the success screen and back, checking that done and back also close the
 * review. The second stops at the review to check that the total follows the quantity typed in the
 * item's dialog.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AssignSaleItemsActivity;
import com.brirorix.instateam.ui.phone.SalesPaymentActivity;
import com.brirorix.instateam.ui.phone.SalesPaymentReviewActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 138: at the event a manager sells a scarf for cash: pick it, review the total, record the sale. */
public class SellItemsTest extends CoachWithEvent {
    @Before
    public void setUp() {
        DuesTest.postJson(host, "/schedule/" + eventId + "/sale/item", coach,
            "{\"name\":\"Team scarf\",\"price\":12.5,\"quantity\":40,\"active\":true}");
    }

    @Test
    public void sellScarfForCash() {
        Activity detail = openEvent();
        // The sell option must be visible on the event before it is tapped.
        assertTrue(detail.findViewById(R.id.TextView_option_sell).isShown());
        Host.tap(detail.findViewById(R.id.TextView_option_sell));
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof AssignSaleItemsActivity);
        host.settle(pick);
        assertTrue(Host.texts(pick).toString(), Host.texts(pick).contains("Team scarf"));
        // With one item on the list, the first CheckBox_select_item is the scarf's.
        Host.tap(pick.findViewById(R.id.CheckBox_select_item));
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.TextView_assign_action));
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof SalesPaymentReviewActivity);
        host.settle(review);
        // Cash is picked before the total is read, so the amount checked carries no card fee.
        Host.tap(review.findViewById(R.id.TextView_cash));
        host.settle(review);
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("$12.50")); // the total to take, no fees
        Host.tap(review.findViewById(R.id.TextView_assign_action));
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof SalesPaymentActivity);
        assertTrue(Host.texts(pay).toString(), host.await(() -> pay.getString(R.string.success).equals(Host.title(pay))));
        assertFalse(pay.findViewById(R.id.progressBar).isShown()); // the success screen shows no spinner
        Host.tap(pay.findViewById(R.id.Button_done));
        // Done and back unwind past the payment screen to the review.
        EventsTab.back(host, pay, review);
        assertTrue(review.isFinishing()); // the sale is recorded: back to the item list
    }

    /** Cash picked, then two scarves set in the item's edit dialog: the total to take follows the quantity. */
    @Test
    public void cashTotalFollowsQuantity() {
        Host.tap(openEvent().findViewById(R.id.TextView_option_sell));
        Activity pick = host.next();
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.CheckBox_select_item));
        host.settle(pick);
        Host.tap(pick.findViewById(R.id.TextView_assign_action));
        Activity review = host.next();
        host.settle(review);
        Host.tap(review.findViewById(R.id.TextView_cash));
        // Tapping the item's row on the review opens its edit dialog, and the quantity field is
        // read from the latest dialog.
        Host.tap(DuesTest.view(review, "Team scarf"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_quantity)).setText("2");
        DuesTest.tap(review.getString(R.string.save));
        host.settle(review);
        // Two scarves at 12.50 each give 25.00.
        assertTrue(Host.texts(review).toString(), Host.texts(review).contains("$25.00"));
    }
}
