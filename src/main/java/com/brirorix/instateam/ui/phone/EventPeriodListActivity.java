/*
 * Shows the list of period strings fetched for a schedule id and returns the tapped one to the
 * caller as the result. onCreate takes the id from saved state or the launching intent, stores
 * itself in a static instance, then sets up the loader, handler and views. bindViews starts the
 * first load, and a pull-down starts later ones. The loader's Retrofit callbacks post message 2 to
 * render the list and message 1 to stop the refresh spinner. The nested loader, handler, adapter
 * and view holder all reach activity state through the static instance, while the loader's own
 * activity field is only set between onResume and onPause.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MatchPeriodResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventPeriodListActivity extends BaseActivity {
	/**
	 * Points at the latest activity that passed the schedule id check. onDestroy clears it only
	 * when it still refers to that same activity.
	 */
	private static EventPeriodListActivity instance;
	private Handler handler;
	/**
	 * The loader's activity is cleared in onPause and set again in onResume. Callbacks that arrive
	 * while it is null still reset state but show no toast or message.
	 */
	private EventPeriodLoader loader;

	private MatchPeriodResponse periodResponse;

	private NpaLinearLayoutManager layoutManager;
	private CustomRecyclerView recyclerView;
	private EventPeriodAdapter adapter;

	private GeneralSwipeRefreshLayout swipeRefresh;

	/**
	 * Blocks overlapping requests. Every early return and every callback path sets it back to
	 * false, so the next pull-down can start a request.
	 */
	private boolean loading = false;
	/**
	 * Passed to getEventPeriods. It is saved under the same key the launching intent uses.
	 */
	private String scheduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("EventPeriodListActivity", "onCreate()");
		setContentView(R.layout.activity_event_period_list);

		// Saved state is read first, so a recreated activity keeps the id it was first given.
		if (savedInstanceState != null) {
			scheduleId = savedInstanceState.getString("EventPeriodListActivity#SCHEDULE_ID");
		} else {
			Intent mIntent = getIntent();
			if (mIntent != null && mIntent.getExtras() != null) {
				scheduleId = mIntent.getStringExtra("EventPeriodListActivity#SCHEDULE_ID");
			}
		}

		// With no id, this returns before instance, loader, handler and views are set up, so only
		// the bare layout is shown.
		if (TextUtils.isEmpty(scheduleId)) {
			Logger.logMessage("EventPeriodListActivity", "onCreate(): schedule id is null");
			return;
		}

		instance = this;
		this.loader = new EventPeriodLoader();
		loader.setActivity(this);
		handler = new PeriodHandler(this);

		bindViews();
		initActionbarItems();
	}

	@Override
	public void onPause() {
		Logger.logMessage("EventPeriodListActivity", "onPause()");
		// Detaching here stops late callbacks from showing toasts or messages on a paused screen.
		// The tracked dialog is also dismissed.
		this.getLoader().setActivity(null);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("EventPeriodListActivity", "onResume()");
		this.getLoader().setActivity(this);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("EventPeriodListActivity", "onDestroy()");
		if (handler != null) {
			// Drops pending render and reset messages so none of them run after destroy.
			handler.removeCallbacksAndMessages(null);
		}
		// A newer instance that was created before this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("EventPeriodListActivity#SCHEDULE_ID", scheduleId);
	}


	private void bindViews() {
		Logger.logMessage("EventPeriodListActivity", "bindViews()");

        recyclerView = (CustomRecyclerView) this.findViewById(R.id.RecyclerView_period_list);
        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_period_list);

		// Tells the refresh layout whether the list is away from its top. For example, with 5 rows
		// and row 0 partly scrolled off, the first completely visible position is 1, so this
		// returns true and the gesture scrolls the list instead of refreshing. If the first
		// child's top is below 0 offset, that also counts as scrolled.
		swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int totalItem = (adapter != null) ? adapter.getItemCount() : 0;
				return ((totalItem != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
						(totalItem == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
				) || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
			}
		});

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("EventPeriodListActivity", "onRefresh()");
                getLoader().loadEventPeriodList();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.accent_color);

        // The first load runs here, after both listeners are attached, so it happens once per
        // creation.
        getLoader().loadEventPeriodList();
	}

    /**
     * A loader created lazily here has no activity set. Until setActivity is called,
     * loadEventPeriodList resets loading and returns.
     */
    private EventPeriodLoader getLoader() {
        if (loader == null) {
            loader = new EventPeriodLoader();
        }
        return this.loader;
    }

    private void initActionbarItems() {
		Logger.logMessage("EventPeriodListActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Logger.logMessage("EventPeriodListActivity", "onOptionsItemSelected()");
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is emptied before the base class handles it, so this screen adds no option
		// items of its own.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first search key press and a long press on the menu key are consumed, so neither
		// reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private AlertDialog dialog;

	/**
	 * Both the title and the message keys must be present, or nothing is shown. Only type 1 fills
	 * in the title, message and an OK button. Any earlier dialog is dismissed first, so the field,
	 * which onPause dismisses, always holds the one on screen.
	 */
	private void showCustomDialog(final int dialogType, final Bundle extras) {

		if (extras != null && extras.containsKey("EventPeriodListActivity#DIALOG_TITLE") && extras.containsKey("EventPeriodListActivity#DIALOG_MESSAGE")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			switch (dialogType) {
				case 1:
					builder.setTitle(extras.getString("EventPeriodListActivity#DIALOG_TITLE"));
					builder.setMessage(extras.getString("EventPeriodListActivity#DIALOG_MESSAGE"));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// This refers to the activity's dialog field, which holds the dialog
							// created just below.
							dialog.dismiss();
						}
					});
					break;
				default:
					break;
			}
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
		} else {
			Logger.logMessage("EventPeriodListActivity", "showCustomDialog(): bundle is null");
		}
	}

	/**
	 * Holds the activity only weakly, but it works on the static instance. Both references must be
	 * non-null for a message to be handled.
	 */
	private static class PeriodHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public PeriodHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Logger.logLine("EventPeriodListActivity", "CustomHandler: handleMessage()");
			if (msg != null) {
				if (activityRef.get() == null || EventPeriodListActivity.instance == null) {
					Logger.logLine("EventPeriodListActivity", "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
					return;
				}
				switch (msg.what) {
					case 2:
						Logger.logLine("EventPeriodListActivity", "CustomHandler: handleMessage(): RENDER_LIST");
						// The response in message 2 is stored, and its values are copied into a
						// new list. A null response, or null or empty values, gives an adapter
						// with 0 items.
						EventPeriodListActivity.instance.periodResponse = (MatchPeriodResponse) msg.obj;

                        ArrayList<String> periodList = new ArrayList<>();

						if (instance.periodResponse != null && instance.periodResponse.values != null && !instance.periodResponse.values.isEmpty()) {
							for (String period : instance.periodResponse.values) {
								periodList.add(period);
							}
                        }

						// Each render replaces the previous adapter instead of updating it.
						EventPeriodListActivity.instance.adapter = new EventPeriodAdapter(periodList);
						EventPeriodListActivity.instance.recyclerView.setAdapter(EventPeriodListActivity.instance.adapter);

						EventPeriodListActivity.instance.hideProgressIndicator();
						break;
					case 1:
						Logger.logLine("EventPeriodListActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
						if (instance.swipeRefresh != null)
							instance.swipeRefresh.setRefreshing(false);
						break;
				}
			}
		}
	}

	/**
	 * Static, so it keeps no implicit reference to the activity. Its only link is the field set
	 * through setActivity, and it reads and writes shared state through the static instance.
	 */
	public static class EventPeriodLoader {
		private Activity activity;

		public EventPeriodLoader() {

		}

		public void loadEventPeriodList() {
			Logger.logMessage("EventPeriodListActivity", "loadEventPeriodList()");

			// If a request is already in flight, for example a pull-down during the first load,
			// this returns at once and the running request continues.
			if (instance.loading)
				return;
			else
				instance.loading = true;

			if (activity == null) {
				instance.loading = false;
				return;
			}

			if (!checkNetwork()) {
				instance.loading = false;
				return;
			}

			instance.showProgressIndicator();

			Call<MatchPeriodResponse> getEventPeriodList = RequestManager.getInstance().getLiveCoverageService(activity).getEventPeriods(instance.scheduleId);
			instance.networkCalls.add(getEventPeriodList);
			getEventPeriodList.enqueue(new Callback<MatchPeriodResponse>() {

				@Override
				public void onFailure(Call<MatchPeriodResponse> call, Throwable t) {
					// While the screen is detached, the failure still clears loading, hides
					// progress, stops the spinner and forgets the call, but nothing is shown to
					// the user.
					if (EventPeriodListActivity.instance != null && activity == null) {
						EventPeriodListActivity.instance.hideProgressIndicator();
						instance.loading = false;
						instance.handler.sendEmptyMessage(1);
						instance.networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					instance.networkCalls.remove(call);
					instance.loading = false;
					instance.handler.sendEmptyMessage(1);
					Logger.logMessage("EventPeriodListActivity", "loadEventPeriodList(): ERROR Case");

					// A call that was cancelled gets no toast.
					if (!call.isCanceled()) {
						ToastUtils.showToast(R.string.network_error, activity, false);
					}

					EventPeriodListActivity.instance.hideProgressIndicator();
				}

				@Override
				public void onResponse(Call<MatchPeriodResponse> call, Response<MatchPeriodResponse> response) {

					if (instance != null && activity == null) {
						EventPeriodListActivity.instance.hideProgressIndicator();
						instance.loading = false;
						instance.handler.sendEmptyMessage(1);
						instance.networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					// Message 1 is sent before the result is examined, so the refresh spinner
					// stops in every outcome.
					instance.networkCalls.remove(call);
					instance.loading = false;
					instance.handler.sendEmptyMessage(1);
					Logger.logMessage("EventPeriodListActivity", "loadEventPeriodList(): Success Case");

					// Only an HTTP success whose body has status 200 renders the list, through
					// message 2. Any other body status shows the body's error text. If the HTTP
					// call failed, the error body is parsed, and the generic network error string
					// is shown when that parse yields no error.
					if (response != null && response.isSuccessful()) {
						MatchPeriodResponse respData = response.body();
						if (respData != null) {
							if (respData.status == 200) {
								Logger.logMessage("EventPeriodListActivity", "Event period list downloaded");
								Message msg = instance.handler.obtainMessage(2, respData);
								instance.handler.sendMessage(msg);
							} else {
								Logger.logMessage("EventPeriodListActivity", "loadEventPeriodList(): Success Case: error case");
								instance.handler.sendEmptyMessage(1);
								if (respData.error != null) {
									Logger.logMessage("EventPeriodListActivity", "code = " + respData.error.code);
									Logger.logMessage("EventPeriodListActivity", "msg = " + respData.error.msg);
									instance.showMessageText(respData.error.msg);
								}
								EventPeriodListActivity.instance.hideProgressIndicator();
							}
						} else {
							EventPeriodListActivity.instance.hideProgressIndicator();
						}
					} else {
						EventPeriodListActivity.instance.hideProgressIndicator();

						if (response != null) {
							Logger.logMessage("EventPeriodListActivity", "loadEventPeriodList(): Un-success Case: " + response.message());
							CommonResponse err = ResponseParser.parseCommonResponse(response.errorBody());
							if (err != null && err.error != null) {
								Logger.logMessage("EventPeriodListActivity", "code = " + err.error.code);
								Logger.logMessage("EventPeriodListActivity", "msg = " + err.error.msg);
								instance.showMessageText(err.error.msg);
							} else {
								instance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("EventPeriodListActivity", "loadEventPeriodList(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}
					}
				}

			});
		}


		/**
		 * With no connection, this resets progress, loading and the spinner, then shows the type 1
		 * dialog with the network title and message. The cast relies on the loader's activity
		 * being this activity type.
		 */
		private boolean checkNetwork() {
			if (activity == null) return false;
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("EventPeriodListActivity", "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.loading = false;
				instance.handler.sendEmptyMessage(1);
				Bundle bundle = new Bundle(2);
				bundle.putString("EventPeriodListActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString("EventPeriodListActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				((EventPeriodListActivity) activity).showCustomDialog(1, bundle);
				return false;
			}

			return true;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

    /**
     * A null list counts as empty. In that case getItem and binding fall back to an empty string.
     */
    private static class EventPeriodAdapter extends RecyclerView.Adapter<EventPeriodViewHolder> {

        private ArrayList<String> items;

        public EventPeriodAdapter(ArrayList<String> items) {
            this.items = items;
        }

        public String getItem(int position) {
            return items != null ? items.get(position) : "";
        }

        @Override
        public void onBindViewHolder(final EventPeriodViewHolder holder, final int position) {
            holder.bind(items != null ? items.get(position) : "", position);
        }

        @Override
        public EventPeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event_period_list, parent, false);
            // The view holder is an inner class, so it needs an enclosing activity, which is taken
            // from the static instance.
            return instance.new EventPeriodViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

    }

	private class EventPeriodViewHolder extends RecyclerView.ViewHolder {

		public View rootView;
		public TextView label;

        public EventPeriodViewHolder(View view) {
            super(view);

            this.rootView = view;
			this.label = (TextView) view.findViewById(R.id.lblListItem);
        }

		public void bind(String message, final int position) {

            label.setText(message);

			// The listener is set again on every bind, so the captured position matches the row's
			// current data. A tap returns that row's string under the selected-period extra with
			// RESULT_OK, and then the screen closes.
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (v != null && v.getContext() != null && instance.adapter != null) {

						Logger.logMessage("EventPeriodListActivity", "onListItemClick(): position = " + position);

						Intent resultIntent = new Intent();
						resultIntent.putExtra("EventPeriodListActivity#SELECTED_PERIOD", instance.adapter.getItem(position));

						instance.setResult(Activity.RESULT_OK, resultIntent);
						instance.finish();
					}
				}
			});
        }
	}
}
