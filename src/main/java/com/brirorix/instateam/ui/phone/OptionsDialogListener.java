/*
 * Carries out the action picked from a transport row's options menu. Each choice is found by
 * comparing the tapped label with the localized resource strings, so the labels built by
 * MemberOptionsListener and these comparisons must come from the same resources. Calls and texts
 * prefer the primary number and fall back to the secondary one. Delete goes through the activity's
 * confirmation dialog. Edit builds a form whose save, delete and cancel controls are handled by
 * SaveTransportClickListener, DeleteTransportClickListener and the activity's shared dialog field.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.UiUtils;

class OptionsDialogListener implements DialogInterface.OnClickListener {

    final MemberOptionsListener optionsListener;
    /**
     * Labels exactly as shown in the menu, indexed by the which value the dialog passes back.
     */
    final String[] items;
    final Resources resources;

    OptionsDialogListener(MemberOptionsListener optionsListener, String[] items, Resources resources) {
        this.optionsListener = optionsListener;
        this.items = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog,int which) {
        // The menu is closed first so any dialog opened below does not stack on it.
        dialog.dismiss();
        // Matching ignores case; if two resources resolved to equal text, the earlier branch here
        // would win.
        if(items[which].equalsIgnoreCase(resources.getString(R.string.view_carpool_assignment))) {
            // Replays a tap on the row, reusing the adapter's click handling that opens the
            // assignment screen.
            optionsListener.holder.rootView.performClick();
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // check license
            if (!LicenceManager.checkFeatureAvailable(
                    TransportationListActivity.instance,
                    "teamSendSms",
                    TransportationListActivity.instance.teamIdWithComma)) {
                // no implementation if NO LICENSE
                return;
            }
            // Past the licence check, which also returns silently, texting is done only for rows
            // whose user reports isTransport(); other rows return without action.
            if(!optionsListener.item.user.isTransport())
                return;
            // phone wins over secondaryPhone; when both are empty nothing is sent.
            if(!TextUtils.isEmpty(optionsListener.item.user.phone))
                ShareUtil.sendSms(TransportationListActivity.instance, optionsListener.item.user.phone, null);
            else if(!TextUtils.isEmpty(optionsListener.item.user.secondaryPhone))
                ShareUtil.sendSms(TransportationListActivity.instance, optionsListener.item.user.secondaryPhone, null);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(TransportationListActivity.instance, optionsListener.item.user.bigImage);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            if(!TextUtils.isEmpty(optionsListener.item.user.phone))
                CallHelper.requestCall(optionsListener.item.user.phone, TransportationListActivity.instance);
            else if(!TextUtils.isEmpty(optionsListener.item.user.secondaryPhone)) 
                CallHelper.requestCall(optionsListener.item.user.secondaryPhone, TransportationListActivity.instance);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // Same fallback as the member call: primaryEmgncyNmbr first, then emergencyNumber.
            if(!TextUtils.isEmpty(optionsListener.item.user.primaryEmgncyNmbr))
                CallHelper.requestCall(optionsListener.item.user.primaryEmgncyNmbr, TransportationListActivity.instance);
            else if(!TextUtils.isEmpty(optionsListener.item.user.emergencyNumber))
                CallHelper.requestCall(optionsListener.item.user.emergencyNumber, TransportationListActivity.instance);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.delete_transport))) {
            // Same confirmation bundle that DeleteTransportClickListener builds; the activity's
            // yes button sends the delete with this id.
            Bundle bundle = new Bundle(3);
            bundle.putString(TransportationListActivity.DIALOG_TITLE, TransportationListActivity.instance.getResources().getString(R.string.app_name));
            bundle.putString(TransportationListActivity.DIALOG_MESSAGE, TransportationListActivity.instance.getResources().getString(R.string.want_to_delete_transport));
            bundle.putString(TransportationListActivity.DELETE_TRANSPORT_ID, optionsListener.item.user.id);
            TransportationListActivity.instance.showCustomDialog(TransportationListActivity.DIALOG_ALERT_DIALOG_ONLY, bundle);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.edit_transport))){
            LayoutInflater inflater = LayoutInflater.from(TransportationListActivity.instance);
            // Inflated with no parent because the dialog becomes its container.
            final View dialogView = inflater.inflate(R.layout.relativelayout_add_bus, null);
            // The layout's informational message is hidden because this form edits an existing
            // transport.
            dialogView.findViewById(R.id.TextView_add_bus_info_msg).setVisibility(View.GONE);
            View titleContainer = dialogView.findViewById(R.id.RelativeLayout_title_container_ref);
            if(titleContainer != null) {
                ImageView delete = (ImageView)titleContainer.findViewById(R.id.custom_dialog_imageView_delete_icon);
                if(delete != null) {
                    delete.setVisibility(View.VISIBLE);
                    // Both lookups are null-checked; if either view is absent the form simply has
                    // no delete control.
                    delete.setOnClickListener(new DeleteTransportClickListener(this));
                }
            }
            Button Button_add_bus = (Button)dialogView.findViewById(R.id.Button_add_bus);
            // The save listener reads the fields from dialogView when tapped, so it sees the
            // user's edits rather than the prefilled values.
            Button_add_bus.setOnClickListener(new SaveTransportClickListener(this, dialogView));
            dialogView.findViewById(R.id.Button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time this can be tapped, the activity's dialog field holds this edit
                    // dialog, assigned below.
                    TransportationListActivity.instance.dialog.dismiss();
                }
            });
            // Any touch on the form hides the soft keyboard; returning false lets the touch reach
            // child views normally.
            dialogView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    UiUtils.hideKeyboard(TransportationListActivity.instance, dialogView);
                    return false;
                }
            });
            UiUtils.setDialogTitle(R.string.edit_transport, dialogView);
            AlertDialog.Builder builder = new AlertDialog.Builder(TransportationListActivity.instance);
            builder.setIcon(R.drawable.ic_launcher).setView(dialogView).setCancelable(true);
            // As with every dialog on this screen, the previous one is dismissed and the field
            // replaced, so onPause can close whichever is showing.
            if (TransportationListActivity.instance.dialog != null) TransportationListActivity.instance.dialog.dismiss();
            TransportationListActivity.instance.dialog = builder.create();
            TransportationListActivity.instance.dialog.setCanceledOnTouchOutside(true);
            TransportationListActivity.instance.dialog.show();
            // The form is shown first and filled afterwards; the button text switches to the
            // update label.
            Button_add_bus.setText(R.string.update);
            AutoCompleteTextView EditText_transport_name = (AutoCompleteTextView)
                    dialogView.findViewById(R.id.AutoCompleteTextView_transport_name);
            EditText EditText_bus_open_seats = (EditText)
                    dialogView.findViewById(R.id.EditText_bus_open_seats);
            EditText EditText_bus_phone = (EditText)
                    dialogView.findViewById(R.id.EditText_bus_phone);
            // The seats field is prefilled from totalSeats, joined with an empty string to make
            // text; phone and name are copied as they are.
            EditText_bus_open_seats.setText(""+optionsListener.item.user.totalSeats);
            EditText_bus_phone.setText(optionsListener.item.user.phone);
            EditText_transport_name.setText(optionsListener.item.user.name);
        }
    }
}
