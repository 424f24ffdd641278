/*
 * Broadcast receiver that acts only when the incoming download id matches the one saved in
 * preferences. On a match it tries to open the downloaded APK and shows a toast if that fails.
 * Otherwise it posts an auto-cancelling notification whose tap opens the same file again. A
 * missing download id, or one belonging to another download, is ignored.
 */
package com.orange.weihu.activity;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.orange.weihu.BuildConfig;
import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.PreferenceManagerUtil;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BuildConfig.DEBUG) {
            Logger.d("tag", "DownloadReceiver onReceive action:" + intent.getAction());
        }
        // 下载完成
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // getLongExtra returns -1 when the extra is missing, so that value is rejected before it
        // is compared with the stored id.
        if (-1 != id && id == PreferenceManagerUtil.getDownloadId(context)) {
            boolean result = CommonUtil.openApkFile(context, CommonUtil.getDownloadFile());
            if (!result) {
                Toast.makeText(context, R.string.open_update_file_faild, Toast.LENGTH_LONG).show();
            } else {
                NotificationManager nfm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.icon = R.drawable.ic_launcher;
                PendingIntent contentIntent = PendingIntent.getActivity(context, 3,
                        CommonUtil.getOpenApkIntent(context,
                                CommonUtil.getDownloadFile()), 0);
                notification.setLatestEventInfo(context, context.getString(R.string.app_name),
                        context.getString(R.string.update_notification_content), contentIntent);
                // The notification id is the download id cast to int plus one; for example
                // download 41 posts notification 42, and a repeat broadcast for that download
                // replaces it.
                nfm.notify((int) id + 1, notification);
            }
        }
    }

}
