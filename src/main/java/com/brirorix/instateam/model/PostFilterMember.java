/*
 * Holds one member shown in a post filter list, with name and image fields, team fields and a
 * selection flag. The instance name helpers pass firstName and lastName to static builders, so
 * callers that only have raw strings get the same formatting. A member counts as the signed-in
 * user when accountId matches the member id stored in PreferenceStore.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.List;
import java.util.Locale;

public class PostFilterMember {
    public String accountId;
    public String bigImage;
    public String firstName;
    public String lastName;
    public String thumbnail;
    public List<Team> teams;
    public String teamId;
    public String teamName;
    public boolean noImage;
    public boolean isSelected;

    public PostFilterMember() {
    }

    public String getFullName() {

        return getFullName(firstName,lastName,null,false);
    }

    public String getFullNameWithYouIndicator(String youIndicator) {

        // Adds the suffix only when isMemberIsYou holds. For example, the signed-in user reads
        // "Ann Lee  (You)" and any other member reads "Ann Lee".
        return getFullName(firstName,lastName,youIndicator,isMemberIsYou());
    }

    /**
     * Both parts are trimmed and joined by one space. The last name is used only together with a
     * non-empty first name, so a missing first name leaves only the suffix, or an empty string.
     * The suffix starts with two spaces.
     */
    public static String getFullName(String firstName, String lastName, String youIndicator, boolean isAccountYou) {
        StringBuilder fullName = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                fullName.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                fullName.append(firstName.trim());
            }
        }
        if (isAccountYou) {
            fullName.append("  (").append(youIndicator).append(")");
        }
        return fullName.toString();
    }

    /**
     * Single-string form of the builder above: it trims the name and adds the same two-space
     * suffix.
     */
    public static String getFullName(String name, String youIndicator, boolean isAccountYou) {
        StringBuilder fullName = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            fullName.append(name.trim());
        }
        if (isAccountYou) {
            fullName.append("  (").append(youIndicator).append(")");
        }
        return fullName.toString();
    }

    public String getInitialNameLetters() {
        String fullName = getFullName();
        return getInitialNameLetters(fullName);
    }

    /**
     * Takes the upper-cased first character of the string and of its second space-separated word.
     * "Ann Lee" gives "AL", "Ann" gives "A" and an empty name gives "".
     */
    public static String getInitialNameLetters(String fullName) {
        StringBuilder initialLetters = new StringBuilder();
        if (!TextUtils.isEmpty(fullName)) {
            initialLetters.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
            String[] splitFullName = fullName.split(" ");
            if (splitFullName.length > 1 && !TextUtils.isEmpty(splitFullName[1])) {
                initialLetters.append(splitFullName[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return initialLetters.toString();
    }

    public boolean isMemberIsYou(){
        boolean isYou = false;
        String myMemberId = PreferenceStore.getUserMemberId();
        // Both ids must be non-empty, and the match ignores case. The stored id is read again on
        // every call.
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(myMemberId)) {
            isYou = myMemberId.equalsIgnoreCase(accountId);
        }
        return isYou;
    }

    /**
     * Copies the identity, name and image fields. teams, teamId, teamName and isSelected keep
     * their default values in the new object.
     */
    public PostFilterMember(PostFilterMember member) {
        this.accountId = member.accountId;
        this.firstName = member.firstName;
        this.lastName = member.lastName;
        this.thumbnail = member.thumbnail;
        this.bigImage = member.bigImage;
        this.noImage = member.noImage;
    }
}
