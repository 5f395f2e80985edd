/*
 * Common response extended with a member's family details.
 */
package com.brirorix.instateam.model;

public class MemberDetailResponse extends CommonResponse {
    public MemberFamilyDetails details;
}
