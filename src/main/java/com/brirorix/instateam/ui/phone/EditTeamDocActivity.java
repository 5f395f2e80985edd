/*
 * Lets the user edit an existing team document taken from the application object: a picture, a
 * file attachment or a web link, together with its title and who may see it. onCreate works out
 * the document kind from which fields are filled, and bindViews then wires the matching form.
 * Camera, gallery and file picker results are only flagged in onActivityResult; onResume applies
 * them by calling deleteAttachment, setting attachmentPath and fileType, and calling
 * renderAttachment. saveTeamDoc checks the form and builds a field map, which the inner
 * TeamDocApiManager sends as an update or delete request, finishing with RESULT_OK when the server
 * answers with status 200. The hasUnsavedChanges flag drives the save-or-discard prompt on back
 * and home, and the single dialog field holds whichever dialog is showing; a new dialog first
 * dismisses the old one.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamDocDeleteIds;
import com.brirorix.instateam.model.TeamDocument;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *	Activity for editing selected team doc
 */
public class EditTeamDocActivity extends BaseActivity {
	/**
	 * Log tag. It also prefixes the bundle keys below, so each key reads like
	 * "EditTeamDocActivity#DIALOG_TITLE".
	 */
	private final static String													TAG		= "EditTeamDocActivity";
	/**
	 * Bundle keys read by showCustomDialog. It shows nothing unless both the title and the message
	 * keys are present.
	 */
	private final static String													DIALOG_TITLE			= TAG + "#DIALOG_TITLE";
	private final static String													DIALOG_MESSAGE			= TAG + "#DIALOG_MESSAGE";
	/**
	 * When true in the bundle, a DIALOG_WARNING dialog offers Save and Discard instead of a single
	 * OK button.
	 */
	private final static String													SAVE_CONFIRM			= TAG + "#SAVE_CONFIRM";
	/**
	 * Key for the team id, used both in the launching intent's extras and in the saved instance
	 * state.
	 */
	private final static String													TEAM_ID					= TAG + "#TEAM_ID";
	
	/**
	 * The only dialog kind that showCustomDialog's switch gives buttons to.
	 */
	private final static int													DIALOG_WARNING							= 1;
	/**
	 * Passed by createImageFile. showCustomDialog has no case for it, so that dialog shows only
	 * its title and message and closes by a touch outside.
	 */
	private final static int													DIALOG_CANT_CREATE_FILE					= 12;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to set the pending
	 * flag for each source.
	 */
	private final static int													REQUEST_CODE_CAMERA						= 1;
	private final static int													REQUEST_CODE_GALLERY					= 2;
	private final static int													REQUEST_PICK_FILE_PATH					= 3;
	
	/**
	 * docType values chosen in onCreate from whichever field of the document is filled. NONE stays
	 * only until onCreate either picks a kind or finishes.
	 */
	private final static byte													DOC_TYPE_NONE							= 0;
	private final static byte													DOC_TYPE_IMAGE							= 1;
	private final static byte													DOC_TYPE_FILE							= 3;
	private final static byte													DOC_TYPE_WEBLINK						= 4;
	/**
	 * fileType value that renderAttachment shows through the image loader. Camera and gallery
	 * results set it directly, and other paths get their code from
	 * FileSystemHelper.getFileTypeCode.
	 */
	private final static byte													FILE_TYPE_IMAGE							= 8;
	
	/**
	 * Both are created on first use by getImageLoader and getDisplayOptions.
	 */
	private ImageLoader															imageLoader;
	private DisplayImageOptions													displayOptions;
	
	/**
	 * Comes from restored state or from the intent extras, and is sent as "teamId" in the update
	 * map. It stays null if neither source holds it.
	 */
	private String																teamId;
	private EmojiconEditText													descriptionEditText;
	private ImageView															attachedImageView;
	private RadioGroup															accessibilityGroup;
	/**
	 * The one dialog currently shown. Every new dialog dismisses it first, and onPause dismisses
	 * it too.
	 */
	private AlertDialog															dialog;
	/**
	 * Last intent delivered to onActivityResult. onResume reads the gallery Uri or the picked file
	 * path from it.
	 */
	private Intent																resultIntent;
	/**
	 * Shared through MainApplication. This activity reads its fields and does not replace it.
	 */
	private TeamDocument														teamDocument;
	/**
	 * Local path or remote URL of the current attachment, and null for web links. Together with
	 * fileType it describes what renderAttachment shows and what saveTeamDoc uploads.
	 */
	private String																attachmentPath;
	/**
	 * Set once the user picks a replacement. Only then does saveTeamDoc check the attachment and
	 * send attachmentPath as a file.
	 */
	private boolean																isNewAttachment;
	/**
	 * Guard that lets only one update request run at a time.
	 */
	private boolean																isUpdating;
	/**
	 * Set by any edit to text, accessibility or attachment. Back and home then ask to save instead
	 * of closing.
	 */
	private boolean																hasUnsavedChanges;
	/** Marks the form as changed on any edit; the title and description boxes share it. */
	private final TextWatcher													unsavedChangesWatcher					= new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			hasUnsavedChanges = true;
		}
	};
	/**
	 * -1 means no attachment. deleteAttachment, saveTeamDoc and the image check in
	 * renderAttachment all test against it.
	 */
	private byte																fileType								= -1;
	private byte																docType									= DOC_TYPE_NONE;
	/**
	 * True between onResume and onPause. FileDownloadTask reads it before opening the downloaded
	 * file.
	 */
	private boolean																isResumed;
	/**
	 * Set in onActivityResult and cleared in onResume, which applies the picked camera, gallery or
	 * file result once the activity is running again.
	 */
	private boolean																pendingCameraResult;
	private boolean																pendingGalleryResult;
	private boolean																pendingFileResult;
	/**
	 * URLs that have a FileDownloadTask in progress. A second tap on the same attachment returns
	 * early while its URL is listed.
	 */
	private ArrayList<String>													downloadingUrls					= new ArrayList<>();
	/**
	 * Created by getTeamDocApi and kept for the activity's life, so the activity handed over in
	 * onResume stays with this one instance.
	 */
	private TeamDocApiManager													teamDocApi;
	
	
	//region Private Methods
			/**
			 *	Bind all the views in this activity
			 */
			private void bindViews() {
				Logger.logLine(TAG, "bindViews()");
				
				// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which
				// handles it like back.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
				accessibilityGroup = (RadioGroup) findViewById(R.id.RadioGroup_accessibility);
				attachedImageView = (ImageView) findViewById(R.id.ImageView_attached_img);
				descriptionEditText = (EmojiconEditText) findViewById(R.id.EditText_description);
				
				
				// Attaches the emoji keyboard to the description box, toggled by the smiley icon.
				EmojIconActions emojIconActions = new EmojIconActions(this, findViewById(R.id.RelativeLayout_edit_doc), descriptionEditText, (ImageView) findViewById(R.id.ImageView_smiley));
				emojIconActions.ShowEmojIcon();
				
				// A touch anywhere on the form hides the keyboard. Returning false leaves the
				// touch unconsumed, so child views still get it.
				findViewById(R.id.RelativeLayout_edit_doc).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						UiUtils.hideKeyboardOnly(EditTeamDocActivity.this, descriptionEditText);
						return false;
					}
				});
				
				// includeMembers false selects the admin-only button and true selects all members.
				// The check-change listener is attached only afterwards, so this initial
				// setChecked does not mark the form as changed.
				if(!teamDocument.includeMembers)
					((RadioButton) findViewById(R.id.RadioButton_admin)).setChecked(true);
				else
					((RadioButton) findViewById(R.id.RadioButton_all_members)).setChecked(true);
				
				accessibilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						hasUnsavedChanges = true;
					}
				});
				
				// Web link documents use the title and link boxes. Other kinds use the description
				// box and the attachment preview.
				if(docType == DOC_TYPE_WEBLINK) {
					final TextView webLinkView = (TextView) findViewById(R.id.TextView_test_web_link);
					EditText titleEdit = (EditText) findViewById(R.id.EditText_link_title);
					final EditText webLinkEdit = (EditText) findViewById(R.id.EditText_weblink);
					
					// Both boxes are filled before the watchers are added, so loading the stored
					// values does not set hasUnsavedChanges.
					titleEdit.setText(teamDocument.title);
					webLinkEdit.setText(teamDocument.weblink);
					titleEdit.addTextChangedListener(unsavedChangesWatcher);
					
					// Besides marking a change, this shows the test-link view only while the
					// trimmed text is not empty. For example, typing "   " hides it.
					webLinkEdit.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						@Override
						public void afterTextChanged(Editable s) {
							hasUnsavedChanges = true;
							if(!TextUtils.isEmpty(s.toString().trim())) {
								webLinkView.setVisibility(View.VISIBLE);
							} else {
								webLinkView.setVisibility(View.GONE);
							}
						}
					});
					
					// Sets the test link's starting visibility to match the stored link, since the
					// watcher only reacts to later edits.
					if(!TextUtils.isEmpty(teamDocument.weblink)) {
						webLinkView.setVisibility(View.VISIBLE);
					}
					
					// Opens the typed link in CustomWebViewActivity only if it matches
					// Patterns.WEB_URL. An empty or invalid link gets a warning dialog and focus
					// goes back to the box.
					webLinkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String link = webLinkEdit.getText().toString().trim();
							if(!TextUtils.isEmpty(link)) {
								if(!Patterns.WEB_URL.matcher(link).matches()) {
									Bundle b = new Bundle(2);
									b.putString(DIALOG_TITLE, getString(R.string.app_name));
									b.putString(DIALOG_MESSAGE, getString(R.string.please_enter_valid_url));
									showCustomDialog(DIALOG_WARNING, b);
									webLinkEdit.requestFocus();
								} else {
									Intent intent = new Intent(EditTeamDocActivity.this, CustomWebViewActivity.class);
									intent.putExtra("CustomWebviewFragment#web_url", link);
									intent.putExtra("CustomWebviewFragment#title", getString(R.string.web_link));
									intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
									startActivity(intent);
								}
								
							} else {
								Bundle b = new Bundle(2);
								b.putString(DIALOG_TITLE, getString(R.string.app_name));
								b.putString(DIALOG_MESSAGE, getString(R.string.please_enter) + " " + getString(R.string.web_link));
								showCustomDialog(DIALOG_WARNING, b);
								webLinkEdit.requestFocus();
							}
						}
					});
					
					// Info icon that explains the web link field in a plain OK dialog.
					findViewById(R.id.ImageView_web_link_info).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle(2);
							b.putString(DIALOG_TITLE, getString(R.string.app_name));
							b.putString(DIALOG_MESSAGE, getString(R.string.weblink_hint_dlg_msg));
							showCustomDialog(DIALOG_WARNING, b);
						}
					});
					
					UiUtils.hideKeyboardAndRestore(this, webLinkEdit);
				} else {
					// A tap on the preview opens the document by kind. A file attachment is opened
					// locally, downloading it first if needed. An image opens full screen, and a
					// web link opens in the web view.
					attachedImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(teamDocument.attachment != null) {
								checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
									@Override
									public void onGranted() {
										// Local place for the attachment named after its URL. The
										// download is written there, and a later tap reuses it.
										File file = FileSystemHelper.getDocFile(EditTeamDocActivity.this, teamDocument.attachment.url, FileSystemHelper.getFileExtension(teamDocument.attachment.url));
										if(file != null && !TextUtils.isEmpty(teamDocument.attachment.url)) {
											// An existing non-empty local copy opens directly. A
											// zero-length or missing file triggers a download
											// instead.
											if(file.exists() && file.length() > 0) {
												FileSystemHelper.openFile(file.getAbsolutePath(), FileSystemHelper.getFileTypeCode(file.getAbsolutePath()), EditTeamDocActivity.this);
											} else {
												// Skips the tap if this URL is already downloading.
												// The task removes the URL again in onPostExecute.
												if(downloadingUrls.contains(teamDocument.attachment.url))
													return;
												downloadingUrls.add(teamDocument.attachment.url);
												// Parameters are passed in the order doInBackground
												// reads them: the URL first, then the target path.
												new FileDownloadTask().execute(teamDocument.attachment.url, file.getAbsolutePath());
											}
										}
									}
									@Override
									public void onDenied() {
									
									}
								});
							} else if(teamDocument.images != null) {
								UiUtils.showFullImageScreen(EditTeamDocActivity.this, teamDocument.images.big);
							} else if(!TextUtils.isEmpty(teamDocument.weblink)) {
								Intent intent = new Intent(EditTeamDocActivity.this, CustomWebViewActivity.class);
								intent.putExtra("CustomWebviewFragment#web_url", teamDocument.weblink);
								intent.putExtra("CustomWebviewFragment#title", teamDocument.title);
								intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
								startActivity(intent);
							}
						}
					});
					
					// Filled before the watcher is added, for the same reason as the web link
					// boxes.
					descriptionEditText.setText(teamDocument.title);
					descriptionEditText.addTextChangedListener(unsavedChangesWatcher);
					
					findViewById(R.id.Button_attachment).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showAttachmentDialog();
						}
					});
					// Shows the attachment found in onCreate as soon as the form is bound.
					renderAttachment();
					UiUtils.hideKeyboardAndRestore(this, descriptionEditText);
				}
			}
			
			/**
			 * Launch camera to capture photo
			 */
			private void launchCamera() {
				// Asks for camera permission first and storage permission second. The capture
				// intent starts only if both are granted, and a denial does nothing.
				checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
					@Override
					public void onGranted() {
						checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
							@Override
							public void onGranted() {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes into this temp file. onResume calls
								// createImageFile again and reads the photo from that path.
								File photoFile = createImageFile();
								// A null file means createImageFile has already shown its
								// no-storage dialog, so the camera is not launched.
								if(photoFile != null) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										intent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												FileProvider.getUriForFile(
														MainApplication.appContext,
														"com.brirorix.instateam.provider",
														photoFile));
									} else {
										intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
									}
									startActivityForResult(intent, REQUEST_CODE_CAMERA);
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
			 * Remove the currently attached attachment if any
			 */
			private void deleteAttachment() {
				Logger.logLine(TAG, "deleteAttachment()");
				// Cache entries are evicted only when an attachment is set and it is either an
				// image or a path containing "http". Only this case marks the form as changed. For
				// example, a local "/sdcard/a.pdf" with a non-image code skips eviction and the
				// flag, but is still cleared below.
				if(attachmentPath != null && fileType != -1 && (fileType == FILE_TYPE_IMAGE || attachmentPath.contains("http"))) {
					try {
						DiskCache diskCache = getImageLoader().getDiskCache();
						if(diskCache != null) {
							DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
						}
						final MemoryCache memoryCache = getImageLoader().getMemoryCache();
						if(memoryCache != null) {
							MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
						}
					} catch(Exception e) {
						// Eviction errors are logged and ignored, so the path and type are still
						// reset below.
						Logger.recordMessage(TAG, "deleteAttachment(): " + e);
					}
					hasUnsavedChanges = true;
				}
				// Always runs, leaving no attachment until the caller assigns a new path and type.
				attachmentPath = null;
				fileType = -1;
			}
	//endregion
	
	//region Lifecycle and Parsers
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				Logger.logLine(TAG, "onCreate()");
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_edit_team_doc);
				// Restored state takes precedence over the launching intent for the team id.
				if(savedInstanceState != null) {
					teamId = savedInstanceState.getString(TEAM_ID);
				} else {
					Intent intent = getIntent();
					if(intent != null && intent.getExtras() != null) {
						teamId = intent.getExtras().getString(TEAM_ID);
					}
					
				}
				
				// The document to edit is shared through the application object, and without it
				// there is nothing to show. The return after finish stops bindViews from reading a
				// null document.
				teamDocument = ((MainApplication) getApplication()).teamDocument;
				if(teamDocument == null) {
					finish();
					return;
				}
				
				// The kind is chosen in this order: a non-empty big image URL, then a non-empty
				// attachment URL, then any non-null weblink, even an empty one. A document with
				// none of these closes at once.
				if(teamDocument.images != null && !TextUtils.isEmpty(teamDocument.images.big)) {
					docType = DOC_TYPE_IMAGE;
					attachmentPath = teamDocument.images.big;
					
					// For a remote image this is the code for the URL's file name.
					// renderAttachment goes down the image-loader branch only if it equals
					// FILE_TYPE_IMAGE.
					fileType = FileSystemHelper.getFileTypeCode(attachmentPath);
					findViewById(R.id.RelativeLayout_attachment_container).setVisibility(View.VISIBLE);
				} else if(teamDocument.attachment != null && !TextUtils.isEmpty(teamDocument.attachment.url)) {
					docType = DOC_TYPE_FILE;
					attachmentPath = teamDocument.attachment.url;
					fileType = FileSystemHelper.getFileTypeCode(attachmentPath);
					findViewById(R.id.RelativeLayout_attachment_container).setVisibility(View.VISIBLE);
				} else if(teamDocument.weblink != null) {
					docType = DOC_TYPE_WEBLINK;
					attachmentPath = null;
					fileType = -1;
					findViewById(R.id.RelativeLayout_webLink_container).setVisibility(View.VISIBLE);
				} else {
					finish();
					return;
				}

				// Must come after the kind is decided, because bindViews wires a different form
				// for web links.
				bindViews();
			}
			
			@Override
			public void onSaveInstanceState(Bundle outState) {
				Logger.logMessage(TAG, "saveValuesForNextLaunch ");
				// Only the team id is saved. The document itself is read again from the
				// application object when the activity is recreated.
				outState.putString(TEAM_ID, teamId);
				super.onSaveInstanceState(outState);
			}
			
			@Override
			public boolean onCreateOptionsMenu(final Menu menu) {
				menu.clear();
				getMenuInflater().inflate(R.menu.menu_edit_team_doc, menu);
				// The save item uses a custom action view that would swallow its own clicks.
				// Forwarding them through performIdentifierAction routes them to the menu_save
				// case in onOptionsItemSelected.
				View menuItem = MenuItemCompat.getActionView(menu.findItem(R.id.menu_save));
				if(menuItem != null) {
					TextView menuTitle = ((TextView) menuItem.findViewById(R.id.TextView_menu_title));
					menuTitle.setText(R.string.save);
					menuItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							menu.performIdentifierAction(R.id.menu_save, 0);
						}
					});
				}
				return super.onCreateOptionsMenu(menu);
			}
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				Logger.logMessage(TAG, "onOptionsItemSelected()");
				switch(item.getItemId()) {
					case R.id.menu_save:
						saveTeamDoc();
						break;
					case android.R.id.home:
						// With unsaved edits, the Save/Discard dialog is shown and the flag is
						// cleared. If that dialog is closed by a touch outside, the next home
						// press finishes with RESULT_CANCELED without asking again.
						if(hasUnsavedChanges) {
							Bundle b = new Bundle(3);
							b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							b.putString(DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
							b.putBoolean(SAVE_CONFIRM, true);
							showCustomDialog(DIALOG_WARNING, b);
							hasUnsavedChanges = false;
						} else {
							setResult(RESULT_CANCELED);
							finish();
						}
						break;
					case R.id.menu_delete:
						// Delete asks for confirmation first. Yes starts deleteTeamDoc, which
						// finishes the activity with RESULT_OK on success.
						AlertDialog.Builder builder_del = new AlertDialog.Builder(this);
						builder_del.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Swallows the first press of the search key so it does not leave
								// the dialog.
								return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
							}
						});
						builder_del.setTitle(R.string.app_name);
						builder_del.setMessage(R.string.want_to_delete_team_doc);
						builder_del.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int id) {
								// The dialog field holds this confirmation dialog by the time a
								// button is pressed, because it is assigned when create is called
								// below.
								dialog.dismiss();
								getTeamDocApi().deleteTeamDoc();
							}
						});
						builder_del.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int id) {
								dialog.dismiss();
							}
						});
						if(dialog != null) {
							dialog.dismiss();
						}
						dialog = builder_del.create();
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
							}
						});
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						break;
				}
				// The superclass is called for every item, including the ones already handled
				// above.
				return super.onOptionsItemSelected(item);
			}
			
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// The search key and a long press of menu are consumed and do nothing on this
				// screen.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
					return true;
				
				if((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress())
					return true;
				
				// Back behaves like the up arrow: ask to save if anything changed, otherwise
				// finish with RESULT_CANCELED.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					if(hasUnsavedChanges) {
						Bundle b = new Bundle(3);
						b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
						b.putBoolean(SAVE_CONFIRM, true);
						showCustomDialog(DIALOG_WARNING, b);
						hasUnsavedChanges = false;
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				Logger.logMessage(TAG, "onActivityResult()");
				// Stored for onResume, which reads the gallery Uri or the picked file path from
				// it.
				resultIntent = intent;
				hideProgressIndicator();
				// Only RESULT_OK sets a pending flag. A cancelled capture or pick leaves the
				// current attachment as it was.
				if(requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
					pendingCameraResult = true;
				} else if(requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
					pendingGalleryResult = true;
				} else if(requestCode == REQUEST_PICK_FILE_PATH && resultCode == RESULT_OK) {
					pendingFileResult = true;
				}
				super.onActivityResult(requestCode, resultCode, intent);
			}
			
			@Override
			public void onResume() {
				super.onResume();
				Logger.logMessage(TAG, "onResume()");
				isResumed = true;
				
				// Hands this activity to the API manager. Requests can only start while it is set.
				getTeamDocApi().setActivity(this);
				
				// At most one pending result is applied per resume, in the order camera, gallery,
				// file.
				if(pendingCameraResult) {
					pendingCameraResult = false;
					// Finds the captured photo at the temp path passed as EXTRA_OUTPUT in
					// launchCamera.
					File file = createImageFile();
					if(file != null && file.getPath() != null) {
						// Announces the new photo to the media scanner.
						MediaUtils.scanFile(file, EditTeamDocActivity.this);
						isNewAttachment = true;
						hasUnsavedChanges = true;
						// Order matters: deleteAttachment evicts the old path from the image
						// caches and then resets attachmentPath and fileType. Running it after the
						// new values are assigned would wipe them.
						deleteAttachment();
						attachmentPath = createImageFile().getPath();
						fileType = FILE_TYPE_IMAGE;
						renderAttachment();
					}
				} else if(pendingGalleryResult) {
					pendingGalleryResult = false;
					// The picked image is copied into the temp jpg, so that saving uploads a real
					// local file. An exception before deleteAttachment leaves the previous
					// attachment in place.
					Uri selectedImageUri = resultIntent.getData();
					if(selectedImageUri != null) {
						try {
							File file = createImageFile();
							if(file != null && file.getPath() != null) {
								InputStream inputStream = getContentResolver().openInputStream(selectedImageUri);
								FileSystemHelper.copyStreamToFile(inputStream, file.getPath());
								MediaUtils.scanFile(file, EditTeamDocActivity.this);
								isNewAttachment = true;
								hasUnsavedChanges = true;
								deleteAttachment();
								attachmentPath = file.getPath();
								fileType = FILE_TYPE_IMAGE;
								renderAttachment();
							}
						} catch(FileNotFoundException e) {
							Log.e("SignupItemDetail", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
						} catch(Exception e) {
							Log.e("SignupItemDetail", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
						}
					}
				} else if(pendingFileResult) {
					// The path comes from the picker's result extra, and its file type code
					// decides how renderAttachment previews it.
					pendingFileResult = false;
					isNewAttachment = true;
					hasUnsavedChanges = true;
					deleteAttachment();
					
					attachmentPath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
					fileType = FileSystemHelper.getFileTypeCode(attachmentPath);
					renderAttachment();
				}
			}
			
			@Override
			public void onPause() {
				Logger.logMessage(TAG, "onPause()");
				// Once the activity is cleared, isNetworkAvailable returns false, so no new
				// request starts until the next onResume.
				getTeamDocApi().setActivity(null);
				isResumed = false;
				// Dismissing here keeps no dialog showing over a paused activity.
				if(dialog != null)
					dialog.dismiss();
				super.onPause();
			}
			
			@Override
			public void onDestroy() {
				Logger.logMessage(TAG, "onDestroy()");
				// Resets the team document service held by RequestManager when the screen is
				// destroyed.
				RequestManager.getInstance().resetTeamDocService();
				super.onDestroy();
			}
	//endregion
	
	//region Dialogs
			/**
			 *	Custom Dialog
			 */
			private void showCustomDialog(final int warningDialog, Bundle bundle) {
				// Both the title and message keys are required. Otherwise only a log line is
				// written and no dialog appears.
				if(bundle != null && bundle.containsKey(DIALOG_TITLE) && bundle.containsKey(DIALOG_MESSAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
						}
					});
					builder.setTitle(bundle.getString(DIALOG_TITLE));
					builder.setMessage(bundle.getString(DIALOG_MESSAGE));
					// Only DIALOG_WARNING adds buttons: Save/Discard when SAVE_CONFIRM is true,
					// otherwise a single OK.
					switch(warningDialog) {
						case DIALOG_WARNING:
							if(bundle.getBoolean(SAVE_CONFIRM)) {
								builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int id) {
										dialog.dismiss();
										// Save runs the full validation. If a check fails, a
										// warning replaces this dialog and the user stays on the
										// form.
										saveTeamDoc();
									}
								});
								
								builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int id) {
										dialog.dismiss();
										setResult(RESULT_CANCELED);
										finish();
									}
								});
							} else {
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int id) {
										dialog.dismiss();
									}
								});
								
							}
							
							break;
					}
					
					// Replaces any dialog already showing, so at most one is up at a time.
					if(dialog != null) {
						dialog.dismiss();
					}
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} else {
					Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
				}
			}
	//endregion
	
	//region Insert, Edit, Render, Updating
			private class FileDownloadTask extends AsyncTask<String, Void, Boolean> {
				/**
				 * Downloads an attachment URL to a local path on a background thread, then opens
				 * it if the screen is still active. It is also the only thing that removes its URL
				 * from downloadingUrls.
				 */
				private String url, filePath;
				
				FileDownloadTask() {
				}
				
				@Override
				protected void onPreExecute() {
					showProgressIndicator();
					super.onPreExecute();
				}
				
				@Override
				protected void onPostExecute(Boolean loadSuccess) {
					// Paused and not finishing: the URL and progress indicator are cleared but the
					// file is not opened. Paused and finishing: it returns without clearing
					// either.
					if(!isResumed && !isFinishing()) {
						downloadingUrls.remove(url);
						hideProgressIndicator();
						return;
					}
					if(!isResumed)
						return;
					downloadingUrls.remove(url);
					hideProgressIndicator();
					// Opens the saved file by its type code, or shows a toast if the download or
					// copy failed.
					if(loadSuccess) {
						FileSystemHelper.openFile(filePath, FileSystemHelper.getFileTypeCode(filePath), EditTeamDocActivity.this);
					} else {
						ToastUtils.showToast( R.string.unable_to_load_file, EditTeamDocActivity.this, false);
					}
				}
				
				@Override
				protected Boolean doInBackground(String... params) {
					// Stored in fields because onPostExecute needs the URL to unlist it and the
					// path to open the file.
					url = params[0];
					filePath = params[1];
					// An empty URL or path gives false without a request, which leads to the
					// toast.
					if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(url))
						return false;
					try {
						Response<ResponseBody> response = null;
						// execute runs the call synchronously, which is allowed here because
						// doInBackground runs off the main thread.
						response = RequestManager.getInstance().getFileService(EditTeamDocActivity.this).downloadFile(url).execute();
						if(!response.isSuccessful()) {
							Logger.recordMessage(TAG, "FileLoaderAsyncTask : RetrofitError");
							return false;
						} else {
							if(response.body() != null) {
								InputStream is = null;
								is = response.body().byteStream();
								// The result is whatever copyStreamToFile reports for writing the
								// body to the path.
								if(FileSystemHelper.copyStreamToFile(is, filePath)) {
									return true;
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
					} catch(IOException ex) {
						return false;
					}
				}
			}
			
			/**
			 * Sends delete and update requests for the shared document. Each call is added to
			 * networkCalls before it is enqueued and removed in its callback. The activity field
			 * is only used to gate new requests and to get the service.
			 */
			public class TeamDocApiManager{
				private Activity activity;

				/**
				 * Set to this activity in onResume and to null in onPause. While it is null,
				 * isNetworkAvailable returns false, so no new delete or update request is
				 * started from a paused activity.
				 */
				public void setActivity(Activity activity) {
					this.activity = activity;
				}

				public void deleteTeamDoc() {
					Logger.logMessage(TAG, "deleteTeamDoc()");
					if(!isNetworkAvailable())
						return;
					showProgressIndicator();
					RequestManager.TeamDocumentApi teamDocumentApi = RequestManager.getInstance().getTeamDocService(activity);
					TeamDocDeleteIds teamDocDeleteIds = new TeamDocDeleteIds();
					teamDocDeleteIds.ids = new ArrayList<>();
					// The delete request carries a list holding only this document's id.
					teamDocDeleteIds.ids.add(teamDocument.id);

					Call<CommonResponse> call = teamDocumentApi.deleteDocuments(teamDocDeleteIds);
					networkCalls.add(call);
					call.enqueue( new Callback<CommonResponse>() {
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							// A failure clears the call and the progress indicator. A cancelled
							// call ends silently, and any other failure shows a deletion error
							// dialog.
							if(activity == null) {
								hideProgressIndicator();
								networkCalls.remove(call);
							}
							networkCalls.remove(call);
							Logger.logMessage(TAG, "deleteTeamDoc(): ERROR Case");
							hideProgressIndicator();
							if(call.isCanceled()) {
								return;
							}
							Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_signup_item_deletion_failed));
							showCustomDialog(DIALOG_WARNING, bundle);
						}

						@Override
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
							if(activity == null) {
								hideProgressIndicator();
								networkCalls.remove(call);
							}
							hideProgressIndicator();
							networkCalls.remove(call);
							Logger.logMessage(TAG, "deleteTeamDoc(): Success Case");
							// Status 200 in the body counts as deleted, and the activity finishes
							// with RESULT_OK. Another status shows the server's error message if
							// it sends one, and shows nothing otherwise.
							if(response!=null && response.isSuccessful()) {
								CommonResponse commonResponse = response.body();
								if(commonResponse != null){
									if(commonResponse.status == 200) {
										Logger.logMessage(TAG, "Team doc deleted");
										ToastUtils.showToast( R.string.team_document_deleted, EditTeamDocActivity.this, false);
										setResult(RESULT_OK);
										finish();
									} else {
										Logger.logMessage(TAG, "deleteTeamDoc(): Success Case: error case");
										if(commonResponse.error != null) {
											Logger.logMessage(TAG, "code = " + commonResponse.error.code);
											Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
											showMessageText(commonResponse.error.msg);
										}
									}
								}
							} else if(response!=null) {
								Logger.logMessage(TAG, "deleteTeamDoc(): Un-success Case: " + response.message());
								CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

								if(commonResponse!=null && commonResponse.error!=null) {
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								} else {
									showMessageRes(R.string.network_error);
								}
							} else {
								Logger.logMessage(TAG, "deleteTeamDoc(): Un-success Case");
								showMessageRes(R.string.network_error);
							}
						}
					});
				}

				/**
				 * Returns false without any message while the activity is paused. When the device
				 * is offline, it also resets isUpdating and the progress indicator and shows a
				 * dialog, so the failed attempt leaves no busy state behind.
				 */
				private boolean isNetworkAvailable() {
					if(activity == null)
						return false;
					if(!NetworkUtils.isConnected(activity)) {
						Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
						hideProgressIndicator();
						isUpdating = false;
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
						bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
						showCustomDialog(DIALOG_WARNING, bundle);
						return false;
					}
					return true;
				}

				/**
				 * This function is used to update TeamDoc details
				 * @param teamdocMap	The HashMap<String, String> consist of fields like teamId, id, title etc.
				 * @param file	The file object to upload it
				 */
				public void updateTeamDoc(final HashMap<String, String> teamdocMap, final File file) {
					Logger.logMessage(TAG, "updateTeamDoc()");
					if(!isNetworkAvailable())
						return;
					// isUpdating lets only one update run at a time. It is cleared in both
					// response handlers and in the no-network path of isNetworkAvailable.
					if(!isUpdating) {
						isUpdating = true;
						showProgressIndicator();
						RequestManager.TeamDocumentApi teamDocumentApi = RequestManager.getInstance().getTeamDocService(this.activity);
						// Without a new file, only the text fields are sent. Null values are
						// removed from the map first, so a missing teamId is simply left out.
						if(file == null) {
							Call<CommonResponse> call = teamDocumentApi.updateDocument(UiUtils.removeNullValues(teamdocMap));
							networkCalls.add(call);
							call.enqueue( new Callback<CommonResponse>() {
								@Override
								public void onFailure(Call<CommonResponse> call, Throwable t) {
									networkCalls.remove(call);
									handleUpdateFailure(call.isCanceled());
								}

								@Override
								public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
									networkCalls.remove(call);
									handleUpdateResponse(response, file);
								}
							});
						} else {
							// The upload part is named "image" for picture documents and
							// "attachment" for file documents.
							String partname = "image";
							if(docType == DOC_TYPE_FILE){
								partname = "attachment";
							}
							MultipartBody.Part part = FileSystemHelper.buildMultipartPart(partname, file);
							// If no part can be built from the file, the guard and indicator are
							// reset and nothing is sent or shown.
							if(part != null){
								Call<CommonResponse> call = teamDocumentApi.updateDocumentWithFiles(UiUtils.removeNullValues(teamdocMap), part);
								networkCalls.add(call);
								call.enqueue( new Callback<CommonResponse>() {
									@Override
									public void onFailure(Call<CommonResponse> call, Throwable t) {
										networkCalls.remove(call);
										handleUpdateFailure(call.isCanceled());
									}

									@Override
									public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
										networkCalls.remove(call);
										handleUpdateResponse(response, file);
									}
								});
							} else {
								isUpdating = false;
								hideProgressIndicator();
							}
						}
					}
				}

				/**
				 * Always clears the guard and indicator. A cancelled call stops there, and other
				 * failures show an update error dialog.
				 */
				private void handleUpdateFailure(boolean isCanceled) {
					if(activity == null) {
						hideProgressIndicator();
						isUpdating = false;
					}
					isUpdating = false;
					Logger.logMessage(TAG, "onUpdateFailure(): ERROR Case");
					hideProgressIndicator();
					if(isCanceled)
						return;
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_signup_item_update_of_event_failed));
					showCustomDialog(DIALOG_WARNING, bundle);
				}

				/**
				 * Clears the guard first, so the user can try to save again after any answer
				 * except the success case, which closes the screen.
				 */
				private void handleUpdateResponse(Response<CommonResponse> response,File file){
					if(activity == null) {
						hideProgressIndicator();
						isUpdating = false;
					}
					hideProgressIndicator();
					isUpdating = false;
					Logger.logMessage(TAG, "onUpdateSuccess(): Success Case");
					if(response!=null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if(commonResponse != null){
							// On success, deleteAttachment evicts the cached image for the current
							// path before the activity finishes with RESULT_OK.
							if(commonResponse.status == 200) {
								ToastUtils.showToast( R.string.team_document_updated, EditTeamDocActivity.this, false);
								deleteAttachment();
								setResult(RESULT_OK);
								finish();
							} else {
								Logger.logMessage(TAG, "onUpdateSuccess(): Success Case: error case");
								if(commonResponse.error != null) {
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
							}
						}
					} else{
						// A non-2xx response shows the server's parsed error message if there is
						// one, otherwise a generic network error text.
						hideProgressIndicator();
						if(response!=null) {
							Logger.logMessage(TAG, "onUpdateSuccess(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse!=null && commonResponse.error!=null) {
								Logger.logMessage(TAG, "code = " + commonResponse.error.code);
								Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
								showMessageText(commonResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(TAG, "onUpdateSuccess(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			}
			
			/**
			 * Created once and reused, so onResume and onPause always set and clear the activity
			 * on the same manager.
			 */
			private TeamDocApiManager getTeamDocApi(){
				if(teamDocApi == null){
					teamDocApi = new TeamDocApiManager();
				}
				return teamDocApi;
			}
	//endregion
	
	//region Getters with Lazy Initialization
			/**
			 *	Use this for lazy initialization of ImageLoader
			 */
			private ImageLoader getImageLoader() {
				// Uses the library's shared ImageLoader instance.
				if(imageLoader == null) {
					imageLoader = ImageLoader.getInstance();
				}
				return imageLoader;
			}
			
			/**
			 *	Use this for lazy initialization of DisplayImageOptions
			 */
			private DisplayImageOptions getDisplayOptions() {
				// Built once: the same color is shown while loading, for an empty URI and on
				// failure, and images are cached in memory and on disk as ARGB_8888 bitmaps.
				if(displayOptions == null) {
					DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
					builder.showImageOnLoading(R.color.ghost_white);
					builder.showImageForEmptyUri(R.color.ghost_white);
					builder.showImageOnFail(R.color.ghost_white);
					builder.cacheInMemory(true);
					builder.cacheOnDisk(true);
					builder.bitmapConfig(Bitmap.Config.ARGB_8888);
					displayOptions = builder.build();
				}
				return displayOptions;
			}
	//endregion
	
	//region Image Loading, Attachment helpers
			/**
			 * Pick an image from gallery
			 */
			private void pickImageFromGallery() {
				checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						// Opens a picker for any image type. onResume later reads the chosen Uri
						// from resultIntent.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_CODE_GALLERY);
					}
					@Override
					public void onDenied() {
					
					}
				});
			}
			
			/**
			 * 	This method is to create a file instance.
			 * @return	After creating a file instance returns the instance or null
			 */
			private File createImageFile() {
				// Asks FileSystemHelper for a temp file named "AttachedImage" with the "jpg"
				// extension. On null, the no-storage message is shown as a DIALOG_CANT_CREATE_FILE
				// dialog and null is returned to the caller.
				File file = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
				if(file != null)
					return file;
				
				Bundle b = new Bundle(2);
				b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				b.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
				showCustomDialog(DIALOG_CANT_CREATE_FILE, b);
				return null;
			}
			
			private void pickFile() {
				checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						Intent i = new Intent(EditTeamDocActivity.this, FilePickerActivity.class);
						// Only these extensions are passed to the picker as accepted types.
						ArrayList<String> filter = new ArrayList<String>();
						filter.add("pdf");
						filter.add("doc");
						filter.add("docx");
						filter.add("txt");
						filter.add("csv");
						filter.add("zip");
						filter.add("xls");
						filter.add("xlsx");
						i.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", filter);
						// The start folder is set to the external storage root only when storage
						// is mounted and permission is held. Otherwise the picker gets no starting
						// path.
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && FileSystemHelper.hasStoragePermission()) {
							File mPath = new File(Environment.getExternalStorageDirectory(), "");
							i.putExtra("FilePickerActivity#FILE_PATH", mPath.getPath());
						}
						startActivityForResult(i, REQUEST_PICK_FILE_PATH);
					}
					@Override
					public void onDenied() {
					
					}
				});
			}
	//endregion
	
	//region IO Methods, UI Helpers
			/**
			 *	Validate data and call method to save team doc
			 */
			private void saveTeamDoc() {
				Logger.logMessage(TAG, "onSaveButtonClicked()");
				// Checks run in order and stop at the first failure, each with its own warning.
				// The accessibility choice comes first, then the rules for the document kind, and
				// last the existence of a new file.
				UiUtils.hideKeyboardAndRestore(this, descriptionEditText);
				Bundle b = new Bundle(2);
				Resources resources = getResources();
				// Read for every kind, but only used as the title for picture and file documents.
				String description = descriptionEditText.getText().toString().trim();
				if(accessibilityGroup.getCheckedRadioButtonId() == -1) {
					b.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
					b.putString(DIALOG_MESSAGE, resources.getString(R.string.select_any_accessibility));
					showCustomDialog(DIALOG_WARNING, b);
					return;
				}
				
				String title = null;
				String webLink = null;
				
				// A web link needs a non-empty title and a link that matches Patterns.WEB_URL. For
				// example, "not a link" fails the last check and focus returns to the link box.
				if(docType == DOC_TYPE_WEBLINK) {
					EditText titleEdit = (EditText) findViewById(R.id.EditText_link_title);
					EditText webLinkEdit = (EditText) findViewById(R.id.EditText_weblink);
					
					title = titleEdit.getText().toString().trim();
					if(TextUtils.isEmpty(title)) {
						b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, getResources().getString(R.string.please_enter_web_link_title));
						showCustomDialog(DIALOG_WARNING, b);
						return;
					}
					
					webLink = webLinkEdit.getText().toString().trim();
					if(TextUtils.isEmpty(webLink)) {
						b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, getResources().getString(R.string.please_enter_web_link));
						showCustomDialog(DIALOG_WARNING, b);
						return;
					}
					
					if(!Patterns.WEB_URL.matcher(webLink).matches()) {
						b.putString(DIALOG_TITLE, getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, getString(R.string.please_enter_valid_url));
						showCustomDialog(DIALOG_WARNING, b);
						webLinkEdit.requestFocus();
						return;
					}
				} else {
					if(TextUtils.isEmpty(description)) {
						b.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, resources.getString(R.string.please_add_sort_description));
						showCustomDialog(DIALOG_WARNING, b);
						return;
					}
					
					// A new attachment must still have a path and a type. Without a new
					// attachment, only the fields are sent, and the server keeps the existing file
					// or image.
					if(isNewAttachment) {
						if(TextUtils.isEmpty(attachmentPath) || fileType == -1) {
							b.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
							b.putString(DIALOG_MESSAGE, resources.getString(R.string.please_add_attachment));
							showCustomDialog(DIALOG_WARNING, b);
							return;
						}
					}
				}
				
				HashMap<String,String> map = new HashMap<>();
				map.put("teamId", teamId);
				map.put("id",teamDocument.id);
				// Sent as the strings "true" or "false" according to which radio button is
				// checked.
				map.put("includeMembers", (accessibilityGroup.getCheckedRadioButtonId() == R.id.RadioButton_all_members) ? "true" : "false");
				
				// The "title" key carries the link title for web links and the description for the
				// other kinds.
				if(docType == DOC_TYPE_WEBLINK) {
					map.put("title", title);
					map.put("weblink", webLink);
				} else {
					map.put("title", description);
				}
				
				File file = null;
				if(isNewAttachment) {
					// The chosen file must still exist on disk. For example, a picked file that
					// was deleted before saving gets the storage message and nothing is sent.
					file = new File(attachmentPath);
					if(!file.exists()){
						b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
						showCustomDialog(DIALOG_WARNING, b);
						return;
					}
				}
				getTeamDocApi().updateTeamDoc(map, file);
			}
			
			/**
			 *	Render the last inserted attachment
			 */
			private void renderAttachment() {
				Logger.logLine(TAG, "renderAttachment()");
				
				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_attached_image_load);
				if(fileType == FILE_TYPE_IMAGE) {
					String lAttachmentPath = attachmentPath;
					if(!lAttachmentPath.contains("http://") && !attachmentPath.contains("https://") && !attachmentPath.contains("file://")) {
						lAttachmentPath = "file://" + attachmentPath;
					}
					// Evicts any cached copy under the same key, so a new picture written to a
					// path that was loaded before is not served from cache.
					try {
						DiskCache diskCache = getImageLoader().getDiskCache();
						if(diskCache != null) {
							DiskCacheUtils.removeFromCache(lAttachmentPath, diskCache);
						}
						final MemoryCache memoryCache = getImageLoader().getMemoryCache();
						if(memoryCache != null) {
							MemoryCacheUtils.removeFromCache(lAttachmentPath, memoryCache);
						}
					} catch(Exception e) {
						Logger.recordMessage(TAG, "renderAttachment(): " + e);
					}
					ImageViewAware imageViewAware = new ImageViewAware(attachedImageView, false);
					getImageLoader().displayImage(lAttachmentPath, imageViewAware, getDisplayOptions(), new ImageFailListener(this, imageViewAware) {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if(view !=null && view.getContext() != null) {
								if(loadedImage != null) {
									attachedImageView.setImageBitmap(loadedImage);
								}
								if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							if(view !=null && view.getContext() != null) {
								if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							super.onLoadingStarted(imageUri, view);
							if(view !=null && view.getContext() != null) {
								if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}
						}
					});
				} else {
					progressBar.setVisibility(View.GONE);
					// For other file types, a remote path is evicted from both caches before the
					// inherited loadImage draws the preview.
					if(attachmentPath.contains("http")) {
						try {
							DiskCache diskCache = getImageLoader().getDiskCache();
							if(diskCache != null) {
								DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
							}
							final MemoryCache memoryCache = getImageLoader().getMemoryCache();
							if(memoryCache != null) {
								MemoryCacheUtils.removeFromCache(attachmentPath, memoryCache);
							}
						} catch(Exception e) {
							Logger.recordMessage(TAG, "renderAttachment(): " + e);
						}
					}
					loadImage(this, attachedImageView, getImageLoader(), null, getDisplayOptions(), attachmentPath, false);
				}
			}
			
			/**
			 *	Show Attachment dialog to select between camera and gallery
			 */
			private void showAttachmentDialog() {
				// Any dialog already showing is closed before one of the pickers below opens.
				if(dialog != null) {
					dialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.edit_picture_via);
				
				Resources resources = getResources();
				// File documents go straight to the file picker, and picture documents go straight
				// to the gallery when the device has no camera. In those cases no choice dialog is
				// shown.
				if(docType == DOC_TYPE_FILE) {
					pickFile();
				} else if(docType == DOC_TYPE_IMAGE){
					if(!UiUtils.hasCamera(this)) {
						pickImageFromGallery();
						return;
					}
					
					// The choice dialog lists only Camera and Gallery.
					final CharSequence items[] = new String[] {
							resources.getString(R.string.camera),
							resources.getString(R.string.gallery),
					};
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The choice is matched by comparing the tapped label with the same
							// string resources used to build the list.
							if(items[which].equals(getResources().getString(R.string.camera))) {
								launchCamera();
							} else if(items[which].equals(getResources().getString(R.string.gallery))) {
								pickImageFromGallery();
							} else if(items[which].equals(getResources().getString(R.string.file))) {
								pickFile();
							}
						}
					});
					
					// Stored in the shared field so onPause or the next dialog can dismiss it.
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
	//endregion
}
