/*
 * When the holder's discount input gains focus, queues a runnable that puts its cursor at the end
 * of the trimmed text; losing focus does nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

class CursorToEndFocusListener implements View.OnFocusChangeListener {
    final PurchasedItemDetailActivity.PaymentAdapter.ItemHolder holder;

    CursorToEndFocusListener(PurchasedItemDetailActivity.PaymentAdapter adapter,PurchasedItemDetailActivity.PaymentAdapter.ItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View view,boolean hasFocus) {
        if(hasFocus) {
            // Posting runs the move after this focus change has been dispatched, not inside it.
            this.holder.discountInput.post(new FocusCursorToEndRunnable(this));
        }
    }
}
