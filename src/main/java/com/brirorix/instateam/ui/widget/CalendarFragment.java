/*
 * Extends the Caldroid month calendar with a set of scheduled dates, kept as sorted yyyy-MM-dd
 * strings. markDates paints them as white text on the primary color whenever the view is created
 * or refreshed. Dates reach the set through format and return to Caldroid through DateTime's
 * string constructor, so that string is the shared key between the set and Caldroid's color maps.
 * The date click listener wraps Caldroid's own and then reports each in-range tap as scheduled or
 * not. As a dialog, the calendar is wrapped with three bare buttons before the listener is told
 * the view exists.
 */
package com.brirorix.instateam.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brirorix.instateam.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import hirondelle.date4j.DateTime;

/**
 * A calendar for picking several dates: the "scheduled" dates are marked, and a tap on a date goes
 * to the listener as onScheduledDateClicked or onNonScheduledDateClicked (after onSelectDate).
 * Shown as a dialog, the calendar gets a button bar (positive, negative, neutral) that the
 * listener fills in onCaldroidCustomViewCreated through getCalendarView().
 */
public class CalendarFragment extends CaldroidFragment {

    /**
     * This is the same form that date4j's DateTime string constructor parses in markDates and
     * clearScheduledDates.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Scheduled dates as "yyyy-MM-dd", sorted. */
    private final TreeSet<String> scheduledDates = new TreeSet<>();
    /**
     * Set in onCreateView and null before then. It is the wrapping layout in dialog mode,
     * otherwise Caldroid's own view.
     */
    private View calendarView;

    /** The calendar's whole view, with the button bar when shown as a dialog. */
    public View getCalendarView() {
        return calendarView;
    }

    /** Replaces the scheduled dates ("yyyy-MM-dd" strings); they are marked at the next refreshView. */
    public void setScheduledDates(List<String> dates) {
        // A null list just empties the set. Null and empty entries are skipped, and duplicates
        // collapse to one.
        scheduledDates.clear();
        if (dates != null) {
            for (String date : dates) {
                if (date != null && !date.isEmpty()) {
                    scheduledDates.add(date);
                }
            }
        }
    }

    public void addScheduledDate(Date date) {
        if (date != null) {
            // The date is not painted here; the mark appears when markDates next runs.
            scheduledDates.add(format(date));
        }
    }

    public void removeScheduledDate(Date date) {
        if (date != null) {
            // The mark is cleared right away because markDates only paints scheduled dates and
            // never unpaints removed ones, so the old color would otherwise stay.
            scheduledDates.remove(format(date));
            clearBackgroundDrawableForDate(date);
            clearTextColorForDate(date);
        }
    }

    /** The scheduled dates as sorted "yyyy-MM-dd" strings. */
    public ArrayList<String> getScheduleDates() {
        // Returns a copy, so changes to the list do not touch the set.
        return new ArrayList<>(scheduledDates);
    }

    public boolean isScheduledDate(Date date) {
        return date != null && scheduledDates.contains(format(date));
    }

    public void clearScheduledDates() {
        for (String date : scheduledDates) {
            // Marks are cleared before the set is emptied, because these strings are the only
            // record of which dates were painted.
            DateTime dateTime = new DateTime(date);
            clearBackgroundDrawableForDateTime(dateTime);
            getTextColorForDateTimeMap().remove(dateTime);
        }
        scheduledDates.clear();
    }

    /** Removes every date mark (backgrounds and text colors). */
    public void clearBackground() {
        // The scheduled set is left intact, so the next refreshView paints those dates again.
        // Marks set by subclasses, such as the clicked date, are also cleared.
        getBackgroundForDateTimeMap().clear();
        getTextColorForDateTimeMap().clear();
    }

    /** Marks the scheduled dates, then redraws. */
    @Override
    public void refreshView() {
        // Marking goes first so that Caldroid's redraw reads the updated color maps.
        markDates();
        super.refreshView();
    }

    protected void markDates() {
        // getResources needs an attached fragment, so marking is skipped until then.
        if (getActivity() == null) {
            return;
        }
        // One drawable instance is shared by every scheduled date.
        ColorDrawable scheduled = new ColorDrawable(getResources().getColor(R.color.primary_color));
        for (String date : scheduledDates) {
            DateTime dateTime = new DateTime(date);
            setBackgroundDrawableForDateTime(scheduled, dateTime);
            setTextColorForDateTime(Color.WHITE, dateTime);
        }
    }

    @Override
    public AdapterView.OnItemClickListener getDateItemClickListener() {
        // Caldroid's own handler runs first on each tap, so its selection and onSelectDate happen
        // before the scheduled or non-scheduled callback.
        final AdapterView.OnItemClickListener dateClick = super.getDateItemClickListener();
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dateClick.onItemClick(parent, view, position, id);
                CaldroidListener listener = getCaldroidListener();
                // Stops when there is no listener, the grid's date list is not built yet, or the
                // position lies past it.
                if (listener == null || dateInMonthsList == null || position >= dateInMonthsList.size()) {
                    return;
                }
                DateTime dateTime = dateInMonthsList.get(position);
                // Dates before the minimum, after the maximum or in the disabled list get no
                // scheduled or non-scheduled callback.
                if (isOutOfRange(dateTime)) {
                    return;
                }
                Date date = CalendarHelper.convertDateTimeToDate(dateTime);
                // The comparison uses the formatted day string, so the time of day in the
                // converted Date does not affect the match.
                if (scheduledDates.contains(format(date))) {
                    listener.onScheduledDateClicked(date, view);
                } else {
                    listener.onNonScheduledDateClicked(date, view);
                }
            }
        };
    }

    private boolean isOutOfRange(DateTime dateTime) {
        // lt and gt are strict, so the minimum and maximum dates themselves count as in range.
        return (minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDates.contains(dateTime));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Outside a dialog, Caldroid's view is returned unwrapped and no buttons exist.
        if (!getShowsDialog()) {
            calendarView = view;
            return view;
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The buttons run neutral, negative, positive from left to right. They carry only ids,
        // with no text or click handlers; the listener looks them up by id through
        // getCalendarView.
        buttons.addView(button(R.id.custom_dialog_button_neutral));
        buttons.addView(button(R.id.custom_dialog_button_negative));
        buttons.addView(button(R.id.custom_dialog_button_positive));
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        calendarView = layout;
        return layout;
    }

    private Button button(int id) {
        Button button = new Button(getActivity());
        button.setId(id);
        // Zero width with weight 1 gives each of the three buttons an equal third of the bar.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so the calendar and calendarView already exist when the
        // listener fills the custom views.
        markDates();
        CaldroidListener listener = getCaldroidListener();
        if (listener != null) {
            listener.onCaldroidCustomViewCreated();
        }
    }

    protected static String format(Date date) {
        // Locale.US keeps the digits ASCII, so strings built on any device locale match the stored
        // set. A new formatter is made on each call, so no formatter state is shared.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
