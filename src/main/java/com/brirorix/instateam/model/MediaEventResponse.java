/*
 * Media for one event: its name, thumbnail, per-team media and date groups.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class MediaEventResponse extends CommonResponse {

    public String name;
    public String thumbnail;
    public List<MediaTeam> teams;
    public List<DateGroups> dateGroups;

}
