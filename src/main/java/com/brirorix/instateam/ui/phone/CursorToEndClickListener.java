/*
 * On a tap, queues a runnable on the holder's discount input that moves its cursor to the end of
 * the trimmed text.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

class CursorToEndClickListener implements View.OnClickListener {
    final PurchasedItemDetailActivity.PaymentAdapter.ItemHolder holder;

    CursorToEndClickListener(PurchasedItemDetailActivity.PaymentAdapter adapter,PurchasedItemDetailActivity.PaymentAdapter.ItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Posting runs the move on a later pass of the view's message queue, after this click
        // handling returns.
        this.holder.discountInput.post(new MoveCursorToEndRunnable(this));
    }
}
