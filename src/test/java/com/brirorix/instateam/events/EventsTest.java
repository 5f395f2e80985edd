/*
 * Robolectric tests of a team's events, each starting from Coach's signed-in coach and one event
 * that makeEvent stores on the server. Helpers here reach the Events tab, open the event's detail,
 * open the create screen from Home's add button, pick a date in the date dialog, and read an event
 * back from the server. Tests move forward with host.next and return with Nav.back, which hands
 * the earlier screen its result. They answer dialogs with choose and press. They check both what
 * the screens show and what the server stored, read through records and last.
 */
package com.brirorix.instateam.events;

import static com.brirorix.instateam.events.Nav.choose;
import static com.brirorix.instateam.events.Nav.press;
import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.AddNotesAndAttachment;
import com.brirorix.instateam.ui.phone.CreateScheduleActivity;
import com.brirorix.instateam.ui.phone.EventReminderActivity;
import com.brirorix.instateam.ui.phone.EventReminderListActivity;
import com.brirorix.instateam.ui.phone.FilterEventActivity;
import com.brirorix.instateam.ui.phone.GuestListActivity;
import com.brirorix.instateam.ui.phone.MapActivity;
import com.brirorix.instateam.ui.phone.NotificationPreviewActivity;
import com.brirorix.instateam.ui.phone.OpponentTeamNameActivity;
import com.brirorix.instateam.ui.phone.SearchVenueActivity;
import com.brirorix.instateam.ui.phone.SocialMediaActivity;
import com.brirorix.instateam.ui.phone.ViewScheduleActivity;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 51-69 of notes/jobs.md: the events of a team, from Home's Events tab through the app's own screens. */
@Config(qualifiers = "w480dp-h1600dp")
public class EventsTest extends Coach {
    /**
     * Id of the event made before each test; tests read that event back from the server or match
     * it in stored records.
     */
    String eventId;

    @Before
    public void makeEvent() {
        // The start time set here is what the detail screen shows as 6:00 PM in
        // eventDetailShowsTheEventTheServerHolds, beside May and 2030.
        eventId = event("2030-05-04", "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080", "endTime", "1140");
    }

    /** Home, on its Events tab once it lists the event. */
    HomeActivity eventsTab() {
        HomeActivity home = Nav.home(host);
        // Index 1 is the Events tab, the same tab EventsTab.open taps. see waits for the event's
        // row, so callers get a loaded list.
        Nav.tab(host, home, 1);
        see(host, home, "Spring practice");
        return home;
    }

    /**
     * Opens the event's detail from Home and waits until its title, the name followed by the type
     * in brackets, shows.
     */
    Activity openEvent() {
        Activity a = Nav.event(host, Nav.home(host), "Spring practice");
        see(host, a, "Spring practice (Practice)");
        return a;
    }

    /** The create-event screen, opened from the start by Home's add button on the Events tab: "Create event" picked. */
    Activity createScreen() {
        HomeActivity home = EventsTab.open(host);
        Host.tap(home.findViewById(R.id.fab_add));
        // The add button opens a list dialog; picking its create-event entry opens
        // CreateScheduleActivity.
        EventsTab.pick(home.getString(R.string.create_event));
        Activity a = host.next();
        assertTrue(String.valueOf(a), a instanceof CreateScheduleActivity);
        return a;
    }

    /** A date picked in the date dialog (month from 0), confirmed with its OK button. */
    void pickDate(Activity a, int year, int month, int day) {
        tap(host, a, R.id.TextView_start_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month counts from 0, as in DatePickerDialog, so (2030, 5, 12) is stored as
        // 2030-06-12, which createEventForAChosenTeam checks.
        date.updateDate(year, month, day);
        Host.tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for the start-date view to carry a tag, so a save that follows does not run before
        // the picked date is taken.
        assertTrue(host.await(() -> a.findViewById(R.id.TextView_start_date).getTag() != null));
    }

    /** The event as the server answers it to the coach. */
    JsonObject event(String id) {
        // Reads the event through the server's view request as the coach, so checks see what the
        // server holds rather than what a screen shows.
        return host.get("/team/schedule/view", coach, "scheduleId", id).getAsJsonObject("schedule");
    }

    @Test
    public void eventsTabListsMyEventsAndOpensOne() {
        HomeActivity home = eventsTab();
        // Besides the event, the tab shows the team's name.
        see(host, home, "Hawks");
        tap(host, home, "Spring practice");
        Activity detail = host.next();
        assertTrue(detail instanceof ViewScheduleActivity);
        see(host, detail, "Spring practice (Practice)");
    }

    @Test
    public void deleteAnEventFromTheEventsTab() {
        HomeActivity home = eventsTab();
        // A long press opens the row's menu; deleting without notifying should remove the only
        // stored schedule record.
        Host.longPress(see(host, home, "Spring practice"));
        choose(home.getString(R.string.delete_event));
        choose("Delete event without notifying");
        assertTrue(host.await(() -> records("schedule").isEmpty()));
        host.settle(home);
        // The row can stay until the list reloads, so the test waits for it to go before it checks
        // for the empty-list message.
        assertTrue(host.await(() -> Nav.seen(home, "Spring practice") == null));
        see(host, home, home.getString(R.string.no_schedule_found));
    }

    @Test
    public void filterTheEventsTabByTeam() {
        // A second team with its own event, so the filter has something to hide.
        String owls = host.post("/team/create", coach, "name", "Owls", "userType", "3", "sport", "Soccer").get("teamId").getAsString();
        host.post("/team/schedule/create", coach, "teamId", owls, "date", "2030-05-05", "scheduleName", "Owls practice", "type", "Practice");
        HomeActivity home = eventsTab();
        see(host, home, "Owls practice");
        Host.tapBar(home, R.id.menu_filter);
        Activity filter = host.next();
        assertTrue(filter instanceof FilterEventActivity);
        // Tapping Hawks in the filter chooses that team. Applying it and going back with Nav.back
        // hands the result to Home, which then drops the Owls event.
        tap(host, filter, "Hawks");
        Host.tapBar(filter, R.id.menu_filter_apply);
        Nav.back(host, filter, home);
        assertTrue(host.await(() -> Nav.seen(home, "Owls practice") == null));
        see(host, home, "Spring practice");
    }

    @Test
    public void eventDetailShowsTheEventTheServerHolds() {
        // A player with an email, so the detail's invited list has someone besides the coach.
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pat", "lastName", "Player", "email", "pat@example.com");
        Activity detail = openEvent();
        List<String> texts = Host.texts(detail);
        assertTrue(texts.toString(), texts.contains("Spring practice (Practice)"));
        // The date and time show as separate texts: the time as 6:00 PM, the month as May and the
        // year on its own.
        assertTrue(texts.toString(), texts.contains("6:00 PM") && texts.contains("May") && texts.contains("2030"));
        see(host, detail, "Pat"); // who's invited
    }

    /** The detail's roster is titled "Who is going", each kind of member under its own section title; the first section's down arrow shows. */
    @Test
    public void eventDetailTitlesTheRosterAndItsSections() {
        // One player gives the Player (1) section. The coach who made the team fills Coach (1).
        addPlayer("Pat", "Player");
        Activity detail = openEvent();
        see(host, detail, detail.getString(R.string.who_is_going));
        View coaches = Nav.row(host, detail, "Coach (1)");
        assertTrue(coaches.findViewById(R.id.ImageView_down_arrow).isShown());
        see(host, detail, "Player (1)");
    }

    @Test
    public void createEventForAChosenTeam() {
        Activity a = createScreen();
        // A team must be chosen from a dialog first; choose picks Hawks once the dialog shows.
        tap(host, a, R.id.TextView_team_name);
        assertTrue(host.await(Nav::dialogShows));
        choose("Hawks");
        pickDate(a, 2030, 5, 12);
        ((EditText) a.findViewById(R.id.EditText_event_name)).setText("Summer camp");
        Host.tapBar(a, R.id.menu_save);
        choose("Save and notify");
        see(host, a, a.getString(R.string.event_created_successfully));
        // last gives the newest stored schedule record, the one just created after setUp's event.
        JsonObject made = last("schedule");
        assertEquals("Summer camp", made.get("scheduleName").getAsString());
        assertEquals(teamId, made.get("teamId").getAsString());
        assertEquals("2030-06-12", made.get("date").getAsString());
        // Confirming the success dialog finishes the screen, and its result code must be
        // RESULT_OK.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pickAVenueForTheEventAndSeeItOnTheMap() {
        // A venue stored for the team with its coordinates, which the map screen must later
        // receive.
        host.post("/venue/create", coach, "teamId", teamId, "name", "Riverside Field", "lat", "40.1", "lon", "-75.2");
        Activity detail = openEvent();
        Host.tapBar(detail, R.id.menu_edit_schedule);
        Activity edit = host.next();
        tap(host, edit, R.id.TextView_venue);
        Activity search = host.next();
        assertTrue(search instanceof SearchVenueActivity);
        ((EditText) search.findViewById(R.id.EditText_venue_search)).setText("River");
        tap(host, search, "Riverside Field");
        // Nav.back finishes the search and hands its result to the edit screen, which then shows
        // the venue's name.
        Nav.back(host, search, edit);
        assertTrue(Host.texts(edit).contains("Riverside Field"));
        Host.tapBar(edit, R.id.menu_save);
        choose("Save without notifying");
        see(host, edit, edit.getString(R.string.event_updated_successfully));
        press(DialogInterface.BUTTON_POSITIVE);
        Nav.back(host, edit, detail);
        String venueId = last("venue").get("id").getAsString();
        // The event on the server now refers to the venue record just made, by its id.
        assertEquals(venueId, event(eventId).getAsJsonObject("venue").get("venueId").getAsString());
        // Refresh reloads the detail, so it shows the venue before its name is tapped.
        Host.tapBar(detail, R.id.menu_refresh_view_schedule);
        host.settle(detail); // reloaded
        tap(host, detail, "Riverside Field");
        Activity map = host.next();
        assertTrue(map instanceof MapActivity); // the map itself is Google's (host boundary)
        // Only the extras on the map screen's intent are checked: its title, and the stored
        // latitude and longitude, each compared within 1e-9.
        assertEquals("Riverside Field", map.getIntent().getStringExtra("MapActivity#TITLE"));
        assertEquals(40.1, map.getIntent().getDoubleExtra("MapActivity#LAT", 0), 1e-9);
        assertEquals(-75.2, map.getIntent().getDoubleExtra("MapActivity#LON", 0), 1e-9);
    }

    /** A game's opponent picked from the names of earlier games; a name deleted there is gone, also when the list opens again. */
    @Test
    public void chooseASavedOpponentAndDeleteAnother() {
        // Two earlier games give the opponent list its two names, Owls and Eagles.
        event("2030-04-01", "type", "Home game", "opponentTeamName", "Owls");
        event("2030-04-08", "type", "Away game", "opponentTeamName", "Eagles");
        Activity create = createScreen();
        tap(host, create, R.id.TextView_team_name);
        assertTrue(host.await(Nav::dialogShows));
        choose("Hawks");
        tap(host, create, R.id.TextView_event_type);
        choose(create.getString(R.string.home_game));
        tap(host, create, R.id.TextView_opponent_team);
        Activity opp = host.next();
        assertTrue(opp instanceof OpponentTeamNameActivity);
        see(host, opp, "Owls");
        // Each opponent row has its own trash icon; the positive button confirms the delete.
        Host.tap(Nav.row(host, opp, "Eagles").findViewById(R.id.ImageView_trash_opponent_team));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> Nav.seen(opp, "Eagles") == null));
        // Picking Owls and tapping done should return the name to the create screen's opponent
        // field.
        tap(host, opp, "Owls");
        Host.tapBar(opp, R.id.menu_done_opponent_team_name);
        Nav.back(host, opp, create);
        assertEquals("Owls", ((android.widget.TextView) create.findViewById(R.id.TextView_opponent_team)).getText().toString());
        // Opening the list again checks that the deleted name stays gone after a fresh load.
        tap(host, create, R.id.TextView_opponent_team);
        Activity again = host.next();
        see(host, again, "Owls");
        assertNull(Nav.seen(again, "Eagles"));
        // Nav.goBack leaves without picking, and the field must still read Owls.
        Nav.goBack(host, again, create);
        assertEquals("Owls", ((android.widget.TextView) create.findViewById(R.id.TextView_opponent_team)).getText().toString());
        pickDate(create, 2030, 6, 1);
        Host.tapBar(create, R.id.menu_save);
        choose("Save and notify");
        see(host, create, create.getString(R.string.event_created_successfully));
        // The stored record keeps the opponents as a JSON array of names, here Owls alone.
        assertEquals(last("schedule").toString(), "[\"Owls\"]", String.valueOf(last("schedule").get("opponentTeams")));
    }

    /** A repeating event is a series: deleting one of its dates from the Events tab offers the whole series, and it all goes. */
    @Test
    public void deleteARepeatingEventsSeries() {
        // One record with two eventDates values is the series; the tab lists it under the name
        // Weekly drill.
        host.post("/team/schedule/create", coach, "teamId", teamId, "scheduleName", "Weekly drill", "type", "Practice",
            "eventDates", "2030-06-01", "eventDates", "2030-06-08");
        HomeActivity home = eventsTab();
        see(host, home, "Weekly drill");
        Host.longPress(see(host, home, "Weekly drill"));
        choose(home.getString(R.string.delete_event));
        choose(home.getResources().getStringArray(R.array.delete_series)[3]); // all of it, without notifying
        // Only setUp's event is left, so the whole series was deleted, not just one date.
        assertTrue(host.await(() -> records("schedule").size() == 1));
        host.settle(home);
        assertTrue(host.await(() -> Nav.seen(home, "Weekly drill") == null));
        see(host, home, "Spring practice");
    }

    @Test
    public void createEventAsksForATeamThenADate() {
        Activity a = createScreen();
        // Saving with no team is refused first. Once Hawks is chosen, the next save is refused for
        // having no date.
        Host.tapBar(a, R.id.menu_save);
        see(host, a, a.getString(R.string.select_team));
        press(DialogInterface.BUTTON_POSITIVE);
        tap(host, a, R.id.TextView_team_name);
        assertTrue(host.await(Nav::dialogShows));
        choose("Hawks");
        Host.tapBar(a, R.id.menu_save);
        see(host, a, a.getString(R.string.please_select_any_date));
        // The one record is setUp's own, so neither refused save reached the server.
        assertEquals(1, records("schedule").size());
    }

    @Test
    public void editEventFromItsDetail() {
        Activity detail = openEvent();
        Host.tapBar(detail, R.id.menu_edit_schedule);
        Activity edit = host.next();
        assertTrue(edit instanceof CreateScheduleActivity);
        ((EditText) edit.findViewById(R.id.EditText_event_name)).setText("Late practice");
        Host.tapBar(edit, R.id.menu_save);
        choose("Save without notifying");
        see(host, edit, edit.getString(R.string.event_updated_successfully));
        JsonObject e = event(eventId);
        assertEquals("Late practice", e.get("scheduleName").getAsString());
        // The date stays 2030-05-04, as made in setUp, while the name changes.
        assertEquals("2030-05-04", e.get("date").getAsString());
        // Saving without notifying is stored as dontNotify set to the string true.
        assertEquals("true", last("schedule").get("dontNotify").getAsString());
    }

    @Test
    public void cancelEventFromItsDetail() {
        Activity detail = openEvent();
        tap(host, detail, R.id.TextView_cancel_event);
        see(host, detail, detail.getString(R.string.want_to_cancel_event));
        press(DialogInterface.BUTTON_POSITIVE);
        see(host, detail, detail.getString(R.string.cancelled)); // in place of the time
        // The server's record now has cancelled set to true, and the detail no longer shows its
        // cancel action.
        assertEquals("true", last("schedule").get("cancelled").getAsString());
        assertFalse(detail.findViewById(R.id.TextView_cancel_event).isShown());
    }

    /** A change the coach makes with notifying reaches a member, who opens it from More's recent notifications. */
    @Test
    public void aMemberOpensTheNotificationOfAChange() {
        // Sam joins before the edit, so a member exists to receive the change notification.
        String[] sam = host.account("sam@example.com", "pw123456", "Sam", "Striker");
        host.post("/team/join", sam, "teamId", teamId, "type", "1");
        Activity detail = openEvent();
        Host.tapBar(detail, R.id.menu_edit_schedule);
        Activity edit = host.next();
        ((EditText) edit.findViewById(R.id.EditText_event_name)).setText("Late practice");
        Host.tapBar(edit, R.id.menu_save);
        choose("Save and notify");
        see(host, edit, edit.getString(R.string.event_updated_successfully));
        Host.storeLogin(sam, "sam@example.com"); // Sam's phone
        HomeActivity home = Nav.home(host);
        // Tab 4 holds the recent-notifications link.
        Nav.tab(host, home, 4);
        tap(host, home, R.id.TextView_recent_notifications);
        Activity list = host.next();
        // The notification's text joins the team name, the new event name and the event's date.
        tap(host, list, "Hawks: Late practice on 2030-05-04 was changed");
        Activity preview = host.next();
        assertTrue(preview instanceof NotificationPreviewActivity);
        // The preview lists each changed field on a line starting with an asterisk, here the new
        // name.
        assertTrue(see(host, preview, "Hawks: Late practice").getText().toString().contains("* Name: Late practice"));
        tap(host, preview, R.id.Button_view_detail);
        Activity events = host.next();
        // View detail leads back to Home.
        assertTrue(events instanceof HomeActivity);
    }

    @Test
    public void addEventToThePhoneCalendarOrShareIt() {
        Activity detail = openEvent();
        tap(host, detail, R.id.TextView_add_to_calendar);
        // The add-to-calendar tap starts a chooser. Its wrapped intent is ACTION_EDIT with the
        // event's name in the title and a begin time above zero.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(chooser);
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue(edit.getStringExtra(CalendarContract.Events.TITLE), edit.getStringExtra(CalendarContract.Events.TITLE).contains("Spring practice"));
        assertTrue(edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);
        tap(host, detail, R.id.TextView_options);
        choose(detail.getString(R.string.label_share));
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(share);
        // The share may come wrapped in a chooser or be sent directly. Either way, the send
        // intent's text names both the team and the event.
        Intent send = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Hawks") && text.contains("Spring practice"));
    }

    @Test
    public void sendEventReminderNow() {
        Activity detail = openEvent();
        // The reminder button asks first; confirming opens the reminder list, whose add item opens
        // the sending screen.
        tap(host, detail, R.id.Button_event_reminder);
        press(DialogInterface.BUTTON_POSITIVE);
        Activity list = host.next();
        assertTrue(list instanceof EventReminderListActivity);
        Host.tapBar(list, R.id.menu_add_item);
        Activity send = host.next();
        assertTrue(send instanceof EventReminderActivity);
        ((EditText) send.findViewById(R.id.EditText_reminder_message)).setText("Bring water");
        Host.tap(send.findViewById(R.id.RadioButton_send_now));
        assertTrue(((RadioButton) send.findViewById(R.id.RadioButton_send_now)).isChecked());
        Host.tapBar(send, R.id.menu_done); // nobody chosen: refused
        see(host, send, send.getString(R.string.multi_option_for_event_reminder));
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing the going members lets done go through. The screen then finishes, and the
        // server stores the reminder with the event id and the message.
        Host.tap(send.findViewById(R.id.CheckBox_going));
        assertTrue(((CheckBox) send.findViewById(R.id.CheckBox_going)).isChecked());
        Host.tapBar(send, R.id.menu_done);
        assertTrue(host.await(send::isFinishing));
        JsonObject sent = last("schedule/attend/reminder");
        assertEquals(eventId, sent.get("scheduleId").getAsString());
        assertEquals("Bring water", sent.get("message").getAsString());
    }

    /**
     * The event's media lists the posts made for it, not the team's other posts; the items of one upload are one post,
     * whose comments are counted and open with their author.
     */
    @Test
    public void eventMediaShowsOnlyTheEventsPosts() {
        String[] sam = host.account("sam@example.com", "pw123456", "Sam", "Striker");
        host.post("/team/join", sam, "teamId", teamId, "type", "1");
        // Two items share groupId g1 as sequence 1 and 2 of a total of 2, making one upload. The
        // third post has no scheduleId, so it belongs to the team and not the event.
        host.post("/team/media/add", coach, "teamId", teamId, "scheduleId", eventId, "caption", "What a goal", "groupId", "g1", "sequence", "1", "total", "2");
        // The first item's post id, which Sam's comment is posted to.
        String post = last("post").get("id").getAsString();
        host.post("/team/media/add", coach, "teamId", teamId, "scheduleId", eventId, "caption", "The save", "groupId", "g1", "sequence", "2", "total", "2");
        host.post("/team/media/add", coach, "teamId", teamId, "caption", "Team photo day");
        host.post("/team/post/" + post + "/comment", sam, "comment", "Great shot!");
        Activity detail = openEvent();
        tap(host, detail, R.id.TextView_media);
        Activity media = host.next();
        assertTrue(media instanceof SocialMediaActivity);
        see(host, media, "What a goal");
        assertNull(Host.texts(media).toString(), Nav.seen(media, "Team photo day"));
        assertNull(Host.texts(media).toString(), Nav.seen(media, "The save")); // the upload's second item is in the first's post
        // The post's comment count reads 1 followed by the word for comment; tapping it opens the
        // comments.
        tap(host, media, "1 " + media.getString(R.string.comment));
        Activity comments = host.next();
        see(host, comments, "Great shot!");
        see(host, comments, "Sam Striker");
    }

    @Test
    public void addNotesToTheEvent() {
        Activity detail = openEvent();
        tap(host, detail, R.id.TextView_view_attachment);
        Activity notes = host.next();
        assertTrue(notes instanceof AddNotesAndAttachment);
        ((EditText) notes.findViewById(R.id.EditText_note_text)).setText("Meet at gate B");
        Host.tapBar(notes, R.id.menu_save_note_and_attachment);
        // Polls the server until the event's notes field reads the typed text; the has check
        // covers an event that has no notes yet.
        assertTrue(host.await(() -> "Meet at gate B".equals(event(eventId).has("notes") ? event(eventId).get("notes").getAsString() : null)));
    }

    @Test
    public void addGuestsToTheEvent() {
        Activity detail = openEvent();
        tap(host, detail, R.id.Button_action_add_guest);
        // Adding a guest asks for confirmation first, then opens the guest list.
        see(host, detail, detail.getString(R.string.add_guest_going_status_change_confirm_msg));
        press(DialogInterface.BUTTON_POSITIVE);
        Activity guests = host.next();
        assertTrue(guests instanceof GuestListActivity);
        host.settle(guests); // the guest list has loaded
        ((EditText) guests.findViewById(R.id.EditText_first_name)).setText("Gale");
        ((EditText) guests.findViewById(R.id.EditText_last_name)).setText("Guest");
        tap(host, guests, R.id.Button_add_guest);
        // A stored guest record shows the request reached the server; the list must then show the
        // new guest.
        assertTrue(host.await(() -> !records("schedule/guest").isEmpty()));
        see(host, guests, "Gale"); // the list reloaded
        JsonObject g = last("schedule/guest");
        assertEquals(eventId, g.get("scheduleId").getAsString());
        assertEquals("Guest", g.get("lastName").getAsString());
    }
}
