/*
 * Holds one sponsor offer with its location, contact details, images, signup counts, registration
 * flag and award state, plus the string and int code sets that its type and awardState fields use.
 */
package com.brirorix.instateam.model;

public class SponsorOffer {

    public interface SponsorType {
        String ALL = "all";
        String AUCTION = "Auction";
        String REWARD = "Reward";
        String DISPLAY = "Display";
    }

    public interface AwardStates {
        int NONE = 0;
        int REDEEM_NOW = 1;
        int PAY_NOW = 2;
        int REDEEMED = 3;
        int NOT_REDEEMED = 4;
    }

    public String streetAddress;
    public String city;
    public String state;
    public String zip;
    public double lat;
    public double lon;
    public String name;
    public String phone;
    public String website;
    public String email;
    public String title;
    public String url;
    /**
     * Defaults to DISPLAY, so an offer whose type is never assigned is treated as a display offer.
     */
    public String type = SponsorType.DISPLAY;
    public String category;
    public String sponsorId;
    public int totalSignups;
    public int currentSignups;
    public String offerId;
    public String logo;
    public boolean newOffer;
    public double distance;
    public String bigImageUrl;
    public String imageUrl;
    public String rewardValue;
    public String awardUrl;
    /**
     * An unassigned value is 0, which equals AwardStates.NONE.
     */
    public int awardState; // - AwardStates
    public boolean registered;
    public String drawOn;
    public String rulesUrl;
}
