/*
 * Request body built from a PaymentInfo. It copies the payee account and member-fee flag, and
 * replaces the payment method objects with the integer constants from
 * PaymentMethod.getPaymentMethodConstantArray.
 */
package com.brirorix.instateam.model.post;

import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.PaymentMethod;

import java.util.ArrayList;

public class PaymentInfoRequest {
	public PayeeAccount payeeInfo;
	public ArrayList<Integer> paymentMethods;
	public boolean memberProcessingFee;

	public PaymentInfoRequest() {

	}

	/**
	 * A null info leaves every field at its default, and a null method list leaves paymentMethods
	 * null.
	 */
	public PaymentInfoRequest(PaymentInfo info) {
		if (info != null) {
			this.payeeInfo = info.payeeInfo;
			this.memberProcessingFee = info.memberProcessingFee;
			if (info.paymentMethods != null) {
				this.paymentMethods = PaymentMethod
						.getPaymentMethodConstantArray(info.paymentMethods);
			}
		}
	}
}
