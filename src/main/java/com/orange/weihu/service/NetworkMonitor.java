/*
 * Broadcast receiver that only writes a debug log line for each broadcast it receives and takes no
 * other action.
 */
package com.orange.weihu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.weihu.common.Logger;

public class NetworkMonitor extends BroadcastReceiver {
	
	public static final String TAG = "NetworkMonitor";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "Network connectivity change");
	}
}
