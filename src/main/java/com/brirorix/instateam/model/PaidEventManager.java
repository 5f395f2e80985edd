/*
 * Package-private pair of id and email for one event manager; the fields are package-private too,
 * so only this package reads them.
 */
package com.brirorix.instateam.model;

class PaidEventManager {
    String id;
    String email;

    public PaidEventManager() {}
}
