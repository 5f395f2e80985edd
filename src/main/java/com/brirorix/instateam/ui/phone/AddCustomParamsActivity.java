/*
 * Edits the list of custom field names for one team and member type and saves it back to the
 * server. onCreate reads the team id and member type from the intent, sets up a RecyclerView over
 * the shared params list and starts loadParams, which replaces that list with the server's values.
 * The add dialog and the per-row delete dialog change params in memory only; nothing is sent until
 * Save. saveParams sends the whole list as one comma-joined string and, on status 200, returns a
 * copy of it to the caller. Both requests go through finishCall, so nothing touches the UI once
 * the activity is finishing.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CustomParamListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The team's custom member fields (e.g. "Jersey size") for one member type: names can be added and
 * removed; Save stores them (POST /team/member/custom/params/save) and returns the list as
 * MEMBER_CUSTOM_PARAMETERS_LIST for the member form to show.
 */
public class AddCustomParamsActivity extends BaseActivity {
    private static final String TAG = "AddCustomParamsActivity";
    /**
     * Key for the team id, read as a String extra and sent unchanged as teamId in both the fetch
     * and the save request.
     */
    public static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    /** Sent as an int by some callers and as text by others. */
    public static final String MEMBER_TYPE = TAG + "#MEMBER_TYPE";
    public static final String MEMBER_CUSTOM_PARAMETERS_LIST = "com.brirorix.instateam.MEMBER_CUSTOM_PARAMETERS_LIST";
    /**
     * Value of the status field in a response body that counts as success; any other value, or a
     * missing body, goes to showError.
     */
    private static final int STATUS_SUCCESS = 200;

    private String teamId;
    private String memberType;
    /**
     * The one list that the adapter, the add and delete dialogs, loadParams and saveParams all
     * read and change; every change is followed by notifyDataSetChanged and updateEmptyView.
     */
    private final ArrayList<String> params = new ArrayList<String>();
    private ParamAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Reuses a list layout that also has a swipe-refresh container and an ad view, so both are
        // switched off just below.
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.custom_fields);
        teamId = getIntent().getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
        // Reads the extra as a plain Object so an int and a String are both accepted; for example
        // an int 2 becomes "2", and a missing extra leaves memberType null.
        Object type = getIntent().getExtras() != null ? getIntent().getExtras().get(MEMBER_TYPE) : null;
        memberType = type != null ? String.valueOf(type) : null;

        findViewById(R.id.SwipeRefreshLayout).setEnabled(false);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        emptyView.setText(R.string.no_custom_fields);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ParamAdapter();
        recyclerView.setAdapter(adapter);
        loadParams();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Both menus are inflated into the same Menu, so the add item and the Save item appear
        // together.
        UiUtils.forwardActionView(menu, R.id.menu_save, R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_item) {
            addParam();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            saveParams();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateEmptyView() {
        emptyView.setVisibility(params.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addParam() {
        final EditText input = new EditText(this);
        input.setHint(R.string.custom_field_name);
        showAlertDialog(createAlertDialogBuilder().setTitle(R.string.custom_fields).setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed first, so " Size " is stored as "Size"; the
                        // duplicate check is case-sensitive, so "size" would still be added next
                        // to "Size".
                        String name = input.getText().toString().trim();
                        // Blank input and a name already in the list are dropped without any
                        // message.
                        if (!TextUtils.isEmpty(name) && !params.contains(name)) {
                            params.add(name);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                    }
                }));
    }

    /**
     * With no network, only a message is shown and the list stays empty; nothing retries the load
     * later.
     */
    private void loadParams() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        showProgressIndicator();
        Call<CustomParamListResponse> call = RequestManager.getInstance().getCustomParameterService(this)
                .fetchCustomParams(teamId, memberType);
        // The call is tracked in networkCalls until finishCall removes it in either callback.
        networkCalls.add(call);
        call.enqueue(new Callback<CustomParamListResponse>() {
            @Override
            public void onResponse(Call<CustomParamListResponse> call, Response<CustomParamListResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CustomParamListResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    // The server list replaces the local one rather than being merged, and a null
                    // values field leaves it empty.
                    params.clear();
                    if (body.values != null) {
                        params.addAll(body.values);
                    }
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                } else {
                    // Works because CustomParamListResponse can be passed where a CommonResponse
                    // is expected.
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CustomParamListResponse> call, Throwable t) {
                // A cancelled call still goes through finishCall, but no error is shown for it.
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void saveParams() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("teamId", teamId);
        // The memberType field is left out entirely when no member type was passed in.
        if (memberType != null) {
            fields.put("memberType", memberType);
        }
        // The names are sent as one string; for example ["Size", "Number"] becomes "Size,Number",
        // and an empty list becomes an empty string.
        fields.put("values", TextUtils.join(",", params));
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getCustomParameterService(this).saveCustomParams(fields);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    Intent result = new Intent();
                    // Returns a new copy of the list, so the result does not share the activity's
                    // params instance.
                    result.putStringArrayListExtra(MEMBER_CUSTOM_PARAMETERS_LIST, new ArrayList<String>(params));
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    /**
     * Shared by all four callbacks: the call is always removed from networkCalls, but the progress
     * indicator is hidden and true returned only while the activity is not finishing, so callers
     * stop before touching views.
     */
    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        hideProgressIndicator();
        return true;
    }

    private void showError(CommonResponse body) {
        // Shows the server's own error text when there is one; a missing body, error or message
        // falls back to the generic network error.
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }

    private class ParamAdapter extends RecyclerView.Adapter<ParamAdapter.ParamViewHolder> {

        class ParamViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;

            ParamViewHolder(View itemView) {
                super(itemView);
                // text1 is the TextView id inside the platform's simple_list_item_1 row inflated
                // in onCreateViewHolder.
                nameView = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }

        @Override
        public ParamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ParamViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public int getItemCount() {
            return params.size();
        }

        @Override
        public void onBindViewHolder(final ParamViewHolder holder, int position) {
            holder.nameView.setText(params.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken when the row is tapped, not when it is bound, because
                    // earlier deletes shift the rows below.
                    final int index = holder.getAdapterPosition();
                    showAlertDialog(createAlertDialogBuilder().setItems(new String[]{getString(R.string.delete)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The check covers -1, which getAdapterPosition returns when
                                    // the row has no current position, and a list that got
                                    // shorter, for example after a reload, while the dialog was
                                    // open.
                                    if (index >= 0 && index < params.size()) {
                                        params.remove(index);
                                        notifyDataSetChanged();
                                        updateEmptyView();
                                    }
                                }
                            }));
                }
            });
        }
    }
}
