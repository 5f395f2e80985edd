/*
 * Request body listing weblink strings for a fundraiser.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class FundraiserWebLinksRequest {
    public ArrayList<String> weblinks;
}
