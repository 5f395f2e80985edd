/*
 * Request body carrying the list of sale items to add.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class AddSaleItemRequest {
    public ArrayList<AddSaleItem> items;
}
