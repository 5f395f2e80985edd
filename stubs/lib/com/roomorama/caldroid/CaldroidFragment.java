/*
 * Stand-in for the caldroid calendar library (com.roomorama.caldroid), written for this app's callers.
 */
package com.roomorama.caldroid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * A month calendar built in code: a title with previous/next buttons, a row of weekday names and a
 * grid of the month's dates. Shown inline or as a dialog. Months are 1-12 throughout.
 */
public class CaldroidFragment extends DialogFragment {

    /** Sunday, the first day of each shown week (date4j week day). */
    public static final int SUNDAY = 1;

    // Argument keys
    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String ENABLE_SWIPE = "enableSwipe";
    public static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";

    protected int month = -1;
    protected int year = -1;
    protected ArrayList<DateTime> disableDates = new ArrayList<>();
    protected DateTime minDateTime;
    protected DateTime maxDateTime;
    protected ArrayList<DateTime> dateInMonthsList = new ArrayList<>();
    protected Map<DateTime, Drawable> backgroundForDateTimeMap = new HashMap<>();
    protected Map<DateTime, Integer> textColorForDateTimeMap = new HashMap<>();
    protected int startDayOfWeek = SUNDAY;
    protected boolean enableSwipe = true;
    private boolean sixWeeksInCalendar = true;

    private TextView monthTitleTextView;
    private GridView dateGridView;
    private DateAdapter dateAdapter;
    private AdapterView.OnItemClickListener dateItemClickListener;
    private AdapterView.OnItemLongClickListener dateItemLongClickListener;
    private CaldroidListener caldroidListener;

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public CaldroidListener getCaldroidListener() {
        return caldroidListener;
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    public Map<DateTime, Drawable> getBackgroundForDateTimeMap() {
        return backgroundForDateTimeMap;
    }

    public Map<DateTime, Integer> getTextColorForDateTimeMap() {
        return textColorForDateTimeMap;
    }

    public void setBackgroundDrawableForDate(Drawable drawable, Date date) {
        backgroundForDateTimeMap.put(CalendarHelper.convertDateToDateTime(date), drawable);
    }

    public void clearBackgroundDrawableForDate(Date date) {
        backgroundForDateTimeMap.remove(CalendarHelper.convertDateToDateTime(date));
    }

    public void setBackgroundDrawableForDateTime(Drawable drawable, DateTime dateTime) {
        backgroundForDateTimeMap.put(dateTime, drawable);
    }

    public void clearBackgroundDrawableForDateTime(DateTime dateTime) {
        backgroundForDateTimeMap.remove(dateTime);
    }

    public void setTextColorForDate(int color, Date date) {
        textColorForDateTimeMap.put(CalendarHelper.convertDateToDateTime(date), color);
    }

    public void clearTextColorForDate(Date date) {
        textColorForDateTimeMap.remove(CalendarHelper.convertDateToDateTime(date));
    }

    public void setTextColorForDateTime(int color, DateTime dateTime) {
        textColorForDateTimeMap.put(dateTime, color);
    }

    public void clearDisableDates() {
        disableDates.clear();
    }

    public void setMinDate(Date minDate) {
        minDateTime = minDate == null ? null : CalendarHelper.convertDateToDateTime(minDate);
    }

    public void setMaxDate(Date maxDate) {
        maxDateTime = maxDate == null ? null : CalendarHelper.convertDateToDateTime(maxDate);
    }

    /** Shows the month of the given date. */
    public void moveToDate(Date date) {
        DateTime dateTime = CalendarHelper.convertDateToDateTime(date);
        showMonth(dateTime.getMonth(), dateTime.getYear());
    }

    public void prevMonth() {
        showMonth(month == 1 ? 12 : month - 1, month == 1 ? year - 1 : year);
    }

    public void nextMonth() {
        showMonth(month == 12 ? 1 : month + 1, month == 12 ? year + 1 : year);
    }

    private void showMonth(int newMonth, int newYear) {
        if (newMonth == month && newYear == year) {
            return;
        }
        month = newMonth;
        year = newYear;
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    /** Clicks on enabled dates go to the listener's onSelectDate. */
    public AdapterView.OnItemClickListener getDateItemClickListener() {
        if (dateItemClickListener == null) {
            dateItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (caldroidListener != null && position < dateInMonthsList.size()
                            && !isDisabled(dateInMonthsList.get(position))) {
                        caldroidListener.onSelectDate(
                                CalendarHelper.convertDateTimeToDate(dateInMonthsList.get(position)), view);
                    }
                }
            };
        }
        return dateItemClickListener;
    }

    /** Long clicks on enabled dates go to the listener's onLongClickDate. */
    public AdapterView.OnItemLongClickListener getDateItemLongClickListener() {
        if (dateItemLongClickListener == null) {
            dateItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (caldroidListener != null && position < dateInMonthsList.size()
                            && !isDisabled(dateInMonthsList.get(position))) {
                        caldroidListener.onLongClickDate(
                                CalendarHelper.convertDateTimeToDate(dateInMonthsList.get(position)), view);
                    }
                    return true;
                }
            };
        }
        return dateItemLongClickListener;
    }

    private boolean isDisabled(DateTime dateTime) {
        return (minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || disableDates.contains(dateTime);
    }

    /** Writes the shown month and year into the title. */
    protected void refreshMonthTitleTextView() {
        if (monthTitleTextView != null) {
            Date first = CalendarHelper.convertDateTimeToDate(DateTime.forDateOnly(year, month, 1));
            monthTitleTextView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(first));
        }
    }

    /** Recomputes the shown dates and redraws them with the current marks; a no-op before the view exists. */
    public void refreshView() {
        if (month == -1 || year == -1) {
            return;
        }
        dateInMonthsList = CalendarHelper.getFullWeeks(month, year, startDayOfWeek, sixWeeksInCalendar);
        if (dateAdapter != null) {
            refreshMonthTitleTextView();
            dateAdapter.notifyDataSetChanged();
        }
    }

    /** Reads the arguments; month and year default to the current month. */
    protected void retrieveInitialArgs() {
        Bundle args = getArguments();
        DateTime today = CalendarHelper.convertDateToDateTime(new Date());
        if (args != null) {
            month = args.getInt(MONTH, -1);
            year = args.getInt(YEAR, -1);
            enableSwipe = args.getBoolean(ENABLE_SWIPE, true);
            sixWeeksInCalendar = args.getBoolean(SIX_WEEKS_IN_CALENDAR, true);
        }
        if (month < 1 || month > 12 || year == -1) {
            month = today.getMonth();
            year = today.getYear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retrieveInitialArgs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Context context = getActivity();
        // The whole calendar view is built here in code, whereas the library inflates it from its
        // own layout resources.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        Button leftArrowButton = new Button(context);
        leftArrowButton.setText("<");
        Button rightArrowButton = new Button(context);
        rightArrowButton.setText(">");
        monthTitleTextView = new TextView(context);
        monthTitleTextView.setGravity(Gravity.CENTER);
        monthTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(leftArrowButton);
        titleRow.addView(monthTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(rightArrowButton);
        leftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevMonth();
            }
        });
        rightArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
            }
        });
        root.addView(titleRow);

        LinearLayout weekdayRow = new LinearLayout(context);
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[(startDayOfWeek - 1 + i) % 7 + 1].toUpperCase(Locale.getDefault()));
            weekdayRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(weekdayRow);

        // A single grid shows one month, is redrawn on each change, and is swiped by a fling
        // detector; the library instead pages its months in a view pager of date grids.
        dateGridView = new GridView(context);
        dateGridView.setNumColumns(7);
        dateAdapter = new DateAdapter();
        dateGridView.setAdapter(dateAdapter);
        dateGridView.setOnItemClickListener(getDateItemClickListener());
        dateGridView.setOnItemLongClickListener(getDateItemLongClickListener());
        final GestureDetector swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!enableSwipe || e1 == null || Math.abs(velocityX) < Math.abs(velocityY) * 2) {
                    return false;
                }
                if (velocityX > 0) {
                    prevMonth();
                } else {
                    nextMonth();
                }
                return true;
            }
        });
        dateGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipe.onTouchEvent(event);
            }
        });
        root.addView(dateGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
    }

    @Override
    public void onDestroyView() {
        monthTitleTextView = null;
        dateGridView = null;
        dateAdapter = null;
        super.onDestroyView();
    }

    /** One TextView per date; other months' and disabled dates are grey, marks come from the two maps. */
    private class DateAdapter extends BaseAdapter {
        private ColorStateList defaultTextColors;

        @Override
        public int getCount() {
            return dateInMonthsList.size();
        }

        @Override
        public Object getItem(int position) {
            return dateInMonthsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < dateInMonthsList.size() && !isDisabled(dateInMonthsList.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight((int) (40 * parent.getResources().getDisplayMetrics().density));
                defaultTextColors = cell.getTextColors();
            }
            DateTime dateTime = dateInMonthsList.get(position);
            cell.setText(String.valueOf(dateTime.getDay()));
            cell.setTypeface(dateTime.isSameDayAs(DateTime.today(TimeZone.getDefault()))
                    ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            Drawable background = backgroundForDateTimeMap.get(dateTime);
            if (background != null && background.getConstantState() != null) {
                background = background.getConstantState().newDrawable();
            }
            cell.setBackground(background);
            Integer color = textColorForDateTimeMap.get(dateTime);
            if (isDisabled(dateTime)) {
                cell.setTextColor(Color.GRAY);
            } else if (color != null) {
                cell.setTextColor(color);
            } else if (dateTime.getMonth() != month) {
                cell.setTextColor(Color.GRAY);
            } else {
                cell.setTextColor(defaultTextColors);
            }
            return cell;
        }
    }
}
