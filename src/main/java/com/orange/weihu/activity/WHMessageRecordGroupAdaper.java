/*
 * Shows one row per message group with its avatar, screen name and total count, unread badge, last
 * message, time and verified mark, and highlights rows whose uid is in the select list. Its filter
 * keeps groups whose screen name or full spell name contains the typed text, ignoring case.
 * performFiltering saves the unfiltered list in baseData on the first non-empty query, so later
 * queries and a cleared query search and restore that list; publishResults swaps the narrowed list
 * into data. Avatars come from the WHMainActivity cache or from an ImageAsyncLoader, whose result
 * is put back into that cache.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHMessageGroup;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageAsyncLoader;

import java.util.ArrayList;

class WHMessageRecordGroupAdaper extends BaseAdapter implements Filterable{
	
	private Context mContext;
	
	/**
	 * Uids of the groups drawn with the selection colour; null means no row is highlighted.
	 */
	private ArrayList<Long> mSelectList = null;
	
	private LayoutInflater mLayoutInflater;
	
	/**
	 * The list currently shown, possibly narrowed by the filter; when null, getCount is 0 and
	 * getItem returns null.
	 */
	private ArrayList<WHMessageGroup> data;
	
	/**
	 * The unfiltered list, captured by the first non-empty filter. Later filters search this list
	 * rather than the already narrowed data. It is set only inside performFiltering, and dropped
	 * when updateData hands in a new list.
	 */
	private ArrayList<WHMessageGroup> baseData;
		
	WHMessageRecordGroupAdaper(Context context, ArrayList<WHMessageGroup> initData) {
		
		this.mContext = context;
		
		mLayoutInflater = LayoutInflater.from(context);
		
		data = initData;
		
	}

	
	/**
	 * Dropping baseData makes the next non-empty filter save this new list instead of the old one.
	 */
	void updateData(ArrayList<WHMessageGroup> initData) {
		
		data = initData;
		baseData = null;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Like the one-argument form, but also replaces the selection in the same refresh.
	 */
	void updateData(ArrayList<WHMessageGroup> initData, ArrayList<Long> selectList) {
		
		data = initData;
		baseData = null;
		mSelectList = selectList;
		
		notifyDataSetChanged();
	}
	/**
	 * Only the row backgrounds change; data and the filter snapshot are kept.
	 */
	void updateSelectList(ArrayList<Long> selectList) {
		mSelectList = selectList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		
		return (data != null) ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		return (data != null) ? data.get(position) : null;
		
	}

	/**
	 * The id is the position, so the same group gets a different id once the filter narrows the
	 * list.
	 */
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the image callback below can write into this row's views.
		final ViewHolder holder;
				
		if(convertView == null) {			
			convertView = mLayoutInflater.inflate(R.layout.weihu_message_recode_item, null);
			holder = new ViewHolder();
			holder.headicon = convertView.findViewById(R.id.icon);
			holder.nickName = convertView.findViewById(R.id.nickname);
			holder.unreadMsgCount = convertView.findViewById(R.id.unread_msg_count);
			holder.lastWeiboContent = convertView.findViewById(R.id.last_weibo_content);
			holder.lastWeiboTime = convertView.findViewById(R.id.last_weibo_time);
			holder.valid = convertView.findViewById(R.id.valid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}		
		
		if(data == null || data.isEmpty()) {
			return convertView;
		}
		
		// Both background branches set a value because a recycled view may still carry the other
		// one.
		final WHMessageGroup messageGroup = data.get(position);
		
		// set background
		
		if(mSelectList != null && mSelectList.contains(messageGroup.uid)) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.delete_select_color));
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_background);
		}
		
		//get the avatar
		// The loader started for this view's previous item is kept in the tag. It is cancelled
		// before this item's picture is set, whichever way that is.
		ImageAsyncLoader cancelLoader = (ImageAsyncLoader) holder.headicon.getTag();
		if(cancelLoader != null) {
			cancelLoader.cancel(true);
		}
		// Without a url the default photo is shown and no load is started.
		if(messageGroup.profile_image_url == null) {
			holder.headicon.setImageResource(R.drawable.photo_default);
		} else {			
			Bitmap result = WHMainActivity.getBitmapFromCache(messageGroup.profile_image_url);
			if (result != null) {		
				holder.headicon.setImageBitmap(result);
			} else {
				
				// On a cache miss the picture loads in the background; on success the callback
				// also stores the bitmap in the shared cache, so the next bind of this group hits
				// it directly.
				ImageAsyncLoader imageLoader = new ImageAsyncLoader(mContext, new ImageAsyncLoader.OnImageLoadedCallback() {
					
					@Override
					public void onImageLoaded(Bitmap result) {
						if(result == null) {
							holder.headicon.setImageResource(R.drawable.photo_default);
						} else {
							holder.headicon.setImageBitmap(result);
							WHMainActivity.put(messageGroup.profile_image_url, result);
						}
					}
				}, false);
				
				imageLoader.execute(messageGroup.profile_image_url);
				
				// Stored so the next bind of this recycled view can cancel the load before it sets
				// a picture from the wrong group.
				holder.headicon.setTag(imageLoader);
			}
		}
		
		// For example a group named Ann with totalCount 5 shows as "Ann  (5)".
		holder.nickName.setText( messageGroup.getScreenName() + "  (" + messageGroup.totalCount + ")");
		
		// The badge appears only for a positive unread count; GONE removes its space entirely.
		if(messageGroup.unReadCount > 0) {
			holder.unreadMsgCount.setVisibility(View.VISIBLE);
			holder.unreadMsgCount.setText(String.valueOf(messageGroup.unReadCount));
		} else {
			holder.unreadMsgCount.setVisibility(View.GONE);
		}
		
		if(TextUtils.isEmpty(messageGroup.message)) {
			holder.lastWeiboContent.setText("");
		} else {
			holder.lastWeiboContent.setText(messageGroup.message);
		}
		
		
		holder.lastWeiboTime.setText(DateUtils.formateCustomDateTime(mContext, messageGroup.time));
		
		if (messageGroup.verified) {
			holder.valid.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the mark's space, so rows with and without it line up.
			holder.valid.setVisibility(View.INVISIBLE);
		}
	
		// Set again on every bind so the click opens the detail screen for the group now in this
		// row, looked up by uid.
		holder.headicon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final WHFriend friend = WHFriendDao.getFriend(mContext, messageGroup.uid);
				Intent mIntent = new Intent(mContext, WHFriendDetailActivity.class);
				mIntent.putExtra("FRIEND_OBJECT",friend);
				mContext.startActivity(mIntent);
			}
		});
		
		return convertView;
	}

	
	
	private class ViewHolder {
		ImageView headicon;
		TextView lastWeiboTime;
		TextView nickName;
		TextView lastWeiboContent;
		TextView unreadMsgCount;
		ImageView valid;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	private Filter mFilter = new Filter() {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			
			// A null result, produced for a non-empty query when there is nothing to search,
			// leaves the shown list unchanged.
			if(results.values != null) {
				try{
					// not updateData, which would drop the unfiltered list
					data = (ArrayList<WHMessageGroup>)results.values;
					notifyDataSetChanged();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			final FilterResults result = new FilterResults();
			
			// A null, empty or whitespace-only query counts as clearing the filter.
			if(constraint != null && constraint.toString().trim().length() > 0) {
				
				// Saved only on the first non-empty query, so typing "a" then "an" searches the
				// full list both times.
				if(baseData == null) {
					baseData = data;
				}
				final ArrayList<WHMessageGroup> holeData = (baseData != null) ? baseData : data;
				if (holeData != null && holeData.size() > 0) {
					final ArrayList<WHMessageGroup> newData = new ArrayList<WHMessageGroup>();
					
					// Only the emptiness test trims; the search text keeps its spaces. For example
					// "An" becomes "an" and matches the screen name "Ann".
					String filterStr = constraint.toString().toLowerCase();
					
					for(WHMessageGroup messageGroup : holeData) {
						
						if((messageGroup.getScreenName() != null && messageGroup.getScreenName().toLowerCase().contains(filterStr))
								|| (messageGroup.getFullSpellName()!= null && messageGroup.getFullSpellName().toLowerCase().contains(filterStr))){
							
							newData.add(messageGroup);
						}
						
					}
					result.count = newData.size();
					result.values = newData;
					return result;
				}
				
			} else {
				// Clearing restores the saved list but keeps baseData, so the next query still
				// searches the full list.
				if(baseData != null) {
					result.count = baseData.size();
					result.values = baseData;
				} else {
					result.count = (data != null) ? data.size() : 0;
					result.values = data;
				}
				return result;
			}
			
			// Reached for a non-empty query with no list to search; values stays null.
			return result;
		}
		
	};

}
