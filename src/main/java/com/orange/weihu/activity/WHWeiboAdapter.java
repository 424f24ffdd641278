/*
 * Binds rows of a weibo cursor to weibo_list_item views and opens WHWeiboDetailsPaperActivity for
 * a result when a row is tapped. A highlight id set through setHighLight recolours the matching
 * row. Each notifyDataSetChanged scans the cursor for that id and posts a message to mHandler,
 * which moves the ListView selection next to it. Images prefer the retweeted or own thumbnail,
 * fall back to the author's avatar, and share WHMainActivity's bitmap cache; each async callback
 * checks the view's tag against the weibo id before drawing. Tapping a row resets the highlight.
 */
package com.orange.weihu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageAsyncLoader;

/**
 * 微博列表的CursorAdapter
 */
class WHWeiboAdapter extends CursorAdapter
{
	private static final String	TAG	= "WHWeiboAdapter";
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    private ListView mListView;
    /**
     * -1 means no highlighted weibo. Any other value is compared with each row's weibo id in
     * bindView and searched for in setSelector.
     */
    private long mHighLightID = -1;
    private class ViewHolder {
        public ImageView icon;
        public TextView nickName;
        public TextView lastWeiboContent;
        public TextView lastWeiboTime;
        // 转发
        public TextView tvRetweet;
    }

    public WHWeiboAdapter(ListView listview, Activity context, Cursor c) {
        super(context, c);
        mListView = listview;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }
    
   @Override
	public long getItemId(int position) {
		return position;
	}
    
    public void setHighLight(long weiboID){
    	Logger.d(TAG, "setHighLight weiboID:" + weiboID);
    	this.mHighLightID = weiboID;
    }
    
    /**
     * The scan moves the adapter's own cursor forward from the first row. The match is
     * posted through the handler so the list scrolls after the change pass ends.
     */
    private void setSelector(long weiboID){
    	if(weiboID == -1  || mListView == null){
    		return;
    	}
    	Cursor c = getCursor();
    	// Rewinding to -1 makes the first moveToNext land on row 0. The scan leaves the cursor on
    	// the match, or past the last row when there is none.
    	c.moveToPosition(-1);
    	while(c.moveToNext()){
    		if(c.getLong(c.getColumnIndex("id")) == weiboID){
    			int position = c.getPosition();
    			Logger.d(TAG, "get highLight position:" + position);
    			// The position travels in arg1 (and arg2); the handler reads only arg1.
    			mHandler.obtainMessage(0, position, position).sendToTarget();
    			return;
    		}
    	}
    }
    
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case 0:
				// Selects the row one above the match: a match at position 5 selects 4, so the
				// matched row sits just below the selected one.
				mListView.setSelection(msg.arg1 - 1);
				break;

			default:
				break;
			}
    	};
    };
    
    @Override
    public void notifyDataSetChanged() {
    	// The superclass call runs first, so observers see the new data before the scan posts its
    	// selection.
    	super.notifyDataSetChanged();
    	if(mHighLightID != -1) {
    		setSelector(mHighLightID);
    	}
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // No holder is kept on the view, so the five children are looked up again on every bind.
        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.icon);
        holder.nickName = view.findViewById(R.id.nickname);
        holder.lastWeiboTime = view.findViewById(R.id.last_weibo_time);
        holder.lastWeiboContent = view.findViewById(R.id.last_weibo_content);
        holder.tvRetweet = view.findViewById(R.id.retweet_text);
        
        final WHWeibo weiboInfo = WHWeiboDao.changeCursorToWeibo(cursor);
        if (weiboInfo == null)
        {
            return;
        }
        // The listener captures this row's weiboInfo. After the details screen starts for
        // REQUEST_READ_WEIBO, the highlight is reset to -1; rows already drawn keep their colours
        // until they are bound again.
        view.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(mContext, WHWeiboDetailsPaperActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("CLICKED_WEIBO_ID", weiboInfo.id);
                        intent.putExtras(bundle);

                        mContext.startActivityForResult(intent, WHWeiboPage.REQUEST_READ_WEIBO);
                        setHighLight(-1);
                    }

                });
       /*
        * 待修改：直接耦合到主页面WHMainActivity.class 是否合适
        * */
        try {
        	String imageUrl = null;
        	boolean weiboImage = false;
        	// A retweet uses the retweeted post's thumbnail, and any other post its own. With no
        	// thumbnail the author's avatar URL is used and weiboImage stays false. Example: a
        	// retweet with a thumbnail gives that URL and weiboImage true.
        	if(weiboInfo.isRetweeted()){
        		imageUrl = weiboInfo.retweeted.thumbnail_pic;
        	}else{
        		imageUrl = weiboInfo.thumbnail_pic;
        	}
        	if(imageUrl == null){
        		imageUrl = weiboInfo.profile_image_url;
        	}else{
        		weiboImage = true;
        	}
        	// Clearing the bitmap stops a recycled view from showing the previous row's picture
        	// while this one loads. The tag is the weibo id as a string, which both callbacks
        	// compare against.
        	holder.icon.setImageBitmap(null);
        	holder.icon.setTag(new StringBuilder().append(weiboInfo.id).toString());
            if(imageUrl != null){
                Bitmap bmp = WHMainActivity.getBitmapFromCache(imageUrl);
                if(bmp != null) {
                    holder.icon.setImageBitmap(bmp);
                } else {
                    final String url = imageUrl;
                    final boolean isWeiboImage = weiboImage;
                	ImageAsyncLoader asyncLoader = new ImageAsyncLoader(mContext, new ImageAsyncLoader.OnImageLoadedCallback() {
                		
						@Override
						public void onImageLoaded(Bitmap result) {
							String v = new StringBuilder().append(weiboInfo.id).toString();
							// Dropped if the view has since been bound to a different weibo.
							if(!v.equals(holder.icon.getTag()))
								return;

							if(result != null){
								holder.icon.setImageBitmap(result);
								WHMainActivity.put(url, result);
							}else {
								// 微博图片加载失败时改用头像
								do{
			                    	// do/while(false) lets break fall through to the default
			                    	// photo. A failed avatar load, or a null avatar URL, ends
			                    	// there. A failed thumbnail uses the cached avatar if present;
			                    	// otherwise a second loader fetches the avatar.
			                    	if(!isWeiboImage)
			                    		break;
			                    	if(weiboInfo.profile_image_url == null){
			                    		break;
			                    	}
			                    	Bitmap head = WHMainActivity.getBitmapFromCache(weiboInfo.profile_image_url);
			                    	if(head != null)
			                    	{	
			                    		holder.icon.setImageBitmap(head);
			                    		return;
			                    	}
			                    	ImageAsyncLoader asyncLoader = new ImageAsyncLoader(mContext, 
			    							new ImageAsyncLoader.OnImageLoadedCallback() {
			    						@Override
			    						public void onImageLoaded(Bitmap result) {
			    							String v = new StringBuilder().append(weiboInfo.id).toString();
			    							if(!v.equals(holder.icon.getTag()))
			    								return;
			    							
			    							if(result != null){
			    								holder.icon.setImageBitmap(result);
			    								// The avatar is cached under its own URL; if this
			    								// load fails too, the default photo is shown.
			    								WHMainActivity.put(weiboInfo.profile_image_url, result);
			    							} else {
			    								holder.icon.setImageResource(R.drawable.photo_default);
			    							}
			    						}
			    					}, isWeiboImage);
			                    	asyncLoader.execute(weiboInfo.profile_image_url);
			                    	return;
			    				}while(false);
			                    
								if(result == null){
									holder.icon.setImageResource(R.drawable.photo_default);
								}
								
							}
						}
					}, isWeiboImage);
                	asyncLoader.execute(imageUrl);
                }
            } else {
                holder.icon.setImageResource(R.drawable.photo_default);
            }
        	
        	
             holder.nickName.setText(weiboInfo.screen_name);

             holder.lastWeiboContent.setText(weiboInfo.content);
             
             holder.lastWeiboTime.setText(DateUtils.formateWeiboDateTime(mContext, weiboInfo.created_at));
             
             // Retweets show the original author and text as HTML. The name is always #1e887d; the
             // text is #646e7a only on the highlighted row and keeps the view's own colour
             // elsewhere. Non-retweets hide the view with GONE, so it takes no space.
             if (weiboInfo.isRetweeted())
             {
                 holder.tvRetweet.setVisibility(View.VISIBLE);
                 if(weiboInfo.id == mHighLightID){
                 	holder.tvRetweet.setText(Html.fromHtml("<font color='#1e887d'>" + weiboInfo.retweeted.screen_name
                             + ": </font>" + "<font color='#646e7a'>" + weiboInfo.retweeted.text + "</font>"));
                 }else{
                 	holder.tvRetweet.setText(Html.fromHtml("<font color='#1e887d'>" + weiboInfo.retweeted.screen_name
                             + ": </font>" + weiboInfo.retweeted.text));
                 }
             }else{
                 holder.tvRetweet.setVisibility(View.GONE);
             }
             
             // Both branches set every text colour and background, so a recycled view never keeps
             // another row's highlight.
             if(weiboInfo.id == mHighLightID ){    // HighLight
 				 holder.lastWeiboContent.setTextColor(context.getResources().getColor(
 						 R.color.weibo_item_highlight_text));
 				 holder.lastWeiboTime.setTextColor(context.getResources().getColor(R.color.weibo_item_highlight_text));
 	              holder.tvRetweet.setBackgroundResource(R.color.retweet_highlight_bg);
 				 view.setBackgroundResource(R.drawable.weibo_item_highlight_background);
 			 }else{
 				 holder.lastWeiboContent.setTextColor(context.getResources().getColor(R.color.text_gray_color));
 				 holder.lastWeiboTime.setTextColor(context.getResources().getColor(R.color.text_gray_color));
 	              holder.tvRetweet.setBackgroundResource(R.color.retweet_bg);
 				 view.setBackgroundResource(R.drawable.weibo_item_background);
 			 }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated with a null parent; bindView does all lookups itself.
        return mLayoutInflater.inflate(R.layout.weibo_list_item, null);
    }

}

/* vim :set ts=4 sw=4 sts=4 tw=100 */
