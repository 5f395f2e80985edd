/*
 * Pairs a member id with a team id; the private fields can be set only through the two-argument
 * constructor.
 */
package com.brirorix.instateam.model;

public class DeleteMember {

    private String memberId;
    private String teamId;

    public DeleteMember() {
    }

    public DeleteMember(String memberId, String teamId) {
        this.memberId = memberId;
        this.teamId = teamId;
    }

}
