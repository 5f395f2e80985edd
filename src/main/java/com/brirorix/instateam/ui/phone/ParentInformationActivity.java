/*
 * Shows the parents linked to one child as a list: a title row naming the child, then one row per
 * parent with avatar, contact lines and an action menu whose entries depend on the viewer's admin
 * flag, team-member flag and privilege values. onCreate reads team data from saved state or the
 * launching intent, derives the privilege flags, then creates the handler and request helper and
 * binds views. Each onResume reattaches ParentRequests, applies results stored by
 * onActivityResult, then renderView posts the linked child to ParentHandler, which rebuilds the
 * adapter's rows from the application's PersonWrapper. Add-child, admin-toggle and remove-parent
 * calls go through ParentRequests and share one requestInProgress gate. All dialogs also share one
 * dialog field, and each new dialog dismisses the previous one.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamJoinResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen expects MainApplication to hold a linked person; renderView finishes the activity
 * when it does not.
 */
public class ParentInformationActivity extends BaseActivity {
	private static final String TAG = "ParentInformationActivity";

	// Intent extras keys
	private static final String KEY_TEAM_ID = "ParentInformationActivity#TEAM_ID";
	/**
	 * These keys are read from the launching intent's extras on first creation and from the
	 * saved-state bundle on re-creation, and onSaveInstanceState writes the same keys, so both
	 * paths must keep using identical strings.
	 */
	private static final String KEY_IS_ADMIN = "ParentInformationActivity#IS_ADMIN";
	private static final String KEY_IS_TEAM_MEMBER = "ParentInformationActivity#IS_TEAM_MEMBER";
	private static final String KEY_TEAM_NAME = "ParentInformationActivity#TEAM_NAME";
	private static final String KEY_TEAM_CODE = "ParentInformationActivity#TEAM_CODE";
	private static final String KEY_PAYMENT_RECIPIENT = "ParentInformationActivity#PAYMENT_RECIPIENT";
	private static final String KEY_IS_PAYMENT_SUPPORTED = "ParentInformationActivity#IS_PAYMENT_SUPPORTED";
	private static final String KEY_CURRENCY_SYMBOL = "ParentInformationActivity#CURRENCY_SYMBOL";
	private static final String KEY_TEAM_TYPE = "ParentInformationActivity#TEAM_TYPE";
	private static final String KEY_TEAM_CATEGORY = "ParentInformationActivity#TEAM_CATEGORY";

	// Dialog extras keys
	private static final String KEY_DIALOG_TITLE = "ParentInformationActivity#DIALOG_TITLE";
	/**
	 * showCustomDialog returns without showing anything unless the bundle holds both the title key
	 * and the message key.
	 */
	private static final String KEY_DIALOG_MESSAGE = "ParentInformationActivity#DIALOG_MESSAGE";

	// Activity req codes
	private static final int REQUEST_CODE_MEMBER_DETAILS = 1;
	/**
	 * onActivityResult branches on these codes; only ADD_CHILD is handled regardless of result
	 * code, and it still needs RESULT_OK and non-null data to act.
	 */
	private static final int REQUEST_CODE_ADD_CHILD = 2;
	private static final int REQUEST_CODE_ADD_PARENT = 3;
	private static final int REQUEST_CODE_MAKE_PAYMENT = 4;

	// Dialog ids
	private static final int DIALOG_OK = 1;
	/**
	 * showCustomDialog switches on these ids to choose its buttons; any other id builds a dialog
	 * with the title and message but no buttons.
	 */
	private static final int DIALOG_DELETE = 46;
	private static final int DIALOG_TOGGLE_ADMIN_STATUS = 122;

	/**
	 * These extras travel in the admin-toggle confirmation bundle: the yes handler sends the
	 * negation of the stored admin flag and uses the position to update that row once the server
	 * answers.
	 */
	private static final String KEY_DIALOG_PERSON_ID = "ParentInformationActivity#DIALOG_PERSON_ID";
	private static final String KEY_DIALOG_PERSON_IS_ADMIN = "ParentInformationActivity#DIALOG_PERSON_IS_ADMIN";
	private static final String KEY_POSITION = "ParentInformationActivity#POSITION";

	// Dialog
	private AlertDialog dialog;

	// Image loader
	private ImageLoader imageLoader;
	/**
	 * Built once on first use by getDisplayImageOptions and reused for every row afterwards.
	 */
	private DisplayImageOptions displayOptions;

	// List rows: a title row (name) or a parent row (person)
	private static class ParentListItem {
		/**
		 * Each row sets exactly one field: the String constructor makes a title row, the Person
		 * constructor a parent row. getItemViewType treats any row with a non-empty name as a
		 * title.
		 */
		public ParentListItem(Person person) {
			this.person = person;
		}

		public ParentListItem(String name) {
			this.name = name;
		}

		public String name;
		public Person person;
	}
	/**
	 * Runs on the thread whose looper it was created with, here onCreate's main thread. Being an
	 * inner class, it reads and writes the activity's fields directly; the weak reference is used
	 * only to stop when the activity is gone and to give the adapter its context.
	 */
	private class ParentHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public ParentHandler(Activity activity) {
			super();
			// A weak reference lets the activity be collected while messages are still queued;
			// handleMessage checks it before touching the list.
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Logger.logLine(TAG, "CustomHandler: handleMessage()");
			if (msg != null) {
				// A queued message that arrives after the activity was collected does nothing.
				if (activityRef.get() == null) {
					Logger.logLine(TAG,
							"CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
					return;
				}

				// Message 1 is posted by renderView with the linked child as obj; it is the only
				// message this handler reacts to.
				if (msg.what == 1) {
					Logger.logLine(TAG, "CustomHandler: handleMessage(): UPDATE_PARENT_DETAIL_LIST");

					Person linkedPerson = null;
					if (msg.obj != null) {
						linkedPerson = (Person) msg.obj;
					}
					// Rows are built fresh on each message: one title row, then one row per
					// parent. For a child with two parents, A and B, the list is [title, A, B] and
					// hasMultipleParents becomes true. With no child, no wrapper or no parents the
					// list stays empty.
					ArrayList<ParentListItem> parentItems = new ArrayList<ParentInformationActivity.ParentListItem>();
					if (linkedPerson != null) {
						PersonWrapper wrapper = ((MainApplication) activity
								.getApplication()).getPersonWrapper();
						if (wrapper != null) {
							ArrayList<Person> parents = wrapper.getParents(linkedPerson.memberId);
							if (parents != null && !parents.isEmpty()) {
								parentItems.add(new ParentListItem(linkedPerson.getFullName()));
								// Only recomputed when parents exist, so an empty result keeps the
								// previous value of the flag.
								hasMultipleParents = parents.size() > 1;
								for (Person parent : parents) {
									parentItems.add(new ParentListItem(parent));
								}
							}
						}
					}

					// The first render creates and attaches the adapter; later renders, one per
					// onResume, swap the rows into it and refresh the whole list.
					if (adapter != null) {
						adapter.setItems(parentItems);
						adapter.notifyDataSetChanged();
					} else {
						adapter = new ParentListAdapter(activityRef.get(), parentItems);
						recyclerView.setAdapter(adapter);
					}
					// The progress indicator is hidden after every rebuild, even when the list
					// came out empty.
					activity.hideProgressIndicator();
				}
			}
		}
	}
	/**
	 * Binds title and parent rows; the action lists, the admin toggle and the row taps all read
	 * the activity's isAdmin, isTeamMember and privileges values at bind time, so changing those
	 * needs notifyDataSetChanged to take effect.
	 */
	private class ParentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<ParentInformationActivity.ParentListItem> items;

		public ParentListAdapter(Activity activity, ArrayList<ParentListItem> parentItems) {
			this.items = parentItems;
		}

		// 1: parent row, 2: title row
		@Override
		public int getItemViewType(int position) {
			// View type 2 is a title and 1 is a parent row; onCreateViewHolder uses the same two
			// numbers to pick the layout.
			if (!TextUtils.isEmpty(items.get(position).name)) {
				return 2;
			} else {
				return 1;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ParentListItem item = items.get(position);
			if (holder instanceof TitleViewHolder) {
				// The title names the child through activity.player, not the row's stored name,
				// and switches between singular and plural wording on hasMultipleParents.
				if (activity.hasMultipleParents) {
					((TitleViewHolder) holder).titleView.setText(getResources()
							.getString(R.string.parents_of_child_x)
							+ "   ("
							+ activity.player.getFullNameWithYouIndicator(getResources().getString(R.string.you))
							+ ")");
				} else {
					((TitleViewHolder) holder).titleView.setText(getResources()
							.getString(R.string.parent_of_child_x)
							+ "   ("
							+ activity.player.getFullNameWithYouIndicator(getResources().getString(R.string.you))
							+ ")");
				}
			} else if (holder instanceof DetailViewHolder) {
				final DetailViewHolder detail = (DetailViewHolder) holder;
				final Person member = item.person;

				detail.nameView.setText(member
						.getFullNameWithYouIndicator(getResources().getString(R.string.you)));

				// The admin text view is hidden on every bind; admin state is shown only through
				// the on/off icons further down.
				detail.adminView.setVisibility(View.GONE);

				// The email line shows the primary address, falling back to the secondary one, and
				// is hidden when both are empty; phones use the same fallback order below.
				if (!EmailUtils.isEmpty(member.primaryEmail)) {
					detail.emailView.setText(member.primaryEmail);
					detail.emailView.setVisibility(View.VISIBLE);
				} else if (!EmailUtils.isEmpty(member.secondaryEmail)) {
					detail.emailView.setText(member.secondaryEmail);
					detail.emailView.setVisibility(View.VISIBLE);
				} else {
					detail.emailView.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(member.phone)) {
					detail.phoneView.setText(member.phone);
					detail.phoneView.setVisibility(View.VISIBLE);
				} else if (!TextUtils.isEmpty(member.secondaryPhone)) {
					detail.phoneView.setText(member.secondaryPhone);
					detail.phoneView.setVisibility(View.VISIBLE);
				} else {
					detail.phoneView.setVisibility(View.GONE);
				}

				// Only the text is chosen here; whether the notification line is visible at all is
				// decided in the admin block further down.
				if (member.emailNotification) {
					detail.emailNotificationView
							.setText(R.string.email_notification_on);
				} else {
					detail.emailNotificationView
							.setText(R.string.email_notification_off);
				}

				// Holders are recycled, so the initials view is reset before each bind; otherwise
				// a row that once showed initials would keep them over a loaded photo.
				detail.initialsView.setVisibility(View.GONE);
				if (member.noImage) {
					// Cancelling a pending load on this view stops a late image from a previous
					// binding from overwriting the initials drawable.
					getImageLoader().cancelDisplayTask(detail.imageView);
					detail.initialsView.setVisibility(View.VISIBLE);
					detail.initialsView.setText(member
							.getInitialNameLetters());
					// The initials drawable is a 64 dp square, converted to pixels, with a fill
					// colour derived from the first and last names and a light grey outline.
					int size = UiUtils.dpToPixels(64.0F);
					InitialsDrawable drawable = new InitialsDrawable(size, size,
							AvatarColors.getColorForNames(member.firstName,
									member.lastName), Color.LTGRAY, 1.0F);
					detail.imageView.setImageDrawable(drawable);
					detail.imageProgress.setVisibility(View.GONE);
					// The tap listener is cleared because a recycled holder may still carry the
					// full-image listener from a row that had a photo.
					detail.imageView.setOnClickListener(null);
					detail.imageView.setClickable(false);
				} else {
					com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(
							detail.imageView, false);
					// The thumbnail is loaded with the shared circular display options; each
					// outcome (complete, failed, cancelled) hides the progress bar, but only while
					// the view is still attached to a context.
					getImageLoader().displayImage(member.thumbnail,
							imageAware, getDisplayImageOptions(),
							new ImageFailListener(activity, imageAware) {
								@Override
								public void onLoadingComplete(String imageUri,
												   View view, Bitmap loadedImage) {
									if (view != null
											&& view.getContext() != null) {
										if (detail.imageProgress != null) {
											detail.imageProgress
													.setVisibility(View.GONE);
										}
									}
								}

								@Override
								public void onLoadingFailed(String imageUri,
												   View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);

									if (view != null
											&& view.getContext() != null) {
										if (detail.imageProgress != null) {
											detail.imageProgress
													.setVisibility(View.GONE);
										}
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									super.onLoadingCancelled(imageUri, view);

									if (view != null
											&& view.getContext() != null) {
										if (detail.imageProgress != null) {
											detail.imageProgress
													.setVisibility(View.GONE);
										}
									}
								}
							});

					// Only rows with a photo get this listener; it opens the large image, not the
					// thumbnail.
					detail.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UiUtils.showFullImageScreen(activity, member.bigImage);
						}
					});
				}

				// Actions are rebuilt on every bind from the viewer's current flags. An empty list
				// makes the overflow icon INVISIBLE, which keeps its layout space, and removes the
				// long-press listener; a null list occurs only for a null member.
				final ArrayList<String> labels = activity.buildParentActions(member);
				if (labels == null || labels.isEmpty()) {
					detail.overflowView.setVisibility(View.INVISIBLE);
					detail.itemView.setOnLongClickListener(null);
				} else {
					detail.overflowView.setVisibility(View.VISIBLE);
					// The overflow icon and a long press open the same dialog with the same labels
					// and with the position captured at bind time.
					detail.overflowView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showParentActionsDialog(member,
													member.isMemberIsYou(),
													position,
													labels);
						}
					});
					detail.itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showParentActionsDialog(member, member.isMemberIsYou(), position, labels);
							return true;
						}
					});
				}

				// Both views start hidden on each bind and are revealed only for an admin viewer,
				// so recycled rows never keep controls from an earlier bind.
				detail.adminContainer.setVisibility(View.GONE);
				detail.emailNotificationView.setVisibility(View.GONE);
				// isAdmin here is the viewer's flag, not the parent's; the parent's own admin
				// state is member.admin.
				if (isAdmin) {
					Logger.logMessage(TAG, "I am Admin");
					detail.emailNotificationView.setVisibility(View.VISIBLE);
					if (member.isRegistered()) {
						Logger.logMessage(TAG,
									   "I am Admin: Parent is registered");

						detail.adminContainer.setVisibility(View.VISIBLE);
						// The toggle only opens a confirmation; the request starts from the
						// dialog's yes button. The bundle carries the parent id, the parent's
						// current admin flag and the row position.
						detail.adminContainer
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Logger.logMessage(TAG, "admin no/off clicked.");

										final Bundle bundle = new Bundle(2);
										final String dialogTitle = getResources()
												.getString(R.string.app_name);
										bundle.putString(KEY_DIALOG_TITLE,
														 dialogTitle);
										if (member.admin) {
											final String dialogMessage = getResources()
													.getString(R.string.msg_before_admin_off);
											bundle.putString(KEY_DIALOG_MESSAGE, dialogMessage);
										} else {
											final String dialogMessage = getResources()
													.getString(R.string.msg_before_admin_on);
											bundle.putString(KEY_DIALOG_MESSAGE, dialogMessage);
										}
										bundle.putString(KEY_DIALOG_PERSON_ID, member.id);
										bundle.putBoolean(KEY_DIALOG_PERSON_IS_ADMIN, member.admin);
										bundle.putInt(KEY_POSITION, position);
										showCustomDialog(DIALOG_TOGGLE_ADMIN_STATUS, bundle);
									}
								});

						// Both icons stay in the layout; INVISIBLE rather than GONE keeps the
						// container the same size in either state.
						if (member.admin) {
							Logger.logMessage(TAG, "I am Admin: Parent is registered: Is admin");
							detail.adminOnView.setVisibility(View.VISIBLE);
							detail.adminOffView.setVisibility(View.INVISIBLE);
						} else {
							Logger.logMessage(TAG,
									"I am Admin: Parent is registered: Is member");
							detail.adminOnView.setVisibility(View.INVISIBLE);
							detail.adminOffView.setVisibility(View.VISIBLE);
						}

					} else {
						Logger.logMessage(TAG,
								"I am Admin: Parent is Un registered");
					}
				} else if (isTeamMember) {
					if (member.isRegistered()) {
						Logger.logMessage(TAG,
									   "I am Member: Parent is registered");

						if (member.admin) {
							Logger.logMessage(TAG,
									"I am Member: Parent is registered: Is admin");
						} else {
							Logger.logMessage(TAG,
									"I am Member: Parent is registered: Is member");
						}
					} else {
						Logger.logMessage(TAG,
								"I am Member: Parent is Un registered");
					}

				}

				// A tap acts when the viewer is admin, or when the parent is not an admin and
				// Person.hasPrivilege accepts value 16. Registered parents open member details.
				// Unregistered ones open the non-registered details screen without a result, after
				// the application's current person is set to a copy, the linked person to the
				// parent's first child and app.person to the member itself.
				detail.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAdmin || (!member.admin
								&& Person.hasPrivilege(
								privileges,
								16))) {
							if (member.isRegistered()) {
								activity.openMemberDetails(member, position);
							} else {
								MainApplication app = ((MainApplication) activity.getApplication());
								app.setCurrentPerson(new Person(member));
								PersonWrapper wrapper = app.getPersonWrapper();

								// The linked person is null when there is no wrapper or the parent
								// has no child ids; otherwise it is the child looked up by the
								// first id only.
								app.setLinkedPerson(wrapper != null && member.playerIds.size() > 0
										? wrapper.getChild(member.playerIds.get(0)) : null);
								app.person = member;
								Intent intent = new Intent(activity,
										NonRegParentDetailsActivity.class);
								intent.putExtra("PersonActivity#TEAM_ID", teamId);
								intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME",
													 teamName);
								intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE",
													 teamCode);
								intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL",
													 currencySymbol);
								intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT",
													 false);
								intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN",
													 isAdmin);
								intent.putExtra("NonRegParentDetailsActivity#TEAM_CATEGORY",
													 teamCategory);
								intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED",
													 isPaymentSupported);
								startActivity(intent);
							}
						}
					}
				});
			}
		}

		/**
		 * Removing the last parent row under the title finishes the screen. Leaving a single
		 * parent clears the plural title. Otherwise the list is only refreshed.
		 */
		public void removeItem(int position) {
			// With rows [title, A, B], removing B leaves two rows, so the plural title is cleared;
			// removing A after that leaves only the title, so the screen finishes. The list is
			// refreshed afterwards in every case.
			items.remove(position);
			if (items.size() <= 1) {
				activity.finish();
			} else if (items.size() == 2) {
				hasMultipleParents = false;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// A null list counts as zero rows.
			if (items == null) {
				return 0;
			} else {
				return items.size();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Any view type other than 1 or 2 throws, so new row kinds must be added here and in
			// getItemViewType together.
			if (viewType == 1) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_for_parent_details, parent, false);
				return new DetailViewHolder(view);
			} else if (viewType == 2) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_title, parent, false);
				return new TitleViewHolder(view);
			} else {
				throw new RuntimeException(getResources().getString(R.string.exception_no_view_type)
												   + " : " + viewType);
			}
		}

		private class TitleViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;

			public TitleViewHolder(View convertView) {
				super(convertView);

				titleView = (TextView) convertView.findViewById(R.id.text_view_title);
			}
		}
		private class DetailViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public TextView nameView;
			public TextView adminView;
			public TextView emailView;
			public TextView phoneView;
			public TextView emailNotificationView;
			public ImageView imageView;
			public ProgressBar imageProgress;
			public ImageView overflowView;
			public RelativeLayout adminContainer;
			private ImageView  adminOnView;
			private ImageView adminOffView;
			public TextView initialsView;

			public DetailViewHolder(View convertView) {
				super(convertView);

				itemView = convertView;
				nameView = (TextView) convertView.findViewById(R.id.TextView_person_name);
				adminView = (TextView) convertView.findViewById(R.id.TextView_admin);
				emailView = (TextView) convertView.findViewById(R.id.TextView_email);
				phoneView = (TextView) convertView.findViewById(R.id.TextView_phone);
				emailNotificationView = (TextView) convertView
						.findViewById(R.id.TextView_email_notification);

				imageView = (ImageView) convertView
						.findViewById(R.id.ImageView_person_image);
				imageProgress = convertView
						.findViewById(R.id.ProgressBar_member_image_load);
				// Assigned without a cast; the generic findViewById infers ImageView from the
				// field type.
				overflowView = convertView.findViewById(R.id.ImageView_list_overflow);
				adminContainer = (RelativeLayout) convertView
						.findViewById(R.id.RelativeLayout_admin_onoff_container);
				adminOnView = (ImageView) convertView
						.findViewById(R.id.ImageView_admin_on);
				adminOffView = (ImageView)  convertView
						.findViewById(R.id.ImageView_admin_off);

				initialsView = (TextView) convertView.findViewById(R.id.TextView_member_name_initials);
			}
		}

		/**
		 * The chosen entry is matched by comparing its label, ignoring case, with each resource
		 * string in turn, so the labels must come from the same string resources that
		 * buildParentActions uses. If two of those strings matched ignoring case, the earlier
		 * branch would win.
		 */
		private void showParentActionsDialog(final Person member, boolean isYou, final int position,
											 final List<String> actions) {
			final Resources resources = activity.getResources();

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The first press of the search key is consumed so it does not reach the system while
			// the dialog is showing; repeats and every other key pass through.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
										  KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true; // Pretend we processed it
					}
					return false; // Any other keys are still processed as normal
				}
			});
			final String[] items = actions
					.toArray(new String[actions.size()]);

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// The menu closes before the chosen action runs, because several actions
					// replace the shared dialog field with a new dialog.
					dialogInterface.dismiss();
					if (items[which].equalsIgnoreCase(resources.getString(
							R.string.delete_parent))) {
						Logger.logMessage(TAG, "Delete parent clicked");

						showRemoveParentDialog(member, position);
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.send_msg))) {
						sendMemberMessage(member);
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.send_sms))) {
						// SMS also needs the licence check for the team; the phone number falls
						// back from primary to secondary and is passed as an empty string when
						// both are empty.
						if (LicenceManager.checkFeatureAvailable(activity, "teamSendSms", activity.teamId)) {
							String phone = "";
							if (!TextUtils.isEmpty(member.phone)) {
								phone = member.phone;
							} else if (!TextUtils.isEmpty(member.secondaryPhone)) {
								phone = member.secondaryPhone;
							}
							ShareUtil.sendSms(activity, phone, null);
						}
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.call_member))) {
						// Calling does nothing when both phone fields are empty; the guardian
						// branch below has the same fallback for the two emergency numbers.
						if (!TextUtils.isEmpty(member.phone)) {
							CallHelper.requestCall(member.phone, activity);
						} else if (!TextUtils.isEmpty(member.secondaryPhone)) {
							CallHelper.requestCall(member.secondaryPhone, activity);
						}
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.call_guardian))) {
						if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
							CallHelper.requestCall(member.primaryEmgncyNmbr, activity);
						} else if (!TextUtils.isEmpty(member.emergencyNumber)) {
							CallHelper.requestCall(member.emergencyNumber, activity);
						}
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.parent_details))) {
						// Only an unregistered parent goes to the non-registered details screen,
						// set up the same way as in the row tap; every other person opens member
						// details for the row position.
						if (member.isParent() && !member.isRegistered()) {
							MainApplication app = ((MainApplication) activity.getApplication());
							app.setCurrentPerson(new Person(member));
							PersonWrapper wrapper = app.getPersonWrapper();

							app.setLinkedPerson(wrapper != null && member.playerIds.size() > 0
									? wrapper.getChild(member.playerIds.get(0)) : null);
							app.person = member;

							Intent intent = new Intent(activity,
									NonRegParentDetailsActivity.class);
							intent.putExtra("PersonActivity#TEAM_ID", teamId);
							intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME",
												 teamName);
							intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE",
												 teamCode);
							intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL",
												 currencySymbol);
							intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", false);
							intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
							intent.putExtra("NonRegParentDetailsActivity#TEAM_CATEGORY",
												 teamCategory);
							intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED",
												 isPaymentSupported);
							startActivity(intent);
						} else {
							activity.openMemberDetails(member, position);
						}
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.add_to_contact))) {
						// The contact insert gets both phones and both emails under these fixed
						// keys; empty or null values are passed as they are.
						final Bundle bundle = new Bundle();
						bundle.putString("phone", member.phone);
						bundle.putString("secondaryPhone", member.secondaryPhone);
						bundle.putString("primaryEmail", member.primaryEmail);
						bundle.putString("secondaryEmail", member.secondaryEmail);
						UiUtils.insertContact(bundle, activity);
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.invite_member))) {
						Logger.logMessage(TAG, "invite parent icon clicked");

						// Falls back to the secondary address whenever the primary one is empty,
						// even if that is empty too.
						String email = "";
						if (!EmailUtils.isEmpty(member.primaryEmail)) {
							email = member.primaryEmail;
						} else {
							email = member.secondaryEmail;
						}

						// The shared dialog is dismissed before it is replaced; if
						// createInviteDialog returns null, nothing is shown.
						if (dialog != null) {
							dialog.dismiss();
						}
						dialog = ShareUtil
								.createInviteDialog(activity, teamName, teamCode,
										teamId, teamType, email);
						if (dialog != null) {
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.view_image))) {
						UiUtils.showFullImageScreen(activity, member.bigImage);
					} else if (items[which].equalsIgnoreCase(resources.getString(
							R.string.add_child))) {
						openUnlinkedPlayerList(member);
					} else if (items[which].equalsIgnoreCase(resources
							.getString(R.string.view_dues_and_payments))) {
						showDuesOptions(member);
					}
				}
			});

			// The shared dialog slot may still hold an earlier dialog, so it is dismissed before
			// this menu takes its place.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}

		/**
		 * Sends a message to one member by placing rebuilt copies of teamMembers in the
		 * application's notificationItems before opening the compose screen. The receiver-id key
		 * ends with a space, so the reading side must use the identical string.
		 */
		private void sendMemberMessage(Person member) {
			Logger.logMessage(TAG, "sendMemberMessage()");

			// A member without an id gets no message screen and no feedback.
			if (TextUtils.isEmpty(member.id)) {
				return;
			}

			ArrayList<PersonRecord> receivers = new ArrayList<PersonRecord>();
			// Each entry is rebuilt through the PersonRecord constructor, so the application list
			// gets new objects rather than teamMembers' own entries.
			if (!teamMembers.isEmpty()) {
				for (PersonRecord memberData : teamMembers) {
					receivers.add(new PersonRecord(memberData));
				}
			}
			((MainApplication) activity.getApplication()).notificationItems = receivers;

			Intent intent = new Intent(activity, SendMessageActivity.class);
			intent.putExtra("SendMessageActivity#RECEIVER_ID ", member.id);
			intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
			intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
			startActivity(intent);
		}

		/**
		 * Only swaps the list reference; the caller must notify the adapter itself, as the handler
		 * does.
		 */
		public void setItems(ArrayList<ParentListItem> parentItems) {
			this.items = parentItems;
		}
		/**
		 * Sets the admin flag of the person at position; when that person is the current user, the
		 * viewer's own flags change too, and the full refresh rebuilds every row's actions and
		 * toggle. The position must point at a parent row, because the title row holds no person.
		 */
		public void updateAdminStatus(int position, boolean isAdmin) {
			if (items == null) {
				return;
			}
			ParentListItem item = items.get(position);
			if (item.person != null) {
				item.person.admin = isAdmin;
			}

			if (item.person.isMemberIsYou()) {
				Logger.logMessage(TAG, "Parent is current user, Update Ui");
				// An admin viewer is also treated as a team member, so removing admin rights still
				// leaves member actions.
				activity.isAdmin = isAdmin;
				// If admin on, then member also on
				activity.isTeamMember = true;
			}
			notifyDataSetChanged();
		}
	}

	// Dialog of ok btn no response (error) , yes no dialogs
	private void showCustomDialog(int dialogId, final Bundle bundle) {
		if (bundle == null
				|| !bundle.containsKey(KEY_DIALOG_TITLE)
				|| !bundle.containsKey(KEY_DIALOG_MESSAGE)) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0)) {
					return true; // Pretend we processed it
				}
				return false; // Any other keys are still processed as normal
			}
		});
		// The caller's title and message go into every dialog type; only the buttons differ by id.
		builder.setTitle(bundle.getString(KEY_DIALOG_TITLE));
		builder.setMessage(bundle.getString(KEY_DIALOG_MESSAGE));

		switch (dialogId) {
			case DIALOG_OK:
				builder.setPositiveButton(android.R.string.ok,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialogInterface, int which) {
												  // dismiss goes through the shared dialog field,
												  // which holds this dialog once it is created at the
												  // end of the method.
												  dialog.dismiss();
											  }
										  });
				break;
			case DIALOG_DELETE:
				builder.setPositiveButton(R.string.yes,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialogInterface, int which) {
												  dialog.dismiss();

												  Logger.logMessage(TAG, "delete parent clicked.");

												  // The delete request reads selectedParent and
												  // selectedPosition, which showRemoveParentDialog set
												  // just before, and the child from player; the map
												  // sends the team, the parent's memberId and the
												  // child's memberId.
												  HashMap<String, String> map = new HashMap<String, String>();
												  map.put("teamId", teamId);
												  map.put("parentId", selectedParent.memberId);
												  map.put("playerId", player.memberId);
												  getParentRequests()
														  .removeParent(map, selectedPosition);
											  }
										  });
				builder.setNegativeButton(R.string.no,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialogInterface, int which) {
												  dialog.dismiss();
											  }
										  });
				break;
			case DIALOG_TOGGLE_ADMIN_STATUS: {
				builder.setPositiveButton(R.string.yes,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialogInterface, int which) {
												  // Sends the opposite of the admin flag stored when
												  // the dialog opened; for example, a parent shown as
												  // admin (true) is sent false, and the row at the
												  // stored position is updated on success.
												  getParentRequests().addRemoveAdminPrivilege(teamId,
																			bundle.getString(
																						KEY_DIALOG_PERSON_ID),
																			!bundle.getBoolean(
																					KEY_DIALOG_PERSON_IS_ADMIN),
																			bundle.getInt(KEY_POSITION)
																	);

												  dialog.dismiss();
											  }
										  });
				builder.setNegativeButton(R.string.no,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialogInterface, int which) {
												  dialog.dismiss();
											  }
										  });
				break;
			}
			default:
				break;
		}

		// Only one dialog is kept: the previous one is dismissed and replaced, so later dismiss
		// calls on the field reach the newest dialog.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// Views
	private CustomRecyclerView recyclerView;
	/**
	 * Set by the handler while building rows; cleared by removeItem and by the remove-parent
	 * success path when only one parent remains.
	 */
	private boolean hasMultipleParents = false;

	// Privilege flags
	boolean canManageParents;
	boolean isMemberPrivileged;

	// Team data
	private String teamId;
	private String teamName;
	private String teamCode;
	private String paymentRecipient;
	private String currencySymbol;
	private String teamType;
	private String teamCategory;
	private boolean isPaymentSupported;
	/**
	 * Holds the value returned by MainApplication.getItemCount(); every Person.hasPrivilege check
	 * in this screen tests it.
	 */
	private int privileges;
	/**
	 * Start as launch or saved values and can change later: updateAdminStatus rewrites them when
	 * the current user's row changes, and onResume clears isAdmin when the member-details result
	 * reports self-removal.
	 */
	private boolean isAdmin;
	private boolean isTeamMember;
	/**
	 * The linked child; reloaded from the application in renderView and again when the add-parent
	 * button is pressed.
	 */
	private Person player;

	/**
	 * One gate for all three server requests: each sets it before its checks, clears it on every
	 * early return, and clears it again in its callbacks, so a second request is ignored while one
	 * is pending.
	 */
	private boolean requestInProgress = false;

	// CustomHandler
	private ParentHandler handler;

	/**
	 * Must run after isAdmin and canManageParents are set, as in onCreate, because the add-parent
	 * button's visibility is decided only here and not updated later.
	 */
	private void bindViews() {
		Logger.logLine(TAG, "bindViews()");

		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_parent_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));

		final Button addParentBtn = (Button) findViewById(R.id.Button_add_parent);
		if (isAdmin || canManageParents) {
			addParentBtn.setVisibility(View.VISIBLE);
			addParentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					MainApplication app = (MainApplication) activity.getApplication();
					// The child is re-read at click time, because the application's linked person
					// may have changed since the last render.
					player = app.getLinkedPerson();
					if (player == null) {
						return;
					}

					PersonWrapper wrapper = app.getPersonWrapper();
					// parentIdCount is every parent known to the wrapper and childCurrentParents
					// is this child's. With none at all, or none that the child lacks, a new
					// parent is entered; otherwise the selection list opens. Example: three
					// parents, two already the child's, leaves one to pick, so the list opens; two
					// and two opens the entry form.
					int parentIdCount = 0;
					int childCurrentParents = 0;
					if (wrapper != null) {
						parentIdCount = wrapper.getParents().size();
						childCurrentParents = wrapper.getParents(player.memberId).size();
					}

					if (parentIdCount == 0 || parentIdCount - childCurrentParents == 0) {
						final Intent intent = new Intent(activity,
								NonRegParentDetailsActivity.class);
						intent.putExtra("PersonActivity#TEAM_ID", teamId);
						intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME",
											 teamName);
						intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE",
											 teamCode);
						intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL",
											 currencySymbol);
						intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", true);
						intent.putExtra("NonRegParentDetailsActivity#PARENT_COUNT",
											 player.parentIds != null ? player.parentIds.size() : 0);
						intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
						intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED",
											 isPaymentSupported);
						startActivityForResult(intent, REQUEST_CODE_ADD_PARENT);
					} else {
						final Intent intent = new Intent(
								ParentInformationActivity.this,
								ParentSelectionListActivity.class);
						intent.putExtra("ParentSelectionListActivity#TEAM_ID", teamId);
						intent.putExtra("ParentSelectionListActivity#TEAM_NAME",
											 teamName);
						intent.putExtra("ParentSelectionListActivity#TEAM_CODE",
											 teamCode);
						intent.putExtra("ParentSelectionListActivity#STRING_EXTRA_PAYMENT_RECIPIENT",
											 paymentRecipient);
						intent.putExtra("ParentSelectionListActivity#STRING_EXTRA_CURRENCY_SYMBOL",
											 currencySymbol);
						intent.putExtra("ParentSelectionListActivity#SELECTED_MEMBER_ID",
											 player.memberId);
						intent.putExtra("ParentSelectionListActivity#IS_PAYMENT_SUPPORTED",
											 isPaymentSupported);
						intent.putExtra("ParentSelectionListActivity#INT_EXTRA_CURRENT_PARENT_COUNT_OF_CHILD", player.parentIds != null ? player.parentIds.size() : 0);
						startActivityForResult(intent,
										REQUEST_CODE_ADD_PARENT);
					}
				}
			});
		} else {
			addParentBtn.setVisibility(View.GONE);
		}
	}

	// Initialize Listeners & variables
	private void initActionBar() {
		// Only enables the up arrow; onOptionsItemSelected finishes the screen when it is pressed.
		Logger.logMessage(TAG, "initActionbarItems()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	// Dialogs
	private void showRemoveParentDialog(Person selectedParent, int position) {
		Logger.logMessage(TAG, "Delete icon clicked");

		this.selectedParent = new Person(selectedParent);
		this.selectedPosition = position;

		final Bundle bundle = new Bundle(2);
		final String dialogTitle = getResources().getString(R.string.app_name);
		bundle.putString(KEY_DIALOG_TITLE, dialogTitle);
		if (!hasMultipleParents
				&& EmailUtils.isEmpty(player.primaryEmail)
				&& EmailUtils.isEmpty(player.secondaryEmail)) {
			final String dialogMessage = getResources().getString(
					R.string.remove_last_parent_msg);
			bundle.putString(KEY_DIALOG_MESSAGE, dialogMessage);
		} else {
			final String dialogMessage = getResources().getString(
					R.string.remove_parent_msg);
			bundle.putString(KEY_DIALOG_MESSAGE, dialogMessage);
		}

		activity.showCustomDialog(DIALOG_DELETE, bundle);
	}

	// Utilities, Modules
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	/**
	 * Built once: a person icon is shown while loading, for an empty URI and on failure; images
	 * are cached in memory and on disk and drawn as circles with a 1-pixel light grey border in
	 * ARGB_8888.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		if (displayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_person);
			builder.showImageForEmptyUri(R.drawable.ic_action_person);
			builder.showImageOnFail(
					R.drawable.ic_action_person);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(
					Color.LTGRAY, 1f));
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);

			displayOptions = builder.build();
		}
		return displayOptions;
	}

	/**
	 * onCreate already creates the helper; this lazy path covers calls made before that point.
	 */
	private ParentRequests getParentRequests() {
		if (parentRequests == null) {
			parentRequests = new ParentRequests();
		}
		return parentRequests;
	}

	// Inner classes
	public class ParentRequests {
		private Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
		/**
		 * When offline, shows the no-network dialog and hides the progress indicator before
		 * reporting false; a null activity also reports false, without a dialog.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): " + "No N/w Available");
				ParentInformationActivity.this.activity.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				final String dialogTitle = activity.getResources().getString(
						R.string.network_not_available_title);
				bundle.putString(KEY_DIALOG_TITLE, dialogTitle);
				final String dialogMessage = activity.getResources().getString(
						R.string.network_not_available_msg);
				bundle.putString(KEY_DIALOG_MESSAGE,
										  dialogMessage);
				showCustomDialog(DIALOG_OK, bundle);
				return false;
			}
			return true;
		}

		/**
		 * Sends the join-team request built by addChildToParentOnServer, with null values stripped
		 * from the map by UiUtils, and reports the outcome with a toast or message.
		 */
		public void addChildToParent(HashMap<String, String> map) {
			Logger.logMessage(TAG, "addChildToParentRequest()");

			if (ParentInformationActivity.this.activity.requestInProgress) {
				return;
			}
			// The gate is set before the remaining checks so that a nested call returns at once;
			// each early return below clears it again.
			ParentInformationActivity.this.activity.requestInProgress = true;

			if (activity == null
					|| ParentInformationActivity.this.activity == null) {
				ParentInformationActivity.this.activity.requestInProgress = false;
				return;
			}
			if (!isNetworkAvailable()) {
				ParentInformationActivity.this.activity.requestInProgress = false;
				return;
			}

			ParentInformationActivity.this.activity.showProgressIndicator();
			Call<TeamJoinResponse> call = RequestManager
					.getInstance()
					.getJoinTeamRequestService(activity)
					.joinTeam(UiUtils.removeNullValues(map));
			// The call is registered in networkCalls and removed in both callbacks, so the list
			// holds only calls still pending.
			ParentInformationActivity.this.activity.networkCalls.add(call);
			call.enqueue(
					new Callback<TeamJoinResponse>() {
						@Override
						public void onFailure(Call<TeamJoinResponse> call, Throwable t) {
							// This block runs only while the helper is detached (paused screen):
							// it hides progress, clears the gate and drops the call, after which
							// the null check below returns.
							if (ParentInformationActivity.this.activity != null
							&& activity == null) {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								ParentInformationActivity.this.activity.requestInProgress = false;
								ParentInformationActivity.this.activity.networkCalls.remove(call);
							}

							if (activity == null) {
								return;
							}

							ParentInformationActivity.this.activity.networkCalls.remove(call);

							ParentInformationActivity.this.activity.requestInProgress = false;

							Logger.logMessage(TAG,
									"addChildToParentRequest(): ERROR Case");

							ParentInformationActivity.this.activity.hideProgressIndicator();
							// A cancelled call ends quietly; only genuine failures show the error
							// dialog.
							if (!call.isCanceled()) {
								// DIALOG_OK
								Bundle bundle = new Bundle(2);
								final String dialogTitle = ParentInformationActivity.this.activity.getResources().getString(
										R.string.app_name);
								bundle.putString(KEY_DIALOG_TITLE, dialogTitle);
								final String dialogMessage = ParentInformationActivity.this.activity.getResources().getString(
										R.string.network_error_add_child_request_failed);
								bundle.putString(KEY_DIALOG_MESSAGE,
												 dialogMessage);
								ParentInformationActivity.this.activity.showCustomDialog(DIALOG_OK, bundle);
							}
						}

						@Override
						public void onResponse(Call<TeamJoinResponse> call, Response<TeamJoinResponse> response) {
							// The join-team service is reset on every response, before any other
							// handling.
							RequestManager.getInstance().resetJoinTeamRequestService();
							if (ParentInformationActivity.this.activity != null
									&& activity == null) {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								ParentInformationActivity.this.activity.requestInProgress = false;
								ParentInformationActivity.this.activity.networkCalls.remove(
										call);
							}

							if (activity == null) {
								return;
							}

							ParentInformationActivity.this.activity.networkCalls.remove(call);

							ParentInformationActivity.this.activity.requestInProgress = false;

							Logger.logMessage(TAG,
									"addChildToParentRequest(): Success Case");

							// HTTP success with a body reads the status field: 200 means the child
							// was added, any other status shows the body's error text if there is
							// one. A successful response with no body only hides progress. HTTP
							// failure shows the parsed error body's message, or a fixed message
							// when none can be parsed.
							if (response != null && response.isSuccessful()) {
								TeamJoinResponse teamResponse = response.body();
								if (teamResponse != null) {
									ParentInformationActivity.this.activity.hideProgressIndicator();
									if (teamResponse.status == 200) {
										Logger.logMessage(TAG, "Child added.");
										AnalyticsEvents.logTeamItem(activity,
												ParentInformationActivity.this.activity.teamName,
												ParentInformationActivity.this.activity.teamCode);
										// Marks the result as OK, so the screen that opened this
										// one learns of the change when this screen finishes.
										activity.setResult(Activity.RESULT_OK);
										ToastUtils.showToast(R.string.child_added_msg,
												activity, false);
									} else {
										Logger.logMessage(TAG,
												"addChildToParentRequest(): Success Case: error case");

										if (teamResponse.error != null) {
											Logger.logMessage(TAG,
													"code = " + teamResponse.error.code);
											Logger.logMessage(TAG,
													"msg = " + teamResponse.error.msg);
											showMessageText(teamResponse.error.msg);
										}
									}
								} else {
									ParentInformationActivity.this.activity.hideProgressIndicator();
								}
							} else {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								if (response != null) {
									Logger.logMessage(TAG,
											"addChildToParentRequest(): Un-success Case: " + response
													.message());
									CommonResponse errorResponse =
											ResponseParser.parseCommonResponse(response.errorBody());
									if (errorResponse != null
											&& errorResponse.error != null) {
										Logger.logMessage(TAG,
												"code = " + errorResponse.error.code);
										Logger.logMessage(TAG,
												"msg = " + errorResponse.error.msg);
										showMessageText(errorResponse.error.msg);
									} else {
										showMessageRes(
												R.string.network_error_add_child_request_failed);
									}
								} else {
									Logger.logMessage(TAG,
											"addChildToParentRequest(): Un-success Case");
									showMessageRes(R.string.network_error_add_child_request_failed);
								}
							}
						}
					});
		}
		/**
		 * isAdmin is the state to apply, already negated by the confirmation dialog; on a 200
		 * status the row at position takes that value through updateAdminStatus.
		 */
		public void addRemoveAdminPrivilege(String teamId, String playerId, boolean isAdmin,
													final int position) {
			Logger.logLine(TAG, "addRemoveAdminPrivilege()");

			if (ParentInformationActivity.this.activity.requestInProgress) {
				return;
			}
			ParentInformationActivity.this.activity.requestInProgress = true;

			if (activity == null) {
				ParentInformationActivity.this.activity.requestInProgress = false;
				return;
			}

			if (!isNetworkAvailable()) {
				ParentInformationActivity.this.activity.requestInProgress = false;
				return;
			}

			ParentInformationActivity.this.activity.showProgressIndicator();
			Call<CommonResponse> call = RequestManager
					.getInstance()
					.getSetAdminPrivilegeService(activity)
					.assignAdmin(teamId, playerId, isAdmin);
			ParentInformationActivity.this.activity.networkCalls.add(call);
			call.enqueue(
					new Callback<CommonResponse>() {
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							if (ParentInformationActivity.this.activity != null
									&& activity == null) {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								ParentInformationActivity.this.activity.requestInProgress = false;
								ParentInformationActivity.this.activity.networkCalls.remove(call);
							}

							if (activity == null) {
								return;
							}

							ParentInformationActivity.this.activity.networkCalls.remove(call);

							ParentInformationActivity.this.activity.requestInProgress = false;
							ParentInformationActivity.this.activity.hideProgressIndicator();

							Logger.logMessage(TAG,
									"addRemoveAdminPrivilege(): ERROR Case");

							// A cancelled call ends without the error dialog.
							if (!call.isCanceled()) {
								// DIALOG_OK
								final Bundle bundle = new Bundle(2);
								final String dialogTitle = getResources().getString(
										R.string.app_name);
								bundle.putString(KEY_DIALOG_TITLE, dialogTitle);
								final String dialogMessage = getResources().getString(
										R.string.network_error_admin_privillege_update_failed);
								bundle.putString(KEY_DIALOG_MESSAGE,
												 dialogMessage);
								ParentInformationActivity.this.activity.showCustomDialog(DIALOG_OK, bundle);
							}
						}

						@Override
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
							RequestManager.getInstance().resetSetAdminPrivilegeService();
							if (ParentInformationActivity.this.activity != null
									&& activity == null) {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								ParentInformationActivity.this.activity.requestInProgress = false;
								ParentInformationActivity.this.activity.networkCalls.remove(call);
							}

							if (activity == null) {
								return;
							}

							ParentInformationActivity.this.activity.networkCalls.remove(call);

							ParentInformationActivity.this.activity.requestInProgress = false;

							Logger.logMessage(TAG,
									"addRemoveAdminPrivilege()(): Success Case");

							// A body with status other than 200 shows its error text; a successful
							// response with no body shows nothing. Both HTTP-failure paths fall
							// back to the fixed privilege-update message.
							if (response != null && response.isSuccessful()) {
								CommonResponse commonResponse = response.body();
								if (commonResponse != null) {
									if (commonResponse.status == 200) {
										Logger.logMessage(TAG, "Player privilege updated");

										if (adapter != null) {
											adapter.updateAdminStatus(position, isAdmin);
										}
									} else {
										Logger.logMessage(TAG,
												"addRemoveAdminPrivilege(): Success Case: "
														+ "error case");

										if (commonResponse.error != null) {
											Logger.logMessage(TAG,
													"code = " + commonResponse.error.code);
											Logger.logMessage(TAG,
													"msg = " + commonResponse.error.msg);
											showMessageText(commonResponse.error.msg);
										}
									}
								}
							} else {
								if (response != null) {
									Logger.logMessage(TAG,
											"addRemoveAdminPrivilege(): Un-success Case: " + response
													.message());

									final CommonResponse errorResponse =
											ResponseParser.parseCommonResponse(response.errorBody());
									if (errorResponse != null
											&& errorResponse.error != null) {
										Logger.logMessage(TAG,
												"code = " + errorResponse.error.code);
										Logger.logMessage(TAG,
												"msg = " + errorResponse.error.msg);
										showMessageText(errorResponse.error.msg);
									} else {
										showMessageRes(
												R.string.network_error_admin_privillege_update_failed);
									}
								} else {
									Logger.logMessage(TAG,
											"addRemoveAdminPrivilege(): Un-success Case");
									showMessageRes(
											R.string.network_error_admin_privillege_update_failed);
								}
							}
							// Progress is hidden at the end of every attached response path,
							// including the no-body and error cases.
							ParentInformationActivity.this.activity.hideProgressIndicator();
						}
					});
		}

		/**
		 * Sends the removal map with null values stripped and, on a 200 status, removes the row at
		 * position through the adapter.
		 */
		public void removeParent(HashMap<String, String> map, final int position) {
			Logger.logLine(TAG, "removeParent()");

			if (ParentInformationActivity.this.activity.requestInProgress) {
				return;
			}
			ParentInformationActivity.this.activity.requestInProgress = true;

			if (activity == null) {
				ParentInformationActivity.this.activity.requestInProgress = false;
				return;
			}

			if (!isNetworkAvailable()) {
				ParentInformationActivity.this.activity.requestInProgress = false;
				return;
			}

			ParentInformationActivity.this.activity.showProgressIndicator();
			Call<CommonResponse> call = RequestManager
					.getInstance()
					.getRemoveParentService(activity)
					.removeParent(UiUtils.removeNullValues(map));
			ParentInformationActivity.this.activity.networkCalls.add(call);
			call.enqueue(
					new Callback<CommonResponse>() {
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							if (ParentInformationActivity.this.activity != null
							&& activity == null) {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								ParentInformationActivity.this.activity.requestInProgress = false;
								ParentInformationActivity.this.activity.networkCalls.remove(call);
							}

							if (activity == null) {
								return;
							}

							ParentInformationActivity.this.activity.networkCalls.remove(call);

							ParentInformationActivity.this.activity.requestInProgress = false;
							ParentInformationActivity.this.activity.hideProgressIndicator();

							Logger.logMessage(TAG, "removeParent(): ERROR Case");

							if (!call.isCanceled()) {
								// DIALOG_OK
								final Bundle bundle = new Bundle(2);
								final String dialogTitle = getResources().getString(
										R.string.app_name);
								bundle.putString(
										KEY_DIALOG_TITLE, dialogTitle);
								final String dialogMessage = getResources().getString(
										R.string.network_error_parent_delete_request_failed);
								bundle.putString(KEY_DIALOG_MESSAGE,
												 dialogMessage);
								ParentInformationActivity.this.activity.showCustomDialog(DIALOG_OK, bundle);

							}
						}

						@Override
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
							RequestManager.getInstance().resetRemoveParentService();
							if (ParentInformationActivity.this.activity != null
							&& activity == null) {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								ParentInformationActivity.this.activity.requestInProgress = false;
								ParentInformationActivity.this.activity.networkCalls.remove(call);
							}

							if (activity == null) {
								return;
							}

							// The gate is cleared before the call leaves networkCalls; both happen
							// before any result handling.
							ParentInformationActivity.this.activity.requestInProgress = false;

							Logger.logMessage(TAG, "removeParent()(): Success Case");
							ParentInformationActivity.this.activity.networkCalls.remove(call);

							if (response != null && response.isSuccessful()) {
								CommonResponse commonResponse = response.body();
								if (commonResponse != null) {
									if (commonResponse.status == 200) {
										Logger.logMessage(TAG, "Parent removed from team");
										ToastUtils.showToast(R.string.parent_removed_from_team,
												activity, false);

										ParentInformationActivity.this.activity.hideProgressIndicator();

										// Example: rows [title, A, B], removing B leaves two rows,
										// so removeItem clears the plural flag. Rows [title, A],
										// removing A leaves one row, so removeItem finishes the
										// screen, and the count of 1 then clears the flag once
										// more here.
										if (adapter != null) {
											adapter.removeItem(position);
											if (adapter.getItemCount() == 0) {
												finish();
											} else if (adapter.getItemCount() == 1) {
												hasMultipleParents = false;
												adapter.notifyDataSetChanged();
											}
										}
									} else {
										Logger.logMessage(TAG,
												"removeParent(): Success Case: " + "error case");

										if (commonResponse.error != null) {
											Logger.logMessage(TAG,
													"code = " + commonResponse.error.code);
											Logger.logMessage(TAG,
													"msg = " + commonResponse.error.msg);
											// Here the server's error text is shown in an OK
											// dialog, whereas the other two requests show it
											// through showMessageText.
											Bundle bundle = new Bundle(2);
											final String dialogTitle = getResources().getString(
													R.string.app_name);
											bundle.putString(
													KEY_DIALOG_TITLE, dialogTitle);
											final String dialogMessage = commonResponse.error.msg;
											bundle.putString(KEY_DIALOG_MESSAGE,
													dialogMessage);
											ParentInformationActivity.this.activity.showCustomDialog(DIALOG_OK, bundle);

										}
										ParentInformationActivity.this.activity.hideProgressIndicator();
									}
								} else {
									ParentInformationActivity.this.activity.hideProgressIndicator();
								}
							} else {
								ParentInformationActivity.this.activity.hideProgressIndicator();
								if (response != null) {
									Logger.logMessage(TAG, "removeParent(): Un-success Case: "
											+ response.message());

									final CommonResponse errorResponse =
											ResponseParser.parseCommonResponse(response.errorBody());
									if (errorResponse != null
											&& errorResponse.error != null) {
										Logger.logMessage(TAG,
												"code = " + errorResponse.error.code);
										Logger.logMessage(TAG,
												"msg = " + errorResponse.error.msg);
										showMessageText(errorResponse.error.msg);

									} else {
										showMessageRes(
												R.string.network_error_parent_delete_request_failed);

									}
								} else {
									Logger.logMessage(TAG, "removeParent(): Un-success Case");
									showMessageRes(
											R.string.network_error_parent_delete_request_failed);
								}
							}
						}
					});
		}
	}

	// Data
	private ParentRequests parentRequests;

	/**
	 * Copied from the application's notificationItems in onCreate, used by sendMemberMessage, and
	 * cleared and nulled in onDestroy.
	 */
	private ArrayList<PersonRecord> teamMembers;
	/**
	 * Created by the first handler message; null until then, so request callbacks check it before
	 * updating rows.
	 */
	private ParentListAdapter adapter;
	/**
	 * A copy taken by showRemoveParentDialog and read by the delete confirmation; nulled in
	 * onDestroy.
	 */
	private Person selectedParent;
	private int selectedPosition;

	/**
	 * The data intent of the latest onActivityResult; onResume reads it only after member details
	 * returned RESULT_OK.
	 */
	private Intent resultIntent;
	/**
	 * Self-reference assigned in onCreate and again in onActivityResult; inner classes and
	 * callbacks reach the screen through it.
	 */
	private ParentInformationActivity activity;
	
	/**
	 * Only dismissed and cleared in onPause.
	 */
	private androidx.appcompat.widget.PopupMenu popup;

	/**
	 * Builds the join-team map with fixed type "2" and check "false" and picks the child either by
	 * id or by name. An id wins: id "p7" sends playerId only. Without an id, first name "Sam"
	 * sends playerFirstName, plus playerLastName when a last name is present. With neither, no
	 * child field is sent.
	 */
	private void addChildToParentOnServer() {
		Logger.logMessage(TAG, "addChildToParentOnServer()");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", teamCode);
		map.put("type", "2");
		map.put("check", "false");

		if (!TextUtils.isEmpty(addedPlayerId)) {
			map.put("playerId", addedPlayerId);
		} else if (!TextUtils.isEmpty(addedPlayerFirstName)) {
			map.put("playerFirstName", addedPlayerFirstName);
			if (!TextUtils.isEmpty(addedPlayerLastName)) {
				map.put("playerLastName", addedPlayerLastName);
			}
		}

		getParentRequests().addChildToParent(map);
	}

	/**
	 * Filled from the add-child result in onActivityResult; addChildPending makes the next
	 * onResume send them to the server once.
	 */
	private String addedPlayerId;
	private String addedPlayerFirstName;
	private String addedPlayerLastName;
	private boolean addChildPending;

	/**
	 * Extras read by the unlinked-player screen; the two boolean keys describe whose child is
	 * being added.
	 */
	private static final String KEY_SELECTED_MEMBER_ID
			= "UnLinkedPlayerListActivity#SELECTED_MEMBER_ID";
	private static final String KEY_IS_CHILD_TO_ME = "UnLinkedPlayerListActivity#CHILD_TO_ME";

	private static final String KEY_IS_ADD_CHILD_TO_PARENT_NOT_ME = "UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME";
	private static final String KEY_PARENT_CHILD_IDS = "UnLinkedPlayerListActivity#PARENT_CHILD_IDS";

	private void openUnlinkedPlayerList(final Person member) {
		// These locals shadow the class's KEY_TEAM_ID and KEY_TEAM_CODE, so the team extras here
		// carry the unlinked-player screen's prefix.
		final String KEY_USER_TYPE = "UnLinkedPlayerListActivity#USER_TYPE";
		final String KEY_TEAM_ID = "UnLinkedPlayerListActivity#TEAM_ID";
		final String KEY_TEAM_CODE = "UnLinkedPlayerListActivity#TEAM_CODE";
		final String userType = "2";

		Intent intent = new Intent(activity, UnLinkedPlayerListActivity.class);
		intent.putExtra(KEY_TEAM_ID, activity.teamId);
		intent.putExtra(KEY_TEAM_CODE, activity.teamCode);
		intent.putExtra(KEY_USER_TYPE, userType);
		intent.putExtra(KEY_SELECTED_MEMBER_ID, member.memberId);
		// Adding for oneself sets CHILD_TO_ME; adding for another person who is a parent sets
		// ADD_CHILD_TO_PARENT_NOT_ME; for anyone else both are false.
		boolean isChildToMe = member.isMemberIsYou();
		intent.putExtra(KEY_IS_CHILD_TO_ME, isChildToMe);
		intent.putExtra(KEY_IS_ADD_CHILD_TO_PARENT_NOT_ME, !isChildToMe && member.isParent());
		// The parent's existing child ids go as one comma-joined string, for example ["p1","p2"]
		// becomes "p1,p2"; the extra is omitted when there are none.
		if (member.playerIds != null && !member.playerIds.isEmpty()) {
			intent.putExtra(KEY_PARENT_CHILD_IDS,
					TextUtils.join(",", member.playerIds.toArray(new String[member.playerIds.size()])));
		}

		activity.startActivityForResult(intent, REQUEST_CODE_ADD_CHILD);
	}

	/**
	 * Builds the action labels in display order for one parent, in three tiers: admin viewer, team
	 * member with isMemberPrivileged, and plain team member. A viewer who is neither admin nor
	 * member gets an empty list, which hides the overflow. The labels must match the strings
	 * compared in showParentActionsDialog.
	 */
	private ArrayList<String> buildParentActions(Person member) {
		if (member == null) {
			return null;
		}
		final Resources resources = activity.getResources();
		final ArrayList<String> menu = new ArrayList<String>();

		// I am Admin
		if (isAdmin) {
			Logger.logMessage(TAG, "I am Admin");

			if (member.isRegistered()) {
				Logger.logMessage(TAG,
							   "I am Admin: Parent is registered");

				// For another registered parent, messaging is always offered, calling when a phone
				// exists, SMS only when value 8192 passes hasPrivilege, and guardian calls when an
				// emergency number exists. For oneself, only adding a child is offered.
				if (!member.isMemberIsYou()) {
					// Menu will have send message, send sms option
					menu.add(resources.getString(
							R.string.send_msg));
					if (!TextUtils.isEmpty(member.phone)
							|| !TextUtils.isEmpty(member.secondaryPhone)) {
						menu.add(resources.getString(
								R.string.call_member));
						if (Person.hasPrivilege(privileges,
										8192)) {
							menu.add(resources.getString(
									R.string.send_sms));
						}
					}
					if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
							|| !TextUtils.isEmpty(member.emergencyNumber)) {
						menu.add(resources.getString(
								R.string.call_guardian));
					}
				} else {
					// My details clicked
					Logger.logMessage(TAG,
								   "I am Admin: Its ME :)");
					menu.add(resources.getString(R.string.add_child));
				}
			} else {
				Logger.logMessage(TAG,
							   "I am Admin: Parent is Un registered");

				// Messaging an unregistered parent needs an id, value 4096 passing hasPrivilege,
				// and a non-empty secondary email other than exactly "*".
				if (!TextUtils.isEmpty(member.id)
						&& Person.hasPrivilege(privileges,
									4096)) {
					if (!TextUtils.isEmpty(member.secondaryEmail) && !member.secondaryEmail.equals("*")) {
						menu.add(resources.getString(
								R.string.send_msg));
					}
				}

				if (!TextUtils.isEmpty(member.phone)
						|| !TextUtils.isEmpty(member.secondaryPhone)) {
					menu.add(resources.getString(
							R.string.call_member));
					if (Person.hasPrivilege(privileges,
									8192)) {
						menu.add(resources.getString(
								R.string.send_sms));
					}
				}

				if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
						|| !TextUtils.isEmpty(member.emergencyNumber)) {
					menu.add(resources.getString(
							R.string.call_guardian));
				}

			}

			// Adding to contacts needs another person with at least one phone or email. Example
			// for an admin viewer, a registered other parent with a phone, 8192 passing and no
			// emergency number: send message, call, SMS, add to contacts, dues, details, view
			// image, delete.
			if (!member.isMemberIsYou()
					&& (!TextUtils.isEmpty(member.phone)
					|| !TextUtils.isEmpty(member.secondaryPhone)
					|| !EmailUtils.isEmpty(member.primaryEmail)
					|| !EmailUtils.isEmpty(member.secondaryEmail))) {
				menu.add(resources.getString(
						R.string.add_to_contact));
			}

			// Admins always get dues, details and delete, whatever the parent's state.
			menu.add(resources.getString(
					R.string.view_dues_and_payments));

			menu.add(resources.getString(
					R.string.parent_details));

			if (!member.isMemberIsYou()) {
				menu.add(resources.getString(
						R.string.view_image));
			}

			menu.add(resources.getString(
					R.string.delete_parent));
		} else if (isTeamMember && isMemberPrivileged) {
			// I am Member with extra privileges
			if (member.isRegistered()) {
				Logger.logMessage(TAG,
							   "I am Member: Parent is registered");

				if (!member.isMemberIsYou()) {
					// Menu will have send message, send sms option
					menu.add(resources.getString(
							R.string.send_msg));
					if (!TextUtils.isEmpty(member.phone)
							|| !TextUtils.isEmpty(member.secondaryPhone)) {
						menu.add(resources.getString(
								R.string.call_member));
						if (Person.hasPrivilege(privileges,
										8192)) {
							menu.add(resources.getString(
									R.string.send_sms));
						}
					}
					if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
							|| !TextUtils.isEmpty(member.emergencyNumber)) {
						menu.add(resources.getString(
								R.string.call_guardian));
					}
				} else {
					// My details clicked
					Logger.logMessage(TAG,
								   "I am Member: Its ME :)");
					menu.add(resources.getString(R.string.add_child));
				}
			} else {
				Logger.logMessage(TAG,
							   "I am Member: Parent is Un registered");

				if (!TextUtils.isEmpty(member.id)
						&& Person.hasPrivilege(privileges,
											   4096)) {
					if (!TextUtils.isEmpty(member.secondaryEmail) && !member.secondaryEmail.equals("*")) {
						menu.add(resources.getString(
								R.string.send_msg));
					}
				}

				if (!TextUtils.isEmpty(member.phone)
						|| !TextUtils.isEmpty(member.secondaryPhone)) {
					menu.add(resources.getString(
							R.string.call_member));
					if (Person.hasPrivilege(privileges,
											8192)) {
						menu.add(resources.getString(
								R.string.send_sms));
					}
				}

				if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
						|| !TextUtils.isEmpty(member.emergencyNumber)) {
					menu.add(resources.getString(
							R.string.call_guardian));
				}
			}

			if (!member.isMemberIsYou()
					&& (!TextUtils.isEmpty(member.phone)
					|| !TextUtils.isEmpty(member.secondaryPhone)
					|| !EmailUtils.isEmpty(member.primaryEmail)
					|| !EmailUtils.isEmpty(member.secondaryEmail))) {
				menu.add(resources.getString(
						R.string.add_to_contact));
			}

			// Privileged members see details only for non-admin parents when value 16 passes,
			// matching the row-tap rule, and delete only for non-admin parents when value 32
			// passes; this tier never offers dues.
			if (!member.admin
					&& Person
					.hasPrivilege(
							privileges,
							16)) {
				menu.add(resources.getString(
						R.string.parent_details));
			}

			if (!member.isMemberIsYou()) {
				menu.add(resources.getString(
						R.string.view_image));
			}

			if (!member.admin
					&& Person.hasPrivilege(privileges,
										   32)) {
				menu.add(resources.getString(
						R.string.delete_parent));
			}
		} else if (isTeamMember) {
			if (member.isRegistered()) {
				Logger.logMessage(TAG,
							   "I am Member: Parent is registered");

				if (!member.isMemberIsYou()) {
					// Menu will have send message, send sms option
					menu.add(resources.getString(
							R.string.send_msg));
					if (!TextUtils.isEmpty(member.phone)
							|| !TextUtils.isEmpty(member.secondaryPhone)) {
						menu.add(resources.getString(
								R.string.call_member));
						if (Person.hasPrivilege(privileges,
										8192)) {
							menu.add(resources.getString(
									R.string.send_sms));
						}
					}
					if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
							|| !TextUtils.isEmpty(member.emergencyNumber)) {
						menu.add(resources.getString(
								R.string.call_guardian));
					}
				} else {
					// My details clicked
					Logger.logMessage(TAG,
								   "I am Member: Its ME :)");
					menu.add(resources.getString(R.string.add_child));
				}
			} else {
				Logger.logMessage(TAG,
							   "I am Member: Parent is Un registered");

				// For a plain member viewer the unregistered-parent message entry checks only the
				// id and value 4096, without the secondary-email condition of the other tiers.
				if (!TextUtils.isEmpty(member.id)
						&& Person.hasPrivilege(privileges,
										4096)) {
					menu.add(resources.getString(
							R.string.send_msg));
				}

				if (!TextUtils.isEmpty(member.phone)
						|| !TextUtils.isEmpty(member.secondaryPhone)) {
					menu.add(resources.getString(
							R.string.call_member));
					if (Person.hasPrivilege(privileges,
									8192)) {
						menu.add(resources.getString(
								R.string.send_sms));
					}
				}

				if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
						|| !TextUtils.isEmpty(member.emergencyNumber)) {
					menu.add(resources.getString(
							R.string.call_guardian));
				}
			}

			if (!member.isMemberIsYou()
					&& (!TextUtils.isEmpty(member.phone)
					|| !TextUtils.isEmpty(member.secondaryPhone)
					|| !EmailUtils.isEmpty(member.primaryEmail)
					|| !EmailUtils.isEmpty(member.secondaryEmail))) {
				menu.add(resources.getString(
						R.string.add_to_contact));
			}

			if (!member.isMemberIsYou()) {
				menu.add(resources.getString(
						R.string.view_image));
			}
		}

		return menu;
	}

	/**
	 * Stores the position for onResume, which updates that row's admin state when member details
	 * return RESULT_OK, and gives the application fresh Person copies as primary person and person
	 * before opening the details for a result.
	 */
	private void openMemberDetails(Person person, int position) {
		selectedPosition = position;
		MainApplication app = (MainApplication) activity.getApplication();
		app.setPrimaryPerson(new Person(person));
		app.person = new Person(person);

		Intent intent = new Intent(this, MemberDetailsActivity.class);

		intent.putExtra("PersonActivity#TEAM_ID", teamId);
		intent.putExtra("MemberDetailsActivity#TEAM_NAME", teamName);
		intent.putExtra("MemberDetailsActivity#TEAM_CODE", teamCode);
		intent.putExtra("MemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
		intent.putExtra("MemberDetailsActivity#BOOLEAN_EXTRA_IS_PARENT", true);
		intent.putExtra("MemberDetailsActivity#IS_ADMIN", isAdmin);
		intent.putExtra("MemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
		intent.putExtra("MemberDetailsActivity#TEAM_CATEGORY", teamCategory);
		intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

		startActivityForResult(intent, REQUEST_CODE_MEMBER_DETAILS);
	}

	/**
	 * Decides between subscription and payment screens. For a parent, a payment is due when its
	 * own amount or its children's total is non-zero in either direction, for example own 0 and
	 * children -5, and a subscription due can come from a child. Both open a chooser, subscription
	 * alone opens the listing, and every other case, even with nothing due, opens purchased items.
	 */
	private void showDuesOptions(final Person member) {
		boolean hasSubscriptionDue = member.subscriptionDue;
		boolean hasPaymentDue = false;
		boolean isParent = member.isParent();
		if (isParent) {
			double childDues;
			// Java evaluates this left to right, so childDues is assigned before the later
			// childDues < 0 test reads it; when dueAmount is already positive the child total is
			// never computed.
			if (member.dueAmount > 0 || (childDues = member.anyChildHasPaymentDues(activity)) > 0
							|| childDues < 0
							|| member.dueAmount < 0) {
				hasPaymentDue = true;
			}
			if (!hasSubscriptionDue) {
				hasSubscriptionDue = member.anyChildHasSubscriptionDues(activity);
			}
		} else {
			if (member.dueAmount > 0 ||  member.dueAmount < 0) {
				hasPaymentDue = true;
			}
		}

		if (hasSubscriptionDue && hasPaymentDue) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH)
							&& (event.getRepeatCount() == 0)) {
						return true; // Pretend we processed it
					}
					return false; // Any other keys are still processed as normal
				}
			});
			builder.setTitle(R.string.both_subscription_and_payment_item_due);

			final Resources resources = activity.getResources();
			ArrayList<String> menu = new ArrayList<String>(2);
			menu.add(resources.getString(R.string.goto_subscription_due));
			menu.add(resources.getString(R.string.goto_payment_item_due));

			final String[] items = menu.toArray(new String[menu.size()]);
			// The choice is matched by exact label, unlike the parent action menu's
			// case-insensitive match.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (items[which].equals(resources.getString(
							R.string.goto_subscription_due))) {
						openSubscriptionListing(member);
					} else if (items[which].equals(resources.getString(
							R.string.goto_payment_item_due))) {
						openViewPurchasedItems(member);
					}
				}
			});

			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else if (hasSubscriptionDue) {
			openSubscriptionListing(member);
		} else {
			openViewPurchasedItems(member);
		}
	}
	/**
	 * Opens only for oneself or when value 16777216 passes hasPrivilege on the application value;
	 * otherwise it returns with no message. Payment and card handling are enabled when the member
	 * or one of its parents is the current user.
	 */
	private void openSubscriptionListing(Person member) {
		int itemCount = ((MainApplication)getApplication()).getItemCount();
		boolean isYou = member.isMemberIsYou();
		boolean hasPrivilege = Person.hasPrivilege(itemCount, 16777216);
		if (!isYou && !hasPrivilege) {
			return;
		}
		Intent intent =
				new Intent(ParentInformationActivity.this,
						MemberSubscriptionListingActivity.class);
		intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID",
							 member.memberId);
		intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME",
							 member.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
		intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME",
							 teamName);
		intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE",
							 teamCode);
		intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
							 teamId);
		intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT",
							 hasPrivilege);
		intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",
							 Person.hasPrivilege(itemCount, 67108864));
		boolean enablePayment = isYou;
		if (!enablePayment) {
			enablePayment = member.isAnyParentIsYou(ParentInformationActivity.this);
		}

		intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE",
							 enablePayment);
		intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER",
							 isYou
							 || member.isAnyParentIsYou(ParentInformationActivity.this));
		intent.putExtra("MemberSubscriptionListingActivity#IS_PARENT",
							 member.playerIds != null && !member.playerIds.isEmpty());
		intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL",
							 ((MainApplication)getApplication()).selectedIndex == 2);
		intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", isYou);

		startActivity(intent);
	}
	/**
	 * Started for a result: when the payment screen returns RESULT_OK, onActivityResult finishes
	 * this screen too. Unlike the subscription listing, it opens without any privilege check.
	 */
	private void openViewPurchasedItems(Person member) {
		// Open payments screen
		final Intent intent =
				new Intent(activity,
						ViewPurchasedItemActivity.class);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
							 teamId);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME",
							 teamName);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE",
							 teamCode);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID",
							 member.memberId);
		MainApplication app = ((MainApplication) getApplication());
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT",
							 Person.hasPrivilege(app.getItemCount(),
												 16777216));
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",
							 Person.hasPrivilege(app.getItemCount(),
												 67108864));
		boolean enablePayment = member.isMemberIsYou();
		if (!enablePayment) {
			enablePayment = member.isAnyParentIsYou(activity);
		}
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE",
							 enablePayment);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER",
							 member.isMemberIsYou()
									 || member.isAnyParentIsYou(activity));
		intent.putExtra("ViewPurchasedItemActivity#IS_PARENT",
							 member.playerIds != null && !member.playerIds.isEmpty());
		intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD",
							 member.isMemberIsYou());
		startActivityForResult(intent,
							   REQUEST_CODE_MAKE_PAYMENT);
	}

	/**
	 * Called at the end of every onResume. With no linked person the screen finishes, but the
	 * message is still posted with a null person, so the handler builds an empty list.
	 */
	void renderView() {
		Logger.logLine(TAG, "renderView()");

		player = ((MainApplication) getApplication()).getLinkedPerson();
		if (player == null) {
			finish();
		}

		// Build the parent list on the handler
		Message msg = handler.obtainMessage(1, player);
		handler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(TAG, "onActivityResult()");
		activity = this;

		resultIntent = data;

		getParentRequests().setActivity(activity);

		if (activity == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (requestCode == REQUEST_CODE_MEMBER_DETAILS
				&& resultCode == Activity.RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_MEMBER_DETAILS");

			returnedFromMemberDetails = true;
		} else if (requestCode == REQUEST_CODE_ADD_CHILD) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_ADD_CHILD");

			if (resultCode == Activity.RESULT_OK && data != null) {
				addedPlayerId = data.getStringExtra("CommonConstants#KEY_PLAYER_ID");
				addedPlayerFirstName = data.getStringExtra("CommonConstants#KEY_PLAYER_F_NAME");
				addedPlayerLastName = data.getStringExtra("CommonConstants#KEY_PLAYER_L_NAME");

				addChildPending = true;
			}
		} else if (requestCode == REQUEST_CODE_ADD_PARENT
				&& resultCode == Activity.RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_ADD_PARENT");

			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode == REQUEST_CODE_MAKE_PAYMENT
				&& resultCode == Activity.RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_MAKE_PAYMENT");

			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logLine(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_parent_information);

		activity = this;

		// Saved state takes priority over the launching intent; if neither holds extras, every
		// team field stays null or false.
		if (savedInstanceState != null) {
			teamId = savedInstanceState.getString(KEY_TEAM_ID);
			isAdmin = savedInstanceState.getBoolean(KEY_IS_ADMIN);
			isTeamMember = savedInstanceState.getBoolean(KEY_IS_TEAM_MEMBER);
			currencySymbol = savedInstanceState.getString(KEY_CURRENCY_SYMBOL);
			teamName = savedInstanceState.getString(KEY_TEAM_NAME);
			teamCode = savedInstanceState.getString(KEY_TEAM_CODE);
			paymentRecipient = savedInstanceState.getString(KEY_PAYMENT_RECIPIENT);
			teamType = savedInstanceState.getString(KEY_TEAM_TYPE);
			teamCategory = savedInstanceState.getString(KEY_TEAM_CATEGORY);
			isPaymentSupported = savedInstanceState
					.getBoolean(KEY_IS_PAYMENT_SUPPORTED);
		} else {
			Intent data = getIntent();
			if (data != null && data.getExtras() != null) {
				Bundle bundle = data.getExtras();
				teamId = bundle.getString(KEY_TEAM_ID);
				isAdmin = bundle.getBoolean(KEY_IS_ADMIN);
				isTeamMember = bundle.getBoolean(KEY_IS_TEAM_MEMBER);
				currencySymbol = bundle.getString(KEY_CURRENCY_SYMBOL);
				teamName = bundle.getString(KEY_TEAM_NAME);
				teamCode = bundle.getString(KEY_TEAM_CODE);
				paymentRecipient = bundle.getString(KEY_PAYMENT_RECIPIENT);
				teamType = bundle.getString(KEY_TEAM_TYPE);
				teamCategory = bundle.getString(KEY_TEAM_CATEGORY);
				isPaymentSupported = bundle.getBoolean(KEY_IS_PAYMENT_SUPPORTED);
			}
		}

		// privileges is re-read from the application on every creation rather than saved with the
		// instance state.
		privileges
				= ((MainApplication)getApplication()).getItemCount();
		// canManageParents is true when any of values 1, 4, 16 or 64 passes hasPrivilege;
		// isMemberPrivileged adds 2, 8, 32 and 128 on top. For example, only 32 passing gives
		// false and true.
		canManageParents= Person.hasPrivilege(privileges, 1)
				|| Person.hasPrivilege(privileges, 4)
				|| Person.hasPrivilege(privileges, 16)
				|| Person.hasPrivilege(privileges, 64);
		isMemberPrivileged = canManageParents
				|| Person.hasPrivilege(privileges, 2)
				|| Person.hasPrivilege(privileges, 8)
				|| Person.hasPrivilege(privileges, 32)
				|| Person.hasPrivilege(privileges, 128);

		handler = new ParentHandler(this);
		parentRequests = new ParentRequests();

		initActionBar();

		bindViews();

		teamMembers = new ArrayList<PersonRecord>();
		// Takes a rebuilt copy of the application's receivers list; sendMessage later writes its
		// own copies back into that same field.
		ArrayList<PersonRecord> sendReceivers = ((MainApplication)activity.getApplication()).notificationItems;
		if (sendReceivers != null && !sendReceivers.isEmpty()) {
			for (PersonRecord memberData : sendReceivers) {
				teamMembers.add(new PersonRecord(memberData));
			}
		}

		AdView adView = findViewById(R.id.ad_view);
		loadBannerAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu leaves the screen with only the up arrow in its action bar.
		menu.clear();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logLine(TAG, "onDestroy()");

		// Only the admin-privilege and remove-parent services are reset here; the join-team
		// service is reset in its response callback.
		RequestManager.getInstance()
				   .resetSetAdminPrivilegeService();
		RequestManager.getInstance()
				   .resetRemoveParentService();

		selectedParent = null;

		if (teamMembers != null) {
			teamMembers.clear();
			teamMembers = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine(TAG, "onKeyDown()");

		// The first search press and a long press on the menu key are consumed; everything else
		// goes to the base class.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Detaching ParentRequests makes in-flight callbacks take their cleanup-only path and blocks
	 * new requests until onResume reattaches it.
	 */
	@Override
	public void onPause() {
		Logger.logLine(TAG, "onPause()");

		getParentRequests().setActivity(null);

		if (dialog != null) {
			dialog.dismiss();
		}
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}

		super.onPause();
	}

	/**
	 * Set by onActivityResult after member details return RESULT_OK and cleared on the next
	 * onResume.
	 */
	private boolean returnedFromMemberDetails;

	/**
	 * Order matters: ParentRequests is reattached first so the pending add-child request can
	 * start, the member-details result is applied to the selected row, the pending child is sent,
	 * and only then is the list rebuilt.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Logger.logLine(TAG, "onResume()");
		getParentRequests().setActivity(this);

		if (returnedFromMemberDetails) {
			returnedFromMemberDetails = false;

			if (resultIntent != null) {
				// When member details report that the current user removed their own admin rights,
				// the viewer becomes a plain team member and rows rebind with member actions.
				if (resultIntent.getBooleanExtra(
						"TeamDetailFragment#IS_SELF_ADMIN_REMOVED", false)) {
					activity.isAdmin = false;
					activity.isTeamMember = true;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				final boolean isPrivilegeChanged = resultIntent
						.getBooleanExtra(
								"TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED",
								false);
				// The row at selectedPosition has its admin flag set to the privilege-updated
				// extra, which defaults to false when absent.
				if (adapter != null) {
					adapter.updateAdminStatus(selectedPosition, isPrivilegeChanged);
				}
			}
		}

		if (addChildPending) {
			addChildPending = false;
			Logger.logLine(TAG, "onResume(): add child");
			addChildToParentOnServer();
		}

		renderView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.logMessage(TAG, "onSaveInstanceState() ");
		savedInstanceState.putString(KEY_TEAM_ID, teamId);
		savedInstanceState.putBoolean(KEY_IS_ADMIN, isAdmin);
		savedInstanceState.putBoolean(KEY_IS_TEAM_MEMBER, isTeamMember);
		savedInstanceState.putString(KEY_CURRENCY_SYMBOL, currencySymbol);
		savedInstanceState.putString(KEY_TEAM_NAME, teamName);
		savedInstanceState.putString(KEY_TEAM_CODE, teamCode);
		savedInstanceState.putString(KEY_PAYMENT_RECIPIENT,
											  paymentRecipient);
		savedInstanceState.putString(KEY_TEAM_TYPE, teamType);
		savedInstanceState.putString(KEY_TEAM_CATEGORY, teamCategory);
		savedInstanceState.putBoolean(KEY_IS_PAYMENT_SUPPORTED,
											   isPaymentSupported);

		super.onSaveInstanceState(savedInstanceState);
	}
}
