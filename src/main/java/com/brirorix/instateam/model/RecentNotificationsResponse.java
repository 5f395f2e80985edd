/*
 * Response listing recent notifications, each with an id, a type code, a send time and message
 * text.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class RecentNotificationsResponse extends CommonResponse {
    public List<NotificationInfo> messages;

    /**
     * A non-static inner class, so each instance belongs to an enclosing response object.
     */
    public class NotificationInfo {
        public String id;
        public int type;
        public String sentAt;
        public String message;
    }
}
