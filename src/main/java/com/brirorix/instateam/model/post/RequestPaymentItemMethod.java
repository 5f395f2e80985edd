/*
 * Request body with an amount, member-fee flag, payment entity, team IDs and a nullable mode.
 */
package com.brirorix.instateam.model.post;

import java.util.ArrayList;

public class RequestPaymentItemMethod {
	public double amount;
	public boolean memberProcessingFee;
	public String paymentEntity;
	@SuppressWarnings("unused")
	public ArrayList<String> teamIds;
	public Integer mode;
}
