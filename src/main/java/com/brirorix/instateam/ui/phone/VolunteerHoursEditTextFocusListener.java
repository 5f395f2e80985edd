package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

/**
 * Volunteer hours dialog's inner class listener
 */
class VolunteerHoursEditTextFocusListener implements View.OnFocusChangeListener {
    final EditText editText;

    VolunteerHoursEditTextFocusListener(VolunteerHoursClickListener listener, EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // move the cursor to the end once the focus change is handled
            editText.post(new MoveCursorToEndOnFocusTask(this));
        } else {
            // Leaving the field rewrites its text with UiUtils.zeroPadSingleDigit. The save
            // listener later parses whatever the field holds at that point.
            String volunteerHours = editText.getText().toString();
            editText.setText(UiUtils.zeroPadSingleDigit(volunteerHours));
        }
    }
}
