/*
 * One reply to a team message, with helpers for what a list row shows: sender initials, the sender
 * name marked when it is the current user, and a relative received time. The current user comes
 * from the member id stored in PreferenceStore, compared without regard to case.
 */
package com.brirorix.instateam.model;

import android.content.Context;
import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.util.DateHelper;

import java.util.Locale;

public class TeamMsgReply {
    public String senderId;
    public String sender;
    public String sender_image_url;
    public boolean senderNoImage;
    public String senderBigImageUrl;
    public long received_date;
    public String message;
    public String heading;
    public String mcId;
    public String messageId;

    /**
     * Takes the first letter of sender and the first letter of its second space-separated word,
     * both upper-cased. For example "ann lee" gives "AL", "Ann" gives "A", and null or empty gives
     * "". With a double space, "Ann  Lee" splits into an empty second word, which gives just "A".
     */
    public String getInitialNameLetters() {

        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(sender)) {
            name.append(sender.substring(0, 1).toUpperCase(Locale.getDefault()));

            String[] splitNames = sender.split(" ");
            if (splitNames.length > 1 && !TextUtils.isEmpty(splitNames[1])) {
                name.append(splitNames[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return name.toString();
    }

    /**
     * When the sender is the current user, appends two spaces and the given label in parentheses,
     * e.g. "Ann Lee  (You)". With an empty sender that case yields just "  (You)".
     */
    public String getName(String you) {

        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(sender)) {
            name.append(sender);
        }

        if (isMemberIsYou()) {
            name.append("  (");
            name.append(you);
            name.append(")");
        }
        return name.toString();
    }

    public String getReceivedDate(Context context) {
        return DateHelper.getTimeAgo(context, received_date);
    }

    /**
     * False when either id is empty, so a missing stored member id never matches.
     */
    public boolean isMemberIsYou() {
        String account_id = PreferenceStore.getUserMemberId();
        return !TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(account_id) && account_id.equalsIgnoreCase(senderId);
    }
}
