/*
 * Package-private minimal event summary of id, name, location and a past flag, with a no-argument
 * constructor.
 */
package com.brirorix.instateam.model;

class PaidEventCommon {
    public String id;
    public String name;
    public String location;
    public boolean past;

    public PaidEventCommon() {}
}
