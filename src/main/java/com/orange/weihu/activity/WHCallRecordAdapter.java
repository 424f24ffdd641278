/*
 * List adapter for call-record rows, one per WHCallGroup. Each row shows the picture, name,
 * verified badge, last call type, day and duration, total count and a call button. It holds the
 * caller's list by reference, and updateData swaps in a new list and asks the list view to redraw.
 * getView recycles rows through a ViewHolder and keeps any pending picture loader in the picture
 * view's tag, so a recycled row can cancel it. Tapping the picture opens the friend's detail
 * screen; the call button, enabled only for online contacts, opens WHCallingActivity.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHCallGroup;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageAsyncLoader;

import java.util.ArrayList;
import java.util.Date;

class WHCallRecordAdapter extends BaseAdapter{
    /**
     * May be null, in which case getCount reports 0 rows and getItem returns null.
     */
    private ArrayList<WHCallGroup> mWHCallGroupList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    
    WHCallRecordAdapter(Context context, ArrayList<WHCallGroup> initData) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mWHCallGroupList = initData;
    }
    
    /**
     * Keeps the given list itself rather than a copy, then triggers a redraw of all visible rows.
     */
    void updateData(ArrayList<WHCallGroup> list) {
        mWHCallGroupList = list;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return (mWHCallGroupList == null) ? 0 : mWHCallGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return (mWHCallGroupList == null) ? null : mWHCallGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row slot, not a particular group.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;
		// New rows are inflated and their child views cached in a ViewHolder on the tag; recycled
		// rows reuse that holder.
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.weihu_call_recode_item, null);
            holder = new ViewHolder();
            holder.headicon = convertView.findViewById(R.id.icon);
            holder.nickName = convertView.findViewById(R.id.nickname);
            holder.valid = convertView.findViewById(R.id.valid);
            holder.lastCallStatus = convertView.findViewById(R.id.last_call_statu);
            holder.lastCall_day = convertView.findViewById(R.id.last_call_day);
            holder.lastCallDurantion = convertView.findViewById(R.id.last_call_duration);
            holder.total_call_count = convertView.findViewById(R.id.total_call_count);
            holder.call = convertView.findViewById(R.id.btn_call);
            convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		if (mWHCallGroupList != null && !mWHCallGroupList.isEmpty()) {
			final WHCallGroup callGroup = mWHCallGroupList.get(position);
			// cancel a load still pending from the view's previous row, whichever way this row
			// gets its picture
			ImageAsyncLoader loader = (ImageAsyncLoader)holder.headicon.getTag();
			if (loader != null) {
				loader.cancel(true);
			}
			if (callGroup.profile_image_url == null) {
				holder.headicon.setImageResource(R.drawable.photo_default);
			} else {
				Bitmap result = WHMainActivity.getBitmapFromCache(callGroup.profile_image_url);
		        if (result != null) {
		        	holder.headicon.setImageBitmap(result);
		        } else {
		             // Final copy for the callback. The callback writes to whatever row this view
		             // shows when the load finishes, which is why a stale load is cancelled above.
		             final ViewHolder itemHolder = holder;
		             loader = new ImageAsyncLoader(mContext,
		                 new ImageAsyncLoader.OnImageLoadedCallback() {
		                     public void onImageLoaded(Bitmap result) {
		                         if (result == null) {
		                        	 itemHolder.headicon.setImageResource(R.drawable.photo_default);
		                         } else {
		                        	itemHolder.headicon.setImageBitmap(result);
		         					WHMainActivity.put(callGroup.profile_image_url, result);
		                         }
		                 }
		             }, false);
		             loader.execute(new String[]{ callGroup.profile_image_url });
		             // Kept on the view so the next getView for this view can cancel it.
		             holder.headicon.setTag(loader);
		         }
			}
			
			// A null or empty name shows blank text, so a recycled row doesn't keep the previous
			// name.
			if (TextUtils.isEmpty(callGroup.screen_name)) {
				holder.nickName.setText("");
			} else{
				holder.nickName.setText(callGroup.screen_name);
			}
			
			if (callGroup.verified) {
				holder.valid.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the badge's space, so names line up across
				// rows.
				holder.valid.setVisibility(View.INVISIBLE);
			}
			
			if (callGroup.lastCallType == WHCallType.MISSED) {
				holder.lastCallStatus.setImageResource(R.drawable.call_miss_pic);
			} else if (callGroup.lastCallType == WHCallType.RECEIVED) {
				holder.lastCallStatus.setImageResource(R.drawable.call_in_pic);
			} else if (callGroup.lastCallType == WHCallType.PLACED) {
				holder.lastCallStatus.setImageResource(R.drawable.call_out_pic);
			}
			
			// A time of 0 clears the text, as do a duration of 0 and a count of 0 below, so
			// recycled rows don't show old values.
			if (callGroup.lastCallTime != 0) {
				holder.lastCall_day.setText(DateUtils.formateDay(new Date(callGroup.lastCallTime)));
			} else {
				holder.lastCall_day.setText("");
			}
			
			if (callGroup.lastCallDuration != 0) {
				holder.lastCallDurantion.setText(String.format(mContext.getResources().getString(R.string.call_duration), DateUtils.msToMS(callGroup.lastCallDuration)));
			} else {
				holder.lastCallDurantion.setText("");
			}
			
			if (callGroup.calllogCount > 0) {
				holder.total_call_count.setText(String.format(mContext.getResources().getString(R.string.total_call_times), callGroup.calllogCount));
			} else {
				holder.total_call_count.setText("");
			}
			
			holder.headicon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The friend is looked up when tapped, by the group's uid, and passed as
					// FRIEND_OBJECT.
					WHFriend friend = WHFriendDao.getFriend(mContext, callGroup.uid);
					Intent mIntent = new Intent(mContext, WHFriendDetailActivity.class);
					mIntent.putExtra("FRIEND_OBJECT", friend);
					mContext.startActivity(mIntent);
				} 
			});
			
			// Same extras as WHCallLogsActivity's call button: call_to_user with the uid, plus the
			// name and picture URL.
			holder.call.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent_call = new Intent(mContext, WHCallingActivity.class);
					Bundle b = new Bundle();
					b.putLong("call_to_user", callGroup.uid);
					b.putString(Constants.WH_BECALLED_NAME, callGroup.screen_name);
					b.putString(Constants.WH_FRIEND_URL, callGroup.profile_image_url);
					intent_call.putExtras(b);
					mContext.startActivity(intent_call);
				} 
			});
			
			// Same online-only rule as WHCallLogsActivity. It is set on every bind because
			// recycled rows keep the previous row's enabled state.
			if (callGroup.state != Constants.ON_LINE) {
				holder.call.setEnabled(false);
			} else {
				holder.call.setEnabled(true);
			}
		}
        return convertView;
    }
    
    /**
     * Cached child views of one row. headicon's tag also carries the row's pending
     * ImageAsyncLoader.
     */
    private class ViewHolder{
        public ImageView headicon;
        public TextView nickName;
        public ImageView valid;
        public ImageView lastCallStatus;
        public TextView lastCall_day;
        public TextView lastCallDurantion;
        public TextView total_call_count;
        public ImageView  call;
    }
}
