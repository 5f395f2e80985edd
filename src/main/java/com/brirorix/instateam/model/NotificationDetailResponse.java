/*
 * Common response wrapping one notification's id, team, type, schedule id, send time, message and
 * list of changes.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class NotificationDetailResponse extends CommonResponse {
    public NotificationDetail details;

    public class NotificationDetail {
        public String id;
        public String teamId;
        public String type;
        public String scheduleId;
        public String sentAt;
        public String message;
        public ArrayList<String> changes;
    }
}
