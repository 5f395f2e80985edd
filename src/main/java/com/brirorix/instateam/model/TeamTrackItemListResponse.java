/*
 * Response listing tracked items and members with a text summary of their items.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamTrackItemListResponse extends CommonResponse {
    public ArrayList<TeamTrackItem> items;
    public ArrayList<TrackItemChild> members;
}
