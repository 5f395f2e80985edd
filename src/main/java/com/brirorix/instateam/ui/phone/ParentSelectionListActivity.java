/*
 * Shows a searchable list of the team's parents who are not yet linked to the selected member, and
 * links the one the user taps. onCreate reads the team and member values from the intent or from
 * saved state, and builds the list from the application's PersonWrapper. It posts that list
 * through ActivityHandler, which fills ParentListAdapter, or opens the non-registered parent
 * screen when the list is empty. Tapping a row opens a yes/no dialog, and "yes" sends a
 * ParentDetail through ParentAddHelper, whose Retrofit callback finishes with RESULT_OK on status
 * 200 or shows the server's message otherwise. The isAddingParent flag, shared by the helper and
 * the activity, lets only one add request run at a time.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.LongPressTouchListener;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParentSelectionListActivity extends BaseActivity {
  private String teamId;
  private String teamCode;
  private String teamName;
  /**
   * Member the chosen parent gets linked to: onCreate uses it to leave out parents already linked
   * to this member, and the add request sends it as playerId.
   */
  private String selectedMemberId;
  private String paymentRecipient;
  private String currencySymbol;
  /**
   * Not used for display here; it is only forwarded to NonRegParentDetailsActivity as
   * PARENT_COUNT.
   */
  private int parentCount;
  private boolean isPaymentSupported;
  // Guards against starting a second add-parent request while one is running
  private boolean isAddingParent;
  /**
   * The one dialog currently shown. showCustomDialog replaces it, onPause dismisses it, and the
   * dialog's button handlers dismiss it through this field.
   */
  private AlertDialog alertDialog;
  private ParentAddHelper parentAddHelper;
  private Handler handler;
  private ImageLoader imageLoader;
  private DisplayImageOptions displayOptions;
  private CustomRecyclerView recyclerView;
  private ParentListAdapter adapter;
  private Button notParentButton;
  private TextView emptyListText;
  private TextView screenMessageText;

  /**
   * Wires the list, search field, reset button and "not in list" button. It must run after
   * setContentView and before ActivityHandler renders the list, because the handler writes to
   * recyclerView, emptyListText, screenMessageText and notParentButton.
   */
  private void bindViews() {
    Logger.logMessage("ParentSelectionListActivity", "bindViews()");
    screenMessageText = (TextView) findViewById(R.id.TextView_screen_msg);

    recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_list);
    NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Positions come from the RecyclerView, so they index the filtered list that is shown, which
    // is why the row is looked up through adapter.getPersonAt rather than the full parent list.
    recyclerView.addOnItemTouchListener(new LongPressTouchListener(this, recyclerView, new LongPressTouchListener.ItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        Logger.logMessage("ParentSelectionListActivity", "onItemClick(): position = " + position);
        if (adapter != null) {
          Person person = adapter.getPersonAt(position);
          if (person != null) {
            // Holds the title and message that showCustomDialog requires, plus the tapped parent's
            // memberId and the flag that makes the dialog offer Yes/No instead of a single OK.
            Bundle bundle = new Bundle(4);
            bundle.putString("ParentSelectionListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("ParentSelectionListActivity#DIALOG_MESSAGE", String.format(getResources().getString(R.string.unlinked_parent_selection_msg_for_add_parent), person.getFullName()));
            bundle.putString("ParentSelectionListActivity#DIALOG_SELECTED_PARENT_ID", person.memberId);
            bundle.putBoolean("ParentSelectionListActivity#DIALOG_PARENT_SELECTED", true);
            showCustomDialog(1, bundle);
          }
        }
      }

      @Override
      public void onItemLongClick(View view, int position) {
      }
    }));

    notParentButton = (Button) findViewById(R.id.Button_not_parent_in_list);
    notParentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        noParentFoundTakeAction();
      }
    });

    emptyListText = (TextView) findViewById(R.id.TextView_list_empty);

    final ImageView resetButton = (ImageView) findViewById(R.id.ImageView_reset_filter);
    final EditText searchField = (EditText) findViewById(R.id.EditText_search);
    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The trimmed text is the live filter query. An empty query brings back the full list, and
        // the reset button is visible only while the query is non-empty.
        String searchText = editable.toString().trim();
        if (adapter != null)
          adapter.filter(searchText);
        if (TextUtils.isEmpty(searchText)) {
          resetButton.setVisibility(View.GONE);
        } else {
          resetButton.setVisibility(View.VISIBLE);
        }
      }
    });

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of these cases closes the keyboard and consumes the action. The null check comes
        // before event.getKeyCode(), so an editor action with no key event takes the close path
        // and never dereferences a null event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                || event == null
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          UiUtils.hideKeyboardAndRestore(ParentSelectionListActivity.this, searchField);
          return true;
        }
        return false;
      }
    });

    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The filter is cleared first. setText(null) then fires afterTextChanged with empty text,
        // which filters with an empty query again and keeps the reset button hidden.
        adapter.filter(null);
        resetButton.setVisibility(View.GONE);
        searchField.setText(null);
      }
    });

    // Starts the screen with the keyboard closed, even though the search field exists.
    UiUtils.hideKeyboardAndRestore(this, searchField);

    // Returning false hides the keyboard without consuming the touch, so the views underneath
    // still get scrolls and row taps.
    findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        UiUtils.hideKeyboardAndRestore(ParentSelectionListActivity.this, searchField);
        return false;
      }
    });

    findViewById(R.id.RecyclerView_list).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        UiUtils.hideKeyboardAndRestore(ParentSelectionListActivity.this, searchField);
        return false;
      }
    });
  }

  private ImageLoader getImageLoader() {
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
    }
    return imageLoader;
  }

  /**
   * Built once and shared by every row. The person icon is shown while loading, for an empty URI
   * and on failure; images are cached in memory and on disk and drawn as circles with a light-gray
   * border of width 1.0.
   */
  private DisplayImageOptions getDisplayOptions() {
    if (displayOptions == null) {
      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
      builder.showImageOnLoading(R.drawable.ic_action_person);
      builder.showImageForEmptyUri(R.drawable.ic_action_person);
      builder.showImageOnFail(R.drawable.ic_action_person);
      builder.cacheInMemory(true);
      builder.cacheOnDisk(true);
      builder.bitmapConfig(Bitmap.Config.ARGB_8888);
      builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
      displayOptions = builder.build();
    }
    return displayOptions;
  }

  /**
   * Lazily creates the helper when needed. onCreate also creates and attaches one directly, so
   * here it is normally already set.
   */
  private ParentAddHelper getParentAddHelper() {
    if (parentAddHelper == null) {
      parentAddHelper = new ParentAddHelper();
    }
    return parentAddHelper;
  }

  private void initActionBar() {
    Logger.logMessage("ParentSelectionListActivity", "initActionbarItems()");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Opens the screen for entering a parent who is not in the list, with the add-parent and admin
   * flags set to true. Request code 1 sends its result back to onActivityResult, which forwards it
   * and closes this screen.
   */
  private void noParentFoundTakeAction() {
    Logger.logMessage("ParentSelectionListActivity", "noParentFoundTakeAction()");
    Intent intent = new Intent(this, NonRegParentDetailsActivity.class);
    intent.putExtra("PersonActivity#TEAM_ID", teamId);
    intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", teamName);
    intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", teamCode);
    intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
    intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", true);
    intent.putExtra("NonRegParentDetailsActivity#PARENT_COUNT", parentCount);
    intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", true);
    intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);
    startActivityForResult(intent, 1);
  }

  /**
   * Shows nothing when the bundle lacks a title or message. Only type 1 gets buttons: Yes/No when
   * DIALOG_PARENT_SELECTED is true, otherwise a single OK. Any other type would show only the
   * title and message.
   */
  private void showCustomDialog(final int type, final Bundle args) {
    if (args == null || !args.containsKey("ParentSelectionListActivity#DIALOG_TITLE") || !args.containsKey("ParentSelectionListActivity#DIALOG_MESSAGE")) {
      Logger.logMessage("ParentSelectionListActivity", "showCustomDialog(): bundle is null");
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes the first press of the search key so it does nothing while the dialog is open;
        // every other key goes on to normal handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
      }
    });
    builder.setTitle(args.getString("ParentSelectionListActivity#DIALOG_TITLE"));
    builder.setMessage(args.getString("ParentSelectionListActivity#DIALOG_MESSAGE"));

    if (type == 1) {
      if (args.getBoolean("ParentSelectionListActivity#DIALOG_PARENT_SELECTED")) {
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
            // The request pairs the team, the member chosen before this screen opened and the
            // parent id stored in the bundle when the row was tapped.
            ParentDetail detail = new ParentDetail();
            detail.teamId = teamId;
            detail.playerId = selectedMemberId;
            detail.parentId = args.getString("ParentSelectionListActivity#DIALOG_SELECTED_PARENT_ID");
            getParentAddHelper().addParent(detail);
          }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
          }
        });
      } else {
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
          }
        });
      }
    }

    // Dismisses the previous dialog before the field is overwritten, so at most one stays on
    // screen and the button handlers dismiss the new one.
    if (alertDialog != null)
      alertDialog.dismiss();
    alertDialog = builder.create();
    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logMessage("ParentSelectionListActivity", "onActivityResult()");
    // Re-attaches the helper to this activity before handling the result, so a later add request
    // has a non-null activity.
    getParentAddHelper().attach(this);
    // Request code 1 is the one started by noParentFoundTakeAction. OK is passed up with the
    // child's data and anything else becomes RESULT_CANCELED; this screen finishes in both cases,
    // so cancelling the child also closes the list.
    if (requestCode == 1) {
      Logger.logMessage("ParentSelectionListActivity", "onActivityResult(): REQUEST_CODE_ADD_PARENT");
      if (resultCode == Activity.RESULT_OK) {
        setResult(RESULT_OK, data);
      } else {
        setResult(RESULT_CANCELED);
      }
      finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logMessage("ParentSelectionListActivity", "onCreate()");
    setContentView(R.layout.activity_unlinked_parent_list);

    // On a fresh start the values come from the intent extras; when recreated they come from the
    // same keys written in onSaveInstanceState. Missing keys leave nulls, 0 and false, and an
    // intent with no extras leaves every field at its default.
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      if (intent != null && intent.getExtras() != null) {
        teamId = intent.getExtras().getString("ParentSelectionListActivity#TEAM_ID");
        teamCode = intent.getExtras().getString("ParentSelectionListActivity#TEAM_CODE");
        teamName = intent.getExtras().getString("ParentSelectionListActivity#TEAM_NAME");
        selectedMemberId = intent.getExtras().getString("ParentSelectionListActivity#SELECTED_MEMBER_ID");
        paymentRecipient = intent.getExtras().getString("ParentSelectionListActivity#STRING_EXTRA_PAYMENT_RECIPIENT");
        currencySymbol = intent.getExtras().getString("ParentSelectionListActivity#STRING_EXTRA_CURRENCY_SYMBOL");
        parentCount = intent.getIntExtra("ParentSelectionListActivity#INT_EXTRA_CURRENT_PARENT_COUNT_OF_CHILD", 0);
        isPaymentSupported = intent.getBooleanExtra("ParentSelectionListActivity#IS_PAYMENT_SUPPORTED", false);
      }
    } else {
      teamId = savedInstanceState.getString("ParentSelectionListActivity#TEAM_ID");
      teamCode = savedInstanceState.getString("ParentSelectionListActivity#TEAM_CODE");
      teamName = savedInstanceState.getString("ParentSelectionListActivity#TEAM_NAME");
      selectedMemberId = savedInstanceState.getString("ParentSelectionListActivity#SELECTED_MEMBER_ID");
      paymentRecipient = savedInstanceState.getString("ParentSelectionListActivity#STRING_EXTRA_PAYMENT_RECIPIENT");
      currencySymbol = savedInstanceState.getString("ParentSelectionListActivity#STRING_EXTRA_CURRENCY_SYMBOL");
      parentCount = savedInstanceState.getInt("ParentSelectionListActivity#INT_EXTRA_CURRENT_PARENT_COUNT_OF_CHILD", 0);
      isPaymentSupported = savedInstanceState.getBoolean("ParentSelectionListActivity#IS_PAYMENT_SUPPORTED", false);
    }

    // The handler must exist before the list message is sent at the end of onCreate.
    handler = new ActivityHandler(this);
    // The helper is attached before bindViews so a row tap can start an add request straight away.
    parentAddHelper = new ParentAddHelper();
    parentAddHelper.attach(this);
    bindViews();
    initActionBar();

    // Stays empty when the application holds no PersonWrapper, which leads ActivityHandler to open
    // the non-registered parent screen.
    List<Person> parentList = new ArrayList<Person>();
    MainApplication app = (MainApplication) getApplication();
    PersonWrapper wrapper = app.getPersonWrapper();
    if (wrapper != null) {
      List<Person> list = wrapper.getParents();
      int totalParentCount = list.size();
      List<Person> linkedParentList = wrapper.getParents(selectedMemberId);
      int linkedParentCount = linkedParentList.size();
      // No candidates remain when there are no parents or when every parent is linked to this
      // member. For example, 5 parents with 5 linked gives an empty list, while 5 with 2 linked
      // runs the loop below.
      if (totalParentCount == 0 || totalParentCount - linkedParentCount == 0) {
        parentList.clear();
      } else {
        for (Person p : list) {
          // A parent with null or empty playerIds counts as unlinked and is kept, just like one
          // whose ids do not include the selected member.
          if (p.playerIds == null || p.playerIds.isEmpty() || !p.playerIds.contains(selectedMemberId)) {
            parentList.add(p);
          }
        }
      }
    }

    // Rendering goes through the handler rather than happening inline, so it runs after onCreate
    // returns, on the looper of the thread that created the handler.
    Message msg = handler.obtainMessage(1, parentList);
    handler.sendMessage(msg);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Logger.logMessage("ParentSelectionListActivity", "onCreateOptionsMenu()");
    // Clears the menu so the action bar shows no items besides the up button.
    menu.clear();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    Logger.logMessage("ParentSelectionListActivity", "onDestroy()");
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Swallows the first press of the search key and a long press of the menu key, so neither
    // reaches the framework.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
      return true;
    }
    // Back with a non-empty search only clears the query and closes the keyboard, and the next
    // back leaves. For example, the query "an" takes two presses to exit, while an empty query
    // takes one.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      EditText searchField = (EditText) findViewById(R.id.EditText_search);
      if (!TextUtils.isEmpty(searchField.getText().toString().trim())) {
        searchField.setText(null);
        UiUtils.hideKeyboardAndRestore(this, searchField);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.logMessage("ParentSelectionListActivity", "onOptionsItemSelected()");
    // The up button follows the same rule as back: a non-empty query is cleared without leaving,
    // and an empty one finishes the activity.
    if (item.getItemId() == android.R.id.home) {
      EditText searchField = (EditText) findViewById(R.id.EditText_search);
      if (!TextUtils.isEmpty(searchField.getText().toString().trim())) {
        searchField.setText(null);
        UiUtils.hideKeyboardAndRestore(this, searchField);
        return super.onOptionsItemSelected(item);
      } else {
        finish();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    Logger.logMessage("ParentSelectionListActivity", "onPause()");
    // Dismisses any open dialog so none is left showing while the activity is paused.
    if (alertDialog != null)
      alertDialog.dismiss();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.logMessage("ParentSelectionListActivity", "onResume()");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Writes the same keys that onCreate reads back when the activity is recreated.
    outState.putString("ParentSelectionListActivity#TEAM_ID", teamId);
    outState.putString("ParentSelectionListActivity#TEAM_CODE", teamCode);
    outState.putString("ParentSelectionListActivity#TEAM_NAME", teamName);
    outState.putString("ParentSelectionListActivity#SELECTED_MEMBER_ID", selectedMemberId);
    outState.putString("ParentSelectionListActivity#STRING_EXTRA_PAYMENT_RECIPIENT", paymentRecipient);
    outState.putString("ParentSelectionListActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
    outState.putInt("ParentSelectionListActivity#INT_EXTRA_CURRENT_PARENT_COUNT_OF_CHILD", parentCount);
    outState.putBoolean("ParentSelectionListActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);
    super.onSaveInstanceState(outState);
  }

  /**
   * Renders the parent list on the main side. Because the WeakReference does not keep the activity
   * alive, a queued message is dropped once the activity is gone or finishing.
   */
  private class ActivityHandler extends Handler {
    private WeakReference<Activity> activityRef;

    public ActivityHandler(Activity activity) {
      activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Logger.logLine("ParentSelectionListActivity", "CustomHandler: handleMessage()");
      if (msg == null)
        return;
      if (activityRef.get() == null || activityRef.get().isFinishing()) {
        Logger.logLine("ParentSelectionListActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
        return;
      }
      // Message 1 carries the list built in onCreate. A non-empty list shows the rows, the prompt
      // and the "not in list" button. An empty one shows the empty text, hides the other two and
      // goes straight to the non-registered parent screen.
      if (msg.what == 1) {
        Logger.logLine("ParentSelectionListActivity", "CustomHandler: handleMessage(): RENDER_PARENT_LIST");
        ArrayList<Person> parentList = null;
        if (msg.obj != null)
          parentList = (ArrayList<Person>) msg.obj;
        if (parentList != null && !parentList.isEmpty()) {
          emptyListText.setVisibility(View.GONE);
          screenMessageText.setVisibility(View.VISIBLE);
          notParentButton.setVisibility(View.VISIBLE);
          if (adapter != null) {
            adapter.setItems((parentList == null ? new ArrayList<Person>(1) : parentList));
            adapter.notifyDataSetChanged();
          } else {
            adapter = new ParentListAdapter((parentList == null ? new ArrayList<Person>(1) : parentList));
            recyclerView.setAdapter(adapter);
          }
        } else {
          emptyListText.setVisibility(View.VISIBLE);
          screenMessageText.setVisibility(View.GONE);
          notParentButton.setVisibility(View.GONE);
          // The user is sent on to enter a new parent at once; that screen's result then closes
          // this one through onActivityResult.
          noParentFoundTakeAction();
          if (adapter != null) {
            adapter.setItems(new ArrayList<Person>(1));
            adapter.notifyDataSetChanged();
          } else {
            adapter = new ParentListAdapter((new ArrayList<Person>(1)));
            recyclerView.setAdapter(adapter);
          }
        }
        // The progress indicator is hidden whichever branch ran.
        hideProgressIndicator();
      }
    }
  }

  /**
   * Keeps two lists: allPeople is a copy of the list it was given, and filteredPeople is what the
   * rows show and what positions refer to.
   */
  private class ParentListAdapter extends RecyclerView.Adapter<ParentViewHolder> {
    private ArrayList<Person> allPeople;
    private ArrayList<Person> filteredPeople;

    ParentListAdapter(ArrayList<Person> people) {
      // Copying keeps later changes to the caller's list from affecting the adapter; filter(null)
      // then shows every entry.
      allPeople = new ArrayList<Person>(people);
      filteredPeople = new ArrayList<Person>();
      filter(null);
    }

    void setItems(ArrayList<Person> people) {
      allPeople = new ArrayList<Person>(people);
      filteredPeople = new ArrayList<Person>();
      filter(null);
    }

    /**
     * Splits each full name on spaces and passes the parts through UiUtils.buildSuffixes. A person
     * matches when any resulting part starts with the query, compared in upper case under the
     * default locale; for instance a part "Smith" matches the query "sm" because "SMITH" starts
     * with "SM".
     */
    public void filter(String query) {
      ArrayList<Person> results = new ArrayList<Person>();
      if (allPeople == null) {
        filteredPeople = results;
        notifyDataSetChanged();
        return;
      }
      // An empty or null query copies every entry, nulls included. A non-empty query skips null
      // persons and persons whose full name is empty.
      if (TextUtils.isEmpty(query)) {
        for (Person person : allPeople) {
          results.add(person);
        }
      } else {
        for (Person person : allPeople) {
          if (person != null) {
            String searchIn = person.getFullName();
            boolean match = false;
            if (!TextUtils.isEmpty(searchIn)) {
              ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(searchIn.split(" ")));
              nameParts = UiUtils.buildSuffixes(nameParts);
              for (String namePart : nameParts) {
                if (namePart.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault()))) {
                  match = true;
                  break;
                }
              }
            }
            if (match)
              results.add(person);
          }
        }
      }
      filteredPeople = results;
      notifyDataSetChanged();
    }

    /**
     * The position must lie within the filtered list shown; only a null list gives null.
     */
    Person getPersonAt(int position) {
      if (filteredPeople == null)
        return null;
      else
        return filteredPeople.get(position);
    }

    @Override
    public ParentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Context context = parent.getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.row_for_unlinked_player_list, parent, false);
      ParentViewHolder viewHolder = new ParentViewHolder(view);
      return viewHolder;
    }

    @Override
    public void onBindViewHolder(ParentViewHolder viewHolder, int position) {
      viewHolder.bind(filteredPeople.get(position));
    }

    @Override
    public int getItemCount() {
      if (filteredPeople == null)
        return 0;
      return filteredPeople.size();
    }
  }

  private class ParentViewHolder extends RecyclerView.ViewHolder {
    private TextView nameText;
    private ImageView photoView;
    private ProgressBar progressView;
    public TextView initialsView;

    public ParentViewHolder(View itemView) {
      super(itemView);
      nameText = (TextView) itemView.findViewById(R.id.TextView_player_name);
      // The row layout is shared with another list; its parent-name line is hidden here.
      itemView.findViewById(R.id.TextView_parent_name).setVisibility(View.GONE);

      photoView = (ImageView) itemView.findViewById(R.id.ImageView_player_logo);
      progressView = (ProgressBar) itemView.findViewById(R.id.ProgressBar_person_image_load);
      initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
    }

    /**
     * Each call resets the row, because views are reused. Persons flagged noImage get a 64dp
     * initials circle colored from their names; any image load still pending for this ImageView is
     * cancelled first so a late result cannot replace the initials.
     */
    public void bind(Person person) {
      final TextView title = nameText;
      title.setText(person.getFullName());

      final ImageView image = photoView;

      final ProgressBar progress = progressView;
      final TextView initialsTextView = initialsView;
      initialsTextView.setVisibility(View.GONE);

      if (person.noImage) {
        getImageLoader().cancelDisplayTask(image);
        initialsTextView.setVisibility(View.VISIBLE);
        initialsTextView.setText(person.getInitialNameLetters());

        int thumbHeight = UiUtils.dpToPixels(64);
        int thumbWidth = UiUtils.dpToPixels(64);
        InitialsDrawable initialsDrawable = new InitialsDrawable(thumbWidth, thumbHeight,
                AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1);

        image.setImageDrawable(initialsDrawable);

        progress.setVisibility(View.GONE);
      } else {
        ImageViewAware imageAware = new ImageViewAware(image, false);
        // The thumbnail URL is loaded with the shared options; each of the three outcome callbacks
        // hides the row's spinner.
        getImageLoader().displayImage(person.thumbnail, imageAware, getDisplayOptions(), new ImageFailListener(ParentSelectionListActivity.this, imageAware) {
          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view != null && view.getContext() != null) {
              if (progress != null)
                progress.setVisibility(View.GONE);
            }
          }

          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Runs ImageFailListener's own failure handling first, then hides the spinner.
            super.onLoadingFailed(imageUri, view, failReason);
            if (view != null && view.getContext() != null) {
              if (progress != null)
                progress.setVisibility(View.GONE);
            }
          }

          @Override
          public void onLoadingCancelled(String imageUri, View view) {
            super.onLoadingCancelled(imageUri, view);
            if (view != null && view.getContext() != null) {
              if (progress != null)
                progress.setVisibility(View.GONE);
            }
          }
        });
      }
    }
  }

  /**
   * Sends the add-parent request for the activity set through attach. It reads and writes the
   * outer activity's isAddingParent, networkCalls, dialogs and result.
   */
  public class ParentAddHelper {
    private Activity activity;

    public void attach(Activity activity) {
      this.activity = activity;
    }

    /**
     * Returns false when there is no activity or no connection. When offline, it also hides the
     * progress indicator and shows a type 1 dialog, which has a single OK button because no parent
     * flag is set.
     */
    private boolean isNetworkAvailable() {
      if (activity == null)
        return false;

      if (!NetworkUtils.isNetworkConnected(activity)) {
        Logger.logMessage("ParentSelectionListActivity", "isNetworkAvailable(): No N/w Available");
        hideProgressIndicator();
        Bundle bundle = new Bundle(2);
        bundle.putString("ParentSelectionListActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
        bundle.putString("ParentSelectionListActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
        showCustomDialog(1, bundle);
        return false;
      }
      return true;
    }

    /**
     * The flag is set before any check, and every early return clears it again, so a blocked
     * request never leaves later taps locked out.
     */
    public void addParent(final ParentDetail detail) {
      Logger.logLine("ParentSelectionListActivity", "addParent()");

      if (isAddingParent)
        return;
      isAddingParent = true;

      if (activity == null) {
        isAddingParent = false;
        return;
      }

      if (!isNetworkAvailable()) {
        isAddingParent = false;
        return;
      }

      showProgressIndicator();

      // The content type is set on RequestManager before the call is made.
      RequestManager.ParentAddApi parentAddApi = RequestManager.getInstance().getAddParentService(activity);
      RequestManager.getInstance().setContentType("application/json");

      Call<CommonResponse> call =
              parentAddApi.addParent(detail);
      // The call is tracked in the activity's networkCalls while it runs, and both callbacks
      // remove it when it completes.
      ParentSelectionListActivity.this.networkCalls.add(call);
      call.enqueue(new Callback<CommonResponse>() {
        @Override
        public void onFailure(Call<CommonResponse> call, Throwable t) {
          // Both callbacks reset the add-parent service before doing anything else.
          RequestManager.getInstance().resetAddParentService();
          ParentSelectionListActivity.this.networkCalls.remove(call);

          if (activity == null && !isFinishing()) {
            hideProgressIndicator();
            isAddingParent = false;
          }

          if (activity == null) {
            return;
          }

          hideProgressIndicator();
          isAddingParent = false;

          Logger.logMessage("ParentSelectionListActivity", "addParent(): ERROR Case");

          // A cancelled call ends quietly; any other failure shows the generic update-failed
          // dialog.
          if (!call.isCanceled()) {
            Bundle bundle = new Bundle(2);
            bundle.putString("ParentSelectionListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("ParentSelectionListActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error_parent_info_update_failed));
            showCustomDialog(1, bundle);
          }
        }

        @Override
        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
          RequestManager.getInstance().resetAddParentService();
          ParentSelectionListActivity.this.networkCalls.remove(call);

          if (activity == null && !isFinishing()) {
            hideProgressIndicator();
            isAddingParent = false;
          }

          if (activity == null) {
            return;
          }

          // The flag is cleared before the response is examined, so the user can try again after
          // any error shown below.
          isAddingParent = false;

          Logger.logMessage("ParentSelectionListActivity", "addParent(): Success Case");

          if (response != null && response.isSuccessful()) {
            CommonResponse resp = response.body();

            if (resp != null) {
              // Only a body status of 200 counts as success: a toast is shown, RESULT_OK is set
              // without data and the screen finishes. Other statuses show the server's error
              // message when one is present, and the progress indicator is hidden in every branch.
              if (resp.status == 200) {
                Logger.logMessage("ParentSelectionListActivity", "addParent : success 200");
                hideProgressIndicator();
                ToastUtils.showToast(R.string.parent_added, activity, false);
                setResult(RESULT_OK);
                finish();
              } else {
                Logger.logMessage("ParentSelectionListActivity", "addParent(): Success Case: error case");
                if (resp.error != null) {
                  Logger.logMessage("ParentSelectionListActivity", "code = " + resp.error.code);
                  Logger.logMessage("ParentSelectionListActivity", "msg = " + resp.error.msg);
                  showMessageText(resp.error.msg);
                }
                hideProgressIndicator();
              }
            } else {
              hideProgressIndicator();
            }
          } else {
            hideProgressIndicator();
            if (response != null) {
              Logger.logMessage("ParentSelectionListActivity", "addParent(): Un-success Case: " + response.message());
              // For a non-2xx response, the error body is parsed as a CommonResponse. When parsing
              // yields nothing or no error object, the generic update-failed message is shown
              // instead.
              CommonResponse parsedUnsuccessfulResponse = ResponseParser.parseCommonResponse(response.errorBody());
              if (parsedUnsuccessfulResponse == null || parsedUnsuccessfulResponse.error == null) {
                showMessageRes(R.string.network_error_parent_info_update_failed);
              } else {
                Logger.logMessage("ParentSelectionListActivity", "code = " + parsedUnsuccessfulResponse.error.code);
                Logger.logMessage("ParentSelectionListActivity", "msg = " + parsedUnsuccessfulResponse.error.msg);
                showMessageText(parsedUnsuccessfulResponse.error.msg);
              }
            } else {
              Logger.logMessage("ParentSelectionListActivity", "addParent(): Un-success Case");
              showMessageRes(R.string.network_error_parent_info_update_failed);
            }
          }
        }
      });
    }
  }
}
