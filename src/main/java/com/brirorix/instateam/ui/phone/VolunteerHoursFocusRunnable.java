/*
 * Moves the cursor of the focus listener's EditText to the trimmed text length. For example, " 5 "
 * has length 3 and trims to length 1, so the cursor goes to index 1; that index never exceeds the
 * full text length.
 */
package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

class VolunteerHoursFocusRunnable implements Runnable {
		
	VolunteerHoursFocusRunnable(VolunteerHoursFocusListener listener) {
		this.listener = listener;
	}
	
	final VolunteerHoursFocusListener listener;

	@Override
	public void run() {
		EditText edit = listener.text;
		edit.setSelection(edit.getText().toString().trim().length());
	}
}
