/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    /** updateStatus: 0 a newer version (updateInfo), 1 none newer, 3 service unreachable. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
