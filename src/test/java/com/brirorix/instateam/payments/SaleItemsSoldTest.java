/*
 * Adds two items through the add screen, including one save refused for a blank name, then sells
 * both from the event's sell option. It checks the review's card totals, switches to cash and
 * expects the payment screen's success title. The add helper leaves the caller on the add screen,
 * so each call is followed by EventsTab.back to the list.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddSaleItemActivity;
import com.brirorix.instateam.ui.phone.SalesPaymentActivity;
import com.brirorix.instateam.ui.phone.SalesPaymentReviewActivity;
import java.util.List;
import org.junit.Test;

/** Jobs 137-138: a manager adds two sale items to the paid event, then sells both; the review totals their prices. */
public class SaleItemsSoldTest extends CoachWithEvent {
    @Test
    public void addTwoSaleItemsAndSellThem() {
        Activity detail = openEvent();
        Activity list = option(detail, R.string.add_remove_sale_items);
        Activity add = add(list, "", "12.5"); // no name yet
        // The blank-name save raises a prompt instead of closing; after OK the same screen stays
        // open with the price kept, so only the name is typed before saving again.
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(add.getString(R.string.enter_item_name))));
        EventsTab.tap(host, add, add.getString(R.string.ok));
        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Team scarf");
        Host.tapBar(add, R.id.menu_save);
        EventsTab.back(host, add, list);
        EventsTab.back(host, add(list, "Cap", "8"), list);
        // Prices come back with two decimals: 12.5 shows as $12.50 and 8 as $8.00.
        assertTrue(Host.texts(list).toString(), Host.texts(list).containsAll(List.of("Team scarf", "$12.50", "Cap", "$8.00")));
        Host.tapBar(list, android.R.id.home);
        EventsTab.back(host, list, detail);

        Host.tap(detail.findViewById(R.id.TextView_option_sell));
        Activity pick = host.next();
        host.settle(pick);
        for (String item : new String[] {"Team scarf", "Cap"}) Host.tap(EventsTab.row(pick, item).findViewById(R.id.CheckBox_select_item));
        Host.tap(pick.findViewById(R.id.TextView_assign_action));
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof SalesPaymentReviewActivity);
        // The subtotal is 12.50 + 8.00 = 20.50, and adding the 0.89 shown gives 21.39.
        assertTrue(Host.texts(review).toString(), host.await(() -> Host.texts(review).containsAll(List.of("$20.50", "$0.89", "$21.39")))); // by card: the fee on top
        Host.tap(review.findViewById(R.id.TextView_cash));
        host.settle(review);
        Host.tap(review.findViewById(R.id.TextView_assign_action));
        Activity pay = host.next();
        assertTrue(String.valueOf(pay), pay instanceof SalesPaymentActivity);
        assertTrue(Host.texts(pay).toString(), host.await(() -> pay.getString(R.string.success).equals(Host.title(pay))));
    }

    /** The list's add button, the item's name and price typed, the bar's save: the add screen. */
    Activity add(Activity list, String name, String price) {
        // The bar's menu icon on the list opens the add screen; the helper checks its type before
        // typing, and the caller checks what the save tap leads to.
        Host.tapBar(list, R.id.menu_icon);
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof AddSaleItemActivity);
        host.settle(add);
        ((EditText) add.findViewById(R.id.EditText_item_name)).setText(name);
        ((EditText) add.findViewById(R.id.EditText_item_price)).setText(price);
        Host.tapBar(add, R.id.menu_save);
        return add;
    }
}
