/*
 * Stores and reads app state as key-value pairs in the context's default SharedPreferences. This
 * state covers the Weibo token, expiry and uid, a registration flag, update and download
 * bookkeeping, a cached user profile and fetch counters. Each setter opens an editor, puts its
 * values and commits synchronously. Most getters read one key with a fixed default, which callers
 * see until the matching setter has run. The class holds no state of its own, so a setter and its
 * getter agree only through their shared key string.
 */
package com.orange.weihu.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.orange.weihu.common.Logger;

// 保存用户信息
public class PreferenceManagerUtil {
    /**
     * Only the log line in storeWeiboAccessInfo uses this tag.
     */
    private static final String TAG = "TokenStoreUtil";

    /**
     * All three keys go into one editor, so a single commit stores them together. The expiry is
     * kept as the string it arrives as, and the log line includes expiry and uid but not the
     * token.
     */
    public static void storeWeiboAccessInfo(Context context, String token,
            String expires_in, String uid) {
        Logger.d(TAG, "storeWeiboAccessInfo expires_in:"
                + expires_in + "uid:" + uid);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("access_token", token)
                .putString("expires_in", expires_in).putString("uid", uid)
                .commit();
    }

    public static String getAccessToken(Context context) {
        // Returns null when no token is stored, for example before storeWeiboAccessInfo or after
        // clearWeiboInfo.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "access_token", null);
    }

    public static String getUID(Context context) {
        // Returns null until storeWeiboAccessInfo runs; clearWeiboInfo does not remove this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "uid", null);
    }

    public static String getExpiresIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "expires_in", null);
    }

    public static void clearWeiboInfo(Context context) {
        // Removes only the token and expiry keys, so getUID still returns the last stored uid
        // after this call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("access_token").remove("expires_in").commit();
    }

    public static void storeRegisterStatus(Context context, Boolean status) {
        // The Boolean is unboxed for putBoolean, so a null status throws NullPointerException
        // before anything is committed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("status", status).commit();
    }

    public static boolean getRegisterStatus(Context context) {
        // Returns false until storeRegisterStatus has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "status", false);
    }

    /**
     * Gets the not prompt for no SDCard flag.
     * 
     * @return whether ignore no SDCard backup.
     */
    public static boolean getNoSdcardNoPrompt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "PREF_NO_SDCARD_NO_PROMPT", false);
    }

    /**
     * Sets the not prompt for no SDCard flag.
     * 
     * @param willPrompt whether ignore no SDCard backup.
     */
    public static void setNoSdcardNoPrompt(Context context, boolean willPrompt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("PREF_NO_SDCARD_NO_PROMPT", willPrompt)
                .commit();
    }

    public static String getLastInviteFriends(Context context) {
        // Returns null until setLastInviteFriends has run.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PREF_LAST_INVITE_FRIENDS", null);
    }

    public static void setLastInviteFriends(Context context, String lastInviteFriends) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_LAST_INVITE_FRIENDS", lastInviteFriends).commit();
    }

    public static void saveDownloadId(Context context, long id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("PREF_DOWNLOAD_ID", id).commit();
    }

    public static long getDownloadId(Context context) {
        // A result of -1 means no download id has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                "PREF_DOWNLOAD_ID", -1);
    }

    public static void setLastCheckUpdateTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("PREF_LAST_UPDATE_TIME", time).commit();
    }

    public static long getLastCheckUpdateTime(Context context) {
        // A result of -1 means no check time has been saved, whereas getLastDeleteTime falls back
        // to 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                "PREF_LAST_UPDATE_TIME", -1);
    }

    public static void saveUserInfo(Context context, String screenName, String iconUrl, boolean verified) {
        // Name, icon and verified flag are committed together; the flag is stored as a boolean,
        // not a string.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_SCREEN_NAME", screenName)
                .putString("PREF_ICON_URL", iconUrl)
                .putBoolean("PREF_VERIFIED", verified)
                .commit();
    }

    /**
     * Returns {screenName, iconUrl, verified} in that order, and each entry comes from a separate
     * read of the preferences. For example, after saveUserInfo(ctx, "a", "u", true) it returns
     * {"a", "u", "true"}; with nothing saved it returns {null, null, "false"}.
     */
    public static String[] getUserInfo(Context context) {
        String screenName = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PREF_SCREEN_NAME", null);
        String iconUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PREF_ICON_URL", null);
        // Concatenating the boolean with "" turns it into "true" or "false".
        String verified = (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "PREF_VERIFIED", false))+ "";
        return new String[] {screenName, iconUrl, verified};
    }

    public static void savePreUserId(Context context, String preUserId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PRE_USER_ID", preUserId).commit();
    }

    public static String getPreUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PRE_USER_ID", null);
    }

    public static long getLastDeleteTime(Context context) {
        // Returns 0 when no delete time has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                "PREF_LAST_DELETE_TIME", 0);
    }

    public static void setLastDeleteTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("PREF_LAST_DELETE_TIME", time).commit();
    }
    public static void setHasBeanInseartHelperToDB(Context context, boolean hasBeanInseart){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("HAVE_BEAN_INSEART", hasBeanInseart).commit();
    }
    public static boolean getHasBeanInseartHelperToDB(Context context){
        // Returns false until setHasBeanInseartHelperToDB stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "HAVE_BEAN_INSEART", false);
    }
    public static long getSinceID(Context context){
        // Returns 0 when no since id has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("PREF_SINCE_ID", 0);
    }
    public static void setSinceID(Context context,long SinceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("PREF_SINCE_ID", SinceId).commit();
    }
    public static boolean isWiFiUpdateOpen(Context context){
        
        // Defaults to true, so the Wi-Fi update option counts as on until it is set to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_update_open", true);
    
    }
    public static void setWiFiUpdateOpen(Context context,Boolean open_update){
        // A null Boolean throws NullPointerException when it is unboxed for putBoolean.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("wifi_update_open", open_update).commit();
    }
 
    public static int getWeiboUpdateCount(Context context){       
        // Returns 200 until setWeiboUpdateCount stores another value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("weibo_update_count",200);    
    }
    public static void setWeiboUpdateCount(Context context,int counts){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt("weibo_update_count",counts).commit();
        
    }
    public static int getOldWeiboUpdateCount(Context context){
 
        // This key is kept apart from weibo_update_count; both default to 200 and change
        // independently.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("weibo_old_update_count",200);
 
    }
    public static void setOldWeiboUpdateCount(Context context,int counts){
         PreferenceManager.getDefaultSharedPreferences(context).edit()
                 .putInt("weibo_old_update_count",counts).commit();
    
    }
    
}
