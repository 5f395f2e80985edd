/*
 * Shows and decrements the match time left. It runs on the UI thread for each CountdownTask tick,
 * and mutates the shared response's matchTimeRemaining in place.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

import com.brirorix.instateam.log.Logger;

import java.util.concurrent.TimeUnit;

class CountdownUpdater implements Runnable {
    final CountdownTask task;

    CountdownUpdater(CountdownTask task) {
        this.task = task;
    }

    public void run() {
        if (LiveEventDetailActivity.sInstance == null) {
            return;
        }
        Logger.logMessage("LiveEventDetailActivity", "Runnable: run(): " + this.task.response.score.matchTimeRemaining);
        // matchTimeRemaining is in seconds and is converted to milliseconds for the TimeUnit math.
        long millis = this.task.response.score.matchTimeRemaining * 1000L;
        if (millis > 0) {
            // Formats minutes and seconds of the remaining time. For example, 125 s gives 2
            // minutes and 125 − 120 = 5 seconds, which is "02:05".
            String time = String.format("%02d:%02d", Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
            // At one hour or more the text is rebuilt as H:M:S. For 3725 s, hours = 1, minutes =
            // 62 − 60 = 2 and seconds = 3725 − 62·60 = 5, which gives "01:02:05".
            if (TimeUnit.MILLISECONDS.toHours(millis) > 0) {
                long hours = TimeUnit.MILLISECONDS.toHours(millis);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                if (hours > 0) {
                    minutes -= 60 * hours;
                }
                time = String.format("%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
            }
            this.task.timeView.setText(time);
            // Each run takes one second off the shared value, so the next tick shows one second
            // less.
            this.task.response.score.matchTimeRemaining = this.task.response.score.matchTimeRemaining - 1;
            this.task.timeView.setVisibility(View.VISIBLE);
            this.task.labelView.setVisibility(View.VISIBLE);
            return;
        }
        // At zero or below, both the time and its label are hidden.
        this.task.timeView.setVisibility(View.GONE);
        this.task.labelView.setVisibility(View.GONE);
    }
}
