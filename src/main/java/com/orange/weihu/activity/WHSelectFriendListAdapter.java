/*
 * Binds WHFriend objects to rows with an avatar, a screen name and a checkbox, and remembers which
 * rows are checked so getSelectedItems can return those friends. Check state lives in a
 * SparseArray keyed by row position. The row's touch and click listeners write it, and every bind
 * reads it back, so recycled rows show the right state. In simple style the checkbox is hidden and
 * no selection listeners are set.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.util.ImageAsyncLoader;

import java.util.ArrayList;

/**
 * {@link BaseAdapter}
 * <p>
 * 可勾选的好友列表适配器
 * 
 */
public class WHSelectFriendListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private ArrayList<WHFriend> mFriends;
	private boolean isSimpleStyle = false;
	/**
	 * Maps a row position to its checked state; a position never toggled has no entry and counts
	 * as unchecked.
	 */
	private SparseArray<Boolean> mSelectedFlags;

	/**
	 * 带一个构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param initData
	 *            好友信息
	 */
	public WHSelectFriendListAdapter(Context context, ArrayList<WHFriend> initData) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mFriends = initData;
		mSelectedFlags = new SparseArray<Boolean>();
	}

	/**
	 * 更新当前界面的数据信息
	 * @param friends 好友信息
	 */
	public void updateData(ArrayList<WHFriend> friends) {
		mFriends = friends;
		notifyDataSetChanged();
	}

	/**
	 * Read on each getView, so a change takes effect only for rows bound afterwards.
	 */
	public void setIsSimple(boolean isSimple) {
		isSimpleStyle = isSimple;
	}

	/**
	 * 得到选择的Item数据
	 * @return 选择的数据集合
	 */
	public ArrayList<WHFriend> getSelectedItems() {
		// Walks the stored flags in key order and maps each true key back to a position in the
		// current friend list. For flags {0:true, 2:false, 3:true} it returns the friends at 0 and
		// 3. With no flags it returns an empty list, not null.
		ArrayList<WHFriend> results = new ArrayList<WHFriend>();
		SparseArray<Boolean> selectedFlags = this.mSelectedFlags;
		int size = selectedFlags.size();
		for (int i = 0; i < size; i++) {
			if (selectedFlags.valueAt(i)) {
				results.add(mFriends.get(selectedFlags.keyAt(i)));
			}
		}
		return results;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.weihu_select_friend_item, null);
			holder = new ViewHolder();
			holder.friendIcon = convertView.findViewById(R.id.icon);
			holder.friendName = convertView.findViewById(R.id.friend_name);
			holder.selected = convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// captured by the listeners and the icon callback below
		final ViewHolder rowHolder = holder;
		if (isSimpleStyle) {
			holder.selected.setVisibility(View.GONE);
		} else {
			// The stored flag, or false when absent, is applied on every bind, so a recycled row
			// does not keep the previous row's tick.
			final boolean isSelected = mSelectedFlags.get(position) == null ? false : mSelectedFlags.get(position).booleanValue();
			holder.selected.setChecked(isSelected);
			holder.selected.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The toggle happens on ACTION_DOWN. Returning true consumes every touch, so
					// the CheckBox does not also toggle itself on release.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						boolean nextChecked = rowHolder.selected.isChecked() ? false : true;
						mSelectedFlags.put(position, nextChecked);
						rowHolder.selected.setChecked(nextChecked);
					}
					return true;
				}
			});
			// Tapping elsewhere on the row flips the same flag, so the row tap and the checkbox
			// stay in step.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean nextChecked = rowHolder.selected.isChecked() ? false : true;
					mSelectedFlags.put(position, nextChecked);
					rowHolder.selected.setChecked(nextChecked);
				}
			});
		}
		if (mFriends != null && !mFriends.isEmpty()) {
			final WHFriend friend = mFriends.get(position);
			// A recycled row's icon tag holds the loader for its previous friend. That loader is
			// cancelled on every bind, before a new one may replace it.
			ImageAsyncLoader mIconLoader = (ImageAsyncLoader) holder.friendIcon.getTag();
			if (mIconLoader != null) {
				mIconLoader.cancel(true);
			}
			// A missing URL shows the default photo and a cached bitmap is used at once. Otherwise
			// a loader is started and kept in the icon's tag for the next bind to cancel.
			if (friend.profile_image_url == null) {
				holder.friendIcon.setImageResource(R.drawable.photo_default);
			} else {
				Bitmap result = WHMainActivity.getBitmapFromCache(friend.profile_image_url);
				if (result != null) {
					holder.friendIcon.setImageBitmap(result);
				} else {
					ImageAsyncLoader loader = new ImageAsyncLoader(mContext, new ImageAsyncLoader.OnImageLoadedCallback() {
						@Override
						public void onImageLoaded(Bitmap result) {
							if (result == null) {
								rowHolder.friendIcon.setImageResource(R.drawable.photo_default);
							} else {
								rowHolder.friendIcon.setImageBitmap(result);
								WHMainActivity.put(friend.profile_image_url, result);
							}
						}
					}, false);
					loader.execute(friend.profile_image_url);
					holder.friendIcon.setTag(loader);
				}
			}
			holder.friendName.setText(friend.getScreenName());
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView friendIcon;
		TextView friendName;
		CheckBox selected;
	}
}
