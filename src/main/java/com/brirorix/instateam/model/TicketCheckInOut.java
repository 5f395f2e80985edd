/*
 * A ticket code and a count, set together by the two-argument constructor.
 */
package com.brirorix.instateam.model;

public class TicketCheckInOut {
    public String code;
    public int count;

    public TicketCheckInOut() {

    }

    public TicketCheckInOut(String _code, int _count) {
        code = _code;
        count = _count;
    }
}
