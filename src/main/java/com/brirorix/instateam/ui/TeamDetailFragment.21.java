package com.brirorix.instateam.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

	public class TeamDetailFragment extends BaseFragment	{
		
		String teamCode = null;
		String teamName = null;
		String teamType = null;
		String teamCategory = null;
		boolean isAdmin = false;
		

		private CheckBox selectAllCheckBox;
		
		private UiHandler handler;

		private MemberRemover loader;
		
		private ImageLoader imageLoader;
		private DisplayImageOptions avatarOptions;
		private DisplayImageOptions avatarImageOptions;

		private PersonListAdapter adapter;
		
		/**
		 * Selectable team list for the fragment; row taps and the select-all box share the
		 * isSelected flag on each Team.
		 */
		private static class TeamSelectionAdapter extends RecyclerView.Adapter<TeamSelectionAdapter.TeamViewHolder> {
			
			public static class TeamViewHolder extends RecyclerView.ViewHolder {
				
				public TextView teamNameText;
				public ImageView thumbnailView;
				public ProgressBar loadingProgress;
				public CheckBox selectCheckBox;
				public RelativeLayout rowLayout;
				
				public TeamViewHolder(View view) {
					super(view);
					this.teamNameText = (TextView)view.findViewById(R.id.TextView_admin_team_name);
					this.thumbnailView = (ImageView)view.findViewById(R.id.imageView_team_thumnail);
					this.loadingProgress = (ProgressBar)view.findViewById(R.id.ProgressBar_image_load);
					this.selectCheckBox = (CheckBox)view.findViewById(R.id.CheckBox_select_admin_team);
					this.rowLayout = (RelativeLayout)view.findViewById(R.id.RelativeLayout_admin_team_name);
				}
			}
			
			private ArrayList<Team> filteredTeams;
			public ArrayList<Team> teams;
			private TeamDetailFragment fragment;
			private int memberType;
			
			public TeamSelectionAdapter(TeamDetailFragment fragment, ArrayList<Team> teams) {
				// Copies the list but not the Team objects, so selection flags set here are seen
				// by anyone else holding the same teams.
				this.teams = new ArrayList<Team>(teams);
				this.filteredTeams = new ArrayList<Team>();
				this.fragment = fragment;
				// Reads fragment.selectAllCheckBox, so the fragment field must be assigned first
				// and the checkbox must exist before this adapter is built.
				updateSelectAllCheckBox();
				filterTeams(null);
			}
			
			private void updateSelectAllCheckBox() {
				int totalTeams = teams.size();
				int countSelected = 0;
				for (Team team : teams) {
					if (team == null) {
						continue;
					}
					if (team.isSelected) {
						countSelected++;
					}
				}
				
				// An empty list leaves the box unchecked even though 0 equals 0; null entries
				// count toward the total but never as selected, so any null keeps it unchecked.
				if (countSelected == 0 || countSelected != totalTeams) {
					fragment.selectAllCheckBox.setChecked(false);
				} else {
					fragment.selectAllCheckBox.setChecked(true);
				}
			}
			
			public void selectAll() {
				if (teams == null) {
					return;
				}
				for (Team team : teams) {
					if (team != null) {
						team.isSelected = true;
					}
				}
				// Also drops any active query, so every team is shown after select-all.
				filterTeams(null);
				notifyDataSetChanged();
			}
			
			public void deselectAll() {
				if (teams == null) {
					return;
				}
				for (Team team : teams) {
					if (team != null) {
						team.isSelected = false;
					}
				}
				notifyDataSetChanged();
			}

			@Override
			public int getItemCount() {
				return (filteredTeams == null ? 0 : filteredTeams.size());
			}
			
			/* Keeps the teams whose name has a word suffix starting with the query,
			 * ignoring case. An empty query shows all teams.
			 */
			public void filterTeams(String query) {
				filteredTeams.clear();
				if (teams == null) {
					filteredTeams = new ArrayList<Team>();
					notifyDataSetChanged();
					return;
				}
				// An empty query keeps null entries and unnamed teams; a non-empty query skips
				// them.
				if (TextUtils.isEmpty(query)) {
					filteredTeams.addAll(teams);
					notifyDataSetChanged();
					return;
				}
				ArrayList<Team> filtered = new ArrayList<Team>();
				for (Team team : teams) {
					if (team == null || TextUtils.isEmpty(team.name)) {
						continue;
					}
					// The name is split on single spaces; each string from buildSuffixes is
					// upper-cased in the default locale and compared with the upper-cased query.
					for (String suffix : UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(team.name.split(" "))))) {
						suffix = suffix.toUpperCase(Locale.getDefault());
						if (suffix.startsWith(query.toUpperCase(Locale.getDefault()))) {
							filtered.add(team);
							// Stop at the first match so a team is added only once.
							break;
						}
					}
				}
				filteredTeams = filtered;
				notifyDataSetChanged();
			}
			
			void launchRoster() {
				Logger.logLine("TeamDetailFragment", "launchRosterScreen()");
				ArrayList<String> selectedTeams = new ArrayList<String>();
				// Walks all teams, not only the filtered ones, so selections hidden by a query are
				// still sent.
				for (Team team : teams) {
					if (team.isSelected) {
						selectedTeams.add(team.teamId);
					}
				}
				// With nothing selected, dialog 1 is shown and no activity starts.
				if (selectedTeams.isEmpty()) {
					Bundle arguments = new Bundle(2);
					arguments.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
					arguments.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(R.string.no_team_found));
					fragment.showCustomDialog3(1, arguments);
					return;
				}
				// Ids are sent as one comma-joined string, for example "12,40".
				String tids = TextUtils.join(",", selectedTeams.toArray(new String[selectedTeams.size()]));
				
				Intent intent = new Intent(fragment.getActivity(), TeamRoasterActivity.class);
				intent.putExtra("TeamRoasterActivity#TEAM_CODE", fragment.teamCode);
				intent.putExtra("TeamRoasterActivity#TEAM_IDS", tids);
				intent.putExtra("TeamRoasterActivity#TEAM_NAME", fragment.teamName);
				intent.putExtra("TeamRoasterActivity#TEAM_TYPE", fragment.teamType);
				intent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", fragment.teamCategory);
				// Stays 0 unless setMemberType was called before launch.
				intent.putExtra("TeamRoasterActivity#MEMBER_TYPE", memberType);
				intent.putExtra("TeamRoasterActivity#IS_ADMIN", fragment.isAdmin);
				fragment.startActivity(intent);
			}

			@Override
			public void onBindViewHolder(TeamViewHolder holder, int position) {
				
				final Team team = filteredTeams.get(position);
				
				if (team != null) {
					final TeamViewHolder holder2 = holder;
					holder2.teamNameText.setText(team.name);
					
					// Set both ways because recycled holders keep the previous row's check state.
					if (team.isSelected) {
						holder2.selectCheckBox.setChecked(true);
					} else {
						holder2.selectCheckBox.setChecked(false);
					}	
					
					// Replaced on every bind so the captured team matches the row now shown.
					holder2.rowLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Toggles from the checkbox's state, which the bind above synced with
							// team.isSelected.
							if(!holder2.selectCheckBox.isChecked())
							{
								team.isSelected = true;
								holder2.selectCheckBox.setChecked(true);
							}
							else
							{
								team.isSelected = false;
								holder2.selectCheckBox.setChecked(false);
							}
							updateSelectAllCheckBox();
						}
					});
				
					
					final ProgressBar progress = holder.loadingProgress;
					
					final ImageViewAware imageViewAware = new ImageViewAware(holder.thumbnailView, false);
					fragment.getImageLoader().displayImage(team.thumbnail, imageViewAware, 
							fragment.getDisplayOptions(false, false), 
									new ImageFailListener(fragment.getActivity(), imageViewAware) {
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Image callbacks can arrive after the fragment is detached, so the UI
							// is only touched while it is added.
							if (view == null || view.getContext() == null || fragment == null || !fragment.isAdded()) {
								return;
							}
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// The parent handler runs first, even if the fragment is gone.
							super.onLoadingFailed(imageUri, view, failReason);
							if (view == null || view.getContext() == null || fragment == null || !fragment.isAdded()) {
								return;
							}
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void d(String imageUri, View view) {
							super.d(imageUri, view);
							if (view == null || view.getContext() == null || fragment == null || !fragment.isAdded()) {
								return;
							}
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
					});
				}
			}

			@Override
			public TeamViewHolder onCreateViewHolder(ViewGroup parent,
					int viewType) {
				Context context = parent.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.row_for_team_list_selection,parent,false);
				TeamViewHolder holder = new TeamViewHolder(view);
				return holder;
			}
			
			public void setMemberType(int memberType) {
				this.memberType = memberType;
			}
		}
	}
