/*
 * Slide-in page listing stored Weibo posts from WHWeiboDao through a WHWeiboAdapter cursor, with a
 * refresh button that asks WHMainActivity.instance to refresh. The adapter starts with no cursor;
 * notifyGetNewData loads one on first use and requeries it afterwards. startRefreshAnimation and
 * stopRefreshAnimation swap the button for a progress view and also set the flag that gates the
 * button, so no refresh starts while one is shown running.
 */
package com.orange.weihu.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.CheckUtil;

public class WHWeiboPage extends WHSlippingPage {

	private final ListView mlvWeiboList;
	private Activity mContext;
	public View mShadowRight;
	private Button mbtnRefresh;
	private View mpbFresh;
	public static final int REQUEST_READ_WEIBO = 1;
	private WHWeiboAdapter mAdapter;
	private boolean refreshEnable = true;
	
	public WHWeiboPage(final Activity context) {
		super(context, R.layout.page_weibo);
		mContext = context;

		
		mpbFresh = this.findViewById(R.id.pbFresh);
		
		mbtnRefresh = this.findViewById(R.id.btnRefresh);
		mbtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while the progress view is showing or before the main activity exists;
				// with no connection a toast is shown instead of refreshing.
				if (refreshEnable && WHMainActivity.instance != null) {
					if (CheckUtil.isConnected(context))
						WHMainActivity.instance.refresh();
					else
						Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mlvWeiboList = this.findViewById(R.id.lvWeiboList);
		mlvWeiboList.setScrollingCacheEnabled(false);
		// Starts with a null cursor, so the list stays empty until loadData or notifyGetNewData
		// runs.
		mAdapter = new WHWeiboAdapter(mlvWeiboList, context, null);
		mlvWeiboList.setAdapter(mAdapter);

		mShadowRight = this.findViewById(R.id.shadowRight);

	}
	
	public void setHighLight(long weiboID)
	{
		mAdapter.setHighLight(weiboID);
		notifyGetNewData();
	}
	
	public void startRefreshAnimation() 
	{
		refreshEnable = false;
		
		mbtnRefresh.setVisibility(View.GONE);
		mpbFresh.setVisibility(View.VISIBLE);
	}
	
	public void stopRefreshAnimation() 
	{
		refreshEnable = true;
		
		mbtnRefresh.setVisibility(View.VISIBLE);
		mpbFresh.setVisibility(View.GONE);
	}
	
	public void loadData()
	{
		mAdapter.changeCursor(WHWeiboDao.queryOnlyWeibosCursor(getContext()));
	}
	
	public void notifyGetNewData()
	{
		
		if(mAdapter.getCursor()!= null)
			mAdapter.getCursor().requery();
		else
			loadData();
		
	}

}
