/*
 * Lists friends' screen names, one text row each, reusing row views through a ViewHolder.
 * updateData swaps the list reference without sorting it.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.data.WHFriend;

import java.util.ArrayList;

class WHFriendQuickCallAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<WHFriend> mFriends;
	
	WHFriendQuickCallAdapter(Context context, ArrayList<WHFriend> initData) {
		mLayoutInflater = LayoutInflater.from(context);
		mFriends = initData;
	}

	public void updateData(ArrayList<WHFriend> friends) {
		mFriends = friends;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (mFriends == null ? 0 : mFriends.size());
	}

	@Override
	public Object getItem(int position) {
		// A null list gives null. Otherwise out-of-range positions are passed straight to
		// ArrayList.get.
		return (mFriends == null ? null : mFriends.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.weihu_friend_quick_call_item, null);
			holder = new ViewHolder();
			holder.friendName = convertView.findViewById(R.id.friend_nick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
  
		if(mFriends!=null){
			String name=mFriends.get(position).getScreenName();
			// A null name or a null list clears the text, so a recycled row never keeps the
			// previous friend's name.
			if(name!=null)
				holder.friendName.setText(name);
			else
				holder.friendName.setText(null);
		} else {
			holder.friendName.setText(null);
		}

		return convertView;
	}
	
	private class ViewHolder {
		TextView friendName;
	}
}
