/*
 * Response with an item id and its member entries.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class TeamTrackItemStatusResponse extends CommonResponse {

    public String id;
    public List<TeamTrackItemMember> members;
}
