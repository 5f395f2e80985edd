/*
 * One message in a conversation, with sender, delivery, attachment and reply data and yes, no and
 * doubtful flag counts. It sorts by received_date and can check whether the sender is the stored
 * member.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class MessageConversation implements Comparable {

    public interface DeliveryStatus {
        int SENT = 0;
        int SEEN = 1;
        int PENDING = 2;
    }

    public String messageId;
    public int type;
    public String mcId;
    public long received_date;
    public String senderId;
    public String senderBigImageUrl;
    public String sender;
    public boolean senderNoImage;
    public String sender_image_url;
    public String message;
    public Integer deliveryStatus;
    public String heading;
    public boolean noflags = false;
    public int yeses;
    public int noes;
    public int doubtfuls;
    public int deliveries;
    public String userFlag;
    public boolean urgent = false;
    public boolean newMsg;
    public String identifier;
    public String deviceId;
    public List<String> attachments;
    public List<FileInformation> attachmentsInfo;
    public List<WebLinkInfo> weblinksInfo;
    public boolean posted_message;
    public String attachmentsLocalPath;
    /**
     * Starts at 2, the same value as DeliveryStatus.PENDING.
     */
    public int messageSentStatus = 2;
    public boolean mIsScheduledMsg;
    public long scheduledAt;
    public OriginatingMessage originatingMessage;
    public ArrayList<TeamDocPreview> teamDocPreviews;
    public int replyCount;

    /**
     * Orders by received_date ascending. With this at 200 and another at 100, 100 < 200 returns 1,
     * so this sorts after. Equal dates give 0, and a null argument gives -1, which places this
     * first.
     */
    @Override
    public int compareTo(Object another) {

        MessageConversation thisMediaResources = this;
        MessageConversation anotherMediaResources = (MessageConversation) another;

        if (anotherMediaResources == null) {
            return -1;
        } else {
            if (anotherMediaResources.received_date == thisMediaResources.received_date) {
                return 0;
            } else {
                return anotherMediaResources.received_date < thisMediaResources.received_date ? 1 : -1;
            }
        }
    }

    /**
     * False when senderId or the stored member id is empty; otherwise the two ids are compared
     * ignoring case.
     */
    public boolean isMemberIsYou() {
        String currentMemberId = PreferenceStore.getUserMemberId();
        return !TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(currentMemberId)
                && currentMemberId.equalsIgnoreCase(senderId);
    }
}
