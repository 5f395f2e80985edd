/*
 * Turns the choice from the single-event delete dialog into a deleteSchedules request on
 * FavoriteScheduleListActivity.instance, taking scheduleId and date from the schedule reached
 * through the menu listener and its long-click listener, then dismisses the dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

import java.util.HashMap;

class DeleteEventClickListener implements DialogInterface.OnClickListener {

	final ScheduleMenuClickListener menuClickListener;

	DeleteEventClickListener(ScheduleMenuClickListener parent) {
		this.menuClickListener = parent;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("scheduleId", menuClickListener.longClickListener.schedule.scheduleId);
		// Items 0 and 1 both send deleteType 1 with the date and differ only in dontNotify; any
		// other index sends no request.
		switch (which) {
			case 0:
				params.put("date", menuClickListener.longClickListener.schedule.date);
				params.put("deleteType", "1");
				params.put("dontNotify", "false");
				FavoriteScheduleListActivity.instance.getRequests().deleteSchedules(params);
				break;
			case 1:
				params.put("date", menuClickListener.longClickListener.schedule.date);
				params.put("deleteType", "1");
				params.put("dontNotify", "true");
				FavoriteScheduleListActivity.instance.getRequests().deleteSchedules(params);
				break;
		}
		dlg.dismiss();
	}
}
