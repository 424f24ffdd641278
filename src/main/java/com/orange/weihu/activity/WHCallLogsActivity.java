/*
 * Shows one contact's call history and offers message and call actions. onCreate takes the name,
 * uid, picture URL, online state and verified flag from the launching extras, with the state
 * falling back to a database lookup. It builds the header and clears both the missed-call
 * notification and the shared unread counter that WHCallInComingActivity raises. onResume reloads
 * the rows for that uid each time the screen returns, so calls logged in the meantime appear.
 */
package com.orange.weihu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.util.ImageAsyncLoader;

import java.util.ArrayList;

public class WHCallLogsActivity extends UMengActivity implements View.OnClickListener{
	private static final String TAG = "WHCallLogsActivity";
	private ListView mlvCallLogs;
	private TextView mtvTotalCount, mtvNoLogs;
	private ArrayList<WHCallLog> mCallList;
	private CallListAdapter mCallAdapter;
	private Intent mIntent;
	private String mNickName, mHeadIconUrl;
	private long mUid;
	/**
	 * Defaults to offline, which keeps the call button disabled when no extras arrive.
	 */
	private int mState = Constants.OFF_LINE;
	private ImageView mHeadIcon;
	public boolean mVerified = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_call_logs);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mNickName = bundle.getString(Constants.WH_NICK_NAME);
			mHeadIconUrl = bundle.getString(Constants.WH_FRIEND_URL);
			mUid = bundle.getLong(Constants.WH_USER_ID);
			// A state supplied by the launcher wins; otherwise the current state is read for this
			// uid.
			if (bundle.containsKey(Constants.WH_STATE)) {
				mState = bundle.getInt(Constants.WH_STATE);
			} else {
				mState = WHFriendDao.getFriendState(WHCallLogsActivity.this, mUid);
			}
			mVerified = bundle.getBoolean(Constants.WH_VERIFIED);
		}
		Logger.d(TAG, "mNickName = " + mNickName + ",mUid = " + mUid);
		
		initView();
		mCallAdapter = new CallListAdapter(this);
		mlvCallLogs.setAdapter(mCallAdapter);
		
		// Uses the same notification id and counter as the incoming-call screen, so opening any
		// contact's log clears both.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.string.notifi_call);
		Constants.UNREAD_CALL_NOTIFICATION = 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		initData();
		// Runs after initData on every resume, so the adapter always gets the freshly queried
		// list, which may be null.
		mCallAdapter.setCallLogsList(mCallList);
	}
	
	private void initData() {
		// Rows come sorted by _id descending. A null result counts as 0 calls and, like an empty
		// list, shows the no-logs text.
		mCallList = WHCallLogDao.queryWHCallLogs(this, mUid, "_id desc");
		String callCountTitel = String.format(getResources().getString(R.string.total_call_times), mCallList == null ? 0 : mCallList.size());
		if(mCallList == null || mCallList.isEmpty()){
			mtvNoLogs.setVisibility(View.VISIBLE);
		}else{
			mtvNoLogs.setVisibility(View.GONE);
		}
		mtvTotalCount.setText(callCountTitel);
	}

	private void initView() {
		String logsTitel = String.format(getResources().getString(R.string.call_logs_title), mNickName);
		TextView mtvTitle = findViewById(R.id.tvCallLogsTitle);
		mtvTitle.setText(logsTitel);
		mtvTotalCount = findViewById(R.id.tvTotalCount);
		mtvNoLogs = findViewById(R.id.tvNoLogs);
		TextView mtvNickName = findViewById(R.id.tvUserName);
		mtvNickName.setText(mNickName);
		mlvCallLogs = findViewById(R.id.lvCallLogs);
		findViewById(R.id.btnMessage).setOnClickListener(this);
		View mbtnCall = findViewById(R.id.btnCall);
		mbtnCall.setOnClickListener(this);
		// Calling is offered only for an online contact. The state is read once in onCreate and
		// not refreshed on resume.
		if (mState != Constants.ON_LINE) {
			mbtnCall.setEnabled(false);
		} else {
			mbtnCall.setEnabled(true);
		}
		
		if (mVerified) {
			findViewById(R.id.ivValid).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ivValid).setVisibility(View.GONE);
		}
		findViewById(R.id.btnReturn).setOnClickListener(this);
		
		mHeadIcon = findViewById(R.id.icon);
		// With no URL the default picture shows. Otherwise the cache is tried, then an async load
		// whose failure falls back to the default.
		if (mHeadIconUrl == null) {
			mHeadIcon.setImageResource(R.drawable.photo_default);
		} else {
			Bitmap result = WHMainActivity.getBitmapFromCache(mHeadIconUrl);
	        if (result != null) {
	        	mHeadIcon.setImageBitmap(result);
	        } else {
	             ImageAsyncLoader loader = new ImageAsyncLoader(this,
	                 new ImageAsyncLoader.OnImageLoadedCallback() {
	                     public void onImageLoaded(Bitmap result) {
	                         if (result != null) {
	         					mHeadIcon.setImageBitmap(result);
	         					WHMainActivity.put(mHeadIconUrl, result);
	       					} else {
	       						mHeadIcon.setImageResource(R.drawable.photo_default);
	                         }
	                 }
	             }, false);
	             loader.execute(new String[]{ mHeadIconUrl });
	         }
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReturn:
			finish();
			break;
		case R.id.btnMessage:
			// The message screen takes the literal user_name and user_id keys, not the Constants
			// keys used for the other extras.
			mIntent = new Intent(this, WHMessageLogsActivity.class);
			mIntent.putExtra("user_name", mNickName);
			mIntent.putExtra("user_id", mUid);
			mIntent.putExtra(Constants.WH_FRIEND_URL, mHeadIconUrl);
			startActivity(mIntent);
			break;
		case R.id.btnCall:
			// Same extras as the call button in WHCallRecordAdapter: the uid under call_to_user,
			// plus the name and picture URL.
			mIntent = new Intent(this, WHCallingActivity.class);
			Bundle b = new Bundle();
			b.putLong("call_to_user", mUid);
			b.putString(Constants.WH_BECALLED_NAME, mNickName);
			b.putString(Constants.WH_FRIEND_URL, mHeadIconUrl);
			mIntent.putExtras(b);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

}
