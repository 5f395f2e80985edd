/*
 * Mutable payment order for a team: the paying member, per-member entity amounts, the total and an
 * int payment method code. It also carries a payment token or a saved card or bank id, a save-card
 * flag, a landing page code, the currency symbol and a list of string maps called items.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;
import java.util.HashMap;

public class PayNowModel {

    public String teamId;
    public String memberId;
    public ArrayList<PayNowMember> members;
    public double amount;
    public int paymentMethod;
    public String paymentToken;
    public boolean saveCard;
    public String cardId;
    public String bankId;
    public int landingPage;
    public String currencySymbol;
    public ArrayList<HashMap<String,String>> items;

}
