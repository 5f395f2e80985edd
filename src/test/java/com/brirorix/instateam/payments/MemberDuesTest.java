/*
 * Stores a member's two dues items and a partial payment on the server, then opens the member's
 * dues from the roster and checks the amounts shown against the server's sums. Jersey is 2 x 30
 * less 5, which gives 55.00. Season dues is 40 less the 20 paid in cash, which gives 20.00. The
 * total due is 55 + 20 = 75.00. Opening the Jersey row's details then shows the same 55.00 after
 * the currency sign.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PurchasedItemDetailActivity;
import com.brirorix.instateam.ui.phone.ViewPurchasedItemActivity;
import org.junit.Test;

/** Job 115 (into 117): a coach sees a member's dues, each item's and the total, worked out by the server, and opens one. */
public class MemberDuesTest extends FromHome {
    @Test
    public void duesAndTotalsFromTheRoster() {
        host.server.setPlanPaid(teamId);
        String sam = addSam();
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, // 2 x 30 less 5
            "name", "Jersey", "price", "30", "quantity", "2", "discount", "5");
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, "name", "Season dues", "price", "40");
        // memberItem looks up the id of the member's Season dues item, so the payment is booked
        // against that item alone.
        host.post("/team/member/payment/item/payment", coach, "memberPaymentItemId", memberItem(sam, "Season dues"), "amount", "20", "date", "2026-12-01",
            "method", "Cash", "paymentMethod", "3"); // 20 of the 40 paid in cash

        Activity list = dues("Sam Player*"); // * marks one without an account
        assertTrue(String.valueOf(list), list instanceof ViewPurchasedItemActivity);
        String shown = String.join("|", Host.texts(list));
        // The row texts are joined with "|", so each check needs an item's name directly followed
        // by its amount.
        assertTrue(shown, shown.contains("Jersey|55.00") && shown.contains("Season dues|20.00"));
        assertTrue(shown, Host.texts(list).contains("75.00")); // the total still due

        // Finds the Jersey label, steps up to its row and taps that row's view item details text,
        // so the details open for Jersey and not for another item.
        Host.tap(DuesTest.textView(((View) DuesTest.textView(list.getWindow().getDecorView(), "Jersey").getParent()), list.getString(R.string.view_item_details)));
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof PurchasedItemDetailActivity);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Jersey"));
        assertTrue(Host.texts(detail).toString(), String.join("|", Host.texts(detail)).contains("$ 55.00"));
    }
}
