/*
 * Response carrying an invoice preview.
 */
package com.brirorix.instateam.model;

public class TentativeInvoiceResponse extends CommonResponse {

    public InvoicePreview preview;
}
