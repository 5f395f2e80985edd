/*
 * Holds a team's profile, settings, payment and subscription flags, season dates, results counts,
 * slot counts and member lists by role. The four-list constructor fills only coaches, players,
 * parents and others, and leaves every other field at its default. The no-argument constructor
 * leaves all fields at their defaults.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.model.post.PaymentInfo;

import java.util.HashMap;
import java.util.List;

public class Team {
    public String teamId;
    public String name;
    public String sport;
    public String teamCategory;
    public String clubName;
    public String phone;
    public String address;
    public String code;
    public int privilege;
    public boolean pending;
    public boolean hasParents;
    public boolean paid;
    public boolean itemsPending;
    public boolean duesPending;

    public boolean paymentSupported;
    public boolean hasActiveSubscriptions;
    public boolean hasActiveTrialPack;
    public boolean subscriptionDue;

    public double registrationAmount;
    public String paypalId;
    public String currencyCode;
    public String currencySymbol;
    public SmsDetails smsDetails;

    public String url;
    public boolean privete;
    public String privacy;
    public boolean disableMemberMessage;
    public String bigImageUrl;
    public String imageUrl;
    public String thumbnail;
    public String bigImage;
    public String seasonStartDate;
    public String seasonEndDate;
    public boolean seasonInactive;

    public boolean inactive;
    public boolean tfaEnabled;
    public boolean memberOnly;
    public boolean seasonEventsOnly;
    public List<Group> groups;

    public PaymentInfo paymentInfo;
    /**
     * Feature flags stored as boxed Booleans. get on an absent key returns null, so unboxing that
     * result straight into a boolean throws a NullPointerException.
     */
    public HashMap<String, Boolean> features;
    public int wonCount;
    public int lostCount;
    public int tieCount;
    public boolean admin;
    public double lat;
    public double lon;
    public int noOfAdmins;

    public int noOfFollowers;
    public boolean follower;
    public boolean autoAccept;
    public int totalSlots;
    public int openSlots;
    public boolean joined;

    public int noOfRemPlayers;
    public List<Person> inactiveMembers;
    public List<Person> remPlayers;
    public List<Person> coaches;
    public List<Person> players;
    public List<Person> parents;
    public List<Person> others;

    /**
     * Not transient, unlike the selection flags on TeamItem and TeamItemMember, so it is written
     * out with the other fields.
     */
    public boolean isSelected;

    /**
     * Stores the given lists by reference, so later changes to them show through this team.
     * inactiveMembers and remPlayers stay null.
     */
    public Team(List<Person> coaches, List<Person> players, List<Person> parents, List<Person> others) {
        this.coaches = coaches;
        this.players = players;
        this.parents = parents;
        this.others = others;
    }

    public Team() {
    }
}
