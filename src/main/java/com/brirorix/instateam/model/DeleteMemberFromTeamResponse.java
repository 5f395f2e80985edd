/*
 * Reply listing DeleteMemberFromTeam entries with common status; the constructor is
 * package-private.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class DeleteMemberFromTeamResponse extends CommonResponse {
    public ArrayList<DeleteMemberFromTeam> teams;

    DeleteMemberFromTeamResponse() {
    }
}
