/*
 * One fundraiser supporter with name, image, amount, date and comment. getFullName joins the
 * trimmed names and adds a suffix in parentheses only for the signed-in member.
 * getInitialNameLetters builds up to two capital letters from that name, and isMemberIsYou
 * compares the id with the stored member id.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.Locale;

public class FundraiserSupporter {
    public boolean isSelected;
    public String id;
    public String firstName, lastName;
    public String thumbnail;
    public boolean noImage;
    public double amount;
    public String date;
    public boolean messaged;
    public String comment;
    public String email;

    /**
     * Works from the name without a suffix. For example, "ann lee" gives "AL", "ann" gives "A" and
     * an empty name gives "". A double space leaves the second part empty, so that part adds no
     * letter.
     */
    public String getInitialNameLetters() {
        String fullName = getFullName(null);
        StringBuilder sbInitials = new StringBuilder();
        if (!TextUtils.isEmpty(fullName)) {
            sbInitials.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
            String nameParts[] = fullName.split(" ");
            if (nameParts.length > 1
                    && !TextUtils.isEmpty(nameParts[1])) {
                sbInitials.append(nameParts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return sbInitials.toString();
    }

    /**
     * lastName is used only when firstName is non-empty. The suffix is added after two spaces, and
     * only when this supporter is the current user; for example, suffix "me" gives "Ann Lee
     * (me)".
     */
    public String getFullName(String suffixValue) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                builder.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                builder.append(firstName.trim());
            }
        }
        if (!TextUtils.isEmpty(suffixValue)) {
            if (isMemberIsYou()) {
                builder.append("  ").append("(").append(suffixValue).append(")");
            }
        }
        return builder.toString();
    }

    /**
     * False if either id is empty; otherwise the two ids are compared ignoring case.
     */
    public boolean isMemberIsYou() {
        String userId = PreferenceStore.getUserMemberId();
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(userId)
                && userId.equalsIgnoreCase(id);
    }
}
