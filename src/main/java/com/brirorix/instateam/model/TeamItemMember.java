/*
 * Holds one member row with its items and builds display names and initials. The static
 * getFullName joins the trimmed first and last names, then appends either a bracketed you-marker
 * or, for an unregistered member, a trailing asterisk. The instance methods feed it this member's
 * fields, and getInitialNameLetters works from the plain full name. isMemberIsYou compares id, not
 * memberId, with the member id stored by PreferenceStore.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.ArrayList;
import java.util.Locale;

public class TeamItemMember {

    public String id;
    public String memberId;
    public String firstName;
    public String lastName;
    public String itemsText;

    public String thumbnail;
    public String bigImage;
    public boolean noImage;
    public byte type;
    public boolean registered;
    public ArrayList<TeamItem> items;


    public transient boolean isSelected;

    /**
     * Letters are upper-cased with the default locale. "jane doe" gives "JD", and an unregistered
     * "Ann" becomes "Ann*" and gives "A". An empty name gives "".
     */
    public String getInitialNameLetters() {
        StringBuilder sb = new StringBuilder();
        String fullName = getFullName();
        if (!TextUtils.isEmpty(fullName)) {
            sb.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
            String[] words = fullName.split(" ");
            // add the initial of the second word, if there is one
            if (words.length > 1 && !TextUtils.isEmpty(words[1])) {
                sb.append(words[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return sb.toString();
    }

    /**
     * Never adds the you-marker, but still adds the asterisk when the member is unregistered.
     */
    public String getFullName() {
        return getFullName(firstName, lastName, null, false, registered);
    }

    /**
     * When isMemberIsYou is true, the asterisk is never added. With the indicator "You", "Jane
     * Doe" becomes "Jane Doe  (You)", with two spaces before the bracket.
     */
    public String getFullNameWithYouIndicator(String youIndicator) {
        return getFullName(firstName, lastName, youIndicator, isMemberIsYou(), registered);
    }

    /**
     * Empty or null values on either side give false. Otherwise the ids are matched ignoring case.
     */
    public boolean isMemberIsYou() {
        String myMemberId = PreferenceStore.getUserMemberId();
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(myMemberId) && myMemberId.equalsIgnoreCase(id);
    }

    /**
     * type codes 1 to 4 mean coach, player, parent and other member. Any other value matches none
     * of these checks.
     */
    public boolean isCoach() {
        return type == 1;
    }

    public boolean isPlayer() {
        return type == 2;
    }

    public boolean isParent() {
        return type == 3;
    }

    public boolean isOtherMember() {
        return type == 4;
    }


    /**
     * lastName is used only when firstName is non-empty, so a missing first name gives "" before
     * any marker. isYou takes precedence over the asterisk, and the asterisk is added only to a
     * non-empty name.
     */
    public static String getFullName(String firstName, String lastName, String youIndicator, boolean isYou, boolean isRegistered) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                sb.append(firstName.trim());
                sb.append(" ");
                sb.append(lastName.trim());
            } else {
                sb.append(firstName.trim());
            }
        }
        if (isYou) {
            sb.append("  (");
            sb.append(youIndicator);
            sb.append(")");
        } else if (!TextUtils.isEmpty(sb.toString()) && !isRegistered) {
            sb.append("*");
        }
        return sb.toString();
    }

}
