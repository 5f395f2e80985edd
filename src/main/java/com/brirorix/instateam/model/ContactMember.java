/*
 * Contact data (names, phone, email, team id) converted to and from JSON with a new Gson on each
 * call; fromJson ignores the receiver's own fields and returns a fresh object.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

public class ContactMember {
    public String firstName;
    public String phone;
    public String lastName;
    public String teamId;
    public String email;

    public ContactMember fromJson(String json) {
        return new Gson().fromJson(json, ContactMember.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
