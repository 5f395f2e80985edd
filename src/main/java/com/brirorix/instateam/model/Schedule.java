/*
 * Holds one scheduled team event: team, venue, times, attendance, signups, score, payment, people
 * lists and many flags. It also defines byte codes for admin attendance and going replies, and int
 * codes for user roles. Helpers map those codes to equality checks and to string resources.
 * getAttendanceNameResId depends on the past flag, and isMatchType needs a Context to read
 * localized type labels.
 */
package com.brirorix.instateam.model;

import android.content.Context;

import com.brirorix.instateam.R;

import java.util.ArrayList;
import java.util.List;

public class Schedule {

    public String teamId;
    public String teamName;
    public String teamCategory;
    public boolean live;
    public String sport;
    public String teamImageUrl;
    /* team image url for large icon */
    public String teamBigImageUrl;
    public String thumbnail;
    public String bigImage;
    public String type;
    public Venue venue;
    public String startDate;
    public String endDate;
    public String startTime;
    public String endTime;
    public String heading1;
    public String heading2;
    public String date;
    public int privilege;
    public int duration;
    public String otherId;
    public String checkedIn;
    public String playerId;
    public int attendance;
    public boolean customStart;
    public boolean favourite;
    public String timezone;
    public String description;
    public boolean current;
    public String notes;
    public String notesAttachmentUrl;
    public WebLinkInfo notesWeblink;
    public boolean addScore;
    public String publicUrl;
    public String scheduleId;
    public String eventThumbnail;
    public String eventBigImage;

    public boolean hasItemsToSignup;
    public int signupItemsCount;
    public int signupItemsVolunteered;
    public boolean signupClosed;
    public int saleItemsCount;
    public int volunteerHours;

    public boolean attendanceLocked;
    public int attendanceLockDuration;
    public int attendanceTimeRemaining;
    public int attendanceStatus;

    /*Time for event Arrival*/
    public String arrivalTime;
    /*Time for event Departure*/
    public String departureTime;

    public String coachId;

    /* play live updates*/
    public boolean liveUpdates;

    public int guestsCount;

    public ArrayList<ChildrenAttendance> childrenAttendance;
    /* Score Module Information*/
    public TeamScore score;

    public boolean paidEvent;
    public PaidEventPaymentAccount paymentInfo;
    public boolean memberOnly;

    public boolean follower;

    public String scheduleName;
    public String repeat;
    public int poolingCount;
    public boolean pooling;
    public ArrayList<String> poolingTransports;
    public boolean volunteerOnly;
    public int inviteesCount;
    public ArrayList<String> invitees;
    public String displayDate;
    public boolean today;
    public boolean past;
    public boolean paid;
    public boolean repeats;
    public WebLinkInfo adminNotesWeblink;
    /**
     * A boxed Boolean, so null stays distinct from false.
     */
    public Boolean refreshmentVolunteer;
    public ArrayList<RefreshmentVolunteer> refreshmentVolunteers;
    public String parentId;
    public String memberId;
    public String dismissalTime;
    public boolean admin;
    public int memberType;
    public boolean manager;
    public List<Person> coaches;
    public List<Person> players;
    public List<Person> parents;
    public List<Person> others;
    public String adminNotes;
    public String adminNotesAttachmentUrl;

    public boolean readOnly;
    public int remindBeforeDays;
    public boolean publicEvent;
    public boolean active;
    public boolean tfaEnabled;
    public String opponentTeamName;
    public ArrayList<String> opponentTeams;
    public String locationName;
    public String startType;
    public double lat;
    public double lon;
    public String location;

   /**
    * Codes for attendance marked by an admin: none, present or absent.
    */
   public interface AdminAttendance {
       byte NONE = 0;
       byte PRESENT = 1;
       byte ABSENT = 2;
   }

    /**
     * Reply codes for whether a member will attend. NONE is 3, not 0, so a code left at zero reads
     * as MAY_BE.
     */
    public interface GoingType {
        byte MAY_BE = 0;
        byte GOING = 1;
        byte NOT_GOING = 2;
        byte NONE = 3;
    }

    /**
     * Role codes used by the static isMember, isAdmin, isManager and isOwner helpers, each an
     * exact equality test.
     */
    public interface UserRole {
        int MEMBER = 0;
        int ADMIN = 1;
        int MANAGER = 2;
        int OWNER = 3;
    }

    public static boolean isMember(int role) {
        return role == UserRole.MEMBER;
    }

    public static boolean isAdmin(int role) {
        return role == UserRole.ADMIN;
    }

    public static boolean isManager(int role) {
        return role == UserRole.MANAGER;
    }

    public static boolean isOwner(int role) {
        return role == UserRole.OWNER;
    }

    /**
     * For past events, GOING reads as present and NOT_GOING as absent, while MAY_BE, NONE and any
     * other code read as not set. For upcoming events, MAY_BE gets its own label and only NONE or
     * unknown codes read as not set. For example, past true with goingType 0 returns
     * R.string.not_set.
     */
    public int getAttendanceNameResId(int goingType) {
        if (past) {
            if (goingType == GoingType.GOING) {
                return R.string.present_caps;
            } else if (goingType == GoingType.NOT_GOING) {
                return R.string.absent_caps;
            } else {
                return R.string.not_set;
            }
        } else {
            if (goingType == GoingType.GOING) {
                return R.string.going;
            } else if (goingType == GoingType.MAY_BE) {
                return R.string.maybe;
            } else if (goingType == GoingType.NOT_GOING) {
                return R.string.not_going;
            } else {
                return R.string.not_set;
            }
        }
    }

    /**
     * Compares type, ignoring case, with the localized away and home game labels, so the result
     * depends on the app's current language. A null type gives false.
     */
    public boolean isMatchType(Context context) {
        return type != null && (type.equalsIgnoreCase(context.getString(R.string.away_game)) || type.equalsIgnoreCase(context.getString(R.string.home_game)));
    }

    /**
     * Returns only the paidEvent field; the separate paid field is not read.
     */
    public boolean isPaidEvent() {
        return paidEvent;
    }
}
