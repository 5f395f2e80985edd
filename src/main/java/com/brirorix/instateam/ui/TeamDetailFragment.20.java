package com.brirorix.instateam.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.brirorix.instateam.model.DeleteMember;
import com.brirorix.instateam.model.DeleteMemberFromTeam;
import com.brirorix.instateam.model.DeleteMemberList;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows a team's details. It removes members through the network and lists a
 * member's teams so several can be picked for removal.
 */
public class TeamDetailFragment extends BaseFragment{

    private int adminCount2;
    private boolean isFollower;

    private UiHandler uiHandler;

    String teamId;
    String teamCode;

    /**
     * Single-flight guard shared by both requests in MemberRemover. It is true while one of them
     * is in flight, and a second call made meanwhile is silently ignored. Every exit path,
     * including the early returns, must set it back to false, or no later removal can start.
     */
    private boolean isLoadingTeam = false;

    private RosterAdapter adapter;

    private MemberAdapter memberAdapter;

    TeamDetailFragment fragment;

    private MemberRemover loader;

    private CheckBox selectAllCheckBox;

    private ImageLoader imageLoader;

    private DisplayImageOptions avatarOptions;

    /**
     * Sends the member-removal requests for the outer fragment. setActivity must be called with a
     * non-null activity first; otherwise each request method clears the guard and returns without
     * sending anything.
     */
    private class MemberRemover{
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        void removePlayer2(HashMap<String, String> options) {
            Logger.logLine("TeamDetailFragment", "removePlayer()");

            if (fragment.isLoadingTeam == false) {
                // The guard is claimed before the activity and network checks, so each of those
                // early returns has to release it again.
                fragment.isLoadingTeam=true;
                if (activity == null) {
                    fragment.isLoadingTeam=false;
                    return;
                }

                if (checkNetwork() == false) {
                    fragment.isLoadingTeam=false;
                    return;
                }

                // The call is registered with the host activity before it is enqueued. Each
                // callback removes it again once the reply is handled.
                fragment.showLoading();
                //Make call-->
                Call<CommonResponse> call =
                        RequestManager.getInstance().getRemovePlayerService2(activity).removePlayer(UiUtils.removeNullValues(options));
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(
                            Call<CommonResponse> call, Throwable t) {
                        // The service is reset before any of the activity checks, so it happens
                        // even on the paths that return early.
                        RequestManager.getInstance().resetRemovePlayerService2();
                        // If the remover has lost its activity by the time the reply arrives, the
                        // indicator and the guard are still reset here. The handler then returns
                        // at the next check, so a later request is not blocked.
                        if(getActivity()!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;
                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        fragment.isLoadingTeam=false;
                        fragment.stopLoading();
                        Logger.logMessage("TeamDetailFragment",
                                "removePlayer(): ERROR Case");
                        if (!call.d()) {
                            Bundle args = new Bundle(2);
                            args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().
                                    getString(R.string.app_name));
                            // The failure text is a format resource, and the "member" string is
                            // substituted into it.
                            args.putString("TeamDetailFragment#DIALOG_MESSAGE", String.format(
                                            getResources().
                                                    getString(R.string.network_error_members_delete_request_failed),
                                    getResources().getString(R.string.member)
                            ));
                            fragment.showCustomDialog3(1, args);
                        }
                    }

                    @Override
                    public void onResponse(
                            Call<CommonResponse> call,
                                   Response<CommonResponse> response) {
                        RequestManager.getInstance().resetRemovePlayerService2();
                        // Same early clean-up as in onFailure, for a reply that arrives after the
                        // remover's activity was cleared.
                        if(fragment!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;
                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        // The guard is released before the team details are reloaded below. On the
                        // success branch the loading indicator is not stopped here.
                        fragment.isLoadingTeam=false;
                        Logger.logMessage("TeamDetailFragment", "removePlayer(): Success Case");

                        if (response!=null && response.e()) {
                            CommonResponse commonResponse = response.a();
                            if (commonResponse != null) {
                                // The body carries its own status, separate from the transport
                                // outcome. Only 200 counts as a successful removal; anything else
                                // shows the server's error message when one is present.
                                if ((commonResponse.status
                                        == 200)) {
                                    Logger.logMessage(
                                            "TeamDetailFragment",
                                            "Player removed from team");
                                    ToastUtils.showToast(String.format(
                                            getResources()
                                                    .getString(R.string.members_removed_from_team),
                                            getResources().getString(R.string.member)), activity, false);
                                    loadTeamDetails2(getOwner().teamId, null);
                                } else {
                                    Logger.logMessage("TeamDetailFragment",
                                            "removePlayer(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "code = "
                                                        + commonResponse.error.code);
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "msg = "
                                                        + commonResponse.error.msg);
                                        ((BaseActivity) fragment.getActivity())
                                                .showMessageText(commonResponse.error.msg);
                                    }
                                    fragment.stopLoading();
                                }
                            } else {
                                //Neither success response nor error case
                                fragment.stopLoading();
                            }
                        } else {
                            // The indicator is stopped before any message is shown, whichever
                            // branch follows.
                            fragment.stopLoading();
                            if(response!=null) {
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePlayer(): Un-success Case: " + response.f());
                                // The error body is parsed separately. If it yields no error
                                // object, the generic failure text is shown instead.
                                CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.d());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment",
                                            "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment",
                                            "msg = " + commonResponse.error.msg);
                                    ((BaseActivity) fragment.getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                } else {
                                    ((BaseActivity) fragment.getActivity()).showMessageText(String.format(
                                            getResources()
                                                    .getString(R.string.network_error_members_delete_request_failed),
                                            getResources().getString(R.string.member)));
                                }
                            }
                            else{
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePlayer(): Un-success Case");
                                ((BaseActivity) fragment.getActivity()).showMessageText(String.format(
                                        getResources()
                                                .getString(R.string.network_error_members_delete_request_failed),
                                        getResources().getString(R.string.member)));
                            }
                        }
                    }
                });
            }
        }

        /**
         * Removes one member from several teams in a single request, using the list built by
         * TeamSelectionAdapter2.deleteSelected. It follows the same guard, registration and reset
         * rules as removePlayer2.
         */
        void removeMemberFromTeams(DeleteMemberList options) {
            Logger.logLine("TeamDetailFragment", "removePersonFromMultipleTeam()");

            if (fragment.isLoadingTeam == false) {
                fragment.isLoadingTeam=true;
                if (activity == null) {
                    fragment.isLoadingTeam=false;
                    return;
                }

                if (checkNetwork() == false) {
                    fragment.isLoadingTeam = false;
                    return;
                }

                fragment.showLoading();
                //Make call-->
                Call<CommonResponse> call =
                        RequestManager.getInstance().getRemoveMemberService(activity).removeMembers(options);
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        RequestManager.getInstance().resetRemoveMemberService2();

                        if(getActivity()!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;

                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        fragment.isLoadingTeam=false;

                        fragment.stopLoading();
                        Logger.logMessage("TeamDetailFragment", "removePersonFromMultipleTeam(): onFailure()");

                        // Unlike removePlayer2, this failure dialog uses the plain network error
                        // text with nothing formatted into it.
                        if (!call.d()) {
                            Bundle args = new Bundle(2);
                            args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().
                                    getString( R.string.app_name));
                            args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().
                                    getString(R.string.network_error));
                            fragment.showCustomDialog3(1, args);
                        }
                    }

                    @Override
                    public void onResponse(
                            Call<CommonResponse> call, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetRemoveMemberService2();
                        if(fragment!=null&&activity==null){
                            fragment.stopLoading();
                            fragment.isLoadingTeam=false;
                            if (fragment.getActivity()!=null) {
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                            }
                        }

                        if(activity==null)
                            return;

                        ((BaseActivity) getActivity()).removeNetworkCall(call);
                        fragment.isLoadingTeam=false;
                        Logger.logMessage("TeamDetailFragment", "removePersonFromMultipleTeam(): Success Case");

                        if (response!=null && response.e()) {
                            CommonResponse commonResponse = response.a();
                            if (commonResponse != null) {
                                if (commonResponse
                                        .status == 200) {
                                    Logger.logMessage(
                                            "TeamDetailFragment",
                                            "Person removed from team(s)");
                                    ToastUtils.showToast(getResources()
                                            .getString(R.string.member_removed_successfully), activity, false);
                                    // After a successful removal the current team's details are
                                    // reloaded through the outer fragment.
                                    loadTeamDetails2(getOwner().teamId, null);
                                } else {
                                    Logger.logMessage("TeamDetailFragment",
                                            "removePersonFromMultipleTeam(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "code = "
                                                        + commonResponse.error.code);
                                        Logger.logMessage(
                                                "TeamDetailFragment",
                                                "msg = "
                                                        + commonResponse.error.msg);
                                        ((BaseActivity) fragment.getActivity())
                                                .showMessageText(commonResponse.error.msg);
                                    }
                                    fragment.stopLoading();
                                }
                            } else {
                                //Neither success response nor error case
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                            if(response!=null) {
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePersonFromMultipleTeam(): Un-success Case: " + response.f());
                                CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.d());
                                if (commonResponse != null && commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment",
                                            "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment",
                                            "msg = " + commonResponse.error.msg);
                                    ((BaseActivity) fragment.getActivity())
                                            .showMessageText(commonResponse.error.msg);
                                } else {
                                    ((BaseActivity) fragment.getActivity()).showMessageText(String.format(
                                            getResources()
                                                    .getString(R.string.network_error_members_delete_request_failed),
                                            getResources().getString(R.string.member)));
                                }
                            }
                            else{
                                Logger.logMessage(
                                        "TeamDetailFragment", "removePersonFromMultipleTeam(): Un-success Case");
                                ((BaseActivity) fragment.getActivity())
                                        .showMessageText(String.format(
                                                getResources()
                                                        .getString(R.string.network_error_members_delete_request_failed),
                                                getResources().getString(R.string.member)));
                            }
                        }
                    }
                });
            }
        }

        /**
         * Gives the callbacks the enclosing fragment, whose teamId is used for the reload after a
         * successful removal.
         */
        final TeamDetailFragment getOwner(){
            return TeamDetailFragment.this;
        }
    }

    /**
     * Lists the teams a member belongs to, each with a checkbox, and keeps the fragment's
     * select-all checkbox in step with the selections. It supports a text filter over team names.
     */
    private static class TeamSelectionAdapter2 extends
            RecyclerView.Adapter<TeamSelectionAdapter2.TeamViewHolder> {
        public static class TeamViewHolder extends RecyclerView.ViewHolder{
            public TextView nameView;
            public ImageView thumbnailView;
            public RelativeLayout rowLayout;
            public ProgressBar progressBar;
            public CheckBox checkBox;

            public TeamViewHolder(View v){
                super(v);
                nameView = v.findViewById(R.id.TextView_admin_team_name);
                thumbnailView = v.findViewById(R.id.imageView_team_thumnail);
                progressBar = v.findViewById(R.id.ProgressBar_image_load);
                checkBox = v.findViewById(R.id.CheckBox_select_admin_team);
                rowLayout = v.findViewById(R.id.RelativeLayout_admin_team_name);
            }
        }

        public ArrayList<DeleteMemberFromTeam> items;
        private ArrayList<DeleteMemberFromTeam> filteredItems;
        private TeamDetailFragment fragment;

        /**
         * The list is copied, so later changes to the caller's list do not show here. The elements
         * are shared, though, so isSelected changes are visible to the caller. A null list fails
         * in the copy. fragment.selectAllCheckBox must already exist, because it is updated during
         * construction.
         */
        public TeamSelectionAdapter2(TeamDetailFragment fragment, ArrayList<DeleteMemberFromTeam> items){
            super();
            this.items = new ArrayList<>(items);
            filteredItems = new ArrayList<>();
            // Must be assigned before updateSelectAllCheckBox, which reads this field.
            this.fragment = fragment;
            updateSelectAllCheckBox();
            filter(null);
        }

        /**
         * Checks select-all only when every entry is selected. An empty list leaves it unchecked,
         * and a null entry counts toward the total but never as selected. For example, 3 of 3
         * selected checks it, while 2 of 3 or 0 of 0 unchecks it.
         */
        private void updateSelectAllCheckBox(){
            int selectedCount = 0;
            int totalCount = items.size();
            for (Team team : items) {
                if(team != null && team.isSelected){
                    selectedCount++;
                }
            }
            if(selectedCount != 0 && selectedCount == totalCount){
                fragment.selectAllCheckBox.setChecked(true);
            } else {
                fragment.selectAllCheckBox.setChecked(false);
            }
        }

        /**
         * The select-all checkbox and the current filter are not touched here.
         */
        public void deselectAll(){
            if(items != null){
                for (Team team : items) {
                    if(team != null){
                        team.isSelected = false;
                    }
                }
                notifyDataSetChanged();
            }
        }

        public void selectAll(){
            if(items != null){
                for (Team team : items) {
                    if(team != null){
                        team.isSelected = true;
                    }
                }
                // Clearing the filter makes every row visible again, now that all of them are
                // selected.
                filter(null);
                notifyDataSetChanged();
            }
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.row_for_team_list_selection,
                            parent, false);
            return new TeamViewHolder(view);
        }

        @Override
        public int getItemCount() {
            if(filteredItems == null){
                return 0;
            }
            return filteredItems.size();
        }

        /**
         * A null or empty query shows every item. Otherwise matching ignores case under the
         * default locale, and entries with a null or empty name never match.
         */
        public void filter(String text){
            // The old results are cleared first, so every branch below starts from an empty list.
            filteredItems.clear();
            if(items == null){
                filteredItems = new ArrayList<>();
                notifyDataSetChanged();
                return;
            }
            if(TextUtils.isEmpty(text)){
                filteredItems.addAll(items);
                notifyDataSetChanged();
                return;
            }
            ArrayList<DeleteMemberFromTeam> list = new ArrayList<>();
            for (DeleteMemberFromTeam s : items)
            {
                if (s == null || TextUtils.isEmpty(s.name)){
                    continue;
                }
                // a team matches when any word-based suffix of its name starts with the query
                for (String name : UiUtils.buildSuffixes(
                        new ArrayList<>(Arrays.asList(s.name.split(" "))))) {
                    if (name.toUpperCase(Locale.getDefault()).startsWith(
                            text.toUpperCase(Locale.getDefault()))){
                        list.add(s);
                        break;
                    }
                }
            }
            // A new list replaces the old one rather than being filled in place.
            filteredItems = list;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            // Positions refer to the filtered list, not to items.
            final Team team = filteredItems.get(position);
            if(team != null){
                holder.nameView.setText(team.name);
                // Views are recycled, so the checkbox is set explicitly on every bind to match
                // this team.
                if(team.isSelected){
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                // The listener is replaced on every bind so it refers to the team now shown in
                // this row. Toggling is driven by the checkbox's current state and written back to
                // the team before select-all is recomputed.
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!holder.checkBox.isChecked()){
                            team.isSelected = true;
                            holder.checkBox.setChecked(true);
                        } else {
                            team.isSelected = false;
                            holder.checkBox.setChecked(false);
                        }
                        updateSelectAllCheckBox();
                    }
                });
                final ProgressBar progress = holder.progressBar;
                ImageViewAware viewAware = new ImageViewAware(
                        holder.thumbnailView, false);
                // Image loading finishes asynchronously. Each callback therefore hides the
                // progress bar only if the fragment is still added, since the row may have been
                // recycled or the fragment detached by then.
                fragment.getImageLoader().displayImage(
                        team.thumbnail, viewAware,
                        fragment.getDisplayOptions(false, false), new ImageFailListener(fragment.getActivity(), viewAware){
                            @Override
                            public void onLoadingComplete(
                                    String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null &&
                                        fragment != null && fragment.isAdded() &&
                                        progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingFailed(
                                    String imageUri, View view, FailReason failReason) {
                                // The parent's failure handling runs before the progress bar is
                                // hidden.
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null &&
                                        fragment != null && fragment.isAdded() &&
                                        progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void d(String imageUri, View view) {
                                super.d(imageUri, view);
                                if (view != null && view.getContext() != null &&
                                        fragment != null && fragment.isAdded() &&
                                        progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        }

        /**
         * Walks all items, not just the filtered ones, so selections hidden by the current filter
         * are still removed. With nothing selected, a dialog is shown and no request is sent.
         */
        void deleteSelected(){
            ArrayList<DeleteMember> names = new ArrayList<>();
            for (DeleteMemberFromTeam team : items) {
                if(team.isSelected){
                    names.add(new DeleteMember(
                            team.memberId, team.teamId));
                }
            }
            if(names.isEmpty()){
                Bundle args = new Bundle(2);
                args.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().
                        getString(R.string.app_name));
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().
                        getString(R.string.no_team_found));
                fragment.showCustomDialog3(1, args);
            } else {
                // All selected teams go out together as one DeleteMemberList request.
                fragment.getMenuHelper().removeMemberFromTeams(new DeleteMemberList(names));
            }
        }
    }

}
