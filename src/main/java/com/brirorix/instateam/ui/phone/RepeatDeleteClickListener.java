/*
 * Carries out the choice from the repeating-event delete dialog. It maps the tapped position to
 * request parameters and passes them to the activity's deleteSchedules. Positions 0 and 1 send
 * deleteType 1 with this occurrence's date; positions 2 and 3 send deleteType 2 without a date.
 * Even positions set dontNotify to false and odd ones to true. The dialog is dismissed whatever
 * was chosen.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

import java.util.HashMap;

class RepeatDeleteClickListener implements DialogInterface.OnClickListener {
    final ActionItemClickListener actionItemListener;

    RepeatDeleteClickListener(ActionItemClickListener actionItemListener) {
        this.actionItemListener = actionItemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // scheduleId goes into every request; the remaining keys depend on the position.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("scheduleId", actionItemListener.eventListener.schedule.scheduleId);
        // Positions must follow the order of the delete_series array; any other value sends
        // nothing.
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
            case 2:
                parameters.put("deleteType", "2");
                parameters.put("dontNotify", "false");
                ScheduleSortByDateActivity.activeInstance.getScheduleActions().deleteSchedules(parameters);
                break;
            case 3:
                parameters.put("deleteType", "2");
                parameters.put("dontNotify", "true");
                ScheduleSortByDateActivity.activeInstance.getScheduleActions().deleteSchedules(parameters);
                break;
            default:
                break;
        }
        dialog.dismiss();
    }
}
