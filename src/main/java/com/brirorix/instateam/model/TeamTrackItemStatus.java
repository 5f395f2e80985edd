/*
 * Item id with the list of per-member status entries.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamTrackItemStatus {

    public String id;
    public ArrayList<TrackItemMemberStatus> members;
}
