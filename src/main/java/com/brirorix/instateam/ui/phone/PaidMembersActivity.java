/*
 * Shows one event's paid members in a list that can be filtered by tab and by a search query, and
 * lets the user pick members to message, send a member's tickets by email, open ticket details or
 * delete a member. The activity owns the UI. The inner PaidMemberPresenter runs the network calls
 * and writes the results back into the activity's fields, and MemberAdapter keeps both the full
 * member list and the subset it shows. Tab clicks, pull-to-refresh, the refresh menu item and
 * every onResume all go through refreshMemberList to reload the list. The shared loading flag lets
 * the presenter run only one request at a time. onPause detaches the presenter, and
 * refreshMemberList attaches it again before each load.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaidEventMember;
import com.brirorix.instateam.model.PaidMemberListResponse;
import com.brirorix.instateam.model.SendTicket;
import com.brirorix.instateam.model.SendTicketRequest;
import com.brirorix.instateam.model.Ticket;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Screen showing the paid members list of an event. */
public class PaidMembersActivity extends BaseActivity {

    /** Network operations delegate. */
    private PaidMemberPresenter presenter ;

    /** Network operations delegate getter. */
    private PaidMemberPresenter getPresenter() {
        // Creates the presenter lazily, so adapter callbacks that reach it through here still get
        // a usable instance even if the field is unset. onCreate normally assigns it first.
        if( presenter == null ) {
            presenter = new PaidMemberPresenter() ;
        }

        return presenter ;
    }

    /** Refreshes member list by making NW request. */
    private void refreshMemberList() {
        // Stops the pull-to-refresh spinner at once, because the presenter shows its own progress
        // indicator while the request runs.
        Logger.logMessage( "PaidMembersActivity", "onRefreshMemberList()" ) ;
        this.swipeRefreshLayout.setRefreshing( false ) ;
        // Attaches the presenter again every time, because onPause sets its activity to null, and
        // a detached presenter returns from loadPaidMembers without sending anything.
        this.getPresenter().setActivity( this ) ;
        this.getPresenter().loadPaidMembers() ;
    }

    /** Whether loading members*/
    private boolean loading = false ;

    /** The ID of the event, members list of which is displayed on this screen. */
    private String eventId ;

    /** Payment gateway for which paid members need to be displayed. */
    private int paymentGateway ;

    /** Layout manager. */
    private LinearLayoutManager layoutManager ;

    /** Used to determine whether this activity has been opened while returning from AddPaidMember activity. */
    private boolean returnedFromAdd ;

    /** Display members list. */
    private CustomRecyclerView recyclerView ;

    /** Members pull down to refresh the layout. */
    private GeneralSwipeRefreshLayout swipeRefreshLayout ;

    /** Shows the send message text. */
    private TextView sendMessageText;

    /** The members list adapter. */
    private MemberAdapter adapter ;

    /** The search view. */
    private SearchView searchView ;

    /** The options menu. */
    private Menu optionsMenu ;

    /** Whether in "Send message" selection mode. */
    private boolean selectMode ;

    /**
     * Sets whether in selection mode.
     * Selection mode is the mode in which user can select members to whom to send message.
     * @param sel True for selection mode, false otherwise.
     */
    private void setSendMessageMode( boolean sel ) {
        // Enters or leaves "send message" mode. The footer text, the row checkboxes and overflow
        // buttons, and the visible menu items all follow selectMode. Leaving the mode clears every
        // member's isSelected flag. Until onCreateOptionsMenu has stored optionsMenu, only the
        // footer and the rows are updated.
        Logger.logLine( "PaidMembersActivity", "renderSendMessageUI()" ) ;

        this.selectMode = sel ;
        sendMessageText.setVisibility( sel ? View.VISIBLE : View.GONE ) ;

        // Clears selections on exit, so a later entry into select mode starts with nothing
        // checked. onCreateOptionsMenu calls this method with the current mode, so each menu
        // rebuild outside select mode also clears them.
        if( sel == false ) {
            this.adapter.deselectAllMembers() ;
        }

        if( optionsMenu != null ) {
            MenuItem iconItem = optionsMenu.findItem( R.id.menu_icon ) ;
            MenuItem addItem = optionsMenu.findItem( R.id.menu_add ) ;
            if( iconItem != null ) {
                iconItem.setVisible( !sel ) ;
            }
            if( addItem != null ) {
                addItem.setVisible( !sel ) ;
            }

            // No null check is needed here, because onCreateOptionsMenu inflates the refresh menu
            // in every pass before it stores optionsMenu.
            optionsMenu.findItem( R.id.menu_refresh ).setVisible( !sel ) ;
            MenuItem item = optionsMenu.findItem( R.id.menu_item_select );
            if( item != null ) {
                // The select-all toggle shows only in select mode with at least one visible row.
                // Its icon shows whether every member in the full list, not just the filtered
                // rows, is selected.
                item.setVisible( sel && this.adapter.getItemCount() > 0 );

                if( this.adapter.isAllMemberSelected() ) {
                    item.setIcon( this.getResources().getDrawable( R.drawable.ic_radio_checked ) );
                }
                else {
                    item.setIcon( this.getResources().getDrawable( R.drawable.ic_wrapper_select_all ) );
                }
            }
        }

        // Rebinds all rows, so each checkbox and overflow button follows the new selectMode.
        this.adapter.notifyDataSetChanged() ;
    }

    /**
     * Highlights the top tab corresponding to the specified index.
     */
    private void selectTopTab( int n ) {
        // Stores the tab first, because loadPaidMembers reads currentTab for its check-in filter
        // and for the empty-list text. The tab's text turns white, the others use the divider
        // color, and only its indicator view stays visible. Any value other than 1 or 2 is treated
        // as tab 0.
        this.currentTab = n ;
        if( n == 1 ) {
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_1 ) ).setTextColor( this.getResources().getColor( R.color.divider_color ) ) ;
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_2 ) ).setTextColor( this.getResources().getColor( R.color.white ) ) ;
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_3 ) ).setTextColor( this.getResources().getColor( R.color.divider_color ) ) ;
            this.findViewById( R.id.View_top_button_all ).setVisibility( View.GONE ) ;
            this.findViewById( R.id.View_top_button_checked ).setVisibility( View.VISIBLE ) ;
            this.findViewById( R.id.View_top_button_not_checked ).setVisibility( View.GONE ) ;
        }
        else if( n == 2 ) {
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_1 ) ).setTextColor( this.getResources().getColor( R.color.divider_color ) ) ;
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_2 ) ).setTextColor( this.getResources().getColor( R.color.divider_color ) ) ;
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_3 ) ).setTextColor( this.getResources().getColor( R.color.white ) ) ;
            this.findViewById( R.id.View_top_button_all ).setVisibility( View.GONE ) ;
            this.findViewById( R.id.View_top_button_checked ).setVisibility( View.GONE ) ;
            this.findViewById( R.id.View_top_button_not_checked ).setVisibility( View.VISIBLE ) ;
        }
        else {
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_1 ) ).setTextColor( this.getResources().getColor( R.color.white ) ) ;
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_2 ) ).setTextColor( this.getResources().getColor( R.color.divider_color ) ) ;
            ( ( TextView ) this.findViewById( R.id.TextView_top_button_3 ) ).setTextColor( this.getResources().getColor( R.color.divider_color ) ) ;
            this.findViewById( R.id.View_top_button_all ).setVisibility( View.VISIBLE ) ;
            this.findViewById( R.id.View_top_button_checked ).setVisibility( View.GONE ) ;
            this.findViewById( R.id.View_top_button_not_checked ).setVisibility( View.GONE ) ;
        }
    }

    /** Currently selected tab. */
    private int currentTab ;

    /**
     * Reads the event ID and payment gateway, builds the list with an empty adapter, and wires up
     * the tabs, pull-to-refresh and the send-message footer. No request is made here. The first
     * load happens in onResume, which follows onCreate.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;
        Logger.logMessage( "PaidMembersActivity", "onCreate()" ) ;

        this.setContentView( R.layout.activity_audience ) ;
        this.setSupportActionBar( ( Toolbar ) this.findViewById( R.id.toolbar ) ) ;

        // A fresh launch reads the Intent extras and a recreation reads the saved Bundle, using
        // the same keys that onSaveInstanceState writes. If the Intent has no extras, eventId
        // stays null and paymentGateway stays 0. If extras exist but carry no gateway, it becomes
        // -1.
        if( savedInstanceState == null ) {
            // Try get event ID and payment gateway from the Intent that started this activity.

            final Intent intent = this.getIntent() ;
            if( intent != null && intent.getExtras() != null ) {
                this.eventId = intent.getStringExtra( "PaidMembersActivity#EVENT_ID" ) ;
                this.paymentGateway = intent.getIntExtra( "PaidMembersActivity#PAYMENT_GATEWAY", -1 ) ;
            }
        }
        else {
            // Get event ID from the saved state
            this.eventId = savedInstanceState.getString( "PaidMembersActivity#EVENT_ID" ) ;
            this.paymentGateway = savedInstanceState.getInt( "PaidMembersActivity#PAYMENT_GATEWAY" ) ;
        }

        // Assigned directly, so getPresenter's lazy path only matters before this line has run.
        this.presenter = new PaidMemberPresenter() ;

        // Enable up navigation.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled( true ) ;

        this.layoutManager = new LinearLayoutManager( this ) ;

        recyclerView = ( CustomRecyclerView ) this.findViewById( R.id.RecyclerView ) ;
        sendMessageText = ( TextView ) this.findViewById( R.id.TextView_send_message ) ;

        recyclerView.setLayoutManager( this.layoutManager ) ;

        // Adapter.
        this.adapter = new MemberAdapter( new ArrayList<PaidEventMember>() ) ;
        // Starts with an empty list. The first rows arrive from the load that onResume starts.
        recyclerView.setAdapter( this.adapter ) ;

        // Any touch on the list takes focus from the search field and hides the keyboard.
        // Returning false leaves the touch to the list, so scrolling and row clicks still work.
        recyclerView.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View view, MotionEvent motionevent )
            {
                if ( searchView != null )
                {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard( PaidMembersActivity.this, recyclerView );
                return false;
            }
        } );

        this.swipeRefreshLayout = ( GeneralSwipeRefreshLayout ) this.findViewById( R.id.GeneralSwipeRefreshLayout ) ;

        // Tells the swipe layout whether the list can still scroll up. A pull only starts a
        // refresh when this returns false.
        swipeRefreshLayout.setOnChildScrollUpListener( new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
        {
            @Override
            public boolean canScrollUp()
            {
                int i = 0;
                if ( adapter != null )
                {
                    i = adapter.getItemCount();
                }
                // Java evaluates && before ||, so this is three separate cases. Example: with 10
                // items and item 3 the first fully visible one, the first case is true and a pull
                // only scrolls. With an empty list the position is -1 (RecyclerView.NO_POSITION)
                // and there is no child, so all three cases are false and a pull refreshes.
                return i != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0 || i == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0 || layoutManager.getChildAt( 0 ) != null && layoutManager.getChildAt( 0 ).getTop() > 0;
            }
        } );
        swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                // Make server call to fetch member list.
                refreshMemberList();
            }
        } );

        swipeRefreshLayout.setColorSchemeResources( R.color.accent_color );

        // The footer sends the selected members on to the email screen. An empty list gives a
        // toast whose text depends on the tab, and an empty selection gives a dialog asking the
        // user to pick a recipient.
        sendMessageText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Tests the adapter's full list, not the filtered rows, so a search with no hits
                // does not count as an empty list here.
                if ( adapter.getMembers() == null || adapter.getMembers().isEmpty() )
                {
                    int i = R.string.empty_participant_list;
                    if ( currentTab == 0 )
                    {
                        i = R.string.empty_participant_list;
                    }
                    else
                    if ( currentTab == 1 )
                    {
                        i = R.string.empty_checkedin_member_list;
                    }
                    else
                    {
                        i = R.string.empty_not_checked_member_list;
                    }
                    ToastUtils.showToast( i, PaidMembersActivity.this, false );
                    return;
                }
                if ( adapter.isAnyMemberSelected() )
                {
                    Intent intent = new Intent( PaidMembersActivity.this, SendMessageViaEmailActivity.class );
                    // Serializes adapter.getMembers() as a whole, the unfiltered list, using a
                    // TypeToken so Gson keeps the generic element type of
                    // ArrayList<PaidEventMember>.
                    String s = ( new Gson() ).toJson( adapter.getMembers(), new TypeToken<ArrayList<PaidEventMember>>() {}.getType() );
                    intent.putExtra( "SendMessageViaEmailActivity#MEMBER_LIST", s );
                    startActivity( intent );
                    return;
                } else
                {
                    // The OK button dismisses the alertDialog field, and that field is also what
                    // onPause dismisses.
                    showAlertDialog( createAlertDialogBuilder().setTitle( R.string.app_name ).setMessage( R.string.select_any_recipient ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialoginterface, int j ) {
                            alertDialog.dismiss();
                        }
                    } ) );
                    return;
                }
            }
        }  ) ;

        // Starts on tab 0, which loadPaidMembers maps to no check-in filter.
        this.selectTopTab(0) ;
        // All three tab listeners follow the same steps: highlight the tab, empty the rows, then
        // reload. Tab 1 loads with filter true and tab 2 with filter false, matching the mapping
        // in loadPaidMembers.
        View.OnClickListener allTabListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                PaidMembersActivity.this.selectTopTab(0) ;
                if( adapter != null ) {
                    // Emptying the rows keeps the previous tab's members from showing under the
                    // new tab. If a request is already loading, its response is dropped and the
                    // list is loaded again for the new tab.
                    PaidMembersActivity.this.adapter.setMembers( new ArrayList<PaidEventMember>() ) ;
                    PaidMembersActivity.this.adapter.notifyDataSetChanged();
                }
                else {
                    // This branch only runs if adapter is null. onCreate always sets it before the
                    // listeners exist.
                    adapter = new MemberAdapter( new ArrayList<PaidEventMember>() ) ;
                    recyclerView.setAdapter( adapter ) ;
                }
                PaidMembersActivity.this.refreshOptionsMenu();
                PaidMembersActivity.this.refreshMemberList();
            }
        };
        this.findViewById(R.id.TextView_top_button_1).setOnClickListener(allTabListener);

        View.OnClickListener checkedTabListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same steps as the all-members tab. loadPaidMembers then sends a filter of true
                // for this tab.
                PaidMembersActivity.this.selectTopTab(1);
                if(adapter != null) {
                    PaidMembersActivity.this.adapter.setMembers(new ArrayList<PaidEventMember>());
                    PaidMembersActivity.this.adapter.notifyDataSetChanged();
                }
                else {
                    adapter = new MemberAdapter(new ArrayList<PaidEventMember>());
                    recyclerView.setAdapter(adapter);
                }
                PaidMembersActivity.this.refreshOptionsMenu();
                PaidMembersActivity.this.refreshMemberList();
            }
        };
        this.findViewById(R.id.TextView_top_button_2).setOnClickListener(checkedTabListener);

        View.OnClickListener notCheckedTabListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Same steps again. loadPaidMembers sends a filter of false for this tab.
                PaidMembersActivity.this.selectTopTab(2) ;
                if( adapter != null ) {
                    PaidMembersActivity.this.adapter.setMembers( new ArrayList<PaidEventMember>() ) ;
                    PaidMembersActivity.this.adapter.notifyDataSetChanged();
                }
                else {
                    adapter = new MemberAdapter( new ArrayList<PaidEventMember>()) ;
                    recyclerView.setAdapter( adapter ) ;
                }
                PaidMembersActivity.this.refreshOptionsMenu();
                PaidMembersActivity.this.refreshMemberList();
            }
        };
        this.findViewById( R.id.TextView_top_button_3 ).setOnClickListener( notCheckedTabListener ) ;
    } // End of onCreate() callback.

    /**
     * Rebuilds the whole menu on every call, so the items always match the current item count and
     * selectMode. The search action is added only when rows exist. The send-message icon is added
     * only when rows exist and select mode is off. The add, refresh and select-all menus are added
     * every time.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Clears the menu first, because each pass inflates its menus again and would otherwise
        // add them twice.
        menu.clear() ;

        if( this.adapter != null && this.adapter.getItemCount() > 0 ) {
            this.getMenuInflater().inflate( R.menu.search_menu, menu ) ;
            // The search view comes from the action_search item of search_menu, so it only exists
            // while the list has rows. Both handleBackKeyPress and onPause check it for null.
            this.searchView = ( SearchView ) MenuItemCompat.getActionView( menu.findItem( R.id.action_search ) ) ;
            ( ( ImageView ) searchView.findViewById( R.id.search_button ) ).setImageResource( R.drawable.ic_wrapper_search );
            ( ( ImageView ) searchView.findViewById( R.id.search_close_btn ) ).setImageResource( R.drawable.ic_action_remove_dark );
            if( this.searchView != null ) {

                UiUtils.setWhiteText( searchView );

                // Set on query listener.
                this.searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextChange( String str )
                    {
                        // Filters on every keystroke, matching against the adapter's full list, so
                        // deleting characters brings back rows that were hidden before.
                        adapter.filterMembers( str );
                        // Returning false leaves the default SearchView handling in place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit( String str )
                    {
                        return false;
                    }

                } ) ;
            }
        }

        // Inflate menu items.
        this.getMenuInflater().inflate( R.menu.add_menu, menu ) ;
        // The send-message entry is the shared menu_icon item, given its icon and title here. In
        // onOptionsItemSelected it turns on select mode.
        if( this.adapter != null && this.adapter.getItemCount() > 0 && !this.selectMode ) {
            this.getMenuInflater().inflate( R.menu.icon_menu, menu ) ;
            MenuItem item = menu.findItem( R.id.menu_icon ) ;
            if( item != null ) {
                item.setIcon( R.drawable.ic_send ) ;
                item.setTitle( R.string.send_message ) ;
            }
        }
        this.getMenuInflater().inflate( R.menu.refresh_menu_items, menu ) ;
        this.getMenuInflater().inflate( R.menu.select_item_menu, menu ) ;

        // The menu is stored before setSendMessageMode runs, so that call can set the visibility
        // of the items just inflated.
        this.optionsMenu = menu ;
        this.setSendMessageMode( this.selectMode ) ;

        return super.onCreateOptionsMenu( menu ) ;
    }

    @Override
    public void onDestroy() {
        // Resets RequestManager's paid member service before the base class finishes destroying
        // the activity.
        RequestManager.getInstance().resetPaidMemberService() ;

        super.onDestroy() ;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent key ) {
        // Consumes the first press of the search key, so it starts no system search from this
        // screen.
        if( keyCode == KeyEvent.KEYCODE_SEARCH && key.getRepeatCount() == 0 ) {
            return true ;
        }

        // NOTE: Special code to ignore the long press of menu key.
        if( keyCode == KeyEvent.KEYCODE_MENU && key.isLongPress() ) {
            // Consumes a long press of the menu key, so it has no effect here.
            return true ;
        }

        // On the first back press, closes the search box or leaves select mode if either is
        // active. Otherwise the default back handling runs and finishes the activity.
        if( keyCode == KeyEvent.KEYCODE_BACK && key.getRepeatCount() == 0 ) {
            if( this.handleBackKeyPress() ) {
                return true ;
            }
        }
        return super.onKeyDown( keyCode, key ) ;
    }

    /**
     * Routes toolbar actions. Each case breaks and falls through to the base class, so the return
     * value always comes from super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case R.id.menu_add:
                Intent addMember = new Intent( PaidMembersActivity.this, AddPaidMemberActivity.class ) ;
                addMember.putExtra( "AddPaidMemberActivity#EVENT_ID", this.eventId ) ;
                addMember.putExtra( "AddPaidMemberActivity#PAYMENT_GATEWAY", this.paymentGateway ) ;
                // Request code 1 is the value onActivityResult checks to tell that the add screen
                // has returned.
                this.startActivityForResult( addMember, 1 ) ;

                break ;

            case R.id.menu_icon:
                if( this.adapter != null && this.adapter.getItemCount() > 0 ) {
                    this.setSendMessageMode( true ) ;
                }
                break ;

            // Toggles between selecting and clearing every member in the full list, including rows
            // the search has hidden. It does nothing outside select mode or when no rows are
            // shown.
            case R.id.menu_item_select:{
                if( adapter == null || adapter.getItemCount() <= 0 || !selectMode ) {
                    break;
                }
                if(adapter.isAllMemberSelected()){
                    adapter.deselectAllMembers();
                    if( optionsMenu != null ) {
                        optionsMenu.findItem( R.id.menu_item_select ).setIcon( this.getResources().getDrawable( R.drawable.ic_wrapper_select_all ) );
                    }
                    break;
                }
                adapter.selectAllMembers();
                if( optionsMenu != null ) {
                    optionsMenu.findItem( R.id.menu_item_select ).setIcon( this.getResources().getDrawable( R.drawable.ic_radio_checked ) );
                }
                break;
            }

            case R.id.menu_refresh:
                // Refresh member list by making server call.
                this.refreshMemberList() ;
                break ;

            // The up arrow behaves like back: it first closes search or select mode, and only
            // finishes the activity if neither was active.
            case android.R.id.home:
                if( handleBackKeyPress() == false ) {
                    this.finish() ;
                }

                break ;

        } // End of switch ( item.getItemId() ) block.

        return super.onOptionsItemSelected( item ) ;
    } // End of onOptionsItemSelected() method.

    /**
     * Handles back button navigation. Basically,
     <ol>
     <li>If search box is open, close it</li>
     <li>If in send message mode, then get out of it.</li>
     </ol>
     */
    public boolean handleBackKeyPress() {
        // Closing the search box comes before leaving select mode, so one back press leaves only
        // one of them.
        Logger.logMessage( "PaidMembersActivity", "handleBackKeyPress()" ) ;

        // First priority is search box
        if( searchView != null && searchView.isIconified() == false ) {
            searchView.setIconified( true ) ;
            return true ;
        }

        if( this.selectMode ) {
            // Leaves select mode through setSendMessageMode(false), which also clears every
            // selection.
            this.refreshOptionsMenu() ;
            this.setSendMessageMode( false ) ;
            return true ;
        }

        // False tells onKeyDown and the up action to go on with their default behavior.
        return false ;
    }

    /**
     * Receives results of activities started for result.
     * @param reqCode Request code as specified in startActivityResult().
     * @param resultCode Result code as sent back by target activity.
     * @param data Additional data, if any, as sent back by target activity.
     */
    @Override
    public void onActivityResult( int reqCode, int resultCode, android.content.Intent data ) {
        // Only records that a member was added. The reload happens in onResume, which the system
        // calls after this method when the screen comes back.
        super.onActivityResult( reqCode, resultCode, data ) ;
        Logger.logMessage( "PaidMembersActivity", "onActivityResult()" ) ;

        // Code 1 matches startActivityForResult in the add case. Any result other than RESULT_OK
        // leaves the current tab as it is.
        if( reqCode == 1 && resultCode == Activity.RESULT_OK ) {
            Logger.logMessage( "PaidMembersActivity", "onActivityResult(): RC_ADD_AUDIENCE" ) ;

            // Activity returned.
            this.returnedFromAdd = true ;
        }
    }

    /**
     * Dismisses the tracked dialog, collapses the search box and detaches the presenter. Callbacks
     * that arrive while detached update nothing on screen apart from the cleanup at their start.
     */
    @Override
    protected void onPause() {
        super.onPause() ;
        Logger.logMessage( "PaidMembersActivity", "onPause()" ) ;

        // Dismiss alert dialog if exists.
        if ( alertDialog != null )
        {
            alertDialog.dismiss();
        }

        // Set search view to close state and close the soft key board
        if( this.searchView != null ) {
            this.searchView.clearFocus() ;
            // Collapsing the search view here means a rebuilt menu after resume starts with the
            // search box closed.
            this.searchView.setIconified( true ) ;
        }

        // Reset presenter activity.
        this.getPresenter().setActivity( null ) ;
    }

    /**
     * Reloads the list every time the screen comes to the front, including the first time after
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume() ;

        Logger.logMessage( "PaidMembersActivity", "onResume()" ) ;

        // After adding a member, switches to the tab with no filter before reloading, so the new
        // member shows whatever their check-in state.
        if( returnedFromAdd ) {
            returnedFromAdd = false ;
            this.currentTab = 0 ;
            this.selectTopTab(0) ;
        }

        this.refreshMemberList() ;
    }

    @Override
    public void onSaveInstanceState( Bundle bundle ) {
        Logger.logMessage( "PaidMembersActivity", "onSaveInstanceState()" ) ;

        // Uses the same keys that onCreate reads back when the activity is recreated.
        bundle.putString( "PaidMembersActivity#EVENT_ID", this.eventId ) ;
        bundle.putInt( "PaidMembersActivity#PAYMENT_GATEWAY", this.paymentGateway ) ;
        super.onSaveInstanceState( bundle ) ;
    }

    /** Manages network operation for this activity. */
    class PaidMemberPresenter {

        /**
         * The activity to act for, or null while it is paused. Every request method returns early
         * when this is null, and every callback stops early as well.
         */
        private Activity activity ;

        public void setActivity( Activity activity ) {
            this.activity = activity ;
        }

        /**
         * Returns true only when the activity is attached and the network is available. Without a
         * network it resets the loading flag, the progress indicator and the swipe spinner itself,
         * then shows a dialog, so its callers only need to return.
         */
        private boolean ensureNetwork() {
            if( this.activity == null ) {
                return false ;
            }

            if( NetworkUtils.isNetworkAvailable( this.activity ) == false ) {
                Logger.logMessage( "PaidMembersActivity", "isNetworkAvailable(): No N/w Available" );

                hideProgressIndicator() ;
                loading = false ;
                if( swipeRefreshLayout != null ) {
                    swipeRefreshLayout.setRefreshing( false ) ;
                }
                showAlertDialog( createAlertDialogBuilder().setTitle( R.string.network_not_available_title ).setMessage( R.string.network_not_available_msg ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        alertDialog.dismiss();
                    }

                }) ) ;
                return false ;
            }

            return true ;
        }

        /**
         * Deletes one member by ID for this event, then reloads the list on success. Like the
         * other requests, it is skipped while any request is loading, and loading is set before
         * the attachment and network checks, which reset it on failure.
         */
        void deleteMember(String id ) {
            Logger.logMessage( "PaidMembersActivity", "deleteMember()" );

            if (loading){
                return;
            }

            loading = true ;

            if( activity == null ) {
                loading = false ;
                return ;
            }

            if( ensureNetwork() == false ) {
                loading = false ;
                return ;
            }

            showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance().getPaidMemberService( activity ).deleteMember( eventId, id);
            // Registers the call in networkCalls. Each callback removes it again, and the error
            // dialog is left out for a call that isCanceled reports as canceled.
            networkCalls.add( call ) ;

            call.enqueue( new Callback<CommonResponse>() {

                @Override
                public void onFailure( Call<CommonResponse> apiCall, Throwable throwable ) {
                    // When detached, the progress, loading flag and call list are reset only if
                    // the activity is not finishing. Either way the callback stops before showing
                    // anything else.
                    if( activity == null ){
                        if( !isFinishing() ){
                            hideProgressIndicator();
                            loading = false;
                            networkCalls.remove( apiCall );
                        }
                    }
                    if( activity == null ){
                        return;
                    }
                    networkCalls.remove( apiCall );
                    loading = false;
                    Logger.logMessage( "PaidMembersActivity", "deleteMember(): ERROR Case" );

                    // A canceled call fails quietly. Any other failure shows the generic network
                    // error dialog.
                    if( apiCall.isCanceled() == false ) {
                        // NOTE: We do not show this message if API call is canceled.
                        showAlertDialog( createAlertDialogBuilder().setTitle( R.string.app_name ).setMessage( R.string.network_error ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                alertDialog.dismiss();
                            }

                        }) ) ;
                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse( final Call<CommonResponse> apiCall, Response<CommonResponse> response ) {
                    if( activity == null ){
                        if( !isFinishing() ){
                            hideProgressIndicator();
                            loading = false;
                            networkCalls.remove( apiCall );
                        }
                    }
                    if( activity == null ){
                        return;
                    }

                    networkCalls.remove( apiCall );

                    // Cleared before any reload, because loadPaidMembers would otherwise see
                    // loading still true and return without sending.
                    loading = false;
                    Logger.logMessage( "PaidMembersActivity", "deleteMember(): Success Case" );

                    if( response != null && response.isSuccessful() ) {
                        final CommonResponse resp = response.body() ;
                        if(resp!=null){
                            // The body's own status field must be 200 as well. A 2xx response with
                            // another status shows the server's error message, if it sent one.
                            if( resp.status == 200 ) {
                                Logger.logMessage( "PaidMembersActivity", "deleteMember() : Member deleted" ) ;

                                ToastUtils.showToast( R.string.member_deleted_successfully, PaidMembersActivity.this, false ) ;
                                refreshOptionsMenu();

                                hideProgressIndicator();
                                // Sets both MainApplication flags after a deletion, before the
                                // list reloads.
                                MainApplication.flagT=true;
                                MainApplication.flagU=true;
                                loadPaidMembers();
                            }
                            else {
                                Logger.logMessage( "PaidMembersActivity", "deleteMember(): Success Case: error case" ) ;
                                if( resp.error != null ) {
                                    Logger.logMessage( "PaidMembersActivity", "code = " + resp.error.code ) ;
                                    Logger.logMessage( "PaidMembersActivity", "msg = " + resp.error.msg ) ;

                                    showMessageText( resp.error.msg ) ;
                                }
                                hideProgressIndicator();
                            }
                        }
                        else{
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();

                        CommonResponse resp = null ;
                        if( response != null ) {
                            Logger.logMessage( "PaidMembersActivity", "deleteMember(): Un-success Case: " + response.message() ) ;

                            // For a non-2xx response, reads an error body with ResponseParser and
                            // shows its message if present. Otherwise it shows the generic
                            // delete-failed text.
                            resp = ResponseParser.parseCommonResponse( response.errorBody() ) ;
                            if( resp != null && resp.error != null ) {
                                Logger.logMessage( "PaidMembersActivity", "code = " + resp.error.code ) ;
                                Logger.logMessage( "PaidMembersActivity", "msg = " + resp.error.msg ) ;

                                showMessageText( resp.error.msg ) ;
                            }
                            else {
                                showMessageRes( R.string.network_error_delete_member_failed ) ;
                            }
                        }
                        else {
                            Logger.logMessage( "PaidMembersActivity", "deleteMember(): Un-success Case" ) ;

                            showMessageRes( R.string.network_error_delete_member_failed ) ;
                        }
                    }

                }

            }) ;

        } // End of deleteMember() method.

        /**
         * Loads the members for the current tab and replaces the adapter's lists with the result.
         * A call made while another request is loading returns at once. When a tab switch causes
         * that, the running request's callback notices the changed tab and loads again.
         */
        void loadPaidMembers() {
            Logger.logMessage( "PaidMembersActivity", "loadPaidMembers()" );

            if (loading){
                return;
            }

            loading = true ;

            if( activity == null ) {
                loading = false ;
                return ;
            }

            if( ensureNetwork() == false ) {
                loading = false ;
                return ;
            }

            showProgressIndicator();

            // Records which tab this request was sent for, so the response can be dropped if the
            // user switches tabs before it arrives.
            final int requestTab = currentTab;
            // Maps the tab to the check-in filter: tab 0 sends null (all members), tab 1 sends
            // true and tab 2 sends false.
            Boolean pCheckFilter = null;
            if( currentTab == 2 ) {
                pCheckFilter = false;
            } else {
                if( currentTab == 1 ) {
                    pCheckFilter = true;
                }
            }
            Call<PaidMemberListResponse> call = RequestManager.getInstance().getPaidMemberService( activity )
                    .loadPaidMembers( eventId, pCheckFilter );
            networkCalls.add( call ) ;
            call.enqueue( new Callback<PaidMemberListResponse>()
            {

                @Override
                public void onFailure( Call<PaidMemberListResponse> apiCall, Throwable throwable ) {
                    if( activity == null ){
                        if( !isFinishing() ){
                            hideProgressIndicator();
                            loading = false;
                            if( swipeRefreshLayout != null ) {
                                swipeRefreshLayout.setRefreshing( false ) ;
                            }
                            networkCalls.remove( apiCall );
                        }
                    }
                    if( activity == null ){
                        return;
                    }
                    networkCalls.remove( apiCall );
                    loading = false;
                    if( swipeRefreshLayout != null ) {
                        swipeRefreshLayout.setRefreshing( false );
                    }
                    Logger.logMessage( "PaidMembersActivity", "loadPaidMembers(): ERROR Case" );

                    if( apiCall.isCanceled() == false ) {
                        // NOTE: We do not show this message if API call is canceled.
                        showAlertDialog( createAlertDialogBuilder().setTitle( R.string.app_name ).setMessage( R.string.network_error ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                alertDialog.dismiss();
                            }

                        }) ) ;
                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse( final Call<PaidMemberListResponse> apiCall, Response<PaidMemberListResponse> response ) {
                    if( activity == null ){
                        if( !isFinishing() ){
                            hideProgressIndicator();
                            loading = false;
                            if( swipeRefreshLayout != null ) {
                                swipeRefreshLayout.setRefreshing( false ) ;
                            }
                            networkCalls.remove( apiCall );
                        }
                    }
                    if( activity == null ){
                        return;
                    }

                    networkCalls.remove( apiCall );

                    // Both the loading flag and the swipe spinner are reset before the tab check,
                    // so the reload just below can start.
                    loading = false;
                    if( swipeRefreshLayout != null ) {
                        swipeRefreshLayout.setRefreshing( false ) ;
                    }
                    // The tab changed while this request was loading, so its rows belong to the
                    // old filter; load the current tab instead.
                    if( requestTab != currentTab ) {
                        // Hides this request's progress before the reload shows it again for the
                        // new tab.
                        hideProgressIndicator();
                        loadPaidMembers();
                        return;
                    }
                    Logger.logMessage( "PaidMembersActivity", "loadPaidMembers(): Success Case" );

                    if( response != null && response.isSuccessful() ) {
                        final PaidMemberListResponse resp = response.body() ;
                        if(resp!=null){
                            if( resp.status == 200 ) {
                                Logger.logMessage( "PaidMembersActivity", "loadPaidMembers() : success : 200" ) ;

                                // Shows the empty-list message when the server returns no members
                                // or a null list. Its text depends on the current tab.
                                if( resp.members == null || resp.members.isEmpty() ) {
                                    findViewById( R.id.TextView_empty_list_msg ).setVisibility( View.VISIBLE );
                                }
                                else {
                                    findViewById( R.id.TextView_empty_list_msg ).setVisibility( View.GONE );
                                }

                                if( currentTab == 2 ) {
                                    ( ( TextView ) findViewById( R.id.TextView_empty_list_msg ) ).setText(R.string.empty_not_checked_member_list) ;
                                }
                                else
                                if( currentTab == 1 ) {
                                    ( ( TextView ) findViewById( R.id.TextView_empty_list_msg ) ).setText(R.string.empty_checkedin_member_list) ;
                                }
                                else {
                                    ( ( TextView ) findViewById( R.id.TextView_empty_list_msg ) ).setText(R.string.empty_paid_member_list) ;
                                }

                                ArrayList<PaidEventMember> memberList = resp.members;
                                // A null list is replaced with an empty one, because setMembers
                                // copies it with the ArrayList copy constructor, which throws on
                                // null.
                                if (memberList == null) {
                                    memberList = new ArrayList<PaidEventMember>() ;
                                }

                                if( adapter != null ) {
                                    // Replaces both the full and the filtered list. Any search
                                    // text still in the box is not applied again until the query
                                    // changes.
                                    adapter.setMembers( memberList ) ;
                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    adapter = new MemberAdapter( memberList ) ;
                                    recyclerView.setAdapter( adapter ) ;
                                }

                                // Called after the rows change, because onCreateOptionsMenu
                                // decides which menus to inflate from the item count.
                                refreshOptionsMenu();
                                // Hide progress indicator.
                                hideProgressIndicator();
                            }
                            else {
                                Logger.logMessage( "PaidMembersActivity", "loadPaidMembers(): Success Case: error case" ) ;
                                if( resp.error != null ) {
                                    Logger.logMessage( "PaidMembersActivity", "code = " + resp.error.code ) ;
                                    Logger.logMessage( "PaidMembersActivity", "msg = " + resp.error.msg ) ;

                                    showMessageText( resp.error.msg ) ;
                                }
                                hideProgressIndicator();
                            }
                        }
                        else{
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();

                        CommonResponse resp = null ;
                        if( response != null ) {
                            Logger.logMessage( "PaidMembersActivity", "loadPaidMembers(): Un-success Case: " + response.message() ) ;

                            // Same error handling as deleteMember, with the generic network error
                            // text as the fallback.
                            resp = ResponseParser.parseCommonResponse( response.errorBody() ) ;
                            if( resp != null && resp.error != null ) {
                                Logger.logMessage( "PaidMembersActivity", "code = " + resp.error.code ) ;
                                Logger.logMessage( "PaidMembersActivity", "msg = " + resp.error.msg ) ;

                                showMessageText( resp.error.msg ) ;
                            }
                            else {
                                showMessageRes( R.string.network_error ) ;
                            }
                        }
                        else {
                            Logger.logMessage( "PaidMembersActivity", "loadPaidMembers(): Un-success Case" ) ;

                            showMessageRes( R.string.network_error ) ;
                        }
                    }
                }

            }) ;

        } // End of loadPaidMembers() method.

        /**
         * Asks the server to email every ticket this member holds for this event, then shows a
         * toast naming the member when it succeeds. It uses the same loading guard as the other
         * requests, and the list is not reloaded afterward.
         */
        void sendTicketViaEmail( PaidEventMember member ) {
            Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail()" );

            if (loading){
                return;
            }

            loading = true ;

            if( activity == null ) {
                loading = false ;
                return ;
            }

            if( ensureNetwork() == false ) {
                loading = false ;
                return ;
            }

            showProgressIndicator();

            // Request.
            SendTicketRequest req = new SendTicketRequest() ;
            // Prepare tickets.
            ArrayList<SendTicket> sTickets = new ArrayList<SendTicket>() ;
            // Sends only each ticket's code, one SendTicket per ticket, in the same order as
            // member.tickets.
            for( Ticket ticket : member.tickets ) {
                sTickets.add( new SendTicket( ticket.code ) ) ;
            }
            req.scheduleId = eventId ;
            req.tickets = sTickets ;

            // Reads the name before the request starts, so the success toast uses the name as it
            // was at that moment.
            final String memberName = member.getFullName() ;

            Call<CommonResponse> call = RequestManager.getInstance().getTicketService( activity ).sendTicket( req ) ;
            networkCalls.add( call ) ;

            call.enqueue( new Callback<CommonResponse>() {

                @Override
                public void onFailure( Call<CommonResponse> apiCall, Throwable throwable ) {
                    if( activity == null ){
                        if( !isFinishing() ){
                            hideProgressIndicator();
                            loading = false;
                            networkCalls.remove( apiCall );
                        }
                    }
                    if( activity == null ){
                        return;
                    }
                    networkCalls.remove( apiCall );
                    loading = false;
                    Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail(): ERROR Case" );

                    if( apiCall.isCanceled() == false ) {
                        showAlertDialog( createAlertDialogBuilder().setTitle( R.string.app_name ).setMessage( R.string.network_error ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                alertDialog.dismiss();
                            }

                        }) ) ;
                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse( final Call<CommonResponse> apiCall, Response<CommonResponse> response ) {
                    if( activity == null ){
                        if( !isFinishing() ){
                            hideProgressIndicator();
                            loading = false;
                            networkCalls.remove( apiCall );
                        }
                    }
                    if( activity == null ){
                        return;
                    }
                    networkCalls.remove( apiCall );
                    loading = false;
                    Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail(): Success Case" );

                    if( response != null && response.isSuccessful() ) {
                        final CommonResponse resp = response.body() ;
                        if(resp!=null){
                            if( resp.status == 200 ) {
                                Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail() : Member deleted" ) ;

                                // Puts the member's full name into the success message through
                                // String.format.
                                String msgToShow = String.format( getString( R.string.event_ticket_sent_successfully ), memberName ) ;
                                ToastUtils.showToast( msgToShow, PaidMembersActivity.this, false ) ;

                                hideProgressIndicator();
                            }
                            else {
                                Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail(): Success Case: error case" ) ;
                                if( resp.error != null ) {
                                    Logger.logMessage( "PaidMembersActivity", "code = " + resp.error.code ) ;
                                    Logger.logMessage( "PaidMembersActivity", "msg = " + resp.error.msg ) ;

                                    showMessageText( resp.error.msg ) ;
                                }
                                hideProgressIndicator();
                            }
                        }
                        else{
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();

                        CommonResponse resp = null ;
                        if( response != null ) {
                            Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail(): Un-success Case: " + response.message() ) ;

                            // Non-2xx responses are handled as in deleteMember, with the
                            // send-ticket failure text as the fallback.
                            resp = ResponseParser.parseCommonResponse( response.errorBody() ) ;
                            if( resp != null && resp.error != null ) {
                                Logger.logMessage( "PaidMembersActivity", "code = " + resp.error.code ) ;
                                Logger.logMessage( "PaidMembersActivity", "msg = " + resp.error.msg ) ;

                                showMessageText( resp.error.msg ) ;
                            }
                            else {
                                showMessageRes( R.string.network_error_send_ticket_failed ) ;
                            }
                        }
                        else {
                            Logger.logMessage( "PaidMembersActivity", "sendTicketViaEmail(): Un-success Case" ) ;

                            showMessageRes( R.string.network_error_send_ticket_failed ) ;
                        }
                    }
                }

            }) ;

        } // End of sendTicketViaEmail() method.

    } // End of PaidMemberPresenter class.

    /** Adapter that gives data for member list. */
    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

        /** Member data for this member list view. */
        private ArrayList<PaidEventMember> members ;
        /**
         * The rows actually shown, a subset of members chosen by the search query, or a copy of
         * all of them. Row count and binding use this list. The selection helpers and getMembers
         * use members, so they also see rows that the search has hidden.
         */
        private ArrayList<PaidEventMember> filteredMembers ;

        public ArrayList<PaidEventMember> getMembers() {
            return members;
        }

        /**
         * Replaces the full list and resets the filtered list to a full copy, dropping any earlier
         * search result.
         */
        public void setMembers( ArrayList<PaidEventMember> members ) {
            this.members = members ;
            this.filteredMembers = new ArrayList<PaidEventMember>( members ) ;
            this.notifyDataSetChanged() ;
        }

        /** Constructor. */
        public MemberAdapter( final ArrayList<PaidEventMember> members ) {
            this.members = members ;
            // Copies the list, so later filtering changes only filteredMembers and never the
            // caller's list.
            this.filteredMembers = new ArrayList<PaidEventMember>( members ) ;
        }

        @Override
        public MemberViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            final LayoutInflater inflater = LayoutInflater.from( parent.getContext() ) ;
            return new MemberViewHolder( inflater.inflate( R.layout.row_for_paid_members, parent, false ) ) ;
        }

        /**
         * Clears isSelected on every non-null member of the full list and rebinds the rows.
         */
        void deselectAllMembers() {
            Logger.logLine( "PaidMembersActivity", "deselectAllMembers()" ) ;

            if( this.members != null ) {
                for( PaidEventMember member : this.members ) {
                    if( member != null ) member.isSelected = false ;
                }
            }
            this.notifyDataSetChanged();
        }

        void selectAllMembers() {
            Logger.logLine( "PaidMembersActivity", "selectAllMembers()" ) ;

            if( this.members != null ) {
                for( PaidEventMember member : this.members ) {
                    if( member != null ) member.isSelected = true ;
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Scans the full list and returns true at the first selected member. It returns false for
         * a null or empty list.
         */
        public boolean isAnyMemberSelected() {
            Logger.logLine( "PaidMembersActivity", "isAnyMemberSelected()" ) ;

            if( this.members != null ) {
                for( PaidEventMember member : this.members ) {
                    if( member != null && member.isSelected ) return true ;
                }
            }
            return false ;
        }

        /**
         * An empty or null list counts as not fully selected. Null entries are skipped, so
         * [selected A, null] returns true. A list holding only nulls also returns true.
         */
        boolean isAllMemberSelected() {
            Logger.logLine( "PaidMembersActivity", "isAllMemberSelected()" ) ;

            if( this.members != null && this.members.size() > 0 ) {
                // Null entries are skipped.
                for( PaidEventMember member : this.members ) {
                    if( member != null && member.isSelected == false ) {
                        return false ;
                    }
                }
                return true ;
            }
            return false ;
        }

        @Override
        public int getItemCount() {
            // Counts the filtered rows, so a search with no match shows an empty list even when
            // members exist.
            return this.filteredMembers == null ? 0 : this.filteredMembers.size() ;
        }

        /**
         * Fills one row from the filtered list. In select mode the row shows a checkbox and hides
         * its overflow button, and a click toggles selection. Otherwise a click opens the ticket
         * details and the overflow button offers send, view and delete.
         */
        @Override
        @SuppressLint( "NewApi" )
        public void onBindViewHolder( MemberViewHolder holder, final int index ) {
            final PaidEventMember member = this.filteredMembers.get( index ) ;

            if( member != null ) {
                holder.nameView.setText(member.getFullName());
                holder.emailView.setText(member.email);
                // Hides the email line when a member has no email.
                holder.emailView.setVisibility(TextUtils.isEmpty(member.email) ? View.GONE : View.VISIBLE);

                holder.selectCheckBox.setVisibility(PaidMembersActivity.this.selectMode ? View.VISIBLE : View.GONE);
                if( member.isSelected ) {
                    holder.selectCheckBox.setChecked( true ) ;
                }
                else {
                    holder.selectCheckBox.setChecked( false ) ;
                }

                final MemberViewHolder viewHolder = holder ;

                // Row click toggles selection in select mode, otherwise opens the ticket details.
                holder.rootView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        if( PaidMembersActivity.this.selectMode ) {
                            // Sets the flag to the opposite of the checkbox, which this bind set
                            // from isSelected, so each click flips it: unchecked becomes selected
                            // and checked becomes unselected.
                            member.isSelected = !viewHolder.selectCheckBox.isChecked();
                            // Rebinds every row, so the checkbox shows the new flag, and the
                            // select-all icon is then updated through the menu.
                            MemberAdapter.this.notifyDataSetChanged();
                            refreshOptionsMenu();
                        }
                        else {
                            Intent intent = new Intent( PaidMembersActivity.this, TicketDetailActivity.class );
                            // Opens the ticket details with the member's email passed as the
                            // TICKET_CODE_OR_EMAIL value.
                            intent.putExtra( "TicketDetailActivity#TICKET_CODE_OR_EMAIL", member.email ) ;
                            intent.putExtra( "TicketDetailActivity#EVENT_ID", eventId ) ;
                            intent.putExtra( "TicketDetailActivity#PAYMENT_GATEWAY", paymentGateway ) ;
                            startActivity( intent ) ;
                        }
                    }
                }) ;

                // The overflow button is hidden in select mode, so its actions, including "view
                // detail" through performClick, always run in normal mode.
                holder.overflowButton.setVisibility( PaidMembersActivity.this.selectMode ? View.GONE : View.VISIBLE ) ;
                holder.overflowButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder( PaidMembersActivity.this ) ;

                        builder.setOnKeyListener( new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey( DialogInterface dialoginterface, int i, KeyEvent keyevent )
                            {
                                // Consumes the first press of the search key while the options
                                // dialog is open and lets all other keys through.
                                return  i == KeyEvent.KEYCODE_SEARCH && keyevent.getRepeatCount() == 0;
                            }
                        } ) ;
                        final Resources res = PaidMembersActivity.this.getResources() ;
                        ArrayList<String> voptList = new ArrayList<String>() ;
                        voptList.add( res.getString( R.string.send_ticket_via_email ) ) ;
                        voptList.add( res.getString( R.string.view_ticket_detail ) ) ;
                        voptList.add( res.getString( R.string.delete_member ) ) ;

                        final String[] optList = voptList.toArray( new String[voptList.size()] ) ;
                        // Finds the chosen action by comparing the clicked label with each
                        // option's text, ignoring case, rather than by the index of the item.
                        builder.setItems( optList, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int index ) {
                                // Closes the options dialog before any follow-up dialog is shown.
                                alertDialog.dismiss();
                                if( optList[index].equalsIgnoreCase( res.getString( R.string.delete_member ) ) ) {
                                    showAlertDialog( createAlertDialogBuilder().setTitle( R.string.app_name ).setMessage( R.string.want_to_delete_registered_member ).setPositiveButton( R.string.delete, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick( DialogInterface dialog, int which ) {
                                            alertDialog.dismiss();

                                            // Delete member from server.
                                            getPresenter().deleteMember( member.id ) ;
                                        }

                                    }).setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick( DialogInterface dialog, int which ) {
                                            alertDialog.dismiss();
                                        }

                                    }) ) ;

                                }
                                else
                                // "View Ticket Detail"
                                if( optList[index].equalsIgnoreCase( res.getString( R.string.view_ticket_detail ) ) ) {
                                    // Simulates a row click, which in normal mode opens
                                    // TicketDetailActivity for this member.
                                    viewHolder.rootView.performClick() ;
                                }
                                // Send ticket via email
                                else
                                if( optList[index].equalsIgnoreCase( res.getString( R.string.send_ticket_via_email ) ) ) {
                                    // Send ticket via email
                                    getPresenter().sendTicketViaEmail( member ) ;
                                }

                            }
                        }) ;

                        // Dismisses any dialog still tracked before the field is overwritten, so
                        // it keeps pointing at the one dialog on screen, which onPause can then
                        // dismiss.
                        if( alertDialog != null ){
                            alertDialog.dismiss();
                        }
                        alertDialog = builder.create();
                        // A tap outside the options list closes it without doing anything.
                        alertDialog.setCanceledOnTouchOutside( true ) ;
                        alertDialog.show();
                    }
                }) ;

                // Rendering name initials.
                holder.initialsView.setVisibility( View.VISIBLE ) ;
                holder.initialsView.setText( member.getInitialNameLetters() ) ;

                // Change background color of this display.
                final LayerDrawable avatarLayers = ( LayerDrawable ) holder.avatarView.getBackground() ;
                // Expects the avatar's background to be a LayerDrawable whose item_circle layer is
                // a GradientDrawable. That circle is tinted by AvatarColors from the first and
                // last name.
                final GradientDrawable circle = ( GradientDrawable ) avatarLayers.findDrawableByLayerId(R.id.item_circle);
                circle.setColor( AvatarColors.getColorForNames( member.firstName, member.lastName ) ) ;
            }
        } // End of onBindViewHolder() method.

        /** Member view holder. */
        class MemberViewHolder extends RecyclerView.ViewHolder {

            /** Row root view. */
            View rootView ;
            /**
             * Views are looked up once per inflated row and reused each time the row is bound
             * again.
             */
            TextView nameView ;
            TextView emailView ;
            ImageView avatarView ;
            CheckBox selectCheckBox ;
            TextView initialsView ;
            ImageView overflowButton ;

            MemberViewHolder( View view ) {
                super( view ) ;
                rootView = view ;
                nameView = ( TextView ) view.findViewById( R.id.TextView_player_name );
                emailView = ( TextView ) view.findViewById( R.id.TextView_member_email );
                selectCheckBox = ( CheckBox ) view.findViewById( R.id.CheckBox_member );
                avatarView = ( ImageView ) view.findViewById( R.id.ImageView_member_img );
                initialsView = ( TextView ) view.findViewById( R.id.TextView_member_name_initials );
                overflowButton = ( ImageView ) view.findViewById( R.id.ImageView_list_overflow );
            }

        } // End of MemberAdapter.MemberViewHolder class.

        /**
         * Rebuilds filteredMembers from the full list. A null full list gives no rows, and an
         * empty query shows every member, null entries included. Otherwise a non-null member with
         * a non-empty full name matches when any string UiUtils.buildSuffixes returns for its
         * space-separated name parts starts with the query, ignoring case.
         */
        public void filterMembers( String query ) {

            ArrayList<PaidEventMember> matches = new ArrayList<PaidEventMember>() ;
            if( members == null ) {
                filteredMembers = matches ;
                notifyDataSetChanged() ;
                return ;
            }

            if ( TextUtils.isEmpty( query ) ) {
                for( PaidEventMember member : members ) {
                    matches.add( member ) ;
                }
            }
            else {
                for( PaidEventMember member : members ) {
                    if( member == null ) {
                        continue ;
                    }
                    String fullName = member.getFullName() ;
                    if ( TextUtils.isEmpty( fullName ) ) {
                        continue ;
                    }
                    // Splits the name on single spaces. For example, "Ann Lee" gives the parts
                    // ["Ann", "Lee"], which are passed on to buildSuffixes.
                    ArrayList<String> names = new ArrayList<String>( Arrays.asList( fullName.split( " " ) ) ) ;
                    for ( String name : UiUtils.buildSuffixes( names ) ) {
                        // Both sides are upper-cased with the default locale. For example, the
                        // query "le" becomes "LE", which is a prefix of "LEE".
                        if ( name.toUpperCase( Locale.getDefault() ).startsWith( query.toUpperCase( Locale.getDefault() ) ) ) {
                            matches.add( member ) ;
                            // Stops at the first match, so each member is added at most once,
                            // whatever the number of matching strings.
                            break;
                        }
                    }
                }
            }

            filteredMembers = matches ;
            // Rebinds the list and leaves the full list unchanged.
            notifyDataSetChanged() ;
        }

    } // End of MemberAdapter

} // End of PaidMembersActivity class.
