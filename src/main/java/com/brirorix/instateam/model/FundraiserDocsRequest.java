/*
 * Request body listing document ids for a fundraiser.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class FundraiserDocsRequest {
    public ArrayList<String> documentIds;
}
