/*
 * Reply listing Guest entries alongside the common status and error.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class GuestListResponse extends CommonResponse {
    public ArrayList<Guest> guests;

}
