/*
 * Stand-in for the caldroid calendar library (com.roomorama.caldroid), written for this app's callers.
 */
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

/** Callbacks of a CaldroidFragment. Only onSelectDate must be implemented. */
public abstract class CaldroidListener {

    /** A date cell was tapped. */
    public abstract void onSelectDate(Date date, View view);

    /** A date cell was long-pressed. */
    public void onLongClickDate(Date date, View view) {
    }

    /** The shown month changed (month 1-12). */
    public void onChangeMonth(int month, int year) {
    }

    /** The calendar's view has been created. */
    public void onCaldroidViewCreated() {
    }

    // The four below are fired by the app's own calendar subclasses, never by CaldroidFragment.

    /** A tapped date is one of the app's scheduled dates. */
    public void onScheduledDateClicked(Date date, View view) {
    }

    /** A tapped date is not one of the app's scheduled dates. */
    public void onNonScheduledDateClicked(Date date, View view) {
    }

    /** The app's calendar view, with its buttons, has been created. */
    public void onCaldroidCustomViewCreated() {
    }

    /** The shown month changed; month is 1-12 and monthText its name. */
    public void onChangeMonth(String monthText, String yearText, int month, int year) {
    }
}
