/*
 * Shows a list of payments grouped under sticky date headers, lets the user narrow the list to one
 * team, and opens a detail screen for a tapped payment. The nested PaymentHistoryLoader fetches
 * the history through Retrofit. On a 200 status its list replaces transactionsByDate, and
 * renderData turns that list into flat PaymentEntry rows and a list of teams with one entry per
 * name, which PaymentHistoryAdapter and TeamFilterAdapter display. Picking a team in the filter
 * dialog stores selectedTeam and runs renderData again on the cached list, with no new request.
 * The loader holds an activity reference that the lifecycle methods attach and clear, the shared
 * loading flag stops a second request from starting while one is pending, and filterDialog is a
 * single field used by both the filter dialog and the message dialog.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DateInfo;
import com.brirorix.instateam.model.PaymentHistory;
import com.brirorix.instateam.model.PaymentHistoryByDate;
import com.brirorix.instateam.model.PaymentHistoryResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PaymentHistoryTabActivity extends BaseActivity {

	private static final String LOG_TAG = "PaymentHistoryTabActivity";

	/**
	 * Bundle keys that showCustomDialog requires; if either key is missing, no dialog is shown.
	 */
	private static final String DIALOG_TITLE = "PaymentHistoryTabActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "PaymentHistoryTabActivity#DIALOG_MESSAGE";
	private TextView teamFilterView;
	private AlertDialog filterDialog;
	private ImageLoader imageLoader;
	private PaymentHistoryLoader historyLoader;
	/**
	 * Last successfully loaded history, kept so that a team change can render again without a
	 * network call. The loader replaces this list rather than editing it on each 200 response.
	 */
	private ArrayList<PaymentHistoryByDate> transactionsByDate = new ArrayList<PaymentHistoryByDate>();
	/**
	 * Teams found in the current history, one per team name. Every renderData call rebuilds it,
	 * and the filter dialog copies it when it opens.
	 */
	private ArrayList<Team> teams = new ArrayList<Team>();
	private TeamFilterAdapter teamFilterAdapter;
	/**
	 * Team the rows are restricted to; null means all teams. It survives reloads, so a refresh
	 * keeps the chosen filter.
	 */
	private Team selectedTeam;
	private ImageView teamThumbnail;
	private PaymentHistoryAdapter historyAdapter;
	private StickyListHeadersListView listView;
	/**
	 * True while a history request is pending. loadPaymentHistory returns at once while it is set,
	 * and the early exits and handled callbacks clear it.
	 */
	private boolean loading;

	/**
	 * Bind view objects with it's corresponding id and initialize history loader
	 */
	private void bindViews() {
		Logger.logMessage(LOG_TAG, "bindViews()");

		listView = (StickyListHeadersListView) findViewById(R.id.StickyListHeadersListView_list);

		// The loader must be attached before loading, because loadPaymentHistory returns without a
		// request while its activity is null.
		getHistoryLoader().attach(this);
		getHistoryLoader().loadPaymentHistory();

		teamThumbnail = (ImageView) findViewById(R.id.ImageView_team_thumbnail);

		teamFilterView = (TextView) findViewById(R.id.TextView_team_filter);
		// Each tap builds a fresh dialog and adapter from the current teams list, so the teams
		// from the latest render are offered.
		teamFilterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater infl = LayoutInflater.from(PaymentHistoryTabActivity.this);
				View teamFilterLayout = infl.inflate(R.layout.layout_add_email_contacts, null);
				// The layout's select-all check box is hidden; a team is picked by tapping its row
				// instead.
				teamFilterLayout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
				TextView title = (TextView) teamFilterLayout
						.findViewById(R.id.custom_dialog_textView_title);
				title.setText(R.string.filter_by_team);

				RecyclerView emailContactListview = (RecyclerView) teamFilterLayout
						.findViewById(R.id.RecyclerView_email_contact_list);
				emailContactListview
						.setLayoutManager(new NpaLinearLayoutManager(PaymentHistoryTabActivity.this));

				// The adapter takes its own copy of teams, so a later renderData that clears the
				// field does not change the rows of an open dialog.
				teamFilterAdapter = new TeamFilterAdapter(PaymentHistoryTabActivity.this, teams);
				emailContactListview.setAdapter(teamFilterAdapter);

				final ImageView resetFilterButton = (ImageView) teamFilterLayout
						.findViewById(R.id.ImageView_reset_filter);

				final EditText searchField = (EditText) teamFilterLayout
						.findViewById(R.id.EditText_search);
				searchField.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The trimmed text drives the filter. An empty result restores all teams
						// and hides the reset button.
						String filter = s.toString().trim();
						teamFilterAdapter.filter(filter);
						if (TextUtils.isEmpty(filter)) {
							resetFilterButton.setVisibility(View.GONE);
						} else {
							resetFilterButton.setVisibility(View.VISIBLE);
						}
					}
				});

				searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
						// A search, done or unspecified action, a null event, or the Enter key
						// only closes the keyboard and consumes the action. Filtering has already
						// run as the text changed.
						if ((actionId == EditorInfo.IME_ACTION_SEARCH)
								|| (actionId == EditorInfo.IME_ACTION_DONE)
								|| (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
								|| (event == null)
								|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							UiUtils.hideKeyboardAndRestore(PaymentHistoryTabActivity.this,
									searchField);
							return true;
						}
						return false;
					}
				});

				resetFilterButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Filtering with null shows every team again. Clearing the text afterwards
						// also fires afterTextChanged with an empty key, which has the same
						// result.
						teamFilterAdapter.filter(null);
						resetFilterButton.setVisibility(View.GONE);
						searchField.setText(null);
					}
				});

				// Returning false lets the list still scroll and take taps after the keyboard is
				// hidden.
				emailContactListview.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						UiUtils.hideKeyboardAndRestore(PaymentHistoryTabActivity.this, searchField);
						return false;
					}
				});

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						PaymentHistoryTabActivity.this);
				alertDialogBuilder.setIcon(R.drawable.ic_launcher).setView(teamFilterLayout)
						.setCancelable(true);

				// Cancel dismisses through the field, which holds this dialog while it is the one
				// shown.
				alertDialogBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								filterDialog.dismiss();
							}
						});
				// filterDialog is shared with showCustomDialog, so any dialog already shown by
				// either method is closed before the field is replaced.
				if (null != filterDialog) {
					filterDialog.dismiss();
				}
				filterDialog = alertDialogBuilder.create();
				filterDialog.show();
				UiUtils.hideKeyboardAndRestore(PaymentHistoryTabActivity.this, searchField);
			}
		});

		// The label forwards its taps, so both views open the same dialog.
		findViewById(R.id.TextView_team_filter_label).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						teamFilterView.performClick();
					}
				});
	}

	/**
	 * Lazily caches the shared ImageLoader instance for the list rows, the team thumbnail and the
	 * dialog rows.
	 */
	private ImageLoader getImageLoader() {
		if (null == imageLoader) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Linear scan by name. TextUtils.equals treats two nulls as equal, so payments without a team
	 * name collapse into one team entry.
	 */
	private boolean hasTeamNamed(String name) {
		for (Team team : teams) {
			if (TextUtils.equals(team.name, name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built anew on each call. One person icon stands in while loading, for an empty URI and on
	 * failure; images are cached in memory and on disk and drawn as circles with a light gray
	 * border 1 pixel wide.
	 */
	private DisplayImageOptions buildDisplayOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_action_person);
		builder.showImageForEmptyUri(R.drawable.ic_action_person);
		builder.showImageOnFail(R.drawable.ic_action_person);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
		return builder.build();
	}

	/**
	 * Initialize action bar items
	 */
	private void initActionBarItems() {
		Logger.logMessage(LOG_TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Turns the cached date groups into flat list rows for the selected team and rebuilds the team
	 * list. It then shows or hides the list, filter and empty-text views to match. It runs both
	 * after a load and after a team is picked.
	 */
	private void renderData(ArrayList<PaymentHistoryByDate> transactionsByDate) {
		Logger.logLine(LOG_TAG, "renderData()");
		showProgressIndicator();

		ArrayList<PaymentEntry> entries = new ArrayList<PaymentHistoryTabActivity.PaymentEntry>();

		// Cleared before the scan so that teams from an earlier load or an earlier filter pass do
		// not linger.
		teams.clear();

		// Null or empty input shows only the empty-list text. The adapter still receives the empty
		// entry list below, so old rows disappear.
		if (null == transactionsByDate || transactionsByDate.isEmpty()) {
			findViewById(R.id.TextView_empty_list).setVisibility(View.VISIBLE);
			findViewById(R.id.TextView_team_filter_label).setVisibility(View.GONE);
			findViewById(R.id.FrameLayout_team_img).setVisibility(View.GONE);
			teamFilterView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.TextView_empty_list).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// Header group index. It only advances after a date that produced at least one row, so
			// header ids stay consecutive: for dates A with two matching payments, B with none and
			// C with one, the rows get 0, 0 and 1.
			int position = 0;
			for (PaymentHistoryByDate historyByDate : transactionsByDate) {
				if (null == historyByDate) {
					continue;
				}

				Resources res = getResources();
				// The date string is parsed as yyyy-MM-dd, and the month, day and year parts are
				// split out separately for the header.
				String date = DateHelper.formatDate(historyByDate.date, "yyyy-MM-dd",
						"MMM");
				String day = DateHelper
						.formatDate(historyByDate.date, "yyyy-MM-dd", "dd");
				String year = DateHelper.formatDate(historyByDate.date, "yyyy-MM-dd",
						"yyyy");
				String dayName;
				boolean isPast = false;
				boolean isFuture = false;
				boolean isToday = false;
				// The relation code from DateHelper picks the header label and its color class. 0
				// is today; 1 is yesterday and 2 is a weekday name, both past; 3 is tomorrow and
				// -1 has no label, both future; any other value gets a weekday name and counts as
				// future.
				int dayDiff = DateHelper.getDayRelation(historyByDate.date,
						"yyyy-MM-dd", this);
				switch (dayDiff) {
					case 3:
						dayName = res.getString(R.string.tomorrow);
						isFuture = true;
						break;

					case 0:
						dayName = res.getString(R.string.today);
						isToday = true;
						break;

					case 1:
						dayName = res.getString(R.string.yesterday);
						isPast = true;
						break;

					case 2:
						dayName = DateHelper.formatDate(historyByDate.date,
								"yyyy-MM-dd", "EEEE");
						isPast = true;
						break;

					case -1:
						dayName = null;
						isFuture = true;
						break;

					default:
						dayName = DateHelper.formatDate(historyByDate.date,
								"yyyy-MM-dd", "EEEE");
						isFuture = true;
						break;
				}
				// Records whether this date added any row, which decides whether the header index
				// moves on.
				boolean hasPayment = false;
				ArrayList<PaymentHistory> paymentHistorys = historyByDate.transactions;
				if (null != paymentHistorys) {
					for (PaymentHistory paymentHistory : paymentHistorys) {
						if (null == paymentHistory) {
							continue;
						}
						// Only payments of type 1 become rows. With no team selected all of them
						// do; otherwise only those whose team name matches the selected team's
						// name do.
						if (null == selectedTeam) {
							if (paymentHistory.type == 1) {
								hasPayment = true;
								// Each row gets a new PaymentHistory built from the original, and
								// its own DateInfo holding the header parts of its date.
								entries.add(new PaymentEntry(position, new PaymentHistory(
										paymentHistory), new DateInfo(historyByDate.date, day, date, year,
										dayName, isPast, isFuture, isToday)));
							}
						} else if (selectedTeam.name.equals(paymentHistory.teamName)) {
							if (paymentHistory.type == 1) {
								hasPayment = true;
								entries.add(new PaymentEntry(position, new PaymentHistory(
										paymentHistory), new DateInfo(historyByDate.date, day, date, year,
										dayName, isPast, isFuture, isToday)));
							}
						}
						// The team list is built from every type-1 payment, whatever team is
						// selected, so the dialog still offers all teams after one is chosen. A
						// team is added once, however many payments it has.
						if (paymentHistory.type == 1 && !hasTeamNamed(paymentHistory.teamName)) {
							Team team = new Team();
							team.name = paymentHistory.teamName;
							team.code = paymentHistory.teamCode;
							team.teamId = paymentHistory.teamId;
							team.thumbnail = paymentHistory.teamThumbnail;
							teams.add(team);
						}
					}
				}
				if (hasPayment) {
					position++;
				}
			}

			// If no type-1 payment exists, nothing can be shown, so the screen falls back to the
			// empty state even though dates came back.
			if (teams.isEmpty()) {
				findViewById(R.id.TextView_empty_list).setVisibility(View.VISIBLE);
				findViewById(R.id.TextView_team_filter_label).setVisibility(View.GONE);
				findViewById(R.id.FrameLayout_team_img).setVisibility(View.GONE);
				teamFilterView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			} else {
				findViewById(R.id.TextView_team_filter_label).setVisibility(View.VISIBLE);
				findViewById(R.id.FrameLayout_team_img).setVisibility(View.VISIBLE);
				teamFilterView.setVisibility(View.VISIBLE);
				// With a single team present, it is chosen without asking. The team list holds
				// each team once, so this happens when all type-1 payments share one team.
				if (teams.size() == 1) {
					selectedTeam = teams.get(0);
				}
				// selectedTeam can still be null here when several teams exist and none has been
				// picked; the filter view then keeps its previous text.
				if (null != selectedTeam) {
					teamFilterView.setText(selectedTeam.name);
					getImageLoader().displayImage(selectedTeam.thumbnail,
							new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(teamThumbnail, false),
							buildDisplayOptions());
				}
			}

		}

		// The adapter is created once and afterwards only receives the new list, so the list view
		// keeps the same adapter.
		if (null != historyAdapter) {
			historyAdapter.setEntries(entries);
		} else {
			historyAdapter = new PaymentHistoryAdapter(this, entries);
			listView.setAdapter(historyAdapter);
		}

		// Scrolls back to the top because the rows and their grouping may have changed.
		listView.setSelection(0);

		hideProgressIndicator();
	}

	/**
	 * Show a custom alert dialog
	 *
	 */
	private void showCustomDialog(int code, Bundle bundle) {
		// Returns early once the activity is finishing, and also when the bundle is null or lacks
		// either text key.
		if (isFinishing()) {
			return;
		}

		if (null == bundle || !bundle.containsKey(DIALOG_TITLE)
				|| !bundle.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage(LOG_TAG, "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Consumes the first press of the search key while the dialog is shown; repeated presses
		// and other keys pass through.
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		alertDialogBuilder.setTitle(bundle.getString(DIALOG_TITLE));
		alertDialogBuilder.setMessage(bundle.getString(DIALOG_MESSAGE));
		// Code 1 adds an OK button that dismisses through the shared field. Any other code leaves
		// the dialog with no buttons, closable by back or by a touch outside it.
		switch (code) {
			case 1:
				alertDialogBuilder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								filterDialog.dismiss();
							}
						});
				break;
		}
		// Replaces whatever dialog is in the shared field, including an open team filter.
		if (null != filterDialog) {
			filterDialog.dismiss();
		}
		filterDialog = alertDialogBuilder.create();
		filterDialog.setCanceledOnTouchOutside(true);
		filterDialog.show();
	}

	/**
	 * One list row: a payment, the header data of its date, and position, the header group index
	 * used as the sticky header id.
	 */
	class PaymentEntry {
		int position;
		PaymentHistory payment;
		DateInfo dateInfo;

		PaymentEntry(int position, PaymentHistory payment, DateInfo dateInfo) {
			this.position = position;
			this.payment = payment;
			this.dateInfo = dateInfo;
		}
	}

	/**
	 * Feeds rows to the sticky-header list. A run of rows with the same header id shares one date
	 * header.
	 */
	private class PaymentHistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private ArrayList<PaymentEntry> entries = new ArrayList<PaymentHistoryTabActivity.PaymentEntry>();
		private LayoutInflater inflater;

		PaymentHistoryAdapter(Activity activity, ArrayList<PaymentEntry> entries) {
			this.inflater = LayoutInflater.from(activity);
			// Keeps the caller's list itself, not a copy; setEntries swaps in a new list and
			// refreshes the view.
			this.entries = entries;
		}

		public void setEntries(ArrayList<PaymentEntry> entries) {
			this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public View getHeaderView(final int position, View convertView, ViewGroup parent) {

			SectionHeaderHolder holder;
			// A recycled view is reused only if it carries a header holder; otherwise a new header
			// is inflated and tagged.
			if (null != convertView && convertView.getTag() instanceof SectionHeaderHolder) {
				holder = (SectionHeaderHolder) convertView.getTag();
			} else {
				convertView = this.inflater.inflate(R.layout.list_section_header, parent, false);
				holder = new SectionHeaderHolder(convertView);
				convertView.setTag(holder);
			}

			DateInfo dateInfo = entries.get(position).dateInfo;
			holder.title.setText(dateInfo.mDayNamePart);
			holder.datePart.setText(dateInfo.mDatePart);
			holder.monthPart.setText(dateInfo.mMonthPart);
			holder.yearPart.setText(dateInfo.mYearPart);
			holder.plusIcon.setVisibility(View.GONE);

			Resources res = getResources();
			// Future is checked before today, so the three color schemes are future, today, and
			// everything else, which covers past dates.
			if (dateInfo.mIsFutureEvent) {
				holder.headerView.setBackgroundColor(res.getColor(R.color.theme_color));
				holder.dateContainer.setBackgroundColor(res.getColor(R.color.blue_ink));
			} else if (dateInfo.mIsTodayEvent) {
				holder.headerView.setBackgroundColor(res.getColor(R.color.green));
				holder.dateContainer.setBackgroundColor(res.getColor(R.color.green_darker));
			} else {
				holder.headerView.setBackgroundColor(res.getColor(R.color.gray_dark));
				holder.dateContainer.setBackgroundColor(res.getColor(R.color.darker_gray));
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// The header id is the row's group index; a null list gives 0.
			if (null == entries) {
				return 0;
			}
			return entries.get(position).position;
		}

		@Override
		public int getCount() {
			if (null == entries) {
				return 0;
			}
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			if (null == entries) {
				return null;
			}
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PaymentViewHolder holder = null;
			// Row views are inflated once and tagged with their holder, and recycled rows are
			// rebound in full below.
			if (null == convertView) {
				convertView = this.inflater.inflate(R.layout.row_for_payment_history, parent, false);
				holder = new PaymentViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (PaymentViewHolder) convertView.getTag();
			}

			final PaymentHistory paymentHistory = entries.get(position).payment;
			if (null != paymentHistory) {

				Resources res = getResources();

				final String fullName = Person.getFullName(paymentHistory.firstName,
						paymentHistory.lastName, null, false, true);

				// Any pending image load on this recycled view is cancelled first, so a late
				// download for an earlier row cannot replace the initials drawable.
				if (paymentHistory.noImage) {
					getImageLoader().cancelDisplayTask(holder.personImage);
					holder.memberInitials.setVisibility(View.VISIBLE);
					holder.memberInitials.setText(Person.getInitialNameLetters(fullName));
					// The drawable is 48 dp square, with its color taken from the first and last
					// names and the same light gray border as the circular photos.
					final int imageSize = UiUtils.dpToPixels(48.0F);
					InitialsDrawable drawable = new InitialsDrawable(imageSize, imageSize,
							AvatarColors.getColorForNames(paymentHistory.firstName,
									paymentHistory.lastName), Color.LTGRAY, 1.0F);
					holder.personImage.setImageDrawable(drawable);
				} else {
					holder.memberInitials.setVisibility(View.GONE);
					com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
							new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.personImage, false);
					getImageLoader().displayImage(paymentHistory.thumbnail, imageAware, buildDisplayOptions(),
							new ImageFailListener(PaymentHistoryTabActivity.this, imageAware));
				}

				holder.amount.setText(paymentHistory.currencySymbol
						+ UiUtils.formatMoney(paymentHistory.amount));

				holder.personName.setText(fullName);
				// Team name and team code go on two lines of one text view.
				holder.teamName.setText(paymentHistory.teamName + "\n"
						+ res.getString(R.string.team_code) + ": "
						+ paymentHistory.teamCode);
				holder.statement.setText(res.getString(paymentHistory.getTransectionTypeResId())
						+ " "
						+ res.getString(paymentHistory.getEntityResId()) + " : "
						+ paymentHistory.entityName);

				// Incoming and outgoing payments get different icons, drawn at the end of the
				// statement text.
				if (paymentHistory.isTransactionTypeIn()) {
					holder.statement.setCompoundDrawablesWithIntrinsicBounds(null, null,
							res.getDrawable(R.drawable.ic_payment_in), null);
				} else {
					holder.statement.setCompoundDrawablesWithIntrinsicBounds(null, null,
							res.getDrawable(R.drawable.ic_payment_out), null);
				}

				holder.transactionStatus.setText(res
						.getString(paymentHistory.getTransectionStatusResId()));
				holder.transactionStatus.setTextColor(res.getColor(paymentHistory
						.getTransectionStatusColorId()));

				// The listener captures this row's position and is replaced on each bind, so a
				// recycled view opens the payment it now shows. The date info and the payment are
				// both passed as JSON strings.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent transactionDetailIntent = new Intent(PaymentHistoryTabActivity.this,
								TransactionDetailActivity.class);
						transactionDetailIntent.putExtra("TransactionDetailActivity#TRANSACTION_DATE",
								(new Gson()).toJson(entries.get(position).dateInfo));
						transactionDetailIntent.putExtra("TransactionDetailActivity#TRANSACTION_ID",
								(new Gson()).toJson(entries.get(position).payment));
						startActivity(transactionDetailIntent);
					}
				});
			}
			return convertView;
		}

		/**
		 * Holds the row's views; here it serves only as the tag object of ListView rows.
		 */
		public class PaymentViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public TextView personName;
			public TextView teamName;
			public TextView statement;
			public TextView transactionStatus;
			public TextView amount;
			public TextView memberInitials;
			public ImageView personImage;

			public PaymentViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				personName = (TextView) itemView
						.findViewById(R.id.TextView_person_name);
				teamName = (TextView) itemView
						.findViewById(R.id.TextView_team_name);
				statement = (TextView) itemView
						.findViewById(R.id.TextView_statement);
				transactionStatus = (TextView) itemView
						.findViewById(R.id.TextView_transection_status);
				amount = (TextView) itemView.findViewById(R.id.TextView_amount);
				memberInitials = (TextView) itemView
						.findViewById(R.id.TextView_member_name_initials);
				personImage = (ImageView) itemView
						.findViewById(R.id.ImageView_person_image);
			}
		}

		private class SectionHeaderHolder {

			View headerView;
			TextView title;
			ImageView plusIcon;
			TextView datePart;
			TextView monthPart;
			TextView yearPart;
			RelativeLayout dateContainer;

			public SectionHeaderHolder(View headerView) {
				this.headerView = headerView;
				this.title = (TextView) headerView.findViewById(R.id.TextView_title);
				this.plusIcon = (ImageView) headerView.findViewById(R.id.ImageView_plus);
				this.datePart = (TextView) headerView.findViewById(R.id.TextView_date_part);
				this.monthPart = (TextView) headerView.findViewById(R.id.TextView_month_part);
				this.yearPart = (TextView) headerView.findViewById(R.id.TextView_year_part);
				this.dateContainer = (RelativeLayout) headerView.findViewById(R.id.RelativeLayout_date_container);
			}
		}
	}

	/**
	 * Row views for the team dialog. The constructor hides the check box and progress bar and
	 * shows the right arrow, so each row reads as a tap target.
	 */
	static class TeamViewHolder extends RecyclerView.ViewHolder {

		TextView teamName;
		ImageView teamThumbnail;
		CheckBox selectCheckBox;
		RelativeLayout rowContainer;

		TeamViewHolder(View convertView) {
			super(convertView);
			teamName = (TextView) convertView.findViewById(R.id.TextView_admin_team_name);
			teamThumbnail = (ImageView) convertView.findViewById(R.id.imageView_team_thumnail);
			selectCheckBox = (CheckBox) convertView.findViewById(R.id.CheckBox_select_admin_team);
			selectCheckBox.setVisibility(View.GONE);
			rowContainer = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_admin_team_name);
			convertView.findViewById(R.id.ImageView_right_arrow).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
		}
	}

	/**
	 * Lists teams in the filter dialog from its own snapshot of the team list, narrowed by filter,
	 * and applies a team when its row is tapped.
	 */
	private class TeamFilterAdapter extends RecyclerView.Adapter<TeamViewHolder> {

		ArrayList<Team> allTeams;
		ArrayList<Team> filteredTeams;
		LayoutInflater inflater;

		public TeamFilterAdapter(Activity activity, ArrayList<Team> teams) {
			this.allTeams = new ArrayList<>(teams);
			this.filteredTeams = new ArrayList<>();
			inflater = LayoutInflater.from(activity);
			filter(null);
		}

		/**
		 * Rebuilds filteredTeams from allTeams and refreshes the list. An empty or null key keeps
		 * every team. Otherwise a team with a non-empty name is kept when any string that
		 * UiUtils.buildSuffixes returns for its space-separated words starts with the key,
		 * ignoring case under the default locale. The inner break adds a team at most once.
		 */
		public void filter(String key) {
			ArrayList<Team> filteredTeams = new ArrayList<>();
			if (allTeams == null) {
				this.filteredTeams = filteredTeams;
				notifyDataSetChanged();
				return;
			}
			if (TextUtils.isEmpty(key)) {
				for (Team team : allTeams) {
					filteredTeams.add(team);
				}
			} else if (allTeams != null) {
				for (Team team : allTeams) {
					if (team == null || TextUtils.isEmpty(team.name)) {
						continue;
					}

					ArrayList<String> suffixList = UiUtils
							.buildSuffixes(new ArrayList<String>(Arrays.asList(team.name.split(" "))));
					for (String string : suffixList) {
						if (string.toUpperCase(Locale.getDefault()).startsWith(key.toUpperCase(Locale.getDefault()))) {
							filteredTeams.add(team);
							break;
						}
					}
				}
			}
			this.filteredTeams = filteredTeams;
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(TeamViewHolder holder, int position) {
			// With an empty filtered list the bind is skipped instead of indexing into it.
			if (filteredTeams.size() <= 0) {
				return;
			}
			final Team team = filteredTeams.get(position);
			if (null != team) {
				holder.teamName.setText(team.name);
				// A tap closes the dialog first and then renders the cached history again for that
				// team.
				holder.rowContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != filterDialog) {
							filterDialog.dismiss();
						}
						updateFilteredPaymentHistory(team);
					}
				});
				com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
						new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.teamThumbnail, false);
				getImageLoader().displayImage(team.thumbnail, imageAware, buildDisplayOptions());
			}
		}

		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TeamViewHolder viewHolder = new TeamViewHolder(inflater.inflate(R.layout.row_for_team_list_selection, parent, false));
			return viewHolder;
		}

		@Override
		public int getItemCount() {
			return filteredTeams == null ? 0 : filteredTeams.size();
		}

	}

	/**
	 * Applies a team choice without a new request by rendering the last loaded history again; it
	 * does nothing once the activity is finishing.
	 */
	private void updateFilteredPaymentHistory(Team team) {
		Logger.logLine(LOG_TAG, "updateFilteredPaymentHistory()");
		if (isFinishing()) {
			return;
		}
		selectedTeam = team;
		renderData(transactionsByDate);
	}

	/**
	 * Creates the loader on first use, so bindViews, the lifecycle methods and the refresh item
	 * all share one instance.
	 */
	public PaymentHistoryLoader getHistoryLoader() {
		if (null == historyLoader) {
			historyLoader = new PaymentHistoryLoader();
		}
		return historyLoader;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logLine(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// The layout must be set before bindViews looks up its views, and bindViews also starts
		// the first load.
		setContentView(R.layout.activity_payment_history);
		initActionBarItems();
		bindViews();
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared before inflating so the refresh item is not added twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Resets the payment history service held by RequestManager before the activity is
		// destroyed.
		RequestManager.getInstance().resetPaymentHistoryService();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(LOG_TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_refresh:
				// Ignored while a request is already pending, because of the loading flag.
				getHistoryLoader().loadPaymentHistory();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		Logger.logMessage(LOG_TAG, "onPause()");
		// Detaching makes callbacks that arrive while paused skip all UI work, and any open dialog
		// is closed as well.
		getHistoryLoader().attach(null);
		if (null != filterDialog) {
			filterDialog.dismiss();
		}
		super.onPause();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(LOG_TAG, "onResume()");
		// Reattaches after a pause. A response that arrived in between was already dropped, and
		// the refresh item can load again.
		getHistoryLoader().attach(this);
	}

	/**
	 * Runs the history request for the activity it is attached to. With no activity attached, it
	 * neither starts requests nor applies their results.
	 */
	public class PaymentHistoryLoader {

		private Activity activity;

		/**
		 * Check network conn
		 */
		private boolean checkNetwork() {
			// With no attached activity the check fails silently. Otherwise a missing connection
			// hides the progress indicator, clears loading and shows the network dialog.
			if (null == activity) {
				return false;
			}
			if (!NetworkUtils.isConnected(activity)) {
				Logger.logMessage(LOG_TAG, "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				loading = false;
				/**
				 * Network is not connected
				 */
				Bundle args = new Bundle(2);
				args.putString(DIALOG_TITLE, getString(R.string.network_not_available_title));
				args.putString(DIALOG_MESSAGE, getString(R.string.network_not_available_msg));
				showCustomDialog(1, args);
				return false;
			}
			return true;
		}

		/**
		 * Load payment history
		 */
		public void loadPaymentHistory() {
			Logger.logLine(LOG_TAG, "loadPaymentHistory()");
			// The flag is set before the checks below, so a second call made while one is in
			// progress returns early; each early exit clears it again.
			if (loading) {
				return;
			}
			loading = true;
			if (null == activity) {
				loading = false;
				return;
			}
			if (!checkNetwork()) {
				loading = false;
				return;
			}
			showProgressIndicator();
			final Call<PaymentHistoryResponse> historyCall = RequestManager.getInstance()
					.getPaymentHistoryService(activity)
					.getPaymentHistory();
			// The call is kept in networkCalls while pending and removed when a callback handles
			// it.
			networkCalls.add(historyCall);
			historyCall.enqueue(new Callback<PaymentHistoryResponse>() {
				@Override
				public void onResponse(Call<PaymentHistoryResponse> call, Response<PaymentHistoryResponse> response) {
					// While detached but not finishing, the answer only resets the pending state
					// so that a later load can run; the check below then discards its data.
					if (!isFinishing() && null == activity) {
						hideProgressIndicator();
						loading = false;
						networkCalls.remove(call);
					}
					// Nothing is applied once the loader is detached or the activity is finishing.
					if (null == activity || isFinishing()) {
						return;
					}
					networkCalls.remove(call);
					loading = false;
					Logger.logMessage(LOG_TAG, "loadPaymentHistory()(): Success Case");
					if (null != response && response.isSuccessful()) {
						PaymentHistoryResponse transectionsReponse = response.body();
						if (null != transectionsReponse) {
							// Only status 200 replaces the cached history, with a copy of the
							// returned list or an empty list when it is null, and renders it.
							// Other statuses show the server's error message when there is one.
							if (transectionsReponse.status == 200) {
								Logger.logMessage(LOG_TAG, "Payment history loaded");
								transactionsByDate.clear();
								transactionsByDate = (transectionsReponse.transactionsByDate != null)
										? new ArrayList<>(transectionsReponse.transactionsByDate)
										: new ArrayList<PaymentHistoryByDate>();
								renderData(transactionsByDate);
							} else {
								Logger.logMessage(LOG_TAG, "loadPaymentHistory(): Success Case: error case");
								if (transectionsReponse.error != null) {
									Logger.logMessage(LOG_TAG, "code = " + transectionsReponse.error.code);
									Logger.logMessage(LOG_TAG, "msg = " + transectionsReponse.error.msg);
									showMessageText(transectionsReponse.error.msg);
								}
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						// For a non-success HTTP answer, the error body is parsed for a server
						// message, with a generic network error as the fallback.
						hideProgressIndicator();
						if (null != response) {
							Logger.logMessage(LOG_TAG, "loadPaymentHistory(): Un-success Case: " + response.message());
							final CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (null != commonResponse && null != commonResponse.error) {
								Logger.logMessage(LOG_TAG, "code = " + commonResponse.error.code);
								Logger.logMessage(LOG_TAG, "msg = " + commonResponse.error.msg);
								showMessageText(commonResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(LOG_TAG, "loadPaymentHistory(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(Call<PaymentHistoryResponse> call, Throwable t) {
					if (!isFinishing() && null == activity) {
						hideProgressIndicator();
						loading = false;
						networkCalls.remove(call);
					}
					if (null == activity || isFinishing()) {
						return;
					}
					networkCalls.remove(call);
					loading = false;
					hideProgressIndicator();
					Logger.logMessage(LOG_TAG, "loadPaymentHistory(): ERROR Case");
					// A cancelled call ends quietly; any other failure shows a network error
					// dialog titled with the app name.
					if (!call.isCanceled()) {
						/**
						 * Custom dialog for network error
						 */
						Bundle args = new Bundle(2);
						args.putString(DIALOG_TITLE,
								getResources().getString(R.string.app_name));
						args.putString(DIALOG_MESSAGE,
								getResources().getString(R.string.network_error));
						showCustomDialog(1, args);
					}
				}

			});
		}

		/**
		 * Pass null to detach. bindViews and onResume set the activity, and onPause clears it.
		 */
		public void attach(Activity activity) {
			this.activity = activity;
		}
	}
}
