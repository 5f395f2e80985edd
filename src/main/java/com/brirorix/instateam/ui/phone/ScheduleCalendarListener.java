/*
 * Drives the multi-date picker. Tapping a date toggles it between scheduled and unscheduled on the
 * CalendarFragment and redraws the grid, while plain selection does nothing. Once the custom view
 * exists, it attaches OK, clear-all and cancel handlers to the calendar view. Each handler holds
 * this listener to reach the calendar, the host screen and the date text field.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidListener;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.widget.CalendarFragment;
import com.brirorix.instateam.util.UiUtils;

import java.util.Date;

class ScheduleCalendarListener extends CaldroidListener {

    final CalendarFragment calendar;

    final EditPaidEventActivity activity;

    final TextView dateText;

    ScheduleCalendarListener(EditPaidEventActivity activity, CalendarFragment calendar, TextView dateText) {
        this.activity = activity;
        this.calendar = calendar;
        this.dateText = dateText;
    }

    /**
     * Left empty so that selection alone changes nothing; dates change only through the scheduled
     * and non-scheduled click callbacks.
     */
    @Override
    public void onSelectDate(Date date, View view) {
    }

    @Override
    public void onNonScheduledDateClicked(Date date, View view) {
        // Each toggle is followed by refreshView so the grid shows the new state.
        calendar.addScheduledDate(date);
        calendar.refreshView();
    }

    @Override
    public void onScheduledDateClicked(Date date, View view) {
        calendar.removeScheduledDate(date);
        calendar.refreshView();
    }

    @Override
    public void onCaldroidCustomViewCreated() {
        // The buttons can only be attached here, once the calendar's custom view has been created.
        UiUtils.setPositiveButton(android.R.string.ok, new ScheduleConfirmListener(this),
                calendar.getCalendarView());
        UiUtils.setNegativeButton(R.string.clear_all, new ScheduleClearListener(this),
                calendar.getCalendarView());
        UiUtils.setNeutralButton(R.string.cancel, new ScheduleCancelListener(this),
                calendar.getCalendarView());
    }

}
