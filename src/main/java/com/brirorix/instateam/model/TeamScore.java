/*
 * Score record of one game against an opponent, with a GameResult byte code for won, lost, tie or
 * not set.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamScore {

    public String scoreId;
    public String teamId;
    public String opponentTeamName;
    public String date;
    /**
     * Both point fields start at -1, which keeps an unset score apart from a real score of zero.
     */
    public int pointsScored = -1;
    public int pointsLost = -1;
    public byte gameResult;
    public String notes;
    public boolean admin;
    public String scheduleId;
    public String scheduleType;
    public ArrayList<String> attachments;
    public boolean won;
    public boolean overtime;
    public boolean isLastSchedule;

    public interface GameResult {
        byte NOT_SET = 0;
        byte WON = 1;
        byte LOST = 2;
        byte TIE = 3;
    }
}
