package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PurchasedItemDetailActivity;
import com.brirorix.instateam.ui.phone.ViewPurchasedItemActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 115 (into 117): a coach sees a member's dues items and opens one. */
public class MemberDuesTest extends CoachWithTeam {
    @Before
    public void setUp() {
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", "m7",
            "name", "Season dues", "price", "40", "dueAmount", "40", "quantity", "1");
        host.post("/team/member/payment/item/add", coach, "teamId", teamId, "memberId", "m8", // another member's item
            "name", "Camp fee", "price", "90", "dueAmount", "90", "quantity", "1");
    }

    @Test
    public void listMemberDuesAndOpenOne() {
        Intent i = new Intent(host.app, ViewPurchasedItemActivity.class); // as the team roster's "dues and payments" opens it
        i.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        i.putExtra("ViewPurchasedItemActivity#TEAM_NAME", "Hawks");
        i.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", "m7");
        i.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME", "Pat Parent");
        i.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", true);
        Activity list = host.start(i);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Season dues"));
        list.findViewById(com.brirorix.instateam.R.id.TextView_view_item_details).performClick();
        Activity detail = host.next();
        assertTrue(String.valueOf(detail), detail instanceof PurchasedItemDetailActivity);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Season dues")); // the item's own record, by its id
        assertTrue(detail.getIntent().getStringExtra("PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID") != null);
    }
}
