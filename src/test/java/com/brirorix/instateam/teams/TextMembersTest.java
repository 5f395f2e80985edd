/*
 * Drives the app through each route to texting a team member: a roster row's overflow menu, the
 * member detail screen's phone field, the roster screen reached from the add-member menu, and a
 * parent listed on the parent screen. With a paid plan each route ends in an SMS compose intent
 * whose smsto: address is the chosen person's phone. With an unpaid plan the upgrade message
 * appears instead and no activity is started. Each test first builds its team through server posts
 * in team(), then opens it through teamDetail(), which waits for the team's features to be stored
 * on the phone.
 */
package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.MemberDetailsActivity;
import com.brirorix.instateam.ui.phone.ParentInformationActivity;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Jobs 31, 40, 43 and 45: texting a roster member or a parent needs the team plan's SMS feature. */
public class TextMembersTest extends TeamsBase {
    /**
     * Set by team(): index 0 holds the team id, used for later posts and lookups, and index 1 the
     * team code from the same reply.
     */
    String[] t;

    /** A team with parents, its player Pia (555-0101) and her parent Paula (555-0202); the plan paid or not. */
    void team(boolean paid) {
        // Creates the team as the signed-in user; the reply's id and code are kept in t below.
        JsonObject o = h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "false", "lat", "1.5", "lon", "2.5");
        t = new String[] {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
        h.post("/team/player/add", me, "teamId", t[0], "firstName", "Pia", "lastName", "Player", "phone", "555-0101");
        // A parent must be tied to a player id, so the player's member id is read back from the
        // team's players list, taking index 0 as the player just added.
        String pia = team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject().get("memberId").getAsString();
        h.post("/team/parent/add", me, "teamId", t[0], "playerId", pia, "parentFirstName", "Paula",
            "parentLastName", "Parent", "parentEmail", "paula@example.com", "parentPhone", "555-0202");
        // Only the paid case switches the plan on; telephony is turned on in both cases below, so
        // within these tests the plan is what differs between texting and the upgrade prompt.
        if (paid) h.server.setPlanPaid(t[0]);
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** From Home (whose team list brings the team's features to the phone), a tap on the team's row. */
    Activity teamDetail() {
        Activity a = openTeam("Otters");
        // String.valueOf turns a still-absent value into the text "null", so the wait simply stays
        // false until the features holding this team's id arrive, instead of throwing; later SMS
        // choices then run with those features present.
        assertTrue(h.await(() -> String.valueOf(PreferenceStore.getTeamFeatures()).contains(t[0])));
        return a;
    }

    /** Pia's roster row: "send SMS". */
    void textPia(Activity a) {
        Host.tap(scrollTo(a, "Pia").findViewById(R.id.ImageView_list_overflow));
        choose(a, R.string.send_sms);
    }

    /** Pia's parent on the parent screen (from her row's long press): "send SMS". */
    Activity textPaula(Activity a) {
        // A long press, not the overflow tap, offers the parent information entry; the next screen
        // must be the parent screen before its own list is searched for the parent's row.
        Host.longPress(scrollTo(a, "Pia"));
        choose(a, R.string.view_parent_info);
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof ParentInformationActivity);
        Host.tap(scrollTo(p, p.findViewById(R.id.RecyclerView_parent_list), "Paula")
            .findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.send_sms);
        return p;
    }

    @Test
    public void rosterMemberIsTextedThroughTheSelection() {
        team(true);
        textPia(teamDetail());
        Activity pick = h.next();
        assertTrue(String.valueOf(pick), pick instanceof SMSMemberSelectionActivity);
        Host.tapBar(pick, R.id.menu_ok); // Pia comes ticked
        // Takes the next intent from the application's started-activity queue; ACTION_SENDTO with
        // an smsto: URI opens a message composer, so the data string shows which member's number
        // was used.
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101", sms.getDataString());
    }

    @Test
    public void memberDetailTextsTheMembersPhone() {
        team(true);
        Host.tap(scrollTo(teamDetail(), "Pia"));
        Activity d = h.next();
        assertTrue(String.valueOf(d), d instanceof MemberDetailsActivity);
        h.settle(d);
        // On the details screen the SMS choice is reached from the primary phone field rather than
        // an overflow icon.
        Host.tap(d.findViewById(R.id.TextView_primary_phone));
        choose(d, R.string.send_sms);
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101", sms.getDataString());
    }

    @Test
    public void rosterScreenRowIsTextedThroughTheSelection() {
        team(true);
        PreferenceStore.setAddMembersHintShown(true);
        Activity a = teamDetail();
        h.settle(a);
        Host.tapBar(a, R.id.menu_add_team_member);
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0); // add a new player
        Activity r = h.next();
        assertTrue(String.valueOf(r), r instanceof TeamRoasterActivity);
        // Here the row itself is tapped, and even from this screen the SMS choice goes through the
        // member selection screen before any intent is sent.
        Host.tap(scrollTo(r, r.findViewById(R.id.recycler_view_player_list), "Pia"));
        choose(r, R.string.send_sms);
        Activity pick = h.next();
        assertTrue(String.valueOf(pick), pick instanceof SMSMemberSelectionActivity);
        Host.tapBar(pick, R.id.menu_ok);
        assertEquals("smsto:555-0101", shadowOf(h.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void parentIsTexted() {
        team(true);
        textPaula(teamDetail());
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0202", sms.getDataString());
    }

    @Test
    public void unpaidPlanShowsTheUpgradePromptAndTextsNobody() {
        team(false);
        Activity a = teamDetail();
        textPia(a);
        // With the plan unpaid, the send choice brings up the upgrade message instead of the
        // selection screen.
        assertEquals(a.getString(R.string.app_upgrade_msg), message(dialog()));
        h.settle(a);
        // getNextStartedActivity returns null when nothing is queued, so this shows no SMS intent
        // was launched.
        assertNull(shadowOf(h.app).getNextStartedActivity());
        // The positive button closes the prompt so the roster can be long-pressed again for the
        // parent route, which must hit the same prompt.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        Activity p = textPaula(a);
        assertEquals(p.getString(R.string.app_upgrade_msg), message(dialog()));
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }
}
