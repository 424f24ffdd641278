/*
 * Backs the friend list with rows grouped by the first letter of each friend's full spell name.
 * updateData sorts the incoming list and refreshes, and getView shows a letter header only on the
 * first row of each letter group. Rows reuse views through a ViewHolder, and avatars come from
 * WHMainActivity's bitmap cache or an async load. Each avatar view is tagged with its URL so a
 * late load is not drawn onto a row that has since been recycled for someone else.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.util.ImageAsyncLoader;
import com.orange.weihu.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

public class WHFriendListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ArrayList<WHFriend> mFriends;
	
	/**
	 * The initial list is used as given and not sorted, so only data passed through updateData is
	 * guaranteed to be in sorted order.
	 */
	WHFriendListAdapter(Context context, ArrayList<WHFriend> initData) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mFriends = initData;
	}

	public void updateData(ArrayList<WHFriend> friends) {
		if(friends!=null){
			// Collections.sort reorders the caller's list in place using WHFriend's natural
			// ordering. A null list is kept and counts as zero rows.
			Collections.sort(friends);
		}
		mFriends = friends;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Supplies the floating index letter for a position. A position past the end yields "#".
	 */
	public String getItemAlpha(int position){
		WHFriend item=getItem(position);
		if(item!=null)
			return getAlpha(item.getFullSpellName());
		else
			return "#";
	}
	
	@Override
	public int getCount() {
		return (mFriends == null ? 0 : mFriends.size());
	}

	@Override
	public WHFriend getItem(int position) {
		// Positions past the end return null instead of throwing.
		return (mFriends == null || position > mFriends.size()-1 ? null : mFriends.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.weihu_friends_list_item, null);
			holder = new ViewHolder();
			holder.alphaIndex= convertView.findViewById(R.id.alpha_index);
			holder.friendIcon = convertView.findViewById(R.id.icon);
			holder.friendName = convertView.findViewById(R.id.friend_name);
			holder.isOnline = convertView.findViewById(R.id.friend_online);
            holder.valid = convertView.findViewById(R.id.valid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// With no data the recycled view is returned unbound.
		if(mFriends == null || mFriends.isEmpty()) {
			return convertView;
		}
		final WHFriend friend = mFriends.get(position);
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The friend is looked up again at click time, so the detail screen gets whatever
				// is at this position when tapped.
				WHFriend friend = getItem(position);
				Intent intent = new Intent(mContext, WHFriendDetailActivity.class);
				intent.putExtra(WHFriendDetailActivity.FRIEND_OBJECT, friend);
				mContext.startActivity(intent);
			}
		});

		//show alpha index
		WHFriend preFriend=null;
		// The previous row's letter decides the header. Row 0 has no predecessor, so preAlpha is
		// null and equalsIgnoreCase(null) is false, which always shows the header. For "Bob"
		// followed by "Bill", the second row's "B" matches and its header is hidden.
		if(position-1>=0){
			preFriend=mFriends.get(position-1);
		}
		String alpha=getAlpha(friend.getFullSpellName());
		String preAlpha=(preFriend==null)?null:getAlpha(preFriend.getFullSpellName());
		
		
		if(alpha.equalsIgnoreCase(preAlpha)){
			holder.alphaIndex.setVisibility(View.GONE);
		}else{
			holder.alphaIndex.setVisibility(View.VISIBLE);
			holder.alphaIndex.setText(alpha);
		}
		
		// The tag is set before any load starts so the callback can check that this view still
		// belongs to this URL. A null URL clears the tag.
		holder.friendIcon.setTag(friend.profile_image_url);
		if (friend.profile_image_url != null) {
			final String url = friend.profile_image_url;
			Bitmap bitmap = WHMainActivity.getBitmapFromCache(url);
			if (bitmap != null) {
				holder.friendIcon.setImageBitmap(bitmap);
			} else {
				final ViewHolder finalHolder = holder;
				ImageAsyncLoader loader = new ImageAsyncLoader(mContext,new ImageAsyncLoader.OnImageLoadedCallback() {
					@Override
					public void onImageLoaded(Bitmap result) {
						// the view may have been recycled for another friend meanwhile
						try {
							// If the tag no longer matches, the view now shows another friend and
							// this result is dropped without being drawn or cached.
							if (!url.equals(finalHolder.friendIcon.getTag())) {
								Logger.e("", "onImageLoaded err2:" + url
										+ " tag:"
										+ finalHolder.friendIcon.getTag());
								return;
							}
						} catch (Exception e) {
							Logger.e("", "onImageLoaded err2:");
							e.printStackTrace();
						}
						if (result != null) {
							finalHolder.friendIcon.setImageBitmap(result);
							WHMainActivity.put(url, result);
						} else {
							finalHolder.friendIcon.setImageResource(R.drawable.photo_default);
						}
					}
				}, false);
				loader.execute(friend.profile_image_url);
			}
		} else {
			holder.friendIcon.setImageResource(R.drawable.photo_default);
		}
		
		holder.friendName.setText(friend.getScreenName());
		
		if (friend.verified) {
	        holder.valid.setVisibility(View.VISIBLE);
	    } else {
	        holder.valid.setVisibility(View.GONE);
	    }
		
		// state 0: not registered, 2: online, otherwise offline
		if (friend.state != Constants.UN_INSTALL) {
			holder.isOnline.setVisibility(View.VISIBLE);
			if (friend.state == Constants.ON_LINE) {
				holder.isOnline.setImageResource(R.drawable.weihu_online);
			} else {
				holder.isOnline.setImageResource(R.drawable.weihu_outline);
			}
		} else {
			holder.isOnline.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		TextView friendName;
		ImageView friendIcon;
		ImageView isOnline;
		View valid;
		TextView alphaIndex;
	}
	
	/**
	 * Returns the uppercased first non-blank character when StringUtil.isAlpha accepts it, and "#"
	 * otherwise or for null or blank input. For example, " zhang" gives "Z" and "3d" gives "#".
	 */
	private String getAlpha(String str) {  
		if(str==null || str.trim().length()==0) {
			return "#";
		}
	 
		char c = str.trim().substring(0, 1).charAt(0);  
		if (StringUtil.isAlpha(c)) {  
			return String.valueOf(c).toUpperCase();  
		} else {  
			return "#";  
		}  
    }

}
