package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.video.VideoValidator;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;

public class AttachmentInfo {
	/**
	 * Values for the type field. NONE is the default until a constructor sets a type.
	 */
	public interface PreviewType {
		byte NONE = 0;
		byte IMAGE = 1;
		byte VIDEO = 2;
		byte FILE = 3;
		byte WEB_LINK = 4;
	}
	
	/**
	 * Values for fileUploadStatus. A new object starts as UPLOADING, so a caller must move it to
	 * success or failure itself.
	 */
	public interface UploadStatus {
		byte UPLOADING = 0;
		byte UPLOADED_SUCCESSFULLY = 1;
		byte UPLOAD_FAILED = 2;
	}
	
	public interface VideoSource {
		int YOUTUBE = 2;
	}

	public String id;

	public String filePath;
	public String fileName;
	public byte type = PreviewType.NONE;
	public String caption;
	/**
	 * Starts at UPLOADING even for the no-argument constructor, before any upload has begun.
	 */
	public byte fileUploadStatus = UploadStatus.UPLOADING;
	public String uploadErrorMessage;
	public int uploadCompletedInPercentage;
	public WebLinkInfo webLink;
	public String originatingTeamMessage;
	public String requestUrl;
	public HashMap<String, String> requestMaps;
	public Call call;
	/**
	 * Volatile so a cancel set on one thread is seen by the thread running the upload without
	 * extra locking.
	 */
	public volatile boolean isUploadCancelled;
	/**
	 * Transient, so Java serialization skips the running thread reference.
	 */
	public transient VideoValidator.CompressVideoThread compressVideoThread;
	public String fileKeyName;
	public TeamMessageModel teamMessageModel;
	public int videoSource;
	public String youtubeVideoId;// it is for YouTube
	public String youtubePrivacy;// it is for YouTube
	public FundraiserImagesRequest fundraiserImagesRequest;
	public FundraiserDocsRequest fundraiserDocsRequest;
	public EditYouTubeVideoMetaData editYouTubeVideoMetaData;
	public String thumbnailPath;
	public FundraiserWebLinksRequest fundraiserWebLinksRequest;

	public String description;

	public AttachmentInfo() {
	}

	public String getFilePath() {
		String modifiedFilePath = null;
		if (TextUtils.isEmpty(filePath)) {
			modifiedFilePath = filePath;
		} else {

			if (filePath.toLowerCase(Locale.US).startsWith("http://") || filePath.toLowerCase(Locale.US).startsWith("https://")) {
				modifiedFilePath = filePath;
            } else {

                modifiedFilePath = "file://" + filePath;
            }
        }
		return modifiedFilePath;
    }

	public String getThumbnailPath() {
		String modifiedThumbnailPath = null;
		if (TextUtils.isEmpty(thumbnailPath)) {
			modifiedThumbnailPath = thumbnailPath;
		} else {

			if (thumbnailPath.toLowerCase(Locale.US).startsWith("http://") || thumbnailPath.toLowerCase(Locale.US).startsWith("https://")) {
				modifiedThumbnailPath = thumbnailPath;
			} else {

				modifiedThumbnailPath = "file://" + thumbnailPath;
			}
		}
		return modifiedThumbnailPath;

	}

	public boolean isFileExist() {
		boolean exist = false;
		if (filePath != null) {
			File file = new File(filePath);
			exist = file.exists();
		}
		return exist;
    }

	public boolean isFileType() {
		return type == PreviewType.FILE;
	}

	public boolean isImageType() {
		return type == PreviewType.IMAGE;
    }

	public boolean isVideoType() {
		return type == PreviewType.VIDEO;
	}

	public boolean isWebLinkType() {
		return type == PreviewType.WEB_LINK;
	}

	/**
	 * Marks an entry that stands for an add slot rather than real content; the web link
	 * constructor sets it when no link is given.
	 */
	public boolean isAddButton;

	public AttachmentInfo(String filePath,
	                      String fileName, boolean isAddButton, byte type) {
		this.filePath = filePath;
		// Only IMAGE entries have their name passed through toJpgFileName; VIDEO, FILE and
		// WEB_LINK keep the caller's name.
		if (type == AttachmentInfo.PreviewType.IMAGE) {
			this.fileName = FileSystemHelper.toJpgFileName(fileName);
		} else {
			this.fileName = fileName;
		}
		this.isAddButton = isAddButton;
		this.type = type;
	}

	public AttachmentInfo(String filePath,
	                      String fileName, String description, byte type) {
		this.filePath = filePath;
		if (type == AttachmentInfo.PreviewType.IMAGE) {
			this.fileName = FileSystemHelper.toJpgFileName(fileName);
		} else {
			this.fileName = fileName;
		}
		this.caption = description;
		this.type = type;
	}

	/**
	 * Video constructor
	 */
	public AttachmentInfo(String filePath,
	                      String fileName, boolean isAddButton, byte type, String videoThumbnail, String videoCaption) {
		this.filePath = filePath;
		if (type == AttachmentInfo.PreviewType.IMAGE) {
			this.fileName = FileSystemHelper.toJpgFileName(fileName);
		} else {
			this.fileName = fileName;
		}
		this.isAddButton = isAddButton;
		this.type = type;
		this.thumbnailPath = videoThumbnail;
		this.caption = videoCaption;
	}

	public AttachmentInfo(final String id, final String filePath,
	                      String fileName, boolean isAddButton, byte type) {
		this.id = id;
		this.filePath = filePath;
		if (type == AttachmentInfo.PreviewType.IMAGE) {
			this.fileName = FileSystemHelper.toJpgFileName(fileName);
		} else {
			this.fileName = fileName;
		}
		this.isAddButton = isAddButton;
		this.type = type;
	}

	/**
	 * A null webLink turns this entry into an add slot, while type is still stored as passed.
	 */
	public AttachmentInfo(WebLinkInfo webLink, byte type) {
		this.webLink = webLink;

		if (this.webLink == null) {
			isAddButton = true;
		}
		this.type = type;
	}
}
