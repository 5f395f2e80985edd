/*
 * Shows a feed of social posts in a RecyclerView, with a header row for creating new posts, either
 * as the home activity's tab at position 3 or inside a standalone SocialMediaActivity. Lifecycle
 * callbacks and the home tab callback lead to onTabResume and onTabPause, which attach or detach
 * the activity held by the PostActions helper. PostActions sends the Retrofit requests and passes
 * the results to PostListHandler, which builds the row list (header first) and hands it to
 * PostListAdapter. A CachePostFilter, taken from intent extras, saved state or the filter screen's
 * result, becomes the "filters" query of each load. The handler, the adapter's click listeners and
 * onActivityResult share the fields loadingPosts, pendingScrollPosition and the two push ids.
 */
package com.brirorix.instateam.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CachePostFilter;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PostComment;
import com.brirorix.instateam.model.PostFilter;
import com.brirorix.instateam.model.PostResource;
import com.brirorix.instateam.model.SocialMediaType;
import com.brirorix.instateam.model.SocialPost;
import com.brirorix.instateam.model.SocialTabListResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.phone.CommentActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.LikedAbusedMemberActivity;
import com.brirorix.instateam.ui.phone.LiveCoverageActivity;
import com.brirorix.instateam.ui.phone.PostDetailActivity;
import com.brirorix.instateam.ui.phone.PostFilterActivity;
import com.brirorix.instateam.ui.phone.PostSocialMediaActivity;
import com.brirorix.instateam.ui.phone.SocialMediaActivity;
import com.brirorix.instateam.ui.phone.TeamSelectionToViewMatchActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.ui.widget.SeeMoreTextView;
import com.brirorix.instateam.ui.widget.SquaredImageView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SocialTabFragment extends BaseFragment {

	private static final String CUSTOM_TAG = "SocialTabFragment";

	private ViewGroup container;
	private PostListAdapter adapter;
	/**
	 * Created in onCreate. Network callbacks post message 0 (stop the pull-to-refresh spinner) and
	 * 1 (render a post list) through it, so list updates are done inside handleMessage, where it
	 * is first checked that the fragment is still attached.
	 */
	private PostListHandler handler;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private CustomRecyclerView recyclerView;
	private LinearLayoutManager layoutManager;

	private ImageLoader imageLoader;
	private DisplayImageOptions avatarOptions;
	private DisplayImageOptions mediaOptions;

	/**
	 * Created lazily by getPostActions. Its activity field acts as the on/off switch: while it is
	 * null, loadPostList returns at once and the callbacks of requests already sent skip all UI
	 * work.
	 */
	private PostActions postActions;
	/**
	 * Null means no filter. The menu title says "reset filter" while it is non-null. It is cleared
	 * when PreferenceStore reports the filter as due in onTabResume, when the filter screen
	 * returns without data, and when a header create button is tapped.
	 */
	private CachePostFilter postFilter;

	/**
	 * Keeps two post list loads from running at once. It is set before a request and cleared on
	 * each early return of loadPostList, by isNetworkAvailable, and by the request callbacks while
	 * the fragment is still added.
	 */
	private boolean loadingPosts = false;
	/**
	 * Together with tabPaused, this keeps onTabResume and onTabPause from running twice for one
	 * visit when both the fragment lifecycle and the home tab callback report the same change.
	 */
	private boolean tabResumed;
	private boolean tabPaused;
	/**
	 * Set from the intent bundle in onTabResume. The handler uses it, together with pushMediaId,
	 * to find the row to scroll to, and it is cleared after the next render.
	 */
	private String pushPostId;
	private String pushMediaId;
	/**
	 * -1 means no scroll. 0 is set when the next render should return to the top, after a refresh,
	 * a filter change or a create tap. A push match sets the row index, where the header is row 0,
	 * so the first post is row 1. The handler resets it to -1 after each render.
	 */
	private int pendingScrollPosition = -1; // to be used if we need to scroll RecyclerView


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(CUSTOM_TAG, "onCreate()");
		// Check from activity extras if it was invoked as SocialMediaActivity
		if(savedInstanceState == null) {
			// Only a fresh creation reads the host intent. A recreated fragment uses the saved
			// bundle instead, so a filter the user has reset is not brought back from the intent.
			Intent intent = getActivity().getIntent();
			if(intent != null && intent.hasExtra("SocialMediaActivity#SCHEDULE_ID")) {
				String scheduleId = intent.getStringExtra("SocialMediaActivity#SCHEDULE_ID");
				String scheduleName = intent.getStringExtra("SocialMediaActivity#SCHEDULE_NAME");
				// The filter built here only carries the schedule id and the event name. What
				// query it produces is decided by CachePostFilter.getAppliedFilter when
				// loadPostList runs.
				postFilter = new CachePostFilter();
				postFilter.scheduleId = scheduleId;
				postFilter.selectedEventName = scheduleName;
			}
		} else {
			// On a restore the filter is rebuilt from the same keys onSaveInstanceState writes.
			// Those are written only under SocialMediaActivity with a filter set, so elsewhere
			// no filter is rebuilt.
			if(savedInstanceState.containsKey("SocialMediaActivity#SCHEDULE_ID")) {
				String scheduleId = savedInstanceState.getString("SocialMediaActivity#SCHEDULE_ID");
				String scheduleName = savedInstanceState.getString("SocialMediaActivity#SCHEDULE_NAME");
				postFilter = new CachePostFilter();
				postFilter.scheduleId = scheduleId;
				postFilter.selectedEventName = scheduleName;
			}
		}
		// The handler holds only a weak reference to the activity, so a message still queued after
		// the activity is gone finds a null reference and is dropped.
		handler = new PostListHandler(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.logMessage(CUSTOM_TAG, "onCreateOptionsMenu()");

		// Clearing first means a repeated call to this method does not add the refresh and done
		// items a second time.
		menu.clear();
		inflater.inflate(R.menu.refresh_menu_items, menu);
		inflater.inflate(R.menu.done_menu_item, menu);

		// The done item has a custom action view. Its label shows whether a filter is active, so
		// the same button either opens a blank filter screen or one pre-filled with the current
		// filter.
		final View menu_hotlist = menu.findItem(R.id.menu_done).getActionView();
		if(menu_hotlist != null) {
			if(postFilter != null) {
				TextView textView = (TextView) menu_hotlist.findViewById(R.id.TextView_menu_title);
				textView.setText(R.string.reset_filter);
			} else {
				TextView textView = (TextView) menu_hotlist.findViewById(R.id.TextView_menu_title);
				textView.setText(R.string.filter);
			}
			// A custom action view does not pass its clicks to onOptionsItemSelected on its own.
			// This listener sends them to the menu_done case through performIdentifierAction,
			// which opens the filter screen.
			menu_hotlist.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		Logger.logMessage(CUSTOM_TAG, "onCreateView()");
		// Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls,
		// and the filter and refresh buttons would not appear.
		setHasOptionsMenu(true);

		// The parameter named container is reused for the inflated root layout. The field stored
		// next is therefore this fragment's own layout, not the parent ViewGroup, and bindViews
		// and the handler search for views inside it.
		container = (ViewGroup) inflater.inflate(R.layout.fragment_social_tab, container, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.container = container;
		// The field must be set before this call, because bindViews returns without binding
		// anything when container is null.
		bindViews();
		return container;
	}

	@Override
	public void onDestroy() {
		Logger.logLine(CUSTOM_TAG, "onDestroy()");
		// The same reset is done when the home tab is unselected, so the social service is reset
		// whenever the feed stops being used.
		RequestManager.getInstance().resetSocialApiService();
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logLine(CUSTOM_TAG, "onActivityCreated()");

		// HomeActivity keeps a static instance. The instanceof check also makes sure it is this
		// fragment's own host, so the tab logic below is skipped inside SocialMediaActivity.
		final HomeActivity activity = HomeActivity.getInstance();
		if(getActivity() instanceof HomeActivity && activity != null) {
			// The social tab may already be selected when this fragment is created, so selection
			// handling runs here directly instead of waiting for a selection callback.
			if(activity.getSelectedTabPosition() == 3) {
				Logger.logLine(CUSTOM_TAG, "onTabSelected()");
				onSocialTabSelected();
			}

			// Registers the callback for tab position 3, the same index used to read this tab's
			// title from tab_titles.
			activity.setTabCallback(3, new HomeActivity.TabCallback() {

				@Override
				public void onUnselected() {
					Logger.logLine(CUSTOM_TAG, "onTabUnSelected()");

					// Pauses only if onPause has not already done so, then clears tabResumed so
					// that the next selection runs onTabResume again.
					if(!tabPaused) {
						tabPaused = true;
						onTabPause();
					}
					tabResumed = false;

					refreshOptionsMenu();
					// Removes a child fragment tagged "social" if one is present, so it does not
					// stay attached while another tab is shown.
					Fragment preferenceFrag = getChildFragmentManager().findFragmentByTag("social");
					if(preferenceFrag != null) {
						Logger.logLine(CUSTOM_TAG, "onTabUnSelected(): remove fragment " + preferenceFrag.getClass().getSimpleName());
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.remove(preferenceFrag);
						transaction.commit();
					}

					RequestManager.getInstance().resetSocialApiService();
				}

				@Override
				public void onSelected(View view) {
					Logger.logLine(CUSTOM_TAG, "onTabSelected()");
					onSocialTabSelected();
				}

				@Override
				public void onReselected() {
					Logger.logLine(CUSTOM_TAG, "onTabReclicked()");

				}
			});
		}


	}

	@Override
	public void onPause() {
		Logger.logMessage(CUSTOM_TAG, "onPause()");
		// SocialMediaActivity has no tabs, so here only the actions are detached and the tab flags
		// are left alone.
		if(getActivity() instanceof SocialMediaActivity) {
			getPostActions().setActivity(null);
		} else {
			HomeActivity activity = HomeActivity.getInstance();
			// Inside HomeActivity, the pause runs only when this tab is the current one and has
			// not already been paused by the tab callback. Any other host always pauses.
			// tabResumed is cleared in both cases, so the following onResume can resume again.
			if(getActivity() instanceof HomeActivity && activity != null && !tabPaused &&
					activity.getSelectedTabPosition() == 3) {
				tabPaused = true;
				onTabPause();
			}  else if(!(getActivity() instanceof HomeActivity)) {
				onTabPause();
			}
			tabResumed = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.logMessage(CUSTOM_TAG, "onResume()");
		super.onResume();

		// In SocialMediaActivity every resume stores 0 as the filter timestamp and reloads.
		// onTabResume is not used here, so the push bundle and the filter-due check only apply
		// inside HomeActivity.
		if(getActivity() instanceof SocialMediaActivity) {
			PreferenceStore.setSocialPostFilterTimestamp(0l);
			refreshPosts();
			refreshOptionsMenu();
		} else {
			final HomeActivity activity = HomeActivity.getInstance();
			// This mirrors onPause: HomeActivity resumes only when this tab is selected and not
			// already resumed, and any other host always resumes. Clearing tabPaused lets the next
			// pause run.
			if(getActivity() instanceof HomeActivity && activity != null && !tabResumed &&
					activity.getSelectedTabPosition() == 3) {
				tabResumed = true;
				onTabResume();
			}  else if(!(getActivity() instanceof HomeActivity)) {
				onTabResume();
			}
			tabPaused = false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These are the keys that onCreate reads back. They are written only in
		// SocialMediaActivity and only while a filter is set.
		if(getActivity() instanceof SocialMediaActivity) {
			if(postFilter != null) {
				outState.putString("SocialMediaActivity#SCHEDULE_ID", postFilter.scheduleId);
				outState.putString("SocialMediaActivity#SCHEDULE_NAME", postFilter.selectedEventName);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(CUSTOM_TAG, "onActivityResult()");
		// Attaches the actions again before anything else, because a pause while the other screen
		// was on top set their activity to null. This happens even when the early return below is
		// taken.
		getPostActions().setActivity(getActivity());
		// The fragment is no longer attached or its activity is closing, so the result is only
		// passed on to super.
		if(!isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Codes 1, 2 and 3 come from the terms web view opened by the header buttons when the
		// media terms are not yet agreed. A RESULT_OK is taken as agreement, is stored, and
		// continues to team selection with the matching media type: 2 for photo, 3 for a text
		// post, 1 for video.
		if(requestCode == 2 &&
				resultCode == AppCompatActivity.RESULT_OK) {
			PreferenceStore.setMediaAgreed(true);
			Intent intent = new Intent(getActivity(), TeamSelectionToViewMatchActivity.class);
			intent.putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true);
			intent.putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.PHOTO);
			startActivity(intent);
		} else if( requestCode == 3 &&
				resultCode == AppCompatActivity.RESULT_OK) {
			PreferenceStore.setMediaAgreed(true);
			Intent intent = new Intent(getActivity(), TeamSelectionToViewMatchActivity.class);
			intent.putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true);
			intent.putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.POST);
			startActivity(intent);
		}else if(requestCode == 1 &&
				resultCode == AppCompatActivity.RESULT_OK) {
			PreferenceStore.setMediaAgreed(true);
			Intent intent = new Intent(getActivity(), TeamSelectionToViewMatchActivity.class);
			intent.putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true);
			intent.putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.VIDEO);
			startActivity(intent);
		} else if(requestCode == 4 &&
				resultCode == AppCompatActivity.RESULT_OK) {
			// Code 4 is the filter screen. Its JSON preset replaces the current filter. A null
			// preset makes Gson return null, which clears the filter, the same result as an OK
			// with no data.
			if(data != null) {
				String preset = data.getStringExtra("PostFilterActivity#FILTER_PRESET");
				postFilter = new Gson().fromJson(preset, new TypeToken<CachePostFilter>() {}.getType());
				pendingScrollPosition = 0;
			} else {
				postFilter = null;
				pendingScrollPosition = 0;
			}
			// Only the menu title is updated here. The list is reloaded by onResume, which runs
			// after this callback once the filter screen has closed.
			refreshOptionsMenu();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_done:
				// show post filter
				Intent intent = new Intent(getActivity(), PostFilterActivity.class);
				// The current filter goes along as JSON so the filter screen opens pre-filled. The
				// result comes back under request code 4.
				if(postFilter != null) {
					intent.putExtra("PostFilterActivity#FILTER_PRESET", new Gson().toJson(postFilter));
				}
				startActivityForResult(intent, 4);
				break;

			case R.id.menu_refresh:
				// The reloaded list will scroll back to the top when it is rendered.
				pendingScrollPosition = 0;
				refreshPosts();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindViews() {
		Logger.logMessage(CUSTOM_TAG, "bindViews()");
		if(container == null) {
			return;
		}

		// A fresh layout manager is made each time the view is created. The scroll checks below
		// read it directly.
		layoutManager = new NpaLinearLayoutManager(getActivity());
		recyclerView = (CustomRecyclerView) container.findViewById(R.id.RecyclerView);
		recyclerView.setLayoutManager(layoutManager);


		swipeRefreshLayout = (GeneralSwipeRefreshLayout) container.findViewById(R.id.GeneralSwipeRefreshLayout);
		// The swipe layout starts a pull-to-refresh only when this returns false. For example,
		// with the header completely visible at position 0 and the first child's top at 0, it
		// returns false and the pull is allowed.
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int itemCount = 0;
				if(adapter != null) {
					itemCount = adapter.getItemCount();
				}

				boolean canScrollUp = false;
				// With no items the layout manager reports no position (-1), and "> 0" turns that
				// into false. With items, "!= 0" counts -1, when no row is completely visible such
				// as a tall post, as scrolled, so a pull does not start in the middle of a long
				// row.
				if(itemCount == 0) {
					canScrollUp = layoutManager.findFirstCompletelyVisibleItemPosition() > 0;
				} else {
					canScrollUp = layoutManager.findFirstCompletelyVisibleItemPosition() != 0;
				}
				return canScrollUp ||
						(layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
			}
		});
		// A user pull reloads through refreshPosts, which also hides the spinner at once. Unlike
		// the menu refresh, it does not set pendingScrollPosition.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPosts();
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

		// bind the list
		if(adapter != null) {
			// When the view is recreated, an existing adapter is attached again, so the last list
			// shows until a reload replaces it.
			recyclerView.setAdapter(adapter);
		}
	}


	/**
	 * Runs on every selection of the tab: sets the title, scrolls to the top, resumes once, and
	 * logs the tab switch with its title from tab_titles.
	 */
	private void onSocialTabSelected() {
		Logger.logLine(CUSTOM_TAG, "onSocialTabSelected()");

		updateActionBarTitle();
		if(layoutManager != null) {
			layoutManager.scrollToPosition(0);
		}

		if(!tabResumed) {
			tabResumed = true;
			onTabResume();
		}
		tabPaused = false;

		// Track selected tab
		AnalyticsEvents.logTabSwitch(getActivity(), getResources().getStringArray(R.array.tab_titles)[3]);
	}

	/**
	 * Only applies inside HomeActivity. SocialMediaActivity keeps its own title.
	 */
	private void updateActionBarTitle() {
		Logger.logMessage(CUSTOM_TAG, "updateActionbarTitle()");
		final HomeActivity activity = HomeActivity.getInstance();
		if(activity != null && getActivity() instanceof HomeActivity) {
			final ActionBar actionBar = activity.getSupportActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setTitle(getResources().getStringArray(R.array.tab_titles)[3]);
		}
	}

	/**
	 * With a null activity, loadPostList returns at once and pending callbacks skip their UI work,
	 * so a hidden tab does not show dialogs or replace its list.
	 */
	private void onTabPause() {
		Logger.logLine(CUSTOM_TAG, "onTabPause()");
		getPostActions().setActivity(null);
	}

	/**
	 * Runs when the tab becomes visible. It may drop the filter, settles the badge, reloads, and
	 * takes any push data from the intent.
	 */
	private void onTabResume() {
		Logger.logLine(CUSTOM_TAG, "onTabResume()");
		// Selection callbacks can arrive while the activity is closing. Nothing is loaded then.
		if(getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// A filter past its due time is dropped, so this load and the menu title both show the
		// unfiltered feed.
		if(PreferenceStore.isSocialPostFilterDue()) {
			postFilter = null;
		}
		// When no new social content is flagged, the tab badge is hidden now. Otherwise the
		// handler hides it after the first list render.
		if(!MainApplication.socialBadgePending) {
			HomeActivity.hideBadge(false, 3);
		}
		// Any loading state left from before the pause is stopped before refreshPosts starts a new
		// load.
		stopLoading();
		refreshPosts();
		refreshOptionsMenu();

		Intent intent = getActivity().getIntent();
		if(intent != null) {
			// The push bundle is read once. The extra is then removed from the intent, so later
			// resumes do not open the live coverage screen again or repeat the scroll to the push
			// post.
			Bundle bundle = intent.getBundleExtra(HomeActivity.EXTRA_BUNDLE);
			if (bundle != null) {
				String liveEventId = bundle.getString("SocialFragment#LIVE_EVENT_ID");
				pushPostId = bundle.getString("SocialFragment#POST_ID_FROM_PUSH");
				pushMediaId = bundle.getString("SocialFragment#MEDIA_ID_FROM_PUSH");

				// Clear extra bundle
				intent.removeExtra(HomeActivity.EXTRA_BUNDLE);
				// A live event id opens the live coverage screen straight away. The post and media
				// ids stay in the fields until the next render uses them.
				Logger.logLine(CUSTOM_TAG, "onTabResume(): liveEventId = " + liveEventId);
				if (!TextUtils.isEmpty(liveEventId)) {
					Intent intentLive = new Intent(getActivity(), LiveCoverageActivity.class);
					intentLive.putExtra("LiveCoverageFragment#LIVE_ID_FROM_PUSH", liveEventId);
					startActivity(intentLive);
				}
				bundle.remove("SocialFragment#LIVE_EVENT_ID");
			}
		}
	}

	/**
	 * openKeyboard is true only from the comment button. The count text and the comment preview
	 * open the list without the keyboard.
	 */
	private void openComments(String postId, boolean openKeyboard) {
		Intent intent = new Intent(getActivity(), CommentActivity.class);
		intent.putExtra("CommentActivity#ENTITY_TYPE", "post");
		intent.putExtra("CommentActivity#STRING_EXTRA_ENTITY_ID", postId);
		if(openKeyboard) {
			intent.putExtra("CommentActivity#OPEN_KEY_BOARD", true);
		}
		startActivity(intent);
	}

	/**
	 * mediaId may be null. Callers pass it when a specific tile was tapped, so the detail screen
	 * can scroll to that media.
	 */
	private void openPostDetail(String postId, String mediaId) {
		Intent intent = new Intent(getActivity(), PostDetailActivity.class);
		intent.putExtra("PostDetailActivity#POST_ID", postId);
		intent.putExtra("PostDetailActivity#SCROLL_TO_MEDIA_ID", mediaId);
		startActivity(intent);
	}

	/**
	 * The spinner is hidden first. The actions are then attached to the current activity, because
	 * loadPostList returns without doing anything while their activity is null.
	 */
	private void refreshPosts() {
		swipeRefreshLayout.setRefreshing(false);
		getPostActions().setActivity(getActivity());
		getPostActions().loadPostList();
	}

	/**
	 * Caches the ImageLoader singleton on first use.
	 */
	private ImageLoader getImageLoader() {
		if(imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}


	/**
	 * Created lazily. onPause and onActivityResult can call this before any load, so the lazy
	 * creation keeps them from using a null field.
	 */
	private PostActions getPostActions() {
		if(postActions == null) {
			postActions = new PostActions();
		}
		return postActions;
	}

	/**
	 * Two option sets are built once and reused: one for round avatars, one for post media. Both
	 * cache in memory and on disk and decode to ARGB_8888.
	 */
	private DisplayImageOptions getDisplayOptions(boolean isProfileImage) {
		if(isProfileImage) {
			if(avatarOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_action_person);
				builder.showImageOnFail(R.drawable.ic_action_person);
				builder.showImageForEmptyUri(R.drawable.ic_action_person);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				// Avatars are drawn as circles with a light gray border of width 1, and show the
				// person icon while loading, on failure and for an empty URI.
				builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
				avatarOptions = builder.build();
			}
			return avatarOptions;
		} else {
			if(mediaOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				// Media tiles show a plain color while loading and a picture icon when the image
				// fails or has no URI.
				builder.showImageOnLoading(R.color.ghost_white);
				builder.showImageOnFail(R.drawable.ic_action_picture);
				builder.showImageForEmptyUri(R.drawable.ic_action_picture);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				mediaOptions = builder.build();
			}
			return mediaOptions;
		}
	}


	@Override
	public void onNetworkConnectionUp() {
		Logger.logMessage(CUSTOM_TAG, "networkConnectionUp()");
		HomeActivity activity = HomeActivity.getInstance();
		// Only reloads when the home activity exists, the social tab is current and the fragment
		// is attached, so a restored connection does not reload a hidden tab.
		if(activity != null &&
				activity.getSelectedTabPosition() == 3 && isAdded() &&
				!activity.isFinishing()) {
			Logger.logMessage(CUSTOM_TAG, "networkConnectionUp(): Re-load social tab data");
			refreshPosts();
		}
	}


	/**
	 * Runs the list updates that the network callbacks request. A weak reference to the activity
	 * lets a queued message be dropped instead of keeping a finished activity in memory.
	 */
	private class PostListHandler extends Handler {
		private WeakReference<Activity> activityRef;

		PostListHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine(CUSTOM_TAG, "CustomHandler: handleMessage()");

			if(msg == null) {
				return;
			}
			// A message arriving after the activity is collected or after the fragment is detached
			// is ignored, so no views are touched that no longer exist.
			if(activityRef == null || activityRef.get() == null || isDetached() || !isAdded()) {
				Logger.logLine(CUSTOM_TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}

			switch (msg.what) {

				// Message 0 only hides the pull-to-refresh spinner. The callbacks send it in every
				// outcome.
				case 0:
					Logger.logLine(CUSTOM_TAG, "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");

					if(swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
					}
					break;

				// Message 1 carries the posts list from a status 200 response as msg.obj and
				// rebuilds the whole list.
				case 1:
					Logger.logLine(CUSTOM_TAG, "CustomHandler: handleMessage(): RENDER_POST_LIST");

					// This is the data response
					List<SocialPost> posts = (List<SocialPost>) msg.obj;
					// A new list is built on each render, so the adapter never sees a partial
					// update.
					ArrayList<SocialPost> finalList = new ArrayList<>();
					// A placeholder post flagged as header goes at index 0. The adapter gives it
					// view type 1 and shows the create bar there, so real posts start at index 1.
					finalList.add(new SocialPost(true)); // for the header

					if(posts != null) {
						// The push target is searched for only when a push id is present and no
						// other scroll, such as a refresh back to the top, is already pending.
						boolean needScroll = !TextUtils.isEmpty(pushPostId) || !TextUtils.isEmpty(pushMediaId);
						int index = 0;
						for(SocialPost post : posts) {
							if(post == null) {
								continue;
							}
							// index counts only the non-null posts, so it equals the post's
							// position in finalList. Example: posts [A, null, B] give [header, A,
							// B], and B gets index 2.
							index++;
							finalList.add(post);

							if(needScroll && pendingScrollPosition == -1) {
								// A matching post id wins. Otherwise the post's resources are
								// searched for the media id, and a match there scrolls to the post
								// that contains that media.
								if(post.id.equals(pushPostId)) {
									pendingScrollPosition = index;
									needScroll = false; // found match already
								} else {
									// A post without resources cannot match the media id, so the
									// rest of the search for this post is skipped.
									ArrayList<PostResource> resources = post.resources;
									if(resources == null || resources.isEmpty()) {
										continue;
									}
									for(PostResource resource : post.resources) {
										if(resource.id.equals(pushMediaId)) {
											pendingScrollPosition = index;
											needScroll = false; // found match already
											break;
										}
									}
								}
							}
						}
					}

					// The first render creates the adapter. Later renders swap in the new list,
					// which the adapter redraws completely.
					if(adapter != null) {
						adapter.setPosts(finalList);
					} else {
						adapter = new PostListAdapter(getActivity(), finalList);
						recyclerView.setAdapter(adapter);
					}

					stopLoading(); // just to check if its stopped

					// A size of 1 means only the header row is present. The empty text then says
					// whether the filter caused the empty result.
					if(finalList.size() == 1) {
						container.findViewById(R.id.TextView_no_post_found).setVisibility(View.VISIBLE);
						((TextView) container.findViewById(R.id.TextView_no_post_found)).setText(
								postFilter != null ? R.string.no_media_found_with_filter : R.string.no_media_to_display
						);
					} else {
						container.findViewById(R.id.TextView_no_post_found).setVisibility(View.GONE);
						// A pending position, whether 0 or a push match, is applied only when
						// there are posts to scroll to.
						if(pendingScrollPosition != -1) {
							recyclerView.scrollToPosition(pendingScrollPosition);
						}
					}

					// For a push post id, the detail screen also opens, but only when the matched
					// row is a valid post whose content needs more than the feed row shows: more
					// than one resource, or both a post caption and a first-resource caption that
					// differ. Example: one photo with equal captions only scrolls. Two photos open
					// detail.
					if(!TextUtils.isEmpty(pushPostId)) {
						// consume push notification flag
						int postCount = finalList.size();
						// The detail test mirrors the single-media tap rule, which also opens
						// detail only when the two captions are both set and differ.
						if(postCount > 1 && pendingScrollPosition > 0 && pendingScrollPosition < postCount &&
								finalList.get(pendingScrollPosition).resources != null &&
								!finalList.get(pendingScrollPosition).resources.isEmpty() &&
								(
										finalList.get(pendingScrollPosition).resources.size() > 1 ||
												!TextUtils.isEmpty(finalList.get(pendingScrollPosition).caption) &&
														!TextUtils.isEmpty(finalList.get(pendingScrollPosition).resources.get(0).caption) &&
														!finalList.get(pendingScrollPosition).caption.equals(finalList.get(pendingScrollPosition).resources.get(0).caption)
								)
						) {
							openPostDetail(pushPostId, pushMediaId);
						}

						// The push ids are used once and cleared here. A media id given without a
						// post id is cleared below.
						pushMediaId = null;
						pushPostId = null;
					}
					// Cleared after each render, so a later reload does not jump back to the same
					// row. pushMediaId is cleared even when only a media id came with the push.
					pendingScrollPosition = -1;
					pushMediaId = null;

					// The pending badge flag is consumed by the first render inside HomeActivity,
					// and the tab badge is hidden.
					if(getActivity() instanceof HomeActivity && MainApplication.socialBadgePending) {
						MainApplication.socialBadgePending = false;
						HomeActivity.hideBadge(false, 3);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Binds the header row at index 0 and the post rows after it. Media tiles, menus and click
	 * actions are built again on each bind.
	 */
	class PostListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater inflater;
		private ArrayList<SocialPost> posts;

		PostListAdapter(Context context, ArrayList<SocialPost> posts) {
			inflater = LayoutInflater.from(context);
			this.posts = posts;
		}

		@Override
		public int getItemCount() {
			if(posts != null) {
				return posts.size();
			} else {
				return 0;
			}
		}

		@Override
		public int getItemViewType(int position) {
			// View type 1 is the header placeholder from the handler, and 2 is every real post.
			// onCreateViewHolder picks the layout from this value.
			if(posts.get(position).isHeader) {
				return 1;
			}
			return 2;
		}

		/**
		 * Replaces the whole list and rebinds every row. No change is computed for single items.
		 */
		void setPosts(ArrayList<SocialPost> posts) {
			this.posts = posts;
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if(viewType == 1) {
				return new TopBarViewHolder(inflater.inflate(R.layout.layout_social_tab_top_bar, parent, false));
			} else {
				return new PostViewHolder(inflater.inflate(R.layout.row_for_post_list, parent, false));
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// The handler already skips null posts. This check only guards a null entry placed by
			// other code.
			final SocialPost post = posts.get(position);
			if(post == null) {
				return;
			}
			final Resources res = getResources();

			if(viewHolder instanceof TopBarViewHolder) {
				final TopBarViewHolder holder = (TopBarViewHolder)viewHolder;

				// The header shows the signed-in user's avatar or initials from the stored
				// profile.
				bindProfileAvatar(holder);

				// Each create button either goes straight to team selection, when the media terms
				// are agreed, or first shows the terms page with an agree button. Its result code
				// (2 photo, 1 video, 3 post) is handled in onActivityResult. Either way the filter
				// is cleared and the next render scrolls to the top.
				holder.postImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(PreferenceStore.isMediaAgreed()) {
							Intent intent = new Intent(getActivity(), TeamSelectionToViewMatchActivity.class);
							intent.putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true);
							intent.putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.PHOTO);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
							intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
							intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.privacyTermsUrl());
							intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
							startActivityForResult(intent, 2);
						}
						postFilter = null;
						pendingScrollPosition = 0;
					}
				});

				holder.postVideoIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(PreferenceStore.isMediaAgreed()) {
							Intent intent = new Intent(getActivity(), TeamSelectionToViewMatchActivity.class);
							intent.putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true);
							intent.putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.VIDEO);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
							intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
							intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.privacyTermsUrl());
							intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
							startActivityForResult(intent, 1);
						}
						postFilter = null;
						pendingScrollPosition = 0;
					}
				});

				// Opens live coverage without an event id. The id is only set for a push in
				// onTabResume.
				holder.liveCoverageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), LiveCoverageActivity.class);
						startActivity(intent);
					}
				});

				holder.saySomethingText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(PreferenceStore.isMediaAgreed()) {
							Intent intent = new Intent(getActivity(), TeamSelectionToViewMatchActivity.class);
							intent.putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true);
							intent.putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.POST);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
							intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
							intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.privacyTermsUrl());
							intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
							startActivityForResult(intent, 3);
						}
						postFilter = null;
						pendingScrollPosition = 0;
					}
				});
			} else {
				// Each post row is bound fully on every call, including listeners, because
				// recycled holders keep the state of the post they showed before.
				final PostViewHolder holder = (PostViewHolder) viewHolder;

				// Like count
				if(post.likesCount <= 0) {
					holder.totalLikesText.setVisibility(View.GONE);
				} else {
					holder.totalLikesText.setVisibility(View.VISIBLE);
					// Counts of zero or less hide the text. Exactly 1 uses the singular word and
					// larger counts the plural, with the number formatted compactly. The color
					// shows whether the current user liked the post.
					if(post.likesCount > 1) {
						holder.totalLikesText.setText(UiUtils.formatCompactCount(post.likesCount) + " " + res.getString(R.string.likes));
					} else {
						holder.totalLikesText.setText(UiUtils.formatCompactCount(post.likesCount) + " " + res.getString(R.string.like));
					}
					if (post.liked) {
						holder.totalLikesText.setTextColor(res.getColor(R.color.primary_color));
					} else {
						holder.totalLikesText.setTextColor(res.getColor(R.color.secondary_text));
					}

					holder.totalLikesText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// launch activity for like users
							Intent intent = new Intent(getActivity(), LikedAbusedMemberActivity.class);
							intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", true);
							intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "post");
							intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", post.id);
							startActivity(intent);
						}
					});
				}

				// Comment count
				if(post.commentsCount <= 0) {
					holder.totalCommentsText.setVisibility(View.GONE);
				} else {
					holder.totalCommentsText.setVisibility(View.VISIBLE);
					// Follows the same rule as the likes: hidden at zero or less, singular at 1.
					// The text opens the comment list without the keyboard.
					if(post.commentsCount > 1) {
						holder.totalCommentsText.setText(UiUtils.formatCompactCount(post.commentsCount) + " " + res.getString(R.string.comments));
					} else {
						holder.totalCommentsText.setText(UiUtils.formatCompactCount(post.commentsCount) + " " + res.getString(R.string.comment));
					}
					if (post.commented) {
						holder.totalCommentsText.setTextColor(res.getColor(R.color.primary_color));
					} else {
						holder.totalCommentsText.setTextColor(res.getColor(R.color.secondary_text));
					}

					holder.totalCommentsText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openComments(post.id, false);
						}
					});
				}

				// Report abuse count
				if(post.abuse) {
					// The abuse icon shows only for posts flagged as abused. Tapping it lists the
					// members who reported, using IS_LIKED false on the same screen that lists
					// likers.
					holder.reportAbuseIcon.setVisibility(View.VISIBLE);

					holder.reportAbuseIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// launch activity for abused users
							Intent intent = new Intent(getActivity(), LikedAbusedMemberActivity.class);
							intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", false);
							intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "post");
							intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", post.id);
							startActivity(intent);
						}
					});
				} else {
					holder.reportAbuseIcon.setVisibility(View.GONE);
				}


				// Like button
				if(post.liked) {
					// The like icon reflects post.liked. The count and icon change only after the
					// reload that follows a successful like request.
					holder.likesButton.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_like_enable),
							null, null, null);
				} else {
					holder.likesButton.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_like_grey),
							null, null, null);
				}

				// Sends the opposite of the current state: a liked post is unliked and the other
				// way round.
				holder.likesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getPostActions().likePost(post.id, !post.liked);
					}
				});

				// The overflow icon opens the same menu as a long press on the row.
				holder.moreOptionIcon.setVisibility(View.VISIBLE);
				holder.moreOptionIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.postRoot.performLongClick();
					}
				});

				// Any pending image load for this recycled view is cancelled first. Otherwise a
				// late load could cover the initials drawn here.
				if(post.uploaderNoImage) {
					getImageLoader().cancelDisplayTask(holder.memberThumbnail);
					holder.initialsText.setVisibility(View.VISIBLE);

					// Initials and a name-based color replace the photo. The drawable is 48dp
					// square with a light gray border of width 1.
					CharSequence initials = Person.getInitialNameLetters(post.uploaderName);
					holder.initialsText.setText(initials);

					int size = UiUtils.dpToPixels(48.0f);
					InitialsDrawable d = new InitialsDrawable(
							size, size, AvatarColors.getColorForNames(post.uploaderName, null), Color.LTGRAY, 1);
					holder.memberThumbnail.setImageDrawable(d);
					holder.memberThumbnail.setOnClickListener(null);
				} else {
					// The initials text must be hidden again on a recycled holder that showed
					// initials before.
					holder.initialsText.setVisibility(View.GONE);

					final com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
							new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.memberThumbnail, false);
					getImageLoader().displayImage(post.uploaderThumbnail, imageAware, getDisplayOptions(true),
							new ImageFailListener(getActivity(), imageAware));
				}


				// Comment button
				if(post.follower) {
					// The comment button is hidden when post.follower is set.
					holder.commentButton.setVisibility(View.GONE);
				} else {
					holder.commentButton.setVisibility(View.VISIBLE);
					if(post.commented) {
						holder.commentButton.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_comment_enable),
								null, null, null);
					} else {
						holder.commentButton.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_comment_grey),
								null, null, null);
					}

					holder.commentButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openComments(post.id, true);
						}
					});
				}

				// Shows an empty name rather than "null" when the uploader name is missing, and
				// appends "(you)" for the current user's own posts.
				holder.posterNameText.setText((TextUtils.isEmpty(post.uploaderName) ? "" : post.uploaderName)
						+ (post.isMemberIsYou() ? " ("+res.getString(R.string.you)+")" : ""));
				holder.postedOnText.setText(post.getPrettyTime());

				if(TextUtils.isEmpty(post.event)) {
					holder.eventText.setVisibility(View.GONE);
				} else {
					holder.eventText.setVisibility(View.VISIBLE);
					holder.eventText.setText("("+post.event+")");
				}

				if(TextUtils.isEmpty(post.teamName)) {
					holder.teamNameText.setVisibility(View.GONE);
				} else {
					holder.teamNameText.setVisibility(View.VISIBLE);
					holder.teamNameText.setText(post.teamName);
				}

				// Expanding inline is turned off. The toggle listener below shows the full caption
				// in a dialog instead.
				holder.captionText.setExpandDisable(true);
				if(TextUtils.isEmpty(post.caption)) {
					holder.captionText.setVisibility(View.GONE);
					holder.captionText.setOnClickListener(null);
				} else {
					holder.captionText.setVisibility(View.VISIBLE);
					holder.captionText.setContent(post.caption);
					Linkify.addLinks(holder.captionText, Linkify.ALL);

					// The full caption is shown in a dialog built from the edit box layout with
					// its input hidden, titled with the poster name, scrollable and with links
					// made clickable.
					holder.captionText.setOnToggleListener(new SeeMoreTextView.OnToggleListener() {
						@Override
						public void onExpand() {
						}

						@Override
						public void onCollapse() {
							Logger.logMessage(CUSTOM_TAG, "onExpandRequested()");
							final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_box, null);
							view.findViewById(R.id.EditText_box).setVisibility(View.GONE);
							UiUtils.setDialogTitle(holder.posterNameText.getText().toString(),
									view.findViewById(R.id.RelativeLayout_title_container_ref));
							final TextView messageView = (TextView) view.findViewById(R.id.TextView_message);
							messageView.setText(post.caption);
							messageView.setVisibility(View.VISIBLE);
							messageView.setMovementMethod(new ScrollingMovementMethod());
							Linkify.addLinks(messageView, Linkify.ALL);

							((BaseActivity)getActivity()).showAlertDialog(
									((BaseActivity)getActivity()).createAlertDialogBuilder()
											.setView(view)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											UiUtils.hideKeyboard(getActivity(), view);
										}
									}));
						}
					});

					// A caption tap opens the post detail. The media branch below removes this
					// listener again for posts with no media or a single media, so it only stays
					// active for posts with two or more media.
					holder.captionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openPostDetail(post.id, null);
						}
					});
				}


				// With no resources, old tiles from a recycled holder are removed.
				final ArrayList<PostResource> resources = post.resources;
				if(resources == null || resources.isEmpty()) {
					holder.mediaHolder.removeAllViews();
					holder.captionText.setOnClickListener(null);
				} else {
					// The tile layout depends on the count. More than 5 uses the five-tile layout
					// with a "+N" label, 5 to 2 use their own layouts, and 1 uses the single large
					// tile.
					int mediaCount = post.resources.size();
					if (mediaCount > 5) {
						bindManyMedia(holder, post);
					} else if (mediaCount == 5) {
						bindFiveMedia(holder, post);
					} else if (mediaCount == 4) {
						bindFourMedia(holder, post);
					} else if (mediaCount == 3) {
						bindThreeMedia(holder, post);
					} else if (mediaCount == 2) {
						bindTwoMedia(holder, post);
					} else {
						bindSingleMedia(holder, post);
						holder.captionText.setOnClickListener(null);
					}
				}

				// Builds the long-press menu anew for each press, from the post's current
				// privilege and resources.
				holder.postRoot.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ArrayList<String> itemList = new ArrayList<>();
						// Edit and delete
						if(Person.hasPrivilege(post.privilege, 8192) || post.isMemberIsYou()) {
							// Edit and delete are offered when Person.hasPrivilege reports
							// privilege 8192 for the post or the post belongs to the current user.
							itemList.add(res.getString(R.string.edit));
							itemList.add(res.getString(R.string.delete));
						}
						// Saving is offered only for exactly one non-video resource, because the
						// save reads that single image's thumbnail from the disk cache.
						if(post.resources != null && post.resources.size() == 1 &&
								!post.resources.get(0).isVideo()) {
							itemList.add(res.getString(R.string.save_to_gallery));
						}
						// Report abuse is always added, so the empty check below never returns.
						itemList.add(res.getString(R.string.mark_abused));
						if(itemList.isEmpty()) {
							return true;
						}
						final String[] items = itemList.toArray(new String[itemList.size()]);
						((BaseActivity)getActivity()).showAlertDialog(((BaseActivity)getActivity()).createAlertDialogBuilder()
								.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The tapped entry is found by comparing its text with the
										// resource strings, so the four labels must be distinct.
										String item = items[which];
										if(res.getString(R.string.edit).equals(item)) {
											Intent intent = new Intent(getActivity(), PostSocialMediaActivity.class);
											intent.putExtra("PostSocialMediaActivity#IS_EDIT_MODE", true);

											// Set social post model data to pre-populate edit data
											SocialPost socialPost = new SocialPost(post);
											// A single-resource post is edited as that one media:
											// its media id and the post's media type are passed,
											// and the copied model is reduced to that resource.
											// Any other post is edited as a whole post, using the
											// post id and type POST.
											if (post.resources != null && post.resources.size() == 1) {
												intent.putExtra("PostSocialMediaActivity#STRING_EXTRA_EDIT_MEDIA_ID",
														post.resources.get(0).id);
												intent.putExtra("PostSocialMediaActivity#MEDIA_TYPE", post.mediaType);

												ArrayList<PostResource> singlePostResources = new ArrayList<PostResource>();
												singlePostResources.add(post.resources.get(0));
												socialPost.resources = singlePostResources;
												socialPost.isSingleMedia = true;
											} else {
												intent.putExtra("PostSocialMediaActivity#STRING_EXTRA_EDIT_MEDIA_ID", post.id);
												intent.putExtra("PostSocialMediaActivity#MEDIA_TYPE", SocialMediaType.POST);
												socialPost.isMultipleMedia = post.resources != null && post.resources.size() > 0 ? true : false;
											}
											// The edit screen gets the whole copied model as JSON,
											// so it can pre-fill without loading the post again.
											intent.putExtra("PostSocialMediaActivity#SOCIAL_POST_MODEL",
													new Gson().toJson(socialPost, new TypeToken<SocialPost>() {
													}.getType()));
											startActivity(intent);
										} else if(res.getString(R.string.delete).equals(item)) {
											((BaseActivity)getActivity()).showAlertDialog(
													((BaseActivity)getActivity()).createAlertDialogBuilder()
													.setTitle(R.string.app_name)
													.setMessage(R.string.want_to_delete_post)
													.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															// Deletes only after confirmation. A successful
															// delete reloads the list.
															getPostActions().deletePost(post.id);
														}
													})
													.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													})
											);
										}  else if(res.getString(R.string.mark_abused).equals(item)) {
											((BaseActivity)getActivity()).showAlertDialog(
													((BaseActivity)getActivity()).createAlertDialogBuilder()
													.setTitle(R.string.app_name)
													.setMessage(R.string.want_to_mark_abuse_post)
													.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															// Reports only after confirmation. A successful
															// report shows a toast and reloads.
															getPostActions().reportAbuse(post.id);
														}
													})
													.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													})
											);
										} else if(res.getString(R.string.save_to_gallery).equals(item)) {
											((BaseActivity) getActivity())
													.checkPermissionAndRun(R.string.permission_for_storage,
															R.string.need_to_allow_access_to_storage,
															R.string.permission_toast_for_storage,
															Manifest.permission.WRITE_EXTERNAL_STORAGE,
															new BaseActivity.PermissionCallback() {
																@Override
																public void onGranted() {
																	Resources res = getResources();
																	String message = null;
																	// The image is not downloaded here. Only a thumbnail
																	// already in ImageLoader's disk cache can be saved.
																	// If no cache file exists or saving returns null,
																	// the failure message is shown.
																	com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = getImageLoader().getDiskCache();
																	if(diskCache != null) {
																		File cacheFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(post.resources.get(0).thumbnail, diskCache);
																		if(cacheFile != null) {
																			String result = UiUtils.saveImageToGallery(cacheFile.getAbsolutePath(), getActivity());
																			if(result != null) {
																				message = res.getString(R.string.image_saved_in_gallery);
																			}
																		}
																	}
																	if(message == null) {
																		message = res.getString(R.string.unable_to_save_image);
																	}
																	((BaseActivity) getActivity()).showAlertDialog(
																			((BaseActivity) getActivity()).createAlertDialogBuilder()
																					.setTitle(R.string.app_name)
																					.setMessage(message)
																					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(DialogInterface dialog, int which) {
																							dialog.dismiss();
																						}
																					})
																	);
																}

																@Override
																public void onDenied() {

																}
															});
										}
									}
								})
						);
						return true;
					}
				});

				// Only the first comment is previewed. Tapping the preview opens the comment list
				// without the keyboard.
				final ArrayList<PostComment> comments = post.comments;
				if(comments == null || comments.isEmpty()) {
					holder.userCommentLayout.setVisibility(View.GONE);
				} else {
					holder.userCommentLayout.setVisibility(View.VISIBLE);

					holder.userCommentLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openComments(post.id, false);
						}
					});
					// The replier avatar follows the same rule as the poster avatar, but with a
					// 36dp initials drawable.
					if(post.comments.get(0).noImage) {
						getImageLoader().cancelDisplayTask(holder.replyThumbnail);
						holder.replyInitialsText.setVisibility(View.VISIBLE);

						CharSequence initials = Person.getInitialNameLetters(post.comments.get(0).senderName);
						holder.replyInitialsText.setText(initials);

						int size = UiUtils.dpToPixels(36.0f);
						InitialsDrawable d = new InitialsDrawable(
								size, size, AvatarColors.getColorForNames(post.comments.get(0).senderName, null),
								Color.LTGRAY, 1);

						holder.replyThumbnail.setImageDrawable(d);
						holder.replyThumbnail.setOnClickListener(null);
					} else {
						holder.replyInitialsText.setVisibility(View.GONE);

						final com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
								new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.replyThumbnail, false);
						getImageLoader().displayImage(post.comments.get(0).thumbnail, imageAware, getDisplayOptions(true),
								new ImageFailListener(getActivity(), imageAware));
					}
					holder.replierNameText.setText((TextUtils.isEmpty(post.comments.get(0).senderName) ? "" :  post.comments.get(0).senderName)
							+ (post.comments.get(0).isMemberIsYou() ? " ("+res.getString(R.string.you)+")" : ""));
					holder.replyDateText.setText(post.comments.get(0).getPrettyTime());
					holder.replyText.setText(post.comments.get(0).comment);
					// The preview is cut to one line with an ellipsis at the end.
					holder.replyText.setMaxLines(1);
					holder.replyText.setEllipsize(TextUtils.TruncateAt.END);

					Linkify.addLinks(holder.replyText, Linkify.ALL);
				}
			}
		}

		private void bindSingleMedia(PostViewHolder holder, final SocialPost post) {
			// A new layout is inflated on each bind and replaces whatever the media holder
			// contained.
			View singleMediaLayout = getLayoutInflater().inflate(R.layout.layout_post_media_box_1, null);
			final ImageView playIcon = (ImageView) singleMediaLayout.findViewById(R.id.ImageView_play_icon);
			// hide play button until we load image
			playIcon.setVisibility(View.GONE);
			SquaredImageView imageView = (SquaredImageView) singleMediaLayout.findViewById(R.id.SquaredImageView_image_1);

			final com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
					new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, false);
			// Photos load their thumbnail, and a tap shows the big image full screen. Videos load
			// a video thumbnail, and the play icon appears once it has loaded.
			if (!post.resources.get(0).isVideo()) {
				getImageLoader().displayImage(post.resources.get(0).thumbnail, imageAware, getDisplayOptions(false),
						new ImageFailListener(getActivity(), imageAware));

				holder.mediaHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The full image opens directly only when the captions do not compete:
						// either caption missing, or both equal. Otherwise the detail screen opens
						// so both captions can be shown.
						if(TextUtils.isEmpty(post.caption) || TextUtils.isEmpty(post.resources.get(0).caption) ||
								post.caption.equals(post.resources.get(0).caption)) {
							UiUtils.showFullImageScreen(getActivity(), post.resources.get(0).bigImage);
						} else {
							openPostDetail(post.id, null);
						}
					}
				});
			} else {
				// The subclassed listener shows the play icon after the thumbnail loads, so a
				// failed thumbnail shows no play icon.
				getImageLoader().displayImage(post.resources.get(0).videoThumbnailUrl, imageAware, getDisplayOptions(false),
						new ImageFailListener(getActivity(), imageAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Play icon
								if(view != null && view.getContext() != null) {
									if(playIcon != null) {
										playIcon.setVisibility(View.VISIBLE);
									}
								}
							}
						});

				holder.mediaHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(TextUtils.isEmpty(post.caption) || TextUtils.isEmpty(post.resources.get(0).caption) ||
								post.caption.equals(post.resources.get(0).caption)) {
							// A resource with only a video URL opens in the in-app web view,
							// titled with the caption or the app name. Any other video opens its
							// video id as a watch URL through ACTION_VIEW.
							if(post.resources.get(0).isVideoUrlOnly()) {
								Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
								intent.putExtra("CustomWebviewFragment#title",
										!TextUtils.isEmpty(post.caption) ? post.caption : getResources().getString(R.string.app_name));
								intent.putExtra("CustomWebviewFragment#web_url", post.resources.get(0).videoUrl);
								intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
								startActivity(intent);
							} else {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.youtube.com/watch?v=" + post.resources.get(0).videoId)));
							}
						} else {
							openPostDetail(post.id, null);
						}
					}
				});
			}

			// Play icon
			playIcon.setImageDrawable(getResources().getDrawable(post.resources.get(0).isYouTubeVideo() ? R.drawable.ic_youtube_play : R.drawable.ic_play));
			// The icon and background are set for photos too. Only the visibility, still GONE for
			// photos, keeps the icon hidden.
			playIcon.setBackground(post.resources.get(0).isYouTubeVideo() ? null : getResources().getDrawable(R.drawable.layer_list_button_circle_semi_trans_black));

			holder.mediaHolder.removeAllViews();
			holder.mediaHolder.addView(singleMediaLayout);
		}

		private void bindTwoMedia(PostViewHolder holder, final SocialPost post) {
			// One of two layout variants is picked at random on each bind, so the same post can
			// change arrangement when its row is bound again.
			int randomNum = new Random().nextInt(2); // [0 - 1]
			int layout_id;

			if(randomNum > 0) {
				layout_id = R.layout.layout_post_media_box_2b;
			} else {
				layout_id = R.layout.layout_post_media_box_2a;
			}

			View twoMediaLayout = getLayoutInflater().inflate(layout_id, null);
			// Slot n shows resource n-1. Tapping it opens the detail screen scrolled to that
			// resource's id.
			bindMediaItem(twoMediaLayout, R.id.ImageView_play_icon_1, R.id.ImageView_1, post.resources.get(0));
			bindMediaItem(twoMediaLayout, R.id.ImageView_play_icon_2, R.id.ImageView_2, post.resources.get(1));

			twoMediaLayout.findViewById(R.id.ImageView_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(0).id);
				}
			});
			twoMediaLayout.findViewById(R.id.ImageView_2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(1).id);
				}
			});

			holder.mediaHolder.removeAllViews();
			holder.mediaHolder.addView(twoMediaLayout);
		}

		private void bindThreeMedia(PostViewHolder holder, final SocialPost post) {
			int randomNum = new Random().nextInt(2); // [0 - 1]
			int layout_id;

			if(randomNum > 0) {
				layout_id = R.layout.layout_post_media_box_3b;
			} else {
				layout_id = R.layout.layout_post_media_box_3a;
			}

			View threeMediaLayout = getLayoutInflater().inflate(layout_id, null);
			bindMediaItem(threeMediaLayout, R.id.ImageView_play_icon_1, R.id.ImageView_1, post.resources.get(0));
			bindMediaItem(threeMediaLayout, R.id.ImageView_play_icon_2, R.id.ImageView_2, post.resources.get(1));
			bindMediaItem(threeMediaLayout, R.id.ImageView_play_icon_3, R.id.ImageView_3, post.resources.get(2));

			threeMediaLayout.findViewById(R.id.ImageView_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(0).id);
				}
			});
			threeMediaLayout.findViewById(R.id.ImageView_2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(1).id);
				}
			});
			threeMediaLayout.findViewById(R.id.ImageView_3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(2).id);
				}
			});

			holder.mediaHolder.removeAllViews();
			holder.mediaHolder.addView(threeMediaLayout);
		}

		private void bindFourMedia(PostViewHolder holder, final SocialPost post) {
			// Four media choose among three layout variants, nextInt(3) giving 0, 1 or 2.
			int randomNum = new Random().nextInt(3); // [0 - 2]
			int layout_id;

			if (randomNum == 0) {
				layout_id = R.layout.layout_post_media_box_4a;
			} else if (randomNum == 1) {
				layout_id = R.layout.layout_post_media_box_4b;
			} else {
				layout_id = R.layout.layout_post_media_box_4c;
			}

			View fourMediaLayout = getLayoutInflater().inflate(layout_id, null);
			bindMediaItem(fourMediaLayout, R.id.ImageView_play_icon_1, R.id.ImageView_1, post.resources.get(0));
			bindMediaItem(fourMediaLayout, R.id.ImageView_play_icon_2, R.id.ImageView_2, post.resources.get(1));
			bindMediaItem(fourMediaLayout, R.id.ImageView_play_icon_3, R.id.ImageView_3, post.resources.get(2));
			bindMediaItem(fourMediaLayout, R.id.ImageView_play_icon_4, R.id.ImageView_4, post.resources.get(3));

			fourMediaLayout.findViewById(R.id.ImageView_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(0).id);
				}
			});
			fourMediaLayout.findViewById(R.id.ImageView_2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(1).id);
				}
			});
			fourMediaLayout.findViewById(R.id.ImageView_3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(2).id);
				}
			});
			fourMediaLayout.findViewById(R.id.ImageView_4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(3).id);
				}
			});

			holder.mediaHolder.removeAllViews();
			holder.mediaHolder.addView(fourMediaLayout);
		}

		private void bindFiveMedia(PostViewHolder holder, final SocialPost post) {
			int randomNum = new Random().nextInt(2); // [0 - 1]
			int layout_id;

			if (randomNum == 0) {
				layout_id = R.layout.layout_post_media_box_5a;
			} else {
				layout_id = R.layout.layout_post_media_box_5b;
			}

			View fiveMediaLayout = getLayoutInflater().inflate(layout_id, null);
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_1, R.id.ImageView_1, post.resources.get(0));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_2, R.id.ImageView_2, post.resources.get(1));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_3, R.id.ImageView_3, post.resources.get(2));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_4, R.id.ImageView_4, post.resources.get(3));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_5, R.id.ImageView_5, post.resources.get(4));

			fiveMediaLayout.findViewById(R.id.ImageView_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(0).id);
				}
			});
			fiveMediaLayout.findViewById(R.id.ImageView_2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(1).id);
				}
			});
			fiveMediaLayout.findViewById(R.id.ImageView_3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(2).id);
				}
			});

			fiveMediaLayout.findViewById(R.id.ImageView_4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(3).id);
				}
			});
			fiveMediaLayout.findViewById(R.id.ImageView_5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(4).id);
				}
			});

			// The five-tile layout has a "+N" label. With exactly five media it is hidden.
			fiveMediaLayout.findViewById(R.id.TextView_more_count).setVisibility(View.GONE);

			holder.mediaHolder.removeAllViews();
			holder.mediaHolder.addView(fiveMediaLayout);
		}

		private void bindManyMedia(PostViewHolder holder, final SocialPost post) {
			// Uses the same five-tile layouts as bindFiveMedia and binds only the first five
			// resources.
			int randomNum = new Random().nextInt(2); // [0 - 1]
			int layout_id;

			if (randomNum == 0) {
				layout_id = R.layout.layout_post_media_box_5a;
			} else {
				layout_id = R.layout.layout_post_media_box_5b;
			}

			View fiveMediaLayout = getLayoutInflater().inflate(layout_id, null);
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_1, R.id.ImageView_1, post.resources.get(0));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_2, R.id.ImageView_2, post.resources.get(1));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_3, R.id.ImageView_3, post.resources.get(2));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_4, R.id.ImageView_4, post.resources.get(3));
			bindMediaItem(fiveMediaLayout, R.id.ImageView_play_icon_5, R.id.ImageView_5, post.resources.get(4));

			TextView moreCountText = (TextView) fiveMediaLayout.findViewById(R.id.TextView_more_count);
			// The label counts the resources not shown. Example: 8 resources show five tiles and
			// "+3". The others are reached through the detail screen.
			moreCountText.setText("+" + (post.resources.size() - 5));
			fiveMediaLayout.findViewById(R.id.TextView_more_count).setVisibility(View.VISIBLE);

			fiveMediaLayout.findViewById(R.id.ImageView_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(0).id);
				}
			});
			fiveMediaLayout.findViewById(R.id.ImageView_2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(1).id);
				}
			});
			fiveMediaLayout.findViewById(R.id.ImageView_3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(2).id);
				}
			});

			fiveMediaLayout.findViewById(R.id.ImageView_4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(3).id);
				}
			});
			fiveMediaLayout.findViewById(R.id.ImageView_5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPostDetail(post.id, post.resources.get(4).id);
				}
			});

			holder.mediaHolder.removeAllViews();
			holder.mediaHolder.addView(fiveMediaLayout);
		}

		/**
		 * Binds one tile of a multi-tile layout the same way bindSingleMedia binds its tile, minus
		 * the click handling, which the callers add per tile.
		 */
		private void bindMediaItem(View layout, int play_icon_id, int image_id, final PostResource resource) {
			final ImageView playIcon = (ImageView) layout.findViewById(play_icon_id);
			// hide play button until we load image
			playIcon.setVisibility(View.GONE);
			ImageView imageView = (ImageView) layout.findViewById(image_id);

			final com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
					new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, false);
			// Photos use the resource thumbnail, videos use the video thumbnail URL.
			if (!resource.isVideo()) {
				getImageLoader().displayImage(resource.thumbnail, imageAware, getDisplayOptions(false),
						new ImageFailListener(getActivity(), imageAware));
			} else {
				getImageLoader().displayImage(resource.videoThumbnailUrl, imageAware,
						getDisplayOptions(false),
						new ImageFailListener(getActivity(), imageAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Play icon
								if(view != null && view.getContext() != null && isAdded()) {
									// Also checks isAdded, so a thumbnail finishing after the
									// fragment is gone leaves the icon alone.
									if(playIcon != null) {
										playIcon.setVisibility(View.VISIBLE);
									}
								}
							}
						});
			}

			// Play icon
			playIcon.setImageDrawable(getResources().getDrawable(resource.isYouTubeVideo() ? R.drawable.ic_youtube_play : R.drawable.ic_play));
			// YouTube-type resources get their own play icon with no background. Other videos get
			// the plain play icon on a semi-transparent circle.
			playIcon.setBackground(resource.isYouTubeVideo() ? null : getResources().getDrawable(R.drawable.layer_list_button_circle_semi_trans_black));
		}

		/**
		 * Without a stored profile the header avatar is left as it is.
		 */
		private void bindProfileAvatar(final TopBarViewHolder holder) {
			final UserProfile profile = PreferenceStore.getUserProfile();

			if(profile != null) {
				StringBuilder nameBuilder = new StringBuilder();
				StringBuilder initialsBuilder = new StringBuilder();
				String firstName = profile.firstName;
				String lastName = profile.lastName;
				// A full name is built only when a first name exists. A profile with only a last
				// name gets no name and therefore no initials.
				if (!TextUtils.isEmpty(firstName)) {
					if (!TextUtils.isEmpty(lastName)) {
						nameBuilder.append(firstName).append(" ").append(lastName);
					} else {
						nameBuilder.append(firstName);
					}
				}

				// Initials come from the first letter of the name and the first letter of its
				// second word. Example: first "ann", last "lee" gives "AL". First "Mary Ann", last
				// "Smith" gives "MA", since the second word is "Ann".
				if(nameBuilder.length() > 0) {
					initialsBuilder.append(nameBuilder.substring(0, 1).toUpperCase(Locale.getDefault()));
				}
				String[] names = nameBuilder.toString().split(" ");
				if(names.length > 1 && !TextUtils.isEmpty(names[1])) {
					initialsBuilder.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
				}
				holder.initialsText.setVisibility(View.GONE);

				// The initials text is hidden above and shown again only for profiles without an
				// image.
				if(profile.noImage) {
					holder.initialsText.setVisibility(View.VISIBLE);
					holder.initialsText.setText(initialsBuilder);

					int size = UiUtils.dpToPixels(48.0f);
					InitialsDrawable d = new InitialsDrawable(
							size, size, AvatarColors.getColorForNames(profile.firstName, profile.lastName),
							Color.LTGRAY, 1);
					holder.personImage.setImageDrawable(d);
				} else {
					final com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
							new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.personImage, false);
					getImageLoader().displayImage(profile.profileThumbnailUrl, imageAware, getDisplayOptions(true),
							new ImageFailListener(getActivity(), imageAware));
				}
			}
		}

	}

	/**
	 * Holds the views of the header row: the avatar, the photo, video and text create buttons, and
	 * the live coverage entry.
	 */
	class TopBarViewHolder extends  RecyclerView.ViewHolder {
		ImageView personImage, postVideoIcon, postImage;
		TextView initialsText;
		TextView saySomethingText;
		LinearLayout liveCoverageLayout;

		TopBarViewHolder(View view) {
			super(view);

			personImage = (ImageView) view.findViewById(R.id.ImageView_person_image);

			postVideoIcon = (ImageView) view.findViewById(R.id.ImageView_post_video);
			postImage = (ImageView) view.findViewById(R.id.ImageView_post_image);

			initialsText = (TextView) view.findViewById(R.id.TextView_member_name_initials);
			saySomethingText = (TextView) view.findViewById(R.id.TextView_say_something);

			liveCoverageLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_live_coverage);
		}

	}

	/**
	 * Looks up the row's views once. Poster views come from post_detail_layout and the comment
	 * preview views from user_comment_layout.
	 */
	class PostViewHolder extends  RecyclerView.ViewHolder {
		private View postRoot;
		private View postDetailLayout;
		private View userCommentLayout;

		private TextView eventText, teamNameText;
		private SeeMoreTextView captionText;
		private TextView posterNameText, postedOnText;
		private TextView totalLikesText, totalCommentsText;
		private TextView likesButton, commentButton;
		private TextView initialsText;
		private LinearLayout mediaHolder;
		private ImageView shareIcon, moreOptionIcon;
		private ImageView memberThumbnail;
		private ImageView reportAbuseIcon;

		private ImageView replyThumbnail;
		private TextView replierNameText, replyText, replyInitialsText;
		private TextView replyDateText;

		PostViewHolder(View view) {
			super(view);

			// The root is kept so the overflow icon can trigger the row's long-press menu.
			postRoot = view;

			postDetailLayout = view.findViewById(R.id.post_detail_layout);
			userCommentLayout = view.findViewById(R.id.user_comment_layout);

			eventText = (TextView) postDetailLayout.findViewById(R.id.TextView_view_media_event);
			teamNameText = (TextView) postDetailLayout.findViewById(R.id.TextView_team_name);
			captionText = (SeeMoreTextView) postDetailLayout.findViewById(R.id.TextView_view_media_caption);

			posterNameText = (TextView) postDetailLayout.findViewById(R.id.TextView_poster_name);
			postedOnText = (TextView) postDetailLayout.findViewById(R.id.TextView_posted_on);

			totalLikesText = (TextView) postDetailLayout.findViewById(R.id.TextView_total_likes);
			totalCommentsText = (TextView) postDetailLayout.findViewById(R.id.TextView_total_comments);
			likesButton = (TextView) postDetailLayout.findViewById(R.id.TextView_likes);
			commentButton = (TextView) postDetailLayout.findViewById(R.id.TextView_comment);
			initialsText = (TextView) postDetailLayout.findViewById(R.id.TextView_member_name_initials);

			mediaHolder = (LinearLayout) postDetailLayout.findViewById(R.id.LinearLayout_media_holder);

			shareIcon = (ImageView) postDetailLayout.findViewById(R.id.ImageView_share);
			// Sharing is not offered in this list, so the icon is hidden once when the holder is
			// created.
			shareIcon.setVisibility(View.GONE);
			moreOptionIcon = (ImageView) postDetailLayout.findViewById(R.id.ImageView_more_option);
			memberThumbnail = (ImageView) postDetailLayout.findViewById(R.id.ImageView_member_thumnail);
			reportAbuseIcon = (ImageView) postDetailLayout.findViewById(R.id.ImageView_report_abuse);

			// This uses the same id as memberThumbnail but is searched inside the comment layout,
			// so it is the replier's avatar and not the poster's.
			replyThumbnail = (ImageView) userCommentLayout.findViewById(R.id.ImageView_member_thumnail);
			replierNameText = (TextView) userCommentLayout.findViewById(R.id.TextView_replied_by);
			replyText = (TextView) userCommentLayout.findViewById(R.id.TextView_comment);
			replyDateText = (TextView) userCommentLayout.findViewById(R.id.TextView_posted_date);
			replyInitialsText =(TextView) userCommentLayout.findViewById(R.id.TextView_member_name_initials);

			// The preview shows no like control or like count for the comment.
			userCommentLayout.findViewById(R.id.ImageView_like).setVisibility(View.GONE);
			userCommentLayout.findViewById(R.id.TextView_total_likes).setVisibility(View.GONE);
		}

	}

	/**
	 * Sends the list, like, report and delete requests. Each callback first checks whether the
	 * actions are still attached and the fragment is alive before touching the UI.
	 */
	public class PostActions {

		/**
		 * Set by setActivity. While null, every request method returns at once and callbacks of
		 * requests already sent skip their UI work.
		 */
		private Activity activity;

		/**
		 * Loads the feed with the current filter and posts the result to the handler as message 1.
		 */
		void loadPostList() {
			Logger.logLine(CUSTOM_TAG, "loadPostList()");

			// A second call while a load is running is ignored. Likes, reports and deletes reload
			// through this method too, so they share the guard.
			if(loadingPosts) {
				return;
			}
			loadingPosts = true;

			// The guard is lowered again on every early return here, so a later call is not
			// blocked.
			if(activity == null) {
				loadingPosts = false;
				return;
			}

			// Check network availability
			if(!isNetworkAvailable()) {
				loadingPosts = false;
				return;
			}

			// The spinner is hidden because startLoading shows its own loading state.
			startLoading();
			swipeRefreshLayout.setRefreshing(false);

			// filters
			HashMap<String, String> queryMap = new HashMap<>();

			// The filter is sent only when the cached filter produces an applied filter. Null
			// values are removed from the query map before the request.
			PostFilter filter = null;
			if(postFilter != null) {
				filter = postFilter.getAppliedFilter();
			}

			if(filter != null) {
				queryMap.put("filters", filter.toJson());
				Logger.logMessage(CUSTOM_TAG, "filter = " + filter.toJson());
			}

			final Call<SocialTabListResponse> call = RequestManager.getInstance().getSocialApiService(activity)
					.loadSocialPosts(UiUtils.removeNullValues(queryMap));
			((BaseActivity)getActivity()).networkCalls.add(call);
			// The call is added to the host's networkCalls before it is sent, and the callbacks
			// remove it.
			call.enqueue(new Callback<SocialTabListResponse>() {
				@Override
				public void onFailure(Call<SocialTabListResponse> responseCall, Throwable t) {
					// When the actions were detached during the request but the fragment is still
					// attached, only the loading state is cleared and the spinner stopped. The
					// check below then returns, so a paused tab shows no error.
					if(isAdded() && activity == null && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
						loadingPosts = false;
						handler.sendEmptyMessage(0);
						((BaseActivity)getActivity()).removeNetworkCall(responseCall);
					}

					// Everything after this needs attached actions and a live activity.
					if (activity == null || !isAdded() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					((BaseActivity)getActivity()).removeNetworkCall(responseCall);

					loadingPosts = false;
					handler.sendEmptyMessage(0);

					stopLoading(); // just to check if its stopped
					Logger.logMessage(CUSTOM_TAG, "loadPostList(): ERROR Case");
					// A cancelled call shows no error dialog.
					if(!responseCall.isCanceled()) {
						((BaseActivity)getActivity()).showAlertDialog(
								((BaseActivity)getActivity()).createAlertDialogBuilder()
										.setTitle(R.string.app_name)
										.setMessage(R.string.network_error)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
						);
					}
				}

				@Override
				public void onResponse(Call<SocialTabListResponse> responseCall,
									   Response<SocialTabListResponse> response) {
					// Same detached-state cleanup as in onFailure, so a tab paused mid-request
					// does not stay in the loading state.
					if(isAdded() && activity == null && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
						loadingPosts = false;
						handler.sendEmptyMessage(0);
						((BaseActivity)getActivity()).removeNetworkCall(responseCall);
					}

					if (activity == null || !isAdded() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					((BaseActivity)getActivity()).removeNetworkCall(responseCall);

					loadingPosts = false;
					// Message 0 is sent before the result is checked, so the spinner stops
					// whatever the outcome.
					handler.sendEmptyMessage(0);

					Logger.logMessage(CUSTOM_TAG, "loadPostList()(): Success Case");
					if(response != null && response.isSuccessful()) {
						final SocialTabListResponse loadResponse = response.body();
						if(loadResponse != null) {
							// Success needs an HTTP success and a status of 200 inside the body.
							// Only then does message 1 carry the posts to the handler. Other body
							// statuses show the server's message.
							if(loadResponse.status == 200) {
								// data callback
								Logger.logMessage(CUSTOM_TAG, "Social Post list loaded");
								handler.sendMessage(handler.obtainMessage(
										1, loadResponse.posts));
							} else {
								Logger.logMessage(CUSTOM_TAG, "loadPostList(): Success Case: error case");
								handler.sendEmptyMessage(0);
								if(loadResponse.error != null) {
									Logger.logMessage(CUSTOM_TAG, "code = " + loadResponse.error.code);
									Logger.logMessage(CUSTOM_TAG, "msg = " + loadResponse.error.msg);
									((BaseActivity)getActivity()).showMessageText(loadResponse.error.msg);
								}
								stopLoading();
							}
						} else {
							stopLoading();
						}
					} else  {
						// For an HTTP error, the error body's message is shown when it can be
						// parsed. Otherwise a generic string is shown.
						stopLoading();
						if(response != null) {
							Logger.logMessage(CUSTOM_TAG, "loadPostList(): Un-success Case: " + response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(CUSTOM_TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(CUSTOM_TAG, "msg = " + errorResponse.error.msg);
								((BaseActivity)getActivity()).showMessageText(errorResponse.error.msg);
							} else {
								((BaseActivity)getActivity()).showMessageRes(R.string.network_error_signup_item_team_reminder_failed);
							}
						} else {
							Logger.logMessage(CUSTOM_TAG, "loadPostList(): Un-success Case");
							((BaseActivity)getActivity()).showMessageRes(R.string.network_error_signup_item_team_reminder_failed);
						}
					}
				}
			});
		}

		/**
		 * Likes or unlikes one post. On success it logs an analytics event and reloads the whole
		 * list so counts and icons come from the server.
		 */
		void likePost(final String postId, final boolean toLike) {
			Logger.logLine(CUSTOM_TAG, "likePost()");

			// A missing post id or a detached state sends nothing.
			if(activity == null || TextUtils.isEmpty(postId) ||
					getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			// Check network availability
			if(!isNetworkAvailable()) {
				return;
			}

			startLoading();
			RequestManager.AdsService service = RequestManager.getInstance().getTeamListService(activity);

			final Call<CommonResponse> call;
			// toLike chooses the like or the unlike endpoint, both with entity type "post".
			if(toLike) {
				call = service.like("post", postId);
			} else {
				call = service.unlike("post", postId);
			}
			((BaseActivity)getActivity()).networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> responseCall, Throwable t) {
					// As in the list load, a detached but still added fragment only stops the
					// loading state before the check below returns.
					if(activity == null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
					}

					if (activity == null || !isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}

					stopLoading();
					Logger.logMessage(CUSTOM_TAG, "likePost(): ERROR Case");
					if (!responseCall.isCanceled()) {
						((BaseActivity) getActivity()).showAlertDialog(
								((BaseActivity) getActivity()).createAlertDialogBuilder()
										.setTitle(R.string.app_name)
										.setMessage(R.string.network_error)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
						);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> responseCall,
									   Response<CommonResponse> response) {
					if(activity == null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
						((BaseActivity)getActivity()).networkCalls.remove(responseCall);
					}

					if (activity == null || !isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					((BaseActivity) getActivity()).networkCalls.remove(responseCall);

					Logger.logMessage(CUSTOM_TAG, "likePost(): Success Case");
					if (response != null && response.isSuccessful()) {
						final CommonResponse verifyPhoneNoResponse = response.body();
						if (verifyPhoneNoResponse != null) {
							// A status of 200 in the body counts as success. Any other status
							// shows the server message if one is given.
							if (verifyPhoneNoResponse.status == 200) {
								Logger.logMessage(CUSTOM_TAG, "likePost(): Success Case : 200");

								AnalyticsEvents.logContentSelect(activity, "post",
										(toLike ? "post_liked" : "post_disliked") + " postId = " + postId, null);

								loadPostList();
							} else {
								Logger.logMessage(CUSTOM_TAG, "likePost(): Success Case: error case");
								if (verifyPhoneNoResponse.error != null) {
									Logger.logMessage(CUSTOM_TAG, "code = " + verifyPhoneNoResponse.error.code);
									Logger.logMessage(CUSTOM_TAG, "msg = " + verifyPhoneNoResponse.error.msg);
									((BaseActivity) getActivity()).showMessageText(verifyPhoneNoResponse.error.msg);
								}
							}
						}
					} else if (response != null) {
						Logger.logMessage(CUSTOM_TAG, "likePost(): Un-success Case: " + response.message());
						CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
						if (errorResponse != null && errorResponse.error != null) {
							Logger.logMessage(CUSTOM_TAG, "code = " + errorResponse.error.code);
							Logger.logMessage(CUSTOM_TAG, "msg = " + errorResponse.error.msg);
							((BaseActivity) getActivity()).showMessageText(errorResponse.error.msg);
						} else {
							((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
						}
					} else {
						Logger.logMessage(CUSTOM_TAG, "likePost(): Un-success Case");
						((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
					}
					// Runs on every path that gets past the attached check.
					stopLoading();
				}
			});
		}

		/**
		 * Reports one post as abused. On success it shows a toast, logs analytics and reloads the
		 * list.
		 */
		void reportAbuse(final  String postId) {
			Logger.logLine(CUSTOM_TAG, "reportAbuse()");

			if(activity == null || TextUtils.isEmpty(postId) ||
					getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			// Check network availability
			if(!isNetworkAvailable()) {
				return;
			}

			startLoading();
			Call<CommonResponse> call = RequestManager.getInstance().getTeamListService(activity).
					reportAbuse("post", postId);
			((BaseActivity)getActivity()).networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> responseCall, Throwable t) {
					if(activity == null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
					}

					if (activity == null || !isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}

					stopLoading(); // just to check if its stopped
					Logger.logMessage(CUSTOM_TAG, "reportAbuse(): ERROR Case");
					if(!responseCall.isCanceled()) {
						((BaseActivity)getActivity()).showAlertDialog(
								((BaseActivity)getActivity()).createAlertDialogBuilder()
										.setTitle(R.string.app_name)
										.setMessage(R.string.network_error)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
						);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> responseCall,
									   Response<CommonResponse> response) {
					if(activity == null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
						((BaseActivity)getActivity()).networkCalls.remove(responseCall);
					}

					if (activity == null || !isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					((BaseActivity)getActivity()).networkCalls.remove(responseCall);

					Logger.logMessage(CUSTOM_TAG, "reportAbuse(): Success Case");
					if(response != null && response.isSuccessful()) {
						final CommonResponse verifyPhoneNoResponse = response.body();
						if(verifyPhoneNoResponse != null) {
							getResources();
							if(verifyPhoneNoResponse.status == 200) {
								Logger.logMessage(CUSTOM_TAG, "reportAbuse(): Success Case : 200");
								ToastUtils.showToast(R.string.msg_marked_abused,
										getActivity(), false);

								AnalyticsEvents.logContentSelect(activity, "post", "post_report_abuse postId = " + postId, null);

								// The list reload shows the abuse flag from the server.
								loadPostList();
							} else {
								Logger.logMessage(CUSTOM_TAG, "reportAbuse(): Success Case: error case");
								if(verifyPhoneNoResponse.error != null) {
									Logger.logMessage(CUSTOM_TAG, "code = " + verifyPhoneNoResponse.error.code);
									Logger.logMessage(CUSTOM_TAG, "msg = " + verifyPhoneNoResponse.error.msg);
									((BaseActivity)getActivity()).showMessageText(verifyPhoneNoResponse.error.msg);
								}
							}
						}
					} else  if(response != null) {
						Logger.logMessage(CUSTOM_TAG, "reportAbuse(): Un-success Case: " + response.message());
						CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
						if(errorResponse != null && errorResponse.error != null) {
							Logger.logMessage(CUSTOM_TAG, "code = " + errorResponse.error.code);
							Logger.logMessage(CUSTOM_TAG, "msg = " + errorResponse.error.msg);
							((BaseActivity)getActivity()).showMessageText(errorResponse.error.msg);
						} else {
							((BaseActivity)getActivity()).showMessageRes(R.string.network_error);
						}
					} else {
						Logger.logMessage(CUSTOM_TAG, "reportAbuse(): Un-success Case");
						((BaseActivity)getActivity()).showMessageRes(R.string.network_error);
					}
					stopLoading();
				}
			});
		}

		/**
		 * Deletes one post through the social service. Its failures show the post-removal error
		 * text instead of the generic network error.
		 */
		void deletePost(final String postId) {
			Logger.logLine(CUSTOM_TAG, "deletePost()");

			if(activity == null || TextUtils.isEmpty(postId) ||
					getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			// Check network availability
			if(!isNetworkAvailable()) {
				return;
			}

			startLoading();
			// Unlike like and report, which use getTeamListService, deletion uses the social API
			// service.
			Call<CommonResponse> call = RequestManager.getInstance().getSocialApiService(activity).
					deletePost(postId);
			((BaseActivity)getActivity()).networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> responseCall, Throwable t) {
					if(activity == null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
					}

					if (activity == null || !isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}

					stopLoading();
					Logger.logMessage(CUSTOM_TAG, "deletePost(): ERROR Case");
					if(!responseCall.isCanceled()) {
						((BaseActivity)getActivity()).showAlertDialog(
								((BaseActivity)getActivity()).createAlertDialogBuilder()
										.setTitle(R.string.app_name)
										.setMessage(R.string.network_error_post_remove_failed)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
						);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> responseCall,
									   Response<CommonResponse> response) {
					if(activity == null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						stopLoading();
						((BaseActivity)getActivity()).networkCalls.remove(responseCall);
					}

					if (activity == null || !isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					((BaseActivity)getActivity()).networkCalls.remove(responseCall);

					Logger.logMessage(CUSTOM_TAG, "deletePost(): Success Case");
					if(response != null && response.isSuccessful()) {
						final CommonResponse verifyPhoneNoResponse = response.body();
						if(verifyPhoneNoResponse != null) {
							getResources();
							// A successful delete shows a toast and reloads so the row disappears.
							if(verifyPhoneNoResponse.status == 200) {
								Logger.logMessage(CUSTOM_TAG, "deletePost(): Success Case : 200");
								ToastUtils.showToast(R.string.post_deleted_successfully,
										getActivity(), false);
								loadPostList();
							} else {
								Logger.logMessage(CUSTOM_TAG, "deletePost(): Success Case: error case");
								if(verifyPhoneNoResponse.error != null) {
									Logger.logMessage(CUSTOM_TAG, "code = " + verifyPhoneNoResponse.error.code);
									Logger.logMessage(CUSTOM_TAG, "msg = " + verifyPhoneNoResponse.error.msg);
									((BaseActivity)getActivity()).showMessageText(verifyPhoneNoResponse.error.msg);
								}
							}
						}
					} else {
						// An HTTP error shows the parsed server message, or the removal error
						// string if none can be parsed.
						stopLoading();
						if(response != null) {
							Logger.logMessage(CUSTOM_TAG, "deletePost(): Un-success Case: " + response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(CUSTOM_TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(CUSTOM_TAG, "msg = " + errorResponse.error.msg);
								((BaseActivity)getActivity()).showMessageText(errorResponse.error.msg);
							} else {
								((BaseActivity)getActivity()).showMessageRes(R.string.network_error_post_remove_failed);
							}
						} else {
							Logger.logMessage(CUSTOM_TAG, "deletePost(): Un-success Case");
							((BaseActivity)getActivity()).showMessageRes(R.string.network_error_post_remove_failed);
						}
					}
					stopLoading();
				}
			});
		}

		/**
		 * Returns false without a dialog when detached. Without a connection it also clears the
		 * loading state, stops the spinner and shows a dialog.
		 */
		private boolean isNetworkAvailable() {
			if(activity == null) {
				return false;
			}
			// Check network availability
			if(!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(CUSTOM_TAG, "isNetworkAvailable(): No N/w Available");
				// The load guard is cleared here too, since loadPostList returns right after a
				// false result.
				stopLoading();
				loadingPosts = false;
				handler.sendEmptyMessage(0);
				((BaseActivity)getActivity()).showAlertDialog(
						((BaseActivity)getActivity()).createAlertDialogBuilder()
								.setTitle(R.string.network_not_available_title)
								.setMessage(R.string.network_not_available_msg)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
				);
				return false;
			}
			return true;
		}

		/**
		 * Passing null detaches the actions. The fragment does this on pause and attaches the
		 * current activity again before each load.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
}
