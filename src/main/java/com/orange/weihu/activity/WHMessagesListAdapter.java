/*
 * Shows a conversation log in which each row is either a date separator or one message bubble. A
 * row whose uid equals the date marker shows its message text as the date label; other rows show
 * the text and time on the incoming or outgoing side, chosen by getIsSend. Every row inflates one
 * layout holding all three sections, and getView makes exactly one of them visible.
 * setMessageLogsList replaces the whole list and refreshes the view.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.data.WHMessageLog;
import com.orange.weihu.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class WHMessagesListAdapter extends BaseAdapter {
	
	/**
	 * A uid of -2 marks a row as a date header, not a message.
	 */
	private static final int MESSAGE_DATE_TIME_ID = -2;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Both fields are overwritten by each getView call and hold only the row being bound.
	 */
	private MessageHolder mHolder;
	private ArrayList<WHMessageLog> mMessageLogs = null;
	
	private WHMessageLog mCurrentMessageLog;
	
	public WHMessagesListAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setMessageLogsList(ArrayList<WHMessageLog> messages) {
		this.mMessageLogs = messages;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return  mMessageLogs != null ? mMessageLogs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Callers must ask only once a list is set; without one getCount is 0, so the list view
		// never asks.
		return mMessageLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.weihu_messagelog_item, null);
			
			mHolder = new MessageHolder();
			mHolder.messageOutText = convertView.findViewById(R.id.message_out_text);
			mHolder.messageOutTime = convertView.findViewById(R.id.message_out_time);
			mHolder.messageInText = convertView.findViewById(R.id.message_in_text);
			mHolder.messageInTime = convertView.findViewById(R.id.message_in_time);
			mHolder.date_time = convertView.findViewById(R.id.date_text);
			mHolder.dateLinear = convertView.findViewById(R.id.date_linear);
			mHolder.messageOutLinear = convertView.findViewById(R.id.message_out_linear);
			mHolder.messageInLinear = convertView.findViewById(R.id.message_in_linear);
			
			convertView.setTag(mHolder);
		} else {
			mHolder = (MessageHolder) convertView.getTag();
		}
		
		mCurrentMessageLog = mMessageLogs.get(position);
		
		// A null entry leaves the recycled row showing whatever it last held.
		if(mMessageLogs == null || mCurrentMessageLog == null) {
			return convertView;
		}
		
		// Date headers hide both bubble sections, so a recycled message row does not keep its
		// bubble.
		if(mCurrentMessageLog.uid == MESSAGE_DATE_TIME_ID) {
			
			mHolder.dateLinear.setVisibility(View.VISIBLE);
			mHolder.messageOutLinear.setVisibility(View.GONE);
			mHolder.messageInLinear.setVisibility(View.GONE);
			
			mHolder.date_time.setText(mCurrentMessageLog.message);
			
			
		} else {
			
			mHolder.dateLinear.setVisibility(View.GONE);
			
			// Received messages use the incoming section; in both branches the time is taken as
			// epoch milliseconds for the Date.
			if(!mCurrentMessageLog.getIsSend()) {
				mHolder.messageOutLinear.setVisibility(View.GONE);
				mHolder.messageInLinear.setVisibility(View.VISIBLE);
				
				mHolder.messageInText.setText(mCurrentMessageLog.message);
				
				mHolder.messageInTime.setText(DateUtils.formateTime(new Date(mCurrentMessageLog.time)));
				
			} else {
				
				mHolder.messageOutLinear.setVisibility(View.VISIBLE);
				mHolder.messageInLinear.setVisibility(View.GONE);
				
				mHolder.messageOutText.setText(mCurrentMessageLog.message);
				
				mHolder.messageOutTime.setText(DateUtils.formateTime(new Date(mCurrentMessageLog.time)));
				
			}
			
		}
		
		return convertView;
	}

	

	class MessageHolder {
		TextView messageOutText;
		TextView messageOutTime;
		TextView messageInText;
		TextView messageInTime;
		TextView date_time;
		LinearLayout dateLinear;
		View messageOutLinear;
		View messageInLinear;
	}
}
