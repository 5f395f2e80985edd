/*
 * Wraps the platform date picker so the user can only settle on dates between a lower and an upper
 * bound. When onDateChanged sees a date outside that range, it moves the picker back to the last
 * accepted date in selectedDate. All calendars are zeroed to midnight, so the comparisons work by
 * whole days.
 */
package com.brirorix.instateam.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.brirorix.instateam.ui.MainApplication;

import java.util.Calendar;

public class BoundedDatePickerDialog extends DatePickerDialog {

    private Calendar selectedDate;
    private boolean updating;
    /**
     * Both bounds start at the moment of construction, truncated to midnight, so only today is
     * selectable until a setter runs.
     */
    private Calendar maxDate = Calendar.getInstance();
    private Calendar minDate = Calendar.getInstance();

	public BoundedDatePickerDialog(Context context, Calendar date, OnDateSetListener callBack) {
        super(context, callBack, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        selectedDate = Calendar.getInstance();
        selectedDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        clearTime(maxDate);
        clearTime(minDate);
        clearTime(selectedDate);
        // The caller's calendar is also zeroed in place, after its fields were already handed to
        // super.
        clearTime(date);
    }

	void clearTime(Calendar c) {
        if (c != null) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
    }

	/**
	 * The given calendar is kept as is and its time fields are zeroed in place; passing null
	 * removes the upper bound.
	 */
	public void setMaxDate(Calendar c) {
        maxDate = c;
        clearTime(maxDate);
    }

	public void setMinDate(Calendar c) {
        minDate = c;
        clearTime(minDate);
    }


	public void updateTitle(Calendar date) {
        if (date == null) {
            return;
        }
        super.setTitle(DateHelper.formatDateFromParts(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), MainApplication.appContext, true));
    }

	@Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        super.onDateChanged(view, year, monthOfYear, dayOfMonth);
        if (selectedDate == null) {
            return;
        }
        // guard against re-entry caused by updateDate()
        if (!updating) {
            updating = true;
            boolean inDateRange;
            // Example: with minDate Jan 10, maxDate Jan 20 and selectedDate Jan 15, scrolling to
            // Jan 25 is after maxDate, so updateDate snaps back to Jan 15. That call re-enters
            // this method, and the updating flag skips a second check.
            Calendar pickedDate = Calendar.getInstance();
            pickedDate.set(year, monthOfYear, dayOfMonth);
            clearTime(pickedDate);
            if (maxDate == null) {
                inDateRange = !pickedDate.before(minDate);
            } else {
                inDateRange = (!pickedDate.before(minDate)) && (!pickedDate.after(maxDate));
            }
            if (inDateRange) {
                selectedDate.set(year, monthOfYear, dayOfMonth);
                clearTime(selectedDate);
            } else {
                updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));
            }
        }
        updating = false;
	}

	@Override
    public void setTitle(CharSequence title) {
        // Any title is replaced by the formatted selectedDate. Calls made before the constructor
        // assigns selectedDate keep the title they were given.
        if (selectedDate != null) {
            title = DateHelper.formatDateFromParts(selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.DATE),
                    MainApplication.appContext, true);
        }
        super.setTitle(title);
    }
}
