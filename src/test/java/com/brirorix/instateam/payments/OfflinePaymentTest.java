package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddPaymentActivity;
import com.brirorix.instateam.ui.phone.PurchasedItemDetailActivity;
import org.junit.Test;

/** Job 118: a coach corrects the amount of a member's recorded cash payment, then deletes the entry. */
public class OfflinePaymentTest extends CoachWithTeam {
    @Test
    public void editThenDeletePaymentEntry() {
        DuesTest.postJson(host, "/team/member/payment/item/add", coach, "{\"teamId\":\"" + teamId
            + "\",\"memberId\":\"m7\",\"name\":\"Season dues\",\"price\":40,\"quantity\":1,\"payments\":[{\"paymentId\":\"p1\","
            + "\"amount\":20,\"date\":\"2026-12-01\",\"method\":\"Cash\",\"paymentMethod\":2}]}");
        String itemId = host.get("/team/member/payment/items", coach, "teamId", teamId, "memberId", "m7").toString()
            .replaceAll(".*\"memberPaymentItemId\":\"(\\w+)\".*", "$1");
        Intent i = new Intent(host.app, PurchasedItemDetailActivity.class); // as the member's dues list opens it
        i.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID", itemId);
        i.putExtra("PurchasedItemDetailActivity#STRING_EXTRA_CURRENCY_SYMBOL", "$");
        i.putExtra("PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", true);
        i.putExtra("PurchasedItemDetailActivity#TEAM_ID", teamId);
        i.putExtra("PurchasedItemDetailActivity#MEMBER_ID", "m7");
        Activity detail = host.start(i);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), DuesTest.shows(host, detail, "$ 20.00"));
        DuesTest.view(detail, "$ 20.00").performClick();
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof AddPaymentActivity);
        host.settle(edit);
        ((EditText) edit.findViewById(R.id.EditText_payment_amount)).setText("25");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        host.settle(edit);
        assertTrue(Host.texts(edit).toString(), Host.texts(edit).contains(edit.getString(R.string.payment_updated_successfully)));
        DuesTest.tap(edit.getString(android.R.string.ok));
        assertTrue(payments(itemId), payments(itemId).contains("\"amount\":25.0"));

        DuesTest.back(host, edit, detail); // the item reloads with the corrected entry
        DuesTest.view(detail, "$ 25.00").performClick();
        Activity again = host.next();
        host.settle(again);
        shadowOf(again).clickMenuItem(R.id.menu_delete);
        DuesTest.tap(again.getString(R.string.yes));
        assertTrue(Host.texts(again).toString(), host.await(() -> Host.texts(again).contains(again.getString(R.string.payment_deleted_successfully))));
        assertTrue(payments(itemId), payments(itemId).equals("[]"));
    }

    String payments(String itemId) {
        return String.valueOf(host.get("/team/member/payment/item/details", coach, "memberPaymentItemId", itemId)
            .getAsJsonObject("item").get("payments"));
    }
}
