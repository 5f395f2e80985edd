/*
 * Checks from More that "my offers" starts empty, then opens the offers list, the Corner Bakery
 * offer and its sign-up screen. There a sign-up without the agree box is refused; once the box is
 * ticked, the sign-up records one request and finishes. Back on More, "my offers" lists the bakery
 * with the count of sign-ups still needed. Each screen is left through Nav.back or Nav.goBack, so
 * Home is resumed before the next tap.
 */
package com.brirorix.instateam.events;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.MyOfferListActivity;
import com.brirorix.instateam.ui.phone.SponsoredOfferSignupActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 164 and 165: a sponsor's offer signed up for from More's offers shows in More's "my offers". */
@Config(qualifiers = "w480dp-h1600dp")
public class OffersTest extends Coach {

    @Test
    public void myOffersAfterASignUp() {
        HomeActivity home = Nav.home(host);
        // Tab 4 of Home is More, where both offer entries sit.
        Nav.tab(host, home, 4);
        tap(host, home, R.id.TextView_my_sponsored_offers);
        Activity none = host.next();
        assertTrue(none instanceof MyOfferListActivity);
        // This waits for the empty message, so the list starts without the offer.
        assertTrue(host.await(() -> none.findViewById(R.id.TextView_empty_msg).isShown()));
        Nav.goBack(host, none, home);

        tap(host, home, R.id.TextView_favorite_offers);
        Activity offers = host.next();
        tap(host, offers, "Corner Bakery");
        Activity detail = host.next();
        assertFalse(Host.texts(detail).toString(), Host.texts(detail).contains(detail.getString(R.string.no_offer_details))); // its page shows
        assertFalse(detail.findViewById(R.id.ProgressBar_page_loading).isShown()); // no page is loading
        Host.tapBar(detail, R.id.menu_done);
        Activity signup = host.next();
        assertTrue(signup instanceof SponsoredOfferSignupActivity);
        tap(host, signup, R.id.Button_sign_up); // the rules are to be agreed first
        see(host, signup, signup.getString(R.string.agree_to_offer_rules));
        Nav.press(android.content.DialogInterface.BUTTON_POSITIVE);
        tap(host, signup, R.id.CheckBox_agree);
        assertTrue(((CheckBox) signup.findViewById(R.id.CheckBox_agree)).isChecked());
        tap(host, signup, R.id.Button_sign_up);
        // Only the tap with the box ticked finishes the sign-up screen.
        assertTrue(host.await(signup::isFinishing));
        // Exactly one record under spns/signup means the refused first tap posted nothing.
        assertEquals(1, records("spns/signup").size());
        // Nav.back, not goBack, is used because the sign-up screen finished itself rather than
        // through the Back key.
        Nav.back(host, signup, detail);
        Nav.goBack(host, detail, offers);
        Nav.goBack(host, offers, home);

        tap(host, home, R.id.TextView_my_sponsored_offers);
        Activity mine = host.next();
        see(host, mine, "Corner Bakery");
        see(host, mine, String.format(mine.getString(R.string.x_more_signups_needed), "46")); // 50 wanted, 3 before and this one
    }
}
