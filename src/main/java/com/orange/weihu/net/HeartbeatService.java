package com.orange.weihu.net;

/**
 * The interface to generate KeepAlive request.
 */
public interface HeartbeatService {
    /**
     * The call back interface. Clients should implement this interface to send
     * keep-alive heartbeat.
     */
    interface Callback {
        /**
         * Send a keep alive heartbeat. If successful it should return the next
         * keep alive interval time in milliseconds. Otherwise, it should return
         * zero.
         */

        public long sendHeartbeat();
    }

    /**
     * Start heartbeat with interval and callback. The interval is specified in
     * milliseconds.
     */
    public void startHeartbeat(Callback callback, long interval);

    /**
     * Stops the heartbeat service, the request will not be triggered any more.
     * 
     * @param callback the instance which started heartbeat with.
     */
    public void stopHeartbeat(Callback callback);
}
