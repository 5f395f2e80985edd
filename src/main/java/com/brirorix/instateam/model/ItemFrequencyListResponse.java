/*
 * Common response extended with the list of item frequencies.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ItemFrequencyListResponse extends CommonResponse {
    public ArrayList<ItemFrequency> frequencies;
}
