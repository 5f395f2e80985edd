package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

/**
 * OK handler. Validates the hours and sends them together with the person's other attendance
 * fields as they stand.
 */
class VolunteerHoursSaveListener implements DialogInterface.OnClickListener {
		
	VolunteerHoursSaveListener(
			VolunteerHoursClickListener listener, View addVolunteerHours, EditText edit) {
		this.listener = listener;
		this.addVolunteerHours = addVolunteerHours;
		this.edit = edit;
	}
	
	final VolunteerHoursClickListener listener;
	final View addVolunteerHours;
	final EditText edit;

	@Override
	public void onClick(DialogInterface d, int which) {
		// The dialog closes before validation. Invalid input is reported only by a toast, and the
		// user must reopen the dialog.
		listener.adapter.activity.dialog.dismiss();
		UiUtils.hideKeyboard(ViewScheduleActivity.instance, addVolunteerHours);
		
		String value = this.edit.getText().toString().trim();
		// Blank text shows the toast and saves nothing.
		if (TextUtils.isEmpty(value)) {
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, ViewScheduleActivity.instance, false);
			return;
		}
		
		int volunteerHours = Integer.parseInt(value);
		// The accepted range is 0 to 99 inclusive; -1 or 100 gets the same toast.
		if (volunteerHours < 0 || volunteerHours > 99) {
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, ViewScheduleActivity.instance, false);
			return;
		}

		// Past schedules send attendanceStatus. Upcoming ones send attendance, with a null member
		// id when the row is the current user.
		if (listener.adapter.activity.schedule.past) {
			ViewScheduleActivity.ScheduleActions presenter = listener.adapter.activity.getPresenter();
			presenter.markPastAttend2(
					listener.adapter.activity.schedule.scheduleId,
					listener.person.memberId,
					listener.person.attendanceStatus,
					listener.adapter.activity.schedule.teamName,
					listener.person.attendanceNotes,
					volunteerHours);
		}
		else {
			ViewScheduleActivity.ScheduleActions presenter = listener.adapter.activity.getPresenter();
			presenter.markAttend6(
					listener.adapter.activity.schedule.scheduleId,
					listener.person.isMemberIsYou() ? null : listener.person.memberId,
					listener.person.attendance,
					listener.adapter.activity.schedule.teamName,
					listener.person.attendanceNotes,
					volunteerHours,
					true);
		}
	}
}
