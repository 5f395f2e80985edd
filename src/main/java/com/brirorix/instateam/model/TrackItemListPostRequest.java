/*
 * Request body with a team id, a member id and that member's items.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TrackItemListPostRequest {
    public String teamId;
    public String memberId;
    public ArrayList<MemberTrackItemPostRequest> items;
}
