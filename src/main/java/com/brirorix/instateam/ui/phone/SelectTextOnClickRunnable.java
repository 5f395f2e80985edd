/*
 * Posted by VolunteerHoursEditClickListener; places its EditText's cursor at the trimmed text's
 * length, the end when there are no surrounding spaces.
 */
package com.brirorix.instateam.ui.phone;

class SelectTextOnClickRunnable implements Runnable {
    final VolunteerHoursEditClickListener listener;

    SelectTextOnClickRunnable(VolunteerHoursEditClickListener listener) {
        this.listener = listener;
    }

    public void run() {
        this.listener.text.setSelection(this.listener.text.getText().toString().trim().length());
    }
}
