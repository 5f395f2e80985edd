/*
 * Fetches a list of category names from the server, shows them in a pull-to-refresh list, and
 * returns the name the user taps or types to the caller through setResult under the key
 * "CommonConstants#KEY_SELECTED_CATEGORY_NAME". onCreate stores the activity in the static
 * instance field, creates and attaches a CategoryLoader, builds a MessageHandler, then bindViews
 * starts the first load. The loader enqueues a Retrofit call. Its callbacks post message 1 to stop
 * the refresh spinner and message 2, carrying the response, which the handler turns into a header
 * plus rows in a new CategoryAdapter. The nested classes reach the activity only through the
 * static instance, the loading flag stops overlapping requests, and onPause detaches the loader so
 * late callbacks only reset state instead of rendering.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TrackItemCategoryListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrackItemCategoryListActivity extends BaseActivity {

	/**
	 * Current activity, set in onCreate before any view or loader work and cleared in onDestroy
	 * only if it still points at this object; the nested static classes and network callbacks
	 * dereference it directly.
	 */
	private static TrackItemCategoryListActivity instance;

	private CustomRecyclerView recyclerView;

	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private NpaLinearLayoutManager layoutManager;

	private CategoryAdapter adapter;

	private Handler messageHandler;

	/**
	 * Set true when a load starts and reset on every exit of loadCategories and in both callbacks,
	 * so a refresh pulled while a request is in flight is ignored.
	 */
	private boolean loading;

	private CategoryLoader categoryLoader;
	/**
	 * Response most recently rendered by message 2 in MessageHandler.
	 */
	private TrackItemCategoryListResponse categoryResponse;

	public TrackItemCategoryListActivity() {
		loading = false;
	}

	/**
	 * Must run after instance is assigned, because it calls instance.findViewById and ends by
	 * starting the first category load.
	 */
	private void bindViews() {
		Logger.logMessage("TrackItemCategoryListActivity", "bindViews()");
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_categories);
		NpaLinearLayoutManager llm = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		layoutManager = llm;

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout_categories);
		swipeRefreshLayout
				.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
					@Override
					public boolean canScrollUp() {
						// Returning true blocks pull-to-refresh. For example, with 5 items and
						// first fully visible position 2 the first clause is true. With 0 items
						// the position is -1 (NO_POSITION), so only the first child's top offset
						// can block it.
						int count = 0;
						if (adapter != null)
							count = adapter.getItemCount();

						// Only allow pull-to-refresh when the list is scrolled to its very top
						boolean shouldScrollUp = ((count != 0 && layoutManager
								.findFirstCompletelyVisibleItemPosition() != 0)
								|| (count == 0 && layoutManager
										.findFirstCompletelyVisibleItemPosition() > 0)
								|| (layoutManager.getChildAt(0) != null && layoutManager
										.getChildAt(0).getTop() > 0));

						return shouldScrollUp;
					}
				});
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						Logger.logMessage("TrackItemCategoryListActivity", "onRefresh()");
						// If a load is already running, loadCategories returns at once; the
						// running call's callback still sends message 1, which stops this spinner.
						getCategoryLoader().loadCategories();
					}
				});

		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

		final EditText categoryNameInput = (EditText) instance
				.findViewById(R.id.EditText_category_name);
		View createNewCategoryBtn = findViewById(R.id.Button_create_new_category);
		createNewCategoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so input of only spaces counts as empty and shows dialog 1 asking for
				// the category name instead of returning.
				String categoryName = categoryNameInput.getText().toString().trim();
				if (TextUtils.isEmpty(categoryName)) {
					Bundle bundle = new Bundle(2);
					bundle.putString("TrackItemCategoryListActivity#DIALOG_TITLE",
							TrackItemCategoryListActivity.instance.getResources().getString(
									R.string.app_name));
					bundle.putString("TrackItemCategoryListActivity#DIALOG_MESSAGE",
							TrackItemCategoryListActivity.instance.getResources().getString(
									R.string.please_enter)
									+ " "
									+ TrackItemCategoryListActivity.instance.getResources()
											.getString(R.string.category_name));
					TrackItemCategoryListActivity.instance.showCustomDialog(1, bundle);
					return;
				}

				// A typed name is returned under the same extra key as a tapped list row, so the
				// caller receives both kinds the same way.
				Intent data = new Intent();
				data.putExtra("CommonConstants#KEY_SELECTED_CATEGORY_NAME", categoryName);
				TrackItemCategoryListActivity.instance.setResult(RESULT_OK, data);
				TrackItemCategoryListActivity.instance.finish();
			}
		});

		View rootView = findViewById(R.id.root_view_track_item_category_list);
		// Returning false leaves the touch unconsumed, so the root view still handles it after the
		// keyboard is hidden.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(TrackItemCategoryListActivity.instance,
						categoryNameInput);
				return false;
			}
		});

		UiUtils.hideKeyboardAndRestore(instance, categoryNameInput);

		getCategoryLoader().loadCategories();
	}

	/**
	 * onCreate already creates the loader, so this fallback is only reached if the field is null.
	 * A loader made here has no activity attached, and loadCategories then returns without
	 * loading.
	 */
	private CategoryLoader getCategoryLoader() {
		if (categoryLoader == null)
			categoryLoader = new CategoryLoader();
		return categoryLoader;
	}

	private void initActionbarItems() {
		Logger.logMessage("TrackItemCategoryListActivity", "initActionbarItems()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Needs both the title and message keys in the bundle; otherwise it logs and shows nothing.
	 * Only dialogId 1 sets the title, message and OK button.
	 */
	private void showCustomDialog(final int dialogId, Bundle dialogBundle) {
		if (dialogBundle == null
				|| !dialogBundle.containsKey("TrackItemCategoryListActivity#DIALOG_TITLE")
				|| !dialogBundle.containsKey("TrackItemCategoryListActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("TrackItemCategoryListActivity", "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(TrackItemCategoryListActivity.this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow the search key while the dialog is shown
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		switch (dialogId) {

		case 1: {
			builder.setTitle(
					dialogBundle.getString("TrackItemCategoryListActivity#DIALOG_TITLE")).setMessage(
					dialogBundle.getString("TrackItemCategoryListActivity#DIALOG_MESSAGE"));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Dismisses through the field, which by click time holds the dialog created
					// below.
					messageDialog.dismiss();
				}
			});
			break;
		}

		default: {
			break;
		}
		}

		// Any previous dialog is dismissed first, so at most one dialog is tracked and shown at a
		// time.
		if (messageDialog != null) {
			messageDialog.dismiss();
		}
		messageDialog = builder.create();
		messageDialog.setCanceledOnTouchOutside(true);
		messageDialog.show();
	}

	/**
	 * Dialog currently shown; onPause dismisses it so it does not outlive the visible activity.
	 */
	private AlertDialog messageDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logMessage("TrackItemCategoryListActivity", "onCreate()");

		setContentView(R.layout.activity_track_item_category_list);

		TrackItemCategoryListActivity.instance = this;

		// Attached here so the load started inside bindViews has a context; onResume attaches the
		// same loader again.
		categoryLoader = new CategoryLoader();
		categoryLoader.attach(this);

		// Created on the main thread in onCreate, so the no-argument Handler posts to the main
		// looper and both messages are handled on the UI thread.
		messageHandler = new MessageHandler(this);

		bindViews();

		initActionbarItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("TrackItemCategoryListActivity", "onDestroy()");

		// Drops pending spinner and render messages so none runs after destruction.
		if (messageHandler != null)
			messageHandler.removeCallbacksAndMessages(null);

		// Guards against clearing a newer instance that was created before this one's onDestroy
		// ran.
		if (instance == this)
			instance = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		}

		// A long press on the menu key is consumed, matching the menu being emptied in
		// onCreateOptionsMenu.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("TrackItemCategoryListActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes without calling setResult, so the caller receives Android's default
			// RESULT_CANCELED.
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logMessage("TrackItemCategoryListActivity", "onPause()");

		// With the loader detached, callbacks arriving while paused only clear progress, the
		// loading flag and the call record, and skip rendering.
		getCategoryLoader().attach(null);

		if (messageDialog != null)
			messageDialog.dismiss();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.logMessage("TrackItemCategoryListActivity", "onResume()");

		getCategoryLoader().attach(this);
	}

	/**
	 * Holds either a header (categoryName null) or a selectable row (header null); getItemViewType
	 * decides by testing categoryName.
	 */
	static class CategoryItem {
		CategoryItem(String hdr, String name) {
			header = hdr;
			categoryName = name;
		}

		public String categoryName, header;
	}

	/**
	 * View type 1 is a category row and 2 is a header. For example, categories ["A","B"] become
	 * items [header, A, B] with types [2, 1, 1].
	 */
	private static class CategoryAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<CategoryItem> categories;

		public CategoryAdapter(ArrayList<CategoryItem> categories) {
			this.categories = categories;
		}

		@Override
		public int getItemCount() {
			return (this.categories == null) ? 0 : this.categories.size();
		}

		/**
		 * Returns null for the header position, whose categoryName is null.
		 */
		public String getCategoryName(int position) {
			return (categories != null && categories.get(position) != null) ? categories.get(
					position).categoryName
					: null;
		}

		@Override
		public int getItemViewType(int position) {
			return (categories.get(position).categoryName != null) ? 1 : 2;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			CategoryItem item = categories.get(position);
			if (viewHolder instanceof TitleViewHolder)
				((TitleViewHolder) viewHolder).bind(item.header, position);
			else if (viewHolder instanceof EventTypeViewHolder)
				((EventTypeViewHolder) viewHolder).bind(item.categoryName, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			if (viewType == 1) {
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(
						R.layout.row_for_event_type, viewGroup, false);
				viewHolder = new EventTypeViewHolder(view);
			} else if (viewType == 2) {
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(
						R.layout.list_title_without_border, viewGroup, false);
				viewHolder = new TitleViewHolder(view);
			} else
				throw new RuntimeException(instance.getResources().getString(
						R.string.exception_no_view_type)
						+ " : "
						+ viewType);
			return viewHolder;
		}

		private class EventTypeViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public TextView textView;

			public EventTypeViewHolder(View view) {
				super(view);
				itemView = view;
				textView = (TextView) view.findViewById(R.id.TextView_event_type);
				view.findViewById(R.id.ImageView_event_type).setVisibility(View.GONE);
			}

			/**
			 * The click listener is attached only for non-null text, so header-like rows never
			 * return a result. The bound position is looked up again in instance.adapter when
			 * clicked.
			 */
			public void bind(String text, final int position) {
				if (text != null) {
					textView.setText(text);

					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v == null || v.getContext() == null || instance.adapter == null)
								return;

							Logger.logMessage("TrackItemCategoryListActivity",
									"onListItemClick(): position = " + position);

							Intent data = new Intent();
							data.putExtra(
									"CommonConstants#KEY_SELECTED_CATEGORY_NAME",
									instance.adapter.getCategoryName(position));
							instance.setResult(RESULT_OK, data);
							instance.finish();
						}
					});
				}
			}
		}

		private class TitleViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;

			public TitleViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.text_view_title);
			}

			public void bind(String title, int position) {
				titleView.setText(title);
			}
		}
	}

	/**
	 * Holds the activity weakly but acts on the static instance; it checks both before touching
	 * any views.
	 */
	private static class MessageHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public MessageHandler(Activity activity) {
			super();
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("TrackItemCategoryListActivity", "CustomHandler: handleMessage()");
			if (msg == null)
				return;

			if (activityRef.get() == null || TrackItemCategoryListActivity.instance == null) {
				Logger.logLine("TrackItemCategoryListActivity",
						"CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
				return;
			}

			switch (msg.what) {

			// Reset the pull-down refresh indicator
			case 1: {
				Logger.logLine("TrackItemCategoryListActivity",
						"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
				if (instance.swipeRefreshLayout != null)
					instance.swipeRefreshLayout.setRefreshing(false);
				break;
			}

			// Render the downloaded category list
			case 2: {
				Logger.logLine("TrackItemCategoryListActivity",
						"CustomHandler: handleMessage(): RENDER_LIST");

				instance.categoryResponse = (TrackItemCategoryListResponse) msg.obj;
				ArrayList<CategoryItem> itemList = new ArrayList<CategoryItem>();
				CategoryItem item = null;

				// The header is added only when at least one category exists. A null response or
				// empty list gives an empty item list, shows the empty-list text and still
				// installs an empty adapter.
				if (instance.categoryResponse != null && instance.categoryResponse.categories != null
						&& !instance.categoryResponse.categories.isEmpty()) {
					item = new CategoryItem(instance.getResources().getString(
							R.string.select_track_item_category), null);
					itemList.add(item);
					for (String category : instance.categoryResponse.categories) {
						item = new CategoryItem(null, category);
						itemList.add(item);
					}
				}

				if (itemList.size() > 0)
					instance.findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
				else
					instance.findViewById(R.id.TextView_empty_list_msg).setVisibility(View.VISIBLE);

				// Each render replaces the adapter, and row clicks read names through this field.
				instance.adapter = new CategoryAdapter(itemList);
				instance.recyclerView.setAdapter(instance.adapter);

				instance.hideProgressIndicator();

				break;
			}

			default:
				break;

			}
		}
	}

	public static class CategoryLoader {

		private Activity activity;

		/**
		 * Returns false when detached. When offline, it also resets the progress indicator, the
		 * loading flag and the spinner, and shows the network dialog, so callers only need to
		 * clear loading.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null)
				return false;

			boolean networkAvailable = false;
			if (!NetworkUtils.isConnected(activity)) {
				Logger.logMessage("TrackItemCategoryListActivity",
						"isNetworkAvailable(): No N/w Available");

				instance.hideProgressIndicator();

				instance.loading = false;

				instance.messageHandler.sendEmptyMessage(1);

				Bundle bundle = new Bundle(2);

				bundle.putString("TrackItemCategoryListActivity#DIALOG_TITLE", activity.getResources().getString(
						R.string.network_not_available_title));
				bundle.putString("TrackItemCategoryListActivity#DIALOG_MESSAGE", activity.getResources().getString(
						R.string.network_not_available_msg));

				instance.showCustomDialog(1, bundle);
			} else
				networkAvailable = true;

			return networkAvailable;
		}

		/**
		 * The steps run in this order: reject if a load is running, mark loading, require an
		 * attached activity, check the network, show progress, then enqueue the call and record it
		 * in instance.networkCalls, which each callback removes.
		 */
		public void loadCategories() {
			Logger.logMessage("TrackItemCategoryListActivity", "loadTrackItemCategories()");

			if (instance.loading)
				return;

			instance.loading = true;

			if (activity == null) {
				instance.loading = false;
				return;
			}

			if (!isNetworkAvailable()) {
				instance.loading = false;
				return;
			}

			instance.showProgressIndicator();

			Call<TrackItemCategoryListResponse> call = RequestManager.getInstance()
					.getTeamTrackItemsService(activity).getTrackItemCategories();
			instance.networkCalls.add(call);

			call.enqueue(new Callback<TrackItemCategoryListResponse>() {
				@Override
				public void onResponse(Call<TrackItemCategoryListResponse> call,
						Response<TrackItemCategoryListResponse> response) {

					// When the loader was detached while the request ran, state is reset here and
					// the check below returns before any rendering.
					if (instance != null && activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.messageHandler
								.sendEmptyMessage(1);
						instance.networkCalls.remove(call);
					}

					if (activity == null)
						return;

					instance.networkCalls.remove(call);

					instance.loading = false;

					instance.messageHandler
							.sendEmptyMessage(1);

					Logger.logMessage("TrackItemCategoryListActivity",
							"loadTrackItemCategories(): Success Case");

					// Only an HTTP success whose body has status 200 renders the list. For
					// example, HTTP 200 with body status 401 takes the else branch: it sends
					// message 1 and shows body.error.msg if present.
					if (response != null && response.isSuccessful()) {

						TrackItemCategoryListResponse categoryListResponse = response
								.body();
						if (categoryListResponse != null) {
							if (categoryListResponse.status == 200) {
								Logger.logMessage("TrackItemCategoryListActivity",
										"Category Names downloaded");

								Message msg = instance.messageHandler
										.obtainMessage(2, categoryListResponse);
								instance.messageHandler.sendMessage(msg);
							} else {
								Logger.logMessage("TrackItemCategoryListActivity",
										"loadTrackItemCategories(): Success Case: error case");
								instance.messageHandler
										.sendEmptyMessage(1);

								if (categoryListResponse.error != null) {
									Logger.logMessage("TrackItemCategoryListActivity", "code = "
											+ categoryListResponse.error.code);
									Logger.logMessage("TrackItemCategoryListActivity", "msg = "
											+ categoryListResponse.error.msg);
									instance.showMessageText(categoryListResponse.error.msg);
								}

								instance.hideProgressIndicator();
							}
						} else
							instance.hideProgressIndicator();
					} else {
						instance.hideProgressIndicator();

						if (response != null) {
							Logger.logMessage("TrackItemCategoryListActivity",
									"loadTrackItemCategories(): Un-success Case: " + response.message());

							// For a non-2xx reply the error body is parsed as CommonResponse. Its
							// error message is shown if present; otherwise the generic
							// network_error string is shown.
							CommonResponse errorResponse = ResponseParser
									.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("TrackItemCategoryListActivity", "code = "
										+ errorResponse.error.code);
								Logger.logMessage("TrackItemCategoryListActivity", "msg = "
										+ errorResponse.error.msg);
								instance.showMessageText(errorResponse.error.msg);
							} else
								instance.showMessageRes(R.string.network_error);
						} else {
							Logger.logMessage("TrackItemCategoryListActivity",
									"loadTrackItemCategories(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}
					}				
				}

				@Override
				public void onFailure(Call<TrackItemCategoryListResponse> call, Throwable t) {
					if (instance != null && activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.messageHandler
								.sendEmptyMessage(1);
						instance.networkCalls.remove(call);
					}

					if (activity == null)
						return;

					instance.networkCalls.remove(call);

					instance.loading = false;

					instance.messageHandler
							.sendEmptyMessage(1);

					Logger.logMessage("TrackItemCategoryListActivity",
							"loadTrackItemCategories(): ERROR Case");

					// No toast is shown when the failure comes from the call being canceled.
					if(!call.isCanceled())
						ToastUtils.show(R.string.network_error, activity, false);

					instance.hideProgressIndicator();
				}
			});
		}

		/**
		 * Passing null detaches the loader, which makes loadCategories a no-op and sends callbacks
		 * down the reset-only path.
		 */
		public void attach(Activity activity) {
			this.activity = activity;
		}
	}
}
