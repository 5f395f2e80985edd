/*
 * Edits one signup item and sends the result to the server. onCreate reads the launch parameters
 * from saved state or intent extras, then bindViews wires the form and shows a working copy of the
 * item held in MainApplication. Changes to the text fields, times, attachment or volunteers set
 * hasUnsavedChanges; saving validates the form, may ask whether to notify members, and hands a
 * parameter map to SignupItemRequester, which finishes the screen with RESULT_OK on status 200.
 * Attachment pickers return through onActivityResult, which only sets flags; onResume applies
 * them. The requester's host is attached in onResume and cleared in onPause, so callbacks that
 * arrive while the screen is paused only clean up.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.HandlerHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditSignupItemForTeamFlowActivity extends BaseActivity {

	/**
	 * Keys shared by intent extras, saved instance state and dialog Bundles. showCustomDialog does
	 * nothing unless a Bundle holds both DIALOG_TITLE and DIALOG_MESSAGE, and the SIGNUP_ITEM_*
	 * keys carry the validated form from saveSignupItem through the notify dialog into
	 * updateSignupItem.
	 */
	private static final String DIALOG_TITLE = "EditSignupItemForTeamFlowActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "EditSignupItemForTeamFlowActivity#DIALOG_MESSAGE";
	private static final String SAVE_CONFIRM = "EditSignupItemForTeamFlowActivity#SAVE_CONFIRM";
	private static final String SCHEDULE_ID = "EditSignupItemForTeamFlowActivity#SCHEDULE_ID";
	private static final String TEAM_ID = "EditSignupItemForTeamFlowActivity#TEAM_ID";
	private static final String START_TIME = "EditSignupItemForTeamFlowActivity#START_TIME";
	private static final String END_TIME = "EditSignupItemForTeamFlowActivity#END_TIME";
	private static final String INT_EXTRA_PRIVILEGE = "EditSignupItemForTeamFlowActivity#INT_EXTRA_PRIVILEGE";
	private static final String IS_FOR_MULTIPLE_TEAM = "EditSignupItemForTeamFlowActivity#IS_FOR_MULTIPLE_TEAM";
	private static final String IS_SHOW_POPUP_BEFORE_SIGNUP = "EditSignupItemForTeamFlowActivity#IS_SHOW_POPUP_BEFORE_SIGNUP";
	private static final String OPEN_SIGNUP_REGISTRATION_SCREEN_ON_CLOSE =
			"EditSignupItemForTeamFlowActivity#OPEN_SIGNUP_REGISTRATION_SCREEN_ON_CLOSE";
	private static final String SIGNUP_ITEM_NAME = "EditSignupItemForTeamFlowActivity#SIGNUP_ITEM_NAME";
	private static final String SIGNUP_ITEM_COUNT = "EditSignupItemForTeamFlowActivity#SIGNUP_ITEM_COUNT";
	private static final String SIGNUP_ITEM_TIME = "EditSignupItemForTeamFlowActivity#SIGNUP_ITEM_TIME";
	private static final String SIGNUP_ITEM_END_TIME = "EditSignupItemForTeamFlowActivity#SIGNUP_ITEM_END_TIME";
	private static final String SIGNUP_ITEM_NOTES = "EditSignupItemForTeamFlowActivity#SIGNUP_ITEM_NOTES";
	private static final String SIGNUP_ITEM_MEMBER_IDS = "EditSignupItemForTeamFlowActivity#SIGNUP_ITEM_MEMBER_IDS";

	/**
	 * Dialog ids that showCustomDialog switches on to choose its buttons; DIALOG_MESSAGE_ONLY
	 * shows Save and Discard instead of OK when the Bundle has SAVE_CONFIRM set to true.
	 */
	private static final int DIALOG_MESSAGE_ONLY = 1;
	private static final int DIALOG_GENERAL_ERROR = 12;
	private static final int DIALOG_SIGNUP_ITEM_DELETION_CONFIRMATION = 108;
	private static final int DIALOG_NOTIFY_SIGNUP_ITEM_UPDATION = 109;
	private static final int DIALOG_MEMBERS_DELETE_CONFIRMATION = 136;
	private static final int DIALOG_NOTIFY_TO_SIGNUP_ITEM_DELETION = 139;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; only
	 * RESULT_OK results are acted on.
	 */
	private static final int TAKE_PHOTO_FROM_CAMERA = 1;
	private static final int GET_PHOTO_FROM_GALLERY = 2;
	private static final int PICTURE_CROP = 3;
	private static final int PICK_FILE = 4;

	/**
	 * Compared against FileSystemHelper.getFileTypeCode results: image attachments are shown
	 * through the image loader and uploaded from the temp image file, any other type is uploaded
	 * from its own path and opened externally. An attachmentType of -1 means there is no
	 * attachment.
	 */
	private static final byte FILE_TYPE_IMAGE = 8;

	/**
	 * Privilege bits tested with Person.hasPrivilege against the privilege field; each value is a
	 * distinct power of two, so several can be set at once in one int.
	 */
	private static final int REMOVE_FROM_TEAM = 1024;
	private static final int TEAM_MANAGE = 2048;
	private static final int SEND_MEMBER_PRIVATE_MESSAGE = 4096;
	private static final int SEND_MEMBER_SMS = 8192;

	/**
	 * Member type codes compared with Person.type; showAddMemberDialog groups members into
	 * sections by these, and MemberSelectionAdapter keeps one selected-id list per code.
	 */
	private static final byte MEMBER_TYPE_COACH = 1;
	private static final byte MEMBER_TYPE_PLAYER = 2;
	private static final byte MEMBER_TYPE_PARENT = 3;
	private static final byte MEMBER_TYPE_OTHER = 4;

	/**
	 * Compared case-insensitively with the team category from the server to choose section titles,
	 * such as coach against teacher against organizer.
	 */
	private static final String TEAM_CATEGORY_SPORT = "Sport";
	private static final String TEAM_CATEGORY_SCHOOL = "School";

	/**
	 * Points at this instance; set in onCreate and again in onActivityResult, and used by the
	 * inner classes and listeners to reach the screen.
	 */
	EditSignupItemForTeamFlowActivity activity;
	private Handler handler;
	private SignupItemRequester requester;
	private ImageLoader imageLoader;
	private DisplayImageOptions memberImageOptions;
	private DisplayImageOptions itemImageOptions;
	private MemberSelectionAdapter memberAdapter;
	private SignupItem signupItem;
	/**
	 * The data Intent from the latest onActivityResult, kept so onResume can read the picked file
	 * path after the file picker returns.
	 */
	private Intent lastResultIntent;
	/**
	 * The single tracked dialog. Most builders dismiss the previous one before showing a new one,
	 * onPause dismisses it, and button handlers close it through this field.
	 */
	AlertDialog activeDialog;

	private EditText nameInput;

	private EditText countInput;

	private EditText notesInput;

	private TextView startTimeView;

	private TextView endTimeView;

	private ImageView resetEndTimeButton;
	private ImageView resetStartTimeButton;

	private ImageView attachedImageView;

	LinearLayout memberDeleteButtons;

	TextView memberDeleteView;

	private FrameLayout attachedImageContainer;

	private Button attachmentButton;

	private String scheduleId;
	String teamId;
	private String startTime;
	private String endTime;

	/**
	 * Comma-separated ids of volunteers waiting for the delete confirmation dialog; cleared once
	 * that dialog removes them.
	 */
	String memberIdsToDelete;

	private String attachmentPath;
	private int privilege;
	private int signupItemCount;
	/**
	 * True while the user is picking several volunteers to remove. It switches row backgrounds to
	 * show selection, hides the row overflow icons, and makes the action bar show the selected
	 * count in place of the menu.
	 */
	boolean selectionMode;
	/**
	 * Together with attachmentRemoved this decides the attachment part of the update: removed
	 * sends removeAttachment=true, a new pick uploads a file, and neither leaves the server
	 * attachment as it is.
	 */
	private boolean pickedNewAttachment;
	private boolean attachmentRemoved;
	/**
	 * Set in onPause and cleared in onResume; FileLoaderAsyncTask skips opening a downloaded file
	 * while it is true.
	 */
	private boolean paused;
	private boolean isMultipleTeam;
	/**
	 * Set when the attachment came from the camera, so a successful update also saves the uploaded
	 * photo to the gallery.
	 */
	private boolean fromCamera;
	private boolean showPopupBeforeSignup;
	private boolean openRegistrationOnClose;
	/**
	 * Set by onActivityResult when cropping or file picking succeeds and consumed once in
	 * onResume, where the new attachment is put in place.
	 */
	private boolean cropDone;
	private boolean fileChosen;
	/**
	 * Set by the text watchers and by attachment and volunteer changes; back and up ask whether to
	 * save only when it is true.
	 */
	private boolean hasUnsavedChanges;
	ArrayList<String> selectedMemberIds = new ArrayList<String>();
	/**
	 * Used as a busy flag both for loading assignable members and for the update request, so a
	 * second tap is ignored until a callback or an early exit clears it.
	 */
	private boolean loadingNonSignup = false;
	private byte attachmentType = -1;

	/**
	 * Shared watcher that marks the form dirty. It is attached only after renderSignupItemDetails
	 * has filled the fields, so the initial values do not count as changes.
	 */
	private TextWatcher dirtyWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			hasUnsavedChanges = true;
		}
	};

	/**
	 * Looks up the views, wires every listener and renders the item. It must run after the launch
	 * parameters are read, because isMultipleTeam decides whether the volunteer section is shown
	 * at all.
	 */
	private void bindViews() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "bindViews()");

		memberDeleteButtons = (LinearLayout) findViewById(R.id.LinearLayout_member_delete_buttons);
		memberDeleteView = (TextView) findViewById(R.id.TextView_member_delete);
		nameInput = (EditText) findViewById(R.id.EditText_item_name);
		countInput = (EditText) findViewById(R.id.EditText_volunteer_count);
		notesInput = (EditText) findViewById(R.id.EditText_item_notes);

		startTimeView = (TextView) findViewById(R.id.TextView_signup_item_time);
		endTimeView = (TextView) findViewById(R.id.TextView_signup_item_end_time);

		resetEndTimeButton = (ImageView) findViewById(R.id.ImageView_reset_signup_item_end_time);
		resetStartTimeButton = (ImageView) findViewById(R.id.ImageView_reset_signup_item_time);
		attachedImageView = (ImageView) findViewById(R.id.ImageView_attached_img);
		attachmentButton = (Button) findViewById(R.id.Button_attachment_file);
		attachedImageContainer = (FrameLayout) findViewById(R.id.FrameLayout_attached_img_container);
		// Clearing a time empties both the shown text and the tag; the tag is what saveSignupItem
		// sends, so a cleared time is saved as null.
		resetStartTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetStartTimeButton.setVisibility(View.GONE);
				startTimeView.setText(null);
				startTimeView.setTag(null);
			}
		});

		resetEndTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetEndTimeButton.setVisibility(View.GONE);
				endTimeView.setText(null);
				endTimeView.setTag(null);
			}
		});

		// Opens the picker at the shown start time, or at 18:00 when the field is empty or cannot
		// be parsed; parse errors are ignored so the picker always opens.
		startTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String timeString = startTimeView.getText().toString();
				int hour = 18;
				int minute = 0;

				if(!TextUtils.isEmpty(timeString)) {
					try {
						int[] time = DateHelper.parseTime(timeString);
						if(time != null) {
							hour = time[0];
							minute = time[1];
						}
					} catch(Exception e) {
					}
				}
				showTimePicker(hour, minute, startTimeView, resetStartTimeButton);
			}
		});

		// Same as the start time, but an empty or unparsable end time starts the picker at 0:00.
		endTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String timeString = endTimeView.getText().toString();
				int hour = 0;
				int minute = 0;

				if(!TextUtils.isEmpty(timeString)) {
					try {
						int[] time = DateHelper.parseTime(timeString);
						if(time != null) {
							hour = time[0];
							minute = time[1];
						}
					} catch(Exception e) {
					}
				}
				showTimePicker(hour, minute, endTimeView, resetEndTimeButton);
			}
		});

		renderSignupItemDetails();

		// For multi-team items the volunteer title, assign button and empty message are hidden and
		// renderVolunteers is never called, so the assign click listener is not set either.
		if(isMultipleTeam) {
			findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.GONE);
			findViewById(R.id.ImageView_assign_members).setVisibility(View.GONE);
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.LinearLayout_volunteers_container)).removeAllViews();
		} else {
			renderVolunteers();
		}

		// Joins the selected ids for the confirmation dialog, for example ["7","9"] gives "7,9",
		// and picks the plural message when more than one is selected; with nothing selected it
		// only shows a toast.
		memberDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!selectedMemberIds.isEmpty()) {
					memberIdsToDelete = TextUtils.join(",", selectedMemberIds.toArray());

					Bundle b = new Bundle(2);
					b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					b.putString(DIALOG_MESSAGE,
							selectedMemberIds.size() > 1 ? getResources().getString(R.string.delete_players_msg)
									: getResources().getString(R.string.delete_player_msg));

					showCustomDialog(DIALOG_MEMBERS_DELETE_CONFIRMATION, b);
				} else {
					ToastUtils.showToast(R.string.select_any_member_to_delete, activity, false);
				}
			}
		});

		// Leaves selection mode without removing anyone and redraws the rows and the action bar.
		findViewById(R.id.TextView_member_delete_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectionMode = false;
				selectedMemberIds.clear();
				memberDeleteButtons.setVisibility(View.GONE);
				renderVolunteers();
				refreshOptionsMenu();
			}
		});

		// Hides the keyboard on any touch of the form; returning false lets the ScrollView still
		// scroll.
		findViewById(R.id.ScrollView_signup_item_details).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardOnly(activity, nameInput);
				return false;
			}
		});

		UiUtils.hideKeyboardAndRestore(this, nameInput);

		attachmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboardOnly(activity, nameInput);
				showAttachmentPicker();
			}
		});

		// Tapping the preview opens images full screen. Other files need storage permission: a
		// local path opens directly, while a path containing "http" is downloaded into a local
		// document file once and opened from there, downloading again only when that file is
		// missing or empty.
		attachedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(attachmentType == -1) {
					return;
				}

				if(attachmentType == FILE_TYPE_IMAGE) {
					if(attachmentPath != null) {
						UiUtils.showFullImageScreen(activity, attachmentPath);
					}
				} else {
					if(!TextUtils.isEmpty(attachmentPath)) {
						checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
								R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE,
								new PermissionCallback() {
									@Override
									public void onGranted() {
										byte fileType = FileSystemHelper.getFileTypeCode(attachmentPath);
										if(!attachmentPath.contains("http")) {
											FileSystemHelper.openFile(attachmentPath, fileType, activity);
										} else {
											// remote attachments are downloaded once and opened from the local copy
											File tempFile = FileSystemHelper.getDocFile(activity, attachmentPath,
													FileSystemHelper.getFileExtension(attachmentPath));
											if(tempFile != null) {
												if(!TextUtils.isEmpty(attachmentPath)) {
													if(!tempFile.exists() || tempFile.length() <= 0) {
														FileLoaderAsyncTask task = new FileLoaderAsyncTask(fileType);
														task.execute(attachmentPath, tempFile.getAbsolutePath());
													} else {
														FileSystemHelper.openFile(tempFile.getAbsolutePath(), fileType, activity);
													}
												}
											}
										}
									}

									@Override
									public void onDenied() {
									}
								});
					}
				}
			}
		});

		// These watchers are added after the fields are filled, so only user edits mark the form
		// dirty.
		nameInput.addTextChangedListener(dirtyWatcher);
		countInput.addTextChangedListener(dirtyWatcher);
		startTimeView.addTextChangedListener(dirtyWatcher);
		endTimeView.addTextChangedListener(dirtyWatcher);
		// The notes watcher reapplies Linkify on every edit so typed links, numbers and addresses
		// become clickable as they are entered.
		notesInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				hasUnsavedChanges = true;
				Linkify.addLinks(s, Linkify.ALL);
			}
		});

		Linkify.addLinks(notesInput, Linkify.ALL);
	}

	/**
	 * Asks for camera permission and then storage permission, and only with both starts the
	 * camera. The photo is written into the file from createImageFile; from Android N a
	 * FileProvider content URI is passed, before that a plain file URI.
	 */
	private void launchCamera() {
		checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera,
				R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
					@Override
					public void onGranted() {
						checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
								R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
									@Override
									public void onGranted() {
										// launch camera intent
										Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										File f = createImageFile();
										if(f != null) {
											if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												// Use the N way
												cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
														FileProvider.getUriForFile(MainApplication.appContext,
																"com.brirorix.instateam.provider", f));
											} else {
												// Use the way before N.
												cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
											}
											startActivityForResult(cameraIntent, TAKE_PHOTO_FROM_CAMERA);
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

	/**
	 * Evicts the current attachment from the image loader's disk and memory caches when it is an
	 * image or a remote file, and then marks the form dirty. The path and type are always cleared;
	 * pass false when the caller sets a new attachment before rendering, to avoid a blank render
	 * in between.
	 */
	private void deleteAttachment(boolean render) {
		Logger.logLine("EditSignupItemForTeamFlowActivity", "deleteAttachment()");

		if(attachmentPath != null && attachmentType != -1 && (attachmentType == FILE_TYPE_IMAGE || attachmentPath
				.contains("http"))) {
			try {
				ImageLoader imgLoader = getImageLoader();
				com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = imgLoader.getDiskCache();
				if(diskCache != null) {
					com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
				}

				com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = imgLoader.getMemoryCache();
				if(memoryCache != null) {
					com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
				}
			} catch(Exception e) {
				Logger.recordMessage("EditSignupItemForTeamFlowActivity", "deleteAttachment(): " + e);
			}

			hasUnsavedChanges = true;
		}

		attachmentPath = null;
		attachmentType = (byte) -1;
		if(render) {
			renderAttachment();
		}
	}

	private void dismissActiveDialog() {
		Logger.logLine("EditSignupItemForTeamFlowActivity", "dismissActiveDialog()");

		if(activeDialog != null) {
			activeDialog.dismiss();
		}
	}

	/**
	 * Lazily fetches the shared ImageLoader instance on first use.
	 */
	private ImageLoader getImageLoader() {
		if(imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		return imageLoader;
	}

	/**
	 * Builds and caches two option sets on first use: member thumbnails get a person placeholder,
	 * circular display and memory and disk caching, while attachments get the loading placeholder
	 * with the same caching.
	 */
	private DisplayImageOptions getImageOptions(boolean forMember) {
		if(forMember) {
			if(memberImageOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

				builder.showImageOnLoading(R.drawable.ic_action_person);
				builder.showImageForEmptyUri(R.drawable.ic_action_person);
				builder.showImageOnFail(R.drawable.ic_action_person);

				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(-3355444, 1.0F));

				memberImageOptions = builder.build();
			}

			return memberImageOptions;
		} else {
			if(itemImageOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

				builder.showImageOnLoading(R.drawable.ic_load_img);
				builder.showImageForEmptyUri(R.drawable.ic_load_img);
				builder.showImageOnFail(R.drawable.ic_load_img);

				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);

				itemImageOptions = builder.build();
			}

			return itemImageOptions;
		}
	}

	private SignupItemRequester getRequester() {
		if(requester == null) {
			requester = new SignupItemRequester();
		}

		return requester;
	}

	private void pickImageFromGallery() {
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						Intent galleryIntent = new Intent(Intent.ACTION_PICK);
						galleryIntent.setType("image/*");
						startActivityForResult(galleryIntent, GET_PHOTO_FROM_GALLERY);
					}

					@Override
					public void onDenied() {
					}
				});
	}

	/**
	 * Returns the temp file named AttachedImage with a jpg extension. The camera, gallery, crop,
	 * resume and upload steps each call this anew and treat the returned file as the one shared
	 * attachment image. When no file can be made, it shows the no-SD-card dialog and returns null.
	 */
	private File createImageFile() {
		// Create an image file name
		File image = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
		if(image != null) {
			return image;
		} else {
			// notify the user that SD card is not mounted.
			Bundle b = new Bundle(2);
			b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			b.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
			showCustomDialog(DIALOG_GENERAL_ERROR, b);
			return null;
		}
	}

	/**
	 * Builds the labels offered in a volunteer's action dialog; the click handler in
	 * renderVolunteers matches them back by string, so both must use the same resources. For the
	 * signed-in member with remove privilege only the remove actions appear. Otherwise, for
	 * example, an unregistered member with a phone and only the SMS bit gives call, send SMS, and
	 * view image. Returns null for a null person.
	 */
	private ArrayList<String> getMemberActions(Person person) {
		if(person == null) {
			return null;
		}

		String myMemberId = PreferenceStore.getAccountId();
		boolean currentMember = false;
		if(!TextUtils.isEmpty(person.accountId) && !TextUtils.isEmpty(myMemberId) && myMemberId.equalsIgnoreCase(person.accountId)) {
			currentMember = true;
		}

		ArrayList<String> listActions = new ArrayList<String>();

		Resources res = getResources();

		// When the person is the signed-in member but removal is not allowed, control falls
		// through to the general branch below.
		if(currentMember && Person.hasPrivilege(privilege, REMOVE_FROM_TEAM)) {
			listActions.add(res.getString(R.string.remove_member));
			listActions.add(res.getString(R.string.remove_multiple_members));
		} else {
			if(!TextUtils.isEmpty(person.accountId) && (person.isRegistered() || Person.hasPrivilege(privilege,
					SEND_MEMBER_PRIVATE_MESSAGE))) {
				listActions.add(res.getString(R.string.send_msg));
			}

			if(!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
				listActions.add(res.getString(R.string.call_member));

				if(Person.hasPrivilege(privilege, SEND_MEMBER_SMS)) {
					listActions.add(res.getString(R.string.send_sms));
				}
			}

			if(!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
				listActions.add(res.getString(R.string.call_guardian));
			}

			listActions.add(res.getString(R.string.view_image));

			if(Person.hasPrivilege(privilege, REMOVE_FROM_TEAM)) {
				listActions.add(res.getString(R.string.remove_member));
				listActions.add(res.getString(R.string.remove_multiple_members));
			}
		}

		return listActions;
	}

	/**
	 * Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home.
	 */
	private void initActionbarItems() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "initActionbarItems()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Opens the in-app file picker limited to document and archive extensions after storage
	 * permission is granted; it starts at the external storage root only when storage is mounted
	 * and access is granted.
	 */
	private void pickFile() {
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						Intent intent = new Intent(activity, FilePickerActivity.class);

						ArrayList<String> extensionList = new ArrayList<String>();
						extensionList.add("pdf");
						extensionList.add("doc");
						extensionList.add("docx");
						extensionList.add("txt");
						extensionList.add("csv");
						extensionList.add("zip");
						extensionList.add("xls");
						extensionList.add("xlsx");

						intent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", extensionList);

						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && FileSystemHelper
								.hasStoragePermission()) {
							File dir = new File(Environment.getExternalStorageDirectory(), "");
							intent.putExtra("FilePickerActivity#FILE_PATH", dir.getPath());
						}
						startActivityForResult(intent, EditSignupItemForTeamFlowActivity.PICK_FILE);
					}

					@Override
					public void onDenied() {
					}
				});
	}

	private void renderAttachment() {
		Logger.logLine("EditSignupItemForTeamFlowActivity", "renderAttachment()");

		if(attachmentPath != null && attachmentType != -1) {
			attachmentButton.setText(R.string.update_attachment);
			attachedImageContainer.setVisibility(View.VISIBLE);

			if(attachmentType != FILE_TYPE_IMAGE) {
				if(attachmentPath.contains("http")) {
					try {
						ImageLoader imgLoader = getImageLoader();
						com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = imgLoader.getDiskCache();
						if(diskCache != null) {
							com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
						}

						com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = imgLoader.getMemoryCache();
						if(memoryCache != null) {
							com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
						}
					} catch(Exception e) {
						Logger.recordMessage("EditSignupItemForTeamFlowActivity", "renderAttachment(): " + e);
					}
				}

				loadImage(this, attachedImageView, getImageLoader(), null, getImageOptions(false), attachmentPath, false);

			} else {
				if(!attachmentPath.contains("http://") && !attachmentPath.contains("https://") && !attachmentPath.contains("file://")) {
					attachmentPath = "file://" + attachmentPath;
				}

				// The cache entry is evicted before display so a new crop saved under the same
				// path is not drawn from a stale cached bitmap.
				try {
					ImageLoader imgLoader = getImageLoader();
					com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = imgLoader.getDiskCache();
					if(diskCache != null) {
						com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
					}

					com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = imgLoader.getMemoryCache();
					if(memoryCache != null) {
						com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
					}
				} catch(Exception e) {
					Logger.recordMessage("EditSignupItemForTeamFlowActivity", "renderAttachment(): " + e);
				}

				ImageViewAware imageAware = new ImageViewAware(attachedImageView, false);

				getImageLoader().displayImage(attachmentPath, imageAware, getImageOptions(false),
						new ImageFailListener(activity, imageAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// A bitmap arriving after the user removed the attachment is
								// dropped so it does not reappear in the cleared preview.
								if(view != null && view.getContext() != null && loadedImage != null
										&& !attachmentRemoved) {
									attachedImageView.setImageBitmap(loadedImage);
								}
							}
						});
			}
		} else {
			attachmentButton.setText(R.string.add_attachment);
			attachedImageContainer.setVisibility(View.GONE);
			attachedImageView.setImageDrawable(null);
		}
	}

	/**
	 * Fills the form from the item stored in MainApplication. With no stored item it returns at
	 * once, leaving signupItem null and every field empty.
	 */
	private void renderSignupItemDetails() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "renderSignupItemDetails()");

		if(((MainApplication)getApplication()).signupItem == null) {
			return;
		}

		Logger.logMessage("EditSignupItemForTeamFlowActivity", "renderSignupItemDetails(): render data");

		signupItem = ((MainApplication)getApplication()).signupItem;

		// work on a copy of the shared item
		signupItem = new SignupItem(signupItem);

		// The attachment type is derived from the stored notes URL, so a saved image or document
		// is previewed the same way as a new pick.
		attachmentPath = signupItem.notesUrl;
		attachmentType = FileSystemHelper.getFileTypeCode(attachmentPath);
		renderAttachment();

		nameInput.setText(signupItem.name);
		countInput.setText(signupItem.count);
		countInput.addTextChangedListener(dirtyWatcher);

		// times are stored as minutes since midnight
		try {
			int time = Integer.parseInt(signupItem.time);
			startTimeView.setText(UiUtils.formatTime12Hour(time / 60, time % 60, true));
		} catch(NumberFormatException e) {
			startTimeView.setText(signupItem.time);
		}
		// The tag keeps the raw stored value, so an unedited time is sent back exactly as it was
		// loaded.
		startTimeView.setTag(signupItem.time);
		if(!TextUtils.isEmpty(signupItem.time)) {
			resetStartTimeButton.setVisibility(View.VISIBLE);
		}

		try {
			int time = Integer.parseInt(signupItem.endTime);
			endTimeView.setText(UiUtils.formatTime12Hour(time / 60, time % 60, true));
		} catch(NumberFormatException e) {
			endTimeView.setText(signupItem.endTime);
		}
		endTimeView.setTag(signupItem.endTime);
		if(!TextUtils.isEmpty(signupItem.endTime)) {
			resetEndTimeButton.setVisibility(View.VISIBLE);
		}

		notesInput.setText(signupItem.notes);
	}

	/**
	 * Rebuilds every volunteer row from signupItem.volunteers; it is called after each change to
	 * the list or to selection mode. It also rewires the assign button to load members who can
	 * still be assigned.
	 */
	@SuppressLint("NewApi")
	final void renderVolunteers() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "renderVolunteers()");

		LinearLayout layoutContainer = (LinearLayout)findViewById(R.id.LinearLayout_volunteers_container);
		layoutContainer.removeAllViews();

		findViewById(R.id.ImageView_assign_members).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRequester().loadNonSignupMembers();
			}
		});

		List<Person> volunteerItems = new ArrayList<Person>();

		if(signupItem != null && signupItem.volunteers != null) {
			volunteerItems = signupItem.volunteers;
		}

		Logger.logMessage("EditSignupItemForTeamFlowActivity", "renderVolunteers(): render data");

		int volunteerCount = volunteerItems.size();
		String myMemberId = null;

		// The signed-in account id is read only when there are rows; with no id no row is marked
		// as the current member.
		if(volunteerCount > 0) {
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.GONE);
			myMemberId = PreferenceStore.getAccountId();
		} else {
			findViewById(R.id.TextView_empty_volunteers_msg).setVisibility(View.VISIBLE);
		}


		for(int index = 0; index < volunteerCount; index++) {
			final Person person = volunteerItems.get(index);

			final View v = LayoutInflater.from(activity).inflate(R.layout.row_for_signup_item_member, null);

			// In selection mode the background shows whether the person is selected; outside it
			// every row is white.
			if(selectionMode) {
				if(selectedMemberIds.contains(person.id)) {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
					} else {
						v.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
					}
				} else {
					v.setBackgroundColor(getResources().getColor(android.R.color.white));
				}
			} else {
				v.setBackgroundColor(getResources().getColor(android.R.color.white));
			}

			boolean currentMember = false;
			if(!TextUtils.isEmpty(person.accountId) && !TextUtils.isEmpty(myMemberId) && myMemberId.equalsIgnoreCase(person.accountId)) {
				currentMember = true;
			}

			String name = person.getFullName();

			// The signed-in member's row gets a "(you)" suffix after two spaces.
			if(currentMember) {
				name = name + "  " + "(" + getResources().getString(R.string.you) + ")";
			}

			((TextView)v.findViewById(R.id.TextView_person_name)).setText(name);

			if(person.admin) {
				v.findViewById(R.id.TextView_admin).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.TextView_admin).setVisibility(View.GONE);
			}


			ImageView imgView = (ImageView)v.findViewById(R.id.ImageView_person_image);
			ImageViewAware imgAware = new ImageViewAware(imgView, false);

			final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.ProgressBar_member_image_load);
			final TextView initialsView = (TextView)v.findViewById(R.id.TextView_member_name_initials);
			initialsView.setVisibility(View.GONE);

			// Members without a photo get a 64dp initials avatar coloured from their names, and no
			// network load starts for them.
			if(person.noImage) {
				initialsView.setVisibility(View.VISIBLE);
				initialsView.setText(person.getInitialNameLetters());
				int pixelSize = UiUtils.dpToPixels(64.0F);
				InitialsDrawable d = new InitialsDrawable(pixelSize, pixelSize,
						AvatarColors.getColorForNames(person.firstName, person.lastName), -3355444, 1.0F);
				imgView.setImageDrawable(d);
				progressBar.setVisibility(View.GONE);
			} else {
				getImageLoader().displayImage(person.thumbnail, imgAware, getImageOptions(true),
						new ImageFailListener(activity, imgAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if(view != null && view.getContext() != null) {
									if(progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								if(view != null && view.getContext() != null) {
									if(progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								super.onLoadingCancelled(imageUri, view);

								if(view != null && view.getContext() != null) {
									if(progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}
							}
						});
			}

			// Actions are only computed outside selection mode; the overflow icon is hidden when
			// there are none.
			ArrayList<String> listActions = null;

			if(!selectionMode) {
				listActions = activity.getMemberActions(person);
			}

			if(selectionMode || listActions == null || listActions.isEmpty()) {
				v.findViewById(R.id.ImageView_list_overflow).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.ImageView_list_overflow).setVisibility(View.VISIBLE);
			}

			final ArrayList<String> memberActions = listActions;

			// In selection mode a tap toggles the person's id and repaints only this row, then
			// refreshes the menu so the title count updates. Outside it the tap opens the action
			// list, and the chosen label is compared with the string resources to decide what to
			// do.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(selectionMode) {
						if(selectedMemberIds.contains(person.id)) {
							selectedMemberIds.remove(person.id);
							v.setBackgroundColor(getResources().getColor(android.R.color.white));
						} else {
							selectedMemberIds.add(person.id);
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								v.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
							} else {
								v.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
							}
						}

						refreshOptionsMenu();
					} else if(memberActions != null && !memberActions.isEmpty()) {
						final String[] actions = memberActions.toArray(new String[memberActions.size()]);

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(person.getFullName());
						builder.setItems(actions, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								Resources res = getResources();
								String action = actions[which];

								if(action.equals(res.getString(R.string.send_msg))) {
									messageMembers(person.accountId);
								} else if(action.equals(res.getString(R.string.send_sms))) {
									smsMembers(person.memberId);
								} else if(action.equals(res.getString(R.string.call_member))) {
									// Calling a member prefers phone over secondaryPhone; calling
									// a guardian prefers primaryEmgncyNmbr over emergencyNumber.
									// Both only open the dialer.
									String number = !TextUtils.isEmpty(person.phone) ? person.phone : person.secondaryPhone;
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
								} else if(action.equals(res.getString(R.string.call_guardian))) {
									String number = !TextUtils.isEmpty(person.primaryEmgncyNmbr) ? person.primaryEmgncyNmbr
											: person.emergencyNumber;
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
								} else if(action.equals(res.getString(R.string.view_image))) {
									UiUtils.showFullImageScreen(activity, person.bigImage);
								} else if(action.equals(res.getString(R.string.remove_member))) {
									// A single removal reuses the multi-delete confirmation with
									// just this person's id.
									memberIdsToDelete = person.id;

									Bundle b = new Bundle(2);
									b.putString(DIALOG_TITLE, res.getString(R.string.app_name));
									b.putString(DIALOG_MESSAGE, res.getString(R.string.delete_player_msg));
									showCustomDialog(DIALOG_MEMBERS_DELETE_CONFIRMATION, b);
								} else if(action.equals(res.getString(R.string.remove_multiple_members))) {
									// Enters selection mode with the tapped person already
									// selected, so the count starts at one.
									selectionMode = true;
									selectedMemberIds.clear();
									selectedMemberIds.add(person.id);
									memberDeleteButtons.setVisibility(View.VISIBLE);
									renderVolunteers();
									refreshOptionsMenu();
								}
							}
						});

						activeDialog = builder.create();
						activeDialog.setCanceledOnTouchOutside(true);
						activeDialog.show();
					}
				}
			});

			layoutContainer.addView(v);
		}
	}

	/**
	 * Validates that name and count are not blank after trimming, showing a message and stopping
	 * otherwise. It collects the current volunteer ids and packs the form into a Bundle. When
	 * volunteers exist it first asks whether to notify them; otherwise it sends the update with
	 * notification off.
	 */
	private void saveSignupItem() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "saveSignupItem()");

		UiUtils.hideKeyboardOnly(this, nameInput);

		String name = nameInput.getText().toString().trim();

		if(TextUtils.isEmpty(name)) {
			Bundle b = new Bundle(2);
			b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			b.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_signup_item_name));

			showCustomDialog(DIALOG_MESSAGE_ONLY, b);

			return;
		}

		String volunteerCount = countInput.getText().toString().trim();

		if(TextUtils.isEmpty(volunteerCount)) {
			Bundle b = new Bundle(2);
			b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			b.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_volunteer_count));

			showCustomDialog(DIALOG_MESSAGE_ONLY, b);

			return;
		}

		SignupItem item = new SignupItem();
		item.name = name;
		item.count = volunteerCount;
		item.notes = notesInput.getText().toString().trim();
		item.time = (String)startTimeView.getTag();
		item.endTime = (String)endTimeView.getTag();

		// A comma goes before every id after the first, so volunteers "7" and "9" give "7,9".
		StringBuilder memberIds = new StringBuilder();
		int mIdCount = 0;
		item.memberIds = new ArrayList<String>();

		if(signupItem != null && signupItem.volunteers != null) {
			for(Person person : signupItem.volunteers) {
				if(mIdCount > 0) {
					memberIds.append(",");
				}
				mIdCount++;

				memberIds.append(person.id);

				item.memberIds.add(person.id);
			}

			item.volunteers = signupItem.volunteers;
		}


		Logger.logMessage("EditSignupItemForTeamFlowActivity", "saveSignupItem(): Add/Update item on server");
		boolean hasMembers = false;

		if(signupItem != null && signupItem.volunteers != null && signupItem.volunteers != null && signupItem.volunteers.size()
				> 0) {
			hasMembers = true;
		}

		// The form travels in this Bundle because the notify dialog's buttons call
		// updateSignupItem later, after this method has returned.
		Bundle b = new Bundle(8);
		b.putString(SIGNUP_ITEM_NAME, name);
		b.putString(SIGNUP_ITEM_COUNT, volunteerCount);
		b.putString(SIGNUP_ITEM_TIME, item.time);
		b.putString(SIGNUP_ITEM_END_TIME, item.endTime);
		b.putString(SIGNUP_ITEM_NOTES, item.notes);
		b.putString(SIGNUP_ITEM_MEMBER_IDS, memberIds.toString());

		if(hasMembers) {
			b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			b.putString(DIALOG_MESSAGE, getResources().getString(R.string.notify_signup_item_update_to_members));
			showCustomDialog(DIALOG_NOTIFY_SIGNUP_ITEM_UPDATION, b);
		} else {
			updateSignupItem(false, b);
		}
	}

	/**
	 * Stores a recipient list in MainApplication.notificationItems for SendMessageActivity: first
	 * one group record with the account ids of every eligible volunteer, then one record per
	 * eligible volunteer. A volunteer is eligible if it has an account id, is not the signed-in
	 * member, and is registered or the privilege allows private messages. The group record is
	 * added only when at least one volunteer qualifies.
	 */
	final void messageMembers(String receiverId) {
		Resources res = activity.getResources();

		ArrayList<PersonRecord> recipients = new ArrayList<PersonRecord>();

		if(signupItem != null && signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {
			ArrayList<String> volunteerIds = new ArrayList<String>(3);

			for(Person person : signupItem.volunteers) {
				if(person != null && !TextUtils.isEmpty(person.accountId) && !person.isMemberIsYou() && (person
						.isRegistered() || Person.hasPrivilege(privilege, SEND_MEMBER_PRIVATE_MESSAGE))) {
					volunteerIds.add(person.accountId);
				}
			}

			if(volunteerIds.size() > 0) {
				PersonRecord everyone = new PersonRecord(res.getString(R.string.volunteers), volunteerIds);
				recipients.add(everyone);
			}

			for(Person person : signupItem.volunteers) {
				if(person != null && !TextUtils.isEmpty(person.accountId) && !person.isMemberIsYou() && (person
						.isRegistered() || Person.hasPrivilege(privilege, SEND_MEMBER_PRIVATE_MESSAGE))) {
					// The copy uses the account id as its id, so the message screen addresses
					// volunteers by account.
					Person recipientPerson = new Person();
					recipientPerson.id = person.accountId;
					recipientPerson.firstName = person.firstName;
					recipientPerson.lastName = person.lastName;
					recipientPerson.thumbnail = person.thumbnail;
					recipientPerson.bigImage = person.bigImage;
					recipientPerson.admin = person.admin;
					recipientPerson.registered = person.registered;
					PersonRecord record = new PersonRecord(recipientPerson);
					recipients.add(record);
				}
			}
		}

		((MainApplication)activity.getApplication()).notificationItems = recipients;

		Intent intent = new Intent(activity, SendMessageActivity.class);
		intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
		intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
		intent.putExtra("SendMessageActivity#TEAM_ID", activity.teamId);
		startActivity(intent);
	}

	/**
	 * Same list building as messageMembers, but for SMS: a volunteer other than the signed-in
	 * member qualifies when it has either phone number. The group record holds member ids, and
	 * each personal record carries both phone numbers.
	 */
	final void smsMembers(String memberId) {
		Resources res = activity.getResources();

		ArrayList<PersonRecord> recipients = new ArrayList<PersonRecord>();

		if(signupItem != null && signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {
			ArrayList<String> volunteerIds = new ArrayList<String>(3);

			for(Person person : signupItem.volunteers) {
				if(person != null && !person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils
						.isEmpty(person.secondaryPhone))) {
					volunteerIds.add(person.memberId);
				}
			}

			if(volunteerIds.size() > 0) {
				PersonRecord everyone = new PersonRecord(res.getString(R.string.volunteers), volunteerIds);
				recipients.add(everyone);
			}

			for(Person person : signupItem.volunteers) {
				if(person != null && !person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils
						.isEmpty(person.secondaryPhone))) {

					Person recipientPerson = new Person();

					recipientPerson.id = person.accountId;
					recipientPerson.memberId = person.memberId;
					recipientPerson.firstName = person.firstName;
					recipientPerson.lastName = person.lastName;
					recipientPerson.thumbnail = person.thumbnail;
					recipientPerson.bigImage = person.bigImage;
					recipientPerson.admin = person.admin;
					recipientPerson.registered = person.registered;
					recipientPerson.phone = person.phone;
					recipientPerson.secondaryPhone = person.secondaryPhone;

					PersonRecord record = new PersonRecord(recipientPerson);
					recipients.add(record);
				}
			}
		}

		((MainApplication)activity.getApplication()).notificationItems = recipients;

		Intent intent = new Intent(activity, SMSMemberSelectionActivity.class);
		intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
		startActivity(intent);
	}

	/**
	 * Offers camera only when the device has one, and adds a remove option when an attachment
	 * exists. The choice is dispatched by comparing the chosen label with the string resources.
	 */
	private void showAttachmentPicker() {
		if(activeDialog != null) {
			activeDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);

		final CharSequence[] options;
		Resources res = getResources();
		if(!TextUtils.isEmpty(attachmentPath)) {
			if(!UiUtils.hasCamera(this)) {
				options = new String[] { res.getString(R.string.gallery), res.getString(R.string.file),
				res.getString(R.string.remove_attachment)
				};

			} else {
				options = new String[] { res.getString(R.string.camera), res.getString(R.string.gallery),
				res.getString(R.string.file), res.getString(R.string.remove_attachment)
				};
			}
		} else {
			if(!UiUtils.hasCamera(this)) {
				options = new String[] { res.getString(R.string.gallery), res.getString(R.string.file)
				};
			} else {
				options = new String[] { res.getString(R.string.camera), res.getString(R.string.gallery),
				res.getString(R.string.file)
				};
			}
		}

		if(!UiUtils.hasCamera(this)) {
			if(options.length == 1 && options[0].equals(res.getString(R.string.gallery))) {
				pickImageFromGallery();
				return;
			}
		}

		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();

				if(options[item].equals(getResources().getString(R.string.camera))) {
					launchCamera();
				} else if(options[item].equals(getResources().getString(R.string.gallery))) {
					pickImageFromGallery();
				} else if(options[item].equals(getResources().getString(R.string.remove_attachment))) {
					// Removing marks the attachment as removed and not newly picked, so the next
					// save sends removeAttachment=true and uploads nothing.
					pickedNewAttachment = false;
					attachmentRemoved = true;

					deleteAttachment(true);
				} else if(options[item].equals(getResources().getString(R.string.file))) {
					pickFile();
				}
			}
		});

		activeDialog = builder.create();
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}

	/**
	 * Shows a dialog whose buttons depend on dialogId, after dismissing any dialog already shown.
	 * The first press of the search key is consumed so it cannot trigger a search over the dialog.
	 * The Bundle is captured by the update buttons, which read the form from it.
	 */
	final void showCustomDialog(int dialogId, final Bundle b) {
		if(b == null || !b.containsKey(DIALOG_TITLE) || !b.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage("EditSignupItemForTeamFlowActivity", "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consumed = false;

				if(KeyEvent.KEYCODE_SEARCH == keyCode) {
					consumed = event.getRepeatCount() == 0;
				}

				return consumed;
			}
		});

		builder.setTitle(b.getString(DIALOG_TITLE));
		builder.setMessage(b.getString(DIALOG_MESSAGE));

		switch(dialogId) {
			case DIALOG_MESSAGE_ONLY:
				// This Save/Discard form is the prompt from back and up when there are unsaved
				// changes; Discard finishes with RESULT_CANCELED.
				if(b.getBoolean(SAVE_CONFIRM)) {
					builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activeDialog.dismiss();

							saveSignupItem();
						}
					});
					builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activeDialog.dismiss();

							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					});
				} else {
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activeDialog.dismiss();
						}
					});
				}
				break;
			case DIALOG_GENERAL_ERROR:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();
					}
				});
				break;
			// Second step of deleting: Yes and No both delete, differing only in the notify value
			// sent. Nothing is sent when there is no scheduleId.
			case DIALOG_NOTIFY_TO_SIGNUP_ITEM_DELETION:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();

						if(!TextUtils.isEmpty(scheduleId)) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("scheduleId", scheduleId);
							params.put("signupItemId", signupItem.signupItemId);
							params.put("notify", "true");
							getRequester().deleteSignupItem(params);
						}
					}
				});

				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();

						if(!TextUtils.isEmpty(scheduleId)) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("scheduleId", scheduleId);
							params.put("signupItemId", signupItem.signupItemId);
							params.put("notify", "false");
							getRequester().deleteSignupItem(params);
						}
					}
				});
				break;
			// Confirming the delete opens the notify question instead of deleting at once.
			case DIALOG_SIGNUP_ITEM_DELETION_CONFIRMATION:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();

						Bundle b = new Bundle(2);
						b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE,
								getResources().getString(R.string.notify_signup_item_update_to_members));
						showCustomDialog(DIALOG_NOTIFY_TO_SIGNUP_ITEM_DELETION, b);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();
					}
				});
				break;
			// Removes volunteers only from the local list and marks the form dirty; the server
			// changes on the next save. For pending ids "7,9" and volunteers 5, 7 and 9, only 5 is
			// kept. Volunteers with an empty id are dropped as well. Selection mode then ends and
			// the rows are redrawn.
			case DIALOG_MEMBERS_DELETE_CONFIRMATION:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();

						if(!TextUtils.isEmpty(memberIdsToDelete)) {
							Logger.logMessage("EditSignupItemForTeamFlowActivity", "Remove members locally");

							hasUnsavedChanges = true;
							ArrayList<String> deletedItems = new ArrayList<String>(Arrays.asList(memberIdsToDelete.split(",")));

							if(signupItem != null && signupItem.volunteers != null) {
								Logger.logMessage("EditSignupItemForTeamFlowActivity", "New but edit case");

								ArrayList<Person> volunteers = new ArrayList<Person>();

								for(Person volunteer : signupItem.volunteers) {
									if(!TextUtils.isEmpty(volunteer.id) && !deletedItems.contains(volunteer.id)) {
										volunteers.add(volunteer);
									}
								}

								signupItem.volunteers = volunteers;
							}

							selectionMode = false;
							selectedMemberIds.clear();
							memberIdsToDelete = null;
							memberDeleteButtons.setVisibility(View.GONE);
							renderVolunteers();
							refreshOptionsMenu();
						}
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();
					}
				});
				break;
			// Both buttons send the update; the answer only sets the notify parameter.
			case DIALOG_NOTIFY_SIGNUP_ITEM_UPDATION:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();
						updateSignupItem(true, b);
					}
				});

				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activeDialog.dismiss();
						updateSignupItem(false, b);
					}
				});
				break;
		}

		if(activeDialog != null) {
			activeDialog.dismiss();
		}

		activeDialog = builder.create();
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}

	/**
	 * Shows a searchable picker of members who can still be assigned. Members already assigned are
	 * excluded, and the rest are grouped as coaches, players, parents and others in that order,
	 * each group under a singular or plural header; members with any other type code are left out.
	 * With no members returned it only shows a toast.
	 */
	private void showAddMemberDialog(NonSignupPersonResponse response) {
		Logger.logLine("EditSignupItemForTeamFlowActivity", "showMemberListToAddInSignupList()");

		if(response.members == null || response.members.isEmpty()) {
			ToastUtils.showToast(R.string.no_more_member_for_signup, this, true);
			return;
		}

		ArrayList<String> preSelectedMemberIds = new ArrayList<String>();

		if(signupItem != null && signupItem.volunteers != null) {
			Logger.logLine("EditSignupItemForTeamFlowActivity",
					"showMemberListToAddInSignupList(): get preselected ids to exclude: Edit item case");

			for(Person member : signupItem.volunteers) {
				preSelectedMemberIds.add(member.id);
			}
		}

		List<Person> organizersList = new ArrayList<Person>();
		List<Person> studentsList = new ArrayList<Person>();
		List<Person> parentsList = new ArrayList<Person>();
		List<Person> others = new ArrayList<Person>();

		for(Person member : response.members) {
			if(!preSelectedMemberIds.contains(member.id)) {
				if(member.type == MEMBER_TYPE_COACH) {
					organizersList.add(member);
					continue;
				}

				if(member.type == MEMBER_TYPE_PLAYER) {
					studentsList.add(member);
					continue;
				}

				if(member.type == MEMBER_TYPE_PARENT) {
					parentsList.add(member);
					continue;
				}

				if(member.type == MEMBER_TYPE_OTHER) {
					others.add(member);
					continue;
				}
			} else {
				Logger.logLine("EditSignupItemForTeamFlowActivity",
						"showMemberListToAddInSignupList(): Exclude : " + member.getFullName());
			}
		}

		ArrayList<SelectionRow> rows = new ArrayList<SelectionRow>();

		int studentCount = 0;
		int organizerCount = 0;
		int otherCount = 0;
		int parentCount = 0;

		// Example: category "Sport" with two remaining coaches gives a "coaches" header followed
		// by two person rows, and organizerCount is 2. A missing or unknown category falls back to
		// the organizer labels.
		if(!organizersList.isEmpty()) {
			if(!TextUtils.isEmpty(response.teamCategory)) {
				if(response.teamCategory.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(TEAM_CATEGORY_SPORT.toLowerCase(Locale.getDefault()))) {
					if(organizersList.size() == 1) {
						rows.add(new SelectionRow(R.string.coach, MEMBER_TYPE_COACH));
					} else {
						rows.add(new SelectionRow(R.string.coaches, MEMBER_TYPE_COACH));
					}
				} else if(response.teamCategory.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(TEAM_CATEGORY_SCHOOL.toLowerCase(Locale.getDefault()))) {
					if(organizersList.size() == 1) {
						rows.add(new SelectionRow(R.string.teacher, MEMBER_TYPE_COACH));
					} else {
						rows.add(new SelectionRow(R.string.teachers, MEMBER_TYPE_COACH));
					}
				} else {
					if(organizersList.size() == 1) {
						rows.add(new SelectionRow(R.string.organizer, MEMBER_TYPE_COACH));
					} else {
						rows.add(new SelectionRow(R.string.organizers, MEMBER_TYPE_COACH));
					}
				}
			} else {
				if(organizersList.size() == 1) {
					rows.add(new SelectionRow(R.string.organizer, MEMBER_TYPE_COACH));
				} else {
					rows.add(new SelectionRow(R.string.organizers, MEMBER_TYPE_COACH));
				}
			}

			for(Person organiser : organizersList) {
				rows.add(new SelectionRow(organiser));
				organizerCount++;
			}
		}

		if(!studentsList.isEmpty()) {
			if(!TextUtils.isEmpty(response.teamCategory)) {
				if(response.teamCategory.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(TEAM_CATEGORY_SPORT.toLowerCase(Locale.getDefault()))) {
					if(studentsList.size() == 1) {
						rows.add(new SelectionRow(R.string.player, MEMBER_TYPE_PLAYER));
					} else {
						rows.add(new SelectionRow(R.string.players, MEMBER_TYPE_PLAYER));
					}
				} else if(response.teamCategory.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(TEAM_CATEGORY_SCHOOL.toLowerCase(Locale.getDefault()))) {
					if(studentsList.size() == 1) {
						rows.add(new SelectionRow(R.string.student, MEMBER_TYPE_PLAYER));
					} else {
						rows.add(new SelectionRow(R.string.students, MEMBER_TYPE_PLAYER));
					}
				} else {
					if(studentsList.size() == 1) {
						rows.add(new SelectionRow(R.string.member, MEMBER_TYPE_PLAYER));
					} else {
						rows.add(new SelectionRow(R.string.members, MEMBER_TYPE_PLAYER));
					}
				}
			} else {
				if(studentsList.size() == 1) {
					rows.add(new SelectionRow(R.string.member, MEMBER_TYPE_PLAYER));
				} else {
					rows.add(new SelectionRow(R.string.members, MEMBER_TYPE_PLAYER));
				}
			}

			for(Person student : studentsList) {
				rows.add(new SelectionRow(student));
				studentCount++;
			}
		}

		if(!parentsList.isEmpty()) {
			if(parentsList.size() == 1) {
				rows.add(new SelectionRow(R.string.parent, MEMBER_TYPE_PARENT));
			} else {
				rows.add(new SelectionRow(R.string.parents, MEMBER_TYPE_PARENT));
			}

			for(Person parent : parentsList) {
				rows.add(new SelectionRow(parent));
				parentCount++;
			}
		}

		if(!others.isEmpty()) {

			if(others.size() == 1) {
				rows.add(new SelectionRow(R.string.other, MEMBER_TYPE_OTHER));
			} else {
				rows.add(new SelectionRow(R.string.others, MEMBER_TYPE_OTHER));
			}

			for(Person other : others) {
				rows.add(new SelectionRow(other));
				otherCount++;
			}
		}


		final View v = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
		final EditText searchInput = (EditText)v.findViewById(R.id.EditText_search);
		v.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
		((TextView)v.findViewById(R.id.custom_dialog_textView_title))
				.setText(getResources().getString(R.string.select_members_to_assign));
		RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.RecyclerView_email_contact_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));

		// The adapter is kept between openings; updateRows swaps in the new rows and clears all
		// earlier selections.
		if(memberAdapter == null) {
			memberAdapter = new MemberSelectionAdapter(rows, studentCount, organizerCount, otherCount, parentCount);
		} else {
			memberAdapter.updateRows(rows, studentCount, organizerCount, otherCount, parentCount);
		}

		final MemberSelectionAdapter adapter = memberAdapter;

		recyclerView.setAdapter(adapter);

		final ImageView resetButton = ((ImageView)v.findViewById(R.id.ImageView_reset_filter));

		// Filters as the user types and shows the reset button only while the filter is not blank.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String filter = s.toString().trim();
				adapter.filterMembers(filter);

				if(TextUtils.isEmpty(filter)) {
					resetButton.setVisibility(View.GONE);
				} else {
					resetButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Search, done, enter or an action without a key event hides the keyboard and is reported
		// as handled.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;

				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					processed = true;
					UiUtils.hideKeyboardAndRestore(activity, searchInput);
				}

				return processed;
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.filterMembers(null);
				resetButton.setVisibility(View.GONE);
				searchInput.setText(null);
			}
		});

		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(activity, searchInput);
				return false;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(v);
		builder.setCancelable(true);
		// Appends every selected member to the volunteer list, creating the list when absent,
		// marks the form dirty and redraws. Members already assigned were excluded above, so they
		// are not added twice.
		builder.setPositiveButton(R.string.assign, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activeDialog.dismiss();

				hasUnsavedChanges = true;
				if(adapter != null) {
					ArrayList<Person> members = adapter.getSelectedMembers();

					if(signupItem != null) {
						Logger.logMessage("EditSignupItemForTeamFlowActivity", "assign: Add members");

						if(signupItem.volunteers == null) {
							signupItem.volunteers = new ArrayList<Person>();
						}

						for(Person member : members) {
							signupItem.volunteers.add(member);
						}
					}

					renderVolunteers();
				}

			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activeDialog.dismiss();
			}
		});


		if(activeDialog != null) {
			activeDialog.dismiss();
			activeDialog = null;
		}

		activeDialog = builder.create();
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}

	/**
	 * Opens a 12-hour picker at the given time. On confirm it shows the formatted time, reveals
	 * the reset button and stores minutes since midnight in the tag, e.g. 14:05 gives 14 * 60 + 5
	 * = 845.
	 */
	private void showTimePicker(int hour, int minute, final TextView timeView, final ImageView resetButton) {
		Logger.logLine("EditSignupItemForTeamFlowActivity", "showTimePickerDialog() : range not fixed");

		TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int selectedMinute) {
				String formattedTime = UiUtils.formatTime12Hour(hourOfDay, selectedMinute, true);
				timeView.setText(formattedTime);
				resetButton.setVisibility(View.VISIBLE);
				// the tag keeps the time as minutes since midnight
				timeView.setTag(String.valueOf(hourOfDay * 60 + selectedMinute));
			}
		}, hour, minute, false);

		timePicker.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if(KeyEvent.KEYCODE_SEARCH == keyCode) {
					consumed = event.getRepeatCount() == 0;
				}
				return consumed;
			}
		});

		timePicker.show();
	}

	/**
	 * Turns the Bundle from saveSignupItem into request parameters and decides the attachment
	 * part. A removed attachment adds removeAttachment=true; a new one uploads the picked file for
	 * documents or the temp image file for images, and a missing file shows the no-SD-card dialog
	 * and stops. Otherwise no file is sent.
	 */
	private void updateSignupItem(boolean sendNotification, Bundle b) {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "updateSignupItem()");

		String name = b.getString(SIGNUP_ITEM_NAME);
		String count = b.getString(SIGNUP_ITEM_COUNT);
		String time = b.getString(SIGNUP_ITEM_TIME);
		String endTime = b.getString(SIGNUP_ITEM_END_TIME);
		String notes = b.getString(SIGNUP_ITEM_NOTES);
		String memberIds = b.getString(SIGNUP_ITEM_MEMBER_IDS);


		SignupItem item = new SignupItem();
		item.name = name;
		item.count = count;
		item.notes = notes;
		item.time = time;
		item.endTime = endTime;

		item.memberIds = new ArrayList<String>();

		if(signupItem != null && signupItem.volunteers != null) {
			for(Person person : signupItem.volunteers) {
				item.memberIds.add(person.id);
			}

			item.volunteers = signupItem.volunteers;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("scheduleId", scheduleId);
		params.put("name", name);
		params.put("count", count);
		params.put("notes", notes);
		params.put("time", time);
		params.put("endTime", endTime);

		params.put("memberIds", memberIds);
		params.put("notify", sendNotification ? "true" : "false");

		File uploadFile = null;

		if(attachmentRemoved) {
			params.put("removeAttachment", "true");
		} else if(pickedNewAttachment) {
			if(attachmentType != FILE_TYPE_IMAGE) {
				uploadFile = new File(attachmentPath);
			} else {
				uploadFile = createImageFile();
			}

			if(uploadFile == null || !uploadFile.exists()) {
				b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				b.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
				showCustomDialog(DIALOG_MESSAGE_ONLY, b);
				return;
			}
		}

		item.signupItemId = signupItem.signupItemId;

		params.put("signupItemId", signupItem.signupItemId);


		// The request is sent only through the requester, which ignores it while another request
		// is still running.
		getRequester().updateSignupItemOfEvent(params, uploadFile, item);
	}

	/**
	 * Receives picker results and sets flags that onResume acts on. A camera photo is prepared and
	 * sent to a 1:1 crop; a gallery pick is first copied into the temp image file and then cropped
	 * the same way. A successful crop sets cropDone and a picked file sets fileChosen; cancelled
	 * results change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onActivityResult()");

		// The requester is attached here because results are delivered before onResume, and a
		// callback must not be ignored as paused during that window.
		getRequester().attach(activity);
		activity = this;
		lastResultIntent = data;

		if(activity == null) {
			super.onActivityResult(requestCode, resultCode, data);

			return;
		}

		if(requestCode == TAKE_PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
			Logger.logMessage("EditSignupItemForTeamFlowActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");

			fromCamera = true;
			File originalFile = createImageFile();
			if(originalFile != null && originalFile.getPath() != null) {
				MediaUtils.prepareImage(originalFile, this);

				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", originalFile.getPath());
				intent.putExtra("scale", true);

				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);

				startActivityForResult(intent, PICTURE_CROP);
			}
		} else if(requestCode == GET_PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
			Logger.logMessage("EditSignupItemForTeamFlowActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");

			fromCamera = false;
			Uri selectedImage = data.getData();
			if(selectedImage != null) {
				InputStream inputStream;

				try {
					File originalFile = createImageFile();

					if(originalFile != null && originalFile.getPath() != null) {
						inputStream = getContentResolver().openInputStream(selectedImage);

						FileSystemHelper.copyStreamToFile(inputStream, originalFile.getPath());

						MediaUtils.prepareImage(originalFile, this);

						Intent intent = new Intent(this, CropImage.class);
						intent.putExtra("image-path", originalFile.getPath());
						intent.putExtra("scale", true);

						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);

						startActivityForResult(intent, PICTURE_CROP);
					}
				} catch(FileNotFoundException e) {
					Log.e("SignupItemDetail",
							"FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				} catch(Exception e) {
					Log.e("SignupItemDetail", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				}
			}
		} else if(requestCode == PICTURE_CROP && resultCode == Activity.RESULT_OK) {
			Logger.logMessage("EditSignupItemForTeamFlowActivity", "onActivityResult(): PICTURE_CROP");

			cropDone = true;
		} else if(requestCode == PICK_FILE && resultCode == Activity.RESULT_OK) {
			fromCamera = false;
			fileChosen = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the launch parameters, preferring saved state over intent extras, then sets up the
	 * action bar, binds the views and loads the banner ad. The item itself is not in saved state;
	 * bindViews reads it from MainApplication again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onCreate()");

		setContentView(R.layout.activity_signup_item_detail);

		activity = this;

		handler = new Handler();
		requester = new SignupItemRequester();
		requester.attach(this);

		if(savedInstanceState != null) {
			scheduleId = savedInstanceState.getString(SCHEDULE_ID);
			teamId = savedInstanceState.getString(TEAM_ID);
			startTime = savedInstanceState.getString(START_TIME);
			endTime = savedInstanceState.getString(END_TIME);
			privilege = savedInstanceState.getInt(INT_EXTRA_PRIVILEGE);
			isMultipleTeam = savedInstanceState.getBoolean(IS_FOR_MULTIPLE_TEAM);
			showPopupBeforeSignup = savedInstanceState.getBoolean(IS_SHOW_POPUP_BEFORE_SIGNUP);
			signupItemCount = savedInstanceState.getInt(SIGNUP_ITEM_COUNT, 0);
			openRegistrationOnClose = savedInstanceState.getBoolean(OPEN_SIGNUP_REGISTRATION_SCREEN_ON_CLOSE);
		} else {
			Intent intent = getIntent();
			if(intent != null && intent.getExtras() != null) {
				scheduleId = intent.getExtras().getString(SCHEDULE_ID);
				teamId = intent.getExtras().getString(TEAM_ID);
				startTime = intent.getExtras().getString(START_TIME);
				endTime = intent.getExtras().getString(END_TIME);
				privilege = intent.getExtras().getInt(INT_EXTRA_PRIVILEGE, 0);
				isMultipleTeam = intent.getExtras().getBoolean(IS_FOR_MULTIPLE_TEAM);
				showPopupBeforeSignup = intent.getBooleanExtra(IS_SHOW_POPUP_BEFORE_SIGNUP, false);
				signupItemCount = intent.getIntExtra(SIGNUP_ITEM_COUNT, 0);
				openRegistrationOnClose = intent.getBooleanExtra(OPEN_SIGNUP_REGISTRATION_SCREEN_ON_CLOSE, false);
			}
		}

		initActionbarItems();
		bindViews();

		loadBannerAd((AdView)findViewById(R.id.ad_view));
	}

	/**
	 * In selection mode the menu is left empty and the title shows the selected count. Otherwise
	 * it adds a save action, whose custom view forwards taps to onOptionsItemSelected, and a
	 * delete item visible only when an item is loaded and the privilege includes TEAM_MANAGE.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onCreateOptionsMenu()");

		menu.clear();

		if(selectionMode) {
			getSupportActionBar().setTitle(
					String.format(getResources().getString(R.string.number_of_members_selected), "" + selectedMemberIds.size()));
		} else {
			getSupportActionBar().setTitle(R.string.signup_item);

			getMenuInflater().inflate(R.menu.delete_menu_item, menu);
			menu.findItem(R.id.menu_delete).setVisible(false);
			menu.findItem(R.id.menu_delete).setTitle(R.string.delete_item);
			getMenuInflater().inflate(R.menu.ok_menu_item, menu);
			View okView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_ok));
			okView.findViewById(R.id.View_line).setVisibility(View.GONE);
			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.performIdentifierAction(R.id.menu_ok, 0);
				}
			});

			((TextView)okView.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));

			if(signupItem != null && Person.hasPrivilege(privilege, TEAM_MANAGE)) {
				menu.findItem(R.id.menu_delete).setVisible(true);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onDestroy()");

		// Resets the shared signup item service in RequestManager when the screen is destroyed.
		RequestManager.getInstance().resetSignupItemService();

		super.onDestroy();
	}

	/**
	 * Search and a long menu press are swallowed. The first back press leaves selection mode when
	 * it is on; otherwise it asks to save when there are unsaved changes, or closes with
	 * RESULT_CANCELED. The dirty flag is cleared when the prompt shows, so a second back press
	 * closes without asking again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		if(KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
			return true;
		}

		if(KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
			return true;
		}

		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(selectionMode) {
				selectionMode = false;
				selectedMemberIds.clear();
				memberDeleteButtons.setVisibility(View.GONE);
				renderVolunteers();
				refreshOptionsMenu();
			} else {
				if(hasUnsavedChanges) {
					Bundle b = new Bundle(3);
					b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					b.putString(DIALOG_MESSAGE,
							getResources().getString(R.string.do_you_want_to_save_changes));
					b.putBoolean(SAVE_CONFIRM, true);
					activity.showCustomDialog(DIALOG_MESSAGE_ONLY, b);
					hasUnsavedChanges = false;
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}

			consumed = true;
		}

		return (consumed ? true : super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onOptionsItemSelected()");

		switch(item.getItemId()) {
			// The up arrow follows the same steps as the back key.
			case android.R.id.home:
				if(selectionMode) {
					selectionMode = false;
					selectedMemberIds.clear();
					memberDeleteButtons.setVisibility(View.GONE);
					renderVolunteers();
					refreshOptionsMenu();
				} else {
					if(hasUnsavedChanges) {
						Bundle b = new Bundle(3);
						b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE,
								getResources().getString(R.string.do_you_want_to_save_changes));
						b.putBoolean(SAVE_CONFIRM, true);
						activity.showCustomDialog(DIALOG_MESSAGE_ONLY, b);
						hasUnsavedChanges = false;
					} else {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}
				break;

			case R.id.menu_ok:
				saveSignupItem();
				break;

			// The delete message warns that the item is removed from all member profiles when a
			// scheduleId is present.
			case R.id.menu_delete: {
				if(signupItem != null) {
					Bundle b = new Bundle(2);
					b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					b.putString(DIALOG_MESSAGE,
							!TextUtils.isEmpty(scheduleId) ? getResources()
									.getString(R.string.delete_item_remove_from_all_member_profile)
									: getResources().getString(R.string.want_to_delete_signup_item));
					showCustomDialog(DIALOG_SIGNUP_ITEM_DELETION_CONFIRMATION, b);
				}
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Detaching the requester makes late network callbacks only clean up, without dialogs or
	 * finish; the open dialog is dismissed with the window.
	 */
	@Override
	public void onPause() {
		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onPause()");

		getRequester().attach(null);
		paused = true;

		dismissActiveDialog();

		super.onPause();
	}


	/**
	 * Reattaches the requester and applies a result from onActivityResult. After a crop the old
	 * attachment is evicted and replaced by the temp image file; after a file pick it is replaced
	 * by the path the picker returned. Both set pickedNewAttachment and clear attachmentRemoved,
	 * so the next save uploads the new file.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Logger.logMessage("EditSignupItemForTeamFlowActivity", "onResume()");

		getRequester().attach(this);
		paused = false;

		if(cropDone) {
			cropDone = false;

			pickedNewAttachment = true;
			attachmentRemoved = false;
			hasUnsavedChanges = true;

			deleteAttachment(false);

			File tempFile = createImageFile();

			attachmentPath = tempFile.getPath();
			attachmentType = FILE_TYPE_IMAGE;
			renderAttachment();
		} else if(fileChosen) {
			fileChosen = false;

			pickedNewAttachment = true;
			attachmentRemoved = false;
			hasUnsavedChanges = true;

			deleteAttachment(false);

			attachmentPath = lastResultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
			attachmentType = FileSystemHelper.getFileTypeCode(attachmentPath);
			renderAttachment();
		}
	}

	/**
	 * Saves only the launch parameters; form edits, volunteers and attachment state are not kept
	 * here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SCHEDULE_ID, scheduleId);
		outState.putString(TEAM_ID, teamId);
		outState.putString(START_TIME, startTime);
		outState.putString(END_TIME, endTime);
		outState.putInt(INT_EXTRA_PRIVILEGE, privilege);
		outState.putBoolean(IS_FOR_MULTIPLE_TEAM, isMultipleTeam);
		outState.putInt(SIGNUP_ITEM_COUNT, signupItemCount);
		outState.putBoolean(IS_SHOW_POPUP_BEFORE_SIGNUP, showPopupBeforeSignup);
		outState.putBoolean(OPEN_SIGNUP_REGISTRATION_SCREEN_ON_CLOSE, openRegistrationOnClose);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs the delete, member-list and update requests. host is null while the screen is paused,
	 * and every callback first checks it: with no host it only hides progress, clears the busy
	 * flag and drops the call. Each call is added to activity.networkCalls when sent and removed
	 * in its callback.
	 */
	class SignupItemRequester {
		private Activity host;

		/**
		 * Returns false without a host. Without a network it also releases the handler, hides
		 * progress, clears the busy flag and shows the network dialog.
		 */
		private boolean checkNetwork() {
			if(host == null) {
				return false;
			}

			if(!NetworkUtils.isNetworkAvailable(host)) {
				Logger.logMessage("EditSignupItemForTeamFlowActivity", "isNetworkAvailable(): No N/w Available");

				HandlerHelper.releaseHandler(activity.handler);
				activity.hideProgressIndicator();
				activity.loadingNonSignup = false;
				Bundle b = new Bundle(2);
				b.putString(DIALOG_TITLE, host.getResources().getString(R.string.network_not_available_title));
				b.putString(DIALOG_MESSAGE, host.getResources().getString(R.string.network_not_available_msg));

				activity.showCustomDialog(DIALOG_MESSAGE_ONLY, b);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Clears the busy flag and hides progress; with a host it also shows the update error,
		 * unless the call was cancelled.
		 */
		private void onUpdateFailure(final boolean canceled) {
			if(activity != null && host == null) {
				activity.hideProgressIndicator();
				activity.loadingNonSignup = false;
			}

			if(host == null) {
				return;
			}

			activity.loadingNonSignup = false;

			Logger.logMessage("EditSignupItemForTeamFlowActivity", "onUpdateSignupItemOfEventFailure(): ERROR Case");
			activity.hideProgressIndicator();

			if(!canceled) {

				Bundle b = new Bundle(2);
				b.putString(DIALOG_TITLE, activity.getResources().getString(R.string.app_name));
				b.putString(DIALOG_MESSAGE, activity.getResources()
						.getString(R.string.network_error_signup_item_update_of_event_failed));

				activity.showCustomDialog(DIALOG_MESSAGE_ONLY, b);
			}
		}

		/**
		 * Handles the update at three levels. An HTTP success with status 200 saves a camera photo
		 * to the gallery, shows a toast, sets MainApplication.flagT and flagU, evicts the
		 * attachment and finishes with RESULT_OK. Another status shows the server message. An HTTP
		 * failure shows the message parsed from the error body, or a generic update error.
		 */
		private void onUpdateResponse(final Response<CommonResponse> result, final File uploadFile,
		                              final SignupItem signupItem) {
			if(activity != null && host == null) {
				activity.hideProgressIndicator();
				activity.loadingNonSignup = false;
			}

			if(host == null) {
				return;
			}

			activity.loadingNonSignup = false;

			Logger.logMessage("EditSignupItemForTeamFlowActivity", "onUpdateSignupItemOfEventSuccess(): Success Case");

			if(result != null && result.isSuccessful()) {
				CommonResponse response = result.body();

				if(response != null) {
					if(response.status == 200) {
						Logger.logMessage("EditSignupItemForTeamFlowActivity", "Signup item updated.");
						if(activity.fromCamera) {
							activity.fromCamera = false;
							if(uploadFile != null) {
								UiUtils.saveImageToGallery(uploadFile.getAbsolutePath(), activity);
							}
						}

						ToastUtils.showToast(R.string.signup_item_updated_msg, EditSignupItemForTeamFlowActivity.this, false);

						MainApplication.flagT = true;
						MainApplication.flagU = true;

						deleteAttachment(false);
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						Logger.logMessage("EditSignupItemForTeamFlowActivity",
								"onUpdateSignupItemOfEventSuccess(): Success Case: error case");

						if(response.error != null) {
							Logger.logMessage("EditSignupItemForTeamFlowActivity", "code = " + response.error.code);
							Logger.logMessage("EditSignupItemForTeamFlowActivity", "msg = " + response.error.msg);
							showMessageText(response.error.msg);
						}

						activity.hideProgressIndicator();
					}
				} else {
					activity.hideProgressIndicator();
				}
			} else {
				hideProgressIndicator();

				if(result != null) {
					Logger.logMessage("EditSignupItemForTeamFlowActivity",
							"onUpdateSignupItemOfEventSuccess(): Un-success Case: " + result.message());

					CommonResponse errorResponse = ResponseParser.parseCommonResponse(result.errorBody());

					if(errorResponse != null && errorResponse.error != null) {
						Logger.logMessage("EditSignupItemForTeamFlowActivity", "code = " + errorResponse.error.code);
						Logger.logMessage("EditSignupItemForTeamFlowActivity", "msg = " + errorResponse.error.msg);
						showMessageText(errorResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_signup_item_update_of_event_failed);
					}
				} else {
					Logger.logMessage("EditSignupItemForTeamFlowActivity",
							"onUpdateSignupItemOfEventSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_signup_item_update_of_event_failed);
				}
			}
		}

		/**
		 * Sends the delete after the host, activity and network checks, and shows progress. Its
		 * responses are handled like updates: status 200 finishes with RESULT_OK, and errors show
		 * the server message or a generic delete error.
		 */
		void deleteSignupItem(HashMap<String, String> params) {
			Logger.logMessage("EditSignupItemForTeamFlowActivity", "deleteSignupItem()");

			if(host == null || activity == null) {
				return;
			}

			if(!checkNetwork()) {
				return;
			}

			activity.showProgressIndicator();

			RequestManager.SignupItemApi service = RequestManager.getInstance().getSignupItemService(host);
			Call<CommonResponse> call = service.deleteSignupItem(UiUtils.removeNullValues(params));
			activity.networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if(activity != null && host == null) {
						activity.hideProgressIndicator();
						activity.networkCalls.remove(call);
					}

					if(host == null) {
						return;
					}

					activity.networkCalls.remove(call);
					Logger.logMessage("EditSignupItemForTeamFlowActivity", "deleteSignupItem(): ERROR Case");
					activity.hideProgressIndicator();

					if(!call.isCanceled()) {
						Bundle b = new Bundle(2);
						b.putString(DIALOG_TITLE, activity.getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, activity.getResources()
								.getString(R.string.network_error_signup_item_deletion_failed));

						activity.showCustomDialog(DIALOG_MESSAGE_ONLY, b);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> result) {
					if(activity != null && host == null) {
						activity.hideProgressIndicator();
						activity.networkCalls.remove(call);
					}

					if(host == null) {
						return;
					}

					activity.networkCalls.remove(call);
					Logger.logMessage("EditSignupItemForTeamFlowActivity", "deleteSignupItem(): Success Case");

					if(result != null && result.isSuccessful()) {
						CommonResponse response = result.body();

						if(response != null) {
							if(response.status == 200) {
								Logger.logMessage("EditSignupItemForTeamFlowActivity", "Signup item deleted");

								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activity.hideProgressIndicator();
								ToastUtils.showToast(R.string.signup_item_deleted_msg, EditSignupItemForTeamFlowActivity.this, false);

								setResult(Activity.RESULT_OK);
								finish();
							} else {
								Logger.logMessage("EditSignupItemForTeamFlowActivity",
										"deleteSignupItem(): Success Case: error case");

								if(response.error != null) {
									Logger.logMessage("EditSignupItemForTeamFlowActivity", "code = " + response.error.code);
									Logger.logMessage("EditSignupItemForTeamFlowActivity", "msg = " + response.error.msg);
									showMessageText(response.error.msg);
								}

								activity.hideProgressIndicator();
							}
						} else {
							activity.hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();

						if(result != null) {
							Logger.logMessage("EditSignupItemForTeamFlowActivity",
									"deleteSignupItem(): Un-success Case: " + result.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(result.errorBody());

							if(errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("EditSignupItemForTeamFlowActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("EditSignupItemForTeamFlowActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error_signup_item_deletion_failed);
							}
						} else {
							Logger.logMessage("EditSignupItemForTeamFlowActivity", "deleteSignupItem(): Un-success Case");
							showMessageRes(R.string.network_error_signup_item_deletion_failed);
						}
					}
				}
			});
		}

		/**
		 * Fetches team members for the assign dialog. The busy flag blocks a second tap until a
		 * callback clears it; checkNetwork clears it itself when there is no network. The member
		 * service is reset after every callback, and status 200 opens showAddMemberDialog.
		 */
		public void loadNonSignupMembers() {
			Logger.logLine("EditSignupItemForTeamFlowActivity", "loadNonSignupMembers()");

			if(activity.loadingNonSignup || host == null) {
				return;
			}

			activity.loadingNonSignup = true;

			if(!checkNetwork()) {
				return;
			}

			activity.showProgressIndicator();

			Call<NonSignupPersonResponse> call = RequestManager.getInstance().getSignupMemberService(host)
					.getNonSignupMembers(activity.teamId);
			activity.networkCalls.add(call);
			call.enqueue(new Callback<NonSignupPersonResponse>() {
				@Override
				public void onFailure(Call<NonSignupPersonResponse> call, Throwable t) {
					RequestManager.getInstance().resetSignupMemberService();

					if(activity != null && host == null) {
						activity.loadingNonSignup = false;
						activity.hideProgressIndicator();
						activity.networkCalls.remove(call);
					}

					if(host == null) {
						return;
					}

					activity.networkCalls.remove(call);
					activity.loadingNonSignup = false;
					activity.hideProgressIndicator();

					Logger.logMessage("EditSignupItemForTeamFlowActivity", "loadNonSignupMembers(): ERROR Case");

					if(!call.isCanceled()) {
						Bundle b = new Bundle(2);
						b.putString(DIALOG_TITLE, activity.getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_error));

						activity.showCustomDialog(DIALOG_MESSAGE_ONLY, b);
					}
				}

				@Override
				public void onResponse(Call<NonSignupPersonResponse> call, final Response<NonSignupPersonResponse> result) {
					RequestManager.getInstance().resetSignupMemberService();

					if(activity != null && host == null) {
						activity.loadingNonSignup = false;
						activity.hideProgressIndicator();
						activity.networkCalls.remove(call);
					}

					if(host == null) {
						return;
					}

					activity.networkCalls.remove(call);
					activity.loadingNonSignup = false;

					Logger.logMessage("EditSignupItemForTeamFlowActivity", "loadNonSignupMembers(): Success Case");

					if(result != null && result.isSuccessful()) {
						NonSignupPersonResponse p = result.body();

						if(p != null) {
							if(p.status == 200) {
								Logger.logMessage("EditSignupItemForTeamFlowActivity",
										"loadNonSignupMembers(): Success Case : 200");

								activity.showAddMemberDialog(p);
								activity.hideProgressIndicator();
							} else {
								Logger.logMessage("EditSignupItemForTeamFlowActivity",
										"loadNonSignupMembers(): Success Case: error case");

								if(p.error != null) {
									Logger.logMessage("EditSignupItemForTeamFlowActivity", "code = " + p.error.code);
									Logger.logMessage("EditSignupItemForTeamFlowActivity", "msg = " + p.error.msg);
									showMessageText(p.error.msg);
								}

								activity.hideProgressIndicator();
							}
						} else {
							activity.hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();

						if(result != null) {
							Logger.logMessage("EditSignupItemForTeamFlowActivity",
									"loadNonSignupMembers(): Un-success Case: " + result.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(result.errorBody());

							if(errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("EditSignupItemForTeamFlowActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("EditSignupItemForTeamFlowActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("EditSignupItemForTeamFlowActivity",
									"loadNonSignupMembers(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Passing null marks the screen as paused for all callbacks; onResume and onActivityResult
		 * pass the activity back.
		 */
		public void attach(Activity activity) {
			host = activity;
		}

		/**
		 * Sends the update, setting the busy flag first and clearing it on every early exit. With
		 * no upload file it sends form fields only; otherwise it adds a multipart part named
		 * "eventSignupAttachment". A part that cannot be built is reported as a failed, not
		 * cancelled, update.
		 */
		public void updateSignupItemOfEvent(HashMap<String, String> params, final File uploadFile,
		                                    final SignupItem signupItem) {
			Logger.logMessage("EditSignupItemForTeamFlowActivity", "updateSignupItemOfEvent()");

			if(activity.loadingNonSignup) {
				return;
			}

			activity.loadingNonSignup = true;

			if(host == null || activity == null) {
				activity.loadingNonSignup = false;
				return;
			}

			if(!checkNetwork()) {
				activity.loadingNonSignup = false;
				return;
			}

			activity.showProgressIndicator();

			RequestManager.SignupItemApi service = RequestManager.getInstance().getSignupItemService(host);

			if(uploadFile == null) {
				Call<CommonResponse> call = service.updateSignupItem(UiUtils.removeNullValues(params));
				activity.networkCalls.add(call);
				call.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						networkCalls.remove(call);
						onUpdateFailure(call.isCanceled());
					}

					@Override
					public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> result) {
						networkCalls.remove(call);
						onUpdateResponse(result, uploadFile, signupItem);
					}
				});
			} else {
				MultipartBody.Part uploadFilePart = FileSystemHelper.buildMultipartPart("eventSignupAttachment", uploadFile);
				if(uploadFilePart != null) {
					Call<CommonResponse> call = service.updateSignupItem(UiUtils.removeNullValues(params),
							uploadFilePart);
					activity.networkCalls.add(call);
					call.enqueue(new Callback<CommonResponse>() {
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							networkCalls.remove(call);
							onUpdateFailure(call.isCanceled());
						}

						@Override
						public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> result) {
							networkCalls.remove(call);
							onUpdateResponse(result, uploadFile, signupItem);
						}
					});
				} else {
					onUpdateFailure(false);
				}
			}
		}
	}

	/**
	 * Downloads a remote attachment to a local path in the background and then opens it;
	 * attachmentType here is the file type code used to choose how to open it.
	 */
	private class FileLoaderAsyncTask extends AsyncTask<String, Void, Boolean> {
		private Byte attachmentType = -1;
		private String filePath;
		private boolean running;

		FileLoaderAsyncTask(byte attachmentType) {
			this.attachmentType = attachmentType;
		}

		/**
		 * Runs the download with a blocking call and returns TRUE only when the body is written to
		 * the target path; an empty body, HTTP error or IOException gives FALSE.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			if(activity == null) {
				Logger.logLine("EditSignupItemForTeamFlowActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
				return Boolean.FALSE;
			}

			String fileUrl = params[0];
			filePath = params[1];

			if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileUrl)) {
				return Boolean.FALSE;
			}

			try {
				Response<ResponseBody> fileResponse = RequestManager.getInstance().getFileService(activity)
						.downloadFile(fileUrl).execute();

				if(!fileResponse.isSuccessful()) {
					Logger.recordMessage("EditSignupItemForTeamFlowActivity", "FileLoaderAsyncTask : RetrofitError");
					return Boolean.FALSE;
				}

				if(fileResponse.body() != null) {
					// write the InputStream to disk
					if(FileSystemHelper.copyStreamToFile(fileResponse.body().byteStream(), filePath)) {
						return Boolean.TRUE;
					}
				} else {
					return Boolean.FALSE;
				}
			} catch(IOException e) {
				return Boolean.FALSE;
			}

			return Boolean.FALSE;
		}

		/**
		 * Opening is skipped while the screen is paused; otherwise progress is hidden and
		 * FileSystemHelper decides what to do from the result.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			running = false;
			if(paused) {
				return;
			}

			hideProgressIndicator();

			FileSystemHelper.openDownloadedFile(result, filePath, attachmentType, activity);
		}

		/**
		 * Shows progress unless the activity is missing or a download is already marked running.
		 */
		@Override
		protected void onPreExecute() {
			if(activity == null || running) {
				Logger.logLine("EditSignupItemForTeamFlowActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
				return;
			}

			running = true;
			activity.showProgressIndicator();
			super.onPreExecute();
		}
	}

	/**
	 * Lists the header and member rows in the assign dialog. rows is the full list and visibleRows
	 * the filtered view. One selected-id list per member type and the type totals decide whether a
	 * header shows as fully selected. The select-all flags start true and are reset to true in
	 * updateRows; nothing here sets them false, so header checkboxes are shown.
	 */
	private class MemberSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<SelectionRow> rows;
		private ArrayList<SelectionRow> visibleRows;

		private ArrayList<String> playerIds = new ArrayList<String>();
		private ArrayList<String> coachIds = new ArrayList<String>();
		private ArrayList<String> otherIds = new ArrayList<String>();
		private ArrayList<String> parentIds = new ArrayList<String>();
		private int playerTotal;
		private int coachTotal;
		private int otherTotal;
		private int parentTotal;
		private boolean coachSelectAll = true;
		private boolean playerSelectAll = true;
		private boolean parentSelectAll = true;
		private boolean otherSelectAll = true;

		public MemberSelectionAdapter(ArrayList<SelectionRow> rows, int playerCount,
		                              int coachCount, int otherCount, int parentCount) {
			super();
			this.playerTotal = playerCount;
			this.coachTotal = coachCount;
			this.otherTotal = otherCount;
			this.parentTotal = parentCount;
			this.rows = rows;

			this.visibleRows = new ArrayList<SelectionRow>(rows);

			this.playerIds.clear();
			this.coachIds.clear();
			this.otherIds.clear();
			this.parentIds.clear();
		}

		/**
		 * Selects every coach in the full row list, not only the rows shown by the current filter,
		 * then redraws. The other refresh methods do the same for their own types.
		 */
		private void refreshCoachIds() {
			coachIds.clear();

			if(rows != null) {
				for(SelectionRow p : rows) {
					if(p != null && p.person != null && p.person.type == MEMBER_TYPE_COACH &&
							!TextUtils.isEmpty(p.person.id)) {
						coachIds.add(p.person.id);
					}
				}
			}

			notifyDataSetChanged();
		}

		private void refreshOtherIds() {
			otherIds.clear();

			if(rows != null) {

				for(SelectionRow p : rows) {
					if(p != null && p.person != null && p.person.type == MEMBER_TYPE_OTHER &&
							!TextUtils.isEmpty(p.person.id)) {
						otherIds.add(p.person.id);
					}
				}
			}

			notifyDataSetChanged();
		}

		private void refreshParentIds() {
			parentIds.clear();

			if(rows != null) {
				for(SelectionRow p : rows) {
					if(p != null && p.person != null && p.person.type == MEMBER_TYPE_PARENT &&
							!TextUtils.isEmpty(p.person.id)) {
						parentIds.add(p.person.id);
					}
				}
			}

			notifyDataSetChanged();
		}

		private void refreshPlayerIds() {
			playerIds.clear();

			if(rows != null) {
				for(SelectionRow p : rows) {
					if(p != null && p.person != null && p.person.type == MEMBER_TYPE_PLAYER &&
							!TextUtils.isEmpty(p.person.id)) {
						playerIds.add(p.person.id);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return visibleRows == null ? 0 : visibleRows.size();
		}

		/**
		 * View type 1 is a member row and 0 a header, matching the layouts chosen in
		 * onCreateViewHolder.
		 */
		@Override
		public int getItemViewType(int position) {
			if(visibleRows.get(position).person != null) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * A blank filter shows every row again. Otherwise only member rows are kept, so headers
		 * disappear while filtering. A row matches when one of the strings UiUtils.buildSuffixes
		 * returns for the space-split name starts with the filter, compared in upper case; for
		 * example, if that list holds "Lee", the filter "le" matches.
		 */
		public void filterMembers(String filterText) {
			ArrayList<SelectionRow> filteredMembers = new ArrayList<SelectionRow>();

			if(rows == null) {
				visibleRows = filteredMembers;
				notifyDataSetChanged();
				return;
			}

			if(TextUtils.isEmpty(filterText)) {
				for(SelectionRow p : rows) {
					filteredMembers.add(p);
				}
			} else {
				for(SelectionRow p : rows) {
					if(p != null && p.person != null) {
						String name = p.person.getFullName();

						if(!TextUtils.isEmpty(name)) {
							// match the filter against the start of any part of the name
							for(String strName : UiUtils.buildSuffixes(
									new ArrayList<String>(Arrays.asList(name.split(" "))))) {
								if(strName.toUpperCase(Locale.getDefault())
										.startsWith(filterText.toUpperCase(Locale.getDefault()))) {
									filteredMembers.add(p);
									break;
								}
							}
						}
					}
				}
			}

			this.visibleRows = filteredMembers;
			notifyDataSetChanged();
		}

		/**
		 * Returns the selected people in row order; a row counts when its id is in any of the four
		 * type lists.
		 */
		public ArrayList<Person> getSelectedMembers() {
			ArrayList<Person> members = new ArrayList<Person>();

			if(rows != null) {
				for(SelectionRow p : rows) {
					if(p != null && p.person != null && !TextUtils.isEmpty(p.person.id)) {
						if(playerIds.contains(p.person.id) || coachIds.contains(p.person.id) || otherIds
								.contains(p.person.id) || parentIds.contains(p.person.id)) {
							members.add(p.person);
						}
					}
				}
			}

			return members;
		}

		/**
		 * Header rows show as checked when their group's selected count equals its total, e.g. 3
		 * of 3 coaches. When onClick runs the CheckBox has already toggled, so a newly checked
		 * header selects the whole group and an unchecked one clears it; the rebind then sets the
		 * box from the counts.
		 */
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final SelectionRow row = visibleRows.get(position);

			if(holder instanceof TitleViewHolder) {
				if(row != null) {
					final TitleViewHolder titleHolder = (TitleViewHolder)holder;
					titleHolder.titleView.setText(activity.getResources().getString(row.titleResId));

					boolean showOnlyMarker = true;
					boolean markerSelected = false;
					if(row.groupType == MEMBER_TYPE_COACH) {
						if(coachIds.size() == coachTotal) {
							markerSelected = true;
						}

						showOnlyMarker = coachSelectAll;
					} else if(row.groupType == MEMBER_TYPE_PLAYER) {
						if(playerIds.size() == playerTotal) {
							markerSelected = true;
						}

						showOnlyMarker = playerSelectAll;
					} else if(row.groupType == MEMBER_TYPE_OTHER) {
						if(otherIds.size() == otherTotal) {
							markerSelected = true;
						}

						showOnlyMarker = otherSelectAll;
					} else if(row.groupType == MEMBER_TYPE_PARENT) {
						if(parentIds.size() == parentTotal) {
							markerSelected = true;
						}

						showOnlyMarker = parentSelectAll;
					}

					if(showOnlyMarker) {
						titleHolder.checkBox.setVisibility(View.VISIBLE);
						titleHolder.checkBox.setChecked(markerSelected);
						titleHolder.checkBox.setOnCheckedChangeListener(null);

						titleHolder.checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(titleHolder.checkBox.isChecked()) {
									titleHolder.checkBox.setChecked(false);

									if(row.groupType == MEMBER_TYPE_COACH) {
										refreshCoachIds();
									} else if(row.groupType == MEMBER_TYPE_PLAYER) {
										refreshPlayerIds();
									} else if(row.groupType == MEMBER_TYPE_OTHER) {
										refreshOtherIds();
									} else if(row.groupType == MEMBER_TYPE_PARENT) {
										refreshParentIds();
									}
								} else {
									titleHolder.checkBox.setChecked(true);

									if(row.groupType == MEMBER_TYPE_COACH) {
										coachIds.clear();
									} else if(row.groupType == MEMBER_TYPE_PLAYER) {
										playerIds.clear();
									} else if(row.groupType == MEMBER_TYPE_OTHER) {
										otherIds.clear();
									} else if(row.groupType == MEMBER_TYPE_PARENT) {
										parentIds.clear();
									}

									notifyDataSetChanged();
								}
							}
						});
					} else {
						titleHolder.checkBox.setVisibility(View.GONE);
					}
				}
			} else if(holder instanceof MemberViewHolder) {
				// Member rows take their check state and background from the id lists. A tap
				// removes the id from, or adds it to, the list for the person's type; the contains
				// check keeps duplicates out.
				if(row != null && row.person != null) {
					final MemberViewHolder memberHolder = (MemberViewHolder)holder;
					final Person person = row.person;
					memberHolder.nameView.setText(person.getFullName());

					if(playerIds.contains(person.id) || coachIds.contains(person.id) || otherIds.contains(person.id) || parentIds
							.contains(person.id)) {
						memberHolder.checkBox.setChecked(true);
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							memberHolder.rowView
									.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.msg_in_photo_selected));
						} else {
							memberHolder.rowView.setBackground(activity.getResources().getDrawable(R.drawable.msg_in_photo_selected));
						}
					} else {
						memberHolder.checkBox.setChecked(false);
						memberHolder.rowView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
					}

					memberHolder.rootView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(memberHolder.checkBox.isChecked()) {
								if(person.type == MEMBER_TYPE_PLAYER) {
									playerIds.remove(person.id);
								} else if(person.type == MEMBER_TYPE_COACH) {
									coachIds.remove(person.id);
								} else if(person.type == MEMBER_TYPE_OTHER) {
									otherIds.remove(person.id);
								} else if(person.type == MEMBER_TYPE_PARENT) {
									parentIds.remove(person.id);
								}

								notifyDataSetChanged();
							} else {
								if(person.type == MEMBER_TYPE_PLAYER) {
									if(!playerIds.contains(person.id)) {
										playerIds.add(person.id);
									}
								} else if(person.type == MEMBER_TYPE_COACH) {
									if(!coachIds.contains(person.id)) {
										coachIds.add(person.id);
									}
								} else if(person.type == MEMBER_TYPE_OTHER) {
									if(!otherIds.contains(person.id)) {
										otherIds.add(person.id);
									}
								} else if(person.type == MEMBER_TYPE_PARENT) {
									if(!parentIds.contains(person.id)) {
										parentIds.add(person.id);
									}
								}

								notifyDataSetChanged();
							}
						}
					});

					final ProgressBar progressBar = memberHolder.progressBar;

					memberHolder.initialsView.setVisibility(View.GONE);

					// A pending image load on the recycled view is cancelled first, so an older
					// photo cannot land over the initials avatar.
					if(person.noImage) {
						activity.getImageLoader().cancelDisplayTask(memberHolder.avatarView);
						memberHolder.initialsView.setVisibility(View.VISIBLE);
						memberHolder.initialsView.setText(person.getInitialNameLetters());
						int pixelSize = UiUtils.dpToPixels(64.0F);
						InitialsDrawable d =
								new InitialsDrawable(pixelSize, pixelSize, AvatarColors.getColorForNames(person.firstName, person.lastName),
										-3355444, 1.0F);
						memberHolder.avatarView.setImageDrawable(d);
						progressBar.setVisibility(View.GONE);
					} else {
						ImageViewAware imgAware = new ImageViewAware(memberHolder.avatarView, false);
						activity.getImageLoader().displayImage(person.thumbnail, imgAware, activity.getImageOptions(true),
								new ImageFailListener(activity, imgAware) {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										if(view != null && view.getContext() != null) {
											if(progressBar != null) {
												progressBar.setVisibility(View.GONE);
											}
										}
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										super.onLoadingFailed(imageUri, view, failReason);
										if(view != null && view.getContext() != null) {
											if(progressBar != null) {
												progressBar.setVisibility(View.GONE);
											}
										}
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										super.onLoadingCancelled(imageUri, view);

										if(view != null && view.getContext() != null) {
											if(progressBar != null) {
												progressBar.setVisibility(View.GONE);
											}
										}
									}
								});
					}
				}
			}
		}

		/**
		 * Creates the holder for the view type returned by getItemViewType; any other type throws.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if(viewType == 1) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_adding_existing_player, parent, false);
				return new MemberViewHolder(view);
			} else if(viewType == 0) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
				return new TitleViewHolder(view);
			} else {
				throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
			}
		}

		/**
		 * Replaces the rows and totals, clears every selection and resets the select-all flags
		 * before redrawing.
		 */
		public void updateRows(ArrayList<SelectionRow> rows, int playerCount, int coachCount, int otherCount,
		                       int parentCount) {
			this.playerTotal = playerCount;
			this.coachTotal = coachCount;
			this.otherTotal = otherCount;
			this.parentTotal = parentCount;
			this.rows = rows;

			this.visibleRows = new ArrayList<SelectionRow>(rows);
			this.playerIds.clear();
			this.coachIds.clear();
			this.otherIds.clear();
			this.parentIds.clear();

			this.coachSelectAll = true;
			this.playerSelectAll = true;
			this.parentSelectAll = true;
			this.otherSelectAll = true;
			notifyDataSetChanged();
		}

		private class TitleViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;
			public CheckBox checkBox;

			public TitleViewHolder(View itemView) {
				super(itemView);

				this.titleView = (TextView)itemView.findViewById(R.id.text_view_title);

				this.checkBox = (CheckBox)itemView.findViewById(R.id.CheckBox_select_item);
				this.checkBox.setVisibility(View.VISIBLE);
			}
		}

		private class MemberViewHolder extends RecyclerView.ViewHolder {
			public View rowView;
			public TextView nameView;
			public CheckBox checkBox;
			private RelativeLayout rootView;
			public ImageView avatarView;
			public ProgressBar progressBar;
			public TextView initialsView;

			public MemberViewHolder(View itemView) {
				super(itemView);

				this.rowView = itemView;
				this.nameView = (TextView)itemView.findViewById(R.id.TextView_player_name);
				this.checkBox = (CheckBox)itemView.findViewById(R.id.CheckBox_member);
				this.rootView = (RelativeLayout)itemView.findViewById(R.id.root_view_add_existing_member);
				this.avatarView = (ImageView)itemView.findViewById(R.id.ImageView_member_img);
				this.progressBar = (ProgressBar)itemView.findViewById(R.id.ProgressBar_image_load);
				this.initialsView = (TextView)itemView.findViewById(R.id.TextView_member_name_initials);
			}
		}
	}

	/**
	 * One row of the assign list: either a header with a title resource and group type and a null
	 * person, or a member row holding only the person.
	 */
	public class SelectionRow {
		public int titleResId;
		public int groupType;
		public Person person;

		public SelectionRow(Person person) {
			this.person = person;
		}

		public SelectionRow(int titleResId, int groupType) {
			this.titleResId = titleResId;
			this.groupType = groupType;
		}
	}
}
