/*
 * Post filter that also remembers the selection labels shown to the user and the date tags.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class CachePostFilter extends PostFilter {
    public CachePostFilter() {
    }

    /**
     * Builds a plain PostFilter for the query, taking the dates from startDateTag and endDateTag
     * rather than the inherited date fields. The lists are shared by reference, not copied, and
     * the selected* labels are not carried over.
     */
    public PostFilter getAppliedFilter() {
        PostFilter postFilter = new PostFilter();
        postFilter.mediaType = this.mediaType;
        postFilter.teamIds = this.teamIds;
        postFilter.startDate = this.startDateTag;
        postFilter.endDate = this.endDateTag;
        postFilter.memberIds = this.memberIds;
        postFilter.scheduleId = this.scheduleId;
        return postFilter;
    }

    public List<String> selectedTeamIds;
    public String selectedTeamNames;
    public String selectedMemberNames;
    public String selectedEventName;
    public List<SelectedMemberWithTeamId> membersWithTeamId;
    public String startDateTag;
    public String endDateTag;
}
