package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

/**
 * Cancel button: closes the dialog and hides the keyboard. The entered hours are discarded and
 * nothing is sent.
 */
class VolunteerHoursCancelListener implements DialogInterface.OnClickListener {
		
	VolunteerHoursCancelListener(
			VolunteerHoursClickListener listener, View addVolunteerHours) {
		this.listener = listener;
		this.addVolunteerHours = addVolunteerHours;
	}
	
	final VolunteerHoursClickListener listener;
	final View addVolunteerHours;
	

	@Override
	public void onClick(DialogInterface d, int which) {
		listener.adapter.activity.dialog.dismiss();
		UiUtils.hideKeyboard(ViewScheduleActivity.instance, addVolunteerHours);
	}
}
