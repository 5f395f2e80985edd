package com.brirorix.instateam.ui.phone;

import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.MainApplication;

/**
 * Completion handler for a live-notification toggle request; it restores the toggle and hides the
 * spinner whether the request succeeds or fails.
 */
class ToggleCallback implements LiveEventDetailActivity.NotificationCallback {
    final ToggleClickListener listener;

    ToggleCallback(ToggleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // The flag flips only on success, so it stays in step with what the server accepted;
        // onError keeps the flag and sets the checked state back to it.
        listener.activity.mLiveUpdate = !listener.activity.mLiveUpdate;
        listener.toggle.setVisibility(View.VISIBLE);
        listener.row.findViewById(R.id.progress_bar_event_notification).setVisibility(View.GONE);
        listener.toggle.setChecked(listener.activity.mLiveUpdate);
        MainApplication.flagT = true;
        MainApplication.flagU = true;
        listener.activity.refreshOptionsMenu();
    }

    @Override
    public void onError() {
        listener.toggle.setChecked(listener.activity.mLiveUpdate);
        listener.toggle.setVisibility(View.VISIBLE);
        listener.row.findViewById(R.id.progress_bar_event_notification).setVisibility(View.GONE);
    }
}
