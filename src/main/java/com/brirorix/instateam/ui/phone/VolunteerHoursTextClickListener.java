/*
 * On a tap on the hours box, posts a VolunteerHoursSelectRunnable to the box so the cursor move
 * runs later on the UI thread, not inside the click. Only the EditText is stored.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

class VolunteerHoursTextClickListener implements View.OnClickListener {
		
	VolunteerHoursTextClickListener(VolunteerHoursClickListener listener, EditText edit) {
		this.text = edit;
	}
	
	final EditText text;

	@Override
	public void onClick(View v) {
		this.text.post(new VolunteerHoursSelectRunnable(this));
	}
}
