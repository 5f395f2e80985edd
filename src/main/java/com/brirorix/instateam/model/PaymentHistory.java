/*
 * One transaction in a payment history, with payer, team, entity and card details. Helpers map its
 * byte status and type codes to color and string resource ids. Status 1 is success, 2 is failed
 * and 3 is pending; type 1 is money in and 2 is money out.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.R;

public class PaymentHistory {
    public String groupId;
    public String transactionId;
    public String entityId;
    public String entityName;

    public String teamId;

    public String teamCode;
    public String teamName;

    public String thumbnail;
    public String currencySymbol;
    public String firstName;
    public String lastName;
    public String cardLast4;
    public double amount;
    public String email;
    public String teamThumbnail;
    public String displayName;
    public String brand;
    public boolean noImage;
    public byte status;
    public byte type;
    public String entityType;

    public PaymentHistory(){
    }

    /**
     * Copies most fields from model. teamId and teamThumbnail are not copied and stay null in the
     * new object.
     */
    public PaymentHistory(PaymentHistory model){
        this.groupId = model.groupId;
        this.transactionId = model.transactionId;
        this.entityId = model.entityId;
        this.entityName = model.entityName;
        this.currencySymbol = model.currencySymbol;
        this.firstName = model.firstName;
        this.lastName = model.lastName;
        this.thumbnail = model.thumbnail;
        this.teamName = model.teamName;
        this.teamCode = model.teamCode;
        this.cardLast4 = model.cardLast4;
        this.amount = model.amount;
        this.status = model.status;
        this.type = model.type;
        this.entityType = model.entityType;
        this.noImage = model.noImage;
        this.displayName = model.displayName;
        this.email = model.email;
        this.brand = model.brand;
    }

    public interface TransectionStatus{
        byte SUCCESS = 1;
        byte FAILED = 2;
        byte PENDING = 3;
    }

    public interface TransectionType{
        byte IN = 1;
        byte OUT = 2;
    }

    /**
     * Only FAILED and SUCCESS get their own colors; PENDING, the unset value 0 or any other code
     * all show orange.
     */
    public int getTransectionStatusColorId(){
        if(status == TransectionStatus.FAILED){
            return R.color.red_cross_color;
        }else if(status== TransectionStatus.SUCCESS){
            return R.color.green;
        }else{
            return R.color.orange;
        }
    }

    /**
     * Uses the same three-way split as the color, so anything other than FAILED or SUCCESS reads
     * as pending.
     */
    public int getTransectionStatusResId(){
        if(status == TransectionStatus.FAILED){
            return R.string.failed;
        }else if(status== TransectionStatus.SUCCESS){
            return R.string.success;
        }else{
            return R.string.label_pending;
        }
    }

    public boolean isTransactionTypeIn(){
        return this.type == TransectionType.IN;
    }

    /**
     * A failed transaction gets the neutral "for" label whatever its type. Otherwise type IN gives
     * the received label, and any other type, including 0, gives the paid label.
     */
    public int getTransectionTypeResId(){
        if(status == TransectionStatus.FAILED){
            return R.string.for_label;
        }else{
            return this.type == TransectionType.IN ? R.string.received_for : R.string.paid_for;
        }
    }

    /**
     * Compares entityType exactly and case-sensitively: "paymentitem" maps to the team initial,
     * "event" to the event initial, and anything else to the item initial. entityType must be
     * non-null, because equals is called on it.
     */
    public int getEntityResId() {
        if(entityType.equals("paymentitem"))
        return R.string.team_init_small;
        else if(entityType.equals("event"))
        return R.string.event_init_small;
        else return R.string.item_init_small;
    }
}
