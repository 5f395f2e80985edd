package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemJson;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MediaUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ManageTrackItemActivity extends BaseActivity {


	/**
	 * Request codes must stay distinct, since onActivityResult dispatches on them.
	 */
	private static final int TAKE_PHOTO_FROM_CAMERA = 1;
	private static final int GET_PHOTO_FROM_GALLERY = 2;
	private static final int PICTURE_CROP = 3;
	private static final int REQUEST_CODE_ADD_ITEM = 6;
	private static final int REQUEST_CODE_SELECT_FILE = 5;
	private static final int REQUEST_CODE_REFRESH_ITEM = 4;


	static ManageTrackItemActivity instance;


	private EditText nameInput;
	private TextView categoryText;
	private String teamId;
	private HashMap<String,RelativeLayout> memberViews;
	private boolean attachmentRemoved;
	private boolean attachmentLoaded;
	private String attachmentUrl;
	ArrayList<TeamTrackItemMember> members=new ArrayList<>();

	private boolean enabled;
	private boolean editMode;
	private TeamTrackItem trackItem;
	private String headerText;
	private ImageLoader imageLoader;
	private DisplayImageOptions memberOptions;
	private DisplayImageOptions imageLoader2;

	private String attachmentPath;
	private TeamMembersLoader loader;
	private boolean editing;
	private Intent launchIntent;
	private DisplayImageOptions chipOptions;
	private boolean hasPendingImageUpload;
	private MemberListAdapter memberAdapter;
	private boolean fileSelected;
	private boolean imageCropped;


	/**
	 * The licence check runs before any permission prompt. Camera permission is then requested,
	 * and storage permission only after it is granted; a denial at either step does nothing.
	 */
	private void takePhotoWithPermission() {
		if (!LicenceManager.checkFeatureAvailable(ManageTrackItemActivity.instance,
				"attachments",
				teamId)) {
			return;
		}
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
										Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										File temp = createImageFile();
										if (temp != null) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
												takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
														FileProvider.getUriForFile(MainApplication.appContext,
																"com.brirorix.instateam.provider",
																temp));
											else
												takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
											startActivityForResult(takePhotoIntent, TAKE_PHOTO_FROM_CAMERA);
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

	private void saveTrackItem() {
		Logger.logMessage("ManageTrackItemActivity", "createTrackingItem");
		HashMap<String, String> formData=new HashMap<String, String>();

		// Checks run in order: teams, then category, then name. The first failure shows a dialog
		// and returns before any request is built.
		if (memberViews.size() == 0) {
			Bundle dialogArgs = new Bundle(2);
			dialogArgs.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
			dialogArgs.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.please_select_team_names));
			instance.showCustomDialog(1, dialogArgs);
			return;
		}


		if (TextUtils.isEmpty(categoryText.getText().toString().trim())) {
			Bundle args = new Bundle(2);
			args.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
			args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.please_enter) +" "+ instance.getResources().getString(R.string.item_category));
			instance.showCustomDialog(1, args);
			return;
		}

		if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
			Bundle args = new Bundle(2);
			args.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
			args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.please_enter) +" "+ instance.getResources().getString(R.string.item_name));
			instance.showCustomDialog(1, args);
			return;
		}
		TeamTrackItemJson teamTrackItemJson =new TeamTrackItemJson(trackItem);

		// ids of all the selected teams
		Set<String> teamIds = instance.memberViews.keySet();
		if (teamIds != null && !teamIds.isEmpty()) {
			teamTrackItemJson.teamId = TextUtils.join(",", teamIds.toArray(new String[teamIds.size()]));
			// Member ids are sent only when exactly one team is selected; with several teams, or
			// none on the item, memberIds is null. For example, teams {a} with members m1, m2 give
			// teamId "a" and memberIds "m1,m2", while teams {a, b} give teamId "a,b" (in HashMap
			// key order) and memberIds null.
			if(teamIds.size()==1){
				List<TeamTrackItemMember> itemMembers = trackItem.members;
				if(itemMembers!=null && !itemMembers.isEmpty()) {

					StringBuilder sb=new StringBuilder();
					boolean addSeparator=false;
					for (TeamTrackItemMember member : trackItem.members) {

						if(addSeparator)
							sb.append(",");
						else
							addSeparator=true;
						sb.append(member.memberId);


					}


							teamTrackItemJson.memberIds =sb.toString();
				}
				else{
					teamTrackItemJson.memberIds =null;
				}
			}
			else{
				teamTrackItemJson.memberIds=null;
			}


		}

		// create a file to store a new image, if user wants to edit image
		File temp = null;
		// When enabled is set, the request asks to remove the item image and no temp file is made.
		// Otherwise, while editing, a temp image file must be obtainable or nothing is sent.
		if (instance.enabled) {
			// remove image
			teamTrackItemJson.removeItemImage = "true";
		}
		else if (instance.editing) {
			temp = instance.createImageFile();
			if (temp == null) {
				Bundle args = new Bundle(2);
				args.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
				showCustomDialog(1, args);
				return;
			}
		}

		File file2 = null;

		if (this.attachmentRemoved) {
			// remove attachment
			teamTrackItemJson.deleteAttachment="true";
		}
		else if (this.attachmentLoaded && this.attachmentUrl != null) {

			// file does not exist then return
			file2 = new File(this.attachmentUrl);
			if (!file2.exists()) {
				Bundle args = new Bundle(2);
				args.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
				showCustomDialog(1, args);
				return;
			}
		}



		// An update needs both edit mode and an existing item; anything else is sent as a new
		// item, with formData still empty.
		if ((editMode && trackItem != null)) {
			getUploader().updateTrackingItem(
					temp, file2,teamTrackItemJson
			);
		}
		else {

			getUploader().addTrackingItem(formData, temp, file2,teamTrackItemJson);
		}

	}



	/**
	 * Only URLs containing "http" are evicted from the loader caches; for local paths only the
	 * field is cleared. Cache errors are logged and do not stop the clear.
	 */
	private void clearAttachment(boolean refreshDisplay) {
		Logger.logLine("ManageTrackItemActivity", "deleteAttachment()");
		// clear cache
		if (this.attachmentUrl != null && this.attachmentUrl.contains("http")) {
			try {
				DiskCache cache = instance.getImageLoader().getDiskCache();
				if (cache != null)
					DiskCacheUtils.removeFromCache(this.attachmentUrl, cache);
				MemoryCache memCache = instance.getImageLoader().getMemoryCache();
				if (memCache != null)
					MemoryCacheUtils.removeFromCache(this.attachmentUrl, memCache);
			}
			catch (Exception ioe) {
				Logger.recordMessage("ManageTrackItemActivity", "deleteAttachment(): "+ioe);
			}
		}
		// clear data
		this.attachmentUrl = null;
		// clear display
		if (refreshDisplay) {
			renderAttachment(true);
		}
	}


	/**
	 * Same as clearAttachment, but for the image path, evicted whatever its form.
	 */
	private void clearImage(boolean refreshDisplay) {
		Logger.logLine("ManageTrackItemActivity", "deleteImage()");
		// clear cache
		if (this.attachmentPath!= null) {
			try {
				DiskCache cache = instance.getImageLoader().getDiskCache();
				if (cache != null)
					DiskCacheUtils.removeFromCache(this.attachmentPath, cache);
				MemoryCache memCache = instance.getImageLoader().getMemoryCache();
				if (memCache != null)
					MemoryCacheUtils.removeFromCache(this.attachmentPath, memCache);
			}
			catch (Exception ioe) {
				Logger.recordMessage("ManageTrackItemActivity", "deleteImage(): "+ioe);
			}
		}
		// clear data
		this.attachmentPath = null;
		// clear display
		if (refreshDisplay) {
			renderImage2(true);
		}
	}



	private ImageLoader getImageLoader(){
		if (imageLoader==null) imageLoader=ImageLoader.getInstance();
		return imageLoader;
	}

	/**
	 * Three option sets are built lazily and reused: user wins over hasMembers, and both draw a
	 * circle with a light grey 1px border; the plain image set keeps the default displayer.
	 */
	private DisplayImageOptions getDisplayOptions(boolean isuser,boolean hasMembers){

		Integer darkColor=Color.LTGRAY;

		if (isuser) {
			if (memberOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.C(R.drawable.ic_action_person);
				builder.B(R.drawable.ic_action_person);
				builder.A(R.drawable.ic_action_person);
				builder.v(true);
				builder.w(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);

				builder.displayer(new CircleBitmapDisplayer(darkColor, 1f));
				memberOptions = builder.build();
			}

			return memberOptions;
		}
		else if (hasMembers) {
			if (chipOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.C(R.drawable.ic_action_group);
				builder.B(R.drawable.ic_action_group);
				builder.A(R.drawable.ic_action_group);
				builder.v(true);
				builder.w(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);

				builder.displayer(new CircleBitmapDisplayer(darkColor, 1f));
				chipOptions = builder.build();
			}
			return chipOptions;
		}
		else{
			if (imageLoader2 == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.C(R.drawable.ic_load_img);
				builder.B(R.drawable.ic_load_img);
				builder.A(R.drawable.ic_load_img);
				builder.v(true);
				builder.w(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				imageLoader2 = builder.build();
			}
				return imageLoader2;
		}
	}


	/**
	 * Created on first use and reused, so later calls keep the same loader.
	 */
	private TeamMembersLoader getUploader() {


		if(loader==null)
			loader = new TeamMembersLoader();

		return loader;
	}

	/**
	 * Needs the same attachments licence as the camera, but only storage permission.
	 */
	private void pickImageFromGallery() {
		if (!LicenceManager.checkFeatureAvailable(ManageTrackItemActivity.instance,
				"attachments",
				teamId)) {
			return;
		}
		checkPermissionAndRun(R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				new PermissionCallback() {
					@Override
					public void onGranted() {
						Intent intentGallery = new Intent(Intent.ACTION_PICK);
						intentGallery.setType("image/*");
						startActivityForResult(intentGallery, GET_PHOTO_FROM_GALLERY);
					}

					@Override
					public void onDenied() {

					}
				});
	}


	/**
	 * Returns null when no temp file can be created, after showing the no-SD-card dialog (id 12);
	 * callers must skip their action on null.
	 */
	private File createImageFile() {
		File temp = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
		if (temp != null) {
			return temp;
		}
		Bundle args = new Bundle(2);
		args.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
		args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
		showCustomDialog(12, args);
		return null;
	}



	/**
	 * Returns null when there is no member or the activity is gone or finishing. Send-message and
	 * view-image entries are optional, so an entry's index varies by member; the two remove
	 * entries are always last.
	 */
	private ArrayList<String> getMemberActions(TeamTrackItemMember member){


		if(member!=null){
			Activity activity = instance;
			if(activity!=null && !activity.isFinishing()){
				ArrayList<String> items = new ArrayList<>();

				Resources res = instance.getResources();


				if (!TextUtils.isEmpty(member.accountId))
					items.add(res.getString(R.string.send_msg));

	            if(!member.isMemberIsYou() && !member.noImage)
	                items.add(res.getString(R.string.view_image));

	            items.add(res.getString(R.string.remove_member));
	            items.add(res.getString(R.string.remove_multiple_members));

				return items;
			}
		}


		return null;
	}

	private void initActionBar() {
		Logger.logMessage("ManageTrackItemActivity", "initActionbarItems()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (editMode) {
			getSupportActionBar().setTitle(R.string.edit_team_track_item);
		}
	}


	/**
	 * Unlike images, picking a file has no licence check here.
	 */
	private void pickFile() {
		checkPermissionAndRun(R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				new PermissionCallback() {

					@Override
					public void onGranted() {


						Intent startFilePickerIntent = new Intent(instance, FilePickerActivity.class);

						ArrayList<String> extensions=new ArrayList<>();
						extensions.add("pdf");
						extensions.add("doc");
						extensions.add("docx");
						extensions.add("txt");
						extensions.add("csv");
						extensions.add("zip");
						extensions.add("xls");
						extensions.add("xlsx");

						startFilePickerIntent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS",extensions );

						// set root folder to SD card root
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
								&& FileSystemHelper.hasStoragePermission()) {
							File f = new File(Environment.getExternalStorageDirectory(), "");
							startFilePickerIntent.putExtra("FilePickerActivity#FILE_PATH", f.getPath());
						}

						startActivityForResult(startFilePickerIntent, REQUEST_CODE_SELECT_FILE);

					}

					@Override
					public void onDenied() {

					}
				});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("ManageTrackItemActivity", "onActivityResult()");

		// The result intent is stored, the uploader re-bound to this instance and state restored
		// before any branch runs, since the activity may have been recreated while the other
		// screen was open.
		launchIntent = data;

		getUploader().setActivity(this);

		instance = this;
		if (instance == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		restoreActivityState();

		if (requestCode == TAKE_PHOTO_FROM_CAMERA
				&& resultCode == RESULT_OK) {
			// Picture has been taken, crop it
			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			// The camera path marks an image upload as pending; the gallery path below clears that
			// flag.
			hasPendingImageUpload=true;
			File temp=createImageFile();

            if(temp!=null && temp.getPath()!=null){

            MediaUtils.prepareImage(temp, instance);
            Intent cropIntent = new Intent( instance,CropImage.class);
            cropIntent.putExtra(CropImage.IMAGE_PATH,
            temp.getPath());
            cropIntent.putExtra(CropImage.SCALE, true);
            cropIntent.putExtra(CropImage.ASPECT_X, 1);
            cropIntent.putExtra(CropImage.ASPECT_Y, 1);
                startActivityForResult(cropIntent,PICTURE_CROP);
        }

		}
		else if (requestCode == GET_PHOTO_FROM_GALLERY
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): GET_PHOTO_FROM_GALLERY");
			hasPendingImageUpload=false;
			// A photo has been selected in gallery, copy it and crop it
			Uri pickedImage = data.getData();
			if (pickedImage != null) {
				try {

					File temp=createImageFile();

					if(temp!=null && temp.getPath()!=null) {

						// CropImage takes a file path, so the picked content URI is copied into
						// the temp file first; it is then prepared before being cropped to a
						// square (1:1).
						FileSystemHelper.copyStreamToFile(instance.getContentResolver().openInputStream(pickedImage), temp.getPath());
						MediaUtils.prepareImage(temp, instance);

						Intent cropIntent = new Intent(instance, CropImage.class);
						cropIntent.putExtra(CropImage.IMAGE_PATH,
								temp.getPath());
						cropIntent.putExtra(CropImage.SCALE, true);
						cropIntent.putExtra(CropImage.ASPECT_X, 1);
						cropIntent.putExtra(CropImage.ASPECT_Y, 1);
						startActivityForResult(cropIntent, PICTURE_CROP);
					}
				}
				catch (FileNotFoundException fe) {
					Log.e("AddTeanTrackItem", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: "+fe.getMessage());

				}
				catch (Exception e) {
					Log.e("AddTeanTrackItem", "Exception in GET_PHOTO_FROM_GALLERY: Error: "+e.getMessage());
				}
			}

		}
		else if (requestCode == PICTURE_CROP && resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): PICTURE_CROP");
			imageCropped = true;
		}

		else if (requestCode == REQUEST_CODE_ADD_ITEM
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): REQUEST_CODE_ADD_ITEM");
			if (data != null) {
				String selectedItem = data
						.getStringExtra("CommonConstants#KEY_SELECTED_CATEGORY_NAME");


				if (!TextUtils.isEmpty(selectedItem))
					headerText = selectedItem;
			}
		}

		else if (requestCode == REQUEST_CODE_SELECT_FILE
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): REQUEST_CODE_SELECT_FILE");
			fileSelected=true;

			}
		else if (requestCode == REQUEST_CODE_REFRESH_ITEM
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): REQUEST_CODE_REFRESH_ITEM");
			// A refreshed item is passed back as RESULT_OK and this screen closes.
			instance.setResult(RESULT_OK);
			instance.finish();
		}
		// Reached for every request code, including unmatched ones and cancelled results.
		super.onActivityResult(requestCode, resultCode, data);
	}


}
