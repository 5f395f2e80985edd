/*
 * Response listing sale items for an event, with the currency symbol to show.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SaleItemListResponse extends CommonResponse {
    public String eventId;
    public String currencySymbol;
    public ArrayList<SaleItem> items;
}
