/*
 * Runs a feedback screen where the user picks a feedback type from a list loaded from the server,
 * types a message, optionally picks a yes, neutral or no satisfaction answer, and posts all three.
 * The inner FeedbackSender runs both network requests against an activity reference that onCreate
 * and onResume attach and onPause clears. Each request checks that reference and isFinishing
 * before starting and again in its callbacks. Both requests share the outer loading flag, so only
 * one runs at a time. Loaded types go into feedbackTypes, and the chosen type is kept in
 * typeView's text and tag, which the type dialog's rows and the send button read and write.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FeedbackType;
import com.brirorix.instateam.model.FeedbackTypeListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends BaseActivity {
	
	/**
	 * Shows the chosen type's name, and its tag holds that type's code; the send button treats a
	 * null tag as no type chosen.
	 */
	private TextView typeView;
	
	/**
	 * Created in onCreate; getFeedbackSender makes a new one only if this is still null.
	 */
	private FeedbackSender feedbackSender;
	/**
	 * Stays null until a load returns body status 200, and may still be null then if the body had
	 * no list; a null here makes a user tap on the type row start a load instead of opening the
	 * dialog.
	 */
	private ArrayList<FeedbackType> feedbackTypes;
	
	/**
	 * Set before the network check and cleared on every early return, and in callbacks unless the
	 * activity is finishing.
	 */
	private boolean loading;
	
	/**
	 * Kept across dialog openings so later openings only swap its list through setTypes.
	 */
	private FeedbackTypeAdapter typeAdapter;
	
	/**
	 * One text row per type; tapping a row copies that type's name and code into typeView and
	 * dismisses alertDialog.
	 */
	private class FeedbackTypeAdapter extends RecyclerView.Adapter<FeedbackTypeAdapter.ItemViewHolder> {
		private List<FeedbackType> feedbackTypes;
		
		FeedbackTypeAdapter(final List<FeedbackType> feedbackTypes) {
			// Keeps the caller's list reference as given, so it shows the same list object that
			// feedbackTypes pointed to when it was passed in.
			this.feedbackTypes = feedbackTypes;
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemCount() {
			// A null list counts as zero rows, so an adapter built before any load renders empty
			// instead of throwing.
			if (feedbackTypes == null) {
				return 0;
			}
			return feedbackTypes.size();
		}
		
		@Override
		public void onBindViewHolder(final ItemViewHolder itemViewHolder, final int index) {
			final FeedbackType investmentType = this.feedbackTypes.get(index);
			itemViewHolder.nameView.setText(investmentType.name);
			// The choice is stored only on typeView, and the send button reads it back from the
			// tag.
			itemViewHolder.nameView.setOnClickListener(view -> {
				typeView.setText(investmentType.name);
				typeView.setTag(investmentType.code);
				alertDialog.dismiss();
			});
		}
		
		@Override
		public ItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
			return new ItemViewHolder(
					LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_feedback_type, viewGroup, false));
		}
		
		
		void setTypes(final List<FeedbackType> feedbackTypes) {
			this.feedbackTypes = feedbackTypes;
			notifyDataSetChanged();
		}
		
		class ItemViewHolder extends RecyclerView.ViewHolder {
			
			public TextView nameView;
			
			public ItemViewHolder(View itemView) {
				super(itemView);
				// Caches the row's name view so binding does not search the layout again.
				this.nameView = (TextView) itemView.findViewById(R.id.TextView_name);
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void bindViews() {
		Logger.logMessage("FeedbackActivity", "bindViews()");
		this.typeView = (TextView) findViewById(R.id.TextView_feedback_type);
		RadioButton yesButton = (RadioButton) findViewById(R.id.RadioButton_yes);
		RadioButton neutralButton = (RadioButton) findViewById(R.id.RadioButton_neutral);
		RadioButton noButton = (RadioButton) findViewById(R.id.RadioButton_no);
		// The three listeners make the radio buttons exclusive: checking one unchecks the other
		// two, and the isChecked guard makes those uncheck events do nothing, so the changes do
		// not cascade.
		yesButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				yesButton.setChecked(true);
				neutralButton.setChecked(false);
				noButton.setChecked(false);
			}
		});
		neutralButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				yesButton.setChecked(false);
				neutralButton.setChecked(true);
				noButton.setChecked(false);
			}
		});
		noButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				yesButton.setChecked(false);
				neutralButton.setChecked(false);
				noButton.setChecked(true);
			}
		});
		findViewById(R.id.TextView_not_now).setOnClickListener(view -> finish());
		// Validation runs in order, type first, then text, and stops at the first miss; for
		// example, with no type tag and empty text only the select-type message appears.
		findViewById(R.id.TextView_send_feedback).setOnClickListener(view -> {
			Object tag = typeView.getTag();
			if (tag == null) {
				showMessageRes(R.string.select_feedback_type);
				return;
			}
			// The text is trimmed first, so input made only of spaces counts as empty.
			String feedback = ((EditText) findViewById(R.id.EditText_feedback)).getText().toString().trim();
			if (TextUtils.isEmpty(feedback)) {
				showMessageRes(R.string.enter_your_feedback);
				return;
			}
			HashMap<String, String> queryMap = new HashMap<>();
			// Casting the Object tag to int unboxes it, so the tag must hold an Integer; a code of
			// 7 is sent as "7".
			queryMap.put("type", String.valueOf((int)tag));
			queryMap.put("message", feedback);
			// This is null when no radio button is checked, so the map may carry a null value.
			queryMap.put("satisfied", getSatisfiedValue());
			getFeedbackSender().sendFeedback(queryMap);
		});
		// Passing true lets the chooser load the types first when none are held yet.
		findViewById(R.id.RelativeLayout_feedback_type_container).setOnClickListener(view -> showFeedbackTypes(true));
		UiUtils.hideKeyboardAndRestore(this, (EditText) findViewById(R.id.EditText_feedback));
		findViewById(R.id.root_view).setOnTouchListener((view, motionEvent) -> {
			// Returning false leaves the touch unconsumed, so views under the root still get it
			// after the keyboard is hidden.
			UiUtils.hideKeyboardAndRestore(this, (EditText) findViewById(R.id.EditText_feedback));
			return false;
		});
	}
	
	/**
	 * A sender made here has no activity until setActivity is called, and until then both of its
	 * requests return without doing anything.
	 */
	private FeedbackSender getFeedbackSender() {
		if (feedbackSender == null) {
			feedbackSender = new FeedbackSender();
		}
		return feedbackSender;
	}
	
	/**
	 * Maps yes, neutral and no to "1", "2" and "3", checked in that order, and returns null when
	 * none is checked.
	 */
	private String getSatisfiedValue() {
		if (((RadioButton) findViewById(R.id.RadioButton_yes)).isChecked()) {
			return "1";
		}
		if (((RadioButton) findViewById(R.id.RadioButton_neutral)).isChecked()) {
			return "2";
		}
		if (((RadioButton) findViewById(R.id.RadioButton_no)).isChecked()) {
			return "3";
		}
		return null;
	}
	
	private void initActionBar() {
		Logger.logMessage("FeedbackActivity", "initActionbarItems()");
		// The up arrow this shows is handled by the home case in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * A true flag means a user tap, which may start a load; the load's success callback calls back
	 * with false, which goes straight to the list or the empty message. For example, a tap with
	 * types not loaded triggers load(true); if the server returns an empty list, the second call
	 * shows the no-types message instead of loading again without end.
	 */
	private void showFeedbackTypes(final boolean showDialog) {
		Logger.logLine("FeedbackActivity", "showFeedbackTypesToSelect()");
		if (feedbackTypes == null && showDialog) {
			getFeedbackSender().loadFeedbackTypes(true);
			return;
		}
		if (feedbackTypes == null || feedbackTypes.isEmpty()) {
			showMessageRes(R.string.no_feedback_types_found);
			return;
		}
		// Reuses the contact-picker dialog layout, hiding its select-all checkbox and filter bar,
		// which this list does not use.
		final View layout = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
		layout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
		layout.findViewById(R.id.RelativeLayout_filter_container).setVisibility(View.GONE);
		
		((TextView) layout.findViewById(R.id.custom_dialog_textView_title)).setText(
				R.string.select_feedback_category);
		
		final RecyclerView emailContactList = (RecyclerView) layout.findViewById(R.id.RecyclerView_email_contact_list);
		emailContactList.hasFixedSize();
		final LinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(this);
		emailContactList.setLayoutManager(linearLayoutManager);
		emailContactList.addItemDecoration(
				new DividerItemDecoration(emailContactList.getContext(), linearLayoutManager.getOrientation()));
		// The adapter is reused across openings, with the latest feedbackTypes pushed into it.
		if (typeAdapter != null) {
			typeAdapter.setTypes(feedbackTypes);
		} else {
			typeAdapter = new FeedbackTypeAdapter(feedbackTypes);
		}
		emailContactList.setAdapter(typeAdapter);
		// The dialog closes through the close button, back or an outside tap, or through the row
		// click handler in the adapter.
		showAlertDialog(
				createAlertDialogBuilder().setView(layout).setCancelable(true)
						.setPositiveButton(R.string.close, (dialog, which) -> dialog.dismiss()));
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("FeedbackActivity", "onCreate()");
		setContentView(R.layout.activity_feedback);
		// The sender must be attached before loading, because loadFeedbackTypes returns at once
		// while its activity is null.
		feedbackSender = new FeedbackSender();
		feedbackSender.setActivity(this);
		// False means the first load only preselects the first type and opens no dialog.
		feedbackSender.loadFeedbackTypes(false);
		bindViews();
		initActionBar();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage("FeedbackActivity", "onCreateOptionsMenu()");
		// Clearing leaves the screen with no menu items, just the up arrow.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		Logger.logMessage("FeedbackActivity", "onDestroy()");
		RequestManager.getInstance().resetFeedbackService();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the first search-key press and a long press of the menu key, so neither reaches
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			// Stop the event from being passed onto Android
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			// Stop the event from being passed onto Android
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Logger.logMessage("FeedbackActivity", "onOptionsItemSelected()");
		// Home closes the screen, and the item still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		Logger.logMessage("FeedbackActivity", "onPause()");
		// Detaching makes callbacks that arrive while paused only hide the indicator and clear
		// loading, so a result arriving then is dropped; for example, types loaded in the
		// background are not stored.
		getFeedbackSender().setActivity(null);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("FeedbackActivity", "onResume()");
		// Reattaching lets new requests run again; a result dropped while paused is not replayed.
		getFeedbackSender().setActivity(this);
	}
	
	public class FeedbackSender {
		
		/**
		 * Null means detached; both request methods and all four callbacks test it before touching
		 * the screen.
		 */
		private Activity activity;
		
		public FeedbackSender() {
		}
		
		/**
		 * When detached, returns false without touching loading, which the callers then clear;
		 * when the network is down, it also hides the indicator and shows the titled no-network
		 * message.
		 */
		private boolean checkNetwork() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("FeedbackActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				loading = false;
				showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
				return false;
			}
			return true;
		}
		
		/**
		 * The loading flag is shared with sendFeedback, so while either request is in flight the
		 * other call is ignored.
		 */
		public void loadFeedbackTypes(final boolean showDialogWhenLoaded) {
			// Guard order matters: the detach check clears loading, the busy check leaves it alone
			// so the running request still owns it, and only then is loading set.
			Logger.logMessage("FeedbackActivity", "loadFeedbackTypes()");
			if ((activity == null) || isFinishing()) {
				// No valid data objects found
				loading = false;
				return;
			}
			// In case hardware buttons are mashed
			if (loading) {
				return;
			}
			loading = true;
			
			// Check network state and return if unavailable
			if (!checkNetwork()) {
				loading = false;
				return;
			}
			
			// From here the indicator stays on until a callback hides it.
			showProgressIndicator();
			Call<FeedbackTypeListResponse> call = RequestManager.getInstance().getFeedbackService(activity).getFeedbackTypes();
			// The call is recorded in networkCalls while in flight, and each callback removes it
			// first.
			FeedbackActivity.this.networkCalls.add(call);
			call.enqueue(new Callback<FeedbackTypeListResponse>() {
				
				@Override
				public void onFailure(Call<FeedbackTypeListResponse> call, Throwable throwable) {
					FeedbackActivity.this.networkCalls.remove(call);
					// Detached but not finishing, so cleanup runs here; when finishing, nothing is
					// reset and the method just returns below.
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						loading = false;
					}
					if (activity == null || isFinishing()) {
						// No valid data objects found
						return;
					}
					loading = false;
					
					Logger.logMessage("FeedbackActivity", "loadFeedbackTypes(): onFailure(): ERROR Case");
					hideProgressIndicator();
					// A canceled call also ends here, but no error message is shown for it.
					if (!call.isCanceled()) {
						showMessageRes(R.string.network_error);
					}
				}
				
				@Override
				public void onResponse(Call<FeedbackTypeListResponse> call,
						Response<FeedbackTypeListResponse> response) {
					FeedbackActivity.this.networkCalls.remove(call);
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						loading = false;
					}
					if (activity == null || isFinishing()) {
						// No valid data objects found
						return;
					}
					loading = false;
					hideProgressIndicator();
					
					Logger.logMessage("FeedbackActivity", "loadFeedbackTypes(): Success Case");
					if ((response != null) && response.isSuccessful()) {
						FeedbackTypeListResponse responseList = response.body();
						if (responseList != null) {
							// Success needs both a 2xx HTTP reply and status 200 in the body;
							// other body statuses show the body's error text only when one is
							// present.
							if (responseList.status == HttpURLConnection.HTTP_OK) {
								Logger.logMessage("FeedbackActivity", "Feedback types loaded.");
								// Replaces any earlier list, possibly with null, and the first
								// entry becomes the preselected type.
								feedbackTypes = responseList.types;
								if ((feedbackTypes != null) && !feedbackTypes.isEmpty()) {
									typeView.setText(feedbackTypes.get(0).name);
									typeView.setTag(feedbackTypes.get(0).code);
								}
								if (showDialogWhenLoaded) {
									showFeedbackTypes(false);
								}
							} else {
								Logger.logMessage("FeedbackActivity", "loadFeedbackTypes(): Success Case: error case");
								if (responseList.error != null) {
									Logger.logMessage("FeedbackActivity", "code = " + responseList.error.code);
									Logger.logMessage("FeedbackActivity", "msg = " + responseList.error.msg);
									showMessageText(responseList.error.msg);
								}
							}
						}
					} else if (response != null) {
						// For non-2xx replies, the error body is parsed for a server message, and
						// the generic network error is shown when none can be read.
						Logger.logMessage("FeedbackActivity", "loadFeedbackTypes(): Un-success Case: " + response.message());
						CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
						if ((commonResponse != null) && (commonResponse.error != null)) {
							Logger.logMessage("FeedbackActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("FeedbackActivity", "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						} else {
							showMessageRes(R.string.network_error);
						}
					} else {
						Logger.logMessage("FeedbackActivity", "loadFeedbackTypes(): Un-success Case");
						showMessageRes(R.string.network_error);
					}
				}
			});
		}
		
		public void sendFeedback(final HashMap<String,String> feedback) {
			// Called from the send button with the map of type, message and satisfied values.
			Logger.logMessage("FeedbackActivity", "sendFeedback()");
			// Mirrors loadFeedbackTypes: same detach checks, same shared loading flag and same
			// indicator handling.
			if ((activity == null) || isFinishing()) {
				// No valid data objects found
				loading = false;
				return;
			}
			// In case hardware buttons are mashed
			if (loading) {
				return;
			}
			loading = true;
			
			// Check network state and return if unavailable
			if (!checkNetwork()) {
				loading = false;
				return;
			}
			
			showProgressIndicator();
			// The map passes through UiUtils.removeNullValues before it becomes the request, which
			// matters because satisfied may be null.
			Call<CommonResponse> call = RequestManager.getInstance().getFeedbackService(activity)
					.sendFeedback(UiUtils.removeNullValues(feedback));
			FeedbackActivity.this.networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable) {
					FeedbackActivity.this.networkCalls.remove(call);
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						loading = false;
					}
					if (activity == null || isFinishing()) {
						// No valid data objects found
						return;
					}
					loading = false;
					
					Logger.logMessage("FeedbackActivity", "sendFeedback(): onFailure(): ERROR Case");
					hideProgressIndicator();
					if (!call.isCanceled()) {
						showMessageRes(R.string.network_error);
					}
				}
				
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					FeedbackActivity.this.networkCalls.remove(call);
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						loading = false;
					}
					if (activity == null || isFinishing()) {
						// No valid data objects found
						return;
					}
					loading = false;
					hideProgressIndicator();
					
					Logger.logMessage("FeedbackActivity", "sendFeedback(): Success Case");
					if (response.isSuccessful()) {
						CommonResponse responseList = response.body();
						if (responseList != null) {
							// On body status 200 a confirmation is shown, and the screen closes
							// only when the user dismisses it.
							if (responseList.status == HttpURLConnection.HTTP_OK) {
								Logger.logMessage("FeedbackActivity", "Feedback sent.");
								showMessageResWithListener(R.string.feedback_sent, (dialogInterface, i) -> {
									dialogInterface.dismiss();
									finish();
								});
							} else {
								Logger.logMessage("FeedbackActivity", "sendFeedback(): Success Case: error case");
								if (responseList.error != null) {
									Logger.logMessage("FeedbackActivity", "code = " + responseList.error.code);
									Logger.logMessage("FeedbackActivity", "msg = " + responseList.error.msg);
									showMessageText(responseList.error.msg);
								}
							}
						}
					} else {
						Logger.logMessage("FeedbackActivity", "sendFeedback(): Un-success Case: " + response.message());
						CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
						if ((commonResponse != null) && (commonResponse.error != null)) {
							Logger.logMessage("FeedbackActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("FeedbackActivity", "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						} else {
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
		
		public void setActivity(final Activity activity) {
			// Set from onCreate and onResume, cleared in onPause; it is the only switch between a
			// live and a detached sender.
			this.activity = activity;
		}
	}
}
