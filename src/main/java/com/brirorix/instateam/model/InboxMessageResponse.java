package com.brirorix.instateam.model;

import java.util.ArrayList;

public class InboxMessageResponse extends CommonResponse {
    //Store Team Messages/ Team Notifications in this
    public ArrayList<InboxItems> teamMessages;
    //Store Info Messages in this
    public ArrayList<InboxItems> infoMessages;
    //Store Member Messages in this
    public ArrayList<InboxItems> memberMessages;

    /**
     * These counts are separate fields; nothing here ties them to the list sizes.
     */
    public long etag;
    public int joinRequestsCount;
    public int infoMessagesCount;

}
