/*
 * Seeds four events of three types, opens Home's Events tab and picks Practice on the filter
 * screen that the bar's filter item opens. After Apply it waits for Home's list to drop the home
 * game and show both practices, then checks that the meeting is gone.
 */
package com.brirorix.instateam.events;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 52 of notes/jobs.md: the Events tab narrowed by the filter the coach picks from its menu. */
@Config(qualifiers = "w480dp-h1600dp")
public class FilterTest extends Coach {
    /** Of two practices, a Home game and a meeting, the type Practice keeps the two practices. */
    @Test
    public void filterTheEventsTabByType() {
        event("2030-05-04", "scheduleName", "Monday drills", "type", "Practice");
        event("2030-05-06", "scheduleName", "Wednesday drills", "type", "Practice");
        event("2030-05-08", "scheduleName", "League night", "type", "Home game", "opponentTeamName", "Owls");
        event("2030-05-10", "scheduleName", "Parents meeting", "type", "Meeting");
        HomeActivity home = Nav.home(host);
        Nav.tab(host, home, 1);
        see(host, home, "League night");
        Host.tapBar(home, R.id.menu_filter);
        // host.next() takes the screen the filter item started, so the taps below go to it and not
        // to Home.
        Activity filter = host.next();
        tap(host, filter, filter.getString(R.string.event_types));
        tap(host, filter, "Practice");
        Host.tapBar(filter, R.id.menu_filter_apply);
        // Apply finishes the filter screen; Nav.back waits for that and resumes Home before any
        // list check.
        Nav.back(host, filter, home);
        // This waits rather than asserting at once, because each miss in Nav.seen also scrolls the
        // lists on towards the text.
        assertTrue(host.await(() -> Nav.seen(home, "League night") == null));
        see(host, home, "Monday drills");
        see(host, home, "Wednesday drills");
        assertFalse(Host.texts(home).toString(), Host.texts(home).contains("Parents meeting"));
    }
}
