/*
 * Builds and shows the options menu for one transport row. The labels offered depend on the
 * activity's admin and privilege flags and on which phone numbers the row's user has. The label
 * array goes to OptionsDialogListener, which matches the tapped label back to an action. The new
 * menu replaces whatever dialog the activity currently holds.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

class MemberOptionsListener implements View.OnClickListener {

    final TransportationListActivity.ListItem item;
    /**
     * Kept so the menu's first entry can replay a tap on the row itself.
     */
    final TransportationListActivity.CarPoolAdapter.MemberViewHolder holder;

    MemberOptionsListener(TransportationListActivity.CarPoolAdapter mainListener, TransportationListActivity.ListItem item,
            TransportationListActivity.CarPoolAdapter.MemberViewHolder holder) {
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TransportationListActivity.instance);
        // Consumes only the first press of the search key so it does not act on the open menu;
        // repeats and all other keys fall through to default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                return false;
            }
        });
        Resources resources = TransportationListActivity.instance.getResources();
        ArrayList<String> items = new ArrayList<String>();
        items.add(resources.getString(R.string.view_carpool_assignment));
        // Delete and edit are offered to list admins or to users whose intent carried the
        // privilege flag.
        if (TransportationListActivity.instance.isAdmin || TransportationListActivity.instance.hasPrivilege) {
            items.add(resources.getString(R.string.delete_transport));
            items.add(resources.getString(R.string.edit_transport));
        }
        if (!TextUtils.isEmpty(item.user.phone)
                || !TextUtils.isEmpty(item.user.secondaryPhone)) {
            items.add(resources.getString(R.string.call_member));
            // Texting also needs Person.hasPrivilege to accept 8192 for the activity's privilege
            // value, on top of having a number.
            if (Person.hasPrivilege(TransportationListActivity.instance.privilege, 8192)) {
                items.add(resources.getString(R.string.send_sms));
            }
        }
        if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr) || !TextUtils.isEmpty(item.user.emergencyNumber)) {
            items.add(resources.getString(R.string.call_guardian));
        }
        items.add(resources.getString(R.string.view_image));
        if(items.size() > 0) {
            // The same array goes to both the builder and the listener, so the tapped index maps
            // back to its label.
            String[] itemTexts = items.toArray(new String[items.size()]);
            builder.setItems(itemTexts, new OptionsDialogListener(this, itemTexts, resources));
            // The activity keeps one dialog in its dialog field; the old one is dismissed before
            // it is replaced.
            if (TransportationListActivity.instance.dialog != null) TransportationListActivity.instance.dialog.dismiss();
            TransportationListActivity.instance.dialog = builder.create();
            TransportationListActivity.instance.dialog.setCanceledOnTouchOutside(true);
            TransportationListActivity.instance.dialog.show();
        }
    }
}
