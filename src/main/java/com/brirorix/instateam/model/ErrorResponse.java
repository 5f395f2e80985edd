/*
 * Error detail carried in CommonResponse: a numeric code and the message text.
 */
package com.brirorix.instateam.model;

public class ErrorResponse {
    public int code;
    public String msg;
}
