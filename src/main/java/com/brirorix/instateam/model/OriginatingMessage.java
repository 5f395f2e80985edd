/*
 * Ids, sender, heading, text and received time of an originating message.
 */
package com.brirorix.instateam.model;

import android.content.Context;

import com.brirorix.instateam.util.DateHelper;

public class OriginatingMessage {

    public String mcId;
    public String messageId;
    public String sender;
    public String senderId;
    public String heading;
    public String message;
    public long received_date;

    /**
     * Passes the caller's Context to DateHelper, unlike MediaResources, which uses the application
     * context.
     */
    public String getReceivedDatePrettyTime(Context context) {
        return DateHelper.getTimeAgo(context, received_date);
    }
}
