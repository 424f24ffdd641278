/*
 * Background service that keeps the voice client logged in and turns its callbacks into
 * broadcasts, activities and notifications. onCreate starts a HandlerThread that runs a logging
 * loop every 10 seconds, fetches the vibrator, and passes this service as the callback to a
 * VoiceClientEventHandler given to VoiceClient. Call states are rebroadcast under
 * CALL_INTENT_ACTION, and login states update Constants.VOICE_CLIENT_HASLOGIN and go out under
 * XMPP_INTENT_ACTION. Chat messages are stored through WHMessageLogDao and shown as a
 * notification. Presence updates write friend availability and refresh WHMainActivity. onDestroy
 * logs out and destroys the client on a separate thread.
 */
package com.orange.weihu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.orange.weihu.R;
import com.orange.weihu.activity.WHCallInComingActivity;
import com.orange.weihu.activity.WHCallingActivity;
import com.orange.weihu.activity.WHMainActivity;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHMessageLog;
import com.orange.weihu.data.WHMessageLogDao;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.jni.VoiceClientEventCallback;
import com.orange.weihu.jni.VoiceClientEventHandler;
import com.orange.weihu.net.AndroidSystemService;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class WHKeepAliveService extends Service implements VoiceClientEventCallback{
	
	 /**
	  * Static, and replaced by initClient each time the service is created.
	  */
	 public static VoiceClientEventHandler mClientEventHandler;
     public static final String XMPP_INTENT_ACTION = "com.orange.weihu.intent.action.XMPP";
     public static final String MSG_INTENT_ACTION = "com.orange.weihu.intent.action.MSG";
     public static final String CALL_INTENT_ACTION = "com.orange.weihu.intent.action.CALL";
     private VoiceClient mClient;
     /**
      * State codes from handleXmppEngineStateChanged; any other code is broadcast without touching
      * the login flag.
      */
     private static final int LOGED_OUT = 0;
     private static final int LOGED_SUCCESS = 1;
     private static final String TAG = "WHKeepAliveService";
     /**
      * Static, set in initVibration; started on an incoming call and cancelled on answer or
      * reject.
      */
     private static Vibrator mVibrator;
     
     // Interval between keep-alive checks.
     private static final int KEEPALIVE_INTERVAL = 10 * 1000;
 	
 	/**
 	 * Bound to mHandlerThread's looper, so the keep-alive loop runs off the main thread.
 	 */
 	private Handler mHandler;
    private HandlerThread mHandlerThread;
    
	public static void start(Context context) {
        Intent intent = new Intent(context, WHKeepAliveService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, WHKeepAliveService.class);
        context.stopService(intent);
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Logger.i(TAG, "Start keep alive loop, every " + KEEPALIVE_INTERVAL / 1000
                   + "s server status will be checked. ");
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        // The thread must be started before getLooper, or no looper exists to bind the Handler to.
        mHandler = new Handler(mHandlerThread.getLooper());
        mHandler.post(mKeepAliveWorker);
        
        initVibration();
        initClient();
        
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		Logger.e(TAG, "whkeepAliveService is run onDestroy");
		// Quitting the looper drops the pending keep-alive post, which ends the loop.
		mHandlerThread.quit();
		stopForeground(true);
        AndroidSystemService.getInstance().shutdown();
        super.onDestroy();
        if(mClient != null){
            // logout and destroy run on a new thread so onDestroy does not block the main thread
            // on them.
            new Thread(new Runnable(){
                public void run(){
                    mClient.logout();
                    mClient.destroy();
                }
            }
            ).start();
        }     
    }
	
	private void initVibration() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }
	
	private void initClient(){
        mClientEventHandler = new VoiceClientEventHandler(this);
        mClient = VoiceClient.getInstance();
        mClient.setHandler(mClientEventHandler);
        Logger.d(TAG, "VOICE_CLIENT_HASLOGIN="+Constants.VOICE_CLIENT_HASLOGIN);
        // Login happens only while the flag is false, and handleXmppEngineStateChanged sets it
        // true on success; without a stored uid nothing is logged in.
        if(Constants.VOICE_CLIENT_HASLOGIN==false){
	        String uid = PreferenceManagerUtil.getUID(this);
	        Logger.d(TAG, "Service uid="+uid);
	        if(uid != null)
	        	mClient.login(uid);
        }
        
	}
	
	private Runnable mKeepAliveWorker = new Runnable(){

        @Override
        public void run() {
            Logger.i(TAG, "Check server status on "
                    + SystemClock.uptimeMillis()/1000 + "s");
            // Reposting itself means the single post in onCreate keeps the loop going every 10
            // seconds until the thread quits.
            mHandler.postDelayed(this, KEEPALIVE_INTERVAL);
        }        
    };
		
      
	@Override
	public void handleCallStateChanged(int state, String remoteJid) {
		// Codes handled, judging by the logs: 0 calling, 5 incoming, 1 answered, 2 rejected, 4
		// terminated by the remote side; any other code, such as 3, is ignored. Only code 5 skips
		// the CALL_INTENT_ACTION broadcast and opens WHCallInComingActivity instead.
		switch(state){
        case 0: {
            Logger.e(TAG,
                    "CALL_CALLING state" + state + ",remoteJid=" + remoteJid);
            changeStatus(state,remoteJid);
            break;
        }
        case 5: {
            Logger.e(TAG, "CALL_INCOMING state" + state + ",remoteJid=" + remoteJid);
            Intent intent=new Intent(getApplicationContext(),WHCallInComingActivity.class);
            Bundle b=new Bundle();
            b.putInt("state", state);
            b.putString("remoteJid", remoteJid);
            intent.putExtras(b); 
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
            // context such as this service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            // Vibrates for 300 ms; codes 1 and 2 cancel it.
            mVibrator.vibrate(300);
            break;
        }
	    
        case 1: {
            Logger.e(TAG,
                    "CALL_ANSWERED state" + state + ",remoteJid" + remoteJid);
            mVibrator.cancel();
            changeStatus(state,remoteJid);
            break;
        }
        case 2: {
            Logger.e(TAG,
                    "CALL_REJECTED state" + state + ",remoteJid" + remoteJid);
            mVibrator.cancel();
            changeStatus(state,remoteJid);
            break;
        }
        case 4: {
            Logger.e(TAG,
                    "CALL_RECIVEDTERMINATE state" + state+",remoteJid=" + remoteJid);
            // The local call is ended before listeners are told the remote side terminated.
            mClient.endCall();
            changeStatus(state,remoteJid);
            break;
        }
        }
		
	}

	@Override
	public void handleXmppEngineStateChanged(int state, String message) {
		Logger.e(TAG, "lOGIN BACK handleXmppEngineStateChanged state="+state +",message="+message);
	    if(state == LOGED_SUCCESS){
	    	Constants.VOICE_CLIENT_HASLOGIN = true;
	        Logger.e(TAG, "lOGIN BACK handleXmppEngineStateChanged state login success");
	    }else if(state == LOGED_OUT){
	    	Constants.VOICE_CLIENT_HASLOGIN = false;
	        Logger.e(TAG, "lOGIN BACK handleXmppEngineStateChanged state login fails");
	    }
	    
	    // Broadcast for every state code, including ones that changed no flag.
	    Intent intent = new Intent(XMPP_INTENT_ACTION);
        Bundle b = new Bundle();
        b.putInt("state", state);
        b.putString("message", message);
        intent.putExtras(b); 
        sendBroadcast(intent);      
	}
	
	private void changeStatus(int state , String remoteJid){
        Intent i=new Intent(CALL_INTENT_ACTION);
        i.putExtra("state", state);
        i.putExtra("remoteJid", remoteJid);
        sendBroadcast(i);
    }
        

	@Override
	public void handleXmppError(int error) {
		Logger.e(TAG, "error code " + error);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handleChatMessage(String username, String message) {
        Logger.e(TAG, "handleChatMessage  username:" + username + " message:" + message);
        // The first ten characters are taken as the sender uid; for example "1234567890@host"
        // gives 1234567890. Shorter or non-numeric names are dropped without storing anything.
        if (username == null || username.length() < 10) {
            Logger.e(TAG, "handleChatMessage invalid username:" + username);
            return;
        }
        long senderUid;
        try {
            senderUid = Long.parseLong(username.substring(0, 10));
        } catch (NumberFormatException e) {
            Logger.e(TAG, "handleChatMessage invalid username:" + username);
            return;
        }
        WHMessageLog messageLog = new WHMessageLog();
        messageLog.uid = senderUid;
        messageLog.message = message;
        messageLog.time = System.currentTimeMillis();
        messageLog.setIsSend(false);
        WHMessageLogDao.insertWHMessageLog(this, messageLog);
        // This running count picks the notification form below and is shown as the notification
        // number.
        Constants.UNREAD_MSG_NOTIFICATION++;
        String friendName = null;
        Intent mIntent = new Intent(this, WHMainActivity.class);
        CharSequence contentText = getText(R.string.notification_message) + "(" + Constants.UNREAD_MSG_NOTIFICATION + ")";
        
        CharSequence contentTitle = null;
        //只有一条信息，直接显示信息
        if (Constants.UNREAD_MSG_NOTIFICATION > 1) {
            contentTitle = getText(R.string.notification_title);
            mIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 1);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            contentText = message;
            WHFriend fromFriend = WHFriendDao.getFriend(getApplicationContext(), messageLog.uid);
            if (fromFriend != null) 
            	friendName = fromFriend.getScreenName();      
            mIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 2);
            contentTitle = getText(R.string.notification_title) + "(" + friendName + ")";
            mIntent.putExtra("user_name", friendName);
            mIntent.putExtra("user_id", messageLog.uid);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        }
        // A fixed request code with FLAG_UPDATE_CURRENT makes each new notification overwrite the
        // extras of the existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(R.drawable.home_message_normal,
                getText(R.string.notification_new), contentTitle,
                contentText, contentIntent, Constants.UNREAD_MSG_NOTIFICATION,new Date(System.currentTimeMillis()));
        
        // 发送新消息广播
		Intent i = new Intent("ACTION_MESSAGE");
		i.putExtra("EXTRA_MESSAGE", messageLog);
		// Only receivers holding Constants.PERMISSION_MESSAGE get this broadcast.
		sendBroadcast(i, Constants.PERMISSION_MESSAGE);
		// Analytics event labelled with the sender uid and the logged-in uid, joined by an
		// underscore.
		MobclickAgent.onEvent(this, "accept_msg", messageLog.uid + "_"+ PreferenceManagerUtil.getUID(this));
	}
	
	/**
	 * Posts under the fixed id R.string.notifi_msg, so each call replaces the previous
	 * notification; nothing is shown when Voicemailnotificationskey is false.
	 */
	public void showNotification(int icon, CharSequence tickerText,
	            CharSequence contentTitle, CharSequence contentText,
	            PendingIntent intent, int number,Date formatdate) {
	    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notif = new Notification(icon, tickerText,formatdate.getTime());
	    notif.setLatestEventInfo(getApplicationContext(), contentTitle, contentText,intent);
	    
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    // Both switches default to true when never set.
	    boolean vibrate = sp.getBoolean("vibratekey", true);
	    boolean notificationsOn=sp.getBoolean("Voicemailnotificationskey", true);
	    if(notificationsOn){
		    if (vibrate) {
		    	notif.defaults |= Notification.DEFAULT_VIBRATE; 
		    }
		    
		    String ringtone=sp.getString("ringtone1", null);
		    
		    Logger.e(TAG, "r="+ringtone);
		    notif.sound = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
	
		    // Only a positive count is shown on the notification.
		    if(number >0)
		    	notif.number = number;
		    // The default sound plays only when no ringtone is chosen, since it overrides sound.
		    if (notif.sound == null)
		        notif.defaults |= Notification.DEFAULT_SOUND;
	        nm.notify(R.string.notifi_msg, notif);
		    Logger.e(TAG, number+"--=number");
	    }
	    
	}
	
	
	@Override
	public void handlePresenceStateChanged(int state, String friendJid) {

		Logger.i(TAG, "hear from:" + friendJid);
        // Jids look like "uid@domain"; for example "1234567890@host" yields from "1234567890". A
        // null jid, a missing '@' or a non-numeric prefix is logged and ignored.
        int atIndex = friendJid == null ? -1 : friendJid.indexOf('@');
        if (atIndex < 0) {
            Logger.e(TAG, "Invalid friend jid:" + friendJid);
            return;
        }
        String from = friendJid.substring(0, atIndex);
        long fromUid;
        try {
            fromUid = Long.parseLong(from);
        } catch (NumberFormatException e) {
            Logger.e(TAG, "Invalid friend jid:" + friendJid);
            return;
        }
        boolean hasGetData = false;
        // 0 marks the friend available and 1 unavailable; going offline also ends the call if that
        // friend is the current calling uid.
        if (state == 0) {
            Logger.i(TAG, "FRIEND_ONLINE from:" + from);
            hasGetData = true;
            WHFriendDao.updateFriendItem(getApplicationContext(),
                    fromUid, "available");
        } else if (1 == state) {
            Logger.i(TAG, "FRIEND_OFFLINE from:" + from);
            if (from.equals(WHCallingActivity.mCallingUid)) {
                mClient.endCall();
            }
            hasGetData = true;
            WHFriendDao.updateFriendItem(getApplicationContext(),
                    fromUid, "unavailable");
        } else {
            Logger.e(TAG, "Unknown friend status!!");
        }
        
        // The main screen's friend list is refreshed only when its static instance exists.
        if (hasGetData) {
            if (WHMainActivity.instance != null) {
            	Logger.d(TAG, "initFiendsData = ");
            	WHMainActivity.instance.initFriendsData(false, 0);
            }
        }	
    }

}
