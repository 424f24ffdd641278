/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent. update() reads the update descriptor of
 * the stand-in server (system property "stubs.server", by default http://127.0.0.1:9090/,
 * path update/newest.json) on a background thread, compares its version with the app's
 * versionName and answers the listener on the main thread. It never pops anything up itself.
 */
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";

    /**
     * Neither this flag nor sUpdateAutoPopup is read anywhere in this stub. The Umeng SDK uses
     * them to limit update checks to Wi-Fi and to show its own update dialog.
     */
    private static boolean sUpdateOnlyWifi = true;
    private static boolean sUpdateAutoPopup = true;
    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    /** Checks for a newer version; the listener set by then hears the answer. */
    public static void update(Context context) {
        final String current;
        try {
            current = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("UmengUpdateAgent") {
            @Override
            public void run() {
                int status;
                UpdateResponse response = null;
                try {
                    String server = System.getProperty("stubs.server", "http://" + System.getProperty("weihu.host", "127.0.0.1") + ":9090/");
                    JSONObject json = new JSONObject(read(new URL(server + "update/newest.json")
                            .openStream()));
                    response = new UpdateResponse();
                    response.version = json.getString("version");
                    response.path = json.getString("path");
                    response.updateLog = json.getString("update_log");
                    status = isNewer(response.version, current) ? 0 : 1;
                } catch (Exception e) {
                    Log.d(TAG, "update check failed: " + e);
                    status = 3;
                    response = null;
                }
                final int updateStatus = status;
                final UpdateResponse updateInfo = response;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sListener != null) {
                            sListener.onUpdateReturned(updateStatus, updateInfo);
                        }
                    }
                });
            }
        }.start();
    }

    /** Compares dotted version names number by number. */
    private static boolean isNewer(String version, String current) {
        String[] a = version.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
