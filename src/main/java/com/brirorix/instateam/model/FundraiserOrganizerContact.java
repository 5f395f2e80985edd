package com.brirorix.instateam.model;

/**
 * The fundraiser organizer's contact details (contactInfo of a Fundraiser).
 */
public class FundraiserOrganizerContact {

    public String name;
    public String email;
    public String phone;

    public FundraiserOrganizerContact() {
    }

    public FundraiserOrganizerContact(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }
}
