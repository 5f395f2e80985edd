/*
 * Response listing team types that converts to and from a JSON string with Gson.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

import java.util.List;

public class TeamTypeResponse extends CommonResponse {
    public List<TeamType> types;

    /**
     * Given a null string, Gson returns null instead of an object.
     */
    public static TeamTypeResponse create(String serialized) {
        return new Gson().fromJson(serialized, TeamTypeResponse.class);
    }

    public String serialize() {
        return new Gson().toJson(this);
    }
}
