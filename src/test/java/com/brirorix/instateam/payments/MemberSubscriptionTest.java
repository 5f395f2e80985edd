package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.phone.MemberSubscriptionListingActivity;
import com.brirorix.instateam.ui.phone.PaymentMethodActivity;
import org.junit.After;
import org.junit.Test;

/** Job 121: an admin subscribes a member to a team subscription with the member's saved card, unsubscribes and removes them. */
public class MemberSubscriptionTest extends CoachWithTeam {
    String memberId;

    @After
    public void declineAgain() {
        StubServer.setPaymentsApproved(false);
    }

    @Test
    public void subscribeUnsubscribeRemove() {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Sam", "lastName", "Player");
        memberId = host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players").get(0)
            .getAsJsonObject().get("id").getAsString();
        DuesTest.postJson(host, "/team/subscription/item", coach, "{\"teamIds\":[\"" + teamId + "\"],\"itemName\":\"Monthly fee\","
            + "\"amount\":30,\"frequency\":3,\"startDate\":\"2026-12-01\",\"members\":[{\"id\":\"" + memberId + "\"}]}");
        StubServer.setPaymentsApproved(true); // the card was saved once, by an approved payment
        host.post("/payment/card/add", coach, "teamId", teamId, "memberId", memberId, "brand", "Visa", "number", "4242");
        StubServer.setPaymentsApproved(false);

        Intent i = new Intent(host.app, MemberSubscriptionListingActivity.class); // as the member's screen opens it
        i.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        i.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", memberId);
        i.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME", "Sam Player");
        i.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", "Hawks");
        i.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", true);
        i.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", true);
        Activity list = host.start(i);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Monthly fee"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.inactive)));

        subscribeWithSavedCard(list); // declined: the gateway's answer shows, nothing changes
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Your card was declined."));
        assertTrue(mine(), mine().contains("\"status\":3"));
        DuesTest.tap(list.getString(R.string.ok));

        StubServer.setPaymentsApproved(true);
        subscribeWithSavedCard(list);
        assertTrue(mine(), mine().contains("\"status\":1"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.active)));

        list.findViewById(R.id.TextView_subscribe).performClick(); // now reads "Unsubscribe"
        DuesTest.tap(list.getString(R.string.unsubscribe));
        host.settle(list);
        assertTrue(mine(), mine().contains("\"status\":5"));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.unsubscribed)));

        list.findViewById(R.id.ImageView_action_delete).performClick();
        DuesTest.tap(list.getString(R.string.remove));
        host.settle(list);
        assertTrue(mine(), !mine().contains("Monthly fee"));
        assertTrue(Host.texts(list).toString(), !Host.texts(list).contains("Monthly fee"));
    }

    void subscribeWithSavedCard(Activity list) {
        list.findViewById(R.id.TextView_subscribe).performClick();
        Activity pick = host.next(); // a saved card exists: the card picker opens
        assertTrue(String.valueOf(pick), pick instanceof PaymentMethodActivity);
        host.settle(pick);
        pick.findViewById(R.id.Button_use_this_card).performClick();
        assertTrue(pick.isFinishing());
        DuesTest.back(host, pick, list);
    }

    String mine() {
        return host.get("/team/member/subscription/items", coach, "teamId", teamId, "memberId", memberId).toString();
    }
}
