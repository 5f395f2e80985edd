/*
 * Pairs an entity id with a boxed amount; the no-argument constructor leaves both null.
 */
package com.brirorix.instateam.model;

public class PayNowEntity {

    public String id;
    public Double amount;

    public PayNowEntity(){

    }

    public PayNowEntity(String id, Double amount) {
        this.id = id;
        this.amount = amount;
    }
}
