/*
 * A Team extended with a memberId; its constructor is package-private.
 */
package com.brirorix.instateam.model;

public class DeleteMemberFromTeam extends Team {
    public String memberId;

    DeleteMemberFromTeam() {
    }
}
