/*
 * Supplies the rows of a home-screen widget's schedule list through Android's RemoteViewsFactory
 * contract. The constructor seeds the list from the static response held by
 * InstaTeamWidgetDataService, flattening its per-date groups into one ordered list. Each later
 * onDataSetChanged replaces that list with rows read from the schedule content provider. getCount
 * and getViewAt read the same shared list, and each entry becomes one RemoteViews row. The row's
 * text colours depend on whether the event is past and on its type, and a fill-in intent opens
 * HomeActivity with the schedule's id.
 */
package com.brirorix.instateam.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

public class ScheduleWidgetListFactory implements
        RemoteViewsService.RemoteViewsFactory {

    /**
     * Set once in the constructor and used for string and colour resources and for the content
     * resolver query.
     */
    private Context context = null;
    /**
     * Backing list for getCount and getViewAt, where a row's position is its index here. It is
     * appended to by loadSchedules and replaced wholesale by each onDataSetChanged that gets a
     * cursor.
     */
    private ArrayList<Schedule> schedules;

    public ScheduleWidgetListFactory(Context context, Intent intent) {
        Logger.logLine("InstaTeamWidgetListProvider", "Constrctor call");
        this.context = context;

        schedules = new ArrayList<Schedule>();

        // Seeds the list from the in-memory response so rows exist before the first provider
        // refresh replaces them.
        loadSchedules();

    }

    @Override
    public void onCreate() {
    }

    /**
     * Flattens the date groups in their given order; for example, groups [a, b] and [c] give a, b,
     * c. Null groups, empty groups and null entries are skipped. It appends without clearing, so
     * it relies on being called only once, from the constructor.
     */
    private void loadSchedules() {

        if (InstaTeamWidgetDataService.scheduleResponse != null
                && InstaTeamWidgetDataService.scheduleResponse.schedulesByDate != null
                && !InstaTeamWidgetDataService.scheduleResponse.schedulesByDate.isEmpty()) {
            for (SchedulesByDate schedulesByDate : InstaTeamWidgetDataService.scheduleResponse.schedulesByDate) {

                if (schedulesByDate != null && !schedulesByDate.schedules.isEmpty()) {

                    for (Schedule schedule : schedulesByDate.schedules) {

                        if (schedule != null) {
                            schedules.add(schedule);

                        }

                    }
                }

            }
        }

    }

    /**
     * When the query returns null, the previous list is kept as it was, including the seeded rows
     * from loadSchedules.
     */
    @Override
    public void onDataSetChanged() {
        // this method called on every invalidation method for refresh widget

        final long identityToken = Binder.clearCallingIdentity();

        // Calling identity is cleared so the provider query runs under this process's own identity
        // rather than the binder caller's. The finally block restores it even if the query throws.
        Cursor cursor = null;

        try {

            cursor = context.getContentResolver()
                    .query(DataContract.ScheduleItems.CONTENT_URI,
                            null, null, null, null);
        } finally {
            Binder.restoreCallingIdentity(identityToken);
        }
        if (cursor != null) {

            // Rewinds to before the first row so the moveToNext loop starts at row 0 whatever the
            // cursor's current position.
            cursor.moveToPosition(-1);
            // Cleared only after a non-null cursor arrives, so a failed query leaves the old rows
            // in place instead of emptying the widget.
            schedules.clear();
            Schedule schedule = null;
            while (cursor.moveToNext()) {
                schedule = new Schedule();

                // Columns are read by index, starting at 1, so the provider's column order for
                // ScheduleItems.CONTENT_URI must stay in step with these indexes. Flags count as true only when
                // stored as exactly 1.
                schedule.scheduleId = cursor.getString(1);
                schedule.date = cursor.getString(2);
                schedule.scheduleName = cursor.getString(3);
                schedule.type = cursor.getString(4);
                schedule.sport = cursor.getString(5);
                schedule.teamName = cursor.getString(6);
                schedule.opponentTeamName = cursor.getString(7);
                schedule.past = cursor.getInt(8) == 1;
                // Only the venue name is stored per row, in a fresh Venue each time. getViewAt
                // falls back to placeholder text when that name is empty.
                schedule.venue = new Venue();
                schedule.venue.name = cursor.getString(9);
                schedule.customStart = cursor.getInt(10) == 1;
                schedule.startType = cursor.getString(11);
                schedule.startTime = cursor.getString(12);
                schedule.endTime = cursor.getString(13);
                // Read as an int; getViewAt shows an end time only when this is greater than zero.
                schedule.duration = cursor.getInt(14);
                schedule.volunteerOnly = cursor.getInt(15) == 1;

                schedules.add(schedule);

            }
            cursor.close();
        }


    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Reports the list size as last loaded; getViewAt copes with positions past this count.
        return schedules.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Every row inflates the same layout, which matches the single view type reported by
        // getViewAt's companion getViewTypeCount.
        final RemoteViews rv = new RemoteViews("com.brirorix.instateam", R.layout.widget_list_row);

        int totalEvents = schedules.size();

        Schedule schedule;
        // An empty list yields a blank Schedule instead of throwing. A position beyond the end is
        // clamped to the last row; for example, with 5 rows, position 7 reads index 4.
        if (totalEvents == 0) {
            schedule = new Schedule();
        } else {
            if (position >= totalEvents) {
                position = totalEvents - 1;
            }
            schedule = schedules.get(position);
        }


        StringBuilder stringBuilder = new StringBuilder();

        // The title is the name plus a suffix when type matches the away or home string, ignoring
        // case; for example, name "Eagles" with an away type gives "Eagles (A)". Without a name,
        // the type alone is shown.
        if (!TextUtils.isEmpty(schedule.scheduleName)) {
            stringBuilder.append(schedule.scheduleName);

            if (schedule.type.equalsIgnoreCase(context.getString(R.string.away_game))) {
                stringBuilder.append(" (A)");
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.home_game))) {
                stringBuilder.append(" (H)");
            }
        } else {
            stringBuilder.append(schedule.type);
        }

        rv.setTextViewText(R.id.text_view_schedule_list_sport_name_type, stringBuilder);

        stringBuilder = new StringBuilder();
        // The opponent is added only after a non-empty team name, giving "Team vs Opponent". An
        // opponent alone leaves the line blank.
        if (!TextUtils.isEmpty(schedule.teamName)) {
            stringBuilder.append(schedule.teamName);

            if (!TextUtils.isEmpty(schedule.opponentTeamName)) {
                stringBuilder.append(" " + context.getString(R.string.vs) + " " + schedule.opponentTeamName);
            }

        }
        rv.setTextViewText(R.id.TextView_team_name, stringBuilder);

        // Past rows use the 40%-transparent variant of each type's colour and the disabled colour
        // for the team line. Unrecognised types fall back to the disabled colour when past and to
        // primary text otherwise.
        if (schedule.past) {
            rv.setTextColor(R.id.TextView_team_name, context.getResources().getColor(R.color.color_disable));
            if (schedule.type.equalsIgnoreCase(context.getString(R.string.meeting))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.green_40_per_transparent));
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.away_game))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.red_cross_color_40_per_transparent));
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.home_game))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.primary_color_40_per_transparent));
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.tournament))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.primary_text_40_per_transparent));
            } else {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.color_disable));
            }

        } else {
            rv.setTextColor(R.id.TextView_team_name, context.getResources().getColor(R.color.secondary_text));
            if (schedule.type.equalsIgnoreCase(context.getString(R.string.meeting))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.green));
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.away_game))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.red_cross_color));
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.home_game))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.primary_color));
            } else if (schedule.type.equalsIgnoreCase(context.getString(R.string.tournament))) {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.primary_text));
            } else {
                rv.setTextColor(R.id.text_view_schedule_list_sport_name_type, context.getResources().getColor(R.color.primary_text));
            }


        }

        // Rows without a venue name show the "venue:" label followed by the to-be-determined text.
        if (schedule.venue != null && !TextUtils.isEmpty(schedule.venue.name)) {

            rv.setTextViewText(R.id.TextView_schedule_list_venue_name, schedule.venue.name);
        } else {

            rv.setTextViewText(R.id.TextView_schedule_list_venue_name, context.getString(R.string.venue_with_colon) + " " + context.getString(R.string.to_be_determine));

        }

        //  TextView_schedule_list_time
        stringBuilder = new StringBuilder();
        // With a custom start, the time line is the startType text as stored, and no clock times
        // are shown. The time and date views share one colour: red when that text trimmed matches
        // the cancelled string, faded when past, primary otherwise.
        if (schedule.customStart) {

            stringBuilder.append(schedule.startType);
            if (schedule.past) {
                if (!TextUtils.isEmpty(stringBuilder.toString()) && stringBuilder.toString().trim().equalsIgnoreCase(context.getString(R.string.cancelled))) {

                    rv.setTextColor(R.id.TextView_schedule_list_time, context.getResources().getColor(R.color.red_cross_color_40_per_transparent));
                    rv.setTextColor(R.id.TextView_schedule_list_date, context.getResources().getColor(R.color.red_cross_color_40_per_transparent));
                } else {
                    rv.setTextColor(R.id.TextView_schedule_list_time, context.getResources().getColor(R.color.color_disable));
                    rv.setTextColor(R.id.TextView_schedule_list_date, context.getResources().getColor(R.color.color_disable));
                }
            } else {
                if (!TextUtils.isEmpty(stringBuilder.toString()) && stringBuilder.toString().trim().equalsIgnoreCase(context.getString(R.string.cancelled))) {
                    rv.setTextColor(R.id.TextView_schedule_list_time, context.getResources().getColor(R.color.red_cross_color));
                    rv.setTextColor(R.id.TextView_schedule_list_date, context.getResources().getColor(R.color.red_cross_color));
                } else {
                    rv.setTextColor(R.id.TextView_schedule_list_time, context.getResources().getColor(R.color.primary_text));
                    rv.setTextColor(R.id.TextView_schedule_list_date, context.getResources().getColor(R.color.primary_text));
                }
            }

        } else {

            if (schedule.past) {
                rv.setTextColor(R.id.TextView_schedule_list_time, context.getResources().getColor(R.color.color_disable));
                rv.setTextColor(R.id.TextView_schedule_list_date, context.getResources().getColor(R.color.color_disable));
            } else {
                rv.setTextColor(R.id.TextView_schedule_list_time, context.getResources().getColor(R.color.primary_text));
                rv.setTextColor(R.id.TextView_schedule_list_date, context.getResources().getColor(R.color.primary_text));
            }

            if (!TextUtils.isEmpty(schedule.startTime)) {

                // startTime holds minutes since midnight as a decimal string, split into hour and
                // minute; for example, "810" passes hour 13 and minute 30 to formatTime12Hour.
                String stime = UiUtils.formatTime12Hour((Integer.parseInt(schedule.startTime) / 60), (Integer.parseInt(schedule.startTime) % 60), true);

                // A range "start - end" is shown only when endTime is present and duration is
                // positive; otherwise only the start time appears.
                if (!TextUtils.isEmpty(schedule.endTime) && schedule.duration > 0) {

                    stringBuilder.append(stime + " - " + UiUtils.formatTime12Hour((Integer.parseInt(schedule.endTime) / 60), (Integer.parseInt(schedule.endTime) % 60), true));
                } else {
                    stringBuilder.append(stime);
                }
            }
        }

        // The text is empty when there is no custom start and no startTime, which clears any text
        // left on a reused view.
        rv.setTextViewText(R.id.TextView_schedule_list_time, stringBuilder);

        rv.setTextViewText(R.id.TextView_schedule_list_date, DateHelper.getDisplayDateDefault(schedule.date));

        // The signup icon is shown for volunteer-only events and removed from layout otherwise.
        if (schedule.volunteerOnly) {
            rv.setViewVisibility(R.id.ImageView_signup_event, View.VISIBLE);
        } else {

            rv.setViewVisibility(R.id.ImageView_signup_event, View.GONE);
        }


        // A fill-in intent only takes effect when merged with a pending intent template set on the
        // collection view. These flags and extras are added to that template when the row is
        // tapped.
        Intent fillInIntent = new Intent();
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        fillInIntent.putExtra(HomeActivity.EXTRA_WIDGET_CLICKED, true);
        fillInIntent.putExtra(HomeActivity.EXTRA_CHANGE_TAB, true);
        fillInIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 1);
        fillInIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
        // For the blank Schedule used when the list is empty, this id is null.
        fillInIntent.putExtra(HomeActivity.EXTRA_SCHEDULED_ID, schedule.scheduleId);


        rv.setOnClickFillInIntent(R.id.RelativeLayout_widget_root_row_schedule_list, //view id
                fillInIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One type, since every row inflates widget_list_row.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list is reloaded. That is why
        // hasStableIds reports false.
        return position;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

}
