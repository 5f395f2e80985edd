/*
 * Holds one past winner entry: the offer's logo, name, title and thumbnail, the winner's names and
 * a draw-on string.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

public class PastWinOffer {

    public String logo;
    public String name;
    public String title;
    public String thumbnail;
    public String firstName;
    public String lastName;
    public String drawOn;

    /**
     * Uses the same joining rule as the member name builders but has no fallback. With no first
     * name the result is an empty string, even when a last name is set.
     */
    public String getWinnerFullName() {
        StringBuilder fullNameSB = new StringBuilder();

        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                fullNameSB.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                fullNameSB.append(firstName.trim());
            }
        }

        return fullNameSB.toString();
    }
}
