/*
 * Runs the screen that creates or edits a team track item: the first RecyclerView row is a form
 * header with name, notes, dates, category, image and file attachment, and the rows below list the
 * assigned members. Team chips in the header set which teams get the item, and with exactly one
 * team members can be assigned through a dialog filled from a team-details request. Camera,
 * gallery, crop and file results arrive in onActivityResult as flags that onResume turns into
 * display changes. saveTrackItem builds a TeamTrackItemJson and hands it to the nested
 * TeamMembersLoader, which reports back through the static instance field.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.PersonRecord;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.DatePicker;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.UiUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ToastUtils;
import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import androidx.core.content.FileProvider;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.brirorix.instateam.model.TeamTrackItemJson;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.MediaUtils;
import eu.janmuller.android.simplecropimage.CropImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import androidx.core.view.MenuItemCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import java.io.IOException;
import java.util.Arrays;
import okhttp3.ResponseBody;
import retrofit2.Response;
import com.brirorix.instateam.model.Attachment;
import android.text.util.Linkify;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamTrackItemDetailResponse;
import java.net.HttpURLConnection;

/**
 * Section rows, member rows, the team adapter and the download task all reach the activity through
 * the static instance field rather than through an outer-class reference.
 * Screen for adding or editing a track item: a header form followed by member rows. The static
 * instance serves as the Context inside the adapter's callbacks.
 * Screen for creating, updating and deleting a team track item; the nested loader sends the
 * requests and reports the results back here.
 */
public class ManageTrackItemActivity extends BaseActivity {

    /**
     * A row of the member list: an "add member" row, a member row or an empty-list row.
     * One row in the member list. checked marks the row as selected, and member may be null for
     * rows built without one.
     * Row model. A member gives a member row, checked true gives the empty-message row, a label
     * alone gives a section title, and no fields gives the header.
     * One adapter row: either a member, or a header or label row with no member.
     */
    class MemberItem {
        public String label;
        /**
         * getItemViewType tests member first, so a row that carries a member is a member row
         * whatever its checked or label values.
         */
        public TeamTrackItemMember member;
        public boolean checked;
        
        MemberItem() {}
        
        MemberItem(TeamTrackItemMember member) {
            this.member = member;
        }

        MemberItem(boolean checked) {
            this.checked = checked;
        }
    }


    /**
     * Static reference reached by the listeners and dialogs below.
     * This is static so that the static FileLoaderAsyncTask can reach the activity. Adapters also
     * read it for the image loader, so it must be set before any row is bound.
     * The loader reaches the activity only through this static reference and uses it without null
     * checks in most paths, so it must be set before any loader request starts.
     * This static reference is how TeamMembersLoader reaches the activity's fields and views.
     * The loader reaches all activity state through this static field. Both loader methods read it
     * before any check, so it must be non-null whenever they are called.
     */
    static ManageTrackItemActivity instance;
    private RelativeLayout addTeamTextContainer;
    private ImageView addTeamPlusImage;
    /**
     * The single dialog slot for the whole screen. Every show method dismisses the dialog held
     * here before storing its own, many button listeners dismiss through this field, and onPause
     * dismisses whatever it holds.
     */
    AlertDialog dialog;
    private HorizontalScrollView addTeamScrollView;
    private TextView addTeamText;
    private CheckBox checkBox;
    /**
     * Created in onCreate or lazily by getUploader. Its activity reference is set in onResume and
     * cleared in onPause, and its callbacks only touch the screen while that reference is set.
     */
    private TeamMembersLoader loader;
    private EditText searchEditText;
    private ImageLoader imageLoader;
    private ImageView clearImage;
    private DisplayImageOptions chipOptions;
    private TextView headerTitle;
    private DisplayImageOptions memberOptions;
    private FrameLayout attachedImageContainer;
    private DisplayImageOptions imageOptions;
    private Button addImageButton;
    /**
     * Created by the first bindTrackItem call, which also attaches it to recyclerView; later calls
     * only swap its rows through setRows.
     */
    private MemberListAdapter memberAdapter;
    private Button attachButton;
    private NpaLinearLayoutManager layoutManager;
    private ImageView attachedFileImage;
    private TeamAdapter selectionAdapter;
    private FrameLayout attachedFileContainer;


    /**
     * TeamAdapter treats the keys of this map as team ids and preselects them, so it must be
     * non-null before a TeamAdapter is built or given new teams.
     * The number of keys decides whether memberIds goes out with a plain-form create.
     */
    private HashMap<String, RelativeLayout> memberViews;
    private ImageView assignMembersImage;
    private TeamTrackItem trackItem;
    private TextView membersListTitle;
    private TextView emptyMessageView;
    LinearLayout chipContainer;
    /**
     * Team picker adapter, built on the first showTeamListDialog call and reused on later openings
     * with a new team list.
     */
    private TeamAdapter detailAdapter;
    /**
     * Shows the "Remove (n)" count while multi-select is active, and a click on it asks to confirm
     * the removal through dialog 136.
     */
    TextView memberDeleteView;
    private Intent startIntent;
    private String teamId;
    private String teamName;
    private String itemId;
    private String headerText;
    /**
     * Copied from trackItem.bigImage by MemberListAdapter in edit mode, and used after a
     * successful update to evict the old large image from the image loader caches.
     */
    private String bigImageUrl;
    private String attachmentPath;
    /**
     * The file attachment: a server URL from trackItem or the launch extra, or a local path
     * returned by the file picker. Code tells the two apart by testing for "http".
     */
    private String attachmentUrl;
    private String teamCategory;
    private boolean enabled;
    private boolean hasAssignedMembers;
    /**
     * Set true when the user picks "remove image"; saveTrackItem then sends removeItemImage. A
     * successful image load or a crop sets it back to false.
     */
    private boolean filePickerOpen;
    /**
     * Set when the item image finishes loading; while true, showAddPictureOptions offers a remove
     * entry.
     */
    private boolean hasLocalImage;
    /**
     * Set by the remove-file confirmation; saveTrackItem then sends deleteAttachment, and this
     * check wins over a newly picked file.
     */
    private boolean attachmentRemoved;
    /**
     * True only when attachmentUrl holds a path returned by the file picker, so saveTrackItem
     * knows to upload it as a local file.
     */
    private boolean attachmentLoaded;
    /**
     * True when more than one team chip is chosen. Member rows and the assign icon are hidden
     * then, and the value is kept in the saved instance state.
     */
    private boolean hideTeamPicker;
    /**
     * Set in onCreate from itemId: a non-null item id means the screen edits an existing item.
     */
    private boolean editMode;
    /**
     * Set by a file picker result and consumed by onResume, which loads the new path from
     * launchIntent.
     */
    private boolean fileSelected;
    /**
     * True while multi-select removal is active. The member rows then toggle selection on tap, the
     * overflow menu is hidden and the action bar shows the selection count.
     */
    boolean dirty;

    /**
     * Set only after a camera capture; after a successful create or update the uploaded image file
     * is then also saved to the gallery.
     */
    private boolean hasPendingImageUpload;
    private boolean attendeeRemoved;
    private boolean attendeeChecked;
    /**
     * The loader fills the assign dialog only while this is true, so a team-details response that
     * arrives after the dialog closed is ignored.
     */
    private boolean isAssignDialogShowing;

    /**
     * Guard shared by all loader requests: each request returns at once while it is true, and
     * every callback path resets it. Only one request runs at a time.
     */
    private boolean refreshActive;
    /**
     * Team privilege from the launch intent, defaulting to -1 when the extra is absent and to 0
     * when restored from saved state without the key.
     */
    private int privilege;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CustomRecyclerView recyclerView;
    private ImageView attachedImage;
    private EditText nameInput;
    private EditText notesInput;
    /**
     * The tag of this view holds the chosen date as a year-month-day string and the text holds its
     * display form; the TextWatcher copies the tag, not the text, into trackItem.dueDate.
     */
    private TextView dueDateText;
    /**
     * Works like dueDateText, but feeds trackItem.reminderStartDate.
     */
    private TextView reminderDateView;
    private TextView categoryText;
    /**
     * Emptied by bindTrackItem and MemberListAdapter.clearPending.
     */
    private ArrayList<String> memberIds = new ArrayList<>();
    ArrayList<TeamTrackItemMember> trackItemMembers = new ArrayList<>();
    
    /**
     * Rebuilds the header's team chips from the given teams, one chip per team keyed by team id in
     * memberViews, then sets the member list for zero, one or many teams. With exactly one team it
     * calls bindTrackItem so the members show; with several or none it leaves only the header row.
     * Whether a chip gets a remove icon depends on how many editable teams the user has.
     */
    private void prepareChipViewsForAddedTeams(ArrayList<Team> teams) {
        Logger.logLine("ManageTrackItemActivity", "prepareChipViewsForAddedTeams()");
        
        // addTeamScrollView is assigned only when the header row's view holder is created, so a
        // call before the list has laid out its first row does nothing.
        if (addTeamScrollView == null) {
            return;
        }
        
        // Old chips and keys are dropped first so memberViews holds exactly the teams passed in;
        // saveTrackItem and the loader read its keys as the team ids to send.
        addTeamScrollView.removeAllViews();
        
        memberViews.clear();
        
        // Held in a final local so the remove listeners created below can later take chips out of
        // this same row.
        final LinearLayout teamChipRow = new LinearLayout(this);
        teamChipRow.setOrientation(LinearLayout.HORIZONTAL);
        
        for (Team addedTeam : teams) {
            RelativeLayout memberRelativeLayout 
                = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.chip_layout, 
                        addTeamScrollView, false);
            
            TextView textView = (TextView) memberRelativeLayout
                    .findViewById(
                    R.id.TextView_refreshment_member_name);

            textView.setText(addedTeam.name);
            
            View thumbnail = memberRelativeLayout
                    .findViewById(
                    R.id.imageView_refreshment_member_thumnail);

            thumbnail.setVisibility(View.GONE);

            ImageView imageView = (ImageView) memberRelativeLayout
                    .findViewById(
                    R.id.imageView_refreshment_member_remove);
            
            // The team id travels on the remove icon's tag; the click listener reads it back to
            // find both the chip view and the map key.
            imageView.setTag(addedTeam.teamId);

            // A team id that appears twice replaces its earlier map entry, while both chip views
            // are still added to the row.
            memberViews.put(addedTeam.teamId, memberRelativeLayout);
            
            LinearLayout.LayoutParams params 
                    = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            
            params.setMargins(5, 0, 5, 0);
            
            teamChipRow.addView(memberRelativeLayout, params);
            
            // The list that decides whether chips may be removed: in edit mode only the launching
            // team, rebuilt from teamId, teamName and privilege; otherwise all teams held by
            // MainApplication. It is rebuilt for each chip.
            ArrayList<Team> javaTeams;
            if (editMode) {
                Team javaTeam = new Team();
                javaTeam.teamId = teamId;
                javaTeam.name = teamName;
                javaTeam.privilege = instance.privilege;
                
                javaTeams = new ArrayList<Team>();
                javaTeams.add(javaTeam);
                
            } else {
                javaTeams = ((MainApplication) getApplication())
                        .getTeams();

            }
            
            // When this list is null or empty the remove icon keeps its layout visibility and gets
            // no click listener.
            if (javaTeams != null && !javaTeams.isEmpty()) {
                ArrayList<Team> teamsWithEditPrivgs = new ArrayList<Team>();
                
                // A team counts as editable when it is admin or when Person.hasPrivilege accepts
                // its privilege with 8192.
                for (Team javaTeam : javaTeams) {
                    if (javaTeam.admin || Person.hasPrivilege(
                            javaTeam.privilege, 
                            8192)) {
                        
                        teamsWithEditPrivgs.add(javaTeam);
                    }
                }
                
                // A single editable team cannot be removed or changed.
                if (teamsWithEditPrivgs.size() == 1) {
                    imageView.setVisibility(View.GONE);
                    if ((ImageView) findViewById(R.id.ImageView_add_team_plus) != null) {
                        findViewById(R.id.ImageView_add_team_plus).setVisibility(View.GONE);
                    }
                    // The chip is left without a click listener, so it cannot be removed.
                    continue;
                }
                
                if ((ImageView) findViewById(R.id.ImageView_add_team_plus) != null) {
                    findViewById(R.id.ImageView_add_team_plus).setVisibility(View.VISIBLE);
                }
                imageView.setVisibility(View.VISIBLE);
                // After a chip is removed, the rows are reset by the number of chips left: none
                // brings back the "add team" text and a header-only list, several hide the member
                // list, and exactly one restores it with a header row plus the empty-message row.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String memberId = (String) v.getTag();

                        // The chip is removed from teamChipRow. The scroll view stays visible
                        // even when the last chip goes; only teamChipRow is hidden.
                        teamChipRow.removeView(
                                memberViews.get(memberId));

                        memberViews.remove(memberId);
                        // The plural header title is set first and switched to the singular form
                        // only in the one-team branch below.
                        headerTitle.setText(R.string.teams_caps);
                        
                        if (memberViews.isEmpty()) {
                            teamChipRow.setVisibility(View.GONE);
                            addTeamText.setVisibility(View.VISIBLE);
                            addTeamTextContainer.setClickable(true);
                            membersListTitle.setVisibility(View.GONE);
                            assignMembersImage.setVisibility(View.GONE);
                            
                            if (memberAdapter != null) {
                                ArrayList<MemberItem> memberRows
                                        = new ArrayList<MemberItem>();
                                memberRows.add(new MemberItem());
                                memberAdapter.setRows(memberRows);
                            }
                            
                        } else if (memberViews.size() > 1) {
                            hideTeamPicker = true;
                            membersListTitle.setVisibility(View.GONE);
                            assignMembersImage.setVisibility(View.GONE);
                            
                            if (memberAdapter != null) {
                                ArrayList<MemberItem> memberRows
                                        = new ArrayList<MemberItem>();
                                memberRows.add(new MemberItem());
                                memberAdapter.setRows(memberRows);
                            }
                            
                        } else {
                            hideTeamPicker = false;
                            membersListTitle.setVisibility(View.VISIBLE);
                            assignMembersImage.setVisibility(View.VISIBLE);
                            headerTitle.setText(R.string.team_caps);
                            
                            if (memberAdapter != null) {
                                ArrayList<MemberItem> memberRows
                                        = new ArrayList<MemberItem>();
                                memberRows.add(new MemberItem());
                                // MemberItem is an inner class, so it is built through
                                // instance.new; the checked flag makes this the empty-message row.
                                memberRows.add(instance.new MemberItem(true));
                                memberAdapter.setRows(memberRows);
                            }
                        }
                    }
                });
            }
        }
        
        // The row is attached to the scroll view only when at least one chip key exists; otherwise
        // the "add team" text takes its place and becomes clickable.
        if (memberViews.isEmpty()) {
            addTeamScrollView.setVisibility(View.GONE);
            addTeamText.setVisibility(View.VISIBLE);
            addTeamTextContainer.setClickable(true);
            
        } else {
            addTeamScrollView.addView(teamChipRow);
            addTeamScrollView.setVisibility(View.VISIBLE);
            
            addTeamText.setVisibility(View.GONE);
            addTeamTextContainer.setClickable(false);
        }
        
        headerTitle.setText(R.string.teams_caps);
        
        // The branch counts the teams passed in, not the map keys. One team rebuilds the full
        // member list; any other count leaves only the header row.
        if (teams.size() > 1) {
            hideTeamPicker = true;
            membersListTitle.setVisibility(View.GONE);
            assignMembersImage.setVisibility(View.GONE);
            
            if (memberAdapter != null) {
                ArrayList<MemberItem> memberRows
                        = new ArrayList<MemberItem>();
                memberRows.add(new MemberItem());
                memberAdapter.setRows(memberRows);
            }
        } else if (teams.size() == 1) {
            hideTeamPicker = false;
            membersListTitle.setVisibility(View.VISIBLE);
            assignMembersImage.setVisibility(View.VISIBLE);
            headerTitle.setText(R.string.team_caps);
            
            bindTrackItem();
        } else {
            // No teams added
            membersListTitle.setVisibility(View.GONE);
            assignMembersImage.setVisibility(View.GONE);
            
            if (memberAdapter != null) {
                ArrayList<MemberItem> memberRows
                        = new ArrayList<MemberItem>();
                memberRows.add(new MemberItem());
                memberAdapter.setRows(memberRows);
            }
        }
    }
    
    /**
     * Renders the current attachment URL to the attachment view, optionally
     * dropping the cached copy first.
     */
    private void renderAttachment(boolean caching) {
        Logger.logLine("ManageTrackItemActivity", "renderAttachment()");
        
        if (this.attachmentUrl != null) {
            attachButton.setText(R.string.update_file);
            
            attachedFileContainer.setVisibility(View.VISIBLE);
            
            if (attachmentUrl.contains("http") && caching) {
                try {
                    com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = instance.getImageLoader().getDiskCache();
                    if (diskCache != null) {
                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentUrl, diskCache);
                    }
                    
                    com.nostra13.universalimageloader.cache.memory.MemoryCache memCache = instance.getImageLoader().getMemoryCache();
                    if (memCache != null) {
                        MemoryCacheUtils.removeFromCache(attachmentUrl, memCache);
                    }
                    
                } catch (Exception e) {
                    Logger.recordMessage("ManageTrackItemActivity", "renderAttachment(): " + e);
                }
            }

            // The attachment uses the third option set from getDisplayOptions, which shows the
            // load icon while loading, for an empty URI and on failure.
            loadImage(
                    instance, attachedFileImage, 
                    getImageLoader(), 
                    null, 
                    getDisplayOptions(false, false), 
                    instance.attachmentUrl, false);
            
        } else {
            // Without an attachment the button reads "attach file" and the preview is emptied, so
            // a recycled header does not show an old file.
            attachButton.setText(R.string.attach_file);
            
            attachedFileContainer.setVisibility(View.GONE);
            
            attachedFileImage.setImageDrawable(null);
        }
    }
    
    /**
     * Shows the item image from attachmentPath. With caching true the memory and disk copies are
     * evicted first, which is needed when the file at the same path was replaced by a new crop. A
     * successful load marks hasLocalImage and clears filePickerOpen, so the picture menu offers
     * removal and the next save no longer asks to remove the image.
     */
    private void renderImage(boolean caching) {
        Logger.logLine("ManageTrackItemActivity", "renderImage() " + attachmentPath);
        
        if (this.attachmentPath != null) {
            addImageButton.setText(R.string.update_image);
            
            attachedImageContainer.setVisibility(View.VISIBLE);
            
            if (!attachmentPath.contains("http://") && !attachmentPath.contains("https://") && !attachmentPath.contains("file://")) {
                attachmentPath = "file://" + attachmentPath;
            }
            
            if (caching) {
                try {
                    com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = instance.getImageLoader().getDiskCache();
                    if (diskCache != null) {
                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentPath, diskCache);
                    }
                    
                    com.nostra13.universalimageloader.cache.memory.MemoryCache memCache = instance.getImageLoader().getMemoryCache();
                    if (memCache != null) {
                        MemoryCacheUtils.removeFromCache(attachmentPath, memCache);
                    }
                    
                } catch (Exception e) {
                    Logger.recordMessage("ManageTrackItemActivity", "renderImage(): " + e);
                }
            }
            
            // false tells the image loader not to measure the view's actual size when decoding.
            ImageViewAware targetAware = new ImageViewAware(attachedImage, false);
            instance.getImageLoader().displayImage(
                    attachmentPath, 
                    targetAware, 
                    instance.getDisplayOptions(false, false),
                    
                    new ImageFailListener(instance, targetAware) {
                @Override
                public void onLoadingComplete(
                        String imageUri, View view, Bitmap loadedImage) {
                    
                    // The listener can fire after the screen is gone, so the bitmap and flags are
                    // applied only while the view, its context and the static instance are all
                    // present.
                    if (view != null) {
                        if (view.getContext() != null) {
                            if (instance != null) {
                                if (loadedImage != null) {
                                    instance.filePickerOpen = false;
                                    instance.hasLocalImage = true;

                                    attachedImage.setImageBitmap(loadedImage);
                                }
                            }
                        }
                    }
                }
            });
            
        } else {
            addImageButton.setText(R.string.attach_image);
            
            attachedImageContainer.setVisibility(View.GONE);
            
            attachedImage.setImageDrawable(null);
        }
    }
                
    /**
     * Rebuilds the member list rows from instance.trackItem. With one team the rows are the header
     * followed by one row per member; with several teams no row is added, not even the header. The
     * adapter is created on the first call and refilled afterwards, and the swipe refresh spinner
     * is stopped at the end.
     */
    final void bindTrackItem() {
        Logger.logLine("ManageTrackItemActivity", "renderTrackItemDetail()");
        
        // Add constant member row
        ArrayList<MemberItem> rows = new ArrayList<MemberItem>();
        
        if (!hideTeamPicker) {
            rows.add(instance.new MemberItem());
        }
        
        // memberIds is emptied on every rebuild.
        memberIds.clear();
        
        if (!hideTeamPicker) {
            Logger.logLine("ManageTrackItemActivity", "renderTrackItemDetail(): " 
                + "Single team");
            
            TeamTrackItem item = instance.trackItem;
            if (item != null) {
                List<TeamTrackItemMember> members = item.members;
                if (members != null && !members.isEmpty()) {
                    Logger.logLine("ManageTrackItemActivity", "renderTrackItemDetail(): "
                        + "Add members to list: size " 
                        + instance.trackItem.members.size());

                    // Each member gets its own row, in the order of trackItem.members.
                    for (TeamTrackItemMember member : instance.trackItem.members) {
                        rows.add(instance.new MemberItem(member));
                    }
                }
            }

            // membersListTitle is set by the header view holder, so on a call made before the
            // header exists no empty-message row is added and an item without members shows only
            // the header.
            if (membersListTitle != null) {
                membersListTitle.setVisibility(View.VISIBLE);
                assignMembersImage.setVisibility(View.VISIBLE);

                // A size of 1 means only the header row was added, so the empty-message row
                // follows it.
                if (rows.size() == 1) {
                    Logger.logLine("ManageTrackItemActivity", "renderTrackItemDetail(): "
                            + "No members");
                    
                    rows.add(instance.new MemberItem(true));
                }
            }
        } else {
            if (membersListTitle != null) {
                membersListTitle.setVisibility(View.GONE);
                assignMembersImage.setVisibility(View.GONE);
            }
        }
        
        if (instance.memberAdapter != null) {
            instance.memberAdapter.setRows(rows);
            instance.memberAdapter.notifyDataSetChanged();
            
        } else {
            // In edit mode the adapter's constructor also resets the image and attachment fields
            // from trackItem, so creating it here reloads those values.
            instance.memberAdapter = instance.new MemberListAdapter(rows);
            instance.recyclerView.setAdapter(instance.memberAdapter);
        }
        
        if (instance.swipeRefreshLayout != null) {
            instance.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Opens SendMessageActivity for the given member rows. The recipients go through
     * MainApplication.notificationItems: first one group record holding every usable account id,
     * titled by team category and member count, then one PersonRecord per member. Members without
     * an accountId, or marked as the current user, are left out of both. A null or empty list does
     * nothing; rows without members still open the screen with an empty list.
     */
    final void sendMemberMessage(
            final String receiverId,
            ArrayList<MemberItem> selectedMembers) {
        
        Logger.logMessage("ManageTrackItemActivity", "sendMemberMessage()");
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            ArrayList<TeamTrackItemMember> members 
                    = new ArrayList<TeamTrackItemMember>();
            for (MemberItem memberItem : selectedMembers) {
                if (memberItem != null) {
                    if (memberItem.member != null) {
                        members.add(memberItem.member);
                    }
                }
            }
            // Resources come from instance, not this, so the strings follow the activity the
            // static field points to.
            Resources resources = instance.getResources();

            ArrayList<PersonRecord> notificationItems 
                    = new ArrayList<PersonRecord>();

            if (!members.isEmpty()) {
                ArrayList<String> accountIds = new ArrayList<String>();

                for (TeamTrackItemMember member : members) {
                    if (!TextUtils.isEmpty(member.accountId)
                            && !member.isMemberIsYou()) {
                        accountIds.add(member.accountId);
                    }
                }

                // Worked example: category "Sport" with one member gives player, with three gives
                // players; "School" gives student or students; any other category, or none, gives
                // member for one and members otherwise. The count includes members skipped for
                // having no account id.
                int titleId = R.string.member;
                
                if (!TextUtils.isEmpty(teamCategory)) {
                    // Both sides are lower-cased and then compared ignoring case, so "SPORT" and
                    // "sport" both match.
                    if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
                            "Sport".toLowerCase(Locale.getDefault()))) {
                        
                        titleId = members.size() == 1 ? R.string.player
                                : R.string.players;
                        
                    } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
                            "School".toLowerCase(Locale.getDefault()))) {
                        
                        titleId = members.size() == 1 ? R.string.student
                                : R.string.students;
                        
                    } else if (members.size() != 1) {
                        titleId = R.string.members;
                    }
                } else if (members.size() != 1) {
                    titleId = R.string.members;
                }
                
                // The group record is added only when at least one member has a usable account id.
                if (accountIds.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(titleId), accountIds));
                }

                for (TeamTrackItemMember member : members) {
                    if (!TextUtils.isEmpty(member.accountId)
                            && !member.isMemberIsYou()) {
                        // A Person is copied field by field from the member so PersonRecord can
                        // carry it.
                        Person person = new Person();
                        person.id = member.accountId;
                        person.firstName = member.firstName;
                        person.lastName = member.lastName;
                        person.thumbnail = member.thumbnail;
                        person.bigImage = member.bigImage;
                        person.registered = member.registered;

                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            ((MainApplication) instance.getApplication())
                .notificationItems = notificationItems;

            Intent intent = new Intent(instance, SendMessageActivity.class);
            // The key string ends with a space, and the receiving screen must read it with the
            // exact same text.
            intent.putExtra(
                    "SendMessageActivity#RECEIVER_ID ", 
                    receiverId);
            intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
            intent.putExtra(
                "SendMessageActivity#TEAM_ID", 
                instance.teamId);
            
            instance.startActivity(intent);
        }
    }

	
	static final String TAG = "ManageTrackItemActivity";


	/**
	 * Bundle keys read by showCustomDialog. Much of the code spells them as string literals, which
	 * match only while TAG stays "ManageTrackItemActivity".
	 */
	private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
	private static final String DIALOG_DELETE_ITEM = TAG + "#DIALOG_DELETE_ITEM";
	private static final String DIALOG_DELETE_ITEM_ID = TAG + "#DIALOG_DELETE_ITEM_ID";
	private static final String DIALOG_CLOSE_SCREEN = TAG + "#DIALOG_CLOSE_SCREEN";
	
	private static final String DIALOG_SAVE_HINT = TAG + "#DIALOG_SAVE_HINT";
	/**
	 * Set in onResume after a crop finished; saveTrackItem then asks createImageFile for the
	 * cropped file and uploads it.
	 */
	private boolean editing;
	ArrayList<TeamTrackItemMember> removedMembers = new ArrayList<>();
	
	/**
	 * Shows one AlertDialog from the bundle's title and message, with buttons chosen by dialogId:
	 * 1 for notices, delete confirmation or save hint by bundle flags, 12 for a plain OK, 114
	 * after a create to offer another item, 126 to confirm removing the attachment, and 136 to
	 * confirm removing selected members. Any previous dialog is dismissed and the new one kept in
	 * dialog. Nothing is shown when the title or message key is missing.
	 */
	final void showCustomDialog(final int dialogId, final Bundle bundle) {
		if(bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage("ManageTrackItemActivity", "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Consume the search key
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	// Only the first search key press is swallowed; a repeat or any other key passes
	        	// on to the dialog.
	        	if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
	        		return true;
	        	} else
	        		return false;
	        }
	    });
		
		builder.setTitle(bundle.getString(DIALOG_TITLE)); 
		builder.setMessage(bundle.getString(DIALOG_MESSAGE));
		switch(dialogId){
		case 1:
			// getBoolean returns false for a missing key, so the delete flag is checked first,
			// then the save hint, and otherwise a single OK button is shown.
			if(bundle.getBoolean(DIALOG_DELETE_ITEM)){
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The listeners dismiss through the activity's dialog field, which
							// holds this dialog once it is shown.
							ManageTrackItemActivity.this.dialog.dismiss();
							// The item id comes from the bundle, not from trackItem, so the dialog
							// deletes the item it was opened for.
							getUploader().deleteTeamTrackingItem(bundle.getString(DIALOG_DELETE_ITEM_ID));
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ManageTrackItemActivity.this.dialog.dismiss();
						}
					});
			} else if(bundle.getBoolean(DIALOG_SAVE_HINT)) {
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManageTrackItemActivity.this.dialog.dismiss();
						// Save runs the same validation as the Save menu item; Cancel discards the
						// unsaved assignments by finishing.
						saveTrackItem();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManageTrackItemActivity.this.dialog.dismiss();
						finish();
					}
				});
			}else {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManageTrackItemActivity.this.dialog.dismiss();
						// DIALOG_CLOSE_SCREEN is set when the screen has nothing to work with,
						// such as no team to choose, so OK also closes it.
						if(bundle.getBoolean(DIALOG_CLOSE_SCREEN)){
							instance.finish();
						}
					}
				});
			}
			break;
		case 12:
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
				}
			});
			break;
		case 114:
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					// Yes after a create resets the form for another item: image and attachment
					// flags and previews are cleared, the category is forgotten, and name and
					// notes are emptied. The team chips and the trackItem object, with its
					// members, are kept.
					editing = false;
					hasLocalImage = false;
					filePickerOpen = false;
					attachmentLoaded = false;
					attachmentRemoved = false;
					clearImage(true);
					clearAttachment(true);
					headerText = null;
					
					if(memberAdapter != null)
						memberAdapter.clearPending();
					layoutManager.scrollToPositionWithOffset(0, 0);
					// Clearing the text runs the header TextWatchers, which write the empty values
					// back into trackItem.
					nameInput.setText(null);
					notesInput.setText(null);
					nameInput.requestFocus();
					UiUtils.hideKeyboardAndRestore(instance, searchEditText);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					// No closes the screen, dropping the local image reference first.
					clearImage(false);
					finish();
				}
			});
			break;
		case 126:
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					attachmentLoaded = false;
					// attachmentRemoved makes the next save send deleteAttachment; the preview is
					// hidden at once.
					attachmentRemoved = true;
					clearAttachment(true);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
				}
			});
			break;
		case 136:
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					// The kept list is built from memberAdapter.items, the unfiltered rows, so
					// members hidden by the search filter stay unless they were selected. Copies
					// are stored and the list is rebuilt from them.
					if(!selectedMembers.isEmpty()) {
						Logger.logMessage("ManageTrackItemActivity", "Remove members locally");
						if(memberAdapter != null) {
							ArrayList<TeamTrackItemMember> keepedMembers = new ArrayList<>();
							for(MemberItem item : memberAdapter.items) {
								if(item != null && item.member != null && !selectedMembers.contains(item.member)) {
									keepedMembers.add(new TeamTrackItemMember(item.member));
								}
							}
							trackItem.members = keepedMembers;
							bindTrackItem();
							// Marks unsaved assignment changes, so back or up now asks whether to
							// save.
							hasAssignedMembers = true;
						}
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
				}
			});
			break;
		}
		// The previous dialog is closed so only one dialog is ever held in the field.
		if(dialog != null) dialog.dismiss();
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// For dialog 136 any dismissal, by a button or by touching outside, clicks the cancel
		// view, which leaves multi-select mode and empties selectedMembers.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(dialogId == 136) {
					findViewById(R.id.TextView_member_delete_cancel).performClick();
				}
			}
		});
	}
	/**
	 * With an attachment present, offers update or remove; without one it goes straight to the
	 * file picker. Removal goes through the confirmation dialog 126.
	 */
	private void showFileUploadOptions(){
		Logger.logLine(TAG, "showFileUploadOptions()");
		if(dialog != null) dialog.dismiss();
		Resources res = getResources();
		if(!TextUtils.isEmpty(instance.attachmentUrl)){
			final String[] items = new String[] {res.getString(R.string.update_file),res.getString(R.string.remove_file)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					// The chosen entry is matched by its localized text against the same resource
					// strings used to build the list.
					if(items[item].equals(getResources().getString(R.string.update_file))) {
							pickFile();
					} else if(items[item].equals(getResources().getString(R.string.remove_file))){
						Bundle dialogBundle = new Bundle(2);
						dialogBundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						dialogBundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.remove_file_msg));
						instance.showCustomDialog(126, dialogBundle);
					}
				}
			});
			
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {
			pickFile();
		}
	}
	
	/**
	 * Builds the picture menu: gallery always, camera only when the device has one, and remove
	 * only once an image is being edited or has loaded. With no camera and no image the menu would
	 * hold only gallery, so the gallery opens at once without a dialog.
	 */
	private void showAddPictureOptions(){
		if(dialog != null) dialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);
		final String items[];
		Resources res = getResources();
		if(!editing && !hasLocalImage) {
			if(!UiUtils.hasCamera(this))
				items = new String[]{res.getString(R.string.gallery)};
			else
				items = new String[]{res.getString(R.string.camera),res.getString(R.string.gallery)};
		} else {
			if(!UiUtils.hasCamera(this))
				items = new String[]{res.getString(R.string.gallery),res.getString(R.string.remove_image)};
			else 
				items = new String[]{res.getString(R.string.camera),res.getString(R.string.gallery),res.getString(R.string.remove_image)};
		}
		if(!UiUtils.hasCamera(this) && (items.length == 1) && items[0].equals(res.getString(R.string.gallery))) {
			pickImageFromGallery();
		} else {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					if(items[item].equals(ManageTrackItemActivity.this.getResources().getString(R.string.camera))) {
						takePhotoWithPermission();
					} else if(items[item].equals(ManageTrackItemActivity.this.getResources().getString(R.string.gallery))) {
						pickImageFromGallery();
					} else if(items[item].equals(ManageTrackItemActivity.this.getResources().getString(R.string.remove_image))){
						// Remove clears the preview and sets filePickerOpen, which makes the next
						// save send removeItemImage.
						editing = false;
						hasLocalImage = false;
						filePickerOpen = true;
						clearImage(true);
					}
				}
			});
			
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	

	/**
	 * Opens a date picker preset to trackItem.dueDate when it parses as yyyy-MM-dd, and to today
	 * otherwise. A picked date is written to the tag of dueDateText as year-month-day with the
	 * month counted from 1 and no zero padding, and its display form to the text.
	 */
	private void showDatePickerDialog() {
		Logger.logLine(TAG, "showDatePickerDialog()");
		Calendar currentDate = Calendar.getInstance();
		// A due date that fails to parse leaves the picker on today.
		try {
			if(trackItem != null && !TextUtils.isEmpty(trackItem.dueDate)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				currentDate.setTime(fmt.parse(trackItem.dueDate));
			}
		} catch (ParseException ignored) {
		}
		String title = DateHelper.formatDateFromParts(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), this, true);
		// Resources that fall back to %s when a format string does not match its arguments
		ContextWrapper contextWrapper = new ContextWrapper(this) {
			private Resources cachedResources;

			@Override
			public Resources getResources() {
				Resources res = super.getResources();
				if (cachedResources == null) {
					// The patched Resources is built once per wrapper and reused for every lookup
					// the dialog makes.
					cachedResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
						@Override
						public String getString(int id, Object... formatArgs) throws NotFoundException {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException e) {
								Logger.recordThrowable("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
								// e.getConversion() gives the conversion letter that failed; every
								// "%" followed by it becomes "%s", so a template with %d given a
								// String argument is formatted again with %s.
								String template = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
								// On N and later the first locale of the configuration is used;
								// earlier releases only expose the single locale field.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									return String.format(getConfiguration().getLocales().get(0), template, formatArgs);
								} else {
									return String.format(getConfiguration().locale, template, formatArgs);
								}
							}
						}
					};
				}
				return cachedResources;
			}
		};
		// The dialog is built on the wrapper, so its own string lookups go through the patched
		// Resources.
		DatePickerDialog datePickerDialog = new DatePickerDialog(contextWrapper, new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	            if(dueDateText != null){
	            	// monthOfYear counts from 0, so 1 is added; a picked January is stored with
	            	// month 1.
	            	dueDateText.setTag(year + "-" + (monthOfYear+1) + "-" + dayOfMonth);
	            	// The tag must be set before the text, because setting the text runs the
	            	// TextWatcher that copies the tag into trackItem.dueDate.
	            	dueDateText.setText(DateHelper.formatDateFromParts(year, monthOfYear, dayOfMonth, instance, false));
	            }
	        }
	    }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setTitle(title);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    	@Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
	        		return true;
	        	} else
	        		return false;
	        }
	    });
		datePickerDialog.show();
	}
	
	/**
	 * Works like showDatePickerDialog, but starts from trackItem.reminderStartDate and writes to
	 * reminderDateView.
	 */
	private void showReminderStartDatePickerDialog() {
		Logger.logLine(TAG, "showDatePickerDialogForReminderStartDate()");
		Calendar currentDate = Calendar.getInstance();
		try {
			if (trackItem != null && !TextUtils.isEmpty(trackItem.reminderStartDate)) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				currentDate.setTime(fmt.parse(trackItem.reminderStartDate));
			}
		} catch (ParseException ignored) {
		}
		String title = DateHelper.formatDateFromParts(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), this, true);
		// Resources that fall back to %s when a format string does not match its arguments
		ContextWrapper contextWrapper = new ContextWrapper(this) {
			private Resources cachedResources;

			@Override
			public Resources getResources() {
				Resources res = super.getResources();
				if (cachedResources == null) {
					cachedResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
						@Override
						public String getString(int id, Object... formatArgs) throws NotFoundException {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException e) {
								Logger.recordThrowable("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
								String template = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									return String.format(getConfiguration().getLocales().get(0), template, formatArgs);
								} else {
									return String.format(getConfiguration().locale, template, formatArgs);
								}
							}
						}
					};
				}
				return cachedResources;
			}
		};
		DatePickerDialog datePickerDialog = new DatePickerDialog(contextWrapper, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (reminderDateView != null) {
					// The tag is set before the text so the TextWatcher copies the new date into
					// trackItem.reminderStartDate.
					reminderDateView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					reminderDateView.setText(DateHelper.formatDateFromParts(year, monthOfYear, dayOfMonth, instance, false));
				}
			}
		}, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setTitle(title);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				} else
					return false;
			}
		});
		datePickerDialog.show();
	}
    /**
     * Rebound each time the team dialog opens, and read by TeamAdapter row clicks to mirror
     * whether all teams are chosen.
     */
    private CheckBox selectAllCheckBox;
    /**
     * The assign dialog's adapter; the loader fills it through this field when the team details
     * arrive.
     */
    private ChipAdapter adapter;
    /**
     * Members checked for deletion while the delete bar is shown; the cancel button empties it.
     * Members picked while in multi-select mode. Its size is shown in the remove label.
     */
    ArrayList<TeamTrackItemMember> selectedMembers = new ArrayList<TeamTrackItemMember>();

    /**
     * Opens the member assign dialog and asks the loader for the team details of filterString,
     * which loadTeamMembers uses as the team id. The list starts with a wait message; the loader
     * fills it only while isAssignDialogShowing is true and the dialog is showing. Nothing opens
     * when several teams are chosen.
     */
    private void showMemberListToAssign(String filterString) {
        Logger.logLine("ManageTrackItemActivity", "showMemberListToAssign()");
        if (hideTeamPicker) {
            isAssignDialogShowing = false;
            return;
        }

        // Set before the request so the loader's response check accepts the result for this
        // dialog.
        isAssignDialogShowing = true;

        // The request starts before the dialog exists; when the response is handled, the loader
        // reads dialog, adapter and emptyMessageView, which this method assigns below.
        getUploader().loadTeamMembers(filterString);

        LayoutInflater layoutInflater = LayoutInflater.from(ManageTrackItemActivity.this);
        final View customView = layoutInflater.inflate(R.layout.layout_add_email_contacts, null);
        // The select-all box of the shared layout is not used for member assignment.
        customView.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);

        TextView lblTitle = (TextView) customView.findViewById(R.id.custom_dialog_textView_title);
        lblTitle.setText(getResources().getString(R.string.select_members_to_assign));

        // Kept in a field so the loader can switch it to the "no more members" text or hide it.
        emptyMessageView = (TextView) customView.findViewById(R.id.TextView_empty_msg);

        emptyMessageView.setText(R.string.please_wait);
        emptyMessageView.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.RecyclerView_email_contact_list);

        RecyclerView.LayoutManager mLayoutManager = new NpaLinearLayoutManager(ManageTrackItemActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);

        final ChipAdapter chipAdapter = new ChipAdapter();
        // Stored in the field the loader reads when it calls setItems.
        adapter = chipAdapter;
        recyclerView.setAdapter(chipAdapter);

        final ImageView clearFilterImage = (ImageView) customView.findViewById(R.id.ImageView_reset_filter);
        final EditText searchEditText = (EditText) customView.findViewById(R.id.EditText_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String filter = editable.toString().trim();

                // The list is filtered on every change, with the text trimmed first.
                chipAdapter.filterMembers(filter);

                if (TextUtils.isEmpty(filter)) {
                    clearFilterImage.setVisibility(View.GONE);
                } else {
                    clearFilterImage.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Search, done, a plain Enter key or an action without a key event all just close
                // the keyboard and consume the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    UiUtils.hideKeyboardAndRestore(ManageTrackItemActivity.this, searchEditText);

                    return true;
                }

                return false;
            }
        });

        clearFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chipAdapter.filterMembers(null);
                clearFilterImage.setVisibility(View.GONE);
                searchEditText.setText(null);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(ManageTrackItemActivity.this, searchEditText);
                return false;
            }
        });

        // Show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(customView);
        builder.setCancelable(true);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The check is on the number of rows shown, not on how many are selected; with
                // rows present addSelectedMembersToItem runs with whatever selection exists.
                if (chipAdapter != null) {
                    if (chipAdapter.getItemCount() == 0) {
                        ToastUtils.showToast(R.string.please_select_any_member_to_assign, ManageTrackItemActivity.this, false);
                    } else {
                        // here we have selected items
                        isAssignDialogShowing = false;
                        dialog.dismiss();

                        // Adds copies of the selected members to trackItem.members and rebuilds
                        // the member list.
                        chipAdapter.addSelectedMembersToItem();

                        // Marks unsaved assignment changes, so back or up asks whether to save.
                        hasAssignedMembers = true;
                    }
                } else {
                    // no adapter
                    isAssignDialogShowing = false;
                    ToastUtils.showToast(R.string.no_result_found, ManageTrackItemActivity.this, false);
                    dialog.dismiss();
                }

            }
        };

        builder.setPositiveButton(R.string.assign, onClickListener);

        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                isAssignDialogShowing = false;
                dialog.dismiss();

            }
        };

        builder.setNegativeButton(R.string.cancel, onCancelListener);
        // The old dialog is closed and the field cleared before the new dialog is stored.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        // Every dismissal rebuilds the member list from trackItem, so new assignments show however
        // the dialog closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isAssignDialogShowing = false;
                if (instance != null && !instance.isFinishing()) {
                    instance.bindTrackItem();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Lets the user choose teams from MainApplication's teams, limited to admin teams or those
     * Person.hasPrivilege accepts with 8192. With no such teams, or no teams at all, a notice
     * closes the screen. On OK, any chosen team without the track-item licence stops the choice
     * with a notice; otherwise the current members are cleared and the chips are rebuilt.
     */
    private void showTeamListDialog() {
        Logger.logLine("ManageTrackItemActivity", "showTeamListDialog()");

        ArrayList<Team> teamList = ((MainApplication) getApplication()).getTeams();

        if (teamList != null && !teamList.isEmpty()) {
            ArrayList<Team> adminList = new ArrayList<Team>();
            for (Team team : teamList) {
                if (team.admin) {
                    adminList.add(team);
                } else if (Person.hasPrivilege(team.privilege, 8192)) {
                    adminList.add(team);
                }
            }
            if (adminList.isEmpty()) {
                Bundle bundle = new Bundle(3);
                bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.no_admin_teams));
                bundle.putBoolean("ManageTrackItemActivity#DIALOG_CLOSE_SCREEN", true);
                instance.showCustomDialog(1, bundle);
                return;
            }
            // One TeamAdapter is kept across openings and only its team list is replaced.
            if (detailAdapter != null) {
                // setTeams adds the current chip keys to the adapter's selection, so chosen teams
                // show checked again.
                detailAdapter.setTeams(adminList);
            } else {
                detailAdapter = new TeamAdapter(adminList);
            }
            LayoutInflater layoutInflater = LayoutInflater.from(ManageTrackItemActivity.this);

            final View customView = layoutInflater.inflate(R.layout.layout_add_email_contacts, null);

            // Bound to the select-all box of this opening, so row clicks update this box.
            selectAllCheckBox = (CheckBox) customView.findViewById(R.id.checkBox_select_contact_all);

            TextView lblTitle = (TextView) customView.findViewById(R.id.custom_dialog_textView_title);
            lblTitle.setText(getResources().getString(R.string.label_select_team_names));

            RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.RecyclerView_email_contact_list);

            RecyclerView.LayoutManager mLayoutManager = new NpaLinearLayoutManager(ManageTrackItemActivity.this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(detailAdapter);


            final ImageView clearFilterImage = (ImageView) customView.findViewById(R.id.ImageView_reset_filter);
            final EditText searchEditText = (EditText) customView.findViewById(R.id.EditText_search);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String filter = editable.toString().trim();

                    detailAdapter.filterTeams(filter);

                    if (TextUtils.isEmpty(filter)) {
                        clearFilterImage.setVisibility(View.GONE);
                    } else {
                        clearFilterImage.setVisibility(View.VISIBLE);
                    }
                }
            });

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        UiUtils.hideKeyboardAndRestore(instance, searchEditText);

                        return true;
                    }

                    return false;
                }
            });

            clearFilterImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailAdapter.filterTeams(null);
                    clearFilterImage.setVisibility(View.GONE);
                    searchEditText.setText(null);
                }
            });

            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    UiUtils.hideKeyboardAndRestore(instance, searchEditText);
                    return false;
                }
            });

            // The box starts checked when the count of all teams, including those that are not
            // editable, equals the count of chips; for example 3 teams and 3 chips.
            selectAllCheckBox.setOnCheckedChangeListener(null);
            if (memberViews != null && (teamList.size() == memberViews.size())) {
                selectAllCheckBox.setChecked(true);
            } else {
                selectAllCheckBox.setChecked(false);
            }

            // A click listener, unlike a checked-change listener, does not fire on the setChecked
            // calls that row clicks make, so those do not rerun select-all.
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (detailAdapter != null) {
                        if (selectAllCheckBox.isChecked()) {
                            // Select all teams
                            detailAdapter.selectAll();

                            // After select-all the filter is cleared so every team is visible and
                            // checked.
                            detailAdapter.filterTeams(null);
                            clearFilterImage.setVisibility(View.GONE);
                            searchEditText.setText(null);
                        } else {
                            // UnSelect all teams
                            detailAdapter.clearSelection();
                        }
                    }
                }
            });

            // Show the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setView(customView);
            builder.setCancelable(true);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // here we have selected items
                    dialog.dismiss();
                    // Each chosen team is tested against the "teamTrackItems" licence before any
                    // chip changes.
                    ArrayList<Team> selectedTeams = detailAdapter.getSelectedTeams();
                    ArrayList<String> disabledTeamNames = new ArrayList<String>();
                    if (selectedTeams != null) {
                        for (Team selectedTeam : selectedTeams) {
                            if (selectedTeam != null && selectedTeam.isSelected && !LicenceManager.isFeatureEnabled("teamTrackItems", selectedTeam.teamId)) {
                                disabledTeamNames.add(selectedTeam.name);
                            }
                        }
                        if (!disabledTeamNames.isEmpty()) {
                            // Some selected teams do not have the track item feature
                            String enabledTeamNames = TextUtils.join("\n", disabledTeamNames.toArray(new String[disabledTeamNames.size()]));
                            // The message lists the blocked team names one per line, and the
                            // current chips stay as they were.
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", String.format(instance.getResources().getString(R.string.feature_not_available_for_teams_x), enabledTeamNames));
                            instance.showCustomDialog(1, bundle);
                            return;
                        }
                    }
                    // Members belong to the old team choice, so they are dropped before the chips
                    // are rebuilt.
                    if (trackItem != null) {
                        if (trackItem.members != null) {
                            trackItem.members.clear();
                        }
                    }
                    prepareChipViewsForAddedTeams(selectedTeams);
                }
            };

            builder.setPositiveButton(android.R.string.ok, onClickListener);


            DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            };

            builder.setNegativeButton(android.R.string.cancel, onCancelListener);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            // Dialog dismiss listeners are delivered through a posted message, so the OK handler
            // has already read the selection before it is cleared here.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    detailAdapter.clearSelection();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // With no teams at all the screen cannot continue, so the notice closes it.
            Bundle bundle = new Bundle(3);
            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.no_team_found_to_add_track_item));
            bundle.putBoolean("ManageTrackItemActivity#DIALOG_CLOSE_SCREEN", true);
            instance.showCustomDialog(1, bundle);
        }

    }

    /**
     * Finds the activity-level views and wires the swipe refresh, the member search box and the
     * multi-select delete bar. The header form's views are bound separately by
     * MemberListAdapter.HeaderViewHolder.
     */
    private void bindViews() {
        Logger.logLine("ManageTrackItemActivity", "bindViews()");

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_team_items);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout_team_items);
        searchEditText = (EditText) findViewById(R.id.EditText_add_track_item_search);
        clearImage = (ImageView) findViewById(R.id.ImageView_add_track_item_filter);

        layoutManager = new NpaLinearLayoutManager(ManageTrackItemActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int listViewItemCount = 0;
                if (memberAdapter != null) {
                    listViewItemCount = memberAdapter.getItemCount();
                }

                // && binds tighter than ||, so the list counts as scrollable up when it has rows
                // and the first fully visible row is not row 0, when it has none and that position
                // is above 0, or when the first child's top sits below 0. Example: a list with
                // rows, row 0 fully visible and at top 0 gives false, so a pull starts a refresh.
                return listViewItemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0 || listViewItemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0 || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);

            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Logger.logMessage("ManageTrackItemActivity", "onRefresh()");

                isAssignDialogShowing = false;

                // Chip keys are dropped on refresh; in edit mode the detail load adds the
                // launching team's chip back after its delay.
                if (instance.memberViews != null) {
                    instance.memberViews.clear();
                }

                if (editMode) {
                    // Edit mode
                    getUploader().loadTrackItemDetail();
                } else {
                    // Add track item mode
                    if (trackItem != null) {
                        // Add mode replaces an existing item with a fresh one, so the form's
                        // earlier values are no longer in trackItem.
                        trackItem = null;
                        trackItem = new TeamTrackItem();
                    }
                    instance.bindTrackItem();
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String filter = editable.toString().trim();
                if (memberAdapter != null) {
                    // Only member rows are matched, so while a filter is typed the header row is
                    // not in the list.
                    memberAdapter.filterMembers(filter);
                }
                if (TextUtils.isEmpty(filter)) {
                    clearImage.setVisibility(View.GONE);
                } else {
                    clearImage.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    UiUtils.hideKeyboardAndRestore(instance, searchEditText);

                    return true;
                }

                return false;
            }
        });

        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (memberAdapter != null) {
                    memberAdapter.filterMembers(null);
                }
                clearImage.setVisibility(View.GONE);
                searchEditText.setText(null);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(instance, searchEditText);
                return false;
            }
        });

        chipContainer = (LinearLayout) findViewById(R.id.LinearLayout_member_delete_buttons);
        memberDeleteView = (TextView) findViewById(R.id.TextView_member_delete);
        findViewById(R.id.TextView_member_delete_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves multi-select: the selection is dropped, the delete bar hidden and
                // the rows and menu redrawn.
                dirty = false;
                selectedMembers.clear();
                chipContainer.setVisibility(View.GONE);
                if (memberAdapter != null) {
                    memberAdapter.notifyDataSetChanged();
                }
                refreshOptionsMenu();
            }
        });

        memberDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is plural when more than one member is selected.
                if (!selectedMembers.isEmpty()) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    String text = selectedMembers.size() > 1 ? getResources().getString(R.string.want_to_remove_members) : getResources().getString(R.string.want_to_remove_member);
                    bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", text);
                    showCustomDialog(136, bundle);
                } else {
                    ToastUtils.showToast(R.string.select_any_member_to_delete, instance, false);
                }
            }
        });

    }



	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	private static final int TAKE_PHOTO_FROM_CAMERA = 1;
	private static final int GET_PHOTO_FROM_GALLERY = 2;
	private static final int PICTURE_CROP = 3;
	private static final int REQUEST_CODE_ADD_ITEM = 6;
	private static final int REQUEST_CODE_SELECT_FILE = 5;
	private static final int REQUEST_CODE_REFRESH_ITEM = 4;
	ArrayList<TeamTrackItemMember> members=new ArrayList<>();
	private DisplayImageOptions attachmentOptions;
	/**
	 * The data intent of the latest result; onResume reads the picked file path from it.
	 */
	private Intent launchIntent;
	/**
	 * Set by a crop result and consumed once by onResume.
	 */
	private boolean imageCropped;


	/**
	 * Checks the "attachments" licence feature for teamId, then the camera and storage permissions
	 * in turn, and only then starts the camera writing into the temp file. On N and later the file
	 * is shared as a FileProvider content URI, and as a file URI before that. Without a temp file
	 * createImageFile has already shown dialog 12 and nothing starts.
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
										// Later steps call createImageFile again and use its path
										// as the captured photo, so they rely on it naming the
										// same file each time.
										File photoFile = createImageFile();
										if (photoFile != null) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
												takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
														FileProvider.getUriForFile(MainApplication.appContext,
																"com.brirorix.instateam.provider",
																photoFile));
											else
												takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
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

	/**
	 * Checks the form and sends a create or an update. At least one team chip, a category and a
	 * name are required, each failure showing its own notice. teamId is the comma-joined chip keys
	 * and memberIds is sent only for a single team. The image part is either a removal flag or the
	 * cropped temp file, and the attachment part is either a removal flag or the picked local
	 * file.
	 */
	private void saveTrackItem() {
		Logger.logMessage("ManageTrackItemActivity", "createTrackingItem");
		// Empty here; addTrackingItem fills it with the form fields.
		HashMap<String, String> formData=new HashMap<String, String>();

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
			// Two chips with ids a and b give "a,b"; a HashMap key set has no defined order, so
			// the order may vary.
			teamTrackItemJson.teamId = TextUtils.join(",", teamIds.toArray(new String[teamIds.size()]));
			if(teamIds.size()==1){
				List<TeamTrackItemMember> itemMembers = trackItem.members;
				if(itemMembers!=null && !itemMembers.isEmpty()) {

					StringBuilder sb=new StringBuilder();
					boolean addSeparator=false;
					// Member ids m1, m2 and m3 join to "m1,m2,m3", with a comma placed before
					// every id but the first.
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
				// With several teams no member ids are sent.
				teamTrackItemJson.memberIds=null;
			}


		}

		// create a file to store a new image, if user wants to edit image
		File imageFile = null;
		// When filePickerOpen is set, the request asks to remove the item image and no temp file is made.
		// Otherwise, while editing, a temp image file must be obtainable or nothing is sent.
		if (instance.filePickerOpen) {
			// remove image
			teamTrackItemJson.removeItemImage = "true";
		}
		else if (instance.editing) {
			// The cropped image lives in the temp file; when none is available createImageFile
			// shows dialog 12 and this dialog then replaces it.
			imageFile = instance.createImageFile();
			if (imageFile == null) {
				Bundle args = new Bundle(2);
				args.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
				showCustomDialog(1, args);
				return;
			}
		}

		File attachmentFile = null;

		// Removal wins over a newly picked file.
		if (this.attachmentRemoved) {
			// remove attachment
			teamTrackItemJson.deleteAttachment="true";
		}
		else if (this.attachmentLoaded && this.attachmentUrl != null) {

			// file does not exist then return
			attachmentFile = new File(this.attachmentUrl);
			// attachmentLoaded is set only from a file picker result, so attachmentUrl holds a
			// local path here, and a missing file stops the save.
			if (!attachmentFile.exists()) {
				Bundle args = new Bundle(2);
				args.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
				args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
				showCustomDialog(1, args);
				return;
			}
		}



		// An update needs both edit mode and an item; otherwise the item is created with the empty
		// formData map.
		if ((editMode && trackItem != null)) {
			getUploader().updateTrackingItem(
					imageFile, attachmentFile,teamTrackItemJson
			);
		}
		else {

			getUploader().addTrackingItem(formData, imageFile, attachmentFile,teamTrackItemJson);
		}

	}



	/**
	 * Evicts a remote attachment from the image loader caches and forgets attachmentUrl; with
	 * refreshDisplay true the preview is repainted as empty. attachmentLoaded and
	 * attachmentRemoved are left for the callers to set.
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
	 * Unlike clearAttachment this evicts any path, local or remote, because a new crop reuses the
	 * same temp file path.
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
			renderImage(true);
		}
	}



	/**
	 * Lazily takes the image loader singleton and keeps it for later calls.
	 */
	private ImageLoader getImageLoader(){
		if (imageLoader==null) imageLoader=ImageLoader.getInstance();
		return imageLoader;
	}

	/**
	 * Returns one of three cached option sets: circular person icons for members when isuser is
	 * true, circular group icons for teams when hasMembers is true, and the plain load icon for
	 * attachments otherwise. isuser wins when both are true, and each set is built on first use
	 * and reused after.
	 */
	private DisplayImageOptions getDisplayOptions(boolean isuser,boolean hasMembers){

		Integer darkColor=Color.LTGRAY;

		if (isuser) {
			if (memberOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_action_person);
				builder.showImageForEmptyUri(R.drawable.ic_action_person);
				builder.showImageOnFail(R.drawable.ic_action_person);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);

				builder.displayer(new CircleBitmapDisplayer(darkColor, 1f));
				memberOptions = builder.build();
			}

			return memberOptions;
		}
		else if (hasMembers) {
			if (chipOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_action_group);
				builder.showImageForEmptyUri(R.drawable.ic_action_group);
				builder.showImageOnFail(R.drawable.ic_action_group);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);

				builder.displayer(new CircleBitmapDisplayer(darkColor, 1f));
				chipOptions = builder.build();
			}
			return chipOptions;
		}
		else{
			if (attachmentOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_load_img);
				builder.showImageForEmptyUri(R.drawable.ic_load_img);
				builder.showImageOnFail(R.drawable.ic_load_img);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				attachmentOptions = builder.build();
			}
				return attachmentOptions;
		}
	}


	/**
	 * Creates the loader on first use; a loader made here has no activity until setActivity is
	 * called, so its requests stop early until then.
	 */
	private TeamMembersLoader getUploader() {


		if(loader==null)
			loader = new TeamMembersLoader();

		return loader;
	}

	/**
	 * Checks the "attachments" licence feature for teamId and the storage permission, then opens
	 * an image picker; the result arrives as GET_PHOTO_FROM_GALLERY.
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
	 * Returns the temp file for the item image, or null after showing dialog 12.
	 */
	private File createImageFile() {
		File tempFile = FileSystemHelper.getTempFile(this, "AttachedImage", "jpg");
		if (tempFile != null) {
			return tempFile;
		}
		Bundle args = new Bundle(2);
		args.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
		args.putString("ManageTrackItemActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
		showCustomDialog(12, args);
		return null;
	}



	/**
	 * Builds the overflow menu labels for a member row: send message when the member has an
	 * account id, view image unless the member is the current user or has no image, and both
	 * remove entries every time. Returns null for a null member or while the activity is missing
	 * or finishing.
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

	/**
	 * The edit title set here is replaced by onCreateOptionsMenu, which sets the title each time
	 * the menu is built.
	 */
	private void initActionBar() {
		Logger.logMessage("ManageTrackItemActivity", "initActionbarItems()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (editMode) {
			getSupportActionBar().setTitle(R.string.edit_team_track_item);
		}
	}


	/**
	 * After the storage permission, opens FilePickerActivity limited to the listed document
	 * extensions, rooted at external storage when it is mounted and readable. The chosen path
	 * comes back as REQUEST_CODE_SELECT_FILE.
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


	/**
	 * After a recreation while another screen was open, the loader is made again and bound to this
	 * instance.
	 */
	private void restoreActivityState() {
		if (loader == null) {
			loader = new TeamMembersLoader();
		}
		loader.setActivity(this);
	}

	/**
	 * Keeps the result intent, binds the loader and the static instance to this activity, then
	 * acts by request code. Camera and gallery results both end by starting the cropper on the
	 * temp file; crop, category and file results only store values for onResume; a refresh result
	 * closes the screen with RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("ManageTrackItemActivity", "onActivityResult()");

		launchIntent = data;

		getUploader().setActivity(this);

		// instance is pointed at this activity before any branch below reads it.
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
			// A camera photo is later saved to the gallery after a successful upload; a gallery
			// pick sets this false since the image already exists there.
			hasPendingImageUpload=true;
			File imageFile=createImageFile();

            if(imageFile!=null && imageFile.getPath()!=null){

            MediaUtils.prepareImage(imageFile, instance);
            Intent cropIntent = new Intent( instance,CropImage.class);
            // The cropper works in place on the temp file and is asked for a square, scaled
            // result.
            cropIntent.putExtra(CropImage.IMAGE_PATH,
            imageFile.getPath());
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
			// A gallery pick is not saved to the gallery again after upload.
			hasPendingImageUpload=false;
			// A photo has been selected in gallery, copy it and crop it
			Uri pickedImage = data.getData();
			if (pickedImage != null) {
				try {

					File imageFile=createImageFile();

					if(imageFile!=null && imageFile.getPath()!=null) {

						// The picked content is copied into the temp file so the cropper can work
						// on a plain file path.
						FileSystemHelper.copyStreamToFile(instance.getContentResolver().openInputStream(pickedImage), imageFile.getPath());
						MediaUtils.prepareImage(imageFile, instance);

						Intent cropIntent = new Intent(instance, CropImage.class);
						cropIntent.putExtra(CropImage.IMAGE_PATH,
								imageFile.getPath());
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
			// The new image is shown by onResume, which also sets editing so the next save uploads
			// it.
			imageCropped = true;
		}

		else if (requestCode == REQUEST_CODE_ADD_ITEM
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): REQUEST_CODE_ADD_ITEM");
			if (data != null) {
				String selectedItem = data
						.getStringExtra("CommonConstants#KEY_SELECTED_CATEGORY_NAME");


				// Stored in headerText and written to the category field by onResume; an empty
				// name is ignored.
				if (!TextUtils.isEmpty(selectedItem))
					headerText = selectedItem;
			}
		}

		else if (requestCode == REQUEST_CODE_SELECT_FILE
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): REQUEST_CODE_SELECT_FILE");
			// The picked path is read from launchIntent in onResume.
			fileSelected=true;

			}
		else if (requestCode == REQUEST_CODE_REFRESH_ITEM
				&& resultCode == RESULT_OK) {

			Logger.logMessage("ManageTrackItemActivity",
					"onActivityResult(): REQUEST_CODE_REFRESH_ITEM");
			// The member status screen reported a change, so this screen closes and passes
			// RESULT_OK on.
			instance.setResult(RESULT_OK);
			instance.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keys used both as launch intent extras and as saved instance state entries.
	 */
	private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = "ManageTrackItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
	private static final String STRING_EXTRA_TEAM_NAME = "ManageTrackItemActivity#STRING_EXTRA_TEAM_NAME";
	private static final String STRING_EXTRA_TEAM_PRIVILEGE = "ManageTrackItemActivity#STRING_EXTRA_TEAM_PRIVILEGE";
	private static final String TEAM_CATEGORY = "ManageTrackItemActivity#TeamCategory";
	private static final String STRING_EXTRA_ITEM_ID = "ManageTrackItemActivity#STRING_EXTRA_ITEM_ID";
	private static final String DOC_FILE_URL_TO_SEND = "ManageTrackItemActivity#DOC_FILE_URL_TO_SEND";
	private static final String TRACK_ITEM_JSON = "ManageTrackItemActivity#TRACK_ITEM_JSON";
	private static final String IS_MULTIPLE_TEAMS_SELECTED = "ManageTrackItemActivity#IS_MULTIPLE_TEAMS_SELECTED";
	private static final String IS_DISABLE_MEMBER_CLICK = "ManageTrackItemActivity#IS_DISABLE_MEMBER_CLICK";
	private boolean memberClickDisabled;

	/**
	 * On first start the setup comes from the launch intent, and after recreation from the saved
	 * state; a non-null itemId means edit mode with trackItem decoded from JSON. The static
	 * instance and the loader are set before the views are bound, since both are read during
	 * binding. Edit mode loads the item from the server; add mode binds the empty list and adds
	 * the launching team's chip after 1500 ms.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("ManageTrackItemActivity", "onCreate()");
		setContentView(R.layout.activity_update_team_track_item);
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// Without extras every field, trackItem included, stays at its default.
			if (intent != null && intent.getExtras() != null) {
				teamId = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
				teamName = intent.getStringExtra(STRING_EXTRA_TEAM_NAME);
				privilege = intent.getIntExtra(STRING_EXTRA_TEAM_PRIVILEGE, -1);
				teamCategory = intent.getStringExtra(TEAM_CATEGORY);
				itemId = intent.getStringExtra(STRING_EXTRA_ITEM_ID);
				attachmentUrl = intent.getStringExtra(DOC_FILE_URL_TO_SEND);
				if (itemId != null) {
					trackItem = new Gson().fromJson(
							intent.getStringExtra(TRACK_ITEM_JSON),
							new TypeToken<TeamTrackItem>() {
							}.getType());
				} else {
					trackItem = new TeamTrackItem();
				}

				memberClickDisabled = intent.getBooleanExtra(IS_DISABLE_MEMBER_CLICK, false);
			}
		} else {
			teamId = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
			teamName = savedInstanceState.getString(STRING_EXTRA_TEAM_NAME);
			// Unlike the intent path, a missing key restores 0, not -1.
			privilege = savedInstanceState.getInt(STRING_EXTRA_TEAM_PRIVILEGE);
			teamCategory = savedInstanceState.getString(TEAM_CATEGORY);
			itemId = savedInstanceState.getString(STRING_EXTRA_ITEM_ID);
			attachmentUrl = savedInstanceState.getString(DOC_FILE_URL_TO_SEND);
			// hideTeamPicker is restored only from saved state; a fresh start always begins with
			// it false.
			hideTeamPicker = savedInstanceState.getBoolean(IS_MULTIPLE_TEAMS_SELECTED, false);
			// The JSON is saved only in edit mode, which is exactly when itemId is non-null.
			if (itemId != null) {
				trackItem = new Gson().fromJson(
						savedInstanceState.getString(TRACK_ITEM_JSON),
						new TypeToken<TeamTrackItem>() {
						}.getType());
			} else {
				trackItem = new TeamTrackItem();
			}

			memberClickDisabled = savedInstanceState.getBoolean(IS_DISABLE_MEMBER_CLICK);
		}

		instance = this;

		editMode = itemId != null;
		loader = new TeamMembersLoader();
		loader.setActivity(this);

		bindViews();
		if (editMode) {
			loader.loadTrackItemDetail();
		} else {
			bindTrackItem();
			// Pre-select the launching team once the screen is shown
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// prepareChipViewsForAddedTeams does nothing until the header row has been
					// bound, so the call waits; the check skips it when the screen is gone by
					// then.
					if (instance == null || instance.isFinishing()) return;
					Team team = new Team();
					team.teamId = teamId;
					team.name = teamName;
					team.privilege = privilege;
					ArrayList<Team> teams = new ArrayList<>();
					teams.add(team);
					instance.prepareChipViewsForAddedTeams(teams);
				}
			}, 1500);

		}

		initActionBar();
	}

	/**
	 * In multi-select mode the menu is empty and the title shows the selection count. Otherwise
	 * the title follows the mode, a Delete item appears for an edited item that has an id, and a
	 * Save item uses a custom action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage("ManageTrackItemActivity", "onCreateOptionsMenu()");
		menu.clear();
		if (dirty) {
			// With three members selected the count is formatted in as "3".
			getSupportActionBar().setTitle(String.format(getResources().getString(R.string.number_of_members_selected),
					"" + selectedMembers.size()));
		} else {
			if (editMode) {
				getSupportActionBar().setTitle(R.string.track_item);
			}
			else {
				getSupportActionBar().setTitle(R.string.add_team_track_item);
			}

			if (editMode && trackItem != null && !TextUtils.isEmpty(trackItem.id)) {
				getMenuInflater().inflate(R.menu.delete_menu_item, menu);
				MenuItem menuItem = menu.findItem(R.id.menu_delete);
				menuItem.setTitle(R.string.delete);
			}

			getMenuInflater().inflate(R.menu.ok_menu_item, menu);

			MenuItem menuItem = menu.findItem(R.id.menu_ok);
			View menuView = MenuItemCompat.getActionView(menuItem);
			TextView titleTextView = menuView
					.findViewById(R.id.TextView_menu_title);
			titleTextView.setText(R.string.save);
			View divider = menuView.findViewById(R.id.View_line);
			divider.setVisibility(View.GONE);
			menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A menu item with an action view does not deliver its own clicks, so the
					// view's click is routed back through performIdentifierAction to reach
					// onOptionsItemSelected with menu_ok.
					menu.performIdentifierAction(R.id.menu_ok, 0);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back works in order: leave multi-select mode, then clear a typed search, then ask to save
	 * unsaved assignments, and only then finish. The search key and a long menu press are
	 * swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.isLongPress()) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (dirty) {
				dirty = false;
				selectedMembers.clear();
				chipContainer.setVisibility(View.GONE);
				if (memberAdapter != null) {
					memberAdapter.notifyDataSetChanged();
				}
				refreshOptionsMenu();
			} else if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
				UiUtils.hideKeyboardAndRestore(instance, searchEditText);
				searchEditText.setText(null);
			} else if (hasAssignedMembers) {
				Bundle bundle = new Bundle(3);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.member_assignment_save_hint));
				bundle.putBoolean(DIALOG_SAVE_HINT, true);
				instance.showCustomDialog(1, bundle);
			} else {
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Save hides the keyboard and validates; home follows the same order of steps as the back key;
	 * delete asks for confirmation before the loader sends the request.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("ManageTrackItemActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case R.id.menu_ok:
				UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this, searchEditText);
				saveTrackItem();
				break;
			case android.R.id.home:
				if (dirty) {
					dirty = false;
					selectedMembers.clear();
					chipContainer.setVisibility(View.GONE);
					if (memberAdapter != null) {
						memberAdapter.notifyDataSetChanged();
					}
					refreshOptionsMenu();
				} else if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
					UiUtils.hideKeyboardAndRestore(instance, searchEditText);
					searchEditText.setText(null);
				} else if (hasAssignedMembers) {
					Bundle bundle = new Bundle(3);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.member_assignment_save_hint));
					bundle.putBoolean(DIALOG_SAVE_HINT, true);
					instance.showCustomDialog(1, bundle);
				} else {
					finish();
				}
				break;
			case R.id.menu_delete:
				Bundle bundle = new Bundle(4);
				bundle.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.delete_item_remove_from_all_member_profile));
				bundle.putBoolean(DIALOG_DELETE_ITEM, true);
				// The current item's id travels in the bundle and is used when Yes is pressed.
				bundle.putString(DIALOG_DELETE_ITEM_ID, trackItem.id);
				instance.showCustomDialog(1, bundle);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Detaching the loader and the download task makes their later callbacks only reset progress
	 * state instead of updating views or opening files.
	 */
	@Override
	protected void onPause() {
		Logger.logLine("ManageTrackItemActivity", "onPause()");
		if (dialog != null) {
			dialog.dismiss();
		}

		getUploader().setActivity(null);
		FileLoaderAsyncTask.setActivity(null);

		super.onPause();
	}


	/**
	 * Reattaches the loader and the download task, then applies a pending crop or file pick, and
	 * last copies a picked category into the form.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("ManageTrackItemActivity", "onResume()");

		getUploader().setActivity(this);
		FileLoaderAsyncTask.setActivity(this);

		if (imageCropped) {
			imageCropped = false;
			// editing makes the next save upload the temp file as the new image.
			editing = true;
			filePickerOpen = false;
			clearImage(false);
			// The path is that of the temp file the cropper wrote to.
			attachmentPath = createImageFile() != null ? createImageFile().getPath() : null;
			renderImage(true);
		} else if (fileSelected) {
			fileSelected = false;
			attachmentRemoved = false;
			clearAttachment(false);
			// The picked path comes from the file picker result; attachmentLoaded is true only
			// when a path was returned.
			attachmentUrl = launchIntent != null ? launchIntent.getStringExtra("FilePickerActivity#FILE_PATH") : null;
			attachmentLoaded = attachmentUrl != null;
			renderAttachment(true);
		}

		if (categoryText != null && !TextUtils.isEmpty(headerText)) {
			categoryText.setText(headerText);
		}
	}

	/**
	 * In add mode trackItem is not saved, so a recreated add screen starts from a fresh item; the
	 * chips and typed values are not kept here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("ManageTrackItemActivity", "onSaveInstanceState()");
		outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamId);
		outState.putString(STRING_EXTRA_TEAM_NAME, teamName);
		outState.putString(TEAM_CATEGORY, teamCategory);
		outState.putString(STRING_EXTRA_ITEM_ID, itemId);
		outState.putString(DOC_FILE_URL_TO_SEND, attachmentUrl);
		outState.putInt(STRING_EXTRA_TEAM_PRIVILEGE, privilege);
		outState.putBoolean(IS_MULTIPLE_TEAMS_SELECTED, hideTeamPicker);
		if (editMode) outState.putString(TRACK_ITEM_JSON, new Gson().toJson(trackItem));
		outState.putBoolean(IS_DISABLE_MEMBER_CLICK, memberClickDisabled);
		super.onSaveInstanceState(outState);
	}

    /**
     * A row is either a member row (member set) or a section row (title and memberIds set).
     * getItemViewType tells them apart by whether member is null.
     * A list entry is one of two kinds. It is either a single member, with title and memberIds
     * left null, or a group header carrying the ids of the members listed after it, with member
     * left null.
     */
    private class ChipItem {
        public TeamTrackItemMember member;
        public String title;
        public ArrayList<String> memberIds;

        ChipItem(TeamTrackItemMember member) {
            // The member is copied, so changes made through this list do not reach the loader's
            // source data.
            this.member = new TeamTrackItemMember(member);
        }

        ChipItem(String title, ArrayList<String> memberIds) {
            this.title = title;
            this.memberIds = memberIds;
        }
    }

    /**
     * Adapter for the assign dialog: section rows carry a checkbox that selects every member under
     * them, and member rows toggle on tap. The selection is kept as member ids in selectedIds, and
     * setItems, called by the loader, replaces the rows and empties the selection.
     */
    private class ChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ChipItem> items, filteredItems;

        private ArrayList<String> selectedIds = new ArrayList<>();

        ChipAdapter() {

        }

        /**
         * Appends copies of the selected members to trackItem.members, replacing the list when it
         * is null or empty, and rebuilds the member list. The loader has already left out members
         * the item holds.
         */
        void addSelectedMembersToItem() {
            Logger.logLine("ManageTrackItemActivity", "addSelectedMembersToItem()");
            if (items == null || trackItem == null) {
                return;
            }
            if (trackItem.members == null || trackItem.members.isEmpty()) {
                trackItem.members = getSelectedMembers();
            }
            else {
                for (TeamTrackItemMember itemMember : getSelectedMembers()){
                    trackItem.members.add(itemMember);
                }
            }

            bindTrackItem();
        }

        /**
         * An empty filter shows every row. Otherwise only member rows remain, those for which a
         * string from UiUtils.buildSuffixes over the space-split full name starts with the filter,
         * compared upper-cased in the default locale.
         */
        public void filterMembers(String filter) {
            ArrayList<ChipItem> _filteredItems = new ArrayList<>();
            if (items == null) {
                filteredItems = _filteredItems;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(filter)) {
                for (ChipItem item : items) {
                    _filteredItems.add(item);
                }
            }
            else {
                for (ChipItem item : items) {
                    if (item != null && item.member != null) {
                        String fullName = item.member.getFullName();
                        if (!TextUtils.isEmpty(fullName)) {
                            ArrayList<String> suffixes = new ArrayList<>(Arrays.asList(fullName.split(" ")));
                            ArrayList<String> suffixSet = UiUtils.buildSuffixes(suffixes);
                            for (String suffix : suffixSet) {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(filter.toUpperCase(Locale.getDefault()))) {
                                    _filteredItems.add(item);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            filteredItems = _filteredItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filteredItems == null ? 0 : filteredItems.size();
        }

        /**
         * Member rows are type 1 and section rows are type 2; onCreateViewHolder uses the same
         * numbers.
         */
        @Override
        public int getItemViewType(int position) {
            if (filteredItems.get(position).member != null) {
                return 1;
            }
            return 2;
        }

        /**
         * Scans all rows, not only the filtered ones, so members hidden by the search stay
         * selected. The result holds copies.
         */
        ArrayList<TeamTrackItemMember> getSelectedMembers() {
            ArrayList<TeamTrackItemMember> selectedMembers = new ArrayList<>();
            if (items == null) {
                return selectedMembers;
            }
            for (ChipItem item : items) {
                if( item != null && item.member != null
                        && !TextUtils.isEmpty(item.member.memberId)
                        && selectedIds.contains(item.member.memberId) ) {
                    selectedMembers.add(new TeamTrackItemMember(item.member));
                }
            }
            return selectedMembers;
        }

        public void setItems(ArrayList<ChipItem> items) {
            this.items = items;
            // The shown list starts as a copy of all rows, so a later filter never changes items
            // itself.
            this.filteredItems = new ArrayList<>(items);
            selectedIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            final ChipItem item = filteredItems.get(position);

            if (item == null) {
                return;
            }

            if (holder instanceof SectionViewHolder) {
                final SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                sectionHolder.titleView.setText(item.title);

                if (item.memberIds != null && item.memberIds.size() > 0) {
                    sectionHolder.checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    sectionHolder.checkBox.setVisibility(View.GONE);
                }

                // The section is checked only when all of its member ids are selected
                if (selectedIds != null && item.memberIds != null && item.memberIds.size() > 0
                        && selectedIds.size() > 0 && item.memberIds.size() <= selectedIds.size()) {
                    final int sizeSectionIds = item.memberIds.size();
                    final int sizeSelIds = selectedIds.size();
                    int count = 0;
                    for (int i = 0; i < sizeSectionIds; i++) {
                        for (int j = 0; j < sizeSelIds; j++) {
                            if (item.memberIds.get(i).equalsIgnoreCase(selectedIds.get(j))) {
                                count++;
                            }
                        }
                    }
                    if ( count >= sizeSectionIds ) {
                        sectionHolder.checkBox.setChecked(true);
                        // The tag mirrors the checked state; the click listener reads the tag to
                        // decide whether this click checks or unchecks the section.
                        sectionHolder.checkBox.setTag(true);
                    }
                    else {
                        sectionHolder.checkBox.setChecked(false);
                        sectionHolder.checkBox.setTag(false);
                    }
                }
                else {
                    sectionHolder.checkBox.setChecked(false);
                    sectionHolder.checkBox.setTag(false);
                }

                sectionHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item");
                        if (v != null && v.getTag() != null) {
                            Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item: proceed");
                            boolean checked;
                            if ((boolean) v.getTag()) {
                                sectionHolder.checkBox.setTag(false);
                                checked = false;
                                Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item: UnCheck all");
                            } else {
                                sectionHolder.checkBox.setTag(true);
                                checked = true;
                                Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item: Check All");
                            }
                            if (selectedIds != null && item.memberIds != null && item.memberIds.size() > 0) {
                                Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item: proceed 1");

                                final int sizeSelIds = selectedIds.size();
                                final int sizeSectionIds = item.memberIds.size();

                                Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item: sizeSelIds = " + sizeSelIds
                                        + ", sizeSectionIds = " + sizeSectionIds);

                                // When nothing is selected yet, every id of the section is added.
                                if (sizeSelIds == 0) {
                                    for (int i = 0; i < sizeSectionIds; i++) {
                                        boolean found = false;
                                        for (String id : selectedIds) {
                                            if (id.equalsIgnoreCase(item.memberIds.get(i))) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            selectedIds.add(item.memberIds.get(i));
                                        }

                                    }
                                }
                                else {
                                    // With a selection present, checking adds each section id that
                                    // is not yet selected, and unchecking removes each section id.
                                    for (int i = 0; i < sizeSectionIds; i++) {
                                        for (int j = 0; j < sizeSelIds; j++) {
                                            if (checked) {
                                                boolean found = false;
                                                for (String id : selectedIds) {
                                                    if (id.equalsIgnoreCase(item.memberIds.get(i))) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (!found) {
                                                    selectedIds.add(item.memberIds.get(i));
                                                }
                                            } else {
                                                selectedIds.remove(item.memberIds.get(i));
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                Logger.logMessage("ManageTrackItemActivity", "onClick(): mCheckBox_select_item: Else case");
                            }

                            // Redrawing updates the member checkboxes and the state of every
                            // section.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            else if (holder instanceof MemberViewHolder) {

                if (item.member != null) {
                    final MemberViewHolder memberHolder = (MemberViewHolder) holder;
                    memberHolder.nameView.setText(item.member.getFullName());
                    memberHolder.checkBox.setChecked(selectedIds.contains(item.member.memberId));
                    memberHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checkbox shows the current state, so a tap on a checked row
                            // removes the id and a tap on an unchecked row adds it.
                            if (memberHolder.checkBox.isChecked()) {
                                selectedIds.remove(item.member.memberId);
                                notifyDataSetChanged();
                            }
                            else {
                                if (!selectedIds.contains(item.member.memberId)) {
                                    selectedIds.add(item.member.memberId);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    });

                    memberHolder.initialsView.setVisibility(View.GONE);

                    // For members without an image, any pending load is cancelled so a recycled
                    // row does not receive a late picture, and the initials on a 64 dp colored
                    // drawable are shown instead.
                    if (item.member.noImage) {
                        instance.getImageLoader().cancelDisplayTask(memberHolder.imageView);
                        memberHolder.initialsView.setVisibility(View.VISIBLE);
                        memberHolder.initialsView.setText(item.member.getInitialNameLetters());
                        int sizeAndPadding = UiUtils.dpToPixels(64.0F);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(
                                sizeAndPadding,
                                sizeAndPadding,
                                AvatarColors.getColorForNames(item.member.firstName, item.member.lastName),
                                Color.LTGRAY, 1.f);
                        memberHolder.imageView.setImageDrawable(initialsDrawable);
                    }
                    else {
                        ImageViewAware imageViewAware = new ImageViewAware(memberHolder.imageView, false);
                        instance.getImageLoader().displayImage(item.member.thumbnail, imageViewAware, instance.getDisplayOptions(true, false), new ImageFailListener(instance, imageViewAware));
                    }
                }

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                return new SectionViewHolder(view);
            }
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_adding_existing_player, parent, false);
                return new MemberViewHolder(view);
            }

            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        private class MemberViewHolder extends RecyclerView.ViewHolder {

            public View view;
            public TextView nameView;
            public CheckBox checkBox;
            public ImageView imageView;
            public TextView initialsView;

            public MemberViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                nameView = (TextView) itemView.findViewById(R.id.TextView_player_name);
                checkBox = itemView.findViewById(R.id.CheckBox_member);
                imageView = (ImageView) itemView.findViewById(R.id.ImageView_member_img);
                // Images here are loaded without progress tracking, so the row's spinner stays
                // hidden.
                itemView.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
                initialsView = itemView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public CheckBox checkBox;

            public SectionViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
                checkBox = itemView.findViewById(R.id.CheckBox_select_item);
            }
        }

    }

    /**
     * Downloads a remote attachment to a local file off the main thread and then opens it with
     * FileSystemHelper.openFile. The progress indicator goes through the static instance, while
     * opening uses the activity that onResume and onPause set.
     */
    private static class FileLoaderAsyncTask extends AsyncTask<String, Void, Boolean> {

        private static Activity activity;
        private String filePath;
        private boolean running;
        /**
         * The type code passed to FileSystemHelper.openFile; the constructor always replaces the
         * initial value.
         */
        private Byte fileType = (byte) -1;

        FileLoaderAsyncTask(byte fileType) {
            this.fileType = fileType;
        }

        public static void setActivity(Activity activity) {
            FileLoaderAsyncTask.activity = activity;
        }

        // params[0] is the download url, params[1] the destination file path
        @Override
        protected Boolean doInBackground(String... params) {
            // Checked on the background thread before the download starts.
            if (instance == null) {
                Logger.logLine("ManageTrackItemActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return Boolean.FALSE;
            }
            String url = params[0];
            filePath = params[1];
            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
                try {
                    Response<ResponseBody> response = RequestManager.getInstance().getFileService(instance).downloadFile(url).execute();
                    if (!response.isSuccessful()) {
                        Logger.logError("ManageTrackItemActivity", "FileLoaderAsyncTask : RetrofitError");
                        return Boolean.FALSE;
                    }
                    if (response.body() != null) {
                        // The body is streamed into the file, and only a successful copy counts as
                        // success.
                        if (FileSystemHelper.copyStreamToFile(response.body().byteStream(), filePath)) {
                            return Boolean.TRUE;
                        }
                        return Boolean.FALSE;
                    }
                } catch (IOException e) {
                    return Boolean.FALSE;
                }
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            running = false;
            if (instance != null) {
                instance.hideProgressIndicator();
            }
            // After onPause has cleared the activity the file is not opened.
            if (activity == null) {
                return;
            }
            FileSystemHelper.openFile(filePath, fileType, activity);
        }

        @Override
        protected void onPreExecute() {
            // running is per task, so a task whose start was already handled does not show the
            // indicator twice.
            if (instance != null && !running) {
                running = true;
                instance.showProgressIndicator();
                super.onPreExecute();
                return;
            }
            Logger.logLine("ManageTrackItemActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
        }
    }

    /**
     * Team picker adapter. selectedTeamIds starts with the current chip keys and drives the
     * checkboxes, while selectedTeams collects Team objects as rows are bound or tapped, and
     * getSelectedTeams returns that list.
     */
    private class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {

        private ArrayList<Team> selectedTeams = new ArrayList<>();
        private ArrayList<Team> teams;
        private ArrayList<Team> filteredTeams;
        public ArrayList<String> selectedTeamIds;

        public TeamAdapter(ArrayList<Team> teams) {
            this.teams = teams;
            filteredTeams = new ArrayList<>();
            selectedTeamIds = new ArrayList<>();
            // Reads memberViews, which HeaderViewHolder creates, so the header must have been
            // bound before this adapter is built.
            selectedTeamIds.addAll(instance.memberViews.keySet());
            filterTeams(null);
        }

        /**
         * Selects every team, not only those matching the current filter, and then clears the
         * filter so all of them are visible.
         */
        public void selectAll() {
            selectedTeams.clear();
            selectedTeamIds.clear();
            if (teams != null) {
                selectedTeams.addAll(teams);
                for (Team team : teams) {
                    if (team != null) {
                        selectedTeamIds.add(team.teamId);
                    }
                }
            }
            filterTeams(null);
            notifyDataSetChanged();
        }

        public void clearSelection() {
            selectedTeams.clear();
            selectedTeamIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filteredTeams == null ? 0 : filteredTeams.size();
        }

        /**
         * Uses the same matching as ChipAdapter.filterMembers, applied to team names.
         */
        public void filterTeams(String filter) {
            ArrayList<Team> _filteredTeams = new ArrayList<>();
            if (teams == null) {
                filteredTeams = _filteredTeams;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(filter)) {
                for (Team team : teams) {
                    _filteredTeams.add(team);
                }
            }
            else {
                for (Team team : teams) {
                    if (team != null && !TextUtils.isEmpty(team.name)) {
                        ArrayList<String> suffixes = new ArrayList<>(Arrays.asList(team.name.split(" ")));
                        for (String suffix : UiUtils.buildSuffixes(suffixes)) {
                            if (suffix.toUpperCase(Locale.getDefault()).startsWith(filter.toUpperCase(Locale.getDefault()))) {
                                _filteredTeams.add(team);
                                break;
                            }
                        }
                    }
                }
            }

            filteredTeams = _filteredTeams;
            notifyDataSetChanged();
        }

        public ArrayList<Team> getSelectedTeams() {
            Logger.logLine("ManageTrackItemActivity", "team size" + selectedTeams.size());
            return selectedTeams;
        }

        public boolean isAllSelected() {
            // Compares counts only, so select-all shows checked when every team is in
            // selectedTeams.
            return teams != null && selectedTeams != null && teams.size() == selectedTeams.size();
        }

        @Override
        public void onBindViewHolder(final TeamViewHolder holder, int position) {
            final Team team = filteredTeams.get(position);
            holder.nameView.setText(team.name);
            if (selectedTeamIds != null && selectedTeamIds.contains(team.teamId)) {
                holder.checkBox.setChecked(true);
                // selectedTeams picks up a team whose id is preselected at the moment its row is
                // bound.
                if (!selectedTeams.contains(team)) {
                    selectedTeams.add(team);
                }
            }
            else {
                holder.checkBox.setChecked(false);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.isChecked()) {
                        selectedTeams.remove(team);
                        selectedTeamIds.remove(team.teamId);
                        holder.checkBox.setChecked(false);
                    }
                    else {
                        if (!selectedTeams.contains(team.teamId)) {
                            selectedTeams.add(team);
                            selectedTeamIds.add(team.teamId);
                        }
                        holder.checkBox.setChecked(true);
                    }
                    // The select-all box follows each tap, checked only once every team is
                    // selected.
                    if (selectAllCheckBox != null) {
                        if (isAllSelected()) {
                            selectAllCheckBox.setChecked(true);
                        }
                        else {
                            selectAllCheckBox.setChecked(false);
                        }
                    }
                }
            });

            final ProgressBar progressBar = holder.progressBar;
            ImageViewAware imageViewAware = new ImageViewAware(holder.imageView, false);
            // The progress bar is hidden on completion, on failure and on cancel, so the spinner
            // stops whichever callback fires.
            instance.getImageLoader().displayImage(team.thumbnail, imageViewAware, instance.getDisplayOptions(false, true),
                    new ImageFailListener(instance, imageViewAware) {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (view != null && view.getContext() != null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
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

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_send_message_dialog, parent, false);
            return new TeamViewHolder(view);
        }

        /**
         * Ids are added on top of the current selection; the dialog's dismiss listener clears the
         * selection between openings.
         */
        public void setTeams(ArrayList<Team> teams) {
            this.teams = teams;
            filteredTeams = new ArrayList<>();
            selectedTeamIds.addAll(instance.memberViews.keySet());
            filterTeams(null);
            notifyDataSetChanged();
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public CheckBox checkBox;
            private RelativeLayout rootView;
            public ImageView imageView;
            public ProgressBar progressBar;

            public TeamViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
                checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
                rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
                imageView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
            }
        }
    }

    /**
     * Main list adapter. Type 0 is the header form, 1 a member row, 2 a section title and 3 the
     * empty message; filteredRows is the shown subset of items. In edit mode both the constructor
     * and setRows reset the image and attachment fields from trackItem, so each rebuild replaces
     * attachmentPath and attachmentUrl with the item's server values.
     */
    class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final ManageTrackItemActivity activity = ManageTrackItemActivity.this;

        ArrayList<MemberItem> items;
        private ArrayList<MemberItem> filteredRows;

        public MemberListAdapter(ArrayList<MemberItem> items) {
            this.items = items;
            this.filteredRows = new ArrayList<MemberItem>(items);
            if (editMode && trackItem != null) {
                clearImage(false);
                clearAttachment(false);
                bigImageUrl = trackItem.bigImage != null ? trackItem.bigImage.url : null;
                attachmentPath = trackItem.smallImage != null ? trackItem.smallImage.url : null;
                attachmentUrl = trackItem.attachment != null ? trackItem.attachment.url : null;
            }
        }

        /**
         * Empties memberIds and redraws the rows.
         */
        public void clearPending() {
            memberIds.clear();
            notifyDataSetChanged();
        }

        /**
         * Only member rows can match a non-empty filter, so the header and empty-message rows drop
         * out while text is typed and come back when it is cleared.
         */
        public void filterMembers(String text) {
            if (filteredRows == null) {
                return;
            }
            ArrayList<MemberItem> filteredRowsTemp = new ArrayList<MemberItem>();
            if (items == null) {
                filteredRows = filteredRowsTemp;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(text)) {
                for (MemberItem memberItem : items) {
                    filteredRowsTemp.add(memberItem);
                }
            } else {
                for (MemberItem memberItem : items) {
                    if (memberItem == null || memberItem.member == null) {
                        continue;
                    }
                    String fullName = memberItem.member.getFullName();
                    if (TextUtils.isEmpty(fullName)) {
                        continue;
                    }

                    String[] parts = fullName.split(" ");
                    ArrayList<String> sList = new ArrayList<String>(Arrays.asList(parts));

                    // A member matches when any of these name parts starts with the typed text
                    List<String> suffixes = UiUtils.buildSuffixes(sList);
                    boolean isMatched = false;
                    for (String suffix : suffixes) {
                        if (suffix.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault()))) {
                            isMatched = true;
                            break;
                        }
                    }

                    if (isMatched) {
                        filteredRowsTemp.add(memberItem);
                    }
                }
            }
            filteredRows = filteredRowsTemp;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (filteredRows == null) {
                return 0;
            }
            return filteredRows.size();
        }

        /**
         * The header is the row with no member, no checked flag and no label.
         */
        @Override
        public int getItemViewType(int position) {
            MemberItem memberItem = filteredRows.get(position);
            if (memberItem.member != null) {
                return 1;
            }
            if (memberItem.checked) {
                return 3;
            }
            if (!TextUtils.isEmpty(memberItem.label)) {
                return 2;
            }
            return 0;
        }

        /**
         * Replaces all rows and notifies; in edit mode it also reloads the image and attachment
         * fields as the constructor does.
         */
        public void setRows(ArrayList<MemberItem> items) {
            this.items = items;
            this.filteredRows = new ArrayList<MemberItem>(items);
            if (editMode && trackItem != null) {
                clearImage(false);
                clearAttachment(false);
                bigImageUrl = trackItem.bigImage != null ? trackItem.bigImage.url : null;
                attachmentPath = trackItem.smallImage != null ? trackItem.smallImage.url : null;
                attachmentUrl = trackItem.attachment != null ? trackItem.attachment.url : null;
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int tempPosition) {

            MemberItem memberItem = filteredRows.get(tempPosition);

            final Resources resources = getResources();

            final RecyclerView.ViewHolder baseHoder = holder;

            if (baseHoder instanceof HeaderViewHolder) {
                if (editMode) {
                    // The fields are filled only while the name is empty, so a rebind does not
                    // overwrite what the user typed. Each setText runs the header TextWatchers,
                    // which copy the values back into trackItem.
                    if (TextUtils.isEmpty(nameInput.getText().toString().trim()) && trackItem != null) {
                        nameInput.setText(trackItem.name);
                        notesInput.setText(trackItem.notes);
                        // The tags are set before the texts, so the date TextWatchers copy the
                        // stored dates and not an empty tag.
                        dueDateText.setTag(trackItem.dueDate != null ? trackItem.dueDate : "");
                        dueDateText.setText(DateHelper.formatFriendlyDate(trackItem.dueDate, "yyyy-MM-dd", instance, false));
                        reminderDateView.setTag(trackItem.reminderStartDate != null ? trackItem.reminderStartDate : "");
                        reminderDateView.setText(DateHelper.formatFriendlyDate(trackItem.reminderStartDate, "yyyy-MM-dd", instance, false));
                        categoryText.setText(trackItem.category);
                    }
                }

                if (hideTeamPicker) {
                    membersListTitle.setVisibility(View.GONE);
                    assignMembersImage.setVisibility(View.GONE);
                }

                // The first chip key, a team id, is passed to showMemberListToAssign as the team
                // to load.
                assignMembersImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Set<String> teamNames = memberViews.keySet();
                        if (teamNames == null || teamNames.isEmpty()) {
                            return;
                        }

                        headerTitle.setText(R.string.team_caps);
                        String[] teamName = teamNames.toArray(new String[teamNames.size()]);
                        showMemberListToAssign(teamName[0]);
                    }
                });

                // Each header bind repaints the image and attachment without evicting caches.
                renderImage(false);

                renderAttachment(false);

            } else if (baseHoder instanceof SectionViewHolder) {
                SectionViewHolder sectionVh = (SectionViewHolder) baseHoder;
                sectionVh.titleText.setText(memberItem.label);
            } else if (baseHoder instanceof MemberViewHolder) {
                final MemberViewHolder viewHolder = (MemberViewHolder) baseHoder;
                final TeamTrackItemMember member = memberItem.member;
                if (member == null) {
                    return;
                }

                // A member row being shown means one team is chosen, so the title and assign icon
                // are made visible if they were hidden.
                if (membersListTitle != null) {
                    if (!membersListTitle.isShown()) {
                        membersListTitle.setVisibility(View.VISIBLE);
                        assignMembersImage.setVisibility(View.VISIBLE);
                    }
                }

                // In multi-select mode selected rows get the highlight background; every other
                // case resets it to white, since rows are recycled.
                if (dirty) {
                    if (selectedMembers.contains(member)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            viewHolder.itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        } else {
                            viewHolder.itemView.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                    } else {
                        viewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.white));
                    }
                } else {
                    viewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.white));
                }

                // The name gets the "you" marker when the member is the current user.
                viewHolder.nameText.setText(member.getFullNameWithYouIndicator(resources.getString(R.string.you)));

                viewHolder.initialsText.setVisibility(View.GONE);

                if (member.noImage) {
                    // Cancelling first stops a pending load from a recycled row replacing the
                    // initials drawable.
                    getImageLoader().cancelDisplayTask(viewHolder.personImage);
                    viewHolder.initialsText.setVisibility(View.VISIBLE);
                    viewHolder.initialsText.setText(member.getInitialNameLetters());
                    int pixels = UiUtils.dpToPixels(48.0f);
                    InitialsDrawable drawable = new InitialsDrawable(pixels, pixels,
                            AvatarColors.getColorForNames(member.firstName, member.lastName), Color.LTGRAY, 1.0f);
                    viewHolder.personImage.setImageDrawable(drawable);
                } else {
                    ImageViewAware imageAware = new ImageViewAware(viewHolder.personImage, false);
                    getImageLoader().displayImage(member.thumbnail, imageAware,
                            getDisplayOptions(true, false),
                            new ImageFailListener(instance, imageAware));
                    viewHolder.personImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on the picture opens the member's large image.
                            UiUtils.showFullImageScreen(instance, member.bigImage);
                        }
                    });
                }

                // In multi-select mode a tap toggles the member's selection and updates the count
                // label, background and title. Otherwise, in edit mode with member clicks allowed,
                // the member status screen opens when the application's getItemCount() value
                // passes Person.hasPrivilege with 8192.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logMessage("ManageTrackItemActivity", "onClick()");

                        Resources resources = instance.getResources();
                        if (dirty) {
                            Logger.logMessage("ManageTrackItemActivity", "onClick(): Multi delete mode");
                            if (selectedMembers.contains(member)) {
                                selectedMembers.remove(member);
                            } else {
                                selectedMembers.add(member);
                            }
                            memberDeleteView.setText(resources.getString(R.string.remove) + " (" + selectedMembers.size() + ")");

                            if (selectedMembers.contains(member)) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    viewHolder.itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                                } else {
                                    viewHolder.itemView.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                                }
                            } else {
                                viewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.white));
                            }

                            refreshOptionsMenu();
                        } else if (!memberClickDisabled && editMode) {
                            Logger.logMessage("ManageTrackItemActivity", "onClick(): show member status if has privilege");
                            int privileges = ((MainApplication) instance.getApplication()).getItemCount();

                            if (Person.hasPrivilege(privileges, 8192)) {
                                Logger.logMessage("ManageTrackItemActivity", "onClick(): User has privilege");
                                // A copy carries only the fields the status screen needs, so edits
                                // there do not change this row.
                                final TeamTrackItemMember memberCopy = new TeamTrackItemMember();
                                memberCopy.memberId = member.memberId;
                                memberCopy.thumbnail = member.thumbnail;
                                memberCopy.firstName = member.firstName;
                                memberCopy.lastName = member.lastName;
                                memberCopy.noImage = member.noImage;
                                memberCopy.notes = member.notes;
                                memberCopy.userStatus = member.userStatus;
                                memberCopy.status = member.status;
                                memberCopy.attachment = new Attachment(member.attachment);

                                ((MainApplication) instance.getApplication()).trackItem = new TeamTrackItem(trackItem);
                                // The shared trackItem copy holds only this member, so the status
                                // screen works on one member.
                                ArrayList<TeamTrackItemMember> members = new ArrayList<TeamTrackItemMember>();
                                members.add(memberCopy);
                                ((MainApplication) instance.getApplication()).trackItem.members = members;

                                Intent intent = new Intent(instance, MemberItemDuesStatusActivity.class);
                                intent.putExtra("MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE", Person.hasPrivilege(privileges, 8192));
                                intent.putExtra("MemberItemDuesStatusActivity#TEAM_ID", teamId);
                                intent.putExtra("MemberItemDuesStatusActivity#TEAM_NAME", teamName);

                                // The outcome comes back through onActivityResult as
                                // REQUEST_CODE_REFRESH_ITEM.
                                startActivityForResult(intent, REQUEST_CODE_REFRESH_ITEM);
                            }

                        }
                    }
                });

                // The notes icon is hidden here and shown again below only in edit mode when the
                // member has notes.
                viewHolder.notesImage.setVisibility(View.GONE);

                if (editMode) {
                    // A tap flips the status: empty or "1" becomes "2" and shows the off image,
                    // anything else becomes "1" and shows the on image. The member object is
                    // changed in place and is sent with the next save.
                    viewHolder.statusContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (TextUtils.isEmpty(member.status)) {
                                member.status = "2";
                                viewHolder.onImage.setVisibility(View.GONE);
                                viewHolder.offImage.setVisibility(View.VISIBLE);
                                return;
                            }
                            if (member.status.equals("1")) {
                                member.status = "2";
                                viewHolder.onImage.setVisibility(View.GONE);
                                viewHolder.offImage.setVisibility(View.VISIBLE);
                            } else {
                                member.status = "1";
                                viewHolder.onImage.setVisibility(View.VISIBLE);
                                viewHolder.offImage.setVisibility(View.GONE);
                            }
                        }
                    });

                    // An empty status is written back as "2" on bind, so the member counts as
                    // pending for the reminder button.
                    if (TextUtils.isEmpty(member.status)) {
                        member.status = "2";
                    }

                    if (member.status.equals("1")) {
                        viewHolder.onImage.setVisibility(View.VISIBLE);
                        viewHolder.offImage.setVisibility(View.GONE);
                    } else {
                        viewHolder.onImage.setVisibility(View.GONE);
                        viewHolder.offImage.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(member.notes)) {
                        viewHolder.notesImage.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.notesImage.setVisibility(View.GONE);
                    }

                    // Edits member.notes in place; the dialog is stored in the activity's dialog
                    // field so onPause can dismiss it.
                    viewHolder.notesImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);

                            LayoutInflater inflater = LayoutInflater.from(instance);
                            final View dialogView = inflater.inflate(R.layout.dialog_edit_box, null);

                            UiUtils.setDialogTitle(R.string.add_note, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
                            builder.setView(dialogView);

                            final EditText editText = dialogView.findViewById(R.id.EditText_box);

                            editText.setText(member.notes);

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Notes are trimmed before they are stored.
                                    member.notes = editText.getText().toString().trim();
                                    ManageTrackItemActivity.this.dialog.dismiss();

                                    UiUtils.hideKeyboard(instance, dialogView);

                                    if (memberAdapter != null) {
                                        memberAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ManageTrackItemActivity.this.dialog.dismiss();

                                    UiUtils.hideKeyboard(instance, dialogView);
                                }
                            });

                            instance.dialog = builder.create();

                            instance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                                        // Swallow the search key
                                        return true;
                                    }

                                    return false;
                                }
                            });

                            instance.dialog.setCanceledOnTouchOutside(true);
                            instance.dialog.show();
                        }
                    });
                }

                // The overflow menu is hidden during multi-select so a tap cannot start another
                // action.
                ArrayList<String> actions;

                if (dirty) {
                    actions = null;
                } else {
                    actions = instance.getMemberActions(member);
                }

                if (!dirty && actions != null && !actions.isEmpty()) {
                    viewHolder.overflowImage.setVisibility(View.VISIBLE);
                    // The listener gets the labels built by getMemberActions and the member they
                    // act on.
                    viewHolder.overflowImage.setOnClickListener(new TrackMemberActionsClickListener(this, actions, member));
                } else {
                    viewHolder.overflowImage.setVisibility(View.INVISIBLE);
                    viewHolder.overflowImage.setOnClickListener(null);
                }

            }

        }

        /**
         * Picks the layout by type: 0 header form, 2 section title, 1 member row and 3 empty
         * message; any other type throws.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            if (viewType == 0) {// header
                view =
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.team_add_track_item_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
            } else if (viewType == 2) {
                view =
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.list_section_title_with_arrows, parent, false);
                viewHolder = new SectionViewHolder(view);
            } else if (viewType == 1) {
                view =
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.row_for_track_item_member, parent, false);
                viewHolder = new MemberViewHolder(view);
            } else if (viewType == 3) {
                view =
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.layout_empty_msg_for_add_item, parent, false);
                viewHolder = new EmptyViewHolder(view);
            } else {
                throw new RuntimeException(
                        getResources().getString(R.string.exception_no_view_type)
                                + " : " + viewType);
            }

            return viewHolder;
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder {
            public EmptyViewHolder(View view) {
                super(view);
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;

            public SectionViewHolder(View view) {
                super(view);

                titleText = view.findViewById(R.id.TextView_header_title);
                // The section rows of this list show no checkbox.
                view.findViewById(R.id.CheckBox_select_item).setVisibility(View.GONE);
            }
        }

        private class MemberViewHolder extends RecyclerView.ViewHolder {

            public ImageView personImage;
            public TextView nameText;
            public TextView initialsText;

            public RelativeLayout statusContainer;
            public ImageView offImage;
            public ImageView onImage;

            public ImageView overflowImage;
            private ImageView tickImage;
            private ImageView notesImage;

            public View itemView;

            public MemberViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.personImage = itemView.findViewById(R.id.ImageView_person);
                this.nameText = itemView.findViewById(R.id.TextView_person_name);
                this.statusContainer = itemView.findViewById(R.id.RelativeLayout_status_OnOff_container);
                this.offImage = itemView.findViewById(R.id.ImageView_off);
                this.onImage = itemView.findViewById(R.id.ImageView_on);
                this.overflowImage = itemView.findViewById(R.id.ImageView_list_overflow);
                this.tickImage = itemView.findViewById(R.id.ImageView_tick);
                this.notesImage = itemView.findViewById(R.id.ImageView_track_item_notes);

                // The status toggle and notes icon exist only in edit mode; onBindViewHolder then
                // sets which status image is shown.
                if (editMode){
                    this.statusContainer.setVisibility(View.VISIBLE);
                    this.offImage.setVisibility(View.VISIBLE);
                    this.onImage.setVisibility(View.GONE);
                    this.notesImage.setVisibility(View.VISIBLE);
                } else {
                    this.statusContainer.setVisibility(View.GONE);
                    this.offImage.setVisibility(View.GONE);
                    this.onImage.setVisibility(View.GONE);
                    this.notesImage.setVisibility(View.GONE);
                }

                this.initialsText = itemView.findViewById(R.id.TextView_member_name_initials);

            }
        }

        /**
         * Creating the header assigns many activity fields: the team chip views, the form inputs
         * and the attachment views. It also replaces memberViews with a new empty map, so any
         * chips made before are forgotten.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);

                 addTeamTextContainer = itemView.findViewById(R.id.RelativeLayout_add_team_text_container);
                 membersListTitle = itemView.findViewById(R.id.TextView_members_list_title);
                 assignMembersImage = itemView.findViewById(R.id.ImageView_assign_members);
                 addTeamScrollView = itemView.findViewById(R.id.HorizontalFlowLayout_add_team);
                 memberViews = new HashMap<>();
                 addTeamText = itemView.findViewById(R.id.TextView_add_team_text);
                 addTeamText.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         showTeamListDialog();
                     }
                 });
                 addTeamPlusImage = itemView.findViewById(R.id.ImageView_add_team_plus);
                 addTeamPlusImage.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         showTeamListDialog();
                     }
                 });

                Button sendReminderButton = itemView.findViewById(R.id.Button_send_reminder);
                // In edit mode the team chooser is hidden and the send reminder button is shown.
                if (editMode){
                    itemView.findViewById(R.id.lbl_teams).setVisibility(View.GONE);
                    addTeamTextContainer.setVisibility(View.GONE);
                    itemView.findViewById(R.id.View_team_name_divider).setVisibility(View.GONE);
                    sendReminderButton.setVisibility(View.VISIBLE);
                    sendReminderButton.setOnClickListener(new View.OnClickListener() {
                        // Collects members whose status is "2", an empty status counting as "2"
                        // and being written back. Those members go into a group record titled by
                        // team category and by the count of all members, followed by one
                        // PersonRecord each. For example, category "School" with three members of
                        // whom two are pending gives a "students" group holding two ids plus two
                        // person records. With none pending a notice is shown instead.
                        @Override
                        public void onClick(View v) {
                            Resources res = instance.getResources();
                            ArrayList<PersonRecord> allPersons = new ArrayList<>();
                            List<TeamTrackItemMember> allMembers = null;

                            if (instance.trackItem != null){
                                if (instance.trackItem.members != null){
                                    allMembers = instance.trackItem.members;
                                }
                            }

                            if (allMembers != null && !allMembers.isEmpty()) {
                                // The 3 is only the starting capacity of the list.
                                ArrayList<String> membersWithPendingItems = new ArrayList<>(3);
                                for (TeamTrackItemMember member : allMembers) {
                                    if (TextUtils.isEmpty(member.status)) {
                                        member.status = "2";
                                    }
                                    if (member.status.equals("2")) {
                                        // this is assigned and pending
                                        membersWithPendingItems.add(member.memberId);
                                    }
                                }

                                if (membersWithPendingItems.size() > 0) {
                                    if (!TextUtils.isEmpty( teamCategory)) {
                                        if ( teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                            if (allMembers.size() == 1) {
                                                allPersons.add(new PersonRecord(res.getString(R.string.player), membersWithPendingItems));
                                            } else {
                                                allPersons.add(new PersonRecord(res.getString(R.string.players), membersWithPendingItems));
                                            }
                                        } else if ( teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                            if (allMembers.size() == 1) {
                                                allPersons.add(new PersonRecord(res.getString(R.string.student), membersWithPendingItems));
                                            } else {
                                                allPersons.add(new PersonRecord(res.getString(R.string.students), membersWithPendingItems));
                                            }
                                        } else {
                                            if (allMembers.size() == 1) {
                                                allPersons.add(new PersonRecord(res.getString(R.string.member), membersWithPendingItems));
                                            } else {
                                                allPersons.add(new PersonRecord(res.getString(R.string.members), membersWithPendingItems));
                                            }
                                        }
                                    } else {
                                        if (allMembers.size() == 1) {
                                            allPersons.add(new PersonRecord(res.getString(R.string.member), membersWithPendingItems));
                                        } else {
                                            allPersons.add(new PersonRecord(res.getString(R.string.members), membersWithPendingItems));
                                        }
                                    }
                                }

                                for (TeamTrackItemMember member : allMembers) {
                                    if (TextUtils.isEmpty(member.status)) {
                                        member.status = "2";
                                    }
                                    if (member.status.equals("2")) {
                                        // Each pending member is added again as a single person
                                        // record after the group record.
                                        allPersons.add(new PersonRecord(member.toPerson()));
                                    }
                                }
                            }
                            if (allPersons.size() == 0){
                                Bundle messageBundle = new Bundle(2);
                                messageBundle.putString("ManageTrackItemActivity#DIALOG_TITLE", ManageTrackItemActivity.this.getResources().getString(R.string.app_name));
                                messageBundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", ManageTrackItemActivity.this.getResources().getString(R.string.no_members_with_pending_items));
                                instance.showCustomDialog(1, messageBundle);
                            } else {
                                MainApplication app = (MainApplication) instance.getApplication();
                                app.notificationItems = allPersons;
                                Intent intent = new Intent(instance, TrackItemReminderActivity.class);
                                intent.putExtra("TrackItemReminderActivity#TRACK_ITEM_ID",trackItem.id);
                                intent.putExtra("TrackItemReminderActivity#TEAM_ID",teamId);
                                intent.putExtra("TrackItemReminderActivity#TEAM_NAME",teamName);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    sendReminderButton.setVisibility(View.GONE);
                }

                nameInput = itemView.findViewById(R.id.EditText_item_name);
                notesInput = itemView.findViewById(R.id.EditText_detail);
                Linkify.addLinks(notesInput, Linkify.ALL);

                nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The watchers write straight into trackItem, so it must not be null while
                        // the form is edited.
                        trackItem.name = s.toString().trim();
                    }
                });

                notesInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The typed notes are linkified again after each change.
                        trackItem.notes = s.toString().trim();
                        Linkify.addLinks(s,Linkify.ALL);
                    }
                });

                dueDateText = itemView.findViewById(R.id.TextView_due_date);
                dueDateText.setTag("");
                dueDateText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The tag holds the stored date, so the text shown is never what is
                        // copied.
                        trackItem.dueDate = dueDateText.getTag().toString();
                    }
                });

                dueDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                        showDatePickerDialog();
                    }
                });

                reminderDateView = itemView.findViewById(R.id.TextView_reminder_start_date);
                reminderDateView.setTag("");
                reminderDateView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        trackItem.reminderStartDate = reminderDateView.getTag().toString();
                    }
                });
                reminderDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                        showReminderStartDatePickerDialog();
                    }
                });
                categoryText = itemView.findViewById(R.id.TextView_category);
                categoryText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        trackItem.category = s.toString().trim();
                    }
                });

                headerTitle = itemView.findViewById(R.id.lbl_teams);
                attachedImage = itemView.findViewById(R.id.ImageView_attached_img);
                attachedImageContainer = itemView.findViewById(R.id.FrameLayout_attached_img_container);

                addImageButton = itemView.findViewById(R.id.Button_attachment);
                attachButton = itemView.findViewById(R.id.Button_attachment_file);
                attachedFileImage = itemView.findViewById(R.id.ImageView_attached_file);
                attachedFileContainer = itemView.findViewById(R.id.FrameLayout_attached_file_container);

                attachedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the image full screen only when an image is set.
                        if (attachmentPath != null) {
                            UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                            UiUtils.showFullImageScreen(instance, attachmentPath);
                        }
                    }
                });

                categoryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,searchEditText);
                        // The chosen category comes back through onActivityResult and is applied
                        // in onResume.
                        final Intent intent = new Intent(instance, TrackItemCategoryListActivity.class);
                        // REQUEST_CODE_ADD_ITEM identifies the category picker result in
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_ADD_ITEM);
                    }
                });

                addImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,searchEditText);
                        showAddPictureOptions();
                    }
                });
                attachButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,searchEditText);
                        showFileUploadOptions();
                    }
                });
                attachedFileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this,nameInput);
                        // open the file
                        if (!TextUtils.isEmpty(attachmentUrl)) {
                            // A remote file is opened from its local copy when that copy exists
                            // and is not empty, and is otherwise downloaded by
                            // FileLoaderAsyncTask; a local path opens directly.
                            checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE",
                                    new BaseActivity.PermissionCallback() {
                                        @Override
                                        public void onGranted() {
                                            byte attachmentType = FileSystemHelper.getFileTypeCode(attachmentUrl);
                                            if (attachmentUrl.contains("http")) {
                                                File file = FileSystemHelper.getDocFile(instance, attachmentUrl, FileSystemHelper.getFileExtension(attachmentUrl));
                                                if (file != null && !TextUtils.isEmpty(attachmentUrl)) {
                                                    if (file.exists() && file.length() > 0) {
                                                        FileSystemHelper.openFile(file.getAbsolutePath(), attachmentType, instance);
                                                    } else {
                                                        new FileLoaderAsyncTask(attachmentType).execute(new String[]{attachmentUrl, file.getAbsolutePath()});
                                                    }
                                                }
                                            } else {
                                                FileSystemHelper.openFile(attachmentUrl,attachmentType,instance);
                                            }
                                        }

                                        @Override
                                        public void onDenied() {

                                        }
                                    });
                        }
                    }
                });

            }

        }

    }



    /**
     * Sends create, delete and update requests for track items and updates the static activity
     * instance with the results. A null activity field means results are not shown, though
     * progress and refresh state are still reset.
     * Loads and updates the track item shown by the current activity instance.
     */
    public static class TeamMembersLoader {

        /**
         * Null between onPause and onResume. While it is null the callbacks only reset progress
         * and refresh state, and they show no results.
         */
        private Activity activity;

        /**
         * Resets progress and refresh state, then, while attached, shows a network error unless
         * silent. The callers pass call.isCanceled() as silent, so a cancelled request shows
         * nothing.
         */
        private void handleError(boolean silent){
            if (instance != null && activity == null){
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                if (instance.swipeRefreshLayout != null){
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null){
                return;
            }
            instance.refreshActive = false;
            if (instance.swipeRefreshLayout != null){
                instance.swipeRefreshLayout.setRefreshing(false);
            }
            instance.hideProgressIndicator();
            Logger.logMessage("ManageTrackItemActivity","addTrackingItem(): ERROR Case");
            if (!silent) {
                Bundle messageBundle = new Bundle(2);
                messageBundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                messageBundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
                instance.showCustomDialog(1, messageBundle);
            }
        }

        /**
         * On status 200 it saves a camera photo to the gallery, offers to add another item through
         * dialog 114 and sets RESULT_OK. A non-200 body shows the server message; an unsuccessful
         * response shows the parsed error or the generic network error.
         */
        private void onAddTrackingItemResponse(Response<CommonResponse> response, File file) {

            if (instance != null && activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null) {
                return;
            }

            instance.refreshActive = false;
            Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Success Case");
            if (response != null && response.isSuccessful()) {

                CommonResponse responseBean = response.body();
                if (responseBean != null) {

                    if(responseBean.status == 200) {
                        Logger.logMessage("ManageTrackItemActivity", "addTrackingItem : success 200");
                        // Only camera photos are saved, and only after the upload succeeded.
                        if(instance.hasPendingImageUpload && file != null) {
                            instance.hasPendingImageUpload = false;
                            if(file != null) {
                                UiUtils.saveImageToGallery(file.getAbsolutePath(), instance);
                            }
                        }

                        Bundle bundle = new Bundle(2);
                        bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                        bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.track_item_added_want_to_add_more));
                        instance.showCustomDialog(114, bundle);

                        instance.setResult(RESULT_OK);
                        AnalyticsEvents.logItemClick(activity, "track_item", "track_item_created", "TeamId: " + instance.teamId);

                    } else {
                        Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Success Case: error case");
                        if(responseBean.error != null) {
                            Logger.logMessage("ManageTrackItemActivity", "code = " + responseBean.error.code);
                            Logger.logMessage("ManageTrackItemActivity", "msg = " + responseBean.error.msg);
                            instance.showMessageText(responseBean.error.msg);
                        }
                    }
                }

            } else {
                // Covers both a null response and one where response.isSuccessful() is false. If parsing
                // yields no error object, the generic network error is shown.
                if(response != null) {
                    Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Un-success Case: " + response.message());
                    CommonResponse bean = ResponseParser.parseCommonResponse(response.errorBody());
                    if(bean != null && bean.error != null) {
                        Logger.logMessage("ManageTrackItemActivity", "code = " + bean.error.code);
                        Logger.logMessage("ManageTrackItemActivity", "msg = " + bean.error.msg);
                        instance.showMessageText(bean.error.msg);
                    } else {
                        instance.showMessageRes(R.string.network_error);
                    }
                } else {
                    Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Un-success Case");
                    instance.showMessageRes(R.string.network_error);
                }
            }

            instance.hideProgressIndicator();
            if(instance.swipeRefreshLayout != null) {
                instance.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Sends a create request once the refreshActive guard, the activity and the network checks
         * pass. Without an image or attachment the fields go as plain form data; otherwise the
         * whole JSON goes as a single "json" field beside the file parts.
         */
        public void addTrackingItem(HashMap<String, String> bodyPart, final File mTrackImageFile, final File mTrackItemAttachmentFile, final TeamTrackItemJson json) {
            Logger.logLine("ManageTrackItemActivity", "addTrackingItem() mIsRefreshActive = " + instance.refreshActive);
            // A second save while a request runs is ignored.
            if (instance.refreshActive) {
                return;
            }

            instance.refreshActive = true;

            if (activity == null) {
                instance.hideProgressIndicator();

                instance.refreshActive = false;
                return;
            }

            // isNetworkAvailable has already reset the flags and shown a notice when it returns
            // false.
            if (!isNetworkAvailable()) {
                return;

            }

            instance.showProgressIndicator();

            RequestManager.TrackingItemApi service = RequestManager.getInstance().getTeamTrackItemsService(activity);

            MultipartBody.Part mTrackImageFilePart = null;
            if (mTrackImageFile != null) {
                mTrackImageFilePart = FileSystemHelper.buildMultipartPart("itemImage", mTrackImageFile);
            }
            MultipartBody.Part mTrackItemAttachmentFilePart = null;
            if (mTrackItemAttachmentFile != null) {
                mTrackItemAttachmentFilePart = FileSystemHelper.buildMultipartPart("attachment", mTrackItemAttachmentFile);
            }

            // Without files the item is sent as plain form fields, otherwise as multipart with a JSON field
            if(mTrackImageFilePart == null && mTrackItemAttachmentFilePart == null) {

                bodyPart.put("category", json.category);
                bodyPart.put("name", json.name);
                bodyPart.put("dueDate", json.dueDate);
                bodyPart.put("reminderStartDate", json.reminderStartDate);
                bodyPart.put("notes", json.notes);

                // The removal flags are sent only when set to the string "true".
                if(json.deleteAttachment != null && json.deleteAttachment.equals("true")) {
                    bodyPart.put("deleteAttachment", "true");
                }
                if(json.removeItemImage != null && json.removeItemImage.equals("true")) {
                    bodyPart.put("removeItemImage", "true");
                }

                Set<String> memberIds = instance.memberViews.keySet();
                if(memberIds != null) {
                    bodyPart.put("teamId", json.teamId);
                    // memberIds is sent only for a single team, which is also the only case in
                    // which saveTrackItem fills it.
                    if (memberIds.size() == 1) {
                        bodyPart.put("memberIds", json.memberIds);
                    }
                }

                Call<CommonResponse> call = service.createTrackingItem(UiUtils.removeNullValues(bodyPart));

                // The call is tracked in instance.networkCalls while in flight and removed again
                // in both callbacks.
                instance.networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }
                        handleError(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }

                        onAddTrackingItemResponse(response, mTrackImageFile);
                    }
                });
            } else {

                // In multipart form the removal flags and member ids travel inside the JSON.
                bodyPart.put("json", new Gson().toJson(json));
                Logger.logMessage("ManageTrackItemActivity", "createTrackingItem(): json = " + new Gson().toJson(json));

                Call<CommonResponse> call = service.createTrackingItem(UiUtils.removeNullValues(bodyPart), mTrackImageFilePart, mTrackItemAttachmentFilePart);

                instance.networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }
                        handleError(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }

                        onAddTrackingItemResponse(response, mTrackImageFile);
                    }
                });
            }
        }

        /**
         * Returns false without any side effect while detached. With no connection it resets the
         * progress, refresh and spinner state and shows a notice, so callers only need to return.
         */
        private boolean isNetworkAvailable() {

            if(activity == null) {
                return false;
            }

            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("ManageTrackItemActivity", "isNetworkAvailable(): No N/w Available");

                instance.hideProgressIndicator();

                instance.refreshActive = false;

                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }

                Bundle bundle = new Bundle(2);
                bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                instance.showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Deletes the item while attached and no other request runs. A success toasts, logs the
         * event and closes the screen with RESULT_OK; failures show the server message or a
         * network error.
         */
        public void deleteTeamTrackingItem(final String trackItemId) {
            Logger.logLine("ManageTrackItemActivity", "deleteTeamTrackingItem()");

            if (activity == null) {
                return;
            }

            // While another request runs the delete is ignored with no message.
            if(!instance.refreshActive) {
                instance.refreshActive = true;

                if (!isNetworkAvailable()) {

                    return;
                }

                instance.showProgressIndicator();
                RequestManager.TrackingItemApi trackingItemsService = RequestManager.getInstance().getTeamTrackItemsService(activity);

                Call<CommonResponse> call = trackingItemsService.deleteTrackingItem(trackItemId);

                instance.networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if (instance != null && activity == null) {

                            instance.hideProgressIndicator();
                            instance.refreshActive = false;
                            instance.networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        instance.networkCalls.remove(call);
                        instance.refreshActive = false;
                        instance.hideProgressIndicator();
                        Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): ERROR Case");

                        // The error dialog is shown only when call.isCanceled() is false. The state above
                        // is reset either way.
                        if(!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
                            instance.showCustomDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if (instance != null && activity == null) {

                            instance.hideProgressIndicator();
                            instance.refreshActive = false;
                            instance.networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        instance.networkCalls.remove(call);
                        instance.refreshActive = false;

                        Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Success Case");
                        if (response != null && response.isSuccessful()) {

                            CommonResponse responseBean = response.body();
                            if (responseBean != null) {

                                if(responseBean.status == 200) {
                                    Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem() status : 200");
                                    instance.hideProgressIndicator();
                                    ToastUtils.showToast(R.string.track_item_deleted, instance, false);
                                    AnalyticsEvents.logItemClick(activity, "track_item", "track_item_deleted", "TeamId: " + instance.teamId + ", ItemId: " + trackItemId);
                                    instance.setResult(RESULT_OK);
                                    instance.finish();
                                } else {
                                    Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Success Case: error case");
                                    if(responseBean.error != null) {
                                        Logger.logMessage("ManageTrackItemActivity", "code = " + responseBean.error.code);
                                        Logger.logMessage("ManageTrackItemActivity", "msg = " + responseBean.error.msg);
                                        instance.showMessageText(responseBean.error.msg);
                                    }
                                    instance.hideProgressIndicator();
                                }
                            } else {
                                instance.hideProgressIndicator();
                            }

                        } else {

                            instance.hideProgressIndicator();
                            if(response != null) {
                                Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Un-success Case: " + response.message());
                                CommonResponse bean = ResponseParser.parseCommonResponse(response.errorBody());
                                if(bean != null && bean.error != null) {
                                    Logger.logMessage("ManageTrackItemActivity", "code = " + bean.error.code);
                                    Logger.logMessage("ManageTrackItemActivity", "msg = " + bean.error.msg);
                                    instance.showMessageText(bean.error.msg);
                                } else {
                                    instance.showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Un-success Case");
                                instance.showMessageRes(R.string.network_error);
                            }

                        }
                    }
                });
            }
        }

        /**
         * On status 200 it saves a camera photo to the gallery, shows a toast, evicts the old
         * large image when the image was edited, forgets the local image and attachment, and
         * closes with RESULT_OK. Other outcomes show an error and keep the screen open.
         */
        private void onUpdateTrackingItemSuccess(Response<CommonResponse> response, File file) {

            if (instance != null && activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null) {
                return;
            }

            instance.refreshActive = false;
            Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Success Case");
            if (response != null && response.isSuccessful()) {

                CommonResponse responseBean = response.body();
                if (responseBean != null) {

                    if(responseBean.status == 200) {
                        Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess : success 200");
                        if(instance.hasPendingImageUpload && file != null) {
                            instance.hasPendingImageUpload = false;
                            if(file != null) {
                                UiUtils.saveImageToGallery(file.getAbsolutePath(), instance);
                            }
                        }
                        ToastUtils.showToast(R.string.item_updated_successfully, instance, false);
                        if (instance.editing) {
                            if(!TextUtils.isEmpty(instance.bigImageUrl)) {
                                // Drop cached copies of the old image so the new one gets loaded
                                try {
                                    com.nostra13.universalimageloader.cache.disc.DiskCache cache = instance.getImageLoader().getDiskCache();
                                    if (cache != null) {
                                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(instance.bigImageUrl, cache);
                                    }

                                    com.nostra13.universalimageloader.cache.memory.MemoryCache mCache = instance.getImageLoader().getMemoryCache();
                                    if (mCache != null) {
                                        MemoryCacheUtils.removeFromCache(instance.bigImageUrl, mCache);
                                    }
                                } catch (Exception e) {
                                    Logger.recordMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): " + e);
                                }
                            }
                            instance.clearImage(false);
                        }

                        if (instance.attachmentLoaded) {
                            instance.clearAttachment(false);
                        }
                        instance.setResult(RESULT_OK);
                        AnalyticsEvents.logItemClick(activity, "track_item", "track_item_updated", "TeamId: " + instance.teamId);
                        instance.finish();
                        return;

                    } else {
                        Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Success Case: error case");
                        if(responseBean.error != null) {
                            Logger.logMessage("ManageTrackItemActivity", "code = " + responseBean.error.code);
                            Logger.logMessage("ManageTrackItemActivity", "msg = " + responseBean.error.msg);
                            instance.showMessageText(responseBean.error.msg);
                        }
                    }
                }

            } else {
                if(response != null) {
                    Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Un-success Case: " + response.message());
                    CommonResponse bean = ResponseParser.parseCommonResponse(response.errorBody());
                    if(bean != null && bean.error != null) {
                        Logger.logMessage("ManageTrackItemActivity", "code = " + bean.error.code);
                        Logger.logMessage("ManageTrackItemActivity", "msg = " + bean.error.msg);
                        instance.showMessageText(bean.error.msg);
                    } else {
                        instance.showMessageRes(R.string.network_error);
                    }
                } else {
                    Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Un-success Case");
                    instance.showMessageRes(R.string.network_error);
                }
            }

            instance.hideProgressIndicator();
            if(instance.swipeRefreshLayout != null) {
                instance.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * exception receives call.isCanceled(), so a cancelled update shows no dialog.
         */
        private void onUpdateTrackingItemFailure(boolean exception) {

            if (instance != null && activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;

                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null) {
                return;
            }

            instance.refreshActive = false;

            if(instance.swipeRefreshLayout != null) {
                instance.swipeRefreshLayout.setRefreshing(false);
            }
            instance.hideProgressIndicator();

            Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemFailure(): ERROR Case");

            if(!exception) {
                Bundle bundle = new Bundle(2);
                bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
                instance.showCustomDialog(1, bundle);
            }

        }

		/**
		 * Fetches the team's details and, while the assign dialog is still open, fills its
		 * adapter. Groups come in order coaches, players, parents (edit mode only) and others;
		 * each group gets a title row holding its members' ids, followed by the members. Members
		 * already on the item and people without a member id are left out.
		 */
		public void loadTeamMembers(String teamId) {

			Logger.logLine("ManageTrackItemActivity", "loadTeamMembers() " +
					"mIsRefreshActive = " + instance.refreshActive);

			if (instance.refreshActive) {
				return;
			}


			instance.refreshActive = true;

			if (activity == null) {

				instance.hideProgressIndicator();

				instance.refreshActive = false;
				if (instance.swipeRefreshLayout != null) {
					instance.swipeRefreshLayout.setRefreshing(false);
				}
				return;
			}

			if (!isNetworkAvailable()) {
				return;
			}

			instance.showProgressIndicator();

			final Resources res = instance.getResources();

			retrofit2.Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(activity)
					.getTeamDetails(teamId, null);

			instance.networkCalls.add(call);

			call.enqueue(new retrofit2.Callback<TeamDetailResponse>() {

				@Override
				public void onFailure(retrofit2.Call<TeamDetailResponse> call,
							  Throwable t) {


					if (instance != null) {
						if (activity == null) {
							instance.hideProgressIndicator();
							instance.refreshActive = false;
							if (instance.swipeRefreshLayout != null) {
								instance.swipeRefreshLayout.setRefreshing(false);
							}
							instance.networkCalls.remove(call);
						}
					}

					if (activity == null) {
						return;
					}

					instance.networkCalls.remove(call);
					instance.refreshActive = false;
					if (instance.swipeRefreshLayout != null) {
						instance.swipeRefreshLayout.setRefreshing(false);
					}
					instance.hideProgressIndicator();
					Logger.logMessage("ManageTrackItemActivity",
							"loadTeamMembers(): ERROR Case");


					if (!call.isCanceled()) {

						Bundle dialogArgsBundle = new Bundle(2);

						dialogArgsBundle.putString(DIALOG_TITLE, res.getString(R.string.app_name));

						dialogArgsBundle.putString(DIALOG_MESSAGE, res.getString(R.string.network_error));

						instance.showCustomDialog(1, dialogArgsBundle);
					}

				}

				@Override
				public void onResponse(retrofit2.Call<TeamDetailResponse> call,
							  Response<TeamDetailResponse> response) {


					if (instance != null) {
						if (activity == null) {
							instance.hideProgressIndicator();
							instance.refreshActive = false;
							if (instance.swipeRefreshLayout != null) {
								instance.swipeRefreshLayout.setRefreshing(false);
							}
							instance.networkCalls.remove(call);
						}
					}

					if (activity == null || instance == null) {
						return;
					}

					instance.networkCalls.remove(call);
					instance.refreshActive = false;
					Logger.logMessage("ManageTrackItemActivity",
							"loadTeamMembers(): Success Case");

					if (response != null && response.isSuccessful()) {

						TeamDetailResponse teamDetailResponse = response.body();
						if (teamDetailResponse != null) {
							if (teamDetailResponse.status == 200) {
								Logger.logMessage("ManageTrackItemActivity",
										"loadTeamMembers : success 200");
								// The team is also stored in MainApplication as a PersonWrapper.
								if (teamDetailResponse.team != null) {

									((MainApplication) instance.getApplication()).setPersonWrapper(new PersonWrapper(teamDetailResponse.team));
								}

								// The response is used only while the assign dialog is still open;
								// otherwise only the stored team above is kept.
								if(instance.isAssignDialogShowing && instance.dialog != null && instance.dialog.isShowing() && instance.adapter != null) {

									// For each group: a title entry with the ids of its not yet assigned members, then those members
									ArrayList<ChipItem> items = new ArrayList<ChipItem>();

									if (teamDetailResponse.team != null && teamDetailResponse.team.coaches != null && !teamDetailResponse.team.coaches.isEmpty()) {

										ArrayList<TeamTrackItemMember> coachesToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										// The item's current member ids are collected so those
										// members are not offered again.
										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.coaches) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												coachesToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										// One new coach gets the singular title and several get
										// the plural; with none no title row is added.
										if (tempIds.size() == 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(Person.getCoachTitle(teamDetailResponse.team.teamCategory, true)), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(Person.getCoachTitle(teamDetailResponse.team.teamCategory, false)), tempIds));
										}

										for (TeamTrackItemMember member : coachesToAdd) {
											items.add(instance.new ChipItem(member));
										}
									}

									if (teamDetailResponse.team != null && teamDetailResponse.team.players != null && !teamDetailResponse.team.players.isEmpty()) {

										ArrayList<TeamTrackItemMember> playersToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.players) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												playersToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										if (tempIds.size() == 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(Person.getPlayerTitle(teamDetailResponse.team.teamCategory, true)), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(Person.getPlayerTitle(teamDetailResponse.team.teamCategory, false)), tempIds));
										}

										for (TeamTrackItemMember member : playersToAdd) {
											items.add(instance.new ChipItem(member));
										}
									}

									// Parents are offered only when editing an existing item.
									if(instance.editMode && teamDetailResponse.team != null && teamDetailResponse.team.parents != null && !teamDetailResponse.team.parents.isEmpty()) {

										ArrayList<TeamTrackItemMember> parentsToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.parents) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												parentsToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										if (tempIds.size() == 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(R.string.parent), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(R.string.parents), tempIds));
										}

										for(TeamTrackItemMember member : parentsToAdd) {
											items.add(instance.new ChipItem(member));
										}
									}

									if (teamDetailResponse.team != null && teamDetailResponse.team.others != null && !teamDetailResponse.team.others.isEmpty()) {

										ArrayList<TeamTrackItemMember> othersToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.others) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												othersToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										if (tempIds.size() == 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(R.string.other), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new ChipItem(instance.getResources().getString(R.string.others), tempIds));
										}

										for (TeamTrackItemMember member : othersToAdd) {
											items.add(instance.new ChipItem(member));
										}
									}

									// With nothing left to offer, the wait message changes to "no
									// more members".
									if (items.size() > 0) {
										instance.emptyMessageView.setVisibility(View.GONE);
									} else {
										instance.emptyMessageView.setVisibility(View.VISIBLE);
										instance.emptyMessageView.setText(R.string.no_more_members_to_assign_item);
									}

									instance.adapter.setItems(items);
									instance.adapter.notifyDataSetChanged();
								}

							} else {

								Logger.logMessage("ManageTrackItemActivity",
										"loadTeamMembers(): Success Case: error case");

								if (teamDetailResponse.error != null) {
									Logger.logMessage("ManageTrackItemActivity",
											"code = " + teamDetailResponse.error.code);

									Logger.logMessage("ManageTrackItemActivity",
											"msg = " + teamDetailResponse.error.msg);
									instance.showMessageText(teamDetailResponse.error.msg);
								}
							}
						}

					}
					else if (response != null) {

						Logger.logMessage("ManageTrackItemActivity",
								"loadTeamMembers(): Un-success Case: " + response.message());

						CommonResponse commonResponse = ResponseParser
								.parseCommonResponse(response.errorBody());
						if (commonResponse != null && commonResponse.error != null) {

							Logger.logMessage("ManageTrackItemActivity",
									"code = " + commonResponse.error.code);

							Logger.logMessage("ManageTrackItemActivity",
									"msg = " + commonResponse.error.msg);

							instance.showMessageText(commonResponse.error.msg);

						} else {
							instance.showMessageRes(R.string.network_error);
						}
					}
					else {
						Logger.logMessage("ManageTrackItemActivity",
								"loadTeamMembers(): Un-success Case");

						instance.showMessageRes(R.string.network_error);

					}

					instance.hideProgressIndicator();
					if (instance.swipeRefreshLayout != null) {
						instance.swipeRefreshLayout.setRefreshing(false);
					}

				}
			});

		}

        /**
         * Loads the item while attached and no other request runs. On success trackItem is
         * replaced, with a new empty item when the server gives none, the list is rebuilt and
         * after 1500 ms the launching team's chip is added. Failures show the server message or a
         * network error.
         */
        public void loadTrackItemDetail() {
            Logger.logLine("ManageTrackItemActivity", "loadTrackItemDetail() mIsRefreshActive = " + instance.refreshActive);
            if (instance.refreshActive) {
                return;
            } else {
                instance.refreshActive = true;
            }
            if (activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                if (instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }

            instance.showProgressIndicator();

            final Resources res = instance.getResources();


            Call<TeamTrackItemDetailResponse> call = RequestManager.getInstance().getTeamTrackItemsService(activity)
                    .getTrackingItemDetails(instance.itemId, null);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamTrackItemDetailResponse>() {
                @Override
                public void onFailure(Call<TeamTrackItemDetailResponse> call, Throwable t) {
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.refreshActive = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    if (activity != null && instance != null) {
                        instance.refreshActive = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.hideProgressIndicator();
                        Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): ERROR Case");
                        if (!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", res.getString(R.string.network_error));
                            instance.showCustomDialog(1, bundle);
                        }
                    }
                }

                @Override
                public void onResponse(Call<TeamTrackItemDetailResponse> call, Response<TeamTrackItemDetailResponse> response) {
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.refreshActive = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }
                    if (activity != null && instance != null) {
                        instance.networkCalls.remove(call);
                        instance.refreshActive = false;
                        Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            TeamTrackItemDetailResponse result = response.body();
                            if (result != null) {
                                if (result.status == HttpURLConnection.HTTP_OK) {
                                    Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail : success " + HttpURLConnection.HTTP_OK);
                                    // Replacing trackItem drops any unsaved local changes to the
                                    // item.
                                    instance.trackItem = result.details;
                                    if (instance.trackItem == null) {
                                        instance.trackItem = new TeamTrackItem();
                                    }
                                    instance.bindTrackItem();
                                    // The chip waits so the header row exists when
                                    // prepareChipViewsForAddedTeams runs; the menu is rebuilt then
                                    // so Delete appears for the loaded item id.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (instance != null && !instance.isFinishing()) {
                                                Team team = new Team();
                                                team.teamId = instance.teamId;
                                                team.name = instance.teamName;
                                                team.privilege = instance.privilege;
                                                ArrayList<Team> teams = new ArrayList<Team>();
                                                teams.add(team);
                                                instance.prepareChipViewsForAddedTeams(teams);
                                                instance.refreshOptionsMenu();
                                            }
                                        }
                                    }, 1500);
                                } else {
                                    Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Success Case: error case");
                                    if (result.error != null) {
                                        Logger.logMessage("ManageTrackItemActivity", "code = " + result.error.code);
                                        Logger.logMessage("ManageTrackItemActivity", "msg = " + result.error.msg);
                                        instance.showMessageText(result.error.msg);
                                    }
                                }
                            }
                        } else {
                            if (response != null) {
                                Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Un-success Case: " + response.message());
                                CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
                                if (result != null && result.error != null) {
                                    Logger.logMessage("ManageTrackItemActivity", "code = " + result.error.code);
                                    Logger.logMessage("ManageTrackItemActivity", "msg = " + result.error.msg);
                                    instance.showMessageText(result.error.msg);
                                } else
                                    instance.showMessageRes(R.string.network_error);
                            } else {
                                Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Un-success Case");
                                instance.showMessageRes(R.string.network_error);
                            }
                        }
                        instance.hideProgressIndicator();
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            });
        }


        /**
         * Sends a multipart request when an image or an attachment is given, and a plain JSON body
         * otherwise. Both requests share the refreshActive guard with the detail load.
         */
        public void updateTrackingItem(final File image, final File attachment, TeamTrackItemJson json) {
            Logger.logLine("ManageTrackItemActivity", "updateTrackingItem() mIsRefreshActive = " + instance.refreshActive);
            if (instance.refreshActive) {
                return;
            } else {
                instance.refreshActive = true;
            }
            if (activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            instance.showProgressIndicator();
            RequestManager.TrackingItemApi api = RequestManager.getInstance().getTeamTrackItemsService(activity);
            Logger.logMessage("ManageTrackItemActivity", "updateTrackingItem(): json = " + new Gson().toJson(json));
            MultipartBody.Part imagePart = null;
            MultipartBody.Part attachmentPart = null;
            if (image != null) {
                imagePart = FileSystemHelper.buildMultipartPart("itemImage", image);
            }
            if (attachment != null) {
                attachmentPart = FileSystemHelper.buildMultipartPart("attachment", attachment);
            }
            if (imagePart != null || attachmentPart != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("json", new Gson().toJson(json));
                Call<CommonResponse> call = api.updateTrackingItem(UiUtils.removeNullValues(map), imagePart, attachmentPart);
                instance.networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        onUpdateTrackingItemFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        // The image file is passed on so a camera photo can be saved to the
                        // gallery after success.
                        onUpdateTrackingItemSuccess(response, image);
                    }
                });
            } else {
                Call<CommonResponse> call = api.updateTrackingItem(json);
                instance.networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        onUpdateTrackingItemFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        onUpdateTrackingItemSuccess(response, image);
                    }
                });
            }
        }

        /**
         * Called with the activity in onCreate, onResume and onActivityResult, and with null in
         * onPause.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

    }
	private boolean stateChanged;

}
