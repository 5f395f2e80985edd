/*
 * Request that adds a list of item lines for one member on one team.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class AddMultiTeamItemsRequest {
    public AddMultiTeamItemsRequest(){}
    public List<AddMultiTeamItemModel> items;
    public String memberId;
    public String teamId;
}
