/*
 * Previews the tentative invoices for a frequency and date range, plus any inactive period.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class InvoicePreview {

    public int frequency;
    public String startDate;
    public String endDate;
    public SubscriptionInactivePeriod inactivePeriod;
    public ArrayList<InvoiceTentative> invoices;
}
