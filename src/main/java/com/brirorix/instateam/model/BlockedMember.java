/*
 * Blocked account record, with static helpers that build a display name and up to two uppercase
 * initials from it.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import java.util.Locale;

public class BlockedMember {
    public String id;
    public String firstName;
    public String lastName;
    public String thumbnail;
    public String teamName;
    public String date;
    public boolean noImage;


    /**
     * The first name decides: a last name is joined with one space only when the first name is
     * non-empty. A last name alone yields "", and both parts are trimmed, so " Ann " and "Lee "
     * give "Ann Lee".
     */
    public static String getFullName(String firstName, String lastName) {
        StringBuilder fullNameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                fullNameBuilder.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                fullNameBuilder.append(firstName.trim());
            }
        }
        return fullNameBuilder.toString();
    }

    /**
     * Initials come from the trimmed full name, so an account with no first name gets "".
     */
    public String getInitialNameLetters() {

        return getInitialNameLetters(getFullName());

    }

    /**
     * Takes the first character of the whole string, then the first character of the second
     * space-separated token, both uppercased in the default locale; "ann lee" gives "AL". A double
     * space makes that second token empty, so "Ann  Lee" gives only "A".
     */
    public static String getInitialNameLetters(String fullName){

        StringBuilder initialNameLetters = new StringBuilder();
        if (!TextUtils.isEmpty(fullName)) {
            initialNameLetters.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
            String[] split = fullName.split(" ");
            if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                initialNameLetters.append(split[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return initialNameLetters.toString();
    }
    public String getFullName() { return getFullName(firstName, lastName);

    }
}
