/*
 * Carpool participant extending Person with seat counts, driver and rider ids, and a memberType
 * code from CarPoolUserType that the is* checks test. Display names fall back from first and last
 * name to name, and get a "*" suffix for unregistered people who are not transports. The "you"
 * check compares the stored user member id with this person's accountId.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.List;

public class CarPoolUser extends Person{

    public int poolingType;

    public String driverId;
    public List<String> riderIds;
    public double distance;
    public int totalSeats;
    public int openSeats;

    public String transportId;
    public int riderType;

    public String name;

    public CarPoolUser(){
    }

    /**
     * Sets only memberType, the code the is* checks read; the other fields keep their defaults.
     */
    public CarPoolUser(int memberType) {
        this.memberType = memberType;
    }

    public int memberType;

    /**
     * Both ids must be non-empty and match ignoring case; for example "ABC" and "abc" count as the
     * same person.
     */
    @Override
    public boolean isMemberIsYou() {
        String userMemberId = PreferenceStore.getUserMemberId();
       return !TextUtils.isEmpty(this.accountId) && !TextUtils.isEmpty(userMemberId) && userMemberId.equalsIgnoreCase(this.accountId);
    }


    /**
     * A first name wins over name, and lastName is used only with a first name. With firstName
     * "Ann", lastName "Lee", registered false and memberType RIDER the result is "Ann Lee*". A
     * TRANSPORT user, or a registered one, gets no star, and an empty name never gets one.
     */
    @Override
    public String getFullName() {
        StringBuilder fullNameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(this.firstName)) {
            if (!TextUtils.isEmpty(this.lastName)) {
                fullNameBuilder.append(this.firstName.trim()).append(" ").append(this.lastName.trim());
            } else {
                fullNameBuilder.append(this.firstName.trim());
            }
        }else if (!TextUtils.isEmpty(this.name)) {
            fullNameBuilder.append(this.name.trim());
        }

        if (!TextUtils.isEmpty(fullNameBuilder.toString()) && !this.registered && !isTransport()){
            fullNameBuilder.append("*");
        }
        return fullNameBuilder.toString();
    }

    /**
     * The you label takes the place of the star: when isMemberIsYou is true, "Ann Lee" becomes
     * "Ann Lee  (You)" with two spaces, and no "*" is added even if unregistered.
     */
    @Override
    public String getFullNameWithYouIndicator(String youLabel) {
        StringBuilder fullNameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(this.firstName)) {
            if (!TextUtils.isEmpty(this.lastName)) {
                fullNameBuilder.append(this.firstName.trim()).append(" ").append(this.lastName.trim());
            } else {
                fullNameBuilder.append(this.firstName.trim());
            }
        }else if (!TextUtils.isEmpty(this.name)) {
            fullNameBuilder.append(this.name.trim());
        }
        if (isMemberIsYou()){
            fullNameBuilder.append("  (").append(youLabel).append(")");
        } else if (!TextUtils.isEmpty(fullNameBuilder.toString()) && !this.registered && !isTransport()){
            fullNameBuilder.append("*");
        }
       return fullNameBuilder.toString();
    }

    public boolean isOther(){
        return memberType == CarPoolUserType.OTHER;
    }

    public boolean isTransport(){
        return memberType == CarPoolUserType.TRANSPORT;
    }

    public boolean isAssigned(){
        return memberType == CarPoolUserType.ASSIGNED;
    }

    public boolean isRider(){
        return memberType == CarPoolUserType.RIDER;
    }

    public boolean isDriver(){
        return memberType == CarPoolUserType.DRIVER;
    }


    /**
     * True when the driver has seats and some are taken, for example totalSeats 4 and openSeats 2.
     * Zero total seats always gives false, even if openSeats differs.
     */
    public boolean isDriverHasAssignedRiders(){
        return totalSeats > 0 && totalSeats != openSeats;
    }

    /**
     * Codes stored in memberType; 0, from the no-argument constructor, matches none of them.
     */
    public interface CarPoolUserType {
        int DRIVER = 1;
        int RIDER = 2;
        int ASSIGNED = 3;
        int TRANSPORT = 4;
        int OTHER = 5;
    }
}
