/*
 * Turns Messages into calls on a VoiceClientEventCallback on this Handler's Looper thread.
 * msg.what picks the event kind, arg1 carries the state or error code, and the Bundle carries the
 * strings. Most events read "str1", while chat reads "username" and "message". Unknown what values
 * are dropped.
 */
package com.orange.weihu.jni;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class VoiceClientEventHandler extends Handler {
    private VoiceClientEventCallback mCallback;

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread.
     */
    public VoiceClientEventHandler(final VoiceClientEventCallback callback) {
        mCallback = callback;
    }

    @Override
	public void handleMessage(Message msg) {
	    assert(null != mCallback);
	    Bundle bundle = msg.getData();
	    int arg = msg.arg1;
        String username;
	    String str;
        String chatMsg;
	    switch (msg.what) {
	    case 0: // call state changed
	        username = bundle.getString("str1");
	        mCallback.handleCallStateChanged(arg, username);
	        break;
	    case 1: // xmpp engine state changed
	        str = bundle.getString("str1");
	        mCallback.handleXmppEngineStateChanged(arg, str);
	        break;
	    case 2: // xmpp error
	        // Errors use only arg1; the bundle is not read.
	        mCallback.handleXmppError(arg);
	        break;
        case 3: // chat message received
        	username = bundle.getString("username");
        	chatMsg = bundle.getString("message");
        	mCallback.handleChatMessage(username, chatMsg);
            break;
	    case 4: // presence changed
	    	str = bundle.getString("str1");
	        mCallback.handlePresenceStateChanged(arg, str);
	        break;
	    default:
	        break;
	    }
	}
}
