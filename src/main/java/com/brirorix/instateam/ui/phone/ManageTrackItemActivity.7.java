package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Attachment;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Screen for adding or editing a track item: a header form followed by member rows. The static
 * instance serves as the Context inside the adapter's callbacks.
 */
public class ManageTrackItemActivity extends BaseActivity {

    static ManageTrackItemActivity instance;

    private boolean editMode;
    private boolean hideTeamPicker;
    private EditText nameInput;
    private EditText notesInput;
    private TextView categoryText;
    private TextView dueDateText;
    private TextView reminderDateView;
    private TextView membersListTitle;

    private ImageView assignMembersImage;
    /**
     * Cleared by clearPending.
     */
    private ArrayList<String> memberIds = new ArrayList<String>();

    private HashMap<String, RelativeLayout> memberViews;

    private MemberListAdapter memberAdapter;

    AlertDialog dialog;

    private TeamTrackItem trackItem;

    private String itemId;
    private String teamId;
    private String teamName;

    boolean dirty;

    private String attachmentPath;
    private String attachmentUrl;
    private String bigImageUrl;

    TextView memberDeleteView;
    /**
     * Members picked while in multi-select mode. Its size is shown in the remove label.
     */
    ArrayList<TeamTrackItemMember> selectedMembers = new ArrayList<TeamTrackItemMember>();

    private boolean dirty2;
    private TextView headerTitle;

    class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<MemberItem> items;
        private ArrayList<MemberItem> filteredRows;

        public MemberListAdapter(ArrayList<MemberItem> items) {
            this.items = items;
            this.filteredRows = new ArrayList<MemberItem>(items);
            // In edit mode the image and attachment are reset without redrawing, then reloaded
            // from the track item. A missing big image, small image or attachment leaves the
            // matching field null.
            if (editMode && trackItem != null) {
                clearImage(false);
                clearAttachment(false);
                bigImageUrl = trackItem.bigImage != null ? trackItem.bigImage.url : null;
                attachmentPath = trackItem.smallImage != null ? trackItem.smallImage.url : null;
                attachmentUrl = trackItem.attachment != null ? trackItem.attachment.url : null;
            }
        }

        /**
         * Clears the pending ids and redraws the list.
         */
        public void clearPending() {
            memberIds.clear();
            notifyDataSetChanged();
        }

        /**
         * Empty text restores every row, including header and section rows. Otherwise only member
         * rows with a non-empty full name can match, so the header drops out while filtering. Case
         * is ignored using the default locale. Names are split on single spaces.
         */
        public void filterMembers(String text) {
            if (filteredRows == null) {
                return;
            }
            ArrayList<MemberItem> filteredRowsTemp = new ArrayList<MemberItem>();
            // With no items the list becomes empty rather than keeping the old matches.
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
         * View type is chosen in this order: a row with a member is 1, else a checked row is 3,
         * else a row with a label is 2, and a row with none of these is 0, the header. A row
         * holding both a member and a label still renders as a member. These numbers must match
         * the cases in onCreateViewHolder.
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

        public void setRows(ArrayList<MemberItem> items) {
            this.items = items;
            this.filteredRows = new ArrayList<MemberItem>(items);
            // Same reload as the constructor, so replacing the rows overwrites these three fields
            // with the track item's values.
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
                    // The form is filled only while the name field is blank, so rebinding the
                    // header does not overwrite text the user has typed. The date views keep the
                    // raw date in their tag, or "" when there is none.
                    if (TextUtils.isEmpty(nameInput.getText().toString().trim()) && trackItem != null) {
                        nameInput.setText(trackItem.name);
                        notesInput.setText(trackItem.notes);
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

                assignMembersImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // memberViews is a HashMap, so key order is not defined. The picker opens
                        // for whichever team name the key set yields first. An empty map makes the
                        // click do nothing.
                        Set<String> teamNames = memberViews.keySet();
                        if (teamNames == null || teamNames.isEmpty()) {
                            return;
                        }

                        headerTitle.setText(R.string.team_caps);
                        String[] teamName = teamNames.toArray(new String[teamNames.size()]);
                        showMemberListToAssign2(teamName[0]);
                    }
                });

                renderImage2(false);

                renderAttachment5(false);

            } else if (baseHoder instanceof SectionViewHolder) {
                SectionViewHolder sectionVh = (SectionViewHolder) baseHoder;
                sectionVh.titleText.setText(memberItem.label);
            } else if (baseHoder instanceof MemberViewHolder) {
                final MemberViewHolder viewHolder = (MemberViewHolder) baseHoder;
                final TeamTrackItemMember member = memberItem.member;
                if (member == null) {
                    return;
                }

                // Any bound member row shows the title and assign icon again, even after the
                // header hid them for hideTeamPicker.
                if (membersListTitle != null) {
                    if (!membersListTitle.isShown()) {
                        membersListTitle.setVisibility(View.VISIBLE);
                        assignMembersImage.setVisibility(View.VISIBLE);
                    }
                }

                // The selection highlight applies only in multi-select mode. Every other path sets
                // white, so a recycled row loses an earlier highlight.
                if (dirty) {
                    if (selectedMembers.contains(member)) {
                        // setBackground needs API 16, so older devices use setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < 16) {
                            viewHolder.rowContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        } else {
                            viewHolder.rowContainer.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                    } else {
                        viewHolder.rowContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
                    }
                } else {
                    viewHolder.rowContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
                }

                viewHolder.nameText.setText(member.getFullNameWithYouIndicator(resources.getString(R.string.you)));

                // This is reset before the branch, so a recycled row that showed initials hides
                // them when an image is loaded.
                viewHolder.initialsText.setVisibility(View.GONE);

                if (member.noImage) {
                    viewHolder.initialsText.setVisibility(View.VISIBLE);
                    viewHolder.initialsText.setText(member.getInitialNameLetters());
                    // The avatar is a 48dp square drawn from the initials, with a color taken from
                    // the first and last name.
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
                            UiUtils.showFullImageScreen2(instance, member.bigImage);
                        }
                    });
                }

                // Listeners are set on every bind so the row acts on the member it currently
                // shows.
                viewHolder.rowContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logMessage("ManageTrackItemActivity", "onClick()");

                        Resources resources = instance.getResources();
                        // In multi-select mode a click toggles the member in selectedMembers,
                        // updates the remove count and redraws the row and the menu. No status
                        // screen opens.
                        if (dirty) {
                            Logger.logMessage("ManageTrackItemActivity", "onClick(): Multi delete mode");
                            if (selectedMembers.contains(member)) {
                                selectedMembers.remove(member);
                            } else {
                                selectedMembers.add(member);
                            }
                            memberDeleteView.setText(resources.getString(R.string.remove) + " (" + selectedMembers.size() + ")");

                            if (selectedMembers.contains(member)) {
                                if (Build.VERSION.SDK_INT < 16) {
                                    viewHolder.rowContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                                } else {
                                    viewHolder.rowContainer.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                                }
                            } else {
                                viewHolder.rowContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
                            }

                            refreshOptionsMenu();
                        } else if (!dirty2 && editMode) {
                            Logger.logMessage("ManageTrackItemActivity", "onClick(): show member status if has privilege");
                            // The status screen opens only when Person.hasPrivilege accepts 8192
                            // for the application's value. Otherwise a click outside multi-select
                            // mode does nothing.
                            int privileges = ((MainApplication) instance.getApplication()).getItemCount();

                            if (Person.hasPrivilege(privileges, 8192)) {
                                Logger.logMessage("ManageTrackItemActivity", "onClick(): User has privilege");
                                // The status screen gets a new member object with the listed
                                // fields copied, so field assignments made to it do not reach this
                                // row's member. The application's trackItem is replaced by one
                                // built from this track item and holding only that member.
                                final TeamTrackItemMember member2 = new TeamTrackItemMember();
                                member2.memberId = member.memberId;
                                member2.thumbnail = member.thumbnail;
                                member2.firstName = member.firstName;
                                member2.lastName = member.lastName;
                                member2.noImage = member.noImage;
                                member2.notes = member.notes;
                                member2.userStatus = member.userStatus;
                                member2.status = member.status;
                                member2.attachment = new Attachment(member.attachment);

                                ((MainApplication) instance.getApplication()).trackItem = new TeamTrackItem(trackItem);
                                ArrayList<TeamTrackItemMember> members = new ArrayList<TeamTrackItemMember>();
                                members.add(member2);
                                ((MainApplication) instance.getApplication()).trackItem.members = members;

                                Intent intent = new Intent(instance, MemberItemDuesStatusActivity.class);
                                intent.putExtra("MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE", Person.hasPrivilege(privileges, 8192));
                                intent.putExtra("MemberItemDuesStatusActivity#TEAM_ID", teamId);
                                intent.putExtra("MemberItemDuesStatusActivity#TEAM_NAME", teamName);

                                // The outcome comes back through onActivityResult with request
                                // code 4.
                                startActivityForResult(intent, 4);
                            }

                        }
                    }
                });

                // This is hidden first, so outside edit mode the notes icon never shows.
                viewHolder.notesImage.setVisibility(View.GONE);

                if (editMode) {
                    viewHolder.statusContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty status counts as "2". A click turns "1" into "2" and any
                            // other value into "1", keeping onImage and offImage in step.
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

                    // Binding writes "2" into an empty status, so the model changes just by being
                    // displayed. This also keeps the equals call below from running on null.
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

                    viewHolder.addNoteButton.setOnClickListener(new View.OnClickListener() {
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

                                    // The note is trimmed, so a note of only spaces counts as none
                                    // and hides the notes icon after the rebind below.
                                    member.notes = editText.getText().toString().trim();
                                    // Dismisses through the activity's dialog field, which holds
                                    // this dialog once create() below has run.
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
                                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                    // Only the first press of the search key is swallowed. Repeats
                                    // return false and pass on.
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

                ArrayList<String> actions;

                if (dirty) {
                    actions = null;
                } else {
                    actions = instance.getMemberActions(member);
                }

                // In multi-select mode there are no actions. INVISIBLE keeps the icon's space in
                // the layout, and clearing the listener stops a recycled row from acting on an
                // earlier member.
                if (!dirty && actions != null && !actions.isEmpty()) {
                    viewHolder.overflowImage.setVisibility(View.VISIBLE);
                    viewHolder.overflowImage.setOnClickListener(new TrackMemberActionsClickListener(this, actions, member));
                } else {
                    viewHolder.overflowImage.setVisibility(View.INVISIBLE);
                    viewHolder.overflowImage.setOnClickListener(null);
                }

            }

        }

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
                // getItemViewType only yields 0 to 3, so this throws only if the two methods stop
                // agreeing.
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
                // The shared section layout's checkbox is hidden in this list.
                view.findViewById(R.id.CheckBox_select_item).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Row model. A member gives a member row, checked true gives the empty-message row, a label
     * alone gives a section title, and no fields gives the header.
     */
    class MemberItem {
        MemberItem() {
        }

        MemberItem(TeamTrackItemMember member) {
            this.member = member;
        }

        MemberItem(boolean checked) {
            this.checked = checked;
        }

        public TeamTrackItemMember member;
        public String label;
        public boolean checked;
    }

}
