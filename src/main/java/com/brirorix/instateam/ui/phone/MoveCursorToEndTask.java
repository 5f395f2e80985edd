package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

/**
 * Volunteer hours dialog's inner class to move cursor to end.
 */
class MoveCursorToEndTask implements Runnable {
    final VolunteerHoursEditTextClickListener listener;

    MoveCursorToEndTask(VolunteerHoursEditTextClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        EditText editText = listener.editText;
        // The cursor goes after the trimmed length, so "12 " puts it at 2, before the trailing
        // space.
        editText.setSelection(editText.getText().toString().trim().length());
    }
}
