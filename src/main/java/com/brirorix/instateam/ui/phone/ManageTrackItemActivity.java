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

import e.e.a.b.e_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ManageTrackItemActivity extends BaseActivity {

    /**
     * A row of the member list: an "add member" row, a member row or an empty-list row.
     */
    class MemberItem {
        public String label;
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
    
    static ManageTrackItemActivity instance;
    private RelativeLayout addTeamTextContainer;
    private ImageView addTeamPlusImage;
    AlertDialog dialog;
    private HorizontalScrollView addTeamScrollView;
    private TextView addTeamText;
    private CheckBox checkBox;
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
    private MemberListAdapter memberAdapter;
    private Button attachButton;
    private NpaLinearLayoutManager layoutManager;
    private ImageView attachedFileImage;
    private SelectionAdapter selectionAdapter;
    private FrameLayout attachedFileContainer;
    private HashMap<String, RelativeLayout> memberViews;
    private ImageView assignMembersImage;
    private TeamTrackItem trackItem;
    private TextView membersListTitle;
    private TextView emptyMessageView;
    LinearLayout chipContainer;
    private DetailAdapter detailAdapter;
    TextView memberDeleteView;
    private Intent startIntent;
    private String teamId;
    private String teamName;
    private String itemId;
    private String headerText;
    private String bigImageUrl;
    private String attachmentPath;
    private String attachmentUrl;
    private String teamCategory;
    private boolean enabled;
    private boolean hasAssignedMembers;
    private boolean filePickerOpen;
    private boolean hasLocalImage;
    private boolean attachmentRemoved;
    private boolean attachmentLoaded;
    private boolean hideTeamPicker;
    private boolean editMode;
    private boolean fileSelected;
    boolean dirty;
    private boolean hasPendingImageUpload;
    private boolean attendeeRemoved;
    private boolean attendeeChecked;
    private boolean isAssignDialogShowing;
    private boolean refreshActive;
    private int privilege;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CustomRecyclerView recyclerView;
    private ImageView attachedImage;
    private EditText nameInput;
    private EditText notesInput;
    private TextView dueDateText;
    private TextView reminderDateView;
    private TextView categoryText;
    private ArrayList<String> memberIds = new ArrayList<>();
    ArrayList<TeamTrackItemMember> trackItemMembers = new ArrayList<>();
    
    /**
     * Rebuilds the team chip row from teams and sets whether members can be assigned. An empty
     * list shows the "add team" text and leaves only the add row in the member list.
     */
    private void prepareChipViewsForAddedTeams(ArrayList<Team> teams) {
        Logger.logLine("ManageTrackItemActivity", "prepareChipViewsForAddedTeams()");
        
        if (addTeamScrollView == null) {
            return;
        }
        
        // Old chips and map entries are dropped first so that rebuilding for a new team list never
        // duplicates chips.
        addTeamScrollView.removeAllViews();
        
        memberViews.clear();
        
        final LinearLayout chipContainer1 = new LinearLayout(this);
        chipContainer1.setOrientation(LinearLayout.HORIZONTAL);
        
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
            
            // The remove handler reads the team id back from this tag to find the chip in
            // memberViews. Team ids must be unique, or a later chip replaces an earlier one in the
            // map.
            imageView.setTag(addedTeam.teamId);

            memberViews.put(addedTeam.teamId, memberRelativeLayout);
            
            LinearLayout.LayoutParams params 
                    = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            
            // setMargins takes pixels, so the 5 px gap between chips is not scaled for screen
            // density.
            params.setMargins(5, 0, 5, 0);
            
            chipContainer1.addView(memberRelativeLayout, params);
            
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
            
            if (javaTeams != null && !javaTeams.isEmpty()) {
                ArrayList<Team> teamsWithEditPrivgs = new ArrayList<Team>();
                
                for (Team javaTeam : javaTeams) {
                    // A team counts as editable when the user is its admin or holds privilege
                    // 8192. In edit mode the only team checked is the one built from teamId and
                    // teamName with this activity's privilege.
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
                    // The chip stays in the row, but no remove listener is attached, so exactly
                    // one editable team can never be taken off. When no team or several teams
                    // qualify, the remove icon is shown.
                    continue;
                }
                
                if ((ImageView) findViewById(R.id.ImageView_add_team_plus) != null) {
                    findViewById(R.id.ImageView_add_team_plus).setVisibility(View.VISIBLE);
                }
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String memberId = (String) v.getTag();

                        // The chip is removed from chipContainer1. The scroll view stays visible
                        // even when the last chip goes; only chipContainer1 is hidden.
                        chipContainer1.removeView(
                                memberViews.get(memberId));

                        memberViews.remove(memberId);
                        headerTitle.setText(R.string.teams_caps);
                        
                        if (memberViews.isEmpty()) {
                            chipContainer1.setVisibility(View.GONE);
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
                                memberRows.add(instance.new MemberItem(true));
                                memberAdapter.setRows(memberRows);
                            }
                        }
                    }
                });
            }
        }
        
        if (memberViews.isEmpty()) {
            addTeamScrollView.setVisibility(View.GONE);
            addTeamText.setVisibility(View.VISIBLE);
            addTeamTextContainer.setClickable(true);
            
        } else {
            addTeamScrollView.addView(chipContainer1);
            addTeamScrollView.setVisibility(View.VISIBLE);
            
            addTeamText.setVisibility(View.GONE);
            addTeamTextContainer.setClickable(false);
        }
        
        headerTitle.setText(R.string.teams_caps);
        
        // More than one team hides member assignment and leaves only the add row. Exactly one team
        // rebuilds the member rows from trackItem. No teams leaves the single placeholder row.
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
            
            // The cached copies are evicted only for remote URLs and only when caching is true.
            // This makes a replaced file at the same URL load again. Any exception is logged and
            // the image still loads.
            if (attachmentUrl.contains("http") && caching) {
                try {
                    e.e.a.a.a.a diskCache = instance.getImageLoader().k();
                    if (diskCache != null) {
                        e.e.a.b.a.b(attachmentUrl, diskCache);
                    }
                    
                    e.e.a.a.b.b memCache = instance.getImageLoader().m();
                    if (memCache != null) {
                        e_2.c(attachmentUrl, memCache);
                    }
                    
                } catch (Exception e) {
                    Logger.recordMessage("ManageTrackItemActivity", "renderAttachment(): " + e);
                }
            }

            loadImage(
                    instance, attachedFileImage, 
                    getImageLoader(), 
                    null, 
                    getDisplayOptions(false, false), 
                    instance.attachmentUrl, false);
            
        } else {
            attachButton.setText(R.string.attach_file);
            
            attachedFileContainer.setVisibility(View.GONE);
            
            attachedFileImage.setImageDrawable(null);
        }
    }
    
    /**
     * Shows attachmentPath in the image view. A null path hides the image container and clears the
     * view.
     */
    private void renderImage(boolean caching) {
        Logger.logLine("ManageTrackItemActivity", "renderImage() " + attachmentPath);
        
        if (this.attachmentPath != null) {
            addImageButton.setText(R.string.update_image);
            
            attachedImageContainer.setVisibility(View.VISIBLE);
            
            if (!attachmentPath.contains("http://") && !attachmentPath.contains("https://") && !attachmentPath.contains("file://")) {
                attachmentPath = "file://" + attachmentPath;
            }
            
            // Unlike renderAttachment, eviction here also applies to local file paths. Any
            // exception is only logged, so display still goes ahead.
            if (caching) {
                try {
                    e.e.a.a.a.a diskCache = instance.getImageLoader().k();
                    if (diskCache != null) {
                        e.e.a.b.a.b(attachmentPath, diskCache);
                    }
                    
                    e.e.a.a.b.b memCache = instance.getImageLoader().m();
                    if (memCache != null) {
                        e_2.c(attachmentPath, memCache);
                    }
                    
                } catch (Exception e) {
                    Logger.recordMessage("ManageTrackItemActivity", "renderImage(): " + e);
                }
            }
            
            ImageViewAware targetAware = new ImageViewAware(attachedImage, false);
            instance.getImageLoader().displayImage(
                    attachmentPath, 
                    targetAware, 
                    instance.getDisplayOptions(false, false),
                    
                    new ImageFailListener(instance, targetAware) {
                @Override
                public void onLoadingComplete(
                        String imageUri, View view, Bitmap loadedImage) {
                    
                    if (view != null) {
                        if (view.getContext() != null) {
                            if (instance != null) {
                                // The flags change only when a bitmap actually arrives and the
                                // view still has a context. A failed load leaves filePickerOpen
                                // and hasLocalImage as they were.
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
     * Rebuilds the member rows from trackItem for the current hideTeamPicker state. memberIds is
     * always emptied here.
     */
    final void bindTrackItem() {
        Logger.logLine("ManageTrackItemActivity", "renderTrackItemDetail()");
        
        // Add constant member row
        ArrayList<MemberItem> rows = new ArrayList<MemberItem>();
        
        // With a single team, the first row is always the add-member row; with several teams there
        // are no member rows at all.
        if (!hideTeamPicker) {
            rows.add(instance.new MemberItem());
        }
        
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

                    for (TeamTrackItemMember member : instance.trackItem.members) {
                        rows.add(instance.new MemberItem(member));
                    }
                }
            }

            if (membersListTitle != null) {
                membersListTitle.setVisibility(View.VISIBLE);
                assignMembersImage.setVisibility(View.VISIBLE);

                // Only the add row is present, so a MemberItem(true) row marks the empty list.
                // This is skipped when membersListTitle is null.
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
        
        // The adapter is created once and reused afterwards, so a later call only swaps the rows
        // and keeps the RecyclerView's adapter.
        if (instance.memberAdapter != null) {
            instance.memberAdapter.setRows(rows);
            instance.memberAdapter.notifyDataSetChanged();
            
        } else {
            instance.memberAdapter = instance.new MemberListAdapter(rows);
            instance.recyclerView.setAdapter(instance.memberAdapter);
        }
        
        // Rebinding ends any pull-to-refresh that started it.
        if (instance.swipeRefreshLayout != null) {
            instance.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Collects the selected members into recipient records and opens SendMessageActivity for
     * receiverId and this team.
     */
    final void sendMemberMessage(
            final String receiverId,
            ArrayList<MemberItem> selectedMembers) {
        
        Logger.logMessage("ManageTrackItemActivity", "sendMemberMessage()");
        // A null or empty selection does nothing, and no screen opens.
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            ArrayList<TeamTrackItemMember> members 
                    = new ArrayList<TeamTrackItemMember>();
            // Null items and items without a member, such as the add row or the empty-list row,
            // are skipped.
            for (MemberItem memberItem : selectedMembers) {
                if (memberItem != null) {
                    if (memberItem.member != null) {
                        members.add(memberItem.member);
                    }
                }
            }
            Resources resources = instance.getResources();

            ArrayList<PersonRecord> notificationItems 
                    = new ArrayList<PersonRecord>();

            if (!members.isEmpty()) {
                ArrayList<String> accountIds = new ArrayList<String>();

                for (TeamTrackItemMember member : members) {
                    // The user's own entry and members without an account id are never recipients.
                    if (!TextUtils.isEmpty(member.accountId)
                            && !member.isMemberIsYou()) {
                        accountIds.add(member.accountId);
                    }
                }

                int titleId = R.string.member;
                
                if (!TextUtils.isEmpty(teamCategory)) {
                    // Categories are compared without regard to case. "Sport" and "School" pick
                    // player or student wording, and anything else falls back to member wording.
                    if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
                            "Sport".toLowerCase(Locale.getDefault()))) {
                        
                        // The singular or plural form follows the count of all selected members,
                        // including the user and members without an account. Two members of whom
                        // only one has an account still get the plural title.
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
                
                // The group record comes first and covers every recipient; one record per person
                // follows it. The group record is added only when at least one recipient exists.
                if (accountIds.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(titleId), accountIds));
                }

                for (TeamTrackItemMember member : members) {
                    if (!TextUtils.isEmpty(member.accountId)
                            && !member.isMemberIsYou()) {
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
}
