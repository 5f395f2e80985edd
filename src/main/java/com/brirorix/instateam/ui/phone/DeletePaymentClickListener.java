/*
 * Handles a choice from the long-press payment menu: when the chosen entry is the delete-payment
 * string, it records the payment and its row position on the activity, then asks the activity to
 * show message dialog 120 with a title and confirmation text.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.brirorix.instateam.R;

class DeletePaymentClickListener implements DialogInterface.OnClickListener {
    final PaymentLongClickListener listener;
    final String[] items;

    DeletePaymentClickListener(PaymentLongClickListener listener,String[] items) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The choice is matched by its text, not by index i; with the one-item list built by the
        // long-press listener, i is 0 and it matches.
        if(this.listener.resources.getString(R.string.delete_payment).equals(this.items[i])) {
            // The payment and position are left on the activity, since the dialog shown below is
            // given only a title and a message.
            this.listener.adapter.activity.memberPayment = this.listener.payment;
            this.listener.adapter.activity.position = this.listener.position;
            Resources res = this.listener.adapter.activity.getResources();
            Bundle data = new Bundle(2);
            data.putString("PurchasedItemDetailActivity#DIALOG_TITLE", res.getString(R.string.app_name));
            data.putString("PurchasedItemDetailActivity#DIALOG_MESSAGE", res.getString(R.string.do_you_want_delete_payment));
            this.listener.adapter.activity.showMessageDialog(120, data);
        }
    }
}
