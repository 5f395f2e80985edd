/*
 * Turns the choice from the repeating-schedule delete dialog into a deleteSchedules request on
 * FavoriteScheduleListActivity.instance; scheduleId is always put, the other keys depend on the
 * picked index, and the dialog is dismissed afterwards.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

import java.util.HashMap;

class DeleteSeriesClickListener implements DialogInterface.OnClickListener {

	final ScheduleMenuClickListener menuClickListener;

	DeleteSeriesClickListener(ScheduleMenuClickListener parent) {
		this.menuClickListener = parent;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("scheduleId", menuClickListener.longClickListener.schedule.scheduleId);
		// Indexes 0 and 1 send deleteType 1 with the date, while 2 and 3 send deleteType 2 with no
		// date key; within each pair the odd index sets dontNotify to true, and any other index
		// sends no request.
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
			case 2:
				params.put("deleteType", "2");
				params.put("dontNotify", "false");
				FavoriteScheduleListActivity.instance.getRequests().deleteSchedules(params);
				break;
			case 3:
				params.put("deleteType", "2");
				params.put("dontNotify", "true");
				FavoriteScheduleListActivity.instance.getRequests().deleteSchedules(params);
				break;
		}
		dlg.dismiss();
	}
}
