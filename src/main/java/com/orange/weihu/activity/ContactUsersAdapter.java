/*
 * Adapter that lists friends by screen name. updateContactUsers swaps in a new list reference and
 * asks attached views to refresh. getView reuses rows through a holder stored in each view's tag
 * and binds each row through getItem, so the count, the item lookup and the binding all read the
 * same list.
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

class ContactUsersAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<WHFriend> mWHFriends;
    private ContactHolder mHolder;

    public ContactUsersAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void updateContactUsers(ArrayList<WHFriend> friends) {
        mWHFriends = friends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWHFriends != null ? mWHFriends.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Only a null list returns null; an index outside the list throws from ArrayList.get,
        // which getView catches.
        return mWHFriends != null ? mWHFriends.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.weihu_contact_item, null);
            mHolder = new ContactHolder();
            mHolder.contact = convertView.findViewById(R.id.friend_nick);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ContactHolder) convertView.getTag();
        }
        WHFriend friend = null;
        // A failed lookup or cast is printed and leaves friend null, so the row shows an empty
        // name instead of crashing.
        try {
            friend = (WHFriend) getItem(position);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (friend != null) {
            mHolder.contact.setText(friend.getScreenName());
        } else {
            mHolder.contact.setText("");
        }

        return convertView;
    }

    class ContactHolder {
        TextView contact;
    }
}
