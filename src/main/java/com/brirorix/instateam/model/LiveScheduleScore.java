/*
 * Score summary for a schedule; both scores default to -1 until set.
 */
package com.brirorix.instateam.model;

public class LiveScheduleScore {

    public int homeScore = -1;
    public int opponentScore = -1;
    public String text;
    public long time;
    public String period;
}
