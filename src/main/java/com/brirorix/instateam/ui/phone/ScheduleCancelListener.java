/*
 * Cancel button in the date picker: it dismisses the calendar without touching eventDates or the
 * date text.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

class ScheduleCancelListener implements View.OnClickListener {

    final ScheduleCalendarListener listener;

    ScheduleCancelListener(ScheduleCalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.calendar.dismiss();
    }

}
