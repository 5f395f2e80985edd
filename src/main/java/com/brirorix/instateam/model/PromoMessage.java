/*
 * Holds a promo message's type and content text.
 */
package com.brirorix.instateam.model;

public class PromoMessage {
    public String type;
    public String content;
}
