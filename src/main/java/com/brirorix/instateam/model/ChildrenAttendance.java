/*
 * One child's attendance record. The attendance code holds the going answer and attendanceStatus
 * holds present or absent, and each check below compares one code with a fixed number.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import java.util.Locale;

public class ChildrenAttendance {

    public String memberId;
    public String accountId;
    public String firstName;
    public String lastName;
    public String thumbnail;
    public boolean noImage;
    public int attendance;
    public int attendanceStatus;

    /**
     * Codes 1 and 2 map to present and absent; any other value makes both checks false.
     */
    public boolean isPresent(){
        return this.attendanceStatus == 1;
    }

    public boolean isAbsent(){
        return this.attendanceStatus == 2;
    }

    /**
     * Going codes are 1 yes, 2 no, 3 none and 0 maybe, so a default 0 reads as maybe.
     */
    public boolean isGoingStatusYes(){
        return this.attendance == 1;
    }

    public boolean isGoingStatusNo(){
        return this.attendance == 2;
    }

    public boolean isGoingStatusNone(){
        return this.attendance == 3;
    }

    public boolean isGoingStatusMayBe(){
        return this.attendance == 0;
    }

    /**
     * Joins firstName, a space and lastName (or "" if null), then takes the first letter and the
     * first letter of the second space-separated token, uppercased. "ann" and "lee" give "AL", and
     * a null lastName gives "A". An empty firstName gives "".
     */
    public String getInitialNameLetters(){

        String initialNameLetters = "";

        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(firstName)) {
            StringBuilder fullNameBuilder = new StringBuilder();
            fullNameBuilder.append(firstName).append(" ").append(lastName == null ? "" : lastName);
            initialNameLetters = fullNameBuilder.toString().substring(0, 1).toUpperCase(Locale.getDefault());
            String[] split = fullNameBuilder.toString().split(" ");
            if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                initialNameLetters = initialNameLetters + split[1].substring(0, 1).toUpperCase(Locale.getDefault());
            }
        }
        return initialNameLetters;
    }
}
