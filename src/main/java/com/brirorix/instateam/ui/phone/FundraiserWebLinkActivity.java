/*
 * Keeps an editable or read-only list of a fundraiser's web links, stored as AttachmentInfo
 * entries. The list arrives as JSON in the intent, or from saved state after recreation, and only
 * entries with a URL are kept. In edit mode, adds and edits go through WebLinkActivity and come
 * back in onActivityResult. Deletes happen in place, the add item is hidden at ten links, and Done
 * returns the list to the caller. In read-only mode the menu is empty and a tap opens the link
 * with an ACTION_VIEW intent.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.UiUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * A fundraiser's web links. Editing (the default) adds links and edits or removes them through
 * WebLinkActivity, and Done returns the list as AttachmentInfo JSON under "PAY_LOAD" (empty when
 * no link is left). With PARAM_READ_ONLY the links are only listed and open in the browser. The
 * callers hand the current list in under any of the three list keys.
 */
public class FundraiserWebLinkActivity extends BaseActivity {
    private static final String TAG = "FundraiserWebLinkActivity";
    public static final String PARAM_READ_ONLY = TAG + "#READ_ONLY";
    public static final String PARAM_FUNDRAISER_WEB_LINKS = TAG + "#ATTACHMENT_LIST";
    /**
     * Both aliases hold the same string as PARAM_FUNDRAISER_WEB_LINKS, so whichever name a caller
     * uses, onCreate reads the same extra.
     */
    public static final String ATTACHMENTS_JSON_KEY = PARAM_FUNDRAISER_WEB_LINKS;
    public static final String STRING_EXTRA_ATTACHMENT_LIST = PARAM_FUNDRAISER_WEB_LINKS;
    public static final String PAY_LOAD = "PAY_LOAD";
    /**
     * Saved-state key for the current list, so edits survive recreation instead of reverting to
     * the intent's list.
     */
    private static final String SIS_LINKS = TAG + "#LINKS";
    /**
     * The limit is enforced twice: the add item is hidden at this count, and onActivityResult
     * drops a new link once the count is reached.
     */
    private static final int MAX_LINKS = 10;
    private static final int REQUEST_CODE_WEB_LINK = 1;
    /** AttachmentInfo type of a web link, as the callers build them. */
    private static final byte TYPE_WEB_LINK = 4;

    private boolean readOnly;
    private ArrayList<AttachmentInfo> links = new ArrayList<AttachmentInfo>();
    private LinkAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.web_link);
        readOnly = getIntent().getBooleanExtra(PARAM_READ_ONLY, false);
        // Saved state takes precedence over the intent because it holds the edits made after
        // launch.
        String json = savedInstanceState != null ? savedInstanceState.getString(SIS_LINKS)
                : getIntent().getStringExtra(PARAM_FUNDRAISER_WEB_LINKS);
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<AttachmentInfo>>() {
            }.getType();
            ArrayList<AttachmentInfo> given = new Gson().fromJson(json, type);
            for (AttachmentInfo info : given) {
                // The callers' lists may end in an "add" placeholder without a link.
                if (info != null && info.webLink != null && !TextUtils.isEmpty(info.webLink.url)) {
                    links.add(info);
                }
            }
        }
        // The shared layout's pull to refresh has nothing to reload here, so it is disabled.
        findViewById(R.id.SwipeRefreshLayout).setEnabled(false);
        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        emptyView.setText(R.string.no_web_link_attached);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LinkAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        updateEmptyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as plain JSON of the list; onCreate reads it back with the same type token and
        // the same URL filter as the intent extra.
        outState.putString(SIS_LINKS, new Gson().toJson(links));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!readOnly) {
            getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
            getMenuInflater().inflate(R.menu.done_menu_item, menu);
            UiUtils.forwardActionView(menu, R.id.menu_done, R.string.menu_done);
            MenuItem add = menu.findItem(R.id.menu_add_item);
            if (add != null) {
                // With 10 links the add item is hidden; deleting one shows it again once the menu
                // is built anew.
                add.setVisible(links.size() < MAX_LINKS);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_item) {
            startActivityForResult(new Intent(this, WebLinkActivity.class), REQUEST_CODE_WEB_LINK);
            return true;
        } else if (item.getItemId() == R.id.menu_done) {
            Intent result = new Intent();
            // An empty string, not "[]", is returned when no link is left, e.g. after the user
            // deleted them all.
            result.putExtra(PAY_LOAD, links.isEmpty() ? "" : new Gson().toJson(links,
                    new TypeToken<ArrayList<AttachmentInfo>>() {
                    }.getType()));
            setResult(Activity.RESULT_OK, result);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_WEB_LINK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String url = data.getStringExtra(WebLinkActivity.KEY_WEB_LINK);
        String title = data.getStringExtra(WebLinkActivity.KEY_WEB_LINK_TITLE);
        // For an edit, WebLinkActivity returns the position it was given; -1, the default when the
        // extra is absent, marks a new link.
        int position = data.getIntExtra(WebLinkActivity.KEY_WEB_LINK_EDIT_POSITION, -1);
        // An edit changes the existing WebLinkInfo in place, so the entry keeps its AttachmentInfo
        // and type.
        if (position >= 0 && position < links.size()) {
            links.get(position).webLink.url = url;
            links.get(position).webLink.title = title;
        } else if (links.size() < MAX_LINKS) {
            links.add(new AttachmentInfo(new WebLinkInfo(url, title), TYPE_WEB_LINK));
        }
        adapter.notifyDataSetChanged();
        updateEmptyView();
        // Called after every change to the count, because the add item's visibility is set in
        // onCreateOptionsMenu.
        refreshOptionsMenu();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(links.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * In read-only mode a tap opens the URL in whatever app handles it. In edit mode a two-item
     * dialog offers edit (index 0) or delete (any other index).
     */
    private void onLinkClicked(final int position) {
        final WebLinkInfo link = links.get(position).webLink;
        if (readOnly) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
            return;
        }
        String[] options = {getString(R.string.edit), getString(R.string.delete)};
        showAlertDialog(createAlertDialogBuilder().setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(FundraiserWebLinkActivity.this, WebLinkActivity.class);
                    intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK_TITLE, link.title);
                    intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK, link.url);
                    // The position is sent along so the result updates this entry instead of
                    // adding a new one.
                    intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK_POSITION, position);
                    startActivityForResult(intent, REQUEST_CODE_WEB_LINK);
                } else {
                    // Removes by the position captured when the row was tapped.
                    links.remove(position);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                    refreshOptionsMenu();
                }
            }
        }));
    }

    private class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {

        class LinkViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final TextView urlView;

            LinkViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(android.R.id.text1);
                urlView = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LinkViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public int getItemCount() {
            return links.size();
        }

        @Override
        public void onBindViewHolder(final LinkViewHolder holder, int position) {
            WebLinkInfo link = links.get(position).webLink;
            // An untitled link shows its URL on both lines.
            holder.titleView.setText(TextUtils.isEmpty(link.title) ? link.url : link.title);
            holder.urlView.setText(link.url);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time, because the bound position can be stale
                    // after items move; a tap during a pending layout update gives NO_POSITION and
                    // is ignored.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onLinkClicked(adapterPosition);
                    }
                }
            });
        }
    }
}
