/*
 * Closes the volunteer-hours dialog without saving: the activity's current dialog is dismissed and
 * the soft keyboard opened for the dialog's view is hidden. The button index is ignored, so any
 * button wired to this handler acts the same.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

class CancelHoursClickListener implements DialogInterface.OnClickListener
{
	final VolunteerHoursClickListener clickListener;
	
	final View dialogView;
	
	CancelHoursClickListener(VolunteerHoursClickListener clickListener, View dialogView)
	{
		this.clickListener = clickListener;
		this.dialogView = dialogView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		clickListener.activity.dialog.dismiss();
		UiUtils.hideKeyboard(clickListener.activity, dialogView);
	}
}
