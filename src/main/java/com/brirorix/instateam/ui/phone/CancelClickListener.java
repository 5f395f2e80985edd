package com.brirorix.instateam.ui.phone;

import android.view.View;

class CancelClickListener implements View.OnClickListener{
	final CaldroidCallbacks callbacks;
	CancelClickListener(CaldroidCallbacks callbacks){
		this.callbacks = callbacks;
	}
	@Override
	public void onClick(View v) {
		// Closes without changing the form; skipped while finishing.
		if (!callbacks.activity.isFinishing()){ 
			callbacks.calendarFragment.dismiss();
	    }
	}
	
	
}
