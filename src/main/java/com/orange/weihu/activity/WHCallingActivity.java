/*
 * Runs the screen for one voice call through the shared VoiceClient, either placing an outgoing
 * call or accepting an incoming one, depending on the extras it is started with. Call progress
 * arrives as broadcasts. A call-state receiver updates the status text, stops the ringback tone
 * and writes a call-log row, and a login receiver places a pending outgoing call once the client
 * has logged in. Audio mode, speakerphone and music volume are switched for the call while the
 * screen is resumed and are put back in onPause. Hang-up, rejection and remote termination share
 * one flag, so the log is written at most once.
 */
package com.orange.weihu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.util.AlertDialogManager;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.ImageAsyncLoader;
import com.orange.weihu.util.ImageAsyncLoader.OnImageLoadedCallback;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.umeng.analytics.MobclickAgent;

public class WHCallingActivity extends UMengActivity implements OnClickListener {
    /**
     * Login broadcast state meaning logged out. Any other state lets a pending outgoing call be
     * placed.
     */
    private static final int LOGED_OUT = 0;
    private static final String TAG = "WHCallingActivity";

    /**
     * Static so the login receiver can still dial this target after the client finishes logging
     * in. It is only set for outgoing calls.
     */
    private static String to_user_jid;
    private static String from_user_jid;

    private Bundle mBundle;
    private AudioManager mManger;
    private TextView mtvFriend;
    private TextView mtvCallingStatus;
    private ImageView mivIcon;
    private LinearLayout mllCall;
    /**
     * String uid of the other party, set in either branch of onCreate and cleared in onDestroy. It
     * can be read from outside through the class while this screen exists.
     */
    public static String mCallingUid;

    // Loud
    private View mivLoud;
    private View mtvLoud;
    private View mllLoud;

    // silence
    private View mivSilence;
    private View mtvSilence;
    private View mllSilence;

    private ImageView mivPoweroff;

    /**
     * Audio settings restored in onPause. They come from the extras when given, otherwise from the
     * AudioManager state at creation.
     */
    private int mAudioMode;
    private boolean mSpeakerOn;
    private VoiceClient mClient;

    /**
     * Time the call was connected, either when it is accepted locally or when the connected
     * broadcast arrives. It stays 0 for an outgoing call that never connects, and
     * insertWHCallLogToDB then logs zero duration.
     */
    private long startCallTiem;
    private long endCallTime;
    private WHFriend mCallInComingFriend;
    private MediaPlayer mMediaPlayer;
    private SensorManager mSensorManager;
    /**
     * Stays -1 for incoming calls; only the outgoing branch reads a target uid into it.
     */
    private long mCall_uid = -1;
    private boolean isFromCallIncomingDialog = false;
    /**
     * Guards against writing a second log row when hang-up and a remote end or rejection both
     * happen.
     */
    private boolean isCallLogHaveBeenSaveToDB = false;
    private boolean isLoudSpeakerOn = false;
    private boolean isCallMute = false;
    public static WHCallingActivity instance;
    private String mCallingName;
    /**
     * Time the outgoing call request was sent. It is used as the logged start time when
     * startCallTiem is still 0.
     */
    private long mBeginCallingTime;
    private static String profile_image_url;
    /**
     * Music volume before the call, put back in onPause.
     */
    private int mInitVolume;
    /**
     * True after state 0 or 1 and false after state 2 or 4. It decides whether Back asks for
     * confirmation before hanging up.
     */
    private boolean isInTalking = false;
    /**
     * Once set, later call-state broadcasts are ignored, so a closing screen does not update views
     * or log again.
     */
    private boolean mHandsup = false;
    /**
     * Last volume chosen with the volume keys and reapplied in onResume. 0 means none was chosen,
     * so the volume is left as it is.
     */
    private int mCurrentVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.weihu_calling);
        instance = this;

        mBundle = getIntent().getExtras();

        initView();

        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        mManger = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // -99 marks that no previous mode was handed over. Only then are the current mode and
        // speaker state captured as the ones to restore.
        mAudioMode = mBundle.getInt("LastAudioMode", -99);
        if (mAudioMode == -99) {
        	mAudioMode = mManger.getMode();
        	mSpeakerOn = mManger.isSpeakerphoneOn();
        } else {
        	mSpeakerOn = mBundle.getBoolean("LastSpeakerOn");
		}

        // Captured before the call changes anything, so onPause can put the user's music volume
        // back.
        mInitVolume = mManger.getStreamVolume(AudioManager.STREAM_MUSIC);
        mClient = VoiceClient.getInstance();
        if (mBundle != null) {
            isFromCallIncomingDialog = mBundle.getBoolean("from_call_incoming_dialog");
            // Incoming calls are accepted right away. There is no ringing stage on this screen.
            if (isFromCallIncomingDialog) {

                mCallInComingFriend = mBundle.getParcelable("wh_incoming_friend");
                if (mCallInComingFriend != null) {
                    profile_image_url = mCallInComingFriend.profile_image_url;
                    mtvFriend.setText(mCallInComingFriend.getScreenName());
                    mCallingUid = mCallInComingFriend.uid + "";
                }
                acceptCalling();
            } else {
                mCall_uid = mBundle.getLong("call_to_user");
                mCallingName = mBundle.getString(Constants.WH_BECALLED_NAME);
                profile_image_url = mBundle.getString(Constants.WH_FRIEND_URL);
                mtvFriend.setText(mCallingName);
                
                to_user_jid = String.valueOf(mCall_uid);
                // The own UID is needed in case the client is not logged in yet and startCalling
                // has to log in first.
                from_user_jid = PreferenceManagerUtil.getUID(this);
                Logger.d(TAG, "to_user_jid = " + to_user_jid + ",from_user_jid=" + from_user_jid);
                startCalling();
                stopBackgroundMusic();
                mCallingUid = to_user_jid;
            }
        }
        // Runs after both branches so profile_image_url is already set for either direction.
        loaderHeadIcon();
        // 注册广播接受者
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.orange.weihu.intent.action.CALL");
        // Both receivers stay registered for the whole lifetime of the activity and are removed in
        // onDestroy.
        this.registerReceiver(mCallingStateReceiver, filter);

        IntentFilter filterlogin = new IntentFilter();
        filterlogin.addAction("com.orange.weihu.intent.action.XMPP");
        this.registerReceiver(mLoginStateReceiver, filterlogin);
    }

    /**
     * Both speaker modes set the same audio mode and differ only in the speakerphone flag. The
     * selected state of the row shows which one is active.
     */
    private void setLoudSpeakerMode() {
        isLoudSpeakerOn = true;
        mManger.setMode(CommonUtil.getAudioManagerMode());
        mManger.setSpeakerphoneOn(true);
        mllLoud.setSelected(true);
    }

    private void setEarphoneMode() {
        isLoudSpeakerOn = false;
        mManger.setMode(CommonUtil.getAudioManagerMode());
        mManger.setSpeakerphoneOn(false);
        mllLoud.setSelected(false);
    }

    /**
     * Shows the placeholder first, then the built-in assistant image for the marker string.
     * Otherwise it uses the bitmap cached in WHMainActivity, or loads it in the background and
     * adds it to that cache. A failed load leaves the placeholder.
     */
    private void loaderHeadIcon() {// 头像
        mivIcon.setImageResource(R.drawable.photo_default);

        if (profile_image_url != null) {
            if ("ASSISTANT_ICON".equals(profile_image_url)) {
                mivIcon.setImageResource(R.drawable.assistant);
            } else {
                Bitmap bitmap = WHMainActivity.getBitmapFromCache(profile_image_url);
                if (bitmap != null) {
                	mivIcon.setImageBitmap(bitmap);
                } else {
                    ImageAsyncLoader mLoader = new ImageAsyncLoader(this, new OnImageLoadedCallback() {

                        @Override
                        public void onImageLoaded(Bitmap result) {
                            if (result != null) {
                            	mivIcon.setImageBitmap(result);
                                WHMainActivity.put(profile_image_url, result);
                            }
                        }
                    }, false);
                    mLoader.execute(profile_image_url);
                }
            }
        }
    }

    private void initView() {
        mllCall = findViewById(R.id.llCall);
        mivPoweroff = findViewById(R.id.ivPoweroff);
        mtvCallingStatus = findViewById(R.id.tvCallingStatus);

        findViewById(R.id.btnHandup).setOnClickListener(this);

        mivLoud = findViewById(R.id.ivLoud);
        mtvLoud = findViewById(R.id.tvLoud);
        mllLoud = findViewById(R.id.llLoud);
        mllLoud.setOnClickListener(this);

        mivSilence = findViewById(R.id.ivSilence);
        mtvSilence = findViewById(R.id.tvSilence);
        mllSilence = findViewById(R.id.llSilence);
        mllSilence.setOnClickListener(this);

        mtvFriend = findViewById(R.id.tvFriend);

        mivIcon = findViewById(R.id.icon);
    }

    private void enableLoud(boolean enable) {
        mivLoud.setEnabled(enable);
        mtvLoud.setEnabled(enable);
        mllLoud.setEnabled(enable);
    }

    /**
     * Mute stays disabled during an outgoing call until the connected state arrives.
     */
    private void enableSilence(boolean enable) {
        mivSilence.setEnabled(enable);
        mtvSilence.setEnabled(enable);
        mllSilence.setEnabled(enable);
    }

    /**
     * A received call counts its duration from acceptance here. A later connected broadcast moves
     * startCallTiem to that moment.
     */
    private void acceptCalling() {
        // 接受电话
        Logger.d(TAG, "acceptCalling() " + mManger.getMode() + mManger.isSpeakerphoneOn());
        startCallTiem = System.currentTimeMillis();
        mClient.acceptCall();
    }

    /**
     * Loops the ringback tone until a state 1, 2 or 4 broadcast or a hang-up stops it. If the
     * client is not logged in, only a login is sent here, and mLoginStateReceiver places the call
     * afterwards.
     */
    private void startCalling() {
        // 发起呼叫
        mMediaPlayer = MediaPlayer.create(this, R.raw.sound00);

        enableSilence(false);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        Logger.d(TAG, "VOICE_CLIENT_HASLOGIN = " + Constants.VOICE_CLIENT_HASLOGIN);
        if (Constants.VOICE_CLIENT_HASLOGIN) {
            mClient.call(to_user_jid);
            // Set only when the call is actually sent, so the logged start time marks the dial
            // moment and not the login.
            mBeginCallingTime = System.currentTimeMillis();
        } else {
            mClient.login(from_user_jid);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHandup:// 挂断
                handsupcall();
                break;

            case R.id.llLoud:// 扬声器
                Logger.d(TAG, "VOICE_loudspeaker isLoudSpeakerOn= " + isLoudSpeakerOn);
                // Toggles between speaker and earpiece; onResume reapplies whichever flag was last
                // chosen.
                if (!isLoudSpeakerOn) {
                    setLoudSpeakerMode();
                } else {
                    setEarphoneMode();
                }

                break;

            case R.id.llSilence:
                Logger.d(TAG, "VOICE_slience isCallMute= " + isCallMute);

                // The client mute state and the selected look of the row change together, so the
                // button always shows the current state.
                if (!isCallMute) {
                    mClient.mute(true);
                    isCallMute = true;
                    mllSilence.setSelected(true);
                } else {
                    mClient.mute(false);
                    isCallMute = false;
                    mllSilence.setSelected(false);
                }
                break;
            default:
                break;
        }
    }

    // 结束通话
    private void endCall() {
        // Nulling the client makes a second end request a no-op. It also stops the login receiver
        // from dialling after the call is over.
        if (mClient != null) {
            mClient.endCall();
            mClient = null;
        }
    }

    // 挂断电话
    private void handsupcall() {
        // The flag is set before anything else, so broadcasts arriving during shutdown are
        // ignored.
        mHandsup = true;
        stopMediaPlayer();
        endCall();
        if (!isCallLogHaveBeenSaveToDB) {
            isCallLogHaveBeenSaveToDB = true;
            // The log type follows the direction. For an incoming call with no friend data, the
            // flag is still set but nothing is written.
            if (isFromCallIncomingDialog) {
                if (mCallInComingFriend != null) {
                    insertWHCallLogToDB(mCallInComingFriend.uid, WHCallType.RECEIVED);
                }
            } else {
                insertWHCallLogToDB(mCall_uid, WHCallType.PLACED);
            }
        }
        finish();
    }

    @Override
    protected void onResume() {
        // The proximity listener only runs while the screen is in the foreground. It is removed
        // again in onPause.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            Logger.d(TAG, "Registed Proximity sensor");
            mSensorManager.registerListener(sensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Logger.d(TAG, "Not found Proximity sensor");
        }

        // onPause restored the original audio settings, so the call routing is set up again on
        // every resume.
        if (isLoudSpeakerOn) {
            setLoudSpeakerMode();
        } else {
            setEarphoneMode();
        }

        if (mCurrentVolume != 0) {
            mManger.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        }

        super.onResume();
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and the volume keys are consumed here. Only other keys reach the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isInTalking) {
                    AlertDialogManager.createPromptInstallDialog(this, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            handsupcall();
                        }
                    }, getString(R.string.state_info)).show();
                } else {
                    // not connected yet, or already over: the call (if any) is ended and logged
                    handsupcall();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The volume keys change the music stream, because that stream is the one restored
                // in onPause and reapplied in onResume.
                mManger.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                mCurrentVolume = mManger.getStreamVolume(AudioManager.STREAM_MUSIC);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                mManger.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                mCurrentVolume = mManger.getStreamVolume(AudioManager.STREAM_MUSIC);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private BroadcastReceiver mCallingStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mHandsup) {
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only states 0, 1, 2 and 4 are handled; any other value changes nothing.
                int state = bundle.getInt("state");
                String remoteJid = bundle.getString("remoteJid");
                Logger.d(TAG, "state = " + state + ",remoteJid=" + remoteJid);
                switch (state) {
                    case 0:// 呼叫中
                        isInTalking = true;
                        mtvCallingStatus.setText(R.string.calling_status);
                        break;
                    case 1:// 已接通
                        isInTalking = true;
                        // On this one device model, turning the speaker on and off again forces
                        // audio back to the earpiece when the call connects.
                        if (Build.MODEL.equalsIgnoreCase("LG-P700")) {
                        	if (!isLoudSpeakerOn) {// 若当前为非扬声器模式，则需要切换一次
                        		setLoudSpeakerMode();
                                setEarphoneMode();
							}
						}
                        enableSilence(true);
                        stopMediaPlayer();
                        // Resets the connected time to this moment, so the logged duration starts
                        // when the call is answered, in both directions.
                        startCallTiem = System.currentTimeMillis();
                        mtvCallingStatus.setText(R.string.call_answered);
                        break;
                    case 4:// 对方挂断
                        Logger.d(TAG, "VoiceClient.CALL_RECIVEDTERMINATE");
                        isInTalking = false;
                        stopMediaPlayer();
                        mtvCallingStatus.setText(R.string.end_call);

                        // The remote end does not close the screen or end the client call here. A
                        // later hang-up still runs, but its logging step is skipped because of
                        // this flag.
                        if (!isCallLogHaveBeenSaveToDB) {
                            isCallLogHaveBeenSaveToDB = true;
                            if (isFromCallIncomingDialog) {
                                if (mCallInComingFriend != null) {
                                    insertWHCallLogToDB(mCallInComingFriend.uid, WHCallType.RECEIVED);
                                }

                            } else {
                                insertWHCallLogToDB(mCall_uid, WHCallType.PLACED);
                            }
                        }
                        break;
                    // A rejection always logs a placed call for mCall_uid. It ends the client call
                    // but leaves the screen open showing the no-answer text.
                    case 2:// 对方拒接
                        Logger.d(TAG, "VoiceClient.CALL_REJECTED");
                        isInTalking = false;
                        mtvCallingStatus.setText(R.string.opposite_side_noanswer);
                        if (!isCallLogHaveBeenSaveToDB) {
                            isCallLogHaveBeenSaveToDB = true;
                            insertWHCallLogToDB(mCall_uid, WHCallType.PLACED);
                        }

                        stopMediaPlayer();
                        endCall();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BroadcastReceiver mLoginStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int state = bundle.getInt("state");
                String message = bundle.getString("message");
                Logger.d(TAG, "state = " + state + ",message=" + message);
                // only an outgoing call that is still on waits for the login to be placed
                if (state != LOGED_OUT && mClient != null && !isFromCallIncomingDialog) {
                    mClient.call(to_user_jid);
                    mBeginCallingTime = System.currentTimeMillis();
                }
            }
        }
    };

    /**
     * Writes one log row on a new thread, with endCallTime read when the thread runs. For example,
     * a call connected at 10,000 ms and logged at 70,000 ms gets start 10,000 and duration 60,000.
     * An unanswered outgoing call gets start mBeginCallingTime and duration 0.
     */
    private void insertWHCallLogToDB(final long uid, final int callType) {
        Logger.e(TAG, "insertWHCallLogToDB insert uid = " + uid + ",callType = " + callType);
        new Thread(new Runnable() {

            @Override
            public void run() {
                endCallTime = System.currentTimeMillis();
                WHCallLog callLog = new WHCallLog();
                callLog.uid = uid;
                callLog.status = callType;
                callLog.starttime = startCallTiem == 0 ? mBeginCallingTime : startCallTiem;
                callLog.duration = startCallTiem == 0 ? 0 : endCallTime - startCallTiem;
                boolean result = WHCallLogDao.insertWHCallLog(WHCallingActivity.this, callLog);
                Logger.d(TAG, "insert result = " + result);

                // Received calls also send an analytics duration event labelled as the friend's
                // uid, an underscore, and the own uid.
                if (callType == WHCallType.RECEIVED) {
                    Logger.d(TAG, "onEventDuration");
                    MobclickAgent.onEventDuration(WHCallingActivity.this, "accept_call", new StringBuilder().append(mCallInComingFriend.uid).append("_")
                            .append(PreferenceManagerUtil.getUID(WHCallingActivity.this)).toString(), callLog.duration);
                }
            }
        }).start();
    }

    /**
     * Stops the tone only while it is playing; the player itself is released in onDestroy.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    private void stopBackgroundMusic() {
        // Asks a music player listening for this command to pause, so music does not play over the
        // outgoing call.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        WHCallingActivity.this.sendBroadcast(intent);
    }

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                Logger.d("ProximityTest", "proximity value:" + event.values[0]);
                // A reading of 0 is treated as near. The controls are hidden behind the power-off
                // image so a cheek cannot press them.
                if (event.values[0] == 0) {
                    mivPoweroff.setVisibility(View.VISIBLE);
                    mllCall.setVisibility(View.GONE);
                } else {
                    mivPoweroff.setVisibility(View.GONE);
                    mllCall.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onPause() {
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }

        // Leaving the foreground restores the volume, mode and speaker state from before the call,
        // even while the call continues.
        mManger.setStreamVolume(AudioManager.STREAM_MUSIC, mInitVolume, 0);
        mManger.setMode(mAudioMode);
        mManger.setSpeakerphoneOn(mSpeakerOn);
        
        stopMediaPlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the static references so outside code sees no active call screen once this one is
        // gone.
        instance = null;
        mCallingUid=null;
        unregisterReceiver(mCallingStateReceiver);
        unregisterReceiver(mLoginStateReceiver);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        super.onDestroy();
    }
}
