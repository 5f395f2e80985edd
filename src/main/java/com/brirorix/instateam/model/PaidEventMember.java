/*
 * Holds one attendee of a paid event, with a selection flag and their tickets, and builds display
 * text from the names. Both getFullName versions apply the same rule and fall back to "Member", so
 * getInitialNameLetters always has a character to work from. The copy constructor copies identity,
 * names, email and selection; tickets stays null in the copy.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PaidEventMember {
    public String id;
    public String firstName;
    public String lastName;
    public String email;
    public boolean isSelected;
    public ArrayList<Ticket> tickets;

    public PaidEventMember() {

    }

    /**
     * The last name is used only when the first name is non-empty, so a last name alone gives
     * "Member". Both parts are trimmed: "  Ann " and "Lee" give "Ann Lee". A first name of only
     * spaces with no last name trims to empty and also gives "Member".
     */
    public String getFullName() {
        StringBuilder fullNameSB = new StringBuilder();

        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                fullNameSB.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                fullNameSB.append(firstName.trim());
            }
        }

        if (TextUtils.isEmpty(fullNameSB)) {
            fullNameSB.append("Member");
        }

        return fullNameSB.toString();
    }

    /**
     * Upper-cases the first character of the full name. If splitting on single spaces leaves a
     * non-empty second piece, it adds that piece's first character: "Ann Lee" gives "AL", "Ann"
     * gives "A", and the fallback "Member" gives "M".
     */
    public String getInitialNameLetters() {
        StringBuilder resultSB = new StringBuilder();
        final String playerName = getFullName();
        if (!TextUtils.isEmpty(playerName)) {
            resultSB.append(playerName.substring(0, 1).toUpperCase(Locale.getDefault()));
            String[] names = playerName.split(" ");
            if(names.length > 1 && !TextUtils.isEmpty(names[1])){
                resultSB.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return resultSB.toString();
    }

    /**
     * Static form of the same rule for callers that hold raw names: (null, "Lee") gives "Member".
     */
    public static String getFullName(String firstName, String lastName) {
        StringBuilder fullNameSB = new StringBuilder();

        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                fullNameSB.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                fullNameSB.append(firstName.trim());
            }
        }

        if (TextUtils.isEmpty(fullNameSB)) {
            fullNameSB.append("Member");
        }

        return fullNameSB.toString();
    }

    public PaidEventMember(PaidEventMember model){
        this.id = model.id;
        this.firstName = model.firstName;
        this.lastName = model.lastName;
        this.email = model.email;
        this.isSelected = model.isSelected;
    }
}
