/*
 * Two paths are chosen by whether listener.scheduleAdapter is null. The schedule path validates
 * the hours and sends them through the activity's presenter. The attendance list path validates
 * the same way, then only updates the person in memory and redraws the list. Both paths dismiss
 * the dialog and hide the keyboard before they validate.
 */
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
 * Serves the schedule screen (listener.scheduleAdapter set) and the past event attendance list
 * (clickListener.attendanceAdapter set).
 */
class VolunteerHoursSaveListener implements DialogInterface.OnClickListener {
		
	VolunteerHoursSaveListener(
			VolunteerHoursClickListener listener, View addVolunteerHours, EditText edit) {
		this.listener = listener;
		this.addVolunteerHours = addVolunteerHours;
		this.edit = edit;
		// clickListener, view and text are the same objects as listener, addVolunteerHours and
		// edit. onAttendanceSave reads these aliases, while onClick reads the originals.
		this.clickListener = listener;
		this.view = addVolunteerHours;
		this.text = edit;
	}
	
	final VolunteerHoursClickListener listener;
	final View addVolunteerHours;
	final EditText edit;
    final EditText text;
    final View view;
    final VolunteerHoursClickListener clickListener;

	@Override
	public void onClick(DialogInterface d, int which) {
		// A null scheduleAdapter means the dialog was opened from the past event attendance list.
		if (listener.scheduleAdapter == null) {
			onAttendanceSave(d, which);
			return;
		}
		// The dialog is closed before validation, so a rejected value shows a toast after the
		// dialog is gone and the typed hours are lost.
		listener.scheduleAdapter.activity.dialog.dismiss();
		UiUtils.hideKeyboard(ViewScheduleActivity.instance, addVolunteerHours);
		
		String value = this.edit.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, ViewScheduleActivity.instance, false);
			return;
		}
		
		int volunteerHours;
		try {
			// "12" parses to 12, while "abc", "1.5" or a value beyond int range throws and shows
			// the toast.
			volunteerHours = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, ViewScheduleActivity.instance, false);
			return;
		}
		// The range 0 to 99 is inclusive: "99" is sent, while "100" and "-1" are rejected.
		if (volunteerHours < 0 || volunteerHours > 99) {
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, ViewScheduleActivity.instance, false);
			return;
		}

		// The notes and attendance fields are taken from the person as stored, so only the hours
		// change in the request.
		if (listener.scheduleAdapter.activity.schedule.past) {
			ViewScheduleActivity.ScheduleActions presenter = listener.scheduleAdapter.activity.getPresenter();
			presenter.markPastAttend(
					listener.scheduleAdapter.activity.schedule.scheduleId,
					listener.person.memberId,
					listener.person.attendanceStatus,
					listener.scheduleAdapter.activity.schedule.teamName,
					listener.person.attendanceNotes,
					volunteerHours);
		}
		else {
			ViewScheduleActivity.ScheduleActions presenter = listener.scheduleAdapter.activity.getPresenter();
			presenter.markAttend(
					listener.scheduleAdapter.activity.schedule.scheduleId,
					listener.person.isMemberIsYou() ? null : listener.person.memberId,
					listener.person.attendance,
					listener.scheduleAdapter.activity.schedule.teamName,
					listener.person.attendanceNotes,
					volunteerHours,
					true);
		}
	}

    /**
     * The attendance list path sends no request; it only updates local state for the fragment to
     * use later.
     */
    private void onAttendanceSave(DialogInterface dialog, int which) {
        this.clickListener.attendanceAdapter.fragment.dialog.dismiss();
        UiUtils.hideKeyboard(this.clickListener.attendanceAdapter.fragment.fragment.getActivity(), this.view);
        // hasChanges is set before validation, so even an empty or rejected entry marks the
        // fragment as changed.
        this.clickListener.attendanceAdapter.fragment.hasChanges = true;
        String volunteerHoursText = this.text.getText().toString().trim();
        if (TextUtils.isEmpty(volunteerHoursText)) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, this.clickListener.attendanceAdapter.fragment.fragment.getActivity(), false);
            return;
        }
        int vhours;
        try {
            vhours = Integer.parseInt(volunteerHoursText);
        } catch (NumberFormatException e) {
            // A parse failure becomes -1 so it falls into the same range check and toast as
            // out-of-range numbers.
            vhours = -1;
        }
        if (vhours < 0 || vhours > 99) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, this.clickListener.attendanceAdapter.fragment.fragment.getActivity(), false);
        } else {
            // The person object is updated in place, and notifyDataSetChanged redraws the rows so
            // the new hours appear.
            this.clickListener.person.volunteerHours = vhours;
            this.clickListener.attendanceAdapter.notifyDataSetChanged();
        }
    }
}
