/*
 * Reply carrying one payload string with the common status.
 */
package com.brirorix.instateam.model;

public class InHouseCustomAdResponse extends CommonResponse {
    public String payload;

}
