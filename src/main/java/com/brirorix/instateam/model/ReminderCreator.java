/*
 * Holds who created a reminder and shows that name with a you suffix for the signed-in user.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

public class ReminderCreator {
    public String name;
    public String accountId;
    public String memberId;

    /**
     * The suffix comes after two spaces, as in PostFilterMember, for example "Ann Lee  (You)".
     */
    public String getFullNameWithYouIndicator(String youIndicator) {
        StringBuilder fullName = new StringBuilder();
        fullName.append(name);
        if (isMemberIsYou()) {
            fullName.append("  (").append(youIndicator).append(")");
        }
        return fullName.toString();
    }

    /**
     * Matches accountId against the stored user member id, ignoring case. An empty value on either
     * side gives false.
     */
    public boolean isMemberIsYou() {
        boolean isYou = false;
        String myMemberId = PreferenceStore.getUserMemberId();
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(myMemberId)) {
            isYou = myMemberId.equalsIgnoreCase(accountId);
        }
        return isYou;
    }
}
