/*
 * Request body listing the team IDs for a payment category request.
 */
package com.brirorix.instateam.model.post;

import java.util.ArrayList;

public class RequestPaymentCategory {

	public ArrayList<String> teamIds;

}
