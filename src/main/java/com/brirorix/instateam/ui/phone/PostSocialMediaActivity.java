/*
 * Lets a user write a new team post, photo set or video, or edit an existing one, and then either
 * sends it to the server or hands it to SendMultipleMessageActivity for upload. onCreate reads the
 * mode, the team and the edited post from the intent or from saved state, and in create mode
 * rebuilds the attachment list from the preference cache. bindViews and initInputFields then shape
 * the form for the media type. Camera, gallery and preview screens report back through
 * onActivityResult, which only sets a returnedFrom flag; onResume runs next and acts on that flag.
 * Lists pass to and from the preview and upload screens through MainApplication.attachments.
 * PostNetworkHelper runs one request at a time, guarded by isRequestInFlight, and is detached
 * while the screen is paused.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.video.VideoValidator;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EditYouTubeVideoMetaData;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.PostEditMedia;
import com.brirorix.instateam.model.PostEditRequest;
import com.brirorix.instateam.model.PostResource;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.model.SocialMediaType;
import com.brirorix.instateam.model.SocialPost;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.MatisseImageLoader;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Post new photo to team wall.
 */
public class PostSocialMediaActivity extends BaseActivity {
  private static final String TAG = "PostSocialMediaActivity";

  /**
   * Each extra key is prefixed with this class's simple name. The same strings serve as Bundle
   * keys in onSaveInstanceState, so onCreate reads the intent and the saved bundle with identical
   * code.
   */
  private static final String EXTRA_MEDIA_TYPE = PostSocialMediaActivity.class.getSimpleName() + "#MEDIA_TYPE";
  private static final String EXTRA_IS_EDIT_MODE = PostSocialMediaActivity.class.getSimpleName() + "#IS_EDIT_MODE";
  /**
   * Unlike the other keys, this one is a fixed literal with another screen's prefix. A caller
   * passing the schedule id must use exactly this string, or scheduleId stays null.
   */
  private static final String STRING_EXTRA_SCHEDULE_ID = "MediaEventTabActivity#SCHEDULE_ID";
  private static final String STRING_EXTRA_EDIT_MEDIA_ID = PostSocialMediaActivity.class.getSimpleName() + "#STRING_EXTRA_EDIT_MEDIA_ID";
  private static final String EXTRA_TEAM_ID = PostSocialMediaActivity.class.getSimpleName() + "#TEAM_ID";
  private static final String EXTRA_TEAM_NAME = PostSocialMediaActivity.class.getSimpleName() + "#TEAM_NAME";
  private static final String EXTRA_HIDE_POST_TITLE = PostSocialMediaActivity.class.getSimpleName() + "#HIDE_POST_TITLE";
  private static final String EXTRA_SOCIAL_POST_REQUEST_MODEL = PostSocialMediaActivity.class.getSimpleName() + "#SOCIAL_POST_MODEL";

  /**
   * Request codes passed to startActivityForResult. onActivityResult matches on them to choose
   * which returnedFrom flag to set, so the values must stay distinct.
   */
  private static final int TAKE_PHOTO_FROM_CAMERA = 1;
  private static final int GET_PHOTO_FROM_GALLERY = 2;
  private static final int PREVIEW_ATTACHMENTS = 5;
  private static final int POST_MULTIPLE_IMAGE = 6;
  private static final int PREVIEW_VIDEO = 7;
  private static final int TAKE_VIDEO_FROM_CAMERA = 3;
  private static final int GET_VIDEO_FROM_GALLERY = 4;
  /**
   * Passed as MediaStore.EXTRA_DURATION_LIMIT, which the capture intent reads in seconds: 5*60
   * gives a 300-second cap on recording.
   */
  private static final int MAX_VIDEO_DURATION_FOR_CAPTURE = 5*60; // 5 minutes

  private Button postButton;
  private LinearLayout imageContainer;
  private TextView eventTypeView;
  private RadioGroup shareLevelGroup;
  private EmojiconEditText imageCaptionEdit;
  private ImageView imageView;
  /**
   * Created in onCreate and again on demand by networkHelper(). Its activity reference is set on
   * resume and on results and cleared on pause; the requests read that reference.
   */
  private PostNetworkHelper networkHelper;
  private ImageLoader imageLoader;
  private DisplayImageOptions defaultDisplayOptions;
  private DisplayImageOptions borderedDisplayOptions;
  /**
   * Keeps the last result intent from onActivityResult, so onResume can read the gallery selection
   * after the matching flag has been set.
   */
  private Intent resultIntent;
  /**
   * Target file handed to the camera app when capturePhoto starts it. onResume reads it back after
   * TAKE_PHOTO_FROM_CAMERA, and a null value there shows the unable_to_take_picture dialog.
   */
  private File cameraPhotoFile;
  private File cameraVideoFile;
  /**
   * Chooses the layout in bindViews, the fields in initInputFields and the submit path in
   * postMediaEvent, through SocialMediaType.isPost, isPhoto and isVideo.
   */
  private int mediaType;
  private String teamId;
  private String teamName;
  private String caption;
  /**
   * Id of the resource being edited inside socialPost. onCreate compares it with each resource id
   * to load the per-media caption, thumbnail, link and privacy. The map-based update requests also
   * send it as "id".
   */
  private String mediaId;
  private String eventName;
  /**
   * Id of the chosen event. It comes from the intent, from the edited post, or from the picker's
   * OK button, and is sent only when the event label text is not blank.
   */
  private String scheduleId;
  private String mediaCaption;
  private String videoUrl;
  private String youtubeVideoId;
  private String description;
  private String youtubePrivacy;
  private boolean membersOnly;
  private boolean isEditMode;
  /**
   * Post being edited, decoded from JSON. The edit branches of bindViews and postMediaEvent read
   * isSingleMedia, isMultipleMedia, id and resources from it directly, so edit mode needs it set.
   */
  private SocialPost socialPost;
  /**
   * Schedule rows built by ScheduleHandler. When present, tapping the event row opens the picker
   * from this list without another request.
   */
  private ArrayList<ScheduleItem> eventItems;
  private ScheduleHandler handler;
  private boolean hidePostTitle;

  /**
   * Each flag is set in onActivityResult only for its request code with RESULT_OK. onResume clears
   * it before doing the work, so each result is handled once.
   */
  private boolean returnedFromCamera;
  private boolean returnedFromGallery;
  private boolean returnedFromPreview;
  private boolean returnedFromVideoPreview;
  private boolean returnedFromVideoGallery;
  private boolean returnedFromVideoCapture;

  /**
   * True once a picture is shown in the single-image view of edit mode. It decides whether
   * showImageUploadOptions offers remove_image.
   */
  private boolean hasImage;

  private String thumbnailUrl;

  /**
   * Shared by every PostNetworkHelper request. It is set when a request starts and cleared on each
   * early exit and in each callback, so a second tap while a request runs does nothing.
   */
  private boolean isRequestInFlight = false;

  /**
   * Items shown in the attachment strip. In create mode the last entry is normally the add-button
   * placeholder (isAddButton true), and new items are inserted at size()-1 so they land in front
   * of it. When 10 photos fill the list, the placeholder is removed.
   */
  private ArrayList<AttachmentInfo> attachments = new ArrayList<>();
  /**
   * Set by submitVideoPost to choose between the link path and the uploaded-file path in
   * postMediaEvent. When neither of that method's conditions holds, the previous values stay; the
   * starting value is false.
   */
  private boolean hasVideoLink;
  private boolean hasVideoAttachments;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logMessage(TAG, "onCreate()");
    setContentView(R.layout.activity_post_photo);
    // The handler must exist before any schedule request, because loadSchedules posts its result
    // to it from the response callback.
    handler = new ScheduleHandler(this);

    // A fresh launch reads the intent. A recreation reads the same keys from the bundle written by
    // onSaveInstanceState, so both sources give the same fields.
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      if (intent != null && intent.getExtras() != null) {
        mediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, SocialMediaType.PHOTO);
        isEditMode = intent.getBooleanExtra(EXTRA_IS_EDIT_MODE, false);
        teamId = intent.getStringExtra(EXTRA_TEAM_ID);
        teamName = intent.getStringExtra(EXTRA_TEAM_NAME);
        mediaId = intent.getStringExtra(STRING_EXTRA_EDIT_MEDIA_ID);
        scheduleId = intent.getStringExtra(STRING_EXTRA_SCHEDULE_ID);
        hidePostTitle = intent.getBooleanExtra(EXTRA_HIDE_POST_TITLE, false);

        String postJson = intent.getStringExtra(EXTRA_SOCIAL_POST_REQUEST_MODEL);
        if(!TextUtils.isEmpty(postJson)) {
          // The post arrives as JSON in a string extra and is decoded with Gson into a SocialPost.
          // An empty or missing string leaves socialPost null.
          socialPost = new Gson().fromJson(postJson, new TypeToken<SocialPost>(){}.getType());
        }

      }
    }
    else {
      mediaType = savedInstanceState.getInt(EXTRA_MEDIA_TYPE);
      isEditMode = savedInstanceState.getBoolean(EXTRA_IS_EDIT_MODE);
      teamId = savedInstanceState.getString(EXTRA_TEAM_ID);
      teamName = savedInstanceState.getString(EXTRA_TEAM_NAME);
      scheduleId = savedInstanceState.getString(STRING_EXTRA_SCHEDULE_ID);
      mediaId = savedInstanceState.getString(STRING_EXTRA_EDIT_MEDIA_ID);
      hidePostTitle = savedInstanceState.getBoolean(EXTRA_HIDE_POST_TITLE);

      String postJson = savedInstanceState.getString(EXTRA_SOCIAL_POST_REQUEST_MODEL);
      if(!TextUtils.isEmpty(postJson)) {
        socialPost = new Gson().fromJson(postJson, new TypeToken<SocialPost>(){}.getType());
      }
    }

    // In edit mode the post's own teamId, teamName and scheduleId replace the values read from the
    // intent, and its caption and event text fill the form later in initInputFields.
    if(isEditMode) {
      if(socialPost!=null) {
        caption = socialPost.caption;
        teamId = socialPost.teamId;
        teamName = socialPost.teamName;
        scheduleId = socialPost.scheduleId;
        eventName = socialPost.event;
        membersOnly = socialPost.membersOnly;
        description = socialPost.description;
        youtubePrivacy = socialPost.youtubePrivacy;

        ArrayList<PostResource> resources = socialPost.resources;
        if (resources != null && !resources.isEmpty()) {
          // Only the resource whose id equals mediaId supplies per-media fields. Its membersOnly
          // and youtubePrivacy replace the post-level values read just above. With no match, the
          // post-level values stay and the media fields remain null.
          for (PostResource resource : resources) {
            if(resource.id.equals(mediaId)) {
              mediaCaption = resource.caption;
              // Videos show the resource's videoThumbnailUrl and photos its thumbnail.
              // initInputFields loads whichever was chosen into the single picture view.
              thumbnailUrl = SocialMediaType.isVideo(mediaType) ?
                  resource.videoThumbnailUrl : resource.thumbnail;
              membersOnly = resource.membersOnly;
              videoUrl = resource.videoUrl;
              youtubeVideoId = resource.videoId;
              youtubePrivacy = resource.youtubePrivacy;
              break;
            }
          }
        }
      }
    }
    else {
      if(!TextUtils.isEmpty(scheduleId)) {
        findViewById(R.id.RelativeLayout_match_type_container).setVisibility(View.GONE);
      }
      if(SocialMediaType.isVideo(mediaType)) {
        // Create mode restores the attachments that cacheAttachments saved when the user last
        // backed out. Entries whose files no longer exist on disk are dropped silently.
        String videoListJson = PreferenceStore.getVideoTabVideosCache();
        if(!TextUtils.isEmpty(videoListJson)) {
          Type type = new TypeToken<ArrayList<AttachmentInfo>>(){}.getType();
          ArrayList<AttachmentInfo> cachedItems = new Gson().fromJson(videoListJson, type);
          for (AttachmentInfo item : cachedItems) {
            if(item!=null && item.filePath!=null && new File(item.filePath).exists()) {
              // The cache keeps no thumbnails, so each surviving video gets a fresh MINI_KIND
              // frame. The frame is written to a temp file and registered with the media store
              // before the attachment is rebuilt.
              Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(item.filePath, MediaStore.Images.Thumbnails.MINI_KIND);
              FileOutputStream fileOutputStream = null;
              File file = FileSystemHelper.getTempFile(this, System.currentTimeMillis() + "", "jpeg");
              if (bmThumbnail != null) {
                try {
                  fileOutputStream = new FileOutputStream(file);
                  bmThumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (Exception e) {
                  e.printStackTrace();
                } finally {
                  try {
                    if (fileOutputStream != null) {
                      fileOutputStream.close();
                    }
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
                MediaUtils.addToMediaStore(file, this);
              }

              item.thumbnailPath = file!=null ? file.getAbsolutePath() : null;
              // The six-argument constructor keeps thumbnailPath, which createPreviewView loads
              // for video rows instead of the video file itself.
              attachments.add(new AttachmentInfo(item.filePath, item.fileName, false, item.type, item.thumbnailPath, item.caption));
            }
          }
          // In this video branch the limit is 1, so the placeholder is appended only when no
          // cached video survived. One restored video leaves size 1, so no add button is added.
          if(attachments.size()< (SocialMediaType.isVideo(mediaType) ? 1 : 10)) {
            attachments.add(new AttachmentInfo(null, null, true, (byte) 0));
          }
        }
      } else {
        String photoListJson = PreferenceStore.getPhotoTabPhotosCache();
        if(!TextUtils.isEmpty(photoListJson)) {
          Type type = new TypeToken<ArrayList<AttachmentInfo>>(){}.getType();
          ArrayList<AttachmentInfo> cachedItems = new Gson().fromJson(photoListJson, type);
          for (AttachmentInfo item : cachedItems) {
            if(item!=null && item.filePath!=null && new File(item.filePath).exists()) {
              // Photo entries keep their captions but need no thumbnail, because createPreviewView
              // loads photo rows straight from filePath.
              attachments.add(new AttachmentInfo(item.filePath, item.fileName, item.caption, item.type));
            }
          }
          // Photo branch example: with 3 restored photos, 3 < 10, so the placeholder is appended
          // and the size becomes 4. With 10 restored photos no placeholder is added and the strip
          // is full.
          if(attachments.size()< (SocialMediaType.isVideo(mediaType) ? 1 : 10)) {
            attachments.add(new AttachmentInfo(null, null, true, (byte) 0));
          }
        }
      }
    }

    networkHelper = new PostNetworkHelper();
    // bindViews must run before initInputFields, which writes into imageCaptionEdit, imageView,
    // postButton and eventTypeView, the fields bindViews looks up.
    bindViews();
    initActionbarItems();
    initInputFields();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logMessage(TAG, "onActivityResult()");
    // The data intent is kept even when the result was cancelled. Only the flags below decide
    // whether onResume uses it.
    resultIntent = data;
    // Reattached here because a result can arrive before onResume runs its own attach call.
    networkHelper().attachActivity(this);

    // A finishing screen skips all result handling so no preview or dialog starts on its way out.
    if (isFinishing()) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    if (requestCode == TAKE_PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
      Logger.logMessage(TAG, "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
      returnedFromCamera = true;
    } else if (requestCode == GET_PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
      Logger.logMessage(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY");
      returnedFromGallery = true;
    } else if (requestCode == PREVIEW_ATTACHMENTS && resultCode == Activity.RESULT_OK) {
      returnedFromPreview = true;
    }
    else if (requestCode == POST_MULTIPLE_IMAGE) {
      if(resultCode == Activity.RESULT_OK) {
        setResult(Activity.RESULT_OK);
      }
      finish();
    }
    else if(requestCode == PREVIEW_VIDEO && resultCode == Activity.RESULT_OK) {
      returnedFromVideoPreview = true;
    }
    else if(requestCode == TAKE_VIDEO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
      returnedFromVideoCapture = true;
    }
    else if(requestCode == GET_VIDEO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
      returnedFromVideoGallery = true;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.logMessage(TAG, "onResume()");
    // Attach before handling any result, so a request or dialog started below has an activity to
    // use.
    networkHelper().attachActivity(this);

    // Only one returnedFrom flag is handled per resume, checked in this order. Each flag is
    // cleared before its work, so a later resume does not repeat it.
    if (returnedFromCamera) {
      returnedFromCamera = false;
      if (cameraPhotoFile != null) {
        // The captured photo is registered through MediaUtils and by a media scan typed
        // image/jpeg, so other apps and galleries can list it.
        MediaUtils.addToMediaStore(cameraPhotoFile, this);
        MediaScannerConnection.scanFile(this, new String[] { cameraPhotoFile.getAbsolutePath() }, new String[] { "image/jpeg" }, null);

        // Edit mode shows the new photo in the single picture view and marks hasImage. Create mode
        // sends it to PreviewActivity instead and leaves this screen's strip unchanged for now.
        if(isEditMode) {
          imageView.setImageBitmap(FileSystemHelper.decodeFile(cameraPhotoFile, this));
          hasImage = true;
        }
        else {
          AttachmentInfo newAttachment =
              new AttachmentInfo(cameraPhotoFile.getAbsolutePath(), cameraPhotoFile.getName(), false, (byte) 1);

          // Add at index right before add button
          int newItemIndex = attachments.size() - 1;
          ((MainApplication) getApplication()).attachments = new ArrayList<>(attachments);
          ((MainApplication) getApplication()).attachments.add(newItemIndex, newAttachment);

          // PreviewActivity shows the copy in MainApplication with the new photo inserted. This
          // screen's own list is replaced only when returnedFromPreview reads the copy back. With
          // [p1, add] the photo goes to index 1, and the preview opens on page 1.
          Intent intent = new Intent(this, PreviewActivity.class);
          intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", newItemIndex);
          intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
          intent.putExtra("PreviewActivity#TYPE", (byte) 1);
          startActivityForResult(intent, PREVIEW_ATTACHMENTS);
        }
      } else {
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.app_name)
            .setMessage(R.string.unable_to_take_picture)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
      }
    }
    else if(returnedFromGallery) {
      returnedFromGallery = false;
      // hasError starts true, so a missing result intent or a null URI list falls through to the
      // error dialog below.
      boolean hasError = true;
      int newItemIndex = 0;
      if(resultIntent != null) {
        // Matisse returns the chosen content URIs. Each one is copied into a new temp file so that
        // later steps work on a real file path.
        List<Uri> uris = Matisse.obtainResult(resultIntent);
        if(uris != null) {
          // Changes go to a copy, so a failure part way through leaves attachments untouched and
          // nothing is handed to the preview.
          ArrayList<AttachmentInfo> tempAttachments = new ArrayList<>(attachments);
          hasError = false;
          for (Uri uri : uris) {
            if(uri==null) {
              hasError =true;
            }
            else {
              try {
                File file = createImageFile();
                if (file != null) {
                  FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(uri),
                      file.getPath());
                  MediaUtils.addToMediaStore(file, this);
                  if (isEditMode) {
                    imageView.setImageBitmap(FileSystemHelper.decodeFile(file, this));
                    hasImage = true;
                  } else {
                    // f is built from the URI's string form only to take its last path segment as
                    // the display file name.
                    File f = new File(uri+"");

                    // Add right before the add button
                    AttachmentInfo attachment = new AttachmentInfo(file.getAbsolutePath(), f.getName(), false, (byte) 1);
                    // With [p1, p2, add], size-1 is 2, so the new photo lands just before the add
                    // button. newItemIndex ends as the index of the last photo inserted, which is
                    // the page the preview opens on.
                    newItemIndex = tempAttachments.size() - 1;
                    tempAttachments.add(newItemIndex, attachment);

                    // At most 10 attachments; once full, drop the trailing Add button.
                    if (tempAttachments.size() == 11) {
                      tempAttachments.remove(10);
                      break;
                    }
                  }
                }
                else {
                  hasError = true;
                }
              } catch (FileNotFoundException e) {
                hasError = true;
                Log.e("PostMedia", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
              } catch (Exception e) {
                hasError = true;
                Log.e("PostMedia", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
              }
            }
          }
          // Any failed URI skips the preview and shows the error dialog below instead. Only a
          // fully successful batch replaces MainApplication.attachments.
          if(!hasError) {
            ((MainApplication) getApplication()).attachments = tempAttachments;
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", newItemIndex);
            intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
            intent.putExtra("PreviewActivity#TYPE", (byte) 1);
            startActivityForResult(intent, PREVIEW_ATTACHMENTS);

          }
        }
      }
      if(hasError) {
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.app_name)
            .setMessage(R.string.unable_to_take_picture)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
      }
    }
    else if(returnedFromVideoCapture) {
      returnedFromVideoCapture = false;
      if(cameraVideoFile != null) {

        // The scan registers the captured video with the media store before it is checked and
        // previewed.
        MediaScannerConnection.scanFile(this, new String[] { cameraVideoFile.getAbsolutePath() }, null, null);

        // VideoValidator decides whether the file may be posted. A rejected file shows
        // video_is_too_large and is never added.
        if(VideoValidator.isValidVideo(cameraVideoFile.getAbsolutePath())) {
          // Show preview for video
          prepareVideoPreview(cameraVideoFile.getAbsolutePath());
        }
        else {
          showAlertDialog(createAlertDialogBuilder()
              .setTitle(R.string.app_name)
              .setMessage(R.string.video_is_too_large)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }));
        }
      }
      else {
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.app_name)
            .setMessage(R.string.unable_to_take_video)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
      }
    }
    else if(returnedFromVideoGallery) {
      returnedFromVideoGallery = false;

      // The system picker returns one content URI in getData. UiUtils turns it into a file path,
      // which validation and thumbnail creation need.
      Uri videoUri = resultIntent.getData();
      String selectedVideoPath = UiUtils.getRealPathFromUri(videoUri, this);

      // Reject videos that are too large
      if(VideoValidator.isValidVideo(selectedVideoPath)) {
        prepareVideoPreview(selectedVideoPath);
      }
      else {
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.app_name)
            .setMessage(R.string.video_is_too_large)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));

      }
    }
    else if(returnedFromPreview) {
      // PreviewActivity may have edited captions or removed items, so its list in MainApplication
      // replaces this one and the strip is redrawn from it.
      returnedFromPreview = false;
      attachments = ((MainApplication)getApplication()).attachments;
      prepareImageAttachments();
    }
    else if(returnedFromVideoPreview) {
      returnedFromVideoPreview = false;
      attachments = ((MainApplication)getApplication()).attachments;
      prepareImageAttachments();
    }
  }

  @Override
  public void onPause() {
    Logger.logMessage(TAG, "onPause()");
    // Detaching the helper makes pending callbacks skip their dialogs while the screen is not in
    // front. Any open dialog is closed with it.
    networkHelper().attachActivity(null);
    dismissActiveDialog();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The keys mirror the intent extras, so onCreate restores from either source the same way. The
    // attachment list is not stored in the bundle; after recreation, create mode rebuilds it from
    // the preference cache.
    outState.putInt(EXTRA_MEDIA_TYPE, mediaType);
    outState.putBoolean(EXTRA_IS_EDIT_MODE, isEditMode);
    outState.putBoolean(EXTRA_HIDE_POST_TITLE, hidePostTitle);
    outState.putString(EXTRA_TEAM_ID, teamId);
    outState.putString(EXTRA_TEAM_NAME, teamName);
    outState.putString(STRING_EXTRA_SCHEDULE_ID, scheduleId);
    outState.putString(STRING_EXTRA_EDIT_MEDIA_ID, mediaId);
    if(socialPost!=null) {
      outState.putString(EXTRA_SOCIAL_POST_REQUEST_MODEL, new Gson().toJson(socialPost));
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The search key and a long menu press are consumed so they do nothing on this screen.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
      return true;
    }

    // Back saves the current attachments to preferences before the default handling closes the
    // screen. onCreate restores them on the next visit in create mode.
    if (keyCode == KeyEvent.KEYCODE_BACK
        && event.getRepeatCount() == 0) {
      cacheAttachments();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    Logger.logMessage(TAG, "onCreateOptionsMenu()");
    menu.clear();
    getMenuInflater().inflate(R.menu.done_menu_item, menu);
    // The done item uses a custom action view, so its label is set by hand. Its clicks are
    // forwarded with performIdentifierAction, which reaches onOptionsItemSelected as menu_done.
    final View mActionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
    if(mActionView != null) {
      if(isEditMode) {
        ((TextView)mActionView.findViewById(R.id.TextView_menu_title)).setText(R.string.update);
      }
      else {
        ((TextView)mActionView.findViewById(R.id.TextView_menu_title)).setText(R.string.post);
      }
      mActionView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          menu.performIdentifierAction(R.id.menu_done, 0);
        }
      });
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.logMessage(TAG, "onOptionsItemSelected()");
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up behaves like back: the attachments are cached first, so a later visit restores them.
        cacheAttachments();
        finish();
        break;

      case R.id.menu_done:
        onPostSubmitClicked();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    Logger.logMessage(TAG, "onDestroy()");
    super.onDestroy();
  }

  private void initActionbarItems() {
    Logger.logMessage(TAG, "initActionbarItems()");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // Posts get a title in both modes. Photo and video screens set one only when editing and keep
    // the default title otherwise.
    if(SocialMediaType.isPost(mediaType)) {
      getSupportActionBar().setTitle(isEditMode ? R.string.edit_post : R.string.add_post);
    }
    else {
      if(isEditMode) {
        getSupportActionBar().setTitle(R.string.update_media);
      }
    }
  }

  private void initInputFields() {
    Logger.logMessage(TAG, "initInputFields(): update : " + isEditMode + ", "
                               + "mediaType = " + mediaType + ", thumbImageUrl = " + thumbnailUrl);
    // Create mode clears the inputs and draws the attachment strip. Edit mode fills the inputs
    // from the values onCreate took from socialPost and loads the existing thumbnail.
    if(!isEditMode) {
      imageCaptionEdit.setText(null);
      hasImage = false;
      prepareImageAttachments();

      if(SocialMediaType.isVideo(mediaType)) {
        ((EditText)findViewById(R.id.EditText_video_link)).setText(null);
        ((EditText)findViewById(R.id.EditText_video_link_title)).setText(null);
        ((EditText)findViewById(R.id.EditText_video_description)).setText(null);
        ((RadioGroup)findViewById(R.id.RadioGroup_video_privacy)).check(R.id.RadioButton_youtube_public);
      }
    }
    else {

      postButton.setText(R.string.update);

      ((EditText)findViewById(R.id.EditText_post_title)).setText(caption);
      if(SocialMediaType.isVideo(mediaType)) {
        // With no videoUrl, the upload title, description and privacy fields are filled, which are
        // the fields bindViews shows in that case. With a videoUrl, the link and link-title fields
        // are filled instead.
        if(TextUtils.isEmpty(videoUrl)) {
          ((EditText)findViewById(R.id.EditText_youtube_video_link_title)).setText(mediaCaption);
          ((EditText)findViewById(R.id.EditText_video_description)).setText(description);

          // A missing privacy value or "public" in any letter case selects the public button; any
          // other value selects private.
          if(TextUtils.isEmpty(youtubePrivacy) || youtubePrivacy.equalsIgnoreCase("public")) {
            ((RadioGroup)findViewById(R.id.RadioGroup_video_privacy)).check(R.id.RadioButton_youtube_public);
          }
          else {
            ((RadioGroup)findViewById(R.id.RadioGroup_video_privacy)).check(R.id.RadioButton_youtube_private);
          }
        }
        else {
          ((EditText)findViewById(R.id.EditText_video_link)).setText(videoUrl);
          ((EditText)findViewById(R.id.EditText_video_link_title)).setText(mediaCaption);
        }
      } else {
        imageCaptionEdit.setText(mediaCaption);
      }
      eventTypeView.setText(eventName);

      ((RadioButton)findViewById(R.id.RadioButton_with_team_members)).setChecked(membersOnly);
      // hasImage stays false even after the thumbnail loads, so the upload options for this view
      // leave out remove_image until a new image is picked.
      hasImage = false;
      com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
          new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, false);
      // The thumbnail is loaded from its URL without a border. If loading fails or is cancelled,
      // the add_image drawable replaces it. The view and context check skips the update when the
      // target view is gone.
      getImageLoader().displayImage(thumbnailUrl, imageAware, getDisplayOptions(false),
          new ImageFailListener(this, imageAware) {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              if (view != null && view.getContext() != null) {
                imageView.setImageBitmap(loadedImage);
              }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
              super.onLoadingFailed(imageUri, view, failReason);
              if (view != null && view.getContext() != null) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
              }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
              super.onLoadingCancelled(imageUri, view);
              if (view != null && view.getContext() != null) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
              }
            }
          });
    }
  }

  private void prepareImageAttachments() {
    Logger.logLine(TAG, "prepareImageAttachment()");
    // A missing or empty list becomes just the add-button placeholder, so the strip always has a
    // control for adding media.
    if(attachments==null || attachments.isEmpty()) {
      attachments = new ArrayList<>();
      attachments.add(new AttachmentInfo(null, null, true, (byte) 0));
    }
    // The strip is rebuilt from scratch. The preview opens on the row's current index in
    // attachments.
    imageContainer.removeAllViews();
    // Rows are added in list order. A null entry produces no row but still advances position, so
    // position stays equal to the entry's list index.
    int position = 0;
    for (final AttachmentInfo attachment : attachments) {
      final View rowView = createPreviewView(attachment, position);
      if(rowView!=null) {
        imageContainer.addView(rowView, position);
      }
      position++;
    }
  }

  private void showEventListForSelection(ArrayList<ScheduleItem> events) {
    Logger.logLine(TAG, "showEventListForSelection()");
    if(events!=null && !events.isEmpty()) {
      final View popupView =
          LayoutInflater.from(this).inflate(R.layout.layout_list_view, null);
      ((TextView)popupView.findViewById(R.id.custom_dialog_textView_title)).setText(getResources().getString(R.string.select_events));
      popupView.findViewById(R.id.CheckBox_select_all).setVisibility(View.GONE);
      StickyListHeadersListView listView = (StickyListHeadersListView) popupView.findViewById(R.id.StickyListHeadersListView_schedule_list);
      // The adapter starts with the current scheduleId checked, but only if that schedule appears
      // in the list.
      final ScheduleAdapter myStickyListHeadersAdapter = new ScheduleAdapter(this, events);
      listView.setAdapter(myStickyListHeadersAdapter);
      // The list opens scrolled to its last row.
      listView.setSelection(myStickyListHeadersAdapter.getCount() - 1);

      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(R.drawable.ic_launcher);
      builder.setView(popupView);
      builder.setCancelable(true);

      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // OK copies the adapter's selection into the activity. With nothing checked, both
          // scheduleId and eventName become null and the event text is cleared.
          alertDialog.dismiss();
          scheduleId = myStickyListHeadersAdapter.getSelectedScheduleId();
          eventName = myStickyListHeadersAdapter.getSelectedScheduleLabel();
          eventTypeView.setText(eventName);
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          alertDialog.dismiss();
        }
      });
      // Any dialog still showing is closed first, so alertDialog refers only to this picker.
      if (alertDialog != null) {
        alertDialog.dismiss();
        alertDialog = null;
      }
      alertDialog = builder.create();
      alertDialog.setCanceledOnTouchOutside(true);
      alertDialog.show();

    }
    else {
      ToastUtils.showToastRes(R.string.no_events_found, this, true);
    }
  }


  // auxiliary methods
  private void onPostSubmitClicked() {
    // hide key-board
    UiUtils.hideKeyboardOnly(PostSocialMediaActivity.this, imageCaptionEdit);

    // The matching preference cache is cleared before submitting, whatever the outcome. A later
    // visit starts empty unless the user backs out again.
    if(SocialMediaType.isVideo(mediaType)) {
      PreferenceStore.setVideoTabVideosCache(null);
      submitVideoPost();
    }
    else {
      PreferenceStore.setPhotoTabPhotosCache(null);
      postMediaEvent();
    }
  }

  private void cacheAttachments() {
    Logger.logLine(TAG, "doCaching");
    // The add-button placeholder is left out, and only path, name, caption and type are kept.
    // Video thumbnails are rebuilt on restore in onCreate. The same JSON format serves both
    // caches.
    ArrayList<AttachmentInfo> tempList = new ArrayList<>();
    if(attachments!=null) {
      for (AttachmentInfo attachment : attachments) {
        if (attachment != null && !attachment.isAddButton) {
          tempList.add(new AttachmentInfo(attachment.filePath, attachment.fileName, attachment.caption, attachment.type));
        }
      }
    }

    String videosJson = new Gson().toJson(tempList, new TypeToken<ArrayList<AttachmentInfo>>(){}.getType());
    if(SocialMediaType.isVideo(mediaType)) {
      PreferenceStore.setVideoTabVideosCache(videosJson);
    } else {
      PreferenceStore.setPhotoTabPhotosCache(videosJson);
    }
  }

  private void submitVideoPost() {
    // A non-blank link selects the link path. Otherwise a non-empty attachments list, which may
    // hold only the add button, selects the upload path.
    if(!TextUtils.isEmpty(((EditText)findViewById(R.id.EditText_video_link)).getText().toString().trim())) {
      hasVideoLink = true;
      hasVideoAttachments = false;
    }
    else if(attachments!=null && !attachments.isEmpty()) {
      hasVideoLink = false;
      hasVideoAttachments = true;
    }

    // Filling the link or its title while a real video sits first in the strip stops the
    // submission with both_video_videourl_error. Nothing is sent until one of the two is cleared.
    if(hasVideoLinkAndAttachments()) {
      showAlertDialog(createAlertDialogBuilder()
          .setTitle(R.string.app_name)
          .setMessage(R.string.both_video_videourl_error)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }));
    }
    else {
      postMediaEvent();
    }
  }

  private void postMediaEvent() {
    Logger.logMessage(TAG, "postMediaEvent()");
    // The event label text, not scheduleId, decides in every branch below whether scheduleId and
    // the event name are sent. A blank label sends neither.
    String eventText = eventTypeView.getText().toString().trim();
    // Sharing is members-only exactly when the team-members radio button is checked; anything else
    // counts as everyone.
    boolean onlyTeamMembers = shareLevelGroup.getCheckedRadioButtonId() == R.id.RadioButton_with_team_members;

    if(isEditMode) {
      if(SocialMediaType.isPost(mediaType)) {
        String caption = ((EditText) findViewById(R.id.EditText_post_title)).getText().toString().trim();
        // A post holding multiple media may keep an empty caption. Any other post must have one,
        // and focus moves to the title field when it is missing.
        if (TextUtils.isEmpty(caption) && !socialPost.isMultipleMedia) {
          showAlertDialog(createAlertDialogBuilder()
              .setTitle(R.string.app_name)
              .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                  .getString(R.string.post_caption))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }));
          findViewById(R.id.EditText_post_title).requestFocus();
        } else {
          PostEditRequest postRequest = new PostEditRequest();
          postRequest.caption = caption;
          if (!TextUtils.isEmpty(eventText)) {
            postRequest.scheduleId = scheduleId;
            postRequest.eventName = eventText;
          }
          postRequest.membersOnly = onlyTeamMembers;

          networkHelper().updatePost(postRequest);
        }
      }
      else if(SocialMediaType.isPhoto(mediaType)) {

        String caption = imageCaptionEdit.getText().toString().trim();
        // A single-media post is edited as a whole through updatePost. A photo inside a
        // multi-media post is updated on its own, by team and media id, through updateMediaOfPost.
        if(socialPost.isSingleMedia) {
          PostEditRequest postRequest = new PostEditRequest();
          postRequest.caption = caption;
          if (!TextUtils.isEmpty(eventText)) {
            postRequest.scheduleId = scheduleId;
            postRequest.eventName = eventText;
          }
          postRequest.membersOnly = onlyTeamMembers;

          networkHelper().updatePost(postRequest);
        }
        else {
          // Only non-empty values join the map, so an empty caption sends just teamId and id.
          HashMap<String, String> requestMap = new HashMap<>();
          requestMap.put("teamId", teamId);
          requestMap.put("id", mediaId);

          if (!TextUtils.isEmpty(caption)) {
            requestMap.put("caption", caption);
          }
          networkHelper().updateMediaOfPost(requestMap);
        }
      }
      else if(SocialMediaType.isVideo(mediaType)) {
        // The title field depends on the edited item: the upload title when the original had no
        // videoUrl, or the link title otherwise. These match the fields bindViews made visible.
        EditText etVideoTitle = (EditText) findViewById(TextUtils.isEmpty(this.videoUrl)
            ? R.id.EditText_youtube_video_link_title : R.id.EditText_video_link_title);
        EditText etVideoLink = (EditText) findViewById(R.id.EditText_video_link);
        EditText etVideoDescription = (EditText) findViewById(R.id.EditText_video_description);
        String caption = etVideoTitle.getText().toString().trim();
        String videoUrl = etVideoLink.getText().toString().trim();
        String description = etVideoDescription.getText().toString().trim();
        boolean isVideoPublic = (((RadioGroup) findViewById(R.id.RadioGroup_video_privacy))
            .getCheckedRadioButtonId() ==
            R.id.RadioButton_youtube_public);

        // hasVideoLink was set by submitVideoPost just before this call, from the link field's
        // content.
        if(hasVideoLink) {
          if(TextUtils.isEmpty(videoUrl)) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                    .getString(R.string.video_url))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            etVideoLink.requestFocus();
          }
          else if(!Patterns.WEB_URL.matcher(videoUrl).matches()) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.please_enter_valid_url)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            etVideoLink.requestFocus();
          }
          else if(socialPost.isSingleMedia) {
            PostEditRequest postRequest = new PostEditRequest();
            postRequest.caption = caption;
            if (!TextUtils.isEmpty(eventText)) {
              postRequest.scheduleId = scheduleId;
              postRequest.eventName = eventText;
            }
            postRequest.membersOnly = onlyTeamMembers;

            // The edited link is attached as a PostEditMedia keyed by the id of the post's first
            // resource.
            PostEditMedia media = new PostEditMedia();
            media.id = socialPost.resources.get(0).id;
            media.videoUrl = videoUrl;
            postRequest.media = media;

            networkHelper().updatePost(postRequest);
          }
          else  {
            HashMap<String, String> requestMap = new HashMap<>();
            requestMap.put("teamId", teamId);
            requestMap.put("id", mediaId);

            if (!TextUtils.isEmpty(caption)) {
              requestMap.put("caption", caption);
            }
            if (!TextUtils.isEmpty(videoUrl)) {
              requestMap.put("videoUrl", videoUrl);
            }
            networkHelper().updateMediaOfPost(requestMap);
          }
        }
        else {
          // The upload path needs a title and then a description. Each missing one shows a dialog
          // and focuses its field, and nothing is sent.
          if(TextUtils.isEmpty(caption)) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                    .getString(R.string.video_title))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            etVideoTitle.requestFocus();
          }
          else if(TextUtils.isEmpty(description)) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                    .getString(R.string.video_description))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            etVideoDescription.requestFocus();
          }
          else if(socialPost.isSingleMedia) {
            PostEditRequest postRequest = new PostEditRequest();
            postRequest.caption = caption;
            postRequest.description = description;
            if (!TextUtils.isEmpty(eventText)) {
              postRequest.scheduleId = scheduleId;
              postRequest.eventName = eventText;
            }
            postRequest.membersOnly = onlyTeamMembers;

            PostEditMedia media = new PostEditMedia();
            media.id = socialPost.resources.get(0).id;
            media.videoUrl = videoUrl;
            media.youtubePrivacy = isVideoPublic ? "public" : "private";
            postRequest.media = media;

            // An uploaded-video edit is not sent from here. The request is wrapped in
            // EditYouTubeVideoMetaData on one attachment of type 2 and handed to
            // SendMultipleMessageActivity through MainApplication.attachments. Its result ends
            // this screen through POST_MULTIPLE_IMAGE.
            EditYouTubeVideoMetaData editYouTubeVideoMetaData = new EditYouTubeVideoMetaData();
            editYouTubeVideoMetaData.postId = socialPost.id;
            editYouTubeVideoMetaData.updatePostOfTeam = postRequest;

            ArrayList<AttachmentInfo> tempList = new ArrayList<>();
            AttachmentInfo attachment = new AttachmentInfo();
            // A single-media post takes the YouTube id from its first resource.
            attachment.youtubeVideoId = socialPost.resources.get(0).videoId;
            attachment.editYouTubeVideoMetaData = editYouTubeVideoMetaData;
            attachment.type = 2;
            attachment.caption = caption;
            attachment.description = description;
            attachment.youtubePrivacy = isVideoPublic ? "public" : "private";
            tempList.add(attachment);

            ((MainApplication)this.getApplication()).attachments = tempList;
            Intent intent = new Intent(this, SendMultipleMessageActivity.class);
            intent.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO", true);
            intent.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT", true);
            startActivityForResult(intent, POST_MULTIPLE_IMAGE);
          }
          else  {
            HashMap<String, String> requestMap = new HashMap<>();
            requestMap.put("teamId", teamId);

            if (!TextUtils.isEmpty(caption)) {
              requestMap.put("caption", caption);
            }
            // For a video inside a multi-media post, the map carries videoSource "2" and the
            // privacy choice, and it is nested under updateMediaOfTeam rather than sent directly.
            requestMap.put("videoSource", "2");

            if (!TextUtils.isEmpty(videoUrl)) {
              requestMap.put("videoUrl", videoUrl);
            }
            if (!TextUtils.isEmpty(description)) {
              requestMap.put("description", description);
            }
            requestMap.put("youtubePrivacy", isVideoPublic ? "public" : "private");

            requestMap.put("id", mediaId);

            // Only updateMediaOfTeam is filled here. The single-media branch above fills postId
            // and updatePostOfTeam instead.
            EditYouTubeVideoMetaData editYouTubeVideoMetaData = new EditYouTubeVideoMetaData();
            editYouTubeVideoMetaData.updateMediaOfTeam = requestMap;

            ArrayList<AttachmentInfo> tempList = new ArrayList<>();
            AttachmentInfo attachment = new AttachmentInfo();
            attachment.youtubeVideoId = youtubeVideoId;
            attachment.editYouTubeVideoMetaData = editYouTubeVideoMetaData;
            attachment.type = 2;
            attachment.caption = caption;
            attachment.description = description;
            attachment.youtubePrivacy = isVideoPublic ? "public" : "private";
            tempList.add(attachment);

            ((MainApplication)this.getApplication()).attachments = tempList;
            Intent intent = new Intent(this, SendMultipleMessageActivity.class);
            intent.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO", true);
            intent.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_YOUTUBE_VIDEO_EDIT", true);
            startActivityForResult(intent, POST_MULTIPLE_IMAGE);
          }
        }
      }
    }
    else {
      // add media call
      if (hasVideoLink) {
        // A link post is one request: sequence and total are both "1", and the groupId is a fresh
        // UUID with the current time in milliseconds appended.
        EditText etVideoTitle = (EditText) findViewById(R.id.EditText_video_link_title);
        EditText etVideoLink = (EditText) findViewById(R.id.EditText_video_link);
        String caption = etVideoTitle.getText().toString().trim();
        String videoUrl = etVideoLink.getText().toString().trim();

        if (TextUtils.isEmpty(videoUrl)) {
          showAlertDialog(createAlertDialogBuilder()
              .setTitle(R.string.app_name)
              .setMessage(getResources().getString(R.string.please_enter) + " "
                              + getResources().getString(R.string.video_url))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }));
          etVideoLink.requestFocus();
          return;
        } else if (!Patterns.WEB_URL.matcher(videoUrl).matches()) {
          showAlertDialog(createAlertDialogBuilder()
              .setTitle(R.string.app_name)
              .setMessage(R.string.please_enter_valid_url)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
          etVideoLink.requestFocus();
          return;
        }
        else {
          HashMap<String, String> requestMap = new HashMap<>();
          requestMap.put("teamId", teamId);

          if (!TextUtils.isEmpty(eventText)) {
            requestMap.put("eventName", eventText);
            requestMap.put("scheduleId", scheduleId);
          }
          // Every add-media request carries sequence, total and groupId, even a group of one.
          requestMap.put("sequence", "1");
          requestMap.put("total", "1");
          requestMap.put("groupId", UUID.randomUUID().toString() + System.currentTimeMillis());

          // The link title is used as the caption first, and the post title is the fallback. With
          // both empty, no caption key is sent.
          String postCaption = ((EditText) findViewById(R.id.EditText_post_title)).getText().toString().trim();
          if (!TextUtils.isEmpty(caption)) {
            requestMap.put("caption", caption);
          }
          else if(!TextUtils.isEmpty(postCaption)) {
            requestMap.put("caption", postCaption);
          }

          if (!TextUtils.isEmpty(videoUrl)) {
            requestMap.put("videoUrl", videoUrl);
          }
          // membersOnly is sent as the string "true" or "false" taken from the radio choice.
          requestMap.put("membersOnly", onlyTeamMembers+"");
          networkHelper().addMediaToPost(requestMap);
        }

      } else if(SocialMediaType.isPost(mediaType)) {
        // A text-only post must have a caption. It is sent as the only item of its own group.
        String caption = ((EditText) findViewById(R.id.EditText_post_title)).getText().toString().trim();

        if(TextUtils.isEmpty(caption)) {
          // don't allow post if caption is empty
          showAlertDialog(createAlertDialogBuilder()
              .setTitle(R.string.app_name)
              .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                  .getString(R.string.post_caption))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }));
          findViewById(R.id.EditText_post_title).requestFocus();
          return;
        }
        else  {
          HashMap<String, String> requestMap = new HashMap<>();
          requestMap.put("teamId", teamId);
          requestMap.put("caption", caption);
          if (!TextUtils.isEmpty(eventText)) {
            requestMap.put("eventName", eventText);
            requestMap.put("scheduleId", scheduleId);
          }
          requestMap.put("sequence", "1");
          requestMap.put("total", "1");
          requestMap.put("groupId", UUID.randomUUID().toString() + System.currentTimeMillis());
          requestMap.put("membersOnly", onlyTeamMembers+"");
          networkHelper().addMediaToPost(requestMap);
        }
      }
      else if((SocialMediaType.isVideo(mediaType) || attachments.size()!=1)
          && (!SocialMediaType.isVideo(mediaType) || (attachments != null
                                                          && !attachments.isEmpty()
                                                          && !attachments.get(0).isAddButton))) {
        // Reached for photos when the list is more than the lone add button, and for video when
        // the first entry is a real video. For example [add] fails for photos while [p1, add]
        // passes; for video, [add] fails and [v1, add] passes. The failing cases reach the
        // please_select_event_photo dialog.
        ArrayList<AttachmentInfo> tempList = new ArrayList<>();
        // Every request of this submission shares groupId and total, and sequence numbers them
        // from 1.
        String groupId = UUID.randomUUID().toString() + System.currentTimeMillis();
        int sequence = 1;
        int total = 0;

        // Calculate total attachments excluding Add button
        for (AttachmentInfo attachment : attachments) {
          if (attachment != null && !attachment.isAddButton) {
            total++;
          }
        }

        if (!SocialMediaType.isVideo(mediaType)) {
          String postCaption = ((EditText) findViewById(R.id.EditText_post_title)).getText()
              .toString()
              .trim();
          // A non-empty post title becomes an extra text item sent first. With [p1, p2, add] and a
          // title, total is 3: the title gets sequence 1 and the photos get 2 and 3.
          if (!TextUtils.isEmpty(postCaption)) {
            // the post caption is sent as the first item of the group
            total++;

            // Add post as media item
            HashMap<String, String> requestMap = new HashMap<>();
            AttachmentInfo attachment = new AttachmentInfo();
            requestMap.put("teamId", teamId);
            if (!TextUtils.isEmpty(eventText)) {
              requestMap.put("eventName", eventText);
              requestMap.put("scheduleId", scheduleId);
            }
            requestMap.put("caption", postCaption);
            requestMap.put("membersOnly", onlyTeamMembers ? "true" : "false");
            requestMap.put("sequence", sequence + "");
            requestMap.put("total", total + "");
            requestMap.put("groupId", groupId + "");
            attachment.requestMaps = requestMap;
            // This text item carries only requestMaps and requestUrl, with no file path or
            // fileKeyName. The photo items below set fileKeyName to "image".
            attachment.requestUrl = "https://api.example/team/media/add";
            tempList.add(attachment);

            sequence++; // other attachments follow the post item
          }
          // The AttachmentInfo objects already in attachments are filled in and queued, so
          // attachments and tempList share the same objects.
          for (AttachmentInfo attachment : attachments) {
            if (attachment != null && !attachment.isAddButton) {

              HashMap<String, String> requestMap = new HashMap<>();
              requestMap.put("teamId", teamId);
              if (!TextUtils.isEmpty(eventText)) {
                requestMap.put("eventName", eventText);
                requestMap.put("scheduleId", scheduleId);
              }

              if (!TextUtils.isEmpty(attachment.caption)) {
                requestMap.put("caption", attachment.caption);
              }

              requestMap.put("membersOnly", onlyTeamMembers ? "true" : "false");
              requestMap.put("sequence", sequence + "");
              requestMap.put("total", total + "");
              requestMap.put("groupId", groupId + "");
              attachment.fileKeyName = "image";
              attachment.requestUrl = "https://api.example/team/media/add";
              attachment.requestMaps = requestMap;
              tempList.add(attachment);
              sequence++;
            }
          }
        }
        else {
          // A new video needs a title and a description. Each missing one stops the submission
          // with a dialog and focuses its field.
          EditText etVideoTitle = (EditText) findViewById(R.id.EditText_youtube_video_link_title);
          EditText etVideoDescription = (EditText) findViewById(R.id.EditText_video_description);
          boolean isVideoPublic = ( (RadioGroup) findViewById(R.id.RadioGroup_video_privacy)).getCheckedRadioButtonId() ==
              R.id.RadioButton_youtube_public;
          String caption = etVideoTitle.getText().toString().trim();
          String description = etVideoDescription.getText().toString().trim();

          if(TextUtils.isEmpty(caption)) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                    .getString(R.string.video_title))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            findViewById(R.id.EditText_youtube_video_link_title).requestFocus();

            return;
          }
          if(TextUtils.isEmpty(description)) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(getResources().getString(R.string.please_enter) + " " + getResources()
                    .getString(R.string.video_description))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            findViewById(R.id.EditText_video_description).requestFocus();

            return;
          }
          // Only the first entry is queued, because the video limit in this screen keeps one real
          // video at index 0.
          if(!attachments.get(0).isAddButton) {
            HashMap<String, String> requestMap = new HashMap<>();
            requestMap.put("teamId", teamId);
            if (!TextUtils.isEmpty(eventText)) {
              requestMap.put("eventName", eventText);
              requestMap.put("scheduleId", scheduleId);
            }

            requestMap.put("caption", caption);

            requestMap.put("membersOnly", onlyTeamMembers ? "true" : "false");
            requestMap.put("sequence", sequence + "");
            requestMap.put("total", total + "");
            requestMap.put("groupId", groupId + "");
            requestMap.put("description", description);
            requestMap.put("youtubePrivacy", isVideoPublic ? "public" : "private");
            // youtubeVideoId is assigned only in onCreate's edit branch, so on this create path it
            // carries that field's value, which is otherwise unset.
            attachments.get(0).youtubeVideoId = youtubeVideoId;

            // The video is queued with its thumbnail under the "videoThumbnail" key and
            // videoSource 2, using sequence 1 and the counted total.
            attachments.get(0).fileKeyName = "videoThumbnail";
            attachments.get(0).videoSource = 2;
            attachments.get(0).caption = caption;
            attachments.get(0).description = description;
            attachments.get(0).youtubePrivacy = isVideoPublic ? "public" : "private";
            attachments.get(0).requestUrl = "https://api.example/team/media/add";
            attachments.get(0).requestMaps = requestMap;
            tempList.add(attachments.get(0));
          }
        }

        ((MainApplication) getApplication()).attachments = tempList;
        // SendMultipleMessageActivity reads the queue from MainApplication.attachments, and
        // hasVideoAttachments tells it whether the queue is video. Its result returns as
        // POST_MULTIPLE_IMAGE, which finishes this screen.
        Intent intent = new Intent(this, SendMultipleMessageActivity.class);
        intent.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_MEDIA_TYPE_VIDEO", hasVideoAttachments);
        startActivityForResult(intent, POST_MULTIPLE_IMAGE);
      } else {
        // nothing selected to post
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.app_name)
            .setMessage(R.string.please_select_event_photo)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
        return;
      }

      // Logged in create mode after addMediaToPost was called or the upload screen was started.
      // Each failed check above returns before this line.
      AnalyticsEvents.logContentSelect(this, SocialMediaType.isVideo(mediaType) ? "video" : "photo",
          "post_created", null);
    }
  }

  private boolean hasVideoLinkAndAttachments() {
    String videoLink = ((EditText)findViewById(R.id.EditText_video_link)).getText().toString().trim();
    String videoTitle = ((EditText)findViewById(R.id.EditText_video_link_title)).getText().toString().trim();
    // The conflict exists when either link field has text and the first strip entry is a real
    // video rather than the add button.
    if(!TextUtils.isEmpty(videoLink) || !TextUtils.isEmpty(videoTitle)) {
      if(attachments!=null && attachments.size()>0 && !attachments.get(0).isAddButton) {
        return true;
      }
    }
    return false;
  }

  private void showImageUploadOptions() {
    Logger.logLine(TAG, "showImageUploadOptions()");
    // Any open dialog is closed first, so alertDialog ends up holding only the dialog built here.
    dismissActiveDialog();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle(R.string.add_picture_via);
    final CharSequence[] items;
    Resources resources = getResources();
    // remove_image is offered only in edit mode once an image is shown. The camera entry appears
    // only when UiUtils reports a camera on the device.
    if(hasImage && isEditMode) {
      if(!UiUtils.hasCamera(this)) {
        items = new String[]{
            resources.getString(R.string.gallery),
            resources.getString(R.string.remove_image)
        };
      }
      else {
        items = new String[]{
            resources.getString(R.string.camera),
            resources.getString(R.string.gallery),
            resources.getString(R.string.remove_image)
        };
      }
    }
    else if(!UiUtils.hasCamera(this)) {
      items = new String[]{
          resources.getString(R.string.gallery)
      };
    }
    else {
      items = new String[]{
          resources.getString(R.string.camera),
          resources.getString(R.string.gallery)
      };
    }

    // When the gallery is the only choice, the dialog is skipped and the picker opens at once.
    if(!UiUtils.hasCamera(this) && items.length == 1 && items[0].equals(resources.getString(R.string.gallery))) {
      pickImageFromGallery();
      return;
    }

    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        // Choices are matched by their label text, so these labels and the lists above must come
        // from the same string resources.
        if(items[item].equals(getResources().getString(R.string.camera))) {
          capturePhoto();
        }
        else if(items[item].equals(getResources().getString(R.string.gallery))) {
          pickImageFromGallery();
        }
        else if(items[item].equals(getResources().getString(R.string.remove_image))) {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
          hasImage = false;
        }
      }
    });
    alertDialog = builder.create();
    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.show();
  }

  private void showVideoUploadOptions() {
    Logger.logLine(TAG, "showVideoUploadOptions()");
    if(alertDialog!=null) {
      alertDialog.dismiss();
    }

    // Without a camera, the gallery picker opens directly instead of a choice dialog.
    if(!UiUtils.hasCamera(this)) {
      pickVideoFromGallery();
    }
    else {
      Resources resources = getResources();
      final CharSequence[] items = new String[]{
          resources.getString(R.string.camera),
          resources.getString(R.string.gallery)
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(R.drawable.ic_launcher);
      builder.setTitle(R.string.add_video_via);
      builder.setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
          dialog.dismiss();
          if(items[item].equals(getResources().getString(R.string.camera))) {
            captureVideo();
          }
          else if(items[item].equals(getResources().getString(R.string.gallery))) {
            pickVideoFromGallery();
          }
        }
      });

      alertDialog = builder.create();
      alertDialog.setCanceledOnTouchOutside(true);
      alertDialog.show();
    }
  }

  // UI related
  private void capturePhoto() {
    // Nothing happens unless LicenceManager allows the attachments feature for this team. Camera
    // permission is asked first, and storage permission only after the camera is granted; a denial
    // at either step stops silently.
    if(LicenceManager.checkFeatureAvailable(this, "attachments", teamId)) {
      checkPermissionAndRun(R.string.permission_for_camera,
          R.string.need_to_allow_access_to_camera,
          R.string.permission_toast_for_camera,
          Manifest.permission.CAMERA,
          new PermissionCallback() {
            @Override
            public void onGranted() {
              checkPermissionAndRun(R.string.permission_for_storage,
                  R.string.need_to_allow_access_to_storage,
                  R.string.permission_toast_for_storage,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  new PermissionCallback() {
                    @Override
                    public void onGranted() {
                      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                      // The file is named from the app name and the current time. A null result
                      // means no file could be made, and the camera is not started.
                      cameraPhotoFile = FileSystemHelper.getImageFile(PostSocialMediaActivity.this,
                          getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(),
                          "jpg");

                      if (cameraPhotoFile != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                              FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", cameraPhotoFile));
                        } else {
                          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPhotoFile));
                        }
                        startActivityForResult(takePictureIntent, TAKE_PHOTO_FROM_CAMERA);
                      }
                    }

                    @Override
                    public void onDenied() {

                    }
                  });
            }

            @Override
            public void onDenied() {

            }
          });
    }
  }

  private void captureVideo() {
    Logger.logLine(TAG, "captureVideo()");

    if(LicenceManager.checkFeatureAvailable(this, "attachments", teamId)) {
      checkPermissionAndRun(R.string.permission_for_camera,
          R.string.need_to_allow_access_to_camera,
          R.string.permission_toast_for_camera,
          Manifest.permission.CAMERA,
          new PermissionCallback() {
            @Override
            public void onGranted() {
              checkPermissionAndRun(R.string.permission_for_storage,
                  R.string.need_to_allow_access_to_storage,
                  R.string.permission_toast_for_storage,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  new PermissionCallback() {
                    @Override
                    public void onGranted() {
                      Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                      // resolveActivity checks that some app handles video capture. Without one,
                      // nothing is started and no message is shown.
                      if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                        cameraVideoFile = FileSystemHelper.getVideoFile(PostSocialMediaActivity.this,
                            getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(),
                            "mp4");
                        if (cameraVideoFile != null) {
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(MainApplication.appContext,
                                    "com.brirorix.instateam.provider", cameraVideoFile));
                          } else {
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraVideoFile));
                          }
                          // The recording limit is the 300-second constant passed as an extra.
                          takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_DURATION_FOR_CAPTURE);
                          startActivityForResult(takeVideoIntent, TAKE_VIDEO_FROM_CAMERA);
                        }
                        else {
                          showAlertDialog(createAlertDialogBuilder()
                              .setTitle(R.string.app_name)
                              .setMessage(R.string.dialog_message_no_sd_card)
                              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                }
                              }));
                        }
                      }
                    }

                    @Override
                    public void onDenied() {

                    }
                  });
            }

            @Override
            public void onDenied() {

            }
          });
    }
  }

  private void pickImageFromGallery() {
    if(LicenceManager.checkFeatureAvailable(this, "attachments", teamId)) {
      checkPermissionAndRun(R.string.permission_for_storage,
          R.string.need_to_allow_access_to_storage,
          R.string.permission_toast_for_storage,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          new PermissionCallback() {
            @Override
            public void onGranted() {
              SelectionCreator selCreator = Matisse.from(PostSocialMediaActivity.this)
                  .choose(MimeType.ofImage());
              // The cap leaves room for 10 photos in total. attachments.size()-1 discounts the add
              // button, so [p1, p2, p3, add] allows 10 - 3 = 7 more.
              selCreator.theme(R.style.Matisse_Dracula)
                  .countable(true)
                  .maxSelectable(10 - (attachments.size()-1))
                  .imageEngine(new MatisseImageLoader())
                  .forResult(GET_PHOTO_FROM_GALLERY);
            }

            @Override
            public void onDenied() {

            }
          });
    }
  }

  private void pickVideoFromGallery() {
    Logger.logLine(TAG, "pickVideoFromGallery()");

    if(LicenceManager.checkFeatureAvailable(this, "attachments", teamId)) {
      checkPermissionAndRun(R.string.permission_for_storage,
          R.string.need_to_allow_access_to_storage,
          R.string.permission_toast_for_storage,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          new PermissionCallback() {
            @Override
            public void onGranted() {
              Intent intent = new Intent();
              intent.setType("video/*");
              intent.setAction(Intent.ACTION_GET_CONTENT);
              startActivityForResult(Intent.createChooser(intent, getString(R.string.select_video)), GET_VIDEO_FROM_GALLERY);
            }

            @Override
            public void onDenied() {

            }
          });
    }
  }

  // ui auxiliary methods
  private ImageLoader getImageLoader() {
    // The loader is fetched once from ImageLoader's shared instance and reused.
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
    }
    return imageLoader;
  }

  private DisplayImageOptions getDisplayOptions(boolean hasBorder) {
    // Each options set is built on first use and then reused. Both use the same placeholder images
    // and memory and disk caching, and the bordered set adds a circular displayer with a
    // light-gray border of width 1.0.
    if (hasBorder) {
      if (borderedDisplayOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_group);
        builder.showImageForEmptyUri(R.drawable.ic_action_group);
        builder.showImageOnFail(R.drawable.ic_action_group);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        borderedDisplayOptions = builder.build();
      }
      return borderedDisplayOptions;
    }
    else {
      if (defaultDisplayOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_group);
        builder.showImageForEmptyUri(R.drawable.ic_action_group);
        builder.showImageOnFail(R.drawable.ic_action_group);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        defaultDisplayOptions = builder.build();
      }
      return defaultDisplayOptions;
    }
  }

  private View createPreviewView(final AttachmentInfo attachment, final int position) {
    Logger.logLine(TAG, "getPreviewViewForImage()");

    // A null entry gets no row. prepareImageAttachments skips adding it but still counts its
    // index.
    if(attachment==null) {
      return null;
    }

    // Inflated against imageContainer for layout parameters but not attached. The caller adds the
    // row at its position.
    final RelativeLayout rowView =
        (RelativeLayout) getLayoutInflater().inflate(R.layout.row_for_preview,
            imageContainer, false);
    ImageView ivDelete = (ImageView) rowView.findViewById(R.id.ImageView_preview_delete);
    ImageView ivThumbnail = (ImageView) rowView.findViewById(R.id.ImageView_preview_thumbnail);

    // The add-button row has no delete icon. Every other row gets one.
    if(attachment.isAddButton) {
      ivDelete.setVisibility(View.GONE);
    }
    else {
      ivDelete.setVisibility(View.VISIBLE);
      ivDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Delete removes the item by identity and drops only its row, so the other rows keep
          // their views without a rebuild.
          attachments.remove(attachment);
          imageContainer.removeView(rowView);

          // If the strip was full with no add button, deleting one brings the placeholder back at
          // the end. For example, 10 photos minus one gives 9 photos plus the add button.
          boolean flag = false;
          for (AttachmentInfo attachmentInfo : attachments) {
            if(attachmentInfo!=null && attachmentInfo.isAddButton) {
              flag = true;
              break;
            }
          }
          if(!flag) {
            AttachmentInfo newAttachment = new AttachmentInfo(null, null, true, (byte) 0);
            attachments.add(newAttachment);
            View addButtonView = PostSocialMediaActivity.this.createPreviewView(newAttachment, attachments.size()-1);
            imageContainer.addView(addButtonView);
          }
        }
      });
    }

    if(attachment.isAddButton) {
      ivThumbnail.setScaleType(ImageView.ScaleType.CENTER);
      ivThumbnail.setImageResource(R.drawable.ic_action_new_dark);
    }
    else {
      com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
          new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(ivThumbnail, false);
      ivThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
      getImageLoader().displayImage("file://" +
          (SocialMediaType.isVideo(mediaType) ? attachment.thumbnailPath : attachment.filePath),
          imageAware, new ImageFailListener(this, imageAware));
    }

    rowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (attachment.isAddButton) {
          // For video, the add button first shows the size-limit hint. The capture or gallery
          // options open only after the user proceeds.
          if (SocialMediaType.isVideo(mediaType)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PostSocialMediaActivity.this);
            builder.setMessage(R.string.video_size_limit_hint);
            builder.setPositiveButton(R.string.proceed,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showVideoUploadOptions();
                  }
                });
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
          }
          else {
            showImageUploadOptions();
          }
        }
        else {
          // Launch Preview screen
          ((MainApplication) getApplication()).attachments = new ArrayList<>(attachments);
          // PreviewActivity works on a copy in MainApplication, with type 2 for video and 1 for
          // photos, and captions are hidden for video. Changes come back through
          // returnedFromPreview.
          Intent intent = new Intent(PostSocialMediaActivity.this, PreviewActivity.class);
          intent.putExtra("PreviewActivity#TYPE", SocialMediaType.isVideo(mediaType) ? (byte) 2 : (byte) 1);
          // The page is looked up by identity in the current list, so the preview still opens on
          // the right item after earlier rows were deleted.
          intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", attachments.indexOf(attachment));
          intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
          intent.putExtra("PreviewActivity#HIDE_CAPTION", SocialMediaType.isVideo(mediaType));
          startActivityForResult(intent, PREVIEW_ATTACHMENTS);
        }
      }
    });
    return rowView;
  }

  private void bindViews() {
    Logger.logMessage(TAG, "bindViews()");
    ((TextView) findViewById(R.id.TextView_team_name)).setText(teamName);

    // These views are kept in fields because initInputFields, the result handlers and the submit
    // code use them later.
    imageContainer = (LinearLayout) findViewById(R.id.LinearLayout_image_container);
    eventTypeView = (TextView) findViewById(R.id.TextView_event_type_text);
    imageCaptionEdit = (EmojiconEditText) findViewById(R.id.EditText_image_caption);
    imageView = (ImageView) findViewById(R.id.ImageView_picture);
    postButton = (Button) findViewById(R.id.Button_post_photo);

    // The post button and the done menu item both lead to onPostSubmitClicked.
    postButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onPostSubmitClicked();
      }
    });
    // Touching the root hides the keyboard. Returning false lets the touch continue to its normal
    // handling.
    findViewById(R.id.root_view_post_photo).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        UiUtils.hideKeyboardOnly(PostSocialMediaActivity.this, imageCaptionEdit);
        return false;
      }
    });
    // The policy and terms links open in CustomWebViewActivity. Both start hidden below and are
    // shown only where the upload fields are visible.
    findViewById(R.id.TextView_youtube_privacy_policy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(PostSocialMediaActivity.this, CustomWebViewActivity.class);
        intent.putExtra("CustomWebviewFragment#title", getString(R.string.youtube_privacy_policy));
        intent.putExtra("CustomWebviewFragment#web_url", "https://policies.google.com/privacy");
        startActivity(intent);
      }
    });
    findViewById(R.id.TextView_youtube_terms_of_services).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(PostSocialMediaActivity.this, CustomWebViewActivity.class);
        intent.putExtra("CustomWebviewFragment#title", getString(R.string.youtube_terms_of_service));
        intent.putExtra("CustomWebviewFragment#web_url", "https://www.youtube.com/t/terms");
        startActivity(intent);
      }
    });

    shareLevelGroup = (RadioGroup)findViewById(R.id.RadioGroup_share_level);
    final TextView tvShareOptionLabel = (TextView)findViewById(R.id.TextView_share_visibility);
    // The sharing label starts at everyone and then follows the radio choice through the listener
    // below.
    tvShareOptionLabel.setText(R.string.share_visibility_everyone);

    shareLevelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if(i==R.id.RadioButton_with_team_members) {
          tvShareOptionLabel.setText(R.string.share_visibility_team_members);
        }
        else if(i == R.id.RadioButton_with_all_members) {
          tvShareOptionLabel.setText(R.string.share_visibility_everyone);
        }
      }
    });

    TextView titleTextView = (TextView) findViewById(R.id.TextView_post_title);
    EmojiconEditText titleEditText = (EmojiconEditText) findViewById(R.id.EditText_post_title);
    RelativeLayout rlMatchTypeContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_match_type_container);
    RelativeLayout rlSharePrivacyContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_share_privacy_container);
    TextView tvImageContainerLabel = (TextView) findViewById(R.id.TextView_image_container_label);
    HorizontalScrollView hsvImageContainer = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView_image);
    RelativeLayout rlVideoUrlContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_video_url_container);
    RelativeLayout rlEditPhotoCaptionContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_edit_photo_caption_holder);
    RelativeLayout rlPictureContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_picture_container);

    TextView tvYoutubeVideoTitle = (TextView) findViewById(R.id.TextView_youtube_video_link_title);
    EmojiconEditText etYoutubeVideoTitle = (EmojiconEditText) findViewById(R.id.EditText_youtube_video_link_title);
    TextView tvYoutubeVideoTitleLength = (TextView) findViewById(R.id.TextView_youtube_video_link_length_label);
    TextView tvYoutubeVideoDescription = (TextView) findViewById(R.id.TextView_video_description_label);
    EditText etYoutubeVideoDescription = (EditText) findViewById(R.id.EditText_video_description);

    // These two links start hidden. Only the video upload layouts below show them again.
    findViewById(R.id.TextView_youtube_privacy_policy).setVisibility(View.GONE);
    findViewById(R.id.TextView_youtube_terms_of_services).setVisibility(View.GONE);

    // A post shows only the title and the event and sharing rows. The attachment strip, single
    // picture, caption, link and upload fields are all hidden.
    if(SocialMediaType.isPost(mediaType)) {
      titleTextView.setVisibility(View.VISIBLE);
      titleTextView.setText(R.string.post_caption);
      titleEditText.setVisibility(View.VISIBLE);
      findViewById(R.id.ImageView_smiley).setVisibility(View.VISIBLE);
      rlSharePrivacyContainer.setVisibility(View.VISIBLE);
      tvShareOptionLabel.setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.TextView_share_option_label)).setText(R.string.share_post_with);
      rlMatchTypeContainer.setVisibility(View.VISIBLE);
      tvImageContainerLabel.setVisibility(View.GONE);
      hsvImageContainer.setVisibility(View.GONE);
      rlVideoUrlContainer.setVisibility(View.GONE);
      rlEditPhotoCaptionContainer.setVisibility(View.GONE);
      rlPictureContainer.setVisibility(View.GONE);

      findViewById(R.id.TextView_youtube_privacy_policy).setVisibility(View.GONE);
      findViewById(R.id.TextView_youtube_terms_of_services).setVisibility(View.GONE);

      tvYoutubeVideoTitle.setVisibility(View.GONE);
      etYoutubeVideoTitle.setVisibility(View.GONE);
      tvYoutubeVideoTitleLength.setVisibility(View.GONE);
      tvYoutubeVideoDescription.setVisibility(View.GONE);
      etYoutubeVideoDescription.setVisibility(View.GONE);
      findViewById(R.id.TextView_video_privacy_label).setVisibility(View.GONE);
      findViewById(R.id.RadioGroup_video_privacy).setVisibility(View.GONE);
      findViewById(R.id.ImageView_youtube_logo).setVisibility(View.GONE);
      findViewById(R.id.ImageView_smiley_youtube_video_link_title).setVisibility(View.GONE);
    }
    else if(SocialMediaType.isPhoto(mediaType)) {
      // Photos: create mode shows the title and the attachment strip. Edit mode shows the single
      // picture and its caption instead, and hides the event and sharing rows unless the post
      // holds a single media.
      rlMatchTypeContainer.setVisibility(View.VISIBLE);
      rlSharePrivacyContainer.setVisibility(View.VISIBLE);
      tvShareOptionLabel.setVisibility(View.VISIBLE);

      findViewById(R.id.TextView_youtube_privacy_policy).setVisibility(View.GONE);
      findViewById(R.id.TextView_youtube_terms_of_services).setVisibility(View.GONE);

      tvYoutubeVideoTitle.setVisibility(View.GONE);
      etYoutubeVideoTitle.setVisibility(View.GONE);
      tvYoutubeVideoTitleLength.setVisibility(View.GONE);
      tvYoutubeVideoDescription.setVisibility(View.GONE);
      etYoutubeVideoDescription.setVisibility(View.GONE);
      findViewById(R.id.TextView_video_privacy_label).setVisibility(View.GONE);
      findViewById(R.id.RadioGroup_video_privacy).setVisibility(View.GONE);
      findViewById(R.id.ImageView_youtube_logo).setVisibility(View.GONE);
      findViewById(R.id.ImageView_smiley_youtube_video_link_title).setVisibility(View.GONE);
      ((TextView)findViewById(R.id.TextView_share_option_label)).setText(R.string.share_picture_with);
      rlVideoUrlContainer.setVisibility(View.GONE);

      if(isEditMode) {
        titleTextView.setVisibility(View.GONE);
        titleEditText.setVisibility(View.GONE);
        findViewById(R.id.ImageView_smiley).setVisibility(View.GONE);

        // In a multi-media post the event and sharing belong to the whole post, so editing one
        // photo hides those rows.
        if(socialPost.isSingleMedia) {
          rlMatchTypeContainer.setVisibility(View.VISIBLE);
          rlSharePrivacyContainer.setVisibility(View.VISIBLE);
          tvShareOptionLabel.setVisibility(View.VISIBLE);
        }
        else {
          rlMatchTypeContainer.setVisibility(View.GONE);
          rlSharePrivacyContainer.setVisibility(View.GONE);
          tvShareOptionLabel.setVisibility(View.GONE);
        }
        rlEditPhotoCaptionContainer.setVisibility(View.VISIBLE);
        rlPictureContainer.setVisibility(View.VISIBLE);

        tvImageContainerLabel.setVisibility(View.GONE);
        hsvImageContainer.setVisibility(View.GONE);
      }
      else {
        titleTextView.setVisibility(View.VISIBLE);
        titleEditText.setVisibility(View.VISIBLE);
        findViewById(R.id.ImageView_smiley).setVisibility(View.VISIBLE);
        rlEditPhotoCaptionContainer.setVisibility(View.GONE);
        rlPictureContainer.setVisibility(View.GONE);

        tvImageContainerLabel.setVisibility(View.VISIBLE);
        hsvImageContainer.setVisibility(View.VISIBLE);
        tvImageContainerLabel.setText(R.string.image_container_caption);
      }
    }
    else if(SocialMediaType.isVideo(mediaType)) {
      // Videos keep rlVideoUrlContainer visible in both modes. Edit mode then shows either the
      // link fields or the upload fields; create mode shows the upload fields and the attachment
      // strip.
      rlMatchTypeContainer.setVisibility(View.VISIBLE);
      rlSharePrivacyContainer.setVisibility(View.VISIBLE);
      tvShareOptionLabel.setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.TextView_share_option_label)).setText(R.string.share_video_with);
      rlVideoUrlContainer.setVisibility(View.VISIBLE);
      rlEditPhotoCaptionContainer.setVisibility(View.GONE);
      rlPictureContainer.setVisibility(View.GONE);

      if(isEditMode) {
        titleTextView.setVisibility(View.GONE);
        titleEditText.setVisibility(View.GONE);
        findViewById(R.id.ImageView_smiley).setVisibility(View.GONE);

        if(socialPost.isSingleMedia) {
          rlMatchTypeContainer.setVisibility(View.VISIBLE);
          rlSharePrivacyContainer.setVisibility(View.VISIBLE);
          tvShareOptionLabel.setVisibility(View.VISIBLE);
        }
        else {
          rlMatchTypeContainer.setVisibility(View.GONE);
          rlSharePrivacyContainer.setVisibility(View.GONE);
          tvShareOptionLabel.setVisibility(View.GONE);
        }

        tvImageContainerLabel.setVisibility(View.GONE);
        hsvImageContainer.setVisibility(View.GONE);
        // In edit mode only one kind of input is shown, so the separator between link and upload
        // is hidden.
        findViewById(R.id.TextView_or).setVisibility(View.GONE);
        findViewById(R.id.Separator_or).setVisibility(View.GONE);
        findViewById(R.id.ImageView_video_link_info).setVisibility(View.VISIBLE);
        findViewById(R.id.TextView_test_video_link).setVisibility(View.VISIBLE);
        findViewById(R.id.TextView_video_link_title).setVisibility(View.GONE);
        findViewById(R.id.EditText_video_link_title).setVisibility(View.GONE);
        findViewById(R.id.ImageView_smiley_video_link_title).setVisibility(View.GONE);

        tvYoutubeVideoTitle.setVisibility(View.GONE);
        etYoutubeVideoTitle.setVisibility(View.GONE);
        tvYoutubeVideoTitleLength.setVisibility(View.GONE);
        findViewById(R.id.ImageView_smiley_youtube_video_link_title).setVisibility(View.GONE);
        tvYoutubeVideoDescription.setVisibility(View.GONE);
        etYoutubeVideoDescription.setVisibility(View.GONE);
        findViewById(R.id.TextView_video_privacy_label).setVisibility(View.GONE);
        findViewById(R.id.RadioGroup_video_privacy).setVisibility(View.GONE);
        findViewById(R.id.ImageView_youtube_logo).setVisibility(View.GONE);
        findViewById(R.id.TextView_youtube_privacy_policy).setVisibility(View.GONE);
        findViewById(R.id.TextView_youtube_terms_of_services).setVisibility(View.GONE);

        // With no videoUrl, the edited video is handled through the upload title, description and
        // privacy fields, and the link inputs are hidden. With a videoUrl, the link inputs are
        // shown instead.
        if(TextUtils.isEmpty(videoUrl)) {
          findViewById(R.id.TextView_video_link).setVisibility(View.GONE);
          findViewById(R.id.EditText_video_link).setVisibility(View.GONE);
          findViewById(R.id.ImageView_video_link_info).setVisibility(View.GONE);
          findViewById(R.id.TextView_test_video_link).setVisibility(View.GONE);

          findViewById(R.id.TextView_video_url_caption_length_label).setVisibility(View.GONE);
          tvYoutubeVideoTitle.setVisibility(View.VISIBLE);
          etYoutubeVideoTitle.setVisibility(View.VISIBLE);
          tvYoutubeVideoTitleLength.setVisibility(View.VISIBLE);
          findViewById(R.id.ImageView_smiley_youtube_video_link_title).setVisibility(View.VISIBLE);
          tvYoutubeVideoDescription.setVisibility(View.VISIBLE);
          etYoutubeVideoDescription.setVisibility(View.VISIBLE);
          findViewById(R.id.TextView_video_privacy_label).setVisibility(View.VISIBLE);
          findViewById(R.id.RadioGroup_video_privacy).setVisibility(View.VISIBLE);
          findViewById(R.id.ImageView_youtube_logo).setVisibility(View.VISIBLE);
          findViewById(R.id.TextView_youtube_privacy_policy).setVisibility(View.VISIBLE);
          findViewById(R.id.TextView_youtube_terms_of_services).setVisibility(View.VISIBLE);
        }
        else {
          findViewById(R.id.TextView_video_link_title).setVisibility(View.VISIBLE);
          findViewById(R.id.EditText_video_link_title).setVisibility(View.VISIBLE);
          findViewById(R.id.ImageView_smiley_video_link_title).setVisibility(View.VISIBLE);
          findViewById(R.id.TextView_video_link).setVisibility(View.VISIBLE);
          findViewById(R.id.EditText_video_link).setVisibility(View.VISIBLE);
          findViewById(R.id.TextView_video_url_caption_length_label).setVisibility(View.VISIBLE);
          findViewById(R.id.ImageView_video_link_info).setVisibility(View.VISIBLE);
          findViewById(R.id.TextView_test_video_link).setVisibility(View.VISIBLE);
        }
      }
      else {
        // Create mode hides the post title for video. The upload fields and the strip are shown,
        // and the link fields from rlVideoUrlContainer stay available beside them.
        titleTextView.setVisibility(View.GONE);
        titleEditText.setVisibility(View.GONE);
        findViewById(R.id.ImageView_smiley).setVisibility(View.GONE);

        findViewById(R.id.TextView_video_url_caption_length_label).setVisibility(View.GONE);
        tvYoutubeVideoTitle.setVisibility(View.VISIBLE);
        etYoutubeVideoTitle.setVisibility(View.VISIBLE);
        tvYoutubeVideoTitleLength.setVisibility(View.VISIBLE);
        findViewById(R.id.ImageView_smiley_youtube_video_link_title).setVisibility(View.VISIBLE);
        tvYoutubeVideoDescription.setVisibility(View.VISIBLE);
        etYoutubeVideoDescription.setVisibility(View.VISIBLE);
        findViewById(R.id.TextView_video_privacy_label).setVisibility(View.VISIBLE);
        findViewById(R.id.RadioGroup_video_privacy).setVisibility(View.VISIBLE);
        findViewById(R.id.ImageView_youtube_logo).setVisibility(View.VISIBLE);
        findViewById(R.id.TextView_youtube_privacy_policy).setVisibility(View.VISIBLE);
        findViewById(R.id.TextView_youtube_terms_of_services).setVisibility(View.VISIBLE);

        tvImageContainerLabel.setVisibility(View.VISIBLE);
        hsvImageContainer.setVisibility(View.VISIBLE);
        tvImageContainerLabel.setText(R.string.video_container_label);
      }
    }

    // Schedules are fetched once per screen. Later taps reuse eventItems and open the picker
    // directly.
    findViewById(R.id.RelativeLayout_match_type_text_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(eventItems != null && !eventItems.isEmpty()) {
          showEventListForSelection(eventItems);
        }
        else {
          networkHelper().loadSchedules();
        }
      }
    });

    final EditText etYoutubeVideoLink = (EditText) findViewById(R.id.EditText_video_link);
    final TextView tvYoutubeVideoTest = (TextView) findViewById(R.id.TextView_test_video_link);
    EmojiconEditText etVideoLinkTitle = (EmojiconEditText) findViewById(R.id.EditText_video_link_title);

    etVideoLinkTitle.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The counter shows the characters left out of 100: a 4-character title shows 96, and an
        // empty field shows 100. It does not stop longer input, which shows a negative count.
        String title = editable.toString();
        if(!TextUtils.isEmpty(title)) {
          int length = title.length();
          ((TextView)findViewById(R.id.TextView_video_url_caption_length_label)).setText("" + (100 - length));
        }
        else {
          ((TextView)findViewById(R.id.TextView_video_url_caption_length_label)).setText("100");
        }
      }
    });

    // The test-link action is visible only while the link field holds non-blank text. The call
    // below also sets it once for any text already present.
    etYoutubeVideoLink.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        tvYoutubeVideoTest.setVisibility(TextUtils.isEmpty(editable.toString().trim())
            ? View.GONE : View.VISIBLE);
      }
    });
    tvYoutubeVideoTest.setVisibility(TextUtils.isEmpty(etYoutubeVideoLink
        .getText()
        .toString()
        .trim()) ? View.GONE : View.VISIBLE);

    tvYoutubeVideoTest.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Test opens the link in CustomWebViewActivity once Patterns.WEB_URL accepts it. An empty
        // or malformed link shows a dialog and focuses the field.
        String link = etYoutubeVideoLink.getText().toString().trim();
        if(!TextUtils.isEmpty(link)) {
          if(!Patterns.WEB_URL.matcher(link).matches()) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.please_enter_valid_url)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
            etYoutubeVideoLink.requestFocus();
          }
          else {
            Intent intent = new Intent(PostSocialMediaActivity.this, CustomWebViewActivity.class);
            intent.putExtra("CustomWebviewFragment#web_url", link);
            intent.putExtra("CustomWebviewFragment#title", getString(R.string.video_url));
            intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
            startActivity(intent);
          }
        }
        else {
          showAlertDialog(createAlertDialogBuilder()
              .setTitle(R.string.app_name)
              .setMessage(getString(R.string.please_enter) + " " + getString(R.string.video_url))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }));
          etYoutubeVideoLink.requestFocus();
        }
      }
    });

    findViewById(R.id.ImageView_video_link_info).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.app_name)
            .setMessage(R.string.video_url_hint_dlg_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
      }
    });

    // Applied after the type-specific setup so it overrides it for every media type.
    if(hidePostTitle) {
      titleTextView.setVisibility(View.GONE);
      titleEditText.setVisibility(View.GONE);
      findViewById(R.id.ImageView_smiley).setVisibility(View.GONE);
    }

    // Each EmojIconActions binds the emoji keyboard to one text field, opened from the given
    // smiley icon, with the root view as its anchor.
    new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(PostSocialMediaActivity.this, findViewById(R.id.root_view_post_photo),
        titleEditText,
        (ImageView) findViewById(R.id.ImageView_smiley))
        .ShowEmojIcon();

    new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(PostSocialMediaActivity.this, findViewById(R.id.root_view_post_photo),
        etVideoLinkTitle,
        (ImageView) findViewById(R.id.ImageView_smiley_video_link_title))
        .ShowEmojIcon();

    new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(PostSocialMediaActivity.this, findViewById(R.id.root_view_post_photo),
        imageCaptionEdit,
        (ImageView) findViewById(R.id.ImageView_smiley_image_caption))
        .ShowEmojIcon();


    new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(PostSocialMediaActivity.this, findViewById(R.id.root_view_post_photo),
        etYoutubeVideoTitle,
        (ImageView) findViewById(R.id.ImageView_smiley_youtube_video_link_title))
        .ShowEmojIcon();

    // The keyboard is hidden after setup so the screen opens with the form visible.
    UiUtils.hideKeyboardOnly(this, imageCaptionEdit);
  }

  // network call
  private PostNetworkHelper networkHelper() {
    // Recreates the helper if it is missing. The new helper has no activity until the next
    // attachActivity call.
    if (networkHelper == null) {
      networkHelper = new PostNetworkHelper();
    }
    return networkHelper;
  }

  private void dismissActiveDialog() {
    Logger.logLine(TAG, "dismissActiveDialog()");
    // Closes the tracked dialog if one exists. The reference itself is kept.
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
  }

  /**
   * Receives the schedule list from loadSchedules on the main thread and turns it into picker
   * rows. It holds the activity through a WeakReference and drops any message once the activity is
   * gone or finishing, so a queued message does not keep a closed screen alive. The built rows are
   * stored in eventItems and shown at once.
   */
  private static class ScheduleHandler extends Handler {
    private WeakReference<Activity> activityRef;

    public ScheduleHandler(Activity activity) {
      activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Logger.logLine(TAG, "CustomHandler: handleMessage()");

      if (msg == null) {
        return;
      }
      // No rows are built for a cleared or finishing screen, so the progress indicator is left as
      // it was.
      if (activityRef.get() == null || ((PostSocialMediaActivity) activityRef.get()).isFinishing()) {
        Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
        return;
      }

      Resources resources = ((PostSocialMediaActivity) activityRef.get()).getResources();
      if (msg.what == MESSAGE_TYPE_UPDATE_SCHEDULE_LIST) {
        Logger.logLine(TAG, "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");

        // msg.obj is the schedulesByDate list from the response. A null value is treated as empty,
        // which leads to the no_events_found toast.
        ArrayList<SchedulesByDate> schedulesByDate = (ArrayList<SchedulesByDate>) msg.obj;
        if (schedulesByDate == null) {
          schedulesByDate = new ArrayList<>();
        }

        ArrayList<ScheduleItem> events = new ArrayList<>();
        if (!schedulesByDate.isEmpty()) {
          // position numbers the date groups. Every schedule of one group gets the same value,
          // which the adapter uses as its header id. Groups skipped for a missing date do not
          // advance it.
          int position = 0;
          for (SchedulesByDate dateGroup : schedulesByDate) {
            if (dateGroup == null || TextUtils.isEmpty(dateGroup.date)) {
              continue;
            }

            if (dateGroup.schedules != null) {
              for (Schedule schedule : dateGroup.schedules) {
                // The month, day and year texts come from the schedule's own date, while the
                // relative label comes from its group's date.
                String monthText = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "MMM");
                String day = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "dd");
                String year = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "yyyy");
                String title = null;
                boolean isPastDate = false;
                boolean isFutureDate = false;
                boolean isToday = false;

                // day relation: 0 today, 1 yesterday, 3 tomorrow
                int dayRelation = DateHelper.getDayRelation(dateGroup.date, "yyyy-MM-dd",
                    activityRef.get());
                // Beyond the listed values, -1 marks a future date with no label, 2 a past date
                // labelled with its weekday, and any other value a future date labelled with its
                // weekday.
                if (dayRelation == -1) {
                  isFutureDate = true;
                }
                else if (dayRelation == 2) {
                  title = DateHelper.formatDate(dateGroup.date, "yyyy-MM-dd", "EEEE");
                  isPastDate = true;
                }
                else if (dayRelation == 1) {
                  title = resources.getString(R.string.yesterday);
                  isPastDate = true;
                }
                else if (dayRelation == 0) {
                  title = resources.getString(R.string.today);
                  isToday = true;
                }
                else {
                  title = dayRelation == 3
                      ? resources.getString(R.string.tomorrow)
                      : DateHelper.formatDate(dateGroup.date, "yyyy-MM-dd", "EEEE");
                  isFutureDate = true;
                }

                // ScheduleItem and DateSection are inner classes, so they are created through the
                // activity instance.
                ScheduleItem item = ((PostSocialMediaActivity) activityRef.get()).new ScheduleItem(position, schedule,
                    ((PostSocialMediaActivity) activityRef.get()).new DateSection(day, monthText, year, title,
                        isPastDate,
                        isFutureDate,
                        isToday));
                events.add(item);
              }
            }
            position++;
          }
        }
        ((PostSocialMediaActivity)activityRef.get()).eventItems = events;
        ((PostSocialMediaActivity)activityRef.get()).showEventListForSelection(events);
        ((PostSocialMediaActivity)activityRef.get()).hideProgressIndicator();
      }
    }

    /**
     * The only message type handleMessage acts on. Any other what value is ignored.
     */
    static final int MESSAGE_TYPE_UPDATE_SCHEDULE_LIST = 0;
  }

  /**
   * Backs the event picker: one row per schedule under a sticky header per date group, with at
   * most one schedule selected at a time. The selection lives in selectedScheduleId and starts
   * from the activity's scheduleId when that schedule is listed. The dialog's OK button reads it
   * back through getSelectedScheduleId and getSelectedScheduleLabel.
   */
  private class ScheduleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private ArrayList<ScheduleItem> items;
    private LayoutInflater inflater;
    private String selectedScheduleId;
    private Activity activity;

    ScheduleAdapter(Activity pActivity, ArrayList<ScheduleItem> pItems) {
      activity = pActivity;
      inflater = LayoutInflater.from(activity);
      items = pItems;
      selectedScheduleId = null;
      restoreSelection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
      SectionHeaderHolder holder;
      // A recycled header view is reused only when its tag holds a SectionHeaderHolder. Otherwise
      // a fresh header is inflated and tagged.
      if (convertView != null && convertView.getTag() instanceof SectionHeaderHolder) {
        holder = (SectionHeaderHolder) convertView.getTag();
      }
      else {
        convertView = inflater.inflate(R.layout.list_section_header, parent, false);
        holder = new SectionHeaderHolder(convertView);
        convertView.setTag(holder);
      }
      DateSection dateSection = items.get(position).dateSection;
      if (dateSection != null) {
        holder.titleView.setText(dateSection.relativeLabel);
        holder.dayView.setText(dateSection.dayText);
        holder.monthView.setText(dateSection.monthText);
        holder.yearView.setText(dateSection.yearText);
      }
      // The plus icon in the shared header layout is not used in this picker.
      holder.plusIcon.setVisibility(View.GONE);
      Resources resources = activity.getResources();
      // Future groups use the theme colours, today's group is green, and all other groups are
      // gray.
      if (dateSection.isFutureDate) {
        holder.rootView.setBackgroundColor(resources.getColor(R.color.theme_color));
        holder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_ink));
      }
      else if (dateSection.isToday) {
        holder.rootView.setBackgroundColor(resources.getColor(R.color.green));
        holder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
      }
      else {
        holder.rootView.setBackgroundColor(resources.getColor(R.color.gray_dark));
        holder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
      }
      return convertView;
    }

    @Override
    public long getHeaderId(int position) {
      if (items == null) {
        return 0;
      }
      // Rows share a header when their ScheduleItem.position matches, and ScheduleHandler sets
      // that value per date group.
      return items.get(position).position;
    }

    @Override
    public int getCount() {
      if (items == null) {
        return 0;
      }
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      if (items == null) {
        return null;
      }
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      EventRowHolder holder;
      Resources resources = activity.getResources();
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.row_for_selecting_multi_event, parent, false);
        holder = new EventRowHolder(convertView);
        convertView.setTag(holder);
      }
      else {
        holder = (EventRowHolder) convertView.getTag();
      }

      // The row is filled only when it has a schedule. Otherwise the recycled view keeps its old
      // content.
      final Schedule schedule = items.get(position).schedule;
      if (schedule != null) {
        holder.sportNameView.setText(buildScheduleLabel(schedule));

        StringBuilder timeStringBuilder = new StringBuilder();

        // A custom start shows the startType text as it is, in red when it equals the cancelled
        // string. Otherwise startTime and endTime are minute counts, formatted as 12-hour times.
        if (schedule.customStart) {
          timeStringBuilder.append(schedule.startType);
          if (!TextUtils.isEmpty(timeStringBuilder.toString())
              && timeStringBuilder.toString().trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) {
            holder.timeView.setTextColor(resources.getColor(R.color.red_cross_color));
          }
          else {
            holder.timeView.setTextColor(resources.getColor(R.color.primary_text));
          }
        }
        else {
          holder.timeView.setTextColor(resources.getColor(R.color.primary_text));
          if (!TextUtils.isEmpty(schedule.startTime)) {
            // For example, startTime "570" gives hour 570/60 = 9 and minute 570%60 = 30.
            int eventStartMinutes = Integer.parseInt(schedule.startTime);
            String startTime = UiUtils.formatTime12Hour(eventStartMinutes / 60, eventStartMinutes % 60, true);

            // The end time is appended as " - end" only when endTime is set and duration is
            // positive. Otherwise only the start is shown.
            if (TextUtils.isEmpty(schedule.endTime) || schedule.duration <= 0) {
              timeStringBuilder.append(startTime);
            }
            else {
              int eventEndTime = Integer.parseInt(schedule.endTime);
              startTime += (" - " + UiUtils.formatTime12Hour(eventEndTime / 60, eventEndTime % 60, true));
              timeStringBuilder.append(startTime);
            }
          }
        }
        holder.timeView.setText(timeStringBuilder);

        // The checkbox mirrors selectedScheduleId on every bind, so recycled rows never keep a
        // stale check.
        if (selectedScheduleId != null && selectedScheduleId.equals(schedule.scheduleId)) {
          holder.checkBox.setChecked(true);
        }
        else {
          holder.checkBox.setChecked(false);
        }
        final EventRowHolder finalHolder = holder;
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Tapping the checked row clears the selection. Tapping any other row selects it, and
            // notifyDataSetChanged rebinds the visible rows so the previous check disappears.
            if (finalHolder.checkBox.isChecked()) {
              selectedScheduleId = null;
            }
            else {
              selectedScheduleId = schedule.scheduleId;
            }
            notifyDataSetChanged();
          }
        });
      }
      return convertView;
    }

    /**
     * Preselects the activity's scheduleId only if some listed schedule has that id. Otherwise
     * nothing starts checked.
     */
    private void restoreSelection() {
      if(scheduleId!=null) {
        for (ScheduleItem item : items) {
          if(item!=null && item.schedule!=null && !TextUtils.isEmpty(item.schedule.scheduleId)) {
            if(item.schedule.scheduleId.equals(scheduleId)) {
              selectedScheduleId = scheduleId;
              return;
            }
          }
        }
      }
    }

    /**
     * Caches a header's child views so that recycled headers skip findViewById.
     */
    private class SectionHeaderHolder {

      ImageView plusIcon;
      TextView titleView;
      TextView monthView;
      TextView dayView;
      TextView yearView;
      RelativeLayout dateContainer;
      View rootView;

      public SectionHeaderHolder(View view) {
        rootView = view;
        titleView = (TextView) view.findViewById(R.id.TextView_title);
        plusIcon = (ImageView) view.findViewById(R.id.ImageView_plus);
        dayView = (TextView) view.findViewById(R.id.TextView_date_part);
        monthView = (TextView) view.findViewById(R.id.TextView_month_part);
        yearView = (TextView) view.findViewById(R.id.TextView_year_part);
        dateContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout_date_container);
      }
    }

    /**
     * A named schedule gets " (A)" or " (H)" when its type matches the away or home game string.
     * An unnamed one shows its type alone. For example, the name "Final" with the away type gives
     * "Final (A)".
     */
    private String buildScheduleLabel(Schedule schedule) {
      if (schedule == null) {
        return null;
      }
      StringBuilder builder = new StringBuilder();
      if (!TextUtils.isEmpty(schedule.scheduleName)) {
        builder.append(schedule.scheduleName);
        if (schedule.type.equalsIgnoreCase(getResources().getString(R.string.away_game))) {
          builder.append(" (A)");
        }
        else if (schedule.type.equalsIgnoreCase(getResources().getString(R.string.home_game))) {
          builder.append(" (H)");
        }
      }
      else {
        builder.append(schedule.type);
      }
      return builder.toString();
    }

    /**
     * Caches a row's child views, stored as the row's tag in getView.
     */
    private class EventRowHolder {

      RelativeLayout rowLayout;
      TextView sportNameView;
      TextView timeView;
      CheckBox checkBox;

      EventRowHolder(View view) {
        sportNameView = (TextView) view.findViewById(R.id.text_view_schedule_list_sport_name_type);
        rowLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout_row);
        timeView = (TextView) view.findViewById(R.id.TextView_schedule_list_time);
        checkBox = (CheckBox) view.findViewById(R.id.CheckBox_event);
      }
    }

    String getSelectedScheduleId() {
      return selectedScheduleId;
    }

    /**
     * Finds the selected schedule in the list and labels it the same way as its row. Returns null
     * when nothing is selected or the id is no longer listed.
     */
    String getSelectedScheduleLabel() {
      if (selectedScheduleId == null) {
        return null;
      }
      ScheduleItem item;
      for (ScheduleItem scheduleItem : items) {
        item = scheduleItem;
        if(item!=null && item.schedule!=null && !TextUtils.isEmpty(item.schedule.scheduleId)) {
          if(item.schedule.scheduleId.equals(selectedScheduleId)) {
            return buildScheduleLabel(item.schedule);
          }
        }
      }
      return null;
    }
  }

  // network related
  private class PostNetworkHelper {
    /**
     * Set by attachActivity from onResume and onActivityResult, and cleared in onPause. Requests
     * refuse to start without it, and callbacks skip their dialogs while it is null.
     */
    private Activity activity;

    void attachActivity(Activity activity) {
      this.activity = activity;
    }

    /**
     * Sends one add-media request. The in-flight flag is set before the activity and network
     * checks and cleared on each of their early exits, so a refused start does not block later
     * taps.
     */
    void addMediaToPost(final HashMap<String, String> requestMap) {
      Logger.logMessage(TAG, "addMediaToTeamPost()");
      if (isRequestInFlight) {
        return;
      }
      isRequestInFlight = true;

      if (activity == null || isFinishing()) {
        isRequestInFlight = false;
        return;
      }
      if (!checkNetworkAvailable()) {
        isRequestInFlight = false;
        return;
      }
      showProgressIndicator();
      // Null values are removed from the map before it is sent.
      Call<CommonResponse> call =
          RequestManager.getInstance()
              .getTeamListService(activity)
              .addMedia(UiUtils.removeNullValues(requestMap));
      // The call is kept in networkCalls until one of its callbacks removes it.
      networkCalls.add(call);
      call.enqueue(new Callback<CommonResponse>() {
        @Override
        public void onFailure(Call<CommonResponse> call, Throwable t) {
          // While detached but not finishing, the flag and progress are reset and the call
          // dropped; the next check then returns before any dialog.
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            networkCalls.remove(call);
          }

          if (activity == null) {
            return;
          }
          networkCalls.remove(call);
          isRequestInFlight = false;
          Logger.logMessage(TAG, "addMediaToTeamPost(): ERROR Case");
          hideProgressIndicator();
          // A cancelled call ends quietly. Any other failure shows the media_post_failed dialog.
          if (!call.isCanceled()) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.network_error_media_post_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
          }
        }

        @Override
        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            networkCalls.remove(call);
          }

          if (activity == null) {
            return;
          }
          networkCalls.remove(call);
          isRequestInFlight = false;
          Logger.logMessage(TAG, "addMediaToTeamPost(): Success Case");
          if (((response != null) && response.isSuccessful())) {
            CommonResponse reg = response.body();
            if (reg != null) {
              // Success needs both an HTTP success and status 200 in the body. The result is then
              // set to RESULT_OK, and the screen finishes when the dialog's OK is pressed.
              if (reg.status == 200) {
                Logger.logMessage(TAG, "Media posted");
                hideProgressIndicator();
                showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.media_posted_successfully)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                      }
                    }));
                setResult(Activity.RESULT_OK);
              }
              else {
                // A 200 HTTP reply with another status shows the server's message when one is
                // given. Otherwise only the progress indicator is hidden.
                Logger.logMessage(TAG, "addMediaToTeamPost(): Success Case: error case");
                if (reg.error != null) {
                  Logger.logMessage(TAG, "code = " + reg.error.code);
                  Logger.logMessage(TAG, "msg = " + reg.error.msg);
                  showMessageText(reg.error.msg);
                }
                hideProgressIndicator();
              }
            }
            else {
              hideProgressIndicator();
            }
          }
          else {
            hideProgressIndicator();
            if (response != null) {
              Logger.logMessage(TAG, "addMediaToTeamPost(): Un-success Case: " + response.message());
              // For an HTTP error the error body is parsed as a CommonResponse to show the
              // server's message, falling back to the generic failure text.
              CommonResponse errorResponse =
                  ResponseParser.parseCommonResponse(response.errorBody());
              if (errorResponse != null && errorResponse.error != null) {
                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                showMessageText(errorResponse.error.msg);
              }
              else {
                showMessageRes(R.string.network_error_media_post_failed);
              }
            }
            else {
              Logger.logMessage(TAG, "addMediaToTeamPost(): Un-success Case");
              showMessageRes(R.string.network_error_media_post_failed);
            }
          }
        }
      });
    }

    /**
     * Follows the same flow as addMediaToPost, but calls updateMedia and reports with the
     * media-update messages.
     */
    void updateMediaOfPost(final HashMap<String, String> requestMap) {
      Logger.logMessage(TAG, "updateMediaOfTeam()");
      if (isRequestInFlight) {
        return;
      }
      isRequestInFlight = true;

      if (activity == null || isFinishing()) {
        isRequestInFlight = false;
        return;
      }

      if (!checkNetworkAvailable()) {
        isRequestInFlight = false;
        return;
      }
      showProgressIndicator();
      Call<CommonResponse> call =
          RequestManager.getInstance()
              .getTeamListService(activity)
              .updateMedia(UiUtils.removeNullValues(requestMap));
      networkCalls.add(call);
      call.enqueue(new Callback<CommonResponse>() {
        @Override
        public void onFailure(Call<CommonResponse> call, Throwable t) {
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            networkCalls.remove(call);
          }

          if (activity == null) {
            return;
          }
          networkCalls.remove(call);
          isRequestInFlight = false;
          Logger.logMessage(TAG, "updateMediaOfTeam(): ERROR Case");
          hideProgressIndicator();
          if (!call.isCanceled()) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.network_error_media_update_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
          }
        }

        @Override
        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            networkCalls.remove(call);
          }

          if (activity == null) {
            return;
          }
          networkCalls.remove(call);
          isRequestInFlight = false;
          Logger.logMessage(TAG, "updateMediaOfTeam(): Success Case");
          if (((response != null) && response.isSuccessful())) {
            CommonResponse reg = response.body();
            if (reg != null) {
              if (reg.status == 200) {
                Logger.logMessage(TAG, "Media event updated of team.");
                hideProgressIndicator();
                showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.media_event_updated_successfully)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                      }
                    }));
                setResult(Activity.RESULT_OK);
              }
              else {
                Logger.logMessage(TAG, "updateMediaOfTeam(): Success Case: error case");
                if (reg.error != null) {
                  Logger.logMessage(TAG, "code = " + reg.error.code);
                  Logger.logMessage(TAG, "msg = " + reg.error.msg);
                  showMessageText(reg.error.msg);
                }
                hideProgressIndicator();
              }
            }
            else {
              hideProgressIndicator();
            }
          }
          else {
            hideProgressIndicator();
            if (response != null) {
              Logger.logMessage(TAG, "updateMediaOfTeam(): Un-success Case: " + response.message());
              CommonResponse errorResponse =
                  ResponseParser.parseCommonResponse(response.errorBody());
              if (errorResponse != null && errorResponse.error != null) {
                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                showMessageText(errorResponse.error.msg);
              }
              else {
                showMessageRes(R.string.network_error_media_update_failed);
              }
            }
            else {
              Logger.logMessage(TAG, "updateMediaOfTeam(): Un-success Case");
              showMessageRes(R.string.network_error_media_update_failed);
            }
          }
        }
      });
    }

    /**
     * Follows the same flow, but sends the PostEditRequest to the social service under
     * socialPost.id, so edit mode must have socialPost set.
     */
    void updatePost(final PostEditRequest postRequest) {
      Logger.logMessage(TAG, "updatePostOfTeam()");
      if (isRequestInFlight) {
        return;
      }
      isRequestInFlight = true;

      if (activity == null || isFinishing()) {
        isRequestInFlight = false;
        return;
      }

      if (!checkNetworkAvailable()) {
        isRequestInFlight = false;
        return;
      }
      showProgressIndicator();
      Call<CommonResponse> call =
          RequestManager.getInstance()
              .getSocialApiService(activity)
              .updatePost(socialPost.id, postRequest);
      networkCalls.add(call);
      call.enqueue(new Callback<CommonResponse>() {
        @Override
        public void onFailure(Call<CommonResponse> call, Throwable t) {
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            networkCalls.remove(call);
          }

          if (activity == null) {
            return;
          }
          networkCalls.remove(call);
          isRequestInFlight = false;
          Logger.logMessage(TAG, "updatePostOfTeam(): ERROR Case");
          hideProgressIndicator();
          if (!call.isCanceled()) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.network_error_media_update_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
          }
        }

        @Override
        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            networkCalls.remove(call);
          }

          if (activity == null) {
            return;
          }
          networkCalls.remove(call);
          isRequestInFlight = false;
          Logger.logMessage(TAG, "updatePostOfTeam(): Success Case");
          if (((response != null) && response.isSuccessful())) {
            CommonResponse reg = response.body();
            if (reg != null) {
              if (reg.status == 200) {
                Logger.logMessage(TAG, "Media post updated of team.");
                hideProgressIndicator();
                showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.post_updated_successfully)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                      }
                    }));
                setResult(Activity.RESULT_OK);
              }
              else {
                Logger.logMessage(TAG, "updatePostOfTeam(): Success Case: error case");
                if (reg.error != null) {
                  Logger.logMessage(TAG, "code = " + reg.error.code);
                  Logger.logMessage(TAG, "msg = " + reg.error.msg);
                  showMessageText(reg.error.msg);
                }
                hideProgressIndicator();
              }
            }
            else {
              hideProgressIndicator();
            }
          }
          else {
            hideProgressIndicator();
            if (response != null) {
              Logger.logMessage(TAG, "updatePostOfTeam(): Un-success Case: " + response.message());
              CommonResponse errorResponse =
                  ResponseParser.parseCommonResponse(response.errorBody());
              if (errorResponse != null && errorResponse.error != null) {
                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                showMessageText(errorResponse.error.msg);
              }
              else {
                showMessageRes(R.string.network_error_media_update_failed);
              }
            }
            else {
              Logger.logMessage(TAG, "updatePostOfTeam(): Un-success Case");
              showMessageRes(R.string.network_error_media_update_failed);
            }
          }
        }
      });
    }

    /**
     * Unlike the post requests, this checks the flag, the activity and the network before setting
     * isRequestInFlight, and it returns without loading while a post request is running.
     */
    void loadSchedules() {
      if(isFinishing()) {
        return;
      }
      Logger.logLine(TAG, "loadSchedules()");
      if (isRequestInFlight) {
        return;
      }
      if(activity==null) {
        hideProgressIndicator();
        return;
      }
      if(!checkNetworkAvailable()) {
        hideProgressIndicator();
        return;
      }
      isRequestInFlight = true;
      showProgressIndicator();

      // The filter names only this team, leaves its other fields null and passes 0 as the final
      // value, and it is sent as JSON under "filters".
      ArrayList<String> teamIds = new ArrayList<>();
      teamIds.add(teamId);
      EventFilter eventFilter = new EventFilter(teamIds, null, null, null, null, (byte) 0);
      HashMap<String, String> requestMap = new HashMap<>();
      requestMap.put("filters", eventFilter.toJson());

      Call<ScheduleListResponse> call =
          RequestManager.getInstance().getScheduleListService(activity).getSchedules(UiUtils.removeNullValues(requestMap));
      networkCalls.add(call);
      call.enqueue(new Callback<ScheduleListResponse>() {
        @Override
        public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            removeNetworkCall(call);
          }

          if (activity == null) {
            return;
          }
          removeNetworkCall(call);
          isRequestInFlight = false;
          hideProgressIndicator();
          Logger.logMessage(TAG, "loadSchedules(): ERROR Case");
          if (!call.isCanceled()) {
            showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.network_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }));
          }
        }

        @Override
        public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> response) {
          // A finishing screen ignores the response entirely.
          if(isFinishing()) {
            return;
          }
          if(activity==null && !isFinishing()) {
            hideProgressIndicator();
            isRequestInFlight = false;
            removeNetworkCall(call);
          }

          if (activity == null) {
            return;
          }
          removeNetworkCall(call);
          isRequestInFlight = false;
          MainApplication.flagT = false;
          Logger.logMessage(TAG, "loadSchedules(): Success Case");
          if (((response != null) && response.isSuccessful())) {
            ScheduleListResponse reg = response.body();
            if (reg != null) {
              if (reg.status == 200) {
                Logger.logMessage(TAG, "loadSchedules : success 200");
                // On status 200 the schedule service is reset and the list goes through handler,
                // which builds the rows, opens the picker and hides the progress indicator.
                RequestManager.getInstance().resetScheduleListService();
                Message message = handler.obtainMessage(ScheduleHandler.MESSAGE_TYPE_UPDATE_SCHEDULE_LIST,
                    reg.schedulesByDate);
                handler.sendMessage(message);
              }
              else {
                Logger.logMessage(TAG, "loadSchedules(): Success Case: error case");
                if (reg.error != null) {
                  Logger.logMessage(TAG, "code = " + reg.error.code);
                  Logger.logMessage(TAG, "msg = " + reg.error.msg);
                  showMessageText(reg.error.msg);
                }
                hideProgressIndicator();
              }
            }
            else {
              hideProgressIndicator();
            }
          }
          else {
            hideProgressIndicator();
            if (response != null) {
              Logger.logMessage(TAG, "loadSchedules(): Un-success Case: "
                                     + response.message());
              CommonResponse errorResponse =
                  ResponseParser.parseCommonResponse(response.errorBody());
              if (errorResponse != null && errorResponse.error != null) {
                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                showMessageText(errorResponse.error.msg);
              }
              else {
                showMessageRes(R.string.network_error);
              }
            }
            else {
              Logger.logMessage(TAG, "loadSchedules(): Un-success Case");
              showMessageRes(R.string.network_error);
            }
          }
        }
      });
    }

    /**
     * Returns false when there is no activity. With no network it also clears the progress
     * indicator and the in-flight flag and shows the no-network dialog.
     */
    private boolean checkNetworkAvailable() {
      if (activity == null) {
        return false;
      }
      if (!NetworkUtils.isNetworkAvailable(activity)) {
        Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
        hideProgressIndicator();
        isRequestInFlight = false;
        showAlertDialog(createAlertDialogBuilder()
            .setTitle(R.string.network_not_available_title)
            .setMessage(R.string.network_not_available_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
        return false;
      }
      else {
        return true;
      }
    }
  }

  /**
   * Header data for one date group in the picker: day, month and year texts, a relative label, and
   * whether the date is in the future or today. The adapter colours any header that is neither as
   * past.
   */
  public class DateSection {

    public String dayText;
    public String monthText;
    public String yearText;
    public String relativeLabel;
    public boolean isFutureDate;
    public boolean isToday;

    public DateSection(String dayText,
                       String monthText,
                       String yearText,
                       String relativeLabel,
                       boolean isPastDate,
                       boolean isFutureDate,
                       boolean isToday) {
      this.dayText = dayText;
      this.monthText = monthText;
      this.yearText = yearText;
      this.relativeLabel = relativeLabel;
      this.isFutureDate = isFutureDate;
      this.isToday = isToday;
    }
  }

  /**
   * One picker row: the schedule, its header data, and position, the index of its date group that
   * serves as the sticky header id.
   */
  public class ScheduleItem {

    int position;
    Schedule schedule;
    DateSection dateSection;

    public ScheduleItem(int pos,
                        Schedule sched,
                        DateSection ds) {
      position = pos;
      schedule = sched;
      dateSection = ds;
    }
  }

  /**
   * Returns a new temp .jpg file named from the current time. When none can be made, it shows the
   * no-sd-card dialog and returns null, and the gallery handler treats null as a failure.
   */
  private File createImageFile() {
    File photoFile = FileSystemHelper.getTempFile(this, System.currentTimeMillis()+"", "jpg");

    if(photoFile!=null) {
      return photoFile;
    }
    else {
      showAlertDialog(createAlertDialogBuilder()
          .setTitle(R.string.app_name)
          .setMessage(R.string.dialog_message_no_sd_card)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }));
      return null;
    }
  }

  /**
   * Builds a thumbnail for the video, inserts the video before the add button in a copy held by
   * MainApplication, and opens PreviewActivity on it with PREVIEW_VIDEO.
   */
  void prepareVideoPreview(String videoFilePath) {
    Logger.logLine(TAG, "prepareVideoDetailsAndLaunchPreviewScreen");
    Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
    FileOutputStream fileOutputStream = null;
    File file = FileSystemHelper.getTempFile(PostSocialMediaActivity.this, System.currentTimeMillis() + "", "jpeg");

    boolean isThumbnailCreated = false;
    if (bmThumbnail != null) {
      try {
        fileOutputStream = new FileOutputStream(file);
        // isThumbnailCreated is true only when compress reports success, and only then does the
        // attachment get a thumbnailPath.
        isThumbnailCreated = bmThumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (fileOutputStream != null) {
            fileOutputStream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      MediaUtils.addToMediaStore(file, this);
    }

    // Type 2 marks the attachment as video. The caption starts null because the preview hides
    // caption editing for video.
    AttachmentInfo newAttachment =
        new AttachmentInfo(videoFilePath, new File(videoFilePath).getName(), false, (byte) 2, isThumbnailCreated ? file.getAbsolutePath() : null, null);

    // Add at index right before add button
    int newItemIndex = attachments.size() - 1;
    ((MainApplication) getApplication()).attachments = new ArrayList<>(attachments);
    ((MainApplication) getApplication()).attachments.add(newItemIndex, newAttachment);

    // With only the add button in the list, the video goes to index 0 and the preview opens on
    // page 0, with captions hidden.
    Intent intent = new Intent(this, PreviewActivity.class);
    intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", newItemIndex);
    intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
    intent.putExtra("PreviewActivity#TYPE", (byte) 2);
    intent.putExtra("PreviewActivity#HIDE_CAPTION", true);
    startActivityForResult(intent, PREVIEW_VIDEO);
  }
}
