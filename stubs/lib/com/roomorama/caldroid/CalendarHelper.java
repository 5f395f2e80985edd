/*
 * Stand-in for the caldroid calendar library (com.roomorama.caldroid), written for this app's callers.
 */
package com.roomorama.caldroid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import hirondelle.date4j.DateTime;

/** Conversions between java.util.Date and date-only date4j DateTime values. */
public class CalendarHelper {

    /**
     * The dates shown for a month (1-12): whole weeks starting on startDayOfWeek (1 = Sunday ...
     * 7 = Saturday), six weeks when sixWeeks, else only the weeks the month touches.
     */
    public static ArrayList<DateTime> getFullWeeks(int month, int year, int startDayOfWeek, boolean sixWeeks) {
        DateTime first = DateTime.forDateOnly(year, month, 1);
        int lead = (first.getWeekDay() - startDayOfWeek + 7) % 7;
        int days = lead + first.getNumDaysInMonth();
        int cells = sixWeeks ? 42 : (days + 6) / 7 * 7;
        ArrayList<DateTime> dates = new ArrayList<>(cells);
        DateTime day = first.minusDays(lead);
        for (int i = 0; i < cells; i++) {
            dates.add(day);
            day = day.plusDays(1);
        }
        return dates;
    }

    public static DateTime convertDateToDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return DateTime.forDateOnly(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static Date convertDateTimeToDate(DateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
        return calendar.getTime();
    }
}
