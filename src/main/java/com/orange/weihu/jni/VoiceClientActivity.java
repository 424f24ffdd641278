/*
 * A test screen for a voice and chat client. onCreate sets up audio, vibration and the shared
 * VoiceClient, and installs a VoiceClientEventHandler that turns client events into calls to this
 * activity's callback methods. Button clicks drive the client: log in, call a fixed user, hang up
 * and send chat. The callbacks update the status text, chat log, audio mode, vibration and the
 * accept/decline dialog. testPresenceService separately sends an HTTP GET for one user's presence
 * and a POST for a roster, and logs the parsed replies. onDestroy shuts down the system service
 * and then destroys the client.
 */
package com.orange.weihu.jni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.net.AndroidSystemService;
import com.orange.weihu.net.NetworkHelper;
import com.orange.weihu.net.PresenceParser;
import com.orange.weihu.net.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class VoiceClientActivity extends Activity implements View.OnClickListener, VoiceClientEventCallback {
    private static final String TAG = "VoiceClientActivity";
    private static final String MY_USER = "11111";
    private static final String TO_USER = "test4";
    /**
     * Static, so it is shared by every instance of this activity; it is reassigned by
     * initVibration on each onCreate.
     */
    private static Vibrator mVibrator;

    /**
     * Process-wide instance from VoiceClient.getInstance(); initClient replaces its handler each
     * time an activity is created.
     */
    private VoiceClient mClient;
    /**
     * Built at the end of onCreate, shown for an incoming call (state 5) and dismissed when the
     * remote side hangs up (state 4).
     */
    private AlertDialog mAlertDialog;
    private TextView mSendMsg;
    private TextView mReceivedMsg;
    private AudioManager mAudioManager;

    @Override
    public void onClick(View v) {
        // Clicks from ids not listed below fall through and do nothing.
        switch (v.getId()) {
            case R.id.login_btn:
                mClient.login(MY_USER);
                break;
            case R.id.place_call_btn:
                mClient.call(TO_USER);
                break;
            case R.id.hang_up_btn:
                mClient.endCall();
                break;
            case R.id.accept_call_btn:
                // These two buttons only switch the speakerphone on or off; accepting or declining
                // a call goes through mAlertDialog.
                mAudioManager.setSpeakerphoneOn(true);
                break;
            case R.id.decline_call_btn:
                mAudioManager.setSpeakerphoneOn(false);
                break;
            case R.id.send_msg_btn:
                // The typed text is read before the field is cleared and is echoed into the log,
                // so typing "hi" adds "Me:hi" and a newline.
                mClient.SendChat(TO_USER, mSendMsg.getText().toString());
                mReceivedMsg.append("Me:");
				mReceivedMsg.append(mSendMsg.getText() + "\n");
                mSendMsg.setText("");
                break;
        }
    }

    /**
     * Reached through VoiceClientEventHandler's case 0, with callState taken from msg.arg1 and
     * username from the bundle key "str1".
     */
    @Override
    public void handleCallStateChanged(int callState, String username) {
    	
        // Any state not listed is ignored.
        switch (callState) {
            case 1: // call accepted by remote side
                mVibrator.cancel();
                changeStatus("call answered");
                break;
            case 2: // call rejected by remote side
                resetAudio();
                mVibrator.cancel();
                changeStatus("call rejected");
                break;
            case 4: // remote side hung up
                // Ends the session on this side as well, and dismisses the dialog in case the
                // incoming call was never answered.
                mClient.endCall();
                mAlertDialog.dismiss();
                resetAudio();
                changeStatus("Call hung up");
                break;
            case 0: // outgoing call started
                changeStatus("calling...");
                // Communication mode is set as the call starts, so voice audio is routed for a
                // call.
                setAudioForCall();
                break;
            case 5: // incoming call
                changeStatus("incoming call from " + username);
        		// A single 300 ms vibration; states 1 and 2 cancel it.
        		mVibrator.vibrate(300);
                setAudioForCall();
                mAlertDialog.show();
                break;
        }
    }

    @Override
    public void handleXmppEngineStateChanged(int
    xmppEngineState, String msg) {
        // For example, state 2 with message "ok" shows "state:2 message:ok".
        changeStatus("state:" + xmppEngineState + " message:" + msg);
    }

    @Override
    public void handleXmppError(int errorCode) {
        Log.e(TAG, "error code " + errorCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initClient must run after setContentView because it looks up the buttons. Events come
        // through a Handler bound to this thread, so no callback can run before onCreate returns,
        // and mAlertDialog and the text views are set by then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initAudio();
        initVibration();
        initClient();
        mSendMsg = findViewById(R.id.send_msg_text);
        mReceivedMsg = findViewById(R.id.received_msg_text);
        // create accept or decline dialog
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle("Accept or Decline")
                .setCancelable(false)                                                                   // disable back button
                .setPositiveButton(getString(R.string.receive_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // AlertDialog buttons dismiss the dialog by default, so only the client
                        // call is needed here.
                        mClient.acceptCall();
                    }
                })
                .setNegativeButton(getString(R.string.stop_call), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mClient.declineCall();
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The system service is shut down before the client is destroyed.
        AndroidSystemService.getInstance().shutdown();
        mClient.destroy();
    }
    
    private void changeStatus(String status) {
        ((TextView) findViewById(R.id.status_view)).setText(status);
    }

    private void initAudio() {
        // Raises the priority of the calling thread, here the main thread, to the urgent audio
        // level.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // getSystemService can return null; in that case the volume stream is left unchanged.
        if (null == mAudioManager) {
            mAudioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        }

        if (null == mAudioManager) {
            Logger.e(TAG, "Could not change audio routing - no audio manager");
        } else {
            // While this activity is in front, the hardware volume keys adjust the voice call
            // stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * Switches audio to communication mode.
     *      Used before placing a call and when a call comes in.
     */
    private void setAudioForCall() {
    	mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void resetAudio() {
        // Called after a call is rejected or hung up, to return audio to normal mode.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private void initClient() {
        // The handler is built on the main thread, so with Handler's default Looper every callback
        // runs there and may touch views.
        VoiceClientEventHandler cb = new VoiceClientEventHandler(this);
        mClient = VoiceClient.getInstance();
        mClient.setHandler(cb);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.place_call_btn).setOnClickListener(this);
        findViewById(R.id.hang_up_btn).setOnClickListener(this);
        findViewById(R.id.accept_call_btn).setOnClickListener(this);
        findViewById(R.id.decline_call_btn).setOnClickListener(this);
        findViewById(R.id.send_msg_btn).setOnClickListener(this);
    }
    
    private void initVibration() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

	@Override
	public void handleChatMessage(String from, String message) {
		// Reached through handler case 3; a message "hi" from "test4" adds the line "test4:hi".
		Logger.i("scs", " username:"+from+" message:"+message);
	    mReceivedMsg.append(from + ":");
		mReceivedMsg.append(message + "\n");
	}

	/**
	 * Sends two requests in turn. is always holds the most recently opened stream, so the finally
	 * block closes it on any exit, and any exception is logged and swallowed.
	 */
	public void testPresenceService() {
		NetworkHelper networkHelper = new NetworkHelper();
    	PresenceParser parser = new PresenceParser();
    	InputStream is = null;
    	Logger.d(TAG, "testPresenceService. ");
    	
    	try{
    		String url = UrlHelper.getServiceUrl("plugins/presence/status");
    		HashMap<String, String> urlParam = UrlHelper.getPresenceParams("test2");
			HttpResponse httpResponse = networkHelper.performGet(url, urlParam);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Logger.d(TAG, "statusCode=" + statusCode);

			// Only a 200 reply has its body parsed; other codes are logged and skipped, and the
			// roster request still runs.
			if (HttpStatus.SC_OK == statusCode) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if(httpEntity != null){
					is = httpEntity.getContent();
					Logger.e(TAG, "get xml from url=" + url + ", xml=" + is);
					printContent(parser, is);
					// Releases the entity once parsing is done, so the connection can be reused.
					httpEntity.consumeContent();
				}
			} 
			
			ArrayList<String> roster = new ArrayList<String>();
			url = UrlHelper.getServiceUrl("plugins/presence/roster");
			roster.add("test1");
			roster.add("test2");
			roster.add("admin");
			roster.add("gg");
			// The roster request names four users; parseResult reduces the reply to one boolean,
			// which is logged.
			urlParam = UrlHelper.getPresencesParams("hiThere",roster);
			httpResponse = networkHelper.performPost(url, urlParam);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			Logger.d(TAG, "statusCode=" + statusCode);
			
			if (HttpStatus.SC_OK == statusCode) {
			HttpEntity httpEntity = httpResponse.getEntity();
				if(httpEntity != null){
					is = httpEntity.getContent();
					Logger.e(TAG, "get xml from url=" + url + ", xml=" + is);
					boolean result = parser.parseResult(is);
					Logger.i(TAG, "roster status:" + result);
					httpEntity.consumeContent();
				}
			} 
    	}catch(Exception e){
    		Logger.e(TAG,e);
    	}finally{
		    if(is != null){
		        try{
		            is.close();
		        }catch(IOException e){
		            
		        }        
		    }		
    	}
	}
	
	/**
	 * parse groups names by state key, and each name is logged in the order unavailable,
	 * available, error, each after a line naming its state.
	 */
	private void printContent(PresenceParser parser,InputStream is) throws Exception{
		HashMap<String, ArrayList<String>> namesByState = parser.parse(is);
		ArrayList<String> names = namesByState.get("unavailable");
		for (String string : names) {
			Logger.i(TAG, "unavailable");
			Logger.i(TAG, string);
		}
		names = namesByState.get("available");
		for (String string : names) {
			Logger.i(TAG, "available");
			Logger.i(TAG, string);
		}
		names = namesByState.get("error");
		for (String string : names) {
			Logger.i(TAG, "error");
			Logger.i(TAG, string);
		}	    
	}

	@Override
	public void handlePresenceStateChanged(int state, String jid) {
		// Presence changes are only logged on this screen.
		Logger.i(TAG, "State:" + state + " jid:" + jid);
	}

}
