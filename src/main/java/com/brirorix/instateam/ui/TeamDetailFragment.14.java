package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.phone.TeamRoasterActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Locale;

public class TeamDetailFragment extends BaseFragment {

	private static final String TAG = "TeamDetailFragment";

	/**
	 * Bundle keys for the title and message passed to showCustomDialog3.
	 */
	private static final String DIALOG_TITLE = "TeamDetailFragment#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "TeamDetailFragment#DIALOG_MESSAGE";

	private TextView filterLabel;
	private View emptyView;
	String teamId;
	String teamCode;
	String teamName;
	private String bigImageUrl;
	private String paymentRecipient;
	String teamType;
	String teamCategory;
	private String searchQuery;
	private String teamInfoUrl;
	private String extraText;
	private int adminCount;
	private int activeMembers;
	private int inactiveMembers;
	private int followerCount;
	int privileges;
	/**
	 * Used by callbacks for isAdded() checks, resources and role flags. It must be set before rows
	 * are bound or updateAdmin runs.
	 */
	TeamDetailFragment fragment;
	boolean isAdmin;
	private MemberRemover memberRemover;
	private boolean isMember;
	private ImageLoader imageLoader;
	private boolean hideDetails;
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions thumbnailOptions;
	private DisplayImageOptions avatarOptions;
	private UiHandler handler;
	private RosterAdapter adapter;
	private boolean headerUpdatesPaused;
	private UserProfile userProfile;
	private PersonWrapper personWrapper;
	private boolean isFollower;
	private MemberAdapter memberAdapter;
	private boolean isMemberOnlyTeam;
	private NpaLinearLayoutManager layoutManager;
	private TeamDetailResponse teamDetailResponse;
	private MemberListAdapter memberListAdapter;
	private Person selectedPerson;
	private Person currentPerson;
	private ArrayList<Integer> selectedFilters;
	AlertDialog dialog;
	private View rootView;

	/**
	 * One roster entry: the team card, a person with a display name, or a section header with a
	 * count. groupIndex and childIndex start at -1.
	 */
	class DetailItem {
		boolean hasRoster;
		int groupIndex = -1;
		int childIndex = -1;

		Team team;
		String header;
		Person person;
		String displayName;
		int count;

		DetailItem(Team team) {
			this.team = team;
		}

		DetailItem(Person person, String displayName) {
			this.displayName = displayName;
			this.person = person;
		}

		/**
		 * displayName is set to the header so getTitle works for headers as well.
		 */
		DetailItem(String header, boolean hasRoster, int count) {
			this.header = header;
			this.hasRoster = hasRoster;
			this.count = count;
			this.displayName = header;
		}
	}

	/**
	 * A Person built from an existing one, with an extra label.
	 */
	private class LabeledPerson extends Person {
		String label;
		LabeledPerson(Person person, String label) {
			super(person);
			this.label = label;
		}
	}

	/**
	 * Single adapter for the team card, section headers and person rows, driven by one list of
	 * DetailItem.
	 */
	class RosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private class HeaderViewHolder extends RecyclerView.ViewHolder {
			TextView titleText;
			ImageView plusIcon;
			View topBlank;

			HeaderViewHolder(View view) {
				super(view);
				titleText = (TextView) view.findViewById(R.id.text_view_title);
				plusIcon = (ImageView) view.findViewById(R.id.ImageView_plus);
				topBlank = view.findViewById(R.id.View_top_blank);
			}
		}

		private ArrayList<DetailItem> items;

		RosterAdapter(ArrayList<DetailItem> items) {
			this.items = items;
		}

		/**
		 * Guards a null list or a null element but not the index. An out-of-range pos still
		 * throws.
		 */
		DetailItem getItem(int pos) {
			return items != null && items.get(pos) != null ? items.get(pos) : null;
		}

		/**
		 * Returns "" rather than null when the list or element is missing. A header item's
		 * displayName equals its header text.
		 */
		String getTitle(int pos) {
			return items != null && items.get(pos) != null ? items.get(pos).displayName : "";
		}

		void setItems(ArrayList<DetailItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public int getItemViewType(int position) {
			// View types are 0 for a team item, 2 for a non-empty header and 1 for everything
			// else, which are person rows. The team check comes first, so an item with both team
			// and header set is type 0. onBindViewHolder picks its branch by holder class, which
			// must match the type given here for the same position.
			DetailItem item = items.get(position);
			if(item.team != null) {
				return 0;
			} else if (! TextUtils.isEmpty(item.header)) {
				return 2;
			} else {
				return 1;
			}
		}

		/**
		 * Positions past the end of the list are ignored. When the changed person is the current
		 * user, the fragment's own flags are updated as well. The full rebind then lets the team
		 * card redraw its admin icon, options and dues with the new role.
		 */
		void updateAdmin(int pos, boolean admin) {
			if(this.items == null || this.items.size()-1 < pos) {
				return;
			}

			Person person = this.items.get(pos).person;
			if(person != null) {
				person.admin = admin;
				if(person.isMemberIsYou()) {
					Logger.logMessage(TAG, "Person is current user, Update Ui");
					fragment.isAdmin = admin;
					fragment.hideDetails = false;
					fragment.isMember = true;
				}
			}

			// A full refresh rather than a single-item change, because the team card and every
			// person row read isAdmin, isMember and hideDetails.
			notifyDataSetChanged();
		}

		@Override
		@SuppressLint("NewApi")
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			final DetailItem item = items.get(position);
			// Runs for every bound row, before the holder is filled.
			updateStickyHeader2();

			if(holder instanceof TeamInfoViewHolder) {
				final Team team = item.team;
				final TeamInfoViewHolder v = (TeamInfoViewHolder) holder;

				v.teamName.setText(team.name);

				if(TextUtils.isEmpty(team.clubName)) {
					v.sportName.setText(team.sport);
				}else {
					v.sportName.setText(team.sport + "  ("+team.clubName+")");
				}
				v.teamCode.setText(team.code);

				// Admins and holders of privilege 8192 get the admin icon. The SMS icon appears
				// only when the team has SMS details.
				if (isAdmin || Person.hasPrivilege(privileges, 8192)) {

					v.adminIcon.setVisibility(View.VISIBLE);
					v.adminIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String email;
							// Non-admins reach this only through privilege 8192. The category is
							// matched without regard to case against "Sport" and "School". Any
							// other or empty category uses the organizer wording.
							if (!isAdmin && !TextUtils.isEmpty(team.teamCategory)) {
								// YOu are Coach of ----- team
								if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
									email = getResources().getString(R.string.coach);
								} else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
									email = getResources().getString(R.string.teacher);
								} else {
									email = getResources().getString(R.string.an_organizer);
								}
							} else {
								email = getResources().getString(R.string.an_organizer);
							}

							Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							// Admins get a fixed message. Everyone else gets you_are_x_of_team
							// with the role word from above filled into its format argument.
							bundle.putString(DIALOG_MESSAGE, isAdmin ? getResources().getString(R.string.you_are_admin) : String.format(getResources().getString(R.string.you_are_x_of_team), email));
							showCustomDialog3(1, bundle);
						}
					});


					if(team.smsDetails != null) {
						v.smsIcon.setVisibility(View.VISIBLE);
						v.smsIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String message = String.format(getString(R.string.x_sms_remaining), team.smsDetails.remaining);
								Bundle bundle = new Bundle(2);
								bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
								bundle.putString(DIALOG_MESSAGE, message);
								showCustomDialog3(1, bundle);
							}
						});
					}else {
						v.smsIcon.setVisibility(View.GONE);
					}
				}else {
					v.adminIcon.setVisibility(View.GONE);
					v.smsIcon.setVisibility(View.GONE);
				}

				if(isMember) {
					v.countContainer.setVisibility(View.VISIBLE);
					v.memberCountContainer.setVisibility(View.VISIBLE);
					v.unregisteredCountContainer.setVisibility(View.VISIBLE);
					v.adminCountContainer.setVisibility(View.VISIBLE);
					v.adminCountText.setText(UiUtils.formatCompactCount(adminCount));
					v.memberCountText.setText(UiUtils.formatCompactCount(activeMembers));
					v.unregisteredCountText.setText(UiUtils.formatCompactCount(inactiveMembers));

					v.followersCountContainer.setVisibility(followerCount > 0 ? View.VISIBLE : View.GONE);
					v.followersCountText.setText(UiUtils.formatCompactCount(followerCount));

					//Events for only this team filter
					v.teamEventsOptionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Gson returns null for a null string. No stored filter therefore
							// opens the event list directly, the same as an empty filter does.
							// Dialog 125 is shown only when other filters are on besides the team
							// filter.
							String jsonString = PreferenceStore.getScheduleFilterJson();
							EventFilter eventFilter = ((new Gson()).fromJson(jsonString, EventFilter.class));
							if(eventFilter != null && ! eventFilter.isEmpty()) {
								if (eventFilter.isOnlyTeamFilterSelected()) {
									openEventListScreen2();
								} else {
									Bundle bundle = new Bundle(2);
									bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
									bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.filter_is_ON_want_to_reset_filter));
									showCustomDialog3(125, bundle);
								}
							}else {
								openEventListScreen2();
							}
						}
					});
					v.teamEventsOptionText.setVisibility(View.VISIBLE);

				}else {
					v.teamEventsOptionText.setVisibility(View.GONE);
					// Without membership, the count area shows only followers, and only when there
					// are any.
					if(followerCount > 0) {
						v.countContainer.setVisibility(View.GONE);
						v.memberCountContainer.setVisibility(View.GONE);
						v.unregisteredCountContainer.setVisibility(View.GONE);
						v.adminCountContainer.setVisibility(View.VISIBLE);
						v.followersCountText.setText(UiUtils.formatCompactCount(followerCount));
						v.followersCountContainer.setVisibility(View.VISIBLE);
					}else {
						v.adminCountContainer.setVisibility(View.GONE);
					}
				}

				final ProgressBar progressBar = v.imageLoadProgress;
				ImageViewAware viewAware = new ImageViewAware(v.teamImage, false);
				getImageLoader().displayImage(team.imageUrl, viewAware, getDisplayOptions(false, false),
						new ImageFailListener(getActivity(), viewAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Image callbacks can arrive after the fragment is detached or the
								// view has lost its context. In that case the progress bar is left
								// alone. All three callbacks end with the same guard.
								if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
									//ignore, not safe to call
								}else if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);

								if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
									//ignore, not safe to call
								}else if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}

							@Override
							public void d(String imageUri, View view) {
								super.d(imageUri, view);

								if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
									//ignore, not safe to call
								}else if(progressBar != null)
									progressBar.setVisibility(View.GONE);
							}
						});

				if(isMember) {
					v.optionsText.setVisibility(View.VISIBLE);
					v.optionsText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showTeamActions2();
						}
					});

					// emptyView and filterLabel belong to the fragment, not to this holder.
					// Binding the team card is what sets their visibility and the filter label's
					// state.
					emptyView.setVisibility(View.VISIBLE);
					filterLabel.setVisibility(View.VISIBLE);

					// The same off/on styling is repeated in the apply and reset handlers below.
					// Keep the three copies in step.
					if(selectedFilters == null || selectedFilters.isEmpty()) {
						filterLabel.setText(R.string.filter_off);
						filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
						filterLabel.setTypeface(Typeface.DEFAULT);
						filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);

					}else {
						filterLabel.setText(R.string.filter_on);
						filterLabel.setTextColor(fragment.getResources().getColor(R.color.theme_color));
						filterLabel.setTypeface(Typeface.DEFAULT_BOLD);
						filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter, 0, 0);

					}

					filterLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.logLine(TAG, "Show member list filter options");

							Resources res = getResources();

							// selectedFilters stores positions in this array, not labels.
							// Member-only teams have no parent_registered entry, so
							// dues_and_payments is index 3 here and index 4 in the longer list.
							// Keep both arrays in the same order, or saved filters will point at
							// the wrong option.
							String[] filterOptions;
							if(isMemberOnlyTeam) {
								filterOptions = new String[]{res.getString(R.string.admin),
										res.getString(R.string.registered), res.getString(R.string.unregistered),
										res.getString(R.string.dues_and_payments)};
							}else {
								filterOptions = new String[]{res.getString(R.string.admin),
										res.getString(R.string.registered), res.getString(R.string.unregistered),
										res.getString(R.string.parent_registered), res.getString(R.string.dues_and_payments)};
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.filter_members_by);

							final ArrayList<Integer> checkedItems = new ArrayList<>();
							// A null array shows every option unticked. selectedFilters is created
							// here when it was null, so the apply and reset handlers can always
							// call clear() on it.
							boolean[] checkedPositions = null;
							if(selectedFilters != null) {
								checkedPositions = new boolean[filterOptions.length];

								if(selectedFilters.size() > 0) {

									// Only indexes below filterOptions.length are restored. A
									// saved index 4 against the four-option list is neither ticked
									// nor copied into checkedItems, so pressing apply drops it.
									for (int i = 0; i < filterOptions.length; i++) {
										if(selectedFilters.contains(i)) {
											checkedPositions[i] = true;
											checkedItems.add(i);
										}
									}
								}
							}else {
								selectedFilters = new ArrayList<>();
							}

							builder.setMultiChoiceItems(filterOptions, checkedPositions,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int item,
															boolean which) {
											// checkedItems tracks the ticks only while the dialog
											// is open. selectedFilters changes only when apply or
											// reset is pressed, so dismissing the dialog keeps the
											// old filter.
											if (which) {
												checkedItems.add(item);
											} else if (checkedItems.contains(item)) {
												// Removes by value. remove(int) would instead drop
												// whatever sits at that index in checkedItems, so
												// unticking option 2 from [0, 2] must pass
												// Integer.valueOf(2), not 2.
												checkedItems.remove(Integer.valueOf(item));
											}
										}
									}).setPositiveButton(res.getString(R.string.apply_filter), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int item) {
									dialog.dismiss();
									// selectedFilters is rebuilt from checkedItems in tick order,
									// not index order. Ticking 3 then 0 stores [3, 0].
									selectedFilters.clear();

									for (int i = 0; i < checkedItems.size(); i++) {
										selectedFilters.add(checkedItems.get(i));
									}

									if(selectedFilters.isEmpty()) {
										filterLabel.setText(R.string.filter_off);
										filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
										filterLabel.setTypeface(Typeface.DEFAULT);
										filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);

									}else {
										filterLabel.setText(R.string.filter_on);
										filterLabel.setTextColor(fragment.getResources().getColor(R.color.theme_color));
										filterLabel.setTypeface(Typeface.DEFAULT_BOLD);
										filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter, 0, 0);
									}

									// The member list is redrawn only once both handler and
									// personWrapper exist. headerUpdatesPaused chooses the grid
									// renderer, and the second argument is true whenever a search
									// query is active.
									if(handler != null && personWrapper != null) {
										if(fragment.headerUpdatesPaused) {
											renderTeamMembersGrid2(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));

										}else
											renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
									}
								}
							}).setNegativeButton(res.getString(R.string.reset_filter), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int item) {
									dialog.dismiss();
									selectedFilters.clear();
									filterLabel.setText(R.string.filter_off);
									filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
									filterLabel.setTypeface(Typeface.DEFAULT);
									filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);
									if(handler != null && personWrapper != null) {
										if(fragment.headerUpdatesPaused) {
											renderTeamMembersGrid2(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));

										}else
											renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
									}
								}
							});

							// The previous dialog is dismissed before the field is overwritten.
							// The field then always refers to the dialog the button handlers
							// dismiss.
							if(dialog != null) {
								dialog.dismiss();
							}

							dialog = builder.create();
							dialog.setCanceledOnTouchOutside(true);

							dialog.show(); // show the Dialog
						}
					});

				}else if(isFollower) {
					emptyView.setVisibility(View.VISIBLE);

					filterLabel.setVisibility(View.GONE);

					v.optionsText.setVisibility(View.VISIBLE);
					v.optionsText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showTeamActions2();
						}
					});

					//Events for only this team filter
					v.teamEventsOptionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// An empty stored string opens the list directly. Unlike the member
							// branch, a stored filter that parses but reports isEmpty() leads to
							// the dialog, because only isOnlyTeamFilterSelected() is tested.
							if(TextUtils.isEmpty(PreferenceStore.getScheduleFilterJson())) {
								openEventListScreen2();
							}else {
								String jsonString = PreferenceStore.getScheduleFilterJson();
								EventFilter eventFilter = ((new Gson()).fromJson(jsonString, EventFilter.class));
								if(eventFilter != null && eventFilter.isOnlyTeamFilterSelected()) {
									openEventListScreen2();
								}else {
									Bundle bundle = new Bundle(2);
									bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
									bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.filter_is_ON_want_to_reset_filter));
									showCustomDialog3(125, bundle);
								}
							}
						}
					});

					v.teamEventsOptionText.setVisibility(View.VISIBLE);
				}else {
					emptyView.setVisibility(View.GONE);
					v.optionsText.setVisibility(View.GONE);
					v.teamEventsOptionText.setVisibility(View.GONE);

					filterLabel.setVisibility(View.GONE);
				}

				// The card opens the team editor only for admins or holders of privilege 8192. No
				// listener is removed otherwise.
				if (isAdmin || Person.hasPrivilege(privileges, 8192)) {
					v.rootView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editTeamDetails();
						}
					});
				}

				// Kept on the fragment at bind time. The image tap reads bigImageUrl when clicked,
				// so it opens the most recently bound team's image.
				paymentRecipient = team.paypalId;
				bigImageUrl = team.bigImageUrl;
				teamInfoUrl = team.url;

				v.teamImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UiUtils.showFullImageScreen2(getActivity(), bigImageUrl);
					}
				});

				// An active subscription takes precedence over a trial pack when both are set.
				if(team.hasActiveSubscriptions) {
					v.subscriptionStatusText.setText(R.string.subscription_gold);
					v.subscriptionStatusText.setVisibility(View.VISIBLE);
				}else if(team.hasActiveTrialPack) {
					v.subscriptionStatusText.setText(R.string.subscription_gold_trial);
					v.subscriptionStatusText.setVisibility(View.VISIBLE);
				}else {
					v.subscriptionStatusText.setVisibility(View.GONE);
				}

				//Due And payments ...

				if (currentPerson != null && !currentPerson.isInactive() && !isFollower && isMember
						&& currentPerson.isMemberIsYou()) {
					// Render payment and dues

					if(currentPerson.isParent()) {

						if (currentPerson.dueAmount > 0 || currentPerson.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.my_payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

							v.paymentDuesText.setVisibility(View.VISIBLE);
						} else {
							// Only the sign of the child amount matters. With dueAmount 0 and
							// childCredit -15 the badge shows credit. With dueAmount -5 and
							// childCredit 10 it shows due, because any child due is tested before
							// any credit. Both at 0 with no subscription due hides the badge.
							double childCredit = currentPerson.anyChildHasPaymentDues(getActivity());
							if (childCredit > 0 || currentPerson.subscriptionDue) {
								//Team fees due
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
								v.paymentDuesText.setText(R.string.my_payment_due);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

								v.paymentDuesText.setVisibility(View.VISIBLE);

							} else if (childCredit < 0 || currentPerson.dueAmount < 0) {
								//Team fees credit
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
								v.paymentDuesText.setText(R.string.credit);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

								v.paymentDuesText.setVisibility(View.VISIBLE);
							} else {
								v.paymentDuesText.setVisibility(View.GONE);
							}
						}

					}else {
						if (currentPerson.dueAmount > 0 || currentPerson.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.my_payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

							v.paymentDuesText.setVisibility(View.VISIBLE);

						} else if (currentPerson.dueAmount < 0) {
							//Team fees credit
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
							v.paymentDuesText.setText(R.string.credit);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

							v.paymentDuesText.setVisibility(View.VISIBLE);
						} else {
							v.paymentDuesText.setVisibility(View.GONE);
						}
					}

					v.paymentDuesText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showDuesAndPayments(currentPerson);
						}
					});

					if (currentPerson.itemsPending) {
						v.itemDueText.setVisibility(View.VISIBLE);

						v.itemDueText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showTrackItems(currentPerson);
							}
						});
					} else {
						v.itemDueText.setVisibility(View.GONE);
					}

					// The separator shows only when at least one of the two badges above is
					// visible.
					if(v.itemDueText.getVisibility() == View.VISIBLE || v.paymentDuesText.getVisibility() == View.VISIBLE) {
						v.separatorLine7.setVisibility(View.VISIBLE);
					}else {
						v.separatorLine7.setVisibility(View.GONE);
					}
				}else {
					// Only logged. The header's dues views are not changed on this path.
					Logger.logLine(TAG, "onBindView() : person dues info missing");
				}

			}else if(holder instanceof HeaderViewHolder) {
				final HeaderViewHolder v = (HeaderViewHolder) holder;
				v.titleText.setText(item.header);
				v.topBlank.setVisibility(View.VISIBLE);

				if(item.hasRoster) {
					v.plusIcon.setVisibility(View.VISIBLE);
					v.plusIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent detailIntent = new Intent(getActivity(), TeamRoasterActivity.class);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_CODE", teamCode);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_IDS", teamId);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_NAME", teamName);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_TYPE", teamType);
							detailIntent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", teamCategory);

							// The header's count is sent as the member type for the roster screen.
							detailIntent.putExtra("TeamRoasterActivity#MEMBER_TYPE", item.count);
							detailIntent.putExtra("TeamRoasterActivity#IS_ADMIN", isAdmin);

							startActivity(detailIntent);
						}
					});

				}else {
					v.plusIcon.setVisibility(View.GONE);
				}
			}else if(holder instanceof PersonViewHolder) {
				final PersonViewHolder v = (PersonViewHolder) holder;
				final Person person = item.person;
				final boolean isYou = person.isMemberIsYou();
				// Copies the row's name and image fields into the profile object from
				// PreferenceStore. This method does not store the object back.
				if(isYou) {
					userProfile = ((PreferenceStore.getUserProfile()));

					userProfile.firstName = person.firstName;
					userProfile.lastName = person.lastName;
					userProfile.profileBigUrl = person.bigImage;
					userProfile.profileThumbnailUrl = person.thumbnail;
					userProfile.noImage = person.noImage;
				}

				v.personName.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
				// Reset on each bind because holders are recycled. The no-image branch turns it
				// back on.
				v.initialsText.setVisibility(View.GONE);
				if (person.blocked) {
					v.messagingBlockedIcon.setVisibility(View.VISIBLE);
				} else {
					v.messagingBlockedIcon.setVisibility(View.GONE);
				}

				v.rootView.setOnClickListener(new MemberClickListener(this, person, position));

				final ProgressBar progressBar = v.imageLoadProgress;

				if(person.noImage) {
					v.initialsText.setVisibility(View.VISIBLE);
					v.initialsText.setText(person.getInitialNameLetters());

					// A 64 dp square drawable, coloured from the first and last names.
					int px = UiUtils.dpToPixels(64.0F);
					InitialsDrawable drawable = new InitialsDrawable(px,
							px,
							AvatarColors.getColorForNames(person.firstName, person.lastName),
							Color.LTGRAY, 1.0F);

					v.personImage.setImageDrawable(drawable);
					// Cleared so a recycled holder does not keep a listener that opens an earlier
					// person's full image.
					v.personImage.setOnClickListener(null);

					progressBar.setVisibility(View.GONE);
				}else {
					ImageViewAware viewAware = new ImageViewAware(v.personImage, false);
					getImageLoader().displayImage(person.thumbnail, viewAware, getDisplayOptions(true,
							true),
							new ImageFailListener(getActivity(), viewAware) {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
										//ignore, not safe to call
									}else if(progressBar != null)
										progressBar.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);

									if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
										//ignore, not safe to call
									}else if(progressBar != null)
										progressBar.setVisibility(View.GONE);
								}

								@Override
								public void d(String imageUri, View view) {
									super.d(imageUri, view);

									if (view == null || view.getContext() == null || (fragment == null) || ! fragment.isAdded()) {
										//ignore, not safe to call
									}else if(progressBar != null)
										progressBar.setVisibility(View.GONE);
								}
							});

					v.personImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Non-members can tap the avatar, but nothing opens for them.
							if(isMember) {
								UiUtils.showFullImageScreen2(getActivity(), person.bigImage);
							}
						}
					});
				}

				// Hidden for every person row up front, since holders are recycled. The branches
				// below only need to show it.
				v.relativeNamesText.setVisibility(View.GONE);

				// The dues badge is shown to a member who is not a follower and whose details are
				// not hidden. The row must be the user's own, a child of the user, or the user
				// must hold privilege 8192. The badge is made visible first, and only the
				// zero-balance branches hide it again.
				if(! isFollower && (isMember && ! hideDetails) && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
					v.paymentDuesText.setVisibility(View.VISIBLE);

					if(person.isParent()) {

						if (person.dueAmount > 0 || person.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

						} else {
							double childDue = person.anyChildHasPaymentDues(getActivity());
							if (childDue > 0 || person.subscriptionDue) {
								//Team fees due
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
								v.paymentDuesText.setText(R.string.payment_due);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

							} else if (childDue < 0 || person.dueAmount < 0) {
								//Team fees credit
								v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
								v.paymentDuesText.setText(R.string.credit);
								v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

							} else {
								v.paymentDuesText.setVisibility(View.GONE);
							}
						}
					}else {
						if (person.dueAmount > 0 || person.subscriptionDue) {
							//Team fees due
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(R.color.red_cross_color));
							v.paymentDuesText.setText(R.string.payment_due);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));

						} else if (person.dueAmount < 0) {
							//Team fees credit
							v.paymentDuesText.setTextColor(fragment.getResources().getColor(android.R.color.holo_green_dark));
							v.paymentDuesText.setText(R.string.credit);
							v.paymentDuesText.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));

						} else {
							v.paymentDuesText.setVisibility(View.GONE);
						}
					}

					v.paymentDuesText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showDuesAndPayments(person);
						}
					});

				}else
					v.paymentDuesText.setVisibility(View.GONE);

				// The items badge uses the same audience as the dues badge, but skips inactive
				// people and does not check hideDetails.
				if ((!person.isInactive() && person.itemsPending) && ! isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
					v.itemDueText.setVisibility(View.VISIBLE);

					v.itemDueText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showTrackItems(person);
						}
					});
				}else
					v.itemDueText.setVisibility(View.GONE);

				// Options are computed once at bind time for the overflow icon. The long-press
				// handlers compute them again when pressed.
				final ArrayList<String> options;
				if(person.isParent()) {
					options = getParentOptions2(person, isYou, position);
				}else {
					options = getMemberOptions2(person, isYou, position);
				}

				if(options != null && ! options.isEmpty()) {
					v.overflowIcon.setVisibility(View.VISIBLE);

					v.overflowIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(person.isParent()) {
								showParentOptions2(options, person, position);
							}else {
								showMemberOptions2(options, person, position);
							}
						}
					});
				}else {
					// INVISIBLE rather than GONE keeps the icon's space, so row layouts line up
					// whether or not options exist.
					v.overflowIcon.setVisibility(View.INVISIBLE);
				}

				if(TextUtils.isEmpty(person.role) || hideDetails) {
					v.playerRoleText.setVisibility(View.GONE);
				}else {
					v.playerRoleText.setText(person.role);
					v.playerRoleText.setVisibility(View.VISIBLE);
				}

				if(person.isParent()) {
					// View.setAlpha(float) exists only from Honeycomb on. Older devices use
					// ImageView.setAlpha(int) on a 0 to 255 scale, so 1.0f pairs with 255 and 0.4f
					// pairs with 102 (102 / 255 = 0.4).
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						v.personImage.setAlpha(1.0f);
					}else {
						v.personImage.setAlpha(255);
					}
					v.personName.setTextColor(fragment.getResources().getColor(android.R.color.black));
					v.adminLabel.setTextColor(fragment.getResources().getColor(R.color.color_disable));

					v.relativeNamesText.setText(null);
					v.relativeNamesText.setVisibility(View.GONE);

					if(personWrapper != null && isMember && ! hideDetails && ! isFollower) {
						ArrayList<Person> childs = personWrapper.getChilds(person.memberId);
						if (childs != null && ! childs.isEmpty()) {

							int len = childs.size();
							// Builds "(A, B)" for two children and "(A)" for one. The builder
							// argument is only an initial capacity. The plural label is chosen
							// when len > 1.
							StringBuilder childsName = new StringBuilder(len);

							if(len > 0)
								childsName.append("(");

							for (int i = 0; i < len; ++i) {
								childsName.append(childs.get(i).getFullName());

								if (i == len - 1) {
									childsName.append(")");
								} else
									childsName.append(", ");
							}

							if (!TextUtils.isEmpty(childsName.toString())) {
								v.relativeNamesText.setVisibility(View.VISIBLE);
								if (len > 1)
									v.relativeNamesText.setText(String.format(getResources().getString(R.string.childs_name_label), childsName.toString()));
								else
									v.relativeNamesText.setText(String.format(getResources().getString(R.string.child_name_label), childsName.toString()));
							} else {
								v.relativeNamesText.setText(null);
								v.relativeNamesText.setVisibility(View.GONE);
							}
						}
					}

					// Parent rows never show a jersey number. For them notRegisteredText is reused
					// to show the admin badge when the parent is unregistered.
					v.notRegisteredText.setVisibility(View.GONE);
					v.jerseyNumberText.setVisibility(View.GONE);
					if(isAdmin) {
						Logger.logMessage(TAG, "I am Admin");
						if(person.isRegistered()) {
							Logger.logMessage(TAG, "I am Admin: Parent is registered "+person.firstName);
							if(person.admin) {
								Logger.logMessage(TAG, "I am Admin: Parent is registered: Is admin "+person.firstName);
								v.adminLabel.setVisibility(View.VISIBLE);
								v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
								v.adminLabel.setCompoundDrawablePadding(8);
							}else {
								Logger.logMessage(TAG, "I am Admin: Parent is registered: Is member "+person.firstName);
								v.adminLabel.setVisibility(View.GONE);
								v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								v.adminLabel.setCompoundDrawablePadding(0);
							}
						}else {
							Logger.logMessage(TAG, "I am Admin: Parent is Un registered "+person.firstName);
							if(person.admin) {
								Logger.logMessage(TAG, "I am Admin: Parent is Un registered: Is admin");
								v.notRegisteredText.setText(R.string.admin);
								v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
								v.notRegisteredText.setVisibility(View.VISIBLE);
								v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
								v.notRegisteredText.setCompoundDrawablePadding(8);
							}else {
								Logger.logMessage(TAG, "I am Admin: Parent is Un registered");
								v.notRegisteredText.setVisibility(View.GONE);
								v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								v.notRegisteredText.setCompoundDrawablePadding(0);
							}
							v.adminLabel.setVisibility(View.GONE);
						}
					}else {
						if(isMember) {
							if(person.isRegistered()) {
								Logger.logMessage(TAG, "I am Member: Parent is registered");
								if(person.admin) {
									Logger.logMessage(TAG, "I am Member: Parent is registered: Is admin");
									v.adminLabel.setVisibility(View.VISIBLE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "I am Member: Parent is registered: Is member");
									v.adminLabel.setVisibility(View.GONE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(0);
								}
							}else {
								Logger.logMessage(TAG, "I am Member: Parent is Un registered");
								if(person.admin) {
									Logger.logMessage(TAG, "I am Member: Parent is Un registered: Is admin");
									v.notRegisteredText.setText(R.string.admin);
									v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
									v.notRegisteredText.setVisibility(View.VISIBLE);
									v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.notRegisteredText.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "I am Member: Parent is Un registered");
									v.notRegisteredText.setVisibility(View.GONE);
									v.notRegisteredText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.notRegisteredText.setCompoundDrawablePadding(0);
								}
								v.adminLabel.setVisibility(View.GONE);
							}
						}else {
							v.notRegisteredText.setVisibility(View.GONE);
							v.adminLabel.setVisibility(View.GONE);
						}
					}

					if(isMember) {

						v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								showParentOptions2(getParentOptions2(person, isYou, position), person, position);
								return true;
							}
						});
					}

				}else {
					// Past members are checked before inactive ones. Both get the disabled name
					// colour and a 0.4 alpha avatar, and both hide jersey, role and admin badge.
					if(person.isPastMember()) {
						v.personName.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setText(R.string.deleted);
						v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setVisibility(View.VISIBLE);
						v.jerseyNumberText.setVisibility(View.GONE);
						v.playerRoleText.setVisibility(View.GONE);

						v.adminLabel.setVisibility(View.GONE);

						v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								showMemberOptions2(getMemberOptions2(person, isYou, position), person, position);
								return true;
							}
						});

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							v.personImage.setAlpha(0.4f);
						}else {
							v.personImage.setAlpha(102);
						}
					}else if(person.isInactive()) {
						v.personName.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setText(R.string.inactive);
						v.notRegisteredText.setTextColor(fragment.getResources().getColor(R.color.color_disable));
						v.notRegisteredText.setVisibility(View.VISIBLE);
						v.jerseyNumberText.setVisibility(View.GONE);
						v.playerRoleText.setVisibility(View.GONE);
						v.adminLabel.setVisibility(View.GONE);

						v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								showMemberOptions2(getMemberOptions2(person, isYou, position), person, position);
								return true;
							}
						});

						// Inactive people with children list the children, and only for members.
						// Otherwise they list their parents, and that branch does not check
						// isMember.
						if(person.hasAnyChild()) {
							v.relativeNamesText.setText(null);
							v.relativeNamesText.setVisibility(View.GONE);
							if(personWrapper != null && isMember && ! hideDetails && ! isFollower) {
								ArrayList<Person> childs = personWrapper.getChilds(person.memberId);
								if (childs != null && ! childs.isEmpty()) {

									int len = childs.size();
									StringBuilder childsName = new StringBuilder(len);

									if(len > 0)
										childsName.append("(");

									for (int i = 0; i < len; i++) {
										childsName.append(childs.get(i).getFullName());

										if (i == len - 1) {
											childsName.append(")");
										} else
											childsName.append(", ");
									}

									if (!TextUtils.isEmpty(childsName.toString())) {
										v.relativeNamesText.setVisibility(View.VISIBLE);

										if (len > 1)
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.childs_name_label), childsName.toString()));
										else
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.child_name_label), childsName.toString()));

									} else {
										v.relativeNamesText.setText(null);
										v.relativeNamesText.setVisibility(View.GONE);
									}
								}
							}

						}else if(person.hasAnyParent()) {
							Logger.logMessage(TAG, "Show parent info for inactive member");
							v.relativeNamesText.setText(null);
							v.relativeNamesText.setVisibility(View.GONE);
							if(personWrapper != null && ! hideDetails && ! isFollower) {
								ArrayList<Person> parents =  personWrapper.getParents(person.memberId);

								if(parents != null && ! parents.isEmpty()) {
									int len = parents.size();
									StringBuilder parentsName = new StringBuilder(len);

									if(len > 0)
										parentsName.append("(");

									for (int i = 0; i < len; ++i) {

										parentsName.append(parents.get(i).getFullName());

										if (i == len - 1) {
											parentsName.append(")");
										} else
											parentsName.append(", ");
									}

									if (!TextUtils.isEmpty(parentsName.toString())) {
										v.relativeNamesText.setVisibility(View.VISIBLE);
										if (len > 1)
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.parents_name_label), parentsName.toString()));
										else
											v.relativeNamesText.setText(String.format(getResources().getString(R.string.parent_name_label), parentsName.toString()));

										v.relativeNamesText.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
									} else {
										v.relativeNamesText.setText(null);
										v.relativeNamesText.setVisibility(View.GONE);
									}
								}
							}
						}
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							v.personImage.setAlpha(0.4f);
						}else {
							v.personImage.setAlpha(102);
						}
					}else {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							v.personImage.setAlpha(1.0f);
						}else {
							v.personImage.setAlpha(255);
						}
						v.personName.setTextColor(fragment.getResources().getColor(android.R.color.black));

						v.notRegisteredText.setVisibility(View.GONE);

						// Coaches never show a jersey number. Others show it with a "#" prefix,
						// for example "#7", unless it is empty or details are hidden.
						if(person.isCoach() || TextUtils.isEmpty(person.jerseyNumber) || hideDetails) {
							v.jerseyNumberText.setVisibility(View.GONE);
						}else {
							v.jerseyNumberText.setText("#"+person.jerseyNumber);
							v.jerseyNumberText.setVisibility(View.VISIBLE);

						}
						if(isAdmin || isMember) {
							if(isAdmin) {
								Logger.logMessage(TAG, "I am Admin");
							}else if(isMember) {
								Logger.logMessage(TAG, "I am Member");
							}

							// notRegisteredText ends hidden for active non-parent rows whether or
							// not the person is registered.
							if(person.isRegistered()) {
								Logger.logMessage(TAG, "User is registered");
								v.notRegisteredText.setVisibility(View.GONE);
							}else {
								Logger.logMessage(TAG, "User is Un registered: Is member");
								v.notRegisteredText.setVisibility(View.GONE);
							}

							if(person.isCoach()) {
								Logger.logMessage(TAG, "User is coach");

								if(person.admin) {
									Logger.logMessage(TAG, "User is coach: Is admin");
									v.adminLabel.setVisibility(View.VISIBLE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "User is coach: Not admin");
									v.adminLabel.setVisibility(View.GONE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(0);
								}
							}else {
								if(person.admin) {
									Logger.logMessage(TAG, "User is admin");
									v.adminLabel.setVisibility(View.VISIBLE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_badge, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(8);
								}else {
									Logger.logMessage(TAG, "User is member");
									v.adminLabel.setVisibility(View.GONE);
									v.adminLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									v.adminLabel.setCompoundDrawablePadding(0);
								}


								if(person.hasAnyParent()) {
									Logger.logMessage(TAG, "Show parent info");

									if(personWrapper != null && ! hideDetails && ! isFollower) {
										ArrayList<Person> parents =  personWrapper.getParents(person.memberId);

										if(parents != null && ! parents.isEmpty()) {
											int len = parents.size();
											StringBuilder parentsName = new StringBuilder(len);

											if(len > 0)
												parentsName.append("(");

											for (int i = 0; i < len; ++i) {

												parentsName.append(parents.get(i).getFullName());

												if (i == len - 1) {
													parentsName.append(")");
												} else
													parentsName.append(", ");
											}

											if (!TextUtils.isEmpty(parentsName.toString())) {
												v.relativeNamesText.setVisibility(View.VISIBLE);
												if (len > 1)
													v.relativeNamesText.setText(String.format(getResources().getString(R.string.parents_name_label), parentsName.toString()));
												else
													v.relativeNamesText.setText(String.format(getResources().getString(R.string.parent_name_label), parentsName.toString()));

												v.relativeNamesText.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
											} else {
												v.relativeNamesText.setText(null);
												v.relativeNamesText.setVisibility(View.GONE);
											}
										}
									}

								}
							}
						}else {
							v.notRegisteredText.setVisibility(View.GONE);
							v.adminLabel.setVisibility(View.GONE);
						}

						if(isMember) {
							v.rootView.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									showMemberOptions2(getMemberOptions2(person, isYou, position), person, position);
									return true;
								}
							});
						}
					}
				}

			}
		}
	}

	/**
	 * Holder for a compact member row with name, avatar and initials views.
	 */
	private class MemberViewHolder extends RecyclerView.ViewHolder {

		View itemView;
		TextView initialsView;
		ImageView avatarView;
		TextView nameView;

		MemberViewHolder(View v) {
			super(v);
			itemView = v;
			nameView = (TextView) v.findViewById(R.id.TextView_name);
			avatarView = (ImageView) v.findViewById(R.id.ImageView_small);
			initialsView = (TextView) v.findViewById(R.id.TextView_member_name_initials);
		}

	}
}
