/*
 * A chat panel that keeps one conversation's messages in memory and shows them in a list with date
 * header rows inserted between days. setUID loads the conversation from the database on a
 * background thread and marks it read. sendMessageLog sends through VoiceClient, appends the
 * message locally and stores it in the background. A broadcast receiver, registered from onResume
 * to onPause, appends incoming messages for the current uid. Each change rebuilds the header list
 * and scrolls to its last row.
 */
package com.orange.weihu.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHMessageLog;
import com.orange.weihu.data.WHMessageLogDao;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

/**发送聊天记录的视图.
  *@description WHMessageLogsPanel.class 逻辑类
  */
public class WHMessageLogsPanel extends LinearLayout {
	/**
	 * Date-header rows carry this uid, with the formatted date as their message.
	 */
	private static final int MESSAGE_DATE_TIME_ID = -2;
	private NotificationManager mNotification;

	private long mUid;
	/**
	 * Messages without header rows; null until a load, send or receive fills it.
	 */
	private ArrayList<WHMessageLog> mMessageLogs = null;
	private WHMessagesListAdapter mMessageAdapter;
	private ListView mListView;

	public WHMessageLogsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.weihu_message_panel, this);

		mListView = findViewById(R.id.messages_log_list);
		mMessageAdapter = new WHMessagesListAdapter(context);

		mListView.setAdapter(mMessageAdapter);
		mNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 设置指定用户的uid，根据该uid，获取所有消息列表
	 *@param uid 用户id
	 */
	public void setUID(long uid) {
		mUid = uid;
		// Queries the messages in ascending time order, then marks them all read, both off the
		// main thread; the result replaces mMessageLogs on the main thread.
		new AsyncTask<Long, Integer, ArrayList<WHMessageLog>>() {
			@Override
			protected ArrayList<WHMessageLog> doInBackground(Long... params) {
				long uid = params[0];
				ArrayList<WHMessageLog> messageLogs = WHMessageLogDao.queryWHMessageLogs(
						getContext(), uid, "time asc");
				WHMessageLogDao.updateWHMessageLogReaded(getContext(), uid);
				return messageLogs;
			}

			protected void onPostExecute(ArrayList<WHMessageLog> result) {
				if (result != null) {
					mMessageLogs = result;
				} else {
					mMessageLogs = null;
				}
				update(changeDatesLogsList(mMessageLogs));
			}
		}.execute(mUid);
	}

	private void update(ArrayList<WHMessageLog> messgeList) {
		// Update chat log list.
		mMessageAdapter.setMessageLogsList(messgeList);
		// Scrolls to the last row so the newest message shows; a null or empty list skips this.
		if (messgeList != null && !messgeList.isEmpty()) {
			mListView.setSelection(messgeList.size() - 1);
		}
	}

	public boolean sendMessageLog(String message) {
		// Blank or whitespace-only text is rejected with a toast and false.
		if (message == null || message.trim().length() == 0) {
			Toast.makeText(getContext(), R.string.message_is_empty_hint,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		//判断用户是否已登录
		if (Constants.VOICE_CLIENT_HASLOGIN) {
			VoiceClient.getInstance().SendChat(String.valueOf(mUid), message);
			WHMessageLog messageLog = new WHMessageLog();
			messageLog.uid = mUid;
			messageLog.message = message;
			messageLog.time = System.currentTimeMillis();
			messageLog.setIsSend(true);
			if (mMessageLogs == null) {
				mMessageLogs = new ArrayList<WHMessageLog>();
			}
			mMessageLogs.add(messageLog);
			update(changeDatesLogsList(mMessageLogs));
			new AsyncTask<WHMessageLog, Integer, Object>() {
				@Override
				protected Object doInBackground(WHMessageLog... params) {
					WHMessageLogDao.insertWHMessageLog(getContext(), params[0]);
					return null;
				}
			}.execute(messageLog);
		} else {
			Toast.makeText(getContext(), "unlogin send fail", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 在消息记录中按日期插入日期标题项
	 *@param messageLogs 消息记录集合
	 *@return newMessageLogs 带日期标题的消息记录集合
	 */
	private ArrayList<WHMessageLog> changeDatesLogsList(ArrayList<WHMessageLog> messageLogs) {
		// A new header is added whenever DateUtils.compareDate finds a message's date differs from
		// the last header's date; e.g. messages on days A, A, B give [header A, m1, m2, header B,
		// m3]. Null or empty input returns null.
		ArrayList<WHMessageLog> newMessageLogs = null;
		if (messageLogs != null && messageLogs.size() > 0) {
			newMessageLogs = new ArrayList<WHMessageLog>();
			Date messageTime = new Date(messageLogs.get(0).time);
			WHMessageLog dateHeader = new WHMessageLog();
			dateHeader.uid = MESSAGE_DATE_TIME_ID;
			dateHeader.message = DateUtils.formateDate(messageTime);
			newMessageLogs.add(dateHeader);
			Date headerDate = messageTime;
			newMessageLogs.add(messageLogs.get(0));
			for (int i = 1; i < messageLogs.size(); i++) {
				Date nextMessageTime = new Date(messageLogs.get(i).time);
				if (nextMessageTime != null
						&& DateUtils.compareDate(headerDate, nextMessageTime) != 0) {
					WHMessageLog nextDateHeader = new WHMessageLog();
					nextDateHeader.uid = MESSAGE_DATE_TIME_ID;
					nextDateHeader.message = DateUtils.formateDate(nextMessageTime);
					newMessageLogs.add(nextDateHeader);
					headerDate = nextMessageTime;
				}
				newMessageLogs.add(messageLogs.get(i));
			}
			return newMessageLogs;
		}
		return newMessageLogs;
	}

	public void onResume() {
        try {
            // Only senders holding Constants.PERMISSION_MESSAGE can deliver to this receiver; a
            // failure is printed, not thrown.
            getContext().registerReceiver(messageReceiver,
                    new IntentFilter("ACTION_MESSAGE"), Constants.PERMISSION_MESSAGE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void onPause() {
		try {
		    // unregisterReceiver throws when the receiver is not registered; the catch turns that
		    // into a printed stack trace.
		    getContext().unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WHMessageLog message = intent.getParcelableExtra("EXTRA_MESSAGE");

			// Messages from any uid other than the open conversation are ignored.
			if (message != null && message.uid == mUid) {
				if (mMessageLogs == null) {
					mMessageLogs = new ArrayList<WHMessageLog>();
				}

				mMessageLogs.add(message);
				update(changeDatesLogsList(mMessageLogs));
				/*
				 * 判断当前发消息的账号和当前聊天的账号是否为同一个账号，如果是，则设置新接收到的消息为已读
				 */
				new AsyncTask<Long, Object, Object>() {
					protected Object doInBackground(Long... params) {
						WHMessageLogDao.updateWHMessageLogReaded(getContext(), params[0]);
						return null;
					}
				}.execute(message.uid);
				// After 700 ms the new-message notification is cancelled and the unread counter
				// reset, on the thread that created this Handler.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mNotification.cancel(R.string.notifi_msg);
						Constants.UNREAD_MSG_NOTIFICATION = 0;
					}
				}, 700);
			}
		}
	};
}
