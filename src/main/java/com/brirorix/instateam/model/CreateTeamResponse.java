/*
 * Create-team reply: common status plus the new team id and team code.
 */
package com.brirorix.instateam.model;

public class CreateTeamResponse extends CommonResponse {
    public String teamId;
    public String teamCode;
}
