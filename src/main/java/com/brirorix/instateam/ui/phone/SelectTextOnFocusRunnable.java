/*
 * Same cursor placement as SelectTextOnClickRunnable, for the text field of a
 * VolunteerHoursFocusListener.
 */
package com.brirorix.instateam.ui.phone;

class SelectTextOnFocusRunnable implements Runnable {
    final VolunteerHoursFocusListener listener;

    SelectTextOnFocusRunnable(VolunteerHoursFocusListener listener) {
        this.listener = listener;
    }

    public void run() {
        this.listener.text.setSelection(this.listener.text.getText().toString().trim().length());
    }
}
