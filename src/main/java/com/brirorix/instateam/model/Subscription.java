/*
 * Describes one subscription item, the type carried by SubscriptionDetailResponse, with its
 * amounts, members, dates, payment details, invoices and an int status. status takes the
 * SubscriptionStatus codes. The two Resources-based methods turn the status into a label and a
 * colour, and isSubscriptionActive treats codes 1 and 2 as active. isPaymentGatewayIsPayPal walks
 * from paymentInfo down to its payee info.
 */
package com.brirorix.instateam.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.post.PaymentInfo;

import java.util.ArrayList;
import java.util.List;

public class Subscription {

    /**
     * The codes come in pairs. Each odd value is a plain state, and the next even value is the
     * same state with missing payments.
     */
    public interface SubscriptionStatus {
        int ACTIVE = 1;
        int ACTIVE_WITH_MISSING_PAYMENTS = 2;
        int INACTIVE = 3;
        int INACTIVE_WITH_MISSING_PAYMENTS = 4;
        int UNSUBSCRIBED = 5;
        int UNSUBSCRIBED_WITH_MISSING_PAYMENTS = 6;
    }

    public String id;
    public String name;
    public String category;
    public String description;
    public String customCategory;
    public boolean past;
    // 1 - 'Every Week'
    // 2 - 'By Weekly'
    // 3 - 'Monthly'
    // 4 - 'Half Yearly'
    // 5 - 'Yearly'
    public SubscriptionFrequency frequency;
    public double amount;
    public double dueAmount;
    public List<SubscriptionMember> members;
    public String memberId;

    public String startDate;
    public String endDate;
    public String teamId;
    public String teamName;
    public boolean inactive;
    public SubscriptionInactivePeriod inactivePeriod;
    public int status; // - SubscriptionStatus
    public String memberSubscriptionItemId;

    public Double discount;
    public Double discountPercentage;
    public Double discountedAmount;
    public PaymentCard card;
    public PaymentInfo paymentInfo;
    public ArrayList<Invoice> invoices;
    public String teamCode;
    public String endRemarks;

    /**
     * Starts the boxed discount fields at 0.0 rather than null. Unboxing them right after
     * construction therefore cannot throw.
     */
    public Subscription() {
        discount = 0.0d;
        discountPercentage = 0.0d;
        discountedAmount = 0.0d;
    }

    /**
     * Returns category when it is non-empty and otherwise customCategory. For example, category ""
     * with customCategory "Camp" gives "Camp".
     */
    public String getCategory() {
        return !TextUtils.isEmpty(category) ? category : customCategory;
    }

    /**
     * Returns null when no frequency is set. Otherwise it returns the frequency's name field as
     * received, not the localized getPrettyName.
     */
    public String getFrequencyName() {
        return frequency != null ? frequency.name : null;
    }

    /**
     * Any code outside 1 to 6, including an unset 0, shows the same inactive label as code 3.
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
     * Green only for 1 and orange for 2. Codes 3 through 6 are red, and any other value, such as
     * 0, gets the secondary text colour.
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
     * Returns the past flag as stored; no dates are compared.
     */
    public boolean isPastSubscription() {
        return this.past;
    }

    /**
     * Each link in the chain is null-checked, so a missing paymentInfo or payeeInfo yields false
     * instead of throwing.
     */
    public boolean isPaymentGatewayIsPayPal() {
        return paymentInfo != null
                && paymentInfo.payeeInfo != null
                && paymentInfo.payeeInfo.isPaymentGatewayIsPayPal();
    }

    /**
     * Active with missing payments still counts as active. Codes 3 to 6 and unknown codes do not.
     */
    public boolean isSubscriptionActive() {
        return status == SubscriptionStatus.ACTIVE || status == SubscriptionStatus.ACTIVE_WITH_MISSING_PAYMENTS;
    }
}
