package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

/**
 * On gaining focus, moves the cursor to the end. On losing focus, rewrites the text through
 * zeroPadSingleDigit.
 */
class VolunteerHoursFocusListener implements View.OnFocusChangeListener {
		
	VolunteerHoursFocusListener(VolunteerHoursClickListener listener, EditText edit) {
		this.text = edit;
	}
	
	final EditText text;

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			text.post(new VolunteerHoursFocusRunnable(this));
		}
		else {
			String value = text.getText().toString();
			value = UiUtils.zeroPadSingleDigit(value);
			// This replaces the field's content, so the normalised text is what OK later reads.
			text.setText(value);
		}
	}
}
