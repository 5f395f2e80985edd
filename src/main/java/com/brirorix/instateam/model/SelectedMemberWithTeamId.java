/*
 * Pairs an account id with a team id for a member selection.
 */
package com.brirorix.instateam.model;

public class SelectedMemberWithTeamId {

    public String accountId;
    public String teamId;

    /**
     * Takes teamId first, the reverse of the field order.
     */
    public SelectedMemberWithTeamId(String teamId, String accountId) {
        this.accountId = accountId;
        this.teamId = teamId;
    }
}
