/*
 * Lists opponent team names fetched from the server for the current event type, and lets the user
 * filter them with the search box, add names by hand, tick several names and delete entries. On
 * Done it returns the ticked names and a venue to the caller. The static instance field ties the
 * parts together: the static OpponentTeamRequests and OpponentTeamHandler reach the live activity
 * through it, requests post their results to the handler, and the handler feeds them into
 * OpponentCustomArray. That list holds the full data with hand-added names at the front, and each
 * change to it rebuilds the adapter's filtered copy through refreshViews. Requests act on
 * responses only while attached; onPause detaches them and onResume attaches them again.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.OpponentTeam;
import com.brirorix.instateam.model.OpponentTeamNameResponse;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to show opponent team names
 */
public class OpponentTeamNameActivity extends BaseActivity
{

	/**
	 * Static pointer to the live activity, read by the static nested handler and request classes
	 * and by the view listeners; onCreate sets it and onDestroy clears it only while it still
	 * points at this activity.
	 */
	private static OpponentTeamNameActivity instance;
	private OpponentTeamRequests requests;
	private OpponentTeamHandler uiHandler;
	private AlertDialog dialog;
	private String teamId;
	/**
	 * Guard shared by loadTeamNames and deleteTeamName so that only one of them runs at a time;
	 * every path that gives up or completes sets it back to false.
	 */
	private boolean loading = false;
	private String eventType;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private CustomRecyclerView recyclerView;
	private OpponentTeamAdapter adapter;
	private OpponentCustomArray opponentTeams;
	private EditText searchEditText;
	/**
	 * Position in the adapter's filtered list and name of the row whose trash icon was tapped
	 * last; the delete dialog's Yes handler reads both.
	 */
	private int selectedPosition;
	private String selectedTeamName;

	/** CALL BACK METHODS **/

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );
		Logger.logLine( "OpponentTeamNameActivity", "onCreate()" );
		setContentView( R.layout.activity_opponent_team_name );
		// A restored state wins over the intent because onSaveInstanceState writes the same two
		// keys; if neither source has them, both values stay null and no load is started below.
		if( savedInstanceState != null )
		{
			teamId = savedInstanceState.getString( "OpponentTeamNameActivity#TEAM_ID" );
			eventType = savedInstanceState
					.getString( "OpponentTeamNameActivity#EVENT_TYPE" );
		}
		else
		{
			final Intent intent = getIntent();
			if( intent != null )
			{
				teamId = intent.getStringExtra( "OpponentTeamNameActivity#TEAM_ID" );
				eventType = intent
						.getStringExtra( "OpponentTeamNameActivity#EVENT_TYPE" );
			}
		}
		// Must be set before bindViews and initActionBar, because both read the static instance
		// rather than this.
		instance = this;
		opponentTeams = new OpponentCustomArray();
		bindViews();
		initActionBar();

		uiHandler = new OpponentTeamHandler( this );
		requests = new OpponentTeamRequests();
		requests.attach( this );

		// Without an event type there is nothing to query, so the list stays empty until a name is
		// added by hand.
		if( !TextUtils.isEmpty( eventType ) )
		{
			getRequests().loadTeamNames();
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logLine( "OpponentTeamNameActivity", "onResume()" );
		// Re-attaching lets responses that arrive from now on update the screen again.
		getRequests().attach( this );
	}

	@Override
	protected void onPause()
	{
		Logger.logLine( "OpponentTeamNameActivity", "onPause()" );
		if( dialog != null )
		{
			dialog.dismiss();
		}
		// Once detached, response callbacks only clear loading and the progress indicator and then
		// return, so no dialog or list change is attempted on a paused screen.
		getRequests().attach( null );
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		Logger.logLine( "OpponentTeamNameActivity", "onDestroy()" );
		RequestManager.getInstance().resetDeleteOpponentTeamNameService();
		opponentTeams = null;
		// A newer instance of this activity may already have replaced the static field, so it is
		// cleared only when it still refers to this one.
		if( instance == this )
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event )
	{
		Logger.logLine( "OpponentTeamNameActivity", "onKeyDown()" );
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_SEARCH:
			{
				// Only the first press of the search key is consumed; repeats fall through to the
				// default handling.
				if( event.getRepeatCount() == 0 )
				{
					return true;
				}
				break;
			}
			case KeyEvent.KEYCODE_MENU:
			{
				// A long press of the menu key is consumed; short presses reach the default
				// handling.
				if( event.isLongPress() )
				{
					return true;
				}
				break;
			}
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		Logger.logMessage( "OpponentTeamNameActivity", "onCreateOptionsMenu()" );
		menu.clear();
		getMenuInflater().inflate( R.menu.opponent_team_name_menu, menu );
		View actionView = MenuItemCompat.getActionView( menu.findItem( R.id.menu_done_opponent_team_name ) );
		if( actionView != null )
		{
			TextView textView = (TextView) actionView.findViewById( R.id.TextView_menu_title );
			textView.setText( R.string.menu_done );
			// Clicks on the custom action view are forwarded to performIdentifierAction, so they
			// go through onOptionsItemSelected exactly like a tap on the menu item.
			actionView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					menu.performIdentifierAction( R.id.menu_done_opponent_team_name, 0 );
				}
			} );
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Logger.logMessage( "OpponentTeamNameActivity", "onOptionsItemSelected()" );
		switch( item.getItemId() )
		{
			case android.R.id.home:
				// Hides the keyboard and leaves with RESULT_CANCELED, so the caller gets no names.
				UiUtils.hideKeyboardAndRestore( instance, searchEditText );
				setResult( Activity.RESULT_CANCELED );
				finish();
				break;
			// Returns RESULT_OK with the ticked names and the first ticked venue; if the adapter
			// was never built, the intent goes back with no extras.
			case R.id.menu_done_opponent_team_name:
			{
				UiUtils.hideKeyboardAndRestore( instance, searchEditText );
				Intent intent = new Intent();
				if( adapter != null )
				{
					intent.putExtra( "CreateScheduleActivity#STRING_EXTRA_OPPONENT_TEAM_NAME",
							adapter.getSelectedTeamNames() );
					intent.putExtra( "CreateScheduleActivity#STRING_EXTRA_OPPONENT_TEAM_LOCATOIN",
							adapter.getSelectedVenue() );

				}
				setResult( Activity.RESULT_OK, intent );
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		Logger.logMessage( "OpponentTeamNameActivity", "onSaveInstanceState " );
		// Only the two lookup keys are saved. The loaded list and hand-added names are not, so
		// after recreation onCreate starts a fresh load when an event type is present.
		outState.putString( "OpponentTeamNameActivity#TEAM_ID", teamId );
		outState.putString( "OpponentTeamNameActivity#EVENT_TYPE", eventType );
		super.onSaveInstanceState( outState );
	}

	private void bindViews()
	{
		Logger.logLine( "OpponentTeamNameActivity", "bindViews()" );
		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById( R.id.swipe_refresh_layout_search );
		recyclerView = (CustomRecyclerView) findViewById( R.id.RecyclerView_search_opponent );
		searchEditText = (EditText) findViewById( R.id.EditText_add_opponent_team_name );
		Button addButton = (Button) findViewById( R.id.Button_opponent_team_name );
		// The add button starts hidden; the text watcher shows it only while the trimmed search
		// text is non-empty.
		addButton.setVisibility( View.INVISIBLE );
		recyclerView.setHasFixedSize( true );
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		recyclerView.setOnTouchListener( new View.OnTouchListener()
		{

			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				// Touching the list hides the keyboard; returning false lets the RecyclerView
				// still handle the touch as a scroll or tap.
				UiUtils.hideKeyboardAndRestore( instance, searchEditText );
				return false;
			}
		} );
		swipeRefreshLayout.setOnChildScrollUpListener( new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
		{

			@Override
			public boolean canScrollUp()
			{
				int listItemCount = 0;
				if( adapter != null )
				{
					listItemCount = adapter.getItemCount();
				}
				// Returning false lets a pull-down refresh start. That happens when the list is
				// empty or its first item is fully visible, and the first child's top is at or
				// above 0. Example: with 5 items, item 0 fully visible and its top at 0, the
				// result is false and a pull refreshes; with item 2 as the first fully visible
				// item, the result is true and the list scrolls instead.
				if( ( listItemCount == 0 || layoutManager.findFirstCompletelyVisibleItemPosition() == 0 )
						&& ( ( listItemCount != 0 || layoutManager.findFirstCompletelyVisibleItemPosition() <= 0 ) && ( layoutManager
								.getChildAt( 0 ) == null || layoutManager.getChildAt( 0 ).getTop() <= 0 ) ) ) return false;
				else return true;
			}
		} );
		swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				Logger.logMessage( "OpponentTeamNameActivity", "onRefresh()" );
				refreshTeamNames();
			}
		} );
		swipeRefreshLayout.setColorSchemeResources( R.color.accent_color );
		searchEditText.addTextChangedListener( new TextWatcher()
		{

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
				// Each change re-filters with the trimmed text, so surrounding spaces do not
				// affect matching; for example "  ab " filters by "ab".
				String input = s.toString().trim();
				if( TextUtils.isEmpty( input ) )
				{
					addButton.setVisibility( View.INVISIBLE );
				}
				else
				{
					addButton.setVisibility( View.VISIBLE );
				}
				if( adapter != null )
				{
					adapter.filterTeams( input );
				}
			}
		} );
		searchEditText.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// Search, done, a plain IME action, a missing key event or the Enter key all add
				// the typed name by running the add button's click listener.
				if( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
				{
					addButton.performClick();
					UiUtils.hideKeyboardAndRestore( instance, searchEditText );
					return true;
				}
				return false;
			}
		} );
		addButton.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				String teamName = searchEditText.getText().toString().trim();
				if( !TextUtils.isEmpty( teamName ) )
				{
					// A name that already exists is only ticked; a new name is inserted ticked at
					// the front of the list as a hand-added entry.
					opponentTeams.addOrSelectTeam( new OpponentTeam( teamName, true ) );

				}
				// Clearing the field fires the text watcher, which hides the add button and
				// removes the filter so the full list shows again.
				searchEditText.setText( null );
			}
		} );
	}

	/**
	 * Creates a request holder when none exists; a new holder is not attached, so its
	 * loadTeamNames returns at once until attach is called.
	 */
	private OpponentTeamRequests getRequests()
	{
		if( requests == null )
		{
			requests = new OpponentTeamRequests();
		}
		return requests;
	}

	private void initActionBar()
	{
		Logger.logMessage( "OpponentTeamNameActivity", "initActionbarItems()" );
		ActionBar actionBar = instance.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled( true );
	}

	private void refreshTeamNames()
	{
		Logger.logMessage( "OpponentTeamNameActivity", "refreshOpponentTeamNames()" );
		// A request already in flight is left to finish, and the spinner is stopped.
		if( instance.loading )
		{
			if( swipeRefreshLayout != null )
			{
				swipeRefreshLayout.setRefreshing( false );
			}
			return;
		}
		if( swipeRefreshLayout != null )
		{
			swipeRefreshLayout.setRefreshing( true );
		}
		// With no event type no request is made, so the spinner is stopped again.
		if( !TextUtils.isEmpty( eventType ) )
		{
			getRequests().loadTeamNames();
		}
		else if( swipeRefreshLayout != null )
		{
			swipeRefreshLayout.setRefreshing( false );
		}
	}

	private void showCustomDialog( int id, final Bundle bundle )
	{
		// Both a title and a message are required; when either is missing, nothing is shown.
		if( bundle == null || !bundle.containsKey( "OpponentTeamNameActivity#DIALOG_TITLE" )
				|| !bundle.containsKey( "OpponentTeamNameActivity#DIALOG_MESSAGE" ) )
		{
			Logger.logMessage( "OpponentTeamNameActivity", "showCustomDialog(): bundle is null" );
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// Swallows the first press of the search key while the dialog is open.
		builder.setOnKeyListener( new DialogInterface.OnKeyListener()
		{
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
			{
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		} );
		builder.setTitle( bundle.getString( "OpponentTeamNameActivity#DIALOG_TITLE" ) );
		builder.setMessage( bundle.getString( "OpponentTeamNameActivity#DIALOG_MESSAGE" ) );
		// Id 1 gives a single OK button and id 130 a Yes/No delete confirmation; any other id
		// shows the title and message with no buttons.
		switch( id )
		{
			// Alert with a single OK button
			case 1:
			{
				builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						OpponentTeamNameActivity.this.dialog.dismiss();
					}
				} );
				break;
			}
			// Delete confirmation
			case 130:
			{
				builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						OpponentTeamNameActivity.this.dialog.dismiss();
						// The tapped row is mapped from the filtered list back to its index in the
						// full list. Hand-added entries, at indices 0 through cachedCount, are
						// only removed from the list. Server entries are deleted through a
						// request, which removes the row when the server answers with status 200.
						if( opponentTeams.isCached( opponentTeams.indexOf( adapter.teams.get( selectedPosition ) ) ) )
						{
							if( instance.adapter != null )
							{
								instance.adapter.removeTeamAt( selectedPosition );
							}
						}
						else
						{
							getRequests().deleteTeamName( selectedTeamName, selectedPosition );
						}
					}
				} );
				builder.setNegativeButton( R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						OpponentTeamNameActivity.this.dialog.dismiss();
					}
				} );
				break;
			}
		}
		// Only one dialog is kept in the field, so an earlier one is dismissed before the new one
		// replaces it; onPause dismisses whichever one is current.
		if( dialog != null )
		{
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside( true );
		dialog.show();
	}

	/**
	 * Handles results on the thread of the Looper it was created on, which is the main thread
	 * because onCreate builds it. Message 1 stops the pull-down spinner, and message 2 carries the
	 * loaded team list into OpponentCustomArray.
	 */
	private static class OpponentTeamHandler extends Handler
	{
		/**
		 * The weak reference serves only as a liveness check; the actual work goes through the
		 * static instance.
		 */
		private WeakReference<Activity> activityRef;

		public OpponentTeamHandler( Activity activity )
		{
			activityRef = new WeakReference<Activity>( activity );
		}

		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage( msg );
			Logger.logLine( "OpponentTeamNameActivity", "CustomHandler: handleMessage()" );
			if( msg == null )
			{
				return;
			}
			// Messages that arrive after the activity is gone, or after the static instance was
			// cleared, are dropped.
			if( activityRef.get() == null || instance == null )
			{
				Logger.logLine( "OpponentTeamNameActivity",
						"CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec" );
				return;
			}
			switch( msg.what )
			{
				// Reset pull-down refresh
				case 1:
				{
					Logger.logLine( "OpponentTeamNameActivity",
							"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH" );
					if( instance.swipeRefreshLayout != null )
					{
						instance.swipeRefreshLayout.setRefreshing( false );
					}
					break;
				}
				// Render opponent team list
				case 2:
				{
					Logger.logLine( "OpponentTeamNameActivity",
							"CustomHandler: handleMessage(): RENDER_OPPONENT_TEAM_LIST" );
					ArrayList<OpponentTeam> teams = (ArrayList<OpponentTeam>) msg.obj;
					// A missing list becomes an empty one, which setTeams ignores, so the current
					// list stays as it is.
					if( teams == null )
					{
						teams = new ArrayList<OpponentTeam>( 1 );
					}
					// setTeams keeps the hand-added entries in front of the new ones; the progress
					// indicator shown when the request started is cleared afterwards.
					instance.opponentTeams.setTeams( teams );
					instance.hideProgressIndicator();
					break;
				}
			}
		}
	}

	/**
	 * Sends the load and delete requests. It changes the activity's fields through the static
	 * instance and uses the attached activity as the context for services and resources, and as
	 * the sign that the screen is in the foreground.
	 */
	public static class OpponentTeamRequests
	{

		private Activity activity;

		public void attach( Activity activity )
		{
			this.activity = activity;
		}

		/**
		 * Returns true only when attached and a network is available. When detached, it just
		 * clears loading; without a network, it also hides progress, stops the spinner and shows
		 * an OK dialog.
		 */
		private boolean checkNetwork()
		{
			if( activity == null )
			{
				instance.loading = false;
				return false;
			}
			if( !NetworkUtils.isNetworkAvailable( activity ) )
			{
				Logger.logMessage( "OpponentTeamNameActivity", "isNetworkAvailable(): No N/w Available" );
				instance.hideProgressIndicator();
				instance.loading = false;
				instance.uiHandler.sendEmptyMessage( 1 );
				Bundle bundle = new Bundle( 2 );
				bundle.putString( "OpponentTeamNameActivity#DIALOG_TITLE",
						activity.getResources().getString( R.string.network_not_available_title ) );
				bundle.putString( "OpponentTeamNameActivity#DIALOG_MESSAGE",
						activity.getResources().getString( R.string.network_not_available_msg ) );
				instance.showCustomDialog( 1, bundle );
				return false;
			}
			return true;
		}

		/**
		 * position is the row's index in the adapter's filtered list; it is used to remove that
		 * row after a successful delete.
		 */
		public void deleteTeamName( final String name, final int position )
		{
			Logger.logLine( "OpponentTeamNameActivity", "deleteOpponentTeamName()" );
			if( instance.loading )
			{
				return;
			}
			// loading is set before the checks so that a second delete or a load cannot start;
			// every early return resets it.
			instance.loading = true;
			if( activity == null )
			{
				instance.loading = false;
				return;
			}
			else if( !checkNetwork() )
			{
				instance.loading = false;
				return;
			}
			instance.showProgressIndicator();
			final Resources resources = instance.getResources();
			Call<CommonResponse> call = RequestManager.getInstance()
					.getDeleteOpponentTeamNameService( activity ).deleteTeamName( instance.teamId, name );
			instance.networkCalls.add( call );
			call.enqueue( new Callback<CommonResponse>()
			{

				@Override
				public void onResponse( Call<CommonResponse> call, Response<CommonResponse> response )
				{
					RequestManager.getInstance().resetDeleteOpponentTeamNameService();
					// If the screen was detached in the meantime, progress and loading are reset
					// and the call is dropped without touching the list; the next line then
					// returns.
					if( instance != null && activity == null )
					{
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.networkCalls.remove( call );
					}
					if( activity == null ) return;
					instance.networkCalls.remove( call );
					instance.hideProgressIndicator();
					instance.loading = false;

					Logger.logMessage( "OpponentTeamNameActivity", "deleteOpponentTeamName(): Success Case" );
					if( response != null && response.isSuccessful() )
					{
						CommonResponse opponentTeamNameResponse = response.body();
						if( opponentTeamNameResponse != null )
						{
							// Only status 200 removes the row; if the adapter does not exist yet,
							// the whole list is reloaded instead.
							if( opponentTeamNameResponse.status == 200 )
							{
								Logger.logMessage( "OpponentTeamNameActivity",
										"deleteOpponentTeamName : success 200" );
								if( instance.adapter != null )
								{
									instance.adapter.removeTeamAt( position );
								}
								else
								{
									instance.refreshTeamNames();
								}
							}
							else
							{
								Logger.logMessage( "OpponentTeamNameActivity",
										"deleteOpponentTeamName(): Success Case: error case" );
								if( opponentTeamNameResponse.error != null )
								{
									Logger.logMessage( "OpponentTeamNameActivity",
											"code = " + opponentTeamNameResponse.error.code );
									Logger.logMessage( "OpponentTeamNameActivity",
											"msg = " + opponentTeamNameResponse.error.msg );
									instance.showMessageText( opponentTeamNameResponse.error.msg );
								}
							}
						}
					}
					else
					{
						if( response != null )
						{
							Logger.logMessage(
									"OpponentTeamNameActivity",
									"deleteOpponentTeamName(): Un-success Case: " + response.message() );
							// A failed HTTP response may still carry a parsable error body; its
							// message is shown when present, otherwise a generic delete-failure
							// text.
							CommonResponse errorBodyResponse = ResponseParser.parseCommonResponse( response
									.errorBody() );
							if( ( errorBodyResponse != null )
									&& ( errorBodyResponse.error != null ) )
							{
								Logger.logMessage( "OpponentTeamNameActivity", "code = "
										+ errorBodyResponse.error.code );
								Logger.logMessage( "OpponentTeamNameActivity", "msg = "
										+ errorBodyResponse.error.msg );
								instance.showMessageText( errorBodyResponse.error.msg );
							}
							else
							{
								instance.showMessageRes( R.string.network_error_opponent_team_delete_failed );
							}
						}
						else
						{
							Logger.logMessage( "OpponentTeamNameActivity",
									"deleteOpponentTeamName(): Un-success Case" );
							instance.showMessageRes( R.string.network_error_opponent_team_delete_failed );
						}
					}
				}

				@Override
				public void onFailure( Call<CommonResponse> call, Throwable t )
				{
					if( instance != null && activity == null )
					{
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.networkCalls.remove( call );
					}
					if( activity == null ) return;
					instance.networkCalls.remove( call );
					instance.hideProgressIndicator();
					instance.loading = false;
					Logger.logMessage( "OpponentTeamNameActivity", "deleteOpponentTeamName(): ERROR Case" );
					// A cancelled call ends quietly; any other failure shows an OK dialog.
					if( !call.isCanceled() )
					{
						Bundle bundle = new Bundle( 2 );
						bundle.putString( "OpponentTeamNameActivity#DIALOG_TITLE",
								resources.getString( R.string.app_name ) );
						bundle.putString(
								"OpponentTeamNameActivity#DIALOG_MESSAGE",
								resources.getString( R.string.network_error_opponent_team_delete_failed ) );
						instance.showCustomDialog( 1, bundle );
					}
				}
			} );
		}

		/**
		 * Loads the team names for the saved event type. It returns at once when detached or when
		 * a load or delete is already running; otherwise the result reaches the list through
		 * handler message 2.
		 */
		public void loadTeamNames()
		{
			Logger.logLine( "OpponentTeamNameActivity", "loadOpponentTeamNames()" );
			if( activity == null )
			{
				return;
			}
			else if( instance.loading )
			{
				return;
			}

			instance.loading = true;

			// checkNetwork resets loading itself when it fails, so no reset is needed here.
			if( !checkNetwork() )
			{
				return;
			}
			instance.showProgressIndicator();
			Call<OpponentTeamNameResponse> call = RequestManager.getInstance()
					.getOpponentTeamNameService( activity ).loadTeamNames( instance.eventType );
			instance.networkCalls.add( call );
			call.enqueue( new Callback<OpponentTeamNameResponse>()
			{

				@Override
				public void onFailure( Call<OpponentTeamNameResponse> call, Throwable t )
				{
					RequestManager.getInstance().resetOpponentTeamNameService();
					if( instance != null && activity == null )
					{
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.uiHandler.sendEmptyMessage( 1 );
						instance.networkCalls.remove( call );
					}
					if( activity == null ) return;
					instance.networkCalls.remove( call );
					instance.loading = false;
					instance.uiHandler.sendEmptyMessage( 1 );
					instance.hideProgressIndicator();
					Logger.logMessage( "OpponentTeamNameActivity", "loadOpponentTeamNames(): ERROR Case" );
					if( !call.isCanceled() )
					{
						Bundle bundle = new Bundle( 2 );
						bundle.putString( "OpponentTeamNameActivity#DIALOG_TITLE",
								instance.getResources().getString( R.string.app_name ) );
						bundle.putString( "OpponentTeamNameActivity#DIALOG_MESSAGE", instance
								.getResources().getString( R.string.network_error ) );
						instance.showCustomDialog( 1, bundle );
					}
				}

				@Override
				public void onResponse( Call<OpponentTeamNameResponse> call,
						Response<OpponentTeamNameResponse> response )
				{
					RequestManager.getInstance().resetOpponentTeamNameService();
					if( instance != null && activity == null )
					{
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.uiHandler.sendEmptyMessage( 1 );
						instance.networkCalls.remove( call );
					}
					if( activity == null ) return;
					instance.networkCalls.remove( call );
					
					// loading is cleared before the list is rendered, because rendering happens
					// later through the handler.
					instance.loading = false;
					instance.uiHandler.sendEmptyMessage( 1 );

					Logger.logMessage( "OpponentTeamNameActivity", "loadOpponentTeamNames(): Success Case" );
					if( response != null && response.isSuccessful() )
					{
						OpponentTeamNameResponse opponentTeamNameResponse = response.body();
						if( opponentTeamNameResponse != null )
						{
							if( opponentTeamNameResponse.status == 200 )
							{
								Logger.logMessage( "OpponentTeamNameActivity",
										"loadOpponentTeamNames() status : 200" );
								// The opponents list travels as the message object, and handler
								// case 2 casts it back to ArrayList<OpponentTeam>.
								Message msg = instance.uiHandler.obtainMessage(
										2,
										opponentTeamNameResponse.opponents );
								instance.uiHandler.sendMessage( msg );
							}
							else
							{
								Logger.logMessage( "OpponentTeamNameActivity",
										"loadOpponentTeamNames(): Success Case: error case" );
								instance.uiHandler.sendEmptyMessage( 1 );
								if( opponentTeamNameResponse.error != null)
								{
									Logger.logMessage( "OpponentTeamNameActivity",
											"code = " + opponentTeamNameResponse.error.code );
									Logger.logMessage( "OpponentTeamNameActivity",
											"msg = " + opponentTeamNameResponse.error.msg );
									instance.showMessageText( opponentTeamNameResponse.error.msg );
								}
								instance.hideProgressIndicator();
							}
						}
						else
						{
							instance.hideProgressIndicator();
						}
					}
					else
					{
						instance.hideProgressIndicator();
						if( response != null )
						{
							Logger.logMessage( "OpponentTeamNameActivity",
									"loadOpponentTeamNames(): Un-success Case: " + response.message() );
							CommonResponse errorBodyResponse = ResponseParser.parseCommonResponse( response
									.errorBody() );
							if( ( errorBodyResponse != null )&&( errorBodyResponse.error != null ) )
							{
								Logger.logMessage( "OpponentTeamNameActivity",
										"code = " + errorBodyResponse.error.code );
								Logger.logMessage( "OpponentTeamNameActivity", "msg = "
										+ errorBodyResponse.error.msg );
								instance.showMessageText( errorBodyResponse.error.msg );
							}
							else
							{
								instance.showMessageRes( R.string.network_error );
							}
						}
						else
						{
							Logger.logMessage( "OpponentTeamNameActivity",
									"loadOpponentTeamNames(): Un-success Case" );
							instance.showMessageRes( R.string.network_error );
						}
					}
				}
			} );
		}

	}

	/**
	 * Shows a filtered view of opponentTeams. Its own teams list holds only what filterTeams last
	 * picked; the selection, names and venue read for the result come from the full list.
	 */
	private class OpponentTeamAdapter extends RecyclerView.Adapter<OpponentTeamViewHolder>
	{

		private List<OpponentTeam> teams;

		OpponentTeamAdapter( List<OpponentTeam> teams )
		{
			this.teams = teams;
			// filterTeams rebuilds teams from the outer full list, so the list passed in is
			// replaced at once by the filtered one.
			filterTeams( searchEditText.getText().toString().trim() );
		}

		/**
		 * Always scans the full outer list, not this adapter's teams. Empty text keeps every
		 * entry. Otherwise each team name is split on spaces, UiUtils.buildSuffixes turns the
		 * words into candidate strings, and the team is kept when any candidate starts with the
		 * text, ignoring case. Unnamed entries are skipped only in this second branch.
		 */
		public void filterTeams( String text )
		{
			ArrayList<OpponentTeam> filterTeams = new ArrayList<OpponentTeam>();
			if( TextUtils.isEmpty( text ) )
			{
				for( OpponentTeam opponentTeam : opponentTeams )
				{
					filterTeams.add( opponentTeam );
				}
			}
			else
			{
				ArrayList<String> suffixes;
				for( OpponentTeam opponentTeam : opponentTeams )
				{
					if( opponentTeam == null || TextUtils.isEmpty( opponentTeam.name ) )
					{
						continue;
					}
					suffixes = new ArrayList<String>( Arrays.asList( opponentTeam.name.split( " " ) ) );
					suffixes = UiUtils.buildSuffixes( suffixes );
					for( String suffix : suffixes )
					{
						// The break after the first match adds each team at most once.
						if( suffix.toUpperCase().startsWith( text.toUpperCase( Locale.getDefault() ) ) )
						{
							filterTeams.add( opponentTeam );
							break;
						}
					}
				}
			}
			teams = filterTeams;
			notifyDataSetChanged();
		}

		Venue getSelectedVenue()
		{
			// Returns the venue of the first selected team that has one, and null when none does.
			// The full list is read, so teams hidden by the search filter still count.
			for( OpponentTeam opponentTeam : opponentTeams )
			{
				if( opponentTeam == null )
				{
					continue;
				}
				if( opponentTeam.isSelected && opponentTeam.venue != null )
				{
					return opponentTeam.venue;
				}
			}
			return null;
		}

		/**
		 * Each selected name is followed by a comma, e.g. "A,B,". The result is an empty string
		 * when nothing is selected, and the full list is read, including teams hidden by the filter.
		 */
		String getSelectedTeamNames()
		{
			String teamNames = new String();
			for( OpponentTeam opponentTeam : opponentTeams )
			{
				if( opponentTeam == null || TextUtils.isEmpty( opponentTeam.name ) )
				{
					continue;
				}
				if( opponentTeam.isSelected )
				{
					teamNames += opponentTeam.name + ",";
				}
			}
			return teamNames;
		}

		@Override
		public int getItemCount()
		{
			return teams == null ? 0 : teams.size();
		}

		@Override
		public void onBindViewHolder( final OpponentTeamViewHolder holder, final int position )
		{
			final Resources resources = instance.getResources();
			final OpponentTeam team = teams.get( position );
			if( team != null )
			{
				holder.nameView.setText( team.name );
				holder.checkBox.setChecked( team.isSelected );
				// A tap flips both the team's isSelected flag and the checkbox, so the ticked
				// state survives re-filtering and rebinding.
				holder.rootView.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						if( !holder.checkBox.isChecked() )
						{
							team.isSelected = true;
							holder.checkBox.setChecked( true );
						}
						else
						{
							team.isSelected = false;
							holder.checkBox.setChecked( false );
						}
					}
				} );
				// Hide the delete icon when several team ids are given
				if( !TextUtils.isEmpty( teamId ) && teamId.contains( "," ) )
				{
					holder.trashView.setVisibility( View.GONE );
				}
				else
				{
					holder.trashView.setVisibility( View.VISIBLE );
				}
				holder.trashView.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						// The dialog's Yes handler reads these fields, so they must be set before
						// showCustomDialog(130, ...).
						instance.selectedPosition = position;
						instance.selectedTeamName = team.name;
						Bundle bundle = new Bundle( 2 );
						bundle.putString( "OpponentTeamNameActivity#DIALOG_TITLE",
								resources.getString( R.string.app_name ) );
						bundle.putString(
								"OpponentTeamNameActivity#DIALOG_MESSAGE",
								resources
										.getString( R.string.are_you_sure_you_want_to_delete
												) );
						instance.showCustomDialog( 130, bundle );
					}
				} );
				// A long press on the row acts like a tap on the trash icon, even when that icon
				// is hidden.
				holder.rootView.setOnLongClickListener( new View.OnLongClickListener()
				{

					@Override
					public boolean onLongClick( View v )
					{
						holder.trashView.performClick();
						return true;
					}
				} );
			}

		}

		@Override
		public OpponentTeamViewHolder onCreateViewHolder( ViewGroup viewGroup, int position )
		{
			View itemView = LayoutInflater.from( viewGroup.getContext() ).inflate(
					R.layout.row_for_opponent_team_names, viewGroup, false );
			return new OpponentTeamViewHolder( itemView );
		}

		/**
		 * position is an index in the filtered list. The team found there is removed from the full
		 * list by equality, which also lowers cachedCount for a hand-added entry, and refreshViews
		 * then rebuilds the filtered list.
		 */
		void removeTeamAt( int position )
	    {
	        // Nothing happens for an empty list or for a position one past the end.
	        if( teams.size()==0 || teams.size()==position )
	        {
	            return;
	        }
	        final OpponentTeam opponentTeam = teams.get( position );
	        if( opponentTeams.contains( opponentTeam ) )
	        {
	            // contains and indexOf use equals, so if two teams are equal, the first one in the
	            // full list is removed.
	            opponentTeams.remove( opponentTeams.indexOf( opponentTeam ) );
	            opponentTeams.refreshViews();
	        }
	    }

	    /**
	     * The given list is held only until filterTeams replaces it with a filtered copy of the
	     * full list.
	     */
	    void replaceTeams( List<OpponentTeam> opponentTeams )
	    {
	        teams = opponentTeams;
	        filterTeams( instance.searchEditText.getText().toString().trim() );
	    }

	}

	private class OpponentTeamViewHolder extends RecyclerView.ViewHolder
	{

		private TextView nameView;
		private ImageView trashView;
		private CheckBox checkBox;
		private RelativeLayout rootView;

		public OpponentTeamViewHolder( View itemView )
		{
			super( itemView );
			nameView = (TextView) itemView.findViewById( R.id.TextView_opponent_team_name );
			trashView = (ImageView) itemView.findViewById( R.id.ImageView_trash_opponent_team );
			checkBox = (CheckBox) itemView.findViewById( R.id.CheckBox_opponent_team );
			rootView = (RelativeLayout) itemView.findViewById( R.id.root_view_row_opponent_team );
		}
	}

	/**
	 * The full team list. Names added by hand sit at indices 0 through cachedCount, in front of
	 * the server entries. Every change ends in refreshViews so the adapter shows the new contents.
	 */
	private class OpponentCustomArray extends ArrayList<OpponentTeam>
	{

		 /**
		  * -1 while there are no hand-added entries; otherwise the index of the last one.
		  */
		 int cachedCount = -1;
		
		/**
		 * The adapter always gets a copy of this list. It is created on first use and set on the
		 * RecyclerView; later calls hand the existing adapter a new copy to filter.
		 */
		private void refreshViews()
	    {
	        if( adapter != null )
	        {
	            adapter.replaceTeams( new ArrayList<OpponentTeam>( this ) );
	            adapter.notifyDataSetChanged();
	        }
	        else
	        {
	            adapter = new OpponentTeamAdapter( new ArrayList<OpponentTeam>( this ) );
	            recyclerView.setAdapter( adapter );
	        }
	        // The list area is hidden while the full list is empty.
	        if( size() > 0 )
	        {
	            findViewById( R.id.swipe_refresh_layout_search ).setVisibility( View.VISIBLE );
	        }
	        else
	        {
	            findViewById( R.id.swipe_refresh_layout_search ).setVisibility( View.GONE );
	        }
	    }

	    /**
	     * Replaces the server entries while keeping the hand-added ones. Example: with cachedCount
	     * 1 and the list [A, B, X], loading [P, Q] gives [A, B, P, Q]. A null or empty result
	     * changes nothing.
	     */
	    public void setTeams( ArrayList<OpponentTeam> teams )
	    {
	        if( teams == null || teams.isEmpty() )
	        {
	            return;
	        }
	        ArrayList<OpponentTeam> cachedTeams = null;
	        if( cachedCount != -1 )
	        {
	            // subList's end index is exclusive, so cachedCount + 1 keeps indices 0 through
	            // cachedCount.
	            cachedTeams = new ArrayList<OpponentTeam>( subList( 0, cachedCount + 1 ) );
	        }
	        clear();
	        if( cachedTeams != null )
	        {
	            addAll( cachedTeams );
	        }
	        addAll( teams );
	        refreshViews();
	    }

	    /**
	     * Names are compared exactly, including case, and a match is only ticked. Otherwise the
	     * team goes to index 0 and cachedCount grows by one, which keeps the hand-added block at
	     * the front. Example: [X, Y] with cachedCount -1 becomes [Z, X, Y] with cachedCount 0
	     * after adding Z.
	     */
	    public void addOrSelectTeam( OpponentTeam team )
	    {
	        if( team == null || TextUtils.isEmpty( team.name ) )
	        {
	            return;
	        }
	        for( OpponentTeam opponentTeam : this )
	        {
	            if( opponentTeam == null || TextUtils.isEmpty( opponentTeam.name ) )
	            {
	                continue;
	            }
	            if( team.name.equals( opponentTeam.name ) )
	            {
	                opponentTeam.isSelected = true;
	                refreshViews();
	                return;
	            }
	        }
	        ArrayList<OpponentTeam> teams = new ArrayList<OpponentTeam>( this );
	        clear();
	        add( team );
	        addAll( teams );
	        cachedCount++;
	        refreshViews();
	    }

	    /**
	     * True for indices at or below cachedCount, which form the hand-added block at the front.
	     */
	    public boolean isCached( int position )
	    {
	        if( position <= cachedCount )
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	    }

	    /**
	     * Keeps the hand-added block aligned: removing an index inside it lowers cachedCount by
	     * one. Example: with cachedCount 1, remove(0) leaves one hand-added entry and cachedCount
	     * 0.
	     */
	    @Override
	    public OpponentTeam remove( int index )
	    {
	        if( index <= cachedCount )
	        {
	            cachedCount--;
	        }
	        return super.remove( index );
	    }
		
	}
}
