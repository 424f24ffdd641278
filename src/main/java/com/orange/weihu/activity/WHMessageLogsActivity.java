/*
 * Hosts the chat screen with one friend. onCreate clears the new-message notification and counter,
 * closes any open WHNewMessageActivity, then reads the user id, name and avatar URL from the
 * intent extras. The panel registers its receiver in onResume and unregisters it in onPause, and
 * onResume loads the conversation only when a positive user id arrived. Buttons go back, send the
 * typed text through the panel, or start a call when the friend is online.
 */
package com.orange.weihu.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriendDao;

/**
 *@description WHMessageLogsActivity.class 主类
 */
public class WHMessageLogsActivity extends UMengActivity implements
		View.OnClickListener {
	
	private static final String TAG = "WHMessageLogsActivity";

	private WHMessageLogsPanel mMessageLogsPanel;
	private EditText metMessage;
	/**
	 * Stays 0 when no extras arrived, and onResume then skips setUID.
	 */
	private long mUserId = 0;
	private String mUserName;
	private String mProfileImageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_message_logs);
		// 取消新消息通知
		
		((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.notifi_msg);
		Constants.UNREAD_MSG_NOTIFICATION = 0;
		
		if (WHNewMessageActivity.instance != null) {
			WHNewMessageActivity.instance.finish();
		}
		initView();
		initData();
		initListener();
	}

	private void initView() {
		// MessageLogsPanel
		mMessageLogsPanel = findViewById(R.id.messageLogsPanel);
		// EditText初始化
		metMessage = findViewById(R.id.etMessage);
	}

	private void initData() {
		// 初始化页面数据
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mUserId = bundle.getLong("user_id");
			mUserName = bundle.getString("user_name");
			mProfileImageUrl = bundle.getString(Constants.WH_FRIEND_URL);
		}
		// 初始化页面头部用户名称
		((TextView) findViewById(R.id.tvUserName)).setText(mUserName);
	}

	private void initListener() {
		// Button单击事件监听器
		findViewById(R.id.btnSend).setOnClickListener(this);
		findViewById(R.id.btnReturn).setOnClickListener(this);
		findViewById(R.id.btnCall).setOnClickListener(this);
	}

	// View.OnClickListener接口实现
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.btnReturn:
			finish();
			break;
		case R.id.btnCall:
			// 电话
			if(WHFriendDao.getFriendState(this, mUserId) == Constants.ON_LINE){
				intent = new Intent(this, WHCallingActivity.class);
				bundle = new Bundle();
				bundle.putLong("call_to_user", mUserId);
				bundle.putString(Constants.WH_BECALLED_NAME, mUserName);
				bundle.putString(Constants.WH_FRIEND_URL, mProfileImageUrl);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), R.string.call_later_hint, Toast.LENGTH_LONG).show();
			}
			
			break;

		case R.id.btnSend:
			Logger.d(TAG, "btn_send MEG HASLOGIN="+Constants.VOICE_CLIENT_HASLOGIN);
			 // 发送消息
			if (mMessageLogsPanel.sendMessageLog(metMessage.getText().toString())) {
				metMessage.setText(null);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		// 注册消息广播接收器
		mMessageLogsPanel.onResume();
		// MessageLogsPanel的初始化
		if (mUserId > 0) {
			// Running this in onResume means the history is re-read and marked read each time the
			// screen returns to the foreground.
			mMessageLogsPanel.setUID(mUserId);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 注销消息广播接收器
		mMessageLogsPanel.onPause();
		super.onPause();
	}
}
