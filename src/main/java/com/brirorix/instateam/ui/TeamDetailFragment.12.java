package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.v;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.DeleteMemberFromTeam;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TeamDetailFragment extends BaseFragment {
	private View rootView;
	private CustomRecyclerView recyclerView;
	String teamId;
	int privileges;
	TeamDetailFragment fragment;
	String teamName;
	boolean isAdmin;
	private Button actionButton;
	private ContactHelper loader;
	private ImageView headerImage;
	private com.nostra13.universalimageloader.core.d_2 imageLoader;
	private com.nostra13.universalimageloader.core.c_2 avatarOptions;
	private UiHandler handler;
	private PersonWrapper personWrapper;
	private TeamDetailResponse teamDetail;
	private v toolbar;
	private RosterAdapter adapter;
	private Person currentPerson;
	private CheckBox selectAllCheckBox;
	private RelativeLayout dateHeaderLayout;
	private com.nostra13.universalimageloader.core.c_2 teamImageOptions;
	private MemberAdapter memberAdapter;
	private MemberListAdapter adapter2;
	AlertDialog dialog;
	private com.nostra13.universalimageloader.core.c_2 avatarImageOptions;

	private class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ArrayList<ListItem> visibleItems;
		private ArrayList<ListItem> allItems;
		private ArrayList<String> memberIds = new ArrayList<>();
		private ArrayList<String> organizerIds = new ArrayList<>();
		private ArrayList<String> otherIds = new ArrayList<>();
		private ArrayList<String> parentIds = new ArrayList<>();
		private ArrayList<String> inactiveIds = new ArrayList<>();
		private HashMap<String, Person> membersById = new HashMap<>();
		private HashMap<String, Person> organizersById = new HashMap<>();
		private HashMap<String, Person> othersById = new HashMap<>();
		private HashMap<String, Person> parentsById = new HashMap<>();
		private HashMap<String, Person> inactiveById = new HashMap<>();
		private int organizerStart;
		private int memberStart;
		private int parentStart;
		private int otherStart;
		private int inactiveStart;

		MemberListAdapter(ArrayList<ListItem> list, int organizerStart, int memberStart, int parentStart, int otherStart, int inactiveStart) {
			this.organizerStart = organizerStart;
			this.memberStart = memberStart;
			this.parentStart = parentStart;
			this.otherStart = otherStart;
			this.inactiveStart = inactiveStart;
			allItems = list;
			// visibleItems is a separate copy, while allItems keeps the caller's list. The select
			// methods read allItems, so they still see rows that visibleItems does not.
			visibleItems = new ArrayList<>(list);
			memberIds.clear();
			organizerIds.clear();
			otherIds.clear();
			parentIds.clear();
			inactiveIds.clear();
			membersById.clear();
			organizersById.clear();
			othersById.clear();
			parentsById.clear();
			inactiveById.clear();
		}

		/**
		 * The id lists are cleared and the section start positions replaced, then the whole list
		 * is redrawn with notifyDataSetChanged.
		 */
		void updateData(ArrayList<ListItem> list, int organizerStart, int memberStart, int parentStart, int otherStart, int inactiveStart) {
			this.organizerStart = organizerStart;
			this.memberStart = memberStart;
			this.parentStart = parentStart;
			this.otherStart = otherStart;
			this.inactiveStart = inactiveStart;
			allItems = list;
			visibleItems = new ArrayList<>(list);
			memberIds.clear();
			organizerIds.clear();
			otherIds.clear();
			parentIds.clear();
			inactiveIds.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return visibleItems == null ? 0 : visibleItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Person rows use view type 1. Rows built with ListItem(index, type) have no person
			// and use view type 0.
			return (visibleItems.get(position).person != null) ? 1 : 0;
		}

		/**
		 * Selection of a role group is gated on the privilege bit for that role: 2 for type 1, 8
		 * for type 2, 32 for type 3, 128 for type 4 and 8192 for type 7. Without the bit, only a
		 * toast naming the role is shown and the current selection is left unchanged.
		 */
		private void selectInactiveMembers() {
			if (!Person.hasPrivilege(privileges, 8192)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(7))), getActivity(), false);
				return;
			}
			inactiveIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 7) {
						// Rows for yourself, rows with an empty memberId, and admins (when you are
						// not an admin) are never selected. The id list is rebuilt from scratch,
						// so calling this twice adds no duplicates.
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							inactiveIds.add(item.person.memberId);
							inactiveById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectOtherMembers() {
			if (!Person.hasPrivilege(privileges, 128)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(4))), getActivity(), false);
				return;
			}
			otherIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 4) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							otherIds.add(item.person.memberId);
							othersById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectParents() {
			if (!Person.hasPrivilege(privileges, 32)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(3))), getActivity(), false);
				return;
			}
			parentIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 3) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							parentIds.add(item.person.memberId);
							parentsById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectMembers() {
			if (!Person.hasPrivilege(privileges, 8)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(2))), getActivity(), false);
				return;
			}
			memberIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 2) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							memberIds.add(item.person.memberId);
							membersById.put(item.person.memberId, item.person);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		// Role title depends on the team category (sport, school or other)
		private int roleTitleRes(int personType) {
			if (teamDetail == null || teamDetail.team == null)
				return R.string.member;
			else if (personType == 1) {
				// An empty or unmatched category gives the generic organizer title for type 1 and
				// the member title for type 2.
				if (!TextUtils.isEmpty(teamDetail.team.teamCategory)) {
					if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						return R.string.coach;
					else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						return R.string.teacher;
				}
				return R.string.organizer;
			} else if (personType == 2) {
				if (!TextUtils.isEmpty(teamDetail.team.teamCategory)) {
					if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						return R.string.player;
					else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						return R.string.student;
				}
				return R.string.member;
			} else if (personType == 3)
				return R.string.parent;
			else if (personType == 4)
				return R.string.other;
			else if (personType == 7)
				return R.string.inactive_member;

			return R.string.member;
		}

		// True if any person has a subscription due or is not marked as free of dues
		private boolean hasDuePerson(Set<Map.Entry<String, Person>> entrySet) {
			for (Map.Entry<String, Person> entry : entrySet) {
				if (entry.getValue().subscriptionDue || !entry.getValue().nodues) {
					return true;
				}
			}
			return false;
		}

		private void selectOrganizers() {
			if (!Person.hasPrivilege(privileges, 2)) {
				ToastUtils.show(String.format(getResources().getString(R.string.not_privilege_to_delete_role), getResources().getString(roleTitleRes(1))), getActivity(), false);
				return;
			}
			organizerIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item != null && item.person != null && item.person.mPersonType == 1) {
						if ((item.person.isMemberIsYou()) || (!isAdmin && item.person.admin) || TextUtils.isEmpty(item.person.memberId)) {
							continue;
						} else {
							organizerIds.add(item.person.memberId);
							organizersById.put(item.person.memberId, item.person);
						}
					}
				}
			}

			notifyDataSetChanged();
		}
	}

	public void showTeamListToRemoveMembers2(ArrayList<DeleteMemberFromTeam> result) {
		Logger.logLine("TeamDetailFragment", "showTeamListToRemoveMembers()");

		// Preselect the current team and remember its position
		int position = 0;
		// position stays 0 when result is null or no team matches teamId, so the list opens at the
		// top. teamId must be non-null here, because equals is called on it.
		if (result != null) {
			int index = -1;
			for (DeleteMemberFromTeam wrapper : result) {
				index++;
				if (position == 0 && teamId.equals(wrapper.teamId)) {
					position = index;
					wrapper.isSelected = true;
				} else
					wrapper.isSelected = false;
			}
		}

		LayoutInflater inflater2 = LayoutInflater.from(getActivity());

		int parentViewResource = R.layout.layout_add_email_contacts;
		View view = inflater2.inflate(parentViewResource, null);
		selectAllCheckBox = (CheckBox) view.findViewById(R.id.checkBox_select_contact_all);

		TextView titleTextView = (TextView) view.findViewById(R.id.custom_dialog_textView_title);
		titleTextView.setText(getActivity().getResources().getString(R.string.label_select_team_names));
		final RecyclerView contactsListView = (RecyclerView) view.findViewById(R.id.RecyclerView_email_contact_list);

		final NpaLinearLayoutManager npaLinearLayoutManager = new NpaLinearLayoutManager(getActivity());
		contactsListView.setLayoutManager(npaLinearLayoutManager);
		final TeamSelectionAdapter2 teamSelectionAdapter2 = new TeamSelectionAdapter2(fragment, result);
		contactsListView.setAdapter(teamSelectionAdapter2);
		// The preselected team is scrolled to the top of the visible list.
		npaLinearLayoutManager.scrollToPositionWithOffset(position, 0);
		final ImageView resetFilter = (ImageView) view.findViewById(R.id.ImageView_reset_filter);
		final EditText searchText = (EditText) view.findViewById(R.id.EditText_search);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is trimmed, so a whitespace-only entry counts as empty: it clears the
				// filter and hides the reset button.
				String query = s.toString().trim();
				teamSelectionAdapter2.filter(query);

				if (TextUtils.isEmpty(query)) {
					resetFilter.setVisibility(View.GONE);
				} else
					resetFilter.setVisibility(View.VISIBLE);

			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// event == null must be tested before event.getKeyCode(). Short-circuit evaluation
				// is what keeps a null event from being dereferenced.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL || event == null
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
					return true;
				}
				return false;
			}
		});
		resetFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				teamSelectionAdapter2.filter(null);
				resetFilter.setVisibility(View.GONE);
				searchText.setText(null);
			}
		});
		// Any checked-change listener is removed so that programmatic setChecked calls do nothing.
		// Select-all reacts only to user clicks, through the click listener below.
		selectAllCheckBox.setOnCheckedChangeListener(null);
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectAllCheckBox.isChecked()) {
					teamSelectionAdapter2.selectAll();
					// After selecting all, the filter is cleared so every selected team is
					// visible, not just the ones matching the last query.
					teamSelectionAdapter2.filter(null);
					resetFilter.setVisibility(View.GONE);
					searchText.setText(null);
				} else {
					teamSelectionAdapter2.deselectAll();
				}

			}
		});
		contactsListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
				// Returns false so the RecyclerView still receives the touch and scrolls. The
				// listener only hides the keyboard.
				return false;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher).setView(view).setCancelable(true);

		builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The dialog is closed before deleteSelected runs, so the deletion proceeds
				// without the selection dialog still showing.
				dialog.dismiss();
				teamSelectionAdapter2.deleteSelected();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss();
			}
		});

		// The handlers below dismiss whatever the dialog field holds at click time. Dismissing the
		// previous dialog before replacing the field keeps only one selection dialog on screen.
		if (dialog != null)
			dialog.dismiss();
		dialog = builder.create();
		dialog.show();
		UiUtils.hideKeyboardAndRestore(getActivity(), searchText);
	}

	/**
	 * A row is either a person, built with ListItem(Person), or a section entry, built with
	 * ListItem(index, type). In a section entry, person stays null.
	 */
	private class ListItem {
		Person person;
		int personType;
		int index;

		ListItem(Person p) {
			person = p;
		}

		ListItem(int index, int type) {
			this.index = index;
			personType = type;
		}
	}
}
