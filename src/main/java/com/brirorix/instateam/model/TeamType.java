/*
 * A team category with the list of type values under it.
 */
package com.brirorix.instateam.model;

import java.util.List;

public  class TeamType {
    public String category;
    public List<TeamTypeValue> values;
}
