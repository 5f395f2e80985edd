package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SaleItemListActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 137: an event manager sees the event's sale items and deactivates one. */
public class SaleItemTest extends CoachWithEvent {
    @Before
    public void setUp() {
        DuesTest.postJson(host, "/schedule/" + eventId + "/sale/item", coach,
            "{\"name\":\"Team scarf\",\"price\":12.5,\"quantity\":40,\"active\":true}");
    }

    @Test
    public void listSaleItemsAndDeactivateOne() {
        Intent i = new Intent(host.app, SaleItemListActivity.class); // as the paid event's options open it
        i.putExtra("SaleItemListActivity#EVENT_ID", eventId);
        Activity list = host.start(i);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Team scarf"));

        list.findViewById(R.id.ImageView_toggle).performClick();
        assertTrue(host.await(() -> Host.texts(list).contains(list.getString(R.string.deactivate_item_confirm_msg))));
        DuesTest.tap(list.getString(R.string.yes));
        host.settle(list);
        list.findViewById(R.id.ImageView_toggle).performClick(); // the reloaded item is now inactive
        assertTrue(Host.texts(list).toString(),
            host.await(() -> Host.texts(list).contains(list.getString(R.string.activate_item_confirm_msg))));
    }
}
