package com.brirorix.instateam.model;

import android.text.TextUtils;

/**
 * A guest a member brings to an event, known by first and last name only.
 */
public class Guest {

    public String firstName;
    public String lastName;

    /** First and last name joined by a space; either part may be missing. */
    public String getFullName() {
        StringBuilder fullName = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            fullName.append(firstName.trim());
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (fullName.length() > 0) {
                fullName.append(" ");
            }
            fullName.append(lastName.trim());
        }
        return fullName.toString();
    }
}
