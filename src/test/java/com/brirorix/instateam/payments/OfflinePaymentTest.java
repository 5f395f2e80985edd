/*
 * Exercises a coach's offline payment on a paid plan, where a member owing a $40 item pays 15 in
 * cash from the review screen. The dues list then shows 25 left, and the entry is edited to 30 and
 * deleted from the item's detail. Each screen hop uses host.next and settle, and each check reads
 * the texts on screen, ending with the server's item details. The review is also checked for an
 * admin without a card payee, who sees no card block, no terms box and no card wording.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddPaymentActivity;
import com.brirorix.instateam.ui.phone.PaymentReviewActivity;
import com.brirorix.instateam.ui.phone.PurchasedItemDetailActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 118: a coach records a member's part payment in cash, corrects its amount, then deletes the entry. */
public class OfflinePaymentTest extends FromHome {
    @Test
    public void recordEditThenDeleteCashPayment() {
        host.server.setPlanPaid(teamId);
        String sam = addSam();
        // Assigns the $40 item to the new member; teamItem returns the item id this post needs.
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", sam, "paymentItemId", teamItem("Season dues", 40));

        Activity list = dues("Sam Player*");
        Host.tap(list.findViewById(R.id.TextView_add_payment));
        Dialog pick = ShadowDialog.getLatestDialog(); // the items still owed, to tick
        Host.tap(DuesTest.textView(pick.getWindow().getDecorView(), "Season dues"));
        Host.tap(pick.findViewById(R.id.Button_proceed_payment));
        Activity review = host.next();
        assertTrue(String.valueOf(review), review instanceof PaymentReviewActivity);
        host.settle(review); // an admin's ways: cash, check, other (no payee account linked for cards)
        assertFalse(review.findViewById(R.id.RelativeLayout_card_container).isShown()); // no card block, no card terms
        assertFalse(review.findViewById(R.id.CheckBox_agree_to_rules).isShown());
        // Paying 15 of the 40 owed makes this a part payment, which leaves the 25 checked later.
        Host.tap(review.findViewById(R.id.TextView_payable_amount)); // a part payment
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_email_id)).setText("15");
        DuesTest.tap(review.getString(R.string.button_ok));
        Host.tap(row(review, "Cash"));
        host.settle(review);
        java.util.List<String> shown = Host.texts(review); // the amounts' paying words, "Pay with" once, no card word above Cash
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(review.getString(R.string.amount_payable),
            review.getString(R.string.total_amount), review.getString(R.string.amount_due))));
        assertFalse(shown.toString(), shown.contains(review.getString(R.string.pay_via_card)));
        // Counting with Collections.frequency catches a repeated "Pay with" header, which
        // containsAll would miss.
        assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, review.getString(R.string.pay_via)));
        Host.tap(review.findViewById(R.id.Button_make_payment));
        host.settle(review);
        assertEquals(review.getString(R.string.success), Host.title(review));
        Host.tap(review.findViewById(R.id.Button_done));
        // 40 owed minus the 15 paid gives the 25.00 expected on the reloaded list.
        DuesTest.back(host, review, list); // the list reloads: 25 of the 40 still owed
        // Joining the texts with | checks that the item name and its remaining amount sit next to
        // each other, not just anywhere on screen.
        assertTrue(Host.texts(list).toString(), String.join("|", Host.texts(list)).contains("Season dues|25.00"));

        // The details link is looked up inside the row's parent, so it belongs to the Season dues
        // row.
        Host.tap(DuesTest.textView((View) row(list, "Season dues").getParent(), list.getString(R.string.view_item_details)));
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof PurchasedItemDetailActivity);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.cash)));
        // The payment entry is found and opened by its amount.
        Activity edit = open(detail, "$ 15.00");
        assertTrue(String.valueOf(edit), edit instanceof AddPaymentActivity);
        ((EditText) edit.findViewById(R.id.EditText_payment_amount)).setText("0"); // no amount: not saved
        Host.tapBar(edit, R.id.menu_save);
        String noAmount = edit.getString(R.string.please_enter_payment_amt);
        assertTrue(Host.texts(edit).toString(), host.await(() -> Host.texts(edit).contains(noAmount)));
        DuesTest.tap(edit.getString(R.string.ok));
        ((EditText) edit.findViewById(R.id.EditText_payment_amount)).setText("30");
        Host.tapBar(edit, R.id.menu_save);
        host.settle(edit);
        assertTrue(Host.texts(edit).toString(), Host.texts(edit).contains(edit.getString(R.string.payment_updated_successfully)));
        DuesTest.tap(edit.getString(android.R.string.ok));

        DuesTest.back(host, edit, detail); // the item reloads with the corrected entry, in cash still
        assertTrue(Host.texts(detail).toString(), DuesTest.shows(host, detail, "$ 30.00"));
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.cash)));
        Activity again = open(detail, "$ 30.00");
        Host.tapBar(again, R.id.menu_delete);
        DuesTest.tap(again.getString(R.string.yes));
        assertTrue(Host.texts(again).toString(), host.await(() -> Host.texts(again).contains(again.getString(R.string.payment_deleted_successfully))));
        // After deletion the server's item holds an empty payments array, which prints as [];
        // memberItem finds the member's own instance of the item.
        assertEquals("[]", String.valueOf(host.get("/team/member/payment/item/details", coach, "memberPaymentItemId", memberItem(sam, "Season dues"))
            .getAsJsonObject("item").get("payments")));
    }
}
