/*
 * Extends CommonResponse with the payee accounts, held in a field named users.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PaymentAccountsResponse extends CommonResponse{

    public List<PayeeAccount> users;
}
