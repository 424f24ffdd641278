/*
 * Holds the app's shared string keys, database table names, preference keys, notification ids,
 * numeric codes and size and time limits as static fields. Most are final constants, but several
 * are plain static fields (the two app credentials, login and unread counters, the last network
 * value and the WH_ keys), so they act as process-wide mutable state that any code can reassign
 * and every reader sees.
 */
package com.orange.weihu.common;

public class Constants {
	public static final String APP_DIR = "weihu";
	public static final String CACHE_DIR = "cache";

	public final static String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public final static String ACTION_MESSAGE = "ACTION_MESSAGE";
	public final static String PERMISSION_MESSAGE = "com.orange.weihu.permission.MESSAGE";
	public final static String EXTRA_UID = "EXTRA_UID";
	public final static String EXTRA_NAME = "EXTRA_NAME";
	/**
	 * Unlike most fields here, SINA_KEY and SINA_SECRET are not final, so any code can replace
	 * them at run time and later readers get the replaced value.
	 */
	public static String SINA_KEY = "YOUR_SINA_APP_KEY";
	public static String SINA_SECRET = "YOUR_SINA_APP_SECRET";
	/**
	 * These three names match the parameter names of an OAuth 2.0 token response (access_token,
	 * expires_in, uid).
	 */
	public static final String WB_ACCESS_TOKEN = "access_token";
	public static final String WB_EXPIRES_IN = "expires_in";
	public static final String WB_UID = "uid";
	/**
	 * The four ids are distinct; Android's NotificationManager replaces a posted notification that
	 * has the same id and tag, so two kinds sharing an id would overwrite each other.
	 */
	public static final int NOTIFICATION_ID_MAIN = 0;
	public static final int NOTIFICATION_ID_MESSAGE = 1;
	public static final int NOTIFICATION_ID_CALL = 2;
	public static final int NOTIFICATION_ID_DOWNLOAD = 3;

	public static final String CLICKED_WEIBO_ID = "CLICKED_WEIBO_ID";
	public static final int MAX_WEIBO_SIZE = 140;
	/**
	 * Two independent code sets share numeric values: call kinds use 0 to 2 and user states use 0
	 * to 2 as well, so a bare 1 means CALL_IN or OFF_LINE depending on which set the caller reads.
	 */
	public static final int MISS_CALL = 0;
	public static final int CALL_IN = 1;
	public static final int CALL_OUT = 2;
	public static final int OFF_LINE = 1;
	public static final int ON_LINE = 2;
	public static final int UN_INSTALL = 0;

	public static final String WH_INCOMING_DIALOG = "from_call_incoming_dialog";
	public static final String WH_INCOMING_FRIEDN = "wh_incoming_friend";
	public static final String WH_REGISTER_STATUS = "status";
	public static final String EVENT_ACCEPT_CALL = "accept_call";
	public static final String EVENT_ACCEPT_MSG = "accept_msg";
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String TO_USER_JID = "call_to_user";

	/**
	 * Mutable process-wide flag that starts false; nothing in this class changes it.
	 */
	public static boolean VOICE_CLIENT_HASLOGIN = false;
	public static final long CALLING_OUT_TIMEOUT = 10000;

	/**
	 * Unlike the keys above, these WH_ keys are not final and can be reassigned at run time.
	 */
	public static String WH_BECALLED_NAME = "wh_becalled_name";
	public static String WH_NICK_NAME = "wh_nick_name";
	public static String WH_USER_ID = "wh_user_id";
	public static String WH_FRIEND_URL = "wh_friend_id";
	public static String WH_STATE = "wh_state";
	public static String WH_VERIFIED = "wh_verified";
	// Tables
	public static final String TABLE_CALL_LOG = "wh_call_logs";
	/**
	 * TABLE_CALL_LOG, TABLE_FRIENDS, TABLE_MESSAGE_LOG and TABLE_WEIBOS share the wh_ prefix;
	 * renaming any of them changes which table the code reads and writes.
	 */
	public static final String TABLE_FRIENDS = "wh_friends";
	public static final String TABLE_MESSAGE_LOG = "wh_message_logs";
	public static final String TABLE_WEIBOS = "wh_weibos";
	// Preferences
	public static final String IF_WIFI_UPDATE_OPEN = "wifi_update_open";
	/**
	 * Preference key names are stored as written; renaming one makes previously saved values
	 * unreachable under the new key.
	 */
	public static final String PREF_FIRST_TIME_GET_USERSTATES = "PREF_FIRST_TIME_GET_USERSTATES";
	public static final String PREF_GOT_FRIENDS = "PREF_GOT_FRIENDS";
	public static final String PREF_ICON_URL = "PREF_ICON_URL";
	public static final String PREF_LAST_DELETE_TIME = "PREF_LAST_DELETE_TIME";
	public static final String PREF_LAST_INVITE_FRIENDS = "PREF_LAST_INVITE_FRIENDS";
	public static final String PREF_LAST_UPDATE_TIME = "PREF_LAST_UPDATE_TIME";
	public static final String PREF_MAX_WEIBO_ID = "PREF_MAX_WEIBO_ID";
	public static final String PREF_NO_SDCARD_NO_PROMPT = "PREF_NO_SDCARD_NO_PROMPT";
	public static final String PREF_SCREEN_NAME = "PREF_SCREEN_NAME";
	public static final String PREF_SINCE_ID = "PREF_SINCE_ID";
	public static final String PREF_VERIFIED = "PREF_VERIFIED";
	public static final String PREF_DOWNLOAD_ID = "PREF_DOWNLOAD_ID";
	public static final String CALL_LOG_GROUP_LIST = "call_log_GROUP_list";
	public static final String FRIEND_LIST = "friend_list";
	// Time intervals/parameters
	public static final int CONNECTION_READ_TIMEOUT = 1000 * 120;
	/**
	 * 1000 * 20 = 20000 for connecting, against 1000 * 120 = 120000 for reading just above.
	 */
	public static final int CONNECTION_TIMEOUT = 1000 * 20;
	public static final int DEFAULT_WEIBO_COUNT = 200;
	public static final String WEIBO_OLD_UPDATE_COUNT = "weibo_old_update_count";
	public static final String WEIBO_UPDATE_COUNT = "weibo_update_count";
	/**
	 * These four fields are mutable process-wide state: two counters starting at 0, a flag
	 * starting false, and a network value starting null.
	 */
	public static boolean WEIBO_UPDATE_COUNT_CHANGE = false;
	public static int UNREAD_MSG_NOTIFICATION = 0;
	public static int UNREAD_CALL_NOTIFICATION = 0;
	public static String PRE_NETWORK = null;
	/**
	 * Three count steps of 100, 200 and 300, beside DEFAULT_WEIBO_COUNT of 200.
	 */
	public static final int UPDATE_WEIBO_COUNT1 = 100;
	public static final int UPDATE_WEIBO_COUNT2 = 200;
	public static final int UPDATE_WEIBO_COUNT3 = 300;
	public static final int WEIBO_PAGE_SIZE = 10;
	public static final int FRIEND_PAGE_SIZE = 10;
	// Other data
	public static final int TOAST_NET_DISABLE = 0;

}
