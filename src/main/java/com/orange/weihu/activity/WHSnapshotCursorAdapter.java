/*
 * Binds each row of a friend-snapshot cursor to a home-page list item. newView inflates the item
 * layout and keeps its child views in a ViewHolder tag, and bindView reads the current row into a
 * WHSnapshot and fills those views. Avatars come from WHMainActivity's bitmap cache when present;
 * otherwise an ImageAsyncLoader fetches them and stores successful results back into that cache. A
 * click listener built on each bind routes taps on the avatar, call-type icon, message icon and
 * last weibo text to the detail, call-log or message-log screens. For friends whose state is
 * Constants.UN_INSTALL, it asks the WHMainPage to show its install-invite dialog instead. bindView
 * relies on newView having set the holder tag.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageAsyncLoader;

/**
 * 微生活首页快照列表CursorAdapter
 */
class WHSnapshotCursorAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * Context used to start the target activities and to format dates; it is the same context
     * passed to the constructor.
     */
    private Context mContext;
    /**
     * Child views of one snapshot_item row, looked up once in newView and stored as the row's tag,
     * so binding a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView nickName;
        public ImageView lastCallType;
        public TextView callCount;
        public TextView lastCallTime;
        public TextView unreadMsgCount;
        public TextView msgCount;
        public TextView lastMsgDate;

        public TextView lastWeiboContent;
        public TextView lastWeiboTime;
        public ImageView valid;
        public ImageView msg;
        public ImageView onLineHead;
    }
    private WHMainPage mWHMainPage;
    /**
     * mainPage shows the invite dialog for friends whose state is 0.
     */
    public WHSnapshotCursorAdapter(Context context, Cursor c, WHMainPage mainPage) {
        super(context, c);
        mWHMainPage = mainPage;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * 将游标当前行转换为WHSnapshot
     */
    public WHSnapshot changeCursorToWHSnapshot(Cursor cursor) {
        WHSnapshot snapshot = new WHSnapshot();
        // Friend fields are read by WHFriendDao from the same row. The other values are looked up
        // by column name, so the query behind the cursor must expose lastCallTime, lastCallType,
        // unReadCount, lastMsgTime, msgCount and callCount.
        snapshot.friend = WHFriendDao.changeCursorToFriend(cursor);
        snapshot.lastCallTime = cursor.getLong(cursor.getColumnIndex("lastCallTime"));
        snapshot.lastCallType = cursor.getInt(cursor.getColumnIndex("lastCallType"));
        snapshot.unReadCount = cursor.getInt(cursor.getColumnIndex("unReadCount"));
        snapshot.lastMsgTime = cursor.getLong(cursor.getColumnIndex("lastMsgTime"));
        snapshot.msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
        snapshot.callCount = cursor.getInt(cursor.getColumnIndex("callCount"));
        
        return snapshot;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter passes either a fresh view or a recycled one, so every child view below is
        // reassigned or reset rather than assumed blank.
        ViewHolder holder = (ViewHolder)view.getTag();
        final WHSnapshot snapshot = changeCursorToWHSnapshot(cursor);
        if(snapshot==null)
        {
            return;
        }
        // A new listener on each bind captures this row's snapshot, so clicks on a recycled view
        // act on the friend it currently shows; it picks the action by the clicked view's id.
        View.OnClickListener lis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent;
                switch(v.getId()){
                    case R.id.icon:
                        mIntent = new Intent(mContext,WHFriendDetailActivity.class);
                        mIntent.putExtra("FRIEND_OBJECT", snapshot.friend);
                        mContext.startActivity(mIntent);
                        break;
                    case R.id.last_call_type:
                        // Uninstalled friends get the invite dialog, with the friend parcelled as
                        // invite_who. Other friends open the call log, passing name, uid, avatar
                        // URL, state and verified flag.
                        if(snapshot.friend.state==Constants.UN_INSTALL){
                            // Show invite dialog
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("invite_who", snapshot.friend);
                            mWHMainPage.showDialog(WHMainPage.SHOW_PROMPT_INSTALL_WEIHU_DIALOG, bundle);
                        }else{
                            mIntent = new Intent(mContext,WHCallLogsActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK allows startActivity to run even when
                            // mContext is not an Activity.
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.putExtra(Constants.WH_NICK_NAME, snapshot.friend.getScreenName());
                            mIntent.putExtra(Constants.WH_USER_ID, snapshot.friend.uid);
                            mIntent.putExtra(Constants.WH_FRIEND_URL, snapshot.friend.profile_image_url);
                            mIntent.putExtra(Constants.WH_STATE, snapshot.friend.state);
                            mIntent.putExtra(Constants.WH_VERIFIED, snapshot.friend.verified);
                            mContext.startActivity(mIntent);
                        }
                        break;
                    case R.id.msg:
                        // Same split as the call icon, but the message log takes user_name and
                        // user_id in a Bundle rather than the WH_ constant keys.
                        if(snapshot.friend.state==Constants.UN_INSTALL){
                            // Show invite dialog
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("invite_who", snapshot.friend);
                            mWHMainPage.showDialog(WHMainPage.SHOW_PROMPT_INSTALL_WEIHU_DIALOG, bundle);
                        }else{
                            mIntent = new Intent(mContext, WHMessageLogsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("user_name", snapshot.friend.getScreenName());
                            bundle.putLong("user_id", snapshot.friend.uid);
                            bundle.putString(Constants.WH_FRIEND_URL, snapshot.friend.profile_image_url);
                            mIntent.putExtras(bundle);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(mIntent);
                        }
                        break;
                    // Tapping the last weibo text opens the same friend detail screen as the
                    // avatar.
                    case R.id.last_weibo_content:
                        mIntent = new Intent(mContext,WHFriendDetailActivity.class);
                        mIntent.putExtra("FRIEND_OBJECT", snapshot.friend);
                        mContext.startActivity(mIntent);
                        break;
                    default:
                        break;
                }
            }
        };
        
        holder.icon.setOnClickListener(lis);
        // The tag records which URL this view should show. The async callback compares against it,
        // so a late load for a recycled row's previous friend does not overwrite the current
        // avatar.
        holder.icon.setTag(snapshot.friend.profile_image_url);
        if(snapshot.friend.profile_image_url!=null){
        	/*
             * 待修改：直接耦合到主页面WHMainActivity.class 是否合适
             * */
            final String url = snapshot.friend.profile_image_url;
            // A cache hit is drawn immediately and no loader is started.
            Bitmap bmp = WHMainActivity.getBitmapFromCache(url);
            if(bmp != null) {
                holder.icon.setImageBitmap(bmp);
            } else {
                ImageAsyncLoader asyncLoader = new ImageAsyncLoader(mContext, new ImageAsyncLoader.OnImageLoadedCallback() {
                    
                    @Override
                    public void onImageLoaded(Bitmap bm) {
                        
                        try{
                            // If the row was rebound meanwhile, the tag holds a different URL and
                            // the result is dropped. Example: A is requested, the view is rebound
                            // to B, and A's bitmap arrives and is ignored.
                            if(!url.equals(holder.icon.getTag())) {
                                Logger.e("", "onImageLoaded err:"+snapshot.friend.getScreenName()+" str:"+url+" tag:"+holder.icon.getTag());
                                return;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        if(bm != null) {
                            holder.icon.setImageBitmap(bm);
                            // Only successful loads are cached. A failed load shows the default
                            // photo, and the next bind misses the cache and starts a new loader.
                            WHMainActivity.put(url, bm);
                        } else {
                            holder.icon.setImageResource(R.drawable.photo_default);
                        }
                    }
                }, false);
                asyncLoader.execute(snapshot.friend.profile_image_url);
            }
        } else {
            holder.icon.setImageResource(R.drawable.photo_default);
        }
        
        // A null or empty screen name clears the label, so a recycled row does not keep the
        // previous friend's name.
        if (TextUtils.isEmpty(snapshot.friend.getScreenName())) {
            holder.nickName.setText("");
        } else {
            holder.nickName.setText(snapshot.friend.getScreenName());
        }
        
        holder.lastCallType.setOnClickListener(lis);
        // The icon background shows the last call direction. NONE and any unrecognised value both
        // use the uninstalled image.
        switch (snapshot.lastCallType) {
        case WHCallType.RECEIVED:
            holder.lastCallType.setBackgroundResource(R.drawable.home_callin);
            break;
        case WHCallType.PLACED:
            holder.lastCallType.setBackgroundResource(R.drawable.home_callout);
            break;
        case WHCallType.MISSED:
            holder.lastCallType.setBackgroundResource(R.drawable.home_misscall);
            break;
        case WHCallType.NONE: // 自定义的未安装weihuEach
            holder.lastCallType.setBackgroundResource(R.drawable.home_uninstall);
            break;
        default:
            holder.lastCallType.setBackgroundResource(R.drawable.home_uninstall);
            break;
        }

        // A count of zero or less hides the badge with INVISIBLE, which keeps its layout space so
        // neighbouring views do not shift.
        if (snapshot.callCount > 0) {
            holder.callCount.setVisibility(View.VISIBLE);
            holder.callCount.setText(String.valueOf(snapshot.callCount));
        } else {
            holder.callCount.setVisibility(View.INVISIBLE);
        }

        // A time of zero or less is treated as no call and shows an empty label instead of a
        // formatted date.
        if (snapshot.lastCallTime <= 0) {
            holder.lastCallTime.setText("");
        } else {
            holder.lastCallTime.setText(DateUtils.formateCustomDateTime(mContext, snapshot.lastCallTime));
        }

        holder.msg.setOnClickListener(lis);
        // Unread and total message badges follow the same rule as the call count: shown with the
        // number when above zero, otherwise INVISIBLE.
        if (snapshot.unReadCount > 0) {
            holder.unreadMsgCount.setVisibility(View.VISIBLE);
            holder.unreadMsgCount.setText(String.valueOf(snapshot.unReadCount));
        } else {
            holder.unreadMsgCount.setVisibility(View.INVISIBLE);
        }

        if (snapshot.msgCount > 0) {
            holder.msgCount.setVisibility(View.VISIBLE);
            holder.msgCount.setText(String.valueOf(snapshot.msgCount));
        } else {
            holder.msgCount.setVisibility(View.INVISIBLE);
        }

        // As with calls, a message time of zero or less leaves the date empty.
        if (snapshot.lastMsgTime <= 0) {
            holder.lastMsgDate.setText("");
        } else {
            holder.lastMsgDate.setText(DateUtils.formateCustomDateTime(mContext,
                    snapshot.lastMsgTime));
        }

        holder.lastWeiboContent.setOnClickListener(lis);
        // Expects friend.lastWeibo to be non-null; its content and created_at fill the weibo line.
        holder.lastWeiboContent.setText(snapshot.friend.lastWeibo.content);
        holder.lastWeiboTime.setText(DateUtils.formateCustomDateTime(mContext, snapshot.friend.lastWeibo.created_at));
        
        if(snapshot.friend.verified){
            holder.valid.setVisibility(View.VISIBLE);
        }else{
            holder.valid.setVisibility(View.INVISIBLE);
        }
        
        // The presence image appears only for installed friends. ON_LINE picks weihu_online, and
        // every other installed state picks weihu_outline.
        if(snapshot.friend.state!=Constants.UN_INSTALL){
            holder.onLineHead.setVisibility(View.VISIBLE);
			holder.onLineHead
					.setImageResource(snapshot.friend.state == Constants.ON_LINE ? R.drawable.weihu_online
							: R.drawable.weihu_outline);
        }else{
            holder.onLineHead.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with a null parent, so the inflater does not apply the root element's layout
        // parameters.
        View view = mLayoutInflater.inflate(R.layout.snapshot_item, null);

        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.icon);
        holder.nickName = view.findViewById(R.id.nickname);
        holder.lastCallType = view.findViewById(R.id.last_call_type);
        holder.callCount = view.findViewById(R.id.calllog_count);
        holder.lastCallTime = view.findViewById(R.id.last_call_time);
        holder.unreadMsgCount = view.findViewById(R.id.unread_msg_count);
        holder.msgCount = view.findViewById(R.id.msg_count);
        holder.lastMsgDate = view.findViewById(R.id.last_msg_date);
        holder.lastWeiboContent = view.findViewById(R.id.last_weibo_content);
        holder.lastWeiboTime = view.findViewById(R.id.last_weibo_time);
        holder.valid = view.findViewById(R.id.valid);
        holder.msg = view.findViewById(R.id.msg);
        holder.onLineHead = view.findViewById(R.id.online_head);
        // bindView reads this holder back through getTag.
        view.setTag(holder);
        return view;
    }
    
}

/* vim :set ts=4 sw=4 sts=4 tw=100 */
