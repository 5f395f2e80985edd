/*
 * Validates the edit form and sends the update for the transport whose menu opened it. The fields
 * are read from the dialog view at tap time. The request goes through the activity's shared
 * CarPoolRequests, which reloads the list on success.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.ToastUtils;

import java.util.HashMap;

/**
 * Save button of the edit dialog. Name and open seats must be non-empty, but phone may be empty.
 * Values are trimmed before they are checked and sent.
 */
class SaveTransportClickListener implements View.OnClickListener {

    final OptionsDialogListener dialogListener;
    /**
     * The inflated edit form; all three inputs are looked up inside it, not in the activity
     * layout.
     */
    final View dialogView;

    SaveTransportClickListener(OptionsDialogListener dialogListener, View v) {
        this.dialogListener = dialogListener;
        this.dialogView = v;
    }

    @Override
    public void onClick(View v) {
        AutoCompleteTextView EditText_transport_name = (AutoCompleteTextView)dialogView.findViewById(R.id.AutoCompleteTextView_transport_name);
        // A name made only of spaces trims to empty and is rejected here, and the dialog stays
        // open so the user can correct it.
        if(TextUtils.isEmpty(EditText_transport_name.getText().toString().trim())) {
            ToastUtils.showToast(TransportationListActivity.instance.getResources().getString(R.string.please_enter)+" "+TransportationListActivity.instance.getResources().getString(R.string.transportation_name), TransportationListActivity.instance, true);
            return;
        }
        EditText EditText_bus_open_seats = (EditText)dialogView.findViewById(R.id.EditText_bus_open_seats);
        if(TextUtils.isEmpty(EditText_bus_open_seats.getText().toString().trim())) {
            ToastUtils.showToast(TransportationListActivity.instance.getResources().getString(R.string.please_enter)+" "+TransportationListActivity.instance.getResources().getString(R.string.open_seats), TransportationListActivity.instance, true);
            return;
        }
        EditText EditText_bus_phone = (EditText)dialogView.findViewById(R.id.EditText_bus_phone);
        // The dialog is closed only after both required checks pass.
        TransportationListActivity.instance.dialog.dismiss();
        HashMap<String, String> params = new HashMap<String, String>();
        // The schedule id comes from the activity, and the transport id from the row the menu was
        // opened for.
        params.put("scheduleId", TransportationListActivity.instance.scheduleId);
        params.put("transportId", dialogListener.optionsListener.item.user.id);
        params.put("name", EditText_transport_name.getText().toString().trim());
        params.put("phone", EditText_bus_phone.getText().toString().trim());
        params.put("openSeats", EditText_bus_open_seats.getText().toString().trim());
        // If a load is already running, editTransportForCarpooling returns without sending,
        // because it checks the loading flag first.
        TransportationListActivity.instance.getRequests().editTransportForCarpooling(params);
    }
}
