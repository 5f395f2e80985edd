/*
 * Names a payee account and PayPal id to link with the listed schedule ids.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PayPalEventConnectRequest {

    public List<String> scheduleIds;
    public String payeeAccountId;
    public String paypalId;
}
