/*
 * Request body listing image ids for a fundraiser.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class FundraiserImagesRequest {
    public ArrayList<String> imageIds;
}
