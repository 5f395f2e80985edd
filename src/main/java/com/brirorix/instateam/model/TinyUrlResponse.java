/*
 * Status, shortened share link and any error from a link request.
 */
package com.brirorix.instateam.model;

public class TinyUrlResponse {
    public int status;
    public String shareLink;
    public ErrorResponse error;
}
