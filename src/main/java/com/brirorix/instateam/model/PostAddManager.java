package com.brirorix.instateam.model;

/**
 * One manager to add to an event (an item of RequestManagerHolder.managers).
 */
public class PostAddManager {

    public String firstName;
    public String lastName;
    public String email;

    public PostAddManager() {
    }

    public PostAddManager(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
}
