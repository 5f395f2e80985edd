/*
 * Closes either the calendar dialog, through the shared callbacks, or a plain dialog passed to the
 * DialogInterface variant of onClick.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

class CancelClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
	final CaldroidCallbacks callbacks;
	CancelClickListener(CaldroidCallbacks callbacks){
		this.callbacks = callbacks;
	}

    /**
     * An instance built this way keeps callbacks null, so only the DialogInterface onClick can be
     * used with it.
     */
    CancelClickListener(MemberActionsMenuListener listener) {
        this.callbacks = null;
    }

	@Override
	public void onClick(View v) {
		// Dismissing is skipped once the activity is finishing.
		if (!callbacks.activity.isFinishing()){ 
			callbacks.calendarFragment.dismiss();
	    }
	}
	
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
