/*
 * Response carrying a promo message text and its type.
 */
package com.brirorix.instateam.model;

public class PromoMsgResponse extends CommonResponse {
    public String message;
    public String type;
}
