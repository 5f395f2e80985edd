package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

/**
 * Volunteer hours dialog's inner class to move cursor to end.
 */
class MoveCursorToEndOnFocusTask implements Runnable {
    final VolunteerHoursEditTextFocusListener listener;

    MoveCursorToEndOnFocusTask(VolunteerHoursEditTextFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        EditText editText = listener.editText;
        // Same placement as the tap task: for "12" the cursor lands at 2, after the last digit.
        editText.setSelection(editText.getText().toString().trim().length());
    }
}
