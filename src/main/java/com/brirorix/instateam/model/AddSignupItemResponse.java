/*
 * Response that adds the signup item parameters to the common response fields.
 */
package com.brirorix.instateam.model;

public class AddSignupItemResponse extends CommonResponse {

    public SignupItemParams params;
}
