package com.orange.weihu.net;

/**
 * The entry to get the system services.
 */
public abstract class SystemService {
    public static SystemService getDefault() {
        return AndroidSystemService.getInstance();
    }

    /**
     * Gets the heartbeat service.
     * 
     * @return HeartbeatService instance.
     */
    public abstract HeartbeatService getHeartbeatService();

}
