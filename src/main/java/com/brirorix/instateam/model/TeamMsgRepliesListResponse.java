/*
 * Response carrying the list of replies to a team message.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamMsgRepliesListResponse extends CommonResponse {
    public ArrayList<TeamMsgReply> replies;
}
