/*
 * Handles a tap on the live event notification toggle. It hides the toggle, shows a progress bar
 * and asks the service to set the flag to the opposite of mLiveUpdate. ToggleCallback restores the
 * views.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.ToggleButton;

import com.brirorix.instateam.R;

class ToggleClickListener implements View.OnClickListener {
    final LiveEventDetailActivity activity;
    final ToggleButton toggle;
    final View row;

    ToggleClickListener(LiveEventDetailActivity activity, ToggleButton toggle, View row) {
        this.activity = activity;
        this.toggle = toggle;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        // INVISIBLE keeps the toggle's space in the row while the spinner shows.
        toggle.setVisibility(View.INVISIBLE);
        row.findViewById(R.id.progress_bar_event_notification).setVisibility(View.VISIBLE);
        // mLiveUpdate is not changed here; the request carries its negation, and ToggleCallback
        // flips it on success.
        activity.getService().updateNotificationFlag(activity.mScheduleId, !activity.mLiveUpdate, new ToggleCallback(this));
    }
}
