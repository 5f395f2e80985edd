/*
 * An organization's name, address and phone as plain strings.
 */
package com.brirorix.instateam.model;

public class OrganizationInformation {
    public String name;
    public String address;
    public String phone;
}
