/*
 * Lets the user collect image and document attachments for one team member, preview them and then
 * hand them all to an upload screen. Each picker or preview is started with its own request code;
 * onActivityResult only stores the result intent and sets a pending flag, and onResume does the
 * real work for that flag. The image and file lists each end with an add-button entry, and new
 * items are inserted just before it. Lists pass to PreviewActivity and SendMultipleMessageActivity
 * through the shared MainApplication.attachments field and come back through it when a preview
 * returns RESULT_OK.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MatisseImageLoader;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.UiUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddMediaForMemberActivity extends BaseActivity{
	
	/**
	 * Output file handed to the camera app. It is kept in saved state so that onResume can still
	 * find the photo after the activity is recreated.
	 */
	private File cameraImageFile;
	/**
	 * The pending flags are set in onActivityResult and cleared in onResume. Only the first set
	 * flag is handled on each resume, in the order camera, gallery, file, image list, file list.
	 */
	private boolean pendingCameraResult;
	private boolean pendingGalleryResult;
	private boolean pendingFileResult;

	private boolean pendingImageListUpdate;
	private boolean pendingFileListUpdate;
	
	/**
	 * Data intent of the latest result for any request code. The gallery and file branches of
	 * onResume read it.
	 */
	private Intent lastResultIntent;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	
	/**
	 * The single dialog on screen. Each new dialog dismisses the one before it, and onPause
	 * dismisses it too.
	 */
	private AlertDialog dialog;
	LinearLayout imageContainer;
	LinearLayout fileContainer;
	/**
	 * Real images followed by one add-button entry (isAddButton set, type 0). The add-button entry
	 * is dropped when ten images are held, so the list never exceeds ten entries.
	 */
	private ArrayList<AttachmentInfo> imageAttachments;
	/**
	 * Same layout as imageAttachments, with a trailing add-button entry, but with no size cap.
	 */
	private ArrayList<AttachmentInfo> fileAttachments;
	private String teamId;
	private String memberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_media_for_member);
		// Saved state takes priority over the launch intent. In both cases the attachment lists
		// are still null here, so bindViews starts them with only the add button.
		if (savedInstanceState != null) {
			teamId = savedInstanceState.getString("AddMediaForMemberActivity#TEAM_ID");
			memberId = savedInstanceState.getString("AddMediaForMemberActivity#MEMBER_ID");
			String cameraImagePath = savedInstanceState.getString("AddMediaForMemberActivity#CAMERA_IMAGE_FILE");
			if (cameraImagePath != null) {
				cameraImageFile = new File(cameraImagePath);
			}
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				Bundle bundle = intent.getExtras();
				teamId = bundle
						.getString("AddMediaForMemberActivity#TEAM_ID");
				memberId = bundle
						.getString("AddMediaForMemberActivity#MEMBER_ID");
			}
		}
		bindViews();
	}

	/**
	 * Only the two ids and the camera target file are kept. Attachment lists and pending flags
	 * are not kept across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.logMessage("AddMediaForMemberActivity",
				"saveValuesForNextLaunch ");
		savedInstanceState.putString("AddMediaForMemberActivity#TEAM_ID",
				teamId);

		savedInstanceState.putString("AddMediaForMemberActivity#MEMBER_ID",
				memberId);

		savedInstanceState.putString("AddMediaForMemberActivity#CAMERA_IMAGE_FILE",
				cameraImageFile != null ? cameraImageFile.getAbsolutePath() : null);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("AddMediaForMemberActivity", "onResume()");
		// Only one kind of result is handled per resume because of the else-if chain. Each flag is
		// cleared before its branch runs, so the branch runs once.
		if (pendingCameraResult) {
			pendingCameraResult = false;
			if (cameraImageFile != null) {
				// The captured JPEG is processed and registered with the media scanner before it
				// is previewed.
				MediaUtils.processImageFile(cameraImageFile, this);
				MediaScannerConnection.scanFile(this,
						new String[] { cameraImageFile.getAbsolutePath() },
						new String[] { "image/jpeg" }, null);
				AttachmentInfo goalAttachment = new AttachmentInfo(
						cameraImageFile.getAbsolutePath(),
						cameraImageFile.getName(), false, (byte) 1);

				// The new image goes just before the add button. For example, with 2 images plus
				// the button (size 3) the index is 2, the photo lands at 2 and the button moves to
				// 3. The preview opens on that index.
				int currentSize = imageAttachments.size();
				int index = currentSize - 1;

				((MainApplication) getApplication()).attachments = new ArrayList<AttachmentInfo>(
						imageAttachments);
				((MainApplication) getApplication()).attachments.add(index,
						goalAttachment);
				// at most ten images; the add button at the end is dropped once the list is full
				if (((MainApplication) getApplication()).attachments.size() == 11) {
					((MainApplication) getApplication()).attachments.remove(10);
				}

				// The edited copy lives only in the shared field. imageAttachments changes only if
				// the preview comes back RESULT_OK on request 4.
				Intent intent = new Intent(this, PreviewActivity.class);
				intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION",
						index);
				intent.putExtra(
						"PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
				intent.putExtra("PreviewActivity#TYPE",
						(byte) 1);
				startActivityForResult(intent,
						4);
			} else {
				// A null camera file means no output file existed when the camera was opened, so
				// the user gets the error dialog instead.
				Bundle bundle = new Bundle(2);
				bundle.putString("AddMediaForMemberActivity#DIALOG_TITLE", getResources().getString(
						R.string.app_name));
				bundle.putString("AddMediaForMemberActivity#DIALOG_MESSAGE", getResources().getString(
						R.string.unable_to_take_picture));
				showMessageDialog(1, bundle);
			}
		} else if (pendingGalleryResult) {
			pendingGalleryResult = false;
			boolean hasError = false;
			if (lastResultIntent != null) {
				
				// Matisse.obtainResult returns the URIs chosen in the gallery picker.
				List<Uri> uriList = Matisse.obtainResult(lastResultIntent);
				
				if (uriList != null) {
					// Picks are merged into a copy, so a failed import leaves imageAttachments
					// unchanged.
					ArrayList<AttachmentInfo> mergedAttachments = new ArrayList<AttachmentInfo>(
							imageAttachments);
					Iterator<Uri> it = uriList.iterator();
					int index = 0;
					while (it.hasNext()) {
						
						Uri uri = it.next();
						// A null URI marks the whole import as failed, but the loop still goes on
						// to the remaining picks.
						if (uri == null) {
							hasError = true;
							continue;
						}

						 try { 
							 // Each pick is copied into a new temp file so that later steps work
							 // on a local path. When createImageFile returns null, it has already
							 // shown its own dialog.
							 File imageFile = createImageFile();
							 if (imageFile !=null)
							 { FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(uri), imageFile.getPath());
						     MediaUtils.processImageFile(imageFile, this);
		
						     // The display name is the text after the last slash of the URI
						     // string. For example, a URI ending in "/media/42" gives the name
						     // "42".
						     File actualFile = new File(""+uri);
						 
						            
						     AttachmentInfo attachmentInfo = new AttachmentInfo(imageFile.getAbsolutePath(), actualFile.getName(), false, (byte) 1);
								
							 // When the loop ends, index holds the position of the last image
							 // inserted, and the preview opens there.
							 index = mergedAttachments.size() - 1;
		
							 mergedAttachments.add(index, attachmentInfo);
							 
							 // at most ten images; the add button at the end is dropped once the list is full
							 if (mergedAttachments.size() == 11) {
								 mergedAttachments.remove(10);
								 // Ends the loop, so any picks after the tenth image are not
								 // copied.
								 break;
							 }
							 } 
						     else {
						    	 hasError = true;
						    	 
						     }
						} catch (FileNotFoundException fileNotFoundException) {
							 Logger.logLine("AddMediaForMemberActivity",
								 "GET_PHOTO_FROM_GALLERY: Exception: " +
								 fileNotFoundException.getMessage());
							 hasError = true; } catch (Exception exception) {
							 Logger.logLine("AddMediaForMemberActivity",
							 "GET_PHOTO_FROM_GALLERY: Exception: " +exception.getMessage());
							 hasError = true; }
							 
					}
					// The merged list is published and the preview opened only if every pick
					// succeeded. A single failure discards all picks and shows the dialog below.
					if (!hasError) {
						((MainApplication) getApplication()).attachments = mergedAttachments;

						Intent intent = new Intent(this, PreviewActivity.class);
						intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", index);
						intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
						intent.putExtra("PreviewActivity#TYPE", (byte) 1);
						startActivityForResult(intent, 4);
					}
				} else {
					hasError = true;
				}
			} else {
				hasError = true;
			}
			if (hasError) {
				Bundle bundle = new Bundle(2);
				bundle.putString("AddMediaForMemberActivity#DIALOG_TITLE", getResources().getString(
						R.string.app_name));
				bundle.putString("AddMediaForMemberActivity#DIALOG_MESSAGE", getResources().getString(
						R.string.unable_to_take_picture));
				showMessageDialog(1, bundle);
			}
		} else if (pendingFileResult) {
			pendingFileResult = false;
			Intent data = lastResultIntent;
			String filePath = data.getStringExtra("FilePickerActivity#FILE_PATH");
			if (!TextUtils.isEmpty(filePath)) {
				// Takes the text after the last separator. For example, "/storage/docs/plan.pdf"
				// gives "plan.pdf".
				String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);

				AttachmentInfo goalAttachment = new AttachmentInfo(filePath, fileName, false,
						(byte) 3);

				// As with images, the file goes just before the add button. It is previewed as
				// type 3, and the result returns on request 5.
				int currentSize = fileAttachments.size();
				int index = currentSize - 1;

				((MainApplication) getApplication()).attachments = new ArrayList<AttachmentInfo>(fileAttachments);
				((MainApplication) getApplication()).attachments.add(index, goalAttachment);

				Intent intent = new Intent(this, PreviewActivity.class);
				intent.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", index);
				intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
				intent.putExtra("PreviewActivity#TYPE", (byte) 3);
				startActivityForResult(intent, 5);
			} else {
				Bundle bundle = new Bundle(2);
				bundle.putString("AddMediaForMemberActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				bundle.putString("AddMediaForMemberActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_file));
				showMessageDialog(1, bundle);
			}
		} else if (pendingImageListUpdate) {
			pendingImageListUpdate = false;

			// Takes over the list object that the preview left in the shared field (the reference,
			// not a copy) and rebuilds every row from it.
			imageAttachments = ((MainApplication) getApplication()).attachments;
			prepareImageAttachments();
		} else if (pendingFileListUpdate) {
			pendingFileListUpdate = false;
			fileAttachments = ((MainApplication) getApplication()).attachments;
			prepareFileAttachments();
		} 
	}
	
	@Override
	public void onPause() {
		Logger.logMessage("AddMediaForMemberActivity", "onPause()");
		// No dialog is left showing once the activity is paused.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_save, menu);
		View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_save));
		if (actionView != null) {
			TextView textView = (TextView) actionView
					.findViewById(R.id.TextView_menu_title);

			textView.setText(R.string.save);

			// The custom action view swallows taps on the menu item. This listener forwards each
			// tap so that onOptionsItemSelected receives it as menu_save.
			actionView.setOnClickListener(new View.OnClickListener() {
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
		Logger.logMessage("AddMediaForMemberActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		case android.R.id.home:
			// Going up closes the screen and discards the lists; nothing is uploaded.
			finish();
			break;
		case R.id.menu_save:
			submitAttachments();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("AddMediaForMemberActivity",
				"onActivityResult()");
		// The intent is stored for every result, including cancelled ones. A cancelled result sets
		// no flag, so that intent is never read.
		lastResultIntent = data;
		hideProgressIndicator();
		if (requestCode == 1 && resultCode == RESULT_OK) {
			pendingCameraResult = true;
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			pendingGalleryResult = true;
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			pendingFileResult = true;
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			pendingImageListUpdate = true;
		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			pendingFileListUpdate = true;
		} else if (requestCode == 6) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("AddMediaForMemberActivity", "onDestroy()");
		super.onDestroy();
	}

	private void bindViews() {
		Logger.logLine("AddMediaForMemberActivity", "bindViews()");

		// Assumes the theme provides a support action bar; otherwise this line throws.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		imageContainer = (LinearLayout) findViewById(R.id.LinearLayout_image_container);
		fileContainer = (LinearLayout) findViewById(R.id.LinearLayout_file_container);

		prepareImageAttachments();
		prepareFileAttachments();
	}

	private void prepareImageAttachments() {
		Logger.logLine("AddMediaForMemberActivity", "preapreImageAttachment()");

		// A null or empty list is replaced by a list holding only the add button.
		if (imageAttachments == null || imageAttachments.isEmpty()) {
			imageAttachments = new ArrayList<AttachmentInfo>();
			imageAttachments.add(new AttachmentInfo(null, null, true,
					(byte) 0));
		}

		// The rows are rebuilt from scratch each time, so the container always mirrors the list
		// order.
		imageContainer.removeAllViews();

		// The index counts list positions; each row opens the preview on its current position in
		// the list.
		int index = 0;
		Iterator<AttachmentInfo> it = imageAttachments.iterator();
		while (it.hasNext()) {
			AttachmentInfo attachment = it.next();
			View view = createImagePreviewView(attachment, index);
			if (view != null) {
				imageContainer.addView(view, index);
			}
			index++;
		}
	}

	private void prepareFileAttachments() {
		Logger.logLine("AddMediaForMemberActivity", "prepareFileAttachment()");

		// Same rule as for images: a null or empty list gets only the add-button entry.
		if (fileAttachments == null || fileAttachments.isEmpty()) {
			fileAttachments = new ArrayList<AttachmentInfo>();

			AttachmentInfo addButton = new AttachmentInfo(null, null, true,
					(byte) 0);

			fileAttachments.add(addButton);
		}

		fileContainer.removeAllViews();

		int index = 0;
		Iterator<AttachmentInfo> it = fileAttachments.iterator();
		while (it.hasNext()) {
			AttachmentInfo attachment = it.next();
			View view = createFilePreviewView(attachment, index);
			if (view != null) {
				fileContainer.addView(view, index);
			}
			index++;
		}
	}

	/**
	 * Builds one row of the file list. The add-button row opens the file picker; any other row
	 * shows a thumbnail, opens a type-3 preview on request 5, and has a delete icon.
	 */
	private View createFilePreviewView(final AttachmentInfo attachment,
			final int position) {
		Logger.logLine("AddMediaForMemberActivity",
				"getPreviewViewForFile()");

		if (attachment == null) {
			return null;
		}

		final View row = getLayoutInflater().inflate(
				R.layout.row_for_preview, fileContainer, false);

		ImageView deleteView = (ImageView) row
				.findViewById(R.id.ImageView_preview_delete);
		ImageView thumbnailView = (ImageView) row
				.findViewById(R.id.ImageView_preview_thumbnail);
		FileSystemHelper
				.getFileTypeCode(attachment.filePath);

		// The add-button row cannot be deleted, so its delete icon is hidden.
		if (attachment.isAddButton) {
			deleteView.setVisibility(View.GONE);
		} else {
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deleting removes both the entry and its row, without rebuilding the other
					// rows. If no add button remains afterwards, one is appended at the end.
					fileAttachments.remove(attachment);
					fileContainer.removeView(row);

					boolean containsAddButton = false;
					Iterator<AttachmentInfo> it = fileAttachments.iterator();
					while (it.hasNext()) {
						AttachmentInfo attachmentInfo = it.next();
						if (attachmentInfo != null
								&& attachmentInfo.isAddButton) {
							containsAddButton = true;
							break;
						}
					}

					if (!containsAddButton) {
						AttachmentInfo attachmentInfo = new AttachmentInfo(
								null, null, true,
								(byte) 0);

						fileAttachments.add(attachmentInfo);

						View rowTemp = createImagePreviewView(attachmentInfo,
								fileAttachments.size() - 1);
						fileContainer.addView(rowTemp);
					}
				}
			});
		}
		// The add button shows a centred plus icon. Real files go through loadImage with the
		// shared display options.
		if (attachment.isAddButton) {
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
			thumbnailView.setImageResource(R.drawable.ic_action_new_dark);
		} else {
			loadImage(
					this,
					thumbnailView,
					getImageLoader(),
					null,
					getDisplayOptions(),
					attachment.filePath,
					false);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A copy of the current list goes into the shared field. The preview opens on the
				// attachment's position at click time, found with indexOf.
				if (attachment.isAddButton) {
					openFilePicker();
				} else {
					((MainApplication) getApplication()).attachments = new ArrayList<AttachmentInfo>(
							fileAttachments);
					Intent intent = new Intent(AddMediaForMemberActivity.this,
							PreviewActivity.class);
					intent.putExtra("PreviewActivity#TYPE",
							(byte) 3);
					intent.putExtra(
							"PreviewActivity#STRING_EXTRA_PAGE_POSITION",
							fileAttachments.indexOf(attachment));
					intent.putExtra(
							"PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
							teamId);
					startActivityForResult(intent,
							5);
				}
			}
		});
		return row;
	}
	
	/**
	 * Checks the licence feature first, then asks for storage permission. The picker's limit is
	 * ten minus the number of real images: for example, 3 images plus the button (size 4) allow 7
	 * more picks.
	 */
	private void openGallery() {
		if (!LicenceManager.checkFeatureAvailable(this,
				"attachments", teamId)) {
			return;
		}
		
		checkPermissionAndRun(
				R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage,
				permission.WRITE_EXTERNAL_STORAGE,
				new PermissionCallback() {
					@Override
					public void onDenied() {}
					@Override
					public void onGranted() {
						Matisse.from(AddMediaForMemberActivity.this)
				        .choose(MimeType.ofImage())  
				        .theme(R.style.Matisse_Dracula)
				        .countable(true) 
				        .maxSelectable(10 - (imageAttachments.size() - 1)) 
				        .imageEngine(new MatisseImageLoader())
				        .forResult(2); 
					}
				});
		
		
	}
	
	/**
	 * Builds one row of the image list. The add-button row offers camera or gallery; any other row
	 * loads its file as a thumbnail, opens a type-1 preview on request 4, and has a delete icon.
	 */
	private View createImagePreviewView(final AttachmentInfo attachment,
			final int position) {
		Logger.logLine("AddMediaForMemberActivity",
				"getPreviewViewForImage()");

		if (attachment == null) {
			return null;
		}

		final RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.row_for_preview, imageContainer, false);

		ImageView deleteView = (ImageView) row
				.findViewById(R.id.ImageView_preview_delete);
		ImageView thumbnailView = (ImageView) row
				.findViewById(R.id.ImageView_preview_thumbnail);

		if (attachment.isAddButton) {
			deleteView.setVisibility(View.GONE);
		} else {
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removing an image can bring the add button back. For example, a full list of
					// ten images has no button; deleting one leaves nine, no button is found, and
					// a new one is appended along with its row.
					imageAttachments.remove(attachment);
					imageContainer.removeView(row);

					boolean containsAddButton = false;
					Iterator<AttachmentInfo> it = imageAttachments.iterator();
					while (it.hasNext()) {
						AttachmentInfo attachmentInfo = it.next();
						if (attachmentInfo != null
								&& attachmentInfo.isAddButton) {
							containsAddButton = true;
							break;
						}
					}

					if (!containsAddButton) {
						AttachmentInfo attachmentInfo = new AttachmentInfo(
								null, null, true,
								(byte) 0);

						imageAttachments.add(attachmentInfo);

						View rowTemp = createImagePreviewView(attachmentInfo,
								imageAttachments.size() - 1);
						imageContainer.addView(rowTemp);
					}
				}
			});
		}

		if (attachment.isAddButton) {
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
			thumbnailView.setImageResource(R.drawable.ic_action_new_dark);
		} else {
			ImageViewAware imageViewAware = new ImageViewAware(thumbnailView,
					false);
			thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			getImageLoader().displayImage("file://"
					+ attachment.filePath, imageViewAware,
					new ImageFailListener(this, imageViewAware));
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (attachment.isAddButton) {
					showImageUploadOptions();
				} else {
					((MainApplication) getApplication()).attachments = new ArrayList<AttachmentInfo>(
							imageAttachments);
					Intent intent = new Intent(AddMediaForMemberActivity.this,
							PreviewActivity.class);
					intent.putExtra(
							"PreviewActivity#STRING_EXTRA_PAGE_POSITION",
							imageAttachments.indexOf(attachment));
					intent.putExtra(
							"PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
							teamId);
					intent.putExtra("PreviewActivity#TYPE",
							(byte) 1);
					startActivityForResult(intent,
							4);
				}
			}
		});
		return row;
	}

	private void showImageUploadOptions() {
		Logger.logLine("AddMediaForMemberActivity",
				"showImageUploadOptions()");

		// A chooser that is still open is closed before a new one is shown.
		if (dialog != null) {
			dialog.dismiss();
		}

		// On a device without a camera the gallery opens directly, with no chooser.
		if (!UiUtils.hasCamera(this)) {
			openGallery();
		} else {
			Resources resources = getResources();

			final CharSequence[] items = {
					resources.getString(R.string.camera),
					resources.getString(R.string.gallery) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.add_picture_via);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();

					// The chosen item is matched by comparing its label text with the camera and
					// gallery strings.
					if (items[item].equals(getResources().getString(
							R.string.camera))) {
						openCamera();
					} else if (items[item].equals(getResources().getString(
							R.string.gallery))) {
						openGallery();
					}
				}
			});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Checks the licence feature, then asks for camera permission, and only inside that grant asks
	 * for storage permission. A denial at either step does nothing.
	 */
	private void openCamera() {
		if (!LicenceManager.checkFeatureAvailable(this,
				"attachments", teamId)) {
			return;
		}
		
		checkPermissionAndRun(
				R.string.permission_for_camera,
				R.string.need_to_allow_access_to_camera,
				R.string.permission_toast_for_camera,
				permission.CAMERA,
				new PermissionCallback() {
					@Override
					public void onGranted() {
								
				checkPermissionAndRun(
						R.string.permission_for_storage,
						R.string.need_to_allow_access_to_storage,
						R.string.permission_toast_for_storage,
						permission.WRITE_EXTERNAL_STORAGE,
						new PermissionCallback() {
									
							@Override
							public void onGranted() {
								Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
								// The output name is the app name, an underscore and the current
								// time in milliseconds, with a jpg extension. A null file launches
								// nothing and shows no message.
								cameraImageFile = FileSystemHelper
								.getImageFile(
										AddMediaForMemberActivity.this,
										getResources()
										.getString(R.string.app_name)
										+ "_"
										+ System.currentTimeMillis(),
										"jpg");
								if (cameraImageFile != null) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										intent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												FileProvider.getUriForFile(MainApplication.appContext,
														"com.brirorix.instateam.provider",
														cameraImageFile));
									} else {
										intent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(cameraImageFile));
									}
									// The photo is picked up in onResume once onActivityResult
									// sets the camera flag for request 1.
									startActivityForResult(intent,
											1);
								}
							}
							@Override
							public void onDenied() {}
									
						});
					}
					@Override
					public void onDenied() {}
				});
			}
	
	/**
	 * Makes a temp jpg named by the current millisecond time. If none can be made, it shows a
	 * no-storage dialog of type 12, which has no OK button, and returns null.
	 */
	private File createImageFile() {
		String imageFileName = "" + System.currentTimeMillis();
		File imageFile = FileSystemHelper
				.getTempFile(AddMediaForMemberActivity.this, imageFileName,
						"jpg");

		if (imageFile != null) {
			return imageFile;
		} else {
			Bundle bundle = new Bundle(2);
			bundle.putString("AddMediaForMemberActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("AddMediaForMemberActivity#DIALOG_MESSAGE", getResources().getString(
					R.string.dialog_message_no_sd_card));
			showMessageDialog(12, bundle);
		}
		return null;
	}

	/**
	 * The options are built once and reused. Loading, empty and failed images all show a plain
	 * colour, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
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

	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			// Uses the ImageLoader process-wide instance, fetched once and kept in the field.
			imageLoader = ImageLoader.getInstance();
		}

		return imageLoader;
	}

	private void openFilePicker() {
		checkPermissionAndRun(
				R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage,
				permission.WRITE_EXTERNAL_STORAGE,
				new PermissionCallback() {
					@Override
					public void onGranted() {
						Intent intent = new Intent(
								AddMediaForMemberActivity.this,
								FilePickerActivity.class);

						// Only these extensions are offered to the picker.
						ArrayList<String> extensions = new ArrayList<String>();
						extensions.add("pdf");
						extensions.add("doc");
						extensions.add("docx");
						extensions.add("txt");
						extensions.add("csv");
						extensions.add("zip");
						extensions.add("xls");
						extensions.add("xlsx");
						intent.putExtra(
								"FilePickerActivity#ACCEPTED_FILE_EXTENSIONS",
								extensions);

						// The picker starts at the external storage root, but only when storage is
						// mounted and permission is held; otherwise no start path is passed.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)
								&& FileSystemHelper.hasStoragePermission()) {
							intent.putExtra(
									"FilePickerActivity#FILE_PATH",
									new File(Environment
											.getExternalStorageDirectory(), "")
											.getPath());
						}

						startActivityForResult(
								intent,
								3);
					}
					@Override
					public void onDenied() {}
				});
	}

	/**
	 * Tags every real attachment with the request data needed for upload. It then replaces the
	 * shared list with them alone and opens the upload screen, whose result on request 6 closes
	 * this screen.
	 */
	private void submitAttachments() {
		Logger.logMessage("AddMediaForMemberActivity",
				"onSaveButtonClicked()");

		Bundle bundle = new Bundle(2);
		Resources resources = getResources();

		// A size of one in both lists means each holds only its add button. In that case the user
		// is prompted and nothing is sent.
		if (imageAttachments.size() == 1 && fileAttachments.size() == 1) {
			bundle.putString("AddMediaForMemberActivity#DIALOG_TITLE",
					resources.getString(R.string.app_name));
			bundle.putString("AddMediaForMemberActivity#DIALOG_MESSAGE",
					resources.getString(R.string.please_add_attachment));
			showMessageDialog(1, bundle);
			return;
		}

		ArrayList<AttachmentInfo> extraList = new ArrayList<AttachmentInfo>();

		HashMap<String, String> baseMap = new HashMap<String, String>();
		baseMap.put("teamId", teamId);
		baseMap.put("memberId", memberId);

		// Each attachment gets its own copy of the team and member ids plus its caption, so no two
		// attachments share one map. Images are sent under the "image" key.
		for (AttachmentInfo attachmentInfo : imageAttachments) {
			if (attachmentInfo != null && !attachmentInfo.isAddButton) {
				HashMap<String, String> requestMap = new HashMap<String, String>();
				requestMap.putAll(baseMap);
				requestMap.put("caption", attachmentInfo.caption);
				attachmentInfo.requestMaps = requestMap;
				attachmentInfo.fileKeyName = "image";
				attachmentInfo.requestUrl = "https://api.example/team/member/attachment";
				extraList.add(attachmentInfo);
			}
		}
		// Files use the same request fields, but are sent under the "attachment" key.
		for (AttachmentInfo attachmentInfo : fileAttachments) {
			if (attachmentInfo != null && !attachmentInfo.isAddButton) {
				HashMap<String, String> requestMap = new HashMap<String, String>();
				requestMap.putAll(baseMap);
				requestMap.put("caption", attachmentInfo.caption);
				attachmentInfo.requestMaps = requestMap;
				attachmentInfo.fileKeyName = "attachment";
				attachmentInfo.requestUrl = "https://api.example/team/member/attachment";
				extraList.add(attachmentInfo);
			}
		}
		((MainApplication) getApplication()).attachments = extraList;
		

		// The shared list now holds only real attachments; the add-button entries are left out.
		// The success and failure texts are passed to the upload screen for it to show.
		Intent intent = new Intent(this, SendMultipleMessageActivity.class);
		intent.putExtra("SendMultipleMessageActivity#SUCCESS_MESSAGE",
				getResources().getString(R.string.member_media_save_successfully));
		intent.putExtra("SendMultipleMessageActivity#ERROR_MESSAGE",
				getResources().getString(R.string.member_media_upload_failure));

		startActivityForResult(intent,
				6);
	}

	private void showMessageDialog(int dialogType, Bundle bundle) {
		// Both the title and the message keys must be present; otherwise the request is only
		// logged and no dialog appears.
		if (bundle == null || !bundle.containsKey("AddMediaForMemberActivity#DIALOG_TITLE")
				|| !bundle.containsKey("AddMediaForMemberActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("AddMediaForMemberActivity",
					"showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The first press of the search key is consumed, so that key cannot act while the
				// dialog is open.
				return keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(bundle.getString("AddMediaForMemberActivity#DIALOG_TITLE"));
		builder.setMessage(bundle.getString("AddMediaForMemberActivity#DIALOG_MESSAGE"));

		// Only type 1 gets an OK button. Other types, such as 12, close only by touch outside or
		// back.
		if (dialogType == 1) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.dismiss();
				}
			});
		}

		// Any dialog already showing is closed before this one replaces it in the field.
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
}
