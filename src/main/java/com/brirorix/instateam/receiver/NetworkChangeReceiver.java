package com.brirorix.instateam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * Shared by all receiver instances. It resets when the process dies, so the next connected
	 * broadcast sends networkUpAction again.
	 */
	private static boolean networkConnected;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logMessage("NetworkChangeReceiver", "onReceive()");
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			// reset connected flag and do not do anything now
			networkConnected = false;

		} else {

			Logger.logMessage("NetworkChangeReceiver", "onReceive(): not boot");
			// Any nonzero status counts as connected.
			if (NetworkUtils.getConnectivityStatus(context) != 0) {
				// network is connected
				if(networkConnected == false){
					// n/w state changed from disconnected to connected
					networkConnected = true;
					
					Logger.logMessage("NetworkChangeReceiver",
							"onReceive(): n/w connected");
					
					// notify other components that the network is up
					Intent in = new Intent();
					in.setAction(BaseActivity.networkUpAction);
					context.sendBroadcast(in);
				}
			} else {
				// n/w loss
				// reset connected
				networkConnected = false;
				
			}

		}
	
	}

}
