/*
 * Reply holding fundraisers grouped by date, plus a single fundraiserId.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class FundraiserListResponse extends CommonResponse {
    public ArrayList<FundraisersByDate> fundraisersByDate;
    public String fundraiserId;
}
