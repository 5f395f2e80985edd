package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CoachDetailActivity;
import com.brirorix.instateam.ui.phone.MemberDetailsActivity;
import org.junit.Test;

/** Job 43: a member's or an added coach's invite mailed again from their details; a member whose account is verified is offered none. */
public class ReinviteTest extends TeamsBase {

    /** From Home, the team's roster row of the member, tapped: the member's details. */
    Activity details(String name) {
        Activity a = tapRosterRow("Otters", name);
        assertTrue(String.valueOf(a), a instanceof MemberDetailsActivity);
        return a;
    }

    @Test
    public void reinviteMailsTheInviteOfAMemberWithoutAnAccount() {
        String[] t = makeTeam(me, "Otters");
        h.post("/team/player/add", me, "teamId", t[0], "firstName", "Pia", "lastName", "Player", "email", "pia@example.com");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        h.post("/team/join", bob, "code", t[1], "type", "1", "check", "true");

        Activity b = details("Bob Brown");
        assertFalse(Host.texts(b).toString(), b.findViewById(R.id.TextView_re_invite_action).isShown());

        Activity a = details("Pia Player");
        assertTrue(Host.texts(a).contains(a.getString(R.string.email_invitation_sent_automatically)));
        Host.tap(a.findViewById(R.id.TextView_re_invite_action));
        assertEquals(a.getString(R.string.send_email_invitation_again_confirmation), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> dialog() != null && message(dialog()).equals(a.getString(R.string.email_invitation_sent_successfully))));
        String mail = h.server.mailTo("pia@example.com");
        assertTrue(mail, mail.contains("Otters") && mail.contains(t[1]));

        Activity again = details("Pia Player");
        assertTrue(Host.texts(again).toString(), Host.texts(again).contains(a.getString(R.string.email_invitation_sent)));
    }

    /** A coach the manager added, with no account yet: the roster row opens the coach's details, whose re-invite mails the coach again. */
    @Test
    public void addedCoachDetailOpensAndReinvitesTheCoach() {
        String[] t = makeTeam(me, "Otters");
        h.post("/team/coach/add", me, "teamId", t[0], "firstName", "Tom", "lastName", "Trainer", "email", "tom@example.com");
        Activity a = tapRosterRow("Otters", "Tom Trainer");
        assertTrue(String.valueOf(a), a instanceof CoachDetailActivity);
        Host.tap(a.findViewById(R.id.TextView_re_invite_action)); // scrolled down to, under the coach's card
        assertEquals(a.getString(R.string.send_email_invitation_again_confirmation), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> dialog() != null && message(dialog()).equals(a.getString(R.string.email_invitation_sent_successfully))));
        String mail = h.server.mailTo("tom@example.com");
        assertTrue(mail, mail.contains("Otters") && mail.contains(t[1]));
    }
}
