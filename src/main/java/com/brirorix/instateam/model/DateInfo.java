/*
 * Splits one date into display parts (day number, month, year, day name) plus past, future and
 * today flags; the constructor copies each argument into its matching field.
 */
package com.brirorix.instateam.model;

public class DateInfo {
    public String mDatePart;
    public String mMonthPart;
    public String mYearPart;
    public String mDayNamePart;
    public boolean mIsPastEvent;
    public boolean mIsFutureEvent;
    public boolean mIsTodayEvent;
    public String mFullDate;

    /**
     * Takes the full date first, though it is assigned last. The flags are stored as given, with
     * no check that exactly one of them is true.
     */
    public DateInfo(String fullDate, String datePart, String monthPart, String yearPart, String dayNamePart,
                    boolean isPastEvent, boolean isFutureEvent, boolean isTodayEvent) {
        mDatePart = datePart;
        mMonthPart = monthPart;
        mYearPart = yearPart;
        mDayNamePart = dayNamePart;
        mIsPastEvent = isPastEvent;
        mIsFutureEvent = isFutureEvent;
        mIsTodayEvent = isTodayEvent;
        mFullDate = fullDate;
    }
}
