/*
 * Common response with an organization's name, address and phone.
 */
package com.brirorix.instateam.model;

public class OrganizationInfoResponse extends CommonResponse {

    public String orgName;
    public String orgAddress;
    public String orgPhone;
}
