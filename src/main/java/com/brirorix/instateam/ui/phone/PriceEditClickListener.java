/*
 * Opens a dialog for editing a subscription row's price. PriceConfirmListener stores the entered
 * amount, and PriceCancelListener closes the dialog without changing it. The dialog is kept in the
 * activity's shared dialog field, replacing and closing any earlier one.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.UiUtils;

class PriceEditClickListener implements View.OnClickListener {
    final ManageSubscriptionActivity.MemberAdapter adapter;
    final ManageSubscriptionActivity.SubscriptionRow row;

    PriceEditClickListener(ManageSubscriptionActivity.MemberAdapter adapter, ManageSubscriptionActivity.SubscriptionRow subscriptionRow) {
        this.adapter = adapter;
        this.row = subscriptionRow;
    }

    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
        // Borrows the dialog_password_recovery layout, using its title container and its
        // EditText_email_id field for the price.
        View dialogView = LayoutInflater.from(this.adapter.activity).inflate(R.layout.dialog_password_recovery, null);
        UiUtils.setDialogTitle(R.string.enter_price,dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(dialogView);

        final EditText editText = (EditText) dialogView.findViewById(R.id.EditText_email_id);
        // An amount of exactly 0.0 leaves the field empty so the hint shows. Any other amount is
        // shown through formatMoney.
        editText.setText(row.item.amount == 0.0d ? "" : UiUtils.formatMoney(row.item.amount));
        editText.setHint("0.0");
        // Number input with decimals allowed. No signed flag is set, so the keyboard offers no
        // minus sign.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setPositiveButton(R.string.button_ok, new PriceConfirmListener(this,editText, dialogView));
        builder.setNegativeButton(R.string.cancel,new PriceCancelListener(this,dialogView));
        // Shares activity.dialog with the member action menu, so opening this dialog closes that
        // one.
        if (this.adapter.activity.dialog != null) {
            this.adapter.activity.dialog.dismiss();
        }
        this.adapter.activity.dialog = builder.create();
        this.adapter.activity.dialog.setCanceledOnTouchOutside(true);
        this.adapter.activity.dialog.show();
    }
}
