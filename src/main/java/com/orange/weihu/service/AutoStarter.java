/*
 * Broadcast receiver that starts WHKeepAliveService by explicit component name when it receives a
 * broadcast, but only if a user id is stored in preferences.
 */
package com.orange.weihu.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.orange.weihu.util.PreferenceManagerUtil;

public class AutoStarter extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "com.orange.weihu.service.autostarter";
	public static final String TAG = "AutoStarter";
	public static final ComponentName WEIHU_SERVICE_COMPONENT = new ComponentName("com.orange.weihu", "com.orange.weihu.service.WHKeepAliveService");
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceiveIntent");
        String uid = PreferenceManagerUtil.getPreUserId(context);
        // A null id means no saved user, so the service is left stopped.
        if(uid != null){
        	Intent it = new Intent();
    		it.setComponent(WEIHU_SERVICE_COMPONENT);
    		context.startService(it);
        }
		
	}
}
