package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.brirorix.instateam.R;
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
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class ManageTrackItemActivity extends BaseActivity {

    /**
     * Static reference reached by the listeners and dialogs below.
     */
    static ManageTrackItemActivity instance;

    private TextView emptyMessageView;
    private CheckBox selectAllCheckBox;

    private EditText searchEditText;
    private ImageView clearImage;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CustomRecyclerView recyclerView;
    private NpaLinearLayoutManager layoutManager;
    private ChipAdapter adapter;

    private String teamId;
    private TeamTrackItem trackItem;

    private boolean hideTeamPicker;
    private boolean hasAssignedMembers;

    private boolean editMode;

    private MemberListAdapter memberAdapter;

    TextView memberDeleteView;
    LinearLayout chipContainer;
    /**
     * Members checked for deletion while the delete bar is shown; the cancel button empties it.
     */
    ArrayList<TeamTrackItemMember> selectedMembers = new ArrayList<TeamTrackItemMember>();
    boolean dirty;

    private DetailAdapter detailAdapter;

    private HashMap<String, RelativeLayout> memberViews;

    AlertDialog dialog;

    private boolean isAssignDialogShowing;

    /**
     * Shows a dialog for picking members to assign, filtered by filterString. Assign adds them to
     * the item, and any close reloads the screen.
     */
    private void showMemberListToAssign2(String filterString) {
        Logger.logLine("ManageTrackItemActivity", "showMemberListToAssign()");
        // With the team picker hidden, no dialog is shown and the showing flag is cleared so
        // callers do not treat it as open.
        if (hideTeamPicker) {
            isAssignDialogShowing = false;
            return;
        }

        isAssignDialogShowing = true;

        // The member load for this filter starts before the dialog is built; the list shows
        // "please wait" until results arrive.
        getUploader().loadTeamMembers2(filterString);

        LayoutInflater layoutInflater = LayoutInflater.from(ManageTrackItemActivity.this);
        final View customView = layoutInflater.inflate(R.layout.layout_add_email_contacts, null);
        customView.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);

        TextView lblTitle = (TextView) customView.findViewById(R.id.custom_dialog_textView_title);
        lblTitle.setText(getResources().getString(R.string.select_members_to_assign));

        emptyMessageView = (TextView) customView.findViewById(R.id.TextView_empty_msg);

        emptyMessageView.setText(R.string.please_wait);
        emptyMessageView.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.RecyclerView_email_contact_list);

        RecyclerView.LayoutManager mLayoutManager = new NpaLinearLayoutManager(ManageTrackItemActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);

        final ChipAdapter chipAdapter = new ChipAdapter();
        // The field points at the adapter of the assign dialog currently built; each call replaces
        // it.
        adapter = chipAdapter;
        recyclerView.setAdapter(chipAdapter);

        final ImageView clearFilterImage = (ImageView) customView.findViewById(R.id.ImageView_reset_filter);
        final EditText searchEditText = (EditText) customView.findViewById(R.id.EditText_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The filter is trimmed, so text of only spaces counts as empty and hides the
                // clear icon.
                String filter = editable.toString().trim();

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
                // Search, Done, a bare Enter key or a null event all hide the keyboard and consume
                // the action. Because event == null is tested before getKeyCode, a null event
                // never reaches that call.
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
                // setText(null) fires the watcher again with an empty filter, so the adapter is
                // reset twice.
                chipAdapter.filterMembers(null);
                clearFilterImage.setVisibility(View.GONE);
                searchEditText.setText(null);
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(ManageTrackItemActivity.this, searchEditText);
                // Returning false lets the list still scroll and receive taps; the touch only
                // hides the keyboard.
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
                if (chipAdapter != null) {
                    // With no rows, a toast asks for a member and nothing is assigned.
                    if (chipAdapter.getItemCount() == 0) {
                        ToastUtils.showToast(R.string.please_select_any_member_to_assign, ManageTrackItemActivity.this, false);
                    } else {
                        // here we have selected items
                        isAssignDialogShowing = false;
                        // The dialog is closed before members are added. hasAssignedMembers is set
                        // only on this path.
                        dialog.dismiss();

                        chipAdapter.addSelectedMembersToItem2();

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
        // The dialog field is shared with the team picker. Dismissing the old one first keeps a
        // single dialog on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        // This runs on every close, whether Assign, Cancel, back or outside touch. It reloads
        // unless the activity is gone or finishing, which is the only place the static instance is
        // checked for null.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isAssignDialogShowing = false;
                if (instance != null && !instance.isFinishing()) {
                    instance.reloadContent();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Shows teams the user may manage for choosing. OK builds chips for the chosen teams unless
     * one lacks the feature.
     */
    private void showTeamListDialog2() {
        Logger.logLine("ManageTrackItemActivity", "showTeamListDialog()");

        ArrayList<Team> teamList = ((MainApplication) getApplication()).getTeams();

        if (teamList != null && !teamList.isEmpty()) {
            ArrayList<Team> adminList = new ArrayList<Team>();
            for (Team team : teamList) {
                // A team qualifies if the user is its admin or holds privilege 8192 by
                // Person.hasPrivilege.
                if (team.admin) {
                    adminList.add(team);
                } else if (Person.hasPrivilege(team.privilege, 8192)) {
                    adminList.add(team);
                }
            }
            // No qualifying team shows a message flagged to close the screen, and no picker opens.
            if (adminList.isEmpty()) {
                Bundle bundle = new Bundle(3);
                bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.no_admin_teams));
                bundle.putBoolean("ManageTrackItemActivity#DIALOG_CLOSE_SCREEN", true);
                instance.showCustomDialog28(1, bundle);
                return;
            }
            // One DetailAdapter is kept across openings and only its team list is replaced.
            if (detailAdapter != null) {
                detailAdapter.setTeams(adminList);
            } else {
                detailAdapter = new DetailAdapter(adminList);
            }
            LayoutInflater layoutInflater = LayoutInflater.from(ManageTrackItemActivity.this);

            final View customView = layoutInflater.inflate(R.layout.layout_add_email_contacts, null);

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
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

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

            // The checked-change listener is removed before setChecked, and select-all is driven
            // by a click listener. The state set here from memberViews therefore never selects or
            // clears teams by itself; only a user tap does.
            selectAllCheckBox.setOnCheckedChangeListener(null);
            if (memberViews != null && (teamList.size() == memberViews.size())) {
                selectAllCheckBox.setChecked(true);
            } else {
                selectAllCheckBox.setChecked(false);
            }

            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (detailAdapter != null) {
                        if (selectAllCheckBox.isChecked()) {
                            // Select all teams
                            detailAdapter.selectAll();

                            // After selecting all, the filter is reset so every selected team is
                            // visible.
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
                    ArrayList<Team> selectedTeams = detailAdapter.getSelectedTeams();
                    ArrayList<String> disabledTeamNames = new ArrayList<String>();
                    // If any picked team lacks the track item feature, only a message listing
                    // those team names is shown. Members are left as they were and no chips are
                    // built.
                    if (selectedTeams != null) {
                        for (Team team1 : selectedTeams) {
                            if (team1 != null && team1.isSelected && !LicenceManager.isFeatureEnabled("teamTrackItems", team1.teamId)) {
                                disabledTeamNames.add(team1.name);
                            }
                        }
                        if (!disabledTeamNames.isEmpty()) {
                            // Some selected teams do not have the track item feature
                            String enabledTeamNames = TextUtils.join("\n", disabledTeamNames.toArray(new String[disabledTeamNames.size()]));
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", String.format(instance.getResources().getString(R.string.feature_not_available_for_teams_x), enabledTeamNames));
                            instance.showCustomDialog28(1, bundle);
                            return;
                        }
                    }
                    // Existing members are dropped before chips are rebuilt, so members of teams
                    // no longer picked do not carry over.
                    if (trackItem != null) {
                        if (trackItem.members != null) {
                            trackItem.members.clear();
                        }
                    }
                    prepareChipViewsForAddedTeams2(selectedTeams);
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
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Every close (OK, Cancel, back, outside touch) clears the team selection, so
                    // the next opening starts empty. Dialog delivers this listener through its
                    // message handler, after the OK handler returns, so getSelectedTeams below
                    // still sees the picks.
                    detailAdapter.clearSelection();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // With no teams at all, the screen is closed after the message.
            Bundle bundle = new Bundle(3);
            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.no_team_found_to_add_track_item));
            bundle.putBoolean("ManageTrackItemActivity#DIALOG_CLOSE_SCREEN", true);
            instance.showCustomDialog28(1, bundle);
        }

    }

    /**
     * Wires the main member list, its search box, pull-to-refresh and the delete bar.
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

                // Operator precedence groups this as (rows and first fully visible row is not 0)
                // or (no rows and first fully visible position above 0) or (first child's top
                // below the padding edge). With rows but none fully visible, the position is -1,
                // which is not 0, so the list counts as scrolled and pull-to-refresh stays
                // blocked. With no rows the position is -1, which is not above 0.
                return listViewItemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0 || listViewItemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0 || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);

            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Logger.logMessage("ManageTrackItemActivity", "onRefresh()");

                isAssignDialogShowing = false;

                // Clearing memberViews makes the select-all box start unchecked at the next team
                // picker opening.
                if (instance.memberViews != null) {
                    instance.memberViews.clear();
                }

                // Edit mode reloads the item from the uploader. Add mode rebuilds the form from a
                // fresh item.
                if (editMode) {
                    // Edit mode
                    getUploader().loadTrackItemDetail2();
                } else {
                    // Add track item mode
                    if (trackItem != null) {
                        // A new blank item replaces an existing one. If none exists it stays null.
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String filter = editable.toString().trim();
                if (memberAdapter != null) {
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
                // Cancel leaves delete mode: the selection is emptied, the delete bar hidden, and
                // rows and menu redrawn so checkmarks and menu items reset.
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
                // Removal needs at least one selected member. Otherwise only a toast is shown.
                if (!selectedMembers.isEmpty()) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    // The singular or plural question is picked by the count of selected members.
                    String text = selectedMembers.size() > 1 ? getResources().getString(R.string.want_to_remove_members) : getResources().getString(R.string.want_to_remove_member);
                    bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", text);
                    // Dialog id 136 carries the removal confirmation.
                    showCustomDialog28(136, bundle);
                } else {
                    ToastUtils.showToast(R.string.select_any_member_to_delete, instance, false);
                }
            }
        });

    }

}
