/*
 * Entry screen for Sina Weibo OAuth 2.0 login. On create it either loads a saved access token into
 * the shared Weibo singleton and goes straight to the main screen, or shows a login button that
 * starts authorization inside mllWebView. The login button path is taken when no token is stored
 * or a forced login is requested. The listener's onComplete saves the new token and then moves on;
 * if a different user id has logged in, it first wipes the local weibo, friend, message and call
 * data. Errors are passed to the UI thread through mHandler.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.orange.weihu.BuildConfig;
import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHMessageLogDao;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.CheckUtil;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboLoginListener;

public class WHAuthorizeActivity extends UMengActivity implements View.OnClickListener {

    /**
     * Intent extra flag; when true the activity ignores any stored token and shows the login
     * screen with an expired-token hint.
     */
    public static final String KEY_FORCE_LOGIN = "KEY_FORCE_LOGIN";

    private final String TAG = "WHAuthorizeActivity";

    private LinearLayout mllWebView;

    private Button mLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) {
            Logger.d(TAG, "onCreate");
        }
        // A stored token is enough to skip login; its expiry is not checked here, only copied into
        // the AccessToken.
        boolean isForce = getIntent().getBooleanExtra(KEY_FORCE_LOGIN, false);
        String accessToken = PreferenceManagerUtil.getAccessToken(getApplicationContext());
        if (isForce || accessToken == null) {
            if (isForce) {
                Toast.makeText(this, R.string.token_expired_hint, Toast.LENGTH_LONG).show();
            }
            setupViews();
        } else {
            String expiresIn = PreferenceManagerUtil.getExpiresIn(getApplicationContext());
            AccessToken token = new AccessToken(accessToken, Constants.SINA_SECRET);
            token.setExpiresIn(expiresIn);
            Weibo weibo = Weibo.getInstance();
            // The singleton is configured with the consumer key and secret here as well as in
            // onClick, because this path skips the login button.
            weibo.setupConsumerConfig(Constants.SINA_KEY, Constants.SINA_SECRET);
            weibo.setAccessToken(token);
            gotoMainActivity();
        }
    }

    private void setupViews() {
        setContentView(R.layout.authorize);
        mllWebView = findViewById(R.id.llWebView);

        mLogin = findViewById(R.id.btnLogin);
        mLogin.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == mLogin) {
            // Without a connection the authorization flow is not started, and a toast is shown
            // instead.
            if (CheckUtil.isConnected(this)) {
                Weibo weibo = Weibo.getInstance();
                weibo.setupConsumerConfig(Constants.SINA_KEY, Constants.SINA_SECRET);
                if (BuildConfig.DEBUG) {
                    Logger.d(TAG, "onClick Oauth2.0");
                }
                weibo.setRedirectUrl("https://api.weibo.com/oauth2/default.html");
                // Results come back through mWeiboLoginListener; the login page is placed in
                // mllWebView, the container that onKeyDown and onCancel later hide.
                weibo.authorize(this, mWeiboLoginListener, mllWebView);
            } else {
                CommonUtil.toast(getApplicationContext(), Constants.TOAST_NET_DISABLE);
            }
        }
    }

    private void gotoMainActivity() {
        startActivity(new Intent(this, WHMainActivity.class));
        finish();
    }

    /**
     * Only what == 0 is handled: obj is shown as a long toast, and the cast is guarded so a
     * non-String obj does not crash.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        String errorMessage = (String) msg.obj;
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        };
    };

    private WeiboLoginListener mWeiboLoginListener = new WeiboLoginListener() {

        @Override
        public void onWeiboException(final WeiboException e) {
            Logger.d(TAG, "authorize onWeiboException" + e.toString());
            // Posting to mHandler makes handleWeiboException run on the thread that built this
            // activity, which owns the handler.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    CommonUtil.handleWeiboException(e, WHAuthorizeActivity.this);
                }

            });
        }

        @Override
        public void onError(DialogError e) {
            mHandler.obtainMessage(0, e.getMessage()).sendToTarget();
        }

        @Override
        public void onComplete(Bundle values) {
            if (BuildConfig.DEBUG) {
                Logger.d(TAG, "authorize onComplete");
            }

            final String accessToken = values.getString("access_token");
            final String expiresIn = values.getString("expires_in");
            final String UID = values.getString("uid");
            String lastUID = PreferenceManagerUtil.getUID(getApplicationContext());
            // A first login with no stored UID keeps existing data. Only a switch to a different
            // UID clears the cached data, closes an open main screen and resets the user info and
            // the since ID to 0.
            if (lastUID != null && !lastUID.equals(UID)) {
                WHWeiboDao.deletAllWHWeibos(getApplicationContext());
                WHFriendDao.clearFriendList(getApplicationContext());
                WHMessageLogDao.clearWHMessageLogs(getApplicationContext());
                WHCallLogDao.deletAllWHCallLogs(getApplicationContext());
                if (WHMainActivity.instance != null) {
                    WHMainActivity.instance.finish();
                }
                PreferenceManagerUtil.saveUserInfo(getApplicationContext(), null, null, false);
                PreferenceManagerUtil.setSinceID(getApplicationContext(), 0);
            }
            AccessToken token = new AccessToken(accessToken, Constants.SINA_SECRET);
            token.setExpiresIn(expiresIn);
            Weibo weibo = Weibo.getInstance();
            weibo.setAccessToken(token);

            // Saved after the singleton gets the token so that the next launch can restore it in
            // onCreate without logging in again.
            PreferenceManagerUtil.storeWeiboAccessInfo(getApplicationContext(), accessToken,
                    expiresIn, UID);
            gotoMainActivity();
        }

        @Override
        public void onCancel() {
            Logger.d(TAG, "authorize onCancel");
            mllWebView.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hasProcessed = false;
        // Back first closes a visible login web view, judged by the container's first child,
        // instead of leaving the activity; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mllWebView.getVisibility() == View.VISIBLE
                && mllWebView.getChildCount() > 0
                && mllWebView.getChildAt(0).getVisibility() == View.VISIBLE) {
            mllWebView.setVisibility(View.GONE);
            hasProcessed = true;
        } else {
            hasProcessed = super.onKeyDown(keyCode, event);
        }
        return hasProcessed;
    }

    @Override
    protected void onDestroy() {
        if (BuildConfig.DEBUG) {
            Logger.d(TAG, "onDestroy");
        }
        // Closing this screen also finishes any starting screen that is still alive, so it does
        // not stay behind in the task.
        if (WHStartingActivity.instance != null) {
            WHStartingActivity.instance.finish();
        }
        super.onDestroy();
    }
}
