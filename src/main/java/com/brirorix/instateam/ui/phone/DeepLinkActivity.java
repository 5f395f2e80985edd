package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.LauncherActivity;
import com.brirorix.instateam.ui.MainApplication;

public class DeepLinkActivity extends BaseActivity {
	private Intent parseDeepLinkId(Intent intent) {
		Logger.logMessage("DeepLinkActivity", "parseDeepLinkId()");
		String callerPath =null;
		int cutPos=0;
		Intent nextIntent = new Intent();
		// The condition reduces to a non-null intent that carries a data URI.
		if (intent != null && (intent == null || intent.getData() != null)){
			if (!TextUtils.isEmpty(PreferenceStore.getLoginToken())){
				String teamKey = null;
				String day = null;
				// 1 = messages, 2 = schedule, 5 = schedule on a date, 6 = carpool
				String deepLinkType =  null;
				nextIntent.setClass(getApplicationContext(), HomeActivity.class);
				String  nextUri= intent.getData().toString();
				// The member-message check must come before the general message check, since every
				// member-message link also contains the general prefix.
				if (nextUri.indexOf("instateam://app/message/member")!=-1){
					deepLinkType =  "1";
					teamKey = "member_msg_tab";
				}else
				if (nextUri.indexOf("instateam://app/message")!=-1){
					deepLinkType =  "1";					
				}else
				if (nextUri.indexOf("instateam://app/schedule")!=-1){
					// For schedule/T1/D9 the path after the prefix is T1/D9, which gives teamKey
					// T1, day D9 and type 5. With a third segment, the last segment becomes the
					// day, and everything before it becomes teamKey.
					callerPath =nextUri.replace("instateam://app/schedule/", "");
					cutPos=callerPath.lastIndexOf("/");
					if(cutPos!=-1){
					 teamKey =callerPath.substring(0,cutPos);
					 day = callerPath.substring(cutPos+1, callerPath.length());
					int cutPosEvent =day.indexOf("/");
					if(cutPosEvent!=-1){
					  day =day.substring(0,cutPosEvent);
					}else{
						day =day.substring(0,day.length());
					}
					  deepLinkType =  "5";  
					}else{
						deepLinkType =  "2";	
					}
				}else	if (nextUri.indexOf("instateam://app/carpool")!=-1){
					callerPath =nextUri.replace("instateam://app/carpool/", "");
					cutPos=callerPath.lastIndexOf("/");
					if(cutPos!=-1){
					 teamKey =callerPath.substring(0,cutPos);
					 day = callerPath.substring(cutPos+1, callerPath.length());
					int cutPosEvent =day.indexOf("/");
					if(cutPosEvent!=-1){
					  day =day.substring(0,cutPosEvent);
					}else{
						day =day.substring(0,day.length());
					}
					}
					// Carpool links are type 6 whether or not a team key and day were split off.
					deepLinkType =  "6";  
		
			}
				// All three values are written even when no pattern matched and they are null.
				PreferenceStore.setNotificationType(deepLinkType);
				PreferenceStore.setNotificationTeamName(null);
				PreferenceStore.setNotificationId(teamKey);
				Logger.logLine("DeepLinkActivity", "parseDeepLinkId(): id = " + teamKey + ", date = " + day + ", deepLinkType = "+ deepLinkType);

				// A null type, meaning no known path matched, sends the user to LauncherActivity.
				if (deepLinkType== null ||(
				 !deepLinkType .equals("1")&&
				 !deepLinkType .equals("2")&&
				 !deepLinkType .equals("5")&&
				 !deepLinkType .equals("6")))
				{
					nextIntent.setClass(getApplicationContext(), LauncherActivity.class);
				}
				else{
					if (deepLinkType!= null &&(
							 deepLinkType .equals("1")))
					{
						// Message links open tab 2; schedule and carpool links open tab 1 after
						// setting the two MainApplication flags.
						nextIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 2);	
						
					}else
					if (deepLinkType!= null &&(
							 deepLinkType .equals("2")||deepLinkType.equals("5")||deepLinkType.equals("6")))
					{
						MainApplication.flagT=true;
						MainApplication.flagU=true;
						nextIntent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 1);
					}
					nextIntent.putExtra(HomeActivity.EXTRA_CHANGE_TAB, true);
					nextIntent.putExtra(HomeActivity.EXTRA_NOTIFICATION_CLICKED, true);
					// The incoming intent's extras are copied onto the outgoing intent, so they
					// reach HomeActivity.
					nextIntent.putExtras(intent);
				}
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
				return nextIntent;
			} else {
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				nextIntent.setClass(getApplicationContext(), LauncherActivity.class);
				return nextIntent;
			}
		}
		else {
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			nextIntent.setClass(getApplicationContext(), LauncherActivity.class);
			return nextIntent;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("DeepLinkActivity", "onCreate()");
		Intent incomingIntent = getIntent();
		
		Logger.dumpIntent("DeepLinkActivity", incomingIntent);
		
		Intent outgoingIntent = parseDeepLinkId(incomingIntent);
		
		if (outgoingIntent != null) {
			outgoingIntent.putExtra(HomeActivity.EXTRA_LAUNCH_VIA_DEEP_LINK, true);
			startActivity(outgoingIntent);
		}
		// The activity finishes whether or not an intent was started.
		finish();
	}
}
