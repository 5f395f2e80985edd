/*
 * Carries one member's name, email, payment date, method, ticket count and amount for a request.
 */
package com.brirorix.instateam.model;

public class RequestMember {
    public String firstName;
    public String email;
    public String lastName;
    public String paymentDate;
    public String paymentMethod;
    public int ticketCount;
    public String amount;

    public RequestMember() {
    }

    /**
     * The parameter order differs from the field order. Callers pass firstName, lastName, email,
     * paymentDate, paymentMethod, ticketCount and amount, in that order.
     */
    public RequestMember(String firstName, String lastName, String email, String paymentDate, String paymentMethod, int ticketCount, String amount) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.ticketCount = ticketCount;
        this.paymentMethod = paymentMethod;
        this.paymentDate = paymentDate;
        this.amount = amount;
    }
}
