/*
 * Walks a signed-in user through the sponsored offers reached from home: browsing and signing up,
 * the empty My offers and Past winners lists, and a prize draw between two members. Screens are
 * opened by visible text through the Navigation helpers, dialogs are read and answered with
 * ProfileTest's helpers, and find locates a shown TextView by exact text. The draw test signs up a
 * second account through server calls and the signed-in one through the screens, then moves the
 * phone's login to whichever member won before redeeming.
 */
package com.brirorix.instateam.settings;

import static com.brirorix.instateam.settings.ProfileTest.button;
import static com.brirorix.instateam.settings.ProfileTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.MyOfferListActivity;
import com.brirorix.instateam.ui.phone.PastWinnersListActivity;
import com.brirorix.instateam.ui.phone.SponsoredOfferDetailActivity;
import com.brirorix.instateam.ui.phone.SponsoredOfferSignupActivity;
import com.brirorix.instateam.ui.phone.SponsorsOfferActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 163-164: browse the sponsors' offers, open one and sign up for it. */
public class SponsorTest extends SignedInUser {
    public SponsorTest() {
        super("gus@example.com", "Gus", "Ray");
    }

    @Test
    public void browseOfferAndSignUp() {
        Activity home = Navigation.home(host, 4);
        Activity list = Navigation.open(host, home, home.getString(R.string.favorite_offers));
        assertEquals(SponsorsOfferActivity.class, list.getClass());
        TextView[] name = new TextView[1];
        // The one-element array carries the found view out of the lambda, which may capture only
        // effectively final locals; polling repeats until the row is bound and shown.
        assertTrue("offer listed", host.await(() -> (name[0] = find(list.getWindow().getDecorView(), "Corner Bakery")) != null));
        View row = name[0];
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        Host.tap(row);
        Activity detail = Navigation.next(host);
        assertEquals(SponsoredOfferDetailActivity.class, detail.getClass());
        // The tapped row opens the detail for offer id "of1", passed in this intent extra.
        assertEquals("of1", detail.getIntent().getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID"));

        Host.tapBar(detail, R.id.menu_done);
        Activity s = Navigation.next(host);
        assertNotNull("sign up opens", s);
        assertEquals(SponsoredOfferSignupActivity.class, s.getClass());
        Host.tap(s.findViewById(R.id.Button_sign_up));
        // Signing up before ticking the agree box raises agree_to_offer_rules and keeps the screen
        // open.
        assertTrue(host.await(() -> dialogText().contains(s.getString(R.string.agree_to_offer_rules))));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!s.isFinishing());
        Host.tap(s.findViewById(R.id.CheckBox_agree));
        assertTrue(((CheckBox) s.findViewById(R.id.CheckBox_agree)).isChecked());
        Host.tap(s.findViewById(R.id.Button_sign_up));
        // With the box ticked, sign-up finishes the screen with RESULT_OK and a success toast.
        assertTrue(host.await(s::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(s.getString(R.string.offer_signup_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myOffersAndPastWinnersLoad() {
        Activity home = Navigation.home(host, 4);
        Activity mine = Navigation.open(host, home, home.getString(R.string.my_sponsored_offers));
        assertEquals(MyOfferListActivity.class, mine.getClass());
        View none = mine.findViewById(R.id.TextView_empty_msg);
        // A new account has no sign-ups, so the empty message must become visible.
        assertTrue(host.await(() -> none.getVisibility() == View.VISIBLE));
        // Returns to home before opening the next list.
        Navigation.back(host);
        Activity winners = Navigation.open(host, home, home.getString(R.string.past_winners));
        assertEquals(PastWinnersListActivity.class, winners.getClass());
        View noWinners = winners.findViewById(R.id.TextView_empty_list);
        assertTrue(host.await(() -> noWinners.getVisibility() == View.VISIBLE));
        assertEquals(winners.getString(R.string.no_past_winners), ((TextView) noWinners).getText().toString());
    }

    /** Job 166: an offer's draw is held once its sign-ups are in, among the members signed up; Past winners shows it and the winner is asked to redeem (job 164: once redeemed, it lists as Redeemed). */
    @Test
    public void drawPicksAWinnerAmongTheSignUps() {
        // A second member, created through the server, enters the draw without using the phone.
        String[] ann = host.account("ann@example.com", "secret1", "Ann", "Lee");
        host.post("/spns/signup", ann, "offerId", "of2"); // the first of the two sign-ups the offer needs, from Ann's phone
        Activity home = Navigation.home(host, 4);
        Activity list = Navigation.open(host, home, home.getString(R.string.favorite_offers));
        Activity detail = Navigation.open(host, list, "Main Street Sports");
        Host.tapBar(detail, R.id.menu_done);
        Activity s = Navigation.next(host);
        Host.tap(s.findViewById(R.id.Button_sign_up)); // the rules are not agreed yet
        assertTrue(host.await(() -> dialogText().contains(s.getString(R.string.agree_to_offer_rules))));
        button(DialogInterface.BUTTON_POSITIVE);
        Host.tap(s.findViewById(R.id.CheckBox_agree));
        Host.tap(s.findViewById(R.id.Button_sign_up));
        assertTrue(host.await(s::isFinishing));
        // Steps back three screens before opening Past winners from home.
        for (int i = 0; i < 3; i++) Navigation.back(host);
        Activity winners = Navigation.open(host, home, home.getString(R.string.past_winners));
        Navigation.shown(host, winners, "A new match ball");
        java.util.List<String> seen = Host.texts(winners);
        // The draw's row shows the offer name and today's date in LocalDate's year-month-day form.
        assertTrue(seen.toString(), seen.contains("Main Street Sports") && seen.contains(java.time.LocalDate.now().toString()));
        boolean annWon = seen.contains("Ann Lee");
        // Exactly one of the two members must show as winner: true != false passes, while both or
        // neither fails.
        assertTrue(seen.toString(), annWon != seen.contains("Gus Ray"));
        Navigation.back(host);
        if (annWon) { // the winner's phone
            // Storing the second member's login hands the phone to the winner before home is
            // reopened.
            ProfileTest.signIn(ann, "ann@example.com", "Ann", "Lee");
            home = Navigation.home(host, 4);
        }
        Activity mine = Navigation.open(host, home, home.getString(R.string.my_sponsored_offers));
        Navigation.shown(host, mine, "A new match ball");
        // The winner's My offers lists the prize with a redeem_now prompt.
        Navigation.shown(host, mine, mine.getString(R.string.redeem_now));
        Activity prize = Navigation.open(host, mine, "A new match ball"); // the winner redeems the prize
        Host.tapBar(prize, R.id.menu_done);
        // Confirms the redeem dialog, then waits for the success text and dismisses that dialog.
        Navigation.press(host, DialogInterface.BUTTON_POSITIVE);
        Navigation.shown(host, prize, prize.getString(R.string.offer_redeem_success));
        Navigation.press(host, DialogInterface.BUTTON_POSITIVE);
        Navigation.back(host);
        Navigation.shown(host, mine, mine.getString(R.string.past));
        // After redeeming, the offer lists under past and is marked redeemed.
        Navigation.shown(host, mine, mine.getString(R.string.redeemed));
        prize = Navigation.open(host, mine, "A new match ball");
        // The reopened prize no longer offers the redeem action.
        assertTrue(Host.texts(prize).toString(), !Host.texts(prize).contains(prize.getString(R.string.redeem)));
    }

    private static TextView find(View v, String text) {
        // Matches only exact text on a view that is shown, meaning it is attached and visible
        // along with every ancestor.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first; the first match in child order is returned.
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
