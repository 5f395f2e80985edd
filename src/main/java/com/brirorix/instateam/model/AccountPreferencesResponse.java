/*
 * Response body that adds the account's preferences to the common response fields.
 */
package com.brirorix.instateam.model;

public class AccountPreferencesResponse extends CommonResponse{

    public AccountPreferences preferences;
}
