/*
 * Response carrying the fee breakdown for a fee calculation request.
 */
package com.brirorix.instateam.model;

public class CalculateFeeSaleItemResponse extends CommonResponse {

    public FeeDetail paymentDetails;
}
