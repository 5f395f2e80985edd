/*
 * Exercises a member's dues items through the app against the test server. setUp puts the team on
 * a paid plan and adds a member, and memberItems leads each test to that member's dues list. Items
 * come either from team items offered in a picker dialog or from posts made straight to the
 * server. The tests check that a zero or an overlong quantity is refused with the please_enter_qty
 * message before a corrected one is saved. items() reads the member's items from the server as
 * text, so the delete can be confirmed there.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddItemsInMemberAccount;
import com.brirorix.instateam.ui.phone.PurchasedItemDetailActivity;
import com.brirorix.instateam.ui.phone.ViewPurchasedItemActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 116-117: a coach assigns two team items to a member at once, edits a member's dues item and deletes it. */
public class MemberItemTest extends FromHome {
    /**
     * Id of the member added in setUp; every server call in these tests pairs it with teamId.
     */
    String sam;

    @Before
    public void setUp() {
        host.server.setPlanPaid(teamId);
        sam = addSam();
    }

    /**
     * The raw JSON as one string, which the tests search for item names with contains.
     */
    String items() {
        return host.get("/team/member/payment/items", coach, "teamId", teamId, "memberId", sam).toString();
    }

    /** Home, the team, the member's details, their dues and payments. */
    Activity memberItems() {
        Activity member = open(open(home(), "Hawks"), "Sam Player*");
        Host.tap(member.findViewById(R.id.TextView_dues_and_payments));
        Activity list = host.next();
        assertTrue(String.valueOf(list), list instanceof ViewPurchasedItemActivity);
        // Lets the list load before it is handed to the test.
        host.settle(list);
        return list;
    }

    /** Job 116: two team items picked from those the member lacks, one quantity fixed after a mistake, assigned at once. */
    @Test
    public void assignTwoItemsToMember() {
        teamItem("Jersey", 30);
        teamItem("Camp fee", 90);
        Activity list = memberItems();
        Host.tapBar(list, R.id.menu_add_item);
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof AddItemsInMemberAccount);
        host.settle(add); // the team's items the member lacks are offered
        // The first item is picked from the dialog that the add screen shows on opening; the bar's
        // add item opens it again for the second.
        Host.tap(DuesTest.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jersey"));
        Host.tapBar(add, R.id.menu_add_item);
        host.settle(add);
        Host.tap(DuesTest.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Camp fee"));
        host.settle(add);
        LinearLayout rows = add.findViewById(R.id.LinearLayout_items_container);
        // One row per picked item, in the order they were picked.
        assertEquals(2, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.EditText_team_item_qty)).setText("0"); // no quantity: nothing saved
        Host.tap(add.findViewById(R.id.Button_save_team_item));
        String noQty = add.getString(R.string.please_enter_qty);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(noQty)));
        // The ok button closes the message, and the rows keep their values, so only the first
        // row's quantity needs changing.
        DuesTest.tap(add.getString(android.R.string.ok));
        ((EditText) rows.getChildAt(0).findViewById(R.id.EditText_team_item_qty)).setText("2");
        Host.tap(add.findViewById(R.id.Button_save_team_item));
        String done = add.getString(R.string.items_are_added_successfully);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(done)));
        DuesTest.tap(add.getString(android.R.string.ok));

        DuesTest.back(host, add, list); // the member's dues list reloads with both
        String shown = String.join("|", Host.texts(list));
        // Jersey at 2 x 30 = 60.00 and Camp fee at 90.00 give the total of 150.00 checked next.
        assertTrue(shown, shown.contains("Jersey|60.00") && shown.contains("Camp fee|90.00"));
        assertTrue(shown, Host.texts(list).contains("150.00"));
    }

    /** Job 116: a quantity typed with too many digits is refused, not a crash; the corrected one is assigned. */
    @Test
    public void tooLongQuantityIsRefused() {
        teamItem("Jersey", 30);
        Activity list = memberItems();
        Host.tapBar(list, R.id.menu_add_item);
        Activity add = host.next();
        host.settle(add);
        Host.tap(DuesTest.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jersey"));
        host.settle(add);
        EditText qty = ((LinearLayout) add.findViewById(R.id.LinearLayout_items_container)).getChildAt(0).findViewById(R.id.EditText_team_item_qty);
        qty.setText("20000000000"); // one zero too many for an int
        Host.tap(add.findViewById(R.id.Button_save_team_item));
        String noQty = add.getString(R.string.please_enter_qty);
        // The overlong quantity gets the same message as a zero quantity, and the screen stays
        // usable for the retry.
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(noQty)));
        DuesTest.tap(add.getString(android.R.string.ok));
        qty.setText("2");
        Host.tap(add.findViewById(R.id.Button_save_team_item));
        // With a single item the success message is item_added_successfully, not the plural one
        // from the two-item test.
        String done = add.getString(R.string.item_added_successfully);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(done)));
    }

    /** Job 119: of the member's two items owed, one picked by a tap on its row and the other by its check box: both are taken for the payment. */
    @Test
    public void pickItemsToPayByTheirRows() {
        // Two items owed, of 40 and 90, posted straight to the server.
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, "name", "Season dues", "price", "40");
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, "name", "Camp fee", "price", "90");
        Activity list = memberItems();
        Host.tap(list.findViewById(R.id.TextView_add_payment));
        // Add payment opens a dialog listing the items owed; its views are searched from the
        // dialog's decor view, not the activity's.
        View pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Season dues is picked by a tap on its label, that is, on its row rather than its check
        // box.
        Host.tap(DuesTest.textView(pick, "Season dues"));
        View camp = DuesTest.textView(pick, "Camp fee");
        while (camp.findViewById(R.id.CheckBox_select_item) == null) camp = (View) camp.getParent();
        Host.tap(camp.findViewById(R.id.CheckBox_select_item));
        // 40 + 90 = 130, so the proceed button reading $130.00 shows that both items were taken.
        assertEquals(list.getString(R.string.proceed) + "  $130.00", ((TextView) pick.findViewById(R.id.Button_proceed_payment)).getText().toString());
    }

    /** Job 117: quantity and discount saved to the member's item; then the item deleted. */
    @Test
    public void editThenDeleteMemberItem() {
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, "name", "Season dues", "price", "40");
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, "name", "Camp fee", "price", "90");
        Activity list = memberItems();
        // The Season dues row is found by its text; its parent holds that row's view item details
        // link.
        Host.tap(DuesTest.textView((View) row(list, "Season dues").getParent(), list.getString(R.string.view_item_details)));
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof PurchasedItemDetailActivity);
        host.settle(detail);
        // The id comes from the extra the details screen was started with, and is used to read the
        // item back from the server.
        String itemId = detail.getIntent().getStringExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID");
        ((EditText) detail.findViewById(R.id.EditText_team_item_qty)).setText("0"); // no quantity: not saved
        Host.tapBar(detail, R.id.menu_save);
        String noQty = detail.getString(R.string.please_enter_qty);
        assertTrue(Host.texts(detail).toString(), host.await(() -> Host.texts(detail).contains(noQty)));
        DuesTest.tap(detail.getString(android.R.string.ok));
        ((EditText) detail.findViewById(R.id.EditText_team_item_qty)).setText("2");
        Host.tap(detail.findViewById(R.id.RadioButton_amount)); // a discount in money, not percent
        ((EditText) detail.findViewById(R.id.EditText_discount)).setText("5");
        // The screen works out the due before saving: 2 x 40 = 80, less 5, gives 75.00.
        assertTrue(Host.texts(detail).toString(), String.join("|", Host.texts(detail)).contains(" 75.00"));
        Host.tapBar(detail, R.id.menu_save);
        host.settle(detail);
        // The server's stored quantity, discount and due must match what the screen showed.
        JsonObject item = host.get("/team/member/payment/item/details", coach, "memberPaymentItemId", itemId)
            .getAsJsonObject("item");
        assertEquals(item.toString(), 2, item.get("quantity").getAsInt());
        assertEquals(item.toString(), 5.0, item.get("discount").getAsDouble(), 0.001);
        assertEquals(item.toString(), 75.0, item.get("dueAmount").getAsDouble(), 0.001);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.item_updated_successfully)));
        DuesTest.tap(detail.getString(android.R.string.ok));

        // Delete, confirmed with yes, removes the item; after ok the details screen finishes.
        Host.tapBar(detail, R.id.menu_delete);
        DuesTest.tap(detail.getString(R.string.yes));
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.item_deleted_successfully)));
        DuesTest.tap(detail.getString(android.R.string.ok));
        assertTrue(detail.isFinishing());
        assertTrue(items().contains("Camp fee")); // the member's other item stays
        // The deleted item's name must be gone from the server's list.
        assertTrue(items(), !items().contains("Season dues"));
    }
}
