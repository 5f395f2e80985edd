/*
 * Extends CommonResponse with the list of payment methods.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PaymentMethodResponse extends CommonResponse {

    public ArrayList<PaymentMethod> methods;
}
