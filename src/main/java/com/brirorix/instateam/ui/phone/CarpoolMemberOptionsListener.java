/*
 * On a click, shows a list dialog of option labels for one carpool member and passes the choice to
 * CarpoolMemberOptionSelectListener. That listener reads this object's adapter, resources and
 * user. The dialog is kept in CarpoolAssignmentActivity.activeInstance.dialog and replaces any
 * dialog stored there before.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.model.CarPoolUser;

import java.util.ArrayList;

class CarpoolMemberOptionsListener implements View.OnClickListener {

    final CarpoolAssignmentActivity.AssignedMemberAdapter adapter;
    /**
     * A raw list whose elements must all be Strings; any other element type makes the toArray call
     * below throw ArrayStoreException.
     */
    final ArrayList optionList;
    final Resources resources;
    final CarPoolUser user;

    CarpoolMemberOptionsListener(CarpoolAssignmentActivity.AssignedMemberAdapter adapter, ArrayList optionList, Resources resources, CarPoolUser user) {
        this.adapter = adapter;
        this.optionList = optionList;
        this.resources = resources;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CarpoolAssignmentActivity.activeInstance);
        // Consume the search key while the options dialog is shown
        builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first press is consumed; repeated events of a held key return false and
                // pass on.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        // With an empty list no dialog is built or shown, and any dialog already stored stays
        // open.
        if (optionList.size() > 0) {
            String[] items = (String[]) optionList.toArray(new String[optionList.size()]);
            builder.setItems(items, new CarpoolMemberOptionSelectListener(this, items));
            // The previous dialog is dismissed before its reference is overwritten, so only one
            // options dialog stays shown.
            if (CarpoolAssignmentActivity.activeInstance.dialog != null) {
                CarpoolAssignmentActivity.activeInstance.dialog.dismiss();
            }
            CarpoolAssignmentActivity.activeInstance.dialog = builder.create();
            CarpoolAssignmentActivity.activeInstance.dialog.setCanceledOnTouchOutside(true);
            CarpoolAssignmentActivity.activeInstance.dialog.show();
        }
    }
}
