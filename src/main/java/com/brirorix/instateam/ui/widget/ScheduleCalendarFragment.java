package com.brirorix.instateam.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.brirorix.instateam.R;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The month calendar above a schedule list: scheduled dates are marked, the date last clicked is
 * highlighted, and each change of the shown month goes to the listener as
 * onChangeMonth(monthText, yearText, month, year) (month 1-based).
 */
public class ScheduleCalendarFragment extends CalendarFragment {

    private Date dateClicked;
    private int notifiedMonth;
    private int notifiedYear;

    /** The date to highlight; null for none. Drawn at the next refreshView. */
    public void setDateClicked(Date date) {
        this.dateClicked = date;
    }

    @Override
    protected void markDates() {
        super.markDates();
        if (dateClicked != null && getActivity() != null) {
            setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.accent_color)), dateClicked);
            setTextColorForDate(Color.WHITE, dateClicked);
        }
    }

    @Override
    protected void refreshMonthTitleTextView() {
        super.refreshMonthTitleTextView();
        int shownMonth = getMonth();
        int shownYear = getYear();
        if (shownMonth == notifiedMonth && shownYear == notifiedYear) {
            return;
        }
        notifiedMonth = shownMonth;
        notifiedYear = shownYear;
        CaldroidListener listener = getCaldroidListener();
        if (listener != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(shownYear, shownMonth - 1, 1);
            String monthText = new SimpleDateFormat("MMMM", Locale.getDefault()).format(calendar.getTime());
            listener.onChangeMonth(monthText, String.valueOf(shownYear), shownMonth, shownYear);
        }
    }
}
