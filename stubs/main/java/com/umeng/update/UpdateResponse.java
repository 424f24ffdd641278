/*
 * Stand-in for the Umeng update SDK's UpdateResponse: the newest version the update service
 * offers (here the stand-in server's update descriptor).
 */
package com.umeng.update;

public class UpdateResponse {
    /** Download URL of the apk. */
    public String path;
    /** Version name. */
    public String version;
    /** What the version changes. */
    public String updateLog;
}
