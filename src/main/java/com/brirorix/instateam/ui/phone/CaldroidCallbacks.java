/*
 * Reacts to events from the Caldroid calendar dialog that CreateScheduleActivity opens. Once the
 * dialog's custom view exists, it wires the OK, clear-all and cancel buttons to listener objects
 * that receive this instance. Taps on dates toggle them in or out of the fragment's scheduled set.
 * The listeners reach the activity and the fragment through the two package-visible fields.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

import com.roomorama.caldroid.CaldroidListener;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.widget.CalendarFragment;
import com.brirorix.instateam.util.UiUtils;

import java.util.Date;

class CaldroidCallbacks extends CaldroidListener {
	final CreateScheduleActivity activity;
	final CalendarFragment calendarFragment;
	CaldroidCallbacks(CreateScheduleActivity activity, CalendarFragment calendarFragment){
		this.activity = activity;
		this.calendarFragment = calendarFragment;
	}
    @Override
    public void onCaldroidCustomViewCreated(){
    	// The buttons are attached here because this callback runs once the calendar view exists.
    	UiUtils.setPositiveButton(android.R.string.ok, new ConfirmDatesClickListener(this), calendarFragment.getCalendarView());            	    	
    	UiUtils.setNegativeButton(R.string.clear_all, new ClearAllClickListener(this), calendarFragment.getCalendarView());
    	UiUtils.setNeutralButton(R.string.cancel, new CancelClickListener(this), calendarFragment.getCalendarView());            	    	
    }
    @Override
	public void onSelectDate(Date date, View view) {
	}

    @Override
	public void onNonScheduledDateClicked(Date date, View view) {
		// Each toggle redraws the view so the date shows its new state at once.
		calendarFragment.addScheduledDate(date);
        calendarFragment.refreshView();
	}

	@Override
	public void onScheduledDateClicked(Date date, View view) {
		calendarFragment.removeScheduledDate(date);
        calendarFragment.refreshView();
	}


}
