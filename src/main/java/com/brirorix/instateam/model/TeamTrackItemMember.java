/*
 * One member's entry on a tracked item: identity, image, member type, status, notes and
 * attachment. It converts from and to Person, builds display names and initials, and tests both
 * the member type code and whether the member is the current user, using the member id stored in
 * PreferenceStore. Names of unregistered members get a trailing asterisk.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.Locale;

public class TeamTrackItemMember {

    /**
     * Status codes kept as strings: "1" for yes and "2" for no.
     */
    public interface TrackItemStatus {
        String YES = "1";
        String NO = "2";
    }

    public TeamTrackItemMember() {

    }

    /**
     * Copies identity and image fields from a Person and maps Person.id to accountId. Status,
     * notes, attachment and details stay null. The member must not be null.
     */
    public static TeamTrackItemMember getTeamTrackItemMember(Person member) {
        TeamTrackItemMember teamTrackItemMember = new TeamTrackItemMember();
        teamTrackItemMember.memberId = member.memberId;
        teamTrackItemMember.accountId = member.id;
        teamTrackItemMember.firstName = member.firstName;
        teamTrackItemMember.lastName = member.lastName;
        teamTrackItemMember.thumbnail = member.thumbnail;
        teamTrackItemMember.bigImage = member.bigImage;
        teamTrackItemMember.type = member.type;
        teamTrackItemMember.registered = member.registered;
        teamTrackItemMember.noImage = member.noImage;
        return teamTrackItemMember;
    }

    /**
     * Copies the identity fields plus details. Status, notes, attachment, validUntil and
     * userStatus are not copied, so they start null.
     */
    public TeamTrackItemMember(TeamTrackItemMember member) {
        memberId = member.memberId;
        accountId = member.accountId;
        firstName = member.firstName;
        lastName = member.lastName;
        thumbnail = member.thumbnail;
        bigImage = member.bigImage;
        type = member.type;
        registered = member.registered;
        noImage = member.noImage;
        details = member.details;
    }

    public String memberId;
    public String accountId;
    public String firstName;
    public String lastName;
    public String thumbnail;
    public String bigImage;
    public int type;
    public String status;
    public String notes;
    public Attachment attachment;
    public Long validUntil;
    public boolean registered;
    public boolean noImage;
    public String userStatus;
    public String details;

    /**
     * Trims first and last name and joins them with one space. A last name alone adds nothing,
     * because no first name means no text. For example " Ann " with "Lee", unregistered, gives
     * "Ann Lee*"; an empty first name gives "" with no asterisk.
     */
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                name.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                name.append(firstName.trim());
            }
        }

        if (!TextUtils.isEmpty(name.toString()) && !registered) {
            name.append("*");
        }
        return name.toString();
    }

    /**
     * Builds the name the same way, then adds the "  (you)" label before any asterisk, e.g. "Ann
     * Lee  (You)*". With no first name, the current user gets "  (You)", plus the asterisk when
     * unregistered, since the text is no longer empty.
     */
    public String getFullNameWithYouIndicator(String you) {
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                name.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                name.append(firstName.trim());
            }
        }

        if (isMemberIsYou()) {
            name.append("  (").append(you).append(")");
        }

        if (!TextUtils.isEmpty(name.toString()) && !registered) {
            name.append("*");
        }
        return name.toString();
    }

    /**
     * Works from getFullName, so the asterisk counts as text: "Ann Lee*" gives "AL", while an
     * unregistered first name alone, "Ann*", gives "A".
     */
    public String getInitialNameLetters() {

        StringBuilder name = new StringBuilder();
        String member_name = getFullName();
        if (!TextUtils.isEmpty(member_name)) {
            name.append(member_name.substring(0, 1).toUpperCase(Locale.getDefault()));
            String[] splitNames = member_name.split(" ");
            if (splitNames.length > 1 && !TextUtils.isEmpty(splitNames[1])) {
                name.append(splitNames[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return name.toString();
    }

    /**
     * Builds a Person from the identity fields, with accountId as Person.id. Type is set to 2
     * whatever this member's own type is.
     */
    public Person toPerson() {
        Person member = new Person();
        member.memberId = memberId;
        member.id = accountId;
        member.firstName = firstName;
        member.lastName = lastName;
        member.thumbnail = thumbnail;
        member.bigImage = bigImage;
        member.type = 2;
        member.registered = registered;
        member.noImage = noImage;
        return member;
    }

    /**
     * The four type checks test for 1, 2, 3 and 4; any other value makes all four return false.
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
     * Compares accountId, not memberId, with the stored member id, ignoring case. Either id being
     * empty gives false.
     */
    public boolean isMemberIsYou() {
        String account_id = PreferenceStore.getUserMemberId();
        return !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(account_id) && account_id.equalsIgnoreCase(accountId);
    }

}
