/*
 * Reads the shared preview list from the application object once in onCreate, uses an empty list
 * if there is none, and hands it to a ViewPager whose adapter builds one page per entry. Both the
 * page-change listener and the first page set in onCreate go through showCaption, which keeps the
 * caption and the "n/total" title in step with the shown page. Image entries load their large
 * picture into the page. Every other entry gets an icon or thumbnail plus a tap handler that calls
 * openExternally, which fires an ACTION_VIEW intent.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.TeamDocPreview;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;

import java.util.ArrayList;

/**
 * Pages through the attachments a team message or fundraiser left in
 * MainApplication.teamDocPreviews, from STRING_EXTRA_PAGE_POSITION. Images show full size; a file,
 * video or web link opens in its viewer when tapped. The caption of the shown page is above it.
 */
public class TeamDocumentPreviewActivity extends BaseActivity {
    private static final String TAG = "TeamDocumentPreviewActivity";
    /**
     * Intent key for the page shown first; onCreate replaces an out-of-range value with page 0.
     */
    public static final String STRING_EXTRA_PAGE_POSITION = TAG + "#STRING_EXTRA_PAGE_POSITION";

    /**
     * Holds the list object taken from MainApplication, so the adapter's count and pages read that
     * same list; an empty list gives a pager with no pages.
     */
    private ArrayList<TeamDocPreview> previews;
    private TextView captionView;
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        previews = ((MainApplication) getApplication()).teamDocPreviews;
        if (previews == null) {
            previews = new ArrayList<TeamDocPreview>();
        }
        setContentView(R.layout.activity_member_media_preview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This screen does not use the layout's attachment container, so it is hidden.
        findViewById(R.id.LinearLayout_attachment_container).setVisibility(View.GONE);
        captionView = (TextView) findViewById(R.id.TextView_preview);
        // One option set reused by every page: the same placeholder drawable for loading, an empty
        // URI and failure, with memory and disk caching on.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_load_img)
                .showImageForEmptyUri(R.drawable.ic_load_img)
                .showImageOnFail(R.drawable.ic_load_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ViewPager viewPager = (ViewPager) findViewById(R.id.ViewPager_preview);
        viewPager.setAdapter(new PreviewPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCaption(position);
            }
        });
        // Clamp: with 5 previews, an extra of 7 or -1 becomes 0, and with no previews any value
        // becomes 0.
        int position = getIntent().getIntExtra(STRING_EXTRA_PAGE_POSITION, 0);
        if (position < 0 || position >= previews.size()) {
            position = 0;
        }
        viewPager.setCurrentItem(position);
        // Called directly because the pager sends no page-selected event for position 0, which it
        // already holds, so the first caption would otherwise stay unset.
        showCaption(position);
    }

    private void showCaption(int position) {
        // A position past the end or a null entry leaves the caption null, and a null or empty
        // caption hides the view.
        String caption = position < previews.size() && previews.get(position) != null
                ? previews.get(position).caption : null;
        captionView.setText(caption);
        captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        // The title counts from 1: index 2 of 5 entries shows "3/5".
        setTitle((position + 1) + "/" + previews.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens a non-image attachment in the app that shows it. */
    private void openExternally(TeamDocPreview preview) {
        // A video entry with a videoId opens a YouTube watch page built from that id; every other
        // case, including a video without an id, uses the entry's url.
        String url = preview.type == AttachmentInfo.PreviewType.VIDEO && !TextUtils.isEmpty(preview.videoId)
                ? "https://www.youtube.com/watch?v=" + preview.videoId : preview.url;
        // An entry with no address does nothing when tapped.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showMessageRes(R.string.no_app_to_open_file);
        }
    }

    /**
     * Pages are built fresh in instantiateItem and removed in destroyItem. The page view itself is
     * the key object, which isViewFromObject compares by identity.
     */
    private class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(TeamDocumentPreviewActivity.this)
                    .inflate(R.layout.view_pager_team_doc_preview, container, false);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
            ImageView thumbnail = (ImageView) view.findViewById(R.id.ImageView_preview_thumbnail);
            // The progress bar stays hidden; the loading placeholder drawable stands in while an
            // image loads.
            progressBar.setVisibility(View.GONE);
            // A null entry leaves a blank page with no tap handler.
            final TeamDocPreview preview = previews.get(position);
            if (preview != null) {
                if (preview.type == AttachmentInfo.PreviewType.IMAGE) {
                    thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Uses bigUrl and falls back to url when bigUrl is null or empty; image pages
                    // get no tap handler.
                    ImageLoader.getInstance().displayImage(
                            !TextUtils.isEmpty(preview.bigUrl) ? preview.bigUrl : preview.url, thumbnail, displayOptions);
                } else {
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // A web link has no picture to load, so a fixed icon is shown.
                    if (preview.type == AttachmentInfo.PreviewType.WEB_LINK) {
                        thumbnail.setImageResource(R.drawable.ic_weblink);
                    } else {
                        // File and video entries get their picture from url through the shared
                        // loadImage helper.
                        loadImage(TeamDocumentPreviewActivity.this, thumbnail, ImageLoader.getInstance(), null,
                                displayOptions, preview.url, false);
                    }
                    thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openExternally(preview);
                        }
                    });
                }
            }
            // The page must be attached here, because ViewPager only shows views that
            // instantiateItem adds to the container.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return previews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
