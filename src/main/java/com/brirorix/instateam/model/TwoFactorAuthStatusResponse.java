/*
 * Response telling whether two-factor authentication is turned on.
 */
package com.brirorix.instateam.model;

public class TwoFactorAuthStatusResponse extends CommonResponse {
    public boolean tfaEnabled;
}
