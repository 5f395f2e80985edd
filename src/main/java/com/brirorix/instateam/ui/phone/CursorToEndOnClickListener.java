/*
 * Click handler for an hours field that moves the cursor to the end of the text by posting
 * CursorToEndOnClickTask to the field.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

class CursorToEndOnClickListener implements View.OnClickListener
{
	final EditText editText;
	
	CursorToEndOnClickListener(VolunteerHoursClickListener clickListener, EditText editText)
	{
		this.editText = editText;
	}
	
	@Override
	public void onClick(View view)
	{
		// Posting makes the selection run after the current touch event is handled, so it follows
		// the tap's own cursor placement.
		editText.post(new CursorToEndOnClickTask(this));
	}
}
