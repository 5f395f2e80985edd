/*
 * A live chat message with its poster details, text, a single attachment or a list of them, and
 * optional video id, thumbnail and size. It also has flags, including a download-in-progress
 * marker that starts false.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class LiveMessage {

    public String lmId;
    public String postedById;
    public String postedBy;
    public String postedByImageUrl;
    public long postedAt;
    public String message;
    public FileInformation attachment;
    public List<FileInformation> attachments;
    public boolean postedMessage;
    public boolean isDownloadingInProcess = false;
    public boolean noImage;
    public boolean isMultipleAttachment;
    public String videoId;
    public String videoThumbnailUrl;
    public long videoSize;
    public String postedByBigImageUrl;
}
