/*
 * Response carrying a single triggers flag alongside the common fields.
 */
package com.brirorix.instateam.model;

public class ScheduleRuleResponse extends CommonResponse {
    public boolean triggers;
}
