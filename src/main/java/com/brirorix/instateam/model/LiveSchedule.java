/*
 * Summary of a schedule entry for live updates: names, opponents, score, date, team id, privilege
 * and follower flags.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class LiveSchedule {

    public String scheduleId;
    public String type;
    public String teamName;
    public String scheduleName;
    public ArrayList<String> opponentTeams;
    public String opponentTeamName;
    /**
     * Start, end and duration all default to -1, which marks each one as unset.
     */
    public int startTime = -1;
    public int endTime = -1;
    public int duration = -1;
    public String message;
    public LiveScheduleScore score;
    public boolean scoreFinal;
    public String date;
    public String teamId;
    public int privilege;
    public boolean follower;
    public boolean liveUpdates;
}
