/*
 * One team type name with its group number and thumbnail.
 */
package com.brirorix.instateam.model;

public  class TeamTypeValue {
    public String type;
    public int teamTypeGroup;
    public String thumbnail;
}
