package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Section rows, member rows, the team adapter and the download task all reach the activity through
 * the static instance field rather than through an outer-class reference.
 */
public class ManageTrackItemActivity extends BaseActivity {

    /**
     * TeamAdapter treats the keys of this map as team ids and preselects them, so it must be
     * non-null before a TeamAdapter is built or given new teams.
     */
    private HashMap<String, RelativeLayout> memberViews;
    private ArrayList<String> memberIds = new ArrayList<>();
    private TeamTrackItem trackItem;

    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private boolean refreshActive = false;
    private CheckBox selectAllCheckBox;

    ArrayList<TeamTrackItemMember> members = new ArrayList<>();

    /**
     * This is static so that the static FileLoaderAsyncTask can reach the activity. Adapters also
     * read it for the image loader, so it must be set before any row is bound.
     */
    static ManageTrackItemActivity instance;

    /**
     * A row is either a member row (member set) or a section row (title and memberIds set).
     * getItemViewType tells them apart by whether member is null.
     */
    private class MemberItem2 {
        public TeamTrackItemMember member;
        public String title;
        public ArrayList<String> memberIds;

        MemberItem2(TeamTrackItemMember member) {
            // The row keeps its own TeamTrackItemMember instance, built from the one passed in.
            this.member = new TeamTrackItemMember(member);
        }

        MemberItem2(String title, ArrayList<String> memberIds) {
            this.title = title;
            this.memberIds = memberIds;
        }
    }

    /**
     * Selection lives in selectedIds, keyed by memberId, not in the rows. It therefore survives
     * filtering and rebinding, and only setItems clears it.
     */
    private class ChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<MemberItem2> items, filteredItems;

        private ArrayList<String> selectedIds = new ArrayList<>();

        ChipAdapter() {

        }

        /**
         * Selected members are appended to the track item's existing list without being checked
         * against members it already holds.
         */
        void addSelectedMembersToItem2() {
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
         * An empty or null filter keeps every row, sections included. Any other filter keeps only
         * member rows whose full name matches, so section headers disappear while filtering.
         */
        public void filterMembers(String filter) {
            ArrayList<MemberItem2> _filteredItems = new ArrayList<>();
            if (items == null) {
                filteredItems = _filteredItems;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(filter)) {
                for (MemberItem2 item : items) {
                    _filteredItems.add(item);
                }
            }
            else {
                for (MemberItem2 item : items) {
                    if (item != null && item.member != null) {
                        String fullName = item.member.getFullName();
                        if (!TextUtils.isEmpty(fullName)) {
                            ArrayList<String> suffixes = new ArrayList<>(Arrays.asList(fullName.split(" ")));
                            ArrayList<String> suffixSet = UiUtils.buildSuffixes(suffixes);
                            for (String suffix : suffixSet) {
                                // The filter matches case-insensitively, in the default locale,
                                // against the start of any suffix built from the name's
                                // space-separated words.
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

        @Override
        public int getItemViewType(int position) {
            // The values 1 for member rows and 2 for sections must match the view types handled in
            // onCreateViewHolder.
            if (filteredItems.get(position).member != null) {
                return 1;
            }
            return 2;
        }

        /**
         * This walks all items, not the filtered ones, so members selected and then hidden by a
         * filter are still returned. A member listed under several sections is returned once per
         * listing.
         */
        ArrayList<TeamTrackItemMember> getSelectedMembers() {
            ArrayList<TeamTrackItemMember> selectedMembers = new ArrayList<>();
            if (items == null) {
                return selectedMembers;
            }
            for (MemberItem2 item : items) {
                if( item != null && item.member != null
                        && !TextUtils.isEmpty(item.member.memberId)
                        && selectedIds.contains(item.member.memberId) ) {
                    selectedMembers.add(new TeamTrackItemMember(item.member));
                }
            }
            return selectedMembers;
        }

        public void setItems(ArrayList<MemberItem2> items) {
            this.items = items;
            // The copy lets filterMembers replace filteredItems without touching items. A new item
            // list also starts with nothing selected.
            this.filteredItems = new ArrayList<>(items);
            selectedIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            final MemberItem2 item = filteredItems.get(position);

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
                    // Count grows by one for every case-insensitive match between a section id and
                    // a selected id. For example, section {a, b} with selection {A, b, c} gives
                    // count 2, which equals the section size, so the box is checked. This holds
                    // while the selected ids are distinct.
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
                        // The tag records the state the adapter computed. The click handler flips
                        // the tag rather than reading isChecked, because the checkbox has already
                        // toggled itself by the time onClick runs.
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

                                // With an empty selection, the bind step sets the tag to false, so
                                // this click always checks the section and every section id is
                                // added.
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
                                    // The inner j loop only repeats the same add or remove. Adds
                                    // stay unique through the found check. Each remove call drops
                                    // one occurrence per pass.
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

                            // A full refresh is needed because the member rows and any other
                            // section sharing these ids all change their checked state.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            else if (holder instanceof MemberViewHolder) {

                if (item.member != null) {
                    final MemberViewHolder memberHolder = (MemberViewHolder) holder;
                    memberHolder.nameView.setText(item.member.getFullName());
                    // Holders are recycled, so the checked state is recomputed from selectedIds on
                    // every bind.
                    memberHolder.checkBox.setChecked(selectedIds.contains(item.member.memberId));
                    // The listener sits on the whole row, not the checkbox. isChecked here
                    // therefore still holds the state set at bind time.
                    memberHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (memberHolder.checkBox.isChecked()) {
                                selectedIds.remove(item.member.memberId);
                                // Other rows change too: a section's checkbox depends on its
                                // members being selected.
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

                    // The initials view is reset first because a recycled holder may still show
                    // initials from a member without an image.
                    memberHolder.initialsView.setVisibility(View.GONE);

                    if (item.member.noImage) {
                        memberHolder.initialsView.setVisibility(View.VISIBLE);
                        memberHolder.initialsView.setText(item.member.getInitialNameLetters());
                        // The initials drawable is 64dp square, converted to pixels for the
                        // current screen density.
                        int sizeAndPadding = UiUtils.dpToPixels(64.0F);
                        InitialsDrawable dr = new InitialsDrawable(
                                sizeAndPadding,
                                sizeAndPadding,
                                AvatarColors.getColorForNames(item.member.firstName, item.member.lastName),
                                Color.LTGRAY, 1.f);
                        memberHolder.imageView.setImageDrawable(dr);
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

            // Any view type other than 1 or 2 throws, so new row kinds need a branch here as well.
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
                // Member rows never show the image-load spinner; it is hidden once when the holder
                // is created.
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

    private static class FileLoaderAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * This is static and shared by every task instance, so it must be set through setActivity
         * before the result arrives. When it is null, the task only hides the progress indicator.
         */
        private static Activity activity;
        private String filePath;
        private boolean running;
        /**
         * The constructor always overwrites this, so -1 is never seen after construction.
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
            // If the activity is gone, the task returns FALSE before reading any parameters or
            // touching the network.
            if (instance == null) {
                Logger.logLine("ManageTrackItemActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return Boolean.FALSE;
            }
            String url = params[0];
            filePath = params[1];
            // An empty url or path gives FALSE without making a request.
            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
                try {
                    // execute() blocks until the download finishes. This is acceptable only
                    // because doInBackground runs off the main thread.
                    Response<ResponseBody> response = RequestManager.getInstance().getFileService2(instance).downloadFile(url).execute();
                    if (!response.e()) {
                        Logger.logError("ManageTrackItemActivity", "FileLoaderAsyncTask : RetrofitError");
                        return Boolean.FALSE;
                    }
                    if (response.a() != null) {
                        // TRUE is returned only when the body is written to filePath. Every other
                        // path, including an IOException, ends in FALSE.
                        if (FileSystemHelper.saveToFile(response.a().a(), filePath)) {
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
                // Progress is hidden whatever the result was.
                instance.hideProgress();
            }
            if (activity == null) {
                return;
            }
            FileSystemHelper.openFile(filePath, fileType, activity);
        }

        @Override
        protected void onPreExecute() {
            // Progress is shown only once per task and only while the activity exists.
            if (instance != null && !running) {
                running = true;
                instance.showProgress();
                super.onPreExecute();
                return;
            }
            Logger.logLine("ManageTrackItemActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
        }
    }

    /**
     * Selection is held twice: as Team objects in selectedTeams and as ids in selectedTeamIds.
     * Checkboxes are driven by the ids at bind time.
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
            // Preselected teams enter selectedTeamIds here, but they reach selectedTeams only when
            // their row is bound. Until then, getSelectedTeams and isAllSelected do not count
            // them.
            selectedTeamIds.addAll(instance.memberViews.keySet());
            // Passing null fills filteredTeams with every team so the list starts unfiltered.
            filterTeams(null);
        }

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
            // Selecting all also clears any filter, so every selected team is visible.
            // clearSelection leaves the filter as it is.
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
            // Only sizes are compared: all teams count as selected when the two lists are the same
            // length.
            return teams != null && selectedTeams != null && teams.size() == selectedTeams.size();
        }

        @Override
        public void onBindViewHolder(final TeamViewHolder holder, int position) {
            final Team team = filteredTeams.get(position);
            holder.nameView.setText(team.name);
            // Binding is also where id-preselected teams are added to selectedTeams.
            if (selectedTeamIds != null && selectedTeamIds.contains(team.teamId)) {
                holder.checkBox.setChecked(true);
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
                    // The select-all box is kept in step after every row toggle, so it reads
                    // checked only while isAllSelected holds.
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
            // The progress bar is hidden on completion, on failure and in d(), so the spinner
            // stops whichever callback fires.
            instance.getImageLoader().displayImage(team.thumbnail, imageViewAware, instance.getDisplayOptions(false, true),
                    new ImageFailListener(instance, imageViewAware) {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The context check skips the update once the row's view has no context.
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
                public void d(String imageUri, View view) {
                    super.d(imageUri, view);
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

        public void setTeams(ArrayList<Team> teams) {
            this.teams = teams;
            filteredTeams = new ArrayList<>();
            // The preselected ids are added to the ids already held; the selection is not cleared
            // first.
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

}
