/*
 * Callbacks that VoiceClientEventHandler invokes, one per event kind, to pass voice client events
 * to a listener such as VoiceClientActivity.
 */
package com.orange.weihu.jni;

public interface VoiceClientEventCallback {

    void handleCallStateChanged(int callState, String username);

    void handleXmppEngineStateChanged(int xmppEngineState, String msg);

    void handleXmppError(int errorCode);
    
    void handlePresenceStateChanged(int state, String jid);
    
    void handleChatMessage(String from,String message);

}
