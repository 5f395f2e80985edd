/*
 * Comment list reply: common status and error, plus team name, id, follower flag, privilege and
 * the comments.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CommentListResponse extends CommonResponse {
    public String teamName, teamId;
    public ArrayList<PostComment> comments;

    public boolean follower;
    public int privilege;
}
