/*
 * Robolectric checks of the attendance, check-in, score, volunteer-hours and refreshment screens
 * reached from an event's detail, using the inherited host, coach, teamId and request helpers.
 * Each case seeds players, coaches or events on the server through host.post, addPlayer and event;
 * the last two return the new ids. It then drives the screens with Nav and Host, and asserts both
 * the visible texts and the last request body recorded for a path. host.await and host.settle let
 * asynchronous replies land before an assertion. Two cases hold host.server's lock while a screen
 * pauses, so a reply is still in flight across pause and resume.
 */
package com.brirorix.instateam.events;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.MemberVolunteerHoursActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceByMemberForFutureEventActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceByMemberForPastEventActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceForFutureEventTabActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceForPastEventTabActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 63 and 67-75: attendance, check-in, scores, hours and refreshments, from Home's Events tab. */
@Config(qualifiers = "w480dp-h1600dp")
public class AttendanceTest extends Coach {
    /**
     * ISO yyyy-MM-dd strings from LocalDate.toString, computed once when the class loads. PAST is
     * three days back, so events on it open the past-event screens.
     */
    static final String PAST = LocalDate.now().minusDays(3).toString(), TODAY = LocalDate.now().toString();

    /** A past game: the coach marks who was there and enters the final score (a result is needed); the detail shows both. */
    @Test
    public void pastGameAttendanceAndScore() {
        // The returned player id is matched later inside the members JSON that gets sent.
        String pat = addPlayer("Pat", "Player");
        addPlayer("Sam", "Striker");
        // event takes the date and then key/value pairs, and returns the event id compared later
        // with scheduleId.
        String game = event(PAST, "scheduleName", "Cup game", "type", "Home game", "opponentTeamName", "Owls", "startTime", "600");
        Activity detail = Nav.event(host, Nav.home(host), "Cup game");
        // No score has been entered yet, so the detail shows the awaiting text.
        see(host, detail, detail.getString(R.string.score_awaiting));
        tap(host, detail, R.id.TextView_action_set_team_attendance);
        Activity set = host.next();
        assertTrue(set instanceof SetAttendanceForPastEventTabActivity);
        // Only the first player is marked present; the second stays unset, so his row ends up
        // showing Not set.
        Host.tap(Nav.row(host, set, "Pat").findViewById(R.id.TextView_present));
        Host.tapBar(set, R.id.menu_set_attendance);
        Nav.back(host, set, detail);
        // last returns the most recent body recorded for that path.
        JsonObject sent = last("schedule/attendance/status/member");
        assertEquals(game, sent.get("scheduleId").getAsString());
        // The expected substring is exact JSON, so key order and the lack of spaces matter; status
        // 1 means present here.
        assertTrue(sent.toString(), sent.get("members").toString().contains("\"id\":\"" + pat + "\",\"status\":1"));

        tap(host, detail, R.id.TextView_action_manage_score);
        Activity score = host.next();
        ((EditText) score.findViewById(R.id.EditText_points_scored)).setText("3");
        ((EditText) score.findViewById(R.id.EditText_points_lose)).setText("1");
        tap(host, score, R.id.Button_save_match_score); // no result chosen: refused
        // The refusal comes as a dialog, which the positive button closes before a result is
        // chosen.
        see(host, score, score.getString(R.string.select_game_result));
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        tap(host, score, R.id.RadioButton_won);
        tap(host, score, R.id.Button_save_match_score);
        Nav.back(host, score, detail);
        JsonObject r = last("match/score");
        assertEquals(game, r.get("scheduleId").getAsString());
        // Choosing RadioButton_won sends gameResult "1".
        assertEquals("1", r.get("gameResult").getAsString());
        // match_win_status is formatted with the points scored ("3") and then the points lost
        // ("1").
        see(host, detail, detail.getString(R.string.match_win_status, "3", "1"));
        // Host.texts of the row is also the failure message, so a failed check prints what the row
        // held.
        assertTrue(Host.texts(Nav.row(host, detail, "Pat")).toString(), Host.texts(Nav.row(host, detail, "Pat")).contains("PRESENT"));
        assertTrue(Host.texts(Nav.row(host, detail, "Sam")).toString(), Host.texts(Nav.row(host, detail, "Sam")).contains("Not set"));
    }

    /** Check-in shows on the day at a venue (not on another day); it needs a phone with GPS. */
    @Test
    public void checkInOnTheDay() {
        host.post("/venue/create", coach, "teamId", teamId, "name", "Riverside Field", "lat", "40.1", "lon", "-75.2");
        String venue = last("venue").get("id").getAsString();
        event(TODAY, "scheduleName", "Morning run", "type", "Practice", "venueId", venue, "startTime", "600");
        event(LocalDate.now().plusDays(2).toString(), "scheduleName", "Later run", "type", "Practice", "venueId", venue, "startTime", "600");
        // The GPS feature is switched off in the shadow package manager, so the check-in tap takes
        // the unsupported branch and sends nothing.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        HomeActivity home = Nav.home(host);
        Activity later = Nav.event(host, home, "Later run");
        see(host, later, "Riverside Field");
        // Nav.seen returns null when the text is absent; the event two days ahead offers no
        // check-in.
        assertTrue(Host.texts(later).toString(), Nav.seen(later, later.getString(R.string.checkin)) == null);
        Nav.goBack(host, later, home);
        Activity detail = Nav.event(host, home, "Morning run");
        tap(host, detail, detail.getString(R.string.checkin)); // the location itself comes from Google Play services (host boundary)
        assertEquals(detail.getString(R.string.gps_feature_not_supported), ShadowToast.getTextOfLatestToast());
        // An empty record list for the check-in path shows the tap sent no request.
        assertTrue(records("schedule/checkin").isEmpty());
    }

    /** My going status, set from the detail, shows there and on my row of the Events tab. */
    @Test
    public void myStatusInTheListAndTheDetail() {
        String id = event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        HomeActivity home = Nav.home(host);
        // Index 1 is the Events tab, where the rows checked below are found.
        Nav.tab(host, home, 1);
        // Before any reply, the row shows the generic attendance label.
        assertTrue(Host.texts(Nav.row(host, home, "Spring practice")).contains(home.getString(R.string.attendance)));
        Activity detail = Nav.event(host, home, "Spring practice");
        tap(host, detail, R.id.TextView_I_am_going_status);
        Activity set = host.next();
        assertTrue(set instanceof SetAttendanceByMemberForFutureEventActivity);
        Host.tap(Nav.row(host, set, "Cora").findViewById(R.id.TextView_going));
        // await's result is asserted, so the check fails if the request never shows up.
        assertTrue(host.await(() -> !records("schedule/attend").isEmpty()));
        assertEquals(id, last("schedule/attend").get("scheduleId").getAsString());
        // The chosen Going button fills with the primary colour while Not going stays white; fill
        // reads the item_background layer of each.
        assertTrue(host.await(() -> fill(Nav.row(host, set, "Cora"), R.id.TextView_going) == set.getColor(R.color.primary_color))); // the screen marks Going
        assertEquals(set.getColor(R.color.white), fill(Nav.row(host, set, "Cora"), R.id.TextView_not_going));
        Nav.goBack(host, set, detail);
        see(host, detail, detail.getString(R.string.going));
        // A new Home instance must show the Going row from reloaded data, not from views left by
        // the first instance.
        HomeActivity again = Nav.home(host); // the app opened again
        Nav.tab(host, again, 1);
        assertTrue(Host.texts(Nav.row(host, again, "Spring practice")).contains(home.getString(R.string.going)));
    }

    /** Not going on my row while I bring a guest asks first, as the guest would be deleted; No sends nothing. */
    @Test
    public void notGoingWithMyGuestAsksFirst() {
        String id = event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        // Adding a guest through the server marks the signed-in user as going, which makes the Not
        // going tap ask first.
        host.post("/team/schedule/guest/add", coach, "scheduleId", id, "firstName", "Gus", "lastName", "Guest"); // Cora brings a guest: going
        Activity detail = Nav.event(host, Nav.home(host), "Spring practice");
        tap(host, detail, R.id.TextView_I_am_going_status);
        Activity set = host.next();
        // The count is taken before the tap, so the equality at the end proves the No answer added
        // no request.
        int replies = records("schedule/attend").size();
        Host.tap(Nav.row(host, set, "Cora").findViewById(R.id.TextView_not_going));
        // The dialog text is by_selecting_not_going_x, formatted with your_guest_will_deleted as
        // its argument.
        see(host, set, set.getString(R.string.by_selecting_not_going_x, set.getString(R.string.your_guest_will_deleted)));
        Nav.press(DialogInterface.BUTTON_NEGATIVE);
        // Pending work runs out before the count, so a late request would still be counted.
        host.settle(set);
        assertEquals(replies, records("schedule/attend").size());
    }

    /** The screen off and on while my list reloads: my next reply still shows on my row. */
    @Test
    public void myStatusShowsAfterTheScreenWasOffDuringARefresh() {
        event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        Activity detail = Nav.event(host, Nav.home(host), "Spring practice");
        tap(host, detail, R.id.TextView_I_am_going_status);
        Activity set = host.next();
        // Waiting for the row means the first list load is finished before the refresh is started.
        Nav.row(host, set, "Cora");
        // The last controller in host.screens belongs to the screen on top, the attendance screen
        // just opened.
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        synchronized (host.server) { // a slow network: the screen goes off before the list comes
            Host.tapBar(set, R.id.menu_refresh);
            // The pause happens while the refresh reply is held back, so the reply reaches a
            // paused screen.
            c.pause();
        }
        // settle lets the held reply land while the screen is still paused; resume then brings it
        // back.
        host.settle(set);
        c.resume();
        Host.tap(Nav.row(host, set, "Cora").findViewById(R.id.TextView_going));
        // The Going colour after resume shows the row still reacts to a reply once the list was
        // refreshed while paused.
        assertTrue(host.await(() -> fill(Nav.row(host, set, "Cora"), R.id.TextView_going) == set.getColor(R.color.primary_color)));
    }

    /** The fill of a status button's item_background layer. */
    static int fill(View row, int id) {
        // The status button's background must be a LayerDrawable whose item_background layer is a
        // GradientDrawable, or the casts fail the check; the default colour of its ColorStateList
        // is returned as an int.
        return ((GradientDrawable) ((LayerDrawable) row.findViewById(id).getBackground()).findDrawableByLayerId(R.id.item_background)).getColor().getDefaultColor();
    }

    /** The coach sets a player not going for an upcoming event; the detail's roster shows it. */
    @Test
    public void takeTeamAttendanceForAnUpcomingEvent() {
        String pat = addPlayer("Pat", "Player");
        String id = event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        Activity detail = Nav.event(host, Nav.home(host), "Spring practice");
        tap(host, detail, R.id.TextView_action_set_team_attendance);
        Activity set = host.next();
        assertTrue(set instanceof SetAttendanceForFutureEventTabActivity);
        // Not going is picked for the player and then saved through the menu item.
        Host.tap(Nav.row(host, set, "Pat").findViewById(R.id.TextView_not_going));
        Host.tapBar(set, R.id.menu_set_attendance);
        assertTrue(host.await(() -> !records("schedule/attendance/member").isEmpty()));
        JsonObject sent = last("schedule/attendance/member");
        assertEquals(id, sent.get("scheduleId").getAsString());
        // For not going, both status and attendance are sent as 2, in this exact key order.
        assertTrue(sent.toString(), sent.get("members").toString().contains("\"id\":\"" + pat + "\",\"status\":2,\"attendance\":2"));
        // The screen may close itself after saving; back is pressed only if it is still open, so
        // Nav.back can find the detail.
        if (!set.isFinishing()) set.onBackPressed();
        Nav.back(host, set, detail);
        assertTrue(host.await(() -> Host.texts(Nav.row(host, detail, "Pat")).contains(detail.getString(R.string.not_going))));
    }

    /** The screen off and on while the team's attendance is being saved: Save sends it again and closes the screen. */
    @Test
    public void saveTeamAttendanceAgainAfterTheScreenWasOff() {
        String pat = addPlayer("Pat", "Player");
        event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        Activity detail = Nav.event(host, Nav.home(host), "Spring practice");
        tap(host, detail, R.id.TextView_action_set_team_attendance);
        Activity set = host.next();
        Host.tap(Nav.row(host, set, "Pat").findViewById(R.id.TextView_not_going));
        ActivityController<?> c = host.screens.get(host.screens.size() - 1);
        synchronized (host.server) { // a slow network: the screen goes off before the answer
            // The save and the pause run while the answer is held, so the answer arrives to a
            // paused screen.
            Host.tapBar(set, R.id.menu_set_attendance);
            c.pause();
        }
        host.settle(set);
        c.resume();
        // A second Save after resume must send the attendance again and finish the screen, which
        // await checks.
        Host.tapBar(set, R.id.menu_set_attendance);
        assertTrue(host.await(set::isFinishing));
        // The last request still carries status 2 for the player.
        assertTrue(last("schedule/attendance/member").get("members").toString().contains("\"id\":\"" + pat + "\",\"status\":2"));
    }

    /** Team attendance for all, upcoming: Players Maybe and Coaches Going show for those without a reply; my own reply is kept. */
    @Test
    public void teamAttendanceForAllOnAnUpcomingEvent() {
        addPlayer("Pat", "Player");
        // A coach is added so the All Members tab has a coaches group beside the players.
        host.post("/team/coach/add", coach, "teamId", teamId, "firstName", "Olga", "lastName", "Organizer");
        event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        Activity detail = Nav.event(host, Nav.home(host), "Spring practice");
        tap(host, detail, R.id.TextView_I_am_going_status);
        Activity mine = host.next();
        // The signed-in user answers Not going first, so the later set-for-all must keep that
        // reply.
        Host.tap(Nav.row(host, mine, "Cora").findViewById(R.id.TextView_not_going));
        assertTrue(host.await(() -> !records("schedule/attend").isEmpty()));
        Nav.goBack(host, mine, detail);
        tap(host, detail, R.id.TextView_action_set_team_attendance);
        Activity set = host.next();
        // Tab 1 is All Members; settle lets its content load before the groups are checked.
        Host.tap(((TabLayout) set.findViewById(R.id.tabs)).getTabAt(1).view); // All Members
        host.settle(set);
        see(host, set, set.getString(R.string.all) + " " + set.getString(R.string.players)); // a soccer team's
        see(host, set, set.getString(R.string.all) + " " + set.getString(R.string.coaches));
        // Maybe is chosen for players without a reply and Going for coaches without a reply.
        Host.tap(set.findViewById(R.id.RadioButton_may_be_player));
        Host.tap(set.findViewById(R.id.RadioButton_going_coach));
        Host.tapBar(set, R.id.menu_set_attendance);
        Nav.back(host, set, detail);
        assertTrue(host.await(() -> Host.texts(Nav.row(host, detail, "Pat")).contains(detail.getString(R.string.maybe))));
        // The added coach had no reply, so the coaches choice gives him Going.
        assertTrue(Host.texts(Nav.row(host, detail, "Olga")).toString(), Host.texts(Nav.row(host, detail, "Olga")).contains(detail.getString(R.string.going)));
        assertTrue(Host.texts(Nav.row(host, detail, "Cora")).toString(), Host.texts(Nav.row(host, detail, "Cora")).contains(detail.getString(R.string.not_going)));
        // The user's own status text keeps the earlier Not going.
        assertEquals(detail.getString(R.string.not_going), ((TextView) detail.findViewById(R.id.TextView_I_am_going_status)).getText().toString());
    }

    /** Team attendance for all, past: Players Present and Coaches Absent show as each one's status. */
    @Test
    public void teamAttendanceForAllAfterAPastEvent() {
        addPlayer("Pat", "Player");
        event(PAST, "scheduleName", "Old practice", "type", "Practice", "startTime", "600");
        Activity detail = Nav.event(host, Nav.home(host), "Old practice");
        tap(host, detail, R.id.TextView_action_set_team_attendance);
        Activity set = host.next();
        Host.tap(((TabLayout) set.findViewById(R.id.tabs)).getTabAt(1).view); // All Members
        host.settle(set);
        // Present is chosen for members and Absent for coaches.
        Host.tap(set.findViewById(R.id.RadioButton_present_member));
        Host.tap(set.findViewById(R.id.RadioButton_absent_coach));
        Host.tapBar(set, R.id.menu_set_attendance);
        Nav.back(host, set, detail);
        assertTrue(host.await(() -> Host.texts(Nav.row(host, detail, "Pat")).contains(detail.getString(R.string.present_caps))));
        // The user's own status turns Absent, which shows the coaches choice also covered the
        // signed-in user.
        assertEquals(detail.getString(R.string.absent_caps), ((TextView) detail.findViewById(R.id.TextView_I_am_going_status)).getText().toString());
    }

    /** After a past event a member says they were there; the detail shows them present. */
    @Test
    public void sayIWasThereAfterAPastEvent() {
        String id = event(PAST, "scheduleName", "Old practice", "type", "Practice", "startTime", "600");
        Activity detail = Nav.event(host, Nav.home(host), "Old practice");
        // Before any reply, the past event shows Not set.
        see(host, detail, detail.getString(R.string.not_set));
        tap(host, detail, R.id.TextView_I_am_going_status);
        Activity mine = host.next();
        assertTrue(mine instanceof SetAttendanceByMemberForPastEventActivity);
        Host.tap(Nav.row(host, mine, "Cora").findViewById(R.id.TextView_present));
        assertTrue(host.await(() -> !records("schedule/attend/status").isEmpty()));
        JsonObject sent = last("schedule/attend/status");
        assertEquals(id, sent.get("scheduleId").getAsString());
        // Present is sent as status "1".
        assertEquals("1", sent.get("status").getAsString());
        Nav.goBack(host, mine, detail);
        see(host, detail, detail.getString(R.string.present_caps));
    }

    /** Hours too many for a number the app holds, given after a past event: refused with the hint, nothing sent. */
    @Test
    public void tooManyHoursAfterAPastEventAreRefused() {
        event(PAST, "scheduleName", "Old practice", "type", "Practice", "startTime", "600");
        Activity detail = Nav.event(host, Nav.home(host), "Old practice");
        tap(host, detail, R.id.TextView_I_am_going_status);
        Activity mine = host.next();
        // Tapping the hours cell opens a dialog whose field takes the hours typed next.
        Host.tap(Nav.row(host, mine, "Cora").findViewById(R.id.TextView_volunteer_hours));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_volunteer_hours)).setText("30000000000");
        // 30,000,000,000 is more than a Java int can hold (2,147,483,647), so confirming brings up
        // the invalid-hours toast.
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mine.getString(R.string.please_enter_valid_volunteer_hours), ShadowToast.getTextOfLatestToast());
        // No status request is recorded, so the refused value was never sent.
        assertTrue(records("schedule/attend/status").isEmpty());
    }

    /** Hours given on the day of an event (a number is needed) show in the detail and in the member's history. */
    @Test
    public void volunteerHoursInTheMembersHistory() {
        event(TODAY, "scheduleName", "Clean-up day", "type", "Other", "startTime", "600");
        HomeActivity home = Nav.home(host);
        Activity detail = Nav.event(host, home, "Clean-up day");
        // On the event's day, the detail's volunteer-hours entry opens the hours screen.
        tap(host, detail, R.id.RelativeLayout_volunteer_hours);
        Activity hours = host.next();
        Host.tap(Nav.row(host, hours, "Cora").findViewById(R.id.TextView_volunteer_hours));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.EditText_volunteer_hours)).setText("3");
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> !records("schedule/attend").isEmpty()));
        // The entered hours go out as volunteerHours "3" on the attend request.
        assertEquals("3", last("schedule/attend").get("volunteerHours").getAsString());
        if (!hours.isFinishing()) hours.onBackPressed();
        Nav.back(host, hours, detail);
        // The detail shows the short label, " : " and the hours.
        see(host, detail, detail.getString(R.string.my_volunteer_hours_short) + " : 3");
        Nav.goBack(host, detail, home);
        // Tab 0 lists the teams, where the team name opens the team screen.
        Nav.tab(host, home, 0);
        tap(host, home, "Hawks");
        Activity team = host.next();
        // A long press on the member's name opens a chooser, from which the volunteer-hours
        // history is picked.
        Host.longPress(see(host, team, "Cora"));
        Nav.choose(team.getString(R.string.volunteer_hours));
        Activity history = host.next();
        assertTrue(history instanceof MemberVolunteerHoursActivity);
        see(host, history, "Clean-up day");
        // A text ending in ": 3" is the total, which holds only this event's hours.
        assertTrue(Host.texts(history).toString(), Host.texts(history).stream().anyMatch(t -> t.endsWith(": 3"))); // the total
    }

    /** New hours for an event in a member's history, confirmed with no network: the screen says the network is down. */
    @Test
    public void editedHoursWithNoNetworkSaySo() {
        String id = event(PAST, "scheduleName", "Old practice", "type", "Practice", "startTime", "600");
        // Attendance with 2 hours is recorded through the server first, so the history lists the
        // past event to edit.
        host.post("/team/schedule/attend", coach, "scheduleId", id, "attend", "1", "volunteerHours", "2");
        HomeActivity home = Nav.home(host);
        tap(host, home, "Hawks");
        Activity team = host.next();
        Host.longPress(see(host, team, "Cora"));
        Nav.choose(team.getString(R.string.volunteer_hours));
        Activity history = host.next();
        tap(host, history, "Old practice");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_volunteer_hours)).setText("5");
        // The network is removed after the new value is typed but before confirming, so only the
        // confirm meets the missing network.
        shadowOf((ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        see(host, history, history.getString(R.string.network_not_available_msg));
    }

    /** What I bring: items are needed; saved, the detail shows them as mine. */
    @Test
    public void sayWhatIAmBringing() {
        String id = event(LocalDate.now().plusDays(5).toString(), "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080");
        Activity detail = Nav.event(host, Nav.home(host), "Spring practice");
        // Before saving, the detail shows that nothing is being brought.
        see(host, detail, detail.getString(R.string.no_items_bringing));
        tap(host, detail, R.id.RelativeLayout_bringing_container);
        Activity bring = host.next();
        // Saving with no items brings up the enter_refreshment_items dialog, which is dismissed
        // before items are typed.
        tap(host, bring, R.id.Button_save_refreshments);
        see(host, bring, bring.getString(R.string.enter_refreshment_items));
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) bring.findViewById(R.id.EditText_item_names)).setText("Oranges, cups");
        tap(host, bring, R.id.Button_save_refreshments);
        see(host, bring, bring.getString(R.string.add_refreshment_going_status_change_confirm_msg)); // not going yet: asked first
        // Confirming sends the items; the detail later shows Going, which follows from this
        // confirmation.
        Nav.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> !records("schedule/refreshment/member").isEmpty()));
        JsonObject r = last("schedule/refreshment/member");
        assertEquals(id, r.get("scheduleId").getAsString());
        // The items go out as one string, exactly as typed.
        assertEquals("Oranges, cups", r.get("items").getAsString());
        // As in the other save flows, back is pressed only if the screen did not close itself.
        if (!bring.isFinishing()) bring.onBackPressed();
        Nav.back(host, bring, detail);
        see(host, detail, "Oranges, cups");
        see(host, detail, detail.getString(R.string.going));
    }
}
