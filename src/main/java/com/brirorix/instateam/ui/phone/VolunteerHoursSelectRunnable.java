/*
 * Moves the cursor of the text click listener's EditText to the trimmed text length. For example,
 * " 5 " puts it at index 1; that index never exceeds the full text length.
 */
package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

class VolunteerHoursSelectRunnable implements Runnable {
		
	VolunteerHoursSelectRunnable(VolunteerHoursTextClickListener listener) {
		this.listener = listener;
	}
	
	final VolunteerHoursTextClickListener listener;

	@Override
	public void run() {
		EditText edit = listener.text;
		edit.setSelection(edit.getText().toString().trim().length());
	}
}
