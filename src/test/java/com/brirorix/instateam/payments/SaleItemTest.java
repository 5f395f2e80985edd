/*
 * Drives an event's sale-item list through the UI against the scarf posted in setUp. One test
 * flips the scarf's active state and checks that the toggle's confirm text changes. The other adds
 * two more items and deletes two of the three by their rows' delete icons. Each step waits with
 * host.settle or host.await before reading the screen, since the list reloads after each change.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.EventsTab;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SaleItemListActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 137: an event manager sees the event's sale items and deactivates one. */
public class SaleItemTest extends CoachWithEvent {
    @Before
    public void setUp() {
        // Posted over the API before each test, so every test starts with one active scarf in the
        // list.
        DuesTest.postJson(host, "/schedule/" + eventId + "/sale/item", coach,
            "{\"name\":\"Team scarf\",\"price\":12.5,\"quantity\":40,\"active\":true}");
    }

    @Test
    public void listSaleItemsAndDeactivateOne() {
        Activity list = option(openEvent(), R.string.add_remove_sale_items);
        assertTrue(String.valueOf(list), list instanceof SaleItemListActivity);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Team scarf"));

        Host.tap(list.findViewById(R.id.ImageView_toggle));
        // The deactivate prompt proves the item was active before the tap.
        assertTrue(host.await(() -> Host.texts(list).contains(list.getString(R.string.deactivate_item_confirm_msg))));
        // Confirming with yes makes the change, and host.settle lets the list reload before the
        // second toggle.
        EventsTab.tap(host, list, list.getString(R.string.yes));
        host.settle(list);
        Host.tap(list.findViewById(R.id.ImageView_toggle)); // the reloaded item is now inactive
        assertTrue(Host.texts(list).toString(),
            host.await(() -> Host.texts(list).contains(list.getString(R.string.activate_item_confirm_msg))));
    }

    /** Two of three items deleted one after the other, the top one first: the list keeps the third alone. */
    @Test
    public void deleteTwoItemsInTurn() {
        DuesTest.postJson(host, "/schedule/" + eventId + "/sale/item", coach, "{\"name\":\"Water bottle\",\"price\":3,\"quantity\":20,\"active\":true}");
        DuesTest.postJson(host, "/schedule/" + eventId + "/sale/item", coach, "{\"name\":\"Team cap\",\"price\":8,\"quantity\":20,\"active\":true}");
        Activity list = option(openEvent(), R.string.add_remove_sale_items);
        for (String name : new String[] {"Team scarf", "Water bottle"}) {
            assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, name));
            // EventsTab.row narrows the lookup to the named item's row, so the delete icon tapped
            // belongs to that item and not to the first row on screen.
            Host.tap(EventsTab.row(list, name).findViewById(R.id.ImageView_delete_item));
            EventsTab.tap(host, list, list.getString(R.string.delete));
            host.settle(list);
        }
        assertFalse(Host.texts(list).toString(), Host.texts(list).contains("Water bottle"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Team cap"));
    }
}
