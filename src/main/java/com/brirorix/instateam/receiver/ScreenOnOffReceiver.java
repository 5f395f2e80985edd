/*
 * Broadcast receiver that compares the received intent's action with the screen-off action; the
 * matching branch holds no statements.
 */
package com.brirorix.instateam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

		}
	}

}
