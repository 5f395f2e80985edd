package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

class VolunteerHoursSaveListener implements DialogInterface.OnClickListener {
    final EditText text;
    final View view;
    final VolunteerHoursClickListener clickListener;

    VolunteerHoursSaveListener(VolunteerHoursClickListener clickListener, View view, EditText text) {
        this.clickListener = clickListener;
        this.view = view;
        this.text = text;
    }

    /**
     * Accepts whole hours from 0 to 99. Empty or out-of-range input shows a toast and keeps the
     * old value. A valid value is stored on the shared Person, and the list is refreshed so the
     * row label updates.
     */
    public void onClick(DialogInterface dialog, int which) {
        this.clickListener.adapter.fragment.dialog.dismiss();
        UiUtils.hideKeyboard(this.clickListener.adapter.fragment.fragment.getActivity(), this.view);
        this.clickListener.adapter.fragment.hasChanges = true;
        String volunteerHoursText = this.text.getText().toString().trim();
        if (TextUtils.isEmpty(volunteerHoursText)) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, this.clickListener.adapter.fragment.fragment.getActivity(), false);
            return;
        }
        int vhours = Integer.parseInt(volunteerHoursText);
        if (vhours < 0 || vhours > 99) {
            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, this.clickListener.adapter.fragment.fragment.getActivity(), false);
        } else {
            this.clickListener.person.volunteerHours = vhours;
            this.clickListener.adapter.notifyDataSetChanged();
        }
    }
}
