/*
 * Wraps one ticket code for a send request body.
 */
package com.brirorix.instateam.model;

public class SendTicket {
    public String code;

    public SendTicket(String code) {
        this.code = code;
    }
}
