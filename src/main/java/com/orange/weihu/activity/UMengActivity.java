package com.orange.weihu.activity;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base activity that reports each resume and pause to the analytics agent.
 */
public class UMengActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
