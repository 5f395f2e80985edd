/*
 * Fundraiser as parsed from the server: team, title, dates, supporters, visibility, member and
 * privilege flags, payment info, contact info and attachment lists. The helper methods treat a
 * null list as an empty one, so callers can ask about images, documents and weblinks without null
 * checks. isDonated only returns the paid flag.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class Fundraiser {
    public String fundraiserId;
    public String teamName;
    public String teamId;
    public String title;
    public String description;
    public String startDate;
    public String endDate;
    public int supportersCount;
    public String thumbnail;
    public boolean past;
    public boolean publicEvent;
    public String dontNotify;
    public int memberType;
    public String memberId;
    public String daysLeft;
    public String publicUrlKeyword;
    public boolean tfaEnabled;
    public boolean paid;

    public FundraiserPaymentInfo paymentInfo;
    public boolean follower;
    public FundraiserOrganizerContact contactInfo;
    public boolean admin;
    public int privilege;
    public String bigImage;

    /**
     * Each attachment list may be null when it is absent.
     */
    public ArrayList<FileInformation> images;
    public ArrayList<FileInformation> documents;
    public ArrayList<String> weblinks;

    /**
     * True if any of the three lists has an entry, checking images first, then weblinks, then
     * documents.
     */
    public boolean hasAttachments() {
        if (images != null && images.size() > 0)
            return true;
        if (weblinks != null && weblinks.size() > 0)
            return true;
        return documents != null && documents.size() > 0;
    }

    public boolean hasImageAttachments() {
        return images != null && images.size() > 0;
    }

    /**
     * Returns 0 for a null list; the document and weblink counters follow the same rule.
     */
    public int getImageAttachmentsCount() {
        if (images != null) {
            return images.size();
        }
        return 0;
    }


    public boolean hasDocumentAttachments() {
        return documents != null && documents.size() > 0;
    }

    public int getDocumentAttachmentsCount() {
        if (documents != null) {
            return documents.size();
        }
        return 0;
    }


    public boolean hasWeblinkAttachments() {
        return weblinks != null && weblinks.size() > 0;
    }

    public int getWeblinkAttachmentsCount() {
        if (weblinks != null) {
            return weblinks.size();
        }
        return 0;
    }

    public boolean isDonated() {
        return paid;
    }
}
