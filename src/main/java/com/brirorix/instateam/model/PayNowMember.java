/*
 * Groups the PayNowEntity amounts to be paid under one member id.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PayNowMember {

    public String id;
    public List<PayNowEntity> entities;
}
