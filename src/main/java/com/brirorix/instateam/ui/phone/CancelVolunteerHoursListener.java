/*
 * Cancel button handler for the volunteer-hours dialog on the member attendance screen. It
 * dismisses the activity's current dialog and hides the keyboard, and the typed hours are dropped.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

/**
 * Volunteer hours dialog listener
 */
class CancelVolunteerHoursListener implements DialogInterface.OnClickListener {
    final VolunteerHoursClickListener listener;
    final View view;

    CancelVolunteerHoursListener(VolunteerHoursClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.adapter.activity.dialog.dismiss();

        UiUtils.hideKeyboard(listener.adapter.activity, view);
    }
}
