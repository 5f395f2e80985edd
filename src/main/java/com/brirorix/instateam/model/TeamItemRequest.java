/*
 * Holds the fields of a team payment item in request form, either empty or copied from a TeamItem.
 * A null TeamItem leaves every field at its default.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.model.post.PaymentInfoRequest;

import java.util.ArrayList;

public class TeamItemRequest {
    public String paymentItemId;
    public String name;
    public String dueDate;
    public String teamId;
    public String notes;
    public double price;
    public String reminderStartDate;
    public String category;
    public String customCategory;
    public String endDate;
    public String startDate;
    public ArrayList<Person> members;
    public PaymentInfoRequest paymentInfo;
    public Integer frequency;
    public Integer customFrequency;
    public boolean deleteImage;
    public boolean deleteAttachment;

    public TeamItemRequest() {
    }

    /**
     * Copies each field from the item when it is not null. Otherwise the object stays as the
     * no-argument constructor leaves it: null references, zero price and false flags.
     */
    public TeamItemRequest(TeamItem item) {
        if (null != item) {
            paymentItemId = item.paymentItemId;
            name = item.name;
            dueDate = item.dueDate;
            teamId = item.teamId;
            notes = item.notes;
            price = item.price;
            reminderStartDate = item.reminderStartDate;
            category = item.category;
            customCategory = item.customCategory;
            endDate = item.endDate;
            startDate = item.startDate;
            // The same list object as the item's, so changes to either list show in both.
            members = item.members;
            // Reduces the frequency object to its integer code; the Integer type lets the field
            // stay null when the item has no frequency.
            frequency = null != item.frequency ? item.frequency.code : null;
            customFrequency = item.customFrequency;
            // Wraps the payment info in a new PaymentInfoRequest instead of sharing it; null stays
            // null.
            paymentInfo = null != item.paymentInfo ? new PaymentInfoRequest(item.paymentInfo) : null;
            paymentItemId = item.paymentItemId;
            deleteImage = item.deleteImage;
            deleteAttachment = item.deleteAttachment;
        }
    }
}
