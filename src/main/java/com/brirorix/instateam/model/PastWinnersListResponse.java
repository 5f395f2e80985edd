/*
 * Extends CommonResponse with the list of past winner entries.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PastWinnersListResponse extends CommonResponse {
    public ArrayList<PastWinOffer> spWinners;
}
