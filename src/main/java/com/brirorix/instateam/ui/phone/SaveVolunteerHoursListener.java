/*
 * OK handler of the volunteer-hours dialog on the member attendance screen. After closing the
 * dialog and the keyboard, it checks the typed value. A valid value resends the person's
 * attendance with the new hours, keeping status and notes. Empty, unparsable and out-of-range
 * input each show the same toast and send nothing.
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
 * Volunteer hours dialog listener
 */
class SaveVolunteerHoursListener implements DialogInterface.OnClickListener {
    final View view;
    final EditText editText;
    final VolunteerHoursClickListener listener;

    SaveVolunteerHoursListener(VolunteerHoursClickListener listener, View view, EditText editText) {
        this.listener = listener;
        this.view = view;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.adapter.activity.dialog.dismiss();

        UiUtils.hideKeyboard(listener.adapter.activity, view);

        String volunteerHoursStr = editText.getText().toString().trim();
        if (TextUtils.isEmpty(volunteerHoursStr)) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, listener.adapter.activity, false);
            return;
        }

        int volunteerHours;
        try {
            // parseInt accepts a leading sign, so "-3" parses here and is then rejected by the
            // range check, while "1.5" and "abc" fail at this point.
            volunteerHours = Integer.parseInt(volunteerHoursStr);
        } catch (NumberFormatException e) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, listener.adapter.activity, false);
            return;
        }
        // Accepted range is 0 to 99 inclusive: "0" and "99" pass, and "100" shows the toast.
        if (volunteerHours < 0 || volunteerHours > 99) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, listener.adapter.activity, false);
            return;
        }

        // Status and notes come from the person unchanged, so only the hours change in the
        // request.
        SetAttendanceByMemberForPastEventActivity.AttendanceController controller = listener.adapter.activity.getAttendanceController();
        controller.markPastAttendance(listener.adapter.activity.schedule.scheduleId, listener.person.memberId, listener.person.attendanceStatus, listener.adapter.activity.schedule.teamName, listener.person.attendanceNotes, volunteerHours);
    }
}
