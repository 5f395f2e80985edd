/*
 * Walks the team payment accounts screen, reached through the inherited teamOption helper, from
 * the unsupported state through linking the coach's connected account and then unlinking it,
 * checking both the screen and the team the server returns. The steps depend on their order: the
 * connect post comes after the first visit so that visit still finds no payee account, and the
 * unlink step assumes the link step left paymentInfo on the team. payee() reads the server's copy
 * and chains Gson lookups, so it throws a NullPointerException if paymentInfo is absent; it is
 * only called while the link is in place.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaymentAccountSelectionActivity;
import com.brirorix.instateam.ui.phone.TeamPaymentAccountActivity;
import org.junit.Test;

/** Job 127: a coach links their Stripe payee account to the team from its options, then unlinks it. */
public class TeamPayeeLinkTest extends FromHome {
    @Test
    public void linkThenUnlinkTeamPayee() {
        home();
        Activity none = teamOption(R.string.payment_accounts); // no admin has a payee account yet: payments unsupported
        assertTrue(String.valueOf(none), none instanceof TeamPaymentAccountActivity);
        assertTrue(Host.texts(none).toString(), Host.texts(none).contains(none.getString(R.string.selected_team_not_support_payment_feature)));
        none.onBackPressed();
        // Backing out to home lets the next teamOption call start from the same place as the first
        // one.
        DuesTest.back(host, none, home);

        host.post("/stripe/connect", coach, "authorizationCode", "ac_123"); // connected once through Stripe's page
        Activity team = teamOption(R.string.payment_accounts);
        Host.tap(team.findViewById(R.id.TextView_link_account));
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentAccountSelectionActivity);
        host.settle(pick);
        Host.tap(row(pick, "coach@example.com"));
        // The always-true await only gives the host a turn to process pending work before the
        // confirmation's Yes button is looked up.
        host.await(() -> true);
        DuesTest.tap(pick.getString(R.string.yes));
        assertTrue(host.await(pick::isFinishing));
        DuesTest.back(host, pick, team);
        assertTrue(Host.texts(team).toString(), host.await(() -> Host.texts(team).contains("coach@example.com")));
        assertEquals("coach@example.com", payee().get("email").getAsString()); // the server holds the team's payee

        Host.tap(team.findViewById(R.id.TextView_unlink_account));
        host.await(() -> true);
        DuesTest.tap(team.getString(R.string.unlink));
        assertTrue(host.await(() -> team.findViewById(R.id.TextView_link_account).isShown()));
        // Once the account is unlinked, the team view carries no paymentInfo at all, which is why
        // payee() cannot be used here.
        assertFalse(host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").has("paymentInfo"));
    }

    com.google.gson.JsonObject payee() {
        return host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonObject("paymentInfo").getAsJsonObject("payeeInfo");
    }
}
