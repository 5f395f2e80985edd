/*
 * Create-event reply: common status plus one or many schedule ids and two counts held as strings.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CreateEventResponse extends CommonResponse {
    public String scheduleId;
    public ArrayList<String> scheduleIds;
    public String joinTeamCount;
    public String itemCount;
}
