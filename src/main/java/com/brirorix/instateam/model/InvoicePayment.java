/*
 * Describes one payment toward an invoice, with fees, card details and a status code that starts
 * as PENDING. Helpers turn the status into checks and a color, and turn paymentDate into a clock
 * time.
 */
package com.brirorix.instateam.model;

import android.content.res.Resources;

import com.brirorix.instateam.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class InvoicePayment {
    public String id;
    public String date;
    public Double amount;
    public String remarks;
    public Double gatewayFee;
    public Double applicationFee;

    public int paymentMethod;
    public String cardBrand;
    public String cardLast4;
    public int status = InvoicePaymentStatus.PENDING;
    public long paymentDate;

    public boolean isFailed() {
        return status == InvoicePaymentStatus.FAILED;
    }

    public boolean isPending() {
        return status == InvoicePaymentStatus.PENDING;
    }

    public boolean isPaid() {
        return status == InvoicePaymentStatus.SUCCESS;
    }

    /**
     * Unlike Invoice, this resolves the color through the given Resources and returns the color
     * value itself. A status outside the three codes gets the secondary text color.
     */
    public int getPaymentStatusColorCode(Resources resources) {
        switch (status) {
            case InvoicePaymentStatus.PENDING:
                return resources.getColor(R.color.orange);
            case InvoicePaymentStatus.SUCCESS:
                return resources.getColor(R.color.green);
            case InvoicePaymentStatus.FAILED:
                return resources.getColor(R.color.red);
            default:
                return resources.getColor(R.color.secondary_text);
        }
    }

    /**
     * A zero paymentDate means it was never set and gives an empty string. Any other value is read
     * as milliseconds since the epoch and shown as hour, minutes and AM/PM in the default locale
     * and time zone, such as 9:05 PM.
     */
    public String getPaymentTime() {
        if (paymentDate == 0) {
            return "";
        }
        Date paymentTime = new Date(paymentDate);

        SimpleDateFormat paymentTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        paymentTimeFormat.setTimeZone(TimeZone.getDefault());
        return paymentTimeFormat.format(paymentTime);
    }

    public interface InvoicePaymentStatus {
        int PENDING = 1;
        int SUCCESS = 2;
        int FAILED = 3;
    }
}
