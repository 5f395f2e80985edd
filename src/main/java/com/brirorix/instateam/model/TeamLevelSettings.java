/*
 * Per-team alert preferences: one boolean per alert kind for mobile alerts, a matching email flag
 * for most of them, and a preferred alert time and time zone. Each of the two helper methods
 * reports whether one channel is switched off entirely.
 */
package com.brirorix.instateam.model;

public class TeamLevelSettings {

    public boolean reminders;
    public boolean schedules;
    public boolean team;
    public boolean members;
    public boolean media;
    public boolean carpool;
    public boolean privacy;
    public boolean teamChat;
    public boolean matchReminders;
    public boolean matchSchedules;
    public boolean matchScores;
    public boolean liveCoverage;
    public boolean survey;

    public boolean emailReminders;
    public boolean emailSchedules;
    public boolean emailTeam;
    public boolean emailMembers;
    public boolean emailMedia;
    public boolean emailCarpool;
    public boolean emailTeamChat;
    public boolean emailMatchReminders;
    public boolean emailMatchSchedules;
    public boolean emailMatchScores;
    public boolean emailLiveCoverage;
    public boolean emailSurvey;

    public String alertPrefTz;
    /**
     * Starts at 1080 rather than zero, so an object built without this value still carries that
     * time.
     */
    public int alertPrefTime = 1080;

    /**
     * True only when all twelve email flags are false; one enabled email flag makes it return
     * false.
     */
    public boolean isAllEmailAlertsOFF() {
        return !emailReminders && !emailSchedules && !emailCarpool && !emailTeam && !emailMembers &&
                !emailMatchReminders && !emailMatchSchedules && !emailMatchScores && !emailLiveCoverage && !emailTeamChat && !emailSurvey && !emailMedia;
    }

    /**
     * Checks twelve mobile flags. The privacy flag is not among them, so it never affects the
     * result.
     */
    public boolean isAllMobileAlertsOFF() {
        return !reminders && !schedules && !carpool && !team && !members &&
                !matchReminders && !matchSchedules && !matchScores && !liveCoverage && !teamChat && !survey && !media;
    }
}
