/*
 * A timer task that pushes each countdown tick onto the live event screen's UI thread by running a
 * CountdownUpdater there. It holds the score response and the two views that the updater changes.
 */
package com.brirorix.instateam.ui.phone;

import android.widget.TextView;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.LiveScheduleDetailResponse;

import java.util.TimerTask;

class CountdownTask extends TimerTask{
    final LiveScheduleDetailResponse response;
    final TextView timeView;
    final TextView labelView;

    /**
     * The handler argument is accepted but not stored.
     */
    CountdownTask(LiveEventDetailActivity.CustomHandler customHandler, LiveScheduleDetailResponse liveScheduleDetailResponse, TextView timeView, TextView labelView) {
        this.response = liveScheduleDetailResponse;
        this.timeView = timeView;
        this.labelView = labelView;
    }

    public void run() {
        Logger.logMessage("LiveEventDetailActivity", "Task: run()");
        // Once the screen's static instance has been cleared, timer ticks do nothing.
        if (LiveEventDetailActivity.sInstance == null) {
            return;
        }
        // TimerTask runs on a background timer thread, so the view changes must be posted to the
        // UI thread.
        LiveEventDetailActivity.sInstance.runOnUiThread(new CountdownUpdater(this));
    }
}
