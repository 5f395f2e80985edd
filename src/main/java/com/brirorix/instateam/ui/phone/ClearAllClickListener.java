/*
 * Resets the calendar dialog to an empty state by clearing disabled and scheduled dates, removing
 * the min and max limits and clearing backgrounds. It then redraws the view so every change
 * appears.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

class ClearAllClickListener implements View.OnClickListener{
	final CaldroidCallbacks callbacks;
	ClearAllClickListener(CaldroidCallbacks callbacks){
		this.callbacks = callbacks;
	}
	@Override
	public void onClick(View v) {
		callbacks.calendarFragment.clearDisableDates();
		callbacks.calendarFragment.clearScheduledDates();
		callbacks.calendarFragment.setMinDate(null);
		callbacks.calendarFragment.setMaxDate(null);			
		callbacks.calendarFragment.clearBackground();			
		callbacks.calendarFragment.refreshView();
	}
	
	
}
