/*
 * Fee calculation request listing item quantities, the payment method code and the schedule.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CalculateFeeSaleItemRequest {
    public ArrayList<CalculateFeeSaleItem> items;
    public int paymentMethod;
    public String scheduleId;
}
