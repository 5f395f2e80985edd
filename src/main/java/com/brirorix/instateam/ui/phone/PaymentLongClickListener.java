/*
 * Opens a one-item menu on a long press of a payment row; picking the delete entry is handled by
 * DeletePaymentClickListener, which reads this listener's adapter, resources, payment and
 * position. The activity holds a single dialog field, so any dialog already in it is dismissed
 * before the new one replaces it.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.MemberPayment;

class PaymentLongClickListener implements View.OnLongClickListener {
    final PurchasedItemDetailActivity.PaymentAdapter adapter;
    final Resources resources;
    final MemberPayment payment;
    final int position;

    PaymentLongClickListener(PurchasedItemDetailActivity.PaymentAdapter adapter,Resources resources,MemberPayment payment,int position) {
        this.adapter = adapter;
        this.resources = resources;
        this.payment = payment;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
        // The same array goes to the click listener, which compares the chosen entry's text with
        // the delete string.
        final String[] items = new String[1];
        items[0] = this.resources.getString(R.string.delete_payment);
        builder.setItems(items, new DeletePaymentClickListener(this,items));
        // Dismissing first leaves at most one dialog from this field on screen.
        if(this.adapter.activity.dialog != null) {
            this.adapter.activity.dialog.dismiss();
        }

        this.adapter.activity.dialog = builder.create();
        this.adapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Consumes only the first press of the search key; repeats and all other keys pass on to
            // the dialog.
            public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        this.adapter.activity.dialog.setCanceledOnTouchOutside(true);
        this.adapter.activity.dialog.show();
        // Returning true consumes the long press, so no ordinary click follows on this view.
        return true;
    }
}
