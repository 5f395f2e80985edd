/*
 * Describes a payable team item and its payment state: price, discounts, running totals, payments,
 * members, category, frequency and nested items. Both constructors start quantity at -1. The copy
 * constructor then overwrites it with the source's quantity. The no-argument constructor zeroes
 * the boxed discount and discountPercentage, while the copy constructor takes them from the source
 * as they are, null included.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.model.post.PaymentInfo;

import java.util.ArrayList;

public class TeamItem {
    public String name;
    public String paymentItemId;
    public String memberPaymentItemId;
    public String dueDate;
    public String dueText;
    public String startDate;
    public String endDate;
    public String teamId;

    public Attachment attachment;
    public String notes;
    public String memberNotes;
    public ImageUrl bigImage;
    public ImageUrl thumbnail;
    public double price;
    public Double discount;
    public Double discountPercentage;
    public double discountedPrice;
    public ArrayList<MemberPayment> payments;

    /**
     * Transient, so any serializer that honours the modifier skips it. It is also the one field
     * the copy constructor does not copy, so a copy always starts unselected.
     */
    public transient boolean isSelected;
    public double dueAmount = 0d;
    public double totalDue;
    public double totalCredit;
    public double totalRemaining;
    public double totalReceived;

    public int quantity;
    public boolean deleteImage;
    public boolean deleteAttachment;
    public ArrayList<Person> members;

    public String category;
    public String customCategory;
    public PaymentInfo paymentInfo;

    public ItemFrequency frequency;
    public ArrayList<TeamItem> items;
    public PaymentCard card;
    public Integer customFrequency;
    public String reminderStartDate;

    /**
     * Sets quantity to -1 and both boxed discounts to zero. discountedPrice and the totals are
     * primitives and start at 0.0.
     */
    public TeamItem() {
        this.quantity = -1;
        discount = 0d;
        discountPercentage = 0d;
    }

    /**
     * Shallow copy. members, payments, items, attachment, the images, paymentInfo, frequency and
     * card are shared with the source, so editing the copy's payments list edits the original's
     * list too.
     */
    public TeamItem(TeamItem item) {
        this.quantity = -1;
        this.name = item.name;
        this.paymentItemId = item.paymentItemId;
        this.memberPaymentItemId = item.memberPaymentItemId;
        this.dueDate = item.dueDate;
        this.dueText = item.dueText;
        this.teamId = item.teamId;
        this.attachment = item.attachment;
        this.notes = item.notes;
        this.memberNotes = item.memberNotes;
        this.bigImage = item.bigImage;
        this.thumbnail = item.thumbnail;
        this.price = item.price;
        this.discountedPrice = item.discountedPrice;
        this.dueAmount = item.dueAmount;
        this.totalDue = item.totalDue;
        this.totalCredit = item.totalCredit;
        this.totalRemaining = item.totalRemaining;
        this.totalReceived = item.totalReceived;
        this.quantity = item.quantity;
        this.members = item.members;
        this.payments = item.payments;
        this.deleteImage = item.deleteImage;
        this.deleteAttachment = item.deleteAttachment;
        this.paymentInfo = item.paymentInfo;
        this.reminderStartDate = item.reminderStartDate;
        this.category = item.category;
        this.customCategory = item.customCategory;
        this.frequency = item.frequency;
        this.customFrequency = item.customFrequency;
        this.endDate = item.endDate;
        this.startDate = item.startDate;
        this.items = item.items;
        this.discount = item.discount;
        this.discountPercentage = item.discountPercentage;
        this.card = item.card;
    }


}
