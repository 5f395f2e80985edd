/*
 * Carries out the choice for a non-repeating event. Position 0 or 1 sends deleteType 1 with the
 * schedule id and date to deleteSchedules, with dontNotify false or true respectively. Any other
 * position sends nothing, and the dialog is always dismissed.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

import java.util.HashMap;

class SingleDeleteClickListener implements DialogInterface.OnClickListener {
    final ActionItemClickListener actionItemListener;

    SingleDeleteClickListener(ActionItemClickListener actionItemListener) {
        this.actionItemListener = actionItemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("scheduleId", actionItemListener.eventListener.schedule.scheduleId);
        // Positions follow the order of the delete_event array shown by ActionItemClickListener.
        switch (which) {
            case 0:
                parameters.put("date", actionItemListener.eventListener.schedule.date);
                parameters.put("deleteType", "1");
                parameters.put("dontNotify", "false");
                ScheduleSortByDateActivity.activeInstance.getScheduleActions().deleteSchedules(parameters);
                break;
            case 1:
                parameters.put("date", actionItemListener.eventListener.schedule.date);
                parameters.put("deleteType", "1");
                parameters.put("dontNotify", "true");
                ScheduleSortByDateActivity.activeInstance.getScheduleActions().deleteSchedules(parameters);
                break;
            default:
                break;
        }
        dialog.dismiss();
    }
}
