/*
 * Request parameter naming a single signup item by its id.
 */
package com.brirorix.instateam.model;

public class SignupItemParams {
    public String signupItemId;
}
