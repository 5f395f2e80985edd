/*
 * Click handler for the volunteer-hours field. It posts MoveCursorToEndTask to the field's message
 * queue, so the cursor moves to the end of the trimmed text after the click's own cursor placement
 * has run.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

/**
 * Volunteer hours dialog's inner class listener
 */
class VolunteerHoursEditTextClickListener implements View.OnClickListener {
    final EditText editText;

    VolunteerHoursEditTextClickListener(VolunteerHoursClickListener listener, EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        editText.post(new MoveCursorToEndTask(this));
    }
}
