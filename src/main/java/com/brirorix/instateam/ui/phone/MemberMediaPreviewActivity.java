/*
 * Shows one member's media as a swipeable pager with a strip of thumbnails below it, and lets the
 * user delete the page on screen. onCreate reads the position, media type and ids from saved state
 * or the intent, then picks one of two lists held by MainApplication. bindViews and initPageView
 * then set up the pager, the strip and the id of the page shown. Page changes, thumbnail taps and
 * deletions all go back through initPageView and renderHorizontalView, which read the shared
 * currentPosition and mediaList. A delete runs a confirm dialog, then MediaDeleter's network call,
 * then removePage and a success dialog that finishes the activity once the list is empty.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberMediaPreview;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberMediaPreviewActivity extends BaseActivity {
	/**
	 * Set to false in onResume and true in onPause; while true, showCustomDialog shows nothing.
	 */
	private boolean isPaused;
	private MediaDeleter mediaDeleter;
	/**
	 * Id of the entry on screen, set by initPageView and read when the user confirms a delete;
	 * null when that entry is null or the position is out of range.
	 */
	private String currentMediaId;
	private ViewPager viewPager;
	/**
	 * The same list object MainApplication holds, not a copy, so removePage's removal also changes
	 * the application's list.
	 */
	private ArrayList<MemberMediaPreview> mediaList;
	/**
	 * Index of the page on screen; the pager, the highlighted thumbnail, the caption and the
	 * delete all use it.
	 */
	private int currentPosition;
	private EmojiconTextView captionView;
	private PreviewPagerAdapter pagerAdapter;
	private LinearLayout thumbnailContainer;
	/**
	 * Urls whose file download is running; StoragePermissionCallback checks it to avoid starting a
	 * second download of the same url, and FileLoaderTask removes the url when it ends.
	 */
	ArrayList<String> loadingUrls = new ArrayList<String>();
	private AlertDialog dialog;
	/**
	 * Set by removePage when the last entry is removed; the success dialog finishes the activity
	 * when it is true.
	 */
	private boolean noMediaLeft;
	private String memberId;
	private String teamId;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	// 1 = image, 2 = video, 3 = file, anything else = web link
	byte mediaType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("MemberMediaPreviewActivity", "onCreate()");
		setContentView(R.layout.activity_member_media_preview);
		// Saved state wins over the intent, so a recreated activity returns to the page it last
		// showed, not the one it was first opened on.
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("MemberMediaPreviewActivity#STRING_EXTRA_PAGE_POSITION", 0);
			mediaType = savedInstanceState.getByte("MemberMediaPreviewActivity#MEDIA_TYPE");
			memberId = savedInstanceState.getString("MemberMediaPreviewActivity#MEMBER_ID", null);
			teamId = savedInstanceState.getString("MemberMediaPreviewActivity#TEAM_ID", null);
		} else {
			final Intent intent = this.getIntent();
			if (intent != null) {
				currentPosition = intent.getIntExtra("MemberMediaPreviewActivity#STRING_EXTRA_PAGE_POSITION", 0);
				mediaType = intent.getByteExtra("MemberMediaPreviewActivity#MEDIA_TYPE", (byte) 0);
				memberId = intent.getStringExtra("MemberMediaPreviewActivity#MEMBER_ID");
				teamId = intent.getStringExtra("MemberMediaPreviewActivity#TEAM_ID");
			}
		}
		// Only type 3 reads the pending list; every other type, including the default 0 when no
		// intent is present, reads memberMediaPreviews.
		if (mediaType == 3) {
			mediaList = ((MainApplication) getApplication()).pendingMediaPreviews;
		} else {
			mediaList = ((MainApplication) getApplication()).memberMediaPreviews;
		}
		// With nothing to show the activity finishes at once and no views are bound.
		if (mediaList == null || mediaList.isEmpty()) {
			finish();
		} else {
			mediaDeleter = new MediaDeleter();
			initActionBar();
			bindViews();
			// Needed because bindViews attaches the page listener after setCurrentItem, so
			// onPageSelected never fires for the first page.
			initPageView(currentPosition);
		}
	}

	/**
	 * Returns the library's shared ImageLoader, fetched on first call and kept in the field after
	 * that.
	 */
	final ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	
	/**
	 * Built once and reused for every thumbnail and page: the same placeholder is shown while
	 * loading, for an empty uri and on failure, and images are cached in memory and on disk.
	 */
	final DisplayImageOptions getDisplayOptions() {
		if (displayOptions== null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_load_img);
			builder.showImageForEmptyUri(R.drawable.ic_load_img);
			builder.showImageOnFail(R.drawable.ic_load_img);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			displayOptions = builder.build();
		}
		return displayOptions;
	}
	/**
	 * Created on first use, so onResume and onPause always get a deleter even when onCreate did
	 * not create one.
	 */
	private MediaDeleter getMediaDeleter() {
		if (mediaDeleter == null) {
			mediaDeleter = new MediaDeleter();
		}
		return mediaDeleter;
	}
	private void initActionBar() {
		Logger.logMessage("MemberMediaPreviewActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void bindViews() {
		Logger.logMessage("MemberMediaPreviewActivity", "bindViews()");
		captionView = (EmojiconTextView) findViewById(R.id.TextView_preview);
		thumbnailContainer = (LinearLayout) findViewById(R.id.LinearLayout_attachment_container);
		viewPager = (ViewPager) findViewById(R.id.ViewPager_preview);
		pagerAdapter = new PreviewPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Set before the listener is attached, so this jump does not call onPageSelected.
		viewPager.setCurrentItem(currentPosition);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// This method will be invoked when a new page becomes
			// selected.
			@Override
			public void onPageSelected(int position) {
				// Keeps currentPosition in step with swipes and taps, then refreshes the current
				// id and rebuilds the strip so the highlight and caption follow.
				currentPosition = position;
				initPageView(position);
				renderHorizontalView();
			}

			// This method will be invoked when the current page is
			// scrolled
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// Called when the scroll state changes:
			// SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		renderHorizontalView();
	}

	/**
	 * Looks up the id of the entry at position for a later delete, then refreshes the options
	 * menu.
	 */
	private void initPageView(int position) {
		Logger.logLine("MemberMediaPreviewActivity", "initPageView()");
		// Cleared first so an out-of-range or null entry leaves no stale id behind; deleteMedia
		// ignores an empty id.
		currentMediaId = null;
		if (mediaList != null && position>=0 && position< mediaList.size()) {
			final MemberMediaPreview mediaPreview  = mediaList.get(position);
			if (mediaPreview != null) {
				currentMediaId = mediaPreview.id;
			}
		}
		this.refreshOptionsMenu();
	}
 
	/**
	 * Removes the entry at position from the list and rebuilds the pager and strip around the
	 * remaining entries.
	 */
	private void removePage(int position) {
		Logger.logLine("MemberMediaPreviewActivity", "removePage()");
		// PagerAdapter's default getItemPosition keeps pages that already exist, so the adapter is
		// detached and attached again to make the pager rebuild its pages from the shortened list.
		viewPager.setAdapter(null);
		if (mediaList != null) {
			mediaList.remove(position);
		}
		viewPager.setAdapter(pagerAdapter);
		// Steps back one page unless already at 0: with 3 entries and currentPosition 2, deleting
		// leaves 2 entries and position 1; deleting at 0 keeps position 0, which now shows the
		// next entry.
		if (currentPosition != 0) {
			--currentPosition;
		}
		// When entries remain the pager is moved to the new position and the current id is
		// updated; when none remain the preview area is hidden and noMediaLeft tells the success
		// dialog to finish.
		if (mediaList.size() != 0) {
			noMediaLeft = false;
			viewPager.setCurrentItem(currentPosition);
			initPageView(currentPosition);
		} else {
			noMediaLeft = true;
			findViewById(R.id.RelativeLayout_preview_image_root).setVisibility(
					View.GONE);
		}
		renderHorizontalView();
	}

	/**
	 * Rebuilds the whole thumbnail strip from mediaList on every call, highlights the entry at
	 * currentPosition and sets the caption from it.
	 */
	private void renderHorizontalView() {
		Logger.logLine("MemberMediaPreviewActivity", "renderHorizontalView()");
		thumbnailContainer.removeAllViews();
		int i = 0;
		// Null entries still get a view, hidden with GONE, so i keeps matching the list index used
		// by the pager.
		for (final MemberMediaPreview preview : mediaList) {
			final View view = LayoutInflater.from(this).inflate(R.layout.row_for_preview,
					thumbnailContainer, false);
			final ImageView thumbnail = (ImageView) view.findViewById(R.id.ImageView_preview_thumbnail);
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_load);
			final View closeButton = view.findViewById(R.id.ImageView_preview_delete);
			closeButton.setVisibility(View.GONE);
			if (preview != null) {
				view.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					thumbnail.setBackgroundDrawable(null);
				} else {
					thumbnail.setBackground(null);
				}
				thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The current thumbnail gets an orange background as its highlight; all others get
				// none.
				if (currentPosition == i) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						thumbnail.setBackgroundDrawable(getResources().getDrawable(R.color.orange_flat));
					} else {
						thumbnail.setBackground(getResources().getDrawable(R.color.orange_flat));
					}
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						thumbnail.setBackgroundDrawable(null);
					} else {
						thumbnail.setBackground(null);
					}
				}
				final ImageViewAware imageAware = new ImageViewAware(thumbnail, false);
				if (mediaType == 1) {
					// The url is set as the tag before loading so the callbacks below can check
					// that the view still belongs to this url.
					thumbnail.setTag(preview.thumb);
					getImageLoader().displayImage(preview.thumb, imageAware,
							getDisplayOptions(), new ImageFailListener(this, imageAware) {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										// Only touches the view when its tag still matches this
										// preview's url, compared without case, so a result for an
										// old url does not change it.
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.thumb)) {
											progressBar.setVisibility(View.VISIBLE);
											thumbnail.setVisibility(View.INVISIBLE);
										}
									}
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.thumb)) {
											progressBar.setVisibility(View.GONE);
											thumbnail.setVisibility(View.VISIBLE);
										}
									}
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.thumb)) {
											progressBar.setVisibility(View.GONE);
											thumbnail.setVisibility(View.INVISIBLE);
										}
									}
								}
					});
				} else if (mediaType == 3) {
					// File thumbnails are loaded with the file's url through the inherited
					// loadImage, without the tag checks used for images and videos.
					loadImage(this, thumbnail, getImageLoader(), null, getDisplayOptions(), preview.url,
							false);
				} else if (mediaType == 2) {
					thumbnail.setTag(preview.url);
					getImageLoader().displayImage(preview.url, imageAware,
							getDisplayOptions(), new ImageFailListener(this, imageAware) {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.url)) {
											progressBar.setVisibility(View.VISIBLE);
											thumbnail.setVisibility(View.INVISIBLE);
										}
									}
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.url)) {
											progressBar.setVisibility(View.GONE);
											thumbnail.setVisibility(View.VISIBLE);
										}
									}
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.url)) {
											progressBar.setVisibility(View.GONE);
											thumbnail.setVisibility(View.INVISIBLE);
										}
									}
								}
					});
				} else {
					// Any type other than 1, 2 or 3 is shown as a fixed web link icon.
					thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_weblink));
				}
				// Final copy of the loop index so each click listener moves the pager to its own
				// entry.
				final int index = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewPager.setCurrentItem(index);
						renderHorizontalView();
					}
				});
				// The caption follows only the current entry and is hidden when that entry has
				// none; if the current entry is null the caption keeps its earlier text.
				if (currentPosition == i) {
					captionView.setVisibility(
							TextUtils.isEmpty(preview.caption) ? View.GONE : View.VISIBLE);
					captionView.setText(preview.caption);
				}
			} else {
				view.setVisibility(View.GONE);
			}
			thumbnailContainer.addView(view);
			i++;
		}
	}

	/**
	 * Builds one page per entry of mediaList; pages have no saved state and are rebuilt whenever
	 * the adapter is set again.
	 */
	public class PreviewPagerAdapter extends PagerAdapter {
		RelativeLayout.LayoutParams layoutParams;
		// Owning activity, read by the page click listeners
		final MemberMediaPreviewActivity activity = MemberMediaPreviewActivity.this;

		public PreviewPagerAdapter() {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View view = LayoutInflater.from(MemberMediaPreviewActivity.this).inflate(
					R.layout.view_pager_team_doc_preview, container, false);
			final ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.ProgressBar_image_load);
			final ImageView thumbnail = (ImageView) view
					.findViewById(R.id.ImageView_preview_thumbnail);
			final ImageViewAware imageAware = new ImageViewAware(thumbnail, false);
			progressBar.setVisibility(View.GONE);
			// getCount returns mediaList.size(), so the pager only asks for positions inside the
			// list.
			final MemberMediaPreview preview = mediaList.get(position);
			if (preview != null) {
				Logger.logMessage("MemberMediaPreviewActivity",
						"instantiateItem(): attachmentInfo != null");
				if (mediaType == 3) {
					Logger.logMessage("MemberMediaPreviewActivity",
							"instantiateItem(): FILE");
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					loadImage(MemberMediaPreviewActivity.this, thumbnail, getImageLoader(), null,
							getDisplayOptions(), preview.url, false);
				} else if (mediaType == 2 || mediaType == 1) {
					Logger.logMessage("MemberMediaPreviewActivity",
							"instantiateItem(): Video | Image");
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Images and videos show the big version; the tag guards the callbacks in the
					// same way as in the thumbnail strip.
					thumbnail.setTag(preview.big);
					getImageLoader().displayImage(preview.big, imageAware,
							getDisplayOptions(), new ImageFailListener(MemberMediaPreviewActivity.this, imageAware) {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.big)) {
											progressBar.setVisibility(View.VISIBLE);
											thumbnail.setVisibility(View.INVISIBLE);
										}
									}
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.big)) {
											progressBar.setVisibility(View.GONE);
											thumbnail.setVisibility(View.VISIBLE);
										}
									}
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);
									if (view != null && view.getContext() != null && thumbnail != null && progressBar != null) {
										final String imageTag = (String) thumbnail.getTag();
										if (imageTag != null && imageTag.equalsIgnoreCase(preview.big)) {
											progressBar.setVisibility(View.GONE);
											thumbnail.setVisibility(View.INVISIBLE);
										}
									}
								}
					});
				} else {
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_weblink));
				}
				// A tap opens the entry as PreviewClickListener decides; null entries get no
				// listener and an empty page.
				thumbnail.setOnClickListener(new PreviewClickListener(this, preview, thumbnail));
			} else {
				Logger.logMessage("MemberMediaPreviewActivity",
						"instantiateItem(): attachmentInfo NULL");
			}
			// The view itself is the key object for the page, which isViewFromObject and
			// destroyItem rely on.
			container.addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mediaList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// True only for the view that instantiateItem returned for this page.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returns no state, and restoreState does nothing, so the pager keeps no page state across
		 * recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Shrinks and fades pages as they slide: a page at position 0.1 gets scale 0.9 and alpha 0.5 +
	 * (0.05 / 0.15) * 0.5, about 0.67, while any page at 0.15 or further gets scale 0.85 and alpha
	 * 0.5, so only the last part of a swipe changes them.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);
			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
				// For a 600 by 1000 page at scale 0.9, vertMargin is 50 and horzMargin is 30.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				// With those numbers a page at -0.1 moves by 30 - 25 = 5 pixels and one at 0.1
				// moves by -5.
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between 0.85 and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
				// Fade the page relative to its size.
				view.setAlpha(0.5f + (scaleFactor - 0.85f) / (1 - 0.85f) * 0.5f);
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Shows a single dialog with the title and message from customBundle; the buttons depend on
	 * dialogID, and any id other than 1, 0x59 and 0x5a gets no buttons.
	 */
	private void showCustomDialog(final int dialogID, Bundle customBundle) {
		if (customBundle == null
			|| !customBundle.containsKey("MemberMediaPreviewActivity#DIALOG_TITLE")
			|| !customBundle.containsKey("MemberMediaPreviewActivity#DIALOG_MESSAGE")
			|| isPaused) {
			Logger.logMessage("MemberMediaPreviewActivity",
					"showCustomDialog(): bundle is null or activity is in pause state");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInter, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key and lets repeats and all other keys
				// through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (event.getRepeatCount() == 0) {
						return true;
					}
				}
				return false;
			}
		});
		builder.setTitle(customBundle.getString("MemberMediaPreviewActivity#DIALOG_TITLE"));
		builder.setMessage(customBundle.getString("MemberMediaPreviewActivity#DIALOG_MESSAGE"));
		// 1 is a plain message with OK, 0x59 (89) asks to confirm a delete and 0x5a (90) reports a
		// finished delete.
		switch (dialogID) {
			case 1: // information
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MemberMediaPreviewActivity.this.dialog.dismiss();
					}
				});
				break;
			case 0x59: // delete confirmation
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MemberMediaPreviewActivity.this.dialog.dismiss();
						// Uses the id and position current when Yes is pressed, which initPageView
						// last set.
						getMediaDeleter().deleteMedia(currentMediaId, currentPosition);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MemberMediaPreviewActivity.this.dialog.dismiss();
					}
				});
				break;
			// Not cancelable, so the user must press OK, which finishes the activity once no media
			// is left.
			case 0x5a: // delete succeeded
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						MemberMediaPreviewActivity.this.dialog.dismiss();
						if (noMediaLeft) {
							finish();
						}
					}
				});
		}
		// The dialog field holds at most one dialog; the earlier one is closed before it is
		// replaced.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		// Also finishes after a delete dialog when it is dismissed by other means, such as onPause
		// closing it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dialogID == 0x5a && noMediaLeft) {
					finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Downloads a file to filePath on a background thread, then shows it in imageView and, if
	 * asked, opens it.
	 */
	class FileLoaderTask extends AsyncTask<String, Void, Boolean> {
		private String url;
		private ImageView imageView;
		/**
		 * Shadows the activity's mediaType, so openFile receives the file type code given to the
		 * constructor.
		 */
		private Byte mediaType=-1;
		private boolean openAfterLoad;
		private String filePath;

		FileLoaderTask(ImageView imageView, byte mediaType, boolean openAfterLoad, String filePath) {
			this.imageView = imageView;
			this.mediaType = mediaType;
			this.openAfterLoad = openAfterLoad;
			this.filePath = filePath;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (isFinishing()) {
				// activity is already finishing
				Logger.logLine("MemberMediaPreviewActivity",
						"FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
				return false;
			}
			// Stored in the field so onPostExecute can remove it from loadingUrls and compare it
			// with the view's tag.
			url = params[0];
			if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(url)) {
				return false;
			}
			try {
				Call<ResponseBody> call = RequestManager.getInstance()
						.getFileService(MemberMediaPreviewActivity.this)
						.downloadFile(url);
				// Synchronous call, allowed here because doInBackground runs off the main thread.
				Response<ResponseBody> response = call.execute();
				if (!response.isSuccessful()) {
					// if call failed
					Logger.recordMessage("MemberMediaPreviewActivity",
							"FileLoaderAsyncTask : RetrofitError");
					return false;
				}
				// Whoop No Retrofit error !!
				if (response.body() != null) {
					// if some thing came in response body
					if (FileSystemHelper.copyStreamToFile(response.body().byteStream(), filePath)) {
						return true;
					}
				}
			} catch (IOException e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isFinishing()) {
				Logger.logLine("MemberMediaPreviewActivity",
						"FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
				return;
			}
			// Removing the url lets a later tap start a new download of it.
			loadingUrls.remove(url);
			final String imageTag = (String) imageView.getTag();
			// The view is only updated if its tag is still this url, so a view that moved on to
			// another url is left as it is.
			if (imageTag != null && imageTag.equalsIgnoreCase(url)) {
				// check for tag to ensure that the same image if fetched
				// again
				hideProgressIndicator();
				loadImage(MemberMediaPreviewActivity.this, imageView, getImageLoader(), null,
						getDisplayOptions(), url, false);
				if (!result) {
					Resources resources = getResources();
					// Error dialog
					Bundle customBundle = new Bundle(2);
					customBundle.putString("MemberMediaPreviewActivity#DIALOG_TITLE",
							resources.getString(R.string.app_name));
					customBundle.putString("MemberMediaPreviewActivity#DIALOG_MESSAGE",
							resources.getString(R.string.unable_to_load_file));
					// A failed download shows an information dialog, which showCustomDialog drops
					// while the activity is paused.
					showCustomDialog(1, customBundle);
				} else if (openAfterLoad) {
					// Opening is done only on success and only when openAfterLoad was set.
					FileSystemHelper.openFile(filePath, mediaType, MemberMediaPreviewActivity.this);
				}
			}
		}

		/**
		 * Clears the old image before the download starts.
		 */
		@Override
		protected void onPreExecute() {
			showProgressIndicator();
			imageView.setImageDrawable(null);
			super.onPreExecute();
		}
	}

	/**
	 * Runs the delete request for one entry; its activity is set in onResume and cleared in
	 * onPause, and a null activity makes it do nothing.
	 */
	public class MediaDeleter {
		private Activity activity;
		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false when there is no activity; when offline it also hides the progress
		 * indicator and shows an information dialog.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("MemberMediaPreviewActivity",
						"isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				Bundle customBundle = new Bundle(2);
				customBundle.putString("MemberMediaPreviewActivity#DIALOG_TITLE",
					activity.getResources().getString(R.string.network_not_available_title));
				customBundle.putString("MemberMediaPreviewActivity#DIALOG_MESSAGE",
					activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(1, customBundle);
				return false;
			}
			return true;
		}

		public void deleteMedia(String mediaId, final int position) {
			Logger.logLine("MemberMediaPreviewActivity", "deleteMedia()");
			// A null activity means the screen is paused; an empty id means no entry is on screen;
			// both skip the request.
			if (activity == null || TextUtils.isEmpty(mediaId)) {
				return;
			}
			if (!isNetworkAvailable()) {
				return;
			}
			showProgressIndicator();
			Call<CommonResponse> call =
					RequestManager.getInstance()
							.getDeleteMemberAttachmentService(activity)
							.deleteMemberAttachment(teamId, memberId, mediaId);
			// The call stays in networkCalls until one of the callbacks removes it.
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> appResponse) {
					// When the activity is paused the result is dropped, only the progress
					// indicator and the tracked call are cleaned up.
					if (activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					Logger.logMessage("MemberMediaPreviewActivity",
							"deleteMedia(): Success Case");
					// A successful HTTP reply still carries its own status; only status 200 counts
					// as deleted.
					if (appResponse!=null && appResponse.isSuccessful()) {
						CommonResponse response = appResponse.body();
						if (response != null) {
							Resources resources = getResources();
							if (response.status == 200) {
								Logger.logMessage("MemberMediaPreviewActivity",
										"deleteMedia(): Success Case : 200");
								// removePage runs before the dialog is shown so noMediaLeft is
								// already set when the user presses OK.
								removePage(position);
								Bundle customBundle = new Bundle(2);
								customBundle.putString("MemberMediaPreviewActivity#DIALOG_TITLE",
										resources.getString(R.string.app_name));
								customBundle.putString("MemberMediaPreviewActivity#DIALOG_MESSAGE",
										resources .getString(R.string.media_deleted_successfully));
								// 90 is the 0x5a success dialog; the activity also returns
								// RESULT_OK to its caller.
								showCustomDialog(90, customBundle);
								setResult(Activity.RESULT_OK);
							} else {
								Logger.logMessage("MemberMediaPreviewActivity",
										"deleteMedia(): Success Case: error case");
								if (response.error != null) {
									Logger.logMessage("MemberMediaPreviewActivity", "code = "
											+ response.error.code);
									Logger.logMessage("MemberMediaPreviewActivity", "msg = "
											+ response.error.msg);
									showMessageText(response.error.msg);
								}
							}
						}
					} else if (appResponse!=null) {
						// For an HTTP error the error body is parsed for a message, with a fixed
						// message as fallback.
						Logger.logMessage("MemberMediaPreviewActivity",
								"deleteMedia(): Un-success Case: " + appResponse.message());
						final CommonResponse response = ResponseParser.parseCommonResponse(
								appResponse.errorBody());
						if (response != null && response.error != null) {
							Logger.logMessage("MemberMediaPreviewActivity", "code = "
									+ response.error.code);
							Logger.logMessage("MemberMediaPreviewActivity", "msg = "
									+ response.error.msg);
							showMessageText(response.error.msg);
						} else {
							showMessageRes(R.string.network_error_media_remove_failed);
						}
					} else {
						Logger.logMessage("MemberMediaPreviewActivity",
								"deleteMedia(): Un-success Case");
						showMessageRes(R.string.network_error_media_remove_failed);
					}
					// Reached on every branch once the activity is known to be present.
					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable error) {
					if (activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage("MemberMediaPreviewActivity", "deleteMedia(): ERROR Case");
					// A canceled call shows no dialog; any other failure shows the fixed removal
					// error.
					if (!call.isCanceled()) {
						Bundle customBundle = new Bundle(2);
						customBundle.putString(
								"MemberMediaPreviewActivity#DIALOG_TITLE",
								getResources().getString(R.string.app_name));
						customBundle.putString(
								"MemberMediaPreviewActivity#DIALOG_MESSAGE",
								getResources().getString(
										R.string.network_error_media_remove_failed));
						showCustomDialog(1, customBundle);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("MemberMediaPreviewActivity", "onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("MemberMediaPreviewActivity", "onResume()");
		// Gives the deleter its activity again so new deletes and their results are handled.
		getMediaDeleter().setActivity(this);
		isPaused = false;
	}

	@Override
	public void onPause() {
		Logger.logMessage("MemberMediaPreviewActivity", "onPause()");
		// Clearing the activity first makes in-flight delete results be dropped; the dialog is
		// closed and isPaused then blocks new dialogs.
		getMediaDeleter().setActivity(null);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		isPaused = true;
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("MemberMediaPreviewActivity", "onSaveInstanceState ");
		// Stores the same four keys that onCreate reads back; the list itself comes from
		// MainApplication again.
		outState.putInt("MemberMediaPreviewActivity#STRING_EXTRA_PAGE_POSITION", currentPosition);
		outState.putByte("MemberMediaPreviewActivity#MEDIA_TYPE", mediaType);
		outState.putString("MemberMediaPreviewActivity#MEMBER_ID", memberId);
		outState.putString("MemberMediaPreviewActivity#TEAM_ID", teamId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		RequestManager.getInstance().resetDeleteMemberAttachmentService();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so the delete item is not added twice when the menu is rebuilt.
		menu.clear();
		getMenuInflater().inflate(R.menu.delete_menu_item, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("MemberMediaPreviewActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_delete:
				Bundle customBundle = new Bundle(2);
				customBundle.putString("MemberMediaPreviewActivity#DIALOG_TITLE",
						getResources().getString(R.string.app_name));
				customBundle.putString(
						"MemberMediaPreviewActivity#DIALOG_MESSAGE",
						getResources()
								.getString(R.string.want_to_delete_media));
				// 89 is the 0x59 delete confirmation dialog.
				showCustomDialog(89, customBundle);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
