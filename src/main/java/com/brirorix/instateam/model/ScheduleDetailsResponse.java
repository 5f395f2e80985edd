/*
 * Response wrapping a single Schedule with its details.
 */
package com.brirorix.instateam.model;

public class ScheduleDetailsResponse extends CommonResponse {
    public Schedule schedule;
}
