/*
 * Response listing track item category names as plain strings.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TrackItemCategoryListResponse extends CommonResponse {
    public ArrayList<String> categories;
}
