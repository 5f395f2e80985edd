/*
 * Request body for buying tickets: count, amount, card or payment token and method, buyer details
 * and a save-card flag.
 */
package com.brirorix.instateam.model.post;

public class BuyTicketRequestModel {

	public int ticketCount;
	public double amount;
	public String cardId;
	public String firstName;
	public String lastName;
	public String paymentToken;
	public String paymentMethod;
	public String email;
	public boolean saveCard;
	public String mCurrencySymbol;
}
