package com.brirorix.instateam.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.stubserver.StubServer;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.AddNotesAndAttachment;
import com.brirorix.instateam.ui.phone.FilterEventActivity;
import com.brirorix.instateam.ui.phone.CreateScheduleActivity;
import com.brirorix.instateam.ui.phone.EditMatchScoresActivity;
import com.brirorix.instateam.ui.phone.GuestListActivity;
import com.brirorix.instateam.ui.phone.MapActivity;
import com.brirorix.instateam.ui.phone.MemberVolunteerHoursActivity;
import com.brirorix.instateam.ui.phone.OpponentTeamNameActivity;
import com.brirorix.instateam.ui.phone.RefreshmentsActivity;
import com.brirorix.instateam.ui.phone.EventReminderActivity;
import com.brirorix.instateam.ui.phone.EventReminderListActivity;
import com.brirorix.instateam.ui.phone.SearchVenueActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceByMemberForFutureEventActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceByMemberForPastEventActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceForFutureEventTabActivity;
import com.brirorix.instateam.ui.phone.SetAttendanceForPastEventTabActivity;
import com.brirorix.instateam.ui.phone.SetVolunteerHourActivity;
import com.brirorix.instateam.ui.phone.SocialMediaActivity;
import com.brirorix.instateam.ui.phone.ViewScheduleActivity;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import com.google.android.material.tabs.TabLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 51-69 of notes/jobs.md: the events of a team, through the app's own screens. */
public class EventsTest extends Phone {
    Host host;
    String[] coach;
    String teamId;
    String eventId;

    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a phone's spinner: no callback for the same item
        host = new Host();
        coach = host.account("coach@example.com", "pw123456", "Cora", "Coach");
        Host.storeLogin(coach, "coach@example.com");
        teamId = host.post("/team/create", coach, "name", "Hawks", "userType", "3", "sport", "Soccer")
            .get("teamId").getAsString();
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "date", "2030-05-04",
            "scheduleName", "Spring practice", "type", "Practice", "startTime", "1080", "endTime", "1140")
            .get("scheduleId").getAsString();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void eventsTabListsMyEventsAndOpensOne() {
        Activity home = eventsTab();
        assertTrue(rowOf(home, "Hawks") != null);
        rowOf(home, "Spring practice").performClick();
        Activity detail = host.next();
        assertTrue(detail instanceof ViewScheduleActivity);
        assertTrue(host.await(() -> rowOf(detail, "Spring practice (Practice)") != null));
    }

    @Test
    public void deleteAnEventFromTheEventsTab() {
        Activity home = eventsTab();
        rowOf(home, "Spring practice").performLongClick();
        chooseItem(home.getString(R.string.delete_event));
        chooseItem("Delete event without notifying");
        assertTrue(host.await(() -> records("schedule").isEmpty()));
        host.settle(home);
        assertTrue(host.await(() -> rowOf(home, "Spring practice") == null && Host.texts(home).contains(home.getString(R.string.no_schedule_found))));
    }

    @Test
    public void filterTheEventsTabByTeam() {
        String owls = host.post("/team/create", coach, "name", "Owls", "userType", "3", "sport", "Soccer").get("teamId").getAsString();
        host.post("/team/schedule/create", coach, "teamId", owls, "date", "2030-05-05", "scheduleName", "Owls practice", "type", "Practice");
        Activity home = eventsTab();
        assertTrue(host.await(() -> rowOf(home, "Owls practice") != null));
        shadowOf(home).clickMenuItem(R.id.menu_filter);
        Activity filter = host.next();
        assertTrue(filter instanceof FilterEventActivity);
        assertTrue(Host.texts(filter).toString(), host.await(() -> rowOf(filter, "Hawks") != null));
        rowOf(filter, "Hawks").performClick();
        shadowOf(filter).clickMenuItem(R.id.menu_filter_apply);
        back(filter, home);
        assertTrue(host.await(() -> rowOf(home, "Owls practice") == null));
        assertTrue(rowOf(home, "Spring practice") != null);
    }

    @Test
    public void eventDetailShowsTheEventTheServerHolds() {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pat", "lastName", "Player", "email", "pat@example.com");
        Activity detail = openEvent();
        assertTrue(host.await(() -> rowOf(detail, "Pat") != null)); // who's invited
        ((androidx.recyclerview.widget.RecyclerView) rowOf(detail, "Pat").getParent()).scrollToPosition(0);
        host.await(() -> Host.texts(detail).contains("Spring practice (Practice)"));
        List<String> texts = Host.texts(detail);
        assertTrue(texts.toString(), texts.contains("Spring practice (Practice)"));
        assertTrue(texts.toString(), texts.contains("6:00 PM") && texts.contains("May") && texts.contains("2030"));
    }

    @Test
    public void createEventForAChosenTeam() {
        Activity a = host.start(new Intent(host.app, CreateScheduleActivity.class)); // Events tab FAB
        a.findViewById(R.id.TextView_team_name).performClick();
        host.await(() -> dialogShows());
        chooseItem("Hawks");
        a.findViewById(R.id.TextView_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 5, 12);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> a.findViewById(R.id.TextView_start_date).getTag() != null);
        ((EditText) a.findViewById(R.id.EditText_event_name)).setText("Summer camp");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        chooseItem("Save and notify");
        host.await(() -> Host.texts(a).contains(a.getString(R.string.event_created_successfully)));
        JsonObject made = last("schedule");
        assertEquals("Summer camp", made.get("scheduleName").getAsString());
        assertEquals(teamId, made.get("teamId").getAsString());
        assertEquals("2030-06-12", made.get("date").getAsString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> a.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pickAVenueForTheEventAndSeeItOnTheMap() {
        host.post("/venue/create", coach, "teamId", teamId, "name", "Riverside Field", "lat", "40.1", "lon", "-75.2");
        Activity detail = openEvent();
        detail.findViewById(R.id.ImageView_floating_edit_event).performClick();
        Activity edit = host.next();
        edit.findViewById(R.id.TextView_venue).performClick();
        Activity search = host.next();
        assertTrue(search instanceof SearchVenueActivity);
        ((EditText) search.findViewById(R.id.EditText_venue_search)).setText("River");
        assertTrue(Host.texts(search).toString(), host.await(() -> rowOf(search, "Riverside Field") != null));
        rowOf(search, "Riverside Field").performClick();
        back(search, edit);
        assertTrue(Host.texts(edit).contains("Riverside Field"));
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        chooseItem("Save without notifying");
        see(edit, R.string.event_updated_successfully);
        press(DialogInterface.BUTTON_POSITIVE);
        back(edit, detail);
        String venueId = last("venue").get("id").getAsString();
        assertEquals(venueId, event(eventId).getAsJsonObject("venue").get("venueId").getAsString());
        shadowOf(detail).clickMenuItem(R.id.menu_refresh_view_schedule);
        assertTrue(host.await(() -> rowOf(detail, "Riverside Field") != null));
        detail.findViewById(R.id.RelativeLayout_venue_container).performClick();
        Activity map = host.next();
        assertTrue(map instanceof MapActivity); // the map itself is Google's (host boundary)
        assertEquals("Riverside Field", map.getIntent().getStringExtra("MapActivity#TITLE"));
        assertEquals(40.1, map.getIntent().getDoubleExtra("MapActivity#LAT", 0), 1e-9);
        assertEquals(-75.2, map.getIntent().getDoubleExtra("MapActivity#LON", 0), 1e-9);
    }

    @Test
    public void chooseASavedOpponentForAGame() {
        host.post("/team/schedule/create", coach, "teamId", teamId, "date", "2030-04-01", "type", "Home game", "opponentTeamName", "Owls");
        Activity create = host.start(new Intent(host.app, CreateScheduleActivity.class)
            .putExtra(CreateScheduleActivity.STRING_EXTRA_ADMIN_TEAM_ID, teamId)
            .putExtra(CreateScheduleActivity.STRING_EXTRA_ADMIN_TEAM_NAME, "Hawks")
            .putExtra(CreateScheduleActivity.BOOLEAN_EXTRA_IS_MATCH_TYPE, true));
        create.findViewById(R.id.TextView_opponent_team).performClick();
        Activity opp = host.next();
        assertTrue(opp instanceof OpponentTeamNameActivity);
        assertTrue(Host.texts(opp).toString(), host.await(() -> rowOf(opp, "Owls") != null));
        rowOf(opp, "Owls").performClick();
        shadowOf(opp).clickMenuItem(R.id.menu_done_opponent_team_name);
        back(opp, create);
        assertEquals("Owls", ((android.widget.TextView) create.findViewById(R.id.TextView_opponent_team)).getText().toString());
        create.findViewById(R.id.TextView_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 6, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> create.findViewById(R.id.TextView_start_date).getTag() != null);
        shadowOf(create).clickMenuItem(R.id.menu_save);
        chooseItem("Save and notify");
        see(create, R.string.event_created_successfully);
        assertEquals("[\"Owls\"]", last("schedule").get("opponentTeams").toString());
    }

    @Test
    public void checkInNeedsAPhoneWithGps() {
        host.post("/venue/create", coach, "teamId", teamId, "name", "Riverside Field", "lat", "40.1", "lon", "-75.2");
        String venue = last("venue").get("id").getAsString();
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "date", "2030-05-04", "scheduleName", "Spring practice",
            "type", "Practice", "venueId", venue, "checkedIn", "false").get("scheduleId").getAsString();
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, false);
        Activity detail = openEvent();
        tap(detail, R.id.TextView_checkin); // the location itself comes from Google Play services (host boundary)
        assertEquals(detail.getString(R.string.gps_feature_not_supported), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(records("schedule/checkin").isEmpty());
    }

    @Test
    public void createEventAsksForATeamThenADate() {
        Activity a = host.start(new Intent(host.app, CreateScheduleActivity.class));
        shadowOf(a).clickMenuItem(R.id.menu_save);
        see(a, R.string.select_team);
        press(DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.TextView_team_name).performClick();
        host.await(() -> dialogShows());
        chooseItem("Hawks");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        see(a, R.string.please_select_any_date);
        assertEquals(1, records("schedule").size());
    }

    @Test
    public void editEventFromItsDetail() {
        Activity detail = openEvent();
        detail.findViewById(R.id.ImageView_floating_edit_event).performClick();
        Activity edit = host.next();
        assertTrue(edit instanceof CreateScheduleActivity);
        ((EditText) edit.findViewById(R.id.EditText_event_name)).setText("Late practice");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        chooseItem("Save without notifying");
        host.await(() -> Host.texts(edit).contains(edit.getString(R.string.event_updated_successfully)));
        JsonObject e = event(eventId);
        assertEquals("Late practice", e.get("scheduleName").getAsString());
        assertEquals("2030-05-04", e.get("date").getAsString());
        assertEquals("true", last("schedule").get("dontNotify").getAsString());
    }

    @Test
    public void cancelEventFromItsDetail() {
        Activity detail = openEvent();
        detail.findViewById(R.id.TextView_cancel_event).performClick();
        see(detail, R.string.want_to_cancel_event);
        press(DialogInterface.BUTTON_POSITIVE);
        see(detail, R.string.cancelled); // in place of the time
        assertEquals("true", last("schedule").get("cancelled").getAsString());
        assertFalse(detail.findViewById(R.id.TextView_cancel_event).isShown());
    }

    @Test
    public void addEventToThePhoneCalendarOrShareIt() {
        Activity detail = openEvent();
        detail.findViewById(R.id.TextView_add_to_calendar).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(chooser);
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue(edit.getStringExtra(CalendarContract.Events.TITLE), edit.getStringExtra(CalendarContract.Events.TITLE).contains("Spring practice"));
        assertTrue(edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);
        detail.findViewById(R.id.TextView_options).performClick();
        chooseItem(detail.getString(R.string.label_share));
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(share);
        Intent send = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Hawks") && text.contains("Spring practice"));
    }

    @Test
    public void sendEventReminderNow() {
        Activity detail = openEvent();
        detail.findViewById(R.id.Button_event_reminder).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Activity list = host.next();
        assertTrue(list instanceof EventReminderListActivity);
        shadowOf(list).clickMenuItem(R.id.menu_add_item);
        Activity send = host.next();
        assertTrue(send instanceof EventReminderActivity);
        ((EditText) send.findViewById(R.id.EditText_reminder_message)).setText("Bring water");
        ((android.widget.RadioButton) send.findViewById(R.id.RadioButton_send_now)).setChecked(true);
        shadowOf(send).clickMenuItem(R.id.menu_done); // nobody chosen: refused
        see(send, R.string.multi_option_for_event_reminder);
        press(DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) send.findViewById(R.id.CheckBox_going)).setChecked(true);
        shadowOf(send).clickMenuItem(R.id.menu_done);
        host.await(() -> send.isFinishing());
        assertTrue(send.isFinishing());
        JsonObject sent = last("schedule/attend/reminder");
        assertEquals(eventId, sent.get("scheduleId").getAsString());
        assertEquals("Bring water", sent.get("message").getAsString());
    }

    @Test
    public void eventMediaShowsTheEventsPosts() {
        host.post("/team/media/add", coach, "teamId", teamId, "scheduleId", eventId, "caption", "What a goal");
        Activity detail = openEvent();
        detail.findViewById(R.id.TextView_media).performClick();
        Activity media = host.next();
        assertTrue(media instanceof SocialMediaActivity);
        assertTrue(Host.texts(media).toString(), host.await(() -> Host.texts(media).contains("What a goal")));
    }

    @Test
    public void setMyGoingStatus() {
        Activity detail = openEvent();
        detail.findViewById(R.id.TextView_I_am_going_status).performClick();
        Activity set = host.next();
        assertTrue(set instanceof SetAttendanceByMemberForFutureEventActivity);
        assertTrue(host.await(() -> set.findViewById(R.id.TextView_going) != null));
        set.findViewById(R.id.TextView_going).performClick();
        assertTrue(host.await(() -> !records("schedule/attend").isEmpty()));
        JsonObject reply = last("schedule/attend");
        assertEquals(eventId, reply.get("scheduleId").getAsString());
        assertEquals("1", reply.get("attend").getAsString());
    }

    @Test
    public void addNotesToTheEvent() {
        Activity detail = openEvent();
        detail.findViewById(R.id.TextView_view_attachment).performClick();
        Activity notes = host.next();
        assertTrue(notes instanceof AddNotesAndAttachment);
        ((EditText) notes.findViewById(R.id.EditText_note_text)).setText("Meet at gate B");
        shadowOf(notes).clickMenuItem(R.id.menu_save_note_and_attachment);
        assertTrue(host.await(() -> "Meet at gate B".equals(event(eventId).has("notes") ? event(eventId).get("notes").getAsString() : null)));
    }

    @Test
    public void addGuestsToTheEvent() {
        Activity detail = openEvent();
        detail.findViewById(R.id.Button_action_add_guest).performClick();
        see(detail, R.string.add_guest_going_status_change_confirm_msg);
        press(DialogInterface.BUTTON_POSITIVE);
        Activity guests = host.next();
        assertTrue(guests instanceof GuestListActivity);
        host.settle(guests); // the guest list has loaded
        ((EditText) guests.findViewById(R.id.EditText_first_name)).setText("Gale");
        ((EditText) guests.findViewById(R.id.EditText_last_name)).setText("Guest");
        guests.findViewById(R.id.Button_add_guest).performClick();
        assertTrue(host.await(() -> !records("schedule/guest").isEmpty()));
        assertTrue(Host.texts(guests).toString(), host.await(() -> rowOf(guests, "Gale") != null)); // the list reloaded
        JsonObject g = last("schedule/guest");
        assertEquals(eventId, g.get("scheduleId").getAsString());
        assertEquals("Guest", g.get("lastName").getAsString());
    }

    @Test
    public void sayWhatIAmBringing() {
        Activity detail = openEvent();
        detail.findViewById(R.id.RelativeLayout_bringing_container).performClick();
        Activity bring = host.next();
        assertTrue(bring instanceof RefreshmentsActivity);
        host.settle(bring); // the volunteers have loaded
        ((EditText) bring.findViewById(R.id.EditText_item_names)).setText("Oranges");
        bring.findViewById(R.id.Button_save_refreshments).performClick();
        see(bring, R.string.add_refreshment_going_status_change_confirm_msg); // not going yet: asked first
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> !records("schedule/refreshment/member").isEmpty()));
        JsonObject r = last("schedule/refreshment/member");
        assertEquals(eventId, r.get("scheduleId").getAsString());
        assertEquals("Oranges", r.get("items").getAsString());
    }

    @Test
    public void enterTheFinalScoreOfAPastGame() {
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "date", "2020-05-04",
            "type", "Home game", "opponentTeamName", "Owls", "startTime", "600", "past", "true", "addScore", "true")
            .get("scheduleId").getAsString();
        Activity detail = open(eventId);
        tap(detail, R.id.TextView_action_manage_score);
        Activity score = host.next();
        assertTrue(score instanceof EditMatchScoresActivity);
        ((EditText) score.findViewById(R.id.EditText_points_scored)).setText("3");
        ((EditText) score.findViewById(R.id.EditText_points_lose)).setText("1");
        score.findViewById(R.id.Button_save_match_score).performClick(); // no result chosen: refused
        see(score, R.string.select_game_result);
        press(DialogInterface.BUTTON_POSITIVE);
        score.findViewById(R.id.RadioButton_won).performClick();
        score.findViewById(R.id.Button_save_match_score).performClick();
        assertTrue(host.await(() -> !records("match/score").isEmpty()));
        JsonObject r = last("match/score");
        assertEquals(eventId, r.get("scheduleId").getAsString());
        assertEquals("3", r.get("pointsScored").getAsString());
        assertEquals("1", r.get("pointsLost").getAsString());
        assertEquals("1", r.get("gameResult").getAsString());
    }

    @Test
    public void takeTeamAttendanceForAnUpcomingEvent() {
        String pat = addPlayer("Pat", "Player");
        Activity detail = openEvent();
        detail.findViewById(R.id.TextView_action_set_team_attendance).performClick();
        Activity set = host.next();
        assertTrue(set instanceof SetAttendanceForFutureEventTabActivity);
        assertTrue(Host.texts(set).toString(), host.await(() -> rowOf(set, "Pat") != null));
        rowOf(set, "Pat").findViewById(R.id.TextView_not_going).performClick();
        shadowOf(set).clickMenuItem(R.id.menu_set_attendance);
        assertTrue(host.await(() -> !records("schedule/attendance/member").isEmpty()));
        JsonObject sent = last("schedule/attendance/member");
        assertEquals(eventId, sent.get("scheduleId").getAsString());
        assertTrue(sent.toString(), sent.get("members").toString().contains("\"id\":\"" + pat + "\",\"status\":2,\"attendance\":2"));
    }

    @Test
    public void recordPresenceAtAPastEvent() {
        String pat = addPlayer("Pat", "Player");
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "date", "2020-05-04",
            "scheduleName", "Old practice", "type", "Practice", "startTime", "600", "past", "true").get("scheduleId").getAsString();
        Activity detail = open(eventId);
        tap(detail, R.id.TextView_action_set_team_attendance);
        Activity set = host.next();
        assertTrue(set instanceof SetAttendanceForPastEventTabActivity);
        assertTrue(Host.texts(set).toString(), host.await(() -> rowOf(set, "Pat") != null));
        rowOf(set, "Pat").findViewById(R.id.TextView_present).performClick();
        shadowOf(set).clickMenuItem(R.id.menu_set_attendance);
        assertTrue(host.await(() -> !records("schedule/attendance/status/member").isEmpty()));
        JsonObject sent = last("schedule/attendance/status/member");
        assertEquals(eventId, sent.get("scheduleId").getAsString());
        assertTrue(sent.toString(), sent.get("members").toString().contains("\"id\":\"" + pat + "\",\"status\":1"));
    }

    @Test
    public void sayIWasThereAfterAPastEvent() {
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "date", "2020-05-04",
            "scheduleName", "Old practice", "type", "Practice", "startTime", "600", "past", "true").get("scheduleId").getAsString();
        Activity detail = open(eventId);
        tap(detail, R.id.TextView_I_am_going_status);
        Activity mine = host.next();
        assertTrue(mine instanceof SetAttendanceByMemberForPastEventActivity);
        assertTrue(Host.texts(mine).toString(), host.await(() -> rowOf(mine, "Cora") != null));
        rowOf(mine, "Cora").findViewById(R.id.TextView_present).performClick();
        assertTrue(host.await(() -> !records("schedule/attend/status").isEmpty()));
        JsonObject sent = last("schedule/attend/status");
        assertEquals(eventId, sent.get("scheduleId").getAsString());
        assertEquals("1", sent.get("status").getAsString());
    }

    @Test
    public void seeAMembersVolunteerHours() {
        host.post("/team/schedule/attend", coach, "scheduleId", eventId, "attend", "1", "volunteerHours", "4");
        String me = records("member").get(0).get("id").getAsString();
        Activity hours = host.start(new Intent(host.app, MemberVolunteerHoursActivity.class) // as the team's member menu opens it
            .putExtra("MemberVolunteerHoursActivity#TEAM_ID", teamId)
            .putExtra("MemberVolunteerHoursActivity#MEMBER_ID", me));
        assertTrue(Host.texts(hours).toString(), host.await(() -> Host.texts(hours).contains("Spring practice")));
        assertTrue(Host.texts(hours).toString(), Host.texts(hours).stream().anyMatch(t -> t.endsWith(": 4"))); // the total
    }

    @Test
    public void recordMyVolunteerHoursOnTheDay() {
        eventId = host.post("/team/schedule/create", coach, "teamId", teamId, "date",
            new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()),
            "scheduleName", "Clean-up day", "type", "Other", "startTime", "600", "current", "true").get("scheduleId").getAsString();
        Activity detail = open(eventId);
        tap(detail, R.id.RelativeLayout_volunteer_hours);
        Activity hours = host.next();
        assertTrue(hours instanceof SetVolunteerHourActivity);
        assertTrue(Host.texts(hours).toString(), host.await(() -> rowOf(hours, "Cora") != null));
        rowOf(hours, "Cora").findViewById(R.id.TextView_volunteer_hours).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.EditText_volunteer_hours)).setText("3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> !records("schedule/attend").isEmpty()));
        JsonObject sent = last("schedule/attend");
        assertEquals(eventId, sent.get("scheduleId").getAsString());
        assertEquals("3", sent.get("volunteerHours").getAsString());
    }

    // ---- the user's hands and the server's records ----

    /** Home, as the launcher opens it for a signed-in user, on its Events tab once it lists the event. */
    Activity eventsTab() {
        Activity home = host.start(new Intent(host.app, HomeActivity.class));
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(Host.texts(home).toString(), host.await(() -> rowOf(home, "Spring practice") != null));
        return home;
    }

    Activity openEvent() {
        Activity a = open(eventId);
        host.await(() -> Host.texts(a).contains("Spring practice (Practice)"));
        return a;
    }

    /** The screen from finished with a result: the host goes back to the screen to that started it. */
    void back(Activity from, Activity to) {
        assertTrue(host.await(() -> from.isFinishing()));
        host.screens.get(host.screens.size() - 1).pause().stop().destroy();
        host.screens.remove(host.screens.size() - 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        if (started != null) shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        host.screens.get(host.screens.size() - 1).restart().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a control once the screen has bound it (shown, with its click handler). */
    void tap(Activity a, int id) {
        assertTrue(host.await(() -> a.findViewById(id) != null && a.findViewById(id).isShown() && a.findViewById(id).hasOnClickListeners()));
        a.findViewById(id).performClick();
    }

    /** A player added to the team on the server; answers the member id. */
    String addPlayer(String first, String last) {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", first, "lastName", last);
        return last("member").get("id").getAsString();
    }

    /** The event's detail, opened as an event row opens it. */
    Activity open(String id) {
        Intent i = new Intent(host.app, ViewScheduleActivity.class);
        i.putExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", id);
        return host.start(i);
    }

    /** Waits until the screen (or its dialog) shows the text of res, and fails if it never does. */
    void see(Activity a, int res) {
        String text = a.getString(res);
        assertTrue(text + " not in " + Host.texts(a), host.await(() -> Host.texts(a).contains(text)));
    }

    /** The list row (a direct child of a RecyclerView) showing a text that starts with name; scrolls down to it. */
    static View rowOf(Activity a, String name) {
        View hit = rowIn(a.getWindow().getDecorView(), name, null);
        if (hit == null) scrollLists(a.getWindow().getDecorView());
        return hit;
    }

    private static void scrollLists(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView && v.isShown()) { // down, then from the top again
            if (v.canScrollVertically(1)) v.scrollBy(0, 300);
            else ((androidx.recyclerview.widget.RecyclerView) v).scrollToPosition(0);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) scrollLists(((android.view.ViewGroup) v).getChildAt(i));
        }
    }

    private static View rowIn(View v, String name, View row) {
        if (v.getParent() instanceof androidx.recyclerview.widget.RecyclerView) row = v;
        if (row != null && v instanceof android.widget.TextView && v.isShown()
                && ((android.widget.TextView) v).getText().toString().startsWith(name)) return row;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View hit = rowIn(((android.view.ViewGroup) v).getChildAt(i), name, row);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static boolean dialogShows() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** Taps the item of the showing list dialog whose text is item. */
    static void chooseItem(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
            : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
            : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The event as the server answers it to the coach. */
    JsonObject event(String id) {
        return get("/team/schedule/view?scheduleId=" + id).getAsJsonObject("schedule");
    }

    JsonObject get(String pathAndQuery) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host.url + pathAndQuery).openConnection();
            c.setRequestProperty("token", coach[0]);
            c.setRequestProperty("session", coach[1]);
            return com.google.gson.JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(pathAndQuery, e);
        }
    }

    /** The records of a kind the stand-in server stored from the app's requests. */
    @SuppressWarnings("unchecked")
    List<JsonObject> records(String kind) {
        try {
            Method all = StubServer.class.getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            synchronized (host.server) {
                return new ArrayList<>((List<JsonObject>) all.invoke(host.server, kind));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    JsonObject last(String kind) {
        List<JsonObject> r = records(kind);
        assertFalse("nothing stored as " + kind, r.isEmpty());
        return r.get(r.size() - 1);
    }
}
