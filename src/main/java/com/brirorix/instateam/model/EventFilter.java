/*
 * Event list filter built from selected teams, types, attendance values, a date range, an opponent
 * name and a showEvent byte, and serialized with Gson. getCount totals the active selections,
 * isEmpty reports when nothing is selected, and isOnlyTeamFilterSelected detects a filter by teams
 * alone. paidEvents is read by none of the three checks.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class EventFilter {
    public ArrayList<String> teams;
    public ArrayList<String> types;
    public ArrayList<String> attendance;
    public ArrayList<String> dateRange;
    public String opponentTeamName;
    /**
     * Holds an EventTypes value; 0 (NO_TYPE) means no time filter.
     */
    public byte showEvent=0;//EventTypes
    public int paidEvents;

    public EventFilter(ArrayList<String> teams, ArrayList<String> types,
                       ArrayList<String> attendance, ArrayList<String> dateRange, String opponentTeamName, byte showEvent) {
        this.teams = teams;
        this.types = types;
        this.attendance = attendance;
        this.dateRange = dateRange;
        this.showEvent = showEvent;
        this.opponentTeamName = opponentTeamName;
    }

    /**
     * Adds the number of entries in types, attendance and teams, but a date range, an opponent
     * name and a non-zero showEvent add one each. For example, two types, one team and a two-date
     * range give 2+1+1=4.
     */
    public int getCount() {
        int count = 0;
        if (types != null && !types.isEmpty())
            count += types.size();
        if (attendance != null && !attendance.isEmpty())
            count += attendance.size();
        if (teams != null && !teams.isEmpty())
            count += teams.size();
        if (dateRange != null && !dateRange.isEmpty())
            count++;
        if (opponentTeamName != null && !opponentTeamName.isEmpty())
            count++;
        if (showEvent != 0)
            count++;
        return count;
    }

    /**
     * True only when every list is null or empty, the opponent name is null or empty, and
     * showEvent is 0.
     */
    public boolean isEmpty() {
        if (types != null && !types.isEmpty())
            return false;
        if (attendance != null && !attendance.isEmpty())
            return false;
        if (dateRange != null && !dateRange.isEmpty())
            return false;
        if (opponentTeamName != null && !opponentTeamName.isEmpty())
            return false;
        if (teams != null && !teams.isEmpty())
            return false;
        return (showEvent == 0);
    }


    /**
     * True when teams has at least one entry and every other criterion is unset; an empty or null
     * teams list returns false.
     */
    public boolean isOnlyTeamFilterSelected() {
        if (types != null && !types.isEmpty())
            return false;
        if (attendance != null && !attendance.isEmpty())
            return false;
        if (dateRange != null && !dateRange.isEmpty())
            return false;
        if (opponentTeamName != null && !opponentTeamName.isEmpty())
            return false;
         return teams != null && !teams.isEmpty() && (showEvent == 0);
    }

    public EventFilter() {
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Each combined value is the sum of the single ones it covers: PAST_PRESENT is 1+2=3 and
     * PRESENT_FUTURE is 2+4=6.
     */
    public interface EventTypes {
        byte NO_TYPE = 0;
        byte PAST = 1;
        byte PRESENT = 2;
        byte PAST_PRESENT = 3;
        byte FUTURE = 4;
        byte PRESENT_FUTURE = 6;
    }
}
