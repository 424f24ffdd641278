/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent. Analytics is not rebuilt: this only logs
 * what it is given and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onError(Context context) {
        Log.d(TAG, "onError " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " " + label);
    }

    public static void onEventDuration(Context context, String eventId, String label, long duration) {
        Log.d(TAG, "onEventDuration " + eventId + " " + label + " " + duration);
    }
}
