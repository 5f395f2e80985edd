/*
 * Extends Person with a member's subscription state: amounts, an int status, related subscription
 * items and a payment card. status uses the Subscription.SubscriptionStatus codes. The label,
 * colour and active checks repeat the ones in Subscription case for case, so the two classes agree
 * only if they are changed together.
 */
package com.brirorix.instateam.model;

import android.content.res.Resources;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Subscription.SubscriptionStatus;

import java.util.ArrayList;

public class SubscriptionMember extends Person {

//status:
//1 - active
//2 - active with missing payments
//3 - inactive
//4 - inactive with missing payments
//5 - unsubscribed
//6 - unsubscribed with missing payments

    public String parentNames;
    public String playerNames;
    public Double amount;
    public int status;
    public String memberSubscriptionItemId;
    public Double discountedAmount;
    public ArrayList<Subscription> subscriptionItems;
    public PaymentCard card;

    /**
     * Builds on an existing Person through super(p). It then starts amount and discountedAmount at
     * zero instead of null, and status at INACTIVE (3), so a new member shows as inactive until a
     * status is assigned.
     */
    public SubscriptionMember(Person p) {
        super(p);
        this.amount = 0d;
        this.discountedAmount = 0d;
        this.status = SubscriptionStatus.INACTIVE;
    }

    /**
     * Codes outside 1 to 6, including 0, fall back to the inactive label used for code 3.
     */
    public String getSubscriptionStatus(Resources res) {

        switch (status) {

            case SubscriptionStatus.ACTIVE:
                return res.getString(R.string.active);
            case SubscriptionStatus.ACTIVE_WITH_MISSING_PAYMENTS:
                return res.getString(R.string.active_missing);
            case SubscriptionStatus.INACTIVE:
                return res.getString(R.string.inactive);
            case SubscriptionStatus.INACTIVE_WITH_MISSING_PAYMENTS:
                return res.getString(R.string.inactive_missing);
            case SubscriptionStatus.UNSUBSCRIBED:
                return res.getString(R.string.unsubscribed);
            case SubscriptionStatus.UNSUBSCRIBED_WITH_MISSING_PAYMENTS:
                return res.getString(R.string.unsubscribed_with_missing_payments);
            default:
                return res.getString(R.string.inactive);
        }

    }

    /**
     * Green for 1 and orange for 2. Codes 3 to 6 are red, and anything else gets the secondary
     * text colour.
     */
    public int getSubscriptionStatusColorCode(Resources res) {

        switch (status) {

            case SubscriptionStatus.ACTIVE:
                return res.getColor(R.color.green);
            case SubscriptionStatus.ACTIVE_WITH_MISSING_PAYMENTS:
                return res.getColor(R.color.orange);
            case SubscriptionStatus.INACTIVE:
                return res.getColor(R.color.red);
            case SubscriptionStatus.INACTIVE_WITH_MISSING_PAYMENTS:
                return res.getColor(R.color.red);
            case SubscriptionStatus.UNSUBSCRIBED:
                return res.getColor(R.color.red);
            case SubscriptionStatus.UNSUBSCRIBED_WITH_MISSING_PAYMENTS:
                return res.getColor(R.color.red);
            default:
                return res.getColor(R.color.secondary_text);
        }

    }

    /**
     * True only for codes 1 and 2, so an active member with missing payments still counts as
     * active.
     */
    public boolean isSubscriptionActive() {
        return status == SubscriptionStatus.ACTIVE || status == SubscriptionStatus.ACTIVE_WITH_MISSING_PAYMENTS;
    }

}
