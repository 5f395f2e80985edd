package com.brirorix.instateam.ui.phone;

import android.view.View;

import com.brirorix.instateam.R;

/**
 * Clear-all button: it removes disabled and scheduled dates, lifts the min and max limits, clears
 * backgrounds and redraws, while the picker stays open.
 */
class ScheduleClearListener implements View.OnClickListener {

    final ScheduleCalendarListener listener;

    ScheduleClearListener(ScheduleCalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.calendar.clearDisableDates();
        listener.calendar.clearScheduledDates();
        listener.calendar.setMinDate(null);
        listener.calendar.setMaxDate(null);
        listener.calendar.clearBackground();
        listener.calendar.refreshView();
        // With no dates left, the multi-date hint is hidden. The date text and eventDates keep
        // their old values until OK is pressed.
        listener.activity.findViewById(R.id.TextView_early_bird_price_multi_date_hint)
                .setVisibility(View.GONE);
    }

}
