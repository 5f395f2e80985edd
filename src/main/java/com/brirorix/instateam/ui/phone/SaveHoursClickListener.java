/*
 * Saves volunteer hours typed into the hours dialog. On a click the dialog is closed and the
 * keyboard hidden first, then the trimmed text is checked. Only a whole number from 0 to 99
 * reaches the activity's AttendanceController.markAttend, together with the schedule and the
 * person held by the VolunteerHoursClickListener.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

class SaveHoursClickListener implements DialogInterface.OnClickListener
{
	final VolunteerHoursClickListener clickListener;

	final View dialogView;
	
	final EditText editText;
	
	SaveHoursClickListener(VolunteerHoursClickListener clickListener, View dialogView, EditText editText)
	{
		this.clickListener = clickListener;
		this.dialogView = dialogView;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The dialog closes before validation, so invalid input still closes it; the only feedback
		// is the toast.
		clickListener.activity.dialog.dismiss();
		UiUtils.hideKeyboard(clickListener.activity, dialogView);
		String hoursText = editText.getText().toString().trim();
		
		if(TextUtils.isEmpty(hoursText))
		{
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, clickListener.activity, false);
			return;
		}
		
		int hours;
		try
		{
			hours = Integer.parseInt(hoursText);
		}
		catch (NumberFormatException e)
		{
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, clickListener.activity, false);
			return;
		}
		// Parsing alone accepts "-3" and "150", so this range check is what rejects them. "7"
		// passes, "100" fails, and "1.5" already failed in parseInt.
		if(hours < 0 || hours > 99)
		{
			ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, clickListener.activity, false);
			return;
		}
		
		// The member id is passed as null when the row is the signed-in user; markAttend then
		// leaves memberId out of the request. The person's current attendance and notes are sent
		// unchanged along with the new hours.
		clickListener.activity.getAttendanceController().markAttend(
				clickListener.activity.schedule.scheduleId, clickListener.person.isMemberIsYou() ? null:clickListener.person.memberId, 
						clickListener.person.attendance, clickListener.activity.schedule.teamName, clickListener.person.attendanceNotes, hours);
	}
}
