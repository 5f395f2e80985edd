/*
 * Response listing SignupItem entries.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SignupItemListResponse extends CommonResponse {
    public ArrayList<SignupItem> signupItems;
}
