package com.orange.weihu.net;

import android.content.Context;

import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The Android side of SystemService. It keeps the application context, the stored friends' uids
 * that the presence pull sends as jids, and the heartbeat service.
 */
public class AndroidSystemService extends SystemService {
    private static final String TAG = "AndroidSystemService";

    private static AndroidSystemService sInstance;

    /** The application context given to initialize. */
    Context mContext;

    /** The stored friends' bare uids. Replaced as a whole, never null. */
    volatile ArrayList<String> friendList = new ArrayList<String>();

    private HeartbeatServiceImpl mHeartbeatService;

    private AndroidSystemService() {
    }

    public static synchronized AndroidSystemService getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidSystemService();
        }
        return sInstance;
    }

    /**
     * Keeps the application context and reads the friend list.
     */
    public void initialize(Context appContext) {
        mContext = appContext;
        updateFriendList();
    }

    /**
     * Refills friendList with the uids of the friends in the database.
     */
    public void updateFriendList() {
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<WHFriend> friends = WHFriendDao.getFriendList(mContext);
        if (friends != null) {
            for (WHFriend friend : friends) {
                list.add(String.valueOf(friend.uid));
            }
        }
        Logger.d(TAG, "updateFriendList size:" + list.size());
        friendList = list;
    }

    @Override
    public synchronized HeartbeatService getHeartbeatService() {
        if (mHeartbeatService == null) {
            mHeartbeatService = new HeartbeatServiceImpl();
        }
        return mHeartbeatService;
    }

    /**
     * Stops every heartbeat. Safe when none was started.
     */
    public synchronized void shutdown() {
        if (mHeartbeatService != null) {
            mHeartbeatService.stopAll();
        }
    }

    /**
     * Runs each callback on one background thread, after the interval given and then after the
     * interval the callback returns, until it returns 0 or is stopped.
     */
    private static class HeartbeatServiceImpl implements HeartbeatService {
        private final ScheduledExecutorService mExecutor = Executors
                .newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, TAG);
                        t.setDaemon(true);
                        return t;
                    }
                });
        private final HashMap<Callback, Beat> mBeats = new HashMap<Callback, Beat>();

        @Override
        public synchronized void startHeartbeat(Callback callback, long interval) {
            stopHeartbeat(callback);
            if (interval > 0) {
                Beat beat = new Beat(callback);
                mBeats.put(callback, beat);
                beat.future = mExecutor.schedule(beat, interval, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public synchronized void stopHeartbeat(Callback callback) {
            Beat beat = mBeats.remove(callback);
            if (beat != null) {
                beat.future.cancel(false);
            }
        }

        synchronized void stopAll() {
            for (Beat beat : mBeats.values()) {
                beat.future.cancel(false);
            }
            mBeats.clear();
        }

        /** One callback's schedule; it stays in mBeats until stopped or the callback returns 0. */
        private class Beat implements Runnable {
            private final Callback mCallback;
            ScheduledFuture<?> future;

            Beat(Callback callback) {
                mCallback = callback;
            }

            @Override
            public void run() {
                synchronized (HeartbeatServiceImpl.this) {
                    if (mBeats.get(mCallback) != this) {
                        return;
                    }
                }
                long next = mCallback.sendHeartbeat();
                synchronized (HeartbeatServiceImpl.this) {
                    // Stopped or restarted while the heartbeat ran.
                    if (mBeats.get(mCallback) != this) {
                        return;
                    }
                    if (next <= 0) {
                        Logger.d(TAG, "heartbeat stopped");
                        mBeats.remove(mCallback);
                    } else {
                        future = mExecutor.schedule(this, next, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }
}
