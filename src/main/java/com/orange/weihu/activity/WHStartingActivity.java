/*
 * Launch activity that chooses the first screen by whether an access token is stored in
 * preferences. With no token it opens WHAuthorizeActivity and stays in the back stack; with a
 * token it opens WHMainActivity and finishes itself. The static instance field refers to the live
 * activity from onCreate until onDestroy.
 */
package com.orange.weihu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.orange.weihu.util.PreferenceManagerUtil;
import com.umeng.analytics.MobclickAgent;

public class WHStartingActivity extends UMengActivity {
    
	public static WHStartingActivity instance;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        // 捕获还错误信息，处理完毕直接发送
        MobclickAgent.onError(this);
        if (needsLogin()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName(getPackageName(), WHAuthorizeActivity.class.getName());
            startActivity(i);
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName(getPackageName(), WHMainActivity.class.getName());
            startActivity(i);
            finish();
        }
    }

    /**
     * 检查accesstoken是否存在
     * 如果存在直接跳入主页面，否则跳转到授权页面
     */
    private boolean needsLogin() {
        String token = PreferenceManagerUtil.getAccessToken(getApplicationContext());
        // A null or empty token means authorization is needed.
        return TextUtils.isEmpty(token);
    }
    
    @Override
    protected void onDestroy(){
    	// Cleared so the static field does not keep a destroyed activity reachable.
    	instance = null;
        super.onDestroy();
    }
}

/* vim :set ts=4 sw=4 sts=4 tw=100 */
