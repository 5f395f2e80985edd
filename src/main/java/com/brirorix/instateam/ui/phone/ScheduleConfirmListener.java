/*
 * OK button in the date picker. It closes the picker, copies the calendar's scheduled dates into
 * the host's eventDates, and rewrites the date field as a comma-separated list.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.DateHelper;

class ScheduleConfirmListener implements View.OnClickListener {

    final ScheduleCalendarListener listener;

    ScheduleConfirmListener(ScheduleCalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.calendar.dismiss();
        // Clear the previous date text
        listener.dateText.setText(null);
        // The tag is reset together with the text, and nothing in this method sets it again.
        listener.dateText.setTag("");

        // String to show
        listener.activity.eventDates = listener.calendar.getScheduleDates();
        String showText = new String();
        listener.activity.findViewById(R.id.TextView_early_bird_price_multi_date_hint)
                .setVisibility(View.GONE);
        // The multi-date hint shows only when there is more than one date. A null or empty list
        // leaves the hint hidden and the text empty.
        if (listener.activity.eventDates != null && !listener.activity.eventDates.isEmpty()) {
            listener.activity.findViewById(R.id.TextView_early_bird_price_multi_date_hint)
                    .setVisibility(listener.activity.eventDates.size() > 1 ? View.VISIBLE : View.GONE);
            for (String eventDate : listener.activity.eventDates) {
                if (!TextUtils.isEmpty(eventDate)) {
                    // Each non-empty entry is reformatted from the yyyy-MM-dd pattern to MM-dd-yy
                    // (EEE). Empty entries are skipped and add no separator.
                    String date = DateHelper.parseDate(eventDate, "yyyy-MM-dd",
                            "MM-dd-yy (EEE)", listener.activity);
                    showText += date + ", ";
                }
            }
        }
        if (!TextUtils.isEmpty(showText)) {
            // Every entry appends ", ", so the last two characters are cut: three entries build
            // "a, b, c, " and end as "a, b, c".
            showText = showText.substring(0, showText.length() - 2);
        }
        listener.dateText.setText(showText);
    }

}
