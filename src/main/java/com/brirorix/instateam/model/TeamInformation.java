/*
 * Response that carries the team types plus organization information and location, alongside the
 * CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamInformation extends CommonResponse {
    public ArrayList<TeamType> types;
    public OrganizationInformation orgInfo;
    public OrganizationLocation orgLoc;
}
