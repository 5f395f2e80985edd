/*
 * Commits the dates chosen in the calendar dialog to CreateScheduleActivity. It marks unsaved
 * changes, switches the form to multiple-date mode, stores the fragment's date strings in
 * eventDates, shows them reformatted in the start date view and then closes the dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;
import android.view.View;

import com.brirorix.instateam.util.DateHelper;

class ConfirmDatesClickListener implements View.OnClickListener{
	final CaldroidCallbacks callbacks;
	ConfirmDatesClickListener(CaldroidCallbacks callbacks){
		this.callbacks = callbacks;
	}
	@Override
	public void onClick(View v) {
		callbacks.activity.hasUnsavedChanges = true;
		callbacks.activity.multipleDatesCheckBox.setChecked(true);
		callbacks.activity.setRepeatButtonVisible(false);
		// The old single start date and its tag are cleared before the list text replaces them.
		callbacks.activity.startDateView.setText((String) null);
		callbacks.activity.startDateView.setTag("");
		
		callbacks.activity.eventDates = callbacks.calendarFragment.getScheduleDates();
		String text = new String();
		if (callbacks.activity.eventDates != null && !callbacks.activity.eventDates.isEmpty()){
			// Each non-empty string is parsed as yyyy-MM-dd and reformatted as MM-dd-yy with the
			// weekday abbreviation, then followed by ", ". Empty entries are skipped, and with no
			// dates the text stays empty.
			for (String schDate : callbacks.activity.eventDates) {
				if (!TextUtils.isEmpty(schDate)){
					String d = DateHelper.parseDate(schDate, "yyyy-MM-dd", "MM-dd-yy (EEE)", callbacks.activity);
					text += d;
					text += ", ";
				}
			}
		}
		if (!TextUtils.isEmpty(text)){
			text = text.substring(0, text.length() - 2);  // drop the trailing ", "
		}
		callbacks.activity.startDateView.setText(text);
		callbacks.activity.updateSignupItemsVisibility();
		if (!callbacks.activity.isFinishing()){
			callbacks.calendarFragment.dismiss();
		}
	}
	
	
}
