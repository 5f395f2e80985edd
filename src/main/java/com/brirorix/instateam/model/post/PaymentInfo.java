/*
 * Payment setup for a payee: the payee account, the accepted payment methods and fee settings,
 * with Gson conversion to and from JSON. Each fee getter scans paymentMethods and returns the
 * largest non-null value of one fee field. It returns 0.0 when the list is null, empty or has no
 * such value.
 */
package com.brirorix.instateam.model.post;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.PaymentMethod;

import java.util.ArrayList;

public class PaymentInfo {
	public PayeeAccount payeeInfo;
	public ArrayList<PaymentMethod> paymentMethods;
	public Double convenienceFee;
	public boolean memberProcessingFee;

	/**
	 * Starts at 0.0, so negative fees never win. For example, fees 1.5, null and 2.0 give 2.0.
	 */
	public double getMaxProcessingFees() {
		double fee = 0.0;
		if (paymentMethods != null && !paymentMethods.isEmpty()) {
			for (PaymentMethod m : paymentMethods) {
				if (m != null) {
					if (m.convenienceFee != null && m.convenienceFee > fee) {
						fee = m.convenienceFee;
					}
				}
			}
		}
		return fee;
	}

	/**
	 * Same scan as the other fee getters, over gatewayFee.
	 */
	public double getGatewayFee() {
		double fee = 0.0;
		if (paymentMethods != null && !paymentMethods.isEmpty()) {
			for (PaymentMethod m : paymentMethods) {
				if (m != null) {
					if (m.gatewayFee != null && m.gatewayFee > fee) {
						fee = m.gatewayFee;
					}
				}
			}
		}
		return fee;
	}

	public int getProcessingFeePayByMemberStatusResId() {
		// Maps the member-pays-fee flag to a yes or no string resource.
		return memberProcessingFee ? R.string.yes : R.string.no;
	}

	public boolean isNoPaymentAccountsAssociated() {
		// A missing payee account counts as no payment account set up.
		return payeeInfo == null;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	/**
	 * Leaves this object unchanged and returns a new instance parsed from the string.
	 */
	public PaymentInfo fromJson(String jsonString) {
		return new Gson().fromJson(jsonString, PaymentInfo.class);
	}

	/**
	 * Same scan as the other fee getters, over applicationFee.
	 */
	public double getApplicationFee() {
		double fee = 0.0;
		if (paymentMethods != null && !paymentMethods.isEmpty()) {
			for (PaymentMethod m : paymentMethods) {
				if (m != null) {
					if (m.applicationFee != null && m.applicationFee > fee) {
						fee = m.applicationFee;
					}
				}
			}
		}
		return fee;
	}

}
