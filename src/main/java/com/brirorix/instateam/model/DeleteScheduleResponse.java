/*
 * Schedule delete reply: common status plus DeleteScheduleParams.
 */
package com.brirorix.instateam.model;

public class DeleteScheduleResponse extends CommonResponse {
    public DeleteScheduleParams params;
}
