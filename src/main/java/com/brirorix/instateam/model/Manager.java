/*
 * Package-private holder for a manager's email and id.
 */
package com.brirorix.instateam.model;

class Manager {
    String email;
    String id;

    public Manager() {
    }
}
