/*
 * Shows a Weibo authorization page in a WebView inside this layout and reports the outcome to a
 * WeiboLoginListener. The web view starts invisible and becomes visible when a page finishes
 * loading. Each page start shows a progress dialog and arms a timeout whose task posts to this
 * view's handler. On timeout the handler stops loading, shows a toast and dismisses the view. URLs
 * beginning with the Weibo redirect URL are parsed and routed to onComplete, onCancel or
 * onWeiboException, and other links open through an ACTION_VIEW intent.
 */
package com.weibo.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weibo.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class WeiboLoginView extends LinearLayout {

	private static final String TAG = "Weibo-WebView";
	private String mUrl;
	private WeiboLoginListener mListener;
	/**
	 * The timeout is 1000 * 20 = 20000 milliseconds.
	 */
	private long TIME_OUT = 1000*20;
	private final int MSG_TIME_OUT = 0;
	private final Weibo mWeibo;
	private ViewGroup mLayout ;
	private Context context;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private RelativeLayout mContent;
	private Timer mTimer ;
	/**
	 * Timer tasks run on the Timer's own thread, so they post here; this Handler is bound to the
	 * Looper of the thread that built the view, and the dialog, web view and toast are touched
	 * only there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_TIME_OUT:
				// Each step has its own try block, so a failure dismissing the spinner does not
				// skip stopLoading, the toast or dismiss.
				try{
					mSpinner.dismiss();
			    }catch(Exception e){
			    	e.printStackTrace();
			    }
			    
			    try{
			    	mWebView.stopLoading();
			    }catch(Exception e){
			    	e.printStackTrace();
			    		
			    }
			    cancelTimer();
			    Toast.makeText(context, R.string.time_out, Toast.LENGTH_LONG).show();
			    dismiss();
				break;
				default:
					break;
			}
			
		} 
	};
	/**
	 * Loading starts inside this constructor through onCreate, so the fields the web client reads
	 * are assigned first. The layout passed in is the one that dismiss hides.
	 */
	public WeiboLoginView(ViewGroup layout,Weibo weibo,Context context, String url, WeiboLoginListener listener) {
		super(context);
		mLayout=layout;
		mWeibo = weibo;
		mUrl = url;
		mListener = listener;
		this.context = context; 
		onCreate();
	}
	
	
	protected void onCreate(){
		// The spinner is created before setUpWebView begins loading, because onPageStarted shows
		// it.
		mSpinner=new ProgressDialog(context);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(context.getText(R.string.is_loading));
		mContent = new RelativeLayout(getContext());
		setUpWebView();
		addView(mContent);
	}
	private RelativeLayout webViewContainer;
	private void setUpWebView() {
		
		webViewContainer=new RelativeLayout(context);
		mWebView = new WebView(context);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(true);
		mWebView.setWebViewClient(new WeiboWebViewClient());
		// The page starts loading while the view is still invisible; onPageFinished reveals it.
		mWebView.loadUrl(mUrl);
		mWebView.setVisibility(View.INVISIBLE);
		webViewContainer.addView(mWebView, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		mContent.addView(webViewContainer, lp);
	}
	private class WeiboWebViewClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Redirect URL: " + url);
			// Returning true in both branches keeps every URL from loading in this WebView through
			// this path. A redirect-prefixed URL is handed to handleRedirectUrl, and any other URL
			// goes to an external activity.
			if (url.startsWith(mWeibo.getRedirectUrl())) {
				handleRedirectUrl(view, url);
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			}
			return true;
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "onPage Error description:"+description+" errorCode:"+errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error goes to the listener first; dismiss then cancels any pending timeout and
            // hides the view.
            mListener.onError(new DialogError(description, errorCode, failingUrl));
            dismiss();
        }
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			// A redirect that reaches onPageStarted is handled here too, and loading stops before
			// the spinner or a timer starts.
			if (url.startsWith(mWeibo.getRedirectUrl())) {
				handleRedirectUrl(view, url);
				view.stopLoading();
				return;
			}
			super.onPageStarted(view, url, favicon);
			try{
				mSpinner.show();
			}catch(Exception e){
				e.printStackTrace();
			}
			startTimer();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			// Cancelling on finish keeps the 20-second task from firing after the page has loaded.
			cancelTimer();
			try{
				mSpinner.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
			mWebView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
			Log.d(TAG, "onPage ReceivedSslError");
			// Any certificate error cancels the request, and the listener is not notified from
			// here.
			handler.cancel();
		}
		
	}
	private void startTimer(){
		// A page started again before it finished replaces its earlier timer.
		cancelTimer();
		// Each start creates a new Timer, because a cancelled Timer cannot schedule again.
		mTimer = new Timer();
        TimerTask task = new TimerTask(){
             
            @Override
             public void run() {
                 Log.d(TAG,"sendEmptyMessage MSG_TIME_OUT");
                 handler.sendEmptyMessage(MSG_TIME_OUT);
             }
        };
        mTimer.schedule(task, TIME_OUT);
	}
	private void cancelTimer(){
		if(mTimer!=null){
			 try{
			 	mTimer.cancel();
			 	// After cancel, purge drops cancelled tasks and the field is set to null, so later
			 	// calls do nothing until startTimer runs again.
			 	mTimer.purge();
	            mTimer = null;
		     }catch(Exception e){
		        e.printStackTrace();
		     }
		}
	}
	private void handleRedirectUrl(WebView view, String url) {
		// A redirect is a success only when it carries neither error nor error_code, and success
		// does not dismiss the view. For example, error=access_denied leads to onCancel, while
		// error=x&error_code=21 leads to a WeiboException with code 21.
		Bundle values = Utility.parseUrl(url);
		String error = values.getString("error");
		String error_code = values.getString("error_code");
		if (error == null && error_code == null) {
			mListener.onComplete(values);
		} else if ("access_denied".equals(error)) {
			// 用户或授权服务器拒绝授予数据访问权限
			mListener.onCancel();
			dismiss();
		} else {
			// A redirect without error_code gives the status code -1.
			mListener.onWeiboException(new WeiboException(error, error_code == null ? -1 : Integer.parseInt(error_code)));
			dismiss();
		}
	}
	
	/**
	 * The views are hidden but not removed, and the progress dialog is not dismissed here.
	 */
	public void dismiss(){
		Log.d(TAG, "dismiss");
		cancelTimer();
		mWebView.setVisibility(View.GONE);
		mLayout.setVisibility(View.GONE);
	}
}
