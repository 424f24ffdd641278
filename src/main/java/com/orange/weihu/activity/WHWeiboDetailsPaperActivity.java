/*
 * Pages through stored weibos one screen at a time in a horizontal carousel backed by a database
 * cursor, starting at the weibo the caller clicked. A background task queries the cursor; once it
 * arrives the activity finds the clicked weibo's row, sets the adapter, jumps there and marks that
 * weibo read. mPosition is the shared current row: the carousel listener writes it, instance state
 * saves and restores it, and TweetsAdapter.getCurrentWeibo reads the row there for forwarding,
 * marking read and the result set in finish. Each bound page shows the author's app status, call,
 * message and invite buttons, avatar and a WHWeiboDetailPanel.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.component.BaseCarousel;
import com.orange.weihu.component.HoriCarousel;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.ImageAsyncLoader;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WHWeiboDetailsPaperActivity extends FragmentActivity {

	private static final String TAG = "WHWeiboDetailsPaper";
	private Intent mIntent;
	private HoriCarousel mCarousel;
	/**
	 * Cursor row of the weibo on screen; 0 until a clicked weibo is found or state is restored.
	 */
	private int mPosition;
	private Button mBtn_return;
	private Button mBtn_transmit;
	private TweetsAdapter adapter;
	/**
	 * Id from the CLICKED_WEIBO_ID extra; 0 means none, so no scan is done and paging starts at
	 * mPosition.
	 */
	private long clickedWeiboId;

	public static final String EXTRA_CURRENT_WEIBO_ID = "EXTRA_CURRENT_WEIBO_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		clickedWeiboId = 0;

		setContentView(R.layout.tweet_detail);
		
		mCarousel = findViewById(R.id.carousel);
		mCarousel.setOnItemChangedListener(new BaseCarousel.OnItemChangedListener() {
			@Override
			public void onItemChanged(BaseCarousel parent, View view, int position, long id) {
				mPosition = position;
				// Each page change marks the weibo now on screen as read, read from the row at the
				// mPosition just set.
				long weiboId = adapter.getCurrentWeibo().id;
				
				WHWeiboDao.updateReaded(WHWeiboDetailsPaperActivity.this, weiboId, true);
				
				Logger.d(TAG, "onItemChanged mPosition " + mPosition);
			}
		});
		
		//use main activity's intent bundle here
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			clickedWeiboId = bundle.getLong("CLICKED_WEIBO_ID", 0);
			Logger.d(TAG, "init mPosition:" + mPosition);
		}
		
		setupView();
		setupDetailFragments();
	}
	
	private void goPosition() {
		Logger.d(TAG, "goposition" + mPosition);
		// Runs from onResume and again once the adapter is set, since the background query can
		// finish after the activity has resumed.
		mCarousel.setCurrentScreen(mPosition);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		goPosition();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the page across recreation; onRestoreInstanceState puts it back into mPosition.
		outState.putInt("position", mPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mPosition = savedInstanceState.getInt("position");
	}

	private void setupView() {

		mBtn_return = findViewById(R.id.btn_return);
		mBtn_transmit = findViewById(R.id.btn_transmit);

		mBtn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtn_transmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIntent = new Intent(WHWeiboDetailsPaperActivity.this,
						WHWeiboTransmitActivity.class);
				// Forwarding a retweet sends the retweeted weibo's id and prefills the forwarder's
				// own words as a quote, e.g. screen name A and content hi give "//@A:hi". A plain
				// weibo sends only its own id and no text.
				WHWeibo weibo = adapter.getCurrentWeibo();
				long id;
				String this_weibo_text = null;
				if (weibo.isRetweeted()) {
					id = weibo.retweeted.id;
					this_weibo_text = "//@" + weibo.screen_name + ":" + weibo.content;
				} else {
					id = weibo.id;
				}
				mIntent.putExtra("KEY_WEIBO_ID", id);
				if (this_weibo_text != null) {
					mIntent.putExtra("KEY_WEIBO_TEXT",
							this_weibo_text);
				}
				startActivity(mIntent);
			}
		});
	}
	
	private void setupDetailFragments() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				Cursor cursor = WHWeiboDao.queryWeibosCursor(WHWeiboDetailsPaperActivity.this);
				startManagingCursor(cursor);
				return cursor;
			}
			
			@Override 
			protected void onPostExecute(Object result) {
				if (result != null) {

					Cursor cursor = (Cursor)result;
					startManagingCursor(cursor);
					
					//find mPosition out for clickedWeiboId
					if (clickedWeiboId != 0) {
						// A fresh cursor starts before the first row, so this scans every row
						// until the id matches; with no match mPosition keeps its earlier value.
						while(!cursor.isClosed() && cursor.moveToNext()) {
							if(cursor.getLong(cursor.getColumnIndex("id")) == clickedWeiboId) {
								mPosition = cursor.getPosition();
								break;
							}
						}
					}
					
					// autoRequery is off, so later database changes do not refresh the pages
					// already bound.
					adapter = new TweetsAdapter(WHWeiboDetailsPaperActivity.this, R.layout.fragment_pager_list, cursor);
					mCarousel.setAdapter(adapter);
					
					goPosition();
					// The carousel tells its listener only of moves, so the weibo opened at is marked here.
					WHWeiboDao.updateReaded(WHWeiboDetailsPaperActivity.this, adapter.getCurrentWeibo().id, true);
				}
			}
		}.execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through finish so the result intent is set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		//add result intent
		Intent intent = new Intent(this, WHMainActivity.class);
		// WHMainActivity gets the id of the weibo on screen, or -1 when it cannot be read, such as
		// when the adapter is still null before the cursor has loaded.
		long currentWeiboId;
		try {
			currentWeiboId = adapter.getCurrentWeibo().id;
		} catch (Exception e) {
			currentWeiboId = -1;
		}
		intent.putExtra(EXTRA_CURRENT_WEIBO_ID, currentWeiboId);
		WHWeiboDetailsPaperActivity.this.setResult(RESULT_OK, intent);
		
		super.finish();
	}

	private class TweetsAdapter extends ResourceCursorAdapter {
		
		final Context mContext;
		public TweetsAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c, false);
			mContext = context;
		}

		public WHWeibo getCurrentWeibo() {
			// Moves the shared cursor itself to mPosition and leaves it there, then builds a
			// WHWeibo from that row.
			getCursor().moveToPosition(mPosition);
			return WHWeiboDao.changeCursorToWeibo(getCursor());
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			final WHWeibo weibo = WHWeiboDao.changeCursorToWeibo(cursor);
			// Status and verified flag come straight from the row's columns; verified is true only
			// for the value 1.
			final int state = cursor.getInt(cursor.getColumnIndex("state"));
			final boolean verified = cursor.getInt(cursor.getColumnIndex("verified")) == 1;
			WHWeiboDetailPanel weiboDetailPanel = v.findViewById(R.id.weiboDetailPanel);
			// Pages are recycled, so each bind starts the text at the top.
			weiboDetailPanel.resetScrollView();
			final ImageView headIcon = v.findViewById(R.id.icon);
			final ImageView validIcon = v.findViewById(R.id.valid);
			final ImageView onlineIcon = v.findViewById(R.id.online_image);
			final TextView userName = v.findViewById(R.id.user_name_text);
			final TextView userStatu = v.findViewById(R.id.user_status_text);
			
			final Button btn_message = v.findViewById(R.id.btn_message);
			btn_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {

					mIntent = new Intent(mContext, WHMessageLogsActivity.class);
					
					mIntent.putExtra("user_name", weibo.screen_name);
					mIntent.putExtra("user_id", weibo.uid);
					mIntent.putExtra(Constants.WH_FRIEND_URL, weibo.profile_image_url);
					
					startActivity(mIntent);
				}
			});
			
			final Button btn_call = v.findViewById(R.id.btn_call);
			btn_call.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {

					mIntent = new Intent(mContext, WHCallingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("call_to_user", weibo.uid);
					bundle.putString(Constants.WH_BECALLED_NAME, weibo.screen_name);
					bundle.putString(Constants.WH_FRIEND_URL, weibo.profile_image_url);
					mIntent.putExtras(bundle);
					
					startActivity(mIntent);
				}
			});
			
			final View invite = v.findViewById(R.id.invite);
			final View llInvite = v.findViewById(R.id.llInvite);
			invite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The invite is blocked when this author matches the stored last invite,
					// compared in the form "@name "; otherwise the invite screen gets a list of
					// one friend holding only the screen name.
					String lastInviteFriends = "@" + weibo.screen_name + " ";
					if(lastInviteFriends.equals(PreferenceManagerUtil.getLastInviteFriends(getApplicationContext()))){
						Toast.makeText(getApplicationContext(), R.string.invite_same_fiends_hint, Toast.LENGTH_SHORT).show();
					}else{

						mIntent = new Intent(mContext, WHWeiboInviteActivity.class);

						ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
						WHFriend mWhichFriend = new WHFriend();
						mWhichFriend.setScreenName(weibo.screen_name);
						friends.add(mWhichFriend);
						mIntent.putExtra("invite_who", friends);

						startActivity(mIntent);
					}
				}
			});
			
			if (verified) {
				validIcon.setVisibility(View.VISIBLE);
			} else {
				validIcon.setVisibility(View.GONE);
			}
			
			// State -1 is tested first and hides every app control; the status text is empty for
			// the signed-in user, whose uid equals the stored UID, and "unnoted" for others.
			if (state == -1) {
				if (weibo.uid == Long.parseLong(PreferenceManagerUtil.getUID(mContext))) 	{
					userStatu.setText(null);

				} else {
					userStatu.setText(R.string.weihu_status_unnoted);
				}
				btn_call.setVisibility(View.GONE);
				btn_message.setVisibility(View.GONE);
				llInvite.setVisibility(View.GONE);
				onlineIcon.setVisibility(View.GONE);
			} else if (state != Constants.UN_INSTALL) {
				
				// Any state other than -1 and UN_INSTALL shows the online icon, and calling is
				// enabled only when the state is ON_LINE.
				onlineIcon.setVisibility(View.VISIBLE);
				
				if(state == Constants.ON_LINE){
					onlineIcon.setImageResource(R.drawable.weihu_online);
					userStatu.setText(R.string.weihu_status_online);
					btn_call.setEnabled(true);
				}else{
					onlineIcon.setImageResource(R.drawable.weihu_outline);
					userStatu.setText(R.string.weihu_status_outline);
					btn_call.setEnabled(false);
				}
				
				btn_call.setVisibility(View.VISIBLE);
				btn_message.setVisibility(View.VISIBLE);
				llInvite.setVisibility(View.GONE);
			}else{
				// UN_INSTALL hides call and message and offers the invite instead.
				userStatu.setText(R.string.weihu_status_unregistered);
				btn_call.setVisibility(View.GONE);
				btn_message.setVisibility(View.GONE);
				llInvite.setVisibility(View.VISIBLE);
				onlineIcon.setVisibility(View.GONE);
			}
			
			if (weibo != null) {
				final String tag = weibo.created_at
						+ weibo.profile_image_url;

				final String url = weibo.profile_image_url;
				// Marks which weibo this row's avatar belongs to; the callback searches this row
				// for the tag, so a row rebound to another weibo ignores the late bitmap.
				headIcon.setTag(tag);
				weiboDetailPanel.setWeibo(weibo);

				try {
					// WHMainActivity's bitmap cache is tried first; on a miss the default photo
					// shows while the avatar loads, and a loaded bitmap is added to that cache.
					Bitmap img = WHMainActivity
							.getBitmapFromCache(url);
					if (img != null) {
						headIcon.setImageBitmap(img);
					} else {
						headIcon
								.setImageResource(R.drawable.photo_default);
						if (weibo.profile_image_url != null) {
							final View contentView = v;
							ImageAsyncLoader loader = new ImageAsyncLoader(
									mContext,
									new ImageAsyncLoader.OnImageLoadedCallback() {
										@Override
										public void onImageLoaded(
												Bitmap result) {
											ImageView mImage = null;
											try {
												mImage = contentView
														.findViewWithTag(tag);
											} catch (Exception e) {
												e.printStackTrace();
											}
											if (mImage != null) {
												if (result != null) {
													mImage.setImageBitmap(result);
													WHMainActivity.put(
															url, result);
												} else {
													mImage.setImageResource(R.drawable.photo_default);
												}
											}

										}
									}, false);
							loader
									.execute(weibo.profile_image_url);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (TextUtils.isEmpty(weibo.screen_name)) {
					userName.setText("");
				} else {
					userName.setText(weibo.screen_name);
				}

			}
		}		
	}

}
