/*
 * Lets a user enter or edit the final score of a scheduled match and save or delete it on the
 * server. The score covers points for and against, a game result, an overtime flag, notes and an
 * optional score-sheet image. Match fields arrive through intent extras or saved state in
 * onCreate, or are fetched by ScoreRequester.loadViewSchedule when the screen is opened from the
 * live score screen; bindViews then wires the views to those fields. Camera and gallery picks are
 * only flagged in onActivityResult and turned into a local image file in onResume, which
 * updateAttachmentUI then displays. updateMatchScore validates the form into a request map and
 * hands it to the inner ScoreRequester, whose Retrofit callbacks act only while setActivity has
 * attached the activity; onResume and onActivityResult attach it and onPause detaches it. The
 * shared scoreSaving flag stops a second save or schedule load from starting while one is in
 * flight.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.TeamScore;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every field read in onCreate is written back in onSaveInstanceState under the same key, so a
 * recreated activity resumes with the same match data. A field added to that set needs a matching
 * put and get in both places.
 */
public class EditMatchScoresActivity extends BaseActivity
{
	private static final String TAG = "EditMatchScoresActivity";
	
	/**
	 * Keys are prefixed with TAG and serve both as intent extras from the caller and as
	 * saved-state keys. The points keys are also put on the result intent when a save succeeds.
	 */
	private static final String INTENT_EXTRA_KEY_TEAM_ID = TAG + "#TEAM_ID";
	private static final String INTENT_EXTRA_KEY_SCHEDULE_ID = TAG + "#SCHEDULE_ID";
	private static final String INTENT_EXTRA_KEY_SCORE_ID = TAG + "#SCORE_ID";
	private static final String INTENT_EXTRA_KEY_MATCH_DATE = TAG + "#MATCH_DATE";
	private static final String INTENT_EXTRA_KEY_OPPONENT_TEAM_NAME = TAG + "#OPPONENT_TEAM_NAME";
	private static final String INTENT_EXTRA_KEY_POINTS_SCORED = TAG + "#POINTS_SCORED";
	private static final String INTENT_EXTRA_KEY_POINTS_LOST = TAG + "#POINTS_LOST";
	private static final String INTENT_EXTRA_KEY_MATCH_NOTES = TAG + "#MATCH_NOTES";
	private static final String INTENT_EXTRA_KEY_SCHEDULE_TYPE = TAG + "#SCHEDULE_TYPE";
	private static final String INTENT_EXTRA_KEY_HOME_TEAM_NAME = TAG + "#HOME_TEAM_NAME";
	private static final String INTENT_EXTRA_KEY_ATTACHED_IMAGE_URL = TAG + "#ATTACHED_IMAGE_URL";
	private static final String INTENT_EXTRA_KEY_OVERTIME = TAG + "#OVERTIME";
	private static final String INTENT_EXTRA_KEY_COMING_FROM_LIVE_SCORE_SCREEN = TAG + "#COMING_FROM_LIVE_SCORE_SCREEN";
	private static final String INTENT_EXTRA_KEY_GAME_RESULT = TAG + "#GAME_RESULT";
	private static final String INTENT_EXTRA_KEY_PRIVILEGE = TAG + "#PRIVILEGE";
	
	/**
	 * showCustomDialog refuses a bundle that lacks either of these two keys, so every caller fills
	 * both.
	 */
	private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
	
	/**
	 * Dialog ids pick the button set in showCustomDialog's switch; an id with no case there gets a
	 * dialog with title and message but no buttons.
	 */
	private static final int DIALOG_CUSTOM_DIALOG = 1;
	private static final int DIALOG_REMOVE_IMAGE = 11;
	private static final int DIALOG_NO_SDCARD_IN_DEVICE = 12;
	private static final int DIALOG_DELETE_ITEM = 68;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * camera capture from a gallery pick.
	 */
	private static final int GET_PHOTO_FROM_CAMERA = 1;
	private static final int GET_PHOTO_FROM_GALLERY = 2;
	
	private String teamId;
	private String scheduleId;
	private String matchDate;
	private String opponentTeamName;
	private String matchNotes;
	private String scheduleType;
	private String homeTeamName;
	private String attachedImageUrl;
	/**
	 * Holds the remote URL the screen opened with, set in bindViews, so that after a new image
	 * uploads handleUpdateSuccess can evict that URL from the image loader caches.
	 */
	private String pendingPreviewUrl;
	private String scoreId;
	private boolean overtime;
	private boolean comingFromLiveScore;
	
	private EditMatchScoresActivity activityContext;
	
	private EditMatchScoresActivity.ScoreRequester scoreRequester;
	/**
	 * Set true at the start of a save or a schedule load and cleared on every early return and in
	 * every callback path that runs while attached, so repeated taps cannot send duplicate
	 * requests.
	 */
	private boolean scoreSaving = false;
	
	/**
	 * -1 means no value: it is the default when the extra or saved state lacks the key, and the
	 * text watchers set it to -1 when the field is emptied.
	 */
	private int pointsScored;
	private int pointsLost;
	
	private EditText editPointsScored;
	private EditText editPointsLost;
	/**
	 * True only while the user drags the matching seek bar; onProgressChanged copies progress into
	 * the text field only then.
	 */
	private boolean seekingScoredPoints;
	private boolean seekingLostPoints;
	private EditText editNotes;
	/**
	 * 0 awaiting, 1 won, 2 lost, 3 tie; the same mapping is used when reading the radio group in
	 * updateMatchScore and when pre-checking a button in bindViews.
	 */
	private byte gameResult;
	private CheckBox overtimeCheckBox;
	private ProgressBar imageLoadProgress;
	private Button attachmentButton;
	private ImageView attachedImageView;
	private FrameLayout attachedImageContainer;
	/**
	 * cameraCaptured and galleryPicked are set in onActivityResult and consumed and reset in
	 * onResume, which does the actual file work after the activity is back in the foreground.
	 */
	private boolean cameraCaptured;
	private boolean newImagePicked;
	/**
	 * True only for camera captures, so only those images are copied to the device gallery after a
	 * successful save.
	 */
	private boolean saveImageToStorage;
	private boolean galleryPicked;
	
	/**
	 * The data intent from the last onActivityResult; onResume reads the picked image's Uri from
	 * it when galleryPicked is set.
	 */
	private Intent resultIntent;
	
	/**
	 * The one dialog this screen tracks; showCustomDialog and showImageUploadOptions dismiss it
	 * before creating a new one, and onPause dismisses it.
	 */
	private AlertDialog activeDialog;
	private int privilege;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	
	/**
	 * Fills the views from the current fields and attaches all listeners. It runs from onCreate
	 * and again after loadViewSchedule succeeds, so it must tolerate fields loaded from the server
	 * as well as from the intent.
	 */
	private void bindViews()
	{
		Logger.logMessage(TAG, "bindViews()");
		
		editPointsScored = (EditText) findViewById(R.id.EditText_points_scored);
		editPointsLost = (EditText)findViewById(R.id.EditText_points_lose);
		editNotes = (EditText)findViewById(R.id.EditText_note_text);
		
		imageLoadProgress = (ProgressBar)findViewById(R.id.ProgressBar_image_load);
		
		Button deleteButton = (Button)findViewById(R.id.Button_delete_match_score);
		
		overtimeCheckBox = (CheckBox) findViewById(R.id.CheckBox_overtime);
		overtimeCheckBox.setChecked(overtime);
		
		editNotes.setText(matchNotes);

		final Button saveButton = (Button)findViewById(R.id.Button_save_match_score);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateMatchScore();
			}
		});
		
		View rootView = findViewById(R.id.root_view_match_score_entry);
		rootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Any touch on the background hides the keyboard; returning false lets the touch
				// continue to the touched view.
				UiUtils.hideKeyboardAndRestore(EditMatchScoresActivity.this, editPointsScored);
				return false;
			}
		});
		
		attachmentButton = (Button)findViewById(R.id.Button_attachment);
		attachmentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showImageUploadOptions();
			}
		});
		
		// Delete is offered only for an existing score, that is a non-empty scoreId, and when
		// privilege has the 4194304 bit. onCreateOptionsMenu applies the same test to the menu
		// item.
		if(!TextUtils.isEmpty(scoreId) && Person.hasPrivilege(privilege, 4194304))
		{
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_match_score));
					showCustomDialog(DIALOG_DELETE_ITEM, bundle);
				}
			});
		}
		else
		{
			deleteButton.setVisibility(View.GONE);
		}
		
		attachedImageContainer = (FrameLayout) findViewById(R.id.FrameLayout_attached_img_container);
		attachedImageView = (ImageView) findViewById(R.id.ImageView_attached_img);
		attachedImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the preview opens the full-size image only when an attachment is set;
				// after a removal attachedImageUrl is null and the tap does nothing.
				if(attachedImageUrl != null)
					UiUtils.showFullImageScreen(activityContext, attachedImageUrl);
			}
		});
		
		UiUtils.hideKeyboardAndRestore(this, editPointsScored);
		
		updateAttachmentUI();
		
		// For a result of 0 the awaiting button is checked only when editing an existing score. A
		// new entry starts with no button checked, so updateMatchScore's default branch makes the
		// user choose a result.
		switch (gameResult)
		{
			case 0:
				if(scoreId != null)
					((RadioButton)findViewById(R.id.RadioButton_awaiting)).setChecked(true);
				break;
				
			case 1:
				((RadioButton)findViewById(R.id.RadioButton_won)).setChecked(true);
				break;
				
			case 2:
				((RadioButton)findViewById(R.id.RadioButton_lost)).setChecked(true);
				break;
				
			case 3:
				((RadioButton)findViewById(R.id.RadioButton_tie)).setChecked(true);
				break;
		}
		
		// Seek bar
		
		final SeekBar scoredSeekBar = (SeekBar)findViewById(R.id.SeekBar_points_scored);
		// Dragging sets pointsScored and the text field live; releasing writes the final progress
		// once more. While seekingScoredPoints is true the keyboard stays hidden.
		scoredSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				seekingScoredPoints = false;
				pointsScored = seekBar.getProgress();
				editPointsScored.setText("" + pointsScored);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				seekingScoredPoints = true;
				UiUtils.hideKeyboardAndRestore(activityContext, editPointsScored);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// setProgress calls from the text watcher also fire onProgressChanged. This guard
				// keeps those calls from writing back into the text field, which would retrigger
				// the watcher and move the cursor while typing.
				if(seekingScoredPoints)
				{
					pointsScored = progress;
					editPointsScored.setText("" + progress);
				}
			}
		});
		
		// The tint is applied to the bar's progress drawable, so only the filled part takes the
		// accent color.
		scoredSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.accent_color), PorterDuff.Mode.SRC_IN);
		
		final SeekBar lostSeekBar = (SeekBar)findViewById(R.id.SeekBar_points_lose);
		lostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				seekingLostPoints = false;
				pointsLost = seekBar.getProgress();
				editPointsLost.setText("" + pointsLost);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				seekingLostPoints = true;
				UiUtils.hideKeyboardAndRestore(activityContext, editPointsScored);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(seekingLostPoints)
				{
					pointsLost = progress;
					editPointsLost.setText("" + progress);
				}
			}
		});
		
		lostSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.accent_color), PorterDuff.Mode.SRC_IN);
		
		// Both values must be known before the fields are filled. A seek bar cannot show more than
		// its max, so with a max of 100 a stored score of 150 shows 150 in the text field but sets
		// the bar to 100.
		if(pointsScored != -1 && pointsLost != -1)
		{
			editPointsScored.setText("" + pointsScored);
			editPointsLost.setText("" + pointsLost);
			
			scoredSeekBar.setProgress(pointsScored > scoredSeekBar.getMax() ? scoredSeekBar.getMax() : pointsScored);
			lostSeekBar.setProgress(pointsLost > lostSeekBar.getMax() ? lostSeekBar.getMax() : pointsLost);
		}
		
		editPointsScored.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String val = s.toString();
				int pvalue = 0;
				
				if(TextUtils.isEmpty(val))
				{
					// An empty field means no value, so pointsScored goes back to -1 and the bar
					// to 0.
					pointsScored = -1;
					scoredSeekBar.setProgress(0);
				}
				else
				{
					try
					{
						pvalue = Integer.parseInt(val);
						pointsScored = pvalue;
					}
					catch(Exception e)
					{
						Logger.recordMessage(TAG, "mEditText_points_scored: parseInt " + e);
					}
					
					scoredSeekBar.setProgress(
							pvalue > scoredSeekBar.getMax()
							? scoredSeekBar.getMax()
							: pvalue);
				}
			}
		});
		
		// Same handling as the scored field: an empty field sets pointsLost to -1, text that fails
		// to parse leaves it unchanged, and the bar is clamped to its max.
		editPointsLost.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String val = s.toString();
				int pvalue = 0;
				
				if(TextUtils.isEmpty(val))
				{
					pointsLost = -1;
					lostSeekBar.setProgress(0);
				}
				else
				{
					try
					{
						pvalue = Integer.parseInt(val);
						pointsLost = pvalue;
					}
					catch(Exception e)
					{
						Logger.recordMessage(TAG, "mEditText_points_lose: parseInt " + e);
					}
					
					lostSeekBar.setProgress(
							pvalue > lostSeekBar.getMax()
							? lostSeekBar.getMax()
							: pvalue);
				}
			}
		});
		
		editPointsScored.requestFocus();
		
		if(attachedImageUrl != null && (attachedImageUrl.contains("http://") || attachedImageUrl.contains("https://")))
			pendingPreviewUrl = attachedImageUrl;
	}
	
	/**
	 * Asks for camera permission and then storage permission before launching the capture intent.
	 * Denying either one ends the flow with no further action.
	 */
	private void launchCamera()
	{
		checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera,
			R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new BaseActivity.PermissionCallback()
			{
				@Override
				public void onGranted()
				{
					checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
						R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback()
						{
							@Override
							public void onGranted()
							{
								final Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The capture is written into the temp file from createImageFile.
								// When that returns null, a dialog has already been shown and the
								// camera is not started.
								File file = createImageFile();
								
								if(file != null)
								{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									{
										Uri photoURI = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file);
										takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
									}
									else
									{
										takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
									}
									
									// The picture itself is not read here; onActivityResult only
									// sets cameraCaptured, and onResume processes the file.
									startActivityForResult(takePictureFromCameraIntent, GET_PHOTO_FROM_CAMERA);
								}
							}
							
							@Override
							public void onDenied()
							{

							}
						}
					);
				}
				
				@Override
				public void onDenied()
				{

				}
			}
		);
	}
	
	/**
	 * Dismisses the tracked dialog without clearing the reference; a later showCustomDialog
	 * dismisses it again before replacing it.
	 */
	private void dismissActiveDialog()
	{
		Logger.logLine(TAG, "dismissActiveDialog()");
		if(activeDialog != null)
			activeDialog.dismiss();
	}
	
	/**
	 * Lazily fetches the image loader singleton once and keeps it for cache access and display.
	 */
	private ImageLoader getImageLoader()
	{
		if(imageLoader == null)
			imageLoader = ImageLoader.getInstance();
		
		return imageLoader;
	}
	
	/**
	 * Built once and reused. The same placeholder drawable shows while loading, for an empty URI
	 * and on failure, and the loaded image is cached in memory and on disk.
	 */
	private DisplayImageOptions getImageOptions()
	{
		if(imageOptions == null)
		{
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_picture);
			builder.showImageForEmptyUri(R.drawable.ic_action_picture);
			builder.showImageOnFail(R.drawable.ic_action_picture);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			
			imageOptions = builder.build();
		}
		
		return imageOptions;
	}
	
	/**
	 * Returns the requester, creating one only if onCreate has not yet set it. A requester created
	 * here has no activity until setActivity is called, and its methods return early until then.
	 */
	private EditMatchScoresActivity.ScoreRequester getScoreRequester()
	{
		if(scoreRequester == null)
			scoreRequester = new EditMatchScoresActivity.ScoreRequester();
		
		return scoreRequester;
	}
	
	/**
	 * Needs storage permission before opening the picker. The result comes back under
	 * GET_PHOTO_FROM_GALLERY, and onResume copies the chosen image into the temp file.
	 */
	private void pickImageFromGallery()
	{
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage,
			R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback()
			{
				@Override
				public void onGranted()
				{
					final Intent pickImageFromGalleryIntent = new Intent(Intent.ACTION_PICK);
					pickImageFromGalleryIntent.setType("image/*");
					startActivityForResult(pickImageFromGalleryIntent, GET_PHOTO_FROM_GALLERY);
				}
				
				@Override
				public void onDenied()
				{

				}
			}
		);
	}
	
	/**
	 * Returns the temp file named from "AttachedImage" and "jpg" from FileSystemHelper. On null it
	 * shows the no-SD-card dialog and returns null, so callers only check for null and need not
	 * show their own error.
	 */
	private File createImageFile()
	{
		File imageFile = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
		
		if(imageFile != null)
		{
			return imageFile;
		}
		else
		{
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
			showCustomDialog(DIALOG_NO_SDCARD_IN_DEVICE, bundle);
			return null;
		}
	}
	
	// Action bar
	private void initActionBarItems()
	{
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds and shows a dialog from a bundle holding DIALOG_TITLE and DIALOG_MESSAGE; if either
	 * key is missing it logs and shows nothing. The dialog id selects the buttons, and the delete
	 * and remove-image ids carry yes/no actions.
	 */
	private void showCustomDialog(int customDialogId, Bundle args)
	{
		if(args == null || !args.containsKey(DIALOG_TITLE) || !args.containsKey(DIALOG_MESSAGE))
		{
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// A fresh search key press is consumed so it cannot act while the dialog is open;
				// repeats and other keys pass through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					// Don't perform any action
					return true;
				}
				return false;
			}
		});

		builder.setTitle(args.getString(DIALOG_TITLE));
		builder.setMessage(args.getString(DIALOG_MESSAGE));

		switch (customDialogId)
		{
			case DIALOG_CUSTOM_DIALOG:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						activeDialog.dismiss();
					}
				});
				break;
				
			case DIALOG_DELETE_ITEM:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						activeDialog.dismiss();
						getScoreRequester().deleteMatchScore();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						activeDialog.dismiss();
					}
				});
				break;
				
			case DIALOG_REMOVE_IMAGE:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						activeDialog.dismiss();
						// Removing the image clears the URL; updateAttachmentUI then hides the
						// container, and the next save sends removeAttachment because the
						// container is GONE.
						attachedImageUrl = null;
						updateAttachmentUI();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						activeDialog.dismiss();
					}
				});
				break;
				
			case DIALOG_NO_SDCARD_IN_DEVICE:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						activeDialog.dismiss();
					}
				});
				break;
		}

		// Any dialog still showing is dismissed before the reference is replaced, so at most one
		// tracked dialog is on screen.
		if (activeDialog != null)
			activeDialog.dismiss();
		
		activeDialog = builder.create();
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}
	
	/**
	 * Offers camera and/or gallery, plus view and remove when an image is attached. The camera
	 * entry appears only if the device has a camera.
	 */
	private void showImageUploadOptions()
	{
		Logger.logLine(TAG, "showImageUploadOptions()");
		
		if(activeDialog != null)
			activeDialog.dismiss();
		
		final CharSequence[] items;
		
		Resources res = getResources();
		if(attachedImageUrl != null)
		{
			if(!UiUtils.hasCamera(this))
			{
				items = new String[]
				{
					res.getString(R.string.gallery), res.getString(R.string.view_image), res.getString(R.string.remove_image)
				};
			}
			else
			{
	            items = new String[]
            	{
            		res.getString(R.string.camera), res.getString(R.string.gallery),
            		res.getString(R.string.view_image), res.getString(R.string.remove_image)
            	};
			}
		}
		else
		{
			if(!UiUtils.hasCamera(this))
			{
				items = new String[]
				{
					res.getString(R.string.gallery)
				};
			}
			else
			{
	            items = new String[]
            	{
            		res.getString(R.string.camera), res.getString(R.string.gallery)
            	};
			}
		}
		
		// With no camera and no current image, gallery is the only choice, so the picker opens
		// directly instead of showing a one-item list.
		if(!UiUtils.hasCamera(this) && items.length == 1 && items[0].equals(res.getString(R.string.gallery)))
		{
			pickImageFromGallery();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);
        builder.setItems(items, new DialogInterface.OnClickListener()
		{
		    @Override
			public void onClick(DialogInterface dialog, int item)
		    {
		    	dialog.dismiss();
		        // The tapped entry is matched by its label string rather than its position,
		        // because positions shift depending on which entries were added; each label must
		        // stay distinct.
		        if(items[item].equals(getResources().getString(R.string.camera)))
		        {
		        	launchCamera();
		        }
		        else if(items[item].equals(getResources().getString(R.string.gallery)))
		        {
		        	pickImageFromGallery();
		        }
		        else if(items[item].equals(getResources().getString(R.string.remove_image)))
		        {
		        	Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_image));
					showCustomDialog(DIALOG_REMOVE_IMAGE, bundle);
		        }
		        else if(items[item].equals(getResources().getString(R.string.view_image)))
		        {
		        	UiUtils.showFullImageScreen(activityContext, attachedImageUrl);
		        }
		    }
		});
        
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}
	
	/**
	 * Shows the attachment preview when attachedImageUrl is set, otherwise slides the container
	 * away and resets the button text. Whether the container is visible later decides the
	 * empty-points check and the removeAttachment flag in updateMatchScore.
	 */
	private void updateAttachmentUI()
	{
		Logger.logLine(TAG, "updateAttachmentUI()");
		
		if(attachedImageUrl != null)
		{
			attachmentButton.setText(R.string.update_score_sheet_image);
			
			attachedImageContainer.setVisibility(View.VISIBLE);
			
			if(!attachedImageUrl.contains("http://") && !attachedImageUrl.contains("https://") && !attachedImageUrl.contains("file://"))
				attachedImageUrl = "file://" + attachedImageUrl;
			
			try
			{
				// Evicting the URI from both caches before display forces a reload. A new picture
				// written to the same temp path would otherwise show the previously cached bitmap.
				DiskCache diskCache = getImageLoader().getDiskCache();
				
				if(diskCache != null)
					DiskCacheUtils.removeFromCache(attachedImageUrl, diskCache);
				
				MemoryCache memoryCache = getImageLoader().getMemoryCache();
				
				if(memoryCache != null)
					MemoryCacheUtils.removeFromCache(attachedImageUrl, memoryCache);
			}
			catch(Exception e)
			{
				Logger.recordMessage(TAG, "updateAttachmentUI(): " + e);
			}
			
			// The progress bar is captured once so the callbacks can hide it on completion,
			// failure or cancellation alike.
			final ProgressBar progressBar = imageLoadProgress;
			ImageViewAware imageViewAware = new ImageViewAware(attachedImageView, false);
			
			getImageLoader().displayImage(attachedImageUrl, imageViewAware, getImageOptions(), new ImageFailListener(activityContext, imageViewAware)
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// The callbacks return early if the view has lost its context.
					if(view == null || view.getContext() == null)
						return;
					
					if(progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					super.onLoadingFailed(imageUri, view, failReason);
					
					if(view == null || view.getContext() == null)
						return;
					
					if(progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					super.onLoadingCancelled(imageUri, view);
					
					if(view == null || view.getContext() == null)
						return;
					
					if(progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		}
		else
		{
			// With no image the container is slid out of view, which updateMatchScore reads as a
			// request to remove the attachment.
			attachmentButton.setText(R.string.add_score_sheet_image);
			UiUtils.toggleSlideTop(activityContext, attachedImageContainer, false);
		}
	}
	
	/**
	 * Validates the form, builds the request map and passes it to ScoreRequester.updateMatchScore.
	 * Every validation failure shows a dialog and clears scoreSaving before returning, so the user
	 * can correct the form and try again.
	 */
	private void updateMatchScore()
	{
		if(scoreSaving)
			return;
		
		scoreSaving = true;
		
		Logger.logMessage(TAG, "updateMatchScore()");
		
		UiUtils.hideKeyboardAndRestore(this, editPointsScored);
		
		String scored = editPointsScored.getText().toString().trim();
		String lost = editPointsLost.getText().toString().trim();
		String notes = editNotes.getText().toString().trim();
		
		// Points may be blank only when an image is shown and both fields are empty. For example,
		// with the image visible, scored "10" and lost empty still fails on the lost-points check.
		// Without an image, both fields are required.
		if(attachedImageContainer.getVisibility() != View.GONE && TextUtils.isEmpty(scored) && TextUtils.isEmpty(lost))
		{
			// Points may be left empty while a score sheet image is shown
		}
		else if(TextUtils.isEmpty(scored))
		{
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_points_scored));
			showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
			scoreSaving = false;
			return;
		}
		else if(TextUtils.isEmpty(lost))
		{
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_points_lose));
			showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
			scoreSaving = false;
			return;
		}
		
		HashMap<String, String> options = new HashMap<>();
		
		// The checked radio button maps to a gameResult string of 1 won, 2 lost, 3 tie or 0
		// awaiting. With no button checked, the save stops and the user is asked to pick one.
		switch (((RadioGroup)findViewById(R.id.RadioGroup_game_result)).getCheckedRadioButtonId())
		{
		case R.id.RadioButton_won:
			options.put("gameResult", "1");
			break;
			
		case R.id.RadioButton_lost:
			options.put("gameResult", "2");
			break;
			
		case R.id.RadioButton_tie:
			options.put("gameResult", "3");
			break;
			
		case R.id.RadioButton_awaiting:
			options.put("gameResult", "0");
			break;
			
		default:
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.select_game_result));
			showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
			scoreSaving = false;
			return;
		}

		options.put("teamId", teamId);
		
		// A score id is sent only for an existing score; without it the request carries no score
		// to update.
		if(!TextUtils.isEmpty(scoreId))
			options.put("scoreId", scoreId);
		
		options.put("scheduleId", scheduleId);
		options.put("scheduleType", scheduleType);
		options.put("date", matchDate);
		options.put("opponentTeamName", opponentTeamName);
		
		// Points are sent only as a pair. In the image-only case both are left out of the request.
		if(!TextUtils.isEmpty(scored) && !TextUtils.isEmpty(lost))
		{
			options.put("pointsScored", scored);
			options.put("pointsLost", lost);
		}
		
		options.put("notes", notes);
		
		// A hidden container means no image is kept, so the server is asked to drop any stored
		// attachment.
		if(attachedImageContainer.getVisibility() == View.GONE)
			options.put("removeAttachment", "true");
		
		// Appending an empty string sends the checkbox state as "true" or "false".
		options.put("overtime", overtimeCheckBox.isChecked() + "");
		
		getScoreRequester().updateMatchScore(options);
	}
	
	/**
	 * Records only which picker returned a result and keeps the data intent; the file work waits
	 * for onResume. The requester is reattached here because this callback runs before onResume,
	 * while the activity is still detached from onPause.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.logMessage(TAG, "onActivityResult()");
		
		activityContext = this;
		resultIntent = data;
		
		// Set dependencies in case event occur after Activity Resume
		getScoreRequester().setActivity(this);
		
		if(activityContext != null)
		{
			// Hide any progress indicator
			hideProgressIndicator();
			
			// A cancelled capture or pick leaves both flags false, so onResume changes nothing and
			// the current attachment is kept.
			if(requestCode == GET_PHOTO_FROM_CAMERA && resultCode == RESULT_OK)
			{
				cameraCaptured = true;
			}
			else if(requestCode == GET_PHOTO_FROM_GALLERY && resultCode == RESULT_OK)
			{
				galleryPicked = true;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Restores match data from the launch intent on first creation, or from saved state after
	 * recreation, using the same keys and defaults. It then creates and attaches the requester
	 * before binding views, so listeners set in bindViews can reach it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.logMessage(TAG, "onCreate()");

		setContentView(R.layout.activity_manage_match_score_entry);
		
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			if(intent != null && intent.getExtras() != null)
			{
				Bundle bundle = intent.getExtras();
				
				teamId = bundle.getString(INTENT_EXTRA_KEY_TEAM_ID);
				scoreId = bundle.getString(INTENT_EXTRA_KEY_SCORE_ID);
				scheduleId = bundle.getString(INTENT_EXTRA_KEY_SCHEDULE_ID);
				matchDate = bundle.getString(INTENT_EXTRA_KEY_MATCH_DATE);
				opponentTeamName = bundle.getString(INTENT_EXTRA_KEY_OPPONENT_TEAM_NAME);
				// -1 marks points as unknown when the caller sent none, so bindViews leaves the
				// fields and bars empty.
				pointsScored = bundle.getInt(INTENT_EXTRA_KEY_POINTS_SCORED, -1);
				pointsLost = bundle.getInt(INTENT_EXTRA_KEY_POINTS_LOST, -1);
				matchNotes = bundle.getString(INTENT_EXTRA_KEY_MATCH_NOTES);
				
				scheduleType = bundle.getString(INTENT_EXTRA_KEY_SCHEDULE_TYPE);
				homeTeamName = bundle.getString(INTENT_EXTRA_KEY_HOME_TEAM_NAME);
				attachedImageUrl = bundle.getString(INTENT_EXTRA_KEY_ATTACHED_IMAGE_URL);
				overtime = bundle.getBoolean(INTENT_EXTRA_KEY_OVERTIME);
				comingFromLiveScore = bundle.getBoolean(INTENT_EXTRA_KEY_COMING_FROM_LIVE_SCORE_SCREEN);
				gameResult = bundle.getByte(INTENT_EXTRA_KEY_GAME_RESULT);
				
				privilege = bundle.getInt(INTENT_EXTRA_KEY_PRIVILEGE);
			}
		}
		else
		{
			teamId = savedInstanceState.getString(INTENT_EXTRA_KEY_TEAM_ID);
			scoreId = savedInstanceState.getString(INTENT_EXTRA_KEY_SCORE_ID);
			scheduleId = savedInstanceState.getString(INTENT_EXTRA_KEY_SCHEDULE_ID);
			matchDate = savedInstanceState.getString(INTENT_EXTRA_KEY_MATCH_DATE);
			opponentTeamName = savedInstanceState.getString(INTENT_EXTRA_KEY_OPPONENT_TEAM_NAME);
			pointsScored = savedInstanceState.getInt(INTENT_EXTRA_KEY_POINTS_SCORED, -1);
			pointsLost = savedInstanceState.getInt(INTENT_EXTRA_KEY_POINTS_LOST, -1);
			matchNotes = savedInstanceState.getString(INTENT_EXTRA_KEY_MATCH_NOTES);
			
			scheduleType = savedInstanceState.getString(INTENT_EXTRA_KEY_SCHEDULE_TYPE);
			homeTeamName = savedInstanceState.getString(INTENT_EXTRA_KEY_HOME_TEAM_NAME);
			attachedImageUrl = savedInstanceState.getString(INTENT_EXTRA_KEY_ATTACHED_IMAGE_URL);
			overtime = savedInstanceState.getBoolean(INTENT_EXTRA_KEY_OVERTIME);
			comingFromLiveScore = savedInstanceState.getBoolean(INTENT_EXTRA_KEY_COMING_FROM_LIVE_SCORE_SCREEN);
			gameResult = savedInstanceState.getByte(INTENT_EXTRA_KEY_GAME_RESULT);
			
			privilege = savedInstanceState.getInt(INTENT_EXTRA_KEY_PRIVILEGE);
		}
		
		activityContext = this;
		scoreRequester = new EditMatchScoresActivity.ScoreRequester();
		scoreRequester.setActivity(this);
		
		Logger.logMessage(TAG, "onCreate(): mPrivilege = " + privilege + ", mPointsScored = "
				+ pointsScored + ", mPointsLose = " + pointsLost);
		
		// The flag is cleared before the load starts so it is saved as false. A recreated activity
		// then keeps the data it already has instead of fetching the schedule again.
		if(comingFromLiveScore)
		{
			comingFromLiveScore = false;
			getScoreRequester().loadViewSchedule();
		}
		
		// Bind views
		bindViews();
		
		initActionBarItems();
	}

	/**
	 * The delete item is made visible only under the same score-id and privilege test that
	 * bindViews uses for the delete button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		
		menu.clear();
		
		getMenuInflater().inflate(R.menu.edit_match_score_menu_item, menu);
		
		if(!TextUtils.isEmpty(scoreId) && Person.hasPrivilege(privilege, 4194304))
			menu.findItem(R.id.menu_delete).setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		Logger.logMessage(TAG, "onDestroy()");
		
		// The shared rest adapter in RequestManager is reset when this screen is destroyed.
		RequestManager.getInstance().resetRestAdapter();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/*
		 * disabling the search key and the long press of the menu key
		 */
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			// Do nothing
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			//consume
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Up finishes without saving; save and delete go through the same paths as the on-screen
	 * buttons, and every item then falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_save:
				updateMatchScore();
				break;
			case R.id.menu_delete:
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_match_score));
				showCustomDialog(DIALOG_DELETE_ITEM, bundle);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Detaching the requester makes callbacks that arrive while paused skip their UI work; only
	 * the cleanup branch runs, hiding progress and clearing state.
	 */
	@Override
	public void onPause()
	{
		Logger.logMessage(TAG, "onPause()");
		
		getScoreRequester().setActivity(null);
		dismissActiveDialog();
		
		super.onPause();
	}

	/**
	 * Reattaches the requester and then turns a flagged capture or pick into a processed local
	 * file, marks it as newly picked and refreshes the preview.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Logger.logMessage(TAG, "onResume()");
		
		getScoreRequester().setActivity(this);
		
		if(cameraCaptured)
		{
			cameraCaptured = false;
			saveImageToStorage = true;
			
			// The camera wrote its output to the file from createImageFile in launchCamera; the
			// file is fetched again here, processed with MediaUtils and its path becomes the
			// attachment.
			File imageFile = createImageFile();
			
			if(imageFile != null)
			{
				MediaUtils.processImage(imageFile, activityContext);
				attachedImageUrl = imageFile.getPath();
			}
			else
				attachedImageUrl = null;
			
			newImagePicked = true;
			updateAttachmentUI();
		}
		else if(galleryPicked)
		{
			// Gallery images are already on the device, so saveImageToStorage is cleared and no
			// copy is made after saving.
			galleryPicked = false;
			saveImageToStorage = false;
			
			// The picked image's Uri comes from the data intent kept in onActivityResult; a
			// missing Uri clears the attachment.
			Uri selectedImage = resultIntent.getData();
			
			if(selectedImage != null)
			{
				try
				{
					File imageFile = createImageFile();
					
					if(imageFile != null)
					{
						// The content stream is copied into the app's temp file so the upload and
						// preview work from a plain file path. If opening or copying fails, the
						// attachment is cleared and the preview hidden.
						FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(selectedImage), imageFile.getPath());
						MediaUtils.processImage(imageFile, activityContext);
						attachedImageUrl = imageFile.getPath();
					}
					else
						attachedImageUrl = null;
				}
				catch(FileNotFoundException fEx)
				{
					Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + fEx.getMessage());
					attachedImageUrl = null;
				}
				catch(Exception ex)
				{
					Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + ex.getMessage());
					attachedImageUrl = null;
				}
			}
			else
				attachedImageUrl = null;
			
			newImagePicked = true;
			updateAttachmentUI();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString(INTENT_EXTRA_KEY_TEAM_ID, teamId);
		outState.putString(INTENT_EXTRA_KEY_SCORE_ID, scoreId);
		outState.putString(INTENT_EXTRA_KEY_SCHEDULE_ID, scheduleId);
		outState.putString(INTENT_EXTRA_KEY_MATCH_DATE, matchDate);
		outState.putString(INTENT_EXTRA_KEY_OPPONENT_TEAM_NAME, opponentTeamName);
		outState.putString(INTENT_EXTRA_KEY_MATCH_NOTES, matchNotes);
		outState.putInt(INTENT_EXTRA_KEY_POINTS_SCORED, pointsScored);
		outState.putInt(INTENT_EXTRA_KEY_POINTS_LOST, pointsLost);
		
		outState.putString(INTENT_EXTRA_KEY_SCHEDULE_TYPE, scheduleType);
		outState.putString(INTENT_EXTRA_KEY_HOME_TEAM_NAME, homeTeamName);
		outState.putString(INTENT_EXTRA_KEY_ATTACHED_IMAGE_URL, attachedImageUrl);
		outState.putBoolean(INTENT_EXTRA_KEY_OVERTIME, overtime);
		outState.putBoolean(INTENT_EXTRA_KEY_COMING_FROM_LIVE_SCORE_SCREEN, comingFromLiveScore);
		outState.putByte(INTENT_EXTRA_KEY_GAME_RESULT, gameResult);
		
		outState.putInt(INTENT_EXTRA_KEY_PRIVILEGE, privilege);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs the network calls for loading the schedule and for deleting and saving the score. As an
	 * inner class it reads and writes the activity's fields directly. Its activity field is
	 * non-null only while attached, and callbacks use that to decide whether to touch the UI.
	 */
	public class ScoreRequester
	{
		private Activity activity;
		
		/**
		 * Returns false when detached or offline. Offline, it also hides progress and shows the
		 * no-network dialog, so callers only have to return.
		 */
		private boolean checkNetworkAvailable()
		{
			if(activity == null)
				return false;
			
			if (!NetworkUtils.isNetworkAvailable(activity))
			{
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				
				EditMatchScoresActivity.this.hideProgressIndicator();
				
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				EditMatchScoresActivity.this.showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
				
				return false;
			}
			
			return true;
		}
		
		/**
		 * Called with this activity from onCreate, onResume and onActivityResult, and with null
		 * from onPause.
		 */
		public void setActivity(Activity activity)
		{
			this.activity = activity;
		}
		
		/**
		 * Fetches the schedule and its score for scheduleId and, on a 200 status, copies them into
		 * the activity's fields and rebinds the views. scoreSaving is used as the busy flag, so a
		 * load and a save never run at the same time.
		 */
		public void loadViewSchedule()
		{
			Logger.logLine(TAG, "loadViewSchedule()");

			if(activity == null)
				return;
			
			if(scoreSaving)
				return;
			
			if (!checkNetworkAvailable())
				return;
			
			scoreSaving = true;

			showProgressIndicator();

			Call<ScheduleDetailsResponse> networkCall =
					RequestManager.getInstance().getViewScheduleService(activity).getScheduleDetails(scheduleId);
			// Each call is tracked in networkCalls while in flight and removed in every callback
			// path.
			networkCalls.add(networkCall);
			
			networkCall.enqueue(new Callback<ScheduleDetailsResponse>()
			{
				@Override
				public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t)
				{
					RequestManager.getInstance().resetViewScheduleService();
					
					// Clean up if the activity was detached meanwhile
					if(activityContext != null && activity == null)
					{
						EditMatchScoresActivity.this.hideProgressIndicator();
						scoreSaving = false;
						EditMatchScoresActivity.this.networkCalls.remove(call);
					}
					
					// When detached, the cleanup above has already run and no dialog is shown on a
					// paused screen.
					if(activity == null)
						return;
					
					EditMatchScoresActivity.this.networkCalls.remove(call);
					
					// Allow trial in subsequent attempts
					scoreSaving = false;

					EditMatchScoresActivity.this.hideProgressIndicator();

					Logger.logMessage(TAG, "loadViewSchedule(): ERROR Case");
					
					// A canceled call ends quietly; only a real failure shows the network error
					// dialog.
					if(!call.isCanceled())
					{
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error));
						EditMatchScoresActivity.this.showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
					}
				}
				
				@Override
				public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> response)
				{
					RequestManager.getInstance().resetViewScheduleService();
					
					// Clean up if the activity was detached meanwhile
					if(activityContext != null && activity == null)
					{
						EditMatchScoresActivity.this.hideProgressIndicator();
						scoreSaving = false;
						EditMatchScoresActivity.this.networkCalls.remove(call);
					}
					
					if(activity == null)
						return;
					
					EditMatchScoresActivity.this.networkCalls.remove(call);
					
					// Allow trial in subsequent attempts
					scoreSaving = false;
					
					Logger.logMessage(TAG, "loadViewSchedule(): Success Case");

					// CASE: Success
					if(response != null && response.isSuccessful())
					{
						ScheduleDetailsResponse responseObj = response.body();

						if(responseObj != null)
						{
							// CASE: Success, 200
							if(responseObj.status == 200)
							{
								Logger.logMessage(TAG, "loadViewSchedule(): Success Case : 200");

								// Score fields are copied only when the schedule has a score;
								// otherwise the defaults from onCreate remain and the screen acts
								// as a new entry.
								TeamScore score = responseObj.schedule.score;

								if(score != null)
								{
									matchNotes = score.notes;
									pointsLost = responseObj.schedule.score.pointsLost;
									pointsScored = responseObj.schedule.score.pointsScored;
									gameResult = responseObj.schedule.score.gameResult;
									scoreId = responseObj.schedule.score.scoreId;
									
									overtime = responseObj.schedule.score.overtime;
									
									// Only the first attachment is used as the preview image.
									ArrayList<String> attachments = responseObj.schedule.score.attachments;
									if(attachments != null && !attachments.isEmpty())
										attachedImageUrl = responseObj.schedule.score.attachments.get(0);
								}
								
								// Schedule fields and privilege are always replaced, so the delete
								// button and menu item reflect the server's privilege after
								// rebinding.
								teamId = responseObj.schedule.teamId;
								homeTeamName = responseObj.schedule.teamName;
								matchDate = responseObj.schedule.date;
								opponentTeamName = responseObj.schedule.opponentTeamName;
								scheduleType = responseObj.schedule.type;
								
								privilege = responseObj.schedule.privilege;

								// Bind views
								EditMatchScoresActivity.this.bindViews();
								
								EditMatchScoresActivity.this.hideProgressIndicator();
							}
							// CASE: Success, Except 200
							else
							{
								Logger.logMessage(TAG, "loadViewSchedule(): Success Case: error case");

								if(responseObj.error != null)
								{
									Logger.logMessage(TAG, "code = " + responseObj.error.code);
									Logger.logMessage(TAG, "msg = " + responseObj.error.msg);
									EditMatchScoresActivity.this.showMessageText(responseObj.error.msg);
								}

								EditMatchScoresActivity.this.hideProgressIndicator();
							}
						}
						// Response Obj is null
						else
						{
							EditMatchScoresActivity.this.hideProgressIndicator();
						}
					}
					// CASE: Un-Success
					else
					{
						EditMatchScoresActivity.this.hideProgressIndicator();

						// Error bodies from a non-2xx response are parsed for a server message; if
						// none is found, a generic network error is shown.
						if(response != null)
						{
							Logger.logMessage(TAG, "loadViewSchedule(): Un-success Case: " + response.message());
							CommonResponse responseObj = ResponseParser.parseCommonResponse(response.errorBody());

							if(responseObj != null && responseObj.error != null)
							{
								Logger.logMessage(TAG, "code = " + responseObj.error.code);
								Logger.logMessage(TAG, "msg = " + responseObj.error.msg);
								EditMatchScoresActivity.this.showMessageText(responseObj.error.msg);
							}
							else
							{
								EditMatchScoresActivity.this.showMessageRes(R.string.network_error);
							}
						}
						else
						{
							Logger.logMessage(TAG, "loadViewSchedule(): Un-success Case");
							EditMatchScoresActivity.this.showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
		
		/**
		 * Deletes the score for teamId and scoreId after the user confirms in DIALOG_DELETE_ITEM.
		 * It does not use scoreSaving, so it can start while a save is running.
		 */
		public void deleteMatchScore()
		{
			Logger.logMessage(TAG, "deleteMatchScore()");
			
			if(activity == null)
				return;
			
			if(activityContext == null)
				return;

			if (!checkNetworkAvailable())
				return;

			showProgressIndicator();

			RequestManager.MatchScoreApi matchScoreApi = RequestManager.getInstance().getTeamScoreListService(activity);
			
			// A new score has an empty scoreId, but the delete paths are offered only when scoreId
			// is non-empty.
			Call<CommonResponse> networkCall = matchScoreApi.deleteMatchScore(teamId, scoreId);
			networkCalls.add(networkCall);
			
			networkCall.enqueue(new Callback<CommonResponse>()
			{
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					RequestManager.getInstance().resetRestAdapter();
					
					// Clean up if the activity was detached meanwhile
					if(activityContext != null && activity == null)
					{
						EditMatchScoresActivity.this.hideProgressIndicator();
						EditMatchScoresActivity.this.networkCalls.remove(call);
					}
					
					if(activity == null)
						return;
					
					EditMatchScoresActivity.this.networkCalls.remove(call);

					Logger.logMessage(TAG, "deleteMatchScore(): ERROR Case");

					EditMatchScoresActivity.this.hideProgressIndicator();

					if(!call.isCanceled())
					{
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_score_delete_failed));
						EditMatchScoresActivity.this.showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
					}
				}
				
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					RequestManager.getInstance().resetRestAdapter();
					
					// Clean up if the activity was detached meanwhile
					if(activityContext != null && activity == null)
					{
						EditMatchScoresActivity.this.hideProgressIndicator();
						EditMatchScoresActivity.this.networkCalls.remove(call);
					}
					
					if(activity == null)
						return;
					
					EditMatchScoresActivity.this.networkCalls.remove(call);
					
					Logger.logMessage(TAG, "deleteMatchScore(): Success Case");
					
					// CASE: Success
					if (response != null && response.isSuccessful())
					{
						CommonResponse responseObj = response.body();

						if(responseObj != null)
						{
							// CASE: Success, 200
							if(responseObj.status == 200)
							{
								Logger.logMessage(TAG, "Match score deleted from server.");
								
								// Both MainApplication flags are set true before finishing, the
								// same as after a successful save.
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								
								EditMatchScoresActivity.this.hideProgressIndicator();
								ToastUtils.showToast(R.string.match_score_deleted, activity, false);
								Intent intent = new Intent();
								// The caller receives RESULT_OK with this extra to learn that the
								// final score was deleted.
								intent.putExtra("CommonConstants#IS_FINAL_SCORE_DELETED", true);
								activity.setResult(RESULT_OK, intent);
								activity.finish();
							}
							// CASE: Success, Except 200
							else
							{
								Logger.logMessage(TAG, "deleteMatchScore(): Success Case: error case");

								if(responseObj.error != null)
								{
									Logger.logMessage(TAG, "code = " + responseObj.error.code);
									Logger.logMessage(TAG, "msg = " + responseObj.error.msg);
									EditMatchScoresActivity.this.showMessageText(responseObj.error.msg);
								}

								EditMatchScoresActivity.this.hideProgressIndicator();
							}
						}
						// Response Obj is null
						else
						{
							EditMatchScoresActivity.this.hideProgressIndicator();
						}
					}
					// CASE: Un-Success
					else
					{
						EditMatchScoresActivity.this.hideProgressIndicator();

						if(response != null)
						{
							Logger.logMessage(TAG, "deleteMatchScore(): Un-success Case: " + response.message());
							CommonResponse responseObj = ResponseParser.parseCommonResponse(response.errorBody());

							if(responseObj != null && responseObj.error != null)
							{
								Logger.logMessage(TAG, "code = " + responseObj.error.code);
								Logger.logMessage(TAG, "msg = " + responseObj.error.msg);
								EditMatchScoresActivity.this.showMessageText(responseObj.error.msg);
							}
							else
							{
								EditMatchScoresActivity.this.showMessageRes(R.string.network_error_score_delete_failed);
							}
						}
						else
						{
							Logger.logMessage(TAG, "deleteMatchScore(): Un-success Case");
							EditMatchScoresActivity.this.showMessageRes(R.string.network_error_score_delete_failed);
						}
					}
				}
			});
		}
		
		/**
		 * Sends the request map with the image as a multipart part when a new image was picked,
		 * otherwise as a plain update. Every early return clears scoreSaving, since the caller set
		 * it before calling.
		 */
		public void updateMatchScore(HashMap<String, String> options)
		{
			Logger.logMessage(TAG, "updateMatchScore()");

			if(activity == null)
			{
				scoreSaving = false;
				return;
			}
			
			if(activityContext == null)
			{
				scoreSaving = false;
				return;
			}

			if (!checkNetworkAvailable())
			{
				scoreSaving = false;
				return;
			}
			
			showProgressIndicator();
			
			File imageFile = null;
			// The file is uploaded only when a new image was picked in this session; an image that
			// came from the server is not sent again.
			if(newImagePicked && attachedImageUrl != null)
			{
				// The upload reads the temp file returned by createImageFile. If none is
				// available, the attachment is dropped and the save stops with a toast.
				imageFile = createImageFile();
				
				if(imageFile == null)
				{
					ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
					attachedImageUrl = null;
					hideProgressIndicator();
					scoreSaving = false;
					return;
				}
			}
			
			RequestManager.MatchScoreApi matchScoreApi = RequestManager.getInstance().getTeamScoreListService(activity);

			if(imageFile != null)
			{
				// The part is named "attachment1"; if FileSystemHelper cannot build it, the save
				// stops and only the progress and busy flag are reset.
				MultipartBody.Part body = FileSystemHelper.buildMultipartPart("attachment1", imageFile);
				
				if(body != null)
				{
					final File imageFileFinal = imageFile;
					
					// removeNullValues is applied to the map before sending, since fields such as
					// scheduleType or notes may be null.
					Call<CommonResponse> networkCall = matchScoreApi.updateMatchScoreWithAttachment(UiUtils.removeNullValues(options), body);
					networkCalls.add(networkCall);
					
					networkCall.enqueue(new Callback<CommonResponse>()
					{
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t)
						{
							EditMatchScoresActivity.this.networkCalls.remove(call);
							handleUpdateFailure(call.isCanceled());
						}

						@Override
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
						{
							EditMatchScoresActivity.this.networkCalls.remove(call);
							handleUpdateSuccess(response, imageFileFinal);
						}
					});
				}
				else
				{
					hideProgressIndicator();
					scoreSaving = false;
				}
			}
			else
			{
				// Without a new image the same map is sent without a file part; any existing
				// server attachment is kept unless removeAttachment was set.
				Call<CommonResponse> networkCall = matchScoreApi.updateMatchScore(UiUtils.removeNullValues(options));
				networkCalls.add(networkCall);
				
				networkCall.enqueue(new Callback<CommonResponse>()
				{
					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t)
					{
						EditMatchScoresActivity.this.networkCalls.remove(call);
						handleUpdateFailure(call.isCanceled());
					}

					@Override
					public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
					{
						EditMatchScoresActivity.this.networkCalls.remove(call);
						handleUpdateSuccess(response, null);
					}
				});
			}
		}
		
		/**
		 * Shared failure handling for both update calls. When detached it only cleans up; when
		 * attached it also shows an error dialog unless the call was canceled.
		 */
		private void handleUpdateFailure(boolean canceled)
		{
			// Clean up if the activity was detached meanwhile
			if(activityContext != null && activity == null)
			{
				hideProgressIndicator();
				scoreSaving = false;
			}
			
			if(activity == null)
				return;

			Logger.logMessage(TAG, "updateMatchScoreFailure(): ERROR Case");
			hideProgressIndicator();
			
			// Allow trial in subsequent attempts
			scoreSaving = false;
			
			if(!canceled)
			{
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_score_update_failed));
				showCustomDialog(DIALOG_CUSTOM_DIALOG, bundle);
			}
		}
		
		/**
		 * Shared response handling for both update calls. imageFile is non-null only for the
		 * upload path, and it gates the gallery copy and the cache eviction of the old remote
		 * preview.
		 */
		private void handleUpdateSuccess(Response<CommonResponse> response, File imageFile)
		{
			// The shared rest adapter is reset after each update response.
			RequestManager.getInstance().resetRestAdapter();

			// Clean up if the activity was detached meanwhile
			if (activityContext != null && activity == null)
			{
				hideProgressIndicator();
				scoreSaving = false;
			}

			if (activity == null)
			{
				return;
			}
			// Allow trial in subsequent attempts
			scoreSaving = false;

			Logger.logMessage(TAG, "updateMatchScoreSuccess(): Success Case");

			// CASE: Success
			if (response != null && response.isSuccessful())
			{
				CommonResponse responseObj = response.body();

				if (responseObj != null)
				{
					// CASE: Success, 200
					if (responseObj.status == 200)
					{
						Logger.logMessage(TAG, "Match score added on server.");

						// The file is copied to the device gallery only for camera captures, and
						// only once, because the flag is cleared here.
						if (saveImageToStorage && imageFile != null)
						{
							saveImageToStorage = false;

							if (imageFile != null)
								UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), activityContext);
						}

						MainApplication.flagT = true;
						MainApplication.flagU = true;

						// After a new image replaces a remote one, the old URL is evicted from
						// both caches. The next screen to show it then fetches the new image
						// instead of a stale bitmap.
						if(imageFile != null && pendingPreviewUrl != null)
						{
							try
							{
								DiskCache diskCache = EditMatchScoresActivity.this.getImageLoader().getDiskCache();

								if(diskCache != null)
									DiskCacheUtils.removeFromCache(pendingPreviewUrl, diskCache);

								MemoryCache memoryCache = EditMatchScoresActivity.this.getImageLoader().getMemoryCache();

								if(memoryCache != null)
									MemoryCacheUtils.removeFromCache(pendingPreviewUrl, memoryCache);
							}
							catch(Exception e)
							{
								Logger.recordMessage(TAG, "updateMatchScoreSuccess(): " + e);
							}
						}

						hideProgressIndicator();
						// The points sent back are the field values, which can be -1. For example,
						// saving with only an image and both point fields empty returns -1 for
						// both.
						ToastUtils.showToast(R.string.match_score_added, activity, false);
						// The result extras and the MainApplication flags are set before finish, so
						// the caller sees the score as added, with the points saved.
						activity.setResult(RESULT_OK, new Intent().putExtra("CommonConstants#IS_FINAL_SCORE_ADDED", true)
								.putExtra(INTENT_EXTRA_KEY_POINTS_SCORED, pointsScored).putExtra(INTENT_EXTRA_KEY_POINTS_LOST, pointsLost));
						activity.finish();
					}
					// CASE: Success, Except 200
					else
					{
						Logger.logMessage(TAG, "updateMatchScoreSuccess(): Success Case: error case");

						if (responseObj.error != null)
						{
							Logger.logMessage(TAG, "code = " + responseObj.error.code);
							Logger.logMessage(TAG, "msg = " + responseObj.error.msg);
							showMessageText(responseObj.error.msg);
						}
						hideProgressIndicator();
					}
				}
				// Response Obj is null
				else
				{
					hideProgressIndicator();
				}
			}
			// CASE: Un-Success
			else
			{
				// As with the other calls, the error body is parsed for a server message, with a
				// generic update-failed message as fallback.
				hideProgressIndicator();
				if (response != null)
				{
					Logger.logMessage(TAG, "updateMatchScoreSuccess(): Un-success Case: " + response.message());
					CommonResponse responseObj = ResponseParser.parseCommonResponse(response.errorBody());

					if (responseObj != null && responseObj.error != null)
					{
						Logger.logMessage(TAG, "code = " + responseObj.error.code);
						Logger.logMessage(TAG, "msg = " + responseObj.error.msg);
						showMessageText(responseObj.error.msg);
					}
					else
					{
						showMessageRes(R.string.network_error_score_update_failed);
					}
				}
				else
				{
					Logger.logMessage(TAG, "updateMatchScoreSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_score_update_failed);
				}
			}
		}
	}
}
