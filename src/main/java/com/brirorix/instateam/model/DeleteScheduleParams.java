/*
 * Holds the pivotDate string that a schedule delete reply returns.
 */
package com.brirorix.instateam.model;

public class DeleteScheduleParams {
    public String pivotDate;
}
