/*
 * Decides whether a licensed feature is enabled. Through checkFeatureAvailable, it blocks the
 * action with an upgrade dialog when the feature is off. The flags come from two JSON strings in
 * PreferenceStore: a per-user map, checked first, and then a per-team list searched for the given
 * team id. The static licenceOverride flag makes every check return true, and a feature found in
 * neither source also counts as enabled.
 */
package com.brirorix.instateam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class LicenceManager {
    /**
     * Public and mutable. While it is true, both checks return true without reading preferences,
     * and no dialog is shown.
     */
    public static boolean licenceOverride = false;
    /**
     * Checks in this order: the override, then the user map, then the matching team entries, and
     * finally falls back to true. Example: user JSON {"chat":false} returns false for 'chat'
     * whatever the team list says, while a user map without a 'chat' key moves on to the team
     * list.
     */
    public static boolean isFeatureEnabled(String feature, String teamId){
        if(licenceOverride)
            return true;
        String userFeatureJson = PreferenceStore.getUserFeatures();
        Logger.logMessage("LicenceManager","checkFeatureAvailability(): userFeatureJson = "+userFeatureJson);
        if(!TextUtils.isEmpty(userFeatureJson)){
            // TypeToken keeps the generic map type at runtime, so Gson can deserialize into
            // HashMap<String,Boolean>.
            Type type = new TypeToken<HashMap<String,Boolean>>(){}.getType();
            Gson gson = new Gson();
            HashMap<String,Boolean> list = gson.fromJson(userFeatureJson,type);
            Boolean userFeature = list.get(feature);
            if(userFeature != null) {
                Logger.logMessage("LicenceManager", "checkFeatureAvailability(): User feature = " + userFeature);
                return userFeature;
            }
        }
        String teamFeatureJson = PreferenceStore.getTeamFeatures();
        Logger.logMessage("LicenceManager","checkFeatureAvailability(): teamFeatureJson = "+teamFeatureJson);
        // The team list is read only when a teamId is given. With an empty teamId, a feature
        // missing from the user map counts as enabled.
        if(!TextUtils.isEmpty(teamFeatureJson) && !TextUtils.isEmpty(teamId)){
            Type type = new TypeToken<List<TeamFeatures>>(){}.getType();
            Gson gson = new Gson();
            List<TeamFeatures> list = gson.fromJson(teamFeatureJson,type);
            if(list != null){
                for(TeamFeatures team:list){
                    // Entries are scanned in list order. The first entry with a matching teamId
                    // that defines the feature decides the result.
                    if(team.teamId.equals(teamId)){
                        Boolean teamFeature = team.features.get(feature);
                        if(teamFeature != null) {
                            Logger.logMessage("LicenceManager", "checkFeatureAvailability(): Team feature = " + teamFeature);
                            return teamFeature;
                        }
                    }
                }
            }
        }
      return true;
    }

    /**
     * Returns false only after showing the upgrade dialog on the given activity, so a caller only
     * needs to abandon its action when it gets false.
     */
    public static boolean checkFeatureAvailable(Activity activity, String feature, String teamId) {
        Logger.logMessage("LicenceManager", "isFeatureAvailable(): feature = "+feature+", teamId : "+teamId);
        if(!licenceOverride) {
            if(isFeatureEnabled(feature,teamId)) {
                return true;
            }
            showUpgradeDialog(activity);
            return false;
        }
        return true;
    }

    /**
     * The dialog offers OK, which just dismisses it, and View details, which dismisses it and
     * opens the plans URL in CustomWebViewActivity with the same upgrade title.
     */
    private static void showUpgradeDialog(final Activity activity){
        final Resources resources = activity.getResources();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the SEARCH key while the dialog is shown. Repeats
                // and all other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setTitle(resources.getString(R.string.upgrade) + " " + resources.getString(R.string.app_name));
        builder.setMessage(resources.getString(R.string.app_upgrade_msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.view_details, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // open the plans page in a web view
                Intent intent = new Intent(activity, CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.viewPlansUrl());
                intent.putExtra("CustomWebviewFragment#title", resources.getString(R.string.upgrade) + " " + resources.getString(R.string.app_name));
                activity.startActivity(intent);
            }
        });
        android.app.AlertDialog alert = builder.create();
        // Touching outside the dialog also dismisses it.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
