/*
 * Shows one image full screen, loaded either from an http or https URL through the shared image
 * loader or from a local file path, and lets the user zoom it, share it, print it and save it to
 * the gallery. The path comes from the saved instance state or the launching intent's extras under
 * one key. onCreate decides from the path whether it is a URL, and bindViews starts loading it.
 * When loading completes, imageLoaded is set and the options menu is refreshed; the menu then
 * rebuilds the share intent and the print and save items from that flag and the disk caches. A
 * single Handler posts delayed runnables that hide or restore the action bar and system bars when
 * the image is tapped.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.print.PrintHelper;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.imagezoom.ImageViewTouch;
import com.brirorix.instateam.ui.widget.imagezoom.ImageViewTouchBase;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;

public class ImageActivity extends BaseActivity {

    private static final String		TAG									= "ImageActivity";

    /**
     * Key used both to read the image path or URL from the launching intent's extras and to store
     * it in the saved instance state, so callers must put the path under this exact string.
     */
    private static final String		SIS_KEY_IMAGE_PATH_OR_URL			= "ImageActivity#IMAGE_FILE_PATH_OR_URL";

    /**
     * showCustomDialog needs both of these keys in its bundle; if either is missing, it shows no
     * dialog and only logs.
     */
    private static final String		DIALOG_KEY_DIALOG_TITLE				= "ImageActivity#DIALOG_TITLE";
    private static final String		DIALOG_KEY_DIALOG_MESSAGE			= "ImageActivity#DIALOG_MESSAGE";

    /**
     * True while the action bar is meant to be visible; toggleControls reads it to choose between
     * hiding and showing.
     */
    private boolean		controlsVisible;
    private String			imagePath;
    /**
     * Assigned only in onCreate after bindViews; hideUiRunnable and showControls use it, so
     * neither may run before onCreate finishes.
     */
    private View			imageView;
    /**
     * Only one dialog is held at a time; a new one dismisses the previous one, and onPause
     * dismisses it as well.
     */
    private AlertDialog	dialog;
    private boolean		isUrl;
    /**
     * Gates the save item and the URL share branch; set once a URL finishes loading, or at once
     * for a local file.
     */
    private boolean		imageLoaded;
    /**
     * Lazily fetched singleton whose disk cache is searched before the image loader's own cache
     * when sharing or saving.
     */
    private AvatarHelper storageCache;

    private ProgressBar	progressBar;
    private ImageLoader	imageLoader;
    /**
     * Stays null until the menu has built an image share; the print item prints from this same
     * URI.
     */
    private Uri			shareUri;

    private DisplayImageOptions	displayOptions;

    /**
     * Created on the thread that builds the activity, normally the main thread, so the runnables
     * it posts can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Posted by hideControls one second after the action bar hides, so the status and navigation
     * bars hide as well.
     */
    private final Runnable	hideUiRunnable					= new Runnable() {
																@SuppressLint("InlinedApi")
																@Override
																public void run() {
																	// Immersive sticky full screen without navigation
																	imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
																			| View.SYSTEM_UI_FLAG_FULLSCREEN
																			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
																			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
																			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
																			| 0x00001000);
																}
															};

    /**
     * Despite its name, it shows the action bar; showControls posts it one second after restoring
     * the system bars.
     */
    private final Runnable	hideActionBarRunnable			= new Runnable() {
																@Override
																public void run() {
																	ActionBar actionBar = getSupportActionBar();
																	if (actionBar != null) {
																		actionBar.show();
																	}
																}
															};

    /**
     * Posted by scheduleAutoHide so the controls hide on their own after a delay.
     */
    private final Runnable	hideControlsRunnable			= new Runnable() {
																@Override
																public void run() {
																	hideControls();
																}
															};

    /**
     * Loads the image into the zoom view, or shows the no-image dialog when there is no path. For
     * a URL, the listener hides the progress bar on completion, failure or cancel. Only completion
     * marks the image loaded and refreshes the menu, so share and save can find the cached
     * download. A local path is marked loaded at once, and the progress bar is hidden without
     * waiting for the load.
     */
    private void bindViews() {
        Logger.logLine(TAG, "bindViews()");
        progressBar = (ProgressBar) findViewById(R.id.progressbar_loading);

        if (imagePath == null) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_KEY_DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_KEY_DIALOG_MESSAGE, getResources().getString(R.string.no_image_found));
            showCustomDialog(92, bundle);
        }
        else {
            ImageViewTouch imageDisplay = (ImageViewTouch) findViewById(R.id.imgDisplay);
            imageDisplay.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            ImageViewAware imageViewAware = new ImageViewAware(imageDisplay, false);
            if (isUrl) {
                getImageLoader().displayImage(imagePath, imageViewAware, getDisplayOptions(), new ImageFailListener(this, imageViewAware) {
                    @Override
                    public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                        // The callback can arrive after the view has lost its context; this check
                        // skips the UI work then.
                        if (imageView != null && imageView.getContext() != null) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            imageLoaded = true;
                            refreshOptionsMenu();
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The superclass runs first so ImageFailListener's own failure handling
                        // still happens before the progress bar is hidden.
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (view != null && view.getContext() != null) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        if (view != null && view.getContext() != null) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
            else {
                // A local file counts as loaded before the loader has drawn it, so the menu can
                // offer save and share straight away.
                imageLoaded = true;

                if (!imagePath.startsWith("file://")) {
                    imagePath = "file://" + imagePath;
                }
                getImageLoader().displayImage(imagePath,
                        imageViewAware, new ImageFailListener(this, imageViewAware));
                progressBar.setVisibility(View.GONE);
            }
        }
        // Runs for every branch, so the menu matches the current imageLoaded value even when no
        // load was started.
        refreshOptionsMenu();
    }

    /**
     * Hides the action bar now and the system bars one second later. Cancelling a pending show
     * keeps a quick second tap from bringing the action bar back after the hide.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsVisible = false;
        handler.removeCallbacks(hideActionBarRunnable);
        handler.postDelayed(hideUiRunnable, 1000);
    }

    /**
     * The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
     * finishes the activity.
     */
    private void initActionBarItems() {
        Logger.logMessage(TAG, "initActionbarItems()");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Restores the system bars while keeping a full-screen layout, then shows the action bar a
     * second later. Cancelling a pending system-bar hide means a quick hide-then-show ends with
     * the controls visible.
     */
    @SuppressLint("InlinedApi")
    private void showControls() {
        imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(hideActionBarRunnable, 1000);
    }

    /**
     * Builds an alert dialog with the bundle's title and message, and lets a touch outside dismiss
     * it. Ids 1 and 92 both add an OK button that dismisses the current dialog; any other id gets
     * a dialog with no buttons.
     */
    private void showCustomDialog(int dialogId, Bundle bundle) {
        // The negated condition reads as: the bundle is present and holds both the title and the
        // message keys.
        if (!(bundle == null || !bundle.containsKey(DIALOG_KEY_DIALOG_TITLE)
                || !bundle.containsKey(DIALOG_KEY_DIALOG_MESSAGE))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Swallow the search key
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            builder.setTitle(bundle.getString(DIALOG_KEY_DIALOG_TITLE));
            builder.setMessage(bundle.getString(DIALOG_KEY_DIALOG_MESSAGE));
            switch (dialogId) {
                case 1:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case 92:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
            }
            // Dismissing any dialog still on screen before the field is overwritten keeps at most
            // one showing.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }
        Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        }
        else {
            showControls();
        }
    }

    /**
     * Reads the path from saved state first, so a recreated activity keeps its image, and from the
     * intent only on a fresh start. bindViews runs before imageView is assigned, which works
     * because it looks up the zoom view itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString(SIS_KEY_IMAGE_PATH_OR_URL);
        }
        else {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                imagePath = intent.getExtras().getString(SIS_KEY_IMAGE_PATH_OR_URL);
            }
        }

        if (imagePath != null) {
            if (imagePath.contains("http://") || imagePath.contains("https://")) {
                isUrl = true;
            }
            else {
                isUrl = false;
            }
        }

        bindViews();
        initActionBarItems();
        // Controls start visible, and onPostCreate then schedules their automatic hide.
        controlsVisible = true;

        imageView = findViewById(R.id.imgDisplay);
        ((ImageViewTouch) imageView).setSingleTapListener(new ImageViewTouch.SingleTapListener() {
            @Override
            public void onSingleTap() {
                toggleControls();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });

        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);

    }

    /**
     * Builds items only when there is a path: an optional print item, then share and save. Share
     * targets the local file directly, or for a loaded URL a temporary copy of the cached
     * download, falling back to sending the URL as text. Each time the menu is built, shareUri and
     * the temporary copy are rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (imagePath != null) {
            Logger.logMessage(TAG, "onCreateOptionsMenu() :Is Image Url = " + isUrl);

            // The print item reuses the generic ok menu entry, retitled as print. Its custom
            // action view would not fire the item by itself, so its click is forwarded to menu_ok
            // and reaches onOptionsItemSelected.
            if (PrintHelper.systemSupportsPrint()) {
                getMenuInflater().inflate(R.menu.ok_menu_item,
                        menu);
                MenuItem menuItemToPrint = menu.findItem(R.id.menu_ok);
                View printMenu = MenuItemCompat.getActionView(menuItemToPrint);
                if (printMenu != null) {
                    ((TextView) printMenu.findViewById(R.id.TextView_menu_title)).setText(R.string.print);
                    printMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menu.performIdentifierAction(R.id.menu_ok, 0);
                        }
                    });
                }
            }

            getMenuInflater().inflate(R.menu.image_menu, menu);

            MenuItem shareActionItem = menu.findItem(R.id.menu_share);
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareActionItem);

            Intent shareIntent = new Intent("android.intent.action.SEND");

            if (!isUrl) {
                shareActionItem.setVisible(true);
                shareIntent.setType("image/*");

                String imagePathTemp = new String(imagePath);

                if (imagePathTemp.contains("file://")) {
                    imagePathTemp = imagePathTemp.replace("file://", "");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareUri = FileProvider.getUriForFile(MainApplication.appContext,
                            "com.brirorix.instateam.provider", new File(imagePathTemp));
                }
                else {
                    shareUri = Uri.fromFile(new File(imagePathTemp));
                }
                shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
            }
            else if (imageLoaded) {
                boolean hasImage = false;
                shareActionItem.setVisible(true);
                File sharePhotoFile = FileSystemHelper.getTempFile(this, "ShareImage", "jpg");
                if (sharePhotoFile != null) {
                    File imageToShare = null;
                    try {
                        DiskCache imageStorageCache = getStorageCache().getDiskCache();
                        DiskCache imageLoaderStorageCache = getImageLoader().getDiskCache();
                        // The helper's cache is checked before the loader's cache, and the first
                        // hit is the file that gets copied.
                        if (imageStorageCache != null && DiskCacheUtils.findInCache(imagePath, imageStorageCache) != null) {
                            Logger.logLine(TAG, "Inside another image loader storage cache2");
                            imageToShare = imageStorageCache.get(imagePath);
                        }
                        else if (imageLoaderStorageCache != null && DiskCacheUtils.findInCache(imagePath, imageLoaderStorageCache) != null) {
                            imageToShare = imageLoaderStorageCache.get(imagePath);
                            Logger.logLine(TAG, "Inside image loader storage cache1");
                        }
                    }
                    catch (Exception e) {
                        Logger.recordMessage(TAG,
                                new StringBuilder().append("onCreateOptionsMenu(): ").append(e).toString());
                    }

                    // The cached file is copied to the temporary file, and the share points at
                    // that copy rather than at the cache entry.
                    if (imageToShare != null) {
                        hasImage = FileSystemHelper.copyFile(imageToShare.getAbsolutePath(),
                                sharePhotoFile.getAbsolutePath());
                        if (hasImage) {
                            shareIntent.setType("image/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                shareUri = FileProvider.getUriForFile(MainApplication.appContext,
                                        "com.brirorix.instateam.provider", sharePhotoFile);
                            }
                            else {
                                shareUri = Uri.fromFile(sharePhotoFile);
                            }
                            shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
                        }
                    }
                }
                // Any miss along the way (no temporary file, no cache hit, or a failed copy)
                // leaves hasImage false, and the URL is shared as plain text.
                if (!hasImage) {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", imagePath);
                }
            }

            if (shareActionProvider != null) {
                shareActionProvider.setShareIntent(shareIntent);
            }
            // Save stays hidden until the image is loaded, matching the check in
            // onOptionsItemSelected.
            menu.findItem(R.id.menu_save_to_gallary).setVisible(imageLoaded);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logLine(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Consumes the first press of the search key and a long press of the menu key, so neither
     * reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logLine(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_ok:
                // Printing needs shareUri, so it does nothing after only a text share has been
                // built, or before the menu exists.
                if (PrintHelper.systemSupportsPrint() && shareUri != null) {
                    PrintHelper printHelper = new PrintHelper(this);
                    printHelper.setScaleMode(1);
                    printHelper.setColorMode(2);

                    try {
                        printHelper.printBitmap("Print ", shareUri);
                    }
                    catch (Exception e) {
                        Logger.recordMessage(TAG, "Error printing: " + e);
                    }

                }
                break;
            case R.id.menu_save_to_gallary:
                // Storage write permission is requested first; when it is denied, onDenied does
                // nothing.
                if (imageLoaded) {
                    checkPermissionAndRun(R.string.permission_for_storage,
                            R.string.need_to_allow_access_to_storage,
                            R.string.permission_toast_for_storage,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            new PermissionCallback() {

                                @Override
                                public void onGranted() {
                                    Resources resources = getResources();
                                    // Same cache order as sharing: the helper's cache first, then
                                    // the loader's cache, which is tried only if the first gave no
                                    // result.
                                    DiskCache imageLoaderStorageCache = getImageLoader().getDiskCache();
                                    DiskCache adapterStorageCache = getStorageCache().getDiskCache();
                                    String msgToShow = null;
                                    if (adapterStorageCache != null) {
                                        File cashedImageFile = DiskCacheUtils.findInCache(imagePath, adapterStorageCache);
                                        if (cashedImageFile != null) {
                                            msgToShow = UiUtils.saveImageToGallery(cashedImageFile.getAbsolutePath(),
                                                    ImageActivity.this);
                                        }
                                    }
                                    if (msgToShow == null && imageLoaderStorageCache != null) {
                                        File cashedImageFile = DiskCacheUtils.findInCache(imagePath,
                                                imageLoaderStorageCache);
                                        if (cashedImageFile != null) {
                                            msgToShow = UiUtils.saveImageToGallery(
                                                    cashedImageFile.getAbsolutePath(), ImageActivity.this);
                                        }
                                    }

                                    // Only whether saveImageToGallery returned null matters:
                                    // non-null is shown as the fixed success text and null as the
                                    // failure text.
                                    msgToShow = msgToShow != null ?
                                            resources.getString(R.string.
                                                    image_saved_in_gallery) :
                                            resources.getString(R.string.unable_to_save_image);

                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(DIALOG_KEY_DIALOG_TITLE,
                                            resources.getString(R.string.app_name));
                                    bundle.putString(DIALOG_KEY_DIALOG_MESSAGE, msgToShow);
                                    showCustomDialog(1, bundle);
                                }

                                @Override
                                public void onDenied() {

                                }
                            }
                    );
                }
                break;
        }
        // Items handled above still fall through to the superclass, whose return value becomes the
        // result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing here keeps a dialog from staying attached to an activity that is leaving the
     * screen.
     */
    @Override
    public void onPause() {
        Logger.logLine(TAG, "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    /**
     * The controls hide on their own three seconds after creation finishes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        scheduleAutoHide(3000);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState() ");
        outState.putString(SIS_KEY_IMAGE_PATH_OR_URL, imagePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes any pending auto-hide before posting, so repeated calls keep only the latest delay,
     * in milliseconds.
     */
    private void scheduleAutoHide(int delay) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    /**
     * Fetched on first use and cached in the field, so later calls reuse the same instance.
     */
    private AvatarHelper getStorageCache() {
        if (storageCache == null) {
            storageCache = AvatarHelper.getInstance();
        }
        return storageCache;
    }

    /**
     * Fetched on first use and cached in the field, so later calls reuse the same loader.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused for URL loads. It uses a medium gray placeholder for the loading,
     * empty and failed states, and full-colour ARGB_8888 bitmaps. It caches in memory and on disk,
     * which is what lets sharing and saving later find the downloaded file through DiskCacheUtils.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.color.gray_medium)
                    .showImageForEmptyUri(R.color.gray_medium)
                    .showImageOnFail(R.color.gray_medium)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888);

            displayOptions = builder.build();

        }
        return displayOptions;
    }

}
