/*
 * Common response with a list of organization names. create parses a JSON string and serialize
 * writes the whole object back out, each using a new Gson instance.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

import java.util.List;

public class OrganizationNamesResponse extends CommonResponse {
    public List<String> values;

    public static OrganizationNamesResponse create(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json,
                OrganizationNamesResponse.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
