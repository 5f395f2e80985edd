/*
 * Provides an abstract base for list screens built on a swipe-to-refresh RecyclerView. A subclass
 * calls initialize, which sets the layout, wires the views, sets up the action bar and menu, and
 * loads a banner ad. Subclasses supply the adapter through createAdapter, the reload action
 * through reloadData, and the empty-list text through getEmptyMessageResId. A submitted search
 * query is passed to the adapter's filter method. Both pull-to-refresh and the refresh menu item
 * call reloadData. The searchEnabled and refreshEnabled flags are read when the options menu is
 * built, so they need to be set before that happens.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.UiUtils;
import androidx.core.view.MenuItemCompat;

/**
 * This is base activity for Activities having list view
 */
public abstract class BaseListActivity extends BaseActivity
{
	/**
	 * The only adapter the search listener filters; it is replaced whenever setUpAdapter runs.
	 */
	private SearchableAdapter adapter;
	protected GeneralSwipeRefreshLayout swipeRefreshLayout;
	protected CustomRecyclerView recyclerView;
	private SearchView searchView;
	/**
	 * Both options default to on; subclasses turn them off through the setters.
	 */
	private boolean searchEnabled = true;
	private boolean refreshEnabled = true;

	/**
	 * Initialize the action bar
	 */
	private void initActionBar()
	{
		Logger.logMessage("BaseListActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Perform all data binding and add listeners in this method
	 * Call this in {@link #initialize(Bundle)}
	 */
	private void bindViews()
	{
		Logger.logLine("BaseListActivity", "bindViews()");

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout_list);
		recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView_list);

		TextView noResultView = (TextView) findViewById(R.id.TextView_no_result_found);
		// A return value of 0 means no message; passing 0 to setText(int) would fail, because 0 is
		// not a valid resource id.
		if (getEmptyMessageResId() == 0)
			noResultView.setText(null);
		else
			noResultView.setText(getEmptyMessageResId());

		recyclerView.setHasFixedSize(true);
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Any touch on the list drops search focus and hides the keyboard; returning false lets
		// the list still scroll on that touch.
		recyclerView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (searchView != null) searchView.clearFocus();
				UiUtils.hideKeyboard(BaseListActivity.this, recyclerView);

				return false;
			}
		});
		// createAdapter is called from here inside initialize, so any data a subclass needs to
		// build its adapter must be ready before initialize.
		setUpAdapter();
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
		{
			@Override
			public boolean canScrollUp()
			{
				int totalItems = adapter != null ? adapter.getItemCount() : 0;
				// Since && binds before ||, this is three alternatives. With 10 items and item 3
				// as the first fully visible one, it returns true, which blocks pull-to-refresh.
				// With item 0 fully visible and the first child's top at 0, it returns false,
				// which allows the pull. For an empty list the position is -1, so only a first
				// child with a top above 0 returns true.
				return totalItems != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0 || totalItems == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0 || layoutManager.getChildAt(0) != null &&
						layoutManager.getChildAt(0).getTop() > 0;
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				Logger.logMessage("BaseListActivity", "onRefresh()");
				// The spinner is cleared right away, before reloadData, so it never stays shown
				// after a pull.
				swipeRefreshLayout.setRefreshing(false);
				reloadData();
			}
		});

		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
	}

	/**
	 * The order matters: the layout must be set before bindViews looks up views, and the views
	 * must exist before the menu and ad are set up.
	 */
	protected void initialize(Bundle savedInstanceState)
	{
		Logger.logLine("BaseListActivity", "onCreate()");

		setContentView(R.layout.activity_list_activity);
		bindViews();
		initActionBar();
		refreshOptionsMenu();
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	/**
	 * Calls {@link #createAdapter()} to create the adapter to be used by recycler view.
	 * Override {@link #createAdapter()} method to provide your RecyclerView Adapter.
	 */
	protected void setUpAdapter()
	{
		// Can be called again by a subclass to swap adapters; filtering then goes to the new one.
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Set whether refresh item should be enabled in options menu or not
	 *
	 * @param refreshEnabled
	 */
	protected void setRefreshEnabled(boolean refreshEnabled)
	{
		this.refreshEnabled = refreshEnabled;
	}

	/**
	 * Set whether search option should be enabled in options menu or not
	 *
	 * @param searchEnabled
	 */
	protected void setSearchEnabled(boolean searchEnabled)
	{
		this.searchEnabled = searchEnabled;
	}

	/**
	 * Shows the no result message instead of the list, or the list instead of the message
	 *
	 * @param show
	 */
	public void showNoResults(boolean show)
	{
		// Toggles both views so that exactly one of the message and the list is visible.
		findViewById(R.id.TextView_no_result_found).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.GeneralSwipeRefreshLayout_list).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		Logger.logMessage("BaseListActivity", "onCreateOptionsMenu()");

		if (searchEnabled)
		{
			getMenuInflater().inflate(R.menu.search_menu, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);
			// The search field is the action view of the inflated search menu item.
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

			// These ids point to the SearchView's own search and close buttons, whose icons are
			// replaced here.
			ImageView icon = (ImageView) searchView.findViewById(R.id.search_button);
			icon.setImageResource(R.drawable.ic_wrapper_search);

			ImageView cancelIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
			cancelIcon.setImageResource(R.drawable.ic_action_remove_dark);

			UiUtils.setWhiteText(searchView);

			searchView.setOnSearchClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// While the search field is expanded, every menu item except search is hidden.
					for (int index = 0; index < menu.size(); index++)
					{
						MenuItem item = menu.getItem(index);
						if (item.getItemId() != R.id.action_search)
						{
							item.setVisible(false);
						}
					}
				}
			});

			searchView.setOnCloseListener(new SearchView.OnCloseListener()
			{
				@Override
				public boolean onClose()
				{
					for (int index = 0; index < menu.size(); index++)
					{
						MenuItem item = menu.getItem(index);
						if (item.getItemId() != R.id.action_search)
							item.setVisible(true);
					}

					// Returning false lets the SearchView still carry out its normal close.
					return false;
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					if (adapter != null)
					{
						// The boolean returned by filter is ignored here.
						adapter.filter(query);
					}
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					// Typing alone does not filter; filtering only happens when the query is
					// submitted.
					return false;
				}
			});
		}

		// The refresh items are inflated after the search item, so they follow it in the menu.
		if (refreshEnabled)
			getMenuInflater().inflate(R.menu.refresh_menu_items, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		Logger.logLine("BaseListActivity", "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.logLine("BaseListActivity", "onKeyDown()");

		// The first back press closes an expanded search and is consumed; otherwise the key goes
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (searchView != null && !searchView.isIconified())
			{
				searchView.setIconified(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage("BaseListActivity", "onOptionsItemSelected()");
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			// Does the same reload as pull-to-refresh.
			case R.id.menu_refresh:
				reloadData();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		Logger.logLine("BaseListActivity", "onPause()");
		// Collapses the search when the screen is paused, so it is not still open when the user
		// returns.
		if (searchView != null)
		{
			searchView.clearFocus();
			searchView.setIconified(true);
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logLine("BaseListActivity", "onResume()");
	}

	/**
	 * Removes the scroll-up check and replaces the refresh listener with one that only hides the
	 * spinner, so pulling no longer calls reloadData.
	 */
	protected void resetRefreshListeners()
	{
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setOnChildScrollUpListener(null);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Return the adapter for the recycler view
	 */
	abstract SearchableAdapter createAdapter();

	/**
	 * What to do when user tries to refresh the list.
	 * called when menu refresh item is selected or user pulls to refresh the list
	 */
	abstract void reloadData();

	/**
	 * returns the string resource of the message to be shown when no items are there in list, or 0 for none
	 */
	abstract int getEmptyMessageResId();

	/**
	 * An adapter base that adds a text filter; a subclass decides what matching means and what the
	 * boolean result reports.
	 */
	abstract class SearchableAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
	{
		/**
		 * filters the view based on query text
		 *
		 * @param text
		 * @return
		 */
		abstract boolean filter(String text);
	}

}
