/*
 * Loads the user's team list and keeps only teams marked admin whose id differs from the target
 * team, shown by name in a RecyclerView backed by the teams field. Tapping a row starts
 * AddExistingMemberActivity for a result, passing source and target ids and the team code. When
 * that returns RESULT_OK, this screen passes RESULT_OK back and finishes. Pull-to-refresh reruns
 * loadTeams, which replaces the list only when the body reports status 200.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "Add member from other team": lists the other teams the user administers; the chosen one opens
 * AddExistingMemberActivity, which copies members from it into STRING_EXTRA_TO_TEAM_ID.
 */
public class AdminTeamActivity extends BaseActivity {
    private static final String TAG = "AdminTeamActivity";
    public static final String STRING_EXTRA_TO_TEAM_ID = TAG + "#STRING_EXTRA_TO_TEAM_ID";
    /**
     * Matched in onActivityResult to tell the member-copy result apart from others.
     */
    private static final int REQUEST_CODE_ADD_MEMBERS = 1;
    private static final int STATUS_SUCCESS = 200;

    private String toTeamId;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * The adapter reads this list directly, so every change must be followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<Team> teams = new ArrayList<Team>();
    private TeamAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Reuses the payment reminder list layout; its empty text is replaced and its ad view
        // hidden below.
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.add_member_from_other_team);
        toTeamId = getIntent().getStringExtra(STRING_EXTRA_TO_TEAM_ID);
        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        // Shown only when a successful load leaves no other administered team.
        emptyView.setText(R.string.msg_user_is_admin_of_one_team);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTeams();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TeamAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        // First load; later loads come only from pull-to-refresh.
        loadTeams();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, keeps this screen open so another team can be
        // chosen.
        if (requestCode == REQUEST_CODE_ADD_MEMBERS && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void loadTeams() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Stops the refresh spinner, which a pull gesture may have started, before reporting
            // the error.
            swipeRefresh.setRefreshing(false);
            showMessageRes(R.string.network_error);
            return;
        }
        swipeRefresh.setRefreshing(true);
        Call<TeamListResponse> call = RequestManager.getInstance().getTeamListService(this).getTeamList();
        networkCalls.add(call);
        call.enqueue(new Callback<TeamListResponse>() {
            @Override
            public void onResponse(Call<TeamListResponse> call, Response<TeamListResponse> response) {
                networkCalls.remove(call);
                if (isFinishing()) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                TeamListResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    // The list is cleared only on success, so an error response keeps the rows
                    // already shown.
                    teams.clear();
                    if (body.teams != null) {
                        for (Team team : body.teams) {
                            // Skips null entries, teams the user does not administer, and the
                            // target team itself, since members are copied into it.
                            if (team != null && team.admin && !TextUtils.equals(team.teamId, toTeamId)) {
                                teams.add(team);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The empty view changes only here, after a successful load; error paths leave
                    // it as it was.
                    emptyView.setVisibility(teams.isEmpty() ? View.VISIBLE : View.GONE);
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<TeamListResponse> call, Throwable t) {
                networkCalls.remove(call);
                if (!isFinishing()) {
                    swipeRefresh.setRefreshing(false);
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }

    private class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {

        class TeamViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;

            TeamViewHolder(View itemView) {
                super(itemView);
                // android.R.id.text1 is the TextView inside the platform's simple_list_item_1 row
                // inflated below.
                nameView = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TeamViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            // Final so the click listener can capture the team bound at this position.
            final Team team = teams.get(position);
            holder.nameView.setText(team.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AdminTeamActivity.this, AddExistingMemberActivity.class);
                    // These keys are spelled out as literals rather than taken from constants, so
                    // they must stay equal to the keys the target activity reads.
                    intent.putExtra("AddExistingMemberActivity#STRING_EXTRA_FROM_TEAM_ID", team.teamId);
                    intent.putExtra("AddExistingMemberActivity#STRING_EXTRA_TO_TEAM_ID", toTeamId);
                    intent.putExtra("AddExistingMemberActivity#STRING_EXTRA_TEAM_CODE", team.code);
                    startActivityForResult(intent, REQUEST_CODE_ADD_MEMBERS);
                }
            });
        }
    }
}
