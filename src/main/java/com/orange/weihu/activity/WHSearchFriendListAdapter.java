/*
 * Binds a list of WHFriend objects to rows that show an avatar, a screen name, a verified mark and
 * an install/online state icon. Avatars come from the shared bitmap cache in WHMainActivity when
 * present; otherwise an ImageAsyncLoader fetches them, and its callback fills the row and adds the
 * bitmap to that cache. updateData can replace the data list at any time, and that is how the
 * search filter's results reach the screen.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.util.ImageAsyncLoader;

import java.util.ArrayList;

/**
 * {@link BaseAdapter}
 * <p>
 * 查询好友列表适配器
 */
public class WHSearchFriendListAdapter extends BaseAdapter {

	private ArrayList<WHFriend> mFriends;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	/**
	 * The list is held by reference, not copied; a null list gives zero rows and null items.
	 */
	WHSearchFriendListAdapter(Context context, ArrayList<WHFriend> friends) {
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		mFriends = friends;
	}

	/**
	 * 更新当前适配器中的数据信息
	 * 
	 * @param friends
	 *            好友信息
	 */
	public void updateData(ArrayList<WHFriend> friends) {
		// Replaces the reference and asks the ListView to rebind, so getCount and getView read the
		// new list from then on.
		mFriends = friends;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFriends == null ? 0 : mFriends.size();
	}

	@Override
	public WHFriend getItem(int position) {

		return mFriends == null ? null : mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled. A new row is inflated only when convertView is null, and its child
		// views are cached in a ViewHolder stored as the row's tag, so later binds skip
		// findViewById.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.weihu_friends_list_item, null);
			holder = new ViewHolder();
			holder.friendIcon = convertView.findViewById(R.id.icon);
			holder.friendName = convertView.findViewById(R.id.friend_name);
			holder.isOnline = convertView.findViewById(R.id.friend_online);
			holder.valid = convertView.findViewById(R.id.valid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (mFriends != null && !mFriends.isEmpty()) {
			final WHFriend friend = mFriends.get(position);
			// A recycled row's icon tag holds the loader started for the friend it showed
			// before. That loader is cancelled on every bind, and a new one started below is
			// stored in the tag.
			ImageAsyncLoader mIconLoader = (ImageAsyncLoader) holder.friendIcon.getTag();
			if (mIconLoader != null) {
				mIconLoader.cancel(true);
			}
			// A friend with no image URL gets the default photo without starting a loader.
			if (friend.profile_image_url == null) {
				holder.friendIcon.setImageResource(R.drawable.photo_default);
			} else {
				Bitmap result = WHMainActivity.getBitmapFromCache(friend.profile_image_url);
				if (result != null) {
					holder.friendIcon.setImageBitmap(result);
				} else {
					// The callback writes into this captured row's icon. A null bitmap falls back
					// to the default photo, and only non-null bitmaps are put in the shared cache.
					final ViewHolder iconHolder = holder;
					ImageAsyncLoader loader = new ImageAsyncLoader(mContext, new ImageAsyncLoader.OnImageLoadedCallback() {
						@Override
						public void onImageLoaded(Bitmap result) {
							if (result == null) {
								iconHolder.friendIcon.setImageResource(R.drawable.photo_default);
							} else {
								iconHolder.friendIcon.setImageBitmap(result);
								WHMainActivity.put(friend.profile_image_url, result);
							}
						}
					}, false);
					loader.execute(friend.profile_image_url);
					holder.friendIcon.setTag(loader);
				}
			}
			holder.friendName.setText(friend.getScreenName());
			if (friend.verified) {
				holder.valid.setVisibility(View.VISIBLE);
			} else {
				holder.valid.setVisibility(View.GONE);
			}
			// UN_INSTALL hides the state icon with INVISIBLE, which keeps its space in the row.
			// Any other state shows the icon: the online image for ON_LINE and the offline image
			// otherwise.
			if (friend.state == Constants.UN_INSTALL) {
				holder.isOnline.setVisibility(View.INVISIBLE);
			} else {
				holder.isOnline.setVisibility(View.VISIBLE);
				if (friend.state == Constants.ON_LINE) {
					holder.isOnline.setImageResource(R.drawable.weihu_online);
				} else {
					holder.isOnline.setImageResource(R.drawable.weihu_outline);
				}
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView friendIcon;
		TextView friendName;
		ImageView isOnline;
		View valid;
	}
}
