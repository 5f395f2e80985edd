/*
 * Collects a URL and an optional title in two text boxes and returns them as an activity result
 * once the Done item passes validation. The boxes are prefilled from the launching intent only on
 * a fresh start. normalizeLink trims the typed URL, adds a scheme when none is given and checks it
 * against the platform web-URL pattern. When it returns null, done() shows a message and stays
 * open. The edit position from the intent is passed back unchanged, and Up finishes without
 * setting any result.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.UiUtils;

/**
 * Adds a web link (URL and optional title) to an attachment list, or edits the one at
 * EXTRA_WEB_LINK_POSITION. The result carries the link under the CommonConstants keys the callers
 * read, with position -1 for a new link.
 */
public class WebLinkActivity extends BaseActivity {
    private static final String TAG = "WebLinkActivity";
    /**
     * Intent extras are prefixed with TAG, so for example the title key reads
     * "WebLinkActivity#WEB_LINK_TITLE".
     */
    public static final String EXTRA_WEB_LINK_TITLE = TAG + "#WEB_LINK_TITLE";
    public static final String EXTRA_WEB_LINK = TAG + "#WEB_LINK";
    public static final String EXTRA_WEB_LINK_POSITION = TAG + "#WEB_LINK_POSITION";
    /**
     * The result keys are fixed strings rather than TAG-prefixed, so they stay the same if the
     * class or TAG is renamed.
     */
    public static final String KEY_WEB_LINK = "CommonConstants#KEY_WEB_LINK";
    public static final String KEY_WEB_LINK_TITLE = "CommonConstants#KEY_WEB_LINK_TITLE";
    public static final String KEY_WEB_LINK_EDIT_POSITION = "CommonConstants#KEY_WEB_LINK_EDIT_POSITION";

    private EditText titleText;
    private EditText linkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_link);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.web_link);
        titleText = (EditText) findViewById(R.id.EditText_web_link_title);
        linkText = (EditText) findViewById(R.id.EditText_web_link);
        titleText.setHint(R.string.title);
        linkText.setHint(R.string.web_link);
        // After recreation the EditTexts restore the user's typed text themselves, and refilling
        // from the intent here would overwrite those edits.
        if (savedInstanceState == null) {
            titleText.setText(getIntent().getStringExtra(EXTRA_WEB_LINK_TITLE));
            linkText.setText(getIntent().getStringExtra(EXTRA_WEB_LINK));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_menu_item, menu);
        UiUtils.forwardActionView(menu, R.id.menu_done, R.string.menu_done);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            done();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // No setResult call is made on this path, so the caller gets no link data.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The URL gets "http://" when typed without a scheme; anything that is no web address is refused. */
    static String normalizeLink(String link) {
        // Null or empty input gives null, which done() treats as invalid. Whitespace-only input
        // passes this check but fails the pattern match below.
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        String url = link.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return Patterns.WEB_URL.matcher(url).matches() ? url : null;
    }

    private void done() {
        String url = normalizeLink(linkText.getText().toString());
        if (url == null) {
            showMessageRes(R.string.enter_valid_web_link);
            return;
        }
        Intent result = new Intent();
        result.putExtra(KEY_WEB_LINK, url);
        // The title is optional and may be returned as an empty string.
        result.putExtra(KEY_WEB_LINK_TITLE, titleText.getText().toString().trim());
        // When the activity was started without a position, -1 is returned, which marks the link
        // as new.
        result.putExtra(KEY_WEB_LINK_EDIT_POSITION, getIntent().getIntExtra(EXTRA_WEB_LINK_POSITION, -1));
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
