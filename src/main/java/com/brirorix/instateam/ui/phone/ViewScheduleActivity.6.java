package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.RefreshmentVolunteer;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows one event: a header row with the event's details and actions, section headers, the member
 * roster, and extra rows with sponsor offers.
 */
public class ViewScheduleActivity extends BaseActivity {

    private CustomHandler handler;

    private String scheduleId;
    /**
     * The adapter and helper calls use this static reference as their Context.
     */
    static ViewScheduleActivity instance;
    private ScheduleAdapter adapter;
    private NpaLinearLayoutManager layoutManager;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions attachmentOptions;
    private DisplayImageOptions pictureImageOptions;
    AlertDialog dialog;
    Schedule schedule;

    private LocationHandler activityHelper;
    private LocationObserver observer;
    private CountDownTimer countDownTimer;
    private ScheduleActions presenter;
    PersonWrapper personWrapper;
    Person person;
    private CustomRecyclerView recyclerView;
    private ImageView editButton;
    /**
     * URLs of attachments whose download is running. The adapter checks it so it never starts two
     * downloads of the same URL and shows a spinner in the meantime.
     */
    ArrayList<String> downloadingUrls;
    private boolean hasMore, busy, hasLoaded, checkInPending;
    private GeneralSwipeRefreshLayout swipeRefresh;

    private boolean hasSignupChanged = false;

    /**
     * One list row. Each constructor fills exactly one of person, text, schedule or sponsorOffers,
     * and which one is set determines the kind of row.
     */
    private class ListItem {

        Person person;
        String text;
        ArrayList<SponsorOffer> sponsorOffers;
        Schedule schedule;
        boolean highlighted = false;
        // positions to scroll to from the up and down arrows of a section header
        int previousHeaderPosition = -1, nextHeaderPosition = -1;

        ListItem(final Person person) {
            this.person = person;
        }

        ListItem(final String text, boolean highlight) {
            this.text = text;
            this.highlighted = highlight;
        }

        ListItem(final String text) {
            this.text = text;
        }

        ListItem(final Schedule schedule) {
            this.schedule = schedule;
        }

        ListItem(final ArrayList<SponsorOffer> offers) {
            this.sponsorOffers = offers;
        }
    }

    /**
     * firstIndex and lastIndex start at -1, meaning not yet set.
     */
    private class PositionLink {
        int firstPosition, firstIndex, lastIndex;

        PositionLink(int position) {
            this.firstPosition = position;
            this.firstIndex = -1;
            this.lastIndex = -1;
        }
    }

    /**
     * Binds filteredItems into the event header, section headers, person rows and extra rows. The
     * going and total counts it holds feed the header badges.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<ListItem> filteredItems;
        private int coachGoingCount;
        private int coachCount;
        private int playerGoingCount;
        private int playerCount;
        private int parentGoingCount;
        private int parentCount;
        private int otherGoingCount;
        private int otherCount;
        private int guestCount;
        private AlphaAnimation pulseAnimation;

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView upArrow, downArrow;

            HeaderViewHolder(final View itemView) {

                super(itemView);
                this.titleText = (TextView) itemView.findViewById(R.id.TextView_header_title);
                this.upArrow = (ImageView) itemView.findViewById(R.id.ImageView_up_arrow);
                this.downArrow = (ImageView) itemView.findViewById(R.id.ImageView_down_arrow);
            }
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            final ListItem list = this.filteredItems.get(position);
            final Resources res = getResources();
            if (holder instanceof EventHeaderViewHolder) {
                final Schedule event = list.schedule;
                // Other click handlers in this activity read the schedule field rather than their
                // own event, so it is reassigned on every bind of the event header row. Until the
                // header is bound again, the field points at the event last shown.
                schedule = event;
                if (event != null) {
                    final EventHeaderViewHolder eventHolder = (EventHeaderViewHolder) holder;
                    // Child rows are appended further down on each bind. Without clearing here
                    // first, a recycled header holder would show the children once per earlier
                    // bind.
                    eventHolder.unregChildInfoLayout.removeAllViews();
                    Calendar cal = Calendar.getInstance();
                    // If date is empty or doesn't parse as yyyy-MM-dd, cal keeps the current time,
                    // so today's day, month and year are shown. The ParseException is deliberately
                    // swallowed.
                    try {
                        if (!TextUtils.isEmpty(event.date)) {
                            cal.setTime(new SimpleDateFormat
                                    ("yyyy-MM-dd", Locale.getDefault()).parse(event.date));
                        }
                    } catch (ParseException e) {
                    }
                    String month = new SimpleDateFormat("MMM").format(cal.getTime());
                    eventHolder.eventWhenText.setVisibility(View.GONE);
                    // The relation code picks the label: 0 shows today, 1 yesterday, 3 tomorrow,
                    // and 2 or any other value shows the weekday name. -1 leaves the label hidden.
                    int diff = DateHelper.getDayRelation(event.date, "yyyy-MM-dd",
                            ViewScheduleActivity.instance);
                    if (diff != -1) {
                        if (diff == 2) {
                            String dayName = DateHelper.formatDate2(
                                    event.date, "yyyy-MM-dd", "EEEE");
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(dayName);
                        } else if (diff == 1) {
                            String str = res.getString(R.string.yesterday);
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(str);
                        } else if (diff == 0) {
                            String str = res.getString(R.string.today);
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(str);
                        } else if (diff == 3) {
                            String str = res.getString(R.string.tomorrow);
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(str);
                        } else {
                            String dayName = DateHelper.formatDate2(
                                    event.date, "yyyy-MM-dd", "EEEE");
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(dayName);
                        }
                    }
                    eventHolder.eventDateText.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
                    eventHolder.eventMonthText.setText(month);
                    eventHolder.eventYearText.setText(cal.get(Calendar.YEAR) + "");

                    // allTimeStr and headerStr are kept for the share action in the options menu.
                    // They hold the text built during this bind, not the text at click time.
                    final StringBuilder allTimeStr = new StringBuilder();
                    eventHolder.startTimeText.setVisibility(View.GONE);
                    eventHolder.endTimeText.setVisibility(View.GONE);
                    // With customStart, the free text in startType replaces the clock time, for
                    // example the cancelled marker. It turns red only when it equals the cancelled
                    // string, ignoring case and surrounding spaces.
                    if (event.customStart) {
                        allTimeStr.append(event.startType);
                        if (!TextUtils.isEmpty(event.startType)
                                && event.startType.trim().equalsIgnoreCase(res.getString(R.string.cancelled))) {
                            eventHolder.startTimeText.setTextColor(res.getColor(R.color.red_cross_color));
                        } else {
                            eventHolder.startTimeText.setTextColor(res.getColor(R.color.secondary_text));
                        }
                        eventHolder.startTimeText.setVisibility(View.VISIBLE);
                        eventHolder.startTimeText.setText(event.startType);
                    } else {
                        eventHolder.startTimeText.setTextColor(res.getColor(R.color.secondary_text));
                        if (!TextUtils.isEmpty(event.startTime)) {
                            // startTime and endTime are minutes since midnight. Example: 570
                            // becomes hour 9, minute 30. parseIntSafe is used so a malformed value
                            // doesn't throw here.
                            int start = UiUtils.parseIntSafe(event.startTime);
                            String hourMin = UiUtils.formatTime12Hour(start / 60, start % 60, true);
                            eventHolder.startTimeText.setText(hourMin);
                            eventHolder.startTimeText.setVisibility(View.VISIBLE);
                            allTimeStr.append(hourMin);
                            if (!TextUtils.isEmpty(event.endTime)) {
                                // The end time is shown only when endTime is set and duration is
                                // positive. Otherwise the time line is the start alone, with no "
                                // - " part.
                                if (event.duration > 0) {
                                    int end = UiUtils.parseIntSafe(event.endTime);
                                    String endMin = UiUtils.formatTime12Hour(end / 60, end % 60, true);
                                    allTimeStr.append(" - ");
                                    allTimeStr.append(endMin);
                                    eventHolder.endTimeText.setText(endMin);
                                    eventHolder.endTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    // Name and type combine as "Name (Type)". With no name the type stands alone
                    // without parentheses, and with no type only the name is used.
                    final StringBuilder headerStr = new StringBuilder();
                    if (!TextUtils.isEmpty(event.scheduleName)) {
                        headerStr.append(event.scheduleName);
                    }
                    if (!TextUtils.isEmpty(event.type)) {
                        if (!TextUtils.isEmpty(event.scheduleName)) {
                            headerStr.append(" (");
                        }
                        headerStr.append(event.type);
                        if (!TextUtils.isEmpty(event.scheduleName)) {
                            headerStr.append(")");
                        }
                    }

                    eventHolder.eventText.setText(headerStr);
                    // The title color follows the type, compared case-insensitively with the
                    // localized meeting, away game, home game and tournament strings. Any other
                    // type uses the primary text color.
                    if (event.type.equalsIgnoreCase(res.getString(R.string.meeting))) {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.green));
                    } else if (event.type.equalsIgnoreCase(res.getString(R.string.away_game))) {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.red_cross_color));
                    } else if (event.type.equalsIgnoreCase(res.getString(R.string.home_game))) {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.primary_color));
                    } else if (event.type.equalsIgnoreCase(res.getString(R.string.tournament))) {
                        eventHolder.eventText.setTextColor(res.getColor(android.R.color.black));
                    } else {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.primary_text));
                    }

                    eventHolder.opponentTeamsText.setVisibility(View.GONE);
                    StringBuilder event_headerStr = new StringBuilder();
                    StringBuilder opponentTeamBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(event.teamName)) {
                        event_headerStr.append("\"");
                        event_headerStr.append(event.teamName);
                        event_headerStr.append("\"");
                        if (!TextUtils.isEmpty(event.sport)) {
                            event_headerStr.append(" (");
                            event_headerStr.append(event.sport);
                            event_headerStr.append(")");
                        }

                        // Opponents are listed only when the own team has a name. Each non-empty
                        // opponent gets its own quoted line after the "vs" line, and empty entries
                        // are skipped.
                        if (event.opponentTeams != null && !event.opponentTeams.isEmpty()) {
                            opponentTeamBuilder.append(ViewScheduleActivity.this.getResources().getString(R.string.vs));
                            opponentTeamBuilder.append("\n");
                            opponentTeamBuilder.append("\"");
                            int i = 0;
                            for (String opponentTeam : event.opponentTeams) {
                                if (!TextUtils.isEmpty(opponentTeam)) {
                                    // The flag i becomes 1 after the first printed name, so each
                                    // later name starts a new quoted line. Example: ["A", "", "B"]
                                    // gives vs, then "A", then "B" on separate lines.
                                    if (i == 1) {
                                        opponentTeamBuilder.append("\n");
                                        opponentTeamBuilder.append("\"");
                                    }
                                    opponentTeamBuilder.append(opponentTeam);
                                    opponentTeamBuilder.append("\"");
                                    i = 1;
                                }
                            }

                            eventHolder.opponentTeamsText.setVisibility(View.VISIBLE);
                        }
                    }
                    eventHolder.teamText.setText(event_headerStr);
                    eventHolder.opponentTeamsText.setText(opponentTeamBuilder);

                    // The flags are joined with " | " in a fixed order: public, signup, selected
                    // participants. Example: a public event that is volunteer-only shows both
                    // labels separated by " | ".
                    StringBuilder scheduleinfoStr = new StringBuilder();
                    if (event.publicEvent) {
                        scheduleinfoStr.append(res.getString(R.string.public_event));
                    }
                    if (event.volunteerOnly) {
                        if (!scheduleinfoStr.toString().isEmpty()) {
                            scheduleinfoStr.append(" | ");
                        }
                        scheduleinfoStr.append(res.getString(R.string.signup_event));
                    }
                    if (event.memberOnly) {
                        if (!scheduleinfoStr.toString().isEmpty()) {
                            scheduleinfoStr.append(" | ");
                        }
                        scheduleinfoStr.append(res.getString(R.string.selected_participants));
                    }

                    if (!scheduleinfoStr.toString().isEmpty()) {
                        eventHolder.scheduleInfoText.setText(scheduleinfoStr);
                        eventHolder.scheduleInfoText.setVisibility(View.VISIBLE);
                    } else {
                        eventHolder.scheduleInfoText.setVisibility(View.GONE);
                    }

                    // The default reminder shows only for events that are not past, live or
                    // current, and only to admins or holders of privilege 8192. remindBeforeDays
                    // is used directly as an index, so it must fall within default_reminder_list.
                    if ((!event.past && !event.live && !event.current)
                            && (event.admin || Person.hasPrivilege(event.privilege, 8192))) {
                        eventHolder.defaultReminderText.setVisibility(View.VISIBLE);
                        eventHolder.defaultReminderText.setText(res.getString(R.string.default_reminder) + ": " +
                                ViewScheduleActivity.this.getResources().getStringArray(R.array.default_reminder_list)[event.remindBeforeDays]);
                    } else {
                        eventHolder.defaultReminderText.setVisibility(View.GONE);
                    }

                    // attendanceTimeRemaining is in minutes. Example: 125 becomes "2 h 5 m", 60
                    // becomes "1 h", 45 becomes "45 m", and 0 leaves the text empty.
                    int timeLeft = event.attendanceTimeRemaining;
                    int hours = timeLeft / 60;
                    int mins = timeLeft % 60;
                    StringBuilder timeStr = new StringBuilder();
                    if (hours != 0) {
                        timeStr.append(hours + " " + res.getString(R.string.short_text_hour_small));
                        if (mins != 0) {
                            timeStr.append(" " + mins + " " + res.getString(R.string.short_text_minute_small));
                        }
                    } else if (mins != 0) {
                        timeStr.append(mins + " " + res.getString(R.string.short_text_minute_small));
                    }

                    // Exactly one of the two lock texts can appear. Members without privilege 8192
                    // get attendanceLockedText, while holders of 8192 get attendanceLockTimeText
                    // below with the same rules.
                    if (Person.hasPrivilege(event.privilege, 8192)) {
                        eventHolder.attendanceLockedText.setVisibility(View.GONE);
                    } else if (TextUtils.isEmpty(timeStr.toString())) {
                        if (!event.attendanceLocked) {
                            eventHolder.attendanceLockedText.setVisibility(View.GONE);
                        } else {
                            eventHolder.attendanceLockedText.setVisibility(View.VISIBLE);
                            eventHolder.attendanceLockedText.setText(R.string.attendance_locked);
                        }
                    } else {
                        eventHolder.attendanceLockedText.setVisibility(View.VISIBLE);
                        eventHolder.attendanceLockedText.setText(String.format(ViewScheduleActivity.this.getResources().getString
                                (R.string.time_remaining_to_set_attendance), timeStr));
                    }

                    if (!Person.hasPrivilege(event.privilege, 8192)) {
                        eventHolder.attendanceLockTimeText.setVisibility(View.GONE);
                    } else if (TextUtils.isEmpty(timeStr.toString())) {
                        if (!event.attendanceLocked) {
                            eventHolder.attendanceLockTimeText.setVisibility(View.GONE);
                        } else {
                            eventHolder.attendanceLockTimeText.setVisibility(View.VISIBLE);
                            eventHolder.attendanceLockTimeText.setText(R.string.attendance_locked);
                        }
                    } else {
                        eventHolder.attendanceLockTimeText.setVisibility(View.VISIBLE);
                        eventHolder.attendanceLockTimeText.setText(res.getString
                                (R.string.attendance_time_remaining) + " : " + timeStr);
                    }

                    // Arrival is computed only for events with a numeric start. Custom starts, or
                    // a missing start or arrival, hide it.
                    if (event.customStart || TextUtils.isEmpty(event.startTime)
                            || TextUtils.isEmpty(event.arrivalTime)) {
                        eventHolder.arriveTimeText.setVisibility(View.GONE);
                    } else {
                        int start = UiUtils.parseIntSafe(event.startTime);
                        int arrive = UiUtils.parseIntSafe(event.arrivalTime);
                        // An arrival of 0 minutes is treated as not set, which also covers a value
                        // that parseIntSafe could not read.
                        if (arrive > 0) {
                            int arriveDiff = start - arrive;
                            // the arrival falls on the previous day
                            if (arriveDiff < 0) {
                                // arrivalTime counts minutes before the start, so start minus
                                // arrival is the clock time to arrive. A negative result means
                                // arriving before midnight of the previous day, and 1440 (minutes
                                // per day) wraps it. Example: start 30 (00:30), arrival 45 gives
                                // -15, then 1425, shown as hour 23, minute 45.
                                arriveDiff = 1440 + arriveDiff;
                            }
                            String hourMin = UiUtils.formatTime12Hour(arriveDiff / 60, arriveDiff % 60, true);
                            eventHolder.arriveTimeText.setText
                                    (String.format(res.getString(R.string.arrive_time_with_param), hourMin));
                            eventHolder.arriveTimeText.setVisibility(View.VISIBLE);
                        } else {
                            eventHolder.arriveTimeText.setVisibility(View.GONE);
                        }
                    }

                    // Dismissal and departure are shown as stored, without the minute-to-clock
                    // conversion used for start and end.
                    if (TextUtils.isEmpty(event.dismissalTime)) {
                        eventHolder.dismissibleTimeText.setVisibility(View.GONE);
                    } else {
                        eventHolder.dismissibleTimeText.setVisibility(View.VISIBLE);
                        eventHolder.dismissibleTimeText.setText(String.format(
                                res.getString(R.string.early_release_with_param), event.dismissalTime));
                    }

                    if (TextUtils.isEmpty(event.departureTime)) {
                        eventHolder.departTimeText.setVisibility(View.GONE);
                    } else {
                        eventHolder.departTimeText.setVisibility(View.VISIBLE);
                        eventHolder.departTimeText.setText(String.format(
                                res.getString(R.string.depart_time_with_param), event.departureTime));
                    }

                    // Carpool is offered only to non-followers of upcoming events.
                    if (event.follower || event.past) {
                        eventHolder.carpoolText.setVisibility(View.GONE);
                    } else {
                        eventHolder.carpoolText.setVisibility(View.VISIBLE);
                        eventHolder.carpoolText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                launchCarpoolScreen2();
                            }
                        });
                    }

                    // Add to calendar is offered only for events that are not past.
                    if (!event.past) {
                        eventHolder.addToCalendarText.setVisibility(View.VISIBLE);
                        eventHolder.addToCalendarText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                addToCalendar6();
                            }
                        });
                    } else {
                        eventHolder.addToCalendarText.setVisibility(View.GONE);
                    }

                    // Editing rights depend on the event kind. Match-type events need privilege
                    // 32768, all others need 256. The same split appears again in the options
                    // menu, the attachment section and the guest list.
                    boolean edit = false;
                    if (event.isMatchType(ViewScheduleActivity.instance)) {
                        if (Person.hasPrivilege(event.privilege, 32768)) {
                            edit = true;
                        }
                    } else {
                        if (Person.hasPrivilege(event.privilege, 256)) {
                            edit = true;
                        }
                    }
                    boolean cancelled = false;
                    if ((!TextUtils.isEmpty(event.startType)) && event.startType.trim()
                            .equalsIgnoreCase(res.getString(R.string.cancelled))) {
                        cancelled = true;
                    }

                    // Cancel is offered only to editors and only while the event isn't already
                    // marked cancelled. Otherwise the listener is also removed, so a recycled
                    // holder doesn't keep the old one.
                    if (edit && !cancelled) {
                        eventHolder.cancelEventText.setVisibility(View.VISIBLE);
                        eventHolder.cancelEventText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                // Read-only events only get an informational dialog, id 1. All
                                // others get the confirmation dialog, id 127.
                                if (schedule.readOnly) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            ViewScheduleActivity.this.getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            ViewScheduleActivity.this.getResources().getString(R.string.cannot_canceled_imported_from_external_source));
                                    showCustomDialog57(1, b);
                                } else {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.want_to_cancel_event));
                                    showCustomDialog57(127, b);
                                }
                            }
                        });
                    } else {
                        eventHolder.cancelEventText.setVisibility(View.GONE);
                        eventHolder.cancelEventText.setOnClickListener(null);
                    }

                    eventHolder.mediaText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ViewScheduleActivity.this, SocialMediaActivity.class);
                            intent.putExtra("SocialMediaActivity#SCHEDULE_ID", event.scheduleId);
                            // The social media screen gets the name, or the type when there is no
                            // name. When both are empty the extra is left out.
                            if (!TextUtils.isEmpty(event.scheduleName)) {
                                intent.putExtra("SocialMediaActivity#SCHEDULE_NAME", event.scheduleName);
                            } else if (!TextUtils.isEmpty(event.type)) {
                                intent.putExtra("SocialMediaActivity#SCHEDULE_NAME", "" + event.type);
                            }
                            startActivity(intent);
                        }
                    });
                    eventHolder.grayBackground.setVisibility(event.past ? View.VISIBLE : View.GONE);

                    eventHolder.optionsText.setVisibility(View.VISIBLE);
                    eventHolder.optionsText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(ViewScheduleActivity.this);
                            // The menu is rebuilt on each tap from the event's current flags, so
                            // it reflects the event object as it is at tap time.
                            final ArrayList<String> optionItems = new ArrayList<String>();
                            if (event.isMatchType(ViewScheduleActivity.this)) {
                                if (Person.hasPrivilege(event.privilege, 32768)) {
                                    optionItems.add(res.getString(R.string.edit_event));
                                }
                            } else {
                                if (Person.hasPrivilege(event.privilege, 256)) {
                                    optionItems.add(res.getString(R.string.edit_event));
                                }
                            }

                            // The public URL can be copied whenever one exists, past or not. Only
                            // the reminder entry depends on the event not being past.
                            if (!event.past) {
                                if (Person.hasPrivilege(event.privilege, 131072)) {
                                    optionItems.add(res.getString(R.string.send_event_reminder));
                                }
                                if (!TextUtils.isEmpty(event.publicUrl)) {
                                    optionItems.add(res.getString(R.string.copy_public_url));
                                }
                            } else {
                                if (!TextUtils.isEmpty(event.publicUrl)) {
                                    optionItems.add(res.getString(R.string.copy_public_url));
                                }
                            }

                            // Transport is offered to non-followers of upcoming events, and live
                            // coverage only for past or live events. Share is always present, and
                            // blocked members is offered only to non-followers.
                            if (!event.follower && !event.past) {
                                optionItems.add(res.getString(R.string.transport));
                            }
                            if (event.past || event.live) {
                                optionItems.add(res.getString(R.string.live_coverage));
                            }
                            optionItems.add(res.getString(R.string.label_share));
                            if (!event.follower) {
                                optionItems.add(res.getString(R.string.blocked_members));
                            }
                            final String[] items = optionItems.toArray(new String[optionItems.size()]);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entries are matched by their text, not by index, because
                                    // which entries exist depends on the event's flags and
                                    // privileges. Any new entry needs both an add above and a
                                    // matching branch here.
                                    if (res.getString(R.string.edit_event).equals(items[which])) {
                                        // Editing and reminders work by clicking the real buttons,
                                        // so their behaviour stays in one place. The reminder
                                        // entry is only added when the event isn't past and has
                                        // privilege 131072, the same condition under which
                                        // reminderButton gets its listener.
                                        ViewScheduleActivity.this.editButton.performClick();
                                    } else if (res.getString(R.string.send_event_reminder).equals(items[which])) {
                                        eventHolder.reminderButton.performClick();
                                    } else if (res.getString(R.string.transport).equals(items[which])) {
                                        launchTransportationScreen2();
                                    } else if (res.getString(R.string.live_coverage).equals(items[which])) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, LiveEventDetailActivity.class);
                                        intent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", event.scheduleId);
                                        intent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", event.type);
                                        intent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", event.follower);
                                        intent.putExtra("LiveEventDetailActivity#PRIVILAGE", event.privilege);
                                        intent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", event.liveUpdates);
                                        // The past flag is passed only for events that aren't
                                        // live, so a live event never arrives marked as past.
                                        if (!event.live) {
                                            intent.putExtra("LiveEventDetailActivity#IS_PAST_EVENT", event.past);
                                        }
                                        StringBuilder headerStr4 = new StringBuilder();
                                        if (!TextUtils.isEmpty(event.scheduleName)) {
                                            headerStr4.append(event.scheduleName);
                                        }
                                        if (!TextUtils.isEmpty(event.type)) {
                                            headerStr4.append(" (" + event.type + ")");
                                        }
                                        intent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", headerStr4.toString());
                                        startActivity(intent);
                                    } else if (res.getString(R.string.label_share).equals(items[which])) {
                                        // The shared text has one "label: value" line per
                                        // available part, in the order team, event, date, time,
                                        // venue. The public URL comes last and only for public
                                        // events.
                                        StringBuilder str1 = new StringBuilder();
                                        StringBuilder teamsStr = new StringBuilder();
                                        if (!TextUtils.isEmpty(event.teamName)) {
                                            teamsStr.append(event.teamName);
                                            if (!TextUtils.isEmpty(event.opponentTeamName)) {
                                                teamsStr.append(" " + res.getString(R.string.vs) + " " + event.opponentTeamName);
                                            }
                                        }
                                        if (!TextUtils.isEmpty(teamsStr.toString())) {
                                            str1.append(res.getString(R.string.label_team_msg_with_count_part1) + ": " + teamsStr.toString() + "\n");
                                        }

                                        if (!TextUtils.isEmpty(headerStr.toString())) {
                                            str1.append(res.getString(R.string.title_event) + ": " + headerStr.toString() + "\n");
                                        }
                                        String date = DateHelper.formatFriendlyDate
                                                (event.date, "yyyy-MM-dd", instance, false);
                                        if (!TextUtils.isEmpty(date)) {
                                            str1.append(res.getString(R.string.hint_date) + ": " + date + "\n");
                                        }
                                        if (!TextUtils.isEmpty(allTimeStr.toString())) {
                                            str1.append(res.getString(R.string.time) + ": " + allTimeStr.toString() + "\n");
                                        }
                                        if (event.venue != null && !TextUtils.isEmpty(event.venue.name)) {
                                            str1.append(res.getString(R.string.venue) + ": " + event.venue.name + "\n");
                                        }
                                        if (event.publicEvent && !TextUtils.isEmpty(event.publicUrl)) {
                                            str1.append(event.publicUrl);
                                        }

                                        ShareUtil.shareContent((byte) -1, null,
                                                str1.toString(), null, ViewScheduleActivity.instance);
                                    } else if (res.getString(R.string.copy_public_url).equals(items[which])) {
                                        // Before Honeycomb only the older text-only
                                        // ClipboardManager exists. ClipData and setPrimaryClip
                                        // need API 11.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                            android.text.ClipboardManager clipboard =
                                                    (android.text.ClipboardManager)
                                                            getSystemService(CLIPBOARD_SERVICE);
                                            clipboard.setText(event.publicUrl);
                                        } else {
                                            android.content.ClipboardManager clipboard =
                                                    (android.content.ClipboardManager)
                                                            getSystemService(CLIPBOARD_SERVICE);
                                            android.content.ClipData clip =
                                                    android.content.ClipData.newPlainText(
                                                            getString(R.string.copied_text),
                                                            event.publicUrl);
                                            clipboard.setPrimaryClip(clip);
                                        }

                                        ToastUtils.showToast(R.string.url_copied, instance, false);
                                    } else if (items[which].equalsIgnoreCase(res.getString(R.string.blocked_members))) {
                                        startActivity(new Intent(
                                                ViewScheduleActivity.this, BlockedMembersListActivity.class));
                                    }
                                }
                            });
                            // The activity keeps one dialog reference. The previous dialog is
                            // dismissed before the field is replaced, so it isn't left open
                            // without a handle.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = builder.create();
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                    boolean processed = false;
                                    // The first press of the search key (repeat count 0) is
                                    // consumed so the dialog ignores it. Every other key goes
                                    // through the default handling.
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                            event.getRepeatCount() == 0) {
                                        processed = true;
                                    }
                                    return processed;
                                }
                            });
                            // A touch outside closes the menu, the same as choosing nothing.
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    });

                    // The attendance button is shown only to non-followers of upcoming events.
                    // schedule and event are the same object at this point.
                    if (!schedule.past && !schedule.follower) {
                        eventHolder.attendanceButton.setVisibility(View.VISIBLE);
                        eventHolder.attendanceButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The checks run in order. A locked event blocks members without
                                // privilege 8192 unless they are already going (attendance 1).
                                // Next, a volunteer-only event asks those members to sign up
                                // first. Going members open their guest list, and everyone else is
                                // asked to confirm before guests are added.
                                if (event.attendanceLocked
                                        && (!Person.hasPrivilege(event.privilege, 8192))
                                        && event.attendance != 1) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.event_locked_feature_blocked_msg));
                                    showCustomDialog57(1, b);
                                } else if (event.volunteerOnly &&
                                        (!Person.hasPrivilege(event.privilege, 8192))
                                        && event.attendance != 1) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.need_signup_message));
                                    showCustomDialog57(86, b);
                                } else if (schedule.attendance == 1) {
                                    Intent guestList = new Intent(ViewScheduleActivity.this, GuestListActivity.class);
                                    guestList.putExtra("GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                    guestList.putExtra("GuestListActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
                                    guestList.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME", true);
                                    guestList.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
                                    startActivity(guestList);
                                } else {
                                    Bundle params2 = new Bundle(2);
                                    params2.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    params2.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.add_guest_going_status_change_confirm_msg));
                                    // The flag and team id let the shared dialog handler tell this
                                    // confirmation apart from the plain message dialogs that also
                                    // use id 1.
                                    params2.putBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION", true);
                                    params2.putString("ViewScheduleActivity#DIALOG_TEAM_ID", event.teamId);
                                    showCustomDialog57(1, params2);
                                }
                            }
                        });
                    } else {
                        eventHolder.attendanceButton.setVisibility(View.GONE);
                    }
                    eventHolder.attendanceContainer.setVisibility(View.VISIBLE);
                    eventHolder.goingLayout.setVisibility(View.VISIBLE);
                    // Privilege 8388608 opens team-wide attendance. Past or current events go to
                    // the past-event tab screen, and upcoming ones to the future-event screen.
                    if (Person.hasPrivilege(schedule.privilege, 8388608)) {
                        eventHolder.setTeamAttendanceText.setVisibility(View.VISIBLE);
                        eventHolder.setTeamAttendanceText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                if (schedule.past || schedule.current) {
                                    intent.setClass(ViewScheduleActivity.this, SetAttendanceForPastEventTabActivity.class);
                                    intent.putExtra("SetAttendanceForPastEventTabActivity#TeamId", event.teamId);
                                    intent.putExtra("SetAttendanceForPastEventTabActivity#PRIVILEGE", event.privilege);
                                } else {
                                    intent.setClass(ViewScheduleActivity.this, SetAttendanceForFutureEventTabActivity.class);
                                    intent.putExtra("SetAttendanceForFutureEventTabActivity#TeamId", event.teamId);
                                    intent.putExtra("SetAttendanceForFutureEventTabActivity#PRIVILEGE", event.privilege);
                                }
                                startActivity(intent);
                            }
                        });
                    } else {
                        eventHolder.setTeamAttendanceText.setVisibility(View.GONE);
                    }
                    // Past events show the recorded attendanceStatus, while upcoming events show
                    // the member's attendance reply.
                    eventHolder.goingStatusText.setText(res.getString
                            (schedule.getAttendanceNameResId(schedule.past ? schedule.attendanceStatus : schedule.attendance)));
                    // Followers cannot change attendance on past or current events, so the whole
                    // block is hidden. For upcoming events they get the attendance dialog.
                    if (schedule.follower) {
                        if (schedule.past || schedule.current) {
                            eventHolder.attendanceContainer.setVisibility(View.GONE);
                        } else {
                            // These values are captured at bind time, so the dialog opens with the
                            // state the row was drawn with.
                            final boolean volunteerOnly = event.volunteerOnly;
                            final int signupItemsVolunteered = event.signupItemsVolunteered;
                            final EventHeaderViewHolder cap = eventHolder;
                            eventHolder.goingStatusText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ViewScheduleActivity.this.showAttendanceDialog(
                                            signupItemsVolunteered, volunteerOnly,
                                            event.follower, cap.goingStatusText.getText().toString(), null);
                                }
                            });
                        }
                    } else {
                        eventHolder.goingStatusText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ViewScheduleActivity.this, event.past ?
                                        SetAttendanceByMemberForPastEventActivity.class :
                                        SetAttendanceByMemberForFutureEventActivity.class);
                                ((MainApplication) getApplication()).setSelectedSchedule(event);
                                startActivity(intent);
                            }
                        });
                        // The logged-in user counts as a parent when a registered entry in
                        // event.parents is marked as them. The first such entry is used, and their
                        // children each get a status row below.
                        if (event.parents != null && !event.parents.isEmpty()) {
                            Person parent = null;
                            boolean isParentAdmin = false;
                            for (Person p : event.parents) {
                                if (p != null && p.isRegistered() && p.isMemberIsYou()) {
                                    isParentAdmin = true;
                                    parent = p;
                                    break;
                                }
                            }
                            if (isParentAdmin) {
                                Logger.logLine("ViewScheduleActivity", "Logged-in user is Parent");
                                ArrayList<Person> childs = null;
                                // Without personWrapper no children can be looked up, so no child
                                // rows are added.
                                if (ViewScheduleActivity.instance != null && personWrapper != null) {
                                    childs = personWrapper.getChilds(parent.memberId);
                                }
                                if (childs != null && !childs.isEmpty()) {
                                    Logger.logLine("ViewScheduleActivity", "Logged-in user is Parent and has some childs: " + childs.size());
                                    for (Person p : childs) {
                                        // Each child row is inflated fresh and added to
                                        // unregChildInfoLayout, which was cleared at the top of
                                        // this bind.
                                        View child = LayoutInflater.from(ViewScheduleActivity.this)
                                                .inflate(R.layout.row_for_unregistered_child_going_status, null);
                                        TextView name = (TextView) child.findViewById(R.id.TextView_unreg_child_name);
                                        name.setText(p.getFullName());
                                        TextView status = (TextView) child.findViewById(R.id.TextView_unreg_child_status);
                                        // Like the header status, a child shows attendanceStatus
                                        // for past events and attendance otherwise.
                                        status.setText(res.getString
                                                (schedule.getAttendanceNameResId(schedule.past ? p.attendanceStatus : p.attendance)));
                                        status.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(ViewScheduleActivity.this, event.past ?
                                                        SetAttendanceByMemberForPastEventActivity.class :
                                                        SetAttendanceByMemberForFutureEventActivity.class);
                                                ((MainApplication) getApplication()).setSelectedSchedule(event);
                                                startActivity(intent);
                                            }
                                        });
                                        eventHolder.unregChildInfoLayout.addView(child);
                                    }
                                }
                            }
                        }

                    }

                    // The venue block needs a venue with a name. Otherwise it shows "to be
                    // determined" and hides check-in and the map link.
                    if (event.venue != null && !TextUtils.isEmpty(event.venue.name)) {
                        eventHolder.venueDetailText.setText(event.venue.name);
                        eventHolder.venueContainer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Coordinates are used only when both are non-zero, so a latitude
                                // or longitude of exactly 0.0 counts as missing. The venue is then
                                // looked up as a web map search instead.
                                if (event.venue.lat != 0.0 && event.venue.lon != 0.0) {
                                    LatLng latlon = new LatLng(event.venue.lat, event.venue.lon);
                                    Intent intent = new Intent(ViewScheduleActivity.this, MapActivity.class);
                                    intent.putExtra("MapActivity#LAT", latlon.latitude);
                                    intent.putExtra("MapActivity#LON", latlon.longitude);
                                    intent.putExtra("MapActivity#TITLE", event.venue.name);
                                    startActivity(intent);
                                } else {
                                    String mapSearch;
                                    // The address is preferred over the name for the search. If
                                    // both are empty, nothing opens.
                                    if (!TextUtils.isEmpty(event.venue.address)) {
                                        mapSearch = event.venue.address;
                                    } else {
                                        mapSearch = event.venue.name;
                                    }
                                    if (!TextUtils.isEmpty(mapSearch)) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#web_url", "https://www.google.co.in/maps?z=15&q=" + mapSearch);
                                        intent.putExtra("CustomWebviewFragment#title", mapSearch);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        eventHolder.venueContainer.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                // A long press offers copying the venue. The listener returns true
                                // so the press doesn't also fire the click that opens the map.
                                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                final String[] venueItems1 = {res.getString(R.string.copy_venue)};
                                builder.setItems(venueItems1, new DialogInterface.OnClickListener() {

                                    @SuppressLint("NewApi")
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (res.getString(R.string.copy_venue).equals(venueItems1[which])) {
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                                android.text.ClipboardManager clipboard =
                                                        (android.text.ClipboardManager)
                                                                getSystemService(CLIPBOARD_SERVICE);
                                                clipboard.setText(event.publicUrl);
                                            } else {
                                                android.content.ClipboardManager clipboard =
                                                        (android.content.ClipboardManager)
                                                                getSystemService(CLIPBOARD_SERVICE);
                                                android.content.ClipData clip =
                                                        android.content.ClipData.newPlainText(
                                                                getString(R.string.copied_text),
                                                                event.venue.name);
                                                clipboard.setPrimaryClip(clip);
                                            }
                                            ToastUtils.showToast(R.string.venue_copied, instance, false);
                                        }
                                    }
                                });
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                dialog = builder.create();
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                        boolean processed = false;
                                        if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                event.getRepeatCount() == 0) {
                                            processed = true;
                                        }
                                        return processed;
                                    }
                                });
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                return true;
                            }
                        });

                        // checkedIn is a string. Only "true" and "false", in any case, set the
                        // text and icon, and an empty value hides the check-in entry.
                        if (!TextUtils.isEmpty(event.checkedIn)) {
                            if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("true")) {
                                eventHolder.checkinText.setText(R.string.checkedin);
                                Drawable drawable = res.getDrawable(R.drawable.checkedin);
                                eventHolder.checkinText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                                eventHolder.checkinText.setVisibility(View.VISIBLE);
                            } else if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("false")) {
                                eventHolder.checkinText.setText(R.string.checkin);
                                Drawable drawable = res.getDrawable(R.drawable.checkin);
                                eventHolder.checkinText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                                eventHolder.checkinText.setVisibility(View.VISIBLE);
                            }

                            eventHolder.checkinText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The check is repeated at click time on the event captured at
                                    // bind.
                                    if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("true")) {
                                        Bundle b = new Bundle(2);
                                        b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                                getResources().getString(R.string.app_name));
                                        b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                                getResources().getString(R.string.checkin_already_done));
                                        showCustomDialog57(1, b);
                                    } else if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("false")) {
                                        // The field is pointed at this event before starting
                                        // check-in, so the flow works on the event that was
                                        // tapped.
                                        ViewScheduleActivity.this.schedule = event;
                                        checkGpsForEventCheckIn4();
                                    }
                                }
                            });
                        } else {
                            eventHolder.checkinText.setVisibility(View.GONE);
                        }
                        eventHolder.viewMapText.setVisibility(View.VISIBLE);
                    } else {
                        eventHolder.venueDetailText.setText(R.string.to_be_determine);
                        eventHolder.checkinText.setVisibility(View.GONE);
                        eventHolder.viewMapText.setVisibility(View.GONE);
                    }

                    // The signup block is hidden for followers, and also when the user has
                    // volunteered for nothing, the event has no items to sign up for, and the user
                    // lacks privilege 1024.
                    if (schedule.follower || (event.signupItemsVolunteered == 0 &&
                            !event.hasItemsToSignup && !Person.hasPrivilege(event.privilege, 1024))) {
                        eventHolder.signUpStatusText.setVisibility(View.GONE);
                        eventHolder.signupItemContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.signUpStatusText.setVisibility(View.VISIBLE);
                        eventHolder.signupItemContainer.setVisibility(View.VISIBLE);
                        // With no items yet, holders of privilege 1024 see "add". Everyone else
                        // sees "view".
                        if (schedule.signupItemsCount <= 0 &&
                                Person.hasPrivilege(event.privilege, 1024)) {
                            eventHolder.actionSignupItemsText.setText(R.string.add);
                        } else {
                            eventHolder.actionSignupItemsText.setText(R.string.view);
                        }
                        if (schedule.signupItemsCount <= 0) {
                            eventHolder.signupItemLabelText.setText(R.string.signup_items);
                        } else {
                            // Example: 3 items gives the label "signup items (3)".
                            eventHolder.signupItemLabelText.setText(res.getString(R.string.signup_items) +
                                    " (" + schedule.signupItemsCount + ")");
                        }
                        if (schedule.signupItemsCount <= 0) {
                            if (Person.hasPrivilege(event.privilege, 1024)) {
                                eventHolder.signUpStatusText.setText(R.string.add_signup_item_here);
                            } else {
                                eventHolder.signUpStatusText.setText(R.string.no_signup_item_created);
                            }
                        } else {
                            // One volunteered item uses the singular "item", and any larger count
                            // uses "items" with the number.
                            if (event.signupItemsVolunteered == 0) {
                                eventHolder.signUpStatusText.setText(R.string.not_signed_up_for_items);
                            } else if (event.signupItemsVolunteered == 1) {
                                eventHolder.signUpStatusText.setText(String.format
                                        (res.getString(R.string.signed_up_for_items), "1", res.getString(R.string.item)));
                            } else {
                                eventHolder.signUpStatusText.setText(String.format
                                        (res.getString(R.string.signed_up_for_items), "" + event.signupItemsVolunteered, res.getString(R.string.items)));
                            }
                        }

                        eventHolder.signupItemContainer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // If the licence doesn't allow signup items for this team, the tap
                                // stops here.
                                if (!LicenceManager.isFeatureAllowed(instance, "teamEventSignupItems", schedule.teamId)) {
                                    return;
                                }

                                // The same lock rule as the attendance button: a locked event
                                // blocks members without privilege 8192 unless they are going.
                                if (event.attendanceLocked
                                        && (!Person.hasPrivilege(event.privilege, 8192))
                                        && (event.attendance != 1)) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.event_locked_feature_blocked_msg));
                                    showCustomDialog57(1, b);
                                } else {
                                    // With existing items the register screen opens. With none,
                                    // only holders of privilege 1024 go to the item detail screen
                                    // to create one, and others get nothing.
                                    if (schedule.signupItemsCount > 0) {
                                        Intent signupItemIntent = new Intent(ViewScheduleActivity.this, RegisterSignupItemsActivity.class);
                                        // Members who aren't going (attendance other than 1) get a
                                        // popup before signing up.
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP", schedule.attendance == 1 ? false : true);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", schedule.privilege);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", schedule.signupItemsCount);
                                        // An empty list is sent when there are no invitees, so the
                                        // receiver always gets a list.
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS", schedule.invitees != null ? schedule.invitees : new ArrayList<String>());
                                        // Custom starts have no numeric times, so start and end
                                        // are sent only for timed events.
                                        if (!schedule.customStart) {
                                            signupItemIntent.putExtra("RegisterSignupItemsActivity#START_TIME", schedule.startTime);
                                            signupItemIntent.putExtra("RegisterSignupItemsActivity#END_TIME", schedule.endTime);
                                        }
                                        // Request code 2 identifies the result of this screen.
                                        startActivityForResult(signupItemIntent, 2);
                                    } else if (Person.hasPrivilege(event.privilege, 1024)) {
                                        Intent intent = new Intent();
                                        intent.setClass(ViewScheduleActivity.this, SignupItemDetailActivity.class);
                                        intent.putExtra("SignupItemDetailActivity#SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("SignupItemDetailActivity#TEAM_ID", schedule.teamId);
                                        if (!schedule.customStart) {
                                            intent.putExtra("SignupItemDetailActivity#START_TIME", schedule.startTime);
                                            intent.putExtra("SignupItemDetailActivity#END_TIME", schedule.endTime);
                                        }
                                        intent.putExtra("SignupItemDetailActivity#OPEN_SIGNUP_LIST_ON_CLOSE", true);
                                        // This privilege comes from the application, not from the
                                        // event.
                                        intent.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", ((MainApplication) getApplication()).getPrivilege());
                                        intent.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", schedule.invitees);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                    }

                    // Followers don't see refreshments.
                    if (event.follower) {
                        eventHolder.bringingContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.bringingContainer.setVisibility(View.VISIBLE);
                        eventHolder.myBringingStatusText.setText(R.string.no_items_bringing);
                        Linkify.addLinks(eventHolder.myBringingStatusText, Linkify.ALL);
                        boolean bringing = false;
                        // The first volunteer whose memberId matches the event's memberId supplies
                        // the text. Without a match the row keeps "no items bringing" and offers
                        // "add".
                        if (event.refreshmentVolunteers != null) {
                            for (RefreshmentVolunteer volunteer : event.refreshmentVolunteers) {
                                if (volunteer.memberId.equals(event.memberId)) {
                                    eventHolder.myBringingStatusText.setText(volunteer.items);
                                    bringing = true;
                                    break;
                                }
                            }
                        }
                        if (bringing) {
                            eventHolder.iAmBringingText.setText(R.string.edit);
                        } else {
                            eventHolder.iAmBringingText.setText(R.string.add);
                        }
                        eventHolder.bringingContainer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The same checks, in the same order, as the attendance button.
                                // Lock first, then signup.
                                if (event.attendanceLocked
                                        && (!Person.hasPrivilege(event.privilege, 8192))
                                        && (event.attendance != 1)) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.event_locked_feature_blocked_msg));
                                    showCustomDialog57(1, b);
                                } else if (event.volunteerOnly && (!Person.hasPrivilege(event.privilege, 8192))
                                        && (event.attendance != 1)) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.need_signup_message));
                                    showCustomDialog57(86, b);
                                } else {
                                    Intent intent = new Intent(ViewScheduleActivity.this, RefreshmentsActivity.class);
                                    intent.putExtra("RefreshmentsActivity#STRING_EXTRA_MEMBER_ID", event.memberId);
                                    intent.putExtra("RefreshmentsActivity#STRING_EXTRA_SCHEDULE_ID", event.scheduleId);
                                    intent.putExtra("RefreshmentsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                    intent.putExtra("RefreshmentsActivity#PRIVILEGE", event.privilege);
                                    intent.putExtra("RefreshmentsActivity#BYTE_EXTRA_ATTENDANCE", event.attendance);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    // The roster title waits until the roster has loaded. Past events show "event
                    // attendance", upcoming ones "who is going".
                    if (hasLoaded) {
                        eventHolder.rosterTitleText.setVisibility(View.VISIBLE);
                        if (schedule.past) {
                            eventHolder.rosterTitleText.setText(R.string.event_attendance);
                        } else {
                            eventHolder.rosterTitleText.setText(R.string.who_is_going);
                        }
                    } else {
                        eventHolder.rosterTitleText.setVisibility(View.GONE);
                    }

                    // Badges with a zero or negative count are hidden, the guest badge included.
                    if (guestCount <= 0) {
                        eventHolder.guestsCountContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.guestsCountContainer.setVisibility(View.VISIBLE);
                        eventHolder.guestsCountText.setText("" + guestCount);
                    }

                    if (coachCount <= 0) {
                        eventHolder.coachesCountContainer.setVisibility(View.GONE);
                    } else {
                        // The count badge background must be a layer list with a GradientDrawable
                        // layer Shape_half_circle, or these casts fail. Each badge tints that
                        // layer with its own color.
                        LayerDrawable rapp = (LayerDrawable) eventHolder.coachesCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.blue_grey_600));
                        eventHolder.coachesCountContainer.setVisibility(View.VISIBLE);
                        int text = R.string.organizers;
                        // The team category picks the wording. "Sport" gives coaches and players,
                        // "School" gives teachers and students, and anything else gives organizers
                        // and members.
                        if (!TextUtils.isEmpty(event.teamCategory)) {
                            if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                text = R.string.coaches;
                            } else if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                text = R.string.teachers;
                            }
                        }
                        eventHolder.coachCountLabelText.setText(text);
                        // Each badge shows going over total on two lines. Example: 3 going of 12
                        // gives "3\n12".
                        eventHolder.coachesCountText.setText(coachGoingCount + "\n" + coachCount);
                    }

                    if (this.playerCount <= 0) {
                        eventHolder.playersCountContainer.setVisibility(View.GONE);
                    } else {
                        LayerDrawable rapp = (LayerDrawable) eventHolder.playersCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.green_dark));
                        eventHolder.playersCountContainer.setVisibility(View.VISIBLE);
                        int text = R.string.members;
                        if (!TextUtils.isEmpty(event.teamCategory)) {
                            if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                text = R.string.players;
                            } else if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                text = R.string.students;
                            }
                        }
                        eventHolder.playersCountLabelText.setText(text);
                        eventHolder.playersCountText.setText(playerGoingCount + "\n" + this.playerCount);
                    }

                    if (parentCount <= 0) {
                        eventHolder.parentsCountContainer.setVisibility(View.GONE);
                    } else {
                        LayerDrawable rapp = (LayerDrawable) eventHolder.parentsCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.primary_darkest_color));
                        eventHolder.parentsCountContainer.setVisibility(View.VISIBLE);
                        eventHolder.parentsCountText.setText(parentGoingCount + "\n" + parentCount);
                    }

                    if (otherCount <= 0) {
                        eventHolder.othersCountContainer.setVisibility(View.GONE);
                    } else {
                        LayerDrawable rapp = (LayerDrawable) eventHolder.othersCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.google_button));
                        eventHolder.othersCountContainer.setVisibility(View.VISIBLE);
                        eventHolder.othersCountText.setText(otherGoingCount + "\n" + otherCount);
                    }

                    if (event.follower) {
                        eventHolder.attachmentContainer.setVisibility(View.GONE);
                        eventHolder.adminAttachmentContainer.setVisibility(View.GONE);
                    } else {
                        // At most one of match_admin and admin can be true, since each applies to
                        // one kind of event only.
                        boolean match_admin = false;
                        if (schedule.isMatchType(instance)) {
                            if (Person.hasPrivilege(schedule.privilege, 32768)) {
                                match_admin = true;
                            }
                        }
                        boolean admin = false;
                        if (!schedule.isMatchType(instance)) {
                            if (Person.hasPrivilege(schedule.privilege, 256)) {
                                admin = true;
                            }
                        }
                        // A file type of -1 is treated as no attachment throughout this block.
                        byte type = FileSystemHelper.getFileType(event.notesAttachmentUrl);
                        // The notes block is hidden only when the user can't edit and there is
                        // nothing to show: no attachment, no notes and no weblink.
                        if ((!admin) && !match_admin && (type == -1) && TextUtils.isEmpty(event.notes) && event.notesWeblink == null) {
                            eventHolder.attachmentContainer.setVisibility(View.GONE);
                        } else {
                            eventHolder.attachmentContainer.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(event.notes)) {
                                // The read link just forwards the tap to the notes text, which
                                // opens the full notes dialog.
                                eventHolder.readNotesText.setVisibility(View.VISIBLE);
                                final EventHeaderViewHolder cap = eventHolder;
                                eventHolder.readNotesText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        cap.noteDetailText.performClick();
                                    }
                                });
                                eventHolder.noteDetailText.setVisibility(View.VISIBLE);
                                eventHolder.noteDetailText.setText(event.notes);
                                eventHolder.noteDetailText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                        // The edit-box layout is reused read-only. The input is
                                        // hidden and the message scrolls and has links made
                                        // clickable.
                                        final View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_edit_box, null);
                                        UiUtils.setDialogTitle(R.string.event_notes, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
                                        builder.setView(dialogView);
                                        dialogView.findViewById(R.id.EditText_box).setVisibility(View.GONE);
                                        TextView messageEditText = (TextView) dialogView.findViewById(R.id.TextView_message);
                                        messageEditText.setText(event.notes);
                                        messageEditText.setVisibility(View.VISIBLE);
                                        messageEditText.setMovementMethod(new ScrollingMovementMethod());
                                        Linkify.addLinks(messageEditText, Linkify.ALL);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The field holds this dialog, since it is assigned
                                                // below before show().
                                                ViewScheduleActivity.this.dialog.dismiss();
                                                UiUtils.hideKeyboard(instance, dialogView);
                                            }
                                        });
                                        dialog = builder.create();
                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                            @Override
                                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                                boolean processed = false;
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                        event.getRepeatCount() == 0) {
                                                    processed = true;
                                                }
                                                return processed;
                                            }
                                        });
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();
                                    }
                                });
                            } else {
                                eventHolder.noteDetailText.setVisibility(View.GONE);
                                eventHolder.readNotesText.setVisibility(View.GONE);
                            }
                            // isAdd means nothing exists yet. Editors then see "add", and the
                            // whole container forwards taps to the add action.
                            boolean isAdd = (type == -1) && TextUtils.isEmpty(event.notes)
                                    && event.notesWeblink == null;

                            if (!(admin || match_admin)) {
                                // For non-editors the label follows what exists. Notes alone give
                                // "notes", an attachment or weblink without notes gives
                                // "attachment", and both give the combined label.
                                if ((event.notesWeblink == null && type == -1) || TextUtils.isEmpty(event.notes)) {
                                    if (event.notesWeblink == null && type == -1) {
                                        if (!TextUtils.isEmpty(event.notes)) {
                                            eventHolder.attachedImageLabelText.setText(R.string.title_notes);
                                        }
                                    } else {
                                        eventHolder.attachedImageLabelText.setText(R.string.attachment);
                                    }
                                } else {
                                    eventHolder.attachedImageLabelText.setText(R.string.event_detail_and_attachment);
                                }
                                eventHolder.viewAttachmentText.setVisibility(View.GONE);
                                eventHolder.addNotesText.setVisibility(View.GONE);
                            } else {
                                eventHolder.attachedImageLabelText.setText(R.string.event_detail_and_attachment);
                                if (isAdd) {
                                    eventHolder.viewAttachmentText.setText(R.string.add);
                                    eventHolder.addNotesText.setVisibility(View.VISIBLE);
                                    final EventHeaderViewHolder cap = eventHolder;
                                    eventHolder.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cap.viewAttachmentText.performClick();
                                        }
                                    });
                                } else {
                                    eventHolder.viewAttachmentText.setText(R.string.edit);
                                    eventHolder.addNotesText.setVisibility(View.GONE);
                                }
                                final boolean isAdd2 = isAdd;
                                eventHolder.viewAttachmentText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, AddNotesAndAttachment.class);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_NOTES", event.notes);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_ATTACHMENTS", event.notesAttachmentUrl);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_SCHEDULE_ID", event.scheduleId);
                                        intent.putExtra("AddNotesAndAttachment#BOOLEAN_EXTRA_IS_EDIT_MODE", !isAdd2);
                                        intent.putExtra("AddNotesAndAttachment#IS_ADMIN_NOTES", false);
                                        if (event.notesWeblink != null) {
                                            intent.putExtra("AddNotesAndAttachment#WEBLINK_URL", event.notesWeblink.url);
                                            intent.putExtra("AddNotesAndAttachment#WEBLINK_TITLE", event.notesWeblink.title);
                                        }
                                        startActivity(intent);
                                    }
                                });
                            }

                            eventHolder.addNotesText.setText(R.string.add_notes_or_attachments_here);
                            // A weblink takes precedence over a file attachment. Its title
                            // replaces the add-notes hint, and the icon opens the link.
                            if (event.notesWeblink != null) {
                                eventHolder.attachedImage.setVisibility(View.VISIBLE);
                                eventHolder.attachedImage.setImageResource(R.drawable.ic_weblink);
                                eventHolder.attachedImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#web_url", event.notesWeblink.url);
                                        intent.putExtra("CustomWebviewFragment#title", event.notesWeblink.title);
                                        intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                                        startActivity(intent);
                                    }
                                });
                                eventHolder.addNotesText.setVisibility(View.VISIBLE);
                                eventHolder.addNotesText.setText(event.notesWeblink.title);
                            } else if (type != -1) {
                                eventHolder.attachedImage.setImageResource(R.drawable.ic_action_picture);
                                eventHolder.attachedImage.setVisibility(View.VISIBLE);
                                ImageViewAware attachmentAware = new ImageViewAware(eventHolder.attachedImage, false);
                                final ProgressBar progress = eventHolder.imageLoadProgress;
                                // Type 8 is loaded straight from the URL through the image loader
                                // and opens full screen on tap. Every other type first needs a
                                // local file.
                                if (type == 8) {
                                    getImageLoader().displayImage(event.notesAttachmentUrl,
                                            attachmentAware, getDisplayOptions(false, true, false),
                                            new ImageFailListener(instance, attachmentAware) {

                                                @Override
                                                public void onLoadingComplete(String imageUri, View view,
                                                                              Bitmap loadedImage) {
                                                    // The spinner captured at bind is hidden only while
                                                    // the view still has a context.
                                                    if (view != null && view.getContext() != null) {
                                                        if (progress != null) {
                                                            progress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view,
                                                                            FailReason failReason) {
                                                    super.onLoadingFailed(imageUri, view, failReason);
                                                    if (view != null && view.getContext() != null) {
                                                        if (progress != null) {
                                                            progress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void d(String imageUri, View view) {
                                                    super.d(imageUri, view);
                                                    if (view != null && view.getContext() != null) {
                                                        if (progress != null) {
                                                            progress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                    eventHolder.attachedImage.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            UiUtils.showFullImageScreen2(ViewScheduleActivity.this, event.notesAttachmentUrl);
                                        }
                                    });
                                } else {
                                    // The local file path is derived from the URL and its file
                                    // name, so the same URL always maps to the same file.
                                    File noteFile = FileSystemHelper.getAttachmentFile(
                                            instance, event.notesAttachmentUrl, FileSystemHelper.getFileName(event.notesAttachmentUrl));
                                    if (noteFile != null && !TextUtils.isEmpty(event.notesAttachmentUrl)) {
                                        // A download starts only when the local copy is missing or
                                        // empty and the URL isn't already in downloadingUrls.
                                        // Rebinding the same row while a download runs therefore
                                        // never starts a second task for the same attachment.
                                        if ((!noteFile.exists() || (noteFile.length() <= 0))
                                                && (!downloadingUrls.contains(event.notesAttachmentUrl))) {
                                            downloadingUrls.add(event.notesAttachmentUrl);
                                            // The URL goes on the view's tag before the task
                                            // starts, so a recycled view can be told apart from
                                            // the one the download was started for.
                                            eventHolder.attachedImage.setTag(event.notesAttachmentUrl);
                                            new AttachmentDownloadTask(eventHolder.attachedImage,
                                                    event, type, false, noteFile.getAbsolutePath()
                                            ).execute(new String[]{event.notesAttachmentUrl});
                                        }
                                    }
                                    // While the URL is still listed as downloading, the row shows
                                    // only the spinner and no stale image from a previous bind.
                                    // Otherwise the file is loaded through loadImage.
                                    if ((event.notesAttachmentUrl != null) && downloadingUrls.contains(event.notesAttachmentUrl)) {
                                        progress.setVisibility(View.VISIBLE);
                                        eventHolder.attachedImage.setImageDrawable(null);
                                    } else {
                                        ViewScheduleActivity.this.loadImage(
                                                instance, eventHolder.attachedImage, getImageLoader(),
                                                progress, getDisplayOptions(false, true, false), event.notesAttachmentUrl, false);
                                    }
                                    eventHolder.attachedImage.setOnClickListener(
                                            new NotesAttachmentClickListener(
                                                    this, noteFile, event, eventHolder.attachedImage, progress, type));
                                }
                            } else {
                                eventHolder.attachedImage.setVisibility(View.GONE);
                            }
                        }

                        // The admin block follows the same rules as the event notes, but uses the
                        // admin fields and is shown only to editors.
                        byte adminFileType = FileSystemHelper.getFileType(event.adminNotesAttachmentUrl);
                        if (event.follower || !(match_admin || admin)) {
                            eventHolder.adminAttachmentContainer.setVisibility(View.GONE);
                        } else {
                            eventHolder.adminAttachmentContainer.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(event.adminNotes)) {
                                eventHolder.readAdminNotesText.setVisibility(View.VISIBLE);
                                final EventHeaderViewHolder cap = eventHolder;
                                eventHolder.readAdminNotesText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        cap.adminNoteDetailText.performClick();
                                    }
                                });

                                eventHolder.adminNoteDetailText.setVisibility(View.VISIBLE);
                                eventHolder.adminNoteDetailText.setText(event.adminNotes);
                                eventHolder.adminNoteDetailText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                        final View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_edit_box, null);
                                        UiUtils.setDialogTitle(R.string.admin_notes, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
                                        builder.setView(dialogView);
                                        dialogView.findViewById(R.id.EditText_box).setVisibility(View.GONE);
                                        TextView messageEditText = (TextView) dialogView.findViewById(R.id.TextView_message);
                                        messageEditText.setText(event.adminNotes);
                                        messageEditText.setVisibility(View.VISIBLE);
                                        messageEditText.setMovementMethod(new ScrollingMovementMethod());

                                        Linkify.addLinks(messageEditText, Linkify.ALL);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ViewScheduleActivity.this.dialog.dismiss();
                                                UiUtils.hideKeyboard(instance, dialogView);
                                            }
                                        });
                                        dialog = builder.create();
                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                            @Override
                                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                                boolean processed = false;
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                        event.getRepeatCount() == 0) {
                                                    processed = true;
                                                }
                                                return processed;
                                            }
                                        });
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();
                                    }
                                });
                            } else {
                                eventHolder.adminNoteDetailText.setVisibility(View.GONE);
                                eventHolder.readAdminNotesText.setVisibility(View.GONE);
                            }
                            boolean isAdd = (adminFileType == -1) && TextUtils.isEmpty(event.adminNotes)
                                    && event.adminNotesWeblink == null;
                            eventHolder.adminAttachedImageLabelText.setText(R.string.admin_notes_and_attachment);
                            if (isAdd) {
                                eventHolder.editAttachmentText.setText(R.string.add);
                                eventHolder.adminAddNotesText.setVisibility(View.VISIBLE);
                                final EventHeaderViewHolder cap = eventHolder;
                                eventHolder.adminAttachmentContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cap.editAttachmentText.performClick();
                                    }
                                });
                            } else {
                                eventHolder.editAttachmentText.setText(R.string.edit);
                                eventHolder.adminAddNotesText.setVisibility(View.GONE);
                            }
                            final boolean isAdd2 = isAdd;
                            eventHolder.editAttachmentText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // If the licence doesn't allow admin notes for this team, the
                                    // tap stops here.
                                    if (!LicenceManager.isFeatureAllowed(
                                            instance, "teamAdminNotes", event.teamId)) {
                                        return;
                                    }
                                    Intent intent = new Intent(ViewScheduleActivity.this, AddNotesAndAttachment.class);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_NOTES", event.adminNotes);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_ATTACHMENTS", event.adminNotesAttachmentUrl);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_SCHEDULE_ID", event.scheduleId);
                                    intent.putExtra("AddNotesAndAttachment#BOOLEAN_EXTRA_IS_EDIT_MODE", !isAdd2);
                                    intent.putExtra("AddNotesAndAttachment#IS_ADMIN_NOTES", true);
                                    if (event.adminNotesWeblink != null) {
                                        intent.putExtra("AddNotesAndAttachment#WEBLINK_URL", event.adminNotesWeblink.url);
                                        intent.putExtra("AddNotesAndAttachment#WEBLINK_TITLE", event.adminNotesWeblink.title);
                                    }
                                    startActivity(intent);
                                }
                            });
                            eventHolder.adminAddNotesText.setText(R.string.add_notes_or_attachments_here);

                            if (event.adminNotesWeblink != null) {
                                eventHolder.adminAttachedImage.setVisibility(View.VISIBLE);
                                eventHolder.adminAttachedImage.setImageResource(R.drawable.ic_weblink);
                                eventHolder.adminAttachedImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#web_url", event.adminNotesWeblink.url);
                                        intent.putExtra("CustomWebviewFragment#title", event.adminNotesWeblink.title);
                                        intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                                        startActivity(intent);
                                    }
                                });
                                eventHolder.adminAddNotesText.setVisibility(View.VISIBLE);
                                // As with event notes, the weblink title replaces the add-notes
                                // hint.
                                eventHolder.adminAddNotesText.setText(event.adminNotesWeblink.title);
                            } else if (adminFileType != -1) {
                                eventHolder.adminAttachedImage.setVisibility(View.VISIBLE);
                                ImageViewAware attachmentAware = new ImageViewAware(eventHolder.adminAttachedImage, false);
                                final ProgressBar adminProgress = eventHolder.adminImageLoadProgress;
                                if (adminFileType == 8) {
                                    getImageLoader().displayImage(event.adminNotesAttachmentUrl,
                                            attachmentAware, getDisplayOptions(false, true, false),
                                            new ImageFailListener(instance, attachmentAware) {

                                                @Override
                                                public void onLoadingComplete(String imageUri, View view,
                                                                              Bitmap loadedImage) {
                                                    if (view != null && view.getContext() != null) {
                                                        if (adminProgress != null) {
                                                            adminProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view,
                                                                            FailReason failReason) {
                                                    super.onLoadingFailed(imageUri, view, failReason);
                                                    if (view != null && view.getContext() != null) {
                                                        if (adminProgress != null) {
                                                            adminProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void d(String imageUri, View view) {
                                                    super.d(imageUri, view);
                                                    if (view != null && view.getContext() != null) {
                                                        if (adminProgress != null) {
                                                            adminProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                    eventHolder.adminAttachedImage.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            UiUtils.showFullImageScreen2(ViewScheduleActivity.this, event.adminNotesAttachmentUrl);
                                        }
                                    });
                                } else {
                                    File noteFile = FileSystemHelper.getAttachmentFile(
                                            instance, event.adminNotesAttachmentUrl, FileSystemHelper.getFileName(event.adminNotesAttachmentUrl));
                                    if (noteFile != null && !TextUtils.isEmpty(event.adminNotesAttachmentUrl)) {
                                        if ((!noteFile.exists() || (noteFile.length() <= 0))
                                                && (!downloadingUrls.contains(event.adminNotesAttachmentUrl))) {
                                            downloadingUrls.add(event.adminNotesAttachmentUrl);
                                            eventHolder.adminAttachedImage.setTag(event.adminNotesAttachmentUrl);
                                            new AttachmentDownloadTask(eventHolder.adminAttachedImage,
                                                    event, adminFileType, false, noteFile.getAbsolutePath()
                                            ).execute(new String[]{event.adminNotesAttachmentUrl});
                                        }
                                    }
                                    if ((event.adminNotesAttachmentUrl != null) &&
                                            downloadingUrls.contains(event.adminNotesAttachmentUrl)) {
                                        adminProgress.setVisibility(View.VISIBLE);
                                        eventHolder.adminAttachedImage.setImageDrawable(null);
                                    } else {
                                        ViewScheduleActivity.this.loadImage(
                                                instance, eventHolder.adminAttachedImage, getImageLoader(),
                                                adminProgress, getDisplayOptions(false, true, false),
                                                event.adminNotesAttachmentUrl, false);
                                    }
                                    eventHolder.adminAttachedImage.setOnClickListener(
                                            new AttachmentClickListener(
                                                    this, noteFile, event, eventHolder.adminAttachedImage, adminProgress, adminFileType));
                                }
                            } else {
                                eventHolder.adminAttachedImage.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Scores appear only for past or current events that allow scores.
                    if ((!event.past && !event.current) || !event.addScore) {
                        eventHolder.scoreContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.scoreNotesTickImage.setVisibility(View.GONE);
                        eventHolder.scoreNotesImage.setVisibility(View.GONE);
                        eventHolder.scoreAttachedImage.setVisibility(View.GONE);

                        // A score counts as entered when it has a scoreId. Without one, holders of
                        // privilege 2097152 see "awaiting" and a manage link, and everyone else
                        // sees nothing.
                        if (event.score != null && !TextUtils.isEmpty(event.score.scoreId)) {
                            eventHolder.scoreContainer.setVisibility(View.VISIBLE);
                            eventHolder.scoreDetailText.setVisibility(View.VISIBLE);

                            if (Person.hasPrivilege(event.privilege, 2097152)) {
                                eventHolder.manageScoreText.setVisibility(View.VISIBLE);
                                eventHolder.manageScoreText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The privilege is checked again at click time against the
                                        // event the listener holds.
                                        if (!Person.hasPrivilege(event.privilege, 2097152)) {
                                            return;
                                        }
                                        ViewScheduleActivity.this.launchScoreEditScreen2(event);
                                    }
                                });
                            } else {
                                eventHolder.manageScoreText.setVisibility(View.GONE);
                            }

                            eventHolder.scoreDetailText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.win, 0, 0, 0);
                            String end;
                            // gameResult 0 shows awaiting, 1 win, 3 draw, and any other value
                            // loss. The color follows the same split.
                            if (event.score.gameResult == 0) {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.dark_gray));
                                // Points of -1 mean no numbers were entered, so the text without
                                // numbers is used. Example: 3 scored and 1 lost fill the two slots
                                // with "3" and "1".
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_await_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_await_status_with_attachment);
                                }
                            } else if (event.score.gameResult == 1) {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.primary_color));
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_win_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_win_status_with_attachment);
                                }
                            } else if (event.score.gameResult == 3) {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.dark_gray));
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_draw_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_draw_status_with_attachment);
                                }
                            } else {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.red_cross_color));
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_lose_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_lose_status_with_attachment);
                                }
                            }
                            // Overtime adds the suffix after whichever result text was chosen.
                            if (event.score.overtime) {
                                end += "  'OT'";
                            }
                            eventHolder.scoreDetailText.setText(end);

                            if (!TextUtils.isEmpty(event.score.notes)) {
                                eventHolder.scoreNotesTickImage.setVisibility(View.VISIBLE);
                                eventHolder.scoreNotesImage.setVisibility(View.VISIBLE);
                                eventHolder.scoreNotesImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                            @Override
                                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                                boolean processed = false;
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                        event.getRepeatCount() == 0) {
                                                    processed = true;
                                                }
                                                return processed;
                                            }
                                        });
                                        builder.setTitle(ViewScheduleActivity.this.getString(R.string.score_notes));
                                        builder.setMessage(event.score.notes);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ViewScheduleActivity.this.dialog.dismiss();
                                            }
                                        });
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        dialog = builder.create();
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();
                                    }
                                });
                            } else {
                                eventHolder.scoreNotesTickImage.setVisibility(View.GONE);
                                eventHolder.scoreNotesImage.setVisibility(View.GONE);
                            }

                            // Only the first attachment is shown, and only when it is a non-empty
                            // URL.
                            if (event.score.attachments == null ||
                                    event.score.attachments.isEmpty() ||
                                    TextUtils.isEmpty(event.score.attachments.get(0))) {
                                eventHolder.scoreAttachedImage.setVisibility(View.GONE);
                            } else {
                                eventHolder.scoreAttachedImage.setVisibility(View.VISIBLE);
                                ImageViewAware attachmentAware = new ImageViewAware(eventHolder.scoreAttachedImage, false);
                                getImageLoader().displayImage(event.score.attachments.get(0),
                                        attachmentAware, getDisplayOptions(false, true, false),
                                        new ImageFailListener(instance, attachmentAware));
                                eventHolder.scoreAttachedImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        UiUtils.showFullImageScreen2(instance, event.score.attachments.get(0));
                                    }
                                });
                            }
                        } else if (Person.hasPrivilege(event.privilege, 2097152)) {
                            // no score has been entered yet
                            eventHolder.scoreContainer.setVisibility(View.VISIBLE);
                            eventHolder.scoreDetailText.setVisibility(View.VISIBLE);
                            eventHolder.scoreDetailText.setText(R.string.score_awaiting);
                            // The win icon set for entered scores is cleared here, because a
                            // recycled holder may still carry it.
                            eventHolder.scoreDetailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.secondary_text));

                            eventHolder.manageScoreText.setVisibility(View.VISIBLE);
                            eventHolder.manageScoreText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!Person.hasPrivilege(event.privilege, 2097152)) {
                                        return;
                                    }
                                    ViewScheduleActivity.this.launchScoreEditScreen2(event);
                                }
                            });
                        } else {
                            eventHolder.scoreContainer.setVisibility(View.GONE);
                        }
                    }

                    // The volunteer hours row appears only on the day of the event and only for
                    // non-followers.
                    if (DateHelper.isToday(event.date, "yyyy-MM-dd", instance) && !event.follower) {
                        boolean hasHourAdded = false;
                        if (event.volunteerHours > 0) {
                            hasHourAdded = true;
                        }
                        (eventHolder.rootView.findViewById(R.id.RelativeLayout_volunteer_hours)).setVisibility(View.VISIBLE);
                        StringBuilder statusBuilder = new StringBuilder();
                        int hour = event.volunteerHours;
                        // More than one hour uses the plural. Example: 2 gives the hours string,
                        // and 1 or 0 the single one.
                        statusBuilder.append(res.getString(R.string.my_volunteer_hours_short) + " : " + event.volunteerHours +
                                " " + res.getString(hour > 1 ? R.string.short_text_hours : R.string.short_text_hour));
                        if (!(event.parents == null || event.parents.isEmpty())) {
                            Person parent = null;
                            boolean isParentAdmin = false;
                            for (Person p : event.parents) {
                                if (p != null && p.isRegistered() && p.isMemberIsYou()) {
                                    isParentAdmin = true;
                                    parent = p;
                                    break;
                                }
                            }
                            if (isParentAdmin) {
                                ArrayList<Person> childs = null;
                                if (ViewScheduleActivity.instance != null && personWrapper != null) {
                                    childs = personWrapper.getChilds(parent.memberId);
                                }
                                if (childs != null && !childs.isEmpty()) {
                                    // Children with hours are appended after a blank line, with a
                                    // comma before each later child. Example: own 2, then Ann 1
                                    // and Bob 3 give "...2 hrs", a blank line, "Ann : 1 hr,", then
                                    // "Bob : 3 hrs".
                                    boolean first = true;
                                    for (Person p : childs) {
                                        if (p != null && p.volunteerHours > 0) {
                                            if (first) {
                                                statusBuilder.append("\n");
                                            } else {
                                                statusBuilder.append(",");
                                            }
                                            statusBuilder.append("\n" + p.getFullName() + " : " + p.volunteerHours + " " +
                                                    res.getString(p.volunteerHours > 1 ? R.string.short_text_hours : R.string.short_text_hour));
                                            // Hours on any child also switch the action to "edit",
                                            // even when the user's own hours are 0.
                                            hasHourAdded = true;
                                            first = false;
                                        }
                                    }
                                }
                            }
                        }

                        ((TextView) (eventHolder.rootView.findViewById(R.id.TextView_vol_status_status)))
                                .setText(statusBuilder);
                        ((TextView) (eventHolder.rootView.findViewById(R.id.TextView_action_vol_hr)))
                                .setText(hasHourAdded ? R.string.edit : R.string.add);
                        (eventHolder.rootView.findViewById(R.id.RelativeLayout_volunteer_hours)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                Intent i = new Intent(ViewScheduleActivity.this, SetVolunteerHourActivity.class);
                                ((MainApplication) getApplication()).setSelectedSchedule(event);
                                startActivity(i);
                            }
                        });
                    } else {
                        (eventHolder.rootView.findViewById(R.id.RelativeLayout_volunteer_hours)).setVisibility(View.GONE);
                    }

                    // send reminder button
                    if (schedule.past || !Person.hasPrivilege(schedule.privilege, 131072)) {
                        eventHolder.reminderButton.setVisibility(View.GONE);
                    } else {
                        eventHolder.reminderButton.setVisibility(View.VISIBLE);
                        eventHolder.reminderButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Bundle b = new Bundle(3);
                                b.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                                b.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.confirm_send_event_reminder_msg));
                                b.putBoolean("ViewScheduleActivity#DIALOG_CONFIRM_EVENT_REMINDER", true);
                                showCustomDialog57(1, b);
                            }
                        });
                    }

                    if (event.live) {
                        eventHolder.liveCoverageContainer.setVisibility(View.VISIBLE);
                        // The pulse animation is one shared instance. It is removed in the other
                        // branch so recycled holders of non-live events stop pulsing.
                        eventHolder.liveCoverageText.setAnimation(this.pulseAnimation);
                        eventHolder.liveCoverageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ViewScheduleActivity.this, LiveEventDetailActivity.class);
                                intent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", event.scheduleId);
                                intent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", event.type);
                                intent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", event.follower);
                                intent.putExtra("LiveEventDetailActivity#PRIVILAGE", event.privilege);
                                intent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", event.liveUpdates);
                                StringBuilder headerStr4 = new StringBuilder();
                                if (!TextUtils.isEmpty(event.scheduleName)) {
                                    headerStr4.append(event.scheduleName);
                                }
                                if (!TextUtils.isEmpty(event.type)) {
                                    headerStr4.append(" (" + event.type + ")");
                                }
                                intent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", headerStr4.toString());
                                startActivity(intent);
                            }
                        });
                    } else {
                        eventHolder.liveCoverageContainer.setVisibility(View.GONE);
                        // The listener is cleared as well, so a recycled holder can't open live
                        // coverage for an event that isn't live.
                        eventHolder.liveCoverageText.setAnimation(null);
                        eventHolder.liveCoverageContainer.setOnClickListener(null);
                    }
                    if (event.follower) {
                        eventHolder.blankSeparator.setVisibility(View.GONE);
                    } else {
                        eventHolder.blankSeparator.setVisibility(View.VISIBLE);
                    }
                }

            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder sectionHolder = (HeaderViewHolder) holder;
                sectionHolder.titleText.setText(list.text);
                // A highlighted header hides both arrows and removes their listeners.
                if (list.highlighted) {
                    sectionHolder.upArrow.setVisibility(View.INVISIBLE);
                    sectionHolder.upArrow.setOnClickListener(null);
                    sectionHolder.downArrow.setVisibility(View.INVISIBLE);
                    sectionHolder.downArrow.setOnClickListener(null);
                } else {
                    // -1 means there is no header in that direction, so the arrow is hidden and
                    // its listener removed.
                    if (list.previousHeaderPosition != -1) {
                        sectionHolder.upArrow.setVisibility(View.VISIBLE);
                        sectionHolder.upArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (layoutManager != null) {
                                    // An offset of 0 puts the target header at the top of the
                                    // list.
                                    layoutManager.scrollToPositionWithOffset(list.previousHeaderPosition, 0);
                                }
                            }
                        });
                    } else {
                        sectionHolder.upArrow.setVisibility(View.INVISIBLE);
                        sectionHolder.upArrow.setOnClickListener(null);
                    }
                    if (list.nextHeaderPosition != -1) {
                        sectionHolder.downArrow.setVisibility(View.VISIBLE);
                        sectionHolder.downArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (layoutManager != null) {
                                    layoutManager.scrollToPositionWithOffset(list.nextHeaderPosition, 0);
                                }
                            }
                        });
                    } else {
                        sectionHolder.downArrow.setVisibility(View.INVISIBLE);
                        sectionHolder.downArrow.setOnClickListener(null);
                    }
                }
            } else if (holder instanceof PersonViewHolder) {
                final PersonViewHolder personHolder = (PersonViewHolder) holder;
                final Person person = list.person;
                // Rows without a person are left as they are.
                if (person == null) {
                    return;
                }
                personHolder.nameText.setText(person.getFullNameWithYouIndicator
                        (ViewScheduleActivity.this.getResources().getString(R.string.you)));
                personHolder.goingStatusText.setVisibility(View.VISIBLE);
                personHolder.goingStatusText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Holders of privilege 8388608 open team attendance scrolled to this
                        // member. Other non-followers open their own attendance screen, and
                        // followers get no action.
                        if (Person.hasPrivilege(schedule.privilege, 8388608)) {
                            Intent intent = new Intent();
                            if (schedule.past || schedule.current) {
                                intent.setClass(ViewScheduleActivity.this, SetAttendanceForPastEventTabActivity.class);
                                intent.putExtra("SetAttendanceForPastEventTabActivity#TeamId", schedule.teamId);
                                intent.putExtra("SetAttendanceForPastEventTabActivity#SCROLL_ID", person.memberId);
                                intent.putExtra("SetAttendanceForPastEventTabActivity#PRIVILEGE", schedule.privilege);
                            } else {
                                intent.setClass(ViewScheduleActivity.this, SetAttendanceForFutureEventTabActivity.class);
                                intent.putExtra("SetAttendanceForFutureEventTabActivity#TeamId", schedule.teamId);
                                intent.putExtra("SetAttendanceForFutureEventTabActivity#SCROLL_ID", person.memberId);
                                intent.putExtra("SetAttendanceForFutureEventTabActivity#PRIVILEGE", schedule.privilege);
                            }
                            startActivity(intent);
                        } else if (!schedule.follower) {
                            Intent intent = new Intent(ViewScheduleActivity.this, schedule.past ?
                                    SetAttendanceByMemberForPastEventActivity.class :
                                    SetAttendanceByMemberForFutureEventActivity.class);
                            ((MainApplication) getApplication()).setSelectedSchedule(schedule);
                            startActivity(intent);
                        }
                    }
                });
                // Past events use attendanceStatus, where 1 is present and 2 is absent. Upcoming
                // events use attendance, where 1 is going, 0 maybe and 2 not going. Any other
                // value shows "not set".
                if (schedule.past) {
                    if (person.attendanceStatus == 1) {
                        personHolder.goingStatusText.setText(R.string.present_caps);
                        personHolder.goingStatusText.setTextColor(res.getColor(android.R.color.holo_green_dark));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));
                    } else if (person.attendanceStatus == 2) {
                        personHolder.goingStatusText.setText(R.string.absent_caps);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.orange));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_orange));
                    } else {
                        personHolder.goingStatusText.setText(R.string.not_set);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.color_disable));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding));
                    }
                    personHolder.guestCountText.setVisibility(View.GONE);
                } else {
                    if (person.attendance == 1) {
                        personHolder.goingStatusText.setText(R.string.going);
                        personHolder.goingStatusText.setTextColor(res.getColor(android.R.color.holo_green_dark));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));
                    } else if (person.attendance == 0) {
                        personHolder.goingStatusText.setText(R.string.maybe);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.orange));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_orange));
                    } else if (person.attendance == 2) {
                        personHolder.goingStatusText.setText(R.string.not_going);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.red_cross_color));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));
                    } else {
                        personHolder.goingStatusText.setText(R.string.not_set);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.color_disable));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding));
                    }
                }

                personHolder.messagingBlockedIcon.setVisibility(person.blocked ? View.VISIBLE : View.GONE);

                // Zero or negative hours hide the entry.
                if (person.volunteerHours <= 0) {
                    personHolder.volunteerHoursText.setVisibility(View.GONE);
                } else {
                    personHolder.volunteerHoursText.setVisibility(View.VISIBLE);
                    personHolder.volunteerHoursText
                            .setText(ViewScheduleActivity.this.getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
                    personHolder.volunteerHoursText.setOnClickListener(new VolunteerHoursClickListener(this, person));
                }
                // The comment icon and its tick appear only when attendance notes exist.
                if (TextUtils.isEmpty(person.attendanceNotes)) {
                    personHolder.commentsIcon.setVisibility(View.GONE);
                    personHolder.commentsTickIcon.setVisibility(View.GONE);
                } else {
                    personHolder.commentsIcon.setVisibility(View.VISIBLE);
                    personHolder.commentsTickIcon.setVisibility(View.VISIBLE);
                    personHolder.commentsIcon.setOnClickListener(new AttendanceNotesClickListener(this, person));
                }
                if (person.guestsCount > 0) {
                    personHolder.guestCountText.setVisibility(View.VISIBLE);
                    personHolder.guestCountText.setText(String.format(res.getString(R.string.guest_count), "" + person.guestsCount));
                    personHolder.guestCountText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The same lock and signup rules as the header, checked against the
                            // schedule field at click time.
                            if (schedule.attendanceLocked
                                    && (!Person.hasPrivilege(schedule.privilege, 8192))
                                    && (schedule.attendance != 1)) {
                                Bundle b = new Bundle(2);
                                b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                        getResources().getString(R.string.app_name));
                                b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                        getResources().getString(R.string.event_locked_feature_blocked_msg));
                                showCustomDialog57(1, b);
                            } else if (schedule.volunteerOnly &&
                                    (!Person.hasPrivilege(schedule.privilege, 8192))
                                    && (schedule.attendance != 1)) {
                                Bundle b = new Bundle(2);
                                b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                        getResources().getString(R.string.app_name));
                                b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                        getResources().getString(R.string.need_signup_message));
                                showCustomDialog57(86, b);
                            } else {
                                Intent intent = new Intent(ViewScheduleActivity.this, GuestListActivity.class);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_MEMBER_ID", person.memberId);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_MEMBER_NAME",
                                        person.getFullNameWithYouIndicator(ViewScheduleActivity.this.getResources()
                                                .getString(R.string.you)));
                                intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME", person.isMemberIsYou());
                                // The guest list gets a single admin flag, using the same split by
                                // event kind as elsewhere.
                                boolean admin = false;
                                boolean match_admin = false;
                                if (schedule.isMatchType(instance)) {
                                    if (Person.hasPrivilege(schedule.privilege, 32768)) {
                                        match_admin = true;
                                    }
                                } else {
                                    if (Person.hasPrivilege(schedule.privilege, 256)) {
                                        admin = true;
                                    }
                                }
                                intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE", admin || match_admin);
                                intent.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    personHolder.guestCountText.setVisibility(View.GONE);
                }

                final ProgressBar progress = personHolder.imageLoadProgress;

                personHolder.initialsText.setVisibility(View.GONE);
                // Members without a picture get a 48 dp initials drawable, colored from their
                // first and last name. No image load is started, so the spinner is hidden
                // directly.
                if (person.noImage) {
                    personHolder.initialsText.setVisibility(View.VISIBLE);
                    personHolder.initialsText.setText(person.getInitialNameLetters());
                    int pixel = UiUtils.dpToPixels(48.0F);
                    InitialsDrawable initial = new InitialsDrawable
                            (pixel, pixel, AvatarColors.getColorForNames
                                    (person.firstName, person.lastName), 0xffcccccc, 1.0F);
                    personHolder.personImage.setImageDrawable(initial);
                    progress.setVisibility(View.GONE);
                } else {
                    // Thumbnails load through the image loader, and every outcome hides the
                    // spinner captured for this row.
                    ImageViewAware thumbAware = new ImageViewAware(personHolder.personImage, false);
                    getImageLoader().displayImage(person.thumbnail,
                            thumbAware, getDisplayOptions(true, false, false),
                            new ImageFailListener(instance, thumbAware) {

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void d(String imageUri, View view) {
                                    super.d(imageUri, view);
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                }

                ArrayList<String> actions = getMemberActions(person);
                // Without actions, taps on the row do nothing.
                if (actions == null || actions.isEmpty()) {
                    personHolder.rootView.setOnClickListener(null);
                } else {
                    personHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press does the same as a tap and opens the member menu.
                            // Returning true keeps the press from also counting as a click.
                            personHolder.rootView.performClick();
                            return true;
                        }
                    });
                    personHolder.rootView.setOnClickListener(new MemberMenuClickListener(this, actions, person));
                }
                // The check-in mark follows the member's checkedIn flag on every bind, so recycled
                // rows don't keep an old mark.
                if (person.checkedIn) {
                    personHolder.checkedInText.setVisibility(View.VISIBLE);
                } else {
                    personHolder.checkedInText.setVisibility(View.GONE);
                }
            } else if (holder instanceof ExtraRowViewHolder) {
                ((ExtraRowViewHolder) holder).bindOffers(list, this.inflater);
            }
        }
    }
}
