/*
 * Common response extended with the list of item categories.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ItemCategoryResponse extends CommonResponse {
    public ArrayList<ItemCategory> categories;
}
