/*
 * Common response extended with signup items and a default message.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ItemsToSignupResponse extends CommonResponse {
    public String defaultMsg;
    public ArrayList<SignupItem> signupItems;
}
