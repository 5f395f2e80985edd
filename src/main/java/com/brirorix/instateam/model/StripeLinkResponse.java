/*
 * Response that carries a list of payee accounts under users, alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class StripeLinkResponse extends CommonResponse {
    public ArrayList<PayeeAccount> users;
}
