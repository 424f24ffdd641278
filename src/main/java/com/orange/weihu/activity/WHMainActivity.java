/*
 * Runs the app's main screen: three sliding pages (timeline, main, friends) with a welcome overlay
 * on top, or, when no user id is stored, a jump to the authorization screen. Background tasks load
 * the timeline, the friends and the user info, store them and post messages to one handler, which
 * updates the pages on the UI thread. Every refresh creates a CountDownLatch of three; each of
 * those loads counts it down once (except calls tagged TAG_OUT_SIDE), and a waiter thread then
 * stops the refresh animation and allows the next refresh. Broadcast receivers react to network
 * changes and login state by logging the voice client in or out and refreshing on WiFi. A static
 * instance also serves a soft-reference bitmap cache to other classes.
 */
package com.orange.weihu.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.net.AndroidSystemService;
import com.orange.weihu.net.NetworkHelper;
import com.orange.weihu.net.PresenceParser;
import com.orange.weihu.net.PresencePullTask;
import com.orange.weihu.net.UrlHelper;
import com.orange.weihu.net.WeiboImpl;
import com.orange.weihu.service.WHKeepAliveService;
import com.orange.weihu.util.AlertDialogManager;
import com.orange.weihu.util.CheckUtil;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageUtil;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * The static instance is set at the start of onCreate and cleared in onDestroy, so put and
 * getBitmapFromCache work only while an activity object is alive.
 */
public class WHMainActivity extends UMengActivity {
    /**
     * Tags tell the load methods who called them: TAG_START is the first load after launch and
     * also drives the welcome overlay, TAG_REFRESH is a user or automatic refresh, and
     * TAG_OUT_SIDE neither counts down the latch nor lets initFriendsData contact the server.
     */
    public final static int TAG_OUT_SIDE = 0;
    public final static int TAG_REFRESH = 1;
    public final static int TAG_START = 2;
    private static final String TAG = "WHMainActivity";

    /**
     * Written in onCreate and nulled in onDestroy; the static helpers test it for null before
     * touching the cache.
     */
    public static WHMainActivity instance = null;
    /**
     * Compared with the int "state" extra of the XMPP login broadcast; Bundle.getInt returns 0
     * when the key is missing, so a broadcast without it reads as LOGED_OUT.
     */
    private static final int LOGED_OUT = 0;
    private static final int LOGED_SUCCESS = 1;

    /**
     * The what-codes understood by handler; background threads use them to get UI work done on the
     * main thread.
     */
    private final int MSG_UPDATE_FRIENDS = 0;
    private final int MSG_UPDATE_WEIBOS = 1;
    private final int MSG_STOP_REFRESH = 2;
    private final int MSG_CHECK_WELCOME_VIEW = 3;
    private final int MSG_REFRESH_WEIBO = 4;
    private final int MSG_DISCONNECT_SERVER = 5;
    private final int MSG_CONNECT_SERVER = 6;

    private WHSlippingPageContainer container;
    private WHWeiboPage mWeiboPage;
    private WHFriendsPage mFriendPage;
    private WHMainPage mMainPage;
    private View mWelcome;
    private VoiceClient mClient;
    /**
     * Replaced by each startRefreshAnimation call; checkRefreshOver always counts down the latch
     * that is current when it runs.
     */
    private CountDownLatch mCounter;
    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure, so an entry
     * can come back empty even after put.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache;
    /**
     * Id passed to showDialog from hideWelcomeView and handled in onCreateDialog.
     */
    private final int DIALOG_NO_SDCARD = 0;
    /**
     * Passed to checkRefreshOver to label which of the three loads is finishing.
     */
    private final int TYPE_WEIBO = 0;
    private final int TYPE_FRIEND = 1;
    private final int TYPE_USER = 2;

    /**
     * Time the welcome overlay was first shown; checkWelcomeView measures how long it has been
     * visible from here.
     */
    private long mStartLoadTime = 0;
    /**
     * MSG_CHECK_WELCOME_VIEW can be sent twice during the start (after the first friend page and
     * from onPostExecute); this flag makes only the first one act.
     */
    private boolean mHasRemovedWelcome = false;
    /**
     * False from launch until the first MSG_STOP_REFRESH, and again while a refresh runs; the WiFi
     * and onResume refresh paths check it so two refreshes never share one latch.
     */
    private boolean refreshEnable = false;
    /**
     * Loop conditions of the paging loops in initWeiboData and initFriendsData; onDestroy clears
     * both so the loops end after the request in flight instead of paging on.
     */
    private boolean initWeiboSwitch = true;
    private boolean initFriendSwitch = true;

    /**
     * Registered in onResume and unregistered in onPause, so the online indicator follows XMPP
     * login broadcasts only while the screen is in front; onResume first redraws it from the
     * global flag.
     */
    private BroadcastReceiver mIntentReceiverLogin = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int state = bundle.getInt("state");
                String message = bundle.getString("message");
                Logger.d(TAG, "state = " + state + ",message=" + message);
                if (state == LOGED_SUCCESS) {
                    mMainPage.updateOnLineView(true);
                } else if (state == LOGED_OUT) {
                    mMainPage.updateOnLineView(false);
                }
            }
        }
    };

    /**
     * Built on the main thread with the activity, so every case runs on the UI thread and may
     * touch the pages; all background tasks here reach the views only through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // obj holds the whole friend list read from the database. The first time a user id
            // differs from the last saved one, it is saved and one presence heartbeat is sent on a
            // new thread, keeping that network call off the UI thread.
            case MSG_UPDATE_FRIENDS:
                mMainPage.refresh();
                ArrayList<WHFriend> friendList = msg.obj == null ? null
                        : (ArrayList<WHFriend>)msg.obj;
                mFriendPage.updateFriendList(friendList);
                String uid = PreferenceManagerUtil.getUID(getApplicationContext());
                String preUid = PreferenceManagerUtil.getPreUserId(getApplicationContext());
                Logger.d(TAG, "uid  = "+ uid+",preUid="+preUid);
                if (uid != null && !uid.equals(preUid)){
                    Logger.d(TAG, "getFirstTimeGetUserState()");
                    PreferenceManagerUtil.savePreUserId(getApplicationContext(), uid);
                    new Thread() {
                        @Override
                        public void run(){
                            new PresencePullTask(uid).sendHeartbeat();
                        }
                    }.start();    
                }
                break;
            // Sent after each stored timeline page, so the list fills in page by page during a
            // long fetch.
            case MSG_UPDATE_WEIBOS:
                mWeiboPage.notifyGetNewData();
                break;
            // Sent by the latch waiter after all three loads of a refresh have finished;
            // re-enabling refreshEnable here is what allows the next WiFi or onResume refresh.
            case MSG_STOP_REFRESH:
                mWeiboPage.stopRefreshAnimation();
                refreshEnable = true;
                break;
            // The first arrival hides the overlay and starts the timeline and user-info loads with
            // TAG_START; together with the friends load begun in onCreate they make the three
            // count-downs the start latch waits for.
            case MSG_CHECK_WELCOME_VIEW:
                if (!mHasRemovedWelcome) {
                    mHasRemovedWelcome = true;
                    checkWelcomeView();
                    mWeiboPage.loadData();

                    initWeiboData(TAG_START);
                    initUserData(TAG_START);
                }
                break;
            // Sent when WiFi connects; a full refresh starts only if none is running and the WiFi
            // update setting is on, and refreshEnable is cleared first so a second WiFi event
            // cannot start another.
            case MSG_REFRESH_WEIBO:
                Logger.d(TAG, "case MSG_REFRESH_WEIBO refreshEnable="+refreshEnable+",wifiupdateopne = "+PreferenceManagerUtil.isWiFiUpdateOpen(WHMainActivity.this));
                if (refreshEnable && PreferenceManagerUtil.isWiFiUpdateOpen(WHMainActivity.this)) {
                    refreshEnable = false;
                    refresh();
                }
                break;
            // Network lost: all friends are marked offline in the database and redrawn, the voice
            // client is destroyed and the global login flag cleared, so the next
            // MSG_CONNECT_SERVER or onResume logs in again.
            case MSG_DISCONNECT_SERVER:
                Logger.d(TAG, "case MSG_LOUOU_SERVER");
                WHFriendDao.updateFriendStateToOutLine(WHMainActivity.this);
                mMainPage.refresh();
                mFriendPage.updateFriendList(WHFriendDao.getFriendList(getApplicationContext()));
                if (mClient != null) {
                    mClient.destroy();
                }
                Constants.VOICE_CLIENT_HASLOGIN = false;
                mMainPage.updateOnLineView(Constants.VOICE_CLIENT_HASLOGIN);
                break;
            // Logs in only when the global flag says the client is not logged in, so repeated
            // connect events do not open repeated sessions.
            case MSG_CONNECT_SERVER:
                Logger.d(TAG, "case MSG_LOUIN_SERVER" + Constants.VOICE_CLIENT_HASLOGIN);
                if (!Constants.VOICE_CLIENT_HASLOGIN) {
                    loginServer(PreferenceManagerUtil.getUID(getApplicationContext()));
                }
                break;
            }
        }
    };
    /**
     * Registered in onCreate with Constants.PERMISSION_MESSAGE, so only senders holding that
     * permission reach it; it just redraws the main page.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mMainPage.refresh();
        }
    };
    
    /**
     * Reads the NetworkInfo extra of connectivity broadcasts. A connected network always ends in
     * MSG_CONNECT_SERVER; a no-connectivity flag sends MSG_DISCONNECT_SERVER. Both messages go
     * through handler, so the UI work runs on the main thread.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver(){
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo)intent.getExtras().get(
                        ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Logger.i(TAG, "Network " + ni.getTypeName() + " connected");
                    // Only WiFi connections trigger an automatic timeline refresh; mobile
                    // connections only log in.
                    if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                        handler.sendEmptyMessage(MSG_REFRESH_WEIBO);
                    }
                    Logger.i(TAG, "PRE_NETWORK= " + Constants.PRE_NETWORK);
                    // A change of network type invalidates the session: with PRE_NETWORK "MOBILE"
                    // and a new "WIFI" connection the flag is cleared, the indicator shows
                    // offline, and the MSG_CONNECT_SERVER below then logs in again. The first
                    // event after launch (PRE_NETWORK null) resets nothing.
                    if (Constants.PRE_NETWORK != null
                            && !Constants.PRE_NETWORK.equals(ni.getTypeName())) {
                        Constants.VOICE_CLIENT_HASLOGIN = false;
                        mMainPage.updateOnLineView(Constants.VOICE_CLIENT_HASLOGIN);
                    }
                    Constants.PRE_NETWORK = ni.getTypeName();

                    handler.sendEmptyMessage(MSG_CONNECT_SERVER);
                }

                // EXTRA_NO_CONNECTIVITY defaults to false here, so only broadcasts that state the
                // loss of all networks disconnect.
                if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                        Boolean.FALSE)) {
                    Logger.d(TAG, "There's no network connectivity");
                    handler.sendEmptyMessage(MSG_DISCONNECT_SERVER);
                }
            }
        }
            
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Without a stored user id nothing here can load, so the user is sent to authorization and
        // this activity ends before any page, receiver or cache is set up.
        if (TextUtils.isEmpty(PreferenceManagerUtil.getUID(this))) {
            Logger.e(TAG, "start WHMainActivity,uid is empty");
            startActivity(new Intent(this, WHAuthorizeActivity.class));
            finish();
        } else {
            imageCache = new HashMap<String, SoftReference<Bitmap>>();
            WHKeepAliveService.start(this);
            mWeiboPage = new WHWeiboPage(this);
            mMainPage = new WHMainPage(this);
            mFriendPage = new WHFriendsPage(this);
            // Added to the FrameLayout after the page container, so it is drawn on top and hides
            // the pages until hideWelcomeView or checkIntent sets it GONE.
            mWelcome = LayoutInflater.from(this).inflate(R.layout.page_welcome, null);
            ((TextView)mWelcome.findViewById(R.id.tvVersion)).setText("V "
                    + CommonUtil.getVersion(this));

            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(getResources().getColor(R.color.home_bg));

            container = new WHSlippingPageContainer(this, mWeiboPage, mMainPage, mFriendPage);
            // Edge shadows are hidden while sliding; after a slide the left handle shows the
            // timeline page's right shadow, the right handle shows the friend page's left shadow,
            // and any other position shows neither.
            container.setOnScrollListener(new WHSlippingPageContainer.OnScrollListener() {

                @Override
                public void onScrollStart() {
                    mFriendPage.mShadowLeft.setVisibility(View.GONE);
                    mWeiboPage.mShadowRight.setVisibility(View.GONE);
                }

                @Override
                public void onScrollEnd(int whichHandle) {
                    if (whichHandle == WHSlippingPageContainer.HANDLE_LEFT) {
                        mFriendPage.mShadowLeft.setVisibility(View.GONE);
                        mWeiboPage.mShadowRight.setVisibility(View.VISIBLE);

                    } else if (whichHandle == WHSlippingPageContainer.HANDLE_RIGHT) {
                        mFriendPage.mShadowLeft.setVisibility(View.VISIBLE);
                        mWeiboPage.mShadowRight.setVisibility(View.GONE);
                    } else {
                        mFriendPage.mShadowLeft.setVisibility(View.GONE);
                        mWeiboPage.mShadowRight.setVisibility(View.GONE);
                    }
                }
            });

            root.addView(container);
            root.addView(mWelcome);

            setContentView(root);
            // Taken after setContentView so checkWelcomeView measures from the moment the overlay
            // is on screen.
            mStartLoadTime = System.currentTimeMillis();

            // Registration repeats on every launch until RegisterUserTask has stored a successful
            // status.
            if (!PreferenceManagerUtil.getRegisterStatus(this)) {
                new RegisterUserTask().execute(PreferenceManagerUtil.getUID(this));
            }
            AndroidSystemService.getInstance().initialize(getApplicationContext());
            
            // The latch must exist before any load can count it down; this friends load is the
            // first of its three, the other two start from MSG_CHECK_WELCOME_VIEW.
            startRefreshAnimation();
            // Not forced: friends come from the database if any are stored, and the server is
            // asked only when the database is empty.
            initFriendsData(false, TAG_START);
            try {
                registerReceiver(mMessageReceiver, new IntentFilter("ACTION_MESSAGE"), Constants.PERMISSION_MESSAGE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Handles a launch from a notification, which opens the matching message screen over
            // this one.
            checkIntent(getIntent());

            IntentFilter connectFilter = new IntentFilter();
            connectFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mConnectivityReceiver, connectFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMainPage.updateOnLineView(Constants.VOICE_CLIENT_HASLOGIN);
        Logger.d(TAG, "VOICE_CLIENT_HASLOGIN=" + Constants.VOICE_CLIENT_HASLOGIN);
        if (!Constants.VOICE_CLIENT_HASLOGIN) {
            loginServer(PreferenceManagerUtil.getUID(this));
        }
        Logger.e(TAG, "onResume() WEIBO_UPDATE_COUNT_CHANGE =" + Constants.WEIBO_UPDATE_COUNT_CHANGE);
        Logger.e(TAG, "onResume() isConnected =" + CheckUtil.isConnected(this));
        Logger.e(TAG, "onResume()  refreshEnable = " + refreshEnable);
        // This runs only if the update count setting changed, the network is up and no refresh is
        // in progress. The change flag is cleared first so it runs once, and refreshEnable is
        // cleared only when a refresh is started.
        if (Constants.WEIBO_UPDATE_COUNT_CHANGE && CheckUtil.isConnected(this) && refreshEnable) {
            Constants.WEIBO_UPDATE_COUNT_CHANGE = false;
            if (PreferenceManagerUtil.getWeiboUpdateCount(this) != PreferenceManagerUtil
                    .getOldWeiboUpdateCount(this)) {
                Logger.e(TAG, "onResume()  TAG_START");
                refreshEnable = false;
                WHWeiboDao.deletAllWHWeibos(getApplicationContext());
                mWeiboPage.notifyGetNewData();
                PreferenceManagerUtil.setSinceID(this, 0);
                refresh();
            }
        }

        IntentFilter filterLogin = new IntentFilter();
        filterLogin.addAction("com.orange.weihu.intent.action.XMPP");
        registerReceiver(mIntentReceiverLogin, filterLogin);

        mMainPage.refresh();
        container.requestLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        checkIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Any earlier client is destroyed before the shared instance is taken again, and its events go
     * to the keep-alive service's handler rather than to this activity's handler.
     */
    private void loginServer(String uid) {
        if (mClient != null) {
            mClient.destroy();
        }
        mClient = VoiceClient.getInstance();
        mClient.setHandler(WHKeepAliveService.mClientEventHandler);
        Logger.d(TAG, "111loginServer uid=" + uid);
        mClient.login(uid);
    }

    /**
     * Menu key: with the friend page open it opens that page's menu, with neither side page open
     * it opens the main menu, and with the timeline page open it does nothing; the key is always
     * passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMainPage.getContainer().isFriendPageOpen()) {
                mFriendPage.openActionMenu();
            } else if (!mMainPage.getContainer().isWeiboPageOpen()) {
                mMainPage.openActionMenu();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a new latch before the three loads so their count-downs land on it; friends are
     * forced from the server, unlike the start in onCreate.
     */
    protected void refresh() {
        Logger.e(TAG, "refresh");
        startRefreshAnimation();
        initWeiboData(TAG_REFRESH);
        initFriendsData(true, TAG_REFRESH);
        initUserData(TAG_REFRESH);
    }

    /**
     * A waiter thread blocks on the new latch until all three loads count it down, e.g. timeline,
     * friends, user info: 3, 2, 1, 0. If a load never counts down, the waiter stays blocked and
     * refreshEnable stays false.
     */
    private void startRefreshAnimation() {
        Logger.d(TAG, "checkRefreshOver tag startRefreshAnimation");
        mCounter = new CountDownLatch(3);
        mWeiboPage.startRefreshAnimation();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mCounter.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.d(TAG, "MSG_STOP_REFRESH");
                handler.sendEmptyMessage(MSG_STOP_REFRESH);
                // 一次刷新结束后，删除无用的头像文件
                ImageUtil.deleteUnusedImageFiles(WHMainActivity.this);
            }
        }).start();
    }

    /**
     * Calls tagged TAG_OUT_SIDE do not belong to a started refresh, so they leave the latch alone.
     */
    private void checkRefreshOver(int tag, int type) {
        if (tag != TAG_OUT_SIDE) {
            mCounter.countDown();
        }
    }

    /**
     * Keeps the overlay up for a minimum time: if 400 ms have passed it is hidden after 3000 − 400
     * = 2600 ms more, while at 1000 ms or more it is hidden at once.
     */
    private void checkWelcomeView() {
        long timeGap = System.currentTimeMillis() - mStartLoadTime;
        if (timeGap >= 1000) {
            hideWelcomeView();
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideWelcomeView();
                }
            }, 3000 - timeGap);
        }
    }

    /**
     * Runs on the UI thread; the storage prompt honors the "never prompt" choice saved by the
     * dialog's checkbox, and the update check is deferred until the overlay is gone.
     */
    private void hideWelcomeView() {
        mWelcome.setVisibility(View.GONE);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !PreferenceManagerUtil.getNoSdcardNoPrompt(this)) {
            showDialog(DIALOG_NO_SDCARD);
        }

        checkUpdate();
    }

    /**
     * Called from onDestroy; the timeline loop sees the flag at its next iteration and the since
     * id is then not advanced.
     */
    private void forceEndInitWeibo() {
        initWeiboSwitch = false;
    }

    private void forceEndInitFriend() {
        initFriendSwitch = false;
    }
    
    /**
     * Pages backwards from the newest posts newer than the stored since id, storing and announcing
     * each page. The since id is advanced only when the loop was not stopped by onDestroy. The
     * latch is counted down in onPostExecute in every case, including offline and after errors.
     */
    private void initWeiboData(final int tag) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                long sinceId = PreferenceManagerUtil.getSinceID(WHMainActivity.this);
                Logger.d(TAG, "initWeiboData sinceId:" + sinceId + " initWeiboSwitch:"
                        + initWeiboSwitch);

                // No page is larger than the user's update-count setting nor larger than
                // Constants.WEIBO_PAGE_SIZE.
                int pageSize = Math.min(PreferenceManagerUtil.getWeiboUpdateCount(
                        getApplicationContext()), Constants.WEIBO_PAGE_SIZE);
                String token = PreferenceManagerUtil.getAccessToken(getApplicationContext());
                long maxID = 0;
                if (CheckUtil.isConnected(WHMainActivity.this)) {
                    int weiboCount = 0;
                    try {
                        int page = 0;
                        while (initWeiboSwitch) {
                            page++;
                            String resultStr = Weibo.getInstance()
                                    .getFriendsTimeline(getApplicationContext(), token,
                                            sinceId + "", maxID + "", pageSize + "", page + "");
                            Logger.e(TAG, "initWeiboData page:" + page);
                            ArrayList<WHWeibo> weiboList = WeiboImpl.getWeiboList(resultStr);
                            int count = (weiboList == null ? 0 : weiboList.size());
                            Logger.e(TAG, "initWeiboData weiboList size:" + count);
                            if (count > 0) {
                                // maxID is pinned to the newest id of the first page, so later
                                // pages are read against that fixed top even if new posts arrive
                                // meanwhile.
                                if (maxID == 0) {
                                    maxID = weiboList.get(0).id;
                                }
                                // Each page is stored, the table trimmed and the page told to
                                // reload before the next request, so the UI fills in as pages
                                // arrive.
                                WHWeiboDao.insertWHWeiboList(WHMainActivity.this, weiboList);
                                WHWeiboDao.deleteRedundantData(WHMainActivity.this);
                                handler.sendEmptyMessage(MSG_UPDATE_WEIBOS);
                            } else {
                                // An empty or unparsable page means the server has no more posts
                                // in this range.
                                break;
                            }

                            weiboCount += count;
                            
                            // Stops once enough was fetched and stored: with 20 posts per page and
                            // a setting of 50, after page 3 weiboCount is 60, and the loop ends
                            // when the database also holds at least 50 posts newer than sinceId.
                            if (weiboCount >= PreferenceManagerUtil.getWeiboUpdateCount
                                    (getApplicationContext()) && 
                                    WHWeiboDao.getNewWeiboCount(WHMainActivity.this, sinceId) >=
                                    PreferenceManagerUtil.getWeiboUpdateCount
                                    (getApplicationContext())){
                                    break;
                            }
                        }

                        // The new since id is the largest id in the database, so the next refresh
                        // asks only for newer posts.
                        if (initWeiboSwitch) {
                            PreferenceManagerUtil.setSinceID(WHMainActivity.this,
                                    WHWeiboDao.getMaxWeiboId(WHMainActivity.this));
                            Logger.e(TAG, "initWeiboData successed");
                        }
                    } catch (final WeiboException weiboException) {
                        weiboException.printStackTrace();
                        // The exception is handled on the UI thread via handler, since the handler
                        // may show UI.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtil.handleWeiboException(weiboException, WHMainActivity.this);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(TAG, "initWeiboData e:" + e.toString());
                    }
                    Logger.e(TAG, "****initWeiboData weiboCount =" + weiboCount);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                checkRefreshOver(tag, TYPE_WEIBO);
            }
        }.execute();
    }

    /**
     * Shows stored friends first when not forced, then fetches the bilateral friend list page by
     * page when forced or when nothing is stored. Writes go to the database and each write posts
     * the whole list through notifyFriendsChanged. The Boolean result reports whether the welcome
     * check was already sent.
     */
    public void initFriendsData(final boolean forceFromServer, final int tag) {
        Logger.d(TAG, "initFriendsData");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                boolean hasCheckWelcome = false;
                boolean isFirstTime = false;
                // Set only when the server's whole list has been fetched.
                boolean fetched = false;

                // Stored friends are shown right away with type 0, which writes nothing and only
                // redraws.
                if (!forceFromServer) {
                    ArrayList<WHFriend> friends = WHFriendDao.getFriendList(WHMainActivity.this);
                    if (friends == null || friends.isEmpty()) {
                        Logger.d(TAG, "getFriendList is null");
                        isFirstTime = true;
                    } else {
                        Logger.d(TAG, "getFriendList size:" + friends.size());
                        updateFriendsList(friends, 0);
                        AndroidSystemService.getInstance().updateFriendList();
                    }
                } else {
                    Logger.d(TAG, "getFriendList forceFromServer is true");
                }

                // TAG_OUT_SIDE callers never reach the server, even when forced.
                if (tag != TAG_OUT_SIDE && (forceFromServer || isFirstTime)) {
                    try {
                        if (CheckUtil.isConnected(WHMainActivity.this)) {
                            int page = 0;
                            String token = PreferenceManagerUtil
                                    .getAccessToken(getApplicationContext());
                            String uid = PreferenceManagerUtil.getUID(getApplicationContext());
                            while (initFriendSwitch) {
                                Logger.d(TAG, "initFriend page:" + page);
                                page++;
                                String result = Weibo.getInstance().getBilateralFriends(
                                        getApplicationContext(), token, uid, Constants.FRIEND_PAGE_SIZE + "", page + "");
                                ArrayList<WHFriend> friendList = WeiboImpl.getFriendList(result);
                                // On the start, the welcome check is sent after the first response
                                // whether or not it held friends, so the overlay does not wait for
                                // the whole list.
                                if (page == 1 && tag == TAG_START) {
                                    hasCheckWelcome = true;
                                    handler.sendEmptyMessage(MSG_CHECK_WELCOME_VIEW);
                                }
                                if (friendList == null || friendList.size() <= 0) {
                                    break;
                                }
                                // Type 3 on an empty database inserts rows and adds the helper
                                // entry; type 1 on later fetches updates or inserts each friend.
                                updateFriendsList(friendList, isFirstTime ? 3 : 1);
                            }
                            AndroidSystemService.getInstance().updateFriendList();
                            // A loop stopped by onDestroy did not fetch the whole list.
                            fetched = initFriendSwitch;
                        }
                    } catch (final WeiboException weiboException) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtil.handleWeiboException(weiboException, WHMainActivity.this);
                            }
                        });
                        weiboException.printStackTrace();
                        Logger.e(TAG, "GetFriendsTask WeiboException:" + weiboException.toString());
                        // Even after a failure a forced refresh posts a final type 2 update so the
                        // page redraws; the early return skips the old-entry cleanup.
                        if (forceFromServer) {
                            updateFriendsList(null, 2);
                        }
                        return hasCheckWelcome;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return hasCheckWelcome;
                    }
                    // Old entries are deleted before the current list is marked old, so the rows
                    // just fetched survive until the next refresh. Without a whole fresh list
                    // (offline, or stopped by onDestroy) nothing is deleted.
                    if (fetched && !isFirstTime && tag != TAG_OUT_SIDE) {
                        WHFriendDao.deleteOldFriendList(WHMainActivity.this);
                        WHFriendDao.updateFriendListToOld(WHMainActivity.this);
                    }
                }
                // Type 2 writes nothing; it re-reads and posts the list once more after the
                // database changes above.
                if (forceFromServer) {
                    updateFriendsList(null, 2);
                }
                return hasCheckWelcome;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Every return in doInBackground yields hasCheckWelcome, so the cast always sees a
                // Boolean.
                boolean hasCheckWelcome = (Boolean)result;
                checkRefreshOver(tag, TYPE_FRIEND);
                // When the start never asked the server for a first page (offline, friends already
                // stored, or an error before it), the welcome check is sent from here so the
                // overlay still goes away.
                if (tag == TAG_START && !hasCheckWelcome) {
                    handler.sendEmptyMessage(MSG_CHECK_WELCOME_VIEW);
                }
            }
        }.execute();
    }

    /**
     * With three stored strings whose first is not empty, the user info is shown from preferences
     * and the latch counted down at once. Otherwise a WeiboImpl task fetches it, saves it to
     * preferences so the next call uses the stored copy, and counts down in onComplete or onError.
     */
    private void initUserData(final int tag) {
        String[] userInfo = PreferenceManagerUtil.getUserInfo(getApplicationContext());
        if (userInfo != null && userInfo.length == 3 && !TextUtils.isEmpty(userInfo[0])) {
            mMainPage.updateUserInfo(userInfo[0], userInfo[1], Boolean.parseBoolean(userInfo[2]));
            checkRefreshOver(tag, TYPE_USER);
        } else {
            Logger.d(TAG, "begin GetUserInfoTask");
            new WeiboImpl.GetUserInfoTask(getApplicationContext(), new WeiboImpl.OnWeiboCompleteListener() {

                @Override
                public void onComplete(Object params) {
                    if (params != null) {
                        String[] result = (String[])params;
                        // A result of any length other than three is ignored, but the latch is
                        // still counted down below.
                        if (result != null && result.length == 3) {
                            mMainPage.updateUserInfo(result[0], result[1],
                                    Boolean.parseBoolean(result[2]));
                            PreferenceManagerUtil.saveUserInfo(getApplicationContext(), result[0],
                                    result[1], Boolean.parseBoolean(result[2]));
                        }
                    }
                    checkRefreshOver(tag, TYPE_USER);
                }

                @Override
                public void onError(final WeiboException e) {
                    Logger.e(TAG, "GetUserInfoTask WeiboException code:" + e.getStatusCode()
                            + "msg:" + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtil.handleWeiboException(e, WHMainActivity.this);
                        }
                    });
                    // A failed request gets no onComplete, so it counts down here.
                    checkRefreshOver(tag, TYPE_USER);
                }
            }).execute(PreferenceManagerUtil.getAccessToken(getApplicationContext()),
                    PreferenceManagerUtil.getUID(getApplicationContext()));
        }
    }

    /**
     * Types: 0 and 2 only notify, 1 updates or inserts, 3 inserts and on the first insert ever
     * puts the helper entry at index 0; a preference flag keeps the helper from being added twice.
     */
    private void updateFriendsList(ArrayList<WHFriend> friends, int type) {
        if (type == 1) {
            WHFriendDao.updateInsertFriendList(this, friends);
        } else if (type == 3) {
            if (!PreferenceManagerUtil.getHasBeanInseartHelperToDB(this) && friends != null) {
                friends.add(0, CommonUtil.createHelperWHFriend(this));
                PreferenceManagerUtil.setHasBeanInseartHelperToDB(this, true);
                Logger.d(TAG, "createHelper uid = 11111");
            }
            WHFriendDao.insertFriendList(this, friends);
        }
        notifyFriendsChanged(type);
    }

    /**
     * Reads the full list from the database on the calling thread, which keeps the read off the UI
     * thread when called from the friends task, then sends it to the handler.
     */
    public void notifyFriendsChanged(int type) {
        ArrayList<WHFriend> totalFriends = WHFriendDao.getFriendList(this);
        handler.obtainMessage(MSG_UPDATE_FRIENDS, type, type, totalFriends).sendToTarget();
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause()");
        // Pairs with the registration in onResume.
        unregisterReceiver(mIntentReceiverLogin);
        super.onPause();
    }

    /**
     * Stops the paging loops and removes the receivers registered in onCreate; the try covers a
     * creation that ended early at the redirect, where they were never registered.
     */
    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        instance = null;
        forceEndInitWeibo();
        forceEndInitFriend();
        

        try {
            unregisterReceiver(mMessageReceiver);
            unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Builds the no-storage dialog requested by hideWelcomeView; its checkbox stores the choice
     * that hideWelcomeView reads before showing the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_NO_SDCARD:
                dialog = AlertDialogManager.createNoSdcardDialog(this, getString(R.string.without_sdcard_hint),
                        getString(R.string.never_prompt),
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                PreferenceManagerUtil.setNoSdcardNoPrompt(WHMainActivity.this,
                                        isChecked);
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Checks for an update only when the stored last-check time is not after
     * DateUtils.getDateByGap(0), the device is online and external storage is mounted. The time is
     * stored before asking, so repeated calls do not repeat the check.
     */
    private void checkUpdate() {
        Date date = new Date(PreferenceManagerUtil.getLastCheckUpdateTime(WHMainActivity.this));
        if (!date.after(DateUtils.getDateByGap(0)) && CheckUtil.isConnected(this) 
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            PreferenceManagerUtil.setLastCheckUpdateTime(WHMainActivity.this,
                    System.currentTimeMillis());
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.update(this);
            // Automatic popup is off, so an available update is shown only through
            // showUpdateDialog from the listener.
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
    
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    switch (updateStatus) {
                        case 0: // has update
                            showUpdateDialog(updateInfo);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Fills the version and change log into the update_dialog_content format string; a click
     * downloads from the response path, with the version passed along to the download.
     */
    private void showUpdateDialog(UpdateResponse updateInfo) {
        Logger.d(TAG, "update checkUpdateResult");
        final String url = updateInfo.path;
        final String version = updateInfo.version;
        String content = String.format(getString(R.string.update_dialog_content), version,
                updateInfo.updateLog);
        Dialog dialog = AlertDialogManager.createUpdateDialog(this, content,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtil.downloadFile(WHMainActivity.this, url, version);
                    }
                });
        dialog.show();
    }

    /**
     * Does nothing when no activity is alive, so callers need no lifecycle check; a repeated key
     * replaces the older entry.
     */
    public static void put(String key, Bitmap bitmap) {
        if (instance != null) {
            instance.imageCache.put(key, new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * The ASSISTANT_ICON key always yields the bundled assistant drawable; any other key returns
     * null when absent, when the bitmap was reclaimed, or when no activity is alive.
     */
    public static Bitmap getBitmapFromCache(String imageSource) {
        if (instance != null) {
            if ("ASSISTANT_ICON".equals(imageSource)) {
                return ((BitmapDrawable)instance.getResources().getDrawable(R.drawable.assistant))
                        .getBitmap();
            } else {
                SoftReference<Bitmap> softReference = instance.imageCache.get(imageSource);
                if (softReference != null) {
                    return softReference.get();
                }
            }
        }
        return null;
    }

    /**
     * Notification type 1 opens the message record groups and type 2 the message logs; any other
     * value, including the default -1, opens nothing. The overlay is hidden first so returning to
     * this screen shows the pages, and the extras are copied to the new screen.
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {
            int type = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", -1);
            Logger.d(TAG, "checkIntent type:" + type);
            Intent mIntent = null;
            if (type == 1) {
                mIntent = new Intent(this, WHMessageRecordGroupActivity.class);
            } else if (type == 2) {
                mIntent = new Intent(this, WHMessageLogsActivity.class);
            }
            if (mIntent != null) {
                mWelcome.setVisibility(View.GONE);
                mIntent.putExtras(intent.getExtras());
                startActivity(mIntent);
            }
        }
    }

    /**
     * A timeline post read in another screen comes back by id and is highlighted; -1 means the
     * extra was missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            case WHWeiboPage.REQUEST_READ_WEIBO:
                if (resultCode == RESULT_OK) {
                    long weiboID = data.getLongExtra("EXTRA_CURRENT_WEIBO_ID", -1);
                    Logger.d(TAG, "onActivityResult weiboID:" + weiboID);
                    if (weiboID != -1) {
                        mWeiboPage.setHighLight(weiboID);
                    }
                }
                break;
        }
    }


    /**
     * Registers the user id with the presence server by HTTP GET and parses the reply into a
     * success flag. Any exception or non-200 status leaves false, which onPostExecute stores, so
     * onCreate tries again on the next launch. The stream is closed in finally whatever happens.
     */
    private class RegisterUserTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(final String... name) {
            Boolean result = false;

            NetworkHelper helper = new NetworkHelper();
            PresenceParser parser = new PresenceParser();
            InputStream is = null;
            Logger.d(TAG, "RegisterUserTask. ");

            try {
                String url = UrlHelper.getServiceUrl("plugins/userService/userservice");
                HashMap<String, String> params = UrlHelper.getRegisterParams(name[0]);
                HttpResponse response = helper.performGet(url, params);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                Logger.d(TAG, "statusCode=" + statusCode);
                if (HttpStatus.SC_OK == statusCode) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        is = entity.getContent();
                        Logger.d(TAG, "get xml from url=" + url + ", xml=" + is);
                        result = parser.parseResult(is);
                        Logger.i(TAG, "register status:" + result);
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // do nothing
                    }

                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            Logger.i(TAG, "(onPostExecute)register status:" + result);
            PreferenceManagerUtil.storeRegisterStatus(getApplicationContext(), result);
        }
    }
}
