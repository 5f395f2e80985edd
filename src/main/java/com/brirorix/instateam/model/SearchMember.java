/*
 * Holds a member found by search, with an optional Ticket and a selection flag. It builds a
 * display name and initials that are never empty.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import java.util.Locale;

public class SearchMember {
    public String id;
    public String firstName;
    public String lastName;
    public String email;
    public Ticket  ticket;
    public boolean isSelected;

    /**
     * Falls back to "Member" when there is no first name or the trimmed first name is empty. A
     * last name on its own is not shown.
     */
    public String getFullName() {
        StringBuilder fullName = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                fullName.append(firstName.trim()).append(" ").append(lastName.trim());
            } else {
                fullName.append(firstName.trim());
            }
        } if (TextUtils.isEmpty(fullName)) {
            fullName.append("Member");
        }
        return  fullName.toString();
    }

    /**
     * Builds on getFullName, so a member without a name gives "M", and "Ann Lee" gives "AL".
     */
    public String getInitialNameLetters(){
        StringBuilder initialLetters =new StringBuilder();
        String fullName = getFullName();
        if(!TextUtils.isEmpty(fullName)){
            initialLetters.append(fullName.substring(0,1).toUpperCase(Locale.getDefault()));
            String[] splitFullName = fullName.split(" ");
            if(splitFullName.length>1 && !TextUtils.isEmpty(splitFullName[1])){
                initialLetters.append(splitFullName[1].substring(0,1).toUpperCase(Locale.getDefault()));
            }
        }
        return initialLetters.toString();
    }
}
