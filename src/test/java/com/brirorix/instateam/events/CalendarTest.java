/*
 * Robolectric tests of the Events tab's calendar and favourites, run as Coach's signed-in coach.
 * setUp makes two events on days 18 and 22 of the current month, so both fall in the month the
 * calendar opens on. Each test opens Home on the Events tab, follows each new screen with
 * host.next, and waits with host.await or host.settle before reading the texts shown.
 */
package com.brirorix.instateam.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.FavoriteScheduleListActivity;
import com.brirorix.instateam.ui.phone.RegisterSignupItemsActivity;
import com.brirorix.instateam.ui.phone.ScheduleSortByDateActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 51 and 62: the Events tab's calendar and favourites (a tall screen shows whole lists). */
@Config(qualifiers = "w480dp-h3000dp")
public class CalendarTest extends Coach {
    @Before
    public void setUp() {
        event(java.time.YearMonth.now().atDay(18).toString(), "scheduleName", "Spring practice", "type", "Practice"); // the month the calendar opens on
        // Day 22 of the same month gives a second date cell, so tapping one date must leave the
        // other event out of the list.
        event(java.time.YearMonth.now().atDay(22).toString(), "scheduleName", "Winter game", "type", "Game");
    }

    /** The row's star marks one of two events; the favourites, opened from the tab's menu, list that one. */
    @Test
    public void markFavouriteOnEventsTabAndListIt() {
        HomeActivity home = EventsTab.open(host);
        // Waiting for the second event's row makes sure the list has loaded before the first row's
        // star is tapped.
        assertTrue(Host.texts(home).toString(), host.await(() -> EventsTab.row(home, "Winter game") != null));
        Host.tap(EventsTab.row(home, "Spring practice").findViewById(R.id.ImageView_favorite));
        Host.tapBar(home, R.id.menu_favourites);
        Activity favourites = host.next();
        assertTrue(String.valueOf(favourites), favourites instanceof FavoriteScheduleListActivity);
        assertTrue(Host.texts(favourites).toString(), host.await(() -> EventsTab.row(favourites, "Spring practice") != null));
        // Lets the favourites list finish loading, so the check below cannot pass just because
        // rows are still arriving.
        host.settle(favourites);
        assertFalse(Host.texts(favourites).toString(), Host.texts(favourites).contains("Winter game"));
    }

    /** The calendar, opened from the tab's menu, shows each event on its own date. */
    @Test
    public void calendarShowsEventsOnTheirDates() {
        HomeActivity home = EventsTab.open(host);
        Host.tapBar(home, R.id.menu_calendar);
        Activity calendar = host.next();
        assertTrue(String.valueOf(calendar), calendar instanceof ScheduleSortByDateActivity);
        host.settle(calendar);
        // Taps the calendar cell that reads 18, the date of Spring practice; the list under the
        // calendar should then hold only that day's event.
        EventsTab.tap(host, calendar, "18");
        host.settle(calendar);
        assertTrue(Host.texts(calendar).toString(), Host.texts(calendar).contains("Spring practice"));
        assertFalse(Host.texts(calendar).contains("Winter game"));
        EventsTab.tap(host, calendar, "22");
        host.settle(calendar);
        assertTrue(Host.texts(calendar).toString(), Host.texts(calendar).contains("Winter game"));
        assertFalse(Host.texts(calendar).contains("Spring practice"));
    }

    /** A member taps "I'm bringing" on a sign-up-only event in the calendar; the sign-up it offers is that event's. */
    @Test
    public void calendarOffersSignUpForASignUpOnlyEvent() {
        host.server.setPlanPaid(teamId); // sign-up items are a paid plan's feature
        // A third event, on day 20 and marked sign-up only, whose id the sign-up item below is
        // attached to.
        String bake = event(java.time.YearMonth.now().atDay(20).toString(), "scheduleName", "Bake sale", "type", "Meeting", "volunteerOnly", "true");
        host.post("/team/schedule/signup/add", coach, "scheduleId", bake, "teamId", teamId, "name", "Oranges", "count", "2");
        String[] sam = host.account("sam@example.com", "pw123456", "Sam", "Striker");
        host.post("/team/join", sam, "teamId", teamId, "type", "1");
        // From here the app starts signed in as Sam, a team member, rather than as the coach.
        Host.storeLogin(sam, "sam@example.com");
        HomeActivity home = EventsTab.open(host);
        Host.tapBar(home, R.id.menu_calendar);
        Activity calendar = host.next();
        host.settle(calendar);
        EventsTab.tap(host, calendar, "20");
        host.settle(calendar);
        Host.tap(EventsTab.row(calendar, "Bake sale").findViewById(R.id.ImageView_refreshment));
        Nav.see(host, calendar, calendar.getString(R.string.need_signup_message));
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        Activity signup = host.next();
        assertTrue(String.valueOf(signup), signup instanceof RegisterSignupItemsActivity);
        // The sign-up screen lists Oranges, the item added on the server for the bake sale, so the
        // offered sign-up is that event's.
        assertTrue(Host.texts(signup).toString(), host.await(() -> Host.texts(signup).contains("Oranges")));
    }
}
