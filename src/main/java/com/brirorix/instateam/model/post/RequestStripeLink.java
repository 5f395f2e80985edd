/*
 * Request body linking a payee account, by type and ID, to teams with an authorization code.
 */
package com.brirorix.instateam.model.post;

import java.util.ArrayList;

public class RequestStripeLink {

	public int payeeAccountType;
	public String payeeAccountId;
	public ArrayList<String> teamIds;
	public String authorizationCode;

}
