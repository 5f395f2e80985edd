/*
 * One previewed invoice: its display name and an inactive flag.
 */
package com.brirorix.instateam.model;

public class InvoiceTentative {

    public boolean inactive;
    public String displayName;
}
