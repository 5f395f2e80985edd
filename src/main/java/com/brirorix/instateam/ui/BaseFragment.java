/*
 * A base fragment that reads a container id and a child-fragment flag at creation, keeps them
 * across recreation, and shows a progress item in the options menu while loading. onCreate sets
 * those fields and the weak activity reference. refreshOptionsMenu and setMenuItem both rely on
 * that reference and do nothing until onCreate has run. startLoading and stopLoading flip the
 * loading flag and invalidate the menu, so onCreateOptionsMenu then adds, shows or hides the menu
 * item with id 0. loadImage either passes a path to the image loader, with a listener that hides a
 * progress bar, or shows a drawable picked by file type.
 */
package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.util.FileSystemHelper;
import androidx.core.view.MenuItemCompat;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {
    /**
     * Stays 0 when no extras carry the key, because Bundle.getInt falls back to 0.
     */
    protected int containerId;
    protected boolean fromChildFragment = false;
    private boolean loading;
    /**
     * Held weakly so the fragment does not keep a destroyed activity alive; it is null until
     * onCreate runs.
     */
    private WeakReference<AppCompatActivity> activityRef;

    protected void stopLoading() {
        loading = false;
        refreshOptionsMenu();
    }

    /**
     * Both branches invalidate the menu, which makes onCreateOptionsMenu run again and read the
     * current loading flag; with no live activity the call does nothing.
     */
    protected void refreshOptionsMenu() {
        if (activityRef != null && activityRef.get() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActivityCompat.invalidateOptionsMenu(activityRef.get());
            } else {
                activityRef.get().supportInvalidateOptionsMenu();
            }
        }
    }

    public void onNetworkConnectionUp() {
        Logger.logMessage(this.getClass().getSimpleName(), "networkConnectionUp()");
    }

    /**
     * The ensureExistance flag is used only on the static-drawable path, where it is passed to
     * FileSystemHelper.getFileImageResource.
     */
    public void loadImage(final Context context, ImageView image, ImageLoader imageLoader,
                          final ProgressBar progressBar, DisplayImageOptions options, String image_path,
                          boolean ensureExistance) {
        int fileType = FileSystemHelper.getFileTypeCode(image_path);

        // Only file type code 8 goes through the asynchronous image loader; every other code gets
        // a fixed drawable at once.
        if (fileType == 8) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageViewAware img = new ImageViewAware(image, false);
            imageLoader.displayImage(image_path, img, options,
                    progressBar == null ? null : new ImageFailListener(context, img) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                Bitmap loadedImage) {
                            // The view and its context are checked before the bar is touched,
                            // since the callback can arrive after the view has been detached.
                            if (view!=null && view.getContext()!=null) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                            // The base listener's failure handling runs first, then the progress
                            // bar is hidden.
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view!=null && view.getContext()!=null) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view!=null && view.getContext()!=null) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
        } else {
            // This path finishes synchronously, so the progress bar is hidden straight away rather
            // than in a callback.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageDrawable(FileSystemHelper.getFileImageResource(fileType, ensureExistance,
                    context.getResources()));
        }
    }

    /**
     * Returns quietly on a null view, on a missing activity, or when the view has no
     * menu_count_root_view child. Once that root is found, its icon and star children are used
     * without null checks.
     */
    public void setMenuItem(boolean showPage, View view, Drawable drawable, View.OnClickListener toggleSave) {
        if (view == null) return;
        if (activityRef == null || (activityRef != null && activityRef.get() == null)) return;
        RelativeLayout rootView = (RelativeLayout) view.findViewById(R.id.menu_count_root_view);
        if (rootView == null)
            return;
        ImageView countView = (ImageView) rootView.findViewById(R.id.ImageView_menu_icon);
        countView.setImageDrawable(drawable);
        TextView buttonView = (TextView) rootView.findViewById(R.id.TextView_star);
        // showPage only switches the star text; the icon and the click listener are set either
        // way.
        if (!showPage) {
            buttonView.setVisibility(View.GONE);
        } else {
            buttonView.setVisibility(View.VISIBLE);
        }
        rootView.setOnClickListener(toggleSave);
    }

    protected void startLoading() {
        loading = true;
        refreshOptionsMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the fragment arguments are preferred and the host intent's extras are
        // the fallback. On recreation the values saved in onSaveInstanceState are used instead.
        if (savedInstanceState == null) {
            Bundle extras = getArguments();
            if (extras == null)
                extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                containerId = extras.getInt("com.brirorix.instateam.ui#fragmentContainerId");
                fromChildFragment = extras.getBoolean(
                        "com.brirorix.instateam.ui#intentFromChildFragment", false);
            }
        } else {
            containerId = savedInstanceState.getInt("com.brirorix.instateam.ui#fragmentContainerId");
            fromChildFragment = savedInstanceState.getBoolean(
                    "com.brirorix.instateam.ui#intentFromChildFragment", false);
        }

        // The host must be an AppCompatActivity, or this cast throws.
        this.activityRef = new WeakReference<>((AppCompatActivity) getActivity());
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 0 marks the loading item; findItem returns null when the item has not been added yet.
        MenuItem loadingItem = menu.findItem(0);
        // Example: startLoading invalidates the menu, and this branch adds the item with a
        // progress action view. stopLoading then invalidates again, and the item is found and
        // hidden, not removed. When not loading and no item exists, nothing is added.
        if (loadingItem == null && loading) {
            // loading item has not been added yet, so add it
            loadingItem = menu.add(Menu.NONE, 0, Menu.NONE, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadingItem.setActionView(R.layout.action_view_progress);
                loadingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItemCompat.setActionView(loadingItem, R.layout.action_view_progress);
                MenuItemCompat.setShowAsAction(loadingItem,
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else if (loadingItem != null) {
            // loading item is already present, so show if necessary
            if (loading) {
                loadingItem.setVisible(true);
            } else {
                loadingItem.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate, or the values are lost on
        // recreation.
        outState.putInt("com.brirorix.instateam.ui#fragmentContainerId", containerId);
        outState.putBoolean("com.brirorix.instateam.ui#intentFromChildFragment", fromChildFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
