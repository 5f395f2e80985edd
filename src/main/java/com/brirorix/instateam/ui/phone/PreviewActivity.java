/*
 * Shows a swipeable preview and a thumbnail strip for a list of attachments of one kind (images,
 * documents or a single video) held by the application object. The user can caption, remove and
 * add entries, and Done hands the list back. While the list is below its per-type limit it ends
 * with an add-button entry: the pager shows only the real items, while the strip also shows the
 * add entry, which opens the camera, gallery or file picker. Picker results are flagged in
 * onActivityResult and consumed in onResume, which inserts each new entry before the add entry and
 * selects it. currentPage is shared by the caption watcher, both adapters and every add or remove
 * step.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MatisseImageLoader;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.video.VideoValidator;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends BaseActivity
{
	private ViewPager							viewPager;

	/**
	 * Always the activity itself; it is set in onCreate and again in onActivityResult, and passed
	 * wherever a host activity is needed.
	 */
	private PreviewActivity						hostActivity;

	private NpaLinearLayoutManager				layoutManager;

	private AttachmentPagerAdapter				pagerAdapter;

	private ThumbnailAdapter					thumbnailAdapter;

	/**
	 * Taken from the application in onCreate. When present, the add entry is kept last, so real
	 * items occupy indices 0 to size-2.
	 */
	private ArrayList<AttachmentInfo>			attachments;

	private EmojiconEditText					captionEditText;

	/**
	 * Index in attachments of the item shown in the pager and highlighted in the strip; caption
	 * edits are written to this entry.
	 */
	private int									currentPage;

	/**
	 * The first five flags are set in onActivityResult and cleared in onResume once their result
	 * is handled. paused is true between onPause and onResume, and while it is set
	 * showMessageDialog does nothing.
	 */
	private boolean								photoCaptured, filePicked, galleryPicked, videoPicked, videoCaptured, paused;

	/**
	 * The one dialog currently shown; each new dialog replaces it, and onPause dismisses it.
	 */
	private AlertDialog							dialog;

	/**
	 * The data intent from the latest onActivityResult call, read later by onResume.
	 */
	private Intent								resultIntent;

	/**
	 * Output files handed to the camera apps; onResume reads them after a successful capture.
	 */
	private File								cameraImageFile, cameraVideoFile;

	/**
	 * Selects the attachment kind: 1 is images (up to ten), 3 is documents (up to five), and any
	 * other value is a single video. It decides how entries are drawn, opened and added.
	 */
	private byte								attachmentType;

	private ImageLoader							imageLoader;

	/**
	 * addGalleryImageToPermanentStorage chooses where gallery copies are written. captionHidden
	 * hides the caption box and also turns captionMandatory off in onCreate.
	 */
	private boolean								addGalleryImageToPermanentStorage, captionMandatory, captionHidden;

	/**
	 * Passed to the licence check before each capture or gallery pick.
	 */
	private String								teamIdWithComma;

	/**
	 * Wires up the caption box, emoji panel, thumbnail strip and pager. It runs at the end of
	 * onCreate, after attachments, currentPage and captionHidden are set, because it reads all
	 * three.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindViews()
	{
		Logger.logMessage("PreviewActivity", "bindViews()");

		captionEditText = (EmojiconEditText) findViewById(R.id.EditText_preview);

		ImageView smiley = (ImageView) findViewById(R.id.ImageView_smiley);
		// With captions hidden no watcher is attached, so each entry keeps whatever caption it
		// already has.
		if (captionHidden)
		{
			captionEditText.setVisibility(View.GONE);

			smiley.setVisibility(View.GONE);
		}
		else
		{
			captionEditText.addTextChangedListener(new TextWatcher()
			{
				@SuppressLint("DefaultLocale")
				@Override
				public void afterTextChanged(Editable s)
				{
					// The bounds check covers an empty list and a page index past the end. The
					// text is trimmed before it is stored, so a caption of only spaces is stored
					// as empty and fails the mandatory check on Done.
					if (attachments != null && currentPage >= 0 && attachments.size() > currentPage)
					{
						AttachmentInfo attachmentInfo = attachments.get(currentPage);
						String caption = s.toString().trim();
						attachmentInfo.caption = caption;
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}
			});

			View root = findViewById(R.id.RelativeLayout_preview_image_root);
			final hani.momanii.supernova_emoji_library.Actions.EmojIconActions smileyController = new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(this, root, captionEditText, smiley);
			smileyController.ShowEmojIcon();

			// Any touch on the root closes the emoji panel; returning false lets the touch
			// continue to the views below.
			root.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					smileyController.closeEmojIcon();
					return false;
				}
			});
		}

		thumbnailAdapter = new ThumbnailAdapter(this);

		layoutManager = new NpaLinearLayoutManager(this, NpaLinearLayoutManager.HORIZONTAL, false);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView_preview);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(thumbnailAdapter);

		viewPager = (ViewPager) findViewById(R.id.ViewPager_preview);
		pagerAdapter = new AttachmentPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Restores the page read in onCreate; the pager counts only real items.
		viewPager.setCurrentItem(currentPage);

		viewPager.setPageTransformer(true, new ScalePageTransformer());

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				currentPage = position;

				// Rebinding every thumbnail moves the orange highlight to the new page and loads
				// that page's caption into the edit box.
				thumbnailAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shrinks and fades pages as they move away from the center. position is the page's offset in
	 * page widths: 0 is centered, and -1 and 1 are one page to either side.
	 */
	public class ScalePageTransformer implements ViewPager.PageTransformer
	{

		@Override
		public void transformPage(View view, float position)
		{
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			float MIN_SCALE = 0.85f;
			float MIN_ALPHA = 0.5f;

			// A page more than one width to the left is fully hidden.
			if (position < -1)
			{
				view.setAlpha(0);

			}
			else if (position <= 1)
			{
				// Example: at position 0.1 the scale is max(0.85, 0.9) = 0.9; from 0.15 outward it
				// stays at the 0.85 floor.
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
				float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
				// A page left of center moves right and a page right of center moves left, by half
				// the width lost less a quarter of the height lost. For position 0.1 on a 1000 by
				// 2000 page the margins are 50 and 100, so the shift is -50 + 50 = 0.
				if (position < 0)
				{
					view.setTranslationX(horizontalMargin - verticalMargin / 2);
				}
				else
				{
					view.setTranslationX(-horizontalMargin + verticalMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Alpha maps the scale range 0.85..1 linearly onto 0.5..1. At scale 0.9 it is 0.5
				// + (0.05 / 0.15) * 0.5, about 0.67.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
			}
			else
			{ // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Draws every entry of attachments in the horizontal strip, the add entry included. It is
	 * rebound in full whenever the list or currentPage changes.
	 */
	private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ItemViewHolder>
	{
		private LayoutInflater	inflater;

		public ThumbnailAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder
		{
			public ImageView	deleteButton;

			public ImageView	thumbnailView;

			public View			itemView;

			public ItemViewHolder(View itemView)
			{
				super(itemView);

				this.itemView = itemView;

				deleteButton = (ImageView) itemView.findViewById(R.id.ImageView_preview_delete);
				thumbnailView = (ImageView) itemView.findViewById(R.id.ImageView_preview_thumbnail);
			}
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, final int position)
		{
			final AttachmentInfo info = attachments.get(position);
			// A null entry hides its row instead of drawing it.
			if (info != null)
			{
				holder.itemView.setVisibility(View.VISIBLE);
				// The background is cleared first because holders are reused for other positions
				// and may still carry the highlight.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					holder.thumbnailView.setBackgroundDrawable(null);
				else
					holder.thumbnailView.setBackground(null);

				// Real items fit inside the cell and get the orange background when selected; the
				// add entry shows its icon centered.
				if (!info.isAddButton)
				{
					holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);

					if (currentPage == position)
					{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							holder.thumbnailView.setBackgroundDrawable(getResources().getDrawable(R.color.orange_flat));
						else
							holder.thumbnailView.setBackground(getResources().getDrawable(R.color.orange_flat));
					}
					else
					{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							holder.thumbnailView.setBackgroundDrawable(null);
						else
							holder.thumbnailView.setBackground(null);
					}
				}
				else
					holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER);

				if (info.isAddButton)
					holder.thumbnailView.setImageResource(R.drawable.ic_action_new_dark);
				else
				{
					final ImageViewAware imageAware = new ImageViewAware(holder.thumbnailView, false);
					// Images load the file itself, documents go through loadImage with their path,
					// and videos load their thumbnail path.
					if (attachmentType == 1)
					{
						getImageLoader().displayImage(info.getFilePath(), imageAware, new ImageFailListener(hostActivity, imageAware));
					}
					else if (attachmentType == 3)
					{
						loadImage(PreviewActivity.this, holder.thumbnailView, getImageLoader(), null, null, info.filePath, false);
					}
					else
					{
						getImageLoader().displayImage(info.getThumbnailPath(), imageAware, new ImageFailListener(hostActivity, imageAware));
					}
				}

				if (!info.isAddButton)
				{
					holder.deleteButton.setVisibility(View.VISIBLE);

					// The listener keeps the position bound at this time; removePage then rebinds
					// the whole strip.
					holder.deleteButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							removePage(position);
						}
					});
				}
				else
					holder.deleteButton.setVisibility(View.GONE);

				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The add entry opens the source chooser for the current kind. For videos
						// the size-limit hint is shown first, and the chooser opens only after
						// Proceed.
						if (info.isAddButton)
						{
							if (attachmentType == 1)
								showImageUploadOptions();
							else if (attachmentType == 3)
								pickFile();
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
								builder.setMessage(R.string.video_size_limit_hint);
								builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										showVideoUploadOptions();

									}
								});

								dialog = builder.create();

								dialog.setCanceledOnTouchOutside(true);
								dialog.show();
							}
						}
						else
						{
							// A real item selects its page and refreshes the highlight.
							viewPager.setCurrentItem(position);

							thumbnailAdapter.notifyDataSetChanged();
						}
					}
				});

				// setText fires the caption watcher, which writes the trimmed text back to this
				// same entry because it is the current page.
				if (currentPage == position)
				{
					captionEditText.setText(info.caption);
				}
			}
			else
				holder.itemView.setVisibility(View.GONE);
		}

		@Override
		public int getItemCount()
		{
			if (attachments == null)
				return 0;
			else
				return attachments.size();
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.row_for_preview, parent, false);

			return new ItemViewHolder(view);
		}
	}

	/**
	 * Shows one full-size ImageView per real item. Views are created on demand, and each view
	 * serves as its own page key.
	 */
	public class AttachmentPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			boolean hasAddButton = false;

			for (AttachmentInfo info : attachments)
			{
				if (info != null && info.isAddButton)
					hasAddButton = true;
			}

			// The add entry is not a page: with 3 images plus the add entry, size 4 gives 3 pages.
			// This relies on the add entry being last, which every insert here keeps by adding
			// before the last entry.
			return hasAddButton ? attachments.size() - 1 : attachments.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}

		LinearLayout.LayoutParams	layoutParams	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			ImageView imageView = new ImageView(PreviewActivity.this);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			ImageViewAware imageAware = new ImageViewAware(imageView, false);
			// A null entry still gets an empty page, so the pager position stays valid.
			final AttachmentInfo attachmentInfo = attachments.get(position);
			if (attachmentInfo != null)
			{
				Logger.logMessage("PreviewActivity", "instantiateItem(): attachmentInfo != null");
				if (attachmentType == 1)
				{
					Logger.logMessage("PreviewActivity", "instantiateItem(): IMAGE = " + attachmentInfo.filePath);
					getImageLoader().displayImage(attachmentInfo.getFilePath(), imageAware, new ImageFailListener(hostActivity, imageAware));
				}
				else if (attachmentType == 3)
				{
					Logger.logMessage("PreviewActivity", "instantiateItem(): FILE" + attachmentInfo.filePath);
					loadImage(PreviewActivity.this, imageView, getImageLoader(), null, null, attachmentInfo.getFilePath(), false);
				}
				else
				{
					Logger.logMessage("PreviewActivity", "instantiateItem(): Video");
					getImageLoader().displayImage(attachmentInfo.getThumbnailPath(), imageAware, new ImageFailListener(hostActivity, imageAware));
				}

				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Tapping opens the item: images in the full-screen viewer, documents
						// through FileSystemHelper by their type code, and videos in an external
						// player.
						if (attachmentType == 1)
							UiUtils.showFullImageScreen(PreviewActivity.this, attachmentInfo.filePath);
						else if (attachmentType == 3)
						{
							byte fileType = FileSystemHelper.getFileTypeCode(attachmentInfo.filePath);
							FileSystemHelper.openFile(attachmentInfo.filePath, fileType, PreviewActivity.this);
						}
						else
						{
							File file = new File(attachmentInfo.filePath);
							if (file.exists() && file.canRead())
							{
								try
								{
									Uri filePathURI;
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
									{
										filePathURI = Uri.fromFile(file);
									}
									else
									{
										filePathURI = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file);
									}

									Intent intent = new Intent(Intent.ACTION_VIEW, filePathURI);
									intent.setDataAndType(filePathURI, "video/*");
									// The player activity is not kept in the back stack once the
									// user leaves it.
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									startActivity(intent);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									ToastUtils.showToast(getString(R.string.file_path_not_valid_msg), PreviewActivity.this, false);
								}
							}
							else
							{
								ToastUtils.showToast(getString(R.string.file_path_not_valid_msg), PreviewActivity.this, false);
							}
						}
					}
				});
			}
			else
				Logger.logMessage("PreviewActivity", "instantiateItem(): attachmentInfo NULL");

			// Added at index 0; isViewFromObject matches the page by this same view.
			container.addView(imageView, 0);

			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		/**
		 * Returning null keeps no pager state; the page is restored from currentPage in onCreate
		 * instead.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{

		}
	}

	/**
	 * Caches the loader singleton on first use.
	 */
	private ImageLoader getImageLoader()
	{
		if (imageLoader == null)
			imageLoader = ImageLoader.getInstance();

		return imageLoader;
	}

	/**
	 * Asks for camera permission and then storage permission, nested so the second request happens
	 * only after the first is granted. It then starts the camera with a fresh output file named
	 * after the app and the current time. The denied callbacks do nothing.
	 */
	private void takePhoto()
	{
		if (LicenceManager.checkFeatureAvailable(hostActivity, "attachments", teamIdWithComma))
		{
			checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback()
			{
				@Override
				public void onGranted()
				{
					checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
					{
						@Override
						public void onGranted()
						{
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							cameraImageFile = FileSystemHelper.getImageFile(PreviewActivity.this, getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(), "jpg");
							if (cameraImageFile != null)
							{
								// Below Android N the camera gets a file Uri; from N on it gets a
								// FileProvider Uri with the same authority the video player uses.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
								{
									takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
								}
								else
								{
									takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", cameraImageFile));
								}

								// Request code 1 is matched in onActivityResult and sets
								// photoCaptured.
								startActivityForResult(takePictureIntent, 1);
							}
							else
							{
								// With no output file, an OK-only dialog shows the no-SD-card
								// message.
								Bundle bundle = new Bundle(2);

								bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
								bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));

								showMessageDialog(12, bundle);
							}
						}

						@Override
						public void onDenied()
						{

						}
					});
				}

				@Override
				public void onDenied()
				{

				}
			});

		}

	}
	/**
	 * Same permission chain as takePhoto, but for the video camera; its result returns with
	 * request code 4.
	 */
	private void recordVideo()
	{
		Logger.logLine("PreviewActivity", "captureVideo()");

		if (LicenceManager.checkFeatureAvailable(hostActivity, "attachments", teamIdWithComma))
		{
			checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback()
			{
				@Override
				public void onGranted()
				{
					checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
					{
						@Override
						public void onGranted()
						{
							Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							// If no app handles video capture, nothing happens.
							if (takeVideoIntent.resolveActivity(getPackageManager()) != null)
							{
								cameraVideoFile = FileSystemHelper.getVideoFile(PreviewActivity.this, getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(), "mp4");
								if (cameraVideoFile != null)
								{
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
									{
										takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraVideoFile));
									}
									else
									{
										takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", cameraVideoFile));
									}
									// The capture app is asked to stop after 300 seconds, since
									// this extra is in seconds.
									takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
									startActivityForResult(takeVideoIntent, 4);
								}
								else
								{
									Bundle bundle = new Bundle(2);

									bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
									bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));

									showMessageDialog(12, bundle);
								}

							}
						}

						@Override
						public void onDenied()
						{

						}
					});
				}

				@Override
				public void onDenied()
				{

				}
			});

		}
	}

	/**
	 * Opens the multi-select image picker after the licence check and storage permission; its
	 * result returns with request code 2.
	 */
	private void pickPhotoFromGallery()
	{
		Logger.logLine("PreviewActivity", "getPhotoFromGallery()");

		if (LicenceManager.checkFeatureAvailable(hostActivity, "attachments", teamIdWithComma))
		{
			checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
			{
				@Override
				public void onGranted()
				{
					// The selection is capped at the free slots. The add entry is present whenever
					// this runs, so with 3 images (size 4) the cap is 10 - 3 = 7.
					Matisse.from(hostActivity)
					.choose(MimeType.ofImage())
					.theme(R.style.Matisse_Dracula)
					.countable(true)
					.maxSelectable(10 - (attachments.size() - 1))
					.imageEngine(new MatisseImageLoader())
					.forResult(2);
				}

				@Override
				public void onDenied()
				{

				}
			});

		}
	}

	/**
	 * Returns a temp jpg named by the current time, or shows the no-storage message and returns
	 * null; the gallery handler treats null as a failed item.
	 */
	private File createImageFile()
	{
		File file = FileSystemHelper.getTempFile(this, System.currentTimeMillis() + "", "jpg");
		if (file != null)
			return file;
		else
		{
			Bundle bundle = new Bundle(2);

			bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
			bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));

			showMessageDialog(12, bundle);

			return null;
		}
	}

	/**
	 * Shows the Up arrow, which onOptionsItemSelected treats as cancel.
	 */
	private void initActionBar()
	{
		Logger.logMessage("PreviewActivity", "initActionbarItems()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Opens the app's own file picker after storage permission, limited to the listed extensions.
	 * The chosen path comes back under the FilePickerActivity#FILE_PATH extra with request code 3.
	 */
	private void pickFile()
	{
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
		{

			@Override
			public void onGranted()
			{
				Intent intent = new Intent(hostActivity, FilePickerActivity.class);

				// Files and directories with only these extensions will
				// be visible to user.
				ArrayList<String> arrayList = new ArrayList<String>();
				arrayList.add("pdf");
				arrayList.add("doc");
				arrayList.add("docx");
				arrayList.add("txt");
				arrayList.add("csv");
				arrayList.add("zip");
				arrayList.add("xls");
				arrayList.add("xlsx");
				intent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", arrayList);

				// Start in the external storage root when it is available
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && FileSystemHelper.hasStoragePermission())
				{
					File mPath = new File(Environment.getExternalStorageDirectory(), "");
					intent.putExtra("FilePickerActivity#FILE_PATH", mPath.getPath());
				}

				startActivityForResult(intent, 3);
			}

			@Override
			public void onDenied()
			{

			}
		});

	}

	/**
	 * Offers, through a chooser, any app that returns video content; the result comes back with
	 * request code 5.
	 */
	private void pickVideoFromGallery()
	{
		Logger.logLine("PreviewActivity", "pickVideoFromGallery()");

		if (LicenceManager.checkFeatureAvailable(hostActivity, "attachments", teamIdWithComma))
		{
			checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
			{

				@Override
				public void onGranted()
				{
					Intent intent = new Intent();
					intent.setType("video/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_video)), 5);
				}

				@Override
				public void onDenied()
				{

				}
			});

		}
	}

	/**
	 * Deletes one entry and rebuilds the pager. The adapter is detached and reattached because
	 * PagerAdapter's default getItemPosition keeps existing pages in place, so
	 * notifyDataSetChanged alone would not drop the removed page.
	 */
	private void removePage(int position)
	{
		Logger.logLine("PreviewActivity", "removePage() " + position);

		viewPager.setAdapter(null);

		attachments.remove(position);

		viewPager.setAdapter(pagerAdapter);

		// Removing an item before the current one shifts it down by one, so currentPage follows
		// it: on page 3, removing index 1 gives page 2.
		if (position < currentPage)
			currentPage--;

		boolean hasAddButton = false;

		for (AttachmentInfo info : attachments)
		{
			if (info != null && info.isAddButton)
			{
				hasAddButton = true;
				break;
			}
		}

		// A full list has no add entry. Removing one item frees a slot, so the add entry is
		// appended again.
		if (!hasAddButton)
			attachments.add(new AttachmentInfo(null, null, true, (byte) 0));

		// The current page stays within the real items, before the add-button entry.
		if (currentPage > attachments.size() - 2)
			currentPage = Math.max(0, attachments.size() - 2);

		// Example: with three images plus the add entry, removing page 2 leaves size 3, so page 2
		// exceeds 1 and becomes 1. Removing the last real item leaves size 1 and page 0.
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(currentPage);

		thumbnailAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows a dialog with the bundle's title and message, replacing any open dialog. Nothing is
	 * shown while paused or when either key is missing, so errors found in onResume show only
	 * because paused is cleared there first.
	 */
	private void showMessageDialog(int type, Bundle bundle)
	{
		// check null
		// --------------------------------------
		if (bundle == null || !bundle.containsKey("PreviewActivity#DIALOG_TITLE") || !bundle.containsKey("PreviewActivity#DIALOG_MESSAGE") || paused)
		{
			Logger.logMessage("PreviewActivity", "showCustomDialog(): bundle is null or activity is in pause state");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// The first press of the search key is consumed while the dialog is open.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
				{
					return true; // Do nothing
				}

				return false; // Propagate
			}
		});

		// set title
		// ---------------------------------------------
		builder.setTitle(bundle.getString("PreviewActivity#DIALOG_TITLE"));

		// set message
		// ----------------------------------------
		builder.setMessage(bundle.getString("PreviewActivity#DIALOG_MESSAGE"));

		// Types 12 and 1 both add an OK button that dismisses the stored dialog; any other type
		// gives a dialog without buttons.
		switch (type)
		{

			case 12:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						PreviewActivity.this.dialog.dismiss();
					}
				});
				break;
			case 1:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						PreviewActivity.this.dialog.dismiss();
					}
				});

			default:
				break;
		}

		// show dialog
		// ---------------------------------
		if (this.dialog != null)
			this.dialog.dismiss();

		// The earlier dialog was dismissed just above, so only one is open at a time.
		this.dialog = builder.create();
		this.dialog.show();

	}

	/**
	 * Reads the settings from the saved state after a recreation, otherwise from the launching
	 * intent; both use the keys that onSaveInstanceState writes. The attachment list is not saved
	 * and always comes from the application object.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.logMessage("PreviewActivity", "onCreate()");

		setContentView(R.layout.activity_preview);

		hostActivity = this;

		if (savedInstanceState != null)
		{
			currentPage = savedInstanceState.getInt("PreviewActivity#STRING_EXTRA_PAGE_POSITION", 0);
			teamIdWithComma = savedInstanceState.getString("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
			attachmentType = savedInstanceState.getByte("PreviewActivity#TYPE");
			addGalleryImageToPermanentStorage = savedInstanceState.getBoolean("PreviewActivity#ADD_GALLERY_IMAGE_IN_PERMANENT_STORAGE");
			captionMandatory = savedInstanceState.getBoolean("PreviewActivity#IS_CAPTION_MANDATORY");
			captionHidden = savedInstanceState.getBoolean("PreviewActivity#HIDE_CAPTION");
		}
		else
		{
			Intent data = getIntent();

			if (data != null)
			{
				currentPage = data.getIntExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", 0);
				teamIdWithComma = data.getStringExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
				attachmentType = data.getByteExtra("PreviewActivity#TYPE", (byte) 0);
				addGalleryImageToPermanentStorage = data.getBooleanExtra("PreviewActivity#ADD_GALLERY_IMAGE_IN_PERMANENT_STORAGE", false);
				captionMandatory = data.getBooleanExtra("PreviewActivity#IS_CAPTION_MANDATORY", false);
				captionHidden = data.getBooleanExtra("PreviewActivity#HIDE_CAPTION", false);
			}
		}

		MainApplication application = (MainApplication) getApplication();

		// When the application already holds a list, this activity edits that same list object in
		// place.
		attachments = application.attachments;

		if (attachments == null)
			attachments = new ArrayList<AttachmentInfo>();

		boolean hasAddButton = false;

		for (AttachmentInfo info : attachments)
		{
			if (info != null && info.isAddButton)
			{
				hasAddButton = true;
				break;
			}
		}

		// An add entry is appended when none exists, so the strip always has one before the limit
		// check below.
		if (!hasAddButton)
			attachments.add(new AttachmentInfo(null, null, true, (byte) 0));

		// A list already at its limit loses its last entry, the add entry: ten images make size
		// 11, five documents size 6, and one video size 2.
		if (attachmentType == 1)
		{
			if (attachments.size() == 11)
				attachments.remove(10);
		}
		else if (attachmentType == 3)
		{
			if (attachments.size() == 6)
				attachments.remove(5);
		}
		else
		{
			if (attachments.size() == 2)
				attachments.remove(1);
		}

		// Hidden captions cannot be typed, so they are never required.
		if (captionHidden)
			captionMandatory = false;

		initActionBar();

		bindViews();
	}

	/**
	 * The Done item uses a custom action view, which does not reach onOptionsItemSelected by
	 * itself, so its click is forwarded through performIdentifierAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		getMenuInflater().inflate(R.menu.done_menu_item, menu);

		View menuItem = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));

		if (menuItem != null)
		{
			final TextView titleTextView = (TextView) menuItem.findViewById(R.id.TextView_menu_title);
			titleTextView.setText(R.string.menu_done);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage("PreviewActivity", "onOptionsItemSelected()");

		switch (item.getItemId())
		{
			// Up returns RESULT_CANCELED; entries already added, removed or captioned stay in the
			// list object shared with the application.
			case android.R.id.home:
				UiUtils.hideKeyboardOnly(this, captionEditText);
				setResult(RESULT_CANCELED);

				finish();
				break;

			case R.id.menu_done:
				try
				{
					// Clicks the smiley view before leaving; any exception from that click is
					// ignored.
					findViewById(R.id.ImageView_smiley).performClick();
				}
				catch (Exception e)
				{

				}
				UiUtils.hideKeyboardOnly(this, captionEditText);

				// When captions are required, the first real entry without one stops Done and
				// shows a message. Size 2 means one item plus the add entry, which selects the
				// single-item wording.
				if (captionMandatory)
				{
					if (attachments != null)
					{
						for (AttachmentInfo attachment : attachments)
						{
							if (attachment != null && !attachment.isAddButton && TextUtils.isEmpty(attachment.caption))
							{
								Bundle bundle = new Bundle(2);

								bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
								bundle.putString("PreviewActivity#DIALOG_MESSAGE", attachments.size() == 2 ? getResources().getString(R.string.enter_caption) : getResources().getString(R.string.enter_caption_for_all_documents));

								showMessageDialog(1, bundle);

								// Returning here keeps the activity open so the caption can be
								// entered.
								return super.onOptionsItemSelected(item);
							}
						}
					}
				}

				((MainApplication) getApplication()).attachments = attachments;
				// The list is stored back in the application before RESULT_OK, which also covers a
				// list created here when the application had none.
				setResult(RESULT_OK);
				finish();

				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		Logger.logMessage("PreviewActivity", "onPause()");

		UiUtils.hideKeyboardOnly(this, captionEditText);

		// From now on showMessageDialog does nothing until onResume clears the flag.
		paused = true;

		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Logger.logMessage("PreviewActivity", "onResume()");

		// paused is cleared first so the error dialogs below can show. onActivityResult runs
		// before onResume, and each resume handles at most one flag, in the order photo, gallery,
		// file, picked video, captured video.
		paused = false;

		if (photoCaptured)
		{
			photoCaptured = false;

			if (cameraImageFile != null)
			{
				MediaUtils.processImageFile(cameraImageFile, this);

				// Registers the new photo with the media store so galleries list it.
				MediaScannerConnection.scanFile(this, new String[] { cameraImageFile.getAbsolutePath() }, new String[] { "image/jpeg" }, null);

				// Inserted before the add entry. Example: two photos plus the add entry is size 3;
				// the new photo goes to index 2, size becomes 4, and currentPage = 4 - 2 = 2
				// selects it.
				attachments.add(attachments.size() - 1, new AttachmentInfo(cameraImageFile.getAbsolutePath(), cameraImageFile.getName(), false, (byte) 1));

				currentPage = attachments.size() - 2;

				// Reaching ten photos (size 11) drops the add entry at index 10.
				if (attachments.size() == 11)
					attachments.remove(10);

				pagerAdapter.notifyDataSetChanged();

				viewPager.setCurrentItem(currentPage);

				thumbnailAdapter.notifyDataSetChanged();

				// Scrolls the strip to its last cell so the new item is in view.
				layoutManager.scrollToPosition(attachments.size() - 1);
			}
			else
			{
				Bundle bundle = new Bundle(2);

				bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_picture));

				showMessageDialog(1, bundle);
			}
		}
		else if (galleryPicked)
		{
			galleryPicked = false;
			boolean showError = false;

			if (resultIntent != null)
			{
				List<Uri> selectedImages = Matisse.obtainResult(resultIntent);
				if (selectedImages != null)
				{
					boolean attachmentAdded = false;

					for (Uri uri : selectedImages)
					{
						if (uri != null)
						{
							try
							{
								File imgFile = null;

								// Each picked image is copied into a file the app owns, permanent
								// or temporary by the launch setting, and processed before it is
								// added.
								if (addGalleryImageToPermanentStorage)
									imgFile = FileSystemHelper.getImageFile(hostActivity, getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(), "jpg");
								else
									imgFile = createImageFile();

								if (imgFile != null)
								{
									// copy file from content
									FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(uri), imgFile.getPath());

									MediaUtils.processImageFile(imgFile, this);

									// The display name is the last path segment of the content
									// Uri's string form.
									File image = new File(uri + "");

									attachments.add(attachments.size() - 1, new AttachmentInfo(imgFile.getAbsolutePath(), image.getName(), false, (byte) 1));

									currentPage = attachments.size() - 2;

									attachmentAdded = true;

									// the limit is reached: drop the add button and stop taking images
									if (attachments.size() == 11)
									{
										attachments.remove(10);
										break;
									}
								}
								else
									showError = true;
							}
							catch (FileNotFoundException e)
							{
								showError = true;
								Logger.recordMessage("PreviewActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
							}
							catch (Exception e)
							{
								// A failed item sets showError, but the items already copied stay
								// in the list.
								showError = true;
								Logger.recordMessage("PreviewActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
							}
						}
						else
							showError = true;
					}

					// The pager and strip are refreshed once, after the loop, and only if at least
					// one image was added; an error dialog may still follow for the failed ones.
					if (attachmentAdded)
					{
						pagerAdapter.notifyDataSetChanged();

						viewPager.setCurrentItem(currentPage);

						thumbnailAdapter.notifyDataSetChanged();

						layoutManager.scrollToPosition(attachments.size() - 1);
					}
				}
				else
					showError = true;
			}
			else
				showError = true;

			if (showError)
			{
				Bundle bundle = new Bundle(2);

				bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_picture));

				showMessageDialog(1, bundle);
			}

		}
		else if (filePicked)
		{
			filePicked = false;

			// The picker returns a full path, and the name is the part after the last separator.
			String filePath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");

			if (!TextUtils.isEmpty(filePath))
			{
				String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);

				attachments.add(attachments.size() - 1, new AttachmentInfo(filePath, fileName, false, (byte) 3));

				currentPage = attachments.size() - 2;

				// Reaching five documents (size 6) drops the add entry.
				if (attachments.size() == 6)
					attachments.remove(5);

				pagerAdapter.notifyDataSetChanged();

				viewPager.setCurrentItem(currentPage);

				thumbnailAdapter.notifyDataSetChanged();

				layoutManager.scrollToPosition(attachments.size() - 1);
			}
			else
			{
				Bundle bundle = new Bundle(2);

				bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_file));

				showMessageDialog(1, bundle);

			}
		}
		else if (videoPicked)
		{
			videoPicked = false;
			// The chooser's Uri is turned into a file path, and VideoValidator decides whether it
			// is accepted; a rejected video gets the too-large message.
			String filePath = UiUtils.getRealPathFromUri(resultIntent.getData(), this);
			if (VideoValidator.isValidVideo(filePath))
				prepareVideoDetails(filePath);
			else
			{
				Bundle bundle = new Bundle(2);

				bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.video_is_too_large));

				showMessageDialog(1, bundle);
			}
		}
		else if (videoCaptured)
		{
			videoCaptured = false;

			if (cameraVideoFile != null)
			{
				// Registered with the media store without a MIME type.
				MediaScannerConnection.scanFile(this, new String[] { cameraVideoFile.getAbsolutePath() }, null, null);
				if (VideoValidator.isValidVideo(cameraVideoFile.getAbsolutePath()))
					prepareVideoDetails(cameraVideoFile.getAbsolutePath());
				else
				{
					Bundle bundle = new Bundle(2);

					bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
					bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.video_is_too_large));

					showMessageDialog(1, bundle);
				}
			}
			else
			{
				Bundle bundle = new Bundle(2);

				bundle.putString("PreviewActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				bundle.putString("PreviewActivity#DIALOG_MESSAGE", getResources().getString(R.string.unable_to_take_video));

				showMessageDialog(1, bundle);
			}
		}
	}

	/**
	 * Without a camera this goes straight to the gallery; otherwise the user chooses Camera or
	 * Gallery, and the choice is matched by its label text.
	 */
	private void showImageUploadOptions()
	{
		Logger.logLine("PreviewActivity", "showImageUploadOptions()");

		if (dialog != null)
			dialog.dismiss();

		if (!UiUtils.hasCamera(this))
			pickPhotoFromGallery();
		else
		{
			Resources resources = getResources();
			final CharSequence[] items = { resources.getString(R.string.camera), resources.getString(R.string.gallery) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.add_picture_via);

			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					dialog.dismiss();

					if (items[item].equals(getResources().getString(R.string.camera)))
					{
						takePhoto();
					}
					else if (items[item].equals(getResources().getString(R.string.gallery)))
						pickPhotoFromGallery();
				}
			});

			dialog = builder.create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Same flow as showImageUploadOptions, but for video capture or video pick.
	 */
	private void showVideoUploadOptions()
	{
		Logger.logLine("PreviewActivity", "showVideoUploadOptions()");

		if (dialog != null)
			dialog.dismiss();

		if (!UiUtils.hasCamera(this))
			pickVideoFromGallery();
		else
		{
			Resources resources = getResources();
			final CharSequence[] items = { resources.getString(R.string.camera), resources.getString(R.string.gallery) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.add_video_via);

			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					dialog.dismiss();

					if (items[item].equals(getResources().getString(R.string.camera)))
					{
						recordVideo();
					}
					else if (items[item].equals(getResources().getString(R.string.gallery)))
						pickVideoFromGallery();
				}
			});

			dialog = builder.create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Adds a video entry, with a thumbnail when one can be made. The thumbnail is compressed as
	 * PNG at quality 100 into a temp file, and its path is stored only when compress reports
	 * success; otherwise null is stored.
	 */
	void prepareVideoDetails(String filePath)
	{
		Logger.logLine("PreviewActivity", "prepareVideoDetails()");

		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
		File saveFile = FileSystemHelper.getTempFile(this, System.currentTimeMillis() + "", "jpeg");

		boolean thumbPictureSaved = false;

		// With no thumbnail bitmap, the entry is still added, without a thumbnail path.
		if (thumb != null)
		{
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(saveFile);
				thumbPictureSaved = thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			MediaUtils.processImageFile(saveFile, this);
		}

		attachments.add(attachments.size() - 1, new AttachmentInfo(filePath, new File(filePath).getName(), false, (byte) 2, thumbPictureSaved ? saveFile.getAbsolutePath()
		: null, null));

		// currentPage is set before the add entry is dropped. From an empty list the video goes to
		// index 0, size becomes 2 and the page is 0; size 2 means the one-video limit is reached,
		// so index 1, the add entry, is removed.
		currentPage = attachments.size() - 2;

		if (attachments.size() == 2)
			attachments.remove(1);

		pagerAdapter.notifyDataSetChanged();

		viewPager.setCurrentItem(currentPage);

		thumbnailAdapter.notifyDataSetChanged();

		layoutManager.scrollToPosition(attachments.size() - 1);
	}

	/**
	 * Only records the outcome; onResume, which follows, changes the list and views. resultIntent
	 * is replaced on every call, whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.logMessage("PreviewActivity", "onActivityResult()");

		hostActivity = this;
		resultIntent = data;

		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			photoCaptured = true;
		}
		else if (requestCode == 2 && resultCode == RESULT_OK)
		{
			galleryPicked = true;
		}
		else if (requestCode == 3 && resultCode == RESULT_OK)
		{
			filePicked = true;
		}
		else if (requestCode == 4 && resultCode == RESULT_OK)
		{
			videoCaptured = true;
		}
		else if (requestCode == 5 && resultCode == RESULT_OK)
		{
			videoPicked = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves currentPage and the settings read in onCreate under the same keys; the attachments
	 * stay in the application object.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		Logger.logMessage("PreviewActivity", "onSaveInstanceState ");

		bundle.putInt("PreviewActivity#STRING_EXTRA_PAGE_POSITION", currentPage);
		bundle.putString("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdWithComma);
		bundle.putByte("PreviewActivity#TYPE", attachmentType);

		bundle.putBoolean("PreviewActivity#ADD_GALLERY_IMAGE_IN_PERMANENT_STORAGE", addGalleryImageToPermanentStorage);
		bundle.putBoolean("PreviewActivity#IS_CAPTION_MANDATORY", captionMandatory);
		bundle.putBoolean("PreviewActivity#HIDE_CAPTION", captionHidden);

		super.onSaveInstanceState(bundle);
	}
}
