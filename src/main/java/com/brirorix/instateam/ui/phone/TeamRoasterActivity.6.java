package com.brirorix.instateam.ui.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import c.g.j.h_2;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class TeamRoasterActivity extends BaseActivity {
    private static final String TAG = "TeamRoasterActivity";
    private static final String TEAM_IDS_VAR = "TeamRoasterActivity#TEAM_IDS";

    private static final String TEAM_CODE_VAR = "TeamRoasterActivity#TEAM_CODE";

    private static final String TEAM_NAME_VAR = "TeamRoasterActivity#TEAM_NAME";

    private static final String TEAM_TYPE_VAR = "TeamRoasterActivity#TEAM_TYPE";

    private static final String TEAM_CATEGORY_VAR = "TeamRoasterActivity#TEAM_CATEGORY";

    private static final String MEMBER_TYPE_VAR = "TeamRoasterActivity#MEMBER_TYPE";

    private static final String IS_ADMIN_VAR = "TeamRoasterActivity#IS_ADMIN";
    private static final String IS_MEMBER_ONLY_TEAM_VAR = "TeamRoasterActivity#IS_MEMBER_ONLY_TEAM";
    private static final String TEAM_ID_VAR = "TeamRoasterActivity#TEAM_ID";

    private ArrayList<String> customParamsList;
    private HashMap<String,String> customParams;
    private boolean customParamsAdded;
    private boolean childAdded;
    private boolean hasChanged;
    private ImageView photoView;
    private Bitmap photo;
    private boolean hasPhoto;
    private String teamIds;
    private String teamCode;
    private String teamName;
    private String teamType;
    private String teamCategory;
    private String teamSetting;
    private int memberType;
    private boolean isAdmin;
    private boolean isMemberOnlyTeam;
    String teamId;
    private CheckBox emailCheckBox;
    private CheckBox parent2EmailNotification;
    private Button actionButton;
    private RelativeLayout addressRow;
    private RelativeLayout emailContainer;
    private TextView emptyText;
    private CheckBox selectAll;
    TeamRoasterActivity activity;
    private HashMap<String,RelativeLayout> teamRows=new HashMap<>();

    /**
     * Shows the "add" action in the menu.
     *
     * @param menu, A standard memu.
     * @return {@link Boolean}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clear all menus first
        menu.clear();
        // rendering the add button in menu
        getMenuInflater().inflate(R.menu.ok_menu_item, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_ok);
        if (null != menuItem) {
            View menuCanvas = h_2.b(menuItem);
            if (null != menuCanvas) {
                TextView txt = (TextView) menuCanvas.findViewById(R.id.TextView_menu_title);
                txt.setText(R.string.add);
                View view =menuCanvas.findViewById(R.id.View_line);
                // The divider in the menu item layout is hidden for this screen.
                view.setVisibility(View.GONE);
                menuCanvas.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A tap on the custom menu view is routed to the same path as selecting
                        // menu_ok, which adds the player.
                        menu.performIdentifierAction(R.id.menu_ok, 0);
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logLine(TAG, "onDestroy()");
        // Each request service this screen uses is reset before the activity is torn down.
        RequestManager.getInstance().resetTeamDetailService2();
        RequestManager.getInstance().resetAddPlayerService2();
        RequestManager.getInstance().resetCustomParameterService2();
        RequestManager.getInstance().resetAddOtherMemberService2();
        RequestManager.getInstance().resetAddCoachService2();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");
        // The first press of the search key and a long press of the menu key are consumed. All
        // other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU
                && event.isLongPress()) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects the menu item.
     *
     * @param item, selected menu item.
     * @return {@link Boolean}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_ok:
                addPlayerToRoster();
                break;
            default:
        }
        // Handled items still pass to the base class, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        Logger.logLine(TAG, "onPause()");
        // The presenter holds this activity only between onResume and onPause.
        getRosterPresenter().setActivity(null);
        // Any open dialog is dismissed before the activity leaves the foreground.
        dismissDialog();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
        getRosterPresenter().setActivity(this);
        // The flag is cleared before reloading so a later resume does not decode the file again.
        // The old bitmap is recycled before its replacement is decoded.
        if(hasChanged){
            hasChanged =false;
            recycleBitmap(photo);
            photo = FileSystemHelper.decodeFile(createImageFile(),activity);
            if(photoView!=null){
                photoView.setImageBitmap(photo);
            }
            // hasPhoto is set even when photoView is null.
            hasPhoto = true;
        }

        // Rebuilds the value map from the current key list, then redraws the parameters.
        if(customParamsAdded){
            customParamsAdded = false;
            if(customParamsList != null && customParamsList.size() > 0){
                Logger.logMessage(TAG,"onResume(): size = "+customParamsList.size());
                if(customParams != null){
                    // keep the values already entered for keys that are still in the list
                    HashMap<String ,String> newCustomParams = new HashMap<>();
                    String key = null;
                    String value = null;
                    // The match flag is cleared after each hit, so every key starts unmatched.
                    // Example: list [A, B] with old values {A:"x", C:"y"} gives {A:"x", B:""}, and
                    // C is dropped.
                    boolean match = false;
                    Iterator<String> keyIterator = customParamsList.iterator();
                    while (keyIterator.hasNext()) {
                         key = keyIterator.next();
                        Logger.logLine(TAG,"onResume(): key = "+key);
                        Iterator iterator = customParams.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry pairs = (Map.Entry) iterator.next();
                            if (pairs.getKey().equals(key)) {
                                match = true;
                                value = (String) pairs.getValue();
                                Logger.logLine(TAG,"onResume(): key found has value = "+value);
                                break;
                            }
                        }
                        if (!match) {
                            newCustomParams.put(key,"");
                        } else{
                            newCustomParams.put(key,value);
                            match = false;
                            value = null;
                        }
                    }
                    // The previous map is emptied before it is replaced, so anything still holding
                    // it sees no entries.
                    customParams.clear();
                    customParams = newCustomParams;
                }else{
                    customParams = new HashMap<>();
                    Iterator<String> keyIterator = customParamsList.iterator();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        customParams.put(key,"");
                    }
                }

            }else{
                // A null or empty key list leaves no parameters, but renderCustomParams() still
                // runs so the screen matches.
                if(customParams != null){
                    customParams.clear();
                }
            }
            renderCustomParams();
        }
        // Child info is redrawn once per change, and the flag is cleared first.
        if(childAdded){
            childAdded = false;
            renderChildInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Logger.logMessage(TAG, "saveValuesForNextLaunch ");
        // Keys carry the class name as a prefix so they stay distinct within the shared bundle.
        bundle.putString(TEAM_IDS_VAR, teamIds);
        bundle.putString(TEAM_CODE_VAR, teamCode);
        bundle.putString(TEAM_NAME_VAR, teamName);
        bundle.putString(TEAM_TYPE_VAR, teamType);
        bundle.putString(TEAM_CATEGORY_VAR, teamCategory);
        bundle.putInt(MEMBER_TYPE_VAR,memberType);
        bundle.putBoolean(IS_ADMIN_VAR,isAdmin);
        bundle.putBoolean(IS_MEMBER_ONLY_TEAM_VAR,isMemberOnlyTeam);
        bundle.putString(TEAM_ID_VAR,teamId);
        super.onSaveInstanceState(bundle);
    }


    /**
     * Selection is tracked both as Team objects and as team ids. The ids decide the checkbox state
     * when rows are bound.
     */
    class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.RosterViewHolder> {


        private ArrayList<Team> allTeams;


        private ArrayList<Team> visibleTeams;
        private ArrayList<Team> selectedTeams= new ArrayList<>();

        ArrayList<String> selectedIds;


        /**
         * The given list is copied. Ids already keyed in teamRows start out selected, and
         * filter(null) shows every team.
         */
        TeamListAdapter(ArrayList<Team> teams) {
            allTeams = new ArrayList<>(teams);
            visibleTeams =new ArrayList<>();
            selectedIds = new ArrayList<>();
            selectedIds.addAll(teamRows.keySet());
            filter(null);

        }

        /**
         * Selects every team. Null entries go into selectedTeams but add no id.
         */
        void reload() {
            selectedTeams.clear();
            selectedIds.clear();
            if (allTeams != null) {
                selectedTeams.addAll(allTeams);
                for (Team team : allTeams) {
                    if(team!=null){
                        selectedIds.add(team.teamId);
                    }
                }
            }
            filter(null);
            notifyDataSetChanged();
        }
        void clearSelection(){
            selectedTeams.clear();
            selectedIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {

            // A null visible list counts as no rows.
            return visibleTeams == null ? 0 : visibleTeams.size();
        }


        /**
         * With null or empty text every team is shown, including null entries. Otherwise only
         * non-null, named teams match, when some string built by UiUtils.buildSuffixes from the
         * space-split name starts with the text, ignoring case in the default locale.
         */
        public void filter(String text) {
            ArrayList<Team> tempResults = new ArrayList<>();
            if(allTeams==null){
                // With no team list the row count drops to zero and the adapter is still notified.
                visibleTeams=tempResults;; notifyDataSetChanged(); return;
            }
            if (TextUtils.isEmpty(text)) {
                for (Team name : allTeams) {
                    tempResults.add(name);
                }
            } else {
                for (Team team : allTeams) {
                    if (team != null && !TextUtils.isEmpty(team.name)) {
                        ArrayList<String> lList = new ArrayList(Arrays.asList(team.name.split(" ")));
                        ArrayList<String> subList = UiUtils.buildSuffixes(lList);
                        boolean found = false;
                        for (String el : subList) {
                            if (el.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault()))) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            tempResults.add(team);
                        }
                    }

                }
            }
            visibleTeams=tempResults;
            notifyDataSetChanged();

        }

        ArrayList<Team> getSelectedTeams(){
            return selectedTeams;
        }
        /**
         * Only the sizes are compared. Any selection with as many entries as allTeams counts as
         * all selected.
         */
        boolean isAllSelected(){
           return (allTeams!=null && selectedTeams!=null && allTeams.size()==selectedTeams.size());
        }

        @Override
        public void onBindViewHolder(final RosterViewHolder holder, int position) {

            // A team whose id is in selectedIds is added to selectedTeams when its row is bound.
            // selectedTeams therefore fills in only as preselected rows are shown.
            final Team team = visibleTeams.get(position);
            holder.nameView.setText(team.name);
            if (selectedIds != null && selectedIds.contains(team.teamId) ) {
                holder.selectBox.setChecked(true);
                if (!selectedTeams.contains(team)) {
                    selectedTeams.add(team);
                }
            } else {
                holder.selectBox.setChecked(false);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle goes by the row's checkbox state, and both the Team list and the
                    // id list are updated together.
                    if (holder.selectBox.isChecked() ) {
                        selectedTeams.remove(team);
                        selectedIds.remove(team.teamId);
                        holder.selectBox.setChecked(false);
                    } else {
                        if (!selectedTeams.contains(team.teamId)) {
                            selectedTeams.add(team);
                            selectedIds.add(team.teamId);
                        }
                        holder.selectBox.setChecked(true);
                    }
                    // After each toggle the select-all box is re-synced, so it is checked only
                    // while the selection count equals the full team count.
                    if(selectAll!=null){
                        if(isAllSelected()){
                            selectAll.setChecked(true);
                        }else{
                            selectAll.setChecked(false);
                        }
                    }

                }

            });
            final ProgressBar progressBar = holder.progressBar;
            // create an ImageViewAware wrapper to allow displaying images from the UniversalImageLoader library
            ImageViewAware imageAware = new ImageViewAware(holder.avatarView, false);
             activity.getImageLoader().displayImage(team.thumbnail, imageAware, activity.buildImageOptions(false, true), new ImageFailListener( activity,imageAware) {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Each image callback returns early once the view is gone or has no context.
                    // Otherwise the progress bar is hidden whether loading completes, fails or is
                    // cancelled.
                    if(view==null || view.getContext()==null){
                        return;
                    }
                    if(progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The failure and cancel callbacks pass to ImageFailListener first, then hide
                    // this row's progress bar.
                    super.onLoadingFailed(imageUri, view, failReason);
                    if(view==null || view.getContext()==null){
                        return;
                    }
                    if(progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    if(view==null || view.getContext()==null){
                        return;
                    }
                    if(progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                    }

                }
            });


        }

        @Override
        public RosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_send_message_dialog, parent, false);
            return new RosterViewHolder(view);
        }

        /**
         * The caller's list is kept as is, not copied. Ids keyed in teamRows are added to the
         * selection again before every team is shown.
         */
        public void setTeams(ArrayList<Team> teams) {

            allTeams = teams;
            visibleTeams=new ArrayList<>();
            selectedIds.addAll(teamRows.keySet());
            filter(null);
            notifyDataSetChanged();


        }

        class RosterViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            CheckBox selectBox;
            RelativeLayout rootView;
            ImageView avatarView;
            ProgressBar progressBar;

            RosterViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
                selectBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
                rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
                avatarView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                progressBar= (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
            }

        }
    }

}
