package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddItemsInMemberAccount;
import com.brirorix.instateam.ui.phone.PurchasedItemDetailActivity;
import com.brirorix.instateam.ui.phone.ViewPurchasedItemActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 116-117: a coach assigns a team item to a member, edits a member's dues item and deletes it. */
public class MemberItemTest extends CoachWithTeam {
    @Before
    public void setUp() {
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", "m7",
            "name", "Season dues", "price", "40", "dueAmount", "40", "quantity", "1");
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", "m7",
            "name", "Camp fee", "price", "90", "dueAmount", "90", "quantity", "1");
    }

    String items() {
        return host.get("/team/member/payment/items", coach, "teamId", teamId, "memberId", "m7").toString();
    }

    Activity memberItems() {
        Intent i = new Intent(host.app, ViewPurchasedItemActivity.class); // as the roster's "dues and payments" opens it
        i.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        i.putExtra("ViewPurchasedItemActivity#TEAM_NAME", "Hawks");
        i.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", "m7");
        i.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME", "Pat Parent");
        i.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", true);
        Activity list = host.start(i);
        host.settle(list);
        return list;
    }

    /** Job 116: from the member's dues, a team item not yet theirs is picked and assigned with its quantity. */
    @Test
    public void assignTeamItemToMember() {
        DuesTest.postJson(host, "/team/payment/item/add", coach, "{\"teamId\":\"" + teamId + "\",\"name\":\"Jersey\",\"price\":30}");
        Activity list = memberItems();
        shadowOf(list).clickMenuItem(R.id.menu_add_item);
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof AddItemsInMemberAccount);
        host.settle(add); // the team's items the member lacks are offered
        android.view.View pick = DuesTest.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jersey");
        while (!pick.hasOnClickListeners()) pick = (android.view.View) pick.getParent();
        pick.performClick();
        host.settle(add);
        ((EditText) add.findViewById(R.id.EditText_team_item_qty)).setText("2");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        String done = add.getString(R.string.item_added_successfully);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(done)));
        JsonObject jersey = null;
        for (com.google.gson.JsonElement e : host.get("/team/member/payment/items", coach, "teamId", teamId, "memberId", "m7")
                .getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("name").getAsString().equals("Jersey")) jersey = e.getAsJsonObject();
        }
        assertTrue(items(), jersey != null && jersey.get("quantity").getAsInt() == 2);
    }

    /** Job 117: quantity and discount saved to the member's item; then the item deleted. */
    @Test
    public void editThenDeleteMemberItem() {
        Activity list = memberItems();
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Season dues"));
        list.findViewById(R.id.TextView_view_item_details).performClick();
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof PurchasedItemDetailActivity);
        host.settle(detail);
        String itemId = detail.getIntent().getStringExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID");
        ((EditText) detail.findViewById(R.id.EditText_team_item_qty)).setText("0"); // no quantity: not saved
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        String noQty = detail.getString(R.string.please_enter_qty);
        assertTrue(Host.texts(detail).toString(), host.await(() -> Host.texts(detail).contains(noQty)));
        DuesTest.tap(detail.getString(android.R.string.ok));
        ((EditText) detail.findViewById(R.id.EditText_team_item_qty)).setText("2");
        detail.findViewById(R.id.RadioButton_amount).performClick(); // a discount in money, not percent
        ((EditText) detail.findViewById(R.id.EditText_discount)).setText("5");
        assertTrue(Host.texts(detail).toString(), String.join("|", Host.texts(detail)).contains(" 75.00"));
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        host.settle(detail);
        JsonObject item = host.get("/team/member/payment/item/details", coach, "memberPaymentItemId", itemId)
            .getAsJsonObject("item");
        assertEquals(item.toString(), 2, item.get("quantity").getAsInt());
        assertEquals(item.toString(), 5.0, item.get("discount").getAsDouble(), 0.001);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.item_updated_successfully)));
        DuesTest.tap(detail.getString(android.R.string.ok));

        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        DuesTest.tap(detail.getString(R.string.yes));
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.item_deleted_successfully)));
        DuesTest.tap(detail.getString(android.R.string.ok));
        assertTrue(detail.isFinishing());
        assertTrue(items().contains("Camp fee")); // the member's other item stays
        assertTrue(items(), !items().contains("Season dues"));
    }
}
