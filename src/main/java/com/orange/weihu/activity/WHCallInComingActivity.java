/*
 * Shows the incoming-call screen and ends it in one of three ways. onCreate reads the caller's uid
 * from the launch extras and looks up the friend record to show a name and picture. It saves the
 * audio mode and speakerphone state, pauses other music and loops the default ringtone. Refuse
 * stops the ringtone, declines through VoiceClient and logs the call on a background thread.
 * Accept forwards the friend and the saved audio state to WHCallingActivity. A CALL broadcast with
 * state 4 ends the call, logs it, raises the shared unread-call counter and posts a notification.
 */
package com.orange.weihu.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.util.ImageAsyncLoader;

import java.util.Date;

public class WHCallInComingActivity extends UMengActivity implements View.OnClickListener{
	private static final String TAG = "WHCallInComingActivity";
	private Button mReceive;
	private Button mRefuse;
	
	private AudioManager mManger;
	/**
	 * Both this and the audio mode below are read before the ringtone starts. On accept they are
	 * passed to WHCallingActivity, so they describe the audio setup from before this call.
	 */
	private boolean mLastSpeakerOn;
	private int mLastAudioMode;
	/**
	 * Stays null if creation fails in onCreate; stopMediaPlayer and onDestroy both check for that.
	 */
	private MediaPlayer mMediaPlayer;
    private WHFriend mCallInFriend;
    private TextView mScreenName;
    private ImageView mHeadIcon;
    /**
     * mCallInComingTiem is when the screen opened. insertWHCallLogToDB uses it as the start time
     * while startCallTiem is 0.
     */
    private long mCallInComingTiem, startCallTiem, endCallTime;
    private long mCallInUId;
    /**
     * Read from the extras and only logged in this class.
     */
    private int mState;
    private VoiceClient mClient;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.weihu_call_incoming_dialog);
		mCallInComingTiem = System.currentTimeMillis();
		//get ui control
		mScreenName = findViewById(R.id.caller_text);
		mHeadIcon = findViewById(R.id.icon);
		mReceive = findViewById(R.id.btn_positive);
		mReceive.setOnClickListener(this);
		mRefuse = findViewById(R.id.btn_negative);
		mRefuse.setOnClickListener(this);
		
		mManger = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mLastAudioMode = mManger.getMode();
		mLastSpeakerOn = mManger.isSpeakerphoneOn();
	
		mClient = VoiceClient.getInstance();
		
		Bundle bundle = getIntent().getExtras();
		// With no extras the screen still rings but shows no name or picture. mCallInUId then
		// stays 0, so a refusal logs a call for uid 0.
		if (bundle != null) {
			mState = bundle.getInt("state");
			// the first 10 characters of the remote JID are the caller's uid
			mCallInUId = Long.parseLong((bundle.getString("remoteJid").substring(0, 10)));
			Logger.d(TAG, "mState = " + mState + ",mCallInUId = " + mCallInUId);
			mCallInFriend = WHFriendDao.getFriend(WHCallInComingActivity.this, mCallInUId);
			Logger.d(TAG, "mCallInFriend = " + (mCallInFriend == null));
			if (mCallInFriend != null) {
				mScreenName.setText(mCallInFriend.getScreenName());
				// Set the default picture first, so it shows while an async load is pending or
				// when the URL is null.
				mHeadIcon.setImageResource(R.drawable.photo_default);
				// The literal marker ASSISTANT_ICON selects a bundled picture instead of a
				// download.
				if ("ASSISTANT_ICON".equals(mCallInFriend.profile_image_url)) {
					mHeadIcon.setImageResource(R.drawable.assistant);
				} else if (mCallInFriend.profile_image_url != null) {
					// The shared bitmap cache in WHMainActivity is tried first. A successful async
					// load is stored there, so later screens hit the cache.
					Bitmap result = WHMainActivity.getBitmapFromCache(mCallInFriend.profile_image_url);
			        if (result != null) {
			        	mHeadIcon.setImageBitmap(result);
			        } else {
			             ImageAsyncLoader loader = new ImageAsyncLoader(this,
			                 new ImageAsyncLoader.OnImageLoadedCallback() {
			                     public void onImageLoaded(Bitmap result) {
			                         if (result != null) {
			         					mHeadIcon.setImageBitmap(result);
			         					WHMainActivity.put(mCallInFriend.profile_image_url, result);
			                         }
			                 }
			             }, false);
			             loader.execute(new String[]{ mCallInFriend.profile_image_url });
			         }
				}
			}
		}
		try {
			// Pauses other music first so it doesn't play over the ringtone.
			stopBackgroundMusic();
			// MediaPlayer.create returns null when the ringtone can't be opened. The
			// NullPointerException from setLooping then lands in the catch, and the screen works
			// without sound.
			mMediaPlayer = MediaPlayer.create(WHCallInComingActivity.this, RingtoneManager.getActualDefaultRingtoneUri(WHCallInComingActivity.this, RingtoneManager.TYPE_RINGTONE));
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, "start MediaPlayer e:" + e.toString());
		}

        // registered once here and unregistered in onDestroy, so a pause and resume don't add it twice
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.orange.weihu.intent.action.CALL"); 
        registerReceiver(mIntentReceiver, filter);
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touch events so they don't get dispatched to the view
        // beneath this view.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume all key events so they don't get dispatched to the view
        // beneath this view.
        return true;
    }
	
	/**
	 * Listens for CALL broadcasts while this screen exists. Only state 4 is acted on; any other
	 * state is ignored.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		
		@Override
		public void  onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int state = bundle.getInt("state");
                String remoteJid = bundle.getString("remoteJid");
                switch(state) {
	                case 4:
	                	// Same teardown as Refuse, except the engine is told endCall instead of
	                	// declineCall.
	                	stopMediaPlayer();
	                	mClient.endCall();
	                	Logger.d(TAG, "receiver end call insertWHCallLogToDB()");
	                	insertWHCallLogToDB();
	                	// The uid comes from the broadcast's own JID by the same
	                	// first-ten-characters rule, not from mCallInUId.
	                	long uid = Long.parseLong((remoteJid.substring(0, 10)));
	                	// This counter is shared, and WHCallLogsActivity resets it to 0 and
	                	// cancels the notification. For example, two calls before that screen
	                	// opens give a count of 2 and a nameless title, and the notification opens
	                	// the grouped record list.
	                	Constants.UNREAD_CALL_NOTIFICATION ++;
	                	CharSequence showTitle = null;
	                	Intent in = null;
	                	CharSequence showMessage = getText(R.string.notification_call) +"("+Constants.UNREAD_CALL_NOTIFICATION+")";
	                	if (Constants.UNREAD_CALL_NOTIFICATION > 1) {
	                		showTitle = getText(R.string.notification_title);
	                		in = new Intent(WHCallInComingActivity.this, WHCallRecordGroupActivity.class);
	                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	} else {
	                		// With exactly one unread call, the caller is looked up now. Their
	                		// name goes in the title, and the notification opens their own call
	                		// log with name, uid and picture URL.
	                		WHFriend friend = WHFriendDao.getFriend(getApplicationContext(), uid);
	                		if (friend != null) {
	                			String name = friend.getScreenName();
	                			showTitle = getText(R.string.notification_title) + "(" + name + ")";
	                			in = new Intent(WHCallInComingActivity.this, WHCallLogsActivity.class);
	                            in.putExtra(Constants.WH_NICK_NAME, name);
	                            in.putExtra(Constants.WH_USER_ID, friend.uid);
	                            in.putExtra(Constants.WH_FRIEND_URL, friend.profile_image_url);
	                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                		} else {
	                			// a caller who is no friend: the notification opens the call records
	                			showTitle = getText(R.string.notification_title);
	                			in = new Intent(WHCallInComingActivity.this, WHCallRecordGroupActivity.class);
	                			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                		}
	                	}
	                	
	                	// Request code 2 with FLAG_UPDATE_CURRENT reuses one pending intent, so
	                	// its target and extras are replaced by the latest call's.
	                	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 2, in, PendingIntent.FLAG_UPDATE_CURRENT);
	                	showNotification(R.drawable.home_call_normal, getText(R.string.notification_new), showTitle, showMessage, 
	                    		contentIntent, Constants.UNREAD_CALL_NOTIFICATION, new Date(System.currentTimeMillis()));
	                	// Finishing leads to onDestroy, which releases the player and unregisters
	                	// this receiver.
	                	finish();
	                    break;
                }
			}
		}

	};
	
	/**
	 * Posts, or replaces, the single call notification under id R.string.notifi_call. Nothing is
	 * posted when the Voicemailnotificationskey preference is false, though the caller has already
	 * raised the unread counter. Vibration follows vibratekey, which defaults to on.
	 */
	public void showNotification(int iconRsId, CharSequence ticker, final CharSequence title, final CharSequence text, PendingIntent contentIntent, int number, Date formatdate) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
        Notification notif = new Notification(iconRsId, ticker, formatdate.getTime());
        notif.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean vibrate = sp.getBoolean("vibratekey", true);           
        boolean notificationsOn = sp.getBoolean("Voicemailnotificationskey", true);
        if(notificationsOn == true)
        {
	        if (vibrate == true) {
	            notif.defaults |= Notification.DEFAULT_VIBRATE;
	        }
	        String ringtone = sp.getString("ringtone1", null);
	        Logger.e(TAG, "r="+ringtone);
	        // A stored ringtone1 URI becomes the sound. A missing or empty one leaves sound null,
	        // which the check below turns into the system default sound.
	        notif.sound = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone); 
	        // The count is shown only when positive; 0 or less leaves the field untouched.
	        if(number > 0){
	        	notif.number = number;
	        }	 
	        if (notif.sound == null) {
	        	notif.defaults |= Notification.DEFAULT_SOUND; 
	        }
	        nm.notify(R.string.notifi_call, notif);
	        Logger.e(TAG, number+"--=number");
        }
    }
	
	/**
	 * Writes one call-log row on a new thread, keeping database work off the UI thread. The status
	 * is always MISSED. While startCallTiem is 0, the row starts at the ring time with duration 0.
	 * Otherwise, for example, a start of 1000 and an end of 61000 give a duration of 60000 ms.
	 */
	private void insertWHCallLogToDB() {
		new Thread(new Runnable() {
            @Override
            public void run() {
            	endCallTime = System.currentTimeMillis();
            	WHCallLog callLog = new WHCallLog();
            	callLog.uid = mCallInUId;
            	callLog.status = WHCallType.MISSED;
            	callLog.starttime = (startCallTiem == 0 ? mCallInComingTiem : startCallTiem);
            	callLog.duration = (startCallTiem == 0 ? 0 : (endCallTime - startCallTiem));
            	boolean result = WHCallLogDao.insertWHCallLog(WHCallInComingActivity.this, callLog);
            	Logger.d(TAG, "insert result = " + result);
            }
	    }).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop comes before release, and release runs only if a player was created. Unregistering
		// pairs with the registration in onCreate.
		stopMediaPlayer();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		unregisterReceiver(mIntentReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_negative:
        	stopMediaPlayer();
            // Refuse tells the voice engine to decline, then logs the call as missed before
            // closing.
            mClient.declineCall();
            Logger.d(TAG, "click button end call insertWHCallLogToDB()");
            insertWHCallLogToDB();
            finish();
			break;
        case R.id.btn_positive:
        	// Accept writes no log here. The bundle hands the friend record and the audio state
        	// saved in onCreate to the calling screen.
        	stopMediaPlayer();
            Intent intent = new Intent(this, WHCallingActivity.class);
            Bundle b = new Bundle();

            b.putBoolean("from_call_incoming_dialog", true);
            b.putParcelable("wh_incoming_friend", mCallInFriend);
            b.putBoolean("LastSpeakerOn", mLastSpeakerOn);
            b.putInt("LastAudioMode", mLastAudioMode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(b);
            // An existing calling screen is finished first, so the old one doesn't stay behind the
            // new one.
            if (WHCallingActivity.instance != null) {
				WHCallingActivity.instance.finish();
			}
            startActivity(intent);
            finish();
            break;
        default:
            break;
		}
		
	}
	
	private void stopMediaPlayer() {
		// Only a playing player is stopped; onDestroy still calls release afterwards.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	private void stopBackgroundMusic() {
		// Broadcasts the stock music service's pause command; only players listening for that
		// action respond.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		sendBroadcast(intent);
	}
}
