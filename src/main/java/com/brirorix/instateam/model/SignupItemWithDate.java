/*
 * Groups SignupItem entries under one date string.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SignupItemWithDate {
    public String date;
    public ArrayList<SignupItem> signupItems;
}
