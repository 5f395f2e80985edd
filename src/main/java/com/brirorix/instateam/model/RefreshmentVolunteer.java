/*
 * Describes a refreshment volunteer and shows the name with a you suffix when a given member id
 * matches.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

public class RefreshmentVolunteer {
    public String name;
    public String items;
    public String thumbnail;
    public String memberId;
    public String accountId;
    public boolean blocked;

    /**
     * Puts one space before the suffix, for example "Ann (You)". The match comes from
     * isMemberIsYou, using the id the caller passes in.
     */
    public String getFullName(String youIndicatorText, String memberId) {
        StringBuilder fullName = new StringBuilder(name);
        if (isMemberIsYou(memberId)) {
            fullName.append(" (").append(youIndicatorText).append(")");
        }
        return fullName.toString();
    }

    /**
     * Compares memberId, not accountId, and the match is case-sensitive. It is false if either id
     * is empty.
     */
    public boolean isMemberIsYou(String myMemberId) {
        boolean isYou = false;
        if (!TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(myMemberId)) {
            isYou = myMemberId.equals(memberId);
        }
        return isYou;
    }
}
