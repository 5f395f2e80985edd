package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.v;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TeamDetailFragment extends BaseFragment {

    private View rootView;

    private TeamDetailResponse teamDetail;

    TeamDetailFragment fragment;

    private boolean isMember;

    private Person selectedPerson;

    private Button actionButton;

    private ImageView headerImage;

    private v toolbar;

    private ImageLoader imageLoader;

    private DisplayImageOptions avatarImageOptions;
    private DisplayImageOptions teamImageOptions;
    private DisplayImageOptions avatarOptions;

    private PersonWrapper personWrapper;

    String title;

    private CustomRecyclerView recyclerView;

    private RosterAdapter rosterAdapter;

    private MemberAdapter memberAdapter;

    private UiHandler handler;

    private MemberRemover loader;

    private Person currentPerson;

    /**
     * A header in the wrapped list. firstPosition is the inner item it precedes, and
     * adjustedPosition is its own outer position. previousPosition and nextPosition hold the
     * neighbouring headers' adjusted positions, with -1 where there is none.
     */
    private class SectionHeader {
        CharSequence title;
        int nextPosition;
        int previousPosition;
        int firstPosition;
        int adjustedPosition;

        SectionHeader(int firstPosition, CharSequence title){
            this.firstPosition = firstPosition;
            this.title = title;
            previousPosition = -1;
            nextPosition = -1;
        }
    }

    /**
     * Selectable list of people grouped under titled sections. Each group is keyed by person type:
     * 1 organizers, 2 members, 3 parents, 4 others, 7 inactive. A selected id sits in the list for
     * its type, and row clicks keep the matching ById map in step. People of any other type are
     * never selected.
     */
    private class MemberListAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int SECTION_TYPE = 0;
        private static final int ROW_TYPE = 1;

        private ArrayList<ListItem> allItems;
        private ArrayList<ListItem> visibleItems;

        /**
         * Total size of each group. A section shows checked when its selection reaches this
         * number.
         */
        private int memberCount;
        private int organizerCount;
        private int otherCount;
        private int parentCount;
        private int inactiveCount;

        // Title
        private class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            CheckBox checkBox;

            TitleViewHolder(View rowView) {
                super(rowView);
                titleView = (TextView) rowView
                        .findViewById(R.id.text_view_title);

                checkBox = (CheckBox) rowView
                        .findViewById(R.id.CheckBox_select_item);
                checkBox.setVisibility(View.VISIBLE);

            }
        }

        // Player
        private class PlayerViewHolder extends RecyclerView.ViewHolder {
            View row;
            TextView nameView;
            CheckBox checkBox;
            RelativeLayout container;
            ImageView photo;
            ProgressBar progress;

            PlayerViewHolder(View view) {
                super(view);
                row = view;
                nameView = (TextView) row
                        .findViewById(R.id.TextView_player_name);
                checkBox = (CheckBox) row
                        .findViewById(R.id.CheckBox_member);

                container = (RelativeLayout) row
                        .findViewById(R.id.root_view_add_existing_member);
                photo = (ImageView) row
                        .findViewById(R.id.ImageView_member_img);
                progress = (ProgressBar) row
                        .findViewById(R.id.ProgressBar_image_load);
            }

        }

        /**
         * Rebuilds visibleItems from allItems. With no data the list becomes empty. An empty query
         * shows a copy of every item, headers included. Any other query keeps only person rows, so
         * section headers drop out.
         */
        void filter(String s) {
            if (allItems == null) {
                visibleItems = new ArrayList<TeamDetailFragment.ListItem>();
                notifyDataSetChanged();
                return;
            }
            ArrayList<ListItem> filterItems = new ArrayList<TeamDetailFragment.ListItem>();
            if (TextUtils.isEmpty(s)) {
                for (ListItem item : allItems) {
                    filterItems.add(item);
                }
                visibleItems = filterItems;
                notifyDataSetChanged();
                return;
            }

            for (ListItem item : allItems) {
                if (item != null && item.person != null) {

                    String name = item.person.getFullName();
                    if (!TextUtils.isEmpty(name)) {

                        // The full name is split on single spaces, and each entry built by
                        // UiUtils.buildSuffixes is upper-cased in the default locale. A person
                        // matches when an entry starts with the upper-cased query. The loop stops
                        // at the first match, so each person is added once.
                        ArrayList<String> parts = new ArrayList<String>(
                                Arrays.asList(name.split(" ")));
                        ArrayList<String> suggestions = UiUtils
                                .buildSuffixes(parts);

                        for (String suggestion : suggestions) {
                            suggestion = suggestion.toUpperCase(Locale
                                    .getDefault());
                            String text = s.toUpperCase(Locale.getDefault());
                            if (suggestion.startsWith(text)) {
                                filterItems.add(item);
                                break;
                            }
                        }
                    }
                }
            }

            visibleItems = filterItems;
            notifyDataSetChanged();
        }

        /**
         * Joins the selected ids with commas in a fixed group order: members, organizers, others,
         * parents, inactive. Two members and one parent give, for example, "m1,m2,p1". No
         * selection gives an empty string.
         */
        String getSelectedIds() {
            ArrayList<String> memberIdsList = new ArrayList<String>();
            memberIdsList.addAll(memberIds);
            memberIdsList.addAll(organizerIds);
            memberIdsList.addAll(otherIds);
            memberIdsList.addAll(parentIds);
            memberIdsList.addAll(inactiveIds);
            return TextUtils.join(",",
                    memberIdsList.toArray(new String[memberIdsList.size()]));
        }

        private ArrayList<String> memberIds = new ArrayList<String>();
        private ArrayList<String> organizerIds = new ArrayList<String>();
        private ArrayList<String> otherIds = new ArrayList<String>();
        private ArrayList<String> parentIds = new ArrayList<String>();
        private ArrayList<String> inactiveIds = new ArrayList<String>();

        private HashMap<String, Person> membersById = new HashMap<String, Person>();
        private HashMap<String, Person> organizersById = new HashMap<String, Person>();
        private HashMap<String, Person> othersById = new HashMap<String, Person>();
        private HashMap<String, Person> parentsById = new HashMap<String, Person>();
        private HashMap<String, Person> inactiveById = new HashMap<String, Person>();

        /**
         * Checks the ById maps, not the id lists. Row clicks fill the maps, while selectPerson
         * fills only the lists. Returns true as soon as hasDuePerson accepts any group.
         */
        boolean hasSelection() {
            if (hasDuePerson(membersById.entrySet())) {
                return true;
            }
            if (hasDuePerson(organizersById.entrySet())) {
                return true;
            }
            if (hasDuePerson(parentsById.entrySet())) {
                return true;
            }
            if (hasDuePerson(othersById.entrySet())) {
                return true;
            }
            if (hasDuePerson(inactiveById.entrySet())) {
                return true;
            }
            return false;
        }

        /**
         * Adds the person's id to the list for its type, but only if canDeleteMember allows it.
         * Repeated calls do not duplicate ids. The ById maps are left unchanged. An unknown type
         * adds nothing but still refreshes the list.
         */
        void selectPerson(Person person) {
            if (person == null) {
                return;
            }

            if (!canDeleteMember(person)) {
                return;
            }

            if (person.mPersonType == 2) {
                if (!memberIds.contains(person.memberId)) {
                    memberIds.add(person.memberId);
                }
            } else if (person.mPersonType == 1) {
                if (!organizerIds.contains(person.memberId)) {
                    organizerIds.add(person.memberId);
                }
            } else if (person.mPersonType == 4) {
                if (!otherIds.contains(person.memberId)) {
                    otherIds.add(person.memberId);
                }
            } else if (person.mPersonType == 3) {
                if (!parentIds.contains(person.memberId)) {
                    parentIds.add(person.memberId);
                }
            } else if (person.mPersonType == 7) {
                if (!inactiveIds.contains(person.memberId)) {
                    inactiveIds.add(person.memberId);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     final int position) {

            final ListItem item = visibleItems.get(position);
            if (holder instanceof TitleViewHolder) {
                if (item != null) {
                    final TitleViewHolder titleHolder = (TitleViewHolder) holder;
                    titleHolder.titleView.setText(fragment.getResources()
                            .getString(item.index));
                    // A section shows checked when the group's selected count equals the group's
                    // total. A group with zero of both therefore also shows checked.
                    boolean checked = false;
                    if (item.personType == 1) {
                        checked = organizerIds.size() == organizerCount;
                    } else if (item.personType == 2) {
                        checked = memberIds.size() == memberCount;
                    } else if (item.personType == 4) {
                        checked = otherIds.size() == otherCount;
                    } else if (item.personType == 3) {
                        checked = parentIds.size() == parentCount;
                    } else if (item.personType == 7) {
                        checked = inactiveIds.size() == inactiveCount;
                    }
                    titleHolder.checkBox.setChecked(checked);

                    // Drops any change listener left over from a recycled holder; clicks are
                    // handled by the click listener below instead.
                    titleHolder.checkBox.setOnCheckedChangeListener(null);
                    titleHolder.checkBox
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A CheckBox toggles itself before its click listener runs, so
                                    // isChecked() here is the new state. The box is put back at
                                    // once. Checking selects the whole group through its select
                                    // method. Unchecking clears both the id list and the map for
                                    // that group and then rebinds.
                                    if (titleHolder.checkBox.isChecked()) {
                                        titleHolder.checkBox.setChecked(false);
                                        if (item.personType == 1) {
                                            selectOrganizers();
                                        } else if (item.personType == 2) {
                                            selectMembers();
                                        } else if (item.personType == 4) {
                                            selectOtherMembers();
                                        } else if (item.personType == 3) {
                                            selectParents();
                                        } else if (item.personType == 7) {
                                            selectInactiveMembers();
                                        }
                                    } else {
                                        titleHolder.checkBox.setChecked(true);
                                        if (item.personType == 1) {
                                            organizerIds.clear();
                                            organizersById.clear();
                                        } else if (item.personType == 2) {
                                            memberIds.clear();
                                            membersById.clear();
                                        } else if (item.personType == 4) {
                                            otherIds.clear();
                                            othersById.clear();
                                        } else if (item.personType == 3) {
                                            parentIds.clear();
                                            parentsById.clear();
                                        } else if (item.personType == 7) {
                                            inactiveIds.clear();
                                            inactiveById.clear();
                                        }
                                        notifyDataSetChanged();
                                    }
                                }
                            });

                }
            } else if (holder instanceof PlayerViewHolder) {
                if (item != null) {
                    final Person person = item.person;
                    if (person != null) {
                        final PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
                        playerHolder.nameView.setText(person.getFullName());

                        // A row shows as selected if its id is in any group's list, whatever the
                        // person's own type.
                        if (memberIds.contains(person.memberId)
                                || organizerIds.contains(person.memberId)
                                || otherIds.contains(person.memberId)
                                || parentIds.contains(person.memberId)
                                || inactiveIds.contains(person.memberId)) {
                            playerHolder.checkBox.setChecked(true);
                            // View.setBackground exists only from API 16; older versions need
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < 16) {
                                playerHolder.row
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.msg_in_photo_selected));
                            } else {
                                playerHolder.row
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.msg_in_photo_selected));
                            }
                        } else {
                            playerHolder.checkBox.setChecked(false);
                            playerHolder.row
                                    .setBackgroundColor(getResources()
                                            .getColor(
                                                    android.R.color.white));
                        }

                        playerHolder.container
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Deselecting removes the id from the list and the map for
                                        // the person's type. Selecting first has to pass
                                        // canDeleteMember, then adds to both only when the id is
                                        // not there yet. Both paths rebind so the checkbox and
                                        // background follow.
                                        if (playerHolder.checkBox.isChecked()) {
                                            if (person.mPersonType == 2) {
                                                memberIds
                                                        .remove(person.memberId);
                                                membersById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 1) {
                                                organizerIds
                                                        .remove(person.memberId);
                                                organizersById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 4) {
                                                otherIds
                                                        .remove(person.memberId);
                                                othersById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 3) {
                                                parentIds
                                                        .remove(person.memberId);
                                                parentsById
                                                        .remove(person.memberId);
                                            } else if (person.mPersonType == 7) {
                                                inactiveIds
                                                        .remove(person.memberId);
                                                inactiveById
                                                        .remove(person.memberId);
                                            }
                                            notifyDataSetChanged();
                                        } else {

                                            if (!canDeleteMember(person)) {
                                                return;
                                            }
                                            if (person.mPersonType == 2) {
                                                if (!memberIds
                                                        .contains(person.memberId)) {
                                                    memberIds
                                                            .add(person.memberId);
                                                    membersById.put(
                                                            person.memberId,
                                                            person);
                                                }
                                            } else if (person.mPersonType == 1) {
                                                if (!organizerIds
                                                        .contains(person.memberId)) {
                                                    organizerIds
                                                            .add(person.memberId);
                                                    organizersById
                                                            .put(person.memberId,
                                                                    person);
                                                }
                                            } else if (person.mPersonType == 4) {
                                                if (!otherIds
                                                        .contains(person.memberId)) {
                                                    otherIds
                                                            .add(person.memberId);
                                                    othersById.put(person.memberId,
                                                            person);
                                                }
                                            } else if (person.mPersonType == 3) {
                                                if (!parentIds
                                                        .contains(person.memberId)) {
                                                    parentIds
                                                            .add(person.memberId);
                                                    parentsById.put(person.memberId,
                                                            person);
                                                }
                                            } else if (person.mPersonType == 7) {
                                                if (!inactiveIds
                                                        .contains(person.memberId)) {
                                                    inactiveIds
                                                            .add(person.memberId);
                                                    inactiveById.put(person.memberId,
                                                            person);
                                                }
                                            }
                                            notifyDataSetChanged();
                                        }
                                    }
                                });

                        // Captured so the listener hides this holder's spinner when loading ends.
                        final ProgressBar progress = playerHolder.progress;
                        ImageViewAware imageAware = new ImageViewAware(
                                playerHolder.photo, false);

                        // Completion, failure and cancellation all hide the spinner. Only the
                        // failure and cancellation paths call the base listener first.
                        fragment.getImageLoader().displayImage(
                                person.thumbnail,
                                imageAware,
                                fragment.getDisplayOptions(true, true),
                                new ImageFailListener(getActivity(), imageAware) {
                                    @Override
                                    public void onLoadComplete(String imageUri,
                                                               View view, Bitmap loadedImage) {
                                        // The spinner is hidden only while the view still has a
                                        // context.
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) {
                                                progress.setVisibility(View.GONE);
                                            }
                                        }

                                    }

                                    @Override
                                    public void onLoadFailed(String arg0, View view,
                                                             FailReason arg1) {
                                        super.onLoadFailed(arg0, view, arg1);

                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) {
                                                progress.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoadCancelled(String arg0,
                                                                View view) {
                                        super.onLoadCancelled(arg0, view);
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) {
                                                progress.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                });
                    }
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            if (viewType == ROW_TYPE) {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_for_adding_existing_player, parent, false);
                PlayerViewHolder rowViewHolder = new PlayerViewHolder(rowView);
                return rowViewHolder;

            } else if (viewType == SECTION_TYPE) {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_title, parent, false);
                TitleViewHolder titleViewHolder = new TitleViewHolder(rowView);
                return titleViewHolder;
            } else {
                // Only header and row types exist; any other type throws, with the type appended
                // to the message.
                throw new RuntimeException(getResources().getString(
                        R.string.exception_no_view_type)
                        + " : " + viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = visibleItems.get(position);
            // Items holding a person are rows. Header items carry only a string resource and a
            // type.
            if (item.person != null) {
                return ROW_TYPE;
            } else {
                return SECTION_TYPE;
            }
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }
    }

    /**
     * One entry of the selectable list. A section title uses index as a string resource id and
     * personType as the group it heads. A row holds a person.
     */
    private class ListItem {
        int index;
        int personType;
        Person person;

        ListItem(Person person) {
            this.person = person;
        }

        ListItem(int index, int personType) {
            this.index = index;
            this.personType = personType;
        }
    }

    private class MemberGridAdapter extends
            RecyclerView.Adapter<MemberViewHolder> {
        private final Context context;
        private List<LabeledPerson> people;
        private String youLabel;

        MemberGridAdapter(Context context, List<LabeledPerson> people) {
            this.context = context;
            // The given list is copied, so later changes to it do not reach the grid. Null gives
            // an empty grid.
            if (people != null) {
                this.people = new ArrayList<TeamDetailFragment.LabeledPerson>(
                        people);
            } else {
                this.people = new ArrayList<TeamDetailFragment.LabeledPerson>();
            }
            this.youLabel = this.context.getString(R.string.you);
        }

        CharSequence getItemTitle(int position) {
            return people.get(position).label;
        }

        @Override
        public void onBindViewHolder(final MemberViewHolder holder, final int position) {

            final LabeledPerson person = people.get(position);
            if (person == null) {
                return;
            }
            holder.nameView.setText(person.getFullNameWithYouIndicator(youLabel));
            // Click handling is attached only for members. A tap opens parent options for parents
            // and member options for everyone else. A long press performs the same tap and
            // consumes the event.
            if (isMember) {

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (person.isParent()) {
                            showParentOptions2(getParentOptions2(person,
                                    person.isMemberIsYou(), position), person, position);
                        } else {
                            showMemberOptions2(getMemberOptions2(person,
                                    person.isMemberIsYou(), position), person, position);
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        holder.itemView.performClick();
                        return true;
                    }
                });
            }
            // A recycled holder may still show initials, so they are hidden first and shown again
            // only for people without an image.
            holder.initialsView.setVisibility(View.GONE);
            if (person.noImage) {
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(person.getInitialNameLetters());
                final int minSize = UiUtils
                        .dpToPixels(holder.avatarView.getWidth());
                // The drawable is square, with its side derived from the avatar view's current
                // width, and its fill colour comes from the person's first and last names.
                InitialsDrawable drawable = new InitialsDrawable(minSize,
                        minSize, AvatarColors.getColorForNames(person.firstName,
                        person.lastName), Color.LTGRAY, 1.0f);
                holder.avatarView.setImageDrawable(drawable);
            } else {
                ImageViewAware imageAware = new ImageViewAware(
                        holder.avatarView, false);
                getImageLoader().displayImage(
                        person.thumbnail,
                        imageAware,
                        getDisplayOptions(true, false),
                        new ImageFailListener(getActivity(), imageAware));
            }

        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.row_for_member_grid, parent, false);
            MemberViewHolder holder = new MemberViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return people.size();
        }

        /**
         * Stores the given list itself, without the copy the constructor makes, and sends no
         * change notification.
         */
        void setPeople(List<LabeledPerson> people) {
            this.people = people;
        }

    }

    private class MemberViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hides ViewHolder's own itemView field; both refer to the same view.
         */
        View itemView;
        TextView nameView;
        ImageView avatarView;
        TextView initialsView;

        MemberViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.TextView_name);
            avatarView = (ImageView) itemView
                    .findViewById(R.id.ImageView_small);
            initialsView = (TextView) itemView
                    .findViewById(R.id.TextView_member_name_initials);
        }
    }

    private class LabeledPerson extends Person {

        String label;

        /**
         * Copies the person through Person's copy constructor and adds the label that getItemTitle
         * returns.
         */
        LabeledPerson(Person person, String label) {
            super(person);
            this.label = label;
        }
    }

    /**
     * Wraps another adapter and places section headers between its items. sections is keyed by
     * outer position, and every other position maps to the inner adapter by subtracting the
     * headers before it.
     */
    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int SECTION_TYPE = 0;

        private SparseArray<SectionHeader> sections = new SparseArray<SectionHeader>();
        private RecyclerView.Adapter innerAdapter;
        private final Context context;

        private int headerTextRes;

        private int headerLayoutRes;

        private boolean innerReady = true;

        MemberAdapter(Context context, final int headerLayoutRes,
                      final int headerTextRes, RecyclerView.Adapter adapter) {
            this.headerLayoutRes = headerLayoutRes;
            this.headerTextRes = headerTextRes;
            this.innerAdapter = adapter;
            this.context = context;
            bindInnerAdapter(adapter);
            // The recycler view must already use a GridLayoutManager, because this cast fails for
            // any other layout manager.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            // section headers span the full grid width
            layoutManager
                    .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return isSection(position) ? layoutManager
                                    .getSpanCount() : 1;
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // While the inner adapter is empty, the whole list reports no items, headers included.
            // innerReady starts true and is recomputed only by the observer below.
            return innerReady ? innerAdapter.getItemCount() + sections.size()
                    : 0;
        }

        @Override
        public long getItemId(int position) {
            // Header ids count down from Integer.MAX_VALUE by their index in sections: the first
            // header gets 2147483647, the second 2147483646. Rows take the inner adapter's id for
            // their inner position.
            return isSection(position) ? Integer.MAX_VALUE
                    - sections.indexOfKey(position) : innerAdapter
                    .getItemId(toInnerPosition(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is reserved for headers, so every inner type is shifted up by one, and an
            // inner type 0 becomes 1. onCreateViewHolder removes the shift again.
            return isSection(position) ? SECTION_TYPE : innerAdapter
                    .getItemViewType(toInnerPosition(position)) + 1;
        }

        CharSequence getSectionTitle(int position) {
            return sections.get(position).title;
        }

        boolean isSection(int position) {
            return sections.get(position) != null;
        }

        // position in the wrapped adapter, not counting the headers placed before it
        int toInnerPosition(int position) {
            if (isSection(position)) {
                return -1;
            }
            // Counts the headers at or before this position. This relies on SparseArray walking
            // its keys in ascending order, so the loop stops at the first later header. With
            // headers at 0 and 4, position 5 passes two headers and maps to inner 3, and position
            // 2 maps to inner 1.
            int offset = 0;
            for (int i = 0; i < sections.size()
                    && sections.valueAt(i).adjustedPosition <= position; i++) {
                offset--;
            }
            return position + offset;
        }

        void bindInnerAdapter(RecyclerView.Adapter adapter) {
            innerAdapter = adapter;
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Every inner change recomputes innerReady, so headers disappear once the
                    // inner list empties and return when it fills again.
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    innerReady = innerAdapter.getItemCount() > 0;
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            });
        }

        public void setSections(SectionHeader[] ph) {
            sections.clear();
            // Sorting by first position lets the running offset count only earlier headers and
            // keeps the keys ascending for append. The caller's array is reordered in place.
            Arrays.sort(ph, new Comparator<SectionHeader>() {
                @Override
                public int compare(SectionHeader o1, SectionHeader o2) {
                    return o1.firstPosition == o2.firstPosition ? 0
                            : ((o1.firstPosition < o2.firstPosition) ? -1 : 1);
                }
            });
            int offset = 0; // offset caused by additional sections
            int count = ph.length;
            for (SectionHeader header : ph) {
                // A header's adjusted position is its first inner position plus the number of
                // headers placed before it. Headers at inner positions 0 and 3 land at 0 and 4.
                // Inner items 0-2 then sit at 1-3, and inner item 3 sits at 5.
                int index = header.adjustedPosition = header.firstPosition
                        + offset;
                sections.append(index, header);
                ++offset;
            }

            // link each header to the positions of its neighbours
            for (int i = 0; i < count; i++) {
                // A lone header has no neighbours. Otherwise the first header gets no previous,
                // the last gets no next, and -1 means none. An empty array skips the loop.
                if (count == 1) {
                    ph[i].previousPosition = -1;
                    ph[i].nextPosition = -1;
                } else if (count > 1 && ((count - 1) != i)) {
                    if (i == 0) {
                        ph[i].previousPosition = -1;
                        ph[i].nextPosition = ph[i + 1].adjustedPosition;
                    } else {
                        ph[i].previousPosition = ph[i - 1].adjustedPosition;
                        ph[i].nextPosition = ph[i + 1].adjustedPosition;
                    }
                } else if ((count - 1) == i) {
                    ph[i].previousPosition = ph[i - 1].adjustedPosition;
                    ph[i].nextPosition = -1;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isSection(position)) {
                SectionHeaderViewHolder sectionHolder = (SectionHeaderViewHolder) holder;
                sectionHolder.title.setText(sections.get(position).title);
                // Only the header at the very top hides its separator; every later header shows
                // one.
                if (position == 0) {
                    sectionHolder.separator.setVisibility(View.GONE);
                } else {
                    sectionHolder.separator.setVisibility(View.VISIBLE);
                }
            } else {
                innerAdapter.onBindViewHolder(holder, toInnerPosition(position));
            }
            // Every bind, header or row, refreshes the sticky header.
            updateStickyHeader();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            if (viewType == SECTION_TYPE) {
                View rowView = LayoutInflater.from(context).inflate(headerLayoutRes,
                        parent, false);
                SectionHeaderViewHolder holder = new SectionHeaderViewHolder(
                        rowView, headerTextRes);
                return holder;
            } else {
                // Removes the +1 shift added in getItemViewType before the inner adapter sees the
                // type.
                return innerAdapter.onCreateViewHolder(parent, viewType - 1);
            }
        }

        private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            View separator;

            SectionHeaderViewHolder(View view, int textId) {
                super(view);
                title = (TextView) view.findViewById(textId);
                separator = view.findViewById(R.id.view_separator1);
            }

        }

    }

}
