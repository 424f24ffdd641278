/*
 * Shows one weibo's detail: its text, the retweeted author's name in color before the retweeted
 * text, a formatted time, and a picture loaded in the background. setWeibo fills the views and
 * returns early for the weibo already shown. A tag string built from the creation time and picture
 * URL links a finished load to the view it is meant for. The running loader is stored as this
 * panel's own tag so the next call can cancel it. A GIF picture gets a hint icon, and tapping it
 * opens the file in an UnTouchDialog that closes on a touch.
 */
package com.orange.weihu.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.component.gif.GifView;
import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.util.DateUtils;
import com.orange.weihu.util.ImageAsyncLoader;
import com.orange.weihu.util.ImageUtil;

import java.io.FileInputStream;

public class WHWeiboDetailPanel extends LinearLayout{
	
    private final String TAG = WHWeiboDetailPanel.class.getSimpleName();
	private TextView retweet_text;
	private ImageView detail_image;
	private TextView datail_text;
	private TextView date_time;
    private Context mContext;
    private View mivGifHint;
    /**
     * Id of the weibo last shown, -1 before the first setWeibo call.
     */
    private long mLastWeiboId = -1;
    
	
	public WHWeiboDetailPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.weibo_detail, this);
		mContext = context;
		retweet_text = findViewById(R.id.retweet_text);
		detail_image = findViewById(R.id.detail_image);
		mivGifHint = findViewById(R.id.ivGifHint);
		datail_text = findViewById(R.id.detail_text);
		date_time = findViewById(R.id.date_time);

	}

	public void setWeibo(WHWeibo mWeibo) {
	    // Binding the same id again returns here, so its picture is not reloaded and the load
	    // already running is not cancelled.
	    if (mWeibo == null || mWeibo.id == mLastWeiboId) {
	        return;
	    }
	    mLastWeiboId = mWeibo.id;
		String pic_url;
		// For a retweet the picture comes from the retweeted weibo, not from the outer one.
		if (mWeibo.isRetweeted()) {
			retweet_text.setVisibility(View.VISIBLE);
			retweet_text.setText(Html
					.fromHtml("<font color='#1e887d'>"
							+ mWeibo.retweeted.screen_name
							+ ": </font>" + mWeibo.retweeted.text));
			pic_url = mWeibo.retweeted.original_pic;
		} else {
			pic_url = mWeibo.original_pic;
			retweet_text.setVisibility(View.GONE);
		}

		datail_text.setText(mWeibo.content);
		date_time.setText(DateUtils.formateWeiboDetailTime(mWeibo.created_at));

		((View) detail_image.getParent()).setVisibility(View.GONE);
		mivGifHint.setVisibility(View.GONE);
		// The load callback finds the image only while its tag still equals this string, so a late
		// result for an earlier weibo is not shown here.
		final String tag = mWeibo.created_at + pic_url;
		detail_image.setTag(tag);
		if (pic_url != null) {
			// The panel's own tag holds the loader from the previous call; it is cancelled so it
			// cannot write its bitmap over the new weibo's picture.
			ImageAsyncLoader previousLoader = (ImageAsyncLoader) this.getTag();
			if (previousLoader != null) {
				previousLoader.cancel(true);
			}
			detail_image.setVisibility(View.VISIBLE);
			// A GIF is detected by the URL suffix alone. Tapping it plays the file at
			// ImageUtil.get(pic_url) in a dialog.
			final boolean isGif = pic_url.endsWith(".gif");
			if(isGif){
			    mivGifHint.setVisibility(View.VISIBLE);
			    OnClickListener onclick = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final UnTouchDialog dialog = new UnTouchDialog(mContext,R.style.NoFrameDialog);
						View dialogView = LayoutInflater.from(mContext).inflate(R.layout.gif_layout, null);
						final GifView gifView = dialogView.findViewById(R.id.gifView);
			            try {
			            	gifView.setGifImage(new FileInputStream(ImageUtil.get(pic_url)));
			            	dialog.setContentView(dialogView);
			            	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									gifView.destroy();
								}
							});
			            	dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mContext, R.string.file_destroyed, Toast.LENGTH_SHORT).show();
						}
					}
				};
				detail_image.setOnClickListener(onclick);
				((View) detail_image.getParent()).setOnClickListener(onclick);
			}else{
				// The panel is reused, so the listeners are cleared here; otherwise a GIF shown
				// earlier would keep its tap handler.
				detail_image.setOnClickListener(null);
				((View) detail_image.getParent()).setOnClickListener(null);

			}
			ImageAsyncLoader loader = new ImageAsyncLoader(mContext,
					new ImageAsyncLoader.OnImageLoadedCallback() {
						@Override
						public void onImageLoaded(Bitmap result) {
							ImageView mImage = null;
							try {
								mImage = findViewWithTag(tag);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A bitmap whose view still has the tag shows the frame, and one whose
							// view is gone hides it. A null result for a GIF still shows the frame
							// and hint so the file can be tapped, while a null result for other
							// pictures leaves the frame hidden.
							if (result != null) {
								if (mImage != null) {
									((View) detail_image.getParent())
											.setVisibility(View.VISIBLE);
									mImage.setImageBitmap(result);
								} else {
									((View) detail_image.getParent())
											.setVisibility(View.GONE);
									Logger.o(TAG,
											"loader cann't find img url:"
													+ pic_url);
								}
							} else if(isGif){
								if (mImage != null) {
									mImage.setImageBitmap(null);
									((View) detail_image.getParent())
									.setVisibility(View.VISIBLE);
									mivGifHint.setVisibility(View.VISIBLE);
								}
								Logger.o(tag,
										"loader img is null url:"
												+ pic_url);
							}

						}
					}, true);
			loader.execute(pic_url);
			// Kept so the next setWeibo call can cancel it.
			setTag(loader);
		}
		
	}
	
    public static class UnTouchDialog extends Dialog {
    	 
		public UnTouchDialog(Context context, int theme) {
		    super(context, theme);
		}
		
		/**
		 * A press that reaches the dialog dismisses it on ACTION_DOWN; the event is still passed
		 * on to Dialog.
		 */
		public boolean onTouchEvent(MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        dismiss();
		    }
		    return super.onTouchEvent(event);
		}
			 
		}
    /**
     * Scrolls back to the top, for when the panel is reused for another weibo.
     */
    public void resetScrollView(){
    	ScrollView mScrollView = findViewById(R.id.scroll_view);
    	mScrollView.scrollTo(0, 0);
    }
}
