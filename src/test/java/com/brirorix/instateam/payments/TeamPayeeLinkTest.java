package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaymentAccountSelectionActivity;
import com.brirorix.instateam.ui.phone.TeamPaymentAccountActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 127: a coach links their Stripe payee account to the team, then unlinks it. */
public class TeamPayeeLinkTest extends CoachWithTeam {
    @Before
    public void setUp() {
        host.post("/team/update", coach, "teamId", teamId, "paymentSupported", "true");
        host.post("/stripe/connect", coach, "authorizationCode", "ac_123"); // connected once through Stripe's page
    }

    @Test
    public void linkThenUnlinkTeamPayee() {
        Intent i = new Intent(host.app, TeamPaymentAccountActivity.class); // as the team's edit screen opens it
        i.putExtra("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID", teamId);
        Activity team = host.start(i);
        host.settle(team);
        team.findViewById(R.id.TextView_link_account).performClick();
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentAccountSelectionActivity);
        host.settle(pick);
        DuesTest.view(pick, "coach@example.com").performClick();
        host.await(() -> true);
        DuesTest.tap(pick.getString(R.string.yes));
        assertTrue(host.await(pick::isFinishing));
        DuesTest.back(host, pick, team);
        assertTrue(Host.texts(team).toString(), host.await(() -> Host.texts(team).contains("coach@example.com")));
        assertEquals("coach@example.com", payee().get("email").getAsString()); // the server holds the team's payee

        team.findViewById(R.id.TextView_unlink_account).performClick();
        host.await(() -> true);
        DuesTest.tap(team.getString(R.string.unlink));
        assertTrue(host.await(() -> team.findViewById(R.id.TextView_link_account).isShown()));
        assertFalse(host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").has("paymentInfo"));
    }

    com.google.gson.JsonObject payee() {
        return host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonObject("paymentInfo").getAsJsonObject("payeeInfo");
    }
}
