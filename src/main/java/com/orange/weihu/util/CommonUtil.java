/*
 * Gathers app-wide helpers. They show toasts, react to Weibo API error codes, download an update
 * APK to the public Downloads folder and open it with the package installer, and read the
 * installed version. They also choose an audio mode by device model and build the built-in
 * assistant friend. downloadFile, getDownloadFile and the installer helpers share one fixed file
 * name in Downloads. The download id returned by the system is stored through
 * PreferenceManagerUtil.
 */
package com.orange.weihu.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.activity.WHAuthorizeActivity;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHWeibo;
import com.weibo.net.WeiboException;

import java.io.File;

public class CommonUtil {
	private static final String TAG = "CommonUtil";
	
	/**
	 * Used as the assistant's profile_image_url, so that field holds this marker instead of a web
	 * address.
	 */
	public static final String ASSISTANT_ICON = "ASSISTANT_ICON";
	
	/**
	 * Only toastID 0 maps to a message, the network error text; any other id shows nothing.
	 */
	public static void toast(Context c, int toastID) {
		Integer textID = null;
		switch (toastID) {
		case 0: 
			textID = R.string.network_error;
			break;
		default:
			break;
		}
		
		if (textID != null) {
			Toast.makeText(c, textID, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void handleWeiboException(WeiboException e, Activity activity) {
		Logger.d(TAG, "handleWeiboException: code:" + e.getStatusCode() + " msg:" + e.getMessage());
		
		// Codes 21327 and 21332 open the authorize screen with KEY_FORCE_LOGIN set. Codes 20019
		// and 20021 show long toasts. Every other code is only logged.
		switch (e.getStatusCode()) {
		case 21327:
		case 21332:
			//需要重新授权
			Intent it = new Intent(activity, WHAuthorizeActivity.class);
			it.putExtra("KEY_FORCE_LOGIN", true);
			activity.startActivity(it);
			break;
		case 20019:
			Toast.makeText(activity, R.string.content_is_repeat, Toast.LENGTH_LONG).show();
			break;
		case 20021:
			Toast.makeText(activity, R.string.content_is_illegal, Toast.LENGTH_LONG).show();
			break;
		default:
			Logger.o(TAG, "handleWeiboException unCatch code:" + e.getStatusCode() + " msg:" + e.getMessage());
			break;
		}
	}
	
	public static void downloadFile(Context context, String url, String version) {
        Logger.d(TAG, "downloadFile url:" + url);

        // Any earlier APK at the target path is deleted first, so the new download can take the
        // same name.
        File file = getDownloadFile();
        if (file.exists())
        	file.delete();
        
        try {
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setTitle(context.getString(R.string.app_name));
	        request.setDescription(context.getString(R.string.version) + version);
			// The public Downloads directory is created if needed before it is set as the
			// destination.
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			path.mkdirs();
	        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "com.orange.weihu.apk");
	
	        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	        long id = manager.enqueue(request);
	        
	        // The id from enqueue is saved. If building or enqueueing the request throws, the
	        // error is logged and no id is saved.
	        PreferenceManagerUtil.saveDownloadId(context, id);
        } catch (Exception e) {
        	e.printStackTrace();
        	Logger.e(TAG, "downloadFile e:" + e.toString());
        }
    }
	
	/**
	 * Same directory and file name as the destination set in downloadFile.
	 */
	public static File getDownloadFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.orange.weihu.apk");
	}
	
	/**
	 * Returns false when starting the installer throws. FLAG_ACTIVITY_NEW_TASK lets this start
	 * from a non-activity context.
	 */
	public static boolean openApkFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		boolean result = false;
		try {
			context.startActivity(intent);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Builds the same installer intent as openApkFile but leaves starting it to the caller.
	 */
	public static Intent getOpenApkIntent(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		return intent;
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getVersion(Context c) {
        String verName = "";
        try {
            verName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return verName;
    }
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode(Context c) {
		int versionCode = 0;
		try {
			versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static int getAudioManagerMode() {
		// Nexus S and MB860 get MODE_IN_COMMUNICATION; every other model gets MODE_IN_CALL.
		if (Build.MODEL.equalsIgnoreCase("Nexus S") || Build.MODEL.equalsIgnoreCase("MB860")) {
			return AudioManager.MODE_IN_COMMUNICATION;
		}
		else {
			return AudioManager.MODE_IN_CALL;
		}
	}
	
	public static WHFriend createHelperWHFriend(Context context) {
		WHFriend helper = new WHFriend();
		
		// The assistant always gets uid 11111, female gender and text from string resources,
		// including a sample weibo.
		helper.uid = 11111L;
		helper.setScreenName(context.getString(R.string.assistant));
		helper.location = context.getResources().getString(R.string.helper_location);
		helper.description = context.getResources().getString(R.string.helper_description);
		helper.gender = "f";
		helper.profile_image_url = ASSISTANT_ICON;
		WHWeibo helperWeibo = new WHWeibo();
		helperWeibo.content = context.getResources().getString(R.string.helper_content);
		helper.lastWeibo = helperWeibo;
		
		return helper;
	}
}
