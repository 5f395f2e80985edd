/*
 * Fills a form whose values live partly in view text and partly in view tags, then turns it into
 * one CreateEvent in saveEvent. A confirmation dialog asks whether to notify, then createEvent or
 * updateEvent sends it, and onSaved sets the result and finishes. teamId, eventDates,
 * repeatEndDate and venue are written by the pickers and read only at save time. requestPending
 * blocks a second save while one is in flight. In edit mode the form is filled by fillForm, either
 * from the schedule held by MainApplication or from loadSchedule. Every request joins networkCalls
 * and leaves it through finishCall.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CalendarFragment;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an event (game, practice, meeting, other; one date, several dates picked in the calendar,
 * or weekly until an end date) for one of the teams the user manages, or edits one date of an
 * existing event. The form follows EditPaidEventActivity's: times are kept in the views' tags as
 * minutes of the day and dates as "yyyy-MM-dd".
 */
public class CreateScheduleActivity extends BaseActivity {
    /**
     * TAG prefixes every extra key below, so the keys this screen reads or returns carry its own
     * name.
     */
    private static final String TAG = "CreateScheduleActivity";
    public static final String STRING_EXTRA_ADMIN_TEAM_ID = TAG + "#STRING_EXTRA_ADMIN_TEAM_ID";
    public static final String STRING_EXTRA_ADMIN_TEAM_NAME = TAG + "#STRING_EXTRA_ADMIN_TEAM_NAME";
    public static final String STRING_EXTRA_SCHEDULE_ID = TAG + "#STRING_EXTRA_SCHEDULE_ID";
    public static final String STRING_EXTRA_SCHEDULE_DATE = TAG + "#STRING_EXTRA_SCHEDULE_DATE";
    public static final String BOOLEAN_EXTRA_IS_EDIT_MODE = TAG + "#BOOLEAN_EXTRA_IS_EDIT_MODE";
    public static final String BOOLEAN_EXTRA_IS_MATCH_TYPE = TAG + "#BOOLEAN_EXTRA_IS_MATCH_TYPE";
    public static final String SIGNUP_ITEM_COUNT = TAG + "#SIGNUP_ITEM_COUNT";
    /**
     * The two opponent keys are also the keys of the result read back from
     * OpponentTeamNameActivity in onActivityResult.
     */
    public static final String STRING_EXTRA_OPPONENT_TEAM_NAME = TAG + "#STRING_EXTRA_OPPONENT_TEAM_NAME";
    public static final String STRING_EXTRA_OPPONENT_TEAM_LOCATOIN = TAG + "#STRING_EXTRA_OPPONENT_TEAM_LOCATOIN";
    /**
     * Key of the Venue parcel in the result that SearchVenueActivity returns for
     * REQUEST_CODE_SET_VENUE.
     */
    private static final String KEY_SELECTED_VENUE = "CommonConstants#KEY_SELECTED_VENUE";
    private static final int REQUEST_CODE_SET_VENUE = 1;
    private static final int REQUEST_CODE_OPPONENT = 2;
    /**
     * Compared with the status field in the response body, not with the HTTP code.
     */
    private static final int STATUS_SUCCESS = 200;
    /** Privilege bit for editing (and creating) a team's events, as in the event menu. */
    private static final int PRIVILEGE_EDIT_EVENT = 256;

    /**
     * Set true by each picker, by the type and team dialogs and by any OK activity result; set
     * false by fillForm and after a successful save.
     */
    boolean hasUnsavedChanges;
    CheckBox multipleDatesCheckBox;
    TextView startDateView;
    /**
     * Chosen event dates as "yyyy-MM-dd"; null until a date is picked, and replaced by a
     * one-element list whenever a single start date is picked.
     */
    ArrayList<String> eventDates;

    private TextView teamText;
    private TextView typeText;
    private EditText nameText;
    private TextView opponentText;
    private TextView repeatText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView venueText;
    private EditText notesText;
    private View signupItemsInfo;

    private String teamId;
    private String scheduleId;
    private String scheduleDate;
    private boolean editMode;
    private Venue venue;
    /**
     * Last date of a weekly repeat as "yyyy-MM-dd"; null means the event does not repeat.
     */
    private String repeatEndDate;
    /**
     * Only decides whether the sign-up items note is shown.
     */
    private int signupItemCount;
    /**
     * Set just before a create or update call is sent and cleared in both of its callbacks, so
     * saveEvent ignores taps while a save is in flight.
     */
    private boolean requestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_schedule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        teamId = intent.getStringExtra(STRING_EXTRA_ADMIN_TEAM_ID);
        scheduleId = intent.getStringExtra(STRING_EXTRA_SCHEDULE_ID);
        scheduleDate = intent.getStringExtra(STRING_EXTRA_SCHEDULE_DATE);
        // Edit mode needs both the flag and a non-empty schedule id; a flag without an id opens
        // the screen for creating, which keeps the later scheduleId.equals call from meeting null.
        editMode = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_EDIT_MODE, false) && !TextUtils.isEmpty(scheduleId);
        signupItemCount = intent.getIntExtra(SIGNUP_ITEM_COUNT, 0);
        setTitle(editMode ? R.string.edit_event : R.string.create_event);

        teamText = (TextView) findViewById(R.id.TextView_team_name);
        typeText = (TextView) findViewById(R.id.TextView_event_type);
        nameText = (EditText) findViewById(R.id.EditText_event_name);
        opponentText = (TextView) findViewById(R.id.TextView_opponent_team);
        startDateView = (TextView) findViewById(R.id.TextView_start_date);
        multipleDatesCheckBox = (CheckBox) findViewById(R.id.CheckBox_multiple_dates);
        repeatText = (TextView) findViewById(R.id.TextView_repeat);
        startTimeText = (TextView) findViewById(R.id.TextView_start_time);
        endTimeText = (TextView) findViewById(R.id.TextView_end_time);
        venueText = (TextView) findViewById(R.id.TextView_venue);
        notesText = (EditText) findViewById(R.id.EditText_notes);
        signupItemsInfo = findViewById(R.id.TextView_signup_items_info);
        teamText.setHint(R.string.select_team);
        nameText.setHint(R.string.enter_event_name);
        opponentText.setHint(R.string.opponent_team);
        startDateView.setHint(R.string.hint_date);
        multipleDatesCheckBox.setText(R.string.multiple_dates);
        startTimeText.setHint(R.string.start_time);
        endTimeText.setHint(R.string.title_end_time);
        venueText.setHint(R.string.venue);
        notesText.setHint(R.string.notes);
        ((TextView) signupItemsInfo).setText(R.string.event_has_signup_items);

        teamText.setText(intent.getStringExtra(STRING_EXTRA_ADMIN_TEAM_NAME));
        // The starting type comes from the match flag: true shows the home game label, false the
        // practice label, and the opponent row then follows that text.
        typeText.setText(intent.getBooleanExtra(BOOLEAN_EXTRA_IS_MATCH_TYPE, false)
                ? getString(R.string.home_game) : getString(R.string.practice));
        updateOpponentVisibility();

        // The team can be changed only when creating; in edit mode fillForm supplies it.
        if (!editMode) {
            teamText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseTeam();
                }
            });
        }
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType();
            }
        });
        opponentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opponents are looked up per team, so a team must be chosen first.
                if (TextUtils.isEmpty(teamId)) {
                    showMessageRes(R.string.select_team);
                    return;
                }
                Intent opponentIntent = new Intent(CreateScheduleActivity.this, OpponentTeamNameActivity.class);
                opponentIntent.putExtra("OpponentTeamNameActivity#TEAM_ID", teamId);
                // The type is passed as its shown label.
                opponentIntent.putExtra("OpponentTeamNameActivity#EVENT_TYPE", typeText.getText().toString());
                startActivityForResult(opponentIntent, REQUEST_CODE_OPPONENT);
            }
        });
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box ticked the calendar picks several dates; otherwise a dialog picks
                // one start date.
                if (multipleDatesCheckBox.isChecked()) {
                    showCalendar();
                } else {
                    pickDate(startDateView);
                }
            }
        });
        // Editing changes one date of an event, so the multiple dates choice is offered only when
        // creating.
        multipleDatesCheckBox.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // A tap that ticks the box opens the calendar; ConfirmDatesClickListener ticks it in code.
        multipleDatesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multipleDatesCheckBox.isChecked()) {
                    showCalendar();
                }
            }
        });
        // Runs both for taps and for the setChecked(false) in pickDate; hiding the repeat row also
        // clears any weekly repeat end date.
        multipleDatesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRepeatButtonVisible(!isChecked);
                updateSignupItemsVisibility();
            }
        });
        repeatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRepeat();
            }
        });
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(startTimeText);
            }
        });
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(endTimeText);
            }
        });
        venueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent venueIntent = new Intent(CreateScheduleActivity.this, SearchVenueActivity.class);
                venueIntent.putExtra("SearchVenueActivity#TEAM_ID", teamId);
                startActivityForResult(venueIntent, REQUEST_CODE_SET_VENUE);
            }
        });
        // Starts with no repeat; in edit mode the repeat row stays hidden because only one date is
        // saved.
        repeatText.setText(R.string.does_not_repeat);
        setRepeatButtonVisible(!editMode);
        updateSignupItemsVisibility();

        if (editMode) {
            // The application keeps a selected schedule; it is reused only when its id matches the
            // one being edited, otherwise the details are fetched.
            Schedule selected = ((MainApplication) getApplication()).getSchedule();
            if (selected != null && scheduleId.equals(selected.scheduleId)) {
                fillForm(selected);
            } else {
                loadSchedule();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        UiUtils.forwardActionView(menu, R.id.menu_save, R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            saveEvent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one that returns no data leaves the form unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_SET_VENUE) {
            setVenue((Venue) data.getParcelableExtra(KEY_SELECTED_VENUE));
        } else if (requestCode == REQUEST_CODE_OPPONENT) {
            // OpponentTeamNameActivity answers the chosen names as "A,B,".
            String names = data.getStringExtra(STRING_EXTRA_OPPONENT_TEAM_NAME);
            // Trailing commas are stripped, so "A,B," is shown as "A,B"; saveEvent splits this
            // text on commas again.
            opponentText.setText(names != null ? names.replaceAll(",+$", "") : null);
            // An opponent that comes with a location replaces the chosen venue; without one the
            // venue is kept.
            Venue opponentVenue = data.getParcelableExtra(STRING_EXTRA_OPPONENT_TEAM_LOCATOIN);
            if (opponentVenue != null) {
                setVenue(opponentVenue);
            }
        }
        hasUnsavedChanges = true;
    }

    private void setVenue(Venue newVenue) {
        venue = newVenue;
        // A null venue clears the field and leaves no venueId to send.
        venueText.setText(venue != null ? venue.name : null);
    }

    /** The repeat choice applies to a single start date only. */
    final void setRepeatButtonVisible(boolean visible) {
        repeatText.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            repeatEndDate = null;
            repeatText.setText(R.string.does_not_repeat);
        }
    }

    /** Sign-up items belong to one date, so the note about them shows only for a single date. */
    final void updateSignupItemsVisibility() {
        // A single date means the box is unticked and no weekly repeat is set; for example, with
        // signupItemCount 2, picking a weekly repeat hides the note.
        boolean singleDate = !multipleDatesCheckBox.isChecked() && TextUtils.isEmpty(repeatEndDate);
        signupItemsInfo.setVisibility(singleDate && signupItemCount > 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isMatchType() {
        String type = typeText.getText().toString();
        // The type is kept only as its shown label, so a match is found by comparing it with both
        // game labels, ignoring case.
        return type.equalsIgnoreCase(getString(R.string.home_game)) || type.equalsIgnoreCase(getString(R.string.away_game));
    }

    private void updateOpponentVisibility() {
        opponentText.setVisibility(isMatchType() ? View.VISIBLE : View.GONE);
    }

    private void chooseType() {
        // The picked index maps straight into this same array, whose label then becomes the type.
        final String[] types = {getString(R.string.home_game), getString(R.string.away_game),
                getString(R.string.practice), getString(R.string.meeting), getString(R.string.other)};
        showAlertDialog(createAlertDialogBuilder().setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                typeText.setText(types[which]);
                hasUnsavedChanges = true;
                updateOpponentVisibility();
            }
        }));
    }

    /** Offers the teams where the user may create events (loaded from the team list). */
    private void chooseTeam() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        // networkCalls holds every request in flight; finishCall removes each one when its
        // callback runs.
        showProgressIndicator();
        Call<TeamListResponse> call = RequestManager.getInstance().getTeamListService(this).getTeamList();
        networkCalls.add(call);
        call.enqueue(new Callback<TeamListResponse>() {
            @Override
            public void onResponse(Call<TeamListResponse> call, Response<TeamListResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                TeamListResponse body = response.body();
                final ArrayList<Team> teams = new ArrayList<Team>();
                // A failed or empty response leaves the list empty, which leads to the no-team
                // message; null teams and teams without the edit bit are skipped.
                if (body != null && body.status == STATUS_SUCCESS && body.teams != null) {
                    for (Team team : body.teams) {
                        if (team != null && Person.hasPrivilege(team.privilege, PRIVILEGE_EDIT_EVENT)) {
                            teams.add(team);
                        }
                    }
                }
                if (teams.isEmpty()) {
                    showMessageRes(R.string.no_team_to_create_event);
                    return;
                }
                String[] names = new String[teams.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = teams.get(i).name;
                }
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.select_team)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog lists names in the same order as teams, so the index
                                // picks the matching team.
                                teamId = teams.get(which).teamId;
                                teamText.setText(teams.get(which).name);
                                hasUnsavedChanges = true;
                            }
                        }));
            }

            @Override
            public void onFailure(Call<TeamListResponse> call, Throwable t) {
                // A cancelled call ends without a message.
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void chooseRepeat() {
        String[] options = {getString(R.string.does_not_repeat), getString(R.string.repeat_weekly)};
        showAlertDialog(createAlertDialogBuilder().setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 clears the repeat; index 1 opens a date picker aimed at repeatText,
                // which sets repeatEndDate as the weekly end.
                if (which == 0) {
                    repeatEndDate = null;
                    repeatText.setText(R.string.does_not_repeat);
                    updateSignupItemsVisibility();
                } else {
                    pickDate(repeatText);
                }
            }
        }));
    }

    private void showCalendar() {
        CalendarFragment calendar = new CalendarFragment();
        Calendar now = Calendar.getInstance();
        Bundle args = new Bundle();
        // Calendar.MONTH counts from zero, so the first month is passed as 1.
        args.putInt("month", now.get(Calendar.MONTH) + 1);
        args.putInt("year", now.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", false);
        calendar.setArguments(args);
        // The dates already chosen are handed to the calendar, so reopening it shows earlier
        // picks.
        calendar.setScheduledDates(eventDates);
        calendar.setCaldroidListener(new CaldroidCallbacks(this, calendar));
        calendar.show(getSupportFragmentManager(), null);
    }

    /** A date into the start date field, or as the weekly repeat's last date into the repeat field. */
    private void pickDate(final TextView target) {
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months count from zero, so month 0, day 5 becomes "-01-05" after the
                // four-digit year; this form is what gets stored and sent.
                String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                // The stored "yyyy-MM-dd" value is reformatted only for display, as month-day-year
                // with the weekday.
                String shown = DateHelper.parseDate(date, "yyyy-MM-dd", "MM-dd-yy (EEE)", CreateScheduleActivity.this);
                hasUnsavedChanges = true;
                // The target view decides the role: repeatText receives the weekly end date, and
                // any other target is the single start date.
                if (target == repeatText) {
                    repeatEndDate = date;
                    repeatText.setText(getString(R.string.repeat_weekly) + " - " + shown);
                } else {
                    // A single start date unticks the box and replaces any calendar list with just
                    // this date.
                    multipleDatesCheckBox.setChecked(false);
                    eventDates = new ArrayList<String>();
                    eventDates.add(date);
                    // The tag keeps the stored form; in edit mode saveEvent sends it as the date.
                    startDateView.setTag(date);
                    startDateView.setText(shown);
                }
                updateSignupItemsVisibility();
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final TextView target) {
        // With no time chosen yet the picker opens at 18 * 60 = 1080 minutes, which is 6:00 PM;
        // otherwise it opens at the minutes stored in the tag.
        int minutes = 18 * 60;
        if (!TextUtils.isEmpty((String) target.getTag())) {
            minutes = Integer.parseInt((String) target.getTag());
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                target.setText(UiUtils.formatTime12Hour(hourOfDay, minute, true));
                // The tag holds minutes of the day as a string, for example 7:30 PM gives 19 * 60
                // + 30 = 1170; saveEvent sends these tags as startTime and endTime.
                target.setTag("" + (hourOfDay * 60 + minute));
                hasUnsavedChanges = true;
            }
        }, minutes / 60, minutes % 60, false).show();
    }

    private void setTime(TextView target, String minutes) {
        // A null or empty value leaves the field and its tag as they were.
        if (!TextUtils.isEmpty(minutes)) {
            int value = Integer.parseInt(minutes);
            target.setText(UiUtils.formatTime12Hour(value / 60, value % 60, true));
            target.setTag(minutes);
        }
    }

    private void fillForm(Schedule schedule) {
        teamId = schedule.teamId;
        teamText.setText(schedule.teamName);
        if (!TextUtils.isEmpty(schedule.type)) {
            typeText.setText(schedule.type);
        }
        updateOpponentVisibility();
        nameText.setText(schedule.scheduleName);
        opponentText.setText(schedule.opponentTeamName);
        // A date from the intent, when one is given, picks which occurrence is shown and later
        // saved; otherwise the schedule's own date is used.
        String date = !TextUtils.isEmpty(scheduleDate) ? scheduleDate : schedule.date;
        if (!TextUtils.isEmpty(date)) {
            startDateView.setTag(date);
            startDateView.setText(DateHelper.parseDate(date, "yyyy-MM-dd", "MM-dd-yy (EEE)", this));
        }
        // Times are copied only when customStart is false; otherwise both tags stay unset and the
        // save sends null times.
        if (!schedule.customStart) {
            setTime(startTimeText, schedule.startTime);
            setTime(endTimeText, schedule.endTime);
        }
        setVenue(schedule.venue);
        notesText.setText(schedule.notes);
        // A form just filled from loaded data counts as unchanged.
        hasUnsavedChanges = false;
    }

    private void loadSchedule() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        showProgressIndicator();
        // The date may be null when the intent carried none; the map goes through
        // UiUtils.removeNullValues before the request.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scheduleId", scheduleId);
        params.put("date", scheduleDate);
        Call<ScheduleDetailsResponse> call = RequestManager.getInstance().getGetScheduleDetailsService(this)
                .scheduleDetail(UiUtils.removeNullValues(params));
        networkCalls.add(call);
        call.enqueue(new Callback<ScheduleDetailsResponse>() {
            @Override
            public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                ScheduleDetailsResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS && body.schedule != null) {
                    fillForm(body.schedule);
                } else {
                    // A null body, a non-200 status or a missing schedule leaves the form empty
                    // and shows the server message or the network error.
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void saveEvent() {
        if (requestPending) {
            return;
        }
        if (TextUtils.isEmpty(teamId)) {
            showMessageRes(R.string.select_team);
            return;
        }
        // Creating needs at least one picked date; editing can rely on the date fillForm put in
        // the start date tag instead.
        if (eventDates == null || eventDates.isEmpty()) {
            if (!editMode || TextUtils.isEmpty((String) startDateView.getTag())) {
                showMessageRes(R.string.please_select_any_date);
                return;
            }
        }
        final CreateEvent event = new CreateEvent();
        event.teamId = teamId;
        event.type = typeText.getText().toString();
        event.scheduleName = nameText.getText().toString().trim();
        // Opponents are sent only for game types; "A, B," becomes ["A", "B"], with blank pieces
        // dropped.
        if (isMatchType() && !TextUtils.isEmpty(opponentText.getText())) {
            event.opponentTeams = new ArrayList<String>();
            for (String name : opponentText.getText().toString().split(",")) {
                if (!TextUtils.isEmpty(name.trim())) {
                    event.opponentTeams.add(name.trim());
                }
            }
        }
        // A time never set leaves its tag null, so that time is sent as null.
        event.startTime = (String) startTimeText.getTag();
        event.endTime = (String) endTimeText.getTag();
        event.notes = notesText.getText().toString().trim();
        if (venue != null) {
            event.venueId = venue.venueId;
        }
        // Editing sends the one date in the start date tag; creating sends the whole date list.
        if (editMode) {
            event.scheduleId = scheduleId;
            event.date = (String) startDateView.getTag();
        } else {
            event.eventDates = eventDates;
            // A weekly repeat is sent only with exactly one date, as startDate and endDate; with
            // several dates any repeat end is left out.
            if (!TextUtils.isEmpty(repeatEndDate) && eventDates.size() == 1) {
                event.startDate = eventDates.get(0);
                event.endDate = repeatEndDate;
                event.repeat = "weekly";
            }
        }
        // The event is built before the dialog, so dismissing the dialog sends nothing.
        showAlertDialog(createAlertDialogBuilder().setItems(getResources().getStringArray(R.array.save_schedule),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // R.array.save_schedule: 0 saves and notifies, 1 saves without notifying.
                        event.dontNotify = which == 1 ? "true" : "false";
                        if (editMode) {
                            updateEvent(event);
                        } else {
                            createEvent(event);
                        }
                    }
                }));
    }

    private void createEvent(CreateEvent event) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        // The flag is set only after the network check, so an attempt while offline does not block
        // later saves.
        requestPending = true;
        showProgressIndicator();
        Call<CreateEventResponse> call = RequestManager.getInstance().getCreateScheduleService(this).createEvent(event);
        networkCalls.add(call);
        call.enqueue(new Callback<CreateEventResponse>() {
            @Override
            public void onResponse(Call<CreateEventResponse> call, Response<CreateEventResponse> response) {
                // Cleared before finishCall so it resets even when the screen is finishing.
                requestPending = false;
                if (finishCall(call)) {
                    onSaved(response.body(), R.string.event_created_successfully);
                }
            }

            @Override
            public void onFailure(Call<CreateEventResponse> call, Throwable t) {
                requestPending = false;
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void updateEvent(CreateEvent event) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        requestPending = true;
        showProgressIndicator();
        // Same flow as createEvent, but the answer is a plain CommonResponse.
        Call<CommonResponse> call = RequestManager.getInstance().getUpdateScheduleDetailsService(this).updateEvent(event);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                requestPending = false;
                if (finishCall(call)) {
                    onSaved(response.body(), R.string.event_updated_successfully);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                requestPending = false;
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void onSaved(CommonResponse body, int messageRes) {
        // On a null body or a non-200 status the error is shown and the screen stays open, so the
        // user can retry.
        if (body == null || body.status != STATUS_SUCCESS) {
            showError(body);
            return;
        }
        // Raises two static flags on MainApplication before the result is returned.
        MainApplication.flagT = true;
        MainApplication.flagU = true;
        hasUnsavedChanges = false;
        Intent result = new Intent();
        // The caller gets RESULT_OK with EXTRA_SCHEDULE_UPDATED set to true.
        result.putExtra(BaseActivity.EXTRA_SCHEDULE_UPDATED, true);
        setResult(Activity.RESULT_OK, result);
        // The screen closes only after the user dismisses the success message.
        showMessageResWithListener(messageRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Returns false when the activity is finishing, so callbacks skip all UI work; otherwise the
     * progress indicator is hidden.
     */
    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        hideProgressIndicator();
        return true;
    }

    private void showError(CommonResponse body) {
        // Shows the server's error text when there is one; a null body or an empty message falls
        // back to the network error.
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }
}
