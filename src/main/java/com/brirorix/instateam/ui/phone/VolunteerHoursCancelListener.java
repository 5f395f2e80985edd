package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

/**
 * Cancel button: closes the dialog and hides the keyboard. The entered hours are discarded and
 * nothing is sent.
 * Serves the schedule screen (listener.scheduleAdapter set) and the past event attendance list
 * (clickListener.attendanceAdapter set).
 */
class VolunteerHoursCancelListener implements DialogInterface.OnClickListener {
		
	VolunteerHoursCancelListener(
			VolunteerHoursClickListener listener, View addVolunteerHours) {
		this.listener = listener;
		this.addVolunteerHours = addVolunteerHours;
		this.clickListener = listener;
		this.view = addVolunteerHours;
	}
	
	final VolunteerHoursClickListener listener;
	final View addVolunteerHours;
    final View view;
    final VolunteerHoursClickListener clickListener;
	

	@Override
	public void onClick(DialogInterface d, int which) {
		if (listener.scheduleAdapter == null) {
			onAttendanceCancel(d, which);
			return;
		}
		listener.scheduleAdapter.activity.dialog.dismiss();
		UiUtils.hideKeyboard(ViewScheduleActivity.instance, addVolunteerHours);
	}

    /**
     * Closes the dialog and hides the keyboard; the person's hours stay unchanged.
     */
    private void onAttendanceCancel(DialogInterface dialog, int which) {
        this.clickListener.attendanceAdapter.fragment.dialog.dismiss();
        UiUtils.hideKeyboard(this.clickListener.attendanceAdapter.fragment.fragment.getActivity(), this.view);
    }
}
