/*
 * Wraps a list of ContactMember players for Gson conversion; fromJson returns a new instance and
 * leaves the receiver unchanged.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ContactMembers {
    public ArrayList<ContactMember> players;

    public ContactMembers fromJson(String json) {
        return new Gson().fromJson(json, ContactMembers.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
