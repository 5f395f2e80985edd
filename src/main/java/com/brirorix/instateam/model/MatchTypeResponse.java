/*
 * Common response with start types, match types and schedule names that converts itself to and
 * from JSON.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MatchTypeResponse extends CommonResponse {
    public ArrayList<String> startTypes;
    public ArrayList<MatchType> values;
    public ArrayList<EventName> scheduleNames;

    /**
     * Parses a JSON string into a full response with a new Gson instance; serialize does the
     * reverse.
     */
    public static MatchTypeResponse create(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json,
                MatchTypeResponse.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
