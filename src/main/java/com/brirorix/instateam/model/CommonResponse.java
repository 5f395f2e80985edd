/*
 * Base reply shape with a numeric status and an optional error, extended by the other responses.
 */
package com.brirorix.instateam.model;

public class CommonResponse {
    public int status;
    public ErrorResponse error;
}
