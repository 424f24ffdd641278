/*
 * Reports whether the device has an active network that is connected or still connecting.
 */
package com.orange.weihu.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckUtil {
	public static boolean isConnected(Activity mContext) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline.
		if (mNetworkInfo == null)
			return false;
		return mNetworkInfo.isConnectedOrConnecting();
	}
}
