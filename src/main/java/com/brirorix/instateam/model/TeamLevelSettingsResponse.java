/*
 * Server response wrapping one team's alert settings object.
 */
package com.brirorix.instateam.model;

public class TeamLevelSettingsResponse extends CommonResponse {
    public TeamLevelSettings settings;
}
